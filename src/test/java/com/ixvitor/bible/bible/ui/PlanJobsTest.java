/*
 * Covers the devotional and reading-plan screens and the reminder and notification workers, using
 * devotional and plan modules built from SQL and installed into a freshly started activity. The UI
 * tests tap through home cards, day tiles and dialogs, then read progress back as JSON from the
 * profile and devotional stores. The worker tests let the screen schedule work and check
 * WorkManager's records. They then enqueue a worker directly with the expected input and inspect
 * the posted notifications through the Robolectric notification shadow.
 */
package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.DevotionalStore;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.plan.ReadingPlanReminderWorker;
import com.ixvitor.bible.i18n.AppText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Devotionals, reading plans with reminders, and reading notifications. */
@RunWith(AppRunner.class)
public class PlanJobsTest {
    /** Today's devotion opens from home; the next day is favorited, read and shared. */
    @Test
    public void devotionalIsReadFavoritedAndShared() throws Exception {
        BibleActivity activity = AppDriver.start();
        AppDriver.install(activity.services(), devotional());
        // Home widgets are refreshed after the install so the new devotional can be offered on
        // home.
        activity.refreshHomeWidgets();
        AppDriver.tap(activity, R.string.ui_lire_la_meditation_c1247cb);
        View root = activity.getWindow().getDecorView();
        String next = AppText.get(R.string.ui_jour_suivant_6c0d8d6);
        // Day 1's text must be showing and the next-day button present before moving on.
        AppDriver.waitFor(() -> AppDriver.described(root, next) != null && AppDriver.find(root, "Texte un") != null);
        AppDriver.click(AppDriver.described(root, next));
        AppDriver.waitFor(() -> AppDriver.find(root, "Texte deux") != null);

        // The save button is found by content description; the progress read below must then show
        // day 2 as a favorite.
        AppDriver.click(AppDriver.described(root, AppText.get(R.string.ui_enregistrer_f7c8bcd)));
        AppDriver.waitFor(() -> AppDriver.find(activity, R.string.ui_marquer_comme_lu_43d20ee) != null);
        AppDriver.tap(activity, R.string.ui_marquer_comme_lu_43d20ee);
        AppDriver.waitFor(() -> AppDriver.find(activity, R.string.devotion_completed) != null);
        // Progress is keyed by the module abbreviation TDV and records day numbers in its
        // favorites and read lists.
        JSONObject progress = activity.services().devotionalProgress().load("TDV");
        assertTrue(DevotionalStore.contains(progress, "favorites", 2));
        assertTrue(DevotionalStore.contains(progress, "read", 2));

        AppDriver.click(AppDriver.described(root, AppText.get(R.string.ui_partager_cbcb7f0)));
        // Read straight after the click: the started chooser wraps the share intent in
        // EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Texte deux"));
        AppDriver.tap(activity, R.string.ui_ma_reflexion_ecrire_une_note_5d29bb8);
        AppDriver.waitFor(() -> "editor".equals(activity.route()));
    }

    /**
     * A plan chosen from the home card is followed; readings are ticked from the day
     * sheet; with day 2's evening reading done, catch-up finds no earlier day left; a reading opens
     * in the reader.
     */
    @Test
    public void planIsFollowedTickedCaughtUpAndOpened() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        AppDriver.install(services, plan());
        AppDriver.tap(activity, R.string.ui_choisir_un_plan_acd43dd);
        AppDriver.waitFor(() -> AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "TPL") != null);
        AppDriver.click(AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "TPL"));
        AppDriver.waitFor(() -> "reading_plan".equals(activity.route()) && tile(activity, 2) != null);
        // Day 1 has one reading and day 2 has two, evening flag 0 and 1, so these three ticks
        // finish both days and leave three completed item ids.
        tick(activity, 1);
        tick(activity, 2);
        tick(activity, 2);

        // With days 1 and 2 done, catch-up has no earlier day to offer and only shows a toast.
        AppDriver.tap(activity, R.string.ui_rattraper_une_journee_bab9eb0);
        assertEquals(AppText.get(R.string.ui_aucune_journee_precedente_ne_reste_a_rattraper_215b6af),
                ShadowToast.getTextOfLatestToast());
        AppDriver.click(tile(activity, 3));
        // Day 3's one reading is chapter 3 of book 500, so the reader must land there.
        AppDriver.tap(activity, R.string.ui_lire_la_prochaine_lecture_60095ab);
        AppDriver.waitFor(() -> {
            VerseRef position = activity.readerPosition();
            return position != null && position.getBookNumber() == 500 && position.getChapter() == 3;
        });
    }

    /** The plan page's reminder switch schedules a reminder whose run posts the plan. */
    @Test
    public void planReminderIsScheduledAndPosted() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        AppDriver.install(services, plan());
        // The progress item is created up front so its id is known; the worker's input and the
        // notification id both come from it.
        String itemId = services.myBibleProfile().ensureReadingPlanProgress("TPL").optString("id");
        activity.openReadingPlanDetails("TPL");
        View root = activity.getWindow().getDecorView();
        AppDriver.waitFor(() -> AppDriver.first(root,
                view -> view.getClass().getSimpleName().equals("SwitchPill")) != null);
        // The reminder switch is the first view whose class is named SwitchPill.
        AppDriver.click(AppDriver.first(root, view -> view.getClass().getSimpleName().equals("SwitchPill")));
        WorkManager work = WorkManager.getInstance(activity);
        AppDriver.waitFor(() -> {
            try {
                // Scheduling is confirmed by the presence of work tagged
                // bible-reading-plan-reminder.
                return !work.getWorkInfosByTag("bible-reading-plan-reminder").get().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        run(activity, new OneTimeWorkRequest.Builder(ReadingPlanReminderWorker.class)
                .setInputData(new Data.Builder().putString("progress_item_id", itemId).build()).build());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The notification id is the hash code of the progress item id, and its title must be the
        // plan description from the module's info row.
        assertEquals("Plan de test", shadowOf(notifications).getNotification(itemId.hashCode())
                .extras.getString("android.title"));
    }

    /** Reminders switched on in settings are scheduled; a run posts each kind once a day. */
    @Test
    public void dailyReadingNotificationIsScheduledAndPosted() throws Exception {
        BibleActivity activity = AppDriver.start();
        activity.openSettings();
        AppDriver.tap(activity, R.string.notification_preferences);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppDriver.click(AppDriver.find(dialog, AppText.get(R.string.notification_daily)));
        AppDriver.click(AppDriver.find(dialog, AppText.get(R.string.notification_smart)));
        AppDriver.click(AppDriver.find(dialog, AppText.get(R.string.ui_enregistrer_f7c8bcd)));
        assertTrue(ReadingNotifications.preferences(activity).getBoolean("daily", false));
        // The generation stored on save is passed to the worker below; the empty default applies
        // only if none was stored.
        String generation = ReadingNotifications.preferences(activity).getString("generation", "");
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity)
                .getWorkInfosForUniqueWork(ReadingNotifications.WORK).get().get(0).getState());

        Data input = new Data.Builder().putString("generation", generation).build();
        run(activity, new OneTimeWorkRequest.Builder(ReadingNotificationWorker.class).setInputData(input).build());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(ReadingNotificationWorker.DAILY_NOTIFICATION_ID));
        assertNotNull(shadowOf(notifications).getNotification(ReadingNotificationWorker.SMART_NOTIFICATION_ID));
        // Each kind is posted once a day: a second run the same day posts nothing.
        notifications.cancelAll();
        run(activity, new OneTimeWorkRequest.Builder(ReadingNotificationWorker.class).setInputData(input).build());
        assertEquals(0, shadowOf(notifications).size());
    }

    /** Long-presses a day tile and marks its first unread reading as done. */
    private static void tick(BibleActivity activity, int day) throws Exception {
        // The count is taken before the press so the wait can require exactly one more completed
        // item.
        int before = completed(activity.services());
        View shown = tile(activity, day);
        shown.performLongClick();
        AppDriver.idle();
        AppDriver.click(AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                AppText.get(R.string.ui_marquer_comme_terminee_9cb51be)));
        // The page renders again from the saved progress, with new tiles.
        AppDriver.waitFor(() -> completed(activity.services()) == before + 1
                && tile(activity, day) != null && tile(activity, day) != shown);
    }

    private static int completed(BibleServices services) {
        try {
            // Number of completed item ids held in the TPL progress payload.
            return services.myBibleProfile().ensureReadingPlanProgress("TPL")
                    .getJSONObject("payload").getJSONArray("completedItemIds").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The calendar tile of a day; a done day shows a check mark instead of its number. */
    private static View tile(BibleActivity activity, int day) {
        View calendar = AppDriver.first(activity.getWindow().getDecorView(), view -> view instanceof GridLayout);
        // Days count from 1 and grid children from 0, so day 3 is child 2. Returns null until a
        // calendar grid exists, which lets waitFor conditions poll it.
        return calendar == null ? null : ((GridLayout) calendar).getChildAt(day - 1);
    }

    /** Enqueues the request and waits until WorkManager has run it to success. */
    private static void run(BibleActivity activity, OneTimeWorkRequest request) throws Exception {
        WorkManager work = WorkManager.getInstance(activity);
        work.enqueue(request);
        // Polls the request's own WorkInfo by id until it reports SUCCEEDED.
        AppDriver.waitFor(() -> {
            try {
                return work.getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A four-day plan: Genesis 1, Genesis 2 with Psalm 23 in the evening, John 3, Romans 8. */
    private static File plan() {
        // Rows give day, evening flag, item, book number and start and end chapter and verse; day
        // 2 has two rows, which is why tick is called twice for it.
        return AppDriver.module(org.robolectric.RuntimeEnvironment.getApplication(), "TPL.plan.SQLite3",
                "INSERT INTO info VALUES ('description','Plan de test')",
                "CREATE TABLE reading_plan (day NUMERIC, evening NUMERIC, item NUMERIC,"
                + " book_number NUMERIC, start_chapter NUMERIC, start_verse NUMERIC,"
                + " end_chapter NUMERIC, end_verse NUMERIC)",
                "INSERT INTO reading_plan VALUES (1,0,1,10,1,NULL,1,NULL),"
                + "(2,0,1,10,2,NULL,2,NULL),(2,1,1,230,23,NULL,23,NULL),"
                + "(3,0,1,500,3,NULL,3,NULL),(4,0,1,520,8,NULL,8,NULL)");
    }

    /** A three-day devotional read from the day it is started. */
    private static File devotional() {
        // Each day's text is wrapped in HTML paragraphs; the tests look for Texte un and Texte
        // deux on screen and in the shared text.
        return AppDriver.module(org.robolectric.RuntimeEnvironment.getApplication(), "TDV.devotions.SQLite3",
                "INSERT INTO info VALUES ('description','Devotion de test')",
                "CREATE TABLE devotions (day NUMERIC, devotion TEXT)",
                "INSERT INTO devotions VALUES (1,'<p>Texte un.</p>'),(2,'<p>Texte deux.</p>'),"
                + "(3,'<p>Texte trois.</p>')");
    }
}
