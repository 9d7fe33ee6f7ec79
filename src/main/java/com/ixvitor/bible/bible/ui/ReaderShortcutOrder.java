/*
 * Keeps two ordered lists of reader shortcut keys, pinned and other, built from two saved
 * comma-separated strings and written back as the same format. If nothing pinned is saved, DEFAULT
 * is used; unknown or repeated keys are dropped, and any known key missing from both lists is
 * appended to other, so each known key appears exactly once.
 */
package com.ixvitor.bible.bible.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pinned and other reader shortcuts, each kept in its saved order. */
final class ReaderShortcutOrder {
    private static final String DEFAULT = "parallel,search,appearance";
    private static final List<String> KNOWN =
            Arrays.asList("parallel", "compare", "search", "appearance", "introduction", "focus");

    private final ArrayList<String> pinned = new ArrayList<>();
    private final ArrayList<String> other = new ArrayList<>();

    ReaderShortcutOrder(String savedPinned, String savedOther) {
        for (String key : parse(savedPinned == null ? DEFAULT : savedPinned)) pinned.add(key);
        for (String key : parse(savedOther)) if (!pinned.contains(key)) other.add(key);
        for (String key : KNOWN) if (!pinned.contains(key) && !other.contains(key)) other.add(key);
    }

    List<String> pinned() { return Collections.unmodifiableList(new ArrayList<>(pinned)); }
    List<String> other() { return Collections.unmodifiableList(new ArrayList<>(other)); }
    String savedPinned() { return String.join(",", pinned); }
    String savedOther() { return String.join(",", other); }

    /**
     * Returns true only if the saved strings changed, so moving a key to where it already sits
     * returns false.
     */
    boolean move(String key, boolean toPinned, int targetIndex) {
        if (!KNOWN.contains(key)) return false;
        String before = savedPinned() + ";" + savedOther();
        ArrayList<String> source = pinned.contains(key) ? pinned : other;
        ArrayList<String> target = toPinned ? pinned : other;
        int oldIndex = source.indexOf(key);
        if (oldIndex < 0) return false;
        // Moving forward within the same list shifts the target left once the key is removed.
        int insertAt = source == target && oldIndex < targetIndex ? targetIndex - 1 : targetIndex;
        source.remove(key);
        // Out-of-range indexes are clamped: negative goes to the front, too large to the end.
        target.add(Math.max(0, Math.min(insertAt, target.size())), key);
        return !before.equals(savedPinned() + ";" + savedOther());
    }

    private static List<String> parse(String saved) {
        ArrayList<String> keys = new ArrayList<>();
        if (saved == null) return keys;
        for (String raw : saved.split(",")) {
            String key = raw.trim();
            if (KNOWN.contains(key) && !keys.contains(key)) keys.add(key);
        }
        return keys;
    }
}
