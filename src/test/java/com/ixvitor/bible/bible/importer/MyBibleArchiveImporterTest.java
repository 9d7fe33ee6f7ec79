package com.ixvitor.bible.bible.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ixvitor.bible.bible.data.MyBibleProfileStore;
import com.ixvitor.bible.i18n.AppLanguage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 28: an archive of MyBible user data is analysed, then imported into the profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyBibleArchiveImporterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void bindTexts() {
        AppLanguage.bind(context);
    }

    @Test
    public void archiveIsAnalysedAndImported() throws Exception {
        File database = userData("user.SQLite3");
        Uri archive = archive("backup.zip", database, "user.SQLite3", database,
                "user (2).SQLite3", null, "readme.txt");
        List<MyBibleArchiveImporter.Stage> stages = new ArrayList<>();

        MyBibleArchiveImporter.Analysis analysis = new MyBibleArchiveImporter(context)
                .analyze(archive, (stage, done, total) -> stages.add(stage));

        assertTrue(stages.contains(MyBibleArchiveImporter.Stage.COPY));
        assertTrue(stages.contains(MyBibleArchiveImporter.Stage.VERIFY));
        assertTrue(stages.contains(MyBibleArchiveImporter.Stage.ANALYZE));
        assertEquals(2, analysis.counts.getInt("NOTE"));
        assertEquals(1, analysis.counts.getInt("Copies conflictuelles"));
        assertEquals(4, analysis.counts.getInt("Références"));
        assertEquals(3, analysis.counts.getInt("Éléments ignorés"));
        assertEquals(1, analysis.warnings.size());
        assertTrue(analysis.hasRecoveredCopies());

        JSONArray chosen = new JSONArray();
        for (int i = 0; i < analysis.items.length(); i++) {
            JSONObject item = analysis.items.getJSONObject(i);
            if (!item.getJSONObject("payload").optBoolean("recovered")) chosen.put(item);
        }
        MyBibleProfileStore profile = new MyBibleProfileStore(context);
        profile.importItems(chosen);

        JSONObject note = profile.items("NOTE").get(0).getJSONObject("payload");
        assertEquals("Sermon", note.getString("title"));
        JSONObject set = profile.items("BOOKMARK_SET").get(0).getJSONObject("payload");
        assertEquals("user", set.getString("name"));
        JSONObject bookmark = set.getJSONArray("categories").getJSONObject(0)
                .getJSONArray("bookmarks").getJSONObject(0);
        assertEquals(43, bookmark.getInt("bookNumber"));
        assertEquals(3, bookmark.getInt("startChapter"));
        assertTrue(bookmark.getBoolean("russianNumbering"));
        JSONObject mark = profile.items("WORD_ANNOTATION").get(0).getJSONObject("payload");
        assertEquals("#FFE082", mark.getString("color"));
        JSONObject plan = profile.items("READING_PLAN_PROGRESS").get(0).getJSONObject("payload");
        assertEquals("[3,5]", plan.getJSONArray("completedItemIds").toString());
        assertEquals(1, profile.items("SELECTED_READING_PLAN").size());
        assertEquals("Gentium", profile.items("READING_PREFERENCES").get(0)
                .getJSONObject("payload").getString("selectedBibleFontName"));
        // The same archive analysed again yields the same ids, so they are known as imported.
        assertEquals(chosen.length(), profile.countExisting(chosen));
    }

    @Test
    public void refusesEntriesThatLeaveTheArchiveOrHoldNoData() throws Exception {
        File database = userData("user.SQLite3");
        try {
            new MyBibleArchiveImporter(context).analyze(
                    archive("escape.zip", database, "../user.SQLite3"), (s, d, t) -> { });
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("traverses"));
        }
        try {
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
        file.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE notes(id TEXT, title TEXT, text TEXT, updated_at INTEGER)");
            db.execSQL("INSERT INTO notes VALUES('n1','Sermon','Jean 3:16',1700000000000)");
            db.execSQL("CREATE TABLE bookmark_categories(id INTEGER, name TEXT, color TEXT)");
            db.execSQL("INSERT INTO bookmark_categories VALUES(1,'Promesses','#D5CCFF')");
            db.execSQL("CREATE TABLE bookmarks(category_id INTEGER, book_number INTEGER,"
                    + " start_chapter INTEGER, start_verse INTEGER, end_chapter INTEGER,"
                    + " end_verse INTEGER, russian_numbering INTEGER)");
            db.execSQL("INSERT INTO bookmarks VALUES(1,43,3,16,3,16,1),(1,19,23,1,23,6,0),(1,0,1,1,1,1,0)");
            db.execSQL("CREATE TABLE word_annotations(module_abbreviation TEXT, book_number INTEGER,"
                    + " chapter INTEGER, verse INTEGER, start_offset INTEGER, end_offset INTEGER,"
                    + " color TEXT)");
            db.execSQL("INSERT INTO word_annotations VALUES('LSG',43,3,16,0,4,'#FFE082')");
            db.execSQL("CREATE TABLE reading_plans(module_abbreviation TEXT, plan_title TEXT,"
                    + " start_date TEXT, selected INTEGER)");
            db.execSQL("INSERT INTO reading_plans VALUES('NT90','Nouveau Testament','2024-01-01',1)");
            db.execSQL("CREATE TABLE reading_plan_items(module_abbreviation TEXT, item_id INTEGER)");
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
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i + 1]));
                zip.write(entries[i] == null ? "notes".getBytes()
                        : Files.readAllBytes(((File) entries[i]).toPath()));
                zip.closeEntry();
            }
        }
        return Uri.fromFile(file);
    }
}
