/*
 * Immutable search result tying a verse range to the verses it came from and to every module where
 * it matched. The constructor trims and deduplicates module ids, rejects a missing range or any
 * null verse, and requires at least one verse. It also stores a null excerpt as empty text.
 */
package com.ixvitor.bible.bible.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/** A search match with the modules it was found in and its source verses. */
public final class BibleSearchHit {
    private final String primaryModuleId;
    private final List<String> matchingModuleIds;
    private final VerseRange range;
    private final List<Verse> verses;
    private final String excerpt;

    public BibleSearchHit(String primaryModuleId, List<String> matchingModuleIds,
            VerseRange range, List<Verse> verses, String excerpt) {
        this.primaryModuleId = requireNonBlank(primaryModuleId, "primaryModuleId");
        // Insertion order is kept and duplicates are dropped. Blank or null ids are skipped, and
        // the primary id is appended last only if it was not already listed. For example, [" B ",
        // "A", "B"] with primary "A" gives [B, A].
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (matchingModuleIds != null) {
            for (String id : matchingModuleIds) {
                if (id != null && !id.trim().isEmpty()) ids.add(id.trim());
            }
        }
        ids.add(this.primaryModuleId);
        this.matchingModuleIds = Collections.unmodifiableList(new ArrayList<>(ids));
        this.range = Objects.requireNonNull(range, "range");
        this.verses = Collections.unmodifiableList(
                new ArrayList<>(Objects.requireNonNull(verses, "verses")));
        // The verse list is copied before this check, so later changes to the caller's list cannot
        // empty it.
        if (this.verses.isEmpty()) throw new IllegalArgumentException(
                "A search hit must carry its source verses");
        for (Verse verse : this.verses) Objects.requireNonNull(verse, "verse");
        this.excerpt = excerpt == null ? "" : excerpt;
    }

    public String getPrimaryModuleId() { return primaryModuleId; }
    public List<String> getMatchingModuleIds() { return matchingModuleIds; }
    public VerseRange getRange() { return range; }
    public List<Verse> getVerses() { return verses; }
    public String getExcerpt() { return excerpt; }

    /**
     * Returns the trimmed value, so the stored primary id never has surrounding spaces.
     */
    private static String requireNonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.trim().isEmpty()) throw new IllegalArgumentException(name + " must not be blank");
        return value.trim();
    }
}
