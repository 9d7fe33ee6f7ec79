/*
 * Declares a notes search that takes a query and a result limit and returns a page.
 */
package com.ixvitor.bible.bible.repository;

import com.ixvitor.bible.bible.model.SearchPage;

import java.io.IOException;

public interface PersonalSearchSource {
    /** Searches the user's notes. */
    SearchPage searchNotes(String query, int limit) throws IOException;
}
