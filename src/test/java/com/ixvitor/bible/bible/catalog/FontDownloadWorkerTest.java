package com.ixvitor.bible.bible.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.stubs.LocalServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class FontDownloadWorkerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        LocalServices.start();
        AppLanguage.bind(RuntimeEnvironment.getApplication());
        context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @Test
    public void pinnedFontDownloadsAndIsStored() throws Exception {
        WorkInfo info = await(new FontDownloadController(context).enqueue(FontCatalog.find("gentium-plus")));
        assertEquals(info.getOutputData().getString(FontDownloadController.KEY_ERROR),
                WorkInfo.State.SUCCEEDED, info.getState());
    }

    @Test
    public void unavailableFontFailsAndOtherBytesAreRefused() throws Exception {
        assertEquals(WorkInfo.State.FAILED,
                await(new FontDownloadController(context).enqueue(FontCatalog.find("cardo"))).getState());
        byte[] gentium = Files.readAllBytes(
                Paths.get("/usr/share/fonts/truetype/gentiumplus/GentiumPlus-Regular.ttf"));
        assertThrows(IOException.class, () -> FontCatalog.verify(FontCatalog.find("cardo"), gentium));
    }

    private WorkInfo await(UUID id) throws Exception {
        WorkInfo info = null;
        for (int i = 0; i < 400 && (info == null || !info.getState().isFinished()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            info = WorkManager.getInstance(context).getWorkInfoById(id).get();
        }
        return info;
    }
}
