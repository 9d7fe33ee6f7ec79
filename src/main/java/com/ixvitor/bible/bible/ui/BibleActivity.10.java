/*
 * Routes the app between home, the notes carnet, a Bible reader, study pages, articles,
 * memorization and reading-plan screens, and keeps in fields the state each screen needs. Callers
 * usually set pending fields and then call showRoute or selectTab; the destination later reads
 * them through consume or take methods, which clear each value so it is used once. A direct-reader
 * session sits on top of the workspace reader: it saves the state it replaced, keeps a stack of
 * earlier passages for back navigation, and restores the saved state when released. Leaving the
 * reader for a carnet theme captures a bundle that returnFromThemeToReader later uses to rebuild
 * the reader, its session, its workspace tab and its viewport.
 */
package com.ixvitor.bible.bible.ui;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BibleActivity extends AppCompatActivity {
    /**
     * Stack of earlier reader states in a direct session. rememberDirectReaderNavigation pushes
     * onto it, returnToPreviousDirectReading pops the newest, and it is cleared when a session
     * starts or is released.
     */
    private final ArrayList<ReaderState> directReaderHistory = new ArrayList<>();
    /**
     * While true, showReader stays on the bible route instead of opening a workspace tab, and
     * openMemorization first releases the session.
     */
    private boolean directReaderSession;
    /**
     * Reader state from before the session started, restored by releaseDirectReaderContext.
     */
    private ReaderState directReaderReturnState;
    /**
     * Verse the reader should still jump to. It is cleared only when completeDirectReaderJump
     * reports the same verse, so a completion for an older target leaves it pending.
     */
    private VerseRef directReaderJumpTarget;
    /**
     * Pane and reader viewports from a theme return, each handed out once through
     * takeThemePaneViewports and takeThemeReaderViewport.
     */
    private Bundle pendingThemePaneViewports;
    private ReaderStudyReturnPosition pendingThemeReaderViewport;
    private ReaderStudyReturnPosition editorReaderReturnPosition;
    private List<VerseRange> studyNoteRanges;
    private String studyNoteSourceLinks;
    private String activeMemorizationCardId;
    private MemorizationScreen activeMemorizationScreen;
    private Bundle memorySessionBundle;
    private NotesScreen activeNotesScreen;
    private Bundle notesUiState;
    /**
     * Pending carnet hand-offs, each read once by its consume method.
     */
    private Bundle pendingCarnetPageState;
    private String pendingCarnetSection;
    private String pendingCarnetThemeId;
    /**
     * Bundle from captureThemeReaderReturn, kept while a theme is shown and cleared on the first
     * returnFromThemeToReader call.
     */
    private Bundle themeReaderReturn;
    private String activePanel;
    private String activeReadingPlanAbbreviation;
    private SearchHit articleHit;
    private ReaderState.ArticleIdentity articleIdentity;
    private String articleModuleId;
    private VerseRef articlePosition;
    private String articleRawHtml;
    private String articleSourceModuleId;
    private String articleTopic;
    private String readerModuleId;
    private VerseRef readerPosition;
    private int readerScrollY;
    private BibleServices services;
    private String studyNoteId;
    private VerseRange studyRange;
    private String studyReturnRoute;
    /**
     * Raised around showRoute in openArticle and returnFromThemeToReader.
     */
    private boolean suppressWorkspaceSnapshot;
    private boolean tabletLayout;
    private WorkspaceStore workspaceStore;
    private String selectedTab = "home";
    /**
     * Current route name, compared by string against values such as "bible", "study", "notes" and
     * "editor".
     */
    private String route = "home";
    /**
     * A note with no module or reference opens the carnet notes list. If study was opened from the
     * reader, leaveStudy returns to it. If the editor was opened over the bible tab, the editor's
     * saved reader position is handed on before showing the reader. Otherwise the note's passage
     * opens in a direct session.
     */
    public void showSavedNoteText(Note note) {
        if (note.getModuleId() == null || note.getRef() == null) {
            showSavedNoteInCarnet();
            return;
        }
        if ("study".equals(route) && "bible".equals(studyReturnRoute)) {
            leaveStudy();
        } else if ("editor".equals(route) && "bible".equals(selectedTab)) {
            pendingStudyReaderReturnPosition = editorReaderReturnPosition;
            showRoute("bible", false);
        } else {
            openDirectReader(note.getModuleId(), note.getRef());
        }
    }

    public void showSavedNoteInCarnet() {
        // Copies the last notes state so unrelated keys survive, then forces the plain notes list:
        // NOTES section, ALL filter, empty query, top of list, newest first, and no theme, group
        // or theme-return detail.
        Bundle state = notesUiState == null ? new Bundle() : new Bundle(notesUiState);
        state.putString("section", "NOTES");
        state.putString("notes_filter", "ALL");
        state.putString("query", "");
        state.putInt("scroll", 0);
        state.putBoolean("notes_newest_first", true);
        state.remove("detail_theme");
        state.remove("detail_group");
        state.remove("theme_return");
        // Empties the stored carnet search draft to match the empty query set above.
        SearchHistoryUi.store(this).draft("carnet", "");
        notesUiState = state;
        openCarnetPage(state);
    }

    public void openCarnetSection(String section) {
        pendingCarnetSection = NotesScreen.normalizeSection(section);
        selectTab("notes");
    }

    /**
     * Returns the pending section once; a second call returns null until openCarnetSection sets it
     * again.
     */
    String consumeCarnetSection() {
        String section = pendingCarnetSection;
        pendingCarnetSection = null;
        return section;
    }

    public Bundle notesUiState() {
        // Returns a copy, or null when no state was saved, so callers cannot change the stored
        // bundle.
        return notesUiState == null ? null : new Bundle(notesUiState);
    }

    void openCarnetPage(Bundle state) {
        // Copies the bundle, and clears the section and theme hand-offs so that only this page
        // state applies when the notes tab opens.
        pendingCarnetPageState = new Bundle(state);
        pendingCarnetSection = null;
        pendingCarnetThemeId = null;
        selectTab("notes");
    }

    Bundle consumeCarnetPageState() {
        Bundle value = pendingCarnetPageState;
        pendingCarnetPageState = null;
        return value;
    }

    /**
     * Returns null unless the reader route has a live screen, so openCarnetTheme stores no return
     * from other routes. The bundle holds pane positions, the reader state, the direct flag, the
     * parent state, a copy of the history stack, and, when present, the viewport and the active
     * workspace and tab ids.
     */
    Bundle captureThemeReaderReturn() {
        if (!"bible".equals(route) || activeReaderScreen == null) return null;
        Bundle state = new Bundle();
        state.putBundle("panes", activeReaderScreen.captureThemePanePositions());
        state.putSerializable("reader", currentState());
        state.putBoolean("direct", directReaderSession);
        state.putSerializable("parent", directReaderReturnState);
        // A copy, so later pushes and pops on the live stack do not change the captured history.
        state.putSerializable("history", new ArrayList<>(directReaderHistory));
        ReaderStudyReturnPosition viewport = activeReaderScreen.captureStudyReturnPosition(null, null);
        if (viewport != null) state.putBundle("viewport", viewport.save());
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        WorkspaceStore.Tab tab = workspaceStore.activeTab();
        if (workspace != null) state.putString("workspace", workspace.id);
        if (tab != null) state.putString("tab", tab.id);
        return state;
    }

    public void openCarnetTheme(String themeId) {
        openCarnetTheme(themeId, captureThemeReaderReturn());
    }

    void openCarnetTheme(String themeId, Bundle returnState) {
        if (themeId == null || themeId.isEmpty()) return;
        // A return is stored only when leaving from the reader; otherwise any earlier
        // themeReaderReturn stays as it was.
        if (returnState != null && "bible".equals(route)) {
            themeReaderReturn = new Bundle(returnState);
        }
        pendingCarnetThemeId = themeId;
        openCarnetSection("THEMES");
    }

    ReaderStudyReturnPosition takeThemeReaderViewport() {
        ReaderStudyReturnPosition viewport = pendingThemeReaderViewport;
        pendingThemeReaderViewport = null;
        return viewport;
    }

    Bundle takeThemePaneViewports() {
        Bundle viewports = pendingThemePaneViewports;
        pendingThemePaneViewports = null;
        return viewports;
    }

    boolean hasThemeReaderReturn() {
        return themeReaderReturn != null;
    }

    /**
     * Works only on the notes route with a stored return. It returns false when the bundle has no
     * reader state; the bundle is discarded in that case too, because the field is cleared first.
     */
    boolean returnFromThemeToReader() {
        if (!"notes".equals(route) || themeReaderReturn == null) return false;
        Bundle state = themeReaderReturn;
        ReaderState reader = (ReaderState) state.getSerializable("reader");
        themeReaderReturn = null;
        if (reader == null) return false;
        // Saves the carnet UI first so the notes screen can reopen where it was left.
        if (activeNotesScreen != null) notesUiState = activeNotesScreen.saveUiState();
        // Drops pending carnet hand-offs so they do not fire the next time the notes tab opens.
        pendingCarnetThemeId = null;
        pendingCarnetSection = null;
        pendingCarnetPageState = null;
        directReaderSession = state.getBoolean("direct");
        directReaderReturnState = (ReaderState) state.getSerializable("parent");
        directReaderHistory.clear();
        ArrayList<?> history = (ArrayList<?>) state.getSerializable("history");
        if (history != null) directReaderHistory.addAll((ArrayList<ReaderState>) history);
        // The workspace and tab are reselected only for a workspace reading; a direct session is
        // rebuilt from the parent state and history restored above.
        if (!directReaderSession) {
            String workspaceId = state.getString("workspace");
            String tabId = state.getString("tab");
            if (workspaceId != null) workspaceStore.selectWorkspace(workspaceId);
            if (tabId != null) workspaceStore.selectTab(tabId);
        }
        restore(reader);
        // Cleared; the saved viewport and pane positions stored next are left for the reader
        // screen to take.
        directReaderJumpTarget = null;
        pendingThemeReaderViewport = ReaderStudyReturnPosition.restore(state.getBundle("viewport"));
        pendingThemePaneViewports = state.getBundle("panes");
        // Keeps the caller's value and restores it in finally, so an exception from showRoute
        // cannot leave suppression raised.
        boolean previousSuppression = suppressWorkspaceSnapshot;
        suppressWorkspaceSnapshot = true;
        try {
            showRoute("bible", false);
        } finally {
            suppressWorkspaceSnapshot = previousSuppression;
        }
        return true;
    }

    String consumeCarnetThemeId() {
        String value = pendingCarnetThemeId;
        pendingCarnetThemeId = null;
        return value;
    }

    public void openDictionarySearchHit(SearchHit hit) {
        // A dictionary hit has no verse position; its module serves as both the article module and
        // the source module.
        openArticle(hit.getModuleId(), null, hit.getTopic(), hit.getModuleId());
    }

    public void openArticle(
            String moduleId, VerseRef position, String topic, String sourceModuleId
    ) {
        // Snapshots the workspace before the article fields below are overwritten.
        saveActiveWorkspaceSnapshot();
        articleModuleId = moduleId;
        articlePosition = position;
        articleTopic = topic;
        articleSourceModuleId = sourceModuleId;
        articleRawHtml = null;
        articleHit = null;
        articleIdentity = ReaderState.ArticleIdentity.topic(
                moduleId, topic, sourceModuleId, position
        );
        // The snapshot was already saved above; suppression is raised only for this showRoute
        // call.
        suppressWorkspaceSnapshot = true;
        showRoute("article", true);
        suppressWorkspaceSnapshot = false;
    }

    /**
     * Records history before any field changes, using the current position when target is null.
     * With rememberInitial, the module becomes the last read one and the position is saved in the
     * background; a save failure only shows feedback.
     */
    public void showReader(String moduleId, VerseRef target, boolean rememberInitial) {
        rememberDirectReaderNavigation(moduleId, target == null
                ? readerPosition : target);
        readerModuleId = moduleId;
        if (target != null) readerPosition = target;
        activePanel = null;
        directReaderJumpTarget = target;
        readerScrollY = 0;
        if (rememberInitial && moduleId != null && readerPosition != null) {
            services.appearance().setLastReadModule(moduleId);
            // Copied into a local so the background task saves the position as it is now, even if
            // the field changes later.
            VerseRef ref = readerPosition;
            services.execute(() -> {
                services.positions().save(moduleId, ref);
                return null;
            }, ignored -> {}, ignored -> feedback(AppText.get(R.string.ui_la_position_de_lecture_na_pas_pu_etre_enregistree_2b1d02d)));
        }
        // A direct session stays on the bible route and jumps to the current position; otherwise
        // the position opens in a workspace bible tab.
        if (directReaderSession) {
            readerScrollY = 0;
            directReaderJumpTarget = readerPosition;
            showRoute("bible", false);
        } else {
            openWorkspaceTab("bible", readerPosition, false);
        }
    }

    public void openDirectReader(String moduleId, VerseRef target) {
        if (moduleId == null || target == null) {
            feedback(AppText.get(R.string.ui_ce_passage_nest_pas_disponible_f13cf5d));
            return;
        }
        // Inside a session the current passage is pushed onto history. Starting a session
        // snapshots the workspace, keeps the current state for release, empties history and saves
        // any open memorization state.
        if (directReaderSession) {
            rememberDirectReaderNavigation(moduleId, target);
        } else {
            saveActiveWorkspaceSnapshot();
            directReaderReturnState = currentState();
            directReaderHistory.clear();
            if (activeMemorizationScreen != null) {
                memorySessionBundle = activeMemorizationScreen.saveState();
            }
        }
        directReaderSession = true;
        // Builds a bible-route state holding the module and the target's numbering, book, chapter
        // and verse.
        restore(new ReaderState("bible", "bible", moduleId,
                target.getNumbering(), target.getBookNumber(), target.getChapter(),
                target.getVerse(), null, null, null, null));
        directReaderJumpTarget = target;
        showRoute("bible", false);
    }

    public boolean isDirectReader() {
        return directReaderSession;
    }

    /**
     * Pushes only during a session, when the current module and position are known and the target
     * differs. Example: at module A verse X, a target of A X pushes nothing, while A Y pushes the
     * current A X state.
     */
    void rememberDirectReaderNavigation(String targetModuleId, VerseRef target) {
        if (!directReaderSession || readerModuleId == null || readerPosition == null
                || targetModuleId == null || target == null
                || (readerModuleId.equals(targetModuleId) && readerPosition.equals(target))) {
            return;
        }
        directReaderHistory.add(bibleStateFrom(currentState()));
    }

    /**
     * Returns false with an empty stack so the caller can handle back another way. Otherwise it
     * detaches the live reader screen and pops the newest state.
     */
    private boolean returnToPreviousDirectReading() {
        if (directReaderHistory.isEmpty()) return false;
        if (activeReaderScreen != null) {
            activeReaderScreen.onRouteExit();
            activeReaderScreen = null;
        }
        ReaderState previous = directReaderHistory.remove(
                directReaderHistory.size() - 1
        );
        // Cleared first so that no position from the newer reading remains if restore does not set
        // one.
        readerPosition = null;
        restore(previous);
        // Jumps to the restored verse only when the restored scroll offset is 0; a nonzero offset
        // leaves no jump target.
        directReaderJumpTarget = readerScrollY == 0 ? readerPosition : null;
        showRoute("bible", false);
        return true;
    }

    public VerseRef directReaderJumpTarget() {
        return directReaderJumpTarget;
    }

    /**
     * Ignores null or any verse other than the pending target, so only the current jump is marked
     * done and the reading saved.
     */
    public void completeDirectReaderJump(VerseRef target) {
        if (target == null || !target.equals(directReaderJumpTarget)) return;
        directReaderJumpTarget = null;
        saveStandaloneReading();
    }

    /**
     * Saves the standalone reading before restoring the return state, since restore overwrites the
     * reader fields.
     */
    private void releaseDirectReaderContext() {
        saveStandaloneReading();
        if (activeReaderScreen != null) {
            activeReaderScreen.onRouteExit();
            activeReaderScreen = null;
        }
        if (directReaderReturnState != null) {
            readerPosition = null;
            restore(directReaderReturnState);
        }
        directReaderSession = false;
        directReaderReturnState = null;
        directReaderJumpTarget = null;
        directReaderHistory.clear();
        // Moves off the bible route because the session that owned it has ended.
        if ("bible".equals(route)) route = "home";
    }

    public void openMemorization(String cardId) {
        // Ends a direct session first, then drops any saved memorization state so the card starts
        // fresh.
        if (directReaderSession) releaseDirectReaderContext();
        activeMemorizationCardId = cardId;
        memorySessionBundle = null;
        selectedTab = "notes";
        showRoute("memorization", true);
    }

    void setMemorizationCardId(String cardId) {
        activeMemorizationCardId = cardId;
    }

    public void openReadingPlan(
            String abbreviation, String title, String moduleId, VerseRef start
    ) {
        // A plan needs the workspace store, a module and a start verse; a null tab from the store
        // means the plan window is closed.
        if (workspaceStore == null || moduleId == null || start == null) {
            feedback(AppText.get(R.string.ui_la_fenetre_de_ce_plan_nest_pas_disponible_66f06b7));
            return;
        }
        ReaderState planReader = new ReaderState("bible", "bible", moduleId,
                start.getNumbering(), start.getBookNumber(), start.getChapter(),
                start.getVerse(), null, null, null, null);
        WorkspaceStore.Tab tab = workspaceStore.openReadingPlanWorkspace(
                abbreviation, title, planReader
        );
        if (tab == null) {
            feedback(AppText.get(R.string.ui_cette_fenetre_de_plan_a_ete_fermee_la_progression_reste_co_ada8bf3));
            return;
        }
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        if (workspace != null) recordWorkspaceOpen(workspace.id);
        displayWorkspaceTab(tab);
    }

    public void openReadingPlanDetails(String abbreviation) {
        // Blank abbreviations are rejected; a valid one is stored trimmed for the reading_plan
        // route.
        if (abbreviation == null || abbreviation.trim().isEmpty()) {
            feedback(AppText.get(R.string.ui_ce_plan_de_lecture_ne_peut_pas_etre_ouvert_c129d59));
            return;
        }
        activeReadingPlanAbbreviation = abbreviation.trim();
        showRoute("reading_plan", true);
    }

    public void openReadingPlanReminder(String abbreviation) {
        if (abbreviation == null || abbreviation.trim().isEmpty()) {
            feedback(AppText.get(R.string.ui_le_rappel_de_ce_plan_ne_peut_pas_etre_ouvert_1e58885));
            return;
        }
        activeReadingPlanAbbreviation = abbreviation.trim();
        showRoute("reading_reminder", true);
    }

    /**
     * A null position keeps the previous one; only the module always changes.
     */
    public void setReaderContext(String moduleId, VerseRef position) {
        readerModuleId = moduleId;
        if (position != null) readerPosition = position;
        updateSavedState();
    }

    /**
     * Study of one verse as a one-verse range. A null position gives a null range and leaves
     * readerPosition unchanged.
     */
    public void showStudy(VerseRef position) {
        studyWordQuery = null;
        studyNoteRanges = null;
        studyNoteSourceLinks = null;
        studyModuleId = readerModuleId;
        studyRange = position == null ? null : new VerseRange(position, position);
        if (position != null) readerPosition = position;
        activePanel = "overview";
        studyNoteId = null;
        studyReturnRoute = "bible";
        showRoute("study", false);
    }

    public void showStudy(VerseRange range) {
        studyWordQuery = null;
        studyNoteRanges = null;
        studyNoteSourceLinks = null;
        studyModuleId = readerModuleId;
        if (range == null) {
            // The cast selects the VerseRef overload, which handles a null range.
            showStudy((VerseRef) null);
            return;
        }
        studyRange = range;
        showStudyAtRange(range);
    }

    /**
     * Unlike the other overloads, this one does not move readerPosition; a null range does
     * nothing.
     */
    public void showStudy(String moduleId, VerseRange range) {
        if (range == null) return;
        studyWordQuery = null;
        studyNoteRanges = null;
        studyNoteSourceLinks = null;
        studyModuleId = moduleId;
        studyRange = range;
        activePanel = "overview";
        studyNoteId = null;
        studyReturnRoute = "bible";
        showRoute("study", false);
    }

    /**
     * Opens the maps panel; a null range is accepted and stored as is.
     */
    public void showStudyMaps(String moduleId, VerseRange range) {
        studyWordQuery = null;
        studyNoteRanges = null;
        studyNoteSourceLinks = null;
        studyModuleId = moduleId;
        studyRange = range;
        activePanel = "maps";
        studyNoteId = null;
        studyReturnRoute = "bible";
        showRoute("study", false);
    }

    /**
     * Moves readerPosition to the range start so the reader follows the references panel.
     */
    public void showStudyReferences(String moduleId, VerseRange range) {
        if (range == null) return;
        studyWordQuery = null;
        studyNoteRanges = null;
        studyNoteSourceLinks = null;
        studyModuleId = moduleId;
        studyRange = range;
        readerPosition = range.getStart();
        activePanel = "references";
        studyNoteId = null;
        studyReturnRoute = "bible";
        showRoute("study", false);
    }

    /**
     * In the background, picks an active Bible module with the same numbering as the target start.
     * It prefers the current study module and otherwise takes the first match in catalog order.
     * Example: with modules B and C both matching and C the study module, C is returned even
     * though B comes first.
     */
    public void openCrossReferenceTarget(VerseRange target) {
        if (target == null) {
            feedback(AppText.get(R.string.ui_cette_reference_croisee_nest_pas_valide_a940c04));
            return;
        }
        String sourceModule = studyModuleId();
        // Captured before the background work, so the callback uses the route that was active when
        // the reference was chosen.
        boolean returnToNotes = "notes".equals(route);
        services.execute(() -> {
            ModuleDescriptor selected = null;
            for (ModuleDescriptor module : services.catalog().list()) {
                if (!module.isActive() || module.getType() != ModuleType.BIBLE
                        || SqliteColumns.numbering(module) != target.getStart().getNumbering()) {
                    continue;
                }
                if (module.getId().equals(sourceModule)) return module.getId();
                if (selected == null) selected = module;
            }
            return selected == null ? null : selected.getId();
        }, moduleId -> {
            if (moduleId == null) {
                feedback(AppText.get(R.string.ui_aucune_bible_installee_nutilise_la_numerotation_de_cette_r_c5c4a43));
            } else if (returnToNotes) {
                openDirectReader(moduleId, target.getStart());
            } else {
                // On tablets outside a direct session, study opened from the reader is left first,
                // and then the reader may open the target in a parallel pane; showReader runs only
                // if it does not.
                if (tabletLayout && !directReaderSession) {
                    if ("study".equals(route) && "bible".equals(studyReturnRoute)) {
                        leaveStudy();
                    }
                    if ("bible".equals(route) && activeReaderScreen != null
                            && activeReaderScreen.openCrossReferenceInParallel(
                            moduleId, target.getStart())) {
                        return;
                    }
                }
                showReader(moduleId, target.getStart(), true);
            }
        }, error -> feedback(AppText.get(R.string.ui_le_passage_de_cette_reference_croisee_na_pas_pu_etre_ouver_9f4c876)));
    }

    /**
     * Falls back to the reader module when no study module is set.
     */
    public String studyModuleId() {
        return studyModuleId == null ? readerModuleId : studyModuleId;
    }

    /**
     * Callers clear the note ranges and links themselves; this helper sets the panel, the return
     * route and the reader position.
     */
    private void showStudyAtRange(VerseRange range) {
        studyWordQuery = null;
        readerPosition = range.getStart();
        activePanel = "overview";
        studyNoteId = null;
        studyReturnRoute = "bible";
        showRoute("study", false);
    }

    public VerseRange studyRange() {
        return studyRange;
    }

    public String studyWordQuery() {
        return studyWordQuery;
    }

    /**
     * Ignores a missing reference or a blank word. The word is stored trimmed and the lexicon
     * panel opens on a one-verse range.
     */
    public void showStudyWord(
            String moduleId, VerseRef reference, String word
    ) {
        if (reference == null || word == null || word.trim().isEmpty()) return;
        studyNoteRanges = null;
        studyNoteSourceLinks = null;
        studyModuleId = moduleId == null ? readerModuleId : moduleId;
        studyRange = new VerseRange(reference, reference);
        readerPosition = reference;
        studyWordQuery = word.trim();
        activePanel = "lexicon";
        studyNoteId = null;
        studyReturnRoute = "bible";
        showRoute("study", false);
    }

    /**
     * Unlike showStudyWord, this keeps any study note ranges and links, and it opens the resources
     * page rather than a panel of the study route.
     */
    public void showStudyWordResources(
            String moduleId, VerseRef reference, String word, boolean mediaRequested
    ) {
        if (reference == null || word == null || word.trim().isEmpty()) return;
        studyModuleId = moduleId == null ? readerModuleId : moduleId;
        studyRange = new VerseRange(reference, reference);
        readerPosition = reference;
        studyWordQuery = word.trim();
        StudyResourceBrowser.selectCategory(this, mediaRequested);
        studyNoteId = null;
        studyReturnRoute = "bible";
        openStudyPage("resources", null);
    }

    /**
     * Never returns null; an unset list gives an empty list, and a set list is copied.
     */
    List<VerseRange> studyNoteRanges() {
        return studyNoteRanges == null ? Collections.emptyList() : new ArrayList<>(studyNoteRanges);
    }
    /**
     * Reader screen currently attached. returnToPreviousDirectReading and
     * releaseDirectReaderContext call onRouteExit on it and then set it to null.
     */
    private ReaderScreen activeReaderScreen;
    private String studyModuleId;
    private String studyWordQuery;
    /**
     * Reader position handed to the bible route when showSavedNoteText leaves the editor.
     */
    private ReaderStudyReturnPosition pendingStudyReaderReturnPosition;
}
