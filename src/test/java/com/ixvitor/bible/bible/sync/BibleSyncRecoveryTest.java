/*
 * Checks that a pending restore journal in the app's files puts a showing dialog over a newly
 * built BibleActivity. While the journal has no backup, a retry reports the incomplete journal and
 * keeps the file. Once a backup object is added, the retry finishes, deletes the file, and the
 * dialog can be dismissed. The test rewrites the journal between taps, and the second tap
 * succeeds, so each retry reads the file as it is at that moment.
 */
package com.ixvitor.bible.bible.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(AppRunner.class)
public class BibleSyncRecoveryTest {
    @Test
    public void pendingRestoreBlocksTheScreenUntilItsRetrySucceeds() throws Exception {
        // The journal is written only after this start, so the activity built below is the one
        // that meets it.
        BibleActivity first = AppDriver.start();
        File pending = new File(first.getFilesDir(), "bible-sync-recovery/pending.json");
        pending.getParentFile().mkdirs();
        // A journal without the backup it would roll back to can't be settled.
        JSONObject journal = new JSONObject().put("account", "local-account").put("targetId", "status-1")
                .put("modules", false).put("dataApplied", false).put("recoveryId", UUID.randomUUID().toString());
        Files.write(pending.toPath(), journal.toString().getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(BibleActivity.class).setup();
        // The newest dialog after setup is the barrier that every later tap and wait looks inside.
        Dialog barrier = ShadowDialog.getLatestDialog();
        assertTrue(barrier.isShowing());
        tap(barrier, R.string.ui_reprendre_la_restauration_c2c8658);
        AppDriver.waitFor(() -> text(barrier, AppText.get(R.string.ui_journal_de_reprise_bible_incomplet_a6a2ebf)) != null);
        // A failed retry must leave pending.json in place.
        assertTrue(pending.isFile());

        // An empty backup object is enough for the next retry to complete and remove the file.
        journal.put("backup", new JSONObject());
        Files.write(pending.toPath(), journal.toString().getBytes(StandardCharsets.UTF_8));
        tap(barrier, R.string.ui_reprendre_la_restauration_c2c8658);
        AppDriver.waitFor(() -> text(barrier, AppText.get(R.string.ui_la_restauration_locale_est_terminee_6e706b6)) != null);
        assertFalse(pending.isFile());
        tap(barrier, R.string.ui_continuer_129ffff);
        assertFalse(barrier.isShowing());
    }

    /**
     * Waits for the label, then clicks the matching TextView itself rather than climbing to a
     * clickable parent as AppDriver.click does.
     */
    private static void tap(Dialog dialog, int label) throws InterruptedException {
        AppDriver.waitFor(() -> text(dialog, AppText.get(label)) != null);
        text(dialog, AppText.get(label)).performClick();
        AppDriver.idle();
    }

    /** The visible view in the dialog whose text holds the given one. */
    private static View text(Dialog dialog, String value) {
        return find(dialog.getWindow().getDecorView(), value);
    }

    /**
     * Matches on contains rather than AppDriver.find's startsWith, so a message that only includes
     * the text still counts.
     */
    private static View find(View view, String value) {
        return AppDriver.first(view, shown -> shown instanceof TextView
                && ((TextView) shown).getText().toString().contains(value));
    }
}
