/*
 * Immutable value holding one scanned file's relative path, an id, its MD5 hex string, byte size
 * and modification time in milliseconds.
 */
package com.ixvitor.bible.core;

/** Metadata for a file reduced to a safe relative path and MD5 content identity. */
public final class FileRecord {
    public final String path;
    public final String id;
    public final String md5;
    public final long size;
    public final long modifiedMillis;

    public FileRecord(String path, String id, String md5, long size, long modifiedMillis) {
        this.path = path;
        this.id = id;
        this.md5 = md5;
        this.size = size;
        this.modifiedMillis = modifiedMillis;
    }
}
