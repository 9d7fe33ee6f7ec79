/*
 * Computes how many home shortcut cards fit in a row by passing AdaptiveLayoutPolicy.columns the
 * content width less 32 dp, a minimum card width, a column cap and the font scale. A device whose
 * smallest width is at least 600 dp counts as a tablet, which sets a 132 dp minimum and removes
 * the five-column cap.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;

import com.ixvitor.bible.bible.layout.AdaptiveLayoutPolicy;

/** Keeps the orderable home shortcuts in a deterministic grid. */
final class HomeShortcutLayout {
    private HomeShortcutLayout() {}

    static int minimumCardDp(Context context) {
        // Tablets use a minimum card width; phones impose none.
        return isTablet(context) ? 132 : 1;
    }

    static int maximumColumns(Context context, int optionCount) {
        // Phones cap at 5 cards per row; tablets allow one column per option.
        return isTablet(context) ? optionCount : Math.min(5, optionCount);
    }

    /** Number of shortcut columns that fit the current content width. */
    static int capacity(BibleActivity activity, int optionCount) {
        // Math.max keeps the width at 1 dp or more when the content is narrower than 32 dp.
        return AdaptiveLayoutPolicy.columns(Math.max(1, activity.contentWidthDp() - 32),
                minimumCardDp(activity), maximumColumns(activity, optionCount),
                activity.getResources().getConfiguration().fontScale, 0);
    }

    private static boolean isTablet(Context context) {
        int width = context.getResources().getConfiguration().smallestScreenWidthDp;
        // When no smallest width is reported, the display width is converted from pixels: 1080 px
        // at density 2.625 gives 411 dp, not a tablet.
        if (width <= 0) {
            float density = context.getResources().getDisplayMetrics().density;
            width = Math.round(context.getResources().getDisplayMetrics().widthPixels / density);
        }
        return width >= 600;
    }
}
