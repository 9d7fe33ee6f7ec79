/*
 * Persists the card appearance of each imported publication in a private SharedPreferences file,
 * keeping themes and notes apart through a "theme:" or "note:" prefix on the id. The prefixed id
 * is Base64-encoded into a key, and the style, color and icon are stored under that key with
 * _style, _color and _icon suffixes. Missing values fall back to a TINTED card with the LEAF icon
 * and a caller-given color. Because every result is built through the Appearance constructor,
 * stored values are normalized again on read.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Stores the appearance of imported themes and notes in local preferences. */
public final class CarnetAppearanceStore {
    private static final String PREFERENCES = "bible_carnet_appearance";

    private CarnetAppearanceStore() { }

    public static CarnetAppearanceSheet.Appearance getImportedTheme(
            Context context, String publicationId, String defaultColor) {
        return getImportedItem(context, "theme:" + safeId(publicationId), defaultColor);
    }

    public static CarnetAppearanceSheet.Appearance getImportedNote(
            Context context, String publicationId) {
        // Notes have no caller-chosen default color, so they start neutral.
        return getImportedItem(context, "note:" + safeId(publicationId), CarnetAppearanceSheet.NEUTRAL);
    }

    public static void saveImportedTheme(
            Context context,
            String publicationId,
            CarnetAppearanceSheet.Appearance appearance) {
        saveImportedItem(context, "theme:" + safeId(publicationId), appearance);
    }

    public static void saveImportedNote(
            Context context,
            String publicationId,
            CarnetAppearanceSheet.Appearance appearance) {
        saveImportedItem(context, "note:" + safeId(publicationId), appearance);
    }

    private static CarnetAppearanceSheet.Appearance getImportedItem(
            Context context, String id, String defaultColor) {
        // A null publication id becomes "" in safeId, leaving an id such as "theme:" that ends
        // with the colon. Such ids get defaults without reading preferences.
        if (context == null || id == null || id.endsWith(":")) {
            return new CarnetAppearanceSheet.Appearance(
                    CarnetAppearanceSheet.TINTED,
                    defaultColor,
                    "LEAF");
        }
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The same key derivation is used on save, so a publication's read and write always hit
        // the same three entries.
        String key = key(id);
        return new CarnetAppearanceSheet.Appearance(
                preferences.getString(key + "_style", CarnetAppearanceSheet.TINTED),
                preferences.getString(key + "_color", defaultColor),
                preferences.getString(key + "_icon", "LEAF"));
    }

    private static void saveImportedItem(
            Context context,
            String id,
            CarnetAppearanceSheet.Appearance appearance) {
        // Saving is silently skipped for missing inputs or an empty publication id, mirroring the
        // read guard.
        if (context == null || id == null || id.endsWith(":") || appearance == null) return;
        String key = key(id);
        // All three fields go in one editor, so they are committed together. apply() writes to
        // disk asynchronously and returns at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(key + "_style", appearance.style)
                .putString(key + "_color", appearance.color)
                .putString(key + "_icon", appearance.icon)
                .apply();
    }

    private static String safeId(String publicationId) {
        return publicationId == null ? "" : publicationId;
    }

    /**
     * URL-safe, unpadded, single-line Base64 turns any id characters into a key of letters,
     * digits, '-' and '_', prefixed with "imported_".
     */
    private static String key(String id) {
        return "imported_" + Base64.encodeToString(
                id.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
