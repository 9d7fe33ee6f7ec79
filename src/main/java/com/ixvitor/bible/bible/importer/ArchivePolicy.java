/*
 * Validates archive entries one at a time before extraction and tracks per-archive totals. The
 * static inspect methods check one entry's path, size and compression ratio and return an Entry
 * carrying display and canonical names; an instance then accepts each Entry, rejecting duplicates
 * and entries whose declared size exceeds the remaining budget, while recordBytes counts bytes
 * actually written. An instance holds the state of one archive, so each archive needs a fresh
 * instance. Limit violations from inspect and the byte budget throw LimitExceededException; other
 * rejections throw plain IllegalArgumentException.
 */
package com.ixvitor.bible.bible.importer;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Strict shared safety limits for every module acquisition format. */
public final class ArchivePolicy {
    /** Default budget for the total expanded size of an archive. */
    public static final long MAX_ARCHIVE_BYTES = 8_589_934_592L;
    public static final long MAX_ZIP_BYTES = 2_147_483_648L;
    public static final long MAX_MODULE_BYTES = 2_147_483_648L;
    public static final int MAX_ENTRIES = 10_000;

    /** Maximum expansion ratio accepted for ordinary archive entries. */
    public static final long MAX_RATIO = 200L;

    /**
     * Maximum expansion ratio accepted for module databases (`.sqlite3`,
     * `.sqlite`, `.db`) and entries under `modules/`.
     */
    public static final long MAX_DATABASE_RATIO = 1_000L;
    /**
     * Copy loops recheck free space after about every 8 MiB written rather than on every block.
     */
    static final long STORAGE_CHECK_INTERVAL_BYTES = 8L << 20;
    /**
     * Free space, 64 MiB, that must remain beyond the bytes about to be written.
     */
    public static final long STORAGE_RESERVE_BYTES = 64L << 20;
    public static final long MAX_NOTE_BYTES = 8L << 20;

    /**
     * Extends IllegalArgumentException, so a handler for that type also catches limit failures,
     * while callers can catch this subtype alone.
     */
    public static final class LimitExceededException extends IllegalArgumentException {
        public LimitExceededException(String message) {
            super(message);
        }
    }

    /**
     * Canonical names accepted so far; used both to detect duplicates and to cap the entry count.
     */
    private final Set<String> names = new HashSet<>();
    private final long maxArchiveBytes;
    /**
     * Running total from recordBytes; it never exceeds maxArchiveBytes.
     */
    private long actualBytes;

    /**
     * Allows a smaller expanded-size budget, from 1 byte up to MAX_ARCHIVE_BYTES inclusive.
     */
    ArchivePolicy(long maxArchiveBytes) {
        if (maxArchiveBytes < 1L || maxArchiveBytes > MAX_ARCHIVE_BYTES) {
            throw new IllegalArgumentException("Invalid expanded archive test budget");
        }
        this.maxArchiveBytes = maxArchiveBytes;
    }

    public ArchivePolicy() {
         this(MAX_ARCHIVE_BYTES);
    }

    public static Entry inspect(String name, long size, long compressed,
            boolean symbolicLink, int totalEntries) {
        return inspect(name, size, compressed, symbolicLink, totalEntries, false);
    }

    /** Uses the looser database ratio for module databases and the modules directory. */
    static Entry inspectModuleArchiveEntry(String name, long size,
            long compressed, boolean symbolicLink, int totalEntries) {
        return inspect(name, size, compressed, symbolicLink, totalEntries,
                isModuleDatabaseOrDirectory(name));
    }

    /**
     * Case-insensitive, so "Modules/x.txt" and "KJV.SQLite3" both qualify for the looser database
     * ratio.
     */
    static boolean isModuleDatabaseOrDirectory(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("modules/") || lower.endsWith(".sqlite3")
                || lower.endsWith(".sqlite") || lower.endsWith(".db");
    }

    private static Entry inspect(String name, long size, long compressed,
            boolean symbolicLink, int totalEntries, boolean moduleDatabase) {
        // Backslashes are rejected outright so a backslash separator cannot hide a .. segment from
        // the split on / below.
        if (name == null || name.isEmpty() || name.indexOf('\0') >= 0 || name.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Archive entry has an invalid path");
        }
        // Catches both a leading slash and drive-letter forms such as C:.
        if (name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
            throw new IllegalArgumentException("Archive entry uses an absolute path");
        }
        if (symbolicLink) throw new IllegalArgumentException("Symbolic links are not supported");
        if (totalEntries < 1 || totalEntries > MAX_ENTRIES) {
            throw new LimitExceededException("Archive has too many entries");
        }
        if (size < 0 || compressed < 0) {
            throw new IllegalArgumentException("Archive entry has an unknown size");
        }
        if (size > MAX_MODULE_BYTES) {
            throw new LimitExceededException("Archive entry exceeds the module size limit");
        }
        // Rejects this case before the ratio check, which would otherwise treat the zero
        // compressed size as one byte.
        if (size > 0 && compressed == 0L) {
            throw new LimitExceededException("Archive entry has no compressed data");
        }
        if (exceedsRatio(size, compressed, moduleDatabase)) {
            throw new LimitExceededException("Archive entry exceeds the compression ratio limit");
        }
        // The -1 limit keeps trailing empty segments, so a name ending in / has an empty leaf and
        // is rejected; empty middle segments such as a//b pass.
        String[] parts = name.split("/", -1);
        String leaf = parts[parts.length - 1];
        if (leaf.isEmpty() || leaf.equals(".") || leaf.equals("..")) {
            throw new IllegalArgumentException("Archive entry has no safe filename");
        }
        for (String part : parts) {
            if (part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("Archive entry traverses outside its root");
            }
        }
        // NFC gives the name shown to users; NFKC plus lower-casing gives the duplicate key, so
        // "KJV.db", "kjv.DB" and a fullwidth spelling all collide in accept.
        String display = Normalizer.normalize(leaf, Normalizer.Form.NFC);
        String canonical = Normalizer.normalize(display, Normalizer.Form.NFKC)
                .toLowerCase(java.util.Locale.ROOT);
        return new Entry(display, canonical, size);
    }

    /**
     * Compares uncompressed over compressed with the limit by division, so nothing can overflow.
     * With the limit 200: 200 over 1 gives 200 with no remainder and passes; 401 over 2 gives 200
     * with remainder 1, a ratio above 200, and fails; 201 over 1 fails. A zero compressed size is
     * treated as 1 to avoid dividing by zero.
     */
    static boolean exceedsRatio(long uncompressedSize, long compressedSize,
                boolean moduleDatabase) {
        if (uncompressedSize <= 0L) return false;
        long limit = moduleDatabase ? MAX_DATABASE_RATIO : MAX_RATIO;
        long divisor = Math.max(1L, compressedSize);
        long whole = uncompressedSize / divisor;
        return whole > limit || (whole == limit && uncompressedSize % divisor != 0L);
    }

    /**
     * Keeps STORAGE_RESERVE_BYTES free: with 100 MiB free, a 40 MiB requirement fails because only
     * 36 MiB remain after the 64 MiB reserve; a negative requirement counts as zero.
     */
    static boolean hasRoomFor(long freeBytes, long requiredBytes) {
        return freeBytes - STORAGE_RESERVE_BYTES >= Math.max(0L, requiredBytes);
    }

    /**
     * Call once per inspected entry; it checks the declared size against the budget left but does
     * not consume it, which happens only in recordBytes as data is written.
     */
    public void accept(Entry entry) {
        if (names.size() >= MAX_ENTRIES) {
            throw new IllegalArgumentException("Archive has too many entries");
        }
        if (!names.add(entry.canonicalName)) {
            throw new IllegalArgumentException("Archive contains duplicate normalized filenames");
        }
        // Written as a subtraction so the comparison cannot overflow; since actualBytes never
        // exceeds the budget, the difference is never negative.
        if (entry.uncompressedBytes > maxArchiveBytes - actualBytes) {
            throw new LimitExceededException("Archive exceeds the expanded size limit");
        }
    }

    public void recordBytes(long byteCount) {
        // Rejects negative counts and any count that would push the total past the budget; the
        // total stays unchanged when this throws.
        if (byteCount < 0 || byteCount > maxArchiveBytes - actualBytes) {
            throw new LimitExceededException("Archive exceeds the expanded size limit");
        }
        actualBytes += byteCount;
    }

    public long actualBytes() {
        return actualBytes;
    }

    /**
     * Immutable result of a passed inspect; the canonical name is read only by accept.
     */
    public static final class Entry {
        private final String displayName;
        private final String canonicalName;
        private final long uncompressedBytes;

        private Entry(String displayName, String canonicalName, long uncompressedBytes) {
            this.displayName = displayName;
            this.canonicalName = canonicalName;
            this.uncompressedBytes = uncompressedBytes;
        }

        public String displayName() {
            return displayName;
        }

        public long uncompressedBytes() {
            return uncompressedBytes;
        }
    }
}
