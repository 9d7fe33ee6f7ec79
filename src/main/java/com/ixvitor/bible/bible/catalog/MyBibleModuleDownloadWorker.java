/*
 * Runs as a WorkManager job that fetches a zip module from a list of HTTPS mirror URLs into
 * app-private storage and passes the finished archive to ImportJobController. doWork validates the
 * input and first asks the controller to resume an import for this work id. It then tries each
 * mirror in order through download, which follows up to five HTTPS-only redirects, enforces a 2
 * GiB cap and publishes progress and a foreground notification. Failures are split into
 * PermanentDownloadException and ordinary IOException, and only the latter can lead to a retry.
 * Partial and unreferenced archives are removed in doWork's finally block and, once older than a
 * day, by cleanupStaleDownloads.
 */
package com.ixvitor.bible.bible.catalog;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.importer.ImportJobController;
import com.ixvitor.bible.bible.importer.ImportSessionStore;
import com.ixvitor.bible.i18n.AppText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Downloads a catalog module, stores it, then hands it to the import controller. */
public final class MyBibleModuleDownloadWorker extends Worker {

    /**
     * Notification channel id shared by every download notification; foreground recreates the
     * channel with this id on each call.
     */
    private static final String CHANNEL = "bible_module_download";

    /**
     * Keeps the low 30 bits of the work id's hash and always sets bit 30, so the id lies between
     * 0x40000000 and 0x7FFFFFFF and is positive; for example a hash of -1 gives 0x7FFFFFFF. One
     * work request keeps one id, so each progress update replaces the same notification.
     */
    private int notificationId() {
        return 0x40000000 | (getId().hashCode() & 0x3FFFFFFF);
    }

    public MyBibleModuleDownloadWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Input keys are urls (mirror list, tried in order), abbreviation (shown in the
        // notification and echoed in the output) and filename (base name of the stored archive).
        // Any missing or blank value, or a rejected filename, fails at once without a retry.
        String[] mirrorUrls = getInputData().getStringArray("urls");
        String abbreviation = getInputData().getString("abbreviation");
        String filename = getInputData().getString("filename");
        if (mirrorUrls == null || mirrorUrls.length == 0 || abbreviation == null
                || abbreviation.trim().isEmpty() || !isSafeModuleFilename(filename)) {
            return Result.failure();
        }
        // Every run of the same work request uses files/bible/downloads/<work id>/<filename>.zip,
        // so a retried run finds the same completed path.
        File downloadRoot = new File(new File(getApplicationContext().getFilesDir(), "bible"), "downloads");
        File downloadDirectory = new File(downloadRoot, getId().toString());
        File completed = new File(downloadDirectory, filename + ".zip");
        // Name-based UUID derived from the work id, so every attempt of this request presents the
        // same operation id to the controller.
        UUID controllerOperationId = UUID.nameUUIDFromBytes((
                "mybible-import:" + getId()).getBytes(StandardCharsets.UTF_8));
        Uri completedSource = Uri.fromFile(completed);
        ImportJobController importController = new ImportJobController(getApplicationContext());
        try {
            // A non-null session means the controller already holds an import for this operation,
            // so success is reported without downloading again. An exception here ends the work as
            // a failure instead of falling through to a fresh download.
            UUID resumedSession = importController.resumeCatalogDownload(
                    completedSource, controllerOperationId);
            if (resumedSession != null) return success(resumedSession, abbreviation);
        } catch (Exception resumeError) {
            return failure(resumeError.getMessage() == null
                    ? AppText.get(R.string.ui_impossible_de_reprendre_limport_du_module_41197a4)
                    : resumeError.getMessage());
        }
        // The root must exist before cleanupStaleDownloads lists it and before the per-work
        // directory is created under it.
        if (!downloadRoot.isDirectory() && !downloadRoot.mkdirs()) {
            return failure(AppText.get(R.string.ui_impossible_de_creer_le_dossier_de_telechargement_1bb1f69));
        }
        cleanupStaleDownloads(getApplicationContext(), downloadRoot);
        if (!downloadDirectory.isDirectory() && !downloadDirectory.mkdirs()) {
            return failure(AppText.get(R.string.ui_impossible_de_preparer_le_dossier_du_module_2d4c10a));
        }
        File part = new File(downloadDirectory, filename + ".zip.part");
        boolean sessionCreated = false;
        try {
            // Starts in the foreground with an indeterminate bar (0 of 0). Waiting more than ten
            // seconds throws a timeout, which the generic catch turns into a failure.
            setForegroundAsync(foreground(abbreviation, 0, 0))
                    .get(10, TimeUnit.SECONDS);
            // lastFailure keeps the error of the latest mirror tried. temporary becomes true if
            // any mirror failed with an ordinary IOException, such as a timeout or an HTTP 503.
            IOException lastFailure = null;
            boolean temporary = false;
            for (String url : mirrorUrls) {
                // A cancelled worker returns before contacting the next mirror.
                if (isStopped()) return Result.failure();
                try {
                    download(url, part, abbreviation);
                    // The old archive is deleted first so that renameTo is not relied on to
                    // overwrite an existing file.
                    if (completed.exists() && !completed.delete()) {
                        throw new IOException(AppText.get(R.string.ui_impossible_de_remplacer_le_fichier_temporaire_du_module_d50184d));
                    }
                    if (!part.renameTo(completed)) {
                        throw new IOException(AppText.get(R.string.ui_impossible_de_finaliser_le_fichier_telecharge_0e642dd));
                    }
                    break;
                } catch (IOException failure) {
                    // A stop during the transfer surfaces as a PermanentDownloadException, so it
                    // is checked first and ends the run without an error message.
                    if (isStopped()) return Result.failure();
                    lastFailure = failure;
                    if (!(failure instanceof PermanentDownloadException)) temporary = true;
                    // The failed partial file is removed, and the next mirror writes to a new
                    // randomly named part file directly under the root. Any such file left behind
                    // is deleted by cleanupStaleDownloads once it is a day old.
                    part.delete();
                    part = new File(downloadRoot, UUID.randomUUID() + ".zip.part");
                }
            }
            // With no completed archive, a retry is requested only if some failure was temporary,
            // fewer than three run attempts have been made and the worker is not stopped. Run
            // attempt counts start at zero, so counts 0, 1 and 2 may retry, and the run with count
            // 3 fails with the last error.
            if (!completed.isFile()) {
                if (!temporary || getRunAttemptCount() >= 3 || isStopped()) {
                    throw lastFailure == null ? new PermanentDownloadException(
                            AppText.get(R.string.ui_aucun_miroir_https_disponible_597563a)) : lastFailure;
                }
                return Result.retry();
            }
            // Once the import session is prepared, the downloaded archive is kept for it.
            UUID session = importController.prepareCatalogDownload(
                    Uri.fromFile(completed), controllerOperationId);
            // Tells the finally block to keep the archive, which the prepared session now refers
            // to.
            sessionCreated = true;
            return success(session, abbreviation);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the future's get cleared before reporting the
            // failure.
            Thread.currentThread().interrupt();
            return Result.failure(new Data.Builder().putString("error",
                    AppText.get(R.string.ui_telechargement_interrompu_e858d03)).build());
        } catch (Exception failure) {
            return failure(failure.getMessage() == null
                    ? AppText.get(R.string.ui_le_telechargement_mybible_a_echoue_5b535c8)
                    : failure.getMessage());
        } finally {
            // Runs on every exit. After a successful rename the current part file no longer
            // exists, so this delete only matters after a failure or a stop.
            part.delete();
            if (!sessionCreated) {
                boolean offered = true;
                try {
                    offered = new ImportSessionStore(getApplicationContext())
                            .pendingSourceUris()
                            .contains(completedSource.toString());
                } catch (IOException ignored) {
                    // Keep the archive if the pending imports cannot be read.
                }
                // Deletes the archive only when no pending import lists its file URI, compared as
                // the same Uri.fromFile string that was given to the controller.
                if (!offered) completed.delete();
            }
            // The per-work directory is removed only once it is empty; listFiles returns null on
            // an I/O error, and then the directory is kept.
            File[] remaining = downloadDirectory.listFiles();
            if (remaining != null && remaining.length == 0) downloadDirectory.delete();
        }
    }

    /**
     * Streams one mirror into destination, overwriting it. Ordinary IOExceptions mark the mirror
     * as worth retrying. PermanentDownloadException marks errors that another attempt would
     * repeat: bad URLs, non-HTTPS targets, client errors, oversized or empty bodies, and a stopped
     * worker.
     */
    private void download(String url, File destination, String abbreviation) throws IOException {
        URL current;
        try {
            current = new URL(url);
        } catch (MalformedURLException malformedUrl) {
            throw new PermanentDownloadException(AppText.get(R.string.ui_adresse_de_miroir_mybible_invalide_7fe5fa5),
                    malformedUrl);
        }
        // redirects runs from 0 to 5, and a redirect seen at count 5 throws, so at most five
        // redirects are followed.
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (!"https".equalsIgnoreCase(current.getProtocol())) {
                throw new PermanentDownloadException(AppText.get(R.string.ui_ce_miroir_nutilise_pas_https_9a4b66d));
            }
            long received = 0;
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) current.openConnection();
            } catch (RuntimeException unverifiedAddress) {
                throw new PermanentDownloadException(
                        AppText.get(R.string.ui_adresse_de_miroir_mybible_invalide_7fe5fa5), unverifiedAddress);
            }
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Redirects are handled by hand below so that every hop can be checked for HTTPS
            // before it is requested.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/zip, application/octet-stream");
            // Request the archive without transport compression.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "Bible-Android/2.0 MyBible-Module-Download");
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 5) {
                        throw new PermanentDownloadException(AppText.get(R.string.ui_redirection_du_depot_mybible_invalide_6983198));
                    }
                    try {
                        // Location may be relative, so it is resolved against the current URL.
                        current = new URL(current, location);
                    } catch (MalformedURLException invalidRedirect) {
                        throw new PermanentDownloadException(
                                AppText.get(R.string.ui_redirection_du_depot_mybible_invalide_6983198), invalidRedirect);
                    }
                    if (!"https".equalsIgnoreCase(current.getProtocol())) {
                        throw new PermanentDownloadException(AppText.get(R.string.ui_le_depot_mybible_a_redirige_vers_une_adresse_non_https_d651517));
                    }
                    continue;
                }
                if (status < 200 || status >= 300) {
                    String message = AppText.get(R.string.ui_le_depot_mybible_repond_http_214949e) + status + ".";
                    // 408, 429 and 5xx are treated as temporary and may lead to a retry. Every
                    // other non-2xx status, 1xx included, is permanent.
                    if (status == 408 || status == 429 || status >= 500) throw new IOException(message);
                    throw new PermanentDownloadException(message);
                }
                // total is -1 when the length is unknown, which passes this check; the byte count
                // below enforces the same cap while streaming.
                long total = connection.getContentLengthLong();
                if (total > (2L * 1024L * 1024L * 1024L)) {
                    throw new PermanentDownloadException(
                            AppText.get(R.string.ui_ce_module_depasse_la_limite_de_telechargement_de_lapplicat_d6bef6a));
                }
                byte[] buffer = new byte[32 * 1024];
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(destination)) {
                    int read;
                    // Starting at -256 KiB makes the first chunk trigger a progress report, since
                    // any positive received minus -262144 reaches 262144. Later reports come every
                    // 256 KiB, or when received reaches total.
                    long lastReport = -256 * 1024L;
                    while ((read = input.read(buffer)) != -1) {
                        if (isStopped() || Thread.currentThread().isInterrupted()) {
                            throw new PermanentDownloadException(
                                    AppText.get(R.string.ui_telechargement_interrompu_e858d03));
                        }
                        // Comparing read with the cap minus received refuses a chunk before it
                        // would push received past 2 GiB; for example, with 10 bytes left under
                        // the cap, a 32768-byte read throws.
                        if (read > 2L * 1024L * 1024L * 1024L - received) {
                            throw new PermanentDownloadException(
                                    AppText.get(R.string.ui_ce_module_depasse_la_limite_de_telechargement_de_lapplicat_d6bef6a));
                        }
                        output.write(buffer, 0, read);
                        received += read;
                        if (received - lastReport >= 256 * 1024L || (total > 0 && received >= total)) {
                            setProgressAsync(new Data.Builder().putLong("done", received)
                                    .putLong("total", total).putString("abbreviation", abbreviation).build());
                            // The notification bar moves only when the total is known, while the
                            // progress Data with done, total and abbreviation is published either
                            // way.
                            if (total > 0) setForegroundAsync(foreground(abbreviation, received, total));
                            lastReport = received;
                        }
                    }
                    // Flushes the file to storage before the caller renames it to the completed
                    // name.
                    output.getFD().sync();
                }
                // Bodies shorter than four bytes are rejected as empty.
                if (received < 4) {
                    throw new PermanentDownloadException(
                            AppText.get(R.string.ui_le_depot_mybible_a_renvoye_un_fichier_vide_02a705b));
                }
                return;
            } finally {
                // Runs on every path, including the continue taken after a redirect.
                connection.disconnect();
            }
        }
        throw new PermanentDownloadException(
                AppText.get(R.string.ui_trop_de_redirections_pour_le_telechargement_du_module_3a4d30e));
    }

    /**
     * IOException subtype marking failures that doWork does not count as temporary; it still flows
     * through the same catch as other IOExceptions.
     */
    private static final class PermanentDownloadException extends IOException {
        PermanentDownloadException(@NonNull String message) {
            super(message);
        }

        PermanentDownloadException(@NonNull String message, @NonNull Throwable cause) {
            super(message, cause);
        }
    }

    // Rejects names that could escape the module download directory.
    private static boolean isSafeModuleFilename(String filename) {
        // Length is capped at 180 characters before the .zip and .zip.part suffixes are appended.
        return filename != null && !filename.isEmpty() && filename.length() <= 180
                && !".".equals(filename) && !"..".equals(filename)
                && filename.indexOf('/') < 0 && filename.indexOf('\\') < 0
                && filename.indexOf('\0') < 0;
    }

    // Removes downloads older than a day, keeping archives still referenced by a pending import.
    private static void cleanupStaleDownloads(
            @NonNull Context context, @NonNull File downloadRoot) {
        // A null listing skips cleanup entirely.
        File[] sessions = downloadRoot.listFiles();
        if (sessions == null) return;
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        Set<String> referenced = null;
        // If pending imports cannot be read, referenced stays null and no .zip is deleted, but
        // stale .zip.part files are still removed.
        try {
            referenced = new ImportSessionStore(context).pendingSourceUris();
        } catch (IOException ignored) {
        }
        for (File session : sessions) {
            // Loose files in the root are the random part files made after a failed mirror. Stale
            // ones are deleted, and stale archives only when no pending import references them.
            if (session.isFile() && session.lastModified() < cutoff) {
                if (session.getName().endsWith(".zip.part")) session.delete();
                else if (session.getName().endsWith(".zip") && referenced != null
                        && !referenced.contains(Uri.fromFile(session).toString())) session.delete();
                continue;
            }
            // A directory is scanned only if its own modification time is older than a day, and
            // inside it only files older than a day are touched.
            if (!session.isDirectory() || session.lastModified() >= cutoff) continue;
            File[] incomplete = session.listFiles();
            if (incomplete == null) continue;
            for (File download : incomplete) {
                if (!download.isFile() || download.lastModified() >= cutoff) continue;
                if (download.getName().endsWith(".zip.part")) download.delete();
                else if (download.getName().endsWith(".zip") && referenced != null
                        && !referenced.contains(Uri.fromFile(download).toString())) download.delete();
            }
            // A directory left empty is removed.
            File[] remaining = session.listFiles();
            if (remaining != null && remaining.length == 0) session.delete();
        }
    }

    @NonNull
    private ForegroundInfo foreground(String abbreviation, long done, long total) {
        // Android updates an existing channel with the same id instead of adding a second one.
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, AppText.get(R.string.ui_modules_bible_cb30619), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_bible)
                .setContentTitle(AppText.get(R.string.ui_telechargement_mybible_402d05e))
                .setContentText(abbreviation)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_bible, AppText.get(R.string.ui_annuler_49ba329),
                        WorkManager.getInstance(context).createCancelPendingIntent(getId()));
        // The percentage is done*100/total, capped at 100; for example, 1,500,000 of 3,000,000
        // bytes gives 50. With no known total the bar is indeterminate.
        if (total > 0) builder.setProgress(100, (int) Math.min(100, done * 100 / total), false);
        else builder.setProgress(0, 0, true);
        // From API 29 the foreground info declares the data-sync service type; older versions take
        // no type.
        return Build.VERSION.SDK_INT >= 29
                ? new ForegroundInfo(notificationId(), builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(notificationId(), builder.build());
    }

    /**
     * Failure output carries the message under the error key.
     */
    private Result failure(String message) {
        return Result.failure(new Data.Builder().putString("error", message).build());
    }

    /**
     * Success output carries the session id as a string under import_session, plus the
     * abbreviation.
     */
    private Result success(UUID session, String abbreviation) {
        return Result.success(new Data.Builder()
                .putString("import_session", session.toString())
                .putString("abbreviation", abbreviation)
                .build());
    }
}
