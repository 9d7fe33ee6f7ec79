/*
 * Turns stored theme and collection names into display labels, trimming them and falling back to
 * fixed resource texts when nothing meaningful is left.
 */
package com.ixvitor.bible.bible.ui;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.Locale;

final class ThemeNamePresentation {
    private ThemeNamePresentation() {
    }

    /**
     * A null or blank name shows the default resource text; otherwise the trimmed name is used.
     */
    static String theme(String stored) {
        return stored == null || stored.trim().isEmpty()
                ? AppText.get(R.string.ui_theme_f366ea6)
                : stored.trim();
    }

    static String collection(String stored) {
        // Separators are trimmed again after the removals because removing a word can expose them;
        // "MyBible - Bookmarks" loses "Bookmarks" in clean, leaving "MyBible", which this step
        // then reduces to "".
        String cleaned = clean(stored, "")
                // Remove the .mbb / .json file extension.
                .replaceAll("(?i)\\.mbb\\b|\\.json$", "")
                // Remove the "mybible" prefix word.
                .replaceAll("(?iu)\\bmybible\\b", "")
                .replaceAll("^[\\s:·|–—\\-]+", "")
                .replaceAll("[\\s:·|–—\\-]+$", "")
                .replaceAll("\\s+", " ")
                .trim();
        String comparable = cleaned.toLowerCase(Locale.ROOT);
        // Empty names, and names starting with conflict, copie or copy (optionally after an
        // opening parenthesis), show the default collection text.
        return cleaned.isEmpty() || comparable.matches("^\\(?\\s*(?:conflict|copie|copy)\\b.*$")
                ? AppText.get(R.string.ui_collection_de_versets_f527457)
                : cleaned;
    }

    /**
     * Removes the words bookmark or bookmarks, then separator characters at either end, and
     * collapses whitespace; a null or fully removed value returns the fallback.
     */
    private static String clean(String value, String fallback) {
        if (value == null) return fallback;
        String cleaned = value.trim()
                .replaceAll("(?iu)\\bbookmarks?\\b", "")
                .replaceAll("^[\\s:·|–—\\-]+", "")
                .replaceAll("[\\s:·|–—\\-]+$", "")
                .replaceAll("\\s+", " ")
                .trim();
        return cleaned.isEmpty() ? fallback : cleaned;
    }
}
