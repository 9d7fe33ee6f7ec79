/*
 * Synchronises Bible data for a signed-in account through a chain of status records on Drive,
 * where each status points to a snapshot and the newest reachable status is authoritative.
 * remoteState reads the chain head cheaply so a caller can decide whether a sync is needed, and
 * hands back a Discovery that sync may reuse for a short time. sync holds the module sync lock and
 * runs up to four passes: read the head, pick an action from AuthoritativeSyncPolicy, then
 * publish, rebase or restore. It recaptures local data between steps and restarts the pass
 * whenever local data, pending scopes or the Drive chain changed underneath it. When Drive has no
 * status root yet, initialize seeds generation 1 from local data or from the newest legacy device
 * file.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Log;

import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.importer.ImportProgress;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Signed-in Bible sync in which Drive holds the authoritative status chain and snapshots. */
final class AuthoritativeBibleSync {
    /**
     * Called before Drive writes and before local state is committed, so a sync stops with an
     * IOException once the account it started with is no longer the signed-in one.
     */
    interface AccountGuard { void check() throws IOException; }
    /**
     * Thrown by sync when all four passes ended in a restart and no status was adopted.
     */
    static final class ConflictException extends IOException {
        ConflictException() { super(AppText.get(R.string.ui_un_autre_appareil_a_actualise_le_statut_une_nouvelle_tenta_f02090c)); }
    }

    /** Drive location and status store found while reading the remote state, reusable for a short time. */
    static final class Discovery {
        final String account;
        final DriveClient client;
        final DriveStatusStore.Location location;
        final DriveStatusStore store;
        /**
         * Stamped once at construction from the monotonic elapsed clock, so changes to the wall
         * clock do not stretch or shorten the reuse window.
         */
        final long at = SystemClock.elapsedRealtime();

        Discovery(String account, DriveClient client, DriveStatusStore.Location location,
                DriveStatusStore store) {
            this.account = account;
            this.client = client;
            this.location = location;
            this.store = store;
        }

        /**
         * True only for the same account and within 30 seconds; for example, a Discovery made at
         * 100000 ms elapsed is valid until 129999 ms.
         */
        boolean valid(String current) {
            return account.equals(current) && SystemClock.elapsedRealtime() - at < 30_000;
        }
    }

    /**
     * Builds a Drive client bound to the given account, using the app cache directory for its
     * temporary files.
     */
    static DriveClient client(Context context, String accountId) throws IOException {
        return new DriveClient(new DriveAuth(context).bindAccount(accountId), context.getCacheDir());
    }

    /**
     * Compares the sync's account with the account DriveAuth reports now; this is the guard the
     * Context-based sync passes in.
     */
    static void requireAccount(Context context, String accountId) throws IOException {
        if (!accountId.equals(new DriveAuth(context).accountId()))
            throw new IOException(AppText.get(R.string.ui_le_compte_google_a_change_pendant_la_synchronisation_8e29407));
    }

    /**
     * Finds the newest status and verifies the starting point before walking. It starts at the
     * chain root, or at the locally accepted status when the stored root matches this root and a
     * status id was saved. A traversal checkpoint newer than that start is trusted only if its
     * status reads back with an identical canonical encoding. A non-root start must have the
     * expected generation, and above generation 1 its parent must link to it, be exactly one
     * generation older and have no later activeAt.
     */
    static StatusChain.Status head(DriveStatusStore.Location location, DriveStatusStore store,
            BibleSyncConfig config, String accountId) throws IOException {
        String headId = location.root.id;
        if (headId.equals(config.statusRoot(accountId)) && !config.statusId(accountId).isEmpty()) {
            headId = config.statusId(accountId);
        }
        JSONObject checkpoint = config.traversalCheckpoint(accountId, location.root.id);
        // The root is always generation 1, so a known generation from config only applies when the
        // start is a saved status.
        long knownGeneration = headId.equals(location.root.id)
                ? 1L : config.statusGeneration(accountId);
        // Resuming from a checkpoint avoids re-reading a long chain from the start after an
        // interrupted walk; a missing "generation" reads as 0 and never wins.
        if (checkpoint != null && checkpoint.optLong("generation", 0L) > knownGeneration) {
            StatusChain.Status resumed = store.read(checkpoint.optString("id"));
            if (resumed == null || !SyncJson.canonical(DriveStatusStore.encode(resumed))
                    .equals(SyncJson.canonical(checkpoint.optJSONObject("status"))))
                throw new IOException(AppText.get(R.string.ui_le_point_de_reprise_bible_a_ete_altere_aucune_donnee_na_et_0c25d26));
            headId = resumed.id;
            knownGeneration = resumed.generation;
        }
        StatusChain chain = new StatusChain(store);
        if (!headId.equals(location.root.id)) {
            StatusChain.Status known = store.read(headId);
            if (known == null || known.generation != knownGeneration)
                throw new IOException(AppText.get(R.string.ui_le_statut_bible_accepte_est_absent_ou_altere_aucune_donnee_06898a9));
            if (known.generation > 1L) {
                StatusChain.Status parent = store.read(known.parentId);
                if (parent == null || !parent.nextId.equals(known.id)
                        || parent.generation + 1L != known.generation
                        || parent.activeAt > known.activeAt)
                    throw new IOException(AppText.get(R.string.ui_le_predecesseur_du_statut_bible_est_invalide_b2cd7fc));
            }
        }
        // One-element array so the lambda can update the last checkpointed generation.
        long[] checkpointed = {knownGeneration};
        StatusChain.Status result = chain.head(headId,
                status -> {
                    // Saves progress every 128 generations of the walk: starting at generation 10,
                    // checkpoints are written at 138, then 266, and so on.
                    if (status.generation - checkpointed[0] >= 128L) {
                        config.saveTraversalCheckpoint(accountId, location.root.id, status);
                        checkpointed[0] = status.generation;
                    }
                });
        // The final head is always checkpointed, so the next call resumes from it.
        config.saveTraversalCheckpoint(accountId, location.root.id, result);
        return result;
    }

    /**
     * Revision string for the status format, combining id, generation and snapshot hash so any
     * change to one of them yields a different revision.
     */
    static String revision(StatusChain.Status status) {
        return "status2:" + status.id + ":" + status.generation + ":" + status.snapshotSha256;
    }

    /**
     * Reads the remote state for the currently signed-in account with a fresh client.
     */
    static BibleSyncEngine.RemoteState remoteState(Context context) throws IOException {
        BibleSyncConfig config = new BibleSyncConfig(context);
        String accountId = new DriveAuth(context).accountId();
        return remoteState(context, config, accountId, client(context, accountId));
    }

    /**
     * Passes false to locate here, unlike the sync path which passes true. With a status root, the
     * state is dirty when this installation is not verified for the account, or when the head
     * generation differs from the accepted one and config reports incoming content for the head's
     * snapshot hash. Without a root, it falls back to fingerprinting the legacy folder layout.
     */
    static BibleSyncEngine.RemoteState remoteState(Context context, BibleSyncConfig config,
            String accountId, DriveClient client) throws IOException {
        DriveStatusStore.Location location = DriveStatusStore.locate(client, false);
        if (location.root != null) {
            DriveStatusStore store = new DriveStatusStore(client, location.folderId, location.root.id,
                    new File(context.getCacheDir(), "bible-sync-snapshots"));
            StatusChain.Status head = head(location, store, config, accountId);
            boolean dirty = !VerifiedSyncInstallation.ready(context, accountId)
                    || (head.generation != config.statusGeneration(accountId)
                    && config.hasIncomingContent(accountId, head.snapshotSha256));
            // The Discovery carries the located store so a sync started soon after can skip
            // locating Drive again.
            return new BibleSyncEngine.RemoteState(revision(head), dirty, 0, 0,
                    new Discovery(accountId, client, location, store));
        }
        // Once a status id has been accepted for this account, a missing root is an error rather
        // than a reason to fall back to the legacy layout.
        if (!config.statusId(accountId).isEmpty())
            throw new IOException(AppText.get(R.string.ui_le_statut_partage_bible_est_absent_de_drive_les_donnees_lo_82953c4));
        ArrayList<String> entries = new ArrayList<>();
        int devices = 0;
        int modules = 0;
        // Scans every top-level folder named bibl_sync: device-*.json files and the direct
        // non-folder children of its modules folder each contribute an "id:version:md5" entry.
        for (DriveItem folder : client.listChildren("root")) {
            if (!folder.isFolder() || !"bibl_sync".equals(folder.name)) continue;
            for (DriveItem child : client.listChildren(folder.id)) {
                if (!child.isFolder() && child.name.startsWith("device-") && child.name.endsWith(".json")) {
                    entries.add(child.id + ':' + child.version + ':' + child.md5);
                    devices++;
                } else if (child.isFolder() && "modules".equals(child.name)) {
                    for (DriveItem module : client.listChildren(child.id)) {
                        if (!module.isFolder()) {
                            entries.add(module.id + ':' + module.version + ':' + module.md5);
                            modules++;
                        }
                    }
                }
            }
        }
        // Sorting makes the hash independent of the order Drive lists files, so an unchanged
        // layout always gives the same legacy revision.
        Collections.sort(entries);
        // Dirty when any legacy device file or module file exists; the counts are reported
        // alongside.
        return new BibleSyncEngine.RemoteState("legacy:" + SyncJson.hash(new JSONArray(entries)),
                devices > 0 || modules > 0, devices, modules);
    }

    static BibleSyncEngine.SyncResult sync(Context context, ImportProgress progress,
            CancellationSignal signal, BibleSyncEngine.SyncProgressListener listener) throws IOException {
        return sync(context, progress, signal, listener, null);
    }

    /**
     * Reuses the prepared Discovery only while it is still valid for the current account;
     * otherwise a new client is built and the chain is located again.
     */
    static BibleSyncEngine.SyncResult sync(Context context, ImportProgress progress,
            CancellationSignal signal, BibleSyncEngine.SyncProgressListener listener,
            BibleSyncEngine.RemoteState prepared) throws IOException {
        BibleSyncConfig config = new BibleSyncConfig(context);
        String accountId = new DriveAuth(context).accountId();
        Discovery discovery = prepared == null ? null : prepared.discovery;
        if (discovery != null && !discovery.valid(accountId)) discovery = null;
        return sync(context, BibleServices.get(context), config, accountId,
                discovery == null ? client(context, accountId) : discovery.client,
                () -> requireAccount(context, accountId), progress, signal, listener, discovery);
    }

    static BibleSyncEngine.SyncResult sync(Context context, BibleServices services,
            BibleSyncConfig config, String accountId, DriveClient client, AccountGuard guard,
            ImportProgress progress, CancellationSignal signal,
            BibleSyncEngine.SyncProgressListener listener) throws IOException {
        return sync(context, services, config, accountId, client, guard, progress, signal,
                listener, null);
    }

    /**
     * Main sync. ready is read before any change so a device seen for the first time can be
     * remembered after success. Everything after lock acquisition runs under try/finally so the
     * module sync lock is always released.
     */
    static BibleSyncEngine.SyncResult sync(Context context, BibleServices services,
            BibleSyncConfig config, String accountId, DriveClient client, AccountGuard guard,
            ImportProgress progress, CancellationSignal signal,
            BibleSyncEngine.SyncProgressListener listener, Discovery discovery) throws IOException {
        guard.check();
        config.setActiveAccount(accountId);
        String deviceId = config.deviceId();
        boolean ready = VerifiedSyncInstallation.ready(context, accountId);
        // A Discovery built with a different client is dropped, so the store and location always
        // belong to the client used for writes.
        if (discovery != null && (!discovery.valid(accountId) || discovery.client != client)) {
            discovery = null;
        }
        BibleModuleSyncEngine.awaitLibraryInitialization(services);
        // Awaiting library initialization can take longer than the 30 second window, so validity
        // is checked again afterwards.
        if (discovery != null && !discovery.valid(accountId)) discovery = null;
        // Only one module sync may run at a time; a second caller fails fast with BusyException
        // instead of waiting.
        if (!BibleModuleSyncLock.tryAcquire()) {
            throw new BibleModuleSyncEngine.BusyException();
        }
        try {
            // Finishes or rolls back any restore that a previous run left half applied before
            // fresh local data is read.
            BibleSyncSnapshot.recover(context, services);
            services.clearStartupRecoveryError();
            AuthoritativeModules.check(signal);
            stage(listener, "download", AppText.get(R.string.ui_lecture_du_statut_partage_bible_5afafe8), 12);
            DriveStatusStore.Location location;
            if (discovery == null) {
                location = DriveStatusStore.locate(client, true);
            } else {
                location = discovery.location;
            }
            // A known status whose root vanished is treated as an error so nothing is seeded over
            // it.
            if (location.root == null && !config.statusId(accountId).isEmpty())
                throw new IOException(AppText.get(R.string.ui_le_statut_bible_connu_a_disparu_aucune_donnee_na_ete_ecras_3924b52));
            // No root and no accepted status: seed generation 1, and continue with the location
            // that initialize reads back from Drive.
            if (location.root == null) {
                stage(listener, "migration", AppText.get(R.string.ui_preparation_du_statut_partage_4658833), 0);
                location = initialize(context, client, location, config, accountId, services,
                        guard, progress, signal);
            }
            DriveStatusStore store;
            if (discovery == null) {
                store = new DriveStatusStore(client, location.folderId, location.root.id,
                        new File(context.getCacheDir(), "bible-sync-snapshots"));
            } else {
                store = discovery.store;
            }
            StatusChain chain = new StatusChain(store);
            // Writes or overwrites this device's activity file with its current activity sequence
            // and a random attemptId, so each attempt changes the file content; an existing file's
            // id is passed to upload, otherwise null.
            if (config.hasPendingActivity() && config.activityAt(client.serverTimeMillis()) > 0L) {
                String activityName = "activity-" + deviceId + ".json";
            DriveItem activity = null;
            for (DriveItem candidate : client.findChildren(location.folderId, "name='" + activityName + "'"))
                if (!candidate.isFolder()) {
                    activity = candidate;
                    break;
                }
            JSONObject pendingActivity = new JSONObject();
            try {
                pendingActivity.put("deviceId", deviceId).put("sequence", config.activitySequence())
                        .put("attemptId", UUID.randomUUID().toString());
            } catch (JSONException exception) {
                throw new IOException(exception);
            }
            byte[] activityBytes = pendingActivity.toString().getBytes(StandardCharsets.UTF_8);
                client.upload(location.folderId, activityName, activity == null ? null : activity.id,
                        new ByteArrayInputStream(activityBytes), activityBytes.length, null,
                        "application/json");
            }
            StatusChain.Status adopted = null;
            Boolean remoteFonts = null;
            boolean applied = false;
            // Each pass restarts when the local data or the Drive status changed underneath it.
            for (int attempt = 0; attempt < 4; attempt++) {
                AuthoritativeModules.check(signal);
                guard.check();
                StatusChain.Status head = head(location, store, config, accountId);
                // Read before local data is captured; comparing it again before each commit
                // detects a scope change made during the pass.
                long scopeVersionBeforeCapture = config.scopeSequence();
                BibleSyncSelection selection = BibleSyncSelection.from(config);
                String localFingerprint = BibleSyncSnapshot.fingerprint(context, services, selection);
                String baseline = config.baselineHash(accountId);
                long pushedVersion = config.activitySequence();
                long localActivity = config.activityAt(client.serverTimeMillis());
                AuthoritativeSyncPolicy.Action branch;
                // decide receives whether the stored root and baseline match this chain, the
                // accepted and remote generations, whether local data differs from the baseline,
                // the owners and activity times.
                try {
                    boolean knownStatus = !baseline.isEmpty()
                            && location.root.id.equals(config.statusRoot(accountId));
                    branch = AuthoritativeSyncPolicy.decide(knownStatus, config.statusGeneration(accountId),
                            head.generation, !localFingerprint.equals(baseline), deviceId,
                            head.ownerId, localActivity, head.activeAt);
                } catch (IllegalArgumentException exception) {
                    throw new IOException(AppText.get(R.string.ui_le_statut_partage_bible_est_plus_ancien_que_le_statut_loca_2f1a20b), exception);
                }
                // Fast path with nothing to transfer: no pending scopes, no uncertain activity,
                // and either UNCHANGED or PUBLISH while local data still equals both the local and
                // the remote baseline.
                if (config.pendingScopes().isEmpty() && !config.uncertainActivity() && (branch == AuthoritativeSyncPolicy.Action.UNCHANGED
                        || (branch == AuthoritativeSyncPolicy.Action.PUBLISH
                        && localFingerprint.equals(baseline)
                        && localFingerprint.equals(config.remoteBaselineHash(accountId))))) {
                    // A PUBLISH here only moves ownership and activity time, so the commit reuses
                    // the head's snapshot id and hash; a null commit result restarts the pass.
                    if (branch == AuthoritativeSyncPolicy.Action.PUBLISH) {
                        if (scopeVersionBeforeCapture != config.scopeSequence()) {
                            adopted = null;
                            continue;
                        }
                        head = chain.commit(head, deviceId, Math.max(head.activeAt, localActivity),
                                head.snapshotId, head.snapshotSha256);
                        if (head == null) continue;
                    }
                    // Read before acceptSelectedStatus; when no remote baseline exists yet, the
                    // local fingerprint stands in as the expected remote one.
                    String expectedRemote = config.remoteBaselineHash(accountId);
                    config.setStatusRoot(accountId, location.root.id);
                    config.acceptSelectedStatus(accountId, head.id, head.generation,
                            localFingerprint, pushedVersion, "", expectedRemote.isEmpty()
                                    ? localFingerprint : expectedRemote, scopeVersionBeforeCapture);
                    adopted = head;
                    break;
                }
                // The full capture must give the same fingerprint as the earlier read; otherwise
                // local data changed in between and the pass restarts.
                JSONObject localSnapshot = BibleSyncSnapshot.capture(context, services);
                if (!localFingerprint.equals(SnapshotProjection.fingerprint(localSnapshot, selection))) {
                    adopted = null;
                    continue;
                }
                stage(listener, "snapshot", AppText.get(R.string.ui_telechargement_et_controle_dintegrite_de_linstantane_bible_9551f4c), -1);
                JSONObject remoteSnapshot = store.snapshot(head);
                stage(listener, "validation", AppText.get(R.string.ui_integrite_de_linstantane_bible_verifiee_15a2870), -1);
                Set<String> pendingScopes = config.pendingScopes();
                // Local work counts as pending when scopes are marked pending, or when activity is
                // uncertain and the data differs from the baseline.
                boolean pendingLocal = !pendingScopes.isEmpty()
                        || (config.uncertainActivity()
                        && !localFingerprint.equals(baseline));
                boolean diverged = AuthoritativeSyncPolicy.diverged(
                        location.root.id.equals(config.statusRoot(accountId)), config.statusGeneration(accountId),
                        head.generation, !localFingerprint.equals(baseline));
                // A rebase needs an accepted status as the common ancestor.
                boolean selectedRebase = !config.statusId(accountId).isEmpty()
                        && (pendingLocal || diverged);
                JSONObject rebaseBase = null;
                if (selectedRebase) {
                    // The accepted status is the common base; it may be missing, which is a
                    // conflict only when local changes are pending.
                    StatusChain.Status known = store.read(config.statusId(accountId));
                    if (known == null && pendingLocal)
                        throw new SnapshotRebase.Conflict(
                                AppText.get(R.string.ui_sauvegarde_precedente_absente_bff1353));
                    rebaseBase = known == null ? null : store.snapshot(known);
                    // Without pending local work, a rebase is abandoned when there is no base
                    // snapshot or, with modules selected, when the local module set differs from
                    // the base; the remote snapshot then goes through the branch decided above.
                    if (!pendingLocal && (rebaseBase == null
                            || (selection.modules
                            && !sameModules(localSnapshot, rebaseBase)))) {
                        selectedRebase = false;
                    }
                }
                JSONObject snapshot;
                if (selectedRebase) {
                    // Same selection with modules turned off, so the three-way merge covers
                    // personal data only; modules are checked separately.
                    BibleSyncSelection data = new BibleSyncSelection(selection.notes, selection.bookmarks,
                            selection.highlights, selection.progress, selection.settings, false,
                            selection.workspaces);
                    // With module changes pending, every local module must already exist on Drive
                    // under the same moduleId, otherwise the rebase stops with a conflict.
                    if (selection.modules && pendingScopes.contains("modules")) {
                        JSONArray localModules = localSnapshot.optJSONArray("modules");
                        JSONArray remoteModules = remoteSnapshot.optJSONArray("modules");
                        if (localModules != null) for (int index = 0; index < localModules.length(); index++) {
                            JSONObject local = localModules.optJSONObject(index);
                            JSONObject remote = null;
                            if (remoteModules != null) for (int item = 0; item < remoteModules.length(); item++)
                                if (local.optString("moduleId").equals(remoteModules.optJSONObject(item)
                                        .optString("moduleId"))) {
                                    remote = remoteModules.optJSONObject(item);
                                    break;
                                }
                            if (remote == null)
                                throw new SnapshotRebase.Conflict(AppText.get(R.string.ui_la_bibliotheque_locale_contient_un_module_absent_de_drive_ac8e1cc));
                        }
                    }
                    // Modules not marked pending must still match the base; a differing local
                    // library is a conflict rather than something to merge.
                    if (selection.modules && !pendingScopes.contains("modules")
                            && !sameModules(localSnapshot, rebaseBase)) {
                        throw new SnapshotRebase.Conflict(AppText.get(R.string.ui_bibliotheque_modifiee_hors_ligne_fb8a27d));
                    }
                    // The common base leaves out the pending scopes, so for those scopes the merge
                    // sees no shared ancestor.
                    JSONObject common = SnapshotProjection.project(rebaseBase, null,
                            data.excluding(pendingScopes));
                    JSONObject local = SnapshotProjection.project(localSnapshot, null, data);
                    JSONObject remote = SnapshotProjection.project(remoteSnapshot, null, data);
                    // Local changes count as made after the common base only when activity is
                    // certain and the local activity time is later than the head's.
                    boolean afterCommonBase = !config.uncertainActivity() && localActivity > head.activeAt;
                    JSONObject reconciled = SnapshotRebase.reconcile(common, local,
                            remote, afterCommonBase);
                    // The merged data is laid over the full remote snapshot, so parts outside the
                    // selection keep their remote content.
                    snapshot = SnapshotProjection.project(reconciled, remoteSnapshot, data);
                    String afterRebaseFingerprint = SnapshotProjection.fingerprint(
                            BibleSyncSnapshot.capture(context, services), selection);
                    // The rebase took time; if local data or pending scopes changed meanwhile, the
                    // merge is stale and the pass restarts.
                    if (!localFingerprint.equals(afterRebaseFingerprint)
                            || !pendingScopes.equals(config.pendingScopes()))
                        continue;
                    if (SnapshotProjection.hasFonts(remoteSnapshot)) {
                        // Asked at most once per sync; the answer is cached in remoteFonts across
                        // passes.
                        if (remoteFonts == null) {
                            remoteFonts = BibleSyncEngine.allDevicesKeepFontsLocal(
                                    context, client, location.folderId);
                        }
                        if (!remoteFonts) {
                            SnapshotProjection.retainLegacyFonts(snapshot, remoteSnapshot);
                        }
                    }
                    SyncJson.Encoded merged = SyncJson.encode(snapshot);
                    // Upload and commit only when the merge differs from the remote snapshot; an
                    // equal hash leaves the head as it is.
                    if (!merged.sha256.equals(SyncJson.hash(remoteSnapshot))) {
                        String snapshotId = store.uploadSnapshot(merged);
                        guard.check();
                        AuthoritativeModules.check(signal);
                        if (!localFingerprint.equals(BibleSyncSnapshot.fingerprint(context, services, selection))
                                || scopeVersionBeforeCapture != config.scopeSequence())
                            continue;
                        head = chain.commit(head, deviceId, Math.max(head.activeAt, localActivity),
                                snapshotId, merged.sha256);
                        if (head == null) continue;
                    }
                    // After a rebase the merged snapshot is applied locally through the restore
                    // path below.
                    branch = AuthoritativeSyncPolicy.Action.RESTORE;
                } else {
                    snapshot = remoteSnapshot;
                }
                if (branch == AuthoritativeSyncPolicy.Action.RESTORE) {
                    // Fingerprint of the snapshot to apply; when it equals the local fingerprint,
                    // nothing needs restoring and the status is accepted directly.
                    String applyBaseline = SnapshotProjection.fingerprint(snapshot, selection);
                    if (!localFingerprint.equals(applyBaseline)) {
                        stage(listener, "modules", AppText.get(R.string.ui_preparation_et_validation_des_modules_selectionnes_59381e0), -1);
                        // Modules are prepared before any local change, and only when modules are
                        // selected and the snapshot lists them.
                        AuthoritativeModules.RestorePlan restorePlan = selection.modules && snapshot.has("modules")
                                ? AuthoritativeModules.prepare(context, services, client,
                                snapshot.optJSONArray("modules"), progress, signal) : null;
                        JSONObject current = BibleSyncSnapshot.capture(context, services);
                        // Aborts into a new pass if local data changed, a newer status now follows
                        // head on Drive, or the scope sequence moved.
                        if (!localFingerprint.equals(SnapshotProjection.fingerprint(current, selection))
                                || !chain.head(head.id).id.equals(head.id)
                                || scopeVersionBeforeCapture != config.scopeSequence()) continue;
                        guard.check();
                        AuthoritativeModules.check(signal);
                        // The journal records the head and the pre-restore capture so recover can
                        // roll back an interrupted restore.
                        JSONObject journal = BibleSyncSnapshot.journal(context, accountId, head, current, restorePlan != null);
                        boolean dataApplied = false;
                        try {
                            if (restorePlan != null) {
                                stage(listener, "modules", AppText.get(R.string.ui_actualisation_de_la_bibliotheque_et_des_suppressions_99c2eec), 60);
                                AuthoritativeModules.apply(context, services, client, restorePlan,
                                        BibleSyncSnapshot.moduleRecovery(context, journal), progress, signal);
                            }
                            // Modules excluded because apply may already have replaced them; the
                            // recheck below compares personal data only.
                            BibleSyncSelection data = new BibleSyncSelection(selection.notes, selection.bookmarks,
                                    selection.highlights, selection.progress, selection.settings, false,
                                    selection.workspaces);
                            String expected = SnapshotProjection.fingerprint(current, data);
                            String expectedRoot = location.root.id;
                            StatusChain.Status restoring = head;
                            // Inside the lock, personal data is checked again and then replaced;
                            // returning false means it changed since capture, so the restore is
                            // rolled back and the pass restarts.
                            dataApplied = BibleSyncSnapshot.locked(services, () -> {
                                JSONObject refreshed = BibleSyncSnapshot.capture(context, services);
                                if (!expected.equals(SnapshotProjection.fingerprint(refreshed, data))
                                        || scopeVersionBeforeCapture != config.scopeSequence()) return false;
                                guard.check();
                                AuthoritativeModules.check(signal);
                                // The backup keeps the module set captured before the restore and the
                                // personal data of the fresh capture.
                                try {
                                    refreshed.put("modules", current.optJSONArray("modules"));
                                    journal.put("backup", refreshed).put("dataApplied", true);
                                } catch (JSONException exception) {
                                    throw new IOException(exception);
                                }
                                // The journal, marked dataApplied with its backup, is written
                                // before applyData, so a crash during the write of personal data
                                // can still be rolled back.
                                BibleSyncSnapshot.write(new File(BibleSyncSnapshot.directory(context), "pending.json"), journal);
                                stage(listener, "personal", AppText.get(R.string.ui_restauration_du_carnet_des_fenetres_de_la_progression_et_d_e765d2a), -1);
                                BibleSyncSnapshot.applyData(context, services, snapshot, selection);
                                JSONObject committed = BibleSyncSnapshot.capture(context, services);
                                guard.check();
                                AuthoritativeModules.check(signal);
                                config.setStatusRoot(accountId, expectedRoot);
                                // The accepted fingerprint comes from a capture after applying,
                                // while applyBaseline records what the snapshot itself projects
                                // to.
                                config.acceptSelectedStatus(accountId, restoring.id, restoring.generation,
                                        SnapshotProjection.fingerprint(committed, selection),
                                        pushedVersion, journal.optString("recoveryId"),
                                        applyBaseline, scopeVersionBeforeCapture);
                                return true;
                            });
                            if (!dataApplied) {
                                BibleSyncSnapshot.recover(context, services);
                                continue;
                            }
                            // finish runs only after the locked section succeeded and the new
                            // status was accepted.
                            BibleSyncSnapshot.finish(context, journal);
                            applied = true;
                        } catch (IOException | RuntimeException exception) {
                            // Thread.interrupted clears the flag so recovery can run
                            // uninterrupted; the flag is set again afterwards, and a recovery
                            // failure is attached to the original exception.
                            boolean interrupted = Thread.interrupted();
                            try {
                                BibleSyncSnapshot.recover(context, services);
                            } catch (IOException recoveryFailure) {
                                exception.addSuppressed(recoveryFailure);
                            } finally {
                                if (interrupted) Thread.currentThread().interrupt();
                            }
                            throw exception;
                        }
                    } else {
                        // Local data already equals the snapshot, so only the status is accepted.
                        config.setStatusRoot(accountId, location.root.id);
                        config.acceptSelectedStatus(accountId, head.id, head.generation, localFingerprint,
                                pushedVersion, "", SnapshotProjection.fingerprint(snapshot, selection),
                                scopeVersionBeforeCapture);
                    }
                } else if (branch == AuthoritativeSyncPolicy.Action.PUBLISH) {
                    stage(listener, "upload", AppText.get(R.string.ui_publication_de_letat_de_cet_appareil_8271e84), 72);
                    // Local data for the selected scopes laid over the remote snapshot.
                    JSONObject published = SnapshotProjection.project(localSnapshot, snapshot, selection);
                    // When the module sets match, the remote module entries are reused so no
                    // module file is uploaded again.
                    if (selection.modules && snapshot.has("modules") && sameModules(localSnapshot, snapshot)) {
                        try { published.put("modules", snapshot.optJSONArray("modules")); }
                        catch (JSONException exception) { throw new IOException(exception); }
                    } else if (selection.modules) {
                        try {
                            published.put("modules", AuthoritativeModules.publish(
                                    services, client, location.folderId, progress, signal));
                        } catch (JSONException exception) { throw new IOException(exception); }
                    }
                    if (SnapshotProjection.hasFonts(snapshot)) {
                        if (remoteFonts == null) {
                            remoteFonts = BibleSyncEngine.allDevicesKeepFontsLocal(
                                    context, client, location.folderId);
                        }
                        if (!remoteFonts) {
                            SnapshotProjection.retainLegacyFonts(published, snapshot);
                        }
                    }
                    SyncJson.Encoded encoded = SyncJson.encode(published);
                    // If publishing would produce exactly the remote snapshot, the existing
                    // snapshot id and hash are reused and no upload happens.
                    boolean reusable = encoded.sha256.equals(SyncJson.hash(snapshot));
                    String snapshotId = reusable ? head.snapshotId : store.uploadSnapshot(encoded);
                    String snapshotSha = reusable ? head.snapshotSha256 : encoded.sha256;
                    // Restart if local data changed while the snapshot was being built or
                    // uploaded.
                    if (!localFingerprint.equals(BibleSyncSnapshot.fingerprint(context, services, selection)))
                        continue;
                    guard.check();
                    AuthoritativeModules.check(signal);
                    // Status activity never moves backwards: it is the later of the head's
                    // activity and this device's.
                    long statusActivity = Math.max(head.activeAt, localActivity);
                    if (scopeVersionBeforeCapture != config.scopeSequence()) continue;
                    // A null result restarts the pass.
                    head = chain.commit(head, deviceId, statusActivity, snapshotId, snapshotSha);
                    if (head == null) continue;
                    config.setStatusRoot(accountId, location.root.id);
                    config.acceptSelectedStatus(accountId, head.id, head.generation,
                            localFingerprint, pushedVersion, "",
                            SnapshotProjection.fingerprint(published, selection),
                            scopeVersionBeforeCapture);
                } else {
                    // Remaining actions accept the head as is, with the remote snapshot's
                    // fingerprint as the remote baseline.
                    config.setStatusRoot(accountId, location.root.id);
                    config.acceptSelectedStatus(accountId, head.id, head.generation, localFingerprint,
                            pushedVersion, "", SnapshotProjection.fingerprint(snapshot, selection),
                            scopeVersionBeforeCapture);
                }
                adopted = head;
                break;
            }
            // Reached with null only when every pass ended in continue.
            if (adopted == null) throw new ConflictException();
            config.setRemoteRevision(accountId, revision(adopted));
            // A device seen for the first time on this account is registered after its first
            // successful sync.
            if (!ready) BibleSyncEngine.rememberDevice(context, client, location.folderId, deviceId);
            // A failure to record the verified installation does not fail the sync; it is only
            // logged.
            try {
                VerifiedSyncInstallation.record(context, accountId);
            } catch (IOException exception) {
                Log.w("BibleSync", "Fast startup disabled until local proof can be saved", exception);
            }
            BibleDevicePresenceWorker.enqueue(context, accountId, location.folderId, location.root.id);
            List<BibleSyncEngine.Device> devices = BibleSyncEngine.cachedDevices(context);
            stage(listener, "complete", AppText.get(R.string.ui_statut_bible_actualise_version_4ff1de3) + adopted.generation, 100);
            // The result carries the applied flag, the workspace mutation sequence and the adopted
            // revision.
            return new BibleSyncEngine.SyncResult(devices, applied, services.workspaces().localMutationSequence(),
                    accountId, revision(adopted), applied);
        } finally {
            BibleModuleSyncLock.release();
        }
    }

    /**
     * Compares the module sets of two snapshots by fingerprinting them with a selection in which
     * only modules are turned on.
     */
    private static boolean sameModules(JSONObject left, JSONObject right) throws IOException {
        BibleSyncSelection selection = new BibleSyncSelection(false, false, false, false, false, true, false);
        return SnapshotProjection.fingerprint(left, selection)
                .equals(SnapshotProjection.fingerprint(right, selection));
    }

    /**
     * Seeds the chain when Drive has no status root. Local data is trusted when there is no legacy
     * file, or when the chosen legacy file belongs to this device (current or legacy id) and this
     * device has synced before; otherwise the legacy file becomes the first snapshot. The chain is
     * then read back from Drive, and the seed is accepted locally only when local data was trusted
     * and the found root is the status just created.
     */
    private static DriveStatusStore.Location initialize(Context context, DriveClient client,
            DriveStatusStore.Location location, BibleSyncConfig config, String accountId,
            BibleServices services, AccountGuard guard, ImportProgress progress,
            CancellationSignal signal) throws IOException {
        JSONObject legacy = null;
        DriveItem legacyFile = null;
        String legacyFolder = null;
        HashMap<String, String> legacyFolderByFile = new HashMap<>();
        ArrayList<DriveItem> legacyFiles = new ArrayList<>();
        // Collects device-*.json files from every top-level bibl_sync folder and remembers each
        // file's folder for the module lookup.
        for (DriveItem folder : client.findChildren("root", "name='bibl_sync' and mimeType='application/vnd.google-apps.folder'")) {
            for (DriveItem candidate : client.findChildren(folder.id, "name contains 'device-'")) {
                if (!candidate.isFolder() && candidate.name.startsWith("device-")
                        && candidate.name.endsWith(".json")) {
                    legacyFiles.add(candidate);
                    legacyFolderByFile.put(candidate.id, folder.id);
                }
            }
        }
        // Newest first by modification time; reversed also reverses the id tiebreak, so equal
        // times put the larger id first.
        legacyFiles.sort(Comparator.comparingLong((DriveItem item) -> item.modifiedMillis)
                .thenComparing(item -> item.id).reversed());
        DriveItem fallbackFile = null;
        JSONObject fallback = null;
        // Each file is read with a 32 MiB cap; the first parsed one is kept as fallback, and the
        // first whose device is not marked retired is chosen.
        for (DriveItem candidate : legacyFiles) {
            JSONObject parsed = SyncJson.parse(SyncJson.read(
                    client.download(candidate.id), 32 * 1024 * 1024));
            if (fallbackFile == null) { fallbackFile = candidate; fallback = parsed; }
            JSONObject device = parsed.optJSONObject("device");
            if (device == null || !device.optBoolean("retired", false)) {
                legacy = parsed;
                legacyFile = candidate;
                legacyFolder = legacyFolderByFile.get(candidate.id);
                break;
            }
        }
        // When every device file is retired, the newest one is used.
        if (legacy == null && fallback != null) {
            legacy = fallback;
            legacyFile = fallbackFile;
            legacyFolder = legacyFolderByFile.get(fallbackFile.id);
        }
        // Only legacy schema version 1 is accepted; a missing schemaVersion reads as -1 and fails.
        if (legacy != null && legacy.optInt("schemaVersion", -1) != 1)
            throw new IOException(AppText.get(R.string.ui_lancienne_sauvegarde_bible_nest_pas_prise_en_charge_f253c53));
        JSONObject legacyDevice = legacy == null ? null : legacy.optJSONObject("device");
        boolean trustLocal = legacy == null || (legacyDevice != null
                && (config.deviceId().equals(legacyDevice.optString("id"))
                || config.legacyDeviceId().equals(legacyDevice.optString("id"))) && config.lastSyncAt() > 0L);
        long initialVersion = config.activitySequence();
        // When trusted, the local capture is projected over the normalized legacy data for the
        // configured selection.
        JSONObject snapshot = trustLocal ? SnapshotProjection.project(
                BibleSyncSnapshot.capture(context, services),
                legacy == null ? null : BibleSyncSnapshot.normalizeLegacy(legacy),
                BibleSyncSelection.from(config))
                : BibleSyncSnapshot.normalizeLegacy(legacy);
        if (trustLocal && legacy != null && SnapshotProjection.hasFonts(legacy)
                && !BibleSyncEngine.allDevicesKeepFontsLocal(context, client, location.folderId)) {
            SnapshotProjection.retainLegacyFonts(snapshot, legacy);
        }
        // Modules come from the local library when trusted, otherwise from the legacy modules
        // folder next to the chosen device file.
        if (config.syncModules()) {
            try {
                snapshot.put("modules", trustLocal
                        ? AuthoritativeModules.publish(services, client, location.folderId, progress, signal)
                        : legacyModules(client, legacyFolder));
            } catch (JSONException exception) { throw new IOException(exception); }
        }
        AuthoritativeModules.check(signal);
        guard.check();
        SyncJson.Encoded encoded = SyncJson.encode(snapshot);
        DriveStatusStore seed = new DriveStatusStore(client, location.folderId);
        String snapshotId = seed.uploadSnapshot(encoded);
        // Without a legacy device id the owner is "legacy".
        String legacyDeviceId = trustLocal ? config.deviceId() : (legacyDevice == null ? "legacy" : legacyDevice.optString("id", "legacy"));
        // An untrusted seed takes the legacy file's modification time as activity, never below 0.
        long initialActivity = trustLocal ? client.serverTimeMillis()
                : Math.max(0L, legacyFile.modifiedMillis);
        // Generation 1 with an empty parent id; the status id and the next id are both freshly
        // allocated.
        StatusChain.Status status = new StatusChain.Status(seed.allocateId(), "", 1L,
                seed.allocateId(), legacyDeviceId, initialActivity, snapshotId, encoded.sha256);
        seed.create(status);
        // Read back with locate so the caller continues with whatever root Drive now reports.
        DriveStatusStore.Location stored = DriveStatusStore.locate(client, false);
        if (stored.root == null)
            throw new IOException(AppText.get(R.string.ui_le_statut_initial_bible_na_pas_pu_etre_verifie_98ea09d));
        // When the found root is a different status, nothing is accepted here and the main loop
        // decides against that root.
        if (trustLocal && stored.root.id.equals(status.id)) {
            config.setStatusRoot(accountId, status.id);
            config.acceptStatus(accountId, status.id, 1L,
                    SnapshotProjection.fingerprint(snapshot, BibleSyncSelection.from(config)),
                    initialVersion);
        }
        return stored;
    }

    /**
     * Builds module entries from the legacy layout: module-*.json manifests paired with
     * module-<moduleId>.sqlite3 files in the modules folder; with no folder or no modules folder
     * the result is empty.
     */
    private static JSONArray legacyModules(DriveClient client, String storedFolder) throws IOException {
        JSONArray result = new JSONArray();
        String folder = storedFolder;
        if (folder == null)
            return result;
        DriveItem modulesFolder = null;
        for (DriveItem item : client.listChildren(folder))
            if (item.isFolder() && "modules".equals(item.name)) {
                modulesFolder = item;
                break;
            }
        if (modulesFolder == null) return result;
        HashMap<String, DriveItem> files = new HashMap<>();
        ArrayList<DriveItem> manifests = new ArrayList<>();
        for (DriveItem item : client.listChildren(modulesFolder.id)) {
            if (item.isFolder()) continue;
            if (item.name.endsWith(".sqlite3")) files.put(item.name, item);
            else if (item.name.startsWith("module-") && item.name.endsWith(".json")) manifests.add(item);
        }
        // Sorted by name so that, for duplicate moduleIds, the same manifest wins on every run.
        manifests.sort(Comparator.comparing(item -> item.name));
        HashSet<String> seen = new HashSet<>();
        for (DriveItem manifestItem : manifests) {
            // Manifests are read with a 512 KiB cap and handed to parseManifest before the module
            // is accepted.
            JSONObject manifest = SyncJson.parse(SyncJson.read(client.download(manifestItem.id), 512 * 1024));
            String moduleId = manifest.optString("moduleId");
            BibleModuleSyncEngine.parseManifest(manifest, moduleId);
            // Only the first manifest for each moduleId is kept.
            if (!seen.add(moduleId)) continue;
            DriveItem sqlite = files.get("module-" + moduleId + ".sqlite3");
            if (sqlite == null)
                throw new IOException(AppText.get(R.string.ui_lancienne_bibliotheque_drive_contient_un_module_incomplet_2373e8c));
            try {
                // Each entry is marked active and points at the legacy sqlite file by id, size and
                // md5.
                manifest.put("active", true).put("fileId", sqlite.id)
                        .put("bytes", sqlite.size).put("md5", sqlite.md5);
                result.put(manifest);
            } catch (JSONException exception) { throw new IOException(exception); }
        }
        return result;
    }

    /**
     * Forwards a stage to the listener when there is one.
     */
    private static void stage(BibleSyncEngine.SyncProgressListener listener, String label,
            String detail, int completed) {
        if (listener != null) listener.onStage(label, detail, completed);
    }
}
