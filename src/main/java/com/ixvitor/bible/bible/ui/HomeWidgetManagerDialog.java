/*
 * Builds and shows a modal sheet where the user chooses which home shortcuts and home cards are
 * visible, reorders them by drag and drop, and picks a card density and, on wide screens, grid
 * columns plus each card's width and height. show assembles the header, a scrollable list and a
 * footer, and renderRows rebuilds the whole list from HomeWidgetPreferences and
 * HomeShortcutPreferences. Every control writes to those preferences at once, then runs the shared
 * markChanged runnable and usually the render runnable, so the list always reflects stored state.
 * attachReorder wires long-press drags whose drop works out a target index and hands it to a
 * MoveAction. The caller's callback runs at most once, after Done or dismissal, and only if at
 * least one edit happened.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.widget.BibleAndroidWidgets;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers, so the private constructor keeps it from being instantiated.
 */
final class HomeWidgetManagerDialog {
    private HomeWidgetManagerDialog() {}

    /**
     * Local state carried by a drag. group is the drag's mime label, so shortcut targets ignore
     * card drags and card targets ignore shortcut drags. parent is the container the dragged view
     * sat in when the drag began, and the drop handler compares it with its own parent to choose
     * between horizontal and vertical halves.
     */
    private static final class ReorderDrag {
        final String id;
        final String group;
        final ViewParent parent;

        ReorderDrag(String id, String group, ViewParent parent) {
            this.id = id;
            this.group = group;
            this.parent = parent;
        }
    }

    /**
     * Lets visibilityToggle report each new checked state of a card switch back to the preference
     * that stores it.
     */
    private interface VisibilityChange {
        void set(boolean visible);
    }

    /**
     * Reorder callback: targetIndex is already adjusted for the dragged item being removed from
     * its old slot in the list passed to attachReorder.
     */
    private interface MoveAction {
        void move(String id, int targetIndex);
    }

    /**
     * changed may be null; the preferences are mutated directly by every control, so closing
     * without Done still keeps all edits.
     */
    static void show(BibleActivity activity, HomeWidgetPreferences prefs, HomeShortcutPreferences shortcuts, Runnable changed) {
        Dialog dialog = new Dialog(activity);
        BibleSheetLayout root = new BibleSheetLayout(activity);
        root.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 16));
        root.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 28));
        LinearLayout header = BibleUi.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_gerer_laccueil_d6a493b), 20, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(BibleUi.iconButton(activity, "close", AppText.get(R.string.ui_fermer_la_personnalisation_826ea3d), dialog::dismiss), new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        root.addView(header);
        TextView intro = BibleUi.subtitle(activity, AppText.get(R.string.ui_choisissez_les_raccourcis_et_cartes_visibles_puis_maintene_9f3f615));
        intro.setTextSize(13);
        intro.setPadding(0, dp(activity, 8), 0, dp(activity, 12));
        root.addView(intro);
        LinearLayout list = BibleUi.column(activity);
        ScrollView scroll = BibleUi.scroll(activity, list);
        // Estimates about 74dp per row plus 86dp for the headings and chips, capped at 500dp. For
        // example, 8 cards and 12 shortcuts give 74 × 20 + 86 = 1566dp, so the cap applies; 3
        // items give 308dp.
        int count = prefs.order().size() + shortcuts.order().size();
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(dp(activity, 500), dp(activity, 74) * count + dp(activity, 86))
        ));
        root.constrainScroll(scroll);
        LinearLayout footer = BibleUi.row(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, dp(activity, 10), 0, 0);
        TextView reset = BibleUi.text(activity, AppText.get(R.string.ui_reinitialiser_e0e2ad5), 14, 0xff7052ff);
        reset.setTypeface(BibleUi.sans(activity, 600));
        reset.setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 14), dp(activity, 10));
        footer.addView(reset, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView doneButton = BibleUi.text(activity, AppText.get(R.string.ui_termine_3bc5972), 14, Color.WHITE);
        doneButton.setTypeface(BibleUi.sans(activity, 600));
        doneButton.setGravity(Gravity.CENTER);
        doneButton.setPadding(dp(activity, 22), dp(activity, 11), dp(activity, 22), dp(activity, 11));
        GradientDrawable action = new GradientDrawable();
        action.setColor(BibleUi.dark(activity) ? BibleUi.accentStrong(activity) : 0xff111111);
        action.setCornerRadius(dp(activity, 24));
        doneButton.setBackground(BibleUi.ripple(activity, action, 0x55ffffff));
        footer.addView(doneButton);
        root.addView(footer);
        // The flags are one-element arrays because the lambdas below can only capture effectively
        // final locals. changedFlag records any edit, and reported makes finish idempotent.
        boolean[] changedFlag = {false};
        boolean[] reported = {false};
        Runnable markChanged = () -> changedFlag[0] = true;
        // Done runs finish and then dismiss, which fires the dismiss listener and runs finish a
        // second time. The reported flag keeps the caller's callback to a single call.
        Runnable finish = () -> {
            if (changedFlag[0] && !reported[0]) {
                reported[0] = true;
                if (changed != null) changed.run();
            }
        };
        // The array lets the render lambda hand itself to renderRows as the rerender callback.
        // render[0] is read when the lambda runs, by which point it has been assigned.
        Runnable[] render = new Runnable[1];
        render[0] = () -> renderRows(activity, list, prefs, shortcuts, markChanged, render[0]);
        render[0].run();
        doneButton.setOnClickListener(v -> {
            finish.run();
            dialog.dismiss();
        });
        // Reset restores both preference sets and always counts as a change, even if nothing
        // differed, then rebuilds the list from the restored state.
        reset.setOnClickListener(v -> {
            prefs.reset();
            shortcuts.reset();
            markChanged.run();
            render[0].run();
        });
        // Covers the close icon, back press and outside taps, so edits are reported however the
        // sheet is left.
        dialog.setOnDismissListener(v -> finish.run());
        dialog.setContentView(root);
        // Uses a transparent window background so only the rounded sheet drawable shows, dimmed
        // behind at 0.32.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.32f;
            window.setAttributes(attributes);
        }
        // The width is applied from the show listener and again right after show; the height stays
        // WRAP_CONTENT so the sheet fits its content up to the capped scroll height.
        dialog.setOnShowListener(v -> {
            Window shown = dialog.getWindow();
            if (shown != null) shown.setLayout(BibleUi.sheetWidth(activity, 560, 1120), ViewGroup.LayoutParams.WRAP_CONTENT);
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(BibleUi.sheetWidth(activity, 560, 1120), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Clears and rebuilds every row. Row indices, the ordered id lists and the limit captured in
     * closures are only valid for one pass, so each edit that changes ordering or sizing must call
     * rerender.
     */
    private static void renderRows(BibleActivity activity, LinearLayout list, HomeWidgetPreferences prefs, HomeShortcutPreferences shortcuts, Runnable changed, Runnable rerender) {
        list.removeAllViews();
        addSectionHeading(activity, list, AppText.get(R.string.ui_raccourcis_0e0d640));
        // max is the number of shortcuts the current width can show. When it is smaller than the
        // total, the detail text and the count label mention the limit.
        int max = maxVisibleShortcuts(activity, shortcuts);
        addSectionDetail(activity, list, max < shortcuts.order().size()
                ? AppText.get(R.string.ui_choisissez_jusqua_d527a05) + max + AppText.get(R.string.ui_raccourcis_selon_la_largeur_disponible_et_maintenez_une_po_518799f)
                : AppText.get(R.string.ui_choisissez_les_raccourcis_visibles_et_maintenez_une_poigne_2f2382d));
        // The count view is passed down so a shortcut checkbox can update it in place before the
        // deferred rebuild.
        TextView count = BibleUi.subtitle(activity, shortcutCountLabel(shortcuts, max));
        count.setTextSize(11);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.bottomMargin = dp(activity, 7);
        list.addView(count, countParams);
        // Splits the shortcuts into visible and hidden ones, keeping each group's stored order.
        // orderedShortcuts places the visible ones first and is the index space for drags across
        // both grids. For example, order [a,b,c,d] with b and d visible gives [b,d,a,c], so a has
        // index 2, which is the hidden grid's offset 2 plus its own position 0.
        List<String> visibleShortcuts = new ArrayList<>();
        List<String> hiddenShortcuts = new ArrayList<>();
        for (String id : shortcuts.order()) {
            (shortcuts.isVisible(id) ? visibleShortcuts : hiddenShortcuts).add(id);
        }
        List<String> orderedShortcuts = new ArrayList<>(visibleShortcuts);
        orderedShortcuts.addAll(hiddenShortcuts);
        if (!visibleShortcuts.isEmpty()) {
            addSectionDetail(activity, list, AppText.get(R.string.ui_affiches_sur_laccueil_6ac3b48));
            renderShortcutGrid(activity, list, visibleShortcuts, 0, orderedShortcuts, shortcuts, max, count, true, changed, rerender);
        }
        if (!hiddenShortcuts.isEmpty()) {
            addSectionDetail(activity, list, AppText.get(R.string.ui_autres_raccourcis_09a769e));
            renderShortcutGrid(activity, list, hiddenShortcuts, visibleShortcuts.size(), orderedShortcuts, shortcuts, max, count, false, changed, rerender);
        }
        addSectionHeading(activity, list, AppText.get(R.string.ui_cartes_de_laccueil_bfb2d7a));
        addSectionDetail(activity, list, AppText.get(R.string.ui_les_cartes_compatibles_peuvent_aussi_etre_epinglees_comme__c01dbdb));
        LinearLayout style = BibleUi.row(activity);
        String[] densities = {
                AppText.get(R.string.ui_confort_745c7b9),
                AppText.get(R.string.ui_compact_1df39aa),
                AppText.get(R.string.ui_petit_08fdbc7)
        };
        // Density values are the chip indices 0 to 2; a chip is shown selected when
        // prefs.density() equals its index.
        for (int index = 0; index < densities.length; index++) {
            final int value = index;
            TextView chip = BibleUi.chip(activity, densities[index], prefs.density() == value, () -> {
                prefs.setDensity(value);
                changed.run();
                rerender.run();
            });
            chip.setMinHeight(dp(activity, 48));
            style.addView(chip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        list.addView(style);
        // The column chips, the per-card width and height choosers and the card grid exist only
        // when the smallest screen width is at least 600dp.
        boolean wide = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        if (wide) {
            addSectionDetail(activity, list, AppText.get(R.string.ui_la_grille_sadapte_a_la_largeur_disponible_et_a_la_taille_d_c0bbdb7));
            LinearLayout layout = BibleUi.row(activity);
            // Column values run from 0 to 3, where 0 is stored as the automatic layout and
            // labelled separately.
            for (int value = 0; value <= 3; value++) {
                final int columns = value;
                String label = value == 0 ? AppText.get(R.string.ui_auto_c614ba7) : value + " col.";
                TextView chip = BibleUi.chip(activity, label, prefs.columns() == value, () -> {
                    prefs.setColumns(columns);
                    changed.run();
                    rerender.run();
                });
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                chipParams.rightMargin = dp(activity, 5);
                layout.addView(chip, chipParams);
            }
            list.addView(layout);
            BibleUi.gap(activity, list, 12);
        }
        // cardGrid is non-null exactly when wide is true, and the wide branch below relies on that
        // when it calls addCard.
        AdaptiveCardGrid cardGrid = wide ? new AdaptiveCardGrid(activity, 260, 3) : null;
        if (cardGrid != null) {
            cardGrid.setPreferredColumns(prefs.columns());
            list.addView(cardGrid);
        }
        List<String> ids = prefs.order();
        for (int index = 0; index < ids.size(); index++) {
            final int currentIndex = index;
            String id = ids.get(currentIndex);
            LinearLayout row = BibleUi.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(activity, 8), dp(activity, 7), dp(activity, 10), dp(activity, 7));
            GradientDrawable rowBackground = new GradientDrawable();
            // Alternates the row surface by index parity so neighbouring rows stand apart.
            rowBackground.setColor(BibleUi.themedSurface(activity, currentIndex % 2 == 0 ? 0xfff7f8fc : 0xfffdfdff));
            rowBackground.setCornerRadius(dp(activity, 18));
            row.setBackground(rowBackground);
            LinearLayout.LayoutParams rowParams = itemParams(activity);
            // target is the view that is dragged and that accepts drops. In wide mode it becomes
            // the holder, so the width and height chips move together with the row.
            LinearLayout target = row;
            if (wide) {
                LinearLayout holder = BibleUi.column(activity);
                holder.setBackground(rowBackground);
                target = holder;
                // The background moves from the row to the holder so the row and its chips form a
                // single rounded tile.
                row.setBackground(null);
                holder.addView(row);
                final String gridId = id;
                int span = prefs.span(gridId);
                // A span of 0 is the full-row label; otherwise the number is followed by a
                // singular suffix for 1 and a plural suffix for larger values.
                String spanLabel = span == 0 ? AppText.get(R.string.ui_ligne_entiere_6cf8c38) : span + (span == 1 ? AppText.get(R.string.ui_case_e07f650) : AppText.get(R.string.ui_cases_c8540ed));
                TextView spanButton = BibleUi.chip(activity, spanLabel + "  ⌄", false, () -> {
                    String[] labels = {
                            AppText.get(R.string.ui_ligne_entiere_6cf8c38),
                            AppText.get(R.string.ui_une_case_b44ace8),
                            AppText.get(R.string.ui_deux_cases_75ebf27),
                            AppText.get(R.string.ui_trois_cases_6765943)
                    };
                    // The chooser's label index equals the stored span (0 full row, 1 to 3 cells),
                    // so the current span preselects the entry and the result is stored as is.
                    BibleChoiceSheet.show(activity, AppText.get(R.string.ui_largeur_de_85c821b) + HomeWidgetPreferences.label(gridId) + " »", labels, prefs.span(gridId), result -> {
                        prefs.setSpan(gridId, result);
                        changed.run();
                        rerender.run();
                    });
                });
                LinearLayout.LayoutParams spanParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                spanParams.setMargins(dp(activity, 8), 0, dp(activity, 8), dp(activity, 8));
                holder.addView(spanButton, spanParams);
                // Height values are 0 for automatic and 1 to 4 cells, matching the five chooser
                // labels by index.
                int rowSpan = prefs.rows(gridId);
                String rowLabel = rowSpan == 0 ? AppText.get(R.string.ui_hauteur_auto_a2f01c3) : rowSpan + AppText.get(R.string.ui_case_s_en_hauteur_91e3f72);
                TextView rowButton = BibleUi.chip(activity, rowLabel + "  ⌄", false, () -> {
                    String[] labels = {
                            AppText.get(R.string.ui_hauteur_automatique_f1f94ec),
                            AppText.get(R.string.ui_une_case_144_dp_c582ca3),
                            AppText.get(R.string.ui_deux_cases_75ebf27),
                            AppText.get(R.string.ui_trois_cases_6765943),
                            AppText.get(R.string.ui_quatre_cases_e164d1c)
                    };
                    BibleChoiceSheet.show(activity, AppText.get(R.string.ui_hauteur_de_454450d) + HomeWidgetPreferences.label(gridId) + " »", labels, prefs.rows(gridId), result -> {
                        prefs.setRows(gridId, result);
                        changed.run();
                        rerender.run();
                    });
                });
                LinearLayout.LayoutParams rowChipParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowChipParams.setMargins(dp(activity, 8), 0, dp(activity, 8), dp(activity, 8));
                holder.addView(rowButton, rowChipParams);
                // The grid receives the span read at render time; a later change reaches the grid
                // through the rebuild that follows setSpan.
                cardGrid.addCard(holder, prefs.span(gridId));
            } else {
                list.addView(row, rowParams);
            }
            final String sourceId = id;
            View handle = createHandle(activity, HomeWidgetPreferences.label(sourceId));
            handle.setContentDescription(AppText.get(R.string.ui_maintenir_pour_deplacer_9846894) + HomeWidgetPreferences.label(sourceId));
            row.addView(handle, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
            TextView label = BibleUi.text(activity, HomeWidgetPreferences.label(sourceId), 14, 0xff111111);
            label.setTypeface(BibleUi.sans(activity, 500));
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The devotions card gets a source chooser that also refreshes the home widgets
            // directly. smart_message gets an empty view of the same size so its switch lines up
            // with the other rows. Every other card gets a button that pins it as an Android
            // widget.
            if ("devotions".equals(sourceId)) {
                FrameLayout chooser = BibleUi.iconButton(activity, "calendar", AppText.get(R.string.ui_choisir_le_devotionnel_du_widget_e342ca7), () -> DevotionalHomeCard.chooseSource(activity, () -> {
                    changed.run();
                    activity.refreshHomeWidgets();
                }));
                row.addView(chooser, new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 44)));
            } else if ("smart_message".equals(sourceId)) {
                row.addView(new View(activity), new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 44)));
            } else {
                FrameLayout pin = BibleUi.iconButton(activity, "phone", AppText.get(R.string.ui_ajouter_1eded4a) + HomeWidgetPreferences.label(sourceId) + AppText.get(R.string.ui_comme_widget_android_ad16067), () -> BibleAndroidWidgets.pin(activity, sourceId));
                row.addView(pin, new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 44)));
            }
            // Unlike shortcuts, card visibility has no limit, and toggling only marks a change
            // without rebuilding the list.
            Switch toggle = visibilityToggle(
                    activity,
                    prefs.isVisible(sourceId),
                    AppText.get(R.string.ui_afficher_la_carte_bc29c0a) + HomeWidgetPreferences.label(sourceId) + " »",
                    visible -> {
                        prefs.setVisible(sourceId, visible);
                        changed.run();
                    }
            );
            row.addView(toggle);
            // Card drops use a column count of 3 in wide mode, so halves can be horizontal there.
            // The narrow list passes 0, so drops there always compare against vertical halves.
            attachReorder(target, handle, sourceId, currentIndex, ids, prefs::move,
                    "bible-home-widget", wide ? 3 : 0, changed, rerender);
        }
    }

    /**
     * Lays ids out in rows of four. A short last row is padded with weighted spacers so its cards
     * keep a quarter of the width; six ids, for example, give a full row and then two cards
     * followed by two spacers. Each card gets globalOffset plus its local position as its index in
     * orderedShortcuts.
     */
    private static void renderShortcutGrid(BibleActivity activity, LinearLayout list,
                                           List<String> ids, int globalOffset,
                                           List<String> orderedShortcuts,
                                           HomeShortcutPreferences shortcuts,
                                           int max, TextView count,
                                           boolean activeSection, Runnable changed,
                                           Runnable rerender) {
        int columns = 4;
        for (int start = 0; start < ids.size(); start += columns) {
            LinearLayout row = BibleUi.row(activity);
            row.setGravity(Gravity.TOP);
            row.setPadding(dp(activity, 3), dp(activity, 4), dp(activity, 3), dp(activity, 4));
            if (activeSection) {
                row.setBackground(BibleUi.rounded(activity, 0xffe4ddff, 20));
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dp(activity, 7);
            list.addView(row, rowParams);
            for (int offset = 0; offset < columns; offset++) {
                int sourceIndex = start + offset;
                if (sourceIndex < ids.size()) {
                    renderShortcutCard(activity, row, ids.get(sourceIndex), globalOffset + sourceIndex,
                            orderedShortcuts, shortcuts, max, count, columns, changed, rerender);
                } else {
                    LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(
                            0, 1, 1);
                    spacer.leftMargin = dp(activity, 3);
                    spacer.rightMargin = dp(activity, 3);
                    row.addView(new View(activity), spacer);
                }
            }
        }
    }

    /**
     * The limit depends on the screen width as computed by HomeShortcutLayout and on how many
     * shortcuts exist.
     */
    private static int maxVisibleShortcuts(BibleActivity activity, HomeShortcutPreferences shortcuts) {
        return HomeShortcutLayout.capacity(activity, shortcuts.order().size());
    }

    /**
     * Includes "of max" only when the width cannot fit every shortcut; otherwise it shows just the
     * visible count.
     */
    private static String shortcutCountLabel(HomeShortcutPreferences shortcuts, int max) {
        int visible = shortcuts.visibleCount();
        if (max < shortcuts.order().size()) {
            return visible + AppText.get(R.string.ui_sur_1a7d12f) + max + AppText.get(R.string.ui_raccourcis_affiches_764180f);
        }
        return visible + AppText.get(R.string.ui_raccourcis_affiches_764180f);
    }

    /**
     * Builds one shortcut tile with an icon, a label, a checkbox and a drag handle. It adds the
     * tile to row and wires it for reordering within orderedShortcuts.
     */
    private static void renderShortcutCard(BibleActivity activity, LinearLayout row,
                                           String id, int index, List<String> orderedShortcuts,
                                           HomeShortcutPreferences shortcuts, int max,
                                           TextView count, int columns,
                                           Runnable changed, Runnable rerender) {
        String title = HomeShortcutPreferences.title(id);
        LinearLayout card = BibleUi.column(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(activity, 4), dp(activity, 8), dp(activity, 4), dp(activity, 4));
        card.setMinimumHeight(dp(activity, 136));
        GradientDrawable background = new GradientDrawable();
        boolean selected = shortcuts.isVisible(id);
        background.setColor(BibleUi.themedSurface(activity, selected ? 0xffe4ddff : 0xfffdfdff));
        background.setCornerRadius(dp(activity, 15));
        if (selected) background.setStroke(dp(activity, 1), BibleUi.accent(activity));
        card.setBackground(background);
        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(BibleUi.rounded(
                activity,
                BibleUi.themedSurface(activity, HomeShortcutPreferences.color(id)),
                13
        ));
        icon.addView(new BibleIconView(activity, HomeShortcutPreferences.icon(id), BibleUi.textColor(activity, 0xff111111)),
                new FrameLayout.LayoutParams(dp(activity, 20), dp(activity, 20), Gravity.CENTER));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(icon, iconParams);
        TextView label = BibleUi.text(activity, HomeShortcutPreferences.label(id), 11, 0xff111111);
        label.setTypeface(BibleUi.sans(activity, 600));
        label.setGravity(Gravity.CENTER);
        label.setMinHeight(dp(activity, 32));
        label.setContentDescription(title);
        card.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CheckBox toggleBox = new CheckBox(activity);
        toggleBox.setChecked(selected);
        toggleBox.setContentDescription(AppText.get(R.string.ui_afficher_le_raccourci_3aa82c7) + title + " »");
        toggleBox.setPadding(0, 0, 0, 0);
        toggleBox.setMinimumWidth(0);
        toggleBox.setMinimumHeight(0);
        toggleBox.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{BibleUi.accent(activity), BibleUi.textColor(activity, 0xff70758d)}
        ));
        // The listener is kept in an array so the lambda can detach and reattach itself while it
        // reverts the checkbox.
        CompoundButton.OnCheckedChangeListener[] listener = new CompoundButton.OnCheckedChangeListener[1];
        listener[0] = (button, visible) -> {
            boolean previous = shortcuts.isVisible(id);
            // setVisible is given max and returns false when it refuses the change, for example
            // when showing one more would exceed the limit. The box is then reset to its previous
            // state with the listener removed, so the revert does not re-enter this handler, and
            // the user is told the limit.
            if (!shortcuts.setVisible(id, visible, max)) {
                button.setOnCheckedChangeListener(null);
                button.setChecked(previous);
                button.setOnCheckedChangeListener(listener[0]);
                activity.feedback(AppText.get(R.string.ui_avec_cette_largeur_decran_affichez_au_maximum_afdc4cc) + max
                        + AppText.get(R.string.ui_raccourcis_masquez_en_un_pour_en_ajouter_un_autre_f7b9016));
                return;
            }
            // The count updates at once, but the rebuild is posted because it removes this
            // checkbox while its own callback is still running. On the next pass the tile moves
            // between the visible and hidden grids.
            count.setText(shortcutCountLabel(shortcuts, max));
            changed.run();
            card.post(rerender);
        };
        toggleBox.setOnCheckedChangeListener(listener[0]);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44));
        checkParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Gives the small checkbox a 44dp tap area. Taps on the frame toggle the box, and the
        // frame is hidden from accessibility so the checkbox stays the single announced control.
        FrameLayout checkTouchArea = new FrameLayout(activity);
        checkTouchArea.addView(toggleBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        checkTouchArea.setOnClickListener(v -> toggleBox.toggle());
        checkTouchArea.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(checkTouchArea, checkParams);
        View handle = createHandle(activity, title);
        handle.setBackground(BibleUi.ripple(
                activity,
                BibleUi.rounded(activity, 0xfffdfdff, 18),
                0x227052ff
        ));
        card.addView(handle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48)));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cardParams.leftMargin = dp(activity, 3);
        cardParams.rightMargin = dp(activity, 3);
        row.addView(card, cardParams);
        // The move receives orderedShortcuts so a position in the combined visible-then-hidden
        // list can be applied to the stored order. Four columns make drops within one grid row
        // compare horizontal halves.
        attachReorder(card, handle, id, index, orderedShortcuts,
                (shortcutId, position) -> shortcuts.move(shortcutId, position, orderedShortcuts),
                "bible-home-shortcut", columns, changed, rerender);
    }

    /**
     * Builds a padded, vertically centred row with a rounded surface that alternates by index
     * parity, the same styling renderRows applies inline.
     */
    private static LinearLayout createRow(BibleActivity activity, int index) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 8), dp(activity, 7), dp(activity, 10), dp(activity, 7));
        GradientDrawable background = new GradientDrawable();
        background.setColor(BibleUi.themedSurface(activity, index % 2 == 0 ? 0xfff7f8fc : 0xfffdfdff));
        background.setCornerRadius(dp(activity, 18));
        row.setBackground(background);
        return row;
    }

    /**
     * Full-width, wrap-height params with a 7dp gap below each item.
     */
    private static LinearLayout.LayoutParams itemParams(BibleActivity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(activity, 7);
        return params;
    }

    /**
     * Returns a drag-icon frame whose description names the item. Long-press behaviour is added
     * later by attachReorder.
     */
    private static View createHandle(BibleActivity activity, String title) {
        FrameLayout handle = new FrameLayout(activity);
        handle.addView(new BibleIconView(activity, "drag", BibleUi.textColor(activity, 0xff70758d)),
                new FrameLayout.LayoutParams(dp(activity, 22), dp(activity, 22), Gravity.CENTER));
        handle.setContentDescription(AppText.get(R.string.ui_maintenir_pour_deplacer_9846894) + title);
        return handle;
    }

    /**
     * Adds a 14sp section title with a small top margin, separating the shortcut and card
     * sections.
     */
    private static void addSectionHeading(BibleActivity activity, LinearLayout list, String text) {
        TextView heading = BibleUi.sectionTitle(activity, text);
        heading.setTextSize(14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(activity, 5);
        params.bottomMargin = dp(activity, 1);
        list.addView(heading, params);
    }

    /**
     * Adds an 11sp explanatory line with a 6dp gap below.
     */
    private static void addSectionDetail(BibleActivity activity, LinearLayout list, String text) {
        TextView detail = BibleUi.subtitle(activity, text);
        detail.setTextSize(11);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(activity, 6);
        list.addView(detail, params);
    }

    /**
     * The thumb and track tints switch on dark mode. The listener is attached after setChecked, so
     * the initial state does not report a change.
     */
    private static Switch visibilityToggle(BibleActivity activity, boolean checked,
                                           String description, VisibilityChange change) {
        Switch toggle = new Switch(activity);
        toggle.setChecked(checked);
        toggle.setContentDescription(description);
        int accent = BibleUi.accent(activity);
        toggle.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{accent, BibleUi.dark(activity) ? 0xffa3a3ae : 0xfff7f7fb}
        ));
        toggle.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{BibleUi.dark(activity) ? 0x887a66ee : 0x887052ff, BibleUi.dark(activity) ? 0x55575a67 : 0x55a5a8b6}
        ));
        toggle.setOnCheckedChangeListener((button, visible) -> change.set(visible));
        return toggle;
    }

    private static void attachReorder(LinearLayout target, View handle, String id,
                                      int index, List<String> ids, MoveAction move,
                                      String mimeType, int gridColumns,
                                      Runnable changed, Runnable rerender) {
        // A long press starts a drag whose shadow is the whole target. The clip carries the id
        // under the group label, and the ReorderDrag local state is what the drop listeners
        // actually read. The return value tells the framework whether the drag started.
        handle.setOnLongClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            ClipData data = ClipData.newPlainText(mimeType, id);
            return target.startDragAndDrop(data,
                    new View.DragShadowBuilder(target),
                    new ReorderDrag(id, mimeType, target.getParent()), 0);
        });
        // Foreign or other-group drags are refused by returning false, so at drag start this view
        // stops receiving events for that drag.
        target.setOnDragListener((dropTarget, event) -> {
            if (!(event.getLocalState() instanceof ReorderDrag)) return false;
            ReorderDrag drag = (ReorderDrag) event.getLocalState();
            if (!mimeType.equals(drag.group)) return false;
            switch (event.getAction()) {
                // Slightly enlarges the target while a drag hovers over it and restores it on exit
                // or at drag end.
                case DragEvent.ACTION_DRAG_ENTERED:
                    target.animate().scaleX(1.015f).scaleY(1.015f).setDuration(100).start();
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    target.animate().scaleX(1f).scaleY(1f).setDuration(130).start();
                    return true;
                case DragEvent.ACTION_DROP:
                    String dragged = drag.id;
                    // Dropping an item on itself, or an id no longer in the list, is consumed with
                    // no move.
                    if (dragged == null || dragged.equals(id)) return true;
                    int from = ids.indexOf(dragged);
                    if (from < 0) return true;
                    // Dropping on the trailing half inserts after this item.
                    boolean below = gridColumns > 1 && drag.parent == target.getParent()
                            ? event.getX() > target.getWidth() / 2f
                            : event.getY() > target.getHeight() / 2f;
                    // Removing the dragged item first shifts later indices down by one, so drops
                    // past its old slot are decremented. For example, in [a,b,c,d] dragging a (0)
                    // onto the trailing half of c (2) gives 3, then 2, and the result is
                    // [b,c,a,d]. Dragging d (3) onto the leading half of b (1) stays 1 and gives
                    // [a,d,b,c].
                    int targetIndex = index + (below ? 1 : 0);
                    if (from >= 0 && from < index) targetIndex--;
                    move.move(dragged, targetIndex);
                    // The rebuild recreates every row with fresh indices, so later drags use the
                    // new order.
                    rerender.run();
                    changed.run();
                    return true;
                default:
                    return true;
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels for this activity.
     */
    private static int dp(BibleActivity activity, float value) {
        return BibleUi.dp(activity, value);
    }

}
