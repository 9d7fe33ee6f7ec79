/*
 * Synchronizes one stored folder pair between a local document-tree folder and a Drive folder as
 * WorkManager work, either computing a preview summary or running the actual transfers. The static
 * enqueue and schedule methods read the pair and queue one-time or periodic unique work, using
 * network and charging constraints taken from the pair. doWork reloads the pair, builds both
 * endpoints, and runs a SyncCoordinator whose baseline and conflict callbacks write back into the
 * same SyncDatabase. A process-wide lock lets only one sync run at a time, and failures are sorted
 * into retry or failure by exception type and message text.
 */
package com.ixvitor.bible.work;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.core.SyncAction;
import com.ixvitor.bible.data.SyncDatabase;
import com.ixvitor.bible.data.SyncPair;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveEndpoint;
import com.ixvitor.bible.storage.SafEndpoint;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class SyncWorker extends Worker {
    /**
     * Input Data keys: the pair row id, and a flag that asks for a dry-run summary instead of
     * transfers.
     */
    public static final String KEY_PAIR_ID = "pair_id", KEY_PREVIEW = "preview";
    private static final String CHANNEL = "drive_sync_jobs";
    /**
     * Every progress update uses this fixed id, so it replaces the same notification instead of
     * adding new ones.
     */
    private static final int NOTIFICATION_ID = 7301;

    /**
     * Static, so it is shared by every worker instance in the process and by callers of
     * tryAcquireOperation.
     */
    private static final ReentrantLock PROCESS_LOCK = new ReentrantLock();

    /**
     * Non-blocking: returns false at once if another thread holds the lock. A caller that gets
     * true must call releaseOperation from the same thread.
     */
    public static boolean tryAcquireOperation() {
        return PROCESS_LOCK.tryLock();
    }

    /**
     * When the current thread does not hold the lock this does nothing. Because the lock is
     * reentrant, each successful acquire needs its own release.
     */
    public static void releaseOperation() {
        if (PROCESS_LOCK.isHeldByCurrentThread()) PROCESS_LOCK.unlock();
    }

    public static void enqueue(Context context, long pairId, boolean preview) {
        Data input = new Data.Builder().putLong(KEY_PAIR_ID, pairId).putBoolean(KEY_PREVIEW, preview).build();
        SyncDatabase db = new SyncDatabase(context);
        SyncPair syncPair = db.pair(pairId);
        db.close();
        // For a missing or non-SAF pair, any periodic job is cancelled and no one-time job is
        // queued.
        if (syncPair == null || !syncPair.isSaf()) {
            WorkManager.getInstance(context).cancelUniqueWork("drive-sync-periodic-" + pairId);
            return;
        }
        androidx.work.OneTimeWorkRequest.Builder builder = new androidx.work.OneTimeWorkRequest.Builder(SyncWorker.class)
                .setInputData(input);
        if (syncPair != null) builder.setConstraints(constraints(syncPair));
        OneTimeWorkRequest request = builder.build();
        // Preview and sync use separate unique names. A new preview replaces a pending one
        // (REPLACE), while a sync request is dropped if one with that name is already pending or
        // running (KEEP).
        String name = (preview ? "drive-preview-" : "drive-sync-") + pairId;
        WorkManager.getInstance(context).enqueueUniqueWork(name,
                preview ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
    }

    public static void schedule(Context context, SyncPair syncPair) {
        String name = "drive-sync-periodic-" + syncPair.id;
        // A disabled pair, an interval below one hour, or a non-SAF pair cancels the periodic job
        // rather than scheduling it.
        if (!syncPair.enabled || syncPair.intervalHours < 1 || !syncPair.isSaf()) {
            WorkManager.getInstance(context).cancelUniqueWork(name);
            return;
        }
        Constraints constraints = constraints(syncPair);
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWorker.class,
                Math.max(1L, syncPair.intervalHours), TimeUnit.HOURS)
                .setConstraints(constraints).setInputData(new Data.Builder().putLong(KEY_PAIR_ID, syncPair.id).build()).build();
        // UPDATE changes the existing periodic job in place, so a settings change does not add a
        // second schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    public SyncWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    @Override
    public Result doWork() {
        // While this preference is set, the job reports success without doing anything, so
        // WorkManager does not retry it.
        if (getApplicationContext().getSharedPreferences("bible-sync-v1", 0)
                .getBoolean("legacy_folder_sync_disabled", false)) return Result.success();
        // Saved so that onStopped, which runs on another thread, can interrupt this thread.
        workerThread = Thread.currentThread();
        long pairId = getInputData().getLong(KEY_PAIR_ID, -1);
        boolean preview = getInputData().getBoolean(KEY_PREVIEW, false);
        if (pairId < 0) return Result.failure();
        // If another sync or an outside operation holds the lock, the run is retried later instead
        // of blocking.
        if (!PROCESS_LOCK.tryLock()) return Result.retry();
        SyncDatabase db = null;
        try {
            db = new SyncDatabase(getApplicationContext());
            SyncPair syncPair = db.pair(pairId);
            if (syncPair == null || !syncPair.enabled) return Result.failure();
            if (!syncPair.isSaf()) {
                String old = AppText.get(R.string.ui_cette_ancienne_paire_locale_nest_plus_prise_en_charge_recr_f5a1ab8);
                db.log(pairId, "WARNING", AppText.get(R.string.ui_emplacement_a_reconfigurer_c1bb64e), old);
                return Result.failure(new Data.Builder().putString("error", old).build());
            }
            // Promote to a foreground job before any transfer starts.
            if (!preview) try {
                setForegroundAsync(foreground(AppText.get(R.string.ui_preparation_33e1f32), AppText.get(R.string.ui_analyse_des_deux_dossiers_eefd69b), 0, 0)).get(10, TimeUnit.SECONDS);
            } catch (Exception error) { throw new IOException(AppText.get(R.string.ui_impossible_de_demarrer_la_notification_de_progression_8a33fda), error); }
            DriveAuth auth = new DriveAuth(getApplicationContext());
            String currentAccount = auth.accountId();
            PairBinding.requireSameAccount(syncPair.accountId, currentAccount);
            SafEndpoint local = new SafEndpoint(getApplicationContext(), Uri.parse(syncPair.localUri));
            DriveEndpoint remote = new DriveEndpoint(new DriveClient(auth.bindAccount(syncPair.accountId), getApplicationContext().getCacheDir()), syncPair.driveFolderId);
            // An effectively final copy of db, needed because db is reassigned and the anonymous
            // class and lambdas capture it.
            SyncDatabase database = db;
            SyncCoordinator coordinator = new SyncCoordinator(local, remote,
                    new SyncCoordinator.BaselineStore() {
                        @Override public Map<String, String> load() { return database.baseline(pairId); }
                        @Override public void verified(String key, String md5) { database.setBaseline(pairId, key, md5); }
                        @Override public void removed(String key) { database.removeBaseline(pairId, key); }
                    }, syncPair.propagateDeletes);
            if (preview) {
                SyncCoordinator.Preview plan = coordinator.previewDetail(); int up = 0, down = 0, conflicts = 0, deletedCount = 0;
                // Action kinds outside these five are not counted. For example, UPLOAD, UPLOAD,
                // CONFLICT, TRASH_REMOTE gives up=2, down=0, conflicts=1, deletedCount=1.
                for (SyncAction action : plan.actions) if (action.kind == SyncAction.Kind.UPLOAD) up++; else if (action.kind == SyncAction.Kind.DOWNLOAD) down++; else if (action.kind == SyncAction.Kind.CONFLICT) conflicts++; else if (action.kind == SyncAction.Kind.TRASH_LOCAL || action.kind == SyncAction.Kind.TRASH_REMOTE) deletedCount++;
                // Skipped items from both sides are added together, and the clause for them is
                // appended only when the total is above zero.
                int skipped = plan.localSkipped.size() + plan.remoteSkipped.size();
                String summary = up + AppText.get(R.string.ui_envoi_s_6c59de5) + down + AppText.get(R.string.ui_telechargement_s_9f7f201) + conflicts + AppText.get(R.string.ui_conflit_s_9e706ce) + deletedCount + AppText.get(R.string.ui_mise_s_a_la_corbeille_84d0c91) + (skipped > 0 ? ", " + skipped + AppText.get(R.string.ui_element_s_ignore_s_documents_non_pris_en_charge_ou_liens_s_7fbf2f6) : "");
                db.log(pairId, "INFO", AppText.get(R.string.ui_apercu_pret_700fa9f), summary);
                return Result.success(new Data.Builder().putString("summary", summary).build());
            }
            // Progress is published before the stop check. When the work is stopped, the thread is
            // interrupted and the notification is not updated.
            SyncCoordinator.Result result = coordinator.execute((done, total, path, operation) -> {
                setProgressAsync(new androidx.work.Data.Builder().putInt("done", done).putInt("total", total).putString("path", path).putString("operation", operation).build());

                if (isStopped()) {
                    Thread.currentThread().interrupt();
                    return;
                }
                setForegroundAsync(foreground(operation, path, done, total));
            }, (path, localRecord, remoteRecord) -> {
                // Each side's md5 is stored, or null when that side has no record, for example a
                // file that exists only remotely.
                database.putConflict(pairId, path, localRecord == null ? null : localRecord.md5, remoteRecord == null ? null : remoteRecord.md5);
                database.log(pairId, "CONFLICT", AppText.get(R.string.ui_conflit_a_resoudre_167f808), path);
            });
            String summary = result.transferred + AppText.get(R.string.ui_transfert_s_2c73430) + result.conflicts + AppText.get(R.string.ui_conflit_s_9e706ce) + result.deleted + AppText.get(R.string.ui_mise_s_a_la_corbeille_84d0c91);
            // The run counts as a success even with conflicts, but the log entry is raised to
            // WARNING when any conflict was recorded.
            db.log(pairId, result.conflicts == 0 ? "SUCCESS" : "WARNING",
                    AppText.get(R.string.ui_synchronisation_terminee_72f1ee7), summary);
            return Result.success(new Data.Builder().putString("summary", summary).build());
        } catch (Exception error) {
            String message = friendly(error);
            if (db != null) db.log(pairId, "ERROR", AppText.get(R.string.ui_synchronisation_interrompue_3bc3082), message);
            Log.w("Bible", "Sync failed for pair " + pairId + ": " + error.getClass().getSimpleName());
            // Auth errors are checked first, so they always fail and are never retried, even when
            // their message also matches a transient keyword.
            if (error instanceof DriveAuth.ConsentRequiredException || isAuthFailure(error))
                return Result.failure(new Data.Builder().putString("error", AppText.get(R.string.ui_reconnectez_google_drive_dans_reglages_b810e25)).build());
            // A stopped worker is never retried, so a user cancel is not undone by a retry.
            if (isTransient(error) && !isStopped()) return Result.retry();
            return Result.failure(new Data.Builder().putString("error", message).build());
        } finally {
            workerThread = null;
            if (db != null) db.close();
            // Unlocked unconditionally, which relies on the earlier tryLock having succeeded on
            // this same thread.
            PROCESS_LOCK.unlock();
        }
    }

    /**
     * A plain substring match on the lowercased message. For example, "Account mismatch" becomes
     * "account mismatch", which matches "account", so it returns true.
     */
    private boolean isAuthFailure(Exception error) {
        String text = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
        return text.contains("authorization") || text.contains("consent") || text.contains("account");
    }

    /**
     * A socket timeout or failed host lookup always counts; any other error needs both
     * IOException and a keyword. "HTTP 503" lowercases to "http 503", which contains
     * "http 5" and counts as transient, while "HTTP 404" does not.
     */
    private boolean isTransient(Exception error) {
        if (isStopped()) return false;
        String text = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
        if (error instanceof SocketTimeoutException || error instanceof UnknownHostException) return true;
        return error instanceof IOException && (text.contains("http 5") || text.contains("timeout") || text.contains("network") || text.contains("temporarily"));
    }

    /**
     * A message containing "403" or "permission" is replaced by a generic access message, any
     * other non-blank message is returned as it is, and a null or blank message gets a fallback
     * text.
     */
    private static String friendly(Exception error) {
        String message = error.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            if (message.contains("403") || message.toLowerCase().contains("permission")) return AppText.get(R.string.ui_acces_refuse_verifiez_lautorisation_du_dossier_local_et_la_e4765e9);
            return message;
        }
        return AppText.get(R.string.ui_une_erreur_est_survenue_reessayez_et_verifiez_les_acces_869dcd7);
    }

    private static Constraints constraints(SyncPair syncPair) {
        // wifiOnly maps to UNMETERED, otherwise any connected network is enough. Charging is
        // required only when the pair asks for it.
        Constraints.Builder builder = new Constraints.Builder().setRequiredNetworkType(syncPair.wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED);
        if (syncPair.chargingOnly) builder.setRequiresCharging(true);
        return builder.build();
    }

    /**
     * Volatile because doWork writes it on the worker thread and onStopped reads it on another
     * thread.
     */
    private volatile Thread workerThread;

    @Override
    public void onStopped() { super.onStopped(); Thread thread = workerThread; if (thread != null) thread.interrupt(); }

    private ForegroundInfo foreground(String title, String text, int done, int total) {
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(CHANNEL,
            AppText.get(R.string.sync_channel), NotificationManager.IMPORTANCE_LOW));
        // The fraction is capped at 100. With done=3 and total=8, 300/8 = 37.5, truncated to 37. A
        // total of 0 or less gives 0 and an indeterminate bar.
        int progress = total <= 0 ? 0 : Math.min(100, (int) (done * 100f / total));
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_bible).setContentTitle(title).setContentText(text)
                .setProgress(100, progress, total <= 0).setOngoing(true).setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_bible, AppText.get(R.string.ui_annuler_49ba329), WorkManager.getInstance(context).createCancelPendingIntent(getId()))
                .build();
        // From API 29 the foreground info declares the data-sync service type.
        if (Build.VERSION.SDK_INT >= 29) return new ForegroundInfo(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }
}
