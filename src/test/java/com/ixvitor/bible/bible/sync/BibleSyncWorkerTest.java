/*
 * Drives Drive sync end to end against the LocalServices stubs, with tests run in name order. In
 * a1, a note saved before connecting is published by the first discovery, and a later note is sent
 * by background work after the activity stops. In a2, a fresh install on the same account pulls
 * both notes and then counts two devices. The third test sorts after both and checks that a
 * background run under a mismatched saved permission fails with a reauthorization notification.
 * connectAndDiscover is the entry a1 and a2 share: it sets unmetered Wi-Fi, taps the connect
 * button on the account screen and waits for the initial unique work.
 */
package com.ixvitor.bible.bible.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.WorkInfo;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.bible.ui.BibleArtworkView;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.security.InternalIntentToken;
import com.ixvitor.bible.stubs.LocalDrive;
import com.ixvitor.bible.stubs.LocalServices;
import com.ixvitor.bible.ui.MainActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Each test is a fresh install; LocalServices keeps Drive between them, so the second install
 * connects to the account the first one published to.
 */
@RunWith(AppRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BibleSyncWorkerTest {
    /**
     * The note titles a2 looks for after its install pulls from Drive.
     */
    private static final String TITLE = "Note written before the first sync";
    private static final String LATER = "Note written before leaving the app";

    @Test
    public void a1_firstDiscoveryAndLeavingTheAppPublishNotes() throws Exception {
        LocalServices.start();
        // Drive is cleared only here, at the start of the sequence; a2 does not reset it, so it
        // sees what a1 published.
        LocalServices.reset();
        BibleActivity activity = AppDriver.start();
        // Saved off the main thread because the app's databases refuse the main thread, which is
        // the test's thread.
        AppDriver.offMain(() -> activity.services().personal().saveNote(new Note(UUID.randomUUID().toString(),
                "", TITLE, "Kept on Drive", Note.ContentFormat.TEXT, null, null, 0, 0), 0));
        assertEquals(WorkInfo.State.SUCCEEDED, connectAndDiscover(activity).getState());
        // The newest dialog must show the finished-verification text before Drive is inspected.
        AppDriver.waitFor(() -> AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                AppText.get(R.string.ui_verification_terminee_47cb8c3)) != null);
        // A status root located through the account's client shows that the discovery wrote its
        // status to Drive.
        assertNotNull(AppDriver.offMain(() -> DriveStatusStore.locate(
                AuthoritativeBibleSync.client(activity, LocalDrive.PERMISSION_ID), false).root));

        AppDriver.offMain(() -> activity.services().personal().saveNote(new Note(UUID.randomUUID().toString(),
                "", LATER, "Sent in the background", Note.ContentFormat.TEXT, null, null, 0, 0), 0));
        // Stopping the activity stands for leaving the app; idling the main looper for a minute
        // lets the queued background work come due before its unique work is awaited.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(WorkInfo.State.SUCCEEDED,
                AppDriver.finished(activity, BibleSyncWorker.backgroundWorkName()).getState());
    }

    @Test
    public void a2_freshInstallOnTheSameAccountReceivesTheNotes() throws Exception {
        BibleActivity activity = AppDriver.start();
        WorkInfo discovery = connectAndDiscover(activity);
        // The work's error output is the assertion message, so a failed discovery reports its
        // cause.
        assertEquals(discovery.getOutputData().getString("error"), WorkInfo.State.SUCCEEDED, discovery.getState());
        List<Note> notes = AppDriver.offMain(() -> activity.services().personal().notes(null));
        assertTrue(notes.stream().anyMatch(note -> TITLE.equals(note.getTitle())));
        assertTrue(notes.stream().anyMatch(note -> LATER.equals(note.getTitle())));

        // The presence work, which caches the device list, starts 3 seconds after the sync; then the
        // sync page's artwork counts this install and the first one.
        AppDriver.waitFor(() -> {
            // Each pass moves the main looper clock one second so the delayed presence work can
            // run; the cache reads "[]" until a device list is stored.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !"[]".equals(new BibleSyncConfig(activity).cachedDevices());
        });
        activity.openSync();
        // openSync starts MainActivity by intent, and the test builds the sync screen from that
        // started intent.
        MainActivity sync = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View devices = AppDriver.first(sync.getWindow().getDecorView(), view -> view instanceof BibleArtworkView);
        String description = String.valueOf(devices.getContentDescription());
        // The artwork description is the sync label, then the count 2 and the devices label joined
        // with no spaces, so 2 stands for this install plus the first.
        assertTrue(description, description.startsWith(AppText.get(R.string.ui_synchronisation_de_742b202) + 2
                + AppText.get(R.string.ui_appareils_c6f2a73)));
    }

    /**
     * A background run with another account fails asking for Drive again, and its notification's
     * signed intent opens the account screen.
     */
    @Test
    public void backgroundSyncWithAnotherAccountAsksToReauthorize() throws Exception {
        LocalServices.start();
        Context context = RuntimeEnvironment.getApplication();
        // Unmetered Wi-Fi, so the background run has a network.
        AppDriver.network(context, NetworkCapabilities.TRANSPORT_WIFI, false);
        // Stores a permission id for another account, so the run meets an account it was not
        // authorized for.
        context.getSharedPreferences("drive_authorization", Context.MODE_PRIVATE).edit()
                .putString("drive_permission_id", "another-account").commit();
        new BibleSyncConfig(context).setMode(BibleSyncMode.ON_BACKGROUND);
        BibleSyncWorker.enqueueOnBackground(context);
        WorkInfo info = AppDriver.finished(context, BibleSyncWorker.backgroundWorkName());
        assertEquals(WorkInfo.State.FAILED, info.getState());
        // The failure must carry reauthorize_drive set; the error string serves as the message.
        assertTrue(info.getOutputData().getString("error"),
                info.getOutputData().getBoolean("reauthorize_drive", false));
        // The first posted notification is the one the failed run raised.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // Its intent must carry the internal token and ask BibleActivity to open the account
        // screen.
        assertTrue(InternalIntentToken.isTrusted(context, intent));
        assertTrue(intent.getBooleanExtra(BibleActivity.EXTRA_OPEN_ACCOUNT, false));
    }

    /** Connects Drive from the account screen, as a user does, and waits for the first discovery. */
    private static WorkInfo connectAndDiscover(BibleActivity activity) throws Exception {
        // Sets unmetered Wi-Fi before connecting, as the discovery runs over the network.
        AppDriver.network(activity, NetworkCapabilities.TRANSPORT_WIFI, false);
        activity.openAccountSettings();
        AppDriver.tap(activity, R.string.ui_connecter_google_drive_674dffd);
        return AppDriver.finished(activity, BibleSyncWorker.initialWorkName());
    }
}
