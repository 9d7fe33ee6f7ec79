/*
 * Turns two complete scans and the stored path-to-MD5 baseline into one action per path.
 * Everything is validated first, so a bad path, a missing hash or an incomplete scan throws
 * IOException before any action is returned. Paths from all three sources are visited in sorted
 * order, and skipped paths are left out together with everything beneath them. Each remaining path
 * is decided only from its local record, remote record and baseline hash, and deletions become
 * trash actions only when propagateDeletes is set and the surviving copy still equals the
 * baseline.
 */
package com.ixvitor.bible.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reconciles complete local/remote scans against the synchronized baseline. Only transitions
 * observed against the baseline are automated; two independent changes become a conflict.
 */
public final class SyncPlanner {
    private SyncPlanner() {}

    public static List<SyncAction> plan(ScanResult local, ScanResult remote,
                                        Map<String, String> baseline,
                                        boolean propagateDeletes) throws IOException {
        if (local == null || remote == null || baseline == null)
            throw new IllegalArgumentException("Inventories and baseline are required");
        // With an incomplete scan, missing files would look deleted, so planning stops here
        // instead of proposing trash or download actions.
        if (!local.complete || !remote.complete) throw new IOException("Cannot plan synchronization from an incomplete inventory");
        validateInventory(local, "local");
        validateInventory(remote, "remote");
        validateSkipped(local, "local");
        validateSkipped(remote, "remote");
        for (Map.Entry<String, String> entry : baseline.entrySet()) {
            validatePath(entry.getKey(), "baseline");
            requireHash(entry.getValue(), "baseline", entry.getKey());
        }
        // 将来自 local、remote、baseline 的路径集合合并在一起，保证后续处理覆盖所有文件。
        Set<String> paths = new TreeSet<>();
        // TreeSet sorts and removes duplicates, so the same inputs always give the same action
        // order, and a path known only to the baseline still gets visited.
        paths.addAll(local.files.keySet());
        paths.addAll(remote.files.keySet());
        paths.addAll(baseline.keySet());
        List<SyncAction> actions = new ArrayList<>();
        for (String path : paths) {
            if (isSkipped(path, local) || isSkipped(path, remote)) continue;
            actions.add(reconcile(path, local.files.get(path), remote.files.get(path),
                    baseline.get(path), propagateDeletes));
        }
        return Collections.unmodifiableList(actions);
    }

    private static void validateSkipped(ScanResult scan, String side) throws IOException {
        for (String path : scan.skipped) validatePath(path, side + " skipped paths");
    }

    private static boolean isSkipped(String path, ScanResult scan) {
        // Matches the skipped entry itself or anything below it: skipping "a" drops "a" and "a/b"
        // but keeps "ab".
        for (String skipped : scan.skipped) if (path.equals(skipped) || path.startsWith(skipped + "/")) return true;
        return false;
    }

    private static void validateInventory(ScanResult scan, String side) throws IOException {
        for (Map.Entry<String, FileRecord> entry : scan.files.entrySet()) {
            String path = entry.getKey();
            FileRecord record = entry.getValue();
            validatePath(path, side);
            // The map key must equal the record's own path, so a record filed under the wrong key
            // is rejected.
            if (record == null || !path.equals(record.path))
                throw new IOException("Invalid " + side + " inventory record for path " + path);
            requireHash(record.md5, side, path);
        }
    }

    private static void validatePath(String value, String side) throws IOException {
        try {
            PathRules.validateRelative(value);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid relative path in " + side + " inventory", error);
        }
    }

    private static void requireHash(String value, String side, String path) throws IOException {
        if (value == null || value.trim().isEmpty())
            throw new IOException("Missing content hash in " + side + " inventory for " + path);
    }

    private static SyncAction reconcile(String path, FileRecord local, FileRecord remote,
                                        String base, boolean propagateDeletes) {
        // Reached when a path exists only in the baseline, meaning both copies are already gone.
        if (local == null && remote == null) return action(SyncAction.Kind.NONE, path);
        if (local == null) {
            // Without a baseline the remote file is new; with deletes off, a local deletion is
            // undone by downloading the file again.
            if (base == null || !propagateDeletes) return action(SyncAction.Kind.DOWNLOAD, path);
            // If the remote copy is unchanged since the baseline, the local delete is the only
            // change and is mirrored; a changed remote copy conflicts with the deletion.
            return same(remote.md5, base) ? action(SyncAction.Kind.TRASH_REMOTE, path)
                    : action(SyncAction.Kind.CONFLICT, path);
        }
        if (remote == null) {
            if (base == null || !propagateDeletes) return action(SyncAction.Kind.UPLOAD, path);
            return same(local.md5, base) ? action(SyncAction.Kind.TRASH_LOCAL, path)
                    : action(SyncAction.Kind.CONFLICT, path);
        }
        // Equal content needs no transfer, whatever the baseline says.
        if (same(local.md5, remote.md5)) return action(SyncAction.Kind.NONE, path);
        // Both sides hold different content with no common baseline, so neither side can be
        // preferred.
        if (base == null) return action(SyncAction.Kind.CONFLICT, path);
        boolean localChanged = !same(local.md5, base);
        boolean remoteChanged = !same(remote.md5, base);
        // Example: with base "x", local "y" and remote "x" give UPLOAD, while local "y" and remote
        // "z" leave both sides changed, so the result is CONFLICT.
        if (localChanged && !remoteChanged) return action(SyncAction.Kind.UPLOAD, path);
        if (!localChanged && remoteChanged) return action(SyncAction.Kind.DOWNLOAD, path);
        return action(SyncAction.Kind.CONFLICT, path);
    }

    /**
     * A null hash never counts as equal, not even to another null.
     */
    private static boolean same(String a, String b) { return a != null && a.equals(b); }

    private static SyncAction action(SyncAction.Kind kind, String path) {
        return new SyncAction(kind, path);
    }
}
