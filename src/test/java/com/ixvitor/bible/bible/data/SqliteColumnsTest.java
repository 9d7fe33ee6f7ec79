/*
 * Checks the SqliteColumns helpers against an in-memory SQLite database with three tables, then
 * checks how a module's russian_numbering metadata maps to a Numbering. Uses the plain Robolectric
 * runner with a bare Application, so none of the app's own startup runs.
 */
package com.ixvitor.bible.bible.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqliteColumnsTest {
    @Test
    public void readsTheSchemaModulesDeclare() {
        // Passing null to create gives an in-memory database, which is gone once it is closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Info (name TEXT, value TEXT)");
        // The doubled quote in the SQL declares a column literally named odd"name, which the
        // helper must report unescaped.
        db.execSQL("CREATE TABLE plain (a INTEGER, \"odd\"\"name\" TEXT)");
        db.execSQL("CREATE TABLE keyed (k TEXT PRIMARY KEY, v TEXT) WITHOUT ROWID");
        Set<String> columns = SqliteColumns.columns(db, "plain");
        // choose returns the first candidate that exists: "missing" is absent, so odd"name wins
        // even though "a" also exists.
        assertEquals("odd\"name", SqliteColumns.choose(columns, "missing", "odd\"name", "a"));
        assertNull(SqliteColumns.choose(columns, "missing"));
        // A table that does not exist gives an empty column set rather than an exception.
        assertTrue(SqliteColumns.columns(db, "absent").isEmpty());
        // The table was created as Info, so a match on "info" shows that the table lookup ignores
        // case.
        assertTrue(SqliteColumns.hasTable(db, "info"));
        assertFalse(SqliteColumns.hasTable(db, "absent"));
        assertTrue(SqliteColumns.supportsRowId(db, "plain"));
        // A WITHOUT ROWID table reports no rowid support.
        assertFalse(SqliteColumns.supportsRowId(db, "keyed"));
        db.close();

        // No key or "false" gives STANDARD, "TRUE" gives RUSSIAN, so the comparison ignores case,
        // and "1", which is neither word, gives UNKNOWN.
        assertEquals(Numbering.STANDARD, SqliteColumns.numbering(module(Collections.emptyMap())));
        assertEquals(Numbering.STANDARD, SqliteColumns.numbering(module(Map.of("russian_numbering", "false"))));
        assertEquals(Numbering.RUSSIAN, SqliteColumns.numbering(module(Map.of("russian_numbering", "TRUE"))));
        assertEquals(Numbering.UNKNOWN, SqliteColumns.numbering(module(Map.of("russian_numbering", "1"))));
    }

    private static ModuleDescriptor module(Map<String, String> metadata) {
        // Builds a Bible descriptor where only the metadata changes between calls.
        return new ModuleDescriptor("id", "X", ModuleType.BIBLE, "X.SQLite3", "0", metadata, true);
    }
}
