/*
 * Runs one import step in the background under WorkManager. The prepare action stages a session's
 * source through the importer; the commit action publishes a prepared session under a collision
 * policy and then refreshes search indexes, devotional workspaces and widgets. Both actions hold
 * the global module sync lock, run as a foreground task whose notification shows progress, and
 * share one progress callback that throttles updates and turns a stop request into cancellation.
 * Stopping is cooperative: onStopped and the callback both cancel the shared CancellationSignal
 * and interrupt the worker thread. On any failure, the session is marked CANCELLED or FAILED and a
 * per-item report is stored, unless it had already reached COMPLETED or PARTIAL.
 */
package com.ixvitor.bible.bible.importer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.sync.BibleModuleSyncLock;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.widget.BibleAndroidWidgets;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ModuleImportWorker extends Worker {
    /**
     * Input keys: the action must be ACTION_PREPARE or ACTION_COMMIT, and the session id is
     * required for both. Collision and auto-commit apply only to their matching action.
     */
    static final String KEY_ACTION = "action";
    static final String KEY_SESSION_ID = "session_id";
    static final String KEY_COLLISION = "collision";
    static final String KEY_AUTO_COMMIT_CATALOG = "auto_commit_catalog";
    static final String ACTION_PREPARE = "prepare";
    static final String ACTION_COMMIT = "commit";

    private static final String CHANNEL = "bible_import";
    /**
     * A fixed id, so every foreground update replaces the same notification instead of adding a
     * new one.
     */
    private static final int NOTIFICATION_ID = 7421;
    /**
     * Written by doWork and read by onStopped, which WorkManager may call from another thread;
     * volatile makes the write visible there.
     */
    private volatile Thread workerThread;
    /**
     * Handed to the importer and cancelled either by onStopped or by the progress callback once
     * isStopped is seen.
     */
    private final CancellationSignal cancellation = new CancellationSignal();

    public ModuleImportWorker(@NonNull Context context,
                              @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        workerThread = Thread.currentThread();
        Context context = getApplicationContext();
        String action = getInputData().getString(KEY_ACTION);
        String sessionId = getInputData().getString(KEY_SESSION_ID);
        // Bad input fails permanently, because retrying the same input data could never succeed.
        if (sessionId == null || (!ACTION_PREPARE.equals(action)
                && !ACTION_COMMIT.equals(action))) {
            return Result.failure();
        }

        // When another sync or import holds the lock, WorkManager is asked to retry later. The
        // lock is released only in the outer finally, which is reached only after it was acquired.
        if (!BibleModuleSyncLock.tryAcquire()) {
            return Result.retry();
        }
        ImportSessionStore store = new ImportSessionStore(context);
        ModuleImporter importer = BibleServices.get(context).importer();
        // Recorded in the session by setCommitWork on both the success and failure paths.
        String workId = getId().toString();
        try {
            try {
                // Blocks for up to ten seconds until the foreground promotion is done. A timeout
                // or rejection throws into the catch below and fails the job.
                setForegroundAsync(foreground(
                        AppText.get(R.string.ui_installation_du_module_e354a22),
                        AppText.get(R.string.ui_ajout_a_la_bibliotheque_bible_8c82ae0), 0, 0))
                        .get(10, TimeUnit.SECONDS);
                // Progress is published on phase changes, at the start, and
                // after every further 256 KiB.
                long[] lastProgressBytes = new long[]{-256 * 1024L};
                String[] lastProgressPhase = new String[]{""};
                ImportProgress progress = (phase, completed, total, itemName) -> {
                    if (!phase.equals(lastProgressPhase[0])
                            || completed - lastProgressBytes[0] >= 256 * 1024L
                            || completed == 0L) {
                        setProgressAsync(new Data.Builder()
                                .putString("phase", phase)
                                .putLong("completed_bytes", completed)
                                .putLong("total_bytes", total)
                                .putString("item_name", itemName)
                                .build());
                        setForegroundAsync(foreground(
                                AppText.get(R.string.ui_installation_du_module_e354a22),
                                itemName == null
                                        ? AppText.get(R.string.ui_installation_en_cours_5f20cc1)
                                        : ModuleName.displayName(itemName),
                                (int) completed, (int) total));
                        lastProgressBytes[0] = completed;
                        lastProgressPhase[0] = phase;
                    }
                    // Checked on every callback, even throttled ones, so a stop reaches the
                    // importer at its next progress report even if onStopped ran first.
                    if (isStopped()) {
                        cancellation.cancel();
                        Thread.currentThread().interrupt();
                    }
                };

                if (ACTION_PREPARE.equals(action)) {
                    // Prepare reads the session straight from the store, while commit below goes
                    // through the importer.
                    ImportSession session = store.loadSession(sessionId);
                    if (session == null || session.getSourceUri() == null) {
                        throw new IOException(
                                "Import session or SAF source is missing");
                    }
                    Uri sourceUri = Uri.parse(session.getSourceUri());
                    importer.prepare(sourceUri, sessionId, progress, cancellation);
                    // Runs only after prepare returned, so a failed preparation keeps its staged
                    // archive and its durable source for a retry.
                    deletePreparedCatalogArchive(context, sourceUri);
                    DurableImportSource.release(context, sourceUri);
                    if (getInputData().getBoolean(KEY_AUTO_COMMIT_CATALOG, false)
                            || isCatalogDownloadArchive(context, sourceUri)) {
                        // Catalog downloads are committed right away, keeping
                        // both modules on a collision.
                        new ImportJobController(context)
                                .commit(sessionId, CollisionPolicy.KEEP_BOTH);
                    }
                    // Reports PREPARED even when the auto-commit above already ran.
                    return Result.success(new Data.Builder()
                            .putString(KEY_SESSION_ID, sessionId)
                            .putString("phase", ImportSession.Phase.PREPARED.name())
                            .build());
                }

                ImportSession session = importer.loadSession(sessionId);
                if (session == null) {
                    throw new IOException("Import session is missing");
                }
                String collision = getInputData().getString(KEY_COLLISION);
                // A missing value means KEEP_BOTH; an unrecognised name makes valueOf throw
                // IllegalArgumentException, which the catch turns into a failed job.
                CollisionPolicy policy = CollisionPolicy.valueOf(
                        collision == null ? CollisionPolicy.KEEP_BOTH.name() : collision);
                ImportReport report = importer.commit(
                        session, policy, progress, cancellation);
                BibleServices services = BibleServices.get(context);
                // If this refresh throws after the commit, the catch finds a COMPLETED or PARTIAL
                // session and still reports success.
                services.ensureInstalledSearchIndexes(null);
                try {
                    services.reconcileDevotionalWorkspaces();
                } catch (IOException error) {
                    Log.w("ModuleImportWorker",
                            "Devotional window reconciliation will retry in Library",
                            error);
                }
                BibleAndroidWidgets.requestRefresh(context);
                // Reloaded after commit so the terminal phase written during commit is kept when
                // this worker's id is recorded.
                ImportSession terminal = importer.loadSession(sessionId);
                if (terminal != null) {
                    terminal.setCommitWork(workId, false);
                    store.save(terminal);
                }
                return Result.success(new Data.Builder()
                        .putString(KEY_SESSION_ID, sessionId)
                        .putString("status", report.getStatus().name())
                        .build());
            } catch (Exception error) {
                try {
                    ImportSession failed = store.loadSession(sessionId);
                    if (failed != null) {
                        // A session that already finished keeps its outcome;
                        // only the work after the import failed.
                        if (failed.getPhase() == ImportSession.Phase.COMPLETED
                                || failed.getPhase() == ImportSession.Phase.PARTIAL) {
                            Log.w("ModuleImportWorker",
                                    "Post-import refresh will retry", error);
                            return Result.success(new Data.Builder()
                                    .putString(KEY_SESSION_ID, sessionId)
                                    .putString("status", failed.getPhase().name())
                                    .build());
                        }
                        // Any one of the three signals counts as a stop, so a user cancel is
                        // recorded as CANCELLED rather than FAILED.
                        boolean stopped = isStopped()
                                || cancellation.isCanceled()
                                || Thread.currentThread().isInterrupted();
                        failed.setPhase(stopped
                                ? ImportSession.Phase.CANCELLED
                                : ImportSession.Phase.FAILED);
                        // A failed preparation is not left marked as committing.
                        if (ACTION_PREPARE.equals(action)) {
                            failed.setCommitStarted(false);
                        }
                        failed.setFailure(safeMessage(error));
                        failed.setCommitWork(workId, false);
                        store.save(failed);
                        // Every item in the session gets an entry with the same outcome, because
                        // the failure is not traced to a single item.
                        List<ImportReport.EntryResult> results = new ArrayList<>();
                        for (ImportSession.Item item : failed.getItems()) {
                            results.add(new ImportReport.EntryResult(
                                    item.getDisplayName(), item.getModuleId(),
                                    stopped ? "INTERRUPTED" : "FAILED",
                                    false,
                                    stopped
                                            ? "Job stopped; earlier published modules remain and are recognized on retry"
                                            : safeMessage(error),
                                    item.getOriginalPath(),
                                    item.getQuarantineFileName()));
                        }
                        store.saveReport(new ImportReport(sessionId,
                                stopped ? ImportReport.Status.CANCELLED
                                        : ImportReport.Status.FAILED,
                                results, stopped
                                ? "Import interrupted; resume safely to complete remaining entries"
                                : safeMessage(error)));
                    }
                } catch (IOException ignored) {
                    // Keep the original error and avoid a secondary crash path.
                }
                // The output always carries the session id and a non-empty error message for
                // observers of the work.
                return Result.failure(new Data.Builder()
                        .putString(KEY_SESSION_ID, sessionId)
                        .putString("error", safeMessage(error))
                        .build());
            }
        } finally {
            // Clearing the thread reference means a late onStopped cannot interrupt whatever the
            // pooled thread runs next.
            BibleModuleSyncLock.release();
            workerThread = null;
        }
    }

    @Override
    public void onStopped() {
        // Cancel the cooperative signal and interrupt a thread blocked on I/O.
        super.onStopped();
        cancellation.cancel();
        // Copied once into a local, so the null check and the interrupt use the same value even if
        // doWork clears the field in between.
        Thread running = workerThread;
        if (running != null) {
            running.interrupt();
        }
    }

    private ForegroundInfo foreground(String title, String text,
                                      int progress, int maximum) {
        Context context = getApplicationContext();
        // Creating a channel that already exists does not add a second one, so calling this on
        // every update is harmless.
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, AppText.get(R.string.sync_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, CHANNEL)
                .setSmallIcon(R.drawable.ic_bible)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_bible,
                        AppText.get(R.string.ui_annuler_49ba329),
                        WorkManager.getInstance(context)
                                .createCancelPendingIntent(getId()));
        if (maximum > 0) {
            // Multiplying in long avoids int overflow before the division. Example: progress 300
            // of maximum 1200 gives 25; progress beyond the maximum is capped at 100.
            builder.setProgress(100, Math.min(100, (int)
                    ((long) progress * 100L / maximum)), false);
        } else {
            // A maximum of zero or less means the total is unknown, so an indeterminate bar is
            // shown.
            builder.setProgress(0, 0, true);
        }
        // From Android Q on, the foreground work declares the data-sync service type; older
        // versions use the plain constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(NOTIFICATION_ID, builder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(NOTIFICATION_ID, builder.build());
    }

    /**
     * Example: an IOException with a null or empty message becomes "IOException", so reports never
     * store a blank reason.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isEmpty()
                ? error.getClass().getSimpleName() : message;
    }

    /**
     * Deletes a prepared catalog ZIP staged under the app-private download
     * directory, either directly or in a UUID-named subfolder, and removes that
     * subfolder once it is empty. Other sources are left untouched.
     */
    private static void deletePreparedCatalogArchive(Context context, Uri source) {
        // Only file URIs can be staged catalog downloads; content URIs from the system picker
        // return here untouched.
        if (!"file".equalsIgnoreCase(source.getScheme())) {
            return;
        }
        try {
            // Both paths are made canonical, so "..", redundant separators and symbolic links
            // cannot make an outside file look as if it were in staging.
            File staging = new File(new File(context.getFilesDir(), "bible"),
                    "downloads").getCanonicalFile();
            File sourceFile = new File(source.getPath()).getCanonicalFile();
            File parent = sourceFile.getParentFile();
            // Accepted layouts: downloads/x.zip, or downloads/ followed by a 36-character name of
            // hex digits and hyphens, then /x.zip. Deeper nesting is not touched.
            boolean archiveInStaging = staging.equals(parent)
                    || (parent != null
                    && staging.equals(parent.getParentFile())
                    && parent.getName().matches("[0-9a-fA-F-]{36}"));
            if (!archiveInStaging) {
                return;
            }
            // Only names ending in .zip are deleted; the results of delete are not checked.
            if (sourceFile.getName().endsWith(".zip")) {
                sourceFile.delete();
                // The subfolder is removed only when nothing is left in it, and the staging
                // directory itself is never deleted.
                if (!staging.equals(parent)) {
                    File[] remaining = parent.listFiles();
                    if (remaining != null && remaining.length == 0) {
                        parent.delete();
                    }
                }
            }
        } catch (IOException ignored) {
            // Cleanup failures are ignored.
        }
    }

    /** Whether the source is a file inside the app-private download directory. */
    private static boolean isCatalogDownloadArchive(Context context, Uri source) {
        // A null path is rejected before any File is built from it.
        if (!"file".equalsIgnoreCase(source.getScheme())
                || source.getPath() == null) {
            return false;
        }
        try {
            File staging = new File(new File(context.getFilesDir(), "bible"),
                    "downloads").getCanonicalFile();
            File archive = new File(source.getPath()).getCanonicalFile();
            // Path.startsWith compares whole path elements, so a sibling such as downloads-old
            // does not count, but any depth below staging does.
            return archive.toPath().startsWith(staging.toPath());
        } catch (IOException ignored) {
            return false;
        }
    }
}
