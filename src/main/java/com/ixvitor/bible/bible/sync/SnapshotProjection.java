/*
 * Builds a sync snapshot where each category chosen in a BibleSyncSelection comes from the
 * authoritative snapshot and each unchosen one is kept from the candidate. project starts from a
 * copy of the candidate and then overwrites or re-partitions personal data, MyBible profile
 * entries, progress, settings, workspaces and modules, one selection flag at a time. fingerprint
 * reuses project with no candidate, so only selected authoritative state is hashed, without
 * per-file module identity. project always drops FONT profile entries, and hasFonts and
 * retainLegacyFonts let a caller detect them and carry them over from a previous snapshot.
 */
package com.ixvitor.bible.bible.sync;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.MyBibleProfileStore;
import com.ixvitor.bible.bible.ui.WorkspaceStore;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SnapshotProjection {
    static JSONObject project(JSONObject authoritative, JSONObject candidate, BibleSyncSelection s) throws IOException {
        try {
            // The shallow copy lets top-level puts leave the candidate untouched, but nested
            // objects are still shared, which is why personal is copied again below.
            JSONObject d = candidate == null ? new JSONObject() : SyncJson.shallowCopy(candidate);
            d.put("schemaVersion", 2);
            JSONObject p = d.optJSONObject("personal");
            // A candidate without a personal object gets a fresh one stamped with its own
            // schemaVersion 1.
            p = p == null ? new JSONObject().put("schemaVersion", 1) : SyncJson.shallowCopy(p);
            // If the authoritative snapshot has no personal object, the candidate's personal data
            // is kept whole, whatever the selection.
            JSONObject ap = authoritative.optJSONObject("personal");
            if (ap != null) {
                // The notes flag governs these three keys together; copyField skips keys the
                // authoritative side lacks, so the candidate's value survives there.
                if (s.notes) for (String k : new String[] {"notes", "folders", "crossReferences"}) {
                    copyField(ap, p, k);
                }
                if (s.bookmarks) copyField(ap, p, "categories");
                if (s.highlights) copyField(ap, p, "visualsIncluded");
                // Bookmarks and highlights share one annotations array, so it is rebuilt:
                // candidate items of unselected groups first, then authoritative items of selected
                // groups. With bookmarks on and highlights off, the result is the candidate's
                // highlights followed by the authoritative bookmarks.
                if (s.bookmarks || s.highlights) {
                    JSONArray annotations = new JSONArray();
                    addAnnotations(annotations, p.optJSONArray("annotations"), s, false);
                    addAnnotations(annotations, ap.optJSONArray("annotations"), s, true);
                    p.put("annotations", annotations);
                }
            }
            d.put("personal", p);
            // Profile entries are partitioned the same way and are rebuilt even when nothing is
            // selected, so THEME and FONT entries from either side never reach the result.
            JSONArray profiles = new JSONArray();
            addProfile(profiles, d.optJSONArray("myBibleProfile"), s, false);
            addProfile(profiles, authoritative.optJSONArray("myBibleProfile"), s, true);
            d.put("myBibleProfile", profiles);
            if (s.progress) {
                copyField(authoritative, d, "progress");
                copyField(authoritative, d, "readingMetrics");
            }
            if (s.settings) {
                copyField(authoritative, d, "settings");
                copyField(authoritative, d, "profile");
            }
            if (s.workspaces) {
                JSONObject workspaces = authoritative.optJSONObject("workspaces");
                // When workspaces is missing or is not an object, the raw value, if any, is
                // copied; otherwise a deep copy is normalized so the authoritative snapshot is not
                // changed.
                if (workspaces == null) copyField(authoritative, d, "workspaces");
                else {
                    workspaces = SyncJson.copy(workspaces);
                    WorkspaceStore.normalizeSyncState(workspaces);
                    d.put("workspaces", workspaces);
                }
            }
            if (s.modules) copyField(authoritative, d, "modules");
            return d;
        } catch (JSONException e) {
            // Any JSON failure during projection reaches callers as an IOException.
            throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_le_snapshot_bible_f26a9a4), e);
        }
    }

    /**
     * The value is moved by reference, not cloned, so later changes to it show in both snapshots.
     */
    private static void copyField(JSONObject s, JSONObject d, String k) throws JSONException {
        if (s.has(k)) d.put(k, s.opt(k));
    }

    /**
     * With activeGroup true this keeps items whose group is selected; with false, those whose
     * group is not. Every type other than BOOKMARK counts as a highlight, and one non-object
     * element fails the whole projection.
     */
    private static void addAnnotations(JSONArray target, JSONArray array, BibleSyncSelection s, boolean activeGroup)
            throws IOException {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) throw new IOException("Annotation Bible invalide.");
            boolean bookmark = "BOOKMARK".equals(item.optString("type"));
            if ((bookmark ? s.bookmarks : s.highlights) == activeGroup) target.put(item);
        }
    }

    private static void addProfile(JSONArray target, JSONArray array, BibleSyncSelection s, boolean activeGroup)
            throws IOException {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null) throw new IOException(AppText.get(R.string.ui_element_mybible_invalide_aa99560));
            // Kinds are compared without regard to case; syncKindEnabled decides which selection
            // covers every other kind.
            if (!"THEME".equalsIgnoreCase(entry.optString("kind"))
                    && !"FONT".equalsIgnoreCase(entry.optString("kind"))
                    && MyBibleProfileStore.syncKindEnabled(entry.optString("kind"), s.notes, s.bookmarks, s.highlights,
                    s.progress, s.settings) == activeGroup)
                target.put(entry);
        }
    }

    /**
     * A null snapshot, a missing array or non-object elements all count as having no fonts.
     */
    static boolean hasFonts(JSONObject snapshot) {
        JSONArray array = snapshot == null ? null : snapshot.optJSONArray("myBibleProfile");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null && "FONT".equalsIgnoreCase(array.optJSONObject(i).optString("kind")))
                    return true;
            }
        }
        return false;
    }

    /**
     * Appends the previous snapshot's FONT entries to the target's profile array, creating the
     * array if needed; existing entries are not checked, so each call appends them again.
     */
    static void retainLegacyFonts(JSONObject target, JSONObject previous) throws IOException {
        JSONArray source = previous == null ? null : previous.optJSONArray("myBibleProfile");
        if (source == null) return;
        try {
            JSONArray destination = target.optJSONArray("myBibleProfile");
            if (destination == null) {
                destination = new JSONArray();
                target.put("myBibleProfile", destination);
            }
            for (int i = 0; i < source.length(); i++) {
                if (source.optJSONObject(i) != null && "FONT".equalsIgnoreCase(source.optJSONObject(i).optString("kind")))
                    destination.put(source.optJSONObject(i));
            }
        } catch (JSONException e) { throw new IOException(e); }
    }

    /** Returns a hash of the selected state, ignoring module file identities. */
    static String fingerprint(JSONObject authoritative, BibleSyncSelection selection) throws IOException {
        // With a null candidate, the projection holds only schemaVersion, the personal skeleton
        // and authoritative values for the selected categories.
        JSONObject enabledState = project(authoritative, null, selection);
        JSONArray modules = enabledState.optJSONArray("modules");
        if (modules != null) {
            try {
                JSONArray stable = new JSONArray();
                for (int i = 0; i < modules.length(); i++) {
                    JSONObject module = modules.optJSONObject(i);
                    if (module == null) throw new IOException(AppText.get(R.string.ui_manifeste_de_modules_invalide_657363b));
                    // copyField shared the authoritative modules array, so each module is copied
                    // before its file fields are removed.
                    JSONObject copy = SyncJson.shallowCopy(module);
                    copy.remove("fileId");
                    copy.remove("bytes");
                    copy.remove("md5");
                    stable.put(copy);
                }
                enabledState.put("modules", stable);
            } catch (JSONException e) { throw new IOException(e); }
        }
        // Two states that differ only in fileId, bytes or md5 of their modules give the same input
        // to the hash.
        return SyncJson.hash(enabledState);
    }
}
