/*
 * Builds the views for the carnet area: the section menu, the cross-references page, the reading
 * plans or devotionals page and the statistics page. Each create method lays out a header over a
 * weighted scroll view and stores that scroll view in carnetScroll, which later scroll restores
 * act on. The menu keeps references to its heading, intro, grid and count labels, so the grid/list
 * toggle can rebuild the cards in place and refresh their counts from the loaded notes and links.
 * Statistics load on a background task through services, and each result is checked against the
 * activity generation and a load token before it reaches the views.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.i18n.AppText;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NotesScreen {

    private BibleActivity activity;
    private BibleServices services;
    /**
     * Compared with activity.isCurrent in async callbacks so results that arrive after the screen
     * has been replaced are dropped.
     */
    private long generation;

    /**
     * Set from the header toggle and saved under "display_grid" in the "bible_carnet" preferences;
     * it decides card layout, padding and which texts show.
     */
    private boolean gridLayout;
    private boolean crossReferenceFiltersAdded;
    private ScrollView carnetScroll;
    private LinearLayout list;
    private String searchQuery = "";
    private List<Note> notes = new ArrayList<>();
    private List<PersonalCrossReference> personalCrossReferences = new ArrayList<>();
    /**
     * Scroll offset to apply once after statistics load; -1 means there is nothing to restore.
     */
    private int restoreScrollY = -1;

    /**
     * Carries every result of one statistics load from the background task to the UI callback in a
     * single object.
     */
    private static final class StatisticsPageData {
        BibleUsageStore.Statistics statistics;
        BibleUsageStore.ReadingInsights readingInsights;
        BibleReadingMap.Data map;
        final Map<Integer, String> bookTitles = new HashMap<>();
    }

    /**
     * The header is added to the scrolled content here, so it scrolls away with the list, unlike
     * the pages whose header sits on root.
     */
    private View createCrossReferencesPage() {
        LinearLayout root = BibleUi.column(activity);
        root.setBackground(BibleUi.pageBackground(activity));
        LinearLayout content = BibleUi.column(activity);
        BibleUi.pad(activity, content);
        content.addView(BibleUi.pageHeader(activity,
                AppText.get(R.string.ui_references_croisees_1845859), AppText.get(R.string.ui_retour_au_carnet_8cf8ea9),
                () -> activity.openCarnetSection("NOTES"), "tune",
                AppText.get(R.string.ui_options_des_references_croisees_fd5aa8e), this::showCrossReferenceOptions));
        // Replaces the shared list field, so later entry loading writes into this page's column.
        list = BibleUi.column(activity);
        content.addView(list);
        carnetScroll = BibleUi.scroll(activity, content);
        // Width -1 with height 0 and weight 1 lets the scroll view take all height left under the
        // header.
        root.addView(carnetScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Reset before loadEntries so the filter state starts fresh for the newly built list.
        crossReferenceFiltersAdded = false;
        loadEntries("");
        View view = centeredFillContent(root, 1040);
        BibleUi.enter(root);
        return view;
    }

    private String section = "HOME";
    private final Map<String, TextView> menuCounts = new HashMap<>();

    private View createReadingResourcesPage() {
        // Any section other than "PLANS" gets the devotionals heading and card, including
        // "DEVOTIONALS" itself.
        boolean plans = "PLANS".equals(section);
        String heading = AppText.get(plans
                ? R.string.ui_plans_de_lecture_e9b6dfe
                : R.string.ui_devotionnels_d567249);
        LinearLayout root = BibleUi.column(activity);
        root.setBackground(BibleUi.pageBackground(activity));
        // The header goes on root, outside the scroll view, so it stays fixed while the card
        // scrolls.
        root.addView(BibleUi.pageHeader(activity, heading,
                AppText.get(R.string.ui_retour_au_carnet_8cf8ea9), () -> activity.openCarnetSection("HOME"),
                null, null, null));
        LinearLayout content = BibleUi.column(activity);
        BibleUi.pad(activity, content);
        content.addView(plans
                ? new ReadingPlansHomeCard(activity, services, generation).create()
                : new DevotionalHomeCard(activity, services, generation).create());
        carnetScroll = BibleUi.scroll(activity, content);
        root.addView(carnetScroll,
                new LinearLayout.LayoutParams(-1, 0, 1));
        return centeredFillContent(root, 1040);
    }

    private LinearLayout menuContent;
    private AdaptiveCardGrid menuGrid;
    private View menuHeading;
    private View menuIntro;

    /**
     * The fields set here must exist before populateCarnetMenu runs, because it changes their
     * visibility and padding.
     */
    private View createCarnetMenu() {
        LinearLayout root = BibleUi.column(activity);
        root.setBackground(BibleUi.pageBackground(activity));
        LinearLayout content = BibleUi.column(activity);
        BibleUi.pad(activity, content);
        root.addView(carnetPageHeader(AppText.get(R.string.ui_carnet_5e843af),
                AppText.get(R.string.ui_retour_e5befb1), activity::navigateBack, null, null, null));
        menuContent = content;

        menuHeading = BibleUi.heroTitle(activity, AppText.get(R.string.ui_carnet_5e843af));
        content.addView(menuHeading);
        TextView intro = BibleUi.subtitle(activity,
                AppText.get(R.string.ui_retrouvez_vos_notes_themes_et_reperes_bibliques_7d59e63));
        intro.setPadding(0, 0, 0, BibleUi.dp(activity, 15));
        content.addView(intro);
        menuIntro = intro;

        // The column count given here is 2 below 600 dp of content width and 3 otherwise;
        // populateCarnetMenu then sets preferred columns by layout mode.
        menuGrid = new AdaptiveCardGrid(activity, 112,
                activity.contentWidthDp() < 600 ? 2 : 3);
        menuGrid.setTag("carnet-menu-grid");
        content.addView(menuGrid);
        populateCarnetMenu();
        carnetScroll = BibleUi.scroll(activity, content);
        root.addView(carnetScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Loads notes and links so refreshMenuCounts can replace the placeholder count texts on
        // the cards.
        loadEntries("");
        View view = centeredFillContent(root, 1040);
        BibleUi.enter(root);
        return view;
    }

    /**
     * Clears menuCounts and the grid first, so every toggle rebuilds the six cards and their count
     * labels from nothing instead of adding duplicates.
     */
    private void populateCarnetMenu() {
        menuCounts.clear();
        menuGrid.removeAllViews();
        // Grid mode hides the hero title and intro and tightens padding, for example 12/8/12/10 dp
        // instead of 16/12/16/18.
        menuHeading.setVisibility(gridLayout ? View.GONE : View.VISIBLE);
        menuIntro.setVisibility(gridLayout ? View.GONE : View.VISIBLE);
        menuContent.setPadding(BibleUi.dp(activity, gridLayout ? 12 : 16),
                BibleUi.dp(activity, gridLayout ? 8 : 12), BibleUi.dp(activity, gridLayout ? 12 : 16),
                BibleUi.dp(activity, gridLayout ? 10 : 18));
        // 0 lets the grid choose its own column count
        menuGrid.setPreferredColumns(gridLayout ? 0 : 1);
        // Equal card heights only in grid mode; list rows keep their natural heights.
        menuGrid.setUniformCardHeights(gridLayout);

        menuGrid.addCard(menuItem("MEMORIZATION",
                AppText.get(R.string.ui_memoriser_la_parole_8eaaac2),
                AppText.get(R.string.ui_des_jeux_pour_garder_vos_versets_en_memoire_6b4bd64),
                "study", 0xFFE4DDFF), 1);
        menuGrid.addCard(menuItem("NOTES",
                AppText.get(R.string.ui_mes_notes_fae8ec6),
                AppText.get(R.string.ui_vos_reflexions_personnelles_d0b3557),
                "note", 0xFFE4DDFF), 1);
        menuGrid.addCard(menuItem("THEMES",
                AppText.get(R.string.ui_explorer_les_themes_2013ec5),
                AppText.get(R.string.ui_les_passages_classes_par_theme_7b81c8e),
                "book", 0xFFCCF3F2), 1);
        menuGrid.addCard(menuItem("PLANS",
                AppText.get(R.string.ui_plans_de_lecture_e9b6dfe),
                AppText.get(R.string.carnet_plans_hint), "book", 0xFFCCF3F2), 1);
        menuGrid.addCard(menuItem("DEVOTIONALS",
                AppText.get(R.string.ui_devotionnels_d567249),
                AppText.get(R.string.carnet_devotionals_hint), "study", 0xFFFFDFD2), 1);
        menuGrid.addCard(menuItem("STATISTICS",
                AppText.get(R.string.ui_statistiques_fdce305),
                AppText.get(R.string.ui_toute_votre_activite_de_lecture_5cec834),
                "progress", 0xFFCCF3F2), 1);
    }

    /**
     * Wraps BibleUi.pageHeader and adds a grid/list toggle at the header's end; the header is cast
     * to FrameLayout and its child at index 1 is treated as the title slot.
     */
    private View carnetPageHeader(String heading, String backLabel, Runnable backAction,
            String optionsIcon, String optionsLabel, Runnable optionsAction) {
        FrameLayout header = (FrameLayout) BibleUi.pageHeader(activity, heading, backLabel,
                backAction, optionsIcon, optionsLabel, optionsAction);
        View titleSlot = header.getChildAt(1);
        FrameLayout.LayoutParams titleParams =
                (FrameLayout.LayoutParams) titleSlot.getLayoutParams();
        // The title's right margin leaves room for the 48 dp toggle: 54 dp alone, or 104 dp when
        // the options button also sits at the end.
        titleParams.rightMargin = BibleUi.dp(activity, optionsIcon == null ? 54 : 104);
        titleSlot.setLayoutParams(titleParams);

        FrameLayout toggle = new FrameLayout(activity);
        toggle.setTag("carnet-display-toggle");
        // Redraws the toggle's icon and description from gridLayout; it shows the mode a tap will
        // switch to, so grid mode shows the "list" icon.
        Runnable render = () -> {
            toggle.removeAllViews();
            toggle.setContentDescription(AppText.get(gridLayout
                    ? R.string.ui_afficher_en_liste_3dd4d0a
                    : R.string.ui_afficher_en_grille_c7c75e6));
            toggle.addView(new BibleIconView(activity, gridLayout ? "list" : "grid",
                    BibleUi.textColor(activity, 0xFF111111)), new FrameLayout.LayoutParams(
                    BibleUi.dp(activity, 24), BibleUi.dp(activity, 24), Gravity.CENTER));
        };
        render.run();
        toggle.setFocusable(true);
        BibleUi.pressAnimation(toggle);
        toggle.setOnClickListener(view -> {
            // The new mode is saved with apply(), which writes asynchronously, before the views
            // are rebuilt.
            gridLayout = !gridLayout;
            activity.getSharedPreferences("bible_carnet", Activity.MODE_PRIVATE)
                    .edit().putBoolean("display_grid", gridLayout).apply();
            render.run();
            // On the menu, menuGrid is set, so only the cards and counts are rebuilt; other carnet
            // pages re-render with the current search query.
            if (menuGrid != null) {
                populateCarnetMenu();
                refreshMenuCounts();
            } else {
                render(searchQuery);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                BibleUi.dp(activity, 48), BibleUi.dp(activity, 48), Gravity.END | Gravity.CENTER_VERTICAL);
        // With an options button the toggle shifts 50 dp left so the two controls do not overlap.
        params.rightMargin = BibleUi.dp(activity, optionsIcon == null ? 0 : 50);
        header.addView(toggle, params);
        return header;
    }

    private HomeReadingStatsCard fullStatisticsCard;
    private HomeReadingStatsPreferences statisticsPreferences;
    private BibleReadingMap bibleReadingMap;
    /**
     * Incremented on each statistics load; only the newest load may update the views.
     */
    private int statisticsLoadToken;

    private View createStatisticsPage() {
        LinearLayout root = BibleUi.column(activity);
        root.setBackground(BibleUi.pageBackground(activity));
        root.addView(BibleUi.pageHeader(activity,
                AppText.get(R.string.ui_statistiques_fdce305),
                AppText.get(R.string.ui_retour_au_carnet_8cf8ea9),
                () -> activity.openCarnetSection("HOME"), null, null, null));

        LinearLayout content = BibleUi.column(activity);
        BibleUi.pad(activity, content);
        content.addView(carnetHero(AppText.get(R.string.ui_votre_activite_biblique_38d0393),
                AppText.get(R.string.ui_retrouvez_lensemble_de_vos_indicateurs_de_lecture_et_leur__bbc84b8)));
        bibleReadingMap = new BibleReadingMap(activity);
        content.addView(bibleReadingMap);
        // The preferences and card must be assigned before loadStatisticsPage runs, since it
        // returns at once while either is null.
        statisticsPreferences = new HomeReadingStatsPreferences(activity);
        fullStatisticsCard = new HomeReadingStatsCard(activity, statisticsPreferences,
                null, this::loadStatisticsPage, true, this::loadStatisticsPage);
        content.addView(fullStatisticsCard.create());

        carnetScroll = BibleUi.scroll(activity, content);
        root.addView(carnetScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        View view = centeredFillContent(root, 1040);
        BibleUi.enter(root);
        loadStatisticsPage();
        return view;
    }

    /**
     * Reads the date, day range, month and workspace ids on the calling thread, then runs the
     * queries in services.execute and applies the results in the success callback.
     */
    private void loadStatisticsPage() {
        if (fullStatisticsCard == null || statisticsPreferences == null) return;
        // Two quick loads get tokens 1 and 2; if load 1 finishes after load 2 began, its token no
        // longer matches and its result is ignored.
        int token = ++statisticsLoadToken;
        LocalDate today = LocalDate.now();
        int days = statisticsPreferences.dayRange();
        // The month is the current one shifted by the saved offset; an offset of -1 in March
        // selects February.
        YearMonth month = YearMonth.now().plusMonths(statisticsPreferences.monthOffset());
        Set<String> workspaceIds = new HashSet<>();
        for (WorkspaceStore.Workspace workspace : activity.workspaceWindows()) {
            workspaceIds.add(workspace.id);
        }
        String moduleId = activity.readerModuleId();
        // Only values captured above are used inside the task; the views are touched only in the
        // callbacks.
        services.execute(() -> {
            StatisticsPageData data = new StatisticsPageData();
            try {
                // A map failure is caught here and replaced with an empty map carrying a message,
                // so the statistics below still load; errors from the statistics calls are not
                // caught here.
                data.map = BibleReadingMap.load(services, moduleId);
            } catch (Exception error) {
                Log.w("BibleUsage",
                        AppText.get(R.string.ui_reading_map_is_unavailable_1b58196), error);
                data.map = new BibleReadingMap.Data();
                data.map.error = AppText.get(R.string.ui_la_carte_de_lecture_nest_pas_disponible_pour_le_moment_5179569);
            }
            data.statistics = services.usage().statistics(today, days, month, workspaceIds, 120);
            data.readingInsights = services.usage().readingInsights(today);
            Set<Integer> bookNumbers = new HashSet<>();
            // Book number 0 or below is not added; the set also removes duplicates when the
            // most-read book appears in the monthly list.
            if (data.statistics.summary.mostReadBookNumber > 0) {
                bookNumbers.add(data.statistics.summary.mostReadBookNumber);
            }
            for (BibleUsageStore.MonthlyBookReading reading : data.statistics.monthlyBooks) {
                bookNumbers.add(reading.bookNumber);
            }
            // Titles are resolved inside the task so the UI callback gets ready-made names keyed
            // by book number.
            data.bookTitles.putAll(HomeScreen.resolveBookTitles(services, bookNumbers));
            return data;
        }, data -> {
            // Both checks are needed: the generation catches a replaced screen, the token catches
            // a newer load on the same screen.
            if (!activity.isCurrent(generation) || token != statisticsLoadToken) return;
            if (fullStatisticsCard != null) {
                fullStatisticsCard.update(data.statistics, data.readingInsights,
                        data.bookTitles);
                if (bibleReadingMap != null) bibleReadingMap.update(data.map);
                restoreStatisticsScroll();
            }
        }, error -> {
            if (!activity.isCurrent(generation) || token != statisticsLoadToken) return;
            Log.w("BibleUsage",
                    AppText.get(R.string.ui_carnet_reading_statistics_are_unavailable_f4ffa10), error);
            activity.feedback(AppText.get(R.string.ui_les_statistiques_de_lecture_ne_sont_pas_disponibles_pour_l_b42501f));
            // The saved scroll offset is restored after a failure as well, so it is not left
            // pending.
            restoreStatisticsScroll();
        });
    }

    /**
     * Consumes restoreScrollY once, resetting it to -1, and posts the scroll so it runs after the
     * pending layout; the posted action checks the generation again.
     */
    private void restoreStatisticsScroll() {
        if (carnetScroll == null || restoreScrollY < 0) return;
        int scrollY = restoreScrollY;
        restoreScrollY = -1;
        carnetScroll.post(() -> {
            if (activity.isCurrent(generation)) carnetScroll.scrollTo(0, scrollY);
        });
    }

    /**
     * Builds one menu card whose layout depends on gridLayout and registers its count label in
     * menuCounts under the section key.
     */
    private View menuItem(String section, String title, String subtitle, String icon, int bubble) {
        LinearLayout row = BibleUi.card(activity, BibleUi.surface(activity));
        if (gridLayout) {
            row.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 14),
                    BibleUi.dp(activity, 14), BibleUi.dp(activity, 14));
            row.setMinimumHeight(BibleUi.dp(activity, 164));
        }
        LinearLayout content = BibleUi.row(activity);
        content.setPadding(BibleUi.dp(activity, 10), BibleUi.dp(activity, 7),
                BibleUi.dp(activity, 10), BibleUi.dp(activity, 7));
        FrameLayout iconFrame = new FrameLayout(activity);
        iconFrame.setBackground(BibleUi.rounded(activity, bubble, 16));
        iconFrame.addView(new BibleIconView(activity, icon,
                BibleUi.textColor(activity, BibleUi.accentStrong(activity))),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, gridLayout ? 24 : 26),
                        BibleUi.dp(activity, gridLayout ? 24 : 26), Gravity.CENTER));
        int bubbleSize = BibleUi.dp(activity, gridLayout ? 48 : 54);
        content.addView(iconFrame, new LinearLayout.LayoutParams(bubbleSize, bubbleSize));
        LinearLayout text = BibleUi.column(activity);
        text.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 8), 0);
        TextView heading = BibleUi.text(activity, title, 17, 0xFF111111);
        heading.setTypeface(BibleUi.serif(activity, 600));
        text.addView(heading);
        TextView detail = BibleUi.subtitle(activity, subtitle);
        // The subtitle is shown only in list mode; in grid mode it appears only in the content
        // description.
        if (!gridLayout) text.addView(detail);
        // Every card except STATISTICS starts with the loading text until refreshMenuCounts or the
        // memorization loader replaces it.
        TextView count = BibleUi.text(activity,
                AppText.get("STATISTICS".equals(section)
                        ? R.string.ui_10_indicateurs_de_lecture_8abb345
                        : R.string.ui_chargement_01cba1d),
                gridLayout ? 13 : 11, 0xFF70758D);
        count.setPadding(0, BibleUi.dp(activity, 2), 0, 0);
        text.addView(count);
        // Grid mode stacks icon over text vertically; list mode puts text in a weighted middle
        // column followed by a chevron.
        if (gridLayout) {
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.TOP);
            content.setPadding(0, 0, 0, 0);
            text.setPadding(0, BibleUi.dp(activity, 10), 0, 0);
            content.addView(text, new LinearLayout.LayoutParams(-1, -2));
        } else {
            content.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        }
        if (!gridLayout) {
            content.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF7052FF)),
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20)));
        }
        row.addView(content);
        row.setContentDescription(title + ". " + subtitle);
        row.setOnClickListener(view -> {
            // Memorization opens its own screen; every other section opens through
            // openCarnetSection with its key.
            if ("MEMORIZATION".equals(section)) {
                activity.openMemorization(null);
            } else {
                activity.openCarnetSection(section);
            }
        });
        BibleUi.pressAnimation(row);
        // The label is registered before the PLANS and DEVOTIONALS removal below, so those cards
        // keep a map entry while showing no count.
        menuCounts.put(section, count);
        if ("PLANS".equals(section) || "DEVOTIONALS".equals(section)) {
            text.removeView(count);
        }
        if ("MEMORIZATION".equals(section)) {
            // The memorization count is filled by MemorizationScreen, not by refreshMenuCounts.
            MemorizationScreen.loadCarnetCount(activity, services,
                    generation, count, gridLayout);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(activity, 9);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Sets each card's count text from the data held here; each lookup is null-checked, so only
     * sections that have a registered label are updated.
     */
    private void refreshMenuCounts() {
        if (menuCounts.isEmpty()) return;
        TextView notes = menuCounts.get("NOTES");
        if (notes != null) {
            // Local notes plus imported "NOTE" entries; the singular string is used only for
            // exactly 1, so 0 uses the plural.
            int noteEntryCount = this.notes.size() + importedCount("NOTE");
            notes.setText(noteEntryCount + AppText.get(noteEntryCount == 1
                    ? R.string.ui_note_b0893d0 : R.string.ui_notes_90ee538));
        }
        TextView themes = menuCounts.get("THEMES");
        if (themes != null) {
            // Verse and note counts are summed over all theme cards; grid mode shows only the
            // theme count, list mode adds both sums.
            ArrayList<ThemeCard> themeCards = buildThemeCards();
            int verseCount = 0;
            int noteCount = 0;
            for (ThemeCard theme : themeCards) {
                verseCount += theme.verseCount();
                noteCount += theme.notes.size();
            }
            themes.setText(gridLayout ? themeCards.size() + " " + AppText.get(R.string.ui_themes_5dfcd42)
                    : themeCards.size() + AppText.get(R.string.ui_themes_98cf165)
                    + AppText.quantity(R.plurals.note_theme_passages, verseCount) + " · "
                    + AppText.quantity(R.plurals.note_theme_notes, noteCount));
        }
        TextView highlights = menuCounts.get("HIGHLIGHTS");
        if (highlights != null) {
            int count = filterCount("HIGHLIGHTS");
            highlights.setText(count + AppText.get(count == 1
                    ? R.string.ui_passage_marque_62df05a : R.string.ui_passages_marques_e2b7563));
        }
        TextView links = menuCounts.get("CROSS_REFERENCES");
        if (links != null) {
            int count = personalCrossReferences.size();
            links.setText(count + AppText.get(count == 1
                    ? R.string.ui_lien_personnel_d7f7f5f : R.string.ui_liens_personnels_94a71ca));
        }
        TextView statistics = menuCounts.get("STATISTICS");
        if (statistics != null) {
            statistics.setText(AppText.get(R.string.ui_10_indicateurs_de_lecture_8abb345));
        }
    }

    /**
     * Maps a section key to an entry filter; THEMES uses "BOOKMARKS", and any unknown key or null
     * falls back to "NOTES".
     */
    private String filterForSection(String section) {
        if ("THEMES".equals(section)) return "BOOKMARKS";
        if ("HIGHLIGHTS".equals(section)) return "HIGHLIGHTS";
        if ("CROSS_REFERENCES".equals(section)) return "CROSS_REFERENCES";
        return "NOTES";
    }


    /**
     * Returns the same carnet title whatever the section.
     */
    private String sectionHeader() {
        return AppText.get(R.string.ui_carnet_5e843af);
    }

    /**
     * Loading-state subtitle per section; every unmatched section gets the notes text.
     */
    private String sectionSubtitle() {
        if ("THEMES".equals(section)) return AppText.get(R.string.ui_decouvrez_les_grands_themes_de_la_vie_et_les_passages_que__bd43fd5);
        if ("HIGHLIGHTS".equals(section)) return AppText.get(R.string.ui_chargement_de_vos_passages_marques_1f3c1cf);
        if ("CROSS_REFERENCES".equals(section)) return AppText.get(R.string.ui_chargement_de_vos_liens_entre_passages_7ba52b0);
        return AppText.get(R.string.ui_chargement_de_vos_notes_1a736d4);
    }

    /**
     * Results heading per section, falling back to the notes heading for any other key.
     */
    private String sectionResultsTitle() {
        if ("THEMES".equals(section)) return AppText.get(R.string.ui_themes_populaires_3cdeaf7);
        if ("HIGHLIGHTS".equals(section)) return AppText.get(R.string.ui_recemment_ajoutes_b67b028);
        if ("CROSS_REFERENCES".equals(section)) return AppText.get(R.string.ui_passages_en_lien_5a8632e);
        return AppText.get(R.string.ui_recemment_modifiees_e3bcece);
    }

    /**
     * Search field hint per section, again defaulting to the notes hint.
     */
    private String searchHint() {
        if ("THEMES".equals(section)) return AppText.get(R.string.ui_un_theme_un_mot_d18fcdd);
        if ("HIGHLIGHTS".equals(section)) return AppText.get(R.string.ui_rechercher_dans_mes_surlignages_48e6e65);
        if ("CROSS_REFERENCES".equals(section)) return AppText.get(R.string.ui_rechercher_une_reference_def5a75);
        return AppText.get(R.string.ui_rechercher_dans_mes_notes_d598129);
    }
}
