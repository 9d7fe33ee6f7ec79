package com.ixvitor.bible.bible.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.repository.RevisionConflictException;
import com.ixvitor.bible.bible.sync.BibleSyncActivitySignals;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stores MyBible profile records for local use and sync. */
public final class MyBibleProfileStore extends SQLiteOpenHelper {
    /**
     * File name under the app's database directory; its absolute path also serves as the key for
     * the shared revision counter.
     */
    private static final String DATABASE = "bible-mybible-profile.db";
    /**
     * One counter per database path. It is static, so every store instance opened on the same file
     * bumps and reads the same value.
     */
    private static final ConcurrentHashMap<String, AtomicLong> SYNC_REVISIONS = new ConcurrentHashMap<>();
    /**
     * Upper bound, in UTF-8 bytes, for one encoded payload (32 MiB). The whole-profile cap in
     * validateBudget is lower, at 16 MiB, so a payload near this limit is still refused on any
     * path that checks the budget.
     */
    private static final int MAX_RECORD_BYTES = 32 * 1024 * 1024;
    /**
     * Schema version; onUpgrade rejects every target other than 1.
     */
    private static final int VERSION = 1;
    /**
     * The application context is kept rather than the caller's, so the store does not hold an
     * activity alive; it is used for the database path and for activity signals.
     */
    private final Context context;

    public MyBibleProfileStore(Context context) {
        super(context.getApplicationContext(), DATABASE, null, VERSION);
        this.context = context.getApplicationContext();
    }

    /**
     * Cached reader settings, bookmarks and word marks. The cache is dropped
     * when the database's data version changes and on writes to cached kinds.
     */
    private final Map<String, List<String>> readerItems = new HashMap<>();
    /**
     * Connection the cached items were read through; a different connection object forces a
     * reload.
     */
    private SQLiteDatabase cachedDatabase;
    /**
     * Last data_version seen. Because cachedDatabase starts out null, the first check always
     * rebuilds the cache whatever this value is.
     */
    private long cachedDataVersion = -1L;
    /**
     * Word marks grouped under a packed book/chapter key, stored as payload JSON text; null means
     * the index has not been built since the last invalidation.
     */
    private Map<Long, List<String>> chapterWordMarks;

    /**
     * Looks up or creates the counter for this database file's absolute path. computeIfAbsent
     * makes concurrent first lookups share a single counter.
     */
    private AtomicLong syncCounter() {
        return SYNC_REVISIONS.computeIfAbsent(
                context.getDatabasePath(DATABASE).getAbsolutePath(),
                key -> new AtomicLong());
    }

    /**
     * Bumps the file's counter before opening, on every call, so any method that asks for a
     * writable handle changes later stamps from syncCacheStamp, whether or not it then writes
     * anything.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        syncCounter().incrementAndGet();
        return super.getWritableDatabase();
    }

    /**
     * Builds a value that callers compare with equals to tell whether the profile may have
     * changed. data_version moves when another connection commits, total_changes counts rows
     * changed by this connection, and the counter moves on every writable open. The database
     * object is part of the list, so a reopened connection produces a different stamp.
     */
    public synchronized Object syncCacheStamp() {
        SQLiteDatabase database = getReadableDatabase();
        long dataVersion = -1L;
        try (Cursor cursor = database.rawQuery("PRAGMA data_version", null)) {
            if (cursor.moveToFirst()) {
                dataVersion = cursor.getLong(0);
            }
        }
        long changes = -1L;
        try (Cursor cursor = database.rawQuery("SELECT total_changes()", null)) {
            if (cursor.moveToFirst()) {
                changes = cursor.getLong(0);
            }
        }
        // If the connection state cannot be read, return an identity that
        // never matches any earlier stamp.
        return dataVersion >= 0 && changes >= 0
                ? Arrays.asList(database, dataVersion, changes, syncCounter().get())
                : new Object();
    }

    /**
     * Drops every cached entry together with the connection it was tied to, so the next
     * checkReaderCache records a fresh connection and version.
     */
    private void invalidateReaderCache() {
        readerItems.clear();
        chapterWordMarks = null;
        cachedDatabase = null;
    }

    /**
     * Drops the cached list for one kind only. Word annotations also drop the chapter index,
     * because that index is built from this kind. Removing a kind that was never cached does
     * nothing.
     */
    private void invalidateKind(String kind) {
        if ("WORD_ANNOTATION".equals(kind)) chapterWordMarks = null;
        readerItems.remove(kind);
    }

    /**
     * Looks up the stored kind of an id and drops that kind's cache; an unknown id leaves the
     * cache untouched. Callers run this before writing, so the kind the row had before the change
     * is the one invalidated.
     */
    private void invalidateId(SQLiteDatabase database, String id) {
        try (Cursor cursor = database.query("items", new String[]{"kind"},
                "id=?", new String[]{id}, null, null, null)) {
            if (cursor.moveToFirst()) invalidateKind(cursor.getString(0));
        }
    }

    /**
     * Every payload read in this class goes through ProfilePayloadReader with the per-record size
     * limit, rather than reading the payload column in the listing queries.
     */
    private static String readPayload(SQLiteDatabase database, String id)
            throws IOException { return ProfilePayloadReader.read(database, id, MAX_RECORD_BYTES); }

    /**
     * Estimates the profile size after writing payload under id and refuses writes that break the
     * 16 MiB cap. Each row counts as payload bytes plus the id and kind lengths plus 256 bytes of
     * overhead; theme rows are never counted, while deleted rows are.
     */
    private static void validateBudget(SQLiteDatabase database, String id, String payload) throws IOException {
        long total = 0;
        // total is the current size of every non-theme row, or 0 on an empty table thanks to
        // coalesce.
        try (Cursor cursor = database.rawQuery("SELECT coalesce(sum(length(CAST(payload AS BLOB))+length(id)+length(kind)+256),0) FROM items WHERE kind<>'THEME'", null)) {
            if (cursor.moveToFirst()) total = cursor.getLong(0);
        }
        long old = 0;
        String oldKind = "";
        // old and oldKind describe the row being replaced; for a new id they stay at 0 and the
        // empty string.
        try (Cursor cursor = database.rawQuery("SELECT length(CAST(payload AS BLOB))+length(id)+length(kind)+256,kind FROM items WHERE id=?", new String[]{id})) {
            if (cursor.moveToFirst()) {
                old = cursor.getLong(0);
                oldKind = cursor.getString(1);
            }
        }
        // Example: with total at 10 MiB, no row for the id, and a 7 MiB payload under a
        // 36-character id, next comes to 17 MiB plus 292 bytes. That is over the cap and above
        // total, so the write is refused. With total at 17 MiB, replacing a 1000-byte note with
        // one 32 KiB larger gives next - total of about 32 KiB, so the grace rule lets the write
        // through.
        long next = total - old + payload.getBytes(StandardCharsets.UTF_8).length + id.length() + oldKind.length() + 256;
        // Once the profile is over budget, replacing an existing non-font
        // record is still allowed if it grows the profile by at most 64 KiB.
        // Any other write may not push the total above the cap or grow it
        // further beyond it.
        if ((total <= 16L * 1024 * 1024
                || old <= 0
                || "FONT".equals(oldKind)
                || next - total > 64 * 1024)
                && next > 16L * 1024 * 1024
                && next > total) {
            throw new IOException(AppText.get(R.string.ui_le_profil_contient_trop_de_donnees_pour_etre_synchronise_r_558e94c));
        }
    }

    private void checkReaderCache(SQLiteDatabase database) {
        long version;
        try (Cursor cursor = database.rawQuery("PRAGMA data_version", null)) {
            if (!cursor.moveToFirst()) { invalidateReaderCache(); return; }
            version = cursor.getLong(0);
        }
        // Same connection and same version, so the cache stays valid.
        if (cachedDatabase == database && cachedDataVersion == version) return;
        invalidateReaderCache();
        cachedDatabase = database;
        cachedDataVersion = version;
    }

    /**
     * Returns fresh JSONObjects for the colored word marks of one chapter. On the first call after
     * an invalidation, it scans every WORD_ANNOTATION record once and groups the payload text by a
     * key that packs the book number into the high 32 bits and the chapter into the low 32. Later
     * calls only parse the matching group, so callers can modify the returned objects without
     * affecting the cache.
     */
    public synchronized List<JSONObject> wordMarksForChapter(
            int book, int chapter) throws IOException {
        checkReaderCache(getReadableDatabase());
        if (chapterWordMarks == null) {
            Map<Long, List<String>> byChapter = new HashMap<>();
            for (JSONObject item : items("WORD_ANNOTATION")) {
                JSONObject payload = item.optJSONObject("payload");
                // Marks without a color are left out of the index.
                if (payload == null || !payload.has("color")) continue;
                // Example: bookNumber 40 and chapter 5 give 40 << 32 | 5 = 171798691845. A missing
                // field becomes -1, and masking the chapter keeps a negative value from filling
                // the high bits with ones.
                long key = ((long) payload.optInt("bookNumber", -1)) << 32
                        | (payload.optInt("chapter", -1) & 0xffffffffL);
                byChapter.computeIfAbsent(key, unused -> new java.util.ArrayList<>())
                        .add(payload.toString());
            }
            chapterWordMarks = byChapter;
        }
        // Uses the same packing as the index, so the lookup matches the key built for that book
        // and chapter. A chapter with no marks yields an empty list.
        long key = ((long) book) << 32 | (chapter & 0xffffffffL);
        java.util.List<JSONObject> result = new java.util.ArrayList<>();
        try {
            for (String raw : chapterWordMarks.getOrDefault(key, java.util.Collections.emptyList())) {
                result.add(new JSONObject(raw));
            }
        } catch (JSONException error) {
            throw new IOException("Invalid cached word annotation", error);
        }
        return result;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // One row per id. payload holds the JSON text, updated_at holds the time used to pick
        // merge winners, and deleted is a 0/1 tombstone flag enforced by the CHECK.
        db.execSQL("CREATE TABLE items (id TEXT PRIMARY KEY NOT NULL, kind TEXT NOT NULL, payload TEXT NOT NULL, updated_at INTEGER NOT NULL, deleted INTEGER NOT NULL CHECK(deleted IN (0,1)))");
        // Serves the deleted=0 AND kind=? lookups used by items and by the preference read.
        db.execSQL("CREATE INDEX items_by_kind ON items(deleted,kind,id COLLATE BINARY)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any target version other than 1 throws, so opening the database fails.
        if (newVersion != 1) throw new IllegalStateException("Unsupported MyBible profile store migration");
    }

    /**
     * Adds records from a JSON array in a single transaction and skips themes. A malformed record,
     * a failed insert or a budget refusal aborts the whole batch, and runtime errors are rethrown
     * as IOException.
     */
    public synchronized void importItems(JSONArray records) throws IOException {
        if (records == null) throw new IOException(AppText.get(R.string.ui_les_donnees_mybible_a_importer_sont_absentes_3153191));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.optJSONObject(index);
                if (record == null) throw new IOException(AppText.get(R.string.ui_un_element_mybible_est_mal_forme_60fec77));
                String id = required(record, "id");
                String kind = required(record, "kind");
                // Themes are never stored, whatever the letter case of the kind.
                if ("THEME".equalsIgnoreCase(kind)) continue;
                JSONObject payload = record.optJSONObject("payload");
                if (payload == null) throw new IOException(AppText.get(R.string.ui_le_contenu_dun_element_mybible_est_invalide_e9aa17d));
                String encodedPayload = payload.toString();
                if (encodedPayload.getBytes(StandardCharsets.UTF_8).length > MAX_RECORD_BYTES) {
                    throw new IOException(AppText.get(R.string.ui_un_element_mybible_depasse_la_taille_autorisee_e8040c0));
                }
                // A missing time falls back to now, and zero or negative times are raised to 1.
                long updatedAt = Math.max(1, record.optLong("updatedAt", System.currentTimeMillis()));
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("kind", kind);
                values.put("payload", encodedPayload);
                values.put("updated_at", updatedAt);
                values.put("deleted", 0);
                // An identical payload under the same id is skipped. A different
                // payload is kept beside the existing row under an id suffixed
                // with the payload digest.
                try (android.database.Cursor existing = db.query("items",
                        new String[]{"id", "updated_at", "deleted"}, "id=?",
                        new String[]{id}, null, null, null)) {
                    if (existing.moveToFirst()) {
                        // The stored payload is compared with the incoming one as text, not as
                        // parsed JSON.
                        String current = readPayload(db, existing.getString(0));
                        long currentUpdatedAt = existing.getLong(1);
                        if (!current.equals(encodedPayload)) {
                            // Example: id note-7 with a differing payload is stored as note-7-
                            // followed by the first 16 hex digits of the payload's SHA-256. If
                            // that suffixed id already exists, the record is skipped without
                            // comparing its content.
                            String conflictId = id + "-" + shortDigest(encodedPayload);
                            try (android.database.Cursor conflicting = db.query("items",
                                    new String[]{"id"}, "id=?",
                                    new String[]{conflictId}, null, null, null)) {
                                if (conflicting.moveToFirst()) continue;
                            }
                            values.put("id", conflictId);
                            // Example: an incoming updatedAt of 100 against a stored 150 gives
                            // 151, so the copy is never older than the row it sits beside.
                            values.put("updated_at", Math.max(updatedAt, currentUpdatedAt + 1));
                        } else {
                            continue;
                        }
                    }
                }
                // Both the target id's current kind and the incoming kind are invalidated, since
                // the written row may carry a different kind.
                invalidateId(db, values.getAsString("id"));
                invalidateKind(kind);
                // The budget is checked after the final id is chosen, so it counts the row that
                // will actually be written.
                validateBudget(db, values.getAsString("id"), encodedPayload);
                if (db.insertWithOnConflict("items", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                    throw new IOException("Profile write failed");
                }
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException error) {
            throw new IOException(AppText.get(R.string.ui_impossible_denregistrer_le_profil_mybible_a41b28c), error);
        } finally { db.endTransaction(); }
        // Activity is signalled after the transaction ends, even when every record was skipped;
        // any failure above throws first and skips the signal.
        BibleSyncActivitySignals.interaction(context);
    }

    /**
     * Returns the live records of one kind, or of all kinds when kind is null, newest first, with
     * ties ordered by id bytes; themes are always left out. Reading preferences and bookmark sets
     * are served from the cache while it is valid, and are parsed from the stored text on each
     * call so callers never share cached objects.
     */
    public synchronized List<JSONObject> items(String kind) throws IOException {
        SQLiteDatabase db = getReadableDatabase();
        boolean hotReaderPreference = "READING_PREFERENCES".equals(kind)
                || "BOOKMARK_SET".equals(kind);
        // checkReaderCache runs before the lookup, so a commit from another connection discards
        // stale lists.
        if (hotReaderPreference) {
            checkReaderCache(db);
            List<String> cached = readerItems.get(kind);
            if (cached != null) {
                List<JSONObject> cachedItems = new ArrayList<>();
                try {
                    for (String raw : cached) cachedItems.add(new JSONObject(raw));
                } catch (JSONException error) {
                    throw new IOException("Invalid cached reader settings", error);
                }
                return Collections.unmodifiableList(cachedItems);
            }
        }
        ArrayList<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = db.query("items",
                new String[]{"id", "kind", "id", "updated_at", "deleted"},
                kind == null ? "deleted=0" : "deleted=0 AND kind=?",
                kind == null ? null : new String[]{kind}, null, null,
                "updated_at DESC,id COLLATE BINARY")) {
            while (cursor.moveToNext()) {
                if ("THEME".equalsIgnoreCase(cursor.getString(1))) continue;
                JSONObject item = new JSONObject();
                item.put("id", cursor.getString(0));
                item.put("kind", cursor.getString(1));
                item.put("payload", new JSONObject(readPayload(db, cursor.getString(0))));
                item.put("updatedAt", cursor.getLong(3));
                item.put("deleted", cursor.getInt(4) != 0);
                result.add(item);
            }
        } catch (JSONException | RuntimeException error) {
            throw new IOException(AppText.get(R.string.ui_les_donnees_mybible_enregistrees_sont_invalides_8d80ae1), error);
        }
        // The list is cached only after every row has parsed, so a failed read leaves nothing in
        // the cache.
        if (hotReaderPreference) {
            List<String> serialized = new ArrayList<>();
            for (JSONObject item : result) serialized.add(item.toString());
            readerItems.put(kind, serialized);
        }
        return Collections.unmodifiableList(result);
    }

    /** Returns every stored record except themes, deleted ones included. */
    public synchronized JSONArray exportSyncData() throws IOException {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = getReadableDatabase();
        // Sorted by binary id, so two exports of the same data list the records in the same order;
        // deleted rows are included so tombstones reach other devices.
        try (Cursor cursor = db.query("items", new String[]{"id", "kind", "id", "updated_at", "deleted"}, null, null, null, null, "id COLLATE BINARY")) {
            while (cursor.moveToNext()) {
                if ("THEME".equalsIgnoreCase(cursor.getString(1))) continue;
                JSONObject item = new JSONObject();
                item.put("id", cursor.getString(0));
                item.put("kind", cursor.getString(1));
                item.put("payload", new JSONObject(readPayload(db, cursor.getString(0))));
                item.put("updatedAt", cursor.getLong(3));
                item.put("deleted", cursor.getInt(4) != 0);
                result.put(item);
            }
        } catch (JSONException | RuntimeException error) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_preparer_la_synchronisation_mybible_b4ab934), error);
        }
        return result;
    }

    /**
     * Filters the full export through syncKindEnabled. Kinds that map to no category, such as
     * fonts and reading preferences, are always dropped.
     */
    public synchronized JSONArray exportSyncData(
            boolean notes, boolean bookmarks, boolean highlights,
            boolean routines, boolean custom) throws IOException {
        JSONArray source = exportSyncData();
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && syncKindEnabled(item.optString("kind"),
                    notes, bookmarks, highlights, routines, custom)) {
                filtered.put(item);
            }
        }
        return filtered;
    }

    /**
     * Counts how many entries of the array carry an id that is already stored, live or deleted.
     * Repeated ids in the input each count: ids a, a, b with only a stored give 2. Entries that
     * are not objects are skipped, and an entry without an id counts under the empty string.
     */
    public synchronized int countExisting(JSONArray items) throws IOException {
        if (items == null || items.length() == 0) return 0;
        SQLiteDatabase db = getReadableDatabase();
        java.util.LinkedHashMap<String, Integer> counts =
                new java.util.LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            counts.put(id, counts.getOrDefault(id, 0) + 1);
        }
        java.util.ArrayList<String> ids = new java.util.ArrayList<>(
                counts.keySet());
        int total = 0;
        // Ids are queried in batches of 500 to keep each IN list below SQLite's limit on bound
        // parameters. Here end is the size of the batch, not an index.
        for (int start = 0; start < ids.size(); start += 500) {
            int end = Math.min(500, ids.size() - start);
            StringBuilder where = new StringBuilder("id IN (");
            String[] args = new String[end];
            for (int j = 0; j < end; j++) {
                if (j > 0) where.append(',');
                where.append('?');
                args[j] = ids.get(start + j);
            }
            where.append(')');
            try (Cursor cursor = db.query("items", new String[]{"id"},
                    where.toString(), args, null, null, null)) {
                while (cursor.moveToNext()) {
                    total += counts.get(cursor.getString(0));
                }
            }
        }
        return total;
    }

    /** Replaces the JSON payload of one existing, non-deleted record. */
    public synchronized void updatePayload(String id, JSONObject payload)
            throws IOException {
        // Blank ids and oversized payloads are refused before the database is opened.
        if (id == null || id.trim().isEmpty() || payload == null) {
            throw new IOException(AppText.get(R.string.ui_lelement_mybible_a_modifier_est_invalide_74cece3));
        }
        String encoded = payload.toString();
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_RECORD_BYTES) {
            throw new IOException(AppText.get(R.string.ui_cet_element_mybible_depasse_la_taille_autorisee_4b7f854));
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("payload", encoded);
        values.put("updated_at", System.currentTimeMillis());
        // The id's cached kind is dropped before the update, and the budget is checked against the
        // size of the row being replaced.
        invalidateId(db, id);
        validateBudget(db, id, encoded);
        // Only a live row is updated; a missing or deleted id leaves changed at 0, which throws.
        // The new updated_at is the current time.
        int changed = db.update("items", values, "id=? AND deleted=0",
                new String[]{id});
        if (changed != 1) {
            throw new IOException(AppText.get(R.string.ui_cette_collection_mybible_nest_plus_disponible_1ddbdcb));
        }
        try (Cursor cursor = db.query("items", new String[]{"kind"},
                "id=?", new String[]{id}, null, null, null)) {
            // Progress and position kinds change without signalling user activity; every other
            // kind signals.
            if (cursor.moveToFirst() && !java.util.Arrays.asList("READING_PLAN_PROGRESS",
                    "READING_POSITION", "READING_PLACE", "DEVOTIONAL_PROGRESS")
                    .contains(cursor.getString(0))) {
                BibleSyncActivitySignals.interaction(context);
            }
        }
    }

    /**
     * Writes replacement only if the stored row is still live and still has exactly the updated_at
     * and payload text the caller read earlier; otherwise it throws RevisionConflictException and
     * writes nothing. The check and the write share one transaction, and because updatePayload
     * runs inside it, a failure there rolls the whole step back.
     */
    public synchronized void updatePayloadIfUnchanged(String id, JSONObject replacement,
                                                     String observedPayload, long observedUpdatedAt) throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor cursor = db.query("items", new String[]{"updated_at", "deleted"},
                    "id=?", new String[]{id}, null, null, null)) {
                if (!cursor.moveToFirst() || cursor.getInt(1) != 0
                     || cursor.getLong(0) != observedUpdatedAt
                    || !readPayload(db, id).equals(observedPayload)) {
                    throw new RevisionConflictException(AppText.get(R.string.ui_cette_note_a_ete_modifiee_ailleurs_votre_texte_reste_dans__63b4717));
                }
            }
            updatePayload(id, replacement);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates or overwrites a memorization card or review under an id chosen by the caller. With
     * createOnly set, an existing live row is kept and the call returns quietly, while a deleted
     * row of the same kind is brought back. An id already used by another kind is refused.
     */
    public synchronized void saveMemorizationRecord(String id, String kind,
                                                    JSONObject payload, boolean createOnly) throws IOException {
        if (id == null || id.isEmpty() || payload == null
                 || (!"MEMORIZATION_CARD".equals(kind)
                  && !"MEMORIZATION_REVIEW".equals(kind))) {
            throw new IOException(AppText.get(R.string.ui_la_fiche_de_memorisation_est_invalide_355df82));
        }
        String encoded = payload.toString();
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_RECORD_BYTES) {
             throw new IOException(AppText.get(R.string.ui_cette_fiche_de_memorisation_est_trop_grande_24cdfa1));
        }
        SQLiteDatabase database = getWritableDatabase();
         long previousUpdatedAt = 0L;
         try (Cursor cursor = database.query("items",
                  new String[]{"kind", "updated_at", "deleted"},
                  "id=?", new String[]{id}, null, null, null)) {
              if (cursor.moveToFirst()) {
                   if (!kind.equals(cursor.getString(0))) {
                        throw new IOException(AppText.get(R.string.ui_cet_identifiant_est_deja_utilise_dde060d));
                   }
                   // createOnly leaves a live row untouched and also skips the activity signal.
                   if (createOnly && cursor.getInt(2) == 0) return;
                   previousUpdatedAt = cursor.getLong(1);
              }
         }
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("kind", kind);
        values.put("payload", encoded);
        // The new time is at least one past the stored one, so wins prefers this write even when
        // the clock is behind. Example: stored 5000 with now at 4000 gives 5001.
        values.put("updated_at", Math.max(System.currentTimeMillis(), previousUpdatedAt + 1));
        values.put("deleted", 0);
        validateBudget(database, id, encoded);
        if (database.insertWithOnConflict("items", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            throw new IOException(AppText.get(R.string.ui_la_memorisation_na_pas_pu_etre_enregistree_52fa557));
        }
        BibleSyncActivitySignals.interaction(context);
    }

    /** Returns the progress record of a reading plan, creating it when missing. */
    public synchronized JSONObject ensureReadingPlanProgress(String abbreviation)
            throws IOException {
        // Null and surrounding whitespace count as a missing abbreviation; the matching below
        // ignores case.
        String cleanAbbreviation = abbreviation == null ? "" : abbreviation.trim();
        if (cleanAbbreviation.isEmpty()) {
            throw new IOException(AppText.get(R.string.ui_lidentifiant_du_plan_est_absent_b511c47));
        }
        // Returns the first match in newest-first order, so an older record for the same plan is
        // never returned.
        for (JSONObject existing : items("READING_PLAN_PROGRESS")) {
            JSONObject payload = existing.optJSONObject("payload");
            if (payload != null && cleanAbbreviation.equalsIgnoreCase(
                    payload.optString("moduleAbbreviation", ""))) return existing;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("moduleAbbreviation", cleanAbbreviation);
            payload.put("startDate", LocalDate.now().toString());
            payload.put("completedItemIds", new JSONArray());
            payload.put("skippedDates", new JSONArray());
            payload.put("definitionAvailable", true);
            JSONObject item = new JSONObject();
            // A name-based UUID built from the kind and the abbreviation, so every device creating
            // progress for the same abbreviation produces the same id and the records meet in a
            // merge.
            item.put("id", UUID.nameUUIDFromBytes((
                    "READING_PLAN_PROGRESS|" + cleanAbbreviation)
                    .getBytes(StandardCharsets.UTF_8)).toString());
            item.put("kind", "READING_PLAN_PROGRESS");
            item.put("payload", payload);
            item.put("updatedAt", System.currentTimeMillis());
            // importItems can be called here because both methods lock the same monitor. The
            // record is then found again by abbreviation rather than by the generated id, which
            // also covers a copy stored under a digest-suffixed id.
            importItems(new JSONArray().put(item));
            for (JSONObject existing : items("READING_PLAN_PROGRESS")) {
                JSONObject saved = existing.optJSONObject("payload");
                if (saved != null && cleanAbbreviation.equalsIgnoreCase(
                        saved.optString("moduleAbbreviation", ""))) {
                    return existing;
                }
            }
        } catch (JSONException error) {
            throw new IOException(AppText.get(R.string.ui_impossible_dinitialiser_la_progression_du_plan_c7f9f1a), error);
        }
        // Reached when the saved record cannot be found again after the import.
        throw new IOException(AppText.get(R.string.ui_la_progression_du_plan_na_pas_pu_etre_enregistree_e4d44e9));
    }

    /** Returns the links stored for a note, or an empty array. */
    public synchronized JSONArray studyNoteLinks(String noteId) throws IOException {
        // Uses the newest live record whose noteId matches, and returns the array taken from that
        // parsed payload.
        for (JSONObject item : items("NOTE_LINKS")) {
            JSONObject payload = item.optJSONObject("payload");
            if (payload != null && noteId.equals(payload.optString("noteId"))) {
                JSONArray links = payload.optJSONArray("links");
                return links == null ? new JSONArray() : links;
            }
        }
        return new JSONArray();
    }

    /** Stores the links of a note, replacing any previous ones. */
    public synchronized void saveStudyNoteLinks(String noteId, JSONArray links)
            throws IOException {
        if (noteId == null || noteId.isEmpty() || links == null) {
            throw new IOException(AppText.get(R.string.ui_les_liens_de_la_note_sont_invalides_9d2adb8));
        }
        // One record id per note, so saving again overwrites the earlier links instead of adding a
        // row.
        String id = "note-links-" + noteId;
        SQLiteDatabase database = getWritableDatabase();
        try {
            JSONObject payload = new JSONObject()
                    .put("noteId", noteId).put("links", links);
            android.content.ContentValues values = new android.content.ContentValues();
            long previousUpdatedAt = 0L;
            try (Cursor cursor = database.query("items",
                    new String[]{"updated_at"}, "id=?", new String[]{id}, null, null, null)) {
                if (cursor.moveToFirst()) previousUpdatedAt = cursor.getLong(0);
            }
            values.put("id", id);
            values.put("kind", "NOTE_LINKS");
            values.put("payload", payload.toString());
            // The new time is at least one past the previous one, including a deleted row's, so
            // the new links beat the old ones in a merge.
            values.put("updated_at", Math.max(System.currentTimeMillis(), previousUpdatedAt + 1));
            values.put("deleted", 0);
            if (database.insertWithOnConflict("items", null, values,
                    android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                throw new IOException(AppText.get(R.string.ui_les_liens_de_la_note_nont_pas_pu_etre_enregistres_66abc91));
            }
        } catch (JSONException error) {
            throw new IOException(AppText.get(R.string.ui_les_liens_de_la_note_sont_invalides_9d2adb8), error);
        }
        BibleSyncActivitySignals.interaction(context);
    }

    /** Saves a devotional progress record. */
    public synchronized void savePortableNativeRecord(
            String id, String kind, JSONObject payload) throws IOException {
        // Only the DEVOTIONAL_PROGRESS kind is accepted.
        if (id == null || id.isEmpty()
                || payload == null || !"DEVOTIONAL_PROGRESS".equals(kind)) {
            throw new IOException(AppText.get(R.string.ui_donnees_de_devotion_invalides_7501bb0));
        }
        String encoded = payload.toString();
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_RECORD_BYTES) {
            throw new IOException("Progression trop grande");
        }
        SQLiteDatabase database = getWritableDatabase();
        long previousUpdatedAt = 0L;
        // Scans every live record of the kind with the same moduleAbbreviation, compared trimmed,
        // without case and under any id, and keeps the newest time, so the new row is dated after
        // all of them. Example: matches at 700 and 900 with now at 800 give 901.
        for (JSONObject existing : items(kind)) {
            JSONObject existingPayload = existing.optJSONObject("payload");
            if (existingPayload != null && existingPayload.optString("moduleAbbreviation").trim()
                    .equalsIgnoreCase(payload.optString("moduleAbbreviation").trim())) {
                previousUpdatedAt = Math.max(previousUpdatedAt,
                        existing.optLong("updatedAt"));
            }
        }
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("kind", kind);
        values.put("payload", encoded);
        values.put("updated_at", Math.max(System.currentTimeMillis(), previousUpdatedAt + 1));
        values.put("deleted", 0);
        if (database.insertWithOnConflict("items", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            throw new IOException(AppText.get(R.string.ui_la_progression_na_pas_pu_etre_enregistree_78b07fe));
        }
    }

    /** Marks every link record of the note as deleted. */
    public synchronized void deleteStudyNoteLinks(String noteId) throws IOException {
        SQLiteDatabase database = getWritableDatabase();
        for (JSONObject item : items("NOTE_LINKS")) {
            JSONObject payload = item.optJSONObject("payload");
            // Rows for other notes are skipped. Each matching row gets a time at least one past
            // its own, so the tombstone wins over a live copy held elsewhere.
            if (payload == null || !noteId.equals(payload.optString("noteId"))) continue;
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("deleted", 1);
            values.put("updated_at", Math.max(System.currentTimeMillis(),
                    item.optLong("updatedAt") + 1));
            database.update("items", values, "id=?", new String[]{item.optString("id")});
        }
        // Activity is signalled even when no row matched.
        BibleSyncActivitySignals.interaction(context);
    }

    /**
     * Soft-deletes one live record and throws if the id is missing or already deleted. The row
     * keeps its id and kind with deleted set to 1, so exports carry the deletion to other devices.
     */
    public synchronized void deleteItem(String id) throws IOException {
        if (id == null || id.trim().isEmpty()) {
            throw new IOException(AppText.get(R.string.ui_lelement_mybible_a_supprimer_est_invalide_a2e7895));
        }
        SQLiteDatabase db = getWritableDatabase();
        // Invalidated first, so a cached list of the record's kind cannot outlive the delete.
        invalidateId(db, id);
        long previousUpdatedAt = 0L;
        try (Cursor cursor = db.query("items", new String[]{"updated_at"},
                "id=? AND deleted=0", new String[]{id}, null, null, null)) {
            if (cursor.moveToFirst()) previousUpdatedAt = cursor.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        try (Cursor cursor = db.query("items", new String[]{"kind"}, "id=?",
                new String[]{id}, null, null, null)) {
            if (cursor.moveToFirst() && "FONT".equals(cursor.getString(0))) {
                // Font payloads are cleared; the row stays as a tombstone.
                values.put("payload", "{}");
            }
        }
        // Example: a live row at 2000 with now at 1500 gives 2001, so the tombstone is newer than
        // the row it replaces and wins a merge.
        values.put("updated_at", Math.max(System.currentTimeMillis(),
                previousUpdatedAt + 1));
        int changed = db.update("items", values, "id=? AND deleted=0",
                new String[]{id});
        if (changed != 1) throw new IOException(AppText.get(R.string.ui_cet_element_mybible_nest_plus_disponible_7d4b758));
        BibleSyncActivitySignals.interaction(context);
    }

    /**
     * Sets one key in the reading preferences record. A key must start with a letter and have at
     * most 64 letters, digits or underscores, and a null value is stored as an empty string.
     */
    public synchronized void updateReadingPreference(String key, String value) throws IOException {
        if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
            throw new IOException(AppText.get(R.string.ui_la_preference_bible_a_enregistrer_est_invalide_1573fa7));
        }
        SQLiteDatabase db = getWritableDatabase();
        String id = null; JSONObject payload = null;
        // Edits only the newest live preferences record; any older ones stay as they are.
        try (Cursor cursor = db.query("items", new String[]{"id", "id"},
                "deleted=0 AND kind=?", new String[]{"READING_PREFERENCES"},
                null, null, "updated_at DESC", "1")) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
                payload = new JSONObject(readPayload(db, cursor.getString(0)));
            }
        } catch (JSONException | RuntimeException error) {
            throw new IOException(AppText.get(R.string.ui_les_preferences_importees_sont_invalides_b3e017d), error);
        }
        if (payload == null) {
            // When no live record exists, a fixed name-based id is used, so the record id is the
            // same on every device.
            id = UUID.nameUUIDFromBytes("READING_PREFERENCES|portable-settings"
                    .getBytes(StandardCharsets.UTF_8)).toString();
            payload = new JSONObject();
        }
        try { payload.put(key, value == null ? "" : value); }
        catch (JSONException error) { throw new IOException(AppText.get(R.string.ui_impossible_denregistrer_cette_preference_d76e94f), error); }
        ContentValues values = new ContentValues();
        values.put("id", id); values.put("kind", "READING_PREFERENCES");
        values.put("payload", payload.toString());
        values.put("updated_at", System.currentTimeMillis());
        values.put("deleted", 0);
        // The kind's cache is dropped before the write, so the next items call rereads it.
        invalidateKind("READING_PREFERENCES");
        validateBudget(db, id, payload.toString());
        if (db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            throw new IOException("Preference write failed");
        }
        BibleSyncActivitySignals.interaction(context);
    }

    /** Merges records from other devices into the local profile; newer records win. */
    public synchronized void mergeSyncData(List<JSONArray> sourceGroups) throws IOException {
        // Starts from every local record, deleted and font records included, so local rows absent
        // from all sources are written back unchanged.
        JSONArray local = exportSyncData();
        TreeMap<String, JSONObject> winners = new TreeMap<>();
        for (int index = 0; index < local.length(); index++) {
            JSONObject item = local.optJSONObject(index);
            if (item != null) winners.put(item.optString("id"), item);
        }
        // A null list or a null group is ignored. A non-object entry aborts the merge before
        // anything is written.
        if (sourceGroups != null) for (JSONArray group : sourceGroups) {
            if (group == null) continue;
            for (int index = 0; index < group.length(); index++) {
                JSONObject item = group.optJSONObject(index);
                if (item == null) throw new IOException(AppText.get(R.string.ui_un_appareil_contient_des_donnees_mybible_mal_formees_73adf14));
                String kind = item.optString("kind", "");
                // Incoming preferences and themes are never taken, so the local preferences row
                // stays as it is.
                if ("THEME".equalsIgnoreCase(kind)
                        || "READING_PREFERENCES".equals(kind)) continue;
                JSONObject payload = item.optJSONObject("payload");
                String id = item.optString("id", "");
                if (id.isEmpty() || payload == null) {
                    throw new IOException(AppText.get(R.string.ui_un_appareil_contient_un_element_mybible_invalide_de3f1ab));
                }
                JSONObject current = winners.get(id);
                // Example: local updatedAt 100 against incoming 120 lets the incoming record win.
                // Equal times are decided by comparing the JSON text, so every device picks the
                // same winner whatever the order of the sources.
                if (current == null || wins(item, current)) winners.put(id, item);
            }
        }
        JSONArray merged = new JSONArray();
        for (JSONObject item : winners.values()) merged.put(item);
        // The TreeMap yields records in id order, and replaceAll writes them all back in one
        // transaction after clearing the whole cache.
        replaceAll(merged);
    }

    /**
     * Same merge as the unfiltered version, except that incoming records are taken only for kinds
     * whose category is switched on. Local records of every kind are kept and written back.
     */
    public synchronized void mergeSyncData(List<JSONArray> sourceGroups,
            boolean notes, boolean bookmarks, boolean highlights,
            boolean routines, boolean custom) throws IOException {
        JSONArray local = exportSyncData();
        TreeMap<String, JSONObject> winners = new TreeMap<>();
        for (int i = 0; i < local.length(); i++) {
            JSONObject item = local.optJSONObject(i);
            if (item != null) winners.put(item.optString("id"), item);
        }
        if (sourceGroups != null) for (JSONArray group : sourceGroups) {
            if (group == null) continue;
            for (int i = 0; i < group.length(); i++) {
                JSONObject item = group.optJSONObject(i);
                if (item == null) throw new IOException(
                        AppText.get(R.string
                                .ui_un_appareil_contient_des_donnees_mybible_mal_formees_73adf14));
                if (!syncKindEnabled(item.optString("kind"), notes, bookmarks,
                        highlights, routines, custom)) continue;
                String id = item.optString("id", "");
                if (id.isEmpty() || item.optJSONObject("payload") == null) {
                    throw new IOException(AppText.get(R.string
                            .ui_un_appareil_contient_un_element_mybible_invalide_de3f1ab));
                }
                JSONObject current = winners.get(id);
                if (current == null || wins(item, current)) winners.put(id, item);
            }
        }
        JSONArray merged = new JSONArray();
        for (JSONObject item : winners.values()) merged.put(item);
        replaceAll(merged);
    }

    /**
     * Builds a combined record list for a snapshot from the local records of enabled kinds, plus
     * records from the older snapshot's myBibleProfile array for kinds that are switched off, so
     * those kinds keep their earlier content. Themes, fonts and preferences from the old snapshot
     * are dropped, and the result is sorted by id.
     */
    public synchronized JSONArray snapshotData(JSONObject legacySnapshot,
            boolean notes, boolean bookmarks, boolean highlights,
            boolean routines, boolean custom) throws IOException {
        TreeMap<String, JSONObject> winners = new TreeMap<>();
        JSONArray local = exportSyncData();
        for (int i = 0; i < local.length(); i++) {
            JSONObject item = local.optJSONObject(i);
            if (item != null && syncKindEnabled(item.optString("kind"),
                    notes, bookmarks, highlights, routines, custom)) {
                winners.put(item.optString("id"), item);
            }
        }
        JSONArray legacyData = legacySnapshot == null
                ? null : legacySnapshot.optJSONArray("myBibleProfile");
        if (legacyData != null) for (int i = 0; i < legacyData.length(); i++) {
            JSONObject item = legacyData.optJSONObject(i);
            if (item == null) continue;
            String kind = item.optString("kind", "");
            if ("THEME".equalsIgnoreCase(kind)
                    || "FONT".equalsIgnoreCase(kind)
                    || "READING_PREFERENCES".equals(kind)) continue;
            if (!syncKindEnabled(item.optString("kind"), notes, bookmarks,
                    highlights, routines, custom)) {
                // putIfAbsent keeps whatever entry is already present under that id, whether a
                // local record or an earlier old one.
                winners.putIfAbsent(item.optString("id"), item);
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject item : winners.values()) result.put(item);
        return result;
    }

    /** Writes the records in one transaction, replacing rows with the same id. */
    private void replaceAll(JSONArray items) throws IOException {
        // The cache is dropped up front because rows of any kind may be rewritten.
        invalidateReaderCache();
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            for (int index = 0; index < items.length(); index++) {
                JSONObject record = items.optJSONObject(index);
                if (record == null) throw new IOException(AppText.get(R.string.ui_un_element_mybible_est_mal_forme_60fec77));
                JSONObject payload = record.optJSONObject("payload");
                if (payload == null) throw new IOException(AppText.get(R.string.ui_un_element_mybible_ne_contient_pas_de_contenu_d9282e3));
                String encodedPayload = payload.toString();
                if (encodedPayload.getBytes(StandardCharsets.UTF_8).length > MAX_RECORD_BYTES) {
                    throw new IOException(AppText.get(R.string.ui_un_element_du_profil_depasse_la_taille_autorisee_99c2b92));
                }
                ContentValues values = new ContentValues();
                values.put("id", required(record, "id"));
                values.put("kind", required(record, "kind"));
                values.put("payload", encodedPayload);
                values.put("updated_at", Math.max(1, record.optLong("updatedAt", 1)));
                // A missing deleted flag counts as live.
                values.put("deleted", record.optBoolean("deleted", false) ? 1 : 0);
                db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException error) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_fusionner_le_profil_mybible_e52d837), error);
        } finally { db.endTransaction(); }
    }

    /** Replaces the records of the enabled kinds with the given ones, keeping the other kinds. */
    public synchronized void replaceSyncData(JSONArray items,
            boolean notes, boolean bookmarks, boolean highlights,
            boolean routines, boolean custom) throws IOException {
        if (items == null) throw new IOException(AppText.get(R.string.ui_le_profil_mybible_de_cette_sauvegarde_est_absent_796bb11));
        JSONArray restored = new JSONArray();
        HashSet<String> ids = new HashSet<>();
        // The whole input is validated before the database is touched, so a malformed or
        // duplicated record changes nothing. Records of disabled kinds are validated but not
        // restored.
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || item.optJSONObject("payload") == null
                    || item.optLong("updatedAt", -1) < 0
                    || !(item.opt("deleted") instanceof Boolean)) {
                throw new IOException("Profil MyBible invalide.");
            }
            String id = required(item, "id");
            String kind = required(item, "kind");
            if (!ids.add(id)) throw new IOException(
                    AppText.get(R.string.ui_identifiant_mybible_duplique_209ad71));
            if (syncKindEnabled(kind, notes, bookmarks, highlights, routines, custom)) {
                restored.put(item);
            }
        }

        invalidateReaderCache();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Deletes every local row of an enabled kind, live or deleted, and then writes the
            // backup's records, so rows of disabled kinds survive. replaceAll opens a nested
            // transaction on the same connection, and any failure there propagates before
            // setTransactionSuccessful, so the deletes roll back as well.
            JSONArray local = exportSyncData();
            for (int index = 0; index < local.length(); index++) {
                JSONObject item = local.optJSONObject(index);
                if (item == null || !syncKindEnabled(item.optString("kind"),
                        notes, bookmarks, highlights, routines, custom)) continue;
                database.delete("items", "id=?", new String[]{item.optString("id")});
            }
            replaceAll(restored);
            database.setTransactionSuccessful();
        } catch (RuntimeException error) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_restaurer_le_profil_mybible_6737d7d), error);
        } finally {
            database.endTransaction();
        }
    }
    /**
     * True when first should replace second. The later updatedAt wins, missing times count as 0,
     * and equal times fall back to comparing the JSON text, with the greater string winning.
     */
    private static boolean wins(JSONObject first, JSONObject second) {
        long firstTime = first.optLong("updatedAt", 0);
        long secondTime = second.optLong("updatedAt", 0);
        if (firstTime != secondTime) return firstTime > secondTime;
        return first.toString().compareTo(second.toString()) > 0;
    }

    /** Tells whether records of a kind are synced under the given category switches. */
    public static boolean syncKindEnabled(String kind, boolean notes,
            boolean bookmarks, boolean highlights, boolean routines,
            boolean custom) {
        // Kinds outside these cases, including fonts, themes and reading preferences, are never
        // synced by category.
        switch (kind) {
            case "NOTE": case "NOTE_LINKS": return notes;
            case "BOOKMARK_SET": return bookmarks;
            case "WORD_ANNOTATION": return highlights;
            case "SELECTED_READING_PLAN":
            case "MEMORIZATION_CARD": case "MEMORIZATION_REVIEW":
            case "READING_PLAN_PROGRESS": case "READING_POSITION":
            case "READING_PLACE": case "DEVOTIONAL_PROGRESS": return routines;
            default: return false;
        }
    }

    private static String required(JSONObject object, String key) throws IOException {
        String value = object.optString(key, "").trim();
        // Missing, empty or whitespace-only values are refused with the key named in the message;
        // the returned value is trimmed.
        if (value.isEmpty()) throw new IOException(AppText.get(R.string.ui_un_element_mybible_ne_contient_pas_a307a6b) + key + " ».");
        return value;
    }

    /**
     * Returns the first 8 bytes of the SHA-256 of the UTF-8 text as 16 lowercase hex digits;
     * Locale.ROOT keeps the formatting independent of the device language.
     */
    private static String shortDigest(String content) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(16);
            for (int index = 0; index < 8; index++) {
                builder.append(String.format(Locale.ROOT, "%02x",
                        hash[index] & 0xff));
            }
            return builder.toString();
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IOException(AppText.get(R.string.ui_sha_256_nest_pas_disponible_c47fc53), error);
        }
    }
}
