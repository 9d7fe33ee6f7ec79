/*
 * Draws one bar per day, showing minutes read or chapters read depending on showTime, over three
 * horizontal guide lines with a rounded-up scale. onDraw reserves fixed dp margins for the labels,
 * finds the largest value and rounds it to a readable top. It then draws guides, bars and thinned
 * date labels, in that order. hasValues uses the same metric, so callers can skip a chart that
 * would be empty. The accessibility description listing every day is built once, at construction.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.time.format.DateTimeFormatter;
import java.util.List;

/** Small canvas bar chart of daily reading values. */
final class HomeDailyStatsChart extends View {
    private final List<BibleUsageStore.DailyReading> readings;
    private final boolean showTime;
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every onDraw, so measuring labels and placing bars allocate nothing per frame.
     */
    private final Rect textBounds = new Rect();
    private final RectF barBounds = new RectF();

    HomeDailyStatsChart(Context context, List<BibleUsageStore.DailyReading> readings,
            boolean showTime) {
        super(context);
        this.readings = readings;
        this.showTime = showTime;
        bar.setColor(BibleUi.textColor(context, showTime ? 0xff11a5a6 : 0xff7052ff));
        grid.setColor(BibleUi.inactiveSurface(context));
        grid.setStrokeWidth(BibleUi.dp(context, 1));
        label.setColor(BibleUi.textColor(context, 0xff70758d));
        label.setTextSize(10f * context.getResources().getDisplayMetrics().scaledDensity);
        setContentDescription(accessibilityDescription());
    }

    /**
     * True only when some day has a positive metric. A null list or all-zero days return false,
     * which are the cases where onDraw draws no bars.
     */
    boolean hasValues() {
        if (readings == null) return false;
        for (BibleUsageStore.DailyReading reading : readings) {
            if (metric(reading) > 0) return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (readings == null || readings.isEmpty()) return;
        float leftPadding = BibleUi.dp(getContext(), 32);
        float rightPadding = BibleUi.dp(getContext(), 5);
        float topPadding = BibleUi.dp(getContext(), 10);
        float bottomPadding = BibleUi.dp(getContext(), 23);
        float left = leftPadding;
        float right = getWidth() - rightPadding;
        float top = topPadding;
        float bottom = getHeight() - bottomPadding;
        // The margins take 37dp across and 33dp down, so a smaller view has no plot area and
        // nothing is drawn.
        if (right <= left || bottom <= top) return;

        double maximum = 0;
        for (BibleUsageStore.DailyReading reading : readings) maximum = Math.max(maximum, metric(reading));
        // All-zero data draws no guides, labels or bars at all.
        if (maximum <= 0) return;
        double chartMaximum = roundedScale(maximum);

        for (int guide = 0; guide <= 2; guide++) {
            // Guides sit at the bottom, middle and top of the plot. Each value label is
            // right-aligned 5dp left of the plot, clamped to x = 0, and roughly centred on its
            // line.
            float y = bottom - (bottom - top) * guide / 2f;
            canvas.drawLine(left, y, right, y, grid);
            String text = axisLabel(chartMaximum * guide / 2.0);
            label.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text,
                    Math.max(0f, left - textBounds.width() - BibleUi.dp(getContext(), 5)),
                    y + textBounds.height() / 2f, label);
        }
        // Each day gets an equal slot, and the bar takes 68% of it, capped at 11dp and floored at
        // 3dp, or at 1dp beyond 30 days. With a 280dp plot and 7 days the slot is 40dp, so the cap
        // gives 11dp bars.
        float slot = (right - left) / readings.size();
        float width = Math.min(BibleUi.dp(getContext(), 11),
                slot * 0.68f);
        width = Math.max(BibleUi.dp(getContext(), readings.size() > 30 ? 1 : 3), width);
        for (int i = 0; i < readings.size(); i++) {
            float value = (float) ((bottom - top) * metric(readings.get(i)) / chartMaximum);
            float center = left + slot * (i + 0.5f);
            barBounds.set(center - width / 2f, bottom - value,
                    center + width / 2f, bottom);
            float radius = Math.min(width / 2f, BibleUi.dp(getContext(), 4));
            // Days with a zero value draw no bar. Corner radius is at most 4dp and never more than
            // half the bar width.
            if (value > 0) canvas.drawRoundRect(barBounds, radius, radius, bar);
        }

        // Up to 7 days, every day is labelled with the narrow weekday form. Otherwise the day of
        // month is shown every 5th day up to 30 days, or every 15th beyond that.
        int labelStep = readings.size() <= 7 ? 1 : readings.size() <= 30 ? 5 : 15;
        DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern(
                readings.size() <= 7 ? "EEEEE" : "d", AppLanguage.displayLocale());
        for (int i = 0; i < readings.size(); i += labelStep) {
            String text = readings.get(i).date.format(formatterDate);
            label.getTextBounds(text, 0, text.length(), textBounds);
            float center = left + slot * (i + 0.5f);
            canvas.drawText(text, center - textBounds.width() / 2f,
                    getHeight() - BibleUi.dp(getContext(), 5), label);
        }
        // The final day is labelled too when the step skips it, right-aligned to the plot edge.
        // With 30 days the step labels indices 0 to 25, and 29 % 5 = 4, so day 29 is added.
        int lastIndex = readings.size() - 1;
        if (lastIndex % labelStep != 0) {
            String text = readings.get(lastIndex).date.format(formatterDate);
            label.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, right - textBounds.width(),
                    getHeight() - BibleUi.dp(getContext(), 5), label);
        }
    }

    private double metric(BibleUsageStore.DailyReading reading) {
        return showTime ? reading.seconds / 60.0 : reading.chapters;
    }

    /**
     * Chapters round up to a whole number, at least 1. Minutes round up to a multiple of 5, 15 or
     * 30, chosen by size: a 47 minute peak uses step 15 and gives a 60 minute top.
     */
    private double roundedScale(double maximum) {
        if (!showTime) return Math.max(1, Math.ceil(maximum));
        double step = maximum <= 30 ? 5 : maximum <= 120 ? 15 : 30;
        return Math.max(step, Math.ceil(maximum / step) * step);
    }

    private String axisLabel(double value) {
        String number = value == Math.rint(value)
                ? Long.toString(Math.round(value))
                : String.format(AppLanguage.displayLocale(), "%.1f", value);
        if (showTime) return number + "m";
        return number;
    }

    /**
     * Built once in the constructor, so it reflects the list as it was passed then. After the
     * heading, each day adds "; " and then date, month and value, formatted in the display locale.
     */
    private String accessibilityDescription() {
        if (readings == null || readings.isEmpty()) {
            return AppText.get(R.string.ui_graphique_quotidien_sans_periode_definie_b39e882);
        }
        StringBuilder description = new StringBuilder(AppText.get(showTime
                ? R.string.ui_temps_de_lecture_par_jour_afd7996
                : R.string.ui_chapitres_lus_par_jour_bde9af1));
        for (BibleUsageStore.DailyReading reading : readings) {
            if (description.length() > 1) description.append("; ");
            description.append(reading.date.format(DateTimeFormatter.ofPattern(
                    "d MMMM", AppLanguage.displayLocale()))).append(" : ");
            if (showTime) {
                description.append(Math.round(reading.seconds / 60.0)).append(" minutes");
            } else {
                description.append(reading.chapters).append(AppText.get(reading.chapters == 1
                        ? R.string.ui_chapitre_bf24387 : R.string.ui_chapitres_4a8861b));
            }
        }
        return description.toString();
    }
}
