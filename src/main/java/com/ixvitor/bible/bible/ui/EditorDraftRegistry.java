/*
 * Keeps unsaved note-editor drafts in a private preferences file, one JSON record per note, keyed
 * by note id or "new-note" for an unsaved note. Each record stores the draft id and the draft's
 * metadata. Drafts also get an optional appearance record under "appearance:" plus the draft id.
 * remember writes a record, restore reads it back into an Entry, and forget deletes both records
 * only when the caller's draft id still matches the stored one. Unreadable records are reported as
 * absent rather than thrown.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvitor.bible.bible.model.Numbering;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class EditorDraftRegistry {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bible-editor-drafts-v1", Context.MODE_PRIVATE);
    }

    /**
     * A null draft id or metadata is silently ignored, and a new call for the same note replaces
     * the earlier record because the key depends only on the note id.
     */
    static void remember(Context context, String draftId, ReaderState.DraftMetadata metadata) {
        if (draftId == null || metadata == null) return;
        try {
            JSONObject value = new JSONObject()
                    .put("draft", draftId).put("title", metadata.getTitle())
                    .put("folder", metadata.getFolder()).put("noteThemeId", metadata.getNoteThemeId()).put("module", metadata.getModuleId())
                    .put("revision", metadata.getRevision())
                    .put("numbering", metadata.getNumbering() == null ? null : metadata.getNumbering().name())
                    .put("book", metadata.getBookNumber()).put("chapter", metadata.getChapter())
                    .put("verse", metadata.getVerse()).put("endBook", metadata.getEndBookNumber())
                    .put("endChapter", metadata.getEndChapter()).put("endVerse", metadata.getEndVerse());
            // apply() writes asynchronously; a JSON failure is only logged, so the caller never
            // learns the draft was not retained.
            prefs(context).edit().putString(key(metadata.getNoteId()), value.toString()).apply();
        } catch (JSONException e) {
            Log.w("BibleDrafts", "Cannot retain draft metadata", e);
        }
    }

    /**
     * Returns null when nothing is stored or the record cannot be parsed.
     */
    static Entry restore(Context context, String noteId) {
        String value = prefs(context).getString(key(noteId), null);
        if (value == null) return null;
        try {
            JSONObject object = new JSONObject(value);
            String id = object.getString("draft");
            // Parsing the id as a UUID validates it: a malformed id, like an unknown numbering
            // name in valueOf, throws IllegalArgumentException and makes the whole record read as
            // absent.
            UUID.fromString(id);
            String numbering = object.optString("numbering", "");
            ReaderState.DraftMetadata metadata = new ReaderState.DraftMetadata(noteId,
                    object.optString("title", ""), object.optString("folder", ""),
                    object.has("module") ? object.getString("module") : null,
                    numbering.isEmpty() ? null : Numbering.valueOf(numbering),
                    object.optInt("book"), object.optInt("chapter"), object.optInt("verse"),
                    object.optInt("endBook"), object.optInt("endChapter"), object.optInt("endVerse"),
                    object.optLong("revision")).withNoteThemeId(object.optString("noteThemeId", null));
            return new Entry(id, metadata);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Matching the draft id first keeps an older draft's cleanup from deleting a newer draft
     * stored for the same note; the appearance record goes with it.
     */
    static void forget(Context context, String noteId, String draftId) {
        Entry entry = restore(context, noteId);
        if (entry != null && entry.id.equals(draftId)) {
            prefs(context).edit().remove(key(noteId)).remove("appearance:" + draftId).apply();
        }
    }

    /**
     * A null note id maps to "new-note", so at most one new-note draft exists at a time.
     */
    private static String key(String noteId) { return noteId == null ? "new-note" : noteId; }

    static void saveAppearance(Context context, String draftId, CarnetAppearanceSheet.Appearance appearance) {
        try {
            prefs(context).edit().putString("appearance:" + draftId, new JSONObject()
                    .put("style", appearance.style).put("color", appearance.color)
                    .put("icon", appearance.icon).toString()).apply();
        } catch (JSONException e) { Log.w("BibleDrafts", "Cannot retain appearance", e); }
    }

    /**
     * A missing key or missing field returns null, so callers fall back to their default
     * appearance.
     */
    static CarnetAppearanceSheet.Appearance appearance(Context context, String draftId) {
        String value = prefs(context).getString("appearance:" + draftId, null);
        if (value == null) return null;
        try {
            JSONObject object = new JSONObject(value);
            return new CarnetAppearanceSheet.Appearance(object.getString("style"), object.getString("color"),
                    object.getString("icon"));
        } catch (JSONException e) { return null; }
    }

    static final class Entry {
        final String id;
        final ReaderState.DraftMetadata metadata;

        Entry(String id, ReaderState.DraftMetadata metadata) {
            this.id = id;
            this.metadata = metadata;
        }
    }
}
