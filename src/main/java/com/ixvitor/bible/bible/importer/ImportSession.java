/*
 * Mutable, persisted record of one import: its source URI, current phase, the latest commit job,
 * whether committing has begun, and the staged items found during preparation. ImportJobController
 * loads it from the store, changes it through the package-private setters and saves it back.
 * toJson and fromJson define the stored form. Items are immutable, so updating one means building
 * a copy, for example with withPublished, and putting it back with setItem.
 */
package com.ixvitor.bible.bible.importer;

import com.ixvitor.bible.bible.model.ModuleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImportSession {
    /**
     * As the controller uses them: QUEUED until preparation starts, PREPARING and COMMITTING while
     * a worker runs, PREPARED when ready to commit, and the last four as outcomes. Names are
     * stored as text, so renaming one breaks loading of saved sessions.
     */
    public enum Phase { QUEUED, PREPARING, PREPARED, COMMITTING, COMPLETED, PARTIAL, FAILED, CANCELLED }

    private final String sessionId;
    private String sourceUri;
    private Phase phase;
    private String failure;
    /**
     * ID of the most recent commit job. commitWorkActive tells whether that job is still
     * considered queued or running, and setCommitWork always sets the two together.
     */
    private String commitWorkId;
    private boolean commitWorkActive;
    /**
     * True once committing has begun; it lets a FAILED or CANCELLED session retry commit instead
     * of preparing again.
     */
    private boolean commitStarted;
    private String warning;
    private final List<Item> items = new ArrayList<>();

    /** Creates an import session in the given phase. */
    ImportSession(String sessionId, String sourceUri, Phase phase) {
        this.sessionId = sessionId;
        this.sourceUri = sourceUri;
        this.phase = phase;
    }

    // Creates a new session in the queued phase.
    public ImportSession(String sessionId, String sourceUri) {
        this(sessionId, sourceUri, Phase.QUEUED);
    }

    public String getSessionId() { return sessionId; }
    public String getSourceUri() { return sourceUri; }
    public Phase getPhase() { return phase; }
    public String getCommitWorkId() { return commitWorkId; }
    public boolean isCommitWorkActive() { return commitWorkActive; }
    /**
     * Returns a snapshot, so changes go through add, setItem or clearItems, and iterating the
     * result is unaffected by them.
     */
    public List<Item> getItems() { return Collections.unmodifiableList(new ArrayList<>(items)); }
    public String getFailure() { return failure; }
    public boolean isCommitStarted() { return commitStarted; }
    public String getWarning() { return warning; }
    void setSourceUri(String sourceUri) { this.sourceUri = sourceUri; }
    void setPhase(Phase phase) { this.phase = phase; }
    void setCommitWork(String workId, boolean active) { this.commitWorkId = workId; this.commitWorkActive = active; }
    void setCommitStarted(boolean commitStarted) { this.commitStarted = commitStarted; }
    void setWarning(String warning) { this.warning = warning; }
    void setFailure(String failure) { this.failure = failure; }
    void add(Item item) { items.add(item); }
    /**
     * index must be an existing position, or List.set throws IndexOutOfBoundsException.
     */
    void setItem(int index, Item item) { items.set(index, item); }
    void clearItems() { items.clear(); }

    /**
     * A null failure, commitWorkId or warning is omitted. The booleans and the item array are
     * always written, so commitStarted is present in anything this method saves.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", sessionId);
        json.put("source", sourceUri);
        json.put("phase", phase.name());
        if (failure != null) json.put("failure", failure);
        if (commitWorkId != null) json.put("commitWorkId", commitWorkId);
        json.put("commitWorkActive", commitWorkActive);
        json.put("commitStarted", commitStarted);
        if (warning != null) json.put("warning", warning);
        JSONArray serialized = new JSONArray();
        for (Item item : items) serialized.put(item.toJson());
        json.put("items", serialized);
        return json;
    }

    static ImportSession fromJson(JSONObject json) throws JSONException {
        // id and phase are required; an unknown phase name throws IllegalArgumentException.
        ImportSession session = new ImportSession(json.getString("id"), json.optString("source", null),
                Phase.valueOf(json.getString("phase")));
        session.failure = json.optString("failure", null);
        session.commitWorkId = json.optString("commitWorkId", null);
        session.commitWorkActive = json.optBoolean("commitWorkActive");
        // Without a stored flag, the commit counts as started in the committing or partial phase.
        session.commitStarted = json.has("commitStarted") ? json.optBoolean("commitStarted")
                : session.phase == Phase.COMMITTING || session.phase == Phase.PARTIAL;
        session.warning = json.optString("warning", null);
        // A record without an items array loads with an empty item list.
        JSONArray serialized = json.optJSONArray("items");
        if (serialized != null) {
            for (int index = 0; index < serialized.length(); index++) {
                session.items.add(Item.fromJson(serialized.getJSONObject(index)));
            }
        }
        return session;
    }

    /**
     * Immutable description of one staged entry, with its digest, size, support flags and
     * metadata; published and reason change only through withPublished.
     */
    public static final class Item {
        private final String stageName;
        private final String displayName;
        private final String moduleId;
        private final String sha256;
        private final ModuleType type;
        private final long bytes;
        private final boolean supported;
        private final boolean dependencyOnly;
        private final boolean published;
        private final String reason;
        private final String originalPath;
        private final String quarantineFileName;
        private final Map<String, String> metadata;

        /**
         * Leaves the source path and quarantine file unset.
         */
        Item(String stageName, String displayName, String moduleId, String sha256, ModuleType type,
             long bytes, boolean supported, boolean dependencyOnly, boolean published,
             String reason, Map<String, String> metadata) {
            this(stageName, displayName, moduleId, sha256, type, bytes, supported, dependencyOnly,
                    published, reason, metadata, null, null);
        }

        Item(String stageName, String displayName, String moduleId, String sha256, ModuleType type,
             long bytes, boolean supported, boolean dependencyOnly, boolean published,
             String reason, Map<String, String> metadata, String originalPath, String quarantineFileName) {
            this.stageName = stageName;
            this.displayName = displayName;
            this.moduleId = moduleId;
            this.sha256 = sha256;
            this.type = type;
            this.bytes = bytes;
            this.supported = supported;
            this.dependencyOnly = dependencyOnly;
            this.published = published;
            this.reason = reason;
            this.originalPath = originalPath;
            this.quarantineFileName = quarantineFileName;
            // Copying into a LinkedHashMap keeps insertion order through the JSON round trip, and
            // the map is wrapped read-only; null metadata throws NullPointerException.
            this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
        }

        public String getStageName() { return stageName; }
        public String getDisplayName() { return displayName; }
        public String getModuleId() { return moduleId; }
        public String getSha256() { return sha256; }
        public ModuleType getType() { return type; }
        public long getBytes() { return bytes; }
        public boolean isSupported() { return supported; }
        public boolean isDependencyOnly() { return dependencyOnly; }
        public boolean isPublished() { return published; }
        public String getReason() { return reason; }
        public String getOriginalPath() { return originalPath; }
        public String getQuarantineFileName() { return quarantineFileName; }
        public Map<String, String> getMetadata() { return metadata; }
        /**
         * Every other field is carried over unchanged, including the metadata, source path and
         * quarantine file.
         */
        Item withPublished(boolean published, String reason) {
            return new Item(stageName, displayName, moduleId, sha256, type, bytes, supported,
                    dependencyOnly, published, reason, metadata, originalPath, quarantineFileName);
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("stage", stageName);
            json.put("name", displayName);
            json.put("moduleId", moduleId);
            json.put("sha256", sha256);
            // A null type is written as JSONObject.NULL, so the key stays present; fromJson maps
            // it back to null.
            json.put("type", type == null ? JSONObject.NULL : type.name());
            json.put("bytes", bytes);
            json.put("supported", supported);
            json.put("dependency", dependencyOnly);
            json.put("published", published);
            if (reason != null) json.put("reason", reason);
            if (originalPath != null) json.put("sourcePath", originalPath);
            if (quarantineFileName != null) json.put("quarantineFile", quarantineFileName);
            JSONObject values = new JSONObject();
            // Values are written as strings, matching the getString reads in fromJson.
            for (Map.Entry<String, String> entry : metadata.entrySet()) values.put(entry.getKey(), entry.getValue());
            json.put("metadata", values);
            return json;
        }

        static Item fromJson(JSONObject json) throws JSONException {
            JSONObject values = json.optJSONObject("metadata");
            Map<String, String> metadata = new LinkedHashMap<>();
            if (values != null) {
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    metadata.put(key, values.getString(key));
                }
            }
            // isNull is true both for a missing key and for an explicit null, so either gives a
            // null type; an unknown name throws IllegalArgumentException.
            String type = json.isNull("type") ? null : json.getString("type");
            // Missing optional fields load as null, 0 or false.
            return new Item(json.optString("stage", null), json.optString("name", null),
                    json.optString("moduleId", null), json.optString("sha256", null),
                    type == null ? null : ModuleType.valueOf(type), json.optLong("bytes"),
                    json.optBoolean("supported"), json.optBoolean("dependency"), json.optBoolean("published"),
                    json.optString("reason", null), metadata,
                    json.optString("sourcePath", null), json.optString("quarantineFile", null));
        }
    }
}
