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

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.BibleSyncApplication;
import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.data.DevotionalRepository;
import com.ixvitor.bible.bible.data.ModuleShareFile;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.importer.CollisionPolicy;
import com.ixvitor.bible.bible.importer.NoteExport;
import com.ixvitor.bible.bible.model.BibleSearchHit;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.sync.BibleModuleSyncLock;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.sync.BibleSyncRecovery;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.bible.sync.VerifiedSyncInstallation;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.bible.widget.BibleWidgetActions;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;
import com.ixvitor.bible.ui.MainActivity;
import com.ixvitor.bible.update.AppUpdateInstaller;
import com.ixvitor.bible.update.AppUpdatePrompt;
import com.ixvitor.bible.update.AppUpdateWorker;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
    /**
     * Chooses between the grid layout and the stacked column layout when cards are rendered.
     */
    private boolean tabletLayout;
    private LinearLayout tabletNavigation;
    private LinearLayout tabletNavigationItemsHost;
    /**
     * Set while a reader screen is shown; every focus-mode entry path returns early when it is
     * null.
     */
    private ReaderScreen activeReaderScreen;
    private NotesScreen activeNotesScreen;
    private BibleSearchTabScreen activeBibleSearchScreen;
    private SearchScreen activeSearchScreen;
    private DevotionalTabScreen activeDevotionalScreen;
    private WorkspaceTabStrip activeWorkspaceTabStrip;
    private FirstPreparationScreen firstPreparationScreen;
    /**
     * Last account screen passed to connectGoogleDrive. Result callbacks read it when the result
     * arrives, not when the request was launched.
     */
    private AccountScreen accountScreen;
    private boolean accountOpenedFromSync;
    private String routeBeforeAccount;
    private Bundle notesUiState;
    private StudyPanel activeStudyPanel;
  /**
   * Panel shown on the study route, such as "note" or "compare"; openStudyPage and
   * changeStudySelection map their argument through studyPanel.
   */
  private String activePanel;
    /**
     * `selectedTab` is the highlighted main tab and `route` is the screen actually shown, so the
     * two can differ, for example when study or account screens sit over a tab.
     */
    private String selectedTab = TAB_HOME;
    /**
     * Current screen key. Drive consent is launched only while this equals "account", and
     * consumeAccountIntent forces it there.
     */
    private String route = TAB_HOME;
    private DriveAuth driveAuth;
    private ActivityResultLauncher<IntentSenderRequest> driveAccountConsent;

    /**
     * Launchers are assigned in registerLaunchers and must exist before any launch call uses them.
     */
    private ActivityResultLauncher<String[]> modulePicker;
    private ActivityResultLauncher<String[]> myBiblePicker;
    private ActivityResultLauncher<String[]> notePicker;
    private ActivityResultLauncher<Intent> noteExporter;
    private ActivityResultLauncher<String> notificationPermission;
    private ActivityResultLauncher<PickVisualMediaRequest> profilePhotoPicker;
    private ActivityResultLauncher<String> solarLocationPermission;
    /**
     * Token for the single outstanding location request. A callback acts only if its own signal is
     * still stored here, so cancelled or replaced requests are ignored.
     */
    private CancellationSignal solarLocationRequest;
    /**
     * Module id paired with readerPosition as the default for a fresh Bible tab.
     */
    private String readerModuleId;
    /**
     * A null readerPosition is stored in ReaderState as a null numbering with book, chapter and
     * verse all set to 0.
     */
    private VerseRef readerPosition;
    private String studyModuleId;
    private VerseRange studyRange;
  /**
   * A word query kept only for the "resources" and "lexicon" panels; opening any other panel
   * clears it.
   */
  private String studyWordQuery;
    private String studyNoteId;
    /**
     * Records the route that was active when study was entered from somewhere else; leaveStudy
     * reads it once and then clears it.
     */
    private String studyReturnRoute;
    private ReaderStudyReturnPosition studyReaderReturnPosition;
    /**
     * One-shot value: takeStudyReaderReturnPosition hands it out once and resets it to null.
     */
    private ReaderStudyReturnPosition pendingStudyReaderReturnPosition;
    private String editorModuleId;
    private VerseRange editorRange;
    private VerseRef editorPosition;
    private String editorNoteId;
    private Note editorInitialNote;
    private ReaderStudyReturnPosition editorReaderReturnPosition;
  /**
   * Session string from importJobs().prepare, or the session given to commitImport; it is set
   * before the "modules" route is shown.
   */
  private String activeImportSession;
    /**
     * Pane and reader viewports from a theme return, each handed out once through
     * takeThemePaneViewports and takeThemeReaderViewport.
     */
    private Bundle pendingThemePaneViewports;
    private ReaderStudyReturnPosition pendingThemeReaderViewport;
    /**
     * Bundle from captureThemeReaderReturn, kept while a theme is shown and cleared on the first
     * returnFromThemeToReader call.
     */
    private Bundle themeReaderReturn;
    /**
     * Pending carnet hand-offs, each read once by its consume method.
     */
    private Bundle pendingCarnetPageState;
    private String pendingCarnetSection;
    private String pendingCarnetThemeId;
  /**
   * Path of a prepared export file that waits for the document picker; finishNoteExport reads it
   * once and resets it to null.
   */
  private String pendingExportNotePath;
    private Uri myBibleImportUri;
    /**
     * Holds several shared document URIs waiting to be handled; a fresh launch with exactly one
     * shared URI uses incomingModuleShareUri instead.
     */
    private final ArrayList<Uri> pendingSharedDocuments = new ArrayList<>();
    /**
     * Incremented by each receiveSharedDocument call; a background result acts only while its
     * captured value still equals this field, so a later share supersedes an earlier one.
     */
    private long sharedDocumentRequest;
  /**
   * Uri of the import being prepared; it is cleared when the latest request succeeds or fails, but
   * not when a superseded request finishes.
   */
  private Uri incomingModuleShareUri;
    private String routeBeforeMyBibleImport;
  /**
   * Incremented by every startImport call; each callback compares its own captured value so that
   * only the newest request changes state.
   */
  private long moduleImportRequest;
    private int readerScrollY;
    private int parallelScrollY;
    private boolean parallelEnabled;
    private boolean parallelSyncEnabled;
    private int parallelOrientation;
    private String parallelModuleId;
    /**
     * Holds rail items keyed by tab key, and is filled only in the tablet layout. refreshTabColors
     * reads it because rail items live in the scroll host, not in bottomNav.
     */
    private final Map<String, View> tabletNavigationItems = new HashMap<>();
    /**
     * Both ratios start at an even half split and are copied unchanged into every ReaderState
     * built here.
     */
    private float tabletColumnRatio = .5f;
    private float tabletRowRatio = .5f;
    /**
     * Split ratios attached to every ReaderState built by workspaceTabState, so new tab states
     * carry the current tablet split settings.
     */
    private HashMap<String, Float> tabletSplitRatios = new HashMap<>();
    /**
     * Only 0, 1, 2 or 3 are ever stored; setTabletPanelLayoutMode maps any other value to 0.
     */
    private int tabletPanelLayoutMode;
    /**
     * Tablet parallel panes are saved only for bible states; every other kind gets an empty list.
     */
    private ArrayList<ReaderState.TabletPaneState> tabletParallelPanes = new ArrayList<>();
  /**
   * Set only when a search hit opens the article; showRawArticle clears it, and articleHit() then
   * falls back to articleIdentity.
   */
  private SearchHit articleHit;
    private ReaderState.ArticleIdentity articleIdentity;
    /**
     * The article fields are always assigned together before showRoute("article", ...). A field
     * left over from an earlier article would otherwise mix into the new one.
     */
    private String articleModuleId;
    private VerseRef articlePosition;
    private String articleRawHtml;
    private String articleSourceModuleId;
    private String articleTopic;
    /**
     * This id and titledModuleVersion are set as a pair by updateActiveWorkspaceTabTitle.
     * moduleAbbreviation returns the version only while this id still matches the module asked
     * about.
     */
    private String titledModuleId;
    private String titledModuleVersion;

    private boolean devotionalOpenToday;
    /**
     * Set by openDevotional only after a workspace loads successfully, then read and cleared by
     * leaveDevotional.
     */
    private String devotionalReturnRoute;
    private String devotionalReturnWorkspaceId;
    private String activeReadingPlanAbbreviation;
    private String homeWidgetFocus;
    private BibleSearchState generalBibleSearchState;
    /**
     * openSearch always resets this to true, so the general search reopens in Bible mode.
     */
    private boolean generalSearchBibleMode = true;

    /**
     * When true, saveActiveWorkspaceSnapshot goes to saveStandaloneReading instead of the store,
     * and the counter badge shows "?" instead of a count. ensureWorkspaceForNewTab turns such a
     * session into a real workspace.
     */
    private boolean directReaderSession;
    /**
     * Reader state from before the session started, restored by releaseDirectReaderContext.
     */
    private ReaderState directReaderReturnState;
    /**
     * While this is non-null, currentReaderScrollOffset returns the stored readerScrollY instead
     * of asking the live reader screen.
     */
    private VerseRef directReaderJumpTarget;
    /**
     * Rebuilt in onCreate from a serialized List, keeping only entries that really are ReaderState
     * objects.
     */
    private final ArrayList<ReaderState> directReaderHistory = new ArrayList<>();

    private boolean focusMode;
    private FocusRestrictions focusRestrictions;
    private FocusTransition focusTransition;
    private FocusActivationNotice focusNotice;
    private boolean focusInterruptionPromptShowing;
    private boolean focusPendingAfterInterruptionSettings;
    /**
     * Set when a long press on the Bible tab happens while another route is active, just before
     * selectTab("bible") is called.
     */
    private boolean focusRequestedAfterBibleRoute;
    /**
     * MODE_NIGHT_UNSPECIFIED means follow the configured theme; only MODE_NIGHT_YES or
     * MODE_NIGHT_NO pin the mode, and applyNightModeBeforeCreate restores those two values only
     * while focus mode is being restored.
     */
    private int focusPinnedNightMode = androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
    /**
     * Interruption filter to restore on exit; -1 means none recorded in this instance, so restore
     * falls back to the stored preference.
     */
    private int focusPreviousInterruptionFilter = -1;

    private AppTourDialog appTourDialog;
    private AppTourPreferences appTourPreferences;
    private boolean tourDeferredForIntent;
    /**
     * True only while refreshVisibleBibleData runs after a recovery. The finally block resets it
     * even if the refresh throws.
     */
    private boolean applyingRemoteSync;
    private ConnectivityManager.NetworkCallback syncNetworkCallback;
    /**
     * Shared dialog for discovery and recovery. Its workId() tells which flow it currently shows;
     * "local-sync-recovery" marks the recovery barrier.
     */
    private BibleSyncProgressDialog syncProgressDialog;
    /**
     * Work id of the discovery this activity expects. It is compared with the dialog's workId() so
     * the same work is not shown twice.
     */
    private String expectedInitialWorkId;
    /**
     * Work ids already handled; the observer receives the whole list on every change, and this set
     * keeps each finished work from being applied twice.
     */
    private final Set<String> appliedSyncWorkIds = new HashSet<>();
    /**
     * Work ids whose finalization step is running; entries are removed when the posted task
     * completes or fails.
     */
    private final Set<String> finalizingSyncWorkIds = new HashSet<>();
    /**
     * Keeps insertion order so finishSyncProgress can drop the oldest ids first when the set grows
     * past 32.
     */
    private final Set<String> dismissedSyncProgressWorkIds = new LinkedHashSet<>();
    /**
     * Stored as one field because LiveData tells observers apart by identity, so the same instance
     * must be used for every registration.
     */
    private final Observer<List<WorkInfo>> workspaceSyncObserver = this::onWorkspaceSyncWorkChanged;
    /**
     * restored_at value already applied; onResume rebuilds only when the stored value is greater,
     * so each restore is applied once per activity instance.
     */
    private long lastBackupRestore;
  /**
   * Draft id and metadata are always set and cleared together: beginNoteSession fills them from
   * EditorDraftRegistry.restore, and clearEditor resets them to null.
   */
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
    /**
     * If either flag is set, saveActiveWorkspaceSnapshot returns without writing to the store.
     */
    private boolean suppressWorkspaceSnapshot;
    /**
     * A single Runnable instance is required so that removeCallbacks in scheduleWorkspaceSnapshot
     * can cancel the earlier post.
     */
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
    /**
     * Set once the install extra has been acted on; onNewIntent clears it so each new intent can
     * start at most one install.
     */
    private boolean handledInstallIntent;
    /**
     * Set when discovery or recovery must block the screen until it completes.
     */
    private boolean initialDiscoveryStarted, initialDiscoveryBlocking;
    /**
     * One worker thread named "bible-account", so account tasks run one at a time in the order
     * they were submitted.
     */
    private final ExecutorService accountExecutor = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "bible-account"));
    /**
     * Secondary route ids; while route holds one of these, selectedTab still names the main tab
     * that the final fallback in unwindBibleRoute returns to.
     */
    private static final String ROUTE_ARTICLE = "article";
    private static final String ROUTE_LEXICON = "lexicon";
    private static final String ROUTE_MAPS = "maps";
    private static final String ROUTE_COMMENTARY = "commentary";
    private static final String ROUTE_SEARCH = "search";
    private static final String ROUTE_BIBLE_SEARCH = "bible_search";
    private static final String ROUTE_READING_PLAN = "reading_plan";
    private static final String ROUTE_READING_REMINDER = "reading_reminder";
    private static final String ROUTE_EDITOR = "editor";
    private static final String ROUTE_MEMORIZATION = "memorization";
    private static final String ROUTE_MYBIBLE_IMPORT = "mybible_import";
    private static final String ROUTE_ACCOUNT = "account";
    private static final String ROUTE_DEVOTIONAL = "devotions";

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

    /**
     * Rebuilds the UI for the configured night mode, or for the pinned mode while focus mode is
     * on. It always drops any queued solar theme tick first.
     */
    private void applyChosenAppearanceTheme() {
        // Cancel any scheduled solar theme update.
        solarThemeHandler.removeCallbacks(solarThemeTick);
        // In focus mode the configured mode is resolved once into a concrete value. The screen
        // then stays on that mode instead of following later changes.
        if (focusMode) {
            focusPinnedNightMode = AppearanceTheme.resolvedMode(this, configuredNightMode());
        }
        int target = focusMode ? focusPinnedNightMode : configuredNightMode();
        // A changed local night mode makes AppCompat recreate the activity by itself. When the
        // mode is unchanged, for example switching between two themes that share the same night
        // mode, recreate() is the only way to redraw with the new theme.
        if (getDelegate().getLocalNightMode() != target) {
            getDelegate().setLocalNightMode(target);
        } else {
            recreate();
        }
    }

    /**
     * Does nothing unless the sunset theme is selected. Every exit path either waits for a result
     * or calls applyChosenAppearanceTheme, so the theme is always reapplied.
     */
    void requestSunsetLocation() {
        BibleAppearance.Theme theme = services.appearance().getTheme();
        if (theme != BibleAppearance.Theme.SUNSET) {
            return;
        }
        // The permission callback calls back into this method when access is granted, so the
        // lookup resumes there.
        if (!SunsetTheme.hasPermission(this)) {
            solarLocationPermission.launch(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            return;
        }
        // Any earlier lookup is cancelled so only the newest request can update the theme.
        cancelSunsetLocation();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            feedback(AppText.get(R.string.ui_position_indisponible_le_theme_systeme_est_utilise_sans_po_3426ce3));
            applyChosenAppearanceTheme();
            return;
        }
        try {
            Location lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Use the last known local position as a fallback when it is still recent.
            // Do not keep it for more than 24 hours; after that, refresh it.
            if (lastKnown != null
                    && System.currentTimeMillis() - lastKnown.getTime() >= 0L
                    && System.currentTimeMillis() - lastKnown.getTime() < 86400000L) {
                // The age check also rejects fixes whose timestamp lies in the future. For
                // example, a fix 3 hours old gives 10800000 ms, which is below 86400000 ms, so it
                // is reused without a new lookup.
                SunsetTheme.remember(this, lastKnown);
                applyChosenAppearanceTheme();
                return;
            }
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                feedback(AppText.get(R.string.ui_activez_la_localisation_pour_calculer_les_horaires_du_sole_eb406dd));
                applyChosenAppearanceTheme();
                return;
            }
            // A fresh signal per request acts as its identity for the stale-result check in the
            // callback.
            CancellationSignal cancellationSignal = new CancellationSignal();
            solarLocationRequest = cancellationSignal;
            feedback(AppText.get(R.string.ui_recherche_de_votre_position_approximative_c316388));
            LocationManagerCompat.getCurrentLocation(
                    locationManager,
                    LocationManager.NETWORK_PROVIDER,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(this),
                    location -> {
                        // A newer request or a cancellation has replaced this one, so its result
                        // is dropped.
                        if (solarLocationRequest != cancellationSignal) {
                            return;
                        }
                        solarLocationRequest = null;
                        // The result is ignored if the activity is closing or the user has left
                        // the sunset theme in the meantime.
                        if (isFinishing() || isDestroyed()
                                || services.appearance().getTheme() != BibleAppearance.Theme.SUNSET) {
                            return;
                        }
                        // A null location still reapplies the theme. The theme then falls back to
                        // whatever position was previously remembered, if any.
                        if (location != null) {
                            SunsetTheme.remember(this, location);
                        } else {
                            feedback(AppText.get(R.string.ui_position_indisponible_reessayez_avec_la_localisation_activ_76db268));
                        }
                        applyChosenAppearanceTheme();
                    }
            );
        } catch (SecurityException | IllegalArgumentException failure) {
            // The lookup can throw when permission was revoked or the provider is unknown. The
            // stored request is then cleared so no late callback applies.
            cancelSunsetLocation();
            feedback(AppText.get(R.string.ui_position_indisponible_vous_pouvez_reessayer_dans_les_regla_00a4b83));
            applyChosenAppearanceTheme();
        }
    }

    private void cancelSunsetLocation() {
        // The field is cleared before cancel() is called, so a callback that still arrives fails
        // the identity check.
        CancellationSignal request = solarLocationRequest;
        solarLocationRequest = null;
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Makes the layout edge-to-edge with transparent bars and picks dark or light bar icons from
     * the current theme.
     */
    private void configureSystemBars() {
        final var window = getWindow();
        // Draw the content behind the status bar and the navigation bar.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist only from API 29, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // These constraints add a neutralization layer which is not desired here.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        var controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // Light bar appearance means dark icons, so it is used when the UI is not dark.
        boolean light = !BibleUi.dark(this);
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }

    private void registerLaunchers() {
        solarLocationPermission = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (services.appearance().getTheme() != BibleAppearance.Theme.SUNSET) {
                        return;
                    }
                    if (granted) {
                        requestSunsetLocation();
                    } else {
                        feedback(AppText.get(R.string.ui_sans_position_le_mode_soleil_suit_le_theme_systeme_c9befa3));
                        applyChosenAppearanceTheme();
                    }
                });
        modulePicker = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    // A null uri means the picker was closed without a choice.
                    if (uri != null) {
                        startImport(uri);
                    }
                });
        notePicker = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    if (uri != null) {
                        importNotes(uri);
                    }
                });
        myBiblePicker = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    if (uri != null) {
                        // A persistable grant keeps the backup readable for a long import. Sources
                        // that refuse it still allow reading through the temporary grant.
                        try {
                            // Keep direct access to the original backup while reading it.
                            getContentResolver().takePersistableUriPermission(
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            );
                        } catch (SecurityException ignored) {
                            // Some sources do not give a persistable permission.
                            // The temporary grant is then still used.
                        }
                        startMyBibleImport(uri);
                    }
                });
        profilePhotoPicker = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    // Look for the screen again when the result arrives, because the user could have
                    // left the account settings page or recreated the activity.
                    AccountScreen current = accountScreen;
                    if (uri != null && current != null) {
                        current.onProfilePhotoPicked(uri);
                    }
                });
        // Cancelling or returning no data hands null to finishNoteExport, which therefore must
        // accept null.
        noteExporter = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> finishNoteExport(result.getResultCode() == RESULT_OK
                        && result.getData() != null
                        ? result.getData().getData() : null));
        notificationPermission = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // Update checks are scheduled only after the user grants notifications.
                    if (granted) {
                        AppUpdateWorker.schedule(this);
                    }
                });
        driveAccountConsent = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    // The screen is captured before authorization finishes, so the success and
                    // error callbacks report to the same screen.
                    AccountScreen current = accountScreen;
                    if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                        // The user left the Google consent screen without accepting.
                        if (current != null) {
                            current.onConnectionCancelled();
                        }
                        return;
                    }
                    // Both token exchange callbacks are moved to the UI thread before they touch
                    // views.
                    driveAuth.finishAuthorization(result.getData(),
                            token -> runOnUiThread(() -> {
                                feedback(AppText.get(R.string.ui_google_drive_est_connecte_a8ade81));
                                handleDriveConnected(current);
                            }),
                            error -> runOnUiThread(() -> {
                                if (current != null) {
                                    current.onActionError(error);
                                } else {
                                    feedback(AppText.get(R.string.ui_la_connexion_google_drive_a_echoue_b4aa77e));
                                }
                            }));
                });
    }

    /**
     * Opens the account screen from a sync notification, but only for intents that
     * InternalIntentToken accepts.
     */
    private void consumeAccountIntent(Intent intent) {
        if (intent != null && InternalIntentToken.isTrusted(this, intent)
                && intent.getBooleanExtra(EXTRA_OPEN_ACCOUNT, false)) {
            route = "account";
            accountOpenedFromSync = true;
            routeBeforeAccount = null;
            // The trigger extra is removed from the stored intent so a later reread of getIntent()
            // does not reopen the account screen.
            Intent cleaned = new Intent(intent);
            cleaned.removeExtra(EXTRA_OPEN_ACCOUNT);
            setIntent(cleaned);
        }
    }

    /**
     * driveAuth reports one of three outcomes: a pending intent needing user consent, a token when
     * access is already granted, or an error.
     */
    public void connectGoogleDrive(AccountScreen screen) {
        accountScreen = screen;
        driveAuth.authorize(this,
                pendingIntent -> runOnUiThread(() -> {
                    // Consent is not launched if the user left the account screen or the activity
                    // is closing before authorization replied.
                    if (isFinishing() || isDestroyed() || !"account".equals(route)) {
                        return;
                    }
                    try {
                        IntentSenderRequest request = new IntentSenderRequest.Builder(
                                pendingIntent
                        ).build();
                        driveAccountConsent.launch(request);
                    } catch (Exception error) {
                        screen.onActionError(error);
                    }
                }),
                token -> runOnUiThread(() -> {
                    feedback(AppText.get(R.string.ui_google_drive_est_connecte_a8ade81));
                    handleDriveConnected(screen);
                }),
                error -> runOnUiThread(() -> screen.onActionError(error)));
    }

    /**
     * Schedules the sync worker and then forces a fresh discovery for the newly connected account.
     */
    private void handleDriveConnected(AccountScreen screen) {
        BibleSyncWorker.schedule(getApplicationContext());
        if (screen != null) {
            screen.onConnected();
        }
        beginInitialDiscovery(true);
    }

    /**
     * force asks for a new discovery even if one was already claimed. Without force, an existing
     * pending discovery is only shown again in the dialog.
     */
    private void beginInitialDiscovery(boolean force) {
        if (!BibleSyncWorker.canStartSync(this)) {
            // A pending local recovery still blocks the screen even when sync cannot start.
            if (new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
                showLocalRecoveryBarrier(services.startupRecoveryError());
            }
            return;
        }
        try {
            String accountKey = driveAuth.accountId();
            BibleSyncApplication app = getApplication() instanceof BibleSyncApplication application
                    ? application : null;
            // The application tracks claims per account across activity instances. Without it,
            // only this instance's flag prevents a second enqueue.
            boolean shouldEnqueue = app != null
                    ? app.claimInitialDiscovery(accountKey, force)
                    : (force || !initialDiscoveryStarted);
            // For example, after a recreate during discovery the claim fails. The work id is
            // found, discovery is still pending and no dialog shows it, so the code falls through
            // and shows the dialog again without enqueuing.
            if (!shouldEnqueue) {
                if (app == null) {
                    return;
                }
                expectedInitialWorkId = app.discoveryWorkId(accountKey);
                if (!app.discoveryPending(accountKey)) {
                    return;
                }
                if (syncProgressDialog != null
                        && expectedInitialWorkId != null
                        && expectedInitialWorkId.equals(syncProgressDialog.workId())) {
                    return;
                }
            }
            initialDiscoveryStarted = true;
            // Discovery blocks the screen only when this account's installation is not yet
            // verified ready.
            initialDiscoveryBlocking = !VerifiedSyncInstallation.ready(this, accountKey);
            if (shouldEnqueue) {
                expectedInitialWorkId = BibleSyncWorker.enqueueInitialDiscovery(this);
                if (app != null) {
                    app.rememberDiscoveryWork(expectedInitialWorkId);
                }
                // A null work id means nothing was enqueued, so the discovery is deferred instead.
                if (expectedInitialWorkId == null) {
                    deferInitialDiscovery(null);
                    return;
                }
            }
            if (initialDiscoveryBlocking) {
                // Any older dialog is dismissed so only one progress dialog exists.
                if (syncProgressDialog != null) {
                    syncProgressDialog.dismiss();
                }
                syncProgressDialog = new BibleSyncProgressDialog(this, new BibleSyncConfig(this));
                String message = AppText.get(R.string.ui_preparation_attente_du_reseau_autorise_et_des_operations_l_2dc4858);
                syncProgressDialog.update(
                        "initial-pending",
                        "authorization",
                        message,
                        -1,
                        false,
                        null,
                        null,
                        null,
                        null
                );
                // The placeholder id is replaced by the real work id, so the earlier workId()
                // equality check recognises this dialog later.
                if (expectedInitialWorkId != null) {
                    syncProgressDialog.update(expectedInitialWorkId, "authorization",
                            message, -1, false, null, null, null, null);
                }
            }
        } catch (IOException exception) {
            // Reading the account can fail with IOException. A pending recovery file still raises
            // the barrier in that case.
            if (new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
                showLocalRecoveryBarrier(services.startupRecoveryError());
            }
        }
    }

    /**
     * Guards asynchronous callbacks so they act only while this activity still shows the recovery
     * dialog.
     */
    private boolean localRecoveryIsCurrent() {
        return !isFinishing()
                && !isDestroyed()
                && syncProgressDialog != null
                && LOCAL_RECOVERY_ID.equals(syncProgressDialog.workId());
    }

    /**
     * Reuses a dialog that already shows recovery and replaces any other dialog. A null message
     * falls back to the generic pending-restore text, and a retry action is attached.
     */
    private void showLocalRecoveryBarrier(String message) {
        initialDiscoveryBlocking = true;
        BibleSyncProgressDialog dialog = syncProgressDialog;
        if (dialog != null && !LOCAL_RECOVERY_ID.equals(dialog.workId())) {
            dialog.dismiss();
            syncProgressDialog = null;
        }
        if (syncProgressDialog == null) {
            syncProgressDialog = new BibleSyncProgressDialog(this, new BibleSyncConfig(this));
        }
        syncProgressDialog.update(
                LOCAL_RECOVERY_ID,
                "recovery",
                AppText.get(R.string.ui_reprise_locale_de_la_restauration_bible_1f15965),
                -1,
                false,
                message != null
                        ? message
                        : AppText.get(R.string.ui_une_restauration_locale_reste_en_attente_reprenez_la_avant_b77dee7),
                null,
                this::retryLocalRecovery,
                null
        );
    }

    private void retryLocalRecovery() {
        // Retries are ignored once the barrier has been dismissed or replaced.
        if (!localRecoveryIsCurrent()) {
            return;
        }
        syncProgressDialog.update(
                LOCAL_RECOVERY_ID,
                "recovery",
                AppText.get(R.string.ui_restauration_des_donnees_locales_en_cours_23d9773),
                -1,
                false,
                null,
                null,
                null,
                null
        );
        // The restore runs through services. The first callback receives an error message, and any
        // non-null value counts as failure.
        services.execute(() -> BibleSyncRecovery.restoreOnStartup(this, services),
                recoveryError -> {
                    if (!localRecoveryIsCurrent()) {
                        return;
                    }
                    File pending = new File(getFilesDir(), "bible-sync-recovery/pending.json");
                    // A pending file that is still present means the restore did not finish, even
                    // without an error.
                    if (recoveryError != null || pending.isFile()) {
                        showLocalRecoveryBarrier(recoveryError);
                        return;
                    }
                    services.clearStartupRecoveryError();
                    // A snapshot saved while restored data is being reloaded could capture a
                    // half-updated workspace, so the queued save is dropped.
                    workspaceStateHandler.removeCallbacks(delayedWorkspaceSnapshot);
                    applyingRemoteSync = true;
                    try {
                        refreshVisibleBibleData();
                    } finally {
                        applyingRemoteSync = false;
                    }
                    // The discovery and completion steps run from the completion callback of a
                    // trivial task, not inline after the refresh.
                    services.execute(() -> true, completed -> {
                        if (localRecoveryIsCurrent()) {
                            // This call may dismiss the recovery dialog and open a discovery
                            // dialog, which is why the check is repeated before showing the
                            // completion message.
                            beginInitialDiscovery(true);
                            if (localRecoveryIsCurrent()) {
                                syncProgressDialog.update(
                                        LOCAL_RECOVERY_ID,
                                        "complete",
                                        AppText.get(R.string.ui_la_restauration_locale_est_terminee_6e706b6),
                                        100,
                                        true,
                                        null,
                                        () -> finishSyncProgress(LOCAL_RECOVERY_ID),
                                        null,
                                        null
                                );
                            }
                        }
                    }, error -> {
                        if (localRecoveryIsCurrent()) {
                            showLocalRecoveryBarrier(error.getMessage());
                        }
                    });
                },
                error -> {
                    // A thrown failure leaves the barrier in place, using the exception message as
                    // its detail.
                    if (localRecoveryIsCurrent()) {
                        showLocalRecoveryBarrier(error.getMessage());
                    }
                });
    }

    /**
     * Runs on the account thread. The sync worker is told about the disconnect whether or not
     * driveAuth.disconnect() succeeds.
     */
    public void disconnectGoogleDrive(AccountScreen screen) {
        accountExecutor.execute(() -> {
            try {
                driveAuth.disconnect();
                BibleSyncWorker.onAccountDisconnected(getApplicationContext());
                runOnUiThread(() -> {
                    feedback(AppText.get(R.string.ui_google_drive_est_deconnecte_52a3723));
                    screen.onDisconnected();
                });
            } catch (Exception e) {
                BibleSyncWorker.onAccountDisconnected(getApplicationContext());
                runOnUiThread(() -> screen.onActionError(e));
            }
        });
    }

    public void requestNotificationPermissionIfNeeded() {
        // Notification permission is requested only on Android 13 and later, and only if it is not
        // already granted; older versions need no runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * tabletLayout must be computed before any addTab call, because addTab checks it to decide
     * whether to also build rail items. For example, screenWidthDp 600 gives the rail layout and
     * 599 gives the bottom bar. The bottom bar is built in both layouts and is only hidden on
     * tablets.
     */
    private void buildShell() {
        // Wide screens get a side navigation rail instead of the floating bottom bar.
        tabletLayout = getResources().getConfiguration().screenWidthDp >= 600;
        shell = BibleUi.column(this);
        shell.setBackground(BibleUi.pageBackground(this));
        if (tabletLayout) {
            shell.setOrientation(LinearLayout.HORIZONTAL);
            shell.setBaselineAligned(false);
            tabletNavigation = BibleUi.column(this);
            tabletNavigation.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tabletNavigation.setPadding(BibleUi.dp(this, 5.0F), BibleUi.dp(this, 15.0F), BibleUi.dp(this, 5.0F),
                    BibleUi.dp(this, 10.0F));
            GradientDrawable railBackground = new GradientDrawable();
            railBackground.setColor(BibleUi.themedSurface(this, -131585));
            railBackground.setStroke(BibleUi.dp(this, 1.0F), BibleUi.themedSurface(this, -1512460));
            tabletNavigation.setBackground(railBackground);
            tabletNavigation.setElevation(BibleUi.dp(this, 1.0F));

            FrameLayout logo = new FrameLayout(this);
            logo.setBackground(BibleUi.rounded(this, -1778177, 16.0F));
            logo.addView(new BibleIconView(this, "book", BibleUi.accent(this)),
                    new FrameLayout.LayoutParams(BibleUi.dp(this, 25.0F), BibleUi.dp(this, 25.0F), Gravity.CENTER));
            tabletNavigation.addView(logo,
                    new LinearLayout.LayoutParams(BibleUi.dp(this, 44.0F), BibleUi.dp(this, 44.0F)));

            TextView title = BibleUi.text(this, "Bible", 13.0F, -15658735);
            title.setTypeface(BibleUi.sans(this, 600));
            title.setGravity(Gravity.CENTER);
            tabletNavigation.addView(title,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(this, 30.0F)));

            View spacer = new View(this);
            tabletNavigation.addView(spacer, new LinearLayout.LayoutParams(1, BibleUi.dp(this, 12.0F)));

            // The rail items scroll so that every tab stays reachable on short screens. A weight
            // of 1 with a height of 0 makes the scroll view take all the height left below the
            // logo, title and spacer.
            ScrollView itemsScroll = new ScrollView(this);
            itemsScroll.setFillViewport(true);
            itemsScroll.setVerticalScrollBarEnabled(false);
            itemsScroll.setClipToPadding(false);
            tabletNavigationItemsHost = BibleUi.column(this);
            tabletNavigationItemsHost.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            itemsScroll.addView(tabletNavigationItemsHost);
            tabletNavigation.addView(itemsScroll,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        }
        // Pads the whole shell by the system bars and the display cutout. The bottom padding uses
        // whichever is larger, the bar inset or the keyboard inset: a 48px navigation bar with a
        // 900px keyboard gives 900px of bottom padding, so content stays above the keyboard. The
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(shell, (insetsView, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            insetsView.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return windowInsets;
        });
        content = new FrameLayout(this);
        bottomNav = BibleUi.row(this);
        bottomNav.setPadding(BibleUi.dp(this, 8.0F), BibleUi.dp(this, 4.0F), BibleUi.dp(this, 8.0F),
                BibleUi.dp(this, 4.0F));
        boolean dark = BibleUi.dark(this);
        int startColor = dark ? -14079436 : -134217729;
        int endColor = dark ? -14539987 : -184812289;
        int strokeColor = dark ? -12960952 : -460290;
        GradientDrawable navBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor});
        navBackground.setCornerRadius(BibleUi.dp(this, 26.0F));
        navBackground.setStroke(BibleUi.dp(this, 1.0F), strokeColor);
        bottomNav.setBackground(navBackground);
        bottomNav.setElevation(BibleUi.dp(this, 4.0F));
        // The order of these calls sets the tab order, left to right in the bar and top to bottom
        // in the rail. They need bottomNav and, on tablets, tabletNavigationItemsHost to already
        // exist.
        addTab("home", AppText.get(com.ixvitor.bible.R.string.ui_accueil_a8ff8fd));
        addTab("bible", "Bible");
        addTab("study", AppText.get(com.ixvitor.bible.R.string.ui_etude_1e08311));
        addTab("notes", AppText.get(com.ixvitor.bible.R.string.ui_carnet_5e843af));

        // Turning off clipping on the host lets children draw outside its bounds, such as the
        // bar's elevation shadow.
        bottomNavHost = new FrameLayout(this);
        bottomNavHost.setClipChildren(false);
        bottomNavHost.setClipToPadding(false);
        // The 70dp bar plus its 6dp bottom margin sits inside the 82dp host set further down,
        // leaving about 6dp above it.
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BibleUi.dp(this, 70.0F), Gravity.BOTTOM);
        navParams.leftMargin = BibleUi.dp(this, 12.0F);
        navParams.rightMargin = BibleUi.dp(this, 12.0F);
        navParams.bottomMargin = BibleUi.dp(this, 6.0F);
        bottomNavHost.addView(bottomNav, navParams);

        // Starts hidden; tapping it calls setBottomNavCollapsed(false, true).
        collapsedNavButton = BibleUi.iconButton(this, "menu",
                AppText.get(com.ixvitor.bible.R.string.ui_afficher_le_menu_principal_9e10bbb),
                () -> setBottomNavCollapsed(false, true));
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(BibleUi.dp(this, 48.0F),
                BibleUi.dp(this, 48.0F), Gravity.BOTTOM | Gravity.END);
        buttonParams.rightMargin = BibleUi.dp(this, 14.0F);
        buttonParams.bottomMargin = BibleUi.dp(this, 12.0F);
        bottomNavHost.addView(collapsedNavButton, buttonParams);
        collapsedNavButton.setVisibility(View.GONE);

        if (tabletLayout) {
            shell.addView(tabletNavigation,
                    new LinearLayout.LayoutParams(BibleUi.dp(this, 78.0F), ViewGroup.LayoutParams.MATCH_PARENT));
            shell.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
            // On tablets the bottom bar still exists and still receives tabs; only its host is
            // hidden, so refreshTabColors keeps updating it as well.
            bottomNavHost.setVisibility(View.GONE);
        } else {
            shell.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
            LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(this, 82.0F));
            shell.addView(bottomNavHost, hostParams);
        }
        setContentView(shell);
        // Asks for a fresh insets pass so the listener runs for the newly attached shell.
        ViewCompat.requestApplyInsets(shell);
    }

    /**
     * Builds one bottom bar item and, on tablets, a second, separate rail item for the same tab;
     * both call selectTab with the same key. The bottom item gets its Bible long press set up
     * inline, while the rail item gets it through configureBibleNavigationItem.
     */
    private void addTab(String tabKey, String label) {
        View item = BibleUi.navigationItem(this, tabKey, label, tabKey.equals(selectedTab), () -> selectTab(tabKey));
        if ("bible".equals(tabKey)) {
            item.setContentDescription(AppText.get(
                    com.ixvitor.bible.R.string.ui_bible_maintenez_pour_activer_le_mode_focus_797f6a3));
            // Long press on the Bible tab enters focus mode, switching to the reader first if needed.
            item.setOnLongClickListener(pressed -> {
                if ("bible".equals(route)) {
                    enterFocusMode();
                } else {
                    // The flag is set before selectTab so that it is already in place while the
                    // Bible route opens.
                    focusRequestedAfterBibleRoute = true;
                    selectTab("bible");
                }
                return true;
            });
        }
        bottomNav.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        if (tabletLayout && tabletNavigation != null) {
            View railItem = BibleUi.navigationItem(this, tabKey, label, tabKey.equals(selectedTab),
                    () -> selectTab(tabKey));
            configureBibleNavigationItem(tabKey, railItem);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    BibleUi.dp(this, 68.0F));
            params.leftMargin = BibleUi.dp(this, 1.0F);
            params.rightMargin = BibleUi.dp(this, 1.0F);
            params.bottomMargin = BibleUi.dp(this, 5.0F);
            tabletNavigationItemsHost.addView(railItem, params);
            // Registers the rail item so that refreshTabColors can update its selected state.
            tabletNavigationItems.put(tabKey, railItem);
        }
    }

    /**
     * Gives the rail's Bible item the same content description and long press behavior as the
     * bottom bar's Bible item; any other tab key returns without changes.
     */
    private void configureBibleNavigationItem(String tabKey, View item) {
        if (!"bible".equals(tabKey)) {
            return;
        }
        item.setContentDescription(AppText.get(
                com.ixvitor.bible.R.string.ui_bible_maintenez_pour_activer_le_mode_focus_797f6a3));
        item.setOnLongClickListener(pressed -> {
            if ("bible".equals(route)) {
                enterFocusMode();
            } else {
                focusRequestedAfterBibleRoute = true;
                selectTab("bible");
            }
            return true;
        });
    }

    /**
     * Bottom bar items are matched by their view tag, which is cast to String and compared with
     * selectedTab; an item with a null tag is never shown as selected. Rail items are matched by
     * their map key instead.
     */
    private void refreshTabColors() {
        for (int index = 0; index < bottomNav.getChildCount(); index++) {
            View child = bottomNav.getChildAt(index);
            String tag = (String) child.getTag();
            BibleUi.setNavigationSelected(this, child, tag != null && tag.equals(selectedTab));
        }
        for (Map.Entry<String, View> entry : tabletNavigationItems.entrySet()) {
            BibleUi.setNavigationSelected(this, entry.getValue(), entry.getKey().equals(selectedTab));
        }
    }

    /**
     * Opening notes with no pending section and no pending page state defaults to the HOME section
     * and clears the theme id. Any tab other than notes drops themeReaderReturn, so it survives
     * only a move to notes. A direct reader session is released for home and notes but not for
     * study. The Bible tab bypasses showRoute entirely.
     */
    private void selectTab(String tabKey) {
        if ("notes".equals(tabKey) && pendingCarnetSection == null && pendingCarnetPageState == null) {
            pendingCarnetSection = "HOME";
            pendingCarnetThemeId = null;
            themeReaderReturn = null;
        }
        if (!"notes".equals(tabKey)) {
            themeReaderReturn = null;
        }
        if (directReaderSession && ("home".equals(tabKey) || "notes".equals(tabKey))) {
            releaseDirectReaderContext();
        }
        if ("bible".equals(tabKey)) {
            openStandaloneBible();
            return;
        }
        // Re-selecting study while already on study keeps the current range, module, notes and
        // panel.
        if ("study".equals(tabKey) && !"study".equals(route)) {
            // Entering study from another route starts a fresh study context.
            studyReturnRoute = route;
            studyRange = null;
            studyModuleId = null;
            studyNoteRanges = null;
            studyNoteSourceLinks = null;
            studyNoteId = null;
            studyWordQuery = null;
            activePanel = "overview";
        }
        showRoute(tabKey, false);
    }

    /**
     * Works out where to leave study for. Focus mode forces a return to the Bible. Because &&
     * binds tighter than ||, the route falls back to "home" either when it is none of a main tab,
     * "search" or "bible_search", or when it is "study". For example, "study" becomes "home",
     * while "search" is kept.
     */
    public void leaveStudy() {
        String returnRoute = studyReturnRoute;
        studyReturnRoute = null;
        studyWordQuery = null;
        if (focusMode) {
            returnRoute = "bible";
        }
        if (!isMainTab(returnRoute) && !"search".equals(returnRoute)
                && !"bible_search".equals(returnRoute) || "study".equals(returnRoute)) {
            returnRoute = "home";
        }
        // The saved reader position is passed on only when returning to the Bible and is cleared
        // in every case, so it is restored at most once.
        pendingStudyReaderReturnPosition = "bible".equals(returnRoute) ? studyReaderReturnPosition : null;
        studyReaderReturnPosition = null;
        // A direct reader session goes straight back to the bible route; otherwise
        // selectBibleSurface chooses the Bible surface to show.
        if ("bible".equals(returnRoute) && directReaderSession) {
            showRoute("bible", false);
            return;
        }
        if ("bible".equals(returnRoute)) {
            selectBibleSurface();
            return;
        }
        // Routes that are not main tabs, such as "search", are shown with the second flag set to
        // true, while main tabs get false as in selectTab.
        showRoute(returnRoute, !isMainTab(returnRoute));
    }

    /**
     * Ordering matters here: state is captured from the outgoing screens while `route` still holds
     * the old value, and only then is `route` replaced and the new page built.
     */
    private void showRoute(String target, boolean preserveActiveTab) {
        if (firstPreparationScreen != null) { firstPreparationScreen.close(); firstPreparationScreen = null; }
        // A return position for the editor is captured only on entry from the Bible route with a
        // live reader, and it is cleared once the editor is left.
        if ("editor".equals(target) && !"editor".equals(route)) editorReaderReturnPosition = "bible".equals(route) && activeReaderScreen != null ? activeReaderScreen.captureStudyReturnPosition(editorModuleId, editorRange()) : null;
        else if ("editor".equals(route) && !"editor".equals(target)) editorReaderReturnPosition = null;
        // Same rule for study: entering from the Bible route records where the reader was, and
        // leaving study drops it.
        if ("bible".equals(route) && "study".equals(target) && activeReaderScreen != null) studyReaderReturnPosition = activeReaderScreen.captureStudyReturnPosition(studyModuleId, studyRange);
        else if ("study".equals(route) && !"study".equals(target)) studyReaderReturnPosition = null;
        // Entering notes from another tab opens the HOME section unless a section or page state is
        // already pending.
        if ("notes".equals(target) && !"notes".equals(selectedTab) && pendingCarnetSection == null && pendingCarnetPageState == null) pendingCarnetSection = "HOME";
        // Temporary searches survive only while the target is the Bible search page.
        if (!"bible_search".equals(target) && workspaceStore != null) workspaceStore.discardTemporarySearches();
        // The devotional screen is paused, and the workspace saved, before its reference is
        // dropped so the snapshot still sees it.
        if (activeDevotionalScreen != null) { activeDevotionalScreen.onHostPause(); if (!suppressWorkspaceSnapshot) saveActiveWorkspaceSnapshot(); }
        activeDevotionalScreen = null;
        // The null assignment sits outside the `if`, so the study panel reference is always
        // cleared even when there was none to pause.
        if (activeStudyPanel != null) activeStudyPanel.onHostPause(); activeStudyPanel = null;
        if ("study".equals(route) && !"study".equals(target)) { studyNoteSourceLinks = null; studyNoteRanges = null; }
        // Notes UI state is saved only when leaving the notes route, yet the notes screen
        // reference is always dropped.
        if (activeNotesScreen != null && "notes".equals(route)) notesUiState = activeNotesScreen.saveUiState(); activeNotesScreen = null;
        // A running focus transition is cancelled when focus mode is on and the target is not the
        // Bible route.
        if (focusMode && !"bible".equals(target) && focusTransition != null) { focusTransition.cancel(); focusTransition = null; }
        // In a direct reader session the scroll offset is remembered on leaving the Bible route,
        // unless a jump is pending.
        if (directReaderSession && "bible".equals(route) && activeReaderScreen != null && directReaderJumpTarget == null) readerScrollY = currentReaderScrollOffset();
        moveCollapsedButtonToNavHost();
        // This snapshot runs before `onRouteExit`, while the old reader is still referenced.
        if (!suppressWorkspaceSnapshot) saveActiveWorkspaceSnapshot();
        ReaderScreen exitingReader = activeReaderScreen;
        if (exitingReader != null) exitingReader.onRouteExit();
        route = target;
        // Marked once with the requested route and again after the switch, because the default
        // case can rewrite `route` to home.
        NavigationDiagnostics.markScreen(AppText.get(com.ixvitor.bible.R.string.ui_bible_d5d3215) + route);
        // Article fields survive only for the article route, so any other page starts without a
        // stale article.
        if (!"article".equals(target)) {
            articleIdentity = null; articleRawHtml = null; articleHit = null; articleModuleId = null; articlePosition = null; articleTopic = null; articleSourceModuleId = null;
        }
        // Only main tabs can become the selected tab, and only when the caller does not ask to
        // keep the current one.
        if (!preserveActiveTab && isMainTab(target)) selectedTab = target;
        updateRouteBackCallback();
        refreshTabColors();
        content.removeAllViews();
        // Each render gets a new generation so stale async callbacks can detect they are outdated.
        long generation = renderGeneration.incrementAndGet();
        // All screen references are cleared so that after the switch only the screen for the new
        // page is set.
        activeReaderScreen = null; activeBibleSearchScreen = null; activeSearchScreen = null; activeWorkspaceTabStrip = null;
        activeMemorizationScreen = null;
        View page;
        switch (route) {
            case "modules" -> page = new LibraryScreen().create(this, services, generation);
            case "search" -> page = (activeSearchScreen = new SearchScreen()).create(this, services, generation);
            case "bible_search" -> {
                // A Bible search page needs a search tab. If the active tab is not one, a new
                // search tab is opened, seeded from the general search state.
                WorkspaceStore.Tab selected = workspaceStore == null ? null : workspaceStore.activeTab();
                if (workspaceStore != null && (selected == null || !"search".equals(selected.kind))) {
                    ReaderState searchState = workspaceState("search", "bible_search", readerModuleId, readerPosition, null, null)
                            .withBibleSearchState(generalBibleSearchState());
                    selected = workspaceStore.openSearch(searchState);
                }
                BibleSearchState state = selected == null || selected.state == null ? null : selected.state.getBibleSearchState();
                // Without a workspace, or with a tab lacking state, the search falls back to
                // defaults for the current reader module.
                if (state == null) state = BibleSearchState.defaults(readerModuleId);
                page = (activeBibleSearchScreen = new BibleSearchTabScreen(this, services, generation, state)).create();
            }
            case "notes", "editor" -> page = (activeNotesScreen = new NotesScreen()).create(this, services, generation);
            // The memorization session bundle is handed over once and then cleared, so later
            // visits start fresh.
            case "memorization" -> { MemorizationScreen screen; activeMemorizationScreen = screen = new MemorizationScreen(this, services, generation, activeMemorizationCardId, memorySessionBundle); memorySessionBundle = null; page = screen.create(); }
            case "account" -> page = (accountScreen = new AccountScreen()).create(this, services, generation);
            // `homeWidgetFocus` is one-shot in the same way.
            case "home" -> { page = new HomeScreen().create(this, services, generation, homeWidgetFocus); homeWidgetFocus = null; }
            case "study" -> page = (activeStudyPanel = new StudyPanel()).create(this, services, generation);
            case "maps" -> page = new AtlasTabScreen(this, services, generation).create();
            case "lexicon" -> page = new LexiconTabScreen(this, services, generation).create();
            // `devotionalOpenToday` is consumed here, so only the next devotional page opens on
            // today.
            case "devotions" -> { DevotionalTabScreen screen; activeDevotionalScreen = screen = new DevotionalTabScreen(this, services, generation, readerModuleId, devotionalOpenToday); devotionalOpenToday = false; page = screen.create(); }
            case "reading_plan" -> page = new ReadingPlansHomeCard(this, services, generation).createPlanPage(activeReadingPlanAbbreviation);
            case "reading_reminder" -> page = new ReadingPlansHomeCard(this, services, generation).createReminderPage(activeReadingPlanAbbreviation);
            case "mybible_import" -> page = new MyBibleImportScreen(this, services, generation, myBibleImportUri).create();
            case "bible_faq" -> page = new BibleInfoScreen(this).createFaq();
            case "bible_info" -> page = new BibleInfoScreen(this).create();
            case "article" -> page = new ModuleArticleView(this, services, linkRouter, generation).create();
            case "settings" -> page = new SettingsScreen().create(this, services, generation);
            case "bible" -> {
                    // While first preparation blocks, a preparation screen is shown instead of the
                    // reader, and `break` skips reader creation. Its completion callback re-enters
                    // the Bible route only if this render is still current and the route is still
                    // bible.
                    if (services.firstPreparation().blocking()) { page = (firstPreparationScreen = new FirstPreparationScreen()).create(this, services.firstPreparation(), services::retryFirstPreparation, () -> { if (isCurrent(generation) && "bible".equals(route)) showRoute("bible", false); }); break; }
                    page = (activeReaderScreen = new ReaderScreen()).create(this, services, generation);
            }
            // Unknown routes fall back to home and rewrite `route`, so later checks see home.
            default -> { page = new HomeScreen().create(this, services, generation); route = "home"; }
        }
        NavigationDiagnostics.markScreen(AppText.get(com.ixvitor.bible.R.string.ui_bible_d5d3215) + route);
        content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // The enter animation is skipped only for the Bible page on screens at least 600dp wide.
        if (!"bible".equals(route) || getResources().getConfiguration().screenWidthDp < 600) BibleUi.enter(page);
        WorkspaceStore.Tab activeTab = workspaceStore.activeTab();
        // The bottom bar is shown on main tabs and also when the active workspace tab is one of
        // the listed kinds.
        boolean showNav = isMainTab(target) || (activeTab != null && ("commentary".equals(activeTab.kind)
                || "lexicon".equals(activeTab.kind) || "maps".equals(activeTab.kind)
                || "search".equals(activeTab.kind) || "devotions".equals(activeTab.kind)));
        // Tablets use the side navigation, hidden only in focus mode. Its alpha and offset are
        // reset in case an animation left it moved, and the bottom bar is never used there.
        if (tabletLayout) {
            tabletNavigation.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            tabletNavigation.setAlpha(1f); tabletNavigation.setTranslationX(0f);
            bottomNavHost.setVisibility(View.GONE);
            bottomNavCollapsed = false;
        } else bottomNavHost.setVisibility(showNav && !focusMode ? View.VISIBLE : View.GONE);
        // Reaching the Bible route outside focus mode expands a collapsed bar. Any other target
        // always expands it with animation.
        if ("bible".equals(target) && !focusMode) {
            if (bottomNavCollapsed) setBottomNavCollapsed(false, true);
        } else if (!"bible".equals(target)) setBottomNavCollapsed(false, true);
        // A newly built reader is put into focus mode without animation, and the system UI is
        // reapplied because the page was replaced.
        if (focusMode) {
            if ("bible".equals(target) && activeReaderScreen != null) activeReaderScreen.setFocusMode(true, false);
            applyFocusSystemUi(true);
        }
        // A second snapshot records the workspace as it is after the new page exists.
        if (!suppressWorkspaceSnapshot) saveActiveWorkspaceSnapshot();
        // A focus request made before the route switch runs once, posted so it happens after the
        // new page is attached.
        if (focusRequestedAfterBibleRoute && "bible".equals(route)) {
            focusRequestedAfterBibleRoute = false;
            content.post(this::enterFocusMode);
        }
    }

    /**
     * Entering a direct session first saves the workspace and remembers the current state to
     * return to. It then clears the session history and loads the saved standalone state, or an
     * empty one.
     */
    private void openStandaloneBible() {
        boolean wasDirectReaderSession = directReaderSession;
        if (!directReaderSession) {
            saveActiveWorkspaceSnapshot();
            directReaderReturnState = currentState();
            directReaderHistory.clear();
            if (activeReaderScreen != null) { activeReaderScreen.onRouteExit(); activeReaderScreen = null; }
            directReaderSession = true;
            StandaloneReaderStore store = new StandaloneReaderStore(this);
            ReaderState saved = store.load();
            readerPosition = null; restore(bibleStateFrom(saved == null ? ReaderState.empty() : saved)); directReaderJumpTarget = null;
        }
        // The route is rebuilt only when a new session started or the Bible page is not already
        // shown.
        if (!wasDirectReaderSession || !"bible".equals(route)) showRoute("bible", false);
    }

    /**
     * The position is saved only inside a direct session and only when no jump is pending.
     */
    private void saveStandaloneReading() {
        if (directReaderSession && directReaderJumpTarget == null)
            new StandaloneReaderStore(this).save(bibleStateFrom(currentState()));
    }

    /**
     * Outside a direct session this shows a Bible-like tab of the active workspace. It prefers the
     * active tab if it is a Bible or devotions tab, else the first Bible tab, else a new Bible tab
     * at `readerPosition`.
     */
    private void selectBibleSurface() {
        if (directReaderSession) {
            if (!"bible".equals(route)) showRoute("bible", false);
            return;
        }
        saveActiveWorkspaceSnapshot();
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        // With no active workspace, a default workspace is opened at the reader position.
        if (workspace == null) { openDefaultWorkspace(readerPosition); return; }
        WorkspaceStore.Tab tab = workspace.findTab(workspace.activeTabId);
        if (tab != null && "devotions".equals(tab.kind)) { displayWorkspaceTab(tab); return; }
        if (tab == null || !"bible".equals(tab.kind)) { tab = null; for (WorkspaceStore.Tab candidate : workspace.tabs) { if ("bible".equals(candidate.kind)) { tab = candidate; break; } } }
        if (tab == null) tab = workspaceStore.addTab("bible", nextTabLabel("bible"),
                workspaceState("bible", "bible", readerModuleId, readerPosition, null, null), true);
        displayWorkspaceTab(tab);
    }

    /**
     * Study bypasses the workspace and just moves the reader to `target`. Other kinds reuse or
     * create a tab of that kind and display it.
     */
    private void openWorkspaceTab(String kind, VerseRef target, boolean forceNew) {
        if ("study".equals(kind)) {
            if (target != null) readerPosition = target;
            activePanel = studyPanel(activePanel); showRoute("study", false); return;
        }
        saveActiveWorkspaceSnapshot();
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        if (workspace == null) { openDefaultWorkspace(target); return; }
        // `forceNew` skips all reuse, so a new tab is always added.
        WorkspaceStore.Tab current = forceNew ? null : workspace.findTab(workspace.activeTabId);
        // The active tab is reused only if it has the requested kind; otherwise the first tab of
        // that kind is taken.
        if (current != null && !kind.equals(current.kind)) current = null;
        if (current == null && !forceNew) for (WorkspaceStore.Tab tab : workspace.tabs) if (kind.equals(tab.kind)) { current = tab; break; }
        String panel = "study".equals(kind) ? studyPanel(activePanel) : null;
        // Without a target, the tab opens at the current reader position.
        VerseRef verse = target != null ? target : readerPosition;
        if (current == null) current = workspaceStore.addTab(kind, nextTabLabel(kind), workspaceState(kind, "study".equals(kind) ? "study" : "bible",
                readerModuleId, verse, panel, null), true);
        else if (target != null) {
            ReaderState state = workspaceState(kind, "study".equals(kind) ? "study" : "bible", readerModuleId, verse, panel, null);
            // The in-memory tab state is set as well, so `displayWorkspaceTab` shows the new state
            // right away.
            workspaceStore.updateTab(current.id, kind, current.label, state); current.state = state; workspaceStore.selectTab(current.id);
        }
        displayWorkspaceTab(current);
    }

    /**
     * Focus mode hides every nav view and stops their animations. Tablets never collapse and only
     * hide the bottom host.
     */
    private void setBottomNavCollapsed(boolean collapsed, boolean animate) {
        if (focusMode) {
            for (View view : new View[]{bottomNavHost, bottomNav, collapsedNavButton, tabletNavigation}) if (view != null) { view.animate().cancel(); view.setVisibility(View.GONE); }
            return;
        }
        if (tabletLayout) {
            bottomNavCollapsed = false;
            if (bottomNavHost != null) bottomNavHost.setVisibility(View.GONE);
            return;
        }
        // Without both views there is nothing to animate, and the collapsed flag is left as it
        // was.
        if (bottomNav == null || collapsedNavButton == null) return;
        bottomNavCollapsed = collapsed;
        // Running animations are cancelled and offsets reset, so a new change starts from rest
        // even mid-animation.
        bottomNav.animate().cancel();
        collapsedNavButton.animate().cancel();
        bottomNav.setTranslationX(0f);
        collapsedNavButton.setTranslationY(0f);
        if (collapsed) {
            // During the collapse the button stays in the nav host while the bar fades and slides
            // 34dp right over 250ms.
            moveCollapsedButtonToNavHost();
            bottomNav.setVisibility(View.VISIBLE);
            if (animate) {
                collapsedNavButton.setVisibility(View.VISIBLE);
                collapsedNavButton.setAlpha(0f); collapsedNavButton.setScaleX(.55f); collapsedNavButton.setScaleY(.55f);
                collapsedNavButton.setRotation(-150f); collapsedNavButton.setTranslationX(-BibleUi.dp(this, 26f));
                bottomNav.animate().alpha(0f).translationX(BibleUi.dp(this, 34f)).setDuration(250)
                        .setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
                            // The flag is checked again because an expand may have run during the
                            // 250ms slide; in that case the button is not moved into the content.
                            if (bottomNavCollapsed) {
                                bottomNav.setVisibility(View.GONE);
                                bottomNavHost.setVisibility(View.GONE);
                                // The button is then moved into the content frame and pops in over
                                // 390ms with a slight overshoot. It grows from scale 0.55 and
                                // turns from -150 degrees back to 0.
                                moveCollapsedButtonToContent();
                                collapsedNavButton.setVisibility(focusMode ? View.GONE : View.VISIBLE);
                                collapsedNavButton.setAlpha(focusMode ? 0f : 1f);
                                collapsedNavButton.setScaleX(focusMode ? .65f : .55f);
                                collapsedNavButton.setScaleY(focusMode ? .65f : .55f);
                                collapsedNavButton.setRotation(-150f);
                                collapsedNavButton.setTranslationX(-BibleUi.dp(this, 26f));
                                if (!focusMode) collapsedNavButton.animate().alpha(1f).scaleX(1f).scaleY(1f)
                                .rotation(0f).translationX(0f).setDuration(390)
                                .setInterpolator(new OvershootInterpolator(1.05f)).start();
                            }
                            // The bar's offset is reset whether or not the collapse still holds,
                            // so a later expand starts from 0.
                            bottomNav.setTranslationX(0f);
                        }).start();
            } else {
                // Without animation the bar and host are hidden at once and the button is shown at
                // full size.
                bottomNav.setVisibility(View.GONE);
                bottomNavHost.setVisibility(View.GONE);
                moveCollapsedButtonToContent();
                collapsedNavButton.setAlpha(1f); collapsedNavButton.setScaleX(1f); collapsedNavButton.setScaleY(1f);
                collapsedNavButton.setRotation(0f); collapsedNavButton.setTranslationX(0f);
                collapsedNavButton.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
            return;
        }
        bottomNav.setVisibility(View.VISIBLE);
        // The host is shown only if the button had been moved into the content and the route is a
        // main tab.
        if (collapsedNavButton.getParent() == content && isMainTab(route)) bottomNavHost.setVisibility(View.VISIBLE);
        moveCollapsedButtonToNavHost();
        // When animated, the button stays visible long enough to play its exit.
        collapsedNavButton.setVisibility(animate ? View.VISIBLE : View.GONE);
        bottomNav.setAlpha(animate ? 0f : 1f);
        bottomNav.setTranslationX(animate ? BibleUi.dp(this, 30f) : 0f);
        if (animate) {
            // The bar slides 30dp back in while the button spins 150 degrees, shrinks and fades
            // over 210ms.
            bottomNav.animate().alpha(1f).translationX(0f).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator(1.45f)).start();
            collapsedNavButton.setAlpha(1f); collapsedNavButton.setScaleX(1f); collapsedNavButton.setScaleY(1f);
            collapsedNavButton.setRotation(0f); collapsedNavButton.setTranslationX(0f);
            collapsedNavButton.animate().alpha(0f).scaleX(.55f).scaleY(.55f).rotation(150f)
                    .translationX(BibleUi.dp(this, 26f)).setDuration(210).withEndAction(() -> {
                        // The button is hidden only if the bar is still expanded when its exit
                        // ends; its rotation and offset are always reset.
                        if (!bottomNavCollapsed) collapsedNavButton.setVisibility(View.GONE);
                        collapsedNavButton.setRotation(0f); collapsedNavButton.setTranslationX(0f);
                    }).start();
        } else {
            bottomNav.setAlpha(1f); bottomNav.setTranslationX(0f);
            collapsedNavButton.setAlpha(0f); collapsedNavButton.setVisibility(View.GONE);
        }
    }

    /**
     * Re-parents the collapsed button onto the content frame, bottom-end with 14/12 dp margins and
     * higher elevation than in the nav host. It does nothing if a host is null or the button is
     * already there. It must detach from the old parent first, because a View with a parent cannot
     * be added elsewhere.
     */
    private void moveCollapsedButtonToContent() {
        if (content == null || collapsedNavButton == null || collapsedNavButton.getParent() == content) return;
        if (collapsedNavButton.getParent() instanceof ViewGroup oldParent) oldParent.removeView(collapsedNavButton);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(BibleUi.dp(this, 48), BibleUi.dp(this, 48), Gravity.BOTTOM | Gravity.END);
        params.rightMargin = BibleUi.dp(this, 14);
        params.bottomMargin = BibleUi.dp(this, 12);
        content.addView(collapsedNavButton, params);
        collapsedNavButton.setElevation(BibleUi.dp(this, 8));
    }

    /**
     * isShown also requires every ancestor to be visible, so a button inside a hidden nav host
     * falls back to bottomNavHost, which may be null.
     */
    View readingAppearanceAnchor() {
        if (collapsedNavButton != null && collapsedNavButton.isShown()) return collapsedNavButton;
        return bottomNavHost;
    }

    /**
     * Mirror of moveCollapsedButtonToContent with the same size and margins but near-flat
     * elevation, since here it sits inside the nav bar.
     */
    private void moveCollapsedButtonToNavHost() {
        if (bottomNavHost == null || collapsedNavButton == null || collapsedNavButton.getParent() == bottomNavHost) return;
        if (collapsedNavButton.getParent() instanceof ViewGroup oldParent) oldParent.removeView(collapsedNavButton);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(BibleUi.dp(this, 48), BibleUi.dp(this, 48), Gravity.BOTTOM | Gravity.END);
        params.rightMargin = BibleUi.dp(this, 14);
        params.bottomMargin = BibleUi.dp(this, 12);
        bottomNavHost.addView(collapsedNavButton, params);
        collapsedNavButton.setElevation(BibleUi.dp(this, 1.2f));
    }

    boolean isFocusMode() { return focusMode; }

    /**
     * Entry point: when notification-policy access is missing, activation is deferred to the
     * prompt's buttons.
     */
    public void enterFocusMode() {
        if (focusMode || !"bible".equals(route) || activeReaderScreen == null) return;
        if (!hasFocusInterruptionAccess()) {
            promptForFocusInterruptionAccess();
            return;
        }
        activateFocusMode();
    }

    private boolean hasFocusInterruptionAccess() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return manager != null && manager.isNotificationPolicyAccessGranted();
    }

    /**
     * The flag blocks stacked dialogs when entry is requested again before this one is dismissed;
     * the dismiss listener clears it.
     */
    private void promptForFocusInterruptionAccess() {
        if (focusInterruptionPromptShowing) return;
        focusInterruptionPromptShowing = true;
        BibleDialog dialog = new BibleDialog.Builder(this)
                .setTitle(AppText.get(R.string.ui_mode_focus_et_notifications_5e86be1))
                .setMessage(AppText.get(R.string.ui_pour_eviter_que_les_notifications_interrompent_votre_lectu_fa2ba66))
                .setPositiveButton(AppText.get(R.string.ui_ouvrir_les_reglages_ca731ac), (dialogInterface, which) -> {
                    // Marked before launching settings so that returning can resume focus; if no
                    // settings screen can be started, the flag is cleared and focus starts at once
                    // without silence.
                    focusPendingAfterInterruptionSettings = true;
                    try {
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                    } catch (Exception ignored) {
                        focusPendingAfterInterruptionSettings = false;
                        feedback(AppText.get(R.string.ui_ouvrez_les_reglages_android_pour_autoriser_ne_pas_deranger_d15feb0));
                        activateFocusMode();
                    }
                })
                .setNegativeButton(AppText.get(R.string.ui_continuer_sans_58bf122), (dialogInterface, which) -> activateFocusMode())
                .create();
        dialog.setOnDismissListener(dialogInterface -> focusInterruptionPromptShowing = false);
        dialog.show();
    }

    /**
     * Repeats the entry guards because it is also reached from dialog callbacks, when the route or
     * reader may have changed.
     */
    private void activateFocusMode() {
        if (focusMode || !"bible".equals(route) || activeReaderScreen == null) return;
        pinCurrentNightModeForFocus();
        // A transition still running from an earlier toggle is cancelled before a new one is built
        // over the same content frame.
        if (focusTransition != null) focusTransition.cancel();
        focusTransition = new FocusTransition(this, content);
        // The anchor is prepared before the reader switches mode and revealed in a posted task,
        // which runs after the current layout work; the task checks focusMode again in case focus
        // was exited in between.
        activeReaderScreen.prepareFocusAnchor();
        focusMode = true;
        if (updatePrompt != null) updatePrompt.pause();
        focusRequestedAfterBibleRoute = false;
        activeReaderScreen.setFocusMode(true, false);
        content.post(() -> { if (focusMode && activeReaderScreen != null) activeReaderScreen.revealFocusAnchor(); });
        // On tablets the side navigation is hidden at once. On phones the collapsed button is
        // hidden with all its transforms reset, so a later reveal starts from a neutral state.
        if (tabletLayout) {
            hideTabletNavigation(false);
        } else {
            if (collapsedNavButton != null) {
                collapsedNavButton.animate().cancel();
                collapsedNavButton.setVisibility(View.GONE);
                collapsedNavButton.setAlpha(1f);
                collapsedNavButton.setScaleX(1f);
                collapsedNavButton.setScaleY(1f);
                collapsedNavButton.setRotation(0f);
                collapsedNavButton.setTranslationX(0f);
                collapsedNavButton.setTranslationY(0f);
            }
            if (bottomNavHost != null) {
                bottomNavHost.animate().cancel();
                bottomNavHost.setVisibility(View.GONE);
                bottomNavHost.setTranslationY(0f);
                bottomNavHost.setAlpha(1f);
            }
        }
        applyFocusSystemUi(true);
        applyFocusSilence();
        // The completion callback clears the field, so a finished transition is not cancelled
        // later by exitFocusMode, then shows the activation notice.
        if (focusTransition != null) focusTransition.play(() -> { focusTransition = null; (focusNotice = new FocusActivationNotice(this, content)).show(); });
        updateRouteBackCallback();
    }

    /**
     * Fixes the local night mode to whatever is showing now, for example MODE_NIGHT_YES when the
     * UI is dark. This keeps the theme steady during focus; exitFocusMode puts back
     * configuredNightMode().
     */
    private void pinCurrentNightModeForFocus() {
        focusPinnedNightMode = BibleUi.dark(this) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        getDelegate().setLocalNightMode(focusPinnedNightMode);
    }

    /**
     * The transition is cancelled even when focus is already off, so a stale animation cannot keep
     * running.
     */
    private void exitFocusMode(boolean animated) {
        if (focusTransition != null) {
            focusTransition.cancel();
            focusTransition = null;
        }
        if (focusNotice != null) { focusNotice.dismiss(); focusNotice = null; }
        if (!focusMode) return;
        focusMode = false;
        restoreFocusSilence();
        focusPinnedNightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
        // The configured mode must replace the pinned one and applyDayNight must run before the
        // bars are restyled, because applyFocusSystemUi reads BibleUi.dark for bar icon contrast.
        getDelegate().setLocalNightMode(configuredNightMode());
        getDelegate().applyDayNight();
        applyFocusSystemUi(false);
        if (activeReaderScreen != null && "bible".equals(route)) activeReaderScreen.setFocusMode(false, animated);
        // On tablets the side navigation comes back and the bottom nav host stays hidden.
        if (tabletLayout) {
            bottomNavCollapsed = false;
            showTabletNavigation(animated);
            if (bottomNavHost != null) bottomNavHost.setVisibility(View.GONE);
        } else {
            if (bottomNavHost != null) {
                bottomNavHost.animate().cancel();
                collapsedNavButton.animate().cancel();
                // On a phone still on the bible route, the bottom bar stays hidden and collapsed.
                // The floating button moves onto the content frame; when animated it starts
                // transparent, at 0.58 scale, rotated -145 degrees and shifted 24 dp left, then
                // overshoots back to rest in 380 ms.
                if ("bible".equals(route)) {
                    bottomNavHost.setVisibility(View.GONE);
                    bottomNavHost.setAlpha(1f);
                    bottomNavHost.setTranslationY(0f);
                    bottomNavCollapsed = true;
                    moveCollapsedButtonToContent();
                    if (animated) {
                        collapsedNavButton.setVisibility(View.VISIBLE);
                        collapsedNavButton.setAlpha(0f);
                        collapsedNavButton.setScaleX(0.58f);
                        collapsedNavButton.setScaleY(0.58f);
                        collapsedNavButton.setRotation(-145f);
                        collapsedNavButton.setTranslationX(-BibleUi.dp(this, 24));
                        collapsedNavButton.setTranslationY(0f);
                        collapsedNavButton.animate().alpha(1f).scaleX(1f).scaleY(1f).rotation(0f).translationX(0f).setDuration(380).setInterpolator(new OvershootInterpolator(1.05f)).start();
                    } else {
                        collapsedNavButton.setVisibility(View.VISIBLE);
                        collapsedNavButton.setAlpha(1f);
                        collapsedNavButton.setScaleX(1f);
                        collapsedNavButton.setScaleY(1f);
                        collapsedNavButton.setRotation(0f);
                        collapsedNavButton.setTranslationX(0f);
                        collapsedNavButton.setTranslationY(0f);
                    }
                } else {
                    // Elsewhere the bar is shown only for main tabs; when animated it fades in
                    // from 14 dp lower over 240 ms and is expanded.
                    bottomNavHost.setVisibility(isMainTab(route) ? View.VISIBLE : View.GONE);
                    bottomNavHost.setAlpha(animated ? 0f : 1f);
                    bottomNavHost.setTranslationY(animated ? BibleUi.dp(this, 14) : 0f);
                    if (animated) bottomNavHost.animate().alpha(1f).translationY(0f).setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
                    setBottomNavCollapsed(false, animated);
                }
            }
        }
        updateRouteBackCallback();
        // Resumed only while the activity is alive; activateFocusMode paused it.
        if (updatePrompt != null && !isFinishing() && !isDestroyed()) updatePrompt.resume();
    }

    /**
     * The end action hides the view only if focus mode is still on, because the 210 ms fade may
     * outlast an exit. Alpha and translation are reset either way, so the next show starts clean.
     */
    private void hideTabletNavigation(boolean animated) {
        if (tabletNavigation == null) return;
        tabletNavigation.animate().cancel();
        if (!animated) {
            tabletNavigation.setVisibility(View.GONE);
            tabletNavigation.setAlpha(1f);
            tabletNavigation.setTranslationX(0f);
            return;
        }
        tabletNavigation.animate().alpha(0f).translationX(-BibleUi.dp(this, 12)).setDuration(210).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
            if (focusMode) tabletNavigation.setVisibility(View.GONE);
            tabletNavigation.setAlpha(1f);
            tabletNavigation.setTranslationX(0f);
        }).start();
    }

    /**
     * Visibility is set before the fade because the view may be GONE from a hide; the fade starts
     * 10 dp left at zero alpha.
     */
    private void showTabletNavigation(boolean animated) {
        if (tabletNavigation == null) return;
        tabletNavigation.animate().cancel();
        tabletNavigation.setVisibility(View.VISIBLE);
        if (!animated) {
            tabletNavigation.setAlpha(1f);
            tabletNavigation.setTranslationX(0f);
            return;
        }
        tabletNavigation.setAlpha(0f);
        tabletNavigation.setTranslationX(-BibleUi.dp(this, 10));
        tabletNavigation.animate().alpha(1f).translationX(0f).setDuration(270).setInterpolator(new DecelerateInterpolator(1.25f)).start();
    }

    /**
     * Hiding uses swipe-to-reveal transient bars. Showing restores both bars and picks light bar
     * icons when the theme is not dark.
     */
    private void applyFocusSystemUi(boolean hide) {
        if (focusRestrictions != null) focusRestrictions.applyWindowFocus(hide);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (hide) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
            boolean lightBars = !BibleUi.dark(this);
            controller.setAppearanceLightStatusBars(lightBars);
            controller.setAppearanceLightNavigationBars(lightBars);
        }
    }

    /**
     * Switches Do Not Disturb to alarms-only and records what to restore. It leaves things alone
     * when the current filter already counts as silent and either the SDK is below 35 or a record
     * is pending. With a pending record the stored previous filter is kept, so a repeat entry does
     * not store alarms-only as the value to restore.
     */
    private void applyFocusSilence() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || !manager.isNotificationPolicyAccessGranted()) return;
        int current = manager.getCurrentInterruptionFilter();
        SharedPreferences prefs = getSharedPreferences("bible-focus-v1", MODE_PRIVATE);
        boolean pending = prefs.getBoolean("silence_active", false);
        if (FocusSilencePolicy.alreadySilent(current) && (Build.VERSION.SDK_INT < 35 || pending)) return;
        int restoreTo = pending ? prefs.getInt("previous_filter", current) : current;
        try {
            // commit writes synchronously before the filter changes, so the restore record exists
            // even if the process dies right after. Example: from INTERRUPTION_FILTER_ALL with no
            // record, it stores active=true and previous=ALL, then sets ALARMS.
            prefs.edit().putBoolean("silence_active", true).putInt("previous_filter", restoreTo).commit();
            manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
            focusPreviousInterruptionFilter = restoreTo;
        } catch (SecurityException ignored) {
            // If the system refuses the change, the restore record is wiped so exit does not try
            // to restore a filter that was never changed.
            getSharedPreferences("bible-focus-v1", MODE_PRIVATE).edit().clear().apply();
            Toast.makeText(this, AppText.get(R.string.ui_android_na_pas_autorise_le_silence_des_notifications_5d7c785), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a custom confirm dialog: keep reading just dismisses it, while the quiet button
     * dismisses and exits focus with animation.
     */
    private void confirmExitFocusMode() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout column = BibleUi.column(this);
        column.setPadding(BibleUi.dp(this, 24), BibleUi.dp(this, 24), BibleUi.dp(this, 24), BibleUi.dp(this, 20));
        column.setBackground(BibleUi.rounded(this, 0xFFFDFDFF, 28));
        FrameLayout symbol = new FrameLayout(this);
        symbol.setBackground(BibleUi.rounded(this, 0xFFE4DDFF, 20));
        symbol.addView(new BibleIconView(this, "focus", BibleUi.accent(this)), new FrameLayout.LayoutParams(BibleUi.dp(this, 26), BibleUi.dp(this, 26), Gravity.CENTER));
        LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(BibleUi.dp(this, 52), BibleUi.dp(this, 52)); symbolParams.gravity = Gravity.CENTER_HORIZONTAL; symbolParams.bottomMargin = BibleUi.dp(this, 16);
        column.addView(symbol, symbolParams);
        TextView title = BibleUi.text(this, AppText.get(R.string.ui_quitter_le_mode_focus_b4f749e), 23, 0xFF111111);
        title.setTypeface(BibleUi.serif(this, 500)); title.setGravity(Gravity.CENTER); column.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView body = BibleUi.text(this, AppText.get(R.string.ui_retrouvez_les_commandes_et_les_menus_de_lecture_ou_prolong_67ca14c), 13, 0xFF70758D);
        body.setGravity(Gravity.CENTER); body.setPadding(0, BibleUi.dp(this, 10), 0, BibleUi.dp(this, 22)); column.addView(body, new LinearLayout.LayoutParams(-1, -2));
        column.addView(BibleUi.button(this, AppText.get(R.string.ui_continuer_ma_lecture_5735642), dialog::dismiss), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(-1, -2); exitParams.topMargin = BibleUi.dp(this, 10);
        column.addView(BibleUi.quietButton(this, AppText.get(R.string.ui_quitter_le_mode_focus_095f5b0), () -> { dialog.dismiss(); exitFocusMode(true); }), exitParams);
        ScrollView scroll = new ScrollView(this); scroll.addView(column); dialog.setContentView(scroll); dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow(); if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); dialog.show();
        if (window != null) {
            // Height is the column's measured height at the sheet width, capped at the screen
            // height less 48 dp and never below 1. For example, if 48 dp is 144 px on a 2000 px
            // screen, the cap is 1856, so a 900 px column gets a 900 px window. Measurement needs
            // the window, so it happens after show.
            int screenHeight = getResources().getDisplayMetrics().heightPixels; int margin = BibleUi.dp(this, 48); int width = BibleUi.sheetWidth(this, 380, 420);
            int desired = screenHeight - margin; column.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.setLayout(width, Math.min(Math.max(1, desired), column.getMeasuredHeight()));
        }
    }

    /**
     * The filter is only touched when a record is pending and access is still granted. On SDK 35+
     * it goes straight to ALL; below that, FocusSilencePolicy.restoreTarget picks a target from
     * the current filter and the fallback, and -1 means leave it unchanged. The record and field
     * are always cleared afterwards, even if the filter change is refused.
     */
    private void restoreFocusSilence() {
        SharedPreferences prefs = getSharedPreferences("bible-focus-v1", MODE_PRIVATE);
        // Fallback order: the in-memory filter from this instance, then the stored one, then ALL.
        boolean pending = prefs.getBoolean("silence_active", false); int fallback = focusPreviousInterruptionFilter >= 0 ? focusPreviousInterruptionFilter : prefs.getInt("previous_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (pending && manager != null && manager.isNotificationPolicyAccessGranted()) {
            try {
                if (Build.VERSION.SDK_INT >= 35) manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                else {
                    int target = FocusSilencePolicy.restoreTarget(manager.getCurrentInterruptionFilter(), fallback);
                    if (target != FocusSilencePolicy.KEEP_CURRENT) manager.setInterruptionFilter(target);
                }
            } catch (SecurityException ignored) { }
        }
        prefs.edit().clear().apply(); focusPreviousInterruptionFilter = -1;
    }

    /**
     * Restores only when a record survived, for example after the process ended while focus
     * silence was active.
     */
    private void restoreInterruptedFocusSilence() {
        if (!getSharedPreferences("bible-focus-v1", MODE_PRIVATE).getBoolean("silence_active", false)) return;
        restoreFocusSilence();
    }

    /**
     * Makes the tab current, restores its saved state and derives the route to show. The kind
     * overrides the saved route where the two disagree. For example, a "lexicon" tab saved on
     * "article" stays there, but one saved on "bible" goes to "lexicon". A "search" tab always
     * opens "bible_search".
     */
    private void displayWorkspaceTab(WorkspaceStore.Tab tab) {
        if (tab == null) return;
        // A direct reader session is released before the tab's state replaces the reader context.
        if (directReaderSession) releaseDirectReaderContext();
        workspaceStore.selectTab(tab.id); restore(tab.state);
        // When the restored state holds a reader position and module, the tab title is refreshed
        // from them.
        if (readerPosition != null && readerModuleId != null) updateActiveWorkspaceTabTitle(
                moduleAbbreviation(readerModuleId), null, readerPosition.getChapter());
        // With no saved route the default is "study" for study tabs, "article" for commentary tabs
        // and "bible" otherwise.
        String targetRoute = tab.state != null && tab.state.getRoute() != null ? tab.state.getRoute()
                : "study".equals(tab.kind) ? "study" : "commentary".equals(tab.kind) ? "article" : "bible";
        if ("bible".equals(tab.kind) && !"bible".equals(targetRoute)) targetRoute = "bible";
        if ("search".equals(tab.kind)) targetRoute = "bible_search";
        if ("devotions".equals(tab.kind)) targetRoute = "devotions";
        if ("study".equals(tab.kind) && !"study".equals(targetRoute)) targetRoute = "study";
        if ("commentary".equals(tab.kind) && !"article".equals(targetRoute)) targetRoute = "article";
        if ("lexicon".equals(tab.kind) && !"article".equals(targetRoute) && !"lexicon".equals(targetRoute)) targetRoute = "lexicon";
        if ("maps".equals(tab.kind) && !"maps".equals(targetRoute) && !"article".equals(targetRoute)) targetRoute = "maps";
        // The flag is raised only around showRoute; one explicit snapshot is saved after the route
        // is in place.
        suppressWorkspaceSnapshot = true;
        showRoute(targetRoute, "article".equals(targetRoute)); suppressWorkspaceSnapshot = false;
        saveActiveWorkspaceSnapshot();
    }

    /**
     * Builds a ReaderState from the given tab values but always takes the parallel, scroll and
     * tablet fields from this activity's current state.
     */
    private ReaderState workspaceState(
            String tabSelectedTab,
            String tabRoute,
            String tabReaderModuleId,
            VerseRef tabPosition,
            String tabPanel,
            ReaderState.ArticleIdentity tabArticle
    ) {
        // Any value other than "study" is stored as "bible", for example "home" becomes "bible".
        // Tablet panes are kept only when the result is "bible".
        String safeTab = "study".equals(tabSelectedTab) ? "study" : "bible";
        return new ReaderState(
                safeTab,
                tabRoute,
                tabReaderModuleId,
                tabPosition == null ? null : tabPosition.getNumbering(),
                tabPosition == null ? 0 : tabPosition.getBookNumber(),
                tabPosition == null ? 0 : tabPosition.getChapter(),
                tabPosition == null ? 0 : tabPosition.getVerse(),
                tabPanel,
                null,
                null,
                null,
                tabArticle,
                parallelEnabled,
                parallelModuleId,
                parallelOrientation,
                currentReaderScrollOffset(),
                parallelScrollY,
                "bible".equals(safeTab) ? tabletParallelPanes : Collections.<ReaderState.TabletPaneState>emptyList(),
                parallelSyncEnabled,
                tabletColumnRatio,
                tabletRowRatio,
                tabletPanelLayoutMode,
                null,
                tabletSplitRatios
        );
    }

    /**
     * Saves the visible screen into the tab it belongs to, and only when the route matches that
     * tab's kind.
     */
    private void saveActiveWorkspaceSnapshot() {
        // Direct sessions are handled before the null-store check, so they are saved even when
        // workspaceStore is null.
        if (directReaderSession) {
            saveStandaloneReading();
            return;
        }
        if (workspaceStore == null || suppressWorkspaceSnapshot || applyingRemoteSync) {
            return;
        }
        // Devotionals are saved under the tab id the devotional screen reports as its owner, not
        // under workspaceStore.activeTab().
        if ("devotions".equals(route) && activeDevotionalScreen != null) {
            workspaceStore.updateDevotionalSnapshot(activeDevotionalScreen.ownerTabId(), activeDevotionalScreen.snapshot());
            return;
        }
        WorkspaceStore.Tab activeTab = workspaceStore.activeTab();
        if (activeTab == null) {
            return;
        }
        // Works out the tab kind from route plus the active tab's kind. For example, route
        // "article" with a "commentary" tab gives "commentary", "article" with a "maps" tab gives
        // "maps", and "article" with a "search" tab gives null, so nothing is saved.
        String kind = null;
        if ("bible".equals(route)) {
            kind = "bible";
        } else if ("bible_search".equals(route) && "search".equals(activeTab.kind)) {
            kind = "search";
        } else if ("article".equals(route) && "commentary".equals(activeTab.kind)) {
            kind = "commentary";
        } else if (("lexicon".equals(route) && "lexicon".equals(activeTab.kind))
                || ("article".equals(route) && "lexicon".equals(activeTab.kind))) {
            kind = "lexicon";
        } else if (("maps".equals(route) || "article".equals(route)) && "maps".equals(activeTab.kind)) {
            kind = "maps";
        }
        // Only the "bible" branch does not check activeTab.kind, so this test is what keeps bible
        // reader state out of non-bible tabs.
        if (kind == null || !kind.equals(activeTab.kind)) {
            return;
        }
        // A bible tab is always saved as "bible". Other kinds keep the tab's earlier selected tab
        // if isMainTab accepts it; otherwise they fall back to "study" or "bible" based on
        // selectedTab.
        String storedTab = "study".equals(selectedTab) ? "study" : "bible";
        String safeTab = "bible".equals(kind)
                ? "bible"
                : (activeTab.state != null && isMainTab(activeTab.state.getSelectedTab())
                ? activeTab.state.getSelectedTab()
                : storedTab);
        // An article identity is kept only for commentary tabs, or for lexicon and maps tabs while
        // on the "article" route. All other states store null.
        ReaderState state = new ReaderState(
                safeTab,
                route,
                readerModuleId,
                readerPosition == null ? null : readerPosition.getNumbering(),
                readerPosition == null ? 0 : readerPosition.getBookNumber(),
                readerPosition == null ? 0 : readerPosition.getChapter(),
                readerPosition == null ? 0 : readerPosition.getVerse(),
                activePanel,
                null,
                null,
                null,
                "commentary".equals(kind) || (("lexicon".equals(kind) || "maps".equals(kind))
                && "article".equals(route))
                ? articleIdentity : null,
                parallelEnabled,
                parallelModuleId,
                parallelOrientation,
                currentReaderScrollOffset(),
                parallelScrollY,
                "bible".equals(kind) ? tabletParallelPanes : Collections.<ReaderState.TabletPaneState>emptyList(),
                parallelSyncEnabled,
                tabletColumnRatio,
                tabletRowRatio,
                tabletPanelLayoutMode,
                null,
                tabletSplitRatios
        );
        // Search state is taken in this order: the live search screen, then the state already
        // stored in the tab, then BibleSearchState.defaults for the current reader module.
        if ("search".equals(kind)) {
            BibleSearchState searchState = activeBibleSearchScreen == null
                    ? (activeTab.state == null ? null : activeTab.state.getBibleSearchState())
                    : activeBibleSearchScreen.searchState();
            state = state.withBibleSearchState(searchState == null
                    ? BibleSearchState.defaults(readerModuleId)
                    : searchState);
        }
        // The tab keeps its id and label; only its kind and state are replaced.
        workspaceStore.updateTab(activeTab.id, kind, activeTab.label, state);
    }

    /**
     * Returns the live chapter offset only on the bible route with a reader screen attached and no
     * jump pending; otherwise it returns the last stored readerScrollY.
     */
    private int currentReaderScrollOffset() {
        if ("bible".equals(route) && activeReaderScreen != null && directReaderJumpTarget == null) {
            return activeReaderScreen.currentChapterScrollOffset();
        }
        return readerScrollY;
    }

    public View workspaceCounterButton() {
        // The count is 0 when no store exists yet.
        int count = workspaceStore == null ? 0 : workspaceStore.workspaces().size();
        // Outside a direct session, the description is a prefix, the count, then a singular string
        // when count is exactly 1 and a plural string otherwise.
        String description = directReaderSession
                ? AppText.get(R.string.ui_lecture_hors_fenetre_choisir_une_fenetre_bible_2c56fd0)
                : AppText.get(R.string.ui_afficher_f9a2618) + count + AppText.get(
                count == 1 ? R.string.ui_fenetre_bible_e70d002 : R.string.ui_fenetres_bible_30fc8c8
        );
        FrameLayout button = BibleUi.iconButton(this, "windows", description, this::showWorkspacePicker);
        button.setTag("workspace-selector");
        button.setTooltipText(directReaderSession
                ? AppText.get(R.string.ui_lecture_hors_fenetre_ouvrir_mes_fenetres_d96372d)
                : description);
        // The badge text repeats the count, or "?" in a direct session. It is hidden from
        // accessibility because the button's description already states it.
        TextView badge = BibleUi.text(
                this,
                directReaderSession ? "?" : String.valueOf(count),
                11,
                0xFF7052FF
        );
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(BibleUi.sans(this, 600));
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The cast on the next line requires BibleUi.rounded to return a GradientDrawable; any
        // other drawable would throw ClassCastException.
        badge.setBackground(BibleUi.rounded(this, BibleUi.surface(this), 9));
        ((GradientDrawable) badge.getBackground())
                .setStroke(BibleUi.dp(this, 1), BibleUi.accent(this));
        // An 18dp square pinned to the bottom-end corner of the icon button.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                BibleUi.dp(this, 18), BibleUi.dp(this, 18), Gravity.BOTTOM | Gravity.END);
        button.addView(badge, badgeParams);
        return button;
    }

    /**
     * Builds a round button at least 44dp in each direction that opens showNewWorkspaceTabChooser.
     */
    public View newWorkspaceTabButton() {
        FrameLayout button = new FrameLayout(this);
        button.setMinimumWidth(BibleUi.dp(this, 44));
        button.setMinimumHeight(BibleUi.dp(this, 44));
        button.setBackground(BibleUi.ripple(
                this,
                BibleUi.rounded(this, 0xFFFDFDFF, 22),
                0x227052FF
        ));
        button.setContentDescription(AppText.get(R.string.ui_nouvel_onglet_bible_600a15e));
        button.setOnClickListener(view -> showNewWorkspaceTabChooser());
        BibleIconView icon = new BibleIconView(this, "plus", BibleUi.textColor(this, 0xFF7052FF));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                BibleUi.dp(this, 20), BibleUi.dp(this, 20), Gravity.CENTER);
        button.addView(icon, iconParams);
        BibleUi.pressAnimation(button);
        return button;
    }

    public WorkspaceTabStrip newWorkspaceTabStrip() {
        // Each call replaces activeWorkspaceTabStrip, so only the most recently created strip is
        // kept.
        WorkspaceTabStrip strip = new WorkspaceTabStrip(this);
        activeWorkspaceTabStrip = strip;
        strip.setVisibility(View.VISIBLE);
        return strip;
    }

    public void showNewWorkspaceTabChooser() {
        if (workspaceStore == null) {
            return;
        }
        // The index order is relied on by the listener: 0 is a bible tab, 1 a lexicon, 2 maps, and
        // any other index opens search.
        final String[] items = new String[]{
                "Bible",
                AppText.get(R.string.ui_lexique_95a57ca),
                AppText.get(R.string.ui_cartes_geographiques_722d385),
                AppText.get(R.string.ui_recherche_787b549)
        };
        BibleChoiceSheet.show(
                this,
                AppText.get(R.string.ui_nouvel_onglet_9e3971a),
                items,
                -1,
                which -> {
                    if (which == 0) {
                        chooseWorkspaceModule(
                                ModuleType.BIBLE,
                                AppText.get(R.string.ui_choisir_une_bible_548227c),
                                "bible"
                        );
                    } else if (which == 1) {
                        chooseWorkspaceModule(
                                ModuleType.DICTIONARY,
                                AppText.get(R.string.ui_choisir_un_lexique_fbf4dbe),
                                "lexicon"
                        );
                    } else if (which == 2) {
                        openBibleMapsTab();
                    } else {
                        // Only the search path converts a direct session here; the module paths
                        // convert it later in createWorkspaceContentTab, after a module is picked.
                        ensureWorkspaceForNewTab();
                        openBibleSearchTab();
                    }
                }
        );
    }

    /** Lets the user pick an installed atlas and opens it in a new maps tab. */
    public void openBibleMapsTab() {
        chooseWorkspaceModule(
                ModuleType.DICTIONARY,
                AppText.get(R.string.ui_choisir_un_atlas_biblique_81dc98e),
                "maps"
        );
    }

    /**
     * Builds the module list on the services executor and then shows the picker in the result
     * callback. A failure only shows a feedback message.
     */
    private void chooseWorkspaceModule(final ModuleType type, final String title, final String tabKind) {
        services.execute(
                () -> {
                    ArrayList<ModuleDescriptor> installed = new ArrayList<>();
                    for (ModuleDescriptor module : services.catalog().list()) {
                        // A module must be active, of the requested type, and an atlas exactly
                        // when tabKind is "maps". So the lexicon picker leaves atlases out and the
                        // maps picker lists only atlases. Bible modules are never dictionaries, so
                        // they always pass the atlas test.
                        if (module.isActive() && module.getType() == type
                                && "maps".equals(tabKind) == isBibleAtlas(module)) {
                            installed.add(module);
                        }
                    }
                    // Sorted by abbreviation, ignoring case.
                    installed.sort((left, right) ->
                            left.getAbbreviation().compareToIgnoreCase(right.getAbbreviation()));
                    return installed;
                },
                installed -> {
                    // With no matches, maps offers a dialog whose positive button opens the
                    // modules screen; the other kinds show a short feedback message and no picker.
                    if (installed.isEmpty()) {
                        if ("maps".equals(tabKind)) {
                            new BibleDialog.Builder(this)
                                    .setTitle(AppText.get(R.string.ui_aucun_atlas_installe_8c87ed1))
                                    .setMessage(AppText.get(R.string.ui_installez_un_atlas_biblique_depuis_modules_puis_choisissez_a95e2f7))
                                    .setNegativeButton(AppText.get(R.string.ui_plus_tard_1f42ab3), null)
                                    .setPositiveButton(AppText.get(R.string.ui_ouvrir_modules_ee32a9b), (dialog, which) -> openModules())
                                    .show();
                        } else {
                            feedback(type == ModuleType.DICTIONARY
                                    ? AppText.get(R.string.ui_aucun_lexique_installe_importez_en_un_depuis_modules_05ecec6)
                                    : AppText.get(R.string.ui_aucune_bible_installee_importez_en_une_depuis_modules_adc3f12));
                        }
                        return;
                    }
                    String[] labels = new String[installed.size()];
                    int currentIndex = -1;
                    for (int index = 0; index < installed.size(); index++) {
                        ModuleDescriptor module = installed.get(index);
                        String name = ModuleName.displayName(module.getOriginalFilename());
                        String abbreviation = module.getAbbreviation();
                        // The label is just the abbreviation when the display name is empty or
                        // equals it ignoring case. For example "KJV" with name "kjv" gives "KJV",
                        // while name "King James" gives "KJV — King James".
                        labels[index] = name.isEmpty() || abbreviation.equalsIgnoreCase(name)
                                ? abbreviation : abbreviation + " — " + name;
                        // currentIndex points at the module the reader is using and stays -1 when
                        // none of the listed modules matches.
                        if (module.getId().equals(readerModuleId)) {
                            currentIndex = index;
                        }
                    }
                    BibleChoiceSheet.OnChoiceSelected listener =
                            which -> createWorkspaceContentTab(installed.get(which), tabKind);
                    BibleChoiceSheet.showModules(
                            this, title, labels, installed, currentIndex, type == ModuleType.BIBLE, listener);
                },
                failure -> feedback(AppText.get(R.string.ui_la_liste_des_modules_na_pas_pu_etre_chargee_311ca7f))
        );
    }

    /** A dictionary module whose metadata marks it as an atlas. */
    private static boolean isBibleAtlas(ModuleDescriptor descriptor) {
        // Null descriptors and non-dictionary modules are never atlases.
        if (descriptor == null || descriptor.getType() != ModuleType.DICTIONARY) {
            return false;
        }
        // True when any metadata key equals "type" ignoring case and its trimmed value equals
        // "atlas" ignoring case.
        for (Map.Entry<String, String> entry : descriptor.getMetadata().entrySet()) {
            if ("type".equalsIgnoreCase(entry.getKey())
                    && "atlas".equalsIgnoreCase(entry.getValue().trim())) {
                return true;
            }
        }
        return false;
    }

    /** Turns a direct reading session into a regular workspace before a new tab is added. */
    private void ensureWorkspaceForNewTab() {
        // Does nothing outside a direct session or when there is no store.
        if (!directReaderSession || workspaceStore == null) {
            return;
        }
        // The bible state is captured before the direct context is released, then readerPosition
        // is cleared and restore reapplies the captured state.
        ReaderState state = bibleStateFrom(currentState());
        releaseDirectReaderContext();
        readerPosition = null;
        restore(state);
        // The new workspace's active tab is rewritten as a "bible" tab labelled with the module's
        // abbreviation.
        WorkspaceStore.Workspace workspace = workspaceStore.createWorkspace("Bible", state);
        WorkspaceStore.Tab tab = workspace.findTab(workspace.activeTabId);
        workspaceStore.updateTab(tab.id, "bible", moduleAbbreviation(state.getModuleId()), state);
    }

    private void createWorkspaceContentTab(final ModuleDescriptor module, final String tabKind) {
        if (module == null || workspaceStore == null) {
            return;
        }
        // The order matters: convert a direct session first, then save the current tab so its
        // state is not lost, and only then read the active workspace.
        ensureWorkspaceForNewTab();
        saveActiveWorkspaceSnapshot();
        final WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        if (workspace == null) {
            return;
        }
        // The workspace id, module id and position are captured now so later changes made while
        // the background task runs do not affect it.
        final String workspaceId = workspace.id;
        final String activeModuleId = readerModuleId;
        final VerseRef activePosition = readerPosition;
        services.execute(
                () -> {
                    VerseRef position = activePosition;
                    // A bible keeps the current position only if it is the same module with the
                    // same numbering; otherwise the module's saved position is loaded. Non-bible
                    // modules get a null position.
                    if (module.getType() == ModuleType.BIBLE) {
                        Numbering numbering = SqliteColumns.numbering(module);
                        if (!module.getId().equals(activeModuleId)
                                || position == null
                                || position.getNumbering() != numbering) {
                            position = null;
                        }
                        if (position == null) {
                            position = services.positions().load(module.getId());
                        }
                        return position;
                    }
                    return null;
                },
                position -> {
                    String contentTab;
                    String label;
                    // Lexicon and maps labels add a localized suffix to the compact abbreviation;
                    // bible tabs use the compact abbreviation alone.
                    if ("lexicon".equals(tabKind)) {
                        contentTab = "lexicon";
                        label = compactVersionLabel(module.getAbbreviation())
                                + AppText.get(R.string.ui_lexique_05e5456);
                    } else if ("maps".equals(tabKind)) {
                        contentTab = "maps";
                        label = compactVersionLabel(module.getAbbreviation())
                                + AppText.get(R.string.ui_cartes_300136e);
                    } else {
                        contentTab = "bible";
                        label = compactVersionLabel(module.getAbbreviation());
                    }
                    ReaderState state = workspaceTabState(contentTab, module.getId(), position);
                    WorkspaceStore.Workspace current = workspaceStore.activeWorkspace();
                    // The tab is visible only if no direct session began meanwhile and the same
                    // workspace is still active. Otherwise it is added in the background without
                    // being shown.
                    boolean visible = !directReaderSession
                            && current != null
                            && workspaceId.equals(current.id);
                    WorkspaceStore.Tab tab = workspaceStore.addTab(
                            workspaceId, tabKind, label, state, visible);
                    // Shown only when addTab returned a tab and it was added as visible.
                    if (tab != null && visible) {
                        displayWorkspaceTab(tab);
                    }
                },
                failure -> feedback(AppText.get(R.string.ui_ce_module_ne_peut_pas_etre_ouvert_3cc7edb))
        );
    }

    private void showWorkspacePicker() {
        // Without a store there is nothing to list, and renderWorkspaceCards would dereference it,
        // so the picker is never shown in that case.
        if (workspaceStore == null) {
            return;
        }
        // The dialog is created before its content so the header buttons and cards can capture it
        // and dismiss it from their callbacks.
        AlertDialog dialog = new BibleDialog.Builder(this).create();
        LinearLayout root = BibleUi.column(this);
        root.setPadding(BibleUi.dp(this, 18), BibleUi.dp(this, 16),
                BibleUi.dp(this, 18), BibleUi.dp(this, 12));
        GradientDrawable background = BibleUi.rounded(this, 0xFFF3F6FC, 26);
        // The stroke colour follows the dark-mode check, while the fill colour passed to rounded
        // stays the same in both modes.
        background.setStroke(BibleUi.dp(this, 1), BibleUi.dark(this) ? 0xFF393A47 : 0xFFEDF0F8);
        root.setBackground(background);

        LinearLayout header = BibleUi.row(this);
        TextView heading = BibleUi.text(this, AppText.get(com.ixvitor.bible.R.string.ui_fenetres_bible_d0e9ea9), 21,
                0xFF111111);
        heading.setTypeface(BibleUi.sans(this, 600));
        header.addView(heading, new LinearLayout.LayoutParams(0, BibleUi.dp(this, 44), 1));
        header.addView(BibleUi.iconButton(this, "plus",
                AppText.get(com.ixvitor.bible.R.string.ui_creer_une_fenetre_15421a6), () -> {
            // The picker is dismissed before the new-workspace prompt opens, so the two dialogs
            // never overlap.
            dialog.dismiss();
            promptNewWorkspace();
        }), new LinearLayout.LayoutParams(BibleUi.dp(this, 42), BibleUi.dp(this, 42)) {{
            rightMargin = BibleUi.dp(BibleActivity.this, 6);
        }});
        header.addView(BibleUi.iconButton(this, "close", AppText.get(com.ixvitor.bible.R.string.ui_fermer_5ab4ec6),
                dialog::dismiss), new LinearLayout.LayoutParams(BibleUi.dp(this, 48), BibleUi.dp(this, 48)));
        root.addView(header);

        LinearLayout searchRow = BibleUi.row(this);
        searchRow.setPadding(BibleUi.dp(this, 12), 0, BibleUi.dp(this, 12), 0);
        searchRow.setBackground(BibleUi.rounded(this, 0xFFFDFDFF, 22));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1,
                BibleUi.dp(this, 46));
        searchParams.topMargin = BibleUi.dp(this, 10);
        searchParams.bottomMargin = BibleUi.dp(this, 10);
        root.addView(searchRow, searchParams);
        searchRow.addView(new BibleIconView(this, "search", BibleUi.textColor(this, 0xFF111111)),
                new LinearLayout.LayoutParams(BibleUi.dp(this, 20), BibleUi.dp(this, 20)));
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(BibleUi.textColor(this, 0xFF111111));
        search.setHintTextColor(BibleUi.textColor(this, 0xFF70758D));
        search.setHint(AppText.get(com.ixvitor.bible.R.string.ui_rechercher_une_fenetre_ou_un_onglet_6b6cc2e));
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(BibleUi.dp(this, 10), 0, 0, 0);
        search.setTypeface(BibleUi.sans(this, 400));
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -1, 1));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = BibleUi.column(this);
        list.setPadding(0, BibleUi.dp(this, 2), 0, BibleUi.dp(this, 4));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // A height of zero with weight 1 lets the scroll area take whatever height is left between
        // the header and search row above and the hint below.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView hint = BibleUi.text(this,
                AppText.get(com.ixvitor.bible.R.string.ui_touchez_une_fenetre_ou_un_onglet_pour_le_reprendre_316d016),
                11, 0xFF70758D);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, BibleUi.dp(this, 7), 0, 0);
        root.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        // An anonymous class is used instead of a lambda so that "this" inside run() is the
        // runnable itself. It is passed down to the cards, which call it again after closing a tab
        // or editing a workspace.
        final Runnable refresh = new Runnable() {
            @Override public void run() {
                renderWorkspaceCards(list, search.getText().toString(), dialog, this);
            }
        };
        // The first render uses the current search text, which is still empty at this point, so
        // every workspace is listed.
        refresh.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Every edit to the search text rebuilds the whole list with the new filter.
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                refresh.run();
            }
            @Override public void afterTextChanged(Editable value) {}
        });

        dialog.setView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Sizing is applied after show(), once the dialog window exists with its own layout, so
        // the values set below are not overridden.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int maxWidth = BibleUi.sheetWidth(this, 560, 1120);
            // Converts the screen height to dp and keeps a 72 dp margin. For example, an 800 dp
            // tall screen gives 728, which the min below caps at 680 dp before it is converted
            // back to pixels.
            int maxHeight = Math.round(getResources().getDisplayMetrics().heightPixels
                    / getResources().getDisplayMetrics().density) - 72;
            window.setLayout(maxWidth, BibleUi.dp(this, Math.min(maxHeight, 680)));
            // Resizing for the soft keyboard keeps the search field and list visible while typing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        BibleUi.enter(root);
    }

    /**
     * Rebuilds the card list for one filter value. It is called on the first render, on each
     * search edit, and through refresh after actions change the store.
     */
    private void renderWorkspaceCards(LinearLayout container, String filter,
                                      AlertDialog dialog, Runnable refresh) {
        // All old views are removed first, so repeated refreshes never pile up duplicate cards.
        container.removeAllViews();
        // A null filter counts as empty. Otherwise it is trimmed and lower-cased with Locale.ROOT,
        // so "  Psa " matches a name containing "psa".
        String query = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        // Iteration runs over a copy of the store's list.
        List<WorkspaceStore.Workspace> workspaces = new ArrayList<>(workspaceStore.workspaces());
        AdaptiveCardGrid grid = tabletLayout ? new AdaptiveCardGrid(this, 300, 3) : null;
        if (grid != null) {
            // The grid is added before any filtering, so it stays in the container even when no
            // card matches.
            container.addView(grid);
        }
        int visible = 0;
        for (WorkspaceStore.Workspace workspace : workspaces) {
            // An empty query matches every workspace. Otherwise the workspace name is checked
            // first, and its tab labels are checked only if the name fails.
            boolean matches = query.isEmpty()
                    || workspace.name.toLowerCase(Locale.ROOT).contains(query);
            if (!matches) {
                for (WorkspaceStore.Tab tab : workspace.tabs) {
                    if (tab.label.toLowerCase(Locale.ROOT).contains(query)) {
                        matches = true;
                        break;
                    }
                }
            }
            if (!matches) {
                continue;
            }
            visible++;
            if (grid == null) {
                container.addView(workspaceCard(workspace, dialog, refresh));
            } else {
                // On tablets each card is handed to the grid with the value 1 instead of being
                // appended to the column.
                grid.addCard(workspaceCard(workspace, dialog, refresh), 1);
            }
        }
        // When nothing is shown, one centred message is added. It uses one string when the query
        // is empty, meaning there are no workspaces at all, and another when the search found
        // nothing.
        if (visible == 0) {
            TextView empty = BibleUi.subtitle(this,
                    AppText.get(query.isEmpty() ? com.ixvitor.bible.R.string.ui_aucune_fenetre_nest_ouverte_7e2f3de
                            : com.ixvitor.bible.R.string.ui_aucune_fenetre_ne_correspond_a_cette_recherche_dd10954));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(BibleUi.dp(this, 18), BibleUi.dp(this, 24),
                    BibleUi.dp(this, 18), BibleUi.dp(this, 24));
            container.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Builds one workspace card. It has a header row (optional icon chip, name, tab count, options
     * button), the active tab's label, and a horizontally scrolling strip with one chip per tab.
     */
    private View workspaceCard(WorkspaceStore.Workspace workspace, AlertDialog dialog, Runnable refresh) {
        WorkspaceStore.Workspace active = workspaceStore.activeWorkspace();
        // A card is marked selected only outside a direct reader session and only when its id
        // equals the store's active workspace id.
        boolean selected = !directReaderSession && active != null
                && active.id.equals(workspace.id);
        WorkspacePresentationStore.Presentation presentation = workspacePresentationStore.get(workspace.id);
        // Color.parseColor throws IllegalArgumentException on a malformed hex string, so the
        // presentation store must always return a parseable colorHex.
        int customColor = Color.parseColor(presentation.colorHex);
        // A customised colour wins over the selected and unselected fills, but a selected card
        // still gets the accent stroke below whenever its background is a GradientDrawable.
        LinearLayout card = BibleUi.card(this,
                presentation.customized ? customColor
                        : (selected ? 0xFFE4DDFF : 0xFFFDFDFF));
        if (selected && card.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) card.getBackground()).setStroke(BibleUi.dp(this, 2),
                    BibleUi.accent(this));
        }
        card.setPadding(BibleUi.dp(this, 14), BibleUi.dp(this, 12),
                BibleUi.dp(this, 14), BibleUi.dp(this, 12));
        // The accessibility description joins the name, the tab count with a singular or plural
        // word (singular only when the count is exactly 1), and, for customised cards only, the
        // colour and icon labels looked up by index.
        card.setContentDescription(workspace.name + ", " + workspace.tabs.size()
                + AppText.get(workspace.tabs.size() == 1 ? com.ixvitor.bible.R.string.ui_onglet_ae78343
                        : com.ixvitor.bible.R.string.ui_onglets_b09dec4)
                + (presentation.customized
                ? AppText.get(com.ixvitor.bible.R.string.ui_couleur_d99bd15) + WorkspacePresentationStore.colorLabel(
                WorkspacePresentationStore.colorIndex(presentation.colorHex))
                + AppText.get(com.ixvitor.bible.R.string.ui_icone_5478a6d) + WorkspacePresentationStore.iconLabel(
                WorkspacePresentationStore.iconIndex(presentation.icon))
                : ""));

        LinearLayout headerRow = BibleUi.row(this);
        if (presentation.customized) {
            FrameLayout iconChip = new FrameLayout(this);
            iconChip.setBackground(BibleUi.rounded(this,
                    BibleUi.surface(this), 13));
            iconChip.addView(new BibleIconView(this, presentation.icon, BibleUi.accent(this)),
                    new FrameLayout.LayoutParams(BibleUi.dp(this, 21), BibleUi.dp(this, 21), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(this, 38), BibleUi.dp(this, 38));
            iconParams.rightMargin = BibleUi.dp(this, 9);
            headerRow.addView(iconChip, iconParams);
        }
        TextView name = BibleUi.text(this, workspace.name, 15, 0xFF111111);
        name.setTypeface(BibleUi.sans(this, 600));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        headerRow.addView(name, new LinearLayout.LayoutParams(0, BibleUi.dp(this, 28), 1));
        TextView count = BibleUi.text(this, String.valueOf(workspace.tabs.size()), 12, 0xFF70758D);
        count.setGravity(Gravity.CENTER);
        count.setBackground(BibleUi.rounded(this, 0xFFF3F6FC, 14));
        headerRow.addView(count, new LinearLayout.LayoutParams(BibleUi.dp(this, 30), BibleUi.dp(this, 26)));
        TextView actions = BibleUi.text(this, "⋯", 22, 0xFF70758D);
        actions.setGravity(Gravity.CENTER);
        actions.setContentDescription(AppText.get(com.ixvitor.bible.R.string.ui_options_pour_7f5afcc) + workspace.name);
        // The options button opens the action menu for this workspace id and forwards the picker
        // dialog and refresh, so the menu's actions can close or redraw the picker.
        actions.setOnClickListener(view -> showWorkspaceActions(workspace.id, dialog, refresh));
        BibleUi.pressAnimation(actions);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                BibleUi.dp(this, 44), BibleUi.dp(this, 44));
        actionsParams.leftMargin = BibleUi.dp(this, 4);
        headerRow.addView(actions, actionsParams);
        card.addView(headerRow);

        // If activeTabId names no tab, selectedTab is null. The card then shows a placeholder
        // label and no chip is highlighted.
        WorkspaceStore.Tab selectedTab = workspace.findTab(workspace.activeTabId);
        TextView current = BibleUi.text(this, selectedTab == null
                ? AppText.get(com.ixvitor.bible.R.string.ui_nouvel_onglet_bible_600a15e) : selectedTab.label,
                13, 0xFF70758D);
        current.setSingleLine(true);
        current.setEllipsize(TextUtils.TruncateAt.END);
        current.setPadding(BibleUi.dp(this, 11), 0, BibleUi.dp(this, 11), 0);
        current.setBackground(BibleUi.rounded(this,
                presentation.customized ? BibleUi.surface(this) : 0xFFF3F6FC, 14));
        LinearLayout.LayoutParams currentParams =
                new LinearLayout.LayoutParams(-1, BibleUi.dp(this, 38));
        currentParams.topMargin = BibleUi.dp(this, 7);
        card.addView(current, currentParams);

        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        strip.setClipToPadding(false);
        LinearLayout tabs = BibleUi.row(this);
        tabs.setPadding(0, BibleUi.dp(this, 8), 0, 0);
        for (WorkspaceStore.Tab tab : workspace.tabs) {
            // Tabs are compared by id, so exactly one chip at most is highlighted as the active
            // one.
            boolean activeTab = selectedTab != null && tab.id.equals(selectedTab.id);
            LinearLayout tabShell = BibleUi.row(this);
            tabShell.setPadding(BibleUi.dp(this, 9), 0, BibleUi.dp(this, 3), 0);
            tabShell.setGravity(Gravity.CENTER_VERTICAL);
            tabShell.setBackground(BibleUi.rounded(this,
                    activeTab ? 0xFFE4DDFF : 0xFFF3F6FC, 16));
            TextView label = BibleUi.text(this, tab.label, 11,
                    activeTab ? 0xFF7052FF : 0xFF111111);
            label.setTypeface(BibleUi.sans(this, 500));
            label.setSingleLine(true);
            label.setMaxWidth(BibleUi.dp(this, 154));
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setContentDescription(AppText.get(com.ixvitor.bible.R.string.ui_ouvrir_84b3abe) + tab.label);
            // Tapping a chip's label opens that specific tab, while the close button beside it
            // only removes the tab and redraws the picker.
            label.setOnClickListener(view -> openWorkspaceFromPicker(
                    workspace.id, tab.id, dialog));
            tabShell.addView(label, new LinearLayout.LayoutParams(-2, -1));
            tabShell.setContentDescription(AppText.get(com.ixvitor.bible.R.string.ui_ouvrir_84b3abe) + tab.label);
            tabShell.addView(BibleUi.iconButton(this, "close",
                    AppText.get(com.ixvitor.bible.R.string.ui_fermer_longlet_21a4bb9) + tab.label, () ->
                    closeWorkspaceTabFromPicker(workspace.id, tab.id, refresh)),
                    new LinearLayout.LayoutParams(BibleUi.dp(this, 48), -1));
            BibleUi.pressAnimation(tabShell);
            LinearLayout.LayoutParams tabParams =
                    new LinearLayout.LayoutParams(-2, BibleUi.dp(this, 48));
            tabParams.rightMargin = BibleUi.dp(this, 6);
            tabs.addView(tabShell, tabParams);
        }
        strip.addView(tabs, new FrameLayout.LayoutParams(-2, -2));
        card.addView(strip);
        // Tapping elsewhere on the card opens the workspace on its active tab. When there is none,
        // null is passed and openWorkspaceFromPicker falls back to the store's active tab.
        card.setOnClickListener(view -> openWorkspaceFromPicker(
                workspace.id, selectedTab == null ? null : selectedTab.id, dialog));
        BibleUi.pressAnimation(card);
        return card;
    }

    /**
     * Switches the visible workspace to workspaceId and shows tabId, falling back to the store's
     * active tab when tabId does not resolve.
     */
    private void openWorkspaceFromPicker(String workspaceId, String tabId, AlertDialog dialog) {
        // The current reader state is saved before the selection changes, so it is stored against
        // the workspace being left and not the one being opened.
        saveActiveWorkspaceSnapshot();
        recordWorkspaceOpen(workspaceId);
        workspaceStore.selectWorkspace(workspaceId);
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        WorkspaceStore.Tab tab = workspace == null ? null : workspace.findTab(tabId);
        if (tab == null) {
            tab = workspaceStore.activeTab();
        }
        // If no tab can be found at all, the workspace stays selected but the picker remains open
        // and nothing new is displayed.
        if (tab != null) {
            dialog.dismiss();
            displayWorkspaceTab(tab);
        }
    }

    /**
     * Removes one tab from any workspace. The reader view is touched only when that workspace is
     * the one currently shown.
     */
    private void closeWorkspaceTabFromPicker(String workspaceId, String tabId, Runnable refresh) {
        WorkspaceStore.Workspace active = workspaceStore.activeWorkspace();
        boolean affectsVisibleWorkspace = active != null && active.id.equals(workspaceId);
        // The snapshot is saved before removal so the live reader state is written back before the
        // store changes its tab list.
        if (affectsVisibleWorkspace) {
            saveActiveWorkspaceSnapshot();
        }
        workspaceStore.removeTab(workspaceId, tabId);
        if (affectsVisibleWorkspace) {
            // After removal, the store's active tab for the visible workspace is displayed, since
            // the closed tab may have been the one on screen.
            displayWorkspaceTab(workspaceStore.activeTab());
        }
        // The picker is always redrawn so the removed chip disappears and the tab counts update.
        refresh.run();
    }

    private void showWorkspaceActions(String workspaceId, AlertDialog pickerDialog,
                                      Runnable refreshPicker) {
        WorkspaceStore.Workspace target = null;
        // The workspace is looked up again by id because the store may have changed since the card
        // was built. If it is gone, the menu silently does nothing.
        for (WorkspaceStore.Workspace workspace : workspaceStore.workspaces()) {
            if (workspace.id.equals(workspaceId)) {
                target = workspace;
                break;
            }
        }
        if (target == null) {
            return;
        }
        final WorkspaceStore.Workspace selectedWorkspace = target;
        String[] choices = new String[]{
                AppText.get(com.ixvitor.bible.R.string.ui_nouvel_onglet_bible_600a15e),
                AppText.get(com.ixvitor.bible.R.string.ui_renommer_8e8a86e),
                AppText.get(com.ixvitor.bible.R.string.ui_personnaliser_lapparence_8c8af94),
                AppText.get(com.ixvitor.bible.R.string.ui_fermer_cette_fenetre_83c4c4b)
        };
        new BibleDialog.Builder(this)
                .setTitle(selectedWorkspace.name)
                .setItems(choices, (dialog, which) -> {
                    // The "which" indices follow the order of the choices array: 0 adds a Bible
                    // tab, 1 renames, 2 customises appearance, and any other index, which here can
                    // only be 3, confirms closing the workspace.
                    if (which == 0) {
                        WorkspaceStore.Tab activeTab = selectedWorkspace.findTab(selectedWorkspace.activeTabId);
                        // The new tab is seeded from the workspace's currently active tab when
                        // there is one. Otherwise null is passed and the reader defaults are used.
                        createBibleTabFromPicker(selectedWorkspace.id,
                                activeTab == null ? null : activeTab.id, pickerDialog);
                    } else if (which == 1) {
                        promptWorkspaceName(AppText.get(com.ixvitor.bible.R.string.ui_renommer_la_fenetre_3279c80),
                                selectedWorkspace.name, value -> {
                            // After a rename, the picker is redrawn so the card title and filter
                            // results reflect the new name.
                            workspaceStore.renameWorkspace(selectedWorkspace.id, value);
                            refreshPicker.run();
                        });
                    } else if (which == 2) {
                        WorkspacePresentationPicker.show(this, selectedWorkspace.id,
                                selectedWorkspace.name, workspacePresentationStore, refreshPicker);
                    } else {
                        confirmCloseWorkspace(selectedWorkspace.id, refreshPicker);
                    }
                }).show();
    }

    /**
     * Adds a Bible tab to workspaceId, makes that workspace active, and displays the new tab,
     * closing the picker on success.
     */
    private void createBibleTabFromPicker(String workspaceId, String sourceTabId, AlertDialog pickerDialog) {
        saveActiveWorkspaceSnapshot();
        WorkspaceStore.Workspace target = null;
        for (WorkspaceStore.Workspace workspace : workspaceStore.workspaces()) {
            if (workspace.id.equals(workspaceId)) {
                target = workspace;
                break;
            }
        }
        if (target == null) {
            return;
        }
        recordWorkspaceOpen(target.id);
        workspaceStore.selectWorkspace(target.id);
        WorkspaceStore.Tab source = target.findTab(sourceTabId);
        // A source tab without a state is treated the same as no source tab at all.
        ReaderState sourceState = source == null ? null : source.state;
        // With no source state, the tab starts from the reader's current module and position.
        // Otherwise bibleStateFrom derives a Bible state from the source tab's state.
        ReaderState state = sourceState == null
                ? workspaceState("bible", "bible", readerModuleId, readerPosition, null, null)
                : bibleStateFrom(sourceState);
        String label = bibleTabLabel(source, state);
        // If addTab returns null, the workspace has still been selected and snapshotted, but the
        // picker stays open and the display is unchanged.
        WorkspaceStore.Tab created = workspaceStore.addTab("bible", label, state, true);
        if (created != null) {
            if (pickerDialog != null) {
                pickerDialog.dismiss();
            }
            displayWorkspaceTab(created);
        }
    }

    /**
     * Public entry for the reader. Instead of adding a tab directly, it opens the tab chooser.
     */
    public void createBibleTabFromReader() {
        showNewWorkspaceTabChooser();
    }

    /**
     * Builds a fresh Bible ReaderState at ref. A null ref gives a null numbering and zero book,
     * chapter and verse, and every other field is left null, false or zero before the tablet split
     * ratios are attached.
     */
    private ReaderState workspaceTabState(String moduleId, String moduleName, VerseRef ref) {
        return new ReaderState(
                "bible",
                moduleId,
                moduleName,
                ref == null ? null : ref.getNumbering(),
                ref == null ? 0 : ref.getBookNumber(),
                ref == null ? 0 : ref.getChapter(),
                ref == null ? 0 : ref.getVerse(),
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                0,
                0,
                0
        ).withTabletSplitRatios(tabletSplitRatios);
    }

    /**
     * Replaces the active lexicon tab's content in place rather than adding a tab. Calls with a
     * null argument, no store, or an active tab of another kind do nothing.
     */
    public void openLexiconArticle(String moduleId, String topic) {
        if (directReaderSession) {
            openArticle(moduleId, null, topic, readerModuleId);
            return;
        }
        if (moduleId == null || topic == null || workspaceStore == null) return;
        WorkspaceStore.Tab tab = workspaceStore.activeTab();
        if (tab == null || !"lexicon".equals(tab.kind)) return;
        ReaderState.ArticleIdentity identity = ReaderState.ArticleIdentity.topic(moduleId, topic, null, null);
        // Keeps only the part before " ·". For example, "LSG · Agape" becomes "LSG" and is then
        // suffixed with the new topic; a tab with no label uses the localized default.
        String current = tab.label == null
                ? AppText.get(com.ixvitor.bible.R.string.ui_lexique_95a57ca)
                : tab.label.split(" ·", 2)[0];
        String label = compactVersionLabel(current) + " · " + topic;
        // Book, chapter and verse are zero because a topic article has no verse position.
        ReaderState state = new ReaderState("bible", "article", moduleId, null, 0, 0, 0,
                null, null, null, null, identity, false, null, 0, 0, 0);
        // Taken before updateTab, so the snapshot still describes the tab's previous content.
        saveActiveWorkspaceSnapshot();
        workspaceStore.updateTab(tab.id, "lexicon", label, state);
        articleModuleId = moduleId;
        articleTopic = topic;
        articlePosition = null;
        articleSourceModuleId = null;
        articleRawHtml = null;
        articleHit = null;
        articleIdentity = identity;
        // Suppression stops showRoute from snapshotting mid-render. The explicit save afterwards
        // records the new article state once all fields are set.
        suppressWorkspaceSnapshot = true;
        showRoute("article", true);
        suppressWorkspaceSnapshot = false;
        saveActiveWorkspaceSnapshot();
    }

    /**
     * Same flow as openLexiconArticle, but it applies only to a tab of kind "maps" and uses the
     * atlas default label.
     */
    public void openAtlasMap(String moduleId, String topic) {
        if (directReaderSession) {
            openArticle(moduleId, null, topic, readerModuleId);
            return;
        }
        if (moduleId == null || topic == null || workspaceStore == null) return;
        WorkspaceStore.Tab tab = workspaceStore.activeTab();
        if (tab == null || !"maps".equals(tab.kind)) return;
        ReaderState.ArticleIdentity identity = ReaderState.ArticleIdentity.topic(moduleId, topic, null, null);
        String current = tab.label == null
                ? AppText.get(com.ixvitor.bible.R.string.ui_atlas_8bd28d9)
                : tab.label.split(" ·", 2)[0];
        ReaderState state = new ReaderState("bible", "article", moduleId, null, 0, 0, 0,
                null, null, null, null, identity, false, null, 0, 0, 0);
        saveActiveWorkspaceSnapshot();
        workspaceStore.updateTab(tab.id, "maps", compactVersionLabel(current) + " · " + topic, state);
        articleModuleId = moduleId;
        articleTopic = topic;
        articlePosition = null;
        articleSourceModuleId = null;
        articleRawHtml = null;
        articleHit = null;
        articleIdentity = identity;
        suppressWorkspaceSnapshot = true;
        showRoute("article", true);
        suppressWorkspaceSnapshot = false;
        saveActiveWorkspaceSnapshot();
    }

    /**
     * Unknown ids and a missing store or workspace are ignored. The snapshot and re-display happen
     * only when the closed tab was the active one, and the display then shows whichever tab the
     * store made active after removal.
     */
    public void closeWorkspaceTab(String tabId) {
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        if (workspace == null || workspace.findTab(tabId) == null) return;
        boolean active = tabId.equals(workspace.activeTabId);
        if (active) saveActiveWorkspaceSnapshot();
        workspaceStore.removeTab(workspace.id, tabId);
        if (active) displayWorkspaceTab(workspaceStore.activeTab());
        refreshWorkspaceTabStrip();
    }

    public void moveWorkspaceTab(String tabId, String targetTabId) {
        moveWorkspaceTab(tabId, targetTabId, false);
    }

    /**
     * The two-argument overload passes false for placeAfter. The strip is refreshed even if the
     * store made no change.
     */
    public void moveWorkspaceTab(String tabId, String targetTabId, boolean placeAfter) {
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        if (workspace == null) return;
        workspaceStore.moveTab(workspace.id, tabId, targetTabId, placeAfter);
        refreshWorkspaceTabStrip();
    }

    /**
     * Returns the workspace's own tabs list; no copy is made here.
     */
    public List<WorkspaceStore.Tab> workspaceTabs() {
        if (directReaderSession) return Collections.emptyList();
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        return workspace == null ? Collections.emptyList() : workspace.tabs;
    }

    public String activeWorkspaceTabId() {
        if (directReaderSession) return null;
        WorkspaceStore.Tab tab = workspaceStore == null ? null : workspaceStore.activeTab();
        return tab == null ? null : tab.id;
    }

    /**
     * An id not found in the active workspace does nothing, not even a snapshot.
     */
    public void openWorkspaceTab(String tabId) {
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        WorkspaceStore.Tab tab = workspace == null ? null : workspace.findTab(tabId);
        if (tab != null) saveActiveWorkspaceSnapshot();
        if (tab != null) displayWorkspaceTab(tab);
    }

    /**
     * Both tab UIs may exist, so each is refreshed if present.
     */
    public void refreshWorkspaceTabStrip() {
        if (activeReaderScreen != null) activeReaderScreen.refreshWorkspaceTabs();
        if (activeWorkspaceTabStrip != null) activeWorkspaceTabStrip.refresh();
    }

    /**
     * Copies a state onto the plain bible route. Panel and article fields become null, while the
     * module, position, parallel view, scroll offsets and tablet layout are kept.
     */
    private ReaderState bibleStateFrom(ReaderState state) {
        return new ReaderState("bible", "bible", state.getModuleId(), state.getNumbering(),
                state.getBookNumber(), state.getChapter(), state.getVerse(), null, null, null, null, null,
                state.isParallelEnabled(), state.getParallelModuleId(), state.getParallelOrientation(),
                state.getReaderScrollY(), state.getParallelScrollY(), state.getTabletPanes(),
                state.isParallelSyncEnabled(), state.getTabletColumnRatio(), state.getTabletRowRatio(),
                state.getTabletPanelLayoutMode(), null, state.getTabletSplitRatios());
    }

    /**
     * A missing state or a chapter of 0 or less falls back to nextTabLabel("bible"). For example,
     * label "LSG · Jean 3:16" with state chapter 4, verse 0 gives "LSG · Jean 4:1".
     */
    private String bibleTabLabel(WorkspaceStore.Tab currentTab, ReaderState state) {
        if (state == null || state.getChapter() <= 0) return nextTabLabel("bible");
        String version = compactVersionLabel(moduleAbbreviation(state.getModuleId()));
        String book = bookNameFromTabLabel(currentTab == null ? null : currentTab.label);
        // The reader screen's short name is used only when the reader is on the same book as the
        // state. Otherwise it would name the wrong book.
        if (book == null && readerPosition != null && readerPosition.getBookNumber() == state.getBookNumber()
                && activeReaderScreen != null) {
            book = activeReaderScreen.shortBookName(state.getBookNumber());
        }
        return bibleTabTitle(version, book, state.getChapter(), Math.max(1, state.getVerse()));
    }

    /**
     * Takes the text after the first '·' and strips a trailing chapter or chapter:verse. For
     * example, "LSG · 1 Jean 3:16" gives "1 Jean".
     */
    private String bookNameFromTabLabel(String label) {
        if (label == null) return null;
        int separator = label.indexOf('·');
        if (separator < 0) return null;
        String reference = label.substring(separator + 1).trim();
        reference = reference.replaceFirst("\\s+\\d+(?::\\d+)?$", "").trim();
        // An empty result is rejected, and so is text that is the literal "chapitre" or starts
        // with the localized chapter word. A chapter-only label therefore yields no book.
        if (reference.isEmpty() || "chapitre".equalsIgnoreCase(reference)
                || reference.toLowerCase(Locale.ROOT)
                        .startsWith(AppText.get(com.ixvitor.bible.R.string.ui_chapitre_6e541f7))) return null;
        return reference;
    }

    /**
     * Null or blank input gives "Bible". Underscores and hyphens become spaces, and a trailing
     * year from 1600 to 2099 is dropped, so "LSG_1910" gives "LSG".
     */
    private String compactVersionLabel(String version) {
        if (version == null || version.trim().isEmpty()) return "Bible";
        String compact = version.trim().replace('_', ' ').replace('-', ' ');
        compact = compact.replaceFirst("(?i)\\s+(?:1[6-9]\\d{2}|20\\d{2})$", "").trim();
        // If stripping leaves nothing, as with "-1910" (which becomes " 1910" and then ""), the
        // trimmed original is returned.
        return compact.isEmpty() ? version.trim() : compact;
    }

    /**
     * The verse is clamped to at least 1. For example, ("LSG_1910", "Jean", 3, 0) gives "LSG ·
     * Jean 3:1", and with no book the reference is just "3:1".
     */
    private String bibleTabTitle(String versionLabel, String bookName, int chapter, int verse) {
        String reference = bookName == null || bookName.trim().isEmpty()
                ? chapter + ":" + Math.max(1, verse)
                : bookName.trim() + " " + chapter + ":" + Math.max(1, verse);
        return compactVersionLabel(versionLabel) + " · " + reference;
    }

    /**
     * The callback first snapshots the current tab. It then creates a window whose first tab opens
     * the current reader module at the current position, records the open, and shows the new
     * active tab.
     */
    private void promptNewWorkspace() {
        promptWorkspaceName(AppText.get(com.ixvitor.bible.R.string.ui_nommer_la_nouvelle_fenetre_161fbfa), "",
                name -> {
                    saveActiveWorkspaceSnapshot();
                    WorkspaceStore.Workspace workspace = workspaceStore.createWorkspace(name, "bible",
                            workspaceState("bible", "bible", readerModuleId,
                                    readerPosition, null, null));
                    recordWorkspaceOpen(workspace.id);
                    displayWorkspaceTab(workspaceStore.activeTab());
                });
    }

    /**
     * Builds a bible-route state at the given position and lets the store create the default
     * window around it.
     */
    private WorkspaceStore.Workspace createDefaultWorkspace(VerseRef position) {
        ReaderState state = workspaceState("bible", "bible",
                readerModuleId, position, null, null);
        return workspaceStore.createDefaultWorkspace(state);
    }

    /**
     * Shows the tab the new window marks as active.
     */
    private void openDefaultWorkspace(VerseRef position) {
        WorkspaceStore.Workspace workspace = createDefaultWorkspace(position);
        WorkspaceStore.Tab tab = workspace.findTab(workspace.activeTabId);
        displayWorkspaceTab(tab);
    }

    private interface WorkspaceNameAction {
        void apply(String name);
    }

    /**
     * Builds a single-line field. The hint appears only when there is no initial name, and the
     * whole text is selected on focus so it can be typed over.
     */
    private void promptWorkspaceName(String title, String initialName, WorkspaceNameAction action) {
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setText(initialName);
        if (initialName == null || initialName.isEmpty()) {
            name.setHint(AppText.get(com.ixvitor.bible.R.string.ui_ex_meditation_1183249));
        }
        name.setSelectAllOnFocus(true);
        name.setPadding(BibleUi.dp(this, 16), BibleUi.dp(this, 12), BibleUi.dp(this, 16), BibleUi.dp(this, 12));
        new BibleDialog.Builder(this)
                .setTitle(title)
                .setView(name)
                .setNegativeButton(AppText.get(com.ixvitor.bible.R.string.ui_annuler_49ba329), (dialog, which) ->
                        focusRequestedAfterBibleRoute = false)
                .setPositiveButton(AppText.get(com.ixvitor.bible.R.string.ui_enregistrer_f7c8bcd), (dialog, which) -> {
                    String value = name.getText().toString().trim();
                    // A blank name shows feedback and returns without calling the action, so no
                    // window is created or renamed.
                    if (value.isEmpty()) {
                        feedback(AppText.get(com.ixvitor.bible.R.string.ui_ajoutez_un_nom_a_la_fenetre_41321e2));
                        return;
                    }
                    action.apply(value);
                })
                .show();
    }

    /**
     * A linear search finds the window by id. An unknown id returns without showing a dialog.
     */
    private void confirmCloseWorkspace(String workspaceId, Runnable onClosed) {
        WorkspaceStore.Workspace target = null;
        for (WorkspaceStore.Workspace candidate : workspaceStore.workspaces()) {
            if (candidate.id.equals(workspaceId)) {
                target = candidate;
                break;
            }
        }
        if (target == null) return;
        WorkspaceStore.Workspace activeWorkspace = workspaceStore.activeWorkspace();
        // Computed before the dialog opens, so the choice reflects which window was active when
        // the close was asked for.
        boolean closesActiveWorkspace = activeWorkspace != null && activeWorkspace.id.equals(target.id);
        // target is reassigned in the loop and cannot be captured by the lambda, so this
        // single-assignment copy is captured instead.
        WorkspaceStore.Workspace closing = target;
        new BibleDialog.Builder(this)
                .setTitle(AppText.get(com.ixvitor.bible.R.string.ui_fermer_5f8ad2c) + target.name + " » ?")
                .setMessage(AppText.get(com.ixvitor.bible.R.string.ui_cette_fenetre_et_tous_ses_onglets_seront_supprimes_de_lapp_87fbc46))
                .setNegativeButton(AppText.get(com.ixvitor.bible.R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(com.ixvitor.bible.R.string.ui_fermer_5ab4ec6), (dialog, which) -> {
                    // Only the active window's current tab needs a snapshot. Afterwards the
                    // store's new active tab is shown, or home if no tab remains.
                    if (closesActiveWorkspace) saveActiveWorkspaceSnapshot();
                    workspaceStore.removeWorkspace(closing.id);
                    if (closesActiveWorkspace) {
                        WorkspaceStore.Tab tab = workspaceStore.activeTab();
                        if (tab == null) showRoute("home", false);
                        else displayWorkspaceTab(tab);
                    }
                    // Runs after every confirmed close, whether or not the closed window was
                    // active.
                    onClosed.run();
                })
                .show();
    }

    /**
     * Builds " · Book chapter:verse" from readerPosition, leaving out the book when the reader
     * screen has no name. For example, chapter 3, verse 0 in "Jean" gives " · Jean 3:1".
     */
    private String nextTabLabel(String route) {
        String moduleLabel = moduleAbbreviation(readerModuleId);
        String position = "";
        if (readerPosition != null) {
            position = readerPosition.getChapter() + ":" + Math.max(1, readerPosition.getVerse());
            String book = activeReaderScreen == null ? null
                    : activeReaderScreen.shortBookName(readerPosition.getBookNumber());
            if (book != null && !book.trim().isEmpty()) position = book.trim() + " " + position;
            position = " · " + position;
        }
        if ("study".equals(route)) {
            return AppText.get(com.ixvitor.bible.R.string.ui_etude_512dd1f) + moduleLabel + position;
        }
        if ("commentary".equals(route)) {
            return AppText.get(com.ixvitor.bible.R.string.ui_commentaire_6c9617a) + moduleLabel + position;
        }
        // Study and commentary labels keep the raw module label, while a bible label is compacted.
        return compactVersionLabel(moduleLabel) + position;
    }

    /**
     * Only the version cached for the last titled module is returned; every other id gives
     * "Bible".
     */
    private String moduleAbbreviation(String moduleId) {
        if (moduleId != null && moduleId.equals(titledModuleId) && titledModuleVersion != null) {
            return titledModuleVersion;
        }
        return "Bible";
    }

    /**
     * Reuses readerPosition's verse only when it is in the same chapter; otherwise verse 1.
     */
    public void updateActiveWorkspaceTabTitle(String displayVersion, String bookName, int chapter) {
        int fallbackVerse = readerPosition != null && readerPosition.getChapter() == chapter
                ? readerPosition.getVerse() : 1;
        updateActiveWorkspaceTabTitle(displayVersion, bookName, chapter, fallbackVerse);
    }

    public void updateActiveWorkspaceTabTitle(String displayVersion, String bookName, int chapter, int verse) {
        if (!"bible".equals(route)) return;
        // The version cache is set before the direct-session check, so moduleAbbreviation benefits
        // from it even in a direct session.
        titledModuleId = readerModuleId;
        titledModuleVersion = displayVersion;
        if (directReaderSession) return;
        WorkspaceStore.Tab active = workspaceStore.activeTab();
        if (active == null || !"bible".equals(active.kind)) return;
        // A blank version or a chapter of 0 or less leaves the label as it is. A blank bookName
        // falls back to the book already in the label.
        if (displayVersion == null || displayVersion.trim().isEmpty() || chapter <= 0) return;
        String book = bookName == null || bookName.trim().isEmpty()
                ? bookNameFromTabLabel(active.label) : bookName;
        String title = bibleTabTitle(displayVersion, book, chapter, verse);
        // An unchanged title skips the store write and the strip refresh.
        if (title.equals(active.label)) return;
        workspaceStore.updateTab(active.id, active.kind, title, active.state);
        refreshWorkspaceTabStrip();
    }

    public void openCommentaryForVerse(VerseRef verse) {
        openCommentaryForVerse(readerModuleId, verse);
    }

    /**
     * A null verse gives feedback only. Otherwise a one-verse range is set up, the commentary
     * panel is chosen, and "bible" becomes the return route.
     */
    public void openCommentaryForVerse(String commentaryModuleId, VerseRef verse) {
        if (verse == null) {
            feedback(AppText.get(com.ixvitor.bible.R.string.ui_choisissez_un_verset_avant_douvrir_un_commentaire_ce5c638));
            return;
        }
        studyModuleId = commentaryModuleId == null ? readerModuleId : commentaryModuleId;
        studyRange = new VerseRange(verse, verse);
        studyWordQuery = null;
        readerPosition = verse;
        activePanel = "commentary";
        studyNoteId = null;
        studyReturnRoute = "bible";
        showRoute("study", false);
    }

    /**
     * The article fields are set on both paths, since the article route reads them either way.
     */
    private void openCommentaryTab(String moduleId, String displayVersion, VerseRef position,
            ReaderState.ArticleIdentity identity, String title, String sourceModuleId,
            String rawHtml, SearchHit hit) {
        // Without an active workspace tab context the article is shown directly instead of in a new tab.
        boolean showDirectly = directReaderSession
                || "study".equals(route) || workspaceStore.activeWorkspace() == null;
        if (!showDirectly) saveActiveWorkspaceSnapshot();
        articleModuleId = moduleId;
        articlePosition = position;
        articleTopic = title;
        articleSourceModuleId = sourceModuleId;
        articleRawHtml = rawHtml;
        articleHit = hit;
        articleIdentity = identity;
        if (showDirectly) {
            showRoute("article", true);
            return;
        }
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        WorkspaceStore.Tab sourceTab = workspaceStore.activeTab();
        WorkspaceStore.Tab returnTab = sourceTab;
        // When opened from a commentary tab, the new tab returns to that tab's own return target.
        // A chain of commentaries therefore leads back to the original tab rather than the
        // previous commentary.
        if ("commentary".equals(sourceTab.kind) && sourceTab.returnTabId != null) {
            WorkspaceStore.Tab explicitReference = workspace.findTab(sourceTab.returnTabId);
            if (explicitReference != null) returnTab = explicitReference;
        }
        // readerPosition is preferred; the article's position is used only when the reader has
        // none.
        VerseRef statePosition = readerPosition == null ? position : readerPosition;
        ReaderState state = new ReaderState("bible", "article",
                readerModuleId, statePosition == null ? null : statePosition.getNumbering(),
                statePosition == null ? 0 : statePosition.getBookNumber(),
                statePosition == null ? 0 : statePosition.getChapter(),
                statePosition == null ? 0 : statePosition.getVerse(), activePanel, null, null, null, identity);
        String label = moduleAbbreviation(readerModuleId)
                + (position == null ? ""
                        : AppText.get(com.ixvitor.bible.R.string.ui_chapitre_16001f3) + position.getChapter())
                + (displayVersion == null || displayVersion.trim().isEmpty() ? "" : " · " + displayVersion.trim());
        WorkspaceStore.Tab created = workspaceStore.addTab("commentary",
                AppText.get(com.ixvitor.bible.R.string.ui_commentaire_6c9617a) + label, state, true);
        // Links the new tab back to returnTab before it is displayed.
        workspaceStore.setReturnTab(created.id, returnTab.id);
        displayWorkspaceTab(created);
    }

    /**
     * Whitelists panel names. Any other value, including null, becomes "overview".
     */
    private String studyPanel(String panel) {
        return "lexicon".equals(panel) || "commentary".equals(panel) || "references".equals(panel)
                || "maps".equals(panel) || "note".equals(panel)
                || "compare".equals(panel)
                || "all".equals(panel)
                || "resources".equals(panel) ? panel : "overview";
    }

    public long navigationGeneration() {
        return renderGeneration.get();
    }

    /**
     * Converts the measured width from pixels to dp. For example, 1080 px at density 2.625 gives
     * 411.
     */
    int contentWidthDp() {
        // Before the content is laid out, fall back to the screen width minus the visible tablet rail.
        if (content != null && content.getWidth() > 0)
            return Math.max(1, Math.round(content.getWidth() / getResources().getDisplayMetrics().density));
        // Until layout has run, 78 dp is subtracted from the screen width while the tablet rail is
        // visible. Both results are at least 1.
        int railWidth = tabletNavigation != null
                && tabletNavigation.getVisibility() == View.VISIBLE ? 78 : 0;
        return Math.max(1, getResources().getConfiguration().screenWidthDp - railWidth);
    }

    /**
     * A matching generation still counts as stale once the activity is finishing or destroyed.
     */
    public boolean isCurrent(long generation) {
        return generation == renderGeneration.get() && !isFinishing() && !isDestroyed();
    }

    /**
     * Re-renders home only when it is the current route; other routes are left alone.
     */
    public void refreshHomeAfterPlanReconciliation() {
        if ("home".equals(route)) {
            showRoute("home", false);
        }
    }

    /**
     * Same home-only re-render as refreshHomeAfterPlanReconciliation.
     */
    public void refreshHomeWidgets() {
        if ("home".equals(route)) {
            showRoute("home", false);
        }
    }

    public BibleServices services() {
        return services;
    }

    public List<WorkspaceStore.Workspace> workspaceWindows() {
        return workspaceStore.workspaces();
    }

    /**
     * The current tab is snapshotted before switching windows. If the selected window has no
     * active tab, the user is asked to name a new window instead.
     */
    public void openWorkspaceFromHome(String workspaceId) {
        saveActiveWorkspaceSnapshot();
        recordWorkspaceOpen(workspaceId);
        workspaceStore.selectWorkspace(workspaceId);
        WorkspaceStore.Tab active = workspaceStore.activeTab();
        if (active == null) promptNewWorkspace();
        else displayWorkspaceTab(active);
    }

    public void createWorkspaceFromHome() {
        promptNewWorkspace();
    }

    /**
     * Delegates to showWorkspacePicker.
     */
    public void openWorkspacePicker() {
        showWorkspacePicker();
    }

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
                                                        EXTRA_OPEN_ACCOUNT, false)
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
   * A null or empty list is ignored. The list is copied, and its first range sets both the study
   * range and the reader position: for [John 3:16, Romans 5:8], studyRange becomes John 3:16.
   * Leftover source links and note id are cleared so the note panel shows only these references.
   */
  public void showStudyNoteReferences(String moduleId, List<VerseRange> ranges) {
    if (ranges == null || ranges.isEmpty()) return;
    studyNoteSourceLinks=null; studyNoteRanges = new ArrayList<>(ranges); studyModuleId = moduleId; studyRange = ranges.get(0); readerPosition = studyRange.getStart(); activePanel = "note"; studyNoteId = null; studyReturnRoute = "bible"; showRoute("study", false);
  }
  String studyNoteId() { return studyNoteId; }
  void setStudyNoteId(String id) { studyNoteId = id; }
  /**
   * queryOrNoteId is always stored as studyNoteId, whichever of the two it is, and only the two
   * word panels keep the previous studyWordQuery.
   */
  void openStudyPage(String value, String queryOrNoteId) { activePanel = studyPanel(value); if (!"resources".equals(activePanel) && !"lexicon".equals(activePanel)) studyWordQuery = null; studyNoteId = queryOrNoteId; showRoute("study", false); }
  /**
   * A null range leaves readerPosition where it was, but studyRange is still set to null.
   */
  void changeStudySelection(String moduleId, VerseRange range, String value) {
    studyWordQuery = null; studyModuleId = moduleId; studyRange = range; studyNoteId = null; if (range != null) readerPosition = range.getStart();
    activePanel = studyPanel(value); showRoute("study", false);
  }

  /**
   * A single verse becomes a one-verse range whose start and end are both ref. A null ref keeps
   * readerPosition and passes a null range to the comparison.
   */
  public void showComparison(VerseRef ref) {
    if (ref != null) readerPosition = ref;
    showComparison(readerModuleId, ref == null ? null : new VerseRange(ref, ref));
  }
  public void showComparison(String baseModuleId, VerseRange range) {
    // Note ranges, source links and note id are cleared so that the compare panel does not carry
    // state from a previously shown study note.
    studyWordQuery=null; studyNoteRanges=null; studyNoteSourceLinks=null; studyRange = range; studyModuleId = baseModuleId; studyNoteId = null;
    activePanel = "compare"; studyReturnRoute = "bible"; showRoute("study", false);
  }
  public void editNote(String noteId, String moduleId, VerseRef ref) {
    editNoteRange(noteId, moduleId, ref == null ? null : new VerseRange(ref, ref));
  }

  /**
   * The current draft is kept when its note id equals noteId. Objects.equals treats two nulls as
   * equal, so a new unsaved note reuses a draft started for a new note. In every other case the
   * draft state is dropped and the registry is asked to restore the draft for noteId.
   */
  private void beginNoteSession(String noteId) {
    if (activeDraftMetadata == null || !Objects.equals(noteId, activeDraftMetadata.getNoteId())) {
      activeDraftId = null;
      activeDraftMetadata = null;
      editorInitialNote = null;
      EditorDraftRegistry.Entry restored = EditorDraftRegistry.restore(this, noteId);
      if (restored != null) {
        activeDraftId = restored.id;
        activeDraftMetadata = restored.metadata;
      }
    }
  }

  public void editNoteRange(String noteId, String moduleId, VerseRange range) {
    beginNoteSession(noteId);
    // Cleared here because only editNote(Note) supplies a preloaded note; with a null value the
    // editor depends on the id and reference fields.
    editorInitialNote = null;
    // Without any target, reopen the reference of the restored draft.
    if (noteId == null && moduleId == null && range == null && activeDraftMetadata != null) {
      moduleId = activeDraftMetadata.getModuleId();
      range = activeDraftMetadata.getRange();
    }
    editorNoteId = noteId; editorModuleId = moduleId; editorRange = range;
    // The position is always the start of the range, or null when there is no range.
    editorPosition = range == null ? null : range.getStart();
    showRoute("editor", true);
  }
  /**
   * A null note falls through to the all-null editNoteRange call, which can reopen the restored
   * draft's reference.
   */
  public void editNote(Note note) {
    if (note == null) { editNote(null, null, null); return; }
    beginNoteSession(note.getId());
    editorInitialNote = note; editorNoteId = note.getId(); editorModuleId = note.getModuleId();
    editorRange = note.getRange(); editorPosition = note.getRef(); showRoute("editor", true);
  }
  public String editorNoteId() { return editorNoteId; }
  public String editorModuleId() { return editorModuleId; }
  public VerseRef editorPosition() { return editorPosition; }
  /**
   * Setting a reference collapses the range to a single verse, so any earlier multi-verse range is
   * lost.
   */
  public void setEditorReference(String moduleId, VerseRef position) {
    editorModuleId = moduleId;
    editorPosition = position;
    editorRange = position == null ? null : new VerseRange(position, position);
  }
  public VerseRange editorRange() {
    // When only a position is known, a one-verse range is built from it on each call. The result
    // is null only when both fields are null.
    return editorRange == null && editorPosition != null ? new VerseRange(editorPosition, editorPosition) : editorRange;
  }
  public Note editorInitialNote() { return editorInitialNote; }
  public void clearEditor() {
    // The registry entry is forgotten before the fields are cleared, because the note id comes
    // from activeDraftMetadata.
    if (activeDraftMetadata != null) EditorDraftRegistry.forget(this, activeDraftMetadata.getNoteId(), activeDraftId);
    editorNoteId = null; editorModuleId = null; editorPosition = null; editorRange = null; editorInitialNote = null;
    activeDraftId = null; activeDraftMetadata = null;
  }
  /**
   * Accepts any MIME type.
   */
  public void openModulePicker() { modulePicker.launch(new String[] { "*/*" }); }
  public void openNotesPicker() { notePicker.launch(new String[] {"text/plain", "text/*"}); }
  public void startImport(Uri uri) {
    if (uri == null) return;
    // Results of superseded import requests are ignored.
    long importGeneration = ++moduleImportRequest; long generation = navigationGeneration();
    incomingModuleShareUri = uri;
    services.execute(() -> services.importJobs().prepare(uri), session -> {
      // The session is dropped when the activity is finishing or destroyed, so no route change is
      // made on a dead activity.
      if (importGeneration != moduleImportRequest || isFinishing() || isDestroyed()) return;
      incomingModuleShareUri = null;
      activeImportSession = session.toString();
      if (isCurrent(generation)) showRoute("modules", true);
      else feedback(AppText.get(com.ixvitor.bible.R.string.ui_limport_est_pret_dans_bibliotheque_404761b));
    }, error -> { if (importGeneration == moduleImportRequest) { incomingModuleShareUri = null; if (isCurrent(generation))
      feedback(message(error, AppText.get(com.ixvitor.bible.R.string.ui_impossible_de_preparer_limport_5c4367e))); }});
  }
  /**
   * A message is shown at once because the copy is prepared in the background.
   */
  public void shareModule(ModuleDescriptor module) {
    if (module == null) return;
    feedback(AppText.get(com.ixvitor.bible.R.string.ui_preparation_du_module_a_partager_f4300da));
    services.execute(() -> {
      // When another install or transfer holds the sync lock, the IOException goes to the error
      // callback. The finally block releases the lock only after tryAcquire succeeded.
      if (!BibleModuleSyncLock.tryAcquire()) throw new IOException(AppText.get(com.ixvitor.bible.R.string.ui_une_installation_ou_un_transfert_de_module_est_en_cours_re_cb7424a));
      try { return ModuleShareFile.prepare(this, services.files(), module); }
      finally { BibleModuleSyncLock.release(); }
    }, copy -> {
      if (isFinishing() || isDestroyed()) return;
      try {
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException, which the catch below turns into a message.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", copy);
        Intent share = new Intent(Intent.ACTION_SEND)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, module.getOriginalFilename());
        // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the
        // content uri.
        share.setClipData(ClipData.newUri(getContentResolver(), module.getOriginalFilename(), uri));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share,
            AppText.get(com.ixvitor.bible.R.string.ui_partager_41bf076) + ModuleName.displayName(module.getOriginalFilename()) + " »"));
      } catch (RuntimeException exception) {
        feedback(message(exception, AppText.get(com.ixvitor.bible.R.string.ui_impossible_douvrir_le_partage_android_ef828cd)));
      }
    }, error -> feedback(message(error, AppText.get(com.ixvitor.bible.R.string.ui_impossible_de_preparer_le_module_a_partager_30f6db2))));
  }

  /**
   * After a successful import the notes screen is opened. There is no generation check, so this
   * navigation happens wherever the user is.
   */
  private void importNotes(Uri uri) {
    services.execute(() -> services.notesExchange().importText(uri, ""), note -> {
      feedback(AppText.get(com.ixvitor.bible.R.string.ui_note_importee_dans_le_carnet_6971076));
      openNotes();
    }, error -> feedback(message(error, AppText.get(com.ixvitor.bible.R.string.ui_impossible_dimporter_la_note_fb62249))));
  }
  /**
   * There is no generation check here either; a successful commit always records the session and
   * shows the modules route.
   */
  public void commitImport(String session, CollisionPolicy policy) {
    services.execute(() -> services.importJobs().commit(session, policy), importId -> {
      activeImportSession = session;
      showRoute("modules", true);
    }, error -> feedback(message(error, AppText.get(com.ixvitor.bible.R.string.ui_impossible_de_lancer_limport_d0c2eb4))));
  }
  public void openLibrary() { openModules(); }
  public void feedback(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
  public void openFocusInterruptionSettings() {
    // The catch covers devices that have no screen for this settings action.
    try { startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)); }
    catch (Exception ignored) { feedback(AppText.get(com.ixvitor.bible.R.string.ui_ouvrez_les_reglages_android_pour_autoriser_ne_pas_deranger_d15feb0)); }
  }
  public void showArticle(String moduleId, VerseRef reference, String topic, String sourceModuleId) {
    openArticle(moduleId, reference, topic, sourceModuleId);
  }
  public String articleRawHtml() { return articleRawHtml; }
  /**
   * Search-hit articles return their stored hit; other articles build a hit from their identity,
   * or return null when there is no identity.
   */
  public SearchHit articleHit() {
    if (articleHit != null) return articleHit;
    return articleIdentity == null ? null : articleIdentity.toSearchHit();
  }
  public void showRawArticle(String moduleId, String html, String topic, VerseRef returnRef, String sourceModuleId) {
    // The snapshot is saved before any article field is overwritten, so it records the state that
    // is being left.
    saveActiveWorkspaceSnapshot();
    articleModuleId = moduleId;
    articlePosition = returnRef;
    articleTopic = topic;
    articleSourceModuleId = sourceModuleId;
    articleRawHtml = html;
    articleHit = null;
    // Raw articles get a topic identity that includes the return reference.
    articleIdentity = ReaderState.ArticleIdentity.topic(moduleId, topic, sourceModuleId, returnRef);
    suppressWorkspaceSnapshot=true;
    showRoute("article", true);
    suppressWorkspaceSnapshot=false;
  }
  public void showCommentaryEntry(String commentaryModuleId, CommentaryEntry entry, String topic, VerseRef reference, String sourceModuleId) {
    // The generation is read before the worker runs, so opening another screen meanwhile makes
    // isCurrent fail and the tab is not opened.
    long generation = renderGeneration.get();
    services.execute(() -> ReaderState.ArticleIdentity.commentaryEntry(
        commentaryModuleId, topic, sourceModuleId, reference, entry),
        identity -> {
          if (!isCurrent(generation)) return;
          openCommentaryTab(commentaryModuleId, topic, reference, identity,
              topic, sourceModuleId, entry.getRawHtml(), null);
        }, error -> { if (isCurrent(generation)) {
          feedback(AppText.get(com.ixvitor.bible.R.string.ui_le_commentaire_complet_na_pas_pu_etre_ouvert_6e98258)); }});
  }

  /**
   * Pairs the looked-up entry with its identity so the worker can return both as one result.
   */
  private static final class SearchArticle {
    final CommentaryEntry entry;
    final ReaderState.ArticleIdentity identity;
    SearchArticle(CommentaryEntry entry, ReaderState.ArticleIdentity identity) {
      this.entry = entry;
      this.identity = identity;
    }
  }

  private void showCommentarySearchHit(
      SearchHit hit, String html, String topic, ReaderState.ArticleIdentity identity) {
    openCommentaryTab(hit.getModuleId(), topic, hit.getRef(), identity, topic, hit.getModuleId(), html, hit);
  }
  public void openSearchHit(SearchHit hit) {
    // Only commentary hits can be opened; null hits and hits of other scopes get a message and no
    // background work.
    if (hit == null || hit.getScope() != SearchScope.COMMENTARY) {
      feedback(AppText.get(com.ixvitor.bible.R.string.ui_resultat_de_commentaire_indisponible_157a592));
      return;
    }
    long generation = renderGeneration.get();
    services.execute(() -> {
      CommentaryEntry entry = services.modules().commentaryEntry(hit);
      // A null entry means the hit no longer resolves, and the success callback reports that the
      // article is unavailable.
      return entry == null ? null : new SearchArticle(entry,
          ReaderState.ArticleIdentity.commentaryHit(hit, hit.getModuleId(), entry.getRawHtml()));
    }, article -> {
      if (!isCurrent(generation)) return;
      if (article == null) {
        feedback(AppText.get(com.ixvitor.bible.R.string.ui_cet_article_nest_plus_disponible_1eff576));
        return;
      }
      // The entry's marker is passed as the topic.
      showCommentarySearchHit(
          hit, article.entry.getRawHtml(), article.entry.getMarker(), article.identity);
    }, error -> { if (isCurrent(generation)) feedback(AppText.get(com.ixvitor.bible.R.string.ui_le_commentaire_complet_na_pas_pu_etre_ouvert_6e98258)); });
  }
  /**
   * Scans every profile item of type "NOTE" in order and returns the payload of the first whose id
   * matches. Null comes back both for an unknown id and for an item without a payload object.
   */
  public void openImportedNote(String id) {
    long generation = navigationGeneration();
    services.execute(() -> {
      for (JSONObject item : services.myBibleProfile().items("NOTE"))
        if (id.equals(item.optString("id"))) return item.optJSONObject("payload");
      return null;
    }, payload -> {
      if (!isCurrent(generation)) return;
      if (payload == null) {
        feedback(AppText.get(com.ixvitor.bible.R.string.ui_cette_note_importee_nexiste_plus_977eb9e));
        return;
      }
      TextView text = BibleUi.text(this, payload.optString("text"), 16, 0xFF111111);
      // Selectable so the user can copy parts of the note text.
      text.setTextIsSelectable(true);
      new BibleDialog.Builder(this)
          .setTitle(payload.optString("title", AppText.get(com.ixvitor.bible.R.string.ui_note_mybible_0407438)))
          .setView(BibleUi.scroll(this, text))
          .setPositiveButton(AppText.get(com.ixvitor.bible.R.string.ui_fermer_5ab4ec6), null).show();
    }, error -> feedback(AppText.get(com.ixvitor.bible.R.string.ui_la_note_importee_na_pas_pu_etre_ouverte_caf82b3)));
  }

  /**
   * The worker loads the note and checks whether any NOTE_LINKS payload has a matching noteId; the
   * two results travel as Object[] {Note, Boolean}. A linked note opens on the study note panel
   * and returns to the current route; an unlinked one opens in the editor.
   */
  public void openNote(String id) {
    long generation = navigationGeneration();
    services.execute(() -> {
      Note note = services.personal().note(id);
      boolean linked = false;
      for (JSONObject item : services.myBibleProfile().items("NOTE_LINKS")) {
        JSONObject payload = item.optJSONObject("payload");
        if (payload != null && id.equals(payload.optString("noteId"))) {
          linked = true;
          break;
        }
      }
      return new Object[] {note, linked};
    }, result -> {
      if (!isCurrent(generation)) return;
      Note note = (Note) result[0];
      if (note == null) {
        feedback(AppText.get(com.ixvitor.bible.R.string.ui_cette_note_nexiste_plus_f8e7a05));
      } else if (Boolean.TRUE.equals(result[1])) {
        studyReturnRoute = route; studyModuleId = note.getModuleId(); studyRange = note.getRange(); studyNoteId = note.getId();
        activePanel = "note"; showRoute("study", false);
      } else editNote(note);
    }, error -> feedback(AppText.get(com.ixvitor.bible.R.string.ui_la_note_na_pas_pu_etre_ouverte_cf98aeb)));
  }
  public void exportNote(String id) { loadNoteDocument(id, false); }
  public void shareNote(String id) { loadNoteDocument(id, true); }

  /**
   * rawText chooses the path: true shares the note as plain text, false offers the document export
   * formats.
   */
  private void loadNoteDocument(String id, boolean rawText) {
    services.execute(() -> services.personal().note(id), note -> {
      if (isFinishing() || isDestroyed()) return;
      if (note == null) feedback(AppText.get(com.ixvitor.bible.R.string.ui_cette_note_nexiste_plus_f8e7a05));
      else if (rawText) shareNoteText(note); else offerNoteDocument(note);
    }, error -> feedback(AppText.get(com.ixvitor.bible.R.string.ui_la_note_na_pas_pu_etre_lue_e2c3fcb)));
  }
  void shareNoteText(Note note) {
    // MyBible-format notes are parsed to their visible text, with book number 0 when the note has
    // no reference. Every other format is shared as its raw content.
    String text = note.getContentFormat() == Note.ContentFormat.MYBIBLE_TEXT
        ? VerseTextParser.parse(note.getRawContent(),
            note.getRef() == null ? 0 : note.getRef().getBookNumber(), java.util.Collections.emptyMap()).getVisibleText()
        : note.getRawContent();
    PlainTextShare.share(this, note.getTitle(), text);
  }
  /**
   * Runs in the background and ignores both the result and any error.
   */
  private void discardNoteExport(String path) {
    services.execute(() -> { services.notesExchange().discardPrepared(path); return null; },
        v -> {}, e -> {});
  }
  private void finishNoteExport(Uri target) {
    // The path is taken and reset before anything else, so a second picker result can never reuse
    // the same prepared file.
    String prepared = pendingExportNotePath; pendingExportNotePath = null;
    // A null target means no document was chosen, and the prepared file is discarded.
    if (prepared == null) return; if (target == null) { discardNoteExport(prepared); return; }
    services.execute(() -> { services.notesExchange().copyPrepared(prepared, target); return null; },
        result -> feedback(AppText.get(com.ixvitor.bible.R.string.ui_note_exportee_4ac378c)),
        error -> feedback(AppText.get(com.ixvitor.bible.R.string.note_export_failed)));
  }
  void offerNoteDocument(Note note) {
    // The chosen index is used directly on values(), so the labels must follow the declaration
    // order of NoteExport.Format.
    NoteExport.Format[] formats = NoteExport.Format.values();
    BibleChoiceSheet.show(this, AppText.get(com.ixvitor.bible.R.string.note_export_format),
        new String[] {"PDF", "DOCX", "TXT"}, -1, index -> {
          NoteExport.Format format = formats[index];
          services.execute(() -> services.notesExchange().prepare(note, format), file -> {
            // When the activity is already gone, the prepared file is discarded instead of being
            // left behind.
            if (isFinishing() || isDestroyed()) { discardNoteExport(file.getAbsolutePath()); return; }
            try {
              // The path is stored before launch so that finishNoteExport can find it. If launch
              // throws, the path is reset and the file discarded.
              pendingExportNotePath = file.getAbsolutePath();
              noteExporter.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                  .addCategory(Intent.CATEGORY_OPENABLE).setType(format.mime).putExtra(Intent.EXTRA_TITLE, file.getName()));
            } catch (RuntimeException error) {
              pendingExportNotePath = null; discardNoteExport(file.getAbsolutePath());
              feedback(AppText.get(com.ixvitor.bible.R.string.note_export_failed));
            }
          }, error -> feedback(AppText.get(com.ixvitor.bible.R.string.note_export_failed)));
        });
  }
  /**
   * Accessors that the screens use to read the article state set by showRawArticle and by the
   * commentary paths.
   */
  public BibleLinkRouter linkRouter() { return linkRouter; }
  public String articleModuleId() { return articleModuleId; }
  public String articleTopic() { return articleTopic; }
  public String articleSourceModuleId() { return articleSourceModuleId; }
  public VerseRef articlePosition() { return articlePosition; }
  public ReaderState.ArticleIdentity articleIdentity() { return articleIdentity; }

    /** Installe la mise à jour demandée par une notification interne de synchronisation, une seule fois. */
    private void handleInstallIntent(Intent intent) {
        // Acts only on intents that InternalIntentToken.isTrusted accepts and that carry the
        // install extra; the flag turns repeat deliveries into no-ops.
        if (intent == null || handledInstallIntent || !InternalIntentToken.isTrusted(this, intent)
                || !intent.getBooleanExtra("install_drive_sync_update", false)) {
            return;
        }
        handledInstallIntent = true;
        // The extra is removed from a copy that replaces the activity intent, so later reads of
        // getIntent() no longer carry the install request.
        Intent consumed = new Intent(intent);
        consumed.removeExtra("install_drive_sync_update");
        setIntent(consumed);
        AppUpdateInstaller.downloadAndInstall(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Cleared before handleInstallIntent(getIntent()) below, so a new intent can start an
        // install even after an earlier one did.
        handledInstallIntent = false;
        tourDeferredForIntent = isExternalTourIntent(intent);
        // An open tour is closed when the new intent should defer it, so the intent's screen is
        // not hidden behind it.
        if (isAppTourShowing() && tourDeferredForIntent) {
            appTourDialog.dismiss();
            appTourDialog = null;
        }
        if (intent != null && InternalIntentToken.isTrusted(this, intent)
                && intent.getBooleanExtra(EXTRA_OPEN_ACCOUNT, false)) {
            String previousRoute = route;
            consumeAccountIntent(intent);
            route = previousRoute;
            showRoute("account", true);
        }
        ArrayList<Uri> incomingDocuments = sharedDocumentUris(intent);
        if (!incomingDocuments.isEmpty()) {
            // New documents are appended to those still pending, skipping duplicates, so a second
            // share merges into the batch already waiting.
            for (Uri document : incomingDocuments) {
                if (!pendingSharedDocuments.contains(document)) {
                    pendingSharedDocuments.add(document);
                }
            }
            showPendingSharedDocuments();
        } else if (isFileShareIntent(intent)) {
            feedback(AppText.get(R.string.ui_ce_partage_ne_contient_pas_de_fichier_utilisez_limport_dan_3e66d44));
        }
        handleInstallIntent(getIntent());
        handleHomeWidgetIntent(intent);
        if (appTourPreferences.shouldShow() && isOrdinaryTourLaunch()) {
            showAppTour(null, false);
        }
    }

    /**
     * Documents Bible reçus par Partager ou Ouvrir avec, sans doublons,
     * limités à ceux que l’application accepte.
     */
    static ArrayList<Uri> sharedDocumentUris(Intent intent) {
        // LinkedHashSet keeps first-seen order and collapses a Uri found in several places, e.g. a
        // SEND whose EXTRA_STREAM and clip data both hold u1 yields one entry.
        LinkedHashSet<Uri> found = new LinkedHashSet<>();
        if (intent == null) {
            return new ArrayList<>();
        }
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)
                && !Intent.ACTION_VIEW.equals(action)) {
            return new ArrayList<>();
        }
        // Any RuntimeException while reading EXTRA_STREAM is ignored, leaving clip data and the
        // data Uri as the remaining sources.
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Parcelable> stream = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (stream != null) {
                    for (Parcelable item : stream) if (item instanceof Uri) found.add((Uri) item);
                }
            } else if (Intent.ACTION_SEND.equals(action)) {
                Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream instanceof Uri) found.add((Uri) stream);
            }
        } catch (RuntimeException ignored) {
        }
        if (intent.getClipData() != null) {
            for (int index = 0; index < intent.getClipData().getItemCount(); index += 1) {
                found.add(intent.getClipData().getItemAt(index).getUri());
            }
        }
        if (intent.getData() != null) found.add(intent.getData());
        // Only Uris that SharedBibleDocument.acceptsExternalUri accepts are returned, so an intent
        // with only unsupported files gives an empty list.
        ArrayList<Uri> supported = new ArrayList<>();
        for (Uri uri : found) {
            if (SharedBibleDocument.acceptsExternalUri(uri)) {
                supported.add(uri);
            }
        }
        return supported;
    }

    /** Premier document reçu, ou null. */
    private Uri sharedDocumentUri(Intent intent) {
        // Same filtering as sharedDocumentUris, keeping only the first accepted Uri.
        ArrayList<Uri> uris = sharedDocumentUris(intent);
        return uris.isEmpty() ? null : uris.get(0);
    }

    /** Nombre de fichiers reçus encore à proposer. */
    public int pendingSharedDocumentCount() {
        return pendingSharedDocuments.size();
    }

    /**
     * Lit les noms d’un lot sur une tâche de fond, puis laisse l’utilisateur
     * choisir quel document importer quand plusieurs archives lui sont
     * parvenues en même temps.
     */
    public void showPendingSharedDocuments() {
        if (pendingSharedDocuments.isEmpty()) {
            return;
        }
        // A single pending file skips the chooser and leaves the queue before its import starts.
        if (pendingSharedDocuments.size() == 1) {
            receiveSharedDocument(pendingSharedDocuments.remove(0));
            return;
        }
        // Copied because the background task reads it off the main thread while the live list may
        // still change.
        ArrayList<Uri> uris = new ArrayList<>(pendingSharedDocuments);
        long generation = navigationGeneration();
        services.execute(() -> {
            String[] names = new String[uris.size()];
            for (int index = 0; index < names.length; index += 1) {
                String name = sharedDisplayName(uris.get(index));
                // A missing or empty display name falls back to the localized label plus the
                // 1-based position, e.g. the third unnamed file gets the suffix 3.
                names[index] = name == null || name.isEmpty() ? AppText.get(R.string.ui_fichier_4ab1f2a) + (index + 1) : name;
            }
            return names;
        }, names -> {
            // The result is dropped if navigation moved on or the queue changed meanwhile, because
            // the names would no longer line up with the indexes.
            if (!isCurrent(generation) || !pendingSharedDocuments.equals(uris)) {
                return;
            }
            BibleChoiceSheet.show(this, AppText.get(R.string.ui_fichiers_recus_c947083)
                    + uris.size(), names, -1, index -> {
                        // remove returns false once that Uri has been taken, so a second tap on
                        // the same entry does not import it twice.
                        if (!pendingSharedDocuments.remove(uris.get(index))) {
                            return;
                        }
                        receiveSharedDocument(uris.get(index));
                    });
        }, error -> feedback(AppText.get(R.string.ui_les_fichiers_recus_nont_pas_pu_etre_lus_reessayez_depuis_m_ea50773)));
    }

    private static boolean isFileShareIntent(Intent intent) {
        return intent != null && (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }

    private void receiveSharedDocument(Uri uri) {
        long request = ++sharedDocumentRequest;
        long generation = navigationGeneration();
        // Held while the archive type is decided; it is cleared for personal archives, on a
        // navigation change and on read errors, and left set when startImport runs.
        incomingModuleShareUri = uri;
        services.execute(() -> {
            String name = sharedDisplayName(uri);
            // A name ending in .user.zip in any case counts as personal without opening the file;
            // otherwise SharedBibleDocument.isPersonalArchive decides.
            return name != null && name.toLowerCase(Locale.ROOT).endsWith(".user.zip")
                    || SharedBibleDocument.isPersonalArchive(this, uri);
        }, personal -> {
            // A newer share or a closing activity makes this result a no-op, and the Uri field is
            // left to the newer request.
            if (request != sharedDocumentRequest || isFinishing() || isDestroyed()) {
                return;
            }
            if (!isCurrent(generation)) {
                incomingModuleShareUri = null;
                return;
            }
            if (personal) {
                incomingModuleShareUri = null;
                startMyBibleImport(uri);
            } else {
                startImport(uri);
            }
        }, error -> {
            if (request != sharedDocumentRequest) {
                return;
            }
            incomingModuleShareUri = null;
            if (isCurrent(generation)) {
                feedback(message(error, AppText.get(R.string.ui_le_fichier_partage_na_pas_pu_etre_lu_a6d213e)));
            }
        });
    }

    private String sharedDisplayName(Uri uri) {
        if (uri == null) {
            return null;
        }
        // file: Uris have no content provider to ask, so the last path segment serves as the name.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Reached when the query returns no row or no name column, or when it throws.
        return uri.getLastPathSegment();
    }

    @Override
    protected void onResume() {
        if (services != null) {
            services.ensureInstalledSearchIndexes(null);
        }
        super.onResume();
        if (!focusMode) {
            AppearanceTheme.apply(this);
        }
        // restored_at defaults to 0, so nothing is rebuilt until a restore is recorded; e.g. a
        // stored 5000 against 0 rebuilds once, then the equal value is skipped.
        long restored = getSharedPreferences("bible-backups", MODE_PRIVATE).getLong("restored_at", 0);
        if (workspaceStore != null && restored > lastBackupRestore) {
            lastBackupRestore = restored;
            applyingRemoteSync = true;
            workspaceStateHandler.removeCallbacks(delayedWorkspaceSnapshot);
            // The reader is exited and the direct-reader state dropped so the rebuild starts from
            // the restored active tab, or from home when there is none.
            try {
                if (activeReaderScreen != null) {
                    activeReaderScreen.onRouteExit();
                    activeReaderScreen = null;
                }
                directReaderSession = false;
                directReaderReturnState = null;
                directReaderJumpTarget = null;
                directReaderHistory.clear();
                readerPosition = null;
                WorkspaceStore.Tab active = workspaceStore.activeTab();
                if (active == null) {
                    showRoute("home", false);
                } else {
                    displayWorkspaceTab(active);
                }
            } finally {
                applyingRemoteSync = false;
            }
        }
        // Consumed once: back on the bible route with a reader, focus mode starts even without the
        // permission, after a message saying so.
        if (focusPendingAfterInterruptionSettings) {
            focusPendingAfterInterruptionSettings = false;
            if (!focusMode && "bible".equals(route) && activeReaderScreen != null) {
                if (!hasFocusInterruptionAccess()) {
                    feedback(AppText.get(R.string.ui_lautorisation_na_pas_ete_activee_le_mode_focus_demarre_san_96adef0));
                }
                activateFocusMode();
            }
        }
        if (updatePrompt == null) {
            updatePrompt = new AppUpdatePrompt(this);
        }
        // The update prompt stays quiet while focus mode or the tour is on screen.
        if (!focusMode && !isAppTourShowing()) {
            updatePrompt.resume();
        }
        if (activeReaderScreen != null && "bible".equals(route)) {
            activeReaderScreen.onHostResume();
        }
        if (focusMode) {
            applyFocusSystemUi(true);
        }
        if (focusMode) {
            NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Silence is applied only when notification policy access has been granted.
            if (notifications != null && notifications.isNotificationPolicyAccessGranted()) {
                applyFocusSilence();
            }
        }
        AppUpdateInstaller.resumeAfterPermission(this);
        NavigationDiagnostics.markScreen(isAppTourShowing() ? AppText.get(R.string.ui_bible_presentation_7f1bb15) : AppText.get(R.string.ui_bible_d5d3215) + route);
        NavigationDiagnostics.showPending(this);
        // Removed before posting so repeated resumes never queue a second tick.
        solarThemeHandler.removeCallbacks(solarThemeTick);
        if (services.appearance().getTheme() == BibleAppearance.Theme.SUNSET) {
            SunsetTheme.refreshKnownPosition(this);
            solarThemeHandler.post(solarThemeTick);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check prevents a second registration; a failed registration leaves the field
        // null, so onStop skips unregistering it.
        if (connectivity != null && syncNetworkCallback == null) {
            syncNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    // Only validated networks trigger discovery, and only while the activity is at
                    // least STARTED when the posted block runs.
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        runOnUiThread(() -> {
                            if (getLifecycle().getCurrentState().isAtLeast(
                                    Lifecycle.State.STARTED)) {
                                beginInitialDiscovery(false);
                            }
                        });
                    }
                }
            };
            try {
                connectivity.registerDefaultNetworkCallback(syncNetworkCallback);
            } catch (RuntimeException ignored) {
                syncNetworkCallback = null;
            }
        }
        beginInitialDiscovery(false);
        WorkManager manager = WorkManager.getInstance(this);
        // All five unique work chains share one observer tied to this lifecycle; observing again
        // on a later start with the same owner and observer adds no duplicate.
        manager.getWorkInfosForUniqueWorkLiveData(BibleSyncWorker.initialWorkName()).observe(this, workspaceSyncObserver);
        manager.getWorkInfosForUniqueWorkLiveData(BibleSyncWorker.foregroundWorkName()).observe(this, workspaceSyncObserver);
        manager.getWorkInfosForUniqueWorkLiveData(BibleSyncWorker.manualWorkName()).observe(this, workspaceSyncObserver);
        manager.getWorkInfosForUniqueWorkLiveData(BibleSyncWorker.backgroundWorkName()).observe(this, workspaceSyncObserver);
        manager.getWorkInfosForUniqueWorkLiveData(BibleSyncWorker.periodicWorkName()).observe(this, workspaceSyncObserver);
    }

    @Override
    protected void onStop() {
        solarThemeHandler.removeCallbacks(solarThemeTick);
        cancelSunsetLocation();
        if (syncNetworkCallback != null) {
            ConnectivityManager connectivity = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                try {
                    connectivity.unregisterNetworkCallback(syncNetworkCallback);
                } catch (RuntimeException ignored) {
                }
            }
            syncNetworkCallback = null;
        }
        // Focus silence is restored when the activity stops, except during a configuration change.
        if (focusMode && !isChangingConfigurations()) {
            restoreFocusSilence();
        }
        super.onStop();
    }

    private void onWorkspaceSyncWorkChanged(List<WorkInfo> infos) {
        // Nothing is applied without a workspace store or while localRecoveryIsCurrent reports
        // true.
        if (infos == null || workspaceStore == null || localRecoveryIsCurrent()) {
            return;
        }
        for (WorkInfo info : infos) {
            String workId = info.getId().toString();
            // An app-open check counts in any finished state, not only on success, provided
            // discovery has started, its id matches the expected one or none is expected, and no
            // pending recovery file exists.
            boolean initialCheck = initialDiscoveryStarted
                    && info.getTags().contains("bible-app-open-check")
                    && info.getState().isFinished()
                    && (expectedInitialWorkId == null || expectedInitialWorkId.equals(workId))
                    && !new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile();
            if ((info.getState() != WorkInfo.State.SUCCEEDED && !initialCheck)
                    || appliedSyncWorkIds.contains(workId)) {
                continue;
            }
            // Marked before processing, so a later delivery skips this work even when it needs no
            // refresh.
            appliedSyncWorkIds.add(workId);
            BibleSyncConfig syncConfig = new BibleSyncConfig(this);
            if (!syncConfig.hasExplicitMode()) {
                BibleSyncWorker.schedule(this);
            }
            boolean changed = info.getOutputData()
                    .getBoolean("workspaces_changed", false);
            // && binds tighter than ||, so mayRefresh is (initialCheck and (blocking or
            // incoming_update)) or refresh_after_sync; e.g. refresh_after_sync alone on a periodic
            // work makes it true.
            boolean mayRefresh = initialCheck
                    && (initialDiscoveryBlocking || info.getOutputData().getBoolean(
                    "incoming_update", false))
                    || info.getOutputData().getBoolean(
                            "refresh_after_sync", false);
            if (!changed && !mayRefresh) {
                continue;
            }
            // -1 marks a missing sequence and never matches, so only output whose sequence equals
            // the store's local mutation sequence counts as current.
            long expectedMutation = info.getOutputData()
                    .getLong("workspace_mutation_sequence", -1);
            boolean currentIncoming = expectedMutation >= 0
                    && expectedMutation == workspaceStore.localMutationSequence();
            applyingRemoteSync = true;
            workspaceStateHandler.removeCallbacks(delayedWorkspaceSnapshot);
            try {
                // Un écran reconstruit n’a pas besoin d’être actualisé ensuite.
                boolean shown = false;
                // A screen is rebuilt only outside a direct-reader session, for a current change,
                // and on home or on the bible route with the bible tab selected.
                if (!directReaderSession && changed && currentIncoming) {
                    if ("home".equals(route)) {
                        showRoute("home", false);
                        shown = true;
                    } else if ("bible".equals(route) && "bible".equals(selectedTab)) {
                        WorkspaceStore.Tab active = workspaceStore.activeTab();
                        if (active == null) {
                            showRoute("home", false);
                        } else {
                            displayWorkspaceTab(active);
                        }
                        shown = true;
                    }
                }
                // When nothing was rebuilt, a refresh runs if nothing changed or the change is
                // current; a non-current change refreshes nothing.
                if (!shown && (!changed || currentIncoming) && mayRefresh) {
                    refreshVisibleBibleData();
                }
            } finally {
                applyingRemoteSync = false;
            }
            // During blocking initial discovery the dialog shows a finalization step until the
            // posted task's callbacks remove the id and update the dialog again.
            if (initialCheck && initialDiscoveryBlocking
                    && info.getTags().contains("bible-app-open-check")
                    && (changed || mayRefresh)) {
                finalizingSyncWorkIds.add(workId);
                if (syncProgressDialog == null) {
                    syncProgressDialog = new BibleSyncProgressDialog(this, syncConfig);
                }
                syncProgressDialog.update(workId,
                        "finalization",
                        AppText.get(R.string.ui_actualisation_de_laffichage_bible_07d203a), -1, false, null,
                        null, null, null);
                // The task returns at once; its callbacks do the cleanup, and the dialog is
                // updated only if the activity is not finishing.
                services.execute(() -> true, ignored -> {
                    finalizingSyncWorkIds.remove(workId);
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    updateSyncProgressDialog(infos);
                }, error -> finalizingSyncWorkIds.remove(workId));
            }
            // Only the first applicable work per delivery is processed; later ones stay unmarked
            // and are considered on a later delivery.
            break;
        }
        // Runs on every delivery that passes the guard, including those where no work was applied.
        updateSyncProgressDialog(infos);
    }

    /**
     * Called with the current work list. At most one item is shown, the first that passes the
     * filters. If none qualifies, any dialog already on screen is left as it is.
     */
    private void updateSyncProgressDialog(List<WorkInfo> infos) {
        BibleSyncConfig sync = new BibleSyncConfig(BibleActivity.this);
        // Pick the first work item whose progress should be shown.
        WorkInfo displayed = null;
        for (WorkInfo candidate : infos) {
            String candidateId = candidate.getId().toString();
            if (isSyncProgressDismissed(candidateId)
                || finalizingSyncWorkIds.contains(candidateId)) continue;
            // Work counts as an app-open check if it carries the tag or sets the flag in either
            // its output or its progress data.
            if (candidate.getTags().contains("bible-app-open-check")
                || candidate.getOutputData()
                    .getBoolean("app_open_check", false)
                || candidate.getProgress()
                    .getBoolean("app_open_check", false)) {
                // Finished work reports its values in output data, and unfinished work reports
                // them in progress data.
                Data state = candidate.getState().isFinished()
                    ? candidate.getOutputData() : candidate.getProgress();
                boolean fastCheck = candidate.getTags()
                    .contains("bible-app-open-fast-check");
                boolean verified = false;
                // Only fast-check work tries to confirm the local installation. An IOException
                // from the account lookup or the readiness check leaves verified false.
                if (fastCheck) {
                    try {
                        verified = VerifiedSyncInstallation.ready(
                            BibleActivity.this, driveAuth.accountId());
                    } catch (IOException ignored) {
                    }
                }
                // A verified install with no incoming update needs no dialog. If that work has
                // finished, discovery is completed and the id is marked as handled so later scans
                // skip it.
                if (verified
                    && !state.getBoolean("incoming_update", false)
                    && candidate.getState() != WorkInfo.State.FAILED
                    && candidate.getState() != WorkInfo.State.CANCELLED) {
                    if (candidate.getState().isFinished()) {
                        if (getApplication() instanceof BibleSyncApplication) {
                            ((BibleSyncApplication) getApplication())
                                .finishInitialDiscovery(candidateId);
                        }
                        finishSyncProgress(candidateId);
                    }
                    continue;
                }
                // The workspace is saved before the dialog takes over the screen. This happens
                // only if no blocking dialog is already up.
                if (verified && !initialDiscoveryBlocking) {
                    saveActiveWorkspaceSnapshot();
                }
                // If sync cannot start and no recovery file is pending, the check is shown only if
                // its dialog is already open.
                if (!BibleSyncWorker.canStartSync(BibleActivity.this)
                    && !new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()
                    && (syncProgressDialog == null
                        || !candidateId.equals(
                            syncProgressDialog.workId()))) continue;
                // Queued or blocked work that cannot start is never shown. If it is the expected
                // initial check, discovery is deferred so it can be started again later.
                if (!BibleSyncWorker.canStartSync(BibleActivity.this)
                    && !candidate.getState().isFinished()
                    && candidate.getState() != WorkInfo.State.RUNNING
                    && !new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
                    if (candidateId.equals(expectedInitialWorkId)) {
                        deferInitialDiscovery(candidateId);
                    }
                    continue;
                }
                if (expectedInitialWorkId != null
                    && !candidateId.equals(expectedInitialWorkId)) {
                    continue;
                }
                // Only the exception matters here. Without an account id, the check is not shown.
                try {
                    driveAuth.accountId();
                } catch (IOException ignored) {
                    continue;
                }
                initialDiscoveryBlocking = true;
                displayed = candidate;
                break;
            }
            // Once an app-open check blocks the screen, ordinary sync items are skipped in this
            // and later scans.
            if (initialDiscoveryBlocking) continue;
            // Succeeded or cancelled ordinary work has nothing left to report, so it is marked as
            // handled and skipped.
            if (candidate.getState() == WorkInfo.State.SUCCEEDED
                || candidate.getState() == WorkInfo.State.CANCELLED) {
                finishSyncProgress(candidateId);
                continue;
            }
            // Failed work reports its flags in output data, and other states report them in
            // progress data.
            Data display = candidate.getState() == WorkInfo.State.FAILED
                ? candidate.getOutputData()
                : candidate.getProgress();
            boolean announce = display.getBoolean(
                "announce_sync_progress", false);
            boolean incomingUpdate = display.getBoolean(
                "incoming_update", false);
            boolean activeWork = candidate.getState() == WorkInfo.State.ENQUEUED
                || candidate.getState() == WorkInfo.State.BLOCKED
                || candidate.getState() == WorkInfo.State.RUNNING;
            // Unannounced work is only kept while it is active and already on screen.
            if ((!announce || !incomingUpdate)
                && !(activeWork
                    && syncProgressDialog != null
                    && candidateId.equals(
                        syncProgressDialog.workId()))) continue;
            displayed = candidate;
            break;
        }
        if (displayed == null) {
            return;
        }
        String workId = displayed.getId().toString();
        // A new dialog is created when the shown work id changes. The old dialog is dismissed
        // first, so only one is ever open.
        if (syncProgressDialog == null
            || !workId.equals(syncProgressDialog.workId())) {
            if (syncProgressDialog != null) syncProgressDialog.dismiss();
            syncProgressDialog = new BibleSyncProgressDialog(
                BibleActivity.this, sync);
        }
        boolean succeeded = displayed.getState() == WorkInfo.State.SUCCEEDED;
        boolean failed = displayed.getState() == WorkInfo.State.FAILED
            || displayed.getState() == WorkInfo.State.CANCELLED;
        Data progress = displayed.getProgress();
        Data output = displayed.getOutputData();
        // Finished work (succeeded, failed or cancelled) takes stage and detail from output data.
        // Running work takes them from progress data.
        String stage = succeeded || failed ? output.getString("sync_stage")
            : progress.getString("sync_stage");
        String detail = succeeded || failed
            ? output.getString("sync_detail")
            : progress.getString("sync_detail");
        // The fallback detail depends on state: a success message when the work succeeded,
        // otherwise a waiting-for-network message.
        if (detail == null) {
            detail = succeeded
                ? AppText.get(R.string.ui_toutes_les_donnees_selectionnees_sont_actualisees_c22b65a)
                : AppText.get(R.string.ui_recherche_de_donnees_bible_attente_dun_reseau_autorise_72eafa6);
        }
        String error = failed ? output.getString("error") : null;
        // Failed or cancelled work always gets an error text, so the dialog can show the failure
        // state even when the worker gave none.
        if (failed && error == null) {
            error = AppText.get(R.string.ui_verification_interrompue_reessayez_pour_decider_la_restaur_124addc);
        }
        // Success forces 100. Otherwise the progress value is used, or -1 when the worker reported
        // none.
        int percent = succeeded ? 100 : progress.getInt(
            "sync_percent", -1);
        boolean openRecheck = displayed.getTags().contains(
            "bible-app-open-check");
        boolean reauthorizeRecovery = output.getBoolean(
            "reauthorize_drive", false);
        // The three callbacks close, retry and close again. Each captures workId, so each acts on
        // this work even if another dialog replaces this one later.
        syncProgressDialog.update(
            workId, stage, detail, percent,
            succeeded, error,
            () -> finishSyncProgress(workId),
            () -> {
                // A pending local recovery takes precedence on retry. The barrier is shown,
                // recovery is rerun, and the dialog is not finished.
                if (new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
                    showLocalRecoveryBarrier(null);
                    retryLocalRecovery();
                    return;
                }
                finishSyncProgress(workId);
                // A retry restarts whatever failed. A Drive reauthorization opens account settings
                // and asks for authorization, an app-open check restarts discovery as blocking,
                // and any other work is simply re-enqueued.
                if (reauthorizeRecovery) {
                    openAccountSettings();
                    if (accountScreen != null) {
                        accountScreen.requestAuthorization();
                    }
                } else if (openRecheck) {
                    beginInitialDiscovery(true);
                } else {
                    BibleSyncWorker.enqueueNow(BibleActivity.this);
                }
            },
            () -> finishSyncProgress(workId));
    }

    /**
     * Also resets the local discovery flags so a later scan can show a different check. Passing
     * null dismisses whatever dialog is open, and an id dismisses only that work's dialog.
     */
    private void deferInitialDiscovery(String workId) {
        if (getApplication() instanceof BibleSyncApplication) {
            ((BibleSyncApplication) getApplication()).deferInitialDiscovery(workId);
        }
        initialDiscoveryStarted = false;
        initialDiscoveryBlocking = false;
        expectedInitialWorkId = null;
        if (syncProgressDialog != null
            && (workId == null
                || workId.equals(syncProgressDialog.workId()))) {
            syncProgressDialog.dismiss();
            syncProgressDialog = null;
        }
    }

    /**
     * The stored ids are loaded only while the in-memory set is empty. After the first add, the
     * memory copy is the only source read.
     */
    private boolean isSyncProgressDismissed(String workId) {
        if (dismissedSyncProgressWorkIds.isEmpty()) {
            Set<String> stored = getSharedPreferences("bible-sync-ui-v1", MODE_PRIVATE)
                .getStringSet("dismissed_incoming_work_ids", null);
            if (stored != null) dismissedSyncProgressWorkIds.addAll(stored);
        }
        return dismissedSyncProgressWorkIds.contains(workId);
    }

    /**
     * While a recovery file is pending, the barrier is shown and the id is not recorded. The
     * dialog stays up.
     */
    private void finishSyncProgress(String workId) {
        if (new File(getFilesDir(), "bible-sync-recovery/pending.json").isFile()) {
            showLocalRecoveryBarrier(null);
            return;
        }
        dismissedSyncProgressWorkIds.add(workId);
        // Keep only the most recent dismissed work ids.
        while (dismissedSyncProgressWorkIds.size() > 32) {
            Iterator<String> oldest = dismissedSyncProgressWorkIds.iterator();
            oldest.next();
            oldest.remove();
        }
        // A fresh HashSet copy is written, and apply saves it asynchronously.
        getSharedPreferences("bible-sync-ui-v1", MODE_PRIVATE).edit()
            .putStringSet("dismissed_incoming_work_ids",
                new HashSet<>(dismissedSyncProgressWorkIds))
            .apply();
        // Ids other than the shown dialog's are recorded but close nothing.
        if (syncProgressDialog == null
            || !workId.equals(syncProgressDialog.workId())) return;
        // Discovery is reported finished only when the closed dialog was blocking for an app-open
        // check.
        if (initialDiscoveryBlocking
            && getApplication() instanceof BibleSyncApplication) {
            ((BibleSyncApplication) getApplication()).finishInitialDiscovery(workId);
        }
        initialDiscoveryBlocking = false;
        syncProgressDialog.dismiss();
        syncProgressDialog = null;
    }

    /**
     * Refreshes only the screen currently in front, checked in priority order. Devotional,
     * account, study and direct-reader screens each return early. Home, notes and modules are
     * rebuilt through showRoute, and the reader and memorization screens refresh in place.
     */
    private void refreshVisibleBibleData() {
        if (activeDevotionalScreen != null) {
            activeDevotionalScreen.refreshSyncedData();
            return;
        }
        if ("account".equals(route)) {
            if (accountScreen != null) accountScreen.refreshProfile();
            return;
        }
        if ("study".equals(route) && activeStudyPanel != null) {
            activeStudyPanel.refreshSyncedData();
            return;
        }
        // In a direct reader session, only the reader on the bible route is refreshed. Every other
        // route is left alone.
        if (directReaderSession) {
            if (activeReaderScreen != null && "bible".equals(route)) {
                activeReaderScreen.refreshSyncedData();
            }
            return;
        }
        if ("home".equals(route)) {
            showRoute("home", false);
        } else if ("bible".equals(route)
                && "bible".equals(selectedTab)
                && activeReaderScreen != null) {
            activeReaderScreen.refreshSyncedData();
        } else if ("notes".equals(route)
                || "modules".equals(route)) {
            showRoute(route, true);
        } else if ("memorization".equals(route)
                && activeMemorizationScreen != null) {
            activeMemorizationScreen.reloadWhenIdle();
        }
    }

    /**
     * Child screens get onHostPause before the snapshot is taken, so their latest state is
     * included in it. The queued delayed snapshot is dropped because an immediate save follows,
     * and the store is then flushed.
     */
    @Override
    protected void onPause() {
        if (updatePrompt != null) updatePrompt.pause();
        // An in-progress focus transition is cancelled and cleared, so it cannot run while the
        // activity is paused.
        if (focusTransition != null) {
            focusTransition.cancel();
            focusTransition = null;
        }
        if (activeDevotionalScreen != null) {
            activeDevotionalScreen.onHostPause();
            saveActiveWorkspaceSnapshot();
        }
        if (activeStudyPanel != null) activeStudyPanel.onHostPause();
        workspaceStateHandler.removeCallbacks(delayedWorkspaceSnapshot);
        if (activeReaderScreen != null) {
            activeReaderScreen.onHostPause();
        }
        saveActiveWorkspaceSnapshot();
        if (workspaceStore != null) workspaceStore.flushAsync();
        super.onPause();
    }

    /**
     * The workspace is saved and flushed first. The remaining fields are then written under fixed
     * keys, and null strings are stored as they are.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (isAppTourShowing()) outState.putBundle("app_tour",
            appTourDialog.progressState());
        outState.putBoolean("tour_deferred_for_intent",
            tourDeferredForIntent);
        saveActiveWorkspaceSnapshot();
        if (workspaceStore != null) workspaceStore.flushAsync();
        outState.putBoolean("bible_focus_mode", focusMode);
        if (focusMode && (focusPinnedNightMode == AppCompatDelegate.MODE_NIGHT_YES
                || focusPinnedNightMode == AppCompatDelegate.MODE_NIGHT_NO)) {
            outState.putInt("bible_focus_ui_night_mode", focusPinnedNightMode);
        }
        outState.putSerializable("general_bible_search_state", generalBibleSearchState);
        outState.putBoolean("general_search_bible_mode",
            generalSearchBibleMode);
        outState.putString("selected_tab", selectedTab);
        outState.putString("devotional_return_route",
            devotionalReturnRoute);
        outState.putString("devotional_return_window",
            devotionalReturnWorkspaceId);
        outState.putBoolean("direct_reader_session",
            directReaderSession);
        if (directReaderReturnState != null) {
            outState.putSerializable("direct_reader_return_state",
                directReaderReturnState);
        }
        if (directReaderSession) {
            outState.putSerializable("direct_reader_history",
                new ArrayList<>(directReaderHistory));
        }
        // The jump target is split into numbering name, book, chapter and verse, because VerseRef
        // is stored field by field here rather than as one value.
        VerseRef jump = directReaderJumpTarget;
        if (jump != null) {
            outState.putString("direct_jump_numbering",
                jump.getNumbering().name());
            outState.putInt("direct_jump_book", jump.getBookNumber());
            outState.putInt("direct_jump_chapter", jump.getChapter());
            outState.putInt("direct_jump_verse", jump.getVerse());
        }
        outState.putString("memory_card_id", activeMemorizationCardId);
        // A live memorization screen supplies fresh state. Otherwise the last saved session bundle
        // is kept, and nothing is written if both are null.
        Bundle memoryState = activeMemorizationScreen == null
            ? memorySessionBundle
            : activeMemorizationScreen.saveState();
        if (memoryState != null) outState.putBundle("memory_session", memoryState);
        outState.putSerializable(STATE_KEY, currentState());
        // Only the ids of the active workspace and tab are saved. Their content lives in the
        // workspace store.
        WorkspaceStore.Workspace activeWindow = workspaceStore.activeWorkspace();
        WorkspaceStore.Tab activeTabState = workspaceStore.activeTab();
        if (activeWindow != null) {
            outState.putString("workspace_id", activeWindow.id);
        }
        if (activeTabState != null) {
            outState.putString("workspace_tab_id", activeTabState.id);
        }
        outState.putString("workspace_route", route);
        // The notes state is refreshed only when notes is the current route. Otherwise the last
        // cached bundle is written.
        if (activeNotesScreen != null && "notes".equals(route)) {
            notesUiState = activeNotesScreen.saveUiState();
        }
        if (notesUiState != null) {
            outState.putBundle("notes_ui_state", notesUiState);
        }
        outState.putString("pending_export_note_path", pendingExportNotePath);
        outState.putString("study_module_id", studyModuleId);
        outState.putString("study_word_query", studyWordQuery);
        outState.putString("study_note_id", studyNoteId);
        outState.putString("study_note_source_links",
            studyNoteSourceLinks);
        // The range is stored as one numbering for the whole range plus the book, chapter and
        // verse of both ends.
        VerseRange range = studyRange;
        if (range != null) {
            VerseRef start = range.getStart();
            VerseRef end = range.getEnd();
            outState.putString("study_numbering", start.getNumbering().name());
            outState.putInt("study_book", start.getBookNumber());
            outState.putInt("study_chapter", start.getChapter());
            outState.putInt("study_verse", start.getVerse());
            outState.putInt("study_end_book", end.getBookNumber());
            outState.putInt("study_end_chapter", end.getChapter());
            outState.putInt("study_end_verse", end.getVerse());
        }
        // Only each range's start chapter and verse are kept. For example, ranges starting at 3:16
        // and 5:1 are stored as [3, 16, 5, 1], and an empty or null list writes nothing.
        if (studyNoteRanges != null && !studyNoteRanges.isEmpty()) {
            // Stored as chapter/verse pairs of each range start.
            int[] verses = new int[studyNoteRanges.size() * 2];
            for (int i = 0; i < studyNoteRanges.size(); i++) {
                verses[i * 2] = studyNoteRanges.get(i).getStart().getChapter();
                verses[i * 2 + 1] = studyNoteRanges.get(i).getStart().getVerse();
            }
            outState.putIntArray("study_note_verses", verses);
        }
        if (themeReaderReturn != null) {
            // A copy is stored, so later changes to the field do not alter the saved bundle.
            outState.putBundle("theme_reader_return",
                new Bundle(themeReaderReturn));
        }
        outState.putString("study_return_route", studyReturnRoute);
        if (studyReaderReturnPosition != null) {
            outState.putBundle("study_reader_return",
                studyReaderReturnPosition.save());
        }
        if (editorReaderReturnPosition != null) {
            outState.putBundle("editor_reader_return",
                editorReaderReturnPosition.save());
        }
        outState.putString("active_reading_plan_abbreviation", activeReadingPlanAbbreviation);
        outState.putBoolean("account_opened_from_sync", accountOpenedFromSync);
        outState.putString("route_before_account", routeBeforeAccount);
        if (myBibleImportUri != null) {
            outState.putString("mybible_import_uri",
                myBibleImportUri.toString());
        }
        // URIs are stored as strings in a list. An empty list is still written when nothing is
        // pending.
        ArrayList<String> sharedDocuments = new ArrayList<>();
        for (Uri uri : pendingSharedDocuments) {
            sharedDocuments.add(uri.toString());
        }
        outState.putStringArrayList("pending_shared_documents",
            sharedDocuments);
        if (incomingModuleShareUri != null) {
            outState.putString("incoming_module_share_uri",
                incomingModuleShareUri.toString());
        }
        outState.putString("route_before_mybible_import",
            routeBeforeMyBibleImport);
        // The superclass call comes last, after every custom key has been added.
        super.onSaveInstanceState(outState);
    }

    /**
     * Back handling in strict priority order, where the first matching branch wins; nested screens
     * get first refusal through handleBack or handleSelectionBack returning true when they
     * consumed the press. When nothing applies (home tab, home route, no focus mode), the back
     * callback is disabled so the system back behaviour takes over.
     */
    private void unwindBibleRoute()
    {
        if (ROUTE_SEARCH.equals(route) && activeSearchScreen != null && activeSearchScreen.handleSelectionBack())
        {
            return;
        }
        // In focus mode the editor goes straight back to the reader, carrying the editor's own
        // return position if one was recorded and otherwise the study return position; the pending
        // value is set before showRoute is called.
        if (focusMode && ROUTE_EDITOR.equals(route))
        {
            pendingStudyReaderReturnPosition = editorReaderReturnPosition != null ? editorReaderReturnPosition : studyReaderReturnPosition;
            showRoute(TAB_BIBLE, false);
            return;
        }
        if (ROUTE_MEMORIZATION.equals(route))
        {
            // A memorization screen that is missing or did not consume the press drops the open
            // card id and falls back to the notes tab.
            if (activeMemorizationScreen == null || !activeMemorizationScreen.handleBack())
            {
                activeMemorizationCardId = null;
                showRoute(TAB_NOTES, false);
            }
            return;
        }
        if (ROUTE_BIBLE_SEARCH.equals(route))
        {
            if (activeBibleSearchScreen != null && activeBibleSearchScreen.handleBack())
            {
                return;
            }
            returnFromBibleSearchTab();
            return;
        }
        // A direct reader session first tries to step back through earlier direct readings, and
        // only leaves the reader when there are none.
        if (directReaderSession && TAB_BIBLE.equals(route))
        {
            if (returnToPreviousDirectReading())
            {
                return;
            }
            // Go back to the route that was shown before the direct reader opened.
            String target = directReaderReturnState == null ? TAB_HOME : directReaderReturnState.getRoute();
            // The return route is read from directReaderReturnState before the direct reader
            // context is released.
            releaseDirectReaderContext();
            // A null target or a target of the Bible tab becomes home, so leaving a direct reader
            // opened from the reader does not reopen the reader; the second showRoute argument is
            // true only for secondary routes.
            if (target == null || TAB_BIBLE.equals(target)) target = TAB_HOME;
            showRoute(target, !isMainTab(target));
            return;
        }
        if (directReaderSession && (ROUTE_ARTICLE.equals(route) || ROUTE_LEXICON.equals(route)
                || ROUTE_MAPS.equals(route)))
        {
            // Resources opened from a direct reader return to that reader.
            showRoute(TAB_BIBLE, false);
            return;
        }
        // A reminder always returns to its reading plan, which is itself a secondary route, hence
        // true.
        if (ROUTE_READING_REMINDER.equals(route))
        {
            showRoute(ROUTE_READING_PLAN, true);
            return;
        }
        if (ROUTE_READING_PLAN.equals(route))
        {
            activeReadingPlanAbbreviation = null;
            showRoute(TAB_HOME, false);
            return;
        }
        if (ROUTE_MYBIBLE_IMPORT.equals(route))
        {
            // The target is captured before the import fields are cleared; an empty target or the
            // import route itself falls back to selectedTab, which prevents returning into the
            // import again.
            String target = routeBeforeMyBibleImport;
            myBibleImportUri = null;
            routeBeforeMyBibleImport = null;
            if (target == null || target.isEmpty() || ROUTE_MYBIBLE_IMPORT.equals(target))
            {
                target = selectedTab;
            }
            showRoute(target, !isMainTab(target));
            return;
        }
        if (ROUTE_ACCOUNT.equals(route))
        {
            // When the account screen was opened for sync, back finishes the whole activity
            // instead of returning to a route.
            if (accountOpenedFromSync)
            {
                accountOpenedFromSync = false;
                finish();
                return;
            }
            String target = routeBeforeAccount;
            // Without a recorded previous route this branch falls through, and since the account
            // route is not a main tab, the later isMainTab check sends back to selectedTab.
            if (target != null && !target.isEmpty())
            {
                routeBeforeAccount = null;
                showRoute(target, true);
                return;
            }
        }
        if (ROUTE_DEVOTIONAL.equals(route))
        {
            leaveDevotional();
            return;
        }
        if (TAB_STUDY.equals(route))
        {
            if (activeStudyPanel != null && activeStudyPanel.handleBack()) return;
            leaveStudy();
            return;
        }
        if (TAB_NOTES.equals(route) && activeNotesScreen != null && activeNotesScreen.handleBack())
        {
            return;
        }
        // Outside the study tab, an article returns according to the kind of the active workspace
        // tab; other kinds fall through to the generic handling below.
        if (ROUTE_ARTICLE.equals(route) && !TAB_STUDY.equals(selectedTab))
        {
            // Articles opened from a resource tab return to that tab's own screen.
            WorkspaceStore.Tab activeTab = workspaceStore.activeTab();
            if (activeTab != null && ROUTE_LEXICON.equals(activeTab.kind))
            {
                showRoute(ROUTE_LEXICON, true);
                return;
            }
            if (activeTab != null && ROUTE_MAPS.equals(activeTab.kind))
            {
                showRoute(ROUTE_MAPS, true);
                return;
            }
            if (activeTab != null && ROUTE_COMMENTARY.equals(activeTab.kind))
            {
                WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
                if (workspace == null)
                {
                    showRoute(TAB_HOME, false);
                    return;
                }
                // The reader tab is looked up by the commentary tab's returnTabId (for example a
                // commentary tab opened from a specific Bible tab returns to it), but only when
                // the workspace has an active tab id.
                WorkspaceStore.Tab readerTab = workspace.activeTabId == null ? null
                        : workspace.findTab(activeTab.returnTabId);
                if (readerTab == null)
                {
                    for (WorkspaceStore.Tab tab : workspace.tabs)
                    {
                        if (TAB_BIBLE.equals(tab.kind))
                        {
                            readerTab = tab;
                            break;
                        }
                    }
                }
                // If no Bible tab exists at all, a new one is created at the current reader module
                // and position.
                if (readerTab == null)
                {
                    ReaderState readerState = workspaceState(TAB_BIBLE, TAB_BIBLE, readerModuleId,
                            readerPosition, null, null);
                    readerTab = workspaceStore.addTab(TAB_BIBLE, nextTabLabel(TAB_BIBLE), readerState, true);
                }
                displayWorkspaceTab(readerTab);
                return;
            }
        }
        // Lexicon and maps return to the first Bible tab in the active workspace; with none,
        // control falls through to the non-main-route fallback.
        if (ROUTE_LEXICON.equals(route) || ROUTE_MAPS.equals(route))
        {
            WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
            WorkspaceStore.Tab readerTab = null;
            if (workspace != null)
            {
                for (WorkspaceStore.Tab tab : workspace.tabs)
                {
                    if (TAB_BIBLE.equals(tab.kind))
                    {
                        readerTab = tab;
                        break;
                    }
                }
            }
            if (readerTab != null)
            {
                displayWorkspaceTab(readerTab);
                return;
            }
        }
        // Any remaining secondary route returns to the main tab underneath it.
        if (!isMainTab(route))
        {
            showRoute(selectedTab, false);
            return;
        }
        // In focus mode the main-tab level sends back to the reader rather than walking towards
        // home.
        if (focusMode)
        {
            showRoute(TAB_BIBLE, false);
            return;
        }
        if (!TAB_HOME.equals(selectedTab))
        {
            selectTab(TAB_HOME);
            return;
        }
        // Reached only on the home tab with the home route and focus mode off, the same case
        // updateRouteBackCallback disables.
        routeBackCallback.setEnabled(false);
    }

    /**
     * Leaves the Bible search tab for a reader tab, saving the current workspace snapshot first so
     * the search tab's state is stored before the switch. The return tab is preferred as follows:
     * the active tab's returnTabId if it is a Bible tab, then the first Bible tab, then a new tab
     * named "Bible" at the current reader position.
     */
    private void returnFromBibleSearchTab()
    {
        saveActiveWorkspaceSnapshot();
        // Unlike the article path in unwindBibleRoute, a null workspaceStore is tolerated here and
        // leads home.
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        WorkspaceStore.Tab returnTab = null;
        if (workspace == null)
        {
            showRoute(TAB_HOME, false);
            return;
        }
        WorkspaceStore.Tab activeTab = workspaceStore.activeTab();
        if (activeTab != null) returnTab = workspace.findTab(activeTab.returnTabId);
        if (returnTab == null || !TAB_BIBLE.equals(returnTab.kind))
        {
            returnTab = null;
            for (WorkspaceStore.Tab tab : workspace.tabs)
            {
                if (TAB_BIBLE.equals(tab.kind))
                {
                    returnTab = tab;
                    break;
                }
            }
        }
        if (returnTab == null)
        {
            ReaderState readerState = workspaceState(TAB_BIBLE, TAB_BIBLE, readerModuleId,
                    readerPosition, null, null);
            returnTab = workspaceStore.addTab(TAB_BIBLE, "Bible", readerState, true);
        }
        // The else branch is reached only if addTab returns null.
        if (returnTab != null) displayWorkspaceTab(returnTab);
        else showRoute(TAB_HOME, false);
    }

    private void updateRouteBackCallback()
    {
        if (routeBackCallback != null)
        {
            // Enabled exactly when unwindBibleRoute has a step to take; for example home tab with
            // home route and focus mode off gives false, while the notes tab on its own route
            // gives true because it can step back to home.
            routeBackCallback.setEnabled(focusMode || !isMainTab(route)
                    || !TAB_HOME.equals(selectedTab));
        }
    }

    /**
     * A devotional route on screen hands over its own snapshot. Otherwise a null reader position
     * is written as null numbering and zero book, chapter and verse, which restore treats as no
     * position. The reader scroll comes from currentReaderScrollOffset, not the readerScrollY
     * field.
     */
    private ReaderState currentState()
    {
        if (activeDevotionalScreen != null && ROUTE_DEVOTIONAL.equals(route))
        {
            return activeDevotionalScreen.snapshot();
        }
        return new ReaderState(
                selectedTab,
                route,
                readerModuleId,
                readerPosition == null ? null : readerPosition.getNumbering(),
                readerPosition == null ? 0 : readerPosition.getBookNumber(),
                readerPosition == null ? 0 : readerPosition.getChapter(),
                readerPosition == null ? 0 : readerPosition.getVerse(),
                activePanel,
                activeImportSession,
                activeDraftId,
                activeDraftMetadata,
                articleIdentity,
                parallelEnabled,
                parallelModuleId,
                parallelOrientation,
                currentReaderScrollOffset(),
                parallelScrollY,
                tabletParallelPanes,
                parallelSyncEnabled,
                tabletColumnRatio,
                tabletRowRatio,
                tabletPanelLayoutMode,
                null,
                tabletSplitRatios);
    }

    /**
     * Kept as a named entry point that only delegates to the workspace snapshot save.
     */
    private void updateSavedState()
    {
        saveActiveWorkspaceSnapshot();
    }

    /**
     * Null is ignored. A saved selected tab that is not a main tab is dropped and the current one
     * kept, and a null route defaults to selectedTab.
     */
    private void restore(ReaderState state)
    {
        if (state == null) return;
        if (isMainTab(state.getSelectedTab())) selectedTab = state.getSelectedTab();
        route = state.getRoute() == null ? selectedTab : state.getRoute();
        readerModuleId = state.getModuleId();
        activePanel = state.getPanel();
        activeImportSession = state.getImportSessionId();
        activeDraftId = state.getDraftId();
        activeDraftMetadata = state.getDraftMetadata();
        articleIdentity = state.getArticleIdentity();
        parallelEnabled = state.isParallelEnabled();
        parallelModuleId = state.getParallelModuleId();
        parallelOrientation = state.getParallelOrientation();
        parallelSyncEnabled = state.isParallelSyncEnabled();
        tabletColumnRatio = state.getTabletColumnRatio();
        tabletRowRatio = state.getTabletRowRatio();
        tabletSplitRatios = new HashMap<>(state.getTabletSplitRatios());
        tabletPanelLayoutMode = state.getTabletPanelLayoutMode();
        tabletParallelPanes = new ArrayList<>(state.getTabletPanes());
        readerScrollY = state.getReaderScrollY();
        parallelScrollY = state.getParallelScrollY();
        // Article fields are rebuilt only when an identity was saved; otherwise they keep their
        // previous values. The raw HTML is not part of the identity and is cleared.
        if (articleIdentity != null)
        {
            articleModuleId = articleIdentity.getModuleId();
            articlePosition = articleIdentity.getPosition();
            articleTopic = articleIdentity.getTopic();
            articleSourceModuleId = articleIdentity.getSourceModuleId();
            articleRawHtml = null;
            articleHit = articleIdentity.toSearchHit();
        }
        // Editor fields are restored from draft metadata only when the editor route is being
        // restored; editorPosition is the start of the saved range, or null without one.
        if (ROUTE_EDITOR.equals(route) && activeDraftMetadata != null)
        {
            editorNoteId = activeDraftMetadata.getNoteId();
            editorModuleId = activeDraftMetadata.getModuleId();
            editorRange = activeDraftMetadata.getRange();
            editorPosition = editorRange == null ? null : editorRange.getStart();
        }
        // The reader position changes only if numbering is present and book, chapter and verse are
        // all positive; a snapshot written with the zero placeholders leaves the previous
        // readerPosition untouched.
        if (state.getNumbering() != null && state.getBookNumber() > 0
                && state.getChapter() > 0 && state.getVerse() > 0)
        {
            readerPosition = new VerseRef(
                    state.getNumbering(), state.getBookNumber(), state.getChapter(), state.getVerse());
        }
    }

    private static boolean isMainTab(String tab)
    {
        return TAB_HOME.equals(tab) || TAB_BIBLE.equals(tab)
                || TAB_STUDY.equals(tab) || TAB_NOTES.equals(tab);
    }

    /**
     * Uses the fallback when the throwable has no message; the throwable itself must be non-null.
     */
    private String message(Throwable throwable, String fallback)
    {
        return throwable.getMessage() == null ? fallback : throwable.getMessage();
    }

    /**
     * Teardown order: close the preparation screen, tour and focus animation first; then leave
     * focus mode, but not during a configuration change; then cancel the delayed snapshot, save
     * synchronously and start an asynchronous flush; and shut down the account executor only after
     * super.onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        if (firstPreparationScreen != null)
        {
            firstPreparationScreen.close();
            firstPreparationScreen = null;
        }
        if (appTourDialog != null)
        {
            appTourDialog.dismiss();
            appTourDialog = null;
        }
        if (focusTransition != null)
        {
            focusTransition.cancel();
            focusTransition = null;
        }
        if (focusMode && !isChangingConfigurations())
        {
            focusMode = false;
            restoreFocusSilence();
            focusPinnedNightMode = -100;
            getDelegate().setLocalNightMode(configuredNightMode());
            applyFocusSystemUi(false);
        }
        workspaceStateHandler.removeCallbacks(delayedWorkspaceSnapshot);
        saveActiveWorkspaceSnapshot();
        if (workspaceStore != null) workspaceStore.flushAsync();
        if (syncProgressDialog != null)
        {
            syncProgressDialog.dismiss();
            syncProgressDialog = null;
        }
        super.onDestroy();
        accountExecutor.shutdownNow();
    }

    /**
     * Holds a commentary entry together with the module it came from.
     */
    private static final class CommentaryChoice
    {
        final ModuleDescriptor module;
        final CommentaryEntry entry;

        CommentaryChoice(ModuleDescriptor module, CommentaryEntry entry)
        {
            this.module = module;
            this.entry = entry;
        }
    }
}
