/*
 * Decides whether a file is a MyBible module this app can read. The type comes from the file
 * name's suffix (ModuleName); the file must then be an SQLite database holding the tables and
 * columns that the readers of that type query. The module's info table is returned as metadata.
 * A dictionary whose dictionary table is missing or empty but which carries content fragments is
 * accepted as dependency-only: it serves includes for other modules and shows no articles. Every
 * failure, including an unreadable file, becomes an unsupported Inspection with its reason.
 */
package com.ixvitor.bible.bible.importer;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.model.ModuleType;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Read-only schema check of a staged or bundled module file. */
public final class ModuleSchemaInspector {

    /** Outcome of one inspection; the type stays null when the file name names none. */
    public static final class Inspection {
        private final boolean supported;
        private final String reason;
        private final ModuleType type;
        private final Map<String, String> metadata;
        private final boolean dependencyOnly;

        Inspection(boolean supported, String reason, ModuleType type,
                Map<String, String> metadata, boolean dependencyOnly) {
            this.supported = supported;
            this.reason = reason;
            this.type = type;
            this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
            this.dependencyOnly = dependencyOnly;
        }

        public boolean isSupported() { return supported; }
        public String getReason() { return reason; }
        public ModuleType getType() { return type; }
        public Map<String, String> getMetadata() { return metadata; }
        public boolean isDependencyOnly() { return dependencyOnly; }
    }

    /**
     * Never throws: a name without a known suffix, a file that is not a readable SQLite
     * database, or a missing table or column each give an unsupported result.
     */
    public Inspection inspect(File file, String filename) {
        ModuleType type;
        try {
            type = ModuleName.parse(filename).getType();
        } catch (RuntimeException invalidName) {
            return new Inspection(false, "Unsupported MyBible module file name: " + filename,
                    null, Collections.emptyMap(), false);
        }
        Map<String, String> metadata = new LinkedHashMap<>();
        SQLiteDatabase database;
        try {
            // The error handler does nothing, so a corrupt file is reported here instead of
            // being deleted by the default handler.
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY, corrupt -> { });
        } catch (RuntimeException unreadable) {
            return new Inspection(false, "Not a readable SQLite module", type, metadata, false);
        }
        try {
            if (SqliteColumns.hasTable(database, "info")) {
                Set<String> columns = SqliteColumns.columns(database, "info");
                if (columns.contains("name") && columns.contains("value")) {
                    try (Cursor cursor = database.rawQuery(
                            "SELECT name,value FROM info WHERE name IS NOT NULL", null)) {
                        while (cursor.moveToNext()) {
                            metadata.put(cursor.getString(0),
                                    cursor.isNull(1) ? "" : cursor.getString(1));
                        }
                    }
                }
            }
            boolean dependencyOnly = type == ModuleType.DICTIONARY
                    && SqliteColumns.hasTable(database, "content_fragments")
                    && (!SqliteColumns.hasTable(database, "dictionary")
                    || DatabaseUtils.queryNumEntries(database, "dictionary") == 0);
            String missing = dependencyOnly ? null : missing(database, type);
            if (missing != null) {
                return new Inspection(false, "Unsupported module schema; missing " + missing,
                        type, metadata, false);
            }
            return new Inspection(true, null, type, metadata, dependencyOnly);
        } catch (RuntimeException unreadable) {
            return new Inspection(false, "Not a readable SQLite module", type, metadata, false);
        } finally {
            database.close();
        }
    }

    /**
     * Names the first table or column the readers of this type need and the file lacks, or null.
     * Alternatives separated by "|" are the spellings the readers accept.
     */
    private static String missing(SQLiteDatabase database, ModuleType type) {
        switch (type) {
            case BIBLE: {
                String missing = missing(database, "verses", "book_number", "chapter", "verse",
                        "text");
                if (missing != null) return missing;
                return missing(database, SqliteColumns.hasTable(database, "books_all")
                        ? "books_all" : "books", "book_number", "short_name", "long_name");
            }
            case COMMENTARY:
                return missing(database, "commentaries", "book_number",
                        "chapter_number_from|from_chapter", "text|commentary|html");
            case DICTIONARY:
                return missing(database, "dictionary", "topic", "definition");
            case CROSS_REFERENCES:
                return missing(database, "cross_references", "book", "chapter", "verse",
                        "book_to", "chapter_to", "verse_to_start");
            case SUBHEADINGS:
                return missing(database, "subheadings", "book_number", "chapter", "verse",
                        "subheading");
            case READING_PLAN: {
                if (!SqliteColumns.hasTable(database, "info")) return "table info";
                return missing(database, "reading_plan", "day", "evening", "item",
                        "book_number", "start_chapter", "start_verse", "end_chapter",
                        "end_verse");
            }
            case DEVOTIONS:
                return missing(database, "devotions", "day", "devotion");
            default:
                return "a known module type";
        }
    }

    private static String missing(SQLiteDatabase database, String table, String... columns) {
        if (!SqliteColumns.hasTable(database, table)) return "table " + table;
        Set<String> present = SqliteColumns.columns(database, table);
        for (String column : columns) {
            if (SqliteColumns.choose(present, column.split("\\|")) == null) {
                return "column " + table + "." + column;
            }
        }
        return null;
    }
}
