/*
 * Schedules and reconciles background Bible-module import jobs on WorkManager, treating the
 * ImportSession saved in ImportSessionStore as the source of truth. A session is first saved in
 * QUEUED and prepared by a ModuleImportWorker whose work ID equals the session ID. Once the
 * session is PREPARED, commit claims a fresh work ID, persists it and enqueues a second worker
 * with the collision policy. Every read-modify-write of a session runs under a lock on the class,
 * while the wait for WorkManager to accept a request happens after that lock is released. prepare
 * and commit block on futures for up to ten seconds, so they refuse the main thread.
 */
package com.ixvitor.bible.bible.importer;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ImportJobController {
    private final Context context;
    private final WorkManager workManager;
    /**
     * Each controller builds its own store object, so the locks below are taken on the class
     * rather than the instance to serialise session updates across all controllers in the process.
     */
    private final ImportSessionStore store;

    public ImportJobController(Context context) {
        // The application context is kept so the controller never holds on to an Activity.
        this.context = context.getApplicationContext();
        workManager = WorkManager.getInstance(context);
        store = new ImportSessionStore(context);
    }

    /**
     * Retains the source under a new random ID, then prepares a fresh session keyed by that same
     * ID, so the retained source, the session and the preparation job share one UUID.
     */
    public UUID prepare(Uri source) throws IOException {
        requireBackgroundThread();
        UUID id = UUID.randomUUID();
        Uri durable = DurableImportSource.retain(context, source, id);
        try {
            return prepare(durable, id, false);
        } catch (IOException | RuntimeException exception) {
            // Release the retained source only when no session was persisted for it.
            try {
                // A saved session names the retained URI as its source, so releasing the URI would
                // strand that session; a store failure here is attached to the original exception
                // instead of replacing it.
                if (store.loadSession(id.toString()) == null) DurableImportSource.release(context, durable);
            } catch (IOException cleanupFailure) { exception.addSuppressed(cleanupFailure); }
            throw exception;
        }
    }

    /** Queues preparation of a catalogue download that is committed automatically once prepared. */
    public UUID prepareCatalogDownload(Uri sourceUri, UUID sessionId) throws IOException {
        // Creates the session if it is absent; the last flag makes the worker receive
        // auto_commit_catalog in its input data.
        return prepare(sourceUri, sessionId, false, true);
    }

    /**
     * Resumes a persisted catalogue download. Returns null when no session exists
     * for the ID, and starts the commit when the session is already prepared.
     */
    public UUID resumeCatalogDownload(Uri sourceUri, UUID sessionId) throws IOException {
        // The phase is reloaded after prepare because prepare may have just marked a stale session
        // FAILED; only a PREPARED session is handed to commit, and KEEP_BOTH is passed as the
        // collision policy.
        UUID returned = prepare(sourceUri, sessionId, true, true);
        if (returned != null) {
            ImportSession session = store.loadSession(sessionId.toString());
            if (session != null && session.getPhase() == ImportSession.Phase.PREPARED) {
                commit(sessionId.toString(), CollisionPolicy.KEEP_BOTH);
            }
        }
        return returned;
    }

    private UUID prepare(Uri sourceUri, UUID sessionId, boolean existingOnly) throws IOException {
        return prepare(sourceUri, sessionId, existingOnly, false);
    }

    /**
     * Idempotent per session ID: an existing session and its known job are reused, and a session
     * still QUEUED or PREPARING that WorkManager has no record of is enqueued again. A missing
     * session is created and queued.
     */
    private UUID prepare(Uri sourceUri, UUID sessionId, boolean existingOnly, boolean autoCommitCatalog)
            throws IOException {
        requireBackgroundThread();
        if (sourceUri == null) {
            throw new IllegalArgumentException(AppText.get(R.string.ui_a_source_document_is_required_dfb49ad));
        }
        // Only content and file URIs are accepted; for example, an http URI throws before any
        // session is saved.
        if (!"content".equalsIgnoreCase(sourceUri.getScheme())
                && !"file".equalsIgnoreCase(sourceUri.getScheme())) {
            throw new IOException("Unsupported source URI scheme");
        }
        synchronized (ImportJobController.class) {
            ImportSession existing = store.loadSession(sessionId.toString());
            if (existingOnly && existing == null) return null;
            if (existing != null) {
                // A session ID that is already tied to another source is rejected rather than
                // silently retargeted.
                if (!sourceUri.toString().equals(existing.getSourceUri())) {
                    throw new IOException("The catalogue download is already linked to a different import source");
                }
                WorkInfo existingWork = workInfo(sessionId);
                if (existingWork != null) {
                    // A finished job whose session never left QUEUED or PREPARING ended without
                    // recording an outcome, so the session is marked FAILED. A job in any other
                    // state leaves the session untouched.
                    if (existingWork.getState().isFinished()
                            && (existing.getPhase() == ImportSession.Phase.QUEUED
                            || existing.getPhase() == ImportSession.Phase.PREPARING)) {
                        existing.setPhase(ImportSession.Phase.FAILED);
                        existing.setFailure(AppText.get(R.string.ui_la_preparation_du_module_a_ete_interrompue_relancez_la_dep_d0272f5));
                        store.save(existing);
                    }
                    return sessionId;
                }
                // No job is known: sessions past preparation are returned as they are, while
                // QUEUED or PREPARING ones fall through and are enqueued again under the same ID.
                if (existing.getPhase() != ImportSession.Phase.QUEUED
                        && existing.getPhase() != ImportSession.Phase.PREPARING) return sessionId;
            } else {
                // The session is saved in QUEUED before enqueueing, so a retry after a failed
                // enqueue finds it again.
                store.save(new ImportSession(sessionId.toString(), sourceUri.toString()));
            }
            Data.Builder data = new Data.Builder()
                    .putString("action", "prepare")
                    .putString("session_id", sessionId.toString());
            if (autoCommitCatalog) data.putBoolean("auto_commit_catalog", true);
            Data input = data.build();
            // The preparation work ID is the session ID, and cancel relies on this to recognise a
            // preparation job.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ModuleImportWorker.class)
                    .setId(sessionId)
                    .setInputData(input).addTag("bible-import-" + sessionId).build();
            // KEEP on the per-session unique name means a repeated or concurrent enqueue leaves an
            // existing job in place.
            enqueue(workManager.enqueueUniqueWork("bible-import-prepare-" + sessionId,
                    ExistingWorkPolicy.KEEP, request), sessionId.toString(), false);
            return sessionId;
        }
    }

    /**
     * Starts or reconciles the commit job for a session and returns its work ID; repeated calls
     * return the same ID while that job is queued or running.
     */
    public UUID commit(String sessionId, CollisionPolicy policy) throws IOException {
        requireBackgroundThread();
        UUID workId;
        synchronized (ImportJobController.class) {
            ImportSession session = store.loadSession(sessionId);
            if (session == null) throw new IOException("Import session is missing");
            // A completed session returns its recorded commit job ID without enqueuing anything.
            if (session.getPhase() == ImportSession.Phase.COMPLETED && session.getCommitWorkId() != null) {
                return UUID.fromString(session.getCommitWorkId());
            }
            // Allowed phases are PREPARED, PARTIAL, COMMITTING, or FAILED and CANCELLED once the
            // commit had started; for example, FAILED with commitStarted false means preparation
            // failed, and it is rejected.
            if (session.getPhase() != ImportSession.Phase.PREPARED
                    && session.getPhase() != ImportSession.Phase.PARTIAL
                    && session.getPhase() != ImportSession.Phase.COMMITTING
                    && !(session.isCommitStarted()
                    && (session.getPhase() == ImportSession.Phase.FAILED
                    || session.getPhase() == ImportSession.Phase.CANCELLED))) {
                throw new IOException("Import session is not prepared; retry source preparation first");
            }
            // A queued or running commit is reused; one unknown to WorkManager is
            // re-enqueued under the same ID, and a finished one gets a new ID.
            if (session.isCommitWorkActive() && session.getCommitWorkId() != null) {
                workId = UUID.fromString(session.getCommitWorkId());
                WorkInfo work = workInfo(workId);
                JobDisposition disposition = disposition(work == null ? null : work.getState());
                if (disposition == JobDisposition.REUSE_EXISTING) return workId;
                // On ENQUEUE_NEW_ID the old job has finished, so a new ID is claimed and saved. On
                // REENQUEUE_SAME_ID the saved ID is kept and goes straight to enqueue.
                if (disposition != JobDisposition.REENQUEUE_SAME_ID) {
                    workId = UUID.randomUUID();
                    session.setCommitWork(workId.toString(), true);
                    store.save(session);
                }
            } else {
                workId = UUID.randomUUID();
                // The new commit claim is persisted before the job is enqueued.
                session.setCommitWork(workId.toString(), true);
                store.save(session);
            }
        }
        // Built outside the lock; the collision policy reaches the worker by its enum name.
        Data input = new Data.Builder()
                .putString("action", "commit")
                .putString("session_id", sessionId)
                .putString("collision", policy.name()).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ModuleImportWorker.class)
                .setId(workId)
                .setInputData(input).addTag("bible-import-" + sessionId).build();
        // The unique name includes the work ID, so each claim is separate unique work and KEEP
        // only absorbs a repeat of the same claim.
        enqueue(workManager.enqueueUniqueWork("bible-import-commit-" + sessionId + "-" + workId,
                ExistingWorkPolicy.KEEP, request), sessionId, true);
        return workId;
    }

    /**
     * Cancels the job in WorkManager first, then rolls the session back only if that job had not
     * started: a queued preparation becomes CANCELLED and a queued commit returns to PREPARED.
     * Sessions in PREPARING or COMMITTING are left for the worker to settle. Store failures are
     * swallowed, so this never throws IOException.
     */
    public void cancel(UUID workId) {
        workManager.cancelWorkById(workId);
        try {
            synchronized (ImportJobController.class) {
                String sessionId = store.sessionIdForWorkId(workId.toString());
                if (sessionId == null) return;
                ImportSession session = store.loadSession(sessionId);
                if (session == null || session.getPhase() == ImportSession.Phase.PREPARING
                        || session.getPhase() == ImportSession.Phase.COMMITTING) return;
                // Preparation jobs use the session ID as their work ID, so a match on the session
                // ID identifies one.
                boolean preparation = workId.toString().equals(session.getSessionId())
                        && session.getPhase() == ImportSession.Phase.QUEUED;
                boolean commit = workId.toString().equals(session.getCommitWorkId())
                        && session.isCommitWorkActive()
                        && session.getPhase() == ImportSession.Phase.PREPARED;
                if (!preparation && !commit) return;
                session.setPhase(commit
                        ? ImportSession.Phase.PREPARED : ImportSession.Phase.CANCELLED);
                session.setFailure("Import cancelled before the worker started");
                // With the active flag cleared, the next commit call claims a new work ID instead
                // of reusing this one.
                session.setCommitWork(workId.toString(), false);
                store.save(session);
                // Every item gets an entry that is not completed, so getModulesToResume on this
                // report lists each item's module ID.
                List<ImportReport.EntryResult> entries = new ArrayList<>();
                for (ImportSession.Item item : session.getItems()) {
                    entries.add(new ImportReport.EntryResult(item.getDisplayName(), item.getModuleId(),
                            "CANCELLED", false, "No catalog changes were made by this queued job"));
                }
                store.saveReport(new ImportReport(sessionId, ImportReport.Status.CANCELLED,
                        entries, session.getFailure()));
            }
        } catch (IOException ignored) { }
    }

    /**
     * Maps a WorkInfo state to what commit should do. RUNNING, ENQUEUED or BLOCKED gives
     * REUSE_EXISTING. Null gives REENQUEUE_SAME_ID; it means WorkManager has no record of the job,
     * for example when the claim was saved but the enqueue never landed.
     */
    static JobDisposition disposition(WorkInfo.State state) {
        if (state == null) return JobDisposition.REENQUEUE_SAME_ID;
        if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.BLOCKED
                || state == WorkInfo.State.RUNNING) return JobDisposition.REUSE_EXISTING;
        // Any finished state needs a new work ID.
        return JobDisposition.ENQUEUE_NEW_ID;
    }

    private WorkInfo workInfo(UUID workId) throws IOException {
        try {
            // Blocks for up to 10 seconds; the future yields null for an unknown ID, which callers
            // treat as no job.
            return workManager.getWorkInfoById(workId).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so that code further up the call chain still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while checking the import job", exception);
        } catch (ExecutionException | TimeoutException exception) {
            throw new IOException("Unable to check the import job state", exception);
        }
    }

    /**
     * Waits up to 10 seconds for WorkManager to accept the request. Only an outright scheduling
     * failure is recorded on the session; an interrupt or timeout leaves the persisted claim so a
     * later call with the same ID can reconcile it.
     */
    private void enqueue(Operation operation, String sessionId, boolean commit)
            throws IOException {
        try {
            operation.getResult().get(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // The persisted claim is left in place so a retry can reconcile the same ID.
            throw new IOException("Interrupted while scheduling the import; retry to reconcile its persisted ID",
                    exception);
        } catch (TimeoutException exception) {
            throw new IOException("WorkManager scheduling did not finish; retry to reconcile its persisted ID",
                    exception);
        } catch (ExecutionException exception) {
            recordEnqueueFailure(sessionId, "WorkManager could not schedule the import", commit);
            throw new IOException("WorkManager could not schedule the import", exception);
        }
    }

    /**
     * Marks the claimed job inactive and records the message. A failed preparation, or a commit
     * that had already started, moves the session to FAILED. A commit that never started keeps its
     * phase, for example PREPARED, so commit can simply be called again. The new report keeps any
     * earlier entries, and store errors are ignored because the caller throws anyway.
     */
    private void recordEnqueueFailure(String sessionId, String message, boolean commit) {
        try { synchronized (ImportJobController.class) {
            ImportSession session = store.loadSession(sessionId);
            if (session == null) return;
            session.setCommitWork(session.getCommitWorkId(), false);
            if (!commit || session.isCommitStarted()) session.setPhase(ImportSession.Phase.FAILED);
            session.setFailure(message);
            store.save(session);
            ImportReport previous = store.loadReport(sessionId);
            store.saveReport(new ImportReport(sessionId, ImportReport.Status.FAILED,
                    previous == null ? Collections.emptyList() : previous.getEntries(), message));
        } } catch (IOException ignored) { }
    }

    /**
     * The 10-second future waits and the store I/O would otherwise stall the UI thread.
     */
    private static void requireBackgroundThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Bible import jobs must be scheduled from a background executor");
        }
    }

    /**
     * Decision taken by commit for a previously claimed commit job.
     */
    enum JobDisposition { REUSE_EXISTING, REENQUEUE_SAME_ID, ENQUEUE_NEW_ID }
}
