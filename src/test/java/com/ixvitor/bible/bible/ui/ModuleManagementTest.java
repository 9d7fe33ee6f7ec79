package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.importer.CollisionPolicy;
import com.ixvitor.bible.bible.importer.ImportProgress;
import com.ixvitor.bible.bible.importer.ImportSession;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.UUID;
import java.util.function.Predicate;

/** Job 26: installed modules managed from the library. */
@RunWith(AppRunner.class)
public class ModuleManagementTest {
    /** Job 26: an installed module is deactivated, shared and uninstalled from the library. */
    @Test
    public void installedModuleIsDeactivatedSharedAndUninstalled() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        ModuleDescriptor lsg = lsg(services);
        activity.openModules();
        AppDriver.tap(activity, R.string.ui_installes_559650c);
        AppDriver.waitFor(() -> moduleCard(activity) != null);

        click(moduleCard(activity));
        tapInDialog(R.string.ui_desactiver_ce_module_15b2a5b);
        AppDriver.waitFor(() -> !lsg(services).isActive());

        AppDriver.waitFor(() -> moduleCard(activity) != null);
        click(moduleCard(activity));
        tapInDialog(R.string.ui_partager_le_module_b491cc4);
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(moduleCard(activity));
        tapInDialog(R.string.ui_desinstaller_le_module_046a1c1);
        tapInDialog(R.string.ui_desinstaller_5286546);
        AppDriver.waitFor(() -> lsg(services) == null);
        assertNull(services.catalog().get(lsg.getId()));
    }

    /** Job 26: a devotional module opens as a devotional, a subheadings module is used for reading. */
    @Test
    public void devotionalOpensAndSubheadingsAreUsed() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        install(services, module(activity, "TSV.devotions.SQLite3",
                "CREATE TABLE devotions (day NUMERIC, devotion TEXT)",
                "INSERT INTO devotions VALUES (1, 'Premier jour'), (2, 'Second jour')"));
        install(services, module(activity, "TSS.subheadings.SQLite3",
                "CREATE TABLE subheadings (book_number INTEGER, chapter INTEGER, verse INTEGER, subheading TEXT)",
                "INSERT INTO subheadings VALUES (500, 3, 16, 'Amour de Dieu')"));
        activity.openModules();
        AppDriver.tap(activity, R.string.ui_installes_559650c);

        AppDriver.waitFor(() -> card(activity, "TSS") != null);
        click(card(activity, "TSS"));
        tapInDialog(R.string.ui_utiliser_ces_sous_titres_11334b7);
        assertEquals(installed(services, "TSS").getId(), activity.getSharedPreferences(
                "bible-reader-headings", Context.MODE_PRIVATE).getString("source", null));

        click(card(activity, "TSV"));
        tapInDialog(R.string.ui_ouvrir_le_devotionnel_ac769b1);
        AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("Premier jour"));
    }

    private static File module(BibleActivity activity, String name, String... sql) {
        File directory = new File(activity.getCacheDir(), UUID.randomUUID().toString());
        directory.mkdirs();
        File file = new File(directory, name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE info (name TEXT, value TEXT)");
        for (String statement : sql) db.execSQL(statement);
        db.close();
        return file;
    }

    private static void install(BibleServices services, File file) throws Exception {
        ImportSession session = services.importer().prepare(Uri.fromFile(file),
                UUID.randomUUID().toString(), ImportProgress.NONE, null);
        services.importer().commit(session, CollisionPolicy.KEEP_BOTH, ImportProgress.NONE, null);
    }

    private static ModuleDescriptor lsg(BibleServices services) {
        return installed(services, "LSG");
    }

    private static ModuleDescriptor installed(BibleServices services, String abbreviation) {
        try {
            for (ModuleDescriptor module : services.catalog().list()) {
                if (abbreviation.equals(module.getAbbreviation())) return module;
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The installed module's card, described by its title and details. */
    private static View moduleCard(BibleActivity activity) {
        return card(activity, "LSG");
    }

    private static View card(BibleActivity activity, String abbreviation) {
        return first(activity.getWindow().getDecorView(), view -> view.isClickable()
                && String.valueOf(view.getContentDescription()).contains(abbreviation));
    }

    private static void click(View view) throws InterruptedException {
        view.performClick();
        AppDriver.idle();
    }

    /** Taps the row or button showing exactly the string in the newest dialog. */
    private static void tapInDialog(int stringId) throws InterruptedException {
        String text = AppText.get(stringId);
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = first(dialog.getWindow().getDecorView(),
                found -> found instanceof TextView && text.contentEquals(((TextView) found).getText()));
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        click(view);
    }

    private static View first(View root, Predicate<View> test) {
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
}
