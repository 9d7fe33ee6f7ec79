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
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.CrossReference;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.StrongLexiconKey;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        if (allTools) {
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
            ViewTreeObserver.OnScrollChangedListener mapsScroll = this::maybeRenderMaps;
            if (pageScroll.getWindowToken() != null) {
                pageScroll.getViewTreeObserver().addOnScrollChangedListener(mapsScroll);
            }
            pageScroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    view.getViewTreeObserver().addOnScrollChangedListener(mapsScroll);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    view.getViewTreeObserver().removeOnScrollChangedListener(mapsScroll);
                }
            });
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

    /*
     * Builds the study screen: an overview page with passage and translation pickers, a hero card
     * whose passage text is loaded in the background, and a grid of tool cards that each call openPage
     * with a key. It also provides the options menu, copy and share of the passage, section containers
     * and a reader-style passage loader. The fields position, passageRange and activeModuleId describe
     * the current selection. Changes to that selection go back through activity.changeStudySelection
     * rather than being set here. Every background result first checks activity.isCurrent(generation),
     * so results that arrive after the screen has moved on never touch views.
     */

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
                        safe(descriptor.getMetadata().get("description"), descriptor.getAbbreviation())};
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

    /*
     * Builds a single scrolling study page whose sections (compare, lexicon, commentary, references,
     * maps) are kept in a keyed map, with a row of tab chips that scroll the page to a section. Every
     * section render starts with beginSection, which points the shared results container and grid
     * cursor at that section and bumps its generation token. Background work goes through
     * services.execute, and its UI callback first checks sectionIsCurrent so stale results are
     * dropped. The maps section is left as a placeholder until it is scrolled near or its tab is
     * chosen. The comparison section restores saved version ids from preferences, filters the catalog
     * off the UI thread, then lays out per-verse cards and a list of differences.
     */

    /**
     * The chip is tagged with its id so renderModeTabs can find the active chip with
     * findViewWithTag and scroll it into view.
     */
    private void addMode(LinearLayout row, String id, String label) {
        TextView chip = BibleUi.chip(activity, label, mode.equals(id), () -> selectMode(id));
        chip.setTag(id);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 6);
        row.addView(chip, params);
    }

    /**
     * Picking the current tab again only scrolls to it; otherwise the activity panel is set to
     * "all" when allTools is on, or to the chosen id, before the chips are rebuilt.
     */
    private void selectMode(String chosen) {
        if (chosen.equals(mode)) {
            pageScrollTo(chosen, true);
            return;
        }
        mode = chosen;
        activity.setPanel(allTools ? "all" : chosen);
        renderModeTabs();
        pageScrollTo(chosen, true);
    }

    /**
     * Renders every section in page order; maps only gets a title and a scroll hint, and started
     * is reset so pageScrollTo or maybeRenderMaps loads it later.
     */
    private void renderAllSections() {
        if (sections.isEmpty()) {
            return;
        }
        renderModeTabs();
        renderComparison(sections.get("compare"));
        renderLexicon(sections.get("lexicon"));
        renderCommentaries(sections.get("commentary"));
        renderReferences(sections.get("references"));
        StudySection maps = sections.get("maps");
        activate(maps);
        results.removeAllViews();
        results.addView(BibleUi.sectionTitle(activity, AppText.get(position == null
                ? R.string.ui_explorer_les_cartes_bibliques_66ea7eb
                : R.string.ui_lieux_du_passage_dans_les_cartes_2acb0df)));
        results.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_faites_defiler_jusqua_cette_section_pour_lancer_la_recherc_d7e4631)));
        maps.started = false;
    }

    /**
     * A null section is ignored, which leaves results and the grid cursor on the previously active
     * section.
     */
    private void activate(StudySection section) {
        if (section == null) {
            return;
        }
        results = section.content;
        resultGridRow = section.row;
        resultGridColumn = section.column;
    }

    /**
     * Called after a section finishes appending, so a later activate resumes in the same grid row
     * and column.
     */
    private void rememberSectionLayout(StudySection section) {
        section.row = resultGridRow;
        section.column = resultGridColumn;
    }

    /**
     * Clears the section, resets its grid cursor and returns the incremented generation; a
     * callback holding an older token then fails sectionIsCurrent. Example: token 3 is in flight,
     * a re-render returns 4, so the late result for 3 is discarded.
     */
    private int beginSection(StudySection section) {
        activate(section);
        results.removeAllViews();
        section.row = null;
        section.column = 0;
        resultGridRow = null;
        resultGridColumn = 0;
        section.started = true;
        return ++section.generation;
    }

    /**
     * Needs all four: the page generation is still current, the section exists, it is still the
     * registered instance for its key, and no newer render has started.
     */
    private boolean sectionIsCurrent(StudySection section, int token) {
        return activity.isCurrent(generation)
                && section != null
                && sections.get(section.key) == section
                && token == section.generation;
    }

    /**
     * Maps is rendered before scrolling so the target holds content; the offset is measured inside
     * post so layout has run first.
     */
    private void pageScrollTo(String key, boolean animated) {
        StudySection section = sections.get(key);
        if (section == null || pageScroll == null) {
            return;
        }
        if ("maps".equals(key) && !section.started) {
            renderMaps(section);
        }
        pageScroll.post(() -> {
            int[] sectionLocation = new int[2];
            int[] scrollLocation = new int[2];
            section.anchor.getLocationInWindow(sectionLocation);
            pageScroll.getLocationInWindow(scrollLocation);
            // Window coordinates give the section's offset from the scroll view's top. Example:
            // scrollY 400, section at 900, scroll view at 200 gives 400 + 900 - 200 = 1100,
            // clamped at 0 for sections above the top.
            int target = Math.max(0, pageScroll.getScrollY() + sectionLocation[1] - scrollLocation[1]);
            if (animated) {
                pageScroll.smoothScrollTo(0, target);
            } else {
                pageScroll.scrollTo(0, target);
            }
        });
    }

    /**
     * Loads maps once its anchor comes within 120dp below the visible bottom; already started maps
     * or a missing scroll view do nothing.
     */
    private void maybeRenderMaps() {
        StudySection maps = sections.get("maps");
        if (maps == null || maps.started || pageScroll == null) {
            return;
        }
        int[] mapLocation = new int[2];
        int[] scrollLocation = new int[2];
        maps.anchor.getLocationInWindow(mapLocation);
        pageScroll.getLocationInWindow(scrollLocation);
        // Example: scroll view top 100 and height 1500 give visibleBottom 1600; at 3 pixels per dp
        // the margin is 360, so an anchor at 1900 triggers rendering.
        int visibleBottom = scrollLocation[1] + pageScroll.getHeight();
        if (mapLocation[1] <= visibleBottom + BibleUi.dp(activity, 120)) {
            renderMaps(maps);
        }
    }

    /**
     * Rebuilds all chips so the selected state follows mode, then after layout scrolls the tab
     * strip so the active chip's left edge is visible.
     */
    private void renderModeTabs() {
        if (modeTabs == null) {
            return;
        }
        modeTabs.removeAllViews();
        addMode(modeTabs, "compare", AppText.get(R.string.ui_comparer_8fc94e4));
        addMode(modeTabs, "lexicon", AppText.get(R.string.ui_lexique_95a57ca));
        addMode(modeTabs, "commentary", AppText.get(R.string.ui_commentaires_dbdecca));
        addMode(modeTabs, "references", AppText.get(R.string.ui_references_b5b97dc));
        addMode(modeTabs, "maps", AppText.get(R.string.ui_cartes_c54bb31));
        if (modeTabsScroll != null) {
            modeTabsScroll.post(() -> {
                View active = modeTabs.findViewWithTag(mode);
                if (active != null) {
                    modeTabsScroll.smoothScrollTo(Math.max(0, active.getLeft()), 0);
                }
            });
        }
    }

    /**
     * Carries the background result to the UI thread: modules holds every eligible candidate,
     * selected is in display order, and verses is parallel to selected (empty when there is no
     * passage).
     */
    private static final class StudyComparisonData {
        final List<ModuleDescriptor> modules, selected;
        final List<List<Verse>> verses;
        final String referenceLabel;
        StudyComparisonData(List<ModuleDescriptor> modules, List<ModuleDescriptor> selected, List<List<Verse>> verses, String referenceLabel) {
            this.modules = modules;
            this.selected = selected;
            this.verses = verses;
            this.referenceLabel = referenceLabel;
        }
    }

    private void renderComparison(StudySection section) {
        int token = beginSection(section);
        pageTitle(results, AppText.get(R.string.ui_comparer_les_traductions_b0c116a), "compare", 0xffccf3f2);
        // Local copy so the background task and UI callback use the same range even if the field
        // changes while loading.
        VerseRange passageRange = this.passageRange;
        // A passage counts only with an active module and known numbering, since candidates are
        // later filtered by that numbering.
        boolean hasPassage = passageRange != null && activeModuleId != null
                && passageRange.getStart().getNumbering() != Numbering.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences("bible-study-design", Context.MODE_PRIVATE);
        // Preferences are read only on the first render; later renders reuse comparisonIds from
        // memory.
        if (comparisonIds == null) {
            comparisonIds = new ArrayList<>();
            String savedVersions = prefs.getString("compare_versions", "");
            if (!savedVersions.isEmpty()) {
                try {
                    // On malformed JSON the ids parsed before the error stay in the list and the
                    // rest are skipped.
                    JSONArray array = new JSONArray(savedVersions);
                    for (int index = 0; index < array.length(); index++) {
                        comparisonIds.add(array.getString(index));
                    }
                } catch (JSONException ignored) {
                }
            }
            // Falls back to the older left/right keys; the left one defaults to the active module
            // when it was never saved.
            if (comparisonIds.isEmpty()) {
                String savedLeft = prefs.getString("compare_left", activeModuleId);
                if (savedLeft != null && !savedLeft.isEmpty()) {
                    comparisonIds.add(savedLeft);
                }
                String savedRight = prefs.getString("compare_right", "");
                if (!savedRight.isEmpty()) {
                    comparisonIds.add(savedRight);
                }
            }
            showComparisonDifferences = prefs.getBoolean("compare_differences", true);
        }
        // Snapshot for the background thread, because the UI callback and the reference dialog
        // replace or mutate comparisonIds.
        final List<String> knownIds = new ArrayList<>(comparisonIds);
        TextView loading = BibleUi.subtitle(activity, AppText.get(R.string.ui_chargement_des_traductions_b2ded4c));
        results.addView(loading);
        services.execute(() -> {
            List<ModuleDescriptor> candidates = new ArrayList<>();
            // Only active Bible modules with known numbering qualify, and with a passage only
            // those matching its numbering, so verse refs line up across versions.
            for (ModuleDescriptor module : services.catalog().list()) {
                if (!module.isActive() || module.getType() != ModuleType.BIBLE
                        || SqliteColumns.numbering(module) == Numbering.UNKNOWN) {
                    continue;
                }
                if (hasPassage && SqliteColumns.numbering(module) != passageRange.getStart().getNumbering()) {
                    continue;
                }
                candidates.add(module);
            }
            // false sorts before true, so the active module comes first, then the rest by
            // abbreviation ignoring case.
            candidates.sort(Comparator.comparing((ModuleDescriptor module) -> !module.getId().equals(activeModuleId))
                    .thenComparing(ModuleDescriptor::getAbbreviation, String.CASE_INSENSITIVE_ORDER));
            List<ModuleDescriptor> selected = new ArrayList<>();
            // Selection follows the saved id order; ids not among the candidates are dropped and
            // duplicates are skipped.
            for (String id : knownIds) {
                for (ModuleDescriptor module : candidates) {
                    if (module.getId().equals(id) && !selected.contains(module)) {
                        selected.add(module);
                    }
                }
            }
            // With nothing saved matching, the first candidate is used, which is the active module
            // when it is eligible.
            if (selected.isEmpty() && !candidates.isEmpty()) {
                selected.add(candidates.get(0));
            }
            // Only when no version list was ever saved, a single selection is paired with the next
            // candidate so the first visit compares two versions.
            if (!prefs.contains("compare_versions") && selected.size() == 1) {
                for (ModuleDescriptor module : candidates) {
                    if (!selected.contains(module)) {
                        selected.add(module);
                        break;
                    }
                }
            }
            List<List<Verse>> verses = new ArrayList<>();
            if (hasPassage) {
                for (ModuleDescriptor module : selected) {
                    verses.add(readRange(module.getId(), passageRange));
                }
            }
            return new StudyComparisonData(candidates, selected, verses,
                    hasPassage ? rangeLabel(activeModuleId, passageRange) : "");
        }, data -> {
            // Drops stale results, then re-activates the section because results may point at
            // another section by now.
            if (!sectionIsCurrent(section, token)) return;
            activate(section);
            results.removeView(loading);
            comparisonModules = data.modules;
            // Rebuilt from the resolved selection, so unavailable ids are removed and the cleaned
            // list is saved by rememberComparison.
            comparisonIds = new ArrayList<>();
            for (ModuleDescriptor module : data.selected) {
                comparisonIds.add(module.getId());
            }
            rememberComparison();

            LinearLayout controls = BibleUi.card(activity, 0xfffdfdff);
            controls.addView(BibleUi.text(activity, AppText.get(R.string.ui_passage_a_comparer_aa549d2), 13, 0xff111111));
            controls.addView(choice(hasPassage ? data.referenceLabel : AppText.get(R.string.ui_choisir_un_passage_c3f4c92),
                    0xffccf3f2, () -> chooseComparisonPassage(section)));
            BibleUi.gap(activity, controls, 12);
            controls.addView(BibleUi.text(activity, AppText.get(R.string.ui_choisir_les_versions_a_comparer_48f3b1d), 13, 0xff111111));
            StringBuilder selectedNames = new StringBuilder();
            for (ModuleDescriptor module : data.selected) {
                if (selectedNames.length() > 0) {
                    selectedNames.append(" · ");
                }
                selectedNames.append(module.getAbbreviation());
            }
            controls.addView(choice(selectedNames.length() == 0
                            ? AppText.get(R.string.ui_selectionner_les_versions_f4856c3)
                            : selectedNames.toString(),
                    0xffe4ddff, () -> chooseComparison(section)));
            Switch differencesSwitch = new Switch(activity);
            differencesSwitch.setText(AppText.get(R.string.ui_afficher_les_differences_35e866d));
            differencesSwitch.setTextSize(13);
            differencesSwitch.setTypeface(BibleUi.sans(activity, 500));
            differencesSwitch.setTextColor(BibleUi.textColor(activity, 0xff111111));
            differencesSwitch.setPadding(0, dp(12), 0, dp(10));
            differencesSwitch.setChecked(showComparisonDifferences);
            // Toggling stores the choice and re-renders the whole section, which takes a new
            // token.
            differencesSwitch.setOnCheckedChangeListener((button, checked) -> {
                showComparisonDifferences = checked;
                rememberComparison();
                renderComparison(section);
            });
            controls.addView(differencesSwitch);
            if (!data.selected.isEmpty() && showComparisonDifferences) {
                ModuleDescriptor reference = data.selected.get(0);
                controls.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_version_de_reference_c2d2220) + reference.getAbbreviation()));
                controls.addView(choice(AppText.get(R.string.ui_changer_la_version_de_reference_b19f46c),
                        0xffccf3f2, () -> {
                            String[] names = new String[data.selected.size()];
                            for (int index = 0; index < names.length; index++) {
                                names[index] = data.selected.get(index).getAbbreviation();
                            }
                            // The dialog index maps into comparisonIds because that list was just
                            // rebuilt in data.selected order; the token check blocks a dialog left
                            // open across a re-render.
                            BibleChoiceSheet.show(activity,
                                    AppText.get(R.string.ui_version_de_reference_3486586), names, 0, which -> {
                                        if (!sectionIsCurrent(section, token)) {
                                            return;
                                        }
                                        // Moving the chosen id to the front makes it the reference
                                        // version on the next render.
                                        String chosenId = comparisonIds.remove(which);
                                        comparisonIds.add(0, chosenId);
                                        rememberComparison();
                                        renderComparison(section);
                                    });
                        }));
            }
            if (hasPassage) {
                controls.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_touchez_le_texte_dune_version_pour_ouvrir_le_passage_dans__faae282)));
            }
            results.addView(controls);

            // Fewer than two versions gets a hint; the install button appears only when the
            // catalog itself offers fewer than two candidates.
            if (data.selected.size() < 2) {
                results.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_selectionnez_plusieurs_versions_pour_les_lire_ensemble_28f6ca2)));
                if (data.modules.size() < 2) {
                    results.addView(BibleUi.quietButton(activity,
                            AppText.get(R.string.ui_installer_une_traduction_6c3e7f5), activity::openModules));
                }
            }
            // Without a passage only the controls are shown, and the grid cursor is saved before
            // returning.
            if (!hasPassage) {
                results.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_choisissez_vos_traductions_puis_saisissez_une_reference_ou_57f70ba)));
                rememberSectionLayout(section);
                BibleUi.appearChildren(results);
                return;
            }

            // One slot per selected version for every verse reference found.
            LinkedHashMap<VerseRef, Verse[]> byRef = new LinkedHashMap<>();
            for (int sourceIndex = 0; sourceIndex < data.verses.size(); sourceIndex++) {
                for (Verse verse : data.verses.get(sourceIndex)) {
                    // The array index is the version's position in selected, and missing verses
                    // stay null. Example: with two versions where the second lacks verse 3, that
                    // ref maps to [verse, null].
                    byRef.computeIfAbsent(verse.getRef(), ignored -> new Verse[data.selected.size()])[sourceIndex] = verse;
                }
            }
            ArrayList<Map.Entry<VerseRef, Verse[]>> entries = new ArrayList<>(byRef.entrySet());
            // Sorted by book, chapter and verse, because map order follows whichever version first
            // supplied each ref.
            entries.sort((left, right) -> compare(left.getKey(), right.getKey()));
            ArrayList<String> changedTerms = new ArrayList<>();
            boolean canCompare = false;
            // Picked by index modulo 4, so a fifth version reuses the first color.
            int[] colors = {0xffe4ddff, 0xffccf3f2, 0xffffdfd2, 0xffd9eaff};
            for (Map.Entry<VerseRef, Verse[]> entry : entries) {
                VerseRef ref = entry.getKey();
                Verse[] verses = entry.getValue();
                String base = visibleVerse(verses[0], data.selected.get(0));
                LinearLayout referenceCard = BibleUi.card(activity, 0xfffdfdff);
                referenceCard.addView(BibleUi.text(activity, safeReference(ref), 14, 0xff111111));
                // Wide layouts show the versions side by side in a grid under the reference card.
                AdaptiveCardGrid referenceGrid = availableContentWidthDp() >= 600 ? new AdaptiveCardGrid(activity, 300, 3) : null;
                if (referenceGrid != null) {
                    results.addView(referenceCard);
                    results.addView(referenceGrid);
                }

                for (int index = 0; index < data.selected.size(); index++) {
                    ModuleDescriptor module = data.selected.get(index);
                    String text = visibleVerse(verses[index], module);
                    // In narrow layouts the first version's text shares the reference card instead
                    // of getting its own card.
                    LinearLayout card = index == 0 && referenceGrid == null
                            ? referenceCard : BibleUi.card(activity, 0xfffdfdff);
                    // For the reference version the change baseline is the first other version
                    // that has this verse; other versions use the reference version, index 0.
                    int firstSource = index == 0 ? firstPresentComparison(verses) : 0;
                    String changeBase = firstSource < 0 ? ""
                            : visibleVerse(verses[firstSource], data.selected.get(firstSource));
                    addComparedVerse(card, module, ref, text, changeBase, colors[index % colors.length],
                            verses[index] != null, firstSource >= 0 && verses[firstSource] != null,
                            showComparisonDifferences);
                    if (referenceGrid == null) {
                        results.addView(card);
                    } else {
                        referenceGrid.addCard(card, 1);
                    }
                    // Differences are collected only when both the reference version and this
                    // version contain the verse.
                    if (showComparisonDifferences && index > 0 && verses[0] != null && verses[index] != null) {
                        canCompare = true;
                        // Phrases from the reference side are labelled with both abbreviations,
                        // those from this version's side only with its own.
                        for (String word : changedPhrases(base, text)) {
                            changedTerms.add(safeReference(ref) + " · "
                                    + data.selected.get(0).getAbbreviation()
                                    + " / " + module.getAbbreviation() + " : « " + word + " »");
                        }
                        for (String word : changedPhrases(text, base)) {
                            changedTerms.add(safeReference(ref)
                                    + " · " + module.getAbbreviation() + " : « " + word + " »");
                        }
                    }
                }
            }
            // An empty map means no selected version held any verse in the range.
            if (byRef.isEmpty()) {
                results.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_cette_plage_nest_pas_presente_dans_les_traductions_selecti_5a3acb0)));
            }

            if (showComparisonDifferences) {
                LinearLayout differences = BibleUi.card(activity, 0xfffdfdff);
                differences.addView(BibleUi.text(activity, AppText.get(R.string.ui_differences_principales_3a567f3),
                        14, 0xff111111));
                // canCompare stays false when no verse pair existed, which is reported apart from
                // the case of pairs with no differing words.
                if (!canCompare) {
                    differences.addView(BibleUi.subtitle(activity,
                            AppText.get(R.string.ui_choisissez_des_versions_contenant_les_memes_versets_pour_r_e8200eb)));
                } else if (changedTerms.isEmpty()) {
                    differences.addView(BibleUi.subtitle(activity,
                            AppText.get(R.string.ui_aucune_difference_de_mots_dans_les_versets_disponibles_e9d647e)));
                } else {
                    // LinkedHashSet removes repeated lines while keeping first-seen order.
                    for (String word : new LinkedHashSet<>(changedTerms)) {
                        TextView item = BibleUi.text(activity, "•  " + word, 15, 0xff70758d);
                        item.setTypeface(BibleUi.serif(activity, 400));
                        item.setPadding(0, dp(8), 0, 0);
                        differences.addView(item);
                    }
                }
                results.addView(differences);
            }
            rememberSectionLayout(section);
            BibleUi.appearChildren(results);
        }, error -> {
            // Failures are also ignored when stale; the retry button re-runs the whole section
            // render.
            if (!sectionIsCurrent(section, token)) return;
            activate(section);
            results.removeView(loading);
            showEmpty(AppText.get(R.string.ui_les_traductions_nont_pas_pu_etre_lues_1d7c03b),
                    AppText.get(R.string.ui_reessayer_895d416), () -> renderComparison(section));
        });
    }

    /**
     * Starts at 1 to skip the reference slot and returns -1 when no other version has the verse.
     * Example: [a, null, c] returns 2.
     */
    private static int firstPresentComparison(Verse[] verses) {
        for (int index = 1; index < verses.length; index++) {
            if (verses[index] != null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Ascending by book, then chapter, then verse, each compared only when the previous fields are
     * equal.
     */
    private static int compare(VerseRef left, VerseRef right) {
        int order = Integer.compare(left.getBookNumber(), right.getBookNumber());
        if (order == 0) {
            order = Integer.compare(left.getChapter(), right.getChapter());
        }
        return order == 0 ? Integer.compare(left.getVerse(), right.getVerse()) : order;
    }

    /*
     * Builds the study panel's translation-comparison and key-word cards and the dialogs that change
     * which translations are compared. Chosen module ids live in comparisonIds, are saved to shared
     * preferences and are redrawn after each change. Dialog callbacks first check the section's
     * generation number, so a dialog that closes after its section was rebuilt changes nothing.
     * Compared verses can mark words that differ from a baseline text. Those words are found by
     * tokenising both texts and taking a longest common subsequence of the tokens.
     */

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
                }, data -> onLexiconLoaded(section, token, manuallyChosenLexicon, focusedTopics, selectedIdentity,
                        layout, settingsDictionaryId, wordLayout, passageSide, finalReady, finalWords, data),
                error -> {
                    // On failure the word area is replaced with a message and a retry button that
                    // reruns the whole render for this section.
                    if (sectionIsCurrent(section, token)) {
                        finalWords.removeAllViews();
                        finalWords.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_le_lexique_na_pas_pu_etre_charge_3a026f4)));
                        finalWords.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416), () -> renderLexicon(section)));
                    }
                });
    }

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
            names[index] = module.getAbbreviation() + " · " + safe(module.getMetadata().get(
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

    /*
     * Builds the cross-reference and map sections of a study view inside a shared results column.
     * Cross references are gathered on a background task through services.execute, from every active
     * cross-reference module and from personal references for the current passage. The results are
     * then turned into cards on the main thread. Each section render takes a token from beginSection,
     * and every callback and click checks it with sectionIsCurrent, so output from an outdated render
     * is dropped. The map section keeps its query, source and paging state in fields, so they survive
     * re-renders, and it debounces searches through a main-thread Handler.
     */

    /**
     * Passage verses, cross references and each target's text are read off the main thread, and
     * the cards are built in the success callback. Any exception in the background step goes to
     * the error callback, which offers a retry through this same method.
     */
    private void renderReferences(StudySection section) {
        int generation = beginSection(section);
        pageTitle(results, AppText.get(R.string.ui_references_croisees_1845859), null, 0xffe4ddff);
        // Without a position or an active Bible there is nothing to look up, so the section offers
        // navigation to the Bible tab instead.
        if (position == null || activeModuleId == null) {
            showEmpty(AppText.get(R.string.ui_choisissez_un_passage_pour_consulter_les_references_croise_6565583),
                    AppText.get(R.string.ui_ouvrir_la_bible_6b340e9), () -> activity.navigateTab("bible"));
            return;
        }
        TextView loading = BibleUi.subtitle(activity, AppText.get(R.string.ui_recherche_des_passages_lies_7f18638));
        results.addView(loading);
        services.execute(() -> {
            List<VerseRef> sourceRefs = new ArrayList<>();
            // Every verse of the displayed range is a lookup source, so a multi-verse passage
            // collects the references of all its verses.
            for (Verse source : readRange(activeModuleId, passageRange)) sourceRefs.add(source.getRef());
            // If the range yields no verses, the single current position is still used as the
            // source.
            if (sourceRefs.isEmpty()) sourceRefs.add(position);
            ReferenceData data = readCrossReferences(passageRange, sourceRefs);
            CrossReferenceText.Reader textReader = new CrossReferenceText.Reader(services, activeModuleId);
            List<PreparedReference> prepared = new ArrayList<>();
            for (ReferenceCard card : data.references) {
                // The target text is read here, in the background, so the UI callback only has to
                // lay out views.
                prepared.add(new PreparedReference(card, textReader.read(card.target)));
            }
            // The second argument is the count of active modules, so moduleCount below means
            // active cross-reference modules.
            return new PreparedReferenceData(prepared, data.activeModules, data.failedModules);
        }, data -> {
            // A newer render of this section may have started while the task ran; its stale result
            // is discarded.
            if (!sectionIsCurrent(section, generation)) return;
            activate(section);
            results.removeView(loading);
            // The plural "s" is added whenever the count is not 1: 0 and 3 results get it, and 1
            // does not.
            results.addView(BibleUi.subtitle(activity, safeReference(position) + " · " + data.items.size()
                    + AppText.get(R.string.ui_reference_f480557) + (data.items.size() == 1 ? "" : "s")));
            for (PreparedReference item : data.items) addPreparedReference(item, section, generation);
            // Some modules failed while others may have succeeded, so the cards that were loaded
            // stay, and a retry button is added below them.
            if (data.failedModules > 0) {
                results.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_certains_modules_de_references_nont_pas_pu_etre_lus_ca8329a)));
                results.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416),
                        () -> renderReferences(section)));
            }
            // Empty results pick a message in order: read failures first, then no active module,
            // then simply no references for this passage.
            if (data.items.isEmpty()) {
                results.addView(BibleUi.subtitle(activity, data.failedModules > 0
                        ? AppText.get(R.string.ui_les_references_disponibles_nont_pas_toutes_pu_etre_chargee_e0f160b)
                        : data.moduleCount == 0
                                ? AppText.get(R.string.ui_aucun_module_de_references_croisees_nest_actif_3c06e28)
                                : AppText.get(R.string.ui_aucune_reference_croisee_disponible_pour_ce_passage_dans_l_0271059)));
            }
            // Saving from the editor re-renders the section, so a new personal reference appears
            // in the list.
            results.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_creer_une_reference_croisee_6b24f35),
                    () -> PersonalCrossReferenceEditor.show(activity, services, passageRange, null,
                            () -> renderReferences(section))));
            if (data.moduleCount == 0) results.addView(BibleUi.quietButton(activity,
                    AppText.get(R.string.ui_gerer_les_modules_8505acc), activity::openModules));
            rememberSectionLayout(section);
        }, error -> {
            if (!sectionIsCurrent(section, generation)) return;
            activate(section);
            results.removeView(loading);
            showEmpty(AppText.get(R.string.ui_les_references_croisees_nont_pas_pu_etre_lues_37cf824),
                    AppText.get(R.string.ui_reessayer_895d416), () -> renderReferences(section));
        });
    }

    /**
     * UI-ready result of the background step; items keep the sorted order of
     * ReferenceData.references.
     */
    private static final class PreparedReferenceData {
        final List<PreparedReference> items;
        final int moduleCount;
        final int failedModules;

        PreparedReferenceData(List<PreparedReference> items, int moduleCount, int failedModules) {
            this.items = items;
            this.moduleCount = moduleCount;
            this.failedModules = failedModules;
        }
    }

    /**
     * Pairs a card with its resolved target text, label and version.
     */
    private static final class PreparedReference {
        final ReferenceCard card;
        final CrossReferenceText passage;

        PreparedReference(ReferenceCard card, CrossReferenceText passage) {
            this.card = card;
            this.passage = passage;
        }
    }

    /**
     * The text is capped at five lines with an ellipsis. Tap, the extra actions and long-press all
     * check the section token, so a card from an outdated render opens nothing.
     */
    private void addPreparedReference(PreparedReference item, StudySection section, int generation) {
        LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
        LinearLayout heading = BibleUi.row(activity);
        heading.addView(new BibleIconView(activity, "cross_references", BibleUi.accent(activity)),
                new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView label = serif(item.passage.label, 19);
        label.setPadding(dp(10), 0, 0, 0);
        heading.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(heading);
        TextView passage = BibleUi.text(activity, item.passage.text.isEmpty()
                ? AppText.get(R.string.ui_texte_indisponible_dans_les_bibles_installees_20417e6) : item.passage.text,
                15, 0xff111111);
        passage.setTypeface(BibleUi.serif(activity, 400));
        passage.setMaxLines(5); passage.setEllipsize(TextUtils.TruncateAt.END);
        passage.setLineSpacing(dp(2), 1.0F); passage.setPadding(0, dp(8), 0, dp(8));
        card.addView(passage);
        // Module cards name their module abbreviation, and personal cards use a fixed "personal
        // reference" label instead.
        String source = item.card.personal == null ? item.card.module.getAbbreviation()
                : AppText.get(R.string.ui_reference_personnelle_38f77b6);
        // With an empty version, only the source is shown; otherwise the line reads "version ·
        // source".
        card.addView(BibleUi.text(activity, item.passage.version.isEmpty() ? source : item.passage.version
                + " · " + source, 11, 0xff70758d));
        if (item.card.personal != null && !empty(item.card.personal.getNote())) {
            card.addView(BibleUi.text(activity, item.card.personal.getNote(), 12, 0xff70758d));
        }
        Runnable open = () -> activity.openCrossReferenceTarget(item.card.target);
        card.setOnClickListener(ignored -> { if (sectionIsCurrent(section, generation)) open.run(); });
        CrossReferenceActions.add(card, activity, item.passage, () -> sectionIsCurrent(section, generation), open);
        // Only personal references can be edited; returning true consumes the long press so it is
        // not also treated as a tap.
        if (item.card.personal != null) card.setOnLongClickListener(ignored -> {
            PersonalCrossReferenceEditor.show(activity, services, passageRange, item.card.personal,
                    () -> renderReferences(section)); return true;
        });
        appendAdaptiveCard(results, card);
    }

    /**
     * Every cross-reference module counts toward knownModules, but only active ones are queried.
     * Results from all of them are merged, then personal references for the range are appended,
     * and the whole list is sorted by relevance, highest first.
     */
    private ReferenceData readCrossReferences(VerseRange range, List<VerseRef> sourceRefs) throws IOException {
        List<ModuleDescriptor> modules = new ArrayList<>();
        List<ModuleDescriptor> active = new ArrayList<>();
        for (ModuleDescriptor item : services.catalog().list()) {
            if (item.getType() == ModuleType.CROSS_REFERENCES) {
                modules.add(item);
                if (item.isActive()) active.add(item);
            }
        }
        // Keeps the most relevant card per module and target range.
        LinkedHashMap<String, ReferenceCard> merged = new LinkedHashMap<>();
        int failedModules = 0;
        for (ModuleDescriptor module : active) {
            try {
                for (VerseRef source : sourceRefs) {
                    // A module is queried only with source verses whose numbering matches its own;
                    // the others are skipped for that module.
                    if (SqliteColumns.numbering(module) != source.getNumbering()) continue;
                    for (CrossReference reference : services.modules().crossReferences(module.getId(), source)) {
                        VerseRange target = reference.getTarget();
                        // For module M and a target from book b, 3:16 to 3:18, the key is
                        // "M:b:3:16:3:18". A repeat of that target from another source verse
                        // replaces the stored card only when its relevance is strictly higher, so
                        // on a tie the first card seen stays.
                        String key = module.getId() + ":" + target.getStart().getBookNumber() + ":"
                                + target.getStart().getChapter() + ":" + target.getStart().getVerse() + ":"
                                + target.getEnd().getChapter() + ":" + target.getEnd().getVerse();
                        // Label lookups can throw IOException; inside this try block that counts
                        // the whole module as failed.
                        String label = referenceLabel(target);
                        ReferenceCard current = merged.get(key);
                        if (current == null || reference.getRelevance() > current.relevance) {
                            merged.put(key, new ReferenceCard(module, null, target,
                                    reference.getRelevance(), label));
                        }
                    }
                }
            } catch (IOException error) {
                failedModules++;
                Log.w("StudyPanel", "Unable to read references from " + module.getAbbreviation(), error);
            }
        }
        List<ReferenceCard> references = new ArrayList<>(merged.values());
        // Personal references get relevance 0 and no module. An IOException here is not caught and
        // fails the whole background task.
        for (PersonalCrossReference personal : services.personal().personalCrossReferencesForSource(range)) {
            references.add(new ReferenceCard(null, personal, personal.getTarget(), 0,
                    referenceLabel(personal.getTarget())));
        }
        // Collections.sort is stable, so equal relevances keep their merge order, and personal
        // cards stay after module cards that also have relevance 0.
        Collections.sort(references, (left, right) -> Integer.compare(right.relevance, left.relevance));
        return new ReferenceData(modules.size(), active.size(), failedModules, references);
    }

    /**
     * The label comes from a Bible whose versification matches the target: the active Bible if it
     * qualifies, otherwise the first qualifying active Bible in catalog order. If none matches, a
     * numeric label is used.
     */
    private String referenceLabel(VerseRange range) throws IOException {
        VerseRef start = range.getStart();
        ModuleDescriptor preferred = null;
        // Prefers the active Bible, otherwise the first active Bible with the same numbering.
        for (ModuleDescriptor module : services.catalog().list()) {
            if (!module.isActive() || module.getType() != ModuleType.BIBLE
                    || SqliteColumns.numbering(module) != start.getNumbering()) continue;
            // An exact match with the active Bible wins immediately and ends the search.
            if (module.getId().equals(activeModuleId)) { preferred = module; break; }
            if (preferred == null) preferred = module;
        }
        if (preferred == null) {
            return numericReferenceLabel(range);
        }
        String label = services.referenceLabel(preferred.getId(), start);
        // A single-verse range gets one label; otherwise the end label is joined with an en dash.
        if (!range.getEnd().equals(start)) {
            label += "–" + services.referenceLabel(preferred.getId(), range.getEnd());
        }
        return label;
    }

    /**
     * Builds a label from raw numbers: a range from book 1, 2:3 to 2:5 gives "1 2:3–2:5". The
     * end's book number is not shown.
     */
    private static String numericReferenceLabel(VerseRange range) {
        VerseRef start = range.getStart();
        VerseRef end = range.getEnd();
        String label = start.getBookNumber() + " " + start.getChapter() + ":" + start.getVerse();
        if (!start.equals(end)) {
            label += "–" + end.getChapter() + ":" + end.getVerse();
        }
        return label;
    }

    /**
     * knownModules counts installed cross-reference modules, and activeModules the active ones
     * among them. The two separate the "not installed" and "not active" cases.
     */
    private static final class ReferenceData {
        final int knownModules;
        final int activeModules;
        final int failedModules;
        final List<ReferenceCard> references;

        ReferenceData(int knownModules, int activeModules, int failedModules,
                      List<ReferenceCard> references) {
            this.knownModules = knownModules;
            this.activeModules = activeModules;
            this.failedModules = failedModules;
            this.references = references;
        }
    }

    /**
     * Exactly one of module and personal is set: module cards leave personal null, and personal
     * cards leave module null with relevance 0.
     */
    private static final class ReferenceCard {
        final ModuleDescriptor module;
        final PersonalCrossReference personal;
        final VerseRange target;
        final int relevance;
        final String label;

        ReferenceCard(ModuleDescriptor module, PersonalCrossReference personal,
                      VerseRange target, int relevance, String label) {
            this.module = module;
            this.personal = personal;
            this.target = target;
            this.relevance = relevance;
            this.label = label;
        }
    }

    /**
     * Renders cards from ReferenceData directly, without target text; a card's title is its label,
     * and tapping it opens the target.
     */
    private void addReferenceData(ReferenceData data) {
        if (data.references.isEmpty()) {
            // With no cards, the message distinguishes no module installed, modules installed but
            // none active, and active modules with no match for this passage.
            addStatusCard(data.activeModules == 0
                    ? (data.knownModules == 0
                            ? AppText.get(R.string.ui_aucun_module_de_references_croisees_nest_installe_323e3f6)
                            : AppText.get(R.string.ui_aucun_module_de_references_croisees_nest_actif_3c06e28))
                    : AppText.get(R.string.ui_aucun_renvoi_croise_trouve_pour_ce_passage_da5d166), 0xffe4ddff);
            // The modules button is offered only when no module is active, and its label says
            // whether to open or to activate.
            if (data.activeModules == 0) {
                results.addView(BibleUi.quietButton(activity,
                        data.knownModules == 0 ? AppText.get(R.string.ui_ouvrir_modules_ee32a9b)
                                : AppText.get(R.string.ui_activer_un_module_cabc545),
                        activity::openModules));
            }
            return;
        }
        for (ReferenceCard reference : data.references) {
            LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
            LinearLayout row = BibleUi.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout copy = BibleUi.column(activity);
            TextView title = BibleUi.text(activity, reference.label, 16, 0xff493bd5);
            title.setTypeface(BibleUi.sans(activity, 550));
            copy.addView(title);
            String source = reference.personal == null
                    ? reference.module.getAbbreviation()
                    : AppText.get(R.string.ui_reference_personnelle_38f77b6);
            // The relevance suffix appears only on module cards with a positive relevance.
            if (reference.personal == null && reference.relevance > 0) source += AppText.get(R.string.dictionary_relevance) + reference.relevance;
            copy.addView(BibleUi.subtitle(activity, source));
            if (reference.personal != null && reference.personal.getNote() != null
                    && !reference.personal.getNote().trim().isEmpty()) copy.addView(BibleUi.subtitle(activity, reference.personal.getNote()));
            row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff70758d)),
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
            card.addView(row);
            // The content description names the target, so accessibility services announce what a
            // tap opens.
            card.setContentDescription(AppText.get(R.string.ui_ouvrir_84b3abe) + reference.label
                    + AppText.get(R.string.ui_dans_la_bible_bd8e971));
            card.setOnClickListener(value -> activity.openCrossReferenceTarget(reference.target));
            BibleUi.pressAnimation(card);
            appendAdaptiveCard(results, card);
        }
        addStatus(AppText.get(R.string.ui_touchez_une_reference_pour_ouvrir_directement_le_passage_d_3338d02));
    }

    /**
     * Builds the source chip, the search field and an empty body column, then loads map data.
     * Changing the source or typing resets paging and expansion before loading again.
     */
    private void renderMaps(StudySection section) {
        int token = beginSection(section);
        pageTitle(results, AppText.get(R.string.ui_carte_geographique_a617125), null, 0xffccf3f2);
        // A null source is normalized to "", the OpenBible.info entry, so comparisons below never
        // meet null.
        if (mapSourceId == null) mapSourceId = "";
        // Created with a no-op action; the real source picker is attached further down, once the
        // body column it reloads exists.
        TextView source = choice(AppText.get(R.string.ui_carte_openbible_info_357cb5d), 0xffccf3f2, () -> {});
        results.addView(source);
        LinearLayout search = BibleUi.row(activity);
        search.setPadding(dp(16), 0, dp(12), 0);
        search.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 24));
        search.addView(new BibleIconView(activity, "search", BibleUi.textColor(activity, 0xff70758d)),
                new LinearLayout.LayoutParams(dp(21), dp(21)));
        EditText field = new EditText(activity);
        field.setSingleLine(true); field.setTextSize(14F);
        field.setTypeface(BibleUi.sans(activity, 400));
        field.setTextColor(BibleUi.textColor(activity, 0xff111111));
        field.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
        field.setHint(AppText.get(R.string.ui_rechercher_un_lieu_ou_une_carte_4bea601));
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setPadding(dp(10), 0, 0, 0); field.setText(mapQuery);
        search.addView(field, new LinearLayout.LayoutParams(0, dp(50), 1));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchParams.topMargin = dp(10);
        searchParams.bottomMargin = dp(12);
        results.addView(search, searchParams);
        // History is active only while activity.isCurrent(generation) holds; the last flag passes
        // whether no passage range is set.
        SearchHistoryUi.bind(activity, results, field, "maps",
                () -> activity.isCurrent(generation), passageRange == null);
        // The query is read back after history binding, so mapQuery matches whatever the field now
        // shows.
        mapQuery = field.getText().toString();
        LinearLayout body = BibleUi.column(activity);
        results.addView(body);
        source.setOnClickListener(ignored -> {
            // The atlas list is copied at click time, so the picker's indices still match the
            // labels if mapAtlases is replaced while the sheet is open.
            List<ModuleDescriptor> atlases = new ArrayList<>(mapAtlases);
            String[] labels = new String[atlases.size() + 1];
            labels[0] = AppText.get(R.string.ui_openbible_info_lieux_hors_ligne_b19c59c);
            int selected = 0;
            for (int index = 0; index < atlases.size(); index++) {
                labels[index + 1] = atlases.get(index).getAbbreviation() + " · "
                        + safe(atlases.get(index).getMetadata().get("description"),
                        AppText.get(R.string.ui_atlas_installe_27a987f));
                // If the stored source id matches no atlas, the selection stays on entry 0.
                if (atlases.get(index).getId().equals(mapSourceId)) selected = index + 1;
            }
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_choisir_la_carte_263f2d3), labels, selected, which -> {
                if (!sectionIsCurrent(section, token)) return;
                // Choice 0 maps back to "", and choice n to atlas n−1. The offset is reset to 0 so
                // a new source starts from its first page.
                mapSourceId = which == 0 ? "" : atlases.get(which - 1).getId(); mapOffset = 0; mapExpanded = false;
                loadMapData(section, token, source, body);
            });
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Each edit resets paging and expansion and bumps the request counter, before any
                // search is scheduled.
                mapQuery = value.toString(); mapOffset = 0; mapExpanded = false;
                mapRequest++;
                // Debounces map searches while the user is typing.
                if (pendingMapSearch != null) mapHandler.removeCallbacks(pendingMapSearch);
                // Only the last edit within 220 ms triggers a load; removing the previous callback
                // cancels the one already queued. The token check skips the load if the section
                // was re-rendered in the meantime.
                pendingMapSearch = () -> { if (sectionIsCurrent(section, token)) loadMapData(section, token, source, body); };
                mapHandler.postDelayed(pendingMapSearch, 220);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // The first load runs right away, with the restored query and source.
        loadMapData(section, token, source, body);
    }

    /*
     * Builds and fills the map part of a study panel. loadMapData snapshots the current query, offset,
     * atlas choice and passage, then works in the background. It either searches the built-in place
     * catalog, optionally suggesting places from the passage text, or lists topics from a chosen atlas
     * dictionary and looks for a preview image. A main-thread callback then hands the result to
     * displayMapData. That method draws result rows, a map or image preview, attribution and paging
     * buttons. The paging buttons change the shared offset and call loadMapData again through the
     * reload callback.
     */

    /**
     * Copies the shared fields into finals first, so the background task works on one consistent
     * snapshot even if the user changes them meanwhile. An atlas only counts if it is active, a
     * dictionary, passes isAtlas and is not marked dependency_only. Passage text is read only for
     * catalog suggestions, meaning an empty query, no atlas and an active Bible. Catalog searches
     * are paged locally: with offset 50 and 120 hits, the sublist is 50 to 100 and more is true
     * because 120 > 100. Atlas paging instead treats exactly 50 topics as a sign of more. The
     * preview is the first bitmap found among the matches, in order.
     */
    private void loadMapData(StudySection sec,int generation,TextView title,LinearLayout c){ if(pendingMapSearch!=null) mapHandler.removeCallbacks(pendingMapSearch); final int id=++mapRequest; final String source=mapSourceId; final String query=mapQuery.trim(); final int offset=mapOffset; final VerseRange range=passageRange; final String moduleId=activeModuleId; c.removeAllViews(); c.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_recherche_des_lieux_et_des_cartes_c88bd10))); services.execute(()->{
            StudyPlaceCatalog.loadOpenBible(activity.getApplicationContext());
            ModuleDescriptor bible=moduleId==null?null:services.catalog().get(moduleId); List<ModuleDescriptor> atlases=new ArrayList<>(); ModuleDescriptor selected=null; for(ModuleDescriptor d:services.catalog().list()) if(d.isActive()&&d.getType()==ModuleType.DICTIONARY&&isAtlas(d)&&!"dependency_only".equals(d.getMetadata().get("bible.content_state"))){atlases.add(d); if(d.getId().equals(source)) selected=d;} atlases.sort(Comparator.comparing(ModuleDescriptor::getAbbreviation,String.CASE_INSENSITIVE_ORDER)); StringBuilder text=new StringBuilder(); if(query.isEmpty()&&selected==null&&range!=null&&bible!=null&&bible.isActive()&&bible.getType()==ModuleType.BIBLE) for(Verse v:readRange(moduleId,range)) text.append(visibleVerse(v,bible)).append(' '); List<StudyPlaceCatalog.Place> places=new ArrayList<>(); List<AtlasMatch> matches=new ArrayList<>(); boolean more=false; if(selected==null){boolean suggested=query.isEmpty()&&range!=null; List<StudyPlaceCatalog.Place> ps=suggested?StudyPlaceCatalog.find(text.toString(),range):StudyPlaceCatalog.search(query); if(suggested) places.addAll(ps); else {more=ps.size()>offset+50; places.addAll(ps.subList(Math.min(offset,ps.size()),Math.min(offset+50,ps.size())));}} else { List<String> topics=services.modules().dictionaryTopics(selected.getId(),query,offset); more=topics.size()==50; String loadingContext=range==null?AppText.get(R.string.ui_atlas_geographique_78eba1f):numericReferenceLabel(range); if(range!=null&&bible!=null&&bible.isActive()&&bible.getType()==ModuleType.BIBLE){ try{loadingContext=rangeLabel(moduleId,range);}catch(IOException ignored){} } for(String t:topics) matches.add(new AtlasMatch(selected,t,cleanAtlasTitle(t),range==null?null:range.getStart(),loadingContext)); } Bitmap image=null; AtlasMatch preview=null; for(AtlasMatch m:matches){ try{DictionaryEntry entry=services.modules().dictionaryEntry(m.module.getId(),m.topic); if(entry==null) continue; for(ModuleArticleView.AtlasBlock block:ModuleArticleView.parseAtlas(ModuleArticleView.resolveAtlasIncludes(services,m.module.getId(),entry.getDefinitionHtml()),dp(1000))) if(block.bitmap!=null){image=block.bitmap; preview=m; break;} if(image!=null) break;}catch(IOException ignored){} } return new DesignedAtlasResult(atlases,selected,matches,places,text.toString(),image,preview,more,range,query,offset);
        },r-> { if(!sectionIsCurrent(sec,generation)||id!=mapRequest) return; mapAtlases=r.atlases; mapSourceId=r.source==null?"":r.source.getId(); title.setText(AppText.get(R.string.ui_carte_15fd130)+(r.source==null?"OpenBible.info":r.source.getAbbreviation())+"  ⌄"); c.removeAllViews(); displayMapData(r,c,()->loadMapData(sec,generation,title,c)); },e-> { if(sectionIsCurrent(sec,generation)&&id==mapRequest){c.removeAllViews(); c.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_les_cartes_nont_pas_pu_etre_chargees_38be5ae))); c.addView(BibleUi.quietButton(activity,AppText.get(R.string.ui_reessayer_895d416),()->loadMapData(sec,generation,title,c)));}}); }

    /**
     * Rebuilds the section body from an already loaded result, without any new background work.
     * With 7 results collapsed, visible is 3 and a toggle button is added; with exactly 3, no
     * button appears.
     */
    private void displayMapData(final DesignedAtlasResult r, LinearLayout c, Runnable reload) {
        c.addView(BibleUi.subtitle(activity, r.source==null
                ? AppText.get(r.query.isEmpty()
                ? (r.range==null ? R.string.ui_lieux_bibliques_openbible_info_33c26c3 : R.string.ui_lieux_du_passage_openbible_info_491813b)
                : R.string.ui_resultats_openbible_info_a0cddf3) : AppText.get(R.string.ui_cartes_de_latlas_e5275bb)+r.source.getAbbreviation())); int total=r.source==null?r.places.size():r.matches.size(); int visible=mapExpanded?total:Math.min(3,total);
        // Catalog rows open the map centred on that place, and atlas rows open the dictionary
        // entry by its raw topic. The expand button flips mapExpanded and redraws the same result
        // through the same reload callback, so no query runs again.
        if(r.source==null) for(int i=0;i<visible;i++){StudyPlaceCatalog.Place p=r.places.get(i); LinearLayout row=BibleUi.card(activity,0xfffdfdff); row.setTag("map-place-result"); row.setPadding(dp(12),dp(8),dp(12),dp(8)); row.setMinimumHeight(dp(48)); row.addView(BibleUi.text(activity,p.name,14,0xff111111)); TextView coords=BibleUi.text(activity,p.subtitle,11,0xff70758d); coords.setMaxLines(1); coords.setEllipsize(TextUtils.TruncateAt.END); row.addView(coords); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=dp(6); row.setLayoutParams(lp); row.setContentDescription(AppText.get(R.string.ui_ouvrir_la_carte_de_39bef63)+p.name); row.setOnClickListener(v->openMap(r.withPlace(p))); c.addView(row);} else for(int i=0;i<visible;i++){ AtlasMatch m=r.matches.get(i); LinearLayout row=BibleUi.card(activity,0xfffdfdff); row.setPadding(dp(12),dp(9),dp(12),dp(9)); row.addView(BibleUi.text(activity,m.title,14,0xff111111)); row.setOnClickListener(v->openDictionary(m.module.getId(),m.topic)); c.addView(row);} if(r.source==null&&r.places.isEmpty()) c.addView(BibleUi.subtitle(activity,AppText.get(r.query.isEmpty()?R.string.ui_aucun_lieu_repere_dans_ce_passage_recherchez_un_lieu_eb9a81a:R.string.ui_aucun_lieu_trouve_essayez_son_nom_biblique_en_francais_ou__5e015ab))); if(r.source!=null&&r.matches.isEmpty()) c.addView(BibleUi.subtitle(activity,AppText.get(R.string.ui_aucune_carte_trouvee_dans_cet_atlas_essayez_un_autre_titre_d320c50))); if(total>3){Button showMore=BibleUi.quietButton(activity,AppText.get(mapExpanded?R.string.map_fewer_results:R.string.map_more_results),()->{mapExpanded=!mapExpanded; c.removeAllViews(); displayMapData(r,c,reload);}); showMore.setTag("map-results-expand"); c.addView(showMore); BibleUi.gap(activity,c,8);}
        // A bitmap from an atlas takes priority over the drawn geography view. Passage suggestions
        // show every place. Search results map only the first three, and a tap opens the map on
        // the first one rather than on the whole result.
        if(r.bitmap!=null){ ImageView image=new ImageView(activity); image.setImageBitmap(r.bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(r.preview.title); c.addView(image,new LinearLayout.LayoutParams(-1,dp(320))); image.setOnClickListener(v->openMap(r)); addMapLocationCard(r,c); }
        else if(!r.places.isEmpty()){List<StudyPlaceCatalog.Place> shown=r.query.isEmpty()&&r.range!=null?r.places:r.places.subList(0,Math.min(3,r.places.size())); StudyGeographyView view=new StudyGeographyView(activity,shown); view.setSchematicJourney(r.query.isEmpty()&&StudyPlaceCatalog.describesJohnFourJourney(r.text,r.range)); c.addView(mapWithToday(view),new LinearLayout.LayoutParams(-1,dp(activity.contentWidthDp()>=600?420:320))); view.setOnClickListener(v->openMap(!r.query.isEmpty()||r.range==null?r.withPlace(r.places.get(0)):r));}
        // Attribution appears only for the catalog source. Previous clamps at zero, so an offset
        // of 30 goes back to 0 rather than -20. Both buttons call reload, which starts a fresh
        // loadMapData with the new offset.
        if(r.source==null){TextView source=BibleUi.text(activity, StudyPlaceCatalog.attribution()+AppText.get(R.string.ui_fond_schematique_c787a1d),10,0xff70758d); source.setPadding(dp(4),dp(10),dp(4),dp(8)); c.addView(source);} if(r.offset>0||r.more){LinearLayout nav=BibleUi.row(activity); if(r.offset>0)nav.addView(BibleUi.quietButton(activity,AppText.get(R.string.ui_precedent_a527f17),()->{mapOffset=Math.max(0,r.offset-50); mapExpanded=false; reload.run();}),new LinearLayout.LayoutParams(0,-2,1)); if(r.more)nav.addView(BibleUi.quietButton(activity,AppText.get(R.string.ui_suivant_596d29a),()->{mapOffset=r.offset+50; mapExpanded=false; reload.run();}),new LinearLayout.LayoutParams(0,-2,1)); c.addView(nav);}
    }

    /**
     * Wraps the map in a frame so a toggle button can float over its top-end corner.
     */
    private FrameLayout mapWithToday(StudyGeographyView map) {
        FrameLayout holder=new FrameLayout(activity);
        holder.setTag("map-with-today");
        map.setInteractive(true);
        holder.addView(map,new FrameLayout.LayoutParams(-1,-1));
        Button today=BibleUi.quietButton(activity,AppText.get(R.string.map_today),null);
        today.setTextSize(12);
        today.setTag("map-view-today");
        today.setOnClickListener(v->{
            // Interactivity is set again after each switch between the modern and biblical views.
            // The label then names the view the next tap will show, and selected mirrors the
            // modern state.
            map.setModernWorld(!map.isModernWorld());
            map.setInteractive(true);
            today.setText(AppText.get(map.isModernWorld()?R.string.map_biblical_view:R.string.map_today));
            today.setSelected(map.isModernWorld());
        });
        // Fixed 48dp height keeps the overlay a usable touch target, wrapped in width to fit its
        // label.
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,dp(48),Gravity.TOP|Gravity.END);
        lp.topMargin=dp(10); lp.setMarginEnd(dp(10));
        holder.addView(today,lp);
        return holder;
    }

    /**
     * Summary card shown under an atlas image. With no places it falls back to the preview match
     * title and the atlas abbreviation, which expects preview and source to be set. With several
     * places it shows a count and the joined names.
     */
    private void addMapLocationCard(DesignedAtlasResult result, LinearLayout c) {
        StudyPlaceCatalog.Place place = result.places.isEmpty() ? null : result.places.get(0);
        LinearLayout card=BibleUi.card(activity,0xfffdfdff); card.setPadding(dp(12),dp(12),dp(12),dp(12));
        LinearLayout row=BibleUi.row(activity); row.setGravity(Gravity.TOP);
        View preview;
        if(result.bitmap!=null){ ImageView image=new ImageView(activity); image.setImageBitmap(result.bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER); preview=image; }
        else { StudyGeographyView map=new StudyGeographyView(activity,result.places); map.setThumbnail(true); preview=map; }
        // The rounded background and clipToOutline together round the corners of both the image
        // and the thumbnail map.
        preview.setBackground(BibleUi.rounded(activity,0xffccf3f2,14)); preview.setClipToOutline(true); preview.setContentDescription(AppText.get(R.string.ui_apercu_de_la_carte_affichee_d6186d9)); preview.setOnClickListener(v->openMap(result));
        row.addView(preview,new LinearLayout.LayoutParams(dp(80),dp(80)));
        LinearLayout copy=BibleUi.column(activity); copy.setPadding(dp(12),0,0,0);
        // With 4 places the title is "4" followed by the localized places label; with one place it
        // is that place's name.
        copy.addView(serif(place==null?result.preview.title:(result.places.size()>1?(result.places.size()+AppText.get(R.string.ui_lieux_d65834d)):place.name),19));
        copy.addView(BibleUi.text(activity,place==null?AppText.get(R.string.ui_atlas_4e8a6f9)+result.source.getAbbreviation():(result.places.size()>1?placeNames(result.places):place.subtitle),12,0xff70758d));
        LinearLayout cta=BibleUi.row(activity); cta.setPadding(dp(10),dp(9),dp(10),dp(9)); cta.setMinimumHeight(dp(44)); cta.setBackground(BibleUi.ripple(activity,BibleUi.rounded(activity,BibleUi.interactiveSurface(activity),18),0x227052ff));
        cta.addView(new BibleIconView(activity,"book",BibleUi.textColor(activity,0xff493bd5)),new LinearLayout.LayoutParams(dp(20),dp(20)));
        TextView text=BibleUi.text(activity,AppText.get(R.string.ui_ouvrir_la_carte_ee76b8b),12,0xff493bd5); text.setPadding(dp(8),0,0,0); cta.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        cta.addView(new BibleIconView(activity,"chevron",BibleUi.textColor(activity,0xff493bd5)),new LinearLayout.LayoutParams(dp(18),dp(18)));
        cta.setOnClickListener(v->openMap(result)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(10); copy.addView(cta,lp);
        row.addView(copy,new LinearLayout.LayoutParams(0,-2,1)); card.addView(row); c.addView(card);
    }

    /**
     * Joins place names with a middle dot, for example Bethany and Jericho become "Bethany ·
     * Jericho". An empty list gives an empty string.
     */
    private static String placeNames(List<StudyPlaceCatalog.Place> places) {
        StringBuilder names=new StringBuilder();
        for(StudyPlaceCatalog.Place place:places){
            if(names.length()>0) names.append(" · ");
            names.append(place.name);
        }
        return names.toString();
    }

    /**
     * One atlas topic hit. The topic is the raw key for dictionary lookup, and the title is its
     * cleaned display form. The source holds the passage start and referenceLabel holds the
     * passage label, or the generic atlas label when no passage is set.
     */
    private static final class AtlasMatch { final ModuleDescriptor module; final String topic,title; final VerseRef source; final String referenceLabel; AtlasMatch(ModuleDescriptor m,String t,String s,VerseRef r,String l){module=m; topic=t; title=s; source=r; referenceLabel=l;} }

    /*
     * Builds the study panel's result views inside the hosting activity and carries out its passage
     * actions. Atlas results open as a full-screen map dialog, atlas matches become tappable cards,
     * and status and empty messages go into the `results` column. On wide screens, cards share an
     * `AdaptiveCardGrid` until `finishAdaptiveRow` closes it. Static text helpers find word bounds,
     * build place-name candidates and normalize titles. Bookmarks are saved on the `services`
     * executor, either as local annotations or into an imported theme's JSON payload. All actions read
     * the shared `position`, `passageRange` and `activeModuleId`, so these must be set before
     * bookmarks or notes can be made.
     */

    /**
     * Shows an atlas result in a dialog, using a zoomable image when the result carries a bitmap
     * and an interactive place map otherwise. The title is the preview title or a generic label
     * when there are no places, then the selected place's name, then a count such as "3" plus the
     * "places" label, and finally the single place's name.
     */
    private void openMap(DesignedAtlasResult result) {
        LinearLayout page = BibleUi.column(activity);
        BibleUi.pad(activity, page);
        page.setBackground(BibleUi.pageBackground(activity));
        String title = result.places.isEmpty()
                ? (result.preview == null ? AppText.get(R.string.ui_carte_8bb6835) : result.preview.title)
                : result.selectedPlace != null ? result.selectedPlace.name
                : result.places.size() > 1 ? result.places.size() + AppText.get(R.string.ui_lieux_d65834d)
                : result.places.get(0).name;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        page.addView(BibleUi.pageHeader(
                activity, title, AppText.get(R.string.ui_fermer_la_carte_348225f), dialog::dismiss,
                null, null, null));
        View mapView;
        if (result.bitmap != null) {
            AtlasZoomImageView photo = new AtlasZoomImageView(activity);
            photo.setImageBitmap(result.bitmap);
            mapView = photo;
        } else {
            StudyGeographyView map = new StudyGeographyView(activity, result.places);
            map.setInteractive(true);
            map.selectPlace(result.selectedPlace);
            // The schematic journey is shown only for results that did not come from a typed query
            // and whose text and range the catalog recognizes as the John 4 journey.
            map.setSchematicJourney(result.query.isEmpty()
                    && StudyPlaceCatalog.describesJohnFourJourney(result.text, result.range));
            mapView = map;
        }
        // Only the place map gets the mapWithToday wrapper; a bitmap image is added as it is.
        if (mapView instanceof StudyGeographyView) {
            mapView = mapWithToday((StudyGeographyView) mapView);
        }
        // A height of 0 with weight 1 lets the map take all the vertical space left between the
        // header and the hint below it.
        page.addView(mapView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        page.addView(BibleUi.subtitle(activity,
                AppText.get(R.string.ui_pincez_pour_zoomer_glissez_pour_deplacer_la_carte_a3390de)));
        // The attribution credit is shown only when places are drawn.
        if (!result.places.isEmpty()) {
            TextView credit = BibleUi.text(activity,
                    StudyPlaceCatalog.attribution() + AppText.get(R.string.ui_fond_schematique_c787a1d), 10, 0xFF70758D);
            page.addView(credit);
        }
        dialog.setContentView(page);
        dialog.show();
        // The window is adjusted after show(); the transparent background lets the page's own
        // background show, and the match-parent layout makes the dialog fill the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Adds one atlas hit as a card with an icon, a title and a "module abbreviation · reference"
     * subtitle. Tapping the card opens the dictionary entry given by the module id and topic. The
     * card goes through appendAdaptiveCard, so on wide screens it joins the current grid.
     */
    private void addAtlasMatch(AtlasMatch match) {
        LinearLayout item = BibleUi.card(activity, 0xFFFDFDFF);
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout icon = BibleUi.column(activity);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(BibleUi.rounded(activity, 0xFFCCF3F2, 15));
        icon.addView(new BibleIconView(activity, "globe", BibleUi.textColor(activity, 0xFF11A5A6)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 42), BibleUi.dp(activity, 42));
        iconParams.rightMargin = BibleUi.dp(activity, 12);
        row.addView(icon, iconParams);
        LinearLayout texts = BibleUi.column(activity);
        TextView title = BibleUi.text(activity, match.title, 16, 0xFF111111);
        title.setTypeface(BibleUi.sans(activity, 550));
        texts.addView(title);
        texts.addView(BibleUi.subtitle(activity,
                match.module.getAbbreviation() + " · " + match.referenceLabel));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF70758D)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
        item.addView(row);
        item.setOnClickListener(ignored -> openDictionary(match.module.getId(), match.topic));
        BibleUi.pressAnimation(item);
        appendAdaptiveCard(results, item);
    }

    /**
     * Opens the note page only when both a module and a passage are selected; otherwise it shows
     * feedback and changes nothing.
     */
    private void createNote() {
        if (activeModuleId == null || passageRange == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_un_ou_plusieurs_versets_dans_la_bible_35804b6));
            return;
        }
        openPage("note");
    }

    /**
     * Falls back to a bare "chapter:verse" label without the book, such as "3:16", when the
     * service cannot build a label for the active module.
     */
    private String safeReference(VerseRef reference) {
        try {
            return services.referenceLabel(activeModuleId, reference);
        } catch (IOException ignored) {
            return reference.getChapter() + ":" + reference.getVerse();
        }
    }

    /**
     * Returns the first value that is not null or blank, already trimmed, or "" when none
     * qualifies; for example (null, "  ", " Jericho ") gives "Jericho".
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    // Returns the word ending at or before the offset; when none precedes it, the first word after it.
    private static int[] wordBounds(String text, int offset) {
        if (text == null || text.isEmpty()) {
            return new int[]{0, 0};
        }
        // Clamps the offset into the text. Example: in "in Cana." with offset 8, end steps back
        // over "." to 7 and start walks back to 3, giving [3, 7] = "Cana". With "  Cana" and
        // offset 0 the forward scan gives [2, 6]. Text with no word characters gives [length,
        // length].
        int end = Math.max(0, Math.min(offset, text.length()));
        while (end > 0 && !isWord(text.charAt(end - 1))) {
            end--;
        }
        if (end > 0) {
            int start = end;
            while (start > 0 && isWord(text.charAt(start - 1))) {
                start--;
            }
            return new int[]{start, end};
        }
        int start = Math.max(0, Math.min(offset, text.length()));
        while (start < text.length() && !isWord(text.charAt(start))) {
            start++;
        }
        int after = start;
        while (after < text.length() && isWord(text.charAt(after))) {
            after++;
        }
        return new int[]{start, after};
    }

    /**
     * A module counts as an atlas when any metadata key equals "type", ignoring case, and its
     * trimmed value equals "atlas", also ignoring case.
     */
    private static boolean isAtlas(ModuleDescriptor module) {
        for (Map.Entry<String, String> entry : module.getMetadata().entrySet()) {
            if ("type".equalsIgnoreCase(entry.getKey())
                    && "atlas".equalsIgnoreCase(entry.getValue().trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every run of 1 to 5 consecutive words, joined by single spaces; a lone word is kept
     * only if it has at least 4 characters. Example: "Mount of Olives" gives "Mount", "Mount of",
     * "Mount of Olives", "of Olives" and "Olives", but not "of". Duplicates collapse in the set,
     * and word order between candidates is not kept.
     */
    private static Set<String> phraseCandidates(String text) {
        ArrayList<String> words = new ArrayList<>();
        Matcher matcher = PLACE_WORD.matcher(text == null ? "" : text);
        while (matcher.find()) {
            words.add(matcher.group());
        }
        HashSet<String> result = new HashSet<>();
        for (int start = 0; start < words.size(); start++) {
            StringBuilder candidate = new StringBuilder();
            for (int length = 1; length <= 5 && start + length <= words.size(); length++) {
                if (candidate.length() > 0) {
                    candidate.append(' ');
                }
                candidate.append(words.get(start + length - 1));
                String phrase = candidate.toString();
                if (length > 1 || phrase.length() >= 4) {
                    result.add(phrase);
                }
            }
        }
        return result;
    }

    /**
     * Removes accents by NFD decomposition and mark stripping, lowercases with the root locale,
     * and turns each run of non-letter, non-digit characters into one space. For example,
     * "Béth-Shéan!" becomes "beth shean", so spelling variants compare equal.
     */
    private static String normalizePlace(String value) {
        if (value == null) {
            return "";
        }
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Strips control, format, private-use and unassigned characters as well as U+FFFD, then drops
     * a leading number prefix ending in a dot within the first six characters. For example, "#12.
     * Jericho" becomes "Jericho", while "Acts 2. x" is left as it is because its prefix is not
     * purely digits.
     */
    private static String cleanAtlasTitle(String raw) {
        String cleaned = raw == null ? "" : raw
                .replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "")
                .replace("\uFFFD", "")
                .trim();
        int dot = cleaned.indexOf('.');
        if (dot >= 0 && dot < 6 && cleaned.substring(0, dot).matches("#?\\d+")) {
            return cleaned.substring(dot + 1).trim();
        }
        return cleaned;
    }

    /**
     * Closes any open grid first so that the status card and its button span the full width below
     * earlier cards.
     */
    private void showEmpty(String message, String action, Runnable onAction) {
        finishAdaptiveRow(results);
        addStatusCard(message, 0xFFE4DDFF);
        results.addView(BibleUi.quietButton(activity, action, onAction));
    }

    private void addStatusCard(String text, int fillColor) {
        LinearLayout card = BibleUi.card(activity, fillColor);
        card.addView(BibleUi.subtitle(activity, text));
        results.addView(card);
    }

    private void addStatus(String text) {
        TextView status = BibleUi.subtitle(activity, text);
        status.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 4),
                BibleUi.dp(activity, 4), BibleUi.dp(activity, 10));
        results.addView(status);
    }

    /**
     * Below 600 dp of usable width, cards simply stack in the column. Otherwise each card goes
     * into the current grid, which is created and added to the stack on first use and then reused
     * until finishAdaptiveRow clears it.
     */
    private void appendAdaptiveCard(LinearLayout stack, View card) {
        if (availableContentWidthDp() < 600) {
            stack.addView(card);
            return;
        }
        if (resultGridRow == null) {
            resultGridRow = new AdaptiveCardGrid(activity, 300, 3);
            stack.addView(resultGridRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        resultGridRow.addCard(card, 1);
    }

    /**
     * The argument is unused; clearing the grid reference is what forces the next adaptive card to
     * start a fresh grid.
     */
    private void finishAdaptiveRow(LinearLayout ignored) {
        resultGridRow = null;
        resultGridColumn = 0;
    }

    /**
     * Subtracts 32 dp from the activity's content width and never returns less than 1; for
     * example, 640 dp gives 608, which is wide enough for the grid.
     */
    private int availableContentWidthDp() {
        return Math.max(1, activity.contentWidthDp() - 32);
    }

    /**
     * Builds a single-line, centered, rounded label, padded 14 dp on each side, in the given
     * colors.
     */
    private TextView pill(String text, int fillColor, int textColor) {
        TextView view = BibleUi.text(activity, text, 13, textColor);
        view.setTypeface(BibleUi.sans(activity, 500));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
        view.setBackground(BibleUi.rounded(activity, fillColor, 22));
        return view;
    }

    /**
     * For each Strong number, widens its clamped visible offset outward to the surrounding word
     * and colors that word, with separate colors for dark and light themes. Example: in "In the
     * beginning", offset 7 expands to [7, 16] = "beginning". An offset that touches no word
     * character gives an empty span and is skipped.
     */
    private SpannableString withStrongHighlight(VerseMarkup markup) {
        SpannableString text = new SpannableString(markup.getVisibleText());
        for (VerseMarkup.StrongNumber number : markup.getStrongNumbers()) {
            int start = Math.max(0, Math.min(number.getVisibleOffset(), text.length()));
            int end = start;
            while (start > 0 && isWord(text.charAt(start - 1))) {
                start--;
            }
            while (end < text.length() && isWord(text.charAt(end))) {
                end++;
            }
            if (end > start) {
                int fill = BibleUi.dark(activity) ? 0xFF20383B : 0xFFD9EFF0;
                int color = BibleUi.dark(activity) ? BibleUi.accentOnDark(activity) : 0xFF493BD5;
                text.setSpan(new BackgroundColorSpan(fill), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * Counts letters, digits, non-spacing marks, both apostrophes and the hyphen as word
     * characters, so that "Beth-shan" and "l’Éternel" are treated as single words.
     */
    private static boolean isWord(char value) {
        int type = Character.getType(value);
        return Character.isLetterOrDigit(value) || type == Character.NON_SPACING_MARK
                || value == '\'' || value == '’' || value == '-';
    }

    /**
     * Unlike wordBounds, this does not skip punctuation: it returns only the word that touches the
     * offset on either side. For example, "la mer" at offset 2 gives "la", while an offset inside
     * " . " gives "".
     */
    private static String wordAt(String text, int offset) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        int position = Math.max(0, Math.min(offset, text.length()));
        int start = position;
        while (start > 0 && isWord(text.charAt(start - 1))) {
            start--;
        }
        int end = position;
        while (end < text.length() && isWord(text.charAt(end))) {
            end++;
        }
        return end > start ? text.substring(start, end).trim() : "";
    }

    /**
     * Labels the bookmark with the anchor verse and appends the range's end verse when the passage
     * spans more than one verse. It then lets the user pick a collection, and the picker calls
     * saveBookmarkToCollection.
     */
    private void saveBookmark() {
        if (position == null || activeModuleId == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_un_passage_dans_la_bible_041bc3e));
            return;
        }
        String label = safeReference(position);
        if (passageRange != null && !passageRange.getStart().equals(passageRange.getEnd())) {
            label += " – " + safeReference(passageRange.getEnd());
        }
        VerseCollectionPicker.showForAddition(activity, services, label,
                this::saveBookmarkToCollection);
    }

    /**
     * Checks the state again because the picker answers later. The range, anchor and module are
     * copied into finals before the background task runs. The task returns true when a bookmark is
     * created and false when an identical one already exists. The feedback shown is "added" for
     * true, "already in theme" for false with an empty comment, and "note saved" for false with a
     * comment. Any exception shows the failure message.
     */
    private void saveBookmarkToCollection(String categoryId, String comment) {
        if (position == null || activeModuleId == null) {
            return;
        }
        final VerseRange range = passageRange == null
                ? new VerseRange(position, position) : passageRange;
        final VerseRef anchor = position;
        final String moduleId = activeModuleId;
        services.execute(() -> {
            // Categories that are imported themes are written into their JSON payload instead of
            // the local annotations.
            if (MyBibleThemeIds.isImported(categoryId)) {
                return saveImportedThemeBookmark(categoryId, range, comment);
            }
            for (VerseAnnotation existing : services.personal().annotations(anchor, moduleId)) {
                // A duplicate is a bookmark in the same category, where null matches only null,
                // with the same start as the anchor and the same end as the range.
                if (existing.getType() == VerseAnnotation.Type.BOOKMARK
                        && (categoryId == null ? existing.getCategoryId() == null : categoryId.equals(existing.getCategoryId()))
                        && existing.getRange().getStart().equals(anchor)
                        && existing.getRange().getEnd().equals(range.getEnd())) {
                    // On a duplicate, a non-empty comment is appended to the existing note and
                    // saved against the existing revision; an empty comment leaves it untouched.
                    if (!empty(comment)) {
                        services.personal().saveAnnotation(new VerseAnnotation(
                                existing.getId(), existing.getRange(), existing.getModuleId(),
                                existing.getCategoryId(), existing.getColor(),
                                VerseCollectionPicker.appendNote(existing.getComment(), comment),
                                existing.getType(), existing.getStyleConfig(), existing.getRevision()),
                                existing.getRevision());
                    }
                    return false;
                }
            }
            // A new bookmark gets a random id and revision 0.
            services.personal().saveAnnotation(new VerseAnnotation(UUID.randomUUID().toString(), range,
                    moduleId, categoryId, null, comment, VerseAnnotation.Type.BOOKMARK, 0L), 0L);
            return true;
        }, created -> activity.feedback(created
                ? AppText.get(R.string.ui_passage_ajoute_au_theme_2aeaac6) : AppText.get(empty(comment)
                ? R.string.ui_ce_passage_est_deja_dans_ce_theme_3ede55b : R.string.ui_note_enregistree_dans_le_theme_531fe5a)),
                error -> activity.feedback(AppText.get(R.string.ui_le_passage_na_pas_pu_etre_ajoute_au_theme_13e27e8)));
    }

    /**
     * Finds the bookmark set whose id matches the parsed set id and requires it to be a visible
     * collection for the current catalog. It then finds the category whose key, computed from the
     * category object and its index, matches. An unparsable id or a hidden collection throws an
     * IOException. A missing categories array or an unmatched set or category ends in the "theme
     * no longer available" exception.
     */
    private boolean saveImportedThemeBookmark(String sourceId, VerseRange range, String comment)
            throws Exception {
        MyBibleThemeIds.Parsed parsed = MyBibleThemeIds.parse(sourceId);
        if (parsed == null) {
            throw new IOException(AppText.get(R.string.ui_theme_invalide_e1191ee));
        }
        for (JSONObject record : services.myBibleProfile().items("BOOKMARK_SET")) {
            if (!parsed.setId.equals(record.optString("id"))) {
                continue;
            }
            JSONObject collection = record.optJSONObject("payload");
            if (!ThemeCatalogPolicy.visibleCollection(collection, services.catalog().list())) {
                throw new IOException(AppText.get(R.string.ui_module_absent_d353adc));
            }
            JSONArray categories = collection.optJSONArray("categories");
            if (categories == null) {
                break;
            }
            for (int c = 0; c < categories.length(); c++) {
                JSONObject category = categories.optJSONObject(c);
                if (category == null ||
                        !parsed.categoryKey.equals(MyBibleThemeIds.categoryKey(category, c))) {
                    continue;
                }
                // A category without a bookmarks array gets an empty one, so the new bookmark can
                // be added to the same collection object that is then written back.
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                if (bookmarks == null) {
                    bookmarks = new JSONArray();
                    category.put("bookmarks", bookmarks);
                }
                for (int b = 0; b < bookmarks.length(); b++) {
                    JSONObject bookmark = bookmarks.optJSONObject(b);
                    // Only the start book is compared, not the end book. Each field prefers the
                    // "…Number" key and falls back to the short key, and the numbering flag is
                    // accepted under either of its two names, so entries written in either style
                    // match.
                    if (bookmark != null
                            && bookmark.optInt("bookNumber") == range.getStart().getBookNumber()
                            && bookmark.optInt("startChapterNumber", bookmark.optInt("startChapter")) == range.getStart().getChapter()
                            && bookmark.optInt("startVerseNumber", bookmark.optInt("startVerse")) == range.getStart().getVerse()
                            && bookmark.optInt("endChapterNumber", bookmark.optInt("endChapter")) == range.getEnd().getChapter()
                            && bookmark.optInt("endVerseNumber", bookmark.optInt("endVerse")) == range.getEnd().getVerse()
                            && bookmark.optBoolean("russianNumbering", bookmark.optBoolean("isForRussianNumbering"))
                            == (range.getStart().getNumbering() == Numbering.RUSSIAN)) {
                        // An existing match only receives the comment, the whole collection
                        // payload is persisted, and the method returns false.
                        VerseCollectionPicker.appendImportedNote(bookmark, comment);
                        services.myBibleProfile().updatePayload(parsed.setId, collection);
                        return false;
                    }
                }
                // The new entry stores the comment under both "description" and "comment", with
                // creation and modification times in epoch milliseconds.
                JSONObject created = new JSONObject();
                long now = System.currentTimeMillis();
                created.put("id", UUID.randomUUID().toString())
                        .put("bookNumber", range.getStart().getBookNumber())
                        .put("startChapterNumber", range.getStart().getChapter())
                        .put("startVerseNumber", range.getStart().getVerse())
                        .put("endChapterNumber", range.getEnd().getChapter())
                        .put("endVerseNumber", range.getEnd().getVerse())
                        .put("isForRussianNumbering", range.getStart().getNumbering() == Numbering.RUSSIAN)
                        .put("dateCreated", now)
                        .put("dateModified", now)
                        .put("description", comment)
                        .put("comment", comment)
                        .put("category", category.optString("name"))
                        .put("setName", collection.optString("name"));
                bookmarks.put(created);
                // The set's bookmark count is kept in step with the array, counting from 0 when
                // the field is absent.
                collection.put("bookmarkCount", collection.optInt("bookmarkCount", 0) + 1);
                services.myBibleProfile().updatePayload(parsed.setId, collection);
                return true;
            }
        }
        throw new IOException(AppText.get(R.string.ui_ce_theme_nest_plus_disponible_64cd490));
    }

    /**
     * Copies "label — text (module name)" to the clipboard. The label is "start – end" for a range
     * of more than one verse, or the start alone for a single verse. If either label lookup
     * throws, a generic reference word is used instead.
     */
    private void copyPassage(VerseRange range, String text, String moduleId, String moduleName) {
        String label;
        try {
            label = services.referenceLabel(moduleId, range.getStart());
            if (!range.getStart().equals(range.getEnd())) {
                label += " – " + services.referenceLabel(moduleId, range.getEnd());
            }
        } catch (Exception ex) {
            label = AppText.get(R.string.ui_reference_f8130bb);
        }
        ClipboardManager manager = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("Bible",
                label + " — " + text + " (" + moduleName + ")"));
        activity.feedback(AppText.get(R.string.ui_passage_copie_a0edddb));
    }

    /*
     * Holds the state and value types behind a Bible study panel, with one dictionary lookup method
     * and a custom row-wrapping view group. openDictionary passes a lookup to services.execute with a
     * success callback and an error callback. Each callback first asks activity.isCurrent(generation)
     * and does nothing if that returns false, so a late result cannot overwrite a newer screen. The
     * nested final classes bundle the results of commentary, cross-reference, lexical, atlas and
     * translation-comparison work, and most of them are immutable once built. VerseFlowLayout measures
     * and places its children in wrapping rows, and its measure pass and layout pass must stay in
     * step.
     */

    /**
     * Looks up entryKey in dictionaryId through services.dictionaryEntry and shows the definition
     * HTML as a raw article, together with the current position and active module. Nothing is
     * returned, and the outcome reaches the user only through activity calls.
     */
    private void openDictionary(String entryKey, String dictionaryId) {
        services.execute(() -> services.dictionaryEntry(entryKey, dictionaryId), entry -> {
            // The result may arrive after the user has moved on, so it is applied only while the
            // activity still reports this generation as current.
            if (!activity.isCurrent(generation)) return;
            // A lookup that succeeds with no entry gets its own message. This is kept apart from
            // the error callback below, which covers a lookup that failed.
            if (entry == null) activity.feedback(AppText.get(R.string.ui_cet_article_nest_plus_disponible_1eff576));
            else activity.showRawArticle(entryKey, entry.getDefinitionHtml(), dictionaryId, position, activeModuleId);
        }, e -> { if (activity.isCurrent(generation)) activity.feedback(AppText.get(R.string.ui_larticle_du_dictionnaire_na_pas_pu_etre_lu_b85c5e2)); });
    }

    /**
     * Returns fallback when v is null, empty or whitespace only, and otherwise returns v
     * unchanged. For example, "  " gives fallback, and " a " is returned with its spaces kept.
     */
    private static String safe(String v, String fallback) {
        return empty(v) ? fallback : v;
    }

    /**
     * Trims before testing, so a string made only of spaces, tabs or newlines counts as empty,
     * just as null does.
     */
    private static boolean empty(String v) {
        return v == null || v.trim().isEmpty();
    }

    /**
     * Package-private, unlike most of its sibling holders. It gathers everything a lexical view
     * needs: the dictionaries, bibles, candidates, the chosen source and dictionary, the verses, a
     * flat detail list, the word-dictionary lookup result and a count of unavailable bibles.
     */
    static final class LexicalData {
        final List<ModuleDescriptor> dictionaries;
        final List<ModuleDescriptor> bibles;
        final List<ModuleDescriptor> candidates;
        final WordDictionaryLookup.Result wordDictionaries;
        final int unavailableBibles;
        final ModuleDescriptor dictionary;
        final ModuleDescriptor source;
        final List<LexicalPassageVerse> verses;
        final List<LexicalDetail> details;

        /**
         * The parameter order (source before dictionary, and candidates last) differs from the
         * field order. Calls must follow this signature.
         */
        LexicalData(
                List<ModuleDescriptor> dictionaries,
                List<ModuleDescriptor> bibles,
                ModuleDescriptor source,
                ModuleDescriptor dictionary,
                List<LexicalPassageVerse> verses,
                List<LexicalDetail> details,
                WordDictionaryLookup.Result wordDictionaries,
                int unavailableBibles,
                List<ModuleDescriptor> candidates
        ) {
            this.dictionaries = dictionaries;
            this.bibles = bibles;
            this.source = source;
            this.dictionary = dictionary;
            this.verses = verses;
            this.details = details;
            this.wordDictionaries = wordDictionaries;
            this.unavailableBibles = unavailableBibles;
            this.candidates = candidates;
        }
    }

    /**
     * The number of atlases consulted and the matches found in them.
     */
    private static final class AtlasResult {
        final int atlasCount;
        final List<AtlasMatch> matches;

        AtlasResult(int atlasCount, List<AtlasMatch> matches) {
            this.atlasCount = atlasCount;
            this.matches = matches;
        }
    }

    /**
     * A full atlas screen state: module lists, matches, places, text, an optional bitmap and
     * preview, paging (more and offset), the range and query that produced it, and the selected
     * place.
     */
    private static final class DesignedAtlasResult {
        final List<ModuleDescriptor> atlases;
        final ModuleDescriptor source;
        final List<AtlasMatch> matches;
        final List<StudyPlaceCatalog.Place> places;
        final String text;
        final Bitmap bitmap;
        final AtlasMatch preview;
        final boolean more;
        final VerseRange range;
        final String query;
        final int offset;
        final StudyPlaceCatalog.Place selectedPlace;

        DesignedAtlasResult(
                List<ModuleDescriptor> atlases,
                ModuleDescriptor source,
                List<AtlasMatch> matches,
                List<StudyPlaceCatalog.Place> places,
                String text,
                Bitmap bitmap,
                AtlasMatch preview,
                boolean more,
                VerseRange range,
                String query,
                int offset
        ) {
            // Builds a state with no place selected by passing null for selectedPlace.
            this(atlases, source, matches, places, text, bitmap, preview, more, range, query, offset, null);
        }

        DesignedAtlasResult(
                List<ModuleDescriptor> atlases,
                ModuleDescriptor source,
                List<AtlasMatch> matches,
                List<StudyPlaceCatalog.Place> places,
                String text,
                Bitmap bitmap,
                AtlasMatch preview,
                boolean more,
                VerseRange range,
                String query,
                int offset,
                StudyPlaceCatalog.Place selectedPlace
        ) {
            this.atlases = atlases;
            this.source = source;
            this.matches = matches;
            this.places = places;
            this.text = text;
            this.bitmap = bitmap;
            this.preview = preview;
            this.more = more;
            this.range = range;
            this.query = query;
            this.offset = offset;
            this.selectedPlace = selectedPlace;
        }

        /**
         * Returns a new state focused on place and leaves this one unchanged. Source, bitmap and
         * preview are cleared and matches become empty. The place list is kept whole only when the
         * query is empty and a range is set; otherwise it shrinks to just this place. For example,
         * with query "" and a range set, all places stay. With query "abc", only place remains.
         * query must not be null.
         */
        DesignedAtlasResult withPlace(StudyPlaceCatalog.Place place) {
            return new DesignedAtlasResult(
                    atlases,
                    null,
                    Collections.<AtlasMatch>emptyList(),
                    query.isEmpty() && range != null ? places : Collections.singletonList(place),
                    text,
                    null,
                    null,
                    more,
                    range,
                    query,
                    offset,
                    place
            );
        }
    }

    /**
     * Translation pages plus flags for numbering and source-range availability, the Strong terms
     * and the font scale used.
     */
    private static final class CompareResult {
        final List<TranslationPassage> pages;
        final boolean numberingAvailable;
        final List<StrongTerm> terms;
        final int fontScalePercent;
        final boolean sourceRangeAvailable;

        CompareResult(
                List<TranslationPassage> pages,
                boolean numberingAvailable,
                List<StrongTerm> terms,
                int fontScalePercent,
                boolean sourceRangeAvailable
        ) {
            this.pages = pages;
            this.numberingAvailable = numberingAvailable;
            this.terms = terms;
            this.fontScalePercent = fontScalePercent;
            this.sourceRangeAvailable = sourceRangeAvailable;
        }
    }

    /**
     * One matched word in a verse: its span, the original form, and the dictionary entry and topic
     * it resolved to.
     */
    private static final class LexiconWord {
        final int start;
        final int end;
        final String original;
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final String topic;

        LexiconWord(int start, int end, String original, ModuleDescriptor dictionary, DictionaryEntry entry, String topic) {
            this.start = start;
            this.end = end;
            this.original = original;
            this.dictionary = dictionary;
            this.entry = entry;
            this.topic = topic;
        }
    }

    /**
     * A verse's text with its matched words under integer keys. The map is stored as given.
     */
    private static final class LexiconVerse {
        final VerseRef reference;
        final String text;
        final Map<Integer, LexiconWord> words;

        LexiconVerse(VerseRef reference, String text, Map<Integer, LexiconWord> words) {
            this.reference = reference;
            this.text = text;
            this.words = words;
        }
    }

    /**
     * Lexicon verses with totals for matched words and dictionaries.
     */
    private static final class LexiconResult {
        final List<LexiconVerse> verses;
        final int matchedWordCount;
        final int dictionaryCount;

        LexiconResult(List<LexiconVerse> verses, int matchedWordCount, int dictionaryCount) {
            this.verses = verses;
            this.matchedWordCount = matchedWordCount;
            this.dictionaryCount = dictionaryCount;
        }
    }

    /**
     * One module's lines, with completeness and copyable text worked out once in the constructor.
     */
    private static final class TranslationPassage {
        final ModuleDescriptor module;
        final List<TranslationLine> lines;
        final boolean complete;
        final String copyText;

        /**
         * complete ends up true only when lines is non-empty and every line has both a verse and
         * markup. Lines without them are skipped in copyText, so an incomplete passage still
         * copies whatever text is present.
         */
        TranslationPassage(ModuleDescriptor module, List<TranslationLine> lines) {
            this.module = module;
            this.lines = lines;
            boolean full = !lines.isEmpty();
            StringBuilder copy = new StringBuilder();
            // Compares only the first and last line's chapters, which assumes the lines are in
            // reading order. For example, 3:16 followed by 4:1 counts as spanning chapters.
            boolean spansChapters = lines.size() > 1
                    && lines.get(0).reference.getChapter() != lines.get(lines.size() - 1).reference.getChapter();
            for (TranslationLine line : lines) {
                if (line.verse == null || line.markup == null) {
                    full = false;
                    continue;
                }
                // A newline is added only between lines that were actually appended, so the text
                // has no leading newline even when earlier lines were skipped.
                if (copy.length() > 0) copy.append('\n');
                // A single line is copied with no number. With several lines each gets "verse "
                // or, across chapters, "chapter:verse ". For example, that gives "3:16 text\n4:1
                // text". The test uses the full list size, skipped lines included.
                if (lines.size() > 1) {
                    if (spansChapters) copy.append(line.reference.getChapter()).append(':');
                    copy.append(line.reference.getVerse()).append(' ');
                }
                copy.append(line.markup.getVisibleText());
            }
            complete = full;
            copyText = copy.toString();
        }
    }

    /**
     * Places visible children left to right and starts a new row when the next child would not fit
     * the padded width. The row rule is the same in onMeasure and onLayout, so the rows that are
     * measured are the rows that are laid out.
     */
    private static final class VerseFlowLayout extends ViewGroup {
        private int verticalSpacing;
        private int horizontalSpacing;

        VerseFlowLayout(Context context) {
            super(context);
        }

        void setHorizontalSpacing(int value) {
            // Negative spacing is clamped to 0. requestLayout makes the new value take effect on
            // the next measure and layout.
            horizontalSpacing = Math.max(0, value);
            requestLayout();
        }

        void setVerticalSpacing(int value) {
            verticalSpacing = Math.max(0, value);
            requestLayout();
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
            return new ViewGroup.MarginLayoutParams(layoutParams);
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
            return layoutParams instanceof ViewGroup.MarginLayoutParams;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the spec size whatever the mode. If the size is 0, availableWidth is 0 and
            // every child after the first starts its own row.
            int widthLimit = MeasureSpec.getSize(widthMeasureSpec);
            int availableWidth = Math.max(0, widthLimit - getPaddingLeft() - getPaddingRight());
            int translateLineWidth = 0;
            int lineHeight = 0;
            int height = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // GONE children take no space and do not count toward row breaks, matching the
                // skip in onLayout.
                if (child.getVisibility() == GONE) continue;
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth()
                        + layoutParams.leftMargin
                        + layoutParams.rightMargin;
                int childHeight = child.getMeasuredHeight()
                        + layoutParams.topMargin
                        + layoutParams.bottomMargin;
                // A row breaks only once it already holds a child, so a child wider than the row
                // still gets a row to itself. The running width includes the spacing after the
                // previous child. For example, with width 300, spacing 8 and children 100 wide,
                // the widths run 108 and then 216, and the third child breaks because 216 + 100 >
                // 300.
                if (translateLineWidth > 0 && translateLineWidth + childWidth > availableWidth) {
                    height += lineHeight + verticalSpacing;
                    translateLineWidth = 0;
                    lineHeight = 0;
                }
                translateLineWidth += childWidth + horizontalSpacing;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // The last row's height is added here because the loop adds a row's height only when
            // the next row starts. With no visible children, the height is the padding alone.
            height += lineHeight + getPaddingTop() + getPaddingBottom();
            // The width always resolves from the full spec size and not from the widest row, so
            // the view fills the width it is offered.
            setMeasuredDimension(
                    resolveSize(widthLimit, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec)
            );
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int availableWidth = Math.max(0, right - left - getPaddingLeft() - getPaddingRight());
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int lineHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth()
                        + layoutParams.leftMargin
                        + layoutParams.rightMargin;
                int childHeight = child.getMeasuredHeight()
                        + layoutParams.topMargin
                        + layoutParams.bottomMargin;
                // x minus the left padding equals the running width in onMeasure, spacing
                // included, so breaks fall at the same children. A change to either rule must be
                // made in both methods.
                if (x > getPaddingLeft() && x - getPaddingLeft() + childWidth > availableWidth) {
                    x = getPaddingLeft();
                    y += lineHeight + verticalSpacing;
                    lineHeight = 0;
                }
                // Margins shift the child within its slot. The child is placed at its measured
                // size with no stretching to row height.
                int childLeft = x + layoutParams.leftMargin;
                int childTop = y + layoutParams.topMargin;
                child.layout(
                        childLeft,
                        childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight()
                );
                x += childWidth + horizontalSpacing;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
    }

    private View centeredContent(View child, int wide) {
        return child;
    }
}
