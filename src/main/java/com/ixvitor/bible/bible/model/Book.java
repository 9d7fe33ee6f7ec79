/*
 * Immutable description of one book in a module: its number, short and long names, an optional
 * title, whether it is present, and a separate sort key. The constructor rejects a negative number
 * and null names. The title and the sort key are stored unchecked.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class Book {
    private final int bookNumber;
    private final String longName;
    private final String shortName;
    private final int sortingOrder;   // n'est pas forcément égal à bookNumber
    private final String title;
    private final boolean present;

    public Book(int bookNumber, String shortName, String longName, String title, boolean present,
                int sortingOrder) {
        // Zero is accepted; only negative numbers throw.
        if (bookNumber < 0) throw new IllegalArgumentException("bookNumber must be nonnegative");
        this.bookNumber = bookNumber;
        this.shortName = Objects.requireNonNull(shortName);
        this.longName = Objects.requireNonNull(longName);
        // May be null, unlike the two names.
        this.title = title;
        this.present = present;
        this.sortingOrder = sortingOrder;
    }

    public int getBookNumber() { return bookNumber; }
    public String getLongName() { return longName; }
    public String getShortName() { return shortName; }
    public int getSortingOrder() { return sortingOrder; }
    public String getTitle() { return title; }
    public boolean isPresent() { return present; }
}
