package com.ixvitor.bible.update;

import static org.junit.Assert.assertTrue;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start's update check offers the published version; the file it gets is no package. */
@RunWith(AppRunner.class)
public class AppUpdateWorkerTest {
    @Test
    public void offeredUpdateDownloadsAndRefusesWhatIsNoPackage() throws Exception {
        BibleActivity activity = AppDriver.start();
        // The first start shows the tour, and the update prompt waits until it is passed.
        AppDriver.tapInDialog(R.string.ui_passer_5dc188e);
        AppDriver.tapInDialog(R.string.ui_mettre_a_jour_e97e6c6);
        String refused = AppText.get(R.string.ui_mauvais_paquet_apk_ca0fc21);
        AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(refused));
        assertTrue(new File(activity.getCacheDir(), "updates/Bible.apk").isFile());
    }
}
