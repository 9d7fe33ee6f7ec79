/*
 * Drives the notes screen end to end. A UTF-8 text file with a byte-order mark and CRLF line ends
 * is picked and becomes a note titled from the file name. That note is exported as TXT and as DOCX
 * by answering the document picker with a target file, and then shared through a chooser. A second
 * test picks a file one byte over ArchivePolicy.MAX_NOTE_BYTES and expects a toast and no note.
 * answer() feeds the last started picker a result, noteAction() long-clicks the note card and
 * picks an action, and export() combines the two and waits for the export toast.
 */
package com.ixvitor.bible.bible.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppDriver;
import com.ixvitor.bible.bible.ui.BibleActivity;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * A text file picked from the notes becomes a note, which is exported as TXT and DOCX
 * to the documents the user chooses and shared as text. PDF is left out: Robolectric has no
 * working android.graphics.pdf.PdfDocument.
 */
@RunWith(AppRunner.class)
public class NotesExchangeTest {
    @Test
    public void textFileBecomesNoteThenIsExportedAndShared() throws Exception {
        BibleActivity activity = AppDriver.start();
        File source = new File(activity.getFilesDir(), "Psaume 23.txt");
        // The file starts with a byte-order mark and uses CRLF line ends; the TXT check below
        // expects the mark gone and plain newlines.
        Files.write(source.toPath(), "\uFEFFL'Eternel est mon berger\r\nJe ne manquerai de rien"
                .getBytes(StandardCharsets.UTF_8));
        AppDriver.tap(activity, R.string.ui_carnet_5e843af);
        AppDriver.click(AppDriver.described(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_importer_5715fc0)));
        answer(activity, Uri.fromFile(source));
        AppDriver.waitFor(() -> AppDriver.find(activity.getWindow().getDecorView(), "Psaume 23") != null);

        File txt = export(activity, "TXT");
        // Expected output: the title "Psaume 23" from the file name without ".txt", a blank line,
        // then the two body lines joined by "\n".
        assertEquals("Psaume 23\n\nL'Eternel est mon berger\nJe ne manquerai de rien",
                new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));
        File docx = export(activity, "DOCX");
        try (ZipFile zip = new ZipFile(docx)) {
            // A DOCX file is a ZIP whose body text sits in word/document.xml.
            assertTrue(new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(),
                    StandardCharsets.UTF_8).contains("Je ne manquerai de rien"));
        }

        noteAction(activity, R.string.ui_partager_cbcb7f0);
        Intent chooser;
        // Other started activities are skipped until the chooser; the send intent it wraps carries
        // the body without the title.
        do chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("L'Eternel est mon berger\nJe ne manquerai de rien",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusesTextLargerThanANote() throws Exception {
        BibleActivity activity = AppDriver.start();
        File source = new File(activity.getFilesDir(), "big.txt");
        // MAX_NOTE_BYTES + 1 zero bytes puts the file exactly one byte over the limit.
        Files.write(source.toPath(), new byte[(int) ArchivePolicy.MAX_NOTE_BYTES + 1]);
        // Resetting first keeps a toast left from startup from satisfying the wait below.
        ShadowToast.reset();
        activity.openNotesPicker();
        answer(activity, Uri.fromFile(source));
        AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The note list comes back empty, so no note was created from the oversized file.
        assertTrue(activity.services().personal().notes("").isEmpty());
    }

    /** Opens the note's actions, exports it in the format and answers the picker with a new file. */
    private static File export(BibleActivity activity, String format) throws Exception {
        noteAction(activity, R.string.ui_exporter_0cd84bd);
        AppDriver.tapInDialog(format);
        // The picker for the target document starts asynchronously, so the test waits until a
        // request is pending before answering it.
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        File target = new File(activity.getFilesDir(), "export." + format);
        answer(activity, Uri.fromFile(target));
        AppDriver.waitFor(() -> AppText.get(R.string.ui_note_exportee_4ac378c)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast makes the next export wait for its own confirmation.
        ShadowToast.reset();
        return target;
    }

    private static void noteAction(BibleActivity activity, int action) throws Exception {
        View card = AppDriver.find(activity.getWindow().getDecorView(), "Psaume 23");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        AppDriver.idle();
        AppDriver.tapInDialog(action);
    }

    /** Answers the document picker the activity started last with the chosen document. */
    private static void answer(BibleActivity activity, Uri document) throws InterruptedException {
        // getNextStartedActivityForResult takes the request off the queue, so each call answers a
        // different picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        AppDriver.idle();
    }
}
