/*
 * Builds and shows a bottom-sheet Dialog for an Activity: a drag handle, a header with title,
 * subtitle, compact header buttons and a close button, and a height-capped scrolling body of
 * actions. Every public entry point funnels into showActions, which builds the views, runs a
 * render step that fills the body as a list or a grid, sizes the window, then staggers an entry
 * animation over the body rows. Tapping any action dismisses the dialog first and runs the
 * action's callback from the dismiss listener, so work starts only once the sheet is gone. The
 * reader menu adds a grid/list toggle whose choice is read from and written to ReaderMoreDisplay.
 */
package com.ixvitor.bible.bible.ui;

import static com.ixvitor.bible.bible.ui.BibleUi.accent;
import static com.ixvitor.bible.bible.ui.BibleUi.accentStrong;
import static com.ixvitor.bible.bible.ui.BibleUi.background;
import static com.ixvitor.bible.bible.ui.BibleUi.column;
import static com.ixvitor.bible.bible.ui.BibleUi.dark;
import static com.ixvitor.bible.bible.ui.BibleUi.dp;
import static com.ixvitor.bible.bible.ui.BibleUi.enter;
import static com.ixvitor.bible.bible.ui.BibleUi.ripple;
import static com.ixvitor.bible.bible.ui.BibleUi.rounded;
import static com.ixvitor.bible.bible.ui.BibleUi.row;
import static com.ixvitor.bible.bible.ui.BibleUi.sans;
import static com.ixvitor.bible.bible.ui.BibleUi.sheetWidth;
import static com.ixvitor.bible.bible.ui.BibleUi.surface;
import static com.ixvitor.bible.bible.ui.BibleUi.text;
import static com.ixvitor.bible.bible.ui.BibleUi.textColor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

/**
 * Bottom sheet with a large title, optional header actions and a scrollable action list.
 */
public final class BibleActionSheet {

    /**
     * Only static entry points are offered, so no instance is ever created.
     */
    private BibleActionSheet() {
    }

    /**
     * A single sheet row descriptor.
     */
    public static final class Action {
        /**
         * Optional stable key; rows and grid tiles use it as their view tag, and gridAction uses
         * it to look up a toolbar shortcut. The untagged constructors leave it null.
         */
        final String id;
        final String icon;
        /**
         * The title and detail are joined as "title. detail" for the accessibility description,
         * and header buttons also show the detail as a tooltip.
         */
        final String title;
        final String detail;
        /**
         * Fill colour of the rounded icon badge in list rows and grid tiles; header buttons ignore
         * it.
         */
        final int color;
        /**
         * May be null; runActionAfterDismiss then only closes the sheet.
         */
        final Runnable callback;
        final boolean selected;

        /**
         * Creates an untagged action with an icon, labels, display colour and callback.
         */
        public Action(String icon, String title, String detail, int color, Runnable callback) {
            // Defaults to not selected; every public constructor ends in the private full one.
            this(icon, title, detail, color, callback, false);
        }

        /** Creates an untagged action with an explicit selected state. */
        public Action(String icon, String title, String detail, int color, Runnable callback, boolean selected) {
            this(null, icon, title, detail, color, callback, selected);
        }

        /** Creates an action with an explicit stable identity. */
        public Action(String id, String icon, String title, String detail, int color, Runnable callback) {
            this(id, icon, title, detail, color, callback, false);
        }

        /** Complete descriptor including stable identity and optional selected state. */
        private Action(String id, String icon, String title, String detail, int color, Runnable callback,
                       boolean selected) {
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.detail = detail;
            this.color = color;
            this.callback = callback;
            this.selected = selected;
        }
    }

    /**
     * Shows a bottom sheet with detailed rows and optional header actions.
     */
    public static void show(Activity activity, String title, String subtitle, Action... actions) {
        showInternal(activity, title, subtitle, null, actions);
    }

    /**
     * Shows a sheet with one compact button in the sheet header.
     */
    public static void showWithHeaderAction(Activity activity, String title, String subtitle,
                                            Action headerAction, Action... actions) {
        showInternal(activity, title, subtitle, headerAction, actions);
    }

    private static void showInternal(Activity activity, String title, String subtitle,
                                     Action headerAction, Action... actions) {
        // A null header action becomes an empty array, so the header gets only the close button.
        showWithHeaderActions(activity, title, subtitle,
            headerAction == null ? new Action[0] : new Action[]{headerAction}, actions);
    }

    /** Shows a bottom sheet with any number of compact header actions plus scrollable detailed rows. */
    public static void showWithHeaderActions(Activity activity, String title, String subtitle,
                                             Action[] headerActions, Action... actions) {
        showActions(activity, title, subtitle, headerActions, false, actions);
    }

    /** Shows the reader menu with one header action and a switchable grid or list view. */
    public static void showReaderMenu(Activity activity, String title, String subtitle, Action settingsHeaderAction,
                                      Action... actions) {
        // The settings action is always wrapped in a one-element array, even when null; the header
        // loop skips null entries.
        showActions(activity, title, subtitle,
            new Action[]{settingsHeaderAction}, true, actions);
    }

    /** Builds the common action sheet skeleton, then renders either list rows or a reader grid. */
    private static void showActions(Activity activity, String title, String subtitle,
                                    Action[] headerActions, boolean readerMenu, Action... actions) {
        // By precedence this reads "actions == null, or no rows and no header actions"; a
        // finishing or destroyed activity also skips the sheet, since a dialog can't be shown over
        // it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || actions == null || actions.length == 0 && headerActions.length == 0) {
            return;
        }

        // The dialog is captured by every click lambda below, so they can dismiss it.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        BibleSheetLayout root = new BibleSheetLayout(activity);
        root.setPadding(dp(activity, 18), dp(activity, 10), dp(activity, 18), dp(activity, 16));
        GradientDrawable sheetBackground = rounded(activity, 0xFFFDFDFF, 30);
        // The stroke colour follows dark mode.
        sheetBackground.setStroke(dp(activity, 1), dark(activity) ? 0xFF393A47 : 0xFFEDF0F8);
        root.setBackground(sheetBackground);
        root.setElevation(dp(activity, 14));

        FrameLayout handleTouchArea = new FrameLayout(activity);
        // The handle strip is 18dp tall while the visible bar is only 38 by 4dp, which gives drag
        // gestures a larger target.
        root.addView(handleTouchArea, new LinearLayout.LayoutParams(-1, dp(activity, 18)));
        View handle = new View(activity);
        GradientDrawable handleDrawable = new GradientDrawable();
        handleDrawable.setColor(dark(activity) ? 0xFF565866 : 0xFFDFE2EB);
        handleDrawable.setCornerRadius(dp(activity, 4));
        handle.setBackground(handleDrawable);
        handleTouchArea.addView(handle, new FrameLayout.LayoutParams(
            dp(activity, 38), dp(activity, 4), Gravity.CENTER));
        BibleSheetDragDismiss.attach(activity, dialog, root, handleTouchArea);

        LinearLayout header = row(activity);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
        header.setMinimumHeight(dp(activity, 62));
        headerParams.topMargin = dp(activity, 3);
        headerParams.bottomMargin = dp(activity, 10);
        root.addView(header, headerParams);

        LinearLayout titles = column(activity);
        titles.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 with zero width lets the titles take whatever space the header buttons leave.
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));

        TextView titleView = text(activity, title, 19, 0xFF111111);
        titleView.setTypeface(sans(activity, 600));
        titles.addView(titleView);

        TextView metaView = text(activity, subtitle, 12, 0xFF70758D);
        metaView.setMaxLines(2);
        titles.addView(metaView);

        // Header buttons are added in array order, left of the toggle and close button, each with
        // a 6dp right margin.
        for (Action headerAction : headerActions) {
            if (headerAction == null) continue;
            LinearLayout action = row(activity);
            action.setGravity(Gravity.CENTER);
            action.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
            action.setBackground(ripple(activity, rounded(activity, 0xFFE4DDFF, 18), 0x227052FF));
            action.setContentDescription(headerAction.title + ". " + headerAction.detail);
            action.setTooltipText(headerAction.detail);
            action.setFocusable(true);
            BibleIconView icon = new BibleIconView(activity, headerAction.icon, accent(activity));
            action.addView(icon, new LinearLayout.LayoutParams(dp(activity, 18), dp(activity, 18)));
            TextView label = text(activity, headerAction.title, 11, 0xFF111111);
            label.setTypeface(sans(activity, 600));
            label.setSingleLine(true);
            label.setPadding(dp(activity, 4), 0, 0, 0);
            action.addView(label);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(activity, 44));
            params.rightMargin = dp(activity, 6);
            header.addView(action, params);
            // Runs the callback only after the sheet has closed, by way of runActionAfterDismiss.
            action.setOnClickListener(view -> runActionAfterDismiss(activity, dialog, headerAction));
            BibleUi.pressAnimation(action);
        }

        // Grid/list toggle, only added to the header for the reader menu.
        FrameLayout moreButton = new FrameLayout(activity);
        // The button is always created so the render step can refer to it, but it is attached to
        // the header and clickable only in the reader menu.
        moreButton.setTag("reader-more-display");
        if (readerMenu) {
            moreButton.setBackground(ripple(activity, rounded(activity, 0xFFE4DDFF, 18), 0x227052FF));
            LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44));
            moreParams.rightMargin = dp(activity, 6);
            header.addView(moreButton, moreParams);
            moreButton.setFocusable(true);
            BibleUi.pressAnimation(moreButton);
        }

        FrameLayout close = new FrameLayout(activity);
        close.setBackground(ripple(activity, rounded(activity, background(activity), 22), 0x227052FF));
        close.setContentDescription(AppText.get(R.string.ui_fermer_le_menu_177b10a));
        close.setFocusable(true);
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        BibleIconView closeIcon = new BibleIconView(activity, "close", textColor(activity, 0xFF70758D));
        close.addView(closeIcon, new FrameLayout.LayoutParams(dp(activity, 18), dp(activity, 18), Gravity.CENTER));
        // Plain dismissal: no dismiss listener is set, so no action callback runs.
        close.setOnClickListener(view -> dialog.dismiss());
        BibleUi.pressAnimation(close);

        LinearLayout content = column(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // The scroll body is capped at 64% of screen height; e.g. a 2400px tall display gives
        // 1536px.
        int maxScroll = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.64f);
        root.addView(scroll);
        // A one-element array so the lambdas can change the mode; only the reader menu ever starts
        // in grid mode, from the saved preference.
        final boolean[] grid = {readerMenu && ReaderMoreDisplay.grid(activity)};
        // Rebuilds the body from scratch for the current mode; it runs once before showing and
        // again on every toggle.
        Runnable render = () -> {
            content.removeAllViews();
            content.setTag(grid[0] ? "reader-more-grid" : "reader-more-list");
            if (grid[0]) {
                // Font scales below 1 are raised to 1, so small text never widens the grid beyond
                // the plain 140dp-per-column estimate.
                float textScale = Math.max(1f, activity.getResources().getConfiguration().fontScale);
                // Between 2 and 4 columns, narrowing as the font scale grows.
                int columns = Math.max(2, Math.min(4,
                    (int) ((sheetWidth(activity, 560, 840) - dp(activity, 36)) / (dp(activity, 140) * textScale))));
                // Cells go into horizontal rows; a new row starts whenever the count of placed
                // cells is a multiple of the column count.
                LinearLayout grouped = null;
                int groupedCount = 0;
                for (Action action : actions) {
                    // Null actions are skipped and not counted, so they leave no gaps in the grid.
                    if (action == null) continue;
                    if (groupedCount % columns == 0) {
                        grouped = row(activity);
                        grouped.setBaselineAligned(false);
                        content.addView(grouped, new LinearLayout.LayoutParams(-1, -2));
                    }
                    View cell = gridAction(activity, dialog, action);
                    // Equal weight with zero width gives every cell the same share of its row.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
                    params.setMargins(dp(activity, 4), 0, dp(activity, 4), dp(activity, 8));
                    grouped.addView(cell, params);
                    groupedCount++;
                }
                // Pads the last row with empty weighted views so its cells keep full-row widths;
                // e.g. 7 actions in 3 columns give rows of 3, 3 and 1 plus 2 spacers.
                while (grouped != null && groupedCount % columns != 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
                    params.setMargins(dp(activity, 4), 0, dp(activity, 4), dp(activity, 8));
                    grouped.addView(new View(activity), params);
                    groupedCount++;
                }
            } else {
                for (Action action : actions) {
                    if (action == null) continue;
                    addAction(activity, dialog, content, action);
                }
            }
            // Resize the ScrollView after the target mode has its real wrapped content height.
            content.measure(View.MeasureSpec.makeMeasureSpec(sheetWidth(activity, 560, 840) - dp(activity, 36), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The measured height changes with the mode, so the ScrollView height is reset each
            // render: it wraps short content and scrolls anything taller than the cap.
            scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.min(content.getMeasuredHeight(), maxScroll)));
            // Returns to the top after a mode switch, so no old scroll offset carries over.
            scroll.scrollTo(0, 0);
            root.constrainScroll(scroll);
            if (readerMenu) {
                // The label and icon name the mode the button switches to: in grid mode they offer
                // the list, and in list mode the grid.
                String label = AppText.get(grid[0] ? R.string.ui_afficher_en_liste_3dd4d0a
                    : R.string.ui_afficher_en_grille_c7c75e6);
                moreButton.setContentDescription(label);
                moreButton.setTooltipText(label);
                moreButton.removeAllViews();
                moreButton.addView(new BibleIconView(activity, grid[0] ? "list" : "grid", accent(activity)),
                    new FrameLayout.LayoutParams(dp(activity, 20), dp(activity, 20), Gravity.CENTER));
            }
        };
        // Flips the mode, saves it for the next reader menu, then rebuilds the body in place
        // without reopening the dialog.
        moreButton.setOnClickListener(view -> { grid[0] = !grid[0]; ReaderMoreDisplay.save(activity, grid[0]); render.run(); });
        // The first render must happen before show so the window is sized around real content.
        render.run();

        dialog.setContentView(root.scrollContainer());
        Window window = dialog.getWindow();
        if (window != null) {
            // Transparent window background so only the rounded sheet is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setWindowAnimations(R.style.BibleChoiceSheetAnimation);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Light dimming of the screen behind the sheet.
            params.dimAmount = 0.28f;
            window.setAttributes(params);
            // Match the navigation bar to the sheet and pick light or dark bar icons.
            window.setNavigationBarColor(surface(activity));
            int visibility = window.getDecorView().getSystemUiVisibility();
            // Light backgrounds get dark navigation icons via the light-bar flag, and dark mode
            // clears that flag.
            visibility = !dark(activity)
                ? visibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : visibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(visibility);
        }
        dialog.show();
        if (window != null) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            // The width is applied after show so it overrides the layout the dialog sets when
            // shown; the height wraps the sheet.
            window.setLayout(sheetWidth(activity, 560, 840), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Staggers the entry animation 32ms per body child, so the sixth row (index 5) starts
        // after 160ms. Rows built later by a toggle are not animated.
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            child.postDelayed(() -> enter(child), index * 32L);
        }
    }

    /**
     * Replaces any dismiss listener the dialog had, then dismisses. The callback runs from the
     * listener, and only if the activity is still alive by then.
     */
    private static void runActionAfterDismiss(Activity activity, Dialog dialog, Action action) {
        dialog.setOnDismissListener(ignored -> {
            if (action.callback != null && !activity.isFinishing() && !activity.isDestroyed()) {
                action.callback.run();
            }
        });
        dialog.dismiss();
    }

    /** Builds one reader grid tile: an icon badge above a centred label. */
    private static View gridAction(Activity activity, Dialog dialog, Action action) {
        LinearLayout tile = column(activity);
        tile.setGravity(Gravity.CENTER);
        tile.setMinimumHeight(dp(activity, 96));
        tile.setPadding(dp(activity, 8), dp(activity, 12), dp(activity, 8), dp(activity, 12));
        tile.setBackground(ripple(activity, rounded(activity,
            action.selected ? 0xFFE4DDFF : background(activity), 20), 0x227052FF));
        tile.setContentDescription(action.title + ". " + action.detail);
        tile.setTag(action.id);
        tile.setSelected(action.selected);
        tile.setFocusable(true);
        FrameLayout iconFrame = new FrameLayout(activity);
        // The badge is filled with the action's colour, with the icon drawn in the accent colour.
        iconFrame.setBackground(rounded(activity, action.color, 16));
        iconFrame.addView(new BibleIconView(activity, action.icon, accent(activity)),
            new FrameLayout.LayoutParams(dp(activity, 24), dp(activity, 24), Gravity.CENTER));
        tile.addView(iconFrame, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));

        // Shortcut-backed actions show their short title; the tooltip keeps the full one.
        ReaderToolbarShortcuts.Shortcut shortcut = ReaderToolbarShortcuts.find(action.id);
        // Shortcut-backed ids show the shortcut's short title, while the tooltip keeps the full
        // title; unknown or null ids fall back to the full title.
        String label = shortcut == null ? action.title : shortcut.shortTitle;
        tile.setTooltipText(action.title);
        TextView title = text(activity, label, 14, 0xFF111111);
        title.setTypeface(sans(activity, 500));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(activity, 8), 0, 0);
        tile.addView(title, new LinearLayout.LayoutParams(-1, -2));
        tile.setOnClickListener(view -> runActionAfterDismiss(activity, dialog, action));
        BibleUi.pressAnimation(tile);
        return tile;
    }

    /**
     * Builds one list row and adds it to content directly, with an 8dp gap below it, instead of
     * returning it.
     */
    private static void addAction(Activity activity, Dialog dialog, LinearLayout content, Action action) {
        LinearLayout option = row(activity);
        option.setPadding(dp(activity, 11), 0, dp(activity, 12), 0);
        option.setBackground(ripple(activity, rounded(activity,
            action.selected ? 0xFFE4DDFF : background(activity), 20), 0x227052FF));
        option.setContentDescription(action.title + ". " + action.detail);
        option.setTag(action.id);
        option.setSelected(action.selected);
        option.setFocusable(true);
        option.setMinimumHeight(dp(activity, 68));
        // Gives the row 8dp of vertical padding inside its 68dp minimum height.
        option.setPadding(dp(activity, 11), dp(activity, 8), dp(activity, 12), dp(activity, 8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(activity, 8);
        content.addView(option, params);

        FrameLayout iconFrame = new FrameLayout(activity);
        GradientDrawable iconBackground = rounded(activity, action.color, 16);
        iconFrame.setBackground(iconBackground);
        option.addView(iconFrame, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));

        // Unlike grid tiles, the row icon uses the strong accent colour passed through textColor.
        BibleIconView icon = new BibleIconView(activity, action.icon, textColor(activity, accentStrong(activity)));
        iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(activity, 23), dp(activity, 23), Gravity.CENTER));

        LinearLayout textColumn = column(activity);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(activity, 12);
        option.addView(textColumn, textParams);

        TextView title = text(activity, action.title, 14, 0xFF111111);
        title.setTypeface(sans(activity, 600));
        // Title and detail are each limited to two lines, so rows stay compact.
        title.setMaxLines(2);
        textColumn.addView(title);

        TextView detail = text(activity, action.detail, 11, 0xFF70758D);
        detail.setMaxLines(2);
        textColumn.addView(detail);

        // A trailing chevron fixed at 17dp; the text column's weight pushes it to the row's end.
        BibleIconView chevron = new BibleIconView(activity, "chevron", textColor(activity, 0xFF70758D));
        option.addView(chevron, new LinearLayout.LayoutParams(dp(activity, 17), dp(activity, 17)));

        // The whole row is one tap target that closes the sheet before running the callback.
        option.setOnClickListener(view -> runActionAfterDismiss(activity, dialog, action));
        BibleUi.pressAnimation(option);
    }

}
