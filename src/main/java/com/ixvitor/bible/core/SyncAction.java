/*
 * Immutable pairing of an action kind with the relative path it applies to, as produced by
 * SyncPlanner; NONE marks a path needing no work.
 */
package com.ixvitor.bible.core;

/** A deterministic, single-file synchronization decision. */
public final class SyncAction {
    public enum Kind { UPLOAD, DOWNLOAD, CONFLICT, TRASH_LOCAL, TRASH_REMOTE, NONE }

    public final Kind kind;
    public final String path;

    public SyncAction(Kind kind, String path) {
        this.kind = kind;
        this.path = path;
    }
}
