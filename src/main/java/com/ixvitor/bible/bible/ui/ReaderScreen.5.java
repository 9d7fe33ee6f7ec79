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
package com.ixvitor.bible.bible.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.json.JSONObject;

/**
 * All fields are mutated from display() and renderVerseRows(); the verse maps are only valid for
 * the views currently inside versesContainer.
 */
public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    private LinearLayout root;
    private LinearLayout versesContainer;
    private LinearLayout chapterSelector;
    private LinearLayout controls;
    private LinearLayout translationSelector;
    /**
     * When parallel sync is enabled, each of these panes is asked to center the same reference
     * that centerPrimary() centers.
     */
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    /**
     * These record the visibility that status and controls should have outside focus mode.
     * display() stores them next to the real views, which it hides instead whenever focusMode is
     * on.
     */
    private int regularStatusVisibility = View.VISIBLE;
    private int regularControlsVisibility = View.GONE;
    /**
     * -1 means no parallel chapter is recorded; every display() resets both back to -1.
     */
    private int lastParallelBook = -1;
    private int lastParallelChapter = -1;
    /**
     * Ordered window of chapter pages, in the same order as their views in versesContainer.
     * display() replaces it with one page. An empty list means the next display() is a first
     * display.
     */
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    /**
     * verses and headings are normalised to empty lists, but markups is stored as given.
     * renderVerseRows reads one markup per verse by index, so markups must line up with verses.
     */
    private static final class ChapterPage {
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        final List<VerseMarkup> markups;
        List<VerseAnnotation> annotations = Collections.emptyList();
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String,String> originalForms = Collections.emptyMap();
        /**
         * Stays null until renderVerseRows builds the page. Appended renders skip pages whose view
         * is already set.
         */
        LinearLayout view;
        /**
         * Recomputed whenever the page view is rebuilt, and reused unchanged for pages that an
         * appended render keeps.
         */
        boolean hasStrongNumbers;
        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings, List<VerseMarkup> markups) {
            this.ref = ref;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            this.markups = markups;
        }
    }
    private TextView status;
    private BibleReaderScrollView readerScroll;
    /**
     * A deferred display captures this value and runs only if it has not changed by the time it
     * executes.
     */
    private volatile int navigationRequest;
    /**
     * Incremented on every successful call into display() past the gesture check.
     */
    private volatile int streamGeneration;
    /**
     * Passed to activity.isCurrent() by posted scroll and layout callbacks, so that stale
     * callbacks do nothing.
     */
    private long generation;
    /**
     * Consumed once by display(), which clears it whether or not it could be applied.
     */
    private ReaderStudyReturnPosition studyReturnPosition;
    /**
     * Work stored here while selectionGestureInProgress is true, so the current selection is not
     * torn down.
     */
    private Runnable pendingReaderRender;
    private Runnable pendingReaderDisplay;
    private boolean pendingReaderScrollMoved;
    private boolean scrollFrameQueued;
    private boolean focusMode;
    private boolean loadingPrevious;
    private boolean loadingNext;
    private boolean reachedBeginning;
    private boolean reachedEnd;
    private boolean hasAdjacentPrefetchScroll;
    private boolean primaryStrongAvailable;
    private boolean parallelStrongAvailable;
    private boolean selectionGestureInProgress;
    private boolean selectionVisible;
    private VerseRef selectionFocus;
    private VerseRef position;
    /**
     * The last reference centerPrimary() was asked to center.
     */
    private VerseRef navigationCenterReference;
    private Book book;
    private ModuleDescriptor currentDescriptor;
    private String moduleId;
    private ImportedReaderStyle importedReaderStyle;
    /**
     * Only one location highlight exists at a time. These four fields describe it and are cleared
     * together by clearVerseLocationHighlight().
     */
    private ValueAnimator locationHighlightAnimator;
    private Drawable locationHighlightDrawable;
    private Drawable locationHighlightOriginalBackground;
    private LinearLayout locationHighlightRow;
    private int visibleBookNumber = -1;
    private int visibleChapterNumber = -1;
    /**
     * Filled with putAll on each display and never cleared here, so terms from earlier results
     * remain.
     */
    private final Map<String,String> originalStrongTerms = new HashMap<>();
    private List<ModuleDescriptor> bibleModules = Collections.emptyList();
    private List<Book> books = Collections.emptyList();
    private List<Integer> chapters = Collections.emptyList();
    private List<Verse> verses = Collections.emptyList();
    private List<ChapterHeading> headings = Collections.emptyList();
    private List<JSONObject> importedWordMarks = Collections.emptyList();
    private List<BookmarkCategory> bookmarkCategories = Collections.emptyList();
    private List<JSONObject> importedBookmarkSets = Collections.emptyList();
    /**
     * One selection surface per scroll view, so primary and parallel panes keep separate selection
     * rows.
     */
    private final Map<BibleReaderScrollView,SelectionSurface> selectionSurfaces = new HashMap<>();
    /**
     * Weak keys let mappings for discarded TextViews disappear; appended renders also remove them
     * explicitly.
     */
    private final Map<TextView,int[]> selectionTextMappings = new WeakHashMap<>();
    /**
     * Keyed by verse reference. A full render rebuilds these maps, and an appended render prunes
     * them to the verses still loaded.
     */
    private final Map<VerseRef,TextView> verseTextViews = new HashMap<>();
    private final Map<VerseRef,LinearLayout> verseRows = new HashMap<>();
    private final Map<VerseRef,LinearLayout> verseParents = new HashMap<>();
    private View activeSelectionToolbar;

    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        /**
         * Insertion order follows the order in which rows are added.
         */
        final LinkedHashMap<VerseRef,SelectionRow> rows = new LinkedHashMap<>();
        ModuleDescriptor descriptor;
        Book book;
        String moduleId;
        // Each surface keeps its own annotation snapshot.
        List<VerseAnnotation> annotations = Collections.emptyList();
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
            // Without a jump target, the scroll is posted so that versesContainer.getTop() is
            // measured after layout. For example, a top of 48 and an offset of 300 scroll to 348.
            if (finalJumpTarget == null) {
                final int finalY = finalParallelScroll;
                readerScroll.post(() -> readerScroll.scrollTo(0, versesContainer.getTop() + finalY));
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

}
