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
package com.ixvitor.bible.bible.ui;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.Lifecycle;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class ReaderScreen {
    private BibleActivity activity;
    private final Map<String, String> originalStrongTerms = new HashMap<>();
    private ReaderAppearanceWidget appearanceWidget;
    private boolean applyingPhoneSync;
    private boolean applyingTabletSync;
    private Book book;
    private LinearLayout root;
    private LinearLayout chapterSelector;
    private LinearLayout versesContainer;
    private VerseCrossReferenceIndicators crossReferenceIndicators;
    private BibleServices services;
    private String moduleId;
    private ModuleDescriptor currentDescriptor;
    /**
     * Screen generation passed to `activity.isCurrent`; every async callback compares it so work
     * started for an older screen is ignored.
     */
    private long generation;
    private BibleReaderScrollView readerScroll;
    private BibleReaderScrollView parallelScroll;
    private boolean parallelEnabled;
    private boolean tabletLayout;
    private String scrollDriverPaneId;
    private boolean scrollFrameQueued;
    /**
     * Volatile counters bumped to invalidate in-flight requests; `streamGeneration` is captured by
     * each adjacent load and must still match when the result arrives.
     */
    private volatile int navigationRequest;
    private volatile int streamGeneration;
    private volatile int syncPositionRequest;
    private VerseRef pendingPrimarySyncChapter;
    private Runnable pendingTabletSync;
    private Runnable pendingVisibleVerseUpdate;
    private int lastParallelBook = -1;

    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    private List<Book> books = Collections.emptyList();
    /**
     * Chapters in display order, top to bottom. Index 0 is the upper edge used for backward loads,
     * and the last index is the lower edge used for forward loads.
     */
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    private boolean loadingNext;
    private boolean loadingPrevious;
    /**
     * Scroll offset and content height at the last prefetch, so small scrolls over unchanged
     * content do not repeat the edge check.
     */
    private boolean hasAdjacentPrefetchScroll;
    private int lastAdjacentPrefetchContentHeight;
    private int lastAdjacentPrefetchScrollY;
    /**
     * Set when a worker found no neighbouring chapter. Cleared again when trimming removes the
     * page at that edge, so it can be reloaded.
     */
    private boolean reachedBeginning;
    private boolean reachedEnd;
    private boolean selectionGestureInProgress;
    private boolean pendingReaderScrollMoved;
    /**
     * Adjacent-chapter results held back while a text-selection gesture runs, so the content is
     * not re-rendered under the selection.
     */
    private final List<Runnable> pendingAdjacentChapterUpdates = new ArrayList<>();
    private int visibleBookNumber = -1;
    private int visibleChapterNumber = -1;
    private final Handler readingMetricsHandler = new Handler(Looper.getMainLooper());
    private String lastRecordedReadingKey;
    private String readingExposureKey;
    private Runnable pendingReadingExposure;
    private final Handler readerScrollStateHandler = new Handler(Looper.getMainLooper());
    /**
     * Saves the chapter-relative scroll offset, not the raw scroll Y. It is skipped once the
     * screen generation is no longer current.
     */
    private final Runnable persistReaderScrollState = () -> {
        if (activity == null || readerScroll == null || !activity.isCurrent(generation)) return;
        activity.setReaderScrollY(currentChapterScrollOffset());
    };
    /**
     * One loaded chapter and its rendered view. Null verse or heading lists become empty lists so
     * rendering can iterate them. `view` stays null until rows are rendered, and the geometry
     * helpers skip such pages.
     */
    private static final class ChapterPage {
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        final List<VerseMarkup> markups;
        List<VerseAnnotation> annotations = Collections.emptyList();
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String, String> originalForms = Collections.emptyMap();
        boolean hasStrongNumbers;
        LinearLayout view;

        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings,
                    List<VerseMarkup> markups) {
            this.ref = ref; this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            this.markups = markups;
        }
    }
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
            if (loadedChapters.size() > 3 &&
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
        if (loadedChapters.size() > 3 && chapterAboveViewport(loadedChapters.get(0))) {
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
        readingMetricsHandler.postDelayed(pendingReadingExposure, 15000L);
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

}
