/*
 * Application-wide lifecycle hub: at process start it sets up language, services, widgets, reading
 * reminders and notifications, then counts started activities to tell foreground from background.
 * Entering the foreground starts a sync and schedules periodic work through BibleSyncWorker.
 * Leaving it refreshes widgets and, after a short debounce, enqueues a background sync. It also
 * keeps one synchronized record of which account's initial discovery is pending and which work id
 * owns it: callers claim a round, remember its work id, then finish or defer it with that same id.
 */
package com.ixvitor.bible;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixvitor.bible.bible.plan.ReadingPlanReminderScheduler;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.bible.ui.AppTourPreferences;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.ui.ReadingNotifications;
import com.ixvitor.bible.bible.widget.BibleAndroidWidgets;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

public final class BibleSyncApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Delay before the background sync is enqueued, so returning to the app within 900 ms cancels
     * the pending post in onActivityStarted instead of letting it fire.
     */
    private static final long BACKGROUND_DEBOUNCE_MS = 900L;

    private String discoveryAccount;
    private boolean discoveryPending;
    private String discoveryWorkId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Count of activities between onActivityStarted and onActivityStopped; it is volatile so
     * isVisible can read it from any thread.
     */
    private volatile int startedActivities;

    /**
     * Starts a new round when forced, or when the account differs from the recorded one, which
     * includes the first call when none is recorded. It clears the old work id so a late finish
     * from earlier work cannot clear the new pending flag. It returns false when this account
     * already owns the round. account must be non-null because equals is called on it.
     */
    public synchronized boolean claimInitialDiscovery(String account, boolean force) {
        if (force || !account.equals(discoveryAccount)) {
            discoveryAccount = account;
            discoveryPending = true;
            discoveryWorkId = null;
            return true;
        }
        return false;
    }

    /**
     * Returns false when the application context is not this class.
     */
    public static boolean isVisible(Context context) {
        Context app = context.getApplicationContext();
        return app instanceof BibleSyncApplication && ((BibleSyncApplication) app).startedActivities > 0;
    }

    /**
     * Another account gets null, so a caller never sees work that belongs to a different account.
     */
    public synchronized String discoveryWorkId(String account) {
        return account.equals(discoveryAccount) ? discoveryWorkId : null;
    }

    public synchronized boolean discoveryPending(String account) {
        return account.equals(discoveryAccount) && discoveryPending;
    }

    public synchronized void rememberDiscoveryWork(String id) {
        discoveryWorkId = id;
    }

    /**
     * Only the work id remembered for the current round clears pending; a null or stale id leaves
     * it set.
     */
    public synchronized void finishInitialDiscovery(String id) {
        if (id != null && id.equals(discoveryWorkId)) discoveryPending = false;
    }

    /**
     * A null workId resets unconditionally; otherwise only the current work may reset. Clearing
     * discoveryAccount lets the next claimInitialDiscovery succeed for any account.
     */
    public synchronized void deferInitialDiscovery(String workId) {
        if (workId == null || workId.equals(discoveryWorkId)) {
            discoveryAccount = null;
            discoveryWorkId = null;
            discoveryPending = false;
        }
    }

    public void noteUserActivity() {
        new BibleSyncConfig(this).noteUserActivity();
    }

    // Runs after the debounce delay; only enqueues if the app is still in the background.
    private final Runnable enqueueBackgroundSync = () -> {
        if (startedActivities == 0) BibleSyncWorker.enqueueOnBackground(getApplicationContext());
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppLanguage.initialize(this);
        new AppTourPreferences(this);
        BibleServices.get(this);
        // Registering here routes every activity's lifecycle events to this object, and those
        // events drive startedActivities.
        registerActivityLifecycleCallbacks(this);
        ReadingPlanReminderScheduler.requestReconcile(this);
        BibleAndroidWidgets.initialize(this);
        ReadingNotifications.schedule(this, false);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Cached text is dropped so the next lookup follows the new configuration, and widgets are
        // redrawn with it.
        AppText.invalidate();
        BibleAndroidWidgets.requestRefresh(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppText.invalidate();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so foreground is true only for the 0 to 1
        // transition. Removing the callback cancels a background sync queued by a recent stop.
        boolean foreground = startedActivities++ == 0;
        mainHandler.removeCallbacks(enqueueBackgroundSync);
        if (foreground) {
            BibleSyncWorker.onAppForeground(getApplicationContext());
            BibleSyncWorker.schedule(getApplicationContext());
        }
    }

    @Override public void onActivityResumed(Activity activity) {}

    @Override public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative if a stop arrives without a matching
        // start.
        if (startedActivities > 0) startedActivities--;
        if (startedActivities == 0) {
            BibleAndroidWidgets.requestRefresh(this);
            // Removing before posting keeps at most one pending post, so the 900 ms delay restarts
            // from the last stop.
            mainHandler.removeCallbacks(enqueueBackgroundSync);
            mainHandler.postDelayed(enqueueBackgroundSync, BACKGROUND_DEBOUNCE_MS);
        }
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
