/*
 * Immutable commentary record tied to a book and an optional chapter and verse span, with covers
 * deciding whether a verse reference falls inside that span. The constructor checks the bounds
 * once, so covers can rely on any present verse or end-chapter value being at least 1.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class CommentaryEntry {
    private final int bookNumber;
    private final int fromChapter;
    private final Integer fromVerse;
    private final Integer toChapter;
    private final Integer toVerse;
    private final Boolean isPreceding;
    private final String marker;
    private final String rawHtml;

    public CommentaryEntry(
            int bookNumber,
            int fromChapter,
            Integer fromVerse,
            Integer toChapter,
            Integer toVerse,
            Boolean isPreceding,
            String marker,
            String rawHtml
    ) {
        // Book and start chapter may be zero, but verse and end-chapter bounds must be 1 or more
        // when given; null bounds are allowed and change how covers reads the span.
        if (bookNumber < 0 || fromChapter < 0 || fromVerse != null && fromVerse < 1 || toChapter != null && toChapter < 1 || toVerse != null && toVerse < 1) {
            throw new IllegalArgumentException("Invalid commentary bounds");
        }
        this.bookNumber = bookNumber;
        this.fromChapter = fromChapter;
        this.fromVerse = fromVerse;
        this.toChapter = toChapter;
        this.toVerse = toVerse;
        this.isPreceding = isPreceding;
        this.marker = marker;
        this.rawHtml = Objects.requireNonNull(rawHtml);
    }

    public int getBookNumber() { return bookNumber; }
    public int getFromChapter() { return fromChapter; }
    public Integer getFromVerse() { return fromVerse; }
    public Boolean getIsPreceding() { return isPreceding; }
    public String getMarker() { return marker; }
    public String getRawHtml() { return rawHtml; }
    public Integer getToChapter() { return toChapter; }
    public Integer getToVerse() { return toVerse; }
    public Boolean isPreceding() { return isPreceding; }

    public boolean covers(VerseRef ref) {
        if (ref.getBookNumber() != bookNumber) {
            return false;
        }
        // A start chapter of zero makes the entry cover every verse of its book, with no chapter
        // or verse checks.
        if (fromChapter == 0) {
            return true;
        }
        int chapter = ref.getChapter();
        int verse = ref.getVerse();
        if (chapter < fromChapter) {
            return false;
        }
        if (chapter == fromChapter && fromVerse != null && verse < fromVerse) {
            return false;
        }
        // With no end at all the entry covers one chapter, or one verse when fromVerse is set:
        // from 3:5 covers only 3:5, while from chapter 3 alone covers all of chapter 3.
        if (toChapter == null && toVerse == null) {
            return chapter == fromChapter && (fromVerse == null || verse == fromVerse);
        }
        // A verse end without a chapter end stays in the start chapter. For example, from 3:5 to
        // verse 9 covers 3:5 to 3:9, and 4:1 fails because chapter 4 is past endChapter 3.
        int endChapter = toChapter == null ? fromChapter : toChapter;
        if (chapter > endChapter) {
            return false;
        }
        // Chapters before the end chapter pass whole; in the end chapter the verse must not pass
        // toVerse.
        return chapter != endChapter || toVerse == null || verse <= toVerse;
    }
}
