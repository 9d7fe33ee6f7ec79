/*
 * Shows a dialog offering the update recorded under available_manifest in the drive_sync_updates
 * preferences, but only while the activity is in the foreground. resume registers a listener so
 * that a manifest written later also triggers the dialog, and pause unregisters it and dismisses
 * any open dialog. Each version is offered once: either button stores it as last_prompted, and the
 * update button starts AppUpdateInstaller.downloadAndInstall.
 */
package com.ixvitor.bible.update;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.BuildConfig;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.BibleDialog;
import com.ixvitor.bible.i18n.AppText;

import org.json.JSONObject;

public final class AppUpdatePrompt {
    private final Activity activity;
    private final SharedPreferences preferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;
    private AlertDialog dialog;
    /**
     * True between resume and pause; the listener and showAvailable do nothing otherwise.
     */
    private boolean foreground;

    public AppUpdatePrompt(Activity activity) {
        this.activity = activity;
        // Posts to the UI thread, where the dialog has to be created.
        listener = (p, key) -> {
            if ("available_manifest".equals(key))
                activity.runOnUiThread(this::showAvailable);
        };
        preferences = activity.getSharedPreferences(
                "drive_sync_updates", Activity.MODE_PRIVATE);
    }

    public void resume() {
        // The flag prevents registering the listener twice across repeated resume calls.
        if (!foreground) {
            foreground = true;
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }
        showAvailable();
    }

    public void pause() {
        foreground = false;
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showAvailable() {
        // dialog != null keeps a second dialog from opening when the listener fires while one is
        // already shown.
        if (!foreground || dialog != null || activity.isFinishing()
                || activity.isDestroyed()) return;
        try {
            // A missing key gives an empty object; malformed JSON throws, and the catch ignores
            // it.
            JSONObject manifest = new JSONObject(preferences.getString(
                    "available_manifest", "{}"));
            if (!UpdateManifestPolicy.available(
                    manifest, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE)) return;
            int versionCode = manifest.optInt("versionCode", 0);
            // Skips versions already offered: after 470 is dismissed, last_prompted is 470 and
            // only 471 or higher shows again.
            if (preferences.getInt("last_prompted", 0) >= versionCode) return;
            String name = manifest.optString("versionName",
                    Integer.toString(versionCode));
            dialog = new BibleDialog.Builder(activity)
                    .setPresentation(BibleDialog.Presentation.UPDATE)
                    .setTitle(AppText.get(R.string.ui_bible_3ba887e) + name
                            + AppText.get(R.string.ui_est_disponible_520c2b2))
                    .setMessage(AppText.get(R.string.ui_installer_la_nouvelle_version_vos_donnees_et_vos_fenetres__fa39e97))
                    .setNegativeButton(AppText.get(R.string.ui_plus_tard_1f42ab3), (d, w) -> preferences.edit()
                            .putInt("last_prompted", versionCode).apply())
                    .setPositiveButton(AppText.get(R.string.ui_mettre_a_jour_e97e6c6), (d, w) -> {
                        preferences.edit().putInt("last_prompted", versionCode).apply();
                        AppUpdateInstaller.downloadAndInstall(activity);
                    })
                    .create();
            // Clearing the field on dismiss lets a later change open a new dialog.
            dialog.setOnDismissListener(d -> dialog = null);
            dialog.show();
        } catch (Exception ignored) {}
    }
}
