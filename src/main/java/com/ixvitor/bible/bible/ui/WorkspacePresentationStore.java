/*
 * Saves and reads each workspace's color and icon in a private SharedPreferences file, using one
 * "color:" key and one "icon:" key per workspace id. Every value passing in or out goes through
 * canonicalColor or canonicalIcon, so callers only ever see palette entries or the defaults.
 * Static helpers expose the palette, the icon names and their localized labels by position, and
 * the picker dialog relies on those positions.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.Locale;

final class WorkspacePresentationStore {
    private static final String PREFERENCES = "bible-window-presentation-v1";
    private static final String DEFAULT_COLOR = "#E4DDFF";
    private static final String DEFAULT_ICON = "book";

    /**
     * The palette is shared with VerseCollectionPicker. colorLabels lists six names, so positions
     * in this array are paired with those labels by index.
     */
    private static final String[] COLORS = VerseCollectionPicker.colorValues();

    private static final String[] ICONS = {
            "book", "study", "bookmark", "note", "compare", "progress"
    };

    private final SharedPreferences preferences;

    /**
     * Uses the application context, so holding the store does not keep an activity alive.
     */
    WorkspacePresentationStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * customized is true when either key exists, even if the stored value was unrecognized and
     * canonicalized back to a default.
     */
    Presentation get(String workspaceId) {
        String colorKey = colorKey(workspaceId);
        String iconKey = iconKey(workspaceId);
        String color = canonicalColor(preferences.getString(colorKey, DEFAULT_COLOR));
        String icon = canonicalIcon(preferences.getString(iconKey, DEFAULT_ICON));
        boolean customized = preferences.contains(colorKey) || preferences.contains(iconKey);
        return new Presentation(color, icon, customized);
    }

    /**
     * Null or blank ids are ignored. Unknown colors or icons are stored as the defaults rather
     * than rejected. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    void save(String workspaceId, String colorHex, String iconName) {
        if (workspaceId == null || workspaceId.trim().isEmpty()) return;
        preferences.edit()
                .putString(colorKey(workspaceId), canonicalColor(colorHex))
                .putString(iconKey(workspaceId), canonicalIcon(iconName))
                .apply();
    }

    static int colorCount() {
        return COLORS.length;
    }

    /**
     * No bounds check. Indexes outside 0..colorCount()-1 throw ArrayIndexOutOfBoundsException.
     */
    static String colorHex(int index) {
        return COLORS[index];
    }

    /**
     * The array is built on every call, so labels follow the current AppText language.
     */
    private static String[] colorLabels() {
        return new String[] {
                AppText.get(R.string.ui_violet_doux_316d954), AppText.get(R.string.ui_turquoise_f7492a4), AppText.get(R.string.ui_corail_doux_582b74a),
                AppText.get(R.string.ui_ambre_71a5c75), AppText.get(R.string.ui_bleu_5f31f55), AppText.get(R.string.ui_sauge_efbd633)
        };
    }

    static String colorLabel(int index) {
        return colorLabels()[index];
    }

    static int iconCount() {
        return ICONS.length;
    }

    static String iconName(int index) {
        return ICONS[index];
    }

    /**
     * The first label is a fixed string, not looked up through AppText. Each position matches
     * ICONS, so index 0 "book" is labelled "Bible".
     */
    private static String[] iconLabels() {
        return new String[] {
                "Bible", AppText.get(R.string.ui_etude_1e08311), AppText.get(R.string.ui_repere_22eea01),
                AppText.get(R.string.ui_note_2c924e3), AppText.get(R.string.ui_comparer_8fc94e4), AppText.get(R.string.ui_progression_685e262)
        };
    }

    static String iconLabel(int index) {
        return iconLabels()[index];
    }

    /**
     * The canonical value is uppercased while palette entries may not be, hence the
     * case-insensitive compare. An unknown color gives 0.
     */
    static int colorIndex(String colorHex) {
        String canonical = canonicalColor(colorHex);
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i].equalsIgnoreCase(canonical)) return i;
        }
        return 0;
    }

    /**
     * An unknown or null name canonicalizes to "book", which is ICONS[0], so the result is 0.
     */
    static int iconIndex(String iconName) {
        String canonical = canonicalIcon(iconName);
        for (int i = 0; i < ICONS.length; i++) {
            if (ICONS[i].equals(canonical)) return i;
        }
        return 0;
    }

    /**
     * For id "abc" the color key is "color:abc" and the icon key is "icon:abc". Both keys share
     * one file, so the prefixes keep them apart.
     */
    private static String colorKey(String workspaceId) {
        return "color:" + workspaceId;
    }

    private static String iconKey(String workspaceId) {
        return "icon:" + workspaceId;
    }

    /**
     * Matches case-insensitively and returns the palette entry uppercased. Null or unknown input
     * returns DEFAULT_COLOR.
     */
    private static String canonicalColor(String colorHex) {
        if (colorHex != null) {
            for (String color : COLORS) {
                if (color.equalsIgnoreCase(colorHex)) return color.toUpperCase(Locale.ROOT);
            }
        }
        return DEFAULT_COLOR;
    }

    /**
     * Icon names must match exactly, including case; anything else becomes DEFAULT_ICON.
     */
    private static String canonicalIcon(String iconName) {
        if (iconName != null) {
            for (String icon : ICONS) {
                if (icon.equals(iconName)) return icon;
            }
        }
        return DEFAULT_ICON;
    }

    /**
     * Immutable snapshot returned by get. It is not updated by later saves.
     */
    static final class Presentation {
        final String colorHex;
        final String icon;
        final boolean customized;

        Presentation(String colorHex, String icon, boolean customized) {
            this.colorHex = colorHex;
            this.icon = icon;
            this.customized = customized;
        }
    }
}
