/*
 * Builds ids as "MYBIBLE:" followed by a set id, "|" and a category key, and parses them back. The
 * category key is the colors object's "id", or "legacy-" plus the row id when colors is null or
 * has no id.
 */
package com.ixvitor.bible.bible.ui;

import org.json.JSONObject;

/** Builds and parses stable ids of the form "MYBIBLE:setId|categoryKey". */
final class MyBibleThemeIds {
    private static final String PREFIX = "MYBIBLE:";

    static final class Parsed {
        final String setId;
        final String categoryKey;

        Parsed(String setId, String categoryKey) {
            this.setId = setId;
            this.categoryKey = categoryKey;
        }
    }

    private MyBibleThemeIds() {
    }

    static String of(String setId, JSONObject colors, int rowId) {
        return PREFIX + setId + "|" + categoryKey(colors, rowId);
    }

    static String categoryKey(JSONObject colors, int rowId) {
        String id = colors == null ? "" : colors.optString("id", "");
        return id.isEmpty() ? "legacy-" + rowId : id;
    }

    static boolean isImported(String stableId) {
        return stableId != null && stableId.startsWith(PREFIX);
    }

    /**
     * Splits at the last "|", so the category key must not contain "|". An empty set id or an
     * empty key makes it return null.
     */
    static Parsed parse(String stableId) {
        if (!isImported(stableId)) return null;
        int separator = stableId.lastIndexOf('|');
        if (separator <= PREFIX.length() || separator == stableId.length() - 1) {
            return null;
        }
        return new Parsed(stableId.substring(PREFIX.length(), separator),
                stableId.substring(separator + 1));
    }
}
