/*
 * Background update check that downloads a small JSON manifest, validates it through
 * UpdateManifestPolicy and, when a newer build is described, stores it and posts a notification
 * that opens BibleActivity. schedule registers a twelve-hourly job plus a one-off startup run,
 * both waiting for network, and each run goes doWork, readManifest, then notifyUpdate. The
 * preferences file keeps the last validated manifest and the last version code announced, so each
 * version is announced once. Nothing here downloads or installs a package.
 */
package com.ixvitor.bible.update;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.BuildConfig;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Vérifie périodiquement le catalogue officiel et notifie sans jamais installer. */
public final class AppUpdateWorker extends Worker {

    public AppUpdateWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Can be called on every launch: UPDATE replaces the periodic job's definition under its
     * unique name, and KEEP leaves a queued startup check in place instead of adding another.
     */
    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                AppUpdateWorker.class, 12, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "drivesync-update-periodic",
                ExistingPeriodicWorkPolicy.UPDATE,
                periodic);
        OneTimeWorkRequest startup = new OneTimeWorkRequest.Builder(AppUpdateWorker.class)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                "drivesync-update-startup", ExistingWorkPolicy.KEEP, startup);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            JSONObject manifest = readManifest();
            if (!UpdateManifestPolicy.available(manifest, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE)) {
                return Result.success();
            }
            // Clamps the long code into int range, e.g. 5000000000 becomes 2147483647, so the
            // stored value cannot wrap negative.
            int versionCode = (int) Math.min(Integer.MAX_VALUE,
                    UpdateManifestPolicy.versionCode(manifest));
            String versionName = manifest.optString("versionName", String.valueOf(versionCode));
            Context context = getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences(
                    "drive_sync_updates", Context.MODE_PRIVATE);
            // Conserve le manifeste validé.
            preferences.edit().putString("available_manifest", manifest.toString()).apply();
            // Checked after saving, so the validated manifest is kept even when notifications are
            // denied on API 33 and later; the run still succeeds.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return Result.success();
            }
            // The default 0 never matches, because available already required a code above 465.
            if (preferences.getInt("last_notified", 0) == versionCode) return Result.success();
            // The code is recorded only when posting worked, so a refused notification is tried
            // again on a later run.
            if (notifyUpdate(context, versionName)) {
                preferences.edit().putInt("last_notified", versionCode).apply();
            }
            return Result.success();
        } catch (Exception exception) {
            // IOException, such as HTTP 5xx or 429, asks WorkManager to retry; other errors,
            // including other non-200 codes and malformed JSON, fail the run.
            return UpdateManifestPolicy.retryable(exception) ? Result.retry() : Result.failure();
        }
    }

    @NonNull
    public static JSONObject readManifest() throws Exception {
        // Trailing slashes are stripped so the joined path has a single slash before apks.
        String base = BuildConfig.UPDATE_SERVER_URL.replaceAll("/+$", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                base + BuildConfig.UPDATE_MANIFEST_PATH).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Server-side and rate-limit codes become IOException so doWork retries them; any
            // other non-200 code fails the run.
            int code = connection.getResponseCode();
            if (code >= 500 || code == 429) {
                throw new IOException("Catalogue indisponible (HTTP " + code + ")");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Catalogue indisponible (HTTP " + code + ")");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The 32 KiB cap is checked before each write, e.g. 30000 bytes held plus a
                    // 4096-byte read gives 34096 and aborts.
                    if (output.size() + read > 32_768) {
                        throw new IllegalStateException("Manifeste trop volumineux");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(),
                        StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static final String CHANNEL = "drive_sync_updates";
    private static final int NOTIFICATION_ID = 7341;

    /**
     * Returns whether the notification was posted; doWork marks the version as notified only on
     * true.
     */
    private static boolean notifyUpdate(Context context, String versionName) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Creating a channel whose id already exists does not duplicate it, so no separate
            // setup step is needed.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, AppText.get(R.string.update_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, BibleActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("install_drive_sync_update", true);
        // Signed before wrapping, because the PendingIntent takes the intent as it stands at this
        // point.
        InternalIntentToken.sign(context, intent);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID,
                    new NotificationCompat.Builder(context, CHANNEL)
                            .setSmallIcon(R.drawable.ic_bible)
                            .setContentTitle(AppText.get(R.string.ui_bible_mise_a_jour_disponible_b821921))
                            .setContentText(AppText.get(R.string.ui_la_version_8f440bd) + versionName + AppText.get(R.string.ui_peut_etre_installee_030231c))
                            .setContentIntent(pending)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
