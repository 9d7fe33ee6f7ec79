/*
 * Wraps the Drive REST v3 file API over plain HttpURLConnection requests, with bearer tokens taken
 * from TokenProvider. Every request goes through open(), which checks for thread interruption and
 * attaches the token; most callers retry once after a 401, invalidating the token first. Uploads
 * are first copied to a staging file, measured and hashed, then sent through a resumable session
 * in fixed chunks, and Drive's acknowledged Range decides where a retry resumes. Writes and
 * trashes compare the file's current ETag, version, checksum and size with values seen earlier and
 * send If-Match, so a file changed in between is refused. Volatile fields keep a server clock
 * estimate that is refreshed from response Date headers and from the modification time of uploaded
 * files.
 */
package com.ixvitor.bible.storage;

import com.ixvitor.bible.R;
import com.ixvitor.bible.auth.TokenProvider;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Minimal Drive REST v3 client using explicit HTTPS calls. */
public final class DriveClient {
    /**
     * Metadata endpoint, used for listing, lookups, folder creation, trashing and ID generation;
     * content uploads use UPLOAD below.
     */
    private static final String API = "https://www.googleapis.com/drive/v3/files";
    private static final String UPLOAD = "https://www.googleapis.com/upload/drive/v3/files";
    /**
     * Applied as both the connect timeout and the read timeout of every connection.
     */
    private static final int TIMEOUT_MS = 30_000;
    /**
     * Size of one resumable-upload chunk, 1_048_576 bytes; also the size of the buffer reused for
     * every chunk.
     */
    private static final int CHUNK = 1024 * 1024;
    private final TokenProvider tokens;
    private final File stagingDirectory;
    private final ConnectionFactory connections;
    /**
     * Last observed server wall-clock time in epoch millis; zero until a Date header or an
     * upload's modification time has been seen.
     */
    private volatile long serverDateMillis;
    /**
     * System.nanoTime() reading taken when serverDateMillis was stored, so elapsed time can be
     * added without trusting the device clock.
     */
    private volatile long serverDateNanos;
    /**
     * True only when the sample came from an uploaded file's modifiedTime; rememberServerDate then
     * lets a coarser Date header replace it only if the two disagree by more than two seconds.
     */
    private volatile boolean preciseServerDate;

    /**
     * Thrown only by readItem on HTTP 404, so callers can tell a missing file apart from other
     * failures; download reports 404 as a plain IOException.
     */
    public final static class DriveNotFoundException extends IOException {
        public DriveNotFoundException() { super(AppText.get(R.string.ui_le_fichier_drive_est_absent_ou_inaccessible_http_404_60e2ee5)); }
    }

    /**
     * Thrown when Drive still answers 401 after the token has been invalidated and the request
     * retried once.
     */
    public final static class DriveUnauthorizedException extends IOException {
        DriveUnauthorizedException() { super("Drive rejected authorization; reconnect Google Drive"); }
    }
    /**
     * Marks an upload chunk failure that is not 401, not 429 and not 5xx; the chunk catch block
     * rethrows it rather than probing the session and retrying.
     */
    private static final class PermanentDriveException extends IOException {
        PermanentDriveException(String message) { super(message); }
    }
    /**
     * Result of a session status probe: nextExpected is the first byte offset Drive has not
     * received yet, and completed is non-null only when the session already finished, in which
     * case nextExpected equals the total size.
     */
    private static final class UploadStatus {
        final long nextExpected;
        final DriveItem completed;
        UploadStatus(long nextExpected, DriveItem completed) {
            this.nextExpected = nextExpected;
            this.completed = completed;
        }
    }
    /** Opens the HTTP connection for a Drive URL. */
    @FunctionalInterface public interface ConnectionFactory {
        HttpURLConnection open(String url) throws IOException;
    }

    public DriveClient(TokenProvider tokens) {
        // Staging falls back to the current directory only when the java.io.tmpdir property is
        // absent.
        this(tokens, new File(System.getProperty("java.io.tmpdir", ".")));
    }

    public DriveClient(TokenProvider tokens, File stagingDirectory) {
        this(tokens, stagingDirectory, url -> (HttpURLConnection) new URL(url).openConnection());
    }

    /**
     * No argument is null-checked here; a null token provider or factory fails on the first
     * request.
     */
    public DriveClient(TokenProvider tokens, File stagingDirectory, ConnectionFactory connections) {
        this.tokens = tokens;
        this.stagingDirectory = stagingDirectory;
        this.connections = connections;
    }

    /**
     * Reserves a Drive file ID. Publishing through multipart create lets Drive
     * reject the request if a file with this ID already exists.
     */
    public String generateId() throws IOException {
        // Asks for exactly one ID in the drive space; the answer is the "ids" array of the JSON
        // response.
        JSONArray ids = requestJson("GET", API + "/generateIds?count=1&space=drive&type=files",
            null).optJSONArray("ids");
        // Missing array, a count other than one, or an empty first entry all end the call before
        // an ID is returned.
        if (ids == null || ids.length() != 1 || ids.optString(0, "").isEmpty())
            throw new IOException(AppText.get(R.string.ui_drive_na_pas_fourni_un_identifiant_de_statut_ff8acf4));
        return ids.optString(0);
    }

    /** Returns false without retrying if the immutable status ID already exists. */
    public boolean createJsonAtId(String directory, String identifier,
            String id, byte[] body) throws IOException {
        return createJsonAtId(directory, identifier, id, body, null);
    }

    /**
     * Creates a small JSON file at a reserved ID in one multipart request; returns true when Drive
     * created it and false on HTTP 409.
     */
    public boolean createJsonAtId(String directory, String identifier,
            String id, byte[] body, String statusRoot) throws IOException {
        // The 65_536-byte limit is checked before any request; the whole body is held in memory
        // twice (body and encoded).
        if (body.length > 64 * 1024)
            throw new IOException(AppText.get(R.string.ui_le_statut_drive_est_trop_volumineux_ae9ac9e));
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("id", id);
            metadata.put("name", identifier);
            metadata.put("mimeType", "application/json");
            metadata.put("parents", new JSONArray().put(directory));
            // This tag is what latestStatus matches with its appProperties query.
            if (statusRoot != null) metadata.put("appProperties",
                new JSONObject().put("bibleStatusRoot", statusRoot));
        } catch (JSONException exception) {
            throw new IOException("Invalid Drive status metadata", exception);
        }
        // A random hex UUID makes the boundary unlikely to occur in the body; the body itself is
        // not scanned for it.
        String boundary = "bible_" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // multipart/related layout: delimiter, metadata part headers and JSON, delimiter, content
        // part headers, then the body, then a closing delimiter ending in "--"; CRLF separates
        // every line.
        request.write(("--" + boundary + "\r\n"
            + "Content-Type: application/json; charset=UTF-8\r\n\r\n"
            + metadata + "\r\n--" + boundary + "\r\n"
            + "Content-Type: application/json; charset=UTF-8\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        request.write(body);
        request.write(("\r\n--" + boundary + "--\r\n")
            .getBytes(StandardCharsets.UTF_8));
        // Encoded once, so the retry after a 401 sends the same bytes with the same boundary.
        byte[] encoded = request.toByteArray();
        // Two attempts only; the second happens only after a 401 on the first.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection connection = open(UPLOAD + "?uploadType=multipart&fields=id", "POST");
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                    "multipart/related; boundary=" + boundary);
                // The exact length is known, so the request is streamed without buffering or
                // chunked encoding.
                connection.setFixedLengthStreamingMode(encoded.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(encoded);
                }
                int status = connection.getResponseCode();
                // The Date header is recorded before the status is examined, so error responses
                // also refresh the server clock.
                rememberServerDate(connection);
                if (status == 401) {
                    // continue inside try still runs the finally block, so the rejected connection
                    // is disconnected before the retry.
                    if (attempt == 0) { invalidate(); continue; }
                    throw new DriveUnauthorizedException();
                }
                // A conflict means a file with this ID already exists; the call reports that
                // without retrying or overwriting.
                if (status == 409) return false;
                if (status < 200 || status >= 300) {
                    throw new IOException("Drive status commit failed (HTTP " + status + "): "
                        + errorText(connection));
                }
                // A successful response must echo the reserved ID; any other ID is treated as a
                // failure even though Drive returned 2xx.
                if (!id.equals(readJsonResponse(connection).optString("id")))
                    throw new IOException("Drive returned an unexpected status ID");
                return true;
            } finally {
                connection.disconnect();
            }
        }
        // Needed for the compiler; on the second attempt a 401 throws inside the loop and every
        // other status returns or throws.
        throw new DriveUnauthorizedException();
    }

    /** Returns Google Drive's last-observed clock, extrapolated by monotonic time. */
    public long serverTimeMillis() throws IOException {
        // Fails until some response has supplied a Date header or an upload has supplied a
        // modification time.
        if (serverDateMillis <= 0L)
            throw new IOException(AppText.get(R.string.ui_lheure_du_serveur_drive_nest_pas_disponible_4862951));
        // Example: sample 1_000_000 ms taken, then nanoTime advances by 2_500_000_000 ns, giving
        // 2_500 ms elapsed and a result of 1_002_500; Math.max keeps a negative difference from
        // moving time backwards.
        long elapsed = Math.max(0L, System.nanoTime() - serverDateNanos) / 1_000_000L;
        return serverDateMillis + elapsed;
    }

    /**
     * getDate() returns 0 when the response has no Date header, and such responses leave the
     * stored clock unchanged.
     */
    private void rememberServerDate(HttpURLConnection connection) {
        long observed = connection.getDate();
        long now = System.nanoTime();
        // Projects the stored sample to now, the same way serverTimeMillis does; with no sample
        // yet this is only the elapsed nanoTime since zero.
        long currentSample = serverDateMillis + Math.max(0L, (now - serverDateNanos) / 1_000_000L);
        // Example: a precise sample projects to 10_000 and the header says 12_500; the 2_500 ms
        // difference exceeds 2_000, so the header wins. HTTP Date values have one-second
        // resolution, so smaller gaps keep the precise sample.
        boolean offMinute = observed > 0L && Math.abs(observed - currentSample) > 2_000L;
        // Without a precise sample every Date header overwrites the clock; any replacement marks
        // the clock as imprecise again.
        if (observed > 0L && (!preciseServerDate || offMinute)) {
            serverDateMillis = observed;
            serverDateNanos = now;
            preciseServerDate = false;
        }
    }

    /**
     * Same as findChildren with no extra predicate.
     */
    public List<DriveItem> listChildren(String parentId) throws IOException {
        return findChildren(parentId, null);
    }

    /** Lists all non-trashed children, optionally applying an extra Drive query predicate. */
    public List<DriveItem> findChildren(String parentId, String queryPredicate) throws IOException {
        List<DriveItem> result = new ArrayList<>();
        String pageToken = null;
        // Remembers every page token seen so a repeated token ends the listing with an error
        // instead of looping forever.
        Set<String> pageTokens = new HashSet<>();
        do {
            // The parent ID is escaped, but queryPredicate is inserted verbatim inside
            // parentheses, so callers must pass valid Drive query syntax and escape their own
            // values.
            String query = "'" + queryValue(parentId) + "' in parents and trashed = false"
                + (queryPredicate == null ? "" : " and (" + queryPredicate + ")");
            // Requests up to 1000 files per page and only the fields parseItem reads, including
            // version and createdTime.
            String endpoint = API + "?q=" + enc(query)
                + "&pageSize=1000&fields=" + enc("nextPageToken,incompleteSearch,files(id,name,mimeType,md5Checksum,size,modifiedTime,createdTime,version)");
            if (pageToken != null) endpoint += "&pageToken=" + enc(pageToken);
            JSONObject json = requestJson("GET", endpoint, null);
            // An incomplete search fails the whole listing rather than returning a partial
            // inventory.
            if (json.optBoolean("incompleteSearch", false)) throw new IOException("Drive returned an incomplete search inventory");
            JSONArray files = json.optJSONArray("files");
            if (files == null) throw new IOException("Drive listing omitted files array");
            for (int index = 0; index < files.length(); index++) {
                JSONObject object = files.optJSONObject(index);
                if (object == null) throw new IOException("Malformed Drive listing entry");
                result.add(parseItem(object));
            }
            // optString with a null default yields null when the key is missing; an empty token is
            // also treated as the last page.
            pageToken = json.optString("nextPageToken", null);
            if (pageToken != null && pageToken.isEmpty()) pageToken = null;
            // Set.add returns false for a token already seen.
            if (pageToken != null && !pageTokens.add(pageToken))
                throw new IOException("Drive repeated a pagination token");
        } while (pageToken != null);
        return result;
    }

    /** Finds the status file with the greatest name under the given status root. */
    public DriveItem latestStatus(String parentId, String statusRoot) throws IOException {
        // Matches non-trashed children whose name contains "status-" and whose bibleStatusRoot
        // property equals statusRoot; both values are escaped with queryValue.
        String query = "'" + queryValue(parentId) + "' in parents and trashed=false"
            + " and name contains 'status-'"
            + " and appProperties has { key='bibleStatusRoot' and value='"
            + queryValue(statusRoot) + "' }";
        // Sorting by name descending with one result per page makes the first file the greatest
        // name, so status names must sort in the intended order.
        String endpoint = API + "?q=" + enc(query) + "&orderBy=name+desc&pageSize=1&fields="
            + enc("incompleteSearch,files(id,name,mimeType,md5Checksum,size,modifiedTime,createdTime,version)");
        JSONObject json = requestJson("GET", endpoint, null);
        if (json.optBoolean("incompleteSearch", false))
            throw new IOException("Drive returned an incomplete status lookup");
        JSONArray files = json.optJSONArray("files");
        if (files == null) throw new IOException("Drive omitted the status lookup files array");
        // Returns null when no status file matches.
        if (files.length() == 0) return null;
        JSONObject object = files.optJSONObject(0);
        if (object == null) throw new IOException("Malformed Drive status metadata");
        return parseItem(object);
    }

    /**
     * Escapes for a single-quoted Drive query literal; backslashes are doubled first so the
     * backslashes added before quotes are not doubled again. Example: a'b becomes a\'b.
     */
    private static String queryValue(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * One POST with no retry beyond requestJson's 401 handling; the requested fields omit
     * createdTime and version, so the item gets createdTime equal to modifiedTime and version -1.
     */
    public DriveItem createFolder(String name, String parentId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("mimeType", "application/vnd.google-apps.folder");
            body.put("parents", new JSONArray().put(parentId));
        } catch (JSONException exception) {
            throw new IOException("Unable to encode folder request", exception);
        }
        JSONObject json = requestJson("POST", API + "?fields=" + enc("id,name,mimeType,md5Checksum,size,modifiedTime"),
            body.toString().getBytes(StandardCharsets.UTF_8));
        return parseItem(json);
    }

    /**
     * Returns a stream whose close() also disconnects, so the caller must close it; this request
     * does not refresh the server clock.
     */
    public InputStream download(String id) throws IOException {
        for (int attempt = 0; attempt < 2; attempt++) {
            // alt=media asks for the file content rather than its metadata.
            HttpURLConnection connection = open(API + "/" + encPath(id) + "?alt=media", "GET");
            int status = connection.getResponseCode();
            if (status == 401) {
                connection.disconnect();
                if (attempt == 0) {
                    invalidate();
                    continue;
                }
                throw new DriveUnauthorizedException();
            }
            // Any non-2xx status, including 404, becomes a plain IOException carrying the error
            // body.
            if (status < 200 || status >= 300) {
                String error = errorText(connection);
                connection.disconnect();
                throw new IOException("Drive download failed (HTTP " + status + "): " + error);
            }
            return new DisconnectingInputStream(connection.getInputStream(), connection);
        }
        // Needed for the compiler; a 401 on the second attempt already throws inside the loop.
        throw new IOException("Drive authorization was rejected");
    }

    /** Reads one file's metadata together with the ETag used by conditional writes. */
    public DriveItem readItem(String id) throws IOException {
        // Two attempts; the second happens only after a 401 invalidated the token.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection connection = open(API + "/" + encPath(id) + "?fields="
                + enc("id,name,mimeType,md5Checksum,size,modifiedTime,createdTime,version"), "GET");
            int status = connection.getResponseCode();
            // Metadata lookups also refresh the server clock from the Date header.
            rememberServerDate(connection);
            if (status == 401) {
                connection.disconnect();
                if (attempt == 0) { invalidate(); continue; }
                throw new DriveUnauthorizedException();
            }
            // Reported with its own type, which upload and trash pass on when the file no longer
            // exists.
            if (status == 404) {
                connection.disconnect();
                throw new DriveNotFoundException();
            }
            if (status < 200 || status >= 300) {
                String error = errorText(connection);
                connection.disconnect();
                throw new IOException("Drive metadata lookup failed (HTTP " + status + "): " + error);
            }
            // The ETag comes from the response header, not the JSON, and is stored on the
            // DriveItem for later If-Match use.
            String responseEtag = connection.getHeaderField("ETag");
            try {
                return parseItem(readJsonResponse(connection), responseEtag);
            } finally {
                connection.disconnect();
            }
        }
        throw new DriveUnauthorizedException();
    }

    /**
     * activeBytes is the upload offset after each accepted chunk; totalBytes is the declared size.
     */
    @FunctionalInterface
    public interface TransferProgress { void onProgress(long activeBytes, long totalBytes); }

    public DriveItem upload(String parentId, String name, String existingId, InputStream data,
            long size, String expectedMd5) throws IOException {
        // Defaults the content type to application/octet-stream.
        return upload(parentId, name, existingId, data, size, expectedMd5, "application/octet-stream");
    }

    public DriveItem upload(String parentId, String name, String existingId, InputStream data,
            long size, String expectedMd5, String mimeType) throws IOException {
        // The cast selects the expectedEtag overload rather than the TransferProgress one, since a
        // bare null would fit both.
        return upload(parentId, name, existingId, data, size, expectedMd5, mimeType,
            (String) null);
    }

    public DriveItem upload(String parentId, String name, String existingId, InputStream data,
            long size, String expectedMd5, String mimeType,
            TransferProgress progress) throws IOException {
        // -1 and null disable the version, checksum and size checks.
        return upload(parentId, name, existingId, data, size, expectedMd5, mimeType,
            null, -1L, null, -1L, progress);
    }

    /**
     * Uploads straight from a file without staging: the file must exist with exactly the declared
     * length, and its MD5 is computed here and compared with expectedMd5 when one is given.
     */
    public DriveItem uploadFile(String parentId, String name, String existingId, File source,
            long size, String expectedMd5, String mimeType,
            TransferProgress progress) throws IOException {
        if (source == null || !source.isFile() || size < 0L || source.length() != size)
            throw new IOException("Upload file size differs from declared size");
        String actualMd5 = md5File(source);
        if (expectedMd5 != null && !expectedMd5.isEmpty()
            && !expectedMd5.equalsIgnoreCase(actualMd5))
            throw new IOException("Upload file checksum differs from expected content");
        try (InputStream input = new FileInputStream(source)) {
            // Passing the computed MD5 means Drive's reported checksum is later compared with it,
            // even when the caller gave none.
            return uploadContent(parentId, name, existingId, input, size, actualMd5,
                mimeType, null, -1L, null, -1L, progress);
        }
    }

    /**
     * Streams the file in 64 KiB reads and returns the digest as lowercase hex.
     */
    private static String md5File(File source) throws IOException {
        MessageDigest digest = md5Digest();
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[65_536];
            int length;
            while ((length = input.read(buffer)) != -1)
                digest.update(buffer, 0, length);
        }
        return hex(digest.digest());
    }

    /**
     * Updates an existing file only while its Drive ETag still matches the
     * pre-scan metadata.
     */
    public DriveItem upload(String parentId, String name, String existingId, InputStream data,
            long size, String expectedMd5, String mimeType, String expectedEtag) throws IOException {
        // Checks only the ETag; version and decision checksum and size are disabled with -1 and
        // null.
        return upload(parentId, name, existingId, data, size, expectedMd5, mimeType,
            expectedEtag, -1L, null, -1L);
    }

    /** Also checks the version, checksum and size observed when the write was decided. */
    public DriveItem upload(String parentId, String name, String existingId, InputStream data,
            long size, String expectedMd5, String mimeType, String expectedEtag,
            long expectedVersion, String expectedMd5AtDecision, long expectedSizeAtDecision) throws IOException {
        // No progress listener is passed for these writes.
        return upload(parentId, name, existingId, data, size, expectedMd5, mimeType,
            expectedEtag, expectedVersion, expectedMd5AtDecision, expectedSizeAtDecision, null);
    }

    /**
     * Copies the source into a staging file while counting and hashing it, so size and checksum
     * are verified before any Drive request; uploadContent then reads the verified copy.
     */
    private DriveItem upload(String parentId, String name, String existingId, InputStream data,
            long size, String expectedMd5, String mimeType, String expectedEtag,
            long expectedVersion, String expectedDecisionMd5, long expectedDecisionSize,
            TransferProgress progress) throws IOException {
        // Negative sizes are rejected; zero is allowed and produces an empty upload.
        if (size < 0) throw new IOException("Upload size is required");
        final long declaredSize = size;
        // The temporary file is created in stagingDirectory and is removed on every exit path
        // below.
        File staged = File.createTempFile("drive-upload-", ".part", stagingDirectory);
        long actualSize;
        String actualMd5;
        try {
            MessageDigest digest = md5Digest();
            try (FileOutputStream destination = new FileOutputStream(staged)) {
                byte[] buffer = new byte[32_768];
                actualSize = 0L;
                int length;
                while ((length = data.read(buffer)) != -1) {
                    // Interruption is checked once per 32 KiB buffer, so a long copy can be
                    // stopped.
                    if (Thread.currentThread().isInterrupted())
                        throw new IOException("Drive upload was interrupted");
                    // Validate the stream length before checksum and before any
                    // Drive request; a longer source must not begin to upload.
                    actualSize = Math.addExact(actualSize, length);
                    // Fails as soon as the running total passes the declared size instead of
                    // copying the rest.
                    if (actualSize > declaredSize)
                        throw new IOException("Upload source exceeded declared size");
                    digest.update(buffer, 0, length);
                    destination.write(buffer, 0, length);
                }
                // Forces the staged bytes to disk before the file is reopened for upload.
                destination.getFD().sync();
            }
            actualMd5 = hex(digest.digest());
            // A short source is detected only after the stream ends.
            if (actualSize != declaredSize)
                throw new IOException("Upload source size differs from declared size");
            // An empty or null expectedMd5 skips the comparison; the computed hash is still used
            // later against Drive's checksum.
            if (expectedMd5 != null && !expectedMd5.isEmpty()
                && !expectedMd5.equalsIgnoreCase(actualMd5))
                throw new IOException("Upload source checksum differs from expected content");
        } catch (ArithmeticException exception) {
            staged.delete();
            throw new IOException("Upload is too large", exception);
        } catch (IOException | RuntimeException exception) {
            // The staging file is deleted before the original failure is rethrown.
            staged.delete();
            throw exception;
        }
        try (InputStream verified = new FileInputStream(staged)) {
            // The measured size and hash replace the caller's values from here on.
            return uploadContent(parentId, name, existingId, verified, actualSize,
                actualMd5, mimeType, expectedEtag, expectedVersion,
                expectedDecisionMd5, expectedDecisionSize, progress);
        } finally {
            // If deletion fails now, the file is scheduled for deletion at JVM exit.
            if (!staged.delete()) staged.deleteOnExit();
        }
    }

    /**
     * Starts a resumable session, sends the content in CHUNK-sized pieces, resumes from Drive's
     * acknowledged offset after failures, and verifies Drive's checksum of the finished file.
     */
    private DriveItem uploadContent(String parentId, String name, String existingId, InputStream data,
            long size, String expectedMd5, String mimeType, String expectedEtag,
            long expectedVersion, String expectedDecisionMd5, long expectedDecisionSize,
            TransferProgress progress) throws IOException {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("name", name);
            metadata.put("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
            // Parents are set only for a new file; an update keeps the existing file's parents.
            if (existingId == null) metadata.put("parents", new JSONArray().put(parentId));
        } catch (JSONException exception) {
            throw new IOException("Unable to encode upload metadata", exception);
        }
        // Without existingId this creates a file with POST to the upload root; with it, a PATCH to
        // /files/{id} replaces that file's content.
        String endpoint = UPLOAD + (existingId == null ? "" : "/" + encPath(existingId))
            + "?uploadType=resumable&fields=" + enc("id,name,mimeType,md5Checksum,size,modifiedTime");
        // Costs one metadata request for updates and throws DriveNotFoundException if the file is
        // gone.
        DriveItem current = existingId == null ? null : readItem(existingId);
        // Each check is skipped when the expected value is absent or Drive did not return the
        // corresponding field.
        if (current != null && expectedEtag != null && current.etag != null
            && !expectedEtag.equals(current.etag))
            throw new IOException("Drive file changed since scan; rescan before writing");
        if (current != null && expectedVersion >= 0L && current.version >= 0L
            && current.version != expectedVersion)
            throw new IOException("Drive file changed since scan; rescan before writing");
        // A missing Drive checksum compares as "". Example: decided with md5 "abc" and size 10,
        // but Drive now reports "abc" and size 12, so the write is refused.
        if (current != null && expectedDecisionMd5 != null && (!expectedDecisionMd5.equalsIgnoreCase(current.md5 == null ? "" : current.md5)
            || current.size != expectedDecisionSize))
            throw new IOException("Drive file changed since scan; rescan before writing");
        // If-Match uses the caller's ETag or, failing that, the one just read, so a change between
        // readItem and session start is rejected by Drive.
        String preconditionEtag = expectedEtag == null ? (current == null ? null : current.etag)
            : expectedEtag;
        byte[] metadataBytes = metadata.toString().getBytes(StandardCharsets.UTF_8);
        String sessionUrl = null;
        // Two attempts to open the session; only a 401 on the first leads to a retry, and a 401 on
        // the second is reported as a setup failure.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection connection = open(endpoint, existingId == null ? "POST" : "PATCH");
            if (preconditionEtag != null) connection.setRequestProperty("If-Match", preconditionEtag);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("X-Upload-Content-Type",
                mimeType == null ? "application/octet-stream" : mimeType);
            // Declares the full content type and length when the session is opened, before any
            // bytes are sent.
            connection.setRequestProperty("X-Upload-Content-Length", Long.toString(size));
            connection.setFixedLengthStreamingMode(metadataBytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(metadataBytes); }
            int status = connection.getResponseCode();
            if (status == 401 && attempt == 0) { invalidate(); connection.disconnect(); continue; }
            if (status < 200 || status >= 300) {
                String error = errorText(connection);
                connection.disconnect();
                throw new IOException("Drive upload setup failed (HTTP " + status + "): " + error);
            }
            // The session URL comes from the Location header of the successful response.
            sessionUrl = connection.getHeaderField("Location");
            connection.disconnect();
            break;
        }
        if (sessionUrl == null) throw new DriveUnauthorizedException();
        // Session redirection must never forward OAuth or Drive content off Google's API hosts.
        if (sessionUrl == null || !sessionUrl.startsWith("https://www.googleapis.com/"))
            throw new IOException("Drive returned an invalid upload session");
        // One CHUNK buffer is refilled for each chunk and kept for retries of that chunk.
        byte[] buffer = new byte[CHUNK];
        long offset = 0L;
        DriveItem created = null;
        do {
            // Example: size 2_500_000 gives chunks of 1_048_576, 1_048_576 and 402_848 bytes; size
            // 0 gives one pass with target 0.
            int target = (int) Math.min(CHUNK, size - offset);
            // readFully returns fewer bytes only at end of stream, which here means the source is
            // shorter than declared.
            int expected = target == 0 ? 0 : readFully(data, buffer, target);
            if (expected != target) throw new IOException("Upload source ended before declared size");
            // sent counts bytes of this chunk that Drive has confirmed, so a retry sends only
            // buffer[sent..expected).
            int sent = 0;
            boolean accepted = false;
            IOException transmissionFailure = null;
            // Each chunk gets at most three attempts; a confirmed chunk ends the loop early.
            for (int attempt = 0; attempt < 3 && !accepted; attempt++) {
                int remaining = expected - sent;
                HttpURLConnection connection = null;
                try {
                    connection = open(sessionUrl, "PUT");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                        mimeType == null ? "application/octet-stream" : mimeType);
                    // Example: offset 1_048_576, sent 1_000, expected 1_048_576, size 2_500_000
                    // gives "bytes 1049576-2097151/2500000"; the end byte stays the chunk's last
                    // byte while the start moves past confirmed bytes.
                    connection.setRequestProperty("Content-Range", expected == 0
                        ? "bytes */0"
                        : "bytes " + (offset + sent) + "-"
                            + (offset + expected - 1) + "/" + size);
                    connection.setFixedLengthStreamingMode(remaining);
                    try (OutputStream output = connection.getOutputStream()) {
                        // An empty upload sends no body, only the "bytes */0" range.
                        if (remaining > 0) output.write(buffer, sent, remaining);
                    }
                    int status = connection.getResponseCode();
                    // The token is invalidated but the chunk is not retried; the error propagates
                    // out of the upload.
                    if (status == 401) {
                        invalidate();
                        throw new DriveUnauthorizedException();
                    }
                    // 308 means the session is still open; Range says how many bytes Drive holds
                    // in total.
                    if (status == 308) {
                        long nextExpected = nextExpected(connection.getHeaderField("Range"));
                        connection.disconnect();
                        // The acknowledged offset must lie within the current chunk; anything else
                        // is caught below and triggers a status probe.
                        if (nextExpected < offset || nextExpected > offset + expected)
                            throw new IOException("Drive acknowledged an invalid upload range");
                        sent = (int) (nextExpected - offset);
                        // A partial acknowledgement pauses and retries the remainder; for an empty
                        // upload a 308 also counts as failure, since it should finish with 2xx.
                        if (sent != expected || expected == 0) {
                            transmissionFailure = new IOException("Drive accepted only part of the upload chunk");
                            pause(attempt);
                        } else {
                            accepted = true;
                            offset += expected;
                        }
                    } else if (status >= 200 && status < 300) {
                        created = parseItem(readJsonResponse(connection));
                        offset = size;
                        accepted = true;
                    } else {
                        IOException chunkFailure = new IOException("Drive upload chunk failed (HTTP " + status + "): " + errorText(connection));
                        connection.disconnect();
                        // 5xx and 429 are thrown as plain IOExceptions so the catch below treats
                        // them as transient; other statuses stop the upload.
                        if (status >= 500 || status == 429) throw chunkFailure;
                        throw new PermanentDriveException(chunkFailure.getMessage());
                    }
                } catch (IOException exception) {
                    if (connection != null) connection.disconnect();
                    if (exception instanceof DriveUnauthorizedException
                        || exception instanceof PermanentDriveException) throw exception;
                    transmissionFailure = exception;
                    // After a transport failure, Drive remains authoritative; resume only from its range.
                    try {
                        // Asks the session how far it got; the answer replaces any local
                        // assumption about what was sent.
                        UploadStatus status = uploadStatus(sessionUrl, size);
                        if (status.completed != null) {
                            accepted = true;
                            created = status.completed;
                            offset = size;
                        } else if (status.nextExpected >= offset && status.nextExpected <= offset + expected) {
                            sent = (int) (status.nextExpected - offset);
                            // When the probe shows the whole chunk arrived, it counts as accepted;
                            // otherwise the next attempt resends from the probed offset without
                            // pausing.
                            if (sent == expected && expected > 0) {
                                accepted = true;
                                offset += sent;
                            }
                        } else {
                            // Thrown inside the try, so it is attached to the transmission failure
                            // and followed by a pause like a failed probe.
                            throw new IOException("Drive upload session acknowledged an unexpected byte range");
                        }
                    } catch (IOException statusFailure) {
                        // The probe failure is kept as suppressed so the thrown exception shows
                        // both problems.
                        transmissionFailure.addSuppressed(statusFailure);
                        pause(attempt);
                    }
                }
            }
            // After three unsuccessful attempts the last transmission failure is thrown.
            if (!accepted) {
                throw transmissionFailure == null
                    ? new IOException("Drive upload chunk failed") : transmissionFailure;
            }
            // Progress is reported only after Drive has accepted a chunk or finished the file.
            if (progress != null) progress.onProgress(offset, size);
        } while (offset < size);
        // Ending without a 2xx item, including an empty upload that never got one, is a failure.
        if (offset != size || created == null)
            throw new IOException("Drive upload did not finish");
        // A mismatch means Drive stored different bytes; a newly created file is trashed before
        // the error is thrown.
        if (expectedMd5 != null && !expectedMd5.isEmpty() && created.md5 != null
            && !expectedMd5.equalsIgnoreCase(created.md5)) {
            IOException exception = new IOException("Drive checksum did not match uploaded content");
            discardCreatedUpload(existingId, created, exception);
            throw exception;
        }
        // An upload response without md5Checksum is rejected.
        if (created.md5 == null || created.md5.isEmpty()) {
            IOException exception =
                new IOException("Drive did not provide a checksum for uploaded content");
            discardCreatedUpload(existingId, created, exception);
            throw exception;
        }
        // The new file's modification time is a precise server timestamp; use it
        // as the server clock reference.
        if (created.modifiedMillis > 0L) {
            // This precise sample survives later Date headers that agree with it within two
            // seconds.
            serverDateMillis = created.modifiedMillis;
            serverDateNanos = System.nanoTime();
            preciseServerDate = true;
        }
        return created;
    }

    /** Trashes a newly created file that failed verification; updated existing files are left alone. */
    private void discardCreatedUpload(String existingId, DriveItem created, IOException cause) {
        // Updates of existing files are never trashed, and nothing is done when the created item
        // has no ID.
        if (existingId != null || created == null || created.id == null || created.id.isEmpty())
            return;
        try {
            // trash(id) reads the current ETag and sends it as If-Match.
            trash(created.id);
        } catch (IOException cleanupFailure) {
            // A failed cleanup is attached to the verification failure rather than replacing it.
            cause.addSuppressed(cleanupFailure);
        }
    }

    private UploadStatus uploadStatus(String sessionUrl, long totalSize) throws IOException {
        HttpURLConnection connection = open(sessionUrl, "PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Range", "bytes */" + totalSize);
        connection.setFixedLengthStreamingMode(0);
        OutputStream output = connection.getOutputStream();
        if (output != null) output.close();
        int status = connection.getResponseCode();
        // 308: the session is still open, and nextExpected is the count of bytes Drive holds.
        if (status == 308) {
            long nextExpected = nextExpected(connection.getHeaderField("Range"));
            connection.disconnect();
            return new UploadStatus(nextExpected, null);
        }
        // 2xx: the session already completed, and its response is the finished file.
        if (status >= 200 && status < 300) {
            try {
                return new UploadStatus(totalSize, parseItem(readJsonResponse(connection)));
            } finally {
                connection.disconnect();
            }
        }
        // The token is invalidated on 401, but the probe still fails.
        if (status == 401) invalidate();
        String error = errorText(connection);
        connection.disconnect();
        throw new IOException("Drive upload status check failed (HTTP " + status + "): " + error);
    }

    /**
     * Turns a Range header "bytes=0-N" into N+1, the next byte Drive expects; a missing or empty
     * header means Drive holds nothing yet. Example: "bytes=0-1048575" gives 1048576.
     */
    private static long nextExpected(String range) throws IOException {
        if (range == null || range.isEmpty()) return 0L;
        if (!range.startsWith("bytes=0-"))
            throw new IOException("Drive returned an invalid acknowledged range");
        try {
            // Parse errors and addExact overflow are both RuntimeExceptions and are reported as an
            // invalid range.
            return Math.addExact(Long.parseLong(range.substring("bytes=0-".length())), 1L);
        } catch (RuntimeException exception) {
            throw new IOException("Drive returned an invalid acknowledged range", exception);
        }
    }

    /**
     * Backoff doubling from 500 ms and capped at 4 s: attempts 0, 1 and 2 wait 500, 1_000 and
     * 2_000 ms.
     */
    private static void pause(int attempt) throws IOException {
        try {
            Thread.sleep(Math.min(4_000L, 500L << attempt));
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the interruption is reported as an
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Drive upload was interrupted", exception);
        }
    }

    /**
     * Uses the ETag read just now, so it guards only against a change between this read and the
     * PATCH.
     */
    public void trash(String id) throws IOException {
        DriveItem current = readItem(id);
        trash(id, current.etag);
    }

    /** Trashes only when the file still has the expected ETag. */
    public void trash(String id, String expectedEtag) throws IOException {
        trash(id, expectedEtag, -1L, null, -1L);
    }

    /**
     * Applies the same ETag, version and checksum-size checks as uploadContent before moving the
     * file to the trash.
     */
    public void trash(String id, String expectedEtag, long expectedVersion,
            String expectedMd5, long expectedSize) throws IOException {
        DriveItem current = readItem(id);
        if (expectedEtag != null && current.etag != null && !expectedEtag.equals(current.etag))
            throw new IOException("Drive file changed since scan; rescan before trashing");
        if (expectedVersion >= 0L && current.version >= 0L
            && current.version != expectedVersion)
            throw new IOException("Drive file changed since scan; rescan before trashing");
        // A missing Drive checksum compares as "", and the size must match whenever expectedMd5 is
        // given.
        if (expectedMd5 != null && (!expectedMd5.equalsIgnoreCase(current.md5 == null ? "" : current.md5)
            || expectedSize != current.size))
            throw new IOException("Drive file changed since scan; rescan before trashing");
        JSONObject body = new JSONObject();
        try {
            body.put("trashed", true);
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        // Trashing is a metadata PATCH of trashed=true; If-Match falls back to the ETag just read.
        conditionalJson("PATCH", API + "/" + encPath(id) + "?fields=" + enc("id,trashed"),
            body.toString().getBytes(StandardCharsets.UTF_8),
            expectedEtag == null ? current.etag : expectedEtag);
    }

    /**
     * Single-attempt JSON request with optional If-Match; unlike requestJson it neither retries
     * after 401 nor refreshes the server clock.
     */
    private JSONObject conditionalJson(String method, String endpoint, byte[] body,
            String ifMatch) throws IOException {
        HttpURLConnection connection = open(endpoint, method);
        if (ifMatch != null) connection.setRequestProperty("If-Match", ifMatch);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        int status = connection.getResponseCode();
        // 412 means the If-Match ETag no longer matches the file.
        if (status == 412) {
            connection.disconnect();
            throw new IOException("Drive file changed during operation; rescan before retrying");
        }
        if (status < 200 || status >= 300) {
            String error = errorText(connection);
            connection.disconnect();
            throw new IOException("Drive request failed (HTTP " + status + "): " + error);
        }
        try {
            return readJsonResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * JSON request with one retry after a 401; used for ID generation, listings, status lookup and
     * folder creation.
     */
    private JSONObject requestJson(String method, String endpoint, byte[] body) throws IOException {
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection connection = open(endpoint, method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            // Every response, successful or not, refreshes the server clock from its Date header.
            rememberServerDate(connection);
            if (status == 401) {
                connection.disconnect();
                if (attempt == 0) { invalidate(); continue; }
                throw new DriveUnauthorizedException();
            }
            if (status < 200 || status >= 300) {
                String error = errorText(connection);
                connection.disconnect();
                throw new IOException("Drive request failed (HTTP " + status + "): " + error);
            }
            try {
                return readJsonResponse(connection);
            } finally {
                connection.disconnect();
            }
        }
        throw new DriveUnauthorizedException();
    }

    /**
     * Every request is opened here with the timeouts, method, bearer token and JSON Accept header
     * set.
     */
    private HttpURLConnection open(String endpoint, String method) throws IOException {
        // Interruption is checked before and after fetching the token, so an interrupt during that
        // call stops before a connection is opened.
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Drive transfer interrupted");
        String token = tokens.token();
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Drive transfer interrupted");
        HttpURLConnection connection = connections.open(endpoint);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        // Caching is disabled so every lookup reaches Drive.
        connection.setUseCaches(false);
        return connection;
    }

    private void invalidate() { tokens.invalidate(); }

    /**
     * Fills buffer[0..length) and returns fewer bytes only when the stream ends first.
     */
    private static int readFully(InputStream input, byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            // A zero-byte read is not end of stream; keep reading.
            int read = input.read(buffer, total, length - total);
            if (read < 0) break;
            if (read > 0) total += read;
        }
        return total;
    }

    /**
     * Reads the whole success body as UTF-8 JSON, failing once more than 1_048_576 bytes have
     * arrived.
     */
    private static JSONObject readJsonResponse(HttpURLConnection connection) throws IOException {
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > 1024 * 1024) throw new IOException("Drive response is too large");
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException("Invalid Drive JSON response", exception);
        }
    }

    /**
     * Best-effort error body for messages: reads roughly 8 KiB at most and returns "" on any
     * failure, so it never throws.
     */
    private static String errorText(HttpURLConnection connection) {
        try (InputStream stream = connection.getErrorStream()) {
            if (stream == null) return "";
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = stream.read(buffer)) > 0 && output.size() < 8192) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static DriveItem parseItem(JSONObject object) throws IOException {
        return parseItem(object, null);
    }

    /**
     * id, name and mimeType are required; missing size becomes 0, missing version -1, missing
     * md5Checksum null, an unparsable modifiedTime leaves 0, and a missing createdTime copies
     * modifiedTime.
     */
    private static DriveItem parseItem(JSONObject object, String etag) throws IOException {
        String id = object.optString("id", "");
        String name = object.optString("name", "");
        String mime = object.optString("mimeType", "");
        if (id.isEmpty() || name.isEmpty() || mime.isEmpty())
            throw new IOException("Malformed Drive file metadata");
        long modified = 0;
        long size = object.optLong("size", 0);
        String modifiedTime = object.optString("modifiedTime", null);
        if (modifiedTime != null) try { modified = Instant.parse(modifiedTime).toEpochMilli(); } catch (Exception ignored) {}
        long created = modified;
        // Unlike modifiedTime, a present but invalid createdTime fails the parse.
        if (object.has("createdTime")) {
            try {
                created = Instant.parse(object.optString("createdTime")).toEpochMilli();
            } catch (RuntimeException exception) {
                throw new IOException("Invalid Drive creation time", exception);
            }
        }
        return new DriveItem(id, name, mime, object.optString("md5Checksum", null), size, modified, etag,
            object.optLong("version", -1L), created);
    }

    /**
     * Ties the connection's lifetime to the returned download stream.
     */
    private static final class DisconnectingInputStream extends FilterInputStream {
        private final HttpURLConnection connection;
        DisconnectingInputStream(InputStream source, HttpURLConnection connection) {
            super(source);
            this.connection = connection;
        }
        @Override public void close() throws IOException {
            // Disconnects even when closing the stream throws.
            try { super.close(); } finally { connection.disconnect(); }
        }
    }

    /**
     * The Java platform requires MD5 support, so the missing-algorithm case is treated as
     * impossible.
     */
    private static MessageDigest md5Digest() throws IOException {
        try { return MessageDigest.getInstance("MD5"); }
        catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Two lowercase hex digits per byte; the shift with a mask handles negative bytes. Example:
     * byte -1 becomes "ff" and byte 10 becomes "0a".
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(Character.forDigit((value >>> 4) & 0xF, 16));
            builder.append(Character.forDigit(value & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Form-style URL encoding in UTF-8; any failure is rethrown as an IOException.
     */
    private static String enc(String value) throws IOException {
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception exception) { throw new IOException(exception); }
    }
    /**
     * Path segments reuse the same form encoding as query values.
     */
    private static String encPath(String value) throws IOException { return enc(value); }
}
