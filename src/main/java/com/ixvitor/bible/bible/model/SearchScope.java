/*
 * Kinds of content a search can cover and a hit can come from.
 */
package com.ixvitor.bible.bible.model;

public enum SearchScope {
    BIBLE,
    COMMENTARY,
    DICTIONARY,
    NOTES
}
