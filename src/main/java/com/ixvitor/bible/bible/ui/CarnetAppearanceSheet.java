/*
 * Builds a dialog in which the user picks a style, a color and an icon for a Carnet card, and
 * provides static helpers that turn those choices into backgrounds, colors and icon views. show()
 * keeps the current choice in a one-element array. Every button listener replaces it with a new
 * Appearance and calls refresh, which redraws the preview and re-highlights all buttons. Only the
 * Save button hands the choice to the Listener. The style, color and icon button lists are filled
 * in the same order as STYLES, COLORS and ICONS, and refresh depends on that order when it indexes
 * them.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Carnet card editor, limited to three card styles and curated colors/icons. */
public final class CarnetAppearanceSheet {

    public static final String CLASSIC = "CLASSIC";
    public static final String TINTED = "TINTED";
    public static final String BORDERED = "BORDERED";
    /**
     * NEUTRAL is a color value, not a style: cards with it use the plain surface color (see
     * colorForCard), and it is also the fallback of normalizeColor.
     */
    public static final String NEUTRAL = "NEUTRAL";

    /**
     * refresh matches styleButtons[i] against STYLES[i], so reordering this array reorders the
     * buttons and their highlighting together.
     */
    private static final String[] STYLES = {CLASSIC, TINTED, BORDERED};
    /**
     * Index-aligned with iconLabels() and with iconButtons, so an entry added here needs a label
     * at the same position there.
     */
    private static final String[] ICONS = {"BOOK", "LEAF", "HEART", "STAR", "NOTE", "BOOKMARK", "REFERENCE"};
    /**
     * The picker palette with NEUTRAL prepended at index 0. For example, a palette of 8 colors
     * gives 9 entries. refresh reads COLORS[i] for colorButtons[i].
     */
    private static final String[] COLORS;
    static {
        String[] base = VerseCollectionPicker.colorValues();
        COLORS = new String[base.length + 1];
        COLORS[0] = NEUTRAL;
        System.arraycopy(base, 0, COLORS, 1, base.length);
    }

    /**
     * Labels are looked up on each call, so they follow the current app language. The first label
     * is a fixed string, and the rest map to ICONS entries by position.
     */
    private static String[] iconLabels() {
        return new String[] {"Bible", AppText.get(R.string.ui_feuille_8284580), AppText.get(R.string.ui_cur_0f1f77f), AppText.get(R.string.ui_etoile_24a21c0), AppText.get(R.string.ui_note_2c924e3), AppText.get(R.string.ui_signet_5757996), AppText.get(R.string.ui_renvoi_0767638)};
    }

    private CarnetAppearanceSheet() { }

    /**
     * Called only when Save is pressed. Cancel or dismissing the dialog never calls it.
     */
    public interface Listener { void onSelected(Appearance appearance); }

    /** Carnet appearance. Values are normalized against the curated sets. */
    public static final class Appearance {
        public final String style;
        public final String color;
        public final String icon;

        /**
         * Each field is normalized on its own. An unknown style becomes CLASSIC, an unknown icon
         * becomes BOOK, and the color goes through normalizeColor, so stored or passed-in values
         * outside the curated sets never reach the UI.
         */
        public Appearance(String style, String color, String icon) {
            this.style = normalizeStyle(style);
            this.color = normalizeColor(color);
            this.icon = normalizeIcon(icon);
        }
    }

    public static void show(BibleActivity activity, String style, String color, String icon, Listener listener) {
        // Returns without showing anything when there is no live activity to host the dialog or no
        // one to receive the result.
        if (activity == null || listener == null || activity.isFinishing() || activity.isDestroyed()) return;
        // A one-element array lets the click lambdas swap in a new immutable Appearance while the
        // captured reference itself stays effectively final.
        final Appearance[] selected = new Appearance[] {new Appearance(style, color, icon)};
        final List<TextView> styleButtons = new ArrayList<>();
        final List<View> colorButtons = new ArrayList<>();
        final List<View> iconButtons = new ArrayList<>();

        LinearLayout content = BibleUi.column(activity);
        content.setPadding(BibleUi.dp(activity, 18), BibleUi.dp(activity, 8), BibleUi.dp(activity, 18), BibleUi.dp(activity, 10));

        // The card's background is never set here; refresh replaces it on every change so it
        // always mirrors the current selection.
        LinearLayout previewCard = BibleUi.column(activity);
        previewCard.setPadding(BibleUi.dp(activity, 16), BibleUi.dp(activity, 14), BibleUi.dp(activity, 16), BibleUi.dp(activity, 14));
        TextView previewTitle = BibleUi.text(activity, AppText.get(R.string.ui_apercu_de_la_carte_b053063), 18, 0xFF111111);
        previewTitle.setTypeface(BibleUi.serif(activity, 600));
        TextView previewText = BibleUi.text(activity, AppText.get(R.string.ui_le_style_la_couleur_et_licone_choisis_sappliqueront_a_cet__7e52a32), 13, 0xFF70758D);
        previewText.setPadding(0, BibleUi.dp(activity, 5), 0, 0);
        previewCard.addView(previewTitle);
        previewCard.addView(previewText);
        content.addView(previewCard, fullWidth());

        TextView styleLabel = sectionLabel(activity, AppText.get(R.string.ui_style_de_carte_368e902));
        styleLabel.setPadding(0, BibleUi.dp(activity, 16), 0, BibleUi.dp(activity, 7));
        content.addView(styleLabel);
        LinearLayout styleRow = BibleUi.row(activity);
        for (final String item : STYLES) {
            TextView button = choiceLabel(activity, styleLabel(item));
            styleButtons.add(button);
            // Width 0 with weight 1 splits the row equally among the three style buttons, whatever
            // their label lengths.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.rightMargin = BibleUi.dp(activity, 7);
            styleRow.addView(button, params);
            button.setOnClickListener(v -> {
                // Only the style changes; color and icon carry over from the previous selection.
                selected[0] = new Appearance(item, selected[0].color, selected[0].icon);
                refresh(previewCard, styleButtons, colorButtons, iconButtons, selected[0], activity);
            });
        }
        content.addView(styleRow);

        TextView colorLabel = sectionLabel(activity, AppText.get(R.string.ui_couleur_145c432));
        colorLabel.setPadding(0, BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 7));
        content.addView(colorLabel);
        HorizontalScrollView colorScroll = horizontalScroller(activity);
        LinearLayout colorRow = BibleUi.row(activity);
        // One swatch per COLORS entry, neutral first. The swatch's look and its content
        // description come entirely from refresh.
        for (final String item : COLORS) {
            View swatch = colorChoice(activity, item);
            colorButtons.add(swatch);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44));
            params.rightMargin = BibleUi.dp(activity, 9);
            colorRow.addView(swatch, params);
            swatch.setOnClickListener(v -> {
                selected[0] = new Appearance(selected[0].style, item, selected[0].icon);
                refresh(previewCard, styleButtons, colorButtons, iconButtons, selected[0], activity);
            });
        }
        colorScroll.addView(colorRow);
        content.addView(colorScroll, fullWidth());

        TextView iconLabel = sectionLabel(activity, AppText.get(R.string.ui_icone_f58b269));
        iconLabel.setPadding(0, BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 7));
        content.addView(iconLabel);
        HorizontalScrollView iconScroll = horizontalScroller(activity);
        LinearLayout iconRow = BibleUi.row(activity);
        for (int index = 0; index < ICONS.length; index++) {
            final String item = ICONS[index];
            // The same index picks both the icon value and its label, which keeps ICONS and
            // iconLabels() paired.
            View button = iconChoice(activity, item, iconLabels()[index]);
            iconButtons.add(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BibleUi.dp(activity, 72), BibleUi.dp(activity, 68));
            params.rightMargin = BibleUi.dp(activity, 8);
            iconRow.addView(button, params);
            button.setOnClickListener(v -> {
                selected[0] = new Appearance(selected[0].style, selected[0].color, item);
                refresh(previewCard, styleButtons, colorButtons, iconButtons, selected[0], activity);
            });
        }
        iconScroll.addView(iconRow);
        content.addView(iconScroll, fullWidth());

        // The content is wrapped in a vertical scroller so that all three sections stay reachable
        // on short screens inside the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(content);
        // The first refresh runs before showing so that the incoming appearance is already
        // highlighted when the dialog opens.
        refresh(previewCard, styleButtons, colorButtons, iconButtons, selected[0], activity);

        // The positive button gets a null listener here and is rewired once shown, so that Save
        // can run custom code before dismissing.
        AlertDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_personnaliser_la_carte_ce00b27))
                .setView(scroll)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), null)
                .create();
        // The button is fetched in the show listener because AlertDialog creates its buttons only
        // when the dialog is shown. Save reports the latest selection and then dismisses
        // explicitly.
        dialog.setOnShowListener(im -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            listener.onSelected(selected[0]);
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * CLASSIC gives the plain surface. TINTED fills with the card tint. BORDERED keeps the surface
     * fill and adds a 1.5dp stroke in the tint. All three use a 22dp corner radius.
     */
    public static GradientDrawable cardBackground(BibleActivity activity, String style, String colorValue) {
        String safeStyle = normalizeStyle(style);
        int tint = colorForCard(activity, colorValue);
        int fill = TINTED.equals(safeStyle) ? tint : BibleUi.surface(activity);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(BibleUi.dp(activity, 22));
        bg.setColor(fill);
        if (BORDERED.equals(safeStyle)) bg.setStroke(BibleUi.dp(activity, 1.5f), tint);
        return bg;
    }

    /**
     * NEUTRAL maps to the surface color. Any other value is parsed as a color string and adapted
     * by BibleUi.themedSurface. A parse failure also falls back to the surface color.
     */
    public static int colorForCard(BibleActivity activity, String value) {
        String safe = normalizeColor(value);
        if (NEUTRAL.equals(safe)) return BibleUi.surface(activity);
        try {
            return BibleUi.themedSurface(activity, Color.parseColor(safe));
        } catch (IllegalArgumentException ignored) { return BibleUi.surface(activity); }
    }

    /** Color value of a card theme; neutral maps to a near-white color. */
    public static String themeColorValue(String value) {
        String safe = normalizeColor(value);
        return NEUTRAL.equals(safe) ? "#FDFDFF" : safe;
    }

    /** Returns the themed line icon for a Carnet icon value. */
    public static BibleIconView icon(BibleActivity activity, String item, int color) {
        // Maps each Carnet icon value to a line-icon name. BOOK and any unrecognized value end up
        // as "book", because normalizeIcon turns unknown values into BOOK.
        BibleIconView view = new BibleIconView(activity, switch (normalizeIcon(item)) {
            case "LEAF" -> "study";
            case "HEART" -> "heart";
            case "STAR" -> "star";
            case "NOTE" -> "note";
            case "BOOKMARK" -> "bookmark";
            case "REFERENCE" -> "link";
            default -> "book";
        }, BibleUi.textColor(activity, color));
        return view;
    }

    /**
     * In dark mode, one accent color is used whatever the card color. Otherwise, neutral or
     * unparsable colors use the strong accent, and other colors are darkened.
     */
    public static int iconColor(BibleActivity activity, String cardColor) {
        if (BibleUi.dark(activity)) return BibleUi.accentOnDark(activity);
        String safe = normalizeColor(cardColor);
        if (NEUTRAL.equals(safe)) return BibleUi.accentStrong(activity);
        try {
            int source = Color.parseColor(normalizeColor(cardColor));
            // Each RGB channel is scaled by 0.52 and rounded. For example, 192,160,96 becomes
            // 100,83,50. Alpha is dropped, so the result is always opaque.
            return Color.rgb(Math.round(Color.red(source) * 0.52f), Math.round(Color.green(source) * 0.52f), Math.round(Color.blue(source) * 0.52f));
        } catch (IllegalArgumentException ignored) { return BibleUi.accentStrong(activity); }
    }

    /**
     * Rebuilds the visual state of every button from the given appearance rather than tracking the
     * previous selection. This assumes each list is index-aligned with its constant array.
     */
    private static void refresh(View preview, List<TextView> styleButtons, List<View> colorButtons, List<View> iconButtons, Appearance appearance, BibleActivity activity) {
        preview.setBackground(cardBackground(activity, appearance.style, appearance.color));
        for (int index = 0; index < styleButtons.size(); index++) {
            boolean selected = STYLES[index].equals(appearance.style);
            styleButtons.get(index).setBackground(BibleUi.rounded(activity, selected ? 0xFFE4DDFF : BibleUi.inactiveSurface(activity), 18));
            styleButtons.get(index).setTextColor(BibleUi.textColor(activity, selected ? 0xFF493BD5 : 0xFF70758D));
            styleButtons.get(index).setTypeface(BibleUi.sans(activity, selected ? 600 : 400));
        }
        for (int index = 0; index < colorButtons.size(); index++) {
            String value = COLORS[index];
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(colorForCard(activity, value));
            // The selected swatch gets a 3dp accent ring, and the others get a 1dp light outline,
            // so that even near-white swatches stay visible.
            drawable.setStroke(BibleUi.dp(activity, value.equals(appearance.color) ? 3 : 1), value.equals(appearance.color) ? BibleUi.accentStrong(activity) : 0xFFE8EBF4);
            colorButtons.get(index).setBackground(drawable);
            // The spoken description combines a localized prefix, the color value (or "neutre" for
            // NEUTRAL) and a selected suffix only on the chosen swatch.
            colorButtons.get(index).setContentDescription(AppText.get(R.string.ui_couleur_ade3323) + (NEUTRAL.equals(value) ? "neutre" : value) + (value.equals(appearance.color) ? AppText.get(R.string.ui_selectionnee_cb6fc0b) : ""));
        }
        for (int index = 0; index < iconButtons.size(); index++) {
            boolean selected = ICONS[index].equals(appearance.icon);
            iconButtons.get(index).setBackground(BibleUi.rounded(activity, selected ? 0xFFE4DDFF : BibleUi.surface(activity), 18));
            // iconChoice puts the BibleIconView at child 0, so that order must hold for this cast
            // to succeed.
            if (iconButtons.get(index) instanceof LinearLayout column)
                ((BibleIconView) column.getChildAt(0)).setColor(BibleUi.textColor(activity, selected ? 0xFF493BD5 : 0xFF70758D));
        }
    }

    /**
     * The swatch is a bare focusable, clickable view. Its oval fill, ring and description are all
     * set later by refresh.
     */
    private static View colorChoice(BibleActivity activity, String value) {
        View button = new View(activity);
        button.setFocusable(true);
        button.setClickable(true);
        return button;
    }

    /**
     * A centered column with the icon first and a one-line label below. refresh recolors the icon
     * by reading child 0, and the label keeps its gray color.
     */
    private static View iconChoice(BibleActivity activity, String value, String label) {
        LinearLayout button = BibleUi.column(activity);
        button.setGravity(Gravity.CENTER);
        button.setPadding(BibleUi.dp(activity, 6), BibleUi.dp(activity, 5), BibleUi.dp(activity, 6), BibleUi.dp(activity, 4));
        button.addView(icon(activity, value, 0xFF70758D), new LinearLayout.LayoutParams(BibleUi.dp(activity, 25), BibleUi.dp(activity, 25)));
        TextView title = BibleUi.text(activity, label, 10, 0xFF70758D);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        button.addView(title);
        button.setContentDescription(AppText.get(R.string.ui_icone_3693503) + label);
        button.setFocusable(true);
        button.setClickable(true);
        return button;
    }

    private static TextView choiceLabel(BibleActivity activity, String value) {
        TextView label = BibleUi.text(activity, value, 12, 0xFF70758D);
        label.setGravity(Gravity.CENTER);
        // 48dp minimum height keeps each style button a comfortable touch target even with short
        // labels.
        label.setMinHeight(BibleUi.dp(activity, 48));
        label.setMaxLines(2);
        label.setFocusable(true);
        label.setClickable(true);
        return label;
    }

    private static TextView sectionLabel(BibleActivity activity, String value) {
        TextView label = BibleUi.text(activity, value, 13, 0xFF111111);
        label.setTypeface(BibleUi.sans(activity, 600));
        return label;
    }

    /**
     * Any value other than TINTED or BORDERED gets the classic label, matching normalizeStyle's
     * fallback.
     */
    private static String styleLabel(String value) {
        return switch (value) {
            case TINTED -> AppText.get(R.string.ui_teinte_0979d7a);
            case BORDERED -> AppText.get(R.string.ui_encadre_a9e9b72);
            default -> AppText.get(R.string.ui_classique_21d58b2);
        };
    }

    private static HorizontalScrollView horizontalScroller(BibleActivity activity) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        return scroller;
    }
    private static LinearLayout.LayoutParams fullWidth() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }

    /**
     * Both normalizers accept only exact, case-sensitive members of their set. Anything else,
     * including null, gets the default.
     */
    private static String normalizeStyle(String value) { return Arrays.asList(STYLES).contains(value) ? value : CLASSIC; }
    private static String normalizeIcon(String value) { return Arrays.asList(ICONS).contains(value) ? value : "BOOK"; }
    /**
     * NEUTRAL passes through unchanged. A case-insensitive palette match returns the palette's own
     * spelling. A color the annotation picker recognizes is upper-cased with Locale.ROOT. Anything
     * else becomes NEUTRAL.
     */
    private static String normalizeColor(String value) {
        if (NEUTRAL.equals(value)) return NEUTRAL;
        if (value != null) {
            for (String candidate : VerseCollectionPicker.colorValues()) {
                if (candidate.equalsIgnoreCase(value)) return candidate;
            }
        }
        // Also accept any color the annotation picker recognizes.
        if (VerseAnnotationPicker.recognizesColor(value)) return value.toUpperCase(Locale.ROOT);
        return NEUTRAL;
    }
}
