/*
 * Builds the detail view for one Strong's-numbered word from a Model that the caller fills in. The
 * view is a column in a fixed order: a hero card with the word, a senses section, a passage facts
 * grid, a lexicon facts grid and an optional article link. Any Model string that is null or blank
 * is treated as absent through empty(). Absent values drop their fact, and a grid left with no
 * facts is not added. Null Runnables hide the controls they would drive. Long sense lists show
 * five rows and build the rest only when the user first expands them.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class StrongDetailUi {
    private StrongDetailUi() {}

    /**
     * Plain mutable holder with no validation. Every field may be null. Blank strings count as
     * missing, and the Runnables are only invoked from click listeners.
     */
    static final class Model {
        String original, transliteration, pronunciation, strongCode, literalTranslation, definition;
        String word, language, reference, bible;
        String category, gender, number, morphology, morphologyCode, passageOccurrences;
        String lexicon, lexiconCategory, lexiconGender, lexiconNumber, lexiconOccurrences;
        List<String> senses;
        Runnable onPronounce;
        Runnable onOpenOccurrences;
        Runnable onOpenArticle;
    }

    /**
     * Children are added in display order, so the order of these calls sets the on-screen order.
     * The tag lets code elsewhere find the whole detail view.
     */
    static View create(Activity activity, Model model) {
        LinearLayout root = BibleUi.column(activity);
        root.setTag("strong-word-detail");
        root.addView(createHero(activity, model));
        root.addView(createDefinition(activity, model));
        List<Fact> verseFacts = new ArrayList<>();
        addFact(verseFacts, AppText.get(R.string.ui_reference_f8130bb), model.reference);
        addFact(verseFacts, "Bible", model.bible);
        addFact(verseFacts, AppText.get(R.string.ui_categorie_6b38300), model.category);
        addFact(verseFacts, AppText.get(R.string.ui_genre_2aa31fc), model.gender);
        addFact(verseFacts, AppText.get(R.string.ui_nombre_e68491e), model.number);
        addFact(verseFacts, AppText.get(R.string.ui_morphologie_e04752b), model.morphology);
        addFact(verseFacts, AppText.get(R.string.ui_code_morphologique_969f540), model.morphologyCode);
        addFact(verseFacts, AppText.get(R.string.ui_occurrences_dans_ce_passage_8474e18), model.passageOccurrences);
        // If every passage value was blank, the list is empty and addFactGrid adds nothing, so no
        // empty heading appears.
        addFactGrid(activity, root, AppText.get(R.string.ui_dans_le_passage_867a35a), verseFacts);

        List<Fact> lexiconFacts = new ArrayList<>();
        addFact(lexiconFacts, AppText.get(R.string.ui_langue_6619264), model.language);
        addFact(lexiconFacts, AppText.get(R.string.ui_lexique_source_8117bc5), model.lexicon);
        addFact(lexiconFacts, AppText.get(R.string.ui_categorie_du_lemme_7bc8c4e), model.lexiconCategory);
        addFact(lexiconFacts, AppText.get(R.string.ui_genre_du_lemme_0a721ae), model.lexiconGender);
        addFact(lexiconFacts, AppText.get(R.string.ui_nombre_du_lemme_2133315), model.lexiconNumber);
        // With an occurrences action, the fact is always added, using fallback text when no count
        // is known, so the verse list stays reachable. Without an action, it appears only when a
        // count exists. Both cases are full width and are laid out by addOccurrenceContent.
        if (model.onOpenOccurrences != null) {
            String occurrenceCount = empty(model.lexiconOccurrences)
                    ? AppText.get(R.string.ui_afficher_les_versets_associes_a2d673b)
                    : model.lexiconOccurrences;
            lexiconFacts.add(new Fact(AppText.get(R.string.ui_occurrences_indiquees_e4456ea),
                    occurrenceCount, model.onOpenOccurrences, true));
        } else if (!empty(model.lexiconOccurrences)) {
            lexiconFacts.add(new Fact(AppText.get(R.string.ui_occurrences_indiquees_e4456ea),
                    model.lexiconOccurrences, null, true));
        }
        addFactGrid(activity, root, AppText.get(R.string.ui_dans_le_lexique_edeb969), lexiconFacts);
        // The article row exists only when a handler is supplied and always comes last.
        if (model.onOpenArticle != null) root.addView(createArticleAction(activity, model.onOpenArticle));
        return root;
    }

    /**
     * The hero is a rounded card with a diagonal gradient and a stroke whose colour depends on
     * BibleUi.dark. It holds a row with the language and code pills, the word with optional
     * transliteration and speaker button, and a literal-translation line.
     */
    private static View createHero(Activity activity, Model model) {
        LinearLayout hero = BibleUi.column(activity);
        int padding = BibleUi.dp(activity, 18);
        hero.setPadding(padding, BibleUi.dp(activity, 17), padding, BibleUi.dp(activity, 16));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{
                        BibleUi.themedSurface(activity, -1778177),
                        BibleUi.themedSurface(activity, -3345422)
                });
        background.setCornerRadius(BibleUi.dp(activity, 25));
        background.setStroke(BibleUi.dp(activity, 1),
                BibleUi.dark(activity) ? 859783248 : -1711276033);
        hero.setBackground(background);
        hero.setElevation(BibleUi.dp(activity, 1));
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(-1, -2);
        heroParams.bottomMargin = BibleUi.dp(activity, 11);
        hero.setLayoutParams(heroParams);

        LinearLayout hierarchy = BibleUi.row(activity);
        // Uppercasing with Locale.ROOT keeps the pill text independent of the device locale's
        // casing rules, such as the Turkish dotted i.
        TextView languagePill = pill(activity,
                value(model.language, AppText.get(R.string.ui_langue_originale_5b4464a)).toUpperCase(Locale.ROOT),
                -1778177, -11977771);
        // Zero width with weight 1 lets the language pill take all remaining width, while the code
        // pill wraps its own text.
        hierarchy.addView(languagePill,
                new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 30), 1));
        TextView codePill = pill(activity, value(model.strongCode, "STRONG"),
                -3345422, -15620698);
        codePill.setTypeface(BibleUi.sans(activity, 600));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-2, BibleUi.dp(activity, 30));
        codeParams.setMarginStart(BibleUi.dp(activity, 8));
        hierarchy.addView(codePill, codeParams);
        hero.addView(hierarchy);

        LinearLayout wordRow = BibleUi.row(activity);
        LinearLayout wordStack = BibleUi.column(activity);
        wordStack.setGravity(Gravity.CENTER_VERTICAL);
        // Falls back from original to word to strongCode. If original is blank but word is set,
        // word is shown. If all three are blank, strongCode is passed as-is.
        TextView original = BibleUi.text(activity,
                value(model.original, value(model.word, model.strongCode)),
                30, -15658735);
        original.setTypeface(BibleUi.serif(activity, 700));
        // FIRST_STRONG sets the direction from the first strong character, so a right-to-left
        // original word lays out right to left inside a left-to-right UI.
        original.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        original.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        original.setTextIsSelectable(true);
        wordStack.addView(original);
        // Each part carries its own label prefix, or is an empty string when missing. join then
        // gives one part alone, or both separated by a middle dot. When both are missing, the
        // detail line is omitted.
        String detail = join(empty(model.transliteration) ? ""
                        : AppText.get(R.string.ui_translitteration_fe49d48) + model.transliteration,
                empty(model.pronunciation) ? ""
                        : AppText.get(R.string.ui_prononciation_59bed5e) + model.pronunciation);
        if (!detail.isEmpty()) {
            TextView pronunciation = BibleUi.text(activity, detail, 13, -9407091);
            pronunciation.setGravity(Gravity.START | Gravity.TOP);
            pronunciation.setMaxLines(2);
            wordStack.addView(pronunciation);
        }
        wordRow.addView(wordStack, new LinearLayout.LayoutParams(0, -2, 1));
        // The speaker button is added only with a pronounce handler, so the word stack keeps the
        // full row width otherwise.
        if (model.onPronounce != null) {
            FrameLayout speaker = BibleUi.iconButton(activity, "speaker",
                    AppText.get(R.string.ui_ecouter_le_mot_original_601df1d), model.onPronounce);
            LinearLayout.LayoutParams speakerParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 46), BibleUi.dp(activity, 46));
            speakerParams.setMarginStart(BibleUi.dp(activity, 8));
            wordRow.addView(speaker, speakerParams);
        }
        LinearLayout.LayoutParams wordRowParams = new LinearLayout.LayoutParams(-1, -2);
        wordRowParams.topMargin = BibleUi.dp(activity, 13);
        hero.addView(wordRow, wordRowParams);

        // The gloss line is always shown. A missing literal translation is replaced by fallback
        // text rather than hiding the line.
        TextView gloss = BibleUi.text(activity,
                AppText.get(R.string.ui_traduction_litterale_19a98bc) + (empty(model.literalTranslation)
                        ? AppText.get(R.string.ui_non_fournie_par_ce_lexique_6a9d627)
                        : model.literalTranslation),
                13, -9407091);
        gloss.setPadding(0, BibleUi.dp(activity, 8), 0, 0);
        gloss.setTextIsSelectable(true);
        hero.addView(gloss);
        return hero;
    }

    /**
     * Builds the senses card. The heading comes first, then up to five sense rows. When there are
     * more than five senses, a hidden container and a toggle follow.
     */
    private static View createDefinition(Activity activity, Model model) {
        LinearLayout section = BibleUi.column(activity);
        int sp = BibleUi.dp(activity, 16);
        section.setPadding(sp, BibleUi.dp(activity, 14), sp, BibleUi.dp(activity, 15));
        section.setBackground(BibleUi.rounded(activity, -131585, 21));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(activity, 10);
        section.setLayoutParams(params);
        section.setTag("strong-senses");
        TextView heading = BibleUi.text(activity, AppText.get(R.string.ui_sens_929b20a), 12, -11977771);
        heading.setTypeface(BibleUi.sans(activity, 600));
        section.addView(heading);
        // When no senses are given, the list becomes a single entry: the definition, or fallback
        // text if that is blank too. The section therefore never renders empty.
        List<String> senses = model.senses == null || model.senses.isEmpty()
                ? Collections.singletonList(value(model.definition,
                AppText.get(R.string.ui_aucun_sens_nest_disponible_dans_ce_lexique_fa045de)))
                : model.senses;
        int initialLimit = Math.min(5, senses.size());
        for (int i = 0; i < initialLimit; i++) {
            // Numbers are shown only when there is more than one sense, so a lone definition
            // appears without a "1" pill.
            section.addView(senseRow(activity, senses.get(i), i, senses.size() > 1));
        }
        if (senses.size() > 5) {
            // Senses beyond the first five are built lazily on first expansion.
            LinearLayout hiddenSenses = BibleUi.column(activity);
            hiddenSenses.setTag("strong-senses-extra");
            hiddenSenses.setVisibility(View.GONE);
            section.addView(hiddenSenses);
            TextView toggle = BibleUi.quietButton(activity,
                    activity.getString(R.string.lexicon_show_all_senses, senses.size()), null);
            toggle.setTag("strong-senses-toggle");
            toggle.setOnClickListener(view -> {
                // The expand/collapse state is read from the container's visibility instead of a
                // separate flag. The rows are built only on the first expansion, when the
                // container has no children. Example: with 8 senses, the first tap adds indices 5,
                // 6 and 7, labelled 6, 7 and 8. Later taps only show or hide them.
                boolean willExpand = hiddenSenses.getVisibility() != View.VISIBLE;
                if (willExpand && hiddenSenses.getChildCount() == 0) {
                    for (int i = 5; i < senses.size(); i++) {
                        hiddenSenses.addView(senseRow(activity, senses.get(i), i, true));
                    }
                }
                hiddenSenses.setVisibility(willExpand ? View.VISIBLE : View.GONE);
                // The selected state and the label both follow willExpand, so the button shows the
                // collapse text while the extra senses are visible.
                toggle.setSelected(willExpand);
                toggle.setText(willExpand ? AppText.get(R.string.lexicon_collapse_senses)
                        : activity.getString(R.string.lexicon_show_all_senses, senses.size()));
            });
            section.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        }
        return section;
    }

    /**
     * index is zero-based and is displayed as index + 1. showNumber controls only the numbered
     * pill, not the text row.
     */
    private static View senseRow(Activity activity, String text, int index, boolean showNumber) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.TOP);
        if (showNumber) {
            TextView number = pill(activity, Integer.toString(index + 1),
                    -1778177, -11977771);
            // The pill's horizontal padding is cleared so the number fits centred in the fixed
            // 30dp square.
            number.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 30), BibleUi.dp(activity, 30));
            numberParams.setMarginEnd(BibleUi.dp(activity, 10));
            row.addView(number, numberParams);
        }
        TextView sense = BibleUi.text(activity, text, 15, -15658735);
        sense.setTag("strong-sense-text");
        sense.setTypeface(BibleUi.serif(activity, 400));
        sense.setGravity(Gravity.START | Gravity.TOP);
        sense.setLineSpacing(BibleUi.dp(activity, 3), 1);
        sense.setTextIsSelectable(true);
        row.addView(sense, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = BibleUi.dp(activity, 10);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Lays out facts in a titled card. Regular facts are paired two per row. Example: A, B(full),
     * C, D, E gives A with a blank cell, then B alone, then C with D, then E with a blank cell.
     */
    private static void addFactGrid(Activity activity, LinearLayout root, String title,
                                    List<Fact> facts) {
        if (facts.isEmpty()) return;
        LinearLayout block = BibleUi.column(activity);
        int p = BibleUi.dp(activity, 15);
        block.setPadding(p, BibleUi.dp(activity, 13), p, BibleUi.dp(activity, 8));
        block.setBackground(BibleUi.rounded(activity, -131585, 21));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(activity, 10);
        block.setLayoutParams(params);
        TextView heading = BibleUi.text(activity, title, 13, -15658735);
        heading.setTypeface(BibleUi.sans(activity, 600));
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
        headingParams.bottomMargin = BibleUi.dp(activity, 9);
        block.addView(heading, headingParams);
        // Regular facts are paired two per row; full-width facts take a row of their own.
        for (int i = 0; i < facts.size(); i++) {
            Fact fact = facts.get(i);
            if (fact.fullWidth) {
                LinearLayout cell = createFactCell(activity, fact);
                cell.setTag("strong-occurrences-wide");
                LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(-1, -2);
                fullParams.bottomMargin = BibleUi.dp(activity, 7);
                block.addView(cell, fullParams);
                continue;
            }
            LinearLayout line = BibleUi.row(activity);
            line.setGravity(Gravity.TOP);
            line.addView(createFactCell(activity, fact), cellParams(activity, true));
            // A fact is paired with the next one only if that fact is not full width. Otherwise a
            // wide fact would be squeezed into a half cell. The extra i++ skips the fact already
            // placed.
            if (i + 1 < facts.size() && !facts.get(i + 1).fullWidth) {
                line.addView(createFactCell(activity, facts.get(i + 1)), cellParams(activity, false));
                i++;
            } else {
                // An empty weighted View holds the second slot, so a lone fact keeps half the
                // width instead of stretching.
                line.addView(new View(activity), cellParams(activity, false));
            }
            block.addView(line);
        }
        root.addView(block);
    }

    /**
     * A cell holds a label of at most two lines and then either a single value or the occurrence
     * content. It is made clickable only when the fact has an action.
     */
    private static LinearLayout createFactCell(Activity activity, Fact fact) {
        LinearLayout cell = BibleUi.column(activity);
        cell.setMinimumHeight(BibleUi.dp(activity, 54));
        cell.setPadding(BibleUi.dp(activity, 10), BibleUi.dp(activity, 8),
                BibleUi.dp(activity, 10), BibleUi.dp(activity, 8));
        cell.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 15));
        TextView label = BibleUi.text(activity, fact.label, 10, -9407091);
        label.setMaxLines(2);
        cell.addView(label);
        if (fact.fullWidth) {
            addOccurrenceContent(activity, cell, fact);
        } else {
            TextView value = factText(activity, fact.value, fact);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, -2);
            valueParams.topMargin = BibleUi.dp(activity, 3);
            cell.addView(value, valueParams);
        }
        if (fact.action != null) {
            // The ripple background replaces the plain one set above. The content description
            // joins the label, the value and the open-list text, so screen readers announce what a
            // tap does.
            cell.setBackground(BibleUi.ripple(activity,
                    BibleUi.rounded(activity, BibleUi.background(activity), 15), 577786623));
            cell.setFocusable(true);
            cell.setClickable(true);
            cell.setContentDescription(fact.label + ": " + fact.value
                    + AppText.get(R.string.ui_ouvrir_la_liste_des_versets_55a0586));
            cell.setOnClickListener(view -> fact.action.run());
            BibleUi.pressAnimation(cell);
        }
        return cell;
    }

    /**
     * Actionable values use the accent colour and are not selectable. Selectable text would take
     * the taps meant for the cell's click listener.
     */
    private static TextView factText(Activity activity, String value, Fact fact) {
        TextView text = BibleUi.text(activity, value, 13,
                fact.action == null ? -15658735 : BibleUi.accentStrong(activity));
        text.setTypeface(BibleUi.sans(activity, 500));
        text.setGravity(Gravity.START | Gravity.TOP);
        text.setLineSpacing(BibleUi.dp(activity, 2), 1);
        text.setTextIsSelectable(fact.action == null);
        return text;
    }

    /**
     * Splits the value on LF or CRLF, trims each line and drops blank ones. The first line becomes
     * the summary and every further line becomes a card. Example: "Total 3\nBook A 2\nBook B 1"
     * gives the summary "Total 3" and two cards. If every line is blank, the cell shows only its
     * label.
     */
    private static void addOccurrenceContent(Activity activity, LinearLayout cell, Fact fact) {
        List<String> lines = new ArrayList<>();
        for (String line : fact.value.split("\r?\n")) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        if (lines.isEmpty()) return;
        TextView summary = factText(activity, lines.get(0), fact);
        summary.setTag("lexicon-occurrences-summary");
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
        summaryParams.topMargin = BibleUi.dp(activity, 3);
        cell.addView(summary, summaryParams);
        if (lines.size() > 1) {
            AdaptiveCardGrid cards = new AdaptiveCardGrid(activity, 96, 2);
            cards.setTag("lexicon-occurrences-books");
            for (int i = 1; i < lines.size(); i++) {
                cards.addCard(factText(activity, lines.get(i), fact), 1);
            }
            LinearLayout.LayoutParams cardsParams = new LinearLayout.LayoutParams(-1, -2);
            cardsParams.topMargin = BibleUi.dp(activity, 8);
            cell.addView(cards, cardsParams);
        }
    }

    private static LinearLayout.LayoutParams cellParams(Activity activity, boolean start) {
        // Both cells have zero width and weight 1, so they split the row equally. The 4dp end or
        // start margins meet as an 8dp gap between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.bottomMargin = BibleUi.dp(activity, 7);
        if (start) params.setMarginEnd(BibleUi.dp(activity, 4));
        else params.setMarginStart(BibleUi.dp(activity, 4));
        return params;
    }

    /**
     * A full-width tappable row with a book icon, a label and a chevron. The content description
     * matches the visible label, and the bottom margin matches the other sections.
     */
    private static View createArticleAction(Activity activity, Runnable onClick) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(BibleUi.dp(activity, 15), 0, BibleUi.dp(activity, 14), 0);
        row.setMinimumHeight(BibleUi.dp(activity, 52));
        row.setBackground(BibleUi.ripple(activity,
                BibleUi.rounded(activity, BibleUi.interactiveSurface(activity), 20), 577786623));
        row.addView(new BibleIconView(activity, "book", BibleUi.textColor(activity, -11977771)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        TextView label = BibleUi.text(activity,
                AppText.get(R.string.ui_lire_larticle_complet_du_lexique_03b8279),
                13, -11977771);
        label.setTypeface(BibleUi.sans(activity, 500));
        label.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 8), 0);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, -11977771)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
        row.setContentDescription(AppText.get(R.string.ui_lire_larticle_complet_du_lexique_03b8279));
        row.setOnClickListener(view -> onClick.run());
        BibleUi.pressAnimation(row);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(activity, 10);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * A single-line, centred, rounded label. Callers set its height through layout params, as 30dp
     * in the hero row and in sense numbers.
     */
    private static TextView pill(Activity activity, String value, int background, int foreground) {
        TextView text = BibleUi.text(activity, value, 11, foreground);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setPadding(BibleUi.dp(activity, 11), 0, BibleUi.dp(activity, 11), 0);
        text.setBackground(BibleUi.rounded(activity, background, 18));
        return text;
    }

    /**
     * This is the only filter on regular facts: a null or whitespace-only value is dropped before
     * layout.
     */
    private static void addFact(List<Fact> facts, String label, String value) {
        if (!empty(value)) facts.add(new Fact(label, value));
    }

    /**
     * Returns whichever side is present. When both are present and equal, it returns one copy
     * instead of "x · x". When both are missing, it returns "".
     */
    private static String join(String a, String b) {
        if (empty(a)) return empty(b) ? "" : b;
        return empty(b) || a.equals(b) ? a : a + " \u00b7 " + b;
    }

    private static String value(String value, String fallback) {
        return empty(value) ? fallback : value;
    }

    /**
     * Whitespace-only strings count as empty, so values such as "  " are treated as absent
     * everywhere in this class.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * An immutable label/value pair. action makes its cell clickable and fullWidth sends it to its
     * own row with line-split occurrence content.
     */
    private static final class Fact {
        final String label, value;
        final Runnable action;
        final boolean fullWidth;
        Fact(String label, String value) { this(label, value, null); }
        Fact(String label, String value, Runnable action) { this(label, value, action, false); }
        Fact(String label, String value, Runnable action, boolean fullWidth) {
            this.fullWidth = fullWidth; this.label = label; this.value = value; this.action = action;
        }
    }
}
