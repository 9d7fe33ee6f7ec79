/*
 * Contract through which SearchIndexer pulls a module's search documents one at a time. A consumer
 * may throw IOException, and that exception propagates out of forEachSearchDocument and stops the
 * walk.
 */
package com.ixvitor.bible.bible.data;

import android.os.CancellationSignal;

import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.VerseRef;

import java.io.IOException;

/** Source of exact displayable search documents for one indexing generation. */
interface SearchDocumentSource {
    interface DocumentConsumer {
        void accept(Document document) throws IOException;
    }

    /** Visits documents without requiring a complete edition to be held in memory. */
    void forEachSearchDocument(String moduleId, CancellationSignal signal, DocumentConsumer consumer) throws IOException;

    /** Returns a best-effort document count for progress, or -1 when it cannot be bounded cheaply. */
    default long searchDocumentCount(String moduleId, CancellationSignal signal) throws IOException {
        // -1 means the total is unknown. SearchIndexer then reports no progress until it finishes.
        return -1;
    }

    /**
     * Immutable row data for one search_documents insert. ref and topic may be null, and the
     * indexer stores SQL NULLs for them.
     */
    final class Document {
        final String id;
        final String moduleId;
        final String key;
        final SearchScope scope;
        final VerseRef ref;
        final String topic;
        final String visibleText;
        final String excerpt;

        Document(String id, String moduleId, String key, SearchScope scope, VerseRef ref,
                String topic, String visibleText, String excerpt) {
            this.id = id;
            this.moduleId = moduleId;
            this.key = key;
            this.scope = scope;
            this.ref = ref;
            this.topic = topic;
            this.visibleText = visibleText;
            this.excerpt = excerpt;
        }
    }

}
