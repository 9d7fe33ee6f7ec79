/*
 * Immutable snapshot of one side's scan; the constructor copies the given map and list into
 * unmodifiable wrappers, so later changes by the caller don't show through.
 */
package com.ixvitor.bible.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A scan inventory: files by relative path, whether the scan completed, and skipped paths. */
public final class ScanResult {
    public final Map<String, FileRecord> files;
    /**
     * SyncPlanner refuses to plan from a result whose flag is false.
     */
    public final boolean complete;
    public final List<String> skipped;

    public ScanResult(Map<String, FileRecord> files, boolean complete, List<String> skipped) {
        this.files = Collections.unmodifiableMap(new HashMap<>(files));
        this.complete = complete;
        this.skipped = Collections.unmodifiableList(new ArrayList<>(skipped));
    }
}
