package com.ixvitor.bible.bible.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.ixvitor.bible.bible.data.SqlitePersonalRepository;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.i18n.AppLanguage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Job 17: a text file becomes a note, and the note exports as DOCX and TXT. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotesExchangeTest {
    @Before
    public void bindTexts() {
        AppLanguage.bind(RuntimeEnvironment.getApplication());
    }

    @Test
    public void textFileBecomesNoteAndExportsAsDocxAndTxt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SqlitePersonalRepository personal = new SqlitePersonalRepository(context);
        NotesExchange exchange = new NotesExchange(context, personal);
        File source = new File(context.getFilesDir(), "Psaume 23.txt");
        Files.write(source.toPath(), "\uFEFFL'Eternel est mon berger\r\nJe ne manquerai de rien"
                .getBytes(StandardCharsets.UTF_8));

        Note note = exchange.importText(Uri.fromFile(source), "");

        assertEquals("Psaume 23", note.getTitle());
        assertEquals(Note.ContentFormat.TEXT, note.getContentFormat());
        assertEquals("L'Eternel est mon berger\nJe ne manquerai de rien",
                personal.note(note.getId()).getRawContent());

        File txt = exchange.prepare(note, NoteExport.Format.TXT);
        assertEquals("Psaume 23.txt", txt.getName());
        assertEquals("Psaume 23\n\nL'Eternel est mon berger\nJe ne manquerai de rien",
                new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));

        File docx = exchange.prepare(note, NoteExport.Format.DOCX);
        try (ZipFile zip = new ZipFile(docx)) {
            String document = new String(zip.getInputStream(zip.getEntry("word/document.xml"))
                    .readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(document.contains("Je ne manquerai de rien"));
            assertTrue(zip.getEntry("[Content_Types].xml") != null);
        }

        // PDF is left out: Robolectric has no PdfDocument implementation.
        File target = new File(context.getFilesDir(), "export.docx");
        long size = docx.length();
        exchange.copyPrepared(docx.getAbsolutePath(), Uri.fromFile(target));
        assertEquals(size, target.length());
        assertFalse(docx.getParentFile().exists());

        exchange.discardPrepared(txt.getAbsolutePath());
        assertFalse(txt.getParentFile().exists());
    }

    @Test(expected = ArchivePolicy.LimitExceededException.class)
    public void refusesTextLargerThanANote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getFilesDir(), "big.txt");
        Files.write(source.toPath(), new byte[(int) ArchivePolicy.MAX_NOTE_BYTES + 1]);
        new NotesExchange(context, new SqlitePersonalRepository(context))
                .importText(Uri.fromFile(source), "");
    }
}
