/*
 * Turns a plan payload's reminderTime and day selection into a delay until the next matching local
 * time, then enqueues a one-shot ReadingPlanReminderWorker as unique work named per plan item.
 * Each delivery queues its successor through enqueueNext, so reminders form a chain rather than
 * periodic work. reconcile cancels every tagged reminder and rebuilds them from stored progress
 * while holding DELIVERY_LOCK, which the worker also holds while posting. Day selections are 7-bit
 * masks, with bit 0 for Monday through bit 6 for Sunday.
 */
package com.ixvitor.bible.bible.plan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.ixvitor.bible.bible.data.MyBibleProfileStore;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Schedules daily, weekday, or weekly reading plan reminders through WorkManager. */
public final class ReadingPlanReminderScheduler {
    /**
     * Added to every reminder request so that reconcile can cancel them all at once.
     */
    static final String REMINDER_TAG = "bible-reading-plan-reminder";
    static final String KEY_ITEM_ID = "progress_item_id";
    /**
     * Also held by ReadingPlanReminderWorker.doWork, so a rebuild and a delivery never interleave.
     */
    static final Object DELIVERY_LOCK = new Object();
    private static final String NAME_PREFIX = "bible-reading-plan-reminder-";
    private static final String RECONCILE_NAME = "bible-reading-plan-reminder-reconcile";

    private ReadingPlanReminderScheduler() {}

    public static void requestReconcile(@NonNull Context context) {
        // APPEND_OR_REPLACE queues a new reconcile after a pending one, or starts a fresh chain if
        // the previous one failed or was cancelled.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
            RECONCILE_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE,
            new OneTimeWorkRequest.Builder(ReadingPlanReminderReconcileWorker.class).build());
    }

    static void reconcile(@NonNull Context context) throws Exception {
        synchronized (DELIVERY_LOCK) {
            List<JSONObject> items;
            try (MyBibleProfileStore store = new MyBibleProfileStore(context)) {
                // The store is closed before any WorkManager call.
                items = store.items("READING_PLAN_PROGRESS");
            }
            // Each operation is awaited for up to 10 seconds; a timeout or failure propagates, so
            // the reconcile worker retries.
            WorkManager.getInstance(context).cancelAllWorkByTag(REMINDER_TAG).getResult().get(10, TimeUnit.SECONDS);
            for (JSONObject item : items) {
                JSONObject payload = item.optJSONObject("payload");
                String id = item.optString("id");
                if (payload != null && payload.optBoolean("reminderEnabled", false)) {
                    // Enabled items are re-enqueued with REPLACE at their next slot, and the
                    // others have their unique work cancelled.
                    enqueueReminder(context, id, payload).getResult().get(10, TimeUnit.SECONDS);
                } else {
                    WorkManager.getInstance(context).cancelUniqueWork(name(id)).getResult().get(10, TimeUnit.SECONDS);
                }
            }
        }
    }

    public static void schedule(@NonNull Context context, @Nullable String itemId, @Nullable String title,
                                @Nullable JSONObject payload) {
        if (itemId == null || itemId.trim().isEmpty() || payload == null
            || !payload.optBoolean("reminderEnabled", false)) return;
        // REPLACE drops any pending reminder for this item, so an edited time or day selection
        // takes effect at once.
        enqueueReminder(context, itemId, payload);
    }

    private static Operation enqueueReminder(@NonNull Context context, @NonNull String itemId,
                                             @NonNull JSONObject payload) {
        long delay = delayUntilNext(validTime(payload.optString("reminderTime", "09:00")),
            reminderDaysMask(payload), ZonedDateTime.now());
        return WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
            name(itemId), ExistingWorkPolicy.REPLACE, request(itemId, delay));
    }

    static void enqueueNext(@NonNull Context context, @Nullable String itemId, @Nullable String title,
                            @Nullable JSONObject payload) {
        if (itemId == null || payload == null || !payload.optBoolean("reminderEnabled", false)) return;
        String time = validTime(payload.optString("reminderTime", "09:00"));
        int days = reminderDaysMask(payload);
        // APPEND chains the next reminder behind the running one of the same name instead of
        // cancelling it, since this is called from inside that running worker.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(name(itemId),
            ExistingWorkPolicy.APPEND, request(itemId, delayUntilNext(time, days, ZonedDateTime.now())));
    }

    public static void cancel(@NonNull Context context, @Nullable String itemId) {
        if (itemId != null && !itemId.trim().isEmpty()) {
            WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(name(itemId));
        }
    }

    public static long delayUntilNext(@NonNull String reminderTime, @NonNull String frequency, int dayOfWeek) {
        String normalized = normalizeFrequency(frequency);
        // Subtraction binds tighter than the shift, so dayOfWeek 3 gives 1 << 2 = 4, which is
        // Wednesday. WEEKDAYS 31 covers Monday to Friday, and any other frequency means all seven
        // days.
        int mask = "WEEKDAYS".equals(normalized) ? 31
            : "WEEKLY".equals(normalized) ? 1 << Math.max(1, Math.min(7, dayOfWeek)) - 1 : 127;
        // Delegates to the LocalDateTime overload with the current local clock.
        return delayUntilNext(reminderTime, mask, LocalDateTime.now());
    }

    public static long delayUntilNext(@NonNull String reminderTime, int weekdays, @Nullable ZonedDateTime now) {
        ZonedDateTime reference = now != null ? now : ZonedDateTime.now();
        LocalTime time = LocalTime.parse(validTime(reminderTime));
        int enabled = weekdays & 0b1111111;
        // An empty mask is treated as every day.
        if (enabled == 0) enabled = 0b1111111;
        // Offsets 0 through 7 reach the same weekday next week when today's slot has already
        // passed.
        for (int offset = 0; offset < 8; offset++) {
            LocalDate date = reference.toLocalDate().plusDays(offset);
            // Resolving through the reference zone makes the delay follow real elapsed time across
            // offset changes.
            ZonedDateTime candidate = date.atTime(time).atZone(reference.getZone());
            if (candidate.isAfter(reference)
                && (enabled & (1 << date.getDayOfWeek().getValue() - 1)) != 0) {
                // Example: at Wednesday 10:00 with reminder time 09:00 and mask 31, today is
                // skipped and Thursday 09:00 is returned, 23 hours or 82,800,000 ms.
                return Math.max(0L, Duration.between(reference, candidate).toMillis());
            }
        }
        return TimeUnit.DAYS.toMillis(1);
    }

    public static long delayUntilNext(@NonNull String reminderTime, int weekdays, @Nullable LocalDateTime now) {
        LocalDateTime reference = now != null ? now : LocalDateTime.now();
        LocalTime time = LocalTime.parse(validTime(reminderTime));
        int enabled = weekdays & 0b1111111;
        if (enabled == 0) enabled = 0b1111111;
        LocalDateTime candidate = reference.toLocalDate().atTime(time);
        // Moves to tomorrow when today's time has already been reached, then steps one day at a
        // time until it hits an enabled weekday.
        if (!candidate.isAfter(reference)) candidate = candidate.plusDays(1);
        for (int offset = 0; offset < 8; offset++) {
            if ((enabled & (1 << candidate.getDayOfWeek().getValue() - 1)) != 0) {
                return Math.max(0L, Duration.between(reference, candidate).toMillis());
            }
            // Candidates after the first lose any seconds below the minute.
            candidate = candidate.plusDays(1).truncatedTo(ChronoUnit.MINUTES);
        }
        return TimeUnit.DAYS.toMillis(1);
    }

    private static int reminderDaysMask(@NonNull JSONObject payload) {
        // An explicit mask wins over reminderFrequency; only its low seven bits are kept, and zero
        // later means every day.
        if (payload.has("reminderDaysMask")) return payload.optInt("reminderDaysMask", 127) & 0b1111111;
        String normalized = normalizeFrequency(payload.optString("reminderFrequency", "DAILY"));
        if ("WEEKDAYS".equals(normalized)) return 31;
        if ("WEEKLY".equals(normalized)) {
            // reminderDayOfWeek is clamped to 1..7, with Monday as 1, and defaults to Monday.
            return 1 << Math.max(1, Math.min(7, payload.optInt("reminderDayOfWeek", 1))) - 1;
        }
        return 127;
    }

    @NonNull
    public static String normalizeFrequency(@Nullable String value) {
        if ("WEEKDAYS".equalsIgnoreCase(value)) return "WEEKDAYS";
        if ("WEEKLY".equalsIgnoreCase(value)) return "WEEKLY";
        // Matching ignores case; null and unknown values fall back to DAILY.
        return "DAILY";
    }

    @NonNull
    private static String validTime(@Nullable String value) {
        try {
            // Round-trips through LocalTime, so "7:5" fails to parse and becomes 09:00, while
            // "07:30:00" comes back as "07:30".
            return LocalTime.parse(value).toString();
        } catch (RuntimeException ignored) {
            return "09:00";
        }
    }

    private static OneTimeWorkRequest request(String itemId, long delayMillis) {
        Data data = new Data.Builder().putString(KEY_ITEM_ID, itemId).build();
        // The item id travels in input data for the worker, and the per-item name is added as a
        // second tag.
        return new OneTimeWorkRequest.Builder(ReadingPlanReminderWorker.class)
            .setInputData(data).setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .addTag(REMINDER_TAG).addTag(name(itemId)).build();
    }

    @NonNull
    private static String name(@Nullable String itemId) {
        // Keeps only lowercase hex digits and hyphens, so "Plan-AB12" becomes "a-ab12"; a null id
        // maps to "unknown".
        String cleanId = itemId == null ? "unknown"
            : itemId.toLowerCase(Locale.ROOT).replaceAll("[^a-f0-9-]", "");
        // When no characters survive, a hash of the original text keeps the name non-empty and the
        // same for the same id.
        if (cleanId.isEmpty()) cleanId = Integer.toHexString(String.valueOf(itemId).hashCode());
        return NAME_PREFIX + cleanId;
    }
}
