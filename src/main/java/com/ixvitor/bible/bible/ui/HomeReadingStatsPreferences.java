/*
 * Persists which reading-statistic cards are shown, the daily chart range and a month offset in
 * one private SharedPreferences file reached through the application context. Stored values are
 * never taken as they are: the enabled set is cut down to the fixed metric list, the range falls
 * back to 30, and the offset is clamped to -11..0. Every method is synchronized, so setEnabled's
 * read-modify-write cannot interleave with another call on the same instance. Writes use apply and
 * so complete asynchronously.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Fixed statistic cards plus a small set of display preferences. */
final class HomeReadingStatsPreferences {
    private static final String PREFERENCES = "bible-home-reading-stats-v1";
    private static final String ENABLED = "enabled_metrics";
    private static final String DAY_RANGE = "daily_range";
    private static final String MONTH_OFFSET = "month_offset";

    static final String BIBLE_MAP = "bible_map";
    static final String READING_TIME_DAILY = "reading_time_daily";
    static final String CHAPTERS_DAILY = "chapters_daily";
    static final String BOOKS_MONTHLY = "books_monthly";
    static final String READING_DAYS = "reading_days";
    static final String AVERAGE_CHAPTERS = "average_chapters";
    static final String CURRENT_STREAK = "current_streak";
    static final String MOST_READ_BOOK = "most_read_book";
    static final String TESTAMENT_SPLIT = "testament_split";
    static final String BEST_DAY = "best_day";
    static final String TOTAL_CHAPTERS = "total_chapters";

    /**
     * Fixed card order returned by metricIds, and also the list that filters stored ids and
     * rejects unknown ids in setEnabled.
     */
    private static final List<String> METRICS = Collections.unmodifiableList(Arrays.asList(
            BIBLE_MAP, READING_TIME_DAILY, CHAPTERS_DAILY, BOOKS_MONTHLY, READING_DAYS,
            AVERAGE_CHAPTERS, CURRENT_STREAK, MOST_READ_BOOK, TESTAMENT_SPLIT, BEST_DAY, TOTAL_CHAPTERS));
    /**
     * Applies only while nothing is stored under the enabled key; the first successful setEnabled
     * stores the full resulting set.
     */
    private static final Set<String> DEFAULT_ENABLED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            READING_DAYS, AVERAGE_CHAPTERS, MOST_READ_BOOK, TESTAMENT_SPLIT,
            BEST_DAY, TOTAL_CHAPTERS)));
    private final SharedPreferences preferences;

    HomeReadingStatsPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    synchronized List<String> metricIds() {
        return METRICS;
    }

    synchronized Set<String> enabledMetrics() {
        Set<String> values = preferences.getStringSet(ENABLED, null);
        // A new HashSet is made because the set from getStringSet must not be modified, and so
        // callers may change the result; retainAll then drops ids not in METRICS.
        Set<String> result = new HashSet<>(values == null ? DEFAULT_ENABLED : values);
        result.retainAll(METRICS);
        return result;
    }

    synchronized boolean isEnabled(String metricId) {
        return enabledMetrics().contains(metricId);
    }

    synchronized boolean setEnabled(String metricId, boolean requested) {
        if (!METRICS.contains(metricId)) return false;
        Set<String> values = enabledMetrics();
        // The last enabled card cannot be turned off: with only BEST_DAY enabled,
        // setEnabled(BEST_DAY, false) returns false and writes nothing.
        if (!requested && values.contains(metricId) && values.size() <= 1) return false;
        if (requested) values.add(metricId);
        else values.remove(metricId);
        preferences.edit().putStringSet(ENABLED, values).apply();
        return true;
    }

    synchronized int dayRange() {
        int value = preferences.getInt(DAY_RANGE, 30);
        // Any stored value other than 7, 30 or 90 reads as 30.
        return value == 7 || value == 30 || value == 90 ? value : 30;
    }

    synchronized void setDayRange(int days) {
        if (days == 7 || days == 30 || days == 90) preferences.edit().putInt(DAY_RANGE, days).apply();
    }

    synchronized int monthOffset() {
        // A stored 5 reads as 0 and -20 as -11.
        return Math.max(-11, Math.min(0, preferences.getInt(MONTH_OFFSET, 0)));
    }

    synchronized void moveMonth(int offset) {
        preferences.edit().putInt(MONTH_OFFSET, Math.max(-11, Math.min(0, offset))).apply();
    }

    /** Restore only reading-statistics preferences. */
    synchronized void reset() {
        // Removing the keys makes later reads fall back to DEFAULT_ENABLED, 30 days and offset 0.
        preferences.edit().remove(ENABLED).remove(DAY_RANGE).remove(MONTH_OFFSET).apply();
    }
}
