/*
 * Computes word boundaries in UTF-16 text for native text selection. Letters, digits and combining
 * marks count as word characters, and an apostrophe or hyphen counts only when a word character
 * sits on both sides. wordBounds is the core step: selectionBounds uses it to widen an
 * anchor/focus range to a word near a touch, and coversAllWords uses it to walk the text word by
 * word. slice extracts the trimmed text of a range. All methods are static and keep no state.
 */
package com.ixvitor.bible.bible.ui;

/** Unicode-aware word geometry for Android's native text selection. */
public final class VerseWordSelection {
    private VerseWordSelection() {
    }

    /**
     * Returns the half-open char range {start, end} of the word at the offset, or null for empty
     * text or when the offset sits on neither a word character nor a joiner. Offsets are clamped
     * first, so offset 100 in "in the" becomes 5, the final 'e', and the result is {3, 6}.
     */
    public static int[] wordBounds(String text, int requestedOffset) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        int offset = Math.max(0, Math.min(text.length() - 1, requestedOffset));
        // If the clamped offset lands on the low half of a surrogate pair, step back to the high
        // half so codePointAt reads the whole supplementary code point.
        if (Character.isLowSurrogate(text.charAt(offset))
                && offset > 0 && Character.isHighSurrogate(text.charAt(offset - 1))) {
            offset--;
        }
        if (!isWordCharacter(text, offset) && !isInternalJoiner(text, offset)) {
            return null;
        }
        int start = offset;
        // Walks backward one code point at a time; offsetByCodePoints steps over a surrogate pair
        // as a unit.
        while (start > 0) {
            int previous = Character.offsetByCodePoints(text, start, -1);
            if (!isWordCharacter(text, previous) && !isInternalJoiner(text, previous)) {
                break;
            }
            start = previous;
        }
        // The end starts just past the code point at the offset, which is one or two chars wide.
        int end = offset + Character.charCount(text.codePointAt(offset));
        while (end < text.length()
                && (isWordCharacter(text, end) || isInternalJoiner(text, end))) {
            end += Character.charCount(text.codePointAt(end));
        }
        return new int[]{start, end};
    }

    /**
     * Keeps the anchor and extends the selection to the whole word at the requested
     * offset, searching for the nearest word when the offset is not inside one.
     */
    public static int[] selectionBounds(String text, int anchor, int focus, int requestedOffset) {
        // A negative offset requests no word, so the existing range is returned with its ends
        // ordered.
        if (requestedOffset < 0) {
            return new int[]{Math.min(anchor, focus), Math.max(anchor, focus)};
        }
        int[] hit = wordBounds(text, requestedOffset);
        if (hit == null && text != null && !text.isEmpty()) {
            // When the touch is between words, probe one char at a time toward the focus until a
            // word is found or the text ends. For "a  b" with focus 0 and offset 2, the probes are
            // 2, 1 and then 0, which returns {0, 1}.
            int direction = requestedOffset >= focus ? -1 : 1;
            int probe = Math.max(0, Math.min(text.length() - 1, requestedOffset));
            while (hit == null && probe >= 0 && probe < text.length()) {
                hit = wordBounds(text, probe);
                probe += direction;
            }
        }
        if (hit == null) {
            return new int[]{Math.min(anchor, focus), Math.max(anchor, focus)};
        }
        // Start is the smaller of the anchor and the word start, and end is the larger of the
        // focus and the word end, so anchor 0, focus 4 and word {6, 9} give {0, 9}.
        return new int[]{Math.min(anchor, hit[0]), Math.max(focus, hit[1])};
    }

    /**
     * True when the range starts at or before the first word and ends at or after the last, so
     * surrounding spaces and punctuation may be left out; empty or wordless text gives false.
     */
    public static boolean coversAllWords(String text, int selectionStart, int selectionEnd) {
        if (text == null || text.isEmpty()) return false;
        int first = -1;
        int last = -1;
        for (int cursor = 0; cursor < text.length();) {
            int[] word = wordBounds(text, cursor);
            if (word != null) {
                if (first < 0) first = word[0];
                last = word[1];
                // Jump to the word end; cursor + 1 guarantees progress.
                cursor = Math.max(cursor + 1, word[1]);
            } else {
                cursor += Character.charCount(text.codePointAt(cursor));
            }
        }
        return first >= 0 && selectionStart <= first && selectionEnd >= last;
    }

    /**
     * Returns the trimmed text between the two offsets, clamped to the string.
     */
    public static String slice(String text, int start, int end) {
        if (text == null || text.isEmpty()) return "";
        // The offsets may come in either order, and they are sorted and clamped to [0, length] so
        // substring cannot throw; slice("abc", 5, 1) yields "bc".
        int safeStart = Math.max(0, Math.min(text.length(), Math.min(start, end)));
        int safeEnd = Math.max(safeStart, Math.min(text.length(), Math.max(start, end)));
        return text.substring(safeStart, safeEnd).trim();
    }

    /**
     * The three Unicode mark categories are included so that combining accents stay inside the
     * word they modify.
     */
    private static boolean isWordCharacter(String text, int offset) {
        if (offset < 0 || offset >= text.length()) return false;
        int codePoint = text.codePointAt(offset);
        int type = Character.getType(codePoint);
        return Character.isLetterOrDigit(codePoint)
                || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    /**
     * An apostrophe, right single quotation mark, modifier letter apostrophe or hyphen joins only
     * with a word character directly before and after it, so "don't" is one word but a trailing
     * quote or leading hyphen is not.
     */
    private static boolean isInternalJoiner(String text, int offset) {
        if (offset < 0 || offset >= text.length()) return false;
        int codePoint = text.codePointAt(offset);
        if (codePoint != '\'' && codePoint != '\u2019'
                && codePoint != '\u02bc' && codePoint != '-') {
            return false;
        }
        int width = Character.charCount(codePoint);
        return offset > 0 && offset + width < text.length()
                && isWordCharacter(text, Character.offsetByCodePoints(text, offset, -1))
                && isWordCharacter(text, offset + width);
    }
}
