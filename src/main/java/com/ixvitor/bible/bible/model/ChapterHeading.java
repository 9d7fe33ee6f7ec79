/*
 * Immutable heading attached to a verse reference, with an order key and the unprocessed title
 * text. Both the reference and the title are required to be non-null.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class ChapterHeading {
    private final VerseRef ref;
    private final int orderIfSeveral;  // entre plusieurs titres, l'ordre d'affichage
    private final String rawTitle;

    public ChapterHeading(VerseRef ref, int orderIfSeveral, String rawTitle) {
        this.ref = Objects.requireNonNull(ref);
        this.orderIfSeveral = orderIfSeveral;
        this.rawTitle = Objects.requireNonNull(rawTitle);
    }

    public int getOrderIfSeveral() { return orderIfSeveral; }
    public String getRawTitle() { return rawTitle; }
    public VerseRef getRef() { return ref; }
}
