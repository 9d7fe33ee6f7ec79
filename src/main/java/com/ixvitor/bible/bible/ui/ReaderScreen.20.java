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
package com.ixvitor.bible.bible.ui;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ExactVerseSelection;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    private LinearLayout controls;
    private TextView status;
    private LinearLayout versesContainer;
    private BibleReaderScrollView readerScroll;
    private String moduleId;
    private List<ModuleDescriptor> bibleModules = Collections.emptyList();
    private List<Book> books = Collections.emptyList();
    private List<Integer> chapters = Collections.emptyList();
    private Book book;
    private VerseRef position;
    /**
     * Passed to activity.isCurrent before any asynchronous result is applied; a result whose
     * generation no longer matches is ignored.
     */
    private long generation;
    private boolean focusMode;
    private boolean tabletLayout;
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    private String activeTabletPaneId;
    private Book activeTabletBook;
    private boolean applyingPhoneSync;
    private boolean applyingTabletSync;
    private boolean phoneParallelHeaderActive;
    /**
     * Visibility the status line and controls should have outside focus mode; showError records
     * VISIBLE here even when focus mode hides the real views.
     */
    private int regularStatusVisibility = View.VISIBLE;
    private int regularControlsVisibility = View.GONE;
    private boolean parallelEnabled;
    private boolean primaryStrongAvailable;
    private boolean parallelStrongAvailable;
    private Book parallelCurrentBook;
    private int lastParallelBook = -1;
    private int lastParallelChapter = -1;
    private ParallelScrollAnchor latestSecondaryScrollAnchor;
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    private int visibleBookNumber = -1;
    private boolean loadingPrevious;
    private boolean loadingNext;
    /**
     * Incremented by each navigation and translation switch; background jobs capture the value and
     * are discarded once a newer request exists.
     */
    private volatile int navigationRequest;
    private volatile int streamGeneration;
    /**
     * Incremented only by direct navigation, so a synchronized load that captured an older value
     * is not displayed and its scroll is abandoned.
     */
    private volatile int syncPositionRequest;
    private VerseRef pendingPrimarySyncChapter;
    private Runnable pendingReaderDisplay;
    /**
     * Verses picked one by one; resetSelectionState empties this together with the range and word
     * selection.
     */
    private final ExactVerseSelection individuallySelectedVerses = new ExactVerseSelection();
    private WordSelection wordSelection;
    private boolean selectionGestureInProgress;
    private boolean selectionMode;
    private VerseRef selectionAnchor;
    private VerseRef selectionFocus;
    private boolean selectionVisible;
    private ReaderAppearanceWidget appearanceWidget;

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
        // once the stream has crossed into another book.
        int selectedBookNumber = visibleBookNumber >= 0 ? visibleBookNumber : position.getBookNumber();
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

    /**
     * Tracks a word range inside one verse. The anchor is fixed at creation, and start and end
     * begin equal to it. attach moves the selection to a new TextView and source text without
     * changing the anchor or range; a null source becomes an empty string.
     */
    private static final class WordSelection {
        final VerseRef reference;
        TextView view;
        String sourceText;
        int[] displayToSource;
        final int anchorStart;
        final int anchorEnd;
        int start;
        int end;
        /**
         * The span objects currently set to show this selection.
         */
        final ArrayList<Object> highlightSpans = new ArrayList<>();

        WordSelection(VerseRef reference, TextView view, String sourceText, int[] displayToSource, int anchorStart, int anchorEnd) {
            this.reference = reference;
            this.view = view;
            this.sourceText = sourceText == null ? "" : sourceText;
            this.displayToSource = displayToSource;
            this.anchorStart = anchorStart;
            this.anchorEnd = anchorEnd;
            this.start = anchorStart;
            this.end = anchorEnd;
        }

        void attach(TextView nextView, String nextSourceText, int[] nextDisplayToSource) {
            this.view = nextView;
            this.sourceText = nextSourceText == null ? "" : nextSourceText;
            this.displayToSource = nextDisplayToSource;
        }
    }


    /**
     * Holds an id, name, color and subtitle; the three-argument form and a null subtitle both give
     * an empty subtitle.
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
            this.subtitle = subtitle == null ? "" : subtitle;
        }
    }
}
