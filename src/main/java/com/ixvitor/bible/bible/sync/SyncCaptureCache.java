/*
 * Caches each module's serialized export by revision, plus a small map of fingerprints, with one
 * cache per service object. read parses and returns the stored JSON when the revision matches;
 * otherwise it calls the export, stores its string form within a shared character budget, evicting
 * the oldest entries, and returns the fresh value. Services are held in a WeakHashMap, so a
 * service's cache lasts only while the service is strongly reachable. All instance methods
 * synchronize on the cache.
 */
package com.ixvitor.bible.bible.sync;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONTokener;

final class SyncCaptureCache {
    /**
     * 2 × 1024 × 1024 characters, shared by all export entries together.
     */
    private static final int MAX_CHARS = 2_097_152;
    private static final java.util.Map<Object, SyncCaptureCache> SERVICES =
            new java.util.WeakHashMap<>();

    interface Export { Object get() throws IOException; }
    private static final class Entry {
        final Object revision; final String json;
        Entry(Object revision, String json) { this.revision = revision; this.json = json; }
    }

    /** Returns the cache belonging to the given service, creating it on first use. */
    static synchronized SyncCaptureCache forService(Object service) {
        return SERVICES.computeIfAbsent(service, ignored -> new SyncCaptureCache());
    }

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final LinkedHashMap<String, Entry> fingerprints = new LinkedHashMap<>();
    synchronized Object read(String module, Object revision, Export export) throws IOException {
        Entry entry = this.entries.get(module);
        if (entry != null && entry.revision.equals(revision)) {
            // A hit returns a newly parsed value, so callers never share a mutable object with the
            // cache.
            return parse(entry.json);
        }
        Object value = export.get();
        String json = value.toString();
        // The old entry is removed first so it is not counted in the budget and the module goes
        // back in as the newest.
        entries.remove(module);
        // An export over the whole budget is returned but not cached, and its old entry stays
        // removed.
        if (json.length() <= MAX_CHARS) {
            int total = json.length();
            for (Entry remaining : entries.values()) total += remaining.json.length();
            // For example, entries of 1,500,000 and 400,000 plus a new 600,000 total 2,500,000;
            // evicting the oldest leaves 1,000,000, which fits.
            while (total > MAX_CHARS && !entries.isEmpty()) {
                String first = entries.keySet().iterator().next();
                total -= entries.remove(first).json.length();
            }
            entries.put(module, new Entry(revision, json));
        }
        return value;
    }

    /** Returns the remembered fingerprint if its revision still matches. */
    synchronized String fingerprint(String key, Object revision) {
        Entry entry = fingerprints.get(key);
        return entry != null && entry.revision.equals(revision) ? entry.json : null;
    }

    synchronized void rememberFingerprint(String key, Object revision, String fingerprint) {
        fingerprints.remove(key);
        // Remove then put moves the key to the newest position, and at most 16 fingerprints are
        // kept, the oldest evicted first.
        fingerprints.put(key, new Entry(revision, fingerprint));
        while (fingerprints.size() > 16) fingerprints.remove(fingerprints.keySet().iterator().next());
    }

    private static Object parse(String json) throws IOException {
        // nextValue returns an object, array or scalar, depending on the first token of the stored
        // text.
        try { return new JSONTokener(json).nextValue(); } catch (JSONException e) { throw new IOException(e); }
    }

    /**
     * Reads each named preferences file into its own map and returns the maps in the order the
     * names were given.
     */
    static Object preferences(Context context, String... names) {
        java.util.List<Object> result = new java.util.ArrayList<>();
        for (String name : names) {
            java.util.Map<String, Object> values = new java.util.HashMap<>();
            for (java.util.Map.Entry<String, ?> pair :
                    context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                Object value = pair.getValue();
                // Copy sets so the snapshot does not share them with the preferences.
                if (value instanceof java.util.Set) value = new java.util.HashSet<>((java.util.Set<?>) value);
                values.put(pair.getKey(), value);
            }
            result.add(values);
        }
        return result;
    }
}
