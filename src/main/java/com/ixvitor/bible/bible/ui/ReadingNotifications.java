/*
 * Keeps the reminder settings in a private SharedPreferences file and one unique WorkManager chain
 * under WORK. schedule starts or restarts the chain and mints a new generation when replacing.
 * appendNext lets each worker queue the next run behind itself. request builds a one-time run
 * delayed until the next occurrence of the chosen time. LOCK serialises these with the settings
 * dialog and with delivery.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class ReadingNotifications {
    static final String WORK = "bible-daily-reading-notifications";
    /**
     * A plain in-process monitor shared with the settings dialog and the worker.
     */
    static final Object LOCK = new Object();

    private ReadingNotifications() {
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(WORK, Context.MODE_PRIVATE);
    }

    static String time(Context context) {
        return preferences(context).getString("time", "09:00");
    }

    /**
     * Example: at 10:00 with time "09:00", today at 09:00 is not after now, so the target becomes
     * tomorrow at 09:00, a delay of 82,800,000 ms (23 hours). Text that does not parse falls back
     * to 09:00, and Math.max keeps the result from going negative.
     */
    static long nextDelay(String time, ZonedDateTime now) {
        LocalTime target;
        try {
            target = LocalTime.parse(time);
        } catch (RuntimeException invalidSchedule) {
            target = LocalTime.of(9, 0);
        }
        ZonedDateTime next = now.toLocalDate().atTime(target).atZone(now.getZone());
        // A target equal to now also moves to the next day, so a run that fires exactly on time
        // schedules tomorrow rather than itself again.
        if (!next.isAfter(now)) {
            next = now.toLocalDate().plusDays(1).atTime(target).atZone(now.getZone());
        }
        return Math.max(0L, Duration.between(now, next).toMillis());
    }

    public static void schedule(Context context, boolean replace) {
        synchronized (LOCK) {
            SharedPreferences preferences = preferences(context);
            if (!preferences.getBoolean("daily", false)
                    && !preferences.getBoolean("smart", false)) {
                WorkManager.getInstance(context).cancelUniqueWork(WORK);
                return;
            }
            String generation = preferences.getString("generation", "");
            // A new UUID is minted when replacing or when no generation exists yet. If the commit
            // fails, nothing is enqueued, so no work carries a token that was never stored.
            if (replace || generation.isEmpty()) {
                generation = UUID.randomUUID().toString();
                if (!preferences.edit().putString("generation", generation).commit()) return;
            }
            // REPLACE cancels the pending chain and starts over. KEEP leaves an existing chain
            // running, so repeated non-replacing calls do not add runs.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK,
                    replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                    request(context, generation));
        }
    }

    static void appendNext(Context context, String generation) {
        synchronized (LOCK) {
            SharedPreferences preferences = preferences(context);
            // Only the current generation may extend the chain, and only while at least one
            // reminder is on.
            if (!generation.equals(preferences.getString("generation", ""))
                    || (!preferences.getBoolean("daily", false)
                    && !preferences.getBoolean("smart", false))) {
                return;
            }
            // APPEND makes the new run wait until the current work in the chain finishes. Under
            // WorkManager, if that earlier work fails or is cancelled, the appended run is failed
            // or cancelled as well.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK,
                    ExistingWorkPolicy.APPEND, request(context, generation));
        }
    }

    /**
     * The delay is computed when the request is built, from the time stored at that moment.
     */
    private static OneTimeWorkRequest request(Context context, String generation) {
        return new OneTimeWorkRequest.Builder(ReadingNotificationWorker.class)
                .setInputData(new Data.Builder().putString("generation", generation).build())
                .setInitialDelay(nextDelay(time(context), ZonedDateTime.now()),
                        TimeUnit.MILLISECONDS)
                .build();
    }
}
