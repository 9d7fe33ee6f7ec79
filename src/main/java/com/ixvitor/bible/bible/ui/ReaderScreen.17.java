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
package com.ixvitor.bible.bible.ui;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ExactVerseSelection;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.json.JSONObject;

public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;

    private List<Book> books = Collections.emptyList();
    private BibleReaderScrollView readerScroll;
    private VerseCrossReferenceIndicators crossReferenceIndicators;
    private ModuleDescriptor currentDescriptor;

    /**
     * Compared through activity.isCurrent before async results and posted work act, so callbacks
     * from an older generation do nothing.
     */
    private long generation;
    /**
     * True while a range is being extended from the anchor. False for a single verse or a toggled
     * set of individual verses.
     */
    private boolean selectionMode;
    private boolean selectionVisible;
    /**
     * Anchor and focus are the two ends of the selected range, in either order. Anchor is set only
     * when a new selection starts.
     */
    private VerseRef selectionAnchor;
    private VerseRef selectionFocus;

    private List<VerseAnnotation> annotations = Collections.emptyList();
    /**
     * Per-chapter subsets of annotations, keyed by annotationChapterKey. Filled lazily by
     * annotationsFor and emptied whenever the annotation list is replaced.
     */
    private final Map<Long, List<VerseAnnotation>> annotationChapters = new HashMap<>();
    private List<JSONObject> importedWordMarks = Collections.emptyList();
    /**
     * Records every row painted as selected, so those rows can be found again later.
     */
    private final Set<SelectionRow> paintedSelectionRows = new HashSet<>();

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
     * Per scroll view state: the rows currently shown (in insertion order), the module and book
     * they belong to, and that surface's own annotation list and load status.
     */
    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<>();
        ModuleDescriptor descriptor;
        Book book;
        String moduleId;
        List<VerseAnnotation> annotations = Collections.emptyList();
        /**
         * Bumped to invalidate in-flight annotation loads. A callback applies its result only if
         * its captured request number still equals this value.
         */
        volatile int annotationRequest;
        boolean loadingAnnotations;
        boolean annotationsLoaded;
        /**
         * Render held back by deferSelectionRender while a selection gesture runs on this surface.
         */
        Runnable pendingRender;

        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll = scroll;
            this.host = host;
        }
    }

    /**
     * One loaded chapter of the main reader, with its verses, headings, markup and the annotations
     * and word marks filtered to it.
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
        /**
         * Null verses or headings become empty lists. Markups are stored as passed.
         */
        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings, List<VerseMarkup> m){
            this.ref=ref;
            this.verses=verses==null?Collections.emptyList():verses;
            this.headings=headings==null?Collections.emptyList():headings;
            this.markups=m;
        }
    }
    /**
     * Merge order in mergeLoadedChapterMetadata follows this list's order.
     */
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();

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
     * Data for one theme dot beside a verse. A null subtitle is stored as an empty string.
     */
    private static final class ThemeDot {
        final String id, name, subtitle; final int color;
        ThemeDot(String id, String name, int color){this(id,name,color,"");}
        ThemeDot(String id, String name, int color, String subtitle){this.id=id;this.name=name;this.color=color;this.subtitle=subtitle==null?"":subtitle;}
    }

    /**
     * A word-level selection inside one verse. anchorStart and anchorEnd stay fixed while start
     * and end move. displayToSource maps displayed text offsets back to sourceText.
     */
    private static final class WordSelection {
        final VerseRef reference;
        final int anchorStart;
        final int anchorEnd;
        final ArrayList<Object> highlightSpans = new ArrayList<>();
        TextView view;
        String sourceText;
        int[] displayToSource;
        int start;
        int end;

        WordSelection(VerseRef reference, TextView view, String sourceText,
                      int[] displayToSource, int anchorStart, int anchorEnd) {
            this.reference = reference;
            this.view = view;
            this.sourceText = sourceText == null ? "" : sourceText;
            this.displayToSource = displayToSource;
            this.anchorStart = anchorStart;
            this.anchorEnd = anchorEnd;
            start = anchorStart;
            end = anchorEnd;
        }

        /**
         * Rebinds the selection to a new TextView when the verse row is registered again after a
         * re-render, keeping the offsets.
         */
        void attach(TextView text, String source, int[] mapping) {
            view = text;
            sourceText = source == null ? "" : source;
            displayToSource = mapping;
        }
    }

    private String moduleId;
    private VerseRef position;

    /**
     * Non-contiguous set of verses built by plain taps on an already shown selection. While it is
     * non-empty it takes the place of the anchor–focus range.
     */
    private final ExactVerseSelection individuallySelectedVerses=new ExactVerseSelection();
    private WordSelection wordSelection;
    private final Map<BibleReaderScrollView, SelectionSurface> selectionSurfaces =
            new HashMap<>();
    /**
     * Weak keys let mapping entries go away once their TextView is no longer referenced elsewhere.
     */
    private final Map<TextView, int[]> selectionTextMappings = new WeakHashMap<>();
    private SelectionSurface selectionSurface;
    private boolean selectionGestureInProgress;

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

}
