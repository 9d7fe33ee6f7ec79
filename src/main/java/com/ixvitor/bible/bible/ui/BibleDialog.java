/*
 * Builds and shows a custom bottom-sheet or centered dialog from a fluent Builder, standing in for
 * the stock AlertDialog layout. The Builder gathers title, message, custom view, list items and up
 * to three actions. The dialog keeps a reference to that Builder and reads it when onCreate calls
 * render, which assembles the sheet: drag handle, header, scrollable content, then action buttons.
 * setView and setTitle write into the live state so later calls still appear, and onStart sizes
 * and positions the window from the screen width.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the Builder itself as options rather than copying its fields, so changes made through the
 * dialog (title, checked flags) are seen by the next render.
 */
public final class BibleDialog extends AlertDialog {
    public enum Presentation {
        AUTOMATIC, UPDATE
    }

    /**
     * Kept separately because render and onStart cast it to Activity and read its resources.
     */
    private final Context context;
    private final Builder options;
    /**
     * Filled only by render and keyed by DialogInterface.BUTTON_* constants, so getButton returns
     * null before onCreate or for an action that was never set.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    /**
     * Starts as the Builder's view but can be replaced by setView after construction.
     */
    private View customView;
    private TextView heading;
    /**
     * Becomes true in onCreate; until then setView only stores the view, because render must not
     * run before the dialog is created.
     */
    private boolean created;

    private BibleDialog(Builder builder) {
        super(builder.context);
        this.context = builder.context;
        this.options = builder;
        this.customView = builder.view;
        // Touch-outside dismissal follows the same flag, so a non-cancelable dialog can only be
        // closed by its own actions or list rows.
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        render();
    }

    @Override
    public void setView(View view) {
        customView = view;
        // Re-rendering rebuilds the whole layout and the buttons map, so a Button obtained earlier
        // from getButton is no longer the one on screen.
        if (created) render();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Writing into options keeps the new title if render runs again, for example after a later
        // setView.
        if (options != null) options.title = title;
        // heading is null until the first render; in that case the stored title is used when
        // render builds the header.
        if (heading != null) heading.setText(title);
    }

    @Override
    public Button getButton(int which) {
        // Looks the button up in the map that render fills.
        return buttons.get(which);
    }

    private void render() {
        // Cleared first so buttons from an earlier render do not stay reachable through getButton.
        buttons.clear();
        // A custom view with no title, message, items or actions is shown bare, with no sheet
        // background, handle or close button.
        if (customView != null
                && options.title == null && options.message == null
                && options.items == null && options.actions.isEmpty()) {
            // An Android view can have only one parent, so the view is removed from any earlier
            // container, such as a previous render's content column, before it is attached again.
            detach(customView);
            setContentView(customView);
            return;
        }
        BibleSheetLayout root = new BibleSheetLayout((Activity) context);
        root.setPadding(dp(20), dp(12), dp(20), dp(18));
        root.setBackground(BibleUi.rounded(context, 0xfffdfdff, 28));
        FrameLayout grab = new FrameLayout(context);
        root.addView(grab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(18)));
        View grabBox = new View(context);
        grabBox.setBackground(BibleUi.rounded(context, BibleUi.inactiveSurface(context), 4));
        grab.addView(grabBox, new FrameLayout.LayoutParams(dp(38), dp(4), Gravity.CENTER));
        // Drag-to-dismiss is wired to the handle only when the dialog may be cancelled, matching
        // the close button below.
        if (context instanceof Activity && options.cancelable) {
            BibleSheetDragDismiss.attach((Activity) context, this, root, grab);
        }

        LinearLayout head = BibleUi.row(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Only the UPDATE presentation adds the download icon beside the title.
        if (options.presentation == Presentation.UPDATE) {
            FrameLayout iconBox = new FrameLayout(context);
            iconBox.setBackground(BibleUi.rounded(context, 0xffe4ddff, 16));
            iconBox.addView(new BibleIconView(context, "download", BibleUi.accent(context)),
                    new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            iconParams.rightMargin = dp(12);
            head.addView(iconBox, iconParams);
        }
        // A null title still gets an empty heading TextView, so setTitle can fill it in later
        // without another render.
        heading = BibleUi.text(context, options.title == null ? "" : options.title.toString(), 20, 0xff111111);
        heading.setTypeface(BibleUi.sans(context, 600));
        head.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // The close button calls cancel rather than dismiss, so a cancel listener also runs.
        if (options.cancelable) {
            head.addView(BibleUi.iconButton(context, "close", AppText.get(R.string.ui_fermer_5ab4ec6), this::cancel),
                    new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headParams.bottomMargin = dp(12);
        root.addView(head, headParams);

        LinearLayout content = BibleUi.column(context);
        if (options.message != null) {
            TextView body = BibleUi.text(context, options.message.toString(), 14, 0xff70758d);
            body.setLineSpacing(dp(3), 1f);
            body.setPadding(0, 0, 0, dp(14));
            content.addView(body);
        }
        // The custom view sits between the message and any list items and receives the rounded
        // input styling.
        if (customView != null) {
            detach(customView);
            styleInputs(customView);
            content.addView(customView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (options.items != null) {
            for (int index = 0; index < options.items.length; index++) addItem(content, index);
        }
        ScrollView scroll = BibleUi.scroll(context, content);
        scroll.setFillViewport(false);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Passed to the sheet layout so the scroll area can be limited while the header and
        // buttons stay visible.
        root.constrainScroll(scroll);

        if (!options.actions.isEmpty()) {
            // This local variable shadows the buttons field; the field is reached as this.buttons
            // further down.
            LinearLayout buttons = options.inlineButtons ? BibleUi.row(context) : BibleUi.column(context);
            buttons.setBaselineAligned(false);
            if (options.inlineButtons) buttons.setGravity(Gravity.CENTER_VERTICAL);
            // Side by side, positive comes last (rightmost); stacked, positive comes first (on
            // top). Constants with no action are skipped.
            int[] order = options.inlineButtons
                    ? new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}
                    : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
            for (int which : order) {
                Action action = options.actions.get(which);
                if (action == null) continue;
                // Only the positive action gets the filled button style; neutral and negative use
                // the quiet style.
                Button button = which == DialogInterface.BUTTON_POSITIVE
                        ? BibleUi.button(context, action.label.toString(), () -> activate(which, action))
                        : BibleUi.quietButton(context, action.label.toString(), () -> activate(which, action));
                // A positive label that starts with one of the destructive command strings is
                // recoloured so that action looks different from a normal confirm.
                if (which == DialogInterface.BUTTON_POSITIVE && destructive(action.label)) {
                    button.setTextColor(BibleUi.textColor(context, 0xff111111));
                    button.setBackground(BibleUi.ripple(context, BibleUi.rounded(context, 0xffffdfd2, 18), 0x227052ff));
                }
                button.setAllCaps(false);
                button.setMinimumHeight(dp(48));
                this.buttons.put(which, button);
                LinearLayout.LayoutParams buttonParams = options.inlineButtons
                        ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (options.inlineButtons) {
                    button.setPadding(dp(8), 0, dp(8), 0);
                    // Only buttons after the first get a left gap, so the row has no leading
                    // margin; skipped actions do not count because they add no child.
                    if (buttons.getChildCount() > 0) buttonParams.leftMargin = dp(8);
                } else buttonParams.topMargin = dp(which == DialogInterface.BUTTON_POSITIVE ? 14 : 6);
                buttons.addView(button, buttonParams);
            }
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (options.inlineButtons) buttonParams.topMargin = dp(12);
            root.addView(buttons, buttonParams);
        }
        setContentView(root.scrollContainer());
    }

    /**
     * Every action button closes the dialog after its listener, and a null listener simply closes
     * it.
     */
    private void activate(int which, Action action) {
        if (action.listener != null) action.listener.onClick(this, which);
        dismiss();
    }

    /**
     * Builds one list row. Rows for single-choice lists get a leading icon and a chevron;
     * multi-choice rows get a checkbox instead.
     */
    private void addItem(LinearLayout parent, int index) {
        LinearLayout row = BibleUi.row(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(54));
        row.setPadding(dp(14), dp(8), dp(14), dp(8));
        row.setBackground(BibleUi.ripple(context, BibleUi.rounded(context, BibleUi.background(context), 17), 0x227052ff));
        // A null checked array means the items came from setItems, so the row acts as a one-tap
        // choice.
        if (options.checked == null) {
            String iconLabel = options.items[index].toString().toLowerCase(AppLanguage.displayLocale());
            // Checks run in order and the first match wins: destructive, then edit-style,
            // share-style and add-style commands, else "menu". A label beginning with the
            // ui_partager_cbcb7f0 text becomes "share" and gets its own background tint.
            String icon = destructive(options.items[index])
                    ? "close"
                    : startsWithCommand(iconLabel, R.string.ui_modifier_f260e75, R.string.ui_renommer_8e8a86e, R.string.ui_personnaliser_b9d7081) ? "pencil"
                    : startsWithCommand(iconLabel, R.string.ui_partager_cbcb7f0, R.string.ui_exporter_0cd84bd) ? "share"
                    : startsWithCommand(iconLabel, R.string.ui_ajouter_87c57ed, R.string.ui_creer_1a68617) ? "plus" : "menu";
            int iconBackground = destructive(options.items[index]) ? 0xffffdfd2 : icon.equals("share") ? 0xffccf3f2 : 0xffe4ddff;
            FrameLayout iconBox = new FrameLayout(context);
            iconBox.setBackground(BibleUi.rounded(context, iconBackground, 12));
            iconBox.addView(new BibleIconView(context, icon, BibleUi.textColor(context, 0xff111111)),
                    new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(36), dp(36));
            iconParams.rightMargin = dp(12);
            row.addView(iconBox, iconParams);
        }
        row.addView(BibleUi.text(context, options.items[index].toString(), 14, 0xff111111),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (options.checked != null) {
            CheckBox checkbox = new CheckBox(context);
            // The length check lets a checked array shorter than items still show the extra rows
            // as unchecked at first.
            checkbox.setChecked(index < options.checked.length && options.checked[index]);
            // The checkbox cannot take taps or focus, so the whole row is the only target and the
            // box just shows the state.
            checkbox.setClickable(false);
            checkbox.setFocusable(false);
            row.addView(checkbox, new LinearLayout.LayoutParams(dp(40), dp(40)));
            row.setOnClickListener(ignored -> {
                boolean next = !checkbox.isChecked();
                checkbox.setChecked(next);
                // Writes straight into the array the caller passed to setMultiChoiceItems, so the
                // caller can read the final choices from it after the dialog closes.
                if (index < options.checked.length) options.checked[index] = next;
                row.setSelected(next);
                // The spoken description is rebuilt with the selected or not-selected suffix, so
                // screen readers announce the new state.
                row.setContentDescription(options.items[index] + AppText.get(next
                        ? R.string.ui_selectionne_2b39bf9
                        : R.string.ui_non_selectionne_9caa0d4));
                if (options.multiple != null) options.multiple.onClick(this, index, next);
            });
        } else {
            row.addView(new BibleIconView(context, "chevron", BibleUi.textColor(context, 0xff70758d)),
                    new LinearLayout.LayoutParams(dp(18), dp(18)));
            row.setOnClickListener(ignored -> {
                // A single-choice row reports its index and then always closes the dialog, even
                // when no listener was set.
                if (options.selected != null) options.selected.onClick(this, index);
                dismiss();
            });
        }
        row.setFocusable(true);
        row.setContentDescription(options.items[index]);
        // Sets the starting selected state and suffixed description, overwriting the plain
        // description set just above.
        if (options.checked != null) {
            boolean on = index < options.checked.length && options.checked[index];
            row.setSelected(on);
            row.setContentDescription(options.items[index] + AppText.get(on
                    ? R.string.ui_selectionne_2b39bf9
                    : R.string.ui_non_selectionne_9caa0d4));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(7);
        parent.addView(row, params);
        BibleUi.pressAnimation(row);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getWindow() == null) return;
        // A transparent window background lets the rounded sheet corners show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        // UPDATE dialogs are capped at 560dp, dialogs with a custom view at 840dp, and all others
        // at 640dp.
        int maximum = options.presentation == Presentation.UPDATE ? 560 : customView != null ? 840 : 640;
        int width = context instanceof Activity
                ? BibleUi.sheetWidth((Activity) context, 560, maximum)
                : Math.min(context.getResources().getDisplayMetrics().widthPixels - dp(24), dp(maximum));
        getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Screens at least 600dp wide center the dialog; narrower ones pin it to the bottom edge
        // like a sheet.
        getWindow().setGravity(widthDp >= 600 ? Gravity.CENTER : Gravity.BOTTOM);
        // Clearing this flag lets an EditText in the custom view take focus from the soft
        // keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Resize mode shrinks the window above the keyboard, so inputs stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private int dp(float value) {
        return BibleUi.dp(context, value);
    }

    /**
     * Walks the view tree depth-first and restyles each EditText it finds.
     */
    private void styleInputs(View view) {
        // Date and time pickers return at once, so nothing inside them is visited or restyled.
        if (view instanceof DatePicker || view instanceof TimePicker) return;
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            // An EditText whose background is already a GradientDrawable is left as it is, and so
            // is its padding and text style.
            if (input.getBackground() instanceof GradientDrawable) return;
            input.setBackground(BibleUi.rounded(context, BibleUi.background(context), 16));
            input.setPadding(dp(14), dp(12), dp(14), dp(12));
            input.setMinimumHeight(dp(50));
            input.setTextColor(BibleUi.textColor(context, 0xff111111));
            input.setHintTextColor(BibleUi.textColor(context, 0xff70758d));
            input.setTypeface(BibleUi.sans(context, 400));
            input.setTextSize(15);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) styleInputs(group.getChildAt(index));
        }
    }

    /**
     * Lowercases the label with the display locale and tests it against three command strings,
     * returning true when it starts with any of them.
     */
    private static boolean destructive(CharSequence label) {
        return startsWithCommand(label.toString().toLowerCase(AppLanguage.displayLocale()), R.string.ui_supprimer_1acfc1c, R.string.ui_retirer_54ec24a, R.string.ui_desinstaller_5286546);
    }

    /**
     * Returns true on the first resource whose text, lowercased with Locale.ROOT, is a prefix of
     * label, and false when none match or no ids are given.
     */
    private static boolean startsWithCommand(String label, int... messageIds) {
        for (int messageId : messageIds) {
            if (label.startsWith(AppText.get(messageId).toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Stores options in package-private fields that the dialog reads straight from this object,
     * both when it is created and on every later render.
     */
    public static final class Builder {
        final Context context;
        View view;
        CharSequence title;
        CharSequence message;
        CharSequence[] items;
        boolean[] checked;
        DialogInterface.OnClickListener selected;
        DialogInterface.OnMultiChoiceClickListener multiple;
        /**
         * Keyed by BUTTON_* constant, so setting the same kind of button again replaces the
         * earlier label and listener.
         */
        final Map<Integer, Action> actions = new LinkedHashMap<>();
        boolean cancelable = true;
        Presentation presentation = Presentation.AUTOMATIC;
        boolean inlineButtons;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setInlineButtons(boolean value) {
            inlineButtons = value;
            return this;
        }

        public Builder setCancelable(boolean value) {
            cancelable = value;
            return this;
        }

        public Builder setPresentation(Presentation value) {
            presentation = value;
            return this;
        }

        /**
         * Shares the items field with setMultiChoiceItems and does not clear checked, so if that
         * was called first the rows still show checkboxes.
         */
        public Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) {
            items = values;
            selected = listener;
            return this;
        }

        /**
         * The checked array is kept by reference and is changed as rows are tapped.
         */
        public Builder setMultiChoiceItems(CharSequence[] values, boolean[] checked, DialogInterface.OnMultiChoiceClickListener listener) {
            items = values;
            this.checked = checked;
            multiple = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
            actions.put(DialogInterface.BUTTON_POSITIVE, new Action(label, listener));
            return this;
        }

        public Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
            actions.put(DialogInterface.BUTTON_NEGATIVE, new Action(label, listener));
            return this;
        }

        public Builder setNeutralButton(CharSequence label, DialogInterface.OnClickListener listener) {
            actions.put(DialogInterface.BUTTON_NEUTRAL, new Action(label, listener));
            return this;
        }

        public BibleDialog create() {
            return new BibleDialog(this);
        }

        /**
         * Creates and shows in one call, returning the dialog so the caller can reach its buttons
         * or dismiss it later.
         */
        public BibleDialog show() {
            BibleDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Pairs a button label with its optional listener; a null listener still lets the button close
     * the dialog.
     */
    private static final class Action {
        final CharSequence label;
        final DialogInterface.OnClickListener listener;

        Action(CharSequence label, DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }
}
