/*
 * Defines a Bible search source whose plain search can be guarded by a revision check that rejects
 * an already obsolete request before any work starts.
 */
package com.ixvitor.bible.bible.repository;

import com.ixvitor.bible.bible.model.BibleSearchPage;
import com.ixvitor.bible.bible.model.BibleSearchState;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.BooleanSupplier;

public interface BibleSearchRepository {
    /** Runs the search only while currentRevision still reports it as current. */
    default BibleSearchPage search(BibleSearchState state,
                                   BooleanSupplier currentRevision) throws IOException {
        // The revision is checked once, before delegating, so a search that becomes obsolete while
        // it runs is not stopped here.
        if (!currentRevision.getAsBoolean())
            throw new InterruptedIOException("Obsolete Bible search");
        return search(state);
    }

    BibleSearchPage search(BibleSearchState state) throws IOException;
}
