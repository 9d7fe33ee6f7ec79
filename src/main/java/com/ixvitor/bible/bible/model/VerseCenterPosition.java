/*
 * Stateless helpers that compute vertical scroll offsets from pixel sizes.
 */
package com.ixvitor.bible.bible.model;

public final class VerseCenterPosition {
    private VerseCenterPosition() {
    }

    public static int scrollY(
            int anchorTop,
            int anchorHeight,
            int viewportHeight,
            int topPadding,
            int bottomPadding
    ) {
        // Centres the anchor in the space between the paddings. Example: anchor at 1000, 100 tall,
        // viewport 800 with paddings 100 and 100 gives 1050 - 400 = 650; results below 0 become 0.
        int availableHeight = viewportHeight - topPadding - bottomPadding;
        float availableCenter = topPadding + availableHeight / 2.0f;
        float anchorCenter = anchorTop + anchorHeight / 2.0f;
        return Math.max(0, Math.round(anchorCenter - availableCenter));
    }

    public static int edgePadding(int viewportHeight) {
        // Half the viewport, rounded up: 801 gives 401. Negative heights give 0.
        return Math.max(0, (viewportHeight + 1) / 2);
    }
}
