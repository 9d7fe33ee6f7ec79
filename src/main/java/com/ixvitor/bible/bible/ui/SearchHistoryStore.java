/*
 * Keeps per-module search state in a PreferenceStore under two keys: last:<id> holds the current
 * draft, and recent:<id> holds a JSON array of up to 20 past queries, newest first. remember and
 * clear update both keys, so the draft stays in step with the history.
 */
package com.ixvitor.bible.bible.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Persists the last query and case-insensitively deduplicated recent queries per key. */
final class SearchHistoryStore {
    private final BibleAppearance.PreferenceStore disk;

    SearchHistoryStore(BibleAppearance.PreferenceStore disk) { this.disk = disk; }

    String last(String moduleId) { return disk.get("last:" + moduleId, ""); }

    void draft(String moduleId, String text) { disk.put("last:" + moduleId, text == null ? "" : text); }

    List<String> recent(String moduleId) {
        ArrayList<String> values = new ArrayList<>();
        try {
            // A missing key reads as an empty array, and JSON that fails to parse is swallowed
            // below, giving an empty list.
            JSONArray array = new JSONArray(disk.get("recent:" + moduleId, "[]"));
            // Stops at 20 entries and drops blank ones, even if more were stored.
            for (int i = 0; i < array.length() && values.size() < 20; i++) {
                String value = array.optString(i, "");
                if (!value.trim().isEmpty()) values.add(value);
            }
        } catch (Exception ignored) {}
        return values;
    }

    void remember(String moduleId, String query) {
        String normalized = query == null ? "" : query.trim();
        if (normalized.isEmpty()) return;
        List<String> values = recent(moduleId);
        // Case-insensitive removal moves an existing query to the front: with [Love, grace],
        // remembering " love " stores [love, grace].
        values.removeIf(existing -> existing.equalsIgnoreCase(normalized));
        values.add(0, normalized);
        if (values.size() > 20) values = values.subList(0, 20);
        disk.put("recent:" + moduleId, new JSONArray(values).toString());
        draft(moduleId, normalized);
    }

    void clear(String moduleId) {
        disk.put("recent:" + moduleId, "[]");
        draft(moduleId, "");
    }
}
