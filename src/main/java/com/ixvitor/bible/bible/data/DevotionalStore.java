/*
 * Keeps per-module devotional progress (start date, last position, read and favourite day lists)
 * as JSON payloads in the profile store under the DEVOTIONAL_PROGRESS record type. load finds the
 * payload whose abbreviation matches case-insensitively, or creates and saves a default one.
 * position and toggle read that payload, change it and save it back under an id derived from the
 * abbreviation. The public mutators are synchronized on the instance, so their load-change-save
 * steps don't interleave within one store.
 */
package com.ixvitor.bible.bible.data;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Portable progress and favourites for devotional modules. */
public final class DevotionalStore {
    private final MyBibleProfileStore profile;

    public DevotionalStore(MyBibleProfileStore profile) { this.profile = profile; }

    /**
     * Name-based UUID of the trimmed, lower-cased abbreviation, so " ABC " and "abc" always
     * address the same record.
     */
    private String id(String abbreviation) {
        String slug = abbreviation.trim().toLowerCase(Locale.ROOT);
        return "devotional-" + UUID.nameUUIDFromBytes(slug.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized JSONObject load(String abbreviation) throws IOException {
        for (JSONObject record : profile.items("DEVOTIONAL_PROGRESS")) {
            JSONObject payload = record.optJSONObject("payload");
            // Returns a parsed copy, so callers editing it don't change the profile's object until
            // they save.
            if (payload != null && abbreviation.trim().equalsIgnoreCase(payload.optString("moduleAbbreviation").trim())) return new JSONObjectClone(payload).value;
        }
        // A new payload starts today with empty read and favourite lists. It is saved at once, so
        // later loads find it.
        JSONObject payload = new JSONObject();
        try {
            payload.put("moduleAbbreviation", abbreviation).put("startDate", LocalDate.now().toString())
                    .put("read", new JSONArray()).put("favorites", new JSONArray());
        } catch (Exception impossible) { throw new IOException(impossible); }
        save(abbreviation, payload);
        return payload;
    }

    public synchronized void position(String abbreviation, int day, String isoDate, int scroll) throws IOException {
        JSONObject payload = load(abbreviation);
        try {
            // Negative scroll offsets are stored as 0.
            payload.put("day", day).put("date", isoDate).put("scroll", Math.max(0, scroll));
            save(abbreviation, payload);
        } catch (Exception invalid) { throw new IOException(invalid); }
    }

    /**
     * Returns true when the day was added and false when it was removed. Every matching entry is
     * dropped and other entries keep their order. Only "favorites" and "read" are accepted.
     */
    public synchronized boolean toggle(String abbreviation, String arrayName, int day) throws IOException {
        if (!"favorites".equals(arrayName) && !"read".equals(arrayName)) {
            throw new IOException(AppText.get(R.string.ui_etat_de_devotion_invalide_7a9e02f));
        }
        JSONObject payload = load(abbreviation);
        JSONArray existing = payload.optJSONArray(arrayName);
        JSONArray next = new JSONArray();
        boolean added = true;
        if (existing != null) {
            for (int index = 0; index < existing.length(); index++) {
                int value = existing.optInt(index);
                if (value == day) { added = false; continue; }
                next.put(existing.opt(index));
            }
        }
        if (added) next.put(day);
        try {
            payload.put(arrayName, next);
            save(abbreviation, payload);
        } catch (Exception invalid) { throw new IOException(invalid); }
        return added;
    }

    public static boolean contains(JSONObject payload, String arrayName, int day) {
        JSONArray values = payload.optJSONArray(arrayName);
        if (values == null) return false;
        // optInt reads non-numeric entries as 0, so they match only day 0.
        for (int index = 0; index < values.length(); index++) if (values.optInt(index) == day) return true;
        return false;
    }

    public LocalDate start(JSONObject payload) {
        // A missing or malformed start date falls back to today without being saved.
        try { return LocalDate.parse(payload.optString("startDate")); }
        catch (RuntimeException invalid) { return LocalDate.now(); }
    }

    private void save(String abbreviation, JSONObject payload) throws IOException {
        profile.savePortableNativeRecord(id(abbreviation), "DEVOTIONAL_PROGRESS", payload);
    }

    /**
     * Deep copy through JSON text; parse failures surface as IOException.
     */
    private static final class JSONObjectClone {
        final JSONObject value;
        JSONObjectClone(JSONObject source) throws IOException {
            try { value = new JSONObject(source.toString()); }
            catch (Exception invalid) { throw new IOException(invalid); }
        }
    }
}
