/*
 * Immutable outcome of one import session: an overall status, an optional message and a per-module
 * result list, with a JSON round trip for storage. The controller builds these reports for
 * cancellations and scheduling failures. getModulesToResume turns entries that did not complete
 * back into module IDs to retry.
 */
package com.ixvitor.bible.bible.importer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImportReport {
    private final String sessionId;
    private final Status status;
    private final List<EntryResult> entries;
    private final String message;

    public ImportReport(String sessionId, Status status, List<EntryResult> entries, String message) {
        this.sessionId = sessionId;
        this.status = status;
        // The list is copied, so later changes to the caller's list never reach the report; a null
        // list throws NullPointerException.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.message = message;
    }

    public String getSessionId() { return sessionId; }
    public Status getStatus() { return status; }
    public List<EntryResult> getEntries() { return entries; }
    public String getMessage() { return message; }

    /** Module IDs of entries that did not complete. */
    public List<String> getModulesToResume() {
        List<String> modules = new ArrayList<>();
        for (EntryResult entry : entries) {
            // Entries without a module ID are skipped even when incomplete; for example, (A,
            // done), (B, not done) and (no ID, not done) give [B].
            if (entry.moduleId != null && !entry.completed) modules.add(entry.moduleId);
        }
        return Collections.unmodifiableList(modules);
    }

    /** This importer does not handle notes, so there are none to resume. */
    public List<String> getNotesToResume() { return Collections.emptyList(); }

    /**
     * Null optional fields are left out. moduleId is always put, and org.json drops a key whose
     * value is null, so fromJson reads it back as null. originalPath is stored as sourcePath and
     * quarantineFileName as quarantineFile.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("session", sessionId);
        json.put("status", status.name());
        if (message != null) json.put("message", message);
        JSONArray serialized = new JSONArray();
        for (EntryResult entry : entries) {
            JSONObject item = new JSONObject();
            item.put("name", entry.name);
            item.put("moduleId", entry.moduleId);
            item.put("status", entry.status);
            item.put("completed", entry.completed);
            if (entry.reason != null) item.put("reason", entry.reason);
            if (entry.originalPath != null) item.put("sourcePath", entry.originalPath);
            if (entry.quarantineFileName != null) item.put("quarantineFile", entry.quarantineFileName);
            serialized.put(item);
        }
        json.put("entries", serialized);
        return json;
    }

    /**
     * session, status and entries are required and throw JSONException when absent; an unknown
     * status name throws IllegalArgumentException. Missing entry fields default to an empty name,
     * a FAILED status and not completed.
     */
    static ImportReport fromJson(JSONObject json) throws JSONException {
        List<EntryResult> entries = new ArrayList<>();
        JSONArray array = json.getJSONArray("entries");
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            entries.add(new EntryResult(item.optString("name", ""), item.optString("moduleId", null),
                    item.optString("status", "FAILED"), item.optBoolean("completed"),
                    item.optString("reason", null), item.optString("sourcePath", null),
                    item.optString("quarantineFile", null)));
        }
        return new ImportReport(json.getString("session"), Status.valueOf(json.getString("status")), entries,
                json.optString("message", null));
    }

    public enum Status { COMPLETED, PARTIAL, FAILED, CANCELLED }

    /**
     * status here is free text such as CANCELLED, separate from the report-level Status enum.
     */
    public static final class EntryResult {
        private final String name;
        private final String moduleId;
        private final String status;
        private final boolean completed;
        private final String reason;
        private final String originalPath;
        private final String quarantineFileName;

        /**
         * Leaves the source path and quarantine file unset.
         */
        public EntryResult(String name, String moduleId, String status, boolean completed, String reason) {
            this(name, moduleId, status, completed, reason, null, null);
        }

        public EntryResult(String name, String moduleId, String status, boolean completed, String reason,
                           String originalPath, String quarantineFileName) {
            this.name = name;
            this.moduleId = moduleId;
            this.status = status;
            this.completed = completed;
            this.reason = reason;
            this.originalPath = originalPath;
            this.quarantineFileName = quarantineFileName;
        }

        public String getName() { return name; }
        public String getModuleId() { return moduleId; }
        public String getStatus() { return status; }
        public boolean isCompleted() { return completed; }
        public String getReason() { return reason; }
        public String getOriginalPath() { return originalPath; }
        public String getQuarantineFileName() { return quarantineFileName; }
    }
}
