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
package com.ixvitor.bible.bible.ui;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

/**
 * Keeps no constructor or methods of its own besides the nested types, so its state lives entirely
 * in the fields below and their defaults.
 */
public final class ReaderScreen {
    private Book book;
    private String moduleId;
    private LinearLayout screen;
    /**
     * Tablet pane views that SplitTouchListener treats as closable; a divider next to any view in
     * this list may collapse it.
     */
    private final ArrayList<View> tabletPanelCells = new ArrayList<>();
    private boolean parallelEnabled;
    private String parallelModuleId;
    /**
     * Passed back unchanged to applyParallel when a drag hides the parallel pane, so the
     * orientation is kept for the next time it is shown.
     */
    private int parallelOrientation;
    /**
     * Compared by identity with a split's second pane to recognise the phone layout's
     * main-plus-parallel pair.
     */
    private ReaderSelectionHost parallelViewport;
    private VerseRef position;
    private boolean tabletLayout;
    private List<Book> books = Collections.emptyList();
    private List<Integer> chapters = Collections.emptyList();
    private List<Verse> verses = Collections.emptyList();
    private List<ChapterHeading> headings = Collections.emptyList();
    private List<VerseAnnotation> annotations = Collections.emptyList();
    private List<BookmarkCategory> bookmarkCategories = Collections.emptyList();
    private List<JSONObject> importedBookmarkSets = Collections.emptyList();

    /**
     * Pairs one built parallel verse row with its parsed markup and whether that markup carried
     * Strong's numbers.
     */
    private static final class ParallelVerseRow {
        final LinearLayout row;
        final VerseMarkup markup;
        final boolean hasStrong;

        ParallelVerseRow(LinearLayout row, boolean hasStrong, VerseMarkup markup) {
            this.row = row;
            this.hasStrong = hasStrong;
            this.markup = markup;
        }
    }

    /**
     * Outcome of loading a parallel module's chapter; error carries a failure message alongside
     * whatever data was loaded.
     */
    private static final class ParallelResult {
        final ModuleDescriptor descriptor;
        final Book book;
        final int chapter;
        final List<Book> books;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        final String error;

        /**
         * Shortcut for results that carry only verses, for example on failure; chapter becomes 0
         * and books and headings become empty.
         */
        ParallelResult(ModuleDescriptor descriptor, Book book, List<Verse> verses, String error) {
            this(descriptor, book, Collections.emptyList(), 0, verses, Collections.emptyList(), error);
        }

        ParallelResult(ModuleDescriptor descriptor, Book book, List<Book> books, int chapter, List<Verse> verses,
                       List<ChapterHeading> headings, String error) {
            this.descriptor = descriptor;
            this.book = book;
            this.chapter = chapter;
            // Null lists are replaced with empty ones so consumers can iterate without null
            // checks.
            this.books = books == null ? Collections.emptyList() : books;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            this.error = error;
        }

        int chapter() {
            return chapter;
        }
    }

    /**
     * One chapter's loaded content; the non-final fields start empty and are filled after
     * construction, and view holds the layout once it is built.
     */
    private static final class ChapterPage {
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        final List<VerseMarkup> markups;
        boolean hasStrongNumbers;
        LinearLayout view;
        List<VerseAnnotation> annotations = Collections.emptyList();
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String, String> originalForms = Collections.emptyMap();

        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings,
                    List<VerseMarkup> markups) {
            this.ref = ref;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            this.markups = markups;
        }
    }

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
     * Bundle of user data and module list produced together, so they can be applied to the screen
     * in one step.
     */
    private static final class SyncedReaderData {
        final List<VerseAnnotation> annotations;
        final List<BookmarkCategory> categories;
        final List<JSONObject> marks;
        final List<JSONObject> sets;
        final ImportedReaderStyle style;
        final List<ModuleDescriptor> modules;
        SyncedReaderData(List<VerseAnnotation> annotations, List<BookmarkCategory> categories,
                         List<JSONObject> marks, List<JSONObject> sets, ImportedReaderStyle style,
                         List<ModuleDescriptor> modules) {
            this.annotations = annotations; this.categories = categories; this.marks = marks; this.sets = sets; this.style = style;
            this.modules = modules;
        }
    }

    /**
     * Result of resolving a Strong's number: the dictionary module and entry, an error message,
     * and optionally a lexicon match.
     */
    private static final class StrongLookup {
        final ModuleDescriptor dictionary;
        final DictionaryEntry entry;
        final StrongLexiconLookup.Match wordDictionary;
        final String error;
        StrongLookup(ModuleDescriptor dictionary, DictionaryEntry entry, String error) {
            // The shorter form leaves the lexicon match null.
            this(dictionary, entry, error, null);
        }
        StrongLookup(ModuleDescriptor dictionary, DictionaryEntry entry, String error,
                     StrongLexiconLookup.Match wordDictionary) {
            this.dictionary = dictionary; this.entry = entry; this.error = error; this.wordDictionary = wordDictionary;
        }
    }

    /**
     * Marks a Strong's number shown in verse text; start and end stay mutable, while the source
     * word range records where the word sat in the original text.
     */
    private static final class StrongBadge {
        int start;
        int end;

        /**
         * -1 means no word range has been assigned yet.
         */
        int wordStart = -1;
        int wordEnd = -1;

        final int sourceWordStart;
        final int sourceWordEnd;
        final VerseMarkup.StrongNumber strong;
        final String topic;
        final String word;
        final VerseRef reference;
        final String sourceModuleId;

        StrongBadge(
                int start,
                int end,
                VerseMarkup.StrongNumber strong,
                String topic,
                String word,
                int sourceWordStart,
                int sourceWordEnd,
                VerseRef reference,
                String sourceModuleId
        ) {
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
     * Per-gesture bookkeeping for verse text touches: down and last positions, pending runnables
     * for pointer updates and long press, and what the gesture has hit so far.
     */
    private static final class TextTouchState {
        float downX;
        float downY;
        float lastRawX;
        float lastRawY;
        Runnable pointerUpdate;
        boolean active;
        boolean moved;
        boolean longPress;
        boolean wordSelectionStarted;
        float pointerX;
        float pointerY;
        Runnable longPressAction;
        VerseRef rangeAnchor;
        StrongBadge badge;
        VerseRef reference;
    }

    /**
     * A span of text grouped with its original-language terms; rightToLeft records the script
     * direction of the group.
     */
    private static final class OriginalWordGroup {
        final int start;
        final int end;
        final boolean rightToLeft;
        final ArrayList<String> terms = new ArrayList<>();
        OriginalWordGroup(int start, int end, boolean rightToLeft) {
            this.start = start; this.end = end; this.rightToLeft = rightToLeft;
        }
    }

    /**
     * One scrollable reading surface with its rows in insertion order, the module they belong to,
     * and its lazily loaded annotations.
     */
    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<>();
        Book book;
        ModuleDescriptor descriptor;
        String moduleId;
        /**
         * Volatile so that a value written by one thread is visible to the others that read it.
         */
        volatile int annotationRequest;
        boolean annotationsLoaded;
        boolean loadingAnnotations;
        /**
         * A render deferred while annotations are still loading.
         */
        Runnable pendingRender;
        List<VerseAnnotation> annotations = Collections.emptyList();
        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll = scroll;
            this.host = host;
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
