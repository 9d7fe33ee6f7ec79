/*
 * Builds and drives a study screen for a Bible passage or a single word. create reads the host
 * activity's range, module, word query and panel name, then builds a header and a scrolling body,
 * and renderPage fills that body according to mode. The generation captured at creation is checked
 * against the activity before refreshes and async callbacks touch any views, so results from a
 * panel that is no longer current are dropped. onHostPause saves editor drafts and shuts down
 * speech, refreshSyncedData rebuilds the body or hands off to an open editor, and handleBack
 * decides whether back moves between study pages or leaves study.
 */
package com.ixvitor.bible.bible.ui;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class StudyPanel {
    /**
     * Matches either a run of non-whitespace with its trailing whitespace, or a run of whitespace
     * alone, so consecutive matches cover a string with no gaps; for example "  In  the" splits
     * into "  ", "In  " and "the".
     */
    private static final Pattern WORD_TOKEN = Pattern.compile("[^\\s]+\\s*|\\s+");
    /**
     * Matches letters, marks and digits joined by single straight or typographic apostrophes or
     * hyphens, so "Beth-el" and "Jacob's" are one match each, while a trailing or doubled hyphen
     * ends the match.
     */
    private static final Pattern PLACE_WORD = Pattern.compile(
            "[\\p{L}\\p{M}\\p{N}]+(?:['’\\-][\\p{L}\\p{M}\\p{N}]+)*");

    private BibleActivity activity;
    private BibleServices services;
    /**
     * Set once in create; activity.isCurrent(generation) gates refreshSyncedData and the header
     * label callback so a replaced panel does not update itself.
     */
    private long generation;

    private LinearLayout panelRoot;
    private ScrollView pageScroll;
    private LinearLayout pageBody;
    private TextView headerReference;
    /**
     * Always one of the nine page names accepted in create, because unknown or null panel names
     * are replaced by "overview".
     */
    private String mode = "overview";
    private String noteId;
    private StudyNoteEditor noteEditor;
    private StudyNoteEditor commentaryEditor;
    private View commentaryEditorView;

    private boolean allTools;
    private LinearLayout modeTabs;
    private HorizontalScrollView modeTabsScroll;
    /**
     * Insertion-ordered so the "all" page keeps its sections in the order they were added; cleared
     * in refreshSyncedData before the body is rebuilt.
     */
    private final Map<String, StudySection> sections = new LinkedHashMap<>();

    private String activeModuleId;
    private VerseRange passageRange;
    private VerseRef position;
    private TextView referenceChoice;
    private TextView versionChoice;
    private AdaptiveCardGrid resultGridRow;
    private int resultGridColumn;

    private int fontScalePercent = 100;

    private String lexicalDictionaryId;
    private String lexicalBibleId;
    private boolean lexicalBibleChosen;
    private String studyWordQuery;
    private long lexicalChoiceRequest;
    private long lexicalPreviewRequest;
    private LexicalDetail lexicalSelected;
    private List<LexicalDetail> lexicalWords = new ArrayList<>();
    private List<LexicalDetail> focusedLexicalMatches = new ArrayList<>();
    private String lexicalQuery = "";
    private List<ModuleDescriptor> lexicalDictionaries = new ArrayList<>();
    private List<ModuleDescriptor> lexicalBibles = new ArrayList<>();
    private List<ModuleDescriptor> lexicalBibleCandidates = new ArrayList<>();
    /** Passage cache weighted by an estimate of the memory its visible text takes. */
    private final LruCache<String, List<LexicalPassageVerse>> lexicalPassageCache =
            new LruCache<String, List<LexicalPassageVerse>>(2097152) {
                @Override
                protected int sizeOf(String key, List<LexicalPassageVerse> verses) {
                    // Each entry weighs a base of 64 plus, per verse, four units per visible
                    // character and 256 of overhead; for two verses of 100 and 50 characters that
                    // is 64 + 656 + 456 = 1176, measured against the 2097152 budget.
                    long size = 64L;
                    for (LexicalPassageVerse verse : verses) {
                        size += verse.markup.getVisibleText().length() * 4L + 256L;
                    }
                    // Clamps to the int range because sizeOf must return an int; without this a
                    // very large sum would wrap to a negative weight.
                    return (int) Math.min(2147483647L, size);
                }
            };
    private List<LexicalPassageVerse> lexicalPassage = new ArrayList<>();
    private final Map<LexicalDetail, View> lexicalWordViews = new LinkedHashMap<>();

    private LinearLayout results;

    private String passageText = "";
    private String passageLabel = "";


    /**
     * Bound to the main looper, so posted map searches run on the UI thread; refreshSyncedData
     * removes pendingMapSearch from this handler before rebuilding.
     */
    private final Handler mapHandler = new Handler(Looper.getMainLooper());

    private String mapSourceId;
    private String mapQuery = "";
    private boolean mapExpanded;
    private int mapOffset;
    /**
     * Incremented in refreshSyncedData each time the single-page body is rebuilt.
     */
    private int mapRequest;
    private Runnable pendingMapSearch;
    private List<ModuleDescriptor> mapAtlases = new ArrayList<>();
    private String commentModule;
    private boolean showComparisonDifferences;
    private TextToSpeech speech;
    /**
     * Incremented on every onHostPause, before speech is stopped and shut down.
     */
    private int speechGeneration;
    private boolean personalCommentaryVisible;

    private List<String> comparisonIds;
    private List<ModuleDescriptor> comparisonModules = new ArrayList<>();
    private List<ModuleDescriptor> commentaryModules = new ArrayList<>();

    /**
     * Ties a section key to its anchor view and its content column, which stay fixed; started,
     * generation, row and column are the per-section state that can change.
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
     * Pairs a verse reference with its parsed markup; the size estimate in lexicalPassageCache
     * reads markup's visible text length.
     */
    private static final class LexicalPassageVerse {
        final Map<Integer, List<LexicalDetail>> words = new LinkedHashMap<>();
        final VerseRef reference;
        final VerseMarkup markup;

        LexicalPassageVerse(VerseRef reference, VerseMarkup markup) {
            this.reference = reference;
            this.markup = markup;
        }
    }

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
         * Joins book, chapter, verse, start and topic with colons; book 43, chapter 3, verse 16,
         * start 12 and topic "love" give "43:3:16:12:love". Two details at the same position with
         * the same topic share one identity even if their other fields differ.
         */
        String identity() {
            return reference.getBookNumber() + ":" + reference.getChapter() + ":"
                    + reference.getVerse() + ":" + start + ":" + topic;
        }
    }

    /**
     * Must run before any other method, since the others dereference activity, services, pageBody
     * and headerReference, which are only assigned here; returns the root view for the host to
     * attach.
     */
    public View create(BibleActivity hostActivity, BibleServices hostServices,
                       long hostGeneration) {
        activity = hostActivity;
        services = hostServices;
        generation = hostGeneration;
        // position is the start of the range, or null without a range; null selects the plain
        // study title and makes loadHeaderReference do nothing.
        passageRange = hostActivity.studyRange();
        position = passageRange == null ? null : passageRange.getStart();
        activeModuleId = hostActivity.studyModuleId();
        studyWordQuery = hostActivity.studyWordQuery();
        // A blank word query counts as no query, so the title and back handling treat the panel as
        // passage study; a non-blank query also seeds lexicalQuery.
        if (studyWordQuery != null && studyWordQuery.trim().isEmpty()) {
            studyWordQuery = null;
        }
        if (studyWordQuery != null) {
            lexicalQuery = studyWordQuery;
        }
        mode = hostActivity.activePanel() == null ? "overview" : hostActivity.activePanel();
        // Any panel name outside this list falls back to "overview", so renderPage never sees an
        // unknown mode.
        if (!Arrays.asList("overview", "note", "compare", "lexicon", "commentary",
                "references", "maps", "all", "resources").contains(mode)) {
            mode = "overview";
        }
        noteId = hostActivity.studyNoteId();
        allTools = "all".equals(mode);

        LinearLayout root = BibleUi.column(hostActivity);
        root.setBackground(BibleUi.pageBackground(hostActivity));
        panelRoot = BibleUi.column(hostActivity);
        BibleUi.pad(hostActivity, panelRoot);

        LinearLayout top = BibleUi.row(hostActivity);
        View back = BibleUi.iconButton(hostActivity, "back",
                AppText.get(R.string.ui_retour_e5befb1), this::back);
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout topTitle = BibleUi.column(hostActivity);
        topTitle.setGravity(Gravity.CENTER);
        // Title priority: a word query wins first, then the resources page, then the absence of a
        // passage; only the remaining case uses the passage-study title.
        TextView kicker = BibleUi.text(hostActivity, AppText.get(studyWordQuery != null
                        ? R.string.ui_etude_du_mot_bfb1741
                        : "resources".equals(mode)
                        ? R.string.ui_ressources_detude_96613f7
                        : position == null
                        ? R.string.ui_etude_1e08311
                        : R.string.ui_etude_du_passage_00d5bed),
                15, 0xFF111111);
        kicker.setTypeface(BibleUi.sans(hostActivity, 500));
        kicker.setGravity(Gravity.CENTER);
        topTitle.addView(kicker);
        headerReference = BibleUi.text(hostActivity, "", 12, 0xFF70758D);
        headerReference.setGravity(Gravity.CENTER);
        topTitle.addView(headerReference);
        top.addView(topTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The bookmark button is added only on the overview page, and only when both a passage
        // start and a module are known.
        if ("overview".equals(mode) && position != null && activeModuleId != null) {
            View bookmark = BibleUi.iconButton(hostActivity, "bookmark",
                    AppText.get(R.string.ui_ajouter_le_passage_a_un_theme_fc7c540),
                    this::saveBookmark);
            top.addView(bookmark, new LinearLayout.LayoutParams(dp(42), dp(42)));
        }
        View more = BibleUi.iconButton(hostActivity, "more",
                AppText.get(R.string.ui_options_detude_c9d6693),
                this::showOptions);
        top.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
        panelRoot.addView(top);

        pageBody = BibleUi.column(hostActivity);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, -2);
        bodyParams.topMargin = dp(18);
        panelRoot.addView(pageBody, bodyParams);
        // The scroll wraps panelRoot centred at a width of 1040, and pageBody sits inside
        // panelRoot; renderPage then fills pageBody.
        pageScroll = BibleUi.scroll(hostActivity, centeredContent(panelRoot, 1040));
        // A height of 0 with weight 1 lets the scroll take all of the root's remaining height.
        root.addView(pageScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        renderPage();
        BibleUi.enter(panelRoot);
        return root;
    }

    private int dp(float value) {
        return BibleUi.dp(activity, value);
    }

    public void onHostPause() {
        // Runs before the editor saves and before speech is released.
        speechGeneration++;
        if (noteEditor != null) {
            noteEditor.persistDraft();
            noteId = noteEditor.currentNoteId();
        }
        if (commentaryEditor != null) {
            commentaryEditor.persistDraft();
            // When both editors exist, the commentary editor's note id wins because it is read
            // second.
            noteId = commentaryEditor.currentNoteId();
        }
        // speech is set to null after shutdown so that no later call uses a released engine.
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            speech = null;
        }
    }

    void refreshSyncedData() {
        // A panel whose generation is no longer current ignores synced updates.
        if (!activity.isCurrent(generation)) {
            return;
        }
        // An open editor refreshes itself and the body is left alone, so its views and state
        // survive the sync; the two early returns mean only one editor is refreshed.
        if (noteEditor != null) {
            noteEditor.refreshSyncedData();
            return;
        }
        if (commentaryEditor != null) {
            commentaryEditor.refreshSyncedData();
            return;
        }
        loadHeaderReference();
        // The "all" page re-renders its sections in place rather than rebuilding the body.
        if ("all".equals(mode)) {
            renderAllSections();
            return;
        }
        if (pendingMapSearch != null) {
            mapHandler.removeCallbacks(pendingMapSearch);
        }
        mapRequest++;
        sections.clear();
        pageBody.removeAllViews();
        // Resets grid placement so the first card after the rebuild starts a new row.
        resultGridRow = null;
        resultGridColumn = 0;
        renderPage();
    }

    /**
     * Checks in order: focus mode or note sources leave study; a word query on the resources page
     * returns to the lexicon; a word query elsewhere leaves; any other non-overview page returns
     * to overview. Returns false only on the overview page with no word query and neither focus
     * mode nor note sources, letting the caller decide.
     */
    public boolean handleBack() {
        if (activity.isFocusMode() || activity.studyNoteSources() != null) {
            activity.leaveStudy();
            return true;
        }
        if (studyWordQuery != null && "resources".equals(mode)) {
            openPage("lexicon");
            return true;
        }
        if (studyWordQuery != null) {
            activity.leaveStudy();
            return true;
        }
        if (!"overview".equals(mode)) {
            openPage("overview");
            return true;
        }
        return false;
    }

    /**
     * The on-screen back button always acts: where handleBack declines, it leaves study.
     */
    private void back() {
        if (!handleBack()) {
            activity.leaveStudy();
        }
    }

    private void openPage(String page) {
        // Pausing first saves drafts and updates noteId, so the activity receives the current note
        // id for the new page.
        onHostPause();
        activity.openStudyPage(page, noteId);
    }

    /**
     * Only appends to pageBody and never clears it, so callers that rebuild must empty pageBody
     * first, as refreshSyncedData does.
     */
    private void renderPage() {
        if ("resources".equals(mode)) {
            pageBody.addView(new StudyResourceBrowser(activity, services, generation)
                    .create(null, studyWordQuery));
            loadHeaderReference();
            return;
        }
        if ("note".equals(mode)) {
            List<VerseRange> noteRanges = activity.studyNoteRanges();
            // With note sources present the sources constructor is used; otherwise more than one
            // range selects the multi-range constructor, and a single range falls back to
            // passageRange.
            noteEditor = activity.studyNoteSources() != null
                    ? new StudyNoteEditor(activity, services, generation, noteId, activeModuleId,
                    noteRanges, activity.studyNoteSources())
                    : noteRanges.size() > 1
                    ? new StudyNoteEditor(activity, services, generation, noteId, activeModuleId,
                    noteRanges)
                    : new StudyNoteEditor(activity, services, generation, noteId, activeModuleId,
                    passageRange);
            pageBody.addView(noteEditor.create());
            loadHeaderReference();
            return;
        }
        // Overview returns before the shared loadHeaderReference call below, so renderOverview
        // handles its own header.
        if ("overview".equals(mode)) {
            renderOverview();
            return;
        }
        loadHeaderReference();
        // The "all" page puts tabs in a horizontal scroll with its bar hidden, adds five section
        // containers in a fixed order and renders them, and calls maybeRenderMaps on every scroll
        // change of the page.
        if ("all".equals(mode)) {
            modeTabs = BibleUi.row(activity);
            modeTabsScroll = new HorizontalScrollView(activity);
            modeTabsScroll.setHorizontalScrollBarEnabled(false);
            modeTabsScroll.addView(modeTabs);
            pageBody.addView(modeTabsScroll);
            for (String key : new String[]{"compare", "lexicon", "commentary",
                    "references", "maps"}) {
                addSectionContainer(pageBody, key);
            }
            renderAllSections();
            pageScroll.getViewTreeObserver().addOnScrollChangedListener(this::maybeRenderMaps);
        } else {
            // The remaining five page names each map to one renderer working on their own single
            // section; default does nothing.
            addSectionContainer(pageBody, mode);
            StudySection section = sections.get(mode);
            switch (mode) {
                case "compare":
                    renderComparison(section);
                    break;
                case "lexicon":
                    renderLexicon(section);
                    break;
                case "commentary":
                    renderCommentaries(section);
                    break;
                case "references":
                    renderReferences(section);
                    break;
                case "maps":
                    renderMaps(section);
                    break;
                default:
                    break;
            }
        }
    }

    private void loadHeaderReference() {
        // The label needs both a passage start and a module; otherwise the header stays empty.
        if (position == null || activeModuleId == null) {
            return;
        }
        // The first lambda computes the label, and the second applies it only while this
        // generation is current, storing it in passageLabel as well. Errors are swallowed, leaving
        // the header unchanged.
        services.execute(
                () -> rangeLabel(activeModuleId, passageRange),
                label -> {
                    if (activity.isCurrent(generation)) {
                        passageLabel = label;
                        headerReference.setText(label);
                    }
                },
                error -> {});
    }

    /**
     * A null range yields the "choose a passage" text, and a single-verse range yields just the
     * start label. Within one chapter only the end verse number is appended: if referenceLabel
     * gives "John 3:16" and the end is verse 18, the result is "John 3:16–18". A different chapter
     * or book appends the full end label instead.
     */
    private String rangeLabel(String moduleId, VerseRange range) throws IOException {
        if (range == null) {
            return AppText.get(R.string.ui_choisir_un_passage_c3f4c92);
        }
        String start = services.referenceLabel(moduleId, range.getStart());
        VerseRef end = range.getEnd();
        if (range.getStart().equals(end)) {
            return start;
        }
        String suffix = range.getStart().getBookNumber() == end.getBookNumber()
                && range.getStart().getChapter() == end.getChapter()
                ? String.valueOf(end.getVerse())
                : services.referenceLabel(moduleId, end);
        return start + "–" + suffix;
    }

    /**
     * A dark serif text view at weight 600.
     */
    private TextView serif(String value, float size) {
        TextView view = BibleUi.text(activity, value, size, 0xFF111111);
        view.setTypeface(BibleUi.serif(activity, 600));
        return view;
    }

    /**
     * When iconName is given, a 60dp rounded tile in tint holds a centred 32dp icon with 16dp
     * spacing; the title at size 29 takes the remaining width by weight, and the line gets an 18dp
     * bottom margin.
     */
    private void pageTitle(LinearLayout parent, String title, String iconName, int tint) {
        LinearLayout line = BibleUi.row(activity);
        if (iconName != null) {
            FrameLayout mark = new FrameLayout(activity);
            mark.setBackground(BibleUi.rounded(activity, tint, 16));
            mark.addView(new BibleIconView(activity, iconName, BibleUi.textColor(activity, 0xFF111111)),
                    new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(60), dp(60));
            markParams.rightMargin = dp(16);
            line.addView(mark, markParams);
        }
        line.addView(serif(title, 29),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, -2);
        lineParams.bottomMargin = dp(18);
        parent.addView(line, lineParams);
    }

    private TextView choice(String value, int tint, Runnable click) {
        // The chip text gets a down-arrow marker and is recoloured with the accent colour.
        TextView text = BibleUi.chip(activity, value + "  ⌄", false, click);
        text.setTextColor(BibleUi.accent(activity));
        return text;
    }

    /**
     * Builds a two-line chip of command over title, lifting the single-line limit, line cap and
     * ellipsis so long module names wrap in full, with a minimum height of 64dp.
     */
    private TextView lexicalModuleChoice(String command, String title,
                                         int tint, Runnable click) {
        TextView view = choice(command + "\n" + title, tint, click);
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setMinHeight(dp(64));
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        return view;
    }
}
