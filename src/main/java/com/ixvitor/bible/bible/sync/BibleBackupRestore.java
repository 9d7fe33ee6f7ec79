/*
 * Restores a local backup zip holding manifest.json, bible-data.json and module SQLite files.
 * Everything is first extracted and checked in a temporary cache directory, with no app state
 * touched. Only then does it take the module sync lock and replace modules and user data inside
 * BibleSyncSnapshot.locked. A pending.json journal holds the pre-restore snapshot and progress
 * flags, so a failure before commit is rolled back through BibleSyncSnapshot.recover. After
 * commit, failures are reported and not rolled back. Search indexes are rebuilt after that block
 * while the module lock is still held, and the finally block frees the worker slot and the temp
 * directory.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.util.Log;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.importer.ModuleSchemaInspector;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.work.SyncWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder for the restore flow; the private constructor prevents instances.
 */
final class BibleBackupRestore {
    /**
     * 16 GiB (17,179,869,184 bytes). This caps the archive file length, each entry's declared size
     * and the sum of all declared sizes.
     */
    static final long MAX_ARCHIVE_BYTES = 16L * 1024L * 1024L * 1024L;

    private BibleBackupRestore() {
    }

    static void restore(Context context, BibleServices services, File archive) throws IOException {
        // Fails at once instead of waiting when a sync holds the operation slot. From here on the
        // slot is owned by this call, and the finally block always gives it back.
        if (!SyncWorker.tryAcquireOperation()) {
            throw new IOException(AppText.get(R.string.ui_une_synchronisation_est_en_cours_reessayez_apres_sa_fin_a922a83));
        }
        // Set only after BibleModuleSyncLock.acquire succeeds, so finally never releases a lock
        // this call did not take.
        boolean lockHeld = false;
        File extractDirectory = null;
        try {
            extractDirectory = Files.createTempDirectory(
                    context.getCacheDir().toPath(), "bible-backup-restore-").toFile();
            // extract returns the parsed data only after every module file has been copied and its
            // hash checked. The validate call below turns the same module array into typed
            // manifests.
            JSONObject data = extract(archive, extractDirectory);
            List<BibleModuleSyncEngine.RemoteManifest> manifests =
                    AuthoritativeModules.validate(data.optJSONArray("modules"), false);
            ModuleSchemaInspector inspector = new ModuleSchemaInspector();
            for (BibleModuleSyncEngine.RemoteManifest manifest : manifests) {
                ModuleSchemaInspector.Inspection inspection = inspector.inspect(
                        new File(extractDirectory, manifest.moduleId + ".sqlite3"),
                        manifest.originalFilename);
                // A schema that is unsupported, or a type that differs from the manifest, aborts
                // before any lock is taken. A bad archive therefore leaves installed modules and
                // data untouched.
                if (!inspection.isSupported() || inspection.getType() != manifest.type) {
                    throw new IOException("Module Bible invalide : "
                            + manifest.abbreviation + " · " + inspection.getReason());
                }
            }
            try {
                BibleModuleSyncLock.acquire();
            } catch (InterruptedException error) {
                // Restores the interrupt flag before converting the interruption into an
                // IOException, so callers can still see it.
                Thread.currentThread().interrupt();
                throw new IOException(AppText.get(R.string.ui_restauration_interrompue_4c013a5), error);
            }
            lockHeld = true;
            // Finishes or rolls back any earlier interrupted operation first, so the snapshot
            // captured below starts from a consistent state.
            BibleSyncSnapshot.recover(context, services);
            File finalExtractDirectory = extractDirectory;
            BibleSyncSnapshot.locked(services, () -> {
                // Snapshot of the current state, stored in the journal as "backup" and used to
                // roll back on failure.
                JSONObject before = BibleSyncSnapshot.capture(context, services);
                JSONObject pending;
                try {
                    JSONArray modules = new JSONArray();
                    for (BibleModuleSyncEngine.RemoteManifest manifest : manifests) {
                        modules.put(manifest.moduleId);
                    }
                    // Journal for this restore. Its modules list is what will be installed,
                    // "dataApplied" starts false, and previousRestoredAt keeps the last
                    // restored_at value, or 0 if no restore was ever recorded.
                    pending = new JSONObject()
                            .put("account", "local-backup")
                            .put("targetId", "local-backup")
                            .put("targetGeneration", 0)
                            .put("backup", before)
                            .put("modules", true)
                            .put("dataApplied", false)
                            .put("replacementModuleIds", modules)
                            .put("recoveryId", UUID.randomUUID().toString())
                            .put("localRestore", true)
                            .put("previousRestoredAt", context.getSharedPreferences(
                                    "bible-backups", Context.MODE_PRIVATE)
                                    .getLong("restored_at", 0L));
                } catch (JSONException error) {
                    throw new IOException(error);
                }
                File pendingFile = new File(BibleSyncSnapshot.directory(context), "pending.json");
                // The journal is on disk before any module file is removed or overwritten, so an
                // interruption from here on finds a record to recover from.
                BibleSyncSnapshot.write(pendingFile, pending);
                File recovery = BibleSyncSnapshot.moduleRecovery(context, pending);
                boolean committed = false;
                try {
                    Set<String> restoredIds = new HashSet<>();
                    for (BibleModuleSyncEngine.RemoteManifest manifest : manifests) {
                        restoredIds.add(manifest.moduleId);
                        File target = services.files().file(manifest.moduleId);
                        // The copy is skipped when the installed file already has the expected
                        // SHA-256, so identical modules are not rewritten. A missing file or a
                        // different hash replaces it through AuthoritativeModules.remove, passing
                        // the recovery location from the journal.
                        if (!target.isFile() || !manifest.sha256.equals(
                                BibleModuleSyncEngine.hashFile(target, null).sha256)) {
                            AuthoritativeModules.remove(services, manifest.moduleId, recovery);
                            Files.copy(new File(finalExtractDirectory, manifest.moduleId + ".sqlite3").toPath(),
                                    target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            // Files.copy does not flush to storage, so the copied file is reopened
                            // and synced before the catalog refers to it.
                            try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                                file.getFD().sync();
                            }
                        }
                        // Only the active flag comes from the backup's own module entry; every
                        // other descriptor field comes from the validated manifest.
                        JSONObject saved = findModule(data.optJSONArray("modules"), manifest.moduleId);
                        services.catalog().register(new ModuleDescriptor(
                                manifest.moduleId, manifest.abbreviation, manifest.type,
                                manifest.originalFilename, manifest.sha256, manifest.metadata,
                                saved.optBoolean("active")));
                    }
                    // Installed modules absent from the backup are removed, so the catalog ends up
                    // matching the backup exactly. Example: installed A, B, C and backup A, C
                    // removes B.
                    for (ModuleDescriptor module : services.catalog().list()) {
                        if (!restoredIds.contains(module.getId())) {
                            AuthoritativeModules.remove(services, module.getId(), recovery);
                        }
                    }
                    // The journal records that data is being applied before applyData runs, so
                    // recovery can tell how far the restore got.
                    pending.put("dataApplied", true);
                    BibleSyncSnapshot.write(pendingFile, pending);
                    BibleSyncSnapshot.applyData(context, services, data, BibleSyncSelection.all());
                    new BibleSyncConfig(context).noteUserActivity();
                    // commit() writes synchronously and returns false on failure, which makes a
                    // failed timestamp write abort the restore before the commit point.
                    if (!context.getSharedPreferences("bible-backups", Context.MODE_PRIVATE).edit()
                            .putLong("restored_at", System.currentTimeMillis())
                            .commit()) {
                        throw new IOException(AppText.get(R.string.ui_impossible_denregistrer_la_fin_de_la_restauration_bf9b93c));
                    }
                    // Marks the commit point: from here a failure is not rolled back.
                    pending.put("localBackupCommitted", true);
                    BibleSyncSnapshot.write(pendingFile, pending);
                    committed = true;
                    try {
                        // Finalizing the journal after commit is best effort; a failure is only
                        // logged, because the restore itself is already complete.
                        BibleSyncSnapshot.finish(context, pending);
                    } catch (IOException error) {
                        Log.w("BibleBackupRestore",
                                "Committed backup journal finalization needs recovery", error);
                    }
                    return null;
                } catch (IOException | RuntimeException | JSONException error) {
                    // Once the journal is committed, finalization is resumed later instead of rolled back.
                    if (committed) {
                        throw new IOException(AppText.get(R.string.ui_la_sauvegarde_a_ete_restauree_sa_finalisation_sera_reprise_2476d56),
                                error);
                    }
                    try {
                        // Rolls back through the journal. A failure during rollback is attached to
                        // the original error rather than replacing it.
                        BibleSyncSnapshot.recover(context, services);
                    } catch (IOException | RuntimeException recoveryError) {
                        error.addSuppressed(recoveryError);
                    }
                    throw new IOException(AppText.get(R.string.ui_la_restauration_a_echoue_letat_precedent_est_conserve_ou_a_bc1fef7),
                            error);
                }
            });
            // Reindexing runs after the snapshot block, and one module's failure does not stop the
            // others. The first failure is thrown and later ones are attached as suppressed.
            // Example: failures on X then Y throw X's error with Y suppressed.
            IOException indexFailure = null;
            for (BibleModuleSyncEngine.RemoteManifest manifest : manifests) {
                ModuleDescriptor module = services.catalog().get(manifest.moduleId);
                if (module != null && module.isActive()) {
                    String type = module.getType().name();
                    // Only active BIBLE, COMMENTARY and DICTIONARY modules get a search index
                    // rebuilt.
                    if ("BIBLE".equals(type) || "COMMENTARY".equals(type) || "DICTIONARY".equals(type)) {
                        try {
                            services.reindexAndWait(manifest.moduleId);
                        } catch (IOException error) {
                            if (indexFailure == null) {
                                indexFailure = error;
                            } else {
                                indexFailure.addSuppressed(error);
                            }
                        }
                    }
                }
            }
            if (indexFailure != null) {
                throw new IOException(AppText.get(R.string.ui_la_sauvegarde_a_ete_restauree_mais_un_index_de_recherche_n_d32f654),
                        indexFailure);
            }
        } finally {
            // Cleanup runs on every path: the module lock only if it was taken, then the worker
            // slot, then the temp directory.
            if (lockHeld) {
                BibleModuleSyncLock.release();
            }
            SyncWorker.releaseOperation();
            if (extractDirectory != null) {
                deleteTree(extractDirectory);
            }
        }
    }

    /**
     * Checks the whole zip inventory, reads and hash-checks the data JSON, then copies each module
     * into directory and checks its hash. It returns the parsed data, or throws on the first
     * problem.
     */
    private static JSONObject extract(File archive, File directory) throws IOException {
        if (!archive.isFile() || archive.length() > MAX_ARCHIVE_BYTES) {
            throw new IOException(AppText.get(R.string.ui_archive_bible_absente_ou_trop_volumineuse_f80f8eb));
        }
        try (ZipFile zip = new ZipFile(archive)) {
            Map<String, ZipEntry> entries = new HashMap<>();
            long total = 0L;
            for (Enumeration<? extends ZipEntry> all = zip.entries(); all.hasMoreElements(); ) {
                ZipEntry entry = all.nextElement();
                String name = entry.getName();
                // The bare "modules/" directory entry is tolerated; any other directory fails the
                // allow list.
                if (entry.isDirectory() && "modules/".equals(name)) {
                    continue;
                }
                // The allow list admits the two JSON names plus module files named by exactly 64
                // lowercase hex characters.
                boolean allowed = "manifest.json".equals(name)
                        || "bible-data.json".equals(name)
                        || name.matches("modules/[0-9a-f]{64}\\.sqlite3");
                // entries.put returning a non-null value means the same name appears twice, which
                // is rejected. An unknown size (-1) is also rejected, because every size check
                // below depends on the declared size.
                if (!allowed || entries.put(name, entry) != null || entry.getSize() < 0) {
                    throw new IOException(AppText.get(R.string.ui_entree_zip_invalide_167bed7) + name);
                }
                // Subtracting instead of adding avoids long overflow. With total at MAX − 10 and
                // an entry of 11 bytes, total > MAX − 11 rejects it before the sum is formed.
                if (entry.getSize() > MAX_ARCHIVE_BYTES
                        || total > MAX_ARCHIVE_BYTES - entry.getSize()) {
                    throw new IOException(AppText.get(R.string.ui_archive_bible_trop_volumineuse_1bfbe26));
                }
                total += entry.getSize();
                // entries counts both JSON files plus the modules, so 10002 leaves room for at
                // most 10000 module files.
                if (total > MAX_ARCHIVE_BYTES || entries.size() > 10002) {
                    throw new IOException(AppText.get(R.string.ui_archive_bible_trop_volumineuse_1bfbe26));
                }
            }
            // readJson throws when manifest.json is absent, because read rejects a null entry.
            JSONObject manifest = readJson(zip, entries.get("manifest.json"));
            if (!"com.ixvitor.bible.backup".equals(manifest.optString("format"))
                    || manifest.optInt("version") != 1
                    || !"bible-data.json".equals(manifest.optString("dataEntry"))) {
                throw new IOException(AppText.get(R.string.ui_format_de_sauvegarde_bible_non_pris_en_charge_573ec3f));
            }
            // The data JSON is capped at 32 MiB, and the same bytes are hashed and parsed, so what
            // is checked is exactly what gets parsed.
            byte[] dataBytes = read(zip, entries.get("bible-data.json"), 32 * 1024 * 1024);
            String dataHash = manifest.optString("dataSha256", "");
            // The hash must be 64 hex characters and is compared without regard to case; an absent
            // dataSha256 defaults to "" and fails the pattern.
            if (!dataHash.matches("[0-9a-fA-F]{64}")
                    || !dataHash.equalsIgnoreCase(SyncJson.sha256(dataBytes))) {
                throw new IOException(
                        AppText.get(R.string.ui_les_donnees_de_la_sauvegarde_sont_endommagees_ou_leur_empr_31735c9));
            }
            JSONObject data = SyncJson.parse(dataBytes);
            if (data.optInt("schemaVersion") != 2) {
                throw new IOException(AppText.get(R.string.ui_donnees_bible_invalides_963e0a6));
            }
            // Each of these sections must be present as a JSON object.
            for (String section : new String[]{
                    "personal", "progress", "readingMetrics", "workspaces", "settings", "profile"}) {
                if (data.optJSONObject(section) == null) {
                    throw new IOException(AppText.get(R.string.ui_donnees_de_sauvegarde_incompletes_fa146d1) + section);
                }
            }
            if (data.optJSONArray("myBibleProfile") == null) {
                throw new IOException(AppText.get(R.string.ui_profil_mybible_manquant_02666a6));
            }
            JSONArray dataModules = data.optJSONArray("modules");
            JSONArray manifestModules = manifest.optJSONArray("modules");
            List<BibleModuleSyncEngine.RemoteManifest> dataManifests =
                    AuthoritativeModules.validate(dataModules, false);
            // The counts must agree three ways: manifest modules, validated data modules, and zip
            // entries minus the two JSON files. This rules out unlisted module files in the zip.
            if (manifestModules == null || manifestModules.length() != dataManifests.size()
                    || entries.size() != manifestModules.length() + 2) {
                throw new IOException(AppText.get(R.string.ui_inventaire_de_sauvegarde_incomplet_d8bd22d));
            }
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < manifestModules.length(); ++index) {
                JSONObject item = manifestModules.optJSONObject(index);
                if (item == null) {
                    throw new IOException("Module de sauvegarde invalide.");
                }
                String moduleId = item.optString("moduleId");
                JSONObject dataModule = findModule(dataModules, moduleId);
                String entryName = "modules/" + moduleId + ".sqlite3";
                ZipEntry entry = entries.get(entryName);
                // Each module must be listed once, appear in the data, name its canonical entry,
                // and match the zip's declared size. Its manifest hash must also equal the data
                // hash.
                if (!seen.add(moduleId) || dataModule == null
                        || !entryName.equals(item.optString("entry"))
                        || entry == null || entry.getSize() != item.optLong("bytes", -1)
                        || !dataModule.optString("sha256").equals(item.optString("sha256"))) {
                    throw new IOException(AppText.get(R.string.ui_manifeste_du_module_incomplet_ou_incoherent_51e820d));
                }
                File targetFile = new File(directory, moduleId + ".sqlite3");
                try (InputStream input = zip.getInputStream(entry);
                     FileOutputStream output = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[65536];
                    long copied = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        copied += read;
                        // The copy stops as soon as the stream yields more than the declared size,
                        // before those extra bytes are written.
                        if (copied > entry.getSize()) {
                            throw new IOException(AppText.get(R.string.ui_taille_zip_incoherente_6c0e727));
                        }
                        output.write(buffer, 0, read);
                    }
                    // A stream shorter than the declared size is rejected as truncated.
                    if (copied != entry.getSize()) {
                        throw new IOException(AppText.get(R.string.ui_module_zip_tronque_9db9166));
                    }
                    output.getFD().sync();
                }
                // The file on disk is hashed again, which catches corruption that matching sizes
                // alone would miss.
                if (!item.optString("sha256")
                        .equals(BibleModuleSyncEngine.hashFile(targetFile, null).sha256)) {
                    throw new IOException(AppText.get(R.string.ui_module_de_sauvegarde_endommage_de7ee55));
                }
            }
            return data;
        }
    }

    /**
     * Linear search returning the first object whose moduleId matches. It returns null for a null
     * array or no match, and skips non-object items.
     */
    private static JSONObject findModule(JSONArray modules, String moduleId) {
        if (modules != null) {
            for (int index = 0; index < modules.length(); ++index) {
                JSONObject item = modules.optJSONObject(index);
                if (item != null && moduleId.equals(item.optString("moduleId"))) {
                    return item;
                }
            }
        }
        return null;
    }

    private static JSONObject readJson(ZipFile zip, ZipEntry entry) throws IOException {
        return SyncJson.parse(read(zip, entry, 32 * 1024 * 1024));
    }

    /**
     * The declared size is checked up front, and the limit is also passed to SyncJson.read for the
     * actual stream.
     */
    private static byte[] read(ZipFile zip, ZipEntry entry, int limit) throws IOException {
        if (entry == null || entry.getSize() > limit) {
            throw new IOException(AppText.get(R.string.ui_donnees_zip_manquantes_ou_trop_volumineuses_c9bc221));
        }
        return SyncJson.read(zip.getInputStream(entry), limit);
    }

    /**
     * Recursive, best-effort removal: failed deletes are ignored, and a null listing (not a
     * directory, or unreadable) falls through to deleting the path itself.
     */
    private static void deleteTree(File directory) {
        File[] entries = directory.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    deleteTree(entry);
                } else {
                    entry.delete();
                }
            }
        }
        directory.delete();
    }
}
