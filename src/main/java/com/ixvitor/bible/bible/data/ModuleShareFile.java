/*
 * Copies one installed module file into a per-module folder of the app cache and gives it its
 * original filename so it can be shared. The copy is written to a ".part" file, counted against a
 * 2 GiB limit and hashed as it is written. It is renamed to the final name only when its length
 * and SHA-256 match the size on disk and the hash stored for the module. The remove method deletes
 * that cached copy for a module id.
 */
package com.ixvitor.bible.bible.data;

import android.content.Context;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Produces a private, single-module SQLite copy for deliberate user sharing. */
public final class ModuleShareFile {
    /**
     * Limit of 2 GiB (2 × 1024³ bytes), written with long arithmetic so the product does not
     * overflow int.
     */
    private static final long MAX_MODULE_BYTES = 2L * 1024L * 1024L * 1024L;

    private ModuleShareFile() {}

    public static File prepare(Context context, ModuleFiles files, ModuleDescriptor descriptor)
            throws IOException {
        String id = descriptor.getId();
        // ModuleFiles.file rejects ids that are not 64 lowercase hex characters, so the id is
        // already safe to use below as a cache directory name.
        File source = files.file(id);
        if (!source.isFile() || source.length() <= 0 || source.length() > MAX_MODULE_BYTES) {
            throw new IOException(AppText.get(R.string.ui_le_fichier_du_module_est_absent_ou_depasse_la_taille_autor_e753094));
        }
        String filename = descriptor.getOriginalFilename();
        try {
            // Only the outcome is used: if ModuleName.parse throws, the filename cannot be shared,
            // and the check runs before anything is written.
            ModuleName.parse(filename);
        } catch (RuntimeException exception) {
            throw new IOException(AppText.get(R.string.ui_le_nom_du_module_ne_peut_pas_etre_partage_26e0be7), exception);
        }
        File cacheRoot = new File(context.getApplicationContext().getCacheDir(), "shared-modules");
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_le_partage_du_module_185c5f2));
        }
        File directory = new File(cacheRoot, id);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_le_partage_du_module_185c5f2));
        }
        ensureChild(cacheRoot, directory);
        File target = new File(directory, filename);
        File temporary = new File(directory, filename + ".part");
        long copied = 0L;
        MessageDigest digest = sha256();
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(temporary, false)) {
            byte[] buffer = new byte[32 * 1024];
            // The running total is checked on every chunk, so a source that grows during the copy
            // stops once it passes the limit rather than filling the cache.
            for (int read; (read = input.read(buffer)) != -1;) {
                copied += read;
                if (copied > MAX_MODULE_BYTES) {
                    throw new IOException(AppText.get(R.string.ui_le_module_depasse_la_taille_autorisee_6af496c));
                }
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
            // Syncing before the stream closes puts the bytes on disk before the file can be
            // renamed into place.
            output.getFD().sync();
        } catch (IOException exception) {
            temporary.delete();
            throw exception;
        }
        // A length that differs from the size on disk, or a hash that differs from the recorded
        // source hash, means the installed file changed since import; the partial copy is deleted.
        if (copied != source.length()
                || !hex(digest.digest()).equalsIgnoreCase(descriptor.getSourceSha256())) {
            temporary.delete();
            throw new IOException(AppText.get(R.string.ui_le_fichier_installe_ne_correspond_plus_au_module_enregistr_c761e93));
        }
        // An earlier shared copy is deleted first because File.renameTo is not guaranteed to
        // replace an existing file.
        if (target.exists() && !target.delete()) {
            temporary.delete();
            throw new IOException(AppText.get(R.string.ui_impossible_de_remplacer_le_fichier_temporaire_de_partage_daa320d));
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException(AppText.get(R.string.ui_impossible_de_finaliser_le_fichier_a_partager_13982a4));
        }
        return target;
    }

    /**
     * Ids that are not 64 lowercase hex characters, and paths that fail the containment check, are
     * ignored quietly. Only plain files are deleted, and the folder is removed only if it is then
     * empty.
     */
    public static void remove(Context context, String moduleId) {
        if (moduleId == null || !moduleId.matches("[0-9a-f]{64}")) return;
        File cacheRoot = new File(context.getApplicationContext().getCacheDir(), "shared-modules");
        File directory = new File(cacheRoot, moduleId);
        try {
            ensureChild(cacheRoot, directory);
        } catch (IOException exception) {
            return;
        }
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) if (child.isFile()) child.delete();
        directory.delete();
    }

    private static void ensureChild(File root, File child) throws IOException {
        if (!child.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Unsafe module share path");
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // The mask with 0xff turns the signed byte into 0..255 before formatting, so byte -1
        // becomes "ff" and not a negative number.
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }
}
