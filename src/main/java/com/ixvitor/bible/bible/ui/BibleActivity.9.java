/*
 * Holds the Bible screen's reader, parallel-reading, tablet-layout, search, study and devotional
 * state as mutable fields, which hosted screens read through getters and change through setters.
 * Setters clamp or filter their input, then persist it with saveActiveWorkspaceSnapshot, either at
 * once or after a 500 ms debounce on the main looper. Navigation goes through showRoute and the
 * workspaceStore. The devotional and MyBible import flows remember the route to return to and
 * clear it on exit. Asynchronous work is passed to services.execute as a producer, a result
 * callback and an error callback, and openDevotional drops results that arrive after a newer
 * navigation.
 */
package com.ixvitor.bible.bible.ui;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.DevotionalRepository;
import com.ixvitor.bible.bible.model.BibleSearchHit;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;
import com.ixvitor.bible.ui.MainActivity;
import com.ixvitor.bible.update.AppUpdatePrompt;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class BibleActivity extends AppCompatActivity {
    /**
     * Both start at "home". route is the string key that the navigation and guard checks below
     * compare against.
     */
    private String selectedTab = "home";
    private String route = "home";
    private String activeImportSession;
    private String activeDraftId;
    private ReaderState.DraftMetadata activeDraftMetadata;
    private String activePanel;
    private boolean focusMode;
    private String readerModuleId;
    private VerseRef readerPosition;
    private boolean directReaderSession;
    private boolean devotionalOpenToday;
    private boolean accountOpenedFromSync;
    private DevotionalTabScreen activeDevotionalScreen;
    private ReaderScreen activeReaderScreen;
    private AppTourDialog appTourDialog;
    private AppTourPreferences appTourPreferences;
    private boolean bottomNavCollapsed;
    /**
     * Set by openDevotional only after a workspace loads successfully, then read and cleared by
     * leaveDevotional.
     */
    private String devotionalReturnRoute;
    private String devotionalReturnWorkspaceId;
    private BibleSearchState generalBibleSearchState;
    private Uri incomingModuleShareUri;
    private Uri myBibleImportUri;
    private ActivityResultLauncher<String[]> myBiblePicker;
    private boolean parallelEnabled;
    private int parallelScrollY;
    /**
     * One-shot value: takeStudyReaderReturnPosition hands it out once and resets it to null.
     */
    private ReaderStudyReturnPosition pendingStudyReaderReturnPosition;
    private ActivityResultLauncher<PickVisualMediaRequest> profilePhotoPicker;
    private int readerScrollY;
    private String routeBeforeAccount;
    private String routeBeforeMyBibleImport;
    private BibleServices services;
    private String studyModuleId;
    private String studyNoteId;
    private List<VerseRange> studyNoteRanges;
    private String studyNoteSourceLinks;
    private VerseRange studyRange;
    private String studyReturnRoute;
    private String studyWordQuery;
    private boolean tabletLayout;
    private boolean tourDeferredForIntent;
    private AppUpdatePrompt updatePrompt;
    private WorkspaceStore workspaceStore;
    /**
     * openSearch always resets this to true, so the general search reopens in Bible mode.
     */
    private boolean generalSearchBibleMode = true;
    /**
     * A single Runnable instance is required so that removeCallbacks in scheduleWorkspaceSnapshot
     * can cancel the earlier post.
     */
    private final Handler workspaceStateHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedWorkspaceSnapshot = this::saveActiveWorkspaceSnapshot;
    /**
     * Must be empty for isOrdinaryTourLaunch to allow the tour to start.
     */
    private final ArrayList<Uri> pendingSharedDocuments = new ArrayList<>();
    /**
     * Keyed by panel id. setTabletPanelSplitRatio keeps every value within 0.2 to 0.8.
     */
    private HashMap<String, Float> tabletSplitRatios = new HashMap<>();
    /**
     * Only 0, 1, 2 or 3 are ever stored; setTabletPanelLayoutMode maps any other value to 0.
     */
    private int tabletPanelLayoutMode = 0;
    /**
     * setTabletParallelPanes keeps at most three non-null panes here.
     */
    private ArrayList<ReaderState.TabletPaneState> tabletParallelPanes = new ArrayList<>();

    /**
     * Blank or null ids and a missing services object are ignored. The open is recorded against
     * today's date, and a failure is only logged, so navigation never waits on or fails because of
     * usage tracking.
     */
    private void recordWorkspaceOpen(String workspaceId) {
        if (services == null || workspaceId == null || workspaceId.trim().isEmpty()) return;
        services.execute(
                () -> {
                    services.usage().recordWindowOpen(workspaceId, LocalDate.now());
                    return null;
                },
                ignored -> {},
                error -> Log.w("BibleUsage", "Unable to record a Bible window opening", error));
    }

    public String readerModuleId() {
        return readerModuleId;
    }

    public VerseRef readerPosition() {
        return readerPosition;
    }
    private String parallelModuleId;
    private int parallelOrientation;
    private boolean parallelSyncEnabled;
    /**
     * Both default to an even split, and clampSplitRatio keeps them between 0.3 and 0.7.
     */
    private float tabletColumnRatio = 0.5f;
    private float tabletRowRatio = 0.5f;

    public boolean parallelReadingEnabled() {
        return parallelEnabled;
    }

    public String parallelModuleId() {
        return parallelModuleId;
    }

    public int parallelOrientation() {
        return parallelOrientation;
    }

    public boolean parallelSyncEnabled() {
        return parallelSyncEnabled;
    }

    public float tabletColumnRatio() {
        return tabletColumnRatio;
    }

    public float tabletRowRatio() {
        return tabletRowRatio;
    }

    /**
     * A null id or an id with no saved entry yields the caller's default; for example, an unseen
     * id with default 0.6 returns 0.6.
     */
    public float tabletPanelSplitRatio(String id, float defaultRatio) {
        Float saved = id == null ? null : tabletSplitRatios.get(id);
        return saved == null ? defaultRatio : saved;
    }

    /**
     * Copies the map before wrapping it, so the caller gets a snapshot that later puts do not
     * change.
     */
    public Map<String, Float> tabletPanelSplitRatios() {
        return Collections.unmodifiableMap(new HashMap<>(tabletSplitRatios));
    }

    /**
     * Rejects null, blank or longer-than-160-character ids and NaN or infinite ratios without
     * saving anything. Other values are clamped, so 0.95 becomes 0.8 and 0.1 becomes 0.2, a wider
     * band than clampSplitRatio's 0.3 to 0.7.
     */
    public void setTabletPanelSplitRatio(String id, float ratio) {
        if (id == null || id.trim().isEmpty() || id.length() > 160 || Float.isNaN(ratio)
                || Float.isInfinite(ratio)) return;
        tabletSplitRatios.put(id, Math.max(0.2f, Math.min(0.8f, ratio)));
        scheduleWorkspaceSnapshot();
    }

    public int tabletPanelLayoutMode() {
        return tabletPanelLayoutMode;
    }

    public int readerScrollY() {
        return readerScrollY;
    }

    /**
     * Returns the pending position at most once; a second call returns null until a new position
     * is stored.
     */
    ReaderStudyReturnPosition takeStudyReaderReturnPosition() {
        ReaderStudyReturnPosition position = pendingStudyReaderReturnPosition;
        pendingStudyReaderReturnPosition = null;
        return position;
    }

    public int parallelScrollY() {
        return parallelScrollY;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the stored panes except through
     * setTabletParallelPanes.
     */
    public List<ReaderState.TabletPaneState> tabletParallelPanes() {
        return java.util.Collections.unmodifiableList(new ArrayList<>(tabletParallelPanes));
    }

    /**
     * Rebuilds the list from scratch. Nulls are skipped and only the first three non-null panes
     * are kept, so [a, null, b, c, d] becomes [a, b, c], and a null argument leaves the list
     * empty.
     */
    public void setTabletParallelPanes(List<ReaderState.TabletPaneState> panes) {
        tabletParallelPanes = new ArrayList<>();
        if (panes != null) for (ReaderState.TabletPaneState pane : panes) {
            if (pane == null || tabletParallelPanes.size() >= 3) continue;
            tabletParallelPanes.add(pane);
        }
        scheduleWorkspaceSnapshot();
    }

    /**
     * Toggles like this one and the layout mode save immediately, while continuous changes such as
     * scrolling and split dragging use the debounced save.
     */
    public void setParallelSyncEnabled(boolean syncEnabled) {
        parallelSyncEnabled = syncEnabled;
        saveActiveWorkspaceSnapshot();
    }

    public void setTabletSplitRatios(float columnRatio, float rowRatio) {
        tabletColumnRatio = clampSplitRatio(columnRatio);
        tabletRowRatio = clampSplitRatio(rowRatio);
        scheduleWorkspaceSnapshot();
    }

    public void setTabletPanelLayoutMode(int mode) {
        // Any other mode, such as 5 or -1, falls back to 0.
        tabletPanelLayoutMode = mode == 1 || mode == 2 || mode == 3 ? mode : 0;
        saveActiveWorkspaceSnapshot();
    }

    /**
     * NaN and infinity reset to 0.5 instead of being clamped; a finite 0.9 becomes 0.7 and 0.1
     * becomes 0.3.
     */
    private static float clampSplitRatio(float ratio) {
        if (Float.isNaN(ratio) || Float.isInfinite(ratio)) return 0.5f;
        return Math.max(0.3f, Math.min(0.7f, ratio));
    }

    public void setReaderScrollY(int scrollY) {
        // Negative scroll offsets, for example from overscroll, are stored as 0.
        readerScrollY = Math.max(0, scrollY);
        scheduleWorkspaceSnapshot();
    }

    /**
     * Collapses only in phone layout on the bible route, outside focus mode, when the bar is not
     * already collapsed and a reader screen is attached.
     */
    public void collapseBottomNavigationAfterReaderScroll() {
        if (tabletLayout || !"bible".equals(route) || focusMode || bottomNavCollapsed
                || activeReaderScreen == null) return;
        setBottomNavCollapsed(true, true);
    }

    public void setParallelScrollY(int scrollY) {
        parallelScrollY = Math.max(0, scrollY);
        scheduleWorkspaceSnapshot();
    }

    /**
     * Debounce: each call cancels any pending save and posts a new one. A burst of scroll events
     * 100 ms apart therefore produces a single save 500 ms after the last event.
     */
    private void scheduleWorkspaceSnapshot() {
        workspaceStateHandler.removeCallbacks(delayedWorkspaceSnapshot);
        workspaceStateHandler.postDelayed(delayedWorkspaceSnapshot, 500L);
    }

    public void setParallelReading(boolean enabled, String moduleId, int orientation) {
        parallelEnabled = enabled;
        parallelModuleId = moduleId;
        // Any orientation other than 1 is stored as 0.
        parallelOrientation = orientation == 1 ? 1 : 0;
        saveActiveWorkspaceSnapshot();
    }

    public String route() { return route; }

    public String selectedTab() { return selectedTab; }

    public String activePanel() { return activePanel; }

    public String activeImportSession() { return activeImportSession; }

    /**
     * Import session, draft and panel changes go through updateSavedState rather than the
     * workspace snapshot.
     */
    public void setActiveImportSession(String session) {
        activeImportSession = session;
        updateSavedState();
    }

    public String activeDraftId() { return activeDraftId; }

    public ReaderState.DraftMetadata activeDraftMetadata() { return activeDraftMetadata; }

    /**
     * The draft is also registered with EditorDraftRegistry before the saved state is updated, so
     * the registry and the fields agree.
     */
    public void setDraft(String draftId, ReaderState.DraftMetadata metadata) {
        activeDraftId = draftId;
        activeDraftMetadata = metadata;
        EditorDraftRegistry.remember(BibleActivity.this, draftId, metadata);
        updateSavedState();
    }


    public void setPanel(String panelId) {
        activePanel = panelId;
        updateSavedState();
    }

    public void navigateTab(String target) { selectTab(target); }

    /**
     * Routes through the back dispatcher so that any registered back callbacks handle the request,
     * not just finish().
     */
    public void navigateBack() { getOnBackPressedDispatcher().onBackPressed(); }


    /**
     * Requires myBiblePicker to be registered already. The three MIME types let the document
     * picker list zip archives whether a provider labels them as zip, compressed zip or generic
     * binary.
     */
    public void openMyBiblePicker() {
        myBiblePicker.launch(new String[] {
                "application/zip",
                "application/x-zip-compressed",
                "application/octet-stream" });
    }

    public void openProfilePhotoPicker() {
        profilePhotoPicker.launch(
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
    }

    public void startMyBibleImport(Uri archiveUri) {
        // A null uri is ignored, so the route to return to is only overwritten when an import
        // actually starts.
        if (archiveUri == null) return;
        myBibleImportUri = archiveUri;
        routeBeforeMyBibleImport = route;
        showRoute("mybible_import", true);
    }

    /**
     * A changed library sends the user to notes; otherwise the user returns to the route
     * remembered at import start. A null, empty or import route falls back to home, and non-main
     * routes are shown with the second showRoute flag set, e.g. a remembered "settings" gives
     * showRoute("settings", true).
     */
    public void finishMyBibleImport(boolean changedLibrary) {
        myBibleImportUri = null;
        String target = changedLibrary ? "notes" : routeBeforeMyBibleImport;
        routeBeforeMyBibleImport = null;
        if (target == null || target.isEmpty() || "mybible_import".equals(target)) target = "home";
        showRoute(target, !isMainTab(target));
    }

    public void openModules() { showRoute("modules", true); }

    public void openDevotionalCatalog() {
        // The requested category is written before routing. apply() writes to disk asynchronously
        // but updates the in-memory preferences at once, so the value is readable when the modules
        // route opens.
        getSharedPreferences("bible-library-ui", MODE_PRIVATE)
                .edit()
                .putString("requested_category", "DEVOTIONS")
                .apply();
        showRoute("modules", true);
    }

    public void openBibleWindows() {
        showWorkspacePicker();
    }

    public void openDevotional(String keyword, boolean today) {
        // The generation, the snapshot and the previous route and workspace are all captured
        // before the asynchronous load, so they reflect the screen the user is leaving.
        final long generation = navigationGeneration();
        saveActiveWorkspaceSnapshot();
        final String previousRoute = route;
        final String previousWorkspace = workspaceStore.activeWorkspace() == null
                ? null
                : workspaceStore.activeWorkspace().id;
        services.execute(
                () -> {
                    // Loads the devotional definition and its progress, then gets or creates a
                    // workspace for the module abbreviation, seeded with a "devotions" reader
                    // state that carries the keyword.
                    DevotionalRepository.Definition definition = services.devotions().load(keyword);
                    services.devotionalProgress().load(definition.module.getAbbreviation());
                    return workspaceStore.ensureDevotionalWorkspace(
                            definition.module.getAbbreviation(),
                            definition.title,
                            new ReaderState(
                                    "bible",
                                    "devotions",
                                    keyword,
                                    null,
                                    0,
                                    0,
                                    0,
                                    null,
                                    null,
                                    null,
                                    null),
                            true);
                },
                workspace -> {
                    // Results for a superseded navigation, or a null workspace, are dropped
                    // without touching any state.
                    if (!isCurrent(generation) || workspace == null) return;
                    // An already open devotional is paused and snapshotted before it is replaced,
                    // so its progress is not lost.
                    if (activeDevotionalScreen != null) {
                        activeDevotionalScreen.onHostPause();
                        saveActiveWorkspaceSnapshot();
                        activeDevotionalScreen = null;
                    }
                    // Return targets are stored only on success, so a failed load keeps the
                    // earlier return route.
                    devotionalReturnRoute = previousRoute;
                    devotionalReturnWorkspaceId = previousWorkspace;
                    devotionalOpenToday = today;
                    workspaceStore.selectWorkspace(workspace.id);
                    recordWorkspaceOpen(workspace.id);
                    // Shows the first devotions tab. If the workspace has none, it stays selected
                    // but nothing new is displayed.
                    for (WorkspaceStore.Tab tab : workspace.tabs) {
                        if ("devotions".equals(tab.kind)) {
                            displayWorkspaceTab(tab);
                            return;
                        }
                    }
                },
                error -> {
                    // Errors are reported only while this navigation is still current. The message
                    // part falls back to the module-unavailable text.
                    if (isCurrent(generation)) {
                        feedback(AppText.get(R.string.ui_ce_devotionnel_ne_peut_pas_etre_ouvert_813a718)
                                + message(
                                        error,
                                        AppText.get(R.string.ui_module_indisponible_bb45829)));
                    }
                });
    }

    public void leaveDevotional() {
        // The devotional is paused and snapshotted before another workspace is selected, so its
        // state is saved into its own workspace.
        if (activeDevotionalScreen != null) {
            activeDevotionalScreen.onHostPause();
            saveActiveWorkspaceSnapshot();
            activeDevotionalScreen = null;
        }
        String destination = devotionalReturnRoute;
        devotionalReturnRoute = null;
        // Restoring the previous workspace also restores its active tab's reader state before
        // routing.
        if (devotionalReturnWorkspaceId != null) {
            workspaceStore.selectWorkspace(devotionalReturnWorkspaceId);
            devotionalReturnWorkspaceId = null;
            WorkspaceStore.Tab tab = workspaceStore.activeTab();
            if (tab != null) restore(tab.state);
        }
        // A missing return route, or one that would loop back to devotions, becomes home. "bible"
        // goes through selectBibleSurface instead of showRoute.
        if (destination == null || "devotions".equals(destination)) {
            destination = "home";
        }
        if ("bible".equals(destination)) {
            selectBibleSurface();
            return;
        }
        showRoute(destination, !isMainTab(destination));
    }

    public void openSettings() { showRoute("settings", true); }

    public void openAppTour() {
        showAppTour(null, true);
    }

    /**
     * The tour starts on its own only when no intent deferred it, focus mode is off, no shared
     * document, module share or MyBible import is pending, and the account screen is not showing.
     */
    private boolean isOrdinaryTourLaunch() {
        return !tourDeferredForIntent
                && !focusMode
                && pendingSharedDocuments.isEmpty()
                && incomingModuleShareUri == null
                && myBibleImportUri == null
                && !"account".equals(route);
    }

    /**
     * External means a file share, any ACTION_VIEW intent, or an internal intent that passes
     * InternalIntentToken.isTrusted and asks for the account screen or a widget action.
     */
    private boolean isExternalTourIntent(Intent intent) {
        return isFileShareIntent(intent)
                || (intent != null
                        && (Intent.ACTION_VIEW.equals(intent.getAction())
                                || (InternalIntentToken.isTrusted(this, intent)
                                        && (intent.getBooleanExtra(
                                                        "open_bible_account", false)
                                                || intent.hasExtra(
                                                        "bible_widget_action")))));
    }

    private boolean isAppTourShowing() {
        return appTourDialog != null && appTourDialog.isShowing();
    }

    private void showAppTour(Bundle state, boolean firstRun) {
        if (isAppTourShowing() || isFinishing() || isDestroyed()) return;
        // On restore, the saved "replay" flag wins, and firstRun is only its default. openAppTour
        // passes true, so a manual replay skips the default workspace and bible route on close.
        boolean replay = state != null ? state.getBoolean("replay", firstRun) : firstRun;
        // The update prompt is paused while the tour shows and is resumed only if the tour closes
        // without opening sync and outside focus mode.
        if (updatePrompt != null) updatePrompt.pause();
        appTourDialog =
                new AppTourDialog(
                        this,
                        services,
                        appTourPreferences,
                        replay,
                        state,
                        openSync -> {
                            // The reference is cleared first so isAppTourShowing is false and a
                            // later showAppTour call can open a new dialog.
                            appTourDialog = null;
                            if (isFinishing() || isDestroyed()) return;
                            // After the first tour, a default workspace is created at the current
                            // reader position if none exists, then the bible route is shown.
                            if (!replay) {
                                if (workspaceStore.workspaces().isEmpty()) {
                                    createDefaultWorkspace(readerPosition);
                                }
                                showRoute("bible", false);
                            }
                            NavigationDiagnostics.markScreen(
                                    AppText.get(R.string.ui_bible_d5d3215) + route);
                            if (openSync) {
                                openSync();
                            } else {
                                requestNotificationPermissionIfNeeded();
                                if (updatePrompt != null && !focusMode) updatePrompt.resume();
                            }
                        });
        appTourDialog.show();
        NavigationDiagnostics.markScreen(AppText.get(R.string.ui_bible_presentation_7f1bb15));
    }

    public void openBibleInfo() { showRoute("bible_info", true); }

    public void openBibleFaq() { showRoute("bible_faq", true); }

    public void openAccountSettings() {
        NavigationDiagnostics.markScreen(AppText.get(R.string.ui_mon_compte_b12c556));
        // Marks the account as opened from settings and remembers the route to return to.
        accountOpenedFromSync = false;
        routeBeforeAccount = route;
        showRoute("account", true);
    }

    public void openSync() {
        NavigationDiagnostics.markScreen(AppText.get(R.string.ui_synchronisation_3f2dc18));
        // Sync is handled by MainActivity, which is started with the open_drive_sync extra; this
        // activity stays in the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_drive_sync", true);
        startActivity(intent);
    }

    public void openSearch() {
        generalSearchBibleMode = true;
        showRoute("search", true);
    }

    public BibleSearchState generalBibleSearchState() {
        // Until a state is set, the stored history state for the current reader module is returned
        // on each call without being cached.
        if (generalBibleSearchState == null) {
            return SearchHistoryUi.bibleState(this, readerModuleId);
        }
        return generalBibleSearchState;
    }

    public void updateGeneralBibleSearchState(BibleSearchState state) {
        generalBibleSearchState = state;
        // Kept in memory and also saved to search history, so it survives leaving the activity.
        SearchHistoryUi.saveBibleState(this, state);
    }

    public boolean isGeneralSearchBibleMode() { return generalSearchBibleMode; }
    public void setGeneralSearchBibleMode(boolean bibleMode) { generalSearchBibleMode = bibleMode; }

    public void openBibleSearchTab() {
        // Without a workspace store, or during a direct reader session, the plain search route is
        // used instead of a workspace tab.
        if (workspaceStore == null || directReaderSession) {
            openSearch();
            return;
        }
        saveActiveWorkspaceSnapshot();
        // Makes sure a workspace exists before asking the store to open a search tab in it.
        if (workspaceStore.activeWorkspace() == null) {
            createDefaultWorkspace(readerPosition);
        }
        BibleSearchState searchState = generalBibleSearchState();
        ReaderState tabState = workspaceState(
                "search",
                "bible_search",
                readerModuleId,
                readerPosition,
                null,
                null)
                .withBibleSearchState(searchState);
        WorkspaceStore.Tab searchTab = workspaceStore.openSearch(tabState);
        // openSearch may return null, in which case nothing is displayed.
        if (searchTab != null) displayWorkspaceTab(searchTab);
    }

    public boolean isTemporarySearch() {
        WorkspaceStore.Tab tab = workspaceStore == null ? null : workspaceStore.activeTab();
        // Also counts as temporary when there is no store, no active tab or the active tab is not
        // a search.
        return tab == null || !"search".equals(tab.kind) || tab.temporarySearch;
    }

    public void keepCurrentSearch(BibleSearchState state) {
        updateGeneralBibleSearchState(state);
        // Opens the search tab first when needed, so the active tab checked below is the search
        // being kept.
        if (!"bible_search".equals(route)) openBibleSearchTab();
        WorkspaceStore.Tab tab = workspaceStore.activeTab();
        if (tab != null && "search".equals(tab.kind)) {
            workspaceStore.keepSearch(tab.id);
            feedback(AppText.get(R.string.ui_recherche_conservee_dans_cette_fenetre_d5ac641));
        }
    }

    public void updateActiveBibleSearchState(BibleSearchState state) {
        updateGeneralBibleSearchState(state);
        // Always stores the general state, but changes the tab only while on the bible_search
        // route with a search tab active. A tab without state gets a fresh search state built from
        // the current reader position.
        if (state == null
                || workspaceStore == null
                || !"bible_search".equals(route)) {
            return;
        }
        WorkspaceStore.Tab tab = workspaceStore.activeTab();
        if (tab == null || !"search".equals(tab.kind)) return;
        ReaderState current = tab.state == null
                ? workspaceState("search", "bible_search", readerModuleId, readerPosition, null, null)
                : tab.state;
        workspaceStore.updateTab(tab.id, "search", tab.label, current.withBibleSearchState(state));
    }

    public void openBibleSearchResult(BibleSearchHit hit) {
        // Hits without verses are ignored. Otherwise the query is remembered in the "bible"
        // history and the reader opens at the start of the hit's range.
        if (hit == null || hit.getVerses().isEmpty()) return;
        SearchHistoryUi.store(this).remember("bible", generalBibleSearchState().getQuery());
        showReader(hit.getPrimaryModuleId(), hit.getRange().getStart(), true);
    }

    /**
     * A single hit opens directly. Several hits get a new workspace whose first tab is overwritten
     * with the first hit, and each later hit is added with false. With three hits and two labels,
     * the third tab's label comes from bibleTabLabel.
     */
    public void openBibleSearchResults(List<BibleSearchHit> hits, List<String> labels) {
        if (hits == null || hits.isEmpty()) return;
        if (hits.size() == 1) {
            openBibleSearchResult(hits.get(0));
            return;
        }
        saveActiveWorkspaceSnapshot();
        if (directReaderSession) releaseDirectReaderContext();
        BibleSearchHit first = hits.get(0);
        WorkspaceStore.Workspace workspace = workspaceStore.createWorkspace(
                AppText.get(R.string.ui_selection_de_recherche_19f3f86),
                workspaceState(
                        "bible",
                        "bible",
                        first.getPrimaryModuleId(),
                        first.getRange().getStart(),
                        null,
                        null));
        WorkspaceStore.Tab firstTab = workspaceStore.activeTab();
        for (int i = 0; i < hits.size(); i++) {
            BibleSearchHit hit = hits.get(i);
            ReaderState hitState = workspaceState(
                    "bible",
                    "bible",
                    hit.getPrimaryModuleId(),
                    hit.getRange().getStart(),
                    null,
                    null);
            String label = labels != null && i < labels.size()
                    ? labels.get(i)
                    : bibleTabLabel(null, hitState);
            if (i == 0) {
                workspaceStore.updateTab(firstTab.id, "bible", label, hitState);
            } else {
                workspaceStore.addTab(workspace.id, "bible", label, hitState, false);
            }
        }
        recordWorkspaceOpen(workspace.id);
        // The first tab is reselected after the adds, so the workspace opens on the first hit.
        workspaceStore.selectTab(firstTab.id);
        displayWorkspaceTab(firstTab);
    }

    public void showSearchSelectionNote(List<BibleSearchHit> hits, JSONArray sources) {
        // Needs at least one hit and one source. Every hit's range is kept for the note, while
        // module, range and reader position come from the first hit.
        if (hits == null || hits.isEmpty() || sources == null || sources.length() == 0) return;
        studyWordQuery = null;
        studyNoteId = null;
        studyNoteRanges = new ArrayList<>();
        for (BibleSearchHit hit : hits) studyNoteRanges.add(hit.getRange());
        studyModuleId = hits.get(0).getPrimaryModuleId();
        studyRange = hits.get(0).getRange();
        studyNoteSourceLinks = sources.toString();
        // The current route is remembered before switching to study, so the study screen can
        // return to it.
        studyReturnRoute = route;
        readerPosition = studyRange.getStart();
        activePanel = "note";
        showRoute("study", true);
    }

    JSONArray studyNoteSources() {
        // Sources are kept as JSON text; malformed text or no sources yields null rather than an
        // exception.
        if (studyNoteSourceLinks == null) return null;
        try {
            return new JSONArray(studyNoteSourceLinks);
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Opens the carnet at its NOTES section.
     */
    public void openNotes() { openCarnetSection("NOTES"); }

}
