/*
 * Stores the order, visibility and per-widget sizing of the home-screen widgets in a private
 * SharedPreferences file. The order is a comma-joined string that is read back as a full
 * permutation of DEFAULT_ORDER. Visibility is a HIDDEN set, except for the smart message, which
 * has its own boolean and starts hidden. Column count, density, span and rows are clamped both
 * when read and when written, and span and rows use keys built from the widget id. Order and
 * visibility methods are synchronized, and the sizing accessors are not.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** User ordering and visibility for the home-screen widgets. */
final class HomeWidgetPreferences {
    private static final String PREFS = "bible-home-widgets-v1";
    private static final String ORDER = "order";
    private static final String HIDDEN = "hidden";
    static final String DEVOTIONS = "devotions";
    static final String RESUME_READING = "resume_reading";
    static final String DAILY_VERSE = "daily_verse";
    static final String SMART_MESSAGE = "smart_message";
    private static final String SMART_MESSAGE_VISIBLE = "smart_message_visible";
    static final String MYBIBLE_DATA = "mybible_data";
    static final String WINDOWS = "windows";
    static final String READING_PLAN = "reading_plan";
    static final String READING_STATS = "reading_stats";
    private static final String COLUMNS = "columns";
    /**
     * Default order, and also the set of ids the visibility, move and sizing setters accept.
     * MYBIBLE_DATA has a label but is not in this list, so isVisible returns false for it and
     * setVisible, setSpan and setRows ignore it.
     */
    private static final List<String> DEFAULT_ORDER = Arrays.asList(
            DEVOTIONS, READING_PLAN, DAILY_VERSE, SMART_MESSAGE,
            RESUME_READING, WINDOWS, READING_STATS);
    private final SharedPreferences preferences;

    HomeWidgetPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized List<String> order() {
        List<String> result = new ArrayList<>();
        Set<String> known = new HashSet<>(DEFAULT_ORDER);
        // An empty value and any unknown or repeated ids are skipped; ids that are missing are
        // then appended in default order.
        for (String id : preferences.getString(ORDER, "").split(",")) {
            if (known.contains(id) && !result.contains(id)) result.add(id);
        }
        for (String id : DEFAULT_ORDER) if (!result.contains(id)) result.add(id);
        return result;
    }

    synchronized boolean isVisible(String id) {
        if (!DEFAULT_ORDER.contains(id)) return false;
        if (SMART_MESSAGE.equals(id)) {
            // Defaults to false, so the smart message stays hidden until shown explicitly, while
            // other widgets are visible unless listed in HIDDEN.
            return preferences.getBoolean(SMART_MESSAGE_VISIBLE, false);
        }
        return !preferences.getStringSet(HIDDEN, new HashSet<String>()).contains(id);
    }

    synchronized void setVisible(String id, boolean visible) {
        if (!DEFAULT_ORDER.contains(id)) return;
        if (SMART_MESSAGE.equals(id)) {
            preferences.edit().putBoolean(SMART_MESSAGE_VISIBLE, visible).apply();
            return;
        }
        // Copied because the set from getStringSet must not be modified in place.
        Set<String> hidden = new HashSet<>(preferences.getStringSet(HIDDEN, new HashSet<String>()));
        if (visible) hidden.remove(id); else hidden.add(id);
        preferences.edit().putStringSet(HIDDEN, hidden).apply();
    }

    synchronized void move(String id, int newIndex) {
        List<String> result = new ArrayList<>(order());
        int from = result.indexOf(id);
        if (from < 0) return;
        result.remove(from);
        // Remove, then insert with the index clamped to 0..size. Moving RESUME_READING from index
        // 4 to 0 gives RESUME_READING, DEVOTIONS, READING_PLAN, DAILY_VERSE, SMART_MESSAGE,
        // WINDOWS, READING_STATS.
        result.add(Math.max(0, Math.min(newIndex, result.size())), id);
        preferences.edit().putString(ORDER, join(result)).apply();
    }

    synchronized void reset() {
        SharedPreferences.Editor editor = preferences.edit()
                .remove(ORDER).remove(HIDDEN).remove(SMART_MESSAGE_VISIBLE)
                .remove(COLUMNS).remove("density");
        // setSpan and setRows only write keys for ids in DEFAULT_ORDER, so this loop clears every
        // key they create.
        for (String id : DEFAULT_ORDER) editor.remove("span:" + id).remove("rows:" + id);
        editor.apply();
    }

    int columns() {
        // Values are kept in 0..3, and 0 is used when nothing is stored.
        return Math.max(0, Math.min(3, preferences.getInt(COLUMNS, 0)));
    }

    void setColumns(int columns) {
        preferences.edit().putInt(COLUMNS, Math.max(0, Math.min(3, columns))).apply();
    }

    int span(String id) {
        // When nothing is stored, span is 0 for WINDOWS, 2 for READING_PLAN and 1 otherwise; a
        // stored 7 reads as 3.
        int defaultSpan = WINDOWS.equals(id) ? 0 : READING_PLAN.equals(id) ? 2 : 1;
        return Math.max(0, Math.min(3, preferences.getInt("span:" + id, defaultSpan)));
    }

    void setSpan(String id, int span) {
        if (DEFAULT_ORDER.contains(id)) {
            preferences.edit().putInt("span:" + id, Math.max(0, Math.min(3, span))).apply();
        }
    }

    int density() {
        // The "density" literal must match the key removed in reset; values are kept in 0..2, and
        // the default is 0.
        return Math.max(0, Math.min(2, preferences.getInt("density", 0)));
    }

    void setDensity(int density) {
        preferences.edit().putInt("density", Math.max(0, Math.min(2, density))).apply();
    }

    /** Row count for a widget, clamped to 0-4. */
    int rows(String id) {
        return Math.max(0, Math.min(4, preferences.getInt("rows:" + id, 0)));
    }

    void setRows(String id, int rows) {
        if (DEFAULT_ORDER.contains(id)) {
            preferences.edit().putInt("rows:" + id, Math.max(0, Math.min(4, rows))).apply();
        }
    }

    static String label(String id) {
        switch (id) {
            case DEVOTIONS: return AppText.get(R.string.ui_devotion_du_jour_7c974e4);
            case RESUME_READING: return AppText.get(R.string.ui_reprendre_ma_lecture_f6bee60);
            case DAILY_VERSE: return AppText.get(R.string.ui_verset_du_jour_41d952f);
            case SMART_MESSAGE: return AppText.get(R.string.ui_message_intelligent_1cd2eba);
            case MYBIBLE_DATA: return AppText.get(R.string.ui_reperes_importes_b31eef5);
            case WINDOWS: return AppText.get(R.string.ui_fenetres_bible_d0e9ea9);
            case READING_PLAN: return AppText.get(R.string.ui_plan_de_lecture_79ba054);
            case READING_STATS: return AppText.get(R.string.ui_mes_statistiques_24e3c85);
            default: return id;
        }
    }

    private static String join(List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(',');
            result.append(value);
        }
        return result.toString();
    }
}
