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
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ExactVerseSelection;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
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

}
