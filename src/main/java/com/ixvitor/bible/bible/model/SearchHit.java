/*
 * One search result: an id, the scope it came from and an excerpt, all required and checked for
 * null. moduleId, ref, topic and noteId are stored as given, and the constructor accepts null for
 * any of them. Readers must check each of these before use.
 */
package com.ixvitor.bible.bible.model;

import java.util.Objects;

public final class SearchHit {
    private final String id;
    private final SearchScope scope;
    private final String moduleId;
    private final VerseRef ref;
    private final String topic;
    private final String noteId;
    private final String excerpt;

    public SearchHit(
            String id,
            SearchScope scope,
            String moduleId,
            VerseRef ref,
            String topic,
            String noteId,
            String excerpt
    ) {
        this.id = Objects.requireNonNull(id);
        this.scope = Objects.requireNonNull(scope);
        this.moduleId = moduleId;
        this.ref = ref;
        this.topic = topic;
        this.noteId = noteId;
        this.excerpt = Objects.requireNonNull(excerpt);
    }

    public String getExcerpt() { return excerpt; }
    public String getId() { return id; }
    public String getModuleId() { return moduleId; }
    public String getNoteId() { return noteId; }
    public VerseRef getRef() { return ref; }
    public SearchScope getScope() { return scope; }
    public String getTopic() { return topic; }
}
