/*
 * Turns a MyBible catalog entry into one network-bound WorkManager job, keyed by a SHA-256 hash of
 * the entry's type and lowercased filename, so repeated requests for the same module reuse an
 * unfinished job instead of starting another. enqueue checks the unique name for a running job,
 * builds the worker input and tags, enqueues with KEEP, then reads the unique work back to report
 * which job holds the name. Each WorkManager step blocks the calling thread for up to 10 seconds.
 * The static helpers rebuild the same key and tags so other code can find these jobs.
 */
package com.ixvitor.bible.bible.catalog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** Manages one unique WorkManager unit per MyBible catalog entry. */
public final class MyBibleModuleDownloadController {
    /**
     * Added to every job and used as the prefix of entryTag, so all catalog downloads can be
     * queried together.
     */
    public static final String TAG = "mybible-catalog-download";

    public static final String KEY_URLS = "urls";
    public static final String KEY_ABBREVIATION = "abbreviation";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_ENTRY_KEY = "entry_key";
    public static final String KEY_REQUESTED_AT = "requested_at";
    public static final String KEY_IMPORT_SESSION = "import_session";
    public static final String KEY_ERROR = "error";

    private final Context context;

    public MyBibleModuleDownloadController(@NonNull Context context) {
        // Holding the application context lets the controller outlive the caller's context.
        this.context = context.getApplicationContext();
    }

    @NonNull
    public UUID enqueue(@NonNull MyBibleCatalogEntry entry) throws Exception {
        if (entry == null || entry.getDownloadUrls().isEmpty()) {
            throw new IllegalArgumentException("A downloadable MyBible module is required");
        }
        // Rejects entries that CatalogEditionPolicy marks unavailable, with a localized message.
        if (!CatalogEditionPolicy.available(entry)) {
            throw new IllegalArgumentException(AppText.get(R.string.ui_ce_module_nest_plus_disponible_cec5fa6));
        }
        String entryKey = entryKey(entry);
        // Hashing gives a fixed 64-character hex suffix whatever the filename contains. The same
        // type and filename in any letter case map to the same name.
        String uniqueName = "mybible-module-" + digest(entryKey);
        try {
            List<WorkInfo> current = WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork(uniqueName)
                    .get(10, TimeUnit.SECONDS);
            for (WorkInfo info : current) {
                // An unfinished job is reused and its id returned. Finished jobs are skipped, so a
                // request after success or failure starts a new job.
                if (!info.getState().isFinished()) return info.getId();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException | java.util.concurrent.TimeoutException e) {
            throw new IllegalStateException(AppText.get(R.string.ui_impossible_de_verifier_le_telechargement_existant_8155273), e);
        }

        UUID id = UUID.randomUUID();
        // Its value goes into the input and into workTag, which sets apart attempts for the same
        // entry.
        long requestedAt = System.currentTimeMillis();
        Data input = new Data.Builder()
                .putStringArray(KEY_URLS, entry.getDownloadUrls().toArray(new String[0]))
                .putString(KEY_ABBREVIATION, entry.getAbbreviation())
                .putString(KEY_FILENAME, entry.getFilename())
                .putString(KEY_ENTRY_KEY, entryKey)
                .putLong(KEY_REQUESTED_AT, requestedAt)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MyBibleModuleDownloadWorker.class)
                .setId(id)
                .setInputData(input)
                .setConstraints(constraints)
                .addTag(TAG)
                .addTag(entryTag(entryKey))
                .addTag(workTag(entryKey, requestedAt))
                .build();
        // With KEEP, if another caller enqueued under this name after the check above, this
        // request is dropped and the existing job stays.
        Operation operation = WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, request);
        try {
            operation.getResult().get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException | java.util.concurrent.TimeoutException e) {
            throw new IllegalStateException(AppText.get(R.string.ui_impossible_de_lancer_le_telechargement_du_module_22e6dd2), e);
        }
        try {
            List<WorkInfo> current = WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork(uniqueName)
                    .get(10, TimeUnit.SECONDS);
            // If our id is listed, our request won. Otherwise a concurrent unfinished job holds
            // the name and its id is returned. If neither is found, our id is returned as a
            // fallback.
            for (WorkInfo info : current) if (id.equals(info.getId())) return id;
            for (WorkInfo info : current) if (!info.getState().isFinished()) return info.getId();
            return id;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException | java.util.concurrent.TimeoutException e) {
            throw new IllegalStateException(AppText.get(R.string.ui_impossible_de_suivre_le_telechargement_du_module_42b0708), e);
        }
    }

    @NonNull
    public static String entryKey(@NonNull MyBibleCatalogEntry entry) {
        // For example, filename "KJV.SQLite3" gives "<TYPE>:kjv.sqlite3". Locale.ROOT keeps the
        // lowercasing the same on every device locale.
        return entry.getType().name() + ":" + entry.getFilename().toLowerCase(Locale.ROOT);
    }

    @NonNull
    public static String entryTag(@NonNull String entryKey) {
        return TAG + "-" + digest(entryKey);
    }

    @NonNull
    public static String workTag(@NonNull String entryKey, long requestedAt) {
        // For example, requestedAt 12345 gives entryTag(entryKey) + "-12345".
        return entryTag(entryKey) + "-" + requestedAt;
    }

    @NonNull
    private static String digest(@NonNull String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(64);
            // Masking with 0xff treats the byte as unsigned, so each byte gives exactly two hex
            // digits and 32 bytes fill the 64-character capacity.
            for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support SHA-256, so this branch marks a case that
            // should not occur.
            throw new AssertionError(e);
        }
    }
}
