/*
 * Checks DriveClient against a local drive service that is started and reset for each test, with a
 * token provider whose token carries LocalDrive's access prefix. One test writes status files at
 * reserved ids and reads back the latest one per root tag; the other uploads a file, then replaces
 * it under its ETag and downloads the result.
 */
package com.ixvitor.bible.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.auth.TokenProvider;
import com.ixvitor.bible.stubs.LocalDrive;
import com.ixvitor.bible.stubs.LocalServices;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(AppRunner.class)
public class DriveClientTest {
    @Test
    public void statusAtReservedIdIsWrittenOnceAndFoundAsLatest() throws Exception {
        DriveClient drive = drive();
        String folder = drive.createFolder("bibl_sync", "root").id;
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        String first = drive.generateId();
        assertTrue(drive.createJsonAtId(folder, "status-1.json", first, body, "root-a"));
        // A second create at the same reserved id returns false instead of writing a duplicate.
        assertFalse(drive.createJsonAtId(folder, "status-1.json", first, body, "root-a"));
        assertTrue(drive.createJsonAtId(folder, "status-2.json", drive.generateId(), body, "root-a"));
        assertTrue(drive.createJsonAtId(folder, "status-3.json", drive.generateId(), body, "root-b"));
        // status-3 carries root-b, so for root-a the latest is status-2.
        assertEquals("status-2.json", drive.latestStatus(folder, "root-a").name);
        assertTrue(drive.serverTimeMillis() > 0);
    }

    @Test
    public void resumableUploadInChunksThenUpdateUnderItsETag() throws Exception {
        DriveClient drive = drive();
        // The content is 1,048,581 bytes, and byte 7 is set so it is not all zeros.
        byte[] content = new byte[1024 * 1024 + 5];
        content[7] = 1;
        DriveItem folder = drive.createFolder("notes", "root");
        DriveItem file = drive.upload(folder.id, "a.bin", null, new ByteArrayInputStream(content),
                content.length, null);
        assertEquals(file.id, drive.listChildren(folder.id).get(0).id);
        DriveItem current = drive.readItem(file.id);
        // Passing the file's id and its current ETag updates it in place; the download then yields
        // only the single byte 2, so the old content was replaced.
        drive.upload(folder.id, "a.bin", file.id, new ByteArrayInputStream(new byte[] {2}), 1, null,
                "application/octet-stream", current.etag);
        try (InputStream input = drive.download(file.id)) {
            assertArrayEquals(new byte[] {2}, input.readAllBytes());
        }
    }

    /**
     * Resetting after starting gives each test an empty drive even though the service is shared.
     */
    private static DriveClient drive() throws Exception {
        LocalServices.start();
        LocalServices.reset();
        return new DriveClient(new TokenProvider() {
            @Override public String token() { return LocalDrive.ACCESS_TOKEN_PREFIX + "test"; }
            @Override public void invalidate() {}
        }, Files.createTempDirectory("drive").toFile());
    }
}
