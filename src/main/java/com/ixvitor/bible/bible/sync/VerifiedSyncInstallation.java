/*
 * Keeps a small JSON proof file showing that an account's sync configuration reached a settled
 * state. record writes a snapshot of the configuration's identity fields (status root, status ID,
 * generation, baselines, accepted scopes). ready rebuilds the same identity from the current
 * BibleSyncConfig and compares both in canonical form, so any change to those values makes the
 * stored proof stale. Both methods refuse when a recovery file is pending or when scopes are
 * unsettled.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public final class VerifiedSyncInstallation {
    private VerifiedSyncInstallation() { }

    /**
     * The file sits in the no-backup directory, and its name includes the hex hashCode of the
     * files-directory path, so a different files path looks for a different proof file.
     */
    private static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "bible-sync-ready-"
                + Integer.toHexString(context.getFilesDir().getAbsolutePath().hashCode()) + ".json");
    }

    /**
     * Every field here takes part in the equality test in ready, so changing the schema number or
     * any field invalidates proofs already on disk.
     */
    private static JSONObject identity(BibleSyncConfig configuration, String account) throws Exception {
        return new JSONObject()
                .put("schema", 1)
                .put("account", account)
                .put("root", configuration.statusRoot(account))
                .put("status", configuration.statusId(account))
                .put("generation", configuration.statusGeneration(account))
                .put("baseline", configuration.baselineHash(account))
                .put("remoteBaseline", configuration.remoteBaselineHash(account))
                .put("scopes", configuration.acceptedScopeSequence());
    }

    public static boolean ready(Context context, String account) {
        if (account == null || account.isEmpty()) return false;
        // A pending recovery file under the files directory always means not ready, whatever the
        // proof file says.
        if (new File(context.getFilesDir(), "bible-sync-recovery/pending.json").isFile()) return false;
        BibleSyncConfig configuration = new BibleSyncConfig(context);
        // An empty baseline, root or status ID, unaccepted or pending scopes, or uncertain
        // activity each rule out readiness before the file is touched.
        if (configuration.baselineHash(account).isEmpty() || configuration.statusRoot(account).isEmpty()
                || configuration.statusId(account).isEmpty() || configuration.acceptedScopeSequence()
                != configuration.scopeSequence() || !configuration.pendingScopes().isEmpty()
                || configuration.uncertainActivity()) return false;
        try {
            File current = file(context);
            // The 16 KiB cap is checked on the file length first, and again by read while
            // streaming.
            if (!current.isFile() || current.length() > 16_384) return false;
            // Comparing canonical text means that key order and formatting in the stored file do
            // not matter; any read, parse or serialisation error counts as not ready.
            return SyncJson.canonical(SyncJson.parse(SyncJson.read(new FileInputStream(current), 16_384)))
                    .equals(SyncJson.canonical(identity(configuration, account)));
        } catch (Exception ignored) { return false; }
    }

    static void record(Context context, String account) throws IOException {
        // A proof that already matches is not rewritten.
        if (ready(context, account)) return;
        BibleSyncConfig configuration = new BibleSyncConfig(context);
        if (configuration.baselineHash(account).isEmpty() || configuration.statusId(account).isEmpty()
                || configuration.statusRoot(account).isEmpty() || configuration.acceptedScopeSequence()
                != configuration.scopeSequence() || !configuration.pendingScopes().isEmpty()
                || new File(context.getFilesDir(), "bible-sync-recovery/pending.json").isFile()) return;
        try {
            File current = file(context);
            File parent = current.getParentFile();
            // The no-backup directory is created if missing; failing to create it raises an
            // IOException.
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException(AppText.get(R.string.ui_preuve_locale_de_synchronisation_inaccessible_eb1890c));
            // JSON errors from identity are wrapped into IOException by the catch below;
            // IOExceptions pass through unchanged.
            BibleSyncSnapshot.write(current, identity(configuration, account));
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException(e); }
    }
}
