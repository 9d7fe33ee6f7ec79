/*
 * Hosts the Bible app's screens inside one shell and tracks which screen is shown through the
 * `route` and `selectedTab` strings. It also holds reader, study, editor, focus-mode, sharing and
 * sync state in fields. onCreate binds the language and night mode before the window exists, then
 * rebuilds that state either from the saved Bundle or from the workspace store. After that it
 * settles any incoming shares or import, builds the shell and renders the current route. Workspace
 * repair runs in the background and redraws only if no newer render has happened. Choosing an
 * appearance theme either applies at once or, for the sunset theme, first waits on a location
 * request, with a once-a-minute tick keeping night mode in step.
 */
package com.ixvitor.bible.bible.ui;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.CancellationSignal;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import com.ixvitor.bible.BibleSyncApplication;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.widget.BibleWidgetActions;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;
import com.ixvitor.bible.update.AppUpdatePrompt;
import com.ixvitor.bible.update.AppUpdateWorker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BibleActivity extends AppCompatActivity {
    public static final String EXTRA_OPEN_ACCOUNT = "open_bible_account";
    /**
     * Bundle key for a serialized ReaderState; when onCreate finds one it takes priority over
     * rebuilding the screen from the workspace store's active tab.
     */
    private static final String STATE_KEY = "bible_ui_state";
    /**
     * Route and tab values are compared with equals against `route` and `selectedTab`; `route` can
     * also hold other screens such as "article", "account" or "mybible_import".
     */
    private static final String TAB_HOME = "home";
    private static final String TAB_BIBLE = "bible";
    private static final String TAB_STUDY = "study";
    private static final String TAB_NOTES = "notes";

    private BibleServices services;
    private BibleLinkRouter linkRouter;
    private static final String LOCAL_RECOVERY_ID = "local-sync-recovery";

    private FrameLayout content;
    private LinearLayout shell;
    private LinearLayout bottomNav;
    private boolean bottomNavCollapsed;
    private FrameLayout bottomNavHost;
    private FrameLayout collapsedNavButton;
    private boolean tabletLayout;
    private LinearLayout tabletNavigation;
    private LinearLayout tabletNavigationItemsHost;
    private ReaderScreen activeReaderScreen;
    private NotesScreen activeNotesScreen;
    private BibleSearchTabScreen activeBibleSearchScreen;
    private SearchScreen activeSearchScreen;
    private DevotionalTabScreen activeDevotionalScreen;
    private WorkspaceTabStrip activeWorkspaceTabStrip;
    private FirstPreparationScreen firstPreparationScreen;
    private AccountScreen accountScreen;
    private boolean accountOpenedFromSync;
    private String routeBeforeAccount;
    private Bundle notesUiState;
    private StudyPanel activeStudyPanel;
    private String activePanel;
    /**
     * `selectedTab` is the highlighted main tab and `route` is the screen actually shown, so the
     * two can differ, for example when study or account screens sit over a tab.
     */
    private String selectedTab = TAB_HOME;
    private String route = TAB_HOME;
    private DriveAuth driveAuth;
    private ActivityResultLauncher<IntentSenderRequest> driveAccountConsent;
    private ActivityResultLauncher<String[]> modulePicker;
    private ActivityResultLauncher<String[]> myBiblePicker;
    private ActivityResultLauncher<String[]> notePicker;
    private ActivityResultLauncher<Intent> noteExporter;
    private ActivityResultLauncher<String> notificationPermission;
    private ActivityResultLauncher<PickVisualMediaRequest> profilePhotoPicker;
    private ActivityResultLauncher<String> solarLocationPermission;
    private CancellationSignal solarLocationRequest;

    private String readerModuleId;
    private VerseRef readerPosition;
    private String studyModuleId;
    private VerseRange studyRange;
    private String studyWordQuery;
    private String studyNoteId;
    private String studyReturnRoute;
    private ReaderStudyReturnPosition studyReaderReturnPosition;
    private ReaderStudyReturnPosition pendingStudyReaderReturnPosition;
    private String editorModuleId;
    private VerseRange editorRange;
    private VerseRef editorPosition;
    private String editorNoteId;
    private Note editorInitialNote;
    private ReaderStudyReturnPosition editorReaderReturnPosition;
    private String activeImportSession;
    private Bundle pendingThemePaneViewports;
    private ReaderStudyReturnPosition pendingThemeReaderViewport;
    private Bundle themeReaderReturn;
    private Bundle pendingCarnetPageState;
    private String pendingCarnetSection;
    private String pendingCarnetThemeId;
    private String pendingExportNotePath;
    private Uri myBibleImportUri;
    /**
     * Holds several shared document URIs waiting to be handled; a fresh launch with exactly one
     * shared URI uses incomingModuleShareUri instead.
     */
    private final ArrayList<Uri> pendingSharedDocuments = new ArrayList<>();
    private long sharedDocumentRequest;
    private Uri incomingModuleShareUri;
    private String routeBeforeMyBibleImport;
    private long moduleImportRequest;
    private int readerScrollY;
    private int parallelScrollY;
    private boolean parallelEnabled;
    private boolean parallelSyncEnabled;
    private int parallelOrientation;
    private String parallelModuleId;
    private final Map<String, View> tabletNavigationItems = new HashMap<>();
    private float tabletColumnRatio = .5f;
    private float tabletRowRatio = .5f;
    private HashMap<String, Float> tabletSplitRatios = new HashMap<>();
    private int tabletPanelLayoutMode;
    private ArrayList<ReaderState.TabletPaneState> tabletParallelPanes = new ArrayList<>();

    private SearchHit articleHit;
    private ReaderState.ArticleIdentity articleIdentity;
    private String articleModuleId;
    private VerseRef articlePosition;
    private String articleRawHtml;
    private String articleSourceModuleId;
    private String articleTopic;
    private String titledModuleId;
    private String titledModuleVersion;

    private boolean devotionalOpenToday;
    private String devotionalReturnRoute;
    private String devotionalReturnWorkspaceId;
    private String activeReadingPlanAbbreviation;
    private String homeWidgetFocus;
    private BibleSearchState generalBibleSearchState;
    private boolean generalSearchBibleMode = true;
    private boolean directReaderSession;
    private ReaderState directReaderReturnState;
    private VerseRef directReaderJumpTarget;
    /**
     * Rebuilt in onCreate from a serialized List, keeping only entries that really are ReaderState
     * objects.
     */
    private final ArrayList<ReaderState> directReaderHistory = new ArrayList<>();

    private boolean focusMode;
    private FocusRestrictions focusRestrictions;
    private FocusTransition focusTransition;
    private boolean focusInterruptionPromptShowing;
    private boolean focusPendingAfterInterruptionSettings;
    private boolean focusRequestedAfterBibleRoute;
    /**
     * MODE_NIGHT_UNSPECIFIED means follow the configured theme; only MODE_NIGHT_YES or
     * MODE_NIGHT_NO pin the mode, and applyNightModeBeforeCreate restores those two values only
     * while focus mode is being restored.
     */
    private int focusPinnedNightMode = androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
    private int focusPreviousInterruptionFilter = -1;

    private AppTourDialog appTourDialog;
    private AppTourPreferences appTourPreferences;
    private boolean tourDeferredForIntent;

    private boolean applyingRemoteSync;
    private ConnectivityManager.NetworkCallback syncNetworkCallback;
    private BibleSyncProgressDialog syncProgressDialog;
    private String expectedInitialWorkId;
    private final Set<String> appliedSyncWorkIds = new HashSet<>();
    private final Set<String> finalizingSyncWorkIds = new HashSet<>();
    private final Set<String> dismissedSyncProgressWorkIds = new LinkedHashSet<>();
    /**
     * Stored as one field because LiveData tells observers apart by identity, so the same instance
     * must be used for every registration.
     */
    private final Observer<List<WorkInfo>> workspaceSyncObserver = this::onWorkspaceSyncWorkChanged;
    private long lastBackupRestore;
    private String activeDraftId;
    private ReaderState.DraftMetadata activeDraftMetadata;
    private OnBackPressedCallback routeBackCallback;
    /**
     * onCreate reads this counter before background workspace repair and passes the value to
     * isCurrent before redrawing, so a repair result does not redraw over a newer render.
     */
    private final AtomicLong renderGeneration = new AtomicLong();
    private List<VerseRange> studyNoteRanges;
    private String studyNoteSourceLinks;

    private Bundle memorySessionBundle;
    private String activeMemorizationCardId;
    private MemorizationScreen activeMemorizationScreen;
    private WorkspaceStore workspaceStore;
    private WorkspacePresentationStore workspacePresentationStore;
    private boolean suppressWorkspaceSnapshot;
    private final Handler workspaceStateHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable field because Handler.removeCallbacks matches callbacks by
     * identity.
     */
    private final Runnable delayedWorkspaceSnapshot = this::saveActiveWorkspaceSnapshot;
    private final Handler solarThemeHandler = new Handler(Looper.getMainLooper());
    // Re-evaluates the sunset theme's night mode every minute while resumed.
    private final Runnable solarThemeTick = new Runnable() {
        @Override public void run() {
            // Any of these conditions ends the loop without rescheduling, so ticks stop on pause,
            // teardown or a theme change and must be posted again to resume.
            if (isFinishing() || isDestroyed()
                    || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                    || services == null
                    || services.appearance().getTheme() != BibleAppearance.Theme.SUNSET) return;
            // In focus mode the night mode stays pinned, but the tick still reschedules so the
            // sunset schedule resumes after focus ends.
            if (!focusMode) {
                int configured = configuredNightMode();
                // Set only on a real change, because changing AppCompat's local night mode can
                // recreate the activity.
                if (getDelegate().getLocalNightMode() != configured) getDelegate().setLocalNightMode(configured);
            }
            solarThemeHandler.postDelayed(this, 60_000L);
        }
    };
    private AppUpdatePrompt updatePrompt;
    private boolean handledInstallIntent;
    private boolean initialDiscoveryStarted, initialDiscoveryBlocking;
    /**
     * One worker thread named "bible-account", so account tasks run one at a time in the order
     * they were submitted.
     */
    private final ExecutorService accountExecutor = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "bible-account"));

    @Override public void onUserInteraction() {
        super.onUserInteraction();
        // The instanceof check keeps this a no-op when the running Application is some other
        // class, instead of failing on the cast.
        if (getApplication() instanceof BibleSyncApplication) {
            ((BibleSyncApplication) getApplication()).noteUserActivity();
        }
    }

    @Override protected void attachBaseContext(Context context) {
        // The language is bound and the context wrapped before super, so every resource the
        // activity loads resolves in the chosen app language.
        AppLanguage.bind(context);
        super.attachBaseContext(AppLanguage.localizedContext(context));
    }

    @Override protected void onCreate(Bundle saved) {
        // Decide whether an external intent defers the tour before restoring anything.
        appTourPreferences = new AppTourPreferences(this);
        // A value saved before recreation wins; otherwise the decision comes from whether the
        // launching intent is external.
        tourDeferredForIntent = saved != null
                ? saved.getBoolean("tour_deferred_for_intent", isExternalTourIntent(getIntent()))
                : isExternalTourIntent(getIntent());

        // Apply the day/night choice before the window is created.
        applyNightModeBeforeCreate(saved);
        // Called only after setLocalNightMode, so the first window and inflated views already use
        // the right day/night resources.
        super.onCreate(saved);
        focusMode = saved != null && saved.getBoolean("bible_focus_mode");
        focusRestrictions = new FocusRestrictions(this);
        // A recreated activity that had asked for screen pinning leaves lock task mode here; any
        // exception is swallowed so restoration carries on.
        if (saved != null && saved.getBoolean("bible_focus_pin_requested")) {
            try { stopLockTask(); } catch (IllegalStateException | SecurityException ignored) { }
        }
        if (!focusMode) restoreInterruptedFocusSilence();
        NavigationDiagnostics.install(this);
        // Created disabled, so Back keeps its default behaviour until something calls
        // setEnabled(true) on this callback.
        routeBackCallback = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() {
                // In focus reading, Back asks for confirmation instead of leaving.
                if (focusMode && TAB_BIBLE.equals(route)) confirmExitFocusMode();
                else unwindBibleRoute();
            }
        };
        // Registered with the activity as LifecycleOwner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, routeBackCallback);
        services = BibleServices.get(this);
        linkRouter = new BibleLinkRouter(this, services);
        driveAuth = new DriveAuth(this);
        workspaceStore = services.workspaces();
        // Time of the last backup restore, or 0 when none was ever stored.
        lastBackupRestore = getSharedPreferences("bible-backups", MODE_PRIVATE)
                .getLong("restored_at", 0L);
        workspacePresentationStore = new WorkspacePresentationStore(this);
        // Done during onCreate because result launchers must be registered before the activity
        // reaches STARTED.
        registerLaunchers();
        if (saved != null) {
            devotionalReturnRoute = saved.getString("devotional_return_route");
            devotionalReturnWorkspaceId = saved.getString("devotional_return_window");
            generalBibleSearchState = (BibleSearchState) saved.getSerializable("general_bible_search_state");
            generalSearchBibleMode = saved.getBoolean("general_search_bible_mode", true);
            directReaderSession = saved.getBoolean("direct_reader_session");
            directReaderReturnState = (ReaderState) saved.getSerializable("direct_reader_return_state");
            Object history = saved.getSerializable("direct_reader_history");
            if (history instanceof java.util.List<?>) for (Object item : (java.util.List<?>) history)
                if (item instanceof ReaderState) directReaderHistory.add((ReaderState) item);
            notesUiState = saved.getBundle("notes_ui_state");
            pendingExportNotePath = saved.getString("pending_export_note_path");
            studyModuleId = saved.getString("study_module_id");
            studyWordQuery = saved.getString("study_word_query");
            studyNoteId = saved.getString("study_note_id");
            studyNoteSourceLinks = saved.getString("study_note_source_links");
            // The study range is saved as flat ints; an unknown numbering name or an invalid
            // reference throws IllegalArgumentException and leaves no study range.
            if (saved.containsKey("study_numbering")) {
                try {
                    Numbering numbering = Numbering.valueOf(saved.getString("study_numbering"));
                    studyRange = new VerseRange(
                            new VerseRef(numbering, saved.getInt("study_book"), saved.getInt("study_chapter"), saved.getInt("study_verse")),
                            new VerseRef(numbering, saved.getInt("study_end_book"), saved.getInt("study_end_chapter"), saved.getInt("study_end_verse")));
                } catch (IllegalArgumentException ignored) { studyRange = null; }
            }
            int[] noteVerses = saved.getIntArray("study_note_verses");
            // Saved as flat chapter/verse pairs in the start verse's numbering and book; for
            // example [3, 16, 3, 17] yields the single-verse ranges 3:16 and 3:17. An odd length
            // is ignored, and one invalid pair empties the list and stops.
            if (studyRange != null && noteVerses != null && noteVerses.length % 2 == 0) {
                studyNoteRanges = new ArrayList<>();
                VerseRef first = studyRange.getStart();
                for (int i = 0; i < noteVerses.length; i += 2) {
                    try {
                        VerseRef sourceVerse = new VerseRef(first.getNumbering(), first.getBookNumber(), noteVerses[i], noteVerses[i + 1]);
                        studyNoteRanges.add(new VerseRange(sourceVerse, sourceVerse));
                    } catch (IllegalArgumentException ignored) { studyNoteRanges.clear(); break; }
                }
            }
            // When JSON note sources exist, they replace the pair-based ranges wholesale; if any
            // entry fails to parse, the earlier ranges are kept and the source links are cleared.
            JSONArray encodedNoteSources = studyNoteSources();
            if (encodedNoteSources != null) try {
                ArrayList<VerseRange> restored = new ArrayList<>();
                for (int i = 0; i < encodedNoteSources.length(); i++) {
                    JSONObject item = encodedNoteSources.getJSONObject(i);
                    Numbering numbering = Numbering.valueOf(item.getString("numbering"));
                    restored.add(new VerseRange(
                            new VerseRef(numbering, item.getInt("book"), item.getInt("chapter"), item.getInt("verse")),
                            new VerseRef(numbering, item.getInt("endBook"), item.getInt("endChapter"), item.getInt("endVerse"))));
                }
                studyNoteRanges = restored;
            } catch (JSONException | IllegalArgumentException ignored) { studyNoteSourceLinks = null; }
            activeMemorizationCardId = saved.getString("memory_card_id");
            memorySessionBundle = saved.getBundle("memory_session");
            ReaderState restored = (ReaderState) saved.getSerializable(STATE_KEY);
            if (restored != null) {
                // The saved workspace and tab are selected before restore, so the restored reader
                // state lands in the tab it came from.
                workspaceStore.selectWorkspace(saved.getString("workspace_id"));
                workspaceStore.selectTab(saved.getString("workspace_tab_id"));
                restore(restored);
            } else if (!workspaceStore.workspaces().isEmpty()) {
                workspaceStore.selectWorkspace(saved.getString("workspace_id"));
                WorkspaceStore.Tab activeTab = workspaceStore.activeWorkspace() == null ? null
                        : workspaceStore.activeWorkspace().findTab(saved.getString("workspace_tab_id"));
                // Falls back to the store's active tab when the saved tab id no longer exists in
                // the selected workspace.
                if (activeTab == null) activeTab = workspaceStore.activeTab();
                if (activeTab != null && activeTab.state != null) restore(activeTab.state);
                route = saved.getString("workspace_route", TAB_HOME);
                // Only the home route forces `selectedTab`; other routes keep it until the saved
                // "selected_tab" value is read below.
                if (TAB_HOME.equals(route)) selectedTab = TAB_HOME;
            }
            accountOpenedFromSync = saved.getBoolean("account_opened_from_sync");
            routeBeforeAccount = saved.getString("route_before_account");
            activeReadingPlanAbbreviation = saved.getString("active_reading_plan_abbreviation");
            String savedImport = saved.getString("mybible_import_uri");
            if (savedImport != null) myBibleImportUri = Uri.parse(savedImport);
            ArrayList<String> savedPendingUris = saved.getStringArrayList("pending_shared_documents");
            if (savedPendingUris != null) for (String text : savedPendingUris) {
                Uri uri = Uri.parse(text);
                // Restored share URIs pass the same acceptsExternalUri filter, and rejected ones
                // are dropped.
                if (SharedBibleDocument.acceptsExternalUri(uri)) pendingSharedDocuments.add(uri);
            }
            String savedModuleShare = saved.getString("incoming_module_share_uri");
            if (savedModuleShare != null) incomingModuleShareUri = Uri.parse(savedModuleShare);
            routeBeforeMyBibleImport = saved.getString("route_before_mybible_import");
            themeReaderReturn = saved.getBundle("theme_reader_return");
            studyReturnRoute = saved.getString("study_return_route");
            studyReaderReturnPosition = ReaderStudyReturnPosition.restore(saved.getBundle("study_reader_return"));
            editorReaderReturnPosition = ReaderStudyReturnPosition.restore(saved.getBundle("editor_reader_return"));
            String savedTab = saved.getString("selected_tab");
            // isMainTab rejects stale or unknown tab names, leaving the default home tab.
            if (isMainTab(savedTab)) selectedTab = savedTab;
            // A jump target matters only inside a direct reader session, so it is restored only
            // then; a bad numbering name drops it.
            if (directReaderSession && saved.containsKey("direct_jump_numbering")) {
                try {
                    directReaderJumpTarget = new VerseRef(
                            Numbering.valueOf(saved.getString("direct_jump_numbering")),
                            saved.getInt("direct_jump_book"), saved.getInt("direct_jump_chapter"),
                            saved.getInt("direct_jump_verse"));
                } catch (IllegalArgumentException ignored) {
                    directReaderJumpTarget = null;
                }
            }
        }
        if (saved == null) {
            ArrayList<Uri> pendingShares = sharedDocumentUris(getIntent());
            // A single share goes to the dedicated single-document path; zero shares add nothing,
            // and several are queued.
            if (pendingShares.size() == 1) incomingModuleShareUri = pendingShares.get(0);
            else pendingSharedDocuments.addAll(pendingShares);
        }
        // A pending MyBible import always takes over the route, remembering where to return, with
        // home as the default.
        if (myBibleImportUri != null) {
            if (routeBeforeMyBibleImport == null) routeBeforeMyBibleImport = TAB_HOME;
            route = "mybible_import";
        }
        // Without any workspace, a bible route gets a default workspace at the restored reader
        // position, while an article route has nothing to show and falls back to home; direct
        // reader sessions skip both.
        if (!directReaderSession && workspaceStore.workspaces().isEmpty() && TAB_BIBLE.equals(route)) {
            createDefaultWorkspace(readerPosition);
        } else if (!directReaderSession
                && workspaceStore.workspaces().isEmpty() && "article".equals(route)) {
            route = TAB_HOME;
            selectedTab = TAB_HOME;
        }

        // Runs after all state is settled and before showRoute, so the first render uses the final
        // `route` value.
        consumeAccountIntent(getIntent());
        configureSystemBars();
        buildShell();
        showRoute(route, false);
        // Shares are handled after the shell exists because both paths present UI over the
        // rendered route.
        if (incomingModuleShareUri != null) receiveSharedDocument(incomingModuleShareUri);
        else if (!pendingSharedDocuments.isEmpty()) showPendingSharedDocuments();
        long rendered = renderGeneration.get();
        services.execute(() -> {
            // Both repairs run before their results are combined, so the devotional pass is never
            // skipped because the reading-plan pass already repaired something.
            boolean reading = services.reconcileReadingPlanWorkspaces();
            boolean devotions = services.reconcileDevotionalWorkspaces();
            return reading || devotions;
        }, repaired -> {
            // A repair redraws home, or the bible screen only when both `route` and `selectedTab`
            // are bible; failures are ignored.
            if (repaired && isCurrent(rendered)) {
                if (TAB_HOME.equals(route)) showRoute(TAB_HOME, false);
                else if (TAB_BIBLE.equals(route) && TAB_BIBLE.equals(selectedTab))
                    showRoute(TAB_BIBLE, true);
            }
        }, ignored -> { });
        AppUpdateWorker.schedule(this);
        handleInstallIntent(getIntent());
        handleHomeWidgetIntent(getIntent());
        Bundle tourState = saved != null ? saved.getBundle("app_tour") : null;
        // The tour shows when a saved tour state asks for a replay or preferences still want it,
        // or on an ordinary launch when preferences want it.
        if ((tourState != null && (tourState.getBoolean("replay", false) || appTourPreferences.shouldShow()))
                || (appTourPreferences.shouldShow() && isOrdinaryTourLaunch())) showAppTour(tourState, false);
        // The notification prompt is held back on the account screen and while the tour is open,
        // so the two never overlap.
        if (!"account".equals(route) && !isAppTourShowing()) requestNotificationPermissionIfNeeded();
        // Only a fresh launch reports a file share that carries no usable document, so recreation
        // does not repeat the message.
        if (saved == null && isFileShareIntent(getIntent()) && sharedDocumentUri(getIntent()) == null) {
            feedback(AppText.get(com.ixvitor.bible.R.string.ui_ce_partage_ne_contient_pas_de_fichier_utilisez_limport_dan_3e66d44));
        }
    }

    private void handleHomeWidgetIntent(Intent intent) {
        // Widget actions run only for intents carrying a valid internal token and the action
        // extra; focus mode is left first so the action is not blocked by it.
        if (intent != null && InternalIntentToken.isTrusted(this, intent)
                && intent.hasExtra("bible_widget_action")) {
            if (focusMode) exitFocusMode(false);
            BibleWidgetActions.handle(this, intent);
        }
    }

    public void openHomeWidgetSection(String homeWidgetFocus) {
        // A direct reader session is released first so the home screen does not return into it;
        // the focus value is stored for the home render to use.
        if (directReaderSession) releaseDirectReaderContext();
        this.homeWidgetFocus = homeWidgetFocus;
        showRoute(TAB_HOME, false);
    }

    private void applyNightModeBeforeCreate(Bundle saved) {
        boolean restoredFocus = saved != null && saved.getBoolean("bible_focus_mode", false);
        int restoredNow = saved == null ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED
                : saved.getInt("bible_focus_ui_night_mode",
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // Only an explicit YES or NO saved while in focus mode is pinned; for example, focus
        // restored with MODE_NIGHT_FOLLOW_SYSTEM falls back to the configured mode.
        if (restoredFocus && (restoredNow == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                || restoredNow == androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)) {
            focusPinnedNightMode = restoredNow;
        } else {
            focusPinnedNightMode = androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
        }
        getDelegate().setLocalNightMode(focusPinnedNightMode == androidx.appcompat.app.AppCompatDelegate
                .MODE_NIGHT_UNSPECIFIED ? configuredNightMode() : focusPinnedNightMode);
    }

    private int configuredNightMode() {
        return AppearanceTheme.configuredMode(this);
    }

    void chooseAppearanceTheme(BibleAppearance.Theme theme) {
        // Any pending sunset location lookup is cancelled first, so an earlier request cannot
        // apply after the theme changes.
        cancelSunsetLocation();
        services.appearance().setTheme(theme);
        getSharedPreferences("bible-device-appearance", MODE_PRIVATE)
                .edit().putBoolean("theme_chosen_here", true).apply();
        // Themes other than sunset apply at once; the sunset theme must wait for the location
        // request before its night mode is known.
        if (theme != BibleAppearance.Theme.SUNSET) {
            applyChosenAppearanceTheme();
            return;
        }
        requestSunsetLocation();
    }
}
