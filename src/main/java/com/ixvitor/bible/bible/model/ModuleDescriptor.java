/*
 * Immutable description of an installed module: id, abbreviation, type, original file name,
 * SHA-256 of the source, free-form metadata and an active flag. Every reference argument is
 * required, and a null throws NullPointerException at construction.
 */
package com.ixvitor.bible.bible.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ModuleDescriptor {
    private final String id;
    private final String abbreviation;
    private final ModuleType type;
    private final String originalFilename;
    private final String sourceSha256;
    private final Map<String, String> metadata;
    private final boolean active;

    public ModuleDescriptor(
            String id,
            String abbreviation,
            ModuleType type,
            String originalFilename,
            String sourceSha256,
            Map<String, String> metadata,
            boolean active
    ) {
        this.id = Objects.requireNonNull(id);
        this.abbreviation = Objects.requireNonNull(abbreviation);
        this.type = Objects.requireNonNull(type);
        this.originalFilename = Objects.requireNonNull(originalFilename);
        this.sourceSha256 = Objects.requireNonNull(sourceSha256);
        // Copies the metadata into a LinkedHashMap, which keeps key order and isolates this object
        // from later changes to the caller's map, then wraps the copy read-only. getMetadata hands
        // out that view, so callers cannot modify it.
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(metadata)));
        this.active = active;
    }

    public String getAbbreviation() { return abbreviation; }
    public String getId() { return id; }
    public Map<String, String> getMetadata() { return metadata; }
    public String getOriginalFilename() { return originalFilename; }
    public String getSourceSha256() { return sourceSha256; }
    public ModuleType getType() { return type; }
    public boolean isActive() { return active; }
}
