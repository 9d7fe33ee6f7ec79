/*
 * Downloads a newer APK of this app, checks it against a published manifest and against the
 * installed app's signing certificates, and hands it to the system package installer.
 * downloadAndInstall runs on a single background thread. It reads the manifest, checks the id,
 * path, hash and version, streams the file into the cache and verifies it. It then records the
 * pending version and hash in the drive_sync_updates preferences and calls installDownloaded on
 * the UI thread. installDownloaded re-checks the cached file against those stored values before
 * beginInstall either launches the installer or sends the user to the unknown-sources settings,
 * setting a flag that resumeAfterPermission reads on return.
 */
package com.ixvitor.bible.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixvitor.bible.BuildConfig;
import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class AppUpdateInstaller {
    /**
     * Request code passed to startActivityForResult when the unknown-sources settings screen is
     * opened, so the result can be told apart in the activity's result callback.
     */
    public static final int UNKNOWN_SOURCES_REQUEST = 73;

    /**
     * Set while a download-and-verify run is queued or running; a second downloadAndInstall call
     * made meanwhile returns at once without any feedback.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    /**
     * Guards installDownloaded against overlapping installs; every exit path of its background
     * task and of the posted UI action clears it.
     */
    private static final AtomicBoolean INSTALLING = new AtomicBoolean(false);
    /**
     * Guards resumeAfterPermission against re-entry; its finally block always releases it.
     */
    private static final AtomicBoolean RESUMING = new AtomicBoolean(false);
    /**
     * One worker thread, so downloads, hashing and verification from both entry points run one
     * after another and never touch the cached APK concurrently.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private AppUpdateInstaller() {}

    /**
     * Starts the whole update pipeline. Only the application context and a weak reference reach
     * the background task, so a closed activity is not kept alive, and results are delivered only
     * to an activity that is still live.
     */
    public static void downloadAndInstall(Activity owner) {
        if (!BUSY.compareAndSet(false, true)) return;
        Context appContext = owner.getApplicationContext();
        WeakReference<Activity> weakOwner = new WeakReference<>(owner);
        IO.execute(() -> {
            try {
                // Each manifest check below throws SecurityException, and the catch turns its
                // message into a toast.
                JSONObject manifest = AppUpdateWorker.readManifest();
                // optString returns an empty string for a missing key, so a manifest without
                // applicationId fails here.
                if (!BuildConfig.APPLICATION_ID.equals(
                        manifest.optString("applicationId"))) {
                    throw new SecurityException(
                            AppText.get(R.string.ui_le_paquet_publie_ne_correspond_pas_a_bible_5df8a9d));
                }
                // Only this exact relative path is accepted, and download always fetches that same
                // fixed path.
                if (!BuildConfig.UPDATE_APK_PATH.equals(manifest.optString("apkUrl"))) {
                    throw new SecurityException(
                            AppText.get(R.string.ui_chemin_de_mise_a_jour_inattendu_8b9f562));
                }
                // Lower-casing lets an upper-case hash in the manifest match hex(), which emits
                // lower case; the pattern then demands exactly 64 hex digits, the length of a
                // 32-byte SHA-256 digest.
                String expected = manifest.optString("sha256", "")
                        .toLowerCase(Locale.ROOT);
                if (!expected.matches("[a-f0-9]{64}")) {
                    throw new SecurityException(
                            AppText.get(R.string.ui_empreinte_sha_256_absente_du_manifeste_d242fe5));
                }
                long versionCode = UpdateManifestPolicy.versionCode(manifest);
                // Only versions newer than the installed one (465) are accepted.
                if (versionCode <= BuildConfig.VERSION_CODE) {
                    throw new SecurityException(
                            AppText.get(R.string.ui_aucune_version_plus_recente_nest_publiee_3425c15));
                }
                // Always the same cache path, so each new download replaces the previous one.
                File apk = updateFile(appContext);
                // Order matters: download checks the byte hash before the file takes its final
                // name, verify then inspects the package itself, and the preferences are written
                // only after both pass.
                download(apk, expected);
                verify(appContext, apk, versionCode);
                // Stores the verified version and hash so that installDownloaded, which may run
                // later through resumeAfterPermission, can confirm the cached file is still the
                // one checked here.
                appContext.getSharedPreferences("drive_sync_updates", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("pending_version", versionCode)
                        .putString("pending_sha256", expected)
                        .apply();
                // installDownloaded queues its own guarded task and returns early if an install is
                // already in progress.
                onLiveActivity(weakOwner, AppUpdateInstaller::installDownloaded);
            } catch (Exception e) {
                // Falls back to a generic text when the exception has no message; if the activity
                // is gone, nothing is shown.
                onLiveActivity(weakOwner, activity -> Toast.makeText(activity,
                        AppText.get(R.string.ui_mise_a_jour_impossible_dc5ef0c)
                                + (e.getMessage() == null
                                ? AppText.get(R.string.ui_verification_echouee_95fd203)
                                : e.getMessage()),
                        Toast.LENGTH_LONG).show());
            } finally {
                // Released in finally so that any failure allows a new attempt.
                BUSY.set(false);
            }
        });
    }

    /**
     * Re-validates the cached APK against the stored version and hash before installing, so a file
     * that changed on disk after download is rejected.
     */
    public static void installDownloaded(Activity owner) {
        Context appContext = owner.getApplicationContext();
        File apk = updateFile(appContext);
        // These checks come before INSTALLING is taken, so an early return never leaves the flag
        // set.
        if (!apk.isFile() || owner.isFinishing() || owner.isDestroyed()
                || !INSTALLING.compareAndSet(false, true)) return;
        WeakReference<Activity> weakOwner = new WeakReference<>(owner);
        IO.execute(() -> {
            try {
                // Missing values default to 0 and an empty string, and both fail the checks below.
                long pendingVersion = appContext.getSharedPreferences(
                        "drive_sync_updates", Context.MODE_PRIVATE)
                        .getLong("pending_version", 0);
                String pendingHash = appContext.getSharedPreferences(
                        "drive_sync_updates", Context.MODE_PRIVATE)
                        .getString("pending_sha256", "");
                // hash() re-reads the whole file; the pattern and equalsIgnoreCase accept either
                // case even though the stored hash is lower case.
                if (pendingVersion <= BuildConfig.VERSION_CODE
                        || !pendingHash.matches("[a-fA-F0-9]{64}")
                        || !pendingHash.equalsIgnoreCase(hash(apk))) {
                    throw new SecurityException(
                            AppText.get(R.string.ui_le_fichier_local_ne_correspond_plus_au_manifeste_verifie_2b7eec4));
                }
                // The archive is parsed again, so the package name, version and signatures are
                // checked afresh.
                verify(appContext, apk, pendingVersion);
                // INSTALLING is cleared on every path: after beginInstall on the UI thread, in
                // ifInactive if the activity died before the posted action ran, or here when
                // nothing was posted at all.
                if (!onLiveActivity(weakOwner, activity -> {
                    try { beginInstall(activity, apk); }
                    finally { INSTALLING.set(false); }
                }, () -> INSTALLING.set(false))) {
                    INSTALLING.set(false);
                }
            } catch (Exception e) {
                // Cleared before the toast so that a failed attempt can be retried.
                INSTALLING.set(false);
                onLiveActivity(weakOwner, activity -> Toast.makeText(activity,
                        "Installation impossible : " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Overload with no fallback for an activity that dies after posting.
     */
    private static boolean onLiveActivity(WeakReference<Activity> weakOwner,
                                          Consumer<Activity> action) {
        return onLiveActivity(weakOwner, action, () -> {});
    }

    /**
     * Checks liveness twice. The first check, before posting, lets a dead activity be reported by
     * returning false. The second, inside the runnable, is needed because the activity may finish
     * between posting and running. Returns true whenever the runnable was posted, even if it ends
     * up running ifInactive.
     */
    private static boolean onLiveActivity(WeakReference<Activity> weakOwner,
                                          Consumer<Activity> action,
                                          Runnable ifInactive) {
        Activity current = weakOwner.get();
        if (current == null || current.isFinishing() || current.isDestroyed()) return false;
        current.runOnUiThread(() -> {
            Activity live = weakOwner.get();
            if (live != null && !live.isFinishing() && !live.isDestroyed()) {
                action.accept(live);
            } else {
                ifInactive.run();
            }
        });
        return true;
    }

    /**
     * Either launches the package installer or, when this app may not yet request installs, opens
     * the settings screen and returns; resumeAfterPermission continues from there.
     */
    private static void beginInstall(Activity owner, File apk) {
        if (owner.isFinishing() || owner.isDestroyed()) return;
        try {
            if (!owner.getPackageManager().canRequestPackageInstalls()) {
                // commit rather than apply, so the flag is on disk before the user leaves for
                // settings; if the write fails, settings are not opened, because
                // resumeAfterPermission would find no flag to act on.
                boolean saved = owner.getSharedPreferences("drive_sync_updates", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("awaiting_install_permission", true)
                        .commit();
                if (!saved) {
                    throw new IllegalStateException(
                            AppText.get(R.string.ui_impossible_denregistrer_linstallation_en_attente_cafb4c5));
                }
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + owner.getPackageName()));
                owner.startActivityForResult(settings, UNKNOWN_SOURCES_REQUEST);
                return;
            }
            // Permission is granted, so the awaiting flag is cleared before the installer starts.
            owner.getSharedPreferences("drive_sync_updates", Context.MODE_PRIVATE)
                    .edit()
                    .remove("awaiting_install_permission")
                    .apply();
            // The APK sits in the private cache, so it is shared through a FileProvider content
            // URI with a temporary read grant rather than as a file path.
            Uri uri = FileProvider.getUriForFile(owner,
                    owner.getPackageName() + ".fileprovider", apk);
            owner.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            // Errors in this UI-thread step are shown directly instead of being rethrown.
            Toast.makeText(owner, "Installation impossible : " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called after returning from the settings screen; it acts only if beginInstall set the
     * awaiting flag.
     */
    public static void resumeAfterPermission(Activity owner) {
        SharedPreferences prefs = owner.getSharedPreferences("drive_sync_updates", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("awaiting_install_permission", false)) return;
        if (!RESUMING.compareAndSet(false, true)) return;
        try {
            long pendingVersion = prefs.getLong("pending_version", 0);
            // With no valid pending version the flag is stale and is simply cleared.
            if (pendingVersion <= BuildConfig.VERSION_CODE) {
                prefs.edit().remove("awaiting_install_permission").apply();
            } else if (owner.getPackageManager().canRequestPackageInstalls()) {
                // installDownloaded repeats all its checks, and beginInstall clears the flag once
                // the installer is launched.
                installDownloaded(owner);
            } else {
                // Permission is still denied, so the flag is cleared and later calls do nothing
                // until a new attempt sets it again.
                prefs.edit().remove("awaiting_install_permission").apply();
                Toast.makeText(owner,
                        AppText.get(R.string.ui_autorisation_dinstallation_non_accordee_793f161),
                        Toast.LENGTH_LONG).show();
            }
        } finally {
            RESUMING.set(false);
        }
    }

    /**
     * Fixed path inside the cache directory, shared by download, verify and installDownloaded.
     */
    private static File updateFile(Context context) {
        return new File(new File(context.getCacheDir(), "updates"), BuildConfig.UPDATE_APK_FILE_NAME);
    }

    /**
     * Streams the APK into a .part file while hashing it, then renames it into place only if the
     * hash matches, so target never holds a partial or mismatched file. The finally block always
     * deletes the .part file; after a successful rename there is nothing left to delete.
     */
    private static void download(File target, String expectedHash) throws Exception {
        File parent = target.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IllegalStateException(
                    AppText.get(R.string.ui_dossier_temporaire_indisponible_2f6666e));
        }
        File temporary = new File(parent, target.getName() + ".part");
        // Trailing slashes are stripped so that joining with the path yields exactly one slash.
        String base = BuildConfig.UPDATE_SERVER_URL.replaceAll("/+$", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + BuildConfig.UPDATE_APK_PATH)
                .openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException(AppText.get(R.string.ui_telechargement_http_616c567)
                        + connection.getResponseCode());
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                // Reads in 32 KiB chunks, and each chunk goes to both the digest and the file.
                byte[] buffer = new byte[32 * 1024];
                long size = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    size += count;
                    // Aborts once more than 120 MiB (125,829,120 bytes) has arrived. The size is
                    // counted before writing, so the chunk that crosses the limit never reaches
                    // the disk.
                    if (size > 120L * 1024L * 1024L) {
                        throw new IllegalStateException("APK trop volumineuse");
                    }
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Forces the bytes to storage before the rename, so the renamed file is complete.
                output.getFD().sync();
                // Empty bodies are refused outright; expectedHash must already be lower case
                // because hex() emits lower case and equals is case-sensitive.
                if (size == 0 || !expectedHash.equals(hex(digest.digest()))) {
                    throw new SecurityException(
                            AppText.get(R.string.ui_lempreinte_du_telechargement_ne_correspond_pas_7018b8d));
                }
            }
            // Any old file is removed first, since renameTo can fail while the destination exists.
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException(
                        AppText.get(R.string.ui_fichier_de_mise_a_jour_deja_utilise_f5c522a));
            }
            if (!temporary.renameTo(target)) {
                throw new IllegalStateException(
                        AppText.get(R.string.ui_impossible_de_finaliser_le_fichier_de_mise_a_jour_4e6ea0f));
            }
        } finally {
            connection.disconnect();
            temporary.delete();
        }
    }

    /**
     * Parses the APK through the package manager. It requires the same package name, a version
     * equal to the manifest's and above the installed one, and signing certificates compatible
     * with the installed app.
     */
    private static void verify(Context context, File apk, long expectedCode) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        // From API 28 the signing-certificate flag also provides rotation history through
        // signingInfo; older releases only offer the plain signature list.
        int signatureFlags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(
                apk.getAbsolutePath(), signatureFlags);
        PackageInfo installed = packageManager.getPackageInfo(
                context.getPackageName(), signatureFlags);
        if (archive == null || !BuildConfig.APPLICATION_ID.equals(archive.packageName)) {
            throw new SecurityException(AppText.get(R.string.ui_mauvais_paquet_apk_ca0fc21));
        }
        // getLongVersionCode also includes the high part of the version; the int field is used
        // only below API 28.
        long archiveCode = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode()
                : archive.versionCode;
        if (archiveCode != expectedCode
                || archiveCode <= BuildConfig.VERSION_CODE) {
            throw new SecurityException(
                    AppText.get(R.string.ui_version_apk_et_manifeste_differents_b026231));
        }
        Signature[] installedSignatures;
        Signature[] installedContentSignatures;
        Signature[] archiveSignatures;
        Signature[] archiveContentSignatures;
        Signature[] archiveHistory;
        boolean installedHasMultiple;
        boolean archiveHasMultiple;
        // Falls back to the plain signatures when signingInfo is unavailable; the archive list
        // then serves as content signers and as history alike.
        if (Build.VERSION.SDK_INT < 28 || installed.signingInfo == null
                || archive.signingInfo == null) {
            installedSignatures = installed.signatures;
            installedContentSignatures = installedSignatures;
            archiveSignatures = archive.signatures;
            archiveContentSignatures = archiveSignatures;
            archiveHistory = archiveSignatures;
            installedHasMultiple = installedSignatures != null && installedSignatures.length > 1;
            archiveHasMultiple = archiveSignatures != null && archiveSignatures.length > 1;
        } else {
            installedHasMultiple = installed.signingInfo.hasMultipleSigners();
            archiveHasMultiple = archive.signingInfo.hasMultipleSigners();
            installedContentSignatures = installed.signingInfo.getApkContentsSigners();
            archiveContentSignatures = archive.signingInfo.getApkContentsSigners();
            // With several signers there is no rotation history, so the content signers are compared.
            archiveHistory = archiveHasMultiple ? archiveContentSignatures
                    : archive.signingInfo.getSigningCertificateHistory();
        }
        if (!signaturesCompatible(
                installedContentSignatures, installedHasMultiple,
                archiveContentSignatures, archiveHistory, archiveHasMultiple)) {
            throw new SecurityException(
                    AppText.get(R.string.ui_la_signature_apk_ne_correspond_pas_a_cette_installation_3b2b5cb));
        }
    }

    /**
     * Converts the signatures to raw certificate bytes and leaves the decision to
     * SigningCertificatePolicy.compatible.
     */
    static boolean signaturesCompatible(Signature[] installedSignatures,
                                        boolean installedHasMultiple,
                                        Signature[] archiveSignatures,
                                        Signature[] archiveHistory,
                                        boolean archiveHasMultiple) {
        byte[][] installed = certificateBytes(installedSignatures);
        return SigningCertificatePolicy.compatible(
                installed, installedHasMultiple,
                certificateBytes(archiveSignatures),
                certificateBytes(archiveHistory), archiveHasMultiple);
    }

    /**
     * Keeps nulls in place: a null array stays null and a null entry stays a null row, so the
     * policy sees exactly what the package manager returned.
     */
    private static byte[][] certificateBytes(Signature[] signatures) {
        if (signatures == null) return null;
        byte[][] values = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i++) {
            values[i] = signatures[i] == null ? null : signatures[i].toByteArray();
        }
        return values;
    }

    /**
     * SHA-256 of the whole file in 32 KiB chunks, hex-encoded in the same lower-case form as the
     * download check.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // value & 0xff maps a negative byte into 0 to 255, so byte -1 becomes ff and not ffffffff;
        // two digits per byte give 64 characters for a SHA-256 digest.
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }
}
