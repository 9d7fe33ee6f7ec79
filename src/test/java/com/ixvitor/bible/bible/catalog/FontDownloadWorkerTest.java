/*
 * Drives the library's font tab to download the pinned Gentium Plus font and then remove it,
 * checking the profile's FONT items after each step. A second test hands FontCatalog.verify the
 * bytes of a system Gentium Plus file against the cardo entry and expects an IOException. The
 * helpers locate a font card by a description that begins with the font's name and a comma, then
 * the labelled action inside it, so each wait can poll until the card and its action exist.
 */
package com.ixvitor.bible.bible.catalog;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A pinned font is downloaded from the library's font tab, then removed. */
@RunWith(AppRunner.class)
public class FontDownloadWorkerTest {
    @Test
    public void pinnedFontDownloadsThenIsRemoved() throws Exception {
        BibleActivity activity = AppDriver.start();
        activity.openModules();
        AppDriver.tap(activity, R.string.ui_polices_8f960ea);
        String gentium = FontCatalog.find("gentium-plus").getName();
        tapAction(activity, gentium, R.string.ui_telecharger_b332d06);
        // The remove action showing on the card is what marks the end of the download here, so the
        // profile check only runs after it.
        AppDriver.waitFor(() -> action(activity, gentium, R.string.ui_supprimer_1acfc1c) != null);
        assertTrue(!activity.services().myBibleProfile().items("FONT").isEmpty());

        tapAction(activity, gentium, R.string.ui_supprimer_1acfc1c);
        // Removal goes through a confirmation dialog whose button carries the same label as the
        // card's action, so it is tapped by exact match inside the dialog.
        AppDriver.tapExactInDialog(R.string.ui_supprimer_1acfc1c);
        AppDriver.waitFor(() -> action(activity, gentium, R.string.ui_telecharger_b332d06) != null);
        assertTrue(activity.services().myBibleProfile().items("FONT").isEmpty());
    }

    @Test
    public void otherBytesThanThePinnedFileAreRefused() throws Exception {
        byte[] gentium = Files.readAllBytes(
                Paths.get("/usr/share/fonts/truetype/gentiumplus/GentiumPlus-Regular.ttf"));
        // Reads a Gentium Plus file from the system font folder, so this test depends on that file
        // being present at this path.
        assertThrows(IOException.class, () -> FontCatalog.verify(FontCatalog.find("cardo"), gentium));
    }

    /** The action of the font card whose description starts with the font's name. */
    private static View action(BibleActivity activity, String font, int label) {
        // The comma after the name keeps a card like "Gentium Plus Compact," from matching
        // "Gentium Plus,"; a null card yields null so waitFor can keep polling.
        View card = AppDriver.describedStarting(activity.getWindow().getDecorView(), font + ",");
        return card == null ? null : AppDriver.find(card, AppText.get(label));
    }

    private static void tapAction(BibleActivity activity, String font, int label) throws Exception {
        AppDriver.waitFor(() -> action(activity, font, label) != null);
        action(activity, font, label).performClick();
        // Lets the main looper run the work the click queued before the caller checks anything.
        AppDriver.idle();
    }
}
