/*
 * SQLite store behind synchronization: pair settings, the per-pair path-to-MD5 baseline, an
 * activity log, open conflicts, and each pair's ordered Drive ancestor folder ids. Every public
 * method is synchronized on this helper, so calls from different threads run one at a time. Rows
 * in baseline, conflicts and drive_ancestors reference a pair with ON DELETE CASCADE, and with
 * foreign keys switched on, deletePair removes them too. Recording a baseline for a path, or
 * removing it, also marks that path's open conflict resolved.
 */
package com.ixvitor.bible.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Durable state: configured pairs, the common baseline, operation logs and unresolved conflicts. */
public final class SyncDatabase extends SQLiteOpenHelper {
    private static final String NAME = "drive_sync.db";
    /**
     * Raising this runs onUpgrade on existing installs; fresh installs go straight to the full
     * schema in onCreate.
     */
    private static final int VERSION = 3;

    public SyncDatabase(Context context) { super(context, NAME, null, VERSION); }

    @Override public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign keys off per connection by default; without this call the cascades
        // below would not fire.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // Booleans are stored as 0/1 integers; local_uri and local_path are the only nullable
        // settings.
        db.execSQL("CREATE TABLE pairs(id INTEGER PRIMARY KEY AUTOINCREMENT,label TEXT NOT NULL,"
                + "local_kind TEXT NOT NULL,local_uri TEXT,local_path TEXT,drive_id TEXT NOT NULL,"
                + "drive_name TEXT NOT NULL,account_id TEXT NOT NULL,"
                + "interval_hours INTEGER NOT NULL DEFAULT 0,wifi_only INTEGER NOT NULL DEFAULT 0,"
                + "charging_only INTEGER NOT NULL DEFAULT 0,propagate_deletes INTEGER NOT NULL DEFAULT 0,"
                + "enabled INTEGER NOT NULL DEFAULT 1)");
        // One hash per pair and path; the composite key lets setBaseline replace an existing row.
        db.execSQL("CREATE TABLE baseline(pair_id INTEGER NOT NULL,path TEXT NOT NULL,md5 TEXT NOT NULL,"
                + "PRIMARY KEY(pair_id,path),FOREIGN KEY(pair_id) REFERENCES pairs(id) ON DELETE CASCADE)");
        // pair_id is nullable and not a foreign key, so log lines survive pair deletion and may
        // belong to no pair at all.
        db.execSQL("CREATE TABLE activity(id INTEGER PRIMARY KEY AUTOINCREMENT,pair_id INTEGER,"
                + "created_at INTEGER NOT NULL,level TEXT NOT NULL,title TEXT NOT NULL,detail TEXT)");
        // UNIQUE(pair_id,path) keeps at most one conflict row per path, whether resolved or not.
        db.execSQL("CREATE TABLE conflicts(id INTEGER PRIMARY KEY AUTOINCREMENT,pair_id INTEGER NOT NULL,"
                + "path TEXT NOT NULL,local_md5 TEXT,remote_md5 TEXT,created_at INTEGER NOT NULL,"
                + "resolved INTEGER NOT NULL DEFAULT 0,UNIQUE(pair_id,path),"
                + "FOREIGN KEY(pair_id) REFERENCES pairs(id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE drive_ancestors(pair_id INTEGER NOT NULL,ordinal INTEGER NOT NULL,"
                + "folder_id TEXT NOT NULL,PRIMARY KEY(pair_id,ordinal),"
                + "FOREIGN KEY(pair_id) REFERENCES pairs(id) ON DELETE CASCADE)");
    }

    /**
     * Steps are cumulative by old version, so an install at version 1 runs both blocks and one at
     * version 2 runs only the second.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) db.execSQL("CREATE TABLE drive_ancestors("
                + "pair_id INTEGER NOT NULL,ordinal INTEGER NOT NULL,folder_id TEXT NOT NULL,"
                + "PRIMARY KEY(pair_id,ordinal),FOREIGN KEY(pair_id) REFERENCES pairs(id)"
                + " ON DELETE CASCADE)");
        // Uses the same test as SyncPair.isSaf: any kind other than saf, or a null or empty URI,
        // is switched off.
        if (oldVersion < 3) {
            // Disable every pair that is not backed by a SAF tree URI.
            db.execSQL("UPDATE pairs SET enabled=0 WHERE local_kind<>'saf' OR local_uri IS NULL"
                    + " OR local_uri=''");
        }
    }

    public synchronized List<SyncPair> pairs() {
        ArrayList<SyncPair> pairs = new ArrayList<>();
        // Newest pairs come first, since ids are autoincremented.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM pairs ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) pairs.add(readPair(cursor));
        }
        return pairs;
    }

    public synchronized SyncPair pair(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT * FROM pairs WHERE id=?", new String[]{String.valueOf(id)})) {
            // Returns null when no pair has this id.
            return cursor.moveToFirst() ? readPair(cursor) : null;
        }
    }

    /**
     * Columns are looked up by name, so the SELECT * column order does not matter; integer flags
     * map to true when non-zero.
     */
    private SyncPair readPair(Cursor cursor) {
        return new SyncPair(cursor.getLong(cursor.getColumnIndexOrThrow("id")),
            cursor.getString(cursor.getColumnIndexOrThrow("label")),
            cursor.getString(cursor.getColumnIndexOrThrow("local_kind")),
            cursor.getString(cursor.getColumnIndexOrThrow("local_uri")),
            cursor.getString(cursor.getColumnIndexOrThrow("local_path")),
            cursor.getString(cursor.getColumnIndexOrThrow("drive_id")),
            cursor.getString(cursor.getColumnIndexOrThrow("drive_name")),
            cursor.getString(cursor.getColumnIndexOrThrow("account_id")),
            cursor.getInt(cursor.getColumnIndexOrThrow("interval_hours")),
            cursor.getInt(cursor.getColumnIndexOrThrow("wifi_only")) != 0,
            cursor.getInt(cursor.getColumnIndexOrThrow("charging_only")) != 0,
            cursor.getInt(cursor.getColumnIndexOrThrow("propagate_deletes")) != 0,
            cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0);
    }

    public synchronized long insertPair(SyncPair pair) {
        ContentValues values = pairValues(pair);
        values.remove("id");
        // Returns the new row id; insertOrThrow raises SQLException instead of returning -1 on
        // failure.
        return getWritableDatabase().insertOrThrow("pairs", null, values);
    }

    public synchronized void updatePair(SyncPair pair) {
        // Every column is overwritten from the given pair, matched by its id; no row changes if
        // that id is absent.
        getWritableDatabase().update("pairs", pairValues(pair), "id=?", new String[]{String.valueOf(pair.id)});
    }
    private ContentValues pairValues(SyncPair pair) {
        ContentValues values = new ContentValues();
        values.put("label", pair.label);
        values.put("local_kind", pair.localKind);
        values.put("local_uri", pair.localUri);
        values.put("local_path", pair.localPath);
        values.put("drive_id", pair.driveFolderId);
        values.put("drive_name", pair.driveFolderName);
        values.put("account_id", pair.accountId);
        values.put("interval_hours", pair.intervalHours);
        values.put("wifi_only", pair.wifiOnly ? 1 : 0);
        values.put("charging_only", pair.chargingOnly ? 1 : 0);
        values.put("propagate_deletes", pair.propagateDeletes ? 1 : 0);
        values.put("enabled", pair.enabled ? 1 : 0);
        return values;
    }

    public synchronized void deletePair(long id) {
        getWritableDatabase().delete("pairs", "id=?", new String[]{String.valueOf(id)});
    }

    /** Replaces the stored, ordered Drive ancestor folder IDs of a pair. */
    public synchronized void setDriveAncestors(long pairId, List<String> fileIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("drive_ancestors", "pair_id=?", new String[]{String.valueOf(pairId)});
        db.beginTransaction();
        try {
            // The list index becomes ordinal, which driveAncestors sorts by to return the ids in
            // the order they were given.
            for (int index = 0; index < fileIds.size(); index++) {
                ContentValues values = new ContentValues();
                values.put("pair_id", pairId);
                values.put("ordinal", index);
                values.put("folder_id", fileIds.get(index));
                db.insertOrThrow("drive_ancestors", null, values);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized List<String> driveAncestors(long pairId) {
        ArrayList<String> ids = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT folder_id FROM drive_ancestors WHERE pair_id=? ORDER BY ordinal",
                new String[]{String.valueOf(pairId)})) {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        }
        return ids;
    }

    public synchronized Map<String, String> baseline(long pairId) {
        // The query has no ORDER BY, so the map keeps whatever order SQLite returns; SyncPlanner
        // sorts paths itself.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT path,md5 FROM baseline WHERE pair_id=?", new String[]{String.valueOf(pairId)})) {
            while (cursor.moveToNext()) values.put(cursor.getString(0), cursor.getString(1));
        }
        return values;
    }

    public synchronized void setBaseline(long pairId, String path, String md5) {
        ContentValues values = new ContentValues();
        values.put("pair_id", pairId); values.put("path", path); values.put("md5", md5);
        SQLiteDatabase db = getWritableDatabase();
        // CONFLICT_REPLACE overwrites any hash already stored under the same pair and path.
        db.insertWithOnConflict("baseline", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        ContentValues resolved = new ContentValues();
        resolved.put("resolved", 1);
        // Once a path has a new agreed hash, any open conflict on it is closed.
        db.update("conflicts", resolved, "pair_id=? AND path=? AND resolved=0",
                new String[]{String.valueOf(pairId), path});
    }

    public synchronized void removeBaseline(long pairId, String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("baseline", "pair_id=? AND path=?", new String[]{String.valueOf(pairId), path});
        ContentValues resolved = new ContentValues();
        resolved.put("resolved", 1);
        // Closes conflicts the same way setBaseline does, after the path's baseline row is
        // dropped.
        db.update("conflicts", resolved, "pair_id=? AND path=? AND resolved=0",
                new String[]{String.valueOf(pairId), path});
    }

    public synchronized void log(Long pairId, String level, String title, String detail) {
        ContentValues values = new ContentValues();
        // A null pairId leaves the column NULL for entries not tied to a pair.
        if (pairId != null) values.put("pair_id", pairId);
        values.put("created_at", System.currentTimeMillis());
        values.put("level", level); values.put("title", title); values.put("detail", detail);
        // Unlike insertOrThrow, insert reports failure by returning -1, so a failed log line
        // raises no exception.
        getWritableDatabase().insert("activity", null, values);
    }

    public synchronized List<ActivityEntry> activity(int limit) {
        ArrayList<ActivityEntry> entries = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,pair_id,created_at,level,title,detail FROM activity ORDER BY id DESC LIMIT ?",
                new String[]{String.valueOf(limit)})) {
            while (cursor.moveToNext()) entries.add(new ActivityEntry(cursor.getLong(0),
                cursor.isNull(1) ? null : cursor.getLong(1), cursor.getLong(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5)));
        }
        return entries;
    }

    /** Stores or replaces an unresolved conflict for a pair's path. */
    public synchronized void putConflict(long pairId, String path, String localMd5, String remoteMd5) {
        ContentValues values = new ContentValues();
        values.put("pair_id", pairId); values.put("path", path); values.put("local_md5", localMd5);
        values.put("remote_md5", remoteMd5); values.put("created_at", System.currentTimeMillis());
        values.put("resolved", 0);
        // REPLACE deletes any row with the same pair and path, resolved or not, and inserts a
        // fresh one with a new id, a new timestamp and resolved=0.
        getWritableDatabase().insertWithOnConflict("conflicts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized List<ConflictEntry> conflicts() {
        ArrayList<ConflictEntry> values = new ArrayList<>();
        // The inner join drops conflicts whose pair row is gone and attaches each pair's label;
        // only open conflicts are returned, newest first.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT c.id,c.pair_id,p.label,c.path,"
                + "c.local_md5,c.remote_md5,c.created_at FROM conflicts c JOIN pairs p ON p.id=c.pair_id"
                + " WHERE c.resolved=0 ORDER BY c.created_at DESC", null)) {
            while (c.moveToNext()) values.add(new ConflictEntry(c.getLong(0), c.getLong(1),
                c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getLong(6)));
        }
        return values;
    }

    public synchronized void resolveConflict(long id) {
        ContentValues values = new ContentValues(); values.put("resolved", 1);
        // Matches by conflict row id, unlike setBaseline, which matches by pair and path.
        getWritableDatabase().update("conflicts", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * One activity row; pairId is null when the entry is not tied to a pair.
     */
    public static final class ActivityEntry {
        public final long id;
        public final Long pairId;
        public final long createdAt;
        public final String level;
        public final String title;
        public final String detail;

        ActivityEntry(long id, Long pairId, long createdAt, String level, String title, String detail) {
            this.id = id; this.pairId = pairId; this.createdAt = createdAt; this.level = level;
            this.title = title; this.detail = detail;
        }
    }

    /**
     * One open conflict joined with its pair's label, holding both sides' hashes as stored by
     * putConflict.
     */
    public static final class ConflictEntry {
        public final long id;
        public final long pairId;
        public final String pairLabel;
        public final String path;
        public final String localMd5;
        public final String remoteMd5;
        public final long createdAt;

        ConflictEntry(long id, long pairId, String pairLabel, String path, String localMd5,
                String remoteMd5, long createdAt) {
            this.id = id; this.pairId = pairId; this.pairLabel = pairLabel; this.path = path;
            this.localMd5 = localMd5; this.remoteMd5 = remoteMd5; this.createdAt = createdAt;
        }
    }
}
