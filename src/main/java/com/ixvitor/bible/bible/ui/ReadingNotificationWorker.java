/*
 * Runs as a WorkManager job that posts the daily-verse and smart reading reminders, then queues
 * its own next run. Every run carries a generation token, and a run whose token no longer matches
 * the stored one does nothing, which is how rescheduling ends older chains. deliver rechecks the
 * token, the enabled flag and a per-kind "sent_" date under ReadingNotifications.LOCK, so each
 * kind is posted at most once per calendar day, even across repeats and retries. A failure to load
 * the verse or to record a delivery returns retry instead of appending the next run.
 */
package com.ixvitor.bible.bible.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.bible.sync.BibleModuleSyncLock;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;

import java.io.IOException;
import java.time.LocalDate;

public final class ReadingNotificationWorker extends Worker {
    static final String CHANNEL = "bible-daily-reading";
    /**
     * The two ids let each kind be shown and cancelled on its own. They are also the PendingIntent
     * request codes.
     */
    static final int DAILY_NOTIFICATION_ID = 6101;
    static final int SMART_NOTIFICATION_ID = 6102;

    public ReadingNotificationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String generation = getInputData().getString("generation");
        SharedPreferences preferences = ReadingNotifications.preferences(context);
        // A missing or stale generation ends the run with success and appends nothing, so that
        // chain stops here.
        if (generation == null || !generation.equals(preferences.getString("generation", ""))) {
            return Result.success();
        }
        // With both kinds off, the chain ends; only ReadingNotifications.schedule starts it again.
        if (!preferences.getBoolean("daily", false)
                && !preferences.getBoolean("smart", false)) {
            return Result.success();
        }
        boolean retry = false;
        try {
            // While notifications are disabled nothing is posted, but the next day's run is still
            // queued.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                ReadingNotifications.appendNext(context, generation);
                return Result.success();
            }
            BibleServices services = BibleServices.get(context);
            LocalDate today = LocalDate.now();
            if (preferences.getBoolean("daily", false)
                    && !today.toString().equals(preferences.getString("sent_daily", ""))) {
                try {
                    // Loading happens while the module sync lock is held, and the finally block
                    // releases it even when loading throws.
                    BibleModuleSyncLock.acquire();
                    HomeReadingData.DailyVerse daily;
                    try {
                        daily = HomeReadingData.loadDailyVerse(services);
                    } finally {
                        BibleModuleSyncLock.release();
                    }
                    // A null verse posts nothing and does not cause a retry.
                    if (daily != null) {
                        deliver("daily", generation, AppText.get(R.string.notification_daily),
                                daily.text + "\n" + daily.reference + " (" + daily.abbreviation + ")",
                                daily);
                    }
                } catch (IOException unavailable) {
                    // Only marks the run for retry, so the smart reminder below is still attempted
                    // in this run. This catch also receives deliver's IOException when recording
                    // the send fails.
                    retry = true;
                    Log.w("BibleNotifications", "Daily verse is temporarily unavailable",
                            unavailable);
                }
            }
            if (preferences.getBoolean("smart", false)
                    && !today.toString().equals(preferences.getString("sent_smart", ""))) {
                BibleUsageStore.ReadingInsights insights =
                        services.usage().readingInsights(today);
                // The smart reminder is sent when there is no recorded reading or the last reading
                // was on an earlier day.
                if (insights.lastReadDate == null || insights.daysSinceLastReading > 0) {
                    String body = insights.lastReadDate == null
                            ? AppText.get(R.string.ui_votre_lecture_du_jour_vous_attend_1363f6d)
                            : DailyReadingMessage.forDay("", insights, today).body;
                    deliver("smart", generation, AppText.get(R.string.notification_open_reading),
                            body, null);
                }
            }
            // Returning retry skips appendNext, and WorkManager reruns this same request later. On
            // that rerun, any kind already recorded as sent today is skipped.
            if (retry) return Result.retry();
            ReadingNotifications.appendNext(context, generation);
            return Result.success();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before asking WorkManager to retry.
            Thread.currentThread().interrupt();
            return Result.retry();
        } catch (Exception recoverable) {
            Log.w("BibleNotifications", "Could not prepare the daily notification", recoverable);
            return Result.retry();
        }
    }

    private void deliver(String kind, String generation, String title, String text,
                         HomeReadingData.DailyVerse passage)
            throws IOException {
        // Holding the lock stops a settings save from changing the generation or flags between the
        // checks below and the post.
        synchronized (ReadingNotifications.LOCK) {
            Context context = getApplicationContext();
            SharedPreferences preferences = ReadingNotifications.preferences(context);
            String today = LocalDate.now().toString();
            // Skips posting when WorkManager has stopped this job, the token is stale, this kind
            // is off, or it was already recorded today.
            if (isStopped()
                    || !generation.equals(preferences.getString("generation", ""))
                    || !preferences.getBoolean(kind, false)
                    || today.equals(preferences.getString("sent_" + kind, ""))) {
                return;
            }
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            if (manager == null) return;
            // Creating a channel whose id already exists does not override an importance the user
            // chose, so the check below sees the user's setting.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    AppText.get(R.string.notification_preferences), NotificationManager.IMPORTANCE_DEFAULT));
            NotificationChannel installed = manager.getNotificationChannel(CHANNEL);
            if (installed.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return;
            }
            // The data URI differs per kind, so the two intents never compare equal. The action
            // extra chooses between opening the Bible and opening the given passage.
            Intent intent = new Intent(context, BibleActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setData(Uri.parse("bible-reminder://daily/" + kind))
                    .putExtra("bible_widget_action",
                            passage == null ? "bible" : "passage");
            if (passage != null) {
                intent.putExtra("bible_widget_module", passage.moduleId)
                        .putExtra("bible_widget_numbering",
                                passage.ref.getNumbering().name())
                        .putExtra("bible_widget_book",
                                passage.ref.getBookNumber())
                        .putExtra("bible_widget_chapter",
                                passage.ref.getChapter())
                        .putExtra("bible_widget_verse",
                                passage.ref.getVerse());
            }
            InternalIntentToken.sign(context, intent);
            int notificationId = "daily".equals(kind)
                    ? DAILY_NOTIFICATION_ID : SMART_NOTIFICATION_ID;
            // FLAG_UPDATE_CURRENT refreshes the extras on an existing PendingIntent with the same
            // request code, so a new day's passage replaces the old one.
            PendingIntent pending = PendingIntent.getActivity(context, notificationId,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_bible)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pending)
                    .setAutoCancel(true);
            try {
                NotificationManagerCompat.from(context).notify(notificationId,
                        notification.build());
            } catch (SecurityException denied) {
                return;
            }
            // A failed checked write must retry even after the notification is shown.
            if (!preferences.edit().putString("sent_" + kind, today).commit()) {
                // The exception reaches doWork's IOException handler, which turns the run into a
                // retry.
                throw new IOException("Could not persist notification delivery");
            }
        }
    }
}
