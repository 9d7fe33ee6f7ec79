/*
 * Keeps one reading position for the standalone reader as a JSON string under the key "reading" in
 * private SharedPreferences. Parsing and writing the JSON are done by WorkspaceStore. Unreadable
 * data loads as null. Saves are skipped when nothing changed. migrateDefaultModule loads the
 * stored state, switches its module id and saves it back.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandaloneReaderStore {
    private final SharedPreferences preferences;

    StandaloneReaderStore(Context context) {
        preferences = context.getSharedPreferences("bible-standalone-reader-v1", Context.MODE_PRIVATE);
    }

    ReaderState load() {
        String stored = preferences.getString("reading", null);
        if (stored == null) return null;
        try {
            // A malformed string or a value rejected with IllegalArgumentException yields null.
            // Callers therefore treat corrupt data the same as having nothing saved.
            return WorkspaceStore.readReaderState(new JSONObject(stored), "bible");
        } catch (JSONException | IllegalArgumentException ignored) {
            return null;
        }
    }

    void save(ReaderState readerState) {
        if (readerState == null) return;
        try {
            String serialized = WorkspaceStore.writeReaderState(readerState).toString();
            // Comparing against the stored string avoids a preferences write when the serialized
            // state is unchanged.
            if (!serialized.equals(preferences.getString("reading", null))) {
                preferences.edit().putString("reading", serialized).apply();
            }
        } catch (JSONException exception) {
            Log.w("BibleReader", "Unable to save standalone reading", exception);
        }
    }

    public static void migrateDefaultModule(Context context, String previousModuleId, String nextModuleId) {
        if (previousModuleId == null || nextModuleId == null || previousModuleId.equals(nextModuleId)) return;
        StandaloneReaderStore store = new StandaloneReaderStore(context);
        ReaderState readerState = store.load();
        // Only a state whose route is "bible" and whose module id matches the previous one is
        // rewritten. A reading in another module or route is left as it is.
        if (readerState == null || !"bible".equals(readerState.getRoute())
                || !previousModuleId.equals(readerState.getModuleId())) return;
        store.save(readerState.withModuleId(nextModuleId));
    }
}
