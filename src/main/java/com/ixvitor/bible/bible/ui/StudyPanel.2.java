/*
 * Builds the study screen: an overview page with passage and translation pickers, a hero card
 * whose passage text is loaded in the background, and a grid of tool cards that each call openPage
 * with a key. It also provides the options menu, copy and share of the passage, section containers
 * and a reader-style passage loader. The fields position, passageRange and activeModuleId describe
 * the current selection. Changes to that selection go back through activity.changeStudySelection
 * rather than being set here. Every background result first checks activity.isCurrent(generation),
 * so results that arrive after the screen has moved on never touch views.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StudyPanel {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Snapshot that each asynchronous callback hands to activity.isCurrent; when it no longer
     * matches, the callback returns without updating any view.
     */
    private long generation;
    /**
     * Keyed by section key and kept in insertion order; registering the same key again replaces
     * the earlier section.
     */
    private final Map<String, StudySection> sections = new LinkedHashMap<>();
    private LinearLayout pageBody;
    /**
     * Only the value "note" is tested here, in showOptions, to pass the options menu to the note
     * editor.
     */
    private String mode = "overview";
    private VerseRef position;
    private VerseRange passageRange;
    private String activeModuleId;
    private TextView referenceChoice;
    private TextView versionChoice;
    private TextView headerReference;
    private StudyNoteEditor noteEditor;
    /**
     * Starts at 100 and is replaced by the preference value once loadPassage succeeds.
     */
    private int fontScalePercent = 100;
    /**
     * Both start empty; an empty passageLabel makes the reference picker show its prompt text
     * instead of a label.
     */
    private String passageText = "";
    private String passageLabel = "";

    /**
     * Fills pageBody with the selection row and passage hero, but only when a position and a
     * module are both known. It then adds the question prompt and the six tool cards in rows of
     * two or three.
     */
    private void renderOverview() {
        boolean hasPassage = position != null && activeModuleId != null;
        if (hasPassage) {
            LinearLayout selection = BibleUi.row(activity);
            // The picker text is replaced with the loaded label and a chevron once the background
            // read succeeds.
            referenceChoice = choice(passageLabel.isEmpty()
                    ? AppText.get(R.string.ui_choisir_un_passage_c3f4c92) : passageLabel,
                    -131585, this::choosePassage);
            selection.addView(referenceChoice, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            versionChoice = choice(AppText.get(R.string.ui_version_2da600b), -1778177,
                    () -> chooseBible(true));
            LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            versionParams.leftMargin = dp(12);
            selection.addView(versionChoice, versionParams);
            pageBody.addView(selection);
            // Empty title and subtitle leave the returned column empty. Heading, body and source
            // are inserted at indexes 0, 1 and 2 so they keep this order.
            LinearLayout hero = botanicalCard(pageBody, "", "");
            TextView heading = serif(AppText.get(R.string.ui_chargement_du_passage_6849b41), 24);
            hero.addView(heading, 0);
            TextView body = BibleUi.text(activity, "", 18, -15658735);
            body.setTypeface(BibleUi.serif(activity, 400));
            body.setPadding(0, dp(8), 0, dp(12));
            body.setLineSpacing(dp(3), 1);
            hero.addView(body, 1);
            TextView source = BibleUi.text(activity, "", 12, -9407091);
            hero.addView(source, 2);
            // A missing or inactive module throws IOException, which sends control to the error
            // callback and shows the unavailable text in place of the loading heading.
            services.execute(() -> {
                ModuleDescriptor descriptor = services.catalog().get(activeModuleId);
                if (descriptor == null || !descriptor.isActive()) throw new IOException(AppText.get(R.string.ui_module_absent_d353adc));
                List<Verse> verses = readRange(activeModuleId, passageRange);
                StringBuilder text = new StringBuilder();
                for (Verse verse : verses) {
                    if (text.length() > 0) text.append("\n");
                    // Each verse becomes one line in the form "number, two spaces, visible text",
                    // with lines joined by newlines and no trailing newline.
                    text.append(verse.getRef().getVerse()).append("  ")
                            .append(VerseTextParser.parse(verse.getRawText(), verse.getRef().getBookNumber(),
                                    descriptor.getMetadata()).getVisibleText());
                }
                // Result layout: 0 is the range label, 1 is the passage text, 2 is the
                // abbreviation and 3 is the description, which falls back to the abbreviation.
                return new String[]{rangeLabel(activeModuleId, passageRange), text.toString(),
                        descriptor.getAbbreviation(),
                        safe((String) descriptor.getMetadata().get("description"), descriptor.getAbbreviation())};
            }, values -> {
                if (!activity.isCurrent(generation)) return;
                passageLabel = values[0];
                passageText = values[1];
                // The same label updates the page header, the reference picker and the hero
                // heading, so all three stay in agreement.
                headerReference.setText(values[0]);
                referenceChoice.setText(values[0] + "  ⌄");
                versionChoice.setText(values[2] + "  ⌄");
                heading.setText(values[0]);
                body.setText(values[1]);
                source.setText(values[3]);
            }, error -> {
                if (!activity.isCurrent(generation)) return;
                heading.setText(AppText.get(R.string.ui_passage_indisponible_9a6a243));
                body.setText(AppText.get(R.string.ui_choisissez_une_traduction_installee_49bb82e));
            });
            // Tapping the hero and tapping the button below it both lead to openPassage.
            hero.setOnClickListener(heroView -> openPassage());
            pageBody.addView(BibleUi.quietButton(activity,
                    AppText.get(R.string.ui_lire_le_passage_complet_f35ba76), this::openPassage));
        }
        TextView prompt = BibleUi.text(activity, AppText.get(R.string.ui_que_souhaitez_vous_faire_e0344e6),
                17, -15658735);
        prompt.setTypeface(BibleUi.sans(activity, 500));
        // The 18dp top gap is added only when the hero is shown above the prompt.
        prompt.setPadding(dp(4), dp(hasPassage ? 18 : 0), 0, dp(12));
        pageBody.addView(prompt);
        // keys, titles, subtitles, icons and cardColors are parallel arrays read with the same
        // index, so all five must keep six entries in the same order.
        String[] keys = {"note", "compare", "lexicon", "commentary", "references", "maps"};
        String[] titles = {AppText.get(R.string.ui_prendre_une_note_290ec79),
                AppText.get(R.string.ui_comparer_8fc94e4), AppText.get(R.string.ui_lexique_95a57ca),
                AppText.get(R.string.ui_commentaires_dbdecca),
                AppText.get(R.string.ui_references_croisees_1845859),
                AppText.get(R.string.ui_carte_geographique_a617125)};
        String[] subtitles = hasPassage ? new String[]{
                AppText.get(R.string.ui_ecrire_une_reflexion_sur_ce_passage_966fd5f),
                AppText.get(R.string.ui_voir_dautres_traductions_908583b),
                AppText.get(R.string.ui_explorer_les_mots_cles_du_passage_d7a71fa),
                AppText.get(R.string.ui_lire_des_explications_et_des_analyses_8d570d3),
                AppText.get(R.string.ui_decouvrir_des_passages_en_lien_d20da6c),
                AppText.get(R.string.ui_voir_le_lieu_sur_une_carte_a953126)} : new String[]{
                AppText.get(R.string.ui_ecrire_une_note_personnelle_b5d98dd),
                AppText.get(R.string.ui_choisir_les_traductions_a_comparer_16a62ff),
                AppText.get(R.string.ui_parcourir_les_dictionnaires_et_lexiques_51ab3f9),
                AppText.get(R.string.ui_parcourir_les_commentaires_bibliques_1b1a473),
                AppText.get(R.string.ui_choisir_un_passage_dans_la_bible_c30236d),
                AppText.get(R.string.ui_parcourir_les_cartes_bibliques_f2bb54e)};
        String[] icons = {"pencil", "compare", "book", "note", "link", "map_pin"};
        int[] cardColors = {-1778177, -3345422, -2102529, -8238, -1778177, -3345422};
        // Content width of 720dp or more gives 3 columns, otherwise 2. For example, 6 cards in 2
        // columns start new rows at indexes 0, 2 and 4, and in 3 columns at 0 and 3.
        int columns = availableContentWidthDp() >= 720 ? 3 : 2;
        LinearLayout grid = null;
        for (int index = 0; index < keys.length; index++) {
            if (index % columns == 0) {
                grid = BibleUi.row(activity);
                grid.setGravity(Gravity.TOP);
                pageBody.addView(grid, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            String key = keys[index];
            LinearLayout card = BibleUi.column(activity);
            card.setPadding(dp(14), dp(13), dp(12), dp(16));
            card.setMinimumHeight(dp(162));
            card.setBackground(BibleUi.rounded(activity, cardColors[index], 18));
            LinearLayout top = BibleUi.row(activity);
            FrameLayout badge = new FrameLayout(activity);
            badge.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 22));
            BibleIconView icon = new BibleIconView(activity, icons[index], BibleUi.textColor(
                    activity, key.equals("compare") || key.equals("maps")
                            ? -15620698 : -11977771));
            badge.addView(icon, new FrameLayout.LayoutParams(
                    dp(30), dp(30), Gravity.CENTER));
            top.addView(badge, new LinearLayout.LayoutParams(dp(43), dp(43)));
            View spacer = new View(activity);
            top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
            View arrow = BibleUi.iconButton(activity, "chevron", AppText.get(R.string.ui_ouvrir_84b3abe) + titles[index],
                    () -> openPage(key));
            top.addView(arrow, new LinearLayout.LayoutParams(dp(32), dp(32)));
            card.addView(top);
            TextView cardTitle = BibleUi.text(activity, titles[index], 15, -15658735);
            cardTitle.setTypeface(BibleUi.sans(activity, 500));
            cardTitle.setPadding(0, dp(8), 0, dp(3));
            card.addView(cardTitle);
            TextView cardText = BibleUi.text(activity, subtitles[index], 12, -9407091);
            card.addView(cardText);
            card.setOnClickListener(v -> openPage(key));
            BibleUi.pressAnimation(card);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cardParams.bottomMargin = dp(16);
            // Only cards that are not in the last column get a right gap. With 3 columns, index 2
            // gives 2 % 3 = 2, which is not below 2, so that card has no margin.
            if (index % columns < columns - 1) cardParams.rightMargin = dp(16);
            // grid is never null here because index 0 always starts a row.
            grid.addView(card, cardParams);
        }
    }
    /**
     * Adds a rounded card with artwork pinned to the bottom-right corner to parent, with 16dp
     * above and 12dp below. It returns the inner text column so callers can add their own views.
     * An empty title or subtitle is skipped.
     */
    private LinearLayout botanicalCard(LinearLayout parent, String title, String subtitle) {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(BibleUi.rounded(activity, -3345422, 18));
        // Clipping to the outline keeps the artwork inside the rounded corners of the background.
        frame.setClipToOutline(true);
        BibleArtworkView art = new BibleArtworkView(activity, 6);
        frame.addView(art, new FrameLayout.LayoutParams(dp(116), dp(124), Gravity.END | Gravity.BOTTOM));
        LinearLayout copy = BibleUi.column(activity);
        copy.setPadding(dp(18), dp(15), dp(28), dp(16));
        if (!title.isEmpty()) copy.addView(serif(title, 23));
        if (!subtitle.isEmpty()) {
            TextView caption = BibleUi.text(activity, subtitle, 17, -15658735);
            caption.setTypeface(BibleUi.serif(activity, 400));
            caption.setPadding(0, dp(6), dp(12), 0);
            copy.addView(caption);
        }
        frame.addView(copy, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        heroParams.topMargin = dp(16);
        heroParams.bottomMargin = dp(12);
        parent.addView(frame, heroParams);
        return copy;
    }

    /**
     * Opens the reader at the current verse when a selection exists; otherwise it falls back to
     * the bible tab.
     */
    private void openPassage() {
        if (position != null && activeModuleId != null) {
            activity.showReader(activeModuleId, position, true);
        } else {
            activity.navigateTab("bible");
        }
    }

    private void chooseBible(boolean overview) {
        // Lists active BIBLE modules in the background. When a position is set, only modules with
        // the same numbering as that position are kept; with no position, every active bible
        // qualifies.
        services.execute(() -> {
            List<ModuleDescriptor> choices = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.BIBLE
                        && (position == null || SqliteColumns.numbering(module) == position.getNumbering())) {
                    choices.add(module);
                }
            }
            return choices;
        }, choices -> {
            if (!activity.isCurrent(generation)) return;
            String[] labels = new String[choices.size()];
            // labels and choices share indexes, so the picked index maps straight back to its
            // descriptor.
            for (int index = 0; index < labels.length; index++) labels[index] = choices.get(index).getAbbreviation();
            BibleChoiceSheet.showModules(activity,
                    AppText.get(R.string.ui_choisir_la_traduction_d8a8f5b), labels, choices, -1,
                    true, AppText.get(R.string.ui_ouvrir_modules_ee32a9b),
                    AppText.get(R.string.ui_aucune_traduction_compatible_installee_c38e215),
                    activity::openModules, index -> {
                ModuleDescriptor module = choices.get(index);
                // Changing the translation keeps the current passageRange and returns to the
                // overview mode.
                activity.changeStudySelection(module.getId(), passageRange, "overview");
            });
        }, error -> activity.feedback(AppText.get(R.string.ui_les_traductions_ne_sont_pas_disponibles_e8507ca)));
    }

    /**
     * The selection sheet starts from the current module and range; its result is applied through
     * the activity in overview mode.
     */
    private void choosePassage() {
        StudyPassageSelection.show(activity, services, activeModuleId, passageRange,
                (moduleId, range) -> activity.changeStudySelection(
                        moduleId, range, "overview"));
    }

    /**
     * Sets the resource category before opening the resources page, so the page opens with that
     * category already chosen.
     */
    private void openResources(boolean all) {
        StudyResourceBrowser.selectCategory(activity, all);
        openPage("resources");
    }

    private void showOptions() {
        // In note mode with an editor present, the editor's own options replace this menu
        // entirely.
        if ("note".equals(mode) && noteEditor != null) {
            noteEditor.showOptions();
            return;
        }
        String[] items = {AppText.get(R.string.ui_etude_du_passage_00d5bed), AppText.get(R.string.ui_prendre_une_note_290ec79),
                AppText.get(R.string.ui_comparer_8fc94e4), AppText.get(R.string.ui_lexique_95a57ca),
                AppText.get(R.string.ui_commentaires_dbdecca), AppText.get(R.string.ui_references_croisees_1845859),
                AppText.get(R.string.ui_carte_geographique_a617125), AppText.get(R.string.ui_tous_les_outils_a_la_suite_17395c2),
                AppText.get(R.string.ui_choisir_le_passage_4f9ca01), AppText.get(R.string.ui_ajouter_au_theme_e44aeb1),
                AppText.get(R.string.ui_copier_le_passage_7679f99), AppText.get(R.string.ui_partager_le_passage_b6f7dc0)};
        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_options_detude_c9d6693)).setItems(items, (dialog, which) -> {
            // Menu indexes 0 to 7 map directly to these modes. Index 8 picks a passage, 9 calls
            // saveBookmark, 10 copies and 11 shares, so items and modes must stay aligned.
            String[] modes = {"overview", "note", "compare", "lexicon", "commentary", "references", "maps", "all"};
            if (which < modes.length) {
                openPage(modes[which]);
            } else if (which == modes.length) {
                choosePassage();
            } else if (which == modes.length + 1) {
                saveBookmark();
            } else {
                // Only index 11 equals modes.length + 3, so it shares; index 10 copies.
                copyOrShare(which == modes.length + 3);
            }
        }).show();
    }

    private void copyOrShare(boolean share) {
        // With no module or range there is nothing to read, so the method returns without any
        // feedback.
        if (activeModuleId == null || passageRange == null) return;
        services.execute(() -> {
            // The first line is the range label, followed by each verse's visible text on its own
            // line. Unlike the overview, no verse numbers are added.
            StringBuilder text = new StringBuilder(rangeLabel(activeModuleId, passageRange)).append("\n");
            ModuleDescriptor module = services.catalog().get(activeModuleId);
            for (Verse verse : readRange(activeModuleId, passageRange)) {
                text.append(VerseTextParser.parse(verse.getRawText(), verse.getRef().getBookNumber(),
                        module.getMetadata()).getVisibleText()).append("\n");
            }
            return text.toString();
        }, value -> {
            if (!activity.isCurrent(generation)) return;
            if (share) {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, value);
                activity.startActivity(Intent.createChooser(intent, AppText.get(R.string.ui_partager_le_passage_b6f7dc0)));
            } else {
                ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // When no clipboard service is returned, nothing is copied, yet the "copied"
                // feedback is still shown.
                if (manager != null) manager.setPrimaryClip(ClipData.newPlainText(AppText.get(R.string.ui_passage_biblique_8d374f5), value));
                activity.feedback(AppText.get(R.string.ui_passage_copie_a0edddb));
            }
        }, error -> activity.feedback(AppText.get(R.string.ui_le_passage_na_pas_pu_etre_lu_ee409fd)));
    }

    /**
     * Wraps each section in an anchor column with a 10dp top gap. The inner column becomes the
     * section's content, and both views are registered under key.
     */
    private void addSectionContainer(LinearLayout parent, String key) {
        LinearLayout anchor = BibleUi.column(activity);
        LinearLayout.LayoutParams anchorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        anchorParams.topMargin = BibleUi.dp(activity, 10);
        parent.addView(anchor, anchorParams);
        LinearLayout background = BibleUi.column(activity);
        anchor.addView(background);
        sections.put(key, new StudySection(key, anchor, background));
    }

    /**
     * Holds one study section. key, anchor and content are fixed at construction; column,
     * generation, started and row start at their defaults of 0, false and null.
     */
    static final class StudySection {
        final String key;
        final View anchor;
        final LinearLayout content;
        int column;
        int generation;
        boolean started;
        AdaptiveCardGrid row;

        StudySection(String key, View anchor, LinearLayout content) {
            this.key = key;
            this.anchor = anchor;
            this.content = content;
        }
    }

    /**
     * Immutable result passed from loadPassage's background task to its UI callback.
     */
    private static final class Passage {
        final String reference;
        final String text;
        final int fontScalePercent;

        Passage(String reference, String text, int fontScalePercent) {
            this.reference = reference;
            this.text = text;
            this.fontScalePercent = fontScalePercent;
        }
    }

    /**
     * Reads the reader-style label, text and font scale for the current selection, then fills the
     * given reference and body views.
     */
    private void loadPassage(TextView reference, TextView body) {
        // Selection fields are copied into locals first, so the background task works on the
        // selection at call time even if the fields change while it runs.
        VerseRef current = position;
        VerseRange range = passageRange;
        String moduleId = activeModuleId;
        services.execute(() -> {
            // The font scale comes from the first READING_PREFERENCES payload of the profile.
            int percent = ImportedReaderStyle.fontScalePercent(
                    ImportedReaderStyle.firstPayload(
                            services.myBibleProfile().items("READING_PREFERENCES")));
            String label = services.referenceLabel(moduleId, current);
            ModuleDescriptor module = services.catalog().get(moduleId);
            // An unusable module is reported as passage text rather than as an error, so the
            // reference view still gets a label.
            if (module == null || !module.isActive() || module.getType() != ModuleType.BIBLE) {
                return new Passage(label, AppText.get(R.string.ui_le_module_de_lecture_actif_nest_plus_disponible_5d0c850), percent);
            }
            // Without a range, the end is the start verse itself, so exactly one verse is read.
            VerseRef end = range == null ? current : range.getEnd();
            String endLabel = services.referenceLabel(moduleId, end);
            // The end label is appended only when start and end differ, giving a label of the form
            // "start – end".
            if (!current.equals(end)) label += " – " + endLabel;
            StringBuilder value = new StringBuilder();
            // Chapters and verses are read from the start verse's book. For a range from 3:16 to
            // 4:2, chapters 3 and 4 are read, verses before 16 in chapter 3 are skipped, and
            // verses after 2 in chapter 4 are skipped.
            for (int chapter : services.modules().chapters(moduleId, current.getBookNumber())) {
                if (chapter < current.getChapter() || chapter > end.getChapter()) continue;
                for (Verse verse : services.modules().chapter(moduleId, current.getBookNumber(), chapter)) {
                    VerseRef ref = verse.getRef();
                    if (compare(ref, current) < 0 || compare(ref, end) > 0) continue;
                    // Verses are joined by single spaces with no numbers, forming one flowing
                    // paragraph.
                    if (value.length() > 0) value.append(' ');
                    value.append(VerseTextParser.parse(verse.getRawText(), current.getBookNumber(),
                            module.getMetadata()).getVisibleText());
                }
            }
            // If no verse fell inside the range, an explanatory message takes the place of an
            // empty body.
            if (value.length() == 0) {
                value.append(AppText.get(R.string.ui_le_texte_de_ce_passage_nest_pas_present_dans_le_module_act_b4342ae));
            }
            return new Passage(label, value.toString(), percent);
        }, value -> {
            if (!activity.isCurrent(generation)) return;
            fontScalePercent = value.fontScalePercent;
            reference.setText(value.reference);
            body.setText(value.text);
            // The final text size combines the appearance font size with the loaded percentage.
            body.setTextSize(ImportedReaderStyle.effectiveFontSizeSp(
                    services.appearance().getFontSizeSp(), value.fontScalePercent));
            // Reference without its trailing chapter/verse part, used as the tab title.
            int separator = value.reference.lastIndexOf(' ');
            // For a label such as "Book 3", the part before the last space is kept. When there is
            // no space, or the space is the first character, the value is null.
            String shortReference = separator > 0 ? value.reference.substring(0, separator) : null;
            // The catalog lookup here runs in the UI callback. An IOException only skips the tab
            // title update; the rest of the view update still happens.
            try {
                ModuleDescriptor module = services.catalog().get(activeModuleId);
                if (module != null) {
                    // The chapter comes from the position field at callback time, not from the
                    // copy the task captured.
                    activity.updateActiveWorkspaceTabTitle(
                            module.getAbbreviation(), shortReference,
                            position.getChapter());
                }
            } catch (IOException ignored) {
            }
            // Animates only on success; the error path sets its messages without animation.
            BibleUi.animateChange(body);
        }, error -> {
            if (!activity.isCurrent(generation)) return;
            reference.setText(AppText.get(R.string.ui_reference_indisponible_7bc53a2));
            body.setText(AppText.get(R.string.ui_le_verset_na_pas_pu_etre_charge_ef51d6d));
        });
    }

}
