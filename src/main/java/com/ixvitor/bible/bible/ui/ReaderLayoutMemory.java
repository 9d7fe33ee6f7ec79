/*
 * Stores, for each key, the name of the verse layout last rendered, and reports whether the
 * current appearance differs from it. A key joins the tab id, or "standalone" when there is none,
 * with the role and document id. An unseen key compares against LINES, so a first render in LINES
 * counts as unchanged.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;

/** Remembers the verse layout last rendered for each workspace tab, role and document. */
final class ReaderLayoutMemory {
    private static final String PREFERENCES = "bible-reader-layout-local-v1";

    static String key(BibleActivity activity, String documentId, String role) {
        String tab = activity.activeWorkspaceTabId();
        return (tab == null ? "standalone" : tab) + ':' + role + ':' + documentId;
    }

    static boolean changed(Context context, String key, BibleAppearance appearance) {
        String last = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(key, BibleAppearance.VerseLayout.LINES.name());
        return !appearance.getVerseLayout().name().equals(last);
    }

    static void rendered(Context context, String key, BibleAppearance appearance) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(key, appearance.getVerseLayout().name()).apply();
    }
}
