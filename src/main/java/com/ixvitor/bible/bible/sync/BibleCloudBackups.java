/*
 * Keeps ZIP backups of the app's Bible data in a Drive folder named FOLDER_NAME under the Drive
 * root. create builds a local archive, uploads it into the oldest such folder (making one if none
 * exists) and checks the stored size and MD5 against the local file. list gathers the backup ZIPs
 * from every matching folder, newest first. download streams one backup into a cache file while
 * bounding its size, then checks it against the remote MD5. All Drive calls go through Storage, so
 * the DriveClient constructor and a directly supplied Storage share the same logic.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/** Creates, lists and downloads ZIP backups kept in a Drive backup folder. */
public final class BibleCloudBackups {
    public static final String FOLDER_NAME = "Bible_Backups";

    /**
     * Receives a phase label with byte counts; create reports a total of -1 while the archive is
     * still being built, before any size is known.
     */
    public interface Progress {
        void update(String phase, long uploadedBytes, long totalBytes);
    }

    /**
     * Narrow view of the Drive operations this class needs; the public constructor adapts a
     * DriveClient to it and the package-private one accepts any implementation.
     */
    interface Storage {
        List<DriveItem> findChildren(String parentId, String nameQuery) throws IOException;

        List<DriveItem> listChildren(String parentId) throws IOException;

        DriveItem createFolder(String name, String parentId) throws IOException;

        /**
         * The default does nothing, so only implementations that override it remove an upload
         * whose checksum failed.
         */
        default void trash(String fileId) throws IOException { }

        DriveItem upload(String parentId, String fileName, String description,
                         InputStream data, long size, String expectedMd5, String mimeType,
                         DriveClient.TransferProgress progress) throws IOException;

        /**
         * The default opens the file and hands the stream to upload, closing it afterwards; the
         * DriveClient adapter overrides this with the client's own file upload.
         */
        default DriveItem uploadFile(String parentId, String fileName, String description,
                                     File source, long size, String expectedMd5, String mimeType,
                                     DriveClient.TransferProgress progress) throws IOException {
            try (InputStream data = new FileInputStream(source)) {
                return upload(parentId, fileName, description, data, size, expectedMd5, mimeType,
                        progress);
            }
        }

        InputStream download(String fileId) throws IOException;
    }

    private final Context context;
    private final BibleServices services;
    private final Storage drive;

    public BibleCloudBackups(Context context, BibleServices services, DriveClient drive) {
        this(context, services, new Storage() {
            @Override public List<DriveItem> findChildren(String parentId, String nameQuery)
                    throws IOException {
                return drive.findChildren(parentId, nameQuery);
            }

            @Override public List<DriveItem> listChildren(String parentId) throws IOException {
                return drive.listChildren(parentId);
            }

            @Override public DriveItem createFolder(String name, String parentId)
                    throws IOException {
                return drive.createFolder(name, parentId);
            }

            @Override public void trash(String fileId) throws IOException { drive.trash(fileId); }

            @Override public DriveItem upload(String parentId, String fileName, String description,
                                              InputStream data, long size, String expectedMd5,
                                              String mimeType, DriveClient.TransferProgress progress)
                    throws IOException {
                return drive.upload(parentId, fileName, description, data, size, expectedMd5,
                        mimeType, progress);
            }

            @Override public DriveItem uploadFile(String parentId, String fileName,
                                                  String description, File source, long size,
                                                  String expectedMd5, String mimeType,
                                                  DriveClient.TransferProgress progress)
                    throws IOException {
                return drive.uploadFile(parentId, fileName, description, source, size, expectedMd5,
                        mimeType, progress);
            }

            @Override public InputStream download(String fileId) throws IOException {
                return drive.download(fileId);
            }
        });
    }

    BibleCloudBackups(Context context, BibleServices services, Storage drive) {
        // The application context is kept rather than the caller's, so an Activity passed in is
        // not retained by this object.
        this.context = context.getApplicationContext();
        this.services = services;
        this.drive = drive;
    }

    /**
     * Returns every folder under the root with the exact backup name, oldest created first with id
     * as tie-break, so folders.get(0) picks the same folder on every call even when duplicates
     * exist.
     */
    private List<DriveItem> folders() throws IOException {
        List<DriveItem> out = new ArrayList<>();
        for (DriveItem item : drive.findChildren("root",
                "name = '" + FOLDER_NAME + "' and mimeType = '"
                        + "application/vnd.google-apps.folder" + "'")) {
            // The server query is rechecked locally, so only true folders with exactly this name
            // are kept.
            if (item.isFolder() && FOLDER_NAME.equals(item.name)) out.add(item);
        }
        out.sort(Comparator.comparingLong((DriveItem item) -> item.createdMillis)
                .thenComparing(item -> item.id));
        return out;
    }

    /**
     * Backups left in duplicate folders are still listed, because every matching folder is
     * scanned.
     */
    public List<DriveItem> list() throws IOException {
        List<DriveItem> out = new ArrayList<>();
        for (DriveItem folder : folders()) {
            for (DriveItem item : drive.listChildren(folder.id)) {
                // Only files shaped like the names create produces are kept, which skips other
                // files a user may have placed in the folder.
                if (item.isOrdinaryFile() && item.name.startsWith("Bible-")
                        && item.name.endsWith(".zip")) out.add(item);
            }
        }
        // Sorted newest modification first; equal times fall back to id order so the list stays
        // stable.
        out.sort(Comparator.comparingLong((DriveItem item) -> item.modifiedMillis).reversed()
                .thenComparing(item -> item.id));
        return out;
    }

    @NonNull
    public DriveItem create(@NonNull Progress progress) throws IOException {
        progress.update(AppText.get(R.string.ui_preparation_de_larchive_zip_a97b7f1), 0L, -1L);
        // The archive is built before any Drive call, and the finally block deletes it whatever
        // the upload outcome.
        File archive = BibleBackupArchive.create(context, services);
        DriveItem uploaded = null;
        try {
            List<DriveItem> folders = folders();
            // When no folder exists one is created; otherwise the oldest is reused, so repeated
            // backups go to one folder.
            String folderId = folders.isEmpty()
                    ? drive.createFolder(FOLDER_NAME, "root").id : folders.get(0).id;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The name is "Bible-", a UTC timestamp in Locale.ROOT digits, "-", the first 8
            // characters of a random UUID, then ".zip", which matches the filter in list and keeps
            // two backups in the same second apart.
            String name = "Bible-" + format.format(new Date()) + "-"
                    + UUID.randomUUID().toString().substring(0, 8) + ".zip";
            // The local hash is taken before upload and passed along as the expected MD5, then
            // compared again with what Drive reports.
            String sourceMd5 = md5(archive);
            uploaded = drive.uploadFile(folderId, name, null, archive, archive.length(),
                    sourceMd5, "application/zip",
                    (sentBytes, totalBytes) -> progress.update(
                            AppText.get(R.string.ui_envoi_de_la_sauvegarde_sur_google_drive_0a3581c),
                            sentBytes, totalBytes));
            // A missing remote MD5 becomes an empty string, which never equals a 32-digit hex
            // hash, so the upload is rejected.
            String remoteMd5 = uploaded.md5 == null ? "" : uploaded.md5;
            // A size or checksum mismatch sends the uploaded file to trash before throwing; any
            // failure of that trash call is attached as suppressed so the mismatch remains the
            // reported error.
            if (uploaded.size != archive.length()
                    || !sourceMd5.equalsIgnoreCase(remoteMd5)) {
                IOException error = new IOException(AppText.get(R.string.ui_la_sauvegarde_drive_ne_correspond_pas_a_larchive_locale_3dc4a91));
                try { drive.trash(uploaded.id); } catch (IOException cleanup) {
                    error.addSuppressed(cleanup);
                }
                throw error;
            }
            return uploaded;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            archive.delete();
        }
    }

    @NonNull
    public File download(@NonNull DriveItem item, @NonNull Progress progress)
            throws IOException {
        // Only regular files up to 16 GiB with a valid MD5 checksum are accepted.
        if (!item.isOrdinaryFile() || item.size <= 0L
                || item.size > 17179869184L
                || item.md5 == null || !item.md5.matches("[0-9a-fA-F]{32}")) {
            throw new IOException(AppText.get(R.string.ui_la_sauvegarde_drive_est_invalide_ou_trop_volumineuse_d827ca0));
        }
        // Downloads go to a uniquely named file in the cache directory; the complete flag decides
        // in finally whether that file is deleted or handed to the caller, who then owns it.
        File temp = File.createTempFile("bible-cloud-backup-", ".zip", context.getCacheDir());
        boolean complete = false;
        try (InputStream in = drive.download(item.id);
             FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[65_536];
            long total = 0L;
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // The running count is checked before each chunk is written, so a stream longer
                // than item.size fails on the chunk that crosses the limit and the extra bytes
                // never reach disk.
                if (total > item.size) {
                    throw new IOException(AppText.get(R.string.ui_le_telechargement_depasse_la_taille_de_la_sauvegarde_67cd43e));
                }
                out.write(buffer, 0, read);
                progress.update(AppText.get(R.string.ui_telechargement_de_la_sauvegarde_3eb6cb9),
                        total, item.size);
            }
            // The file is forced to storage before it is rehashed and returned, so a validated
            // backup is not left only in write buffers.
            out.getFD().sync();
            // A short stream leaves total below item.size and fails here even if the data read so
            // far was intact.
            if (total != item.size || !item.md5.equalsIgnoreCase(md5(temp))) {
                throw new IOException(AppText.get(R.string.ui_la_sauvegarde_telechargee_est_incomplete_ou_endommagee_de708c7));
            }
            complete = true;
            return temp;
        } finally {
            if (!complete) temp.delete();
        }
    }

    /**
     * Streams the file through MD5 in 64 KiB chunks and returns 32 lowercase hex digits; callers
     * compare with equalsIgnoreCase because the remote hash may differ in case.
     */
    private static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest())
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            // NoSuchAlgorithmException is wrapped so callers handle one IOException type.
            throw new IOException(error);
        }
    }
}
