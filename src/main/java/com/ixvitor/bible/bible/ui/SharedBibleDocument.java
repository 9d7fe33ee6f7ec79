package com.ixvitor.bible.bible.ui;

import static com.ixvitor.bible.i18n.AppText.get;

import android.content.Context;
import android.net.Uri;

import com.ixvitor.bible.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

final class SharedBibleDocument {
    static boolean acceptsExternalUri(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    static boolean isPersonalArchive(Context context, Uri uri) throws IOException {
        File copy = File.createTempFile("shared-inventory-", ".zip", context.getCacheDir());
        try {
            try (InputStream raw = context.getContentResolver().openInputStream(uri)) {
                if (raw == null) {
                    throw new IOException(get(R.string.ui_le_fichier_partage_ne_peut_pas_etre_lu_e756e42));
                }
                BufferedInputStream input = new BufferedInputStream(raw);
                input.mark(16);
                byte[] signature = new byte[16];
                int count = 0;
                while (count < signature.length) {
                    int read = input.read(signature, count, signature.length - count);
                    if (read == -1) break;
                    count += read;
                }
                input.reset();
                byte[] sqlite = "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);
                if (count == signature.length && Arrays.equals(signature, sqlite)) {
                    return false;
                }
                try (FileOutputStream output = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0L;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        total += read;
                        if (total > 2L * 1024L * 1024L * 1024L) {
                            throw new IOException(get(R.string.ui_archive_partagee_trop_volumineuse_a6fe50c));
                        }
                        output.write(buffer, 0, read);
                    }
                }
            }
            try (ZipFile zip = new ZipFile(copy)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                int total = 0;
                boolean inventory = false;
                while (entries.hasMoreElements()) {
                    total++;
                    if (total > 20_000) {
                        throw new IOException(get(R.string.ui_trop_dentrees_dans_larchive_partagee_39ff06a));
                    }
                    String name = entries.nextElement().getName().replace('\\', '/')
                            .toLowerCase(Locale.ROOT);
                    if (name.startsWith("user/")) inventory = true;
                }
                return inventory;
            } catch (ZipException exception) {
                return false;
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            copy.delete();
        }
    }
}
