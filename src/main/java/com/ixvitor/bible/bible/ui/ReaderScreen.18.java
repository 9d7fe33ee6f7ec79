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
package com.ixvitor.bible.bible.ui;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ExactVerseSelection;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class ReaderScreen {

    /**
     * One loaded chapter. Null verse and heading lists become empty lists, so readers such as
     * individualSelectionIsContiguous can call isEmpty and size without null checks; markups is
     * stored exactly as passed.
     */
    private static final class ChapterPage {
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        final List<VerseMarkup> markups;
        LinearLayout view;
        boolean hasStrongNumbers;
        List<VerseAnnotation> annotations = Collections.emptyList();
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String, String> originalForms = Collections.emptyMap();

        ChapterPage(
                VerseRef ref,
                List<Verse> verses,
                List<ChapterHeading> headings,
                List<VerseMarkup> markups
        ) {
            this.ref = ref;
            // The empty list substituted here is immutable, so code may read it but must never add
            // to it.
            this.verses = verses == null
                    ? Collections.<Verse>emptyList()
                    : verses;
            this.headings = headings == null
                    ? Collections.<ChapterHeading>emptyList()
                    : headings;
            this.markups = markups;
        }
    }

    /**
     * A character span inside one verse's source text. anchorStart and anchorEnd are fixed when
     * the selection is made, while start and end stay mutable and are the values the counting and
     * slicing code reads.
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

        WordSelection(
                VerseRef reference,
                TextView view,
                String sourceText,
                int[] displayToSource,
                int start,
                int end
        ) {
            this.reference = reference;
            this.view = view;
            // Null text is stored as an empty string, so slice and wordBounds are always handed a
            // string.
            this.sourceText = sourceText == null ? "" : sourceText;
            this.displayToSource = displayToSource;
            this.anchorStart = start;
            this.anchorEnd = end;
            this.start = start;
            this.end = end;
        }

        /**
         * Rebinds the view, text and display-to-source mapping while leaving the reference, the
         * anchor and the current span as they are.
         */
        void attach(
                TextView view,
                String sourceText,
                int[] displayToSource
        ) {
            this.view = view;
            this.sourceText = sourceText == null ? "" : sourceText;
            this.displayToSource = displayToSource;
        }
    }

    /**
     * Per-surface selection data. rows keeps insertion order, and selectedText emits verses in
     * that order without sorting.
     */
    private static final class SelectionSurface {
        final ReaderSelectionHost host;
        final BibleReaderScrollView scroll;
        final LinkedHashMap<VerseRef, SelectionRow> rows =
                new LinkedHashMap<>();
        String moduleId;
        Book book;
        ModuleDescriptor descriptor;
        List<VerseAnnotation> annotations = Collections.emptyList();
        boolean annotationsLoaded;
        boolean loadingAnnotations;
        /**
         * Marked volatile, so a write on one thread is visible to reads on another thread.
         */
        volatile int annotationRequest;
        Runnable pendingRender;

        SelectionSurface(
                BibleReaderScrollView scroll,
                ReaderSelectionHost host
        ) {
            this.scroll = scroll;
            this.host = host;
        }
    }

    /**
     * Starts empty, so findBook in shortSelectionReference returns whatever it yields for an empty
     * list until books are set.
     */
    private List<Book> books = Collections.emptyList();
    private BibleServices services;
    private BibleActivity activity;
    private VerseCrossReferenceIndicators crossReferenceIndicators;
    private BibleReaderScrollView readerScroll;
    private SelectionSurface selectionSurface;
    private final ArrayList<ChapterPage> loadedChapters =
            new ArrayList<>();
    private WordSelection wordSelection;
    /**
     * Anchor and focus are stored in gesture order, not sorted; selectedRange puts them in order.
     */
    private VerseRef selectionAnchor;
    private VerseRef selectionFocus;
    private boolean selectionMode;
    private boolean selectionVisible;
    private boolean selectionGestureInProgress;
    /**
     * When this set is non-empty it replaces the anchor/focus span for membership, counts and
     * labels.
     */
    private final ExactVerseSelection individuallySelectedVerses =
            new ExactVerseSelection();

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
                (choice, title) -> {
                    if (VerseCollectionPicker.isImportedChoice(
                            choice
                    )) {
                        saveBookmarkToImportedCollection(
                                range,
                                choice,
                                title
                        );
                    } else {
                        saveAnnotation(
                                VerseAnnotation.Type.BOOKMARK,
                                null,
                                null,
                                choice,
                                title
                        );
                    }
                }
        );
    }

}
