/*
 * Mirrors a folder chosen through the Storage Access Framework as a flat map from relative paths
 * to file records, and reads, writes and trashes files inside it. scan walks the tree, hashes
 * every file and keeps the result in lastScan. read, write and trash act only when the document
 * still has the scanned URI and the same MD5 and size, so a scan must come first. Every folder
 * listing is cross-checked against a direct provider query, and duplicate names are errors. Writes
 * go to a hidden staging document that is verified and then renamed into place, with any old
 * version renamed aside as recoverable trash.
 */
package com.ixvitor.bible.storage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.ixvitor.bible.core.FileRecord;
import com.ixvitor.bible.core.PathRules;
import com.ixvitor.bible.core.ScanResult;
import com.ixvitor.bible.core.StorageEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** File-only SAF endpoint. Document metadata identifies files; content-MD5 and size establish identity. */
public final class SafEndpoint implements StorageEndpoint {
    private final Context context;
    private final Uri treeUri;
    private final DocumentFile root;
    /**
     * Keyed by validated relative path. scan replaces it whole, write adds the committed record,
     * and trash removes an entry. It is the baseline that every mutation compares against.
     */
    private Map<String, FileRecord> lastScan = new HashMap<>();

    public SafEndpoint(Context context, Uri treeUri) throws IOException {
        // Only the application context is kept, so the endpoint does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.treeUri = treeUri;
        this.root = DocumentFile.fromTreeUri(context, treeUri);
        // Failing here means later methods can assume root is a readable folder.
        if (root == null || !root.isDirectory() || !root.canRead()) throw new IOException("The selected SAF folder is unavailable");
    }

    @Override public ScanResult scan() throws IOException {
        Map<String, FileRecord> records = new HashMap<>();
        // The set passed in tracks only the folders on the current recursion path, which is how
        // walk detects cycles.
        walk(root, "", records, new HashSet<>());
        // A copy is stored only after the whole walk succeeds. A walk that throws leaves the
        // previous baseline in place.
        lastScan = new HashMap<>(records);
        return new ScanResult(records, true, new ArrayList<>());
    }

    private void walk(DocumentFile folder, String prefix, Map<String, FileRecord> records,
                      Set<String> activeFolders) throws IOException {
        String folderId = folder.getUri().toString();
        // A folder URI that is already on the active path means the provider led back into an
        // ancestor. The same folder reached again through a separate branch is allowed, because
        // ids are removed on the way out.
        if (!activeFolders.add(folderId)) throw new IOException("SAF provider returned a folder cycle");
        DocumentFile[] listed = strictChildren(folder);
        Set<String> names = new HashSet<>();
        for (DocumentFile child : listed) {
            String name = child.getName();
            if (name == null || name.isEmpty()) throw new IOException("SAF provider returned an unnamed entry");
            // Names must be unique within a folder, because paths are the record keys and
            // uniqueChild could not tell the entries apart.
            if (!names.add(name)) throw new IOException("Selected folder contains duplicate names");
            String relative;
            try {
                // Every name is validated before the skip check below, so even hidden staging or
                // trash entries must pass the path rules.
                relative = PathRules.validateRelative(prefix.isEmpty() ? name : prefix + "/" + name);
            } catch (IllegalArgumentException e) {
                throw new IOException("Selected folder contains an unsafe name", e);
            }
            // These prefixes mark documents that write and trash create themselves, so they never
            // show up as synced files.
            if (name.startsWith(".drivesync-stage-") || name.startsWith(".drivesync-trash-")) continue;
            if (child.isDirectory()) {
                walk(child, relative, records, activeFolders);
                continue;
            }
            // An entry that is neither a directory nor a file aborts the whole scan rather than
            // being silently left out.
            if (!child.isFile()) throw new IOException("Selected folder contains an unreadable entry");
            HashResult hash;
            // Identity comes from hashing the full content, so a scan reads every byte of every
            // file once.
            try (InputStream in = context.getContentResolver().openInputStream(child.getUri())) {
                if (in == null) throw new IOException("Unable to open local document");
                hash = hash(in);
            }
            records.put(relative, new FileRecord(relative, child.getUri().toString(),
                    hash.md5, hash.size, child.lastModified()));
        }
        // The id is removed on the way back up, so sibling branches can still share descendants
        // without being mistaken for a cycle.
        activeFolders.remove(folderId);
    }

    @Override public InputStream read(String provider) throws IOException {
        String relative = PathRules.validateRelative(provider);
        DocumentFile file = resolve(relative);
        if (!file.isFile()) throw new IOException("Local document is not a regular file");
        FileRecord expected = lastScan.get(relative);
        // The path must still resolve to the exact document URI seen in the scan. A file that was
        // replaced under the same name is refused.
        if (expected == null || !expected.id.equals(file.getUri().toString())) {
            throw new IOException("Local file changed since scan; rescan before reading");
        }
        // The whole file is hashed once to prove it is unchanged, and a second stream is then
        // opened for the caller, who owns it and must close it.
        verifyCurrent(file, expected);
        InputStream in = context.getContentResolver().openInputStream(file.getUri());
        if (in == null) throw new IOException("Unable to open local document");
        return in;
    }

    @Override public FileRecord write(String provider, InputStream source, long expectedSize,
                                      String expectedMd5) throws IOException {
        String relative = PathRules.validateRelative(provider);
        // A declared size is mandatory, because the copy loop below uses it as a hard cap.
        if (expectedSize < 0) throw new IOException("File size is required");
        String[] parts = relative.split("/");
        DocumentFile parent = root;
        for (int i = 0; i < parts.length - 1; i++) {
            // Missing intermediate folders are created one level at a time. If a file already
            // holds one of those names, parent is not a directory and the write stops.
            DocumentFile next = uniqueChild(parent, parts[i]);
            if (next == null) next = parent.createDirectory(parts[i]);
            parent = next;
            if (parent == null || !parent.isDirectory()) throw new IOException("Unable to create local parent folder");
        }
        String targetName = parts[parts.length - 1];
        DocumentFile existing = uniqueChild(parent, targetName);
        if (existing != null && !existing.isFile()) throw new IOException("A folder already occupies the target path");
        FileRecord expectedTarget = lastScan.get(relative);
        // Overwriting needs the same scan match and content check as read. A target with no scan
        // record is refused rather than clobbered.
        if (existing != null) {
            if (expectedTarget == null || !expectedTarget.id.equals(existing.getUri().toString())) {
                throw new IOException("Local target appeared or changed since scan");
            }
            verifyCurrent(existing, expectedTarget);
        }
        // The staging name is hidden from scan by its prefix, so a failed or interrupted write
        // never appears as a synced file.
        DocumentFile staged = parent.createFile("application/octet-stream",
                ".drivesync-stage-" + UUID.randomUUID());
        if (staged == null) throw new IOException("Unable to create a staged local document");
        MessageDigest digest = md5Digest();
        long written = 0;
        DocumentFile published = null;
        boolean stagedRenamed = false;
        String trashName = null;
        // The "wt" mode truncates, so the staged document holds only the bytes written here.
        try (OutputStream out = context.getContentResolver().openOutputStream(staged.getUri(), "wt")) {
            if (out == null) throw new IOException("Unable to write staged local document");
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Local write was interrupted");
                // addExact turns a long overflow into an ArithmeticException, which is caught
                // below. For example, with expectedSize 100 and reads of 64 and 64, written
                // becomes 128 on the second read, and the loop throws before that chunk is
                // written.
                written = Math.addExact(written, read);
                if (written > expectedSize) throw new IOException("Upload source exceeded declared size");
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (ArithmeticException e) {
            // Byte count overflowed a long while staging.
            staged.delete();
            throw new IOException("File is too large", e);
        } catch (IOException | RuntimeException e) {
            staged.delete();
            throw e;
        }
        String actualMd5 = hex(digest.digest());
        // This catches a short source. An oversized source was already stopped inside the loop.
        if (written != expectedSize) {
            staged.delete();
            throw new IOException("Downloaded content size did not match metadata");
        }
        // An empty or null expected MD5 skips the checksum comparison, leaving size as the only
        // check against metadata.
        if (expectedMd5 != null && !expectedMd5.isEmpty()
                && !expectedMd5.equalsIgnoreCase(actualMd5)) {
            staged.delete();
            throw new IOException("Downloaded content checksum did not match metadata");
        }
        // The staged document is read back, so what the provider actually stored is checked, not
        // just what was sent.
        try (InputStream verify = context.getContentResolver().openInputStream(staged.getUri())) {
            if (verify == null) throw new IOException("Unable to re-read staged local document");
            HashResult stagedHash = hash(verify);
            if (!actualMd5.equalsIgnoreCase(stagedHash.md5) || stagedHash.size != written) {
                throw new IOException("Persisted staged document failed verification");
            }
        } catch (ArithmeticException e) {
            staged.delete();
            throw new IOException("File is too large", e);
        } catch (IOException | RuntimeException e) {
            staged.delete();
            throw e;
        }
        try {
            DocumentFile persistedExisting = uniqueChild(parent, targetName);
            if (existing == null) {
                // A target that was absent at the start and now exists is never overwritten.
                if (persistedExisting != null) throw new IOException("Local target appeared during write; rescan before retrying");
            } else {
                // The existing file is checked once more just before it is moved aside, to narrow
                // the window for a concurrent change.
                verifyCurrent(existing, expectedTarget);
                // The trash name keeps the trash prefix so scan skips it, and it keeps the
                // original name so it can be recovered.
                trashName = ".drivesync-trash-" + UUID.randomUUID() + "-" + targetName;
                if (!existing.renameTo(trashName)) throw new IOException("Unable to preserve previous local version");
            }
            if (!staged.renameTo(targetName)) {
                // If publishing fails, the old version is renamed back from trash at once. The
                // catch below also tries this, but only when the target name is free.
                if (existing != null && trashName != null) {
                    DocumentFile trashed = uniqueChild(parent, trashName);
                    if (trashed != null) trashed.renameTo(targetName);
                }
                throw new IOException("Unable to publish verified local document");
            }
            stagedRenamed = true;
            published = uniqueChild(parent, targetName);
            if (published == null) throw new IOException("Published document could not be reopened");
            // Some providers may adjust the requested display name. A published document under a
            // different name would break the path-to-record mapping, so it counts as a failure.
            if (!targetName.equals(published.getName())) {
                throw new IOException("SAF provider changed the requested destination name");
            }
            // A third verification reads the document under its final name, confirming that the
            // rename kept the content intact.
            try (InputStream verify = context.getContentResolver().openInputStream(published.getUri())) {
                if (verify == null) throw new IOException("Unable to verify published local document");
                HashResult publishedHash = hash(verify);
                if (!actualMd5.equalsIgnoreCase(publishedHash.md5) || publishedHash.size != written) {
                    throw new IOException("Published local document failed verification");
                }
            }
        } catch (IOException | RuntimeException e) {
            // Remove an unverified publish and bring the previous version back from trash.
            try {
                DocumentFile current = uniqueChild(parent, targetName);
                // Only the document this call published is removed, compared by URI, so a document
                // someone else put at the target path is left alone.
                if (published != null && current != null && published.getUri().equals(current.getUri())) {
                    if (!current.renameTo(".drivesync-trash-failed-" + UUID.randomUUID() + "-" + targetName)
                            && !current.delete()) {
                        e.addSuppressed(new IOException("Unverified published document could not be removed"));
                    }
                }
                if (existing != null && trashName != null) {
                    DocumentFile trashed = uniqueChild(parent, trashName);
                    // The old version is restored only when the target name is free. Otherwise it
                    // stays in trash and its name is attached to the thrown error.
                    if (trashed != null && uniqueChild(parent, targetName) == null
                            && !trashed.renameTo(targetName)) {
                        e.addSuppressed(new IOException("Previous local version remains in recoverable trash: " + trashName));
                    }
                }
            } catch (IOException recoveryFailure) {
                e.addSuppressed(recoveryFailure);
            }
            // After a successful rename the staged handle may refer to the target path, which may
            // now hold the restored previous version, so it is then deleted only when it is not
            // that document.
            if (!stagedRenamed) staged.delete();
            else try {
                DocumentFile atTarget = uniqueChild(parent, targetName);
                if (atTarget == null || !atTarget.getUri().equals(staged.getUri())) staged.delete();
            } catch (IOException recoveryFailure) {
                e.addSuppressed(recoveryFailure);
            }
            throw e;
        }
        FileRecord committed = new FileRecord(relative, published.getUri().toString(),
                actualMd5, written, published.lastModified());
        // Recording the commit lets a later read, write or trash of this path succeed without
        // another scan.
        lastScan.put(relative, committed);
        return committed;
    }

    @Override public void trash(String provider) throws IOException {
        DocumentFile target = resolve(provider);
        if (!target.isFile()) throw new IOException("Only files can be moved to local trash");
        String relative = PathRules.validateRelative(provider);
        FileRecord expected = lastScan.get(relative);
        if (expected == null || !expected.id.equals(target.getUri().toString())) {
            throw new IOException("Local file changed since scan");
        }
        verifyCurrent(target, expected);
        String name = target.getName();
        // The file is renamed with the trash prefix rather than deleted, so later scans skip it
        // and it stays recoverable.
        if (!target.renameTo(".drivesync-trash-" + UUID.randomUUID() + "-" + name)) {
            throw new IOException("Unable to move local file to recoverable trash");
        }
        lastScan.remove(provider);
    }

    private DocumentFile resolve(String relative) throws IOException {
        String safe = PathRules.validateRelative(relative);
        DocumentFile current = root;
        // Each segment lists and cross-checks its parent folder, so resolving a deep path costs
        // one enumeration per level.
        for (String part : safe.split("/")) {
            current = uniqueChild(current, part);
            if (current == null) throw new IOException("Local document was not found");
        }
        return current;
    }

    /**
     * Returns null when no child has the name and throws when more than one does, so callers never
     * pick one of two duplicates at random.
     */
    private DocumentFile uniqueChild(DocumentFile parent, String name) throws IOException {
        DocumentFile[] children = strictChildren(parent);
        DocumentFile match = null;
        for (DocumentFile child : children) {
            if (name.equals(child.getName())) {
                if (match != null) throw new IOException("Local folder contains ambiguous duplicate names");
                match = child;
            }
        }
        return match;
    }

    private DocumentFile[] strictChildren(DocumentFile parent) throws IOException {
        DocumentFile[] listed;
        try {
            // Runtime failures from the listing are turned into IOException, so callers handle one
            // kind of failure.
            listed = parent.listFiles();
        } catch (RuntimeException e) {
            throw new IOException("Unable to enumerate selected folder", e);
        }
        Uri childrenUri;
        try {
            // The child-documents URI is built from the tree URI and the parent's document id, so
            // the provider is queried directly instead of trusting listFiles alone.
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    treeUri, DocumentsContract.getDocumentId(parent.getUri()));
        } catch (RuntimeException e) {
            throw new IOException("Selected SAF provider has no stable document identity", e);
        }
        Set<String> queried = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(
                childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                null, null, null)) {
            if (cursor == null) throw new IOException("SAF provider could not complete folder enumeration");
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // A null id or a repeated id means the provider's answer cannot be matched
                // one-to-one against the listing.
                if (id == null || !queried.add(id)) {
                    throw new IOException("SAF provider returned duplicate or invalid documents");
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            throw new IOException("SAF folder access was denied or incomplete", e);
        }
        Set<String> listedIds = new HashSet<>();
        for (DocumentFile child : listed) {
            try {
                listedIds.add(DocumentsContract.getDocumentId(child.getUri()));
            } catch (RuntimeException e) {
                throw new IOException("SAF returned a document without a stable identity", e);
            }
        }
        // Both sources must report exactly the same set of document ids. A listing missing or
        // adding any child is treated as incomplete rather than partially used.
        if (!listedIds.equals(queried)) throw new IOException("SAF folder listing was incomplete");
        return listed;
    }

    private void verifyCurrent(DocumentFile file, FileRecord expected) throws IOException {
        HashResult current;
        try (InputStream in = context.getContentResolver().openInputStream(file.getUri())) {
            if (in == null) throw new IOException("Unable to re-read local file before mutation");
            current = hash(in);
        }
        // Only MD5 and size are compared, so a change in modification time alone does not block a
        // mutation.
        if (!current.md5.equalsIgnoreCase(expected.md5) || current.size != expected.size) {
            throw new IOException("Local file changed since scan; rescan before mutation");
        }
    }

    private static HashResult hash(InputStream in) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support MD5, so a missing provider is treated as
            // impossible.
            throw new AssertionError(e);
        }
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            // The running total guards against long overflow in the same way as the write loop.
            total = Math.addExact(total, read);
            digest.update(buffer, 0, read);
        }
        return new HashResult(hex(digest.digest()), total);
    }

    private static MessageDigest md5Digest() throws IOException {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask is needed because a negative byte sign-extends when shifted. For 0xA3 the
            // shift gives 0x0FFFFFFA, and masking leaves 0xA, which is written as 'a'. The next
            // line writes '3', and forDigit always yields lowercase.
            out.append(Character.forDigit((b >>> 4) & 0xf, 16));
            out.append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    /**
     * Pairs a lowercase hex MD5 with the byte count read, so that callers can compare both against
     * a FileRecord.
     */
    private static final class HashResult {
        final String md5;
        final long size;
        HashResult(String md5, long size) { this.md5 = md5; this.size = size; }
    }
}
