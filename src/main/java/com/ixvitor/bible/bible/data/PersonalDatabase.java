/*
 * Creates and upgrades the on-device SQLite store for user data: folders, notes, bookmark
 * categories, verse annotations, personal cross references and note themes. Android's
 * SQLiteOpenHelper calls onCreate on a new file, which builds the whole current schema at once, or
 * onUpgrade on an older file, which applies each version step in turn. Two private helpers hold
 * the definitions of the cross-reference and note-theme tables, and both paths use them, so those
 * two tables come out the same either way.
 */
package com.ixvitor.bible.bible.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/** Migrated SQLite schema for notes and user bookmarks. */
public final class PersonalDatabase extends SQLiteOpenHelper {
    public static final String NAME = "bible-user.db";
    /**
     * Schema version passed to SQLiteOpenHelper; onUpgrade accepts only a target of 9, so raising
     * this also needs a new upgrade step there.
     */
    private static final int VERSION = 9;
    public PersonalDatabase(Context context) { this(context, NAME); }
    /**
     * Package-private so another file name can be given; the application context is passed up,
     * which keeps the helper from holding the caller's context.
     */
    PersonalDatabase(Context context, String databaseName) { super(context.getApplicationContext(), databaseName, null, VERSION); }
    @Override public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE folders (path TEXT PRIMARY KEY NOT NULL COLLATE BINARY)");
        // Seeds the folder with an empty path, so the folders table is never empty on a fresh
        // install.
        database.execSQL("INSERT INTO folders(path) VALUES('')");
        // The notes table carries both raw_content and a BLOB copy of it, the optional start and
        // end verse of a reference, a revision that must stay above zero, a 0/1 deleted flag, and
        // the searchable visible and normalized text.
        database.execSQL("CREATE TABLE notes (id TEXT PRIMARY KEY NOT NULL, folder TEXT NOT NULL COLLATE BINARY, "
                + "title TEXT NOT NULL, raw_content TEXT NOT NULL, raw_content_utf8 BLOB NOT NULL, "
                + "content_format TEXT NOT NULL, module_id TEXT, numbering TEXT, book_number INTEGER, chapter INTEGER, "
                + "verse INTEGER, end_book_number INTEGER, end_chapter INTEGER, end_verse INTEGER, "
                + "revision INTEGER NOT NULL CHECK(revision>0), updated_at INTEGER NOT NULL, "
                + "deleted INTEGER NOT NULL CHECK(deleted IN (0,1)), visible_text TEXT NOT NULL, "
                + "normalized_text TEXT NOT NULL, favorite INTEGER NOT NULL DEFAULT 0 CHECK(favorite IN (0,1)), "
                + "card_style TEXT NOT NULL DEFAULT 'CLASSIC', card_color TEXT NOT NULL DEFAULT 'NEUTRAL', "
                + "card_icon TEXT NOT NULL DEFAULT 'BOOK')");
        // Both indexes lead with deleted and end with updated_at DESC then id, which matches
        // listing live notes by folder or by normalized text, newest first, with id breaking ties.
        database.execSQL("CREATE INDEX notes_folder_order ON notes(deleted, folder COLLATE BINARY, updated_at DESC, id COLLATE BINARY)");
        database.execSQL("CREATE INDEX notes_search_order ON notes(deleted, normalized_text COLLATE BINARY, updated_at DESC, id COLLATE BINARY)");
        database.execSQL("CREATE TABLE bookmark_categories (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, "
                + "color TEXT NOT NULL, group_name TEXT NOT NULL DEFAULT '', revision INTEGER NOT NULL CHECK(revision>0), "
                + "updated_at INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL CHECK(deleted IN (0,1)), "
                + "card_style TEXT NOT NULL DEFAULT 'TINTED', card_icon TEXT NOT NULL DEFAULT 'LEAF')");
        database.execSQL("CREATE INDEX bookmark_categories_active ON bookmark_categories(deleted, name COLLATE BINARY, id COLLATE BINARY)");
        database.execSQL("CREATE TABLE annotations (id TEXT PRIMARY KEY NOT NULL, module_id TEXT, numbering TEXT NOT NULL, "
                + "start_book INTEGER NOT NULL, start_chapter INTEGER NOT NULL, start_verse INTEGER NOT NULL, "
                + "end_book INTEGER NOT NULL, end_chapter INTEGER NOT NULL, end_verse INTEGER NOT NULL, "
                + "category_id TEXT, color TEXT, comment TEXT, type TEXT NOT NULL, style_config TEXT, "
                + "revision INTEGER NOT NULL CHECK(revision>0), updated_at INTEGER NOT NULL DEFAULT 0, "
                + "deleted INTEGER NOT NULL CHECK(deleted IN (0,1)))");
        database.execSQL("CREATE INDEX annotations_range ON annotations(deleted, numbering, start_book, "
                + "start_chapter, start_verse, end_chapter, end_verse)");
        // Passing true puts relation_type in the table directly, because a fresh database never
        // runs the version-8 ALTER that adds it.
        createPersonalCrossReferences(database, true);
        createNoteThemes(database);
    }
    /**
     * Each step runs when oldVersion is at or below the step before it, so steps apply in order
     * and cumulatively: an upgrade from 5 to 9 runs the steps for 6, 7, 8 and 9.
     */
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            database.execSQL("ALTER TABLE notes ADD COLUMN raw_content_utf8 BLOB");
            // Rebuilds the byte copy of each note, putting char(65279), the Unicode byte order
            // mark, in front of the text when utf8_bom is nonzero.
            database.execSQL("UPDATE notes SET raw_content_utf8=CAST(CASE "
                    + "WHEN utf8_bom!=0 THEN char(65279)||raw_content ELSE raw_content END AS BLOB)");
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            database.execSQL("ALTER TABLE notes ADD COLUMN end_book_number INTEGER");
            database.execSQL("ALTER TABLE notes ADD COLUMN end_chapter INTEGER");
            database.execSQL("ALTER TABLE notes ADD COLUMN end_verse INTEGER");
            // Single-verse references get an end equal to their start, so every note that has a
            // start book also has an end range.
            database.execSQL("UPDATE notes SET end_book_number=book_number,end_chapter=chapter,"
                    + "end_verse=verse WHERE book_number IS NOT NULL");
        }
        if (oldVersion <= 3 && newVersion >= 4) {
            database.execSQL("ALTER TABLE bookmark_categories ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE annotations ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion <= 4 && newVersion >= 5) {
            database.execSQL("ALTER TABLE annotations ADD COLUMN style_config TEXT");
        }
        if (oldVersion <= 5 && newVersion >= 6) {
            database.execSQL("ALTER TABLE bookmark_categories ADD COLUMN group_name TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion <= 6 && newVersion >= 7) {
            // The table is created without relation_type here because the version-8 step adds that
            // column by ALTER, and adding a column that already exists would fail.
            createPersonalCrossReferences(database, false);
        }
        if (oldVersion <= 7 && newVersion >= 8) {
            database.execSQL("ALTER TABLE notes ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0 CHECK(favorite IN (0,1))");
            database.execSQL("ALTER TABLE notes ADD COLUMN card_style TEXT NOT NULL DEFAULT 'CLASSIC'");
            database.execSQL("ALTER TABLE notes ADD COLUMN card_color TEXT NOT NULL DEFAULT 'NEUTRAL'");
            database.execSQL("ALTER TABLE notes ADD COLUMN card_icon TEXT NOT NULL DEFAULT 'BOOK'");
            database.execSQL("ALTER TABLE bookmark_categories ADD COLUMN card_style TEXT NOT NULL DEFAULT 'TINTED'");
            database.execSQL("ALTER TABLE bookmark_categories ADD COLUMN card_icon TEXT NOT NULL DEFAULT 'LEAF'");
            // Reached only after personal_cross_references exists, either from the version-7 step
            // in the same upgrade or from an earlier one.
            database.execSQL("ALTER TABLE personal_cross_references ADD COLUMN "
                    + "relation_type TEXT NOT NULL DEFAULT 'OTHER'");
        }
        // Only a target of 9 is accepted; any other target falls through to the exception below
        // even after earlier steps have run.
        if (newVersion == 9) {
            if (oldVersion < 9 && newVersion >= 9) {
                createNoteThemes(database);
                try {
                    // Runs after the note_themes table is created, so the legacy theme data has
                    // somewhere to go.
                    SqlitePersonalRepository.migrateLegacyNoteThemes(database);
                } catch (java.io.IOException exception) {
                    // Throwing aborts the upgrade transaction.
                    throw new SQLiteException("Unable to migrate note themes", exception);
                }
            }
            return;
        }
        throw new IllegalStateException("Unsupported Bible personal database upgrade: "
                + oldVersion + " to " + newVersion);
    }

    /**
     * Creates the note_themes table and an index on theme_id then deleted, for finding a theme's
     * rows; both onCreate and the version-9 upgrade call it.
     */
    private static void createNoteThemes(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE note_themes (id TEXT PRIMARY KEY NOT NULL, "
                + "theme_id TEXT NOT NULL, theme_name TEXT NOT NULL, "
                + "revision INTEGER NOT NULL, updated_at INTEGER NOT NULL, "
                + "deleted INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE INDEX note_themes_category ON note_themes(theme_id,deleted)");
    }

    /**
     * The flag decides whether relation_type is part of CREATE TABLE: true for a fresh schema,
     * false when an upgrade will add it later.
     */
    private static void createPersonalCrossReferences(SQLiteDatabase database,
            boolean includeRelationType) {
        database.execSQL("CREATE TABLE personal_cross_references (id TEXT PRIMARY KEY NOT NULL, "
                + "source_numbering TEXT NOT NULL, source_start_book INTEGER NOT NULL, "
                + "source_start_chapter INTEGER NOT NULL, source_start_verse INTEGER NOT NULL, "
                + "source_end_book INTEGER NOT NULL, source_end_chapter INTEGER NOT NULL, "
                + "source_end_verse INTEGER NOT NULL, target_numbering TEXT NOT NULL, "
                + "target_start_book INTEGER NOT NULL, target_start_chapter INTEGER NOT NULL, "
                + "target_start_verse INTEGER NOT NULL, target_end_book INTEGER NOT NULL, "
                + "target_end_chapter INTEGER NOT NULL, target_end_verse INTEGER NOT NULL, note TEXT, "
                + "revision INTEGER NOT NULL CHECK(revision>0), updated_at INTEGER NOT NULL DEFAULT 0, "
                + "deleted INTEGER NOT NULL CHECK(deleted IN (0,1))" + (includeRelationType
                ? ", relation_type TEXT NOT NULL DEFAULT 'OTHER'" : "") + ")");
        // The source index mirrors annotations_range: deleted first, then numbering and the start
        // and end positions, for looking up live references by source passage.
        database.execSQL("CREATE INDEX personal_cross_references_source ON "
                + "personal_cross_references(deleted, source_numbering, source_start_book, "
                + "source_start_chapter, source_start_verse, source_end_chapter, source_end_verse)");
    }
}
