/*
 * Declares a single operation that turns a search request into a result page, possibly failing
 * with IOException.
 */
package com.ixvitor.bible.bible.repository;

import com.ixvitor.bible.bible.model.SearchPage;
import com.ixvitor.bible.bible.model.SearchRequest;

import java.io.IOException;

public interface SearchRepository {
    SearchPage search(SearchRequest request) throws IOException;
}
