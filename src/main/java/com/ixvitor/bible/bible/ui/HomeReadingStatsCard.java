/*
 * Builds a reading-statistics card as an outer card holding one column, `content`, which `render`
 * clears and rebuilds whenever data or settings change. Widget constructors use a fixed day range,
 * a fixed set of metrics and a fallback summary. In-app constructors read
 * `HomeReadingStatsPreferences` and take callbacks instead. `render` walks the preference metric
 * ids in order: charts take the full width, and small tiles are buffered and placed two per row.
 * Range chips and month arrows only write preferences and run the owner's callback, so the card
 * shows new numbers only once `update` is called again. The monthly book list expands and
 * collapses locally by swapping its own panel in place.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Configurable reading statistics card for the home screen and the widget.
 */
public final class HomeReadingStatsCard {
    private final Context context;
    private final HomeReadingStatsPreferences preferences;
    /**
     * These callbacks are null in widget mode, and every click handler checks for null before
     * running them.
     */
    private final Runnable onCustomize;
    private final Runnable onMonthChanged;
    private final Runnable onRangeChanged;
    /**
     * When true, every metric is enabled, the range selector is shown, the edit button is hidden
     * and the reading map is skipped.
     */
    private final boolean showAllMetrics;
    private final LinearLayout card;
    private final LinearLayout content;
    /**
     * Null until the first `update`; `currentSummary` then falls back to `fallbackSummary`.
     */
    private BibleUsageStore.Statistics statistics;
    private BibleUsageStore.ReadingInsights readingInsights;
    private BibleUsageStore.Summary fallbackSummary;
    private String fallbackBookTitle;
    /**
     * Only the widget constructors set this to true. It selects `widgetDayRange`, the fixed metric
     * list in `isEnabled`, the hidden edit button and the stacked testament header.
     */
    private boolean widgetMode;
    private int widgetDayRange;
    /**
     * Set only by the four-argument `update`; the map is drawn empty while this is null.
     */
    private BibleReadingMap.Data readingMapData;
    /**
     * Never null, because `update` replaces a null map with the empty map.
     */
    private Map<Integer, String> monthlyBookTitles = Collections.emptyMap();
    /**
     * Expansion belongs to one month: `monthlyBooksChart` resets it to collapsed whenever the
     * displayed month differs from `monthlyExpansionMonth`.
     */
    private boolean monthlyBooksExpanded;
    private YearMonth monthlyExpansionMonth;

    /**
     * Widget constructor with a default range of 30 days.
     */
    public HomeReadingStatsCard(Context context, BibleUsageStore.Summary fallbackSummary, String fallbackBookTitle) {
        this(context, fallbackSummary, fallbackBookTitle, 30);
    }

    public HomeReadingStatsCard(Context context, BibleUsageStore.Summary fallbackSummary, String fallbackBookTitle, int dayRange) {
        this.context = context;
        this.preferences = new HomeReadingStatsPreferences(context);
        this.onCustomize = null;
        this.onMonthChanged = null;
        this.onRangeChanged = null;
        this.showAllMetrics = false;
        this.fallbackSummary = fallbackSummary;
        this.fallbackBookTitle = fallbackBookTitle;
        // The widget instance never reads the range from preferences, so the range passed in here
        // is what the period text and the "reading_days" tile show.
        this.widgetMode = true;
        this.widgetDayRange = dayRange;
        card = BibleUi.card(context, 0xfffdfdff);
        content = BibleUi.column(context);
        card.addView(content);
        // Renders immediately, so the view has content before any `update`. Statistics are still
        // null here, so only `fallbackSummary` can supply numbers; if it is null, the placeholder
        // text is shown.
        render();
    }

    /**
     * Used for the home screen: only the enabled metrics, no range selector, no range callback.
     */
    HomeReadingStatsCard(BibleActivity activity, HomeReadingStatsPreferences preferences, Runnable onCustomize, Runnable onMonthChanged) {
        this(activity, preferences, onCustomize, onMonthChanged, false, null);
    }

    HomeReadingStatsCard(BibleActivity activity, HomeReadingStatsPreferences preferences,
                         Runnable onCustomize, Runnable onMonthChanged,
                         boolean showAllMetrics, Runnable onRangeChanged) {
        this.context = activity;
        this.preferences = preferences;
        this.onCustomize = onCustomize;
        this.onMonthChanged = onMonthChanged;
        this.showAllMetrics = showAllMetrics;
        this.onRangeChanged = onRangeChanged;
        // `widgetMode` stays false on this path, so this value is not read; `render` uses
        // `preferences.dayRange()` instead.
        this.widgetDayRange = 30;
        card = BibleUi.card(context, 0xfffdfdff);
        content = BibleUi.column(context);
        card.addView(content);
        // The first render has neither statistics nor a fallback summary, so it shows the header,
        // the period line, the map if enabled, and the placeholder text.
        render();
    }

    /**
     * Reads the stored range through a fresh preferences object, so a caller without a card
     * instance can pass it to the four-argument constructor.
     */
    public static int preferredDayRange(Context context) {
        return new HomeReadingStatsPreferences(context).dayRange();
    }

    /**
     * Always returns the same card; rebuilding only replaces the children of `content`, so callers
     * can keep the returned view attached.
     */
    public View create() { return card; }

    /**
     * Replaces all data, rebuilds every child view, and then calls `BibleUi.enter` on the card.
     */
    void update(BibleUsageStore.Statistics statistics, BibleUsageStore.ReadingInsights readingInsights, Map<Integer, String> monthlyBookTitles) {
        this.statistics = statistics;
        this.readingInsights = readingInsights;
        this.monthlyBookTitles = monthlyBookTitles == null ? Collections.emptyMap() : monthlyBookTitles;
        render();
        BibleUi.enter(card);
    }

    void update(BibleUsageStore.Statistics statistics, BibleUsageStore.ReadingInsights readingInsights,
                Map<Integer, String> monthlyBookTitles, BibleReadingMap.Data readingMapData) {
        // Must be assigned before delegating, because the delegated `update` calls `render`, which
        // reads `readingMapData`.
        this.readingMapData = readingMapData;
        update(statistics, readingInsights, monthlyBookTitles);
    }

    private void render() {
        // Clearing first is what makes repeated renders replace the views rather than append to
        // them.
        content.removeAllViews();
        addHeader();
        int days = widgetMode ? widgetDayRange : preferences.dayRange();
        // The map is shown only in the in-app, non-all-metrics card when the "bible_map" id is
        // enabled, and it is always drawn above the metric list.
        boolean showMap = !widgetMode && !showAllMetrics && preferences.isEnabled("bible_map");
        // With the map, the text is the day count followed by one string, for example 30 plus the
        // suffix. Without it, the text is a prefix, then the day count, then a suffix.
        TextView period = BibleUi.text(context, showMap
                ? days + AppText.get(R.string.ui_derniers_jours_carte_sur_le_parcours_cumule_dabd6ce)
                : (showAllMetrics
                        ? AppText.get(R.string.ui_votre_activite_d4a1467)
                        : AppText.get(R.string.ui_votre_lecture_f51dc8a))
                        + days + AppText.get(R.string.ui_derniers_jours_002e254), 12, 0xff70758d);
        period.setPadding(0, BibleUi.dp(context, 2), 0, BibleUi.dp(context, 11));
        content.addView(period);
        if (showAllMetrics) content.addView(rangeSelector());
        // The map needs a `BibleActivity`, so it is skipped when the context is any other kind.
        if (showMap && context instanceof BibleActivity) {
            BibleReadingMap map = new BibleReadingMap((BibleActivity) context);
            map.setBackground(BibleUi.rounded(context, 0xfff3f6fc, 18));
            if (readingMapData != null) map.update(readingMapData);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
            mp.topMargin = BibleUi.dp(context, 12);
            mp.bottomMargin = BibleUi.dp(context, 4);
            content.addView(map, mp);
        }
        // Returns before any metric is built, so no tiles or charts appear until a summary or
        // statistics exist.
        if (statistics == null && fallbackSummary == null) {
            LinearLayout info = BibleUi.card(context, 0xfff3f6fc);
            info.addView(BibleUi.text(context, AppText.get(R.string.ui_vos_statistiques_apparaitront_au_fil_de_vos_lectures_le_te_b19ad5f), 13, 0xff70758d));
            content.addView(info);
            return;
        }
        // Holds at most two pending small tiles. Every chart flushes it first, so tiles stay in
        // `metricIds()` order around the charts. For example, ids reading_days, chapters_daily,
        // total_chapters and best_day give reading_days at full width, then the chart, then
        // total_chapters and best_day side by side.
        ArrayList<LinearLayout> tilePair = new ArrayList<>();
        for (String id : preferences.metricIds()) {
            if (!isEnabled(id)) continue;
            if ("chapters_daily".equals(id)) {
                flushTiles(tilePair);
                content.addView(dailyChart(AppText.get(R.string.ui_chapitres_lus_par_jour_e2d58a6), false));
            } else if ("reading_time_daily".equals(id)) {
                flushTiles(tilePair);
                content.addView(dailyChart(AppText.get(R.string.ui_temps_de_lecture_par_jour_47fb62c), true));
            } else if ("books_monthly".equals(id)) {
                flushTiles(tilePair);
                content.addView(monthlyBooksChart());
            } else if ("bible_map".equals(id)) {
                // The map is rendered above the metrics.
            } else {
                LinearLayout tile = tileFor(id);
                // `tileFor` returns null for ids it does not know, and those ids are skipped
                // without taking a slot in the pair.
                if (tile != null) {
                    tilePair.add(tile);
                    if (tilePair.size() == 2) flushTiles(tilePair);
                }
            }
        }
        // Places a leftover odd tile at full width at the end.
        flushTiles(tilePair);
    }

    private void addHeader() {
        LinearLayout row = BibleUi.row(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = BibleUi.text(context, AppText.get(showAllMetrics
                ? R.string.ui_toutes_les_statistiques_095a2e6
                : R.string.ui_mes_statistiques_24e3c85), 18, 0xff111111);
        title.setTypeface(BibleUi.sans(context, 600));
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView edit = BibleUi.text(context, AppText.get(R.string.ui_modifier_f260e75), 12, 0xff7052ff);
        // The edit button is still built but hidden in widget and all-metrics modes. Its listener
        // ignores clicks when `onCustomize` is null.
        if (widgetMode || showAllMetrics) edit.setVisibility(View.GONE);
        edit.setTypeface(BibleUi.sans(context, 600));
        edit.setGravity(Gravity.CENTER);
        edit.setPadding(BibleUi.dp(context, 12), BibleUi.dp(context, 8), BibleUi.dp(context, 12), BibleUi.dp(context, 8));
        edit.setBackground(BibleUi.ripple(context, BibleUi.rounded(context, 0xffe4ddff, 18), 0x227052ff));
        edit.setContentDescription(AppText.get(R.string.ui_choisir_les_statistiques_affichees_35a2d95));
        edit.setOnClickListener(v -> {
            if (onCustomize != null) onCustomize.run();
        });
        row.addView(edit);
        content.addView(row);
    }

    private View rangeSelector() {
        LinearLayout row = BibleUi.row(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The highlight is decided when the row is built. Tapping a chip stores the new range but
        // does not re-render, so the highlight moves only on the next `render`.
        int selected = preferences.dayRange();
        int[] values = {7, 30, 90};
        for (int value : values) {
            TextView chip = BibleUi.chip(context, value + AppText.get(R.string.ui_jours_ba80b04), selected == value, () -> {
                preferences.setDayRange(value);
                if (onRangeChanged != null) onRangeChanged.run();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            // Every chip except the first (7) gets a left gap, so the three equal-weight chips are
            // spaced evenly.
            if (value > 7) p.leftMargin = BibleUi.dp(context, 7);
            row.addView(chip, p);
        }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = BibleUi.dp(context, 10);
        row.setLayoutParams(rp);
        return row;
    }

    /**
     * Shows the daily chart for either chapter counts or durations. When the chart reports no
     * values, including when statistics are null, a matching empty message replaces it.
     */
    private View dailyChart(String title, boolean duration) {
        LinearLayout panel = chartPanel(title);
        HomeDailyStatsChart chart = new HomeDailyStatsChart(context,
                statistics == null ? Collections.emptyList() : statistics.daily, duration);
        if (chart.hasValues()) {
            panel.addView(chart, new LinearLayout.LayoutParams(-1, BibleUi.dp(context, 150)));
        } else {
            TextView empty = BibleUi.text(context, duration
                    ? AppText.get(R.string.ui_les_minutes_safficheront_apres_une_lecture_active_avec_cet_2eb0117)
                    : AppText.get(R.string.ui_aucun_chapitre_lu_pendant_cette_periode_177326f), 12, 0xff70758d);
            empty.setPadding(0, BibleUi.dp(context, 12), 0, BibleUi.dp(context, 7));
            panel.addView(empty);
        }
        return panel;
    }

    private LinearLayout chartPanel(String title) {
        LinearLayout shell = BibleUi.column(context);
        shell.setPadding(BibleUi.dp(context, 13), BibleUi.dp(context, 11), BibleUi.dp(context, 13), BibleUi.dp(context, 9));
        shell.setBackground(BibleUi.rounded(context, 0xfff3f6fc, 18));
        TextView heading = BibleUi.text(context, title, 13, 0xff111111);
        heading.setTypeface(BibleUi.sans(context, 600));
        shell.addView(heading);
        LinearLayout.LayoutParams shp = new LinearLayout.LayoutParams(-1, -2);
        shp.topMargin = BibleUi.dp(context, 12);
        shp.bottomMargin = BibleUi.dp(context, 4);
        // The panel carries its own margins as layout params, so callers can add it with plain
        // `addView`.
        shell.setLayoutParams(shp);
        return shell;
    }

    private View monthlyBooksChart() {
        LinearLayout panel = chartPanel(AppText.get(R.string.ui_livres_lus_dans_le_mois_536dc19));

        LinearLayout controls = BibleUi.row(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = monthArrow("‹", AppText.get(R.string.ui_mois_precedent_535707c));
        previous.setOnClickListener(v -> changeMonth(-1));
        controls.addView(previous, new LinearLayout.LayoutParams(BibleUi.dp(context, 48), BibleUi.dp(context, 48)));

        // Falls back to the current month when no statistics have arrived.
        YearMonth month = statistics == null ? YearMonth.now() : statistics.month;
        // Catches month changes that arrive through `update`. `changeMonth` also resets the flag,
        // but the new month only appears here after reload.
        if (!month.equals(monthlyExpansionMonth)) {
            monthlyExpansionMonth = month;
            monthlyBooksExpanded = false;
        }
        // "LLLL" gives the stand-alone month name in the display locale, followed by the
        // four-digit year.
        String monthName = month.format(DateTimeFormatter.ofPattern("LLLL yyyy", AppLanguage.displayLocale()));
        TextView label = BibleUi.text(context, monthName, 13, 0xff111111);
        label.setTypeface(BibleUi.sans(context, 600));
        label.setGravity(Gravity.CENTER);
        controls.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

        TextView next = monthArrow("›", AppText.get(R.string.ui_mois_suivant_7b08eae));
        // Offsets run from -11 up to 0, where 0 is the newest month, so "next" is dimmed and
        // disabled on the newest month. `changeMonth` also rejects moving past 0.
        boolean canNext = preferences.monthOffset() < 0;
        next.setEnabled(canNext);
        next.setAlpha(canNext ? 1f : .35f);
        next.setOnClickListener(v -> changeMonth(1));
        controls.addView(next, new LinearLayout.LayoutParams(BibleUi.dp(context, 48), BibleUi.dp(context, 48)));
        panel.addView(controls);

        List<BibleUsageStore.MonthlyBookReading> books = statistics == null ? Collections.emptyList() : statistics.monthlyBooks;
        int max = 0;
        long maxDuration = 0;
        int activeBooks = 0;
        // A book counts as active if it has chapters or seconds. The maxima used to scale the bars
        // are taken over all books.
        for (BibleUsageStore.MonthlyBookReading book : books) {
            if (book.chapters > 0 || book.seconds > 0) activeBooks++;
            max = Math.max(max, book.chapters);
            maxDuration = Math.max(maxDuration, book.seconds);
        }
        // Shows the empty message when no book has chapters or time this month.
        if (max <= 0 && maxDuration <= 0) {
            TextView empty = BibleUi.text(context, AppText.get(R.string.ui_aucun_chapitre_suivi_pour_ce_mois_b044f79), 12, 0xff70758d);
            empty.setPadding(BibleUi.dp(context, 2), BibleUi.dp(context, 6), 0, BibleUi.dp(context, 2));
            panel.addView(empty);
            return panel;
        }

        int limit = collapsedMonthlyBookLimit();
        int shown = 0;
        for (BibleUsageStore.MonthlyBookReading book : books) {
            if (book.chapters <= 0 && book.seconds <= 0) continue;
            // Keeps looping after the limit, but once collapsed it only skips rows. `shown`
            // therefore ends equal to the limit, or to all active books when expanded.
            if (!monthlyBooksExpanded && shown >= limit) continue;
            shown++;
            LinearLayout bookBlock = BibleUi.column(context);
            LinearLayout row = BibleUi.row(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = BibleUi.text(context, bookName(book.bookNumber), 12, 0xff111111);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            // Books with chapters show the chapter count with the singular or plural word;
            // time-only books show their duration instead.
            String suffix = book.chapters > 0
                    ? book.chapters + (book.chapters == 1
                    ? AppText.get(R.string.ui_chapitre_bf24387)
                    : AppText.get(R.string.ui_chapitres_4a8861b))
                    : AppText.get(R.string.ui_temps_4051430) + formatDuration(book.seconds);
            row.addView(BibleUi.text(context, suffix, 11, 0xff70758d));
            bookBlock.addView(row);
            // Bars switch to seconds only when no book this month has any chapters. For example, 4
            // and 2 chapters give bars at 100% and 50%, and time-only books of 600 s and 300 s
            // give the same ratio.
            boolean durationBar = max == 0;
            // Seconds are longs, so they are capped at `Integer.MAX_VALUE` before the int-based
            // bar takes them.
            int barValue = durationBar ? (int) Math.min(Integer.MAX_VALUE, book.seconds) : book.chapters;
            int barMax = durationBar ? (int) Math.min(Integer.MAX_VALUE, maxDuration) : max;
            BookCountBar bar = new BookCountBar(context, barValue, barMax, durationBar);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, BibleUi.dp(context, 7));
            bp.topMargin = BibleUi.dp(context, 5);
            bookBlock.addView(bar, bp);
            // A second line with the time appears only when a book has both chapters and time,
            // because the suffix above already shows time for time-only books.
            if (book.chapters > 0 && book.seconds > 0) {
                TextView duration = BibleUi.text(context,
                        AppText.get(R.string.ui_temps_lu_d7a6788) + formatDuration(book.seconds), 10, 0xff70758d);
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, -2);
                dp.topMargin = BibleUi.dp(context, 2);
                bookBlock.addView(duration, dp);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = BibleUi.dp(context, 8);
            panel.addView(bookBlock, rp);
        }

        // The toggle appears only when there are more active books than the collapsed limit.
        if (activeBooks > limit) {
            String action = monthlyBooksExpanded
                    ? AppText.get(R.string.ui_reduire_la_liste_9ad5334)
                    : AppText.get(R.string.ui_voir_tous_les_livres_ac4b433) + activeBooks + ")";
            // Flips the flag and builds a fresh panel through `monthlyBooksChart`. It then swaps
            // the new panel in at the same index with the old layout params, leaving the rest of
            // `content` untouched. If a later render has already removed this panel, the index is
            // -1: only the flag changes, and the next render shows it.
            TextView toggle = BibleUi.quietButton(context, action, () -> {
                boolean wasExpanded = monthlyBooksExpanded;
                monthlyBooksExpanded = !wasExpanded;
                int index = content.indexOfChild(panel);
                if (index >= 0) {
                    View replacement = monthlyBooksChart();
                    ViewGroup.LayoutParams oldLayout = panel.getLayoutParams();
                    content.removeViewAt(index);
                    content.addView(replacement, index, oldLayout);
                    // When collapsing, the list shrinks and the panel can end up off screen. The
                    // scroll request is posted so it runs after layout, when the width and height
                    // are known. It brings at most the top 300 dp into view.
                    if (wasExpanded) {
                        replacement.post(() -> replacement.requestRectangleOnScreen(
                                new Rect(0, 0, replacement.getWidth(),
                                        Math.min(replacement.getHeight(), BibleUi.dp(context, 300))), true));
                    }
                }
            });
            // The spoken description includes the total number of active books and how many are
            // visible now.
            toggle.setContentDescription(monthlyBooksExpanded
                    ? AppText.get(R.string.ui_reduire_la_liste_des_livres_du_mois_1be84d6)
                    : AppText.get(R.string.ui_afficher_les_3700aec) + activeBooks
                    + AppText.get(R.string.ui_livres_du_mois_c850a74) + shown
                    + AppText.get(R.string.ui_actuellement_visibles_800d534));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = BibleUi.dp(context, 12);
            panel.addView(toggle, lp);
        }
        return panel;
    }

    /**
     * Number of books shown while the monthly list is collapsed: tablets show six in portrait and
     * four in landscape, phones three in portrait and two in landscape. Larger font scales lower
     * the count so the rows fit in about a third of the screen height.
     */
    private int collapsedMonthlyBookLimit() {
        Configuration configuration = context.getResources().getConfiguration();
        boolean tablet = configuration.smallestScreenWidthDp >= 600;
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Worked example: a phone in portrait with a screen 800 dp tall and a font scale of 2
        // gives rowDp 112 and usableDp 280. That yields scaleLimit 2, so the result is min(3, 2) =
        // 2.
        int metricLimit = tablet ? (landscape ? 4 : 6) : (landscape ? 2 : 3);
        // Font scales below 1 are treated as 1, so rows are never assumed shorter than 56 dp.
        float scale = Math.max(1f, configuration.fontScale);
        float rowDp = 56f * scale;
        float usableDp = configuration.screenHeightDp * .35f;
        // At least one book always stays visible, even on very short screens or at huge font
        // scales.
        int scaleLimit = Math.max(1, (int) (usableDp / rowDp));
        return Math.min(metricLimit, scaleLimit);
    }

    private TextView monthArrow(String symbol, String description) {
        TextView button = BibleUi.text(context, symbol, 23, 0xff7052ff);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        button.setBackground(BibleUi.ripple(context, BibleUi.rounded(context, 0xffe4ddff, 18), 0x227052ff));
        return button;
    }

    private void changeMonth(int delta) {
        // Offsets outside -11..0 are ignored, which allows the current month and the eleven before
        // it.
        int offset = preferences.monthOffset() + delta;
        if (offset < -11 || offset > 0) return;
        preferences.moveMonth(offset);
        // The list collapses here, but nothing redraws until the owner's callback leads to a new
        // `update`.
        monthlyBooksExpanded = false;
        if (onMonthChanged != null) onMonthChanged.run();
    }

    private LinearLayout tileFor(String id) {
        // Each case below reads the summary null-safely and shows zeros or a placeholder when it
        // is missing. Only the streak comes from `readingInsights`.
        BibleUsageStore.Summary s = currentSummary();
        switch (id) {
            case "current_streak":
                int streak = readingInsights == null ? 0 : readingInsights.activeStreak;
                // The unit word is singular only when the streak is exactly 1.
                return metric(AppText.get(R.string.ui_serie_actuelle_5d67945), Integer.toString(streak), streak == 1
                        ? AppText.get(R.string.ui_jour_18e3021)
                        : AppText.get(R.string.ui_jours_6abe3de), 0xffffdfd2);
            case "reading_days":
                return metric(AppText.get(R.string.ui_jours_de_lecture_3c9ad9e), s == null ? "0" : Integer.toString(s.activeDays),
                        AppText.get(R.string.ui_sur_b5ec9fb) + (widgetMode ? widgetDayRange : preferences.dayRange()) + AppText.get(R.string.ui_jours_ba80b04), 0xffccf3f2);
            case "average_chapters":
                return metric(AppText.get(R.string.ui_moyenne_par_jour_actif_4d9a330), s == null ? "0" : formatAverage(s.chaptersPerActiveDay),
                        AppText.get(R.string.ui_chapitres_32eaf8d), 0xffe4ddff);
            case "total_chapters":
                return metric(AppText.get(R.string.ui_total_lu_0a1122a), s == null ? "0" : Integer.toString(s.totalChapters),
                        AppText.get(R.string.ui_chapitres_32eaf8d), 0xffccf3f2);
            case "most_read_book":
                // Passing an empty unit makes `detail` leave out the third line.
                if (s == null || s.mostReadBookCount <= 0) return detail(AppText.get(R.string.ui_livre_le_plus_lu_a85040f), AppText.get(R.string.ui_pas_encore_de_lecture_4d8d7fc), "", 0xffe4ddff);
                return detail(AppText.get(R.string.ui_livre_le_plus_lu_a85040f), safeBookTitle(s.mostReadBookNumber),
                        s.mostReadBookCount + (s.mostReadBookCount == 1
                                ? AppText.get(R.string.ui_chapitre_bf24387)
                                : AppText.get(R.string.ui_chapitres_4a8861b)), 0xffe4ddff);
            case "best_day":
                // Shows "—" and zero chapters when there is no best day yet. Otherwise the date
                // uses the "d MMM" pattern in the display locale.
                String date = s == null || s.bestDay == null ? "—" : s.bestDay.format(DateTimeFormatter.ofPattern("d MMM", AppLanguage.displayLocale()));
                int dayChapters = s == null ? 0 : s.bestDayChapterCount;
                return detail(AppText.get(R.string.ui_jour_le_plus_actif_bfac64e), date,
                        dayChapters + (dayChapters == 1
                                ? AppText.get(R.string.ui_chapitre_bf24387)
                                : AppText.get(R.string.ui_chapitres_4a8861b)), 0xffffdfd2);
            case "testament_split":
                // Returned as an ordinary tile, so it can share a row with another tile in
                // `render`.
                return testamentPanel(s);
            default:
                return null;
        }
    }

    private LinearLayout testamentPanel(BibleUsageStore.Summary summary) {
        LinearLayout panel = BibleUi.column(context);
        panel.setPadding(BibleUi.dp(context, 13), BibleUi.dp(context, 11), BibleUi.dp(context, 13), BibleUi.dp(context, 11));
        panel.setBackground(BibleUi.rounded(context, 0xfff3f6fc, 18));
        int old = summary == null ? 0 : summary.oldTestamentCount;
        int nouveau = summary == null ? 0 : summary.newTestamentCount;
        int total = old + nouveau;
        // In the narrow widget, the count wraps below the title in a column. In the app, the title
        // takes the remaining width of a row.
        LinearLayout header = widgetMode ? BibleUi.column(context) : BibleUi.row(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = BibleUi.text(context, AppText.get(R.string.ui_repartition_des_chapitres_ae47d1d), 13, 0xff111111);
        title.setTypeface(BibleUi.sans(context, 600));
        header.addView(title, new LinearLayout.LayoutParams(widgetMode ? -1 : 0, -2, widgetMode ? 0 : 1));
        header.addView(BibleUi.text(context, total + AppText.get(R.string.ui_classes_7cc18bb), 11, 0xff70758d));
        panel.addView(header);
        // The bar and legend appear only when at least one chapter is counted for either
        // testament; otherwise an unavailable message is shown.
        if (total > 0) {
            RatioBar bar = new RatioBar(context, old, nouveau);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, BibleUi.dp(context, 9));
            bp.topMargin = BibleUi.dp(context, 10);
            bp.bottomMargin = BibleUi.dp(context, 8);
            panel.addView(bar, bp);
            LinearLayout legend = BibleUi.row(context);
            legend.addView(legend(AppText.get(R.string.ui_ancien_testament_5b72b8a), old, 0xff11a5a6), new LinearLayout.LayoutParams(0, -2, 1));
            TextView right = legend(AppText.get(R.string.ui_nouveau_testament_03f3979), nouveau, 0xff7052ff);
            right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            legend.addView(right, new LinearLayout.LayoutParams(0, -2, 1));
            panel.addView(legend);
        } else {
            panel.addView(BibleUi.text(context, AppText.get(R.string.ui_la_repartition_nest_pas_disponible_pour_les_modules_lus_9894a10), 11, 0xff70758d));
        }
        return panel;
    }

    /**
     * Takes tiles out of the list as it places them, which leaves the list empty for `render` to
     * reuse. One tile fills the row; two share it with a 9 dp spacer. Any remainder is placed by
     * recursion, although `render` never passes more than two.
     */
    private void flushTiles(ArrayList<LinearLayout> pair) {
        if (pair.isEmpty()) return;
        if (pair.size() == 1) {
            LinearLayout tile = pair.remove(0);
            LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(-1, -2);
            fullParams.topMargin = BibleUi.dp(context, 9);
            content.addView(tile, fullParams);
            return;
        }
        LinearLayout row = BibleUi.row(context);
        LinearLayout first = pair.remove(0);
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, -2, 1);
        firstParams.topMargin = BibleUi.dp(context, 9);
        row.addView(first, firstParams);
        View gap = new View(context);
        // The spacer is 1 px tall, so only its 9 dp width affects the row.
        row.addView(gap, new LinearLayout.LayoutParams(BibleUi.dp(context, 9), 1));
        LinearLayout second = pair.remove(0);
        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0, -2, 1);
        secondParams.topMargin = BibleUi.dp(context, 9);
        row.addView(second, secondParams);
        content.addView(row);
        if (!pair.isEmpty()) flushTiles(pair);
    }

    /**
     * A tile with a one-line label, a large bold value and a small unit on the same line.
     */
    private LinearLayout metric(String label, String value, String unit, int color) {
        LinearLayout tile = BibleUi.column(context);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(BibleUi.dp(context, 13), BibleUi.dp(context, 11), BibleUi.dp(context, 13), BibleUi.dp(context, 11));
        tile.setBackground(BibleUi.rounded(context, color, 18));
        TextView labelView = BibleUi.text(context, label, 11, 0xff70758d);
        labelView.setMaxLines(1);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(labelView);
        LinearLayout amount = BibleUi.row(context);
        amount.setGravity(Gravity.CENTER_VERTICAL);
        TextView valueView = BibleUi.text(context, value, 23, 0xff111111);
        valueView.setTypeface(BibleUi.sans(context, 600));
        amount.addView(valueView);
        amount.addView(BibleUi.text(context, " " + unit, 11, 0xff70758d));
        tile.addView(amount);
        return tile;
    }

    /**
     * Every line is capped to one line with an ellipsis, so long book titles cannot grow the tile.
     */
    private LinearLayout detail(String label, String value, String unit, int color) {
        LinearLayout tile = BibleUi.column(context);
        tile.setPadding(BibleUi.dp(context, 12), BibleUi.dp(context, 10), BibleUi.dp(context, 12), BibleUi.dp(context, 10));
        tile.setBackground(BibleUi.rounded(context, color, 18));
        TextView labelView = BibleUi.text(context, label, 10, 0xff70758d);
        labelView.setMaxLines(1);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(labelView);
        TextView valueView = BibleUi.text(context, value, 14, 0xff111111);
        valueView.setTypeface(BibleUi.sans(context, 600));
        valueView.setMaxLines(1);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(valueView);
        if (unit != null && !unit.isEmpty()) {
            TextView unitView = BibleUi.text(context, unit, 10, 0xff70758d);
            unitView.setMaxLines(1);
            unitView.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(unitView);
        }
        return tile;
    }

    private TextView legend(String label, int value, int color) {
        TextView view = BibleUi.text(context, label + "  " + value, 10, 0xff70758d);
        view.setCompoundDrawablePadding(BibleUi.dp(context, 5));
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(BibleUi.textColor(context, color));
        dot.setSize(BibleUi.dp(context, 8), BibleUi.dp(context, 8));
        // The dot is set as a relative start drawable, so it follows the layout direction.
        view.setCompoundDrawablesRelative(dot, null, null, null);
        return view;
    }

    /**
     * Tries the monthly title map first. It uses `fallbackBookTitle` only when the fallback
     * summary's most-read book is this same book, and otherwise builds a label from the book
     * number. For example, book 43 missing from the map, with 43 as the fallback most-read book,
     * shows `fallbackBookTitle`.
     */
    private String safeBookTitle(int book) {
        String title = monthlyBookTitles.get(book);
        if ((title == null || title.trim().isEmpty()) && fallbackSummary != null && fallbackSummary.mostReadBookNumber == book) {
            title = fallbackBookTitle;
        }
        return title == null || title.trim().isEmpty()
                ? AppText.get(R.string.ui_livre_f3cec49) + book
                : title;
    }

    private BibleUsageStore.Summary currentSummary() {
        return statistics == null ? fallbackSummary : statistics.summary;
    }

    /**
     * All-metrics mode enables everything. The home card follows preferences. The widget has a
     * fixed list with no charts, no streak and no map.
     */
    private boolean isEnabled(String id) {
        if (showAllMetrics) return true;
        if (!widgetMode) return preferences.isEnabled(id);
        return "reading_days".equals(id)
                || "average_chapters".equals(id)
                || "most_read_book".equals(id)
                || "testament_split".equals(id)
                || "best_day".equals(id)
                || "total_chapters".equals(id);
    }

    private String bookName(int number) { return safeBookTitle(number); }

    /**
     * One decimal with the locale's separator, for example 2.46 becomes "2.5", or "2,5" in a
     * French locale.
     */
    private static String formatAverage(double value) {
        return String.format(AppLanguage.displayLocale(), "%.1f", value);
    }

    /**
     * A horizontal proportion bar. The `chapters` field holds seconds when the bar is built for
     * durations.
     */
    private static final class BookCountBar extends View {
        private final int chapters;
        private final int maximum;
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

        BookCountBar(Context context, int chapters, int maximum, boolean duration) {
            super(context);
            this.chapters = Math.max(0, chapters);
            // The maximum is at least 1, so `onDraw` never divides by zero. The description still
            // uses the raw constructor arguments.
            this.maximum = Math.max(1, maximum);
            track.setColor(BibleUi.inactiveSurface(context));
            fill.setColor(BibleUi.textColor(context, 0xff11a5a6));
            setContentDescription(duration
                    ? formatDuration(chapters) + AppText.get(R.string.ui_sur_1a7d12f) + formatDuration(maximum)
                    : chapters + AppText.get(R.string.ui_chapitres_sur_un_maximum_de_2007d0c) + maximum);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = getHeight() / 2f;
            float width = getWidth();
            canvas.drawRoundRect(0f, 0f, width, getHeight(), radius, radius, track);
            // The value is capped at the maximum, so the fill never overflows. For example, a
            // width of 200 with 3 of 4 fills 150.
            float fillWidth = width * Math.min(chapters, maximum) / maximum;
            if (fillWidth > 0f) canvas.drawRoundRect(0f, 0f, fillWidth, getHeight(), radius, radius, fill);
        }
    }

    /**
     * Rounds to the nearest minute before splitting into hours. For example, 89 s gives "1 min",
     * 3600 s gives "1 h", 5430 s gives 91 min and so "1 h 31 min", and anything under 30 s gives
     * "0 min".
     */
    private static String formatDuration(long seconds) {
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) return minutes + " min";
        long hours = minutes / 60;
        long remainingMinutes = minutes % 60;
        return remainingMinutes == 0 ? hours + " h" : hours + " h " + remainingMinutes + " min";
    }

    /**
     * Splits its width between two non-negative counts, drawn over a full-width track.
     */
    private static final class RatioBar extends View {
        private final int oldCount;
        private final int newCount;
        private final Paint oldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint newPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);

        RatioBar(Context context, int oldCount, int newCount) {
            super(context);
            this.oldCount = Math.max(0, oldCount);
            this.newCount = Math.max(0, newCount);
            track.setColor(BibleUi.inactiveSurface(context));
            oldPaint.setColor(BibleUi.textColor(context, 0xff11a5a6));
            newPaint.setColor(BibleUi.textColor(context, 0xff7052ff));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = getHeight() / 2f;
            float width = getWidth();
            canvas.drawRoundRect(0, 0, width, getHeight(), radius, radius, track);
            int sum = oldCount + newCount;
            // With both counts at zero, only the track is drawn.
            if (sum <= 0) return;
            float oldWidth = width * oldCount / sum;
            // The new-testament segment takes the remainder of the width, so the two segments
            // always cover the track exactly. For example, a width of 300 with counts 1 and 2
            // gives 100 and 200.
            float newWidth = width - oldWidth;
            if (oldWidth > 0) canvas.drawRoundRect(0, 0, oldWidth, getHeight(), radius, radius, oldPaint);
            if (newWidth > 0) canvas.drawRoundRect(oldWidth, 0, width, getHeight(), radius, radius, newPaint);
        }
    }
}
