/*
 * Ordered span of verses inside one book and one numbering, checked at construction.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class VerseRange {
    private final VerseRef start;
    private final VerseRef end;

    public VerseRange(VerseRef start, VerseRef end) {
        this.start = Objects.requireNonNull(start, "start");
        this.end = Objects.requireNonNull(end, "end");
        // Ends in different books or numberings, or a start after the end, throw. Equal ends make
        // a one-verse range, such as 3:5 to 3:5.
        if (start.getBookNumber() != end.getBookNumber()
                || start.getNumbering() != end.getNumbering()
                || compare(start, end) > 0) {
            throw new IllegalArgumentException("Range must be ordered within one book and numbering");
        }
    }

    /**
     * Orders by chapter, then verse. Book and numbering are not compared here because the
     * constructor checks them first.
     */
    private static int compare(VerseRef left, VerseRef right) {
        int chapter = Integer.compare(left.getChapter(), right.getChapter());
        return chapter != 0 ? chapter : Integer.compare(left.getVerse(), right.getVerse());
    }

    public VerseRef getEnd() { return end; }
    public VerseRef getStart() { return start; }
}
