/*
 * Filters stored word marks down to one verse and paints them onto a TextView that already shows
 * that verse. forVerse selects marks by book, chapter and verse. apply then keeps the marks whose
 * numbering scheme and module abbreviation match and finds each one in the displayed text. It
 * renders highlights as background spans and underline or circle marks through a
 * WordAnnotationDrawable foreground. To find a mark, apply splits the plain verse text into words
 * with wordRanges and looks for those words in order inside the view's current text, so the view
 * must already hold the verse before apply runs.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class ImportedWordMarkRenderer {

    private ImportedWordMarkRenderer() {}

    /**
     * A mark matches only when its bookNumber, chapter and verse all equal the reference and it
     * carries a color; a missing number reads as -1. Input order is kept in a new list, and null
     * or empty input gives an immutable empty list.
     */
    static List<JSONObject> forVerse(List<JSONObject> marks, VerseRef verseRef) {
        if (marks == null || marks.isEmpty() || verseRef == null) return Collections.emptyList();
        ArrayList<JSONObject> matches = new ArrayList<>();
        for (JSONObject mark : marks) {
            if (mark != null
                    && mark.optInt("bookNumber", -1) == verseRef.getBookNumber()
                    && mark.optInt("chapter", -1) == verseRef.getChapter()
                    && mark.optInt("verse", -1) == verseRef.getVerse()
                    && mark.has("color")) {
                matches.add(mark);
            }
        }
        return matches;
    }

    static void apply(TextView target, String text, List<JSONObject> marks,
                      String moduleAbbreviation, VerseRef verseRef) {
        if (target == null || marks == null || marks.isEmpty()) return;
        String expectedModule = moduleAbbreviation == null ? "" : moduleAbbreviation.trim();
        ArrayList<JSONObject> applicable = new ArrayList<>();
        for (JSONObject mark : marks) {
            if (mark == null || verseRef == null) continue;
            // A mark with a numbering name must equal the reference's Numbering name. A mark
            // without one applies only when its russianNumbering flag equals whether the reference
            // uses RUSSIAN, and never to UNKNOWN numbering.
            if (mark.has("numbering")) {
                if (!verseRef.getNumbering().name().equals(mark.optString("numbering"))) continue;
            } else {
                Numbering numbering = verseRef.getNumbering();
                if (numbering == Numbering.UNKNOWN
                        || mark.optBoolean("russianNumbering", false)
                        != "RUSSIAN".equals(numbering.name()))
                    continue;
            }
            String markModule = mark.optString("moduleAbbreviation", "").trim();
            // A null or blank module abbreviation matches no mark; otherwise module names compare
            // case-insensitively after trimming.
            if (!expectedModule.isEmpty() && expectedModule.equalsIgnoreCase(markModule)) applicable.add(mark);
        }
        if (applicable.isEmpty()) return;
        SpannableStringBuilder styled = new SpannableStringBuilder(target.getText());
        // The haystack is the view's current text, which may differ from text; every span offset
        // below is a position in it.
        String haystack = styled.toString();
        List<int[]> words = wordRanges(text);
        // visibleToVerse maps each index of text to its index in the haystack; only characters
        // inside matched words are filled, and everything else stays -1.
        int[] visibleToVerse = new int[text.length()];
        Arrays.fill(visibleToVerse, -1);
        ArrayList<int[]> haystackWords = new ArrayList<>();
        int cursor = 0;
        for (int[] word : words) {
            String value = text.substring(word[0], word[1]);
            // Searching from cursor keeps words in order, so a repeated word maps to its own later
            // occurrence. An unmatched word still gets a null slot so haystackWords stays aligned
            // with 1-based word numbers.
            int start = haystack.indexOf(value, cursor);
            if (start < 0) {
                haystackWords.add(null);
                continue;
            }
            for (int i = word[0]; i < word[1]; i++) visibleToVerse[i] = start + i - word[0];
            haystackWords.add(new int[]{start, start + value.length()});
            cursor = start + value.length();
        }
        ArrayList<WordAnnotationDrawable.Mark> drawableMarks = new ArrayList<>();
        for (JSONObject mark : applicable) {
            int start;
            int end;
            if (mark.has("startOffset")) {
                int versionStart = mark.optInt("startOffset", -1);
                int versionEnd = mark.optInt("endOffset", -1);
                String sourceVerse = mark.optString("sourceText", text);
                // Offsets are stored against sourceText, and sourceOffset shifts them onto text;
                // the trimmed texts must agree. For example, sourceText " In the beginning" gives
                // sourceOffset 1, so offsets 8..17 become 7..16, and that range must read exactly
                // as selectedText, "beginning".
                int sourceOffset = sourceVerse.indexOf(text);
                if (sourceOffset < 0 || !sourceVerse.trim().equals(text.trim())) continue;
                start = versionStart - sourceOffset;
                end = versionEnd - sourceOffset;
                if (start < 0 || end <= start || end > text.length()
                        || !text.substring(start, end).equals(mark.optString("selectedText")))
                    continue;
                // Both ends go through visibleToVerse, so a range that starts or ends on a space
                // or punctuation maps to -1 and the mark is skipped.
                start = visibleToVerse[start];
                end = visibleToVerse[end - 1] + 1;
                if (start < 0 || end <= start) continue;
            } else {
                // Marks without offsets locate their word by its 1-based word number.
                int wordNumber = mark.optInt("wordNumber", 0);
                // A wordNumber of 0, one beyond the word count, or a word not found in the
                // haystack skips the mark.
                int[] exact = wordNumber > 0 && wordNumber <= haystackWords.size()
                        ? haystackWords.get(wordNumber - 1) : null;
                if (exact == null) continue;
                start = exact[0];
                end = exact[1];
            }
            JSONObject style = mark.optJSONObject("style");
            if (style == null) style = new JSONObject();
            String type = mark.optString("annotationType", "HIGHLIGHT");
            int color = color(mark);
            if ("UNDERLINE".equals(type) || "CIRCLE".equals(type)) {
                // Thickness is clamped to 1..6 and defaults to 2; pattern defaults to SOLID.
                drawableMarks.add(new WordAnnotationDrawable.Mark(
                        start, end, color, type,
                        (float) Math.max(1d, Math.min(6d, style.optDouble("thickness", 2d))),
                        style.optString("pattern", "SOLID")));
            } else {
                // Any other type, including the default HIGHLIGHT, becomes a background span.
                // Opacity is clamped to 20..100 percent and scaled to an alpha byte: the default
                // 90 gives 90*255/100 = 229, and the minimum 20 gives 51.
                int opacity = Math.max(20, Math.min(100, style.optInt("opacity", 90)));
                styled.setSpan(new BackgroundColorSpan(withAlpha(
                                BibleUi.themedSurface(target.getContext(), color),
                                opacity * 255 / 100)),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Spans are set on a copy and written back once, before the overlay step.
        target.setText(styled);
        if (drawableMarks.isEmpty()) return;

        // Underline and circle marks are drawn as an overlay on top of any existing foreground.
        Drawable overlay = new WordAnnotationDrawable(target, drawableMarks);
        Drawable foreground = target.getForeground();
        // An existing foreground is kept beneath the overlay in a LayerDrawable.
        target.setForeground(foreground == null
                ? overlay
                : new LayerDrawable(new Drawable[]{foreground, overlay}));
    }

    /**
     * Prefers the stored selectedText. Otherwise it returns the word at the 1-based wordNumber as
     * split by wordRanges, or an empty string when that number is out of range.
     */
    static String selectedText(String text, JSONObject mark) {
        String selected = mark.optString("selectedText", "");
        if (!selected.isEmpty()) return selected;
        List<int[]> words = wordRanges(text);
        int index = mark.optInt("wordNumber", 0) - 1;
        if (index < 0 || index >= words.size()) return "";
        int[] range = words.get(index);
        return text.substring(range[0], range[1]);
    }

    /**
     * Returns [start, end) pairs of words. A joiner stays inside a word only between word
     * characters: "don't stop-it now" yields [0,5], [6,13] and [14,17], while a leading or
     * trailing apostrophe or hyphen is left out. Null text gives an empty list.
     */
    private static List<int[]> wordRanges(String text) {
        ArrayList<int[]> ranges = new ArrayList<>();
        if (text == null) return ranges;
        int index = 0;
        int length = text.length();
        while (index < length) {
            while (index < length && !isWordCharacter(text.charAt(index))) index++;
            if (index >= length) break;
            int start = index;
            while (index < length) {
                char value = text.charAt(index);
                if (isWordCharacter(value)) {
                    index++;
                } else if (isJoiner(value) && index > start && index + 1 < length
                        && isWordCharacter(text.charAt(index + 1))) {
                    index++;
                } else {
                    break;
                }
            }
            ranges.add(new int[]{start, index});
        }
        return ranges;
    }

    private static boolean isWordCharacter(char value) {
        int type = Character.getType(value);
        // Combining marks belong to the word they are attached to.
        return Character.isLetterOrDigit(value)
                || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    private static boolean isJoiner(char value) {
        return value == '\'' || value == '\u2019' || value == '-'
                || value == '\u2010' || value == '\u2011';
    }

    private static int color(JSONObject mark) {
        try {
            // An absent color uses the default, and an unparsable string makes parseColor throw,
            // in which case the same default is returned as an opaque int.
            return Color.parseColor(mark.optString("color", "#D5CCFF"));
        } catch (RuntimeException ignored) {
            return 0xFFD5CCFF;
        }
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte of color; alpha must stay within 0..255, and apply passes
        // 51..255.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
