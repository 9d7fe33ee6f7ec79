/*
 * Small schema helpers shared by the readers of module files: the column names of a table, the
 * first present of several column spellings, whether a table exists or has a rowid, identifier
 * quoting for SQL built from a module's own names, and the verse numbering a descriptor declares.
 */
package com.ixvitor.bible.bible.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Numbering;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Static helpers over the schema of an open SQLite module. */
public final class SqliteColumns {
    private SqliteColumns() {
    }

    /**
     * Column names as PRAGMA table_info reports them, in declaration order. A missing table gives
     * an empty set.
     */
    public static Set<String> columns(SQLiteDatabase database, String table) {
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        try (Cursor info = database.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            while (info.moveToNext()) columns.add(info.getString(info.getColumnIndexOrThrow("name")));
        }
        return Collections.unmodifiableSet(columns);
    }

    /** Returns the first of the names the set holds, or null when it holds none. */
    public static String choose(Set<String> columns, String... names) {
        for (String name : names) {
            if (columns.contains(name)) return name;
        }
        return null;
    }

    /**
     * Compares names in lower case, so a table named Info or READING_PLAN also counts.
     */
    public static boolean hasTable(SQLiteDatabase database, String table) {
        try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND lower(name)=? LIMIT 1",
                new String[]{table.toLowerCase(Locale.ROOT)})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * A WITHOUT ROWID table has no rowid column, so a statement selecting it fails to compile;
     * that failure is the answer.
     */
    public static boolean supportsRowId(SQLiteDatabase database, String table) {
        try {
            database.compileStatement("SELECT rowid FROM " + quote(table) + " LIMIT 0").close();
            return true;
        } catch (SQLiteException withoutRowId) {
            return false;
        }
    }

    /** Double-quotes an identifier, doubling any quote inside it. */
    public static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /**
     * Reads the russian_numbering metadata: "true" in any case is RUSSIAN, an absent value or
     * "false" is STANDARD, and anything else is UNKNOWN.
     */
    public static Numbering numbering(ModuleDescriptor descriptor) {
        String value = descriptor.getMetadata().get("russian_numbering");
        if ("true".equalsIgnoreCase(value)) return Numbering.RUSSIAN;
        if (value == null || "false".equalsIgnoreCase(value)) return Numbering.STANDARD;
        return Numbering.UNKNOWN;
    }
}
