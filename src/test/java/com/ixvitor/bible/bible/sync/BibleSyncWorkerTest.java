package com.ixvitor.bible.bible.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ixvitor.bible.stubs.LocalDrive;
import com.ixvitor.bible.stubs.LocalServices;

import com.ixvitor.bible.i18n.AppLanguage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * A plain Application stands in for BibleSyncApplication, whose onCreate needs WorkManager
 * before Robolectric would create the manifest's startup provider. WorkManager is a static
 * singleton, which Robolectric keeps from one test to the next, so each test starts a new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BibleSyncWorkerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        LocalServices.start();
        LocalServices.reset();
        context = RuntimeEnvironment.getApplication();
        network(false);
        freshWorkManager();
        AppLanguage.initialize(context);
        connect(LocalDrive.PERMISSION_ID);
    }

    @Test
    public void firstDiscoveryPublishesAndFastCheckFindsNothingNew() throws Exception {
        WorkInfo first = await(BibleSyncWorker.enqueueInitialDiscovery(context));
        assertEquals(first.getOutputData().getString("error"), WorkInfo.State.SUCCEEDED, first.getState());
        assertTrue(VerifiedSyncInstallation.ready(context, LocalDrive.PERMISSION_ID));
        String deviceId = new BibleSyncConfig(context).deviceId();
        assertTrue(offMain(() -> {
            DriveStatusStore.Location location = DriveStatusStore.locate(
                    AuthoritativeBibleSync.client(context, LocalDrive.PERMISSION_ID), false);
            for (BibleSyncEngine.Device device : BibleSyncEngine.readDevices(context,
                    AuthoritativeBibleSync.client(context, LocalDrive.PERMISSION_ID), location.folderId))
                if (device.id.equals(deviceId)) return location.root != null;
            return false;
        }));

        WorkInfo second = await(BibleSyncWorker.enqueueInitialDiscovery(context));
        assertEquals(WorkInfo.State.SUCCEEDED, second.getState());
        assertTrue(second.getTags().contains("bible-app-open-fast-check"));
        assertFalse(second.getOutputData().getBoolean("incoming_update", true));
    }

    @Test
    public void manualSyncWithAnotherAccountAsksToReauthorize() throws Exception {
        connect("another-account");
        BibleSyncWorker.enqueueNow(context);
        List<WorkInfo> infos = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(BibleSyncWorker.manualWorkName()).get();
        WorkInfo info = await(infos.get(0).getId().toString());
        assertEquals(WorkInfo.State.FAILED, info.getState());
        assertTrue(info.getOutputData().getString("error"),
                info.getOutputData().getBoolean("reauthorize_drive", false));
    }

    @Test
    public void periodicModeSchedulesAndManualModeCancels() throws Exception {
        BibleSyncConfig config = new BibleSyncConfig(context);
        config.setFrequencyHours(12);
        BibleSyncWorker.schedule(context);
        assertEquals(WorkInfo.State.ENQUEUED, periodic().getState());
        config.setMode(BibleSyncMode.MANUAL);
        BibleSyncWorker.schedule(context);
        assertEquals(WorkInfo.State.CANCELLED, periodic().getState());
    }

    @Test
    public void wifiOnlyRefusesMeteredNetwork() {
        network(true);
        assertTrue(BibleSyncWorker.canStartSync(context));
        new BibleSyncConfig(context).setWifiOnly(true);
        assertFalse(BibleSyncWorker.canStartSync(context));
        assertTrue(BibleSyncWorker.hasValidatedInternet(context));
    }

    private WorkInfo periodic() throws Exception {
        return WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(BibleSyncWorker.periodicWorkName()).get().get(0);
    }

    private void connect(String account) {
        context.getSharedPreferences("drive_authorization", Context.MODE_PRIVATE).edit()
                .putString("drive_permission_id", account).commit();
    }

    private void network(boolean metered) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(metered
                ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (!metered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private WorkInfo await(String id) throws Exception {
        UUID uuid = UUID.fromString(id);
        for (int i = 0; i < 3600; i++) {
            ShadowLooper.idleMainLooper();
            WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(uuid).get();
            if (info != null && info.getState().isFinished()) return info;
            Thread.sleep(50);
        }
        fail("work " + id + " did not finish");
        return null;
    }

    /** Drive calls refuse the main thread, which is the test's thread here. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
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
