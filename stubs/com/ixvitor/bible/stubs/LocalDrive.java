/*
 * Local replacement for Google Drive REST v3 (www.googleapis.com), served by LocalServices. It keeps
 * files in memory and answers only the requests storage/DriveClient and auth/DriveAuth send: files
 * list with their q forms, metadata with ETag, alt=media, folder create, multipart upload at a
 * client id (409 when taken), resumable upload (Location session, 308 with Range, final JSON with
 * md5Checksum), PATCH with If-Match (412 on mismatch), generateIds and about. Every request needs
 * a bearer token of the sign-in stand-in; the one local account has PERMISSION_ID.
 */
package com.ixvitor.bible.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalDrive {
    public static final String ACCESS_TOKEN_PREFIX = "local-drive-token-";
    public static final String PERMISSION_ID = "local-account-permission-id";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String QUOTED = "'((?:\\\\.|[^'\\\\])*)'";
    private static final Pattern TERM = Pattern.compile("\\s*(?:(and\\b|\\(|\\))|" + QUOTED
            + " in parents|trashed\\s*=\\s*(true|false)|(name|mimeType)\\s*(=|contains)\\s*" + QUOTED
            + "|appProperties has \\{ key=" + QUOTED + " and value=" + QUOTED + " \\})\\s*");

    private static final class DriveFile {
        String id, name, mimeType, parent;
        boolean trashed;
        byte[] content = new byte[0];
        long version = 1;
        String createdTime = now(), modifiedTime = createdTime;
        final Map<String, String> appProperties = new HashMap<>();

        String etag() { return "\"" + id + "/" + version + "\""; }

        JSONObject json() throws JSONException {
            JSONObject json = new JSONObject().put("id", id).put("name", name)
                    .put("mimeType", mimeType).put("trashed", trashed)
                    .put("parents", new JSONArray().put(parent)).put("version", Long.toString(version))
                    .put("createdTime", createdTime).put("modifiedTime", modifiedTime);
            if (!FOLDER.equals(mimeType)) {
                json.put("md5Checksum", md5(content)).put("size", Long.toString(content.length));
            }
            return json;
        }
    }

    private static final class Session {
        String existingId;
        JSONObject metadata;
        long total;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        JSONObject finished;
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    synchronized void reset() {
        files.clear();
        sessions.clear();
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any bearer token with the prefix is accepted, even one that clearToken or revokeAccess
        // has dropped; real Drive answers 401 for tokens that are no longer valid.
        if (auth == null || !auth.startsWith("Bearer " + ACCESS_TOKEN_PREFIX)) {
            error(exchange, 401, "Request had invalid authentication credentials.");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/drive/v3/about") && method.equals("GET")) {
                // The fields parameter is ignored here, while Drive's about.get requires one.
                json(exchange, 200, new JSONObject().put("user",
                        new JSONObject().put("permissionId", PERMISSION_ID)), null);
            } else if (path.equals("/drive/v3/files/generateIds") && method.equals("GET")) {
                JSONArray ids = new JSONArray();
                for (int i = 0; i < Integer.parseInt(query.getOrDefault("count", "10")); i++) ids.put(newId());
                json(exchange, 200, new JSONObject().put("ids", ids).put("space", "drive"), null);
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JSONObject metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
                json(exchange, 200, create(newId(), metadata, new byte[0]).json(), query.get("fields"));
            } else if (path.startsWith("/drive/v3/files/")) {
                DriveFile file = files.get(decode(path.substring("/drive/v3/files/".length())));
                if (file == null) {
                    error(exchange, 404, "File not found.");
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    send(exchange, 200, "application/octet-stream", file.content);
                } else if (method.equals("GET")) {
                    exchange.getResponseHeaders().set("ETag", file.etag());
                    json(exchange, 200, file.json(), query.get("fields"));
                } else if (method.equals("PATCH")) {
                    if (!matches(exchange, file)) return;
                    JSONObject patch = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    // Only trashed is applied from a PATCH body; Drive's files.update also changes
                    // name and other metadata.
                    if (patch.has("trashed")) file.trashed = patch.getBoolean("trashed");
                    touch(file);
                    json(exchange, 200, file.json(), query.get("fields"));
                } else {
                    error(exchange, 405, "Method not allowed.");
                }
            } else if (path.equals("/upload/drive/v3/files") && "multipart".equals(query.get("uploadType"))) {
                multipart(exchange, body, query.get("fields"));
            } else if (path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id")) {
                chunk(exchange, sessions.get(query.get("upload_id")), body);
            } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                Session session = new Session();
                if (path.startsWith("/upload/drive/v3/files/")) {
                    DriveFile file = files.get(decode(path.substring("/upload/drive/v3/files/".length())));
                    if (file == null) { error(exchange, 404, "File not found."); return; }
                    if (!matches(exchange, file)) return;
                    session.existingId = file.id;
                }
                session.metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
                session.total = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"));
                String id = newId();
                sessions.put(id, session);
                exchange.getResponseHeaders().set("Location",
                        "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                send(exchange, 200, null, null);
            } else {
                error(exchange, 404, "Not found.");
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 400, "Invalid request: " + e.getMessage());
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        Predicate<DriveFile> filter = parse(query.getOrDefault("q", ""));
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile file : files.values()) if (filter.test(file)) found.add(file);
        // Only "name desc" sorts; any other orderBy leaves insertion order, whereas Drive sorts by
        // each key it supports.
        if ("name desc".equals(query.get("orderBy"))) {
            found.sort(Comparator.comparing((DriveFile file) -> file.name).reversed());
        }
        // The page token is a decimal offset into the match list, where Drive hands out opaque
        // tokens.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(found.size(), from + Integer.parseInt(query.getOrDefault("pageSize", "100")));
        String fields = query.getOrDefault("fields", "");
        Matcher inner = Pattern.compile("files\\(([^)]*)\\)").matcher(fields);
        String fileFields = inner.find() ? inner.group(1) : null;
        JSONArray page = new JSONArray();
        for (DriveFile file : found.subList(from, to)) page.put(pick(file.json(), fileFields));
        JSONObject answer = new JSONObject().put("files", page).put("incompleteSearch", false);
        if (to < found.size()) answer.put("nextPageToken", Integer.toString(to));
        json(exchange, 200, answer, null);
    }

    /** The q forms DriveClient sends: terms joined by "and", some in parentheses. */
    private static Predicate<DriveFile> parse(String q) {
        Predicate<DriveFile> all = file -> true;
        Matcher matcher = TERM.matcher(q);
        for (int at = 0; at < q.length(); at = matcher.end()) {
            // A term outside these forms, such as or or not, gives 400, while Drive accepts them;
            // parentheses are skipped, so grouping is ignored.
            if (!matcher.find(at) || matcher.start() != at) throw new IllegalArgumentException("Invalid query: " + q);
            if (matcher.group(1) != null) continue;
            Predicate<DriveFile> term;
            if (matcher.group(2) != null) {
                String parent = unquote(matcher.group(2));
                term = file -> parent.equals(file.parent);
            } else if (matcher.group(3) != null) {
                boolean trashed = Boolean.parseBoolean(matcher.group(3));
                term = file -> file.trashed == trashed;
            } else if (matcher.group(4) != null) {
                boolean name = matcher.group(4).equals("name");
                boolean contains = matcher.group(5).equals("contains");
                String value = unquote(matcher.group(6));
                term = file -> {
                    String actual = name ? file.name : file.mimeType;
                    // contains matches any substring here, while Drive's name contains matches
                    // only by prefix.
                    return contains ? actual.contains(value) : actual.equals(value);
                };
            } else {
                String key = unquote(matcher.group(7));
                String value = unquote(matcher.group(8));
                term = file -> value.equals(file.appProperties.get(key));
            }
            all = all.and(term);
        }
        return all;
    }

    private void multipart(HttpExchange exchange, byte[] body, String fields) throws IOException, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split(Pattern.quote("\r\n" + boundary));
        String first = parts[0].substring(boundary.length() + 2);
        JSONObject metadata = new JSONObject(new String(first.substring(first.indexOf("\r\n\r\n") + 4)
                .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        byte[] content = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
        String id = metadata.optString("id", "");
        if (id.isEmpty()) id = newId();
        if (files.containsKey(id)) {
            error(exchange, 409, "A file already exists with the provided ID.");
            return;
        }
        json(exchange, 200, create(id, metadata, content).json(), fields);
    }

    private void chunk(HttpExchange exchange, Session session, byte[] body) throws IOException, JSONException {
        if (session == null) { error(exchange, 404, "No such upload session."); return; }
        if (session.finished != null) { json(exchange, 200, session.finished, null); return; }
        Matcher range = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+)")
                .matcher(exchange.getRequestHeaders().getFirst("Content-Range"));
        if (!range.matches()) throw new IllegalArgumentException("Invalid Content-Range");
        if (range.group(1) != null && Long.parseLong(range.group(1)) == session.received.size()) {
            session.received.write(body);
        }
        if (session.received.size() < session.total) {
            if (session.received.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.received.size() - 1));
            }
            send(exchange, 308, null, null);
            return;
        }
        DriveFile file = session.existingId == null
                ? create(newId(), session.metadata, session.received.toByteArray())
                : files.get(session.existingId);
        if (session.existingId != null) {
            file.content = session.received.toByteArray();
            if (session.metadata.has("name")) file.name = session.metadata.getString("name");
            if (session.metadata.has("mimeType")) file.mimeType = session.metadata.getString("mimeType");
            touch(file);
        }
        session.finished = pick(file.json(), "id,name,mimeType,md5Checksum,size,modifiedTime");
        json(exchange, 200, session.finished, null);
    }

    private DriveFile create(String id, JSONObject metadata, byte[] content) throws JSONException {
        DriveFile file = new DriveFile();
        file.id = id;
        file.name = metadata.getString("name");
        file.mimeType = metadata.optString("mimeType", "application/octet-stream");
        JSONArray parents = metadata.optJSONArray("parents");
        file.parent = parents == null ? "root" : parents.getString(0);
        JSONObject properties = metadata.optJSONObject("appProperties");
        if (properties != null) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                file.appProperties.put(key, properties.getString(key));
            }
        }
        file.content = content;
        files.put(id, file);
        return file;
    }

    /** Sends 412 and returns false when an If-Match header names another version. */
    private static boolean matches(HttpExchange exchange, DriveFile file) throws IOException {
        String expected = exchange.getRequestHeaders().getFirst("If-Match");
        if (expected == null || expected.equals(file.etag())) return true;
        error(exchange, 412, "Precondition Failed");
        return false;
    }

    private static void touch(DriveFile file) {
        file.version++;
        file.modifiedTime = now();
    }

    /** Keeps the top-level keys a fields list names, as Drive answers. */
    private static JSONObject pick(JSONObject full, String fields) throws JSONException {
        // A fields list with any other nested selection returns the whole object; Drive narrows
        // nested fields too.
        if (fields == null || fields.contains("(")) return full;
        JSONObject picked = new JSONObject();
        for (String field : fields.split(",")) {
            if (full.has(field.trim())) picked.put(field.trim(), full.get(field.trim()));
        }
        return picked;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body, String fields)
            throws IOException, JSONException {
        send(exchange, status, "application/json; charset=UTF-8",
                pick(body, fields).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        try {
            json(exchange, status, new JSONObject().put("error",
                    new JSONObject().put("code", status).put("message", message)), null);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Date",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        return values;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String unquote(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private static String newId() {
        return "1" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return Instant.ofEpochMilli(System.currentTimeMillis()).toString();
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
