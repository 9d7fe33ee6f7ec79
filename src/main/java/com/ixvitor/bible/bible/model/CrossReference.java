/*
 * Immutable link to a target verse range with an integer relevance score; the target must not be
 * null, while relevance is stored without any range check.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class CrossReference {
    private final VerseRange target;
    private final int relevance;

    public CrossReference(VerseRange target, int relevance) {
        this.target = Objects.requireNonNull(target, "target");
        this.relevance = relevance;
    }

    public VerseRange getTarget() {
        return target;
    }

    public int getRelevance() {
        return relevance;
    }
}
