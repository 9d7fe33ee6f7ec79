/*
 * Hides other apps' overlay windows over this activity while reading focus is active and shows
 * them again when it ends; on API levels below 31, where the window call does not exist, it does
 * nothing.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

/** Window-level restrictions applied while reading focus is active (Android 12+). */
final class FocusRestrictions {
    private final Activity activity;

    FocusRestrictions(Activity activity) { this.activity = activity; }

    void applyWindowFocus(boolean active) {
        if (Build.VERSION.SDK_INT >= 31) {
            Window window = activity.getWindow();
            window.setHideOverlayWindows(active);
        }
    }
}
