/*
 * Keeps the primary Bible text scrolled in step with a second, parallel version, and handles
 * turning parallel reading on, changing it and closing it. A scroll of the phone parallel pane is
 * captured as an anchor. The code first tries to scroll the primary pixel-exactly within chapter
 * pages that are already loaded; if that fails, it loads the matching chapter in the background
 * through services.executeIfCurrent and then navigates there. The counters syncPositionRequest and
 * navigationRequest, together with activity.isCurrent(generation), cause stale background results
 * to be dropped. The applyingPhoneSync and applyingTabletSync flags are raised around programmatic
 * primary scrolls, so syncPrimaryFromParallel ignores the scrolls this code triggers itself.
 */
package com.ixvitor.bible.bible.ui;
import android.view.View;
import android.widget.LinearLayout;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;

public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Every async guard and callback compares this value with activity.isCurrent, so work started
     * for an earlier state of the screen is discarded.
     */
    private long generation;
    private String moduleId;
    private List<ModuleDescriptor> bibleModules = Collections.emptyList();
    private List<Book> books = Collections.emptyList();
    private List<Verse> verses = Collections.emptyList();
    private VerseRef position;
    private boolean tabletLayout;
    private boolean parallelEnabled;
    private String parallelModuleId;
    private int parallelOrientation;
    private ModuleDescriptor currentDescriptor;
    private ModuleDescriptor parallelDescriptor;
    private Book parallelCurrentBook;
    /**
     * applyParallel resets this to -1 on every change to the parallel settings.
     */
    private int lastParallelBook = -1;
    private boolean phoneParallelHeaderActive;
    /**
     * Only the value "phone-parallel" lets scrolling of the parallel pane move the primary; when
     * parallel reading is disabled, applyParallel passes null to claimScrollDriver.
     */
    private String scrollDriverPaneId;
    /**
     * Holds the last sync failure that was shown, so the same message is not repeated. A
     * successful sync clears it.
     */
    private String lastParallelSyncFailureKey;
    /**
     * The last secondary verse that triggered a chapter load. A repeat of the same verse skips the
     * load, and applyParallel clears it.
     */
    private VerseRef lastPhoneSyncedSecondaryReference;
    /**
     * The newest anchor seen. The success callback reuses it to pixel-align the primary once the
     * chapter has loaded.
     */
    private ParallelScrollAnchor latestSecondaryScrollAnchor;
    private boolean applyingPhoneSync;
    private boolean applyingTabletSync;
    /**
     * Incremented for each background sync, and also when an exact scroll supersedes a pending
     * one. A load whose number no longer matches is ignored.
     */
    private volatile int syncPositionRequest;
    /**
     * These three fields together describe the in-flight sync, so the same chapter is not queued
     * twice within the same navigation and sync request.
     */
    private int pendingPrimarySyncNavigation;
    private int pendingPrimarySyncRequest;
    private VerseRef pendingPrimarySyncChapter;
    /**
     * Raised by each new navigation; a sync started before it will not apply its result.
     */
    private volatile int navigationRequest;
    private BibleReaderScrollView readerScroll;
    private BibleReaderScrollView parallelScroll;
    private LinearLayout parallelContent;

    /**
     * One chapter shown in the primary reader, with its verses, headings, markups and inflated
     * view. Null verse or heading lists become empty lists.
     */
    private static final class ChapterPage {
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        final List<VerseMarkup> markups;
        boolean hasStrongNumbers;
        List<VerseAnnotation> annotations = Collections.emptyList();
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String, String> originalForms = Collections.emptyMap();
        LinearLayout view;

        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings, List<VerseMarkup> markups) {
            this.ref = ref;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            this.markups = markups;
        }
    }

    /**
     * Scroll methods search these pages linearly by numbering, book and chapter.
     */
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    /**
     * Maps each VerseRef to its row. projectPrimaryAnchor uses it to find pixel bounds.
     */
    private final Map<VerseRef, LinearLayout> verseRows = new HashMap<>();
    private LinearLayout versesContainer;

    private void syncPrimaryFromParallel() {
        // This bails out while a sync-driven scroll is being applied, when sync is off, or when
        // the primary pane is the one driving the scroll.
        if (applyingPhoneSync || !activity.parallelSyncEnabled() || parallelContent == null
                || !"phone-parallel".equals(scrollDriverPaneId)) {
            return;
        }
        ParallelScrollAnchor anchor = VerseScrollGeometry.capture(parallelContent, 0,
                parallelScroll.getScrollY(), BibleUi.dp(activity, 72.0F));
        if (anchor == null) {
            return;
        }
        // The book context is updated first, so parallelCurrentBook matches the anchor before it
        // is passed on as the fallback book.
        updatePhoneParallelBookContext(anchor.reference);
        refreshReaderHeaderContext(false);
        syncPrimaryFromAnchor(anchor, parallelCurrentBook);
    }

    private void schedulePhoneParallelSync() {
        if (parallelScroll != null) {
            syncPrimaryFromParallel();
        }
    }

    private void syncPrimaryFromAnchor(ParallelScrollAnchor anchor, Book parallelBook) {
        latestSecondaryScrollAnchor = anchor;
        VerseRef exactPrimary = primaryReferenceForParallel(anchor.reference, parallelBook);
        // An exact scroll needs the chapter to be loaded already and its rows to be measured.
        boolean exactScrolled = exactPrimary != null
                && scrollPrimaryToAnchor(anchor.withReference(exactPrimary));
        if (exactScrolled) {
            // A pending chapter load is now obsolete. Bumping syncPositionRequest makes its
            // callbacks fail their request check.
            if (pendingPrimarySyncChapter != null) {
                syncPositionRequest++;
                pendingPrimarySyncChapter = null;
            }
            return;
        }
        // This skips the same secondary verse only on the load path, because an exact scroll
        // returns earlier and never records it.
        if (anchor.reference.equals(lastPhoneSyncedSecondaryReference)) {
            return;
        }
        lastPhoneSyncedSecondaryReference = anchor.reference;
        syncPrimaryFromReference(anchor.reference, parallelBook);
    }

    private void syncPrimaryFromReference(VerseRef reference, Book fallbackBook) {
        if (reference == null || currentDescriptor == null || moduleId == null) return;
        // These are snapshots taken at request time. The background work uses them, and the
        // success callback compares module and descriptor against the live fields to detect a
        // switch.
        ModuleDescriptor descriptor = currentDescriptor;
        String module = moduleId;
        List<Book> bookCatalog = books;
        List<ModuleDescriptor> modules = bibleModules;
        // Returns when the same chapter is already loading for the current navigation and sync
        // request; the verse number is not compared.
        if (pendingPrimarySyncChapter != null
                && pendingPrimarySyncNavigation == navigationRequest
                && pendingPrimarySyncRequest == syncPositionRequest
                && pendingPrimarySyncChapter.getNumbering() == reference.getNumbering()
                && pendingPrimarySyncChapter.getBookNumber() == reference.getBookNumber()
                && pendingPrimarySyncChapter.getChapter() == reference.getChapter()) {
            return;
        }
        pendingPrimarySyncChapter = reference;
        // Pre-incrementing invalidates any older in-flight sync before the new one starts.
        final int request = ++syncPositionRequest;
        pendingPrimarySyncNavigation = navigationRequest;
        pendingPrimarySyncRequest = request;
        final int navigation = pendingPrimarySyncNavigation;
        services.executeIfCurrent(
                () -> activity.isCurrent(generation)
                        && request == syncPositionRequest
                        && navigation == navigationRequest
                        && activity.parallelSyncEnabled(),
                () -> {
                    Numbering targetNumbering = SqliteColumns.numbering(descriptor);
                    // Numbering systems must match; no verse mapping between numberings is tried.
                    // Each IOException here reaches the failure callback with its localized
                    // message.
                    if (targetNumbering != reference.getNumbering()) {
                        throw new IOException(AppText.get(R.string.ui_numerotation_differente_aucune_correspondance_verifiee_pou_f30c777));
                    }
                    Book target = targetNumbering == reference.getNumbering() ? findBook(bookCatalog, reference.getBookNumber()) : null;
                    // If the book number is not in the primary catalog, a present book whose long
                    // or short name matches the parallel book is used instead.
                    if (target == null && fallbackBook != null) {
                        for (Book candidate : bookCatalog) {
                            if (candidate.isPresent() && (sameName(candidate.getLongName(), fallbackBook.getLongName())
                                    || sameName(candidate.getShortName(), fallbackBook.getShortName()))) {
                                target = candidate;
                                break;
                            }
                        }
                    }
                    if (target == null || !target.isPresent()) {
                        throw new IOException(AppText.get(R.string.ui_ce_livre_est_absent_de_la_bible_principale_5b9f58c));
                    }
                    LoadResult result = loadAt(modules, descriptor, bookCatalog,
                            new VerseRef(targetNumbering, target.getBookNumber(), reference.getChapter(), Math.max(1, reference.getVerse())));
                    // The chapter and the exact verse must both exist in the loaded result;
                    // otherwise the load is reported as a failure.
                    if (!result.chapters.contains(reference.getChapter())) {
                        throw new IOException(AppText.get(R.string.ui_ce_chapitre_est_absent_de_la_bible_principale_17d1932));
                    }
                    int verse = Math.max(1, reference.getVerse());
                    boolean verseExists = false;
                    for (Verse loaded : result.verses) {
                        if (loaded.getRef().getVerse() == verse) {
                            verseExists = true;
                            break;
                        }
                    }
                    if (!verseExists) {
                        throw new IOException(AppText.get(R.string.ui_ce_verset_est_absent_de_la_bible_principale_e9cc94b));
                    }
                    return result;
                },
                result -> {
                    // Drops the result if a newer sync started, sync was turned off, or the
                    // primary module or descriptor changed; the descriptor is compared by
                    // identity.
                    if (!activity.isCurrent(generation) || result == null
                            || request != syncPositionRequest
                            || !activity.parallelSyncEnabled()
                            || !module.equals(this.moduleId)
                            || descriptor != currentDescriptor) return;
                    pendingPrimarySyncChapter = null;
                    VerseRef target = result.position;
                    lastParallelSyncFailureKey = null;
                    VerseRef primaryBefore = currentVisibleReference();
                    // The newest anchor is preferred for pixel alignment while it still names the
                    // same verse. If the primary already shows the target verse nothing is done;
                    // otherwise navigate is called with the preloaded result.
                    boolean sameAnchor = latestSecondaryScrollAnchor != null
                            && reference.equals(latestSecondaryScrollAnchor.reference)
                            && scrollPrimaryToAnchor(latestSecondaryScrollAnchor.withReference(target));
                    boolean sameReference = primaryBefore != null && sameReference(primaryBefore, target);
                    if (!sameAnchor && !sameReference) navigate(target, true, false, result);
                },
                failure -> {
                    if (!activity.isCurrent(generation) || request != syncPositionRequest
                            || !activity.parallelSyncEnabled()
                            || !module.equals(this.moduleId)
                            || descriptor != currentDescriptor) return;
                    pendingPrimarySyncChapter = null;
                    // An empty or missing exception message falls back to a generic "reference not
                    // available" text.
                    String message = empty(failure != null ? failure.getMessage() : null)
                            ? AppText.get(R.string.ui_la_reference_nest_pas_disponible_e172921)
                            : failure.getMessage();
                    // Example: module "M", fallback short name "Gen", chapter 3 and message m give
                    // the key "M|Gen|3|m". The same failure shows only once until a success clears
                    // the key.
                    String key = module + "|" + (fallbackBook == null
                            ? Integer.toString(reference.getBookNumber())
                            : safe(fallbackBook.getShortName(), Integer.toString(reference.getBookNumber())))
                            + "|" + reference.getChapter() + "|" + message;
                    if (!key.equals(lastParallelSyncFailureKey)) {
                        lastParallelSyncFailureKey = key;
                        activity.feedback(AppText.get(R.string.ui_synchronisation_impossible_ec1580c) + message);
                    }
                });
    }

    /**
     * A null on either side yields false. All four parts, verse included, must be equal.
     */
    private boolean sameReference(VerseRef first, VerseRef second) {
        return first != null && second != null
                && first.getNumbering() == second.getNumbering()
                && first.getBookNumber() == second.getBookNumber()
                && first.getChapter() == second.getChapter()
                && first.getVerse() == second.getVerse();
    }

    private void scrollPrimaryToReference(VerseRef reference) {
        ChapterPage page = null;
        for (ChapterPage loaded : loadedChapters) {
            if (loaded.ref.getNumbering() == reference.getNumbering() && loaded.ref.getBookNumber() == reference.getBookNumber()
                    && loaded.ref.getChapter() == reference.getChapter()) { page = loaded; break; }
        }
        // If the chapter is not loaded, a full navigation is done. If it is loaded but no child
        // carries a matching VerseRef tag, nothing happens.
        if (page == null) {
            navigate(reference, true);
            return;
        }
        for (int i = 0; i < page.view.getChildCount(); i++) {
            View child = page.view.getChildAt(i);
            if (!(child.getTag() instanceof VerseRef) || !sameReference((VerseRef) child.getTag(), reference)) continue;
            boolean old = applyingTabletSync;
            boolean oldPhone = applyingPhoneSync;
            // Only the flag for the current layout is raised, and the saved value is restored
            // afterwards, so an outer sync still in progress keeps its flag.
            if (tabletLayout) applyingTabletSync = true;
            else applyingPhoneSync = true;
            // The target is the container top plus the page top plus the row top, minus a 70dp
            // margin, clamped at 0. Example: 100 + 2000 + 300 − 210 (70dp at density 3) = 2190.
            readerScroll.scrollTo(0, Math.max(0, versesContainer.getTop() + page.view.getTop() + child.getTop() - BibleUi.dp(activity, 70.0F)));
            if (tabletLayout) applyingTabletSync = old;
            else applyingPhoneSync = oldPhone;
            return;
        }
    }

    /**
     * Returns true only when a loaded page for the anchor's chapter produces a projection. An
     * unloaded chapter or unmeasured rows give false, and the caller then loads the chapter
     * instead.
     */
    private boolean scrollPrimaryToAnchor(ParallelScrollAnchor anchor) {
        for (ChapterPage page : loadedChapters) {
            if (page.view == null || page.ref.getNumbering() != anchor.reference.getNumbering()
                    || page.ref.getBookNumber() != anchor.reference.getBookNumber()
                    || page.ref.getChapter() != anchor.reference.getChapter()) {
                continue;
            }
            Integer pane = projectPrimaryAnchor(page, anchor, BibleUi.dp(activity, 80.0F));
            if (pane == null) return false;
            boolean oldTablet = applyingTabletSync;
            boolean oldPhone = applyingPhoneSync;
            // Both flags are set outright for the layout in use, then restored to their previous
            // values after the scroll.
            applyingTabletSync = tabletLayout;
            applyingPhoneSync = !tabletLayout;
            readerScroll.scrollTo(0, pane);
            applyingTabletSync = oldTablet;
            applyingPhoneSync = oldPhone;
            return true;
        }
        return false;
    }

    private Integer projectPrimaryAnchor(ChapterPage page, ParallelScrollAnchor anchor, int viewportOffset) {
        // The binary search assumes page.verses is sorted by ascending verse number.
        if (page == null || page.verses.isEmpty()) return null;
        // Finds the last verse whose number does not exceed the anchor's verse.
        int low = 0;
        int high = page.verses.size();
        int target = anchor.reference.getVerse();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (page.verses.get(middle).getRef().getVerse() <= target) low = middle + 1;
            else high = middle;
        }
        // Example: verses [1,2,3,5] with target 4 end with low = 3, so index 2 (verse 3). A target
        // below the first verse gives low = 0, which is clamped to index 0.
        int index = Math.max(0, low - 1);
        LinearLayout row = verseRows.get(page.verses.get(index).getRef());
        // A missing row or one not yet laid out (height 0) returns null, which callers treat as
        // "no exact scroll".
        if (row == null || row.getHeight() <= 0) return null;
        int top = row.getTop();
        int bottom = row.getBottom();
        // The span is extended to the next row's top, so any gap below the verse belongs to it.
        if (index + 1 < page.verses.size()) {
            LinearLayout next = verseRows.get(page.verses.get(index + 1).getRef());
            if (next != null && next.getTop() > top) bottom = next.getTop();
        }
        // Row bounds are relative to the page view, so the page and container tops are added to
        // reach primary scroll coordinates.
        int offset = versesContainer.getTop() + page.view.getTop();
        return anchor.project(offset + top, offset + bottom, viewportOffset);
    }

    private void showParallelOptions() {
        // With parallel reading off, this goes straight to choosing a module and asks for the
        // layout.
        if (!parallelEnabled) {
            chooseParallelModule(true);
            return;
        }
        // Choice indices are 0 close primary, 1 close second, 2 change version, 3 side by side
        // (orientation 0), 4 stacked (orientation 1) and 5 toggle sync. The current orientation
        // preselects 3 or 4.
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_lecture_parallele_0037d4e),
                new String[]{
                        AppText.get(R.string.ui_fermer_la_premiere_version_87f0939),
                        AppText.get(R.string.ui_fermer_la_deuxieme_version_be5e152),
                        AppText.get(R.string.ui_changer_la_version_cf0ac17),
                        AppText.get(R.string.ui_cote_a_cote_3df26d4),
                        AppText.get(R.string.ui_empile_6a426f1),
                        parallelSynchronizationLabel()},
                parallelOrientation == 0 ? 3 : 4,
                choice -> {
                    if (choice == 0) closePrimaryParallel();
                    else if (choice == 1) applyParallel(false, parallelModuleId, parallelOrientation);
                    else if (choice == 2) chooseParallelModule(false);
                    else if (choice == 5) setParallelSynchronization(!activity.parallelSyncEnabled());
                    else applyParallel(true, parallelModuleId, choice == 3 ? 0 : 1);
                });
    }

    /**
     * Promotes the parallel version to primary. It loads the parallel translation at the visible
     * parallel verse, or else the reader position or position, then turns parallel off and
     * displays the result.
     */
    private void closePrimaryParallel() {
        ModuleDescriptor descriptor = descriptorForHeader(parallelModuleId);
        if (descriptor == null) {
            activity.feedback(AppText.get(R.string.ui_cette_version_parallele_nest_plus_disponible_db848bf));
            return;
        }
        VerseRef target = visibleParallelReference();
        if (target == null) target = activity.readerPosition() == null ? position : activity.readerPosition();
        List<Book> bookCatalog = books;
        // Incrementing navigationRequest also cancels any pending primary sync, because sync
        // guards compare it.
        int request = ++navigationRequest;
        VerseRef fallback = target;
        services.executeIfCurrent(
                () -> activity.isCurrent(generation) && request == navigationRequest,
                () -> loadTranslationAt(descriptor, fallback, bookCatalog),
                result -> {
                    if (!activity.isCurrent(generation)) return;
                    applyParallel(false, parallelModuleId, parallelOrientation);
                    display(result, 0);
                    // Centering is posted so it runs after the displayed pages are laid out, and
                    // only if no newer navigation started.
                    if (result.position != null) readerScroll.post(() -> {
                        if (activity.isCurrent(generation) && request == navigationRequest) centerPrimary(result.position, null);
                    });
                },
                error -> {
                    if (!activity.isCurrent(generation)) return;
                    // On failure parallel stays on; the layout is refreshed and the user is told
                    // the passage can't be opened.
                    updateParallelLayout();
                    activity.feedback(AppText.get(R.string.ui_la_deuxieme_version_ne_peut_pas_ouvrir_ce_passage_3ec09d1));
                });
    }

    private void chooseParallelModule(boolean askOrientation) {
        ArrayList<ModuleDescriptor> modules = new ArrayList<>();
        // Candidates are active Bible modules other than the primary. If there are none, the user
        // is sent to the module manager.
        for (ModuleDescriptor module : bibleModules) {
            if (module.isActive() && module.getType() == ModuleType.BIBLE
                    && !module.getId().equals(moduleId)) modules.add(module);
        }
        if (modules.isEmpty()) {
            activity.feedback(AppText.get(R.string.ui_installez_une_autre_version_de_la_bible_pour_lire_en_paral_2e1c98c));
            activity.openModules();
            return;
        }
        String[] labels = new String[modules.size()];
        int selected = -1;
        for (int i = 0; i < modules.size(); i++) {
            labels[i] = modules.get(i).getAbbreviation();
            // selected stays -1 when the current parallel module is not among the candidates.
            if (modules.get(i).getId().equals(parallelModuleId)) selected = i;
        }
        BibleChoiceSheet.showModules(activity, AppText.get(R.string.ui_deuxieme_version_bc98e58), labels, modules, selected,
                true, which -> {
                    String selectedId = modules.get(which).getId();
                    if (askOrientation) BibleChoiceSheet.show(activity, AppText.get(R.string.ui_disposition_009ce48),
                            new String[]{AppText.get(R.string.ui_cote_a_cote_3df26d4), AppText.get(R.string.ui_empile_6a426f1)},
                            parallelOrientation, orientation -> applyParallel(true, selectedId, orientation));
                    else applyParallel(true, selectedId, parallelOrientation);
                });
    }

    /**
     * Stores the parallel settings, resets the per-book and sync memory, persists to the activity
     * and then refreshes layout, toolbar and header in that order.
     */
    private void applyParallel(boolean enabled, String id, int orientation) {
        parallelEnabled = enabled;
        parallelModuleId = id;
        // Any orientation other than 1 is normalized to 0 (side by side).
        parallelOrientation = orientation == 1 ? 1 : 0;
        lastParallelBook = -1;
        lastPhoneSyncedSecondaryReference = null;
        if (!enabled) {
            ArrayList<ReaderState.TabletPaneState> panes = new ArrayList<>(activity.tabletParallelPanes());
            // Removes only the first tablet Bible pane with this module id. The loop breaks right
            // after the removal, so the index shift does not matter.
            for (int i = 0; i < panes.size(); i++) {
                ReaderState.TabletPaneState pane = panes.get(i);
                if ("bible".equals(pane.getKind()) && Objects.equals(id, pane.getModuleId())) {
                    panes.remove(i);
                    activity.setTabletParallelPanes(panes);
                    break;
                }
            }
            claimScrollDriver(null);
            phoneParallelHeaderActive = false;
            parallelDescriptor = null;
        } else parallelDescriptor = descriptorForHeader(parallelModuleId);
        activity.setParallelReading(enabled, parallelModuleId, parallelOrientation);
        updateParallelLayout();
        refreshReaderToolbarShortcuts();
        refreshReaderHeaderContext(false);
    }

}
