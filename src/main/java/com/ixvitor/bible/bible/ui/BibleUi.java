/*
 * The app's small view toolkit: every screen builds its rows, cards, texts, buttons, headers and
 * navigation items through these static helpers. Sizes are given in dp and text sizes in sp.
 * Colours are written by callers as fixed light-theme values; text and rounded fills pass them
 * through textColor and themedSurface, which return them unchanged in the light theme and adapt
 * them in the dark one. Dark mode is read from the context's night configuration, and the accent
 * colours follow the accent stored with the appearance settings. Animations are short fades and
 * scales.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

public final class BibleUi {
    private static final int INK = 0xFF111111;
    private static final int MUTED = 0xFF70758D;
    private static final int RIPPLE = 0x227052FF;

    private BibleUi() {}

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Width in pixels for a sheet or dialog: up to maxDp, leaving 16 dp on each side. When less
     * than minDp would remain, the sheet takes the full screen width instead.
     */
    public static int sheetWidth(Activity activity, int minDp, int maxDp) {
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        int width = Math.min(dp(activity, maxDp), screen - dp(activity, 32));
        return width < dp(activity, minDp) ? screen : width;
    }

    // Colours.

    public static boolean dark(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static BibleAppearance.Accent selectedAccent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bible-appearance-v1", Context.MODE_PRIVATE);
        return new BibleAppearance(new BibleAppearance.PreferenceStore() {
            @Override public String get(String key, String fallback) {
                return prefs.getString(key, fallback);
            }
            @Override public void put(String key, String value) {
                prefs.edit().putString(key, value).apply();
            }
        }).getAccent();
    }

    /** Accent, strong accent, accent for dark backgrounds and light tint of the selected accent. */
    private static int[] palette(Context context) {
        switch (selectedAccent(context)) {
            case AQUA: return new int[] {0xFF13938F, 0xFF0B6B68, 0xFF7EDDD8, 0xFFCCF3F2};
            case PEACH: return new int[] {0xFFE06A43, 0xFFB24A27, 0xFFFFB598, 0xFFFFDFD2};
            case SLATE: return new int[] {0xFF5E6A8E, 0xFF3F4A6B, 0xFFB4BEDA, 0xFFDFE8F6};
            default: return new int[] {0xFF7052FF, 0xFF493BD5, 0xFFB9AAFF, 0xFFE4DDFF};
        }
    }

    public static int accent(Context context) { return palette(context)[0]; }

    public static int accentStrong(Context context) { return palette(context)[1]; }

    public static int accentOnDark(Context context) { return palette(context)[2]; }

    public static int background(Context context) { return dark(context) ? 0xFF121318 : 0xFFF3F6FC; }

    public static int surface(Context context) { return dark(context) ? 0xFF1D1E25 : 0xFFFDFDFF; }

    public static int inactiveSurface(Context context) { return dark(context) ? 0xFF2A2B34 : 0xFFF0F1F8; }

    /** The accent's light tint, as a fill for tappable rows. */
    public static int interactiveSurface(Context context) {
        return themedSurface(context, palette(context)[3]);
    }

    /**
     * In the dark theme a light fill becomes a dark surface keeping a trace of its hue, e.g.
     * 0xFFE4DDFF turns a dark violet grey; dark or saturated fills such as the accent stay as
     * they are, so passing an adapted colour again changes nothing.
     */
    public static int themedSurface(Context context, int color) {
        if (!dark(context)) return color;
        int opaque = color | 0xFF000000;
        if (ColorUtils.calculateLuminance(opaque) <= 0.5) return color;
        int adapted = ColorUtils.blendARGB(0xFF1D1E25, opaque, 0.10f);
        return (color & 0xFF000000) | (adapted & 0x00FFFFFF);
    }

    /**
     * In the dark theme a dark text colour gets its lightness mirrored, keeping hue and
     * saturation: 0xFF111111 becomes almost white and the muted grey a lighter grey. Light
     * colours stay as they are.
     */
    public static int textColor(Context context, int color) {
        if (!dark(context) || ColorUtils.calculateLuminance(color | 0xFF000000) >= 0.5) return color;
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] = 1f - hsl[2] * 0.6f;
        return (color & 0xFF000000) | (ColorUtils.HSLToColor(hsl) & 0x00FFFFFF);
    }

    // Drawables and typefaces.

    public static GradientDrawable rounded(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(themedSurface(context, color));
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * The ripple is masked by an opaque copy of a GradientDrawable content, so it keeps the
     * rounded corners and still shows over a transparent fill.
     */
    public static Drawable ripple(Context context, Drawable content, int color) {
        Drawable mask;
        if (content instanceof GradientDrawable && content.getConstantState() != null) {
            GradientDrawable shape = (GradientDrawable) content.getConstantState().newDrawable().mutate();
            shape.setColor(Color.WHITE);
            mask = shape;
        } else {
            mask = new ColorDrawable(Color.WHITE);
        }
        return new RippleDrawable(ColorStateList.valueOf(color), content, mask);
    }

    public static Drawable pageBackground(Context context) {
        return new ColorDrawable(background(context));
    }

    public static Typeface sans(Context context, int weight) {
        return weighted(Typeface.SANS_SERIF, weight);
    }

    public static Typeface serif(Context context, int weight) {
        return weighted(Typeface.SERIF, weight);
    }

    /** Before Android 9 only bold (600 and above) or normal can be chosen. */
    private static Typeface weighted(Typeface family, int weight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(family, Math.max(1, Math.min(1000, weight)), false);
        }
        return Typeface.create(family, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
    }

    // Layouts.

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /** A padded column on a 24 dp rounded fill, full width with 12 dp below it. */
    public static LinearLayout card(Context context, int color) {
        LinearLayout card = column(context);
        card.setBackground(rounded(context, color, 24));
        card.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 12);
        card.setLayoutParams(params);
        return card;
    }

    public static ScrollView scroll(Context context, View content) {
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /** The page margins: 18 dp at the sides, 14 dp on top and 28 dp at the bottom. */
    public static void pad(Context context, View view) {
        view.setPadding(dp(context, 18), dp(context, 14), dp(context, 18), dp(context, 28));
    }

    /** An empty view of the given size, as wide in a horizontal row and as tall otherwise. */
    public static void gap(Context context, ViewGroup group, int sizeDp) {
        boolean horizontal = group instanceof LinearLayout
                && ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL;
        group.addView(new View(context), horizontal
                ? new LinearLayout.LayoutParams(dp(context, sizeDp), 1)
                : new LinearLayout.LayoutParams(1, dp(context, sizeDp)));
    }

    /** A 1 dp divider line with 10 dp above and below. */
    public static void rule(Context context, ViewGroup group) {
        View line = new View(context);
        line.setBackgroundColor(dark(context) ? 0xFF2E303B : 0xFFE8EBF4);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1));
        params.topMargin = dp(context, 10);
        params.bottomMargin = dp(context, 10);
        group.addView(line, params);
    }

    // Texts.

    public static TextView text(Context context, CharSequence value, float sizeSp, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(textColor(context, color));
        text.setTypeface(sans(context, 400));
        text.setLineSpacing(0f, 1.1f);
        return text;
    }

    public static TextView title(Context context, CharSequence value) {
        TextView title = text(context, value, 22, INK);
        title.setTypeface(serif(context, 600));
        title.setPadding(0, 0, 0, dp(context, 8));
        return title;
    }

    public static TextView heroTitle(Context context, CharSequence value) {
        TextView title = text(context, value, 30, INK);
        title.setTypeface(serif(context, 600));
        title.setPadding(0, dp(context, 6), 0, dp(context, 14));
        return title;
    }

    public static TextView sectionTitle(Context context, CharSequence value) {
        TextView title = text(context, value, 18, INK);
        title.setTypeface(sans(context, 600));
        title.setPadding(0, dp(context, 14), 0, dp(context, 8));
        return title;
    }

    public static TextView subtitle(Context context, CharSequence value) {
        TextView subtitle = text(context, value, 15, MUTED);
        subtitle.setLineSpacing(0f, 1.2f);
        subtitle.setPadding(0, 0, 0, dp(context, 10));
        return subtitle;
    }

    // Controls.

    /** A pill: near black with white text when selected, a light grey fill otherwise. */
    public static TextView chip(Context context, CharSequence label, boolean selected, Runnable action) {
        TextView chip = text(context, label, 14, selected ? 0xFFFFFFFF : INK);
        chip.setTypeface(sans(context, 500));
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setMinHeight(dp(context, 40));
        chip.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        chip.setSelected(selected);
        chip.setBackground(ripple(context, rounded(context, selected ? INK : 0xFFF0F1F8, 20), RIPPLE));
        chip.setOnClickListener(view -> {
            if (action != null) action.run();
        });
        pressAnimation(chip);
        return chip;
    }

    /** The main action: white text on near black, or on the strong accent in the dark theme. */
    public static Button button(Context context, CharSequence label, Runnable action) {
        return styledButton(context, label, 0xFFFFFFFF,
                dark(context) ? accentStrong(context) : INK, 0x55FFFFFF, action);
    }

    public static Button quietButton(Context context, CharSequence label, Runnable action) {
        return styledButton(context, label, INK, 0xFFF0F1F8, RIPPLE, action);
    }

    private static Button styledButton(Context context, CharSequence label, int textColor, int fill,
                                       int rippleColor, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(textColor(context, textColor));
        button.setTypeface(sans(context, 600));
        button.setStateListAnimator(null);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 20), dp(context, 10), dp(context, 20), dp(context, 10));
        button.setBackground(ripple(context, rounded(context, fill, 24), rippleColor));
        button.setOnClickListener(view -> {
            if (action != null) action.run();
        });
        pressAnimation(button);
        return button;
    }

    /**
     * A 48 dp tappable frame holding a 24 dp BibleIconView as its child 0. A null action leaves
     * the click to the caller.
     */
    public static FrameLayout iconButton(Context context, String icon, CharSequence description, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setClickable(true);
        button.setMinimumWidth(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setBackground(ripple(context, rounded(context, Color.TRANSPARENT, 24), RIPPLE));
        button.addView(new BibleIconView(context, icon, textColor(context, INK)),
                new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24), Gravity.CENTER));
        if (action != null) button.setOnClickListener(view -> action.run());
        pressAnimation(button);
        return button;
    }

    // Headers and navigation.

    /**
     * A FrameLayout whose children callers index: 0 is the back button at the start, 1 the
     * centred title with 54 dp margins on both sides, and 2, only when an icon is given, the
     * action button at the end.
     */
    public static View pageHeader(Context context, CharSequence title, CharSequence backDescription,
                                  Runnable back, String icon, CharSequence actionDescription, Runnable action) {
        FrameLayout header = new FrameLayout(context);
        header.setMinimumHeight(dp(context, 56));
        header.addView(iconButton(context, "back", backDescription, back), new FrameLayout.LayoutParams(
                dp(context, 48), dp(context, 48), Gravity.START | Gravity.CENTER_VERTICAL));
        TextView label = text(context, title, 17, INK);
        label.setTypeface(sans(context, 600));
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        labelParams.leftMargin = dp(context, 54);
        labelParams.rightMargin = dp(context, 54);
        header.addView(label, labelParams);
        if (icon != null) {
            header.addView(iconButton(context, icon, actionDescription, action), new FrameLayout.LayoutParams(
                    dp(context, 48), dp(context, 48), Gravity.END | Gravity.CENTER_VERTICAL));
        }
        return header;
    }

    public static void setPageHeaderTitle(View header, CharSequence title) {
        ((TextView) ((ViewGroup) header).getChildAt(1)).setText(title);
    }

    /** The home page's top row: the app name, then search, settings and information buttons. */
    public static View homeHeader(Activity activity, Runnable search, Runnable settings, Runnable info) {
        LinearLayout header = row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, dp(activity, 8));
        TextView name = text(activity, "Bible", 28, INK);
        name.setTypeface(serif(activity, 600));
        header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        int size = dp(activity, 48);
        header.addView(iconButton(activity, BibleIconView.SEARCH,
                AppText.get(R.string.ui_rechercher_91f7d3e), search), new LinearLayout.LayoutParams(size, size));
        header.addView(iconButton(activity, BibleIconView.TUNE,
                AppText.get(R.string.ui_parametres_ef8f012), settings), new LinearLayout.LayoutParams(size, size));
        header.addView(iconButton(activity, BibleIconView.HELP,
                AppText.get(R.string.ui_aide_40a1dd8), info), new LinearLayout.LayoutParams(size, size));
        return header;
    }

    /**
     * A tab item tagged with its key: child 0 is a pill holding the tab's icon, child 1 the label.
     * The tabs "home", "bible", "study" and "notes" get their own icons.
     */
    public static View navigationItem(Context context, String key, CharSequence label, boolean selected, Runnable action) {
        LinearLayout item = column(context);
        item.setTag(key);
        item.setGravity(Gravity.CENTER);
        item.setContentDescription(label);
        item.setFocusable(true);
        item.setClickable(true);
        String icon = "home".equals(key) ? BibleIconView.HOME : "bible".equals(key) ? BibleIconView.BOOK
                : "notes".equals(key) ? BibleIconView.NOTE : "study".equals(key) ? BibleIconView.STUDY : key;
        FrameLayout pill = new FrameLayout(context);
        pill.addView(new BibleIconView(context, icon, textColor(context, INK)),
                new FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER));
        item.addView(pill, new LinearLayout.LayoutParams(dp(context, 56), dp(context, 30)));
        TextView text = text(context, label, 12, INK);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(context, 3);
        item.addView(text, textParams);
        item.setOnClickListener(view -> action.run());
        setNavigationSelected(context, item, selected);
        return item;
    }

    /** The selected item gets the accent tint behind its icon and accent-coloured icon and label. */
    public static void setNavigationSelected(Context context, View item, boolean selected) {
        ViewGroup group = (ViewGroup) item;
        FrameLayout pill = (FrameLayout) group.getChildAt(0);
        TextView label = (TextView) group.getChildAt(1);
        int color = selected ? (dark(context) ? accentOnDark(context) : accentStrong(context)) : textColor(context, MUTED);
        item.setSelected(selected);
        pill.setBackground(selected ? rounded(context, interactiveSurface(context), 15) : null);
        ((BibleIconView) pill.getChildAt(0)).setColor(color);
        label.setTextColor(color);
        label.setTypeface(sans(context, selected ? 600 : 500));
    }

    // Animations.

    /** Fades the view in while it rises 8 dp. */
    public static void enter(View view) {
        view.setAlpha(0f);
        view.setTranslationY(dp(view.getContext(), 8));
        view.animate().alpha(1f).translationY(0f).setDuration(180).start();
    }

    /** A short fade after the view's content changed. */
    public static void animateChange(View view) {
        view.setAlpha(0.4f);
        view.animate().alpha(1f).setDuration(160).start();
    }

    /** Fades the children in one after another, 30 ms apart, the ninth and later together. */
    public static void appearChildren(ViewGroup group) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            child.setAlpha(0f);
            child.animate().alpha(1f).setStartDelay(Math.min(index, 8) * 30L).setDuration(160).start();
        }
    }

    /** Shrinks the view slightly while it is pressed; the touch still reaches click handling. */
    public static void pressAnimation(View view) {
        view.setOnTouchListener((pressed, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pressed.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pressed.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
            return false;
        });
    }

    /** Clips the view, and so its ripple, to the outline of its background. */
    public static void containActionSurface(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(true);
    }
}
