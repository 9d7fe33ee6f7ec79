/*
 * Builds the Bible reader screen and holds its state. create() records the activity, services and
 * generation, then restores the module and position, preferring a theme viewport over a study
 * return position. It moves parallel reading between the phone's comparison column and the
 * tablet's Bible panels, builds the view tree, starts loading, and on tablets re-parents the
 * header and stage into a panel grid. Scroll events are debounced to persist the offset and merged
 * into one per-frame update of the visible chapter and adjacent-chapter loading. Deferred work
 * checks activity.isCurrent(generation) first, so callbacks from a replaced screen do nothing.
 */
package com.ixvitor.bible.bible.ui;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.layout.AdaptiveLayoutPolicy;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ExactVerseSelection;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderScreen {

    private static final int MAX_LOADED_CHAPTERS = 3;
    private static final int MAX_PHONE_PARALLEL_CHAPTERS = 9;
    private static final long READING_TIME_TICK_MS = 15_000L;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long READING_TIME_IDLE_TIMEOUT_MS = 5L * 60L * 1000L;
    private static final long CHAPTER_READ_MIN_EXPOSURE_MS = 15_000L;
    /**
     * Debounce delay for saving the scroll offset. Each scroll event cancels and re-posts the
     * save, so it runs only once scrolling has been still for 180 ms.
     */
    private static final long READER_SCROLL_STATE_SAVE_DELAY_MS = 180L;
    private static final int TABLET_NAV_RAIL_WIDTH_DP = 78;
    private static final int TABLET_PARALLEL_COLUMN_MIN_WIDTH_DP = 320;
    private static final String CORNER_HEIGHT_RATIO_KEY = "tablet-split:corner-height";
    private static final String CORNER_WIDTH_RATIO_KEY = "tablet-split:corner-width";

    private BibleActivity activity;
    private BibleServices services;
    /**
     * Passed to activity.isCurrent in the deferred runnables and the cross-reference supplier, so
     * work queued by an outdated screen is ignored.
     */
    private long generation;
    /**
     * These counters are volatile, so a value written on one thread is seen by reads on another.
     */
    private volatile int navigationRequest;
    private volatile int syncPositionRequest;
    private volatile int streamGeneration;

    private String moduleId;
    private VerseRef position;
    private Bundle themePaneViewports;
    private ReaderStudyReturnPosition studyReturnPosition;
    private VerseCrossReferenceIndicators crossReferenceIndicators;

    /**
     * Every list field starts as Collections.emptyList(), which cannot be modified, so these
     * fields must be replaced with new lists rather than added to.
     */
    private List<ModuleDescriptor> bibleModules = Collections.emptyList();
    private List<Book> books = Collections.emptyList();
    private List<Integer> chapters = Collections.emptyList();
    private List<Verse> verses = Collections.emptyList();
    private List<ChapterHeading> headings = Collections.emptyList();
    private List<VerseAnnotation> annotations = Collections.emptyList();
    private final Map<Long, List<VerseAnnotation>> annotationChapters = new HashMap<>();
    private List<JSONObject> importedWordMarks = Collections.emptyList();
    private final Set<SelectionRow> paintedSelectionRows = new HashSet<>();
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    private List<BookmarkCategory> bookmarkCategories = Collections.emptyList();
    private List<JSONObject> importedBookmarkSets = Collections.emptyList();
    private int visibleBookNumber = -1;
    private int visibleChapterNumber = -1;
    private final ExactVerseSelection individuallySelectedVerses = new ExactVerseSelection();
    private VerseRef selectionAnchor;
    private VerseRef selectionFocus;
    private boolean selectionGestureInProgress;
    private final Map<BibleReaderScrollView, SelectionSurface> selectionSurfaces = new HashMap<>();
    private SelectionSurface selectionSurface;
    /**
     * Weak keys let an entry drop out once its TextView is no longer referenced elsewhere, so the
     * stored int[] mapping does not keep discarded views alive.
     */
    private final Map<TextView, int[]> selectionTextMappings = new WeakHashMap<>();
    private WordSelection wordSelection;
    private int selectionInlineEssentials = 3;
    /**
     * A LinkedHashSet keeps action ids in insertion order and ignores duplicates.
     */
    private final Set<String> visibleSelectionActionIds =
            new LinkedHashSet<>();
    private LinearLayout screen;
    private View readerHeader;
    private LinearLayout root;
    private View rootTopGap;
    private LinearLayout controls;
    private LinearLayout readerToolbar;
    private LinearLayout readerShortcutActionRow;
    private LinearLayout readerShortcutButtons;
    private List<ReaderToolbarShortcuts.Shortcut> pinnedReaderShortcuts =
            Collections.emptyList();
    private boolean focusMode;
    private VerseRef focusAnchor;
    private ReaderAppearanceWidget appearanceWidget;
    private ImportedReaderStyle importedReaderStyle;
    private WorkspaceTabStrip phoneWorkspaceTabsScroller;
    private LinearLayout chapterSelector;
    private TextView chapterSelectorLabel;
    private LinearLayout translationSelector;
    private TextView status;
    private BibleReaderScrollView readerScroll;
    private ReaderSelectionHost readerViewport;
    private ReaderSelectionHost parallelViewport;
    private BibleReaderScrollView parallelScroll;
    private LinearLayout versesContainer;
    private LinearLayout readerStage;
    private boolean tabletLayout;
    private LinearLayout tabletSplit;
    private boolean tabletStrongAvailable;
    private LinearLayout tabletPanelGrid;
    private WorkspaceTabStrip tabletWorkspaceTabs;
    private LinearLayout tabletReaderActions;
    private String focusedTabletPaneId;
    private String scrollDriverPaneId;
    private final ArrayList<View> tabletPanelCells = new ArrayList<>();
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    private int tabletPanelLayoutMode;
    /**
     * Compared with effectiveTabletLayout in the grid's layout listener; any difference makes the
     * grid be rearranged.
     */
    private int renderedTabletLayoutMode = -1;
    private View cornerResizeHandle;
    /**
     * The default ratios below are replaced from the activity in create(); the corner ratios keep
     * their defaults there.
     */
    private float tabletColumnRatio = 0.50F;
    private float tabletRowRatio = 0.50F;
    private float cornerWidthRatio = 0.42F;
    private float cornerHeightRatio = 0.46F;
    private boolean cornerPaneResizing;
    private float cornerResizeStartX;
    private float cornerResizeStartY;
    private int cornerResizeStartWidth;
    private int cornerResizeStartHeight;
    private boolean parallelSplitHorizontal;
    private boolean parallelEnabled;
    private String parallelModuleId;
    private int parallelOrientation;
    private LinearLayout parallelContent;
    private final ArrayList<ParallelChapterBlock> parallelChapterBlocks =
            new ArrayList<>();
    private VerseRef navigationCenterReference;
    private ModuleDescriptor currentDescriptor;
    private ModuleDescriptor parallelDescriptor;
    private Book parallelCurrentBook;
    private boolean applyingPhoneSync;
    private boolean applyingTabletSync;
    private VerseRef lastPhoneSyncedSecondaryReference;
    private VerseRef lastReaderContextSyncReference;
    private String lastReaderContextSyncModule;
    private boolean lastReaderContextSyncEnabled;
    private boolean strongDisplayLoading;
    private boolean primaryStrongAvailable;
    private boolean parallelStrongAvailable;
    private long strongDefinitionRequest;
    private int strongLoadingTotal;
    private StrongDisplayButton strongDisplayButton;
    private final Set<String> strongLoadingTopics = new HashSet<>();
    private final Set<String> modulesWithObservedStrong = new HashSet<>();
    private final Set<String> pendingStrongChecks = new HashSet<>();
    private TextView selectionCountView;
    private View controlsGap;
    private final Map<String, String> originalStrongTerms = new HashMap<>();
    private final Set<String> requestedOriginalStrongTopics = new HashSet<>();
    private final LinkedHashMap<String, String> queuedOriginalStrongTopics =
            new LinkedHashMap<>();
    /**
     * Bound to the main looper, so lookups posted here run on the UI thread.
     */
    private final Handler originalStrongLookupHandler = new Handler(Looper.getMainLooper());
    private boolean originalStrongLookupScheduled;
    private boolean originalStrongLookupInFlight;
    private boolean loadingPrevious;
    private boolean loadingNext;
    private boolean hasAdjacentPrefetchScroll;
    private int lastAdjacentPrefetchScrollY;
    private int lastAdjacentPrefetchContentHeight;
    private final List<Runnable> pendingAdjacentChapterUpdates = new ArrayList<>();
    private int regularStatusVisibility = View.VISIBLE;
    private int regularControlsVisibility = View.GONE;
    private boolean loadingParallelPrevious;
    private boolean loadingParallelNext;
    private boolean reachedParallelBeginning;
    private boolean reachedParallelEnd;
    private VerseRef parallelLoadedFrom;
    private VerseRef parallelLoadedThrough;
    // Request counters for the comparison column, kept apart from the primary reader's.
    private int parallelRequest;
    private int parallelPreviousRequest;
    private int parallelNextRequest;
    private boolean reachedBeginning;
    private boolean reachedEnd;
    private Book book;
    private List<Book> parallelBooks = Collections.emptyList();
    private int lastParallelBook = -1;
    private int lastParallelChapter = -1;
    private boolean phoneParallelHeaderActive;
    private View activeSelectionToolbar;
    private VerseRef activeSelectionToolbarRef;
    private ReaderSelectionHost activeSelectionHost;
    private String lastParallelLoadFailureKey;
    private String lastParallelSyncFailureKey;
    private final Map<VerseRef, TextView> verseTextViews = new HashMap<>();
    private final Map<VerseRef, LinearLayout> verseRows = new HashMap<>();
    private final Map<VerseRef, LinearLayout> verseParents = new HashMap<>();
    /**
     * Both handlers post to the main thread. The scroll-state handler carries only the debounced
     * persistReaderScrollState.
     */
    private final Handler readingMetricsHandler = new Handler(Looper.getMainLooper());
    private final Handler readerScrollStateHandler = new Handler(Looper.getMainLooper());
    /**
     * Saves currentChapterScrollOffset() into the activity. It runs only while the activity, the
     * scroll view and this screen's generation are all still current.
     */
    private final Runnable persistReaderScrollState = () -> {
        if (activity != null && readerScroll != null && activity.isCurrent(generation))
            activity.setReaderScrollY(currentChapterScrollOffset());
    };
    /**
     * Set while readerScrollFrame is posted, so any number of scroll events in one frame queue
     * only one run.
     */
    private boolean scrollFrameQueued;
    /**
     * Gathers whether any event since the last frame moved more than 2dp. It is read and cleared
     * by readerScrollFrame.
     */
    private boolean pendingReaderScrollMoved;
    /**
     * Per-frame scroll handler. The queued flag is cleared first, so a later scroll event can
     * queue a new frame even if this one returns early.
     */
    private final Runnable readerScrollFrame = () -> {
        scrollFrameQueued = false;
        // While centering or rebasing, the frame exits before reading the moved flag, so a pending
        // movement carries over to the next frame that does run.
        if (activity == null || readerScroll == null
                || !activity.isCurrent(generation)
                || readerScroll.isCentering()
                || readerScroll.isRebasingContent()) return;
        // The flag is read and reset together, so one movement triggers interaction tracking only
        // once.
        boolean movedThisFrame = pendingReaderScrollMoved;
        pendingReaderScrollMoved = false;
        if (movedThisFrame) {
            noteReaderInteraction(false);
            // Scrolling the primary reader makes it the active pane unless a sync is moving it.
            if (!tabletLayout && !applyingPhoneSync) activatePrimaryReaderHeader();
            if (tabletLayout && !applyingTabletSync) activatePrimaryReaderHeader();
        }
        // These run on every frame that gets this far, including frames with only sub-threshold
        // movement.
        updateVisibleChapter();
        maybeLoadAdjacentChapters();
    };
    private String readingExposureKey;
    private String lastRecordedReadingKey;
    private int readingTimeBookNumber;
    private long readingTimeCheckpointElapsed;
    private long readingTimeLastInteractionElapsed;
    private Runnable pendingReadingTimeTick;
    private Runnable pendingReadingExposure;
    private Runnable pendingReaderDisplay;
    private Drawable locationHighlightDrawable;
    private Drawable locationHighlightOriginalBackground;
    private LinearLayout locationHighlightRow;
    private ValueAnimator locationHighlightAnimator;
    private Runnable pendingReaderRender;
    private Runnable pendingTabletSync;
    private VerseRef pendingTabletSyncReference;
    private ParallelScrollAnchor latestSecondaryScrollAnchor;
    private int pendingPrimarySyncRequest;
    private VerseRef pendingPrimarySyncChapter;
    private int pendingPrimarySyncNavigation;
    private boolean selectionMode;
    private boolean selectionBookmarkInline;
    private boolean selectionCopyInline;
    private boolean selectionShareInline;
    private boolean selectionCarnetInline;
    private boolean selectionReferencesInline;
    private boolean selectionVisible;
    private String activeTabletPaneId;
    private String activeTabletModuleId;
    private Book activeTabletBook;
    private VerseRef activeTabletReference;
    private Runnable pendingVisibleVerseUpdate;
    private ModuleDescriptor pendingVisibleVerseUpdateDescriptor;
    private String pendingVisibleVerseUpdateModule;
    private VerseRef pendingVisibleVerseUpdateReference;

    /**
     * One loaded chapter. Null verse or heading lists become empty lists, while markups is stored
     * as given. The view and the annotation, word-mark and original-form data are filled in after
     * construction.
     */
    private static final class ChapterPage {
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        final List<VerseMarkup> markups;
        LinearLayout view;
        List<VerseAnnotation> annotations = Collections.emptyList();
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String, String> originalForms = Collections.emptyMap();
        boolean hasStrongNumbers;

        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings,
                List<VerseMarkup> markups) {
            this.ref = ref;
            this.verses = verses != null ? verses : Collections.emptyList();
            this.headings = headings != null ? headings : Collections.emptyList();
            this.markups = markups;
        }
    }

    /**
     * Pairs one scroll view with its selection host. The rows map keeps verse rows in insertion
     * order, and annotationRequest is volatile so request checks across threads see the latest
     * value.
     */
    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<>();
        List<VerseAnnotation> annotations = Collections.emptyList();
        Book book;
        String moduleId;
        ModuleDescriptor descriptor;
        volatile int annotationRequest;
        boolean annotationsLoaded;
        boolean loadingAnnotations;
        Runnable pendingRender;

        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll = scroll;
            this.host = host;
        }
    }

    /**
     * A word-level selection inside one verse. anchorStart and anchorEnd keep the first selected
     * range, while start and end can change. attach() rebinds the view, source text and index
     * mapping but keeps the range, and a null source becomes an empty string in both places.
     */
    private static final class WordSelection {
        TextView view;
        String sourceText;
        int[] displayToSource;
        final int anchorStart;
        final int anchorEnd;
        final VerseRef reference;
        int start;
        int end;
        final ArrayList<Object> highlightSpans = new ArrayList<>();

        WordSelection(VerseRef reference, TextView view, String source,
                int[] displayToSource, int start, int end) {
            this.reference = reference;
            this.view = view;
            this.sourceText = source == null ? "" : source;
            this.displayToSource = displayToSource;
            anchorStart = start;
            anchorEnd = end;
            this.start = start;
            this.end = end;
        }

        void attach(TextView view, String source, int[] displayToSource) {
            this.view = view;
            this.sourceText = source == null ? "" : source;
            this.displayToSource = displayToSource;
        }
    }

    /**
     * Builds the screen and returns its root: screen on phones, tabletSplit on tablets. The mode
     * is fixed by screenWidthDp >= 600 at creation time.
     */
    public View create(BibleActivity activity, BibleServices services, long generation) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
        // The supplier lets the indicators check that this screen's generation is still current
        // before acting.
        crossReferenceIndicators = new VerseCrossReferenceIndicators(activity, services,
                () -> activity.isCurrent(generation));
        moduleId = activity.readerModuleId();
        position = activity.readerPosition();
        themePaneViewports = activity.takeThemePaneViewports();
        // The study return position is requested only when there is no theme viewport, because of
        // the conditional expression.
        ReaderStudyReturnPosition themeViewport = activity.takeThemeReaderViewport();
        ReaderStudyReturnPosition returnPosition = themeViewport != null
                ? themeViewport : activity.takeStudyReaderReturnPosition();
        studyReturnPosition = returnPosition;
        // A return position always sets the module. A study return also always sets the position.
        // A theme viewport replaces the position only when it is null or differs in numbering,
        // book or chapter. For example, a saved Genesis 3:10 with a theme at Genesis 3:1 stays at
        // 3:10, but a saved Genesis 4:2 moves to the theme reference.
        if (returnPosition != null) {
            moduleId = returnPosition.moduleId;
            if (themeViewport == null) {
                position = returnPosition.reference;
            } else if (position == null
                    || position.getNumbering() != themeViewport.reference.getNumbering()
                    || position.getBookNumber() != themeViewport.reference.getBookNumber()
                    || position.getChapter() != themeViewport.reference.getChapter()) {
                // Keep the saved reader position when it is already in the theme's chapter.
                position = returnPosition.reference;
            }
        }
        // Taken before the layout branch, so it applies to both phone and tablet layouts.
        navigationCenterReference = activity.directReaderJumpTarget();
        parallelEnabled = activity.parallelReadingEnabled();
        parallelModuleId = activity.parallelModuleId();
        parallelOrientation = activity.parallelOrientation();
        tabletPanelLayoutMode = activity.tabletPanelLayoutMode();
        tabletColumnRatio = activity.tabletColumnRatio();
        tabletRowRatio = activity.tabletRowRatio();
        // screenWidthDp is the current width in dp, so a wide phone in landscape can also get the
        // tablet layout.
        tabletLayout = activity.getResources().getConfiguration().screenWidthDp >= 600;
        if (tabletLayout) {
            // On tablets the phone's parallel column becomes a Bible panel of its own.
            if (parallelEnabled && parallelModuleId != null && activity.tabletParallelPanes().size() < 3) {
                ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
                boolean alreadyOpen = false;
                for (ReaderState.TabletPaneState pane : panes) {
                    if ("bible".equals(pane.getKind()) && parallelModuleId.equals(pane.getModuleId())) {
                        alreadyOpen = true;
                    }
                }
                if (!alreadyOpen) {
                    // The new panel goes first with a random id. Without a position it gets a null
                    // numbering and zeros for book, chapter and verse, and it carries over the
                    // phone's parallel scroll offset.
                    panes.add(0, new ReaderState.TabletPaneState(UUID.randomUUID().toString(), "bible",
                            parallelModuleId,
                            position == null ? null : position.getNumbering(),
                            position == null ? 0 : position.getBookNumber(),
                            position == null ? 0 : position.getChapter(),
                            position == null ? 0 : position.getVerse(), "", null,
                            activity.parallelScrollY()));
                    activity.setTabletParallelPanes(panes);
                }
            }
            // Parallel reading is cleared in the activity and locally even when no pane was added,
            // for example when three panes were already open. The orientation is kept.
            if (parallelEnabled || parallelModuleId != null) {
                activity.setParallelReading(false, null, parallelOrientation);
            }
            parallelEnabled = false;
            parallelModuleId = null;
        } else if (!parallelEnabled && parallelModuleId == null) {
            // On phones the first tablet Bible panel comes back as the parallel column.
            for (ReaderState.TabletPaneState pane : activity.tabletParallelPanes()) {
                if ("bible".equals(pane.getKind()) && pane.getModuleId() != null) {
                    parallelEnabled = true;
                    parallelModuleId = pane.getModuleId();
                    activity.setParallelScrollY(pane.getScrollY());
                    activity.setParallelReading(true, parallelModuleId, parallelOrientation);
                    break;
                }
            }
        }
        // The screen column holds the header and, below it, the reader stage with weight 1. The
        // root column goes inside the scroll view in this order: an 8dp gap, controls, a 12dp gap,
        // status, then the verses container.
        screen = BibleUi.column(activity);
        screen.setBackground(BibleUi.pageBackground(activity));
        readerHeader = buildReaderHeader();
        screen.addView(readerHeader, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root = BibleUi.column(activity);
        BibleUi.pad(activity, root);
        rootTopGap = new View(activity);
        root.addView(rootTopGap, new LinearLayout.LayoutParams(1, BibleUi.dp(activity, 8.0F)));
        controls = BibleUi.column(activity);
        root.addView(controls);
        controlsGap = new View(activity);
        root.addView(controlsGap, new LinearLayout.LayoutParams(1, BibleUi.dp(activity, 12.0F)));
        status = BibleUi.text(activity, AppText.get(R.string.ui_chargement_de_la_bibliotheque_efaeab1),
                15.0F, 0xFF70758D);
        root.addView(status);
        versesContainer = BibleUi.column(activity);
        root.addView(versesContainer);
        readerScroll = createReaderScroll(root);
        // Any layout change of the scroll view reapplies the tablet reading measure.
        readerScroll.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> applyTabletReadingMeasure());
        // Persistence is rescheduled before the centering check, so offsets reached by
        // programmatic centering are still saved, but they do not count as reader movement.
        readerScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            readerScrollStateHandler.removeCallbacks(persistReaderScrollState);
            readerScrollStateHandler.postDelayed(persistReaderScrollState, READER_SCROLL_STATE_SAVE_DELAY_MS);
            if (readerScroll.isCentering()) return;
            // Movements of 2dp or less do not mark the frame as moved, though they still queue a
            // frame.
            if (Math.abs(scrollY - oldScrollY) > BibleUi.dp(activity, 2.0F)) {
                pendingReaderScrollMoved = true;
            }
            // Coalesce scroll events into one update per animation frame.
            if (!scrollFrameQueued) {
                scrollFrameQueued = true;
                readerScroll.postOnAnimation(readerScrollFrame);
            }
        });
        // A touch hands control back to the primary reader: it clears the navigation center and
        // scroll driver and drops applyingPhoneSync, so later frames are treated as user
        // scrolling.
        readerScroll.setOnUserTouch(() -> {
            noteReaderInteraction(true);
            clearNavigationCenter();
            claimScrollDriver(null);
            applyingPhoneSync = false;
            activatePrimaryReaderHeader();
        });
        readerStage = BibleUi.column(activity);
        // Tablet only, and only once the stage has a positive width. The parallel layout is
        // rebuilt only when the horizontal-or-vertical split choice no longer matches
        // useHorizontalParallelSplit().
        readerStage.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (tabletLayout && right > left) {
                applyTabletReadingMeasure();
                if (parallelEnabled && parallelSplitHorizontal != useHorizontalParallelSplit()) {
                    updateParallelLayout();
                }
            }
        });
        readerViewport = new ReaderSelectionHost(activity, readerScroll);
        readerStage.addView(readerViewport, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        screen.addView(readerStage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        // Loading starts after the primary views exist but before the tablet re-parenting below.
        loadInitial();
        if (tabletLayout) {
            tabletSplit = BibleUi.column(activity);
            tabletSplit.setBackground(BibleUi.pageBackground(activity));
            // The header and stage must leave screen before they can be added to tabletSplit,
            // because an Android view can have only one parent.
            screen.removeView(readerHeader);
            screen.removeView(readerStage);
            tabletSplit.addView(readerHeader, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tabletPanelGrid = BibleUi.column(activity);
            // A relayout is posted rather than done inside the layout callback, and only when the
            // width actually changed, cells exist and the effective layout differs from the one
            // last rendered.
            tabletPanelGrid.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                // Re-arrange the panels when a width change switches the effective layout.
                if (right > left && right - left != oldRight - oldLeft && !tabletPanelCells.isEmpty()
                        && effectiveTabletLayout(tabletPanelCells.size()) != renderedTabletLayoutMode) {
                    tabletPanelGrid.post(this::arrangeTabletPanelGrid);
                }
            });
            tabletSplit.addView(tabletPanelGrid, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
            rebuildTabletPanelGrid();
            versesContainer.setTag("no-enter-animation");
            // Posted so the entry animation runs after the scroll view has been laid out.
            readerScroll.post(() -> BibleUi.appearChildren(root));
            return tabletSplit;
        }
        readerScroll.post(() -> BibleUi.appearChildren(root));
        return screen;
    }

    /*
     * Runs the Bible reader screen: a focus mode that hides the header, controls and status bar with
     * short animations, a scroll view that collapses the bottom navigation on vertical drags, and on
     * tablets up to three parallel panes beside the primary reader. The activity owns the list of pane
     * states and the layout mode. Every pane edit copies that list, changes the copy, writes it back,
     * then rebuilds or rearranges the panel grid. Background loads report back only while `generation`
     * is still current and, for navigation, while `navigationRequest` still holds the token taken at
     * launch.
     */

    /**
     * Wraps reader content in a scroll view that asks the activity to collapse the bottom
     * navigation once per vertical drag. It never changes the scroll view's own interception
     * decision.
     */
    private BibleReaderScrollView createReaderScroll(View content) {
        BibleReaderScrollView scroll = new BibleReaderScrollView(activity) {
            private float downX, downY; private boolean collapseRequested;

            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                // Each gesture starts from a fresh down point and a cleared flag, so at most one
                // collapse is requested per gesture.
                if (action == MotionEvent.ACTION_DOWN) { downX = event.getX(); downY = event.getY(); collapseRequested = false; }
                // The superclass decides first, so a collapse is only requested once the scroll
                // view has actually claimed the drag.
                boolean intercept = super.onInterceptTouchEvent(event);
                if (action == MotionEvent.ACTION_MOVE && intercept && !collapseRequested) {
                    float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
                    // The move must pass the touch slop and be more vertical than horizontal. With
                    // a slop of 8 px, a move of dx 3 and dy 20 collapses, while dx 30 and dy 20
                    // does not.
                    if (dy >= ViewConfiguration.get(ReaderScreen.this.activity).getScaledTouchSlop() && dy > dx) {
                        collapseRequested = true; ReaderScreen.this.activity.collapseBottomNavigationAfterReaderScroll();
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) collapseRequested = false;
                return intercept;
            }
        };
        // The label only tells the root scroll view apart from parallel ones in diagnostics.
        scroll.setDiagnosticLabel(content == root ? "principal" : "parallele");
        if (tabletLayout) scroll.enableRebasedFling();
        // Fill-viewport lets a short chapter still span the full height. Disabling clip-to-padding
        // lets content draw into the padding while scrolling.
        scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false); scroll.addView(content); return scroll;
    }

    /**
     * Repeated calls with the same state return at once, so animations are not restarted. Entering
     * focus mode also clears any verse selection.
     */
    public void setFocusMode(boolean enabled, boolean animated) {
        if (focusMode == enabled) return; focusMode = enabled; if (enabled && selectionVisible) clearVerseSelection();
        // Running animations are cancelled first, so a fade from an earlier toggle cannot keep
        // moving a view that is about to be set up again.
        readerHeader.animate().cancel(); controls.animate().cancel(); status.animate().cancel(); versesContainer.animate().cancel();
        if (enabled) {
            rootTopGap.setVisibility(View.GONE); controlsGap.setVisibility(View.GONE);
            // Only views that are visible right now get a fade-out. Views that are already hidden
            // are simply set to GONE.
            boolean hiddenControls = animated && controls.getVisibility() == View.VISIBLE, hiddenStatus = animated && status.getVisibility() == View.VISIBLE;
            if (hiddenControls) {
                controls.setAlpha(1f); controls.setTranslationY(0f); controls.animate().alpha(0f)
                    .translationY(-BibleUi.dp(activity, 18)).setDuration(260).setInterpolator(new DecelerateInterpolator(1.4f))
                    .withEndAction(() -> { if (focusMode) controls.setVisibility(View.GONE); controls.setAlpha(1f); controls.setTranslationY(0f); }).start();
            } else controls.setVisibility(View.GONE);
            if (hiddenStatus) {
                status.setAlpha(1f); status.setTranslationY(0f); status.animate().alpha(0f)
                    .translationY(-BibleUi.dp(activity, 12)).setDuration(220).setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> { if (focusMode) status.setVisibility(View.GONE); status.setAlpha(1f); status.setTranslationY(0f); }).start();
            } else status.setVisibility(View.GONE);
            // The grid is rearranged because hiding the header and controls changes the space the
            // panes get.
            versesContainer.setVisibility(View.VISIBLE); updateTabletPaneLayout();
            if (animated) {
                readerHeader.setVisibility(View.VISIBLE); readerHeader.setAlpha(1f); readerHeader.setTranslationY(0f);
                readerHeader.animate().alpha(0f).translationY(-BibleUi.dp(activity, 44)).setDuration(340)
                    .setInterpolator(new DecelerateInterpolator(1.45f)).withEndAction(() -> { if (focusMode) readerHeader.setVisibility(View.GONE); readerHeader.setAlpha(1f); readerHeader.setTranslationY(0f); }).start();
                // The verses start faint (alpha 0.16), slightly squashed (0.965) and 54 dp lower.
                // After a 45 ms delay they settle over 640 ms, so the text seems to rise into the
                // freed space.
                versesContainer.setAlpha(0.16f); versesContainer.setScaleY(0.965f); versesContainer.setTranslationY(BibleUi.dp(activity, 54));
                versesContainer.animate().alpha(1f).scaleY(1f).translationY(0f).setStartDelay(45).setDuration(640).setInterpolator(new DecelerateInterpolator(1.8f)).start();
            } else { readerHeader.setVisibility(View.GONE); readerHeader.setAlpha(1f); readerHeader.setTranslationY(0f); versesContainer.setAlpha(1f); versesContainer.setScaleY(1f); versesContainer.setTranslationY(0f); }
        } else {
            // The saved regular visibilities are restored here, so controls that were GONE before
            // focus mode stay GONE.
            rootTopGap.setVisibility(View.VISIBLE); controlsGap.setVisibility(View.VISIBLE); controls.setVisibility(regularControlsVisibility); status.setVisibility(regularStatusVisibility);
            // The slide-in runs only when the restored state is visible. Otherwise the view is
            // just reset to full alpha at rest.
            if (animated && regularControlsVisibility == View.VISIBLE) { controls.setAlpha(0f); controls.setTranslationY(-BibleUi.dp(activity, 15)); controls.animate().alpha(1f).translationY(0f).setDuration(290).setInterpolator(new DecelerateInterpolator(1.35f)).start(); }
            else { controls.setAlpha(1f); controls.setTranslationY(0f); }
            if (animated && regularStatusVisibility == View.VISIBLE) { status.setAlpha(0f); status.setTranslationY(-BibleUi.dp(activity, 10)); status.animate().alpha(1f).translationY(0f).setDuration(270).setInterpolator(new DecelerateInterpolator()).start(); }
            else { status.setAlpha(1f); status.setTranslationY(0f); }
            readerHeader.setVisibility(View.VISIBLE); versesContainer.setVisibility(View.VISIBLE); updateTabletPaneLayout();
            if (animated) {
                readerHeader.setAlpha(0f); readerHeader.setTranslationY(-BibleUi.dp(activity, 10)); readerHeader.animate().alpha(1f).translationY(0f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.4f)).start();
                versesContainer.setAlpha(0.94f); versesContainer.setTranslationY(-BibleUi.dp(activity, 7)); versesContainer.animate().alpha(1f).translationY(0f).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
            } else { readerHeader.setAlpha(1f); readerHeader.setTranslationY(0f); versesContainer.setAlpha(1f); versesContainer.setTranslationY(0f); }
        }
    }

    /**
     * Reapplies the hidden layout without animation, for when something else has reset
     * visibilities while focus mode stays on. It does nothing outside focus mode.
     */
    private void applyFocusVisibility() {
        if (!focusMode) return; rootTopGap.setVisibility(View.GONE); controlsGap.setVisibility(View.GONE);
        controls.setVisibility(View.GONE); status.setVisibility(View.GONE); readerHeader.setVisibility(View.GONE);
    }

    /**
     * The grid exists only in tablet layout, so phone layouts skip this safely.
     */
    private void updateTabletPaneLayout() { if (tabletLayout && tabletPanelGrid != null) arrangeTabletPanelGrid(); }

    /**
     * Returns false only when a parallel pane cannot be opened here, so the caller can navigate
     * another way. When the three-pane cap is hit, feedback is shown and true is returned, because
     * the request counts as handled.
     */
    public boolean openCrossReferenceInParallel(String targetModuleId, VerseRef targetRef) {
        if (!tabletLayout || tabletPanelGrid == null || targetModuleId == null || targetRef == null) return false;
        // The list is copied so the activity's list is replaced as a whole rather than changed in
        // place.
        ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
        if (panes.size() >= 3) { activity.feedback(AppText.get(R.string.ui_quatre_panneaux_sont_deja_ouverts_fermez_en_un_pour_ouvrir_2568a96)); return true; }
        panes.add(new ReaderState.TabletPaneState(
            UUID.randomUUID().toString(), "bible", targetModuleId, targetRef.getNumbering(),
            targetRef.getBookNumber(), targetRef.getChapter(), targetRef.getVerse(), "", null, 0));
        // The corner layout only fits a single extra pane; switch to the grid once there are more.
        if (panes.size() >= 2 && tabletPanelLayoutMode == ReaderState.TABLET_LAYOUT_CORNER) {
            tabletPanelLayoutMode = ReaderState.TABLET_LAYOUT_GRID; activity.setTabletPanelLayoutMode(tabletPanelLayoutMode);
        }
        // The new list is stored before the rebuild, because the rebuild reads the panes back from
        // the activity.
        activity.setTabletParallelPanes(panes); rebuildTabletPanelGrid(); return true;
    }

    private void addTabletPane() {
        if (!tabletLayout) return;
        // The cap of three parallel panes plus the primary reader matches the four grid cells.
        if (activity.tabletParallelPanes().size() >= 3) {
            activity.feedback(AppText.get(R.string.ui_quatre_panneaux_sont_deja_ouverts_6760cc8)); return;
        }
        // Choice indexes 0 to 3 map to the kinds bible, lexicon, commentary and map, in that
        // order.
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_ajouter_une_vue_09d31f2),
            new String[] {"Bible", AppText.get(R.string.ui_lexique_95a57ca), AppText.get(R.string.ui_commentaire_bcb916a),
                AppText.get(R.string.ui_carte_geographique_a617125)},
            -1, which -> chooseTabletPaneModule(
                which == 0 ? "bible" : which == 1 ? "lexicon"
                    : which == 2 ? "commentary" : "map"));
    }

    /**
     * Non-negative entries become the new layout mode, and negative entries run an action and
     * return. The sheet is skipped when no parallel pane is open.
     */
    private void showTabletPanelLayoutOptions() {
        if (activity.tabletParallelPanes().isEmpty()) return;
        // Non-negative entries are layout modes; negative entries are actions.
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> modes = new ArrayList<>();
        labels.add(AppText.get(R.string.ui_cote_a_cote_3df26d4)); modes.add(ReaderState.TABLET_LAYOUT_SIDE_BY_SIDE);
        labels.add(AppText.get(R.string.ui_empile_6a426f1)); modes.add(ReaderState.TABLET_LAYOUT_STACKED);
        if (activity.tabletParallelPanes().size() == 1) {
            labels.add(AppText.get(R.string.ui_dans_un_coin_d066017)); modes.add(ReaderState.TABLET_LAYOUT_CORNER);
        } else if (activity.tabletParallelPanes().size() >= 2) {
            labels.add(AppText.get(R.string.ui_grille_2_2_a4bb1c1)); modes.add(ReaderState.TABLET_LAYOUT_GRID);
        }
        TabletParallelPane activePane = activeTabletParallelPane();
        // The pane id is captured when the sheet opens, so "close active view" closes that pane
        // even if another becomes active before the choice is made.
        final String targetPaneId = activePane == null ? null : activePane.getId();
        if (activePane != null) {
            labels.add(AppText.get(R.string.ui_changer_le_type_de_la_vue_active_aa2f91c));
            modes.add(-2);
            labels.add(AppText.get(R.string.ui_fermer_la_vue_active_7f4a6e2));
            modes.add(-3);
        }
        if (hasSecondaryBible()) {
            labels.add(parallelSynchronizationLabel());
            modes.add(-4);
        }
        labels.add(AppText.get(R.string.ui_fermer_la_premiere_version_87f0939));
        modes.add(-1);
        // The current mode is preselected when it is offered. For example, mode 3 with two panes
        // is not in the list, so indexOf gives -1 and the first entry is preselected.
        int selected = modes.indexOf(tabletPanelLayoutMode);
        if (selected < 0) selected = 0;
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_disposition_des_vues_89c3873),
            labels.toArray(new String[0]), selected, which -> {
            if (modes.get(which) == -4) {
                setParallelSynchronization(!activity.parallelSyncEnabled());
                return;
            }
            if (modes.get(which) == -1) {
                closePrimaryTablet();
                return;
            }
            if (modes.get(which) == -2) {
                // `activePane` cannot be null here, because -2 is only added when it exists.
                activePane.chooseKindFromGlobalHeader();
                return;
            }
            if (modes.get(which) == -3) {
                closeTabletPane(targetPaneId);
                return;
            }
            tabletPanelLayoutMode = modes.get(which);
            activity.setTabletPanelLayoutMode(tabletPanelLayoutMode);
            // The arrangement is redone in place without rebuilding the panes, so only cell
            // placement changes and then animates.
            arrangeTabletPanelGrid();
            BibleUi.animateChange(tabletPanelGrid);
        });
    }

    /**
     * Lists matching modules in the background, then on the UI thread offers a picker and adds the
     * chosen module as a new parallel pane.
     */
    private void chooseTabletPaneModule(final String kind) {
        load(() -> {
            List<ModuleDescriptor> list = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                // Only active modules are listed. Lexicons and maps are both dictionaries, told
                // apart only by isBibleAtlas.
                if (!module.isActive()
                    || "bible".equals(kind) && module.getType() != ModuleType.BIBLE
                    || "commentary".equals(kind) && module.getType() != ModuleType.COMMENTARY
                    || "lexicon".equals(kind) && (module.getType() != ModuleType.DICTIONARY || isBibleAtlas(module))
                    || "map".equals(kind) && (module.getType() != ModuleType.DICTIONARY || !isBibleAtlas(module))) continue;
                list.add(module);
            }
            // Sorting by abbreviation, ignoring case, gives a stable picker order.
            list.sort((a, b) -> a.getAbbreviation().compareToIgnoreCase(b.getAbbreviation())); return list;
        }, loaded -> {
            // Results that arrive after the screen session changed are discarded, whether they
            // succeeded or failed.
            if (!activity.isCurrent(generation)) return;
            if (loaded.isEmpty()) {
                activity.feedback("bible".equals(kind) ? AppText.get(R.string.ui_aucune_bible_installee_importez_en_une_depuis_modules_adc3f12)
                    : "lexicon".equals(kind) ? AppText.get(R.string.ui_aucun_lexique_installe_importez_en_un_depuis_modules_05ecec6)
                    : "commentary".equals(kind) ? AppText.get(R.string.ui_aucun_commentaire_installe_importez_en_un_depuis_modules_1be469a)
                    : AppText.get(R.string.ui_aucun_atlas_biblique_installe_importez_en_un_depuis_module_f20e9f7)); return;
            }
            String[] labels = new String[loaded.size()]; int preselected = -1;
            for (int i = 0; i < loaded.size(); i++) {
                ModuleDescriptor module = loaded.get(i);
                String name = ModuleName.displayName(module.getOriginalFilename());
                // The display name is added only when it is non-empty and differs from the
                // abbreviation. Abbreviation "ABC" with name "ABC" shows "ABC", while name "Alpha"
                // shows "ABC — Alpha".
                labels[i] = name.isEmpty() || module.getAbbreviation().equalsIgnoreCase(name) ? module.getAbbreviation() : module.getAbbreviation() + " — " + name;
                // Only Bible pickers preselect the current module. For other kinds the comparison
                // is against null, which never matches.
                if (module.getId().equals("bible".equals(kind) ? moduleId : null)) preselected = i;
            }
            String label = "lexicon".equals(kind) ? AppText.get(R.string.ui_un_lexique_ff501a1) : "commentary".equals(kind) ? AppText.get(R.string.ui_un_commentaire_aa47d44)
                : "map".equals(kind) ? AppText.get(R.string.ui_un_atlas_biblique_0da9ea2) : AppText.get(R.string.ui_une_bible_1f29295);
            BibleChoiceSheet.showModules(activity, AppText.get(R.string.ui_choisir_482c60f) + label, labels, loaded, preselected,
                "bible".equals(kind), index -> {
                // Bible and commentary panes open at the reader's current position. Lexicon and
                // map panes get a null numbering and zero coordinates.
                ModuleDescriptor chosen = loaded.get(index); boolean syncPosition = "bible".equals(kind) || "commentary".equals(kind);
                ReaderState.TabletPaneState pane = new ReaderState.TabletPaneState(UUID.randomUUID().toString(), kind, chosen.getId(),
                    syncPosition && position != null ? position.getNumbering() : null,
                    syncPosition && position != null ? position.getBookNumber() : 0,
                    syncPosition && position != null ? position.getChapter() : 0,
                    syncPosition && position != null ? position.getVerse() : 0, "", null, 0);
                ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
                // The cap is checked again because panes may have been added while the picker was
                // open.
                if (panes.size() >= 3) { activity.feedback(AppText.get(R.string.ui_quatre_panneaux_sont_deja_ouverts_6760cc8)); return; }
                panes.add(pane);
                if (panes.size() >= 2 && tabletPanelLayoutMode == ReaderState.TABLET_LAYOUT_CORNER) {
                    tabletPanelLayoutMode = ReaderState.TABLET_LAYOUT_GRID; activity.setTabletPanelLayoutMode(tabletPanelLayoutMode);
                }
                // The grid briefly drops to 0.84 alpha and fades back in, to mark the change.
                activity.setTabletParallelPanes(panes); rebuildTabletPanelGrid(); tabletPanelGrid.setAlpha(0.84f);
                tabletPanelGrid.animate().alpha(1f).setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
            });
        }, error -> { if (activity.isCurrent(generation)) activity.feedback(AppText.get(R.string.ui_la_liste_des_modules_na_pas_pu_etre_chargee_311ca7f)); });
    }

    /**
     * A dictionary counts as an atlas when a metadata key "type", in any case, has the value
     * "atlas" after trimming, also in any case.
     */
    private boolean isBibleAtlas(ModuleDescriptor module) {
        if (module == null || ModuleType.DICTIONARY != module.getType()) return false;
        for (Map.Entry<String, String> entry : module.getMetadata().entrySet())
            if ("type".equalsIgnoreCase(entry.getKey()) && "atlas".equalsIgnoreCase(entry.getValue().trim())) return true;
        return false;
    }

    /**
     * Replaces the stored state of the pane with the same id. Nothing is written when no pane
     * matches. If the active pane is no longer a Bible, the global header goes back to the primary
     * reader.
     */
    private void saveTabletPaneState(ReaderState.TabletPaneState updatedPane) {
        ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
        for (int i = 0; i < panes.size(); i++) if (panes.get(i).getId().equals(updatedPane.getId())) {
            panes.set(i, updatedPane); activity.setTabletParallelPanes(panes);
            if (updatedPane.getId().equals(activeTabletPaneId) && !"bible".equals(updatedPane.getKind())) {
                activatePrimaryReaderHeader(); break;
            }
            break;
        }
    }

    /**
     * Closing the primary version promotes the first parallel Bible pane into the primary reader.
     * Without one, the layout is restored and the user is told to open another Bible first.
     */
    private void closePrimaryTablet() {
        ReaderState.TabletPaneState fallback = null;
        for (ReaderState.TabletPaneState pane : activity.tabletParallelPanes()) if ("bible".equals(pane.getKind())) { fallback = pane; break; }
        if (fallback == null) {
            arrangeTabletPanelGrid(); activity.feedback(AppText.get(R.string.ui_ouvrez_une_autre_bible_pour_fermer_la_premiere_version_04d5a85)); return;
        }
        // A position is used only when numbering, book and chapter are valid. The verse is raised
        // to at least 1, so a stored verse 0 opens at verse 1.
        ReaderState.TabletPaneState closingPane = fallback; VerseRef fallbackPosition = closingPane.getNumbering() == null || closingPane.getBookNumber() <= 0
            || closingPane.getChapter() <= 0 ? null : new VerseRef(closingPane.getNumbering(), closingPane.getBookNumber(), closingPane.getChapter(), Math.max(1, closingPane.getVerse()));
        // A later navigation bumps `navigationRequest`, which makes this load's guard false so its
        // result is not delivered.
        final int request = ++navigationRequest;
        services.executeIfCurrent(() -> activity.isCurrent(generation) && request == navigationRequest, () -> {
            ModuleDescriptor module = services.catalog().get(closingPane.getModuleId());
            if (module == null) throw new IOException(AppText.get(R.string.ui_version_indisponible_acf7716));
            // With no usable stored position, the module opens at its own initial position.
            return fallbackPosition == null ? loadInitialFor(module) : loadAt(bibleModules, module, services.modules().books(module.getId()), fallbackPosition);
        }, result -> {
            if (!activity.isCurrent(generation)) return;
            ArrayList<ReaderState.TabletPaneState> remaining = new ArrayList<>(activity.tabletParallelPanes());
            // The promoted pane is removed only after its module has loaded, so a failed load
            // leaves all panes in place.
            remaining.removeIf(pane -> pane.getId().equals(closingPane.getId()));
            // The promoted pane's scroll offset is passed on, so the reader keeps the place that
            // pane showed.
            activity.setTabletParallelPanes(remaining); activatePrimaryReaderHeader(); display(result, Integer.valueOf(closingPane.getScrollY())); rebuildTabletPanelGrid();
        }, error -> { arrangeTabletPanelGrid(); activity.feedback(AppText.get(R.string.ui_la_version_restante_na_pas_pu_etre_ouverte_d364567)); });
    }

    /**
     * Cell 0 is the primary reader, and cell i is parallel pane i - 1. Returns false for a cell
     * not in the grid or with no matching pane.
     */
    private boolean closeTabletSide(View cell) {
        int index = tabletPanelCells.indexOf(cell);
        if (index == 0) { closePrimaryTablet(); return true; }
        if (index > 0 && index - 1 < activity.tabletParallelPanes().size()) {
            closeTabletPane(activity.tabletParallelPanes().get(index - 1).getId()); return true;
        }
        return false;
    }

    private void closeTabletPane(String paneId) {
        // Scroll-driver and header ownership are released before the pane is destroyed, so neither
        // is left pointing at a removed pane.
        if (paneId != null && paneId.equals(scrollDriverPaneId)) claimScrollDriver(null);
        if (paneId != null && paneId.equals(activeTabletPaneId)) activatePrimaryReaderHeader();
        for (TabletParallelPane pane : tabletParallelPanes) if (pane.getId().equals(paneId)) pane.destroy();
        ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
        // Grid mode is offered only with two or more panes, so with one or none left it falls back
        // to mode 0.
        panes.removeIf(pane -> pane.getId().equals(paneId)); if (panes.size() <= 1 && tabletPanelLayoutMode == ReaderState.TABLET_LAYOUT_GRID) {
            tabletPanelLayoutMode = ReaderState.TABLET_LAYOUT_SIDE_BY_SIDE; activity.setTabletPanelLayoutMode(tabletPanelLayoutMode);
        }
        // The grid dips to 0.9 alpha and fades back over 210 ms after the rebuild.
        activity.setTabletParallelPanes(panes); rebuildTabletPanelGrid(); tabletPanelGrid.setAlpha(0.9f);
        tabletPanelGrid.animate().alpha(1f).setDuration(210).setInterpolator(new DecelerateInterpolator()).start();
    }

    /*
     * Builds and arranges the tablet reader's panel area: the primary reader stage plus any parallel
     * panes. The panes can sit side by side, be stacked, form a two-row grid, or have one pane float
     * in a corner. rebuildTabletPanelGrid destroys and recreates the panes and their cells, then
     * arrangeTabletPanelGrid chooses a layout from the mode and the number of visible cells and passes
     * the cells to the add helpers. Those helpers insert draggable dividers whose ratios are saved
     * through the activity, under keys built from the identities of the two neighbouring cells. The
     * corner layout keeps its own width and height ratios, which a touch handle changes and which are
     * saved when the drag ends.
     */

    private void rebuildTabletPanelGrid() {
        if (!tabletLayout || tabletPanelGrid == null) return;
        // Panes are destroyed before the lists are cleared, so every old pane receives destroy
        // exactly once before new ones replace it.
        for (TabletParallelPane pane : tabletParallelPanes) pane.destroy();
        tabletParallelPanes.clear();
        tabletPanelCells.clear();
        tabletPanelGrid.removeAllViews();
        // readerStage is reused across rebuilds; it has to leave its old primary frame before it
        // can be added to the new one, because a view can have only one parent.
        detachFromParent(readerStage);
        // Strong availability is reset here and later reported again by the panes through the
        // updateTabletStrongAvailability callback.
        tabletStrongAvailable = false;
        updateStrongButton();
        FrameLayout primary = new FrameLayout(activity);
        primary.setBackground(BibleUi.rounded(activity, -131585, 24f));
        primary.setClipToOutline(true);
        primary.addView(readerStage, new FrameLayout.LayoutParams(-1, -1));
        tabletPanelCells.add(primary);
        // Each stored pane state becomes one pane and one cell, in the same order, and the cell is
        // appended after the reader cell.
        for (ReaderState.TabletPaneState state : activity.tabletParallelPanes()) {
            TabletParallelPane pane = new TabletParallelPane(activity, services, this, generation, state, position, book,
                    updated -> saveTabletPaneState(updated), this::closeTabletPane,
                    (anchor, paneBook) -> onTabletPaneVerseChanged(state.getId(), anchor, paneBook),
                    (view, ref, paneBook, longPress) -> selectVerseAtView(view, ref, longPress), this::updateTabletStrongAvailability,
                    this::activateTabletParallelHeader);
            // A saved return position is applied to the matching pane, and that pane is marked
            // active when its id equals the bundle's "active" value.
            if (themePaneViewports != null) {
                pane.setThemeReturnPosition(ReaderStudyReturnPosition.restore(
                        themePaneViewports.getBundle(state.getId())), state.getId().equals(themePaneViewports.getString("active")));
                themePaneViewports.remove(state.getId());
            }
            tabletParallelPanes.add(pane);
            tabletPanelCells.add(pane.create());
        }
        arrangeTabletPanelGrid();
        // The scroll driver and the last synced reference are cleared because the old panes are
        // gone; a sync is then scheduled for whatever the reader currently shows, if anything.
        claimScrollDriver(null);
        lastReaderContextSyncReference = null;
        VerseRef visible = currentVisibleReference();
        if (visible != null) scheduleReaderContextSync(visible);
    }

    private void arrangeTabletPanelGrid() {
        if (tabletPanelGrid == null || tabletPanelCells.isEmpty()) return;
        tabletPanelGrid.removeAllViews();
        ArrayList<View> visible = new ArrayList<>();
        if (focusMode) {
            // Cell index is the pane index plus one, since cell 0 is the reader; for example, a
            // focused id that matches the second pane (i = 1) selects cell 2.
            int focusedCellIndex = 0;
            if (focusedTabletPaneId != null) {
                for (int i = 0; i < tabletParallelPanes.size(); i++) {
                    if (focusedTabletPaneId.equals(tabletParallelPanes.get(i).getId())) {
                        focusedCellIndex = i + 1;
                        break;
                    }
                }
            }
            // The Math.min clamp keeps the index inside tabletPanelCells even if the two lists
            // differ in length.
            visible.add(tabletPanelCells.get(Math.min(focusedCellIndex, tabletPanelCells.size() - 1)));
        } else {
            visible.addAll(tabletPanelCells);
        }
        int count = visible.size();
        int mode = effectiveTabletLayout(count);
        renderedTabletLayoutMode = mode;
        // The corner layout needs exactly two visible cells; with any other count mode 3 falls
        // through to the side-by-side branch.
        if (mode == ReaderState.TABLET_LAYOUT_CORNER && count == 2) {
            addPanelsInCorner(visible.get(0), visible.get(1));
        } else if (mode == ReaderState.TABLET_LAYOUT_GRID && count >= 3) {
            tabletPanelGrid.setOrientation(LinearLayout.VERTICAL);
            // The row split is loaded from its own fixed key and falls back to tabletRowRatio; the
            // first row gets yRatio of the height and the second row gets the rest.
            float yRatio = activity.tabletPanelSplitRatio("tablet-split:y:grid-rows", tabletRowRatio);
            addGridRow(tabletPanelGrid, visible.subList(0, 2), yRatio);
            View rowDivider = createSplitDivider(false);
            tabletPanelGrid.addView(rowDivider, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 24f)));
            // The second row holds the third cell alone when there are three cells, and the third
            // and fourth otherwise.
            addGridRow(tabletPanelGrid, count == 3 ? visible.subList(2, 3) : visible.subList(2, 4), 1f - yRatio);
            // Children at this point are the first row, the divider and the second row, so child 2
            // is the second row and the divider's first view is the child just before it.
            wireTabletDivider(tabletPanelGrid, rowDivider, tabletPanelGrid.getChildAt(2), false,
                    "tablet-split:y:grid-rows", yRatio);
        } else if (mode == ReaderState.TABLET_LAYOUT_STACKED) {
            tabletPanelGrid.setOrientation(LinearLayout.VERTICAL);
            addPanelsStacked(tabletPanelGrid, visible);
        } else {
            tabletPanelGrid.setOrientation(LinearLayout.VERTICAL);
            addPanelsSideBySide(tabletPanelGrid, visible);
        }
    }

    private int effectiveTabletLayout(int count) {
        // Only mode 0 with at least two cells is reconsidered; every other case returns the
        // configured mode unchanged.
        if (tabletPanelLayoutMode != ReaderState.TABLET_LAYOUT_SIDE_BY_SIDE || count < 2) return tabletPanelLayoutMode;
        // The grid's measured width is converted from pixels to dp; before the first layout it is
        // still 0, so the activity's content width is used instead.
        int gridWidth = tabletPanelGrid != null && tabletPanelGrid.getWidth() > 0
                ? Math.round(tabletPanelGrid.getWidth() / activity.getResources().getDisplayMetrics().density)
                : activity.contentWidthDp();
        // 12 dp per gap between cells is subtracted before asking the policy how many 300 dp
        // columns fit, at most 4, with the current font scale taken into account.
        int columns = AdaptiveLayoutPolicy.columns(gridWidth - ((count - 1) * 12),
                300,
                4,
                activity.getResources().getConfiguration().fontScale, 0);
        if (columns >= count) return tabletPanelLayoutMode;
        // If fewer columns fit than there are cells, three or more cells fall back to the grid (2)
        // and two cells to stacked (1); for example, three cells and a two-column answer give mode
        // 2.
        return count >= 3 ? ReaderState.TABLET_LAYOUT_GRID : ReaderState.TABLET_LAYOUT_STACKED;
    }

    private void addPanelsInCorner(View main, View floating) {
        // The handle and drag state from an earlier corner layout are reset, and the saved ratios
        // are reloaded so the pane reopens at its last size.
        cornerResizeHandle = null;
        cornerPaneResizing = false;
        cornerWidthRatio = activity.tabletPanelSplitRatio(CORNER_WIDTH_RATIO_KEY, 0.42f);
        cornerHeightRatio = activity.tabletPanelSplitRatio(CORNER_HEIGHT_RATIO_KEY, 0.46f);
        FrameLayout stage = new FrameLayout(activity);
        // Children are not clipped to the stage, so the raised floating pane and its handle can
        // draw beyond their bounds.
        stage.setClipChildren(false);
        detachFromParent(main);
        stage.addView(main, new FrameLayout.LayoutParams(-1, -1));
        detachFromParent(floating);
        floating.setElevation(BibleUi.dp(activity, 14f));
        floating.setClipToOutline(true);
        // 320 by 360 dp is only the starting size; resizeCornerPane replaces it once the stage has
        // a measured size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(BibleUi.dp(activity, 320f),
                BibleUi.dp(activity, 360f), Gravity.TOP | Gravity.RIGHT);
        params.topMargin = BibleUi.dp(activity, 14f);
        params.rightMargin = BibleUi.dp(activity, 14f);
        stage.addView(floating, params);
        FrameLayout handle = new FrameLayout(activity);
        handle.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, -1778177, 14f), 577786623));
        handle.setElevation(BibleUi.dp(activity, 18f));
        handle.setClickable(true);
        handle.setContentDescription(AppText.get(R.string.ui_faire_glisser_pour_redimensionner_le_panneau_flottant_en_l_725cf55));
        handle.addView(new BibleIconView(activity, "tune", BibleUi.textColor(activity, -11977771)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 20f), BibleUi.dp(activity, 20f), Gravity.CENTER));
        cornerResizeHandle = handle;
        stage.addView(handle, new FrameLayout.LayoutParams(BibleUi.dp(activity, 48f), BibleUi.dp(activity, 48f)));
        handle.setOnTouchListener((touched, event) -> resizeCornerPaneByTouch(stage, floating, event));
        // The pane is fitted again on every stage layout, so rotation or window resizing keeps it
        // inside the 80% limits.
        stage.addOnLayoutChangeListener((changed, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> resizeCornerPane(stage, floating));
        tabletPanelGrid.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1f));
        // This immediate call returns early while the stage is still unmeasured; the layout
        // listener covers that case.
        resizeCornerPane(stage, floating);
    }

    private void resizeCornerPane(FrameLayout stage, View floating) {
        int width = stage.getWidth();
        int height = stage.getHeight();
        if (width <= 0 || height <= 0 || !(floating.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        int margin = BibleUi.dp(activity, 14f);
        // The size is capped at 80% of the stage and at the stage minus both margins, with a floor
        // of 1 px; the minimum is 300 dp unless that exceeds the cap. For example, a 1000 px stage
        // at density 2 gives max = min(944, 800) = 800 and min = 600, so a 0.42 ratio (420 px) is
        // raised to 600.
        int maxWidth = Math.max(1, Math.min(width - margin * 2, Math.round(width * 0.8f)));
        int maxHeight = Math.max(1, Math.min(height - margin * 2, Math.round(height * 0.8f)));
        if (!cornerPaneResizing) {
            cornerWidthRatio = activity.tabletPanelSplitRatio(CORNER_WIDTH_RATIO_KEY, 0.42f);
            cornerHeightRatio = activity.tabletPanelSplitRatio(CORNER_HEIGHT_RATIO_KEY, 0.46f);
        }
        int minWidth = Math.min(BibleUi.dp(activity, 300f), maxWidth);
        int minHeight = Math.min(BibleUi.dp(activity, 300f), maxHeight);
        int paneWidth = Math.max(minWidth, Math.min(maxWidth, Math.round(width * cornerWidthRatio)));
        int paneHeight = Math.max(minHeight, Math.min(maxHeight, Math.round(height * cornerHeightRatio)));
        if (paneWidth <= 0 || paneHeight <= 0) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floating.getLayoutParams();
        // Skip the relayout when nothing changed; the handle still follows the pane.
        if (params.width == paneWidth && params.height == paneHeight && params.gravity == (Gravity.TOP | Gravity.RIGHT)
                && params.topMargin == margin && params.rightMargin == margin) {
            positionCornerResizeHandle(stage, floating, margin);
            return;
        }
        params.width = paneWidth;
        params.height = paneHeight;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = margin;
        params.rightMargin = margin;
        floating.setLayoutParams(params);
        positionCornerResizeHandle(stage, floating, margin);
    }

    /**
     * Does nothing until the floating pane has been measured, since its bounds decide where the
     * handle goes.
     */
    private void positionCornerResizeHandle(FrameLayout stage, View floating, int margin) {
        if (cornerResizeHandle == null || floating.getWidth() <= 0 || floating.getHeight() <= 0) return;
        int size = BibleUi.dp(activity, 48f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cornerResizeHandle.getLayoutParams();
        // The handle sits on the bottom-left corner of the floating pane.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The handle's left edge sits 4 dp inside the pane's left edge, and its bottom sits 4 dp
        // above the pane's bottom; both margins are floored at 0.
        params.leftMargin = Math.max(0, floating.getLeft() + BibleUi.dp(activity, 4f));
        params.topMargin = Math.max(0, floating.getTop() + floating.getHeight() - size - BibleUi.dp(activity, 4f));
        // Layout params are reapplied only when the size or position actually differs, which keeps
        // this call from causing a layout loop.
        if (params.width != size || params.height != size
                || cornerResizeHandle.getLeft() != params.leftMargin
                || cornerResizeHandle.getTop() != params.topMargin) {
            cornerResizeHandle.setLayoutParams(params);
        }
        // bringToFront keeps the handle drawn above the floating pane, which is added to the stage
        // before it.
        cornerResizeHandle.bringToFront();
    }

    private boolean resizeCornerPaneByTouch(FrameLayout stage, View floating, MotionEvent event) {
        int action = event.getActionMasked();
        // The start position and size are recorded on DOWN, and the parent is told not to
        // intercept, so a scrolling container cannot take over the drag.
        if (action == MotionEvent.ACTION_DOWN) {
            cornerPaneResizing = true;
            cornerResizeStartX = event.getRawX();
            cornerResizeStartY = event.getRawY();
            cornerResizeStartWidth = floating.getWidth();
            cornerResizeStartHeight = floating.getHeight();
            ViewParent parent = stage.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && cornerPaneResizing) {
            int margin = BibleUi.dp(activity, 14f);
            int maxWidth = Math.max(1, Math.min(stage.getWidth() - margin * 2, Math.round(stage.getWidth() * 0.8f)));
            int maxHeight = Math.max(1, Math.min(stage.getHeight() - margin * 2, Math.round(stage.getHeight() * 0.8f)));
            int minWidth = Math.min(BibleUi.dp(activity, 300f), maxWidth);
            int minHeight = Math.min(BibleUi.dp(activity, 300f), maxHeight);
            // The pane is anchored top-right, so dragging left widens it and dragging down makes it taller.
            int paneWidth = Math.max(minWidth,
                    Math.min(maxWidth, Math.round(cornerResizeStartWidth + cornerResizeStartX - event.getRawX())));
            int paneHeight = Math.max(minHeight,
                    Math.min(maxHeight, Math.round(cornerResizeStartHeight + event.getRawY() - cornerResizeStartY)));
            // Ratios are stored from the clamped size, so the saved values always describe a size
            // that fits the current stage.
            cornerWidthRatio = (float) paneWidth / Math.max(1, stage.getWidth());
            cornerHeightRatio = (float) paneHeight / Math.max(1, stage.getHeight());
            resizeCornerPane(stage, floating);
            return true;
        }
        // Other actions, and UP or CANCEL without an active drag, return whether a drag is in
        // progress and change nothing.
        if ((action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) || !cornerPaneResizing) {
            return cornerPaneResizing;
        }
        // A cancelled drag restores the ratios of the starting size, so the value saved below is
        // the size the pane had before the gesture.
        if (action == MotionEvent.ACTION_CANCEL) {
            cornerWidthRatio = (float) cornerResizeStartWidth / Math.max(1, stage.getWidth());
            cornerHeightRatio = (float) cornerResizeStartHeight / Math.max(1, stage.getHeight());
            resizeCornerPane(stage, floating);
        }
        // The flag is cleared before saving, so the next resizeCornerPane reloads exactly the
        // ratios that were just stored.
        cornerPaneResizing = false;
        activity.setTabletPanelSplitRatio(CORNER_WIDTH_RATIO_KEY, cornerWidthRatio);
        activity.setTabletPanelSplitRatio(CORNER_HEIGHT_RATIO_KEY, cornerHeightRatio);
        ViewParent parent = stage.getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
        return true;
    }

    private void addPanelsSideBySide(LinearLayout parent, List<View> cells) {
        LinearLayout row = BibleUi.row(activity);
        // The row takes the whole remaining height through weight 1, and the cells share its
        // width.
        parent.addView(row, new LinearLayout.LayoutParams(-1, 0, 1f));
        addTabletPanelSequence(row, cells, true);
    }

    private void addPanelsStacked(LinearLayout parent, List<View> cells) {
        LinearLayout column = BibleUi.column(activity);
        parent.addView(column, new LinearLayout.LayoutParams(-1, 0, 1f));
        addTabletPanelSequence(column, cells, false);
    }

    /**
     * Each row's height share comes from its weight; the grid passes yRatio and 1 - yRatio, which
     * add up to 1.
     */
    private LinearLayout addGridRow(LinearLayout parent, List<View> cells, float weight) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, weight);
        params.topMargin = BibleUi.dp(activity, 3f);
        params.bottomMargin = BibleUi.dp(activity, 3f);
        parent.addView(row, params);
        addTabletPanelSequence(row, cells, true);
        return row;
    }

    /**
     * A divider goes between each pair of neighbouring cells, and each divider saves its ratio
     * under a key for that pair. With exactly two cells the shared column or row ratio is the
     * default; with more, 0.5 is.
     */
    private void addTabletPanelSequence(LinearLayout parent, List<View> cells, boolean horizontal) {
        if (cells.isEmpty()) return;
        float[] resolvedWeights = tabletPanelWeights(cells, horizontal);
        for (int i = 0; i < cells.size(); i++) {
            final View cell = cells.get(i);
            if (horizontal) addCellToRow(parent, cell, resolvedWeights[i]);
            else addCellToColumn(parent, cell, resolvedWeights[i]);
            if (i < cells.size() - 1) {
                View divider = createSplitDivider(horizontal);
                if (horizontal) parent.addView(divider, new LinearLayout.LayoutParams(BibleUi.dp(activity, 24f), -1));
                else parent.addView(divider, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 24f)));
                String splitKey = tabletSplitRatioKey(horizontal, cell, cells.get(i + 1));
                float defaultRatio = cells.size() == 2 ? (horizontal ? tabletColumnRatio : tabletRowRatio) : .5f;
                wireTabletDivider(parent, divider, cells.get(i + 1), horizontal, splitKey, defaultRatio);
            }
        }
    }

    /**
     * A pair ratio r is the first cell's share of the pair, so the next weight is the previous
     * weight times (1 - r) / r. For example, ratios 0.5 and 0.6 give 1, 1, 0.667, which normalise
     * to 0.375, 0.375, 0.25.
     */
    private float[] tabletPanelWeights(List<View> cells, boolean horizontal) {
        float[] result = new float[cells.size()];
        if (cells.isEmpty()) return result;
        result[0] = 1f;
        for (int i = 0; i < cells.size() - 1; i++) {
            String splitKey = tabletSplitRatioKey(horizontal, cells.get(i), cells.get(i + 1));
            float defaultRatio = cells.size() == 2 ? (horizontal ? tabletColumnRatio : tabletRowRatio) : .5f;
            float ratio = activity.tabletPanelSplitRatio(splitKey, defaultRatio);
            result[i + 1] = result[i] * (1f - ratio) / ratio;
        }
        float total = 0f;
        for (float value : result) total += value;
        // Normalising is skipped when the total is not positive, so the raw weights are returned
        // unchanged in that case.
        if (total <= 0f) return result;
        for (int i = 0; i < result.length; i++) result[i] /= total;
        return result;
    }

    private String tabletSplitRatioKey(boolean horizontal, View first, View second) {
        // For example, the reader beside a pane with id p1, split horizontally, gives the key
        // tablet-split:x:reader>pane-p1.
        return "tablet-split:" + (horizontal ? "x:" : "y:")
                + tabletPanelIdentity(first) + ">" + tabletPanelIdentity(second);
    }

    private String tabletPanelIdentity(View cell) {
        // Both the reader cell (index 0) and a view that is not in the list (index -1) are named
        // "reader"; a cell with no matching stored state falls back to a name based on its
        // position.
        int index = tabletPanelCells.indexOf(cell);
        if (index <= 0) return "reader";
        List<ReaderState.TabletPaneState> panes = activity.tabletParallelPanes();
        index--;
        return index < panes.size() ? "pane-" + panes.get(index).getId() : "pane-" + index;
    }

    private void wireTabletDivider(LinearLayout parent, View divider, View second, boolean horizontal,
                                   String key, float defaultRatio) {
        // The first view is the child just before the divider, so this method must run after the
        // divider has been added to the parent.
        View first = parent.getChildAt(parent.indexOfChild(divider) - 1);
        divider.setOnTouchListener(new SplitTouchListener(parent, divider, first, second, horizontal,
                defaultRatio, ratio -> activity.setTabletPanelSplitRatio(key, ratio), key, false));
    }

    private LinearLayout addCellToColumn(LinearLayout parent, View cell, float weight) {
        // The cell is detached first because it may still be inside a row or column from an
        // earlier arrange.
        detachFromParent(cell);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, weight);
        params.topMargin = BibleUi.dp(activity, 3f);
        params.bottomMargin = BibleUi.dp(activity, 3f);
        parent.addView(cell, params);
        return parent;
    }

    private LinearLayout addCellToRow(LinearLayout parent, View cell, float weight) {
        // Turning off baseline alignment stops the row from aligning its cells by text baseline,
        // so the cells keep their weighted widths and full height.
        parent.setBaselineAligned(false);
        detachFromParent(cell);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, weight);
        params.leftMargin = BibleUi.dp(activity, 3f);
        params.rightMargin = BibleUi.dp(activity, 3f);
        parent.addView(cell, params);
        return parent;
    }

    /**
     * vertical means the divider sits between cells placed side by side, so it draws a thin
     * upright line; otherwise it draws a flat horizontal line.
     */
    private View createSplitDivider(boolean vertical) {
        FrameLayout divider = new FrameLayout(activity);
        View line = new View(activity);
        line.setBackground(BibleUi.rounded(activity, BibleUi.textColor(activity, -1778177), 4f));
        divider.addView(line, vertical
                ? new FrameLayout.LayoutParams(BibleUi.dp(activity, 3f), BibleUi.dp(activity, 42f), Gravity.CENTER)
                : new FrameLayout.LayoutParams(BibleUi.dp(activity, 42f), BibleUi.dp(activity, 3f), Gravity.CENTER));
        divider.setContentDescription(AppText.get(vertical
                ? R.string.ui_faire_glisser_pour_ajuster_la_largeur_6fcc579
                : R.string.ui_faire_glisser_pour_ajuster_la_hauteur_3e66af4));
        return divider;
    }

    /**
     * Works like wireTabletDivider, but the default is the shared column or row ratio and the
     * caller's consumer decides where the value is saved.
     */
    private void wireDividerSecond(LinearLayout parent, View divider, View second, boolean vertical,
                                   Consumer<Float> save) {
        View first = parent.getChildAt(parent.indexOfChild(divider) - 1);
        divider.setOnTouchListener(new SplitTouchListener(parent, divider, first, second, vertical,
                vertical ? tabletColumnRatio : tabletRowRatio, save));
    }

    /**
     * Only one of the two ratios changes, but both are passed to the activity together, so the
     * stored pair always matches these fields.
     */
    private void updateTabletRatio(boolean vertical, float ratio) {
        if (vertical) tabletColumnRatio = ratio;
        else tabletRowRatio = ratio;
        activity.setTabletSplitRatios(tabletColumnRatio, tabletRowRatio);
    }

    /**
     * The size along the split axis is set to zero so the weight alone decides it; views without
     * LinearLayout params are left as they are.
     */
    private void applySplitWeight(View view, float weight, boolean width) {
        if (view == null || !(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (width) params.width = 0;
        else params.height = 0;
        params.weight = weight;
        view.setLayoutParams(params);
    }

    /*
     * Builds the reader's top header and loads the first chapter to show. The header is a toolbar
     * holding the workspace counter, a scrollable action area (passage selector, translation chip,
     * Strong button, pinned shortcut buttons) and an overflow button. Tablet and phone layouts, and
     * the direct-reader mode, place the workspace tabs and the Strong button differently. Initial
     * loading runs in the background: it picks an active Bible module and validates or replaces the
     * reading position. It then gathers everything the chapter needs into a LoadResult. A result is
     * shown only while the activity generation, and for the initial load the navigation request, are
     * still current.
     */

    /**
     * Rebuilds the whole header and reassigns the toolbar fields, so callers must attach the
     * returned frame in place of any earlier header. -1 and -2 in the layout params are
     * MATCH_PARENT and WRAP_CONTENT.
     */
    private FrameLayout buildReaderHeader() {
        pinnedReaderShortcuts = ReaderToolbarShortcuts.selected(activity);
        FrameLayout frame = new FrameLayout(activity);
        LinearLayout toolbarWrap = BibleUi.column(activity);
        frame.addView(toolbarWrap, new FrameLayout.LayoutParams(-1, -2));

        readerToolbar = BibleUi.row(activity);
        readerToolbar.setGravity(Gravity.CENTER_VERTICAL);
        readerToolbar.setPadding(BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3), 0);
        toolbarWrap.addView(readerToolbar, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 56)));

        LinearLayout actionArea = BibleUi.row(activity);
        // On tablets the actions are pushed to the right edge; on phones they start at the left.
        actionArea.setGravity(Gravity.CENTER_VERTICAL | (tabletLayout ? Gravity.END : Gravity.NO_GRAVITY));
        HorizontalScrollView actionScroll = new HorizontalScrollView(activity);
        actionScroll.setHorizontalScrollBarEnabled(false);
        actionScroll.addView(actionArea, new FrameLayout.LayoutParams(-2, -1));
        actionScroll.setTag("reader-actions-scroll");
        // Filling the viewport only on tablets stretches the action row to the scroll width, which
        // is what lets the END gravity above take effect when the actions are narrower than the
        // space.
        actionScroll.setFillViewport(tabletLayout);
        if (tabletLayout) tabletReaderActions = actionArea;

        View workspaceCounter = activity.workspaceCounterButton();
        LinearLayout.LayoutParams counterParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 40), BibleUi.dp(activity, 40));
        counterParams.rightMargin = BibleUi.dp(activity, 5);
        readerToolbar.addView(workspaceCounter, counterParams);
        // Tablets outside direct-reader mode put the tab strip inline in the toolbar, taking 0.4
        // of the leftover width; the action scroll below takes the other 0.6.
        if (tabletLayout && !activity.isDirectReader()) {
            tabletWorkspaceTabs = new WorkspaceTabStrip(activity);
            LinearLayout.LayoutParams tabletTabsParams = new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 46), 0.4f);
            tabletTabsParams.rightMargin = BibleUi.dp(activity, 3);
            readerToolbar.addView(tabletWorkspaceTabs, tabletTabsParams);
        }
        // In direct-reader mode there is no tab strip, so tablets get a new-tab button instead.
        if (tabletLayout && activity.isDirectReader()) {
            LinearLayout.LayoutParams newWorkspaceParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44));
            newWorkspaceParams.leftMargin = BibleUi.dp(activity, 3);
            readerToolbar.addView(activity.newWorkspaceTabButton(), newWorkspaceParams);
        }

        chapterSelector = BibleUi.row(activity);
        chapterSelector.setGravity(Gravity.CENTER);
        chapterSelector.setPadding(BibleUi.dp(activity, 6), 0, BibleUi.dp(activity, 4), 0);
        chapterSelectorLabel = BibleUi.text(activity, AppText.get(R.string.ui_choisir_un_passage_c3f4c92), 14, 0xff111111);
        chapterSelectorLabel.setTypeface(BibleUi.sans(activity, 500));
        chapterSelectorLabel.setSingleLine(true);
        chapterSelectorLabel.setEllipsize(TextUtils.TruncateAt.END);
        chapterSelector.addView(chapterSelectorLabel);
        BibleIconView chevronIcon = new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff111111));
        chevronIcon.setRotation(90f);
        LinearLayout.LayoutParams chevronIconParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 14), BibleUi.dp(activity, 14));
        chevronIconParams.leftMargin = BibleUi.dp(activity, 4);
        chapterSelector.addView(chevronIcon, chevronIconParams);
        chapterSelector.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 24));
        chapterSelector.setMinimumHeight(BibleUi.dp(activity, 48));
        chapterSelector.setElevation(BibleUi.dp(activity, 0.8f));
        chapterSelector.setOnClickListener(v -> choosePassage());
        BibleUi.pressAnimation(chapterSelector);

        actionScroll.setHorizontalFadingEdgeEnabled(true);
        actionScroll.setFadingEdgeLength(BibleUi.dp(activity, 12));
        // The scroll gets all remaining width (weight 1) unless the tablet tab strip shares the
        // row, in which case it gets 0.6 against the strip's 0.4.
        readerToolbar.addView(actionScroll, new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 48),
                tabletLayout && !activity.isDirectReader() ? 0.6f : 1f));
        // Long passage names are cut with an ellipsis at 110dp on tablets and 130dp on phones,
        // leaving room for the other actions.
        chapterSelectorLabel.setMaxWidth(BibleUi.dp(activity, tabletLayout ? 110 : 130));

        actionArea.addView(chapterSelector, new LinearLayout.LayoutParams(-2, -2));

        translationSelector = translationChip("Bible", true);
        LinearLayout.LayoutParams tr = new LinearLayout.LayoutParams(-2, -2);
        tr.leftMargin = BibleUi.dp(activity, 4);
        actionArea.addView(translationSelector, tr);

        strongDisplayButton = new StrongDisplayButton(activity);
        strongDisplayButton.setText("S");
        strongDisplayButton.setTypeface(BibleUi.sans(activity, 600));
        strongDisplayButton.setGravity(Gravity.CENTER);
        strongDisplayButton.setMinimumWidth(BibleUi.dp(activity, 34));
        // The background reflects whether Strong display was enabled when the header was built.
        strongDisplayButton.setBackground(BibleUi.rounded(activity, services.appearance().isStrongDisplayEnabled() ? 0xffe4ddff : 0xfffdfdff, 20));
        strongDisplayButton.setOnClickListener(v -> toggleStrongDisplay());
        strongDisplayButton.setTag("reader-strong-button");
        // The button starts hidden; it stays hidden unless a later update shows it.
        strongDisplayButton.setVisibility(View.GONE);
        BibleUi.pressAnimation(strongDisplayButton);
        (tabletLayout ? actionArea : readerToolbar).addView(strongDisplayButton, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        // Appends the pinned shortcuts after everything already in the action area.
        addReaderToolbarShortcuts(actionArea);

        View moreBtn = BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_options_de_lecture_729bd06), this::showReadingMenu);
        LinearLayout.LayoutParams more = new LinearLayout.LayoutParams(BibleUi.dp(activity, 40), BibleUi.dp(activity, 40));
        more.leftMargin = BibleUi.dp(activity, 3);
        readerToolbar.addView(moreBtn, more);

        // Phones outside direct-reader mode get a full-width tab row under the toolbar instead of
        // inline tabs.
        if (!tabletLayout && !activity.isDirectReader()) {
            phoneWorkspaceTabsScroller = new WorkspaceTabStrip(activity);
            phoneWorkspaceTabsScroller.setPadding(BibleUi.dp(activity, 2), 0, BibleUi.dp(activity, 2), 0);
            LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 48));
            tabsParams.topMargin = BibleUi.dp(activity, 1);
            toolbarWrap.addView(phoneWorkspaceTabsScroller, tabsParams);
        }
        // Sets the tab strips' initial visibility from the current tab count.
        refreshWorkspaceTabs();
        return frame;
    }

    /**
     * Inserts the shortcut row at the end of the action area.
     */
    private void addReaderToolbarShortcuts(LinearLayout actionArea) {
        addReaderToolbarShortcuts(actionArea, actionArea.getChildCount());
    }

    /**
     * Builds a new shortcut container every call and remembers it and its parent, so
     * refreshReaderToolbarShortcuts can later remove and rebuild it at the same spot.
     */
    private void addReaderToolbarShortcuts(LinearLayout actionArea, int index) {
        readerShortcutActionRow = actionArea;
        readerShortcutButtons = BibleUi.row(activity);
        readerShortcutButtons.setGravity(Gravity.CENTER_VERTICAL);
        for (ReaderToolbarShortcuts.Shortcut shortcut : pinnedReaderShortcuts) {
            View button;
            // The Strong shortcut reuses the existing Strong button rather than creating a second
            // one.
            if ("strong".equals(shortcut.id)) {
                button = strongDisplayButton;
            } else {
                button = createReaderShortcutButton(shortcut);
                // Only the parallel shortcut has a long-press action, which opens the parallel
                // sync options with haptic feedback.
                if ("parallel".equals(shortcut.id)) {
                    button.setOnLongClickListener(v -> {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        showParallelSyncOptions();
                        return true;
                    });
                }
            }
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, "parallel".equals(shortcut.id) ? 42 : 34), BibleUi.dp(activity, 38));
            buttonParams.leftMargin = BibleUi.dp(activity, 2);
            readerShortcutButtons.addView(button, buttonParams);
        }
        // An empty selection still adds the container but hides it, so a later refresh finds a
        // slot to rebuild at.
        readerShortcutButtons.setVisibility(pinnedReaderShortcuts.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-2, -2);
        wrapParams.gravity = Gravity.CENTER_VERTICAL;
        // The index is clamped to 0..child count; for example index 5 in a row of 3 children
        // inserts at position 3, the end.
        actionArea.addView(readerShortcutButtons, Math.max(0, Math.min(index, actionArea.getChildCount())), wrapParams);
    }

    /**
     * The pinned list is updated even before the header exists; the early return only skips
     * rebuilding views that are not there yet.
     */
    private void refreshReaderToolbarShortcuts() {
        pinnedReaderShortcuts = ReaderToolbarShortcuts.selected(activity);
        if (readerShortcutActionRow == null || readerShortcutButtons == null) return;
        // indexOfChild gives -1 if the row was already detached; the max(0, …) below then
        // reinserts it at the front.
        int index = readerShortcutActionRow.indexOfChild(readerShortcutButtons);
        // Children are cleared first so a reused view such as the Strong button has no parent when
        // the new row is built.
        readerShortcutButtons.removeAllViews();
        readerShortcutActionRow.removeView(readerShortcutButtons);
        addReaderToolbarShortcuts(readerShortcutActionRow, Math.max(0, index));
        // Re-syncs the Strong button after the row has been rebuilt.
        updateStrongButton();
    }

    /**
     * Builds one rounded, ripple-backed shortcut button whose click runs performReaderShortcut
     * with the shortcut id.
     */
    private FrameLayout createReaderShortcutButton(ReaderToolbarShortcuts.Shortcut shortcut) {
        FrameLayout button = new FrameLayout(activity);
        // Only the parallel shortcut has an active state, shown while parallel reading is on: a
        // solid accent fill and a white icon.
        boolean active = "parallel".equals(shortcut.id) && parallelEnabled;
        button.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity,
                BibleUi.themedSurface(activity, active ? 0xff7052ff : shortcut.color), 20), 0x227052ff));
        button.setElevation(BibleUi.dp(activity, 0.8f));
        // An icon named "S" is drawn as a bold letter rather than through BibleIconView.
        if ("S".equals(shortcut.icon)) {
            TextView label = BibleUi.text(activity, "S", 15, BibleUi.accentStrong(activity));
            label.setTypeface(BibleUi.sans(activity, 700));
            label.setGravity(Gravity.CENTER);
            button.addView(label, new FrameLayout.LayoutParams(-1, -1));
        } else {
            button.addView(new BibleIconView(activity, shortcut.icon,
                    active ? 0xffffffff : BibleUi.textColor(activity, BibleUi.accentStrong(activity))),
                    new FrameLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), Gravity.CENTER));
        }
        // While active, an extra suffix is added to the title so accessibility services report the
        // state.
        button.setContentDescription(shortcut.title + (active ? AppText.get(R.string.ui_active_bcee79f) : ""));
        button.setFocusable(true);
        button.setOnClickListener(v -> performReaderShortcut(shortcut.id));
        BibleUi.pressAnimation(button);
        return button;
    }

    private boolean isReaderShortcutPinned(String id) {
        return ReaderToolbarShortcuts.isSelected(pinnedReaderShortcuts, id);
    }

    /**
     * Routes a shortcut id to its action; ids not listed fall through to runSelectionShortcut.
     */
    private void performReaderShortcut(String id) {
        switch (id) {
            case "search": activity.openBibleSearchTab(); return;
            case "appearance": openAppearance(); return;
            case "introduction": showIntroduction(); return;
            case "compare":
                // Compare and maps use the selected verses when there is a selection and fall back
                // to the current position or the whole module. Both actions with a selection go
                // through openContiguousSelection.
                if (selectedRange() != null)
                    openContiguousSelection(AppText.get(R.string.ui_comparer_les_traductions_d71aea9), () -> activity.showComparison(selectionModuleId(), selectedRange()));
                else activity.showComparison(position);
                return;
            case "strong": toggleStrongDisplay(); return;
            case "focus": activity.enterFocusMode(); return;
            case "maps":
                if (selectedRange() != null)
                    openContiguousSelection(AppText.get(R.string.ui_afficher_les_lieux_du_passage_fb51115), () -> activity.showStudyMaps(selectionModuleId(), selectedRange()));
                else activity.showStudyMaps(moduleId, null);
                return;
            case "parallel":
                // On tablets the first tap adds a parallel pane; once panes exist it opens the
                // pane layout options instead.
                if (tabletLayout) {
                    if (activity.tabletParallelPanes().isEmpty()) addTabletPane();
                    else showTabletPanelLayoutOptions();
                } else {
                    showParallelOptions();
                }
                return;
            case "new_tab":
                activity.showNewWorkspaceTabChooser();
                return;
            default:
                runSelectionShortcut(id);
        }
    }

    /**
     * The tablet strip shows whenever at least one tab exists; the phone strip only with two or
     * more. For example, with one tab the tablet still shows its strip but the phone hides its
     * row.
     */
    public void refreshWorkspaceTabs() {
        boolean multipleTabs = activity.workspaceTabs().size() > 1;
        if (tabletWorkspaceTabs != null) {
            tabletWorkspaceTabs.refresh();
            updateWorkspaceTabsVisibility(tabletWorkspaceTabs, !activity.workspaceTabs().isEmpty());
        }
        if (phoneWorkspaceTabsScroller != null) {
            phoneWorkspaceTabsScroller.refresh();
            updateWorkspaceTabsVisibility(phoneWorkspaceTabsScroller, multipleTabs);
        }
    }

    /**
     * Hiding is immediate, while showing fades and slides in.
     */
    private void updateWorkspaceTabsVisibility(View view, boolean visible) {
        if (!visible) {
            // A running fade-in is cancelled, and alpha and offset are reset, so the next show
            // starts from a known state.
            view.animate().cancel();
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        // An already visible view is left alone so repeated refreshes do not restart the
        // animation.
        if (view.getVisibility() == View.VISIBLE) return;
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        // The view starts 7dp above its place and fully transparent, then settles over 300ms.
        view.setTranslationY(-BibleUi.dp(activity, 7));
        view.animate().alpha(1f).translationY(0f)
                .setDuration(300L)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .start();
    }

    /**
     * Loads the first chapter to show. Chooses the module from the active Bible modules using the
     * current module, the last-read module and the default translation, then resolves a valid
     * position in it.
     */
    private void loadInitial() {
        // Captured so the current-check can tell whether a newer initial load has started since.
        int request = ++navigationRequest;
        String lastModule = services.appearance().getLastReadModule();
        // Stale requests are dropped once a newer navigation has started.
        services.executeIfCurrent(() -> activity.isCurrent(generation) && request == navigationRequest, () -> {
            List<ModuleDescriptor> modules = services.catalog().list();
            ArrayList<ModuleDescriptor> loadedModules = new ArrayList<>();
            for (ModuleDescriptor descriptor : modules) {
                if (descriptor.isActive() && descriptor.getType() == ModuleType.BIBLE) {
                    loadedModules.add(descriptor);
                }
            }
            ModuleDescriptor loadedModuleDescriptor = ReaderModuleChoice.choose(
                    loadedModules,
                    moduleId,
                    lastModule,
                    services.appearance().getDefaultTranslation()
            );
            // With no usable Bible module the result carries no module and the "empty" state.
            if (loadedModuleDescriptor == null) {
                return new LoadResult(loadedModules, null,
                        Collections.<Book>emptyList(),
                        Collections.<Integer>emptyList(),
                        Collections.<Verse>emptyList(),
                        Collections.<ChapterHeading>emptyList(),
                        null, "empty");
            }
            String loadedModuleId = loadedModuleDescriptor.getId();
            List<Book> books = services.modules().books(loadedModuleId);
            VerseRef ref = position;
            // A saved position is restored only when the chosen module is the last-read one;
            // otherwise the reader starts from the fallback below.
            if (ref == null && loadedModuleId.equals(lastModule)) {
                ref = services.positions().load(loadedModuleId);
            }
            if (ref != null) {
                Numbering expectedNumbering = SqliteColumns.numbering(loadedModuleDescriptor);
                // A reference is dropped if its verse numbering differs from the module's or if
                // its book or chapter is missing in this module. For example, a position in a book
                // the module does not contain falls back to the start.
                if (ref.getNumbering() != expectedNumbering
                        || findBook(books, ref.getBookNumber()) == null
                        || !services.modules().chapters(loadedModuleId, ref.getBookNumber()).contains(ref.getChapter())) {
                    ref = null;
                }
            }
            // The fallback is verse 1 of the first chapter of the first present book. If there are
            // no present books or no chapters, ref stays null and loadAt reports "empty-module".
            if (ref == null) {
                Book firstBook = firstPresent(books);
                if (firstBook != null) {
                    List<Integer> chapters = services.modules().chapters(loadedModuleId, firstBook.getBookNumber());
                    if (!chapters.isEmpty()) {
                        ref = new VerseRef(SqliteColumns.numbering(loadedModuleDescriptor),
                                firstBook.getBookNumber(), chapters.get(0), 1);
                    }
                }
            }
            return loadAt(loadedModules, loadedModuleDescriptor, books, ref);
        }, result -> {
            // The UI callbacks re-check only the generation, since the result is delivered after
            // the background check already passed.
            if (!activity.isCurrent(generation)) return;
            display(result);
        }, throwable -> {
            if (!activity.isCurrent(generation)) return;
            showError(throwable);
        });
    }

    /**
     * General background loader; unlike loadInitial it checks only the generation, not the
     * navigation request.
     */
    private <T> void load(Callable<T> work, Consumer<T> success, Consumer<Throwable> failure) {
        services.executeIfCurrent(() -> activity.isCurrent(generation), work, success, failure);
    }

    /**
     * Collects everything needed to render one chapter into a LoadResult, or returns an empty
     * state when there is no target or its numbering does not fit the module. Runs in the
     * background and lets IOException reach the failure callback.
     */
    private LoadResult loadAt(List<ModuleDescriptor> modules, ModuleDescriptor active,
                              List<Book> books, VerseRef target) throws IOException {
        if (target == null) {
            return new LoadResult(modules,
                    active.getId(),
                    books,
                    Collections.<Integer>emptyList(),
                    Collections.<Verse>emptyList(),
                    Collections.<ChapterHeading>emptyList(),
                    active,
                    "empty-module");
        }
        // loadInitial only passes targets that match the module's numbering, so this state comes
        // from other callers.
        if (target.getNumbering() != SqliteColumns.numbering(active)) {
            return new LoadResult(modules,
                    active.getId(),
                    books,
                    Collections.<Integer>emptyList(),
                    Collections.<Verse>emptyList(),
                    Collections.<ChapterHeading>emptyList(),
                    active,
                    "numbering-mismatch");
        }
        // Chapter list, verses, headings, annotations, bookmark categories, bookmark sets,
        // imported style and word marks are all read here, so the UI step only has to display
        // them.
        List<Integer> chapters = services.modules().chapters(active.getId(), target.getBookNumber());
        List<Verse> verses = services.modules().chapter(active.getId(), target.getBookNumber(), target.getChapter());
        List<ChapterHeading> headings = services.readerHeadings(
                active.getId(), target.getBookNumber(), target.getChapter());
        List<VerseAnnotation> annotations = services.personal().annotationsForChapter(target, active.getId());
        List<BookmarkCategory> categories = services.personal().categories();
        List<JSONObject> bookmarks = services.myBibleProfile().items("BOOKMARK_SET");
        ImportedReaderStyle readerStyle = ImportedReaderStyle.load(services);
        List<JSONObject> wordMarks = services.myBibleProfile().wordMarksForChapter(
                target.getBookNumber(), target.getChapter());
        LoadResult result = new LoadResult(modules, active.getId(), books, chapters, verses, headings,
                active, target, annotations, wordMarks, readerStyle, categories, bookmarks, null);
        if (services.appearance().getStrongDisplayMode().showsOriginalLanguage()) {
            // Original-language Strong forms are prepared in the same background load, only when shown.
            result.originalForms = prepareOriginalStrongForms(result.markups, Collections.emptySet());
        }
        return result;
    }

    /**
     * Returns the first book marked present, or null for an empty list or when none are present.
     */
    private static Book firstPresent(List<Book> books) {
        for (Book b : books) {
            if (b.isPresent()) return b;
        }
        return null;
    }

    /**
     * Displays a result with no extra argument for the second display overload.
     */
    private void display(LoadResult result) {
        display(result, null);
    }

    /*
     * Shows one loaded Bible chapter and keeps a window of chapter pages that it renders as verse
     * rows, while keeping scroll, selection and location highlights consistent. display() takes a
     * LoadResult and resets the reading state. It then either shows a status message with a module
     * button, or starts a new window holding a single ChapterPage. Next it calls renderVerseRows(),
     * restores or centers the scroll position, and asks for adjacent chapters to load.
     * renderVerseRows() fills the verseRows, verseTextViews and verseParents maps, which
     * centerPrimary() and showVerseLocationHighlight() later read to find a verse's row. While a
     * selection gesture is in progress, both display and render are stored as pending runnables
     * instead of running.
     */

    /**
     * Applies a load result, resetting prefetch, Strong and parallel flags, then takes either the
     * error branch or the passage branch.
     */
    private void display(LoadResult result, Integer requestedScroll) {
        // While a word/verse selection gesture is in progress, defer the
        // re-render so the selection survives; the deferred display only runs
        // if no newer navigation has started meanwhile.
        if (selectionGestureInProgress) {
            // Capture the current request so a display deferred behind a gesture is dropped if
            // another navigation starts first.
            int myGeneration = navigationRequest;
            pendingReaderDisplay = () -> {
                if (myGeneration == navigationRequest)
                    display(result, requestedScroll);
            };
            return;
        }
        originalStrongTerms.putAll(result.originalForms);
        if (readerScroll != null) readerScroll.resetContentMotion();
        final boolean firstDisplay = loadedChapters.isEmpty();
        // Discard any pending scroll sample from the previous content.
        if (readerScroll != null) readerScroll.removeCallbacks(readerScrollFrame);
        scrollFrameQueued = false;
        pendingReaderScrollMoved = false;
        // An explicit requested scroll wins. A first display has no current offset, so it passes
        // null; otherwise the offset comes from the activity's current reader position.
        final Integer currentScroll = requestedScroll != null ? requestedScroll
                : firstDisplay ? null : currentChapterScrollOffset(activity.readerPosition());
        streamGeneration++;
        // A new chapter window starts without prefetch in progress and without known Bible edges.
        loadingPrevious = loadingNext = reachedBeginning = reachedEnd =
                hasAdjacentPrefetchScroll = false;
        primaryStrongAvailable = parallelStrongAvailable = false;
        lastParallelBook = lastParallelChapter = -1;
        currentDescriptor = result.descriptor;
        updateStrongButton();
        bibleModules = result.modules; moduleId = result.moduleId; books = result.books; chapters = result.chapters;
        verses = result.verses; headings = result.headings; replaceAnnotations(result.annotations);
        importedWordMarks = result.wordMarks;
        importedReaderStyle = result.readerStyle;
        bookmarkCategories = result.bookmarkCategories; importedBookmarkSets = result.importedBookmarkSets;
        // A non-null code means there is no passage to show: the view falls back to a status
        // message with a button, and the chapter window is emptied.
        if (result.code != null) {
            unregisterSelectionSurface(readerScroll);
            regularStatusVisibility = View.VISIBLE;
            status.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            // Known codes get their own message; any unrecognised code, including "empty", falls
            // through to the no-module message.
            status.setText(result.code.equals("saved-module-missing") ? AppText.get(R.string.ui_la_traduction_de_votre_derniere_lecture_nest_plus_active_v_c212dd9) : result.code.equals("saved-position-missing") ? AppText.get(R.string.ui_aucune_position_enregistree_pour_cette_traduction_1719b27) : result.code.equals("numbering-mismatch") ? AppText.get(R.string.ui_ce_passage_utilise_une_autre_numerotation_choisissez_un_li_393298b) : AppText.get(result.code.equals("empty-module") ? R.string.ui_cette_bible_ne_contient_pas_de_passage_lisible_3d151b1 : R.string.ui_aucun_module_bible_installe_b75658b));
            controls.removeAllViews();
            // Only the "empty" code offers the module picker; every other code opens the module
            // list.
            controls.addView(BibleUi.button(activity, AppText.get(result.code.equals("empty") ? R.string.ui_importer_un_module_dbe1bf1 : R.string.ui_modules_04e9462), result.code.equals("empty") ? activity::openModulePicker : activity::openModules));
            regularControlsVisibility = View.VISIBLE;
            controls.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            // Clearing the window makes the next successful display count as a first display.
            loadedChapters.clear();
            versesContainer.removeAllViews();
            updateStrongButton();
            applyFocusVisibility();
            return;
        }
        // The passage counts as restored when the activity's saved position is in the same book
        // and chapter as the result, whatever the verse.
        VerseRef restoredPosition = activity.readerPosition();
        boolean restoredPassage = restoredPosition != null
                && restoredPosition.getBookNumber() == result.position.getBookNumber()
                && restoredPosition.getChapter() == result.position.getChapter();
        final int finalParallelScroll;
        // When ReaderLayoutMemory reports no layout change for the primary key, a scroll offset is
        // reused. A requested value is clamped, so -5 becomes 0. A restored passage uses the saved
        // Y on a first display, or otherwise the current offset; any other passage starts at 0.
        if (!ReaderLayoutMemory.changed(activity,
                ReaderLayoutMemory.key(activity, result.descriptor.getId(), "primary"),
                services.appearance())) {
            finalParallelScroll = requestedScroll != null ? Math.max(0, requestedScroll)
                    : restoredPassage ? (firstDisplay || currentScroll == null
                    ? activity.readerScrollY() : currentScroll) : 0;
        } else {
            finalParallelScroll = 0;
        }
        // A new passage with no requested scroll resets both stored scroll positions; otherwise
        // the computed offset is stored.
        boolean positionChanged = requestedScroll == null
                && !restoredPassage;
        if (positionChanged) {
            activity.setReaderScrollY(0);
            activity.setParallelScrollY(0);
        } else {
            activity.setReaderScrollY(finalParallelScroll);
        }
        position = result.position;
        activity.setReaderContext(result.moduleId, result.position);
        // book may be null when the result's book number is not in the loaded list; the tab title
        // then gets a null short name.
        book = findBook(books, position.getBookNumber());
        currentDescriptor = result.descriptor;
        activity.updateActiveWorkspaceTabTitle(result.descriptor.getAbbreviation(),
                book == null ? null : book.getShortName(), position.getChapter(), position.getVerse());
        regularStatusVisibility = View.GONE;
        status.setVisibility(View.GONE);
        controls.removeAllViews();
        regularControlsVisibility = View.GONE;
        controls.setVisibility(View.GONE);
        // Keep the translation chip in sync with the freshly loaded module.
        if (translationSelector != null && translationSelector.getChildCount() > 0
                && translationSelector.getChildAt(0) instanceof TextView) {
            String displayAbbreviation = result.descriptor.getAbbreviation();
            ((TextView) translationSelector.getChildAt(0)).setText(displayAbbreviation);
            // Refresh the content description so accessibility services
            // reflect the active translation.
            translationSelector.setContentDescription(
                    AppText.get(R.string.ui_version_affichee_b83b2a2)
                            + displayAbbreviation
                            + AppText.get(R.string.ui_touchez_pour_choisir_une_version_ac7f3e6));
        }
        refreshWorkspaceTabs();
        // Start a new chapter window holding only the loaded chapter.
        loadedChapters.clear();
        // The initial page reference always points at verse 1 of the chapter, whatever verse was
        // loaded.
        ChapterPage initial = new ChapterPage(new VerseRef(position.getNumbering(), position.getBookNumber(), position.getChapter(), 1),
                verses, headings, result.markups);
        initial.annotations = result.annotations;
        initial.wordMarks = result.wordMarks;
        loadedChapters.add(initial);
        visibleBookNumber = position.getBookNumber();
        visibleChapterNumber = position.getChapter();
        scheduleReadingExposure(loadedChapters.get(0));
        updateChapterSelectorLabel();
        VerseRef directReaderTarget = activity.directReaderJumpTarget();
        // An offset of 0 is treated as a fresh start. If there is also no direct jump target and
        // the loaded verse is 1, the Bible-edge handling is disabled.
        boolean firstStart = finalParallelScroll == 0;
        boolean startsAtBibleBeginning = firstStart
                && directReaderTarget == null
                && position.getVerse() == 1;
        if (startsAtBibleBeginning) {
            readerScroll.disableBibleEdges();
        } else {
            readerScroll.enableBibleEdges(root);
        }
        // Reset to the top before rendering; the real offset is applied in a posted callback after
        // layout.
        readerScroll.scrollTo(0, 0);
        renderVerseRows();
        updateParallelLayout();
        // Restore a pending study return position once, then clear it.
        ReaderStudyReturnPosition sourcePosition = studyReturnPosition;
        studyReturnPosition = null;
        // The study return is applied only for the same module, and only when its verse row was
        // just rendered.
        if (sourcePosition != null && sourcePosition.moduleId.equals(moduleId)
                && verseRows.containsKey(sourcePosition.reference)) {
            readerScroll.restoreRowAt(root, () -> verseRows.get(sourcePosition.reference),
                    () -> activity.isCurrent(generation), sourcePosition.viewportTop, () -> {
                if (sourcePosition.highlight) {
                    showVerseLocationHighlight(sourcePosition.reference);
                }
            });
        } else {
            // Without an explicit target or saved scroll, a passage that does
            // not start at verse 1 is centered on its loaded position.
            final VerseRef finalJumpTarget = directReaderTarget != null
                    ? directReaderTarget
                    : firstStart && !startsAtBibleBeginning ? result.position : null;
            // Without a jump target, the scroll waits until layout settles (edge padding included)
            // so that versesContainer.getTop() is final. For example, a top of 48 and an offset of
            // 300 scroll to 348.
            if (finalJumpTarget == null) {
                final int finalY = finalParallelScroll;
                readerScroll.afterContentLayout(() -> readerScroll.scrollTo(0, versesContainer.getTop() + finalY));
            } else {
                scrollDirectReaderAfterLayout(finalJumpTarget);
            }
        }
        BibleUi.animateChange(chapterSelector);
        // A short primary passage can already fill the viewport and therefore
        // emits no scroll event.
        readerScroll.post(this::maybeLoadAdjacentChapters);
        if (position != null) savePosition(position);
        applyFocusVisibility();
    }

    /**
     * Centers the target through centerPrimary() and tells the activity the jump is complete only
     * after centering has finished.
     */
    private void scrollDirectReaderAfterLayout(VerseRef target) {
        // Center the target verse, then complete the pending jump.
        centerPrimary(target, () -> activity.completeDirectReaderJump(target));
    }

    /**
     * Any existing highlight is cleared first. The row is looked up through a supplier so that a
     * row created after this call is still found, and the isCurrent guard stops the callback after
     * a newer display.
     */
    private void centerPrimary(VerseRef reference, Runnable finished) {
        clearVerseLocationHighlight();
        navigationCenterReference = reference;
        readerScroll.centerOn(root, () -> verseRows.get(reference),
                () -> activity.isCurrent(generation), () -> {
                    showVerseLocationHighlight(reference);
                    if (finished != null) {
                        finished.run();
                    }
                });
        if (activity.parallelSyncEnabled()) {
            // Synchronised parallel panes center the same reference in their own scroll views.
            for (TabletParallelPane pane : tabletParallelPanes) {
                pane.centerReference(reference, book);
            }
        }
    }

    /**
     * Only one highlight can exist, so any existing one is cleared first. The overlay is layered
     * over the row's own background, or used alone when the row has none. It fades from alpha 132
     * to 0 over 1000 ms. Rows that are missing or detached are ignored.
     */
    private void showVerseLocationHighlight(VerseRef reference) {
        LinearLayout row = verseRows.get(reference);
        if (row == null || !row.isAttachedToWindow()) {
            return;
        }
        clearVerseLocationHighlight();
        Drawable original = row.getBackground();
        GradientDrawable overlay = BibleUi.rounded(activity, 0xffe4ddff, 12f);
        overlay.setStroke(BibleUi.dp(activity, 1f), BibleUi.textColor(activity, 0xff7052ff));
        overlay.setAlpha(132);
        Drawable background = original == null
                ? new LayerDrawable(new Drawable[]{overlay})
                : new LayerDrawable(new Drawable[]{original, overlay});
        row.setBackground(background);
        locationHighlightRow = row;
        locationHighlightOriginalBackground = original;
        locationHighlightDrawable = overlay;
        ValueAnimator animator = ValueAnimator.ofInt(132, 0);
        locationHighlightAnimator = animator;
        animator.setDuration(1_000);
        animator.addUpdateListener(animation -> {
            // Identity checks keep an old animator from changing a newer highlight's overlay.
            if (locationHighlightAnimator != animator || locationHighlightDrawable != overlay) {
                return;
            }
            overlay.setAlpha((Integer) animation.getAnimatedValue());
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires when the animation is cancelled.
                // clearVerseLocationHighlight nulls the field before cancelling, so this check
                // fails and the clear does not run again.
                if (locationHighlightAnimator == animator) {
                    clearVerseLocationHighlight();
                }
            }
        });
        animator.start();
    }

    /**
     * The fields are cleared before cancel() so that the end listener's identity check fails
     * during the cancel.
     */
    private void clearVerseLocationHighlight() {
        ValueAnimator animator = locationHighlightAnimator;
        LinearLayout row = locationHighlightRow;
        Drawable original = locationHighlightOriginalBackground;
        locationHighlightAnimator = null;
        locationHighlightRow = null;
        locationHighlightOriginalBackground = null;
        locationHighlightDrawable = null;
        if (animator != null) {
            animator.cancel();
        }
        if (row != null) {
            // Restore the background the row had before the highlight.
            row.setBackground(original);
        }
    }

    private void renderVerseRows() {
        renderVerseRows(false);
    }

    /**
     * With append false, the whole verse list is rebuilt. With append true, pages that already
     * have a view are kept and only new pages are built.
     */
    private void renderVerseRows(boolean append) {
        // Time how long rebuilding the primary verse views takes.
        final long renderStartedAt = ReaderPerformanceDiagnostics.timer();
        // The finally block records the timing even when the call returns early because a gesture
        // is in progress.
        try {
        if (selectionGestureInProgress) {
            // The deferred render is always the full, non-append render.
            pendingReaderRender = this::renderVerseRows;
            return;
        }
        // The scroll Y is captured before views are removed, so a full render can restore it after
        // layout.
        int savedScroll = readerScroll == null ? 0 : readerScroll.getScrollY();
        clearWordSelectionHighlight();
        if (!append) {
            // A full render resets the selection surface and all verse views.
            prepareSelectionSurface(readerScroll, currentDescriptor, book);
            versesContainer.removeAllViews(); verseTextViews.clear(); verseRows.clear(); verseParents.clear();
        } else {
            // Remove only child views whose content actually left the window, while
            // preserving the remaining children and their state.
            Set<Object> retainedViews = new HashSet<>();
            Set<VerseRef> retainedRefs = new HashSet<>();
            for (ChapterPage page : loadedChapters) {
                if (page.view != null) retainedViews.add(page.view);
                for (Verse verse : page.verses) retainedRefs.add(verse.getRef());
            }
            // The loop runs backwards so that removing a child does not shift the indices still to
            // be visited.
            for (int i = versesContainer.getChildCount() - 1; i >= 0; i--) {
                if (!retainedViews.contains(versesContainer.getChildAt(i)))
                    versesContainer.removeViewAt(i);
            }
            // Selection mappings for verses that left the window are removed before those keys are
            // pruned from verseTextViews.
            Iterator<Map.Entry<VerseRef,TextView>> viewIterator = verseTextViews.entrySet().iterator();
            while (viewIterator.hasNext()) {
                Map.Entry<VerseRef,TextView> entry = viewIterator.next();
                if (!retainedRefs.contains(entry.getKey())) {
                    selectionTextMappings.remove(entry.getValue());
                }
            }
            verseTextViews.keySet().retainAll(retainedRefs);
            verseRows.keySet().retainAll(retainedRefs);
            verseParents.keySet().retainAll(retainedRefs);
            SelectionSurface surface = selectionSurfaces.get(readerScroll);
            if (surface != null) surface.rows.keySet().retainAll(retainedRefs);
        }
        // Apply the imported style's background, or clear it to transparent.
        Integer backgroundTint = importedReaderStyle == null ? null : importedReaderStyle.backgroundColor(BibleUi.dark(activity));
        versesContainer.setBackgroundColor(backgroundTint == null ? Color.TRANSPARENT : backgroundTint);
        boolean serif = services.appearance().isSerif();
        float size = effectiveReaderFontSizeSp();
        // Rebuild one section per loaded chapter page; appended renders keep existing pages.
        boolean anyStrongData = false;
        for (int pageIndex = 0; pageIndex < loadedChapters.size(); pageIndex++) {
            ChapterPage page = loadedChapters.get(pageIndex);
            if (append && page.view != null) { if (page.hasStrongNumbers) anyStrongData = true; continue; }
            page.hasStrongNumbers = false;
            page.view = new ContinuousVerseLayout(activity);
        TextView chapterTitle = BibleUi.text(activity, chapterTitle(page), 30f, 0xff111111);
        // Apply the imported chapter title colour when one is declared.
        java.lang.Integer chapterTitleTint = importedReaderStyle == null ? null : importedReaderStyle.chapterTitleColor(BibleUi.dark(activity));
        if (chapterTitleTint != null) chapterTitle.setTextColor(chapterTitleTint);
        chapterTitle.setTypeface(readerTypeface(serif, 700));
        chapterTitle.setGravity(Gravity.CENTER_VERTICAL);
        chapterTitle.setPadding(BibleUi.dp(activity, 4f), BibleUi.dp(activity, 14f), BibleUi.dp(activity, 4f), BibleUi.dp(activity, 12f));
        page.view.addView(chapterTitle);
            if (page.verses.isEmpty()) {
                page.view.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_aucun_verset_dans_ce_chapitre_816229e)));
            }
            // Insert the headings that precede each verse, except the chapter's primary heading.
            int headingIndex = 0;
            int markupIndex = 0;
            for (Verse verse : page.verses) {
                while (headingIndex < page.headings.size()
                        && compare(page.headings.get(headingIndex).getRef(), verse.getRef()) <= 0) {
                    ChapterHeading heading = page.headings.get(headingIndex++);
                    if (heading != primaryHeading(page)) {
                        addHeading(page.view, heading.getRawTitle());
                    }
                }
                // markupIndex advances in step with the verses, so markup i belongs to verse i.
                VerseMarkup verseMarkup = page.markups.get(markupIndex++);
                if (!verseMarkup.getStrongNumbers().isEmpty()) { page.hasStrongNumbers = true; anyStrongData = true; }
                addVerse(page.view, verse, verseMarkup, size, serif,
                        annotationsFor(verse.getRef()), importedWordMarksFor(verse.getRef()));
            }
        BibleUi.gap(activity, page.view, 18);
            // Inserting at pageIndex keeps the container in window order. For example, with kept
            // pages A and B at indices 0 and 1, a new previous chapter at index 0 yields prev, A,
            // B.
            versesContainer.addView(page.view, pageIndex);
        }
        applyTabletReadingMeasure();
        ReaderLayoutMemory.rendered(activity,
                ReaderLayoutMemory.key(activity, moduleId, "primary"), services.appearance());
        primaryStrongAvailable = anyStrongData;
        updateStrongButton();
        // Only a full render restores the saved scroll and moves the selection toolbar back to the
        // selected verse after layout.
        if (readerScroll != null && !append) readerScroll.post(() -> {
            readerScroll.scrollTo(0, savedScroll);
            if (activity.isCurrent(generation) && selectionVisible && selectionFocus != null) {
                placeSelectionToolbar(selectionFocus, false);
                if (activeSelectionToolbar != null) {
                    keepSelectionToolbarVisible(activeSelectionToolbar);
                }
            }
        });
        } finally {
            ReaderPerformanceDiagnostics.timed("render-verse-rows", renderStartedAt,
                    loadedChapters.size());
        }
    }

    /*
     * Keeps a sliding window of Bible chapters stacked in one scroll view and streams neighbouring
     * chapters in as the reader nears either edge. A prefetch check on the main thread queues a worker
     * load. The result comes back to the main thread, where it is prepended or appended, a far
     * off-screen page may be trimmed, and the scroll offset is rebased so the text under the reader's
     * eye does not jump. `generation` (checked through `activity.isCurrent`) and `streamGeneration`
     * let late worker results be dropped. The visible chapter, probed from the scroll offset, drives
     * the selector label, the activity's reader context, the parallel panes and a delayed once-a-day
     * chapter-visit record. `onHostPause` and `onRouteExit` save the offset and cancel pending work.
     */

    /**
     * Starts at most one adjacent load per pass. Nothing happens while a selection gesture, a
     * content rebase or a load in either direction is in progress.
     */
    private void maybeLoadAdjacentChapters() {
        if (selectionGestureInProgress || readerScroll == null || readerScroll.isRebasingContent() ||
                currentDescriptor == null || loadedChapters.isEmpty() || versesContainer.getChildCount() == 0 ||
                loadingPrevious || loadingNext) return;
        int scrollY = readerScroll.getScrollY();
        // Debounce: if the scroll moved less than 96dp since the last prefetch and the root height
        // is unchanged, the edges were already checked from almost the same place.
        if (hasAdjacentPrefetchScroll &&
                Math.abs(scrollY - lastAdjacentPrefetchScrollY) < BibleUi.dp(activity, 96) &&
                root.getHeight() == lastAdjacentPrefetchContentHeight) return;
        int viewportHeight = readerScroll.getHeight();
        // Tablets prefetch at least a full viewport ahead. Phones use a fixed 520dp.
        int threshold = tabletLayout
                ? Math.max(BibleUi.dp(activity, 520), viewportHeight)
                : BibleUi.dp(activity, 520);
        // Phones treat only 88dp above the verse container as the top edge, while tablets use the
        // whole threshold. A pending backward load returns before the bottom is checked, so the
        // two directions never start together.
        boolean nearTop = scrollY <= versesContainer.getTop() + (tabletLayout ? threshold : BibleUi.dp(activity, 88));
        if (nearTop && !reachedBeginning) {
            if (!loadingPrevious) loadAdjacentChapter(-1);
            return;
        }
        if (nearTop && loadingPrevious) return;
        View content = readerScroll.getChildAt(0);
        if (content == null || viewportHeight == 0) return;
        // Pixels left below the viewport. For example, content 5000, scrollY 3000 and viewport
        // 1600 leave 400, which is within a 520dp threshold at any usual density, so the next
        // chapter loads.
        int distanceToEnd = content.getHeight() - scrollY - viewportHeight;
        if (distanceToEnd <= threshold && !loadingNext && !reachedEnd) loadAdjacentChapter(1);
    }

    /**
     * Captures the module, the edge reference, the book list and a copy of the cached
     * original-term keys on the main thread. The worker then reads none of this screen's mutable
     * fields.
     */
    private void loadAdjacentChapter(int direction) {
        if (loadedChapters.isEmpty() || currentDescriptor == null) return;
        // The flag set here is cleared only by `applyAdjacentChapter` or by the error callback
        // below.
        if (direction < 0) loadingPrevious = true; else loadingNext = true;
        hasAdjacentPrefetchScroll = true;
        lastAdjacentPrefetchScrollY = readerScroll == null ? 0 : readerScroll.getScrollY();
        lastAdjacentPrefetchContentHeight = root.getHeight();
        int requestGeneration = streamGeneration;
        ReaderPerformanceDiagnostics.event("adjacent-queued direction=" + direction +
                " buffered=" + loadedChapters.size());
        String requestModuleId = moduleId;
        VerseRef edgeRef = direction < 0 ? loadedChapters.get(0).ref : loadedChapters.get(loadedChapters.size() - 1).ref;
        List<Book> currentBooks = books;
        boolean loadOriginalForms = services.appearance().getStrongDisplayMode().showsOriginalLanguage();
        Set<String> cachedOriginalKeys = new HashSet<>(originalStrongTerms.keySet());
        // The guard reruns the generation checks, so a load whose screen or stream was superseded
        // is not delivered.
        services.executeIfCurrent(
                () -> activity.isCurrent(generation) && requestGeneration == streamGeneration,
                () -> {
                    ReaderPerformanceDiagnostics.event("adjacent-worker-start direction=" + direction);
                    VerseRef adjacent = adjacentReference(requestModuleId, edgeRef, direction,
                            currentBooks);
                    ChapterPage page = adjacent == null ? null :
                            loadChapterPage(requestModuleId, adjacent);
                    if (page != null && loadOriginalForms) {
                        page.originalForms = prepareOriginalStrongForms(page.markups,
                                cachedOriginalKeys);
                    }
                    ReaderPerformanceDiagnostics.event("adjacent-worker-end direction=" + direction +
                            " verses=" + (page == null ? 0 : page.verses.size()));
                    return page;
                },
                page -> applyAdjacentChapter(page, direction, requestGeneration, requestModuleId),
                error -> {
                    // A stale failure returns without clearing the loading flag, since the stream
                    // it belonged to is already abandoned.
                    if (!activity.isCurrent(generation) ||
                            requestGeneration != streamGeneration) return;
                    if (direction < 0) loadingPrevious = false; else loadingNext = false;
                    activity.feedback(AppText.get(R.string.ui_le_chapitre_adjacent_na_pas_pu_etre_charge_78aa206));
                });
    }

    /**
     * Main-thread half of an adjacent load. It drops results whose generation or module no longer
     * match. While a selection gesture runs, it re-queues itself with the same captured arguments.
     */
    private void applyAdjacentChapter(ChapterPage page, int direction, int requestGeneration,
                                      String requestModuleId) {
        ReaderPerformanceDiagnostics.event("adjacent-apply direction=" + direction +
                " gesture=" + selectionGestureInProgress);
        if (!activity.isCurrent(generation) || requestGeneration != streamGeneration ||
                !requestModuleId.equals(moduleId)) return;
        if (selectionGestureInProgress) {
            pendingAdjacentChapterUpdates.add(() -> applyAdjacentChapter(
                    page, direction, requestGeneration, requestModuleId));
            return;
        }
        if (direction < 0) loadingPrevious = false; else loadingNext = false;
        // No neighbour exists, so this edge is marked as reached. The debounce is reset and the
        // check is reposted so the opposite edge still gets evaluated.
        if (page == null) {
            if (direction < 0) reachedBeginning = true; else reachedEnd = true;
            hasAdjacentPrefetchScroll = false;
            readerScroll.post(this::maybeLoadAdjacentChapters);
            return;
        }
        // Terms resolved by the worker are merged into the shared cache before rendering uses
        // them.
        originalStrongTerms.putAll(page.originalForms);
        if (direction < 0) {
            readerScroll.stopFlingBeforeRebase();
            ChapterPage firstPage = loadedChapters.get(0);
            // Distance from the top of the current first page to the scroll position, measured
            // before the insert moves that page down.
            int anchorOffset = readerScroll.getScrollY() -
                    (versesContainer.getTop() + firstPage.view.getTop());
            loadedChapters.add(0, page);
            // The window is trimmed past three pages only when the last page lies wholly below the
            // viewport, so nothing the reader sees is removed.
            if (loadedChapters.size() > MAX_LOADED_CHAPTERS &&
                    chapterBelowViewport(loadedChapters.get(loadedChapters.size() - 1))) {
                loadedChapters.remove(loadedChapters.size() - 1);
                reachedEnd = false;
            }
            mergeLoadedChapterMetadata();
            renderVerseRows(true);
            if (!tabletLayout) BibleUi.enter(page.view);
            readerScroll.afterContentLayout(() -> {
                if (!activity.isCurrent(generation) || requestGeneration != streamGeneration) return;
                // Re-anchors to the old first page at its new position. For example, offset 1200
                // with a new 3000px chapter inserted above gives rebasedY 4200, so the same verse
                // stays in view.
                int rebasedY = versesContainer.getTop() + firstPage.view.getTop() + anchorOffset;
                lastAdjacentPrefetchScrollY = Math.max(0, rebasedY);
                readerScroll.finishContentRebase(lastAdjacentPrefetchScrollY);
                updateVisibleChapter();
                maybeLoadAdjacentChapters();
            });
            return;
        }
        // Appending leaves content above unchanged. Only a page removed from the top shifts the
        // offset.
        int previousScroll = readerScroll.getScrollY();
        if (tabletLayout) readerScroll.stopFlingBeforeRebase();
        loadedChapters.add(page);
        int removedHeight = 0;
        if (loadedChapters.size() > MAX_LOADED_CHAPTERS && chapterAboveViewport(loadedChapters.get(0))) {
            ChapterPage removed = loadedChapters.remove(0);
            reachedBeginning = false;
            // The height is read from the page's old view before re-rendering. For example,
            // previousScroll 5000 minus a removed 3000px page gives 2000.
            if (removed.view != null) removedHeight = removed.view.getHeight();
        }
        int rebasedScroll = Math.max(0, previousScroll - removedHeight);
        lastAdjacentPrefetchScrollY = rebasedScroll;
        mergeLoadedChapterMetadata();
        renderVerseRows(true);
        if (!tabletLayout) BibleUi.enter(page.view);
        readerScroll.afterContentLayout(() -> {
            if (!activity.isCurrent(generation) || requestGeneration != streamGeneration) return;
            readerScroll.finishContentRebase(rebasedScroll);
            updateVisibleChapter();
            maybeLoadAdjacentChapters();
        });
    }

    /**
     * Both tests use scroll-content coordinates: the container's top plus the page view's position
     * within it.
     */
    private boolean chapterAboveViewport(ChapterPage page) {
        return page.view != null &&
                versesContainer.getTop() + page.view.getBottom() <= readerScroll.getScrollY();
    }

    private boolean chapterBelowViewport(ChapterPage page) {
        return page.view != null &&
                versesContainer.getTop() + page.view.getTop() >= readerScroll.getScrollY() + readerScroll.getHeight();
    }

    /**
     * Moves one step through the module's own chapter list, which need not be contiguous. At a
     * book boundary it walks `orderedBooks` in the given direction, skipping books that are not
     * present or have no chapters. It lands on the last chapter when going back and the first when
     * going forward. Verse is always 1, and null means no neighbour.
     */
    private VerseRef adjacentReference(String moduleId, VerseRef current, int direction, List<Book> orderedBooks)
            throws IOException {
        List<Integer> chapters = services.modules().chapters(moduleId, current.getBookNumber());
        int index = chapters.indexOf(current.getChapter());
        int nextIndex = index + direction;
        if (index >= 0 && nextIndex >= 0 && nextIndex < chapters.size()) {
            return new VerseRef(current.getNumbering(), current.getBookNumber(), chapters.get(nextIndex), 1);
        }
        // If the current book is missing from the list, a forward walk starts at the first book
        // and a backward walk finds nothing.
        int bookIndex = -1;
        for (int i = 0; i < orderedBooks.size(); i++) {
            if (orderedBooks.get(i).getBookNumber() == current.getBookNumber()) { bookIndex = i; break; }
        }
        for (int i = bookIndex + direction; i >= 0 && i < orderedBooks.size(); i += direction) {
            Book candidate = orderedBooks.get(i);
            if (!candidate.isPresent()) continue;
            List<Integer> adjacentChapters = services.modules().chapters(moduleId, candidate.getBookNumber());
            if (adjacentChapters.isEmpty()) continue;
            int chapter = direction < 0 ? adjacentChapters.get(adjacentChapters.size() - 1) : adjacentChapters.get(0);
            return new VerseRef(current.getNumbering(), candidate.getBookNumber(), chapter, 1);
        }
        return null;
    }

    /**
     * Runs on the worker. A chapter whose module descriptor has disappeared fails with an
     * IOException, which reaches the error callback.
     */
    private ChapterPage loadChapterPage(String moduleId, VerseRef ref) throws IOException {
        List<Verse> verses = services.modules().chapter(moduleId, ref.getBookNumber(), ref.getChapter());
        List<ChapterHeading> headings = services.readerHeadings(moduleId, ref.getBookNumber(), ref.getChapter());
        ModuleDescriptor descriptor = services.catalog().get(moduleId);
        if (descriptor == null) {
            throw new IOException(AppText.get(R.string.ui_le_module_bible_nest_plus_disponible_bf2cc56));
        }
        ChapterPage page = new ChapterPage(ref, verses, headings, parseChapter(verses, descriptor));
        page.annotations = services.personal().annotationsForChapter(ref, moduleId);
        page.wordMarks = services.myBibleProfile().wordMarksForChapter(
                ref.getBookNumber(), ref.getChapter());
        return page;
    }

    /**
     * Skipped while the scroll view is centering on a target, since intermediate offsets would
     * report the wrong chapter.
     */
    private void updateVisibleChapter() {
        if ((readerScroll != null && readerScroll.hasCenterTarget()) ||
                readerScroll == null || loadedChapters.isEmpty()) return;
        // Probe point 80dp below the top of the viewport. It picks the page containing the probe
        // or, failing that, the last page whose top is at or above it.
        int probe = readerScroll.getScrollY() + BibleUi.dp(activity, 80);
        ChapterPage visible = loadedChapters.get(0);
        for (ChapterPage page : loadedChapters) {
            if (page.view == null) continue;
            int top = versesContainer.getTop() + page.view.getTop();
            int bottom = top + page.view.getHeight();
            if (probe >= top && probe < bottom) { visible = page; break; }
            if (top <= probe) visible = page;
        }
        VerseRef visibleRef = visibleVerseAt(visible, probe);
        if (visibleRef == null) visibleRef = visible.ref;
        scheduleReadingExposure(visible);
        scheduleVisibleVerseUpdate(visibleRef);
        // Label, context, tab title and parallel reset run only when the book or chapter actually
        // changes, not on every scroll frame.
        if (visible.ref.getBookNumber() != visibleBookNumber ||
                visible.ref.getChapter() != visibleChapterNumber) {
            visibleBookNumber = visible.ref.getBookNumber();
            visibleChapterNumber = visible.ref.getChapter();
            updateChapterSelectorLabel();
            Book visibleBook = findBook(books, visibleBookNumber);
            activity.setReaderContext(moduleId, visibleRef);
            activity.updateActiveWorkspaceTabTitle(currentDescriptor.getAbbreviation(),
                    visibleBook == null ? null : visibleBook.getShortName(),
                    visibleChapterNumber, visibleRef.getVerse());
            if (!tabletLayout && parallelEnabled && activity.parallelSyncEnabled() &&
                    scrollDriverPaneId == null) {
                activity.setParallelScrollY(0);
                // `applyingPhoneSync` is raised around the programmatic scroll so the parallel
                // pane's listener can tell it from a user scroll. The previous value is restored
                // rather than cleared.
                boolean wasApplying = applyingPhoneSync;
                applyingPhoneSync = true;
                if (parallelScroll != null) parallelScroll.scrollTo(0, 0);
                applyingPhoneSync = wasApplying;
                lastParallelBook = -1;
                refreshParallelPane();
            }
            BibleUi.animateChange(chapterSelector);
        }
        if (!tabletLayout) {
            if (activity.parallelSyncEnabled()) syncPhoneParallelTo(visibleRef);
        } else {
            scheduleReaderContextSync(visibleRef);
            // On tablets, panes are driven from the primary reader only when sync is on and no
            // pane is itself driving the scroll.
            if (applyingTabletSync || !activity.parallelSyncEnabled() ||
                    scrollDriverPaneId != null) return;
            ParallelScrollAnchor anchor = currentPrimaryScrollAnchor();
            Book book = findBook(books, visibleRef.getBookNumber());
            if (anchor == null) return;
            for (TabletParallelPane pane : tabletParallelPanes) pane.synchronizeScrollTo(anchor, book);
        }
    }

    /**
     * Delays a chapter-visit record by 15 seconds. The key joins module, book, chapter and today's
     * date, so a chapter already recorded or already pending today is not scheduled again. A new
     * chapter cancels the previous pending timer.
     */
    private void scheduleReadingExposure(ChapterPage page) {
        if (activity == null || services == null || page == null || page.ref == null
                || moduleId == null || !activity.isCurrent(generation)) return;
        updateReadingTimeBook(page);
        int bookNumber = page.ref.getBookNumber();
        int chapter = page.ref.getChapter();
        String candidateKey = moduleId + "|" + bookNumber + "|" + chapter + "|" + LocalDate.now();
        if (candidateKey.equals(lastRecordedReadingKey) || candidateKey.equals(readingExposureKey)) {
            return;
        }
        if (pendingReadingExposure != null) {
            readingMetricsHandler.removeCallbacks(pendingReadingExposure);
        }
        readingExposureKey = candidateKey;
        String selectedModule = moduleId;
        pendingReadingExposure = new Runnable() {
            @Override
            public void run() {
                // Identity check: a runnable replaced by a newer one exits without doing anything.
                if (pendingReadingExposure != this) return;
                pendingReadingExposure = null;
                readingExposureKey = null;
                // Records only if the screen is current, the host is at least STARTED, and the
                // same module and chapter are still visible.
                if (!activity.isCurrent(generation)
                        || !activity.getLifecycle().getCurrentState()
                                .isAtLeast(Lifecycle.State.STARTED)
                        || !selectedModule.equals(moduleId)
                        || visibleBookNumber != bookNumber
                        || visibleChapterNumber != chapter
                        || !selectedModule.equals(activity.readerModuleId())) {
                    return;
                }
                recordChapterVisit(selectedModule, bookNumber, chapter);
            }
        };
        readingMetricsHandler.postDelayed(pendingReadingExposure, CHAPTER_READ_MIN_EXPOSURE_MS);
    }

    /**
     * Returns null when the visible chapter is no longer in the loaded window.
     */
    private ChapterPage visibleChapterPage() {
        for (ChapterPage page : loadedChapters) {
            if (page.ref.getBookNumber() == visibleBookNumber
                    && page.ref.getChapter() == visibleChapterNumber) return page;
        }
        return null;
    }

    /**
     * Deduplicates by module, chapter and day within this screen. The usage store itself receives
     * only book, chapter and date. Failures are logged, not shown.
     */
    private void recordChapterVisit(String module, int bookNumber, int chapter) {
        if (module == null || bookNumber <= 0 || chapter <= 0) return;
        String dayKey = module + "|" + bookNumber + "|" + chapter + "|" + LocalDate.now();
        if (dayKey.equals(lastRecordedReadingKey)) return;
        lastRecordedReadingKey = dayKey;
        services.execute(() -> {
            services.usage().recordChapter(bookNumber, chapter, LocalDate.now());
            return null;
        }, ignored -> { }, error -> Log.w("BibleUsage", "Unable to record a Bible chapter visit", error));
    }

    /**
     * Cancels the pending save and writes the offset immediately, so a pause never loses the last
     * position.
     */
    void onHostPause() {
        readerScrollStateHandler.removeCallbacks(persistReaderScrollState);
        if (readerScroll != null && activity != null && activity.isCurrent(generation)) {
            activity.setReaderScrollY(currentChapterScrollOffset());
        }
        for (TabletParallelPane pane : tabletParallelPanes) pane.onHostPause();
        if (appearanceWidget != null) {
            appearanceWidget.dismiss();
            appearanceWidget = null;
        }
        stopReadingTimeTracking();
        if (pendingReadingExposure != null) {
            readingMetricsHandler.removeCallbacks(pendingReadingExposure);
        }
        pendingReadingExposure = null;
        readingExposureKey = null;
    }

    /**
     * Pauses first, then detaches scroll listeners and queued frames. Bumping the counters makes
     * any value captured before exit differ from the current one.
     */
    void onRouteExit() {
        onHostPause();
        clearVerseLocationHighlight();
        readerScrollStateHandler.removeCallbacks(persistReaderScrollState);
        if (readerScroll != null) {
            readerScroll.removeCallbacks(readerScrollFrame);
            scrollFrameQueued = false;
            pendingReaderScrollMoved = false;
            readerScroll.setOnScrollChangeListener(null);
            if (pendingVisibleVerseUpdate != null) readerScroll.removeCallbacks(pendingVisibleVerseUpdate);
            if (pendingTabletSync != null) readerScroll.removeCallbacks(pendingTabletSync);
            readerScroll.cancelCenter();
        }
        if (parallelScroll != null) {
            parallelScroll.setOnScrollChangeListener(null);
            parallelScroll.cancelCenter();
        }
        navigationRequest++;
        syncPositionRequest++;
        pendingPrimarySyncChapter = null;
        if (crossReferenceIndicators != null) crossReferenceIndicators.close();
        for (TabletParallelPane pane : tabletParallelPanes) pane.destroy();
    }

    /*
     * Keeps the reader screen in step with synced personal data, tracks reading time per book, and
     * publishes the visible verse back to the activity. refreshSyncedData fetches annotations, word
     * marks, bookmark categories and sets, imported style and the module catalog off the main thread.
     * It then redistributes them onto the loaded ChapterPage objects and restores the scroll anchor
     * once the new layout is measured. Reading time is credited through a main-looper handler that
     * ticks every 15 seconds until five minutes pass without interaction. Async callbacks check
     * generation and moduleId so that results arriving for a replaced screen or version are dropped.
     */

    /**
     * Reloads synced data for the current module and reapplies it without losing the reading
     * position; with no module yet it falls back to the initial load.
     */
    void refreshSyncedData() {
        if (!activity.isCurrent(generation)) return;
        String expectedModuleId = moduleId;
        if (expectedModuleId == null) {
            loadInitial();
            return;
        }
        // The first lambda runs as background work and may throw IOException from syncedWordMarks;
        // its failure only shows a feedback message and leaves the current state untouched.
        load(() -> new SyncedReaderData(
                services.personal().annotations(null, expectedModuleId),
                services.personal().categories(), syncedWordMarks(),
                services.myBibleProfile().items("BOOKMARK_SET"),
                ImportedReaderStyle.load(services),
                services.catalog().list()),
                data -> {
                    // Drop the result if the screen was replaced or the user switched versions
                    // while the load ran.
                    if (!activity.isCurrent(generation) || !java.util.Objects.equals(expectedModuleId, moduleId)) {
                        return;
                    }
                    // Re-rendering mid-gesture would destroy the rows being selected, so the whole
                    // refresh is queued to run again after the gesture.
                    if (selectionGestureInProgress) {
                        pendingReaderRender = this::refreshSyncedData;
                        return;
                    }
                    // The anchor must be captured before any field is replaced, because
                    // re-rendering changes the row layout it is measured against.
                    ParallelScrollAnchor visualAnchor = currentPrimaryScrollAnchor();
                    // Compare the old and new visual keys before the fields are overwritten; only
                    // a real visual difference triggers the costly renderVerseRows.
                    boolean annotationsChanged = !readerVisualKey(annotations,
                            importedWordMarks, bookmarkCategories,
                            importedBookmarkSets, importedReaderStyle)
                            .equals(readerVisualKey(data.annotations, data.marks,
                                    data.categories, data.sets, data.style));
                    replaceAnnotations(data.annotations);
                    bookmarkCategories = data.categories;
                    importedWordMarks = data.marks;
                    importedBookmarkSets = data.sets;
                    // Each loaded page gets a fresh list holding only the marks whose bookNumber
                    // and chapter equal its ref; marks missing either key read as -1 and are not
                    // assigned to any page.
                    for (ChapterPage page : loadedChapters) {
                        page.wordMarks = new java.util.ArrayList<>();
                        for (JSONObject mark : data.marks) {
                            if (mark.optInt("bookNumber", -1) == page.ref.getBookNumber()
                                    && mark.optInt("chapter", -1) == page.ref.getChapter()) {
                                page.wordMarks.add(mark);
                            }
                        }
                    }
                    importedReaderStyle = data.style;
                    bibleModules = data.modules;
                    ModuleDescriptor descriptor = descriptorForHeader(expectedModuleId);
                    // A missing or inactive descriptor means the version was removed; a message is
                    // shown and the rest of the refresh is skipped, so loaded pages keep their
                    // previous look.
                    if (descriptor == null || !descriptor.isActive()) {
                        regularStatusVisibility = View.VISIBLE;
                        status.setVisibility(focusMode ? View.GONE : View.VISIBLE);
                        status.setText(com.ixvitor.bible.i18n.AppText.get(R.string.ui_cette_version_a_ete_retiree_de_la_bibliotheque_choisissez__ef4316f));
                        return;
                    }
                    // If the descriptor object changed while a primary sync was pending, the
                    // pending sync is cancelled by bumping the request counter and clearing its
                    // target.
                    if (currentDescriptor != descriptor && pendingPrimarySyncChapter != null) {
                        syncPositionRequest++;
                        pendingPrimarySyncChapter = null;
                        lastPhoneSyncedSecondaryReference = null;
                    }
                    currentDescriptor = descriptor;
                    // Every surface is marked unloaded and its request number advanced, so it
                    // reloads on demand and can distinguish loads started before this refresh.
                    for (SelectionSurface surface : selectionSurfaces.values()) {
                        surface.annotationsLoaded = false;
                        surface.loadingAnnotations = false;
                        surface.annotationRequest += 1;
                    }
                    if (annotationsChanged) renderVerseRows();
                    updateVerseSelectionVisuals();
                    // Restoring is skipped when the scroll view already has a center target,
                    // because that target takes precedence over the old anchor.
                    if (visualAnchor != null && !readerScroll.hasCenterTarget()) {
                        // Restore the previous reading position once the new layout is measured.
                        readerScroll.getViewTreeObserver().addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override public boolean onPreDraw() {
                                        // The listener removes itself so it runs once; the isAlive
                                        // check matters because calling removeOnPreDrawListener on
                                        // a dead observer throws.
                                        if (readerScroll.getViewTreeObserver().isAlive()) {
                                            readerScroll.getViewTreeObserver()
                                                    .removeOnPreDrawListener(this);
                                        }
                                        // The same staleness and center-target checks are repeated
                                        // because the state may have changed between scheduling
                                        // and the next draw.
                                        if (activity.isCurrent(generation)
                                                && java.util.Objects.equals(expectedModuleId, moduleId)
                                                && !readerScroll.hasCenterTarget()) {
                                            for (ChapterPage page : loadedChapters) {
                                                // The page's top in scroll coordinates is the
                                                // container offset plus the page offset; project
                                                // returns null when the anchor is not on that page,
                                                // so the first page that contains it wins.
                                                int contentTop = versesContainer.getTop() + page.view.getTop();
                                                Integer y = VerseScrollGeometry.project(page.view, contentTop,
                                                        visualAnchor, BibleUi.dp(activity, 80));
                                                if (y != null) {
                                                    readerScroll.scrollTo(0, y);
                                                    break;
                                                }
                                            }
                                        }
                                        // Returning true lets the current frame draw at the
                                        // restored position.
                                        return true;
                                    }
                                });
                    }
                    if (crossReferenceIndicators != null) crossReferenceIndicators.refresh();
                    for (TabletParallelPane pane : tabletParallelPanes) {
                        pane.refreshWordMarks(data.marks);
                    }
                    for (SelectionSurface surface : selectionSurfaces.values()) {
                        // The main reader surface is skipped here because renderVerseRows and
                        // updateVerseSelectionVisuals already refreshed it.
                        if (surface.scroll != readerScroll) loadSurfaceAnnotations(surface);
                    }
                    // Resetting the last book and chapter makes refreshParallelPane redraw even
                    // when the chapter is unchanged.
                    if (parallelEnabled) {
                        lastParallelBook = -1;
                        lastParallelChapter = -1;
                        refreshParallelPane();
                    }
                },
                error -> activity.feedback(com.ixvitor.bible.i18n.AppText.get(R.string.ui_les_donnees_recues_sont_enregistrees_la_lecture_na_pas_pu__fa2b61d)));
    }

    // Builds a comparable key of everything that affects how the loaded chapters are drawn.
    private String readerVisualKey(List<VerseAnnotation> currentAnnotations,
            List<JSONObject> currentWordMarks,
            List<BookmarkCategory> currentCategories,
            List<JSONObject> currentBookmarkSets, ImportedReaderStyle style) {
        // Only the annotations and word marks touching loaded chapters count, so changes elsewhere
        // in the Bible do not force a re-render.
        List<String> values = new ArrayList<>();
        for (VerseAnnotation annotation : currentAnnotations) {
            VerseRef start = annotation.getRange().getStart();
            VerseRef end = annotation.getRange().getEnd();
            for (ChapterPage page : loadedChapters) {
                // An annotation belongs to a page when numbering and book match and its chapter
                // span covers the page; for example, a range 3:16–5:2 matches a loaded chapter 4,
                // and break adds it only once.
                if (start.getNumbering() == page.ref.getNumbering()
                        && start.getBookNumber() == page.ref.getBookNumber()
                        && start.getChapter() <= page.ref.getChapter()
                        && end.getChapter() >= page.ref.getChapter()) {
                    values.add(new JSONArray(Arrays.asList(annotation.getId(),
                            annotation.getModuleId(), start.getNumbering().name(),
                            start.getBookNumber(), start.getChapter(), start.getVerse(),
                            end.getChapter(), end.getVerse(), annotation.getType().name(),
                            annotation.getCategoryId(), annotation.getColor(),
                            annotation.getComment(), annotation.getStyleConfig())).toString());
                    break;
                }
            }
        }
        // A word mark counts once if any loaded page has the same bookNumber and chapter.
        for (JSONObject mark : currentWordMarks) {
            for (ChapterPage page : loadedChapters) {
                if (mark.optInt("bookNumber", -1) == page.ref.getBookNumber()
                        && mark.optInt("chapter", -1) == page.ref.getChapter()) {
                    values.add("word:" + mark.toString());
                    break;
                }
            }
        }
        // Categories and bookmark sets are always included, because their names and colors can
        // change how any annotation is drawn.
        for (BookmarkCategory category : currentCategories) {
            values.add(new JSONArray(Arrays.asList("category",
                    category.getId(), category.getName(), category.getColor())).toString());
        }
        for (JSONObject set : currentBookmarkSets) {
            values.add("set:" + set.toString());
        }
        // The typeface identity hash means a newly loaded typeface object counts as a change even
        // when the font name and scale are equal.
        if (style != null) {
            values.add("style:" + style.fontName + ":" + style.fontScalePercent
                    + ":" + System.identityHashCode(style.typeface));
        }
        // Sorting makes the key independent of list order, so a reordered but otherwise equal
        // dataset does not re-render.
        java.util.Collections.sort(values);
        return new org.json.JSONArray(values).toString();
    }

    /**
     * Unwraps the payload of each WORD_ANNOTATION profile item; items without a payload object are
     * skipped, and an IOException from items propagates to the caller.
     */
    private List<JSONObject> syncedWordMarks() throws IOException {
        List<JSONObject> marks = new ArrayList<>();
        for (JSONObject wrapper : services.myBibleProfile().items("WORD_ANNOTATION")) {
            JSONObject payload = wrapper.optJSONObject("payload");
            if (payload != null) marks.add(payload);
        }
        return marks;
    }

    /**
     * On resume the cross-reference indicators and tablet panes are refreshed, and reading-time
     * tracking restarts for the chapter that is visible now.
     */
    void onHostResume() {
        if (crossReferenceIndicators != null) crossReferenceIndicators.refresh();
        for (TabletParallelPane pane : tabletParallelPanes) pane.onHostResume();
        if (readerScroll != null && !loadedChapters.isEmpty()) {
            ChapterPage page = visibleChapterPage();
            if (page != null) {
                updateReadingTimeBook(page);
                noteReaderInteraction(true);
                scheduleReadingExposure(page);
            }
        }
    }

    /**
     * Reading time is counted only while this screen is current, the activity is on the bible
     * route and its lifecycle is at least STARTED.
     */
    private boolean canTrackReadingTime() {
        return activity != null && services != null && activity.isCurrent(generation)
                && "bible".equals(activity.route())
                && activity.getLifecycle().getCurrentState()
                .isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
    }

    /**
     * When the visible book changes, the time owed to the previous book is flushed first and a
     * fresh session is started for the new one; the same book or a non-positive number is a no-op.
     */
    private void updateReadingTimeBook(ChapterPage page) {
        if (!canTrackReadingTime() || page == null || page.ref == null) return;
        int currentBookNumber = page.ref.getBookNumber();
        if (currentBookNumber <= 0 || currentBookNumber == readingTimeBookNumber) return;
        long now = android.os.SystemClock.elapsedRealtime();
        cancelReadingTimeTick();
        recordReadingTimeCheckpoint(now);
        readingTimeBookNumber = currentBookNumber;
        readingTimeCheckpointElapsed = now;
        readingTimeLastInteractionElapsed = now;
        scheduleReadingTimeTick();
    }

    /**
     * Extends the active-reading window; meaningful interactions also flush the credited time up
     * to now.
     */
    private void noteReaderInteraction(boolean meaningful) {
        if (!canTrackReadingTime()) return;
        ChapterPage page = visibleChapterPage();
        if (page == null || page.ref == null || page.ref.getBookNumber() <= 0) return;
        updateReadingTimeBook(page);
        long now = android.os.SystemClock.elapsedRealtime();
        // No pending tick means the session timed out or was stopped, so a new session starts at
        // now instead of crediting the idle gap.
        if (pendingReadingTimeTick == null) {
            readingTimeBookNumber = page.ref.getBookNumber();
            readingTimeCheckpointElapsed = now;
            readingTimeLastInteractionElapsed = now;
            scheduleReadingTimeTick();
            return;
        }
        if (meaningful) {
            recordReadingTimeCheckpoint(now);
            // After five idle minutes the checkpoint moves to now. Example: last interaction at 0
            // s, now 420 s; the flush credits up to 300 s, then the checkpoint jumps to 420 s, so
            // the 120 idle seconds are never counted.
            if (now - readingTimeLastInteractionElapsed >= READING_TIME_IDLE_TIMEOUT_MS) {
                readingTimeCheckpointElapsed = now;
            }
        }
        readingTimeLastInteractionElapsed = now;
    }

    private void scheduleReadingTimeTick() {
        // Only one tick is scheduled at a time, and none without a valid book.
        if (pendingReadingTimeTick != null || readingTimeBookNumber <= 0) return;
        pendingReadingTimeTick = new Runnable() {
            @Override public void run() {
                // A cancelled or replaced runnable that still fires finds itself no longer pending
                // and exits.
                if (pendingReadingTimeTick != this) return;
                pendingReadingTimeTick = null;
                if (!canTrackReadingTime()) {
                    stopReadingTimeTracking();
                    return;
                }
                long now = android.os.SystemClock.elapsedRealtime();
                recordReadingTimeCheckpoint(now);
                // Once five minutes pass without interaction, the checkpoint is zeroed and ticking
                // stops; later flushes do nothing until noteReaderInteraction starts a new
                // session.
                if (now - readingTimeLastInteractionElapsed >= READING_TIME_IDLE_TIMEOUT_MS) {
                    readingTimeCheckpointElapsed = 0L;
                    return;
                }
                scheduleReadingTimeTick();
            }
        };
        readingMetricsHandler.postDelayed(pendingReadingTimeTick, READING_TIME_TICK_MS);
    }

    // Credits whole seconds up to five minutes after the last interaction.
    private void recordReadingTimeCheckpoint(long now) {
        if (readingTimeBookNumber <= 0 || readingTimeCheckpointElapsed <= 0L
                || readingTimeLastInteractionElapsed <= 0L) return;
        long activeUntil = Math.min(now, readingTimeLastInteractionElapsed + READING_TIME_IDLE_TIMEOUT_MS);
        // Example: checkpoint 10 000 ms, last interaction 20 000 ms, now 27 500 ms gives
        // activeUntil 27 500 and 17 whole seconds; the checkpoint advances to 27 000, so the 500
        // ms remainder is kept for the next flush; one call credits at most 300 s.
        int seconds = (int) Math.min(300, Math.max(0, activeUntil - readingTimeCheckpointElapsed) / 1000);
        if (seconds <= 0) return;
        readingTimeCheckpointElapsed += seconds * 1000L;
        int bookNumber = readingTimeBookNumber;
        // The date is taken when the flush happens, so a session crossing midnight credits later
        // seconds to the new day.
        java.time.LocalDate date = java.time.LocalDate.now();
        // Recording runs as background work; a failure is only logged and the seconds are not
        // retried, since the checkpoint has already advanced.
        services.execute(() -> {
            services.usage().recordReadingTime(bookNumber, date, seconds);
            return null;
        }, ignored -> {}, error -> Log.w("BibleUsage",
                "Unable to record Bible reading time", error));
    }

    private void cancelReadingTimeTick() {
        if (pendingReadingTimeTick != null) {
            readingMetricsHandler.removeCallbacks(pendingReadingTimeTick);
        }
        pendingReadingTimeTick = null;
    }

    /**
     * Flushes what is owed before clearing the session fields, because recordReadingTimeCheckpoint
     * needs them to be non-zero.
     */
    private void stopReadingTimeTracking() {
        cancelReadingTimeTick();
        recordReadingTimeCheckpoint(android.os.SystemClock.elapsedRealtime());
        readingTimeBookNumber = 0;
        readingTimeCheckpointElapsed = 0L;
        readingTimeLastInteractionElapsed = 0L;
    }

    /**
     * Captures the anchor verse in a probe band 80 dp tall that ends at readerTop; when no verse
     * is found there, the page's first verse is used.
     */
    private VerseRef visibleVerseAt(ChapterPage page, int readerTop) {
        if (page == null || page.view == null || page.verses.isEmpty()) return null;
        int contentTop = versesContainer.getTop() + page.view.getTop();
        int probeY = BibleUi.dp(activity, 80);
        ParallelScrollAnchor anchor = VerseScrollGeometry.capture(page.view, contentTop,
                readerTop - probeY, probeY);
        if (anchor != null) return anchor.reference;
        return page.verses.get(0).getRef();
    }

    /**
     * Debounces publishing the visible verse by 180 ms so fast scrolling updates the activity only
     * after it settles; moduleId is expected to be non-null here.
     */
    private void scheduleVisibleVerseUpdate(VerseRef primary) {
        if (primary == null || currentDescriptor == null || readerScroll == null) return;
        String expectedModuleId = moduleId;
        ModuleDescriptor expectedDescriptor = currentDescriptor;
        // An identical request already pending is left to run instead of restarting its delay.
        if (pendingVisibleVerseUpdate != null
                && expectedModuleId.equals(pendingVisibleVerseUpdateModule)
                && expectedDescriptor == pendingVisibleVerseUpdateDescriptor
                && sameReference(primary, pendingVisibleVerseUpdateReference)) {
            return;
        }
        if (pendingVisibleVerseUpdate != null) {
            readerScroll.removeCallbacks(pendingVisibleVerseUpdate);
        }
        VerseRef current = activity.readerPosition();
        // When the activity already shows this module and verse, any pending update is dropped and
        // nothing is scheduled.
        if (expectedModuleId.equals(activity.readerModuleId())
                && sameReference(current, primary)) {
            pendingVisibleVerseUpdate = null;
            pendingVisibleVerseUpdateReference = null;
            pendingVisibleVerseUpdateModule = null;
            pendingVisibleVerseUpdateDescriptor = null;
            return;
        }
        pendingVisibleVerseUpdateReference = primary;
        pendingVisibleVerseUpdateModule = expectedModuleId;
        pendingVisibleVerseUpdateDescriptor = expectedDescriptor;
        pendingVisibleVerseUpdate = new Runnable() {
            @Override public void run() {
                if (pendingVisibleVerseUpdate != this) return;
                pendingVisibleVerseUpdate = null;
                pendingVisibleVerseUpdateReference = null;
                pendingVisibleVerseUpdateModule = null;
                pendingVisibleVerseUpdateDescriptor = null;
                // The update is abandoned if the screen, module or descriptor changed during the
                // delay.
                if (!activity.isCurrent(generation)
                        || !expectedModuleId.equals(moduleId)
                        || expectedDescriptor != currentDescriptor) return;
                VerseRef latest = activity.readerPosition();
                // The context is written only when it differs, but the tab title is always
                // refreshed with the version abbreviation, book short name, chapter and verse.
                if (!sameReference(latest, primary)) {
                    activity.setReaderContext(expectedModuleId, primary);
                }
                Book visibleBook = findBook(books, primary.getBookNumber());
                activity.updateActiveWorkspaceTabTitle(expectedDescriptor.getAbbreviation(),
                        visibleBook == null ? null : visibleBook.getShortName(),
                        primary.getChapter(), primary.getVerse());
            }
        };
        readerScroll.postDelayed(pendingVisibleVerseUpdate, 180);
    }

    /**
     * Saves a return position for every tablet pane under its id, and one for the phone parallel
     * view, and pauses each tablet pane; "active" records the focused pane, with a tablet pane
     * taking precedence over the phone header.
     */
    Bundle captureThemePanePositions() {
        Bundle positions = new Bundle();
        String activePaneId = activeTabletPaneId != null ? activeTabletPaneId
                : phoneParallelHeaderActive ? "phone-parallel" : null;
        positions.putString("active", activePaneId);
        for (TabletParallelPane pane : tabletParallelPanes) {
            ReaderStudyReturnPosition position = pane.captureThemeReturnPosition();
            if (position != null) positions.putBundle(pane.getId(), position.save());
            pane.onHostPause();
        }
        SelectionSurface surface = selectionSurfaces.get(parallelScroll);
        VerseRef representative = visibleParallelReference();
        SelectionRow row = surface == null ? null : surface.rows.get(representative);
        // The phone parallel position is saved only when the representative row has been laid out;
        // its offset is the row's on-screen top minus the scroll view's, and the raw scrollY is
        // also handed to the activity.
        if (parallelScroll != null && row != null && row.row.getHeight() > 0) {
            int[] scrollScreen = new int[2];
            int[] rowScreen = new int[2];
            parallelScroll.getLocationOnScreen(scrollScreen);
            row.row.getLocationOnScreen(rowScreen);
            positions.putBundle("phone-parallel", new ReaderStudyReturnPosition(
                    parallelModuleId, representative,
                    rowScreen[1] - scrollScreen[1], false).save());
            activity.setParallelScrollY(parallelScroll.getScrollY());
        }
        return positions;
    }

    /**
     * Immutable bundle carrying the results of the background load in refreshSyncedData to its
     * main-thread callback.
     */
    private static final class SyncedReaderData {
        final List<VerseAnnotation> annotations;
        final List<BookmarkCategory> categories;
        final List<JSONObject> marks;
        final List<JSONObject> sets;
        final ImportedReaderStyle style;
        final List<ModuleDescriptor> modules;
        SyncedReaderData(List<VerseAnnotation> annotations,
                List<BookmarkCategory> categories,
                List<JSONObject> marks,
                List<JSONObject> sets, ImportedReaderStyle style,
                List<ModuleDescriptor> modules) {
            this.annotations = annotations;
            this.categories = categories;
            this.marks = marks;
            this.sets = sets;
            this.style = style;
            this.modules = modules;
        }
    }

    /*
     * Drives the Bible reader screen: it tracks which chapters are loaded, which pane owns the header,
     * and how Strong's numbers are shown. Header state moves through the activate methods into
     * refreshReaderHeaderContext, which builds the translation and chapter labels from the primary
     * module, a phone parallel pane, or an active tablet pane. The Strong's button cycles display
     * modes through toggleStrongDisplay; the original-language mode is applied only after queued
     * lexeme lookups finish, with progress shown in updateStrongLoadingProgress. Deferred callbacks
     * check activity.isCurrent(generation) so that work begun for an earlier screen state is dropped.
     * Position capture and restore let the reader return to the same verse row at the same viewport
     * offset.
     */

    /**
     * Restores the phone parallel pane to a saved verse row, but only when the saved entry belongs
     * to the parallel module now shown. The entry is removed before restoring, so it is applied at
     * most once.
     */
    private void restoreThemePhoneViewport() {
        Bundle viewports = this.themePaneViewports;
        if (viewports == null || parallelScroll == null) {
            return;
        }
        ReaderStudyReturnPosition saved =
                ReaderStudyReturnPosition.restore(viewports.getBundle("phone-parallel"));
        if (saved == null || !saved.moduleId.equals(parallelModuleId)) {
            return;
        }
        themePaneViewports.remove("phone-parallel");
        boolean wasActive = "phone-parallel".equals(themePaneViewports.getString("active"));
        // Posting defers the restore until the view has been laid out; the guard runs again inside
        // because the module or screen may change before the callback runs.
        parallelScroll.post(() -> {
            if (!activity.isCurrent(generation) || !saved.moduleId.equals(parallelModuleId)) {
                return;
            }
            parallelScroll.restoreRowAt(parallelContent, () -> {
                SelectionSurface surface = selectionSurfaces.get(parallelScroll);
                // Rows are read through the selection surface when the restore runs, so a row
                // rendered after this method was called can still be found.
                SelectionRow row = surface == null ? null : surface.rows.get(saved.reference);
                return row == null ? null : row.row;
            }, () -> activity.isCurrent(generation) && saved.moduleId.equals(parallelModuleId),
                    saved.viewportTop, () -> {
                // Give the header back to the parallel pane if it owned it when saved.
                if (wasActive) {
                    activatePhoneParallelHeader();
                }
            });
        });
    }

    /**
     * Records the verse and its pixel offset from the top of the reader viewport. The selection's
     * start is used only when a range is given for the primary module; otherwise the visible verse
     * is used. Returns null when that row is not laid out (missing or zero height), e.g. a row at
     * screen y 640 under a scroll view at y 200 gives offset 440.
     */
    ReaderStudyReturnPosition captureStudyReturnPosition(String studyModuleId, VerseRange range) {
        boolean fromRange = range != null && Objects.equals(moduleId, studyModuleId);
        VerseRef start = fromRange ? range.getStart() : currentVisibleReference();
        View row = verseRows.get(start);
        if (row != null && row.getHeight() > 0 && readerScroll != null) {
            int[] scrollLocation = new int[2];
            int[] rowLocation = new int[2];
            readerScroll.getLocationOnScreen(scrollLocation);
            row.getLocationOnScreen(rowLocation);
            return new ReaderStudyReturnPosition(moduleId, start,
                    rowLocation[1] - scrollLocation[1], fromRange);
        }
        return null;
    }

    public int currentChapterScrollOffset() {
        return currentChapterScrollOffset(activity.readerPosition());
    }

    /**
     * Returns how far the reader has scrolled into a chapter. It tries the chapter of ref (or
     * position when ref is null), then the visible chapter, then the container top. If no chapters
     * are loaded it falls back to the activity's stored scroll value.
     */
    private int currentChapterScrollOffset(VerseRef ref) {
        if (readerScroll == null || loadedChapters.isEmpty()) {
            return activity.readerScrollY();
        }
        if (ref == null) {
            ref = position;
        }
        if (ref != null) {
            for (ChapterPage page : loadedChapters) {
                if (page.view != null && page.ref.getNumbering() == ref.getNumbering()
                        && page.ref.getBookNumber() == ref.getBookNumber()
                        && page.ref.getChapter() == ref.getChapter()) {
                    // Page tops are relative to versesContainer, so the container's own top is
                    // subtracted too: scrollY 1500, container top 100, page top 1200 gives 200.
                    // The result is clamped to zero when the chapter starts below the viewport
                    // top.
                    return Math.max(0, readerScroll.getScrollY() - versesContainer.getTop()
                            - page.view.getTop());
                }
            }
        }
        ChapterPage page = visibleChapterPage();
        if (page != null && page.view != null) {
            return Math.max(0, readerScroll.getScrollY() - versesContainer.getTop()
                    - page.view.getTop());
        }
        return Math.max(0, readerScroll.getScrollY() - versesContainer.getTop());
    }

    /**
     * Uses the first heading's visible text when it is usable and non-blank, else the book's long
     * name and chapter (long name "Genesis", chapter 3 gives "Genesis 3"), else the module
     * abbreviation and chapter when the book is not among the loaded books.
     */
    private String chapterTitle(ChapterPage page) {
        ChapterHeading heading = primaryHeading(page);
        if (heading != null) {
            String title = SearchTextProjection.htmlVisibleText(heading.getRawTitle()).trim();
            if (!title.isEmpty()) {
                return title;
            }
        }
        Book pageBook = findBook(books, page.ref.getBookNumber());
        if (pageBook == null) {
            return currentDescriptor.getAbbreviation() + " " + page.ref.getChapter();
        }
        return pageBook.getLongName() + " " + page.ref.getChapter();
    }

    private ChapterHeading primaryHeading(ChapterPage page) {
        if (page.headings.isEmpty()) {
            return null;
        }
        ChapterHeading heading = page.headings.get(0);
        // Headings that carry links are not used as chapter titles.
        if (heading.getRawTitle().toLowerCase(Locale.ROOT).contains("<a ")) {
            return null;
        }
        return heading;
    }

    private void updateChapterSelectorLabel() {
        refreshReaderHeaderContext(false);
    }

    private void activatePrimaryReaderHeader() {
        // Records whether a parallel pane owned the header before the reset, so the header is
        // animated only when ownership actually moves back to the primary text.
        boolean changed = phoneParallelHeaderActive || activeTabletPaneId != null;
        phoneParallelHeaderActive = false;
        activeTabletPaneId = null;
        activeTabletModuleId = null;
        activeTabletReference = null;
        activeTabletBook = null;
        if (changed) {
            refreshReaderHeaderContext(true);
        }
    }

    private void activatePhoneParallelHeader() {
        // Tablets use per-pane headers instead, and the phone pane can own the header only while
        // parallel reading is on with a module chosen.
        if (tabletLayout || !parallelEnabled || parallelModuleId == null) {
            return;
        }
        boolean changed = !phoneParallelHeaderActive || activeTabletPaneId != null;
        // Cleared whenever the parallel pane takes the header.
        applyingPhoneSync = false;
        phoneParallelHeaderActive = true;
        activeTabletPaneId = null;
        if (changed) {
            refreshReaderHeaderContext(true);
        }
    }

    private void activateTabletParallelHeader(ReaderState.TabletPaneState state, Book activeTabletBook) {
        if (!tabletLayout || state == null || !"bible".equals(state.getKind())) {
            return;
        }
        // A reference is built only when numbering, book and chapter are all valid; a verse of 0
        // or less is raised to 1. Otherwise the header falls back to the reader position.
        VerseRef ref = state.getNumbering() != null && state.getBookNumber() > 0 && state.getChapter() > 0
                ? new VerseRef(state.getNumbering(), state.getBookNumber(), state.getChapter(),
                        Math.max(1, state.getVerse()))
                : null;
        boolean samePane = state.getId().equals(activeTabletPaneId);
        phoneParallelHeaderActive = false;
        activeTabletPaneId = state.getId();
        activeTabletModuleId = state.getModuleId();
        activeTabletReference = ref;
        this.activeTabletBook = activeTabletBook;
        // Switching to a different pane animates the header; updates from the same pane, such as
        // scrolling within it, refresh it without animation.
        if (!samePane) {
            refreshReaderHeaderContext(true);
            return;
        }
        refreshReaderHeaderContext(false);
    }

    private TabletParallelPane activeTabletParallelPane() {
        if (activeTabletPaneId == null) {
            return null;
        }
        for (TabletParallelPane pane : tabletParallelPanes) {
            if (activeTabletPaneId.equals(pane.getId())) {
                return pane;
            }
        }
        return null;
    }

    private VerseRef visibleParallelReference() {
        if (parallelContent == null || parallelScroll == null) {
            return null;
        }
        // The probe sits 72 dp below the viewport top, so a verse only partly scrolled off at the
        // very top is not reported as the visible one.
        int probe = parallelScroll.getScrollY() + BibleUi.dp(activity, 72.0F);
        VerseRef lastAbove = null;
        // Returns the tagged child containing the probe; failing that, the last tagged child
        // starting at or above it (children are in layout order); failing that, the first tagged
        // child. Untagged children such as headers are skipped.
        for (int index = 0; index < parallelContent.getChildCount(); index++) {
            View child = parallelContent.getChildAt(index);
            if (child.getTag() instanceof VerseRef) {
                VerseRef tag = (VerseRef) child.getTag();
                if (probe >= child.getTop() && probe < child.getBottom()) {
                    return tag;
                }
                if (child.getTop() <= probe) {
                    lastAbove = tag;
                }
            }
        }
        if (lastAbove != null) {
            return lastAbove;
        }
        for (int index = 0; index < parallelContent.getChildCount(); index++) {
            View child = parallelContent.getChildAt(index);
            if (child.getTag() instanceof VerseRef) {
                return (VerseRef) child.getTag();
            }
        }
        return null;
    }

    private ModuleDescriptor descriptorForHeader(String headerModuleId) {
        if (headerModuleId == null) {
            return null;
        }
        for (ModuleDescriptor descriptor : bibleModules) {
            if (headerModuleId.equals(descriptor.getId())) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Builds two labels. The translation chip shows the header module's abbreviation, then the
     * chapter selector shows book short name and chapter. A parallel owner adds the verse: book
     * "Gen", chapter 3, verse 16 gives "Gen 3:16" for a parallel pane and "Gen 3" for the primary
     * text. The primary text is the default owner when neither parallel condition holds.
     */
    private void refreshReaderHeaderContext(boolean animate) {
        if (chapterSelectorLabel == null) {
            return;
        }
        String headerModuleId = this.moduleId;
        VerseRef ref = currentVisibleReference();
        Book headerBook = findBook(books, visibleBookNumber);
        // True when a parallel pane (tablet or phone) currently owns the header.
        boolean parallelHeader = true;
        if (tabletLayout && activeTabletPaneId != null && activeTabletModuleId != null) {
            ref = activeTabletReference;
            headerBook = activeTabletBook;
            headerModuleId = activeTabletModuleId;
        } else if (!tabletLayout && phoneParallelHeaderActive && parallelEnabled
                && parallelModuleId != null && parallelDescriptor != null) {
            ref = visibleParallelReference();
            headerBook = parallelCurrentBook;
            headerModuleId = parallelModuleId;
        } else {
            parallelHeader = false;
        }
        ModuleDescriptor descriptor = headerModuleId == null ? null : descriptorForHeader(headerModuleId);
        String label;
        if (descriptor != null) {
            label = descriptor.getAbbreviation();
        } else if (currentDescriptor != null) {
            label = currentDescriptor.getAbbreviation();
        } else {
            // Used when neither the header module nor the current module has a descriptor.
            label = "Bible";
        }
        if (translationSelector != null && translationSelector.getChildCount() > 0
                && translationSelector.getChildAt(0) instanceof TextView) {
            TextView translationLabel = (TextView) translationSelector.getChildAt(0);
            // Text is set only when it differs, so repeated refreshes during scrolling do not
            // reset an unchanged label.
            if (!label.contentEquals(translationLabel.getText())) {
                translationLabel.setText(label);
            }
            translationSelector.setContentDescription(AppText.get(R.string.ui_version_affichee_b83b2a2) + label
                    + AppText.get(R.string.ui_touchez_pour_choisir_une_version_ac7f3e6));
        }
        if (ref == null) {
            ref = position;
        }
        // Without a book from the owner, the book is taken from the owning pane again, or looked
        // up by the reference's book number for the primary text.
        if (headerBook == null && ref != null) {
            if (parallelHeader && tabletLayout) {
                headerBook = activeTabletBook;
            } else if (parallelHeader) {
                headerBook = parallelCurrentBook;
            } else {
                headerBook = findBook(books, ref.getBookNumber());
            }
        }
        if (headerBook != null) {
            label = safe(headerBook.getShortName(), headerBook.getLongName());
        } else if (currentDescriptor != null) {
            label = currentDescriptor.getAbbreviation();
        }
        if (ref != null) {
            label = label + " " + ref.getChapter() + (parallelHeader ? ":" + ref.getVerse() : "");
        }
        if (!label.contentEquals(chapterSelectorLabel.getText())) {
            chapterSelectorLabel.setText(label);
        }
        if (animate) {
            BibleUi.animateChange(chapterSelector);
            if (translationSelector != null) {
                BibleUi.animateChange(translationSelector);
            }
        }
    }

    /**
     * Builds the translation chip; an interactive chip opens the module chooser on tap, while a
     * display-only chip is neither clickable nor focusable and its description lacks the tap hint.
     * The label's maximum width is smaller on tablets.
     */
    private LinearLayout translationChip(String label, boolean interactive) {
        LinearLayout chip = BibleUi.row(activity);
        chip.setGravity(17);
        chip.setMinimumHeight(BibleUi.dp(activity, 48.0F));
        chip.setPadding(BibleUi.dp(activity, 8.0F), 0, BibleUi.dp(activity, 7.0F), 0);
        chip.setBackground(BibleUi.rounded(activity, interactive ? -1778177 : -131585, 24.0F));
        TextView text = BibleUi.text(activity, label, 14.0F, -9415937);
        text.setTypeface(BibleUi.sans(activity, 500));
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setMaxWidth(BibleUi.dp(activity, tabletLayout ? 76.0F : 96.0F));
        chip.addView(text);
        if (interactive) {
            View chevron = new BibleIconView(activity, "chevron", BibleUi.accent(activity));
            chevron.setRotation(90.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BibleUi.dp(activity, 14.0F),
                    BibleUi.dp(activity, 14.0F));
            params.leftMargin = BibleUi.dp(activity, 4.0F);
            chip.addView(chevron, params);
            // The long-press hint is spoken only where the long press works, i.e. outside the
            // direct reader.
            chip.setContentDescription(AppText.get(R.string.ui_version_03283ea) + label
                    + AppText.get(R.string.ui_touchez_pour_choisir_une_version_ac7f3e6)
                    + (activity.isDirectReader() ? ""
                            : AppText.get(R.string.ui_maintenez_pour_ouvrir_un_onglet_e946133)));
            chip.setOnClickListener(v -> chooseModule());
            // A long press opens a new workspace tab, except in the direct reader.
            chip.setOnLongClickListener(v -> {
                if (activity.isDirectReader()) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
                v.performHapticFeedback(0);
                activity.showNewWorkspaceTabChooser();
                return true;
            });
        } else {
            chip.setContentDescription(AppText.get(R.string.ui_version_affichee_b83b2a2) + label);
            chip.setClickable(false);
            chip.setFocusable(false);
        }
        BibleUi.pressAnimation(chip);
        return chip;
    }

    /**
     * Advances to the next Strong's display mode. Taps are ignored while original forms are
     * loading, and versions without Strong's data only get a feedback message.
     */
    private void toggleStrongDisplay() {
        if (strongDisplayLoading) {
            return;
        }
        if (!strongVersionAvailable()) {
            activity.feedback(AppText.get(R.string.ui_cette_version_ne_contient_pas_de_numeros_strong_dans_ce_pa_d3ae6f7));
            return;
        }
        BibleAppearance.StrongDisplayMode mode = services.appearance().getStrongDisplayMode().next();
        if (mode == BibleAppearance.StrongDisplayMode.ORIGINAL_LANGUAGE) {
            // Original-language forms are loaded first; the mode is applied once loading ends.
            strongDisplayLoading = true;
            // The topic set is rebuilt from scratch. Parallel blocks are included only while
            // parallel reading is on, but every tablet pane queues its forms.
            strongLoadingTopics.clear();
            for (ChapterPage page : loadedChapters) {
                queueOriginalStrongMarkups(page.markups);
            }
            if (parallelEnabled) {
                for (ParallelChapterBlock block : parallelChapterBlocks) {
                    queueOriginalStrongMarkups(block.markups);
                }
            }
            for (TabletParallelPane pane : tabletParallelPanes) {
                pane.queueOriginalStrongForms();
            }
            // Every queued lexeme, from any pane, counts toward the total; the progress starts at
            // zero and is then recomputed at once, which finishes immediately if nothing needs
            // loading.
            strongLoadingTopics.addAll(queuedOriginalStrongTopics.keySet());
            strongLoadingTotal = strongLoadingTopics.size();
            updateStrongButton();
            strongDisplayButton.showProgress(0, null);
            updateStrongLoadingProgress();
            return;
        }
        applyStrongDisplayMode(mode);
    }

    /**
     * Queues one lexeme per Strong's number in each verse markup, keyed as prefix followed by
     * number, so a prefix "H" with number 430 yields "H430".
     */
    void queueOriginalStrongMarkups(List<VerseMarkup> markups) {
        Iterator<VerseMarkup> iterator = markups.iterator();
        while (iterator.hasNext()) {
            for (VerseMarkup.StrongNumber number : iterator.next().getStrongNumbers()) {
                queueOriginalStrongLexeme(number.getPrefix() + number.getNumber());
            }
        }
    }

    private void updateStrongLoadingProgress() {
        if (!strongDisplayLoading || !activity.isCurrent(generation)) {
            return;
        }
        if (!originalStrongLookupInFlight && !originalStrongLookupScheduled
                && queuedOriginalStrongTopics.isEmpty()) {
            // At 100 the mode switch waits for the progress callback, and the loading flag and
            // generation are checked again because a tap or screen change may have come in
            // between.
            strongDisplayButton.showProgress(100, () -> {
                if (strongDisplayLoading && activity.isCurrent(generation)) {
                    strongDisplayLoading = false;
                    strongDisplayButton.finishLoading();
                    applyStrongDisplayMode(BibleAppearance.StrongDisplayMode.ORIGINAL_LANGUAGE);
                }
            });
            return;
        }
        // Progress stays below 100 until every lookup has finished.
        int progress = strongLoadingTotal == 0 ? 0
                : (strongLoadingTotal - strongLoadingTopics.size()) * 95 / strongLoadingTotal;
        strongDisplayButton.showProgress(progress, null);
    }

    /**
     * Stores the mode, then redraws every surface that shows Strong's data: primary rows, the
     * phone parallel pane when it is on, and each tablet pane.
     */
    private void applyStrongDisplayMode(BibleAppearance.StrongDisplayMode mode) {
        services.appearance().setStrongDisplayMode(mode);
        updateStrongButton();
        renderVerseRows();
        if (parallelEnabled) {
            lastParallelBook = -1;
            lastParallelChapter = -1;
            refreshParallelPane();
        }
        for (TabletParallelPane pane : tabletParallelPanes) {
            pane.refreshStrongVisibility();
        }
        BibleUi.animateChange(versesContainer);
    }

    /**
     * Records modules where Strong's data has been seen before deciding visibility. While loading,
     * the button is disabled and the method stops before setting text, colors or description.
     */
    private void updateStrongButton() {
        if (strongDisplayButton == null) {
            return;
        }
        if (primaryStrongAvailable && moduleId != null) {
            modulesWithObservedStrong.add(moduleId);
        }
        if (parallelStrongAvailable && parallelModuleId != null) {
            modulesWithObservedStrong.add(parallelModuleId);
        }
        boolean available = strongVersionAvailable();
        strongDisplayButton.setEnabled(!strongDisplayLoading);
        strongDisplayButton.setVisibility(available ? View.VISIBLE : View.GONE);
        if (strongDisplayLoading) {
            return;
        }
        BibleAppearance.StrongDisplayMode mode = services.appearance().getStrongDisplayMode();
        // Every mode except VERSE_ONLY counts as active, which drives the selected state and the
        // highlighted colors.
        boolean active = mode != BibleAppearance.StrongDisplayMode.VERSE_ONLY;
        String description;
        String label;
        switch (mode) {
            case ORIGINAL_LANGUAGE:
                description = AppText.get(R.string.ui_numeros_masques_formes_grecques_ou_hebraiques_sous_les_mot_57e5613);
                label = "S\u00b9";
                break;
            case VERSE_ONLY:
                description = AppText.get(R.string.ui_strong_masques_toucher_pour_afficher_les_numeros_strong_c5a93f8);
                label = "S";
                break;
            default:
                description = AppText.get(R.string.ui_numeros_strong_affiches_toucher_pour_montrer_les_formes_or_729bb1b);
                label = "S\u00b2";
                break;
        }
        strongDisplayButton.setText(label);
        strongDisplayButton.setTextColor(BibleUi.textColor(activity,
                available && active ? -9415937 : -9407091));
        strongDisplayButton.setBackground(BibleUi.rounded(activity,
                available && active ? -1778177 : -131585, 20.0F));
        // The extra hint is added only when the button has no Strong's data to show.
        strongDisplayButton.setContentDescription(available
                ? description
                : description
                        + AppText.get(R.string.ui_aucun_numero_strong_nest_disponible_dans_le_passage_affich_14ae961));
        strongDisplayButton.setSelected(active);
    }

    /*
     * Builds the Bible reader's verse rows and the toolbar shown while verses or a word are selected.
     * addVerse turns one verse's markup and annotations into a row with a number column, a body text
     * and optional theme dots, applies any imported style overrides, and then records the row in maps
     * keyed by VerseRef and registers it for selection. selectionToolbar assembles the selection
     * actions and hands the row to configureSelectionActionRow, which repopulates it only when its
     * layout signature changes. Whether a Strong-numbered version is available is worked out from
     * in-memory flags, module metadata, a preference cache and, as a last resort, a background check
     * that later refreshes the Strong button. Callbacks that can run after the screen changes compare
     * the generation field with activity.isCurrent before they touch the UI.
     */

    /**
     * One theme linked to a verse, drawn as a colored dot; the id is what gets opened in the
     * carnet when the theme is chosen.
     */
    private static final class ThemeDot {
        final String id;
        final String name;
        final int color;
        final String subtitle;

        ThemeDot(String id, String name, int color) {
            this(id, name, color, "");
        }

        ThemeDot(String id, String name, int color, String subtitle) {
            this.id = id;
            this.name = name;
            this.color = color;
            // A null subtitle becomes empty so showVerseThemes can trim it without a null check.
            this.subtitle = subtitle == null ? "" : subtitle;
        }
    }

    /**
     * Checks the cached flags and the current descriptor first, then the parallel module when
     * parallel reading is on, then every tablet pane of kind "bible". A false result can be
     * temporary, because versionHasStrong may have just started a background check that calls
     * updateStrongButton when it finishes.
     */
    private boolean strongVersionAvailable() {
        if (primaryStrongAvailable || parallelStrongAvailable || tabletStrongAvailable
                || versionHasStrong(currentDescriptor)) {
            return true;
        }
        if (parallelEnabled && versionHasStrong(descriptorForHeader(parallelModuleId))) return true;
        if (tabletLayout) {
            for (ReaderState.TabletPaneState pane : activity.tabletParallelPanes()) {
                if ("bible".equals(pane.getKind())
                        && versionHasStrong(descriptorForHeader(pane.getModuleId()))) return true;
            }
        }
        return false;
    }

    /**
     * Resolution order: null gives false, then the observed set, then metadata, then the
     * preference cache, and only then an asynchronous check. Metadata keys are compared
     * lower-cased and values accept "true", "yes" in any case, or exactly "1"; for example
     * {"Has_Strongs": "YES"} matches as "has_strongs" and "yes".
     */
    private boolean versionHasStrong(ModuleDescriptor d) {
        if (d == null) return false;
        if (modulesWithObservedStrong.contains(d.getId())) return true;
        for (Map.Entry<String, String> meta : d.getMetadata().entrySet()) {
            String key = meta.getKey().toLowerCase(Locale.ROOT);
            String value = meta.getValue();
            if (("strong_numbers".equals(key) || "has_strongs".equals(key)
                    || "strongs".equals(key))
                    && ("true".equalsIgnoreCase(value) || "1".equals(value)
                    || "yes".equalsIgnoreCase(value))) return true;
        }
        SharedPreferences prefs = activity.getSharedPreferences(
                "bible-strong-capabilities-v1", Context.MODE_PRIVATE);
        // The source hash is part of the key, so a module file replaced under the same id gets a
        // fresh check instead of the old cached answer.
        String key = d.getId() + ":" + d.getSourceSha256();
        if (prefs.contains(key)) return prefs.getBoolean(key, false);
        // Set.add returns false while a check for this key is pending, so repeated calls during
        // layout start only one load.
        if (pendingStrongChecks.add(key)) {
            load(
                    () -> services.modules().containsStrongNumbers(d.getId()),
                    result -> {
                        // The result is cached in preferences even when false, so later calls for
                        // the same id and hash stop at the contains check.
                        pendingStrongChecks.remove(key);
                        prefs.edit().putBoolean(key, result).apply();
                        if (result) modulesWithObservedStrong.add(d.getId());
                        // The button is only refreshed if the screen that started the check is
                        // still current; the cached result is kept either way.
                        if (activity.isCurrent(generation)) updateStrongButton();
                    },
                    error -> pendingStrongChecks.remove(key));
        }
        return false;
    }

    /**
     * With no selected range an empty placeholder View is returned. Otherwise ids, labels and
     * actions are index-aligned arrays, so entry i of each describes the same action.
     */
    private View selectionToolbar() {
        VerseRange selection = selectedRange();
        if (selection == null) return new View(activity);
        String[] ids = {"pencil", "study", "note", "link", "book",
                "bookmark", "copy", "share"};
        String[] labels = {AppText.get(R.string.ui_surligner_b48e1e0),
                AppText.get(wordSelection == null ? R.string.ui_etudier_8458c37 : R.string.ui_etudier_le_mot_dbc430b),
                AppText.get(R.string.ui_note_2c924e3),
                AppText.get(R.string.ui_references_b5b97dc), AppText.get(R.string.ui_carnet_5e843af),
                AppText.get(R.string.ui_theme_f366ea6),
                AppText.get(R.string.ui_copier_cdd28e1), AppText.get(R.string.ui_partager_cbcb7f0)};
        // The references action goes through openContiguousSelection, and the range is read again
        // only when the action runs, not when the toolbar is built.
        Runnable[] actions = {this::showAnnotationStyleChooser, this::studySelection,
                this::openNoteForSelection, () -> openContiguousSelection(AppText.get(R.string.ui_consulter_les_references_8eb19c6), () -> activity.showStudyReferences(selectionModuleId(), selectedRange())),
                activity::openNotes, this::saveBookmarkToCollection,
                this::copySelection, this::shareSelection};
        selectionReferencesInline = false;
        selectionCarnetInline = false;
        selectionBookmarkInline = false;
        selectionCopyInline = false;
        selectionShareInline = false;
        selectionCountView = ReaderSelectionToolbar.count(activity,
                selectedCountLabel(selection));
        LinearLayout actionRow = selectionActionRow(ids, labels, actions);
        LinearLayout toolbar = ReaderSelectionToolbar.create(activity,
                selectionCountView, actionRow,
                BibleUi.iconButton(activity, "close",
                        AppText.get(R.string.ui_annuler_la_selection_d86e0bc), this::clearVerseSelection),
                selectionSurface == null ? 0 : selectionSurface.host.getWidth());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A verse selection is announced by its count label, a word selection by the selected text
        // itself.
        toolbar.setContentDescription((wordSelection == null
                ? selectedCountLabel(selection) : selectedText(selection)) + AppText.get(R.string.ui_actions_de_selection_5d715d4));
        toolbar.setLayoutParams(params);
        return toolbar;
    }

    private LinearLayout selectionActionRow(String[] ids,
                                            String[] labels,
                                            Runnable[] actions) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Keeps the action row at least 48dp high as a touch target; the priority starts at 0.
        row.setMinimumHeight(BibleUi.dp(activity, 48));
        configureSelectionActionRow(row, ids, labels, actions, 0);
        return row;
    }

    private void configureSelectionActionRow(LinearLayout row,
                                             String[] ids,
                                             String[] labels,
                                             Runnable[] actions,
                                             int priority) {
        // Stale screens are ignored so a late refresh cannot repopulate a row belonging to a
        // replaced toolbar.
        if (!activity.isCurrent(generation)) return;
        // A row that is already attached is only refreshed while it still belongs to the active toolbar.
        if (row.getParent() != null) {
            ViewParent parent = row.getParent();
            while (parent != null && parent != activeSelectionToolbar) {
                parent = parent.getParent();
            }
            if (parent == null) return;
        }
        ReaderActionLayout layout =
                new ReaderActionLayout(activity);
        List<String> ordered = layout.ids("verse");
        // The signature combines the saved action layout, the icons-only setting and whether a
        // single word is selected. The last applied signature is stored in the row's tag, so a
        // call with, say, the same layout, icons-only true and no word selection returns at the
        // equals check without rebuilding anything.
        String signature = layout.signature()
                + ":" + ReaderSelectionDisplay.iconsOnly(activity)
                + ":" + (wordSelection != null);
        if (signature.equals(row.getTag())) return;
        row.setTag(signature);
        ReaderSelectionToolbar.populate(activity, row, ordered,
                ReaderSelectionDisplay.iconsOnly(activity),
                wordSelection != null, priority,
                this::configuredReaderAction,
                this::showSelectionMore,
                visibleSelectionActionIds,
                null);
    }

    /**
     * Shows the heading's visible text without markup by default. If the raw text contains an
     * anchor tag, matched case-insensitively, the formatted text replaces it and
     * LinkMovementMethod makes the links tappable. An imported heading color overrides the default
     * accent color.
     */
    private void addHeading(LinearLayout content, String text) {
        String plain = SearchTextProjection.htmlVisibleText(text);
        TextView heading = BibleUi.text(activity, plain,
                17, 0xFF7052FF);
        Integer headingColor = importedReaderStyle == null ? null :
                importedReaderStyle.headingColor(BibleUi.dark(activity));
        if (headingColor != null) heading.setTextColor(headingColor);
        heading.setTypeface(readerTypeface(true, 700));
        heading.setPadding(BibleUi.dp(activity, 2), BibleUi.dp(activity, 18),
                0, BibleUi.dp(activity, 8));
        if (text.toLowerCase(Locale.ROOT).contains("<a ")) {
            heading.setText(DevotionalContent.formatted(activity, moduleId, text));
            heading.setMovementMethod(LinkMovementMethod.getInstance());
        }
        content.addView(heading);
    }

    /**
     * An imported reader typeface, when the style supplies one, wins over the bundled serif or
     * sans face of the requested weight.
     */
    private Typeface readerTypeface(boolean serif, int weight) {
        Typeface imported = importedReaderStyle == null ? null :
                importedReaderStyle.readerTypeface(serif, weight);
        if (imported != null) return imported;
        return serif ? BibleUi.serif(activity, weight) : BibleUi.sans(activity, weight);
    }

    /**
     * The imported style, when present, derives its size from the user's base size instead of
     * replacing it.
     */
    private int effectiveReaderFontSizeSp() {
        int base = services.appearance().getFontSizeSp();
        return importedReaderStyle == null ? base : importedReaderStyle.effectiveFontSizeSp(base);
    }

    private void addVerse(LinearLayout content, Verse verse, VerseMarkup markup,
                          float fontSize, boolean serif, List<VerseAnnotation> annotations,
                          List<JSONObject> wordStyles) {
        // Leading and trailing line breaks are trimmed, but displayStart and displayEnd stay
        // offsets into raw so display positions can be mapped back. For a raw "\nIn the
        // beginning\n", displayStart is 1 and displayEnd is raw.length() - 1.
        String raw = markup.getVisibleText();
        int displayStart = 0;
        int displayEnd = raw.length();
        while (displayStart < displayEnd && isLineBreak(raw.charAt(displayStart))) {
            displayStart++;
        }
        while (displayEnd > displayStart && isLineBreak(raw.charAt(displayEnd - 1))) {
            displayEnd--;
        }
        String text = raw.substring(displayStart, displayEnd);
        boolean isBookmarked = false;
        VerseAnnotation highlight = null;
        VerseAnnotation underline = null;
        VerseAnnotation circle = null;
        // If a verse has several annotations of one type, the last highlight, underline or circle
        // in the list is the one drawn.
        for (VerseAnnotation item : annotations) {
            if (item.getType() == VerseAnnotation.Type.BOOKMARK) {
                isBookmarked = true;
            } else if (item.getType() == VerseAnnotation.Type.HIGHLIGHT) {
                highlight = item;
            } else if (item.getType() == VerseAnnotation.Type.UNDERLINE) {
                underline = item;
            } else if (item.getType() == VerseAnnotation.Type.CIRCLE) {
                circle = item;
            }
        }
        List<ThemeDot> dots = themeDotsFor(verse.getRef(), annotations);
        // Any theme dot counts as bookmarked for the row description, but the bookmark icon below
        // is drawn only when there are no dots.
        isBookmarked = isBookmarked || !dots.isEmpty();

        LinearLayout row =
                ContinuousVerseLayout.row(activity,
                        services.appearance().isContinuousVerses());
        row.setGravity(Gravity.TOP);
        row.setMinimumHeight(BibleUi.dp(activity, 40));
        LinearLayout numberColumn = BibleUi.column(activity);
        numberColumn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        numberColumn.setPadding(0, BibleUi.dp(activity, 4), 0, 0);
        TextView number = BibleUi.text(activity,
                Integer.toString(verse.getRef().getVerse()), 14,
                0xFF7052FF);
        Integer verseNumberColor = importedReaderStyle == null ? null :
                importedReaderStyle.verseNumberColor(BibleUi.dark(activity));
        if (verseNumberColor != null) number.setTextColor(verseNumberColor);
        number.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        number.setTypeface(BibleUi.sans(activity, 500));
        // A circled verse centers its number on a circle background with a 24dp minimum height.
        if (circle != null) {
            number.setGravity(Gravity.CENTER);
            number.setMinHeight(BibleUi.dp(activity, 24));
            number.setBackground(annotationCircle(circle));
            number.setContentDescription(AppText.get(R.string.ui_verset_encercle_fb5752d));
        }
        numberColumn.addView(number,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isBookmarked && dots.isEmpty()) {
            numberColumn.addView(new BibleIconView(activity,
                            "bookmark", BibleUi.textColor(activity, 0xFF70758D)),
                    new LinearLayout.LayoutParams(
                            BibleUi.dp(activity, 12),
                            BibleUi.dp(activity, 12)));
        }
        row.addView(numberColumn,
                new LinearLayout.LayoutParams(
                        BibleUi.dp(activity, 26),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty verse shows a localized placeholder instead of blank text.
        TextView body = ContinuousVerseLayout.text(activity,
                text.isEmpty() ? AppText.get(R.string.ui_verset_vide_787c439) : text,
                fontSize, 0xFF111111,
                services.appearance().isContinuousVerses());
        Integer verseTextColor = importedReaderStyle == null ? null :
                importedReaderStyle.verseTextColor(BibleUi.dark(activity));
        if (verseTextColor != null) body.setTextColor(verseTextColor);
        body.setGravity(Gravity.TOP);
        body.setPadding(BibleUi.dp(activity, 7), BibleUi.dp(activity, 3),
                BibleUi.dp(activity, 7), BibleUi.dp(activity, 3));
        body.setLineSpacing(BibleUi.dp(activity, 3), 1);
        body.setTypeface(readerTypeface(serif, 400));
        body.setMinHeight(BibleUi.dp(activity, 40));
        CharSequence displayText = text;
        ArrayList strongOccurrences = new ArrayList<>();
        ArrayList<Integer> displayToRaw = new ArrayList<>();
        // When Strong display is on and the verse has Strong numbers, textWithStrongBadges builds
        // the badged text and fills both lists. Otherwise displayToRaw is the identity shifted by
        // displayStart: with displayStart 1 and three visible characters it holds [1, 2, 3].
        if (services.appearance().isStrongDisplayEnabled()
                && !markup.getStrongNumbers().isEmpty()) {
            displayText = textWithStrongBadges(markup, fontSize, strongOccurrences,
                    displayStart, displayEnd, displayToRaw, verse.getRef(), moduleId);
        } else {
            for (int rawIndex = displayStart; rawIndex < displayEnd; rawIndex++) {
                displayToRaw.add(rawIndex);
            }
        }
        // The mapping is copied into a primitive array before it is handed to the selection
        // gesture.
        int[] displayToRawCopy = new int[displayToRaw.size()];
        for (int i = 0; i < displayToRaw.size(); i++) {
            displayToRawCopy[i] = displayToRaw.get(i);
        }
        // SPANNABLE lets the imported word marks and selection code add spans to this text
        // afterwards.
        body.setText(displayText, TextView.BufferType.SPANNABLE);
        attachTextSelectionGesture(body, strongOccurrences, raw, displayToRawCopy,
                verse.getRef(), verse.getRef(),
                () -> chooseVerse(verse.getRef(), true),
                this::activatePrimaryReaderHeader);
        // Word marks are located in the trimmed text, not in displayText with its Strong badges.
        applyImportedWordMarks(body, text, wordStyles, verse.getRef());
        if (highlight != null) {
            int color = annotationFillColor(highlight);
            body.setBackground(BibleUi.rounded(activity, color, 12));
        }
        // The underline is drawn as a foreground. An existing foreground is kept in a
        // LayerDrawable with the overlay at index 0, so the overlay is drawn first and the earlier
        // foreground on top of it.
        if (underline != null) {
            Drawable previous = body.getForeground();
            VerseUnderlineDrawable overlay = new VerseUnderlineDrawable(
                    activity, annotationColor(underline),
                    annotationThickness(underline), annotationPattern(underline), body);
            body.setForeground(previous == null ? overlay
                    : new LayerDrawable(
                    new Drawable[]{overlay, previous}));
        }
        row.addView(body,
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View dotView = buildThemeDotsView(dots);
        if (dotView != null) {
            LinearLayout.LayoutParams dotsParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            dotsParams.topMargin = BibleUi.dp(activity, 7);
            dotsParams.leftMargin = BibleUi.dp(activity, 2);
            row.addView(dotView, dotsParams);
        }
        body.setTag(verse.getRef());
        body.setOnClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), false);
        });
        numberColumn.setClickable(true);
        // The touch listener returns false, so it only activates the header on ACTION_DOWN and the
        // click and long-click listeners still fire.
        numberColumn.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                activatePrimaryReaderHeader();
            }
            return false;
        });
        numberColumn.setOnClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), false);
        });
        // A long press on the number or the row starts a range selection (true), while a plain tap
        // selects the single verse (false).
        numberColumn.setOnLongClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), true);
            return true;
        });
        attachVerseHandleGesture(numberColumn, verse.getRef());
        row.setContentDescription(formatReference(verse.getRef())
                + (isBookmarked ? AppText.get(R.string.ui_dans_une_collection_b9105fa) : "")
                + " " + text);
        row.setTag(verse.getRef());
        row.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                activatePrimaryReaderHeader();
            }
            return false;
        });
        row.setOnClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), false);
        });
        row.setOnLongClickListener(view -> {
            activatePrimaryReaderHeader();
            chooseVerse(verse.getRef(), true);
            return true;
        });
        content.addView(row);
        // Registration uses the untrimmed raw text, which matches the raw indices in displayToRaw.
        registerSelectionRow(readerScroll, verse.getRef(), row, body, raw);
        attachVerseHandleGesture(row, verse.getRef());
        verseTextViews.put(verse.getRef(), body);
        verseRows.put(verse.getRef(), row);
        verseParents.put(verse.getRef(), content);
    }

    /**
     * An 18dp oval in the theme color, with a stroke chosen by dark mode, inside a tappable frame.
     * Tapping any dot opens the list of all of the verse's themes, not just this one.
     */
    private View themeDot(ThemeDot dot, List<ThemeDot> all) {
        FrameLayout dotFrame = new FrameLayout(activity);
        dotFrame.setContentDescription(AppText.get(R.string.ui_afficher_les_themes_contenant_ce_verset_d30b466));
        TextView colorDot = new TextView(activity);
        GradientDrawable colorShape = new GradientDrawable();
        colorShape.setShape(GradientDrawable.OVAL);
        colorShape.setColor(dot.color);
        colorShape.setStroke(BibleUi.dp(activity, 1),
                BibleUi.dark(activity) ? 0x66787888 : 0x66FFFFFF);
        colorDot.setBackground(colorShape);
        colorDot.setElevation(BibleUi.dp(activity, 2));
        dotFrame.addView(colorDot, new FrameLayout.LayoutParams(
                BibleUi.dp(activity, 18), BibleUi.dp(activity, 18),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        dotFrame.setOnClickListener(view -> showVerseThemes(all));
        BibleUi.pressAnimation(dotFrame);
        return dotFrame;
    }

    private void showVerseThemes(List<ThemeDot> all) {
        // The return state is captured before the sheet opens, so the carnet can later bring the
        // reader back to this position.
        Bundle returnState = activity.captureThemeReaderReturn();
        String[] labels = new String[all.size()];
        String[] subtitles = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            ThemeDot item = all.get(i);
            labels[i] = ThemeNamePresentation.theme(item.name);
            // A theme without a note subtitle offers to open it in the carnet; otherwise the note
            // prefix is followed by the subtitle.
            subtitles[i] = item.subtitle.trim().isEmpty()
                    ? AppText.get(R.string.ui_ouvrir_ce_theme_dans_carnet_3bec44f)
                    : AppText.get(R.string.ui_note_0f5a968) + item.subtitle;
        }
        BibleChoiceSheet.showWithSubtitles(activity, AppText.get(R.string.ui_themes_de_ce_verset_ad0ba96),
                labels, subtitles, -1,
                which -> {
                    // A choice made after the screen was replaced is ignored.
                    if (activity.isCurrent(generation)) {
                        activity.openCarnetTheme(all.get(which).id, returnState);
                    }
                });
    }

    /**
     * Builds the dots for one verse from its annotations; the result is null when the verse has no
     * themes.
     */
    View themeDotsViewFor(VerseRef ref) {
        return buildThemeDotsView(themeDotsFor(ref, annotationsFor(ref)));
    }

    private View buildThemeDotsView(List<ThemeDot> themes) {
        // Null means nothing to add, so callers such as addVerse must check before adding it to a
        // row.
        if (themes == null || themes.isEmpty()) return null;
        LinearLayout dots = BibleUi.row(activity);
        // The tag lets the dots container be found by tag.
        dots.setTag("bible_theme_dots");
        dots.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // At most three dots are shown; the rest are summarized by a "+N" label.
        int visible = Math.min(3, themes.size());
        for (int i = 0; i < visible; i++) {
            dots.addView(themeDot(themes.get(i), themes),
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 27),
                            BibleUi.dp(activity, 34)));
        }
        // With five themes, three dots are drawn and the label reads "+2"; tapping it opens the
        // same full list as a dot.
        if (themes.size() > visible) {
            TextView more = BibleUi.text(activity,
                    "+" + (themes.size() - visible), 10,
                    0xFF493BD5);
            more.setGravity(Gravity.CENTER);
            more.setContentDescription(AppText.get(R.string.ui_autres_themes_de_ce_verset_1a813b2));
            // The 48dp minimum size keeps the small "+N" label large enough to tap.
            more.setMinWidth(BibleUi.dp(activity, 48));
            more.setMinHeight(BibleUi.dp(activity, 48));
            more.setOnClickListener(view -> showVerseThemes(themes));
            dots.addView(more, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return dots;
    }

    /*
     * Builds the styled verse text for the reader: coloured theme dots from bookmarks, and Strong's
     * numbers shown either as inline superscript badges or as original-language words drawn over the
     * annotated word. Theme dots merge the user's bookmark categories with the categories found in
     * imported bookmark sets. In original-language mode each Strong topic is queued, and
     * `loadQueuedOriginalStrongLexemes` looks up the queued topics in one batch in the active
     * dictionaries. It stores the results in `originalStrongTerms` and then re-renders. The queue, the
     * requested set, the cache and the scheduled and in-flight flags are shared state, and the
     * callbacks that change them all go through the main-looper handler.
     */

    /**
     * Keyed by category id, so a category that matches several bookmarks yields one dot whose
     * subtitle grows with each comment; `LinkedHashMap` keeps the first-seen order even when an
     * entry is replaced.
     */
    private List<ThemeDot> themeDotsFor(VerseRef ref, List<VerseAnnotation> annotations) {
        LinkedHashMap<String, ThemeDot> themes = new LinkedHashMap<>();
        for (VerseAnnotation annotation : annotations) {
            // Only bookmark annotations that belong to a category can produce a dot; other
            // annotation types are skipped.
            if (annotation.getType() != VerseAnnotation.Type.BOOKMARK
                    || annotation.getCategoryId() == null) continue;
            for (BookmarkCategory category : bookmarkCategories) {
                if (category.getId().equals(annotation.getCategoryId())) {
                    ThemeDot existing = themes.get(category.getId());
                    // Rebuilding the dot with the merged subtitle replaces the earlier one for the
                    // same id without moving its position.
                    themes.put(category.getId(), new ThemeDot(category.getId(),
                            ThemeNamePresentation.theme(category.getName()),
                            parseThemeColor(category.getColor()),
                            mergeThemeSubtitles(existing == null ? "" : existing.subtitle,
                                    annotation.getComment())));
                    break;
                }
            }
        }
        // Imported sets are expected as `payload.categories[].bookmarks[]`; any level that is
        // missing or not an object is skipped rather than failing.
        for (JSONObject set : importedBookmarkSets) {
            JSONObject payload = set.optJSONObject("payload");
            JSONArray categories = payload == null ? null
                    : payload.optJSONArray("categories");
            if (categories == null) continue;
            for (int c = 0; c < categories.length(); c++) {
                JSONObject category = categories.optJSONObject(c);
                if (category == null) continue;
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                if (bookmarks == null) continue;
                String subtitle = "";
                boolean marked = false;
                // All bookmarks of the category are scanned, so several matching ranges add their
                // subtitles to one dot instead of stopping at the first match.
                for (int b = 0; b < bookmarks.length(); b++) {
                    JSONObject bookmark = bookmarks.optJSONObject(b);
                    if (bookmark != null && importedBookmarkContains(bookmark, ref)) {
                        subtitle = mergeThemeSubtitles(subtitle,
                                importedBookmarkSubtitle(bookmark));
                        marked = true;
                    }
                }
                // Imported categories fall back to a localized default name and to the colour
                // "#E4DDFF" when the fields are absent.
                if (marked) { String category_id = MyBibleThemeIds.of(set.optString("id", ""), category, c);
                    themes.put(category_id, new ThemeDot(category_id,
                            ThemeNamePresentation.theme(category.optString("name",
                                    AppText.get(R.string.ui_sans_nom_645da93))),
                            parseThemeColor(category.optString("color", "#E4DDFF")),
                            subtitle)); }
            }
        }
        return new ArrayList<>(themes.values());
    }

    /**
     * Takes the first non-blank value among `comment`, `description`, `subtitle` and `note`, in
     * that order, and returns "" if all are blank.
     */
    private String importedBookmarkSubtitle(JSONObject bookmark) {
        if (bookmark == null) return "";
        for (String field : new String[] {"comment", "description", "subtitle", "note"}) {
            String value = bookmark.optString(field, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Joins distinct texts with " · ": current "Faith" with incoming "Hope" gives "Faith · Hope".
     * Incoming "Faith" or "ait" leaves "Faith" unchanged, because the check is a substring test. A
     * blank incoming value always keeps current.
     */
    private String mergeThemeSubtitles(String current, String incoming) {
        String value = incoming == null ? "" : incoming.trim();
        if (value.isEmpty()) return current == null ? "" : current;
        if (current == null || current.trim().isEmpty()) return value;
        if (current.contains(value)) return current;
        return current + " · " + value;
    }

    /**
     * Matches only when the numbering scheme and the book agree. Either key spelling is accepted
     * for each field, and a missing end defaults to its start. For a range 3:16–4:2, reference
     * 3:20 matches, while 3:10 and 4:5 do not.
     */
    private boolean importedBookmarkContains(JSONObject bookmark, VerseRef ref) {
        // The numbering flag falls back from `russianNumbering` to `isForRussianNumbering`, then
        // to standard numbering.
        if ((bookmark.optBoolean("russianNumbering",
                bookmark.optBoolean("isForRussianNumbering", false))
                ? Numbering.RUSSIAN : Numbering.STANDARD) != ref.getNumbering()
                || bookmark.optInt("bookNumber", -1) != ref.getBookNumber()) return false;
        int sc = bookmark.optInt("startChapter", bookmark.optInt("startChapterNumber", -1));
        int ec = bookmark.optInt("endChapter", bookmark.optInt("endChapterNumber", sc));
        int sv = bookmark.optInt("startVerse", bookmark.optInt("startVerseNumber", -1));
        int ev = bookmark.optInt("endVerse", bookmark.optInt("endVerseNumber", sv));
        // A missing start chapter or start verse (-1) never matches. The verse bounds are checked
        // only in the first and last chapter of the range, so every verse of a middle chapter
        // matches.
        return sc > 0 && sv > 0
                && ref.getChapter() >= sc && ref.getChapter() <= ec
                && (ref.getChapter() != sc || ref.getVerse() >= sv)
                && (ref.getChapter() != ec || ref.getVerse() <= ev);
    }

    private int parseThemeColor(String color) {
        // `Color.parseColor` throws on an unrecognized or null string; any such failure falls back
        // to the app's accent colour.
        try { return Color.parseColor(color); }
        catch (RuntimeException e) { return BibleUi.accent(activity); }
    }

    private List<JSONObject> importedWordMarksFor(VerseRef ref) {
        return ImportedWordMarkRenderer.forVerse(importedWordMarks, ref);
    }

    private void applyImportedWordMarks(TextView target, String visibleText, List<JSONObject> marks,
            VerseRef ref) {
        // Looks up the current module only to pass its abbreviation to the renderer; if `moduleId`
        // is not among `bibleModules`, "" is passed.
        ModuleDescriptor active = null;
        for (ModuleDescriptor module : bibleModules) {
            if (module.getId().equals(moduleId)) {
                active = module;
                break;
            }
        }
        ImportedWordMarkRenderer.apply(target, visibleText, marks,
                active == null ? "" : active.getAbbreviation(), ref);
    }

    /**
     * Variant without offset tracking; it delegates with a null offset list.
     */
    private CharSequence textWithStrongBadges(VerseMarkup markup, float size, List<StrongBadge> badges,
            int start, int end) {
        return textWithStrongBadges(markup, size, badges, start, end, null);
    }

    /**
     * Variant with no verse reference that attributes the badges to the current `moduleId`.
     */
    private CharSequence textWithStrongBadges(VerseMarkup markup, float size, List<StrongBadge> badges,
            int start, int end, List<Integer> originalOffsets) {
        return textWithStrongBadges(markup, size, badges, start, end, originalOffsets, null, moduleId);
    }

    /**
     * Renders `source[start, end)` and records a `StrongBadge` in `badges` for each Strong number
     * in range. `originalOffsets`, when given, gains one source offset per output character;
     * inserted characters take their Strong number's offset.
     */
    private CharSequence textWithStrongBadges(VerseMarkup markup, float size, List<StrongBadge> badges,
            int start, int end, List<Integer> originalOffsets, VerseRef ref, String sourceModuleId) {
        String source = markup.getVisibleText();
        SpannableStringBuilder output = new SpannableStringBuilder();
        // One entry per output character: the source offset for copied text and -1 for inserted
        // badge text and thin spaces. The `displayWordBounds` calls use it to place the source
        // word ranges in the output.
        ArrayList<Integer> currentOffsets = new ArrayList<>();
        // Original-language mode leaves the verse text unchanged and marks whole words instead of
        // inserting number badges.
        if (services.appearance().getStrongDisplayMode()
                .showsOriginalLanguage()) {
            appendMappedText(output, originalOffsets, currentOffsets, source, start, end);
            for (VerseMarkup.StrongNumber strong : markup.getStrongNumbers()) {
                // Here the range is half-open and the word must lie entirely inside it. A word cut
                // by `start` or `end` gets no badge, so it is not annotated twice across split
                // ranges.
                if (strong.getVisibleOffset() >= start
                        && strong.getVisibleOffset() < end) {
                    int[] bounds = StrongWordProjection.wordBoundsAt(
                            source, strong.getVisibleOffset());
                    if (bounds[0] >= start && bounds[1] <= end) {
                        String topic = strong.getPrefix() + strong.getNumber();
                    StrongBadge badge = new StrongBadge(-1, -1, strong, topic,
                            wordAt(source, strong.getVisibleOffset()),
                            bounds[0], bounds[1], ref, sourceModuleId);
                    badges.add(badge);
                        // Queues the lookup even though the term may not be cached yet;
                        // `applyOriginalLanguageSpans` skips uncached topics, and a later
                        // re-render adds them.
                        queueOriginalStrongLexeme(topic);
                    }
                }
            }
            // Moves every badge in the list from source word bounds to output positions; badge and
            // word ranges are set to the same span.
            for (StrongBadge badge : badges) {
                int[] currentBounds = StrongWordProjection.displayWordBounds(
                        currentOffsets, badge.sourceWordStart, badge.sourceWordEnd);
                if (currentBounds != null) {
                    badge.start = currentBounds[0];
                    badge.end = currentBounds[1];
                    badge.wordStart = currentBounds[0];
                    badge.wordEnd = currentBounds[1];
                }
            }
            applyOriginalLanguageSpans(output, badges);
            return output;
        }
        // Inline mode: the text is copied in pieces between Strong numbers, with each number
        // inserted as a small bold superscript tag.
        int cursor = start;
        for (VerseMarkup.StrongNumber strong : markup.getStrongNumbers()) {
            // The end bound is inclusive here, so a number attached to the last word of the range,
            // at offset `end`, is still shown.
            if (strong.getVisibleOffset() < start || strong.getVisibleOffset() > end) {
                continue;
            }
            // The offset is clamped into [cursor, end], so the copied pieces never overlap or run
            // backwards.
            int visible = Math.max(cursor, Math.min(end, strong.getVisibleOffset()));
            appendMappedText(output, originalOffsets, currentOffsets, source, cursor, visible);
            if (output.length() > 0
                    && !Character.isWhitespace(output.charAt(output.length() - 1))) {
                output.append('\u2009');
                if (originalOffsets != null) originalOffsets.add(strong.getVisibleOffset());
                currentOffsets.add(-1);
            }
            int badgeStart = output.length();
            String topic = strong.getPrefix() + strong.getNumber();
            output.append(topic);
            if (originalOffsets != null) {
                for (int i = 0; i < topic.length(); i++) {
                    originalOffsets.add(strong.getVisibleOffset());
                }
            }
            for (int i = 0; i < topic.length(); i++) currentOffsets.add(-1);
            int badgeEnd = output.length();
            output.setSpan(new RelativeSizeSpan(0.62f), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.setSpan(new SuperscriptSpan(), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.setSpan(new StyleSpan(Typeface.BOLD), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // An imported reader style may supply the tag colour for the current light or dark
            // theme; otherwise a themed default is used.
            Integer customColor = importedReaderStyle == null ? null
                    : importedReaderStyle.strongColor(BibleUi.dark(activity));
            int dot = customColor == null ? BibleUi.textColor(activity, 0xFF493BD5) : customColor;
            output.setSpan(new ForegroundColorSpan(dot), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            output.setSpan(new BackgroundColorSpan(
                    BibleUi.dark(activity) ? 0xFF40395D : 0xFFE4DDFF), badgeStart, badgeEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Inline badges keep the output range of the tag in `start`/`end`; the word range is
            // resolved after all text is appended.
            int[] bounds = StrongWordProjection.wordBoundsAt(source, strong.getVisibleOffset());
            badges.add(new StrongBadge(badgeStart, badgeEnd, strong, topic,
                    wordAt(source, strong.getVisibleOffset()), bounds[0], bounds[1], ref,
                    sourceModuleId));
            // Adds a thin space after the tag only when the next source character is not a space,
            // so the tag does not run into the following text.
            if (visible < end && !Character.isWhitespace(source.charAt(visible))
                    && !Character.isSpaceChar(source.charAt(visible))) {
                output.append('\u2009');
                if (originalOffsets != null) originalOffsets.add(strong.getVisibleOffset());
                currentOffsets.add(-1);
            }
            cursor = visible;
        }
        appendMappedText(output, originalOffsets, currentOffsets, source, cursor, end);
        // Runs after the final append, so `currentOffsets` covers the whole output before the word
        // bounds are translated; a badge whose word is not found keeps -1.
        for (StrongBadge badge : badges) {
            int[] currentBounds = StrongWordProjection.displayWordBounds(
                    currentOffsets, badge.sourceWordStart, badge.sourceWordEnd);
            if (currentBounds != null) {
                badge.wordStart = currentBounds[0];
                badge.wordEnd = currentBounds[1];
            }
        }
        return output;
    }

    /**
     * Badges on the same output word are grouped, and their distinct cached terms are joined with
     * " · " into one span. Badges with no word range or no cached term are skipped.
     */
    private void applyOriginalLanguageSpans(SpannableStringBuilder output, List<StrongBadge> badges) {
        LinkedHashMap<String, OriginalWordGroup> groups = new LinkedHashMap<>();
        for (StrongBadge badge : badges) {
            if (badge.wordStart < 0 || badge.wordEnd <= badge.wordStart) continue;
            String original = originalStrongTerms.get(strongTopicKey(badge.topic));
            if (empty(original)) continue;
            String key = badge.wordStart + ":" + badge.wordEnd;
            OriginalWordGroup group = groups.get(key);
            if (group == null) {
                group = new OriginalWordGroup(badge.wordStart, badge.wordEnd,
                        "H".equalsIgnoreCase(badge.strong.getPrefix()));
                groups.put(key, group);
            }
            if (!group.terms.contains(original)) group.terms.add(original);
        }
        for (OriginalWordGroup group : groups.values()) {
            // Groups that reach past the current output are skipped, so a span is never set beyond
            // the text.
            if (group.end > output.length()) continue;
            String originalWord = TextUtils.join(" · ", group.terms);
            output.setSpan(new StrongOriginalLanguageSpan(originalWord, group.rightToLeft,
                            BibleUi.textColor(activity, 0xFF7052FF)), group.start, group.end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Does nothing for a blank topic or one already cached or requested. At most one load is
     * posted; while a batch is in flight, new topics wait until
     * `scheduleQueuedOriginalStrongLexemes` runs.
     */
    private void queueOriginalStrongLexeme(String topic) {
        String key = strongTopicKey(topic);
        if (key.isEmpty() || originalStrongTerms.containsKey(key)
                || requestedOriginalStrongTopics.contains(key)) return;
        requestedOriginalStrongTopics.add(key);
        queuedOriginalStrongTopics.put(key, topic);
        if (strongDisplayLoading) strongLoadingTopics.add(key);
        if (!originalStrongLookupScheduled && !originalStrongLookupInFlight) {
            originalStrongLookupScheduled = true;
            originalStrongLookupHandler.post(this::loadQueuedOriginalStrongLexemes);
        }
    }

    private void loadQueuedOriginalStrongLexemes() {
        // The scheduled flag is cleared first, so topics queued from now on can post another run.
        originalStrongLookupScheduled = false;
        if (originalStrongLookupInFlight || queuedOriginalStrongTopics.isEmpty()) return;
        // The queue is copied and emptied before loading, so topics queued during the lookup form
        // the next batch.
        LinkedHashMap<String, String> batch = new LinkedHashMap<>(queuedOriginalStrongTopics);
        queuedOriginalStrongTopics.clear();
        originalStrongLookupInFlight = true;
        load(() -> findOriginalStrongLexemes(batch), found -> {
            originalStrongLookupInFlight = false;
            // Must be computed before `putAll`: it compares the new results with the old cache,
            // and after merging it would always be false.
            boolean updatedLoadedChapter = primaryNeedsOriginalStrongForms(found);
            originalStrongTerms.putAll(found);
            // Results are always cached. Views are refreshed only while this screen generation is
            // current and original-language mode is on.
            if (!found.isEmpty() && activity.isCurrent(generation)
                    && services.appearance().getStrongDisplayMode()
                    == BibleAppearance.StrongDisplayMode.ORIGINAL_LANGUAGE) {
                if (updatedLoadedChapter) renderVerseRows();
                if (parallelEnabled) refreshParallelPane();
                for (TabletParallelPane pane : tabletParallelPanes) {
                    pane.refreshStrongVisibility();
                }
            }
            scheduleQueuedOriginalStrongLexemes();
            updateStrongLoadingProgress();
        }, error -> {
            originalStrongLookupInFlight = false;
            // Failed keys are forgotten so a later render can queue them again; this batch is not
            // re-queued automatically.
            requestedOriginalStrongTopics.removeAll(batch.keySet());
            if (strongDisplayLoading) {
                strongDisplayLoading = false;
                strongDisplayButton.finishLoading();
                updateStrongButton();
                activity.feedback(AppText.get(R.string.ui_les_formes_originales_nont_pas_pu_etre_chargees_reessayez_bda45af));
            }
            scheduleQueuedOriginalStrongLexemes();
        });
    }

    /**
     * Synchronous lookup of the topics in `markups` not yet in `preparedTopics`. Every attempted
     * key is in the result, with "" when no form was found, so callers can tell "tried, none" from
     * "not tried". Returns an empty map when nothing is pending or the lookup throws.
     */
    private Map<String, String> prepareOriginalStrongForms(
            List<VerseMarkup> markups, Set<String> preparedTopics) {
        Map<String, String> pending = new LinkedHashMap<>();
        for (VerseMarkup markup : markups) {
            for (VerseMarkup.StrongNumber strong : markup.getStrongNumbers()) {
                String topic = strong.getPrefix() + strong.getNumber();
                String key = strongTopicKey(topic);
                if (!preparedTopics.contains(key)) pending.put(key, topic);
            }
        }
        if (pending.isEmpty()) return Collections.emptyMap();
        try {
            Map<String, String> forms = findOriginalStrongLexemes(pending);
            for (String key : pending.keySet()) forms.putIfAbsent(key, "");
            return forms;
        } catch (IOException ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * True if the batch brings a non-empty term that is not yet cached for some Strong number in a
     * loaded chapter, which is when the primary rows need redrawing.
     */
    private boolean primaryNeedsOriginalStrongForms(Map<String, String> terms) {
        for (ChapterPage page : loadedChapters) {
            for (VerseMarkup markup : page.markups) {
                for (VerseMarkup.StrongNumber strong : markup.getStrongNumbers()) {
                    String key = strongTopicKey(strong.getPrefix() + strong.getNumber());
                    if (!empty(terms.get(key)) && empty(originalStrongTerms.get(key))) return true;
                }
            }
        }
        return false;
    }

    /**
     * For each topic, tries the active dictionary modules one at a time in catalog order and keeps
     * the first non-empty original term. One `lookupCache` is shared across the whole batch.
     * Topics without a term are left out of the result.
     */
    private Map<String, String> findOriginalStrongLexemes(Map<String, String> topics)
            throws IOException {
        ArrayList<ModuleDescriptor> dictionaries = new ArrayList<>();
        for (ModuleDescriptor module : services.catalog().list()) {
            if (module.isActive() && module.getType() == ModuleType.DICTIONARY) {
                dictionaries.add(module);
            }
        }
        Map<String, String> found = new HashMap<>();
        Map<String, StrongLexiconLookup.Match> lookupCache = new HashMap<>();
        for (Map.Entry<String, String> topic : topics.entrySet()) {
            String original = "";
            for (ModuleDescriptor dictionary : dictionaries) {
                try {
                    StrongLexiconLookup.Match match = StrongLexiconLookup.find(
                            services, Collections.singletonList(dictionary),
                            topic.getValue(), dictionary.getId(), lookupCache);
                    original = match == null ? "" : StrongWordProjection.originalTerm(match.entry);
                    if (!empty(original)) break;
                } catch (IOException ignored) {
                    // Try the next active dictionary.
                }
            }
            if (!empty(original)) found.put(topic.getKey(), original);
            // Progress is posted through the main-looper handler once per topic, found or not, and
            // applied only while still current and loading.
            originalStrongLookupHandler.post(() -> {
                if (activity.isCurrent(generation) && strongDisplayLoading) {
                    strongLoadingTopics.remove(topic.getKey());
                    updateStrongLoadingProgress();
                }
            });
        }
        return found;
    }

    /**
     * Starts the next batch only if topics are waiting and no load is already posted or running;
     * it is called when a batch ends, success or failure.
     */
    private void scheduleQueuedOriginalStrongLexemes() {
        if (queuedOriginalStrongTopics.isEmpty() || originalStrongLookupScheduled
                || originalStrongLookupInFlight) return;
        originalStrongLookupScheduled = true;
        originalStrongLookupHandler.post(this::loadQueuedOriginalStrongLexemes);
    }

    private static String strongTopicKey(String topic) {
        // Trims and upper-cases with `Locale.ROOT`, so " h7225 " and "H7225" share one key on
        // every device locale; null becomes "".
        return topic == null ? "" : topic.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Copies `source[start, end)` and adds one entry per copied character to each offset list,
     * keeping both lists in step with `output`.
     */
    private static void appendMappedText(SpannableStringBuilder output,
            List<Integer> originalOffsets, List<Integer> currentOffsets, String source,
            int start, int end) {
        output.append(source, start, end);
        if (originalOffsets != null) {
            for (int i = start; i < end; i++) originalOffsets.add(i);
        }
        for (int i = start; i < end; i++) currentOffsets.add(i);
    }

    /**
     * One Strong number in rendered text. `start`/`end` are the output range of an inline tag, or
     * the word range in original-language mode, and are -1 until set. `wordStart`/`wordEnd` are
     * the annotated word's output range, -1 if unmapped. The `sourceWord` bounds index the verse's
     * visible text.
     */
    private static final class StrongBadge {
        int start;
        int end;
        int wordStart = -1;
        int wordEnd = -1;
        final int sourceWordStart;
        final int sourceWordEnd;
        final VerseMarkup.StrongNumber strong;
        final String topic;
        final String word;
        final VerseRef reference;
        final String sourceModuleId;

        StrongBadge(int start, int end, VerseMarkup.StrongNumber strong, String topic,
                String word, int sourceWordStart, int sourceWordEnd, VerseRef reference,
                String sourceModuleId) {
            this.start = start;
            this.end = end;
            this.strong = strong;
            this.topic = topic;
            this.word = word;
            this.sourceWordStart = sourceWordStart;
            this.sourceWordEnd = sourceWordEnd;
            this.reference = reference;
            this.sourceModuleId = sourceModuleId;
        }
    }

    /**
     * A word range in the output with the distinct original terms collected for it, in first-seen
     * order.
     */
    private static final class OriginalWordGroup {
        final int start;
        final int end;
        final boolean rightToLeft;
        final ArrayList<String> terms = new ArrayList<>();

        OriginalWordGroup(int start, int end, boolean rightToLeft) {
            this.start = start;
            this.end = end;
            this.rightToLeft = rightToLeft;
        }
    }

    /*
     * Turns touches on verse text and verse handles into word or verse-range selections. On
     * ACTION_DOWN each listener binds the touched view's selection surface and posts a delayed
     * long-press action. A move beyond touch slop cancels that action; after it fires, moves extend
     * the selection. Release or cancel finishes the gesture, and a plain tap becomes a click or a
     * Strong definition. The shared fields hold the current selection: wordSelection (non-null means
     * word mode), selectionMode for verse ranges, and selectionAnchor with selectionFocus. Selection
     * changes repaint rows through updateVerseSelectionVisuals, and reader updates queued during a
     * gesture run only after finishGestureSelection.
     */

    /**
     * Per-listener gesture state, one instance per attached view, reset on each ACTION_DOWN and
     * shared by the posted long-press and pointer runnables.
     */
    private static final class TextTouchState {
        boolean active;
        boolean longPress;
        boolean moved;
        boolean wordSelectionStarted;
        float downX;
        float downY;
        float lastRawX;
        float lastRawY;
        float pointerX;
        float pointerY;
        Runnable pointerUpdate;
        VerseRef reference;
        VerseRef rangeAnchor;
        StrongBadge badge;
        Runnable longPressAction;
    }

    /**
     * Fills a tablet pane's text view for the visible range start to end and attaches the
     * selection gesture; returns false without touching the view when text, markup or reference is
     * null. The pane's reference serves as both the selection reference and the range anchor.
     */
    boolean attachTabletSelectionGesture(TextView text, VerseMarkup markup, float textSize,
                                         int start, int end, VerseRef selectionReference, String paneModuleId,
                                         Book paneBook, Runnable onVerseSelectable, Runnable onTouchDown) {
        if (text == null || markup == null || selectionReference == null) {
            return false;
        }
        ArrayList<StrongBadge> badges = new ArrayList<StrongBadge>();
        ArrayList<Integer> mapping = new ArrayList<Integer>();
        String source = markup.getVisibleText();
        // Badge path: textWithStrongBadges fills both the badge list and the display-to-source
        // mapping as it builds the text.
        if (services.appearance().isStrongDisplayEnabled() && !markup.getStrongNumbers().isEmpty()) {
            text.setText(textWithStrongBadges(
                    markup, textSize, badges, start, end, mapping, selectionReference, paneModuleId));
        } else {
            // Plain path: the display text is the source substring, so display index i maps to
            // source offset start + i; with start 5 and end 9, display characters 0..3 map to
            // source 5..8.
            text.setText(source.substring(Math.max(0, start), Math.min(source.length(), end)));
            for (int offset = start; offset < end; offset++) mapping.add(offset);
        }
        // Unboxed once so touch handling reads a plain int array.
        int[] mapped = new int[mapping.size()];
        for (int i = 0; i < mapping.size(); i++) mapped[i] = mapping.get(i);
        attachTextSelectionGesture(
                text, badges, source, mapped, selectionReference, selectionReference, onVerseSelectable, onTouchDown);
        // Runs when ACTION_UP turns an unmoved, badge-free touch into performClick.
        text.setOnClickListener(view -> selectVerseAtView(view, selectionReference, false));
        return true;
    }

    void updateTabletStrongAvailability() {
        boolean available = false;
        for (TabletParallelPane pane : tabletParallelPanes) {
            if (pane.hasStrongNumbers()) {
                available = true;
                break;
            }
        }
        if (tabletStrongAvailable == available) return;
        tabletStrongAvailable = available;
        updateStrongButton();
    }

    /**
     * Overload for callers with no touch-down callback.
     */
    private void attachTextSelectionGesture(TextView text, List<StrongBadge> badges,
                                            String sourceText, int[] mapping,
                                            VerseRef selectionReference,
                                            VerseRef rangeAnchor,
                                            Runnable onVerseSelectable) {
        attachTextSelectionGesture(text, badges, sourceText, mapping, selectionReference,
                rangeAnchor, onVerseSelectable, null);
    }

    private void attachTextSelectionGesture(TextView text, List<StrongBadge> badges,
                                            String sourceText, int[] mapping,
                                            VerseRef selectionReference,
                                            VerseRef rangeAnchor,
                                            Runnable onVerseSelectable,
                                            Runnable onTouchDown) {
        // Without an anchor the view gets no listener and keeps its previous behavior.
        if (text == null || rangeAnchor == null) return;
        // Rewrapping as SPANNABLE gives the view a buffer that accepts spans.
        if (!(text.getText() instanceof Spannable)) {
            text.setText(text.getText(), TextView.BufferType.SPANNABLE);
        }
        selectionTextMappings.put(text, mapping);
        final List<StrongBadge> touchBadges = badges == null
                ? Collections.<StrongBadge>emptyList() : badges;
        // State and slop are captured once per attach and reused by every event on this view.
        final TextTouchState state = new TextTouchState();
        final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        text.setClickable(true);
        text.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // The surface must be bound before the long press or pointer handlers read
                // selectionSurface rows.
                bindSelectionSurface(surfaceForView(text));
                if (onTouchDown != null) onTouchDown.run();
                state.active = true;
                state.longPress = false;
                state.moved = false;
                state.wordSelectionStarted = false;
                state.reference = rangeAnchor;
                // Captures any current anchor, so a verse drag can extend an existing range
                // instead of starting a new one.
                state.rangeAnchor = selectionAnchor;
                // A badge under the press changes both the long-press offset and what a tap does.
                state.badge = strongBadgeAt(text, touchBadges, event.getX(), event.getY());
                state.downX = event.getX();
                state.downY = event.getY();
                state.lastRawX = event.getRawX();
                state.lastRawY = event.getRawY();
                // Fires after the long-press timeout unless the finger moved past slop, lifted, or
                // a long press already started.
                state.longPressAction = () -> {
                    if (!state.active || state.moved || state.longPress) return;
                    boolean wordSelection = services.appearance().isWordSelectionEnabled();
                    boolean verseSelection = services.appearance().isVerseSelectionEnabled();
                    // On a badge, the badge's own visible offset replaces the hit-tested offset.
                    int offset = state.badge == null
                            ? sourceOffsetAt(text, mapping, state.downX, state.downY)
                            : state.badge.strong.getVisibleOffset();
                    // Word bounds are computed only when word selection is enabled and a valid
                    // offset exists in non-empty text.
                    int[] word = wordSelection && offset >= 0 && !sourceText.isEmpty()
                            ? VerseWordSelection.wordBounds(sourceText, offset) : null;
                    // When neither a word nor a verse selection can start, longPress stays false,
                    // so a later release still counts as a tap.
                    if (word == null && (!verseSelection || onVerseSelectable == null)) return;
                    state.longPress = true;
                    selectionGestureInProgress = true;
                    ReaderPerformanceDiagnostics.event("selection-long-press");
                    removeSelectionToolbar();
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    if (word != null) {
                        state.wordSelectionStarted = true;
                        // Word mode anchors on this view's verse; verse mode adopts whatever
                        // anchor beginVerseSelectionForGesture chose, which may be an earlier
                        // verse.
                        state.rangeAnchor = rangeAnchor;
                        beginWordSelection(text, rangeAnchor, sourceText, mapping, word);
                    } else if (onVerseSelectable != null) {
                        beginVerseSelectionForGesture(rangeAnchor);
                        state.rangeAnchor = selectionAnchor;
                    }
                    // Once selecting, the parent must stop intercepting, or a drag would scroll
                    // instead of extending the selection.
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                };
                text.postDelayed(state.longPressAction, ViewConfiguration.getLongPressTimeout());
                // Until the long press fires, the parent may still intercept so ordinary scrolling
                // works.
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Consuming ACTION_DOWN is what makes later move, up and cancel events reach this
                // listener.
                return true;
            }
            // Events without a preceding ACTION_DOWN, or after release, are declined.
            if (!state.active) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                state.lastRawX = event.getRawX();
                state.lastRawY = event.getRawY();
                if (!state.longPress) {
                    float dx = event.getX() - state.downX;
                    float dy = event.getY() - state.downY;
                    // Squared distances avoid a square root: with slop 8 the limit is 64, and a
                    // move of (5, 7) gives 74, which cancels the long press.
                    if (dx * dx + dy * dy > slop * slop) {
                        text.removeCallbacks(state.longPressAction);
                        state.moved = true;
                    }
                } else {
                    state.pointerX = event.getX();
                    state.pointerY = event.getY();
                    // Coalesces moves to one update per animation frame; the runnable reads the
                    // latest stored pointer coordinates when it runs.
                    if (state.pointerUpdate == null) {
                        state.pointerUpdate = () -> {
                            state.pointerUpdate = null;
                            // Rechecked at run time because the gesture may have ended or the
                            // activity check may fail before the frame arrives.
                            if (state.active && state.longPress && activity.isCurrent(generation)) {
                                updateSelectionFromPointer(
                                        state, text, sourceText, mapping, state.pointerX, state.pointerY);
                            }
                        };
                        text.postOnAnimation(state.pointerUpdate);
                    }
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                text.removeCallbacks(state.longPressAction);
                if (state.longPress) {
                    // A pending pointer update runs synchronously so the final pointer position is
                    // applied before the selection is finished.
                    if (state.pointerUpdate != null) {
                        text.removeCallbacks(state.pointerUpdate);
                        state.pointerUpdate.run();
                    }
                    finishGestureSelection(state);
                } else if (!state.moved && state.badge != null) {
                    showStrongDefinition(state.badge);
                } else if (!state.moved) {
                    view.performClick();
                }
                state.active = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            // Cancel drops a pending pointer update without applying it, but still finishes a long
            // press that already began.
            if (action == MotionEvent.ACTION_CANCEL) {
                text.removeCallbacks(state.longPressAction);
                if (state.pointerUpdate != null) {
                    text.removeCallbacks(state.pointerUpdate);
                    state.pointerUpdate = null;
                }
                if (state.longPress) finishGestureSelection(state);
                state.active = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            return true;
        });
    }

    /**
     * Handle variant: verse selection only, with no word mode or badges, and range updates are
     * applied on every move without per-frame coalescing.
     */
    private void attachVerseHandleGesture(View handle, VerseRef verse) {
        if (handle == null || verse == null) return;
        final TextTouchState state = new TextTouchState();
        handle.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                bindSelectionSurface(surfaceForView(view));
                state.active = true;
                state.longPress = false;
                state.moved = false;
                state.reference = verse;
                state.rangeAnchor = selectionAnchor;
                state.downX = event.getX();
                state.downY = event.getY();
                state.lastRawX = event.getRawX();
                state.lastRawY = event.getRawY();
                state.longPressAction = () -> {
                    if (!state.active || state.moved || state.longPress
                            || !services.appearance().isVerseSelectionEnabled()) return;
                    state.longPress = true;
                    selectionGestureInProgress = true;
                    ReaderPerformanceDiagnostics.event("selection-long-press");
                    removeSelectionToolbar();
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    beginVerseSelectionForGesture(verse);
                    state.rangeAnchor = selectionAnchor;
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                };
                view.postDelayed(state.longPressAction, ViewConfiguration.getLongPressTimeout());
                return true;
            }
            if (!state.active) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                state.lastRawX = event.getRawX();
                state.lastRawY = event.getRawY();
                if (!state.longPress) {
                    float dx = event.getX() - state.downX;
                    float dy = event.getY() - state.downY;
                    // Slop is read again on each move here rather than cached at attach time.
                    int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                    if (dx * dx + dy * dy > slop * slop) {
                        view.removeCallbacks(state.longPressAction);
                        state.moved = true;
                    }
                } else {
                    updateVerseRangeFromPointer(state);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                view.removeCallbacks(state.longPressAction);
                if (state.longPress) finishGestureSelection(state);
                else if (!state.moved) view.performClick();
                state.active = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                view.removeCallbacks(state.longPressAction);
                if (state.longPress) finishGestureSelection(state);
                state.active = false;
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
            return true;
        });
    }

    /**
     * Starts word mode on one verse: clears individual selections and the old highlight, and sets
     * anchor and focus to that verse. Setting wordSelection before updateVerseSelectionVisuals
     * makes that call unpaint every verse row, so only the word highlight remains.
     */
    private void beginWordSelection(TextView text, VerseRef reference, String sourceText,
                                    int[] mapping, int[] word) {
        if (text == null || reference == null || word == null) return;
        individuallySelectedVerses.clear();
        clearWordSelectionHighlight();
        wordSelection = new WordSelection(
                reference, text, sourceText, mapping, word[0], word[1]);
        selectionVisible = true;
        selectionMode = false;
        selectionAnchor = reference;
        selectionFocus = reference;
        updateVerseSelectionVisuals();
        applyWordSelectionHighlight(wordSelection);
        placeSelectionToolbar(reference, true);
    }

    /**
     * Starts or extends a verse range. The seed anchor is the word selection's verse, else the
     * current anchor while a selection is visible, else the pressed verse. For example, with 1:3
     * anchored and a press on 1:7 outside the range, the result is anchor 1:3 and focus 1:7. A
     * seed from another book falls back to the pressed verse.
     */
    private void beginVerseSelectionForGesture(VerseRef verse) {
        if (verse == null) return;
        individuallySelectedVerses.clear();
        // A long press inside the current verse range leaves the range as it is.
        if (selectionVisible && selectionMode && isInSelectedRange(verse)) return;
        VerseRef seed = wordSelection != null ? wordSelection.reference
                : selectionVisible
                ? (selectionAnchor != null ? selectionAnchor : verse) : verse;
        if (!sameSelectionBook(seed, verse)) seed = verse;
        clearWordSelectionHighlight();
        wordSelection = null;
        selectionVisible = true;
        selectionMode = true;
        selectionAnchor = seed;
        selectionFocus = verse;
        updateVerseSelectionVisuals();
        placeSelectionToolbar(verse, true);
    }

    /**
     * Handles a drag after a long press on verse text. Moving into another verse turns a word
     * selection into a verse range, and covering every word of the verse turns it into a
     * whole-verse selection. Otherwise it widens the word range, or moves the verse focus when in
     * verse mode.
     */
    private void updateSelectionFromPointer(TextTouchState state, TextView text,
                                            String sourceText, int[] mapping, float x, float y) {
        if (state == null || !state.longPress) return;
        // While the pointer stays inside this text view its own verse is hovered; otherwise the
        // first surface row containing the raw point is used.
        VerseRef hovered = isPointInside(text, state.lastRawX, state.lastRawY)
                ? state.reference : verseAtScreenPoint(state.lastRawX, state.lastRawY);
        if (wordSelection != null && hovered != null
                && !hovered.equals(wordSelection.reference)) {
            // With verse selection disabled, a drag out of the verse keeps the word selection
            // unchanged.
            if (!services.appearance().isVerseSelectionEnabled()) return;
            VerseRef anchor = wordSelection.reference;
            if (!sameSelectionBook(anchor, hovered)) return;
            clearWordSelectionHighlight();
            wordSelection = null;
            selectionVisible = true;
            selectionMode = true;
            selectionAnchor = anchor;
            selectionFocus = hovered;
            state.rangeAnchor = anchor;
            state.wordSelectionStarted = false;
            updateVerseSelectionVisuals();
            TextView selectedText = verseTextViews.get(hovered);
            if (selectedText != null) BibleUi.animateChange(selectedText);
            placeSelectionToolbar(hovered, true);
            return;
        }
        // Not a word drag on this same view, so the drag can only move a verse-range focus.
        if (wordSelection == null || !state.wordSelectionStarted
                || wordSelection.view != text) {
            if (selectionMode) updateVerseSelectionFocus(state, hovered);
            return;
        }
        int offset = sourceOffsetAt(text, mapping, x, y, true);
        if (offset < 0) return;
        // Widens from the original anchor word toward the pointer offset.
        int[] range = VerseWordSelection.selectionBounds(sourceText,
                wordSelection.anchorStart, wordSelection.anchorEnd, offset);
        // When the widened range covers every word, the selection becomes the whole verse,
        // anchored and focused on that verse.
        if (services.appearance().isVerseSelectionEnabled()
                && VerseWordSelection.coversAllWords(sourceText, range[0], range[1])) {
            VerseRef anchor = wordSelection.reference;
            clearWordSelectionHighlight();
            wordSelection = null;
            selectionVisible = true;
            selectionMode = true;
            selectionAnchor = anchor;
            selectionFocus = anchor;
            state.rangeAnchor = anchor;
            state.wordSelectionStarted = false;
            updateVerseSelectionVisuals();
            TextView wholeVerseText = verseTextViews.get(anchor);
            if (wholeVerseText != null) BibleUi.animateChange(wholeVerseText);
            placeSelectionToolbar(anchor, true);
            return;
        }
        // An unchanged range skips the highlight repaint and toolbar label update.
        if (range[0] == wordSelection.start && range[1] == wordSelection.end) return;
        wordSelection.start = range[0];
        wordSelection.end = range[1];
        applyWordSelectionHighlight(wordSelection);
        updateSelectionToolbarLabel();
    }

    /**
     * Verse-handle drag: the pressed verse counts as hovered while the pointer is inside its row,
     * otherwise the row under the pointer is used.
     */
    private void updateVerseRangeFromPointer(TextTouchState state) {
        if (state == null || !state.longPress || !selectionMode) return;
        SelectionRow row = selectionSurface == null ? null : selectionSurface.rows.get(state.reference);
        VerseRef hovered = isPointInside(row == null ? null : row.row, state.lastRawX, state.lastRawY)
                ? state.reference : verseAtScreenPoint(state.lastRawX, state.lastRawY);
        updateVerseSelectionFocus(state, hovered);
    }

    /**
     * Ignores a missing hover or anchor, a verse from another book, or an unchanged focus; the
     * last check avoids repainting on every move within one verse.
     */
    private void updateVerseSelectionFocus(TextTouchState state, VerseRef hovered) {
        if (hovered == null || state.rangeAnchor == null
                || !sameSelectionBook(state.rangeAnchor, hovered)
                || hovered.equals(selectionFocus)) return;
        selectionAnchor = state.rangeAnchor;
        selectionFocus = hovered;
        individuallySelectedVerses.clear();
        updateVerseSelectionVisuals();
        placeSelectionToolbar(hovered, true);
    }

    /**
     * Returns the first row, in surface order, whose bounds contain the raw screen point, or null
     * when no surface is bound.
     */
    private VerseRef verseAtScreenPoint(float rawX, float rawY) {
        if (selectionSurface == null) return null;
        for (SelectionRow row : selectionSurface.rows.values()) {
            if (ContinuousVerseLayout.containsScreenPoint(row.row, rawX, rawY)) {
                return row.reference;
            }
        }
        return null;
    }

    private boolean isPointInside(View view, float rawX, float rawY) {
        return view != null && ContinuousVerseLayout.containsScreenPoint(view, rawX, rawY);
    }

    /**
     * Clearing the flag first is required, since flushDeferredReaderUpdates returns early while it
     * is set.
     */
    private void finishGestureSelection(TextTouchState state) {
        selectionGestureInProgress = false;
        // If the activity check fails, only the toolbar is removed and deferred work is not run.
        if (!activity.isCurrent(generation)) {
            removeSelectionToolbar();
            return;
        }
        if (selectionFocus != null) {
            recordSelectionPosition(selectionFocus);
            placeSelectionToolbar(selectionFocus, false);
        }
        updateSelectionToolbarLabel();
        if (activeSelectionToolbar != null) {
            keepSelectionToolbarVisible(activeSelectionToolbar);
        }
        flushDeferredReaderUpdates();
        // The field is cleared before running, so the render can queue a new pending render
        // without that one being lost.
        if (selectionSurface != null && selectionSurface.pendingRender != null) {
            Runnable render = selectionSurface.pendingRender;
            selectionSurface.pendingRender = null;
            render.run();
        }
    }

    /**
     * Runs deferred work in a fixed order: the display update, queued adjacent-chapter updates,
     * the render, then maybeLoadAdjacentChapters. Fields are cleared and the list copied before
     * anything runs, so updates that queue new work during the flush are neither lost nor run
     * twice.
     */
    private void flushDeferredReaderUpdates() {
        if (selectionGestureInProgress || !activity.isCurrent(generation)) return;
        Runnable display = pendingReaderDisplay;
        Runnable render = pendingReaderRender;
        List<Runnable> adjacentUpdates = new ArrayList<Runnable>(pendingAdjacentChapterUpdates);
        pendingReaderDisplay = null;
        pendingAdjacentChapterUpdates.clear();
        pendingReaderRender = null;
        if (display != null) display.run();
        for (Runnable update : adjacentUpdates) update.run();
        if (render != null) {
            render.run();
        }
        maybeLoadAdjacentChapters();
    }

    /**
     * Paints rows inside the selected range only in verse mode, and restores the normal background
     * of rows painted before but no longer in range. Word mode or no visible selection yields an
     * empty set, which unpaints every previously painted row.
     */
    private void updateVerseSelectionVisuals() {
        Set<SelectionRow> nextRows = new HashSet<SelectionRow>();
        if (selectionSurface != null && selectionVisible && wordSelection == null) {
            for (SelectionRow row : selectionSurface.rows.values()) {
                if (!isInSelectedRange(row.reference)) continue;
                nextRows.add(row);
                paintSelectionRow(selectionSurface, row);
            }
        }
        for (SelectionRow row : paintedSelectionRows) {
            if (nextRows.contains(row)) continue;
            row.selected = false;
            row.text.setBackground(row.normalBackground);
        }
        // The new set replaces the old, so the next call restores exactly the rows painted now.
        paintedSelectionRows.clear();
        paintedSelectionRows.addAll(nextRows);
    }

    /*
     * Drives the reader's selection and Strong's-number interactions. It shows a floating action
     * toolbar over the row of the selected verse and highlights a word-level selection by mapping each
     * displayed character back to a source-text offset. It turns touch coordinates into those source
     * offsets and, when a Strong's badge is tapped, looks up a definition in the background and
     * presents it in a bottom-sheet dialog. All asynchronous callbacks check
     * activity.isCurrent(generation) before touching the UI, and the Strong's lookup also checks
     * strongDefinitionRequest so that only the latest tap is shown. The three activeSelection* fields
     * are always set or cleared together, and removeSelectionToolbar must run before a new toolbar
     * replaces the old one.
     */

    /**
     * Result of one background Strong's lookup. A null entry means no lexicon matched. error is
     * set only by the failure callback. wordDictionary is an optional word-level match that is
     * shown as a preview above the Strong's details.
     */
    private static final class StrongLookup {
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final String error;
        final StrongLexiconLookup.Match wordDictionary;

        /**
         * Used by the error path, which has no word-dictionary match, so wordDictionary stays
         * null.
         */
        StrongLookup(ModuleDescriptor dictionary, DictionaryEntry entry, String error) {
            this(dictionary, entry, error, null);
        }

        StrongLookup(ModuleDescriptor dictionary, DictionaryEntry entry, String error,
                     StrongLexiconLookup.Match wordDictionary) {
            this.dictionary = dictionary;
            this.entry = entry;
            this.error = error;
            this.wordDictionary = wordDictionary;
        }
    }

    /**
     * Shows or refreshes the action toolbar for the anchor verse. If the screen is stale, a
     * gesture is in progress, nothing is selected, or the host or row is missing, the toolbar is
     * removed. If the same toolbar is still attached to the same host for the same anchor, only
     * its label and position are updated, which avoids rebuilding it and replaying the animation.
     */
    private void placeSelectionToolbar(VerseRef anchor, boolean firstReveal) {
        VerseRange currentSelection = selectedRange();
        SelectionRow selectionRow = selectionSurface == null ? null : selectionSurface.rows.get(anchor);
        ReaderSelectionHost hostView = selectionSurface == null ? null : selectionSurface.host;
        if (!activity.isCurrent(generation) || selectionGestureInProgress
                || currentSelection == null || hostView == null || selectionRow == null) {
            removeSelectionToolbar();
            return;
        }
        boolean sameToolbar = activeSelectionToolbar != null
                && activeSelectionToolbarRef != null
                && activeSelectionToolbarRef.equals(anchor)
                && activeSelectionHost == hostView
                && hostView.hasActions(activeSelectionToolbar);
        if (sameToolbar) {
            updateSelectionToolbarLabel();
            hostView.positionActions();
            return;
        }
        // The old toolbar is removed first so its animation is cancelled and the host hides it
        // before the replacement is built.
        removeSelectionToolbar();
        View toolbar = selectionToolbar();
        // If the host refuses the toolbar, the active fields stay null from the removal above, so
        // the next call builds a fresh toolbar instead of taking the same-toolbar path.
        if (!hostView.showActions(selectionRow.row, toolbar)) {
            return;
        }
        activeSelectionToolbar = toolbar;
        activeSelectionHost = hostView;
        activeSelectionToolbarRef = anchor;
        // On first reveal only, the toolbar fades in from 7dp below its final position over 190
        // ms. Later placements appear without animation.
        if (firstReveal) {
            toolbar.setAlpha(0f);
            toolbar.setTranslationY(BibleUi.dp(activity, 7));
            toolbar.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(190L)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        // Positioning is posted so it runs after the new toolbar has gone through layout.
        // keepSelectionToolbarVisible then checks that this toolbar is still the active one.
        toolbar.post(() -> keepSelectionToolbarVisible(toolbar));
    }

    /**
     * The animation is cancelled before the references are dropped so a fade-in does not keep
     * running on a hidden view. Clearing selectionCountView stops updateSelectionToolbarLabel from
     * writing into a label that is gone.
     */
    private void removeSelectionToolbar() {
        if (activeSelectionToolbar != null) activeSelectionToolbar.animate().cancel();
        if (activeSelectionHost != null) activeSelectionHost.hideActions();
        activeSelectionToolbar = null;
        activeSelectionHost = null;
        activeSelectionToolbarRef = null;
        selectionCountView = null;
    }

    /**
     * Refreshes the visible count label. It also sets the accessibility description: the selected
     * text for a word selection, otherwise the count label, followed by the localized suffix
     * string.
     */
    private void updateSelectionToolbarLabel() {
        VerseRange selection = selectedRange();
        if (selectionCountView != null && selection != null) {
            selectionCountView.setText(selectedCountLabel(selection));
        }
        if (activeSelectionToolbar != null && selection != null) {
            activeSelectionToolbar.setContentDescription((wordSelection == null
                    ? selectedCountLabel(selection)
                    : selectedText(selection))
                    + AppText.get(R.string.ui_actions_du_passage_bb1ce66));
        }
    }

    /**
     * Runs later from a posted callback, so it does nothing if the screen is stale or this toolbar
     * has since been replaced or detached.
     */
    private void keepSelectionToolbarVisible(View toolbar) {
        if (!activity.isCurrent(generation)
                || toolbar == null || toolbar != activeSelectionToolbar
                || activeSelectionHost == null || !activeSelectionHost.hasActions(toolbar)) return;
        activeSelectionHost.positionActions();
    }

    /**
     * Removes only the spans recorded in highlightSpans, so other spans in the verse text are left
     * alone. If the text is no longer Spannable, it returns without clearing the list.
     */
    private void clearWordSelectionHighlight() {
        if (wordSelection == null || wordSelection.view == null
                || wordSelection.highlightSpans == null) return;
        CharSequence text = wordSelection.view.getText();
        if (!(text instanceof Spannable)) return;
        Spannable spannable = (Spannable) text;
        for (Object span : wordSelection.highlightSpans) {
            spannable.removeSpan(span);
        }
        wordSelection.highlightSpans.clear();
    }

    /**
     * Scans display indices and marks an index as selected when its mapped source offset lies in
     * [start, end). Each contiguous run gets one background span. For example, with
     * displayToSource {0,1,2,2,3,4}, start 1 and end 3, indices 1 to 3 are selected and a single
     * span covers [1,4).
     */
    private void applyWordSelectionHighlight(WordSelection selection) {
        if (selection == null || selection.view == null || selection.displayToSource == null) return;
        // Clears the spans of the current wordSelection, which may be a different object or view,
        // before adding new ones, so highlights never pile up.
        clearWordSelectionHighlight();
        CharSequence text = selection.view.getText();
        if (!(text instanceof Spannable)) return;
        Spannable spannable = (Spannable) text;
        // The limit is the shorter of the text and the mapping, so neither array is read past its
        // end when the two lengths differ.
        int limit = Math.min(spannable.length(), selection.displayToSource.length);
        int runStart = -1;
        // The loop runs one step past the last index, where selected is forced to false. This
        // closes a run that reaches the end of the text.
        for (int index = 0; index <= limit; index++) {
            boolean selected = index < limit
                    && selection.displayToSource[index] >= selection.start
                    && selection.displayToSource[index] < selection.end;
            if (selected && runStart < 0) runStart = index;
            if (!selected && runStart >= 0) {
                BackgroundColorSpan highlight = new BackgroundColorSpan(
                        BibleUi.dark(activity) ? 0xFF594B86 : 0xFFDCD1FF);
                spannable.setSpan(highlight, runStart, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                selection.highlightSpans.add(highlight);
                runStart = -1;
            }
        }
    }

    /**
     * Non-clamping form: returns -1 when the point lies outside the text's vertical extent or the
     * horizontal extent of its line.
     */
    private int sourceOffsetAt(TextView view, int[] sourceOffsets, float x, float y) {
        return sourceOffsetAt(view, sourceOffsets, x, y, false);
    }

    /**
     * Converts view-local coordinates into layout coordinates by removing the total padding and
     * adding the scroll position, finds the line and display offset, and maps that offset through
     * sourceOffsets. With clampToText, points above, below or beside the text snap to the nearest
     * line and line edge, so a drag past the text still yields an offset. It returns -1 if there
     * is no layout or no mapping.
     */
    private int sourceOffsetAt(TextView view, int[] sourceOffsets, float x, float y,
                               boolean clampToText) {
        Layout layout = view.getLayout();
        if (layout == null || sourceOffsets == null || sourceOffsets.length == 0) return -1;
        int textY = Math.round(y - view.getTotalPaddingTop() + view.getScrollY());
        // Using max(0, height - 1) keeps the clamped y valid even when the layout height is zero.
        int maximumY = Math.max(0, layout.getHeight() - 1);
        if (!clampToText && (textY < 0 || textY >= layout.getHeight())) return -1;
        int line = layout.getLineForVertical(Math.max(0, Math.min(maximumY, textY)));
        int textX = Math.round(x - view.getTotalPaddingLeft() + view.getScrollX());
        if (!clampToText && (textX < layout.getLineLeft(line) || textX > layout.getLineRight(line))) return -1;
        if (clampToText) {
            int left = Math.round(layout.getLineLeft(line));
            int right = Math.round(layout.getLineRight(line));
            textX = Math.max(left, Math.min(right, textX));
        }
        int displayOffset = layout.getOffsetForHorizontal(line, textX);
        // getOffsetForHorizontal returns the nearest character boundary, which may lie after the
        // character under the finger. If the touch is left of that boundary (right of it for
        // right-to-left text), the offset steps back one. For example, for a character spanning x
        // 10 to 20, a touch at 17 snaps to the boundary at 20, and since 17 < 20 the offset
        // returns to the character starting at 10. Requiring displayOffset > line start keeps
        // displayOffset - 1 on the same line.
        if (!clampToText && displayOffset > layout.getLineStart(line)) {
            float offsetX = layout.getPrimaryHorizontal(displayOffset);
            boolean rightToLeft = layout.isRtlCharAt(displayOffset - 1);
            if (rightToLeft ? textX > offsetX : textX < offsetX) {
                displayOffset--;
            }
        }
        // Clamping maps an offset at the end of the text, one past the last character, to the last
        // mapping entry.
        int index = Math.max(0, Math.min(sourceOffsets.length - 1, displayOffset));
        return sourceOffsets[index];
    }

    /**
     * Hit testing is delegated to StrongTouchTargets, using each badge's display start and end
     * offsets.
     */
    private StrongBadge strongBadgeAt(TextView view, List<StrongBadge> badges, float x, float y) {
        return StrongTouchTargets.at(view, badges, badge -> badge.start, badge -> badge.end, x, y);
    }

    /**
     * Takes a new request id, then collects the active dictionary modules on a background load in
     * catalog order and looks up the badge topic. A missing match is not an error; it produces an
     * empty StrongLookup that still carries any word-dictionary preview. Both the success and
     * failure callbacks drop results for a stale screen or an outdated request id, and a failure
     * shows a localized message in the same dialog.
     */
    private void showStrongDefinition(StrongBadge badge) {
        long requestId = ++strongDefinitionRequest;
        // The display mode is read when the badge is tapped and captured for the background work.
        boolean originalMode = services.appearance().getStrongDisplayMode().showsOriginalLanguage();
        load(() -> {
            List<ModuleDescriptor> dictionaries = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.DICTIONARY) {
                    dictionaries.add(module);
                }
            }
            StrongLexiconLookup.Match result = StrongLexiconLookup.find(
                    services, dictionaries, badge.topic, null);
            // The word-level dictionary is searched only outside original-language mode, with the
            // badge's Strong's code passed as a single-item list.
            StrongLexiconLookup.Match wordDictionary = originalMode ? null
                    : WordDictionaryPreview.find(
                    services, dictionaries, badge.word, Collections.singletonList(badge.topic));
            if (result == null) return new StrongLookup(null, null, null, wordDictionary);
            return new StrongLookup(result.dictionary, result.entry, null, wordDictionary);
        }, result -> {
            if (!activity.isCurrent(generation) || requestId != strongDefinitionRequest) return;
            showStrongDefinitionDialog(badge, result);
        }, error -> {
            if (!activity.isCurrent(generation) || requestId != strongDefinitionRequest) return;
            showStrongDefinitionDialog(badge, new StrongLookup(null, null,
                    AppText.get(R.string.ui_le_lexique_na_pas_pu_etre_consulte_0e4bee6)));
        });
    }

    /**
     * Builds and shows the definition sheet: a drag handle, a header with a title and close icon,
     * scrollable content (an optional word preview, then the Strong's detail), a modules button
     * only when no entry was found, and a close button. The display mode is read again here, and
     * the call returns early if the activity is finishing or destroyed, since the lookup may
     * finish after the activity leaves.
     */
    private void showStrongDefinitionDialog(StrongBadge badge, StrongLookup result) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        boolean originalMode = services.appearance().getStrongDisplayMode().showsOriginalLanguage();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        BibleSheetLayout root = new BibleSheetLayout(activity);
        root.setPadding(BibleUi.dp(activity,20),BibleUi.dp(activity,10),BibleUi.dp(activity,20),
                BibleUi.dp(activity,18));
        GradientDrawable sheetBackground = BibleUi.rounded(activity,0xFFFDFDFF,30);
        sheetBackground.setStroke(BibleUi.dp(activity,1),BibleUi.dark(activity)?0xFF393A47:0xFFEDF0F8);
        root.setBackground(sheetBackground);
        root.setElevation(BibleUi.dp(activity,12));
        FrameLayout dragHandle=new FrameLayout(activity);
        root.addView(dragHandle,new LinearLayout.LayoutParams(-1,BibleUi.dp(activity,18)));
        View handlePill=new View(activity);
        GradientDrawable pillBackground=new GradientDrawable();
        pillBackground.setColor(BibleUi.dark(activity)?0xFF565866:0xFFDFE2EB);
        pillBackground.setCornerRadius(BibleUi.dp(activity,4));
        handlePill.setBackground(pillBackground);
        dragHandle.addView(handlePill,new FrameLayout.LayoutParams(BibleUi.dp(activity,38),
                BibleUi.dp(activity,4),Gravity.CENTER));
        BibleSheetDragDismiss.attach(activity,dialog,root,dragHandle);
        LinearLayout header=BibleUi.row(activity);
        LinearLayout.LayoutParams headerParameters=new LinearLayout.LayoutParams(-1,BibleUi.dp(activity,50));
        headerParameters.topMargin=BibleUi.dp(activity,4);
        headerParameters.bottomMargin=BibleUi.dp(activity,10);
        root.addView(header,headerParameters);
        LinearLayout titleColumn=BibleUi.column(activity);
        titleColumn.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(titleColumn,new LinearLayout.LayoutParams(0,-1,1));
        TextView title=BibleUi.text(activity,AppText.get(originalMode
                ? R.string.ui_mot_en_langue_originale_348e882
                : R.string.ui_detail_du_strong_4d13588),18,0xFF111111);
        title.setTypeface(BibleUi.sans(activity,600));
        titleColumn.addView(title);
        titleColumn.addView(BibleUi.text(activity,AppText.get(R.string.ui_lexique_biblique_9984cf0),
                12,0xFF70758D));
        header.addView(BibleUi.iconButton(activity,"close",
                AppText.get(R.string.ui_fermer_la_definition_du_mot_ec106e2),dialog::dismiss),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,48),BibleUi.dp(activity,48)));

        LinearLayout content = BibleUi.column(activity);
        DictionaryEntry entry = result.entry;
        StrongDetailUi.Model model = new StrongDetailUi.Model();
        model.word = badge.word;
        model.strongCode = badge.topic;
        // A missing reference becomes an empty string, and morphology is stored both as a
        // description and as its raw code.
        model.reference = badge.reference == null ? "" : formatReference(badge.reference);
        model.bible = bibleAbbreviation(badge.sourceModuleId);
        model.morphology = describeStrongMorphology(badge.strong.getMorphology());
        model.morphologyCode = badge.strong.getMorphology();
        // When an entry exists, the parsed metadata is preferred and other sources fill the gaps.
        // The original term comes from the metadata combined with the cache through safe; if that
        // is empty, it is projected from the entry. Transliteration falls back to the entry's own
        // value.
        if (entry != null) {
            LexiconEntryMetadata metadata = new LexiconEntryMetadata(entry);
            String originalTerm = safe(metadata.original,
                    originalStrongTerms.get(strongTopicKey(badge.topic)));
            model.original = empty(originalTerm)
                    ? StrongWordProjection.originalTerm(entry) : originalTerm;
            model.transliteration = safe(metadata.transliteration, entry.getTransliteration());
            model.pronunciation = metadata.pronunciation;
            model.literalTranslation = metadata.literalTranslation;
            model.lexicon = result.dictionary == null ? "" : result.dictionary.getAbbreviation();
            model.category = metadata.category;
            model.gender = metadata.gender;
            model.number = metadata.number;
            // The lexicon-prefixed fields receive the same metadata values as category, gender and
            // number.
            model.lexiconCategory = metadata.category;
            model.lexiconGender = metadata.gender;
            model.lexiconNumber = metadata.number;
            String inferredLanguage = "";
            // The language is inferred from the Strong's prefix: G gives Greek, H gives Hebrew,
            // and any other prefix leaves it empty. This is used only when the metadata gives no
            // language.
            if ("G".equalsIgnoreCase(badge.strong.getPrefix())) {
                inferredLanguage = AppText.get(R.string.ui_grec_e9a173b);
            } else if ("H".equalsIgnoreCase(badge.strong.getPrefix())) {
                inferredLanguage = AppText.get(R.string.ui_hebreu_69cd56b);
            }
            model.language = safe(metadata.language, inferredLanguage);
            model.lexiconOccurrences = metadata.occurrences;
            model.senses = LexiconSenses.from(entry);
            model.definition = metadata.sense;
            // An empty definition is replaced with a localized placeholder, so the detail view
            // always has text to show.
            if (empty(model.definition)) {
                model.definition = AppText.get(R.string.ui_aucune_definition_nest_disponible_a5dd7ce);
            }
            // The full-article link is offered only when both the dictionary and the verse
            // reference are known. It dismisses the sheet before opening the raw HTML article.
            if (result.dictionary != null && badge.reference != null) {
                model.onOpenArticle = () -> {
                    dialog.dismiss();
                    activity.showRawArticle(result.dictionary.getId(), entry.getDefinitionHtml(),
                            badge.topic, badge.reference, badge.sourceModuleId);
                };
            }
        } else {
            // Without an entry, the failure message is shown if there is one, otherwise a note
            // that the installed lexicons have no definition.
            model.definition = result.error == null
                    ? AppText.get(R.string.ui_definition_indisponible_dans_les_lexiques_installes_5e17998)
                    : result.error;
        }
        // The occurrences action appears only when StrongOccurrencesScreen accepts this module and
        // topic. Picking an occurrence dismisses the sheet and opens the reader at that reference.
        if (StrongOccurrencesScreen.canOpen(badge.sourceModuleId, badge.topic)) {
            model.onOpenOccurrences = () -> StrongOccurrencesScreen.show(activity, services,
                    badge.sourceModuleId, badge.topic, badge.word, reference -> {
                        dialog.dismiss();
                        activity.showReader(badge.sourceModuleId, reference, true);
                    });
        }
        StrongLexiconLookup.Match wordDictionary = result.wordDictionary;
        // The word-dictionary preview is added before the Strong's detail, so it appears above it.
        // Its tap handler checks the generation again because it runs long after this method
        // returns.
        if (!originalMode && wordDictionary != null) {
            content.addView(WordDictionaryPreview.create(activity, wordDictionary, 6,
                    () -> {
                        if (!activity.isCurrent(generation)) return;
                        dialog.dismiss();
                        activity.showRawArticle(wordDictionary.dictionary.getId(),
                                wordDictionary.entry.getDefinitionHtml(),
                                wordDictionary.entry.getTopic(), badge.reference,
                                badge.sourceModuleId);
                    }));
        }
        content.addView(StrongDetailUi.create(activity, model));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(content,new FrameLayout.LayoutParams(-1,-2));
        int scrollMinimum = BibleUi.dp(activity,90);
        // The scroll area's height is the larger of 90dp and 56% of the screen height. For
        // example, a 2000 px tall screen gives 1120 px.
        int scrollMaximum = Math.round(activity.getResources().getDisplayMetrics().heightPixels*.56f);
        root.addView(scrollView,new LinearLayout.LayoutParams(-1,Math.max(scrollMinimum,scrollMaximum)));
        root.constrainScroll(scrollView);

        // The modules button appears only when no lexicon entry was found, leading the user to
        // install or enable dictionaries.
        if (entry == null) {
            TextView modulesButton=BibleUi.text(activity,AppText.get(
                    R.string.ui_ouvrir_les_modules_e54a812),14,0xFF7052FF);
            modulesButton.setTypeface(BibleUi.sans(activity,600));
            modulesButton.setGravity(Gravity.CENTER);
            modulesButton.setBackground(BibleUi.ripple(activity,
                    BibleUi.rounded(activity,0xFFE4DDFF,24),
                    0x227052FF));
            LinearLayout.LayoutParams moduleButtonParameters=new LinearLayout.LayoutParams(
                    -1,BibleUi.dp(activity,48));
            moduleButtonParameters.bottomMargin=BibleUi.dp(activity,8);
            root.addView(modulesButton,moduleButtonParameters);
            modulesButton.setOnClickListener(view->{
                dialog.dismiss();
                activity.openModules();
            });
            BibleUi.pressAnimation(modulesButton);
        }
        TextView closeButton=BibleUi.text(activity,AppText.get(R.string.ui_fermer_5ab4ec6),14,0xffffffff);
        closeButton.setTypeface(BibleUi.sans(activity,500));
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setBackground(BibleUi.ripple(activity,
                BibleUi.rounded(activity,0xFF111111,25),0x33ffffff));
        root.addView(closeButton,new LinearLayout.LayoutParams(-1,BibleUi.dp(activity,50)));
        closeButton.setOnClickListener(view->dialog.dismiss());
        BibleUi.pressAnimation(closeButton);
        // Window attributes are applied after show(). On screens at least 600dp wide the sheet is
        // centred; otherwise it sits at the bottom, centred horizontally, with a 0.28 dim behind
        // it.
        Window window=dialog.getWindow();
        dialog.setContentView(root);
        dialog.show();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setWindowAnimations(R.style.BibleChoiceSheetAnimation);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams parameters=window.getAttributes();
            parameters.gravity=activity.getResources().getConfiguration().screenWidthDp>=600
                    ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            parameters.dimAmount=0.28f;
            window.setAttributes(parameters);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(BibleUi.sheetWidth(activity,560,840),LinearLayout.LayoutParams.WRAP_CONTENT);
            window.setNavigationBarColor(BibleUi.surface(activity));
            // The light-navigation-bar flag is set in light theme and cleared in dark theme, so
            // the bar's icons contrast with the surface colour used for the navigation bar.
            int flags = window.getDecorView().getSystemUiVisibility();
            if (!BibleUi.dark(activity)) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
        BibleUi.enter(root);
    }

    /*
     * Keeps the primary reading scroll, an optional phone parallel pane and any tablet parallel panes
     * on the same passage. It also builds the reading menu and turns morphology codes into localized
     * labels. One scroll driver id decides which view leads. When sync is enabled, every other view
     * follows, and claimScrollDriver recomputes each view's following flag. Positions are read by
     * probing a fixed 80dp line below the top of the primary scroll across the loaded chapter pages.
     * Tablet panes get source-reference updates through a single posted runnable, so bursts of scroll
     * changes collapse into one update per frame.
     */

    private void showReadingMenu() {
        String currentReference = chapterSelectorLabel == null ? "" : chapterSelectorLabel.getText().toString();
        // The title follows focus: the active tablet pane's module first, then the phone parallel
        // module while its header is active, else the primary module.
        String selectedBible = tabletLayout && activeTabletPaneId != null ? activeTabletModuleId
                : phoneParallelHeaderActive ? parallelModuleId : moduleId;
        ModuleDescriptor selectedModule = descriptorForHeader(selectedBible);
        String bible = selectedModule == null ? "Bible" : selectedModule.getAbbreviation();
        // A blank label or the placeholder prompt gives the generic reading text; otherwise the
        // reference is appended, so abbreviation "ABC" and label "Book 3" give "ABC · Book 3".
        String status = empty(currentReference) || AppText.get(R.string.ui_choisir_un_passage_c3f4c92).equals(currentReference)
                ? AppText.get(R.string.ui_votre_lecture_b41fc81) : " · " + currentReference;
        ReaderOptionsSheet.show(activity, bible + status, this::performReaderShortcut,
                this::chooseModule, this::refreshActionLayout, false);
    }

    /**
     * On tablets only panes of kind "bible" count; on phones both the enabled flag and a chosen
     * module are required.
     */
    private boolean hasSecondaryBible() {
        if (tabletLayout) {
            return activity.tabletParallelPanes().stream()
                    .anyMatch(pane -> "bible".equals(pane.getKind()));
        }
        return parallelEnabled && parallelModuleId != null;
    }

    private String parallelSynchronizationLabel() {
        return AppText.get(activity.parallelSyncEnabled()
                ? R.string.ui_synchronisation_activee_suivre_le_meme_passage_8ad36c1
                : R.string.ui_synchronisation_desactivee_garder_les_positions_separees_a3212ee);
    }

    private void showParallelSyncOptions() {
        // Without a second Bible the sheet would be meaningless, so the user is told why and sent
        // straight to the add-pane or parallel-options flow.
        if (!hasSecondaryBible()) {
            activity.feedback(AppText.get(R.string.ui_ouvrez_dabord_une_deuxieme_bible_en_parallele_f4d92a6));
            if (tabletLayout) addTabletPane(); else showParallelOptions();
            return;
        }
        // Index 0 is the enabled option, matching the order of the array below; the callback maps
        // index 0 back to true.
        int checkedItem = activity.parallelSyncEnabled() ? 0 : 1;
        String[] options = {
                AppText.get(R.string.ui_synchronisation_activee_suivre_le_meme_passage_8ad36c1),
                AppText.get(R.string.ui_synchronisation_desactivee_garder_les_positions_separees_a3212ee)
        };
        BibleChoiceSheet.show(activity,
                AppText.get(R.string.ui_synchroniser_les_bibles_e59cb4c), options,
                checkedItem, selected -> setParallelSynchronization(selected == 0));
    }

    private void setParallelSynchronization(boolean enabled) {
        activity.setParallelSyncEnabled(enabled);
        lastPhoneSyncedSecondaryReference = null;
        // Re-claiming the current driver recomputes every following flag under the new setting;
        // the driver is whichever view has focus.
        claimScrollDriver(tabletLayout ? activeTabletPaneId
                : phoneParallelHeaderActive ? "phone-parallel" : null);
        // Enabling aligns views at once: an active tablet pane reports its anchor, a tablet with
        // no active pane recomputes the visible chapter, an active phone header schedules a sync,
        // and otherwise the primary pushes its position to the parallel pane.
        if (enabled) {
            VerseRef current = currentVisibleReference();
            if (current != null) {
                if (tabletLayout && activeTabletPaneId != null) {
                    TabletParallelPane pane = activeTabletParallelPane();
                    if (pane != null) pane.reportCurrentScrollAnchor();
                } else if (tabletLayout) {
                    updateVisibleChapter();
                } else if (phoneParallelHeaderActive) {
                    schedulePhoneParallelSync();
                } else {
                    syncPhoneParallelTo(current);
                }
            }
        }
    }

    private VerseRef currentVisibleReference() {
        // With nothing laid out, the activity's stored position stands in for the visible one.
        if (readerScroll == null || loadedChapters.isEmpty()) return activity.readerPosition();
        // The probe line is 80dp below the viewport top. At density 3 and scrollY 1000 it sits at
        // 1240, so with pages at 0–1200 and 1200–2400 the second page is chosen.
        int probe = readerScroll.getScrollY() + BibleUi.dp(activity, 80.0F);
        ChapterPage selected = loadedChapters.get(0);
        for (ChapterPage page : loadedChapters) {
            if (page.view == null) continue;
            int top = versesContainer.getTop() + page.view.getTop();
            int bottom = top + page.view.getHeight();
            if (probe >= top && probe < bottom) {
                selected = page;
                break;
            }
            // When no page contains the probe, for example in a gap, the last page starting above
            // it wins.
            if (top <= probe) selected = page;
        }
        VerseRef exact = visibleVerseAt(selected, probe);
        // Falls back to the page's chapter reference when no single verse sits under the probe.
        return exact != null ? exact : selected.ref;
    }

    /**
     * Picks the last page whose top is above the 80dp probe and captures a geometry anchor at that
     * same offset, so the parallel pane can be placed at the matching height; returns null if that
     * page has no view.
     */
    private ParallelScrollAnchor currentPrimaryScrollAnchor() {
        if (readerScroll == null || loadedChapters.isEmpty()) return null;
        int focus = BibleUi.dp(activity, 80.0F);
        int probe = readerScroll.getScrollY() + focus;
        ChapterPage selected = loadedChapters.get(0);
        for (ChapterPage page : loadedChapters) {
            if (page.view == null) continue;
            if (versesContainer.getTop() + page.view.getTop() > probe) break;
            selected = page;
        }
        if (selected.view == null) return null;
        return VerseScrollGeometry.capture(selected.view,
                versesContainer.getTop() + selected.view.getTop(), readerScroll.getScrollY(), focus);
    }

    private void claimScrollDriver(String scrollDriverPaneId) {
        String previous = this.scrollDriverPaneId;
        // The comparison is null-safe; claiming the same id again is not a change, so repeated
        // touches keep pending state.
        boolean driverChanged = scrollDriverPaneId == null
                ? previous != null : !scrollDriverPaneId.equals(previous);

        this.scrollDriverPaneId = scrollDriverPaneId;
        if (driverChanged) {
            // A new leader invalidates every queued or remembered sync position from the old one.
            syncPositionRequest += 1;
            pendingPrimarySyncChapter = null;
            lastPhoneSyncedSecondaryReference = null;
            latestSecondaryScrollAnchor = null;
        }

        boolean following = activity.parallelSyncEnabled();
        // The primary follows only when some other view drives; with sync off, nothing follows.
        if (readerScroll != null) readerScroll.setFollowing(following && scrollDriverPaneId != null);
        if (parallelScroll != null) {
            parallelScroll.setFollowing(following && !"phone-parallel".equals(scrollDriverPaneId));
        }
        for (TabletParallelPane pane : tabletParallelPanes) {
            pane.setScrollFollowing(following && !pane.getId().equals(scrollDriverPaneId));
        }
    }

    void onTabletPaneTouched(String paneId) {
        // Cancels centering first, so a queued center no longer moves views the user is now
        // scrolling.
        clearNavigationCenter();
        claimScrollDriver(paneId);
    }

    private void clearNavigationCenter() {
        navigationCenterReference = null;
        if (readerScroll != null) readerScroll.cancelCenter();
        if (parallelScroll != null) parallelScroll.cancelCenter();
        for (TabletParallelPane pane : tabletParallelPanes) pane.cancelNavigationCenter();
    }

    /**
     * Stores the focus target that revealFocusAnchor later re-centers, so it must run before
     * revealFocusAnchor. A focused tablet pane uses its own reference.
     */
    void prepareFocusAnchor() {
        focusedTabletPaneId = activeTabletPaneId;
        if (focusedTabletPaneId != null) {
            focusAnchor = activeTabletReference;
            return;
        }

        focusAnchor = currentVisibleReference();
        if (readerScroll == null) return;
        // Measured at half the viewport height; the last page starting at or above the middle that
        // yields an anchor overrides the 80dp-probe reference.
        for (ChapterPage page : loadedChapters) {
            if (page.view == null) continue;
            ParallelScrollAnchor anchor = VerseScrollGeometry.capture(page.view,
                    versesContainer.getTop() + page.view.getTop(), readerScroll.getScrollY(),
                    readerScroll.getHeight() / 2);
            if (anchor != null && page.view != null
                    && versesContainer.getTop() + page.view.getTop()
                    <= readerScroll.getScrollY() + readerScroll.getHeight() / 2) {
                focusAnchor = anchor.reference;
            }
        }
    }

    void revealFocusAnchor() {
        if (focusedTabletPaneId != null) {
            for (TabletParallelPane pane : tabletParallelPanes) {
                if (focusedTabletPaneId.equals(pane.getId())) pane.centerVisibleForFocus();
            }
        } else if (focusAnchor != null) {
            centerPrimary(focusAnchor, null);
        }
    }

    private void scheduleReaderContextSync(VerseRef reference) {
        if (reference == null) return;
        boolean enabled = activity.parallelSyncEnabled();
        // Identical consecutive requests are skipped; a change of the sync flag alone still goes
        // through.
        if (reference.equals(lastReaderContextSyncReference)
                && moduleId != null && moduleId.equals(lastReaderContextSyncModule)
                && enabled == lastReaderContextSyncEnabled) return;
        lastReaderContextSyncReference = reference;
        lastReaderContextSyncModule = moduleId;
        lastReaderContextSyncEnabled = enabled;
        pendingTabletSyncReference = reference;
        // A runnable is already posted and will read the reference just stored.
        if (pendingTabletSync != null) return;
        pendingTabletSync = () -> {
            // Cleared first, so a call made while the update runs can post a new one.
            pendingTabletSync = null;
            VerseRef pending = pendingTabletSyncReference;
            if (!activity.isCurrent(generation) || pending == null) return;
            Book info = findBook(books, pending.getBookNumber());
            for (TabletParallelPane pane : tabletParallelPanes) {
                pane.updateSourceReference(pending, info);
            }
        };
        if (readerScroll != null) readerScroll.postOnAnimation(pendingTabletSync);
    }

    private void onTabletPaneVerseChanged(String paneId, ParallelScrollAnchor latest, Book info) {
        // Only the current driver pane may push its position, which stops followers from echoing
        // scrolls back.
        if (!activity.parallelSyncEnabled() || latest == null
                || !paneId.equals(scrollDriverPaneId)) return;
        for (TabletParallelPane pane : tabletParallelPanes) {
            if (paneId.equals(pane.getId())) continue;
            pane.updateSourceReference(latest.reference, info);
            // Every other pane gets the new source reference, but only Bible panes also scroll to
            // it; the primary is aligned last.
            if (pane.isBiblePane()) pane.synchronizeScrollTo(latest, info);
        }
        syncPrimaryFromAnchor(latest, info);
    }

    private void syncPhoneParallelTo(VerseRef reference) {
        // Pushes only when the primary leads: no driver, parallel enabled, a reference given, and
        // no programmatic scroll in progress.
        if (applyingPhoneSync || scrollDriverPaneId != null || !parallelEnabled
                || parallelContent == null || reference == null) return;
        // A different book or chapter, or no parallel book loaded, needs the pane reloaded rather
        // than scrolled.
        if (parallelCurrentBook == null || visibleChapterNumber != reference.getChapter()
                || visibleBookNumber != reference.getBookNumber()) {
            refreshParallelPane();
            return;
        }
        ParallelScrollAnchor anchor = currentPrimaryScrollAnchor();
        if (anchor == null || parallelDescriptor == null) return;
        // Keeps the primary's on-screen geometry but rewrites the reference into the parallel
        // module's numbering and book, keeping chapter and verse.
        scrollParallelToAnchor(anchor.withReference(new VerseRef(
                SqliteColumns.numbering(parallelDescriptor), parallelCurrentBook.getBookNumber(),
                reference.getChapter(), reference.getVerse())));
    }

    private void scrollParallelToAnchor(ParallelScrollAnchor anchor) {
        // Projects the anchor into the parallel content with a 72dp offset; a null result leaves
        // the pane where it is.
        Integer target = VerseScrollGeometry.project(parallelContent, 0, anchor,
                BibleUi.dp(activity, 72.0F));
        if (target == null || parallelScroll == null) return;
        // The previous flag is restored rather than cleared, so a nested call stays guarded.
        boolean previous = applyingPhoneSync;
        applyingPhoneSync = true;
        parallelScroll.scrollTo(0, target);
        applyingPhoneSync = previous;
    }

    /**
     * Unknown ids fall back to the id itself, and a blank id gives "".
     */
    private String bibleAbbreviation(String moduleId) {
        if (empty(moduleId)) return "";
        for (ModuleDescriptor module : bibleModules) {
            if (moduleId.equals(module.getId())) return module.getAbbreviation();
        }
        return moduleId;
    }

    /**
     * Turns a part-of-speech code plus dash-, colon- or space-separated parts into " · "-joined
     * labels. "robinson:N-NSM" becomes "N-NSM", then noun · nominative · singular · masculine, and
     * "V-PAI" gives verb · present · active · indicative. An unknown first part gives "".
     */
    private static String describeStrongMorphology(String code) {
        if (empty(code)) return "";
        String normalized = code.trim().toUpperCase(Locale.ROOT)
                .replaceFirst("^ROBINSON[: ]*", "");
        String[] parts = normalized.split("[-: ]+");
        // Input made only of separators, such as "-", splits to no parts.
        if (parts.length == 0) return "";
        List<String> labels = new ArrayList<>();
        switch (parts[0]) {
            case "N" -> labels.add(AppText.get(R.string.grammar_noun));
            case "V" -> labels.add(AppText.get(R.string.ui_verbe_c244db0));
            case "A" -> labels.add(AppText.get(R.string.ui_adjectif_41a7847));
            case "D", "ADV" -> labels.add(AppText.get(R.string.ui_adverbe_846ac85));
            case "P" -> labels.add(AppText.get(R.string.ui_pronom_4bd9e19));
            case "R", "PREP" -> labels.add(AppText.get(R.string.ui_preposition_2ba0ad5));
            case "C", "CONJ" -> labels.add(AppText.get(R.string.ui_conjonction_79ba375));
            case "T" -> labels.add(AppText.get(R.string.ui_article_4360c2d));
            case "I", "INJ" -> labels.add(AppText.get(R.string.ui_interjection_d2c10ab));
            case "Q" -> labels.add(AppText.get(R.string.ui_interrogatif_0fc220a));
            case "X" -> labels.add(AppText.get(R.string.ui_particule_3f1c59d));
            default -> { return ""; }
        }
        for (int i = 1; i < parts.length; i++) {
            // Drops one leading digit before matching, so "2AAI" is read as "AAI".
            String token = parts[i].replaceFirst("^[0-9]", "");
            // For verbs, the first three letters are read by position as tense, voice and mood;
            // letters missing from the tables add nothing.
            if (token.length() >= 3 && parts[0].equals("V")) {
                String tense = morphologyTense(token.charAt(0));
                String voice = morphologyVoice(token.charAt(1));
                String mood = morphologyMood(token.charAt(2));
                if (!tense.isEmpty()) labels.add(tense);
                if (!voice.isEmpty()) labels.add(voice);
                if (!mood.isEmpty()) labels.add(mood);
            }
            // Exactly three letters, case, number and gender, are needed for a match; any other
            // length is ignored here.
            Matcher nominal = Pattern.compile("([NGDAV])([SPD])([MFN])").matcher(token);
            if (nominal.matches()) {
                String grammaticalCase = morphologyCase(nominal.group(1).charAt(0));
                String number = morphologyNumber(nominal.group(2).charAt(0));
                String gender = morphologyGender(nominal.group(3).charAt(0));
                if (!grammaticalCase.isEmpty()) labels.add(grammaticalCase);
                if (!number.isEmpty()) labels.add(number);
                if (!gender.isEmpty()) labels.add(gender);
            }
            // Matches a token of exactly one person digit followed by a number letter.
            Matcher person = Pattern.compile("([123])([SPD])").matcher(token);
            if (person.matches()) {
                String personLabel;
                if (person.group(1).equals("1")) {
                    personLabel = AppText.get(R.string.grammar_first_person);
                } else if (person.group(1).equals("2")) {
                    personLabel = AppText.get(R.string.grammar_second_person);
                } else {
                    personLabel = AppText.get(R.string.grammar_third_person);
                }
                labels.add(personLabel);
                String number = morphologyNumber(person.group(2).charAt(0));
                if (!number.isEmpty()) labels.add(number);
            }
        }
        // A lone part-of-speech label is not enough, so "N" returns "".
        return labels.size() > 1 ? TextUtils.join(" · ", labels) : "";
    }

    /**
     * Maps the tense letter to its label, or "" for an unknown letter, so callers skip it.
     */
    private static String morphologyTense(char code) {
        return switch (code) {
            case 'P' -> AppText.get(R.string.ui_present_6710f18);
            case 'I' -> AppText.get(R.string.ui_imparfait_c135dbe);
            case 'F' -> AppText.get(R.string.ui_futur_5c0ff7f);
            case 'A' -> AppText.get(R.string.ui_aoriste_5c09108);
            case 'X' -> AppText.get(R.string.ui_parfait_4b00c1b);
            case 'Y' -> AppText.get(R.string.ui_plus_que_parfait_c05235e);
            default -> "";
        };
    }

    /**
     * Maps the voice letter to its label, or "" when unknown.
     */
    private static String morphologyVoice(char code) {
        return switch (code) {
            case 'A' -> AppText.get(R.string.ui_actif_2eb75f8);
            case 'M' -> AppText.get(R.string.ui_moyen_de03c10);
            case 'P' -> AppText.get(R.string.ui_passif_1eede0c);
            case 'D' -> AppText.get(R.string.ui_deponent_e66f1fc);
            case 'E' -> AppText.get(R.string.ui_moyen_passif_61d16fe);
            default -> "";
        };
    }

    /**
     * Maps the mood letter to its label, or "" when unknown.
     */
    private static String morphologyMood(char code) {
        return switch (code) {
            case 'I' -> AppText.get(R.string.ui_indicatif_e1829fa);
            case 'S' -> AppText.get(R.string.ui_subjonctif_2ded9cd);
            case 'O' -> AppText.get(R.string.ui_optatif_310618f);
            case 'M' -> AppText.get(R.string.ui_imperatif_6255d96);
            case 'N' -> AppText.get(R.string.ui_infinitif_f368a62);
            case 'P' -> AppText.get(R.string.ui_participe_11ececc);
            default -> "";
        };
    }

    /**
     * Maps the case letter to its label, or "" when unknown.
     */
    private static String morphologyCase(char code) {
        return switch (code) {
            case 'N' -> AppText.get(R.string.ui_nominatif_2dcfd90);
            case 'G' -> AppText.get(R.string.ui_genitif_1aded26);
            case 'D' -> AppText.get(R.string.ui_datif_26c3cb4);
            case 'A' -> AppText.get(R.string.ui_accusatif_9a0e80d);
            case 'V' -> AppText.get(R.string.ui_vocatif_d7b27c7);
            default -> "";
        };
    }

    /**
     * Maps the number letter, singular, plural or dual, to its label, or "" when unknown.
     */
    private static String morphologyNumber(char code) {
        return switch (code) {
            case 'S' -> AppText.get(R.string.ui_singulier_befc09a);
            case 'P' -> AppText.get(R.string.ui_pluriel_e87b975);
            case 'D' -> AppText.get(R.string.ui_duel_a65733b);
            default -> "";
        };
    }

    /**
     * Maps the gender letter to its label, or "" when unknown.
     */
    private static String morphologyGender(char code) {
        return switch (code) {
            case 'M' -> AppText.get(R.string.ui_masculin_ceb7806);
            case 'F' -> AppText.get(R.string.ui_feminin_b78f527);
            case 'N' -> AppText.get(R.string.ui_neutre_8984c07);
            default -> "";
        };
    }

    private String wordAt(String text, int index) {
        if (text == null || text.isEmpty()) return "";
        // The index is clamped into 0..length, then widened both ways over word characters. In "in
        // the", index 5 gives "the", and index 2, on the space, gives "in", because the search
        // also runs backward.
        int start = Math.max(0, Math.min(index, text.length()));
        int end = start;
        while (start > 0 && isWord(text.charAt(start - 1))) start--;
        while (end < text.length() && isWord(text.charAt(end))) end++;
        return end > start ? text.substring(start, end).trim() : "";
    }

    private static boolean isWord(char value) {
        int type = Character.getType(value);
        // Apostrophes, both straight and typographic, hyphens and combining marks count as word
        // characters, so elided, hyphenated and accented words stay whole.
        return Character.isLetterOrDigit(value) || type == Character.NON_SPACING_MARK
                || value == '\'' || value == '’' || value == '-';
    }

    private static String safe(String value, String fallback) {
        return empty(value) ? fallback : value;
    }

    /**
     * Whitespace-only strings count as empty, like null.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /*
     * Keeps the primary Bible text scrolled in step with a second, parallel version, and handles
     * turning parallel reading on, changing it and closing it. A scroll of the phone parallel pane is
     * captured as an anchor. The code first tries to scroll the primary pixel-exactly within chapter
     * pages that are already loaded; if that fails, it loads the matching chapter in the background
     * through services.executeIfCurrent and then navigates there. The counters syncPositionRequest and
     * navigationRequest, together with activity.isCurrent(generation), cause stale background results
     * to be dropped. The applyingPhoneSync and applyingTabletSync flags are raised around programmatic
     * primary scrolls, so syncPrimaryFromParallel ignores the scrolls this code triggers itself.
     */

    private void syncPrimaryFromParallel() {
        // This bails out while a sync-driven scroll is being applied, when sync is off, or when
        // the primary pane is the one driving the scroll.
        if (applyingPhoneSync || !activity.parallelSyncEnabled() || parallelContent == null
                || !"phone-parallel".equals(scrollDriverPaneId)) {
            return;
        }
        ParallelScrollAnchor anchor = VerseScrollGeometry.capture(parallelContent, 0,
                parallelScroll.getScrollY(), BibleUi.dp(activity, 72.0F));
        if (anchor == null) {
            return;
        }
        // The book context is updated first, so parallelCurrentBook matches the anchor before it
        // is passed on as the fallback book.
        updatePhoneParallelBookContext(anchor.reference);
        refreshReaderHeaderContext(false);
        syncPrimaryFromAnchor(anchor, parallelCurrentBook);
    }

    private void schedulePhoneParallelSync() {
        if (parallelScroll != null) {
            syncPrimaryFromParallel();
        }
    }

    private void syncPrimaryFromAnchor(ParallelScrollAnchor anchor, Book parallelBook) {
        latestSecondaryScrollAnchor = anchor;
        VerseRef exactPrimary = primaryReferenceForParallel(anchor.reference, parallelBook);
        // An exact scroll needs the chapter to be loaded already and its rows to be measured.
        boolean exactScrolled = exactPrimary != null
                && scrollPrimaryToAnchor(anchor.withReference(exactPrimary));
        if (exactScrolled) {
            // A pending chapter load is now obsolete. Bumping syncPositionRequest makes its
            // callbacks fail their request check.
            if (pendingPrimarySyncChapter != null) {
                syncPositionRequest++;
                pendingPrimarySyncChapter = null;
            }
            return;
        }
        // This skips the same secondary verse only on the load path, because an exact scroll
        // returns earlier and never records it.
        if (anchor.reference.equals(lastPhoneSyncedSecondaryReference)) {
            return;
        }
        lastPhoneSyncedSecondaryReference = anchor.reference;
        syncPrimaryFromReference(anchor.reference, parallelBook);
    }

    private void syncPrimaryFromReference(VerseRef reference, Book fallbackBook) {
        if (reference == null || currentDescriptor == null || moduleId == null) return;
        // These are snapshots taken at request time. The background work uses them, and the
        // success callback compares module and descriptor against the live fields to detect a
        // switch.
        ModuleDescriptor descriptor = currentDescriptor;
        String module = moduleId;
        List<Book> bookCatalog = books;
        List<ModuleDescriptor> modules = bibleModules;
        // Returns when the same chapter is already loading for the current navigation and sync
        // request; the verse number is not compared.
        if (pendingPrimarySyncChapter != null
                && pendingPrimarySyncNavigation == navigationRequest
                && pendingPrimarySyncRequest == syncPositionRequest
                && pendingPrimarySyncChapter.getNumbering() == reference.getNumbering()
                && pendingPrimarySyncChapter.getBookNumber() == reference.getBookNumber()
                && pendingPrimarySyncChapter.getChapter() == reference.getChapter()) {
            return;
        }
        pendingPrimarySyncChapter = reference;
        // Pre-incrementing invalidates any older in-flight sync before the new one starts.
        final int request = ++syncPositionRequest;
        pendingPrimarySyncNavigation = navigationRequest;
        pendingPrimarySyncRequest = request;
        final int navigation = pendingPrimarySyncNavigation;
        services.executeIfCurrent(
                () -> activity.isCurrent(generation)
                        && request == syncPositionRequest
                        && navigation == navigationRequest
                        && activity.parallelSyncEnabled(),
                () -> {
                    Numbering targetNumbering = SqliteColumns.numbering(descriptor);
                    // Numbering systems must match; no verse mapping between numberings is tried.
                    // Each IOException here reaches the failure callback with its localized
                    // message.
                    if (targetNumbering != reference.getNumbering()) {
                        throw new IOException(AppText.get(R.string.ui_numerotation_differente_aucune_correspondance_verifiee_pou_f30c777));
                    }
                    Book target = targetNumbering == reference.getNumbering() ? findBook(bookCatalog, reference.getBookNumber()) : null;
                    // If the book number is not in the primary catalog, a present book whose long
                    // or short name matches the parallel book is used instead.
                    if (target == null && fallbackBook != null) {
                        for (Book candidate : bookCatalog) {
                            if (candidate.isPresent() && (sameName(candidate.getLongName(), fallbackBook.getLongName())
                                    || sameName(candidate.getShortName(), fallbackBook.getShortName()))) {
                                target = candidate;
                                break;
                            }
                        }
                    }
                    if (target == null || !target.isPresent()) {
                        throw new IOException(AppText.get(R.string.ui_ce_livre_est_absent_de_la_bible_principale_5b9f58c));
                    }
                    LoadResult result = loadAt(modules, descriptor, bookCatalog,
                            new VerseRef(targetNumbering, target.getBookNumber(), reference.getChapter(), Math.max(1, reference.getVerse())));
                    // The chapter and the exact verse must both exist in the loaded result;
                    // otherwise the load is reported as a failure.
                    if (!result.chapters.contains(reference.getChapter())) {
                        throw new IOException(AppText.get(R.string.ui_ce_chapitre_est_absent_de_la_bible_principale_17d1932));
                    }
                    int verse = Math.max(1, reference.getVerse());
                    boolean verseExists = false;
                    for (Verse loaded : result.verses) {
                        if (loaded.getRef().getVerse() == verse) {
                            verseExists = true;
                            break;
                        }
                    }
                    if (!verseExists) {
                        throw new IOException(AppText.get(R.string.ui_ce_verset_est_absent_de_la_bible_principale_e9cc94b));
                    }
                    return result;
                },
                result -> {
                    // Drops the result if a newer sync started, sync was turned off, or the
                    // primary module or descriptor changed; the descriptor is compared by
                    // identity.
                    if (!activity.isCurrent(generation) || result == null
                            || request != syncPositionRequest
                            || !activity.parallelSyncEnabled()
                            || !module.equals(this.moduleId)
                            || descriptor != currentDescriptor) return;
                    pendingPrimarySyncChapter = null;
                    VerseRef target = result.position;
                    lastParallelSyncFailureKey = null;
                    VerseRef primaryBefore = currentVisibleReference();
                    // The newest anchor is preferred for pixel alignment while it still names the
                    // same verse. If the primary already shows the target verse nothing is done;
                    // otherwise navigate is called with the preloaded result.
                    boolean sameAnchor = latestSecondaryScrollAnchor != null
                            && reference.equals(latestSecondaryScrollAnchor.reference)
                            && scrollPrimaryToAnchor(latestSecondaryScrollAnchor.withReference(target));
                    boolean sameReference = primaryBefore != null && sameReference(primaryBefore, target);
                    if (!sameAnchor && !sameReference) navigate(target, true, false, result);
                },
                failure -> {
                    if (!activity.isCurrent(generation) || request != syncPositionRequest
                            || !activity.parallelSyncEnabled()
                            || !module.equals(this.moduleId)
                            || descriptor != currentDescriptor) return;
                    pendingPrimarySyncChapter = null;
                    // An empty or missing exception message falls back to a generic "reference not
                    // available" text.
                    String message = empty(failure != null ? failure.getMessage() : null)
                            ? AppText.get(R.string.ui_la_reference_nest_pas_disponible_e172921)
                            : failure.getMessage();
                    // Example: module "M", fallback short name "Gen", chapter 3 and message m give
                    // the key "M|Gen|3|m". The same failure shows only once until a success clears
                    // the key.
                    String key = module + "|" + (fallbackBook == null
                            ? Integer.toString(reference.getBookNumber())
                            : safe(fallbackBook.getShortName(), Integer.toString(reference.getBookNumber())))
                            + "|" + reference.getChapter() + "|" + message;
                    if (!key.equals(lastParallelSyncFailureKey)) {
                        lastParallelSyncFailureKey = key;
                        activity.feedback(AppText.get(R.string.ui_synchronisation_impossible_ec1580c) + message);
                    }
                });
    }

    /**
     * A null on either side yields false. All four parts, verse included, must be equal.
     */
    private boolean sameReference(VerseRef first, VerseRef second) {
        return first != null && second != null
                && first.getNumbering() == second.getNumbering()
                && first.getBookNumber() == second.getBookNumber()
                && first.getChapter() == second.getChapter()
                && first.getVerse() == second.getVerse();
    }

    private void scrollPrimaryToReference(VerseRef reference) {
        ChapterPage page = null;
        for (ChapterPage loaded : loadedChapters) {
            if (loaded.ref.getNumbering() == reference.getNumbering() && loaded.ref.getBookNumber() == reference.getBookNumber()
                    && loaded.ref.getChapter() == reference.getChapter()) { page = loaded; break; }
        }
        // If the chapter is not loaded, a full navigation is done. If it is loaded but no child
        // carries a matching VerseRef tag, nothing happens.
        if (page == null) {
            navigate(reference, true);
            return;
        }
        for (int i = 0; i < page.view.getChildCount(); i++) {
            View child = page.view.getChildAt(i);
            if (!(child.getTag() instanceof VerseRef) || !sameReference((VerseRef) child.getTag(), reference)) continue;
            boolean old = applyingTabletSync;
            boolean oldPhone = applyingPhoneSync;
            // Only the flag for the current layout is raised, and the saved value is restored
            // afterwards, so an outer sync still in progress keeps its flag.
            if (tabletLayout) applyingTabletSync = true;
            else applyingPhoneSync = true;
            // The target is the container top plus the page top plus the row top, minus a 70dp
            // margin, clamped at 0. Example: 100 + 2000 + 300 − 210 (70dp at density 3) = 2190.
            readerScroll.scrollTo(0, Math.max(0, versesContainer.getTop() + page.view.getTop() + child.getTop() - BibleUi.dp(activity, 70.0F)));
            if (tabletLayout) applyingTabletSync = old;
            else applyingPhoneSync = oldPhone;
            return;
        }
    }

    /**
     * Returns true only when a loaded page for the anchor's chapter produces a projection. An
     * unloaded chapter or unmeasured rows give false, and the caller then loads the chapter
     * instead.
     */
    private boolean scrollPrimaryToAnchor(ParallelScrollAnchor anchor) {
        for (ChapterPage page : loadedChapters) {
            if (page.view == null || page.ref.getNumbering() != anchor.reference.getNumbering()
                    || page.ref.getBookNumber() != anchor.reference.getBookNumber()
                    || page.ref.getChapter() != anchor.reference.getChapter()) {
                continue;
            }
            Integer pane = projectPrimaryAnchor(page, anchor, BibleUi.dp(activity, 80.0F));
            if (pane == null) return false;
            boolean oldTablet = applyingTabletSync;
            boolean oldPhone = applyingPhoneSync;
            // Both flags are set outright for the layout in use, then restored to their previous
            // values after the scroll.
            applyingTabletSync = tabletLayout;
            applyingPhoneSync = !tabletLayout;
            readerScroll.scrollTo(0, pane);
            applyingTabletSync = oldTablet;
            applyingPhoneSync = oldPhone;
            return true;
        }
        return false;
    }

    private Integer projectPrimaryAnchor(ChapterPage page, ParallelScrollAnchor anchor, int viewportOffset) {
        // The binary search assumes page.verses is sorted by ascending verse number.
        if (page == null || page.verses.isEmpty()) return null;
        // Finds the last verse whose number does not exceed the anchor's verse.
        int low = 0;
        int high = page.verses.size();
        int target = anchor.reference.getVerse();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (page.verses.get(middle).getRef().getVerse() <= target) low = middle + 1;
            else high = middle;
        }
        // Example: verses [1,2,3,5] with target 4 end with low = 3, so index 2 (verse 3). A target
        // below the first verse gives low = 0, which is clamped to index 0.
        int index = Math.max(0, low - 1);
        LinearLayout row = verseRows.get(page.verses.get(index).getRef());
        // A missing row or one not yet laid out (height 0) returns null, which callers treat as
        // "no exact scroll".
        if (row == null || row.getHeight() <= 0) return null;
        int top = row.getTop();
        int bottom = row.getBottom();
        // The span is extended to the next row's top, so any gap below the verse belongs to it.
        if (index + 1 < page.verses.size()) {
            LinearLayout next = verseRows.get(page.verses.get(index + 1).getRef());
            if (next != null && next.getTop() > top) bottom = next.getTop();
        }
        // Row bounds are relative to the page view, so the page and container tops are added to
        // reach primary scroll coordinates.
        int offset = versesContainer.getTop() + page.view.getTop();
        return anchor.project(offset + top, offset + bottom, viewportOffset);
    }

    private void showParallelOptions() {
        // With parallel reading off, this goes straight to choosing a module and asks for the
        // layout.
        if (!parallelEnabled) {
            chooseParallelModule(true);
            return;
        }
        // Choice indices are 0 close primary, 1 close second, 2 change version, 3 side by side
        // (orientation 0), 4 stacked (orientation 1) and 5 toggle sync. The current orientation
        // preselects 3 or 4.
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_lecture_parallele_0037d4e),
                new String[]{
                        AppText.get(R.string.ui_fermer_la_premiere_version_87f0939),
                        AppText.get(R.string.ui_fermer_la_deuxieme_version_be5e152),
                        AppText.get(R.string.ui_changer_la_version_cf0ac17),
                        AppText.get(R.string.ui_cote_a_cote_3df26d4),
                        AppText.get(R.string.ui_empile_6a426f1),
                        parallelSynchronizationLabel()},
                parallelOrientation == 0 ? 3 : 4,
                choice -> {
                    if (choice == 0) closePrimaryParallel();
                    else if (choice == 1) applyParallel(false, parallelModuleId, parallelOrientation);
                    else if (choice == 2) chooseParallelModule(false);
                    else if (choice == 5) setParallelSynchronization(!activity.parallelSyncEnabled());
                    else applyParallel(true, parallelModuleId, choice == 3 ? 0 : 1);
                });
    }

    /**
     * Promotes the parallel version to primary. It loads the parallel translation at the visible
     * parallel verse, or else the reader position or position, then turns parallel off and
     * displays the result.
     */
    private void closePrimaryParallel() {
        ModuleDescriptor descriptor = descriptorForHeader(parallelModuleId);
        if (descriptor == null) {
            activity.feedback(AppText.get(R.string.ui_cette_version_parallele_nest_plus_disponible_db848bf));
            return;
        }
        VerseRef target = visibleParallelReference();
        if (target == null) target = activity.readerPosition() == null ? position : activity.readerPosition();
        List<Book> bookCatalog = books;
        // Incrementing navigationRequest also cancels any pending primary sync, because sync
        // guards compare it.
        int request = ++navigationRequest;
        VerseRef fallback = target;
        services.executeIfCurrent(
                () -> activity.isCurrent(generation) && request == navigationRequest,
                () -> loadTranslationAt(descriptor, fallback, bookCatalog),
                result -> {
                    if (!activity.isCurrent(generation)) return;
                    applyParallel(false, parallelModuleId, parallelOrientation);
                    display(result, 0);
                    // Centering is posted so it runs after the displayed pages are laid out, and
                    // only if no newer navigation started.
                    if (result.position != null) readerScroll.post(() -> {
                        if (activity.isCurrent(generation) && request == navigationRequest) centerPrimary(result.position, null);
                    });
                },
                error -> {
                    if (!activity.isCurrent(generation)) return;
                    // On failure parallel stays on; the layout is refreshed and the user is told
                    // the passage can't be opened.
                    updateParallelLayout();
                    activity.feedback(AppText.get(R.string.ui_la_deuxieme_version_ne_peut_pas_ouvrir_ce_passage_3ec09d1));
                });
    }

    private void chooseParallelModule(boolean askOrientation) {
        ArrayList<ModuleDescriptor> modules = new ArrayList<>();
        // Candidates are active Bible modules other than the primary. If there are none, the user
        // is sent to the module manager.
        for (ModuleDescriptor module : bibleModules) {
            if (module.isActive() && module.getType() == ModuleType.BIBLE
                    && !module.getId().equals(moduleId)) modules.add(module);
        }
        if (modules.isEmpty()) {
            activity.feedback(AppText.get(R.string.ui_installez_une_autre_version_de_la_bible_pour_lire_en_paral_2e1c98c));
            activity.openModules();
            return;
        }
        String[] labels = new String[modules.size()];
        int selected = -1;
        for (int i = 0; i < modules.size(); i++) {
            labels[i] = modules.get(i).getAbbreviation();
            // selected stays -1 when the current parallel module is not among the candidates.
            if (modules.get(i).getId().equals(parallelModuleId)) selected = i;
        }
        BibleChoiceSheet.showModules(activity, AppText.get(R.string.ui_deuxieme_version_bc98e58), labels, modules, selected,
                true, which -> {
                    String selectedId = modules.get(which).getId();
                    if (askOrientation) BibleChoiceSheet.show(activity, AppText.get(R.string.ui_disposition_009ce48),
                            new String[]{AppText.get(R.string.ui_cote_a_cote_3df26d4), AppText.get(R.string.ui_empile_6a426f1)},
                            parallelOrientation, orientation -> applyParallel(true, selectedId, orientation));
                    else applyParallel(true, selectedId, parallelOrientation);
                });
    }

    /**
     * Stores the parallel settings, resets the per-book and sync memory, persists to the activity
     * and then refreshes layout, toolbar and header in that order.
     */
    private void applyParallel(boolean enabled, String id, int orientation) {
        parallelEnabled = enabled;
        parallelModuleId = id;
        // Any orientation other than 1 is normalized to 0 (side by side).
        parallelOrientation = orientation == 1 ? 1 : 0;
        lastParallelBook = -1;
        lastPhoneSyncedSecondaryReference = null;
        if (!enabled) {
            ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
            // Removes only the first tablet Bible pane with this module id. The loop breaks right
            // after the removal, so the index shift does not matter.
            for (int i = 0; i < panes.size(); i++) {
                ReaderState.TabletPaneState pane = panes.get(i);
                if ("bible".equals(pane.getKind()) && Objects.equals(id, pane.getModuleId())) {
                    panes.remove(i);
                    activity.setTabletParallelPanes(panes);
                    break;
                }
            }
            claimScrollDriver(null);
            phoneParallelHeaderActive = false;
            parallelDescriptor = null;
        } else parallelDescriptor = descriptorForHeader(parallelModuleId);
        activity.setParallelReading(enabled, parallelModuleId, parallelOrientation);
        updateParallelLayout();
        refreshReaderToolbarShortcuts();
        refreshReaderHeaderContext(false);
    }

    /*
     * Shows a second Bible version next to or below the primary reader and keeps that pane loaded.
     * updateParallelLayout rebuilds the reader stage as either one pane or a split with a draggable
     * divider, then calls refreshParallelPane. refreshParallelPane starts a background load for the
     * visible book and chapter. loadParallelChapter resolves the version, book and chapter off the UI
     * thread and returns a ParallelResult. renderParallelChapter turns that result into views and
     * restores the scroll position. The generation value and the parallelRequest counter make late
     * results from an old screen or an older request drop out. The lastParallelBook and
     * lastParallelChapter pair stops the same chapter from being loaded twice.
     */

    /**
     * Holds one built parallel verse row, whether that verse carried Strong's data, and the markup
     * collected for it.
     */
    private static final class ParallelVerseRow {
        final LinearLayout row; final boolean hasStrong;
        final VerseMarkup markup;

        ParallelVerseRow(LinearLayout row, boolean hasStrong,
                         VerseMarkup markup) {
            this.row = row; this.hasStrong = hasStrong; this.markup = markup;
        }
    }

    /**
     * Outcome of one background parallel load. Either error is set and the lists are empty, or
     * error is null and verses, headings and books hold the chapter. Null lists become empty so
     * the render code can iterate without checks.
     */
    private static final class ParallelResult {
        final ModuleDescriptor descriptor; final Book book; final List<Book> books;
        final int chapter;
        final List<Verse> verses; final List<ChapterHeading> headings; final String error;

        /**
         * Used for the early error exits: no book list, chapter 0 and no headings.
         */
        ParallelResult(ModuleDescriptor descriptor, Book book, List<Verse> verses, String error) {
            this(descriptor, book, Collections.emptyList(), 0, verses, Collections.emptyList(), error);
        }

        ParallelResult(ModuleDescriptor descriptor, Book book, List<Book> books,
                       int chapter, List<Verse> verses, List<ChapterHeading> headings, String error) {
            this.descriptor = descriptor;
            this.book = book;
            this.books = books == null ? Collections.emptyList() : books;
            this.chapter = chapter;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            this.error = error;
        }

        int chapter() {
            return chapter;
        }
    }

    /**
     * Rebuilds readerStage for the current parallelEnabled state. With parallel off it holds only
     * the primary viewport. With parallel on it holds a split of primary viewport, divider and
     * parallel viewport, then requests the parallel chapter.
     */
    private void updateParallelLayout() {
        if (readerStage == null || readerScroll == null) return;
        // Fast path: the stage already holds just the primary viewport, so only the flags and the
        // Strong's button are reset, with no rebuild or animation.
        if (!parallelEnabled && readerViewport.getParent() == readerStage
                && readerStage.getChildCount() == 1) {
            parallelStrongAvailable = false; parallelSplitHorizontal = false; updateStrongButton();
            return;
        }
        // Both viewports may sit inside the previous split container rather than directly under
        // readerStage. They must be detached first, because adding a view that still has a parent
        // throws IllegalStateException.
        detachFromParent(readerViewport);
        if (parallelViewport != null) detachFromParent(parallelViewport);
        readerStage.removeAllViews();
        if (!parallelEnabled) {
            parallelStrongAvailable = false; parallelSplitHorizontal = false; updateStrongButton();
            readerStage.addView(readerViewport, new LinearLayout.LayoutParams(-1, -1));
            BibleUi.animateChange(readerStage); return;
        }
        // The parallel scroll view and its listeners are created once and reused by every later
        // rebuild, so listeners are never attached twice.
        if (parallelScroll == null) {
            parallelContent = new ContinuousVerseLayout(activity);
            parallelContent.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 12), BibleUi.dp(activity, 12), BibleUi.dp(activity, 18));
            parallelScroll = createReaderScroll(parallelContent);
            parallelViewport = new ReaderSelectionHost(activity, parallelScroll);
            parallelScroll.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                      oldLeft, oldTop, oldRight, oldBottom) ->
                    applyTabletReadingMeasure());
            // Always records the scroll offset and ignores movement caused by centering. Real
            // movement that is not part of a sync updates the header and may schedule a sync. It
            // then checks whether an adjacent chapter needs loading; sy < oy means scrolling
            // toward the top.
            parallelScroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> {
                activity.setParallelScrollY(sy);
                if (parallelScroll.isCentering()) return;
                if (sy != oy && !applyingPhoneSync) {
                    activatePhoneParallelHeader(); updatePhoneParallelBookContext(null);
                    refreshReaderHeaderContext(false);
                    if (activity.parallelSyncEnabled()) schedulePhoneParallelSync();
                }
                maybeLoadParallelAdjacentChapters(sy < oy);
            });
            // A touch makes this pane the scroll driver and ends any pending sync. Within 88dp of
            // the top it asks for the previous chapter (-1) before the user reaches the edge.
            parallelScroll.setOnUserTouch(() -> {
                clearNavigationCenter();
                claimScrollDriver("phone-parallel");
                applyingPhoneSync = false;
                activatePhoneParallelHeader();
                if (parallelScroll.getScrollY() <= BibleUi.dp(activity, 88)) maybeLoadParallelChapter(-1);
            });
            parallelScroll.setBackground(BibleUi.rounded(activity, 0xFFFDFDFF, 18));
            parallelScroll.setClipToOutline(true);
        }
        boolean horizontal = parallelSplitHorizontal;
        parallelSplitHorizontal = useHorizontalParallelSplit();
        boolean orientationChanged = parallelSplitHorizontal != horizontal;
        // A new split orientation forces the parallel chapter to reload.
        if (orientationChanged) { lastParallelBook = -1; lastParallelChapter = -1; }
        LinearLayout split = new LinearLayout(activity);
        split.setOrientation(parallelSplitHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        split.setGravity(Gravity.TOP);
        // Example: a ratio of 0.6 gives the primary pane weight 0.6 and the parallel pane weight
        // 0.4. Their size along the split axis is 0, so LinearLayout divides whatever the fixed
        // 24dp divider leaves.
        float primaryRatio = parallelSplitHorizontal ? tabletColumnRatio : tabletRowRatio;
        View divider = createSplitDivider(parallelSplitHorizontal);
        if (parallelSplitHorizontal) {
            split.addView(readerViewport, new LinearLayout.LayoutParams(0, -1, primaryRatio));
            split.addView(divider,
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 24), -1));
            split.addView(parallelViewport,
                    new LinearLayout.LayoutParams(0, -1, 1f - primaryRatio));
        } else {
            split.addView(readerViewport, new LinearLayout.LayoutParams(-1, 0, primaryRatio));
            split.addView(divider,
                    new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 24)));
            split.addView(parallelViewport,
                    new LinearLayout.LayoutParams(-1, 0, 1f - primaryRatio));
        }
        // The drag callback reads parallelSplitHorizontal when the drag happens, so it stores the
        // ratio for the orientation in use. It then persists both ratios.
        wireDividerSecond(split, divider, parallelViewport, parallelSplitHorizontal,
                ratio -> updateTabletRatio(parallelSplitHorizontal, ratio));
        readerStage.addView(split, new LinearLayout.LayoutParams(-1, -1));
        BibleUi.animateChange(split);
        // When the orientation changed, the reset of lastParallelBook and lastParallelChapter
        // above makes this reload the chapter. Otherwise it is a no-op for an unchanged chapter.
        refreshParallelPane();
    }

    /**
     * Side by side only when parallelOrientation is 0. Phones then always split side by side, and
     * tablets only when the stage is at least 640dp wide. Example: 1600px at density 2 is 800dp,
     * so horizontal. Before the first layout the width is 0, so contentWidthDp from the activity
     * is used instead.
     */
    private boolean useHorizontalParallelSplit() {
        if (parallelOrientation != 0) return false;
        if (!tabletLayout) return true;
        int width = readerStage == null ? 0 : readerStage.getWidth();
        float density = activity.getResources().getDisplayMetrics().density;
        int measuredDp = width > 0 ? Math.round(width / density) : activity.contentWidthDp();
        return measuredDp >= 640;
    }

    /**
     * Runs from the parallel pane's layout-change listener. On tablets it removes the side padding
     * of primary chapter views and keeps the parallel content at 12dp sides and 18dp bottom. It
     * writes padding only when the current values differ.
     */
    private void applyTabletReadingMeasure() {
        if (tabletLayout && activity != null) {
            for (ChapterPage page : loadedChapters)
                if (page.view != null && (page.view.getPaddingLeft() != 0
                        || page.view.getPaddingRight() != 0))
                    page.view.setPadding(0, 0, 0, 0);
            if (parallelContent != null) {
                int padding = BibleUi.dp(activity, 12);
                if (parallelContent.getPaddingLeft() != padding
                        || parallelContent.getPaddingRight() != padding)
                    parallelContent.setPadding(padding, padding, padding, BibleUi.dp(activity, 18));
            }
        }
    }

    /**
     * Does nothing when the view has no ViewGroup parent.
     */
    private static void detachFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Chooses the chapter to show: the visible book and chapter when known, else position. It
     * returns early for missing values or for the pair already requested. Otherwise it bumps all
     * three request counters so every in-flight load is ignored, resets edge and loading state,
     * shows a loading line and starts the background load.
     */
    private void refreshParallelPane() {
        if (!parallelEnabled || parallelContent == null || parallelModuleId == null) {
            parallelStrongAvailable = false; updateStrongButton(); return;
        }
        int bookNumber = visibleBookNumber >= 0 ? visibleBookNumber
                : (position == null ? -1 : position.getBookNumber());
        int chapter = visibleChapterNumber > 0 ? visibleChapterNumber
                : (position == null ? -1 : position.getChapter());
        // Leaves the pane as it is when no valid book and chapter are known yet.
        if (bookNumber <= 0 || chapter <= 0) return;
        if (bookNumber == lastParallelBook && chapter == lastParallelChapter) return;
        lastParallelBook = bookNumber; lastParallelChapter = chapter;
        int request = ++parallelRequest;
        parallelPreviousRequest++;
        parallelNextRequest++;
        loadingParallelPrevious = loadingParallelNext = false;
        reachedParallelBeginning = reachedParallelEnd = false;
        parallelBooks = Collections.emptyList();
        parallelLoadedFrom = parallelLoadedThrough = null;
        parallelChapterBlocks.clear();
        // The module id, primary book and numbering are captured into locals, so the background
        // task does not read fields the UI thread may change meanwhile.
        String moduleId = parallelModuleId; Book currentBook = findBook(books, bookNumber);
        ModuleDescriptor activeCurrentDescriptor = currentDescriptor;
        Numbering currentNumbering = activeCurrentDescriptor == null ? Numbering.UNKNOWN
                : SqliteColumns.numbering(activeCurrentDescriptor);
        parallelContent.removeAllViews();
        parallelContent.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_chargement_de_la_deuxieme_version_a5e8431)));
        // Success is rendered only if the screen, the request number and the module id are all
        // still current. Failure checks only the screen and the request number before showing the
        // generic error.
        load(() -> loadParallelChapter(moduleId, currentBook, currentNumbering, bookNumber, chapter),
                result -> { if (activity.isCurrent(generation) && request == parallelRequest
                        && moduleId.equals(parallelModuleId)) renderParallelChapter(result, chapter); },
                ignored -> { if (activity.isCurrent(generation) && request == parallelRequest)
                    renderParallelError(AppText.get(R.string.ui_cette_version_na_pas_pu_ouvrir_le_passage_37d23cc)); });
    }

    /**
     * Runs as the background task of refreshParallelPane. Checks in order: the version still
     * exists, is active and is a Bible; its verse numbering matches the primary one; the book,
     * found by number and otherwise by long or short name, exists and is present; the chapter is
     * listed. Each failed check returns a ParallelResult carrying a user-facing message instead of
     * throwing. Only I/O failures propagate.
     */
    private ParallelResult loadParallelChapter(String moduleId, Book currentBook,
                                               Numbering currentNumbering, int bookNumber,
                                               int chapter) throws IOException {
        ModuleDescriptor descriptor = services.catalog().get(moduleId);
        if (descriptor == null || !descriptor.isActive() || descriptor.getType() != ModuleType.BIBLE)
            return new ParallelResult(null, null, Collections.emptyList(), AppText.get(R.string.ui_cette_version_nest_plus_disponible_301e487));
        if (SqliteColumns.numbering(descriptor) != currentNumbering)
            return new ParallelResult(descriptor, null, Collections.emptyList(),
                    AppText.get(R.string.ui_numerotation_differente_aucune_correspondance_verifiee_pou_f30c777));
        // Book numbers are compared only after the numbering check above, so equal numbers refer
        // to the same book in both versions.
        List<Book> parallelBooks = services.modules().books(moduleId);
        Book targetBook = currentBook == null || SqliteColumns.numbering(descriptor) != currentNumbering
                ? null : findBook(parallelBooks, currentBook.getBookNumber());
        // Fall back to matching the book by its long or short name.
        if (targetBook == null && currentBook != null) for (Book candidate : parallelBooks)
            if (sameName(candidate.getLongName(), currentBook.getLongName())
                    || sameName(candidate.getShortName(), currentBook.getShortName())) {
                targetBook = candidate; break; }
        if (targetBook == null || !targetBook.isPresent()) return new ParallelResult(descriptor, null, Collections.emptyList(), AppText.get(R.string.ui_ce_livre_nest_pas_present_dans_cette_version_cf49a08));
        // Checked against the version's chapter list, so a chapter this version lacks produces a
        // message rather than an empty or failing query.
        if (!services.modules().chapters(moduleId, targetBook.getBookNumber()).contains(chapter))
            return new ParallelResult(descriptor, targetBook, Collections.emptyList(),
                    AppText.get(R.string.ui_ce_chapitre_nest_pas_disponible_dans_cette_version_ba94f92));
        List<Verse> verses = services.modules().chapter(moduleId, targetBook.getBookNumber(), chapter);
        List<ChapterHeading> headings = services.readerHeadings(moduleId, targetBook.getBookNumber(), chapter);
        return new ParallelResult(descriptor, targetBook, parallelBooks, chapter, verses, headings, null);
    }

    /**
     * Drops the result if the screen is stale, parallel mode was turned off, or the version
     * changed meanwhile. If deferSelectionRender postpones the render, the retry checks the
     * request number and module again before rendering the same result.
     */
    private void renderParallelChapter(ParallelResult result, int chapter) {
        if (!activity.isCurrent(generation) || !parallelEnabled
                || (result.descriptor != null && !result.descriptor.getId().equals(parallelModuleId))) return;
        int request = parallelRequest; String expectedModule = parallelModuleId;
        if (deferSelectionRender(parallelScroll,
                () -> { if (request != parallelRequest || !Objects.equals(expectedModule, parallelModuleId)) return;
                renderParallelChapter(result, chapter); })) return;
        prepareSelectionSurface(parallelScroll, result.descriptor, result.book);
        // The layout memory is keyed per version for the parallel pane. When appearance changed
        // since the last render, text will reflow, so the verse at 72dp below the current scroll
        // top is captured to be restored afterwards.
        String layoutKey = ReaderLayoutMemory.key(activity, parallelModuleId, "phone-parallel");
        boolean replacementReflow = ReaderLayoutMemory.changed(activity, layoutKey, services.appearance());
        ParallelScrollAnchor replacementAnchor = replacementReflow ? VerseScrollGeometry.capture(parallelContent,
                0, parallelScroll.getScrollY(), BibleUi.dp(activity, 72)) : null;
        parallelContent.removeAllViews();
        Integer backgroundColor = importedReaderStyle == null
                ? null : importedReaderStyle.backgroundColor(BibleUi.dark(activity));
        // Without an imported style the background color is 0, which is fully transparent.
        parallelContent.setBackgroundColor(backgroundColor == null ? 0 : backgroundColor);
        parallelDescriptor = result.descriptor;
        // The descriptor is stored before the error check, so it is recorded even when only an
        // error message is shown.
        if (result.error != null) { renderParallelError(result.error); return; }
        parallelCurrentBook = result.book;
        parallelBooks = result.books;
        ParallelChapterBlock block = buildParallelChapterBlock(result, chapter);
        addParallelChapterBlock(block, false);
        // A fresh render always starts with exactly one block, so the loaded range starts and ends
        // at that block's edge.
        parallelChapterBlocks.clear(); parallelChapterBlocks.add(block);
        parallelLoadedFrom = block.edge; parallelLoadedThrough = block.edge;
        parallelScroll.enableBibleEdges(parallelContent);
        parallelStrongAvailable = block.hasStrong; ReaderLayoutMemory.rendered(activity, layoutKey, services.appearance()); updateStrongButton();
        // Posted so scrolling happens after the new views are laid out. Priority: with sync on,
        // follow the primary pane's anchor, rewritten to this version's numbering, book and
        // chapter while keeping its verse. Otherwise use the anchor captured before a reflow.
        // Otherwise restore the saved offset, or the top after a reflow. It then checks whether
        // neighbours need loading.
        if (parallelScroll != null) parallelScroll.post(() -> {
            if (activity.parallelSyncEnabled() && activity.readerPosition() != null) {
                ParallelScrollAnchor global = currentPrimaryScrollAnchor();
                if (global != null && parallelCurrentBook != null && parallelDescriptor != null)
                    scrollParallelToAnchor(global.withReference(new VerseRef(SqliteColumns.numbering(parallelDescriptor), parallelCurrentBook.getBookNumber(), chapter, global.reference.getVerse())));
            } else if (replacementAnchor != null) scrollParallelToAnchor(replacementAnchor);
            else parallelScroll.scrollTo(0, replacementReflow ? 0 : activity.parallelScrollY());
            maybeLoadParallelAdjacentChapters(false);
        });
        // Centering target: the navigation center when sync is on. Otherwise, after a reflow where
        // no anchor could be captured, the reader position. centerOn then finds the child whose
        // tag equals that verse in this version.
        VerseRef scrollTarget = navigationCenterReference != null && activity.parallelSyncEnabled() ? navigationCenterReference
                : replacementReflow && replacementAnchor == null ? activity.readerPosition() : null;
        if (scrollTarget != null) {
            VerseRef target = new VerseRef(SqliteColumns.numbering(parallelDescriptor),
                    parallelCurrentBook.getBookNumber(), chapter, scrollTarget.getVerse());
            parallelScroll.centerOn(parallelContent, () -> {
                for (int index = 0; index < parallelContent.getChildCount(); index++) {
                    View child = parallelContent.getChildAt(index);
                    if (target.equals(child.getTag())) return child;
                }
                return null;
            }, () -> activity.isCurrent(generation), null);
        }
        updateParallelSelectionAppearance();
        selectionSurfaceRendered(parallelScroll);
        BibleUi.enter(parallelContent); refreshReaderHeaderContext(false);
        restoreThemePhoneViewport();
    }

    /**
     * Builds the views of one parallel chapter: a title of abbreviation, book name and chapter,
     * then verse rows with headings merged in by reference, plus the markups and whether any verse
     * had Strong's data.
     */
    private ParallelChapterBlock buildParallelChapterBlock(ParallelResult result, int chapter) {
        boolean hasStrong = false;
        ArrayList<View> views = new ArrayList<>();
        ArrayList<VerseMarkup> markups = new ArrayList<>();
        TextView title = BibleUi.text(activity, result.descriptor.getAbbreviation()
                + " · " + result.book.getLongName() + " " + chapter, 16, 0xFF7052FF);
        Integer titleColor = importedReaderStyle == null ? null : importedReaderStyle.chapterTitleColor(BibleUi.dark(activity));
        if (titleColor != null) title.setTextColor(titleColor);
        title.setTypeface(BibleUi.sans(activity, 600));
        title.setPadding(0, 0, 0, BibleUi.dp(activity, 10));
        views.add(title);
        boolean serif = services.appearance().isSerif();
        // Side by side, the text is 2sp smaller but never below 14sp. Example: 18sp becomes 16sp;
        // 15sp becomes 14sp.
        float verseTextSize = Math.max(14f, effectiveReaderFontSizeSp()
                - (parallelSplitHorizontal ? 2f : 0f));
        // Cursor into result.headings. The merge runs in one pass, assuming headings and verses
        // are both in reference order.
        int nextHeading = 0;
        for (Verse verse : result.verses) {
            // Headings placed at or before this verse come first.
            while (nextHeading < result.headings.size()
                    && compare(result.headings.get(nextHeading).getRef(),
                    verse.getRef()) <= 0) {
                View heading = createParallelHeading(result.headings.get(nextHeading++).getRawTitle());
                if (heading != null) views.add(heading);
            }
            ParallelVerseRow row = buildParallelVerseRow(result, chapter, verse,
                    serif, verseTextSize);
            views.add(row.row); markups.add(row.markup); hasStrong |= row.hasStrong;
        }
        // Headings that come after the last verse, or every heading when there are no verses, are
        // appended at the end.
        while (nextHeading < result.headings.size()) {
            View heading = createParallelHeading(result.headings.get(nextHeading++).getRawTitle());
            if (heading != null) views.add(heading);
        }
        // An empty chapter still shows its title and headings, followed by a short notice.
        if (result.verses.isEmpty()) views.add(BibleUi.subtitle(activity, AppText.get(R.string.ui_aucun_verset_dans_ce_chapitre_816229e)));
        // The block's edge is verse 1 of the chapter in the parallel version's own numbering.
        VerseRef edge = new VerseRef(SqliteColumns.numbering(result.descriptor), result.book.getBookNumber(), chapter, 1);
        return new ParallelChapterBlock(edge, result.book, views, hasStrong, markups);
    }

    /*
     * Renders a parallel Bible version beside the reader and keeps it paged by chapter. Verse rows get
     * optional Strong badges, imported colors and word marks, and selection and handle gestures.
     * maybeLoadParallelAdjacentChapters reads the scroll position and calls maybeLoadParallelChapter,
     * which hands a chapter load to load with success and failure callbacks.
     * applyParallelAdjacentChapter then inserts the new block, trims the window to
     * MAX_PARALLEL_CHAPTER_BLOCKS and shifts the scroll offset so visible text stays still. The
     * generation value and the request counters make late callbacks from a replaced screen or load do
     * nothing. The annotation helpers read a JSON style config and clamp each value.
     */

  /**
   * A previous chapter is requested once scrollY is within this many dp of the top; at density 2
   * that is 440 px.
   */
  private static final int CHAPTER_PRELOAD_EDGE_DP = 220;

  /**
   * A next chapter is requested once the content left below the viewport is at most this many dp.
   */
  private static final int CHAPTER_PRELOAD_APPROACH_DP = 520;

  /**
   * Content no taller than the viewport plus this margin counts as too short to scroll, so the
   * next chapter is requested at once.
   */
  private static final int MIN_FOCUSABLE_CHAPTER_SCROLL_DP = 64;

  /**
   * Cap on loaded chapter blocks; adding one beyond it drops the block at the opposite end.
   */
  private static final int MAX_PARALLEL_CHAPTER_BLOCKS = 9;

  /**
   * Strips markup down to visible text and returns null for a blank heading, so callers must skip
   * a null view. An imported heading color replaces the default color when one is set.
   */
  private View createParallelHeading(String rawText) {
    String text = SearchTextProjection.htmlVisibleText(rawText).trim();
    if (text.isEmpty()) return null;
    TextView heading = BibleUi.text(activity, text, 15, 0xFF7052FF);
    Integer imported = importedReaderStyle == null ? null
        : importedReaderStyle.headingColor(BibleUi.dark(activity));
    if (imported != null) heading.setTextColor(imported);
    heading.setTypeface(readerTypeface(true, 700));
    heading.setPadding(BibleUi.dp(activity, 2), BibleUi.dp(activity, 14), 0,
        BibleUi.dp(activity, 6));
    return heading;
  }

  /**
   * Builds one tappable verse row. The row is tagged with its VerseRef, which
   * removeParallelChapterBlock reads to drop selection rows. Text comes from the parsed markup
   * rather than the raw verse string.
   */
  private ParallelVerseRow buildParallelVerseRow(
      ParallelResult result, int chapter, Verse verse, boolean red, float size) {
    LinearLayout row = ContinuousVerseLayout.row(activity, services.appearance().isContinuousVerses());
    row.setGravity(Gravity.TOP);
    row.setTag(verse.getRef());

    TextView number = BibleUi.text(activity, Integer.toString(verse.getRef().getVerse()), 12,
        0xFF7052FF);
    Integer importedNumber = importedReaderStyle == null ? null
        : importedReaderStyle.verseNumberColor(BibleUi.dark(activity));
    if (importedNumber != null) number.setTextColor(importedNumber);
    number.setTypeface(BibleUi.sans(activity, 600));
    number.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    row.addView(number, new LinearLayout.LayoutParams(BibleUi.dp(activity, 22),
        LinearLayout.LayoutParams.WRAP_CONTENT));

    VerseMarkup markup = VerseTextParser.parse(verse.getRawText(), verse.getRef().getBookNumber(),
        result.descriptor.getMetadata());
    boolean hasStrong = !markup.getStrongNumbers().isEmpty();
    String raw = markup.getVisibleText();
    // Leading and trailing line breaks are trimmed, but rawStart stays an offset into raw. For
    // example, raw "\nIn the beginning\n" gives rawStart 1, rawEnd 17 and source indexes 1 through
    // 16.
    int rawStart = 0;
    int rawEnd = raw.length();
    while (rawStart < rawEnd && isLineBreak(raw.charAt(rawStart))) rawStart++;
    while (rawEnd > rawStart && isLineBreak(raw.charAt(rawEnd - 1))) rawEnd--;
    String visibleText = raw.substring(rawStart, rawEnd);
    // An empty verse shows a localized placeholder; sourceMap then stays empty because rawStart
    // equals rawEnd.
    String displayText = visibleText.isEmpty()
        ? AppText.get(R.string.ui_verset_vide_787c439)
        : visibleText;
    TextView text = ContinuousVerseLayout.text(activity, displayText, size, 0xFF111111,
        services.appearance().isContinuousVerses());
    Integer importedText = importedReaderStyle == null ? null
        : importedReaderStyle.verseTextColor(BibleUi.dark(activity));
    if (importedText != null) text.setTextColor(importedText);
    text.setGravity(Gravity.TOP);
    text.setPadding(BibleUi.dp(activity, 5), BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3));
    text.setLineSpacing(BibleUi.dp(activity, 2), 1f);
    text.setTypeface(readerTypeface(red, 400));
    CharSequence rendered;
    ArrayList<StrongBadge> badges = new ArrayList<>();
    // Maps each rendered character back to its index in the raw visible text.
    ArrayList<Integer> sourceMap = new ArrayList<>();
    // Badges are built only when Strong display is on and the verse has Strong numbers;
    // textWithStrongBadges fills badges and sourceMap with the inserted badge text accounted for.
    if (services.appearance().isStrongDisplayEnabled() && hasStrong) {
      rendered = textWithStrongBadges(markup, size, badges, rawStart, rawEnd, sourceMap, verse.getRef(),
          result.descriptor.getId());
    } else {
      rendered = visibleText;
      for (int index = rawStart; index < rawEnd; index++) sourceMap.add(index);
    }
    // Copies the boxed index list into the int array the selection gesture takes.
    int[] map = new int[sourceMap.size()];
    for (int index = 0; index < map.length; index++) map[index] = sourceMap.get(index);
    // Set as SPANNABLE so spans can be added to the text afterwards, as ImportedWordMarkRenderer
    // does below.
    text.setText(rendered, TextView.BufferType.SPANNABLE);
    // The first callback selects the verse with the long-press flag; the second only switches the
    // book context.
    attachTextSelectionGesture(text, badges, raw, map, verse.getRef(), verse.getRef(),
        () -> {
          activatePhoneParallelBookContext(verse.getRef());
          selectVerseAtView(text, verse.getRef(), true);
        },
        () -> activatePhoneParallelBookContext(verse.getRef()));
    text.setOnClickListener(value -> {
      activatePhoneParallelBookContext(verse.getRef());
      selectVerseAtView(value, verse.getRef(), false);
    });
    row.addView(text, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    row.setContentDescription(result.book.getLongName() + " " + chapter + ":"
        + verse.getRef().getVerse() + AppText.get(R.string.ui_version_parallele_9f96f74));
    // Returning false lets the click and long-click listeners still run; ACTION_DOWN only updates
    // the book context first.
    row.setOnTouchListener((value, event) -> {
      if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
        activatePhoneParallelBookContext(verse.getRef());
      }
      return false;
    });
    row.setOnClickListener(value -> {
      activatePhoneParallelBookContext(verse.getRef());
      selectVerseAtView(value, verse.getRef(), false);
    });
    row.setOnLongClickListener(value -> {
      activatePhoneParallelBookContext(verse.getRef());
      selectVerseAtView(value, verse.getRef(), true);
      return true;
    });
    BibleUi.pressAnimation(row);
    // Word marks are matched against the trimmed visibleText, while the selection row below gets
    // the untrimmed raw, which the source map indexes.
    ImportedWordMarkRenderer.apply(text, visibleText,
        ImportedWordMarkRenderer.forVerse(importedWordMarks, verse.getRef()),
        result.descriptor.getAbbreviation(), verse.getRef());
    registerSelectionRow(parallelScroll, verse.getRef(), row, text, raw);
    attachParallelVerseHandle(number, verse.getRef());
    attachVerseHandleGesture(row, verse.getRef());
    return new ParallelVerseRow(row, hasStrong, markup);
  }

  /**
   * A previous chapter is considered only when the caller says it may be nearby and scrollY is
   * within the edge. A next chapter is considered when the remaining content is short or the
   * content is too short to scroll.
   */
  private void maybeLoadParallelAdjacentChapters(boolean previousChapterNearby) {
    if (!parallelEnabled || parallelScroll == null || parallelContent == null
        || parallelChapterBlocks.isEmpty()) return;
    int scrollY = parallelScroll.getScrollY();
    if (previousChapterNearby && scrollY <= BibleUi.dp(activity, CHAPTER_PRELOAD_EDGE_DP)) {
      maybeLoadParallelChapter(-1);
    }
    View child = parallelScroll.getChildAt(0);
    int viewportHeight = parallelScroll.getHeight();
    if (child == null || viewportHeight <= 0) return;
    // Example: content 5000 px, scrollY 3800, viewport 800 leaves 400 px; at density 2 the 520 dp
    // threshold is 1040 px, so the next chapter loads.
    int remaining = child.getHeight() - parallelScroll.getScrollY() - viewportHeight;
    // Example at density 2: viewport 800 plus 128 px gives 928, so content of 900 px counts as too
    // short.
    boolean chapterTooShortToFocus = child.getHeight() <= viewportHeight
        + BibleUi.dp(activity, MIN_FOCUSABLE_CHAPTER_SCROLL_DP);
    if ((chapterTooShortToFocus || remaining <= BibleUi.dp(activity, CHAPTER_PRELOAD_APPROACH_DP))) {
      maybeLoadParallelChapter(1);
    }
  }

  /**
   * Starts at most one load per direction. The reached flags stop requests past the first or last
   * chapter, and the anchor is the edge of the loaded range on that side.
   */
  private void maybeLoadParallelChapter(int direction) {
    if (!parallelEnabled || parallelModuleId == null || parallelDescriptor == null
        || parallelBooks.isEmpty() || parallelChapterBlocks.isEmpty()) return;
    boolean previous = direction < 0;
    if (previous ? loadingParallelPrevious || reachedParallelBeginning
        : loadingParallelNext || reachedParallelEnd) return;
    VerseRef anchor = previous ? parallelLoadedFrom : parallelLoadedThrough;
    if (anchor == null) return;
    if (previous) loadingParallelPrevious = true; else loadingParallelNext = true;
    // Snapshot of the request number so a result is dropped if the whole parallel view is reloaded
    // in the meantime.
    int sourceRequest = parallelRequest;
    int transitionRequest = previous ? ++parallelPreviousRequest : ++parallelNextRequest;
    // Module and book list are captured locally so the load uses the values from this call even if
    // the fields change.
    String moduleId = parallelModuleId;
    List<Book> books = parallelBooks;
    load(() -> {
          VerseRef adjacent = adjacentReference(moduleId, anchor, direction, books);
          // Null means there is no adjacent chapter; applyParallelAdjacentChapter then sets the
          // matching reached flag.
          if (adjacent == null) return null;
          ModuleDescriptor module = services.catalog().get(moduleId);
          if (module == null || !module.isActive() || module.getType() != ModuleType.BIBLE) {
            throw new IOException(AppText.get(R.string.ui_cette_version_nest_plus_disponible_301e487));
          }
          Book book = findBook(books, adjacent.getBookNumber());
          if (book == null) {
            throw new IOException(AppText
                .get(R.string.ui_le_livre_suivant_nest_pas_disponible_dans_cette_version_74f52a8));
          }
          ChapterPage page = loadChapterPage(moduleId, adjacent);
          return new ParallelResult(module, book, books, page.ref.getChapter(), page.verses,
              page.headings, null);
        },
        result -> applyParallelAdjacentChapter(result, anchor, direction, sourceRequest,
            transitionRequest, moduleId),
        ignored -> {
          // A stale failure is ignored and leaves the loading flag alone. Otherwise the flag is
          // cleared, and feedback is shown only when the failure key differs from the last one.
          if (!activity.isCurrent(generation) || sourceRequest != parallelRequest
              || !moduleId.equals(parallelModuleId)) return;
          if (previous) loadingParallelPrevious = false;
          else loadingParallelNext = false;
          String failureKey = moduleId + '|' + anchor.getBookNumber() + '|' + anchor.getChapter()
              + '|' + direction;
          if (!failureKey.equals(lastParallelLoadFailureKey)) {
            lastParallelLoadFailureKey = failureKey;
            activity.feedback(previous
                ? AppText.get(R.string.ui_le_chapitre_precedent_na_pas_pu_etre_charge_c6643a4)
                : AppText.get(R.string.ui_le_chapitre_suivant_na_pas_pu_etre_charge_a356241));
          }
        });
  }

  /**
   * Applies a loaded chapter only if the screen, request numbers, enabled state and module all
   * still match. A stale result returns without clearing the loading flag, which then belongs to
   * the newer request.
   */
  private void applyParallelAdjacentChapter(ParallelResult result, VerseRef anchor, int direction,
      int sourceRequest, int transitionRequest, String moduleId) {
    if (!activity.isCurrent(generation) || sourceRequest != parallelRequest
        || transitionRequest != (direction < 0 ? parallelPreviousRequest : parallelNextRequest)
        || !parallelEnabled || !moduleId.equals(parallelModuleId)) {
      return;
    }
    // The anchor has moved, for example because trimming changed the edge, so the result no longer
    // fits and is dropped.
    if (direction < 0 ? !anchor.equals(parallelLoadedFrom) : !anchor.equals(parallelLoadedThrough)) {
      if (direction < 0) loadingParallelPrevious = false; else loadingParallelNext = false;
      return;
    }
    // A deferred render calls this method again later with the same arguments; it returns before
    // the flag reset, so the loading flag stays set until then.
    if (result != null && deferSelectionRender(parallelScroll, () -> applyParallelAdjacentChapter(result,
        anchor, direction, sourceRequest, transitionRequest, moduleId))) return;
    if (direction < 0) loadingParallelPrevious = false; else loadingParallelNext = false;
    if (result == null) {
      if (direction < 0) reachedParallelBeginning = true; else reachedParallelEnd = true;
      return;
    }
    // A success clears the failure key so a later failure at the same spot is reported again.
    lastParallelLoadFailureKey = null;
    ParallelChapterBlock block = buildParallelChapterBlock(result, result.chapter());
    // Fling is stopped before any scroll correction, which is needed when prepending or when a
    // block may be trimmed.
    if (direction < 0 || parallelChapterBlocks.size() >= MAX_PARALLEL_CHAPTER_BLOCKS) {
      parallelScroll.stopFlingBeforeRebase();
    }
    // Captured before any insert so the posted correction can add or subtract the changed height.
    int originalY = parallelScroll.getScrollY();
    if (direction < 0) {
      addParallelChapterBlock(block, true);
      parallelChapterBlocks.add(0, block);
      parallelLoadedFrom = block.edge;
      if (parallelChapterBlocks.size() > MAX_PARALLEL_CHAPTER_BLOCKS) {
        ParallelChapterBlock trailing = parallelChapterBlocks.remove(parallelChapterBlocks.size() - 1);
        removeParallelChapterBlock(trailing);
        parallelLoadedThrough = parallelChapterBlocks.get(parallelChapterBlocks.size() - 1).edge;
        // The trimmed end can now be loaded again, so its reached flag is cleared.
        reachedParallelEnd = false;
      }
      // Posted so the new block is laid out first. Example: originalY 200 plus a 1500 px block
      // gives 1700, keeping the same text on screen.
      parallelScroll.post(() -> {
        if (!activity.isCurrent(generation) || sourceRequest != parallelRequest) return;
        parallelScroll.scrollTo(0, originalY + block.measuredHeight());
        maybeLoadParallelAdjacentChapters(true);
      });
    } else {
      addParallelChapterBlock(block, false);
      parallelChapterBlocks.add(block);
      parallelLoadedThrough = block.edge;
      if (parallelChapterBlocks.size() > MAX_PARALLEL_CHAPTER_BLOCKS) {
        ParallelChapterBlock leading = parallelChapterBlocks.remove(0);
        // Height is read before removal; the correction then scrolls up by it, clamped at 0. For
        // example, 3000 minus 1200 gives 1800.
        int leadingHeight = leading.measuredHeight();
        removeParallelChapterBlock(leading);
        parallelLoadedFrom = parallelChapterBlocks.get(0).edge;
        reachedParallelBeginning = false;
        parallelScroll.post(() -> {
          if (!activity.isCurrent(generation) || sourceRequest != parallelRequest) return;
          parallelScroll.scrollTo(0, Math.max(0, originalY - leadingHeight));
          maybeLoadParallelAdjacentChapters(false);
        });
      } else {
        parallelScroll.post(() -> {
          if (activity.isCurrent(generation) && sourceRequest == parallelRequest) {
            maybeLoadParallelAdjacentChapters(false);
          }
        });
      }
    }
    // Once any block has Strong numbers the button is enabled; this method never clears the flag.
    if (block.hasStrong) {
      parallelStrongAvailable = true;
      updateStrongButton();
    }
    updateParallelSelectionAppearance();
    selectionSurfaceRendered(parallelScroll);
  }

  /**
   * Keeps the block's child order at either end by raising the insertion index after each add.
   */
  private void addParallelChapterBlock(ParallelChapterBlock block, boolean before) {
    int insertionIndex = before ? 0 : parallelContent.getChildCount();
    for (View child : block.children) {
      parallelContent.addView(child, insertionIndex);
      insertionIndex += 1;
    }
  }

  /**
   * Verse rows, recognized by their VerseRef tag, are dropped from the selection map. Views are
   * removed only if they are still children of parallelContent.
   */
  private void removeParallelChapterBlock(ParallelChapterBlock block) {
    SelectionSurface surface = selectionSurfaces.get(parallelScroll);
    for (View child : block.children) {
      if (child.getTag() instanceof VerseRef && surface != null) {
        surface.rows.remove((VerseRef) child.getTag());
      }
      ViewParent parent = child.getParent();
      if (parent == parallelContent) parallelContent.removeView(child);
    }
  }

  /**
   * When no verse is given, the reference comes from the content at the current scroll position
   * with a 72 dp offset. An unknown reference or a book missing from parallelBooks leaves the
   * context unchanged.
   */
  private void updatePhoneParallelBookContext(VerseRef visibleVerse) {
    VerseRef reference = visibleVerse;
    if (reference == null && parallelContent != null && parallelScroll != null) {
      ParallelScrollAnchor anchor = VerseScrollGeometry.capture(parallelContent, 0,
          parallelScroll.getScrollY(), BibleUi.dp(activity, 72));
      reference = anchor == null ? null : anchor.reference;
    }
    if (reference == null) return;
    Book visibleBook = findBook(parallelBooks, reference.getBookNumber());
    if (visibleBook == null) return;
    parallelCurrentBook = visibleBook;
    SelectionSurface surface = selectionSurfaces.get(parallelScroll);
    if (surface != null) surface.book = visibleBook;
  }

  private void activatePhoneParallelBookContext(VerseRef visibleVerse) {
    updatePhoneParallelBookContext(visibleVerse);
    activatePhoneParallelHeader();
  }

  /**
   * Clears selection state and Strong availability before replacing all content with the message.
   */
  private void renderParallelError(String message) {
    if (parallelContent == null) return;
    unregisterSelectionSurface(parallelScroll);
    parallelStrongAvailable = false;
    updateStrongButton();
    parallelContent.removeAllViews();
    parallelContent.addView(BibleUi.subtitle(activity, message));
  }

  /**
   * Case-insensitive match; false when either value is null, including when both are.
   */
  private static boolean sameName(String first, String second) {
    return first != null && second != null && first.equalsIgnoreCase(second);
  }

  /**
   * A color string that fails to parse falls back to the accent color.
   */
  private int annotationColor(VerseAnnotation annotation) {
    try { return BibleUi.themedSurface(activity, Color.parseColor(annotation.getColor())); }
    catch (RuntimeException invalid) { return BibleUi.accent(activity); }
  }

  /**
   * Without a style config the themed color is returned unchanged. Otherwise the opacity percent
   * becomes alpha; for example, 50 gives 50 * 255 / 100 = 127.
   */
  private int annotationFillColor(VerseAnnotation annotation) {
    if (annotation.getStyleConfig() == null) return annotationColor(annotation);
    int base = annotationColor(annotation);
    int percent = Math.max(20, Math.min(100, annotationOpacity(annotation)));
    return Color.argb(percent * 255 / 100, Color.red(base), Color.green(base), Color.blue(base));
  }

  /**
   * Clamped to 20 through 100 with a default of 100; any parse failure also yields 100.
   */
  private int annotationOpacity(VerseAnnotation annotation) {
    try {
      return Math.max(20, Math.min(100,
          new JSONObject(annotation.getStyleConfig()).optInt("opacity", 100)));
    } catch (Exception ignored) {
      return 100;
    }
  }

  /**
   * Clamped to 1 through 6 with a default of 2, so a value of 10 gives 6.
   */
  private float annotationThickness(VerseAnnotation annotation) {
    try {
      return (float) Math.max(1, Math.min(6,
          new JSONObject(annotation.getStyleConfig()).optDouble("thickness", 2)));
    } catch (Exception ignored) {
      return 2f;
    }
  }

  /**
   * Only exact uppercase DOTTED or DASHED pass through; anything else, including a parse failure,
   * gives SOLID.
   */
  private String annotationPattern(VerseAnnotation annotation) {
    try {
      String pattern = new JSONObject(annotation.getStyleConfig()).optString("pattern", "SOLID");
      return "DOTTED".equals(pattern) || "DASHED".equals(pattern) ? pattern : "SOLID";
    } catch (Exception ignored) {
      return "SOLID";
    }
  }

    /*
     * Keeps the reader's verse selection and verse annotations in step across the main reader scroll
     * view and any parallel scroll views, each tracked as a SelectionSurface keyed by its scroll view.
     * Loaded chapters are held as ChapterPage objects, and their annotations are merged, sorted and
     * handed out per chapter, with a per-chapter cache for lookups. Callers must run
     * prepareSelectionSurface for a scroll view before its rows are passed to registerSelectionRow.
     * Parallel surfaces fetch their own annotations in the background, and a request counter plus the
     * activity generation drop stale results. A verse tap or handle gesture first binds the tapped
     * surface, which clears any selection held on another surface. It then updates anchor, focus or
     * the individual verse set, records the position, repaints rows and places the selection toolbar.
     */

    /**
     * Packs numbering ordinal, book and chapter into one long: ordinal from bit 56, book from bit
     * 28, and chapter in the low 28 bits. For example, ordinal 1, book 40, chapter 5 gives
     * (1<<56)|(40<<28)|5. Chapter bits above 28 are masked off.
     */
    private static long annotationChapterKey(VerseRef reference) {
        return ((long) reference.getNumbering().ordinal() << 56)
                | ((long) reference.getBookNumber() << 28)
                | (reference.getChapter() & 0xFFFFFFFL);
    }

    /**
     * Builds a hollow oval for a CIRCLE annotation on a verse number. The stroke width comes from
     * annotationThickness, converted to pixels through BibleUi.dp.
     */
    private Drawable annotationCircle(VerseAnnotation annotation) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.TRANSPARENT);
        circle.setStroke(BibleUi.dp(activity, annotationThickness(annotation)), annotationColor(annotation));
        return circle;
    }

    /**
     * Rebuilds the screen-wide annotation list from all loaded chapters. Annotations are
     * deduplicated by id, so one spanning two loaded chapters appears once, and the last page's
     * copy wins.
     */
    private void mergeLoadedChapterMetadata() {
        Map<String, VerseAnnotation> merged = new LinkedHashMap<>();
        List<JSONObject> words = new ArrayList<>();
        for (ChapterPage page : loadedChapters) {
            for (VerseAnnotation a : page.annotations) merged.put(a.getId(), a);
            words.addAll(page.wordMarks);
        }
        List<VerseAnnotation> list = new ArrayList<>(merged.values());
        // Gives a stable order: module id with null first, then type name, then id. An annotation
        // with no module id therefore comes before any with one.
        list.sort(Comparator.comparing(VerseAnnotation::getModuleId,Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(a->a.getType().name()).thenComparing(VerseAnnotation::getId));
        replaceAnnotations(list);
        importedWordMarks = words;
        // The main scroll's surface shares the same list, so its rows see the merged annotations.
        SelectionSurface surface = selectionSurfaces.get(readerScroll);
        if (surface != null) surface.annotations = annotations;
    }

    /**
     * A null argument becomes an empty list. Each loaded page is given the annotations whose start
     * lies in the page's numbering and book and whose chapter span covers the page's chapter. The
     * cache is cleared so annotationsFor rebuilds from the new list.
     */
    private void replaceAnnotations(List<VerseAnnotation> loaded) {
        annotations = loaded == null ? Collections.<VerseAnnotation>emptyList() : loaded;
        annotationChapters.clear();
        for (ChapterPage page : loadedChapters) {
            List<VerseAnnotation> chapterAnnotations = new ArrayList<>();
            for (VerseAnnotation annotation : annotations) {
                VerseRef s = annotation.getRange().getStart();
                VerseRef e = annotation.getRange().getEnd();
                if (s.getNumbering() == page.ref.getNumbering()
                        && s.getBookNumber() == page.ref.getBookNumber()
                        && s.getChapter() <= page.ref.getChapter()
                        && e.getChapter() >= page.ref.getChapter()) chapterAnnotations.add(annotation);
            }
            page.annotations = chapterAnnotations;
        }
    }

    /**
     * Two stages. First the annotations whose start and end share the reference's numbering and
     * book and whose chapters cover it are cached under the chapter key. Then that subset is
     * narrowed to ranges containing the exact verse. For an annotation 3:16–4:2, reference 4:1
     * passes both stages, while 4:5 passes the chapter stage but fails the end comparison. The
     * result is a fresh list on every call.
     */
    private List<VerseAnnotation> annotationsFor(VerseRef reference) {
        if (reference == null) return Collections.emptyList();
        long key = annotationChapterKey(reference);
        List<VerseAnnotation> chapterAnnotations = annotationChapters.get(key);
        if (chapterAnnotations == null) {
            chapterAnnotations = new ArrayList<>();
            for (VerseAnnotation annotation : annotations) {
                VerseRef s = annotation.getRange().getStart();
                VerseRef e = annotation.getRange().getEnd();
                if (s.getNumbering() == reference.getNumbering() && e.getNumbering() == reference.getNumbering()
                        && s.getBookNumber() == reference.getBookNumber() && e.getBookNumber() == reference.getBookNumber()
                        && s.getChapter() <= reference.getChapter() && e.getChapter() >= reference.getChapter()) chapterAnnotations.add(annotation);
            }
            annotationChapters.put(key, chapterAnnotations);
        }
        List<VerseAnnotation> result = new ArrayList<>();
        for (VerseAnnotation annotation : chapterAnnotations)
            if (compare(annotation.getRange().getStart(), reference) <= 0
                    && compare(reference, annotation.getRange().getEnd()) <= 0) result.add(annotation);
        return result;
    }

    /**
     * Selection from the main reader. Binding to the main surface first clears a selection held on
     * a parallel surface.
     */
    private void chooseVerse(VerseRef reference, boolean extend) {
        bindSelectionSurface(selectionSurfaces.get(readerScroll));
        chooseSelectedVerse(reference, extend);
    }

    /**
     * Picks one of several paths from the current state and the extend flag, which is set by the
     * handle gesture rather than a plain tap.
     */
    private void chooseSelectedVerse(VerseRef reference, boolean extend) {
        boolean visible = selectionVisible;
        if (visible && !extend && wordSelection == null) {
            // A plain tap on a shown verse selection toggles single verses in and out of it.
            if (!sameSelectionBook(selectionAnchor, reference)) {
                activity.feedback(AppText.get(R.string.ui_la_selection_de_plusieurs_versets_doit_rester_dans_le_meme_42ba2d9));
                return;
            }
            // Before the first toggle, seeds the set with every shown row inside the current
            // range. Falls back to the anchor when no such row is on screen.
            if (individuallySelectedVerses.isEmpty()) {
                SelectionSurface surface = selectionSurface;
                if (surface != null) {
                    for (SelectionRow row : surface.rows.values()) {
                        if (isInSelectedRange(row.reference)) individuallySelectedVerses.add(row.reference);
                    }
                }
                if (individuallySelectedVerses.isEmpty()) individuallySelectedVerses.add(selectionAnchor);
            }
            // add returns false when the verse is already present, so a second tap on a verse
            // removes it. Removing the last one ends the selection.
            if (!individuallySelectedVerses.add(reference)) individuallySelectedVerses.remove(reference);
            if (individuallySelectedVerses.isEmpty()) {
                clearVerseSelection();
                return;
            }
            selectionVisible = true;
            selectionMode = false;
            updateVerseSelectionVisuals();
            placeSelectionToolbar(reference, true);
            return;
        }
        // Extending to a verse already inside an active range changes nothing.
        if (visible && isInSelectedRange(reference) && extend && selectionMode) return;
        // Every remaining path drops any word selection and individual verse set before moving the
        // range.
        clearWordSelectionHighlight();
        wordSelection = null;
        individuallySelectedVerses.clear();
        boolean stillVisible = selectionVisible;
        // Four cases: a range being extended moves its focus. Extend on a single-verse selection
        // switches to range mode. Extend with nothing shown starts a range at this verse. A plain
        // tap starts a single-verse selection.
        if (stillVisible && selectionMode) {
            if (!sameSelectionBook(selectionAnchor, reference)) {
                activity.feedback(AppText.get(R.string.ui_la_selection_de_plusieurs_versets_doit_rester_dans_le_meme_42ba2d9));
                return;
            }
            selectionFocus = reference;
        } else if (extend && stillVisible) {
            if (!sameSelectionBook(selectionAnchor, reference)) {
                activity.feedback(AppText.get(R.string.ui_la_selection_de_plusieurs_versets_doit_rester_dans_le_meme_42ba2d9));
                return;
            }
            selectionMode = true;
            selectionFocus = reference;
        } else if (extend) {
            selectionVisible = true;
            selectionMode = true;
            selectionAnchor = reference;
            selectionFocus = reference;
        } else {
            selectionVisible = true;
            selectionMode = false;
            selectionAnchor = reference;
            selectionFocus = reference;
        }
        // Recording comes before repainting so the saved position and tab title match the verse
        // the toolbar is placed on.
        recordSelectionPosition(reference);
        updateVerseSelectionVisuals();
        placeSelectionToolbar(reference, true);
        updateParallelSelectionAppearance();
    }

    /**
     * Entry point for taps on parallel rows. The owning surface is found by walking up the view
     * tree, and taps from a stale generation or an unregistered scroll view are ignored.
     */
    private void selectVerseAtView(View view, VerseRef reference, boolean extend) {
        if (!activity.isCurrent(generation)) return;
        SelectionSurface surface = surfaceForView(view);
        if (surface == null) return;
        bindSelectionSurface(surface);
        chooseSelectedVerse(reference, extend);
    }

    /**
     * Must run before rows of this scroll view are registered. It does nothing unless the scroll
     * view's parent is a ReaderSelectionHost, which becomes the surface's host.
     */
    void prepareSelectionSurface(BibleReaderScrollView scroll,
                                        ModuleDescriptor descriptor,
                                        Book book) {
        if (scroll == null || descriptor == null
                || !(scroll.getParent() instanceof ReaderSelectionHost)) return;
        SelectionSurface surface = selectionSurfaces.get(scroll);
        if (surface == null) {
            surface = new SelectionSurface(scroll,
                    (ReaderSelectionHost) scroll.getParent());
            selectionSurfaces.put(scroll, surface);
        }
        boolean sameModule = descriptor.getId().equals(surface.moduleId);
        // A module change on the bound surface clears its selection. The toolbar is removed in
        // either case because the rows are cleared below and registered again.
        if (!sameModule && selectionSurface == surface) clearVerseSelection();
        if (selectionSurface == surface) removeSelectionToolbar();
        surface.moduleId = descriptor.getId();
        surface.descriptor = descriptor;
        surface.book = book;
        surface.rows.clear();
        // The main scroll shares the screen's annotation list and never loads its own.
        if (scroll == readerScroll) {
            surface.annotations = annotations;
            return;
        }
        // A new module discards the old annotations. The counter bump makes any in-flight load for
        // the old module stale.
        if (!sameModule) {
            surface.annotations = Collections.emptyList();
            surface.annotationsLoaded = false;
            surface.loadingAnnotations = false;
            surface.annotationRequest++;
        }
        // For an unchanged module this returns at once when annotations are already loaded or
        // loading.
        loadSurfaceAnnotations(surface);
    }

    /**
     * Starts at most one load per surface. The request number is taken after incrementing, so only
     * the newest load can match.
     */
    private void loadSurfaceAnnotations(SelectionSurface surface) {
        if (surface.annotationsLoaded || surface.loadingAnnotations) return;
        surface.loadingAnnotations = true;
        String moduleId = surface.moduleId;
        int request = ++surface.annotationRequest;
        services.executeIfCurrent(
                () -> activity.isCurrent(generation) && request == surface.annotationRequest,
                () -> services.personal().annotations(null, moduleId),
                loaded -> {
                    // Checked again on delivery because the surface may have been unregistered,
                    // replaced for the same scroll view, or switched to another module in the
                    // meantime.
                    if (!activity.isCurrent(generation)
                            || selectionSurfaces.get(surface.scroll) != surface
                            || request != surface.annotationRequest
                            || !moduleId.equals(surface.moduleId)) return;
                    surface.loadingAnnotations = false;
                    surface.annotationsLoaded = true;
                    surface.annotations = loaded;
                    // Rows registered while loading get annotation visuals now, then the selection
                    // paint is refreshed.
                    for (SelectionRow row : surface.rows.values()) applySelectionRowAnnotations(surface, row);
                    updateVerseSelectionVisuals();
                },
                error -> {
                    // annotationsLoaded stays false after an error, so the next
                    // prepareSelectionSurface for the same module starts another load.
                    if (request == surface.annotationRequest) surface.loadingAnnotations = false;
                });
    }

    /**
     * Called as each verse row is built. Rows of a scroll view without a prepared surface are
     * ignored. A later row for the same verse replaces the earlier one.
     */
    void registerSelectionRow(BibleReaderScrollView scroll,
                                     VerseRef reference,
                                     LinearLayout row,
                                     TextView text,
                                     String baseText) {
        SelectionSurface surface = selectionSurfaces.get(scroll);
        if (surface == null) return;
        SelectionRow selectionRow = new SelectionRow(reference, row, text, baseText);
        surface.rows.put(reference, selectionRow);
        if (crossReferenceIndicators != null) {
            crossReferenceIndicators.attach(row, surface.moduleId, reference);
        }
        applySelectionRowAnnotations(surface, selectionRow);
        // A re-rendered row that holds the current word selection gets the selection moved onto
        // its new TextView and its highlight painted again.
        if (wordSelection != null && selectionSurface == surface
                && reference.equals(wordSelection.reference)) {
            wordSelection.attach(text, baseText, selectionTextMappings.get(text));
            applyWordSelectionHighlight(wordSelection);
        }
    }

    /**
     * Removing the row that holds the focus of the bound surface's selection ends that selection.
     */
    void forgetSelectionRows(BibleReaderScrollView scroll,
                                    List<Verse> verses) {
        SelectionSurface surface = selectionSurfaces.get(scroll);
        if (surface == null) return;
        for (Verse verse : verses) {
            if (selectionSurface == surface && verse.getRef().equals(selectionFocus)) {
                clearVerseSelection();
            }
            surface.rows.remove(verse.getRef());
        }
    }

    /** Makes a parallel verse selectable by tap and by the verse handle gesture. */
    void attachParallelVerseHandle(View row, VerseRef reference) {
        row.setOnClickListener(ignored -> selectVerseAtView(ignored, reference, false));
        attachVerseHandleGesture(row, reference);
    }

    /**
     * Returns true when the caller must hold back a render because a selection gesture is in
     * progress on this same scroll view. Only the latest deferred render is kept.
     */
    boolean deferSelectionRender(BibleReaderScrollView scroll,
                                        Runnable pendingRender) {
        if (!selectionGestureInProgress || selectionSurface == null
                || selectionSurface.scroll != scroll) return false;
        selectionSurface.pendingRender = pendingRender;
        return true;
    }

    /**
     * The counter bump makes any pending annotation load for this surface stale.
     */
    void unregisterSelectionSurface(BibleReaderScrollView scroll) {
        SelectionSurface surface = selectionSurfaces.remove(scroll);
        if (surface != null) surface.annotationRequest++;
        if (selectionSurface == surface) {
            clearVerseSelection();
            selectionSurface = null;
        }
    }

    /**
     * The toolbar is placed in a posted task so it runs after the new layout, and only if the
     * selection is still shown on this surface with no gesture in progress.
     */
    void selectionSurfaceRendered(BibleReaderScrollView scroll) {
        SelectionSurface surface = selectionSurfaces.get(scroll);
        if (scroll == null || surface == null) return;
        scroll.post(() -> {
            if (!activity.isCurrent(generation) || selectionSurface != surface
                    || !selectionVisible || selectionGestureInProgress) return;
            VerseRef target = selectionFocus;
            if (target != null) placeSelectionToolbar(target, false);
        });
    }

    /**
     * Returns the surface of the nearest BibleReaderScrollView ancestor, or null when there is
     * none or it has no surface.
     */
    private SelectionSurface surfaceForView(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        while (parent != null) {
            if (parent instanceof BibleReaderScrollView) {
                return selectionSurfaces.get((BibleReaderScrollView) parent);
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Switching surfaces always clears the old selection first, so at most one surface holds a
     * selection.
     */
    private void bindSelectionSurface(SelectionSurface surface) {
        if (surface == null || surface == selectionSurface) return;
        clearVerseSelection();
        selectionSurface = surface;
    }

    /**
     * Falls back to the reader's module when no surface is bound.
     */
    private String selectionModuleId() {
        return selectionSurface == null ? moduleId : selectionSurface.moduleId;
    }

    /**
     * Parallel surfaces save the position for their own module in the background and ignore the
     * result. Only the main reader updates position and the workspace tab title.
     */
    private void recordSelectionPosition(VerseRef target) {
        if (selectionSurface != null && selectionSurface.scroll != readerScroll) {
            String targetModuleId = selectionModuleId();
            services.execute(() -> { services.positions().save(targetModuleId, target); return null; }, ignored -> {}, error -> {});
            return;
        }
        position = target;
        savePosition(target);
        Book book = findBook(books, target.getBookNumber());
        if (currentDescriptor != null) activity.updateActiveWorkspaceTabTitle(currentDescriptor.getAbbreviation(), book == null ? null : book.getShortName(), target.getChapter(), target.getVerse());
    }

    /**
     * row.selected is a Boolean: null forces a repaint, otherwise an unchanged state returns
     * early. Rows are never shown as range-selected while a word selection exists. The selection
     * background is built once per row and reused.
     */
    private void paintSelectionRow(SelectionSurface surface,
                                          SelectionRow row) {
        boolean selected = selectionSurface == surface && selectionVisible
                && wordSelection == null && isInSelectedRange(row.reference);
        if (selected) paintedSelectionRows.add(row);
        if (row.selected != null && row.selected == selected) return;
        row.selected = selected;
        if (selected && row.selectionBackground == null) {
            row.selectionBackground = BibleUi.rounded(activity,
                    -1778177, 12.0F);
        }
        row.text.setBackground(selected ? row.selectionBackground : row.normalBackground);
    }

    /**
     * Annotations on this surface whose range, within the same selection book, contains the verse.
     */
    private List<VerseAnnotation> matchingSurfaceAnnotations(
            SelectionSurface surface, VerseRef reference) {
        List<VerseAnnotation> result = new ArrayList<>();
        for (VerseAnnotation annotation : surface.annotations) {
            VerseRef start = annotation.getRange().getStart();
            VerseRef end = annotation.getRange().getEnd();
            if (sameSelectionBook(start, reference)
                    && compare(start, reference) <= 0
                    && compare(reference, end) <= 0) result.add(annotation);
        }
        return result;
    }

    /**
     * Rebuilds the theme dots view only when the text key built from the dots changes, so rows
     * registered again with the same themes keep their view.
     */
    private void applySelectionRowAnnotations(SelectionSurface surface,
                                                     SelectionRow row) {
        List<ThemeDot> themes = themeDotsFor(row.reference,
                matchingSurfaceAnnotations(surface, row.reference));
        StringBuilder themeKey = new StringBuilder();
        for (ThemeDot theme : themes) {
            themeKey.append(theme.id).append('|').append(theme.name).append('|')
                    .append(theme.color).append('|').append(theme.subtitle).append('\n');
        }
        if (!themeKey.toString().equals(row.themeKey)) {
            row.themeKey = themeKey.toString();
            if (crossReferenceIndicators != null) crossReferenceIndicators.updateThemes(row.row, buildThemeDotsView(themes));
        }
        VerseAnnotation highlight = null;
        VerseAnnotation underline = null;
        VerseAnnotation circle = null;
        // When several annotations of one type cover the verse, the last one in
        // surface.annotations wins.
        for (VerseAnnotation annotation : surface.annotations) {
            VerseRef start = annotation.getRange().getStart();
            VerseRef end = annotation.getRange().getEnd();
            if (!sameSelectionBook(start, row.reference)
                    || compare(start, row.reference) > 0
                    || compare(row.reference, end) > 0) continue;
            if (annotation.getType() == VerseAnnotation.Type.HIGHLIGHT) highlight = annotation;
            else if (annotation.getType() == VerseAnnotation.Type.UNDERLINE) underline = annotation;
            else if (annotation.getType() == VerseAnnotation.Type.CIRCLE) circle = annotation;
        }
        // A highlight replaces the row's plain background. That choice becomes the unselected
        // background used by paintSelectionRow.
        row.normalBackground = highlight == null
                ? row.background : BibleUi.rounded(activity,
                annotationFillColor(highlight), 12.0F);
        Drawable foreground = row.foreground;
        // The underline is layered first, so any existing foreground draws on top of it.
        if (underline != null) {
            VerseUnderlineDrawable drawable = new VerseUnderlineDrawable(activity,
                    annotationColor(underline), annotationThickness(underline),
                    annotationPattern(underline), row.text);
            foreground = foreground == null ? drawable
                    : new LayerDrawable(new Drawable[] { drawable, foreground });
        }
        row.text.setForeground(foreground);
        if (row.number != null) {
            row.number.setBackground(circle == null
                    ? row.numberBackground : annotationCircle(circle));
        }
        // Resetting to null forces paintSelectionRow to apply the background again, since
        // normalBackground may have just changed.
        row.selected = null;
        paintSelectionRow(surface, row);
    }

    /**
     * Maps a verse from a parallel module to the main reader's book list, keeping chapter and
     * verse. The book is found by number first, then by long or short name among present books.
     * Returns null when there is no main position, the numberings differ, or no present book
     * matches.
     */
    private VerseRef primaryReferenceForParallel(VerseRef source,
                                                        Book sourceBook) {
        if (source == null || position == null) return null;
        if (source.getNumbering() != position.getNumbering()) return null;
        Book target = source.getNumbering() == position.getNumbering()
                ? findBook(books, sourceBook == null
                ? source.getBookNumber()
                : sourceBook.getBookNumber()) : null;
        if (target != null && !target.isPresent()) target = null;
        if (target == null && sourceBook != null) {
            for (Book b : books) {
                if (b.isPresent() && (sameName(b.getLongName(),
                        sourceBook.getLongName())
                        || sameName(b.getShortName(),
                        sourceBook.getShortName()))) {
                    target = b;
                    break;
                }
            }
        }
        return target == null ? null
                : new VerseRef(position.getNumbering(),
                target.getBookNumber(), source.getChapter(),
                source.getVerse());
    }

    /**
     * Non-private access to the parallel-to-main mapping.
     */
    VerseRef selectionReferenceForParallel(VerseRef source,
                                                  Book sourceBook) {
        return primaryReferenceForParallel(source, sourceBook);
    }

    private void updateParallelSelectionAppearance() {
        updateVerseSelectionVisuals();
    }

    /**
     * Returns null when the book number is not in the loaded books.
     */
    public String shortBookName(int bookNumber) {
        Book book = findBook(books, bookNumber);
        return book == null ? null : book.getShortName();
    }

    /*
     * Tracks the reader's verse and word selection and turns it into counts, reference labels, text
     * and menu actions. A selection is either an anchor/focus pair within one book or a set of
     * individually chosen verses; whenever that set is non-empty it decides membership, counts and
     * labels. A word selection can narrow a single-verse range to a character span. selectedRange
     * derives one flat range from this state, and nearly every other method starts from it, so they do
     * nothing or fall back once the selection is hidden or cleared. Verse text comes from the rows
     * registered on the selection surface, while loadedChapters supplies each chapter's last verse for
     * contiguity checks.
     */

    /**
     * False if either reference is null. Only numbering and book number are compared; chapter and
     * verse are ignored.
     */
    private boolean sameSelectionBook(VerseRef first, VerseRef second) {
        return first != null && second != null
                && first.getNumbering() == second.getNumbering()
                && first.getBookNumber() == second.getBookNumber();
    }

    /**
     * Returns null when the selection is hidden, an end is missing, or anchor and focus lie in
     * different books, and this holds even when individual verses are chosen. Otherwise the result
     * is sorted: anchor 10 with focus 4 gives 4..10.
     */
    private VerseRange selectedRange() {
        if (!selectionVisible
                || selectionAnchor == null
                || selectionFocus == null
                || !sameSelectionBook(selectionAnchor, selectionFocus)) {
            return null;
        }
        // For individual verses the result runs from the smallest to the largest verse and can
        // span gaps: verses 3, 7 and 5 give 3..7. Callers that test membership must use
        // isInSelectedRange rather than this range.
        if (!individuallySelectedVerses.isEmpty()) {
            VerseRef start = null;
            VerseRef end = null;
            for (VerseRef selectedVerse : individuallySelectedVerses) {
                if (start == null || compare(selectedVerse, start) < 0) {
                    start = selectedVerse;
                }
                if (end == null || compare(selectedVerse, end) > 0) {
                    end = selectedVerse;
                }
            }
            return start == null ? null : new VerseRange(start, end);
        }
        return compare(selectionAnchor, selectionFocus) <= 0
                ? new VerseRange(selectionAnchor, selectionFocus)
                : new VerseRange(selectionFocus, selectionAnchor);
    }

    /**
     * Individual verses are matched exactly, so with the set 3, 5 verse 4 is excluded. In range
     * mode a verse is included when it lies between the sorted ends, inclusive.
     */
    private boolean isInSelectedRange(VerseRef reference) {
        if (!individuallySelectedVerses.isEmpty()) {
            return individuallySelectedVerses.contains(reference);
        }
        VerseRange range = selectedRange();
        // References from another book are rejected before compare is ever applied to them.
        if (range == null
                || !sameSelectionBook(range.getStart(), reference)) {
            return false;
        }
        return compare(range.getStart(), reference) <= 0
                && compare(reference, range.getEnd()) <= 0;
    }

    /**
     * Joins the count and the reference with a middle dot. In word mode it uses the short
     * reference instead of the full grouped label.
     */
    private String selectedCountLabel(VerseRange range) {
        return selectedCountSummary(range) + " \u00b7 "
                + (wordSelection == null
                ? selectionReferenceLabel()
                : shortSelectionReference(range));
    }

    private String selectedCountSummary(VerseRange range) {
        if (!individuallySelectedVerses.isEmpty()) {
            return AppText.quantity(
                    R.plurals.selected_verses,
                    individuallySelectedVerses.size()
            );
        }
        // The word count applies only when the range is a single verse and that verse is the word
        // selection's reference; otherwise the code falls through to counting verses.
        if (wordSelection != null
                && wordSelection.reference.equals(range.getStart())
                && range.getStart().equals(range.getEnd())) {
            // Count the words that overlap the selected character span.
            int words = 0;
            int cursor = wordSelection.start;
            // The cursor walks the selected span, and each pair returned by wordBounds counts as
            // one word if it overlaps start..end. With a span of 3..9 and bounds of [3,6), the
            // word is counted and the cursor jumps to 6. When bounds is null the cursor moves
            // forward one character.
            while (cursor < wordSelection.end) {
                int[] bounds = VerseWordSelection.wordBounds(
                        wordSelection.sourceText,
                        cursor
                );
                if (bounds == null) {
                    cursor += 1;
                    continue;
                }
                if (bounds[0] < wordSelection.end
                        && bounds[1] > wordSelection.start) {
                    words += 1;
                }
                // Taking the max with cursor + 1 ensures the cursor always advances, even when the
                // returned word ends at or before the cursor, so the loop cannot stall.
                cursor = Math.max(cursor + 1, bounds[1]);
            }
            // The number is prefixed directly to a singular resource when words == 1 and to a
            // plural resource otherwise.
            return words + AppText.get(
                    words == 1
                            ? R.string.ui_mot_83fe620
                            : R.string.ui_mots_ad0eaff
            );
        }
        // Only verses with a registered row on the surface are counted, so selected verses that
        // have no row add nothing.
        int verses = 0;
        if (selectionSurface != null) {
            for (SelectionRow row : selectionSurface.rows.values()) {
                if (isInSelectedRange(row.reference)) {
                    verses++;
                }
            }
        }
        return AppText.quantity(R.plurals.selected_verses, verses);
    }

    /**
     * Uses the surface's book when its number matches the start verse and falls back to findBook
     * otherwise; if neither yields a book, the name is left out. For example, 3:16 to 3:18 gives
     * "3:16–18", and 3:16 to 4:2 gives "3:16–4:2".
     */
    private String shortSelectionReference(VerseRange range) {
        VerseRef start = range.getStart();
        VerseRef end = range.getEnd();
        Book book = selectionSurface == null
                ? null
                : selectionSurface.book;
        if (book == null
                || book.getBookNumber() != start.getBookNumber()) {
            book = findBook(books, start.getBookNumber());
        }
        String reference = (book == null
                ? ""
                : book.getShortName() + " ")
                + start.getChapter() + ":" + start.getVerse();
        if (!start.equals(end)) {
            reference += "\u2013"
                    + (start.getChapter() == end.getChapter()
                    ? ""
                    : end.getChapter() + ":")
                    + end.getVerse();
        }
        return reference;
    }

    /**
     * A single verse returns one formatted reference; otherwise the two ends are joined by a
     * spaced en dash.
     */
    private String formatRange(VerseRange range) {
        String first = formatReference(range.getStart());
        if (range.getStart().equals(range.getEnd())) {
            return first;
        }
        return first + " \u2013 " + formatReference(range.getEnd());
    }

    /**
     * Returns an empty string when there is no range. In range mode it returns the formatted
     * range. For individual verses it returns a grouped label: 1:1, 1:2, 1:3, 1:5 and 2:1 in one
     * book give "Name 1:1–3, 5; 2:1", and different books are separated by a middle dot.
     */
    private String selectionReferenceLabel() {
        VerseRange range = selectedRange();
        if (range == null) {
            return "";
        }
        if (individuallySelectedVerses.isEmpty()) {
            return formatRange(range);
        }

        // Group the sorted verses by book, then chapter, then runs of consecutive verses.
        ArrayList<VerseRef> refs =
                new ArrayList<>(individuallySelectedVerses);
        // The grouping loops below only merge adjacent entries, so the list must be sorted first.
        refs.sort((left, right) -> compare(left, right));
        StringBuilder builder = new StringBuilder();
        int bookIndex = 0;
        while (bookIndex < refs.size()) {
            VerseRef bookStart = refs.get(bookIndex);
            int bookEnd = bookIndex + 1;
            while (bookEnd < refs.size()
                    && refs.get(bookEnd).getBookNumber()
                    == bookStart.getBookNumber()
                    && refs.get(bookEnd).getNumbering()
                    == bookStart.getNumbering()) {
                bookEnd++;
            }

            if (builder.length() > 0) {
                builder.append(" \u00b7 ");
            }
            builder.append(formatBookName(bookStart)).append(' ');
            boolean firstChapter = true;
            while (bookIndex < bookEnd) {
                int chapterEnd = bookIndex + 1;
                while (chapterEnd < bookEnd
                        && refs.get(chapterEnd).getChapter()
                        == refs.get(bookIndex).getChapter()) {
                    chapterEnd++;
                }
                if (!firstChapter) {
                    builder.append("; ");
                }
                builder.append(refs.get(bookIndex).getChapter())
                        .append(':');
                boolean firstVerseRun = true;
                // bookIndex is the single cursor shared by all three nested loops and is advanced
                // inside the run loop, so each reference is consumed exactly once.
                while (bookIndex < chapterEnd) {
                    int runStart =
                            refs.get(bookIndex++).getVerse();
                    int runEnd = runStart;
                    while (bookIndex < chapterEnd
                            && refs.get(bookIndex).getVerse()
                            == runEnd + 1) {
                        runEnd = refs.get(bookIndex++).getVerse();
                    }
                    if (firstVerseRun) {
                        builder.append(runStart);
                    } else {
                        builder.append(", ")
                                .append(runStart);
                    }
                    if (runEnd > runStart) {
                        builder.append("\u2013").append(runEnd);
                    }
                    firstVerseRun = false;
                }
                firstChapter = false;
            }
            // At this point the inner loops have already moved bookIndex to bookEnd; this
            // assignment makes the step to the next book explicit.
            bookIndex = bookEnd;
        }
        return builder.toString();
    }

    /**
     * Returns an empty list without a flat range, one range in anchor/focus mode, and otherwise
     * the ranges that the individual set itself computes.
     */
    private List<VerseRange> selectedRanges() {
        VerseRange flatRange = selectedRange();
        if (flatRange == null) {
            return Collections.emptyList();
        }
        if (individuallySelectedVerses.isEmpty()) {
            return Collections.singletonList(flatRange);
        }
        return individuallySelectedVerses.ranges();
    }

    /**
     * Fewer than two ranges count as contiguous. Each later range start is checked against the
     * previous range start: they must share numbering and book. Within the same chapter the start
     * must be exactly one verse further on. Across chapters it must be verse 1 of the next
     * chapter, and the previous start must equal the last verse of that chapter's loaded page. For
     * example, 3:21 followed by 4:1 passes only if the loaded chapter 3 ends at 3:21.
     */
    private boolean individualSelectionIsContiguous() {
        List<VerseRange> ranges =
                individuallySelectedVerses.ranges();
        if (ranges.size() < 2) {
            return true;
        }
        VerseRef previous = ranges.get(0).getStart();
        for (int i = 1; i < ranges.size(); i++) {
            VerseRef current = ranges.get(i).getStart();
            if (!previous.getNumbering().equals(
                    current.getNumbering())
                    || previous.getBookNumber()
                    != current.getBookNumber()) {
                return false;
            }
            if (previous.getChapter() == current.getChapter()) {
                if (current.getVerse() != previous.getVerse() + 1) {
                    return false;
                }
            } else {
                if (current.getChapter()
                        != previous.getChapter() + 1
                        || current.getVerse() != 1) {
                    return false;
                }
                // A chapter break only counts as contiguous when the previous range ends on the chapter's last verse.
                ChapterPage previousPage = null;
                // The page lookup matches on book and chapter only. If the chapter is not loaded,
                // previousPage stays null and the check returns false.
                for (ChapterPage page : loadedChapters) {
                    if (page.ref.getBookNumber()
                            == previous.getBookNumber()
                            && page.ref.getChapter()
                            == previous.getChapter()) {
                        previousPage = page;
                        break;
                    }
                }
                if (previousPage == null
                        || previousPage.verses.isEmpty()
                        || !previousPage.verses.get(
                                previousPage.verses.size() - 1
                        ).getRef().equals(previous)) {
                    return false;
                }
            }
            previous = current;
        }
        return true;
    }

    /**
     * Runs the action when zero or one individual verse is selected, or when the set is
     * contiguous; anchor/focus selections therefore always pass. Otherwise it shows feedback built
     * from two resources placed around the command name, and the action never runs.
     */
    private void openContiguousSelection(
            String command,
            Runnable action
    ) {
        if (individuallySelectedVerses.size() > 1
                && !individualSelectionIsContiguous()) {
            activity.feedback(AppText.get(
                    R.string.ui_pour_b671358)
                    + command
                    + AppText.get(
                    R.string.ui_choisissez_une_plage_continue_les_versets_separes_restent__adf3ed1
            ));
            return;
        }
        action.run();
    }

    /**
     * With more than one individual verse the note opens as references over every selected range;
     * otherwise it edits a note on the single flat range, passing null as the first argument.
     */
    private void openNoteForSelection() {
        if (individuallySelectedVerses.size() > 1) {
            activity.showStudyNoteReferences(
                    selectionModuleId(),
                    selectedRanges()
            );
        } else {
            activity.editNoteRange(
                    null,
                    selectionModuleId(),
                    selectedRange()
            );
        }
    }

    /**
     * Does nothing without a range. Verse mode goes through the contiguity gate with the range
     * captured beforehand. Word mode opens word study only when the extracted text is non-empty.
     */
    private void studySelection() {
        VerseRange range = selectedRange();
        if (range == null) {
            return;
        }
        if (wordSelection == null) {
            openContiguousSelection(
                    AppText.get(
                            R.string.ui_etudier_6d6f356),
                    () -> activity.showStudy(
                            selectionModuleId(),
                            range
                    )
            );
            return;
        }
        String word = selectedText(range);
        if (!word.isEmpty()) {
            activity.showStudyWord(
                    selectionModuleId(),
                    wordSelection.reference,
                    word
            );
        }
    }

    /**
     * The gesture flag is read before it is reset, and the highlight is cleared while
     * wordSelection is still set. The deferred reader updates are posted to the scroll view's
     * queue, so they run after the current call has returned rather than during it.
     */
    private void clearVerseSelection() {
        boolean deferPostGestureWork = selectionGestureInProgress;
        selectionGestureInProgress = false;
        clearWordSelectionHighlight();
        wordSelection = null;
        selectionVisible = false;
        selectionMode = false;
        selectionAnchor = null;
        selectionFocus = null;
        individuallySelectedVerses.clear();
        removeSelectionToolbar();
        updateVerseSelectionVisuals();
        if (deferPostGestureWork && readerScroll != null) {
            readerScroll.post(this::flushDeferredReaderUpdates);
        }
    }

    /**
     * The toolbar shortcuts are always refreshed, but the selection toolbar is rebuilt at the
     * range start only while a range exists.
     */
    private void refreshActionLayout() {
        refreshReaderToolbarShortcuts();
        VerseRange current = selectedRange();
        if (current == null) {
            return;
        }
        removeSelectionToolbar();
        placeSelectionToolbar(current.getStart(), false);
    }

    /**
     * The detail text depends on whether the action needs a selection, and the study and
     * commentary titles change in word mode. The callback passes only the id, so
     * performReaderShortcut works from whatever the selection is at tap time.
     */
    private BibleActionSheet.Action configuredReaderAction(
            String actionId
    ) {
        ReaderToolbarShortcuts.Shortcut shortcut =
                ReaderToolbarShortcuts.find(actionId);
        String title = shortcut.title;
        String detail = AppText.get(
                ReaderActionLayout.needsSelection(actionId)
                        ? R.string.ui_sur_le_passage_selectionne_b5ab52c
                        : R.string.ui_options_de_lecture_729bd06
        );
        if ("study".equals(actionId)
                && wordSelection != null) {
            title = AppText.get(
                    R.string.ui_etudier_le_mot_dbc430b
            );
        } else if ("commentary".equals(actionId)
                && wordSelection != null) {
            title = AppText.get(
                    R.string.ui_commentaires_sur_ce_mot_3317d68
            );
        }
        return new BibleActionSheet.Action(
                actionId,
                shortcut.icon,
                title,
                detail,
                shortcut.color,
                () -> performReaderShortcut(actionId)
        );
    }

    /**
     * notebook is the only shortcut that works without a selection; every other id needs a range
     * and otherwise shows feedback. Unknown ids are ignored.
     */
    private void runSelectionShortcut(String shortcutId) {
        if ("notebook".equals(shortcutId)) {
            activity.openNotes();
            return;
        }
        VerseRange range = selectedRange();
        if (range == null) {
            activity.feedback(AppText.get(
                    R.string.ui_selectionnez_dabord_un_verset_pour_cette_action_fc7ffd5
            ));
            return;
        }
        switch (shortcutId) {
            case "highlight":
                showAnnotationStyleChooser();
                break;
            case "note":
                openNoteForSelection();
                break;
            case "copy":
                copySelection();
                break;
            case "share":
                shareSelection();
                break;
            case "cross_reference":
                openContiguousSelection(
                        AppText.get(
                                R.string.ui_creer_une_reference_croisee_4c1efc4),
                        () -> PersonalCrossReferenceEditor.show(
                                activity,
                                services,
                                selectionModuleId(),
                                selectedRange(),
                                null,
                                () -> {
                                    // The indicators are refreshed only if they exist when the
                                    // editor's completion callback runs.
                                    if (crossReferenceIndicators != null) {
                                        crossReferenceIndicators.refresh();
                                    }
                                }
                        )
                );
                break;
            case "study":
                studySelection();
                break;
            case "commentary":
                // Verse mode opens commentary at the range start only. Word mode passes the sliced
                // span together with true.
                if (wordSelection == null) {
                    activity.openCommentaryForVerse(
                            selectionModuleId(),
                            range.getStart()
                    );
                } else {
                    activity.showStudyWordResources(
                            selectionModuleId(),
                            wordSelection.reference,
                            VerseWordSelection.slice(
                                    wordSelection.sourceText,
                                    wordSelection.start,
                                    wordSelection.end
                            ),
                            true
                    );
                }
                break;
            case "references":
                openContiguousSelection(
                        AppText.get(
                                R.string.ui_consulter_les_references_8eb19c6),
                        () -> activity.showStudyReferences(
                                selectionModuleId(),
                                selectedRange()
                        )
                );
                break;
            case "collection":
                saveBookmarkToCollection();
                break;
            case "memorize":
                memorizeSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Returns early without a range. The tune action's arguments are evaluated when it is tapped,
     * and the editor is given refreshActionLayout and this method so it can rebuild the toolbar
     * and reopen this menu.
     */
    private void showSelectionMore() {
        if (selectedRange() == null) {
            return;
        }
        ReaderActionLayout layout =
                new ReaderActionLayout(activity);
        ArrayList<BibleActionSheet.Action> actions =
                new ArrayList<>();
        for (String actionId : layout.ids("more")) {
            actions.add(configuredReaderAction(actionId));
        }
        BibleActionSheet.Action tuneAction = new BibleActionSheet.Action(
                "tune",
                AppText.get(
                        R.string.ui_personnaliser_b9d7081),
                AppText.get(
                        R.string.ui_personnaliser_le_menu_actions_ordre_et_affichage_052dd52
                ),
                0xFFE4DDFF,
                () -> ReaderActionEditor.show(
                        activity,
                        this::refreshActionLayout,
                        this::showSelectionMore,
                        selectedRange() == null
                                ? null
                                : selectedCountLabel(
                                        selectedRange()
                                ),
                        wordSelection != null,
                        selectedRange() != null
                                ? selectedTextForSharing(
                                        selectedRange()
                                )
                                : null,
                        selectionReferenceLabel(),
                        bibleAbbreviation(
                                selectionModuleId()
                        )
                )
        );
        BibleActionSheet.showReaderMenu(
                activity,
                AppText.get(
                        R.string.ui_plus_2d05d0f),
                selectionReferenceLabel(),
                tuneAction,
                actions.toArray(
                        new BibleActionSheet.Action[0]
                )
        );
    }

    /**
     * Word mode returns the sliced span when it is non-empty. Otherwise it joins the in-range rows
     * in surface order, one per line, with a chapter:verse prefix when the range covers more than
     * one verse. If no rows match, it falls back to the formatted reference.
     */
    private String selectedText(VerseRange range) {
        if (wordSelection != null
                && range.getStart().equals(range.getEnd())
                && wordSelection.reference.equals(
                range.getStart()
        )) {
            String word = VerseWordSelection.slice(
                    wordSelection.sourceText,
                    wordSelection.start,
                    wordSelection.end
            );
            if (!word.isEmpty()) {
                return word;
            }
        }
        StringBuilder builder = new StringBuilder();
        if (selectionSurface != null) {
            for (SelectionRow row
                    : selectionSurface.rows.values()) {
                VerseRef ref = row.reference;
                if (!isInSelectedRange(ref)) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                String displayText = row.sourceText;
                if (!range.getStart().equals(range.getEnd())) {
                    builder.append(ref.getChapter())
                            .append(':')
                            .append(ref.getVerse())
                            .append(' ');
                }
                builder.append(displayText);
            }
        }
        if (builder.length() == 0) {
            return formatRange(range);
        }
        return builder.toString();
    }

    /**
     * Differs from selectedText by sorting rows through compare and by adding prefixes whenever
     * more than one individual verse is chosen. Word mode, a missing surface, and a lack of
     * matching rows all defer to selectedText.
     */
    private String selectedTextForSharing(VerseRange range) {
        if (wordSelection != null
                && range.getStart().equals(range.getEnd())
                && wordSelection.reference.equals(range.getStart())) {
            return selectedText(range);
        }
        if (selectionSurface == null) {
            return selectedText(range);
        }
        ArrayList<SelectionRow> rows = new ArrayList<>();
        for (SelectionRow row : selectionSurface.rows.values()) {
            if (isInSelectedRange(row.reference)) {
                rows.add(row);
            }
        }
        rows.sort((first, second) -> compare(
                first.reference,
                second.reference
        ));
        if (rows.isEmpty()) {
            return selectedText(range);
        }
        StringBuilder builder = new StringBuilder();
        boolean addReferences = !range.getStart().equals(range.getEnd())
                || individuallySelectedVerses.size() > 1;
        for (SelectionRow row : rows) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            if (addReferences) {
                builder.append(row.reference.getChapter())
                        .append(':')
                        .append(row.reference.getVerse())
                        .append(' ');
            }
            builder.append(row.sourceText);
        }
        return builder.toString();
    }

    /**
     * Bookmarks go through the collection picker instead. HIGHLIGHT is given a fixed colour
     * string, and every other type gets a null colour; the last argument is always null.
     */
    private void saveAnnotation(VerseAnnotation.Type type) {
        if (type == VerseAnnotation.Type.BOOKMARK) {
            saveBookmarkToCollection();
            return;
        }
        saveAnnotation(
                type,
                type == VerseAnnotation.Type.HIGHLIGHT
                        ? "#E7E0FF"
                        : null,
                null
        );
    }

    /**
     * Needs both a range and a module id. The range is captured when the picker opens, so the
     * imported-collection path saves that range even if the selection changes before a choice is
     * made.
     */
    private void saveBookmarkToCollection() {
        VerseRange range = selectedRange();
        if (range == null || selectionModuleId() == null) {
            activity.feedback(AppText.get(
                    R.string.ui_choisissez_dabord_un_verset_164d313
            ));
            return;
        }
        VerseCollectionPicker.showForAddition(
                activity,
                services,
                selectionReferenceLabel(),
                (choice, note) -> {
                    if (VerseCollectionPicker.isImportedChoice(
                            choice
                    )) {
                        saveBookmarkToImportedCollection(
                                range,
                                choice,
                                note
                        );
                    } else {
                        saveAnnotation(
                                VerseAnnotation.Type.BOOKMARK,
                                null,
                                null,
                                choice,
                                note
                        );
                    }
                }
        );
    }

    /*
     * Drives the Bible reader's selection actions and in-chapter navigation: saving selected verses or
     * words as annotations, bookmarks in an imported collection or memorization entries, and copying
     * or sharing the passage. Each persistence action captures the selection into locals, runs its
     * work as the first lambda of services.execute, and applies the outcome in the success or failure
     * lambda. Those lambdas first check activity.isCurrent(generation), so results that arrive after
     * the screen has moved to another generation are dropped. Navigation reuses an already rendered
     * ChapterPage when the book, numbering and layout still match, and otherwise reports that nothing
     * was reused.
     */

    /**
     * Adds each selected range as a bookmark inside one category of an imported bookmark set,
     * identified by desiredTarget. A range already present only gets the note appended, so
     * repeating the action does not create duplicates.
     */
    private void saveBookmarkToImportedCollection(VerseRange selected, String desiredTarget,
                                                  String note) {
        MyBibleThemeIds.Parsed parsed = MyBibleThemeIds.parse(desiredTarget);
        // selected serves only as a presence check. The saved ranges come from selectedRanges(),
        // which is read on the next line before the task is queued.
        if (selected == null || parsed == null) {
            activity.feedback(AppText.get(R.string.ui_cette_collection_nest_plus_disponible_95b796d)); return;
        }
        List<VerseRange> ranges = selectedRanges();
        services.execute(() -> {
            for (JSONObject set : services.myBibleProfile().items("BOOKMARK_SET")) {
                // Sets are matched by their id string. If no set matches, the loop ends and the
                // IOException at the bottom reports the collection as unavailable.
                if (!parsed.setId.equals(set.optString("id"))) continue;
                JSONObject payload = set.optJSONObject("payload");
                JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
                JSONObject category = null;
                if (categories != null) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject c = categories.optJSONObject(i);
                        if (c != null && parsed.categoryKey.equals(MyBibleThemeIds.categoryKey(c, i))) {
                            category = c; break;
                        }
                    }
                }
                // This break leaves the set loop, so a missing category (or a missing payload or
                // categories array) also ends in the IOException. It also means payload is
                // non-null whenever the code below runs.
                if (category == null) break;
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                if (bookmarks == null) { bookmarks = new JSONArray(); category.put("bookmarks", bookmarks); }
                int imported = 0;
                for (VerseRange item : ranges) {
                    boolean exists = false;
                    for (int i = 0; i < bookmarks.length(); i++) {
                        JSONObject b = bookmarks.optJSONObject(i);
                        // A bookmark counts as the same passage when the book, the start and end
                        // chapter and verse, and the numbering flag all match. Each field is read
                        // under its newer key and falls back to the older key, so entries written
                        // with either spelling are recognised. Only the start book number is
                        // compared.
                        if (b != null
                                && b.optInt("bookNumber", -1) == item.getStart().getBookNumber()
                                && b.optInt("startChapterNumber",
                                b.optInt("startChapter", -1)) == item.getStart().getChapter()
                                && b.optInt("startVerseNumber",
                                b.optInt("startVerse", -1)) == item.getStart().getVerse()
                                && b.optInt("endChapterNumber",
                                b.optInt("endChapter", -1)) == item.getEnd().getChapter()
                                && b.optInt("endVerseNumber",
                                b.optInt("endVerse", -1)) == item.getEnd().getVerse()
                                && b.optBoolean("russianNumbering",
                                b.optBoolean("isForRussianNumbering", false))
                                == (item.getStart().getNumbering() == Numbering.RUSSIAN)) {
                            // The existing bookmark is kept and only receives the note; it is not
                            // counted in imported.
                            exists = true; VerseCollectionPicker.appendImportedNote(b, note); break;
                        }
                    }
                    if (exists) continue;
                    // New bookmarks write both key spellings and the numbering flag, so the match
                    // above finds them later whichever spelling is read. Creation and modification
                    // share one timestamp.
                    JSONObject b = new JSONObject(); long now = System.currentTimeMillis();
                    b.put("id", UUID.randomUUID().toString()); b.put("bookNumber", item.getStart().getBookNumber());
                    b.put("startChapterNumber", item.getStart().getChapter());
                    b.put("startVerseNumber", item.getStart().getVerse());
                    b.put("endChapterNumber", item.getEnd().getChapter());
                    b.put("endVerseNumber", item.getEnd().getVerse());
                    b.put("startChapter", item.getStart().getChapter());
                    b.put("startVerse", item.getStart().getVerse());
                    b.put("endChapter", item.getEnd().getChapter());
                    b.put("endVerse", item.getEnd().getVerse());
                    b.put("isForRussianNumbering", item.getStart().getNumbering() == Numbering.RUSSIAN);
                    b.put("description", note); b.put("comment", note);
                    b.put("isCommentPreceding", false); b.put("dateCreated", now);
                    b.put("dateModified", now);
                    // The bookmark inherits the category's color and name, falling back to
                    // "#D5CCFF" and a localized default name.
                    b.put("color", category.optString("color", "#D5CCFF"));
                    b.put("category", category.optString("name",
                            AppText.get(R.string.ui_sans_theme_09272a1)));
                    b.put("setName", payload.optString("name",
                            AppText.get(R.string.ui_collection_de_versets_f527457)));
                    bookmarks.put(b); imported++;
                }
                // bookmarkCount grows only by newly added bookmarks. For example, three ranges
                // with one already present add 2.
                payload.put("bookmarkCount", payload.optInt("bookmarkCount", 0) + imported);
                // Returning here skips the IOException. The count feeds the success lambda.
                services.myBibleProfile().updatePayload(parsed.setId, payload); return imported;
            }
            throw new IOException(AppText.get(R.string.ui_cette_collection_nest_plus_disponible_95b796d));
        }, imported -> {
            if (!activity.isCurrent(generation)) return;
            clearVerseSelection(); refreshSyncedData();
            // When nothing new was added, the message depends on whether a note was given, because
            // the note may still have been appended to an existing bookmark.
            activity.feedback(imported == 0 ? AppText.get(empty(note)
                    ? R.string.ui_ce_passage_est_deja_dans_le_theme_ea8106b
                    : R.string.ui_note_enregistree_dans_le_theme_531fe5a)
                    : AppText.get(R.string.ui_verset_ajoute_au_theme_1d73110));
        }, e -> { if (activity.isCurrent(generation))
            activity.feedback(AppText.get(R.string.ui_impossible_dajouter_ce_passage_a_la_collection_b779825)); });
    }

    /**
     * Opens the annotation picker for the current selection. With a word selection it shows the
     * chosen substring; otherwise it shows the reference label. Both paths save through the
     * three-argument saveAnnotation.
     */
    private void showAnnotationStyleChooser() {
        VerseRange range = selectedRange();
        String selectedModuleId = selectionModuleId();
        if (range == null || selectedModuleId == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_un_verset_164d313));
            return;
        }
        // Read into a local so the substring bounds come from one consistent snapshot of the
        // selection.
        WordSelection marking = wordSelection;
        if (marking != null) {
            VerseAnnotationPicker.showWords(activity,
                    marking.sourceText.substring(marking.start, marking.end),
                    selectionReferenceLabel(),
                    (type, color, css) -> saveAnnotation(type, color, css));
        } else {
            VerseAnnotationPicker.show(activity,
                    selectionReferenceLabel(),
                    (type, color, css) -> saveAnnotation(type, color, css));
        }
    }

    /**
     * Shorthand that saves with no category and no comment.
     */
    private void saveAnnotation(VerseAnnotation.Type type, String color, String css) {
        saveAnnotation(type, color, css, null);
    }

    private void saveAnnotation(VerseAnnotation.Type type, String color, String css,
                                String categoryId) {
        saveAnnotation(type, color, css, categoryId, null);
    }

    /**
     * Saves an annotation for the current selection. Visual styles on a word selection go to
     * saveWordAnnotation; everything else goes through ReaderSelectionWrites for every selected
     * range.
     */
    private void saveAnnotation(VerseAnnotation.Type type, String color, String css,
                                String categoryId, String comment) {
        VerseRange range = selectedRange();
        String selectedModuleId = selectionModuleId();
        // Captured before the async work so the success lambda updates the surface that was active
        // when the save began.
        SelectionSurface surface = selectionSurface;
        if (range == null || selectedModuleId == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_un_verset_164d313)); return;
        }
        // Visual styles on a partial word selection are stored as word annotations.
        boolean partialVisual = wordSelection != null && VerseAnnotation.isVisualStyle(type);
        if (partialVisual) {
            saveWordAnnotation(selectedModuleId, type, color, css); return;
        }
        List<VerseRange> ranges = selectedRanges();
        services.execute(() -> ReaderSelectionWrites.save(services.personal(), ranges,
                        selectedModuleId, categoryId, color, comment, type, css),
                saved -> {
            if (!activity.isCurrent(generation)) return;
            // Saved annotations are merged into the main reader list only when the selection
            // belongs to the reader's current module. They are merged into the selection surface
            // separately when its module matches, and each of its rows is restyled.
            if (selectedModuleId.equals(moduleId)) {
                ArrayList<VerseAnnotation> next = new ArrayList<>(annotations);
                next.addAll(saved);
                replaceAnnotations(next);
            }
            if (surface != null && selectedModuleId.equals(surface.moduleId)) {
                ArrayList<VerseAnnotation> next = new ArrayList<>(surface.annotations);
                next.addAll(saved);
                surface.annotations = next;
                for (SelectionRow row : surface.rows.values()) applySelectionRowAnnotations(surface, row);
            }
            clearVerseSelection();
            // Only bookmarks trigger refreshSyncedData. The feedback message is picked by
            // annotation type, and types other than bookmark, underline and circle share one
            // message.
            if (type==VerseAnnotation.Type.BOOKMARK) refreshSyncedData();
            String message= type==VerseAnnotation.Type.BOOKMARK
                    ? AppText.get(R.string.ui_passage_ajoute_a_la_collection_50dc7e4)
                    : type==VerseAnnotation.Type.UNDERLINE
                    ? AppText.get(R.string.ui_soulignement_enregistre_pour_le_passage_0e26b77)
                    : type==VerseAnnotation.Type.CIRCLE
                    ? AppText.get(R.string.ui_verset_encercle_enregistre_5b78f01)
                    : AppText.get(R.string.ui_repere_enregistre_pour_le_passage_35194da);
            activity.feedback(message);
        }, e -> { if (activity.isCurrent(generation))
            activity.feedback(AppText.get(R.string.ui_impossible_denregistrer_cette_annotation_2d25746)); });
    }

    /**
     * Stores a style on a character span of one verse as a WORD_ANNOTATION item imported into the
     * profile, rather than as a verse annotation.
     */
    private void saveWordAnnotation(String selectedModuleId, VerseAnnotation.Type type,
                                    String color, String css) {
        WordSelection marking = wordSelection;
        // Offsets must describe a non-empty span inside sourceText; otherwise nothing is saved and
        // no feedback is shown. For example, "In the beginning" with start 3 and end 6 selects
        // "the", but end 17 would be rejected because the text has length 16.
        if (marking == null || marking.start < 0 || marking.end <= marking.start
                || marking.end > marking.sourceText.length()) return;
        // The id is created before the task runs, so the stored item always carries this value.
        String id = UUID.randomUUID().toString();
        services.execute(() -> {
            ModuleDescriptor source = services.catalog().get(selectedModuleId);
            // The save fails, going to the failure lambda, when the module is no longer in the
            // catalog or is inactive.
            if (source == null || !source.isActive())
                throw new IOException(
                        AppText.get(R.string.ui_cette_bible_nest_plus_disponible_0897f13));
            JSONObject style;
            // A null or unparsable css string is stored as an empty style object instead of
            // failing the save.
            try { style = css == null ? new JSONObject()
                    : new JSONObject(css);
            } catch (JSONException invalid) { style = new JSONObject(); }
            // The offsets index into sourceText. Both the selected substring and the full verse
            // text are stored alongside them.
            JSONObject payload = new JSONObject()
                    .put("moduleId", selectedModuleId)
                    .put("moduleAbbreviation", source.getAbbreviation())
                    .put("bookNumber", marking.reference.getBookNumber())
                    .put("chapter", marking.reference.getChapter())
                    .put("verse", marking.reference.getVerse())
                    .put("numbering", marking.reference.getNumbering().name())
                    .put("russianNumbering",
                            marking.reference.getNumbering()==Numbering.RUSSIAN)
                    .put("startOffset", marking.start).put("endOffset", marking.end)
                    .put("selectedText",
                            marking.sourceText.substring(marking.start, marking.end))
                    .put("sourceText", marking.sourceText)
                    .put("annotationType", type.name()).put("color", color)
                    .put("style", style);
            services.myBibleProfile().importItems(new JSONArray()
                    .put(new JSONObject().put("id", id)
                            .put("kind", "WORD_ANNOTATION").put("payload", payload)
                            .put("updatedAt", System.currentTimeMillis())));
            return null;
        }, ignored -> {
            if (!activity.isCurrent(generation)) return;
            clearVerseSelection(); refreshSyncedData();
            activity.feedback(AppText.get(R.string.ui_annotation_des_mots_enregistree_10789c6));
        }, e -> { if (activity.isCurrent(generation))
            activity.feedback(AppText.get(R.string.ui_les_mots_nont_pas_pu_etre_annotes_reessayez_55a7fb8)); });
    }

    /**
     * Copies "label (abbreviation)" on the first line and the selected text below it. The clip's
     * label is a localized prefix followed by the reference label.
     */
    private void copySelection() {
        VerseRange range = selectedRange();
        if (range == null) return;
        String text = selectionReferenceLabel()
                + " (" + currentAbbreviation() + ")\n"
                + selectedTextForSharing(range);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText(
                        AppText.get(R.string.ui_bible_d5d3215) + selectionReferenceLabel(),
                        text));
        activity.feedback(AppText.get(R.string.ui_passage_copie_a0edddb));
    }

    /**
     * Adds the selection to memorization and then opens it. Several individually chosen verses
     * become separate entries; otherwise the whole range becomes one entry.
     */
    private void memorizeSelection() {
        VerseRange range = selectedRange();
        SelectionSurface surface = selectionSurface;
        if (range == null || surface == null) return;
        if (individuallySelectedVerses.size() > 1) {
            // Only verses that have a row on the surface and are in individuallySelectedVerses are
            // kept, sorted by reference. The text comes from each row's sourceText.
            ArrayList<SelectionRow> selectedRows = new ArrayList<>(surface.rows.values());
            selectedRows.removeIf(row -> !individuallySelectedVerses.contains(row.reference));
            selectedRows.sort((a, b) -> compare(a.reference, b.reference));
            String selectedModuleId = selectionModuleId();
            String abbreviation = currentAbbreviation();
            services.execute(() -> {
                int count = 0;
                // Entries are added one at a time, so those added before a failure remain even
                // though the failure message is shown.
                for (SelectionRow row : selectedRows) {
                    services.memorization().add(selectedModuleId, abbreviation,
                            row.reference, row.sourceText,
                            formatReference(row.reference));
                    count++;
                }
                return count;
            }, count -> {
                if (!activity.isCurrent(generation)) return;
                clearVerseSelection();
                // With several entries there is no single id, so memorization opens with null and
                // the count is shown in the feedback.
                activity.openMemorization(null);
                activity.feedback(count + AppText.get(
                        R.string.ui_versets_ajoutes_a_la_memorisation_54288c6));
            }, e -> { if (activity.isCurrent(generation))
                activity.feedback(AppText.get(
                        R.string.ui_les_versets_nont_pas_tous_pu_etre_ajoutes_5f12936)); });
            return;
        }
        String text;
        // A word selection contributes only its selected text. Otherwise the source texts of rows
        // inside the selected range are joined in reference order, one per line.
        if (wordSelection != null) {
            text = selectedText(range);
        } else {
            ArrayList<SelectionRow> selectedRows = new ArrayList<>(surface.rows.values());
            selectedRows.sort((a, b) -> compare(a.reference, b.reference));
            StringBuilder builder = new StringBuilder();
            for (SelectionRow entry : selectedRows) {
                if (isInSelectedRange(entry.reference)) {
                    if (builder.length() > 0) builder.append('\n');
                    builder.append(entry.sourceText);
                }
            }
            text = builder.toString();
        }
        String selectedModuleId = selectionModuleId();
        String abbreviation = currentAbbreviation();
        String reference = formatRange(range);
        services.execute(() -> services.memorization()
                .add(selectedModuleId, abbreviation, range, text, reference), id -> {
            if (!activity.isCurrent(generation)) return;
            clearVerseSelection();
            activity.openMemorization(id);
        }, e -> { if (activity.isCurrent(generation))
            activity.feedback(AppText.get(
                    R.string.ui_ce_passage_na_pas_pu_etre_ajoute_a_la_memorisation_63dfea4)); });
    }

    /**
     * Sends the same text as copySelection through the system share chooser.
     */
    private void shareSelection() {
        VerseRange range = selectedRange();
        if (range == null) return;
        String text = selectionReferenceLabel()
                + " (" + currentAbbreviation() + ")\n"
                + selectedTextForSharing(range);
        activity.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text),
                AppText.get(R.string.ui_partager_le_passage_b6f7dc0)));
    }

    /**
     * The selection surface's module wins. Otherwise the descriptor whose id equals moduleId is
     * used, and if none matches the literal "Bible" is returned.
     */
    private String currentAbbreviation() {
        SelectionSurface surface = selectionSurface;
        if (surface != null && surface.descriptor != null) return surface.descriptor.getAbbreviation();
        for (ModuleDescriptor descriptor : bibleModules) {
            if (descriptor.getId().equals(moduleId)) {
                return descriptor.getAbbreviation();
            }
        }
        return "Bible";
    }

    private String formatReference(VerseRef ref) {
        return formatBookName(ref) + " "
                + ref.getChapter() + ":" + ref.getVerse();
    }

    /**
     * The surface's book is used only when its number equals the reference's book; otherwise the
     * book is looked up in books. With no match, the result is a localized label followed directly
     * by the number, for example label + "43".
     */
    private String formatBookName(VerseRef ref) {
        SelectionSurface surface=selectionSurface;
        Book match=surface != null && surface.book != null
                && surface.book.getBookNumber()==ref.getBookNumber()
                ? surface.book : findBook(books, ref.getBookNumber());
        return match == null
                ? AppText.get(R.string.ui_livre_f3cec49) + ref.getBookNumber()
                : match.getLongName();
    }

    /**
     * The reader context and the last-read module are updated at once, while the stored position
     * is written by the async task. moduleId is copied to a local so the task saves under the
     * module that was current at call time.
     */
    private void savePosition(VerseRef position) {
        if (moduleId == null || position == null) return; String selectedModuleId=moduleId;
        activity.setReaderContext(selectedModuleId, position);
        services.appearance().setLastReadModule(selectedModuleId);
        services.execute(() -> { services.positions().save(selectedModuleId, position); return null; },
                ignored -> {}, e -> activity.feedback(
            AppText.get(R.string.ui_la_position_na_pas_pu_etre_enregistree_3fe2df2)));
    }

    /**
     * Defaults to moving the saved position (preservePosition false).
     */
    private void navigate(VerseRef target) { navigate(target, false); }

    // Jumps within an already rendered chapter instead of reloading it.
    private boolean reuseLoadedChapter(VerseRef target, boolean preservePosition) {
        // Reuse requires the same book, the numbering of the current module, and an unchanged
        // primary layout per ReaderLayoutMemory. Any mismatch returns false, and nothing is
        // changed.
        if (target==null || currentDescriptor==null || book==null
                || target.getBookNumber()!=book.getBookNumber()
                || target.getNumbering()!=SqliteColumns.numbering(currentDescriptor)
                || ReaderLayoutMemory.changed(activity,
                        ReaderLayoutMemory.key(activity, moduleId, "primary"), services.appearance()))
            return false;
        for (ChapterPage page:loadedChapters) {
            // The chapter must be rendered and the target verse must already have a row in
            // verseRows.
            if (page.ref.getChapter()==target.getChapter()
                    && page.ref.getBookNumber()==target.getBookNumber()
                    && page.view!=null && verseRows.containsKey(target)) {
                // With preservePosition the direct-navigation bookkeeping and the completion
                // callback are skipped; only the view is re-centered.
                if (!preservePosition) activity.rememberDirectReaderNavigation(moduleId, target);
                // verses and headings are switched to the reused page before the label, exposure
                // and position updates that follow.
                position=target; verses=page.verses; headings=page.headings;
                visibleBookNumber=target.getBookNumber(); visibleChapterNumber=target.getChapter();
                activity.setReaderContext(moduleId, target);
                activity.updateActiveWorkspaceTabTitle(currentDescriptor.getAbbreviation(),
                        book.getShortName(), target.getChapter(), target.getVerse());
                updateChapterSelectorLabel(); scheduleReadingExposure(page); savePosition(target);
                centerPrimary(target, preservePosition
                        ? null : () -> activity.completeDirectReaderJump(target));
                return true;
            }
        }
        return false;
    }

    /**
     * Both overloads pass false or null for the remaining arguments.
     */
    private void navigate(VerseRef target, boolean preservePosition) {
        navigate(target, preservePosition, false);
    }

    private void navigate(VerseRef target, boolean preservePosition, boolean forceReload) {
        navigate(target, preservePosition, forceReload, null);
    }

    /*
     * Drives the Bible reading screen: it opens passages, switches translations, runs the book,
     * chapter and verse pickers, and shows errors in place of the text. Loads that take time go
     * through services.executeIfCurrent, and each captures a request number first. When the result
     * arrives it is dropped if the activity generation or that number has changed, so only the newest
     * navigation ever updates the views. Pickers chain from book to chapter to verse and end in
     * openSmartReference, which calls navigate. Navigations that follow the parallel pane also use
     * syncPositionRequest and the applyingPhoneSync and applyingTabletSync flags, so a direct jump by
     * the reader always wins over a pending synchronized move.
     */

    /**
     * Opens target either from an already loaded chapter, from a precomputed result, or by loading
     * it in the background. A direct move clears centring and scroll ownership and invalidates
     * pending sync loads. A synchronized move, which follows the parallel pane, keeps them and
     * scrolls to match the other pane after display.
     */
    private void navigate(
        final VerseRef target,
        final boolean synchronizedMovement,
        final boolean requireExactVerse,
        final LoadResult precomputed
    ) {
        // Captured before any work; the posted scroll below compares it with navigationRequest, so
        // calling navigate again before this load finishes cancels this one's scroll.
        final int request = ++navigationRequest;
        pendingReaderDisplay = null;
        // Only a direct move bumps syncPositionRequest; a synchronized move must leave it alone so
        // that its own check further down still matches.
        if (!synchronizedMovement) {
            clearNavigationCenter();
            claimScrollDriver(null);
            syncPositionRequest++;
            pendingPrimarySyncChapter = null;
        }
        resetSelectionState();
        // Module id and list snapshots are taken now, so the background load uses the module that
        // was selected when navigation began, even if fields change meanwhile.
        final String selectedModuleId = moduleId;
        final int currentSyncRequest = syncPositionRequest;
        // A direct move to a chapter that is already in the loaded stream returns here without
        // loading; a synchronized move never takes this shortcut.
        if (!synchronizedMovement && reuseLoadedChapter(target, false)) {
            return;
        }
        // Bumped so that work tagged with the previous stream value can be told apart; the
        // previous and next loading flags are cleared with it.
        streamGeneration++;
        loadingPrevious = false;
        loadingNext = false;
        final List<ModuleDescriptor> loadedModules = bibleModules;
        final List<Book> currentBooks = books;
        Consumer<LoadResult> displayLoaded = result -> {
            // The result is applied only while the activity generation is unchanged and, for a
            // synchronized move, no direct navigation has happened since the load began.
            if (activity.isCurrent(generation) && (!synchronizedMovement || currentSyncRequest == syncPositionRequest)) {
                if (synchronizedMovement) {
                    // Exactly one flag is set, matching the layout; both are cleared again in the
                    // posted steps below, whether or not the scroll happens.
                    applyingPhoneSync = !tabletLayout;
                    applyingTabletSync = tabletLayout;
                }
                // Only direct moves are recorded through rememberDirectReaderNavigation; positions
                // reached by following the parallel pane are not.
                if (!synchronizedMovement) {
                    activity.rememberDirectReaderNavigation(result.moduleId, result.position);
                }
                display(result);
                if (!synchronizedMovement) {
                    centerPrimary(target, null);
                }
                if (synchronizedMovement) {
                    // Posted so the scroll runs after the current UI work, once display has added
                    // the new rows.
                    readerScroll.post(() -> {
                        // If a newer navigation or direct move arrived in the meantime, the flags
                        // are cleared without scrolling, so they never stay set.
                        if (!activity.isCurrent(generation) || request != navigationRequest
                            || currentSyncRequest != syncPositionRequest) {
                            applyingPhoneSync = false;
                            applyingTabletSync = false;
                            return;
                        }
                        scrollPrimaryToReference(target);
                        // When the secondary pane has reported an anchor, the primary is moved
                        // again to the equivalent reference at that anchor, overriding the plain
                        // scroll to target. The secondary book comes from the active tablet pane
                        // or the phone parallel pane.
                        ParallelScrollAnchor secondaryAnchor = latestSecondaryScrollAnchor;
                        if (secondaryAnchor != null) {
                            Book secondaryBook = tabletLayout ? activeTabletBook : parallelCurrentBook;
                            VerseRef equivalent = primaryReferenceForParallel(secondaryAnchor.reference, secondaryBook);
                            if (equivalent != null) {
                                scrollPrimaryToAnchor(secondaryAnchor.withReference(equivalent));
                            }
                        }
                        // Sync flags stay set until the scroll has been applied.
                        readerScroll.postOnAnimation(() -> {
                            applyingPhoneSync = false;
                            applyingTabletSync = false;
                        });
                    });
                }
            }
        };
        // A precomputed result is shown at once on the calling thread, skipping the active-module
        // check and the requireExactVerse check.
        if (precomputed != null) {
            displayLoaded.accept(precomputed);
            return;
        }
        services.executeIfCurrent(
            () -> activity.isCurrent(generation) && request == navigationRequest,
            () -> {
                ModuleDescriptor selectedModule = services.catalog().get(selectedModuleId);
                // The module may have been removed or deactivated since it was chosen; the load
                // then fails with a message instead of reading it.
                if (selectedModule == null || !selectedModule.isActive()) {
                    throw new IOException(AppText.get(R.string.ui_la_traduction_selectionnee_nest_plus_active_77a7a97));
                }
                LoadResult result = loadAt(loadedModules, selectedModule, currentBooks, target);
                // Exact mode needs both the target chapter in result.chapters and a loaded verse
                // with an equal reference. For example, chapter 3 verse 40 fails when chapter 3
                // has 36 verses, instead of opening near it.
                if (requireExactVerse) {
                    boolean verseOpened = false;
                    for (Verse verse : result.verses) {
                        if (verse.getRef().equals(target)) { verseOpened = true; break; }
                    }
                    if (!result.chapters.contains(target.getChapter()) || !verseOpened) {
                        throw new IOException(AppText.get(R.string.ui_cette_reference_nest_pas_disponible_dans_le_module_selecti_45cb13a));
                    }
                }
                return result;
            },
            displayLoaded,
            error -> activity.feedback(error.getMessage() == null
                ? AppText.get(R.string.ui_impossible_douvrir_ce_passage_a5ba444)
                : error.getMessage())
        );
    }

    /**
     * On tablet, an active parallel pane handles the request itself; if that pane no longer
     * exists, the header goes back to the primary reader and the primary list is shown. On phone,
     * an active parallel header opens the parallel module chooser instead.
     */
    private void chooseModule() {
        if (tabletLayout && activeTabletPaneId != null) {
            TabletParallelPane pane = activeTabletParallelPane();
            if (pane != null) {
                pane.chooseModuleFromGlobalHeader();
                return;
            }
            activatePrimaryReaderHeader();
        }
        if (!tabletLayout && phoneParallelHeaderActive && parallelEnabled) {
            chooseParallelModule(false);
            return;
        }
        String[] names = new String[bibleModules.size()];
        for (int i = 0; i < names.length; i++) {
            String abbreviation = bibleModules.get(i).getAbbreviation();
            String full = ModuleName.displayName(bibleModules.get(i).getOriginalFilename());
            // The abbreviation alone is used when the display name is empty or equals it ignoring
            // case, so "ABC" with "abc" shows "ABC"; otherwise it shows "ABC — Full name".
            names[i] = full.isEmpty() || abbreviation.equalsIgnoreCase(full) ? abbreviation : abbreviation + " — " + full;
        }
        // With no Bible modules there is nothing to choose, so the module manager opens instead.
        if (names.length == 0) {
            activity.openModules();
            return;
        }
        // The last entry whose id equals moduleId is preselected; -1 when the current module is
        // not in the list.
        int selectedIndex = -1;
        for (int i = 0; i < bibleModules.size(); i++) {
            if (bibleModules.get(i).getId().equals(moduleId)) {
                selectedIndex = i;
            }
        }
        BibleChoiceSheet.showModules(activity, AppText.get(R.string.ui_traduction_dcd6bbf), names, bibleModules,
            selectedIndex, true, index -> {
                // Selection is reset even when the current module is chosen again, before the
                // early return.
                resetSelectionState();
                ModuleDescriptor selectedModule = bibleModules.get(index);
                if (selectedModule.getId().equals(moduleId)) {
                    return;
                }
                List<Book> currentBooks = books;
                VerseRef currentPosition = position;
                // The scroll offset within the chapter is captured before the switch, so display
                // can reopen the new translation at the same spot.
                Integer currentOffset = currentPosition == null ? null : currentChapterScrollOffset();
                // Taking a new request number makes any navigate still loading stale, so only this
                // switch is displayed.
                int request = ++navigationRequest;
                services.executeIfCurrent(
                    () -> activity.isCurrent(generation) && request == navigationRequest,
                    () -> loadTranslationAt(selectedModule, currentPosition, currentBooks),
                    loaded -> {
                        if (activity.isCurrent(generation)) {
                            activity.rememberDirectReaderNavigation(loaded.moduleId, loaded.position);
                            display(loaded, currentOffset);
                        }
                    },
                    error -> activity.feedback(error.getMessage() == null
                        ? AppText.get(R.string.ui_cette_traduction_ne_peut_pas_ouvrir_le_passage_actuel_b012ded)
                        : error.getMessage())
                );
            });
    }

    /**
     * Maps the current position onto another module with the same numbering. The book is found by
     * number, then by name; the chapter must exist there, and the verse is passed on unchecked to
     * loadAt.
     */
    private LoadResult loadTranslationAt(ModuleDescriptor selectedModule, VerseRef currentPosition,
                                         List<Book> currentBooks) throws IOException {
        // With no current position there is nothing to keep, so the module opens at its saved or
        // first position.
        if (currentPosition == null) {
            return loadInitialFor(selectedModule);
        }
        List<Book> targetBooks = services.modules().books(selectedModule.getId());
        Book currentBook = findBook(currentBooks, currentPosition.getBookNumber());
        Numbering targetNumbering = SqliteColumns.numbering(selectedModule);
        // Positions are not converted between numbering schemes; a module with different numbering
        // is refused with a message.
        if (targetNumbering != currentPosition.getNumbering()) {
            throw new IOException(AppText.get(R.string.ui_la_numerotation_de_cette_version_est_differente_aucune_cor_44f7b8d));
        }
        Book targetBook = targetNumbering == currentPosition.getNumbering()
            ? findBook(targetBooks, currentPosition.getBookNumber())
            : null;
        // When the book number is missing or not present in the target, a present book with the
        // same long or short name is used; the first such candidate wins.
        if (targetBook == null || !targetBook.isPresent()) {
            // Fall back to matching the current book by name.
            if (currentBook != null) {
                for (Book candidate : targetBooks) {
                    if (candidate.isPresent() && (sameName(candidate.getLongName(), currentBook.getLongName())
                        || sameName(candidate.getShortName(), currentBook.getShortName()))) {
                        targetBook = candidate;
                        break;
                    }
                }
            }
        }
        if (targetBook == null || !targetBook.isPresent()) {
            throw new IOException(AppText.get(R.string.ui_le_livre_actuel_nest_pas_disponible_dans_cette_traduction_e762ba3));
        }
        List<Integer> targetChapters = services.modules().chapters(selectedModule.getId(), targetBook.getBookNumber());
        // Only the chapter is checked here, against the chapter list of the resolved target book.
        if (!targetChapters.contains(currentPosition.getChapter())) {
            throw new IOException(AppText.get(R.string.ui_le_chapitre_actuel_nest_pas_disponible_dans_cette_traducti_4bdf561));
        }
        // Uses the target book's number, which differs from the current one when the book was
        // matched by name.
        VerseRef targetReference = new VerseRef(targetNumbering, targetBook.getBookNumber(), currentPosition.getChapter(), currentPosition.getVerse());
        return loadAt(bibleModules, selectedModule, targetBooks, targetReference);
    }

    /**
     * Drops every kind of selection so that none carries over to a new passage or translation. The
     * toolbar and the word highlight are removed while wordSelection is still set; only then is it
     * cleared.
     */
    private void resetSelectionState() {
        selectionGestureInProgress = false;
        removeSelectionToolbar();
        clearWordSelectionHighlight();
        wordSelection = null;
        selectionVisible = false;
        selectionMode = false;
        selectionAnchor = null;
        selectionFocus = null;
        individuallySelectedVerses.clear();
        updateParallelSelectionAppearance();
    }

    /**
     * Opens a module at its saved position, or at verse 1 of the first chapter of its first
     * present book. A module with no present book or no chapters yields an empty result tagged
     * "empty-module" instead of an error; a saved position is passed on as stored.
     */
    private LoadResult loadInitialFor(ModuleDescriptor selectedModule) throws IOException {
        List<Book> selectedBooks = services.modules().books(selectedModule.getId());
        Book firstBook = firstPresent(selectedBooks);
        if (firstBook == null) {
            return new LoadResult(bibleModules, selectedModule.getId(), selectedBooks,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), selectedModule, "empty-module");
        }
        List<Integer> selectedChapters = services.modules().chapters(selectedModule.getId(), firstBook.getBookNumber());
        if (selectedChapters.isEmpty()) {
            return new LoadResult(bibleModules, selectedModule.getId(), selectedBooks,
                selectedChapters, Collections.emptyList(), Collections.emptyList(), selectedModule, "empty-module");
        }
        VerseRef saved = services.positions().load(selectedModule.getId());
        VerseRef newPosition = saved == null
            ? new VerseRef(SqliteColumns.numbering(selectedModule), firstBook.getBookNumber(), selectedChapters.get(0), 1)
            : saved;
        return loadAt(bibleModules, selectedModule, selectedBooks, newPosition);
    }

    private void chooseBook() {
        chooseBook(position == null ? -1 : position.getBookNumber());
    }

    /**
     * Lists only present books. Picking a book moves on to its chapters, a typed reference opens
     * directly, and the back action returns to choosePassage.
     */
    private void chooseBook(int selectedBookNumber) {
        ArrayList<Book> presentBooks = new ArrayList<>();
        for (Book candidate : books) {
            if (candidate.isPresent()) {
                presentBooks.add(candidate);
            }
        }
        if (presentBooks.isEmpty()) {
            activity.feedback(AppText.get(R.string.ui_aucun_livre_nest_disponible_dans_cette_bible_850cac8));
            return;
        }
        BiblePassagePickerSheet.showBooks(activity, presentBooks, selectedBookNumber,
            new BiblePassagePickerSheet.Listener() {
                @Override public void onBookSelected(Book selected) {
                    selectBook(selected);
                }

                // Chapters are not offered at the book level, so this callback does nothing.
                @Override public void onChapterSelected(int chapter) { }

                @Override
                public void onReferenceSelected(Book book, int chapter, int verse) {
                    openSmartReference(book, chapter, verse);
                }
            }, this::choosePassage);
    }

    /**
     * The current chapter number is preselected even in a different book; for example, reading
     * chapter 5 and picking another book preselects 5, or 1 with no position.
     */
    private void selectBook(Book selected) {
        showChapterPicker(selected, position == null ? 1 : position.getChapter());
    }

    /**
     * Loads the chapter numbers of selected in the background from the module current at call
     * time. An empty list gives feedback instead of a picker; back returns to the book list with
     * this book selected.
     */
    private void showChapterPicker(Book selected, int selectedChapterNumber) {
        if (selected == null || moduleId == null) {
            return;
        }
        String selectedModule = moduleId;
        load(() -> services.modules().chapters(selectedModule, selected.getBookNumber()), loadedChapters -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            if (loadedChapters.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_aucun_chapitre_dans_ce_livre_4fec67d));
                return;
            }
            ArrayList<Book> presentBooks = new ArrayList<>();
            for (Book chapterBook : books) {
                if (chapterBook.isPresent()) {
                    presentBooks.add(chapterBook);
                }
            }
            BiblePassagePickerSheet.showChapters(activity, selected.getLongName(), presentBooks,
                loadedChapters, selected.getBookNumber(), selectedChapterNumber,
                new BiblePassagePickerSheet.Listener() {
                    @Override public void onBookSelected(Book selectedBook) {
                        selectBook(selectedBook);
                    }

                    @Override public void onChapterSelected(int chapter) {
                        chooseVerse(selected, chapter);
                    }

                    @Override
                    public void onReferenceSelected(Book book, int chapter, int verse) {
                        openSmartReference(book, chapter, verse);
                    }
                }, () -> chooseBook(selected.getBookNumber()));
        }, error -> activity.feedback(AppText.get(R.string.ui_les_chapitres_ne_sont_pas_disponibles_cada0be)));
    }

    private void chooseVerse(Book selected, int chapter) {
        String selectedModule = moduleId;
        // The verse picker lists the verse numbers actually present in the loaded chapter, so gaps
        // in a module's numbering are kept.
        load(() -> services.modules().chapter(selectedModule, selected.getBookNumber(), chapter), verses -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            ArrayList<Integer> numbers = new ArrayList<>();
            for (Verse verse : verses) {
                numbers.add(verse.getRef().getVerse());
            }
            BiblePassagePickerSheet.showVerses(activity, selected.getLongName() + " " + chapter, numbers,
                verse -> openSmartReference(selected, chapter, verse),
                () -> showChapterPicker(selected, chapter));
        }, error -> activity.feedback(AppText.get(R.string.ui_les_versets_ne_sont_pas_disponibles_439d4e5)));
    }

    /**
     * Looks through favorites for the first payload that matches book number, module abbreviation
     * and numbering, whose chapter is in targetChapters and whose verse exists in that chapter of
     * targetModuleId. An empty sourceAbbreviation accepts any module. Missing chapter or verse
     * read as 0, and a verse below 1 is skipped. Returns null when nothing matches.
     */
    private VerseRef importedPosition(
        List<JSONObject> favorites,
        String targetModuleId,
        String sourceAbbreviation,
        int bookNumber,
        Numbering numbering,
        List<Integer> targetChapters
    ) throws IOException {
        for (JSONObject favorite : favorites) {
            JSONObject payload = favorite.optJSONObject("payload");
            if (payload == null || payload.optInt("bookNumber", -1) != bookNumber) {
                continue;
            }
            String abbreviation = payload.optString("moduleAbbreviation", "");
            if (!sourceAbbreviation.isEmpty() && !abbreviation.equalsIgnoreCase(sourceAbbreviation)) {
                continue;
            }
            Numbering referenceNumbering = payload.optBoolean("russianNumbering", false)
                ? Numbering.RUSSIAN : Numbering.STANDARD;
            if (referenceNumbering != numbering) {
                continue;
            }
            int chapter = payload.optInt("chapter", 0);
            int verse = payload.optInt("verse", 0);
            if (!targetChapters.contains(chapter) || verse < 1) {
                continue;
            }
            // Each candidate that passes the cheap checks reads its chapter from the module to
            // confirm that the verse really exists.
            for (Verse candidate : services.modules().chapter(targetModuleId, bookNumber, chapter)) {
                if (candidate.getRef().getVerse() == verse) {
                    return new VerseRef(numbering, bookNumber, chapter, verse);
                }
            }
        }
        return null;
    }

    private void chooseChapter() {
        // Prefers the book now visible in the reader, which can differ from the book of position
        // once the stream has crossed into another book. With neither, no book is selected.
        int selectedBookNumber = visibleBookNumber >= 0 ? visibleBookNumber
                : position == null ? -1 : position.getBookNumber();
        ArrayList<Book> presentBooks = new ArrayList<>();
        for (Book candidate : books) if (candidate.isPresent()) presentBooks.add(candidate);
        Book selectedBook = findBook(presentBooks, selectedBookNumber);
        if (selectedBook == null) {
            activity.feedback(AppText.get(R.string.ui_aucun_livre_disponible_dans_cette_bible_012bcf9));
            return;
        }
        showChapterPicker(selectedBook, position.getChapter());
    }

    private void openSmartReference(Book selected, int chapterNumber, int verseNumber) {
        // Invalid numbers or no current position mean nothing to open; the numbering is taken from
        // the current position and the exact verse is required.
        if (selected == null || chapterNumber < 1 || verseNumber < 1 || position == null) return;
        navigate(new VerseRef(position.getNumbering(), selected.getBookNumber(),
            chapterNumber, verseNumber), false, true);
    }

    /**
     * Tablet delegation works as in chooseModule; otherwise it offers two entries, where choice 0
     * opens the book list and any other choice opens the chapter list.
     */
    private void choosePassage() {
        if (tabletLayout && activeTabletPaneId != null) {
            TabletParallelPane pane = activeTabletParallelPane();
            if (pane != null) {
                pane.choosePassageFromGlobalHeader();
                return;
            }
            activatePrimaryReaderHeader();
        }
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_choisir_un_passage_c3f4c92),
            new String[] {AppText.get(R.string.ui_choisir_un_livre_990c0f2),
                AppText.get(R.string.ui_choisir_un_chapitre_ba50e29)}, -1,
            choice -> { if (choice == 0) chooseBook(); else chooseChapter(); });
    }

    private void openAppearance() {
        // Any open appearance widget is dismissed first, so at most one exists at a time.
        if (appearanceWidget != null) {
            appearanceWidget.dismiss();
        }
        appearanceWidget = new ReaderAppearanceWidget(activity, services.appearance(),
            activity.readingAppearanceAnchor(), () -> {
                renderVerseRows();
                for (TabletParallelPane pane : tabletParallelPanes) {
                    pane.previewAppearance();
                }
                if (parallelEnabled) {
                    lastParallelBook = -1;
                    lastParallelChapter = -1;
                    refreshParallelPane();
                }
            });
    }

    /**
     * Uses the visible book, else the current book, else 0. The loaded text is only tested for
     * being empty; the article is then opened by a key such as "introduction:43".
     */
    private void showIntroduction() {
        int requestedBook = visibleBookNumber >= 0 ? visibleBookNumber
            : book == null ? 0 : book.getBookNumber();
        String selectedModule = moduleId;
        load(() -> services.modules().introduction(selectedModule, requestedBook), text -> {
            if (text == null || text.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_aucune_introduction_nest_presente_dans_ce_module_29cb9fe));
                return;
            }
            activity.showArticle(selectedModule, null,
                "introduction:" + requestedBook, selectedModule);
        }, error -> activity.feedback(AppText.get(R.string.ui_lintroduction_na_pas_pu_etre_lue_917aa42)));
    }

    /**
     * Replaces the reading area with a message and a single button to the module manager. Strong
     * availability is turned off for both panes, the loaded chapters and verse rows are cleared,
     * and focus mode keeps status and controls hidden while their regular visibility is kept as
     * VISIBLE.
     */
    private void showError(Throwable e) {
        primaryStrongAvailable = false;
        parallelStrongAvailable = false;
        updateStrongButton();
        regularStatusVisibility = View.VISIBLE;
        status.setVisibility(focusMode ? View.GONE : View.VISIBLE);
        status.setText(e.getMessage() == null ? AppText.get(R.string.ui_la_lecture_est_indisponible_bfe64ef) : e.getMessage());
        controls.removeAllViews();
        controls.addView(BibleUi.button(activity, AppText.get(R.string.ui_modules_04e9462), activity::openModules));
        regularControlsVisibility = View.VISIBLE;
        controls.setVisibility(focusMode ? View.GONE : View.VISIBLE);
        applyFocusVisibility();
        loadedChapters.clear();
        versesContainer.removeAllViews();
    }

    /**
     * Linear search returning the first book with that number, or null.
     */
    private static Book findBook(List<Book> loadedBooks, int bookNumber) {
        for (Book candidate : loadedBooks) {
            if (candidate.getBookNumber() == bookNumber) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Orders by book, then chapter, then verse, ignoring numbering; for example book 1 chapter 3
     * verse 9 comes before book 1 chapter 4 verse 1 because the chapters decide.
     */
    private static int compare(VerseRef left, VerseRef right) {
        int book = Integer.compare(left.getBookNumber(), right.getBookNumber());
        if (book != 0) {
            return book;
        }
        int chapter = Integer.compare(left.getChapter(), right.getChapter());
        if (chapter != 0) {
            return chapter;
        }
        return Integer.compare(left.getVerse(), right.getVerse());
    }

    /**
     * Gives a prefixed text plus "chapter:verse", such as "3:16"; the book is not part of the
     * text.
     */
    public static String reference(VerseRef reference) {
        return AppText.get(R.string.ui_reference_6bf9d4d) + reference.getChapter()
            + ":" + reference.getVerse();
    }

    /**
     * Parses each verse with its book number and the module metadata, keeping input order; a null
     * list or descriptor gives an empty list.
     */
    private static List<VerseMarkup> parseChapter(List<Verse> verses, ModuleDescriptor descriptor) {
        List<VerseMarkup> result = new ArrayList<>();
        if (verses == null || descriptor == null) {
            return result;
        }
        for (Verse verse : verses) {
            result.add(VerseTextParser.parse(verse.getRawText(), verse.getRef().getBookNumber(), descriptor.getMetadata()));
        }
        return result;
    }

    private static boolean isLineBreak(char value) {
        return value == '\n' || value == '\r';
    }

    /*
     * Holds the reader's current state (book, module, position and the loaded books, chapters, verses,
     * headings, annotations and bookmark data) and declares the private holder types that carry loaded
     * chapter, parallel-translation, Strong's-lookup, touch and selection data. Every list field
     * starts as an immutable empty list, so code that reads it before anything is loaded sees no items
     * rather than null. SplitTouchListener reads the shared fields parallelEnabled, parallelViewport,
     * tabletLayout and tabletPanelCells to decide whether a dragged divider may close a pane. When a
     * pane is closed, it calls back into the outer methods closePrimaryParallel, applyParallel or
     * closeTabletSide.
     */

    /**
     * A rendered block of parallel rows for one chapter, keyed by the reference at its edge.
     */
    private static final class ParallelChapterBlock {
        final VerseRef edge;
        final Book book;
        final List<View> children;
        final boolean hasStrong;
        final List<VerseMarkup> markups;

        ParallelChapterBlock(VerseRef edge, Book book, List<View> children, boolean hasStrong,
                             List<VerseMarkup> markups) {
            this.edge = edge;
            this.book = book;
            this.children = children;
            this.hasStrong = hasStrong;
            this.markups = markups;
        }

        // Continuous rows may overlap, so their span is used instead of the summed heights.
        int measuredHeight() {
            if (children.isEmpty()) {
                return 0;
            }
            // Worked example: two continuous rows with zero margins, one at top 0 and height 100,
            // the other at top 60 and height 80, give a span of 140-0 = 140, while the sequential
            // sum would be 180.
            int top = Integer.MAX_VALUE;
            int bottom = 0;
            int sequential = 0;
            boolean continuous = false;
            for (View child : children) {
                // Every child must carry LinearLayout.LayoutParams; any other type makes this cast
                // throw.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                continuous |= ContinuousVerseLayout.isContinuousRow(child);
                sequential += child.getHeight() + params.topMargin + params.bottomMargin;
                top = Math.min(top, child.getTop() - params.topMargin);
                bottom = Math.max(bottom, child.getBottom() + params.bottomMargin);
            }
            // A single continuous row switches the whole block to span measuring, and Math.max
            // keeps the result non-negative.
            return continuous ? Math.max(0, bottom - top) : sequential;
        }
    }

    /**
     * Resizes two panes around a divider; dragging it close to an edge closes the collapsed pane.
     */
    private final class SplitTouchListener implements View.OnTouchListener {
        private final LinearLayout parent;
        private final View divider;
        private final View first;
        private final View second;
        private final boolean columns;
        private final Consumer<Float> onRelease;
        private final String ratioKey;
        private final boolean allowClose;
        /**
         * Recomputed from the panes' real sizes on each ACTION_DOWN, so the constructor value only
         * matters if both panes measure zero then.
         */
        private float initialRatio;
        /**
         * Total weight of the two panes at gesture start; moves split this total, so the combined
         * weight stays constant while dragging.
         */
        private float initialPairWeight;
        private float down;
        /**
         * Pixel length shared by both panes along the drag axis, used to turn finger travel into a
         * ratio change.
         */
        private float available;
        /**
         * Copies taken at ACTION_DOWN so ACTION_CANCEL can put both panes back exactly as they
         * were.
         */
        private LinearLayout.LayoutParams initialFirstLayout;
        private LinearLayout.LayoutParams initialSecondLayout;

        /**
         * Defaults to no ratioKey, which gives the wider clamp, and to allowing a drag to close a
         * pane.
         */
        SplitTouchListener(LinearLayout parent, View divider, View first, View second,
                           boolean columns, float initialRatio, Consumer<Float> onRelease) {
            this(parent, divider, first, second, columns, initialRatio, onRelease, null, true);
        }

        SplitTouchListener(LinearLayout parent, View divider, View first, View second,
                           boolean columns, float initialRatio, Consumer<Float> onRelease,
                           String ratioKey, boolean allowClose) {
            this.parent = parent;
            this.divider = divider;
            this.first = first;
            this.second = second;
            this.columns = columns;
            this.initialRatio = initialRatio;
            this.onRelease = onRelease;
            this.ratioKey = ratioKey;
            this.allowClose = allowClose;
        }

        @Override
        public boolean onTouch(View target, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Copied rather than referenced, because applySplitWeight may change the live
                // params during the drag.
                initialFirstLayout = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) first.getLayoutParams());
                initialSecondLayout = new LinearLayout.LayoutParams((LinearLayout.LayoutParams) second.getLayoutParams());
                float firstSize = columns ? first.getWidth() : first.getHeight();
                float secondSize = columns ? second.getWidth() : second.getHeight();
                float total = firstSize + secondSize;
                // Uses measured sizes rather than weights, so the drag starts from what is
                // actually on screen; with a zero total the previous ratio is kept.
                if (total > 0f) initialRatio = limit(firstSize / total);
                // Clamped to at least 1 pixel to avoid dividing by zero when both panes are
                // unmeasured.
                available = Math.max(1f, total);
                float firstWeight = first.getLayoutParams() instanceof LinearLayout.LayoutParams
                        ? ((LinearLayout.LayoutParams) first.getLayoutParams()).weight : 0f;
                float secondWeight = second.getLayoutParams() instanceof LinearLayout.LayoutParams
                        ? ((LinearLayout.LayoutParams) second.getLayoutParams()).weight : 0f;
                initialPairWeight = firstWeight + secondWeight;
                // If neither pane has a weight, 1 is used so the split weights computed during the
                // move are still positive.
                if (initialPairWeight <= 0f) initialPairWeight = 1f;
                // Raw screen coordinates are used so the offset is not disturbed by the divider
                // itself moving under the finger.
                down = columns ? event.getRawX() : event.getRawY();
                divider.setPressed(true);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float position = columns ? event.getRawX() : event.getRawY();
                // Example: initialRatio 0.5, available 1000 px and a 200 px drag give 0.7; with a
                // ratioKey a 400 px drag clamps from 0.9 to 0.80.
                float ratio = limit(initialRatio + (position - down) / available);
                // Each pane gets its share of the original pair weight, e.g. pair weight 2 and
                // ratio 0.7 give 1.4 and 0.6.
                applySplitWeight(first, initialPairWeight * ratio, columns);
                applySplitWeight(second, initialPairWeight * (1f - ratio), columns);
                return true;
            }
            // A cancelled gesture restores the saved layouts, discarding any resizing done during
            // the move.
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                divider.setPressed(false);
                if (initialFirstLayout != null) first.setLayoutParams(initialFirstLayout);
                if (initialSecondLayout != null) second.setLayoutParams(initialSecondLayout);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                divider.setPressed(false);
                float position = columns ? event.getRawX() : event.getRawY();
                // The release ratio is computed the same way as during ACTION_MOVE, so the final
                // layout matches the last frame the user saw.
                float ratio = limit(initialRatio + (position - down) / available);
                // Closing at 0.10 or below can only happen without a ratioKey, because with one
                // limit never returns less than 0.20; closable pairs clamp down to 0.06, which
                // makes this threshold reachable.
                if (allowClose && event.getActionMasked() == MotionEvent.ACTION_UP
                        && closablePair() && ratio <= 0.10f) {
                    // On a phone, dragging the main pane nearly shut delegates to
                    // closePrimaryParallel and skips the weight update.
                    if (phoneBiblePair()) {
                        closePrimaryParallel();
                        return true;
                    }
                    // If closeTabletSide returns false, control falls through to an ordinary
                    // resize at the clamped ratio.
                    if (closeTabletSide(first)) return true;
                }
                if (allowClose && event.getActionMasked() == MotionEvent.ACTION_UP
                        && closablePair() && ratio >= 0.90f) {
                    if (phoneBiblePair()) {
                        // Dragging the parallel pane nearly shut turns parallel mode off but keeps
                        // the chosen module and orientation.
                        applyParallel(false, parallelModuleId, parallelOrientation);
                        return true;
                    }
                    if (closeTabletSide(second)) return true;
                }
                // The normal release path applies the final weights, then reports the ratio so the
                // caller can persist or react to it.
                applySplitWeight(first, initialPairWeight * ratio, columns);
                applySplitWeight(second, initialPairWeight * (1f - ratio), columns);
                if (onRelease != null) onRelease.accept(ratio);
            }
            // Every action is consumed, including the ones not handled above, so the divider keeps
            // receiving the whole gesture stream.
            return true;
        }

        /**
         * True only for the phone layout with parallel mode on, when the second pane is the
         * parallel viewport.
         */
        private boolean phoneBiblePair() {
            return second == parallelViewport && parallelEnabled && !tabletLayout;
        }

        /**
         * A pair is closable either as the phone parallel pair or, on tablets, when either pane is
         * a registered panel cell.
         */
        private boolean closablePair() {
            return phoneBiblePair()
                    || (tabletLayout && (tabletPanelCells.contains(first) || tabletPanelCells.contains(second)));
        }

        /**
         * Ranges: 0.20–0.80 when a ratioKey is set; otherwise 0.06–0.94 for closable pairs and
         * 0.30–0.70 for all others.
         */
        private float limit(float ratio) {
            if (ratioKey != null) return Math.max(0.20f, Math.min(0.80f, ratio));
            return Math.max(closablePair() ? 0.06f : 0.30f, Math.min(closablePair() ? 0.94f : 0.70f, ratio));
        }
    }

    /**
     * Everything a chapter load produces; the shorter constructors fill the missing arguments with
     * null or empty lists and all end in the last one.
     */
    private static final class LoadResult {
        final List<ModuleDescriptor> modules;
        final String moduleId;
        final List<Book> books;
        final List<Integer> chapters;
        final List<Verse> verses;
        final List<VerseMarkup> markups;
        final List<ChapterHeading> headings;
        final ModuleDescriptor descriptor;
        final VerseRef position;
        final List<VerseAnnotation> annotations;
        final List<JSONObject> wordMarks;
        final ImportedReaderStyle readerStyle;
        final List<BookmarkCategory> bookmarkCategories;
        final List<JSONObject> importedBookmarkSets;
        /**
         * Not final and not set by any constructor, so it is assigned after construction and stays
         * empty otherwise.
         */
        Map<String, String> originalForms = Collections.emptyMap();
        final String code;

        LoadResult(List<ModuleDescriptor> modules, String moduleId, List<Book> books,
                   List<Integer> chapters, List<Verse> verses, List<ChapterHeading> headings,
                   ModuleDescriptor descriptor, String code) {
            this(modules, moduleId, books, chapters, verses, headings, descriptor, null, Collections.emptyList(), code);
        }

        LoadResult(List<ModuleDescriptor> modules, String moduleId, List<Book> books,
                   List<Integer> chapters, List<Verse> verses, List<ChapterHeading> headings,
                   ModuleDescriptor descriptor, VerseRef position, String code) {
            this(modules, moduleId, books, chapters, verses, headings, descriptor, position, Collections.emptyList(), code);
        }

        LoadResult(List<ModuleDescriptor> modules, String moduleId, List<Book> books,
                   List<Integer> chapters, List<Verse> verses, List<ChapterHeading> headings,
                   ModuleDescriptor descriptor, VerseRef position, List<VerseAnnotation> annotations, String code) {
            this(modules, moduleId, books, chapters, verses, headings, descriptor, position, annotations, Collections.emptyList(), code);
        }

        LoadResult(List<ModuleDescriptor> modules, String moduleId, List<Book> books, List<Integer> chapters,
                   List<Verse> verses, List<ChapterHeading> headings, ModuleDescriptor descriptor, VerseRef position,
                   List<VerseAnnotation> annotations, List<JSONObject> wordMarks, String code) {
            this(modules, moduleId, books, chapters, verses, headings, descriptor, position, annotations, wordMarks, null, code);
        }

        LoadResult(List<ModuleDescriptor> modules, String moduleId, List<Book> books, List<Integer> chapters,
                   List<Verse> verses, List<ChapterHeading> headings, ModuleDescriptor descriptor, VerseRef position,
                   List<VerseAnnotation> annotations, List<JSONObject> wordMarks, ImportedReaderStyle readerStyle, String code) {
            this(modules, moduleId, books, chapters, verses, headings, descriptor, position, annotations, wordMarks,
                    readerStyle, Collections.emptyList(), Collections.emptyList(), code);
        }

        LoadResult(List<ModuleDescriptor> modules, String moduleId, List<Book> books, List<Integer> chapters,
                   List<Verse> verses, List<ChapterHeading> headings, ModuleDescriptor descriptor, VerseRef position,
                   List<VerseAnnotation> annotations, List<JSONObject> wordMarks, ImportedReaderStyle readerStyle,
                   List<BookmarkCategory> bookmarkCategories, List<JSONObject> importedBookmarkSets, String code) {
            this.modules = modules;
            this.moduleId = moduleId;
            this.books = books;
            this.chapters = chapters;
            this.verses = verses;
            // Markups are derived from the verses once, when the result is built, rather than when
            // it is rendered.
            this.markups = parseChapter(verses, descriptor);
            this.headings = headings;
            this.descriptor = descriptor;
            this.position = position;
            this.annotations = annotations;
            this.wordMarks = wordMarks;
            this.readerStyle = readerStyle;
            this.bookmarkCategories = bookmarkCategories;
            this.importedBookmarkSets = importedBookmarkSets;
            this.code = code;
        }
    }

    /**
     * One verse row on a selection surface, with the drawables it had when it was built so its
     * normal look can be restored after selection.
     */
    private static final class SelectionRow {
        final VerseRef reference;
        final LinearLayout row;
        final TextView number;
        final TextView text;
        final String sourceText;
        final Drawable background;
        final Drawable foreground;
        final Drawable numberBackground;
        Drawable normalBackground;
        Drawable selectionBackground;
        String themeKey;
        /**
         * Boxed, so besides true and false it may also be null.
         */
        Boolean selected;

        SelectionRow(VerseRef reference, LinearLayout row, TextView text, String sourceText) {
            this.reference = reference;
            this.row = row;
            this.text = text;
            this.sourceText = sourceText;
            this.background = text.getBackground();
            this.foreground = text.getForeground();
            // The verse number is the first child, possibly wrapped in a nested layout.
            View possibleNumber = row.getChildCount() == 0 ? null : row.getChildAt(0);
            if (possibleNumber instanceof LinearLayout group && group.getChildCount() > 0) {
                possibleNumber = group.getChildAt(0);
            }
            // Left null when the first child, or the first child of a nested layout, is not a
            // TextView; numberBackground is then null too.
            this.number = possibleNumber instanceof TextView ? (TextView) possibleNumber : null;
            this.numberBackground = number == null ? null : number.getBackground();
            this.normalBackground = background;
        }
    }
}
