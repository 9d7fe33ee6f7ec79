/*
 * Keeps Bible reading metrics for this device and merged sync peers as JSON arrays in one private
 * preferences file: chapter visits, lifetime chapter coverage, reading-window opens and reading
 * seconds. Every public method is synchronized and follows the same cycle: loadLocal parses all
 * four arrays into a State, prune drops rows past their retention cutoff, the method changes or
 * reads the State, and persist writes all four arrays back in a single commit. Sync snapshots go
 * out through exportSyncState and come in through readRemoteState, which validates every row
 * before anything is written. summary, statistics and readingInsights build reports from the same
 * loaded State.
 */
package com.ixvitor.bible.bible.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps per-device Bible reading metrics in shared preferences. */
public final class BibleUsageStore {
    /**
     * Written into every exported snapshot; readRemoteState rejects any snapshot whose
     * schemaVersion differs or is missing, since a missing value reads as -1.
     */
    public static final int SCHEMA_VERSION = 1;

    private static final String PREFERENCES = "bible-usage-v1";
    private static final String CHAPTER_VISITS = "chapter_visits";
    private static final String CHAPTER_COVERAGE = "chapter_coverage";
    private static final String WINDOW_OPENS = "window_opens";
    private static final String READING_TIME = "reading_time";
    /**
     * Chapter visits and reading seconds are kept for 400 calendar days, today included, because
     * readingCutoff subtracts 399 days and the comparisons use isBefore.
     */
    private static final int READING_RETENTION_DAYS = 400;
    private static final int WINDOW_RETENTION_DAYS = 90;
    /**
     * Limit for a single recordReadingTime call. It keeps one interval from adding more than five
     * minutes at once.
     */
    private static final int MAX_READING_INTERVAL_SECONDS = 300;
    /**
     * Ceiling for one book on one day, also used to validate imported and stored rows. 86,400
     * seconds is one full day.
     */
    private static final int MAX_READING_SECONDS_PER_BOOK_DAY = 24 * 60 * 60;
    /**
     * Window counters saturate at this value instead of overflowing. Both readers also reject
     * counts above it.
     */
    private static final int MAX_WINDOW_OPENS_PER_DAY = 1_000_000;

    private final SharedPreferences preferences;
    private final String deviceId;

    /**
     * The ID is validated with the same rules as required(): not blank, at most 160 characters
     * once trimmed, and no '|', because '|' separates the fields of every composite key. Unlike
     * the readers, this check throws IllegalArgumentException.
     */
    public BibleUsageStore(Context context, String deviceId) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (deviceId == null || deviceId.trim().isEmpty() || deviceId.trim().length() > 160
                || deviceId.indexOf('|') >= 0) {
            throw new IllegalArgumentException("A stable Bible device ID is required");
        }
        this.deviceId = deviceId.trim();
    }

    /** Records a chapter read on the given date. */
    public synchronized void recordChapter(int bookNumber, int chapter, LocalDate date)
            throws IOException {
        if (bookNumber <= 0 || chapter <= 0 || date == null) {
            throw new IOException("Bible reading reference is invalid");
        }
        State state = loadLocal();
        // Pruning runs before the new visit is added. A visit dated before the cutoff is therefore
        // stored now, and persist adds it to coverage before a later prune removes it.
        prune(state, readingCutoff(), windowCutoff());
        ChapterVisit visit = new ChapterVisit(deviceId, date, bookNumber, chapter);
        state.chapters.put(visit.key(), visit);
        persist(state);
    }

    /** Counts one reading window open for the given date. */
    public synchronized void recordWindowOpen(String windowId, LocalDate date) throws IOException {
        // The null and blank checks come first so that the message identifies the call. required()
        // then also rejects IDs that are too long or contain '|'.
        if (windowId == null || windowId.trim().isEmpty() || date == null) {
            throw new IOException("Bible window usage is invalid");
        }
        State state = loadLocal();
        prune(state, readingCutoff(), windowCutoff());
        WindowUsageKey key = new WindowUsageKey(
                deviceId, date, required(windowId, "workspaceId"));
        int current = state.windows.getOrDefault(key.composite(), 0);
        // Increments with saturation. For example, a stored 999,999 becomes 1,000,000, and every
        // later open leaves it at 1,000,000.
        state.windows.put(key.composite(), Math.min(MAX_WINDOW_OPENS_PER_DAY, current + 1));
        persist(state);
    }

    /** Adds a reading interval for the given book and day, capped per book and day. */
    public synchronized void recordReadingTime(int bookNumber, LocalDate date, int seconds)
            throws IOException {
        // Accepts 1 to 300 seconds per call. Zero, negative or longer intervals are rejected
        // before storage is touched.
        if (bookNumber <= 0 || date == null || seconds <= 0
                || seconds > MAX_READING_INTERVAL_SECONDS) {
            throw new IOException("Bible reading duration is invalid");
        }
        State state = loadLocal();
        prune(state, readingCutoff(), windowCutoff());
        ReadingTimeKey key = new ReadingTimeKey(deviceId, date, bookNumber);
        int current = state.readingTime.getOrDefault(key.composite(), 0);
        // Adds to the day's total for this device and book, capped at one day. A stored 86,300
        // plus 300 is stored as 86,400.
        state.readingTime.put(key.composite(),
                Math.min(MAX_READING_SECONDS_PER_BOOK_DAY, current + seconds));
        persist(state);
    }

    /** Merges a validated snapshot into the stored metrics. */
    public synchronized void mergeSyncState(JSONObject remote) throws IOException {
        persist(readRemoteState(remote, loadLocal()));
    }

    /** Replaces the stored metrics with a validated snapshot. */
    public synchronized void replaceSyncState(JSONObject remote) throws IOException {
        // Null must be rejected here because readRemoteState would return the empty State
        // unchanged, and persisting it would erase all stored metrics.
        if (remote == null) {
            throw new IOException("Bible usage snapshot is missing");
        }
        // Starts from an empty State, so local rows absent from the snapshot are dropped. Coverage
        // persisted earlier is also replaced by what the snapshot and its visits supply.
        persist(readRemoteState(remote, new State()));
    }

    /**
     * Any malformed part throws before the caller persists anything, so a bad snapshot never
     * changes storage. chapter_visits and window_opens must be arrays. chapter_coverage and
     * reading_time may be absent or JSON null. Counts and seconds merge by maximum instead of sum,
     * so importing the same snapshot twice gives the same result.
     */
    private State readRemoteState(JSONObject remote, State state) throws IOException {
        if (remote == null) {
            return state;
        }
        if (remote.optInt("schemaVersion", -1) != SCHEMA_VERSION) {
            throw new IOException("Bible usage snapshot version is not supported");
        }
        LocalDate readingCutoff = readingCutoff();
        LocalDate windowCutoff = windowCutoff();
        JSONArray visits = remote.optJSONArray(CHAPTER_VISITS);
        if (visits == null) {
            throw new IOException("Bible chapter metrics are malformed");
        }
        for (int i = 0; i < visits.length(); i++) {
            JSONObject raw = visits.optJSONObject(i);
            if (raw == null) {
                throw new IOException("Bible chapter metrics contain an invalid row");
            }
            ChapterVisit visit = readVisit(raw);
            // Every past or current visit feeds lifetime coverage, even one older than the reading
            // cutoff that will not be kept as a visit row. Future-dated visits are left out of
            // coverage.
            if (!visit.date.isAfter(LocalDate.now())) {
                state.coverage
                        .computeIfAbsent(visit.bookNumber, ignored -> new TreeSet<>())
                        .add(visit.chapter);
            }
            // Visits on or after the cutoff are kept. A row with the same device, date, book and
            // chapter replaces the local one, which carries identical content.
            if (!visit.date.isBefore(readingCutoff)) {
                state.chapters.put(visit.key(), visit);
            }
        }
        // A coverage value that is present but not an array is an error. An absent key or JSON
        // null skips coverage import.
        if (remote.has(CHAPTER_COVERAGE) && !remote.isNull(CHAPTER_COVERAGE)
                && remote.optJSONArray(CHAPTER_COVERAGE) == null) {
            throw new IOException("Bible chapter coverage is malformed");
        }
        readCoverage(remote.optJSONArray(CHAPTER_COVERAGE), state);
        JSONArray windows = remote.optJSONArray(WINDOW_OPENS);
        if (windows == null) {
            throw new IOException("Bible window metrics are malformed");
        }
        for (int i = 0; i < windows.length(); i++) {
            JSONObject raw = windows.optJSONObject(i);
            if (raw == null) {
                throw new IOException("Bible window metrics contain an invalid row");
            }
            WindowUsageKey key = readWindowKey(raw);
            // Rows older than the 90-day window are skipped after their key has been validated, so
            // their count is never checked.
            if (!key.date.isBefore(windowCutoff)) {
                int count = raw.optInt("count", 0);
                if (count < 1 || count > MAX_WINDOW_OPENS_PER_DAY) {
                    throw new IOException("Bible window metric count is invalid");
                }
                String composite = key.composite();
                // Taking the maximum means a peer's older, smaller count for the same device, day
                // and window does not lower the local count.
                state.windows.put(composite,
                        Math.max(state.windows.getOrDefault(composite, 0), count));
            }
        }
        JSONArray readingTime = remote.optJSONArray(READING_TIME);
        // Optional section: an absent key or JSON null is accepted, and any other non-array value
        // is an error.
        if (readingTime == null && remote.has(READING_TIME) && !remote.isNull(READING_TIME)) {
            throw new IOException("Bible reading duration metrics are malformed");
        }
        if (readingTime != null) {
            for (int i = 0; i < readingTime.length(); i++) {
                JSONObject raw = readingTime.optJSONObject(i);
                if (raw == null) {
                    throw new IOException("Bible reading duration metrics contain an invalid row");
                }
                ReadingTimeUsage usage = readReadingTime(raw);
                if (!usage.date.isBefore(readingCutoff)) {
                    String composite = usage.key().composite();
                    // readReadingTime already bounded the seconds at 86,400. The maximum keeps the
                    // larger of the local and remote totals for that device, day and book.
                    state.readingTime.put(composite,
                            Math.max(state.readingTime.getOrDefault(composite, 0), usage.seconds));
                }
            }
        }
        // The final prune also folds the merged visits into coverage before old rows are removed.
        prune(state, readingCutoff, windowCutoff);
        return state;
    }

    /** Exports the retained metrics as a sync snapshot. */
    public synchronized JSONObject exportSyncState() throws IOException {
        State state = loadLocal();
        prune(state, readingCutoff(), windowCutoff());
        persist(state);
        try {
            JSONObject root = new JSONObject();
            JSONArray visits = new JSONArray();
            for (ChapterVisit visit : state.chapters.values()) {
                visits.put(writeVisit(visit));
            }
            JSONArray opens = new JSONArray();
            for (Map.Entry<String, Integer> entry : state.windows.entrySet()) {
                // Keys are rebuilt from their composite form. prune has already dropped keys that
                // fail to parse, so this parsing does not throw on keys that prune kept.
                opens.put(writeWindow(WindowUsageKey.fromComposite(entry.getKey()), entry.getValue()));
            }
            JSONArray readingTime = new JSONArray();
            for (Map.Entry<String, Integer> entry : state.readingTime.entrySet()) {
                readingTime.put(writeReadingTime(
                        ReadingTimeKey.fromComposite(entry.getKey()), entry.getValue()));
            }
            root.put("schemaVersion", SCHEMA_VERSION);
            root.put(CHAPTER_VISITS, visits);
            root.put(CHAPTER_COVERAGE, writeCoverage(state));
            root.put(WINDOW_OPENS, opens);
            root.put(READING_TIME, readingTime);
            return root;
        } catch (JSONException exception) {
            throw new IOException("Unable to export Bible usage metrics", exception);
        }
    }

    /**
     * Both dates are inclusive and the range must not run backwards. The state comes from
     * readForStatistics, which writes storage only when pruning or coverage changed something.
     */
    public synchronized Summary summary(LocalDate start, LocalDate end, Set<String> activeWindowIds)
            throws IOException {
        if (start == null || end == null || end.isBefore(start)) {
            throw new IOException("Bible metrics date range is invalid");
        }
        return summary(readForStatistics(), start, end, activeWindowIds);
    }

    /**
     * Builds the summary from an already loaded state, so statistics can reuse the same snapshot
     * of data for its other figures.
     */
    private Summary summary(State state, LocalDate start, LocalDate end, Set<String> activeWindowIds)
            throws IOException {
        Set<String> activeChapters = new HashSet<>();
        Set<LocalDate> activeDays = new TreeSet<>();
        Map<Integer, Integer> booksRead = new HashMap<>();
        Map<LocalDate, Set<String>> chaptersPerDay = new TreeMap<>();
        int oldCount = 0;
        int newCount = 0;
        for (ChapterVisit visit : state.chapters.values()) {
            if (visit.date.isBefore(start) || visit.date.isAfter(end)) {
                continue;
            }
            String key = visit.date + "|" + visit.bookNumber + "|" + visit.chapter;
            // Each chapter counts once per day, whichever device recorded it.
            if (!activeChapters.add(key)) {
                continue;
            }
            // Only the first sighting of a day, book and chapter reaches these counters, so every
            // total below counts distinct chapters per day.
            activeDays.add(visit.date);
            chaptersPerDay.computeIfAbsent(visit.date, ignored -> new HashSet<>()).add(key);
            booksRead.merge(visit.bookNumber, 1, Integer::sum);
            // Book numbers outside the known lists count toward the total but toward neither
            // testament, so the two testament counts can add up to less than totalChapters.
            Testament testament = testament(visit.bookNumber);
            if (testament == Testament.OLD) {
                oldCount++;
            } else if (testament == Testament.NEW) {
                newCount++;
            }
        }

        // When no chapter falls in the range, the result stays book 0 with count 0.
        int popularBook = 0;
        int popularBookCount = 0;
        for (Map.Entry<Integer, Integer> entry : booksRead.entrySet()) {
            // Ties go to the lower book number.
            if (entry.getValue() > popularBookCount
                    || entry.getValue() == popularBookCount && entry.getKey() < popularBook) {
                popularBook = entry.getKey();
                popularBookCount = entry.getValue();
            }
        }

        // chaptersPerDay iterates in ascending date order and the test is strict, so on a tie the
        // earliest day wins. With two days of three chapters each, the first is reported.
        LocalDate bestDay = null;
        int bestDayCount = 0;
        for (Map.Entry<LocalDate, Set<String>> entry : chaptersPerDay.entrySet()) {
            int count = entry.getValue().size();
            if (count > bestDayCount) {
                bestDay = entry.getKey();
                bestDayCount = count;
            }
        }

        Map<String, Integer> windowCounts = new HashMap<>();
        // A null set is treated as empty, which leaves the window list empty.
        Set<String> activeIds =
                activeWindowIds == null ? Collections.emptySet() : activeWindowIds;
        // Counts are summed per window ID across all devices and days in the range. Windows not in
        // the active set are left out even if they have counts.
        for (WindowUsageKey key : windowKeys(state)) {
            if (key.date.isBefore(start) || key.date.isAfter(end)
                    || !activeIds.contains(key.workspaceId)) {
                continue;
            }
            windowCounts.merge(key.workspaceId, state.windows.get(key.composite()), Integer::sum);
        }
        List<WindowUsage> windows = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : windowCounts.entrySet()) {
            windows.add(new WindowUsage(entry.getKey(), entry.getValue()));
        }
        // Most opened first. Equal counts are ordered by window ID ascending.
        windows.sort(Comparator.comparingInt((WindowUsage usage) -> usage.openCount).reversed()
                .thenComparing(usage -> usage.workspaceId));

        int totalChapters = activeChapters.size();
        // Distinct chapters divided by distinct active days. Seven chapters over three days give
        // about 2.33, and no activity gives 0.0 rather than dividing by zero.
        double average = activeDays.isEmpty() ? 0.0 : (double) totalChapters / activeDays.size();
        return new Summary(activeDays.size(), totalChapters, average, oldCount, newCount,
                popularBook, popularBookCount,
                bestDay, bestDayCount, windows);
    }


    public synchronized Statistics statistics(
            LocalDate end, int dayCount, YearMonth month, Set<String> activeWindowIds)
            throws IOException {
        // Uses a default limit of five books for the monthly ranking.
        return statistics(end, dayCount, month, activeWindowIds, 5);
    }

    public synchronized Statistics statistics(
            LocalDate end, int dayCount, YearMonth month, Set<String> activeWindowIds,
            int monthBookLimit)
            throws IOException {
        // The day window is limited to 1 to 90 days and the book limit to 1 to 200. Anything
        // outside these ranges is rejected before storage is read.
        if (end == null || dayCount < 1 || dayCount > 90 || month == null
                || monthBookLimit < 1 || monthBookLimit > 200) {
            throw new IOException("Bible statistics selection is invalid");
        }
        // The range is inclusive, so dayCount 7 starts six days before end and covers seven days.
        LocalDate start = end.minusDays(dayCount - 1L);
        State state = readForStatistics();
        Summary summary = summary(state, start, end, activeWindowIds);

        Map<LocalDate, Set<String>> chaptersPerDay = new TreeMap<>();
        Map<Integer, Set<String>> monthChaptersByBook = new HashMap<>();
        Map<LocalDate, Long> secondsPerDay = new TreeMap<>();
        Map<Integer, Long> monthSecondsByBook = new HashMap<>();
        for (ChapterVisit visit : state.chapters.values()) {
            // The key omits the device, so a chapter read on several devices counts once per day.
            // The month test is separate from the day range, so the month may lie outside it. Only
            // visits within the 400-day retention are seen.
            String key = visit.date + "|" + visit.bookNumber + "|" + visit.chapter;
            if (!visit.date.isAfter(end) && !visit.date.isBefore(start)) {
                chaptersPerDay.computeIfAbsent(visit.date, ignored -> new HashSet<>()).add(key);
            }
            if (YearMonth.from(visit.date).equals(month)) {
                monthChaptersByBook.computeIfAbsent(visit.bookNumber, ignored -> new HashSet<>())
                        .add(key);
            }
        }
        for (Map.Entry<String, Integer> entry : state.readingTime.entrySet()) {
            // The stored composite key is parsed again to recover the date and book. Seconds from
            // all devices are summed, using long to avoid overflow across books and devices.
            ReadingTimeUsage usage = readReadingTimeKey(entry.getKey(), entry.getValue());
            if (!usage.date.isAfter(end) && !usage.date.isBefore(start)) {
                secondsPerDay.merge(usage.date, (long) usage.seconds, Long::sum);
            }
            if (YearMonth.from(usage.date).equals(month)) {
                monthSecondsByBook.merge(usage.bookNumber, (long) usage.seconds, Long::sum);
            }
        }
        List<DailyReading> daily = new ArrayList<>();
        // Every day in the range gets an entry, with zeros on days without reading, so the list
        // always has dayCount entries in date order.
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            Set<String> chapters = chaptersPerDay.getOrDefault(day, Collections.emptySet());
            daily.add(new DailyReading(
                    day, secondsPerDay.getOrDefault(day, 0L), chapters.size()));
        }
        // A book appears if it has either chapters or seconds in the month, so a book with time
        // but no recorded chapter is listed with 0 chapters.
        Set<Integer> monthBooks = new HashSet<>(monthChaptersByBook.keySet());
        monthBooks.addAll(monthSecondsByBook.keySet());
        List<MonthlyBookReading> monthlyBooks = new ArrayList<>();
        for (int bookNumber : monthBooks) {
            monthlyBooks.add(new MonthlyBookReading(
                    bookNumber,
                    monthChaptersByBook.getOrDefault(bookNumber, Collections.emptySet()).size(),
                    monthSecondsByBook.getOrDefault(bookNumber, 0L)));
        }
        // Ranked by distinct chapters descending, then seconds descending, then book number
        // ascending, which makes the order fully deterministic.
        monthlyBooks.sort(Comparator.comparingInt(
                        (MonthlyBookReading reading) -> reading.chapters).reversed()
                .thenComparing(Comparator.comparingLong(
                        (MonthlyBookReading reading) -> reading.seconds).reversed())
                .thenComparingInt(reading -> reading.bookNumber));
        // The list is trimmed in place to the requested number of top books.
        if (monthlyBooks.size() > monthBookLimit) {
            monthlyBooks.subList(monthBookLimit, monthlyBooks.size()).clear();
        }

        return new Statistics(summary, daily, monthlyBooks, month);
    }

    /** Calculates reading cadence from the chapters read up to the given day. */
    public synchronized ReadingInsights readingInsights(LocalDate today) throws IOException {
        if (today == null) {
            throw new IOException("Bible reading date is invalid");
        }
        State state = loadLocal();
        prune(state, readingCutoff(), windowCutoff());
        persist(state);

        // The recent window covers today and the 29 days before it, which is 30 days in total.
        LocalDate recentStart = today.minusDays(29);
        Set<String> allChapters = new HashSet<>();
        Set<String> recentChapters = new HashSet<>();
        TreeSet<LocalDate> allDays = new TreeSet<>();
        Set<LocalDate> recentDays = new TreeSet<>();
        for (ChapterVisit visit : state.chapters.values()) {
            // Visits dated after the given day are ignored for every figure, including lastRead.
            if (visit.date.isAfter(today)) {
                continue;
            }
            String key = visit.date + "|" + visit.bookNumber + "|" + visit.chapter;
            // The key drops the device, so the same chapter on the same day from several devices
            // is counted once.
            if (!allChapters.add(key)) {
                continue;
            }
            allDays.add(visit.date);
            if (!visit.date.isBefore(recentStart)) {
                recentChapters.add(key);
                recentDays.add(visit.date);
            }
        }
        LocalDate lastRead = allDays.isEmpty() ? null : allDays.last();
        // 0 when the last reading was today. -1 signals that there is no reading at all.
        long daysSince = lastRead == null
                ? -1L
                : ChronoUnit.DAYS.between(lastRead, today);
        int streak = 0;
        if (lastRead != null) {
            // A streak may end yesterday so that it is not broken before today's reading. Readings
            // today, yesterday and three days ago give 2. A last reading two days ago gives 0,
            // because yesterday has no reading.
            LocalDate cursor = allDays.contains(today) ? today : today.minusDays(1);
            while (allDays.contains(cursor)) {
                streak++;
                cursor = cursor.minusDays(1);
            }
        }
        double recentAverage = recentDays.isEmpty()
                ? 0.0
                : (double) recentChapters.size() / recentDays.size();
        return new ReadingInsights(lastRead, daysSince, streak,
                recentDays.size(), recentChapters.size(), recentAverage);
    }

    /** Returns every chapter read so far, grouped by book and independent of any date range. */
    public synchronized Map<Integer, Set<Integer>> chapterCoverage() throws IOException {
        State state = readForStatistics();
        Map<Integer, Set<Integer>> coverage = new TreeMap<>();
        for (Map.Entry<Integer, TreeSet<Integer>> entry : state.coverage.entrySet()) {
            coverage.put(entry.getKey(),
                    Collections.unmodifiableSet(new TreeSet<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(coverage);
    }

    /**
     * Coverage only grows. Every visit dated today or earlier is added, and a future-dated visit
     * is added on the first load after its date arrives. prune, persist and loadLocal all call
     * this so that no stored visit is missing from coverage.
     */
    private static void accumulateCoverage(State state) {
        for (ChapterVisit visit : state.chapters.values()) {
            if (!visit.date.isAfter(LocalDate.now())) {
                state.coverage
                        .computeIfAbsent(visit.bookNumber, ignored -> new TreeSet<>())
                        .add(visit.chapter);
            }
        }
    }

    /**
     * Null means there is nothing to import. Rows are unioned into the existing sets, and a single
     * missing or non-positive field rejects the whole array.
     */
    private static void readCoverage(JSONArray remote, State state) throws IOException {
        if (remote == null) {
            return;
        }
        // Arrays over 100,000 rows are rejected before any row is read.
        if (remote.length() > 100_000) {
            throw new IOException("Bible chapter coverage is too large");
        }
        for (int i = 0; i < remote.length(); i++) {
            JSONObject raw = remote.optJSONObject(i);
            int bookNumber = raw == null ? 0 : raw.optInt("bookNumber", 0);
            int chapter = raw == null ? 0 : raw.optInt("chapter", 0);
            if (bookNumber <= 0 || chapter <= 0) {
                throw new IOException("Bible chapter coverage is malformed");
            }
            state.coverage
                    .computeIfAbsent(bookNumber, ignored -> new TreeSet<>())
                    .add(chapter);
        }
    }

    /**
     * Writes one book and chapter pair per row. Because coverage uses a TreeMap of TreeSets, rows
     * come out sorted by book and then by chapter.
     */
    private static JSONArray writeCoverage(State state) throws JSONException {
        JSONArray coverage = new JSONArray();
        for (Map.Entry<Integer, TreeSet<Integer>> entry : state.coverage.entrySet()) {
            for (int chapter : entry.getValue()) {
                coverage.put(new JSONObject()
                        .put("bookNumber", entry.getKey())
                        .put("chapter", chapter));
            }
        }
        return coverage;
    }

    /**
     * Parses every stored window key. Because this is a set, equal keys collapse, although
     * composite strings are already unique in the map.
     */
    private Set<WindowUsageKey> windowKeys(State state) throws IOException {
        Set<WindowUsageKey> keys = new HashSet<>();
        for (String composite : state.windows.keySet()) {
            keys.add(WindowUsageKey.fromComposite(composite));
        }
        return keys;
    }

    /**
     * Missing preference keys read as empty arrays, so a fresh install yields an empty State. Any
     * malformed row aborts the whole load with IOException, and every public method then fails
     * until the stored value is replaced.
     */
    private State loadLocal() throws IOException {
        State state = new State();
        String chapterJson = preferences.getString(CHAPTER_VISITS, "[]");
        String windowJson = preferences.getString(WINDOW_OPENS, "[]");
        String readingTimeJson = preferences.getString(READING_TIME, "[]");
        try {
            JSONArray chapters = new JSONArray(chapterJson);
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject raw = chapters.optJSONObject(i);
                if (raw == null) {
                    throw new IOException("Stored Bible chapter metrics are malformed");
                }
                ChapterVisit visit = readVisit(raw);
                state.chapters.put(visit.key(), visit);
            }
            // Stored coverage is read before visits are folded in, so the count difference below
            // shows whether the visits added anything new.
            readCoverage(new JSONArray(preferences.getString(CHAPTER_COVERAGE, "[]")), state);
            int currentCoverage = coverageSize(state);
            accumulateCoverage(state);
            // Set when a visit contributed a chapter not yet in stored coverage, for example a
            // future-dated visit whose day has now come. readForStatistics then knows it must
            // write back.
            state.coverageDirty = currentCoverage != coverageSize(state);
            JSONArray windows = new JSONArray(windowJson);
            for (int i = 0; i < windows.length(); i++) {
                JSONObject raw = windows.optJSONObject(i);
                if (raw == null) {
                    throw new IOException("Stored Bible window metrics are malformed");
                }
                WindowUsageKey key = readWindowKey(raw);
                int count = raw.optInt("count", 0);
                if (count < 1 || count > MAX_WINDOW_OPENS_PER_DAY) {
                    throw new IOException("Stored Bible window metric count is invalid");
                }
                // Duplicate rows for the same key keep the larger count rather than failing or
                // summing.
                state.windows.merge(key.composite(), count, Math::max);
            }
            JSONArray readingTime = new JSONArray(readingTimeJson);
            for (int i = 0; i < readingTime.length(); i++) {
                JSONObject raw = readingTime.optJSONObject(i);
                if (raw == null) {
                    throw new IOException("Stored Bible reading durations are malformed");
                }
                ReadingTimeUsage usage = readReadingTime(raw);
                state.readingTime.merge(
                        usage.key().composite(), usage.seconds, Math::max);
            }
            return state;
        } catch (JSONException exception) {
            throw new IOException("Stored Bible usage metrics are malformed", exception);
        }
    }

    /**
     * Total chapters across all books, used only to detect whether coverage grew.
     */
    private static int coverageSize(State state) {
        int count = 0;
        for (Set<Integer> chapters : state.coverage.values()) {
            count += chapters.size();
        }
        return count;
    }

    /**
     * The row counts before and after pruning can be compared because prune only removes rows.
     * Storage is written only if rows expired or coverage grew, which spares a commit on plain
     * reads.
     */
    private State readForStatistics() throws IOException {
        State state = loadLocal();
        int before = state.chapters.size() + state.readingTime.size() + state.windows.size();
        prune(state, readingCutoff(), windowCutoff());
        if (state.coverageDirty
                || before != state.chapters.size() + state.readingTime.size() + state.windows.size()) {
            persist(state);
        }
        return state;
    }

    /**
     * Coverage is brought up to date before writing, so stored coverage always includes every
     * stored visit. All four arrays go into one editor and commit together.
     */
    private void persist(State state) throws IOException {
        accumulateCoverage(state);
        try {
            JSONArray chapters = new JSONArray();
            for (ChapterVisit visit : state.chapters.values()) {
                chapters.put(writeVisit(visit));
            }
            JSONArray windows = new JSONArray();
            for (Map.Entry<String, Integer> entry : state.windows.entrySet()) {
                windows.put(writeWindow(
                        WindowUsageKey.fromComposite(entry.getKey()), entry.getValue()));
            }
            JSONArray readingTime = new JSONArray();
            for (Map.Entry<String, Integer> entry : state.readingTime.entrySet()) {
                readingTime.put(writeReadingTime(
                        ReadingTimeKey.fromComposite(entry.getKey()), entry.getValue()));
            }
            // commit so that a failed write is reported to the caller.
            boolean committed = preferences.edit()
                    .putString(CHAPTER_VISITS, chapters.toString())
                    .putString(CHAPTER_COVERAGE, writeCoverage(state).toString())
                    .putString(WINDOW_OPENS, windows.toString())
                    .putString(READING_TIME, readingTime.toString())
                    .commit();
            // When commit returns false, the failure is reported as IOException.
            if (!committed) {
                throw new IOException("Unable to persist Bible usage metrics");
            }
        } catch (JSONException exception) {
            throw new IOException("Unable to encode Bible usage metrics", exception);
        }
    }

    /**
     * Coverage is updated before visits are removed, so an expiring visit still counts toward
     * lifetime coverage. Keys that fail to parse are removed instead of failing the call.
     */
    private static void prune(
            State state, LocalDate readingCutoff, LocalDate windowCutoff) {
        accumulateCoverage(state);
        state.chapters.values().removeIf(visit -> visit.date.isBefore(readingCutoff));
        state.readingTime.keySet().removeIf(key -> {
            try {
                // A parse failure counts as expired, so a corrupt key is dropped at the next
                // write.
                return ReadingTimeKey.fromComposite(key).date.isBefore(readingCutoff);
            } catch (IOException exception) {
                return true;
            }
        });
        state.windows.keySet().removeIf(key -> {
            try {
                return WindowUsageKey.fromComposite(key).date.isBefore(windowCutoff);
            } catch (IOException exception) {
                return true;
            }
        });
    }

    private static LocalDate readingCutoff() {
        // A visit dated exactly on the cutoff is kept, because callers compare with isBefore.
        return LocalDate.now().minusDays(READING_RETENTION_DAYS - 1L);
    }

    private static LocalDate windowCutoff() {
        // The window cutoff is 89 days back, so window opens cover 90 days including today.
        return LocalDate.now().minusDays(WINDOW_RETENTION_DAYS - 1L);
    }

    /**
     * Missing fields default to an empty string or 0, which the checks below and in required() and
     * parseDate reject.
     */
    private static ChapterVisit readVisit(JSONObject raw) throws IOException {
        String deviceId = required(raw.optString("deviceId", ""), "deviceId");
        LocalDate date = parseDate(raw.optString("date", ""));
        int bookNumber = raw.optInt("bookNumber", 0);
        int chapter = raw.optInt("chapter", 0);
        if (bookNumber <= 0 || chapter <= 0) {
            throw new IOException("Bible chapter metrics contain an invalid reference");
        }
        return new ChapterVisit(deviceId, date, bookNumber, chapter);
    }

    /**
     * All three fields must be present and valid. The date uses the ISO form that writeWindow
     * produces.
     */
    private static WindowUsageKey readWindowKey(JSONObject raw) throws IOException {
        return new WindowUsageKey(
                required(raw.optString("deviceId", ""), "deviceId"),
                parseDate(raw.optString("date", "")),
                required(raw.optString("workspaceId", ""), "workspaceId"));
    }

    /**
     * The per-row bound is a full day rather than the 300-second call limit, because a stored or
     * synced row holds a whole day's total for one book.
     */
    private static ReadingTimeUsage readReadingTime(JSONObject raw) throws IOException {
        ReadingTimeUsage usage = new ReadingTimeUsage(
                required(raw.optString("deviceId", ""), "deviceId"),
                parseDate(raw.optString("date", "")),
                raw.optInt("bookNumber", 0),
                raw.optInt("seconds", 0));
        if (usage.bookNumber <= 0 || usage.seconds <= 0
                || usage.seconds > MAX_READING_SECONDS_PER_BOOK_DAY) {
            throw new IOException("Bible reading duration metrics contain an invalid value");
        }
        return usage;
    }

    /**
     * Rebuilds a usage from a stored key and its value. The seconds are passed through without
     * range checks.
     */
    private static ReadingTimeUsage readReadingTimeKey(String key, int seconds)
            throws IOException {
        ReadingTimeKey parsed = ReadingTimeKey.fromComposite(key);
        return new ReadingTimeUsage(
                parsed.deviceId, parsed.date, parsed.bookNumber, seconds);
    }

    /**
     * Dates are written with LocalDate.toString in ISO form, which parseDate reads back unchanged.
     */
    private static JSONObject writeVisit(ChapterVisit visit) throws JSONException {
        JSONObject raw = new JSONObject();
        raw.put("deviceId", visit.deviceId);
        raw.put("date", visit.date.toString());
        raw.put("bookNumber", visit.bookNumber);
        raw.put("chapter", visit.chapter);
        return raw;
    }

    private static JSONObject writeWindow(WindowUsageKey key, int count) throws JSONException {
        JSONObject raw = new JSONObject();
        raw.put("deviceId", key.deviceId);
        raw.put("date", key.date.toString());
        raw.put("workspaceId", key.workspaceId);
        raw.put("count", count);
        return raw;
    }

    private static JSONObject writeReadingTime(ReadingTimeKey key, int seconds)
            throws JSONException {
        JSONObject raw = new JSONObject();
        raw.put("deviceId", key.deviceId);
        raw.put("date", key.date.toString());
        raw.put("bookNumber", key.bookNumber);
        raw.put("seconds", seconds);
        return raw;
    }

    /**
     * LocalDate.parse accepts only the ISO yyyy-MM-dd form. Its runtime exceptions are wrapped so
     * that callers deal only with IOException.
     */
    private static LocalDate parseDate(String value) throws IOException {
        try {
            return LocalDate.parse(value);
        } catch (RuntimeException exception) {
            throw new IOException("Bible usage date is invalid", exception);
        }
    }

    /**
     * Null reads as empty. Values are trimmed, must hold 1 to 160 characters, and may not contain
     * '|', so they can be safely joined into composite keys.
     */
    private static String required(String value, String name) throws IOException {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty() || trimmed.length() > 160 || trimmed.indexOf('|') >= 0) {
            throw new IOException(AppText.get(R.string.ui_bible_usage_b0c5ada) + name + " is invalid");
        }
        return trimmed;
    }

    /**
     * Classifies book numbers by the listed values and ranges. The first group maps to OLD, the
     * second to NEW, and any other number to UNKNOWN.
     */
    private static Testament testament(int bookNumber) {
        if ((bookNumber >= 10 && bookNumber <= 120 && bookNumber % 10 == 0)
                || (bookNumber >= 130 && bookNumber <= 160 && bookNumber % 10 == 0)
                || bookNumber == 145
                || bookNumber == 165 || bookNumber == 170 || bookNumber == 180
                || bookNumber == 190 || bookNumber == 192
                || (bookNumber >= 220 && bookNumber <= 460 && bookNumber % 10 == 0)
                || bookNumber == 305 || bookNumber == 315 || bookNumber == 323
                || bookNumber == 325 || bookNumber == 345
                || bookNumber == 462 || bookNumber == 464 || bookNumber == 466
                || bookNumber == 467 || bookNumber == 468) {
            return Testament.OLD;
        }
        if ((bookNumber >= 470 && bookNumber <= 730 && bookNumber % 10 == 0)
                || bookNumber == 780) {
            return Testament.NEW;
        }
        return Testament.UNKNOWN;
    }

    private enum Testament { OLD, NEW, UNKNOWN }

    /**
     * One loaded copy of all stored metrics. TreeMaps keep the written JSON arrays in a stable key
     * order.
     */
    private static final class State {
        /**
         * Keyed by ChapterVisit.key, so each device, date, book and chapter is stored once.
         */
        final TreeMap<String, ChapterVisit> chapters = new TreeMap<>();
        final TreeMap<Integer, TreeSet<Integer>> coverage = new TreeMap<>();
        /**
         * Maps WindowUsageKey composites to open counts from 1 to 1,000,000.
         */
        final TreeMap<String, Integer> windows = new TreeMap<>();
        /**
         * Maps ReadingTimeKey composites to total seconds for that device, day and book.
         */
        final TreeMap<String, Integer> readingTime = new TreeMap<>();
        /**
         * Set only by loadLocal. Read by readForStatistics to decide whether coverage must be
         * written back.
         */
        boolean coverageDirty;
    }

    private static final class ChapterVisit {
        final String deviceId;
        final LocalDate date;
        final int bookNumber;
        final int chapter;

        ChapterVisit(String deviceId, LocalDate date, int bookNumber, int chapter) {
            this.deviceId = deviceId;
            this.date = date;
            this.bookNumber = bookNumber;
            this.chapter = chapter;
        }

        /**
         * Includes the device, so the same chapter read on two devices is kept as two rows. The
         * reports remove the device from their keys to count it once.
         */
        String key() {
            return deviceId + "|" + date + "|" + bookNumber + "|" + chapter;
        }
    }

    private static final class WindowUsageKey {
        final String deviceId;
        final LocalDate date;
        final String workspaceId;

        WindowUsageKey(String deviceId, LocalDate date, String workspaceId) {
            this.deviceId = deviceId;
            this.date = date;
            this.workspaceId = workspaceId;
        }

        String composite() {
            return deviceId + "|" + date + "|" + workspaceId;
        }

        /**
         * The split is limited to three parts. The date never contains '|', and any extra '|'
         * stays in the third part, where required() rejects it.
         */
        static WindowUsageKey fromComposite(String value) throws IOException {
            String[] parts = value.split("\\|", 3);
            if (parts.length != 3) {
                throw new IOException("Stored Bible window metric key is invalid");
            }
            return new WindowUsageKey(
                    required(parts[0], "deviceId"),
                    parseDate(parts[1]),
                    required(parts[2], "workspaceId"));
        }
    }

    private static final class ReadingTimeUsage {
        final String deviceId;
        final LocalDate date;
        final int bookNumber;
        final int seconds;

        ReadingTimeUsage(String deviceId, LocalDate date, int bookNumber, int seconds) {
            this.deviceId = deviceId;
            this.date = date;
            this.bookNumber = bookNumber;
            this.seconds = seconds;
        }

        ReadingTimeKey key() {
            return new ReadingTimeKey(deviceId, date, bookNumber);
        }
    }

    private static final class ReadingTimeKey {
        final String deviceId;
        final LocalDate date;
        final int bookNumber;

        ReadingTimeKey(String deviceId, LocalDate date, int bookNumber) {
            this.deviceId = deviceId;
            this.date = date;
            this.bookNumber = bookNumber;
        }

        String composite() {
            return deviceId + "|" + date + "|" + bookNumber;
        }

        /**
         * The same three-part layout as window keys, with the third part parsed as a positive book
         * number.
         */
        static ReadingTimeKey fromComposite(String value) throws IOException {
            String[] parts = value.split("\\|", 3);
            if (parts.length != 3) {
                throw new IOException("Stored Bible reading duration key is invalid");
            }
            final int bookNumber;
            try {
                bookNumber = Integer.parseInt(parts[2]);
            } catch (NumberFormatException exception) {
                throw new IOException("Bible reading duration book is invalid", exception);
            }
            if (bookNumber <= 0) {
                throw new IOException("Bible reading duration book is invalid");
            }
            return new ReadingTimeKey(
                    required(parts[0], "deviceId"), parseDate(parts[1]), bookNumber);
        }
    }

    /**
     * Total opens of one window over a summary's date range, summed across devices.
     */
    public static final class WindowUsage {
        public final String workspaceId;
        public final int openCount;

        WindowUsage(String workspaceId, int openCount) {
            this.workspaceId = workspaceId;
            this.openCount = openCount;
        }
    }

    public static final class ReadingInsights {
        /** Latest active reading date; null when no chapter has been read yet. */
        public final LocalDate lastReadDate;
        /** Calendar days from lastReadDate to today; -1 when no reading exists yet. */
        public final long daysSinceLastReading;
        /** Consecutive active reading days ending today, or yesterday if today has no reading. */
        public final int activeStreak;
        /** Distinct active days in the trailing 30-day window. */
        public final int activeDaysLast30;
        /** Unique chapters read during the trailing 30-day window. */
        public final int uniqueChaptersLast30;
        /**
         * uniqueChaptersLast30 divided by activeDaysLast30, or 0.0 when there were no active days
         * in the window.
         */
        public final double chaptersPerActiveDayLast30;

        ReadingInsights(
                LocalDate lastReadDate,
                long daysSinceLastReading,
                int activeStreak,
                int activeDaysLast30,
                int uniqueChaptersLast30,
                double chaptersPerActiveDayLast30) {
            this.lastReadDate = lastReadDate;
            this.daysSinceLastReading = daysSinceLastReading;
            this.activeStreak = activeStreak;
            this.activeDaysLast30 = activeDaysLast30;
            this.uniqueChaptersLast30 = uniqueChaptersLast30;
            this.chaptersPerActiveDayLast30 = chaptersPerActiveDayLast30;
        }
    }

    /**
     * Figures for one inclusive date range, where each chapter is counted once per day across all
     * devices.
     */
    public static final class Summary {
        public final int activeDays;
        public final int totalChapters;
        public final double chaptersPerActiveDay;
        public final int oldTestamentCount;
        public final int newTestamentCount;
        /**
         * 0 when no chapter was read in the range. Ties go to the lower book number.
         */
        public final int mostReadBookNumber;
        public final int mostReadBookCount;
        /** Null when no chapter was read in the selected range. */
        public final LocalDate bestDay;
        public final int bestDayChapterCount;
        /**
         * Ordered by open count descending, then window ID. Only windows in the active set passed
         * to summary appear.
         */
        public final List<WindowUsage> windows;

        Summary(int activeDays, int totalChapters, double chaptersPerActiveDay,
                int oldTestamentCount, int newTestamentCount,
                int mostReadBookNumber, int mostReadBookCount,
                LocalDate bestDay, int bestDayChapterCount, List<WindowUsage> windows) {
            this.activeDays = activeDays;
            this.totalChapters = totalChapters;
            this.chaptersPerActiveDay = chaptersPerActiveDay;
            this.oldTestamentCount = oldTestamentCount;
            this.newTestamentCount = newTestamentCount;
            this.mostReadBookNumber = mostReadBookNumber;
            this.mostReadBookCount = mostReadBookCount;
            this.bestDay = bestDay;
            this.bestDayChapterCount = bestDayChapterCount;
            // The list is copied before wrapping, so later changes to the caller's list do not
            // show through.
            this.windows = Collections.unmodifiableList(new ArrayList<>(windows));
        }
    }

    /**
     * One day of the statistics range. Seconds are summed across devices and books, and chapters
     * are distinct book and chapter pairs.
     */
    public static final class DailyReading {
        public final LocalDate date;
        public final long seconds;
        public final int chapters;

        DailyReading(LocalDate date, long seconds, int chapters) {
            this.date = date;
            this.seconds = seconds;
            this.chapters = chapters;
        }
    }

    /**
     * One book's totals for the selected month: distinct chapter-days and summed seconds.
     */
    public static final class MonthlyBookReading {
        public final int bookNumber;
        public final int chapters;
        public final long seconds;

        MonthlyBookReading(int bookNumber, int chapters, long seconds) {
            this.bookNumber = bookNumber;
            this.chapters = chapters;
            this.seconds = seconds;
        }
    }

    /**
     * Summary for the day range, one entry per day, and the top books of the selected month. All
     * lists are unmodifiable copies.
     */
    public static final class Statistics {
        public final Summary summary;
        public final List<DailyReading> daily;
        public final List<MonthlyBookReading> monthlyBooks;
        public final YearMonth month;

        Statistics(Summary summary, List<DailyReading> daily,
                List<MonthlyBookReading> monthlyBooks, YearMonth month) {
            this.summary = summary;
            this.daily = Collections.unmodifiableList(new ArrayList<>(daily));
            this.monthlyBooks = Collections.unmodifiableList(new ArrayList<>(monthlyBooks));
            this.month = month;
        }
    }
}
