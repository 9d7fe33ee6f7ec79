/*
 * Delivers one reading plan reminder. It reloads the plan's progress item by the id in its input
 * data, posts a notification that opens BibleActivity on that plan, then asks
 * ReadingPlanReminderScheduler.enqueueNext for the following occurrence. The whole delivery runs
 * under the scheduler's DELIVERY_LOCK, so it cannot overlap a reconcile, and isStopped checks let
 * a cancellation from that reconcile suppress the post. A missing or disabled plan ends the chain
 * because no successor is queued.
 */
package com.ixvitor.bible.bible.plan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.MyBibleProfileStore;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;

import java.io.IOException;

import org.json.JSONObject;

/** Posts the reading plan reminder notification and queues the next reminder. */
public final class ReadingPlanReminderWorker extends Worker {
    private static final String CHANNEL_ID = "bible-reading-plan-reminders";

    public ReadingPlanReminderWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull @Override public Result doWork() {
        String itemId = getInputData().getString(ReadingPlanReminderScheduler.KEY_ITEM_ID);
        // Without an item id the reminder cannot be matched to a plan, so it fails instead of
        // retrying.
        if (itemId == null || itemId.trim().isEmpty()) return Result.failure();
        synchronized (ReadingPlanReminderScheduler.DELIVERY_LOCK) {
        // Checked after taking the lock, since a reconcile holding it may have cancelled this work
        // in the meantime.
        if (isStopped()) return Result.success();
        try (MyBibleProfileStore store = new MyBibleProfileStore(getApplicationContext())) {
            JSONObject payload = null;
            for (JSONObject item : store.items("READING_PLAN_PROGRESS")) {
                if (itemId.equals(item.optString("id"))) { payload = item.optJSONObject("payload"); break; }
            }
            // A deleted or disabled plan returns success without calling enqueueNext, which ends
            // this item's chain.
            if (payload == null || !payload.optBoolean("reminderEnabled", false)) return Result.success();
            // Falls back from planTitle to moduleAbbreviation to a localized default, and a blank
            // result also gets the default.
            String title = payload.optString("planTitle", payload.optString("moduleAbbreviation", AppText.get(R.string.ui_plan_de_lecture_79ba054)));
            if (title.trim().isEmpty()) title = AppText.get(R.string.ui_plan_de_lecture_79ba054);
            String message = payload.optString("reminderMessage", "");
            // Checked again just before posting, so work stopped during the store read shows
            // nothing.
            if (isStopped()) return Result.success();
            postNotification(itemId, title, message, payload.optString("moduleAbbreviation", ""));
            ReadingPlanReminderScheduler.enqueueNext(getApplicationContext(), itemId, title, payload);
            return Result.success();
        } catch (IOException | RuntimeException exception) {
            // Store read failures and runtime errors are handed back to WorkManager as a retry.
            return Result.retry();
        }
        }
    }

    private void postNotification(String itemId, String title, String message, String moduleAbbreviation) {
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                AppText.get(R.string.ui_rappels_de_lecture_0879249), NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists has no effect, so doing it on every post is
            // harmless.
            manager.createNotificationChannel(channel);
        }
        // The item-specific data Uri keeps intents for different plans distinct when
        // PendingIntents are compared.
        Intent openPlan = new Intent(context, BibleActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .setData(new Uri.Builder().scheme("bible-reminder").authority("plan")
                .appendPath(itemId).build());
        if (moduleAbbreviation != null && !moduleAbbreviation.isEmpty()) {
            // Extras are added, and the intent is signed with InternalIntentToken, only when a
            // module abbreviation is known.
            openPlan.putExtra("bible_widget_action", "plan")
                .putExtra("bible_widget_key", moduleAbbreviation);
        }
        if (moduleAbbreviation != null && !moduleAbbreviation.isEmpty()) {
            InternalIntentToken.sign(context, openPlan);
        }
        // Uses a per-item request code; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // PendingIntent for the same plan.
        int requestCode = itemId.hashCode();
        PendingIntent content = PendingIntent.getActivity(context, requestCode, openPlan,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bible).setContentTitle(title)
            .setContentText(message == null || message.trim().isEmpty()
                ? AppText.get(R.string.ui_votre_lecture_du_jour_vous_attend_1363f6d) : message.trim())
            .setContentIntent(content)
            .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        try {
            // Reusing the item's hash as the notification id replaces the previous reminder for
            // this plan instead of stacking a new one. Without notification permission the post is
            // dropped silently, and the next reminder is still queued.
            NotificationManagerCompat.from(context).notify(itemId.hashCode(), builder.build());
        } catch (SecurityException ignored) {
            // Notification permission may be missing.
        }
    }
}
