/*
 * Checks that a font belongs to the catalog and queues one background download for it through
 * WorkManager, passing only the font id to FontDownloadWorker, which reports errors back under
 * KEY_ERROR. Work is unique per font under KEEP, so enqueuing a font whose download is still
 * pending or running leaves that work in place.
 */
package com.ixvitor.bible.bible.catalog;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Enqueues WorkManager font downloads. */
public final class FontDownloadController {
    public static final String TAG = "bible-font-download";
    public static final String KEY_FONT_ID = "font_id";
    public static final String KEY_ERROR = "error";

    private final Context context;

    public FontDownloadController(Context context) {
        // Keeps the application context so the controller does not hold on to an activity or other
        // short-lived context.
        this.context = context.getApplicationContext();
    }

    /**
     * Blocks the caller for up to 10 seconds each while WorkManager records the request and reports
     * the font's unique work; an enqueue failure or a timeout propagates as the thrown exception.
     * Returns the id of the work that is pending or running for the font, which may be an earlier
     * request kept under KEEP.
     */
    public UUID enqueue(FontCatalog.Font font) throws Exception {
        // Resolving the id through find rejects Font objects that are not in the current catalog.
        if (font == null || FontCatalog.find(font.getId()) == null) {
            throw new IllegalArgumentException(AppText.get(R.string.ui_une_police_du_catalogue_est_requise_5e36fdc));
        }
        long requestedAt = System.currentTimeMillis();
        String uniqueName = uniqueName(font.getId());
        Data input = new Data.Builder()
                .putString(KEY_FONT_ID, font.getId())
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FontDownloadWorker.class)
                .setInputData(input)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag(TAG)
                .addTag(fontTag(font.getId()))
                .addTag(workTag(font.getId(), requestedAt))
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, request)
                .getResult().get(10, TimeUnit.SECONDS);
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork(uniqueName).get(10, TimeUnit.SECONDS)) {
            if (!info.getState().isFinished()) {
                return info.getId();
            }
        }
        return request.getId();
    }

    /**
     * For the id cardo these give bible-font-download-cardo, bible-font-download-id-cardo and
     * bible-font-download-id-cardo-<request millis>, so observers can select all font work, one
     * font's work, or one request.
     */
    public static String uniqueName(String fontId) { return TAG + "-" + fontId; }
    public static String fontTag(String fontId) { return TAG + "-id-" + fontId; }
    public static String workTag(String fontId, long requestedAt) {
        return fontTag(fontId) + "-" + requestedAt;
    }
}
