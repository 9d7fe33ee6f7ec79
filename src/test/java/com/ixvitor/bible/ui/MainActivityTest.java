/*
 * Drives the sync page end to end under Robolectric: each test starts the app through openSync,
 * taps labels found by their text, answers document pickers, and then checks stored settings,
 * WorkManager jobs, notes and files. The backup test and the folder test first run
 * LocalServices.start and reset, and they use LocalDrive's fixed permission id and its test Drive
 * in place of a real account and Drive. The folder test also registers DeviceFolders, which shows
 * a temporary directory to the app as the device storage that the folder picker returns. The
 * press, find and closeMessage helpers wait for a view to appear before they act on it, so the UI
 * and background work can finish in their own time.
 */
package com.ixvitor.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.DriveAuth;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.sync.BibleSyncConfig;
import com.ixvitor.bible.bible.sync.BibleSyncMode;
import com.ixvitor.bible.bible.sync.BibleSyncWorker;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.data.SyncDatabase;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.storage.DriveClient;
import com.ixvitor.bible.storage.DriveItem;
import com.ixvitor.bible.stubs.LocalDrive;
import com.ixvitor.bible.stubs.LocalServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(AppRunner.class)
public class MainActivityTest {
    @Test
    public void syncSettingsAreSavedAndScheduled() throws Exception {
        MainActivity sync = openSync(false);
        press(sync, R.string.ui_periodique_317651e);
        press(sync, R.string.ui_chaque_semaine_8dae769);
        press(sync, R.string.ui_notes_7044004);
        BibleSyncConfig config = new BibleSyncConfig(sync);
        // 168 hours is 7 × 24, so the frequency press stored a weekly interval.
        assertEquals(168, config.frequencyHours());
        assertFalse(config.syncNotes());
        // The periodic job for the chosen settings has been enqueued and has not ended yet.
        assertFalse(periodic(sync).getState().isFinished());
        // openSync(false) reports a cellular transport, so the start check passes at first and
        // then fails once the Wi-Fi restriction is switched on.
        assertTrue(BibleSyncWorker.canStartSync(sync));
        press(sync, R.string.ui_wi_fi_uniquement_a554255);
        assertFalse(BibleSyncWorker.canStartSync(sync));

        press(sync, R.string.ui_manuelle_f024e14);
        assertEquals(BibleSyncMode.MANUAL, config.mode());
        // Switching to manual mode cancels the periodic job, which periodic still returns as the
        // latest entry under its unique name.
        assertEquals(WorkInfo.State.CANCELLED, periodic(sync).getState());
    }

    @Test
    public void driveBackupAndLocalZipRestoreADeletedNote() throws Exception {
        LocalServices.start();
        LocalServices.reset();
        MainActivity sync = openSync(true);
        BibleServices services = BibleServices.get(sync);
        // offMain runs the call away from the main thread and hands back its value; the saved note
        // is kept so that its title can be compared after each restore.
        Note note = AppDriver.offMain(() -> services.personal().saveNote(new Note(UUID.randomUUID().toString(),
                "", "Backed up", "Kept in backups", Note.ContentFormat.TEXT, null, null, 0, 0), 0));

        press(sync, R.string.ui_creer_une_sauvegarde_drive_a3e0cf2);
        closeMessage(R.string.ui_sauvegarde_zip_enregistree_dans_google_drive_bible_backups_b5fa1f5);
        delete(services, note);
        press(sync, R.string.ui_restaurer_une_sauvegarde_drive_ca1fb54);
        // Backups appear in the dialog under their file names, so the first entry whose text
        // contains ".zip" is tapped.
        press(AppDriver::dialog, shown -> shown.contains(".zip"));
        AppDriver.tapExactInDialog(R.string.ui_restaurer_ef511f8);
        closeMessage(R.string.ui_sauvegarde_google_drive_restauree_d7fc741);
        assertEquals(note.getTitle(), AppDriver.offMain(() -> services.personal().note(note.getId())).getTitle());

        // The archive is written into the app's cache directory, and the same Uri is later fed
        // back to the restore picker.
        File zip = new File(sync.getCacheDir(), "exported.zip");
        press(sync, R.string.ui_exporter_une_archive_zip_d9a0976);
        answer(sync, Uri.fromFile(zip));
        closeMessage(R.string.ui_archive_bible_enregistree_a_lemplacement_choisi_b340f68);
        delete(services, note);
        press(sync, R.string.ui_restaurer_une_archive_zip_9b6e568);
        answer(sync, Uri.fromFile(zip));
        AppDriver.tapExactInDialog(R.string.ui_restaurer_ef511f8);
        closeMessage(R.string.ui_sauvegarde_locale_restauree_0ffb901);
        assertEquals(note.getTitle(), AppDriver.offMain(() -> services.personal().note(note.getId())).getTitle());

        // Overwriting the archive with plain text makes the next restore fail, and the note that
        // is already stored must survive that failure unchanged.
        write(zip, "not a backup");
        press(sync, R.string.ui_restaurer_une_archive_zip_9b6e568);
        answer(sync, Uri.fromFile(zip));
        AppDriver.tapExactInDialog(R.string.ui_restaurer_ef511f8);
        closeMessage(R.string.ui_sauvegarde_non_terminee_1d4af10);
        assertEquals(note.getTitle(), AppDriver.offMain(() -> services.personal().note(note.getId())).getTitle());
    }

    @Test
    public void folderPairSyncsBothWaysAndKeepsBothSidesOfAConflict() throws Exception {
        LocalServices.start();
        LocalServices.reset();
        MainActivity sync = openSync(true);
        File device = Files.createTempDirectory("device").toFile();
        // DeviceFolders reads base statically, so it must be set before the provider is created
        // and before the picker returns the tree.
        DeviceFolders.base = device;
        Robolectric.buildContentProvider(DeviceFolders.class).create(DeviceFolders.AUTHORITY);
        new File(device, "root").mkdir();
        write(new File(device, "root/from-device.txt"), "device");
        // The client is bound to the local account's permission id, so the files seeded here land
        // in the same Drive that the sync page sees.
        DriveClient drive = new DriveClient(new DriveAuth(sync).bindAccount(LocalDrive.PERMISSION_ID), sync.getCacheDir());
        DriveItem folder = AppDriver.offMain(() -> drive.createFolder("Pair", "root"));
        AppDriver.offMain(() -> upload(drive, folder.id, "from-drive.txt", "drive"));

        press(sync, R.string.ui_ajouter_un_dossier_61c9847);
        answer(sync, DocumentsContract.buildTreeDocumentUri(DeviceFolders.AUTHORITY, "root"));
        // The pair dialog shows the local folder name "root" in an editable field; replacing it
        // with "Pair" links the pair to the Drive folder created above, as the assertion on
        // driveFolderId confirms.
        AppDriver.waitFor(() -> find(AppDriver.dialog(), "root"::equals) != null);
        ((EditText) find(AppDriver.dialog(), "root"::equals)).setText("Pair");
        AppDriver.tapExactInDialog(R.string.ui_ajouter_1eded4a);
        SyncDatabase database = new SyncDatabase(sync);
        AppDriver.waitFor(() -> !database.pairs().isEmpty());
        long pair = database.pairs().get(0).id;
        assertEquals(folder.id, database.pair(pair).driveFolderId);
        // Adding a pair runs a preview job named after the pair id before any sync is pressed.
        assertEquals(WorkInfo.State.SUCCEEDED, AppDriver.finished(sync, "drive-preview-" + pair).getState());
        press(sync, R.string.ui_synchroniser_dd07a32);
        assertEquals(WorkInfo.State.SUCCEEDED, AppDriver.finished(sync, "drive-sync-" + pair).getState());
        assertEquals("drive", read(new File(device, "root/from-drive.txt")));
        assertEquals("device", AppDriver.offMain(() -> download(drive, folder.id, "from-device.txt")));

        // Both copies of from-drive.txt are edited between syncs, so the next sync records a
        // conflict for the keep-both choice.
        write(new File(device, "root/from-drive.txt"), "device edit");
        AppDriver.offMain(() -> upload(drive, folder.id, "from-drive.txt", "drive edit"));
        press(sync, R.string.ui_synchroniser_dd07a32);
        AppDriver.finished(sync, "drive-sync-" + pair);
        press(sync, R.string.ui_garder_les_deux_versions_e45bf5a);
        AppDriver.waitFor(() -> database.conflicts().isEmpty());
        database.close();
        // After keeping both, the Drive edit keeps the original name and the device edit moves to
        // a single sibling whose name starts with "from-drive (".
        assertEquals("drive edit", read(new File(device, "root/from-drive.txt")));
        File[] kept = new File(device, "root").listFiles((dir, name) -> name.startsWith("from-drive ("));
        assertEquals(1, kept.length);
        assertEquals("device edit", read(kept[0]));
    }

    /** Starts the app with an account connected and a validated network, and opens its sync page. */
    private static MainActivity openSync(boolean wifi) throws Exception {
        BibleActivity activity = AppDriver.start();
        // commit writes synchronously, so the permission id is stored before the page checks
        // whether an account is connected.
        activity.getSharedPreferences("drive_authorization", Context.MODE_PRIVATE).edit()
                .putString("drive_permission_id", LocalDrive.PERMISSION_ID).commit();
        AppDriver.network(activity, wifi ? NetworkCapabilities.TRANSPORT_WIFI
                : NetworkCapabilities.TRANSPORT_CELLULAR, !wifi);
        activity.openSync();
        // Robolectric records started activities instead of launching them, so the sync page is
        // built from the recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MainActivity sync = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppDriver.idle();
        return sync;
    }

    private static WorkInfo periodic(Context context) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(BibleSyncWorker.periodicWorkName()).get();
        // The last entry is the most recent job enqueued under the unique name; an empty list
        // would throw IndexOutOfBoundsException here.
        return infos.get(infos.size() - 1);
    }

    private static void delete(BibleServices services, Note note) throws Exception {
        AppDriver.offMain(() -> {
            // The delete receives the revision that the stored note has at this moment, read in
            // the same off-main call.
            services.personal().deleteNote(note.getId(), services.personal().note(note.getId()).getRevision());
            return null;
        });
    }

    /** Answers the document picker the page just opened with the given file. */
    private static void answer(Activity activity, Uri uri) throws InterruptedException {
        // Takes the request the page has just started for a result and answers it as a successful
        // pick that carries the Uri.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        AppDriver.idle();
    }

    /** Waits for the message dialog holding the given text, then closes it. */
    private static void closeMessage(int text) throws InterruptedException {
        // The text only has to contain the message, so extra dialog text around it still matches.
        AppDriver.waitFor(() -> find(AppDriver.dialog(), shown -> shown.contains(AppText.get(text))) != null);
        AppDriver.tapExactInDialog(R.string.ui_fermer_5ab4ec6);
    }

    private static void press(Activity activity, int label) throws InterruptedException {
        // Labels must match exactly, so a longer text that only contains the label is not pressed.
        press(() -> activity.getWindow().getDecorView(), AppText.get(label)::equals);
    }

    /** Waits for a view whose text matches and clicks it or its nearest clickable parent. */
    private static void press(Supplier<View> root, Predicate<String> text) throws InterruptedException {
        AppDriver.waitFor(() -> find(root.get(), text) != null);
        // The search is repeated because waitFor only reports that a match exists and does not
        // return it.
        AppDriver.click(find(root.get(), text));
    }

    private static View find(View view, Predicate<String> text) {
        // EditText and Button extend TextView, so fields and buttons are matched by their text as
        // well.
        return AppDriver.first(view, shown -> shown instanceof TextView
                && text.test(((TextView) shown).getText().toString()));
    }

    private static Void upload(DriveClient drive, String folderId, String name, String text) throws Exception {
        DriveItem existing = null;
        // The loop keeps the last child with the name, and passing its id makes the upload replace
        // that file rather than create a second one.
        for (DriveItem item : drive.listChildren(folderId)) if (item.name.equals(name)) existing = item;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        drive.upload(folderId, name, existing == null ? null : existing.id, new ByteArrayInputStream(bytes),
                bytes.length, null);
        return null;
    }

    private static String download(DriveClient drive, String folderId, String name) throws Exception {
        for (DriveItem item : drive.listChildren(folderId)) {
            if (!item.name.equals(name)) continue;
            try (InputStream input = drive.download(item.id)) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Returns null when no child has the name; otherwise the first match is read.
        return null;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The device's storage as the folder picker hands it over: a document tree over a temporary
     * folder, answering the queries and calls DocumentsContract makes. Robolectric's resolver
     * calls a provider's query in the form DocumentsProvider refuses, so this is a plain provider.
     */
    public static final class DeviceFolders extends ContentProvider {
        /**
         * Must match the authority used in the picker's tree Uri and in the provider registration.
         */
        static final String AUTHORITY = "com.ixvitor.bible.test.documents";
        static File base;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A document id is a path relative to base, such as "root/from-device.txt".
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            // Child listings use a Uri whose last segment is "children"; any other Uri queries a
            // single document.
            if (!"children".equals(uri.getLastPathSegment())) {
                row(cursor, id);
                return cursor;
            }
            // list gives null when the id is not a directory, and that becomes an empty cursor.
            String[] names = new File(base, id).list();
            for (String name : names == null ? new String[0] : names) row(cursor, id + "/" + name);
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // The document calls pass their target Uri in the extras under "uri".
            Uri uri = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(uri);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File file = new File(base, id);
            String result = null;
            try {
                if ("android:createDocument".equals(method)) {
                    result = id + "/" + name;
                    File created = new File(base, result);
                    // mkdir and createNewFile return false when the entry already exists, and
                    // creation then answers null instead of a bundle.
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? !created.mkdir() : !created.createNewFile()) return null;
                } else if ("android:renameDocument".equals(method)) {
                    // The parent prefix is kept: renaming "root/a.txt" to "b.txt" gives
                    // "root/b.txt", and an id with no slash becomes just the new name.
                    result = id.substring(0, id.lastIndexOf('/') + 1) + name;
                    if (!file.renameTo(new File(base, result))) throw new IllegalStateException(id);
                } else if ("android:deleteDocument".equals(method) && !file.delete()) {
                    throw new IllegalStateException(id);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            // Create and rename return the new document Uri on the same tree, so the caller can
            // keep using the id it was given.
            if (result != null) out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, result));
            return out;
        }

        private static void row(MatrixCursor cursor, String id) {
            File file = new File(base, id);
            // Files report text/plain whatever their extension, and only directories allow
            // children to be created.
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified()).add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | Document.FLAG_SUPPORTS_RENAME | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
        }

        /**
         * The plain content operations are not used by the document calls and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
