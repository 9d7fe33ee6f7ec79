/*
 * Renders a widget card by building the same card views the app uses off-screen, laying them out
 * at the widget's size and drawing them into a bitmap. That bitmap is placed in a RemoteViews,
 * with transparent click targets laid over every view tagged with an action. render chooses the
 * sizes: the exact launcher sizes on API 31+, otherwise a landscape and portrait pair built from
 * the min/max bounds. It calls sized for each size; sized themes a context, builds the card via
 * homeCard, picks the full or compact layout, draws it, and walks the tree with collect to turn
 * tagged views into PendingIntents through intent. fallback gives a text-only layout with no
 * bitmap, and no state is kept between calls.
 */
package com.ixvitor.bible.bible.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SizeF;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.ui.AppearanceTheme;
import com.ixvitor.bible.bible.ui.BibleArtworkView;
import com.ixvitor.bible.bible.ui.BibleUi;
import com.ixvitor.bible.bible.ui.HomeCardViews;
import com.ixvitor.bible.bible.ui.HomeReadingData;
import com.ixvitor.bible.bible.ui.HomeReadingStatsCard;
import com.ixvitor.bible.bible.ui.HomeWindowsCard;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BibleWidgetRenderer {
    private BibleWidgetRenderer() {}

    /**
     * Maps the widget's theme setting to a mode (2 dark, 1 light, -1 system), compared
     * case-insensitively. Any other value, including null, falls back to the app's configured
     * mode.
     */
    public static Context themed(Context context, BibleAndroidWidgets.Settings settings) {
        Context localized = AppLanguage.localizedContext(context);
        String preference = settings.theme;
        int mode = "DARK".equalsIgnoreCase(preference)? 2: "LIGHT".equalsIgnoreCase(preference)? 1: "SYSTEM".equalsIgnoreCase(preference)? -1: AppearanceTheme.configuredMode(localized);
        int resolved = AppearanceTheme.resolvedMode(localized, mode);
        Configuration configuration = new Configuration(localized.getResources().getConfiguration());
        // Only the night bits of uiMode are replaced, so other UI-mode flags survive. Any resolved
        // mode other than 2 is rendered as light.
        configuration.uiMode = configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK | (resolved == 2? Configuration.UI_MODE_NIGHT_YES: Configuration.UI_MODE_NIGHT_NO);
        return new ContextThemeWrapper(localized.createConfigurationContext(configuration), R.style.Theme_Bible);
    }

    /**
     * Returns a size-responsive RemoteViews, so the launcher can swap layouts without a new
     * update. Every layout is a full bitmap, so the number of sizes directly drives memory use.
     */
    public static RemoteViews render(Context context, int widgetId, BibleWidgetData.Card card, BibleAndroidWidgets.Settings settings) {
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);
        // Android 12+ reports the exact sizes the launcher may use; render one layout per size.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            ArrayList<SizeF> sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            Map<SizeF, RemoteViews> defined = new LinkedHashMap<>();
            // count is the memory-budget divisor passed to sized, clamped to 1..16. It counts the
            // raw list, so three reported sizes with one duplicate give count 3 but build only two
            // layouts, which just makes those bitmaps smaller.
            int count = sizes == null? 1: Math.max(1, Math.min(16, sizes.size()));
            if (sizes != null) for (SizeF size: sizes) {
                // Skips null, non-finite or non-positive dimensions and repeated sizes. The
                // LinkedHashMap keeps the launcher's order.
                if (size == null || !validSize(size.getWidth()) || !validSize(size.getHeight()) || defined.containsKey(size)) continue;
                defined.put(size, sized(context, widgetId, card, settings, size.getWidth(), size.getHeight(), count));
                // Stops at 16 entries, the same cap used for count.
                if (defined.size() == 16) break;
            }
            // If every reported size was rejected, the code falls through to the min/max path
            // below.
            if (!defined.isEmpty()) return new RemoteViews(defined);
        }
        // Otherwise build a landscape and a portrait layout from the min/max bounds.
        float minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        float maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, (int)minWidth);
        float minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, previewHeightDp(card.kind));
        float maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, (int)minHeight);
        // Order matters: each min is repaired from its max first, then the max from the repaired
        // min. For example, min width 0 and max 400 give 400/400, and both 0 give 320/320.
        if (!validSize(minWidth)) minWidth = validSize(maxWidth)? maxWidth: 320f;
        if (!validSize(maxWidth)) maxWidth = minWidth;
        if (!validSize(minHeight)) minHeight = validSize(maxHeight)? maxHeight: previewHeightDp(card.kind);
        if (!validSize(maxHeight)) maxHeight = minHeight;
        // A portrait widget is narrow and tall, so min width pairs with max height, and landscape
        // uses max width with min height. Both pass sizeCount 2 so the two bitmaps share one
        // budget.
        RemoteViews smallHeight = sized(context, widgetId, card, settings, minWidth, maxHeight, 2);
        RemoteViews largeHeight = sized(context, widgetId, card, settings, maxWidth, minHeight, 2);
        // The two-layout constructor takes the landscape layout first and the portrait layout
        // second.
        return new RemoteViews(largeHeight, smallHeight);
    }

    /**
     * Rejects NaN, infinities, zero and negatives.
     */
    private static boolean validSize(float value) {
        return Float.isFinite(value) && value > 0f;
    }

    /**
     * Text-only layout: label, title, body and button text on separate lines, followed by a
     * chevron. The image is cleared (resource 0) and the actions removed, so nothing from an
     * earlier bitmap render stays on the card, and the whole card opens card.open.
     */
    static RemoteViews fallback(Context context, int widgetId, BibleWidgetData.Card card, BibleAndroidWidgets.Settings settings) {
        Context themed = themed(context, settings);
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.bible_widget_home_card);
        remote.setTextViewText(R.id.bible_widget_status, card.label + "\n" + card.title + "\n" + card.body + "\n" + card.button + " ›");
        remote.setTextColor(R.id.bible_widget_status, BibleUi.textColor(themed, 0xFF111111));
        remote.setInt(R.id.bible_widget_status, "setBackgroundResource", BibleUi.dark(themed)? R.drawable.bible_widget_surface_dark: R.drawable.bible_widget_surface);
        remote.setViewVisibility(R.id.bible_widget_status, android.view.View.VISIBLE);
        remote.setImageViewResource(R.id.bible_widget_card_image, 0);
        remote.removeAllViews(R.id.bible_widget_card_actions);
        remote.setOnClickPendingIntent(R.id.bible_widget_card_root, intent(context, widgetId, card.kind, card.open));
        return remote;
    }

    /**
     * Index 0 gives a small preview, 180dp wide and at most 140dp tall (daily_verse 260 becomes
     * 140, resume_reading stays 120). Any other index gives 320dp by the full preview height.
     */
    public static RemoteViews variant(Context context, int widgetId, BibleWidgetData.Card card, BibleAndroidWidgets.Settings settings, int index) {
        return sized(context, widgetId, card, settings, index == 0? 180f: 320f, index == 0? Math.min(140, previewHeightDp(card.kind)): previewHeightDp(card.kind));
    }

    /**
     * Natural height in dp per card kind, used when the launcher reports no height and for
     * variant. Unknown kinds use 220.
     */
    static int previewHeightDp(String kind) {
        switch (kind) {
            case "resume_reading": return 120;
            case "daily_verse": return 260;
            case "reading_stats": return 250;
            case "reading_plan": return 240;
            default: return 220;
        }
    }

    /**
     * With sizeCount 1, a single bitmap gets the whole memory budget.
     */
    public static RemoteViews sized(Context context, int widgetId, BibleWidgetData.Card card, BibleAndroidWidgets.Settings settings, float widthDp, float heightDp) {
        return sized(context, widgetId, card, settings, widthDp, heightDp, 1);
    }

    /**
     * The width and height are in dp. sizeCount is how many bitmaps are expected to coexist in one
     * RemoteViews and shrinks each so that their total fits.
     */
    private static RemoteViews sized(Context context, int widgetId, BibleWidgetData.Card card, BibleAndroidWidgets.Settings settings, float widthDp, float heightDp, int sizeCount) {
        Context themed = themed(context, settings);
        int width = Math.max(1, BibleUi.dp(themed, widthDp));
        int height = Math.max(1, BibleUi.dp(themed, heightDp));
        // Measured at the exact width with unbounded height to learn the card's natural height.
        View probe = homeCard(themed, card, settings);
        probe.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Fall back to the compact layout when the full card doesn't fit or the widget is narrow.
        boolean compact = probe.getMeasuredHeight() > height || widthDp / Math.max(1f, themed.getResources().getConfiguration().fontScale) < 280f;
        // In compact mode the measured probe is discarded and a new compact tree is built.
        View root = compact? BibleWidgetCompactLayout.create(themed, card, widthDp, heightDp): probe;
        FrameLayout stage = new FrameLayout(themed);
        // Daily verse gets a tinted background, other kinds near-white, both with 22dp corners.
        // clipToOutline keeps children inside those corners.
        stage.setBackground(BibleUi.rounded(themed, "daily_verse".equals(card.kind)? 0xFFCCF3F2: 0xFFFDFDFF, 22f));
        stage.setClipToOutline(true);
        // The stage itself is tagged with card.open. collect therefore records it first as a
        // full-size hit, ahead of the more specific child targets.
        HomeCardViews.bind(stage, action(card.open));
        // The faint artwork is added before root so it draws underneath the compact text. It
        // appears only for an available daily verse.
        if (compact && "daily_verse".equals(card.kind) && !card.unavailable) {
            BibleArtworkView artwork = new BibleArtworkView(themed, 1);
            artwork.setAlpha(0.18f);
            stage.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
        }
        stage.addView(root, new FrameLayout.LayoutParams(-1, -1));

        // An exact measure and layout at pixel size give every view real bounds, which both
        // drawing and collect rely on.
        stage.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        stage.layout(0, 0, width, height);
        // Must run after layout and before drawing so animations and offsets don't freeze
        // mid-state into the bitmap.
        settle(stage);
        // Keep the bitmaps of all size variants together within the widget memory budget.
        double screenArea = (double) context.getResources().getDisplayMetrics().widthPixels * context.getResources().getDisplayMetrics().heightPixels;
        // Caps any bitmap at 1200x1600 px and never upscales. With 2 sizes of 900x600 on that
        // screen the memory scale is about 1.51, but this cap keeps the scale at 1.
        float safetyScale = Math.min(1f, Math.min(1_200f / width, 1_600f / height));
        float memoryScale = (float) Math.sqrt(Math.max(1d, screenArea * .95) / ((double) Math.max(1, sizeCount) * width * height));
        float bitmapScale = Math.min(safetyScale, memoryScale);
        // Rounding can reach zero for tiny scales, so both sides are held at a minimum of 1.
        int bitmapWidth = Math.max(1, Math.round(width * bitmapScale));
        int bitmapHeight = Math.max(1, Math.round(height * bitmapScale));
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas lets the stage draw in its full-size layout coordinates into the
        // smaller bitmap.
        canvas.scale(bitmapScale, bitmapScale);
        android.graphics.Path clip = new android.graphics.Path();
        float radius = BibleUi.dp(themed, 22f);
        // The clip path is in unscaled coordinates with the same 22dp radius as the background, so
        // pixels outside the rounded corners stay transparent.
        clip.addRoundRect(new android.graphics.RectF(0, 0, width, height), radius, radius, android.graphics.Path.Direction.CW);
        canvas.clipPath(clip);
        stage.draw(canvas);

        // Same layout as fallback, but the text status is hidden and any old action targets are
        // removed before new ones are added.
        RemoteViews container = new RemoteViews(context.getPackageName(), R.layout.bible_widget_home_card);
        container.setImageViewBitmap(R.id.bible_widget_card_image, bitmap);
        container.setViewVisibility(R.id.bible_widget_status, android.view.View.GONE);
        container.removeAllViews(R.id.bible_widget_card_actions);
        // The accessibility label is the card label followed by every text found in the rendered
        // tree.
        String label = card.label + ". " + description(stage);
        container.setContentDescription(R.id.bible_widget_card_root, label);
        // The root click is the catch-all, and the overlay targets below cover specific regions.
        container.setOnClickPendingIntent(R.id.bible_widget_card_root, intent(context, widgetId, card.kind, card.open));

        // Overlay transparent click targets where the rendered card has actions.
        List<Hit> hits = new ArrayList<>();
        // The rects are in stage pixel coordinates, the same space as width and height, not bitmap
        // pixels.
        collect(stage, stage, hits);
        for (Hit hit: hits) {
            // Rects are clipped to the stage, and targets left empty are skipped.
            int left = Math.max(0, hit.rect.left), top = Math.max(0, hit.rect.top);
            int right = Math.min(width, hit.rect.right), bottom = Math.min(height, hit.rect.bottom);
            if (right <= left || bottom <= top) continue;
            RemoteViews target = new RemoteViews(context.getPackageName(), R.layout.bible_widget_card_hit);
            // Each target fills its frame minus padding, so padding places it. Example: width 900
            // and a hit spanning 100..300 give left padding 100 and right padding 600.
            target.setViewPadding(R.id.bible_widget_hit_frame, left, top, width - right, height - bottom);
            target.setContentDescription(R.id.bible_widget_hit_target, hit.description);
            target.setOnClickPendingIntent(R.id.bible_widget_hit_target, intent(context, widgetId, card.kind, hit.target));
            container.addView(R.id.bible_widget_card_actions, target);
        }
        return container;
    }

    /**
     * Expanding windows and configuring get their own intents; every other action opens the app
     * with the card kind and target.
     */
    private static PendingIntent intent(Context context, int widgetId, String kind, BibleWidgetData.Target target) {
        if ("widget_expand_windows".equals(target.action)) return BibleAndroidWidgets.toggleWindowsIntent(context, widgetId);
        if ("configure".equals(target.action)) return BibleAndroidWidgets.configureIntent(context, widgetId);
        return BibleAndroidWidgets.openIntent(context, widgetId, kind, target);
    }

    /**
     * Wraps a Target in the Action type that HomeCardViews binds as a tag, with null as the first
     * argument.
     */
    private static HomeCardViews.Action action(BibleWidgetData.Target target) {
        return new HomeCardViews.Action(null, target);
    }
    /**
     * Requires card.daily to be non-null, and it is only called after that check. The target
     * carries the passage's module and reference.
     */
    private static BibleWidgetData.Target dailyTarget(BibleWidgetData.Card card, String action) {
        BibleWidgetData.Target target = new BibleWidgetData.Target(action, "");
        target.moduleId = card.daily.moduleId;
        target.ref = card.daily.ref;
        return target;
    }

    /**
     * Unavailable cards always become a message card, whatever their kind.
     */
    private static View homeCard(Context context, BibleWidgetData.Card card, BibleAndroidWidgets.Settings settings) {
        if (card.unavailable) return messageCard(context, card);
        switch (card.kind) {
            case "daily_verse": {
                // All three action slots start bound to card.primary and are rebound below when a
                // passage exists.
                HomeCardViews.Daily daily = HomeCardViews.daily(context, action(card.open), action(card.primary), action(card.primary), action(card.primary));
                daily.dailyText.setText(card.daily == null? AppText.get(R.string.ui_importez_une_bible_pour_afficher_un_passage_3d7aae1): card.title);
                daily.dailyReference.setText(card.daily == null? AppText.get(R.string.ui_le_texte_provient_toujours_dun_module_installe_dfbc659): card.body);
                if (card.daily != null) {
                    // The copy, share and memorize actions sit at child indexes 0, 2 and 4 of the
                    // actions row.
                    HomeCardViews.bind(daily.dailyActions.getChildAt(0), action(dailyTarget(card, "copy")));
                    HomeCardViews.bind(daily.dailyActions.getChildAt(2), action(dailyTarget(card, "share")));
                    HomeCardViews.bind(daily.dailyActions.getChildAt(4), action(dailyTarget(card, "memorize")));
                } else for (int i = 0; i < daily.dailyActions.getChildCount(); i++) {
                    android.view.View child = daily.dailyActions.getChildAt(i);
                    child.setAlpha(.45f);
                    child.setTag(R.id.bible_card_action, null);
                }
                return daily.root;
            }
            case "reading_plan": {
                HomeCardViews.Plan plan = new HomeCardViews.Plan();
                plan.title = card.title;
                plan.empty = card.plan == null;
                plan.done = card.done;
                plan.total = card.total;
                plan.current = card.current;
                plan.streak = card.streak;
                plan.reference = card.reference;
                // An empty plan shows the choose-a-plan prompt. When the primary action is
                // configure, card.body replaces it in every case.
                plan.missingMessage = plan.empty? AppText.get(R.string.ui_choisissez_un_parcours_et_retrouvez_votre_prochaine_lectur_27d6469): card.body;
                if ("configure".equals(card.primary.action)) plan.missingMessage = card.body;
                // The third action is passed only when total is zero or less; otherwise null.
                return HomeCardViews.plan(context, plan, action(card.open), action(card.primary), plan.total <= 0 ? action(card.primary) : null);
            }
            case "resume_reading": {
                HomeCardViews.Resume resume = HomeCardViews.resume(context, action(card.primary), true);
                HomeReadingData.Resume resumeData = card.resume;
                // The branches cover a missing translation, a saved position (chapter,
                // abbreviation and progress), and no position. The last splits on whether a module
                // is set: import prompt without one, no saved position with one.
                if (resumeData != null && resumeData.missing) {
                    resume.resumeTitle.setText(AppText.get(R.string.ui_derniere_lecture_e09e8b9));
                    resume.resumeText.setText(AppText.get(R.string.ui_la_traduction_nest_plus_active_choisissez_un_module_pour_r_d812836));
                    resume.resumeButton.setText(AppText.get(R.string.ui_choisir_un_module_6ac5f89));
                } else if (resumeData != null && resumeData.position != null) {
                    resume.resumeTitle.setText(resumeData.bookTitle);
                    resume.resumeText.setText(AppText.get(R.string.ui_chapitre_b7d2035) + resumeData.position.getChapter() + " · " + resumeData.abbreviation);
                    resume.resumeProgress.setProgress(resumeData.progressPercent, false);
                } else {
                    resume.resumeTitle.setText(resumeData == null || resumeData.moduleId == null ? AppText.get(R.string.ui_commencer_une_lecture_1b571d4): resumeData.abbreviation);
                    resume.resumeText.setText(AppText.get(resumeData == null || resumeData.moduleId == null ? R.string.ui_importez_un_module_mybible_pour_commencer_3331e8d: R.string.ui_aucune_position_enregistree_pour_cette_traduction_1719b27));
                    resume.resumeButton.setText(AppText.get(resumeData == null || resumeData.moduleId == null ? R.string.ui_importer_un_module_dbe1bf1 : R.string.ui_ouvrir_la_bible_6b340e9));
                }
                return resume.root;
            }
            // Window targets carry the window index. The expand target is mapped by intent to the
            // toggle intent, and settings.expandedWindows picks which state is drawn.
            case "windows": return new HomeWindowsCard(
                    context,
                    card.windows,
                    card.summary,
                    index -> action(new BibleWidgetData.Target("window", index)),
                    action(new BibleWidgetData.Target("new_window", "")),
                    action(new BibleWidgetData.Target("widget_expand_windows", "")))
                    .create(settings.expandedWindows);
            // No actions are bound here, so only the stage-wide open target applies.
            case "reading_stats": return new HomeReadingStatsCard(context, card.summary, card.mostReadBook, card.dayRange).create();
            default: {
                // With no rows there is nothing to list, so the message card is shown. The
                // show-all link appears only when referenceCount exceeds the rows shown, for
                // example 12 references with 5 rows.
                if (card.rows.isEmpty()) return messageCard(context, card);
                List<HomeCardViews.Reference> references = new ArrayList<>();
                for (BibleWidgetData.Row row: card.rows) references.add(new HomeCardViews.Reference(row.title, row.detail, action(row.target), action(new BibleWidgetData.Target("section", "mybible_data"))));
                return HomeCardViews.places(context, references, card.referenceCount > references.size() ? AppText.get(R.string.ui_afficher_les_3700aec) + card.referenceCount + AppText.get(R.string.ui_reperes_bd7c46f) : "", card.referenceCount > references.size() ? action(card.primary) : null);
            }
        }
    }

    /**
     * Plain layout used for unavailable cards and empty lists, with one button bound to
     * card.primary.
     */
    private static android.view.View messageCard(Context context, BibleWidgetData.Card card) {
        android.widget.LinearLayout panel = BibleUi.card(context, 0xFFFDFDFF);
        panel.addView(BibleUi.sectionTitle(context, card.label));
        panel.addView(BibleUi.text(context, card.title, 18, 0xFF111111));
        panel.addView(BibleUi.subtitle(context, card.body));
        android.widget.Button button = BibleUi.button(context, card.button, null);
        HomeCardViews.bind(button, action(card.primary));
        panel.addView(button);
        return panel;
    }

    /**
     * Works recursively through the whole subtree.
     */
    private static void settle(android.view.View view) {
        view.animate().cancel();
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        // Only fully transparent views are made visible. Partial alpha such as the 0.45 dimming is
        // kept.
        if (view.getAlpha() == 0f) view.setAlpha(1f);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) settle(group.getChildAt(i));
        }
    }

    /**
     * Pre-order walk, so a parent's hit comes before its children's. Views that are not visible or
     * have zero size are skipped with their whole subtree.
     */
    private static void collect(android.view.View root, android.view.View current, List<Hit> hits) {
        if (current.getVisibility() != android.view.View.VISIBLE || current.getWidth() == 0 || current.getHeight() == 0) return;
        Object tag = current.getTag(R.id.bible_card_action);
        if (tag instanceof BibleWidgetData.Target) {
            Rect rect = new Rect(0, 0, current.getWidth(), current.getHeight());
            // Converts the view's own bounds into root coordinates. This needs root to be a
            // ViewGroup and current one of its descendants.
            if (current != root) ((android.view.ViewGroup)root).offsetDescendantRectToMyCoords(current, rect);
            // An explicit content description wins; otherwise the text is gathered from the view's
            // contents.
            String description = current.getContentDescription() == null? description(current): current.getContentDescription().toString();
            hits.add(new Hit(rect, (BibleWidgetData.Target)tag, description));
        }
        if (current instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup)current;
            for (int i = 0; i < group.getChildCount(); i++) collect(root, group.getChildAt(i), hits);
        }
    }

    /**
     * TextViews, and so Buttons, give their text. Groups join their non-empty child descriptions
     * with ". ", and other views give their content description or an empty string.
     */
    private static String description(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView)view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            StringBuilder builder = new StringBuilder();
            android.view.ViewGroup group = (android.view.ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = description(group.getChildAt(i));
                if (!child.isEmpty()) builder.append(child).append(". ");
            }
            return builder.toString();
        }
        return view.getContentDescription() == null? "": view.getContentDescription().toString();
    }

    /**
     * One overlay click target: its rect in stage pixels, the action it fires and its
     * accessibility text.
     */
    private static final class Hit {
        final Rect rect;
        final BibleWidgetData.Target target;
        final String description;
        Hit(Rect rect, BibleWidgetData.Target target, String description) { this.rect = rect; this.target = target; this.description = description; }
    }
}
