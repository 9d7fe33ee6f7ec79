/*
 * Immutable settings row for one pair, read and written column for column by SyncDatabase, which
 * stores the boolean flags as 0/1.
 */
package com.ixvitor.bible.data;

/** A local folder/SAF tree paired with one Drive folder. */
public final class SyncPair {
    /**
     * Row id; insertPair leaves it out and lets SQLite assign one, while updatePair uses it as the
     * key.
     */
    public final long id;
    public final String label;
    public final String localKind;
    public final String localUri;
    public final String localPath;
    public final String driveFolderId;
    public final String driveFolderName;
    public final String accountId;
    public final int intervalHours;
    public final boolean wifiOnly;
    public final boolean chargingOnly;
    public final boolean propagateDeletes;
    /**
     * A disabled pair keeps its row and baseline; the version 3 upgrade clears this flag for
     * non-SAF pairs.
     */
    public final boolean enabled;

    public SyncPair(long id, String label, String localKind, String localUri, String localPath,
                    String driveFolderId, String driveFolderName, String accountId,
                    int intervalHours, boolean wifiOnly, boolean chargingOnly,
                    boolean propagateDeletes, boolean enabled) {
        this.id = id; this.label = label; this.localKind = localKind; this.localUri = localUri;
        this.localPath = localPath; this.driveFolderId = driveFolderId;
        this.driveFolderName = driveFolderName; this.accountId = accountId;
        this.intervalHours = intervalHours; this.wifiOnly = wifiOnly;
        this.chargingOnly = chargingOnly; this.propagateDeletes = propagateDeletes;
        this.enabled = enabled;
    }

    /**
     * True only for kind "saf" with a non-empty URI, the same test the version 3 migration uses to
     * decide which pairs stay enabled.
     */
    public boolean isSaf() { return "saf".equals(localKind) && localUri != null && !localUri.isEmpty(); }
}
