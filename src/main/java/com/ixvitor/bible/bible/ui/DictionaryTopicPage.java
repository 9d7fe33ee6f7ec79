/*
 * Returns one page of at most 50 dictionary topics matching a query, cut from the repository's
 * full match list, with the start offset used and whether more matches follow it.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.data.SqliteModuleRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class DictionaryTopicPage {
    final List<String> topics;
    final int offset;
    final boolean hasMore;

    private DictionaryTopicPage(List<String> topics, int offset, boolean hasMore) {
        this.topics = topics;
        this.offset = offset;
        this.hasMore = hasMore;
    }

    static DictionaryTopicPage load(SqliteModuleRepository repository, String moduleId, String query,
                                    int requestedOffset) throws IOException {
        List<String> matches = repository.dictionaryMatchingTopics(moduleId, query);
        // The offset is clamped into 0..size, so a request past the end gives an empty page, e.g.
        // requested 120 with 100 matches yields offset 100, end 100, hasMore false; adding 50 as a
        // long keeps the sum from overflowing int.
        int offset = Math.min(Math.max(0, requestedOffset), matches.size());
        int end = (int) Math.min(offset + 50L, matches.size());
        return new DictionaryTopicPage(new ArrayList<>(matches.subList(offset, end)), offset,
                end < matches.size());
    }
}
