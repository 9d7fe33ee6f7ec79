/*
 * Keeps one reading position per Bible module in private shared preferences and lets it be synced
 * across devices. Each position is stored under the 64-hex module ID as a pipe-joined string, next
 * to an "updated_at_" timestamp key. save and load handle one module at a time. exportSyncState,
 * mergeSyncState and replaceSyncState trade the whole set as a JSON object of {value, updatedAt}
 * entries. Every public method is synchronized, so each timestamp read and preference write
 * happens as a single step on one instance.
 */
package com.ixvitor.bible.bible.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores the user's current reading position separately for each installed Bible. */
public final class ReadingPositionStore {
    /**
     * Preference file name; every key in this file is either a module ID or its timestamp key.
     */
    private static final String PREFERENCES = "bible-reading-positions-v1";
    /**
     * Module IDs must be exactly 64 lowercase hex characters. Timestamp keys never match this
     * pattern, so export can tell the two kinds of key apart.
     */
    private static final String MODULE_ID = "[0-9a-f]{64}";
    private final SharedPreferences preferences;

    public ReadingPositionStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized void save(String moduleId, VerseRef reference) throws IOException {
        requireModuleId(moduleId);
        if (reference == null) throw new IOException("Reading position is required");
        // Encoded form is "<numbering name>|book|chapter|verse", for example "<name>|43|3|16".
        // load and validateEncoded parse exactly this layout.
        String value = reference.getNumbering().name() + '|' + reference.getBookNumber() + '|' + reference.getChapter() + '|' + reference.getVerse();
        // Timestamps per module only ever increase, even if the clock moves back. If the stored
        // value is 1000 and now is 900, 1001 is written. mergeSyncState relies on this, because
        // the larger timestamp wins there.
        long updatedAt = Math.max(System.currentTimeMillis(), preferences.getLong(updatedKey(moduleId), 0) + 1L);
        // commit() writes synchronously and returns false on failure, which is turned into an
        // IOException.
        if (!preferences.edit().putString(moduleId, value).putLong(updatedKey(moduleId), updatedAt).commit()) throw new IOException("Unable to save reading position");
    }

    public synchronized VerseRef load(String moduleId) throws IOException {
        requireModuleId(moduleId);
        String value = preferences.getString(moduleId, null);
        // A module with no saved position yields null, not an error.
        if (value == null) return null;
        // The -1 limit keeps trailing empty fields, so "X|1|2|" splits into four parts and then
        // fails to parse, instead of being counted as three parts.
        String[] parts = value.split("\\|", -1);
        if (parts.length != 4) throw new IOException("Stored reading position is invalid");
        try {
            return new VerseRef(Numbering.valueOf(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (RuntimeException e) {
            throw new IOException("Stored reading position is invalid", e);
        }
    }

    public synchronized JSONObject exportSyncState() throws IOException {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                String moduleId = entry.getKey();
                // Skips timestamp keys and any value that is not a String.
                if (!moduleId.matches(MODULE_ID) || !(entry.getValue() instanceof String value)) continue;
                // One corrupt stored entry makes the whole export fail instead of being left out
                // silently.
                validateEncoded(value);
                // An entry without a timestamp is exported with 0, which loses against any real
                // remote timestamp during a merge.
                long updatedAt = preferences.getLong(updatedKey(moduleId), 0);
                JSONObject object = new JSONObject();
                object.put("value", value);
                object.put("updatedAt", updatedAt);
                root.put(moduleId, object);
            }
            return root;
        } catch (JSONException e) {
            throw new IOException("Unable to encode reading progress", e);
        }
    }

    public synchronized void mergeSyncState(JSONObject remote) throws IOException {
        if (remote == null) return;
        // All accepted entries are staged in one editor. Any invalid remote entry throws before
        // commit, so a bad payload changes nothing locally.
        SharedPreferences.Editor editor = preferences.edit();
        Iterator<String> moduleIds = remote.keys();
        while (moduleIds.hasNext()) {
            String moduleId = moduleIds.next();
            requireModuleId(moduleId);
            JSONObject object = remote.optJSONObject(moduleId);
            if (object == null) throw new IOException("Remote reading progress is malformed");
            // A missing "value" becomes "", which validateEncoded rejects.
            String value = object.optString("value", "");
            validateEncoded(value);
            long updatedAt = object.optLong("updatedAt", 0);
            if (updatedAt < 0) throw new IOException("Remote reading progress timestamp is invalid");
            String current = preferences.getString(moduleId, null);
            long currentUpdatedAt = preferences.getLong(updatedKey(moduleId), 0);
            // The remote entry wins if there is no local entry or its timestamp is newer. If the
            // timestamps are equal, the lexicographically larger string wins, so two devices
            // merging each other's state end up with the same value whatever the order.
            if (current == null || updatedAt > currentUpdatedAt
                    || updatedAt == currentUpdatedAt && value.compareTo(current) > 0)
                editor.putString(moduleId, value).putLong(updatedKey(moduleId), updatedAt);
        }
        if (!editor.commit()) throw new IOException("Unable to merge reading progress");
    }

    public synchronized void replaceSyncState(JSONObject remote) throws IOException {
        // Unlike merge, a null payload is an error here, because clearing would otherwise wipe
        // every position.
        if (remote == null) throw new IOException("Remote reading positions are missing");
        // Clears everything first, then stores only the remote entries, all in one commit. An
        // empty remote object therefore removes all positions.
        SharedPreferences.Editor editor = preferences.edit().clear();
        Iterator<String> moduleIds = remote.keys();
        while (moduleIds.hasNext()) {
            String moduleId = moduleIds.next();
            requireModuleId(moduleId);
            JSONObject object = remote.optJSONObject(moduleId);
            // updatedAt must be present and non-negative: the -1 default catches a missing field,
            // and a non-String value is rejected.
            if (object == null || !(object.opt("value") instanceof String) || object.optLong("updatedAt", -1) < 0)
                throw new IOException("Remote reading position is malformed");
            String value = object.optString("value");
            validateEncoded(value);
            editor.putString(moduleId, value).putLong(updatedKey(moduleId), object.optLong("updatedAt"));
        }
        if (!editor.commit()) throw new IOException("Unable to replace reading positions");
    }

    private static String updatedKey(String moduleId) { return "updated_at_" + moduleId; }

    private static void validateEncoded(String value) throws IOException {
        // Performs the same parse as load but throws the VerseRef away, so only well-formed values
        // get stored or exported.
        if (value == null) throw new IOException("Stored reading position is invalid");
        String[] parts = value.split("\\|", -1);
        if (parts.length != 4) throw new IOException("Stored reading position is invalid");
        try {
            new VerseRef(Numbering.valueOf(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (RuntimeException e) {
            throw new IOException("Stored reading position is invalid", e);
        }
    }

    private static void requireModuleId(String value) throws IOException {
        if (value == null || !value.matches(MODULE_ID)) throw new IOException("Invalid Bible module ID");
    }
}
