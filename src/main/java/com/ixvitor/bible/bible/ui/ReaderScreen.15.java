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
package com.ixvitor.bible.bible.ui;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;

public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Every load callback and posted runnable passes this value to activity.isCurrent, so work
     * started by a screen that is no longer current is dropped.
     */
    private long generation;

    private LinearLayout readerStage;
    private BibleReaderScrollView readerScroll;
    private ReaderSelectionHost readerViewport;
    private ImportedReaderStyle importedReaderStyle;
    private BibleReaderScrollView parallelScroll;
    private ReaderSelectionHost parallelViewport;
    private LinearLayout parallelContent;
    private boolean tabletLayout;
    /**
     * Split weights of the primary pane in the side-by-side split (column) and the stacked split
     * (row); the parallel pane gets 1 minus the ratio. Both are updated when the divider is
     * dragged and pushed back to the activity.
     */
    private float tabletColumnRatio = .5f;
    private float tabletRowRatio = .5f;
    private ModuleDescriptor currentDescriptor;
    private Book book;
    private VerseRef position;
    private VerseRef navigationCenterReference;
    private List<Book> books = Collections.emptyList();
    private List<ChapterHeading> headings = Collections.emptyList();
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    /**
     * A value of -1 means nothing is visible yet, and refreshParallelPane then falls back to
     * position.
     */
    private int visibleBookNumber = -1;
    private int visibleChapterNumber = -1;
    /**
     * While true, scroll events on the parallel pane do not reactivate its header or schedule a
     * sync, so moving the pane by code does not feed back into the sync. A user touch clears it.
     */
    private boolean applyingPhoneSync;
    private boolean parallelEnabled;
    /**
     * Any non-zero value forces the stacked (vertical) split in useHorizontalParallelSplit.
     */
    private int parallelOrientation;
    private boolean parallelSplitHorizontal;
    private String parallelModuleId;
    private ModuleDescriptor parallelDescriptor;
    private Book parallelCurrentBook;
    private boolean parallelStrongAvailable;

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
     * A loaded primary chapter. Verses and headings become empty lists when null. Annotations,
     * word marks and original forms start as empty immutable collections.
     */
    private static final class ChapterPage {
        boolean hasStrongNumbers;
        LinearLayout view;
        List<VerseAnnotation> annotations = Collections.emptyList();
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String, String> originalForms = Collections.emptyMap();
        final List<VerseMarkup> markups;
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;

        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings, List<VerseMarkup> markups) {
            this.markups = markups;
            this.ref = ref;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
        }
    }

    /**
     * Blocks currently shown in the parallel pane, in display order. Cleared whenever a fresh
     * chapter is requested.
     */
    private final ArrayList<ParallelChapterBlock> parallelChapterBlocks = new ArrayList<>();
    private List<Book> parallelBooks = Collections.emptyList();
    /**
     * The book and chapter last requested for the parallel pane. refreshParallelPane skips a
     * request for the same pair; setting both to -1 forces the next refresh to reload.
     */
    private int lastParallelBook = -1, lastParallelChapter = -1;
    /**
     * Each counter is incremented to invalidate loads still in flight. Callbacks capture the value
     * at start and ignore their result if it no longer matches.
     */
    private int parallelRequest;
    private int parallelPreviousRequest;
    private int parallelNextRequest;
    private boolean loadingParallelPrevious;
    private boolean loadingParallelNext;
    private boolean reachedParallelBeginning;
    private boolean reachedParallelEnd;
    /**
     * First and last chapter edges loaded in the parallel pane. After a fresh render both point at
     * the single block's edge.
     */
    private VerseRef parallelLoadedFrom;
    private VerseRef parallelLoadedThrough;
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
                ratio -> {
                    if (parallelSplitHorizontal) tabletColumnRatio = ratio;
                    else tabletRowRatio = ratio;
                    activity.setTabletSplitRatios(tabletColumnRatio, tabletRowRatio);
                });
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

}
