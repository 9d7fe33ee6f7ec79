/*
 * Scroll position stored as a verse plus a fraction of the way through that verse's pixel span, so
 * it can be projected onto another layout.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class ParallelScrollAnchor {
    public final VerseRef reference;
    public final double fraction;

    public ParallelScrollAnchor(VerseRef reference, double fraction) {
        this.reference = Objects.requireNonNull(reference, "reference");
        // NaN or infinite fractions become 0, and every fraction is clamped to 0..1.
        if (!Double.isFinite(fraction)) fraction = 0.0;
        this.fraction = Math.max(0.0, Math.min(1.0, fraction));
    }

    public static ParallelScrollAnchor at(VerseRef reference, int position, int start, int end) {
        // Example: position 130 in a verse spanning 100 to 200 gives 0.3. A zero-height span
        // divides by 1.
        return new ParallelScrollAnchor(reference, (double) (position - start) / Math.max(1, end - start));
    }

    public int project(int start, int end, int anchorTop) {
        // Example: fraction 0.3 over 400 to 600 gives 460, minus anchorTop, never below 0.
        return Math.max(0, (int) Math.round(start + fraction * Math.max(0, end - start) - anchorTop));
    }

    public ParallelScrollAnchor withReference(VerseRef reference) {
        return new ParallelScrollAnchor(reference, fraction);
    }
}
