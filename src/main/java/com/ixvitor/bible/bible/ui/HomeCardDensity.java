/*
 * Shrinks a view tree for denser home cards. Each view's padding, and a TextView's text size, are
 * scaled from the values recorded the first time that view was seen, and every child gets the same
 * level recursively.
 */
package com.ixvitor.bible.bible.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.WeakHashMap;

final class HomeCardDensity {
    /**
     * Views are weak keys, so entries vanish once a view is collected. Recording the originals
     * only once keeps repeated calls from compounding the shrink.
     */
    private static final WeakHashMap<View, Original> originals = new WeakHashMap<>();

    static void apply(View view, int level) {
        Original original = originals.get(view);
        if (original == null) {
            original = new Original(view);
            originals.put(view, original);
        }
        // Level 2 scales by 0.76, level 1 by 0.88, and any other level restores the originals;
        // 16px of padding at level 2 becomes round(12.16) = 12.
        float scale = level == 2 ? 0.76f : level == 1 ? 0.88f : 1f;
        view.setPadding(Math.round(original.left * scale), Math.round(original.top * scale),
                Math.round(original.right * scale), Math.round(original.bottom * scale));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text never drops below 11sp in pixels, or below its original size when that is
            // smaller: at scaledDensity 3, a 36px original at level 2 gives 27.36, so 33 is used.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    Math.max(Math.min(11f * text.getResources().getDisplayMetrics().scaledDensity,
                                    original.textSize),
                            original.textSize * scale));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i), level);
        }
    }

    private static class Original {
        final int left, top, right, bottom;
        final float textSize;

        Original(View view) {
            left = view.getPaddingLeft();
            top = view.getPaddingTop();
            right = view.getPaddingRight();
            bottom = view.getPaddingBottom();
            textSize = view instanceof TextView ? ((TextView) view).getTextSize() : 0f;
        }
    }
}
