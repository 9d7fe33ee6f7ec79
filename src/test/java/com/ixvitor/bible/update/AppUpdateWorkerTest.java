package com.ixvitor.bible.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 40: the start's update check offers the published version; the file it gets is no package. */
@RunWith(AppRunner.class)
public class AppUpdateWorkerTest {
    @Test
    public void offeredUpdateDownloadsAndRefusesWhatIsNoPackage() throws Exception {
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        BibleActivity activity = AppDriver.start();
        // The first start shows the tour, and the update prompt waits until it is passed.
        tapInDialog(AppText.get(R.string.ui_passer_5dc188e));
        tapInDialog(AppText.get(R.string.ui_mettre_a_jour_e97e6c6));
        String refused = AppText.get(R.string.ui_mauvais_paquet_apk_ca0fc21);
        AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(refused));
        assertTrue(new File(activity.getCacheDir(), "updates/Bible.apk").isFile());
    }

    private static void tapInDialog(String text) throws InterruptedException {
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        View view = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppDriver.idle();
    }
}
