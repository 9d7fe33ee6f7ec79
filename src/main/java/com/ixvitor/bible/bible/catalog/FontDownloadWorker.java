/*
 * Runs one font download in the background. It looks up the catalog entry from the input id and
 * does nothing if a matching font is already stored. Otherwise it fetches the file over HTTPS with
 * redirects handled by hand, verifies it with FontCatalog.verify, and stores it as a FONT item
 * whose payload carries the Base64 bytes and license details. Permanent errors end the work with a
 * message under KEY_ERROR, while transient ones ask WorkManager to retry a few times. Progress is
 * published as done, total and percent, with percent capped at 99 until the item is saved.
 */
package com.ixvitor.bible.bible.catalog;

import android.content.Context;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.MyBibleProfileStore;
import com.ixvitor.bible.i18n.AppText;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background worker that downloads and verifies one open-source font. */
public final class FontDownloadWorker extends Worker {
    /**
     * Enforced while reading, so an oversized body is abandoned before it is fully buffered.
     */
    private static final int MAX_FONT_BYTES = 8 * 1024 * 1024;

    /**
     * Marks failures that a retry cannot fix; because it is an IOException, doWork must test for
     * it before the generic retry branch.
     */
    private static final class PermanentDownloadException extends IOException {
        PermanentDownloadException(String message) { super(message); }
    }

    public FontDownloadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        String fontId = getInputData().getString(FontDownloadController.KEY_FONT_ID);
        FontCatalog.Font font = FontCatalog.find(fontId);
        if (font == null) return failure(AppText.get(R.string.ui_cette_police_nexiste_plus_dans_le_catalogue_f1fb9ef));
        try {
            MyBibleProfileStore store = new MyBibleProfileStore(getApplicationContext());
            // A stored item with the same source id and hash counts as installed, so rerunning the
            // work succeeds without downloading again or adding a duplicate.
            if (alreadyInstalled(store.items("FONT"), font)) return Result.success();
            byte[] bytes = download(font);
            // Integrity failures end the work at once with verify's message and are never retried,
            // because a retry would fetch the same pinned file.
            try {
                FontCatalog.verify(font, bytes);
            } catch (IOException integrity) {
                return failure(integrity.getMessage());
            }

            JSONObject payload = new JSONObject();
            payload.put("name", font.getName());
            payload.put("sourceId", font.getId());
            payload.put("sourcePath", "google-fonts/" + font.getFilename());
            payload.put("sha256", font.getSha256());
            payload.put("bytesBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            payload.put("license", "SIL Open Font License 1.1");
            payload.put("licenseUrl", font.getLicenseUrl());
            payload.put("sourceUrl", font.getSourceUrl());
            payload.put("designer", font.getDesigner());

            JSONObject item = new JSONObject();
            // The item id is random, so each import adds a new item; alreadyInstalled is what
            // stops repeats from piling up.
            item.put("id", "google-font-" + UUID.randomUUID());
            item.put("kind", "FONT");
            item.put("payload", payload);
            item.put("updatedAt", System.currentTimeMillis());
            item.put("deleted", false);
            store.importItems(new JSONArray().put(item));
            // Only now does percent reach 100, because the download loop stops at 99 and observers
            // should not see completion before the item is stored.
            setProgressAsync(new Data.Builder().putInt("percent", 100).build());
            return Result.success();
        } catch (IOException e) {
            // Other I/O errors are retried while the run attempt count is 0, 1 or 2 and the work
            // is not stopped; after that the work fails with a prefixed message.
            if (e instanceof PermanentDownloadException) return failure(safeMessage(e));
            if (getRunAttemptCount() < 3 && !isStopped()) return Result.retry();
            return failure(AppText.get(R.string.ui_la_police_na_pas_pu_etre_telechargee_272a811) + safeMessage(e));
        } catch (Exception e) {
            return failure(AppText.get(R.string.ui_la_police_na_pas_pu_etre_installee_35175ef) + safeMessage(e));
        }
    }

    /**
     * The hash comparison ignores case; items that lack a payload, source id or hash never match.
     */
    private static boolean alreadyInstalled(List<JSONObject> fonts, FontCatalog.Font font) {
        for (JSONObject stored : fonts) {
            JSONObject payload = stored.optJSONObject("payload");
            if (payload != null && font.getId().equals(payload.optString("sourceId", ""))
                    && font.getSha256().equalsIgnoreCase(payload.optString("sha256", ""))) return true;
        }
        return false;
    }

    private byte[] download(FontCatalog.Font font) throws IOException {
        URL url = new URL(font.getDownloadUrl());
        // Allows the first request plus up to three redirects; the scheme and host check runs on
        // every hop, so a redirect cannot move the download off HTTPS or to another host.
        for (int redirects = 0; redirects <= 3; redirects++) {
            if (!"https".equalsIgnoreCase(url.getProtocol())
                    || !"raw.githubusercontent.com".equalsIgnoreCase(url.getHost())) {
                throw new PermanentDownloadException(AppText.get(R.string.ui_le_depot_de_polices_a_redirige_vers_une_adresse_non_autori_5907be2));
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(25_000);
            // Redirects are followed by hand so that each Location passes the host check before
            // any request is sent to it.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/octet-stream");
            // Asks for an uncompressed body, so the bytes read are the file bytes that verify
            // hashes and that Content-Length counts.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "Bible-The-App-Android-Font-Catalog");
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 3) {
                        throw new PermanentDownloadException(AppText.get(R.string.ui_redirection_invalide_du_depot_de_polices_ba52bbb));
                    }
                    // Relative Location values are resolved against the current URL.
                    url = new URL(url, location);
                    continue;
                }
                if (status < 200 || status >= 300) {
                    String message = AppText.get(R.string.ui_le_depot_de_polices_repond_http_80fd04e) + status + ".";
                    // Timeouts, rate limiting and server errors count as transient and are
                    // retried; other non-2xx codes, such as 404, fail permanently.
                    if (status == 408 || status == 429 || status >= 500) throw new IOException(message);
                    throw new PermanentDownloadException(message);
                }
                // The length is -1 when unknown; the buffer then starts at 64 KiB and percent
                // stays 0.
                long total = connection.getContentLengthLong();
                if (total > MAX_FONT_BYTES) {
                    throw new PermanentDownloadException(AppText.get(R.string.ui_cette_police_depasse_la_taille_autorisee_45e726c));
                }
                long received = 0;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(total > 0 ? (int) total : 65_536);
                byte[] chunk = new byte[16_384];
                try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                    for (int count; (count = input.read(chunk)) != -1;) {
                        // Checked on every chunk so cancellation ends the read promptly; the
                        // exception is permanent, so a cancelled run does not ask for a retry.
                        if (isStopped() || Thread.currentThread().isInterrupted()) {
                            throw new PermanentDownloadException(AppText.get(R.string.ui_telechargement_interrompu_e858d03));
                        }
                        // Caps the running total even when Content-Length is missing or wrong, and
                        // subtracting instead of adding avoids overflow.
                        if (count > MAX_FONT_BYTES - received) {
                            throw new PermanentDownloadException(AppText.get(R.string.ui_cette_police_depasse_la_taille_autorisee_45e726c));
                        }
                        buffer.write(chunk, 0, count);
                        received += count;
                        // With total 200,000 and received 100,000 this gives 50; it never exceeds
                        // 99, even if more bytes arrive than were announced.
                        int percent = total > 0 ? (int) Math.min(99, received * 100 / total) : 0;
                        setProgressAsync(new Data.Builder()
                                .putLong("done", received).putLong("total", total).putInt("percent", percent).build());
                    }
                }
                // Fewer than 12 bytes cannot hold an sfnt header, so the reply is treated as
                // empty.
                if (received < 12) throw new PermanentDownloadException(AppText.get(R.string.ui_le_depot_a_renvoye_un_fichier_vide_850f2f7));
                return buffer.toByteArray();
            } finally {
                // Each hop's connection is closed, including after redirects and failures.
                connection.disconnect();
            }
        }
        throw new PermanentDownloadException(AppText.get(R.string.ui_trop_de_redirections_pour_telecharger_cette_police_7fccde9));
    }

    private Result failure(String message) {
        return Result.failure(new Data.Builder()
                .putString(FontDownloadController.KEY_ERROR, message).build());
    }

    /**
     * Falls back to a generic try-again text when the exception has no usable message.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? AppText.get(R.string.ui_reessaie_dans_quelques_instants_9e797ae) : message;
    }
}
