/*
 * Captures, applies and recovers whole Bible sync snapshots as schema-version-2 JSON. capture and
 * fingerprint run under locked, which holds six service monitors in a fixed order, and both go
 * through SyncCaptureCache so unchanged inputs need not be exported again. applyData replaces
 * local state section by section according to a BibleSyncSelection. A restore is guarded by a
 * pending.json journal written through write. recover either treats that journal as committed or
 * rolls modules and data back to its backup. finish then archives a history record and prunes
 * history, recovery directories and pre-restore backups.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.MyBibleProfileStore;
import com.ixvitor.bible.bible.data.SqlitePersonalRepository;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.plan.ReadingPlanReminderScheduler;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.ui.WorkspaceStore;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BibleSyncSnapshot {
    /**
     * Lets locked run code that may throw IOException and return its result while all service
     * monitors are held.
     */
    interface Work<T> { T run() throws IOException; }

    private static final String PRE_RESTORE_PREFIX = "pre-restore-";
    /**
     * prunePreRestoreBackups keeps only this many newest pre-restore files; with five present, the
     * two oldest are deleted.
     */
    private static final int PRE_RESTORE_BACKUPS_KEPT = 3;

    /**
     * Always nests the monitors in this order, so two callers going through locked cannot deadlock
     * on each other; other code taking several of these monitors needs the same order. Java
     * monitors are reentrant, so fingerprint can call capture, which enters locked again, without
     * blocking.
     */
    static <T> T locked(BibleServices services, Work<T> work) throws IOException {
        synchronized (services.personal()) {
            synchronized (services.myBibleProfile()) {
                synchronized (services.positions()) {
                    synchronized (services.usage()) {
                        synchronized (services.workspaces()) {
                            synchronized (services.userProfile()) { return work.run(); }
                        }
                    }
                }
            }
        }
    }

    static JSONObject capture(Context context, BibleServices services) throws IOException {
        return locked(services, () -> {
            try {
                // Workspace state is flushed before anything is read, ahead of the exportSyncState
                // call below.
                services.workspaces().flushChecked();
                SyncCaptureCache cache = SyncCaptureCache.forService(services);
                // Each section except workspaces and modules goes through cache.read with a
                // section key, a stamp and a supplier that performs the real export. The stamp is
                // a mutation sequence, a cache stamp or a preferences snapshot. Metrics put
                // LocalDate.now() in their stamp, so a change of day alone changes it. Any
                // JSONException from put is rethrown as IOException.
                return new JSONObject().put("schemaVersion", 2)
                        .put("personal", cache.read("personal", services.personal().syncMutationSequence(),
                                () -> services.personal().exportSyncData(true, true, true)))
                        .put("myBibleProfile", cache.read("myBibleProfile", services.myBibleProfile().syncCacheStamp(),
                                () -> services.myBibleProfile().exportSyncData(true, true, true, true, true)))
                        .put("progress", cache.read("progress", SyncCaptureCache.preferences(context,
                                        "bible-reading-positions-v1"), () -> services.positions().exportSyncState()))
                        .put("readingMetrics", cache.read("metrics", Arrays.asList(LocalDate.now(),
                                        SyncCaptureCache.preferences(context, "bible-usage-v1")), () -> services.usage().exportSyncState()))
                        .put("workspaces", services.workspaces().exportSyncState())
                        .put("settings", cache.read("settings", SyncCaptureCache.preferences(context,
                                        PortableSyncPreferences.NAMES.toArray(new String[0])),
                                () -> PortableSyncPreferences.capture(context)))
                        .put("profile", cache.read("profile", services.userProfile().syncCacheStamp(),
                                () -> services.userProfile().exportSyncState()))
                        .put("modules", AuthoritativeModules.capture(services));
            } catch (JSONException e) { throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_la_sauvegarde_bible_f1d5041), e); }
        });
    }

    static String fingerprint(Context context, BibleServices services, BibleSyncSelection selection) throws IOException {
        return locked(services, () -> {
        // Concatenates the seven flags into one cache key, so each distinct selection has its own
        // cached fingerprint. For example, notes only gives "truefalsefalsefalsefalsefalsefalse".
        String selectionKey = "" + selection.notes + selection.bookmarks + selection.highlights
                + selection.progress + selection.settings + selection.modules + selection.workspaces;
        // The stamp holds only the inputs of the selected categories, so changes in unselected
        // categories leave a cached fingerprint valid.
        Object stamp = fingerprintStamp(context, services, selection);
        SyncCaptureCache cache = SyncCaptureCache.forService(services);
        String cached = cache.fingerprint(selectionKey, stamp);
        if (cached != null) return cached;
        // On a cache miss, a full capture is taken and SnapshotProjection reduces it to the
        // selected categories before hashing.
        String fingerprint = SnapshotProjection.fingerprint(capture(context, services), selection);
        // The stamp is recomputed after the capture, and the fingerprint is remembered only if it
        // still matches. This keeps a value computed while inputs were changing from being stored
        // under the older stamp.
        if (stamp.equals(fingerprintStamp(context, services, selection))) {
            cache.rememberFingerprint(selectionKey, stamp, fingerprint);
        }
        return fingerprint;
        });
    }

    private static Object fingerprintStamp(Context context, BibleServices services,
                                           BibleSyncSelection s) throws IOException {
        // Builds an ordered list whose equality decides staleness, with entries depending on the
        // selection. A progress-only selection yields [profile cache stamp, today's date,
        // preferences of positions and usage].
        List<Object> stamp = new ArrayList<>();
        if (s.notes || s.bookmarks || s.highlights) {
            stamp.add(services.personal().syncMutationSequence());
        }
        // MyBible profile records cover notes, bookmarks, visuals, history and settings, so any of
        // these five categories depends on its stamp.
        if (s.notes || s.bookmarks || s.highlights || s.progress || s.settings) {
            stamp.add(services.myBibleProfile().syncCacheStamp());
        }
        if (s.progress) {
            stamp.add(LocalDate.now());
            stamp.add(SyncCaptureCache.preferences(context,
                    "bible-reading-positions-v1", "bible-usage-v1"));
        }
        if (s.workspaces) {
            stamp.add(services.workspaces().localMutationSequence());
            WorkspaceStore.Tab active = services.workspaces().activeTab();
            // The active tab id is part of the stamp, so switching tabs changes the fingerprint;
            // when no tab is active, an empty string is recorded.
            stamp.add(active == null ? "" : active.id);
        }
        if (s.settings) {
            stamp.add(SyncCaptureCache.preferences(context,
                    PortableSyncPreferences.NAMES.toArray(new String[0])));
            stamp.add(services.userProfile().syncCacheStamp());
        }
        if (s.modules) {
            List<Object> modules = new ArrayList<>();
            // Each module contributes its id, abbreviation, type, filename, source hash, active
            // flag and a key-sorted TreeMap copy of its metadata.
            for (ModuleDescriptor module : services.catalog().list()) {
                modules.add(Arrays.asList(module.getId(), module.getAbbreviation(),
                        module.getType(), module.getOriginalFilename(),
                        module.getSourceSha256(), module.isActive(),
                        new TreeMap<>(module.getMetadata())));
            }
            stamp.add(modules);
        }
        return stamp;
    }

    /**
     * The apply runs inside BibleSyncActivitySignals.internal. Only afterwards, and only when
     * progress is selected and the snapshot has a myBibleProfile key, is a reading-plan reminder
     * reconcile requested.
     */
    static void applyData(Context context, BibleServices services, JSONObject data, BibleSyncSelection s) throws IOException {
        BibleSyncActivitySignals.internal(() -> { applyDataInternal(context, services, data, s); return null; });
        if (s.progress && data.has("myBibleProfile")) {
            ReadingPlanReminderScheduler.requestReconcile(context);
        }
    }

    private static void applyDataInternal(Context context, BibleServices services,
                                          JSONObject data,
                                          BibleSyncSelection s) throws IOException {
        // Only schema 2 is accepted; older backups pass normalizeLegacy, which sets that version.
        if (data.optInt("schemaVersion", -1) != 2) throw new IOException("Format de sauvegarde Bible invalide.");
        JSONObject personal = data.optJSONObject("personal");
        // Personal data is replaced only for the selected ones among notes, bookmarks and
        // highlights.
        if (personal != null) services.personal().replaceSyncData(personal, s.notes, s.bookmarks, s.highlights);
        // A profile category is replaced only if it is selected and the snapshot carries it,
        // either in a companion section or as at least one profile record of that family.
        // Selecting notes with no personal notes and no notes-family record leaves local profile
        // notes alone. A non-array value makes profile null, and any containsProfileFamily call
        // then rejects the snapshot.
        if (data.has("myBibleProfile")) {
            JSONArray profile = data.optJSONArray("myBibleProfile");
            boolean notes = s.notes && ((personal != null && personal.has("notes")) || containsProfileFamily(profile, 0));
            boolean bookmarks = s.bookmarks && ((personal != null && personal.has("categories")) || containsProfileFamily(profile, 1));
            boolean visuals = s.highlights && (SqlitePersonalRepository.includesVisuals(personal)
                    || containsProfileFamily(profile, 2));
            boolean history = s.progress && (data.has("progress") || data.has("readingMetrics")
                    || containsProfileFamily(profile, 3));
            boolean settings = s.settings && (data.has("settings") || data.has("profile")
                    || containsProfileFamily(profile, 4));
            services.myBibleProfile().replaceSyncData(profile, notes, bookmarks, visuals, history, settings);
        }
        // Positions and usage metrics are each replaced only when their own key is present, so a
        // snapshot lacking one keeps the local value.
        if (s.progress) {
            if (data.has("progress")) services.positions().replaceSyncState(data.optJSONObject("progress"));
            if (data.has("readingMetrics")) services.usage().replaceSyncState(data.optJSONObject("readingMetrics"));
        }
        // Workspace state is replaced together with this device's id from a fresh BibleSyncConfig.
        if (s.workspaces && data.has("workspaces")) services.workspaces().replaceSyncState(data.optJSONObject("workspaces"), new BibleSyncConfig(context).deviceId());
        if (s.settings) {
            if (data.has("settings")) PortableSyncPreferences.restore(context, data.optJSONObject("settings"));
            if (data.has("profile")) services.userProfile().replaceSyncState(data.optJSONObject("profile"));
        }
    }

    // Families: 0 notes, 1 bookmarks, 2 visuals, 3 history, 4 settings.
    private static boolean containsProfileFamily(JSONArray profile, int family) throws IOException {
        // A missing or non-array profile is an error rather than being read as empty.
        if (profile == null) throw new IOException("Profil MyBible incomplet.");
        for (int i = 0; i < profile.length(); i++) {
            JSONObject record = profile.optJSONObject(i);
            if (record == null) throw new IOException("Profil MyBible invalide.");
            // Only the requested family's flag is true, so the first record whose kind belongs to
            // that family returns true. An empty array returns false, and a non-object entry
            // throws.
            if (MyBibleProfileStore.syncKindEnabled(record.optString("kind"),
                    family == 0, family == 1,
                    family == 2, family == 3,
                    family == 4)) return true;
        }
        return false;
    }

    static JSONObject normalizeLegacy(JSONObject source) throws IOException {
        // Works on a copy from SyncJson.copy, leaving source untouched, and removes the device
        // field before setting schema 2.
        JSONObject normalized = SyncJson.copy(source);
        normalized.remove("device");
        try {
            normalized.put("schemaVersion", 2);
            JSONObject personal = normalized.optJSONObject("personal");
            if (personal != null && SqlitePersonalRepository.includesVisuals(personal)) {
                personal.put("visualsIncluded", true);
            }
            // Personal data that has notes but no crossReferences gets an empty array.
            if (personal != null && personal.has("notes") && !personal.has("crossReferences")) {
                personal.put("crossReferences", new JSONArray());
            }
            JSONObject settings = normalized.optJSONObject("settings");
            // A legacy flat values map of strings is rebuilt under bible-appearance-v1 as typed
            // entries, replacing the whole settings object. For example, {values:{k:"v"}} becomes
            // {bible-appearance-v1:{k:{type:"string",value:"v"}}}. Any non-string value rejects
            // the backup.
            if (settings != null && settings.optJSONObject("values") != null) {
                JSONObject entries = new JSONObject();
                JSONObject values = settings.optJSONObject("values");
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = values.opt(key);
                    if (!(value instanceof String)) throw new IOException(AppText.get(R.string.ui_reglages_de_lancienne_sauvegarde_invalides_2f52155));
                    entries.put(key, new JSONObject().put("type", "string").put("value", value));
                }
                normalized.put("settings", new JSONObject().put("bible-appearance-v1", entries));
            }
            return normalized;
        } catch (JSONException e) { throw new IOException(AppText.get(R.string.ui_lancienne_sauvegarde_bible_est_invalide_46b1cc2), e); }
    }

    static File directory(Context context) throws IOException {
        File dir = new File(context.getFilesDir(), "bible-sync-recovery");
        // The directory under the app's files dir is created on demand; an IOException is thrown
        // only when it is still absent after mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(AppText.get(R.string.ui_le_dossier_de_reprise_bible_est_inaccessible_d3b2b96));
        return dir;
    }

    static void write(File file, JSONObject value) throws IOException {
        // Canonical JSON goes to a temp file in the target's directory, is fsynced, then renamed
        // over the target, so readers find either the old file or the complete new one.
        byte[] bytes = SyncJson.canonical(value).getBytes(StandardCharsets.UTF_8);
        // Content over 33554432 bytes (32 MiB), the same limit recover uses when reading, is
        // refused before any file is created.
        if (bytes.length > 33554432) throw new IOException(AppText.get(R.string.ui_le_journal_de_reprise_bible_est_trop_volumineux_6f1d09a));
        File temp = File.createTempFile("journal-", ".tmp",
                file.getParentFile());
        // After a successful move the finally delete finds nothing; after a failure it removes the
        // leftover temp file.
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
                out.getFD().sync();
            }
            try {
                // When an atomic move is unsupported, a plain replacing move is used instead,
                // which does not give the all-or-nothing rename.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { temp.delete(); }
    }

    static JSONObject journal(Context context, String account, StatusChain.Status target, JSONObject backup, boolean modules) throws IOException {
        try {
            // Records the pending restore before any change: target id and generation, the full
            // local backup, whether modules are involved, dataApplied false, and a random
            // recoveryId that names the module recovery directory. recover reads these fields
            // back.
            JSONObject value = new JSONObject().put("account", account).put("targetId", target.id)
                    .put("targetGeneration", target.generation).put("backup", backup).put("modules", modules)
                    .put("dataApplied", false).put("recoveryId", UUID.randomUUID().toString());
            write(new File(directory(context), "pending.json"), value);
            return value;
        } catch (JSONException e) { throw new IOException(e); }
    }

    static File moduleRecovery(Context context, JSONObject pending) throws IOException {
        String recoveryId = pending.optString("recoveryId");
        String safeRecoveryId;
        // Round-tripping through UUID.fromString rejects empty or malformed ids. toString yields
        // the canonical 36-character form, which is the shape removeRecoveryDirectories matches.
        try { safeRecoveryId = UUID.fromString(recoveryId).toString(); }
        catch (IllegalArgumentException e) {
            throw new IOException(AppText.get(R.string.ui_journal_de_reprise_invalide_dbd69dd), e);
        }
        return new File(directory(context), safeRecoveryId);
    }

    /**
     * Settles an interrupted restore. Without pending.json, it only clears leftover recovery
     * directories and trims history. Otherwise the restore counts as committed if the journal says
     * localBackupCommitted or its recoveryId equals BibleSyncConfig's accepted restore operation.
     * Committed restores are only finished; others are rolled back first, then finished with
     * rolledBack true.
     */
    static void recover(Context context, BibleServices services) throws IOException {
        File directory = directory(context);
        File journal = new File(directory, "pending.json");
        if (!journal.isFile()) {
            removeRecoveryDirectories(directory);
            pruneHistory(directory);
            return;
        }
        JSONObject pending = SyncJson.parse(SyncJson.read(new FileInputStream(journal),
                33554432));
        BibleSyncConfig config = new BibleSyncConfig(context);
        // Rollback depends on the backup, so a journal without it or without an account stops
        // recovery here, leaving the journal in place.
        if (pending.optString("account").isEmpty() || pending.optJSONObject("backup") == null) throw new IOException(AppText.get(R.string.ui_journal_de_reprise_bible_incomplet_a6a2ebf));
        boolean committed = pending.optBoolean("localBackupCommitted", false)
                || pending.optString("recoveryId").equals(config.acceptedRestoreOperation());
        if (!committed) {
            JSONObject backup = pending.optJSONObject("backup");
            if (pending.optBoolean("modules")) {
                File recovery = moduleRecovery(context, pending);
                // Modules created by the restore are the replacementModuleIds that are 64
                // lowercase hex characters and absent from the backup. They are moved out into
                // recovery/extra before the backup's module list is rolled back. If the backup had
                // {A} and the replacements were [A, B], only B is removed.
                Set<String> before = new HashSet<>();
                JSONArray previousModules = backup.optJSONArray("modules");
                if (previousModules != null) for (int i = 0; i < previousModules.length(); i++) {
                    JSONObject module = previousModules.optJSONObject(i);
                    if (module != null) before.add(module.optString("moduleId"));
                }
                JSONArray replacements = pending.optJSONArray("replacementModuleIds");
                if (replacements != null) for (int i = 0; i < replacements.length(); i++) {
                    String created = replacements.optString(i);
                    if (created.matches("[0-9a-f]{64}") && !before.contains(created)) {
                        AuthoritativeModules.remove(services, created, new File(recovery, "extra"));
                    }
                }
                AuthoritativeModules.rollback(services, previousModules, recovery);
            }
            // Data is re-applied from the backup, with every category selected and under the same
            // monitors capture uses, only when the journal marks data as applied.
            if (pending.optBoolean("dataApplied")) locked(services, () -> {
                applyData(context, services, backup, BibleSyncSelection.all()); return null;
            });
            // For a local restore, restored_at is reset to the journal's previousRestoredAt, or 0
            // when absent. Because commit() is synchronous, a failed write stops recovery before
            // the journal is deleted.
            if (pending.optBoolean("localRestore")) {
                long previous = pending.optLong("previousRestoredAt", 0);
                if (!context.getSharedPreferences("bible-backups", Context.MODE_PRIVATE)
                        .edit().putLong("restored_at", previous).commit()) {
                    throw new IOException(AppText.get(R.string.ui_impossible_de_restaurer_letat_precedent_de_la_sauvegarde_dec5d66));
                }
            }
        }
        // Every path ends here, and the journal is removed only inside finish. An exception
        // anywhere earlier leaves pending.json for the next recover.
        finish(context, pending, !committed);
    }

    static void finish(Context context, JSONObject pending) throws IOException {
        // Used for a restore that completed normally, so it is never recorded as rolled back.
        finish(context, pending, false);
    }

    private static void finish(Context context, JSONObject pending, boolean rolledBack) throws IOException {
        File directory = directory(context);
        File journal = new File(directory, "pending.json");
        String recoveryId = pending.optString("recoveryId");
        JSONObject backup = pending.optJSONObject("backup");
        // After a restore that applied data and was not rolled back, the backup is kept as
        // pre-restore-<millis>-<recoveryId>.json; backupTime parses that millis value for sorting.
        if (!rolledBack && pending.optBoolean("dataApplied", false) && backup != null)
            write(new File(directory, PRE_RESTORE_PREFIX + System.currentTimeMillis() + "-"
                    + recoveryId + ".json"), backup);
        boolean localRestore = pending.optBoolean("localRestore", false);
        // Committed is recomputed here, independent of rolledBack. Only local restores are
        // recorded as committed or rolled_back; all others are recorded as finished.
        boolean committed = pending.optBoolean("localBackupCommitted", false)
                || recoveryId.equals(new BibleSyncConfig(context).acceptedRestoreOperation());
        JSONObject history;
        try {
            // The module count is the length of backup.modules, or 0 when the backup or its
            // modules array is missing.
            int moduleCount = pending.optJSONObject("backup") == null ? 0
                    : pending.optJSONObject("backup").optJSONArray("modules") == null ? 0
                    : pending.optJSONObject("backup").optJSONArray("modules").length();
            history = new JSONObject().put("recoveryId", recoveryId)
                    .put("account", pending.optString("account"))
                    .put("targetId", pending.optString("targetId"))
                    .put("finishedAt", System.currentTimeMillis())
                    .put("result", localRestore ? (committed ? "committed" : "rolled_back")
                            : "finished")
                    .put("recoveredModuleCount", moduleCount);
        } catch (JSONException e) {
            throw new IOException(AppText.get(R.string.ui_impossible_darchiver_le_journal_de_reprise_bible_c0b3fea), e);
        }
        // History is written before the journal is deleted. If the process dies in between, the
        // journal survives, and the next recover finishes it again with a fresh history entry.
        write(new File(directory, "history-" + System.currentTimeMillis() + "-"
                + recoveryId + ".json"), history);
        Files.deleteIfExists(journal.toPath());
        // Cleanup runs only once the journal is gone, so recovery directories a pending rollback
        // might need are never removed while pending.json exists.
        removeRecoveryDirectories(directory);
        pruneHistory(directory);
        prunePreRestoreBackups(directory);
    }

    static List<File> preRestoreBackups(Context context) throws IOException {
        // Lists pre-restore JSON files newest first by the timestamp in their names; a directory
        // that cannot be listed yields an empty list.
        File[] files = directory(context).listFiles(file -> file.isFile()
                && file.getName().startsWith(PRE_RESTORE_PREFIX)
                && file.getName().endsWith(".json"));
        List<File> result = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        result.sort(BibleSyncSnapshot::newestBackupFirst);
        return result;
    }

    private static int newestBackupFirst(File left, File right) {
        return Long.compare(backupTime(right.getName()), backupTime(left.getName()));
    }

    private static long backupTime(String name) {
        try {
            // Parses the digits between the prefix and the next dash, so pre-restore-12345-x.json
            // gives 12345. A name with no later dash or non-numeric text gives 0 and sorts as
            // oldest.
            int start = PRE_RESTORE_PREFIX.length();
            return Long.parseLong(name.substring(start, name.indexOf('-', start)));
        } catch (RuntimeException ignored) { return 0; }
    }

    private static void prunePreRestoreBackups(File directory) throws IOException {
        // Unlike preRestoreBackups, this does not require the .json suffix, so any file with the
        // prefix counts toward the three kept.
        File[] files = directory.listFiles(file -> file.isFile()
                && file.getName().startsWith(PRE_RESTORE_PREFIX));
        if (files == null || files.length <= PRE_RESTORE_BACKUPS_KEPT) return;
        Arrays.sort(files, BibleSyncSnapshot::newestBackupFirst);
        for (int i = PRE_RESTORE_BACKUPS_KEPT; i < files.length; i++) files[i].delete();
    }

    private static void removeRecoveryDirectories(File directory) throws IOException {
        File[] entries = directory.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            // Only directories named with 36 hex digits or dashes, the shape of moduleRecovery
            // ids, are removed; files such as pending.json and history records stay.
            if (entry.isDirectory() && entry.getName().matches("[0-9a-fA-F-]{36}"))
                deleteTree(entry);
        }
    }

    /**
     * Depth-first: children go before their parent. A delete that fails while the entry still
     * exists aborts with IOException, possibly after part of the tree is already gone.
     */
    private static void deleteTree(File target) throws IOException {
        File[] children = target.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (target.exists() && !target.delete())
            throw new IOException(AppText.get(R.string.ui_impossible_de_supprimer_un_ancien_fichier_de_reprise_bible_d4bde5b));
    }

    private static void pruneHistory(File directory) {
        // First deletes history files over 64 KiB, then relists and keeps the 20 most recently
        // modified, deleting the rest. Failed deletes are ignored here.
        File[] files = directory.listFiles(file -> file.isFile() && file.getName().startsWith("history-") && file.getName().endsWith(".json"));
        if (files == null) return;
        for (File file : files) if (file.length() > 64 * 1024) file.delete();
        files = directory.listFiles(file -> file.isFile() && file.getName().startsWith("history-") && file.getName().endsWith(".json"));
        if (files == null || files.length <= 20) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = 20; i < files.length; i++) files[i].delete();
    }
}
