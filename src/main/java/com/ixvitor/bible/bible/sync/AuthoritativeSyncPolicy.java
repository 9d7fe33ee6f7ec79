/*
 * Decides from revision counters and fingerprints whether a sync should restore from the remote
 * status, publish local state or do nothing, without side effects; diverged reports a remote that
 * moved past a known local anchor.
 */
package com.ixvitor.bible.bible.sync;

/** Pure synchronization decisions. */
public final class AuthoritativeSyncPolicy {
    public enum Action { RESTORE, PUBLISH, UNCHANGED }

    private AuthoritativeSyncPolicy() {
    }

    public static Action decide(boolean remoteExists,
                                long lastRemoteRevision,
                                long currentRemoteRevision,
                                boolean hasLocalAnchor,
                                String currentFingerprint,
                                String lastSuccessfulFingerprint,
                                long localRevision,
                                long lastPublishedLocalRevision) {
        // Rejects a zero or negative current remote revision and any negative counter, even when
        // no remote exists; a missing remote then always restores.
        if (currentRemoteRevision <= 0 || lastRemoteRevision < 0
                || localRevision < 0 || lastPublishedLocalRevision < 0)
            throw new IllegalArgumentException("Invalid synchronization status");
        if (!remoteExists)
            return Action.RESTORE;
        if (lastRemoteRevision > currentRemoteRevision)
            throw new IllegalArgumentException("The remote status has moved backwards");
        boolean remoteChanged = currentRemoteRevision > lastRemoteRevision;
        // Local changes win over remote ones only when an anchor exists: e.g. last remote 3,
        // current 5, local 4, published 2 gives PUBLISH; local 2 gives RESTORE; no anchor gives
        // RESTORE.
        if (!hasLocalAnchor && remoteChanged)
            return Action.RESTORE;
        boolean localChanged = localRevision > lastPublishedLocalRevision;
        if (localChanged)
            return Action.PUBLISH;
        if (remoteChanged)
            return Action.RESTORE;
        if (!hasLocalAnchor)
            return Action.UNCHANGED;
        // With neither side changed, a matching fingerprint republishes and a differing one
        // restores.
        return currentFingerprint.equals(lastSuccessfulFingerprint)
                ? Action.PUBLISH : Action.RESTORE;
    }

    public static boolean diverged(boolean remoteExists,
                                   long lastRemoteRevision,
                                   long currentRemoteRevision,
                                   boolean hasLocalAnchor) {
        return remoteExists && hasLocalAnchor
                && currentRemoteRevision > lastRemoteRevision;
    }
}
