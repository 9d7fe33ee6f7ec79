/*
 * Sync modes; BibleSyncConfig stores the name, defaulting to ON_BACKGROUND.
 */
package com.ixvitor.bible.bible.sync;

public enum BibleSyncMode {
    ON_BACKGROUND,
    PERIODIC,
    MANUAL
}
