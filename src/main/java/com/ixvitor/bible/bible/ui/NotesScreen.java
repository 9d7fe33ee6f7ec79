/*
 * Builds the views of the notebook area: a menu home, section pages for notes, highlights, themes
 * and cross references, a statistics page and theme detail pages. create() merges three sources
 * into the screen fields: a saved page Bundle, a one-shot requested section and a one-shot theme
 * id. It then picks one page builder from the resulting section. Each builder creates the
 * scrolling list before calling loadEntries, so restored fields must be in place first. Theme
 * navigation snapshots the fields with saveUiState and opens a new Bundle that carries the
 * snapshot under "theme_return" for going back.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class NotesScreen {
    public static final String SECTION_HOME = "HOME";
    public static final String SECTION_NOTES = "NOTES";
    public static final String SECTION_THEMES = "THEMES";
    public static final String SECTION_HIGHLIGHTS = "HIGHLIGHTS";
    public static final String SECTION_CROSS_REFERENCES = "CROSS_REFERENCES";
    public static final String SECTION_STATISTICS = "STATISTICS";
    private static final String MENU_PLANS = "PLANS";
    private static final String MENU_DEVOTIONALS = "DEVOTIONALS";
    private static final String MENU_MEMORIZATION = "MEMORIZATION";
    private static final String UNCATEGORIZED = "__uncategorized__";
    private BibleActivity activity;
    private BibleReadingMap bibleReadingMap;
    private ScrollView carnetScroll;
    private String collectionFilterCategoryId;
    private String collectionFilterColor;
    private String collectionFilterGroup;
    private HorizontalScrollView collectionFilterScroller;
    private LinearLayout collectionFiltersView;
    private boolean collectionFiltersVisible;
    private boolean crossReferenceFiltersAdded;
    private LinearLayout crossReferenceFiltersView;
    private boolean editorLoading;
    private Button editorSaveButton;
    private boolean editorSaving;
    private Runnable enableEditor;
    private String expandedImportedSetId;
    private String expandedThemeId;
    private LinearLayout filtersView;
    private HomeReadingStatsCard fullStatisticsCard;
    /**
     * Token handed in by the activity for this build; search history is bound with
     * activity.isCurrent(generation), which ties that binding to this build of the screen.
     */
    private long generation;
    private int gridColumn;
    private boolean gridLayout;
    private AdaptiveCardGrid gridRow;
    private FrameLayout highlightsHolder;
    private LinearLayout list;
    private LinearLayout menuContent;
    private AdaptiveCardGrid menuGrid;
    private View menuHeading;
    private View menuIntro;
    private EditText noteThemeField;
    private TextView sectionSummary;
    private BibleServices services;
    private boolean sharingTheme;
    private int statisticsLoadToken;
    private HomeReadingStatsPreferences statisticsPreferences;
    private View themeActionsButton;
    private String themeDetailId;
    private String themeGroupDetail;
    private View themePageHeader;
    private long themePreviewGeneration;
    private Bundle themeReturnState;
    /**
     * Entry type filter; for the collection sections create() overwrites the restored value with
     * filterForSection(section).
     */
    private String filter = "ALL";
    private List<ModuleDescriptor> installedModules = new ArrayList<>();
    private String collectionGrouping = "NONE";
    private String searchQuery = "";
    private List<Note> notes = new ArrayList<>();
    private List<VerseAnnotation> annotations = new ArrayList<>();
    private List<PersonalCrossReference> personalCrossReferences = new ArrayList<>();
    private List<BookmarkCategory> categories = new ArrayList<>();
    private Map<String, String> noteReferences = new HashMap<>();
    private Map<String, String> annotationReferences = new HashMap<>();
    private Map<String, String> categoryNames = new HashMap<>();
    private Map<String, String> personalReferenceLabels = new HashMap<>();
    private List<JSONObject> importedItems = new ArrayList<>();
    /**
     * Scroll offset for the page; starts at -1, is read from saved state with a default of 0, and
     * is set back to -1 as soon as the search text changes.
     */
    private int restoreScrollY = -1;
    /**
     * After create() reads the state, this holds a value accepted by normalizeSection, or a THEMES
     * value forced by a pending theme id.
     */
    private String section = "HOME";
    private String notesFilter = "ALL";
    private String highlightColorFilter = "ALL";
    private String referenceFilter = "ALL";
    /**
     * The three sort flags default to newest first, both here and when absent from a saved Bundle.
     */
    private boolean notesNewestFirst = true;
    private boolean highlightsNewestFirst = true;
    private boolean crossReferencesNewestFirst = true;
    private final Map<String, TextView> menuCounts = new HashMap<>();
    private final Map<Integer, String> importedBookNames = new HashMap<>();

    /**
     * Returns the value unchanged only for the five public sections plus PLANS and DEVOTIONALS;
     * anything else, including null and MEMORIZATION, becomes HOME. The constant is on the left of
     * equals, so null needs no guard. For example "STATISTICS" comes back as is, while
     * "statistics" becomes "HOME".
     */
    public static String normalizeSection(String value) {
        return SECTION_NOTES.equals(value) || SECTION_THEMES.equals(value)
                || SECTION_HIGHLIGHTS.equals(value) || SECTION_CROSS_REFERENCES.equals(value)
                || SECTION_STATISTICS.equals(value)
                || MENU_PLANS.equals(value) || MENU_DEVOTIONALS.equals(value) ? value : SECTION_HOME;
    }

    public View create(BibleActivity act, BibleServices services, long generation) {
        activity = act;
        this.services = services;
        this.generation = generation;
        // The editor route returns before any notebook state is read, so none of the fields below
        // are set for it.
        if ("editor".equals(act.route())) return createEditor();
        // Grid display comes from the saved preference; with nothing saved it defaults to on when
        // the content is at least 600dp wide, so a 599dp window starts as a list and a 600dp one
        // as a grid.
        gridLayout = act.getSharedPreferences("bible_carnet", android.content.Context.MODE_PRIVATE)
                .getBoolean("display_grid", act.contentWidthDp() >= 600);
        // A one-shot page Bundle from in-notebook navigation takes priority; the remembered notes
        // UI state is used only when there is none.
        Bundle state = act.consumeCarnetPageState();
        if (state == null) state = act.notesUiState();
        if (state != null) {
            filter = state.getString("filter", "ALL");
            searchQuery = state.getString("query", "");
            collectionFilterCategoryId = state.getString("category");
            collectionFilterGroup = state.getString("group");
            collectionFilterColor = state.getString("color");
            expandedImportedSetId = state.getString("expanded_set");
            expandedThemeId = state.getString("expanded_theme");
            // The saved offset defaults to 0 here, unlike the field's initial -1.
            restoreScrollY = state.getInt("scroll", 0);
            // Passing the saved section through normalizeSection keeps an unknown value from
            // reaching the dispatch below.
            section = normalizeSection(state.getString("section", SECTION_HOME));
            notesFilter = state.getString("notes_filter", "ALL");
            highlightColorFilter = state.getString("highlight_color", "ALL");
            referenceFilter = state.getString("reference_filter", "ALL");
            collectionFiltersVisible = state.getBoolean("theme_filters_visible", false);
            notesNewestFirst = state.getBoolean("notes_newest_first", true);
            highlightsNewestFirst = state.getBoolean("highlights_newest_first", true);
            crossReferencesNewestFirst = state.getBoolean("references_newest_first", true);
        }
        if (state != null) {
            themeDetailId = state.getString("detail_theme");
            themeGroupDetail = state.getString("detail_group");
            themeReturnState = state.getBundle("theme_return");
        }
        // A requested section is applied after the saved state, so it wins, and it drops any theme
        // detail and return target. Entering THEMES this way also clears the category filter and
        // the expanded theme.
        String requestedSection = act.consumeCarnetSection();
        if (requestedSection != null) {
            section = normalizeSection(requestedSection);
            themeDetailId = null;
            themeGroupDetail = null;
            themeReturnState = null;
            if (SECTION_THEMES.equals(section)) {
                collectionFilterCategoryId = null;
                expandedThemeId = null;
            }
        }
        // The grouping preference is read on every build rather than taken from the page Bundle.
        collectionGrouping = act.getSharedPreferences("bible_carnet",
                android.content.Context.MODE_PRIVATE).getString("theme_grouping", "NONE");
        // A pending theme id overrides both earlier sources. It opens that theme's detail page
        // with the query and the group and color filters cleared and scroll at 0. It also builds a
        // minimal return Bundle so going back reaches THEMES with the BOOKMARKS filter.
        String carnetCategory = act.consumeCarnetThemeId();
        if (carnetCategory != null) {
            section = SECTION_THEMES;
            filter = "BOOKMARKS";
            searchQuery = "";
            collectionFilterGroup = null;
            collectionFilterColor = null;
            restoreScrollY = 0;
            collectionFilterCategoryId = carnetCategory;
            themeDetailId = carnetCategory;
            themeReturnState = new Bundle();
            themeReturnState.putString("section", SECTION_THEMES);
            themeReturnState.putString("filter", "BOOKMARKS");
        }
        // HOME, reading resources and statistics return before filter is recomputed, so they keep
        // whatever filter was restored.
        if (SECTION_HOME.equals(section)) return createCarnetMenu();
        if (MENU_PLANS.equals(section) || MENU_DEVOTIONALS.equals(section)) {
            return createReadingResourcesPage();
        }
        if (SECTION_STATISTICS.equals(section)) return createStatisticsPage();
        filter = filterForSection(section);
        // A theme page needs either a theme id or a group name; with neither, THEMES falls through
        // to the generic collection page.
        if (SECTION_THEMES.equals(section) && (themeDetailId != null || themeGroupDetail != null)) {
            return createThemePage();
        }
        if (SECTION_CROSS_REFERENCES.equals(section)) return createCrossReferencesPage();
        return createCollectionSectionPage();
    }

    /**
     * Builds either one theme's page, when themeDetailId is set, or a group's page, when only
     * themeGroupDetail is set; the back action always goes through returnThemeParent.
     */
    private View createThemePage() {
        LinearLayout page = BibleUi.column(activity);
        BibleUi.pad(activity, page);
        String title = themeDetailId == null ? AppText.get(R.string.ui_themes_du_groupe_a20aeee)
                : AppText.get(R.string.ui_theme_f366ea6);
        // The back hint follows the same check as the first branch of returnThemeParent, so it
        // names the reader whenever back will return there.
        String summary = AppText.get(activity.hasThemeReaderReturn()
                ? R.string.ui_retour_a_la_bible_5038acb : R.string.ui_retour_aux_themes_7e6a345);
        // An action icon and label are passed only for a single theme; on a group page both are
        // null.
        themePageHeader = carnetPageHeader(title, summary, this::returnThemeParent,
                themeDetailId == null ? null : "more",
                themeDetailId == null ? null : AppText.get(R.string.ui_gerer_le_theme_f169308),
                this::showCurrentThemeActions);
        if (themeDetailId != null) {
            // This relies on the header being a FrameLayout whose third child is the action
            // button; the button is tagged and left disabled by this method.
            FrameLayout frame = (FrameLayout) themePageHeader;
            themeActionsButton = frame.getChildAt(2);
            themeActionsButton.setTag("theme-actions");
            themeActionsButton.setEnabled(false);
        }
        page.addView(themePageHeader);
        if (themeGroupDetail != null) {
            // A blank or whitespace-only group name such as "  " is shown under the no-group label
            // instead of as an empty title.
            String groupName = themeGroupDetail.trim().isEmpty()
                    ? AppText.get(R.string.ui_sans_groupe_317b40f) : themeGroupDetail;
            page.addView(carnetHero(groupName, AppText.get(R.string.ui_les_themes_et_passages_de_ce_groupe_9e043a0)));
        }
        list = BibleUi.column(activity);
        page.addView(list);
        carnetScroll = BibleUi.scroll(activity, page);
        LinearLayout shell = BibleUi.column(activity);
        shell.setBackground(BibleUi.pageBackground(activity));
        // The header stays fixed above the scrolling content.
        page.removeView(themePageHeader);
        shell.addView(themePageHeader);
        // Height 0 with weight 1 lets the scroll view take all the height left below the header.
        shell.addView(carnetScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // loadEntries runs only after list and carnetScroll are assigned for this page.
        loadEntries("");
        return centeredFillContent(shell, 1040);
    }

    /**
     * Searches a freshly built card list for the current theme id; if no card matches, no actions
     * are shown.
     */
    private void showCurrentThemeActions() {
        for (ThemeCard card : buildThemeCards()) {
            if (card.id.equals(themeDetailId)) {
                showThemeActions(card);
                return;
            }
        }
    }

    private void openThemePage(String categoryId) {
        openThemeDestination(categoryId, null);
    }

    /**
     * When the current page is a theme detail whose saved return target is a group page for the
     * same group, compared through ThemeCatalogPolicy.groupKey, the saved page is reopened. This
     * avoids stacking a second copy of that group page.
     */
    private void openThemeGroup(String groupName) {
        if (themeDetailId != null && themeReturnState != null
                && themeReturnState.getString("detail_group") != null
                && ThemeCatalogPolicy.groupKey(groupName).equals(
                ThemeCatalogPolicy.groupKey(themeReturnState.getString("detail_group")))) {
            activity.openCarnetPage(themeReturnState);
            return;
        }
        openThemeDestination(null, groupName);
    }

    private void openThemeDestination(String categoryId, String groupName) {
        // The current screen is snapshotted first, and the target page starts as a copy of it, so
        // both share every value not overridden below.
        Bundle returnState = saveUiState();
        Bundle page = new Bundle(returnState);
        // The snapshot nested here is what returnThemeParent reopens on back.
        page.putBundle("theme_return", returnState);
        page.putString("detail_theme", categoryId);
        page.putString("detail_group", groupName);
        page.putString("section", SECTION_THEMES);
        // The query, scroll and the category, group and color filters are reset so the destination
        // opens unfiltered at the top.
        page.putString("query", "");
        page.putInt("scroll", 0);
        page.remove("category");
        page.remove("group");
        page.remove("color");
        activity.openCarnetPage(page);
    }

    /**
     * Back follows a fixed order: a pending return to the reader wins, then the stored return
     * Bundle, and only without either does it open the THEMES section.
     */
    private void returnThemeParent() {
        if (activity.returnFromThemeToReader()) return;
        if (themeReturnState != null) {
            activity.openCarnetPage(themeReturnState);
            return;
        }
        activity.openCarnetSection(SECTION_THEMES);
    }

    /**
     * Shared builder for the notes, highlights and themes sections. Which extras appear depends on
     * section. The header and, for notes, the new-note bar sit outside carnetScroll, so only the
     * middle content scrolls.
     */
    private View createCollectionSectionPage() {
        LinearLayout page = BibleUi.column(activity);
        page.setBackground(BibleUi.pageBackground(activity));
        LinearLayout content = BibleUi.column(activity);
        BibleUi.pad(activity, content);
        FrameLayout searchFrame = new FrameLayout(activity);
        searchFrame.setMinimumHeight(BibleUi.dp(activity, 52));
        searchFrame.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 26));
        BibleIconView search = new BibleIconView(activity, "search",
                BibleUi.textColor(activity, 0xff111111));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(BibleUi.dp(activity, 22),
                BibleUi.dp(activity, 22));
        iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        iconParams.leftMargin = BibleUi.dp(activity, 16);
        searchFrame.addView(search, iconParams);
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setHint(searchHint());
        field.setTextSize(14);
        field.setTypeface(BibleUi.sans(activity, 400));
        field.setTextColor(BibleUi.textColor(activity, 0xff111111));
        field.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
        field.setBackgroundColor(Color.TRANSPARENT);
        // The 48dp start padding keeps typed text clear of the icon, which ends 16 + 22 = 38dp
        // from the start edge.
        field.setPadding(BibleUi.dp(activity, 48), 0, BibleUi.dp(activity, 14), 0);
        field.setMinHeight(BibleUi.dp(activity, 52));
        searchFrame.addView(field, new FrameLayout.LayoutParams(-1, BibleUi.dp(activity, 52)));
        Runnable focusSearch = () -> {
            field.requestFocus();
            InputMethodManager input = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (input != null) input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        };
        String tool = "tune";
        // Any section other than THEMES and NOTES gets the highlights sort label.
        String filterLabel = SECTION_THEMES.equals(section) ? AppText.get(R.string.ui_organiser_les_themes_d39d1e4)
                : SECTION_NOTES.equals(section) ? AppText.get(R.string.ui_trier_mes_notes_a57b388)
                : AppText.get(R.string.ui_trier_mes_surlignages_60d793f);
        // section is read when the action runs, not when the lambda is created.
        Runnable filterAction = () -> {
            if (SECTION_THEMES.equals(section)) {
                showThemeOrganizer();
                return;
            }
            showSectionSortOptions();
        };
        page.addView(carnetPageHeader(sectionHero(), AppText.get(R.string.ui_retour_au_carnet_8cf8ea9),
                this::handleBack, tool, filterLabel, filterAction));
        content.addView(carnetHero(sectionHero(), sectionSubtitle()));
        // Only the notes page shows shortcut cards to highlights and cross references, each
        // spanning one column.
        if (SECTION_NOTES.equals(section)) {
            AdaptiveCardGrid related = new AdaptiveCardGrid(activity, 160, 2);
            related.addCard(menuItem(SECTION_HIGHLIGHTS, AppText.get(R.string.ui_mes_surlignages_787348f),
                    AppText.get(R.string.ui_les_passages_marques_dans_la_bible_c04b611), "star", 0xffffdfd2), 1);
            related.addCard(menuItem(SECTION_CROSS_REFERENCES, AppText.get(R.string.ui_references_croisees_1845859),
                    AppText.get(R.string.ui_les_liens_entre_vos_passages_c9726e6), "link", 0xffe7e4ff), 1);
            content.addView(related);
        }
        LinearLayout.LayoutParams searchParameters = new LinearLayout.LayoutParams(-1, -2);
        searchParameters.topMargin = BibleUi.dp(activity, 1);
        content.addView(searchFrame, searchParameters);
        SearchHistoryUi.bind(activity, content, field, "carnet", () -> activity.isCurrent(generation));
        searchQuery = field.getText().toString();
        // The chip row exists only for notes and highlights; otherwise the field is nulled so a
        // row from an earlier build is not kept.
        if (SECTION_NOTES.equals(section) || SECTION_HIGHLIGHTS.equals(section)) {
            filtersView = BibleUi.row(activity);
            HorizontalScrollView scroller = new HorizontalScrollView(activity);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.setClipToPadding(false);
            scroller.addView(filtersView, new FrameLayout.LayoutParams(-2, -2));
            LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(-1, -2);
            filterParams.topMargin = BibleUi.dp(activity, 10);
            content.addView(scroller, filterParams);
        } else {
            filtersView = null;
        }
        // The themes page gets its own horizontal filter row, filled immediately by
        // refreshCollectionFilters.
        if (SECTION_THEMES.equals(section)) {
            collectionFilterScroller = new HorizontalScrollView(activity);
            collectionFilterScroller.setHorizontalScrollBarEnabled(false);
            collectionFilterScroller.setClipToPadding(false);
            collectionFiltersView = BibleUi.row(activity);
            collectionFilterScroller.addView(collectionFiltersView, new FrameLayout.LayoutParams(-2, -2));
            LinearLayout.LayoutParams collectionParams = new LinearLayout.LayoutParams(-1, -2);
            collectionParams.topMargin = BibleUi.dp(activity, 8);
            content.addView(collectionFilterScroller, collectionParams);
            refreshCollectionFilters();
        } else {
            collectionFilterScroller = null;
            collectionFiltersView = null;
        }
        if (!SECTION_THEMES.equals(section)) {
            LinearLayout titleRow = BibleUi.row(activity);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = BibleUi.text(activity, sectionResultsTitle(), 17, 0xff111111);
            title.setTypeface(BibleUi.sans(activity, 600));
            titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams titleParameters = new LinearLayout.LayoutParams(-1, -2);
            // The title sits 12dp below the chip row on notes and highlights and 18dp below the
            // search field elsewhere.
            titleParameters.topMargin = BibleUi.dp(activity, SECTION_NOTES.equals(section)
                    || SECTION_HIGHLIGHTS.equals(section) ? 12 : 18);
            titleParameters.bottomMargin = BibleUi.dp(activity, 5);
            content.addView(titleRow, titleParameters);
        }
        list = BibleUi.column(activity);
        content.addView(list);
        carnetScroll = BibleUi.scroll(activity, content);
        page.addView(carnetScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The new-note bar is added after the scroll view, outside it, so it stays pinned at the
        // bottom.
        if (SECTION_NOTES.equals(section)) {
            LinearLayout actionArea = BibleUi.column(activity);
            actionArea.setPadding(BibleUi.dp(activity, 16), BibleUi.dp(activity, 7),
                    BibleUi.dp(activity, 16), BibleUi.dp(activity, 9));
            actionArea.setBackgroundColor(Color.TRANSPARENT);
            actionArea.addView(createNewNoteButton(), new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 50)));
            page.addView(actionArea, new LinearLayout.LayoutParams(-1, -2));
        }
        // The text is set before the watcher is attached, so filling in the field does not trigger
        // render or reset restoreScrollY.
        field.setText(searchQuery);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Any edit drops the saved scroll offset before rendering with the new query.
                restoreScrollY = -1;
                searchQuery = text.toString();
                render(searchQuery);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        // Filter chips are refreshed before loadEntries starts.
        refreshFilters();
        loadEntries("");
        View result = centeredFillContent(page, 1040);
        // The entry animation runs on page itself while the centered wrapper is what gets
        // returned.
        BibleUi.enter(page);
        return result;
    }

    /**
     * Title block with artwork pinned to the top end; the 52dp end padding on the text stops it
     * from running fully under the 132dp-wide artwork.
     */
    private View carnetHero(String title, String summary) {
        FrameLayout hero = new FrameLayout(activity);
        hero.setMinimumHeight(BibleUi.dp(activity, 111));
        BibleArtworkView artwork = new BibleArtworkView(activity, 6);
        artwork.setAlpha(0.9f);
        hero.addView(artwork, new FrameLayout.LayoutParams(BibleUi.dp(activity, 132), BibleUi.dp(activity, 112),
                Gravity.END | Gravity.TOP));
        LinearLayout textColumn = BibleUi.column(activity);
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        textColumn.setPadding(0, BibleUi.dp(activity, 7), BibleUi.dp(activity, 52), BibleUi.dp(activity, 4));
        TextView titleView = BibleUi.text(activity, title, 31, 0xff111111);
        titleView.setTypeface(BibleUi.serif(activity, 600));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setIncludeFontPadding(false);
        textColumn.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        // Each call replaces the sectionSummary field, so it refers to the summary of the most
        // recently built hero.
        sectionSummary = BibleUi.text(activity, summary, 14, 0xff70758d);
        sectionSummary.setGravity(Gravity.TOP);
        sectionSummary.setPadding(0, BibleUi.dp(activity, 5), 0, 0);
        // Long summaries are cut to two lines with an ellipsis, and the title to one, so the block
        // keeps its height.
        sectionSummary.setMaxLines(2);
        sectionSummary.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(sectionSummary, new LinearLayout.LayoutParams(-1, -2));
        hero.addView(textColumn, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_VERTICAL));
        return hero;
    }

    /**
     * Both gradient stops use the same accent color, so the fill is solid. A 28dp radius is more
     * than half the 50dp height the caller sets, which fully rounds both ends.
     */
    private View createNewNoteButton() {
        LinearLayout button = BibleUi.row(activity);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{BibleUi.accentStrong(activity), BibleUi.accentStrong(activity)});
        fill.setCornerRadius(BibleUi.dp(activity, 28));
        button.setBackground(BibleUi.ripple(activity, fill, 0x33FFFFFF));
        button.setElevation(BibleUi.dp(activity, 1));
        FrameLayout plus = new FrameLayout(activity);
        plus.setBackground(BibleUi.rounded(activity, 0x337f6aff, 18));
        plus.addView(new BibleIconView(activity, "plus", 0xffffffff),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 21), BibleUi.dp(activity, 21), Gravity.CENTER));
        button.addView(plus, new LinearLayout.LayoutParams(BibleUi.dp(activity, 30), BibleUi.dp(activity, 30)));
        TextView label = BibleUi.text(activity, AppText.get(R.string.ui_nouvelle_note_47327c4), 15, 0xffffffff);
        label.setTypeface(BibleUi.sans(activity, 500));
        label.setPadding(BibleUi.dp(activity, 8), 0, 0, 0);
        button.addView(label);
        button.setContentDescription(AppText.get(R.string.ui_creer_une_nouvelle_note_2314b20));
        // Tapping opens the note editor through activity.editNote with all three arguments null.
        button.setOnClickListener(view -> activity.editNote(null, null, null));
        BibleUi.pressAnimation(button);
        return button;
    }

}
