/*
 * Immutable pointer to one verse: numbering scheme, book, chapter and verse, all required, with
 * the three numbers positive. Equality and hashing use all four fields. The same book, chapter and
 * verse under two numberings are therefore different keys, which matters for hash sets such as
 * ExactVerseSelection.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class VerseRef {
    private final Numbering numbering;
    private final int bookNumber;
    private final int chapter;
    private final int verse;

    public VerseRef(Numbering numbering, int bookNumber, int chapter, int verse) {
        this.numbering = Objects.requireNonNull(numbering, "numbering");
        // Zero or negative values throw, so a VerseRef never holds a zero book or chapter.
        // CommentaryEntry may still use chapter 0 on its own side to cover a whole book.
        if (bookNumber <= 0 || chapter <= 0 || verse <= 0) {
            throw new IllegalArgumentException("Reference values must be positive");
        }
        this.bookNumber = bookNumber;
        this.chapter = chapter;
        this.verse = verse;
    }

    public int getBookNumber() { return bookNumber; }
    public int getChapter() { return chapter; }
    public Numbering getNumbering() { return numbering; }
    public int getVerse() { return verse; }

    @Override
    public boolean equals(Object value) {
        if (this == value) return true;
        if (!(value instanceof VerseRef)) return false;
        VerseRef other = (VerseRef) value;
        return bookNumber == other.bookNumber
                && chapter == other.chapter
                && verse == other.verse
                && numbering == other.numbering;
    }

    @Override
    public int hashCode() {
        return Objects.hash(numbering, bookNumber, chapter, verse);
    }

    @Override
    public String toString() {
        // Example output: STANDARD:1 3:16, with the numbering printed as its enum name.
        return numbering + ":" + bookNumber + " " + chapter + ":" + verse;
    }
}
