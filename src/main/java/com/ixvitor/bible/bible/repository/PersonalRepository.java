/*
 * Declares persistence for a user's verse annotations, bookmark categories, notes, folders and
 * personal cross-references. Saves pass the record together with a revision the caller expects it
 * to have. Deletes address records by folder and numeric id or, for notes, by id and revision.
 */
package com.ixvitor.bible.bible.repository;

import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface PersonalRepository {
    VerseAnnotation saveAnnotation(VerseAnnotation annotation,
                                   long expectedRevision) throws IOException;
    /** Atomically saves a batch of new annotations. */
    default List<VerseAnnotation> saveNewAnnotations(
            List<VerseAnnotation> annotations) throws IOException {
        // Unless overridden, every batch save fails with IOException, so callers cannot assume
        // batches are available.
        throw new IOException("Atomic annotation batches are not supported by this repository");
    }
    List<VerseAnnotation> annotations(VerseRef verse,
                                      String travelSequenceId) throws IOException;
    default List<VerseAnnotation> annotationsForChapter(VerseRef verse, String travelSequenceId)
            throws IOException {
        ArrayList<VerseAnnotation> result = new ArrayList<>();
        // Calls annotations with a null verse and filters the returned list in memory, so the
        // chapter result can only contain what that call returns.
        for (VerseAnnotation annotation : annotations(null, travelSequenceId)) {
            VerseRef start = annotation.getRange().getStart();
            VerseRef end = annotation.getRange().getEnd();
            // An annotation qualifies when its start has the verse's numbering and book and its
            // chapter span covers the target chapter; e.g. a range from chapter 3 to 5 matches a
            // request for chapter 4 but not chapter 6.
            if (start.getNumbering() == verse.getNumbering()
                    && start.getBookNumber() == verse.getBookNumber()
                    && start.getChapter() <= verse.getChapter()
                    && end.getChapter() >= verse.getChapter())
                result.add(annotation);
        }
        return result;
    }
    void deleteAnnotation(String folderId, long annotationId) throws IOException;
    BookmarkCategory saveCategory(BookmarkCategory category,
                                  long expectedRevision) throws IOException;
    List<BookmarkCategory> categories() throws IOException;
    void deleteCategory(String folderId, long categoryId) throws IOException;

    Note saveNote(Note note, long expectedRevision) throws IOException;
    List<Note> notes(String travelSequenceId) throws IOException;
    Note note(String id) throws IOException;
    void deleteNote(String id, long revision) throws IOException;
    void createFolder(String id) throws IOException;
    void renameFolder(String id, String name) throws IOException;
    void deleteFolder(String id) throws IOException;
    List<String> folders() throws IOException;

    PersonalCrossReference savePersonalCrossReference(
            PersonalCrossReference crossReference,
            long expectedRevision) throws IOException;
    List<PersonalCrossReference> personalCrossReferencesForSource(
            VerseRange sourceRange) throws IOException;
    List<PersonalCrossReference> personalCrossReferences() throws IOException;
    void deletePersonalCrossReference(String folderId,
                                      long recordId) throws IOException;
}
