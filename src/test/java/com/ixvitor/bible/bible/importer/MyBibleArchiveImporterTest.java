/*
 * Builds a MyBible user-data database holding one table per kind of data the importer reads, packs
 * it into ZIP archives, and checks the import. The first test picks an archive from the account
 * screen, confirms the six records offered on the review screen, and checks the note, bookmark,
 * reading-plan progress and font preference in the profile. The second calls analyze directly with
 * a no-op callback and expects a path-traversal refusal and a refusal for an archive with no user
 * data.
 */
package com.ixvitor.bible.bible.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.MyBibleProfileStore;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A MyBible user-data archive picked from the account screen is reviewed and imported. */
@RunWith(AppRunner.class)
public class MyBibleArchiveImporterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void archiveIsReviewedAndImportedWithoutItsConflictedCopy() throws Exception {
        BibleActivity activity = AppDriver.start();
        File database = userData("user.SQLite3");
        // The archive holds user.SQLite3, the same database again as the conflicted copy "user
        // (2).SQLite3", and a small readme text.
        Uri archive = archive("backup.zip", database, "user.SQLite3", database,
                "user (2).SQLite3", null, "readme.txt");
        activity.openAccountSettings();
        AppDriver.tap(activity, R.string.ui_importer_les_donnees_5115645);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(archive));

        // Six records from user.SQLite3; the six of the conflicted copy stay out unless asked for.
        String importSix = AppText.get(R.string.ui_importer_5715fc0) + 6;
        AppDriver.waitFor(() -> AppDriver.find(activity.getWindow().getDecorView(), importSix) != null);
        AppDriver.find(activity.getWindow().getDecorView(), importSix).performClick();
        AppDriver.waitFor(() -> AppDriver.find(activity, R.string.ui_import_termine_230240d) != null);

        MyBibleProfileStore profile = activity.services().myBibleProfile();
        // Only one note arrives, since the copy's identical note is left out.
        assertEquals(1, profile.items("NOTE").size());
        assertEquals("Sermon", profile.items("NOTE").get(0).getJSONObject("payload").getString("title"));
        JSONObject bookmark = profile.items("BOOKMARK_SET").get(0).getJSONObject("payload")
                .getJSONArray("categories").getJSONObject(0).getJSONArray("bookmarks").getJSONObject(0);
        assertEquals(43, bookmark.getInt("bookNumber"));
        assertTrue(bookmark.getBoolean("russianNumbering"));
        // Items 3 and 5 belong to plan NT90, written once as "nt90", so the plan match ignores
        // case; item 7 belongs to OT and is left out.
        assertEquals("[3,5]", profile.items("READING_PLAN_PROGRESS").get(0).getJSONObject("payload")
                .getJSONArray("completedItemIds").toString());
        assertEquals("Gentium", profile.items("READING_PREFERENCES").get(0)
                .getJSONObject("payload").getString("selectedBibleFontName"));
    }

    @Test
    public void refusesEntriesThatLeaveTheArchiveOrHoldNoData() throws Exception {
        File database = userData("user.SQLite3");
        try {
            // The entry name "../user.SQLite3" would land outside the archive's folder, which
            // analyze refuses with a message mentioning "traverses".
            new MyBibleArchiveImporter(context).analyze(
                    archive("escape.zip", database, "../user.SQLite3"), (s, d, t) -> { });
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("traverses"));
        }
        try {
            // The archive's only entry is a text file, so nothing in it is user data and analyze
            // throws an IOException.
            new MyBibleArchiveImporter(context).analyze(
                    archive("empty.zip", null, "readme.txt"), (s, d, t) -> { });
            fail();
        } catch (java.io.IOException expected) {
            // Nothing in the archive is user data.
        }
    }

    /** One database holding every table the importer reads, and one bookmark without a book. */
    private File userData(String name) {
        File file = new File(context.getCacheDir(), name);
        // Deleting first makes each call start from an empty file; on a reused file the CREATE
        // TABLE statements would fail because the tables already exist.
        file.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE notes(id TEXT, title TEXT, text TEXT, updated_at INTEGER)");
            db.execSQL("INSERT INTO notes VALUES('n1','Sermon','Jean 3:16',1700000000000)");
            db.execSQL("CREATE TABLE bookmark_categories(id INTEGER, name TEXT, color TEXT)");
            db.execSQL("INSERT INTO bookmark_categories VALUES(1,'Promesses','#D5CCFF')");
            db.execSQL("CREATE TABLE bookmarks(category_id INTEGER, book_number INTEGER,"
                    + " start_chapter INTEGER, start_verse INTEGER, end_chapter INTEGER,"
                    + " end_verse INTEGER, russian_numbering INTEGER)");
            // The third bookmark has book number 0, which is the bookmark without a book.
            db.execSQL("INSERT INTO bookmarks VALUES(1,43,3,16,3,16,1),(1,19,23,1,23,6,0),(1,0,1,1,1,1,0)");
            db.execSQL("CREATE TABLE word_annotations(module_abbreviation TEXT, book_number INTEGER,"
                    + " chapter INTEGER, verse INTEGER, start_offset INTEGER, end_offset INTEGER,"
                    + " color TEXT)");
            db.execSQL("INSERT INTO word_annotations VALUES('LSG',43,3,16,0,4,'#FFE082')");
            db.execSQL("CREATE TABLE reading_plans(module_abbreviation TEXT, plan_title TEXT,"
                    + " start_date TEXT, selected INTEGER)");
            db.execSQL("INSERT INTO reading_plans VALUES('NT90','Nouveau Testament','2024-01-01',1)");
            db.execSQL("CREATE TABLE reading_plan_items(module_abbreviation TEXT, item_id INTEGER)");
            // NT90 appears once in upper case and once in lower case, and OT holds one item of a
            // plan that is not the selected one.
            db.execSQL("INSERT INTO reading_plan_items VALUES('NT90',3),('nt90',5),('OT',7)");
            db.execSQL("CREATE TABLE settings(key TEXT, value TEXT)");
            db.execSQL("INSERT INTO settings VALUES('selectedBibleFontName','Gentium')");
        }
        return file;
    }

    /** Pairs of (file or null for a small text, entry name). */
    private Uri archive(String name, Object... entries) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in pairs: the file at i and the entry name at i + 1, so the same
            // database can be stored under two names.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i + 1]));
                // A null file writes the short text "notes" as the entry.
                zip.write(entries[i] == null ? "notes".getBytes()
                        : Files.readAllBytes(((File) entries[i]).toPath()));
                zip.closeEntry();
            }
        }
        return Uri.fromFile(file);
    }
}
