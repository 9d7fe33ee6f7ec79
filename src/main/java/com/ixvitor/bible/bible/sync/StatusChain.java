/*
 * Maintains a singly linked chain of sync statuses in a Store, where each status reserves the id
 * its successor must take. head walks forward from a known id, checking every link, until a
 * status's nextId reads as nothing. commit writes the successor of an expected head after the
 * snapshot is verified, and returns null when the store's create reports false.
 */
package com.ixvitor.bible.bible.sync;

import java.io.IOException;

/**
 * A chain of Drive statuses. Each status names its successor and carries its
 * generation.
 */
public final class StatusChain {
    /**
     * Called once per status reached, including the head that is finally returned.
     */
    public interface Progress { void verified(Status status) throws IOException; }

    public static final class Status {
        public final String id, parentId, nextId, ownerId, snapshotId, snapshotSha256;
        public final long generation, activeAt;

        public Status(String id, String parentId, long generation, String nextId,
                      String ownerId, long activeAt, String snapshotId, String snapshotSha256) {
            // parentId may be empty but not null, nextId may not equal id, and the SHA-256 must be
            // 64 lowercase hex digits.
            if (id == null || id.isEmpty() || parentId == null || nextId == null
                    || nextId.isEmpty() || nextId.equals(id) || ownerId == null
                    || ownerId.isEmpty() || generation < 1 || activeAt < 0
                    || snapshotId == null || snapshotId.isEmpty()
                    || snapshotSha256 == null
                    || !snapshotSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Malformed synchronization status");
            }
            this.id = id; this.parentId = parentId; this.generation = generation;
            this.nextId = nextId; this.ownerId = ownerId; this.activeAt = activeAt;
            this.snapshotId = snapshotId; this.snapshotSha256 = snapshotSha256;
        }
    }

    public interface Store {
        Status read(String id) throws IOException;
        void verifySnapshot(String snapshotId, String sha256) throws IOException;
        String allocateId() throws IOException;
        boolean create(Status status) throws IOException;
    }

    private final Store store;
    public StatusChain(Store store) { this.store = store; }

    public Status head(String currentId) throws IOException {
        return head(currentId, ignored -> {});
    }

    public Status head(String currentId, Progress progress) throws IOException {
        Status current = store.read(currentId);
        if (current == null) {
            throw new IOException("Le statut Drive connu est absent. "
                    + "La synchronisation est suspendue.");
        }
        while (true) {
            // verified runs before the next link is read, so an exception from it stops the walk.
            progress.verified(current);
            Status next = store.read(current.nextId);
            if (next == null) return current;
            // Each link must point back to current, raise generation by exactly one without
            // overflow and keep activeAt from going down. From generation 5 with activeAt 1000,
            // the next status needs generation 6 and activeAt of at least 1000.
            if (!current.id.equals(next.parentId)
                    || current.generation == Long.MAX_VALUE
                    || next.generation != current.generation + 1
                    || next.activeAt < current.activeAt) {
                throw new IOException("La succession des statuts Drive est invalide.");
            }
            current = next;
        }
    }

    public Status commit(Status expectedHead, String ownerId, long activeAt,
                         String snapshotId, String snapshotSha256) throws IOException {
        // These checks run before the snapshot is verified and before any id is allocated.
        if (activeAt < expectedHead.activeAt || expectedHead.generation == Long.MAX_VALUE) {
            throw new IOException("Le statut d’activité a changé. Relisez Drive.");
        }
        store.verifySnapshot(snapshotId, snapshotSha256);
        // The new status takes the id reserved by the expected head, links back to it and reserves
        // a fresh id for its own successor.
        Status created = new Status(expectedHead.nextId, expectedHead.id,
                expectedHead.generation + 1, store.allocateId(), ownerId, activeAt,
                snapshotId, snapshotSha256);
        return store.create(created) ? created : null;
    }
}
