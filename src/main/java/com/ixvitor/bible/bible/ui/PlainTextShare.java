/*
 * Sends text to another app through the system chooser. Text under 196,608 UTF-8 bytes goes inline
 * at once. Longer text is written on the activity's background service into a uniquely named cache
 * file, then shared as a content URI. The navigation generation captured at the start lets the
 * write's result be dropped, and its file deleted, if the activity has moved on before the write
 * finishes.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Shares small text directly but writes long text to a cached {@link FileProvider} text file,
 * also passed as ClipData so the receiver gets read permission.
 */
final class PlainTextShare {
    private PlainTextShare() {}

    static void share(BibleActivity activity, String subject, String text) {
        // Read before any background work. Both callbacks compare against it, so a stale result
        // neither opens the chooser nor shows feedback.
        long generation = activity.navigationGeneration();
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // The limit is counted in UTF-8 bytes, not characters. For example, 100,000 two-byte
        // accented characters make 200,000 bytes, which is at least 192 * 1024 = 196,608, so that
        // text takes the file path.
        if (body.length < 192 * 1024) {
            launch(activity, subject, text, null);
            return;
        }
        activity.services().execute(() -> {
            File directory = new File(activity.getCacheDir(), "shared-notes");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Unable to prepare shared text");
            // A random UUID name keeps overlapping shares from overwriting each other's file in
            // the shared directory.
            File output = new File(directory, "text-" + UUID.randomUUID() + ".txt");
            try (OutputStream stream = new FileOutputStream(output)) {
                stream.write(body);
                return output;
            } catch (IOException exception) {
                // Removes the partly written file before rethrowing, so a failed write leaves
                // nothing behind in the cache.
                output.delete();
                throw exception;
            }
        }, output -> {
            if (!activity.isCurrent(generation)) {
                output.delete();
                return;
            }
            launch(activity, subject, null, output);
        }, exception -> {
            if (activity.isCurrent(generation)) activity.feedback(AppText.get(R.string.plain_text_share_failed));
        });
    }

    /**
     * Exactly one text source is used: a null fileText selects the inline extra, otherwise the
     * file's content URI is sent.
     */
    private static void launch(BibleActivity activity, String subject, String inlineText, File fileText) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, subject);
            if (fileText == null) {
                send.putExtra(Intent.EXTRA_TEXT, inlineText);
            } else {
                // The authority must match the declared provider. FileProvider throws
                // IllegalArgumentException for files outside its configured paths, and the
                // RuntimeException branch below turns that into the failure message.
                Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", fileText);
                send.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send.setClipData(ClipData.newRawUri(subject, uri));
            }
            activity.startActivity(Intent.createChooser(send, AppText.get(R.string.ui_partager_cbcb7f0)));
        } catch (ActivityNotFoundException exception) {
            activity.feedback(AppText.get(R.string.ui_aucune_application_de_partage_disponible_3aecb77));
        } catch (RuntimeException exception) {
            activity.feedback(AppText.get(R.string.plain_text_share_failed));
        }
    }
}
