/*
 * Resolves one stored sync conflict, chosen by the id in its input data, as a foreground
 * background job. `enqueue` schedules at most one job per conflict id. `doWork` takes the
 * operation lock shared with `SyncWorker`, rescans both sides and checks that neither file changed
 * since the conflict was recorded. It then copies and verifies the needed files, and records
 * baselines and the resolution only after every write has checked out. Any exception is logged and
 * ends the work as failed. The lock and database are always released on the way out.
 */
package com.ixvitor.bible.work;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.core.FileRecord;
import com.ixvitor.bible.core.PathRules;
import com.ixvitor.bible.core.ScanResult;
import com.ixvitor.bible.core.StorageEndpoint;
import com.ixvitor.bible.data.SyncDatabase;
import com.ixvitor.bible.data.SyncPair;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveEndpoint;
import com.ixvitor.bible.storage.SafEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** Résout un conflit avec preuve avant et après chaque écriture. */
public final class ConflictWorker extends Worker {
    /**
     * Input-data key that carries the conflict id; `enqueue` and `doWork` must use the same key.
     */
    private static final String KEY_ID = "conflict_id";
    /**
     * Set by `doWork` and read by `onStopped`. It is volatile so the write is seen there when
     * `onStopped` runs on another thread.
     */
    private volatile Thread workerThread;

    public ConflictWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * The unique name is per conflict id with `KEEP`, so asking again for a conflict that is
     * already queued or running does nothing. The tag uses the same string.
     */
    public static void enqueue(Context context, long conflictId) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ConflictWorker.class)
                .setInputData(new Data.Builder().putLong(KEY_ID, conflictId).build())
                .addTag("resolve-conflict-" + conflictId).build();
        WorkManager.getInstance(context).enqueueUniqueWork("resolve-conflict-" + conflictId,
                ExistingWorkPolicy.KEEP, request);
    }

    @Override public Result doWork() {
        // A missing id reads as -1 and fails at once, with no retry.
        long id = getInputData().getLong(KEY_ID, -1L);
        if (id < 0) return Result.failure();
        // If another sync or resolve operation holds the shared lock, the job is retried later.
        // The lock is taken before the try, so `finally` only releases a lock this job acquired.
        if (!SyncWorker.tryAcquireOperation()) return Result.retry();
        SyncDatabase db = null;
        try {
            db = new SyncDatabase(getApplicationContext());
            // Stored before the slow steps so a cancel can interrupt them; it is cleared again in
            // `finally`.
            workerThread = Thread.currentThread();
            // Waits at most 10 seconds for promotion to foreground. A timeout or failure becomes
            // an IOException and takes the error path below.
            try { setForegroundAsync(foreground()).get(10, TimeUnit.SECONDS); }
            catch (Exception error) { throw new IOException(AppText.get(R.string.ui_impossible_de_demarrer_la_notification_de_progression_8a33fda), error); }
            SyncDatabase.ConflictEntry item = null;
            // A linear search over all stored conflicts; an id no longer present, for example one
            // already resolved, fails without retry.
            for (SyncDatabase.ConflictEntry candidate : db.conflicts())
                if (candidate.id == id) { item = candidate; break; }
            if (item == null) return Result.failure();
            SyncPair pair = db.pair(item.pairId);
            if (pair == null) throw new IOException(AppText.get(R.string.ui_la_paire_associee_est_introuvable_b68b1c4));
            if (!pair.isSaf()) throw new IOException(AppText.get(R.string.ui_cette_ancienne_paire_locale_nest_plus_prise_en_charge_recr_f5a1ab8));
            DriveAuth auth = new DriveAuth(getApplicationContext());
            // Stops before any scan if the signed-in account differs from the one bound to the
            // pair.
            PairBinding.requireSameAccount(pair.accountId, auth.accountId());
            StorageEndpoint local = new SafEndpoint(getApplicationContext(), Uri.parse(pair.localUri));
            StorageEndpoint remote = new DriveEndpoint(new DriveClient(auth.bindAccount(pair.accountId),
                    getApplicationContext().getCacheDir()), pair.driveFolderId);
            // Decisions need a full picture of both sides, so a partial scan on either side aborts
            // rather than guessing that a file is absent.
            ScanResult localScan = local.scan(); ScanResult remoteScan = remote.scan();
            if (!localScan.complete || !remoteScan.complete)
                throw new IOException(AppText.get(R.string.ui_linventaire_est_incomplet_reessayez_apres_avoir_verifie_le_cfb7a52));
            FileRecord localRecord = localScan.files.get(item.path);
            FileRecord remoteRecord = remoteScan.files.get(item.path);
            // The content on each side must still match the hash stored with the conflict. A side
            // that is now missing passes this check. For example, if the recorded `localMd5` was
            // "a" and the file now hashes to "b", nothing is written.
            if ((localRecord != null && !localRecord.md5.equals(item.localMd5))
                    || (remoteRecord != null && !remoteRecord.md5.equals(item.remoteMd5)))
                throw new IOException(AppText.get(R.string.ui_le_contenu_a_change_depuis_lapercu_du_conflit_relancez_une_909e095));
            // If both copies are gone there is nothing to keep: the baseline is dropped and the
            // conflict is closed without any writes.
            if (localRecord == null && remoteRecord == null) {
                db.removeBaseline(pair.id, item.path); db.resolveConflict(id); return Result.success();
            }
            // Only the Drive copy is left, so it is written to the device and its hash is checked.
            // The baseline becomes that hash.
            if (localRecord == null) {
                try (InputStream in = remote.read(item.path)) { verify(local.write(item.path, in, remoteRecord.size, remoteRecord.md5), remoteRecord.md5, item.path); }
                db.setBaseline(pair.id, item.path, remoteRecord.md5); db.resolveConflict(id);
                db.log(pair.id, "SUCCESS", AppText.get(R.string.ui_conflit_resolu_drive_conserve_19512df), item.path); return Result.success();
            }
            // Mirror case: only the device copy is left, so it is sent to Drive.
            if (remoteRecord == null) {
                try (InputStream in = local.read(item.path)) { verify(remote.write(item.path, in, localRecord.size, localRecord.md5), localRecord.md5, item.path); }
                db.setBaseline(pair.id, item.path, localRecord.md5); db.resolveConflict(id);
                db.log(pair.id, "SUCCESS", AppText.get(R.string.ui_conflit_resolu_appareil_conserve_4d7eb35), item.path); return Result.success();
            }
            // Both copies exist, so both are kept: the device version moves to a new free name and
            // the Drive version takes the original path.
            String conserved = availableConflictPath(item.path, localScan, remoteScan);
            // The order matters. The device version is saved under the new name locally and then
            // on Drive before the device original is overwritten. A failure in the first two
            // writes leaves the original path untouched and no baselines set.
            try (InputStream in = local.read(item.path)) { verify(local.write(conserved, in, localRecord.size, localRecord.md5), localRecord.md5, conserved); }
            try (InputStream in = local.read(item.path)) { verify(remote.write(conserved, in, localRecord.size, localRecord.md5), localRecord.md5, conserved); }
            try (InputStream in = remote.read(item.path)) { verify(local.write(item.path, in, remoteRecord.size, remoteRecord.md5), remoteRecord.md5, item.path); }
            // Baselines are set to the hashes that were just verified on both sides, so the next
            // sync sees both paths as already in agreement.
            db.setBaseline(pair.id, conserved, localRecord.md5); db.setBaseline(pair.id, item.path, remoteRecord.md5);
            db.resolveConflict(id); db.log(pair.id, "SUCCESS", AppText.get(R.string.ui_conflit_conserve_des_deux_cotes_0bb14e7), conserved + " · " + item.path);
            return Result.success();
        } catch (Exception error) {
            // The log entry has no pair id. When the exception has no message, a generic hint is
            // logged instead.
            if (db != null) db.log(null, "ERROR", AppText.get(R.string.ui_resolution_impossible_2329ced), error.getMessage() == null ? AppText.get(R.string.ui_verifiez_les_acces_puis_reessayez_6b08eb1) : error.getMessage());
            return Result.failure(new Data.Builder().putString("error", error.getMessage()).build());
        } finally { workerThread = null; if (db != null) db.close(); SyncWorker.releaseOperation(); }
    }

    /**
     * Interrupts the thread running `doWork`, for example when the notification's cancel action
     * fires. Reading the field once into a local avoids a race with `finally` setting it to null.
     */
    @Override public void onStopped() { super.onStopped(); Thread thread = workerThread; if (thread != null) thread.interrupt(); }


    /**
     * Creates the low-importance channel on every call before building the notification. The
     * cancel action is a WorkManager cancel intent for this job's id.
     */
    private ForegroundInfo foreground() {
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel("drive_sync_conflicts", AppText.get(R.string.sync_channel), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(context, "drive_sync_conflicts")
                .setSmallIcon(R.drawable.ic_bible)
                .setContentTitle(AppText.get(R.string.ui_conservation_du_conflit_df1b4a4))
                .setContentText(AppText.get(R.string.ui_copie_et_verification_des_deux_versions_31a3258))
                .setOngoing(true)
                .addAction(R.drawable.ic_bible, AppText.get(R.string.ui_annuler_49ba329), WorkManager.getInstance(context).createCancelPendingIntent(getId()))
                .build();
        // On API 29 and above the data-sync service type is passed; older versions use the
        // two-argument form. Both use 7342 as the notification id.
        if (Build.VERSION.SDK_INT >= 29) return new ForegroundInfo(7342, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        return new ForegroundInfo(7342, notification);
    }

    /**
     * Builds names such as "docs/Psaume.txt" → "docs/Psaume (conflit local).txt", then
     * "docs/Psaume (conflit local 2).txt", and so on up to index 999. A name that starts with a
     * dot, like ".notes", keeps the whole name as its base. A candidate must be absent from both
     * scans, so neither side's file is overwritten. Each candidate also passes
     * `PathRules.validateRelative`.
     */
    private static String availableConflictPath(String relative, ScanResult localScan, ScanResult remoteScan) throws IOException {
        int separator = relative.lastIndexOf('/'); String parent = separator < 0 ? "" : relative.substring(0, separator + 1);
        String name = separator < 0 ? relative : relative.substring(separator + 1); int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name; String ext = dot > 0 ? name.substring(dot) : "";
        for (int index = 1; index < 1000; index++) {
            String candidate = PathRules.validateRelative(parent + base + (index == 1 ? " (conflit local)" : " (conflit local " + index + ")") + ext);
            if (!localScan.files.containsKey(candidate) && !remoteScan.files.containsKey(candidate)) return candidate;
        }
        throw new IOException(AppText.get(R.string.ui_impossible_de_trouver_un_nom_libre_pour_conserver_les_deux_8cf01b6));
    }

    /**
     * A null result from a write counts as a failed check, the same as a hash mismatch. The
     * message names the path that failed.
     */
    private static void verify(FileRecord written, String md5, String path) throws IOException {
        if (written == null || !md5.equals(written.md5)) throw new IOException(AppText.get(R.string.ui_verification_echouee_pour_94492e4) + path);
    }
}
