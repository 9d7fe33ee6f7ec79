/*
 * Stores the status records of a StatusChain as small JSON files in one remote folder, and checks
 * the snapshot files those records point to. read downloads and validates a status and keeps up to
 * 256 parsed statuses. create writes a status at a preassigned id, and if the write fails it
 * compares against whatever status is already stored there. verifySnapshot checks a snapshot's
 * SHA-256 and size against the remote item; it keeps the last two verified byte arrays in memory
 * and, when a cache directory is given, recent snapshots on disk named by hash. snapshot and
 * uploadSnapshot both pass through verifySnapshot, and locate chooses the folder and initial
 * status file that a chain lives in.
 */
package com.ixvitor.bible.bible.sync;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class DriveStatusStore implements StatusChain.Store {
    /**
     * Upper bound of 32 MiB (33,554,432 bytes), applied to a snapshot's remote size, its
     * downloaded bytes, a cached file read and an upload.
     */
    static final int MAX_SNAPSHOT_BYTES = 32 * 1024 * 1024;
    final DriveClient client;
    final String folderId;
    /**
     * When empty, read accepts a status with any rootId, and create can only write generation 1,
     * because later generations take their root from this field.
     */
    final String rootId;
    private final File cacheDirectory;
    /**
     * Insertion-ordered maps, so the first key is always the oldest entry, which the trimming
     * loops evict. statuses maps a status id to its parsed record; verified maps a snapshot id to
     * the bytes that last passed verifySnapshot.
     */
    private final Map<String, StatusChain.Status> statuses = new LinkedHashMap<>();
    private final Map<String, byte[]> verified = new LinkedHashMap<>();
    DriveStatusStore(DriveClient client, String folderId) {
        // Empty rootId and no disk cache.
        this(client, folderId, "", null);
    }

    DriveStatusStore(DriveClient client, String folderId, String rootId) {
        this(client, folderId, rootId, null);
    }

    DriveStatusStore(DriveClient client, String folderId, String rootId, File cacheDirectory) {
        this.client = client;
        this.folderId = folderId;
        this.rootId = rootId;
        this.cacheDirectory = cacheDirectory;
    }

    @Override
    public String allocateId() throws IOException {
        // Ids come from the client before create, so that a status can be written at an id that is
        // already known.
        return client.generateId();
    }

    @Override
    public StatusChain.Status read(String id) throws IOException {
        // A cached status is returned without contacting the client, so once read, a status is
        // treated as unchanged until it is evicted.
        StatusChain.Status cached = statuses.get(id);
        if (cached != null) return cached;
        final DriveItem item;
        try {
            item = client.readItem(id);
        } catch (DriveClient.DriveNotFoundException e) {
            // A missing item means the status does not exist yet, and callers see null rather than
            // an error.
            return null;
        }
        // Caps a status file at 64 KiB before downloading; the same cap is applied to the bytes
        // actually read.
        if (item.size > 65536 || item.isFolder()) {
            throw new IOException("Statut Drive invalide.");
        }
        JSONObject object = SyncJson.parse(SyncJson.read(client.download(id), 65536));
        try {
            if (object.getInt("protocol") != 2 || !"bible-status".equals(object.getString("kind"))) {
                throw new IOException(AppText.get(R.string.ui_cette_version_du_statut_bible_nest_pas_prise_en_charge_met_7d311da));
            }
            if (!rootId.isEmpty() && !rootId.equals(object.optString("rootId"))) {
                throw new IOException(AppText.get(R.string.ui_le_statut_appartient_a_une_autre_chaine_bible_6918ee5));
            }
            long generation = object.getLong("generation");
            // Same naming rule that create uses. Generation 1 must have no parent and be named
            // status.json; generation n > 1 must have a parent and be named status- plus n
            // zero-padded to 20 digits, so 3 gives status-00000000000000000003.json.
            if (generation == 1 && (!object.getString("parentId").isEmpty()
                    || !"status.json".equals(item.name))) {
                throw new IOException("Statut initial Bible invalide.");
            }
            if (generation > 1 && (object.getString("parentId").isEmpty() || !String.format(
                    Locale.ROOT, "status-%020d.json", generation).equals(item.name))) {
                throw new IOException(AppText.get(R.string.ui_numero_de_statut_bible_invalide_ceeb172));
            }
            StatusChain.Status status = new StatusChain.Status(
                    id,
                    object.getString("parentId"),
                    generation,
                    object.getString("nextId"),
                    object.getString("ownerId"),
                    object.getLong("activeAt"),
                    object.getString("snapshotId"),
                    object.getString("snapshotSha256"));
            // Only fully validated statuses are cached; the loop drops the oldest entries until at
            // most 256 remain.
            statuses.put(id, status);
            while (statuses.size() > 256) statuses.remove(statuses.keySet().iterator().next());
            return status;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(AppText.get(R.string.ui_le_statut_bible_est_incomplet_278568a), e);
        }
    }

    /**
     * Builds the JSON body without rootId or id: create adds rootId, and the id is the remote
     * item's id. The protocol and kind values are the ones read checks for.
     */
    static JSONObject encode(StatusChain.Status status) throws IOException {
        try {
            return new JSONObject()
                    .put("protocol", 2)
                    .put("kind", "bible-status")
                    .put("parentId", status.parentId)
                    .put("generation", status.generation)
                    .put("nextId", status.nextId)
                    .put("ownerId", status.ownerId)
                    .put("activeAt", status.activeAt)
                    .put("snapshotId", status.snapshotId)
                    .put("snapshotSha256", status.snapshotSha256);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean create(StatusChain.Status status) throws IOException {
        JSONObject object = encode(status);
        // A generation 1 status roots its own chain, so its id becomes the rootId; later
        // generations use the store's rootId.
        String root = status.generation == 1 ? status.id : rootId;
        if (root.isEmpty()) throw new IOException("Statut initial Bible absent.");
        try {
            object.put("rootId", root);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The canonical form gives identical statuses identical text, and the comparison in the
        // catch relies on that.
        byte[] bytes = SyncJson.canonical(object).getBytes(StandardCharsets.UTF_8);
        String name = status.generation == 1 ? "status.json"
                : String.format(Locale.ROOT, "status-%020d.json", status.generation);
        try {
            return client.createJsonAtId(folderId, name, status.id, bytes, root);
        } catch (IOException e) {
            try {
                StatusChain.Status existing = read(status.id);
                if (existing != null) {
                    return SyncJson.canonical(encode(existing))
                            .equals(SyncJson.canonical(encode(status)));
                }
            } catch (IOException readFailure) {
                e.addSuppressed(readFailure);
            }
            throw e;
        }
    }

    @Override
    public void verifySnapshot(String snapshotId, String sha256) throws IOException {
        // Sources are tried in this order: bytes already verified in memory, then a disk file
        // named by the expected hash, then a fresh download.
        byte[] cached = verified.get(snapshotId);
        File cache = cacheDirectory == null ? null
                : new File(cacheDirectory, sha256 + ".json");
        // The remote item is always read, even when cached bytes exist, so that the cache can be
        // checked against the current remote size and MD5.
        DriveItem item = client.readItem(snapshotId);
        if (item.isFolder() || item.size > MAX_SNAPSHOT_BYTES) {
            throw new IOException(AppText.get(R.string.ui_la_sauvegarde_bible_distante_est_invalide_f96b472));
        }
        if (cached == null && cache != null && cache.isFile()) {
            cached = SyncJson.read(new FileInputStream(cache), MAX_SNAPSHOT_BYTES);
        }
        // Cached bytes are reused only when they match the expected SHA-256, the remote size and
        // the remote MD5 (compared ignoring case, with a missing md5 treated as empty). Otherwise
        // the code falls back to downloading.
        if (cached != null && (!sha256.equals(SyncJson.sha256(cached))
                || item.size != cached.length
                || !md5(cached).equalsIgnoreCase(item.md5 == null ? "" : item.md5))) {
            cached = null;
        }
        byte[] bytes = cached != null ? cached
                : SyncJson.read(client.download(snapshotId), MAX_SNAPSHOT_BYTES);
        // This check also covers downloaded bytes; MD5 is compared only for cached bytes.
        if (!sha256.equals(SyncJson.sha256(bytes)) || item.size != bytes.length) {
            throw new IOException(AppText.get(R.string.ui_le_controle_dintegrite_de_la_sauvegarde_bible_a_echoue_daa03d2));
        }
        // The disk cache is written only when the hash-named file is absent. Bytes are synced into
        // a temporary .part file and then moved onto the final name, so the hash name never holds
        // a partial write. The finally removes the temporary file if the write or the move failed.
        if (cache != null && !cache.isFile()) {
            if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
                throw new IOException(AppText.get(R.string.ui_cache_de_synchronisation_inaccessible_dac5c12));
            }
            File temporary = File.createTempFile("snapshot-", ".part", cacheDirectory);
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(bytes);
                    output.getFD().sync();
                }
                Files.move(temporary.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                temporary.delete();
            }
            // Trims the disk cache to the two newest .json files by modification time, never
            // deleting the file just written. For example, with four files sorted oldest first,
            // indices 0 and 1 are deleted unless one of them is the new cache file; .part files
            // are not matched.
            File[] files = cacheDirectory.listFiles((dir, name) -> name.endsWith(".json"));
            if (files != null && files.length > 2) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (int i = 0; i < files.length - 2; i++) {
                    if (!files[i].equals(cache)) files[i].delete();
                }
            }
        }
        // Only the two most recently verified snapshots are kept in memory.
        verified.put(snapshotId, bytes);
        while (verified.size() > 2) verified.remove(verified.keySet().iterator().next());
    }

    /**
     * Lowercase hex MD5 with two digits per byte, for comparison with item.md5.
     */
    private static String md5(byte[] value) throws IOException {
        try {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value)) {
                result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Relies on verifySnapshot having left the bytes under this id in verified, so it must run
     * first. Only schemaVersion 2 is accepted, and a missing field reads as -1.
     */
    JSONObject snapshot(StatusChain.Status status) throws IOException {
        verifySnapshot(status.snapshotId, status.snapshotSha256);
        JSONObject object = SyncJson.parse(verified.get(status.snapshotId));
        if (object.optInt("schemaVersion", -1) != 2) {
            throw new IOException(AppText.get(R.string.ui_format_de_sauvegarde_bible_non_pris_en_charge_573ec3f));
        }
        return object;
    }

    String uploadSnapshot(JSONObject snapshot) throws IOException {
        return uploadSnapshot(SyncJson.encode(snapshot));
    }

    /**
     * Uploads under a random unique name, then runs verifySnapshot against the SHA-256 computed at
     * encoding time, so an upload that does not match throws instead of returning an id.
     */
    String uploadSnapshot(SyncJson.Encoded encoded) throws IOException {
        byte[] bytes = encoded.bytes;
        if (bytes.length > MAX_SNAPSHOT_BYTES) {
            throw new IOException(AppText.get(R.string.ui_la_sauvegarde_bible_depasse_32_mo_b270892));
        }
        DriveItem item = client.upload(folderId, "snapshot-" + UUID.randomUUID() + ".json",
                null, new ByteArrayInputStream(bytes), bytes.length, null, "application/json");
        verifySnapshot(item.id, encoded.sha256);
        return item.id;
    }

    /**
     * Result of locate. A null folderId means no folder was found or created; a null root means
     * the folder has no initial status file.
     */
    static final class Location {
        final String folderId;
        final DriveItem root;
        Location(String folderId, DriveItem root) {
            this.folderId = folderId;
            this.root = root;
        }
    }

    /**
     * Searches the account root for folders named bibl_sync, rechecking the name and kind of each
     * result, and collects every status.json inside them. The oldest status.json by creation time,
     * with ties broken by id, wins, so every caller picks the same chain. If there is no
     * status.json, any folder holding a member-*.json file causes an error. Otherwise the oldest
     * folder is returned, a new folder is created when create is true, or an empty Location is
     * returned.
     */
    static Location locate(DriveClient client, boolean create) throws IOException {
        ArrayList<DriveItem> folders = new ArrayList<>();
        ArrayList<Location> roots = new ArrayList<>();
        for (DriveItem item : client.findChildren("root",
                "name='bibl_sync' and mimeType='application/vnd.google-apps.folder'")) {
            if (!item.isFolder() || !"bibl_sync".equals(item.name)) continue;
            folders.add(item);
            for (DriveItem child : client.findChildren(item.id, "name='status.json'")) {
                if (!child.isFolder() && "status.json".equals(child.name)) {
                    roots.add(new Location(item.id, child));
                }
            }
        }
        Comparator<DriveItem> order = Comparator
                .comparingLong((DriveItem item) -> item.createdMillis)
                .thenComparing(item -> item.id);
        roots.sort((a, b) -> order.compare(a.root, b.root));
        if (!roots.isEmpty()) return roots.get(0);
        for (DriveItem folder : folders) {
            for (DriveItem child : client.findChildren(folder.id, "name contains 'member-'")) {
                if (!child.isFolder() && child.name.startsWith("member-") && child.name.endsWith(".json")) {
                    throw new IOException(AppText.get(R.string.ui_le_dossier_bible_contient_des_appareils_enregistres_mais_s_d9c4c28));
                }
            }
        }
        folders.sort(order);
        if (!folders.isEmpty()) return new Location(folders.get(0).id, null);
        if (create) {
            return new Location(client.createFolder("bibl_sync", "root").id, null);
        }
        return new Location(null, null);
    }
}
