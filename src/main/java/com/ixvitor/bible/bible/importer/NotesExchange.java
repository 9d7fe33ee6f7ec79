/*
 * Moves notes in and out of the notebook as documents. importText reads a text document (at most
 * ArchivePolicy.MAX_NOTE_BYTES, UTF-8, a leading byte order mark dropped) into a new TEXT note
 * titled after the document's name. prepare writes a note in one NoteExport format into a folder
 * of its own under the cache's note-exports directory; copyPrepared copies that file to the
 * document the user chose and then discards it, and discardPrepared removes the file and its
 * folder. Only files inside note-exports are ever copied or removed.
 */
package com.ixvitor.bible.bible.importer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ixvitor.bible.bible.data.SqlitePersonalRepository;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.text.VerseTextParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/** Imports text documents as notes and exports notes as PDF, DOCX or TXT files. */
public final class NotesExchange {
    private static final String EXPORT_FOLDER = "note-exports";

    private final Context context;
    private final SqlitePersonalRepository personal;

    public NotesExchange(Context context, SqlitePersonalRepository personal) {
        this.context = context.getApplicationContext();
        this.personal = personal;
    }

    /** Saves the document's text as a new note in folder ("" is the notebook's root). */
    public Note importText(Uri uri, String folder) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("The document cannot be read");
            byte[] buffer = new byte[16384];
            for (int read; (read = in.read(buffer)) != -1; ) {
                if (bytes.size() + read > ArchivePolicy.MAX_NOTE_BYTES) {
                    throw new ArchivePolicy.LimitExceededException("The document exceeds the note size limit");
                }
                bytes.write(buffer, 0, read);
            }
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        Note note = new Note(UUID.randomUUID().toString(), folder, title(resolver, uri), text,
                Note.ContentFormat.TEXT, null, null, 0, System.currentTimeMillis());
        return personal.saveNote(note, 0);
    }

    /** Writes the note into a new folder and returns the file, named after the note. */
    public File prepare(Note note, NoteExport.Format format) throws IOException {
        File folder = new File(new File(context.getCacheDir(), EXPORT_FOLDER),
                UUID.randomUUID().toString());
        if (!folder.mkdirs()) throw new IOException("The export folder cannot be created");
        String name = note.getTitle().trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", " ").trim();
        if (name.length() > 80) name = name.substring(0, 80).trim();
        File file = new File(folder, (name.isEmpty() ? "note" : name) + "." + format.extension);
        // MyBible-format notes are written as their visible text, as when a note is shared.
        String text = note.getContentFormat() == Note.ContentFormat.MYBIBLE_TEXT
                ? VerseTextParser.parse(note.getRawContent(),
                        note.getRef() == null ? 0 : note.getRef().getBookNumber(),
                        Collections.emptyMap()).getVisibleText()
                : note.getRawContent();
        try (OutputStream out = new FileOutputStream(file)) {
            NoteExport.write(format, note.getTitle().trim(), text, out);
        } catch (IOException | RuntimeException error) {
            discard(file);
            throw error;
        }
        return file;
    }

    /** Copies a prepared file to the chosen document, then discards the prepared file. */
    public void copyPrepared(String path, Uri target) throws IOException {
        File file = prepared(path);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(target, "wt")) {
            if (out == null) throw new IOException("The chosen document cannot be written");
            byte[] buffer = new byte[16384];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
        discard(file);
    }

    public void discardPrepared(String path) throws IOException {
        discard(prepared(path));
    }

    /** Resolves a path handed back by the activity, refusing any file outside note-exports. */
    private File prepared(String path) throws IOException {
        File root = new File(context.getCacheDir(), EXPORT_FOLDER).getCanonicalFile();
        File file = new File(path).getCanonicalFile();
        File folder = file.getParentFile();
        if (folder == null || !root.equals(folder.getParentFile())) {
            throw new IOException("Not a prepared note export");
        }
        return file;
    }

    private static void discard(File file) {
        file.delete();
        File folder = file.getParentFile();
        if (folder != null) folder.delete();
    }

    /** The document's display name without its extension, or "" when the provider has none. */
    private static String title(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        // Documents without a display name fall back to the last path segment.
        if (name == null) name = uri.getLastPathSegment();
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).trim();
    }
}
