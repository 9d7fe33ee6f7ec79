/*
 * Pure decisions about which numeric silence modes need no change when focus starts and which mode
 * to restore when focus ends.
 */
package com.ixvitor.bible.bible.ui;

/** Pure silence-mode decisions used by reading focus. */
final class FocusSilencePolicy {
    static final int KEEP_CURRENT =
            -1;
    static final int FOCUS_FILTER =
            4;

    private FocusSilencePolicy() {}

    /** Modes 3 and FOCUS_FILTER already count as silent. */
    static boolean alreadySilent(int mode) {
        return mode == 3
                || mode == FOCUS_FILTER;
    }

    /** Mode to restore on exit; KEEP_CURRENT unless the mode is FOCUS_FILTER, and 1 for unknown modes. */
    static int restoreTarget(int mode, int previousMode) {
        // For example, current mode 2 gives KEEP_CURRENT; current FOCUS_FILTER with previous 7
        // gives 1, and with previous 2 gives 2.
        if (mode != FOCUS_FILTER) return KEEP_CURRENT;
        return previousMode == 1
                || previousMode == 2
                || previousMode == 3
                || previousMode == FOCUS_FILTER
                ? previousMode : 1;
    }
}
