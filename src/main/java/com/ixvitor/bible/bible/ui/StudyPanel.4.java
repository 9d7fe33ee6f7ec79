/*
 * Builds the study panel's translation-comparison and key-word cards and the dialogs that change
 * which translations are compared. Chosen module ids live in comparisonIds, are saved to shared
 * preferences and are redrawn after each change. Dialog callbacks first check the section's
 * generation number, so a dialog that closes after its section was rebuilt changes nothing.
 * Compared verses can mark words that differ from a baseline text. Those words are found by
 * tokenising both texts and taking a longest common subsequence of the tokens.
 */
package com.ixvitor.bible.bible.ui;
import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class StudyPanel {
    private BibleActivity activity;
    private BibleServices services;

    /**
     * Picks the mode string passed to changeStudySelection: "all" when true, otherwise "compare".
     */
    private boolean allTools;

    private String activeModuleId;
    private VerseRange passageRange;
    /**
     * Modules offered for comparison; when empty, both choosers open the module screen instead of
     * a dialog.
     */
    private List<ModuleDescriptor> comparisonModules = new ArrayList<>();
    /**
     * Ordered ids of the compared modules; the order survives re-selection and is saved as a JSON
     * array.
     */
    private List<String> comparisonIds;
    private boolean showComparisonDifferences;

    /**
     * Container that receives every card through appendAdaptiveCard.
     */
    private LinearLayout results;

    /**
     * One verse slot of a passage; verse is null when the translation lacks that reference, and
     * markup can be null too, so rendering checks both.
     */
    private static final class TranslationLine {
        final VerseRef reference;
        final Verse verse;
        final VerseMarkup markup;

        TranslationLine(VerseRef reference, Verse verse, VerseMarkup markup) {
            this.reference = reference;
            this.verse = verse;
            this.markup = markup;
        }
    }

    /**
     * The generation value is copied before a dialog opens and checked again in its callback, so a
     * stale callback cannot touch a section that was rebuilt.
     */
    static final class StudySection {
        final String key;
        final View anchor;
        final LinearLayout content;
        boolean started;
        int generation;
        AdaptiveCardGrid row;
        int column;

        StudySection(String key, View anchor, LinearLayout content) {
            this.key = key;
            this.anchor = anchor;
            this.content = content;
        }
    }

    /**
     * Data for one key-word card. word may be empty, in which case the card shows the entry's
     * lexeme or, failing that, the topic.
     */
    private static final class StrongTerm {
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final String topic;
        final String morphology;
        final String word;
        final VerseRef reference;

        StrongTerm(ModuleDescriptor dictionary, DictionaryEntry entry,
                String topic, String morphology, String word, VerseRef reference) {
            this.dictionary = dictionary;
            this.entry = entry;
            this.topic = topic;
            this.morphology = morphology;
            this.word = word;
            this.reference = reference;
        }
    }

    private void chooseComparisonPassage(StudySection section) {
        if (comparisonModules.isEmpty()) {
            activity.openModules();
            return;
        }
        // Saved before the dialog opens, because section.generation can change while the dialog is
        // showing.
        int generation = section.generation;
        String fallback = comparisonModules.get(0).getId();
        // First remembered comparison id that is still installed, otherwise the first module.
        for (String id : comparisonIds) {
            boolean installed = false;
            for (ModuleDescriptor module : comparisonModules) {
                if (module.getId().equals(id)) { installed = true; break; }
            }
            if (installed) { fallback = id; break; }
        }
        StudyPassageSelection.show(activity, services, fallback, passageRange,
                (moduleId, range) -> {
                    if (sectionIsCurrent(section, generation)) {
                        activity.changeStudySelection(moduleId, range, allTools ? "all" : "compare");
                    }
                });
    }

    /**
     * Returns a placeholder when the verse or module is missing. Otherwise it parses the raw text
     * using the verse's book number and the module metadata, and returns only the visible text.
     */
    private String visibleVerse(Verse verse, ModuleDescriptor module) {
        if (verse == null || module == null) {
            return AppText.get(R.string.ui_verset_absent_de_cette_traduction_5ec926a);
        }
        VerseMarkup markup = VerseTextParser.parse(
                verse.getRawText(), verse.getRef().getBookNumber(), module.getMetadata());
        return markup.getVisibleText();
    }

    private void chooseComparison(StudySection section) {
        if (comparisonModules.isEmpty()) {
            activity.openModules();
            return;
        }
        int generation = section.generation;
        // Each label is the abbreviation plus the description, or the language when there is no
        // description, or an empty string when neither exists. The selected flags follow the
        // modules' list order.
        String[] labels = new String[comparisonModules.size()];
        boolean[] selected = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++) {
            ModuleDescriptor module = comparisonModules.get(i);
            labels[i] = module.getAbbreviation() + " · " + safe(module.getMetadata()
                    .get("description"), safe(module.getMetadata().get("language"), ""));
            selected[i] = comparisonIds.contains(module.getId());
        }
        BibleChoiceSheet.showMultiple(activity,
                AppText.get(R.string.ui_versions_a_comparer_a1abb08), labels, selected,
                chosen -> {
                    if (!sectionIsCurrent(section, generation)) return;
                    // Keep the previous order for ids still chosen, then append new ones.
                    List<String> next = new ArrayList<>();
                    for (String id : comparisonIds) {
                        for (int i = 0; i < chosen.length; i++) {
                            if (chosen[i] && comparisonModules.get(i).getId().equals(id)) next.add(id);
                        }
                    }
                    for (int i = 0; i < chosen.length; i++) {
                        if (chosen[i] && !next.contains(comparisonModules.get(i).getId())) {
                            next.add(comparisonModules.get(i).getId());
                        }
                    }
                    // The order is assign, persist, then redraw, so the redrawn section and the
                    // saved preferences use the same list.
                    comparisonIds = next;
                    rememberComparison();
                    renderComparison(section);
                });
    }

    private void rememberComparison() {
        // Writes the ids and the differences flag in one editor, so both are saved together;
        // apply() writes asynchronously.
        activity.getSharedPreferences("bible-study-design", Activity.MODE_PRIVATE).edit()
                .putString("compare_versions", new JSONArray(comparisonIds).toString())
                .putBoolean("compare_differences", showComparisonDifferences)
                .apply();
    }

    /**
     * Adds a header row with the module pill, a spacer and a copy button, followed by the verse
     * text. Unavailable verses are shown muted, their copy button only gives feedback, and tapping
     * them does nothing.
     */
    private void addComparedVerse(LinearLayout card, ModuleDescriptor module,
            VerseRef reference, String text, String baseline, int accent,
            boolean available, boolean primary, boolean highlight) {
        LinearLayout header = BibleUi.row(activity);
        header.addView(pill(module.getAbbreviation(), accent,
                accent == 0xffccf3f2 ? 0xff11a5a6 : 0xff493bd5));
        View gap = new View(activity);
        // The zero-width, weight-1 spacer takes the spare width and pushes the copy button to the
        // end of the row.
        header.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(BibleUi.iconButton(activity, "copy",
                AppText.get(R.string.ui_copier_3519c11) + safeReference(reference)
                        + AppText.get(R.string.ui_en_5e39e7c) + module.getAbbreviation(),
                () -> {
                    if (available) {
                        copyPassage(new VerseRange(reference, reference), text,
                                module.getId(), module.getAbbreviation());
                    } else {
                        activity.feedback(AppText.get(R.string.ui_ce_verset_nest_pas_disponible_d599688));
                    }
                }),
                new LinearLayout.LayoutParams(dp(36), dp(36)));
        card.addView(header);
        TextView verse = BibleUi.text(activity, text, 19,
                available ? 0xff111111 : 0xff70758d);
        verse.setTypeface(BibleUi.serif(activity, 400));
        verse.setLineSpacing(dp(3), 1f);
        verse.setPadding(dp(4), dp(8), 0, 0);
        // Highlighting needs all three flags. Otherwise the plain text set just above is kept.
        if (highlight && available && primary) {
            verse.setText(highlightDifferences(text, baseline, accent));
        }
        card.addView(verse);
        if (available) {
            verse.setOnClickListener(ignored ->
                    activity.showReader(module.getId(), reference, true));
        }
    }

    /**
     * Returns the [start, end) offsets of each token. A token is either a run of letters, marks
     * and digits, possibly joined by straight or curly apostrophes, or a single symbol that is
     * neither space nor word character. Example: "l’homme, dit" gives "l’homme", "," and "dit".
     */
    private static List<int[]> tokens(String value) {
        ArrayList<int[]> found = new ArrayList<>();
        Matcher matcher = Pattern.compile(
                "[\\p{L}\\p{M}\\p{N}]+(?:['’][\\p{L}\\p{M}]+)*|[^\\s\\p{L}\\p{M}\\p{N}]")
                .matcher(value);
        while (matcher.find()) found.add(new int[] {matcher.start(), matcher.end()});
        return found;
    }

    /** Marks words of {@code value} missing from {@code baseline}, using a longest common subsequence. */
    private static boolean[] changedWords(String value, String baseline,
            List<int[]> words) {
        List<int[]> other = tokens(baseline);
        boolean[] changed = new boolean[words.size()];
        // Every word starts out marked as changed, and stays that way when either side has more
        // than 600 tokens. This caps the table at about 601×601 ints.
        Arrays.fill(changed, true);
        if (words.size() > 600 || other.size() > 600) return changed;
        // lengths[i][j] is the length of the common subsequence of the tokens from words[i] and
        // other[j] onward. The extra row and column stay zero and stop the recursion at the ends.
        int[][] lengths = new int[words.size() + 1][other.size() + 1];
        for (int i = words.size() - 1; i >= 0; i--) {
            for (int j = other.size() - 1; j >= 0; j--) {
                // Tokens match case-insensitively on their substrings, so "God" and "god" count as
                // the same word.
                lengths[i][j] = value.substring(words.get(i)[0], words.get(i)[1])
                        .equalsIgnoreCase(baseline.substring(other.get(j)[0], other.get(j)[1]))
                        ? lengths[i + 1][j + 1] + 1
                        : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
            }
        }
        int i = 0; int j = 0;
        // Walks both lists forward. A token that matches is marked unchanged. Otherwise the walk
        // skips whichever side keeps the longer common subsequence, and on a tie it skips the
        // value token. Example: "a b c" against "a c" leaves only b marked.
        while (i < words.size() && j < other.size()) {
            if (value.substring(words.get(i)[0], words.get(i)[1])
                    .equalsIgnoreCase(baseline.substring(other.get(j)[0], other.get(j)[1]))) {
                changed[i] = false; i++; j++;
            } else if (lengths[i + 1][j] >= lengths[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return changed;
    }

    /**
     * Changed tokens get a background span. The spaces between them stay uncoloured, so the marks
     * appear word by word.
     */
    private SpannableString highlightDifferences(String value, String baseline,
            int accent) {
        SpannableString result = new SpannableString(value);
        List<int[]> words = tokens(value);
        boolean[] changed = changedWords(value, baseline, words);
        for (int i = 0; i < words.size(); i++) {
            if (changed[i]) {
                result.setSpan(new BackgroundColorSpan(
                                BibleUi.themedSurface(activity, accent)),
                        words.get(i)[0], words.get(i)[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Merges runs of changed tokens into one substring each, keeping the text between them.
     * Example: value "a b c d" against baseline "a x d" marks b and c and returns ["b c"].
     */
    private static List<String> changedPhrases(String value, String baseline) {
        List<int[]> words = tokens(value);
        boolean[] changed = changedWords(value, baseline, words);
        ArrayList<String> phrases = new ArrayList<>();
        int start = -1; int end = -1;
        for (int i = 0; i < words.size(); i++) {
            if (changed[i]) {
                if (start < 0) start = words.get(i)[0];
                end = words.get(i)[1];
            } else if (start >= 0) {
                phrases.add(value.substring(start, end));
                start = -1;
            }
        }
        if (start >= 0) phrases.add(value.substring(start, end));
        return phrases;
    }

    /**
     * Takes the book from the range start only. It loads each chapter from start to end and keeps
     * only the verses that compare(...) puts inside the range. A range with no matching chapter
     * gives an empty list, and IOExceptions pass to the caller.
     */
    private ArrayList<Verse> readRange(String moduleId, VerseRange range)
            throws IOException {
        ArrayList<Verse> verses = new ArrayList<>();
        int book = range.getStart().getBookNumber();
        for (Integer chapter : services.modules().chapters(moduleId, book)) {
            if (chapter < range.getStart().getChapter()
                    || chapter > range.getEnd().getChapter()) continue;
            for (Verse verse : services.modules().chapter(moduleId, book, chapter)) {
                VerseRef reference = verse.getRef();
                if (compare(reference, range.getStart()) < 0
                        || compare(reference, range.getEnd()) > 0) continue;
                verses.add(verse);
            }
        }
        return verses;
    }
    /**
     * Builds one passage card: a header with the abbreviation pill and a copy button, then one row
     * per line with a number label and the verse text.
     */
    private void addTranslationCard(TranslationPassage translation,
            VerseRange range, int accent) {
        LinearLayout card = BibleUi.card(activity, 0xffffffff);

        LinearLayout header = BibleUi.row(activity);
        header.addView(pill(translation.module.getAbbreviation(), 0xffe4ddff,
                        0xff493bd5),
                new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 34), 1));
        FrameLayout copy = BibleUi.iconButton(activity, "copy",
                AppText.get(R.string.ui_copier_le_passage_dans_d0cb38d)
                        + translation.module.getAbbreviation(),
                () -> {
                    // Copying is refused with feedback when the translation does not hold the
                    // whole range, so a partial passage is never copied.
                    if (!translation.complete) {
                        activity.feedback(AppText.get(R.string.ui_la_plage_entiere_nest_pas_disponible_dans_cette_traduction_fc3a9d0));
                        return;
                    }
                    copyPassage(range, translation.copyText,
                            translation.module.getId(),
                            translation.module.getAbbreviation());
                });
        copy.setContentDescription(
                AppText.get(R.string.ui_copier_le_passage_dans_d0cb38d)
                        + translation.module.getAbbreviation());
        copy.setElevation(0f);
        header.addView(copy, new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 40), BibleUi.dp(activity, 38)));
        card.addView(header);

        // A range across chapters labels verses as chapter:verse (for example "3:16"), and a
        // single-chapter range labels them by verse number only ("16").
        boolean separateChapters = range.getStart().getChapter()
                != range.getEnd().getChapter();
        for (TranslationLine line : translation.lines) {
            LinearLayout row = BibleUi.row(activity);
            row.setGravity(Gravity.TOP);
            String label = separateChapters
                    ? line.reference.getChapter() + ":" + line.reference.getVerse()
                    : Integer.toString(line.reference.getVerse());
            TextView number = BibleUi.text(activity, label, 15, 0xff7052ff);
            number.setTypeface(BibleUi.sans(activity, 600));
            number.setPadding(0, BibleUi.dp(activity, 4), BibleUi.dp(activity, 10), 0);
            row.addView(number);

            // A missing verse shows one placeholder in a muted colour. A verse whose visible text
            // is empty shows a different placeholder in normal colour.
            String text = line.verse == null
                    ? AppText.get(R.string.ui_ce_verset_nexiste_pas_dans_cette_traduction_ac4a2eb)
                    : line.markup.getVisibleText();
            TextView verse = BibleUi.text(activity,
                    text.isEmpty() && line.verse != null
                            ? AppText.get(R.string.ui_verset_vide_787c439) : text,
                    ImportedReaderStyle.effectiveFontSizeSp(
                            services.appearance().getFontSizeSp(), accent),
                    line.verse == null ? 0xff70758d : 0xff111111);
            verse.setGravity(Gravity.TOP);
            verse.setTypeface(BibleUi.serif(activity, 400));
            // When markup exists, its highlighted form replaces the plain text set above. The
            // plain text therefore only shows for lines without markup.
            if (line.markup != null) {
                verse.setText(withStrongHighlight(line.markup));
            }
            row.addView(verse, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(row);
        }
        appendAdaptiveCard(results, card);
    }

    /**
     * Builds the lexicon card: a chapter:verse caption, the word in large serif, a pill with the
     * topic and any transliteration, a shortened definition and a button that opens the full
     * article.
     */
    private void addKeyWordCard(StrongTerm term) {
        LinearLayout card = BibleUi.card(activity, 0xffe4ddff);
        TextView reference = BibleUi.text(activity,
                AppText.get(R.string.ui_mot_cle_932cd1b)
                        + term.reference.getChapter() + ":" + term.reference.getVerse(),
                11, 0xff70758d);
        reference.setTypeface(BibleUi.sans(activity, 500));
        card.addView(reference);

        LinearLayout title = BibleUi.row(activity);
        String word = term.word.isEmpty()
                ? safe(term.entry.getLexeme(), term.topic) : term.word;
        TextView main = BibleUi.text(activity, word, 30, 0xff111111);
        main.setTypeface(BibleUi.serif(activity, 700));
        title.addView(main, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        title.addView(pill(term.topic + (empty(term.entry.getTransliteration())
                ? "" : " · " + term.entry.getTransliteration()),
                0xffe4ddff, 0xff493bd5));
        card.addView(title);

        // Uses the short definition when there is one, otherwise the visible text of the HTML
        // definition. Example: a 250-character text is cut to its first 180 characters, trimmed,
        // and ended with "…".
        String definition = safe(term.entry.getShortDefinition(),
                SearchTextProjection.htmlVisibleText(term.entry.getDefinitionHtml()));
        if (definition.length() > 180) {
            definition = definition.substring(0, 180).trim() + "…";
        }
        // An empty definition adds no text view at all.
        if (!definition.isEmpty()) {
            card.addView(BibleUi.text(activity, definition, 14, 0xff111111));
        }
        // The article opens with the entry's full HTML, its topic and reference, and the active
        // module id.
        card.addView(BibleUi.button(activity,
                AppText.get(R.string.ui_ouvrir_le_lexique_e4b2f5c),
                () -> activity.showRawArticle(term.dictionary.getId(),
                        term.entry.getDefinitionHtml(), term.topic, term.reference,
                        activeModuleId)));
        appendAdaptiveCard(results, card);
    }

}
