/*
 * Set of single verse references that keeps insertion order, drops duplicates by VerseRef
 * equality, and turns the set into one-verse ranges.
 */
package com.ixvitor.bible.bible.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ExactVerseSelection extends LinkedHashSet<VerseRef> {

    public List<VerseRange> ranges() {
        List<VerseRef> ordered = new ArrayList<>(this);
        // The order compares chapter, then verse. Each verse becomes its own range, with no
        // merging of neighbours: 5:2 and 5:1 give 5:1-5:1 and then 5:2-5:2.
        ordered.sort((first, second) -> {
            int chapter = Integer.compare(first.getChapter(), second.getChapter());
            return chapter != 0 ? chapter : Integer.compare(first.getVerse(), second.getVerse());
        });
        List<VerseRange> ranges = new ArrayList<>(ordered.size());
        for (VerseRef ref : ordered) {
            ranges.add(new VerseRange(ref, ref));
        }
        return ranges;
    }
}
