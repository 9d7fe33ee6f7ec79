/*
 * Immutable page of search hits with paging state. hasMore tells the caller whether to request
 * another page, and nextOffset is where it starts. unavailableModuleIds lists modules reported as
 * unavailable for this search. The three-argument constructor passes an empty unavailable list.
 */
package com.ixvitor.bible.bible.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** One page of search results. */
public final class BibleSearchPage {
    public static final int PAGE_SIZE = 50;

    private final List<BibleSearchHit> hits;
    private final boolean hasMore;
    private final int nextOffset;
    private final List<String> unavailableModuleIds;

    public BibleSearchPage(List<BibleSearchHit> hits, boolean hasMore, int nextOffset) {
        this(hits, hasMore, nextOffset, Collections.emptyList());
    }

    public BibleSearchPage(List<BibleSearchHit> hits, boolean hasMore, int nextOffset,
            List<String> unavailableModuleIds) {
        // Copied as given, without trimming or removing duplicates. A null list throws from the
        // ArrayList constructor.
        this.unavailableModuleIds = Collections.unmodifiableList(
                new ArrayList<>(unavailableModuleIds));
        ArrayList<BibleSearchHit> safeHits = new ArrayList<>(
                Objects.requireNonNull(hits, "hits"));
        // A null hit fails here, so consumers can iterate hits without null checks.
        for (BibleSearchHit hit : safeHits) Objects.requireNonNull(hit, "hit");
        this.hits = Collections.unmodifiableList(safeHits);
        this.hasMore = hasMore;
        // Negative offsets are stored as 0.
        this.nextOffset = Math.max(0, nextOffset);
    }

    public List<String> getUnavailableModuleIds() { return unavailableModuleIds; }
    public List<BibleSearchHit> getHits() { return hits; }
    public boolean hasMore() { return hasMore; }
    public int getNextOffset() { return nextOffset; }
}
