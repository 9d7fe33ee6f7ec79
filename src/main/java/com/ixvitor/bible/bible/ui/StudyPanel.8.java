/*
 * Builds the commentary part of a study panel and speaks original-language words aloud.
 * renderCommentaries reads active commentary modules and passage entries on a background task
 * through services.execute, then builds tabs, module label and entry cards on the UI callback.
 * Each callback compares the section generation it captured with the current one through
 * sectionIsCurrent, so results from a superseded render are dropped. The fields commentModule,
 * commentaryModules and personalCommentaryVisible carry the module filter and tab choice between
 * renders; chooseCommentary writes the filter and renders again. pronounce creates a new
 * TextToSpeech engine on every call and numbers it so only the newest engine speaks.
 */
package com.ixvitor.bible.bible.ui;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The background task in renderCommentaries reads position, activeModuleId and passageRange
 * straight from these fields when it runs, while commentModule is copied first, so only the filter
 * is fixed at the moment the render starts.
 */
public final class StudyPanel {
    /**
     * Result passed from the background read to the UI callback: modules are all candidate
     * commentary modules for the position's numbering, without the module filter, and entries are
     * the cards left after that filter.
     */
    private static final class StudyCommentData {
        final List<ModuleDescriptor> modules;
        final List<CommentaryCard> entries;

        StudyCommentData(List<ModuleDescriptor> modules, List<CommentaryCard> entries) {
            this.modules = modules;
            this.entries = entries;
        }
    }

    /**
     * Pairs an entry with its module and the passage verse whose lookup first returned it; that
     * verse is shown on the card and passed along when the full entry is opened.
     */
    private static final class CommentaryCard {
        final ModuleDescriptor module;
        final CommentaryEntry entry;
        final VerseRef reference;

        CommentaryCard(ModuleDescriptor module,
                CommentaryEntry entry, VerseRef reference) {
            this.module = module;
            this.entry = entry;
            this.reference = reference;
        }
    }

    private BibleActivity activity;
    private BibleServices services;
    /**
     * Passed to the resource browser and the note editor, and checked through activity.isCurrent
     * before a finished speech engine may act.
     */
    private long generation;
    private String activeModuleId;
    private VerseRange passageRange;
    private VerseRef position;
    /**
     * Decides which tab is shown on narrow layouts; renderCommentaries forces it to true when no
     * commentary module matches the passage.
     */
    private boolean personalCommentaryVisible;
    /**
     * Id of the chosen commentary module; null means entries from every module are shown.
     */
    private String commentModule;
    /**
     * Modules from the last successful render; chooseCommentary maps sheet choice i to index i - 1
     * of this list.
     */
    private List<ModuleDescriptor> commentaryModules = new ArrayList<>();
    private TextToSpeech speech;
    /**
     * Raised once per engine that pronounce creates; an init callback whose captured number is no
     * longer equal to this field does nothing.
     */
    private int speechGeneration;
    /**
     * Created on first need and kept, so the same editor view moves between panes across renders.
     */
    private StudyNoteEditor commentaryEditor;
    private View commentaryEditorView;
    private LinearLayout results;

    /**
     * Choice 0 is "all commentaries" and choice i + 1 is module i. checked starts at 0 without a
     * filter and stays -1 when the filtered id is no longer in the list. Example: modules [A, B]
     * with commentModule set to B's id gives choices [all, A, B] with checked 2; picking 1 sets
     * the filter to A's id.
     */
    private void chooseCommentary(StudySection section) {
        // Captured before the sheet opens, so a choice made after the section was rendered again
        // is ignored at the guard below.
        int observedGeneration = section.generation;
        String[] choices = new String[commentaryModules.size() + 1];
        choices[0] = AppText.get(R.string.ui_tous_les_commentaires_63b9b51);
        int checked = commentModule == null ? 0 : -1;
        for (int i = 0; i < commentaryModules.size(); i++) {
            choices[i + 1] = commentaryModules.get(i).getAbbreviation();
            if (commentaryModules.get(i).getId().equals(commentModule)) checked = i + 1;
        }
        BibleChoiceSheet.show(activity,
                AppText.get(R.string.ui_choisir_un_commentaire_f427ca2),
                choices,
                checked,
                AppText.get(R.string.ui_installer_un_commentaire_cc09d7e),
                AppText.get(R.string.ui_aucun_commentaire_installe_87ead37),
                activity::openModules,
                choice -> {
                    if (!sectionIsCurrent(section, observedGeneration)) return;
                    // The new filter takes effect through a full re-render, which reads entries
                    // again on the background task.
                    commentModule = choice == 0 ? null : commentaryModules.get(choice - 1).getId();
                    renderCommentaries(section);
                });
    }

    /**
     * Walks modules in the default commentary order, skipping inactive, non-commentary modules and
     * verses whose numbering differs from the module's. Cards end up grouped by module in that
     * order. Example: an entry covering verses 1 to 3, returned for each of verses 1, 2 and 3,
     * yields one card whose reference is verse 1, because putIfAbsent keeps the first card.
     */
    private ArrayList<CommentaryCard> readCommentaryCards(List<VerseRef> references)
            throws IOException {
        ArrayList<CommentaryCard> cards = new ArrayList<>();
        BibleServices services = this.services;
        for (ModuleDescriptor module : services.orderDefaultModules(
                services.catalog().list(), LanguageModuleDefaults.Role.COMMENTARY)) {
            if (!module.isActive() || module.getType() != ModuleType.COMMENTARY) {
                continue;
            }
            // The same entry may cover several verses of the passage; keep it once per module.
            LinkedHashMap<String, CommentaryCard> unique =
                    new LinkedHashMap<>();
            for (VerseRef verse : references) {
                if (SqliteColumns.numbering(module) != verse.getNumbering()) continue;
                for (CommentaryEntry entry : this.services.modules()
                        .commentaries(module.getId(), verse)) {
                    // The key joins book, start and end chapter and verse, marker and the hash of
                    // the raw HTML, so two entries over the same range stay separate when their
                    // marker or text hash differs.
                    String key = entry.getBookNumber() + ":" + entry.getFromChapter() + ":"
                            + entry.getFromVerse() + ":" + entry.getToChapter() + ":"
                            + entry.getToVerse() + ":" + entry.getMarker() + ":"
                            + entry.getRawHtml().hashCode();
                    unique.putIfAbsent(key, new CommentaryCard(
                            module, entry, verse));
                }
            }
            cards.addAll(unique.values());
        }
        return cards;
    }

    /**
     * generation is compared against tokens captured by callbacks through sectionIsCurrent;
     * content, anchor and key stay fixed for the section's lifetime.
     */
    static final class StudySection {
        final String key;
        final View anchor;
        final LinearLayout content;
        AdaptiveCardGrid row;
        int column;
        int generation;
        boolean started;

        StudySection(String key, View anchor, LinearLayout content) {
            this.key = key; this.anchor = anchor; this.content = content;
        }
    }

    /**
     * Word data for one lexical selection; pronounce uses original for speech and the first letter
     * of topic to choose the language.
     */
    private static final class LexicalDetail {
        final String word;
        final String topic;
        final String morphology; final ModuleDescriptor dictionary; final DictionaryEntry entry;
        final VerseRef reference; final String bible; final int start; final int end;
        final LexiconEntryMetadata metadata; final String original;
        LexicalDetail(String word, String topic,
                String morphology, ModuleDescriptor dictionary, DictionaryEntry entry,
                VerseRef reference, String bible, int start, int end,
                LexiconEntryMetadata metadata, String original) {
            this.word = word; this.topic = topic;
            this.morphology = morphology; this.dictionary = dictionary; this.entry = entry;
            this.reference = reference; this.bible = bible;
            this.start = start; this.end = end; this.metadata = metadata;
            this.original = original;
        }
        /**
         * Only verse position, start offset and topic form the identity, so word, end, bible and
         * morphology never affect it. Example: book 40, chapter 5, verse 3, start 12, topic G3107
         * gives "40:5:3:12:G3107".
         */
        String identity() { return reference.getBookNumber() + ":" + reference.getChapter()
                + ":" + reference.getVerse() + ":" + start + ":" + topic; }
    }

    /**
     * Without an original word it only reports feedback. Otherwise it stops and shuts down any
     * previous engine before creating a new one, since each call builds its own engine.
     */
    private void pronounce(LexicalDetail detailValue) {
        if (empty(detailValue.original)) {
            activity.feedback(AppText.get(R.string.ui_le_module_ne_fournit_pas_le_mot_original_a_prononcer_53c3d8d));
            return;
        }
        if (speech != null) {
            speech.stop(); speech.shutdown(); speech = null;
        }
        // Incremented before the engine is built so the init listener captures this engine's own
        // number.
        int engineGeneration = ++speechGeneration;
        speech = new TextToSpeech(activity, status -> {
            // Init runs later; it is skipped when the activity generation changed, the engine was
            // cleared, or a newer pronounce call replaced this engine.
            if (!activity.isCurrent(generation) || speech == null
                    || engineGeneration != speechGeneration) return;
            if (status != TextToSpeech.SUCCESS) {
                activity.feedback(AppText.get(R.string.ui_la_synthese_vocale_nest_pas_disponible_sur_cet_appareil_4d3cba1));
                return;
            }
            // A topic starting with "G" selects Greek; any other topic, including an empty one,
            // selects Hebrew.
            Locale locale = detailValue.topic.startsWith("G")
                    ? new Locale("el") : new Locale("he");
            int support = speech.setLanguage(locale);
            // TextToSpeech.setLanguage returns a negative code when voice data is missing or the
            // language is unsupported, so the dialog offers to install a voice instead of
            // speaking.
            if (support < 0) {
                new BibleDialog.Builder(activity)
                        .setTitle(AppText.get(R.string.ui_voix_du_lexique_b83d796))
                        .setMessage(AppText.get(R.string.ui_installez_une_voix_grecque_ou_hebraique_pour_ecouter_ce_mo_26d13fd))
                        .setPositiveButton(AppText.get(R.string.ui_installer_une_voix_4949526), (dialog, which) -> {
                            try {
                                // Starting the install activity can fail when no installed engine
                                // handles this action, hence the catch with feedback.
                                activity.startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
                            } catch (ActivityNotFoundException error) {
                                activity.feedback(AppText.get(R.string.ui_aucun_moteur_vocal_ne_propose_cette_installation_e18b282));
                            }
                        })
                        .setNegativeButton(AppText.get(R.string.ui_fermer_5ab4ec6), null)
                        .show();
                return;
            }
            // QUEUE_FLUSH drops anything still queued on this engine before the word is spoken.
            speech.speak(detailValue.original,
                    TextToSpeech.QUEUE_FLUSH, null, "study-word");
        });
    }

    /**
     * The token from beginSection is checked by every later callback. Without a position or active
     * module it shows the resource browser and stops; otherwise a progress line stays until the
     * read finishes or fails.
     */
    private void renderCommentaries(StudySection section) {
        int token = beginSection(section);
        pageTitle(results, AppText.get(R.string.ui_commentaires_dbdecca),
                null, -8238);
        if (position == null || activeModuleId == null) {
            results.addView(new StudyResourceBrowser(
                    activity, services, generation).create(true));
            return;
        }
        results.addView(BibleUi.quietButton(activity,
                AppText.get(R.string.ui_parcourir_tous_les_commentaires_367a581),
                () -> openResources(true)));
        TextView progress = BibleUi.subtitle(activity,
                AppText.get(R.string.ui_lecture_des_commentaires_du_passage_daedb62));
        results.addView(progress);
        // Copied so the background filter uses the choice made when this render started.
        String selectedModule = commentModule;
        services.execute(() -> {
            ArrayList<ModuleDescriptor> candidates = new ArrayList<>();
            // Candidates follow the numbering of the current position, while readCommentaryCards
            // filters numbering per passage verse and uses the default ordering.
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.COMMENTARY
                        && SqliteColumns.numbering(module) == position.getNumbering()) {
                    candidates.add(module);
                }
            }
            ArrayList<VerseRef> references = new ArrayList<>();
            for (Verse verse : readRange(activeModuleId, passageRange)) {
                references.add(verse.getRef());
            }
            // Falls back to the single position when reading the passage range yields no verses,
            // so lookups still have one verse.
            if (references.isEmpty()) references.add(position);
            ArrayList<CommentaryCard> entries = readCommentaryCards(references);
            // Filtering happens after the read, so data.modules still lists every candidate and
            // the chooser can switch back to another module.
            if (selectedModule != null) {
                entries.removeIf(card ->
                        !selectedModule.equals(card.module.getId()));
            }
            return new StudyCommentData(candidates, entries);
        }, data -> {
            if (!sectionIsCurrent(section, token)) return;
            activate(section);
            results.removeView(progress);
            commentaryModules = data.modules;
            // At 760dp or wider both panes show side by side; tab weights .42 and .58 match the
            // pane weights so each tab sits above its pane. Narrower, both tabs weigh 1 and split
            // the row evenly.
            final boolean wideCommentaries = activity.contentWidthDp() >= 760;
            LinearLayout picker = BibleUi.row(activity);
            picker.setGravity(Gravity.TOP);
            LinearLayout personalTab = commentaryChoice(
                    AppText.get(R.string.ui_mon_commentaire_08c94b6),
                    "pencil", -1778177);
            LinearLayout commentariesTab = commentaryChoice(
                    AppText.get(R.string.ui_commentaires_5bc4f0d) + data.entries.size(),
                    "book", -8238);
            LinearLayout.LayoutParams personalTabParams = new LinearLayout
                    .LayoutParams(0, -2, wideCommentaries ? .42f : 1f);
            personalTabParams.rightMargin = dp(12);
            personalTabParams.bottomMargin = dp(12);
            picker.addView(personalTab, personalTabParams);
            LinearLayout.LayoutParams commentariesTabParams = new LinearLayout
                    .LayoutParams(0, -2, wideCommentaries ? .58f : 1f);
            commentariesTabParams.bottomMargin = dp(12);
            picker.addView(commentariesTab, commentariesTabParams);
            results.addView(picker);
            final LinearLayout personalCommentaryPane = BibleUi.column(activity);
            final LinearLayout commentaryEntriesPane = BibleUi.column(activity);
            if (wideCommentaries) {
                LinearLayout studyWorkspace = BibleUi.row(activity);
                studyWorkspace.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams notePaneParams =
                        new LinearLayout.LayoutParams(0, -2, .42f);
                notePaneParams.rightMargin = dp(12);
                studyWorkspace.addView(personalCommentaryPane,
                        notePaneParams);
                studyWorkspace.addView(commentaryEntriesPane,
                        new LinearLayout.LayoutParams(0, -2, .58f));
                results.addView(studyWorkspace);
            } else {
                results.addView(personalCommentaryPane);
                results.addView(commentaryEntriesPane);
            }
            // Wide layouts show both panes; narrow layouts switch between them with the tabs.
            Runnable select = () -> {
                // Re-applies pane visibility, tab selection, alpha and accessibility text from
                // personalCommentaryVisible; wide layouts keep both panes visible and both tabs
                // fully opaque.
                if (!sectionIsCurrent(section, token)) return;
                personalCommentaryPane.setVisibility(wideCommentaries
                        || personalCommentaryVisible ? View.VISIBLE : View.GONE);
                commentaryEntriesPane.setVisibility(wideCommentaries
                        || !personalCommentaryVisible ? View.VISIBLE : View.GONE);
                personalTab.setSelected(personalCommentaryVisible);
                commentariesTab.setSelected(!personalCommentaryVisible);
                personalTab.setAlpha(wideCommentaries || personalCommentaryVisible ? 1f : .75f);
                commentariesTab.setAlpha(wideCommentaries
                        || !personalCommentaryVisible ? 1f : .75f);
                personalTab.setContentDescription(
                        AppText.get(R.string.ui_mon_commentaire_08c94b6)
                                + (personalCommentaryVisible
                                ? AppText.get(R.string.ui_selectionne_2b39bf9) : ""));
                // The editor is attached only when its pane is visible and still empty, so a
                // narrow layout opened on the entries tab does not create it.
                if ((wideCommentaries || personalCommentaryVisible)
                        && personalCommentaryPane.getChildCount() == 0) {
                    personalCommentaryPane.addView(commentaryEditorView());
                }
            };
            personalTab.setOnClickListener(view -> {
                personalCommentaryVisible = true;
                select.run();
            });
            commentariesTab.setOnClickListener(view -> {
                personalCommentaryVisible = false;
                select.run();
            });
            // The chevron inside the commentaries tab opens the module chooser, guarded by the
            // same token as the other handlers.
            commentariesTab.addView(BibleUi.iconButton(activity, "chevron",
                            AppText.get(R.string.ui_choisir_un_module_de_commentaire_4b6d097), () -> {
                        if (sectionIsCurrent(section, token)) chooseCommentary(section);
                    }), new LinearLayout.LayoutParams(dp(34), dp(38)));
            // Label falls back to "all modules"; a filtered id missing from the candidates also
            // leaves that label.
            String selectedLabel = AppText.get(R.string.ui_tous_les_modules_2ef8029);
            for (ModuleDescriptor module : data.modules) {
                if (module.getId().equals(selectedModule)) selectedLabel = module.getAbbreviation();
            }
            // With exactly one candidate and no filter, the label names that module because "all"
            // and it are the same set.
            if (data.modules.size() == 1 && selectedModule == null) {
                selectedLabel = data.modules.get(0).getAbbreviation();
            }
            if (!data.modules.isEmpty()) {
                TextView moduleLabel = BibleUi.text(activity, selectedLabel,
                        12, -9407091);
                moduleLabel.setPadding(dp(4), 0, 0, dp(10));
                moduleLabel.setOnClickListener(view -> {
                    if (sectionIsCurrent(section, token)) chooseCommentary(section);
                });
                commentaryEntriesPane.addView(moduleLabel);
            }
            TextView count = BibleUi.text(activity, data.entries.size()
                    + (data.entries.size() == 1
                    ? AppText.get(R.string.ui_commentaire_disponible_ed735e3)
                    : AppText.get(R.string.ui_commentaires_disponibles_01e06cc)), 13,
                    -9407091);
            count.setPadding(0, 0, 0, dp(10));
            commentaryEntriesPane.addView(count);
            // Each card shows up to five formatted lines of the entry; tapping opens the full
            // entry with its marker, reference and the active Bible module.
            for (CommentaryCard item : data.entries) {
                LinearLayout card = BibleUi.card(activity, -131585);
                LinearLayout header = BibleUi.row(activity);
                TextView source = BibleUi.text(activity,
                        item.module.getAbbreviation(), 13, -11977771);
                source.setTypeface(BibleUi.sans(activity, 500));
                header.addView(source, new LinearLayout.LayoutParams(0, -2, 1));
                header.addView(BibleUi.text(activity, safeReference(item.reference),
                        12, -9407091));
                card.addView(header);
                TextView body = BibleUi.text(activity, "", 16, -15658735);
                body.setTypeface(BibleUi.serif(activity, 400));
                body.setLineSpacing(dp(3), 1);
                body.setPadding(0, dp(12), 0, dp(12));
                body.setText(DevotionalContent.formatted(
                        activity, item.module.getId(), item.entry.getRawHtml()));
                body.setMaxLines(5);
                body.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(body);
                TextView more = BibleUi.text(activity,
                        AppText.get(R.string.ui_lire_larticle_entier_08bba84), 12, -11977771);
                more.setPadding(0, dp(8), 0, dp(8));
                card.addView(more);
                card.setContentDescription(
                        AppText.get(R.string.ui_ouvrir_le_commentaire_de_aae1ce8) + item.module.getAbbreviation());
                card.setOnClickListener(view -> activity.showCommentaryEntry(
                        item.module.getId(), item.entry, item.entry.getMarker(),
                        item.reference, activeModuleId));
                BibleUi.pressAnimation(card);
                commentaryEntriesPane.addView(card);
            }
            // The empty-state button installs a commentary when none matches the numbering,
            // otherwise it opens the chooser.
            if (data.entries.isEmpty()) {
                commentaryEntriesPane.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_aucun_commentaire_installe_ne_couvre_ce_passage_9e2df9e)));
                commentaryEntriesPane.addView(BibleUi.quietButton(activity,
                        AppText.get(data.modules.isEmpty()
                                ? R.string.ui_installer_un_commentaire_cc09d7e
                                : R.string.ui_choisir_un_autre_commentaire_b1b3d90),
                        () -> {
                    if (!sectionIsCurrent(section, token)) return;
                    if (data.modules.isEmpty()) activity.openModules();
                    else chooseCommentary(section);
                }));
            }
            // Set before select.run so the first layout already shows the personal commentary
            // pane.
            if (data.modules.isEmpty()) personalCommentaryVisible = true;
            select.run();
            rememberSectionLayout(section);
        }, error -> {
            // On failure the retry action re-renders the whole section, which takes a new token.
            if (!sectionIsCurrent(section, token)) return;
            activate(section);
            results.removeView(progress);
            showEmpty(AppText.get(R.string.ui_les_commentaires_nont_pas_pu_etre_lus_93422e0),
                    AppText.get(R.string.ui_reessayer_895d416), () -> renderCommentaries(section));
        });
    }

    /**
     * Builds one tab row: icon, then a label taking the remaining width. The layout params set
     * here are replaced when renderCommentaries adds the row with its own params.
     */
    private LinearLayout commentaryChoice(String label, String icon, int fill) {
        LinearLayout row = BibleUi.row(activity);
        row.setPadding(dp(12), dp(12), dp(10), dp(12));
        row.setMinimumHeight(dp(64));
        row.setBackground(BibleUi.ripple(activity,
                BibleUi.rounded(activity, fill, 18),
                577786623));
        row.addView(new BibleIconView(activity, icon,
                BibleUi.textColor(activity, -11977771)),
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView text = BibleUi.text(activity, label, 13, -15658735);
        text.setTypeface(BibleUi.sans(activity, 500));
        text.setPadding(dp(9), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.setFocusable(true);
        BibleUi.pressAnimation(row);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12); row.setLayoutParams(params);
        return row;
    }

    /**
     * The editor and its view are built once, with the generation, active module and passage range
     * current at that first call, and reused afterwards.
     */
    private View commentaryEditorView() {
        if (commentaryEditor == null) {
            commentaryEditorView = (commentaryEditor = new StudyNoteEditor(
                    activity, services, generation, null,
                    activeModuleId, passageRange)).createCommentary();
        }
        // A view can have only one parent, so it is detached from the pane of an earlier render
        // before the caller adds it again.
        if (commentaryEditorView.getParent() instanceof ViewGroup) {
            ((ViewGroup) commentaryEditorView.getParent())
                    .removeView(commentaryEditorView);
        }
        return commentaryEditorView;
    }

    /**
     * Alternative card built from plain visible text rather than formatted HTML, appended to
     * results through the adaptive grid.
     */
    private void addCommentaryCard(CommentaryCard card) {
        LinearLayout frame = BibleUi.card(activity, -131585);
        LinearLayout top = BibleUi.row(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView source = BibleUi.text(activity, card.module.getAbbreviation(),
                14, -15658735); source.setTypeface(BibleUi.sans(activity, 600));
        top.addView(source, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(pill(safeReference(card.reference), -3345422, -15620698),
                new LinearLayout.LayoutParams(-2, BibleUi.dp(activity, 30)));
        frame.addView(top);
        String extract =
                SearchTextProjection.htmlVisibleText(card.entry.getRawHtml()).trim();
        // Text over 380 characters is cut to 377, trimmed and ended with an ellipsis. Example: 500
        // characters become at most 378; text of exactly 380 is kept whole.
        if (extract.length() > 380) extract = extract.substring(0, 377).trim() + "…";
        // Entries whose HTML has no visible text show a placeholder instead of an empty body.
        TextView body = BibleUi.text(activity, extract.isEmpty()
                ? AppText.get(R.string.ui_commentaire_sans_texte_lisible_19cdf19) : extract, 15, -15658735);
        body.setTypeface(BibleUi.serif(activity, 400));
        body.setMaxLines(6); body.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = BibleUi.dp(activity, 8); frame.addView(body, params);
        frame.setOnClickListener(view -> activity.showCommentaryEntry(card.module.getId(),
                card.entry, card.entry.getMarker(), card.reference, activeModuleId));
        BibleUi.pressAnimation(frame);
        appendAdaptiveCard(results, frame);
    }
}
