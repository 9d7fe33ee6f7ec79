package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.bible.importer.CollisionPolicy;
import com.ixvitor.bible.bible.importer.ImportProgress;
import com.ixvitor.bible.bible.importer.ImportReport;
import com.ixvitor.bible.bible.importer.ImportSession;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.stubs.LocalServices;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Drives the app in tests run by AppRunner: starts it from its launcher, waits, finds and taps views by text. */
public final class AppDriver {
    private static final List<ActivityController<BibleActivity>> STARTED = new ArrayList<>();

    private AppDriver() {}

    /**
     * Starts the local services and, on a validated Wi-Fi network as a device online has, the launcher activity,
     * and waits until first-run preparation is over.
     */
    public static BibleActivity start() throws Exception {
        LocalServices.start();
        network(RuntimeEnvironment.getApplication(), NetworkCapabilities.TRANSPORT_WIFI, true);
        ActivityController<BibleActivity> controller = Robolectric.buildActivity(BibleActivity.class).setup();
        STARTED.add(controller);
        BibleActivity activity = controller.get();
        waitFor(() -> activity.services().firstPreparation().state().ready);
        idle();
        return activity;
    }

    /**
     * Destroys the activities start() opened, as a device does when the app's task ends, so that
     * they stop observing work once their test is over. AppRunner calls it after each test.
     */
    public static void finishActivities() {
        for (ActivityController<BibleActivity> controller : STARTED) {
            if (!controller.get().isDestroyed()) controller.destroy();
        }
        STARTED.clear();
    }

    /** Runs what the main looper holds after letting background threads work for a moment. */
    public static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for at most 60 seconds; throws AssertionError when it never does. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idle();
        }
    }

    /** Waits until the screen shows the text; a timeout reports what the screen shows. */
    public static void waitForText(Activity activity, String text) throws InterruptedException {
        try {
            waitFor(() -> screenText(activity).contains(text));
        } catch (AssertionError timeout) {
            throw new AssertionError("no " + text + " in:\n" + screenText(activity));
        }
    }

    /** The first visible TextView (or subclass) under root whose text starts with prefix, or null. */
    public static View find(View root, String prefix) {
        return first(root, view -> view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(prefix));
    }

    public static View find(Activity activity, int stringId) {
        return find(activity.getWindow().getDecorView(), AppText.get(stringId));
    }

    /** Waits for the view showing the string, taps it (or its nearest clickable parent), then idles. */
    public static void tap(Activity activity, int stringId) throws InterruptedException {
        tap(activity, AppText.get(stringId));
    }

    /** Waits for the view whose text starts with prefix, taps it (or its nearest clickable parent), then idles. */
    public static void tap(Activity activity, String prefix) throws InterruptedException {
        waitFor(() -> find(activity.getWindow().getDecorView(), prefix) != null);
        click(find(activity.getWindow().getDecorView(), prefix));
    }

    /** Clicks the view or its nearest clickable parent, then idles. */
    public static void click(View view) throws InterruptedException {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The first visible view under root (depth first) that passes the test, or null. */
    public static View first(View root, Predicate<View> test) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first visible TextView under root whose text is exactly text, or null. */
    public static View exact(View root, String text) {
        return first(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /** The first visible view under root whose content description is exactly description, or null. */
    public static View described(View root, String description) {
        return first(root, view -> description.contentEquals(String.valueOf(view.getContentDescription())));
    }

    /** The first visible view under root whose content description starts with prefix, or null. */
    public static View describedStarting(View root, String prefix) {
        return first(root, view -> view.getContentDescription() != null
                && view.getContentDescription().toString().startsWith(prefix));
    }

    /** The visible field under root whose hint is the string, or null. */
    public static EditText field(View root, int hintId) {
        String hint = AppText.get(hintId);
        return (EditText) first(root, view -> view instanceof EditText
                && hint.equals(String.valueOf(((EditText) view).getHint())));
    }

    /** The root view of the newest dialog while it shows, or null. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    /** Waits for the text starting with prefix in the newest dialog and taps it (or its clickable parent). */
    public static void tapInDialog(String prefix) throws InterruptedException {
        tapInDialog(view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix));
    }

    public static void tapInDialog(int stringId) throws InterruptedException {
        tapInDialog(AppText.get(stringId));
    }

    /** Waits for the row or button showing exactly the text in the newest dialog and taps it. */
    public static void tapExactInDialog(String text) throws InterruptedException {
        tapInDialog(view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    public static void tapExactInDialog(int stringId) throws InterruptedException {
        tapExactInDialog(AppText.get(stringId));
    }

    private static void tapInDialog(Predicate<View> test) throws InterruptedException {
        waitFor(() -> first(dialog(), test) != null);
        click(first(dialog(), test));
    }

    /** Makes the active network a validated one of the transport with internet, metered or not. */
    public static void network(Context context, int transport, boolean metered) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (!metered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Waits until the newest work of the unique name has finished, and returns it. */
    public static WorkInfo finished(Context context, String uniqueWork) throws Exception {
        WorkInfo[] last = {null};
        waitFor(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWork).get();
                last[0] = infos.isEmpty() ? null : infos.get(infos.size() - 1);
                return last[0] != null && last[0].getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return last[0];
    }

    /** The app's databases and Drive calls refuse the main thread, which is the test's thread here. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** A MyBible module file made of an info table and the statements, in a new folder of the cache. */
    public static File module(Context context, String name, String... sql) {
        File directory = new File(context.getCacheDir(), UUID.randomUUID().toString());
        directory.mkdirs();
        File file = new File(directory, name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE info (name TEXT, value TEXT)");
        for (String statement : sql) db.execSQL(statement);
        db.close();
        return file;
    }

    /** Installs the file through the app's importer, keeping both on a clash; fails unless it completes. */
    public static void install(BibleServices services, File file) throws Exception {
        ImportSession session = services.importer().prepare(Uri.fromFile(file),
                UUID.randomUUID().toString(), ImportProgress.NONE, null);
        ImportReport report = services.importer().commit(session, CollisionPolicy.KEEP_BOTH,
                ImportProgress.NONE, null);
        assertEquals(ImportReport.Status.COMPLETED, report.getStatus());
    }

    /** Imports a MyBible module made of the given SQL (described "Test", standard numbering) through the importer. */
    public static void importModule(BibleActivity activity, String name, String... sql) throws Exception {
        String[] all = new String[sql.length + 1];
        all[0] = "INSERT INTO info VALUES ('description','Test'),('russian_numbering','false')";
        System.arraycopy(sql, 0, all, 1, sql.length);
        install(activity.services(), module(activity, name, all));
    }

    /** Every visible text on screen, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
