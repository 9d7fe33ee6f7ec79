package com.ixvitor.bible.bible.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ixvitor.bible.bible.data.LibraryDatabase;
import com.ixvitor.bible.bible.data.ModuleFiles;
import com.ixvitor.bible.bible.data.SearchIndexer;
import com.ixvitor.bible.bible.data.SqliteModuleCatalog;
import com.ixvitor.bible.bible.data.SqliteModuleRepository;
import com.ixvitor.bible.bible.data.SqliteSearchRepository;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchRequest;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.i18n.AppLanguage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModuleImportTest {
    private Context context;
    private SqliteModuleCatalog catalog;
    private ModuleImporter importer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppLanguage.bind(context);
        catalog = new SqliteModuleCatalog(context);
        importer = new ModuleImporter(context, catalog);
    }

    @Test
    public void importedBibleIsCatalogedReadAndFoundBySearch() throws Exception {
        ImportReport report = importFile(bible("TST.SQLite3", "Car Dieu a tant aimé le monde"),
                CollisionPolicy.KEEP_BOTH);
        assertEquals(ImportReport.Status.COMPLETED, report.getStatus());

        List<ModuleDescriptor> modules = catalog.list();
        assertEquals(1, modules.size());
        ModuleDescriptor module = modules.get(0);
        assertEquals("TST", module.getAbbreviation());
        assertEquals(ModuleType.BIBLE, module.getType());
        assertTrue(module.isActive());
        assertEquals("Test Bible", module.getMetadata().get("description"));

        SqliteModuleRepository repository =
                new SqliteModuleRepository(catalog, new ModuleFiles(context));
        assertEquals("Car Dieu a tant aimé le monde",
                repository.chapter(module.getId(), 43, 3).get(0).getRawText());
        new SearchIndexer(new LibraryDatabase(context), repository, catalog)
                .index(module.getId(), null);
        assertEquals(Collections.singletonList(module.getId()), hitModules("aime"));
    }

    /** A homonym replaced after verification leaves the catalog and search in one step. */
    @Test
    public void replacingAHomonymDeactivatesTheOldModule() throws Exception {
        importFile(bible("TST.SQLite3", "ancienne parole"), CollisionPolicy.KEEP_BOTH);
        String oldId = catalog.list().get(0).getId();
        SqliteModuleRepository repository =
                new SqliteModuleRepository(catalog, new ModuleFiles(context));
        new SearchIndexer(new LibraryDatabase(context), repository, catalog).index(oldId, null);
        assertEquals(1, hitModules("parole").size());

        importFile(bible("TST.SQLite3", "nouvelle parole"), CollisionPolicy.REPLACE_AFTER_VERIFY);
        assertFalse(catalog.get(oldId).isActive());
        assertEquals(2, catalog.list().size());
        assertTrue(hitModules("parole").isEmpty());
    }

    /** Refusals keep their reason and register nothing. */
    @Test
    public void unsupportedModulesAreRefusedWithTheirReason() throws Exception {
        ImportReport report = importFile(bible("TST.commentaries.SQLite3", "texte"),
                CollisionPolicy.KEEP_BOTH);
        assertFalse(report.getEntries().get(0).isCompleted());
        assertEquals("Unsupported module schema; missing table commentaries",
                report.getEntries().get(0).getReason());
        assertTrue(catalog.list().isEmpty());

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
        assertTrue(text.isFile());
    }

    @Test
    public void dictionaryWithOnlyFragmentsIsDependencyOnly() {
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

    private List<String> hitModules(String query) throws IOException {
        SqliteSearchRepository search =
                new SqliteSearchRepository(new LibraryDatabase(context), null);
        List<String> modules = new java.util.ArrayList<>();
        for (SearchHit hit : search.search(new SearchRequest(query, Collections.emptyList(),
                EnumSet.of(SearchScope.BIBLE), 0)).getHits()) {
            modules.add(hit.getModuleId());
        }
        return modules;
    }

    /** A MyBible Bible: info, books and one verse of John 3. */
    private File bible(String name, String verse) {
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
        db.execSQL("INSERT INTO verses VALUES (43,3,16,?)", new Object[]{verse});
        db.close();
        return file;
    }
}
