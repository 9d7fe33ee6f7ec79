/*
 * Keeps the app tour's state in its own preferences: whether the tour is completed, the page
 * reached and a draft name. The constructor seeds the completed flag once, and shouldShow,
 * saveProgress and complete then read and update it.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppTourPreferences {
    private final SharedPreferences preferences;

    public AppTourPreferences(Context context) {
        preferences = context.getSharedPreferences("bible-app-tour-v1", Context.MODE_PRIVATE);
        // Users who already used the app skip the tour.
        if (!preferences.contains("completed")) preferences.edit().putBoolean("completed", hasExistingUse(context)).apply();
    }

    /**
     * Any one of these stored signals counts as earlier use, so the tour starts out completed for
     * that user.
     */
    private static boolean hasExistingUse(Context context) {
        return context.getSharedPreferences("bible-default-module-v1", Context.MODE_PRIVATE).getBoolean("seeded", false)
                || context.getSharedPreferences("bible-workspaces-v2", Context.MODE_PRIVATE).contains("snapshot")
                || context.getSharedPreferences("bible-user-profile-v1", Context.MODE_PRIVATE).contains("display_name")
                || !context.getSharedPreferences("bible-usage-v1", Context.MODE_PRIVATE).getAll().isEmpty();
    }

    boolean shouldShow() { return !preferences.getBoolean("completed", false); }
    /**
     * Stored pages are clamped to 0 to 5, so a stored 9 reads as 5 and a stored -2 as 0.
     */
    int page() { return Math.max(0, Math.min(5, preferences.getInt("page", 0))); }
    String draftName() { return preferences.getString("draft_name", ""); }

    void saveProgress(int page, String draftName) {
        preferences.edit().putInt("page", Math.max(0, Math.min(5, page)))
                .putString("draft_name", draftName == null ? "" : draftName).apply();
    }

    /**
     * Completing the tour also drops the saved page and draft name.
     */
    void complete() { preferences.edit().putBoolean("completed", true).remove("page").remove("draft_name").apply(); }
}
