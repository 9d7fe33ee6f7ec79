/*
 * Background job that rebuilds all reading plan reminder work by calling
 * ReadingPlanReminderScheduler.reconcile; it is enqueued through requestReconcile.
 */
package com.ixvitor.bible.bible.plan;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Re-creates reading plan reminder work from the stored plan progress. */
public final class ReadingPlanReminderReconcileWorker extends Worker {
    public ReadingPlanReminderReconcileWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull @Override public Result doWork() {
        try {
            ReadingPlanReminderScheduler.reconcile(getApplicationContext());
            return Result.success();
        } catch (InterruptedException exception) {
            // Restores the thread's interrupt flag before asking WorkManager to retry.
            Thread.currentThread().interrupt();
            return Result.retry();
        } catch (Exception exception) {
            // Any other failure, including a 10-second wait timing out inside reconcile, is logged
            // and retried.
            Log.w("BiblePlanReminders", "Could not reconcile reading reminders", exception);
            return Result.retry();
        }
    }
}
