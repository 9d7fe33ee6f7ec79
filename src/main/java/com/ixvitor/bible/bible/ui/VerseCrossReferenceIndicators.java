/*
 * Adds a cross-reference icon beside each verse row and shows it only when an active
 * cross-reference module, or a personal cross reference, covers that verse. attach builds a column
 * holding any existing theme dots plus the hidden icon, and records a Binding under a per-chapter
 * Chapter entry. schedule posts a main-thread pass that collects the chapter's verse numbers and
 * runs one lookup through services.executeIfCurrent; apply then shows or hides each icon from the
 * result. A per-chapter request counter is bumped by refresh, prune and close so that older
 * lookups drop their results, and views are held weakly so detached rows fall away on the next
 * prune.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class VerseCrossReferenceIndicators {
    /**
     * Tag that marks the theme-dots child; attach and updateThemes locate the dots by this tag
     * alone.
     */
    static final String THEME_DOTS_TAG = "bible_theme_dots";
    private final BibleActivity activity;
    private final BibleServices services;
    /**
     * Checked before every lookup, result and click; while it reports false, no work is started
     * and no results are applied.
     */
    private final BooleanSupplier current;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by numbering, book and chapter, so every verse row of one chapter shares a single
     * Chapter and a single lookup.
     */
    private final Map<String, Chapter> chapters = new LinkedHashMap<>();
    /**
     * Kept as one Runnable instance so that removeCallbacks can cancel a pending prune before it
     * is posted again.
     */
    private final Runnable cleanup = this::prune;
    private volatile boolean closed;

    VerseCrossReferenceIndicators(BibleActivity activity, BibleServices services, BooleanSupplier current) {
        this.activity = activity;
        this.services = services;
        this.current = current;
    }

    /**
     * Bumping each request makes valid fail inside any lookup still running, so its result and
     * error callbacks return without touching views.
     */
    void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        for (Chapter chapter : chapters.values()) {
            chapter.retired = true;
            chapter.request++;
            chapter.bindings.clear();
        }
        chapters.clear();
    }

    /**
     * A binding counts as live only while its indicator is attached to a window and the view has
     * not been collected.
     */
    private boolean hasLiveBindings(Chapter chapter) {
        for (Binding binding : chapter.bindings)
            if (binding.active && binding.view.get() != null) return true;
        return false;
    }

    /**
     * A chapter left without live bindings is retired and removed from the map, and its request is
     * bumped. A later attach for the same chapter therefore starts a fresh Chapter with empty
     * caches.
     */
    private void prune() {
        Iterator<Chapter> iterator = chapters.values().iterator();
        while (iterator.hasNext()) {
            Chapter chapter = iterator.next();
            chapter.bindings.removeIf(binding -> !binding.active || binding.view.get() == null);
            chapter.active = hasLiveBindings(chapter);
            if (!chapter.active) {
                chapter.retired = true;
                chapter.request++;
                iterator.remove();
            }
        }
    }

    /**
     * Swaps the theme dots inside a row's existing column and recomputes the column's visibility,
     * so the column stays shown while either dots or a visible icon remain.
     */
    void updateThemes(LinearLayout row, View themeDots) {
        Binding binding = findBinding(row);
        if (binding == null) return;
        LinearLayout column = binding.column.get();
        View indicator = binding.view.get();
        if (column == null || indicator == null) return;
        for (int index = column.getChildCount() - 1; index >= 0; index--)
            if (THEME_DOTS_TAG.equals(column.getChildAt(index).getTag())) column.removeViewAt(index);
        // Index 0 keeps the dots ahead of the icon, as attach orders them; -2 is WRAP_CONTENT.
        if (themeDots != null) column.addView(themeDots, 0, new LinearLayout.LayoutParams(-2, -2));
        binding.hasThemeDots = themeDots != null;
        column.setVisibility(binding.hasThemeDots || indicator.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /**
     * Depth-first search that returns the first view whose tag is a Binding, which is the
     * indicator created by attach.
     */
    private Binding findBinding(View view) {
        if (view.getTag() instanceof Binding) return (Binding) view.getTag();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                Binding binding = findBinding(group.getChildAt(index));
                if (binding != null) return binding;
            }
        }
        return null;
    }

    void attach(LinearLayout row, String bibleId, VerseRef reference) {
        if (closed) return;
        String chapterKey = reference.getNumbering() + ":" + reference.getBookNumber() + ":" + reference.getChapter();
        Chapter chapter = chapters.get(chapterKey);
        if (chapter == null) {
            chapter = new Chapter(chapterKey, reference);
            chapters.put(chapterKey, chapter);
        }
        Chapter owner = chapter;
        boolean flow = ContinuousVerseLayout.isFlowRow(row);
        boolean continuous = ContinuousVerseLayout.isContinuousRow(row);
        View themeDots = null;
        int themeIndex = -1;
        // Only the first tagged child is moved into the column; any later ones stay in the row.
        for (int index = 0; index < row.getChildCount(); index++) {
            if (THEME_DOTS_TAG.equals(row.getChildAt(index).getTag())) {
                themeDots = row.getChildAt(index);
                themeIndex = index;
                break;
            }
        }
        LinearLayout column = new LinearLayout(activity);
        // Continuous rows place the dots and icon side by side; other rows stack the dots above
        // the icon.
        column.setOrientation(continuous ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        column.setGravity(continuous ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        if (themeDots != null) {
            LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams) themeDots.getLayoutParams();
            // The dots must leave the row before column.addView, since a view can have only one
            // parent.
            row.removeViewAt(themeIndex);
            // In continuous rows, every dot inside each FrameLayout marker is recentered so the
            // dots line up vertically with the icon.
            if (continuous && themeDots instanceof LinearLayout) {
                LinearLayout horizontalDots = (LinearLayout) themeDots;
                horizontalDots.setGravity(Gravity.CENTER_VERTICAL);
                for (int child = 0; child < horizontalDots.getChildCount(); child++) {
                    if (horizontalDots.getChildAt(child) instanceof FrameLayout) {
                        FrameLayout marker = (FrameLayout) horizontalDots.getChildAt(child);
                        for (int dot = 0; dot < marker.getChildCount(); dot++)
                            ((FrameLayout.LayoutParams) marker.getChildAt(dot).getLayoutParams()).gravity = Gravity.CENTER;
                    }
                }
            }
            // Keeps the dots' width and height but drops their old margins inside the column.
            LinearLayout.LayoutParams themeParams = new LinearLayout.LayoutParams(oldParams.width, oldParams.height);
            themeParams.setMargins(0, 0, 0, 0);
            column.addView(themeDots, themeParams);
        }
        FrameLayout indicator = new FrameLayout(activity);
        indicator.addView(new BibleIconView(activity, "cross_references", BibleUi.accent(activity)), new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER));
        indicator.setContentDescription(AppText.get(R.string.ui_references_croisees_du_verset_52b62ad) + reference.getChapter() + ":" + reference.getVerse());
        indicator.setFocusable(true);
        indicator.setVisibility(View.GONE);
        indicator.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, Color.TRANSPARENT, 14.0F), 0x227052FF));
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dp(26), dp(24));
        indicatorParams.topMargin = continuous ? 0 : dp(1);
        column.addView(indicator, indicatorParams);
        boolean restoreThemeDots = themeDots != null;
        // Flow rows hand the column to ContinuousVerseLayout; otherwise the column takes the theme
        // dots' former index, or is appended when the row had no dots.
        if (flow) ContinuousVerseLayout.addTrailingAdornment(row, column);
        else if (themeDots != null) row.addView(column, themeIndex, new LinearLayout.LayoutParams(-2, -2));
        else row.addView(column, new LinearLayout.LayoutParams(-2, -2));
        // The column starts visible only when it holds dots; the icon's own visibility is decided
        // later by apply.
        column.setVisibility(restoreThemeDots ? View.VISIBLE : View.GONE);
        Binding binding = new Binding(indicator, column, restoreThemeDots, bibleId, reference);
        // apply and the click handler compare the tag against this exact binding, so an indicator
        // whose tag no longer points here is left alone.
        indicator.setTag(binding);
        owner.bindings.add(binding);
        // Marks the verse as wanted; schedule later rebuilds this set from the live bindings only.
        owner.numbers.add(reference.getVerse());
        owner.active = true;
        indicator.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                binding.active = true;
                owner.active = true;
                if (closed) return;
                Chapter chapter = chapters.get(owner.key);
                if (chapter == null) {
                    chapter = new Chapter(owner.key, owner.reference);
                    chapters.put(owner.key, chapter);
                }
                if (chapter.bindings.contains(binding)) return;
                chapter.bindings.add(binding);
                chapter.numbers.add(binding.reference.getVerse());
                chapter.active = true;
                if (chapter.answered.contains(binding.reference.getVerse())) apply(chapter, binding);
                else schedule(chapter);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                binding.active = false;
                owner.active = hasLiveBindings(owner);
                // Removing and then reposting coalesces many detaches in one frame into a single
                // prune.
                handler.removeCallbacks(cleanup);
                handler.post(cleanup);
            }
        });
        indicator.setOnClickListener(view -> {
            // The sheet receives refresh as its callback, so closing it reruns every chapter
            // lookup.
            if (!current.getAsBoolean() || view.getTag() != binding) return;
            VerseCrossReferenceSheet.show(activity, services, bibleId, reference, current, this::refresh);
        });
        // Example: once verses 1–10 of a chapter are answered, a reattached row for verse 4 is
        // applied from the cached result without a new query.
        if (owner.answered.contains(reference.getVerse())) apply(owner, binding);
        else schedule(owner);
    }

    /**
     * Clears cached answers, hides icons (keeping columns that hold dots), and reschedules only
     * chapters that still have an attached indicator.
     */
    void refresh() {
        if (closed || !current.getAsBoolean()) return;
        prune();
        for (Chapter chapter : chapters.values()) {
            chapter.request++;
            chapter.answered.clear();
            chapter.available.clear();
            chapter.bindings.removeIf(binding -> binding.view.get() == null);
            boolean attached = false;
            for (Binding binding : chapter.bindings) {
                View indicator = binding.view.get();
                LinearLayout column = binding.column.get();
                if (indicator == null || column == null || !indicator.isAttachedToWindow()) continue;
                attached = true;
                indicator.setVisibility(View.GONE);
                if (!binding.hasThemeDots) column.setVisibility(View.GONE);
            }
            if (attached) schedule(chapter);
        }
    }

    /**
     * The scheduled flag keeps at most one posted pass per chapter; it is cleared as soon as the
     * pass runs.
     */
    private void schedule(Chapter chapter) {
        if (closed || chapter.retired || chapter.scheduled) return;
        chapter.scheduled = true;
        handler.post(() -> {
            chapter.scheduled = false;
            if (closed || chapter.retired || !current.getAsBoolean()) return;
            chapter.bindings.removeIf(binding -> !binding.active || binding.view.get() == null);
            chapter.active = hasLiveBindings(chapter);
            if (!chapter.active) {
                prune();
                return;
            }
            // A local snapshot of the live verse numbers, so the background work never reads the
            // mutable chapter sets.
            Set<Integer> numbers = new HashSet<>();
            for (Binding binding : chapter.bindings) numbers.add(binding.reference.getVerse());
            chapter.numbers.clear();
            chapter.numbers.addAll(numbers);
            // The captured request lets valid detect a newer refresh, retirement or close and stop
            // early.
            int request = ++chapter.request;
            BooleanSupplier valid = () -> !closed && current.getAsBoolean() && !chapter.retired && chapter.active && request == chapter.request;
            services.executeIfCurrent(valid, () -> {
                Set<Integer> visible = new HashSet<>();
                // Only active CROSS_REFERENCES modules whose numbering matches the chapter are
                // queried; an IOException from one module is ignored so the other modules still
                // count.
                for (ModuleDescriptor module : services.catalog().list()) {
                    if (!module.isActive() || module.getType() != ModuleType.CROSS_REFERENCES ||
                            SqliteColumns.numbering(module) != chapter.reference.getNumbering()) continue;
                    // Returns a partial set; the result callback compares the request again and
                    // discards it if stale.
                    if (!valid.getAsBoolean()) return visible;
                    try {
                        visible.addAll(services.modules().crossReferenceVerses(module.getId(), chapter.reference, numbers));
                    } catch (IOException ignored) {
                    }
                }
                if (!valid.getAsBoolean() || numbers.isEmpty()) return visible;
                // Personal references are fetched once for the span from the lowest to the highest
                // wanted verse, then each verse is tested. Example: numbers {3, 7, 12} query
                // verses 3–12; a source covering verses 5–8 of this chapter marks only 7.
                int minimum = Collections.min(numbers);
                int maximum = Collections.max(numbers);
                VerseRef start = new VerseRef(chapter.reference.getNumbering(), chapter.reference.getBookNumber(), chapter.reference.getChapter(), minimum);
                VerseRef end = new VerseRef(start.getNumbering(), start.getBookNumber(), start.getChapter(), maximum);
                for (PersonalCrossReference reference : services.personal().personalCrossReferencesForSource(new VerseRange(start, end)))
                    for (Integer verse : numbers) {
                        VerseRef ref = new VerseRef(start.getNumbering(), start.getBookNumber(), start.getChapter(), verse);
                        if (contains(reference.getSource(), ref)) visible.add(verse);
                    }
                return visible;
            }, visible -> {
                if (!current.getAsBoolean() || request != chapter.request) return;
                // If rows for other verses were attached while the lookup ran, chapter.numbers now
                // holds verses missing from answered, and another pass is scheduled for them.
                chapter.answered = numbers;
                chapter.available = visible;
                chapter.bindings.removeIf(binding -> binding.view.get() == null);
                for (Binding binding : chapter.bindings) apply(chapter, binding);
                if (!chapter.answered.containsAll(chapter.numbers)) schedule(chapter);
            }, error -> {
                // On failure every icon of the chapter is hidden; answered is left unchanged.
                if (!current.getAsBoolean() || request != chapter.request) return;
                chapter.available.clear();
                for (Binding binding : chapter.bindings) apply(chapter, binding);
            });
        });
    }

    /**
     * Applies the cached result to one row; the column stays visible whenever it holds theme dots,
     * even when the icon is hidden.
     */
    private void apply(Chapter chapter, Binding binding) {
        View indicator = binding.view.get();
        LinearLayout column = binding.column.get();
        if (indicator == null || column == null || indicator.getTag() != binding) return;
        boolean visible = chapter.available.contains(binding.reference.getVerse());
        indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        column.setVisibility(binding.hasThemeDots || visible ? View.VISIBLE : View.GONE);
    }

    private int dp(int value) { return BibleUi.dp(activity, value); }

    /**
     * Per-chapter state shared between attach, the scheduled pass and the result callback.
     */
    private static final class Chapter {
        final String key;
        final VerseRef reference;
        final List<Binding> bindings = new ArrayList<>();
        final Set<Integer> numbers = new HashSet<>();
        /**
         * Replaced wholesale by the result callback rather than mutated, so answered always equals
         * the snapshot that produced available.
         */
        Set<Integer> answered = new HashSet<>();
        Set<Integer> available = new HashSet<>();
        boolean scheduled;
        /**
         * Volatile because the valid check reads these fields from the thread that runs the
         * lookup.
         */
        volatile boolean active = true;
        volatile boolean retired;
        volatile int request;

        Chapter(String key, VerseRef reference) {
            this.key = key;
            this.reference = reference;
        }
    }

    private static final class Binding {
        /**
         * Weak references let collected rows drop out; bindings with a cleared view are removed by
         * prune, refresh and schedule.
         */
        final WeakReference<View> view;
        final WeakReference<LinearLayout> column;
        final String bibleId;
        final VerseRef reference;
        boolean active = true;
        boolean hasThemeDots;

        Binding(View view, LinearLayout column, boolean hasThemeDots, String bibleId, VerseRef reference) {
            this.view = new WeakReference<>(view);
            this.column = new WeakReference<>(column);
            this.hasThemeDots = hasThemeDots;
            this.bibleId = bibleId;
            this.reference = reference;
        }
    }

    /**
     * Inclusive test that orders by chapter and then verse within the same numbering and book.
     * Example: a range 3:16–4:2 contains 3:20 and 4:2 but not 4:3 or 3:15.
     */
    private static boolean contains(VerseRange range, VerseRef reference) {
        VerseRef start = range.getStart(), end = range.getEnd();
        return start.getNumbering() == reference.getNumbering() && start.getBookNumber() == reference.getBookNumber() &&
                (reference.getChapter() > start.getChapter() || reference.getChapter() == start.getChapter() && reference.getVerse() >= start.getVerse()) &&
                (reference.getChapter() < end.getChapter() || reference.getChapter() == end.getChapter() && reference.getVerse() <= end.getVerse());
    }
}
