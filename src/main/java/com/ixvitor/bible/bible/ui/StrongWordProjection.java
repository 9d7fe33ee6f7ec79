/*
 * Pure text helpers for word lookup. One finds the word around a character offset, using a broad
 * notion of word characters. One turns a character range into a span of display-word indices,
 * given each display word's starting offset. One picks the original-language term to show from a
 * dictionary entry.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.bible.model.DictionaryEntry;

import java.util.List;

final class StrongWordProjection {
    private StrongWordProjection() {}

    static int[] wordBoundsAt(String text, int offset) {
        if (text == null || text.isEmpty()) return new int[]{-1, -1};
        // Clamps the offset into [0, length]; the scan then extends left and right over word
        // characters.
        int index = Math.max(0, Math.min(offset, text.length()));
        int start = index;
        while (start > 0 && isWordCharacter(text.charAt(start - 1))) start--;
        while (index < text.length() && isWordCharacter(text.charAt(index))) index++;
        // Example: "Jean's book" at offset 2 gives [0, 6]. An offset between two spaces gives [-1,
        // -1].
        return index > start ? new int[]{start, index} : new int[]{-1, -1};
    }

    /** Rendered display-word positions associated with one touched read-text word. */
    static int[] displayWordBounds(List<Integer> ownerStarts, int start, int end) {
        if (ownerStarts == null || start < 0 || end <= start) return null;
        int displayStart = -1;
        int displayEnd = -1;
        for (int display = 0; display < ownerStarts.size(); display++) {
            int textOffset = ownerStarts.get(display);
            // Only display words whose start offset lies in [start, end) count. The result runs
            // from the first match to one past the last match, so any non-matching indices in
            // between are included.
            if (textOffset < start || textOffset >= end) continue;
            if (displayStart < 0) displayStart = display;
            displayEnd = display + 1;
        }
        return displayStart < 0 ? null : new int[]{displayStart, displayEnd};
    }

    /** Original-language term projected by the loaded dictionary entry. */
    static String originalTerm(DictionaryEntry entry) {
        if (entry == null) return "";
        String lexeme = trim(entry.getLexeme());
        // Prefers the lexeme and falls back to the transliteration; returns "" when both are null
        // or blank.
        return lexeme.isEmpty() ? trim(entry.getTransliteration()) : lexeme;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Counts combining marks, apostrophes and hyphens as word characters, so accented, contracted
     * and hyphenated words stay whole.
     */
    private static boolean isWordCharacter(char value) {
        int type = Character.getType(value);
        return Character.isLetterOrDigit(value)
                || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK
                || value == '\''
                || value == '\u2019'
                || value == '-'
                || value == '\u2010'
                || value == '\u2011';
    }
}
