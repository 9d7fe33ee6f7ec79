/*
 * Mirrors the installed module library to and from a Drive folder. capture turns each catalog
 * entry into a JSON manifest row with its active flag, and publish adds the Drive file id, size
 * and MD5 of each uploaded binary. Restoring is split in two: prepare validates remote rows and
 * downloads and hash-checks each module whose local file differs, then apply reinstalls those,
 * re-registers every row and removes unlisted local modules. Removed files go into a recovery
 * directory, from which rollback rebuilds the library described by earlier captured rows.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.os.CancellationSignal;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.LibraryDatabase;
import com.ixvitor.bible.bible.data.SearchIndexer;
import com.ixvitor.bible.bible.importer.ImportProgress;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AuthoritativeModules {
    /**
     * Carries prepare's verified results into apply, so all downloads and checks finish before any
     * local module is touched. missing holds indices into rows and manifests, which share one
     * order; binaries maps a module id to its Drive item only for modules that had to be fetched.
     */
    static final class RestorePlan {
        final JSONArray rows;
        final List<BibleModuleSyncEngine.RemoteManifest> manifests;
        final Set<String> desired;
        final List<Integer> missing;
        final Map<String, DriveItem> binaries;
        RestorePlan(JSONArray rows,
                    List<BibleModuleSyncEngine.RemoteManifest> manifests,
                    Set<String> desired, List<Integer> missing,
                    Map<String, DriveItem> binaries) {
            this.rows = rows;
            this.manifests = manifests;
            this.desired = desired;
            this.missing = missing;
            this.binaries = binaries;
        }
    }
    /**
     * Builds one row per catalog module from its encoded manifest and catalog SHA-256, plus the
     * active flag; no Drive fields are added, which is why these rows pass validate only with
     * requireBinary false.
     */
    static JSONArray capture(BibleServices services) throws IOException {
        JSONArray rows = new JSONArray();
        for (ModuleDescriptor module : services.catalog().list())
            try {
                JSONObject row = SyncJson.parse(
                        BibleModuleSyncEngine.encodeManifest(module,
                                module.getSourceSha256()));
                row.put("active", module.isActive());
                rows.put(row);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        return rows;
    }

    /**
     * Returns the captured rows enriched with fileId, bytes and md5 for each module, uploading
     * binaries not yet present. Fails on the first module whose file is missing, whose hash no
     * longer matches the catalog, or whose remote copy differs in size or MD5.
     */
    static JSONArray publish(BibleServices services, DriveClient client,
                             String bibleFolderId,
                             ImportProgress progress,
                             CancellationSignal cancellation) throws IOException {
        JSONArray rows = capture(services);
        String moduleFolder = null;
        // Reuses the first child folder named modules and creates one only when none exists.
        for (DriveItem item : client.listChildren(bibleFolderId))
            if (item.isFolder() && "modules".equals(item.name)) {
                moduleFolder = item.id;
                break;
            }
        if (moduleFolder == null)
            moduleFolder = client.createFolder("modules",
                    bibleFolderId).id;
        // Keep the oldest upload for each module file name.
        Map<String, DriveItem> uploads = new HashMap<>();
        for (DriveItem item : client.listChildren(moduleFolder)) {
            // Only non-folder items named module-*.sqlite3 are considered; e.g. two such files
            // created at 100 and 200 leave the one created at 100 in the map.
            if (item.isFolder()
                    || !item.name.startsWith("module-")
                    || !item.name.endsWith(".sqlite3")) continue;
            DriveItem previous = uploads.get(item.name);
            if (previous == null || item.createdMillis < previous.createdMillis)
                uploads.put(item.name, item);
        }
        for (int i = 0; i < rows.length(); i++) {
            check(cancellation);
            JSONObject row = rows.optJSONObject(i);
            String id = row.optString("moduleId");
            File binary = services.files().file(id);
            if (!binary.isFile())
                throw new IOException(AppText.get(R.string.ui_le_fichier_du_module_bab3775)
                        + row.optString("abbreviation")
                        + AppText.get(R.string.ui_est_absent_reinstallez_le_avant_de_publier_votre_bibliothe_033ea0e));
            BibleModuleSyncEngine.FileHash source =
                    BibleModuleSyncEngine.hashFile(binary, cancellation);
            // The file is rehashed rather than trusting the catalog, so a file altered on disk
            // after import is refused instead of published.
            if (!source.sha256.equals(row.optString("sha256")))
                throw new IOException(AppText.get(R.string.ui_le_module_8a6b0fa)
                        + row.optString("abbreviation")
                        + AppText.get(R.string.ui_est_endommage_03118e1));
            String name = "module-" + id
                    + ".sqlite3";
            DriveItem remote = uploads.get(name);
            // Uploads only when no file of this name exists, and records the new item so later
            // rows with the same name reuse it.
            if (remote == null) {
                progress.onProgress("module-upload", 0, source.bytes,
                        row.optString("originalFilename"));
                remote = client.uploadFile(moduleFolder, name, null, binary,
                        source.bytes, source.md5, "application/vnd.sqlite3",
                        (done, total) -> progress.onProgress("module-upload", done, total,
                                row.optString("originalFilename")));
                uploads.put(name, remote);
            }
            // Both reused and fresh uploads must match the local byte count and MD5, compared
            // case-insensitively; a remote item without MD5 is compared as an empty string.
            if (remote.size != source.bytes
                    || !source.md5.equalsIgnoreCase(remote.md5 == null ? "" : remote.md5))
                throw new IOException(AppText.get(R.string.ui_le_module_dans_drive_ne_correspond_pas_a_son_empreinte_30ccba2));
            try {
                row.put("fileId", remote.id).put("bytes", source.bytes)
                        .put("md5", source.md5);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
        return rows;
    }

    /**
     * Parses rows into manifests in the same order, rejecting null input, more than 10000 rows, a
     * non-boolean active value and duplicate module ids. With requireBinary each row also needs a
     * non-empty fileId, non-negative bytes (an absent value defaults to -1 and fails) and a
     * 32-character hex md5.
     */
    static List<BibleModuleSyncEngine.RemoteManifest> validate(
            JSONArray rows, boolean requireBinary) throws IOException {
        if (rows == null || rows.length() > 10000)
            throw new IOException(AppText.get(R.string.ui_la_liste_des_modules_bible_est_invalide_92461d6));
        ArrayList<BibleModuleSyncEngine.RemoteManifest> manifests = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !(row.opt("active") instanceof Boolean))
                throw new IOException(AppText.get(R.string.ui_etat_de_module_invalide_2e4b947));
            BibleModuleSyncEngine.RemoteManifest manifest =
                    BibleModuleSyncEngine.parseManifest(row,
                            row.optString("moduleId"));
            if (!seen.add(manifest.moduleId))
                throw new IOException(AppText.get(R.string.ui_module_duplique_dans_le_statut_drive_77aeffb));
            if (requireBinary && (row.optString("fileId").isEmpty()
                    || row.optLong("bytes", -1) < 0
                    || !row.optString("md5").matches("[0-9a-fA-F]{32}")))
                throw new IOException(AppText.get(R.string.ui_le_manifeste_drive_dun_module_est_incomplet_1a702ae));
            manifests.add(manifest);
        }
        return manifests;
    }

    /**
     * Performs every network and hashing step of a restore before anything local changes and stops
     * at the first mismatch. Modules whose local file already hashes to the manifest SHA-256 are
     * only added to desired and skipped.
     */
    static RestorePlan prepare(Context context, BibleServices services,
                               DriveClient client, JSONArray rows,
                               ImportProgress progress,
                               CancellationSignal cancellation) throws IOException {
        List<BibleModuleSyncEngine.RemoteManifest> manifests = validate(rows, true);
        Set<String> desired = new HashSet<>();
        List<Integer> missing = new ArrayList<>();
        Map<String, DriveItem> binaries = new HashMap<>();
        for (int i = 0; i < manifests.size(); i++) {
            check(cancellation);
            BibleModuleSyncEngine.RemoteManifest manifest = manifests.get(i);
            desired.add(manifest.moduleId);
            JSONObject row = rows.optJSONObject(i);
            File local = services.files().file(manifest.moduleId);
            if (local.isFile() && manifest.sha256.equals(
                    BibleModuleSyncEngine.hashFile(local, cancellation).sha256))
                continue;
            // The Drive item is re-read by id and must still match the size and MD5 recorded at
            // publish time; otherwise the module has changed in Drive and the restore stops.
            DriveItem remote = client.readItem(row.optString("fileId"));
            if (remote.isFolder() || remote.size != row.optLong("bytes")
                    || !row.optString("md5").equalsIgnoreCase(
                    remote.md5 == null ? "" : remote.md5))
                throw new IOException(AppText.get(R.string.ui_le_module_8a6b0fa)
                        + manifest.abbreviation
                        + AppText.get(R.string.ui_a_change_dans_drive_f4967c8));
            binaries.put(manifest.moduleId, remote);
            File cacheRoot = new File(context.getCacheDir(),
                    "bible-module-sync/" + manifest.moduleId);
            if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs())
                throw new IOException(AppText.get(R.string.ui_dossier_temporaire_des_modules_inaccessible_7c4bd3a));
            File cached = new File(cacheRoot, manifest.originalFilename);
            // A cached file whose hash already matches is reused, so a repeated restore need not
            // download that module again; otherwise it is downloaded into the module's own cache
            // folder.
            BibleModuleSyncEngine.FileHash verified = cached.isFile()
                    ? BibleModuleSyncEngine.hashFile(cached, cancellation) : null;
            if (verified == null || !manifest.sha256.equals(verified.sha256))
                verified = BibleModuleSyncEngine.download(client, remote, cached, manifest,
                        progress, cancellation);
            if (!manifest.sha256.equals(verified.sha256))
                throw new IOException(AppText.get(R.string.ui_le_controle_sha_256_du_module_telecharge_a_echoue_30e9f28));
            missing.add(i);
        }
        return new RestorePlan(rows, manifests, desired, missing, binaries);
    }

    /**
     * Wraps the restore in BibleSyncActivitySignals.internal with null as the wrapped result; plan
     * must come from prepare on the same rows.
     */
    static void apply(Context context, BibleServices services, DriveClient client,
                      RestorePlan plan, File recoveryDirectory,
                      ImportProgress progress,
                      CancellationSignal cancellation) throws IOException {
        BibleSyncActivitySignals.internal(() -> {
            applyInternal(context, services, client, plan, recoveryDirectory, progress,
                    cancellation);
            return null;
        });
    }

    /**
     * Works in three passes: install missing modules, re-register every row with its active flag,
     * then remove unlisted local modules. The second pass also covers modules prepare skipped, so
     * an unchanged module still takes the remote active state.
     */
    private static void applyInternal(Context context, BibleServices services,
                               DriveClient client, RestorePlan plan,
                               File recoveryDirectory,
                               ImportProgress progress,
                               CancellationSignal cancellation) throws IOException {
        JSONArray rows = plan.rows;
        List<BibleModuleSyncEngine.RemoteManifest> manifests = plan.manifests;
        for (int index : plan.missing) {
            check(cancellation);
            BibleModuleSyncEngine.RemoteManifest manifest = manifests.get(index);
            // A registered module with a stale file is removed first, which moves its file into
            // the recovery directory before the replacement is installed.
            if (services.catalog().get(manifest.moduleId) != null)
                remove(services, manifest.moduleId, recoveryDirectory);
            BibleModuleSyncEngine.installRemoteModule(context, client, services.importer(),
                    services.catalog(), manifest, plan.binaries.get(manifest.moduleId),
                    progress, index, manifests.size(), cancellation);
        }
        for (int i = 0; i < manifests.size(); i++) {
            BibleModuleSyncEngine.RemoteManifest manifest = manifests.get(i);
            services.catalog().register(new ModuleDescriptor(manifest.moduleId,
                    manifest.abbreviation, manifest.type, manifest.originalFilename,
                    manifest.sha256, manifest.metadata,
                    rows.optJSONObject(i).optBoolean("active")));
        }
        // Unlisted modules are removed after registration so their files end up in the recovery
        // directory; cancellation is checked only when a removal is about to happen.
        for (ModuleDescriptor local : services.catalog().list())
            if (!plan.desired.contains(local.getId())) {
                check(cancellation);
                remove(services, local.getId(), recoveryDirectory);
            }
    }

    /**
     * Cancels indexing first, then moves the file aside, then drops search index entries and
     * finally the catalog entry. If a backup for the id already exists, the live file is deleted
     * instead, so the recovery copy stays the earliest one made in that directory.
     */
    static void remove(BibleServices services, String id,
                       File recoveryDirectory) throws IOException {
        services.cancelIndex(id);
        File source = services.files().file(id);
        File backup = new File(recoveryDirectory, id + ".sqlite3");
        if (!recoveryDirectory.isDirectory() && !recoveryDirectory.mkdirs())
            throw new IOException(AppText.get(R.string.ui_dossier_de_reprise_inaccessible_132441f));
        if (source.isFile()) {
            if (!backup.exists())
                Files.move(source.toPath(), backup.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            else Files.delete(source.toPath());
        }
        new SearchIndexer(new LibraryDatabase(servicesContext(services)),
                services.modules(), services.catalog()).remove(id);
        // Catalog deletion is skipped for an unregistered id, so that case only clears the file
        // and index.
        if (services.catalog().get(id) != null) services.catalog().delete(id);
    }

    private static Context servicesContext(BibleServices services) {
        return services.context();
    }

    /**
     * Restores the library described by previousRows from files that remove saved in
     * recoveryDirectory, wrapped in the same BibleSyncActivitySignals.internal call as apply.
     */
    static void rollback(BibleServices services, JSONArray previousRows,
                         File recoveryDirectory) throws IOException {
        BibleSyncActivitySignals.internal(() -> {
            rollbackInternal(services, previousRows, recoveryDirectory);
            return null;
        });
    }

    private static void rollbackInternal(BibleServices services, JSONArray previousRows,
                                  File recoveryDirectory) throws IOException {
        // Binary fields are not required here, since rows produced by capture carry none.
        List<BibleModuleSyncEngine.RemoteManifest> manifests = validate(previousRows, false);
        Set<String> previous = new HashSet<>();
        for (BibleModuleSyncEngine.RemoteManifest manifest : manifests)
            previous.add(manifest.moduleId);
        // Modules missing from the previous rows are backed up into an extra subfolder, keeping
        // them apart from the backups restored below.
        for (ModuleDescriptor current : services.catalog().list())
            if (!previous.contains(current.getId()))
                remove(services, current.getId(), new File(recoveryDirectory, "extra"));
        for (int i = 0; i < manifests.size(); i++) {
            BibleModuleSyncEngine.RemoteManifest manifest = manifests.get(i);
            File live = services.files().file(manifest.moduleId);
            File backup = new File(recoveryDirectory,
                    manifest.moduleId + ".sqlite3");
            // A backup replaces the live file when present; with no backup the current file is
            // kept, and a file missing in both places stops the rollback.
            if (backup.isFile())
                Files.move(backup.toPath(), live.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            if (!live.isFile())
                throw new IOException(AppText.get(R.string.ui_le_fichier_de_reprise_du_module_4248f2e)
                        + manifest.abbreviation + AppText.get(R.string.ui_est_absent_f5a5f82));
            services.catalog().register(new ModuleDescriptor(manifest.moduleId,
                    manifest.abbreviation, manifest.type, manifest.originalFilename,
                    manifest.sha256, manifest.metadata,
                    previousRows.optJSONObject(i).optBoolean("active")));
        }
    }

    /**
     * Throws on thread interruption or a cancelled signal; a null signal leaves only the interrupt
     * check, and the interrupt flag is not cleared.
     */
    static void check(CancellationSignal cancellation) throws IOException {
        if (Thread.currentThread().isInterrupted()
                || cancellation != null && cancellation.isCanceled())
            throw new IOException(AppText.get(R.string.ui_la_synchronisation_bible_a_ete_interrompue_44b03eb));
    }
}
