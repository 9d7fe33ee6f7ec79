package com.ixvitor.bible.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvitor.bible.auth.TokenProvider;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.stubs.LocalDrive;
import com.ixvitor.bible.stubs.LocalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveClientTest {
    @Test
    public void statusAtReservedIdIsWrittenOnceAndFoundAsLatest() throws Exception {
        LocalServices.start();
        AppLanguage.bind(RuntimeEnvironment.getApplication());
        LocalServices.reset();
        DriveClient drive = new DriveClient(new TokenProvider() {
            @Override public String token() { return LocalDrive.ACCESS_TOKEN_PREFIX + "test"; }
            @Override public void invalidate() {}
        }, Files.createTempDirectory("drive").toFile());
        String folder = drive.createFolder("bibl_sync", "root").id;
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        String first = drive.generateId();
        assertTrue(drive.createJsonAtId(folder, "status-1.json", first, body, "root-a"));
        assertFalse(drive.createJsonAtId(folder, "status-1.json", first, body, "root-a"));
        assertTrue(drive.createJsonAtId(folder, "status-2.json", drive.generateId(), body, "root-a"));
        assertTrue(drive.createJsonAtId(folder, "status-3.json", drive.generateId(), body, "root-b"));
        assertEquals("status-2.json", drive.latestStatus(folder, "root-a").name);
        assertTrue(drive.serverTimeMillis() > 0);
    }
}
