/*
 * Hosts the app's main screen and ties together its appearance, document pickers and Google Drive
 * account flow. Theme changes go through applyChosenAppearanceTheme; the sunset theme first gets a
 * coarse network location, through a permission request if needed, and stores it before the theme
 * is reapplied. Each activity-result launcher is registered once in registerLaunchers. Its
 * callback then reads shared fields such as accountScreen and route at the time the result
 * arrives. Connecting Drive leads into beginInitialDiscovery, which may cover the screen with a
 * BibleSyncProgressDialog. A pending local recovery file instead raises a recovery barrier that
 * retryLocalRecovery must clear before discovery continues.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.ixvitor.bible.BibleSyncApplication;
import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.sync.BibleSyncRecovery;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.bible.sync.VerifiedSyncInstallation;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;
import com.ixvitor.bible.update.AppUpdateWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BibleActivity extends AppCompatActivity {

    private BibleServices services;
    /**
     * Current screen key. Drive consent is launched only while this equals "account", and
     * consumeAccountIntent forces it there.
     */
    private String route = "home";
    private boolean focusMode;
    private String routeBeforeAccount;
    /**
     * Token for the single outstanding location request. A callback acts only if its own signal is
     * still stored here, so cancelled or replaced requests are ignored.
     */
    private CancellationSignal solarLocationRequest;
    /**
     * Last account screen passed to connectGoogleDrive. Result callbacks read it when the result
     * arrives, not when the request was launched.
     */
    private AccountScreen accountScreen;
    private boolean accountOpenedFromSync;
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
     * Set when discovery or recovery must block the screen until it completes.
     */
    private boolean initialDiscoveryBlocking;

    /**
     * Launchers are assigned in registerLaunchers and must exist before any launch call uses them.
     */
    private ActivityResultLauncher<String[]> modulePicker;
    private ActivityResultLauncher<String[]> notePicker;
    private ActivityResultLauncher<String[]> myBiblePicker;
    private ActivityResultLauncher<PickVisualMediaRequest> profilePhotoPicker;
    private ActivityResultLauncher<Intent> noteExporter;
    private ActivityResultLauncher<String> notificationPermission;
    private ActivityResultLauncher<String> solarLocationPermission;
    private ActivityResultLauncher<IntentSenderRequest> driveAccountConsent;
    private final Handler workspaceStateHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending snapshot save. retryLocalRecovery removes it before refreshing the visible data.
     */
    private final Runnable delayedWorkspaceSnapshot = this::saveActiveWorkspaceSnapshot;
    private final Handler solarThemeHandler = new Handler(Looper.getMainLooper());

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
     * Single named thread so Drive disconnects run one at a time, away from the UI thread.
     */
    private final ExecutorService accountExecutor = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "bible-account")
    );
    private DriveAuth driveAuth;
    /**
     * True only while refreshVisibleBibleData runs after a recovery. The finally block resets it
     * even if the refresh throws.
     */
    private boolean applyingRemoteSync;
    /**
     * Fallback once-only guard, used only when the application is not a BibleSyncApplication.
     */
    private boolean initialDiscoveryStarted;
    /**
     * Stays unspecified until focus mode pins a resolved mode.
     */
    private int focusPinnedNightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;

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
                && intent.getBooleanExtra("open_bible_account", false)) {
            route = "account";
            accountOpenedFromSync = true;
            routeBeforeAccount = null;
            // The trigger extra is removed from the stored intent so a later reread of getIntent()
            // does not reopen the account screen.
            Intent cleaned = new Intent(intent);
            cleaned.removeExtra("open_bible_account");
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
                && "local-sync-recovery".equals(syncProgressDialog.workId());
    }

    /**
     * Reuses a dialog that already shows recovery and replaces any other dialog. A null message
     * falls back to the generic pending-restore text, and a retry action is attached.
     */
    private void showLocalRecoveryBarrier(String message) {
        initialDiscoveryBlocking = true;
        BibleSyncProgressDialog dialog = syncProgressDialog;
        if (dialog != null && !"local-sync-recovery".equals(dialog.workId())) {
            dialog.dismiss();
            syncProgressDialog = null;
        }
        if (syncProgressDialog == null) {
            syncProgressDialog = new BibleSyncProgressDialog(this, new BibleSyncConfig(this));
        }
        syncProgressDialog.update(
                "local-sync-recovery",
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
                "local-sync-recovery",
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
                                        "local-sync-recovery",
                                        "complete",
                                        AppText.get(R.string.ui_la_restauration_locale_est_terminee_6e706b6),
                                        100,
                                        true,
                                        null,
                                        () -> finishSyncProgress("local-sync-recovery"),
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

}
