/*
 * Builds a study panel that reads the current chapter from installed Bibles, finds one whose text
 * carries Strong-number tags, and picks a Strong lexicon for it. It then turns each tagged word
 * into a detail record that the passage reader can show. renderLexicon first lays out the title,
 * and either a search field (passage mode) or a focused-word column (word-study mode). It then
 * hands loading to services.executeIfCurrent. The success callback stores the chosen Bible,
 * lexicon, passage and matches in fields, and the next render starts from those instead of the
 * stored preferences. Every stage checks the token returned by beginSection, so results from a
 * load that is no longer current are dropped and never touch the views.
 */
package com.ixvitor.bible.bible.ui;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StudyPanel {
    /**
     * Key, anchor and content are fixed at construction. Column, generation, started and row stay
     * mutable and start at 0, 0, false and null.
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

    private BibleActivity activity;
    private LinearLayout results;
    /**
     * Passed to the resource browser and used by the search-history binding to check, through
     * activity.isCurrent, that the activity has not moved on.
     */
    private long generation;
    private BibleServices services;
    private VerseRef position;
    private String activeModuleId;

    /**
     * Id of the Bible picked by the last successful load. While null, the next render reads the
     * "lexicon_bible" preference instead.
     */
    private String lexicalBibleId;
    /**
     * Id of the lexicon picked by the last successful load. In word-study mode it is the only
     * source of the lexicon choice.
     */
    private String lexicalDictionaryId;
    /**
     * Holds the passage-mode search text, updated on every keystroke. In word-study mode it is
     * overwritten with studyWordQuery.
     */
    private String lexicalQuery = "";
    private List<LexicalPassageVerse> lexicalPassage = new ArrayList<>();
    /**
     * Replaced only by loads that ran a word lookup. Its topics are kept so that a manually chosen
     * Bible can still be matched to the focused word.
     */
    private List<LexicalDetail> focusedLexicalMatches = new ArrayList<>();
    /**
     * Re-resolved after every load by comparing identity strings, because the detail objects are
     * rebuilt each time.
     */
    private LexicalDetail lexicalSelected;
    private long lexicalPreviewRequest;
    /**
     * Null means passage-lexicon mode. Any other value means word-study mode for that word.
     */
    private String studyWordQuery;
    /**
     * When true, the Bible id from settings wins over whichever Bible contains the focused word.
     */
    private boolean lexicalBibleChosen;

    private static final class LexicalPassageVerse {
        final VerseRef reference;
        final VerseMarkup markup;
        /**
         * Keyed by the start offset of the word in the visible text. Several Strong numbers on the
         * same word share one list, and insertion order follows the verse's Strong-number order.
         */
        final Map<Integer, List<LexicalDetail>> words = new LinkedHashMap<>();

        LexicalPassageVerse(VerseRef reference, VerseMarkup markup) {
            this.reference = reference;
            this.markup = markup;
        }
    }

    /**
     * One Strong-tagged word occurrence. The entry is null when no lexicon matched. The original
     * form may come from a lexicon other than the one in dictionary.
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

        LexicalDetail(String word, String topic, String morphology, ModuleDescriptor dictionary,
                      DictionaryEntry entry, VerseRef reference, String bible, int start, int end,
                      LexiconEntryMetadata metadata, String original) {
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
         * Builds a key that survives a reload. For example, book 43, chapter 3, verse 16, start 12
         * and topic G25 give "43:3:16:12:G25".
         */
        String identity() {
            return reference.getBookNumber() + ":" + reference.getChapter() + ":" + reference.getVerse()
                    + ':' + start + ':' + topic;
        }
    }

    private void renderLexicon(final StudySection section) {
        // Bumped before any early return, so the counter changes on every render, including when
        // no passage can be loaded.
        ++lexicalPreviewRequest;
        final int token = beginSection(section);
        pageTitle(results, AppText.get(studyWordQuery == null
                        ? R.string.ui_lexique_du_passage_e23d91c : R.string.ui_etude_du_mot_bfb1741),
                "book", 0xffd9eaff);
        // Without a position or an active Bible there is no chapter to read. The resource browser
        // is shown instead, and no loading starts.
        if (position == null || activeModuleId == null) {
            results.addView(new StudyResourceBrowser(activity, services, generation)
                    .create(false, studyWordQuery));
            return;
        }
        final LinearLayout layout = BibleUi.column(activity);
        results.addView(layout);
        // The intro column exists only in word-study mode. Whether it is null decides the layout
        // further down.
        final LinearLayout wordLayout = studyWordQuery == null
                ? null : addFocusedWordIntro(layout);
        final LinearLayout passageSide = BibleUi.row(activity);
        passageSide.setTag("study-word-module-controls");
        passageSide.setBaselineAligned(false);
        passageSide.setGravity(Gravity.TOP);
        layout.addView(passageSide, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText searchField = null;
        // Only passage mode gets a free-text search. Word study keeps its query fixed to
        // studyWordQuery.
        if (studyWordQuery == null) {
            final FrameLayout search = new FrameLayout(activity);
            search.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 25));
            final BibleIconView searchIcon = new BibleIconView(activity, "search",
                    BibleUi.textColor(activity, 0xff111111));
            final FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                    dp(21), dp(21), Gravity.CENTER_VERTICAL | Gravity.START);
            iconParams.leftMargin = dp(18);
            search.addView(searchIcon, iconParams);
            searchField = new EditText(activity);
            searchField.setSingleLine(true);
            searchField.setHint(AppText.get(R.string.ui_chercher_un_mot_un_strong_cd0704d));
            searchField.setText(lexicalQuery);
            searchField.setTextSize(13.0f);
            searchField.setTypeface(BibleUi.sans(activity, 400));
            searchField.setTextColor(BibleUi.textColor(activity, 0xff111111));
            searchField.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
            searchField.setBackgroundColor(Color.TRANSPARENT);
            // A 46dp start padding keeps the text clear of the 21dp icon, which sits at an 18dp
            // margin and ends at 39dp.
            searchField.setPadding(dp(46), 0, dp(16), 0);
            search.addView(searchField, new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
            final LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            searchParams.bottomMargin = dp(10);
            results.addView(search, searchParams);
            final EditText capturedSearchField = searchField;
            // History suggestions apply only while the activity generation is still current.
            SearchHistoryUi.bind(activity, results, capturedSearchField, "lexicon",
                    () -> activity.isCurrent(generation));
            // Syncs the stored query with whatever the field holds before the change listener is
            // attached.
            lexicalQuery = capturedSearchField.getText().toString();
        } else {
            lexicalQuery = studyWordQuery;
        }
        final LinearLayout words = BibleUi.column(activity);
        if (wordLayout == null) {
            results.addView(words);
        } else {
            final LinearLayout studyColumns = BibleUi.column(activity);
            studyColumns.setTag("study-word-columns");
            // At 600dp or more, the word intro and the passage sit side by side with equal weight
            // 1. Below that they stack at full width. For example, 720dp gives two columns of
            // about 354dp each after the 12dp gap.
            final boolean side = availableContentWidthDp() >= 600;
            studyColumns.setOrientation(side
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            studyColumns.setGravity(Gravity.TOP);
            final LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams(
                    side ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    side ? 1 : 0);
            final LinearLayout.LayoutParams passageParams = new LinearLayout.LayoutParams(
                    side ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    side ? 1 : 0);
            if (side) passageParams.setMarginStart(dp(12));
            studyColumns.addView(wordLayout, wordParams);
            studyColumns.addView(words, passageParams);
            results.addView(studyColumns);
        }
        words.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_lecture_du_passage_et_des_lexiques_installes_285ec5e)));
        final EditText searchView = searchField;
        // An array so the listener and the callbacks can change it. It stays false until a load
        // succeeds, so typing before then does not render an empty or stale passage.
        final boolean[] ready = {false};
        if (searchView != null) {
            searchView.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                    lexicalQuery = s.toString();
                    if (ready[0] && sectionIsCurrent(section, token)) displayLexicalWords(words, section, token);
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        final boolean[] finalReady = ready;
        final LinearLayout finalWords = words;

        // Preferences supply the starting Bible and lexicon only while the in-memory ids are still
        // null.
        final SharedPreferences preferences = activity.getSharedPreferences("bible-study-design", Context.MODE_PRIVATE);
        final String settingsBibleId = lexicalBibleId == null ? preferences.getString("lexicon_bible", activeModuleId) : lexicalBibleId;
        // Word study ignores the stored "lexicon_module" preference and uses only the in-memory
        // choice, which may be null.
        final String settingsDictionaryId = studyWordQuery != null
                ? lexicalDictionaryId
                : (lexicalDictionaryId == null ? preferences.getString("lexicon_module", "") : lexicalDictionaryId);
        // Later compared with focusedWordKey of each visible word. An empty key means there is no
        // focused word to look for.
        final String focusedWordId = focusedWordKey(studyWordQuery);
        // These values are copied before loading starts, so the loader and its callbacks work from
        // one consistent snapshot even if the fields change meanwhile.
        final boolean manuallyChosenLexicon = lexicalBibleChosen;
        final LexicalDetail selectedBeforeLoad = lexicalSelected;
        final String selectedIdentity = selectedBeforeLoad == null ? null : selectedBeforeLoad.identity();
        final Set<String> focusedTopics = new HashSet<>();
        for (LexicalDetail match : focusedLexicalMatches) focusedTopics.add(match.topic);
        // The first lambda checks currency, the second loads and returns LexicalData, the third
        // applies it and the fourth handles failure.
        services.executeIfCurrent(() -> sectionIsCurrent(section, token), () -> {
                    final List<ModuleDescriptor> dictionaries = new ArrayList<>();
                    final List<ModuleDescriptor> bibles = new ArrayList<>();
                    // Only active modules count. Atlases and dictionaries marked "dependency_only"
                    // are excluded. Bibles must share the position's verse numbering so that verse
                    // references line up.
                    for (final ModuleDescriptor module : services.catalog().list()) {
                        if (!module.isActive()) continue;
                        if (module.getType() == ModuleType.DICTIONARY && !isAtlas(module)
                                && !"dependency_only".equals(module.getMetadata().get("bible.content_state")))
                            dictionaries.add(module);
                        if (module.getType() == ModuleType.BIBLE
                                && SqliteColumns.numbering(module) == position.getNumbering())
                            bibles.add(module);
                    }
                    // This default-role ordering decides which lexicon is tried first and which
                    // one is the last fallback.
                    final List<ModuleDescriptor> strongData =
                            services.orderDefaultModules(dictionaries, LanguageModuleDefaults.Role.STRONG);
                    // Sorting on booleans puts false first, so the settings Bible comes first,
                    // then the active Bible, and the rest keep their order because List.sort is
                    // stable. For example, A, B(active), C(settings) becomes C, B, A.
                    bibles.sort(Comparator
                            .comparing((ModuleDescriptor m) -> !m.getId().equals(settingsBibleId))
                            .thenComparing(m -> !m.getId().equals(activeModuleId)));
                    final List<ModuleDescriptor> lexiconBibles = new ArrayList<>();
                    final Map<String, List<LexicalPassageVerse>> passagesByBible = new LinkedHashMap<>();
                    int failedBibles = 0;
                    // First Bible carrying Strong numbers, used when no better match is found
                    ModuleDescriptor defaultBible = null;
                    ModuleDescriptor chosenBible = null;
                    for (final ModuleDescriptor module : bibles) {
                        // Stops reading further Bibles once the section is stale. The error
                        // callback then does nothing, because the same currency check fails there.
                        if (!sectionIsCurrent(section, token)) throw new IOException("Study request expired");
                        try {
                            final List<LexicalPassageVerse> chapterPassage = lexicalPassage(module);
                            passagesByBible.put(module.getId(), chapterPassage);
                            final boolean hasLexicon = hasLexicalStrong(chapterPassage);
                            if (hasLexicon) {
                                lexiconBibles.add(module);
                                if (defaultBible == null) defaultBible = module;
                            }
                            // Stops at the first Strong-tagged Bible that is either the manually
                            // chosen id, or, when nothing was chosen, contains the focused word
                            // (any Bible qualifies if there is no focus). Bibles after it are
                            // never read.
                            if (hasLexicon && (manuallyChosenLexicon ? module.getId().equals(settingsBibleId)
                                    : focusedWordId.isEmpty() || hasFocusedWord(chapterPassage, focusedWordId))) {
                                chosenBible = module;
                                break;
                            }
                        } catch (final IOException ignored) {
                            // An unreadable Bible is skipped and counted, so a single bad module
                            // does not fail the whole load.
                            ++failedBibles;
                        }
                    }
                    // Reached only when the first loop ran to the end, so every Strong-tagged
                    // Bible has been read. This picks the first one containing the focused word,
                    // even when a manual choice did not match.
                    if (chosenBible == null && !focusedWordId.isEmpty()) {
                        for (final ModuleDescriptor module : lexiconBibles) {
                            final List<LexicalPassageVerse> chapterPassage = passagesByBible.get(module.getId());
                            if (hasFocusedWord(chapterPassage, focusedWordId)) {
                                chosenBible = module;
                                break;
                            }
                        }
                    }
                    // Without a chosen Bible, defaultBible stays the first Strong-tagged Bible
                    // read.
                    if (chosenBible != null) defaultBible = chosenBible;
                    // Without any Strong-tagged Bible, fall back to the active Bible if it was readable
                    if (defaultBible == null) {
                        for (final ModuleDescriptor module : bibles) {
                            // The containsKey check restricts this fallback to an active Bible
                            // that was read without error.
                            if (module.getId().equals(activeModuleId) && passagesByBible.containsKey(module.getId())) {
                                defaultBible = module;
                                break;
                            }
                        }
                    }
                    final ModuleDescriptor selectedBible = defaultBible;
                    // With no usable Bible the passage is empty, so the loops below add nothing.
                    List<LexicalPassageVerse> passage = selectedBible == null
                            ? new ArrayList<>()
                            : passagesByBible.get(selectedBible.getId());
                    passage = passage == null ? new ArrayList<>() : passage;
                    // The same map goes to every findStudyLexicon call in this load.
                    final HashMap<String, StrongLexiconLookup.Match> matches = new HashMap<>();
                    ModuleDescriptor selectedStrong = null;
                    // A stored lexicon id is honoured only if that lexicon is among the filtered
                    // Strong dictionaries.
                    for (final ModuleDescriptor module : strongData) if (module.getId().equals(settingsDictionaryId)) {
                        selectedStrong = module; break;
                    }
                    // Otherwise the first Strong number in the passage is used as a probe. For
                    // example, prefix "H" and number "7225" give "H7225", and the lexicon that
                    // resolves it wins. If nothing resolves, the first lexicon in default order is
                    // used.
                    if (selectedStrong == null) {
                        String probe = "";
                        for (final LexicalPassageVerse verse : passage)
                            if (!verse.markup.getStrongNumbers().isEmpty()) {
                                final VerseMarkup.StrongNumber number = verse.markup.getStrongNumbers().get(0);
                                probe = number.getPrefix() + number.getNumber();
                                break;
                            }
                        final StrongLexiconLookup.Match firstMatch = probe.isEmpty()
                                ? null
                                : findStudyLexicon(strongData, probe, null, matches);
                        if (firstMatch != null) selectedStrong = firstMatch.dictionary;
                        if (selectedStrong == null && !strongData.isEmpty()) selectedStrong = strongData.get(0);
                    }
                    final List<LexicalDetail> details = new ArrayList<>();
                    for (final LexicalPassageVerse verse : passage) {
                        for (final VerseMarkup.StrongNumber number : verse.markup.getStrongNumbers()) {
                            // Finds the visible word around the tag's offset. A tag with an empty
                            // range has no word attached, so it is skipped.
                            final int[] bounds = wordBounds(verse.markup.getVisibleText(), number.getVisibleOffset());
                            if (bounds[1] <= bounds[0]) continue;
                            final String topic = number.getPrefix() + number.getNumber();
                            final StrongLexiconLookup.Match match =
                                    selectedStrong == null ? null
                                            : findStudyLexicon(strongData, topic, selectedStrong.getId(), matches);
                            final DictionaryEntry entry = match == null ? null : match.entry;
                            // With no match, the detail still records the lexicon that was
                            // searched.
                            final ModuleDescriptor dictionary = match == null ? selectedStrong : match.dictionary;
                            final LexiconEntryMetadata metadata = new LexiconEntryMetadata(entry);
                            String original = metadata.original;
                            // When the chosen entry has no original-language form, the other
                            // lexicons are searched in order, and the first non-empty form wins.
                            if (original.isEmpty()) {
                                for (final ModuleDescriptor otherModule : strongData) {
                                    if (dictionary != null && dictionary.getId().equals(otherModule.getId())) continue;
                                    final StrongLexiconLookup.Match otherMatch =
                                            findStudyLexicon(Collections.singletonList(otherModule), topic, otherModule.getId(), matches);
                                    if (otherMatch != null) {
                                        original = new LexiconEntryMetadata(otherMatch.entry).original;
                                        if (!original.isEmpty()) break;
                                    }
                                }
                            }
                            final String visibleWord = verse.markup.getVisibleText().substring(bounds[0], bounds[1]);
                            // selectedBible is non-null here, because the passage is non-empty
                            // only when a Bible was selected.
                            final LexicalDetail detail = new LexicalDetail(visibleWord, topic,
                                    number.getMorphology(), dictionary, entry, verse.reference,
                                    selectedBible.getAbbreviation(), bounds[0], bounds[1],
                                    metadata, original);
                            details.add(detail);
                            // Groups details by word start, so the reader can find every tag on
                            // the same word.
                            verse.words.computeIfAbsent(bounds[0], ignored -> new ArrayList<>()).add(detail);
                        }
                    }
                    WordDictionaryLookup.Result wordLookup = null;
                    // Gathers the distinct topics of the focused word, keeping their order. In
                    // manual mode, topics from earlier matches also count, because the chosen
                    // Bible's spelling may differ. The word lookup then searches the Strong
                    // lexicons through the service adapter.
                    if (studyWordQuery != null) {
                        final List<String> focusedWordTopics = new ArrayList<>();
                        for (final LexicalDetail detail : details)
                            if ((focusedWordKey(detail.word).equals(focusedWordId)
                                    || (manuallyChosenLexicon && focusedTopics.contains(detail.topic)))
                                    && !focusedWordTopics.contains(detail.topic))
                                focusedWordTopics.add(detail.topic);
                        wordLookup = WordDictionaryLookup.find(new WordDictionaryLookup.Source() {
                            @Override public DictionaryEntry entry(String moduleId, String topic) throws IOException {
                                return services.dictionaryEntry(moduleId, topic);
                            }
                            @Override public List<String> topics(String moduleId, String query) throws IOException {
                                return services.modules().dictionaryMatchingTopics(moduleId, query);
                            }
                        }, strongData, studyWordQuery, focusedWordTopics);
                    }
                    return new LexicalData(strongData, lexiconBibles, selectedBible, selectedStrong,
                            passage, details, wordLookup, failedBibles, bibles);
                }, data -> {
                    // The section may have been replaced while loading. A stale result must not
                    // overwrite the fields or the views.
                    if (!sectionIsCurrent(section, token)) return;
                    // Lets typing in the search field refilter the words from now on.
                    finalReady[0] = true;
                    // Saved as fields, not written to preferences, so the next render in this
                    // session starts from this choice.
                    lexicalBibleId = data.selectedBible == null ? null : data.selectedBible.getId();
                    lexicalDictionaryId = data.selectedDictionary == null
                            ? null : data.selectedDictionary.getId();
                    lexicalBibleChosen = manuallyChosenLexicon;
                    // A passage-mode load has no word lookup, so the previous focused matches are
                    // kept.
                    if (data.wordLookup != null) {
                        focusedLexicalMatches = data.focusedMatches;
                    }
                    // Restores the previous selection only if a new detail has the same identity.
                    // Otherwise nothing stays selected.
                    lexicalSelected = null;
                    for (final LexicalDetail detail : data.focusedMatches)
                        if (selectedIdentity != null && detail.identity().equals(selectedIdentity)) {
                            lexicalSelected = detail;
                            break;
                        }
                    lexicalPassage = data.passage;
                    displayLexicalWords(finalWords, section, token);
                }, error -> {
                    // On failure the word area is replaced with a message and a retry button that
                    // reruns the whole render for this section.
                    if (sectionIsCurrent(section, token)) {
                        finalWords.removeAllViews();
                        finalWords.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_le_lexique_na_pas_pu_etre_charge_3a026f4)));
                        finalWords.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416), () -> renderLexicon(section)));
                    }
                });
    }

}
