package com.ixvitor.bible.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;

import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;
import com.ixvitor.bible.stubs.LocalDrive;
import com.ixvitor.bible.stubs.LocalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveAuthTest {
    @Test
    public void connectRoundTripThenDisconnect() throws Exception {
        LocalServices.start();
        AppLanguage.bind(RuntimeEnvironment.getApplication());
        LocalServices.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DriveAuth auth = new DriveAuth(activity);
        CompletableFuture<String> account = new CompletableFuture<>();
        auth.authorize(activity, consent -> account.completeExceptionally(new AssertionError("consent")),
                account::complete, account::completeExceptionally);
        ShadowLooper.idleMainLooper();
        assertEquals(LocalDrive.PERMISSION_ID, account.get(10, TimeUnit.SECONDS));

        // Two resumable chunks, then an update of the same file under its ETag.
        byte[] content = new byte[1024 * 1024 + 5];
        content[7] = 1;
        byte[] downloaded = offMain(() -> {
            DriveClient drive = new DriveClient(auth.bindAccount(auth.accountId()), activity.getCacheDir());
            DriveItem folder = drive.createFolder("notes", "root");
            DriveItem file = drive.upload(folder.id, "a.bin", null, new ByteArrayInputStream(content),
                    content.length, null);
            assertEquals(file.id, drive.listChildren(folder.id).get(0).id);
            DriveItem current = drive.readItem(file.id);
            drive.upload(folder.id, "a.bin", file.id, new ByteArrayInputStream(new byte[] {2}), 1, null,
                    "application/octet-stream", current.etag);
            try (InputStream input = drive.download(file.id)) {
                return input.readAllBytes();
            }
        });
        assertArrayEquals(new byte[] {2}, downloaded);

        offMain(() -> { auth.disconnect(); return null; });
        assertThrows(DriveAuth.ConsentRequiredException.class, auth::accountId);
    }

    /** Drive calls and Tasks.await refuse the main thread, which is the test's thread here. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
