/*
 * Builds a ZIP backup of the Bible data in the app cache directory and returns the file. It first
 * takes the global sync operation slot and the module lock. It then recovers and captures the data
 * snapshot and checks every listed module for a valid id, an existing file and a matching hash.
 * Next it builds a manifest of entry names, sizes and hashes, enforces size limits, and writes
 * manifest.json, bible-data.json and each module database in that order. The finally block
 * releases whatever was acquired and deletes the file unless writing finished.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.work.SyncWorker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Creates ZIP backups holding the Bible data snapshot plus complete Bible database modules. */
public final class BibleBackupArchive {
    /**
     * Chunk size of 64 KiB, shared by hashing and copying module files.
     */
    private static final int BUFFER_SIZE = 65_536;

    private BibleBackupArchive() {
    }

    /**
     * Restoring lives entirely in BibleBackupRestore; this only forwards the call.
     */
    public static void restore(Context context, BibleServices services, File file)
            throws IOException {
        BibleBackupRestore.restore(context, services, file);
    }

    public static File create(Context context, BibleServices services) throws IOException {
        // Fails at once instead of waiting when another operation holds the slot. Every later path
        // must release the slot, which is why a temp-file failure releases it before rethrowing.
        if (!SyncWorker.tryAcquireOperation()) {
            throw new IOException(AppText.get(
                    R.string.ui_une_synchronisation_est_en_cours_reessayez_apres_sa_fin_a922a83));
        }
        File output;
        try {
            // The temp file exists before the main try, so the finally block can always delete it
            // on failure.
            output = File.createTempFile("bible-backup-", ".zip", context.getCacheDir());
        } catch (IOException exception) {
            SyncWorker.releaseOperation();
            throw exception;
        }
        // ready records that the module lock was really taken, so finally releases only what is
        // held; created marks success so the file is kept.
        boolean ready = false;
        boolean created = false;
        try {
            // Can throw InterruptedException, handled below; module files are hashed and copied
            // while the lock is held.
            BibleModuleSyncLock.acquire();
            ready = true;
            BibleSyncSnapshot.recover(context, services);
            JSONObject data = BibleSyncSnapshot.capture(context, services);
            JSONArray sourceModules = data.optJSONArray("modules");
            // A missing array or more than 10,000 entries rejects the whole backup; an empty array
            // passes and yields an archive with no modules.
            if (sourceModules == null || sourceModules.length() > 10_000) {
                throw new IOException(AppText.get(
                        R.string.ui_la_liste_des_modules_bible_est_invalide_92461d6));
            }
            ArrayList<File> moduleFiles = new ArrayList<>(sourceModules.length());
            JSONArray modules = new JSONArray();
            for (int index = 0; index < sourceModules.length(); index++) {
                JSONObject module = sourceModules.optJSONObject(index);
                if (module == null) {
                    throw new IOException(AppText.get(
                            R.string.ui_le_manifeste_dun_module_bible_est_invalide_9f81c73));
                }
                String id = module.optString("moduleId", "");
                // Only exactly 64 lowercase hex characters pass, so the id holds no path
                // separators when used for the file lookup and the ZIP entry name.
                if (!id.matches("[0-9a-f]{64}")) {
                    throw new IOException(AppText.get(
                            R.string.ui_lidentifiant_dun_module_bible_est_invalide_38b5e36));
                }
                File file = services.files().file(id);
                if (!file.isFile()) {
                    throw new IOException(AppText.get(R.string.ui_le_fichier_du_module_bab3775)
                            + module.optString("abbreviation") + AppText.get(R.string.ui_est_absent_f5a5f82));
                }
                // The recorded hash is always the freshly computed one. A blank manifest hash
                // skips the comparison, and case is ignored because sha256 below yields lowercase.
                String actualHash = sha256(file);
                String expectedHash = module.optString("sha256", "");
                if (!expectedHash.isEmpty() && !expectedHash.equalsIgnoreCase(actualHash)) {
                    throw new IOException(AppText.get(R.string.ui_le_module_8a6b0fa)
                            + module.optString("abbreviation"
                    ) + AppText.get(R.string.ui_ne_correspond_pas_a_son_manifeste_fb9f434));
                }
                // Must match the entry name built again in the write loop.
                String entry = "modules/" + id + ".sqlite3";
                JSONObject backupModule = new JSONObject();
                try {
                    backupModule.put("moduleId", id);
                    backupModule.put("name", module.optString("originalFilename", ""));
                    backupModule.put("active", module.optBoolean("active", false));
                    backupModule.put("entry", entry);
                    backupModule.put("bytes", file.length());
                    backupModule.put("sha256", actualHash);
                } catch (JSONException exception) {
                    throw new IOException(AppText.get(
                            R.string.ui_impossible_de_preparer_le_manifeste_de_sauvegarde_1b83853), exception);
                }
                modules.put(backupModule);
                // moduleFiles keeps the same index order as sourceModules, which the write loop
                // relies on.
                moduleFiles.add(file);
            }
            String dataJson = prettyJson(data);
            // The UTF-8 encoded data JSON is capped at 32 MiB.
            if (dataJson.getBytes(StandardCharsets.UTF_8).length > 33_554_432) {
                throw new IOException(AppText.get(
                        R.string.ui_les_donnees_depassent_la_taille_darchive_prise_en_charge_a442be4));
            }
            // The data JSON and all module files together must stay within 16 GiB.
            long totalBytes = dataJson.getBytes(StandardCharsets.UTF_8).length;
            for (File file : moduleFiles) {
                // Comparing against the remaining room instead of adding avoids long overflow. For
                // example, with totalBytes already at 16 GiB minus 10, an 11-byte file fails here.
                if (file.length() > 17_179_869_184L - totalBytes) {
                    throw new IOException(AppText.get(
                            R.string.ui_la_bibliotheque_depasse_la_taille_darchive_prise_en_charge_40d86b3));
                }
                totalBytes += file.length();
            }
            JSONObject manifest = new JSONObject();
            try {
                manifest.put("format", "com.ixvitor.bible.backup");
                manifest.put("version", 1);
                manifest.put("packageName", context.getPackageName());
                // Milliseconds since the epoch.
                manifest.put("createdAt", System.currentTimeMillis());
                manifest.put("dataEntry", "bible-data.json");
                // Hashes exactly the bytes written to the bible-data.json entry.
                manifest.put("dataSha256", SyncJson.sha256(dataJson.getBytes(StandardCharsets.UTF_8)));
                manifest.put("modules", modules);
            } catch (JSONException exception) {
                throw new IOException(AppText.get(
                        R.string.ui_impossible_de_preparer_le_manifeste_de_sauvegarde_1b83853), exception);
            }
            try (ZipOutputStream zip = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(output)))) {
                // Trades compression ratio for speed on large database files.
                zip.setLevel(Deflater.BEST_SPEED);
                addText(zip, "manifest.json", prettyJson(manifest));
                addText(zip, "bible-data.json", dataJson);
                for (int index = 0; index < sourceModules.length(); index++) {
                    // Takes the id by the same index as moduleFiles; these entries were already
                    // validated in the first loop.
                    String id = sourceModules.optJSONObject(index).optString("moduleId");
                    zip.putNextEntry(new ZipEntry("modules/" + id + ".sqlite3"));
                    try (InputStream input = new BufferedInputStream(
                            new FileInputStream(moduleFiles.get(index)))) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            zip.write(buffer, 0, length);
                        }
                    } finally {
                        // Closing in finally ends the entry even when a read fails, before the
                        // exception leaves the stream.
                        zip.closeEntry();
                    }
                }
            }
            // Set only after the ZIP stream has closed, so an error while flushing on close also
            // deletes the file.
            created = true;
            return output;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so callers can still see it after the wrap into
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException(AppText.get(
                    R.string.ui_la_creation_de_la_sauvegarde_a_ete_interrompue_6435b8c), exception);
        } finally {
            if (ready) {
                BibleModuleSyncLock.release();
            }
            SyncWorker.releaseOperation();
            if (!created) {
                // A partially written archive is of no use.
                output.delete();
            }
        }
    }

    private static String prettyJson(JSONObject object) throws IOException {
        try {
            // Indents nested JSON by two spaces.
            return object.toString(2);
        } catch (JSONException exception) {
            throw new IOException(AppText.get(
                    R.string.ui_impossible_de_serialiser_la_sauvegarde_bible_6dc61e9), exception);
        }
    }

    private static void addText(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            zip.closeEntry();
        }
    }

    /**
     * Streams the whole file through the digest and returns 64 lowercase hex characters.
     */
    private static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            // The digest algorithm is a fixed, built-in MessageDigest name.
            digest = MessageDigest.getInstance("SHA-256"); //NOSONAR java:S4790
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(AppText.get(
                    R.string.ui_le_controle_sha_256_nest_pas_disponible_da63cd0), exception);
        }
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = input.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
        }
        StringBuilder output = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Writes the high nibble, then the low one. Masking with 0xff stops sign extension, so
            // byte -85 (0xAB) gives "a" then "b".
            output.append(Character.forDigit((value & 0xff) >>> 4, 16));
            output.append(Character.forDigit(value & 0x0f, 16));
        }
        return output.toString();
    }

}
