package com.ixvitor.bible.bible.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.stubs.LocalServices;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Drives the app in tests run by AppRunner: starts it from its launcher, waits, finds and taps views by text. */
public final class AppDriver {
    private AppDriver() {}

    /** Starts the local services and the launcher activity, and waits until first-run preparation is over. */
    public static BibleActivity start() throws Exception {
        LocalServices.start();
        BibleActivity activity = Robolectric.buildActivity(BibleActivity.class).setup().get();
        waitFor(() -> activity.services().firstPreparation().state().ready);
        idle();
        return activity;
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

    /** The first visible TextView (or subclass) under root whose text starts with prefix, or null. */
    public static View find(View root, String prefix) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View find(Activity activity, int stringId) {
        return find(activity.getWindow().getDecorView(), AppText.get(stringId));
    }

    /** Waits for the view showing the string, taps it (or its nearest clickable parent), then idles. */
    public static void tap(Activity activity, int stringId) throws InterruptedException {
        waitFor(() -> find(activity, stringId) != null);
        View view = find(activity, stringId);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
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
