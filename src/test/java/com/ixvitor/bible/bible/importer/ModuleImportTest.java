/*
 * Tests module import on small MyBible Bible databases built by bible(). It covers a ZIP picked
 * through the activity, cancelling a queued preparation through ImportJobController, replacing a
 * homonym under REPLACE_AFTER_VERIFY, schema refusals, and a fragments-only dictionary. importFile
 * runs the two-step flow, prepare and then commit with a collision policy. tst() and hitModules()
 * read back the catalog and the search index. The context, catalog and importer are rebuilt before
 * each test, and the importer shares the catalog that the read-back helpers query.
 */
package com.ixvitor.bible.bible.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.LibraryDatabase;
import com.ixvitor.bible.bible.data.ModuleFiles;
import com.ixvitor.bible.bible.data.SearchIndexer;
import com.ixvitor.bible.bible.data.SqliteModuleCatalog;
import com.ixvitor.bible.bible.data.SqliteModuleRepository;
import com.ixvitor.bible.bible.data.SqliteSearchRepository;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchRequest;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(AppRunner.class)
public class ModuleImportTest {
    private Context context;
    private SqliteModuleCatalog catalog;
    private ModuleImporter importer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        catalog = new SqliteModuleCatalog(context);
        importer = new ModuleImporter(context, catalog);
    }

    /** A ZIP picked on the device is prepared, its refused entry told, and the Bible committed. */
    @Test
    public void pickedZipIsInstalledAndItsRefusedEntryReported() throws Exception {
        BibleActivity activity = AppDriver.start();
        // The ZIP holds a valid Bible and a file named as commentaries that only has Bible tables,
        // so one entry should be refused.
        File zip = new File(context.getCacheDir(), "modules.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File module : new File[]{bible("TST.SQLite3", "Au commencement"),
                    bible("TST.commentaries.SQLite3", "texte")}) {
                out.putNextEntry(new ZipEntry(module.getName()));
                out.write(Files.readAllBytes(module.toPath()));
            }
        }
        activity.openModulePicker();
        // The picker request is answered directly through the Robolectric shadow with the ZIP's
        // file uri.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        AppDriver.tap(activity, R.string.ui_installer_le_module_81be9a3);
        // The import then asks how to handle versions, and the keep-versions choice is made in
        // that dialog.
        AppDriver.tapExactInDialog(R.string.ui_conserver_les_versions_ca5f067);
        AppDriver.waitFor(() -> AppDriver.screenText(activity).contains(
                ImportReport.Status.PARTIAL.name()));
        assertTrue(AppDriver.screenText(activity)
                .contains("Unsupported module schema; missing table commentaries"));
        ModuleDescriptor installed = tst().get(0);
        assertTrue(installed.isActive());
        // Book 43 chapter 3 holds only the inserted verse 3:16, so the first verse returned is
        // that text.
        assertEquals("Au commencement", new SqliteModuleRepository(catalog, new ModuleFiles(context))
                .chapter(installed.getId(), 43, 3).get(0).getRawText());
    }

    /** A preparation cancelled before its worker starts ends CANCELLED, with a report. */
    @Test
    public void cancellingAQueuedPreparationCancelsTheSession() throws Exception {
        ImportJobController jobs = new ImportJobController(context);
        File file = bible("TST.SQLite3", "texte");
        // A one-element array lets the lambda hand the session id back to the test thread.
        UUID[] session = new UUID[1];
        Thread background = new Thread(() -> {
            try {
                session[0] = jobs.prepare(Uri.fromFile(file));
            } catch (IOException error) {
                // A Runnable cannot throw checked exceptions, so an IOException from prepare is
                // rethrown as an AssertionError.
                throw new AssertionError(error);
            }
        });
        background.start();
        // Joining before cancel ensures session[0] is set when it is cancelled.
        background.join();
        jobs.cancel(session[0]);
        // Both the phase of the session and its report are loaded back by the session id as a
        // string.
        assertEquals(ImportSession.Phase.CANCELLED,
                importer.loadSession(session[0].toString()).getPhase());
        assertEquals(ImportReport.Status.CANCELLED,
                importer.loadReport(session[0].toString()).getStatus());
    }

    /** A homonym replaced after verification leaves the catalog and search in one step. */
    @Test
    public void replacingAHomonymDeactivatesTheOldModule() throws Exception {
        importFile(bible("TST.SQLite3", "ancienne parole"), CollisionPolicy.KEEP_BOTH);
        String oldId = tst().get(0).getId();
        SqliteModuleRepository repository =
                new SqliteModuleRepository(catalog, new ModuleFiles(context));
        new SearchIndexer(new LibraryDatabase(context), repository, catalog).index(oldId, null);
        // Checks that the old module is found in search before replacement, so its absence
        // afterwards shows the replacement removed it.
        assertTrue(hitModules("parole").contains(oldId));

        importFile(bible("TST.SQLite3", "nouvelle parole"), CollisionPolicy.REPLACE_AFTER_VERIFY);
        assertFalse(catalog.get(oldId).isActive());
        // The old module stays in the catalog, inactive, beside the new one, so there are two TST
        // entries.
        assertEquals(2, tst().size());
        assertFalse(hitModules("parole").contains(oldId));
    }

    /** Files whose name gives no module type, or that are no SQLite database, are refused. */
    @Test
    public void unsupportedModulesAreRefusedWithTheirReason() throws Exception {
        ModuleSchemaInspector inspector = new ModuleSchemaInspector();
        ModuleSchemaInspector.Inspection unnamed =
                inspector.inspect(bible("TST.db", "texte"), "TST.db");
        assertFalse(unnamed.isSupported());
        assertNull(unnamed.getType());
        File text = new File(context.getCacheDir(), "NOT.SQLite3");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a database, only some words".getBytes("UTF-8"));
        }
        ModuleSchemaInspector.Inspection unreadable = inspector.inspect(text, "NOT.SQLite3");
        assertFalse(unreadable.isSupported());
        assertEquals("Not a readable SQLite module", unreadable.getReason());
        // Inspecting a file that is refused leaves the file in place.
        assertTrue(text.isFile());
    }

    @Test
    public void dictionaryWithOnlyFragmentsIsDependencyOnly() {
        // The ".dictionary" part of the name sets the type; with only a content_fragments table,
        // the inspection reports it as supported but only as a dependency.
        File file = new File(context.getCacheDir(), "IMG.dictionary.SQLite3");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE content_fragments (id TEXT, fragment TEXT)");
        db.close();
        ModuleSchemaInspector.Inspection inspection =
                new ModuleSchemaInspector().inspect(file, file.getName());
        assertTrue(inspection.isSupported());
        assertTrue(inspection.isDependencyOnly());
    }

    private ImportReport importFile(File file, CollisionPolicy policy) throws IOException {
        ImportSession session = importer.prepare(Uri.fromFile(file),
                UUID.randomUUID().toString(), ImportProgress.NONE, null);
        return importer.commit(session, policy, ImportProgress.NONE, null);
    }

    private List<ModuleDescriptor> tst() throws IOException {
        List<ModuleDescriptor> modules = new ArrayList<>();
        for (ModuleDescriptor module : catalog.list()) {
            if ("TST".equals(module.getAbbreviation())) modules.add(module);
        }
        return modules;
    }

    private List<String> hitModules(String query) throws IOException {
        SqliteSearchRepository search =
                new SqliteSearchRepository(new LibraryDatabase(context), null);
        List<String> modules = new ArrayList<>();
        // Searches Bible modules only, and keeps the module id of each hit, duplicates included.
        for (SearchHit hit : search.search(new SearchRequest(query, Collections.emptyList(),
                EnumSet.of(SearchScope.BIBLE), 0)).getHits()) {
            modules.add(hit.getModuleId());
        }
        return modules;
    }

    /** A MyBible Bible: info, books and one verse of John 3. */
    private File bible(String name, String verse) {
        // Each call gets its own random folder, so two files both named TST.SQLite3 never
        // overwrite each other.
        File directory = new File(context.getCacheDir(), UUID.randomUUID().toString());
        directory.mkdirs();
        File file = new File(directory, name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE info (name TEXT, value TEXT)");
        db.execSQL("INSERT INTO info VALUES ('description','Test Bible'),"
                + "('russian_numbering','false')");
        db.execSQL("CREATE TABLE books (book_number INTEGER, short_name TEXT, long_name TEXT)");
        db.execSQL("INSERT INTO books VALUES (43,'Jn','Jean')");
        db.execSQL("CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER,"
                + " text TEXT)");
        // The verse text is bound as a parameter, so quotes in it cannot break the statement.
        db.execSQL("INSERT INTO verses VALUES (43,3,16,?)", new Object[]{verse});
        db.close();
        return file;
    }
}
