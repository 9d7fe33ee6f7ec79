/*
 * Drives the account screen through its buttons and checks that connecting, then disconnecting,
 * Google Drive changes what a fresh DriveAuth reports. Each press waits for its button to appear,
 * clicks it, and lets the main looper go idle.
 */
package com.ixvitor.bible.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View;
import android.widget.Button;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.stubs.LocalDrive;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/**
 * AppRunner resets WorkManager and the app singletons, so this test starts from a fresh
 * application.
 */
@RunWith(AppRunner.class)
public class DriveAuthTest {
    @Test
    public void accountScreenConnectsThenDisconnectsDrive() throws Exception {
        BibleActivity activity = AppDriver.start();
        activity.openAccountSettings();
        press(activity, R.string.ui_connecter_google_drive_674dffd);
        AppDriver.waitFor(() -> shows(activity, R.string.ui_connecte_ce09957));
        // After connecting, accountId must equal the permission id of the LocalDrive stub.
        assertEquals(LocalDrive.PERMISSION_ID, new DriveAuth(activity).accountId());

        press(activity, R.string.ui_deconnecter_google_drive_d31424a);
        // The second label is a separate button that appears only after the first press; press
        // waits for it.
        press(activity, R.string.ui_deconnecter_9c1ef39);
        AppDriver.waitFor(() -> shows(activity, R.string.ui_non_connecte_35a6550));
        // Once disconnected, a fresh DriveAuth must throw ConsentRequiredException, the failure
        // MainActivity's accountOrExplain reports as not connected.
        assertThrows(DriveAuth.ConsentRequiredException.class, new DriveAuth(activity)::accountId);
    }

    private static boolean shows(BibleActivity activity, int text) {
        // Whole screen lines are compared, so a longer line that merely contains the label does
        // not count.
        return Arrays.asList(AppDriver.screenText(activity).split("\n")).contains(AppText.get(text));
    }

    /** Waits for the button labelled exactly with the string and presses it. */
    private static void press(BibleActivity activity, int label) throws InterruptedException {
        AppDriver.waitFor(() -> button(activity.getWindow().getDecorView(), AppText.get(label)) != null);
        // The button is looked up again after the wait, since the view tree may have been rebuilt
        // meanwhile.
        button(activity.getWindow().getDecorView(), AppText.get(label)).performClick();
        AppDriver.idle();
    }

    private static View button(View view, String label) {
        // contentEquals compares the button's CharSequence text with the label exactly.
        return AppDriver.first(view, shown -> shown instanceof Button
                && label.contentEquals(((Button) shown).getText()));
    }
}
