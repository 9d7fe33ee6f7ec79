/*
 * Drives the library's installed-modules screen of a freshly started activity through each card's
 * dialog, and checks every action against the module catalog, the shared preferences or the
 * intents the activity starts. Cards are looked up again each time by their clickable view's
 * content description, so a rebuilt list is still found. Module state is read again from the
 * catalog on each poll, so a stale descriptor is never relied on. The second test first installs
 * two modules built from SQL statements, then picks each card by its abbreviation.
 */
package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Installed modules managed from the library. */
@RunWith(AppRunner.class)
public class ModuleManagementTest {
    /** An installed module is deactivated, shared and uninstalled from the library. */
    @Test
    public void installedModuleIsDeactivatedSharedAndUninstalled() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        // Only this snapshot's id is used later; whether the module is active is checked through
        // fresh lookups.
        ModuleDescriptor lsg = lsg(services);
        activity.openModules();
        AppDriver.tap(activity, R.string.ui_installes_559650c);
        AppDriver.waitFor(() -> moduleCard(activity) != null);

        AppDriver.click(moduleCard(activity));
        AppDriver.tapExactInDialog(R.string.ui_desactiver_ce_module_15b2a5b);
        // lsg() scans the catalog again on each poll, so the wait ends once the stored module
        // reports itself inactive.
        AppDriver.waitFor(() -> !lsg(services).isActive());

        AppDriver.waitFor(() -> moduleCard(activity) != null);
        AppDriver.click(moduleCard(activity));
        AppDriver.tapExactInDialog(R.string.ui_partager_le_module_b491cc4);
        // The share action starts a chooser; the intent to check is the one wrapped in the
        // chooser's EXTRA_INTENT extra.
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        AppDriver.click(moduleCard(activity));
        // Uninstalling takes two taps: the entry in the card's menu, then the button in the
        // confirmation dialog.
        AppDriver.tapExactInDialog(R.string.ui_desinstaller_le_module_046a1c1);
        AppDriver.tapExactInDialog(R.string.ui_desinstaller_5286546);
        AppDriver.waitFor(() -> lsg(services) == null);
        // The id comes from the descriptor read before uninstalling, since lsg() now returns null.
        assertNull(services.catalog().get(lsg.getId()));
    }

    /** A devotional module opens as a devotional, a subheadings module is used for reading. */
    @Test
    public void devotionalOpensAndSubheadingsAreUsed() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        AppDriver.install(services, AppDriver.module(activity, "TSV.devotions.SQLite3",
                "CREATE TABLE devotions (day NUMERIC, devotion TEXT)",
                "INSERT INTO devotions VALUES (1, 'Premier jour'), (2, 'Second jour')"));
        AppDriver.install(services, AppDriver.module(activity, "TSS.subheadings.SQLite3",
                "CREATE TABLE subheadings (book_number INTEGER, chapter INTEGER, verse INTEGER, subheading TEXT)",
                "INSERT INTO subheadings VALUES (500, 3, 16, 'Amour de Dieu')"));
        activity.openModules();
        AppDriver.tap(activity, R.string.ui_installes_559650c);

        AppDriver.waitFor(() -> card(activity, "TSS") != null);
        AppDriver.click(card(activity, "TSS"));
        AppDriver.tapExactInDialog(R.string.ui_utiliser_ces_sous_titres_11334b7);
        // The preference is read right after the tap, with no wait, and must hold the TSS module's
        // id under the key source.
        assertEquals(installed(services, "TSS").getId(), activity.getSharedPreferences(
                "bible-reader-headings", Context.MODE_PRIVATE).getString("source", null));

        AppDriver.click(card(activity, "TSV"));
        AppDriver.tapExactInDialog(R.string.ui_ouvrir_le_devotionnel_ac769b1);
        AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("Premier jour"));
    }

    private static ModuleDescriptor lsg(BibleServices services) {
        return installed(services, "LSG");
    }

    private static ModuleDescriptor installed(BibleServices services, String abbreviation) {
        try {
            // Returns the first catalog entry whose abbreviation matches exactly, or null when
            // none does; catalog failures become AssertionError, so callers, including polling
            // lambdas, need no throws clause.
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
        // Content descriptions are matched by substring, and a view with none yields the text null
        // through String.valueOf, so it can only match an abbreviation containing that text.
        return AppDriver.first(activity.getWindow().getDecorView(), view -> view.isClickable()
                && String.valueOf(view.getContentDescription()).contains(abbreviation));
    }
}
