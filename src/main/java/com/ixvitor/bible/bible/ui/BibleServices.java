/*
 * Builds and holds, once per process, every Bible data store, repository, importer and download
 * controller, and runs their work on three single-thread executors: repository work, network
 * catalog work, and search indexing. Construction starts a background first-run task that installs
 * the bundled default Bible and cross-references, schedules language study modules, and then
 * indexes every active Bible, commentary and dictionary. That task reports progress to
 * FirstRunPreparation. Callers reach everything through get(), submit work through the execute
 * helpers, and get results back on the main thread. Module install, seed and uninstall steps share
 * BibleModuleSyncLock, and indexing requests are merged so that only one scan runs at a time.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.DefaultStudyModulesWorker;
import com.ixvitor.bible.bible.catalog.FontDownloadController;
import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.catalog.MyBibleCatalogRepository;
import com.ixvitor.bible.bible.catalog.MyBibleModuleDownloadController;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.bible.data.BibleUserProfileStore;
import com.ixvitor.bible.bible.data.CombinedNoteSearch;
import com.ixvitor.bible.bible.data.DevotionalRepository;
import com.ixvitor.bible.bible.data.DevotionalStore;
import com.ixvitor.bible.bible.data.LibraryDatabase;
import com.ixvitor.bible.bible.data.MemorizationStore;
import com.ixvitor.bible.bible.data.ModuleFiles;
import com.ixvitor.bible.bible.data.MyBibleProfileStore;
import com.ixvitor.bible.bible.data.NoteDraftStore;
import com.ixvitor.bible.bible.data.ReadingPlanRepository;
import com.ixvitor.bible.bible.data.ReadingPositionStore;
import com.ixvitor.bible.bible.data.SearchIndexer;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.data.SqliteModuleCatalog;
import com.ixvitor.bible.bible.data.SqliteModuleRepository;
import com.ixvitor.bible.bible.data.SqlitePersonalRepository;
import com.ixvitor.bible.bible.data.SqliteSearchRepository;
import com.ixvitor.bible.bible.format.ModuleId;
import com.ixvitor.bible.bible.importer.ImportJobController;
import com.ixvitor.bible.bible.importer.ModuleImporter;
import com.ixvitor.bible.bible.importer.ModuleSchemaInspector;
import com.ixvitor.bible.bible.importer.NotesExchange;
import com.ixvitor.bible.bible.link.LinkTarget;
import com.ixvitor.bible.bible.link.MyBibleLinkParser;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.BibleSearchRepository;
import com.ixvitor.bible.bible.sync.BibleModuleSyncLock;
import com.ixvitor.bible.bible.sync.BibleSyncActivitySignals;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.text.StrongLexiconKey;
import com.ixvitor.bible.bible.widget.BibleAndroidWidgets;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Process-wide composition root for the Bible services. */
public final class BibleServices {
    /**
     * Log tag shared by every warning written in this class.
     */
    private static final String TAG = "BibleServices";
    /**
     * Preferences file that holds the one-time seed flags for the default Bible, cross-reference
     * and language-pack modules.
     */
    private static final String DEFAULT_MODULE_PREFS = "bible-default-module-v1";
    private static final String DEFAULT_MODULE_SEEDED = "seeded";
    private static final String DEFAULT_LSG_ASSET = "modules/LSG.SQLite3";
    /**
     * Expected SHA-256 of the bundled default Bible. It is also part of its module id, so a copy
     * with a different hash is a different module.
     */
    private static final String DEFAULT_LSG_HASH =
            "fbbd17d4270c33e0dac96b8b1d91b750114b88bf32f8348a6eca203ba965131f";
    private static final String COMPACT_OBX_ABBREVIATION = "OBX-Compact";
    /**
     * Expected SHA-256 of the bundled compact cross-reference file, checked after it is copied and
     * used in its module id.
     */
    private static final String COMPACT_OBX_HASH =
            "15810fb54526bbf5092c048c37f606dbdf151eeee32fc6da934ffedce931b2e7";
    /**
     * Hash part of the id of the older bundled cross-reference module that the compact one
     * replaces.
     */
    private static final String ORIGINAL_OBX_HASH =
            "364430ddeb6f419317ae0dc6d361a35a781765f8f0710e112d7f4603de6cc61d";
    private static final String COMPACT_OBX_FILENAME =
            "OBX-Compact.crossreferences.SQLite3";
    /**
     * Seed flag for the compact cross-references. Uninstalling an OBX module also sets it, so the
     * default is not installed again.
     */
    private static final String COMPACT_OBX_SEEDED = "obx_compact_seeded_v1";
    private static final String READING_PLAN_DOWNLOAD_PREFS =
            "bible-reading-plan-download-v1";
    /**
     * Read without a lock in get() and onInterfaceLanguageChanged, so it is volatile for
     * double-checked locking to publish a fully built instance.
     */
    private static volatile BibleServices singleton;
    private final Context context;
    /**
     * When false, the constructor never schedules default module seeding or the first index scan,
     * and onInterfaceLanguageChanged does nothing.
     */
    private final boolean seedDefaultModules;
    private final FirstRunPreparation firstPreparation;
    private final WorkspaceStore workspaces;
    /**
     * Single thread, so repository tasks, execute callbacks and seeding run one after another in
     * submission order.
     */
    private final ExecutorService repositoryExecutor = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "bible-repository"));
    /**
     * Daemon thread for network catalog work, so a pending download cannot keep the process alive
     * on its own.
     */
    private final ExecutorService catalogExecutor = Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "bible-catalog-network");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Single thread shared by the merged index scans, reindex and uninstall, so none of them
     * overlap.
     */
    private final ExecutorService indexExecutor = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "bible-index"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a seeding task is scheduled or has run. retryFirstPreparation clears it so the
     * task can be scheduled once more.
     */
    private final AtomicBoolean repositoryInitializationScheduled = new AtomicBoolean();
    /**
     * Cancellation signal of the latest reindex request per module id. A newer request cancels and
     * replaces the older one.
     */
    private final Map<String, CancellationSignal> indexing = new ConcurrentHashMap<>();
    /**
     * Guards indexScanCallbacks, indexScanRequested and indexScanQueued, which the caller thread
     * and the index thread both touch.
     */
    private final Object indexScanLock = new Object();
    private final List<Runnable> indexScanCallbacks = new ArrayList<>();
    /**
     * Set by every scan request and cleared at the start of each pass, so a request made during a
     * pass triggers another pass.
     */
    private boolean indexScanRequested;
    /**
     * True while a scan loop is submitted to indexExecutor, so later requests only add their
     * callbacks instead of queuing a second loop.
     */
    private boolean indexScanQueued;
    private final SqliteModuleCatalog catalog;
    private final ModuleFiles files;
    private final SqliteModuleRepository modules;
    private final SqlitePersonalRepository personal;
    private final MyBibleProfileStore myBibleProfile;
    private final MemorizationStore memorization;
    private final SqliteSearchRepository search;
    private final ModuleImporter importer;
    private final ImportJobController importJobs;
    private final MyBibleCatalogRepository myBibleCatalog;
    private final MyBibleModuleDownloadController myBibleDownloads;
    private final FontDownloadController fontDownloads;
    private final ReadingPositionStore positions;
    private final BibleUsageStore usage;
    private final BibleUserProfileStore userProfile;
    private final NoteDraftStore drafts;
    private final NotesExchange notesExchange;
    private final BibleAppearance appearance;
    /**
     * Set when a local restore is still pending. While it is set, seeding and the first index scan
     * are held back until clearStartupRecoveryError.
     */
    private volatile String startupRecoveryError;

    /**
     * Default constructor with module seeding turned on.
     */
    public BibleServices(Context context) {
        this(context, true);
    }

    /**
     * Wires dependencies in order: personal and myBibleProfile must exist before memorization,
     * search and notesExchange, which take them as arguments.
     */
    public BibleServices(Context context, boolean seedDefaultModules) {
        AppLanguage.bind(context);
        this.context = context.getApplicationContext();
        this.seedDefaultModules = seedDefaultModules;
        firstPreparation = new FirstRunPreparation(
                this.context,
                seedDefaultModules,
                seedDefaultModules && new AppTourPreferences(this.context).shouldShow());
        workspaces = new WorkspaceStore(this.context);
        catalog = new SqliteModuleCatalog(this.context);
        files = new ModuleFiles(this.context);
        modules = new SqliteModuleRepository(catalog, files);
        personal = new SqlitePersonalRepository(this.context);
        myBibleProfile = new MyBibleProfileStore(this.context);
        memorization = new MemorizationStore(myBibleProfile);
        search = new SqliteSearchRepository(new LibraryDatabase(this.context),
                new CombinedNoteSearch(personal, myBibleProfile),
                modules, catalog, personal, myBibleProfile);
        importer = new ModuleImporter(this.context, catalog);
        importJobs = new ImportJobController(this.context);
        myBibleCatalog = new MyBibleCatalogRepository(this.context);
        myBibleDownloads = new MyBibleModuleDownloadController(this.context);
        fontDownloads = new FontDownloadController(this.context);
        positions = new ReadingPositionStore(this.context);
        usage = new BibleUsageStore(this.context,
                new BibleSyncConfig(this.context).deviceId());
        userProfile = new BibleUserProfileStore(this.context);
        drafts = new NoteDraftStore(this.context);
        notesExchange = new NotesExchange(this.context, personal);
        // Appearance settings live in their own preferences file, reached through an adapter that
        // both BibleAppearance and the sync signal use.
        SharedPreferences prefs =
                this.context.getSharedPreferences("bible-appearance-v1", Context.MODE_PRIVATE);
        appearance = new BibleAppearance(new BibleAppearance.PreferenceStore() {
            @Override
            public String get(String key, String defaultValue) {
                return prefs.getString(key, defaultValue);
            }

            @Override
            public void put(String key, String value) {
                // Skips unchanged values, so a no-op write neither touches storage nor reports a
                // user interaction to sync.
                if (Objects.equals(prefs.getString(key, null), value)) return;
                prefs.edit().putString(key, value).apply();
                BibleSyncActivitySignals.interaction(BibleServices.this.context);
            }
        });
        // A pending restore file blocks initialization. The localized message is shown instead,
        // and initialization only starts once clearStartupRecoveryError is called.
        if (new File(this.context.getFilesDir(),
                "bible-sync-recovery/pending.json").isFile()) {
            startupRecoveryError = AppText.get(R.string.ui_une_restauration_locale_reste_en_attente_reprenez_la_avant_b77dee7);
        } else {
            scheduleRepositoryInitialization();
        }
    }

    /**
     * Double-checked lazy singleton: the second null check inside the lock stops two threads that
     * both saw null from building two instances.
     */
    public static BibleServices get(Context context) {
        AppLanguage.bind(context);
        BibleServices instance = singleton;
        if (instance == null) {
            synchronized (BibleServices.class) {
                instance = singleton;
                if (instance == null) {
                    singleton = instance = new BibleServices(context);
                }
            }
        }
        return instance;
    }

    FirstRunPreparation firstPreparation() { return firstPreparation; }

    /**
     * Retries only when the first preparation blocks the UI and has already failed. It resets the
     * progress and the scheduled flag so the task can run again.
     */
    void retryFirstPreparation() {
        if (!firstPreparation.blocking() || firstPreparation.state().error == null) return;
        firstPreparation.progress(AppText.get(R.string.ui_preparation_des_modules_16a1dd9), 0);
        repositoryInitializationScheduled.set(false);
        scheduleRepositoryInitialization();
    }

    public Context context() { return context; }

    public String startupRecoveryError() { return startupRecoveryError; }

    /**
     * Clears the pending-restore message and starts the initialization that the constructor
     * deferred. The scheduled flag keeps it from running twice.
     */
    public void clearStartupRecoveryError() {
        startupRecoveryError = null;
        scheduleRepositoryInitialization();
    }

    /**
     * Schedules, at most once, the seed-then-index task on the repository thread. Seeding goes
     * first so the index scan sees the freshly registered default modules.
     */
    private void scheduleRepositoryInitialization() {
        if (!seedDefaultModules || !repositoryInitializationScheduled.compareAndSet(false, true)) {
            return;
        }
        repositoryExecutor.execute(() -> BibleSyncActivitySignals.internal(() -> {
            firstPreparation.progress(AppText.get(R.string.ui_preparation_des_modules_16a1dd9), 0);
            try {
                ensureDefaultBible();
                ensureInstalledSearchIndexes(null);
            } catch (RuntimeException error) {
                Log.w(TAG, "Initial module preparation failed", error);
                firstPreparation.fail(AppText.get(
                        R.string.ui_la_preparation_des_modules_a_echoue_reessayez_pour_ouvrir__a2731ce));
            }
        }));
    }
    public ExecutorService repositoryExecutor() { return repositoryExecutor; }
    public ExecutorService catalogExecutor() { return catalogExecutor; }
    public ExecutorService indexExecutor() { return indexExecutor; }
    public SqliteModuleCatalog catalog() { return catalog; }
    public ModuleFiles files() { return files; }
    public SqliteModuleRepository modules() { return modules; }

    /**
     * Terms with a Strong's key take the Strong lookup, others the plain entry lookup. The
     * original term, not its canonical key, is passed on in both cases.
     */
    public DictionaryEntry dictionaryEntry(String dictionaryId, String term)
            throws IOException {
        String strongKey = StrongLexiconKey.canonical(term);
        if (strongKey.isEmpty()) {
            return modules.dictionaryEntry(dictionaryId, term);
        }
        return modules.dictionaryStrongEntry(dictionaryId, term);
    }
    public SqlitePersonalRepository personal() { return personal; }
    public MyBibleProfileStore myBibleProfile() { return myBibleProfile; }
    public MemorizationStore memorization() { return memorization; }
    public SqliteSearchRepository search() { return search; }
    public BibleSearchRepository bibleSearch() { return search; }
    public ModuleImporter importer() { return importer; }
    public ImportJobController importJobs() { return importJobs; }
    public MyBibleCatalogRepository myBibleCatalog() { return myBibleCatalog; }
    public MyBibleModuleDownloadController myBibleDownloads() { return myBibleDownloads; }
    public FontDownloadController fontDownloads() { return fontDownloads; }
    public ReadingPositionStore positions() { return positions; }
    public BibleUsageStore usage() { return usage; }
    public BibleUserProfileStore userProfile() { return userProfile; }
    public NoteDraftStore drafts() { return drafts; }
    public NotesExchange notesExchange() { return notesExchange; }
    public BibleAppearance appearance() { return appearance; }
    public WorkspaceStore workspaces() { return workspaces; }

    /**
     * False for a null or blank abbreviation, because no key can be built for it.
     */
    public boolean isReadingPlanDownloadSuppressed(String abbreviation) {
        String key = readingPlanDownloadKey(abbreviation);
        return key != null && context.getSharedPreferences(
                READING_PLAN_DOWNLOAD_PREFS, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public void suppressReadingPlanDownload(String abbreviation) {
        String key = readingPlanDownloadKey(abbreviation);
        if (key == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                READING_PLAN_DOWNLOAD_PREFS, Context.MODE_PRIVATE);
        // Commit synchronously; fall back to an asynchronous apply() if the commit fails.
        if (!prefs.edit().putBoolean(key, true).commit()) {
            Log.w(TAG, "Could not persist reading plan download suppression for "
                    + abbreviation);
            prefs.edit().putBoolean(key, true).apply();
        }
    }

    /**
     * Removes the flag set by suppressReadingPlanDownload. Blank abbreviations are ignored, as in
     * the other two methods.
     */
    public void clearReadingPlanDownloadSuppression(String abbreviation) {
        String key = readingPlanDownloadKey(abbreviation);
        if (key == null) {
            return;
        }
        context.getSharedPreferences(READING_PLAN_DOWNLOAD_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(key)
                .commit();
    }

    /**
     * Builds a case- and space-insensitive key: " NTP " and "ntp" both become "suppressed:ntp".
     * Null or blank input gives null, which callers treat as no-op.
     */
    private static String readingPlanDownloadKey(String abbreviation) {
        if (abbreviation == null || abbreviation.trim().isEmpty()) {
            return null;
        }
        return "suppressed:" + abbreviation.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Ensures a workspace exists for every reading plan that has a stored selection or progress
     * record. Returns whether any workspace changed.
     */
    public boolean reconcileReadingPlanWorkspaces() throws IOException {
        // The mutation sequence is captured first; comparing it at the end tells whether any
        // ensure call below changed a workspace.
        long before = workspaces.localMutationSequence();
        // Keyed by lower-case abbreviation, so "NTP" and "ntp" records merge into one plan, and
        // plans are visited in alphabetical key order.
        Map<String, JSONObject> activePlans = new TreeMap<>();
        for (JSONObject item : myBibleProfile.items(null)) {
            String kind = item.optString("kind", "");
            if (!"SELECTED_READING_PLAN".equals(kind)
                    && !"READING_PLAN_PROGRESS".equals(kind)) {
                continue;
            }
            JSONObject payload = item.optJSONObject("payload");
            if (payload == null) continue;
            String abbreviation = payload.optString("moduleAbbreviation", "").trim();
            if (abbreviation.isEmpty()) continue;
            String key = abbreviation.toLowerCase(Locale.ROOT);
            JSONObject latest = activePlans.get(key);
            // Only a newer progress record replaces the one already kept for a plan.
            if (latest != null && ("READING_PLAN_PROGRESS".equals(kind)
                    ? item.optLong("updatedAt", 0) < latest.optLong("updatedAt", -1)
                    : true)) {
                continue;
            }
            activePlans.put(key, item);
        }
        // Reads the installed list once, outside the loop, so it is shared by every plan checked
        // below.
        List<ModuleDescriptor> installeds = catalog.list();
        for (JSONObject item : activePlans.values()) {
            JSONObject payload = item.optJSONObject("payload");
            if (payload == null) continue;
            String abbreviation = payload.optString("moduleAbbreviation", "").trim();
            if (abbreviation.isEmpty()) continue;
            // Title falls back to the stored planTitle, then to the abbreviation, and is replaced
            // by the module's own title when an active matching plan module loads.
            String title = payload.optString("planTitle", abbreviation).trim();
            for (ModuleDescriptor descriptor : installeds) {
                if (!descriptor.isActive()
                        || descriptor.getType() != ModuleType.READING_PLAN
                        || !abbreviation.equalsIgnoreCase(descriptor.getAbbreviation())) {
                    continue;
                }
                try {
                    title = new ReadingPlanRepository(catalog, files).load(descriptor.getId()).title;
                } catch (IOException ignored) {
                    // Keep the stored plan title when the module cannot be read.
                }
                break;
            }
            // Called for every kept plan, even one whose module is not installed, with an empty
            // reader state as the initial position.
            workspaces.ensureReadingPlanWorkspace(abbreviation, title, ReaderState.empty());
        }
        return workspaces.localMutationSequence() != before;
    }

    /**
     * Holds BibleModuleSyncLock across all three seed steps so no module install or transfer
     * interleaves with them. If interrupted while waiting, it restores the interrupt flag and
     * skips seeding.
     */
    private void ensureDefaultBible() {
        try {
            BibleModuleSyncLock.acquire();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            ensureDefaultBibleLocked();
            ensureDefaultCrossReferencesLocked();
            ensureDefaultStrongModulesLocked();
        } finally {
            BibleModuleSyncLock.release();
        }
    }

    /**
     * Runs on every seed pass, unlike the two one-time steps before it, so a new interface
     * language gets its own study-module pack.
     */
    private void ensureDefaultStrongModulesLocked() {
        SharedPreferences prefs = context.getSharedPreferences(
                DEFAULT_MODULE_PREFS, Context.MODE_PRIVATE);
        String language = AppLanguage.displayLocale(context).getLanguage();
        try {
            // Migrates older installs that have no stored translation mode but were already
            // seeded: a default that is bundled, or that is LSG+ while the older Strong flag is
            // set, is marked automatic.
            if (!appearance.hasDefaultTranslationMode()
                    && prefs.getBoolean(DEFAULT_MODULE_SEEDED, false)) {
                String currentTranslation = appearance.getDefaultTranslation();
                ModuleDescriptor current = currentTranslation == null
                        ? null : catalog.get(currentTranslation);
                // && binds tighter than ||, so this reads: bundled, or (older Strong seed flag set
                // and abbreviation LSG+).
                boolean legacyAutomatic = current != null && (
                        "true".equals(current.getMetadata().get("bible.bundled"))
                                || prefs.getBoolean("strong_modules_seeded_v1", false)
                                && "LSG+".equalsIgnoreCase(current.getAbbreviation()));
                if (legacyAutomatic) appearance.setAutomaticDefaultTranslation(currentTranslation, "fr");
            }
            // For an automatic default that is active but not yet recorded as the automatic
            // source, this runs the migration in activateAutomaticTranslation.
            if (!appearance.hasExplicitDefaultTranslation()) {
                String translation = appearance.getDefaultTranslation();
                ModuleDescriptor active = translation == null ? null : catalog.get(translation);
                if (active != null && active.isActive()
                        && !translation.equals(appearance.automaticSourceTranslation())) {
                    activateAutomaticTranslation(translation, language);
                }
            }
            // One flag per language code. Until it is set, every pass queues the worker with the
            // current default translation.
            if (!prefs.getBoolean("language_pack_v2." + language, false)) {
                DefaultStudyModulesWorker.enqueue(context, appearance.getDefaultTranslation());
            }
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "Could not schedule language study defaults", error);
        }
    }

    /**
     * Moves the automatic default to moduleId and carries reader state along. Does nothing when
     * the user chose an explicit translation. The migration runs only when a different previous
     * automatic source existed.
     */
    public void activateAutomaticTranslation(String moduleId, String language)
            throws IOException {
        if (appearance.hasExplicitDefaultTranslation()) return;
        String previous = appearance.automaticSourceTranslation();
        appearance.setAutomaticDefaultTranslation(moduleId, language);
        if (previous == null || previous.equals(moduleId)) return;
        // The last-read module follows only if it was the old automatic default, so a module the
        // user picked on purpose stays.
        if (previous.equals(appearance.getLastReadModule())) {
            appearance.setLastReadModule(moduleId);
        }
        StandaloneReaderStore.migrateDefaultModule(context, previous, moduleId);
        workspaces.migrateDefaultBibleModule(previous, moduleId);
    }

    /**
     * Re-runs the seed steps on the repository thread for the live instance. The Bible and
     * cross-reference steps return at once when their flags are set, while the study-module step
     * runs again with the new language.
     */
    public static void onInterfaceLanguageChanged() {
        BibleServices current = singleton;
        if (current != null && current.seedDefaultModules
                && current.startupRecoveryError == null) {
            current.repositoryExecutor.execute(current::ensureDefaultBible);
        }
    }

    /**
     * One-time install of the bundled default Bible. Any exception leaves the seed flag unset, so
     * the whole step runs again on the next launch.
     */
    private void ensureDefaultBibleLocked() {
        SharedPreferences prefs = context.getSharedPreferences(
                DEFAULT_MODULE_PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DEFAULT_MODULE_SEEDED, false)) return;
        try {
            String id = ModuleId.of("LSG", ModuleType.BIBLE, DEFAULT_LSG_HASH);
            ModuleDescriptor descriptor = catalog.get(id);
            boolean configured = false;
            // Checks whether any Bible-type module is registered at all, active or not.
            for (ModuleDescriptor active : catalog.list()) {
                if (active.getType() == ModuleType.BIBLE) {
                    configured = true;
                    break;
                }
            }
            // The user already has another Bible and the default was never registered, so it is
            // not added and the step is marked done.
            if (descriptor == null && configured) {
                prefs.edit().putBoolean(DEFAULT_MODULE_SEEDED, true).commit();
                return;
            }
            // A registered but inactive default was turned off, so it is left off and not
            // reinstalled.
            if (descriptor != null && !descriptor.isActive()) {
                prefs.edit().putBoolean(DEFAULT_MODULE_SEEDED, true).commit();
                return;
            }

            File target = files.file(id);
            // A missing or altered file is replaced from the asset. A file that already matches
            // the hash is reused without copying.
            if (!target.isFile() || !DEFAULT_LSG_HASH.equals(sha256(target))) {
                // The temp file is made in the target's directory so the move below is a rename
                // within one file system.
                File temporary = File.createTempFile("default-lsg-", ".sqlite3",
                        target.getParentFile());
                try {
                    copyBundledAsset(temporary);
                    // The hash is checked before the schema, so a corrupt asset never reaches the
                    // inspector or the install path.
                    if (!DEFAULT_LSG_HASH.equals(sha256(temporary))) {
                        throw new IOException("Bundled LSG module checksum does not match");
                    }
                    ModuleSchemaInspector.Inspection inspection =
                            new ModuleSchemaInspector().inspect(temporary, "LSG.SQLite3");
                    if (!inspection.isSupported()) {
                        throw new IOException("Bundled LSG module is invalid: "
                                + inspection.getReason());
                    }
                    // An atomic move is tried first so readers never see a half-written module.
                    // Where that is not supported, a plain replacing move is used.
                    try {
                        Files.move(temporary.toPath(), target.toPath(),
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (AtomicMoveNotSupportedException fallback) {
                        Files.move(temporary.toPath(), target.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    // Deletes the temp file only when the move did not consume it, including on
                    // every failure path.
                    if (temporary.exists()) temporary.delete();
                }
            }

            // Inspects the installed file again: the copy may have been skipped, and its metadata
            // is needed to register the module.
            ModuleSchemaInspector.Inspection inspection =
                    new ModuleSchemaInspector().inspect(target, "LSG.SQLite3");
            if (!inspection.isSupported()) {
                throw new IOException("Installed LSG module is invalid: " + inspection.getReason());
            }
            if (descriptor == null) {
                Map<String, String> metadata = new TreeMap<>(inspection.getMetadata());
                metadata.put("bible.source", "eBible.org — fraLSG (Louis Segond 1910)");
                metadata.put("bible.license", "Public domain");
                metadata.put("bible.bundled", "true");
                // Registered active, with the inspected metadata plus the source, license and
                // bundled markers. The bundled marker is what the Strong migration and
                // cross-reference checks read.
                catalog.register(new ModuleDescriptor(id, "LSG", ModuleType.BIBLE,
                        "LSG.SQLite3", DEFAULT_LSG_HASH, metadata, true));
            }
            // Becomes the automatic default only when no default translation choice exists yet,
            // with "fr" as its language.
            if (!appearance.hasDefaultTranslationChoice()) {
                appearance.setAutomaticDefaultTranslation(id, "fr");
            }
            prefs.edit().putBoolean(DEFAULT_MODULE_SEEDED, true).commit();
        } catch (Exception error) {
            Log.w(TAG, "Could not prepare the default Louis Segond 1910 module; it will retry next launch",
                    error);
        }
    }

    /**
     * Installs the bundled compact OpenBible cross-references once, replacing the bundled legacy
     * OBX module when it is present and leaving other OBX installations alone.
     */
    private void ensureDefaultCrossReferencesLocked() {
        SharedPreferences prefs = context.getSharedPreferences(
                DEFAULT_MODULE_PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(COMPACT_OBX_SEEDED, false)) {
            return;
        }
        try {
            String compactId = ModuleId.of(COMPACT_OBX_ABBREVIATION,
                    ModuleType.CROSS_REFERENCES, COMPACT_OBX_HASH);
            String legacyId = ModuleId.of("OBX", ModuleType.CROSS_REFERENCES,
                    ORIGINAL_OBX_HASH);
            ModuleDescriptor legacy = null;
            boolean customizedReferences = false;
            for (ModuleDescriptor descriptor : catalog.list()) {
                if (descriptor.getId().equals(compactId)) {
                    markCompactReferencesSeeded(prefs);
                    return;
                }
                if (descriptor.getId().equals(legacyId)
                        && "true".equals(descriptor.getMetadata().get("bible.bundled"))) {
                    legacy = descriptor;
                }
                if (descriptor.getType() == ModuleType.CROSS_REFERENCES && (
                        "OBX".equalsIgnoreCase(descriptor.getAbbreviation())
                        || COMPACT_OBX_ABBREVIATION
                        .equalsIgnoreCase(descriptor.getAbbreviation()))) {
                    customizedReferences = true;
                }
            }

            // Without the bundled legacy module, an earlier seed or any installed OBX module
            // means the default is not installed again.
            if (legacy == null && (prefs.getBoolean("obx_seeded_v1", false)
                    || customizedReferences)) {
                markCompactReferencesSeeded(prefs);
                return;
            }

            File target = files.file(compactId);
            File staging = File.createTempFile("default-obx-compact-", ".sqlite3",
                    target.getParentFile());
            try {
                // Copies the asset straight into the staging file and syncs it to disk before it
                // is hashed and moved.
                try (InputStream asset = context.getAssets().open(
                        "modules/" + COMPACT_OBX_FILENAME);
                     FileOutputStream fd = new FileOutputStream(staging)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = asset.read(buffer)) != -1) fd.write(buffer, 0, read);
                    fd.getFD().sync();
                }
                // The hash is checked before the schema inspection and before the move, so a bad
                // copy never replaces the target.
                if (!COMPACT_OBX_HASH.equals(sha256(staging))) {
                    throw new IOException(AppText.get(R.string.ui_empreinte_obx_compact_invalide_1265fb5));
                }
                ModuleSchemaInspector.Inspection inspection =
                        new ModuleSchemaInspector().inspect(staging, COMPACT_OBX_FILENAME);
                if (!inspection.isSupported()) {
                    throw new IOException(inspection.getReason());
                }
                try {
                    Files.move(staging.toPath(), target.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException fallback) {
                    Files.move(staging.toPath(), target.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }

                Map<String, String> metadata = new TreeMap<>(inspection.getMetadata());
                metadata.put("bible.bundled", "true");
                // Language is stored as an empty string, so automatic heading selection does not
                // filter this module by language.
                metadata.put("language", "");
                metadata.put("updated", "2026-10-08");
                // Without a legacy module the compact one starts active. With one, it inherits the
                // legacy module's active state.
                boolean wasActive = legacy == null || legacy.isActive();
                ModuleDescriptor compact = new ModuleDescriptor(compactId,
                        COMPACT_OBX_ABBREVIATION, ModuleType.CROSS_REFERENCES,
                        COMPACT_OBX_FILENAME, COMPACT_OBX_HASH, metadata, wasActive);
                // An active legacy entry is swapped in place for the compact one. Otherwise the
                // compact one is added as a new entry.
                if (legacy != null && wasActive) {
                    catalog.replaceVerified(legacy.getId(), compact);
                } else {
                    catalog.register(compact);
                }
                markCompactReferencesSeeded(prefs);
            } finally {
                if (staging.exists()) staging.delete();
            }
        } catch (Exception error) {
            Log.w(TAG, "Could not prepare compact OpenBible references; retrying next launch",
                    error);
        }
    }

    /**
     * A failed commit throws, so the caller logs it and the flags stay unset until the next launch
     * retries.
     */
    private static void markCompactReferencesSeeded(SharedPreferences prefs)
            throws IOException {
        // Persist both seed flags together.
        if (!prefs.edit().putBoolean("obx_seeded_v1", true)
                .putBoolean(COMPACT_OBX_SEEDED, true).commit()) {
            throw new IOException("Could not persist the default cross-reference choice");
        }
    }

    /**
     * Returns a new repository over the shared catalog and files on each call. Nothing is cached
     * here.
     */
    public DevotionalRepository devotions() {
        return new DevotionalRepository(catalog, files);
    }
    public DevotionalStore devotionalProgress() {
        return new DevotionalStore(myBibleProfile);
    }

    /** Ensures a workspace exists for every active devotional module. */
    public boolean reconcileDevotionalWorkspaces() throws IOException {
        long before = workspaces.localMutationSequence();
        for (ModuleDescriptor descriptor : catalog.list()) {
            if (!descriptor.isActive() || descriptor.getType() != ModuleType.DEVOTIONS) continue;
            DevotionalRepository.Definition definition = devotions().load(descriptor.getId());
            devotionalProgress().load(descriptor.getAbbreviation());
            workspaces.ensureDevotionalWorkspace(descriptor.getAbbreviation(), definition.title,
                    new ReaderState("bible", "devotions", descriptor.getId(), null,
                            0, 0, 0, null, null, null, null));
        }
        // True when any ensure call changed the workspace sequence.
        return before != workspaces.localMutationSequence();
    }

    /**
     * Null stores "AUTO". readerHeadings also treats "NONE" as off and any other value as a
     * subheading module id.
     */
    public void setHeadingModule(String headingsModuleId) {
        context.getSharedPreferences("bible-reader-headings", Context.MODE_PRIVATE)
                .edit()
                .putString("source", headingsModuleId == null ? "AUTO" : headingsModuleId)
                .apply();
    }

    /**
     * Merges the Bible's own headings with those of one subheadings module. Without a stored
     * choice it picks automatically, and the result is sorted by verse, then by order.
     */
    public List<ChapterHeading> readerHeadings(String bibleId, int book, int chapter)
            throws IOException {
        List<ChapterHeading> result = new ArrayList<>(modules.headings(bibleId, book, chapter));
        String source = context.getSharedPreferences("bible-reader-headings", Context.MODE_PRIVATE)
                .getString("source", "AUTO");
        if ("NONE".equals(source)) return result;
        ModuleDescriptor bible = catalog.get(bibleId);
        if (bible == null) return result;
        for (ModuleDescriptor candidate : catalog.list()) {
            // A candidate must be active, be of subheadings type and use the Bible's numbering. It
            // must also be the chosen module, unless the choice is AUTO.
            if (!candidate.isActive() || candidate.getType() != ModuleType.SUBHEADINGS
                    || SqliteColumns.numbering(candidate) != SqliteColumns.numbering(bible)
                    || !("AUTO".equals(source) || candidate.getId().equals(source))) continue;
            String audienceLanguage = candidate.getMetadata().get("language");
            String bibleLanguage = bible.getMetadata().get("language");
            // In AUTO mode a candidate with a non-blank language must match the Bible's language.
            // A candidate with no language always qualifies.
            if ("AUTO".equals(source) && audienceLanguage != null
                    && !audienceLanguage.trim().isEmpty()
                    && !audienceLanguage.equalsIgnoreCase(bibleLanguage)) {
                continue;
            }
            SQLiteDatabase database = SQLiteDatabase.openDatabase(
                    files.file(candidate.getId()).getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            try {
                // Reads the column list because the order column is optional in subheadings
                // tables.
                Set<String> columns = SqliteColumns.columns(database, "subheadings");
                // Without the order column the query selects the literal 0, so column 1 of every
                // row reads 0 and the sort falls back to verse alone.
                String order = columns.contains("order_if_several")
                        ? "order_if_several" : "0";
                try (Cursor cursor = database.rawQuery(
                        "SELECT verse," + order + ",subheading FROM subheadings "
                                + "WHERE book_number=? AND chapter=? ORDER BY verse"
                                + (columns.contains("order_if_several") ? ",order_if_several" : ""),
                        new String[]{Integer.toString(book), Integer.toString(chapter)})) {
                    while (cursor.moveToNext()) {
                        // Rows for verse 0 or below, or with no text, are skipped.
                        if (cursor.getInt(0) <= 0 || cursor.isNull(2)) continue;
                        result.add(new ChapterHeading(
                                new VerseRef(SqliteColumns.numbering(bible), book,
                                        chapter, cursor.getInt(0)),
                                cursor.getInt(1),
                                subheadingText(cursor.getString(2), bible)));
                    }
                }
            } finally {
                database.close();
            }
            // Only the first qualifying subheadings module is used.
            break;
        }
        // Sorts the merged list by verse and then by order. A Bible heading and a module
        // subheading with the same verse and order keep their insertion order, since List.sort is
        // stable.
        result.sort(Comparator.comparingInt((ChapterHeading heading) ->
                heading.getRef().getVerse())
                .thenComparingInt(heading -> heading.getOrderIfSeveral()));
        return result;
    }

    /** Turns <x>…</x> verse references in a subheading into reader links. */
    private String subheadingText(String text, ModuleDescriptor bible) throws IOException {
        // Matches are case-insensitive and may span lines. Only digits, whitespace, colon, comma,
        // semicolon, hyphen and en dash may appear between the tags.
        Matcher matcher = Pattern.compile("(?is)<x>([0-9\\s:,;–-]+)</x>").matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String raw = "B:" + matcher.group(1).trim();
            // Everything from the first dash on is dropped before parsing: "<x>43 3:16-18</x>"
            // gives raw "B:43 3:16-18", and "B:43 3:16" is what the parser receives.
            LinkTarget target = MyBibleLinkParser.parse(raw.replaceFirst("[-–].*$", ""),
                    SqliteColumns.numbering(bible));
            String label = matcher.group(1);
            if (target.getType() == LinkTarget.Type.BIBLE) {
                // For a Bible target the label becomes the book name with chapter and verse, and
                // any range end after the first hyphen is added back after an en dash, as in
                // "…3:16–18".
                label = referenceLabel(bible.getId(), target.getVerseRef());
                int dash = matcher.group(1).indexOf('-');
                if (dash >= 0) label += "–" + matcher.group(1).substring(dash + 1);
            }
            // The href keeps the full raw reference, and both it and the label are HTML-escaped.
            String replacement = "<a href=\"" + TextUtils.htmlEncode(raw) + "\">"
                    + TextUtils.htmlEncode(label) + "</a>";
            // quoteReplacement stops $ or \ in the built link from being read as group references
            // by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** Copies the bundled default Bible into the given file and syncs it to disk. */
    private void copyBundledAsset(File temporary) throws IOException {
        try (InputStream rawInput = context.getAssets().open(DEFAULT_LSG_ASSET);
             FileOutputStream rawOutput = new FileOutputStream(temporary);
             BufferedOutputStream output = new BufferedOutputStream(rawOutput)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = rawInput.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Flushes the buffer into the file stream before the descriptor sync, so the synced
            // data includes the last chunk.
            output.flush();
            rawOutput.getFD().sync();
        }
    }

    /**
     * Streams the file in 32 KiB chunks and returns the digest as 64 lower-case hex characters,
     * two per byte.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Masking with 0xFF turns the signed byte into 0–255 before formatting, so a byte
                // of -1 prints as "ff".
                result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this case should not happen.
            throw new AssertionError(error);
        }
    }
    /**
     * Runs work on the repository thread and posts the result or any Throwable to the main thread.
     * A null callback drops that outcome.
     */
    public <T> void execute(Callable<T> work, Consumer<T> onResult, Consumer<Throwable> onError) {
        repositoryExecutor.execute(() -> {
            try {
                T result = work.call();
                if (onResult != null) {
                    mainHandler.post(() -> onResult.accept(result));
                }
            } catch (Throwable error) {
                if (onError != null) {
                    mainHandler.post(() -> onError.accept(error));
                }
            }
        });
    }

    /** Runs work and delivers its outcome only while the supplier still reports the caller as current. */
    public <T> void executeIfCurrent(BooleanSupplier active, Callable<T> work,
            Consumer<T> onResult, Consumer<Throwable> onError) {
        repositoryExecutor.execute(() -> {
            // Checked before starting, so stale requests skip the work entirely. Checked again on
            // the main thread, because the caller may have gone away while the work ran.
            if (!active.getAsBoolean()) return;
            try {
                T result = work.call();
                if (onResult != null) {
                    mainHandler.post(() -> {
                        if (active.getAsBoolean()) onResult.accept(result);
                    });
                }
            } catch (Throwable error) {
                if (onError != null) {
                    mainHandler.post(() -> {
                        if (active.getAsBoolean()) onError.accept(error);
                    });
                }
            }
        });
    }

    /**
     * Runs work on the catalog executor. Results arrive on the main thread, but only while the
     * supplier still reports the caller as active.
     */
    public <T> void executeCatalog(BooleanSupplier active, Callable<T> work,
            Consumer<T> onResult, Consumer<Throwable> onError) {
        // Unlike execute, both callbacks are called without null checks, so callers must pass
        // both.
        catalogExecutor.execute(() -> {
            if (!active.getAsBoolean()) return;
            try {
                T result = work.call();
                mainHandler.post(() -> { if (active.getAsBoolean()) onResult.accept(result); });
            } catch (Throwable error) {
                mainHandler.post(() -> { if (active.getAsBoolean()) onError.accept(error); });
            }
        });
    }


    /**
     * Merges index scan requests. Every callback is kept, but only one loop runs at a time, and a
     * request made during a pass causes one more full pass before the callbacks run.
     */
    public void ensureInstalledSearchIndexes(Runnable onDone) {
        synchronized (indexScanLock) {
            if (onDone != null) indexScanCallbacks.add(onDone);
            indexScanRequested = true;
            if (indexScanQueued) return;
            indexScanQueued = true;
        }
        indexExecutor.execute(() -> {
            while (true) {
                // The flag is cleared at the start of the pass, so any request made after this
                // point is seen by the check at the end.
                synchronized (indexScanLock) { indexScanRequested = false; }
                boolean success = true;
                try {
                    // Uses fresh catalog and repository instances on the index thread instead of
                    // the shared fields.
                    SqliteModuleCatalog catalog = new SqliteModuleCatalog(context);
                    SqliteModuleRepository modules = new SqliteModuleRepository(catalog, new ModuleFiles(context));
                    SearchIndexer indexer = new SearchIndexer(new LibraryDatabase(context), modules, catalog);
                    List<ModuleDescriptor> indexable = new ArrayList<>();
                    boolean hasBible = false;
                    for (ModuleDescriptor descriptor : catalog.list()) {
                        if (!descriptor.isActive()) continue;
                        if (descriptor.getType() == ModuleType.BIBLE) hasBible = true;
                        if (descriptor.getType() == ModuleType.BIBLE
                                || descriptor.getType() == ModuleType.COMMENTARY
                                || descriptor.getType() == ModuleType.DICTIONARY)
                            indexable.add(descriptor);
                    }
                    // While the first run blocks the UI, a missing active Bible means default
                    // seeding failed, so the pass fails instead of finishing with nothing to read.
                    if (firstPreparation.blocking() && !hasBible) {
                        throw new IOException(
                                AppText.get(R.string.ui_the_initial_bible_could_not_be_installed_60f9ba9));
                    }
                    for (int i = 0; i < indexable.size(); i++) {
                        ModuleDescriptor descriptor = indexable.get(i);
                        int moduleIndex = i;
                        int total = indexable.size();
                        String moduleMessage = AppText.get(
                                R.string.ui_indexation_des_modules_f0155af) + (i + 1) + "/"
                                + total + ") · " + descriptor.getAbbreviation();
                        // Overall progress starts at 5 and spreads the remaining 95 evenly over
                        // the modules. With 4 modules, the third starts at 5 + 2*95/4 = 52.
                        firstPreparation.progress(moduleMessage,
                                5 + (moduleIndex * 95 / Math.max(1, total)));
                        try {
                            if (!indexer.isIndexed(descriptor.getId())) {
                                String moduleId = descriptor.getId();
                                // This signal is not stored in indexing, so cancelIndex does not
                                // reach scan-time indexing.
                                CancellationSignal signal = new CancellationSignal();
                                // Fine-grained progress is reported only while the first run
                                // blocks. Halfway through that third module: 5 + (2.5)*95/4 = 64.
                                SearchIndexer.Progress progress = firstPreparation.blocking()
                                        ? (done, all) -> {
                                            double ratio = all > 0
                                                    ? Math.min(1, done / (double) all) : 0;
                                            int percent = 5 + (int) ((moduleIndex + ratio)
                                                    * 95 / Math.max(1, total));
                                            firstPreparation.progress(moduleMessage, percent);
                                        } : null;
                                indexer.index(moduleId, signal, progress);
                            }
                        } catch (IOException error) {
                            Log.w(TAG, "Background indexing failed for "
                                    + descriptor.getAbbreviation(), error);
                            success = false;
                        }
                    }
                } catch (IOException | RuntimeException error) {
                    Log.w(TAG, "Unable to prepare installed search modules", error);
                    success = false;
                }
                List<Runnable> callbacks;
                synchronized (indexScanLock) {
                    // Another request arrived during the scan: run it again before reporting.
                    if (indexScanRequested) continue;
                    // With no new request, the loop ends here: queued is cleared and the callbacks
                    // are taken under the lock, so a request made right after this starts a new
                    // loop.
                    indexScanQueued = false;
                    callbacks = new ArrayList<>(indexScanCallbacks);
                    indexScanCallbacks.clear();
                }
                // The first-run state is completed or failed after every pass, not just the first
                // one.
                if (success) {
                    firstPreparation.complete();
                } else {
                    firstPreparation.fail(AppText.get(
                            R.string.ui_la_preparation_des_modules_a_echoue_reessayez_pour_ouvrir__a2731ce));
                }
                // Callbacks run on the main thread whether the pass succeeded or not.
                for (Runnable callback : callbacks) mainHandler.post(callback);
                return;
            }
        });
    }

    /**
     * Replaces any earlier signal for this module and cancels it. The job then waits on the index
     * thread behind any scan, and onDone reports success on the main thread.
     */
    public void reindex(String moduleId, Consumer<Boolean> onDone) {
        CancellationSignal signal = new CancellationSignal();
        CancellationSignal previous = indexing.put(moduleId, signal);
        if (previous != null) previous.cancel();
        indexExecutor.execute(() -> {
            try {
                SqliteModuleCatalog catalog = new SqliteModuleCatalog(context);
                SqliteModuleRepository modules = new SqliteModuleRepository(catalog, new ModuleFiles(context));
                new SearchIndexer(new LibraryDatabase(context), modules, catalog).index(moduleId, signal);
            } catch (IOException error) {
                // Two-argument remove drops the entry only if it still holds this request's
                // signal, so a newer request's signal stays in place.
                indexing.remove(moduleId, signal);
                if (onDone != null) mainHandler.post(() -> onDone.accept(false));
                return;
            } catch (Throwable error) {
                indexing.remove(moduleId, signal);
                if (onDone != null) mainHandler.post(() -> onDone.accept(false));
                // Non-IO failures are reported as false and then rethrown on the index thread.
                throw error;
            }
            indexing.remove(moduleId, signal);
            if (onDone != null) mainHandler.post(() -> onDone.accept(true));
        });
    }

    /** Reindexes a module and blocks until it finishes; must not be called on the main thread. */
    public void reindexAndWait(String moduleId) throws IOException {
        // The completion callback is posted to the main thread, so waiting on that thread would
        // block the callback it waits for.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException(AppText.get(
                    R.string.ui_la_restauration_ne_peut_pas_attendre_lindexation_sur_linte_b67ce0e));
        }
        CountDownLatch complete = new CountDownLatch(1);
        AtomicBoolean success = new AtomicBoolean();
        reindex(moduleId, result -> {
            success.set(result);
            complete.countDown();
        });
        try {
            complete.await();
        } catch (InterruptedException error) {
            // On interrupt it cancels the running reindex and restores the interrupt flag before
            // failing.
            cancelIndex(moduleId);
            Thread.currentThread().interrupt();
            throw new IOException(AppText.get(
                    R.string.ui_lindexation_de_la_bibliotheque_a_ete_interrompue_33ac924), error);
        }
        if (!success.get()) {
            throw new IOException(AppText.get(
                    R.string.ui_lindex_de_recherche_du_module_restaure_na_pas_pu_etre_reco_74026cd));
        }
    }

    /**
     * Cancels the latest reindex for the module, if one is tracked. Scan-time indexing is not
     * tracked here.
     */
    public void cancelIndex(String moduleId) {
        CancellationSignal signal = indexing.get(moduleId);
        if (signal != null) signal.cancel();
    }

    /** Removes a module's index, catalog entry and file, rolling back if a step fails. */
    public void uninstallModule(String moduleId, Consumer<Throwable> onDone) {
        // Cancels any reindex first. Because uninstall runs on the same index thread, it starts
        // only after that job returns.
        cancelIndex(moduleId);
        indexExecutor.execute(() -> {
            Throwable failure = null;
            boolean modulesLocked = false;
            try {
                // Does not wait for the lock. If an install or transfer holds it, the uninstall
                // fails at once with a message.
                modulesLocked = BibleModuleSyncLock.tryAcquire();
                if (!modulesLocked) {
                    throw new IOException(AppText.get(
                            R.string.ui_une_installation_ou_un_transfert_de_module_est_en_cours_re_cb7424a));
                }
                ModuleDescriptor descriptor = catalog.get(moduleId);
                if (descriptor == null) {
                    throw new IOException(AppText.get(
                            R.string.ui_ce_module_nest_plus_installe_122b556));
                }
                SearchIndexer indexer = new SearchIndexer(new LibraryDatabase(context), modules, catalog);
                boolean wasIndexed = indexer.isIndexed(moduleId);
                File installedFile = files.file(moduleId);
                // The file is renamed to a unique deletion name before anything else changes, so
                // it can be put back if a later step fails.
                File deletionFile = files.deletionFile(moduleId,
                        UUID.randomUUID().toString());
                boolean hadFile = installedFile.isFile();
                if (hadFile && !installedFile.renameTo(deletionFile)) {
                    throw new IOException(AppText.get(
                            R.string.ui_le_fichier_du_module_ne_peut_pas_etre_deplace_pour_sa_supp_3386f82));
                }
                boolean catalogDeleted = false;
                try {
                    // Order: index, then catalog entry, then file. catalogDeleted records how far
                    // it got, for the rollback below.
                    indexer.remove(moduleId);
                    catalog.delete(moduleId);
                    catalogDeleted = true;
                    if (hadFile && !deletionFile.delete()) {
                        throw new IOException(AppText.get(
                                R.string.ui_le_fichier_du_module_na_pas_pu_etre_supprime_200cffb));
                    }
                    // Clears the default translation when it pointed at the removed module.
                    if (moduleId.equals(appearance.getDefaultTranslation())) {
                        appearance.setDefaultTranslation(null);
                    }
                } catch (Throwable error) {
                    // Rollback runs in reverse: the file is renamed back, the catalog entry
                    // registered again, and the index rebuilt if it existed and the module was
                    // active. Restore failures are attached as suppressed exceptions.
                    if (hadFile && deletionFile.exists() && !deletionFile.renameTo(installedFile)) {
                        error.addSuppressed(new IOException(AppText.get(
                                R.string.ui_le_fichier_du_module_na_pas_pu_etre_restaure_3e19a48)));
                    }
                    if (catalogDeleted) {
                        try {
                            catalog.register(descriptor);
                        } catch (IOException restoreFailure) {
                            error.addSuppressed(restoreFailure);
                        }
                    }
                    if (wasIndexed && descriptor.isActive()) {
                        try {
                            indexer.index(moduleId, new CancellationSignal());
                        } catch (IOException indexFailure) {
                            error.addSuppressed(indexFailure);
                        }
                    }
                    // The original failure is rethrown with its type kept. Any other Throwable is
                    // wrapped in an IOException.
                    if (error instanceof IOException) throw (IOException) error;
                    if (error instanceof RuntimeException) throw (RuntimeException) error;
                    if (error instanceof Error) throw (Error) error;
                    throw new IOException(AppText.get(
                            R.string.ui_la_desinstallation_du_module_a_echoue_d13a448), error);
                }
                // Runs only after a successful removal, so the removed reading plan is not
                // downloaded again automatically.
                if (descriptor.getType() == ModuleType.READING_PLAN) {
                    suppressReadingPlanDownload(descriptor.getAbbreviation());
                }
                if (descriptor.getType() == ModuleType.CROSS_REFERENCES && (
                        "OBX".equalsIgnoreCase(descriptor.getAbbreviation())
                        || COMPACT_OBX_ABBREVIATION.equalsIgnoreCase(
                        descriptor.getAbbreviation()))) {
                    // Keep the default cross-references from being seeded again after removal.
                    context.getSharedPreferences(DEFAULT_MODULE_PREFS,
                                    Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("obx_seeded_v1", true)
                            .putBoolean(COMPACT_OBX_SEEDED, true)
                            .apply();
                }
            } catch (Throwable error) {
                failure = error;
            } finally {
                if (modulesLocked) BibleModuleSyncLock.release();
            }
            // Widgets refresh only on success. onDone receives null on success or the failure, on
            // the main thread.
            if (failure == null) BibleAndroidWidgets.requestRefresh(context);
            Throwable result = failure;
            if (onDone != null) mainHandler.post(() -> onDone.accept(result));
        });
    }

    /**
     * Orders modules by the language defaults for the current display language and the given role.
     */
    public List<ModuleDescriptor> orderDefaultModules(
            List<ModuleDescriptor> modules, LanguageModuleDefaults.Role role) {
        return LanguageModuleDefaults.ordered(modules,
                AppLanguage.displayLocale(context).getLanguage(), role);
    }

    /**
     * Returns the default translation if it is an active Bible with this numbering. Otherwise
     * returns the first such Bible in language-default order, or null.
     */
    public String findBible(Numbering numbering) throws IOException {
        // Null or unknown numbering has no Bible to match, so null is returned.
        if (numbering == null || numbering == Numbering.UNKNOWN) return null;
        String preferred = appearance.getDefaultTranslation();
        List<ModuleDescriptor> all = catalog.list();
        // Prefer the default translation when it uses the requested numbering.
        if (preferred != null) {
            ModuleDescriptor explicit = catalog.get(preferred);
            if (explicit != null && explicit.isActive()
                    && explicit.getType() == ModuleType.BIBLE
                    && SqliteColumns.numbering(explicit) == numbering) {
                return explicit.getId();
            }
        }
        for (ModuleDescriptor descriptor : orderDefaultModules(
                all, LanguageModuleDefaults.Role.BIBLE)) {
            if (descriptor.isActive() && descriptor.getType() == ModuleType.BIBLE
                    && SqliteColumns.numbering(descriptor) == numbering) {
                return descriptor.getId();
            }
        }
        return null;
    }

    /**
     * Commentaries use the commentary role order, and every other type uses the dictionary role
     * order. A null abbreviation accepts the first active module of the type.
     */
    public String findModule(ModuleType type, String preferredAbbreviation) throws IOException {
        for (ModuleDescriptor descriptor : orderDefaultModules(catalog.list(),
                type == ModuleType.COMMENTARY
                        ? LanguageModuleDefaults.Role.COMMENTARY
                        : LanguageModuleDefaults.Role.DICTIONARY)) {
            if (descriptor.isActive() && descriptor.getType() == type
                    && (preferredAbbreviation == null
                    || preferredAbbreviation.equalsIgnoreCase(descriptor.getAbbreviation()))) {
                return descriptor.getId();
            }
        }
        return null;
    }

    /**
     * Strong's terms go through the lexicon lookup over all active dictionaries. Other terms go to
     * the first dictionary, in language order, that has an entry.
     */
    public String findDictionary(String term) throws IOException {
        List<ModuleDescriptor> dictionaries = new ArrayList<>();
        for (ModuleDescriptor descriptor : catalog.list()) {
            if (descriptor.isActive() && descriptor.getType() == ModuleType.DICTIONARY) {
                dictionaries.add(descriptor);
            }
        }
        if (!StrongLexiconKey.canonical(term).isEmpty()) {
            StrongLexiconLookup.Match match =
                    StrongLexiconLookup.find(this, dictionaries, term, null);
            return match == null ? null : match.dictionary.getId();
        }
        for (ModuleDescriptor descriptor : orderDefaultModules(
                dictionaries, LanguageModuleDefaults.Role.DICTIONARY)) {
            if (dictionaryEntry(descriptor.getId(), term) != null) return descriptor.getId();
        }
        return null;
    }

    /**
     * Uses the source module's books when it is a Bible, otherwise a Bible found by the
     * reference's numbering. A null ref gives an empty label.
     */
    public String referenceLabel(String sourceModuleId, VerseRef ref) throws IOException {
        if (ref == null) return "";
        ModuleDescriptor source = sourceModuleId == null ? null : catalog.get(sourceModuleId);
        String bibleId = source == null || source.getType() != ModuleType.BIBLE
                ? findBible(ref.getNumbering()) : sourceModuleId;
        if (bibleId == null) {
            return AppText.get(R.string.ui_reference_non_associee_ba70db3);
        }
        for (Book book : modules.books(bibleId)) {
            if (book.getBookNumber() == ref.getBookNumber()) {
                return book.getLongName() + " " + ref.getChapter() + ":" + ref.getVerse();
            }
        }
        // When the Bible has no such book, a localized placeholder is followed by chapter:verse.
        return AppText.get(R.string.ui_livre_indisponible_14ff4b9) + ref.getChapter() + ":" + ref.getVerse();
    }
    /**
     * Totals the bytes of every file under the module directory, counting 0 when the directory is
     * missing.
     */
    public long storageBytes() throws IOException {
        return sizeOf(new File(context.getFilesDir(), "bible/modules"));
    }

    /**
     * Recursive size. A missing path, or a directory that cannot be listed, counts as 0.
     */
    private static long sizeOf(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        File[] children = file.listFiles();
        if (children == null) {
            return 0;
        }
        long total = 0;
        for (File child : children) {
            total += sizeOf(child);
        }
        return total;
    }
}
