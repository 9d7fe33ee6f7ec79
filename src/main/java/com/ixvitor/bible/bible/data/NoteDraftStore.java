/*
 * Keeps at most one draft per note id as a UTF-8 text file in the "bible/drafts" folder inside the
 * app's files directory. save writes the new text to a temporary file with a random name, syncs
 * it, moves it over the draft atomically and then syncs the folder. After a crash, the draft is
 * therefore either the old text or the new text, never a mix. load reads a draft back with the
 * same 8 MiB limit and strict UTF-8 decoding, and clear deletes it.
 */
package com.ixvitor.bible.bible.data;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** Durably persists one unsaved note draft in private app-internal storage. */
public final class NoteDraftStore {
    /**
     * 8 MiB (8 × 1024 × 1024 = 8,388,608 bytes), counted in encoded UTF-8 bytes and not in
     * characters.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private final File directory;

    public NoteDraftStore(Context context) {
        directory = new File(context.getApplicationContext().getFilesDir(), "bible/drafts");
    }

    public void save(String noteId, String text) throws IOException {
        // The note id is checked before the text, so an invalid id fails even when the text is
        // null.
        File target = target(noteId);
        if (text == null) {
            throw new IOException("Draft content is required");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) {
            throw new IOException("Draft exceeds the 8 MiB limit");
        }
        ensureDirectory();
        // The random UUID in the temporary name keeps two saves for the same note from writing to
        // the same temporary file.
        File temporary = new File(directory, noteId + "." + java.util.UUID.randomUUID() + ".tmp");
        boolean committed = false;
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(bytes);
                stream.flush();
                stream.getFD().sync();
            }
            // ATOMIC_MOVE makes the rename a single step, so a reader never sees a half-written
            // draft; if the file system cannot do an atomic move, Files.move throws and the
            // finally block removes the temporary file.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // The flag is set before the folder sync because the temporary file no longer exists
            // after the move; a failed sync must not lead to a delete attempt.
            committed = true;
            // The folder entry is synced so that the rename itself survives a power loss.
            syncDirectory();
        } finally {
            if (!committed) {
                Files.deleteIfExists(temporary.toPath());
            }
        }
    }

    public String load(String noteId) throws IOException {
        File target = target(noteId);
        // A missing draft returns null rather than an empty string.
        if (!target.isFile()) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (FileInputStream stream = new FileInputStream(target)) {
            for (int read; (read = stream.read(buffer)) != -1;) {
                // The sum is computed as a long, so the limit check cannot overflow before it
                // compares against MAX_BYTES.
                if ((long) output.size() + read > MAX_BYTES) {
                    throw new IOException("Draft exceeds the 8 MiB limit");
                }
                output.write(buffer, 0, read);
            }
        }
        try {
            // The decoder reports malformed or unmappable bytes instead of replacing them, so a
            // damaged draft fails to load rather than coming back altered.
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(output.toByteArray()))
                    .toString();
        } catch (java.nio.charset.CharacterCodingException exception) {
            throw new IOException("Draft is not valid UTF-8", exception);
        }
    }

    public void clear(String noteId) throws IOException {
        boolean deleted = Files.deleteIfExists(target(noteId).toPath());
        if (deleted) syncDirectory();
    }

    private File target(String noteId) throws IOException {
        try {
            // The id must already be the canonical text of its UUID: an uppercase id parses, but
            // its toString is lowercase, so it is rejected.
            if (noteId == null || !UUID.fromString(noteId).toString().equals(noteId)) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException exception) {
            throw new IOException("Invalid note draft ID", exception);
        }
        return new File(directory, noteId + ".txt");
    }

    private void ensureDirectory() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create the private draft directory");
        }
        String parentName = directory.getParent();
        File parent = new File(parentName);
        // Resolving symbolic links through canonical paths makes sure the drafts folder really
        // sits inside its parent folder.
        if (!directory.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) {
            throw new IOException("Unsafe private draft directory");
        }
    }

    private void syncDirectory() throws IOException {
        try {
            // The folder is opened read-only only to get a descriptor for fsync; the finally block
            // closes it even if the sync fails.
            FileDescriptor descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            try {
                Os.fsync(descriptor);
            } finally {
                Os.close(descriptor);
            }
        } catch (ErrnoException exception) {
            throw new IOException("Unable to sync the private draft directory", exception);
        }
    }
}
