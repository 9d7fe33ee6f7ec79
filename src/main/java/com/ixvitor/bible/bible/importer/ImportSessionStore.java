/*
 * Stores import sessions and import reports as JSON text in two SQLite tables, keyed by session
 * id, and reads them back into ImportSession and ImportReport objects. Writes replace any
 * conflicting row and stamp the current time in updated_at, which later orders the recent-session
 * listing. The pending-source and job lookups decode every stored manifest and filter in Java,
 * because the fields they test live inside the JSON. Every public method closes the helper in its
 * finally block, whether it returned or threw, and holds the instance's lock meanwhile, so one
 * thread never closes the database under another. JSON and runtime errors are wrapped in an
 * IOException, so callers handle a single checked type.
 */
package com.ixvitor.bible.bible.importer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvitor.bible.bible.data.LibraryDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists import session manifests and import reports in the library
 * SQLite database.
 */
public final class ImportSessionStore {
    /**
     * Used by the no-argument recentSessions; the one-argument form still clamps whatever limit it
     * receives.
     */
    public static final int DEFAULT_RECENT_LIMIT = 20;

    /**
     * Shared by all methods; each method opens the database through it and closes it again before
     * returning.
     */
    private final LibraryDatabase helper;

    public ImportSessionStore(Context context) {
        helper = new LibraryDatabase(context);
    }

    public synchronized void save(ImportSession session) throws IOException {
        try {
            ContentValues values = new ContentValues();
            values.put("session_id", session.getSessionId());
            values.put("manifest_json", session.toJson().toString());
            values.put("updated_at", System.currentTimeMillis());
            // With CONFLICT_REPLACE, a row this insert conflicts with is replaced instead of
            // causing an error. Saving the same session again overwrites its manifest and
            // refreshes updated_at, which moves it to the front of recentSessions.
            helper.getWritableDatabase().insertWithOnConflict(
                    "import_sessions", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to persist the import session", error);
        } finally {
            helper.close();
        }
    }

    public synchronized ImportSession loadSession(String sessionId) throws IOException {
        try (Cursor cursor = helper.getReadableDatabase().query(
                "import_sessions", new String[]{"manifest_json"},
                "session_id=?", new String[]{sessionId}, null, null, null)) {
            // An unknown id gives null rather than an exception; only unreadable JSON or a
            // database error throws.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The whole manifest is rebuilt from the single stored JSON column, so the session
            // holds only what toJson wrote at the last save.
            return ImportSession.fromJson(new JSONObject(cursor.getString(0)));
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to read the import session", error);
        } finally {
            helper.close();
        }
    }

    public List<ImportSession> recentSessions() throws IOException {
        return recentSessions(DEFAULT_RECENT_LIMIT);
    }

    /**
     * Most-recent sessions first; the limit is clamped to between 1 and 50.
     */
    public synchronized List<ImportSession> recentSessions(int limit) throws IOException {
        // Example: a limit of 0 becomes 1, 200 becomes 50, and the default 20 passes through
        // unchanged.
        int bounded = Math.max(1, Math.min(50, limit));
        List<ImportSession> sessions = new ArrayList<>();
        // Ordering by session_id after updated_at keeps rows saved in the same millisecond in a
        // stable order. The clamped count is passed as the SQL LIMIT string.
        try (Cursor cursor = helper.getReadableDatabase().query(
                "import_sessions", new String[]{"manifest_json"}, null, null,
                null, null, "updated_at DESC, session_id ASC", String.valueOf(bounded))) {
            while (cursor.moveToNext()) {
                sessions.add(ImportSession.fromJson(
                        new JSONObject(cursor.getString(0))));
            }
            // The caller gets a read-only list, which is empty when no sessions are stored.
            return Collections.unmodifiableList(sessions);
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to list recent import sessions", error);
        } finally {
            helper.close();
        }
    }

    /**
     * Returns the source URIs of sessions that have not completed yet.
     */
    public synchronized Set<String> pendingSourceUris() throws IOException {
        Set<String> uris = new HashSet<>();
        try (Cursor cursor = helper.getReadableDatabase().query(
                "import_sessions", new String[]{"manifest_json"}, null, null,
                null, null, null)) {
            while (cursor.moveToNext()) {
                ImportSession session = ImportSession.fromJson(
                        new JSONObject(cursor.getString(0)));
                // Sessions without a source URI are skipped, and every phase except COMPLETED
                // counts as pending. The set collapses duplicates when several sessions share one
                // URI.
                if (session.getSourceUri() != null
                        && session.getPhase() != ImportSession.Phase.COMPLETED) {
                    uris.add(session.getSourceUri());
                }
            }
            return Collections.unmodifiableSet(uris);
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to inspect pending import sources", error);
        } finally {
            helper.close();
        }
    }

    /** Resolves a session id or a commit work id to its session id. */
    public synchronized String sessionIdForWorkId(String workId) throws IOException {
        try (Cursor cursor = helper.getReadableDatabase().query(
                "import_sessions", new String[]{"manifest_json"}, null, null,
                null, null, null)) {
            while (cursor.moveToNext()) {
                ImportSession session = ImportSession.fromJson(
                        new JSONObject(cursor.getString(0)));
                // A row matches either on its own session id or on its recorded commit work id.
                // The first match in table order wins, so the scan stops there.
                if (session.getSessionId().equals(workId)
                        || workId.equals(session.getCommitWorkId())) {
                    return session.getSessionId();
                }
            }
            // Null means no stored session carries this id in either role.
            return null;
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to locate an import job", error);
        } finally {
            helper.close();
        }
    }

    /**
     * Reports live in their own table under the session id. They use the same replace-on-conflict
     * and timestamp handling as save, so each session keeps one report and a later save overwrites
     * it.
     */
    public synchronized void saveReport(ImportReport report) throws IOException {
        try {
            ContentValues values = new ContentValues();
            values.put("session_id", report.getSessionId());
            values.put("report_json", report.toJson().toString());
            values.put("updated_at", System.currentTimeMillis());
            helper.getWritableDatabase().insertWithOnConflict(
                    "import_reports", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to persist the import report", error);
        } finally {
            helper.close();
        }
    }

    /**
     * Mirrors loadSession: null when no report was saved for the id, IOException when the stored
     * JSON cannot be parsed.
     */
    public synchronized ImportReport loadReport(String sessionId) throws IOException {
        try (Cursor cursor = helper.getReadableDatabase().query(
                "import_reports", new String[]{"report_json"},
                "session_id=?", new String[]{sessionId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return ImportReport.fromJson(new JSONObject(cursor.getString(0)));
        } catch (JSONException | RuntimeException error) {
            throw new IOException("Unable to read the import report", error);
        } finally {
            helper.close();
        }
    }
}
