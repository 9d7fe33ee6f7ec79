/*
 * Runs one two-way sync pass between a local and a remote endpoint. `previewDetail` and `execute`
 * each scan both sides fresh and ask `SyncPlanner` for actions, using the stored baselines (last
 * verified hash per path) and the `propagateDeletes` flag. `previewDetail` stops at the plan.
 * `execute` carries out the actions in order, checking each transfer by hash and updating the
 * `BaselineStore` right after each action succeeds. A pass that stops midway therefore keeps the
 * baselines for the work already done. Conflicts are only counted and passed to the
 * `ConflictSink`, never resolved here.
 */
package com.ixvitor.bible.work;

import com.ixvitor.bible.R;
import com.ixvitor.bible.core.FileRecord;
import com.ixvitor.bible.core.ScanResult;
import com.ixvitor.bible.core.StorageEndpoint;
import com.ixvitor.bible.core.SyncAction;
import com.ixvitor.bible.core.SyncPlanner;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Applique un plan de synchronisation bidirectionnelle entre deux points. */
public final class SyncCoordinator {
    /**
     * `onStep` is called twice per action, once before and once after it runs. With three actions
     * the calls are (0,3), (1,3), (1,3), (2,3), (2,3), (3,3).
     */
    public interface Progress { void onStep(int done, int total, String path, String stage); }
    /**
     * `load` returns a path-to-hash map used for planning. `verified` and `removed` are called one
     * action at a time as each succeeds.
     */
    public interface BaselineStore {
        Map<String, String> load(); void verified(String path, String md5); void removed(String path);
    }
    public interface ConflictSink { void found(String path, FileRecord local, FileRecord remote); }

    /**
     * Holds a copy of the actions, so later changes to the planner's list do not show here.
     */
    public static final class Result {
        public final List<SyncAction> actions; public final int transferred; public final int conflicts; public final int deleted;
        Result(List<SyncAction> actions, int transferred, int conflicts, int deleted) {
            this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
            this.transferred = transferred; this.conflicts = conflicts; this.deleted = deleted;
        }
    }

    public static final class Preview {
        public final List<SyncAction> actions;
        public final List<String> localSkipped;
        public final List<String> remoteSkipped;
        Preview(List<SyncAction> actions, List<String> localSkipped, List<String> remoteSkipped) {
            this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
            this.localSkipped = Collections.unmodifiableList(new ArrayList<>(localSkipped));
            this.remoteSkipped = Collections.unmodifiableList(new ArrayList<>(remoteSkipped));
        }
    }

    private final StorageEndpoint local; private final StorageEndpoint remote;
    private final BaselineStore baselines; private final boolean propagateDeletes;

    public SyncCoordinator(StorageEndpoint local, StorageEndpoint remote, BaselineStore baselines,
                           boolean propagateDeletes) {
        this.local = local; this.remote = remote; this.baselines = baselines;
        this.propagateDeletes = propagateDeletes;
    }

    public List<SyncAction> preview() throws IOException {
        return previewDetail().actions;
    }

    /** Analyse les deux espaces sans transfert. */
    public Preview previewDetail() throws IOException {
        // Nothing is kept between calls, so a later `execute` may plan different actions than this
        // preview.
        ScanResult l = local.scan(), r = remote.scan();
        return new Preview(SyncPlanner.plan(l, r, baselines.load(), propagateDeletes),
                l.skipped, r.skipped);
    }

    public Result execute(Progress progress, ConflictSink conflictSink) throws IOException {
        // `execute` rescans instead of reusing a preview, so it always acts on the current state
        // of both sides.
        ScanResult l = local.scan(), r = remote.scan();
        List<SyncAction> actions = SyncPlanner.plan(l, r, baselines.load(), propagateDeletes);
        int transferred = 0, conflicts = 0, deleted = 0, done = 0;
        for (SyncAction action : actions) {
            // Checked before and after the progress callback. The flag is not cleared, and the
            // subclass lets callers tell a cancel apart from other I/O failures.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(AppText.get(R.string.ui_synchronisation_annulee_4e9ab31));
            // Either record is null when the path is absent on that side.
            FileRecord lr = l.files.get(action.path), rr = r.files.get(action.path);
            if (progress != null) progress.onStep(done, actions.size(), action.path, label(action.kind));
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(AppText.get(R.string.ui_synchronisation_annulee_4e9ab31));
            switch (action.kind) {
                // The baseline is updated only after the transfer is verified. If the transfer
                // throws, the loop ends and the remaining actions are not run.
                case UPLOAD -> { transfer(local, remote, lr); baselines.verified(action.path, lr.md5); transferred++; }
                case DOWNLOAD -> { transfer(remote, local, rr); baselines.verified(action.path, rr.md5); transferred++; }
                case TRASH_REMOTE -> { remote.trash(action.path); baselines.removed(action.path); deleted++; }
                case TRASH_LOCAL -> { local.trash(action.path); baselines.removed(action.path); deleted++; }
                // Files and baselines are left as they are, so the same conflict is planned again
                // next pass until it is resolved elsewhere.
                case CONFLICT -> { conflicts++; if (conflictSink != null) conflictSink.found(action.path, lr, rr); }
                case NONE -> {
                    // For no action, the baseline is refreshed when both sides hold the same hash
                    // and dropped when the path exists on neither side. Any other case is left
                    // alone.
                    if (lr != null && rr != null && lr.md5 != null && lr.md5.equals(rr.md5)) baselines.verified(action.path, lr.md5);
                    else if (lr == null && rr == null) baselines.removed(action.path);
                }
            }
            done++; if (progress != null) progress.onStep(done, actions.size(), action.path, label(action.kind));
        }
        return new Result(actions, transferred, conflicts, deleted);
    }

    private static void transfer(StorageEndpoint source, StorageEndpoint target, FileRecord record)
            throws IOException {
        // Without a hash the write could not be verified, so the transfer is refused. The same
        // relative path is used on source and target.
        if (record == null || record.md5 == null) throw new IOException(AppText.get(R.string.ui_empreinte_absente_pour_le_fichier_a_transferer_2b2abcb));
        try (InputStream input = source.read(record.path)) {
            FileRecord result = target.write(record.path, input, record.size, record.md5);
            if (result == null || !record.md5.equals(result.md5))
                throw new IOException(AppText.get(R.string.ui_la_verification_du_fichier_a_echoue_36ea893) + record.path);
        }
    }

    /**
     * `default` covers `NONE`.
     */
    private static String label(SyncAction.Kind kind) {
        return switch (kind) {
            case UPLOAD -> AppText.get(R.string.ui_envoi_3f9b9bd);
            case DOWNLOAD -> AppText.get(R.string.ui_telechargement_de2a673);
            case CONFLICT -> AppText.get(R.string.ui_conflit_a_resoudre_167f808);
            case TRASH_LOCAL, TRASH_REMOTE -> AppText.get(R.string.ui_mise_a_la_corbeille_2da43ef);
            default -> AppText.get(R.string.ui_verification_bb27abf);
        };
    }

}
