/*
 * Picks the panel's top edge for a selection spanning top to bottom in a space of the given
 * height. It prefers above (side -1), uses below (1) when above does not fit, and clamps the
 * result into [margin, max].
 */
package com.ixvitor.bible.bible.ui;

final class ReaderSelectionPlacement {
    final int y;
    final int side;

    private ReaderSelectionPlacement(int y, int side) {
        this.y = y;
        this.side = side;
    }

    static ReaderSelectionPlacement choose(int height, int panel, int margin,
                                           int top, int bottom, int previous, int minimumGap) {
        int max = Math.max(margin, height - panel - margin);
        int above = top - panel - margin;
        int below = bottom + margin;
        boolean aboveFits = above >= margin;
        boolean belowFits = below <= max;
        // Below also wins when it was the previous side, it fits, and above clears the margin by
        // less than minimumGap. For example, panel 200, margin 4 and top 100 give above -104, so
        // side is 1.
        int side = !aboveFits || previous == 1 && above < margin + minimumGap && belowFits ? 1 : -1;
        // Neither side fits: pick the one that hides less, keeping the previous side within the gap.
        if (side == 1 && !belowFits) {
            int hide = margin - above;
            int overlap = below - max;
            side = previous == -1 && hide <= overlap + minimumGap
                    || (previous != 1 || overlap > hide + minimumGap) && hide <= overlap ? -1 : 1;
        }
        return new ReaderSelectionPlacement(
                Math.max(margin, Math.min(max, side >= 0 ? below : above)), side);
    }
}
