/*
 * Receives stage progress callbacks; NONE discards them all.
 */
package com.ixvitor.bible.bible.importer;

public interface ImportProgress {
    ImportProgress NONE = (stage, done, total, message) -> { };
    void onProgress(String stage, long done, long total, String message);
}
