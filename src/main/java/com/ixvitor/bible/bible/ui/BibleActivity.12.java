/*
 * Routes incoming intents and keeps the visible screen in step with background sync and backup
 * restores. Share and view intents add accepted documents to pendingSharedDocuments, their names
 * are read on a background task through services.execute, and each one goes to the personal or the
 * ordinary import path. onStart registers a validated-network callback and points five unique sync
 * work chains at one observer, and onStop unregisters the callback. onResume re-applies a backup
 * restore recorded in shared preferences. Finished sync work is applied once per work id, with
 * applyingRemoteSync set and the delayed snapshot cancelled, and background results are dropped
 * when their captured request counter or navigation generation no longer matches.
 */
package com.ixvitor.bible.bible.ui;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;
import com.ixvitor.bible.update.AppUpdateInstaller;
import com.ixvitor.bible.update.AppUpdatePrompt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class BibleActivity extends AppCompatActivity {
    private BibleServices services;
    private AppUpdatePrompt updatePrompt;
    private AppTourDialog appTourDialog;
    private AppTourPreferences appTourPreferences;
    private Uri incomingModuleShareUri;
    /**
     * Incremented by each receiveSharedDocument call; a background result acts only while its
     * captured value still equals this field, so a later share supersedes an earlier one.
     */
    private long sharedDocumentRequest;
    /**
     * Set once the install extra has been acted on; onNewIntent clears it so each new intent can
     * start at most one install.
     */
    private boolean handledInstallIntent;
    private BibleSyncProgressDialog syncProgressDialog;
    private boolean initialDiscoveryBlocking;
    private boolean initialDiscoveryStarted;
    /**
     * When null, any finished app-open check work id is accepted as the initial one.
     */
    private String expectedInitialWorkId;
    private ConnectivityManager.NetworkCallback syncNetworkCallback;
    /**
     * True only while a restore or sync result rebuilds the screen; both paths set and clear it in
     * try/finally.
     */
    private boolean applyingRemoteSync;
    /**
     * restored_at value already applied; onResume rebuilds only when the stored value is greater,
     * so each restore is applied once per activity instance.
     */
    private long lastBackupRestore;
    private boolean tourDeferredForIntent;
    private ReaderScreen activeReaderScreen;
    private VerseRef directReaderJumpTarget;
    private ReaderState directReaderReturnState;
    private boolean directReaderSession;
    private boolean focusMode;
    private boolean focusPendingAfterInterruptionSettings;
    private VerseRef readerPosition;
    private WorkspaceStore workspaceStore;
    private String selectedTab = "home";
    private String route = "home";
    private final ArrayList<ReaderState> directReaderHistory = new ArrayList<>();
    private final Handler workspaceStateHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on workspaceStateHandler; the restore and sync paths remove it before rebuilding so
     * that a snapshot queued earlier does not run after the rebuild.
     */
    private final Runnable delayedWorkspaceSnapshot = this::saveActiveWorkspaceSnapshot;
    private final Handler solarThemeHandler = new Handler(Looper.getMainLooper());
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
    private final Observer<List<WorkInfo>> workspaceSyncObserver = this::onWorkspaceSyncWorkChanged;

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
                && intent.getBooleanExtra("open_bible_account", false)) {
            consumeAccountIntent(intent);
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

    /** Partages reçus encore en attente. */
    private final ArrayList<Uri> pendingSharedDocuments = new ArrayList<>();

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
}
