/*
 * Mirrors the device's installed Bible modules into a "modules" subfolder of a Drive folder and
 * installs modules found there that are missing on the device. sync checks the config and waits
 * for the repository executor, then takes the module lock. It lists Drive into RemoteFiles, where
 * binaries and parsed manifests are keyed by a 64-character hex module id. The first pass uploads
 * each local module, binary first and then its manifest. The second pass downloads every remote
 * module that has no identical local copy, verifies it, imports it through ModuleImporter and
 * registers it in the catalog. Every file is identified by SHA-256 plus MD5, and module binaries
 * are capped at 2 GiB.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.ModuleFiles;
import com.ixvitor.bible.bible.data.SqliteModuleCatalog;
import com.ixvitor.bible.bible.format.ModuleId;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.importer.CollisionPolicy;
import com.ixvitor.bible.bible.importer.ImportProgress;
import com.ixvitor.bible.bible.importer.ImportReport;
import com.ixvitor.bible.bible.importer.ImportSession;
import com.ixvitor.bible.bible.importer.ModuleImporter;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Synchronizes original Bible modules in a portable, identity-first folder. */
public final class BibleModuleSyncEngine {
    /**
     * Drive names are FILE_PREFIX + module id + suffix, so "module-<id>.sqlite3" holds the
     * original binary and "module-<id>.json" its manifest; readRemoteFiles strips the same
     * constants to recover the id.
     */
    private static final String BINARY_SUFFIX = ".sqlite3";
    private static final String FILE_PREFIX = "module-";
    /**
     * Name of the subfolder that ensureFolder looks up or creates under the folder.
     */
    private static final String FOLDER_NAME = "modules";
    private static final String MANIFEST_SUFFIX = ".json";

    /**
     * 512 KiB (524288 bytes); a manifest is rejected above this both by its listed size and while
     * it is being streamed.
     */
    private static final long MAX_MANIFEST_BYTES = 512L * 1024L;
    /**
     * Chunk size for hashing and downloading, and so how often cancellation is checked.
     */
    private static final int BUFFER_SIZE = 32 * 1024;

    private BibleModuleSyncEngine() {
    }

    /**
     * Does nothing when module sync is off in BibleSyncConfig, and throws BusyException when the
     * module lock is already held. Progress uses completed/total across both passes: 3 local
     * modules and 2 remote manifests give a total of 5, and a module present on both sides is
     * counted once in each pass.
     */
    public static void sync(
            Context context,
            DriveClient client,
            String folderId,
            ImportProgress progress,
            CancellationSignal signal
    ) throws IOException {
        if (!new BibleSyncConfig(context).syncModules()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        BibleServices services = BibleServices.get(appContext);
        // This runs before the lock is taken, so a timeout or failure while waiting never leaves
        // the lock held; it also makes modules queued for registration appear in the catalog
        // listing below.
        awaitLibraryInitialization(services);
        // Non-blocking: a second concurrent sync fails at once instead of waiting.
        if (!BibleModuleSyncLock.tryAcquire()) {
            throw new BusyException();
        }
        try {
            ModuleFiles files = services.files();
            List<ModuleDescriptor> localModules = services.catalog().list();
            String modulesFolderId = ensureFolder(client, folderId);
            RemoteFiles remote = readRemoteFiles(client, modulesFolderId);
            int completed = 0;
            int total = localModules.size() + remote.manifests.size();
            for (ModuleDescriptor local : localModules) {
                checkCancelled(signal);
                File file = files.file(local.getId());
                // A module whose local file is gone is tolerated only when Drive has both its
                // manifest and binary; the second pass then finds no local file for that manifest
                // and reinstalls it from Drive.
                if (!file.isFile()) {
                    if (remote.manifests.containsKey(local.getId()) && remote.binaries.containsKey(local.getId())) {
                        completed++;
                        continue;
                    }
                    throw new IOException(AppText.get(R.string.ui_le_fichier_local_du_module_c9498c1) + local.getAbbreviation() + AppText.get(R.string.ui_est_absent_de_cet_appareil_et_de_drive_d78cbc3));
                }
                // The file is rehashed and checked against its catalog identity before upload, so
                // bytes changed on disk are never uploaded under the old id.
                FileHash hash = hashFile(file, signal);
                requireIdentity(local, hash.sha256);
                ensureRemoteModule(client, modulesFolderId, remote, local, file, hash,
                        progress, completed, total, signal);
                completed++;
            }
            // remote was listed before the first pass, so manifests uploaded there are not
            // revisited; manifests that were already on Drive for local modules are skipped by
            // hasIdenticalLocalContent.
            for (RemoteManifest manifest : remote.manifests.values()) {
                checkCancelled(signal);
                if (hasIdenticalLocalContent(services, files, manifest, signal)) {
                    completed++;
                    continue;
                }
                DriveItem binary = remote.binaries.get(manifest.moduleId);
                // A manifest without its binary aborts the whole sync rather than skipping that
                // module.
                if (binary == null) {
                    throw new IOException(AppText.get(R.string.ui_le_module_8a6b0fa) + manifest.abbreviation + AppText.get(R.string.ui_est_incomplet_dans_bibl_sync_modules_b1376db));
                }
                // 2 GiB limit checked against the size Drive reports; download checks it again
                // against the bytes actually received.
                if (binary.size > 2147483648L) {
                    throw new IOException(AppText.get(R.string.ui_le_module_8a6b0fa) + manifest.abbreviation + AppText.get(R.string.ui_depasse_la_taille_autorisee_1a3cdd7));
                }
                installRemoteModule(appContext, client, services.importer(), services.catalog(), manifest, binary,
                        progress, completed, total, signal);
                completed++;
            }
        } finally {
            // Runs on every exit path, including cancellation and errors, and only after
            // tryAcquire has succeeded.
            BibleModuleSyncLock.release();
        }
    }

    /**
     * Waits until the work already queued on the repository executor has run,
     * so that every local module is visible before synchronization begins.
     */
    static void awaitLibraryInitialization(BibleServices services) throws IOException {
        try {
            // The empty task's completion is awaited for at most two minutes; a timeout, a
            // rejected submission or an execution failure all reach the generic catch below.
            services.repositoryExecutor().submit(() -> {
            }).get(2, TimeUnit.MINUTES);
        } catch (InterruptedException error) {
            // Restores the interrupt flag so that callers, and checkCancelled in later code, still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(AppText.get(R.string.ui_la_preparation_de_la_bibliotheque_bible_a_ete_interrompue_c7d5c91), error);
        } catch (Exception error) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_la_bibliotheque_de_modules_641ab3c), error);
        }
    }

    /**
     * Returns the first child that is a folder named "modules" and creates one only when none
     * exists; with several such folders, listing order decides which is used.
     */
    private static String ensureFolder(DriveClient client, String parentId) throws IOException {
        for (DriveItem child : client.listChildren(parentId)) {
            if (FOLDER_NAME.equals(child.name) && child.isFolder()) {
                return child.id;
            }
        }
        return client.createFolder(FOLDER_NAME, parentId).id;
    }

    /**
     * Keeps only files named module-<id>.sqlite3 or module-<id>.json whose id is 64 lowercase hex
     * characters, and silently ignores everything else. Because every matching manifest is
     * downloaded and parsed here, one invalid manifest fails the whole sync. A duplicate name
     * overwrites the earlier map entry.
     */
    private static RemoteFiles readRemoteFiles(DriveClient client, String folderId) throws IOException {
        RemoteFiles remote = new RemoteFiles();
        for (DriveItem child : client.listChildren(folderId)) {
            if (child.isFolder() || child.name == null) {
                continue;
            }
            if (!child.name.startsWith(FILE_PREFIX)) {
                continue;
            }
            if (child.name.endsWith(BINARY_SUFFIX)) {
                // For "module-" + 64 hex + ".sqlite3", this keeps the characters from index 7 up
                // to the length minus 8, which is exactly the id.
                String id = child.name.substring(FILE_PREFIX.length(),
                        child.name.length() - BINARY_SUFFIX.length());
                if (isModuleId(id)) {
                    remote.binaries.put(id, child);
                }
            } else if (child.name.endsWith(MANIFEST_SUFFIX)) {
                String id = child.name.substring(FILE_PREFIX.length(),
                        child.name.length() - MANIFEST_SUFFIX.length());
                if (isModuleId(id)) {
                    // manifestFiles keeps the Drive item so that ensureRemoteModule can later
                    // replace the manifest by its file id.
                    remote.manifests.put(id, readManifest(client, child, id));
                    remote.manifestFiles.put(id, child);
                }
            }
        }
        return remote;
    }

    /**
     * The size is checked twice: the listed size is checked up front, and the streamed byte count
     * is checked as the data arrives. The second check bounds memory even when the listed size is
     * missing or does not match the content.
     */
    private static RemoteManifest readManifest(DriveClient client, DriveItem item, String expectedId)
            throws IOException {
        if (item.size > MAX_MANIFEST_BYTES) {
            throw new IOException(AppText.get(R.string.ui_le_manifeste_dun_module_est_trop_volumineux_0a4119c));
        }
        byte[] data;
        try (InputStream input = client.download(item.id);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if ((long) output.size() + read > MAX_MANIFEST_BYTES) {
                    throw new IOException(AppText.get(R.string.ui_le_manifeste_dun_module_est_trop_volumineux_0a4119c));
                }
                output.write(buffer, 0, read);
            }
            data = output.toByteArray();
        }
        try {
            // The bytes are decoded as UTF-8, and JSON syntax errors are turned into the same
            // IOException as the other manifest failures.
            return parseManifest(new JSONObject(new String(data, StandardCharsets.UTF_8)), expectedId);
        } catch (JSONException error) {
            throw new IOException(AppText.get(R.string.ui_le_manifeste_dun_module_est_invalide_83ac767), error);
        }
    }

    /**
     * Accepts only schemaVersion 1; a missing field reads as -1 and is rejected. The hash is
     * lowercased first, so uppercase hex is accepted. The identity must agree everywhere: the id
     * in the file name, abbreviation and type re-derived from originalFilename through ModuleName,
     * and ModuleId.of recomputed from abbreviation, type and hash. An unknown type name makes
     * ModuleType.valueOf throw IllegalArgumentException, which the catch turns into "invalid
     * manifest".
     */
    static RemoteManifest parseManifest(JSONObject json, String expectedId) throws IOException {
        try {
            if (json.optInt("schemaVersion", -1) != 1) {
                throw new IOException(AppText.get(R.string.ui_le_format_du_manifeste_de_module_nest_pas_pris_en_charge_1135341));
            }
            String moduleId = json.getString("moduleId");
            String abbreviation = json.getString("abbreviation");
            ModuleType type = ModuleType.valueOf(json.getString("type"));
            String originalFilename = safeOriginalFilename(json.getString("originalFilename"));
            String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
            if (!expectedId.equals(moduleId) || !isSha256(sha256)
                    || !ModuleName.parse(originalFilename).getAbbreviation().equals(abbreviation)
                    || ModuleName.parse(originalFilename).getType() != type
                    || !ModuleId.of(abbreviation, type, sha256).equals(moduleId)) {
                throw new IOException(AppText.get(R.string.ui_lidentite_du_manifeste_de_module_ne_correspond_pas_a_son_c_275f3a5));
            }
            // Metadata is optional, but every value present must be a JSON string; numbers,
            // objects and JSON null are rejected rather than converted.
            Map<String, String> metadata = new HashMap<>();
            JSONObject metadataJson = json.optJSONObject("metadata");
            if (metadataJson != null) {
                Iterator<String> keys = metadataJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = metadataJson.opt(key);
                    if (!(value instanceof String)) {
                        throw new IOException(AppText.get(R.string.ui_les_metadonnees_du_module_sont_invalides_ce007b5));
                    }
                    metadata.put(key, (String) value);
                }
            }
            return new RemoteManifest(moduleId, abbreviation, type, originalFilename, sha256, metadata);
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException(AppText.get(R.string.ui_le_manifeste_dun_module_est_invalide_83ac767), error);
        }
    }

    /**
     * The name later becomes a file name inside the cache directory, so slashes, backslashes and
     * NUL are refused, along with empty names and names over 180 characters; it must also parse as
     * a ModuleName.
     */
    private static String safeOriginalFilename(String value) throws IOException {
        if (value == null || value.isEmpty() || value.length() > 180
                || value.indexOf('/') >= 0 || value.indexOf('\\') >= 0 || value.indexOf('\0') >= 0) {
            throw new IOException(AppText.get(R.string.ui_le_nom_dorigine_du_module_est_invalide_bee136f));
        }
        try {
            ModuleName.parse(value);
        } catch (RuntimeException error) {
            throw new IOException(AppText.get(R.string.ui_le_nom_dorigine_du_module_nest_pas_pris_en_charge_37af1b1), error);
        }
        return value;
    }

    /**
     * The remote side is never overwritten silently. A manifest for the same id with a different
     * hash, or a binary whose size or MD5 differs, fails the sync. A missing binary is uploaded
     * before the manifest, so a manifest only ever appears after its binary; the reading side
     * treats a manifest without a binary as an error. If the manifest upload fails, the next sync
     * finds the binary but no manifest and uploads the manifest then.
     */
    private static void ensureRemoteModule(
            DriveClient client,
            String folderId,
            RemoteFiles remote,
            ModuleDescriptor local,
            File file,
            FileHash hash,
            ImportProgress progress,
            int completed,
            int total,
            CancellationSignal signal
    ) throws IOException {
        String id = local.getId();
        RemoteManifest manifest = remote.manifests.get(id);
        if (manifest != null && !manifest.sha256.equals(hash.sha256)) {
            throw new IOException(AppText.get(R.string.ui_une_autre_version_du_module_f1a232a) + local.getAbbreviation() + AppText.get(R.string.ui_existe_deja_dans_drive_19afa5f));
        }
        DriveItem binary = remote.binaries.get(id);
        if (binary == null) {
            progress.onProgress("module-upload", 0L, hash.bytes,
                    local.getOriginalFilename());
            try (InputStream input = new FileInputStream(file)) {
                // The third argument is null to create a new file, whereas the replacement branch
                // below passes the existing manifest's file id; the local size and MD5 are
                // supplied with the upload.
                client.upload(folderId, binaryName(id), null, input, hash.bytes, hash.md5,
                        "application/vnd.sqlite3",
                        (sent, total2) -> progress.onProgress(
                                "module-upload", sent, total2,
                                local.getOriginalFilename()));
            }
        } else if (binary.size != hash.bytes || binary.md5 == null
                || !binary.md5.equalsIgnoreCase(hash.md5)) {
            throw new IOException(AppText.get(R.string.ui_le_fichier_distant_du_module_deb9fe9) + local.getAbbreviation() + AppText.get(R.string.ui_ne_correspond_plus_a_son_identite_21b7238));
        }
        // The manifest is built from the local descriptor, so when the two differ, the local
        // abbreviation, file name and metadata replace what was on Drive.
        byte[] manifestBytes = encodeManifest(local, hash.sha256);
        if (manifest == null) {
            client.upload(folderId, manifestName(id), null,
                    new ByteArrayInputStream(manifestBytes), manifestBytes.length, null,
                    "application/json; charset=UTF-8");
        } else if (!manifest.matches(local)) {
            // The binary already matches; only the existing manifest is replaced.
            DriveItem existingManifest = remote.manifestFiles.get(id);
            if (existingManifest == null) {
                throw new IOException(AppText.get(R.string.ui_le_manifeste_du_module_1e36bb3) + local.getAbbreviation() + " a disparu de Drive.");
            }
            client.upload(folderId, manifestName(id), existingManifest.id,
                    new ByteArrayInputStream(manifestBytes), manifestBytes.length, null,
                    "application/json; charset=UTF-8");
        }
        // Reports full completion even when nothing was uploaded, so modules that were skipped
        // still finish their progress; cancellation is only noticed after this module is complete
        // on Drive.
        progress.onProgress("module-upload", hash.bytes, hash.bytes,
                local.getOriginalFilename());
        checkCancelled(signal);
    }

    /**
     * Writes exactly the fields parseManifest reads, at schemaVersion 1, so parsing the result
     * with the descriptor's id succeeds whenever the descriptor's identity is consistent; sha256
     * is the freshly computed hash, not the catalog value.
     */
    static byte[] encodeManifest(ModuleDescriptor descriptor, String sha256) throws IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("schemaVersion", 1);
            json.put("moduleId", descriptor.getId());
            json.put("abbreviation", descriptor.getAbbreviation());
            json.put("type", descriptor.getType().name());
            json.put("originalFilename", descriptor.getOriginalFilename());
            json.put("sha256", sha256);
            JSONObject metadata = new JSONObject();
            for (Map.Entry<String, String> entry : descriptor.getMetadata().entrySet()) {
                metadata.put(entry.getKey(), entry.getValue());
            }
            json.put("metadata", metadata);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException error) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_le_manifeste_dun_module_0f36cf3), error);
        }
    }

    /**
     * Re-lists the catalog on every call. Returns true only when an entry has the same id, type
     * and source hash and its file exists and really hashes to the manifest's SHA-256. An entry
     * whose file is missing is skipped, so the caller reinstalls it; a file whose hash differs is
     * treated as an error instead of being replaced.
     */
    static boolean hasIdenticalLocalContent(BibleServices services, ModuleFiles files,
            RemoteManifest manifest, CancellationSignal signal) throws IOException {
        for (ModuleDescriptor descriptor : services.catalog().list()) {
            if (!descriptor.getId().equals(manifest.moduleId)
                    || descriptor.getType() != manifest.type
                    || !descriptor.getSourceSha256().equals(manifest.sha256)) {
                continue;
            }
            File file = files.file(descriptor.getId());
            if (!file.isFile()) {
                continue;
            }
            FileHash hash = hashFile(file, signal);
            if (!hash.sha256.equals(manifest.sha256)) {
                throw new IOException(AppText.get(R.string.ui_le_fichier_local_du_module_c9498c1) + descriptor.getAbbreviation() + AppText.get(R.string.ui_ne_correspond_plus_a_son_catalogue_c922e33));
            }
            return true;
        }
        return false;
    }

    static void installRemoteModule(
            Context context,
            DriveClient client,
            ModuleImporter importer,
            SqliteModuleCatalog catalog,
            RemoteManifest manifest,
            DriveItem binary,
            ImportProgress progress,
            int completed,
            int total,
            CancellationSignal signal
    ) throws IOException {
        // The downloaded original goes to a fixed per-module directory in the cache.
        File syncRoot = new File(context.getCacheDir(), "bible-module-sync");
        // The download lives at cacheDir/bible-module-sync/<moduleId>/<originalFilename>, with a
        // ".part" sibling used while it is being written.
        File directory = new File(syncRoot, manifest.moduleId);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_le_telechargement_du_module_aaa4547));
        }
        File rootPath = syncRoot.getCanonicalFile();
        File directoryPath = directory.getCanonicalFile();
        // The directory must resolve strictly below the sync root; appending the separator stops a
        // sibling such as "bible-module-sync-x" from passing the prefix test.
        if (!directoryPath.getPath().startsWith(rootPath.getPath() + File.separator)) {
            throw new IOException(AppText.get(R.string.ui_le_chemin_de_telechargement_du_module_est_invalide_bf26fe8));
        }
        File file = new File(directoryPath, manifest.originalFilename);
        File part = new File(directoryPath, manifest.originalFilename + ".part");
        // The session id is chosen before prepare, so the finally block can still load and discard
        // a session that prepare created but never returned.
        UUID sessionId = UUID.randomUUID();
        ImportSession session = null;
        try {
            // A cached copy whose hash already matches is copied to .part instead of downloaded
            // again; either way, the final file is only ever produced by moving .part into place.
            FileHash existing = file.isFile() ? hashFile(file, signal) : null;
            FileHash hash;
            if (existing != null && manifest.sha256.equals(existing.sha256)) {
                Files.copy(file.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                hash = existing;
            } else {
                hash = download(client, binary, part, manifest, progress, signal);
            }
            // This always holds for the cached branch; for a download it compares the streamed
            // SHA-256 with the manifest.
            if (!hash.sha256.equals(manifest.sha256)) {
                throw new IOException(AppText.get(R.string.ui_le_controle_sha_256_du_module_telecharge_a_echoue_30e9f28));
            }
            // The old file is deleted first because an atomic move is not guaranteed to replace an
            // existing target; the fallback move uses REPLACE_EXISTING.
            if (file.exists() && !file.delete()) {
                throw new IOException(AppText.get(R.string.ui_impossible_de_remplacer_le_fichier_temporaire_du_module_d50184d));
            }
            try {
                Files.move(part.toPath(), file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(part.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            progress.onProgress("module-install", 0L, hash.bytes,
                    manifest.originalFilename);
            // The prepared session must contain exactly one supported item whose module id and
            // SHA-256 equal the manifest's; anything else aborts before commit.
            session = importer.prepare(Uri.fromFile(file), sessionId.toString(), progress, signal);
            if (session.getItems().size() != 1 || !session.getItems().get(0).isSupported()
                    || !manifest.moduleId.equals(session.getItems().get(0).getModuleId())
                    || !manifest.sha256.equals(session.getItems().get(0).getSha256())) {
                throw new IOException(AppText.get(R.string.ui_le_module_telecharge_ne_correspond_pas_a_son_manifeste_93267b2));
            }
            // Any status other than COMPLETED fails with the report's own message, or with a
            // generic text when the report has none.
            ImportReport report = importer.commit(session, CollisionPolicy.KEEP_BOTH, progress, signal);
            if (report.getStatus() != ImportReport.Status.COMPLETED) {
                throw new IOException(report.getMessage() == null
                        ? AppText.get(R.string.ui_linstallation_du_module_est_incomplete_fa31833)
                        : report.getMessage());
            }
            // The catalog entry is built entirely from manifest fields, so a later sync finds that
            // matches() holds and leaves the remote manifest alone.
            catalog.register(new ModuleDescriptor(manifest.moduleId, manifest.abbreviation,
                    manifest.type, manifest.originalFilename, manifest.sha256,
                    manifest.metadata, true));
            progress.onProgress("module-install", hash.bytes, hash.bytes,
                    manifest.originalFilename);
        } finally {
            // Cleanup runs whatever the outcome. The session is discarded even after a successful
            // commit, and errors from loadSession or discard are swallowed so they never hide the
            // original exception.
            if (session == null) {
                try {
                    session = importer.loadSession(sessionId.toString());
                } catch (IOException ignored) {
                }
            }
            if (session != null) {
                try {
                    importer.discard(session);
                } catch (IOException ignored) {
                }
            }
            // deleteOnExit is a fallback used only when the file could not be deleted now but
            // still exists.
            if (!part.delete() && part.exists()) {
                part.deleteOnExit();
            }
            // The temporary download is removed whatever the outcome.
            if (!file.delete() && file.exists()) {
                file.deleteOnExit();
            }
            // File.delete only removes empty directories and the results are ignored, so a
            // directory still holding a leftover file, or another module's folder, stays behind.
            directory.delete();
            syncRoot.delete();
        }
    }

    /**
     * Streams into target, truncating any earlier content, and computes SHA-256 and MD5 in the
     * same pass. Cancellation is checked for every 32 KiB chunk. The data is flushed to disk with
     * fsync before the stream closes. The byte count is compared only when Drive gave a size (-1
     * skips that check), and MD5 only when Drive supplied one, ignoring case.
     */
    static FileHash download(DriveClient client, DriveItem source, File target,
                             RemoteManifest manifest, ImportProgress progress,
                             CancellationSignal signal) throws IOException {
        MessageDigest sha256 = digest("SHA-256");
        MessageDigest md5 = digest("MD5");
        long copied = 0L;
        progress.onProgress("module-download", 0L, source.size,
                manifest.originalFilename);
        try (InputStream input = client.download(source.id);
             FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled(signal);
                // addExact turns a long overflow into an ArithmeticException, which the catch
                // below reports as an invalid size; the 2 GiB limit applies to the bytes actually
                // received.
                copied = Math.addExact(copied, read);
                if (copied > 2147483648L) {
                    throw new IOException(AppText.get(R.string.ui_le_module_telecharge_depasse_la_taille_autorisee_3ff1254));
                }
                sha256.update(buffer, 0, read);
                md5.update(buffer, 0, read);
                output.write(buffer, 0, read);
                progress.onProgress("module-download", copied, source.size,
                        manifest.originalFilename);
            }
            output.getFD().sync();
        } catch (ArithmeticException error) {
            throw new IOException(AppText.get(R.string.ui_la_taille_du_module_est_invalide_cf8e33a), error);
        }
        if (source.size >= 0L && copied != source.size) {
            throw new IOException(AppText.get(R.string.ui_le_telechargement_du_module_est_incomplet_cd1bc6b));
        }
        String md5Hex = hex(md5.digest());
        if (source.md5 != null && !source.md5.isEmpty()
                && !source.md5.equalsIgnoreCase(md5Hex)) {
            throw new IOException(AppText.get(R.string.ui_le_controle_du_fichier_distant_du_module_a_echoue_211c0c6));
        }
        return new FileHash(hex(sha256.digest()), md5Hex, copied);
    }

    /**
     * Returns lowercase hex SHA-256, MD5 and the byte count. The 2 GiB limit is checked again
     * while reading, because the file can grow after length() was read.
     */
    static FileHash hashFile(File file, CancellationSignal signal) throws IOException {
        // Reject an oversized file before reading it.
        if (file.length() > 2147483648L) {
            throw new IOException(AppText.get(R.string.ui_un_module_depasse_la_taille_autorisee_cedf381));
        }
        MessageDigest sha256 = digest("SHA-256");
        MessageDigest md5 = digest("MD5");
        long bytes = 0L;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled(signal);
                bytes = Math.addExact(bytes, read);
                if (bytes > 2147483648L) {
                    throw new IOException(AppText.get(R.string.ui_un_module_depasse_la_taille_autorisee_cedf381));
                }
                sha256.update(buffer, 0, read);
                md5.update(buffer, 0, read);
            }
        } catch (ArithmeticException error) {
            throw new IOException(AppText.get(R.string.ui_la_taille_du_module_est_invalide_cf8e33a), error);
        }
        return new FileHash(hex(sha256.digest()), hex(md5.digest()), bytes);
    }

    /**
     * The computed hash must equal the catalog's source hash, and the id recomputed from
     * abbreviation, type and hash must equal the catalog id; an IllegalArgumentException from
     * ModuleId.of is reported as an invalid identity.
     */
    private static void requireIdentity(ModuleDescriptor descriptor, String sha256) throws IOException {
        try {
            if (!sha256.equals(descriptor.getSourceSha256())
                    || !ModuleId.of(descriptor.getAbbreviation(), descriptor.getType(), sha256)
                    .equals(descriptor.getId())) {
                throw new IOException(AppText.get(R.string.ui_le_fichier_du_module_bab3775) + descriptor.getAbbreviation() + AppText.get(R.string.ui_ne_correspond_pas_a_son_identite_0075609));
            }
        } catch (IllegalArgumentException error) {
            throw new IOException(AppText.get(R.string.ui_lidentite_du_module_est_invalide_534a8e7), error);
        }
    }

    /**
     * Java requires every platform to provide MD5 and SHA-256, so a missing algorithm is treated
     * as an AssertionError rather than an IOException.
     */
    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Two lowercase digits per byte; masking with 0xff turns a byte of -1 into 255, giving "ff". A
     * 32-byte SHA-256 digest becomes 64 characters, which is what isSha256 expects.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    /**
     * Exactly 64 lowercase hex characters; uppercase letters and any other length are rejected.
     */
    private static boolean isModuleId(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * For example "module-" + 64 hex + ".sqlite3", the same form that readRemoteFiles parses.
     */
    private static String binaryName(String moduleId) {
        return FILE_PREFIX + moduleId + BINARY_SUFFIX;
    }

    private static String manifestName(String moduleId) {
        return FILE_PREFIX + moduleId + MANIFEST_SUFFIX;
    }

    /**
     * Both thread interruption and the signal count as cancellation, and the signal may be null;
     * isInterrupted leaves the interrupt flag set.
     */
    private static void checkCancelled(CancellationSignal signal) throws IOException {
        if (Thread.currentThread().isInterrupted() || (signal != null && signal.isCanceled())) {
            throw new IOException(AppText.get(R.string.ui_la_synchronisation_des_modules_a_ete_interrompue_d5474f1));
        }
    }

    /**
     * A separate type lets callers tell lock contention apart from other I/O failures.
     */
    public static final class BusyException extends IOException {
        public BusyException() {
            super(AppText.get(R.string.ui_une_installation_de_module_est_deja_en_cours_26af568));
        }
    }

    /**
     * All three maps are keyed by module id: parsed manifests, the manifests' Drive items needed
     * to replace them, and the binaries.
     */
    private static final class RemoteFiles {
        final Map<String, DriveItem> binaries = new HashMap<>();
        final Map<String, RemoteManifest> manifests = new HashMap<>();
        final Map<String, DriveItem> manifestFiles = new HashMap<>();
    }

    /**
     * Built only by parseManifest after its identity checks; metadata is copied into an
     * unmodifiable map, so later changes to the caller's map are not seen.
     */
    static final class RemoteManifest {
        final String moduleId;
        final String abbreviation;
        final ModuleType type;
        final String originalFilename;
        final String sha256;
        final Map<String, String> metadata;

        RemoteManifest(String moduleId, String abbreviation, ModuleType type,
                       String originalFilename, String sha256, Map<String, String> metadata) {
            this.moduleId = moduleId;
            this.abbreviation = abbreviation;
            this.type = type;
            this.originalFilename = originalFilename;
            this.sha256 = sha256;
            this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
        }

        /**
         * Every field is compared, metadata included; any difference makes ensureRemoteModule
         * replace the remote manifest.
         */
        boolean matches(ModuleDescriptor descriptor) {
            return moduleId.equals(descriptor.getId())
                    && abbreviation.equals(descriptor.getAbbreviation())
                    && type == descriptor.getType()
                    && originalFilename.equals(descriptor.getOriginalFilename())
                    && sha256.equals(descriptor.getSourceSha256())
                    && metadata.equals(descriptor.getMetadata());
        }
    }

    /**
     * sha256 is checked against module identities, while md5 and bytes are checked against the MD5
     * and size that Drive reports.
     */
    static final class FileHash {
        final String sha256;
        final String md5;
        final long bytes;

        FileHash(String sha256, String md5, long bytes) {
            this.sha256 = sha256;
            this.md5 = md5;
            this.bytes = bytes;
        }
    }
}
