/*
 * Builds a deterministic text form of org.json values (object keys sorted, no whitespace) so equal
 * content always gives equal bytes and an equal SHA-256 hex hash. canonical is the core: encode,
 * hash and copy all pass through it. The inbound path is read, which pulls a size-capped byte
 * array from a stream, and then parse, which turns those bytes into a JSONObject. Every failure,
 * including nesting that is too deep and values that cannot be written, surfaces as an
 * IOException, so callers handle a single exception type.
 */
package com.ixvitor.bible.bible.sync;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncJson {
    static String canonical(Object value) throws IOException { return canonical(value, 0); }

    private static String canonical(Object value, int depth) throws IOException {
        // Depth starts at 0 for the top value, so 64 nested levels are accepted and a value at
        // depth 65 is rejected.
        if (depth > 64) throw new IOException(AppText.get(R.string.ui_la_sauvegarde_bible_est_trop_imbriquee_d30cc9f));
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            // A TreeSet orders keys by natural String order, so insertion order does not matter:
            // {"b":1,"a":2} and {"a":2,"b":1} both become {"a":2,"b":1}.
            TreeSet<String> names = new TreeSet<>();
            JSONObject object = (JSONObject) value;
            object.keys().forEachRemaining(names::add);
            StringBuilder result = new StringBuilder("{");
            for (String name : names) {
                // The builder already holds "{", so a length above 1 means an entry has been
                // written and a comma is needed.
                if (result.length() > 1) result.append(',');
                result.append(JSONObject.quote(name)).append(':').append(canonical(object.opt(name), depth + 1));
            }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder result = new StringBuilder("[");
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) result.append(',');
                result.append(canonical(array.opt(i), depth + 1));
            }
            return result.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        // toString keeps the numeric type visible: Integer 1 gives "1" and Double 1.0 gives "1.0",
        // so the two hash differently.
        if (value instanceof Boolean || value instanceof Number) return value.toString();
        throw new IOException(AppText.get(R.string.ui_donnee_bible_non_serialisable_773444e));
    }

    static String sha256(byte[] bytes) throws IOException {
        try {
            StringBuilder result = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                // Masking with 0xff turns each signed byte into 0..255, which prints as two
                // lowercase hex digits; a 32-byte digest becomes 64 characters.
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /**
     * The bytes and their hash come from the same canonical string, so stored content and its
     * recorded hash cannot disagree.
     */
    static Encoded encode(Object value) throws IOException { return new Encoded(canonical(value).getBytes(StandardCharsets.UTF_8)); }
    static String hash(Object value) throws IOException { return encode(value).sha256; }
    /**
     * Makes a deep copy by writing to canonical text and parsing it back; values that cannot be
     * serialised fail here as IOException.
     */
    static JSONObject copy(JSONObject value) throws IOException { try { return new JSONObject(canonical(value)); } catch (JSONException e) { throw new IOException(e); } }
    /**
     * Only the top-level entries are new: nested objects and arrays are shared with the source, so
     * changing one also changes the other.
     */
    static JSONObject shallowCopy(JSONObject value) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> names = value.keys();
        while (names.hasNext()) {
            String name = names.next();
            result.put(name, value.opt(name));
        }
        return result;
    }

    static byte[] read(InputStream input, int maximumBytes) throws IOException {
        // Try-with-resources closes the caller's stream, so the stream must not be used after this
        // call.
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32_768];
            for (int count; (count = stream.read(buffer)) != -1;) {
                // The interrupt flag is checked once per 32 KiB chunk, so a cancelled thread stops
                // between reads instead of draining the whole stream.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Synchronisation interrompue.");
                // The sum is computed as long so it cannot overflow int, and it is checked before
                // writing: with a maximum of 16384, exactly 16384 bytes pass and one more byte
                // throws.
                if ((long) output.size() + count > maximumBytes) throw new IOException(AppText.get(R.string.ui_sauvegarde_bible_trop_volumineuse_a2b6abd));
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static JSONObject parse(byte[] bytes) throws IOException {
        // A top-level JSON array or malformed text fails here; a stack overflow from deeply nested
        // input is reported as the same IOException.
        try { return new JSONObject(new String(bytes, StandardCharsets.UTF_8)); }
        catch (JSONException | StackOverflowError e) { throw new IOException("Sauvegarde Bible invalide.", e); }
    }

    static final class Encoded {
        final byte[] bytes;
        final String sha256;
        private Encoded(byte[] bytes) throws IOException { this.bytes = bytes; sha256 = SyncJson.sha256(bytes); }
    }
}
