/*
 * Shows a bottom-sheet dialog where the user picks an annotation type (highlight, underline or
 * circle), a palette colour and a style, then reports the choice through a single Listener
 * callback on Save. The constructor only creates the dialog and two reusable containers; show()
 * builds the fixed frame once, and the two render methods clear and rebuild the type chips and
 * option controls from the mutable fields every time a choice changes. The fields are the only
 * shared state, and Save reads them at tap time. Colours are passed on as "#RRGGBB" strings and
 * style as a small versioned JSON object.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.i18n.AppText;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class VerseAnnotationPicker {
    /**
     * Called at most once per sheet, only from the Save button; closing via the icon, Cancel or a
     * touch outside dismisses without calling it. color is always six uppercase hex digits after
     * '#', and style is the JSON built by encodeStyle.
     */
    interface Listener {
        void onSave(VerseAnnotation.Type type, String color, String style);
    }

    /**
     * ARGB swatches, shown in this order; the first entry matches the default colour field so one
     * swatch starts selected. recognizesColor compares only the low 24 bits of these values, so
     * alpha never affects a match.
     */
    private static final int[] PALETTE = {0xFFE7E0FF, 0xFFCCF3F2, 0xFFFFDFD2,
            0xFFFFE89A, 0xFFC7D6FF, 0xFFD8E8CC};
    private final Activity activity;
    private final Dialog dialog;
    private final Listener listener;
    private final String rangeLabel;
    private final boolean wordScope;
    private final LinearLayout typeChoices;
    private final LinearLayout options;
    /**
     * Current selection, kept in fields so it survives each re-render of the chips and options;
     * opacity is a percentage in 20..100 and thickness is a dp count in 1..6, the ranges the
     * sliders can produce.
     */
    private VerseAnnotation.Type type = VerseAnnotation.Type.HIGHLIGHT;
    private int color = 0xFFE7E0FF;
    private int opacity = 88;
    private int thickness = 2;
    private String pattern = "SOLID";

    private VerseAnnotationPicker(Activity activity, String rangeLabel,
            Listener listener, boolean wordScope) {
        this.activity = activity;
        this.rangeLabel = rangeLabel;
        this.wordScope = wordScope;
        this.listener = listener;
        // The dialog exists from construction, but it has no content until show() calls
        // setContentView; the two containers are filled and cleared only by the render methods.
        dialog = new Dialog(activity);
        typeChoices = BibleUi.row(activity);
        options = BibleUi.column(activity);
    }

    /**
     * Verse-range entry point: wordScope false gives the verse title and a two-line subtitle.
     */
    static void show(Activity activity, String rangeLabel, Listener listener) {
        new VerseAnnotationPicker(activity, rangeLabel, listener, false).show();
    }

    /**
     * Word-selection entry point: the subtitle becomes the selected text in guillemets, a newline,
     * then the range label, and wordScope switches the title and allows four subtitle lines for
     * the longer text.
     */
    static void showWords(Activity activity, String selectedText,
            String rangeLabel, Listener listener) {
        new VerseAnnotationPicker(activity, "\u00ab " + selectedText + " \u00bb\n"
                + rangeLabel, listener, true).show();
    }

    /**
     * Parses with Color.parseColor, drops alpha and checks the RGB against the palette, so a
     * colour written with any alpha still matches. Null gives false, and an unparsable string
     * makes parseColor throw IllegalArgumentException, which is swallowed so the method falls
     * through to false.
     */
    static boolean recognizesColor(String value) {
        if (value == null) return false;
        try {
            int rgb = Color.parseColor(value) & 0x00FFFFFF;
            for (int color : PALETTE)
                if ((color & 0x00FFFFFF) == rgb) return true;
        } catch (IllegalArgumentException ignored) {
        }
        return false;
    }

    /**
     * Builds the sheet frame, then renders the choices before dialog.show() so the sheet is never
     * shown empty. It is called once per instance from show or showWords.
     */
    private void show() {
        LinearLayout root = BibleUi.column(activity);
        root.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 8),
                BibleUi.dp(activity, 20), BibleUi.dp(activity, 16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(BibleUi.surface(activity));
        background.setCornerRadius(BibleUi.dp(activity, 28));
        background.setStroke(BibleUi.dp(activity, 1),
                BibleUi.dark(activity) ? 0x223C3D4A : 0xFFF0F1F7);
        root.setBackground(background);
        root.setElevation(BibleUi.dp(activity, 10));
        FrameLayout handleRow = new FrameLayout(activity);
        root.addView(handleRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 18)));
        View handle = new View(activity);
        GradientDrawable handleBackground = new GradientDrawable();
        handleBackground.setColor(BibleUi.dark(activity) ? 0xFF50515E : 0xFFD9DCE7);
        handleBackground.setCornerRadius(BibleUi.dp(activity, 3));
        handle.setBackground(handleBackground);
        handleRow.addView(handle, new FrameLayout.LayoutParams(
                BibleUi.dp(activity, 38), BibleUi.dp(activity, 5), Gravity.CENTER));
        BibleSheetDragDismiss.attach(activity, dialog, root, handleRow);
        LinearLayout top = BibleUi.row(activity);
        TextView title = BibleUi.text(activity, AppText.get(wordScope
                ? R.string.ui_annoter_les_mots_selectionnes_7e627dc
                : R.string.ui_personnaliser_le_repere_184f949), 19, 0xFF111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        top.addView(title, new LinearLayout.LayoutParams(0,
                BibleUi.dp(activity, 30), 1));
        // The close icon and the Cancel button below both only dismiss, so nothing is saved
        // without the Save button.
        top.addView(BibleUi.iconButton(activity, "close",
                AppText.get(R.string.ui_fermer_sans_enregistrer_15fdc37),
                () -> dialog.dismiss()),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 48),
                        BibleUi.dp(activity, 48)));
        root.addView(top);
        TextView subtitle = BibleUi.text(activity, rangeLabel, 13, 0xFF70758D);
        subtitle.setMaxLines(wordScope ? 4 : 2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setPadding(0, 0, 0, BibleUi.dp(activity, 12));
        root.addView(subtitle);
        typeChoices.setGravity(Gravity.CENTER);
        root.addView(typeChoices);
        // Only the option controls scroll; the header, type chips and footer stay fixed, which
        // keeps Save reachable when the options grow for underline.
        ScrollView scrollableOptions = new ScrollView(activity);
        scrollableOptions.setFillViewport(false);
        scrollableOptions.setVerticalScrollBarEnabled(false);
        scrollableOptions.setClipToPadding(false);
        scrollableOptions.addView(options);
        LinearLayout.LayoutParams optionsLayout =
                new LinearLayout.LayoutParams(-1, -2);
        optionsLayout.topMargin = BibleUi.dp(activity, 12);
        optionsLayout.bottomMargin = BibleUi.dp(activity, 10);
        root.addView(scrollableOptions, optionsLayout);
        LinearLayout footer = BibleUi.row(activity);
        TextView cancel = BibleUi.text(activity,
                AppText.get(R.string.ui_annuler_49ba329), 14, 0xFF111111);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(BibleUi.rounded(activity, 0xFFF0F1F8, 24));
        cancel.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(
                0, BibleUi.dp(activity, 48), 1);
        cancelLayout.rightMargin = BibleUi.dp(activity, 8);
        footer.addView(cancel, cancelLayout);
        TextView save = BibleUi.text(activity,
                AppText.get(R.string.ui_enregistrer_f7c8bcd), 14, Color.WHITE);
        save.setTypeface(BibleUi.sans(activity, 500));
        save.setGravity(Gravity.CENTER);
        save.setBackground(BibleUi.rounded(activity,
                BibleUi.dark(activity) ? BibleUi.accent(activity) : 0xFF111111, 24));
        // Reads type, color and the style fields when tapped, so the values sent are whatever the
        // last render and slider moves left; a null listener still dismisses.
        save.setOnClickListener(v -> {
            if (listener != null)
                listener.onSave(type, colorString(color), encodeStyle());
            dialog.dismiss();
        });
        footer.addView(save, new LinearLayout.LayoutParams(0,
                BibleUi.dp(activity, 48), 1.2f));
        root.addView(footer);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Runs when the dialog appears: makes the window transparent so only the rounded root
        // shows, dims behind it, anchors it full-width at the bottom, then fades the root in while
        // it slides up 28dp over 250 ms.
        dialog.setOnShowListener(ignored -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM;
                params.dimAmount = 0.24f;
                window.setAttributes(params);
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // Alpha and offset are reset here, at show time, so the animation always starts from a
            // hidden, lowered sheet.
            root.setAlpha(0);
            root.setTranslationY(BibleUi.dp(activity, 28));
            root.animate().alpha(1).translationY(0).setDuration(250)
                    .setInterpolator(new DecelerateInterpolator(1.3f))
                    .start();
        });
        renderTypeChoices();
        renderOptions();
        dialog.show();
        // Repeats the transparency, full-width size and bottom gravity directly after show(), so
        // the window ends up with these settings whether or not the show listener has run yet.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * Rebuilds all three chips from scratch so the chip matching the current type is the one drawn
     * as selected.
     */
    private void renderTypeChoices() {
        typeChoices.removeAllViews();
        addTypeChoice(AppText.get(R.string.ui_marquer_792f5bb),
                VerseAnnotation.Type.HIGHLIGHT);
        addTypeChoice(AppText.get(R.string.ui_souligner_bb50234),
                VerseAnnotation.Type.UNDERLINE);
        addTypeChoice(AppText.get(R.string.ui_encercle_f3a58f5),
                VerseAnnotation.Type.CIRCLE);
    }

    /**
     * A tap stores the new type and rebuilds both the chips and the options, because the option
     * set depends on type: opacity for highlight, thickness otherwise, and the line-style row only
     * for underline.
     */
    private void addTypeChoice(String label, VerseAnnotation.Type value) {
        TextView choice = BibleUi.chip(activity, label,
                type == value, () -> {
                    type = value;
                    renderTypeChoices();
                    renderOptions();
                });
        choice.setTextSize(13);
        choice.setMinHeight(BibleUi.dp(activity, 48));
        choice.setPadding(BibleUi.dp(activity, 10), 0,
                BibleUi.dp(activity, 10), 0);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                0, -2, 1);
        layout.leftMargin = BibleUi.dp(activity, 3);
        layout.rightMargin = BibleUi.dp(activity, 3);
        typeChoices.addView(choice, layout);
    }

    /**
     * Clears and recreates every option control from the fields. Each swatch or pattern tap calls
     * it again, so controls are never updated in place.
     */
    private void renderOptions() {
        options.removeAllViews();
        TextView colorTitle = BibleUi.text(activity,
                AppText.get(R.string.ui_couleur_145c432), 14, 0xFF111111);
        colorTitle.setTypeface(BibleUi.sans(activity, 500));
        options.addView(colorTitle,
                new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 28)));
        LinearLayout colorRow = BibleUi.row(activity);
        colorRow.setGravity(Gravity.CENTER_VERTICAL);
        for (int value : PALETTE) {
            FrameLayout swatch = new FrameLayout(activity);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(value);
            // The selected swatch is the one whose full ARGB value equals color; it gets an accent
            // ring and is drawn at 34dp instead of 29dp.
            if (value == color) circle.setStroke(BibleUi.dp(activity, 2),
                    BibleUi.accent(activity));
            swatch.setBackground(circle);
            int diameter = value == color ? 34 : 29;
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, diameter),
                    BibleUi.dp(activity, diameter));
            layout.rightMargin = BibleUi.dp(activity, 12);
            swatch.setOnClickListener(v -> {
                color = value;
                renderOptions();
            });
            swatch.setContentDescription(AppText.get(R.string.ui_couleur_ade3323)
                    + colorString(value));
            colorRow.addView(swatch, layout);
        }
        options.addView(colorRow,
                new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 42)));
        // The slider works in progress units from 0 and addSlider adds the offset before the
        // callback stores the value.
        // Opacity: progress 0..80 plus 20 gives 20..100, and the default 88 starts at progress 68.
        // Thickness: progress 0..5 plus 1 gives 1..6, and the default 2 starts at progress 1.
        if (type == VerseAnnotation.Type.HIGHLIGHT)
            addSlider(AppText.get(R.string.ui_opacite_ec03dbb),
                    opacity - 20, 80, value -> opacity = value, "%", 20);
        else
            addSlider(AppText.get(R.string.ui_epaisseur_41e16c0),
                    thickness - 1, 5, value -> thickness = value,
                    " dp", 1);
        // The pattern field is kept when the type changes, so leaving underline and coming back
        // restores the earlier line style.
        if (type == VerseAnnotation.Type.UNDERLINE) {
            TextView patternTitle = BibleUi.text(activity,
                    AppText.get(R.string.ui_style_du_trait_9efc766), 14,
                    0xFF111111);
            patternTitle.setTypeface(BibleUi.sans(activity, 500));
            LinearLayout.LayoutParams patternTitleLayout =
                    new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 28));
            patternTitleLayout.topMargin = BibleUi.dp(activity, 6);
            options.addView(patternTitle, patternTitleLayout);
            LinearLayout patternRow = BibleUi.row(activity);
            patternRow.setGravity(Gravity.CENTER);
            addPattern(patternRow, AppText.get(R.string.ui_plein_5baeea0),
                    "SOLID");
            addPattern(patternRow, AppText.get(R.string.ui_pointille_96e5566),
                    "DOTTED");
            addPattern(patternRow, AppText.get(R.string.ui_tirets_abc826f),
                    "DASHED");
            options.addView(patternRow);
        }
    }

    /**
     * current and max are in progress units, and the displayed and stored value is progress plus
     * offset. With an opacity offset of 20, progress 60 shows "80%" and passes 80 to callback.
     */
    private void addSlider(String title, int current, int max,
            ProgressValue callback, String suffix, int offset) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = BibleUi.text(activity, title, 14, 0xFF111111);
        label.setTypeface(BibleUi.sans(activity, 500));
        row.addView(label, new LinearLayout.LayoutParams(0,
                BibleUi.dp(activity, 30), 1));
        TextView value = BibleUi.text(activity,
                (current + offset) + suffix, 13, BibleUi.accent(activity));
        row.addView(value);
        LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1,
                BibleUi.dp(activity, 30));
        rowLayout.topMargin = BibleUi.dp(activity, 8);
        options.addView(row, rowLayout);
        SeekBar slider = new SeekBar(activity);
        slider.setMax(max);
        // Clamped into 0..max so an out-of-range field still gives a valid thumb position.
        slider.setProgress(Math.max(0, Math.min(max, current)));
        slider.setProgressTintList(
                ColorStateList.valueOf(BibleUi.accent(activity)));
        slider.setThumbTintList(
                ColorStateList.valueOf(BibleUi.accent(activity)));
        // The listener is attached after setProgress, so the initial position does not call
        // callback; later changes update both the label and the field, whether or not they come
        // from the user.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                int selected = progress + offset;
                value.setText(selected + suffix);
                callback.update(selected);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        options.addView(slider, new LinearLayout.LayoutParams(-1,
                BibleUi.dp(activity, 38)));
    }

    /**
     * Same pattern as the type chips: a tap stores the value and re-renders, which redraws this
     * chip as selected.
     */
    private void addPattern(LinearLayout parent, String label, String value) {
        TextView choice = BibleUi.chip(activity, label,
                pattern.equals(value), () -> {
                    pattern = value;
                    renderOptions();
                });
        choice.setTextSize(12);
        choice.setMinHeight(BibleUi.dp(activity, 48));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                0, -2, 1);
        layout.leftMargin = BibleUi.dp(activity, 3);
        layout.rightMargin = BibleUi.dp(activity, 3);
        parent.addView(choice, layout);
    }

    /**
     * Always holds "v":1, then only the keys for the current type. Highlight with default opacity
     * gives v 1 and opacity 88; underline gives v 1, thickness 2 and pattern "SOLID"; circle gives
     * v 1 and thickness only. If put throws, the string "{}" is returned.
     */
    private String encodeStyle() {
        JSONObject style = new JSONObject();
        try {
            style.put("v", 1);
            if (type == VerseAnnotation.Type.HIGHLIGHT)
                style.put("opacity", opacity);
            else {
                style.put("thickness", thickness);
                if (type == VerseAnnotation.Type.UNDERLINE)
                    style.put("pattern", pattern);
            }
            return style.toString();
        } catch (JSONException ignored) {
            return "{}";
        }
    }

    /**
     * Masks off the alpha and pads to six uppercase hex digits under Locale.ROOT, so 0x80123456
     * becomes "#123456" whatever the device locale.
     */
    private static String colorString(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0x00FFFFFF);
    }

    /**
     * Receives the offset-applied slider value.
     */
    private interface ProgressValue { void update(int value); }
}
