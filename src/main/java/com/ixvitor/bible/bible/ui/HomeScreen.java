/*
 * Builds the home tab's scrollable view and keeps it in step with reading data loaded in the
 * background. create assembles a header, a greeting card, a grid of shortcut tiles and a grid of
 * configurable cards. The cards are kept in homeWidgets by preference id, and create then calls
 * loadHomeData. loadHomeData reads the resume position, daily verse, profile, usage statistics,
 * insights and an optional reading map through services.execute, then applies them in the result
 * callback. Every asynchronous callback checks activity.isCurrent against the generation captured
 * in create, so results for a replaced screen are dropped. A main-looper timer reloads the data
 * just after local midnight while the view is attached and the route is "home".
 */
package com.ixvitor.bible.bible.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.bible.data.BibleUserProfileStore;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.widget.BibleAndroidWidgets;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves one built screen. create must run before any other method, because it
 * assigns activity, services and the view fields that every handler dereferences.
 */
public final class HomeScreen {

    private BibleActivity activity;
    private BibleServices services;
    /**
     * Token compared through activity.isCurrent. Callbacks that captured an older value do nothing
     * once the activity has moved on to a newer generation.
     */
    private long generation;

    private HomeCardViews.ResumeProgress resumeProgress;
    private TextView resumeText;
    private TextView resumeTitle;
    private Button resumeButton;
    private TextView dailyText;
    private TextView dailyReference;
    private LinearLayout dailyActions;
    private View dailyVerseCard;
    /**
     * Set only by displayResume and cleared at the start of each load. openResume and
     * openPersonalizedResume branch on its null, missing, moduleId and position values.
     */
    private HomeReadingData.Resume currentResume;
    /**
     * Null until a load delivers a verse. Every daily action returns early while it is null, and
     * updateDailyActions greys the buttons out.
     */
    private HomeReadingData.DailyVerse currentDaily;
    /**
     * True while a memorization add is running. It keeps the daily action buttons disabled so a
     * second tap cannot start a duplicate add.
     */
    private boolean savingDaily;
    private HomeWindowsCard windowsCard;
    private HomeReadingStatsCard readingStatsCard;
    private HomeGreetingCard greetingCard;
    private HomePersonalizedMessageCard personalizedMessageCard;
    private ScrollView homeScroll;
    /**
     * Id of a card to scroll to once data arrives. renderWidgets shows this card even when the
     * preferences hide it.
     */
    private String focusedWidget;
    /**
     * Card views keyed by preference id. The display order comes from widgetPreferences.order(),
     * not from this map, and ids missing from the map are skipped when rendering.
     */
    private final Map<String, View> homeWidgets = new LinkedHashMap<>();
    private HomeWidgetPreferences widgetPreferences;
    private AdaptiveCardGrid widgetHost;
    private HomeShortcutPreferences shortcutPreferences;
    private AdaptiveCardGrid shortcutHost;
    private LinearLayout shortcutSection;
    private HomeReadingStatsPreferences readingStatsPreferences;
    /**
     * Bound to the main looper so the midnight reload touches views on the UI thread.
     */
    private final Handler dailyMessageHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a midnight reload is posted, which is what lets
     * cancelDailyMessageRefresh remove exactly that callback.
     */
    private Runnable dailyMessageRefresh;

    public View create(BibleActivity activity, BibleServices services, long generation) {
        return create(activity, services, generation, null);
    }

    /**
     * The fields are assigned first because the card constructors, renderShortcuts, renderWidgets
     * and loadHomeData below all read them. The returned ScrollView wraps the whole column and
     * also owns the midnight timer's lifecycle.
     */
    public View create(BibleActivity activity, BibleServices services, long generation, String focusedWidget) {
        this.focusedWidget = focusedWidget;
        this.activity = activity;
        this.services = services;
        this.generation = generation;

        LinearLayout root = BibleUi.column(activity);
        BibleUi.pad(activity, root);
        root.addView(BibleUi.homeHeader(activity,
                activity::openSearch,
                activity::openSettings,
                activity::openBibleInfo));

        greetingCard = new HomeGreetingCard(activity);
        root.addView(greetingCard.create());
        personalizedMessageCard = new HomePersonalizedMessageCard(activity,
                this::openPersonalizedResume);
        // Both preference objects must exist before the shortcut grid is built, because its
        // maximum column count is derived from shortcutPreferences.order().size().
        widgetPreferences = new HomeWidgetPreferences(activity);
        shortcutPreferences = new HomeShortcutPreferences(activity);
        shortcutSection = BibleUi.column(activity);
        root.addView(shortcutSection);
        LinearLayout shortcutHeader = BibleUi.row(activity);
        shortcutHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView shortcutTitle = BibleUi.sectionTitle(activity,
                AppText.get(R.string.ui_raccourcis_0e0d640));
        shortcutTitle.setPadding(0, BibleUi.dp(activity, 3),
                0, BibleUi.dp(activity, 5));
        shortcutHeader.addView(shortcutTitle,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Built inside the shortcut block but attached to the widget header further down. The
        // shortcut header row therefore holds only its title.
        TextView manageShortcuts = BibleUi.text(activity,
                AppText.get(R.string.ui_gerer_c6fe5d4), 14, 0xFF7052FF);
        manageShortcuts.setTypeface(BibleUi.sans(activity, 600));
        manageShortcuts.setGravity(Gravity.CENTER);
        manageShortcuts.setPadding(BibleUi.dp(activity, 12),
                BibleUi.dp(activity, 8), BibleUi.dp(activity, 12),
                BibleUi.dp(activity, 8));
        manageShortcuts.setMinimumHeight(BibleUi.dp(activity, 44));
        manageShortcuts.setBackground(BibleUi.rounded(
                activity, 0xFFE4DDFF, 18));
        manageShortcuts.setContentDescription(AppText.get(
                R.string.ui_gerer_les_raccourcis_et_les_cartes_de_laccueil_457e8dc));
        // The dialog receives activity.refreshHomeWidgets as its completion callback, so edits to
        // either preference set are shown through the activity rather than by this instance
        // directly.
        manageShortcuts.setOnClickListener(view -> HomeWidgetManagerDialog.show(
                activity, widgetPreferences, shortcutPreferences,
                activity::refreshHomeWidgets));
        LinearLayout.LayoutParams manageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        manageParams.bottomMargin = BibleUi.dp(activity, 10);
        shortcutSection.addView(shortcutHeader, manageParams);
        // The number of known shortcut ids caps the column count. renderShortcuts later asks for
        // as many preferred columns as there are visible tiles.
        shortcutHost = new AdaptiveCardGrid(activity,
                HomeShortcutLayout.minimumCardDp(activity),
                HomeShortcutLayout.maximumColumns(
                        activity, shortcutPreferences.order().size()));
        shortcutHost.setUniformRowHeights(true);
        shortcutHost.setTag("home-shortcuts");
        shortcutSection.addView(shortcutHost);
        BibleUi.gap(activity, shortcutSection, 14);
        // Runs only after shortcutHost and shortcutSection exist. renderShortcuts returns without
        // doing anything if either is null.
        renderShortcuts();
        // Cleared so that calling create again on the same instance replaces the card views
        // instead of mixing in ones from an earlier build.
        homeWidgets.clear();
        DevotionalHomeCard devotionalCard = new DevotionalHomeCard(
                activity, services, generation);
        homeWidgets.put("devotions", devotionalCard.create());
        ReadingPlansHomeCard readingPlansCard = new ReadingPlansHomeCard(
                activity, services, generation);
        homeWidgets.put("reading_plan", readingPlansCard.create());
        homeWidgets.put("smart_message", personalizedMessageCard.create());

        // All five actions go to methods that check currentDaily first, so taps before the first
        // load finishes are ignored.
        HomeCardViews.Daily daily = HomeCardViews.daily(activity,
                new HomeCardViews.Action(this::openDailyVerse),
                new HomeCardViews.Action(this::copyDailyVerse),
                new HomeCardViews.Action(this::shareDailyVerse),
                new HomeCardViews.Action(this::memorizeDailyVerse),
                new HomeCardViews.Action(this::configureDailyVerse));
        dailyVerseCard = daily.root;
        dailyText = daily.dailyText;
        dailyReference = daily.dailyReference;
        dailyActions = daily.dailyActions;
        // currentDaily is still null here, so every daily action starts disabled at 45% opacity.
        updateDailyActions();

        HomeCardViews.Resume resume = HomeCardViews.resume(activity,
                new HomeCardViews.Action(this::openResume));
        resumeTitle = resume.resumeTitle;
        resumeText = resume.resumeText;
        resumeProgress = resume.resumeProgress;
        resumeButton = resume.resumeButton;
        homeWidgets.put("daily_verse", daily.root);
        homeWidgets.put("resume_reading", resume.root);

        // The card receives its own copy of the workspace list taken at build time. Later usage
        // numbers reach it through update.
        windowsCard = new HomeWindowsCard(
                activity, new ArrayList<>(activity.workspaceWindows()));
        homeWidgets.put("windows", windowsCard.create());
        readingStatsPreferences =
                new HomeReadingStatsPreferences(activity);
        // The editor's save callback and the card's second callback both reload everything with
        // the generation passed to create. A stale screen therefore drops the result in
        // loadHomeData's callback.
        readingStatsCard = new HomeReadingStatsCard(activity,
                readingStatsPreferences,
                () -> HomeReadingStatsEditor.show(
                        activity, readingStatsPreferences,
                        () -> loadHomeData(generation)),
                () -> loadHomeData(generation));
        homeWidgets.put("reading_stats", readingStatsCard.create());
        LinearLayout widgetHeader = BibleUi.row(activity);
        widgetHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView widgetTitle = BibleUi.sectionTitle(activity,
                AppText.get(R.string.ui_votre_accueil_2592383));
        widgetTitle.setPadding(0, BibleUi.dp(activity, 3),
                0, BibleUi.dp(activity, 5));
        widgetHeader.addView(widgetTitle,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        widgetHeader.addView(manageShortcuts);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sectionParams.bottomMargin = BibleUi.dp(activity, 10);
        root.addView(widgetHeader, sectionParams);
        // Each card is at least 300 dp wide. The maximum is one column when smallestScreenWidthDp
        // is below 600 and three otherwise; for example, 411 gives one column and 800 gives three.
        widgetHost = new AdaptiveCardGrid(activity,
                300,
                activity.getResources().getConfiguration().smallestScreenWidthDp < 600 ? 1 : 3);
        widgetHost.setPreferredColumns(widgetPreferences.columns());
        // Cell sizing, and the row limits used in renderWidgets, apply only on screens whose
        // smallest width is 600 dp or more.
        widgetHost.setCellSizing(
                activity.getResources().getConfiguration().smallestScreenWidthDp >= 600);
        // Re-applies the chosen density to every card on each global layout pass, so cards that
        // are re-laid out keep it. It stops working once the generation is no longer current.
        ViewTreeObserver.OnGlobalLayoutListener densityLayout = () -> {
            if (activity.isCurrent(generation))
                for (View card : homeWidgets.values())
                    HomeCardDensity.apply(card, widgetPreferences.density());
        };
        // The listener is added on attach and removed on detach because each attachment can bring
        // a different ViewTreeObserver. The isAlive check avoids calling remove on an observer
        // that is no longer alive, which throws.
        widgetHost.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                        view.getViewTreeObserver().addOnGlobalLayoutListener(
                                densityLayout);
                    }
                    @Override public void onViewDetachedFromWindow(View view) {
                        if (view.getViewTreeObserver().isAlive())
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(
                                    densityLayout);
                    }
                });
        root.addView(widgetHost);
        // Runs after widgetHost is in the tree and homeWidgets is filled, since it places those
        // map entries into the host.
        renderWidgets();

        // The result callback runs later, normally after homeScroll is assigned below. If
        // homeScroll is still null, scrollToFocusedWidget simply does not scroll.
        loadHomeData(generation);

        ScrollView scrollView = BibleUi.scroll(activity,
                centeredContent(root, 860));
        homeScroll = scrollView;
        // Ties the midnight reload to the view's presence in a window, so a detached home screen
        // stops reloading itself.
        scrollView.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                        scheduleDailyMessageRefresh();
                    }
                    @Override public void onViewDetachedFromWindow(View view) {
                        cancelDailyMessageRefresh();
                    }
                });
        // Posted so the appear animation runs after the children are laid out. Scheduling again
        // here is harmless because scheduleDailyMessageRefresh cancels any pending run first,
        // leaving at most one.
        scrollView.post(() -> {
            BibleUi.appearChildren(root);
            scheduleDailyMessageRefresh();
        });
        return scrollView;
    }

    /**
     * Posts a reload for just after the next local midnight. It gives up unless the view is
     * attached, the generation is current and the route is "home"; any earlier pending run is
     * always cancelled first.
     */
    private void scheduleDailyMessageRefresh() {
        cancelDailyMessageRefresh();
        if (activity == null || homeScroll == null
                || !homeScroll.isAttachedToWindow()
                || !activity.isCurrent(generation)
                || !"home".equals(activity.route())) return;
        ZonedDateTime now = ZonedDateTime.now();
        // atStartOfDay with the current zone gives the first valid instant of tomorrow, even on
        // days when a clock change skips midnight.
        LocalDate tomorrow = now.toLocalDate().plusDays(1);
        // The delay is the time to midnight plus 150 ms, never below one second. At 22:00 it is
        // 7,200,150 ms. At 23:59:59.500 it is 650 ms, which is raised to 1000.
        long delay = Math.max(1000L,
                Duration.between(now, tomorrow.atStartOfDay(now.getZone()))
                        .toMillis() + 150L);
        // Clears the field before doing anything else, so a later cancel never removes a run that
        // has already started. It then reloads and schedules the following midnight, and the chain
        // ends once the route leaves "home".
        dailyMessageRefresh = () -> {
            dailyMessageRefresh = null;
            if (activity.isCurrent(generation) && "home".equals(activity.route())) {
                loadHomeData(generation);
                scheduleDailyMessageRefresh();
            }
        };
        dailyMessageHandler.postDelayed(dailyMessageRefresh, delay);
    }

    private void cancelDailyMessageRefresh() {
        if (dailyMessageRefresh == null) return;
        dailyMessageHandler.removeCallbacks(dailyMessageRefresh);
        dailyMessageRefresh = null;
    }

    /**
     * Differs from openResume in one case: with no resume it opens the Bible tab instead of the
     * modules screen. A missing translation goes to modules, a resume lacking a position or module
     * opens the Bible tab, and a full resume opens the reader at the saved position.
     */
    private void openPersonalizedResume() {
        if (currentResume == null) {
            activity.navigateTab("bible");
        } else if (currentResume.position == null || currentResume.missing
                || currentResume.moduleId == null) {
            if (currentResume.missing) activity.openModules();
            else activity.navigateTab("bible");
        } else {
            activity.showReader(
                    currentResume.moduleId, currentResume.position, false);
        }
    }

    /**
     * Resets the visible state on the UI thread, then builds a HomeData on the services worker.
     * Each data source has its own try block, so one failure leaves its field null or empty while
     * the others still load. The callbacks run only for a current generation.
     */
    private void loadHomeData(long loadGeneration) {
        // Clearing currentDaily and savingDaily first disables the daily actions until fresh data
        // arrives. The resume button shows a loading label and cannot be pressed meanwhile.
        currentDaily = null;
        savingDaily = false;
        updateDailyActions();
        currentResume = null;
        resumeButton.setEnabled(false);
        resumeButton.setText(AppText.get(R.string.ui_chargement_01cba1d));
        // Captured once, so the summary window, the statistics and the insights all use the same
        // day. It is also stored as insightsDate for the day-change check in the result callback.
        LocalDate today = LocalDate.now();
        // Copied on the UI thread before the worker starts, so the worker never reads the
        // activity's live list.
        List<WorkspaceStore.Workspace> windows =
                new ArrayList<>(activity.workspaceWindows());
        services.execute(() -> {
            HomeData data = new HomeData(services, today);
            try {
                Set<String> workspaceIds = new HashSet<>();
                for (WorkspaceStore.Workspace workspace : windows)
                    workspaceIds.add(workspace.id);
                // The summary covers from 29 days before today through today, limited to the ids
                // of the currently open workspaces.
                data.usageSummary = services.usage().summary(
                        today.minusDays(29), today, workspaceIds);
                // The statistics month is the current month shifted by the saved offset; an offset
                // of -1 selects the previous month.
                data.statistics = services.usage().statistics(
                        today,
                        readingStatsPreferences.dayRange(),
                        YearMonth.now().plusMonths(
                                readingStatsPreferences.monthOffset()),
                        workspaceIds);
                // A book number of zero or less means no most-read book, so no title is looked up.
                // Titles are resolved on the worker because resolveBookTitle reads the module
                // catalog.
                if (data.statistics.summary.mostReadBookNumber > 0) {
                    data.monthlyBookTitles.put(
                            data.statistics.summary.mostReadBookNumber,
                            resolveBookTitle(
                                    services,
                                    data.statistics.summary.mostReadBookNumber));
                }
                // One lookup per monthly book. Because monthlyBookTitles is keyed by book number,
                // a book that also appears as the most-read one is stored only once.
                for (BibleUsageStore.MonthlyBookReading book :
                        data.statistics.monthlyBooks) {
                    data.monthlyBookTitles.put(book.bookNumber,
                            resolveBookTitle(services, book.bookNumber));
                }
            } catch (IOException exception) {
                Log.w("BibleUsage",
                        AppText.get(R.string.ui_home_reading_statistics_are_unavailable_a1b1fff), exception);
            }
            try {
                data.readingInsights =
                        services.usage().readingInsights(today);
            } catch (IOException exception) {
                Log.w("BibleUsage",
                        AppText.get(R.string.ui_personalized_home_reading_insights_are_unavailable_4a1031b),
                        exception);
            }
            // The reading map is loaded only when the "bible_map" block is enabled; otherwise
            // readingMap stays null.
            if (readingStatsPreferences.isEnabled("bible_map")) {
                try {
                    data.readingMap =
                            BibleReadingMap.load(services,
                                    activity.readerModuleId());
                } catch (Exception exception) {
                    Log.w("BibleUsage", AppText.get(R.string.ui_home_reading_map_is_unavailable_6bd23f9),
                            exception);
                    data.readingMap = new BibleReadingMap.Data();
                    data.readingMap.error = AppText.get(R.string.ui_la_carte_de_lecture_nest_pas_disponible_pour_le_moment_5179569);
                }
            }
            return data;
        }, data -> {
            // Results for a replaced screen are dropped.
            if (!activity.isCurrent(loadGeneration)) return;
            // If the date changed while the worker ran, the data describes yesterday. The whole
            // load is restarted, and the restart captures the new day.
            if (!LocalDate.now().equals(data.insightsDate)) {
                loadHomeData(loadGeneration);
                return;
            }
            // The listener is reassigned because the error path may have turned this button into a
            // retry.
            resumeButton.setEnabled(true);
            resumeButton.setOnClickListener(button -> openResume());
            greetingCard.update(data.profile);
            personalizedMessageCard.update(
                    data.profile, data.readingInsights, data.insightsDate);
            // A null verse shows the import prompt. When the load actually failed,
            // dailyUnavailable then overwrites that text with the failure message, so a failure is
            // not shown as "no Bible installed".
            displayDailyVerse(data.daily);
            if (data.dailyUnavailable) {
                dailyText.setText(AppText.get(R.string.ui_le_passage_du_jour_na_pas_pu_etre_charge_0072399));
                dailyReference.setText(AppText.get(R.string.ui_vos_modules_et_donnees_nont_pas_ete_modifies_3d3d5ea));
            }
            displayResume(data.resume);
            windowsCard.update(data.usageSummary);
            readingStatsCard.update(data.statistics, data.readingInsights,
                    data.monthlyBookTitles, data.readingMap);
            scrollToFocusedWidget();
        }, error -> {
            if (!activity.isCurrent(loadGeneration)) return;
            greetingCard.update(null);
            personalizedMessageCard.update(
                    null, null, LocalDate.now());
            dailyText.setText(AppText.get(R.string.ui_le_passage_du_jour_na_pas_pu_etre_charge_0072399));
            dailyReference.setText(AppText.get(R.string.ui_vos_modules_et_donnees_nont_pas_ete_modifies_3d3d5ea));
            resumeTitle.setText(AppText.get(R.string.ui_donnees_de_lecture_indisponibles_43d71df));
            resumeText.setText(AppText.get(R.string.ui_la_position_locale_na_pas_pu_etre_lue_949719a));
            resumeProgress.setProgress(0, false);
            resumeButton.setText(AppText.get(R.string.ui_reessayer_895d416));
            resumeButton.setEnabled(true);
            resumeButton.setOnClickListener(button -> loadHomeData(loadGeneration));
            scrollToFocusedWidget();
        });
    }

    /**
     * Collects the visible ids in their saved order and asks for one column per visible tile, so
     * four visible tiles request four columns, within the maximum set in create. The whole section
     * is hidden when no tile is visible.
     */
    private void renderShortcuts() {
        if (shortcutHost == null || shortcutPreferences == null) return;
        shortcutHost.removeAllViews();
        List<String> visible = new ArrayList<>();
        for (String id : shortcutPreferences.order())
            if (shortcutPreferences.isVisible(id)) visible.add(id);
        shortcutHost.setPreferredColumns(Math.max(1, visible.size()));
        shortcutSection.setVisibility(
                visible.isEmpty() ? View.GONE : View.VISIBLE);
        for (int index = 0; index < visible.size(); index++) {
            String id = visible.get(index);
            Runnable action;
            // "read" shares its branch with default, so any unknown id also opens the Bible tab.
            // Placing default in the middle changes nothing, because every case ends with break.
            switch (id) {
                case "search": action = activity::openSearch; break;
                case "study":
                    action = () -> activity.navigateTab("study");
                    break;
                case "modules":
                    action = activity::openModules;
                    break;
                case "notes": action = activity::openNotes; break;
                case "read":
                default:
                    action = () -> activity.navigateTab("bible");
                    break;
                case "highlights":
                    action = () -> activity.openCarnetSection("HIGHLIGHTS");
                    break;
                case "themes":
                    action = () -> activity.openCarnetSection("THEMES");
                    break;
                case "references":
                    action = () -> activity.openCarnetSection("CROSS_REFERENCES");
                    break;
                case "windows":
                    action = activity::openWorkspacePicker;
                    break;
                case "plans":
                    action = () -> activity.openHomeWidgetSection("reading_plan");
                    break;
                case "memorize":
                    action = () -> activity.openMemorization(null);
                    break;
                case "stats":
                    action = () -> activity.openHomeWidgetSection("reading_stats");
                    break;
                case "settings": action = activity::openSettings; break;
                case "help": action = activity::openBibleFaq; break;
            }
            LinearLayout shortcut = shortcut(activity,
                    HomeShortcutPreferences.icon(id),
                    HomeShortcutPreferences.label(id),
                    HomeShortcutPreferences.color(id),
                    action);
            shortcut.setContentDescription(HomeShortcutPreferences.title(id));
            // Every shortcut occupies a span of one cell.
            shortcutHost.addCard(shortcut, 1);
        }
    }

    /**
     * Adds the visible cards, plus the focused one, to the host in saved order. A placeholder card
     * with a customise button appears when none is shown.
     */
    private void renderWidgets() {
        if (widgetHost == null || widgetPreferences == null) return;
        widgetHost.removeAllViews();
        boolean shown = false;
        for (String id : widgetPreferences.order()) {
            View card = homeWidgets.get(id);
            if (card == null || !(widgetPreferences.isVisible(id)
                    || id.equals(focusedWidget))) continue;
            // A card may still sit in an earlier parent, such as the host or a wrapping ScrollView
            // from a previous render. It is detached first because Android refuses to add a view
            // that already has a parent.
            if (card.getParent() instanceof ViewGroup)
                ((ViewGroup) card.getParent()).removeView(card);
            HomeCardDensity.apply(card, widgetPreferences.density());
            // On screens of 600 dp or more, a positive row count wraps the card in its own
            // ScrollView so a tall card scrolls inside its fixed cell. On smaller screens the row
            // setting is ignored and the card takes its natural height, passed as 0.
            int rows = widgetPreferences.rows(id);
            if (rows > 0
                    && activity.getResources().getConfiguration()
                            .smallestScreenWidthDp >= 600) {
                ScrollView cardScroll = new ScrollView(activity);
                cardScroll.setFillViewport(false);
                cardScroll.addView(card);
                widgetHost.addCard(cardScroll,
                        widgetPreferences.span(id), rows);
            } else {
                widgetHost.addCard(card, widgetPreferences.span(id), 0);
            }
            shown = true;
        }
        if (!shown) {
            LinearLayout empty = BibleUi.card(activity, 0xFFFDFDFF);
            TextView text = BibleUi.text(activity,
                    AppText.get(R.string.ui_aucune_carte_nest_affichee_personnalisez_votre_accueil_pou_99d90e2),
                    14, 0xFF70758D);
            text.setGravity(Gravity.CENTER);
            text.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 8),
                    BibleUi.dp(activity, 12), BibleUi.dp(activity, 12));
            empty.addView(text);
            empty.addView(BibleUi.quietButton(activity,
                    AppText.get(R.string.ui_personnaliser_laccueil_b3b9eeb),
                    () -> HomeWidgetManagerDialog.show(activity, widgetPreferences,
                            shortcutPreferences, activity::refreshHomeWidgets)));
            widgetHost.addCard(empty, 0);
        }
    }

    /**
     * Posted so that positions reflect the latest layout. It climbs from the card to the direct
     * child of widgetHost, which is the card itself or its wrapping ScrollView, and returns if the
     * card is not in the host.
     */
    private void scrollToFocusedWidget() {
        View card = homeWidgets.get(focusedWidget);
        if (homeScroll == null || card == null) return;
        homeScroll.post(() -> {
            if (!activity.isCurrent(generation)) return;
            View descendant = card;
            while (descendant.getParent() instanceof View
                    && descendant.getParent() != widgetHost)
                descendant = (View) descendant.getParent();
            if (descendant.getParent() != widgetHost) return;
            // Adds the host's Y to the child's Y inside the host, clamped at zero. A host at 900
            // px with the child at 420 px scrolls to 1320.
            int target = Math.max(0, Math.round(
                    widgetHost.getY() + descendant.getY()));
            homeScroll.smoothScrollTo(0, target);
        });
    }

    /**
     * Returns the long name from the first active Bible module, in catalog order, that contains
     * the book. Book numbers of zero or less give an empty string. A read error or no match gives
     * the generic book label.
     */
    static String resolveBookTitle(BibleServices services, int bookNumber) {
        if (bookNumber <= 0) return "";
        try {
            for (ModuleDescriptor module : services.catalog().list()) {
                if (!module.isActive()
                        || module.getType() != ModuleType.BIBLE) continue;
                for (Book book : services.modules().books(module.getId()))
                    if (book.getBookNumber() == bookNumber)
                        return book.getLongName();
            }
        } catch (IOException ignored) { }
        return AppText.get(R.string.ui_livre_biblique_a753bf2);
    }

    /**
     * Batch form of resolveBookTitle. The first module listing a number wins, because later
     * matches are skipped by the containsKey check. Scanning stops once every number is found.
     */
    static Map<Integer, String> resolveBookTitles(
            BibleServices services, Set<Integer> bookNumbers) {
        Map<Integer, String> titles = new HashMap<>();
        // Null or empty input returns an empty, mutable map without touching the catalog.
        if (bookNumbers == null || bookNumbers.isEmpty()) return titles;
        try {
            for (ModuleDescriptor module : services.catalog().list()) {
                if (!module.isActive()
                        || module.getType() != ModuleType.BIBLE) continue;
                for (Book book : services.modules().books(module.getId())) {
                    int number = book.getBookNumber();
                    if (bookNumbers.contains(number)
                            && !titles.containsKey(number))
                        titles.put(number, book.getLongName());
                }
                if (titles.keySet().containsAll(bookNumbers)) break;
            }
        } catch (IOException ignored) { }
        // Every number still unresolved gets the label followed by the number, so 19 becomes the
        // label text plus "19". Every requested number therefore has an entry.
        for (int number : bookNumbers)
            titles.putIfAbsent(number,
                    AppText.get(R.string.ui_livre_f3cec49) + number);
        return titles;
    }

    /**
     * With no usable module it opens the modules screen. With a module but no position it opens
     * the Bible tab, and with both it opens the reader at the saved spot.
     */
    private void openResume() {
        if (currentResume == null || currentResume.missing
                || currentResume.moduleId == null) {
            activity.openModules();
            return;
        }
        if (currentResume.position != null) {
            activity.showReader(currentResume.moduleId,
                    currentResume.position, false);
        } else {
            activity.navigateTab("bible");
        }
    }

    private int availableContentWidthDp() {
        // Subtracts 32 dp from the activity's content width and never returns less than 1. A 360
        // dp width gives 328, and a 20 dp width gives 1.
        return Math.max(1, activity.contentWidthDp() - 32);
    }

    /**
     * Stores the verse before touching the text, so updateDailyActions enables the buttons as soon
     * as a verse exists. An empty verse text gets a placeholder, and the reference line reads
     * "reference · abbreviation".
     */
    private void displayDailyVerse(HomeReadingData.DailyVerse daily) {
        currentDaily = daily;
        updateDailyActions();
        if (daily == null) {
            dailyText.setText(AppText.get(R.string.ui_importez_une_bible_pour_afficher_un_passage_3d7aae1));
            dailyReference.setText(AppText.get(R.string.ui_le_texte_provient_toujours_dun_module_installe_dfbc659));
            return;
        }
        dailyText.setText(daily.text.isEmpty() ? AppText.get(R.string.ui_verset_vide_dans_le_module_9d6b5fa) : daily.text);
        dailyReference.setText(daily.reference + " · " + daily.abbreviation);
        BibleUi.animateChange(dailyText);
    }

    private void updateDailyActions() {
        if (dailyActions == null) return;
        // The buttons need a verse and no save in progress. The card itself depends only on having
        // a verse, so it stays tappable while a memorization save runs.
        boolean enabled = currentDaily != null && !savingDaily;
        for (int index = 0; index < dailyActions.getChildCount(); index++) {
            View child = dailyActions.getChildAt(index);
            child.setEnabled(enabled);
            child.setAlpha(enabled ? 1f : .45f);
        }
        if (dailyVerseCard != null)
            dailyVerseCard.setEnabled(currentDaily != null);
    }

    private void openDailyVerse() {
        if (currentDaily == null) return;
        activity.openDirectReader(currentDaily.moduleId, currentDaily.ref);
    }

    /**
     * Passes the current module id, or null when no verse is loaded. After the dialog saves, this
     * screen reloads only if it is still current, but the Android home-screen widgets are asked to
     * refresh in either case.
     */
    private void configureDailyVerse() {
        DailyVerseSettingsDialog.show(
                activity, services, generation,
                currentDaily == null ? null : currentDaily.moduleId,
                () -> {
                    if (activity.isCurrent(generation)) loadHomeData(generation);
                    BibleAndroidWidgets.requestRefresh(activity);
                });
    }

    /**
     * Produces the verse text, a blank line, then "reference · abbreviation". It needs a non-null
     * currentDaily, which both callers check first.
     */
    private String dailyShareText() {
        return currentDaily.text + "\n\n" + currentDaily.reference
                + " · " + currentDaily.abbreviation;
    }

    private void copyDailyVerse() {
        if (currentDaily == null) return;
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            activity.feedback(AppText.get(R.string.ui_le_presse_papiers_nest_pas_disponible_140f9f4));
            return;
        }
        // The clip label is the verse reference, while the copied text includes the reference as
        // well.
        clipboard.setPrimaryClip(ClipData.newPlainText(
                currentDaily.reference, dailyShareText()));
        activity.feedback(AppText.get(R.string.ui_verset_copie_avec_sa_reference_55f4d2b));
    }

    private void shareDailyVerse() {
        if (currentDaily == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, dailyShareText());
        try {
            // The chooser lets the user pick the target app. When no app can handle the intent, a
            // message is shown instead of crashing.
            activity.startActivity(Intent.createChooser(
                    intent,
                    AppText.get(R.string.ui_partager_le_verset_du_jour_d166436)));
        } catch (ActivityNotFoundException exception) {
            activity.feedback(AppText.get(R.string.ui_aucune_application_de_partage_nest_disponible_970e3b3));
        }
    }

    private void memorizeDailyVerse() {
        // Copied to a local so that a reload clearing currentDaily during the save does not change
        // what is stored or shown.
        HomeReadingData.DailyVerse daily = currentDaily;
        if (daily == null || savingDaily) return;
        savingDaily = true;
        updateDailyActions();
        services.execute(
                () -> services.memorization().add(
                        daily.moduleId,
                        daily.abbreviation,
                        daily.ref,
                        daily.text,
                        daily.reference),
                entry -> {
                    // For a stale generation the flag is left as it is, because the screen that
                    // owned it is gone.
                    if (!activity.isCurrent(generation)) return;
                    savingDaily = false;
                    updateDailyActions();
                    // Opens the memorization screen on the entry that was just created.
                    activity.openMemorization(entry);
                },
                error -> {
                    if (!activity.isCurrent(generation)) return;
                    savingDaily = false;
                    updateDailyActions();
                    activity.feedback(AppText.get(R.string.ui_le_verset_na_pas_pu_etre_ajoute_a_la_memorisation_reessaye_74dc578));
                });
    }

    /**
     * Handles four states: null shows a retry, missing asks the user to choose a module, no
     * position shows a start or open prompt depending on moduleId, and a full resume shows the
     * book, chapter and progress.
     */
    private void displayResume(HomeReadingData.Resume resume) {
        currentResume = resume;
        if (resume == null) {
            resumeTitle.setText(AppText.get(R.string.ui_donnees_de_lecture_indisponibles_43d71df));
            resumeText.setText(AppText.get(R.string.ui_la_position_locale_na_pas_pu_etre_lue_949719a));
            resumeProgress.setProgress(0, false);
            resumeButton.setText(AppText.get(R.string.ui_reessayer_895d416));
            resumeButton.setOnClickListener(button -> loadHomeData(generation));
            return;
        }
        // The click listener is not changed here. The set one calls openResume, which sends a
        // missing resume to the modules screen.
        if (resume.missing) {
            resumeTitle.setText(AppText.get(R.string.ui_derniere_lecture_e09e8b9));
            resumeText.setText(AppText.get(R.string.ui_la_traduction_nest_plus_active_choisissez_un_module_pour_r_d812836));
            resumeButton.setText(AppText.get(R.string.ui_choisir_un_module_6ac5f89));
            resumeProgress.setProgress(0, false);
            return;
        }
        if (resume.position == null) {
            resumeTitle.setText(resume.moduleId == null
                    ? AppText.get(R.string.ui_commencer_une_lecture_1b571d4) : resume.abbreviation);
            resumeText.setText(AppText.get(resume.moduleId == null
                    ? R.string.ui_importez_un_module_mybible_pour_commencer_3331e8d
                    : R.string.ui_aucune_position_enregistree_pour_cette_traduction_1719b27));
            resumeButton.setText(AppText.get(resume.moduleId == null
                    ? R.string.ui_importer_un_module_dbe1bf1 : R.string.ui_ouvrir_la_bible_6b340e9));
            resumeProgress.setProgress(0, false);
            return;
        }
        resumeButton.setText(AppText.get(R.string.ui_continuer_129ffff));
        // Only a complete resume is pushed to the activity as its reader context.
        activity.setReaderContext(resume.moduleId, resume.position);
        resumeTitle.setText(resume.bookTitle);
        resumeText.setText(AppText.get(R.string.ui_chapitre_b7d2035) + resume.position.getChapter()
                + " · " + resume.abbreviation);
        resumeProgress.setProgress(resume.progressPercent, true);
        BibleUi.animateChange(resumeTitle);
    }

    /**
     * Builds one tappable tile. The tint is mixed into the surface colour at 0.28 for the gradient
     * start, 0.58 for its end and 0.80 for the border; in blendARGB, 0 gives the pure surface and
     * 1 the pure tint.
     */
    private static LinearLayout shortcut(BibleActivity activity, String icon,
                                         String labelText, int tint, Runnable action) {
        LinearLayout shortcut = BibleUi.column(activity);
        shortcut.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        shortcut.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 12),
                BibleUi.dp(activity, 4), BibleUi.dp(activity, 12));
        int themedTint = BibleUi.themedSurface(activity, tint);
        int surface = BibleUi.surface(activity);
        int highlightedSurface = ColorUtils.blendARGB(
                surface, themedTint, 0.28f);
        int cardSurface = ColorUtils.blendARGB(
                surface, themedTint, 0.58f);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {highlightedSurface, cardSurface});
        background.setCornerRadius(BibleUi.dp(activity, 20));
        int borderColor = ColorUtils.blendARGB(
                surface, themedTint, 0.80f);
        background.setStroke(BibleUi.dp(activity, 1), borderColor);
        shortcut.setBackground(
                BibleUi.ripple(activity, background, 0x227052FF));
        BibleUi.containActionSurface(shortcut);
        BibleIconView iconView = new BibleIconView(activity, icon, BibleUi.accent(activity));
        shortcut.addView(iconView, new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 30), BibleUi.dp(activity, 30)));

        TextView label = new ShortcutLabel(activity);
        label.setText(labelText);
        label.setTextColor(BibleUi.textColor(activity, 0xFF111111));
        label.setTypeface(BibleUi.sans(activity, 500));
        label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        label.setTextLocale(AppLanguage.displayLocale());
        label.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        label.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        // Hidden from accessibility because the tile's own content description carries the text.
        // renderShortcuts later replaces that description with the longer title.
        label.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = BibleUi.dp(activity, 6);
        shortcut.addView(label, labelParams);
        shortcut.setMinimumHeight(BibleUi.dp(activity, 86));
        shortcut.setContentDescription(labelText);
        shortcut.setFocusable(true);
        shortcut.setOnClickListener(view -> action.run());
        shortcut.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reporting the Button class makes screen readers announce the tile as a button.
                info.setClassName(Button.class.getName());
            }
        });
        BibleUi.pressAnimation(shortcut);
        return shortcut;
    }

    private View centeredContent(View root, int maxWidth) {
        return root;
    }

    /**
     * Chooses its text size from the width offered in each measure pass, so labels shrink in
     * narrow grid cells.
     */
    private static final class ShortcutLabel extends AppCompatTextView {
        private float appliedSizeDp;

        ShortcutLabel(Context context) {
            super(context);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            DisplayMetrics metrics =
                    getResources().getDisplayMetrics();
            float widthDp = MeasureSpec.getSize(widthMeasureSpec) / metrics.density;
            // The base size steps down with width: 120 dp and above gives 14, 80 to 119 gives 13,
            // 70 to 79 gives 12, and narrower gives 11.
            float base = widthDp >= 120 ? 14f
                    : widthDp >= 80 ? 13f
                    : widthDp >= 70 ? 12f : 11f;
            // scaledDensity divided by density is the user's font scale. The .01 floor avoids
            // dividing by zero.
            float densityScale = metrics.scaledDensity
                    / Math.max(.01f, metrics.density);
            // The scaled size is capped at the larger of 15 and 32% of the width. At 100 dp with
            // scale 1.3 it is min(16.9, 32) = 16.9; at 40 dp with scale 2 it is min(22, 15) = 15.
            float size = Math.min(base * densityScale,
                    Math.max(15f, widthDp * 0.32f));
            // setTextSize is called only when the size actually changes, because it requests a new
            // layout. appliedSizeDp starts at 0, so the first measure always applies a size.
            if (appliedSizeDp != size) {
                appliedSizeDp = size;
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Built on the worker thread. The constructor loads the resume, daily verse and profile, each
     * guarded on its own; loadHomeData fills the mutable fields afterwards.
     */
    static final class HomeData {
        final HomeReadingData.Resume resume;
        final HomeReadingData.DailyVerse daily;
        final BibleUserProfileStore.Profile profile;
        final boolean dailyUnavailable;
        final LocalDate insightsDate;
        BibleUsageStore.Summary usageSummary;
        BibleUsageStore.Statistics statistics;
        BibleUsageStore.ReadingInsights readingInsights;
        BibleReadingMap.Data readingMap;
        final Map<Integer, String> monthlyBookTitles = new HashMap<>();

        HomeData(BibleServices services, LocalDate insightsDate) {
            HomeReadingData.Resume loadedResume;
            HomeReadingData.DailyVerse loadedDaily;
            try {
                loadedResume = HomeReadingData.loadResume(services);
            } catch (IOException | RuntimeException exception) {
                Log.w("BibleHome", AppText.get(R.string.ui_resume_data_unavailable_4281c19), exception);
                // A failed resume load becomes null, which displayResume shows as a retry.
                loadedResume = null;
            }
            // Distinguishes a failed daily load from a successful one that returned no verse, so
            // the UI can show different messages for the two cases.
            boolean dailyFailed;
            try {
                loadedDaily = HomeReadingData.loadDailyVerse(services);
                dailyFailed = false;
            } catch (IOException | RuntimeException exception) {
                Log.w("BibleHome", AppText.get(R.string.ui_daily_verse_unavailable_cb3a089), exception);
                loadedDaily = null;
                dailyFailed = true;
            }
            BibleUserProfileStore.Profile loadedProfile = null;
            try {
                loadedProfile = services.userProfile().load();
            } catch (RuntimeException exception) {
                Log.w("BibleHome", AppText.get(R.string.ui_profile_unavailable_a71ecdb), exception);
            }
            resume = loadedResume;
            daily = loadedDaily;
            profile = loadedProfile;
            dailyUnavailable = dailyFailed;
            this.insightsDate = insightsDate;
        }
    }
}
