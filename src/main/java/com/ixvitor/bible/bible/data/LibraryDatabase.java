/*
 * Defines and migrates the SQLite schema of the local Bible library: imported modules, import
 * sessions and reports, and the generation-based search tables. A fresh install gets the version 3
 * schema in one step through onCreate, while older files are brought forward by onUpgrade, one
 * version step at a time. Both paths build the search tables through createSearchTables, so the
 * two schemas stay the same.
 */
package com.ixvitor.bible.bible.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Explicit, versioned schema for the private local Bible library. */
public final class LibraryDatabase extends SQLiteOpenHelper {
    public static final String NAME = "bible-library.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version; onCreate
     * must always build the full schema for this version.
     */
    private static final int VERSION = 3;

    public LibraryDatabase(Context context) {
        // The application context is kept rather than the caller's, so the helper does not hold on
        // to a short-lived component.
        super(context.getApplicationContext(), NAME, null, VERSION);
        // Write-ahead logging lets readers keep working while a writer is active on the same file.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Every store opens its own helper on the same file, so opening (and the first onCreate) is
     * serialised across helpers; otherwise two first opens both see version 0 and both create.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (LibraryDatabase.class) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (LibraryDatabase.class) {
            return super.getReadableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The CHECK constraint limits active to 0 or 1, and imported_at is stored as an integer.
        db.execSQL("CREATE TABLE bible_modules (" +
                "module_id TEXT PRIMARY KEY NOT NULL, " +
                "abbreviation TEXT NOT NULL, " +
                "type TEXT NOT NULL, " +
                "original_filename TEXT NOT NULL, " +
                "source_sha256 TEXT NOT NULL, " +
                "metadata_json TEXT NOT NULL, " +
                "active INTEGER NOT NULL CHECK(active IN (0,1)), " +
                "imported_at INTEGER NOT NULL)");
        // The index columns follow the listing order: active first, then abbreviation compared
        // case-insensitively, with type and module_id breaking ties.
        db.execSQL("CREATE INDEX bible_modules_order ON bible_modules" +
                "(active, abbreviation COLLATE NOCASE, type, module_id)");
        db.execSQL("CREATE TABLE import_sessions (" +
                "session_id TEXT PRIMARY KEY NOT NULL, " +
                "manifest_json TEXT NOT NULL, " +
                "updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE import_reports (" +
                "session_id TEXT PRIMARY KEY NOT NULL, " +
                "report_json TEXT NOT NULL, " +
                "updated_at INTEGER NOT NULL)");
        // The search tables are created here too, so a new database never passes through
        // onUpgrade.
        createSearchTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A stored version below 1, or a requested version above the one this class knows, stops
        // the open rather than running partial migrations.
        if (oldVersion < 1 || newVersion > VERSION) {
            throw new IllegalStateException("Unsupported Bible library database upgrade");
        }
        // Databases from version 1 had no search tables, so they are created before the version 3
        // step deletes rows from them.
        if (oldVersion < 2) {
            createSearchTables(db);
        }
        if (oldVersion < 3) {
            // Drop any search data of dictionaries and commentaries left by earlier versions.
            db.execSQL("DELETE FROM search_current WHERE module_id IN " +
                    "(SELECT module_id FROM bible_modules WHERE type IN " +
                    "('DICTIONARY','COMMENTARY'))");
            db.execSQL("DELETE FROM search_documents WHERE module_id IN " +
                    "(SELECT module_id FROM bible_modules WHERE type IN " +
                    "('DICTIONARY','COMMENTARY'))");
            db.execSQL("DELETE FROM search_generations WHERE module_id IN " +
                    "(SELECT module_id FROM bible_modules WHERE type IN " +
                    "('DICTIONARY','COMMENTARY'))");
        }
    }

    /**
     * Builds the three search tables: search_generations numbers each indexing run, search_current
     * holds one generation per module, and search_documents stores the rows of each generation.
     */
    private static void createSearchTables(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing a generation_id after rows are deleted, so a new
        // run never takes the number of an older one.
        db.execSQL("CREATE TABLE search_generations (" +
                "generation_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "module_id TEXT NOT NULL, " +
                "created_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE search_current (" +
                "module_id TEXT PRIMARY KEY NOT NULL, " +
                "generation_id INTEGER NOT NULL)");
        // The reference columns (numbering, book_number, chapter, verse, topic, note_id) may be
        // null, while the three text columns are required. The primary key permits only one row
        // per document_key in each generation, scope and module.
        db.execSQL("CREATE TABLE search_documents (" +
                "generation_id INTEGER NOT NULL, " +
                "scope TEXT NOT NULL, " +
                "module_id TEXT NOT NULL, " +
                "document_key TEXT NOT NULL, " +
                "numbering TEXT, " +
                "book_number INTEGER, " +
                "chapter INTEGER, " +
                "verse INTEGER, " +
                "topic TEXT, " +
                "note_id TEXT, " +
                "excerpt TEXT NOT NULL, " +
                "visible_text TEXT NOT NULL, " +
                "normalized_text TEXT NOT NULL, " +
                "PRIMARY KEY(generation_id, scope, module_id, document_key))");
        db.execSQL("CREATE INDEX search_documents_page ON search_documents" +
                "(generation_id, scope, module_id, document_key)");
    }
}
