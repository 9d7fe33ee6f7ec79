/*
 * One side of a pair: scan lists its files, read streams one file, write stores bytes given the
 * expected size and MD5 and returns the new record, and trash removes a file by path.
 */
package com.ixvitor.bible.core;

import java.io.IOException;
import java.io.InputStream;

/** Storage side of a synchronization pair. */
public interface StorageEndpoint {
    ScanResult scan() throws IOException;

    /** Caller must close the returned input. */
    InputStream read(String path) throws IOException;

    FileRecord write(String path, InputStream input, long size, String md5) throws IOException;

    void trash(String path) throws IOException;
}
