/*
 * Makes a chosen import document readable later. retain returns file URIs unchanged, keeps a
 * content URI when a persistable read grant can be taken, and otherwise streams the content into a
 * per-import directory under app storage and returns a file URI to that copy. release later
 * deletes such a copy and its directory. Both locate copies through root, so the layout and the
 * UUID-named subdirectory must stay in step between them.
 */
package com.ixvitor.bible.bible.importer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.UUID;

/**
 * Keeps one user-selected import document readable, copying it into app
 * storage when no persistable grant is available.
 */
final class DurableImportSource {
    private DurableImportSource() {
    }

    /**
     * The root UUID names the per-import directory; release recognises copies only inside a
     * directory with the 36-character UUID shape.
     */
    static Uri retain(Context context, Uri source, UUID root) throws IOException {
        if (source == null) throw new IllegalArgumentException(AppText.get(R.string.ui_a_source_document_is_required_dfb49ad));
        if ("file".equalsIgnoreCase(source.getScheme())) return source;
        if (!"content".equalsIgnoreCase(source.getScheme())) {
            throw new IOException("Unsupported source URI scheme");
        }
        SecurityException permissionFailure;
        try {
            // A successful grant keeps the original URI readable, so no copy is made.
            context.getContentResolver().takePersistableUriPermission(source,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return source;
        } catch (SecurityException permissionUnavailable) {
            // Without a persistable grant, copy the document into app storage.
            permissionFailure = permissionUnavailable;
        }

        // Created before copying; on any later failure the finally block removes it again if it is
        // empty.
        File directory = new File(root(context), root.toString());
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_conserver_le_fichier_recu_2752e9f));
        }
        File destination = null;
        // Data goes to source.part first and is renamed only after a complete, synced copy, so the
        // final name never holds partial data.
        File partial = new File(directory, "source.part");
        boolean copied = false;
        try (InputStream input = context.getContentResolver().openInputStream(source)) {
            if (input == null) throw new IOException(AppText.get(R.string.ui_le_fichier_selectionne_ne_peut_pas_etre_lu_477d98f));
            BufferedInputStream bufferedInput = new BufferedInputStream(input);
            // Peeks at the first two bytes and resets, so the copy below still starts at byte
            // zero; a stream beginning with PK, the ZIP signature, gets the module.zip fallback
            // name.
            bufferedInput.mark(4);
            int first = bufferedInput.read();
            int second = bufferedInput.read();
            bufferedInput.reset();
            String name = displayName(context, source);
            if (name == null || name.isEmpty()) {
                name = first == 'P' && second == 'K' ? "module.zip" : "module.SQLite3";
            }
            destination = new File(directory, name);
            byte[] buffer = new byte[65536];
            try (FileOutputStream output = new FileOutputStream(partial)) {
                long total = 0L;
                // Starts at the interval so that the first block checks free space.
                long sinceSpaceCheck = ArchivePolicy.STORAGE_CHECK_INTERVAL_BYTES;
                int read;
                while ((read = bufferedInput.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Copie interrompue.");
                    }
                    // Written as a subtraction so total plus read cannot overflow; the copy stops
                    // once it would pass MAX_MODULE_BYTES.
                    if (read > ArchivePolicy.MAX_MODULE_BYTES - total) {
                        throw new IOException(AppText.get(R.string.ui_le_fichier_depasse_la_limite_dimport_de_2_go_3b33cf4));
                    }
                    // Space is checked on the first block and then after roughly every 8 MiB,
                    // requiring the block size plus the 64 MiB reserve to be usable.
                    if (sinceSpaceCheck >= ArchivePolicy.STORAGE_CHECK_INTERVAL_BYTES) {
                        if (directory.getUsableSpace() < read + ArchivePolicy.STORAGE_RESERVE_BYTES) {
                            throw new IOException(AppText.get(R.string.ui_espace_insuffisant_pour_conserver_le_fichier_recu_3e9c92a));
                        }
                        sinceSpaceCheck = 0L;
                    }
                    output.write(buffer, 0, read);
                    total += read;
                    sinceSpaceCheck += read;
                }
                // Forces the bytes to storage before the rename gives the file its final name.
                output.getFD().sync();
            }
            if (!partial.renameTo(destination)) {
                throw new IOException(AppText.get(R.string.ui_impossible_de_finaliser_la_copie_du_fichier_recu_175d8bc));
            }
            copied = true;
            return Uri.fromFile(destination);
        } catch (IOException | SecurityException failure) {
            IOException wrapped = new IOException(AppText.get(R.string.ui_bible_na_pas_pu_conserver_le_fichier_recu_c8bf945)
                    + failure.getMessage(), failure);
            wrapped.addSuppressed(permissionFailure);
            throw wrapped;
        } finally {
            partial.delete();
            if (!copied) {
                if (destination != null) destination.delete();
                directory.delete();
            }
        }
    }

    private static String displayName(Context context, Uri source) {
        String displayName = null;
        try (Cursor cursor = context.getContentResolver().query(source,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (column >= 0) displayName = cursor.getString(column);
            }
        } catch (RuntimeException unavailableProviderName) {
            // A provider without a readable name is acceptable; the caller
            // defaults to a safe synthetic filename.
        }
        if (displayName == null) return null;
        // Backslashes count as separators, so a provider name like a\b.db keeps only b.db; control
        // characters then become underscores.
        int lastSlash = displayName.replace('\\', '/').lastIndexOf('/');
        String name = displayName.replace('\\', '/').substring(lastSlash + 1)
                .replaceAll("[\\x00-\\x1f]", "_");
        // source.part is refused because it would clash with the temporary copy in the same
        // directory.
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.equals("source.part")) {
            return null;
        }
        // Names over 180 characters are cut to 180, keeping an extension shorter than 16
        // characters: a 200-character name ending .SQLite3 keeps its first 172 characters plus
        // .SQLite3.
        if (name.length() > 180) {
            int extension = name.lastIndexOf('.');
            String suffix = extension >= 0 && name.length() - extension < 16
                    ? name.substring(extension) : "";
            name = name.substring(0, 180 - suffix.length()) + suffix;
        }
        return name;
    }

    /**
     * Deletes only copies made by retain; content URIs and other file URIs are left alone.
     */
    static void release(Context context, Uri source) {
        if (source == null || !"file".equalsIgnoreCase(source.getScheme())
                || source.getPath() == null) {
            return;
        }
        try {
            File file = new File(source.getPath()).getCanonicalFile();
            File directory = file.getParentFile();
            // Canonical paths resolve .. segments and links, so the file must sit directly in a
            // UUID-shaped directory whose parent is the import root.
            if (directory == null
                    || !root(context).getCanonicalFile().equals(directory.getParentFile())
                    || !directory.getName().matches("[0-9a-fA-F-]{36}")) {
                return;
            }
            file.delete();
            directory.delete();
        } catch (IOException ignored) {
            // Best-effort cleanup.
        }
    }

    /**
     * Shared by retain and release; release deletes nothing outside this directory.
     */
    private static File root(Context context) {
        return new File(context.getFilesDir(), "bible/import-sources");
    }
}
