/*
 * Reads and writes one boolean under the key grid in its own private preferences file; it reads as
 * false until save stores a value.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;

/** Stores the display choice for the secondary reader actions. */
final class ReaderMoreDisplay {
    /** Returns whether the second-level options should use the grid. */
    static boolean grid(Context context) {
        return context.getSharedPreferences("bible-reader-more-display-v1", Context.MODE_PRIVATE)
                .getBoolean("grid", false);
    }

    /** Stores the display preference. */
    static void save(Context context, boolean grid) {
        // apply writes to disk asynchronously, but grid sees the new value at once through the
        // same preferences object.
        context.getSharedPreferences("bible-reader-more-display-v1", Context.MODE_PRIVATE)
                .edit().putBoolean("grid", grid).apply();
    }

    private ReaderMoreDisplay() {
    }
}
