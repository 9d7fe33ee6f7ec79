/*
 * Builds the word-study part of a study panel. A background load delivers a LexicalData result,
 * and onLexiconLoaded copies its lists into the panel fields, picks which lexical entry is
 * selected, and fills the status area, dictionary card, module switcher and word list. Every
 * asynchronous callback and click handler first calls sectionIsCurrent with the section generation
 * captured at request time, so results that arrive after the section was rebuilt are dropped. The
 * two switcher buttons lead to chooseLexicalModule. For the dictionary it opens a choice sheet at
 * once. For the Bible it first runs a background task that keeps only the candidate Bibles whose
 * parsed passage carries Strong numbers. Picking a module in the sheet stores its id in shared
 * preferences and calls renderLexicon.
 */
package com.ixvitor.bible.bible.ui;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StudyPanel {

    private BibleActivity activity;
    private BibleServices services;
    private String activeModuleId;
    private VerseRef position;

    private long generation;
    /**
     * Replaced wholesale from data.details on every load, never edited in place.
     */
    private List<LexicalDetail> lexicalWords = new ArrayList<>();
    private LexicalDetail lexicalSelected;
    /**
     * Rebuilt as a fresh list on each load, so matches from an earlier word or passage never carry
     * over.
     */
    private List<LexicalDetail> focusedLexicalMatches = new ArrayList<>();
    /**
     * When non-null, onLexiconLoaded matches entries against it through focusedWordKey rather than
     * by exact string.
     */
    private String studyWordQuery;
    private List<ModuleDescriptor> lexicalDictionaries = new ArrayList<>();
    private List<ModuleDescriptor> lexicalBibles = new ArrayList<>();
    private List<ModuleDescriptor> lexicalBibleCandidates = new ArrayList<>();
    private String lexicalDictionaryId;
    private String lexicalBibleId;
    /**
     * Set to true only when the user picks a Bible in the choice sheet; loads never reset it here.
     */
    private boolean lexicalBibleChosen;
    private List<LexicalPassageVerse> lexicalPassage = new ArrayList<>();
    /**
     * Must be set before lexicalPassage runs, because it is used both for reading verses and
     * inside the cache key.
     */
    private VerseRange passageRange;
    /**
     * Counter bumped each time the Bible chooser opens; a validation result is delivered only if
     * its id is still the latest, so a slow earlier task cannot overwrite a newer one.
     */
    private long lexicalChoiceRequest;

    private void onLexiconLoaded(StudySection section, int requestGeneration, boolean referenceSearch,
                                 Set<String> references, String exactSearchKey,
                                 LinearLayout status, String selectedDictionaryId,
                                 LinearLayout wordsCard, LinearLayout switcher, boolean[] tabsReady,
                                 LinearLayout words, LexicalData data) {
        // The generation check must come first: without it, a slow load for an old passage would
        // overwrite the fields and views of the current one.
        if (!sectionIsCurrent(section, requestGeneration)) {
            return;
        }
        activate(section);
        lexicalWords = data.details;
        lexicalPassage = data.verses;
        lexicalDictionaries = data.dictionaries;
        lexicalBibles = data.bibles;
        lexicalBibleCandidates = data.candidates;
        ModuleDescriptor shownDictionary = null;
        lexicalSelected = null;
        focusedLexicalMatches = new ArrayList<>();
        // A local snapshot of the field, read once so the matching loop below uses a single query
        // value.
        String studyWordQuery = this.studyWordQuery;
        // A detail matches when its normalized word equals the normalized query; for example, a
        // query "Lógos," and a detail word "logos" both become "logos". In a reference search, a
        // detail whose topic is in references is also added even if its word differs.
        if (studyWordQuery != null) {
            String normalizedQuery = focusedWordKey(studyWordQuery);
            for (LexicalDetail detail : data.details) {
                if (focusedWordKey(detail.word).equals(normalizedQuery)
                        || referenceSearch && references.contains(detail.topic)) {
                    focusedLexicalMatches.add(detail);
                }
            }
        }
        if (!focusedLexicalMatches.isEmpty()) {
            lexicalSelected = focusedLexicalMatches.get(0);
        }
        // Fallback when nothing matched the query: exactSearchKey is compared with identity(), so
        // a key such as "43:1:1:3:T1" selects the entry at that verse, start offset and topic.
        if (lexicalSelected == null) {
            for (LexicalDetail detail : data.details) {
                if (detail.identity().equals(exactSearchKey)) {
                    lexicalSelected = detail;
                    break;
                }
            }
        }
        // A null dictionary or source leaves its id null, and the switcher label below then shows
        // the generic choose text.
        lexicalDictionaryId = data.dictionary == null ? null : data.dictionary.getId();
        lexicalBibleId = data.source == null ? null : data.source.getId();
        if (data.unavailableBibles > 0) {
            status.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_certaines_bibles_installees_nont_pas_pu_etre_lues_les_autr_5adcea7)));
        }
        StrongLexiconLookup.Match selectedDictionary = WordDictionaryLookup.selected(
                data.wordDictionaries, selectedDictionaryId);
        // With a words card, the dictionary list is rebuilt from the word-lookup matches, keeping
        // first-seen order and skipping duplicates. The selected id follows the chosen match,
        // overriding the values set from data.dictionary just above.
        if (wordsCard != null) {
            lexicalDictionaries = new ArrayList<>();
            if (data.wordDictionaries != null) {
                for (StrongLexiconLookup.Match wordMatch : data.wordDictionaries.matches) {
                    if (!lexicalDictionaries.contains(wordMatch.dictionary)) {
                        lexicalDictionaries.add(wordMatch.dictionary);
                    }
                }
            }
            lexicalDictionaryId = selectedDictionary == null ? null : selectedDictionary.dictionary.getId();
            displayWordDictionaries(wordsCard, data.wordDictionaries, section, requestGeneration);
        }
        // The lexicon button shows data.dictionary only when there is no words card; otherwise it
        // shows the selected word match, or the choose text when none was selected.
        if (wordsCard == null) {
            shownDictionary = data.dictionary;
        } else if (selectedDictionary != null) {
            shownDictionary = selectedDictionary.dictionary;
        }
        TextView dictionaryChoice = lexicalModuleChoice(AppText.get(R.string.ui_lexique_95a57ca),
                shownDictionary == null ? AppText.get(R.string.ui_choisir_b030d59)
                        : shownDictionary.getAbbreviation(),
                -1778177, () -> chooseLexicalModule(section, true));
        dictionaryChoice.setTag("study-word-lexicon-choice");
        TextView bibleChoice = lexicalModuleChoice(AppText.get(R.string.ui_bible_strong_bf0e6e1), data.source == null
                ? AppText.get(R.string.ui_choisir_b030d59) : data.source.getAbbreviation(), -3345422,
                () -> chooseLexicalModule(section, false));
        bibleChoice.setTag("study-word-bible-choice");
        // Cleared first so that a second load into the same section does not stack a second pair
        // of buttons.
        switcher.removeAllViews();
        // A zero width with weight 1 on both buttons splits the row evenly; only the Bible button
        // gets a start margin, which leaves a 12dp gap between them.
        LinearLayout.LayoutParams dictionaryParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dictionaryParams.bottomMargin = dp(12);
        switcher.addView(dictionaryChoice, dictionaryParams);
        LinearLayout.LayoutParams bibleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        bibleParams.setMarginStart(dp(12));
        bibleParams.bottomMargin = dp(12);
        switcher.addView(bibleChoice, bibleParams);
        // Tells the reader when the word alignment comes from a Bible other than the active
        // module, naming that source's abbreviation.
        if (data.source != null && !data.source.getId().equals(activeModuleId)) {
            status.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_lalignement_des_mots_est_fourni_par_739ace0) + data.source.getAbbreviation()
                    + AppText.get(R.string.ui_pour_le_meme_passage_8028a11)));
        }
        // Shared one-element flag set before the words are drawn, so code holding the same array
        // sees the tabs as ready.
        tabsReady[0] = true;
        displayLexicalWords(words, section, requestGeneration);
        rememberSectionLayout(section);
    }

    /**
     * An IOException is turned into null, so callers cannot tell an unreadable dictionary from one
     * that has no entry.
     */
    private StrongLexiconLookup.Match findStudyLexicon(
            List<ModuleDescriptor> dictionaries, String article, String selectedId,
            Map<String, StrongLexiconLookup.Match> results) {
        try {
            return StrongLexiconLookup.find(services, dictionaries, article, selectedId, results);
        } catch (IOException exception) {
            return null;
        }
    }

    private List<LexicalPassageVerse> lexicalPassage(ModuleDescriptor bible)
            throws IOException {
        File file = services.files().file(bible.getId());
        // The key includes file length and modification time, so a module file replaced on disk
        // misses the cache and is parsed again; metadata and the range start and end are part of
        // the key too.
        String key = bible.getId() + "|" + file.length() + "|" + file.lastModified()
                + "|" + bible.getMetadata() + "|" + passageRange.getStart()
                + "|" + passageRange.getEnd();
        List<LexicalPassageVerse> parsed = lexicalPassageCache.get(key);
        if (parsed == null) {
            parsed = new ArrayList<>();
            // An IOException from reading propagates before put, so a failed read is never cached.
            for (Verse verse : readRange(bible.getId(), passageRange)) {
                parsed.add(new LexicalPassageVerse(verse.getRef(), VerseTextParser.parse(
                        verse.getRawText(), verse.getRef().getBookNumber(),
                        bible.getMetadata())));
            }
            lexicalPassageCache.put(key, parsed);
        }
        // Each call returns new wrappers that share the cached reference and markup but get their
        // own empty words map, so per-call word mappings never leak into the cache.
        List<LexicalPassageVerse> copy = new ArrayList<>();
        for (LexicalPassageVerse verse : parsed) {
            copy.add(new LexicalPassageVerse(verse.reference, verse.markup));
        }
        return copy;
    }

    /**
     * True as soon as any verse has at least one Strong number; an empty list gives false.
     */
    private static boolean hasLexicalStrong(List<LexicalPassageVerse> verses) {
        for (LexicalPassageVerse verse : verses) {
            if (!verse.markup.getStrongNumbers().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Looks only at verses equal to the current position. For each Strong number it takes the word
     * around that number's visible offset and compares its normalized form; an empty span (end not
     * after start) is skipped.
     */
    private boolean hasFocusedWord(List<LexicalPassageVerse> verses, String normalizedWord) {
        for (LexicalPassageVerse verse : verses) {
            if (!verse.reference.equals(position)) continue;
            for (VerseMarkup.StrongNumber sequence : verse.markup.getStrongNumbers()) {
                String visible = verse.markup.getVisibleText();
                int[] word = wordBounds(visible, sequence.getVisibleOffset());
                if (word[1] > word[0]
                        && focusedWordKey(visible.substring(word[0], word[1]))
                        .equals(normalizedWord)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void chooseLexicalModule(StudySection section, boolean dictionary) {
        // Only the Bible choice needs background work, because a Bible is listed only if its text
        // for this passage actually carries Strong numbers.
        if (!dictionary) {
            int requestGeneration = section.generation;
            long requestId = ++lexicalChoiceRequest;
            // Snapshot copy, since a later load may replace lexicalBibleCandidates while the task
            // is running.
            List<ModuleDescriptor> candidates = new ArrayList<>(lexicalBibleCandidates);
            services.executeIfCurrent(
                    () -> sectionIsCurrent(section, requestGeneration) && requestId == lexicalChoiceRequest,
                    () -> {
                        List<ModuleDescriptor> validated = new ArrayList<>();
                        for (ModuleDescriptor candidate : candidates) {
                            // A candidate that cannot be read is silently left out rather than
                            // failing the whole list.
                            try {
                                if (hasLexicalStrong(lexicalPassage(candidate))) {
                                    validated.add(candidate);
                                }
                            } catch (IOException ignored) {
                            }
                        }
                        return validated;
                    }, validated -> {
                    // On success, the chooser lists only the validated Bibles, replacing whatever
                    // lexicalBibles held before.
                    lexicalBibles = validated;
                    showLexicalModuleChoices(section, false);
                }, ignored -> activity.feedback(AppText.get(
                            R.string.ui_le_lexique_na_pas_pu_etre_charge_3a026f4)));
            return;
        }
        showLexicalModuleChoices(section, true);
    }

    private void showLexicalModuleChoices(StudySection section, boolean dictionary) {
        // Captured now, because the sheet callback runs later and must reject a section that has
        // since been rebuilt.
        int requestGeneration = section.generation;
        List<ModuleDescriptor> choices = dictionary ? lexicalDictionaries : lexicalBibles;
        String currentSelection = dictionary ? lexicalDictionaryId : lexicalBibleId;
        String[] names = new String[choices.size()];
        // Stays -1 when the current id is null or not among the choices, so the sheet opens with
        // no preselected row.
        int selected = -1;
        for (int index = 0; index < names.length; index++) {
            ModuleDescriptor module = choices.get(index);
            // Each label is the abbreviation, " · ", then the module's metadata description, with
            // an empty string passed as the fallback.
            names[index] = module.getAbbreviation() + " · " + safe((String) module.getMetadata().get(
                    "description"), "");
            if (module.getId().equals(currentSelection)) selected = index;
        }
        BibleChoiceSheet.showModules(activity, AppText.get(dictionary
                        ? R.string.ui_choisir_le_lexique_7f0d599 : R.string.ui_bible_avec_numeros_strong_cc64e70),
                names, choices, selected, !dictionary,
                AppText.get(R.string.ui_installer_un_module_54a3230), AppText.get(dictionary
                        ? R.string.ui_aucun_lexique_installe_9b68439
                        : R.string.ui_aucune_bible_strong_pour_ce_passage_e73cd27),
                activity::openModules, choice -> {
                    // Rechecked on pick because the sheet can outlive the section it was opened
                    // for.
                    if (!sectionIsCurrent(section, requestGeneration)) return;
                    String selectedId = choices.get(choice).getId();
                    if (dictionary) {
                        lexicalDictionaryId = selectedId;
                    } else {
                        lexicalBibleId = selectedId;
                        lexicalBibleChosen = true;
                    }
                    // Stored under "lexicon_module" or "lexicon_bible" in the private
                    // "bible-study-design" preferences; apply writes asynchronously, and the
                    // re-render does not wait for it.
                    activity.getSharedPreferences("bible-study-design", android.content.Context.MODE_PRIVATE)
                            .edit().putString(dictionary ? "lexicon_module" : "lexicon_bible", selectedId)
                            .apply();
                    renderLexicon(section);
                });
    }

    /**
     * Adds an intro card naming the selected word and its verse to words, with a 12dp bottom
     * margin. It returns a separate column tagged "study-word-dictionaries" that starts with a
     * searching message.
     */
    private LinearLayout addFocusedWordIntro(LinearLayout words) {
        LinearLayout intro = BibleUi.card(activity, -1778177);
        TextView eyebrow = BibleUi.text(activity, AppText.get(
                R.string.ui_mot_selectionne_ce33782) + safeReference(position), 11, -9407091);
        eyebrow.setTypeface(BibleUi.sans(activity, 600));
        intro.addView(eyebrow);
        TextView query = serif(studyWordQuery, 30);
        query.setPadding(0, dp(5), 0, dp(2));
        intro.addView(query);
        LinearLayout wordDictionaries = BibleUi.column(activity);
        wordDictionaries.setTag("study-word-dictionaries");
        wordDictionaries.addView(BibleUi.subtitle(activity,
                AppText.get(R.string.ui_recherche_dans_les_dictionnaires_installes_e3e318c)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        words.addView(intro, params);
        return wordDictionaries;
    }

    private void displayWordDictionaries(LinearLayout parent,
                                         WordDictionaryLookup.Result result,
                                         StudySection section, int requestGeneration) {
        // Always clears the parent first, so a null result leaves it empty instead of showing
        // stale previews.
        parent.removeAllViews();
        if (result == null) return;
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_dictionnaire_d746b26), 14, -15658735);
        title.setTypeface(BibleUi.sans(activity, 600));
        title.setPadding(0, dp(8), 0, dp(8));
        parent.addView(title);
        StrongLexiconLookup.Match selected = WordDictionaryLookup.selected(result, lexicalDictionaryId);
        // Shows at most one preview: the match chosen by lexicalDictionaryId, or none when that
        // lookup returns null.
        for (StrongLexiconLookup.Match match : selected == null
                ? Collections.<StrongLexiconLookup.Match>emptyList()
                : Collections.singletonList(selected)) {
            parent.addView(WordDictionaryPreview.create(activity, match,
                    availableContentWidthDp() < 600 ? 6 : 0, () -> {
                        // The article opens only while the section is still current, so a tap on a
                        // stale preview does nothing.
                        if (sectionIsCurrent(section, requestGeneration)) {
                            activity.showRawArticle(match.dictionary.getId(), match.entry.getDefinitionHtml(),
                                    match.entry.getTopic(), position, activeModuleId);
                        }
                    }));
        }
        // With no matches, the message depends on whether some dictionaries failed to read. With
        // matches, the warning about unreadable dictionaries is added after the preview.
        if (result.matches.isEmpty()) {
            parent.addView(BibleUi.subtitle(activity, AppText.get(result.unavailable > 0
                    ? R.string.ui_certains_dictionnaires_nont_pas_pu_etre_lus_5568b95
                    : R.string.ui_aucun_dictionnaire_installe_ne_contient_dentree_pour_ce_mo_68de789)));
        } else if (result.unavailable > 0) {
            parent.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_certains_dictionnaires_nont_pas_pu_etre_lus_5568b95)));
        }
    }

    private void displayFocusedWord(LinearLayout words, StudySection section,
                                    int requestGeneration) {
        focusedWordKey(studyWordQuery);
        List<LexicalDetail> matches = new ArrayList<>();
        // A copy is used so that the loop and the click handlers below work on a fixed list.
        matches.addAll(focusedLexicalMatches);
        // With no matches, it shows a notice that keeps the word selected, adds the resource
        // buttons, and stops before any detail view is built.
        if (matches.isEmpty()) {
            LinearLayout missing = BibleUi.card(activity, -8238);
            missing.addView(BibleUi.text(activity, AppText.get(
                    R.string.ui_aucun_numero_strong_associe_03ac142), 18, -15658735));
            missing.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_le_mot_30b95fe)
                    + studyWordQuery + AppText.get(
                    R.string.ui_reste_selectionne_les_lexiques_installes_ne_fournissent_pa_e037693)));
            words.addView(missing);
            addFocusedWordResourceActions(words);
            return;
        }
        // Keeps the previous selection when it is still among the matches; otherwise it falls back
        // to the first match.
        if (lexicalSelected == null || !matches.contains(lexicalSelected)) {
            lexicalSelected = matches.get(0);
        }
        LinearLayout detail = BibleUi.column(activity);
        // Selection chips appear only when there is more than one match; with a single match the
        // detail is shown directly.
        if (matches.size() > 1) {
            TextView choiceTitle = BibleUi.text(activity, AppText.get(
                    R.string.ui_entrees_originales_associees_4e247da), 13, -9407091);
            choiceTitle.setTypeface(BibleUi.sans(activity, 500));
            choiceTitle.setPadding(dp(2), dp(8), 0, dp(6));
            words.addView(choiceTitle);
            LinearLayout choiceRow = BibleUi.row(activity);
            choiceRow.setOrientation(LinearLayout.VERTICAL);
            words.addView(choiceRow);
            for (LexicalDetail match : matches) {
                // The label is the topic, plus " · original" only when the original form is
                // non-empty.
                String label = match.topic + (match.original.isEmpty() ? "" : " · " + match.original);
                TextView chip = BibleUi.chip(activity, label, match == lexicalSelected, null);
                chip.setGravity(Gravity.CENTER_VERTICAL);
                chip.setMinHeight(dp(44));
                // A click marks the chosen chip selected, restyles every chip in the row, and
                // redraws the shared detail column in place without rebuilding the list.
                chip.setOnClickListener(clicked -> {
                    if (!sectionIsCurrent(section, requestGeneration)) {
                        return;
                    }
                    lexicalSelected = match;
                    for (int index = 0; index < choiceRow.getChildCount(); index++) {
                        if (choiceRow.getChildAt(index) instanceof TextView) {
                            TextView choice = (TextView) choiceRow.getChildAt(index);
                            choice.setSelected(choice == clicked);
                            choice.setBackground(BibleUi.rounded(activity,
                                    choice == clicked ? -1778177 : -131585, 16));
                        }
                    }
                    displayLexicalDetail(detail);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(6);
                choiceRow.addView(chip, params);
            }
        }
        words.addView(detail);
        displayLexicalDetail(detail);
        addFocusedWordResourceActions(words);
    }

    /**
     * Both actions are appended after the detail, or after the no-match notice, as full-width
     * rows.
     */
    private void addFocusedWordResourceActions(LinearLayout words) {
        Button openStudy = BibleUi.button(activity, AppText.get(
                R.string.ui_chercher_dans_les_dictionnaires_et_lexiques_b401efb),
                () -> openFocusedWordResources(false));
        LinearLayout.LayoutParams topAction = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topAction.topMargin = dp(12);
        words.addView(openStudy, topAction);
        View openComments = BibleUi.quietButton(activity,
                AppText.get(R.string.ui_chercher_dans_les_commentaires_23f53bf),
                () -> openFocusedWordResources(true));
        words.addView(openComments, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void openFocusedWordResources(boolean commentaries) {
        // The category is chosen before the page opens, so the resources page starts on
        // dictionaries or on commentaries.
        StudyResourceBrowser.selectCategory(activity, commentaries);
        activity.openStudyPage("resources", null);
    }

    /**
     * Builds the key used to compare words. NFKD splits letters from their accents, the text is
     * lower-cased with the root locale, accent marks are removed, and anything that is not a
     * letter or digit is dropped. For example, "Ἀγάπη!" becomes "αγαπη", and null becomes "".
     */
    private static String focusedWordKey(String word) {
        if (word == null) {
            return "";
        }
        return Normalizer.normalize(word, Normalizer.Form.NFKD)
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /**
     * One parsed verse of the passage; reference and markup may be shared with the cache, while
     * the words map belongs to this instance only.
     */
    private static final class LexicalPassageVerse {
        final VerseRef reference;
        final VerseMarkup markup;
        final Map<Integer, List<LexicalDetail>> words = new LinkedHashMap<>();

        LexicalPassageVerse(VerseRef reference, VerseMarkup markup) {
            this.reference = reference;
            this.markup = markup;
        }
    }

    /**
     * Rendering state of one panel section; generation is the value captured by requests and
     * compared by sectionIsCurrent to reject stale work.
     */
    static final class StudySection {
        final String key;
        final View anchor;
        final LinearLayout content;
        boolean started;
        AdaptiveCardGrid row;
        int column;
        int generation;

        StudySection(String key, View anchor, LinearLayout content) {
            this.key = key;
            this.anchor = anchor;
            this.content = content;
        }
    }

    /**
     * One word of the passage tied to a lexicon entry; start and end bound the word in the verse,
     * and identity() builds the key used for exact selection.
     */
    private static final class LexicalDetail {
        final String word;
        final String topic;
        final String morphology;
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final VerseRef reference;
        final String bible;
        final int start;
        final int end;
        final LexiconEntryMetadata metadata;
        final String original;

        LexicalDetail(String word, String topic, String morphology,
                ModuleDescriptor dictionary, DictionaryEntry entry, VerseRef reference,
                String bible, int start, int end, LexiconEntryMetadata metadata, String original) {
            this.word = word;
            this.topic = topic;
            this.morphology = morphology;
            this.dictionary = dictionary;
            this.entry = entry;
            this.reference = reference;
            this.bible = bible;
            this.start = start;
            this.end = end;
            this.metadata = metadata;
            this.original = original;
        }

        /**
         * Joins book, chapter, verse, start offset and topic with colons; for example, book 43,
         * chapter 1, verse 1, start 3 and topic "T1" give "43:1:1:3:T1". Two entries at the same
         * position with the same topic therefore share one identity.
         */
        String identity() {
            return reference.getBookNumber() + ":" + reference.getChapter() + ":" + reference.getVerse()
                    + ":" + start + ":" + topic;
        }
    }
}
