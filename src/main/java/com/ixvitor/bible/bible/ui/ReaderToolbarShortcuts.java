/*
 * Holds the fixed catalogue of reader toolbar actions and looks entries up by id. Each entry has
 * an id, long and short localized titles, an icon key and a background color. ReaderActionLayout
 * decides which ids appear on each surface ("bible" and "reading_more"), and this class turns
 * those ids into Shortcut objects and builds the settings summary. The pinned and other orders are
 * stored as two strings in a private SharedPreferences file; configuration reads them,
 * saveConfiguration writes them, and ReaderShortcutOrder interprets them.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ReaderToolbarShortcuts {
    /**
     * These ids are the values that get stored and compared. Renaming one stops saved layouts from
     * matching its entry. Other ids are written inline in the catalogue below.
     */
    public static final String PARALLEL = "parallel";
    public static final String COMPARE = "compare";
    public static final String SEARCH = "search";
    public static final String STRONG = "strong";
    public static final String APPEARANCE = "appearance";
    public static final String INTRODUCTION = "introduction";
    public static final String FOCUS = "focus";
    public static final String NEW_TAB = "new_tab";
    public static final String MAPS = "maps";

    /**
     * Changing the file name or either key hides earlier saved orders, and configuration then
     * passes null for both strings.
     */
    private static final String PREFERENCES = "bible-reader-toolbar-v1";
    private static final String SELECTED_ACTIONS = "selected_actions";
    private static final String OTHER_ACTIONS = "other_actions";

    /**
     * An immutable catalogue entry. Its constructor is private, so only the list in
     * optionDefinitions creates instances.
     */
    public static final class Shortcut {
        public final String id;
        public final String title;
        public final String shortTitle;
        public final String icon;
        public final int color;

        private Shortcut(String id, String title, String shortTitle,
                         String icon, int color) {
            this.id = id;
            this.title = title;
            this.shortTitle = shortTitle;
            this.icon = icon;
            this.color = color;
        }
    }

    private ReaderToolbarShortcuts() {
    }

    /**
     * Each call builds a new list, so the titles follow the AppText language in effect at that
     * moment. The Arrays.asList result is fixed-size, so callers cannot add or remove entries.
     */
    public static List<Shortcut> options() {
        return optionDefinitions();
    }

    /**
     * The order of entries is the order of options() and the order find searches in. Ids must stay
     * unique, because find returns the first match. Icon keys may repeat: "note", for example,
     * serves introduction, note and commentary.
     */
    private static List<Shortcut> optionDefinitions() {
        return Arrays.asList(
                new Shortcut(PARALLEL, AppText.get(R.string.ui_lire_en_parallele_ba3de84),
                        AppText.get(R.string.ui_parallele_28ffdf5), "parallel", 0xffccf3f2),
                new Shortcut(COMPARE, AppText.get(R.string.ui_comparer_les_traductions_b0c116a),
                        AppText.get(R.string.ui_comparer_8fc94e4), "compare", 0xffe4ddff),
                new Shortcut(SEARCH, AppText.get(R.string.ui_rechercher_91f7d3e),
                        AppText.get(R.string.ui_recherche_787b549), "search", 0xffccf3f2),
                new Shortcut(APPEARANCE, AppText.get(R.string.ui_modifier_lapparence_d51a163),
                        AppText.get(R.string.ui_apparence_80b37dd), "Aa", 0xffccf3f2),
                new Shortcut(INTRODUCTION, AppText.get(R.string.ui_introduction_du_livre_85932da),
                        AppText.get(R.string.ui_introduction_2473e96), "note", 0xffffdfd2),
                new Shortcut(FOCUS, AppText.get(R.string.ui_entrer_en_mode_focus_7e3cb9f),
                        AppText.get(R.string.ui_focus_fe7f55b), "focus", 0xffe4ddff),
                new Shortcut(NEW_TAB, AppText.get(R.string.ui_nouvel_onglet_9e3971a),
                        AppText.get(R.string.ui_nouvel_onglet_9e3971a), "plus", 0xffccf3f2),
                new Shortcut("highlight", AppText.get(R.string.ui_surligner_b48e1e0),
                        AppText.get(R.string.ui_surligner_b48e1e0), "pencil", 0xffe4ddff),
                new Shortcut("study", AppText.get(R.string.ui_etudier_8458c37),
                        AppText.get(R.string.ui_etudier_8458c37), "study", 0xffccf3f2),
                new Shortcut("note", AppText.get(R.string.ui_ecrire_une_note_fff7ad8),
                        AppText.get(R.string.ui_note_2c924e3), "note", 0xffffdfd2),
                new Shortcut("references", AppText.get(R.string.ui_references_croisees_1845859),
                        AppText.get(R.string.ui_references_b5b97dc), "link", 0xffe4ddff),
                new Shortcut("notebook", AppText.get(R.string.ui_ouvrir_le_carnet_647b04a),
                        AppText.get(R.string.ui_carnet_5e843af), "book", 0xffccf3f2),
                new Shortcut("cross_reference",
                        AppText.get(R.string.ui_creer_une_reference_croisee_3fddf42),
                        AppText.get(R.string.ui_ref_croisees_0b32657), "link", 0xffe4ddff),
                new Shortcut("collection", AppText.get(R.string.ui_ajouter_a_un_theme_03c49ed),
                        AppText.get(R.string.ui_theme_f366ea6), "bookmark", 0xffffdfd2),
                new Shortcut("copy", AppText.get(R.string.ui_copier_le_passage_7679f99),
                        AppText.get(R.string.ui_copier_cdd28e1), "copy", 0xffe4ddff),
                new Shortcut("share", AppText.get(R.string.ui_partager_le_passage_b6f7dc0),
                        AppText.get(R.string.ui_partager_cbcb7f0), "share", 0xffccf3f2),
                new Shortcut("memorize", AppText.get(R.string.ui_memoriser_72c86d0),
                        AppText.get(R.string.ui_memoriser_72c86d0), "study", 0xffe4ddff),
                new Shortcut("commentary", AppText.get(R.string.ui_ouvrir_un_commentaire_288d919),
                        AppText.get(R.string.ui_commentaire_bcb916a), "note", 0xffccf3f2),
                new Shortcut(MAPS, AppText.get(R.string.ui_cartes_c54bb31),
                        AppText.get(R.string.ui_cartes_c54bb31), "map_pin", 0xffccf3f2)
        );
    }

    /**
     * Returns one entry per id in the "bible" surface layout, in the layout's order.
     */
    public static List<Shortcut> selected(Context context) {
        List<Shortcut> shortcuts = new ArrayList<>();
        for (String id : new ReaderActionLayout(context).ids("bible")) {
            shortcuts.add(find(id));
        }
        return shortcuts;
    }

    /**
     * Each string is null until a configuration has been saved, and ReaderShortcutOrder receives
     * it as it is.
     */
    static ReaderShortcutOrder configuration(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return new ReaderShortcutOrder(
                preferences.getString(SELECTED_ACTIONS, null),
                preferences.getString(OTHER_ACTIONS, null));
    }

    /**
     * Both keys are written in one editor, so they are stored together. apply persists
     * asynchronously and reports no failure.
     */
    static void saveConfiguration(Context context, ReaderShortcutOrder configuration) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(SELECTED_ACTIONS, configuration.savedPinned())
                .putString(OTHER_ACTIONS, configuration.savedOther())
                .apply();
    }

    /**
     * Checks by id with a linear scan. A null list means nothing is selected.
     */
    public static boolean isSelected(List<Shortcut> selected, String id) {
        if (selected == null) return false;
        for (Shortcut shortcut : selected) {
            if (shortcut.id.equals(id)) return true;
        }
        return false;
    }

    /**
     * Joins the short titles of the "bible" ids and then the "reading_more" ids. For example, two
     * ids on the first surface and one on the second give "A · B · C". With no ids on either
     * surface, the localized no-shortcut text is returned instead.
     */
    public static String summary(Context context) {
        StringBuilder summary = new StringBuilder();
        ReaderActionLayout layout = new ReaderActionLayout(context);
        for (String surface : Arrays.asList("bible", "reading_more")) {
            for (String id : layout.ids(surface)) {
                Shortcut shortcut = find(id);
                // The separator goes before every title except the first, so the result never
                // starts or ends with it.
                if (summary.length() > 0) summary.append(" · ");
                summary.append(shortcut.shortTitle);
            }
        }
        return summary.length() == 0
                ? AppText.get(R.string.ui_aucun_raccourci_4c701a7)
                : summary.toString();
    }

    /**
     * Passes the work to ReaderActionEditor, with null as its third argument.
     */
    public static void showPicker(BibleActivity activity, Runnable callback) {
        ReaderActionEditor.show(activity, callback, null);
    }

    /**
     * Each call rebuilds the full catalogue, including every title lookup, then returns the first
     * entry whose id matches, or null when none does.
     */
    static Shortcut find(String id) {
        for (Shortcut shortcut : options()) {
            if (shortcut.id.equals(id)) return shortcut;
        }
        return null;
    }
}
