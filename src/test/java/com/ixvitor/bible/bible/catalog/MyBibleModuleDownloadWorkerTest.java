package com.ixvitor.bible.bible.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.stubs.LocalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.UUID;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class MyBibleModuleDownloadWorkerTest {
    @Test
    public void catalogueBibleDownloadsAndGoesToImport() throws Exception {
        LocalServices.start();
        Context context = RuntimeEnvironment.getApplication();
        AppLanguage.bind(context);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        MyBibleCatalogEntry bible = null;
        for (MyBibleCatalogEntry entry : new MyBibleCatalogRepository(context).load(true).getEntries()) {
            if (entry.getType() == ModuleType.BIBLE) bible = entry;
        }
        UUID id = new MyBibleModuleDownloadController(context).enqueue(bible);
        WorkInfo download = null;
        for (int i = 0; i < 400 && (download == null || !download.getState().isFinished()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            download = WorkManager.getInstance(context).getWorkInfoById(id).get();
        }
        assertEquals(download.getOutputData().getString("error"), WorkInfo.State.SUCCEEDED, download.getState());
        assertNotNull(download.getOutputData().getString("import_session"));
    }
}
