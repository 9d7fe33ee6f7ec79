/*
 * Declares read access to installed module content by module id: books, chapters, verses,
 * headings, introductions, dictionary topics and entries, cross-references and commentaries.
 * Strong's lookups are built only on the plain dictionaryEntry lookup, so an implementation gets
 * them without extra code.
 */
package com.ixvitor.bible.bible.repository;

import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.CrossReference;
import com.ixvitor.bible.bible.model.DictionaryEntry;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.StrongLexiconKey;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public interface ModuleRepository {
    List<Book> books(String moduleId) throws IOException;
    List<Integer> chapters(String moduleId, int bookNumber) throws IOException;
    List<Verse> chapter(String moduleId, int bookNumber, int chapter) throws IOException;

    DictionaryEntry dictionaryEntry(String moduleId, String topic) throws IOException;
    /**
     * Returns null unless an implementation overrides it, so callers must handle a missing
     * fragment.
     */
    default String dictionaryFragment(String moduleId, String fragment) throws IOException {
        return null;
    }
    /** Tries each Strong's topic candidate in turn, falling back to the raw key. */
    default DictionaryEntry dictionaryStrongEntry(String moduleId, String key) throws IOException {
        List<String> candidates = StrongLexiconKey.topicCandidates(key);
        // With no candidates the key is looked up verbatim; with candidates the raw key is never
        // tried, so null means every candidate missed.
        if (candidates.isEmpty())
            return dictionaryEntry(moduleId, key);
        // Candidates are tried in list order and the first non-null entry wins, e.g. for
        // candidates [a, b] where only b exists, two lookups are made and b's entry is returned.
        for (String candidate : candidates) {
            DictionaryEntry entry = dictionaryEntry(moduleId, candidate);
            if (entry != null) return entry;
        }
        return null;
    }
    List<String> dictionaryTopics(String moduleId, String prefix, int limit) throws IOException;

    /** Passes every verse of the module to the consumer. */
    void forEachVerse(String moduleId,
                      Consumer<Verse> consumer) throws IOException;

    List<ChapterHeading> headings(String moduleId, int bookNumber, int chapter) throws IOException;
    String introduction(String moduleId, int bookNumber) throws IOException;
    List<CrossReference> crossReferences(String moduleId, VerseRef verse) throws IOException;
    List<CommentaryEntry> commentaries(String moduleId, VerseRef verse) throws IOException;
}
