/*
 * Builds and shows a dialog in which the user picks a color and an icon for one workspace, then
 * saves the choice through WorkspacePresentationStore. The dialog starts from the stored
 * presentation, which is turned into list positions with colorIndex and iconIndex. Clicks change
 * only two shared one-element index holders and repaint the matching row of views. Nothing is
 * written until the positive button runs; it turns the indices back into a color string and an
 * icon name, saves them, and then calls the optional onSaved callback.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helper only; the private constructor keeps it from being instantiated.
 */
final class WorkspacePresentationPicker {
    private WorkspacePresentationPicker() {
    }

    /**
     * Does nothing when the activity, store or workspace id is null. workspaceName is only placed
     * inside the dialog title, so a null name shows up as text. onSaved may be null.
     */
    static void show(
            BibleActivity activity,
            String workspaceId,
            String workspaceName,
            WorkspacePresentationStore store,
            Runnable onSaved
    ) {
        if (activity == null || store == null || workspaceId == null) return;
        // One-element arrays hold the current selection because lambdas can only capture
        // effectively final locals. The click listeners write into them, and the save button reads
        // them.
        int[] colorIndex = new int[1];
        int[] iconIndex = new int[1];
        WorkspacePresentationStore.Presentation current = store.get(workspaceId);
        // A stored color that is not in the palette canonicalizes to the default. If the default
        // is not in the palette either, colorIndex falls back to position 0.
        colorIndex[0] = WorkspacePresentationStore.colorIndex(current.colorHex);
        iconIndex[0] = WorkspacePresentationStore.iconIndex(current.icon);

        LinearLayout content = BibleUi.column(activity);
        content.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 2), BibleUi.dp(activity, 20), BibleUi.dp(activity, 8));

        content.addView(sectionTitle(activity, AppText.get(R.string.ui_couleur_145c432)));
        HorizontalScrollView colorScroller = new HorizontalScrollView(activity);
        colorScroller.setHorizontalScrollBarEnabled(false);
        colorScroller.setClipToPadding(false);
        LinearLayout colorRow = BibleUi.row(activity);
        List<FrameLayout> swatches = new ArrayList<>();
        // Each swatch is a FrameLayout whose child 0 is the filled circle and child 1 is the check
        // mark. updateSwatches reaches both children by position, so this order must not change.
        for (int index = 0; index < WorkspacePresentationStore.colorCount(); index++) {
            FrameLayout swatch = new FrameLayout(activity);
            swatch.setFocusable(true);
            View fill = new View(activity);
            swatch.addView(fill, new FrameLayout.LayoutParams(
                    BibleUi.dp(activity, 38), BibleUi.dp(activity, 38), Gravity.CENTER));
            BibleIconView check = new BibleIconView(activity, "check", 0xff111111);
            swatch.addView(check, new FrameLayout.LayoutParams(
                    BibleUi.dp(activity, 18), BibleUi.dp(activity, 18), Gravity.CENTER));
            // The loop variable is copied so the lambda captures a final value. The listener reads
            // the swatches list, which is only complete after the loop ends. That is fine because
            // clicks arrive later.
            int targetIndex = index;
            swatch.setOnClickListener(view -> {
                colorIndex[0] = targetIndex;
                updateSwatches(activity, swatches, targetIndex);
            });
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48));
            swatchParams.rightMargin = BibleUi.dp(activity, 5);
            colorRow.addView(swatch, swatchParams);
            swatches.add(swatch);
        }
        colorScroller.addView(colorRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(colorScroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 52)));
        // Paints the initial selection. The fill, check mark and description are set only by
        // updateSwatches, so without this call no swatch would have a background until the first
        // click.
        updateSwatches(activity, swatches, colorIndex[0]);

        TextView iconTitle = sectionTitle(activity, AppText.get(R.string.ui_icone_f58b269));
        LinearLayout.LayoutParams iconTitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconTitleParams.topMargin = BibleUi.dp(activity, 12);
        content.addView(iconTitle, iconTitleParams);
        LinearLayout iconGrid = BibleUi.column(activity);
        List<LinearLayout> iconCells = new ArrayList<>();
        // Icons are laid out as a 2 x 3 grid
        for (int row = 0; row < 2; row++) {
            LinearLayout iconRow = BibleUi.row(activity);
            for (int column = 0; column < 3; column++) {
                // Row-major position, so row 1 column 2 gives 1*3+2 = 5. The six cells 0..5 cover
                // every entry of the store's six-item ICONS array. Adding icons there without
                // changing this grid would leave the extra icons unselectable.
                int index = row * 3 + column;
                LinearLayout cell = BibleUi.column(activity);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 5), BibleUi.dp(activity, 4), BibleUi.dp(activity, 4));
                // The icon must stay child 0 of the cell, because updateIconCells casts
                // getChildAt(0) to BibleIconView to recolor it.
                BibleIconView icon = new BibleIconView(
                        activity, WorkspacePresentationStore.iconName(index), BibleUi.textColor(activity, 0xff111111));
                cell.addView(icon, new LinearLayout.LayoutParams(BibleUi.dp(activity, 24), BibleUi.dp(activity, 24)));
                TextView label = BibleUi.text(
                        activity, WorkspacePresentationStore.iconLabel(index), 10, 0xff70758d);
                label.setGravity(Gravity.CENTER);
                cell.addView(label, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int targetIndex = index;
                cell.setOnClickListener(view -> {
                    iconIndex[0] = targetIndex;
                    updateIconCells(activity, iconCells, targetIndex);
                });
                cell.setMinimumHeight(BibleUi.dp(activity, 58));
                // Width 0 with weight 1 splits each row into three equal cells, whatever the label
                // lengths.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                cellParams.setMargins(BibleUi.dp(activity, 3), BibleUi.dp(activity, 3), BibleUi.dp(activity, 3), BibleUi.dp(activity, 3));
                iconRow.addView(cell, cellParams);
                iconCells.add(cell);
            }
            iconGrid.addView(iconRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        content.addView(iconGrid);
        updateIconCells(activity, iconCells, iconIndex[0]);

        // Cancel has no listener, so it dismisses the dialog and the changed indices are simply
        // dropped. The store is untouched.
        AlertDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_personnaliser_4ec1623) + workspaceName + " »")
                .setView(content)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (ignored, which) -> {
                    // Only positions are kept during editing. Here they are mapped back to a color
                    // string and an icon name, and store.save canonicalizes both again before
                    // writing.
                    store.save(
                            workspaceId,
                            WorkspacePresentationStore.colorHex(colorIndex[0]),
                            WorkspacePresentationStore.iconName(iconIndex[0])
                    );
                    if (onSaved != null) onSaved.run();
                })
                .create();
        // The window is sized after show(). The width comes from BibleUi.sheetWidth with 420 and
        // 640 as arguments, and the height wraps the content. getWindow() can return null, hence
        // the guard.
        dialog.show();
        if (dialog.getWindow() != null) {
            int screenWidth = Math.round(
                    activity.getResources().getDisplayMetrics().widthPixels
                            / activity.getResources().getDisplayMetrics().density);
            dialog.getWindow().setLayout(BibleUi.sheetWidth(activity, 420, 640), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shared heading style for the color and icon sections: 14-size text, weight 600, with extra
     * top and bottom padding.
     */
    private static TextView sectionTitle(BibleActivity activity, String label) {
        TextView title = BibleUi.text(activity, label, 14, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        title.setPadding(0, BibleUi.dp(activity, 8), 0, BibleUi.dp(activity, 7));
        return title;
    }

    /**
     * Rebuilds the oval drawable for every swatch on each call instead of patching only the old
     * and new choice. The selected swatch gets a 3dp accent stroke and a visible check; the others
     * get a 1dp stroke whose color depends on dark mode. Color.parseColor throws
     * IllegalArgumentException on a string it cannot parse, so every palette entry must be a valid
     * color string.
     */
    private static void updateSwatches(BibleActivity activity, List<FrameLayout> swatches, int selectedIndex) {
        for (int index = 0; index < swatches.size(); index++) {
            FrameLayout swatch = swatches.get(index);
            boolean selected = index == selectedIndex;
            GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.OVAL);
            fill.setColor(Color.parseColor(WorkspacePresentationStore.colorHex(index)));
            fill.setStroke(BibleUi.dp(activity, selected ? 3 : 1),
                    selected ? BibleUi.accent(activity) : (BibleUi.dark(activity) ? 0x66787888 : 0x55ffffff));
            swatch.getChildAt(0).setBackground(fill);
            swatch.getChildAt(1).setVisibility(selected ? View.VISIBLE : View.GONE);
            swatch.setSelected(selected);
            // The accessibility text is the color label plus a "selected" suffix only on the
            // chosen swatch, so screen readers can announce which color is active.
            swatch.setContentDescription(
                    AppText.get(R.string.ui_couleur_ade3323)
                    + WorkspacePresentationStore.colorLabel(index) + (selected ? AppText.get(R.string.ui_selectionnee_cb6fc0b) : ""));
        }
    }

    /**
     * Same pattern as updateSwatches, for icon cells. It swaps the rounded background, recolors
     * the icon, and updates the selected state and description of every cell.
     */
    private static void updateIconCells(BibleActivity activity, List<LinearLayout> cells, int selectedIndex) {
        for (int index = 0; index < cells.size(); index++) {
            LinearLayout cell = cells.get(index);
            boolean selected = index == selectedIndex;
            cell.setBackground(BibleUi.rounded(activity, selected ? 0xffe4ddff : 0xfffdfdff, 14));
            BibleIconView icon = (BibleIconView) cell.getChildAt(0);
            icon.setColor(selected ? BibleUi.textColor(activity, 0xff7052ff) : BibleUi.textColor(activity, 0xff111111));
            cell.setSelected(selected);
            cell.setContentDescription(
                    AppText.get(R.string.ui_icone_3693503)
                    + WorkspacePresentationStore.iconLabel(index) + (selected ? AppText.get(R.string.ui_selectionnee_cb6fc0b) : ""));
        }
    }
}
