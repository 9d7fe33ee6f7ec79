package com.ixvitor.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.sync.BibleSyncMode;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.data.SyncDatabase;
import com.ixvitor.bible.data.SyncPair;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A plain Application stands in for BibleSyncApplication, whose onCreate needs WorkManager
 * before Robolectric would create the manifest's startup provider. WorkManager is a static
 * singleton, which Robolectric keeps from one test to the next, so each test starts a new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        freshWorkManager();
        AppLanguage.initialize(context);
        context.getSharedPreferences("drive_authorization", Context.MODE_PRIVATE).edit()
                .putString("drive_permission_id", "local-account").commit();
    }

    @Test
    public void syncSettingsAreSavedAndScheduled() throws Exception {
        MainActivity activity = open();
        click(activity, R.string.ui_periodique_317651e);
        click(activity, R.string.ui_chaque_semaine_8dae769);
        click(activity, R.string.ui_notes_7044004);
        BibleSyncConfig config = new BibleSyncConfig(context);
        assertEquals(BibleSyncMode.PERIODIC, config.mode());
        assertEquals(168, config.frequencyHours());
        assertFalse(config.syncNotes());
        assertEquals(WorkInfo.State.ENQUEUED, unique(BibleSyncWorker.periodicWorkName()).get(0).getState());
    }

    @Test
    public void folderPairPreviewAndConflictAreQueued() throws Exception {
        SyncDatabase database = new SyncDatabase(context);
        long pair = database.insertPair(new SyncPair(0L, "Documents", "saf",
                "content://com.android.externalstorage.documents/tree/primary%3ADocuments", null,
                "drive-folder", "Documents", "local-account", 0, false, false, false, true));
        database.putConflict(pair, "notes.txt", "local-md5", "remote-md5");
        long conflict = database.conflicts().get(0).id;
        database.close();
        MainActivity activity = open();
        click(activity, R.string.ui_apercu_aba1a74);
        click(activity, R.string.ui_garder_les_deux_versions_e45bf5a);
        assertEquals(1, unique("drive-preview-" + pair).size());
        assertEquals(1, unique("resolve-conflict-" + conflict).size());
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("open_drive_sync", true)).setup().get();
    }

    private List<WorkInfo> unique(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    private static void click(MainActivity activity, int label) {
        View view = find(activity.getWindow().getDecorView(), AppText.get(label));
        if (view == null) fail("no view labelled " + AppText.get(label));
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void freshWorkManager() throws Exception {
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(context, new Configuration.Builder().build());
    }
}
