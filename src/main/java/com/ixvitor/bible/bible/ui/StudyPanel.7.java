/*
 * Builds the word-study view of a Bible passage: each verse's visible text is cut into word
 * tokens, and each token shows chips for the original-language Strong entries whose anchor offset
 * falls inside it. displayLexicalWords rebuilds the whole view from the shared lists
 * lexicalPassage and lexicalWords, filtered by lexicalQuery, and records every chip in
 * lexicalWordViews. A chip tap stores the entry in lexicalSelected, restyles every chip and
 * rebuilds the detail panel through displayLexicalDetail. That panel merges grammar parsed from
 * the morphology code with lexicon metadata into a StrongDetailUi model. Listeners check the
 * section and generation they were created with, so taps on a stale view do nothing.
 */
package com.ixvitor.bible.bible.ui;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.StrongLexiconKey;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StudyPanel {
    /**
     * A token is either a run of non-whitespace plus its trailing whitespace, or a whitespace run
     * alone; for "In the", the tokens are "In " covering 0 to 3 and "the" covering 3 to 6, so an
     * anchor at offset 2 still belongs to "In".
     */
    private static final Pattern WORD_TOKEN = Pattern.compile("[^\\s]+\\s*|\\s+");

    /**
     * One Strong-tagged occurrence in the passage. start and end are character positions, and
     * metadata is read without null checks, so it must always be set.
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
                      ModuleDescriptor dictionary,
                      DictionaryEntry entry,
                      VerseRef reference, String bible,
                      int start, int end, LexiconEntryMetadata metadata, String original) {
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
         * Joins book, chapter, verse, start offset and Strong topic with colons, for example
         * "43:3:16:12:G25", so two occurrences of one topic in the same verse differ by offset.
         */
        String identity() {
            return reference.getBookNumber() + ":" + reference.getChapter() + ":"
                    + reference.getVerse() + ":" + start + ":" + topic;
        }
    }

    private BibleActivity activity;
    private BibleServices services;

    private String lexicalBibleId;
    private long lexicalPreviewRequest;
    /**
     * Every tagged occurrence across the passage, used for filtering, for passage occurrence
     * counts and to decide whether the empty-state hints appear.
     */
    private List<LexicalDetail> lexicalWords = new ArrayList<>();
    private String lexicalQuery = "";
    private List<LexicalPassageVerse> lexicalPassage = new ArrayList<>();
    private String studyWordQuery;
    private LexicalDetail lexicalSelected;
    /**
     * Maps each rendered entry to its chip so a tap can restyle every chip. LexicalDetail does not
     * override equals, so keys match by identity, and the map is cleared on every rebuild.
     */
    private final Map<LexicalDetail, View> lexicalWordViews = new LinkedHashMap<>();
    private ScrollView pageScroll;
    private String activeModuleId;

    /**
     * Rebuilds the whole study content. The generation argument is captured by the click listeners
     * so taps on a view that has since been replaced are ignored.
     */
    private void displayLexicalWords(LinearLayout content, StudySection section, int generation) {
        content.removeAllViews();
        lexicalWordViews.clear();
        // A pending single-word query takes over the section, and none of the passage layout below
        // is built.
        if (studyWordQuery != null) {
            displayFocusedWord(content, section, generation);
            return;
        }
        String query = SearchTextProjection.normalize(
                lexicalQuery.trim());
        // When the query is a Strong number, occurrences with the same canonical topic are kept
        // even if the text search would miss them. A query that is not a Strong number gives an
        // empty key and skips this route.
        String selectedStrongKey = StrongLexiconKey.canonical(lexicalQuery);
        List<LexicalDetail> matchedWords = new ArrayList<>();
        for (LexicalDetail detail : lexicalWords) {
            boolean exactStrongMatch = !selectedStrongKey.isEmpty()
                    && selectedStrongKey.equals(StrongLexiconKey.canonical(detail.topic));
            // An empty query keeps every occurrence. Otherwise a word, topic, morphology,
            // original, transliteration or sense containing the normalized query makes it a match.
            if (query.isEmpty() || exactStrongMatch) {
                matchedWords.add(detail);
                continue;
            }
            String searchable = SearchTextProjection.normalize(
                    (detail.word + " " + detail.topic + " " + detail.morphology + " "
                            + detail.original + " " + detail.metadata.transliteration + " "
                            + detail.metadata.sense));
            if (searchable.contains(query)) {
                matchedWords.add(detail);
            }
        }

        LinearLayout passagePanel = BibleUi.card(activity, 0xFFFDFDFF);
        passagePanel.addView(BibleUi.text(activity,
                AppText.get(R.string.ui_le_passage_et_ses_mots_18a01dc), 15f, 0xFF111111));
        passagePanel.addView(BibleUi.subtitle(activity,
                AppText.get(R.string.ui_touchez_un_mot_grec_ou_hebreu_pour_afficher_sa_fiche_00e155f)));
        LinearLayout detailPanel = BibleUi.column(activity);
        // At 900 dp or more, the passage and detail panels share one row with weights 1.7 to 1,
        // giving the passage about 63% of the width. Narrower screens stack the detail panel below
        // the status messages at the end.
        boolean wideLayout = availableContentWidthDp() >= 900;
        if (wideLayout) {
            LinearLayout columns = BibleUi.row(activity);
            columns.setGravity(Gravity.TOP);
            columns.addView(passagePanel, new LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1.7f));
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1f);
            detailParams.leftMargin = dp(16);
            columns.addView(detailPanel, detailParams);
            content.addView(columns);
        } else {
            content.addView(passagePanel);
        }

        if (lexicalPassage.isEmpty()) {
            passagePanel.addView(BibleUi.subtitle(activity,
                    AppText.get(R.string.ui_ce_passage_nest_pas_present_dans_la_bible_selectionnee_2f453b7)));
        }

        for (LexicalPassageVerse verseData : lexicalPassage) {
            TextView verseHeading = BibleUi.text(activity,
                    safeReference(verseData.reference), 12f, 0xFF7052FF);
            verseHeading.setPadding(0, dp(12), 0, dp(7));
            passagePanel.addView(verseHeading);

            VerseFlowLayout verseFlow = new VerseFlowLayout(activity);
            verseFlow.setHorizontalSpacing(dp(9));
            verseFlow.setVerticalSpacing(dp(10));
            String displayedText = verseData.markup.getVisibleText();
            Matcher wordMatcher = WORD_TOKEN.matcher(displayedText);
            // Whitespace-only tokens trim to empty and are skipped, but token bounds keep the
            // trailing whitespace, so wordEnd can point past the visible word.
            while (wordMatcher.find()) {
                String word = wordMatcher.group().trim();
                if (word.isEmpty()) continue;
                int wordStart = wordMatcher.start();
                int wordEnd = wordMatcher.end();

                LinearLayout wordPair = BibleUi.column(activity);
                wordPair.setGravity(Gravity.CENTER_HORIZONTAL);
                wordPair.setPadding(dp(3), dp(5), dp(3), dp(6));
                TextView wordView = BibleUi.text(activity, word, 17f, 0xFF111111);
                wordView.setTypeface(BibleUi.serif(activity, 400));
                wordView.setPadding(dp(2), dp(1), dp(2), dp(3));
                wordPair.addView(wordView);
                boolean addedAnchor = false;
                // Every anchor of the verse is tested against every token. An anchor lands on the
                // one token whose half-open range contains it, and several entries at one anchor
                // give several stacked chips.
                for (Map.Entry<Integer, List<LexicalDetail>> entry :
                        verseData.words.entrySet()) {
                    int anchor = entry.getKey();
                    if (anchor < wordStart || anchor >= wordEnd) continue;
                    for (LexicalDetail detail : entry.getValue()) {
                        TextView original = BibleUi.chip(activity,
                                detail.original.isEmpty() ? detail.topic : detail.original,
                                detail == lexicalSelected, null);
                        original.setTypeface(BibleUi.serif(activity, 400));
                        original.setTextSize(14f);
                        original.setGravity(Gravity.CENTER);
                        original.setPadding(dp(11), dp(3), dp(11), dp(3));
                        original.setMinHeight(dp(40));
                        original.setContentDescription(detail.word + ", "
                                + (detail.original.isEmpty() ? detail.topic : detail.original)
                                + ", " + detail.topic
                                + AppText.get(R.string.ui_afficher_les_details_bdad3b1));
                        // Only a non-empty query highlights matches; with no filter every chip
                        // uses the neutral style.
                        styleLexicalWordChoice(original, detail, !query.isEmpty()
                                && matchedWords.contains(detail));
                        ViewGroup.MarginLayoutParams chipParams =
                                new ViewGroup.MarginLayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                        chipParams.topMargin = dp(2);
                        original.setLayoutParams(chipParams);
                        lexicalWordViews.put(detail, original);
                        wordPair.addView(original);
                        original.setOnClickListener(view -> {
                            // A tap from a view built for an older section or generation is
                            // dropped so it cannot change the current selection.
                            if (!sectionIsCurrent(section, generation)) return;
                            lexicalSelected = detail;
                            displayLexicalDetail(detailPanel);
                            // Every chip is restyled, not just the tapped one, because the
                            // previously selected chip must lose its selected colors.
                            for (Map.Entry<LexicalDetail, View> choice :
                                    lexicalWordViews.entrySet()) {
                                styleLexicalWordChoice((TextView) choice.getValue(),
                                        choice.getKey(), !query.isEmpty()
                                                && matchedWords.contains(choice.getKey()));
                            }
                            if (pageScroll != null) {
                                // Posted so the measurement runs after layout has placed the
                                // rebuilt detail panel.
                                detailPanel.post(() -> {
                                    if (!sectionIsCurrent(section, generation)) return;
                                    int[] location = new int[2];
                                    int[] scrollLocation = new int[2];
                                    detailPanel.getLocationInWindow(location);
                                    pageScroll.getLocationInWindow(scrollLocation);
                                    // The panel's top relative to the scroll view's top. A
                                    // negative value means it sits above the visible area, and a
                                    // value beyond the height minus 180 dp means too little of it
                                    // shows.
                                    int offscreenTop = location[1] - scrollLocation[1];
                                    if (offscreenTop < 0
                                            || offscreenTop > pageScroll.getHeight() - dp(180)) {
                                        // Scrolls so the panel starts 12 dp below the visible top,
                                        // never to a negative position. With scrollY 400,
                                        // offscreenTop 900 and 12 dp equal to 12 px, the target is
                                        // 1288.
                                        pageScroll.smoothScrollTo(0, Math.max(0,
                                                pageScroll.getScrollY() + offscreenTop - dp(12)));
                                    }
                                });
                            }
                        });
                        // The whole word pair opens the first original word attached to it.
                        if (!wordPair.hasOnClickListeners()) {
                            wordPair.setOnClickListener(view -> original.performClick());
                            wordView.setOnClickListener(view -> original.performClick());
                            wordPair.setContentDescription(detail.word + AppText.get(R.string.ui_afficher_les_details_du_premier_mot_original_associe_8818674));
                        }
                        addedAnchor = true;
                    }
                }
                // Tokens with no tagged entry get slightly tighter padding than tokens carrying
                // chips.
                if (!addedAnchor) {
                    wordPair.setPadding(dp(2), dp(4), dp(2), dp(5));
                }
                verseFlow.addView(wordPair);
            }
            passagePanel.addView(verseFlow, new LinearLayout.LayoutParams(-1, WRAP_CONTENT));
        }
        // Without any tagged occurrence, a hint and a button that opens the modules screen replace
        // the match summary.
        if (lexicalWords.isEmpty()) {
            content.addView(BibleUi.subtitle(activity,
                    AppText.get(R.string.ui_aucun_numero_strong_nest_fourni_pour_ce_passage_installez__665b135)));
            content.addView(BibleUi.quietButton(activity,
                    AppText.get(R.string.ui_installer_une_bible_strong_ou_un_lexique_ac28c1d), activity::openModules));
        } else if (!query.isEmpty()) {
            content.addView(BibleUi.subtitle(activity, matchedWords.isEmpty()
                    ? AppText.get(R.string.ui_aucun_mot_trouve_dans_le_passage_47639c7)
                    : matchedWords.size() + AppText.get(R.string.ui_mot_s_correspondant_s_reperes_dans_le_passage_ee931d5)));
        }
        if (!wideLayout) content.addView(detailPanel);
        // Run after layout so the panel shows the current selection, or the prompt to pick a word,
        // on every rebuild.
        displayLexicalDetail(detailPanel);
    }

    /**
     * Selected chips use the strong accent with white text; matches use the warm fill, and all
     * others use the pale violet fill. Elevation is raised slightly for the selected chip.
     */
    private void styleLexicalWordChoice(TextView view, LexicalDetail detail, boolean match) {
        boolean selected = detail == lexicalSelected;
        int fill = selected ? BibleUi.accentStrong(activity)
                : match ? 0xFFFFDFD2 : 0xFFE4DDFF;
        int stroke = selected ? BibleUi.accentStrong(activity)
                : match ? 0xFFF5B8A5 : 0xFFD8CFF7;
        GradientDrawable background = BibleUi.rounded(activity, fill, 17);
        background.setStroke(dp(1), stroke);
        view.setTextColor(selected ? Color.WHITE : BibleUi.textColor(activity, 0xFF493BD5));
        view.setSelected(selected);
        view.setBackground(BibleUi.ripple(activity, background, 0x227052FF));
        view.setElevation(selected ? dp(1.4f) : dp(0.5f));
    }

    /**
     * One verse of the passage. words maps a character offset in the markup's visible text to the
     * entries anchored there, in insertion order.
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
     * The request counter is advanced on every rebuild, including when nothing is selected.
     */
    private void displayLexicalDetail(LinearLayout content) {
        lexicalPreviewRequest++;
        content.removeAllViews();
        LexicalDetail detail = lexicalSelected;
        if (detail == null) {
            if (!lexicalWords.isEmpty()) {
                content.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_selectionnez_un_mot_du_passage_pour_explorer_son_sens_et_s_baa8bb9)));
            }
            return;
        }
        String[] grammar = grammarDetails(detail.morphology);
        boolean hasCategory = hasGrammar(grammar[0]);
        boolean hasGender = hasGrammar(grammar[1]);
        int occurrences = 0;
        // Counts occurrences of the same Strong topic across the passage, including the selected
        // one, so a selected entry always gives at least 1.
        for (LexicalDetail candidate : lexicalWords) {
            if (detail.topic.equals(candidate.topic)) occurrences++;
        }
        StrongDetailUi.Model model = new StrongDetailUi.Model();
        model.word = detail.word;
        model.original = detail.original;
        model.strongCode = detail.topic;
        model.reference = safeReference(detail.reference);
        model.bible = detail.bible;
        model.transliteration = detail.metadata.transliteration;
        model.pronunciation = detail.metadata.pronunciation;
        model.literalTranslation = detail.metadata.literalTranslation;
        // Lexicon language wins. Otherwise a topic starting with G is labelled Greek and one
        // starting with H Hebrew; any other topic gives an empty label.
        model.language = firstNonEmpty(detail.metadata.language,
                detail.topic.startsWith("G") ? AppText.get(R.string.ui_grec_e9a173b)
                        : detail.topic.startsWith("H") ? AppText.get(R.string.ui_hebreu_69cd56b) : "");
        model.lexicon = detail.dictionary == null ? ""
                : detail.dictionary.getAbbreviation();
        // Values parsed from the occurrence's morphology win over lexicon metadata. The lexicon*
        // fields always carry the lexicon values so both can be shown.
        model.category = firstNonEmpty(hasCategory ? grammar[0] : "",
                detail.metadata.category);
        model.gender = firstNonEmpty(hasGender ? grammar[1] : "", detail.metadata.gender);
        model.number = firstNonEmpty(hasGrammar(grammar[2]) ? grammar[2] : "",
                detail.metadata.number);
        model.lexiconCategory = detail.metadata.category;
        model.lexiconGender = detail.metadata.gender;
        model.lexiconNumber = detail.metadata.number;
        model.morphology = joinedGrammar(grammar);
        model.morphologyCode = detail.morphology;
        model.passageOccurrences = Integer.toString(occurrences);
        model.lexiconOccurrences = detail.metadata.occurrences;
        // The occurrences action is set only when StrongOccurrencesScreen accepts this Bible and
        // topic. Choosing a result opens the reader at that reference.
        if (StrongOccurrencesScreen.canOpen(lexicalBibleId, detail.topic)) {
            model.onOpenOccurrences = () -> StrongOccurrencesScreen.show(activity,
                    services, lexicalBibleId, detail.topic, detail.word,
                    reference -> activity.showReader(lexicalBibleId, reference, true));
        }
        model.senses = detail.entry == null ? null : LexiconSenses.from(detail.entry);
        // A missing lexicon entry gives the absent-entry message, while an entry without a sense
        // gives the no-summary message.
        model.definition = detail.entry == null
                ? AppText.get(R.string.ui_ce_numero_strong_est_absent_des_lexiques_installes_913d2a4)
                : firstNonEmpty(detail.metadata.sense,
                AppText.get(R.string.ui_le_module_ne_fournit_pas_de_resume_2d3ca1f));
        if (!empty(detail.original)) {
            model.onPronounce = () -> pronounce(detail);
        }
        // The article action needs both the entry, for its HTML, and the dictionary, for its id.
        if (detail.entry != null && detail.dictionary != null) {
            model.onOpenArticle = () -> activity.showRawArticle(detail.dictionary.getId(),
                    detail.entry.getDefinitionHtml(), detail.topic, detail.reference,
                    activeModuleId);
        }
        content.addView(StrongDetailUi.create(activity, model));
    }

    /**
     * Treats null, empty and the two localized not-indicated placeholders as no information, so
     * placeholders never reach the joined morphology line.
     */
    private static boolean hasGrammar(String value) {
        return value != null && !value.isEmpty()
                && !value.equals(AppText.get(R.string.ui_non_indiquee_d514a8d))
                && !value.equals(AppText.get(R.string.ui_non_indique_546a4e7));
    }

    /**
     * Joins the known category, gender and number with " · ", skipping placeholders. A noun parsed
     * as masculine singular becomes its three labels joined that way; all placeholders give "".
     */
    private static String joinedGrammar(String[] grammar) {
        String result = "";
        for (String item : grammar) {
            if (hasGrammar(item)) result += (result.isEmpty() ? "" : " · ") + item;
        }
        return result;
    }

    /**
     * Returns category, gender and number labels, each starting as a not-indicated placeholder. An
     * empty code returns the placeholders unchanged.
     */
    private static String[] grammarDetails(String value) {
        String[] result = {
                AppText.get(R.string.ui_non_indiquee_d514a8d), AppText.get(R.string.ui_non_indique_546a4e7), AppText.get(R.string.ui_non_indique_546a4e7)
        };
        if (empty(value)) return result;
        // Upper-cases the code and strips a leading "ROBINSON" tag and its separators, so
        // "robinson:n-gpf" becomes "N-GPF" with category N.
        String code = value.trim().toUpperCase(Locale.ROOT)
                .replaceFirst("^ROBINSON[: ]*", "");
        String category = code.split("[-: ]", 2)[0];
        switch (category) {
            case "N": result[0] = AppText.get(R.string.grammar_noun); break;
            case "V": result[0] = AppText.get(R.string.ui_verbe_c244db0); break;
            case "A": result[0] = AppText.get(R.string.ui_adjectif_41a7847); break;
            case "T": result[0] = AppText.get(R.string.ui_article_4360c2d); break;
            case "D": case "C": case "P": case "R":
            case "Q": case "F": case "S": case "X": case "I":
                result[0] = AppText.get(R.string.ui_pronom_4bd9e19); break;
            case "ADV": result[0] = AppText.get(R.string.ui_adverbe_846ac85); break;
            case "CONJ": result[0] = AppText.get(R.string.ui_conjonction_79ba375); break;
            case "PREP": result[0] = AppText.get(R.string.ui_preposition_2ba0ad5); break;
            case "INJ": result[0] = AppText.get(R.string.ui_interjection_d2c10ab); break;
            default: break;
        }
        // Looks for a case-style segment giving number then gender. In "N-NSM" the segment "-NSM"
        // yields singular and masculine.
        Matcher nominal = Pattern.compile("(?:^|-)[NGDAV](?:[123])?([SPD])([MFN])(?:-|$)")
                .matcher(code);
        if (!nominal.find()) {
            // Without a number-and-gender segment, a person-and-number segment supplies the number
            // only. "V-PAI-3S" matches "-3S" and gets singular, and gender stays not indicated.
            nominal = Pattern.compile("-([123])([SPD])(?:-|$)").matcher(code);
            if (nominal.find()) result[2] = grammaticalNumber(nominal.group(2));
            return result;
        }
        result[2] = grammaticalNumber(nominal.group(1));
        result[1] = nominal.group(2).equals("F") ? AppText.get(R.string.ui_feminin_b78f527)
                : nominal.group(2).equals("M") ? AppText.get(R.string.ui_masculin_ceb7806)
                : AppText.get(R.string.ui_neutre_8984c07);
        return result;
    }

    /**
     * S is singular and P plural; any other value is labelled dual. The callers' patterns only
     * pass S, P or D.
     */
    private static String grammaticalNumber(String value) {
        return AppText.get(value.equals("S") ? R.string.ui_singulier_befc09a
                : value.equals("P") ? R.string.ui_pluriel_e87b975 : R.string.ui_duel_a65733b);
    }

    /**
     * A section of the study screen. Its generation is the value the click listeners compare
     * through sectionIsCurrent.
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
            this.key = key;
            this.anchor = anchor;
            this.content = content;
        }
    }

}
