/*
 * Keeps the reader screen in step with synced personal data, tracks reading time per book, and
 * publishes the visible verse back to the activity. refreshSyncedData fetches annotations, word
 * marks, bookmark categories and sets, imported style and the module catalog off the main thread.
 * It then redistributes them onto the loaded ChapterPage objects and restores the scroll anchor
 * once the new layout is measured. Reading time is credited through a main-looper handler that
 * ticks every 15 seconds until five minutes pass without interaction. Async callbacks check
 * generation and moduleId so that results arriving for a replaced screen or version are dropped.
 */
package com.ixvitor.bible.bible.ui;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds mutable UI state that is read and written on the main thread; background work only
 * produces data that callbacks apply here after passing the staleness checks.
 */
public final class ReaderScreen {
    private String activeTabletPaneId;
    private BibleActivity activity;
    private VerseCrossReferenceIndicators crossReferenceIndicators;
    private boolean focusMode;
    private ImportedReaderStyle importedReaderStyle;
    private VerseRef lastPhoneSyncedSecondaryReference;
    private String moduleId;
    private boolean parallelEnabled;
    private String parallelModuleId;
    private BibleReaderScrollView parallelScroll;
    private VerseRef pendingPrimarySyncChapter;
    private Runnable pendingReaderRender;
    private Runnable pendingVisibleVerseUpdate;
    private ModuleDescriptor pendingVisibleVerseUpdateDescriptor;
    private String pendingVisibleVerseUpdateModule;
    private VerseRef pendingVisibleVerseUpdateReference;
    private boolean phoneParallelHeaderActive;
    private VerseRef position;
    private BibleReaderScrollView readerScroll;
    private boolean selectionGestureInProgress;
    private BibleServices services;
    /**
     * Counter that is bumped to invalidate an in-flight primary position sync; it is volatile
     * because it may be read off the main thread.
     */
    private volatile int syncPositionRequest;
    private LinearLayout versesContainer;
    private List<Book> books = Collections.emptyList();
    private List<VerseAnnotation> annotations = Collections.emptyList();
    private List<JSONObject> importedWordMarks = Collections.emptyList();
    private LinearLayout screen;
    /**
     * Screen generation passed to activity.isCurrent so that callbacks from an older instance of
     * the screen do nothing.
     */
    private long generation;
    private TextView status;
    private List<ModuleDescriptor> bibleModules = java.util.Collections.emptyList();
    private ModuleDescriptor currentDescriptor;
    private Book book;
    private final java.util.ArrayList<TabletParallelPane> tabletParallelPanes = new java.util.ArrayList<>();
    private int regularStatusVisibility = View.VISIBLE;
    /**
     * Set to -1 to force refreshParallelPane to treat the next chapter as new.
     */
    private int lastParallelBook = -1;
    private int lastParallelChapter = -1;
    private final java.util.ArrayList<ChapterPage> loadedChapters = new java.util.ArrayList<>();
    private List<BookmarkCategory> bookmarkCategories = java.util.Collections.emptyList();
    private List<org.json.JSONObject> importedBookmarkSets = java.util.Collections.emptyList();
    /**
     * One selection surface per scroll view; the main reader and the parallel scroll each have
     * their own rows and annotation state.
     */
    private final java.util.Map<BibleReaderScrollView, SelectionSurface> selectionSurfaces = new java.util.HashMap<>();
    private final android.os.Handler readingMetricsHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * At most one reading-time tick is pending; this holds it so it can be cancelled and so a
     * stale runnable can recognise itself.
     */
    private Runnable pendingReadingTimeTick;
    private int readingTimeBookNumber;
    /**
     * Elapsed-realtime millis up to which time has already been credited; 0 means no active
     * session.
     */
    private long readingTimeCheckpointElapsed;
    private long readingTimeLastInteractionElapsed;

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
            if (now - readingTimeLastInteractionElapsed >= 300000L) {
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
                if (now - readingTimeLastInteractionElapsed >= 300000L) {
                    readingTimeCheckpointElapsed = 0L;
                    return;
                }
                scheduleReadingTimeTick();
            }
        };
        readingMetricsHandler.postDelayed(pendingReadingTimeTick, 15000L);
    }

    // Credits whole seconds up to five minutes after the last interaction.
    private void recordReadingTimeCheckpoint(long now) {
        if (readingTimeBookNumber <= 0 || readingTimeCheckpointElapsed <= 0L
                || readingTimeLastInteractionElapsed <= 0L) return;
        long activeUntil = Math.min(now, readingTimeLastInteractionElapsed + 300_000);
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
     * Per-scroll-view selection state: rows are kept in insertion order by verse, and
     * annotationRequest is advanced on each refresh so older loads can be told apart.
     */
    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<>();
        Book book;
        ModuleDescriptor descriptor;
        String moduleId;
        List<VerseAnnotation> annotations = java.util.Collections.emptyList();
        boolean annotationsLoaded;
        boolean loadingAnnotations;
        volatile int annotationRequest;
        Runnable pendingRender;
        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll = scroll;
            this.host = host;
        }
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

    /**
     * One loaded chapter: its verses, headings and markup, the inflated view, and the annotations
     * and word marks filtered to this chapter.
     */
    private static final class ChapterPage {
        final List<VerseMarkup> markups;
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        LinearLayout view;
        boolean hasStrongNumbers;
        List<VerseAnnotation> annotations = java.util.Collections.emptyList();
        List<JSONObject> wordMarks = java.util.Collections.emptyList();
        java.util.Map<String, String> originalForms = java.util.Collections.emptyMap();

        ChapterPage(VerseRef ref, List<Verse> verses,
                List<ChapterHeading> headings, List<VerseMarkup> markups) {
            this.markups = markups;
            this.ref = ref;
            // Null verse and heading lists become empty lists, so code that iterates them needs no
            // null checks; markups are stored as given.
            this.verses = verses == null ? java.util.Collections.emptyList() : verses;
            this.headings = headings == null ? java.util.Collections.emptyList() : headings;
        }
    }
}
