/*
 * Builds a module's search index as a new generation inside one SQLite transaction. It inserts a
 * search_generations row and streams every document from the repository into search_documents,
 * tagged with that generation. It then points search_current at the new generation and deletes the
 * module's older generations and documents. Because all of this commits together, readers see
 * either the old index or the new one. Cancellation and errors surface as IOException and roll
 * everything back. Each public method closes the library database in finally.
 */
package com.ixvitor.bible.bible.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.repository.ModuleCatalog;
import com.ixvitor.bible.bible.repository.ModuleRepository;

import java.io.IOException;

/** Installs per-module search indexes as atomic active-generation swaps. */
public final class SearchIndexer {
    /** Reports only monotonic reader progress, never an ETA. */
    public interface Progress {
        void update(long processed, long total);
    }

    private final LibraryDatabase library;
    private final ModuleRepository repository;
    private final ModuleCatalog catalog;
    private final SearchDocumentSource source;

    public SearchIndexer(LibraryDatabase library, ModuleRepository repository, ModuleCatalog catalog) {
        this.library = library;
        this.repository = repository;
        this.catalog = catalog;
        // The repository must also implement SearchDocumentSource, otherwise construction fails
        // with IllegalArgumentException.
        if (!(repository instanceof SearchDocumentSource value))
            throw new IllegalArgumentException("Module repository must stream search documents");
        this.source = value;
    }

    /** Replaces search documents for exactly one installed and activated module. */
    public void index(String moduleId, CancellationSignal signal) throws IOException {
        index(moduleId, signal, null);
    }

    /** Replaces search documents for one module and reports reader-visible item progress. */
    public void index(String moduleId, CancellationSignal signal, Progress progress) throws IOException {
        ModuleDescriptor module = catalog.get(moduleId);
        if (module == null || !module.isActive()) throw new IOException("Only active modules can be indexed");
        // The potentially costly count is only asked for when someone is listening for progress.
        long total = progress == null ? -1 : source.searchDocumentCount(moduleId, signal);
        // One-element arrays give the lambda below counters it can change, since captured locals
        // must be effectively final.
        long[] processed = {0};
        int[] lastPercent = {-1};
        if (progress != null) progress.update(0, total);
        SQLiteDatabase db = null;
        boolean inTransaction = false;
        try {
            // writable is a separate local so the lambda can capture it. db is reassigned and so
            // cannot be captured.
            SQLiteDatabase writable = library.getWritableDatabase();
            db = writable;
            db.beginTransactionNonExclusive();
            inTransaction = true;
            // A cancellation from here on throws IOException, and the finally block then ends the
            // transaction without success, rolling it back.
            check(signal);
            long generationId;
            ContentValues generation = new ContentValues();
            generation.put("module_id", moduleId);
            generation.put("created_at", System.currentTimeMillis());
            // The returned row ID becomes the generation_id that tags every document in this run.
            generationId = db.insertOrThrow("search_generations", null, generation);
            source.forEachSearchDocument(moduleId, signal, document -> {
                check(signal);
                ContentValues values = new ContentValues();
                values.put("generation_id", generationId);
                values.put("scope", document.scope.name());
                values.put("module_id", document.moduleId);
                values.put("document_key", document.key);
                if (document.ref == null) {
                    values.putNull("numbering");
                    values.putNull("book_number");
                    values.putNull("chapter");
                    values.putNull("verse");
                } else {
                    values.put("numbering", document.ref.getNumbering().name());
                    values.put("book_number", document.ref.getBookNumber());
                    values.put("chapter", document.ref.getChapter());
                    values.put("verse", document.ref.getVerse());
                }
                if (document.topic == null) values.putNull("topic");
                else values.put("topic", document.topic);
                // Documents built here never carry a note_id.
                values.putNull("note_id");
                values.put("excerpt", document.excerpt);
                values.put("visible_text", document.visibleText);
                values.put("normalized_text", SearchTextProjection.normalize(document.visibleText));
                writable.insertOrThrow("search_documents", null, values);
                processed[0]++;
                // Progress is throttled to changes in whole percent, capped at 99 until commit.
                // With total 200, a report goes out every second document. With an unknown total,
                // percent stays -1, which equals the initial lastPercent, so no report happens
                // inside the loop.
                int percent = total > 0 ? (int) Math.min(99, processed[0] * 100 / total) : -1;
                if (progress != null && percent != lastPercent[0]) {
                    lastPercent[0] = percent;
                    // Processed is held below total while running, so only the report after commit
                    // reaches the total.
                    progress.update(total > 0 ? Math.min(processed[0], total - 1) : processed[0], total);
                }
            });
            check(signal);
            ContentValues current = new ContentValues();
            current.put("module_id", moduleId);
            current.put("generation_id", generationId);
            // REPLACE swaps the module's active-generation pointer in a single row.
            db.insertWithOnConflict("search_current", null, current, SQLiteDatabase.CONFLICT_REPLACE);
            // Removes every other generation of this module only; other modules' rows are filtered
            // out by module_id.
            db.delete("search_documents", "generation_id<>? AND module_id=?",
                    new String[] { Long.toString(generationId), moduleId });
            db.delete("search_generations", "generation_id<>? AND module_id=?",
                    new String[] { Long.toString(generationId), moduleId });
            db.setTransactionSuccessful();
        } catch (IOException | RuntimeException e) {
            // IOExceptions, including cancellation, pass through unchanged; runtime failures are
            // wrapped.
            throw e instanceof IOException exception ? exception : new IOException("Unable to build the module search index", e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran. The nested finally
            // makes sure library.close runs even if ending the transaction fails.
            if (db != null && inTransaction) {
                try {
                    db.endTransaction();
                } catch (RuntimeException e) {
                    throw new IOException("Unable to finish the module search index transaction", e);
                } finally {
                    library.close();
                }
            } else {
                library.close();
            }
        }
        // Runs only after a successful commit; the final count may exceed a best-effort total.
        if (progress != null) progress.update(processed[0], total);
    }

    /** Removes one module's active search generation without touching another edition. */
    public void remove(String moduleId) throws IOException {
        if (moduleId == null || moduleId.isEmpty()) throw new IOException("Invalid module ID");
        SQLiteDatabase db = null;
        boolean inTransaction = false;
        try {
            db = library.getWritableDatabase();
            db.beginTransaction();
            inTransaction = true;
            // Drops the pointer, documents and generations for this module in one transaction.
            db.delete("search_current", "module_id=?", new String[] { moduleId });
            db.delete("search_documents", "module_id=?", new String[] { moduleId });
            db.delete("search_generations", "module_id=?", new String[] { moduleId });
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw new IOException("Unable to remove the module search index", e);
        } finally {
            if (db != null && inTransaction) {
                try {
                    db.endTransaction();
                } catch (RuntimeException e) {
                    throw new IOException("Unable to finish removing the module search index", e);
                } finally {
                    library.close();
                }
            } else {
                library.close();
            }
        }
    }

    /** Returns whether an active module currently has a committed search generation. */
    public boolean isIndexed(String moduleId) throws IOException {
        if (moduleId == null) return false;
        SQLiteDatabase db = library.getReadableDatabase();
        // True only if there is a pointer row, its generation row still exists, and the module is
        // marked active. The cursor is closed before library.close runs.
        try (Cursor cursor = db.rawQuery("""
                SELECT 1
                FROM search_current c
                JOIN search_generations g ON g.generation_id = c.generation_id
                JOIN bible_modules m ON m.module_id = c.module_id
                WHERE c.module_id = ? AND m.active = 1 LIMIT 1""", new String[] { moduleId })) {
            return cursor.moveToFirst();
        } catch (RuntimeException e) {
            throw new IOException("Unable to inspect the module search index", e);
        } finally {
            library.close();
        }
    }

    private static void check(CancellationSignal signal) throws IOException {
        // A null signal means the work cannot be cancelled.
        if (signal == null) return;
        try {
            signal.throwIfCanceled();
        } catch (OperationCanceledException e) {
            throw new IOException("Search indexing was cancelled", e);
        }
    }
}
