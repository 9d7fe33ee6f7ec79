/*
 * Presents one Drive folder to the sync engine as a flat map of relative paths. scan walks the
 * tree depth first, records every file's DriveItem and every folder's id, and swaps those maps in
 * only when the walk completes. read, write and trash act only after re-reading the live item and
 * finding it unchanged since that scan; otherwise they throw an IOException that asks for a
 * rescan. Every public method is synchronized because all of them share lastScan and folders.
 */
package com.ixvitor.bible.storage;

import com.ixvitor.bible.core.FileRecord;
import com.ixvitor.bible.core.Hashes;
import com.ixvitor.bible.core.PathRules;
import com.ixvitor.bible.core.ScanResult;
import com.ixvitor.bible.core.StorageEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Google Drive view under one folder; Google Workspace files are excluded. */
public final class DriveEndpoint implements StorageEndpoint {
    private final DriveClient drive;
    private final String folderId;
    /**
     * Files from the latest complete scan, keyed by validated path; write and trash update it in
     * place.
     */
    private Map<String, DriveItem> lastScan = new HashMap<String, DriveItem>();
    /**
     * Folder path to Drive id, where "" is the root after a scan; write adds folders it creates.
     */
    private Map<String, String> folders = new HashMap<String, String>();

    public DriveEndpoint(DriveClient drive, String folderId) {
        if (drive == null || folderId == null || folderId.isEmpty()) {
            throw new IllegalArgumentException("Drive client and folder are required");
        }
        this.drive = drive;
        this.folderId = folderId;
    }

    /**
     * The walk fills fresh maps, so a walk that throws leaves the previous inventory and folder
     * ids untouched.
     */
    @Override public synchronized ScanResult scan() throws IOException {
        Map<String, FileRecord> records = new HashMap<String, FileRecord>();
        Map<String, DriveItem> scan = new HashMap<String, DriveItem>();
        Map<String, String> directories = new HashMap<String, String>();
        directories.put("", folderId);
        List<String> unsupported = new ArrayList<String>();
        walk("", folderId, records, scan, directories, unsupported,
                new HashSet<String>());
        lastScan = scan;
        folders = directories;
        return new ScanResult(records, true, unsupported);
    }

    /**
     * activeFolders holds only the ids on the current descent path, because each id is removed
     * when its subtree finishes.
     */
    private void walk(String base, String directoryId,
            Map<String, FileRecord> records, Map<String, DriveItem> scan,
            Map<String, String> directories, List<String> unsupported,
            Set<String> activeFolders) throws IOException {
        // For example, A containing B, where B contains A again, fails here on the second visit to
        // A.
        if (!activeFolders.add(directoryId)) {
            throw new IOException("Drive folder cycle detected");
        }
        List<DriveItem> children = drive.listChildren(directoryId);
        Set<String> names = new HashSet<String>();
        for (DriveItem item : children) {
            if (!names.add(item.name)) {
                // Duplicate sibling names cannot map to distinct paths; refuse
                // the sync rather than letting listing order pick one.
                throw new IOException(
                        "Drive folder has duplicate names; resolve them before syncing");
            }
            String path;
            // One name that PathRules rejects aborts the whole scan instead of being skipped.
            try {
                path = PathRules.validateRelative(base.isEmpty()
                        ? item.name : base + "/" + item.name);
            } catch (IllegalArgumentException cannotRepresent) {
                throw new IOException(
                        "Drive contains a name that cannot be represented safely",
                        cannotRepresent);
            }
            if (item.isFolder()) {
                directories.put(path, item.id);
                walk(path, item.id, records, scan, directories, unsupported,
                        activeFolders);
            } else if (item.isOrdinaryFile()) {
                DriveItem current = item;
                // Files without a Drive MD5 are downloaded and hashed locally, so every recorded
                // item carries a checksum that sameContent can compare.
                if (current.md5 == null || current.md5.isEmpty()) {
                    try (InputStream content = drive.download(current.id)) {
                        current = new DriveItem(current.id, current.name,
                                current.mimeType, Hashes.md5(content), current.size,
                                current.modifiedMillis, current.etag,
                                current.version);
                    }
                }
                // A second record under the same path aborts the scan instead of replacing the
                // first.
                if (records.containsKey(path)) {
                    throw new IOException("Drive path is ambiguous");
                }
                records.put(path, new FileRecord(path, current.id, current.md5,
                        current.size, current.modifiedMillis));
                scan.put(path, current);
            } else {
                // Items that are neither folders nor ordinary files are reported by path and never
                // synced.
                unsupported.add(path);
            }
        }
        activeFolders.remove(directoryId);
    }

    @Override public synchronized InputStream read(String path) throws IOException {
        String safePath = PathRules.validateRelative(path);
        // Only paths from the last scan can be read; anything else fails before the network is
        // touched.
        DriveItem planned = lastScan.get(safePath);
        if (planned == null) {
            throw new IOException("Drive file was not found or is unsupported");
        }
        FileRecord expected = new FileRecord(safePath, planned.id, planned.md5,
                planned.size, planned.modifiedMillis);
        // The live item is fetched by id and compared before the download starts.
        if (!sameContent(planned, drive.readItem(expected.id))) {
            throw new IOException("Drive file changed since scan; rescan before reading");
        }
        return drive.download(expected.id);
    }

    @Override public synchronized FileRecord write(String path, InputStream source,
            long size, String md5) throws IOException {
        String safePath = PathRules.validateRelative(path);
        // folders.size() <= 1 means that at most the root is known. This covers an endpoint that
        // was never scanned and one whose scan found an empty tree, so the rescan repeats on every
        // write until the first file has been recorded.
        if (lastScan.isEmpty() && folders.size() <= 1) {
            // No inventory yet: scan so existing folder ids are known before
            // any parent folder is created.
            scan();
        }
        // Every segment except the last is a parent folder; for example "a/b/c.txt" resolves "a"
        // and then "a/b" below the root and uploads "c.txt" into the result.
        String[] segments = safePath.split("/");
        String currentPath = "";
        String parentId = folderId;
        for (int index = 0; index < segments.length - 1; index++) {
            currentPath = currentPath.isEmpty() ? segments[index]
                    : currentPath + "/" + segments[index];
            String cachedFolderId = folders.get(currentPath);
            boolean cachedStillExists = false;
            // A cached folder is confirmed by listing its parent and finding the same id, name and
            // folder type, so a folder that was moved, renamed or replaced fails the write.
            if (cachedFolderId != null) {
                for (DriveItem current : drive.listChildren(parentId)) {
                    if (current.id.equals(cachedFolderId)
                            && current.name.equals(segments[index])
                            && current.isFolder()) {
                        cachedStillExists = true;
                        break;
                    }
                }
                if (!cachedStillExists) {
                    throw new IOException(
                            "Drive folder moved since scan; rescan before writing");
                }
                parentId = cachedFolderId;
                continue;
            }
            // A segment missing from the cache is created only when no sibling of any kind has
            // that name; a scan would have cached an existing folder, so a match here is a file,
            // an unsupported item or something new.
            for (DriveItem current : drive.listChildren(parentId)) {
                if (current.name.equals(segments[index])) {
                    throw new IOException(
                            "Drive path collides with an unsupported or non-folder item");
                }
            }
            // Caching the new id lets later writes in the same folder reuse it without creating
            // duplicates.
            parentId = drive.createFolder(segments[index], parentId).id;
            folders.put(currentPath, parentId);
        }
        String name = segments[segments.length - 1];
        DriveItem cached = lastScan.get(safePath);
        DriveItem result;
        // A file known from the scan is checked against its live state and overwritten by id.
        if (cached != null) {
            DriveItem current = drive.readItem(cached.id);
            if (!sameContent(cached, current)) {
                throw new IOException(
                        "Drive file changed since scan; rescan before writing");
            }
            // The live etag, version, MD5 and size are passed to upload along with the new
            // content.
            result = drive.upload(parentId, name, cached.id, source, size, md5,
                    "application/octet-stream", current.etag, current.version,
                    current.md5, current.size);
            FileRecord record = new FileRecord(safePath, result.id, result.md5,
                    result.size, result.modifiedMillis);
            lastScan.put(safePath, result);
            return record;
        }
        // A path unknown to the scan is refused if any sibling has taken that name since.
        for (DriveItem current : drive.listChildren(parentId)) {
            if (current.name.equals(name)) {
                throw new IOException(
                        "Drive path became occupied since scan; rescan before writing");
            }
        }
        result = drive.upload(parentId, name, null, source, size, md5,
                "application/octet-stream");
        FileRecord record = new FileRecord(safePath, result.id, result.md5,
                result.size, result.modifiedMillis);
        // Recording the upload result lets a later read, write or trash of this path compare
        // against the new content without a rescan.
        lastScan.put(safePath, result);
        return record;
    }

    /** Trashes a file only after proving it is still the file scanned. */
    @Override public synchronized void trash(String path) throws IOException {
        String safePath = PathRules.validateRelative(path);
        DriveItem expected = lastScan.get(safePath);
        if (expected == null) {
            throw new IOException(
                    "Drive file is absent from the last complete inventory");
        }
        DriveItem current = drive.readItem(expected.id);
        if (!sameContent(expected, current)) {
            throw new IOException("Drive file changed since scan; rescan before trashing");
        }
        // The live etag, version, MD5 and size go to DriveClient.trash, and the path leaves the
        // snapshot only after that call returns.
        drive.trash(expected.id, current.etag, current.version, current.md5,
                current.size);
        lastScan.remove(safePath);
    }

    /**
     * The id and size must match, and so must the MD5 (case-insensitive) when Drive supplies one
     * for the live item; when it does not, the modification time must match instead. The version
     * is compared only when both sides know it, since -1 on either side skips the test. A null
     * expected MD5 never matches. Name and etag are not compared.
     */
    private static boolean sameContent(DriveItem expected, DriveItem actual) {
        return expected.id.equals(actual.id)
                && expected.md5 != null
                && (actual.md5 == null || actual.md5.isEmpty()
                ? expected.modifiedMillis == actual.modifiedMillis
                : expected.md5.equalsIgnoreCase(actual.md5))
                && expected.size == actual.size
                && (expected.version < 0 || actual.version < 0
                || expected.version == actual.version);
    }
}
