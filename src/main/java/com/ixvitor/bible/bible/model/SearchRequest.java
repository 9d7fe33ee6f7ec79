/*
 * Immutable search query over a list of module ids and a set of scopes, starting at a result
 * offset, with a fixed page size of PAGE_SIZE.
 */
package com.ixvitor.bible.bible.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class SearchRequest {
    public static final int PAGE_SIZE = 50;

    private final String query;
    private final List<String> moduleIds;
    private final Set<SearchScope> scopes;
    private final int offset;

    public SearchRequest(String query, List<String> moduleIds, Set<SearchScope> scopes, int offset) {
        this.query = Objects.requireNonNull(query, "query");
        // Both collections are copied and wrapped read-only. The scope copy keeps the caller's
        // iteration order and drops duplicates.
        this.moduleIds = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(moduleIds, "moduleIds")));
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(scopes, "scopes")));
        // A negative offset throws. An empty query, module list or scope set is not rejected here.
        if (offset < 0) throw new IllegalArgumentException("offset must be nonnegative");
        this.offset = offset;
    }

    public String getQuery() { return query; }
    public List<String> getModuleIds() { return moduleIds; }
    public Set<SearchScope> getScopes() { return scopes; }
    public int getOffset() { return offset; }
    public int getPageSize() { return PAGE_SIZE; }
}
