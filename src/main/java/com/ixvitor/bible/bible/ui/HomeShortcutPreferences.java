/*
 * Stores the order and visibility of the home shortcut grid in a private SharedPreferences file
 * and maps each shortcut id to its label, title, icon name and an int value. The order is saved as
 * one comma-joined string and always read back as a full permutation of OPTIONS, which move relies
 * on. Visibility has three stored states: an explicit VISIBLE set, a HIDDEN set applied to
 * DEFAULT_VISIBLE, or DEFAULT_VISIBLE alone. setVisible always writes the explicit set and drops
 * HIDDEN. All stateful methods are synchronized on the instance.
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

/** Small SharedPreferences store for the user-orderable home grid. */
final class HomeShortcutPreferences {
    private static final String PREFS = "bible-home-shortcuts-v1";
    private static final String ORDER = "order";
    private static final String HIDDEN = "hidden";
    private static final String VISIBLE = "visible";
    static final String READ = "read", STUDY = "study", NOTES = "notes";
    static final String SEARCH = "search", MEMORIZE = "memorize", MODULES = "modules";
    static final String WINDOWS = "windows", THEMES = "themes", HELP = "help";
    static final String SETTINGS = "settings", HIGHLIGHTS = "highlights";
    static final String REFERENCES = "references", PLANS = "plans";
    static final String STATS = "stats";

    /**
     * Canonical ids; their order is the default grid order and is also used to append ids missing
     * from a saved order.
     */
    private static final List<String> OPTIONS = Arrays.asList(READ, STUDY, NOTES, SEARCH,
            MEMORIZE, MODULES, WINDOWS, THEMES, HELP, SETTINGS, HIGHLIGHTS, REFERENCES,
            PLANS, STATS);
    private static final List<String> DEFAULT_VISIBLE = Arrays.asList(MODULES, THEMES, HELP, SETTINGS);
    private final SharedPreferences preferences;

    HomeShortcutPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized List<String> order() {
        List<String> result = new ArrayList<>();
        Set<String> known = new HashSet<>(OPTIONS);
        // Splitting an absent or empty value yields one empty string, which is not a known id and
        // is skipped; unknown and repeated ids are dropped too.
        for (String id : preferences.getString(ORDER, "").split(",")) {
            if (known.contains(id) && !result.contains(id)) result.add(id);
        }
        // Append shortcuts missing from the saved order without losing the user's existing order.
        for (String id : OPTIONS) if (!result.contains(id)) result.add(id);
        return result;
    }

    synchronized boolean isVisible(String id) {
        if (!OPTIONS.contains(id)) return false;
        // Once written, the VISIBLE set wins over HIDDEN and DEFAULT_VISIBLE, even when it is
        // empty.
        if (preferences.contains(VISIBLE)) {
            return preferences.getStringSet(VISIBLE, new HashSet<String>()).contains(id);
        }
        // HIDDEN can only remove ids from DEFAULT_VISIBLE; it never shows another shortcut.
        if (preferences.contains(HIDDEN)) {
            Set<String> hidden = preferences.getStringSet(HIDDEN, new HashSet<String>());
            return DEFAULT_VISIBLE.contains(id) && !hidden.contains(id);
        }
        return DEFAULT_VISIBLE.contains(id);
    }

    synchronized int visibleCount() {
        int result = 0;
        for (String id : OPTIONS) if (isVisible(id)) result++;
        return result;
    }

    synchronized boolean setVisible(String id, boolean visible, int limit) {
        if (!OPTIONS.contains(id)) return false;
        boolean current = isVisible(id);
        // The limit applies only when showing a shortcut that is currently hidden. With four
        // visible and a limit of 4, showing READ returns false. Hiding, or asking for the state a
        // shortcut already has, returns true.
        if (visible && !current && visibleCount() >= limit) return false;
        if (current == visible) return true;
        Set<String> next = new HashSet<>();
        // The effective visible set is rebuilt through isVisible, so the result is the same
        // whichever storage state was active. It is then stored explicitly with HIDDEN removed,
        // which leaves the store in the VISIBLE state.
        for (String option : OPTIONS) if (isVisible(option)) next.add(option);
        if (visible) next.add(id);
        else next.remove(id);
        preferences.edit().putStringSet(VISIBLE, next).remove(HIDDEN).apply();
        return true;
    }

    synchronized void move(String id, int newIndex) {
        move(id, newIndex, order());
    }

    synchronized void move(String id, int newIndex, List<String> current) {
        // The caller's list is ignored unless it holds exactly the OPTIONS ids, with none missing
        // and none repeated, so a stale or partial list cannot be saved.
        if (current == null || current.size() != OPTIONS.size()
                || !new HashSet<>(current).equals(new HashSet<>(OPTIONS))) return;
        List<String> next = new ArrayList<>(current);
        int from = next.indexOf(id);
        if (from < 0) return;
        next.remove(from);
        // The index is clamped to 0..size after removal. Moving READ from 0 to 3 in
        // READ,STUDY,NOTES,SEARCH,… gives STUDY,NOTES,SEARCH,READ,…; a negative index puts the id
        // first.
        next.add(Math.max(0, Math.min(newIndex, next.size())), id);
        preferences.edit().putString(ORDER, join(next)).apply();
    }

    synchronized void reset() {
        // Clearing all three keys restores the OPTIONS order and DEFAULT_VISIBLE.
        preferences.edit().remove(ORDER).remove(HIDDEN).remove(VISIBLE).apply();
    }

    /**
     * Short grid text from AppText; an unknown id is returned unchanged.
     */
    static String label(String id) {
        switch (id) {
            case READ: return AppText.get(R.string.ui_lire_8af9af7);
            case STUDY: return AppText.get(R.string.ui_etudier_8458c37);
            case NOTES: return AppText.get(R.string.ui_mes_notes_fae8ec6);
            case SEARCH: return AppText.get(R.string.ui_recherche_787b549);
            case MEMORIZE: return AppText.get(R.string.ui_memoriser_72c86d0);
            case MODULES: return AppText.get(R.string.ui_modules_04e9462);
            case WINDOWS: return AppText.get(R.string.ui_fenetres_6eee18e);
            case THEMES: return AppText.get(R.string.ui_themes_5dfcd42);
            case HELP: return AppText.get(R.string.ui_aide_40a1dd8);
            case SETTINGS: return AppText.get(R.string.ui_parametres_ef8f012);
            case HIGHLIGHTS: return AppText.get(R.string.ui_surlignages_57c8c14);
            case REFERENCES: return AppText.get(R.string.ui_references_b5b97dc);
            case PLANS: return AppText.get(R.string.ui_plans_cf2e5f2);
            case STATS: return AppText.get(R.string.ui_stats_be763e9);
            default: return id;
        }
    }

    /** Longer title for a shortcut; falls back to its label. */
    static String title(String id) {
        switch (id) {
            case READ: return AppText.get(R.string.ui_lire_8af9af7);
            case STUDY: return AppText.get(R.string.ui_etudier_8458c37);
            case NOTES: return AppText.get(R.string.ui_mes_notes_fae8ec6);
            case SEARCH: return AppText.get(R.string.ui_rechercher_dans_la_bible_c8abfd0);
            case MEMORIZE: return AppText.get(R.string.ui_memoriser_un_passage_879f0db);
            case MODULES: return AppText.get(R.string.ui_gerer_les_modules_8505acc);
            case WINDOWS: return AppText.get(R.string.ui_fenetres_bible_d0e9ea9);
            case THEMES: return AppText.get(R.string.ui_themes_du_carnet_a644674);
            case HELP: return AppText.get(R.string.ui_questions_frequentes_1666468);
            case SETTINGS: return AppText.get(R.string.ui_parametres_de_bible_cd65236);
            case HIGHLIGHTS: return AppText.get(R.string.ui_surlignages_du_carnet_adaa42e);
            case REFERENCES: return AppText.get(R.string.ui_references_croisees_du_carnet_1a1b3fc);
            case PLANS: return AppText.get(R.string.ui_plans_de_lecture_e9b6dfe);
            case STATS: return AppText.get(R.string.ui_statistiques_de_lecture_d7e7e59);
            default: return label(id);
        }
    }

    /**
     * Icon key names; READ and any unknown id get "book".
     */
    static String icon(String id) {
        switch (id) {
            case THEMES: return "heart";
            case WINDOWS: return "tablet";
            case SEARCH: return "search";
            case MEMORIZE: return "bookmark";
            case PLANS: return "bell";
            case MODULES: return "grid";
            case HELP: return "help";
            case REFERENCES: return "link";
            case HIGHLIGHTS: return "star";
            case STUDY: return "study";
            case NOTES: return "note";
            case STATS: return "progress";
            case SETTINGS: return "tune";
            default: return "book";
        }
    }

    /**
     * Shortcuts are split into three groups that share a value; STUDY, MODULES, HELP, REFERENCES
     * and unknown ids take the default.
     */
    static int color(String id) {
        switch (id) {
            case READ:
            case SEARCH:
            case THEMES:
            case WINDOWS:
            case STATS:
            case SETTINGS: return 0xFFCCF3F2;
            case HIGHLIGHTS:
            case NOTES:
            case MEMORIZE:
            case PLANS: return 0xFFFFDFD2;
            default: return 0xFFE4DDFF;
        }
    }

    /**
     * Produces the comma form that order() splits; the ids contain no commas, so the split
     * restores the list.
     */
    private static String join(List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(',');
            result.append(value);
        }
        return result.toString();
    }
}
