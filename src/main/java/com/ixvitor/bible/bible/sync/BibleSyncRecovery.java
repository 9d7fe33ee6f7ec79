/*
 * Resumes an interrupted sync at startup when a pending recovery file exists, holding the module
 * sync lock so it never overlaps other module sync work. Returns null when there is nothing to do
 * or recovery succeeds, otherwise a user message.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;

public final class BibleSyncRecovery {
    private BibleSyncRecovery() {}

    public static String restoreOnStartup(Context context, BibleServices services) {
        if (!new File(context.getFilesDir(), "bible-sync-recovery/pending.json").isFile())
            return null;
        if (!BibleModuleSyncLock.tryAcquire())
            return AppText.get(R.string.ui_la_reprise_de_la_synchronisation_attend_la_fin_de_linstall_bf5729f);
        try {
            BibleSyncSnapshot.recover(context, services);
            return null;
        } catch (IOException | RuntimeException error) {
            return AppText.get(R.string.ui_la_reprise_de_la_synchronisation_reste_a_terminer_b7d43fe)
                    + error.getMessage();
        } finally {
            // Reached only after tryAcquire succeeded, so the lock is always released by its
            // holder.
            BibleModuleSyncLock.release();
        }
    }
}
