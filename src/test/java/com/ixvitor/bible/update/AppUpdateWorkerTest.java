package com.ixvitor.bible.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.BuildConfig;
import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.stubs.LocalServices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class AppUpdateWorkerTest {
    @Test
    public void newerPublishedVersionIsOffered() throws Exception {
        LocalServices.start();
        Context context = RuntimeEnvironment.getApplication();
        AppLanguage.bind(context);
        OneTimeWorkRequest request = OneTimeWorkRequest.from(AppUpdateWorker.class);
        WorkManager.getInstance(context).enqueue(request);
        WorkInfo info = null;
        for (int i = 0; i < 400 && (info == null || !info.getState().isFinished()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            info = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
        }
        assertEquals(String.valueOf(info), WorkInfo.State.SUCCEEDED, info.getState());
        JSONObject offered = new JSONObject(context.getSharedPreferences("drive_sync_updates",
                Context.MODE_PRIVATE).getString("available_manifest", "{}"));
        assertEquals(BuildConfig.VERSION_CODE + 1, offered.getInt("versionCode"));
    }

    @Test
    public void installerDownloadsThePublishedFileAndRefusesWhatIsNoPackage() throws Exception {
        LocalServices.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppLanguage.bind(activity.getApplication());
        AppUpdateInstaller.downloadAndInstall(activity);
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(new File(activity.getCacheDir(), "updates/Bible.apk").isFile());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(AppText.get(R.string.ui_mauvais_paquet_apk_ca0fc21)));
    }
}
