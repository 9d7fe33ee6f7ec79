package com.ixvitor.bible.bible.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.bible.ui.HomeReadingData;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Home-screen widgets placed by the launcher render, configure and open the app. */
@RunWith(AppRunner.class)
public class BibleWidgetsTest {
    /** Each of the five kinds is rendered by the refresh worker with its own card label. */
    @Test
    public void everyKindIsRendered() throws Exception {
        BibleActivity activity = AppDriver.start();
        ShadowAppWidgetManager launcher = launcher();
        Class<?>[] providers = {BibleAndroidWidgets.ResumeProvider.class,
                BibleAndroidWidgets.DailyVerseProvider.class, BibleAndroidWidgets.PlanProvider.class,
                BibleAndroidWidgets.StatsProvider.class, BibleAndroidWidgets.WindowsProvider.class};
        for (Class<?> provider : providers) {
            @SuppressWarnings("unchecked")
            int id = place(launcher, (Class<BibleAndroidWidgets.Provider>) provider);
            String kind = BibleAndroidWidgets.kind(RuntimeEnvironment.getApplication(), id);
            String label = BibleWidgetData.label(kind) + ". ";
            waitForWidget(launcher, id, label);
        }
    }

    /** The daily-verse widget shows today's verse, takes a theme, and a tap opens that verse. */
    @Test
    public void dailyVerseWidgetIsConfiguredAndOpensTheVerse() throws Exception {
        BibleActivity activity = AppDriver.start();
        HomeReadingData.DailyVerse daily = HomeReadingData.loadDailyVerse(activity.services());
        ShadowAppWidgetManager launcher = launcher();
        int id = place(launcher, BibleAndroidWidgets.DailyVerseProvider.class);
        waitForWidget(launcher, id, null);
        assertTrue(launcher.getViewFor(id).findViewById(R.id.bible_widget_card_root)
                .getContentDescription().toString().contains(daily.reference));

        ActivityController<BibleWidgetConfigureActivity> configure = Robolectric.buildActivity(
                BibleWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Activity screen = configure.get();
        bind(shadowOf(AppWidgetManager.getInstance(screen)), id, BibleAndroidWidgets.DailyVerseProvider.class);
        configure.setup();
        AppDriver.tap(screen, R.string.ui_apparence_80b37dd);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppDriver.click(AppDriver.find(sheet, AppText.get(R.string.ui_sombre_b1fa84a)));
        AppDriver.tap(screen, R.string.ui_enregistrer_le_widget_1800a14);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("DARK", BibleAndroidWidgets.settings(activity, id).theme);

        AppDriver.click(launcher.getViewFor(id).findViewById(R.id.bible_widget_card_root));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BibleActivity opened = Robolectric.buildActivity(BibleActivity.class, open).setup().get();
        AppDriver.waitFor(() -> daily.ref.equals(opened.readerPosition()));
        assertEquals(daily.moduleId, opened.readerModuleId());
    }

    /** The application's widget manager, the one the app's widget code asks. */
    private static ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /**
     * Places a widget as a launcher does: its provider receives the first update, and the id is
     * bound to the provider's info.
     */
    private static int place(ShadowAppWidgetManager launcher,
            Class<? extends BibleAndroidWidgets.Provider> provider) {
        int id = launcher.createWidget(provider, R.layout.bible_widget_home_card);
        bind(launcher, id, provider);
        return id;
    }

    /**
     * Binds the id to the provider's info. Robolectric keeps one widget manager per context, so
     * the configure screen's manager needs the binding too.
     */
    private static void bind(ShadowAppWidgetManager manager, int id, Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider.getName());
        manager.putWidgetInfo(id, info);
    }

    /** Lets the delayed refresh run, then waits until the widget's card describes the label. */
    private static void waitForWidget(ShadowAppWidgetManager launcher, int id, String label)
            throws InterruptedException {
        AppDriver.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View view = launcher.getViewFor(id);
            if (view == null) return false;
            CharSequence description =
                    view.findViewById(R.id.bible_widget_card_root).getContentDescription();
            return description != null && (label == null || description.toString().startsWith(label));
        });
    }
}
