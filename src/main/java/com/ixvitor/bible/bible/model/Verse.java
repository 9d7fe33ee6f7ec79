/*
 * Verse reference paired with its raw text. Both are required, and the text is stored exactly as
 * given, without parsing.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class Verse {
    private final VerseRef ref;
    private final String rawText;

    public Verse(VerseRef ref, String rawText) {
        this.ref = Objects.requireNonNull(ref);
        this.rawText = Objects.requireNonNull(rawText);
    }

    public String getRawText() { return rawText; }
    public VerseRef getRef() { return ref; }
}
