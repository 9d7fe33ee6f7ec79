/*
 * Stores one boolean under a fixed key in the private bible_selection_tools preferences. iconsOnly
 * returns false until save has run, and save writes with apply, which does not block.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;

final class ReaderSelectionDisplay {
    private ReaderSelectionDisplay() {}

    static boolean iconsOnly(Context context) {
        return context.getSharedPreferences("bible_selection_tools", Context.MODE_PRIVATE)
                .getBoolean("icons_only_v2", false);
    }

    static void save(Context context, boolean iconsOnly) {
        context.getSharedPreferences("bible_selection_tools", Context.MODE_PRIVATE)
                .edit().putBoolean("icons_only_v2", iconsOnly).apply();
    }
}
