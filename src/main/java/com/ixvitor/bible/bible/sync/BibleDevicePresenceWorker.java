/*
 * Background job that, after checking the signed-in account, sync root and installation are still
 * current, registers this device in the sync folder, reads every device record and caches them as
 * JSON. About once a week per account and root it also runs snapshot cleanup through a store that
 * may only list, read and trash. enqueue schedules one unique job; each new call replaces a
 * pending one, and the three string inputs must all be present for doWork to act.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Refreshes this installation's device presence and periodically cleans up old snapshots. */
public final class BibleDevicePresenceWorker extends Worker {
    public BibleDevicePresenceWorker(@NonNull Context context,
                                     @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Scheduling failures surface as RuntimeException and are logged rather than thrown, so
     * callers never fail because presence could not be scheduled.
     */
    static void enqueue(Context context, String account, String folder, String root) {
        try {
            Data input = new Data.Builder().putString("account", account)
                    .putString("folder", folder).putString("root", root).build();
            // The job waits 3 seconds and needs an unmetered network when the sync config says
            // Wi-Fi only, otherwise any connection.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                    BibleDevicePresenceWorker.class).setInputData(input)
                    .setInitialDelay(3L, TimeUnit.SECONDS)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(
                            new BibleSyncConfig(context).wifiOnly()
                                    ? NetworkType.UNMETERED : NetworkType.CONNECTED).build())
                    .build();
            WorkManager.getInstance(context).enqueueUniqueWork("bible-cloud-sync-presence",
                    ExistingWorkPolicy.REPLACE, request);
        } catch (RuntimeException error) {
            Log.w("BibleSync", "Device presence deferred", error);
        }
    }

    @NonNull @Override public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        String account = getInputData().getString("account");
        String folder = getInputData().getString("folder");
        String root = getInputData().getString("root");
        // Missing input can never succeed on a rerun, so it fails instead of retrying.
        if (account == null || folder == null || root == null) return Result.failure();
        try {
            // If the account, root or installation readiness changed since scheduling, the job
            // ends successfully with nothing done, so stale work is dropped rather than retried.
            if (!account.equals(new DriveAuth(context).accountId())) return Result.success();
            BibleSyncConfig config = new BibleSyncConfig(context);
            if (!root.equals(config.statusRoot(account))
                    || !VerifiedSyncInstallation.ready(context, account)) return Result.success();

            DriveClient client = AuthoritativeBibleSync.client(context, account);
            AuthoritativeBibleSync.requireAccount(context, account);
            BibleSyncEngine.rememberDevice(context, client, folder, config.deviceId());
            List<BibleSyncEngine.Device> devices =
                    BibleSyncEngine.readDevices(context, client, folder);
            // The account and root are checked again after the network reads, so a device list
            // fetched for an account or root that changed meanwhile is not cached.
            AuthoritativeBibleSync.requireAccount(context, account);
            if (!root.equals(config.statusRoot(account))) return Result.success();
            config.setCachedDevices(BibleSyncEngine.devicesJson(devices).toString(), account);
            try {
                SharedPreferences prefs = context.getSharedPreferences(
                        "bible-sync-maintenance-v1", Context.MODE_PRIVATE);
                String key = account + ':' + root;
                // Server time is used for the weekly spacing and stored stamp, so a wrong device
                // clock does not shift it; a stored 0 means never run.
                long now = client.serverTimeMillis();
                long last = prefs.getLong(key, 0L);
                // Snapshot cleanup runs at most once a week per account and root.
                if (last <= 0L || now - last >= 7L * 86_400_000L) {
                    // The store grants only listing, metadata, status reads and trash; allocate,
                    // create and verify always throw.
                    final DriveClient verifiedClient = client;
                    DriveStatusStore statuses = new DriveStatusStore(verifiedClient, folder);
                    SyncSnapshotCleanup.run(new SyncSnapshotCleanup.Store() {
                        @Override public java.util.List<com.ixvitor.bible.storage.DriveItem>
                                files() throws IOException { return verifiedClient.listChildren(folder); }
                        @Override public com.ixvitor.bible.storage.DriveItem metadata(String id)
                                throws IOException { return verifiedClient.readItem(id); }
                        @Override public String allocateId() throws IOException {
                            throw new IOException("Read-only maintenance");
                        }
                        @Override public StatusChain.Status read(String name) throws IOException {
                            return statuses.read(name);
                        }
                        @Override public boolean create(StatusChain.Status status)
                                throws IOException { throw new IOException("Read-only maintenance"); }
                        @Override public void verifySnapshot(String id, String checksum)
                                throws IOException { throw new IOException("Read-only maintenance"); }
                        // check runs before every trash, so stopping the work or an account or
                        // root change halts deletions between items.
                        @Override public void trash(String id) throws IOException {
                            check();
                            verifiedClient.trash(id);
                        }
                        @Override public void check() throws IOException {
                            if (BibleDevicePresenceWorker.this.isStopped()) {
                                throw new IOException("Maintenance stopped");
                            }
                            AuthoritativeBibleSync.requireAccount(context, account);
                            if (!root.equals(config.statusRoot(account))) {
                                throw new IOException("Synchronization root changed");
                            }
                        }
                    }, root, now);
                    // The stamp is saved only when cleanup returns normally; a thrown IOException
                    // skips it so the next run tries again.
                    prefs.edit().putLong(key, now).apply();
                }
            } catch (IOException error) {
                Log.w("BibleSync", "Snapshot maintenance deferred", error);
            }
            return Result.success();
        } catch (Exception error) {
            // Run attempts count from 0, so failures on the first two runs retry and a third
            // failure ends the job as failed.
            return getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
        }
    }
}
