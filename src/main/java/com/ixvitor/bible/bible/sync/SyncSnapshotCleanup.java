/*
 * Trashes old snapshot files that no status file or status-chain entry refers to. The run first
 * gathers the snapshotId of every status file in the listing, plus each status that the chain head
 * lookup reports for the account. It then picks snapshot-named files older than a deadline. Before
 * deleting anything, it confirms the head has not moved and re-reads each candidate's metadata.
 * store.check() runs between the remote steps so that a run can be stopped partway.
 */
package com.ixvitor.bible.bible.sync;

import com.ixvitor.bible.storage.DriveItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

final class SyncSnapshotCleanup {
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    static final long GRACE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    interface Store extends StatusChain.Store {
        List<DriveItem> files() throws IOException;
        DriveItem metadata(String fileId) throws IOException;
        void trash(String fileId) throws IOException;
        void check() throws IOException;
    }

    static int run(Store store, String accountFingerprint, long nowMillis) throws IOException {
        store.check();
        List<DriveItem> files = store.files();
        Set<String> referenced = new HashSet<>();
        for (DriveItem file : files) {
            if (file.isFolder() || (!"status.json".equals(file.name) && !file.name.startsWith("status-"))) continue;
            store.check();
            StatusChain.Status status = store.read(file.id);
            // A status file that was listed but can no longer be read stops the whole run before
            // anything is trashed.
            if (status == null) throw new IOException("Status disappeared during maintenance");
            referenced.add(status.snapshotId);
        }
        // The callback adds the snapshotId of every status the head lookup passes to it; these IDs
        // are later compared with file IDs.
        StatusChain.Status visited = new StatusChain(store).head(accountFingerprint, status -> referenced.add(status.snapshotId));
        long visitedCreated = store.metadata(visited.id).createdMillis;
        // An unknown head creation time, or a clock still within seven days of the epoch, means
        // nothing is deleted.
        if (visitedCreated <= 0 || nowMillis <= GRACE_MILLIS) return 0;
        // The deadline is the earlier of the head's creation time and now minus seven days. If the
        // head was created on day 25 and now is day 30, the deadline is day 23; if the head was
        // created on day 20, the deadline is day 20.
        long oldestCandidate = Math.min(visitedCreated, nowMillis - GRACE_MILLIS);
        List<DriveItem> candidates = new ArrayList<>();
        for (DriveItem file : files) {
            if (file.isFolder() || !file.name.matches("snapshot-[0-9a-fA-F-]{36}\\.json")
                    || referenced.contains(file.id) || !oldEnough(file, oldestCandidate)) continue;
            candidates.add(file);
        }
        if (candidates.isEmpty()) return 0;
        StatusChain.Status currentBeforeDeletion = new StatusChain(store).head(visited.id);
        // If another writer advanced the head since the scan, its new status may refer to a
        // candidate, so the run returns without trashing.
        if (!currentBeforeDeletion.id.equals(visited.id)) return 0;
        int deleted = 0;
        for (DriveItem candidate : candidates) {
            store.check();
            DriveItem verified = store.metadata(candidate.id);
            // Name, version, size, md5 and age must all still match the listing, so a file
            // rewritten or replaced since then is left alone.
            if (candidate.name.equals(verified.name) && candidate.version == verified.version
                    && candidate.size == verified.size && Objects.equals(candidate.md5, verified.md5)
                    && oldEnough(verified, oldestCandidate)) {
                // At most 100 snapshots are trashed per run.
                store.trash(candidate.id);
                if (++deleted >= 100) break;
            }
        }
        return deleted;
    }

    private static boolean oldEnough(DriveItem file, long deadline) {
        // Both timestamps must be known (positive) and strictly before the deadline; a file
        // modified recently is kept even if it was created long ago.
        return file.createdMillis > 0 && file.createdMillis < deadline
                && file.modifiedMillis > 0 && file.modifiedMillis < deadline;
    }
}
