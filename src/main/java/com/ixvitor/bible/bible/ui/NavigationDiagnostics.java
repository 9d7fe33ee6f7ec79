/*
 * Records the first uncaught exception of the process to a file and offers that report in a dialog
 * the next time a screen calls showPending. install must run first: it creates the
 * NavigationFailureLog and chains a crash handler in front of whatever handler was already set.
 * markScreen keeps the name of the current screen so the crash text can include it. From the
 * dialog, the report can be copied, which clears the log, sent through a mail app, which hides it
 * for this process only, or closed, which clears it; a fallback dialog appears when no mail app
 * can take it.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.BuildConfig;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.diagnostics.NavigationFailureLog;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Process-local, re-entrancy-safe diagnostics for startup and navigation failures. */
public final class NavigationDiagnostics {
    /**
     * Written by markScreen on any thread and read by the crash handler on whichever thread
     * failed, hence volatile; it reads "Bible" until a screen is marked.
     */
    private static volatile String screen = "Bible";
    private static NavigationFailureLog log;
    /**
     * True from the moment a report dialog is scheduled until it is dismissed, so repeated
     * showPending calls never stack two dialogs.
     */
    private static boolean dialogShowing;
    /**
     * Report text last handed to a mail app; identical text is not offered again while this
     * process lives.
     */
    private static String handedOffReport;
    private NavigationDiagnostics() { }
    public static synchronized void install(Context context) {
        // Idempotent: only the first call creates the log and chains the handler, and synchronized
        // keeps two concurrent first calls from both chaining.
        if (log != null) return;
        Context app = context.getApplicationContext();
        log = new NavigationFailureLog(new File(app.getFilesDir(), "bible-diagnostics/navigation-failure.txt"));
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Shared by every thread, so only the first uncaught exception is written even if another
        // thread fails while it is being reported.
        AtomicBoolean reported = new AtomicBoolean();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (reported.compareAndSet(false, true)) {
                try {
                    log.write(AppText.get(R.string.ui_bible_3ba887e) + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")" + AppText.get(R.string.ui_ecran_b7363fe) + screen + AppText.get(R.string.ui_appareil_ec8663b)
                            + Build.MANUFACTURER + " " + Build.MODEL + AppText.get(R.string.ui_android_0a2d1fa) + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\nThread : " + thread.getName(), error);
                } catch (Throwable ignored) { }
            }
            // The previous handler always runs after the write attempt, which is why any write
            // failure above is swallowed; with no previous handler the process is killed directly.
            if (previous != null) previous.uncaughtException(thread, error);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
    }
    public static void markScreen(String name) { screen = name; }
    public static void showPending(Activity activity) {
        if (log == null || dialogShowing || activity.isFinishing() || activity.isDestroyed()) return;
        String report;
        try { report = log.read(); } catch (IOException e) { return; }
        // Nothing is shown when no report exists, when it is blank, or when it is the one already
        // handed to a mail app.
        if (report == null || report.trim().isEmpty() || report.equals(handedOffReport)) return;
        // Set before posting rather than inside the runnable, so a second call arriving before the
        // runnable runs already sees a pending dialog.
        dialogShowing = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The activity may have finished since the post; the flag is reset so a later activity
            // can still show the report.
            if (activity.isFinishing() || activity.isDestroyed()) { dialogShowing = false; return; }
            AlertDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_erreur_a_louverture_dun_ecran_43d40d4))
                .setMessage(AppText.get(R.string.ui_bible_a_conserve_le_diagnostic_de_la_derniere_fermeture_vo_160e72e) + report)
                .setPositiveButton(AppText.get(R.string.ui_copier_le_diagnostic_8a1c33c), (d, w) -> copyReport(activity, report))
                .setNeutralButton(AppText.get(R.string.ui_envoyer_au_developpeur_9affadb), (d, w) -> prepareEmail(activity, report))
                .setNegativeButton(AppText.get(R.string.ui_fermer_5ab4ec6), (d, w) -> clear()).create();
            dialog.setOnDismissListener(d -> dialogShowing = false);
            dialog.show();
        });
    }
    private static void prepareEmail(Activity activity, String report) {
        String supportEmail = activity.getString(R.string.support_email);
        String subject = AppText.get(R.string.ui_rapport_derreur_bible_6dae52d) + BuildConfig.VERSION_NAME;
        // SENDTO with a mailto URI resolves only to apps that handle mailto, and startActivity
        // throws when none does.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, report);
        try {
            activity.startActivity(intent);
            // The log is not cleared here: the report is only suppressed for this process and is
            // offered again in the next one.
            handedOffReport = report;
        } catch (ActivityNotFoundException | SecurityException e) {
            // Posted to the decor view rather than shown inline, so the fallback dialog is built
            // after the current click handling has finished.
            activity.getWindow().getDecorView().post(() -> showMailUnavailable(activity, report));
        }
    }
    private static void showMailUnavailable(Activity activity, String report) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Set again because dismissing the first dialog may already have reset the flag.
        dialogShowing = true;
        AlertDialog fallback = new BibleDialog.Builder(activity)
            .setTitle(AppText.get(R.string.ui_envoyer_le_rapport_d12bd7f))
            .setMessage(AppText.get(R.string.ui_aucune_application_e_mail_nest_disponible_rien_na_ete_envo_c6a0b55) + report)
            .setPositiveButton(AppText.get(R.string.ui_copier_le_diagnostic_8a1c33c), (d, w) -> copyReport(activity, report))
            .setNegativeButton(AppText.get(R.string.ui_fermer_5ab4ec6), null).create();
        // Closing this fallback leaves the log intact, so the report is offered again by the next
        // showPending.
        fallback.setOnDismissListener(d -> dialogShowing = false);
        fallback.show();
    }
    private static void copyReport(Context context, String report) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service only a toast is shown and the log is kept.
        if (clip == null) { Toast.makeText(context, AppText.get(R.string.ui_le_diagnostic_na_pas_pu_etre_copie_2a4fa04), Toast.LENGTH_LONG).show(); return; }
        clip.setPrimaryClip(ClipData.newPlainText(AppText.get(R.string.ui_diagnostic_bible_b55e2eb), report));
        Toast.makeText(context, AppText.get(R.string.ui_diagnostic_copie_vous_pouvez_le_coller_dans_la_conversatio_c4d455c), Toast.LENGTH_LONG).show();
        clear();
    }
    /**
     * A failed clear is ignored; the report then reappears on the next showPending.
     */
    private static void clear() { try { log.clear(); } catch (IOException ignored) { } }
}
