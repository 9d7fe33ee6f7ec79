/*
 * One page of search results, with a flag for whether more remain and the offset at which the next
 * page starts.
 */
package com.ixvitor.bible.bible.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SearchPage {
    private final List<SearchHit> hits;
    private final boolean hasMore;
    private final int nextOffset;

    public SearchPage(List<SearchHit> hits, boolean hasMore, int nextOffset) {
        // Hits are copied and wrapped read-only. A null list throws from the ArrayList copy before
        // the offset check runs.
        this.hits = Collections.unmodifiableList(new ArrayList<>(hits));
        if (nextOffset < 0) throw new IllegalArgumentException("nextOffset must be nonnegative");
        this.hasMore = hasMore;
        this.nextOffset = nextOffset;
    }

    public List<SearchHit> getHits() { return hits; }
    public int getNextOffset() { return nextOffset; }
    public boolean hasMore() { return hasMore; }
}
