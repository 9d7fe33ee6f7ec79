package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.LibraryDatabase;
import com.ixvitor.bible.bible.data.SearchIndexer;
import com.ixvitor.bible.bible.diagnostics.NavigationFailureLog;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Start, navigation, incoming intents, workspaces, focus mode, failure report. */
@RunWith(AppRunner.class)
public class ShellJobsTest {
    /** The first run installs and indexes the bundled Bible and cross-references, then home shows. */
    @Test
    public void firstRunInstallsBundledModulesThenShowsHome() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();

        ModuleDescriptor bible = null, references = null;
        for (ModuleDescriptor module : services.catalog().list()) {
            if (module.getType() == ModuleType.BIBLE && "LSG".equals(module.getAbbreviation())) bible = module;
            if (module.getType() == ModuleType.CROSS_REFERENCES
                    && "OBX-Compact".equals(module.getAbbreviation())) references = module;
        }
        assertTrue(bible != null && bible.isActive() && references != null && references.isActive());
        assertTrue(new SearchIndexer(new LibraryDatabase(activity), services.modules(), services.catalog())
                .isIndexed(bible.getId()));
        // Only a run that blocked records its completion.
        assertTrue(activity.getSharedPreferences("bible-first-preparation-v1", Context.MODE_PRIVATE)
                .getBoolean("complete", false));
        assertEquals("home", activity.route());
        assertNotNull(AppDriver.find(activity, R.string.ui_votre_accueil_2592383));
    }

    /** The bottom bar and the shell's routes open their pages, and back unwinds to home, then leaves. */
    @Test
    public void tabsAndRoutesOpenAndBackUnwindsToHome() throws Exception {
        BibleActivity activity = AppDriver.start();
        tapTab(activity, "notes");
        assertEquals("notes", activity.route());
        tapTab(activity, "study");
        assertEquals("study", activity.route());
        back(activity);
        assertEquals("notes", activity.route());
        back(activity);
        assertEquals("home", activity.route());
        tapTab(activity, "bible");
        assertEquals("bible", activity.route());
        back(activity);
        assertEquals("home", activity.route());

        activity.openSettings();
        assertEquals("settings", activity.route());
        activity.openModules();
        assertEquals("modules", activity.route());
        activity.openSearch();
        assertEquals("search", activity.route());
        activity.openBibleInfo();
        assertEquals("bible_info", activity.route());
        activity.openBibleFaq();
        assertEquals("bible_faq", activity.route());
        activity.openAccountSettings();
        assertEquals("account", activity.route());
        back(activity);
        assertEquals("bible_faq", activity.route());
        back(activity);
        assertEquals("home", activity.route());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    /** Shared and opened documents go to import; only signed internal intents are obeyed. */
    @Test
    public void incomingDocumentsGoToImportAndOnlySignedIntentsAreObeyed() throws Exception {
        BibleActivity activity = AppDriver.start();
        Uri module = Uri.parse("content://com.ixvitor.test/shared/TST.SQLite3");
        byte[] bytes = "SQLite format 3\u0000 not a module".getBytes(StandardCharsets.ISO_8859_1);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(module,
                () -> new ByteArrayInputStream(bytes));
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, module));
        AppDriver.waitFor(() -> "modules".equals(activity.route()));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.ixvitor.test/shared/profil.user.zip")));
        AppDriver.waitFor(() -> "mybible_import".equals(activity.route()));

        // Several documents at once: the user picks the one to import.
        Uri other = Uri.parse("content://com.ixvitor.test/shared/AUTRE.SQLite3");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(other,
                () -> new ByteArrayInputStream(bytes));
        activity.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(module, other))));
        AppDriver.tapInDialog("AUTRE.SQLite3");
        AppDriver.waitFor(() -> "modules".equals(activity.route()));

        Intent widget = new Intent(activity, BibleActivity.class).putExtra("bible_widget_action", "bible");
        activity.onNewIntent(new Intent(widget).putExtra(InternalIntentToken.EXTRA_TOKEN, "forged"));
        AppDriver.idle();
        assertEquals("modules", activity.route());
        activity.onNewIntent(InternalIntentToken.sign(activity, new Intent(widget)));
        AppDriver.idle();
        assertEquals("bible", activity.route());

        Intent account = new Intent(activity, BibleActivity.class).putExtra("open_bible_account", true);
        activity.onNewIntent(new Intent(account).putExtra(InternalIntentToken.EXTRA_TOKEN, "forged"));
        AppDriver.idle();
        assertEquals("bible", activity.route());
        activity.onNewIntent(InternalIntentToken.sign(activity, new Intent(account)));
        AppDriver.idle();
        assertEquals("account", activity.route());
        // Opened for sync, the account screen's back closes the app.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    /** A new window is named from home, its tabs switch and close from the tab strip; a blank name is refused. */
    @Test
    public void windowIsCreatedAndItsTabsSwitchAndClose() throws Exception {
        BibleActivity activity = AppDriver.start();
        WorkspaceStore store = activity.services().workspaces();
        AppDriver.tap(activity, R.string.ui_nouvelle_96fc1c5);
        nameWindow("  ");
        assertEquals(AppText.get(R.string.ui_ajoutez_un_nom_a_la_fenetre_41321e2), ShadowToast.getTextOfLatestToast());
        assertTrue(store.workspaces().isEmpty());

        AppDriver.tap(activity, R.string.ui_nouvelle_96fc1c5);
        nameWindow("Matin");
        assertEquals(1, store.workspaces().size());
        assertEquals("Matin", store.activeWorkspace().name);
        assertEquals("bible", activity.route());

        String first = activity.activeWorkspaceTabId();
        WorkspaceStore.Tab second = store.addTab("bible", "Soir", store.activeTab().state, false);
        activity.refreshWorkspaceTabStrip();
        View chip = activity.getWindow().getDecorView().findViewWithTag(second.id);
        chip.performClick();
        AppDriver.idle();
        assertEquals(second.id, activity.activeWorkspaceTabId());

        ((ViewGroup) activity.getWindow().getDecorView().findViewWithTag(second.id)).getChildAt(1).performClick();
        AppDriver.idle();
        assertEquals(1, store.activeWorkspace().tabs.size());
        assertEquals(first, activity.activeWorkspaceTabId());

        // The window's appearance is customised from the windows picker.
        activity.openWorkspacePicker();
        AppDriver.tapInDialog("⋯");
        AppDriver.tapInDialog(R.string.ui_personnaliser_lapparence_8c8af94);
        BibleDialog picker = (BibleDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> swatches = new ArrayList<>();
        picker.getWindow().getDecorView().findViewsWithText(swatches,
                AppText.get(R.string.ui_couleur_ade3323), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(2).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(WorkspacePresentationStore.colorHex(2),
                new WorkspacePresentationStore(activity).get(store.activeWorkspace().id).colorHex);
    }

    /** A long press on Bible starts focus (silence, notice, no bar); back asks, then quitting restores. */
    @Test
    public void focusModeSilencesAndShowsNoticeThenBackQuits() throws Exception {
        BibleActivity activity = AppDriver.start();
        // The installer grants the normal permission the manifest asks for; the user grants policy access.
        assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.HIDE_OVERLAY_WINDOWS, Manifest.permission.ACCESS_NOTIFICATION_POLICY)));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        tapTab(activity, "bible");
        AppDriver.waitFor(() -> AppDriver.find(activity.getWindow().getDecorView(), "Texte d'exemple") != null);
        activity.getWindow().getDecorView().findViewWithTag("bible").performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(activity.isFocusMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("focus-activation-notice"));
        assertFalse(activity.getWindow().getDecorView().findViewWithTag("bible").isShown());

        back(activity);
        assertTrue(activity.isFocusMode());
        // The dialog's title and its quit button read alike; the button comes last.
        ViewGroup column = (ViewGroup) AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                AppText.get(R.string.ui_quitter_le_mode_focus_095f5b0)).getParent();
        column.getChildAt(column.getChildCount() - 1).performClick();
        AppDriver.idle();
        assertFalse(activity.isFocusMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertEquals("bible", activity.route());
    }

    /** Silence left on by a focus session the process lost is lifted at the next start. */
    @Test
    public void silenceOfAnInterruptedFocusIsLiftedOnNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        app.getSharedPreferences("bible-focus-v1", Context.MODE_PRIVATE).edit()
                .putBoolean("silence_active", true)
                .putInt("previous_filter", NotificationManager.INTERRUPTION_FILTER_ALL).commit();

        AppDriver.start();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertFalse(app.getSharedPreferences("bible-focus-v1", Context.MODE_PRIVATE).contains("silence_active"));
    }

    /** A crash is written by the handler the start installs and offered on the next start until closed. */
    @Test
    public void crashReportIsOfferedOnNextStartUntilClosed() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            BibleActivity first = AppDriver.start();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                    new Thread("reader"), new IllegalStateException("boom"));
            NavigationFailureLog log = new NavigationFailureLog(
                    new File(first.getFilesDir(), "bible-diagnostics/navigation-failure.txt"));
            assertTrue(log.read().contains("IllegalStateException: boom"));

            Robolectric.buildActivity(BibleActivity.class).setup();
            AppDriver.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNotNull(AppDriver.find(dialog.getWindow().getDecorView(),
                    AppText.get(R.string.ui_erreur_a_louverture_dun_ecran_43d40d4)));
            ((BibleDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppDriver.idle();
            assertNull(log.read());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private static void tapTab(BibleActivity activity, String key) throws InterruptedException {
        activity.getWindow().getDecorView().findViewWithTag(key).performClick();
        AppDriver.idle();
    }

    private static void back(BibleActivity activity) throws InterruptedException {
        activity.navigateBack();
        AppDriver.idle();
    }

    private static void nameWindow(String name) throws InterruptedException {
        BibleDialog dialog = (BibleDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) AppDriver.first(dialog.getWindow().getDecorView(),
                view -> view instanceof EditText);
        field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }
}
