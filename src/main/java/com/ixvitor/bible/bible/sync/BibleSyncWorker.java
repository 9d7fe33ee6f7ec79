/*
 * WorkManager job that runs the signed-in Bible sync. Five unique chains start it: the app-open
 * check (first discovery for an account), the foreground check, a manual sync, the sync enqueued
 * once the app went to the background, and the periodic sync of the PERIODIC mode. Each run first
 * reads the remote state cheaply; unless the run is manual, it ends there when Drive has nothing
 * new and this installation has nothing to publish. Otherwise AuthoritativeBibleSync runs with the
 * discovery just made. Progress and output carry the stage, detail and percentage shown by the
 * progress dialog and the flags BibleActivity reads to refresh its screens.
 */
package com.ixvitor.bible.bible.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.BibleSyncApplication;
import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.importer.ImportProgress;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;
import com.ixvitor.bible.storage.DriveClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Runs one Bible sync for the signed-in account. */
public final class BibleSyncWorker extends Worker {
    private static final String TRIGGER = "trigger";
    private static final String INITIAL = "initial";
    private static final String FOREGROUND = "foreground";
    private static final String MANUAL = "manual";
    private static final String BACKGROUND = "background";
    private static final String PERIODIC = "periodic";
    private static final String APP_OPEN_TAG = "bible-app-open-check";
    private static final String FAST_CHECK_TAG = "bible-app-open-fast-check";
    private static final String CHANNEL = "bible_sync";
    private static final int REAUTHORIZE_NOTIFICATION_ID = 4107;

    private final CancellationSignal signal = new CancellationSignal();
    private boolean appOpenCheck;
    private boolean incoming;
    private boolean announce;

    public BibleSyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    public static String initialWorkName() { return BibleSyncConfig.WORK_NAME + "-initial"; }
    public static String foregroundWorkName() { return BibleSyncConfig.WORK_NAME + "-foreground"; }
    public static String manualWorkName() { return BibleSyncConfig.WORK_NAME + "-manual"; }
    public static String backgroundWorkName() { return BibleSyncConfig.WORK_NAME + "-background"; }
    public static String periodicWorkName() { return BibleSyncConfig.WORK_NAME; }

    /**
     * Keeps the periodic chain in line with the settings: it runs every frequencyHours while the
     * mode is PERIODIC and an account is connected, and is cancelled otherwise.
     */
    public static void schedule(Context context) {
        try {
            BibleSyncConfig config = new BibleSyncConfig(context);
            WorkManager manager = WorkManager.getInstance(context);
            if (config.mode() != BibleSyncMode.PERIODIC || config.frequencyHours() <= 0
                    || !connected(context)) {
                manager.cancelUniqueWork(periodicWorkName());
                return;
            }
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BibleSyncWorker.class,
                    config.frequencyHours(), TimeUnit.HOURS)
                    .setConstraints(constraints(config))
                    .setInputData(new Data.Builder().putString(TRIGGER, PERIODIC).build())
                    .build();
            // UPDATE keeps the existing schedule and only changes its period and constraints.
            manager.enqueueUniquePeriodicWork(periodicWorkName(),
                    ExistingPeriodicWorkPolicy.UPDATE, request);
        } catch (RuntimeException error) {
            Log.w("BibleSync", "Periodic sync not scheduled", error);
        }
    }

    /** Checks Drive for news when the app comes to the foreground, except in MANUAL mode. */
    public static void onAppForeground(Context context) {
        if (new BibleSyncConfig(context).mode() == BibleSyncMode.MANUAL || !connected(context))
            return;
        enqueue(context, foregroundWorkName(), FOREGROUND, ExistingWorkPolicy.KEEP);
    }

    /** Publishes local changes once the app has left the screen, in ON_BACKGROUND mode. */
    public static void enqueueOnBackground(Context context) {
        if (new BibleSyncConfig(context).mode() != BibleSyncMode.ON_BACKGROUND
                || !connected(context)) return;
        enqueue(context, backgroundWorkName(), BACKGROUND, ExistingWorkPolicy.KEEP);
    }

    /**
     * Starts a new app-open check for the connected account and returns its work id, or null when
     * no account is connected or nothing could be enqueued. An installation already verified for
     * the account gets the fast-check tag. The check replaces the foreground check, which would
     * only compete with it for the module sync lock.
     */
    public static String enqueueInitialDiscovery(Context context) {
        String account;
        try {
            account = new DriveAuth(context).accountId();
        } catch (IOException notConnected) {
            return null;
        }
        try {
            OneTimeWorkRequest.Builder builder = request(context, INITIAL).addTag(APP_OPEN_TAG);
            if (VerifiedSyncInstallation.ready(context, account)) builder.addTag(FAST_CHECK_TAG);
            OneTimeWorkRequest request = builder.build();
            WorkManager manager = WorkManager.getInstance(context);
            manager.cancelUniqueWork(foregroundWorkName());
            manager.enqueueUniqueWork(initialWorkName(), ExistingWorkPolicy.REPLACE, request);
            return request.getId().toString();
        } catch (RuntimeException error) {
            Log.w("BibleSync", "Initial discovery deferred", error);
            return null;
        }
    }

    /** Sync requested by the user; a sync already waiting or running is kept. */
    public static void enqueueNow(Context context) {
        enqueue(context, manualWorkName(), MANUAL, ExistingWorkPolicy.KEEP);
    }

    /** Stops every sync chain of the account that was just disconnected. */
    public static void onAccountDisconnected(Context context) {
        try {
            WorkManager manager = WorkManager.getInstance(context);
            manager.cancelUniqueWork(initialWorkName());
            manager.cancelUniqueWork(foregroundWorkName());
            manager.cancelUniqueWork(manualWorkName());
            manager.cancelUniqueWork(backgroundWorkName());
            manager.cancelUniqueWork(periodicWorkName());
        } catch (RuntimeException error) {
            Log.w("BibleSync", "Sync work not cancelled", error);
        }
    }

    /** True when the current network reaches the internet and satisfies the Wi-Fi only setting. */
    public static boolean canStartSync(Context context) {
        NetworkCapabilities capabilities = validatedNetwork(context);
        return capabilities != null && (!new BibleSyncConfig(context).wifiOnly()
                || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    }

    public static boolean hasValidatedInternet(Context context) {
        return validatedNetwork(context) != null;
    }

    private static NetworkCapabilities validatedNetwork(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) return null;
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null
                : connectivity.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ? capabilities : null;
    }

    private static boolean connected(Context context) {
        try {
            new DriveAuth(context).accountId();
            return true;
        } catch (IOException notConnected) {
            return false;
        }
    }

    private static Constraints constraints(BibleSyncConfig config) {
        return new Constraints.Builder().setRequiredNetworkType(
                config.wifiOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED).build();
    }

    private static OneTimeWorkRequest.Builder request(Context context, String trigger) {
        return new OneTimeWorkRequest.Builder(BibleSyncWorker.class)
                .setConstraints(constraints(new BibleSyncConfig(context)))
                .setInputData(new Data.Builder().putString(TRIGGER, trigger).build());
    }

    private static void enqueue(Context context, String name, String trigger,
            ExistingWorkPolicy policy) {
        try {
            WorkManager.getInstance(context).enqueueUniqueWork(name, policy,
                    request(context, trigger).build());
        } catch (RuntimeException error) {
            Log.w("BibleSync", "Sync deferred", error);
        }
    }

    @NonNull @Override public Result doWork() {
        Context context = getApplicationContext();
        String trigger = getInputData().getString(TRIGGER);
        appOpenCheck = INITIAL.equals(trigger);
        boolean manual = MANUAL.equals(trigger);
        announce = manual || BibleSyncApplication.isVisible(context);
        String account;
        try {
            account = new DriveAuth(context).accountId();
        } catch (IOException notConnected) {
            // Nothing to sync without an account; the chain is dropped rather than retried.
            return Result.success(output("complete", null, 100).build());
        }
        try {
            publish("download", AppText.get(R.string.ui_lecture_du_statut_partage_bible_5afafe8), 5);
            BibleSyncConfig config = new BibleSyncConfig(context);
            DriveClient client = AuthoritativeBibleSync.client(context, account);
            BibleSyncEngine.RemoteState state = AuthoritativeBibleSync.remoteState(
                    context, config, account, client);
            incoming = state.dirty;
            boolean localPending = config.hasPendingActivity() || !config.pendingScopes().isEmpty()
                    || !VerifiedSyncInstallation.ready(context, account);
            if (!manual && !incoming && !localPending) {
                return Result.success(output("complete",
                        AppText.get(R.string.ui_toutes_les_donnees_selectionnees_sont_actualisees_c22b65a), 100).build());
            }
            publish("download", AppText.get(R.string.ui_lecture_du_statut_partage_bible_5afafe8), 10);
            String[] detail = {null};
            BibleSyncEngine.SyncResult result = AuthoritativeBibleSync.sync(context,
                    ImportProgress.NONE, signal, (stage, text, percent) -> {
                        detail[0] = text;
                        publish(stage, text, percent);
                    }, state);
            return Result.success(output("complete", detail[0], 100)
                    .putBoolean("incoming_update", incoming || result.applied)
                    .putBoolean("workspaces_changed", result.workspacesChanged)
                    .putBoolean("refresh_after_sync", result.applied)
                    .putLong("workspace_mutation_sequence", result.workspaceMutationSequence)
                    .build());
        } catch (IOException | RuntimeException error) {
            Log.w("BibleSync", "Bible sync failed", error);
            // Another module sync holds the lock: this run waits its turn.
            if (error instanceof BibleModuleSyncEngine.BusyException && getRunAttemptCount() < 5
                    && !isStopped())
                return Result.retry();
            boolean reauthorize = needsAuthorization(error);
            if (reauthorize && !announce) notifyReauthorize(context);
            // Unattended runs try twice more before failing; a run the user waits for fails at
            // once so the dialog can offer a retry.
            if (!reauthorize && !appOpenCheck && !manual && getRunAttemptCount() < 2
                    && !isStopped())
                return Result.retry();
            return Result.failure(output("error", null, -1)
                    .putString("error", error.getMessage())
                    .putBoolean("reauthorize_drive", reauthorize)
                    .build());
        }
    }

    @Override public void onStopped() {
        super.onStopped();
        signal.cancel();
    }

    private Data.Builder output(String stage, String detail, int percent) {
        return new Data.Builder()
                .putString("sync_stage", stage)
                .putString("sync_detail", detail)
                .putInt("sync_percent", percent)
                .putBoolean("app_open_check", appOpenCheck)
                .putBoolean("incoming_update", incoming)
                .putBoolean("announce_sync_progress", announce);
    }

    private void publish(String stage, String detail, int percent) {
        setProgressAsync(output(stage, detail, percent).build());
    }

    /**
     * A run nobody watches asks for Drive again through a notification; its signed intent opens
     * the account screen (BibleActivity.consumeAccountIntent).
     */
    private static void notifyReauthorize(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                AppText.get(R.string.sync_channel), NotificationManager.IMPORTANCE_LOW));
        Intent intent = InternalIntentToken.sign(context, new Intent(context, BibleActivity.class)
                .putExtra(BibleActivity.EXTRA_OPEN_ACCOUNT, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        try {
            manager.notify(REAUTHORIZE_NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_bible)
                    .setContentTitle(AppText.get(R.string.ui_connecter_google_drive_674dffd))
                    .setContentText(AppText.get(R.string.ui_la_connexion_google_drive_a_echoue_b4aa77e))
                    .setContentIntent(PendingIntent.getActivity(context, REAUTHORIZE_NOTIFICATION_ID,
                            intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true).build());
        } catch (SecurityException denied) {
            // Without the notification permission the next visible sync asks instead.
        }
    }

    /** True when the failure, or one of its causes, asks for Drive to be authorized again. */
    private static boolean needsAuthorization(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof DriveAuth.ConsentRequiredException
                    || cause instanceof DriveAuth.AccountMismatchException
                    || cause instanceof DriveClient.DriveUnauthorizedException) return true;
        }
        return false;
    }
}
