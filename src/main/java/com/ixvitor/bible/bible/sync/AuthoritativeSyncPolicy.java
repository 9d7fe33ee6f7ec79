/*
 * Decides from the accepted and remote status generations, whether local data differs from the
 * baseline, the remote owner and the activity times whether a sync should restore from the remote
 * status, publish local state or do nothing, without side effects; diverged reports a remote
 * generation past the accepted one while local data differs from the baseline.
 */
package com.ixvitor.bible.bible.sync;

/** Pure synchronization decisions. */
public final class AuthoritativeSyncPolicy {
    public enum Action { RESTORE, PUBLISH, UNCHANGED }

    private AuthoritativeSyncPolicy() {
    }

    public static Action decide(boolean knownStatus,
                                long acceptedGeneration,
                                long remoteGeneration,
                                boolean localDiffersFromBaseline,
                                String deviceId,
                                String remoteOwnerId,
                                long localActivityAt,
                                long remoteActiveAt) {
        // Rejects a zero or negative remote generation and any negative generation or activity
        // time, even when the status is unknown; an unknown status then always restores.
        if (remoteGeneration <= 0 || acceptedGeneration < 0
                || localActivityAt < 0 || remoteActiveAt < 0)
            throw new IllegalArgumentException("Invalid synchronization status");
        if (!knownStatus)
            return Action.RESTORE;
        if (acceptedGeneration > remoteGeneration)
            throw new IllegalArgumentException("The remote status has moved backwards");
        boolean remoteChanged = remoteGeneration > acceptedGeneration;
        // Local changes win over remote ones only when local data differs from the baseline: e.g.
        // accepted 3, remote 5, local activity 4, remote activity 2 gives PUBLISH; local activity 2
        // gives RESTORE; local data equal to the baseline gives RESTORE.
        if (!localDiffersFromBaseline && remoteChanged)
            return Action.RESTORE;
        boolean localChanged = localActivityAt > remoteActiveAt;
        if (localChanged)
            return Action.PUBLISH;
        if (remoteChanged)
            return Action.RESTORE;
        if (!localDiffersFromBaseline)
            return Action.UNCHANGED;
        // With neither side changed, the device that owns the remote status republishes and any
        // other device restores.
        return deviceId.equals(remoteOwnerId)
                ? Action.PUBLISH : Action.RESTORE;
    }

    public static boolean diverged(boolean sameStatusRoot,
                                   long acceptedGeneration,
                                   long remoteGeneration,
                                   boolean localDiffersFromBaseline) {
        return sameStatusRoot && localDiffersFromBaseline
                && remoteGeneration > acceptedGeneration;
    }
}
