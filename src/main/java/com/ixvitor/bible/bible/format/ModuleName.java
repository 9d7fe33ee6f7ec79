/*
 * Parses a module filename into an abbreviation and a content type by its exact suffix, and
 * separately derives a human-readable title from any filename. parse is strict and throws on
 * paths, blank abbreviations and unknown or case-mismatched suffixes, while displayName never
 * throws and matches suffixes in any letter case. Instances are immutable values compared by
 * abbreviation and type.
 */
package com.ixvitor.bible.bible.format;

import com.ixvitor.bible.bible.model.ModuleType;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Maps a MyBible module filename to the immutable abbreviation and content
 * type declared by its filename convention.
 */
public final class ModuleName {
    /**
     * Compound suffixes come before the bare .sqlite3 and .sqlite, so a commentary filename loses
     * its whole compound suffix rather than only the final extension.
     */
    private static final String[] DISPLAY_SUFFIXES = {
            ".commentaries.sqlite3", ".dictionary.sqlite3", ".crossreferences.sqlite3",
            ".subheadings.sqlite3", ".plan.sqlite3", ".devotions.sqlite3",
            ".sqlite3", ".sqlite"
    };
    /**
     * Matches a trailing sqlite or sqlite3 together with any dots, underscores, spaces or hyphens
     * before it, or a trailing standalone sql lite; for example "My Bible - SQLite3" loses " -
     * SQLite3".
     */
    private static final Pattern SQLITE_LABEL = Pattern.compile("(?i)(?:[._\\s-]*sqlite(?:3)?|\\bsql\\s*lite\\b)$");
    private final String abbreviation;
    private final ModuleType type;

    private ModuleName(String abbreviation, ModuleType type) {
        this.abbreviation = abbreviation;
        this.type = type;
    }

    /** Parses only an opaque filename; callers must not supply filesystem paths. */
    public static ModuleName parse(String filename) {
        Objects.requireNonNull(filename, "filename");
        if (filename.isEmpty() || filename.indexOf('/') >= 0 || filename.indexOf('\\') >= 0
                || filename.equals(".") || filename.equals("..")) {
            throw new IllegalArgumentException("Expected a module filename, not a path");
        }
        // This array and the types array are parallel and must stay aligned by index; matching is
        // case-sensitive, so "KJV.sqlite3" is rejected as unsupported.
        String[] suffixes = {
                ".commentaries.SQLite3",
                ".dictionary.SQLite3",
                ".crossreferences.SQLite3",
                ".subheadings.SQLite3",
                ".plan.SQLite3",
                ".devotions.SQLite3",
                ".SQLite3"
        };
        ModuleType[] types = {
                ModuleType.COMMENTARY,
                ModuleType.DICTIONARY,
                ModuleType.CROSS_REFERENCES,
                ModuleType.SUBHEADINGS,
                ModuleType.READING_PLAN,
                ModuleType.DEVOTIONS,
                ModuleType.BIBLE
        };
        // The bare .SQLite3 suffix is tried last because every other suffix also ends with it;
        // "KJV.commentaries.SQLite3" thus yields COMMENTARY with abbreviation KJV, not BIBLE with
        // KJV.commentaries.
        for (int i = 0; i < suffixes.length; i++) {
            if (filename.endsWith(suffixes[i])) {
                String abbreviation = filename.substring(0, filename.length() - suffixes[i].length());
                // A name such as " .SQLite3" leaves only whitespace and is rejected.
                if (abbreviation.isEmpty() || abbreviation.trim().isEmpty()) {
                    throw new IllegalArgumentException("Module abbreviation is empty");
                }
                return new ModuleName(abbreviation, types[i]);
            }
        }
        throw new IllegalArgumentException("Unsupported MyBible module filename: " + filename);
    }

    /**
     * Returns only the user-facing title from a module filename, preserving
     * internal spaces while removing every case variant of the compound SQLite
     * suffixes and trailing separators.
     */
    public static String displayName(String filename) {
        if (filename == null) return "";
        String label = filename.trim();
        // Only the comparison is lower-cased; the returned label keeps its original letter case.
        String lower = label.toLowerCase(Locale.ROOT);
        for (String suffix : DISPLAY_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                label = label.substring(0, label.length() - suffix.length()).trim();
                // A recognised suffix skips the regex below but still drops trailing separators.
                while (label.endsWith(".") || label.endsWith("_")) {
                    label = label.substring(0, label.length() - 1).trim();
                }
                return label;
            }
        }
        label = SQLITE_LABEL.matcher(label).replaceFirst("").trim();
        // Repeats so that a run such as "Name._" reduces to "Name".
        while (label.endsWith(".") || label.endsWith("_")) {
            label = label.substring(0, label.length() - 1).trim();
        }
        return label;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public ModuleType getType() {
        return type;
    }

    /**
     * equals and hashCode use the same two fields, so instances behave consistently as hash keys.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ModuleName && abbreviation.equals(((ModuleName) other).abbreviation)
                && type == ((ModuleName) other).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(abbreviation, type);
    }
}
