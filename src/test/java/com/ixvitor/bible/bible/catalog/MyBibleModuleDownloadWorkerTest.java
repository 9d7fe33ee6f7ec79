/*
 * Opens the MyBible catalogue in the library with every language shown, then checks both the
 * registry listing and the installation of one module. The first test expects a count of 5 in
 * front of the compatible-modules label, then leaves for settings and returns, and waits for the
 * cached-copy notice. The second taps download, waits for the installed label on a line of its
 * own, and looks up the DEMO module in the catalog to check that it is active and readable.
 */
package com.ixvitor.bible.bible.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The MyBible catalogue in the library, and installing one of its modules. */
@RunWith(AppRunner.class)
public class MyBibleModuleDownloadWorkerTest {
    @Test
    public void catalogueListsTheRegistryThenReopensFromItsCache() throws Exception {
        BibleActivity activity = openCatalogue();
        // The count is written right before the label, so "5" joined to the label text matches the
        // line that states five compatible modules.
        assertNotNull(AppDriver.find(activity.getWindow().getDecorView(),
                "5" + AppText.get(R.string.ui_modules_compatibles_mis_a_jour_eae885c)));
        // Going to settings and back to the library makes the catalogue load a second time, and
        // the cached-copy notice shows that this load used the cache.
        activity.openSettings();
        activity.openModules();
        AppDriver.waitFor(() -> AppDriver.screenText(activity)
                .contains(AppText.get(R.string.library_cached_copy)));
    }

    @Test
    public void catalogueBibleIsInstalledActiveAndReadable() throws Exception {
        BibleActivity activity = openCatalogue();
        AppDriver.tap(activity, R.string.ui_telecharger_b332d06);
        String installed = AppText.get(R.string.ui_installe_a1103c1);
        // The newlines on both sides require the installed label to be a whole line of screen
        // text, so a longer text that merely contains it does not match.
        AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("\n" + installed + "\n"));
        ModuleDescriptor demo = null;
        for (ModuleDescriptor module : activity.services().catalog().list()) {
            if ("DEMO".equals(module.getAbbreviation())) demo = module;
        }
        // If no module has the abbreviation DEMO, demo stays null and this line fails the test
        // with a NullPointerException.
        assertTrue(demo.isActive());
        // In MyBible numbering Genesis is book 10, so chapter 1 of book 10 gives Gen 1:1 as its
        // first verse.
        assertEquals("Placeholder text of Gen 1:1.",
                activity.services().modules().chapter(demo.getId(), 10, 1).get(0).getRawText());
    }

    /** Starts the app online, opens the catalogue and shows every language. */
    private static BibleActivity openCatalogue() throws Exception {
        BibleActivity activity = AppDriver.start();
        activity.openModules();
        // Waiting for the compatible-modules label makes sure the catalogue has loaded before the
        // language filter is touched.
        AppDriver.waitFor(() -> AppDriver.screenText(activity)
                .contains(AppText.get(R.string.ui_modules_compatibles_mis_a_jour_eae885c)));
        // The language control is found by a description beginning with the language label, and
        // "all languages" is chosen so that no module is hidden by a language filter.
        AppDriver.click(AppDriver.describedStarting(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_langue_472016b)));
        AppDriver.tapInDialog(R.string.ui_toutes_les_langues_18c8847);
        return activity;
    }
}
