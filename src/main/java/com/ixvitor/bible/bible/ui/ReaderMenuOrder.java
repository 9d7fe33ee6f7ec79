/*
 * Keeps two user-chosen orders in one private preferences file: the order of the selected-verse
 * actions, stored as a comma-separated id list, and the slot of the translation entry among the
 * reading shortcuts, whose other entries live in the ReaderToolbarShortcuts configuration.
 * selectionOrder and readingMenuOrder rebuild these lists, and sortSelection applies the first to
 * action lists. show opens an editor dialog whose rows addGroup rebuilds after every move. Edits
 * change only an in-memory list and are written only when the positive button is pressed, so
 * cancelling or dismissing discards them.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Persists the order of the reading options and of the selected-verse actions. */
final class ReaderMenuOrder {
    private static final String PREFERENCES = "bible-reader-menu-order-v1";
    /**
     * The known selected-verse action ids. Any saved order is filtered against this list and
     * completed from it, and each position must match the label at the same index in labels().
     */
    private static final List<String> IDS = Arrays.asList("highlight", "study", "note", "references",
            "notebook", "cross_reference", "collection", "copy", "share", "memorize", "commentary");

    /**
     * Titles are looked up on every call, so they follow the current app text. The i-th label
     * belongs to IDS.get(i), so a new id needs a label at the same index.
     */
    private static List<String> labels() {
        return Arrays.asList(
        AppText.get(R.string.ui_surligner_b48e1e0),
        AppText.get(R.string.ui_etudier_8458c37),
        AppText.get(R.string.ui_note_2c924e3),
        AppText.get(R.string.ui_references_b5b97dc),
        AppText.get(R.string.ui_carnet_5e843af),
        AppText.get(R.string.ui_creer_une_reference_croisee_3fddf42),
        AppText.get(R.string.ui_ajouter_a_une_collection_a9b6ab7),
        AppText.get(R.string.ui_copier_le_passage_7679f99),
        AppText.get(R.string.ui_partager_le_passage_b6f7dc0),
        AppText.get(R.string.ui_memoriser_72c86d0),
        AppText.get(R.string.ui_commentaires_dbdecca));
    }

    /**
     * Rebuilds the saved selection order: saved ids come first, then every known id not yet
     * placed, in IDS order. Unknown and repeated ids are dropped, so a saved "copy,share,copy,x"
     * gives copy, share, highlight, study and the rest of IDS.
     */
    private static ArrayList<String> selectionOrder(Context context) {
        ArrayList<String> result = new ArrayList<>();
        String stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("selection", "");
        for (String id : stored.split(",")) if (IDS.contains(id) && !result.contains(id)) result.add(id);
        // Appending the ids absent from the stored string keeps the result a full permutation of
        // IDS.
        for (String id : IDS) if (!result.contains(id)) result.add(id);
        return result;
    }

    /** Sorts selected-verse actions according to the saved order. */
    static void sortSelection(Context context, List<BibleActionSheet.Action> actions) {
        List<String> order = selectionOrder(context);
        // Sorts in place by each action's rank. List.sort is stable, so actions with equal rank,
        // such as several ids not in the order, keep their incoming order.
        actions.sort((first, second) -> Integer.compare(rank(order, first.id), rank(order, second.id)));
    }

    /**
     * An id missing from the order ranks after all known ones. With the eleven ids, an unknown id
     * gets 11 and sorts last.
     */
    private static int rank(List<String> order, String id) {
        int index = order.indexOf(id);
        return index < 0 ? order.size() : index;
    }

    /** Inserts translation at the saved position without exposing it in the toolbar configurator. */
    static ArrayList<String> readingMenuOrder(Context context, List<String> otherShortcuts) {
        // Copies the caller's list so the caller's list is not changed, then inserts translation
        // at the saved index, or at the end when no index is saved. The index is clamped to
        // 0..size, so a saved 5 with three shortcuts inserts at index 3.
        ArrayList<String> result = new ArrayList<>(otherShortcuts);
        int position = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getInt("translation_position", result.size());
        result.add(Math.max(0, Math.min(position, result.size())), "translation");
        return result;
    }

    static void showSelection(BibleActivity activity, Runnable onDone) {
        show(activity, true, null, onDone);
    }

    static void showReading(BibleActivity activity, Runnable onMoved, Runnable onDone) {
        show(activity, false, onMoved, onDone);
    }

    /**
     * Selection mode edits the stored action order, and reading mode edits the shortcut list with
     * translation inserted. The same configuration object is updated and saved when the reading
     * order is stored.
     */
    private static void show(BibleActivity activity, boolean selection, Runnable onMoved, Runnable onDone) {
        ReaderShortcutOrder configuration = ReaderToolbarShortcuts.configuration(activity);
        ArrayList<String> readingOrder = readingMenuOrder(activity, configuration.other());
        final ArrayList<String> order = selection ? selectionOrder(activity) : readingOrder;
        LinearLayout layout = BibleUi.column(activity);
        // A one-element array lets the refresh lambda pass itself to addGroup, which calls it
        // after each move to redraw all rows with fresh numbers and positions.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            layout.removeAllViews();
            // In selection mode, titles come from labels() by IDS index. In reading mode,
            // translation gets a fixed text and every other id gets its shortcut's title. The move
            // callback removes and then reinserts in the same list, so a destination is an index
            // in the final list: moving index 0 to 3 in a, b, c, d gives b, c, d, a.
            addGroup(activity, layout, order, id -> selection
                    ? labels().get(IDS.indexOf(id))
                    : "translation".equals(id)
                            ? AppText.get(R.string.ui_choisir_une_traduction_e230ae9)
                            : ReaderToolbarShortcuts.find(id).title, (from, to) ->
                    order.add(to, order.remove(from)), refresh[0]);
        };
        refresh[0].run();
        BibleDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(selection
                        ? AppText.get(R.string.ui_ordre_du_menu_plus_c5e9475)
                        : AppText.get(R.string.ui_ordre_des_options_de_lecture_8b27f16))
                .setMessage(AppText.get(R.string.ui_touchez_une_action_pour_la_placer_en_premier_en_dernier_ou_3b35b5b))
                .setView(layout)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (unused, which) -> {
                    // The selection order is saved as the comma-joined ids, which selectionOrder
                    // parses back.
                    if (selection) activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                            .putString("selection", String.join(",", order)).apply();
                    else {
                        // Each non-translation id is moved in the configuration to its rank among
                        // the non-translation ids. The index passed is one higher when the id's
                        // current index in configuration.other() is below that rank, including
                        // when the id is absent and indexOf gives -1. Translation stays out of the
                        // configuration and is saved only as its index in order, which
                        // readingMenuOrder reinserts.
                        int movable = 0;
                        for (String id : order) {
                            if ("translation".equals(id)) continue;
                            int configured = configuration.other().indexOf(id);
                            configuration.move(id, false, movable + (configured < movable ? 1 : 0));
                            movable++;
                        }
                        ReaderToolbarShortcuts.saveConfiguration(activity, configuration);
                        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                                .putInt("translation_position", order.indexOf("translation")).apply();
                    }
                    // onMoved runs only after a save, never on cancel.
                    if (onMoved != null) onMoved.run();
                })
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .create();
        // onDone runs on every dismissal, saved or not, but is skipped once the activity is
        // finishing or destroyed.
        dialog.setOnDismissListener(unused -> {
            if (onDone != null && !activity.isFinishing() && !activity.isDestroyed()) onDone.run();
        });
        dialog.show();
    }

    private interface Move { void move(int from, int to); }

    /**
     * Builds one row per id, showing its 1-based number, its title and a move button. Tapping the
     * row or the button opens the same move menu. The position captured for each row stays valid
     * because every move is followed by refresh, which rebuilds all rows from the updated list.
     */
    private static void addGroup(BibleActivity activity, LinearLayout layout, List<String> ids,
                                 java.util.function.Function<String, String> titles, Move move, Runnable refresh) {
        // An empty list shows a placeholder line instead of rows.
        if (ids.isEmpty()) {
            layout.addView(BibleUi.text(activity, AppText.get(R.string.ui_aucune_action_77b96b4), 13, 0xFF70758D));
        }
        for (int index = 0; index < ids.size(); index++) {
            int position = index;
            String title = titles.apply(ids.get(index));
            LinearLayout row = BibleUi.row(activity);
            // The id tag lets the code that runs after a move find this row again once the layout
            // is rebuilt.
            row.setTag(ids.get(index));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 2), 0);
            row.setMinimumHeight(BibleUi.dp(activity, 48));
            row.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 16));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams rowParameters = new LinearLayout.LayoutParams(-1, -2);
            rowParameters.bottomMargin = BibleUi.dp(activity, 3);
            layout.addView(row, rowParameters);
            row.addView(BibleUi.text(activity, String.valueOf(position + 1), 12, 0xFF70758D),
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 26), -2));
            android.widget.TextView label = BibleUi.text(activity, title, 13, 0xFF111111);
            label.setMaxLines(2);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
            Runnable openMoveMenu = () -> {
                ArrayList<String> cleanActions = new ArrayList<>();
                ArrayList<Integer> destinations = new ArrayList<>();
                // Menu labels and destinations are parallel lists. The first item offers down and
                // last, the last item offers first and up, and a middle item offers all four. A
                // single-item list offers none, so no sheet opens.
                if (position > 0) { cleanActions.add(AppText.get(R.string.ui_placer_en_premier_58a9e59)); destinations.add(0); cleanActions.add(AppText.get(R.string.ui_monter_dune_place_5cd6858)); destinations.add(position - 1); }
                if (position < ids.size() - 1) { cleanActions.add(AppText.get(R.string.ui_descendre_dune_place_8bf02f4)); destinations.add(position + 1); cleanActions.add(AppText.get(R.string.ui_placer_en_dernier_5e99793)); destinations.add(ids.size() - 1); }
                if (!cleanActions.isEmpty()) BibleChoiceSheet.show(activity, title, cleanActions.toArray(new String[0]), -1,
                        choice -> {
                            // The moved id is read before the move, because afterwards ids holds a
                            // different entry at this position.
                            String movedId = ids.get(position);
                            move.move(position, destinations.get(choice));
                            refresh.run();
                            // Posting defers the lookup until after the current callback, once the
                            // rebuilt rows are attached; then the moved row is found by its tag
                            // and asked to come on screen.
                            layout.post(() -> {
                                android.view.View movedRow = layout.findViewWithTag(movedId);
                                if (movedRow != null) {
                                    movedRow.requestRectangleOnScreen(new android.graphics.Rect(0, 0,
                                            movedRow.getWidth(), movedRow.getHeight()), true);
                                }
                            });
                        });
            };
            LinearLayout.LayoutParams buttonParameters = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 48), BibleUi.dp(activity, 48));
            row.addView(BibleUi.iconButton(activity, "tune", AppText.get(R.string.ui_deplacer_67e2d3b) + title,
                    openMoveMenu), buttonParameters);
            row.setOnClickListener(ignored -> openMoveMenu.run());
            row.setFocusable(true);
            // The spoken description carries the position and title because the row itself is
            // focusable and clickable.
            row.setContentDescription(AppText.get(R.string.ui_position_713830b) + (index + 1) + ", " + title
                    + AppText.get(R.string.ui_deplacer_b4a7ab9));
        }
    }
}
