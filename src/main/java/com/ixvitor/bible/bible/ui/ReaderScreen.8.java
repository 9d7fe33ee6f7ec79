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
package com.ixvitor.bible.bible.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.json.JSONObject;

public final class ReaderScreen {

    /**
     * The activeTablet fields describe the tablet pane that currently owns the header;
     * activatePrimaryReaderHeader clears all four together, and refreshReaderHeaderContext uses
     * them only while activeTabletPaneId and activeTabletModuleId are both set.
     */
    private Book activeTabletBook;
    private String activeTabletModuleId;
    private String activeTabletPaneId;
    private VerseRef activeTabletReference;
    private BibleActivity activity;
    private boolean applyingPhoneSync;
    private Book book;
    private LinearLayout chapterSelector;
    private TextView chapterSelectorLabel;
    private ModuleDescriptor currentDescriptor;
    /**
     * Compared through activity.isCurrent in posted and asynchronous callbacks, so a callback that
     * outlives the screen state it was created for returns without touching views.
     */
    private long generation;
    private String moduleId;
    /**
     * Together with originalStrongLookupScheduled and queuedOriginalStrongTopics, this decides
     * when original-language loading has finished: all three must be idle or empty.
     */
    private boolean originalStrongLookupInFlight;
    private boolean originalStrongLookupScheduled;
    private LinearLayout parallelContent;
    private Book parallelCurrentBook;
    private ModuleDescriptor parallelDescriptor;
    private boolean parallelEnabled;
    private String parallelModuleId;
    private BibleReaderScrollView parallelScroll;
    private boolean parallelStrongAvailable;
    private boolean phoneParallelHeaderActive;
    private VerseRef position;
    private boolean primaryStrongAvailable;
    private BibleReaderScrollView readerScroll;
    private BibleServices services;
    private StrongDisplayButton strongDisplayButton;
    private boolean strongDisplayLoading;
    /**
     * Number of lexeme topics when loading began; it is the denominator of the progress percentage
     * and stays fixed while strongLoadingTopics shrinks.
     */
    private int strongLoadingTotal;
    private boolean tabletLayout;
    /**
     * Saved viewports keyed by pane: "phone-parallel" holds a saved position bundle, and "active"
     * names the pane that owned the header when the positions were saved.
     */
    private Bundle themePaneViewports;
    private LinearLayout translationSelector;
    private LinearLayout versesContainer;
    private final Set<String> strongLoadingTopics = new HashSet<>();
    private final Set<String> modulesWithObservedStrong = new HashSet<>();
    /**
     * Insertion order is kept, so queued lexemes stay in the order they were found across chapters
     * and panes; duplicate lexemes collapse into one key.
     */
    private final LinkedHashMap<String, String> queuedOriginalStrongTopics =
            new LinkedHashMap<>();
    private List<ModuleDescriptor> bibleModules = Collections.emptyList();
    private List<Book> books = Collections.emptyList();
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    private final ArrayList<ParallelChapterBlock> parallelChapterBlocks =
            new ArrayList<>();
    /**
     * -1 matches no book or chapter; applyStrongDisplayMode resets both values to it before
     * refreshing the parallel pane.
     */
    private int lastParallelBook = -1;
    private int lastParallelChapter = -1;
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    private int visibleBookNumber = -1;
    /**
     * One selection state per scroll view, so the primary and parallel panes keep their own rows
     * and annotations; restoreThemePhoneViewport looks up parallel rows here.
     */
    private final Map<BibleReaderScrollView, SelectionSurface> selectionSurfaces = new HashMap<>();
    /**
     * Verse row views by reference; captureStudyReturnPosition reads a row's on-screen position
     * from this map.
     */
    private final Map<VerseRef, LinearLayout> verseRows = new HashMap<>();

    /**
     * Selection state tied to one scroll view: the rendered rows in insertion order, the module
     * and book they came from, and the annotation loading state. annotationRequest is volatile so
     * a value written on one thread is seen on another when annotation results come back.
     */
    private static final class SelectionSurface {
        volatile int annotationRequest;
        boolean annotationsLoaded;
        Book book;
        ModuleDescriptor descriptor;
        boolean loadingAnnotations;
        String moduleId;
        Runnable pendingRender;
        final LinkedHashMap<VerseRef, SelectionRow> rows =
                new LinkedHashMap<>();
        List<VerseAnnotation> annotations = Collections.emptyList();
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;

        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll = scroll;
            this.host = host;
        }
    }

    /**
     * One loaded chapter of the primary text with its verses, headings, markup and annotation
     * data; view stays null until the chapter is laid out, and the lookups that read it skip pages
     * without a view.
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

        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings,
                List<VerseMarkup> markups) {
            this.markups = markups;
            this.ref = ref;
            // Null verse and heading lists become empty lists, so primaryHeading and other readers
            // can call isEmpty and get without null checks; markups is stored as given.
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
        }
    }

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
}
