/*
 * Keeps the primary reading scroll, an optional phone parallel pane and any tablet parallel panes
 * on the same passage. It also builds the reading menu and turns morphology codes into localized
 * labels. One scroll driver id decides which view leads. When sync is enabled, every other view
 * follows, and claimScrollDriver recomputes each view's following flag. Positions are read by
 * probing a fixed 80dp line below the top of the primary scroll across the loaded chapter pages.
 * Tablet panes get source-reference updates through a single posted runnable, so bursts of scroll
 * changes collapse into one update per frame.
 */
package com.ixvitor.bible.bible.ui;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ParallelScrollAnchor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public final class ReaderScreen {
    /**
     * The module, pane id and reference of the focused tablet pane; a non-null pane id makes the
     * menu and focus logic target that pane instead of the primary reader.
     */
    private String activeTabletModuleId;
    private String activeTabletPaneId;
    private VerseRef activeTabletReference;
    private BibleActivity activity;
    /**
     * Set while this class scrolls the phone parallel pane itself, so syncPhoneParallelTo ignores
     * the resulting scroll echo.
     */
    private boolean applyingPhoneSync;
    private Book book;
    private TextView chapterSelectorLabel;
    private VerseRef focusAnchor;
    private String focusedTabletPaneId;
    /**
     * Checked through activity.isCurrent so a posted runnable from an earlier load does nothing.
     */
    private long generation;
    private VerseRef lastPhoneSyncedSecondaryReference;
    /**
     * Last arguments accepted by scheduleReaderContextSync; a call that repeats the same
     * reference, module and sync flag is dropped.
     */
    private boolean lastReaderContextSyncEnabled;
    private String lastReaderContextSyncModule;
    private VerseRef lastReaderContextSyncReference;
    private ParallelScrollAnchor latestSecondaryScrollAnchor;
    private String moduleId;
    private VerseRef navigationCenterReference;
    private LinearLayout parallelContent;
    private Book parallelCurrentBook;
    private ModuleDescriptor parallelDescriptor;
    private boolean parallelEnabled;
    private String parallelModuleId;
    private BibleReaderScrollView parallelScroll;
    private VerseRef pendingPrimarySyncChapter;
    /**
     * At most one runnable is posted at a time; later calls only overwrite
     * pendingTabletSyncReference, so the runnable applies the newest reference.
     */
    private Runnable pendingTabletSync;
    private VerseRef pendingTabletSyncReference;
    private boolean phoneParallelHeaderActive;
    private BibleReaderScrollView readerScroll;
    /**
     * Null means the primary reader leads, "phone-parallel" means the phone parallel pane leads,
     * and any other value is a tablet pane id.
     */
    private String scrollDriverPaneId;
    /**
     * Incremented on every driver change; volatile so a read on another thread sees the latest
     * count.
     */
    private volatile int syncPositionRequest;
    private boolean tabletLayout;
    private LinearLayout versesContainer;
    private List<ModuleDescriptor> bibleModules = Collections.emptyList();
    private List<Book> books = Collections.emptyList();
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    /**
     * The loops below treat these pages as ordered top to bottom inside versesContainer and skip
     * pages whose view is null.
     */
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    /**
     * -1 means no chapter has been recorded as visible, which never matches a real reference in
     * syncPhoneParallelTo.
     */
    private int visibleBookNumber = -1;
    private int visibleChapterNumber = -1;

    private void showReadingMenu() {
        String currentReference = chapterSelectorLabel == null ? "" : chapterSelectorLabel.getText().toString();
        // The title follows focus: the active tablet pane's module first, then the phone parallel
        // module while its header is active, else the primary module.
        String selectedBible = tabletLayout && activeTabletPaneId != null ? activeTabletModuleId
                : phoneParallelHeaderActive ? parallelModuleId : moduleId;
        ModuleDescriptor selectedModule = descriptorForHeader(selectedBible);
        String bible = selectedModule == null ? "Bible" : selectedModule.getAbbreviation();
        // A blank label or the placeholder prompt gives the generic reading text; otherwise the
        // reference is appended, so abbreviation "ABC" and label "Book 3" give "ABC · Book 3".
        String status = empty(currentReference) || AppText.get(R.string.ui_choisir_un_passage_c3f4c92).equals(currentReference)
                ? AppText.get(R.string.ui_votre_lecture_b41fc81) : " · " + currentReference;
        ReaderOptionsSheet.show(activity, bible + status, this::performReaderShortcut,
                this::chooseModule, this::refreshActionLayout, false);
    }

    /**
     * On tablets only panes of kind "bible" count; on phones both the enabled flag and a chosen
     * module are required.
     */
    private boolean hasSecondaryBible() {
        if (tabletLayout) {
            return activity.tabletParallelPanes().stream()
                    .anyMatch(pane -> "bible".equals(pane.getKind()));
        }
        return parallelEnabled && parallelModuleId != null;
    }

    private String parallelSynchronizationLabel() {
        return AppText.get(activity.parallelSyncEnabled()
                ? R.string.ui_synchronisation_activee_suivre_le_meme_passage_8ad36c1
                : R.string.ui_synchronisation_desactivee_garder_les_positions_separees_a3212ee);
    }

    private void showParallelSyncOptions() {
        // Without a second Bible the sheet would be meaningless, so the user is told why and sent
        // straight to the add-pane or parallel-options flow.
        if (!hasSecondaryBible()) {
            activity.feedback(AppText.get(R.string.ui_ouvrez_dabord_une_deuxieme_bible_en_parallele_f4d92a6));
            if (tabletLayout) addTabletPane(); else showParallelOptions();
            return;
        }
        // Index 0 is the enabled option, matching the order of the array below; the callback maps
        // index 0 back to true.
        int checkedItem = activity.parallelSyncEnabled() ? 0 : 1;
        String[] options = {
                AppText.get(R.string.ui_synchronisation_activee_suivre_le_meme_passage_8ad36c1),
                AppText.get(R.string.ui_synchronisation_desactivee_garder_les_positions_separees_a3212ee)
        };
        BibleChoiceSheet.show(activity,
                AppText.get(R.string.ui_synchroniser_les_bibles_e59cb4c), options,
                checkedItem, selected -> setParallelSynchronization(selected == 0));
    }

    private void setParallelSynchronization(boolean enabled) {
        activity.setParallelSyncEnabled(enabled);
        lastPhoneSyncedSecondaryReference = null;
        // Re-claiming the current driver recomputes every following flag under the new setting;
        // the driver is whichever view has focus.
        claimScrollDriver(tabletLayout ? activeTabletPaneId
                : phoneParallelHeaderActive ? "phone-parallel" : null);
        // Enabling aligns views at once: an active tablet pane reports its anchor, a tablet with
        // no active pane recomputes the visible chapter, an active phone header schedules a sync,
        // and otherwise the primary pushes its position to the parallel pane.
        if (enabled) {
            VerseRef current = currentVisibleReference();
            if (current != null) {
                if (tabletLayout && activeTabletPaneId != null) {
                    TabletParallelPane pane = activeTabletParallelPane();
                    if (pane != null) pane.reportCurrentScrollAnchor();
                } else if (tabletLayout) {
                    updateVisibleChapter();
                } else if (phoneParallelHeaderActive) {
                    schedulePhoneParallelSync();
                } else {
                    syncPhoneParallelTo(current);
                }
            }
        }
    }

    private VerseRef currentVisibleReference() {
        // With nothing laid out, the activity's stored position stands in for the visible one.
        if (readerScroll == null || loadedChapters.isEmpty()) return activity.readerPosition();
        // The probe line is 80dp below the viewport top. At density 3 and scrollY 1000 it sits at
        // 1240, so with pages at 0–1200 and 1200–2400 the second page is chosen.
        int probe = readerScroll.getScrollY() + BibleUi.dp(activity, 80.0F);
        ChapterPage selected = loadedChapters.get(0);
        for (ChapterPage page : loadedChapters) {
            if (page.view == null) continue;
            int top = versesContainer.getTop() + page.view.getTop();
            int bottom = top + page.view.getHeight();
            if (probe >= top && probe < bottom) {
                selected = page;
                break;
            }
            // When no page contains the probe, for example in a gap, the last page starting above
            // it wins.
            if (top <= probe) selected = page;
        }
        VerseRef exact = visibleVerseAt(selected, probe);
        // Falls back to the page's chapter reference when no single verse sits under the probe.
        return exact != null ? exact : selected.ref;
    }

    /**
     * Picks the last page whose top is above the 80dp probe and captures a geometry anchor at that
     * same offset, so the parallel pane can be placed at the matching height; returns null if that
     * page has no view.
     */
    private ParallelScrollAnchor currentPrimaryScrollAnchor() {
        if (readerScroll == null || loadedChapters.isEmpty()) return null;
        int focus = BibleUi.dp(activity, 80.0F);
        int probe = readerScroll.getScrollY() + focus;
        ChapterPage selected = loadedChapters.get(0);
        for (ChapterPage page : loadedChapters) {
            if (page.view == null) continue;
            if (versesContainer.getTop() + page.view.getTop() > probe) break;
            selected = page;
        }
        if (selected.view == null) return null;
        return VerseScrollGeometry.capture(selected.view,
                versesContainer.getTop() + selected.view.getTop(), readerScroll.getScrollY(), focus);
    }

    private void claimScrollDriver(String scrollDriverPaneId) {
        String previous = this.scrollDriverPaneId;
        // The comparison is null-safe; claiming the same id again is not a change, so repeated
        // touches keep pending state.
        boolean driverChanged = scrollDriverPaneId == null
                ? previous != null : !scrollDriverPaneId.equals(previous);

        this.scrollDriverPaneId = scrollDriverPaneId;
        if (driverChanged) {
            // A new leader invalidates every queued or remembered sync position from the old one.
            syncPositionRequest += 1;
            pendingPrimarySyncChapter = null;
            lastPhoneSyncedSecondaryReference = null;
            latestSecondaryScrollAnchor = null;
        }

        boolean following = activity.parallelSyncEnabled();
        // The primary follows only when some other view drives; with sync off, nothing follows.
        if (readerScroll != null) readerScroll.setFollowing(following && scrollDriverPaneId != null);
        if (parallelScroll != null) {
            parallelScroll.setFollowing(following && !"phone-parallel".equals(scrollDriverPaneId));
        }
        for (TabletParallelPane pane : tabletParallelPanes) {
            pane.setScrollFollowing(following && !pane.getId().equals(scrollDriverPaneId));
        }
    }

    void onTabletPaneTouched(String paneId) {
        // Cancels centering first, so a queued center no longer moves views the user is now
        // scrolling.
        clearNavigationCenter();
        claimScrollDriver(paneId);
    }

    private void clearNavigationCenter() {
        navigationCenterReference = null;
        if (readerScroll != null) readerScroll.cancelCenter();
        if (parallelScroll != null) parallelScroll.cancelCenter();
        for (TabletParallelPane pane : tabletParallelPanes) pane.cancelNavigationCenter();
    }

    /**
     * Stores the focus target that revealFocusAnchor later re-centers, so it must run before
     * revealFocusAnchor. A focused tablet pane uses its own reference.
     */
    void prepareFocusAnchor() {
        focusedTabletPaneId = activeTabletPaneId;
        if (focusedTabletPaneId != null) {
            focusAnchor = activeTabletReference;
            return;
        }

        focusAnchor = currentVisibleReference();
        if (readerScroll == null) return;
        // Measured at half the viewport height; the last page starting at or above the middle that
        // yields an anchor overrides the 80dp-probe reference.
        for (ChapterPage page : loadedChapters) {
            if (page.view == null) continue;
            ParallelScrollAnchor anchor = VerseScrollGeometry.capture(page.view,
                    versesContainer.getTop() + page.view.getTop(), readerScroll.getScrollY(),
                    readerScroll.getHeight() / 2);
            if (anchor != null && page.view != null
                    && versesContainer.getTop() + page.view.getTop()
                    <= readerScroll.getScrollY() + readerScroll.getHeight() / 2) {
                focusAnchor = anchor.reference;
            }
        }
    }

    void revealFocusAnchor() {
        if (focusedTabletPaneId != null) {
            for (TabletParallelPane pane : tabletParallelPanes) {
                if (focusedTabletPaneId.equals(pane.getId())) pane.centerVisibleForFocus();
            }
        } else if (focusAnchor != null) {
            centerPrimary(focusAnchor, null);
        }
    }

    private void scheduleReaderContextSync(VerseRef reference) {
        if (reference == null) return;
        boolean enabled = activity.parallelSyncEnabled();
        // Identical consecutive requests are skipped; a change of the sync flag alone still goes
        // through.
        if (reference.equals(lastReaderContextSyncReference)
                && moduleId != null && moduleId.equals(lastReaderContextSyncModule)
                && enabled == lastReaderContextSyncEnabled) return;
        lastReaderContextSyncReference = reference;
        lastReaderContextSyncModule = moduleId;
        lastReaderContextSyncEnabled = enabled;
        pendingTabletSyncReference = reference;
        // A runnable is already posted and will read the reference just stored.
        if (pendingTabletSync != null) return;
        pendingTabletSync = () -> {
            // Cleared first, so a call made while the update runs can post a new one.
            pendingTabletSync = null;
            VerseRef pending = pendingTabletSyncReference;
            if (!activity.isCurrent(generation) || pending == null) return;
            Book info = findBook(books, pending.getBookNumber());
            for (TabletParallelPane pane : tabletParallelPanes) {
                pane.updateSourceReference(pending, info);
            }
        };
        if (readerScroll != null) readerScroll.postOnAnimation(pendingTabletSync);
    }

    private void onTabletPaneVerseChanged(String paneId, ParallelScrollAnchor latest, Book info) {
        // Only the current driver pane may push its position, which stops followers from echoing
        // scrolls back.
        if (!activity.parallelSyncEnabled() || latest == null
                || !paneId.equals(scrollDriverPaneId)) return;
        for (TabletParallelPane pane : tabletParallelPanes) {
            if (paneId.equals(pane.getId())) continue;
            pane.updateSourceReference(latest.reference, info);
            // Every other pane gets the new source reference, but only Bible panes also scroll to
            // it; the primary is aligned last.
            if (pane.isBiblePane()) pane.synchronizeScrollTo(latest, info);
        }
        syncPrimaryFromAnchor(latest, info);
    }

    private void syncPhoneParallelTo(VerseRef reference) {
        // Pushes only when the primary leads: no driver, parallel enabled, a reference given, and
        // no programmatic scroll in progress.
        if (applyingPhoneSync || scrollDriverPaneId != null || !parallelEnabled
                || parallelContent == null || reference == null) return;
        // A different book or chapter, or no parallel book loaded, needs the pane reloaded rather
        // than scrolled.
        if (parallelCurrentBook == null || visibleChapterNumber != reference.getChapter()
                || visibleBookNumber != reference.getBookNumber()) {
            refreshParallelPane();
            return;
        }
        ParallelScrollAnchor anchor = currentPrimaryScrollAnchor();
        if (anchor == null || parallelDescriptor == null) return;
        // Keeps the primary's on-screen geometry but rewrites the reference into the parallel
        // module's numbering and book, keeping chapter and verse.
        scrollParallelToAnchor(anchor.withReference(new VerseRef(
                SqliteColumns.numbering(parallelDescriptor), parallelCurrentBook.getBookNumber(),
                reference.getChapter(), reference.getVerse())));
    }

    private void scrollParallelToAnchor(ParallelScrollAnchor anchor) {
        // Projects the anchor into the parallel content with a 72dp offset; a null result leaves
        // the pane where it is.
        Integer target = VerseScrollGeometry.project(parallelContent, 0, anchor,
                BibleUi.dp(activity, 72.0F));
        if (target == null || parallelScroll == null) return;
        // The previous flag is restored rather than cleared, so a nested call stays guarded.
        boolean previous = applyingPhoneSync;
        applyingPhoneSync = true;
        parallelScroll.scrollTo(0, target);
        applyingPhoneSync = previous;
    }

    /**
     * One loaded chapter. Null verse and heading lists become empty lists, while markups are kept
     * as passed; view may be null, and callers skip such pages.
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

        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings, List<VerseMarkup> markups) {
            this.ref = ref;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            this.markups = markups;
        }
    }

    /**
     * Unknown ids fall back to the id itself, and a blank id gives "".
     */
    private String bibleAbbreviation(String moduleId) {
        if (empty(moduleId)) return "";
        for (ModuleDescriptor module : bibleModules) {
            if (moduleId.equals(module.getId())) return module.getAbbreviation();
        }
        return moduleId;
    }

    /**
     * Turns a part-of-speech code plus dash-, colon- or space-separated parts into " · "-joined
     * labels. "robinson:N-NSM" becomes "N-NSM", then noun · nominative · singular · masculine, and
     * "V-PAI" gives verb · present · active · indicative. An unknown first part gives "".
     */
    private static String describeStrongMorphology(String code) {
        if (empty(code)) return "";
        String normalized = code.trim().toUpperCase(Locale.ROOT)
                .replaceFirst("^ROBINSON[: ]*", "");
        String[] parts = normalized.split("[-: ]+");
        // Input made only of separators, such as "-", splits to no parts.
        if (parts.length == 0) return "";
        List<String> labels = new ArrayList<>();
        switch (parts[0]) {
            case "N" -> labels.add(AppText.get(R.string.grammar_noun));
            case "V" -> labels.add(AppText.get(R.string.ui_verbe_c244db0));
            case "A" -> labels.add(AppText.get(R.string.ui_adjectif_41a7847));
            case "D", "ADV" -> labels.add(AppText.get(R.string.ui_adverbe_846ac85));
            case "P" -> labels.add(AppText.get(R.string.ui_pronom_4bd9e19));
            case "R", "PREP" -> labels.add(AppText.get(R.string.ui_preposition_2ba0ad5));
            case "C", "CONJ" -> labels.add(AppText.get(R.string.ui_conjonction_79ba375));
            case "T" -> labels.add(AppText.get(R.string.ui_article_4360c2d));
            case "I", "INJ" -> labels.add(AppText.get(R.string.ui_interjection_d2c10ab));
            case "Q" -> labels.add(AppText.get(R.string.ui_interrogatif_0fc220a));
            case "X" -> labels.add(AppText.get(R.string.ui_particule_3f1c59d));
            default -> { return ""; }
        }
        for (int i = 1; i < parts.length; i++) {
            // Drops one leading digit before matching, so "2AAI" is read as "AAI".
            String token = parts[i].replaceFirst("^[0-9]", "");
            // For verbs, the first three letters are read by position as tense, voice and mood;
            // letters missing from the tables add nothing.
            if (token.length() >= 3 && parts[0].equals("V")) {
                String tense = morphologyTense(token.charAt(0));
                String voice = morphologyVoice(token.charAt(1));
                String mood = morphologyMood(token.charAt(2));
                if (!tense.isEmpty()) labels.add(tense);
                if (!voice.isEmpty()) labels.add(voice);
                if (!mood.isEmpty()) labels.add(mood);
            }
            // Exactly three letters, case, number and gender, are needed for a match; any other
            // length is ignored here.
            Matcher nominal = Pattern.compile("([NGDAV])([SPD])([MFN])").matcher(token);
            if (nominal.matches()) {
                String grammaticalCase = morphologyCase(nominal.group(1).charAt(0));
                String number = morphologyNumber(nominal.group(2).charAt(0));
                String gender = morphologyGender(nominal.group(3).charAt(0));
                if (!grammaticalCase.isEmpty()) labels.add(grammaticalCase);
                if (!number.isEmpty()) labels.add(number);
                if (!gender.isEmpty()) labels.add(gender);
            }
            // Matches a token of exactly one person digit followed by a number letter.
            Matcher person = Pattern.compile("([123])([SPD])").matcher(token);
            if (person.matches()) {
                String personLabel;
                if (person.group(1).equals("1")) {
                    personLabel = AppText.get(R.string.grammar_first_person);
                } else if (person.group(1).equals("2")) {
                    personLabel = AppText.get(R.string.grammar_second_person);
                } else {
                    personLabel = AppText.get(R.string.grammar_third_person);
                }
                labels.add(personLabel);
                String number = morphologyNumber(person.group(2).charAt(0));
                if (!number.isEmpty()) labels.add(number);
            }
        }
        // A lone part-of-speech label is not enough, so "N" returns "".
        return labels.size() > 1 ? TextUtils.join(" · ", labels) : "";
    }

    /**
     * Maps the tense letter to its label, or "" for an unknown letter, so callers skip it.
     */
    private static String morphologyTense(char code) {
        return switch (code) {
            case 'P' -> AppText.get(R.string.ui_present_6710f18);
            case 'I' -> AppText.get(R.string.ui_imparfait_c135dbe);
            case 'F' -> AppText.get(R.string.ui_futur_5c0ff7f);
            case 'A' -> AppText.get(R.string.ui_aoriste_5c09108);
            case 'X' -> AppText.get(R.string.ui_parfait_4b00c1b);
            case 'Y' -> AppText.get(R.string.ui_plus_que_parfait_c05235e);
            default -> "";
        };
    }

    /**
     * Maps the voice letter to its label, or "" when unknown.
     */
    private static String morphologyVoice(char code) {
        return switch (code) {
            case 'A' -> AppText.get(R.string.ui_actif_2eb75f8);
            case 'M' -> AppText.get(R.string.ui_moyen_de03c10);
            case 'P' -> AppText.get(R.string.ui_passif_1eede0c);
            case 'D' -> AppText.get(R.string.ui_deponent_e66f1fc);
            case 'E' -> AppText.get(R.string.ui_moyen_passif_61d16fe);
            default -> "";
        };
    }

    /**
     * Maps the mood letter to its label, or "" when unknown.
     */
    private static String morphologyMood(char code) {
        return switch (code) {
            case 'I' -> AppText.get(R.string.ui_indicatif_e1829fa);
            case 'S' -> AppText.get(R.string.ui_subjonctif_2ded9cd);
            case 'O' -> AppText.get(R.string.ui_optatif_310618f);
            case 'M' -> AppText.get(R.string.ui_imperatif_6255d96);
            case 'N' -> AppText.get(R.string.ui_infinitif_f368a62);
            case 'P' -> AppText.get(R.string.ui_participe_11ececc);
            default -> "";
        };
    }

    /**
     * Maps the case letter to its label, or "" when unknown.
     */
    private static String morphologyCase(char code) {
        return switch (code) {
            case 'N' -> AppText.get(R.string.ui_nominatif_2dcfd90);
            case 'G' -> AppText.get(R.string.ui_genitif_1aded26);
            case 'D' -> AppText.get(R.string.ui_datif_26c3cb4);
            case 'A' -> AppText.get(R.string.ui_accusatif_9a0e80d);
            case 'V' -> AppText.get(R.string.ui_vocatif_d7b27c7);
            default -> "";
        };
    }

    /**
     * Maps the number letter, singular, plural or dual, to its label, or "" when unknown.
     */
    private static String morphologyNumber(char code) {
        return switch (code) {
            case 'S' -> AppText.get(R.string.ui_singulier_befc09a);
            case 'P' -> AppText.get(R.string.ui_pluriel_e87b975);
            case 'D' -> AppText.get(R.string.ui_duel_a65733b);
            default -> "";
        };
    }

    /**
     * Maps the gender letter to its label, or "" when unknown.
     */
    private static String morphologyGender(char code) {
        return switch (code) {
            case 'M' -> AppText.get(R.string.ui_masculin_ceb7806);
            case 'F' -> AppText.get(R.string.ui_feminin_b78f527);
            case 'N' -> AppText.get(R.string.ui_neutre_8984c07);
            default -> "";
        };
    }

    private String wordAt(String text, int index) {
        if (text == null || text.isEmpty()) return "";
        // The index is clamped into 0..length, then widened both ways over word characters. In "in
        // the", index 5 gives "the", and index 2, on the space, gives "in", because the search
        // also runs backward.
        int start = Math.max(0, Math.min(index, text.length()));
        int end = start;
        while (start > 0 && isWord(text.charAt(start - 1))) start--;
        while (end < text.length() && isWord(text.charAt(end))) end++;
        return end > start ? text.substring(start, end).trim() : "";
    }

    private static boolean isWord(char value) {
        int type = Character.getType(value);
        // Apostrophes, both straight and typographic, hyphens and combining marks count as word
        // characters, so elided, hyphenated and accented words stay whole.
        return Character.isLetterOrDigit(value) || type == Character.NON_SPACING_MARK
                || value == '\'' || value == '’' || value == '-';
    }

    private static String safe(String value, String fallback) {
        return empty(value) ? fallback : value;
    }

    /**
     * Whitespace-only strings count as empty, like null.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

}
