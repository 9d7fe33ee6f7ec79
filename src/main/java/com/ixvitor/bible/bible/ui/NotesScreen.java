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

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.RevisionConflictException;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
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
    /**
     * The view fields may be null; every method that touches filtersView, collectionFiltersView,
     * collectionFilterScroller, sectionSummary or carnetScroll checks first and skips that work
     * when a view is missing.
     */
    private BibleActivity activity;
    private BibleReadingMap bibleReadingMap;
    private ScrollView carnetScroll;
    /**
     * The bookmark collection narrowing is a category id, a group name (or the "__ungrouped__"
     * marker) or a normalized "#RRGGBB" color; the chip handlers clear whichever of these the new
     * choice does not use.
     */
    private String collectionFilterCategoryId;
    /**
     * Null means no filter. This filter is ignored whenever collectionFilterGroup is set, because
     * matchesCollectionFilter checks the group first.
     */
    private String collectionFilterColor;
    private String collectionFilterGroup;
    private HorizontalScrollView collectionFilterScroller;
    private LinearLayout collectionFiltersView;
    private boolean collectionFiltersVisible;
    /**
     * Reset at the start of each cross-reference render so that the relation filter rail is
     * inserted exactly once per render, right after the first group's card, or after the loop
     * when no group is drawn.
     */
    private boolean crossReferenceFiltersAdded;
    private LinearLayout crossReferenceFiltersView;
  /**
   * Set true before the fields are filled and cleared only in the success path of the background
   * load. If the load fails or the note is gone, it stays true and the editor stays disabled.
   */
  private boolean editorLoading;
    private Button editorSaveButton;
  /**
   * While true, both text watchers skip persisting, so text changes made during a save write no
   * draft or metadata.
   */
  private boolean editorSaving;
  /**
   * Built by createEditor. It turns on the inputs and buttons that were created disabled, and runs
   * once the load callback has populated the fields.
   */
  private Runnable enableEditor;
    /**
     * Id of the one bookmark collection currently shown expanded. Null means every collection is
     * collapsed, and because it holds a single id, expanding one collection collapses the others.
     */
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

    /**
     * Set from the header toggle and saved under "display_grid" in the "bible_carnet" preferences;
     * it decides card layout, padding and which texts show.
     */
    private boolean gridLayout;
    /**
     * Grid that grid-mode cards are added to; null means the next grid card creates a new grid at
     * the end of list.
     */
    private AdaptiveCardGrid gridRow;
    private FrameLayout highlightsHolder;
    private LinearLayout list;
    private LinearLayout menuContent;
    private AdaptiveCardGrid menuGrid;
    private View menuHeading;
    private View menuIntro;
  /**
   * Holds the theme input of the most recently built editor.
   */
  private EditText noteThemeField;
    private TextView sectionSummary;

    /**
     * Gives access to background execution, the profile store, the module catalog, chapter loading
     * and personal notes.
     */
    private BibleServices services;

    /**
     * Set while a theme share is being prepared, so a second tap is ignored. It is cleared in both
     * the success and the failure callback of shareTheme.
     */
    private boolean sharingTheme;
    /**
     * Incremented on each statistics load; only the newest load may update the views.
     */
    private int statisticsLoadToken;
    private HomeReadingStatsPreferences statisticsPreferences;
    private View themeActionsButton;
    /**
     * When non-null, renderThemeCards skips the list and shows only the theme whose id matches.
     */
    private String themeDetailId;

    /**
     * When non-null, only themes whose normalised group key equals this one's are listed, as a
     * plain grid with no sections.
     */
    private String themeGroupDetail;
    private View themePageHeader;
    /**
     * Raised on every preview load. Callbacks compare it with the value they captured, so only the
     * newest load may write into views.
     */
    private long themePreviewGeneration;
    private Bundle themeReturnState;
    /**
     * Entry type filter; for the collection sections create() overwrites the restored value with
     * filterForSection(section).
     */
    private String filter = "ALL";
    /**
     * Passed to ThemeCatalogPolicy.visibleCollection to decide which bookmark collections are
     * shown and counted at all.
     */
    private List<ModuleDescriptor> installedModules = new ArrayList<>();
    /**
     * Handled values are "NONE", "GROUP" and "COLOR". Any other value takes the default layout,
     * still with subheaders, because it is not "NONE".
     */
    private String collectionGrouping = "NONE";

    /**
     * Shared by every section: each render call passes it, and showCrossReferenceSearch is the
     * only method here that changes it.
     */
    private String searchQuery = "";
    /**
     * The categories and importedItems lists are replaced as a whole by manageCategories rather
     * than changed in place.
     */
    private List<Note> notes = new ArrayList<>();
    /**
     * Loaded annotations; buildHighlightsSummary scans these for highlight colors.
     */
    private List<VerseAnnotation> annotations = new ArrayList<>();
    private List<PersonalCrossReference> personalCrossReferences = new ArrayList<>();
    /**
     * Loaded categories, searched by id when a non-imported theme is restyled.
     */
    private List<BookmarkCategory> categories = new ArrayList<>();
    /**
     * Keyed by note id and filled only in loadEntries; a note without a range has no entry, so
     * lookups can return null, and safe() absorbs that during searching.
     */
    private Map<String, String> noteReferences = new HashMap<>();

    /**
     * Reference label per annotation id, used both for search text and for the verse rows.
     */
    private Map<String, String> annotationReferences = new HashMap<>();
    private Map<String, String> categoryNames = new HashMap<>();

    /**
     * Label per personal cross-reference id, stored as "source → target".
     */
    private Map<String, String> personalReferenceLabels = new HashMap<>();
    /**
     * Raw imported records, each read through "kind", "id", "payload" and "updatedAt". They are
     * never pre-filtered, so every view of them goes through itemsOfKind.
     */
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
    private String section = SECTION_HOME;
    private String notesFilter = "ALL";
    private String highlightColorFilter = "ALL";
    private String referenceFilter = "ALL";
    /**
     * The three sort flags default to newest first, both here and when absent from a saved Bundle.
     */
    private boolean notesNewestFirst = true;
    private boolean highlightsNewestFirst = true;
    private boolean crossReferencesNewestFirst = true;
    /**
     * Menu labels whose text refreshMenuCounts updates; on a load error every one of them is set
     * to the unavailable text instead.
     */
    private final Map<String, TextView> menuCounts = new HashMap<>();

    /**
     * Maps book numbers to display names for importedReference. When a book number has no entry, a
     * generic label followed by the number is used instead.
     */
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
        if (searchQuery.isEmpty()) searchQuery = field.getText().toString();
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
                () -> activity.openCarnetSection(SECTION_NOTES), "tune",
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

    private View createReadingResourcesPage() {
        // Any section other than "PLANS" gets the devotionals heading and card, including
        // "DEVOTIONALS" itself.
        boolean plans = MENU_PLANS.equals(section);
        String heading = AppText.get(plans
                ? R.string.ui_plans_de_lecture_e9b6dfe
                : R.string.ui_devotionnels_d567249);
        LinearLayout root = BibleUi.column(activity);
        root.setBackground(BibleUi.pageBackground(activity));
        // The header goes on root, outside the scroll view, so it stays fixed while the card
        // scrolls.
        root.addView(BibleUi.pageHeader(activity, heading,
                AppText.get(R.string.ui_retour_au_carnet_8cf8ea9), () -> activity.openCarnetSection(SECTION_HOME),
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
                AppText.get(R.string.ui_retour_e5befb1), activity::navigateBack, "download",
                AppText.get(R.string.ui_importer_5715fc0), activity::openNotesPicker));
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

        menuGrid.addCard(menuItem(MENU_MEMORIZATION,
                AppText.get(R.string.ui_memoriser_la_parole_8eaaac2),
                AppText.get(R.string.ui_des_jeux_pour_garder_vos_versets_en_memoire_6b4bd64),
                "study", 0xFFE4DDFF), 1);
        menuGrid.addCard(menuItem(SECTION_NOTES,
                AppText.get(R.string.ui_mes_notes_fae8ec6),
                AppText.get(R.string.ui_vos_reflexions_personnelles_d0b3557),
                "note", 0xFFE4DDFF), 1);
        menuGrid.addCard(menuItem(SECTION_THEMES,
                AppText.get(R.string.ui_explorer_les_themes_2013ec5),
                AppText.get(R.string.ui_les_passages_classes_par_theme_7b81c8e),
                "book", 0xFFCCF3F2), 1);
        menuGrid.addCard(menuItem(MENU_PLANS,
                AppText.get(R.string.ui_plans_de_lecture_e9b6dfe),
                AppText.get(R.string.carnet_plans_hint), "book", 0xFFCCF3F2), 1);
        menuGrid.addCard(menuItem(MENU_DEVOTIONALS,
                AppText.get(R.string.ui_devotionnels_d567249),
                AppText.get(R.string.carnet_devotionals_hint), "study", 0xFFFFDFD2), 1);
        menuGrid.addCard(menuItem(SECTION_STATISTICS,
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

    private View createStatisticsPage() {
        LinearLayout root = BibleUi.column(activity);
        root.setBackground(BibleUi.pageBackground(activity));
        root.addView(BibleUi.pageHeader(activity,
                AppText.get(R.string.ui_statistiques_fdce305),
                AppText.get(R.string.ui_retour_au_carnet_8cf8ea9),
                () -> activity.openCarnetSection(SECTION_HOME), null, null, null));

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
                AppText.get(SECTION_STATISTICS.equals(section)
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
            if (MENU_MEMORIZATION.equals(section)) {
                activity.openMemorization(null);
            } else {
                activity.openCarnetSection(section);
            }
        });
        BibleUi.pressAnimation(row);
        // The label is registered before the PLANS and DEVOTIONALS removal below, so those cards
        // keep a map entry while showing no count.
        menuCounts.put(section, count);
        if (MENU_PLANS.equals(section) || MENU_DEVOTIONALS.equals(section)) {
            text.removeView(count);
        }
        if (MENU_MEMORIZATION.equals(section)) {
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
        TextView notes = menuCounts.get(SECTION_NOTES);
        if (notes != null) {
            // Local notes plus imported "NOTE" entries; the singular string is used only for
            // exactly 1, so 0 uses the plural.
            int noteEntryCount = this.notes.size() + importedCount("NOTE");
            notes.setText(noteEntryCount + AppText.get(noteEntryCount == 1
                    ? R.string.ui_note_b0893d0 : R.string.ui_notes_90ee538));
        }
        TextView themes = menuCounts.get(SECTION_THEMES);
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
        TextView highlights = menuCounts.get(SECTION_HIGHLIGHTS);
        if (highlights != null) {
            int count = filterCount("HIGHLIGHTS");
            highlights.setText(count + AppText.get(count == 1
                    ? R.string.ui_passage_marque_62df05a : R.string.ui_passages_marques_e2b7563));
        }
        TextView links = menuCounts.get(SECTION_CROSS_REFERENCES);
        if (links != null) {
            int count = personalCrossReferences.size();
            links.setText(count + AppText.get(count == 1
                    ? R.string.ui_lien_personnel_d7f7f5f : R.string.ui_liens_personnels_94a71ca));
        }
        TextView statistics = menuCounts.get(SECTION_STATISTICS);
        if (statistics != null) {
            statistics.setText(AppText.get(R.string.ui_10_indicateurs_de_lecture_8abb345));
        }
    }

    /**
     * Maps a section key to an entry filter; THEMES uses "BOOKMARKS", and any unknown key or null
     * falls back to "NOTES".
     */
    private String filterForSection(String section) {
        if (SECTION_THEMES.equals(section)) return "BOOKMARKS";
        if (SECTION_HIGHLIGHTS.equals(section)) return "HIGHLIGHTS";
        if (SECTION_CROSS_REFERENCES.equals(section)) return "CROSS_REFERENCES";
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
        if (SECTION_THEMES.equals(section)) return AppText.get(R.string.ui_decouvrez_les_grands_themes_de_la_vie_et_les_passages_que__bd43fd5);
        if (SECTION_HIGHLIGHTS.equals(section)) return AppText.get(R.string.ui_chargement_de_vos_passages_marques_1f3c1cf);
        if (SECTION_CROSS_REFERENCES.equals(section)) return AppText.get(R.string.ui_chargement_de_vos_liens_entre_passages_7ba52b0);
        return AppText.get(R.string.ui_chargement_de_vos_notes_1a736d4);
    }

    /**
     * Results heading per section, falling back to the notes heading for any other key.
     */
    private String sectionResultsTitle() {
        if (SECTION_THEMES.equals(section)) return AppText.get(R.string.ui_themes_populaires_3cdeaf7);
        if (SECTION_HIGHLIGHTS.equals(section)) return AppText.get(R.string.ui_recemment_ajoutes_b67b028);
        if (SECTION_CROSS_REFERENCES.equals(section)) return AppText.get(R.string.ui_passages_en_lien_5a8632e);
        return AppText.get(R.string.ui_recemment_modifiees_e3bcece);
    }

    /**
     * Search field hint per section, again defaulting to the notes hint.
     */
    private String searchHint() {
        if (SECTION_THEMES.equals(section)) return AppText.get(R.string.ui_un_theme_un_mot_d18fcdd);
        if (SECTION_HIGHLIGHTS.equals(section)) return AppText.get(R.string.ui_rechercher_dans_mes_surlignages_48e6e65);
        if (SECTION_CROSS_REFERENCES.equals(section)) return AppText.get(R.string.ui_rechercher_une_reference_def5a75);
        return AppText.get(R.string.ui_rechercher_dans_mes_notes_d598129);
    }


    /**
     * One entry of the collection color chip row, keyed by normalized color. Each card with the
     * same key replaces the entry, so the last card supplies color and label while count keeps
     * accumulating.
     */
    private static final class ColorFilter {
        final String color;
        final String label;
        final int count;

        ColorFilter(String color, String label, int count) {
            this.color = color;
            this.label = label;
            this.count = count;
        }
    }

    /**
     * The THEMES section has no count line, so it is left untouched. Any other section that is not
     * NOTES or HIGHLIGHTS falls into the last branch. The singular string is used only when count
     * is exactly 1, so 0 takes the plural form.
     */
    private void refreshSectionSummary(int count) {
        if (sectionSummary == null || SECTION_THEMES.equals(section)) {
            return;
        }
        if (SECTION_NOTES.equals(section)) {
            sectionSummary.setText(count + AppText.get(count == 1 ? R.string.ui_note_b0893d0 : R.string.ui_notes_90ee538));
        } else if (SECTION_HIGHLIGHTS.equals(section)) {
            sectionSummary.setText(count + AppText.get(count == 1 ? R.string.ui_passage_697a0bf : R.string.ui_passages_68a1bd5));
        } else {
            sectionSummary.setText(count + AppText.get(count == 1 ? R.string.ui_reference_personnelle_fcf1d6d : R.string.ui_references_personnelles_a8b8f91));
        }
    }

    /**
     * NOTES and any unmatched section, HOME included, share the final heading.
     */
    private String sectionHero() {
        if (SECTION_THEMES.equals(section)) {
            return AppText.get(R.string.ui_explorer_les_themes_2013ec5);
        }
        if (SECTION_HIGHLIGHTS.equals(section)) {
            return AppText.get(R.string.ui_mes_surlignages_787348f);
        }
        if (SECTION_CROSS_REFERENCES.equals(section)) {
            return AppText.get(R.string.ui_references_croisees_1845859);
        }
        return AppText.get(R.string.ui_mes_notes_fae8ec6);
    }

    /**
     * Returns true when the press was consumed, and false at HOME so the caller can apply default
     * back handling. The order matters: returning to the reader wins, then leaving a theme or
     * group detail, and only then section navigation. HIGHLIGHTS and CROSS_REFERENCES step back to
     * NOTES, while NOTES, THEMES and other sections go to HOME.
     */
    public boolean handleBack() {
        if (activity.returnFromThemeToReader()) {
            return true;
        }
        if (themeDetailId != null || themeGroupDetail != null) {
            returnThemeParent();
            return true;
        }
        if (!SECTION_HOME.equals(section)) {
            activity.openCarnetSection(SECTION_HIGHLIGHTS.equals(section) || SECTION_CROSS_REFERENCES.equals(section)
                    ? SECTION_NOTES : SECTION_HOME);
            return true;
        }
        return false;
    }

    /**
     * Stores every filter, sort and expansion field under fixed keys so a later restore can
     * rebuild the same view. collectionGrouping is not included because showThemeOrganizer
     * persists it in shared preferences.
     */
    public Bundle saveUiState() {
        Bundle state = new Bundle();
        state.putString("section", section);
        state.putString("filter", filter);
        state.putString("query", searchQuery);
        state.putString("notes_filter", notesFilter);
        state.putString("highlight_color", highlightColorFilter);
        state.putString("reference_filter", referenceFilter);
        state.putBoolean("theme_filters_visible", collectionFiltersVisible);
        state.putBoolean("notes_newest_first", notesNewestFirst);
        state.putBoolean("highlights_newest_first", highlightsNewestFirst);
        state.putBoolean("references_newest_first", crossReferencesNewestFirst);
        state.putString("category", collectionFilterCategoryId);
        state.putString("group", collectionFilterGroup);
        state.putString("color", collectionFilterColor);
        state.putString("expanded_set", expandedImportedSetId);
        state.putString("expanded_theme", expandedThemeId);
        state.putString("detail_theme", themeDetailId);
        state.putString("detail_group", themeGroupDetail);
        // The nested bundle is written only when present, so a restore has to tolerate its
        // absence.
        if (themeReturnState != null) {
            state.putBundle("theme_return", themeReturnState);
        }
        // Without a scroll view the stored offset is 0, which restores to the top.
        state.putInt("scroll", carnetScroll == null ? 0 : carnetScroll.getScrollY());
        return state;
    }

    /**
     * The label is the title followed by two spaces and the live count from filterCount. Tapping a
     * chip clears the category, group and color narrowing, except when BOOKMARKS is tapped while
     * already on BOOKMARKS. It then stores the code, rebuilds both chip rows and re-renders.
     */
    private void addFilter(LinearLayout row, String code, String title) {
        String label = title + "  " + filterCount(code);
        TextView chip = BibleUi.chip(activity, label, code.equals(filter), () -> {
            if ("BOOKMARKS".equals(code) && !"BOOKMARKS".equals(filter)) {
                collectionFilterCategoryId = null;
                collectionFilterGroup = null;
                collectionFilterColor = null;
            } else if (!"BOOKMARKS".equals(code)) {
                collectionFilterCategoryId = null;
                collectionFilterGroup = null;
                collectionFilterColor = null;
            }
            filter = code;
            refreshFilters();
            render(searchQuery);
        });
        chip.setMinHeight(BibleUi.dp(activity, 48));
        // Only unselected chips get a per-code background and text color. The selected chip keeps
        // the styling BibleUi.chip gives it.
        if (!code.equals(filter)) {
            int background;
            if ("NOTES".equals(code)) background = 0xFFE4DDFF;
            else if ("BOOKMARKS".equals(code)) background = 0xFFCCF3F2;
            else if ("HIGHLIGHTS".equals(code)) background = 0xFFFFDFD2;
            else if ("CROSS_REFERENCES".equals(code)) background = 0xFFE4DDFF;
            else background = 0xFFF0F1F8;
            chip.setBackground(BibleUi.rounded(activity, background, 24));
            chip.setTextColor(BibleUi.textColor(activity,
                    "BOOKMARKS".equals(code) ? 0xFF087D7D : 0xFF493BD5));
        }
        // The tag carries the chip's filter code so the view itself identifies which filter it
        // stands for.
        chip.setTag(code);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 8);
        row.addView(chip, params);
    }

    /**
     * NOTES counts local notes plus imported NOTE items, and CROSS_REFERENCES counts the personal
     * list. BOOKMARKS returns early, from theme cards only: the selected category's card count,
     * else the sum over cards that pass the group or color filter, else all cards. HIGHLIGHTS
     * counts visual-style annotations plus imported WORD_ANNOTATION items.
     */
    private int filterCount(String code) {
        if ("NOTES".equals(code)) {
            return notes.size() + importedCount("NOTE");
        }
        if ("CROSS_REFERENCES".equals(code)) {
            return personalCrossReferences.size();
        }
        if ("BOOKMARKS".equals(code)) {
            if (collectionFilterCategoryId != null) return collectionCount(collectionFilterCategoryId);
            if (collectionFilterGroup != null || collectionFilterColor != null) {
                int total = 0;
                for (ThemeCard card : buildThemeCards()) if (matchesCollectionFilter(card)) total += card.count();
                return total;
            }
            return collectionCount(null);
        }
        int count = 0;
        for (VerseAnnotation a : annotations) {
            if (("BOOKMARKS".equals(code) && a.getType() == VerseAnnotation.Type.BOOKMARK)
                    || ("HIGHLIGHTS".equals(code) && VerseAnnotation.isVisualStyle(a.getType()))
                    || ("ALL".equals(code) && a.getType() == VerseAnnotation.Type.BOOKMARK)) {
                count++;
            }
        }
        if ("HIGHLIGHTS".equals(code)) count += importedCount("WORD_ANNOTATION");
        // ALL adds the bookmarkCount stored in each imported BOOKMARK_SET payload, treating a
        // missing payload or field as 0. Example: 2 bookmark annotations, one set with
        // bookmarkCount 5, 3 notes, 1 imported note and 4 cross references gives 2+5+3+1+4 = 15.
        if ("ALL".equals(code)) {
            for (JSONObject selectedSet : itemsOfKind("BOOKMARK_SET")) {
                JSONObject payload = selectedSet.optJSONObject("payload");
                if (payload != null) count += payload.optInt("bookmarkCount", 0);
            }
        }
        return "ALL".equals(code) ? count + notes.size() + importedCount("NOTE")
                + personalCrossReferences.size() : count;
    }

    /**
     * Rebuilds the section chip row from scratch. NOTES offers ALL, FAVORITES and RECENT, and
     * HIGHLIGHTS offers ALL plus one chip per distinct color. Other sections leave the row empty.
     * refreshCollectionFilters always runs, even when filtersView is null.
     */
    private void refreshFilters() {
        if (filtersView != null) {
            filtersView.removeAllViews();
            if (SECTION_NOTES.equals(section)) {
                addSectionChip(filtersView, AppText.get(R.string.ui_toutes_c5f641e), "ALL".equals(notesFilter),
                        0xFFFFDFD2, () -> { notesFilter = "ALL"; refreshFilters(); render(searchQuery); });
                addSectionChip(filtersView, AppText.get(R.string.ui_favoris_1020d90), "FAVORITES".equals(notesFilter),
                        0xFFE4DDFF, () -> { notesFilter = "FAVORITES"; refreshFilters(); render(searchQuery); });
                addSectionChip(filtersView, AppText.get(R.string.ui_recentes_006adad), "RECENT".equals(notesFilter),
                        0xFFCCF3F2, () -> { notesFilter = "RECENT"; refreshFilters(); render(searchQuery); });
            } else if (SECTION_HIGHLIGHTS.equals(section)) {
                addSectionChip(filtersView, AppText.get(R.string.ui_tous_b97ae3b), "ALL".equals(highlightColorFilter),
                        0xFFFFDFD2, () -> { highlightColorFilter = "ALL"; refreshFilters(); render(searchQuery); });
                // The set merges colors after normalization and keeps first-seen order, so
                // annotations come before imported words. Two spellings that parse to the same RGB
                // value give a single chip.
                LinkedHashSet<String> colors = new LinkedHashSet<String>();
                for (VerseAnnotation a : annotations) {
                    if (VerseAnnotation.isVisualStyle(a.getType()) && !empty(a.getColor())) {
                        colors.add(normalizedColor(a.getColor()));
                    }
                }
                for (JSONObject selectedWord : itemsOfKind("WORD_ANNOTATION")) {
                    JSONObject payload = selectedWord.optJSONObject("payload");
                    // An imported word's "color" takes priority and "backgroundColor" is the
                    // fallback. A missing payload or empty value adds no chip.
                    String color = payload == null ? "" : payload.optString("color",
                            payload.optString("backgroundColor", ""));
                    if (!empty(color)) colors.add(normalizedColor(color));
                }
                for (String color : colors) {
                    // The chip is selected when highlightColorFilter equals the normalized key,
                    // which is also the value the tap stores.
                    addSectionChip(filtersView, colorName(color), color.equals(highlightColorFilter),
                            parseColor(color, 0xFFCCF3F2), () -> {
                                highlightColorFilter = color;
                                refreshFilters();
                                render(searchQuery);
                            });
                }
            }
        }
        refreshCollectionFilters();
    }

    /**
     * The count covers either all references or those whose relation type enum name equals
     * relationType. It appears only in the content description, not in the visible label. Tapping
     * sets referenceFilter and re-renders without calling refreshFilters.
     */
    private void addReferenceFilter(LinearLayout row, String relationType, String title) {
        int count = 0;
        for (PersonalCrossReference reference : personalCrossReferences) {
            if ("ALL".equals(relationType)
                    || relationType.equals(reference.getRelationType().name())) count++;
        }
        int color = "PROMISE".equals(relationType) ? 0xFFE4DDFF
                : "ECHO".equals(relationType) ? 0xFFCCF3F2
                : "SAME_THEME".equals(relationType) ? 0xFFFFDFD2 : 0xFFDFF4F1;
        TextView chip = carnetChip(title, relationType.equals(referenceFilter), color,
                () -> { referenceFilter = relationType; render(searchQuery); });
        chip.setContentDescription(title + ", " + count + AppText.get(R.string.ui_references_456bcc2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 7);
        row.addView(chip, params);
    }

    private void addSectionChip(LinearLayout row, String title, boolean selected, int color, Runnable action) {
        TextView chip = carnetChip(title, selected, color, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 7);
        row.addView(chip, params);
    }

    /**
     * Shared chip look for the section and reference rows. A selected chip uses the fixed dark
     * fill with white text and ignores color; an unselected one uses color. A null action makes
     * the chip a no-op.
     */
    private TextView carnetChip(String title, boolean selected, int color, Runnable action) {
        TextView chip = BibleUi.text(activity, title, 12.0f, selected ? 0xFFFFFFFF : 0xFF493BD5);
        chip.setTypeface(BibleUi.sans(activity, 500));
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setPadding(BibleUi.dp(activity, 15), 0, BibleUi.dp(activity, 15), 0);
        chip.setMinHeight(BibleUi.dp(activity, 36));
        chip.setBackground(BibleUi.rounded(activity, selected ? 0xFF111111 : color, 19));
        chip.setOnClickListener(v -> {
            if (action != null) action.run();
        });
        BibleUi.pressAnimation(chip);
        return chip;
    }

    /**
     * The scroller is shown only in THEMES with filters toggled on, but the chips are built only
     * while filter is BOOKMARKS. A different filter empties the row and stops. If any card has a
     * non-blank group, the row shows group chips and color chips are never built. Otherwise it
     * shows color chips.
     */
    private void refreshCollectionFilters() {
        if (collectionFiltersView == null || collectionFilterScroller == null) return;
        collectionFiltersView.removeAllViews();
        collectionFilterScroller.setVisibility(SECTION_THEMES.equals(section)
                && collectionFiltersVisible ? View.VISIBLE : View.GONE);
        if (!"BOOKMARKS".equals(filter)) return;
        List<ThemeCard> cards = buildThemeCards();
        LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, ColorFilter> colors = new LinkedHashMap<String, ColorFilter>();
        boolean hasGroups = false;
        int ungroupedCount = 0;
        // Groups are counted by ThemeCatalogPolicy.groupKey, so names with the same key merge into
        // one chip. Blank groups add to ungroupedCount instead.
        for (ThemeCard card : cards) {
            String group = card.group.trim();
            if (group.isEmpty()) {
                ungroupedCount += card.count();
                continue;
            }
            hasGroups = true;
            String key = ThemeCatalogPolicy.groupKey(group);
            groupCounts.put(key, (groupCounts.containsKey(key) ? groupCounts.get(key) : 0) + card.count());
        }
        // With groups present, the color filter is dropped. A stored group that no longer matches
        // any key, or an "__ungrouped__" choice with no ungrouped cards left, is cleared. That
        // keeps one chip selected instead of none.
        if (hasGroups) {
            collectionFilterColor = null;
            boolean stillExists = "__ungrouped__".equals(collectionFilterGroup)
                    && ungroupedCount > 0;
            if (collectionFilterGroup != null && !stillExists) {
                for (String key : groupCounts.keySet()) {
                    if (key.equals(ThemeCatalogPolicy.groupKey(collectionFilterGroup))) {
                        stillExists = true;
                        break;
                    }
                }
            }
            if (collectionFilterGroup != null && !stillExists) collectionFilterGroup = null;
        } else {
            collectionFilterGroup = null;
        }
        if (hasGroups) {
            // The leading all-groups chip passes a null color and shows the total of every card,
            // and it is selected when no group is stored.
            addCollectionFilter(AppText.get(R.string.ui_tous_les_groupes_f6e8238), null, collectionCount(null),
                    0xFFE4DDFF, collectionFilterGroup == null);
            for (Map.Entry<String, Integer> group : groupCounts.entrySet()) {
                String groupName = groupName(cards, group.getKey());
                addCollectionFilter(groupName, null, group.getValue(), 0xFFCCF3F2,
                        collectionFilterGroup != null && ThemeCatalogPolicy.groupKey(collectionFilterGroup)
                                .equals(ThemeCatalogPolicy.groupKey(groupName)));
            }
            if (ungroupedCount > 0) {
                addCollectionFilter(AppText.get(R.string.ui_sans_groupe_317b40f), null, ungroupedCount,
                        0xFFF0F1F8, "__ungrouped__".equals(collectionFilterGroup));
            }
            return;
        }
        // Without groups, cards are bucketed by normalized color so differently written equal
        // colors share one chip and one summed count.
        for (ThemeCard card : cards) {
            String key = normalizedColor(card.color);
            ColorFilter existing = colors.get(key);
            colors.put(key, new ColorFilter(card.color, card.colorLabel,
                    (existing == null ? 0 : existing.count) + card.count()));
        }
        addCollectionFilter(AppText.get(R.string.ui_toutes_les_couleurs_882c4f2), null, collectionCount(null),
                0xFFE4DDFF, collectionFilterColor == null);
        for (Map.Entry<String, ColorFilter> color : colors.entrySet()) {
            addCollectionFilter(color.getValue().label, color.getKey(), color.getValue().count,
                    parseColor(color.getValue().color, 0xFFE4DDFF), color.getKey().equals(collectionFilterColor));
        }
    }

    /**
     * The tap handler tells chips apart by comparing label with localized strings. The all-colors
     * label clears both filters, and a non-null color selects that color. Otherwise the label
     * picks a group: the all-groups label clears it, the ungrouped label stores "__ungrouped__",
     * and any other label is stored as the group name. Every tap also clears the category and the
     * expanded theme.
     */
    private void addCollectionFilter(String label, String color, int count, int selectedColor,
            boolean selected) {
        TextView chip = BibleUi.chip(activity, label + "  " + count, selected,
                () -> {
                    if (AppText.get(R.string.ui_toutes_les_couleurs_882c4f2).equals(label)) {
                        collectionFilterGroup = null;
                        collectionFilterColor = null;
                    } else if (color != null) {
                        collectionFilterGroup = null;
                        collectionFilterColor = color;
                    } else {
                        collectionFilterGroup = AppText.get(R.string.ui_tous_les_groupes_f6e8238).equals(label)
                                ? null
                                : AppText.get(R.string.ui_sans_groupe_317b40f).equals(label)
                                ? "__ungrouped__" : label;
                        collectionFilterColor = null;
                    }
                    collectionFilterCategoryId = null;
                    expandedThemeId = null;
                    refreshCollectionFilters();
                    render(searchQuery);
                });
        chip.setMinHeight(BibleUi.dp(activity, 48));
        // Unselected chips are recolored with selectedColor, which for color chips is the color
        // the chip filters by.
        if (!selected) {
            chip.setBackground(BibleUi.rounded(activity, selectedColor, 22));
            chip.setTextColor(BibleUi.textColor(activity, 0xFF493BD5));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 7);
        collectionFiltersView.addView(chip, params);
    }

    /**
     * Maps a group key back to a display name taken from the first card with that key, trimmed and
     * with inner whitespace runs collapsed. For example "  Prayer   life " becomes "Prayer life".
     * If no card matches, the key itself is returned.
     */
    private static String groupName(List<ThemeCard> cards, String groupKey) {
        for (ThemeCard card : cards) {
            if (ThemeCatalogPolicy.groupKey(card.group).equals(groupKey)) {
                return card.group.trim().replaceAll("\\s+", " ");
            }
        }
        return groupKey;
    }

    /**
     * Drops the alpha byte and prints six upper-case hex digits. For example, if parseColor
     * returns 0x80112233, the result is "#112233". This lets colors with different alpha or
     * spelling compare equal as map and set keys.
     */
    private static String normalizedColor(String color) {
        return String.format(Locale.ROOT, "#%06X", parseColor(color, 0xFFE4DDFF) & 0x00FFFFFF);
    }

    /**
     * Sums card counts, over all cards when categoryId is null or only the card whose id matches.
     * buildThemeCards is called on every use, so each count reflects the current data.
     */
    private int collectionCount(String categoryId) {
        int total = 0;
        for (ThemeCard card : buildThemeCards()) {
            if (categoryId == null || categoryId.equals(card.id)) total += card.count();
        }
        return total;
    }

    /**
     * The first item's label reflects whether the collection filters are currently shown. Picking
     * it only toggles that flag and redraws the chip row, with no render and nothing persisted.
     */
    private void showThemeOrganizer() {
        String grouped = AppText.get(collectionFiltersVisible ? R.string.ui_masquer_les_filtres_d8aa6c9 : R.string.ui_filtrer_par_groupe_ou_couleur_029e455);
        String plain = AppText.get(R.string.ui_sans_regroupement_2b71cbe);
        String group = AppText.get(R.string.ui_regrouper_par_groupe_c906957);
        String color = AppText.get(R.string.ui_regrouper_par_couleur_1c47bda);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_organiser_les_themes_d39d1e4))
                .setItems(new String[]{grouped, plain, group, color}, (dialog, which) -> {
                    if (which == 0) {
                        collectionFiltersVisible = !collectionFiltersVisible;
                        refreshCollectionFilters();
                        return;
                    }
                    // Item 2 selects GROUP, item 3 COLOR, and item 1 NONE. The choice is written
                    // to the "bible_carnet" preferences under "theme_grouping" with an
                    // asynchronous apply, then the list is re-rendered.
                    collectionGrouping = which == 2 ? "GROUP"
                            : which == 3 ? "COLOR" : "NONE";
                    activity.getSharedPreferences("bible_carnet", android.content.Context.MODE_PRIVATE)
                            .edit()
                            .putString("theme_grouping", collectionGrouping)
                            .apply();
                    render(searchQuery);
                })
                .show();
    }

    /**
     * Only NOTES sorts notes; any other section edits the highlight order. In both sheets index 0
     * means newest first, and the preselected index mirrors the current flag.
     */
    private void showSectionSortOptions() {
        if (SECTION_NOTES.equals(section)) {
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_trier_les_notes_5cec629),
                    new String[]{AppText.get(R.string.ui_plus_recentes_dabord_f976c91), AppText.get(R.string.ui_plus_anciennes_dabord_bdd31f4)},
                    notesNewestFirst ? 0 : 1, which -> { notesNewestFirst = which == 0; render(searchQuery); });
        } else {
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_trier_les_surlignages_78cf896),
                    new String[]{AppText.get(R.string.ui_plus_recents_dabord_ffe7f9f), AppText.get(R.string.ui_plus_anciens_dabord_e1870cb)},
                    highlightsNewestFirst ? 0 : 1, which -> { highlightsNewestFirst = which == 0; render(searchQuery); });
        }
    }

    /**
     * Item 0 opens the search dialog. Otherwise item 1 sets newest first and item 2 sets oldest
     * first, since only which == 1 yields true.
     */
    private void showCrossReferenceOptions() {
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_references_croisees_1845859))
                .setItems(new String[]{
                        AppText.get(R.string.ui_rechercher_91f7d3e),
                        AppText.get(R.string.ui_trier_du_plus_recent_au_plus_ancien_aadfac9),
                        AppText.get(R.string.ui_trier_du_plus_ancien_au_plus_recent_18f11fd)
                }, (dialog, which) -> {
                    if (which == 0) showCrossReferenceSearch();
                    else {
                        crossReferencesNewestFirst = which == 1;
                        render(searchQuery);
                    }
                }).show();
    }

    /**
     * The input starts with the current query. Cancel leaves searchQuery unchanged, and confirming
     * stores the text, or "" when getText is null, before re-rendering. The stored query applies
     * to every section, not just cross references.
     */
    private void showCrossReferenceSearch() {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(AppText.get(R.string.ui_reference_theme_ou_note_70bcd6d));
        input.setText(searchQuery);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_rechercher_dans_mes_references_db0f47d))
                .setView(input)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_rechercher_91f7d3e), (dialog, which) -> {
                    searchQuery = input.getText() == null ? "" : input.getText().toString();
                    render(searchQuery);
                }).show();
    }

    /**
     * Joins a local Note or an imported JSON item (exactly one is non-null) with a shared
     * updatedAt, so both kinds can be sorted in one list.
     */
    private static final class NoteListItem {
        final Note note; final org.json.JSONObject imported; final long updatedAt;
        NoteListItem(Note note, org.json.JSONObject imported, long updatedAt) { this.note = note; this.imported = imported; this.updatedAt = updatedAt; }
    }
    private static final class HighlightListItem {
        final VerseAnnotation annotation; final org.json.JSONObject imported; final long updatedAt;
        HighlightListItem(VerseAnnotation annotation, org.json.JSONObject imported, long updatedAt) { this.annotation = annotation; this.imported = imported; this.updatedAt = updatedAt; }
    }
    /**
     * A preview TextView that shows a loading placeholder until loadThemeVersePreviews fetches the
     * passage for range; moduleId may be null, as cross-reference cards pass it.
     */
    private static final class ThemeVersePreview {
        final VerseRange range; final String moduleId; final TextView view;
        ThemeVersePreview(VerseRange range, String moduleId, TextView view) { this.range = range; this.moduleId = moduleId; this.view = view; }
    }

    private void loadEntries(String query) {
        // The first lambda builds an Entries snapshot without touching any field, the second
        // applies it to the screen, and the third shows the unavailable state when loading fails.
        services.execute(() -> {
            List<Note> value = services.personal().notes(null);
            List<VerseAnnotation> personalAnnotations = services.personal().annotations(null, null);
            List<PersonalCrossReference> personalReferences = services.personal().personalCrossReferences();
            List<BookmarkCategory> loadedCategories = services.personal().categories();
            List<org.json.JSONObject> imported = services.myBibleProfile().items(null);
            Map<String, String> refs = new HashMap<>();
            Map<String, String> annotRefs = new HashMap<>();
            Map<String, String> catNames = new HashMap<>();
            Map<String, String> personalLabels = new HashMap<>();
            // Labels are built as "start – end" only when the range spans more than one verse; for
            // a single verse the end label is left out.
            for (Note note : value) if (note.getRange() != null) {
                VerseRange range = note.getRange(); String label = referenceLabel(note.getModuleId(), range.getStart());
                if (!range.getStart().equals(range.getEnd())) label = label + " – " + referenceLabel(note.getModuleId(), range.getEnd());
                refs.put(note.getId(), label);
            }
            for (VerseAnnotation annotation : personalAnnotations) {
                VerseRef start = annotation.getRange().getStart(), end = annotation.getRange().getEnd();
                String label = referenceLabel(annotation.getModuleId(), start);
                if (!start.equals(end)) label = label + " – " + referenceLabel(annotation.getModuleId(), end);
                annotRefs.put(annotation.getId(), label);
            }
            // Stored as "source → target"; addPersonalCrossReferenceGroup later splits on " → " to
            // recover the source part as a card title.
            for (PersonalCrossReference reference : personalReferences) personalLabels.put(reference.getId(),
                    personalRangeLabel(reference.getSource()) + " → " + personalRangeLabel(reference.getTarget()));
            for (BookmarkCategory category : loadedCategories) catNames.put(category.getId(), ThemeNamePresentation.theme(category.getName()));
            Map<Integer, String> bookShortNames = new HashMap<>();
            // Short book names come from whichever Bible uses standard numbering; if there is
            // none, or reading its books throws IOException, the map stays empty or partial and
            // loading still succeeds.
            String standardBibleId = services.findBible(Numbering.STANDARD);
            if (standardBibleId != null) try { for (Book book : services.modules().books(standardBibleId)) bookShortNames.put(book.getBookNumber(), book.getShortName()); }
                catch (IOException ignored) { }
            return new Entries(value, personalAnnotations, loadedCategories, personalReferences, refs, annotRefs, catNames,
                    personalLabels, imported, bookShortNames, services.catalog().list());
        }, value -> {
            if (!activity.isCurrent(generation)) return;
            // Every cached collection is replaced in one step on the result callback, so render
            // never sees lists from one load mixed with label maps from another.
            notes = value.notes; annotations = value.annotations; categories = value.categories;
            personalCrossReferences = value.personalCrossReferences;
            noteReferences = value.noteReferences; annotationReferences = value.annotationReferences;
            categoryNames = value.categoryNames; personalReferenceLabels = value.personalReferenceLabels;
            importedItems = value.importedItems; installedModules = value.modules;
            // importedBookNames is final, so it is refilled in place rather than reassigned.
            importedBookNames.clear(); importedBookNames.putAll(value.bookNames);
            // The highlights summary is rebuilt from the new annotations, but only once its holder
            // exists.
            if (highlightsHolder != null) { highlightsHolder.removeAllViews(); highlightsHolder.addView(buildHighlightsSummary(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
            refreshMenuCounts();
            refreshFilters(); render(searchQuery);
            // post delays the scroll until the rebuilt list has been queued for layout; the
            // generation check is repeated because the activity may change before the posted
            // runnable runs.
            if (carnetScroll != null && restoreScrollY >= 0) {
                int target = restoreScrollY; restoreScrollY = -1;
                carnetScroll.post(() -> { if (activity.isCurrent(generation)) carnetScroll.scrollTo(0, target); });
            }
        }, error -> { if (!activity.isCurrent(generation)) return; if (list != null) { list.removeAllViews();
                list.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_le_carnet_nest_pas_disponible_205a36c))); } for (TextView count : menuCounts.values()) count.setText(
                AppText.get(R.string.ui_indisponible_c049803)); });
    }

    private String personalRangeLabel(VerseRange range) {
        // When no Bible matches the start's numbering, or the lookup throws, the label falls back
        // to raw numbers; for example book 43 from 3:16 to 3:18 gives "43 3:16 – 43 3:18".
        String back = null; try { back = services.findBible(range.getStart().getNumbering()); } catch (IOException ignored) { }
        String label = back == null ? range.getStart().getBookNumber() + " " + range.getStart().getChapter() + ":"
                + range.getStart().getVerse() : referenceLabel(back, range.getStart());
        if (!range.getStart().equals(range.getEnd())) label += " – " + (back == null ? range.getEnd().getBookNumber()
                + " " + range.getEnd().getChapter() + ":" + range.getEnd().getVerse()
                : referenceLabel(back, range.getEnd()));
        return label;
    }

    private void render(String query) {
        // gridRow and gridColumn are reset so the card grid starts a fresh row; the query is
        // trimmed and lowercased once, and every haystack is lowercased the same way before
        // contains.
        if (list == null) return; list.removeAllViews(); gridRow = null; gridColumn = 0; String normalized
                = query == null ? "" : query.trim().toLowerCase(Locale.ROOT); int count;
        if (SECTION_NOTES.equals(section)) count = renderNotes(normalized); else if (
                SECTION_THEMES.equals(section)) count = renderThemeCards(normalized); else if (SECTION_HIGHLIGHTS.equals(section)) count = renderHighlights(normalized);
        else count = renderCrossReferences(normalized); finishGridRow();
        // The empty-state text depends on context: the favorites filter takes priority, then a
        // blank query means nothing exists yet, and otherwise the search simply found nothing.
        if (count == 0) {
            if (SECTION_NOTES.equals(section)) addEmptyState(AppText.get("FAVORITES".equals(notesFilter)
                            ? R.string.ui_aucun_favori_pour_linstant_44cb41a
                            : normalized.isEmpty() ? R.string.ui_pas_encore_de_notes_d507b2b
                            : R.string.ui_aucune_note_trouvee_7e24a22),
                    AppText.get(R.string.ui_ajoutez_une_reflexion_personnelle_pour_la_retrouver_ici_4358e6e));
            else if (SECTION_THEMES.equals(section)) {
                addEmptyState(AppText.get(normalized.isEmpty() ? R.string.ui_aucun_theme_45727af : R.string.ui_aucun_theme_trouve_c001cf0),
                        AppText.get(R.string.ui_creez_un_theme_ou_classez_un_passage_depuis_la_bible_pour__b5997f8));
                // The THEMES empty state also offers a create button; passing null to saveCategory
                // is how a new theme is requested here.
                Button create = BibleUi.quietButton(activity, AppText.get(R.string.ui_creer_un_theme_d63ab9d), () -> saveCategory(null)); list.addView(create);
            } else if (SECTION_HIGHLIGHTS.equals(section))  addEmptyState(AppText.get(normalized.isEmpty() ? R.string.ui_aucun_surlignage_052c874 : R.string.ui_aucun_surlignage_trouve_80be6a0),
                        AppText.get(R.string.ui_marquez_un_passage_dans_la_bible_pour_le_retrouver_ici_61c237c));
                else
                addEmptyState(AppText.get(normalized.isEmpty() ? R.string.ui_aucune_reference_personnelle_086e831 : R.string.ui_aucune_reference_trouvee_230a1fa),
                        AppText.get(R.string.ui_depuis_un_passage_ouvrez_plus_puis_creez_une_reference_cro_30109e4));
        }
        // The summary receives the filtered count, not the total stored count.
        refreshSectionSummary(count); BibleUi.appearChildren(list);
    }

    private int renderNotes(String query) {
        List<NoteListItem> items = new ArrayList<>();
        for (Note note : notes) {
            // Under FAVORITES only local favorite notes pass, and imported notes are skipped
            // completely below, because they carry no favorite flag.
            if ("FAVORITES".equals(notesFilter) && !note.isFavorite()) continue;
            String reference = noteReferences.get(note.getId());
            // Search covers the title, theme label, raw content and verse reference, so a query
            // such as "3:16" matches a note by its passage.
            String haystack = (note.getTitle() + " " + noteThemeLabel(note) + " " + note.getRawContent() + " " + safe(reference, "")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !haystack.contains(query)) continue;
            items.add(new NoteListItem(note, null, note.getUpdatedAt()));
        }
        if (!"FAVORITES".equals(notesFilter)) for (org.json.JSONObject imported : itemsOfKind("NOTE")) {
            // Imported items lacking a payload object are skipped rather than shown empty.
            org.json.JSONObject value = imported.optJSONObject("payload"); if (value == null) continue;
            String haystack = (value.optString("title", "") + " " + value.optString("text", "")).toLowerCase(Locale.ROOT);
            if (query.isEmpty() || haystack.contains(query)) items.add(new NoteListItem(null, imported, imported.optLong("updatedAt", 0)));
        }
        // The sort runs before the RECENT cut, so the ten items kept are the first ten in the
        // current order; with 14 items, subList(10, 14).clear() removes four and the method
        // returns 10.
        items.sort((first, second) -> notesNewestFirst ? Long.compare(second.updatedAt, first.updatedAt)
                : Long.compare(first.updatedAt, second.updatedAt));
        // The recent filter keeps only the ten latest notes.
        if ("RECENT".equals(notesFilter) && items.size() > 10)
            items.subList(10, items.size()).clear();
        for (NoteListItem item : items) if (item.note != null) addNoteCard(item.note, noteReferences.get(item.note.getId()));
        else addImportedNoteCard(item.imported, item.imported.optJSONObject("payload"));
        return items.size();
    }

    private int renderHighlights(String query) {
        List<ThemeVersePreview> previews = new ArrayList<>(); List<HighlightListItem> items = new ArrayList<>();
        for (VerseAnnotation annotation : annotations) {
            // Only visual-style annotations count as highlights; other annotation types never
            // appear in this section, whatever the query.
            if (!VerseAnnotation.isVisualStyle(annotation.getType()) || !matchesHighlightColor(annotation.getColor())) continue;
            String reference = annotationReferences.get(annotation.getId());
            String category = categoryNames.get(annotation.getCategoryId());
            String haystack = (annotationStyleLabel(annotation) + " " + safe(reference, "") + " "
                    + safe(category, "") + " " + safe(annotation.getComment(), "")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !haystack.contains(query)) continue;
            items.add(new HighlightListItem(annotation, null, annotation.getUpdatedAt()));
        }
        for (org.json.JSONObject imported : itemsOfKind("WORD_ANNOTATION")) {
            org.json.JSONObject value = imported.optJSONObject("payload"); if (value == null) continue;
            // Imported marks use "color", falling back to "backgroundColor"; if both are missing
            // the empty string passes only the ALL filter.
            if (!matchesHighlightColor(value.optString("color", value.optString("backgroundColor", "")))) continue;
            String comment = value.optString("comment", "");
            // The imported haystack is made of the module abbreviation, the numeric book and
            // chapter:verse, and the comment, so book names cannot match imported marks, while a
            // query like "3:16" can.
            String haystack = value.optString("moduleAbbreviation", "") + " " + value.optString("bookNumber", "")
                    + " " + value.optString("chapter", "") + ":" + value.optString("verse", "") + " " + comment;
            if (!query.isEmpty() && !haystack.toLowerCase(Locale.ROOT).contains(query)) continue;
            items.add(new HighlightListItem(null, imported, imported.optLong("updatedAt", 0)));
        }
        items.sort((first, second) -> highlightsNewestFirst ? Long.compare(second.updatedAt, first.updatedAt)
                : Long.compare(first.updatedAt, second.updatedAt));
        for (HighlightListItem item : items) {
            if (item.annotation != null) addAnnotationCard(item.annotation, annotationReferences.get(item.annotation.getId()),
                    categoryNames.get(item.annotation.getCategoryId()), previews);
            else addImportedWordMarkCard(item.imported, item.imported.optJSONObject("payload"));
        }
        // Previews are loaded only after all cards exist, so every ThemeVersePreview registered by
        // addAnnotationCard is fetched in one pass.
        loadThemeVersePreviews(previews); return items.size();
    }

    private boolean matchesHighlightColor(String color) {
        // ALL accepts everything, including blank colors; otherwise the color must be non-empty
        // and its normalized form must equal the filter value exactly.
        return "ALL".equals(highlightColorFilter)
                || !empty(color) && normalizedColor(color).equals(highlightColorFilter);
    }

    private int renderCrossReferences(String query) {
        // A LinkedHashMap keeps groups in the order of each source's first reference in the sorted
        // list, so the newest or oldest source leads.
        LinkedHashMap<String, ArrayList<PersonalCrossReference>> groups = new LinkedHashMap<>();
        ArrayList<PersonalCrossReference> ordered = new ArrayList<>(personalCrossReferences);
        ordered.sort((first, second) -> crossReferencesNewestFirst
                ? Long.compare(second.getUpdatedAt(), first.getUpdatedAt())
                : Long.compare(first.getUpdatedAt(), second.getUpdatedAt()));
        for (PersonalCrossReference reference : ordered) {
            // referenceFilter holds a relation type enum name such as PROMISE, compared with
            // name(), or ALL.
            if (!"ALL".equals(referenceFilter)
                    && !referenceFilter.equals(reference.getRelationType().name())) continue;
            String haystack = (safe(personalReferenceLabels.get(reference.getId()), "") + " "
                    + relationLabel(reference.getRelationType()) + " " + safe(reference.getNote(), "")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !haystack.contains(query)) continue;
            // References that share a source range fall into one group; for instance source 43
            // 3:16–3:18 and its numbering form a key like "<numbering>:43:3:16:3:18".
            String sourceKey = rangeKey(reference.getSource()); ArrayList<PersonalCrossReference> group = groups.get(sourceKey);
            if (group == null) { group = new ArrayList<>(); groups.put(sourceKey, group); } group.add(reference);
        }
        crossReferenceFiltersAdded = false;
        List<ThemeVersePreview> previews = new ArrayList<>();
        for (Map.Entry<String, ArrayList<PersonalCrossReference>> entry : groups.entrySet())
            addPersonalCrossReferenceGroup(entry.getValue(), previews);
        if (!crossReferenceFiltersAdded && !personalCrossReferences.isEmpty()) addCrossReferenceFilterRail();
        loadThemeVersePreviews(previews);
        // Returns how many references passed the filters, not how many groups there are, so three
        // targets under one source count as 3.
        return personalReferenceCount(groups);
    }

    private int personalReferenceCount(Map<String, ArrayList<PersonalCrossReference>> groups) {
        int total = 0; for (List<PersonalCrossReference> group : groups.values()) total += group.size();
        return total;
    }

    private static String rangeKey(VerseRange range) {
        VerseRef start = range.getStart(), end = range.getEnd();
        return start.getNumbering() + ":" + start.getBookNumber() + ":" + start.getChapter()
                + ":" + start.getVerse() + ":" + end.getChapter() + ":" + end.getVerse();
    }

    private void addPersonalCrossReferenceGroup(List<PersonalCrossReference> group, List<ThemeVersePreview> previews) {
        // Empty groups are ignored, although renderCrossReferences only creates a group together
        // with its first reference.
        if (group.isEmpty()) return;
        PersonalCrossReference first = group.get(0);
        String sourceLabel = personalReferenceLabels.get(first.getId());
        int separator = sourceLabel == null ? -1 : sourceLabel.indexOf(" → ");
        // The title is the source half of the precomputed label; without a label, or without the
        // arrow, personalRangeLabelFallback builds digits such as "43 3:16–3:18".
        String title = separator < 0 ? personalRangeLabelFallback(first.getSource()) : sourceLabel.substring(0, separator);
        LinearLayout card = BibleUi.card(activity, 0xffccf3f2);
        card.setBackground(CarnetAppearanceSheet.cardBackground(
                activity, "TINTED", "#DDF5F4"));
        TextView titleView = BibleUi.text(activity, title, 19, 0xff111111); titleView.setTypeface(BibleUi.serif(activity, 600));
        card.addView(titleView);
        TextView preview = BibleUi.text(activity, AppText.get(R.string.ui_chargement_du_passage_6849b41), 15, 0xff111111); preview.setTypeface(BibleUi.serif(activity, 400));
        preview.setMaxLines(4); preview.setEllipsize(TextUtils.TruncateAt.END); preview.setLineSpacing(BibleUi.dp(activity, 2), 1f);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1,-2); previewParams.topMargin = BibleUi.dp(activity, 5); card.addView(preview, previewParams);
        // The preview reads the source passage; moduleId is null here, unlike highlight previews.
        previews.add(new ThemeVersePreview(first.getSource(), null, preview));
        card.setOnClickListener(v -> activity.openCrossReferenceTarget(first.getSource())); appendFullCard(card);
        // The filter rail is added to the list itself, not the card, so it sits between the first
        // card and that card's targets and is never repeated for later groups.
        if (!crossReferenceFiltersAdded) addCrossReferenceFilterRail();
        // The first and last flags let each target row style the top and bottom of the
        // linked-passage block differently.
        for (int i = 0; i < group.size(); i++) addPersonalCrossReferenceTarget(list, group.get(i), previews, i == 0, i == group.size() - 1);
    }

    private void addCrossReferenceFilterRail() {
        TextView targetsTitle = BibleUi.text(activity, AppText.get(R.string.ui_passages_en_lien_5a8632e), 16, 0xff111111);
        targetsTitle.setTypeface(BibleUi.sans(activity, 500));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1,-2); titleParams.topMargin=BibleUi.dp(activity, 4); titleParams.bottomMargin=BibleUi.dp(activity, 4); list.addView(targetsTitle, titleParams);
        HorizontalScrollView filterRail = new HorizontalScrollView(activity); filterRail.setHorizontalScrollBarEnabled(false); filterRail.setClipToPadding(false);
        crossReferenceFiltersView = BibleUi.row(activity); filterRail.addView(crossReferenceFiltersView, new FrameLayout.LayoutParams(-2,-2));
        LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(-1,-2); railParams.bottomMargin=BibleUi.dp(activity, 8); list.addView(filterRail, railParams);
        addReferenceFilter(crossReferenceFiltersView, "ALL", AppText.get(R.string.ui_tous_b97ae3b)); addReferenceFilter(crossReferenceFiltersView, "SAME_THEME", AppText.get(R.string.ui_meme_theme_75386e1));
        addReferenceFilter(crossReferenceFiltersView, "PROMISE", AppText.get(R.string.ui_promesse_26a8de3)); addReferenceFilter(crossReferenceFiltersView, "ECHO", AppText.get(R.string.ui_echo_cdd2b11)); addReferenceFilter(crossReferenceFiltersView, "OTHER", AppText.get(R.string.ui_autre_43dacf9)); crossReferenceFiltersAdded = true;
    }

    private String personalRangeLabelFallback(VerseRange range) {
        VerseRef start = range.getStart(), end = range.getEnd(); String label = start.getBookNumber() + " " + start.getChapter() + ":" + start.getVerse();
        // Unlike personalRangeLabel, the end of a multi-verse range omits the book number and the
        // dash has no spaces around it.
        return start.equals(end) ? label : label + "–" + end.getChapter() + ":" + end.getVerse();
    }

    /**
     * Themes that share one group, labelled from the first theme's group text. The constructor
     * reads element 0, so the list must not be empty.
     */
    private final class ThemeGroup {
        final String label;
        final List<ThemeCard> themes;

        ThemeGroup(List<ThemeCard> sourceThemes) {
            themes = new ArrayList<>(sourceThemes);
            // Trims the text and collapses runs of whitespace, e.g. "  Peace   and  joy " becomes
            // "Peace and joy". A blank result falls back to the localised no-group label.
            String candidate = sourceThemes.get(0).group.trim().replaceAll("\\s+", " ");
            label = candidate.isEmpty() ? AppText.get(R.string.ui_sans_groupe_317b40f) : candidate;
        }

        /**
         * Total of the member themes' counts, used by themeGroups to rank groups in descending
         * order.
         */
        int count() {
            int total = 0;
            for (ThemeCard theme : themes) total += theme.count();
            return total;
        }

        /**
         * Passages come from each theme's verseCount and notes from its note list size, joined as
         * "<passages> · <notes>".
         */
        String summary() {
            int passages = 0;
            int notes = 0;
            for (ThemeCard theme : themes) {
                passages += theme.verseCount();
                notes += theme.notes.size();
            }
            return AppText.quantity(R.plurals.note_theme_passages, passages)
                + " · "
                + AppText.quantity(R.plurals.note_theme_notes, notes);
        }
    }

    /**
     * Adds one timeline row for a personal cross-reference: a 30dp marker that receives `first`
     * and `last`, then a card with the target label, relation tag, chevron, verse placeholder and
     * optional note. A tap opens the target and a long press opens the reference actions.
     */
    private void addPersonalCrossReferenceTarget(LinearLayout target,
        PersonalCrossReference reference,
        List<ThemeVersePreview> previews,
        boolean first, boolean last) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.TOP);
        row.addView(new ReferenceTimelineMarker(activity, first, last), new LinearLayout.LayoutParams(
            BibleUi.dp(activity, 30), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout card = BibleUi.column(activity);
        card.setPadding(BibleUi.dp(activity, 15), BibleUi.dp(activity, 12),
            BibleUi.dp(activity, 10), BibleUi.dp(activity, 12));
        card.setBackground(CarnetAppearanceSheet.cardBackground(activity, "CLASSIC", "NEUTRAL"));
        LinearLayout header = BibleUi.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView ref = BibleUi.text(activity, personalRangeLabelFromStored(reference), 17, 0xff111111);
        ref.setTypeface(BibleUi.serif(activity, 600));
        header.addView(ref, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(tag(relationLabel(reference.getRelationType()),
            relationColor(reference.getRelationType()), 0xff493bd5));
        BibleIconView arrow = new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff111111));
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
            BibleUi.dp(activity, 18), BibleUi.dp(activity, 18));
        arrowParams.leftMargin = BibleUi.dp(activity, 8);
        header.addView(arrow, arrowParams);
        card.addView(header);
        TextView verse = BibleUi.text(activity,
            AppText.get(R.string.ui_chargement_du_passage_6849b41), 14, 0xff111111);
        verse.setTypeface(BibleUi.serif(activity, 400));
        verse.setMaxLines(4);
        verse.setEllipsize(TextUtils.TruncateAt.END);
        verse.setLineSpacing(BibleUi.dp(activity, 2), 1f);
        verse.setPadding(0, BibleUi.dp(activity, 5), 0, 0);
        card.addView(verse);
        // The card shows loading text until the caller runs the preview load on `previews`. A null
        // module is passed for the target range.
        previews.add(new ThemeVersePreview(reference.getTarget(), null, verse));
        // The comment line is added only when the note is non-empty, so cards without notes stay
        // shorter.
        if (!empty(reference.getNote())) {
            TextView comment = BibleUi.text(activity, reference.getNote(), 12, 0xff70758d);
            comment.setMaxLines(2);
            comment.setEllipsize(TextUtils.TruncateAt.END);
            comment.setPadding(0, BibleUi.dp(activity, 5), 0, 0);
            card.addView(comment);
        }
        card.setContentDescription(AppText.get(R.string.ui_passage_en_lien_5d406ba)
            + personalRangeLabelFromStored(reference) + ", "
            + relationLabel(reference.getRelationType()));
        card.setOnClickListener(v -> activity.openCrossReferenceTarget(reference.getTarget()));
        card.setOnLongClickListener(v -> {
            showPersonalCrossReferenceActions(reference);
            return true;
        });
        BibleUi.pressAnimation(card);
        row.addView(card, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = BibleUi.dp(activity, 8);
        target.addView(row, params);
    }

    // Stored labels read "source → target"; only the target part is shown here.
    private String personalRangeLabelFromStored(PersonalCrossReference reference) {
        String label = personalReferenceLabels.get(reference.getId());
        if (label != null) {
            int separator = label.indexOf(" → ");
            // The separator " → " is three characters long, so +3 starts right after it. "Jn 3:16
            // → Rom 5:8" yields "Rom 5:8", and only the first arrow splits. A missing label or one
            // with no arrow uses the fallback built from the target range.
            if (separator >= 0) return label.substring(separator + 3);
        }
        return personalRangeLabelFallback(reference.getTarget());
    }

    /**
     * Maps each known relation type to its localised label; any other type, including null, gets
     * the "other" label.
     */
    private static String relationLabel(PersonalCrossReference.RelationType type) {
        if (type == PersonalCrossReference.RelationType.SAME_THEME) return AppText.get(R.string.ui_meme_theme_75386e1);
        if (type == PersonalCrossReference.RelationType.PROMISE) return AppText.get(R.string.ui_promesse_26a8de3);
        if (type == PersonalCrossReference.RelationType.ECHO) return AppText.get(R.string.ui_echo_cdd2b11);
        return AppText.get(R.string.ui_autre_43dacf9);
    }

    /**
     * Each known relation type has a fixed tag colour; any other type uses the activity's inactive
     * surface colour.
     */
    private int relationColor(PersonalCrossReference.RelationType type) {
        if (type == PersonalCrossReference.RelationType.PROMISE) return 0xffe4ddff;
        if (type == PersonalCrossReference.RelationType.ECHO) return 0xffccf3f2;
        if (type == PersonalCrossReference.RelationType.SAME_THEME) return 0xffffdfd2;
        return BibleUi.inactiveSurface(activity);
    }

    /**
     * Returns the number of themes that pass the filters, or 1 from the detail view. `query` must
     * be non-null and already lowercase, since it is matched against lowercased text.
     */
    private int renderThemeCards(String query) {
        if (themeDetailId != null) return renderThemeDetail();
        ArrayList<ThemeCard> themes = buildThemeCards();
        ArrayList<ThemeCard> visible = new ArrayList<>();
        for (ThemeCard theme : themes) {
            if (themeGroupDetail != null
                && !ThemeCatalogPolicy.groupKey(theme.group)
                    .equals(ThemeCatalogPolicy.groupKey(themeGroupDetail))) {
                continue;
            }
            if (collectionFilterCategoryId != null
                && !collectionFilterCategoryId.equals(theme.id)) continue;
            if (!matchesCollectionFilter(theme)) continue;
            // The search text covers the theme name, group, source and colour label, plus every
            // bookmark reference and comment, every imported reference and subtitle, and every
            // note title and body. A match in any of them keeps the theme.
            StringBuilder searchable = new StringBuilder(theme.name)
                .append(' ').append(theme.group).append(' ')
                .append(theme.source).append(' ').append(theme.colorLabel);
            for (VerseAnnotation bookmark : theme.localBookmarks) {
                searchable.append(' ')
                    .append(safe(annotationReferences.get(bookmark.getId()), ""))
                    .append(' ').append(safe(bookmark.getComment(), ""));
            }
            for (JSONObject bookmark : theme.importedBookmarks) {
                searchable.append(' ').append(importedReference(bookmark))
                    .append(' ').append(importedBookmarkSubtitle(bookmark));
            }
            for (Note note : theme.notes) {
                searchable.append(' ').append(note.getTitle()).append(' ')
                    .append(note.getRawContent());
            }
            if (!query.isEmpty()
                && !searchable.toString().toLowerCase(Locale.ROOT).contains(query)) continue;
            visible.add(theme);
        }
        // Outside "NONE", themes sort first by normalised group key so each group's cards stay
        // together under one subheader. Ties go to higher count first (5 before 3), then to the
        // grouping key, then to the name, both ignoring case.
        visible.sort((left, right) -> {
            if (!"NONE".equals(collectionGrouping)) {
                int byGroup = ThemeCatalogPolicy
                    .groupKey(themeGroupingKey(left))
                    .compareTo(ThemeCatalogPolicy
                        .groupKey(themeGroupingKey(right)));
                if (byGroup != 0) return byGroup;
            }
            int byCount = Integer.compare(right.count(), left.count());
            if (byCount != 0) return byCount;
            int byGroup = themeGroupingKey(left)
                .compareToIgnoreCase(themeGroupingKey(right));
            if (byGroup != 0) return byGroup;
            return left.name.compareToIgnoreCase(right.name);
        });
        // Captured before `visible.remove(0)` below, so the featured card still counts in the
        // returned total.
        int visibleCount = visible.size();
        ArrayList<ThemeVersePreview> previews = new ArrayList<>();
        // Group detail: every matching theme as a plain card, with no featured card or section
        // headers.
        if (themeGroupDetail != null) {
            for (ThemeCard theme : visible) appendThemeCard(theme, previews);
            loadThemeVersePreviews(previews);
            return visibleCount;
        }
        // Group cards carry no verse placeholders, so this branch has no previews to load.
        if ("GROUP".equals(collectionGrouping)) {
            addThemeSectionHeader(AppText.get(R.string.ui_pour_votre_meditation_ad2dce4), true);
            for (ThemeGroup group : themeGroups(visible)) appendThemeGroupCard(group);
            return visibleCount;
        }
        // The grid row is closed before each colour header so the header starts on its own line.
        // Each bucket is titled with its first theme's colour label.
        if ("COLOR".equals(collectionGrouping)) {
            addThemeSectionHeader(AppText.get(R.string.ui_themes_par_couleur_9679f4b), true);
            for (List<ThemeCard> colorGroup : ThemeCatalogPolicy.groups(visible,
                    theme -> theme.colorLabel).values()) {
                finishGridRow();
                addThemeSectionHeader(colorGroup.get(0).colorLabel, false);
                for (ThemeCard theme : colorGroup) appendThemeCard(theme, previews);
            }
            loadThemeVersePreviews(previews);
            return visibleCount;
        }
        // Groups are built before the featured theme is removed below, so that theme still counts
        // in its group card.
        ArrayList<ThemeGroup> groupedThemes = themeGroups(visible);
        boolean hasGroups = false;
        // The "for your meditation" section shows group cards only when at least one theme has a
        // non-blank group.
        for (ThemeCard theme : visible) {
            if (!theme.group.trim().isEmpty()) {
                hasGroups = true;
                break;
            }
        }
        // The highest-ranked theme becomes the featured card and leaves `visible`, so the indices
        // below start at the second theme.
        if (!visible.isEmpty()) {
            addFeaturedThemeCard(visible.remove(0), previews);
            if (!visible.isEmpty()) addThemeSectionHeader(AppText.get(R.string.ui_themes_populaires_3cdeaf7), true);
        }
        // Up to six "popular" cards follow. With 10 visible themes, one is featured and 9 remain;
        // indices 0–5 are popular. Without groups, index 6 becomes a second featured card
        // (featuredCount 7), and indices 7–8 go under "all themes".
        int featuredCount = Math.min(6, visible.size());
        String currentGroup = null;
        for (int i = 0; i < featuredCount; i++) {
            ThemeCard theme = visible.get(i);
            String key = themeGroupingKey(theme);
            // A subheader is added only when the key changes, which works because the sort kept
            // each group together.
            if (!"NONE".equals(collectionGrouping) && !key.equals(currentGroup)) {
                currentGroup = key;
                finishGridRow();
                TextView header = BibleUi.text(activity, key, 16, 0xff111111);
                header.setTypeface(BibleUi.sans(activity, 600));
                header.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 15), 0, BibleUi.dp(activity, 4));
                list.addView(header);
            }
            appendThemeCard(theme, previews);
        }
        // Group cards are preferred here; without groups, the next theme becomes a second featured
        // card and `featuredCount` moves past it.
        if (hasGroups) {
            finishGridRow();
            addThemeSectionHeader(AppText.get(R.string.ui_pour_votre_meditation_ad2dce4), false);
            for (ThemeGroup group : groupedThemes) appendThemeGroupCard(group);
        } else if (visible.size() > featuredCount) {
            finishGridRow();
            addThemeSectionHeader(AppText.get(R.string.ui_pour_votre_meditation_ad2dce4), false);
            addFeaturedThemeCard(visible.get(featuredCount), previews);
            featuredCount++;
        }
        // Themes past `featuredCount` get their own section, and `currentGroup` is reset so the
        // first one gets a subheader again.
        if (featuredCount < visible.size()) {
            finishGridRow();
            addThemeSectionHeader(AppText.get(R.string.ui_tous_les_themes_ca772c5), true);
            currentGroup = null;
            for (int i = featuredCount; i < visible.size(); i++) {
                ThemeCard theme = visible.get(i);
                String key = themeGroupingKey(theme);
                if (!"NONE".equals(collectionGrouping) && !key.equals(currentGroup)) {
                    currentGroup = key;
                    finishGridRow();
                    TextView header = BibleUi.text(activity, key, 15, 0xff111111);
                    header.setTypeface(BibleUi.sans(activity, 600));
                    header.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 3));
                    list.addView(header);
                }
                appendThemeCard(theme, previews);
            }
        }
        // Previews are loaded once, after every placeholder TextView has been added.
        loadThemeVersePreviews(previews);
        return visibleCount;
    }

    /**
     * Buckets themes by their raw group with ThemeCatalogPolicy.groups, wraps each bucket as a
     * ThemeGroup, and sorts by total count (descending) and then label, ignoring case.
     */
    private ArrayList<ThemeGroup> themeGroups(List<ThemeCard> source) {
        ArrayList<ThemeGroup> groups = new ArrayList<>();
        for (List<ThemeCard> sameGroup : ThemeCatalogPolicy
                .groups(source, theme -> theme.group).values()) {
            groups.add(new ThemeGroup(sameGroup));
        }
        groups.sort((left, right) -> {
            int byCount = Integer.compare(right.count(), left.count());
            if (byCount != 0) return byCount;
            return left.label.compareToIgnoreCase(right.label);
        });
        return groups;
    }

    /**
     * Styles the card from the group's first theme. A tap opens the group by that theme's
     * normalised group text rather than `label`, which may be the localised no-group fallback.
     */
    private void appendThemeGroupCard(ThemeGroup group) {
        ThemeCard representative = group.themes.get(0);
        LinearLayout preview = BibleUi.card(activity, parseColor(representative.color, 0xffccf3f2));
        preview.setBackground(CarnetAppearanceSheet.cardBackground(
            activity, representative.style, representative.color));
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 18));
        icon.addView(CarnetAppearanceSheet.icon(activity, representative.icon,
            CarnetAppearanceSheet.iconColor(activity, representative.color)),
            new FrameLayout.LayoutParams(BibleUi.dp(activity, 30), BibleUi.dp(activity, 30), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(
            BibleUi.dp(activity, 58), BibleUi.dp(activity, 58)));
        LinearLayout text = BibleUi.column(activity);
        text.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 6), 0);
        TextView name = BibleUi.text(activity, group.label, 21, 0xff111111);
        name.setTypeface(BibleUi.serif(activity, 600));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        text.addView(BibleUi.text(activity, group.themes.size()
                + AppText.get(R.string.ui_themes_98cf165)
                + group.summary(),
            12, 0xff70758d));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff111111)),
            new LinearLayout.LayoutParams(BibleUi.dp(activity, 23), BibleUi.dp(activity, 23)));
        preview.addView(row, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The tag names the card by group label so it can be found in the view tree.
        preview.setTag("theme-group:" + group.label);
        preview.setContentDescription(AppText.get(R.string.ui_ouvrir_le_groupe_aae77a7)
            + group.label + ", " + group.summary());
        preview.setOnClickListener(v -> openThemeGroup(
            representative.group.trim().replaceAll("\\s+", " ")));
        // Below 600dp the card goes straight into `list` after the pending grid row is closed;
        // wider layouts use appendFullCard.
        int contentWidth = activity.contentWidthDp();
        if (contentWidth < 600) {
            finishGridRow();
            list.addView(preview);
        } else {
            appendFullCard(preview);
        }
        BibleUi.pressAnimation(preview);
    }

    /**
     * Rebuilds all theme cards and searches them for `themeDetailId`. It always returns 1, even
     * when the theme is missing, because the missing case still renders a message and a back
     * button.
     */
    private int renderThemeDetail() {
        ThemeCard theme = null;
        for (ThemeCard candidate : buildThemeCards()) {
            if (candidate.id.equals(themeDetailId)) {
                theme = candidate;
                break;
            }
        }
        // Theme actions are disabled when no theme matched or when the theme is the
        // "__uncategorized__" pseudo-theme.
        if (themeActionsButton != null) {
            themeActionsButton.setEnabled(theme != null
                && !UNCATEGORIZED.equals(theme.id));
        }
        if (theme == null) {
            addEmptyState(AppText.get(R.string.ui_theme_indisponible_8d91c56),
                AppText.get(R.string.ui_ce_theme_a_ete_supprime_ou_son_module_nest_pas_installe_c8f8dae));
            list.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_retour_aux_themes_7e6a345), this::returnThemeParent));
            return 1;
        }
        // Effectively final copy of `theme`, so the click and share lambdas below can capture it.
        ThemeCard current = theme;
        BibleUi.setPageHeaderTitle(themePageHeader, current.name);
        LinearLayout header = BibleUi.card(activity, parseColor(current.color, 0xffccf3f2));
        header.setBackground(CarnetAppearanceSheet.cardBackground(
            activity, current.style, current.color));
        TextView name = BibleUi.text(activity, current.name, 29, 0xff111111);
        name.setTypeface(BibleUi.serif(activity, 600));
        header.addView(name);
        header.addView(BibleUi.subtitle(activity, themeSummary(current)));
        header.setOnLongClickListener(v -> {
            showThemeActions(current);
            return true;
        });
        // The link to the parent group appears only for themes with a non-blank group.
        if (!current.group.trim().isEmpty()) {
            TextView parent = themeGroupLink(current.group, 0xffe4ddff);
            parent.setTag("theme-detail-group");
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parentParams.topMargin = BibleUi.dp(activity, 8);
            header.addView(parent, parentParams);
        }
        Button shareTheme = BibleUi.quietButton(activity,
            AppText.get(R.string.ui_partager_tous_les_versets_64e207a),
            () -> shareTheme(current));
        shareTheme.setTag("theme-share-verses");
        shareTheme.setSingleLine(false);
        shareTheme.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 10),
            BibleUi.dp(activity, 14), BibleUi.dp(activity, 10));
        // Sharing is offered only when the theme has at least one verse.
        shareTheme.setEnabled(current.verseCount() > 0);
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shareParams.topMargin = BibleUi.dp(activity, 12);
        header.addView(shareTheme, shareParams);
        list.addView(header);
        // Notes come first, each with its reference label from `noteReferences`, or an empty label
        // when it has none.
        if (!current.notes.isEmpty()) {
            list.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.note_theme_notes_title)));
            for (Note note : current.notes) {
                addNoteCard(note, safe(noteReferences.get(note.getId()), ""));
            }
        }
        if (current.verseCount() > 0) {
            list.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_passages_du_theme_25085d5)));
        }
        ArrayList<ThemeVersePreview> previews = new ArrayList<>();
        // Local bookmarks keep their own module id for the preview. A tap opens the annotation and
        // a long press opens its actions.
        for (VerseAnnotation annotation : current.localBookmarks) {
            LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
            appendFullCard(card);
            String reference = safe(annotationReferences.get(annotation.getId()), "");
            View row = appendThemeVerseRow(card, reference,
                safe(annotation.getComment(), ""), annotation.getRange(),
                annotation.getModuleId(), previews, () -> openAnnotation(annotation));
            row.setOnLongClickListener(v -> {
                showAnnotationActions(annotation);
                return true;
            });
        }
        // Imported bookmarks load their preview with a null module. Their actions need the source
        // set id and this theme's category index to find the bookmark.
        for (JSONObject bookmark : current.importedBookmarks) {
            LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
            appendFullCard(card);
            View row = appendThemeVerseRow(card, importedReference(bookmark),
                importedBookmarkSubtitle(bookmark), importedRange(bookmark), null,
                previews, () -> openImportedBookmark(current, bookmark));
            row.setOnLongClickListener(v -> {
                showImportedBookmarkActions(current.sourceSet.optString("id"),
                    current.categoryIndex, bookmark);
                return true;
            });
        }
        // A theme with neither verses nor notes shows an explicit empty message instead of a blank
        // page.
        if (current.count() == 0) {
            list.addView(BibleUi.subtitle(activity,
                AppText.get(R.string.ui_aucun_verset_dans_ce_theme_pour_linstant_f2db37c)));
        }
        loadThemeVersePreviews(previews);
        return 1;
    }

    /**
     * Adds a full-width title row; when `showActions` is true, a 42dp "tune" button opens the
     * theme organizer.
     */
    private void addThemeSectionHeader(String title, boolean showActions) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView section = BibleUi.text(activity, title, 18, 0xff111111);
        section.setTypeface(BibleUi.serif(activity, 600));
        row.addView(section, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (showActions) {
            row.addView(BibleUi.iconButton(activity, "tune",
                    AppText.get(R.string.ui_filtrer_et_organiser_les_themes_5d6473e),
                    this::showThemeOrganizer),
                new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 42), BibleUi.dp(activity, 42)));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = BibleUi.dp(activity, 12);
        params.bottomMargin = BibleUi.dp(activity, 3);
        list.addView(row, params);
    }

    /**
     * The preview source is chosen in priority order: the first local bookmark, else the first
     * imported bookmark, else the first note. Only the first two give a verse range, and imported
     * bookmarks carry no module, so their text comes from whatever Bible matches the numbering.
     */
    private void addFeaturedThemeCard(ThemeCard card, List<ThemeVersePreview> previews) {
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(CarnetAppearanceSheet.cardBackground(activity, card.style, card.color));
        hero.setPadding(BibleUi.dp(activity, 18.0F), BibleUi.dp(activity, 16.0F),
                BibleUi.dp(activity, 18.0F), BibleUi.dp(activity, 16.0F));
        hero.setClipToOutline(true);
        hero.setElevation(BibleUi.dp(activity, 1.0F));
        hero.addView(new BibleArtworkView(activity, 6),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 126.0F), BibleUi.dp(activity, 124.0F),
                        Gravity.END | Gravity.BOTTOM));
        LinearLayout copy = BibleUi.column(activity);
        copy.setPadding(0, 0, BibleUi.dp(activity, 28.0F), 0);
        TextView title = BibleUi.text(activity, card.name, 23, 0xFF111111);
        title.setTypeface(BibleUi.serif(activity, 600));
        copy.addView(title);
        TextView summary = BibleUi.subtitle(activity, themeSummary(card));
        summary.setPadding(0, BibleUi.dp(activity, 1.0F), 0, 0);
        copy.addView(summary);
        // These defaults let each later section be skipped: a null range means no verse preview,
        // and an empty reference or note means no chip or note line.
        VerseRange previewRange = null;
        String previewModule = null;
        String verseReference = "";
        String note = "";
        if (!card.localBookmarks.isEmpty()) {
            VerseAnnotation first = card.localBookmarks.get(0);
            previewRange = first.getRange();
            previewModule = first.getModuleId();
            verseReference = safe(annotationReferences.get(first.getId()), "");
            note = safe(first.getComment(), "");
        } else if (!card.importedBookmarks.isEmpty()) {
            JSONObject first = card.importedBookmarks.get(0);
            previewRange = importedRange(first);
            verseReference = importedReference(first);
            note = importedBookmarkSubtitle(first);
        } else if (!card.notes.isEmpty()) {
            Note first = card.notes.get(0);
            // A note-only theme shows the note title joined to the visible text of its HTML
            // content. There is no verse preview in that case.
            note = first.getTitle() + " · "
                    + SearchTextProjection.htmlVisibleText(first.getRawContent());
        }
        if (!verseReference.isEmpty()) {
            TextView referenceChip = tag(verseReference, 0xffe4ddff, 0xFF493BD5);
            LinearLayout.LayoutParams referenceParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            referenceParams.topMargin = BibleUi.dp(activity, 7.0F);
            copy.addView(referenceChip, referenceParams);
        }
        // The placeholder text stays until the caller passes the same previews list to
        // loadThemeVersePreviews.
        if (previewRange != null) {
            TextView verseText = BibleUi.text(activity,
                    AppText.get(R.string.ui_chargement_du_passage_6849b41),
                    15,
                    0xFF111111);
            verseText.setTypeface(BibleUi.serif(activity, 400));
            verseText.setMaxLines(3);
            verseText.setEllipsize(TextUtils.TruncateAt.END);
            verseText.setPadding(0, BibleUi.dp(activity, 7.0F), 0, 0);
            copy.addView(verseText);
            previews.add(new ThemeVersePreview(previewRange, previewModule, verseText));
        }
        // Trimmed before the check, so a comment made only of spaces adds no line.
        if (!note.trim().isEmpty()) {
            TextView noteText = BibleUi.text(activity, note, 13, 0xFF70758D);
            noteText.setMaxLines(2);
            noteText.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(noteText);
        }
        hero.addView(copy, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        FrameLayout arrow = new FrameLayout(activity);
        arrow.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 22));
        arrow.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF111111)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 20.0F), BibleUi.dp(activity, 20.0F),
                        Gravity.CENTER));
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(BibleUi.dp(activity, 42.0F),
                BibleUi.dp(activity, 42.0F), Gravity.TOP | Gravity.END);
        arrowParams.topMargin = BibleUi.dp(activity, 10.0F);
        arrowParams.rightMargin = BibleUi.dp(activity, 10.0F);
        hero.addView(arrow, arrowParams);
        arrow.setContentDescription(AppText.get(R.string.ui_ouvrir_le_theme_103fde6) + card.name);
        // The arrow and the whole hero both open the theme page, and a long press opens the theme
        // actions instead.
        arrow.setOnClickListener(clicked -> openThemePage(card.id));
        hero.setOnClickListener(clicked -> openThemePage(card.id));
        hero.setOnLongClickListener(clicked -> {
            showThemeActions(card);
            return true;
        });
        appendFullCard(hero);
        BibleUi.pressAnimation(hero);
    }

    /**
     * The group filter wins over the colour filter. "__ungrouped__" matches cards whose group is
     * blank after trimming. Any other group is compared through ThemeCatalogPolicy.groupKey on
     * both sides, so spellings that share a key match. The colour test normalizes only the card's
     * colour, so collectionFilterColor must already be stored in normalized form.
     */
    private boolean matchesCollectionFilter(ThemeCard card) {
        if (collectionFilterGroup != null) {
            if ("__ungrouped__".equals(collectionFilterGroup)) {
                return card.group.trim().isEmpty();
            }
            return ThemeCatalogPolicy.groupKey(card.group).equals(
                    ThemeCatalogPolicy.groupKey(collectionFilterGroup));
        }
        if (collectionFilterColor != null) {
            return normalizedColor(card.color).equals(collectionFilterColor);
        }
        return true;
    }

    /**
     * Blank groups share the localized no-group label, and other groups are trimmed, so "  Psalms
     * " and "Psalms" fall under one key.
     */
    private String themeGroupingKey(ThemeCard card) {
        if ("GROUP".equals(collectionGrouping)) {
            return card.group.trim().isEmpty()
                    ? AppText.get(R.string.ui_sans_groupe_317b40f)
                    : card.group.trim();
        }
        if ("COLOR".equals(collectionGrouping)) return card.colorLabel;
        return "";
    }

    /**
     * The LinkedHashMap keeps the first-insertion order: local categories, then the uncategorized
     * bucket when first needed, then imported categories, then themes that only notes mention. A
     * later put with an existing id replaces the card but keeps its original position, so an
     * imported category whose id equals a local one takes over that slot and drops the local
     * bookmarks already added.
     */
    private ArrayList<ThemeCard> buildThemeCards() {
        LinkedHashMap<String, ThemeCard> values = new LinkedHashMap<>();
        for (BookmarkCategory category : categories) {
            ThemeCard card = new ThemeCard(category.getId(),
                    ThemeNamePresentation.theme(category.getName()), category.getColor(), category.getGroupName(),
                    "Bible", category.getCardStyle(), category.getCardIcon(), null, null, -1);
            values.put(card.id, card);
        }
        ThemeCard unclassified = null;
        for (VerseAnnotation annotation : annotations) {
            // Only BOOKMARK annotations become passages. Those whose category id matches no card
            // all go into one "__uncategorized__" card, which is created on first need.
            if (annotation.getType() != VerseAnnotation.Type.BOOKMARK) continue;
            ThemeCard card = values.get(annotation.getCategoryId());
            if (card == null) {
                if (unclassified == null) {
                    unclassified = new ThemeCard(UNCATEGORIZED,
                            AppText.get(R.string.ui_sans_theme_09272a1), "#DDE2EE", "", "Bible",
                            null, null, -1);
                    values.put(UNCATEGORIZED, unclassified);
                }
                card = unclassified;
            }
            card.localBookmarks.add(annotation);
        }
        // Collections without a payload or a categories array are skipped, as are null category
        // entries. Because of this, payload is never null at the later payload.optString call.
        for (JSONObject collection : itemsOfKind("BOOKMARK_SET")) {
            JSONObject payload = collection.optJSONObject("payload");
            JSONArray importedCategories = payload == null
                    ? null : payload.optJSONArray("categories");
            if (importedCategories == null) continue;
            for (int i = 0; i < importedCategories.length(); i++) {
                JSONObject category = importedCategories.optJSONObject(i);
                if (category == null) continue;
                // The id comes from the collection id, the category and its index, and
                // noteThemeLabel computes it the same way, so both lookups agree.
                String id = MyBibleThemeIds.of(collection.optString("id", ""), category, i);
                // A stored appearance for the imported theme overrides the default. The default
                // colour is the category's own colour, else the palette colour for index i.
                CarnetAppearanceSheet.Appearance appearance =
                        CarnetAppearanceStore.getImportedTheme(activity, id,
                                category.optString("color", VerseCollectionPicker.colorForIndex(i)));
                ThemeCard card = new ThemeCard(id,
                        ThemeNamePresentation.theme(category.optString("name",
                                AppText.get(R.string.ui_sans_nom_645da93))),
                        CarnetAppearanceSheet.themeColorValue(appearance.color),
                        category.optString("group", ""),
                        ThemeNamePresentation.collection(payload.optString("name",
                                AppText.get(R.string.ui_collection_de_versets_f527457))),
                        appearance.style, appearance.icon, collection, category, i);
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                if (bookmarks != null) {
                    for (int j = 0; j < bookmarks.length(); j++) {
                        JSONObject bookmark = bookmarks.optJSONObject(j);
                        if (bookmark != null) card.importedBookmarks.add(bookmark);
                    }
                }
                values.put(id, card);
            }
        }
        // Notes with a null or empty theme id are left out. An id that matches no card creates a
        // placeholder card named from the theme name stored on the note.
        for (Note note : notes) {
            String themeId = note.getThemeId();
            if (themeId == null || themeId.isEmpty()) continue;
            ThemeCard card = values.get(themeId);
            if (card == null) {
                card = new ThemeCard(themeId, note.getThemeName(),
                        "#E4DDFF", "", "Bible", null, null, -1);
                values.put(themeId, card);
            }
            card.notes.add(note);
        }
        return new ArrayList<>(values.values());
    }

    /**
     * Joins two plural strings with a middle dot: the first counts card.verseCount(), the second
     * card.notes.size().
     */
    private String themeSummary(ThemeCard card) {
        return AppText.quantity(R.plurals.note_theme_passages, card.verseCount())
                + " · "
                + AppText.quantity(R.plurals.note_theme_notes, card.notes.size());
    }

    /**
     * Prefers the live name: first a local category with the same id, then an imported category
     * whose computed id matches. Only if neither is found does it return the name saved on the
     * note. An empty or null id gives an empty label.
     */
    private String noteThemeLabel(Note note) {
        String themeId = note.getThemeId();
        if (themeId == null || themeId.isEmpty()) return "";
        for (BookmarkCategory category : categories) {
            if (category.getId().equals(themeId)) {
                return ThemeNamePresentation.theme(category.getName());
            }
        }
        for (JSONObject collection : itemsOfKind("BOOKMARK_SET")) {
            JSONObject payload = collection.optJSONObject("payload");
            JSONArray importedCategories = payload == null
                    ? null : payload.optJSONArray("categories");
            if (importedCategories == null) continue;
            for (int i = 0; i < importedCategories.length(); i++) {
                JSONObject category = importedCategories.optJSONObject(i);
                if (category != null
                        && MyBibleThemeIds.of(collection.optString("id"), category, i).equals(themeId)) {
                    return ThemeNamePresentation.theme(category.optString("name", note.getThemeName()));
                }
            }
        }
        return note.getThemeName();
    }

    /**
     * Draws the grid form of a theme card. In compact mode the header stacks vertically and the
     * chevron is hidden.
     */
    private void appendThemeCard(ThemeCard card, List<ThemeVersePreview> previews) {
        LinearLayout row = BibleUi.card(activity, 0xFFFDFDFF);
        row.setBackground(CarnetAppearanceSheet.cardBackground(
                activity, card.style, card.color));
        row.setPadding(BibleUi.dp(activity, 12.0F), BibleUi.dp(activity, 11.0F),
                BibleUi.dp(activity, 10.0F), BibleUi.dp(activity, 10.0F));
        LinearLayout getTheme = BibleUi.row(activity);
        getTheme.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(BibleUi.rounded(activity,
                CarnetAppearanceSheet.colorForCard(activity, card.color), BibleUi.dp(activity, 13.0F)));
        icon.addView(CarnetAppearanceSheet.icon(activity, card.icon,
                        CarnetAppearanceSheet.iconColor(activity, card.color)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 27.0F), BibleUi.dp(activity, 27.0F),
                        Gravity.CENTER));
        getTheme.addView(icon, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48.0F),
                BibleUi.dp(activity, 48.0F)));
        LinearLayout copy = BibleUi.column(activity);
        copy.setPadding(BibleUi.dp(activity, 9.0F), 0, BibleUi.dp(activity, 3.0F), 0);
        TextView name = BibleUi.text(activity, card.name, 15, 0xFF111111);
        name.setTypeface(BibleUi.serif(activity, 600));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(name);
        copy.addView(BibleUi.text(activity, themeSummary(card), 11, 0xFF70758D));
        getTheme.addView(copy, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        getTheme.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF111111)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 20.0F), BibleUi.dp(activity, 20.0F)));
        // The chevron is found as the last child of getTheme, so it must stay the last view added
        // above.
        if (compactGridCards()) {
            getTheme.setOrientation(LinearLayout.VERTICAL);
            getTheme.setGravity(Gravity.START);
            copy.setPadding(0, BibleUi.dp(activity, 7.0F), 0, 0);
            copy.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            View chevron = getTheme.getChildAt(getTheme.getChildCount() - 1);
            chevron.setVisibility(View.GONE);
        }
        row.addView(getTheme);
        if (!card.group.trim().isEmpty()) {
            // parseColor falls back to the fixed tint when the card colour cannot be parsed.
            row.addView(themeGroupLink(card.group,
                    parseColor(card.color, 0xffe4ddff)));
        }
        getTheme.setOnClickListener(clicked -> openThemePage(card.id));
        row.setOnClickListener(clicked -> openThemePage(card.id));
        row.setContentDescription(AppText.get(R.string.ui_ouvrir_le_theme_103fde6)
                + card.name + AppText.get(R.string.ui_dans_une_nouvelle_page_du_carnet_8eca544));
        row.setOnLongClickListener(clicked -> {
            showThemeActions(card);
            return true;
        });
        appendGridCard(row);
        BibleUi.pressAnimation(row);
    }

    /**
     * The placeholder reads as unavailable when the range is null and as loading otherwise. Only
     * rows with a range are added to previews, so only they are ever filled in. A divider follows
     * each row, and the row is returned so the caller can adjust it.
     */
    private LinearLayout appendThemeVerseRow(LinearLayout container, String title,
                                           String subtitle, VerseRange range, String moduleId,
                                           List<ThemeVersePreview> previews, Runnable click) {
        LinearLayout row = BibleUi.column(activity);
        row.setMinimumHeight(BibleUi.dp(activity, 45.0F));
        row.setPadding(BibleUi.dp(activity, 8.0F), BibleUi.dp(activity, 8.0F), BibleUi.dp(activity, 6.0F),
                BibleUi.dp(activity, 8.0F));
        TextView titleView = BibleUi.text(activity, title, 14, 0xFF493BD5);
        titleView.setTypeface(BibleUi.sans(activity, 600));
        row.addView(titleView);
        TextView verseView = BibleUi.text(activity,
                AppText.get(range == null
                        ? R.string.ui_texte_biblique_indisponible_1102dc6
                        : R.string.ui_chargement_du_verset_6fba167),
                14, 0xFF111111);
        verseView.setMaxLines(4);
        verseView.setEllipsize(TextUtils.TruncateAt.END);
        verseView.setLineSpacing(BibleUi.dp(activity, 2.0F), 1);
        row.addView(verseView);
        if (range != null) previews.add(new ThemeVersePreview(range, moduleId, verseView));
        if (!subtitle.trim().isEmpty()) {
            TextView note = BibleUi.text(activity, subtitle, 13, 0xFF70758D);
            note.setMaxLines(2);
            note.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(note);
        }
        row.setOnClickListener(clicked -> click.run());
        container.addView(row);
        BibleUi.rule(activity, container);
        return row;
    }

    /**
     * The counter is raised before the empty check, so even an empty load makes any earlier
     * pending load stale.
     */
    private void loadThemeVersePreviews(List<ThemeVersePreview> previews) {
        long identity = ++themePreviewGeneration;
        if (previews.isEmpty()) return;
        services.execute(() -> {
            // Each preview is read on its own. A failure becomes the unavailable message for that
            // view only and does not stop the other reads. Keys are compared by view identity.
            IdentityHashMap<TextView, String> values = new IdentityHashMap<>();
            for (ThemeVersePreview preview : previews) {
                try {
                    values.put(preview.view, readThemeVersePreview(preview));
                } catch (Exception ignored) {
                    values.put(preview.view,
                            AppText.get(R.string.ui_texte_biblique_indisponible_pour_cette_reference_cb9557f));
                }
            }
            return values;
        }, values -> {
            // Results are dropped if the screen generation changed or a newer load has started.
            // Views with no parent have been removed from the layout and are skipped.
            if (!activity.isCurrent(generation) || identity != themePreviewGeneration) return;
            for (Map.Entry<TextView, String> entry : values.entrySet()) {
                if (entry.getKey().getParent() != null) entry.getKey().setText(entry.getValue());
            }
        }, error -> {
            // If the whole task fails, every still-attached preview shows the unavailable message.
            if (!activity.isCurrent(generation) || identity != themePreviewGeneration) return;
            for (ThemeVersePreview preview : previews) {
                if (preview.view.getParent() != null) {
                    preview.view.setText(AppText.get(R.string.ui_texte_biblique_indisponible_pour_cette_reference_cb9557f));
                }
            }
        });
    }

    // Reads at most eight chapters and eight verses of the passage.
    private String readThemeVersePreview(ThemeVersePreview preview) throws IOException {
        VerseRange range = preview.range;
        Numbering numbering = range.getStart().getNumbering();
        String moduleId = preview.moduleId;
        // The stored module is reused only if it exists, is active, is a BIBLE, and has the same
        // numbering as the range. For example, a RUSSIAN range with a module whose metadata lacks
        // russian_numbering (read as STANDARD) goes to services.findBible instead.
        ModuleDescriptor stored = moduleId == null ? null : services.catalog().get(moduleId);
        if (stored == null || !stored.isActive() || stored.getType() != ModuleType.BIBLE
                || SqliteColumns.numbering(stored) != numbering) {
            moduleId = services.findBible(numbering);
        }
        if (moduleId == null) {
            return AppText.get(R.string.ui_aucun_module_bible_installe_pour_cette_reference_cdd8ba1);
        }
        // The descriptor is looked up again because moduleId may now be the replacement from
        // findBible.
        ModuleDescriptor descriptor = services.catalog().get(moduleId);
        if (descriptor == null) {
            return AppText.get(R.string.ui_aucun_module_bible_installe_pour_cette_reference_cdd8ba1);
        }
        StringBuilder builder = new StringBuilder();
        int maximumChapters = 8;
        int maximumVerses = 8;
        // Chapters run from start to end and stop after eight chapters or once eight verses are
        // collected. For a range 3:5–5:2, chapter 3 keeps verses from 5 on, chapter 4 keeps all,
        // and chapter 5 keeps verses up to 2.
        int finalChapter = range.getEnd().getChapter();
        int chaptersRead = 0;
        int versesRead = 0;
        for (int chapter = range.getStart().getChapter(); chapter <= finalChapter
                && chaptersRead < maximumChapters && versesRead < maximumVerses; chapter++, chaptersRead++) {
            // Every chapter is read from the start book, so the range is treated as lying within
            // that one book.
            List<Verse> verses = services.modules().chapter(moduleId,
                    range.getStart().getBookNumber(), chapter);
            for (Verse verse : verses) {
                int number = verse.getRef().getVerse();
                if (chapter == range.getStart().getChapter()
                        && number < range.getStart().getVerse()) continue;
                if (chapter == range.getEnd().getChapter()
                        && number > range.getEnd().getVerse()) continue;
                // Verse markup is parsed with the module metadata, and runs of whitespace collapse
                // to single spaces. Verses left empty are skipped and do not count toward the cap.
                String text = VerseTextParser.parse(verse.getRawText(), verse.getRef().getBookNumber(),
                        descriptor.getMetadata()).getVisibleText().trim().replaceAll("\\s+", " ");
                if (text.isEmpty()) continue;
                if (builder.length() > 0) builder.append(' ');
                builder.append(text);
                versesRead++;
                if (versesRead >= maximumVerses) break;
            }
        }
        // When no verse text is collected, this message is returned instead of an empty string.
        if (versesRead == 0) {
            return AppText.get(R.string.ui_le_texte_de_ce_passage_nest_pas_disponible_dans_le_module__770cca3);
        }
        // The ellipsis is added when the range spans eight or more chapters or the verse cap was
        // reached. A range of exactly eight verses therefore also ends with " …".
        if (finalChapter - range.getStart().getChapter() >= maximumChapters
                || versesRead >= maximumVerses) {
            builder.append(" …");
        }
        return builder.toString();
    }

    /**
     * Each field accepts two key spellings. bookNumber is required: getInt throws when it is
     * missing, and that exception is caught, so null is returned. Start parts default to 0, and
     * the end defaults to the start, so a bookmark with only a start is a single verse. Any
     * RuntimeException raised while building the refs also gives null.
     */
    private VerseRange importedRange(JSONObject object) {
        try {
            Numbering numbering = object.optBoolean("russianNumbering",
                    object.optBoolean("isForRussianNumbering", false))
                    ? Numbering.RUSSIAN : Numbering.STANDARD;
            VerseRef start = new VerseRef(numbering, object.getInt("bookNumber"),
                    object.optInt("startChapter", object.optInt("startChapterNumber", 0)),
                    object.optInt("startVerse", object.optInt("startVerseNumber", 0)));
            VerseRef end = new VerseRef(numbering, start.getBookNumber(),
                    object.optInt("endChapter", object.optInt("endChapterNumber", start.getChapter())),
                    object.optInt("endVerse", object.optInt("endVerseNumber", start.getVerse())));
            return new VerseRange(start, end);
        } catch (RuntimeException | JSONException ignored) {
            return null;
        }
    }

    /**
     * Opens the start verse of an imported bookmark's range in a Bible whose verse numbering
     * matches. Three outcomes give three messages: no matching Bible, a lookup failure, or an
     * unreadable reference.
     */
    private void openImportedBookmark(ThemeCard theme, JSONObject bookmark) {
        try {
            VerseRange range = importedRange(bookmark);
            // A missing range is turned into an exception so it reaches the same invalid-reference
            // message as a malformed bookmark.
            if (range == null) throw new JSONException("Invalid reference");
            VerseRef open = range.getStart();
            Numbering numbering = open.getNumbering();
            // findBible runs as the background task, and the module it returns is handled in the
            // success callback. A null module means no installed Bible uses that numbering.
            services.execute(
                    () -> services.findBible(numbering),
                    module -> {
                        if (module == null) {
                            activity.feedback(AppText.get(R.string.ui_aucune_bible_installee_ne_peut_ouvrir_cette_reference_01a04bc));
                        } else {
                            activity.openDirectReader(module, open);
                        }
                    },
                    error -> activity.feedback(AppText.get(R.string.ui_cette_reference_nest_pas_disponible_3fb6740))
            );
        } catch (RuntimeException | JSONException error) {
            // Catches only failures raised before or while the lookup is scheduled. Failures
            // inside findBible arrive through the error callback instead.
            activity.feedback(AppText.get(R.string.ui_cette_reference_est_invalide_5ce6b6a));
        }
    }

    /**
     * Finds the category of a visible bookmark collection that a parsed theme id points to. The
     * set is matched on "id", and each category on the key MyBibleThemeIds.categoryKey computes
     * from the category and its position. It returns null when the collection is hidden by
     * itemsOfKind's filter or when no key matches.
     */
    private JSONObject findImportedCategory(MyBibleThemeIds.Parsed theme) {
        for (JSONObject item : itemsOfKind("BOOKMARK_SET")) {
            if (!theme.setId.equals(item.optString("id", ""))) continue;
            JSONObject payload = item.optJSONObject("payload");
            JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
            // The first collection with the right id but no categories ends the search, even if a
            // later record shares that id.
            if (categories == null) return null;
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.optJSONObject(index);
                if (category != null && theme.categoryKey.equals(MyBibleThemeIds.categoryKey(category, index))) return category;
            }
        }
        return null;
    }

    /**
     * Builds a white card with a 48dp rounded icon box beside a title and body column. Unlike note
     * and collection cards, it is added straight to `list`.
     */
    private void addEmptyState(String title, String body) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF);
        LinearLayout row = BibleUi.row(activity);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(BibleUi.rounded(activity, 0xFFE4DDFF, 18));
        iconBox.addView(new BibleIconView(activity, "note", BibleUi.accent(activity)), new FrameLayout.LayoutParams(BibleUi.dp(activity, 25), BibleUi.dp(activity, 25), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        LinearLayout text = BibleUi.column(activity);
        text.setPadding(BibleUi.dp(activity, 13), 0, 0, 0);
        TextView titleView = BibleUi.text(activity, title, 16, 0xFF111111);
        titleView.setTypeface(BibleUi.sans(activity, 600));
        text.addView(titleView);
        TextView message = BibleUi.text(activity, body, 13, 0xFF70758D);
        message.setGravity(Gravity.TOP);
        message.setLineSpacing(BibleUi.dp(activity, 2), 1.0f);
        message.setPadding(0, BibleUi.dp(activity, 3), 0, 0);
        text.addView(message);
        // Zero width with weight 1 lets the text column take all the width left beside the icon
        // box.
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(row);
        list.addView(card);
    }

    /**
     * Returns the matching records in their stored order, building a new list on every call.
     * Records without a "kind" never match, because optString then returns an empty string.
     * Bookmark sets must also pass the installed-module visibility check.
     */
    private List<JSONObject> itemsOfKind(String kind) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : importedItems) {
            if (!kind.equals(item.optString("kind"))) continue;
            if ("BOOKMARK_SET".equals(kind) && !ThemeCatalogPolicy.visibleCollection(item.optJSONObject("payload"), installedModules)) continue;
            result.add(item);
        }
        return result;
    }

    /**
     * Recomputes the filter on each call, so hidden collections are never counted.
     */
    private int importedCount(String kind) {
        return itemsOfKind(kind).size();
    }

    /**
     * An empty query matches everything. Otherwise the check tries the label, then each category
     * name, then each bookmark's reference, subtitle and category name. For example, query
     * "psaume" matches a category named "Psaumes" before any bookmark is scanned. Candidate text
     * is lower-cased with Locale.ROOT but the query is not, so the query needs to be lower-case
     * already.
     */
    private boolean matchesImportedSet(JSONObject item, String query) {
        if (query.isEmpty() || matchesImportedSetLabel(item, query)) return true;
        // Categories are read from the argument itself, so it must be the object that directly
        // holds "categories" and "name", the way addImportedSetCard passes the payload.
        JSONArray categories = item.optJSONArray("categories");
        if (categories == null) return false;
        for (int category = 0; category < categories.length(); category++) {
            JSONObject categoryObject = categories.optJSONObject(category);
            if (categoryObject == null) continue;
            String categoryName = categoryObject.optString("name", "");
            if (categoryName.toLowerCase(Locale.ROOT).contains(query)) return true;
            JSONArray bookmarks = categoryObject.optJSONArray("bookmarks");
            if (bookmarks == null) continue;
            for (int bookmark = 0; bookmark < bookmarks.length(); bookmark++) {
                JSONObject bookmarkObject = bookmarks.optJSONObject(bookmark);
                if (bookmarkObject == null) continue;
                // Joining the fields with spaces lets one contains test cover all three fields at
                // once.
                String text = importedReference(bookmarkObject)
                        + " " + importedBookmarkSubtitle(bookmarkObject)
                        + " " + categoryName;
                if (text.toLowerCase(Locale.ROOT).contains(query)) return true;
            }
        }
        return false;
    }

    /**
     * An unnamed collection falls back to the generic collection label, so searching for that
     * label also finds unnamed collections. The "default" and "recovered" flags match through
     * their localized labels, and those labels are not lower-cased before the test.
     */
    private boolean matchesImportedSetLabel(JSONObject item, String query) {
        if (item.optString("name", AppText.get(R.string.ui_collection_de_versets_f527457)).toLowerCase(Locale.ROOT).contains(query)) return true;
        if (item.optBoolean("default", false) && AppText.get(R.string.ui_par_defaut_feee766).contains(query)) return true;
        return item.optBoolean("recovered", false) && AppText.get(R.string.ui_copie_recuperee_45fd639).contains(query);
    }

    /**
     * Appearance is looked up by the import id, so color, background style and icon survive a
     * reload of the imported data. Tapping the card shows the full selectable text. A long press
     * and the "more" button both open the same actions menu.
     */
    private void addImportedNoteCard(JSONObject item, JSONObject payload) {
        CarnetAppearanceSheet.Appearance appearance =
                CarnetAppearanceStore.getImportedNote(activity, item.optString("id", ""));
        LinearLayout card = BibleUi.card(activity,
                CarnetAppearanceSheet.colorForCard(activity, appearance.color));
        card.setBackground(CarnetAppearanceSheet.cardBackground(
                activity, appearance.style, appearance.color));
        LinearLayout header = BibleUi.row(activity);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(BibleUi.rounded(activity,
                CarnetAppearanceSheet.colorForCard(activity, appearance.color), 15));
        iconBox.addView(CarnetAppearanceSheet.icon(activity,
                        appearance.icon, CarnetAppearanceSheet.iconColor(activity, appearance.color)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 24), BibleUi.dp(activity, 24), Gravity.CENTER));
        header.addView(iconBox, new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 44), BibleUi.dp(activity, 44)));
        View spacer = new View(activity);
        // Zero width with weight 1 makes this spacer push the actions button to the end of the
        // header.
        header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_la_note_a3a0416),
                        () -> showImportedNoteActions(item, payload)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44)));
        card.addView(header);

        String title = importedNoteTitle(payload);
        TextView titleView = BibleUi.text(activity, title, 18, 0xFF111111);
        titleView.setTypeface(BibleUi.serif(activity, 600));
        titleView.setPadding(0, BibleUi.dp(activity, 7), 0, BibleUi.dp(activity, 4));
        card.addView(titleView);

        String text = payload.optString("text", "");
        TextView body = BibleUi.text(activity, text, 15, 0xFF70758D);
        body.setGravity(Gravity.TOP);
        // The card previews at most four lines ending in an ellipsis. The full text is only in the
        // tap dialog.
        body.setMaxLines(4);
        body.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(body);
        // A missing or zero "updatedAt" adds no date line.
        if (item.optLong("updatedAt", 0L) > 0L) {
            TextView date = BibleUi.text(activity, formatDate(item.optLong("updatedAt", 0L)), 12, 0xFF70758D);
            card.addView(date);
        }
        // Title and text are captured when the card is built, so the dialog shows that snapshot
        // until the list is rebuilt.
        card.setOnClickListener(view -> {
            TextView content = BibleUi.text(activity, text, 15, 0xFF111111);
            content.setGravity(Gravity.TOP);
            content.setTextIsSelectable(true);
            ScrollView scroll = BibleUi.scroll(activity, content);
            new BibleDialog.Builder(activity)
                    .setTitle(title)
                    .setView(scroll)
                    .setPositiveButton(AppText.get(R.string.ui_fermer_5ab4ec6), null)
                    .show();
        });
        card.setOnLongClickListener(view -> {
            showImportedNoteActions(item, payload);
            return true;
        });
        appendFullCard(card);
    }

    /**
     * The title is trimmed. If it is empty, or equals the generic MyBible note label ignoring
     * case, the plain generic note label is used instead; for example, a title of "   " becomes
     * the generic label.
     */
    private String importedNoteTitle(JSONObject payload) {
        String title = payload.optString("title", "").trim();
        return title.isEmpty() || AppText.get(R.string.ui_note_mybible_0407438).equalsIgnoreCase(title)
                ? AppText.get(R.string.ui_note_2c924e3)
                : title;
    }

    /**
     * The handler relies on the fixed item order: 0 customize, 1 edit, 2 export, 3 share, and any
     * other index delete. Reordering the array means updating these branches. Delete asks for
     * confirmation, then removes the record by id in the background.
     */
    private void showImportedNoteActions(JSONObject item, JSONObject payload) {
        new BibleDialog.Builder(activity)
                .setTitle(importedNoteTitle(payload))
                .setItems(new String[]{
                        AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                        AppText.get(R.string.ui_modifier_la_note_d8d17e4),
                        AppText.get(R.string.ui_exporter_0cd84bd),
                        AppText.get(R.string.ui_partager_cbcb7f0),
                        AppText.get(R.string.ui_supprimer_la_note_5d7bc64)
                }, (dialog, which) -> {
                    if (which == 0) {
                        customizeImportedNote(item, payload);
                    } else if (which == 1) {
                        editImportedNote(item, payload);
                    } else if (which == 2 || which == 3) {
                        // This Note exists only to hand the imported title and text to the share
                        // or export path. Its other fields are empty, null or zero, and it is not
                        // saved.
                        Note note = new Note(item.optString("id"), "", importedNoteTitle(payload),
                                payload.optString("text", ""), Note.ContentFormat.TEXT, null, null, 0, 0);
                        if (which == 3) activity.shareNoteText(note);
                        else activity.offerNoteDocument(note);
                    } else {
                        new BibleDialog.Builder(activity)
                                .setTitle(AppText.get(R.string.ui_supprimer_cette_note_8ee812e)).setMessage(AppText.get(R.string.ui_la_note_sera_retiree_de_bible_et_de_ses_prochaines_synchro_b31aba1))
                                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (confirm, value) ->
                                        services.execute(() -> {
                                            services.myBibleProfile().deleteItem(item.optString("id"));
                                            return null;
                                        }, ignored -> {
                                            // After a successful delete, the activity is recreated
                                            // only if this screen's generation is still current.
                                            if (activity.isCurrent(generation)) activity.recreate();
                                        }, error -> activity.feedback(AppText.get(R.string.ui_la_note_na_pas_pu_etre_supprimee_970b94d))))
                                .show();
                    }
                })
                .show();
    }

    /**
     * The chosen appearance is stored locally under the import id, separately from the imported
     * payload. The list is then rebuilt with the current search.
     */
    private void customizeImportedNote(JSONObject item, JSONObject payload) {
        String importId = item.optString("id", "");
        CarnetAppearanceSheet.Appearance current =
                CarnetAppearanceStore.getImportedNote(activity, importId);
        CarnetAppearanceSheet.show(activity, current.style, current.color, current.icon, chosen -> {
            CarnetAppearanceStore.saveImportedNote(activity, importId, chosen);
            loadEntries(searchQuery);
        });
    }

    /**
     * Snapshots the payload JSON and "updatedAt" when the dialog opens. Both are later passed to
     * updatePayloadIfUnchanged as the state the edit started from. A RevisionConflictException is
     * shown with its own message, and any other failure shows a generic message.
     */
    private void editImportedNote(JSONObject item, JSONObject payload) {
        String original = payload.toString();
        long expectedUpdatedAt = item.optLong("updatedAt");
        LinearLayout content = BibleUi.column(activity);
        EditText title = new EditText(activity);
        title.setSingleLine(true);
        title.setHint(AppText.get(R.string.ui_titre_eb97899));
        title.setText(importedNoteTitle(payload));
        content.addView(title);
        EditText text = new EditText(activity);
        text.setHint(AppText.get(R.string.ui_texte_de_la_note_ed0024e));
        text.setGravity(Gravity.TOP);
        text.setMinLines(5);
        text.setText(payload.optString("text", ""));
        content.addView(text);
        TextView error = BibleUi.text(activity, "", 13, 0xFF70758D);
        content.addView(error);
        BibleDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_modifier_la_note_d8d17e4))
                .setView(content)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), null)
                .show();
        // The save button is fetched after show() and given its own listener, so the dialog closes
        // only in the success callback. On a preparation or save failure it stays open and keeps
        // the typed text.
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        save.setOnClickListener(view -> {
            JSONObject updated;
            try {
                // The payload is rebuilt from the snapshot on every click, so other payload fields
                // carry over unchanged and only the title (trimmed) and the text (as typed) are
                // replaced.
                updated = new JSONObject(original);
                updated.put("title", title.getText().toString().trim());
                updated.put("text", text.getText().toString());
            } catch (JSONException bad) {
                error.setText(AppText.get(R.string.ui_la_note_na_pas_pu_etre_preparee_293aac7));
                return;
            }
            // Saving is disabled while the save runs, which prevents a second submission, and is
            // enabled again on failure.
            save.setEnabled(false);
            services.execute(() -> {
                services.myBibleProfile().updatePayloadIfUnchanged(
                        item.optString("id"), updated, original, expectedUpdatedAt);
                return null;
            }, value -> {
                dialog.dismiss();
                if (activity.isCurrent(generation)) activity.recreate();
            }, failure -> {
                save.setEnabled(true);
                error.setText(failure instanceof RevisionConflictException
                        ? failure.getMessage()
                        : AppText.get(R.string.ui_la_note_na_pas_pu_etre_enregistree_votre_texte_est_conserv_b1e275b));
            });
        });
    }

    /**
     * Returns 0 when the payload has no categories, in which case no card is added. It returns 1
     * for a collapsed card. For an expanded card it returns the declared "bookmarkCount" clamped
     * to the range 1 to 60, so 250 gives 60 and 0 or a missing count gives 1. This result is based
     * on the declared count, not on how many rows are actually shown.
     */
    private int addImportedSetCard(
            JSONObject item,
            JSONObject payload,
            String query) {
        String setId = item.optString("id", "");
        boolean expanded = setId.equals(expandedImportedSetId);
        // When the collection's own label matches the query, its bookmarks are listed unfiltered.
        boolean metadataMatches = !query.isEmpty() && matchesImportedSetLabel(payload, query);
        JSONArray categories = payload.optJSONArray("categories");
        if (categories == null) return 0;
        LinearLayout card = BibleUi.card(activity, 0xFFFDFDFF);
        LinearLayout header = BibleUi.row(activity);
        String title = ThemeNamePresentation.collection(payload.optString("name", AppText.get(R.string.ui_collection_de_versets_f527457)));
        TextView label = BibleUi.text(activity, title, 16, 0xFF111111);
        label.setTypeface(BibleUi.sans(activity, 600));
        header.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (payload.optBoolean("default", false)) {
            header.addView(tag(AppText.get(R.string.ui_par_defaut_4550c68), 0xFFCCF3F2, 0xFF493BD5));
        }
        header.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_la_collection_95ad2d0) + title,
                        () -> showImportedSetActions(item, payload)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        card.addView(header);
        card.addView(BibleUi.subtitle(activity,
                payload.optInt("bookmarkCount", 0) + AppText.get(R.string.ui_passages_695a287) + categories.length() + AppText.get(R.string.ui_categories_6c0c9dd)));
        if (payload.optBoolean("recovered", false)) {
            card.addView(tag(AppText.get(R.string.ui_copie_recuperee_f7dc426), 0xFFFFDFD2, 0xFF493BD5));
        }
        int visibleBookmarks = 0;
        if (expanded) {
            // visibleBookmarks counts every match, while displayed stops adding rows at 60. With
            // 75 matches, 60 rows are shown and the overflow notice appears.
            int displayed = 0;
            for (int categoryIndex = 0; categoryIndex < categories.length(); categoryIndex++) {
                JSONObject category = categories.optJSONObject(categoryIndex);
                if (category == null) continue;
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                LinearLayout theme = BibleUi.row(activity);
                String themeName = ThemeNamePresentation.theme(category.optString("name", AppText.get(R.string.ui_sans_nom_645da93)));
                TextView themeLabel = tag(themeName, 0xFFCCF3F2, 0xFF493BD5);
                themeLabel.setMinHeight(BibleUi.dp(activity, 48));
                theme.addView(themeLabel,
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // Effectively-final copies let the actions lambda capture this category's index
                // and object.
                int categorySource = categoryIndex;
                JSONObject readableCategory = category;
                theme.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_du_theme_f3884de) + themeName,
                                () -> showImportedCategoryActions(setId, categorySource, readableCategory)),
                        new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
                card.addView(theme);
                if (bookmarks == null || bookmarks.length() == 0) {
                    card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_aucun_passage_dans_cette_categorie_3ffd63c)));
                    continue;
                }
                for (int bookmarkIndex = 0; bookmarkIndex < bookmarks.length(); bookmarkIndex++) {
                    JSONObject bookmark = bookmarks.optJSONObject(bookmarkIndex);
                    if (bookmark == null) continue;
                    String reference = importedReference(bookmark);
                    String description = importedBookmarkSubtitle(bookmark);
                    // Each bookmark is filtered only when there is a query and the label did not
                    // match. The category name is part of the searchable text, so a matching
                    // category shows all of its bookmarks.
                    if (!query.isEmpty() && !metadataMatches) {
                        String searchable = (reference
                                + " " + description
                                + " " + category.optString("name", "")).toLowerCase(Locale.ROOT);
                        if (!searchable.contains(query)) continue;
                    }
                    visibleBookmarks++;
                    if (displayed >= 60) continue;
                    LinearLayout row = BibleUi.column(activity);
                    TextView ref = BibleUi.text(activity, reference, 14, 0xFF493BD5);
                    ref.setTypeface(BibleUi.sans(activity, 600));
                    row.addView(ref);
                    if (!description.trim().isEmpty()) {
                        TextView subtitle = BibleUi.text(activity, description, 13, 0xFF70758D);
                        subtitle.setMaxLines(2);
                        subtitle.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(subtitle);
                    }
                    row.setMinimumHeight(BibleUi.dp(activity, 48));
                    row.setPadding(BibleUi.dp(activity, 8), BibleUi.dp(activity, 7),
                            BibleUi.dp(activity, 4), BibleUi.dp(activity, 7));
                    row.setOnClickListener(view -> {
                        try {
                            // The bookmark is parsed when tapped, with the same key spellings as
                            // its label. An unreadable reference gives a null range, which the
                            // catch below turns into the invalid-reference message. Only the start
                            // chapter and start verse are opened.
                            VerseRef verse = importedRange(bookmark).getStart();
                            Numbering numbering = verse.getNumbering();
                            services.execute(() -> services.findBible(numbering),
                                    module -> {
                                        if (module == null) activity.feedback(AppText.get(R.string.ui_aucune_bible_installee_ne_peut_ouvrir_cette_reference_01a04bc));
                                        else activity.openDirectReader(module, verse);
                                    }, error -> activity.feedback(AppText.get(R.string.ui_cette_reference_nest_pas_disponible_3fb6740)));
                        } catch (Exception error) {
                            activity.feedback(AppText.get(R.string.ui_cette_reference_est_invalide_5ce6b6a));
                        }
                    });
                    row.setOnLongClickListener(view -> {
                        // Bookmark actions locate the category by collection id and index, not by
                        // name.
                        showImportedBookmarkActions(item.optString("id"), categorySource, bookmark);
                        return true;
                    });
                    card.addView(row);
                    BibleUi.rule(activity, card);
                    displayed++;
                }
            }
            if (visibleBookmarks > 60) {
                card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_affichage_des_0c7f3c1) + 60 + AppText.get(R.string.ui_premiers_resultats_recherchez_un_passage_ou_un_commentaire_0513d2b)));
            }
            if (visibleBookmarks == 0 && !query.isEmpty()) {
                card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_aucun_passage_ne_correspond_a_cette_recherche_3808263)));
            }
        }
        // `expanded` is captured at build time, so a tap collapses this card or makes it the only
        // expanded one. The list is then rebuilt with the current search.
        card.setOnClickListener(view -> {
            expandedImportedSetId = expanded ? null : setId;
            render(searchQuery);
        });
        // The accessibility label names the action a tap will perform, either collapse or show,
        // followed by the collection title.
        card.setContentDescription((expanded ? AppText.get(R.string.ui_reduire_86a5250) : AppText.get(R.string.ui_afficher_5e80204)) + AppText.get(R.string.ui_la_collection_a932f34) + title);
        appendGridCard(card);
        if (!expanded) return 1;
        int totalBookmarks = payload.optInt("bookmarkCount", 1);
        return Math.max(1, Math.min(totalBookmarks, 60));
    }

    /**
     * Index 0 renames the collection, and any other index goes to the delete confirmation.
     */
    private void showImportedSetActions(JSONObject item, JSONObject payload) {
        new BibleDialog.Builder(activity)
                .setTitle(ThemeNamePresentation.collection(payload.optString("name", AppText.get(R.string.ui_collection_de_versets_f527457))))
                .setItems(new String[]{AppText.get(R.string.ui_renommer_la_collection_b017f11), AppText.get(R.string.ui_supprimer_la_collection_f8c7f2d)}, (dialog, which) -> {
                    if (which == 0) promptImportedSetRename(item, payload);
                    else confirmDeleteImportedSet(item, payload);
                })
                .show();
    }
    /**
     * Callback shape for saving a theme edit: it receives the edited name, group and color and may
     * throw, so a failed save can be reported instead of crashing.
     */
    private interface ThemeMutation { void save(String name, String group, String color) throws Exception; }

    /**
     * Renames a whole imported set. The new name is written to the payload and copied into every
     * bookmark it contains.
     */
    private void promptImportedSetRename(JSONObject set, JSONObject payload) {
        final String id = set.optString("id", "");
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(AppText.get(R.string.ui_nom_de_la_collection_0a0b556));
        input.setText(ThemeNamePresentation.collection(payload.optString("name", "")));
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_renommer_la_collection_b017f11))
                .setView(input)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (dialog, which) -> {
                    // The typed text is trimmed and passed through the same collection formatting
                    // used to prefill the field. An empty result is rejected before any background
                    // work starts.
                    final String value = ThemeNamePresentation.collection(input.getText() == null
                            ? "" : input.getText().toString().trim());
                    if (value.isEmpty()) {
                        activity.feedback(AppText.get(R.string.ui_donnez_un_nom_a_la_collection_4c47f9d));
                        return;
                    }
                    // If the name is unchanged, nothing is written and the screen is not
                    // recreated.
                    if (value.equals(payload.optString("name", ""))) return;
                    services.execute(() -> {
                        // The row is read again from the profile instead of reusing the payload
                        // passed in, so changes made since the dialog opened are kept.
                        // findImportedSetRow throws if the set is gone.
                        final JSONObject current = findImportedSetRow(id).optJSONObject("payload");
                        if (current == null) {
                            throw new IOException(AppText.get(R.string.ui_cette_collection_est_invalide_5ecb006));
                        }
                        // Each bookmark keeps its own setName copy, so the loop below updates
                        // every bookmark in every category to keep them in step with the set's
                        // name. Null categories and bookmark entries are skipped.
                        current.put("name", value);
                        final JSONArray categories = current.optJSONArray("categories");
                        if (categories != null) {
                            for (int c = 0; c < categories.length(); c++) {
                                final JSONObject category = categories.optJSONObject(c);
                                final JSONArray bookmarks = category == null ? null : category.optJSONArray("bookmarks");
                                if (bookmarks == null) continue;
                                for (int b = 0; b < bookmarks.length(); b++) {
                                    final JSONObject bookmark = bookmarks.optJSONObject(b);
                                    if (bookmark != null) bookmark.put("setName", value);
                                }
                            }
                        }
                        services.myBibleProfile().updatePayload(id, current);
                        return null;
                    }, ignored -> {
                        if (activity.isCurrent(generation)) activity.recreate();
                    }, error -> activity.feedback(AppText.get(R.string.ui_la_collection_na_pas_pu_etre_renommee_db218de)));
                })
                .show();
    }

    /**
     * Deletes an imported set only if it is unchanged since it was displayed. The check uses its
     * updatedAt value and the full payload text captured here.
     */
    private void confirmDeleteImportedSet(JSONObject set, JSONObject payload) {
        final String id = set.optString("id", "");
        // A value of -1 means the row had no timestamp, which turns off the timestamp part of the
        // check further down.
        final long updatedAt = set.optLong("updatedAt", -1L);
        final String snapshot = payload.toString();
        final int bookmarks = countImportedBookmarksInCategories(payload.optJSONArray("categories"));
        final int categories = payload.optJSONArray("categories") == null ? 0 : payload.optJSONArray("categories").length();
        // Builds the confirmation summary and adds a plural "s" when a count is not exactly 1. For
        // example, 3 bookmarks in 1 category gives "3", the passage label with "s", then "1" with
        // the category label and no "s".
        final String summary = bookmarks + AppText.get(R.string.ui_passage_697a0bf) + (bookmarks == 1 ? "" : "s")
                + AppText.get(R.string.ui_et_09ac970) + categories
                + AppText.get(R.string.ui_categorie_df24351) + (categories == 1 ? "" : "s")
                + AppText.get(R.string.ui_seront_supprimes_de_cette_collection_et_de_ses_prochaines__c43fc3f);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_supprimer_cette_collection_f868ace))
                .setMessage(summary)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (dialog, which) -> services.execute(() -> {
                    final JSONObject current = findImportedSetRow(id);
                    final JSONObject currentPayload = current.optJSONObject("payload");
                    // Because && binds tighter than ||, this throws in three cases: a known
                    // timestamp that no longer matches, a missing payload, or payload text that
                    // differs from the snapshot. For example, if 100 was shown and 120 is stored,
                    // the delete is refused.
                    if (updatedAt >= 0L && current.optLong("updatedAt", -1L) != updatedAt
                            || currentPayload == null || !snapshot.equals(currentPayload.toString())) {
                        throw new IOException(AppText.get(R.string.ui_cette_collection_a_change_depuis_laffichage_reessayez_apre_a0122da));
                    }
                    services.myBibleProfile().deleteItem(id);
                    return null;
                }, ignored -> {
                    if (activity.isCurrent(generation)) activity.recreate();
                }, error -> activity.feedback(AppText.get(R.string.ui_la_collection_na_pas_pu_etre_supprimee_8fdb7a5))))
                .show();
    }

    /**
     * Item 0 opens the theme editor, and any other choice asks to confirm deleting the category at
     * this index.
     */
    private void showImportedCategoryActions(String setId, int index, JSONObject category) {
        new BibleDialog.Builder(activity)
                .setTitle(ThemeNamePresentation.theme(category.optString("name", AppText.get(R.string.ui_theme_f366ea6))))
                .setItems(new String[]{
                        AppText.get(R.string.ui_modifier_le_theme_c90025b),
                        AppText.get(R.string.ui_supprimer_le_theme_d3a5c33)}, (dialog, which) -> {
                    if (which == 0) promptImportedCategoryRename(setId, index, category);
                    else confirmDeleteImportedCategory(setId, index, category);
                }).show();
    }

    private void promptImportedCategoryRename(String setId, int index, JSONObject category) {
        // The category's serialized text as displayed. matchingImportedCategory compares against
        // it later to detect a concurrent change.
        final String expected = category.toString();
        showThemeEditor(AppText.get(R.string.ui_personnaliser_le_theme_856672f),
                category.optString("name", ""), category.optString("group", ""),
                category.optString("color", VerseCollectionPicker.colorForIndex(index)),
                (name, group, color) -> {
                    // Inside the save callback the set is looked up again. A missing payload is
                    // passed on as a null array, so matchingImportedCategory reports the category
                    // as unavailable.
                    final JSONObject payload = findImportedSetRow(setId).optJSONObject("payload");
                    final JSONObject current = matchingImportedCategory(
                            payload == null ? null : payload.optJSONArray("categories"), index, expected);
                    current.put("name", name).put("group", group).put("color", color);
                    final JSONArray bookmarks = current.optJSONArray("bookmarks");
                    if (bookmarks != null) for (int b = 0; b < bookmarks.length(); b++) {
                        final JSONObject bookmark = bookmarks.optJSONObject(b);
                        // Bookmarks hold their own copies of the category name and color, so both
                        // are rewritten here. The group is stored only on the category.
                        if (bookmark != null) bookmark.put("category", name).put("color", color);
                    }
                    services.myBibleProfile().updatePayload(setId, payload);
                }, activity::recreate);
    }

    /**
     * Removes one category from an imported set after confirmation. It refuses when any personal
     * note still points at the theme derived from that category.
     */
    private void confirmDeleteImportedCategory(String setId, int index, JSONObject category) {
        final String expected = category.toString();
        final String theme = ThemeNamePresentation.theme(category.optString("name", AppText.get(R.string.ui_sans_nom_645da93)));
        final int bookmarks = countImportedBookmarks(category.optJSONArray("bookmarks"));
        final String message = bookmarks + AppText.get(R.string.ui_passage_697a0bf) + (bookmarks == 1 ? "" : "s")
                + AppText.get(R.string.ui_seront_retires_avec_bf9cc2c) + theme
                + AppText.get(R.string.ui_les_autres_categories_et_les_signets_natifs_du_carnet_rest_81669db);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_supprimer_cette_categorie_5c3f6a5))
                .setMessage(message)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (dialog, which) -> services.execute(() -> {
                    final JSONObject payload = findImportedSetRow(setId).optJSONObject("payload");
                    final JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
                    final JSONObject current = matchingImportedCategory(categories, index, expected);
                    // The theme id comes from the set id, the category and its index. A note whose
                    // getThemeId equals this id blocks the deletion.
                    final String themeId = MyBibleThemeIds.of(setId, current, index);
                    for (Note note : services.personal().notes(null)) {
                        if (themeId.equals(note.getThemeId())) {
                            // This exact message is what the error handler compares against, so it
                            // shows this specific reason instead of the generic failure text.
                            throw new IOException(AppText.get(R.string.note_theme_in_use));
                        }
                    }
                    // Removing by index is valid only because matchingImportedCategory has just
                    // confirmed that the same category still sits at this position.
                    categories.remove(index);
                    // The stored count is recomputed from the remaining categories rather than
                    // decremented, so it matches what is left.
                    payload.put("bookmarkCount", countImportedBookmarksInCategories(categories));
                    services.myBibleProfile().updatePayload(setId, payload);
                    return null;
                }, ignored -> {
                    if (activity.isCurrent(generation)) activity.recreate();
                }, error -> activity.feedback(AppText.get(R.string.note_theme_in_use).equals(error.getMessage())
                        ? error.getMessage() : AppText.get(R.string.ui_la_categorie_na_pas_pu_etre_supprimee_0b4eb7c))))
                .show();
    }

    /**
     * Searches the profile's BOOKMARK_SET rows one by one for the given id. It throws IOException
     * instead of returning null, so callers can dereference the result directly.
     */
    private JSONObject findImportedSetRow(String setId) throws IOException {
        for (JSONObject item : services.myBibleProfile().items("BOOKMARK_SET")) {
            if (setId.equals(item.optString("id"))) return item;
        }
        throw new IOException(AppText.get(R.string.ui_cette_collection_nest_plus_disponible_95b796d));
    }

    /**
     * Fails when the array is missing, when the index is out of range, or when the entry at that
     * index no longer serializes to the expected text. Any difference in that text, including in
     * its bookmarks, counts as a change.
     */
    private JSONObject matchingImportedCategory(JSONArray categories, int index, String expected)
            throws IOException {
        if (categories == null || index < 0 || index >= categories.length()) {
            throw new IOException(AppText.get(R.string.ui_ce_theme_nest_plus_disponible_64cd490));
        }
        final JSONObject current = categories.optJSONObject(index);
        if (current == null || !expected.equals(current.toString())) {
            throw new IOException(AppText.get(R.string.ui_la_categorie_a_change_depuis_laffichage_reessayez_apres_ac_891a2fd));
        }
        return current;
    }

    /**
     * Counts only the entries that are JSON objects. For example, [{}, "x", null, {}] gives 2.
     */
    private int countImportedBookmarks(JSONArray bookmarks) {
        if (bookmarks == null) return 0;
        int count = 0;
        for (int index = 0; index < bookmarks.length(); index++) {
            if (bookmarks.optJSONObject(index) != null) count++;
        }
        return count;
    }

    /**
     * Adds up the bookmark counts of all object-valued categories. A missing array gives 0.
     */
    private int countImportedBookmarksInCategories(JSONArray categories) {
        if (categories == null) return 0;
        int count = 0;
        for (int index = 0; index < categories.length(); index++) {
            final JSONObject category = categories.optJSONObject(index);
            if (category != null) count += countImportedBookmarks(category.optJSONArray("bookmarks"));
        }
        return count;
    }

    /**
     * Item 0 edits the bookmark's comment, prefilled from its first non-empty text field. Any
     * other choice asks to confirm removing the bookmark from its category.
     */
    private void showImportedBookmarkActions(String setId, int index, JSONObject bookmark) {
        new BibleDialog.Builder(activity)
                .setTitle(importedReference(bookmark))
                .setItems(new String[]{
                        AppText.get(R.string.ui_modifier_le_commentaire_b2824ef),
                        AppText.get(R.string.ui_retirer_de_la_collection_de69163)}, (dialog, which) -> {
                    if (which == 0) {
                        final EditText input = new EditText(activity);
                        input.setHint(AppText.get(R.string.ui_commentaire_du_passage_66295dd));
                        input.setText(importedBookmarkSubtitle(bookmark));
                        new BibleDialog.Builder(activity)
                                .setTitle(AppText.get(R.string.ui_commentaire_bcb916a))
                                .setView(input)
                                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (child, choice) ->
                                        updateImportedBookmark(setId, index, bookmark,
                                                input.getText() == null ? "" : input.getText().toString(), false))
                                .show();
                    } else new BibleDialog.Builder(activity)
                            .setTitle(AppText.get(R.string.ui_retirer_ce_passage_be202e2))
                            .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                            .setPositiveButton(AppText.get(R.string.ui_retirer_54ec24a), (child, choice) ->
                                    updateImportedBookmark(setId, index, bookmark, null, true))
                            .show();
                }).show();
    }

    /**
     * Finds the bookmark again in the live data and then either removes it or sets its comment.
     * Each break below leaves the loop over rows and falls through to the final throw.
     */
    private void updateImportedBookmark(String setId, int categoryIndex, JSONObject expectedBookmark,
                                        String comment, boolean remove) {
        services.execute(() -> {
            for (JSONObject item : services.myBibleProfile().items("BOOKMARK_SET")) {
                if (!setId.equals(item.optString("id"))) continue;
                final JSONObject payload = item.optJSONObject("payload");
                final JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
                // A missing set payload, a missing categories array or an out-of-range category
                // index all count as the bookmark being unavailable.
                if (categories == null || categoryIndex < 0 || categoryIndex >= categories.length()) break;
                final JSONObject category = categories.optJSONObject(categoryIndex);
                final JSONArray bookmarks = category == null ? null : category.optJSONArray("bookmarks");
                if (bookmarks == null) break;
                final String expectedId = expectedBookmark.optString("id", "");
                int found = -1;
                // Match by id when present, otherwise by the starting book, chapter and verse.
                for (int index = 0; index < bookmarks.length(); index++) {
                    final JSONObject bookmark = bookmarks.optJSONObject(index);
                    if (bookmark == null) continue;
                    // The test is an OR, so either a matching non-empty id or a matching start
                    // position selects the entry. Missing fields default to -1 on the stored side
                    // and -2 on the expected side, so two absent values never compare equal. The
                    // start position is read from startChapter or startVerse, falling back to
                    // startChapterNumber or startVerseNumber.
                    if (!expectedId.isEmpty() && expectedId.equals(bookmark.optString("id", "")) || (
                            bookmark.optInt("bookNumber", -1) == expectedBookmark.optInt("bookNumber", -2)
                                    && bookmark.optInt("startChapter",
                                    bookmark.optInt("startChapterNumber", -1))
                                    == expectedBookmark.optInt("startChapter",
                                    expectedBookmark.optInt("startChapterNumber", -2))
                                    && bookmark.optInt("startVerse",
                                    bookmark.optInt("startVerseNumber", -1))
                                    == expectedBookmark.optInt("startVerse",
                                    expectedBookmark.optInt("startVerseNumber", -2)))) {
                        found = index;
                        break;
                    }
                }
                if (found < 0) break;
                if (remove) {
                    // On removal the stored bookmarkCount is decremented but never below 0. For
                    // example, a count of 0 stays 0.
                    bookmarks.remove(found);
                    payload.put("bookmarkCount",
                            Math.max(0, payload.optInt("bookmarkCount", 0) - 1));
                } else {
                    final JSONObject bookmark = bookmarks.optJSONObject(found);
                    // The same text goes into both comment and description. dateModified records
                    // the edit time in epoch milliseconds.
                    bookmark.put("comment", comment).put("description", comment)
                            .put("dateModified", System.currentTimeMillis());
                }
                services.myBibleProfile().updatePayload(setId, payload);
                return null;
            }
            throw new IOException(AppText.get(R.string.ui_ce_passage_nest_plus_disponible_dans_la_collection_0ce13a5));
        }, ignored -> {
            if (activity.isCurrent(generation)) activity.recreate();
        }, error -> activity.feedback(AppText.get(R.string.ui_le_passage_na_pas_pu_etre_modifie_a1f4e1f)));
    }

    /**
     * Formats a reference such as "Book 3:16", or "Book 3:16–4:2" with an en dash when start and
     * end differ. The end's book is not shown. A null range produces the invalid-reference label.
     */
    private String importedReference(JSONObject bookmark) {
        final VerseRange range = importedRange(bookmark);
        if (range == null) return AppText.get(R.string.ui_reference_invalide_9240727);
        final VerseRef start = range.getStart();
        final VerseRef end = range.getEnd();
        final String book = importedBookNames.get(start.getBookNumber());
        return (book != null ? book : AppText.get(R.string.ui_livre_f3cec49) + start.getBookNumber()) + " "
                + start.getChapter() + ":" + start.getVerse()
                + (start.equals(end) ? "" : "\u2013" + end.getChapter() + ":" + end.getVerse());
    }

    /**
     * Returns the first non-blank value among comment, description, subtitle and note, checked in
     * that order, trimmed. If all are blank it returns an empty string.
     */
    private String importedBookmarkSubtitle(JSONObject bookmark) {
        if (bookmark == null) return "";
        for (String field : new String[]{"comment", "description", "subtitle", "note"}) {
            final String value = bookmark.optString(field, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Returns a bookmark's marked words. Stored selectedText is used first. Otherwise the first
     * active Bible module matching by id, or by abbreviation ignoring case, is used: its chapter
     * is loaded, the bookmarked verse is parsed with the module's metadata, and
     * ImportedWordMarkRenderer extracts the words.
     */
    private String readMarkedWords(JSONObject bookmark) throws IOException {
        final String stored = bookmark.optString("selectedText", "");
        if (!stored.isEmpty()) return stored;
        ModuleDescriptor module = null;
        for (ModuleDescriptor item : services.catalog().list()) {
            if (item.isActive() && item.getType() == ModuleType.BIBLE
                    && (item.getId().equals(bookmark.optString("moduleId"))
                    || item.getAbbreviation().equalsIgnoreCase(bookmark.optString("moduleAbbreviation")))) {
                module = item;
                break;
            }
        }
        // Without a matching active module the source text cannot be read, so the caller receives
        // an IOException.
        if (module == null) throw new IOException(AppText.get(R.string.ui_traduction_source_absente_ef08b30));
        for (Verse verse : services.modules().chapter(module.getId(),
                bookmark.optInt("bookNumber"), bookmark.optInt("chapter"))) {
            if (verse.getRef().getVerse() == bookmark.optInt("verse")) {
                return ImportedWordMarkRenderer.selectedText(VerseTextParser.parse(verse.getRawText(),
                        verse.getRef().getBookNumber(), module.getMetadata()).getVisibleText(), bookmark);
            }
        }
        // An empty string means the chapter loaded but contained no verse with the bookmark's
        // verse number.
        return "";
    }

    /**
     * Shares the text of every range in a theme. It is built from the theme's local bookmarks and
     * then its imported ones, and is sent either inline or as a cached file.
     */
    private void shareTheme(ThemeCard theme) {
        if (sharingTheme) return;
        if (theme.verseCount() == 0) {
            activity.feedback(AppText.get(R.string.ui_ce_theme_ne_contient_aucun_verset_99a2a1a));
            return;
        }
        sharingTheme = true;
        activity.feedback(AppText.get(R.string.ui_preparation_de_tous_les_versets_du_theme_f585f40));
        services.execute(() -> {
            final StringBuilder shared = new StringBuilder(theme.name + "\n\n");
            // The insertion-ordered set is passed to every appendFullThemeRange call. If it is
            // still empty after both loops, nothing could be prepared and the share fails with a
            // message.
            final Set<String> preparedRanges = new LinkedHashSet<>();
            for (VerseAnnotation bookmark : theme.localBookmarks) {
                appendFullThemeRange(shared, bookmark.getRange(), bookmark.getModuleId(), preparedRanges);
            }
            for (JSONObject bookmark : theme.importedBookmarks) {
                // Imported bookmarks are passed with a null module id, whereas local annotations
                // supply their own.
                appendFullThemeRange(shared, importedRange(bookmark), null, preparedRanges);
            }
            if (preparedRanges.isEmpty()) {
                throw new IOException(AppText.get(R.string.ui_aucun_texte_biblique_disponible_dans_ce_theme_4533fd0));
            }
            final String text = shared.toString();
            // Small themes are shared inline; larger ones go through a cached file.
            if (text.getBytes(StandardCharsets.UTF_8).length < 192 * 1024) {
                return new Object[]{text, null};
            }
            // The files live in a subfolder of the app cache directory. If the folder does not
            // exist and cannot be created, the share fails.
            final File directory = new File(activity.getCacheDir(), "shared-themes");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException(AppText.get(R.string.ui_le_fichier_du_theme_ne_peut_pas_etre_cree_4a13a6d));
            }
            // A random UUID in the name keeps repeated shares from overwriting each other's files.
            final File file = new File(directory, "theme-" + UUID.randomUUID() + ".txt");
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            // The result is a pair: slot 0 holds the text or slot 1 holds the file, and exactly
            // one of them is non-null.
            return new Object[]{null, file};
        }, prepared -> {
            // The flag is cleared before the generation check, so a stale result still allows
            // future shares.
            sharingTheme = false;
            if (!activity.isCurrent(generation)) return;
            final Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, theme.name);
            if (prepared[1] == null) intent.putExtra(Intent.EXTRA_TEXT, (String) prepared[0]);
            else {
                // The authority is the package name plus ".fileprovider", and it has to match a
                // FileProvider declared for this app or the lookup fails.
                final Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", (File) prepared[1]);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Setting ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the read
                // grant reach the app picked from the chooser, not only the chooser itself.
                intent.setClipData(ClipData.newRawUri(theme.name, uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                activity.startActivity(Intent.createChooser(intent,
                        AppText.get(R.string.ui_partager_tous_les_versets_du_theme_00d1c25)));
            } catch (ActivityNotFoundException exception) {
                activity.feedback(AppText.get(R.string.ui_aucune_application_de_partage_nest_disponible_970e3b3));
            }
        }, failure -> {
            // The failure text is the generic prefix followed by the error's message, or by a
            // fallback label when the error has no message.
            sharingTheme = false;
            if (activity.isCurrent(generation)) activity.feedback(
                    AppText.get(R.string.ui_le_theme_complet_na_pas_pu_etre_partage_64c7326)
                            + (failure.getMessage() == null ? AppText.get(R.string.ui_texte_indisponible_7330e06) : failure.getMessage()));
        });
    }

    /** Ajoute le texte des versets d'un passage de thème, sans répéter un verset déjà ajouté. */
    private void appendFullThemeRange(StringBuilder output, VerseRange range, String requestedBible, Set<String> seen) throws IOException {
        if (range == null) {
            throw new IOException(AppText.get(R.string.ui_un_passage_du_theme_na_pas_de_reference_valide_875419d));
        }
        // The requested Bible is kept only when it exists, is active and uses the same numbering
        // as the range start. Otherwise services.findBible is asked for any Bible with that
        // numbering, so a null or stale requestedBible still resolves when a compatible module is
        // installed.
        ModuleDescriptor bible = requestedBible == null ? null : services.catalog().get(requestedBible);
        // Only the start reference's numbering is compared; the end reference is assumed to share
        // it.
        if (bible == null || !bible.isActive() || SqliteColumns.numbering(bible) != range.getStart().getNumbering()) {
            String compatible = services.findBible(range.getStart().getNumbering());
            bible = compatible == null ? null : services.catalog().get(compatible);
        }
        if (bible == null) {
            throw new IOException(AppText.get(R.string.ui_installez_une_bible_pour_la_numerotation_de_ce_theme_bf44d4f));
        }

        VerseRef from = range.getStart();
        VerseRef to = range.getEnd();
        // Counts every verse that falls inside the range, including ones skipped as duplicates. A
        // passage made only of verses already written therefore does not trigger the "passage
        // absent" error at the end.
        int exported = 0;
        for (Book book : services.modules().books(bible.getId())) {
            int bookNumber = book.getBookNumber();
            // Whole books outside the range are skipped. Books the module lists but marks as not
            // present are skipped too, so a range covering only such books ends with exported at
            // zero.
            if (!book.isPresent() || bookNumber < from.getBookNumber() || bookNumber > to.getBookNumber()) {
                continue;
            }
            for (int chapter : services.modules().chapters(bible.getId(), bookNumber)) {
                // Chapter bounds apply only in the first and last book. For a range from book 10
                // chapter 1 verse 5 to book 10 chapter 2 verse 3, chapter 3 is skipped here, and
                // chapters 1 and 2 go on to the verse check below.
                if ((bookNumber == from.getBookNumber() && chapter < from.getChapter())
                        || (bookNumber == to.getBookNumber() && chapter > to.getChapter())) {
                    continue;
                }
                for (Verse verse : services.modules().chapter(bible.getId(), bookNumber, chapter)) {
                    int number = verse.getRef().getVerse();
                    // Continuing that example, verses 1 to 4 of chapter 1 and verses 4 and later
                    // of chapter 2 are skipped. Only 1:5 to the end of chapter 1 and 2:1 to 2:3
                    // are exported.
                    if ((bookNumber == from.getBookNumber() && chapter == from.getChapter() && number < from.getVerse())
                            || (bookNumber == to.getBookNumber() && chapter == to.getChapter() && number > to.getVerse())) {
                        continue;
                    }
                    String text = VerseTextParser.parse(verse.getRawText(), bookNumber, bible.getMetadata()).getVisibleText().trim();
                    // A verse whose visible text is empty after parsing and trimming aborts the
                    // whole export. This check runs before the duplicate check, so even an already
                    // seen verse must have text.
                    if (text.isEmpty()) {
                        throw new IOException(AppText.get(R.string.ui_le_texte_dun_verset_est_absent_1b939d6));
                    }
                    exported++;
                    // The key includes the Bible id, so the same verse taken from two different
                    // Bibles is written twice. Set.add returns false for a key that is already
                    // present, which skips the append.
                    if (!seen.add(bible.getId() + ":" + bookNumber + ":" + chapter + ":" + number)) {
                        continue;
                    }
                    // Each entry has the form "LongName chapter:verse (ABBR)", then the text on
                    // the next line, then a blank line.
                    output.append(book.getLongName()).append(' ').append(chapter).append(':').append(number)
                            .append(" (").append(bible.getAbbreviation()).append(")\n").append(text).append("\n\n");
                }
            }
        }
        if (exported == 0) {
            throw new IOException(AppText.get(R.string.ui_un_passage_du_theme_est_absent_de_la_bible_installee_8890087));
        }
    }

    /** Affiche dans Notes une annotation mot par mot importée de MyBible. */
    private void addImportedWordMarkCard(JSONObject item, JSONObject payload) {
        int bookNumber = payload.optInt("bookNumber", 0);
        int chapter = payload.optInt("chapter", 1);
        int verse = payload.optInt("verse", 1);
        payload.optInt("wordNumber", 0);
        // A book number of 0, the default when the payload lacks bookNumber, is looked up like any
        // other number and usually shows the fallback label.
        String book = importedBookNames.get(bookNumber);
        if (book == null) {
            book = AppText.get(R.string.ui_livre_f3cec49) + bookNumber;
        }
        // The colour is read from "color" first, then from "backgroundColor", then from the
        // literal default. accent is its integer form, with 0xffccf3f2 passed to parseColor as the
        // fallback.
        String color = payload.optString("color", payload.optString("backgroundColor", "#DDF5F4"));
        int accent = parseColor(color, 0xffccf3f2);
        LinearLayout card = BibleUi.card(activity, BibleUi.surface(activity));
        LinearLayout top = BibleUi.row(activity);
        String moduleAbbr = payload.optString("moduleAbbreviation", "").trim();
        // The module tag appears only for a non-blank abbreviation that is not, ignoring case, the
        // source name checked here.
        if (!moduleAbbr.isEmpty() && !"MyBible".equalsIgnoreCase(moduleAbbr)) {
            top.addView(tag(moduleAbbr, 0xffe4ddff, 0xff493bd5));
        }
        // A zero-width view with weight 1 takes the spare width and pushes the date and the menu
        // button to the right edge.
        top.addView(new View(activity), new LinearLayout.LayoutParams(0,1,1f));
        if (item.optLong("updatedAt", 0L) > 0L) {
            top.addView(BibleUi.text(activity, formatDate(item.optLong("updatedAt", 0L)), 12, 0xff70758d));
        }
        top.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_lannotation_6bb3ea7), () -> showImportedWordMarkActions(item, payload)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,48),BibleUi.dp(activity,48)));
        card.addView(top);

        LinearLayout colored = BibleUi.column(activity);
        colored.setPadding(BibleUi.dp(activity,12),BibleUi.dp(activity,11),BibleUi.dp(activity,12),BibleUi.dp(activity,11));
        colored.setBackground(CarnetAppearanceSheet.cardBackground(activity, "TINTED", color));
        TextView reference = BibleUi.text(activity, book+" "+chapter+":"+verse, 17, 0xff111111);
        reference.setTypeface(BibleUi.serif(activity,600));
        colored.addView(reference);
        // When selectedText is missing, the placeholder text is shown until the lookup below
        // replaces it. When selectedText is present but empty, the view starts blank.
        TextView words = BibleUi.text(activity,
                payload.optString("selectedText", AppText.get(R.string.ui_chargement_des_mots_annotes_bcf891d)), 18, 0xff111111);
        words.setTypeface(BibleUi.serif(activity,500));
        words.setPadding(0,BibleUi.dp(activity,6),0,0);
        colored.addView(words);
        if (payload.optString("selectedText","").isEmpty()) {
            // Sans texte enregistré, les mots annotés sont relus depuis la traduction installée.
            services.execute(() -> readMarkedWords(payload), value ->{
                // An empty result from readMarkedWords shows the "unavailable" message; a failure
                // shows the variant that asks the user to install the translation.
                if(activity.isCurrent(generation)){words.setText(value.isEmpty()?AppText.get(R.string.ui_texte_annote_indisponible_3d2447d):value);}
            }, ignored ->{if(activity.isCurrent(generation))words.setText(AppText.get(R.string.ui_texte_annote_indisponible_installez_sa_traduction_e4d77e6));});
        }
        String comment = payload.optString("comment", "");
        if (!comment.trim().isEmpty()) {
            TextView commentView = BibleUi.text(activity, comment, 13, 0xff111111);
            commentView.setPadding(0,BibleUi.dp(activity,6),0,0);
            colored.addView(commentView);
        }
        LinearLayout.LayoutParams coloredParams = new LinearLayout.LayoutParams(-1,-2);
        coloredParams.topMargin = BibleUi.dp(activity,2);
        card.addView(colored, coloredParams);

        LinearLayout footer = BibleUi.row(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.addView(tag(book+" "+chapter+":"+verse, accent, 0xff493bd5));
        View spacer = new View(activity);
        footer.addView(spacer, new LinearLayout.LayoutParams(0,1,1f));
        View dot = new View(activity);
        GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(accent); dot.setBackground(circle);
        footer.addView(dot,new LinearLayout.LayoutParams(BibleUi.dp(activity,12),BibleUi.dp(activity,12)));
        // In compact grid mode the footer stacks vertically. The spacer and the colour dot are
        // removed, and child 0, the reference tag, is stretched to full width.
        if (compactGridCards()) {
            footer.setOrientation(LinearLayout.VERTICAL);
            footer.removeView(spacer);
            footer.removeView(dot);
            footer.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1,-2); footerParams.topMargin=BibleUi.dp(activity,7);
        card.addView(footer, footerParams);

        // Ouvre le passage dans la Bible active dont l'abréviation correspond à celle de l'annotation.
        Runnable open = () -> services.execute(() -> {
            for (ModuleDescriptor candidate : services.catalog().list()) {
                if (candidate.isActive() && candidate.getType() == ModuleType.BIBLE
                        && candidate.getAbbreviation().equalsIgnoreCase(moduleAbbr)) {
                    return candidate;
                }
            }
            return null;
        }, bible -> {
            if (!activity.isCurrent(generation)) {
                return;
            }
            if (bible == null) {
                activity.feedback(AppText.get(R.string.ui_le_module_associe_a_cette_annotation_nest_pas_installe_65024ba));
                return;
            }
            try {
                // The numbering is RUSSIAN only when the metadata value is "true", ignoring case.
                // A missing value makes equalsIgnoreCase return false, which gives STANDARD.
                Numbering numbering = "true".equalsIgnoreCase(bible.getMetadata().get("russian_numbering"))
                        ? Numbering.RUSSIAN : Numbering.STANDARD;
                VerseRef ref = new VerseRef(numbering, bookNumber, chapter, verse);
                activity.openDirectReader(bible.getId(), ref);
            } catch (RuntimeException ex) {
                activity.feedback(AppText.get(R.string.ui_cette_reference_est_invalide_5ce6b6a));
            }
        }, ignored -> {
            if (activity.isCurrent(generation)) {
                activity.feedback(AppText.get(R.string.ui_le_module_associe_a_cette_annotation_nest_pas_installe_65024ba));
            }
        });
        LinearLayout bibleButton = BibleUi.row(activity); bibleButton.setMinimumHeight(BibleUi.dp(activity,42)); bibleButton.setPadding(BibleUi.dp(activity,12),0,BibleUi.dp(activity,10),0);
        bibleButton.setBackground(BibleUi.rounded(activity, BibleUi.inactiveSurface(activity),20));
        bibleButton.addView(new BibleIconView(activity,"book",BibleUi.textColor(activity,0xff111111)),new LinearLayout.LayoutParams(BibleUi.dp(activity,22),BibleUi.dp(activity,22)));
        TextView label=BibleUi.text(activity,AppText.get(R.string.ui_voir_dans_la_bible_b4b34ee),13,0xff111111); label.setTypeface(BibleUi.sans(activity,500)); label.setPadding(BibleUi.dp(activity,9),0,0,0);
        bibleButton.addView(label,new LinearLayout.LayoutParams(0,-2,1f));
        bibleButton.addView(new BibleIconView(activity,"chevron",BibleUi.textColor(activity,0xff111111)),new LinearLayout.LayoutParams(BibleUi.dp(activity,18),BibleUi.dp(activity,18)));
        LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(-1,-2); buttonParams.topMargin=BibleUi.dp(activity,7); card.addView(bibleButton,buttonParams);
        // The button and the card body both run the same open action; a long press on the card
        // opens the actions dialog instead.
        bibleButton.setOnClickListener(ignored -> open.run());
        card.setOnClickListener(ignored -> open.run());
        card.setOnLongClickListener(ignored -> { showImportedWordMarkActions(item,payload); return true; });
        appendFullCard(card);
    }

    /** Permet de modifier le commentaire d'une annotation importée de MyBible ou de la supprimer. */
    private void showImportedWordMarkActions(JSONObject item, JSONObject payload) {
        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_annotation_mot_par_mot_7cef66a))
                .setItems(new String[]{AppText.get(R.string.ui_modifier_le_commentaire_b2824ef), AppText.get(R.string.ui_supprimer_lannotation_67442ee)}, (dialog, which) -> {
                    // Item 0 edits the comment; any other item leads to the delete confirmation.
                    if (which == 0) {
                        EditText input = new EditText(activity); input.setHint(AppText.get(R.string.ui_commentaire_du_mot_f02c25b)); input.setMinLines(4); input.setGravity(Gravity.TOP);
                        input.setText(payload.optString("comment", ""));
                        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_commentaire_du_mot_f02c25b)).setView(input)
                                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (saveDialog, saveWhich) -> {
                                    try {
                                        // The comment is written into the payload object in place
                                        // before saving. The same JSONObject held by the card
                                        // therefore carries the edited text even if the save that
                                        // follows fails. A null Editable is stored as an empty
                                        // string.
                                        payload.put("comment", input.getText() == null ? "" : input.getText().toString());
                                    } catch (JSONException ex) { activity.feedback(AppText.get(R.string.ui_le_commentaire_na_pas_pu_etre_prepare_763d890)); return; }
                                    // The record is identified by the item's "id", which is an
                                    // empty string when the key is absent. After a successful
                                    // save, the activity is recreated so that every card is
                                    // rebuilt from the stored data.
                                    services.execute(() -> { services.myBibleProfile().updatePayload(item.optString("id"), payload); return null; }, ignored -> {
                                        if (activity.isCurrent(generation)) activity.recreate();
                                    }, ignored -> activity.feedback(AppText.get(R.string.ui_le_commentaire_na_pas_pu_etre_enregistre_483e555)));
                                }).show();
                        return;
                    }
                    // Deletion asks for confirmation in a second dialog. On success the activity
                    // is recreated, which drops the card from the list.
                    new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_supprimer_cette_annotation_4a33f0a))
                            .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                            .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (deleteDialog, deleteWhich) -> services.execute(() -> { services.myBibleProfile().deleteItem(item.optString("id")); return null; }, ignored -> {
                                if (activity.isCurrent(generation)) activity.recreate();
                            }, ignored -> activity.feedback(AppText.get(R.string.ui_lannotation_na_pas_pu_etre_supprimee_1c11521)))).show();
                }).show();
    }

    private void addNoteCard(Note note, String accentLabel) {
        // The card colour sets the base surface, then the background is replaced by one that
        // combines the note's card style and colour.
        LinearLayout card = BibleUi.card(activity, CarnetAppearanceSheet.colorForCard(activity,note.getCardColor()));
        card.setBackground(CarnetAppearanceSheet.cardBackground(activity,note.getCardStyle(),note.getCardColor()));
        LinearLayout header = BibleUi.row(activity);
        FrameLayout symbol = new FrameLayout(activity);
        symbol.setBackground(BibleUi.rounded(activity,CarnetAppearanceSheet.colorForCard(activity,note.getCardColor()),15));
        symbol.addView(CarnetAppearanceSheet.icon(activity,note.getCardIcon(),CarnetAppearanceSheet.iconColor(activity,note.getCardColor())),new FrameLayout.LayoutParams(BibleUi.dp(activity,26),BibleUi.dp(activity,26),Gravity.CENTER));
        header.addView(symbol,new LinearLayout.LayoutParams(BibleUi.dp(activity,52),BibleUi.dp(activity,52)));
        LinearLayout text = BibleUi.column(activity); text.setPadding(BibleUi.dp(activity,10),0,BibleUi.dp(activity,4),0);
        TextView title = BibleUi.text(activity, note.getTitle().isEmpty() ? AppText.get(R.string.ui_sans_titre_679c674) : note.getTitle(),17,0xff111111);
        title.setTypeface(BibleUi.serif(activity,600)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title,new LinearLayout.LayoutParams(-1,-2));
        if (note.getUpdatedAt() > 0L) {
            TextView date = BibleUi.text(activity,formatDate(note.getUpdatedAt()),12,0xff70758d);
            date.setPadding(0,BibleUi.dp(activity,2),0,0); text.addView(date);
        }
        header.addView(text,new LinearLayout.LayoutParams(0,-2,1f));
        header.addView(BibleUi.iconButton(activity,"star",AppText.get(note.isFavorite()?R.string.ui_retirer_des_favoris_dcaac84:R.string.ui_ajouter_aux_favoris_7215549), () -> toggleNoteFavorite(note)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,42),BibleUi.dp(activity,42)));
        header.addView(BibleUi.iconButton(activity,"more",AppText.get(R.string.ui_actions_de_la_note_a3a0416), () -> showNoteActions(note)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,42),BibleUi.dp(activity,42)));
        // Child order matters here. The text column is detached from the header, the icon is
        // hidden, and a weighted spacer is inserted at index 0 so the star and menu buttons stay
        // on the right. The title block is then added to the card below the header.
        if (compactGridCards()) {
            // En grille compacte, l'icône est masquée et le titre passe sous la rangée des actions.
            header.removeView(text);
            symbol.setVisibility(View.GONE);
            header.addView(new View(activity),0,new LinearLayout.LayoutParams(0,1,1f));
            text.setPadding(0,BibleUi.dp(activity,6),0,0);
            card.addView(header);
            card.addView(text,new LinearLayout.LayoutParams(-1,-2));
        } else {
            card.addView(header);
        }
        String raw = SearchTextProjection.htmlVisibleText(note.getRawContent());
        // The preview is cut at 220 characters and trimmed, then "…" is added. A 300-character
        // note shows its first 220 characters plus the ellipsis. setMaxLines(3) can shorten it
        // further on screen.
        String preview = raw.length() > 220 ? raw.substring(0,220).trim()+"…" : raw;
        TextView body = BibleUi.text(activity,preview,15,0xff111111);
        body.setTypeface(BibleUi.serif(activity,400)); body.setGravity(Gravity.TOP); body.setMaxLines(3); body.setEllipsize(TextUtils.TruncateAt.END);
        body.setLineSpacing(BibleUi.dp(activity,2),1f); body.setPadding(0,BibleUi.dp(activity,10),0,BibleUi.dp(activity,10)); card.addView(body);
        BibleUi.rule(activity,card);
        LinearLayout bottom = BibleUi.row(activity);
        // One tag is always added. accentLabel comes first, then the note's theme label, and
        // finally the default reflection label when both are empty. Because of this, child 0
        // always exists for the compact layout below.
        if (!empty(accentLabel)) bottom.addView(tag(accentLabel,0xffe4ddff,0xff493bd5));
        else {
            if (!empty(noteThemeLabel(note))) bottom.addView(tag(noteThemeLabel(note),0xffe4ddff,0xff493bd5));
            else if (empty(accentLabel)) bottom.addView(tag(AppText.get(R.string.ui_reflexion_b9e9eaa),0xffe4ddff,0xff493bd5));
        }
        // In compact grid mode the bottom row stacks vertically, with the tag at full width and
        // the edit button beneath it. Otherwise a weighted spacer pushes the edit button to the
        // right.
        if (compactGridCards()) {
            bottom.setOrientation(LinearLayout.VERTICAL); bottom.setGravity(Gravity.START);
            bottom.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        } else {
            bottom.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1f));
        }
        bottom.addView(BibleUi.iconButton(activity,"pencil",AppText.get(R.string.ui_modifier_la_note_d8d17e4), () -> activity.openNote(note.getId())),
                new LinearLayout.LayoutParams(BibleUi.dp(activity,48),BibleUi.dp(activity,48))); card.addView(bottom);
        // Tapping anywhere on the card opens the note, the same as the pencil button. A long press
        // shows the same actions as the menu button in the header.
        card.setOnClickListener(v -> activity.openNote(note.getId()));
        card.setOnLongClickListener(v -> { showNoteActions(note); return true; });
        BibleUi.pressAnimation(card);
        appendFullCard(card);
    }

    /**
     * Builds one annotation card: an actions button, a tinted verse preview, an optional comment,
     * a tag/dot/date meta row and a "view in Bible" row. The preview starts with a loading string
     * and is only registered in previews; something else must fill it. Both the action row and the
     * whole card open the annotation.
     */
    private void addAnnotationCard(VerseAnnotation annotation, String folder, String modules, List<ThemeVersePreview> previews) {
        boolean bookmark = annotation.getType() == VerseAnnotation.Type.BOOKMARK;
        String kind = annotationStyleLabel(annotation);
        // Bookmarks always use the fixed lavender; other annotations use their own color, or the
        // peach fallback when it cannot be parsed.
        int color = bookmark ? 0xffe4ddff : parseColor(annotation.getColor(), 0xffffdfd2);
        LinearLayout card = BibleUi.card(activity, BibleUi.surface(activity));

        LinearLayout head = BibleUi.row(activity);
        // Zero-width spacer with weight 1 pushes the more button to the right edge.
        head.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        head.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_lannotation_6bb3ea7), () -> showAnnotationActions(annotation)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        card.addView(head);

        LinearLayout preview = BibleUi.column(activity);
        preview.setPadding(BibleUi.dp(activity, 13), BibleUi.dp(activity, 11), BibleUi.dp(activity, 13), BibleUi.dp(activity, 11));
        preview.setBackground(CarnetAppearanceSheet.cardBackground(activity, "TINTED", bookmark ? "#E4DDFF" : annotation.getColor()));
        TextView text = BibleUi.text(activity, AppText.get(R.string.ui_chargement_du_passage_6849b41), 15, 0xff111111);
        text.setTypeface(BibleUi.serif(activity, 400));
        text.setMaxLines(5);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setLineSpacing(BibleUi.dp(activity, 2), 1);
        preview.addView(text);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
        previewParams.topMargin = BibleUi.dp(activity, 2);
        card.addView(preview, previewParams);
        // The TextView is recorded with the annotation's range and module so the caller can later
        // replace the loading text with the passage.
        previews.add(new ThemeVersePreview(annotation.getRange(), annotation.getModuleId(), text));

        if (!empty(annotation.getComment())) {
            TextView comment = BibleUi.text(activity, annotation.getComment(), 13, 0xff70758d);
            comment.setGravity(Gravity.TOP);
            comment.setMaxLines(2);
            comment.setEllipsize(TextUtils.TruncateAt.END);
            comment.setPadding(0, BibleUi.dp(activity, 7), 0, BibleUi.dp(activity, 2));
            card.addView(comment);
        }
        LinearLayout meta = BibleUi.row(activity);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        // A non-empty folder is shown as the tag, in teal for bookmarks; otherwise the tag shows
        // the annotation's style label.
        if (!empty(folder)) meta.addView(tag(folder, bookmark ? 0xffccf3f2 : color, bookmark ? 0xff087d7d : 0xff493bd5));
        else meta.addView(tag(kind, color, 0xff493bd5));
        View flexible = new View(activity);
        meta.addView(flexible, new LinearLayout.LayoutParams(0, 1, 1));
        View dot = new View(activity);
        GradientDrawable dotPaint = new GradientDrawable();
        dotPaint.setShape(GradientDrawable.OVAL);
        dotPaint.setColor(color);
        dot.setBackground(dotPaint);
        meta.addView(dot, new LinearLayout.LayoutParams(BibleUi.dp(activity, 12), BibleUi.dp(activity, 12)));
        // A zero or negative timestamp is treated as unknown, so no date is shown.
        if (annotation.getUpdatedAt() > 0) {
            TextView date = BibleUi.text(activity, formatDate(annotation.getUpdatedAt()), 11, 0xff70758d);
            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-2, -2);
            dateParams.leftMargin = BibleUi.dp(activity, 6);
            meta.addView(date, dateParams);
        }
        // Narrow grid cells stack the tag above the date instead of a single row.
        if (compactGridCards()) {
            // The tag is always child 0 because it is added first. Once the spacer and dot are
            // removed, only the tag and an optional date remain, and the tag is stretched to the
            // full cell width.
            meta.setOrientation(LinearLayout.VERTICAL);
            meta.removeView(flexible);
            meta.removeView(dot);
            meta.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
        metaParams.topMargin = BibleUi.dp(activity, 7);
        card.addView(meta, metaParams);

        LinearLayout bibleAction = BibleUi.row(activity);
        bibleAction.setGravity(Gravity.CENTER_VERTICAL);
        bibleAction.setMinimumHeight(BibleUi.dp(activity, 42));
        bibleAction.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 10), 0);
        bibleAction.setBackground(BibleUi.rounded(activity, BibleUi.inactiveSurface(activity), 20));
        bibleAction.addView(new BibleIconView(activity, "book", BibleUi.textColor(activity, 0xff111111)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        TextView actionText = BibleUi.text(activity, AppText.get(R.string.ui_voir_dans_la_bible_b4b34ee), 13, 0xff111111);
        actionText.setTypeface(BibleUi.sans(activity, 500));
        actionText.setPadding(BibleUi.dp(activity, 9), 0, 0, 0);
        bibleAction.addView(actionText, new LinearLayout.LayoutParams(0, -2, 1));
        bibleAction.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff111111)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
        // The folder is appended to the accessibility label so screen readers can tell cards
        // apart.
        bibleAction.setContentDescription(AppText.get(R.string.ui_voir_dans_la_bible_3e65f0b) + safe(folder, ""));
        bibleAction.setOnClickListener(view -> openAnnotation(annotation));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = BibleUi.dp(activity, 6);
        card.addView(bibleAction, actionParams);

        card.setOnClickListener(view -> openAnnotation(annotation));
        BibleUi.pressAnimation(card);
        // Placement depends on grid mode and section; see appendFullCard.
        appendFullCard(card);
    }

    /**
     * Builds a card for a personal cross reference. The label comes from the caller, and a
     * fallback string is used when it is missing. A tap opens the reference target directly, and
     * the more button opens the action sheet.
     */
    private void addPersonalCrossReferenceCard(PersonalCrossReference reference, String label) {
        LinearLayout card = BibleUi.card(activity, -1);
        LinearLayout accent = BibleUi.row(activity);
        accent.setGravity(Gravity.CENTER_VERTICAL);
        accent.addView(tag(AppText.get(R.string.ui_reference_personnelle_38f77b6), 0xffe4ddff, 0xff493bd5));
        accent.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        accent.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_la_reference_croisee_5f6709e), () -> showPersonalCrossReferenceActions(reference)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        card.addView(accent);
        TextView title = BibleUi.text(activity, safe(label, AppText.get(R.string.ui_reference_indisponible_7bc53a2)), 17, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        title.setGravity(Gravity.TOP);
        title.setPadding(0, BibleUi.dp(activity, 5), 0, BibleUi.dp(activity, 4));
        card.addView(title);
        // The note is optional; when present it is capped at four lines so long notes do not
        // stretch the card.
        if (!empty(reference.getNote())) {
            TextView note = BibleUi.text(activity, reference.getNote(), 14, 0xff70758d);
            note.setGravity(Gravity.TOP);
            note.setMaxLines(4);
            note.setEllipsize(TextUtils.TruncateAt.END);
            note.setLineSpacing(BibleUi.dp(activity, 2), 1);
            note.setPadding(0, BibleUi.dp(activity, 4), 0, BibleUi.dp(activity, 8));
            card.addView(note);
        }
        card.setContentDescription(AppText.get(R.string.ui_reference_croisee_personnelle_7f65d4a) + safe(label, ""));
        card.setOnClickListener(view -> activity.openCrossReferenceTarget(reference.getTarget()));
        BibleUi.pressAnimation(card);
        appendFullCard(card);
    }

    /**
     * Shows the open/edit/delete sheet. Index 0 opens the target, 1 opens the editor with a reload
     * callback, and any other index goes to the delete confirmation.
     */
    private void showPersonalCrossReferenceActions(PersonalCrossReference reference) {
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_reference_croisee_personnelle_64672db), new String[]{
                AppText.get(R.string.ui_ouvrir_la_cible_d580e06), AppText.get(R.string.ui_modifier_f260e75), AppText.get(R.string.ui_supprimer_1acfc1c)
        }, -1, selected -> {
            if (selected == 0) {
                activity.openCrossReferenceTarget(reference.getTarget());
            } else if (selected == 1) {
                PersonalCrossReferenceEditor.show(activity, services, reference.getSource(), reference,
                        () -> loadEntries(searchQuery));
            } else {
                // Deletion needs confirmation; the message reuses the label cached for this
                // reference id, or shows nothing if none is cached.
                new BibleDialog.Builder(activity)
                        .setTitle(AppText.get(R.string.ui_supprimer_cette_reference_croisee_409d12b))
                        .setMessage(safe(personalReferenceLabels.get(reference.getId()), ""))
                        .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                        .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (ignoredDialog, ignoredWhich) -> services.execute(() -> {
                            // The loaded revision is passed with the id; a mismatch comes back as
                            // the RevisionConflictException handled below.
                            services.personal().deletePersonalCrossReference(reference.getId(), reference.getRevision());
                            // The task has no result, but execute needs a value to hand to the
                            // success callback, so null is returned.
                            return null;
                        }, value -> loadEntries(searchQuery), error -> {
                            // Failures may arrive wrapped, so the cause chain is walked until a
                            // RevisionConflictException is found or the chain ends.
                            Throwable cause = error;
                            while (cause != null && !(cause instanceof RevisionConflictException)) cause = cause.getCause();
                            activity.feedback(cause instanceof RevisionConflictException
                                    ? AppText.get(R.string.ui_cette_reference_a_change_ailleurs_rechargez_carnet_avant_d_1bbb9a5)
                                    : AppText.get(R.string.ui_la_reference_croisee_na_pas_pu_etre_supprimee_e4e1e50));
                        }))
                        .show();
            }
        });
    }

    /**
     * Compact cards are used only in grid mode below 600 dp of content width; addAnnotationCard
     * then stacks its meta row vertically.
     */
    private boolean compactGridCards() {
        return gridLayout && activity.contentWidthDp() < 600;
    }

    /**
     * Adds the card to the current grid and creates that grid lazily. Content 600 dp or wider
     * passes 260 and 3 to AdaptiveCardGrid; narrower content passes 140 and 2. Width is read only
     * at creation, so a grid keeps its settings until finishGridRow drops it.
     */
    private void appendGridCard(View card) {
        if (gridRow == null) {
            gridRow = new AdaptiveCardGrid(activity,
                    activity.contentWidthDp() >= 600 ? 260 : 140,
                    activity.contentWidthDp() >= 600 ? 3 : 2);
            gridRow.setPreferredColumns(gridLayout ? 0 : 1);
            gridRow.setTag("carnet-cards-grid");
            list.addView(gridRow, new LinearLayout.LayoutParams(-1, -2));
        }
        gridRow.addCard(card, 1);
    }

    /**
     * In grid mode every section except CROSS_REFERENCES puts cards into the shared grid.
     * Otherwise the current grid is closed first, so a later grid card starts a new grid below
     * this full-width card and list order matches the order of calls.
     */
    private void appendFullCard(View card) {
        if (gridLayout && !SECTION_CROSS_REFERENCES.equals(section)) {
            appendGridCard(card);
            return;
        }
        finishGridRow();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 9));
        list.addView(card, params);
    }

    private void finishGridRow() {
        gridRow = null;
        gridColumn = 0;
    }

    /**
     * Summarizes highlights with up to four distinct colors and a passage count. Tapping the card
     * or its chevron switches the filter to HIGHLIGHTS and re-renders with the current query.
     */
    private LinearLayout buildHighlightsSummary() {
        LinearLayout card = BibleUi.card(activity, 0xffffdfd2);
        LinearLayout row = BibleUi.row(activity);
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_mes_surlignages_787348f), 16, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout colors = BibleUi.row(activity);
        ArrayList<Integer> uniqueColors = new ArrayList<>();
        // Keeps the first-seen order of distinct colors from visual-style annotations. For
        // example, red, blue, red, green, yellow, purple gives red, blue, green and yellow
        // swatches; purple is dropped by the limit of four.
        for (VerseAnnotation annotation : annotations) {
            if (VerseAnnotation.isVisualStyle(annotation.getType())) {
                int color = parseColor(annotation.getColor(), 0);
                // Colors that fail to parse fall back to 0 and are skipped, so 0 never becomes a
                // swatch.
                if (color != 0 && !uniqueColors.contains(color)) uniqueColors.add(color);
            }
        }
        for (int index = 0; index < Math.min(4, uniqueColors.size()); index++) {
            TextView swatch = BibleUi.text(activity, "", 12, 0xff111111);
            GradientDrawable paint = new GradientDrawable();
            paint.setColor(uniqueColors.get(index));
            paint.setShape(GradientDrawable.OVAL);
            paint.setStroke(BibleUi.dp(activity, 1), 0x55ffffff);
            swatch.setBackground(paint);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BibleUi.dp(activity, 28), BibleUi.dp(activity, 28));
            params.rightMargin = BibleUi.dp(activity, 7);
            colors.addView(swatch, params);
        }
        // With no usable colors, a "none" label takes the swatches' place so the row is never
        // blank.
        if (uniqueColors.isEmpty()) colors.addView(BibleUi.text(activity, AppText.get(R.string.ui_aucun_b2ed82f), 12, 0xff70758d));
        row.addView(colors);
        row.addView(BibleUi.iconButton(activity, "chevron", AppText.get(R.string.ui_afficher_les_surlignages_0da1b7d), () -> {
            filter = "HIGHLIGHTS";
            refreshFilters();
            render(searchQuery);
        }), new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        // Singular text only when the count is exactly 1; a count of 0 gets the plural form.
        TextView count = BibleUi.text(activity, filterCount("HIGHLIGHTS") + AppText.get(filterCount("HIGHLIGHTS") == 1 ? R.string.ui_passage_697a0bf : R.string.ui_passages_68a1bd5), 12, 0xff70758d);
        count.setPadding(0, BibleUi.dp(activity, 2), 0, 0);
        LinearLayout stack = BibleUi.column(activity);
        stack.addView(row);
        stack.addView(count);
        card.addView(stack);
        card.setOnClickListener(view -> {
            filter = "HIGHLIGHTS";
            refreshFilters();
            render(searchQuery);
        });
        BibleUi.pressAnimation(card);
        return card;
    }

    /**
     * Reuses the tag pill but allows up to three lines and a 40 dp minimum height, so long theme
     * names wrap instead of being cut off. Tapping opens that theme group.
     */
    private TextView themeGroupLink(String category, int tint) {
        TextView link = tag(category, tint, 0xff493bd5);
        link.setSingleLine(false);
        link.setMaxLines(3);
        link.setMinHeight(BibleUi.dp(activity, 40));
        link.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 4), BibleUi.dp(activity, 12), BibleUi.dp(activity, 4));
        link.setOnClickListener(view -> openThemeGroup(category));
        return link;
    }

    /**
     * Single-line pill capped at 240 dp wide and ellipsized at the end. Callers can undo the
     * single-line rule, as themeGroupLink does.
     */
    private TextView tag(String text, int background, int foreground) {
        TextView tag = BibleUi.text(activity, text, 12, foreground);
        tag.setTypeface(BibleUi.sans(activity, 500));
        tag.setGravity(Gravity.CENTER);
        tag.setSingleLine(true);
        tag.setEllipsize(TextUtils.TruncateAt.END);
        tag.setMaxWidth(BibleUi.dp(activity, 240));
        tag.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 12), 0);
        tag.setBackground(BibleUi.rounded(activity, background, 18));
        return tag;
    }

    private void showNoteActions(Note note) {
        // getTitle must not be null here because isEmpty is called on it. An empty title falls
        // back to the generic note label.
        new BibleDialog.Builder(activity).setTitle(note.getTitle().isEmpty() ? AppText.get(R.string.ui_note_2c924e3) : note.getTitle()).setItems(new String[]{
                AppText.get(R.string.ui_modifier_f260e75), AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                AppText.get(R.string.ui_exporter_0cd84bd), AppText.get(R.string.ui_partager_cbcb7f0), AppText.get(R.string.ui_supprimer_1acfc1c)}, (dialog, which) -> {
            // Indexes follow the item array: 0 edit, 1 appearance, 2 export, 3 share, and anything
            // else deletes.
            if (which == 0) activity.openNote(note.getId());
            else if (which == 1) customizeNote(note);
            else if (which == 2) activity.exportNote(note.getId());
            else if (which == 3) activity.shareNote(note.getId());
            else deleteNote(note);
        }).show();
    }

    /**
     * Rebuilds the note with every field copied and only the favorite flag inverted. A null range
     * becomes null start and end. The constructor does not take the theme, so withTheme puts it
     * back.
     */
    private void toggleNoteFavorite(Note note) {
        Note updated = new Note(note.getId(), note.getFolder(), note.getTitle(), note.getRawContent(),
                note.getContentFormat(), note.getModuleId(), note.getRange() == null ? null : note.getRange().getStart(),
                note.getRange() == null ? null : note.getRange().getEnd(), !note.isFavorite(),
                note.getCardStyle(), note.getCardColor(), note.getCardIcon(), note.getRevision(), note.getUpdatedAt())
                .withTheme(note.getThemeId(), note.getThemeName());
        // Saved with the revision the note was loaded with. On success the list reloads with the
        // current query; failures are checked for a revision conflict along the cause chain.
        services.execute(() -> services.personal().saveNote(updated, note.getRevision()), ignoredSaved -> loadEntries(searchQuery), error -> {
            Throwable cause = error;
            while (cause != null && !(cause instanceof RevisionConflictException)) cause = cause.getCause();
            activity.feedback(cause instanceof RevisionConflictException
                    ? AppText.get(R.string.ui_cette_note_a_change_ailleurs_rechargez_la_avant_de_modifie_e332b96)
                    : AppText.get(R.string.ui_le_favori_na_pas_pu_etre_enregistre_86c3945));
        });
    }

    /**
     * Opens the appearance sheet. The chosen style, color and icon replace only the card fields;
     * the favorite flag, content, range and revision are carried over unchanged.
     */
    private void customizeNote(Note note) {
        CarnetAppearanceSheet.show(activity, note.getCardStyle(), note.getCardColor(), note.getCardIcon(), appearance -> {
            Note styled = new Note(note.getId(), note.getFolder(), note.getTitle(), note.getRawContent(),
                    note.getContentFormat(), note.getModuleId(), note.getRange() == null ? null : note.getRange().getStart(),
                    note.getRange() == null ? null : note.getRange().getEnd(), note.isFavorite(), appearance.style,
                    appearance.color, appearance.icon, note.getRevision(), note.getUpdatedAt());
            // The theme id and name are re-applied here because the constructor does not carry
            // them.
            styled = styled.withTheme(note.getThemeId(), note.getThemeName());
            // A separate variable is needed because the lambda below can only capture an
            // effectively final local, and styled is reassigned above.
            Note updated = styled;
            services.execute(() -> services.personal().saveNote(updated, note.getRevision()), ignoredSaved -> loadEntries(searchQuery), error -> {
                Throwable cause = error;
                while (cause != null && !(cause instanceof RevisionConflictException)) cause = cause.getCause();
                activity.feedback(cause instanceof RevisionConflictException
                        ? AppText.get(R.string.ui_cette_note_a_change_ailleurs_rechargez_la_avant_de_modifie_bfe6781)
                        : AppText.get(R.string.ui_lapparence_de_la_note_na_pas_pu_etre_enregistree_29313c5));
            });
        });
    }

    /**
     * Restyles a theme card. Imported themes are stored through CarnetAppearanceStore and the list
     * reloads at once. Other themes update the category whose id matches theme.id; if no category
     * matches, nothing is saved.
     */
    private void customizeImportedTheme(ThemeCard theme) {
        CarnetAppearanceSheet.show(activity, theme.style, theme.color, theme.icon, appearance -> {
            if (theme.imported()) {
                CarnetAppearanceStore.saveImportedTheme(activity, theme.id, appearance);
                loadEntries(searchQuery);
                return;
            }
            for (BookmarkCategory category : categories) {
                if (category.getId().equals(theme.id)) {
                    // The name, group and revision are kept. The sheet's color goes through
                    // themeColorValue before it is stored on the category.
                    BookmarkCategory updated = new BookmarkCategory(category.getId(), category.getName(),
                            CarnetAppearanceSheet.themeColorValue(appearance.color), category.getGroupName(),
                            appearance.style, appearance.icon, category.getRevision());
                    services.execute(() -> services.personal().saveCategory(updated, category.getRevision()),
                            ignored -> loadEntries(searchQuery), error -> {
                                Throwable cause = error;
                                while (cause != null && !(cause instanceof RevisionConflictException)) cause = cause.getCause();
                                activity.feedback(cause instanceof RevisionConflictException
                                        ? AppText.get(R.string.ui_ce_theme_a_change_ailleurs_rechargez_le_avant_de_modifier__90e3e5a)
                                        : AppText.get(R.string.ui_lapparence_du_theme_na_pas_pu_etre_enregistree_f61709a));
                            });
                    // Ids are treated as unique, so the search stops at the first match and saves
                    // only once.
                    break;
                }
            }
        });
    }

  /**
   * Pairs the stored note with the draft body so one background task can hand both to the UI
   * callback. Either may be null.
   */
  private static final class EditorData {
    final Note note;
    final String draft;

    EditorData(Note note, String draft) {
      this.note = note;
      this.draft = draft;
    }
  }

  /**
   * Bookmarks offer three choices (open, change collection, delete) and every other type offers
   * two (open, delete). Any position not matched explicitly falls through to deletion.
   */
  private void showAnnotationActions(VerseAnnotation annotation) {
    if (annotation.getType() == VerseAnnotation.Type.BOOKMARK) {
      BibleChoiceSheet.show(activity, AppText.get(R.string.ui_collection_de_versets_f527457),
          new String[] {AppText.get(R.string.ui_ouvrir_le_passage_2a9bda5), AppText.get(R.string.ui_changer_de_collection_ee0f3e4), AppText.get(R.string.ui_supprimer_1acfc1c)},
          -1, position -> {
            if (position == 0) {
              openAnnotation(annotation);
            } else if (position == 1) {
              moveBookmark(annotation);
            } else {
              deleteAnnotation(annotation);
            }
          });
      return;
    }
    BibleChoiceSheet.show(activity, AppText.get(R.string.ui_surlignage_259954d),
        new String[] {AppText.get(R.string.ui_ouvrir_le_passage_2a9bda5), AppText.get(R.string.ui_supprimer_1acfc1c)},
        -1, position -> {
          if (position == 0) {
            openAnnotation(annotation);
          } else {
            deleteAnnotation(annotation);
          }
        });
  }

  private void moveBookmark(VerseAnnotation annotation) {
    VerseCollectionPicker.show(activity, services, annotation.getCategoryId(), categoryId -> {
      // Null means no collection, so two nulls count as the same target. Picking the current
      // collection returns without saving anything.
      boolean sameTarget = categoryId == null
          ? annotation.getCategoryId() == null
          : categoryId.equals(annotation.getCategoryId());
      if (sameTarget) {
        return;
      }
      // Copies every field of the annotation except the category id, keeping the same id and
      // revision.
      VerseAnnotation moved = new VerseAnnotation(
          annotation.getId(), annotation.getRange(), annotation.getModuleId(),
          categoryId, annotation.getColor(), annotation.getComment(),
          annotation.getType(), annotation.getStyleConfig(), annotation.getRevision());
      // Saves with the original annotation's revision as the second argument. On success the
      // entries are reloaded with an empty string, and on failure only a message is shown.
      services.execute(
          () -> services.personal().saveAnnotation(moved, annotation.getRevision()),
          saved -> loadEntries(""),
          error -> activity.feedback(
              AppText.get(R.string.ui_le_passage_na_pas_pu_etre_deplace_f938bd6)));
    });
  }

  /**
   * UNDERLINE and CIRCLE get their own labels. Every other type, BOOKMARK included, gets the
   * default label.
   */
  private String annotationStyleLabel(VerseAnnotation annotation) {
    if (annotation.getType() == VerseAnnotation.Type.UNDERLINE) {
      return AppText.get(R.string.ui_souligner_bb50234);
    }
    if (annotation.getType() == VerseAnnotation.Type.CIRCLE) {
      return AppText.get(R.string.ui_encercle_f3a58f5);
    }
    return AppText.get(R.string.ui_marquer_792f5bb);
  }

  /**
   * Opens the reader at the first verse of the range; the end of the range is not used.
   */
  private void openAnnotation(VerseAnnotation annotation) {
    VerseRef start = annotation.getRange().getStart();
    activity.openDirectReader(annotation.getModuleId(), start);
  }

  /**
   * An IOException from the lookup becomes the fixed unavailable text instead of propagating to
   * the caller.
   */
  private String referenceLabel(String moduleId, VerseRef start) {
    try {
      return services.referenceLabel(moduleId, start);
    } catch (IOException error) {
      return AppText.get(R.string.ui_reference_indisponible_7bc53a2);
    }
  }

  /**
   * A null id, an id not found in categories, or a color string that cannot be parsed all yield
   * the same default 0xffe4ddff.
   */
  private int categoryColor(String id) {
    if (id == null) {
      return 0xffe4ddff;
    }
    for (BookmarkCategory category : categories) {
      if (category.getId().equals(id)) {
        return parseColor(category.getColor(), 0xffe4ddff);
      }
    }
    return 0xffe4ddff;
  }

  /**
   * Checks a fixed set of hex codes case-insensitively first, then the palette from
   * VerseCollectionPicker.colorValues(). The palette is matched by index against a six-entry name
   * array, so a match at index i needs names[i] to exist. Anything else gets the generic
   * other-color label.
   */
  private String colorName(String color) {
    if ("#E7E0FF".equalsIgnoreCase(color)) return AppText.get(R.string.ui_lavande_645b892);
    if ("#CCF3F2".equalsIgnoreCase(color)) return AppText.get(R.string.ui_menthe_8737adc);
    if ("#FFDFD2".equalsIgnoreCase(color)) return AppText.get(R.string.ui_corail_088cc26);
    if ("#FFE89A".equalsIgnoreCase(color)) return AppText.get(R.string.ui_jaune_c5638e2);
    if ("#C7D6FF".equalsIgnoreCase(color)) return AppText.get(R.string.ui_bleu_5f31f55);
    if ("#D8E8CC".equalsIgnoreCase(color)) return AppText.get(R.string.ui_sauge_efbd633);
    String[] values = VerseCollectionPicker.colorValues();
    String[] names = new String[] {AppText.get(R.string.ui_lavande_645b892), AppText.get(R.string.ui_menthe_8737adc), AppText.get(R.string.ui_peche_9ed7fbf), AppText.get(R.string.ui_jaune_c5638e2), AppText.get(R.string.ui_bleu_5f31f55), AppText.get(R.string.ui_sauge_efbd633)};
    for (int i = 0; i < values.length; i++) {
      if (values[i].equalsIgnoreCase(color)) return names[i];
    }
    return AppText.get(R.string.ui_autre_couleur_b43bf4c);
  }

  /**
   * Null, empty or blank strings return the fallback without parsing. Color.parseColor throws
   * IllegalArgumentException for formats it does not know, and the RuntimeException catch turns
   * that into the fallback too. For example "#FFDFD2" gives 0xFFFFDFD2, while "abc" gives the
   * fallback.
   */
  private static int parseColor(String value, int fallback) {
    try {
      return value == null || value.trim().isEmpty() ? fallback : Color.parseColor(value);
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  /**
   * Formats a millisecond timestamp as day, abbreviated month and four-digit year in the display
   * locale. A new formatter is made on every call, so no SimpleDateFormat instance is shared.
   */
  private static String formatDate(long timestamp) {
    return new SimpleDateFormat("d MMM yyyy", AppLanguage.displayLocale()).format(new Date(timestamp));
  }

  /**
   * Treats null and whitespace-only strings alike.
   */
  private static boolean empty(String value) {
    return value == null || value.trim().isEmpty();
  }

  /**
   * Returns the editor inside a scroll view whose content is centered at width 900. Fields and the
   * save and appearance buttons stay disabled until the stored note and the draft have been
   * applied, so the user cannot type or save over them.
   */
  private View createEditor() {
    LinearLayout content = BibleUi.column(activity);
    BibleUi.pad(activity, content);
    // Focus mode shows a fixed eyebrow instead of the localized one.
    String eyebrow = activity.isFocusMode() ? "Bible" : AppText.get(R.string.ui_carnet_5e843af);
    // A null editor note id means a new note is being written.
    String title = AppText.get(activity.editorNoteId() == null ? R.string.ui_nouvelle_note_47327c4 : R.string.ui_modifier_la_note_d8d17e4);
    content.addView(BibleUi.pageHeader(activity, title, eyebrow, activity::navigateBack, null, null, null));
    content.addView(BibleUi.heroTitle(activity, AppText.get(R.string.ui_ma_note_c008649)));
    LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
    card.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), BibleUi.dp(activity, 20));
    card.addView(noteEditorLabel(AppText.get(R.string.ui_titre_de_la_note_27358a5)));
    EditText titleInput = noteEditorInput(AppText.get(R.string.ui_donnez_un_titre_a_votre_note_00b0f2b), false);
    card.addView(titleInput, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 53)));
    TextView themeLabel = noteEditorLabel(AppText.get(R.string.note_theme_optional));
    themeLabel.setPadding(0, BibleUi.dp(activity, 19), 0, BibleUi.dp(activity, 9));
    card.addView(themeLabel);
    EditText themeInput = noteEditorInput(AppText.get(R.string.ui_sans_theme_09272a1), false);
    noteThemeField = themeInput;
    card.addView(themeInput, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 53)));
    // The theme picker gets the same generation token and is attached to the theme input inside
    // the card.
    NoteThemePicker.attach(activity, services, generation, card, themeInput);
    TextView reference = BibleUi.subtitle(activity, AppText.get(R.string.ui_aucune_reference_liee_601c58f));
    reference.setPadding(0, BibleUi.dp(activity, 18), 0, BibleUi.dp(activity, 8));
    card.addView(reference);
    VerseRange range = activity.editorRange();
    // Without a range, the single editor position is used as the linked verse. With neither, the
    // reference line keeps its no-reference text.
    VerseRef selection = range == null ? activity.editorPosition() : range.getStart();
    if (selection != null) {
      reference.setText(AppText.get(R.string.ui_chargement_de_la_reference_60be058));
      String moduleId = activity.editorModuleId();
      VerseRef start = selection;
      // A bare position or a one-verse range (start equals end) shows one label. Otherwise the
      // start and end labels are joined with an en dash, as in "start – end".
      services.execute(() -> {
        String startLabel = services.referenceLabel(moduleId, start);
        return range == null || range.getStart().equals(range.getEnd())
            ? startLabel : startLabel + " – " + services.referenceLabel(moduleId, range.getEnd());
      }, label -> {
        // The result is ignored if a newer screen has replaced this one.
        if (activity.isCurrent(generation)) reference.setText(AppText.get(R.string.ui_reference_179ae82) + label);
      }, error -> {
        if (activity.isCurrent(generation)) reference.setText(AppText.get(R.string.ui_reference_indisponible_7bc53a2));
      });
    }
    TextView body = noteEditorLabel(AppText.get(R.string.ui_ma_reflexion_61bdda2));
    body.setPadding(0, BibleUi.dp(activity, 18), 0, BibleUi.dp(activity, 9));
    card.addView(body);
    EditText input = noteEditorInput(AppText.get(R.string.ui_ce_que_ce_passage_minspire_2ceda2e), true);
    input.setMinLines(9);
    card.addView(input, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 260)));
    String noteId = activity.editorNoteId();
    String moduleId = activity.editorModuleId();
    Note initialNote = activity.editorInitialNote();
    // Reusing the active draft id continues the same draft; without one, a random UUID starts a
    // new draft.
    String draftId = activity.activeDraftId() == null ? UUID.randomUUID().toString() : activity.activeDraftId();
    // Appearance saved earlier for this draft id, or null if none was saved.
    CarnetAppearanceSheet.Appearance initialAppearance =
        EditorDraftRegistry.appearance(activity, draftId);
    // One-element arrays let the lambdas below replace the note and appearance after loading. The
    // save action reads whatever the arrays hold when it is clicked.
    Note[] loadedNote = new Note[] {initialNote};
    // The defaults CLASSIC, NEUTRAL and BOOK apply only to a new note; an existing note keeps its
    // stored card values.
    CarnetAppearanceSheet.Appearance[] appearance = new CarnetAppearanceSheet.Appearance[] {
        new CarnetAppearanceSheet.Appearance(
            initialNote == null ? "CLASSIC"
                : initialNote.getCardStyle(),
            initialNote == null ? "NEUTRAL"
                : initialNote.getCardColor(),
            initialNote == null ? "BOOK"
                : initialNote.getCardIcon())
    };
    Button appearanceButton = BibleUi.quietButton(activity,
        AppText.get(R.string.ui_personnaliser_lapparence_de_la_carte_9c5d83e),
        () -> CarnetAppearanceSheet.show(activity,
            appearance[0].style, appearance[0].color, appearance[0].icon,
            next -> {
              // Each pick is also written to the draft registry, so it comes back the next time
              // this draft id is opened.
              appearance[0] = next;
              EditorDraftRegistry.saveAppearance(activity, draftId, next);
            }));
    appearanceButton.setEnabled(false);
    LinearLayout.LayoutParams appearanceParams =
        new LinearLayout.LayoutParams(-1, -2);
    appearanceParams.topMargin = BibleUi.dp(activity, 12);
    card.addView(appearanceButton, appearanceParams);
    // A saved draft appearance takes priority over the note's own values.
    if (initialAppearance != null) {
      appearance[0] = initialAppearance;
    }
    // Draft metadata, when present, takes priority over the initial note for revision, title and
    // theme. For example, with no draft and no initial note, revision is 0 and title and theme are
    // empty strings.
    ReaderState.DraftMetadata draft = activity.activeDraftMetadata();
    long revision = draft == null
        ? initialNote == null ? 0L : initialNote.getRevision()
        : draft.getRevision();
    String initialTitle = draft == null
        ? initialNote == null ? "" : initialNote.getTitle()
        : draft.getTitle();
    String initialTheme = draft == null
        ? initialNote == null ? "" : initialNote.getThemeName()
        : draft.getFolder();
    // Stays true until the load callback finishes, so the setText calls made there write no drafts
    // or metadata.
    editorLoading = true;
    titleInput.setText(initialTitle);
    NoteThemePicker.setInitial(themeInput, draft == null
            ? initialNote == null ? null : initialNote.getThemeId()
            : draft.getNoteThemeId(),
        initialTheme);
    titleInput.setEnabled(false);
    themeInput.setEnabled(false);
    input.setEnabled(false);
    // Registers the draft with the activity right away, before anything is typed.
    activity.setDraft(draftId, draftMetadata(noteId, initialTitle, initialTheme,
        moduleId, range, revision));

    input.setOnFocusChangeListener((ignored, focused) -> {
    });
    // Body edits are written to the draft store as they happen.
    input.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence value, int start, int before, int count) {
        if (!editorLoading && !editorSaving && activity.isCurrent(generation)) {
          String content = value.toString();
          services.execute(() -> {
            services.drafts().save(draftId, content);
            return null;
          }, ignored -> {}, error -> {
            if (activity.isCurrent(generation)) {
              activity.feedback(AppText.get(R.string.ui_le_brouillon_ne_peut_pas_etre_sauvegarde_1c63b0f));
            }
          });
        }
      }
      public void afterTextChanged(Editable editable) {
      }
    });
    // Shared by the title and theme fields: every change rebuilds the draft metadata from both
    // fields' current text. A lone editor position is widened to a one-verse range. The revision
    // comes from the current metadata, falling back to the value computed at creation.
    TextWatcher metadataWatcher = new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence value, int start, int before, int count) {
        if (!editorLoading && !editorSaving && activity.isCurrent(generation)) {
          VerseRange current = activity.editorRange();
          if (current == null && activity.editorPosition() != null) {
            current = new VerseRange(activity.editorPosition(), activity.editorPosition());
          }
          ReaderState.DraftMetadata metadata = activity.activeDraftMetadata();
          activity.setDraft(draftId, draftMetadata(noteId, titleInput.getText().toString(),
              themeInput.getText().toString(), activity.editorModuleId(), current,
              metadata == null ? revision : metadata.getRevision()));
        }
      }
      public void afterTextChanged(Editable editable) {
      }
    };
    titleInput.addTextChangedListener(metadataWatcher);
    themeInput.addTextChangedListener(metadataWatcher);
    // The label depends on whether a verse was linked when the editor opened.
    Button linkVerse = BibleUi.quietButton(activity, AppText.get(selection == null ? R.string.ui_ajouter_un_verset_477da7d : R.string.ui_changer_le_verset_lie_8bdf719),
        () -> chooseNoteReference(reference, titleInput, themeInput));
    LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(-1, -2);
    linkParams.topMargin = BibleUi.dp(activity, 12);
    card.addView(linkVerse, linkParams);
    LinearLayout actions = BibleUi.row(activity);
    // Below 600dp the buttons are stacked full-width. Otherwise they share one row with weights 2
    // for save and 1 for cancel.
    boolean stackedActions = availableContentWidthDp() < 600;
    actions.setOrientation(stackedActions ? LinearLayout.VERTICAL
        : LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    // The return-to-text label is used only when both a verse and a module id are known.
    String saveLabel = AppText.get(selection != null && moduleId != null ? R.string.ui_enregistrer_et_revenir_au_texte_0361a13 : R.string.ui_enregistrer_la_note_f03300f);
    // Captures the arrays rather than their contents, so the save sees the loaded note and the
    // latest appearance.
    Runnable save = () -> saveNote(noteId, moduleId, range, draftId, revision, titleInput,
        themeInput, input, loadedNote, appearance);
    editorSaveButton = BibleUi.button(activity, saveLabel, save);
    editorSaveButton.setMinHeight(BibleUi.dp(activity, 56));
    editorSaveButton.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 12), BibleUi.dp(activity, 20), BibleUi.dp(activity, 12));
    GradientDrawable saveBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {BibleUi.accentStrong(activity), BibleUi.accentStrong(activity)});
    saveBackground.setCornerRadius(BibleUi.dp(activity, 17));
    editorSaveButton.setBackground(BibleUi.ripple(activity, saveBackground, 0x44ffffff));
    LinearLayout.LayoutParams saveParams = stackedActions
        ? new LinearLayout.LayoutParams(-1, -2)
        : new LinearLayout.LayoutParams(0, -2, 2);
    if (!stackedActions) {
      saveParams.rightMargin = BibleUi.dp(activity, 12);
    }
    editorSaveButton.setEnabled(false);
    actions.addView(editorSaveButton, saveParams);
    enableEditor = () -> {
      input.setEnabled(true);
      themeInput.setEnabled(true);
      titleInput.setEnabled(true);
      editorSaveButton.setEnabled(true);
      appearanceButton.setEnabled(true);
    };
    // Uses initialNote without a lookup when it was passed in or when there is no note id;
    // otherwise it fetches the note by id. The draft body is loaded in the same task.
    services.execute(() -> new EditorData(noteId == null || initialNote != null
        ? initialNote
        : services.personal().note(noteId), services.drafts().load(draftId)), data -> {
          if (!activity.isCurrent(generation)) {
            return;
          }
          Note loaded = data.note;
          // A note id that no longer resolves stops here. The fields stay disabled and
          // editorLoading stays true, while the draft stays in the store.
          if (noteId != null && loaded == null) {
            activity.feedback(
                AppText.get(R.string.ui_cette_note_nexiste_plus_le_brouillon_reste_conserve_1a8cd17));
            return;
          }
          loadedNote[0] = loaded;
          // A stored note's card appearance replaces the defaults unless the draft already carried
          // one.
          if (loaded != null && initialAppearance == null) {
            appearance[0] = new CarnetAppearanceSheet.Appearance(
                loaded.getCardStyle(), loaded.getCardColor(),
                loaded.getCardIcon());
          }
          // Title and theme come from the note only when there was no draft metadata, so earlier
          // draft edits are not overwritten.
          if (draft == null && loaded != null) {
            titleInput.setText(loaded.getTitle());
            NoteThemePicker.setInitial(themeInput, loaded.getThemeId(),
                loaded.getThemeName());
          }
          // A stored draft body takes priority over the note's raw content. With neither, the body
          // is empty.
          input.setText(data.draft != null ? data.draft
              : loaded == null ? "" : loaded.getRawContent());
          long loadedRevision = draft == null
              ? loaded == null ? revision : loaded.getRevision()
              : draft.getRevision();
          // The metadata is rewritten after the fields are filled, so it matches what is shown and
          // carries the loaded revision.
          activity.setDraft(draftId, draftMetadata(noteId, titleInput.getText().toString(),
              themeInput.getText().toString(), moduleId, range, loadedRevision));
          // Clearing the flag before enabling the fields lets later user edits reach the watchers.
          editorLoading = false;
          enableEditor.run();
        },
        error -> {
          // On failure the editor stays disabled and only a message is shown.
          if (activity.isCurrent(generation)) {
            activity.feedback(AppText.get(R.string.ui_la_note_ou_le_brouillon_na_pas_pu_etre_charge_revenez_au_c_78f0fc6));
          }
        });
    LinearLayout.LayoutParams cancelParams = stackedActions
        ? new LinearLayout.LayoutParams(-1, -2)
        : new LinearLayout.LayoutParams(0, -2, 1);
    if (stackedActions) {
      cancelParams.topMargin = BibleUi.dp(activity, 12);
    }
    // Cancel clears the editor state in the activity before returning to the notes list.
    actions.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_annuler_49ba329), () -> {
      activity.clearEditor();
      activity.openNotes();
    }), cancelParams);
    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
    actionsParams.topMargin = BibleUi.dp(activity, 16);
    card.addView(actions, actionsParams);
    content.addView(card);
    return BibleUi.scroll(activity, centeredContent(content, 900));
  }

  private TextView noteEditorLabel(String text) {
    TextView label = BibleUi.text(activity, text, 13, 0xff111111);
    label.setTypeface(BibleUi.sans(activity, 500));
    label.setPadding(0, 0, 0, BibleUi.dp(activity, 9));
    return label;
  }

  /**
   * Body inputs are multi-line, top-aligned, serif at 17sp with extra line spacing. Other inputs
   * are single-line, vertically centered and sans at 15sp.
   */
  private EditText noteEditorInput(String hint, boolean body) {
    EditText input = new EditText(activity);
    input.setHint(hint);
    input.setTextSize(body ? 17 : 15);
    input.setTypeface(body ? BibleUi.serif(activity, 400) : BibleUi.sans(activity, 400));
    input.setTextColor(BibleUi.textColor(activity, 0xff111111));
    input.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
    input.setGravity(body ? Gravity.TOP | Gravity.START : Gravity.CENTER_VERTICAL | Gravity.START);
    input.setSingleLine(!body);
    input.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 13), BibleUi.dp(activity, 14), BibleUi.dp(activity, 13));
    input.setBackground(BibleUi.rounded(activity, 0xfff7f8fc, 16));
    // The text comes from the draft store, not from saved view state.
    input.setSaveEnabled(false);
    if (body) input.setLineSpacing(BibleUi.dp(activity, 4), 1);
    return input;
  }

    /**
     * Subtracts 32 from the activity's content width and clamps the result to at least 1, so
     * callers never get zero or a negative width; e.g. 300 gives 268, and 20 gives 1.
     */
    private int availableContentWidthDp() {
        return Math.max(1, activity.contentWidthDp() - 32);
    }

    private void chooseNoteReference(TextView label, EditText titleField,
                                     EditText themeField) {
        // Refusing while loading or saving keeps a picker from changing the editor's reference in
        // the middle of a save.
        if (editorLoading || editorSaving || !activity.isCurrent(generation)) return;
        // Only Bible modules that are active are offered as the translation for the linked verse.
        services.execute(() -> {
            ArrayList<ModuleDescriptor> modules = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.BIBLE)
                    modules.add(module);
            }
            return modules;
        }, modules -> {
            // An empty module list stops the flow with a message instead of opening an empty
            // chooser.
            if (!activity.isCurrent(generation)) return;
            if (modules.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_installez_une_bible_pour_lier_un_verset_a_cette_note_e64c57f));
                return;
            }
            // If the editor's current module is among the active Bibles, the translation choice is
            // skipped and that module is used directly; a single Bible is also used without
            // asking.
            String preferredId = activity.editorModuleId();
            for (ModuleDescriptor module : modules) {
                if (module.getId().equals(preferredId)) {
                    chooseNoteBook(module, label, titleField, themeField);
                    return;
                }
            }
            if (modules.size() == 1) {
                chooseNoteBook(modules.get(0), label, titleField, themeField);
                return;
            }
            // Labels are built in the same order as modules, so the selected index maps straight
            // back to a module.
            String[] labels = new String[modules.size()];
            for (int index = 0; index < labels.length; index++)
                labels[index] = modules.get(index).getAbbreviation();
            BibleChoiceSheet.show(activity,
                    AppText.get(R.string.ui_traduction_du_verset_4f90c0b), labels, -1,
                    selected -> chooseNoteBook(modules.get(selected), label, titleField,
                            themeField));
        }, error -> {
            if (activity.isCurrent(generation))
                activity.feedback(AppText.get(R.string.ui_les_traductions_ne_sont_pas_disponibles_e8507ca));
        });
    }

    private void chooseNoteBook(ModuleDescriptor module, TextView label,
                                EditText titleField, EditText themeField) {
        // Only books for which isPresent is true are listed; readableBooks and labels share
        // indices, so the selection picks the right Book.
        services.execute(() -> services.modules().books(module.getId()), books -> {
            if (!activity.isCurrent(generation)) return;
            ArrayList<Book> readableBooks = new ArrayList<>();
            for (Book book : books) if (book.isPresent()) readableBooks.add(book);
            if (readableBooks.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_cette_bible_ne_contient_pas_de_livre_lisible_4fb4959));
                return;
            }
            String[] labels = new String[readableBooks.size()];
            for (int index = 0; index < labels.length; index++)
                labels[index] = readableBooks.get(index).getLongName();
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_livre_5c0c4cd),
                    labels, -1,
                    selected -> chooseNoteChapter(module, readableBooks.get(selected),
                            label, titleField, themeField));
        }, error -> {
            if (activity.isCurrent(generation))
                activity.feedback(AppText.get(R.string.ui_les_livres_ne_sont_pas_disponibles_1a70d5d));
        });
    }

    private void chooseNoteChapter(ModuleDescriptor module, Book book, TextView label,
                                   EditText titleField, EditText themeField) {
        // Each label is the chapter prefix followed by the chapter number taken from the loaded
        // list, e.g. prefix plus 3; the selected number is passed on as the chapter.
        services.execute(() -> services.modules().chapters(module.getId(), book.getBookNumber()), chapters -> {
            if (!activity.isCurrent(generation)) return;
            if (chapters.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_ce_livre_ne_contient_pas_de_chapitre_daf674f));
                return;
            }
            String[] labels = new String[chapters.size()];
            for (int index = 0; index < labels.length; index++)
                labels[index] = AppText.get(R.string.ui_chapitre_b7d2035) + chapters.get(index);
            BibleChoiceSheet.show(activity, book.getLongName(), labels, -1,
                    selected -> chooseNoteVerse(module, book, chapters.get(selected), label,
                            titleField, themeField));
        }, error -> {
            if (activity.isCurrent(generation))
                activity.feedback(AppText.get(R.string.ui_les_chapitres_ne_sont_pas_disponibles_cada0be));
        });
    }

    private void chooseNoteVerse(ModuleDescriptor module, Book book, int chapter,
                                 TextView label, EditText titleField, EditText themeField) {
        // Labels show each verse's number from its reference, and the selected verse's own
        // VerseRef is used, not a rebuilt one.
        services.execute(() -> services.modules().chapter(
                module.getId(), book.getBookNumber(), chapter), verses -> {
            if (!activity.isCurrent(generation)) return;
            if (verses.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_ce_chapitre_ne_contient_pas_de_verset_8301324));
                return;
            }
            String[] labels = new String[verses.size()];
            for (int index = 0; index < labels.length; index++)
                labels[index] = AppText.get(R.string.ui_verset_2569102) + verses.get(index).getRef().getVerse();
            BibleChoiceSheet.show(activity,
                    book.getLongName() + " " + chapter, labels, -1, selected -> {
                        // Checked again because the sheet's selection can come long after the
                        // verses were loaded.
                        if (!activity.isCurrent(generation)) return;
                        VerseRef verse = verses.get(selected).getRef();
                        // The editor reference becomes a single verse, and the save button text
                        // changes to reflect the linked passage.
                        activity.setEditorReference(module.getId(), verse);
                        editorSaveButton.setText(AppText.get(R.string.ui_enregistrer_et_revenir_au_texte_0361a13));
                        // The existing draft's revision is carried over, or 0 when no draft
                        // exists, so linking a verse does not reset the revision used for the next
                        // save.
                        ReaderState.DraftMetadata current = activity.activeDraftMetadata();
                        // The title and theme field texts are stored in the draft, and the range
                        // starts and ends on the chosen verse.
                        activity.setDraft(activity.activeDraftId(), draftMetadata(
                                activity.editorNoteId(), titleField.getText().toString(),
                                themeField.getText().toString(), module.getId(),
                                new VerseRange(verse, verse), current == null ? 0 : current.getRevision()));
                        // The label shows the long book name, then chapter:verse, e.g. the name
                        // followed by 3:16, inside the reference format string.
                        label.setText(activity.getString(R.string.bible_note_reference_format,
                                book.getLongName() + " " + chapter + ":" + verse.getVerse()));
                    });
        }, error -> {
            if (activity.isCurrent(generation))
                activity.feedback(AppText.get(R.string.ui_les_versets_ne_sont_pas_disponibles_439d4e5));
        });
    }

    /**
     * Flattens the range into a numbering and start and end book, chapter and verse numbers. A
     * null range or endpoint yields a null numbering and zeros, and the numbering is taken from
     * the start only. The theme id comes from noteThemeField when it exists.
     */
    private ReaderState.DraftMetadata draftMetadata(String editingId, String title, String theme,
                                                    String moduleId, VerseRange range, long revision) {
        VerseRef start = range == null ? null : range.getStart();
        VerseRef end = range == null ? null : range.getEnd();
        return new ReaderState.DraftMetadata(editingId, title, theme, moduleId,
                start == null ? null : start.getNumbering(), start == null ? 0 : start.getBookNumber(),
                start == null ? 0 : start.getChapter(), start == null ? 0 : start.getVerse(),
                end == null ? 0 : end.getBookNumber(), end == null ? 0 : end.getChapter(),
                end == null ? 0 : end.getVerse(), revision).withNoteThemeId(noteThemeField == null ? null : NoteThemePicker.selectedId(noteThemeField));
    }

    /**
     * The note's module and range come from the activity's current editor state, not from the
     * folder and range parameters.
     */
    private void saveNote(String id, String folder, VerseRange range,
                          String draftId, long baseRevision,
                          EditText titleInput, EditText themeInput,
                          EditText body,
                          Note[] originalHolder,
                          CarnetAppearanceSheet.Appearance[] appearanceHolder) {
        // Besides the flag and generation checks, a theme input that fails
        // NoteThemePicker.validate stops the save before any control is disabled.
        if (editorLoading || editorSaving || !activity.isCurrent(generation)
                || !NoteThemePicker.validate(themeInput)) return;
        editorSaving = true;
        editorSaveButton.setEnabled(false);
        titleInput.setEnabled(false);themeInput.setEnabled(false);
        body.setEnabled(false);
        ReaderState.DraftMetadata current = activity.activeDraftMetadata();
        // The active draft's revision takes precedence over baseRevision; it is the expected
        // revision passed to saveNoteWithTheme.
        long revision = current == null ? baseRevision : current.getRevision();
        String moduleId = activity.editorModuleId();
        VerseRange targetRange = activity.editorRange();
        // A null id means a new note, which gets a random UUID.
        String targetId = id == null ? UUID.randomUUID().toString() : id;
        String bodyText = body.getText().toString();
        String nameText = titleInput.getText().toString();
        String themeNameText = themeInput.getText().toString();
        String theme = NoteThemePicker.selectedId(themeInput);
        long expectedRevision = revision;
        // Input texts are read before execute, so the task works on a snapshot of the form.
        services.execute(() -> {
            // The body is written to the draft first, so the text is kept even if saving the note
            // fails.
            services.drafts().save(draftId, bodyText);
            VerseRef start = targetRange == null ? null : targetRange.getStart();
            VerseRef end = targetRange == null ? null : targetRange.getEnd();
            // The holders are one-element arrays read when the task runs, so the values they hold
            // at that moment are used.
            Note original = originalHolder[0];
            CarnetAppearanceSheet.Appearance appearance = appearanceHolder[0];
            // A new note gets an empty folder, the TEXT format and is not a favorite; an existing
            // note keeps its folder, format and favorite flag. The note itself is built with
            // baseRevision, while expectedRevision is what the store checks.
            Note updated = new Note(targetId, original == null ? "" : original.getFolder(), nameText,
                    bodyText,
                    original == null ? Note.ContentFormat.TEXT
                            : original.getContentFormat(),
                    moduleId, start, end,
                    original != null && original.isFavorite(),
                    appearance.style, appearance.color, appearance.icon, baseRevision, 0)
                    .withTheme(theme, themeNameText);
            return services.personal().saveNoteWithTheme(updated, expectedRevision);
        }, saved -> {
            if (!activity.isCurrent(generation)) return;
            // On success the editor is cleared, then a note without a module or reference is shown
            // in the carnet, and otherwise in the text.
            activity.clearEditor();
            if (saved.getModuleId() == null || saved.getRef() == null)
                activity.showSavedNoteInCarnet();
            else activity.showSavedNoteText(saved);
            // The draft is cleared only after the note is stored. The navigation token captured
            // here limits the failure message to the same navigation, and on failure the draft
            // stays.
            long navigation = activity.navigationGeneration();
            services.execute(() -> {
                services.drafts().clear(draftId); return null;
            }, ignored -> {}, error -> {
                if (activity.isCurrent(navigation)) activity.feedback(
                        AppText.get(R.string.ui_la_note_est_enregistree_mais_le_brouillon_reste_conserve_6063537));
            });
        }, error -> {
            if (!activity.isCurrent(generation)) return;
            // Resetting the flag and running enableEditor lets the user retry with the same
            // inputs.
            editorSaving = false;
            enableEditor.run();
            // A revision conflict gets a dialog whose only button keeps the draft. Other errors
            // show their message, or a generic one when the message is null.
            if (error instanceof RevisionConflictException) {
                new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_la_note_a_change_3ea64e2))
                        .setMessage(AppText.get(R.string.ui_une_version_plus_recente_existe_votre_texte_reste_dans_le__e32aadc))
                        .setPositiveButton(AppText.get(R.string.ui_garder_le_brouillon_ef5262a), null).show();
            } else activity.feedback(error.getMessage() == null
                    ? AppText.get(R.string.ui_la_note_na_pas_pu_etre_enregistree_f3fa33f) : error.getMessage());
        });
    }

    /**
     * Asks for confirmation, then deletes the note at its known revision and after it its
     * study-note links. If the link deletion fails, the note is already gone but the error message
     * is still shown. Success reloads the entries with an empty string.
     */
    private void deleteNote(Note note) {
        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_supprimer_cette_note_8ee812e))
                .setMessage(note.getTitle())
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (dialog, which) -> services.execute(() -> {
                    services.personal().deleteNote(note.getId(), note.getRevision());
                    services.myBibleProfile().deleteStudyNoteLinks(note.getId());
                    return null;
                }, ignored -> loadEntries(""), error -> activity.feedback(AppText.get(R.string.ui_la_note_na_pas_pu_etre_supprimee_970b94d))))
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null).show();
    }

    /**
     * Confirms, then deletes the annotation at its known revision and reloads the entries with an
     * empty string on success.
     */
    private void deleteAnnotation(VerseAnnotation annotation) {
        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_supprimer_cette_annotation_4a33f0a))
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (dialog, which) -> services.execute(() -> {
                    services.personal().deleteAnnotation(annotation.getId(), annotation.getRevision());
                    return null;
                }, ignored -> loadEntries(""), error -> activity.feedback(AppText.get(R.string.ui_lannotation_na_pas_pu_etre_supprimee_1c11521))))
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null).show();
    }

    /**
     * Loads the categories and the imported items in one task so both fields are updated together.
     * Each sheet label reads name, a middle dot, then the count, e.g. a theme with 4 verses ends
     * in · 4. The sheet's extra action creates a theme through saveCategory(null).
     */
    private void manageCategories() {
        services.execute(() -> new ThemeInventory(
                services.personal().categories(),
                services.myBibleProfile().items(null)), inventory -> {
            categories = inventory.categories;
            importedItems = inventory.importedItems;
            ArrayList<ThemeCard> themes = buildThemeCards();
            String[] themeLabels = new String[themes.size()];
            for (int index = 0; index < themeLabels.length; index++)
                themeLabels[index] = themes.get(index).name
                        + " \u00b7 " + themes.get(index).count();
            BibleChoiceSheet.show(activity,
                    AppText.get(R.string.ui_themes_de_versets_10af49d), themeLabels, -1,
                    AppText.get(R.string.ui_nouveau_theme_9528ddd),
                    AppText.get(R.string.ui_aucun_theme_enregistre_97d83a4),
                    () -> saveCategory(null),
                    index -> showThemeActions(themes.get(index)));
        }, error -> activity.feedback(
                AppText.get(R.string.ui_les_themes_de_versets_ne_sont_pas_disponibles_743f905)));
    }

    /**
     * Item positions decide the action: 0 edits, 1 customizes the matching theme card, and any
     * other deletes. Customizing does nothing if no card has the category's id.
     */
    private void editCategory(BookmarkCategory category) {
        new BibleDialog.Builder(activity).setTitle(ThemeNamePresentation.theme(category.getName()))
                .setItems(new String[]{AppText.get(R.string.ui_modifier_f260e75),
                        AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                        AppText.get(R.string.ui_supprimer_1acfc1c)}, (dialog, which) -> {
                    if (which == 0) {
                        saveCategory(category);
                    } else if (which == 1) {
                        for (ThemeCard card : buildThemeCards())
                            if (card.id.equals(category.getId())) {
                                customizeImportedTheme(card); break;
                            }
                    } else {
                        // Deletion passes the category's revision, and success reopens the theme
                        // list. Any failure shows the same message, whatever the error.
                        services.execute(() -> {
                            services.personal().deleteCategory(category.getId(),
                                    category.getRevision()); return null;
                        }, ignored -> manageCategories(), error ->
                                activity.feedback(AppText.get(R.string.ui_deplacez_dabord_les_passages_de_cette_collection_f65ce3b)));
                    }
        }).show();
    }

    /**
     * Builds the name, group and color form for a theme. The saver runs inside services.execute,
     * and onSaved runs only after a successful save on the current generation.
     */
    private void showThemeEditor(String title, String initialName,
                                 String initialGroup, String initialColor,
                                 ThemeMutation saver, Runnable onSaved) {
        LinearLayout content = BibleUi.column(activity);
        EditText nameInput = new EditText(activity);
        nameInput.setSingleLine(true);
        nameInput.setHint(AppText.get(R.string.ui_ex_priere_esperance_sermons_e0f26e5));
        nameInput.setText(initialName);content.addView(nameInput);
        EditText groupInput = new EditText(activity);
        groupInput.setSingleLine(true);
        groupInput.setHint(AppText.get(R.string.ui_groupe_facultatif_f54bd23));
        groupInput.setText(initialGroup);content.addView(groupInput);
        ThemeColorPicker colorPicker = new ThemeColorPicker(initialColor);
        content.addView(colorPicker.createView());
        androidx.appcompat.app.AlertDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(title).setView(content)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), null)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null).create();
        dialog.show();
        // The positive listener is installed after show(), replacing the dialog's default handler,
        // so an empty name or a failed save leaves the dialog open.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = nameInput.getText().toString().trim();
            String group = groupInput.getText().toString().trim();
            String selectedColor = colorPicker.selectedColor();
            // Names are trimmed first, so a name of only spaces counts as empty.
            if (name.isEmpty()) { nameInput.setError(AppText.get(R.string.ui_donnez_un_nom_a_la_categorie_23bbf49)); return; }
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // The name and group inputs are disabled while saving, and the color picker stays
            // active.
            nameInput.setEnabled(false); groupInput.setEnabled(false);
            services.execute(() -> { saver.save(name, group, selectedColor); return null; },
                    ignored -> { if (!activity.isCurrent(generation)) return; dialog.dismiss(); onSaved.run(); },
                    error -> { if (activity.isCurrent(generation) && dialog.isShowing()) {
                        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        nameInput.setEnabled(true); groupInput.setEnabled(true);
                        nameInput.setError(AppText.get(R.string.ui_le_theme_na_pas_pu_etre_enregistre_cbb8188));
                    } });
        });
    }

    /**
     * A new theme gets a random UUID, an empty name, the detail page's group and the color at
     * index categories.size(); e.g. with 3 themes it takes colorForIndex(3). New themes use TINTED
     * and LEAF with revision 0, while existing ones keep their style, icon and revision, which is
     * also the expected revision.
     */
    private void saveCategory(BookmarkCategory existing) {
        String id = existing == null ? UUID.randomUUID().toString() : existing.getId();
        String title = AppText.get(existing == null ? R.string.ui_nouveau_theme_9528ddd
                : R.string.ui_personnaliser_le_theme_856672f);
        String initialName = existing == null ? "" : existing.getName();
        String initialGroup = existing != null ? existing.getGroupName()
                : (themeGroupDetail == null ? "" : themeGroupDetail);
        String color = existing == null
                ? VerseCollectionPicker.colorForIndex(categories.size())
                : existing.getColor();
        showThemeEditor(title, initialName, initialGroup, color,
                (name, group, selectedColor) -> services.personal().saveCategory(
                new BookmarkCategory(id, name, selectedColor, group,
                        existing == null ? "TINTED" : existing.getCardStyle(),
                        existing == null ? "LEAF" : existing.getCardIcon(),
                        existing == null ? 0 : existing.getRevision()),
                existing == null ? 0 : existing.getRevision()),
                () -> { if (id.equals(themeDetailId)) loadEntries(""); else openThemePage(id); });
    }

    private void showThemeActions(ThemeCard theme) {
        // Imported themes are renamed or deleted through their source set's id ("" when it has
        // none), their category index and their source category, not through BookmarkCategory.
        if (theme.imported()) {
            new BibleDialog.Builder(activity)
                    .setTitle(theme.name)
                    .setItems(new String[]{
                            AppText.get(R.string.ui_partager_tous_les_versets_64e207a),
                            AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                            AppText.get(R.string.ui_modifier_le_theme_c90025b),
                            AppText.get(R.string.ui_supprimer_le_theme_d3a5c33)}, (dialog, which) -> {
                        if (which == 0) shareTheme(theme);
                        else if (which == 1) customizeImportedTheme(theme);
                        else if (which == 2)
                            promptImportedCategoryRename(theme.sourceSet.optString("id", ""),
                                    theme.categoryIndex, theme.sourceCategory);
                        else confirmDeleteImportedCategory(theme.sourceSet.optString("id", ""),
                                theme.categoryIndex, theme.sourceCategory);
                    })
                    .show();
            return;
        }
        // The uncategorized pseudo-theme has no actions, only an explanatory message.
        if (UNCATEGORIZED.equals(theme.id)) {
            activity.feedback(AppText.get(R.string.ui_les_versets_sans_theme_peuvent_etre_deplaces_depuis_leurs__9a6a832));
            return;
        }
        // Only a stored category with the same id gets the action menu; if none matches, nothing
        // happens.
        for (BookmarkCategory category : categories)
            if (category.getId().equals(theme.id)) {
                new BibleDialog.Builder(activity)
                        .setTitle(theme.name)
                        .setItems(new String[]{
                                AppText.get(R.string.ui_partager_tous_les_versets_64e207a),
                                AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                                AppText.get(R.string.ui_modifier_le_theme_c90025b),
                                AppText.get(R.string.ui_supprimer_le_theme_d3a5c33)}, (dialog, which) -> {
                            if (which == 0) shareTheme(theme);
                            else if (which == 1) customizeImportedTheme(theme);
                            else if (which == 2) saveCategory(category);
                            else services.execute(() -> {
                                services.personal().deleteCategory(category.getId(), category.getRevision());
                                return null;
                            }, ignored -> {
                                // After deletion the THEMES section of the carnet is opened, and
                                // only if the generation is still current.
                                if (activity.isCurrent(generation))
                                    activity.openCarnetSection(SECTION_THEMES);
                            }, error -> activity.feedback(AppText.get(R.string.ui_deplacez_dabord_les_passages_de_cette_collection_f65ce3b)));
                        })
                        .show();
                return;
            }
    }

    private View centeredContent(View child, int width) {
        return child;
    }

    private View centeredFillContent(View child, int width) {
        return child;
    }

    /**
     * Only null is replaced; an empty string is returned as it is.
     */
    private static String safe(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Lets a single task return both the stored categories and the imported items, so
     * manageCategories can assign them together.
     */
    private static final class ThemeInventory {
        final List<BookmarkCategory> categories;
        final List<JSONObject> importedItems;

        ThemeInventory(List<BookmarkCategory> categories,
                       List<JSONObject> importedItems) {
            this.categories = categories;
            this.importedItems = importedItems;
        }
    }

    /**
     * Keeps the references it is given in final fields; note that the constructor takes
     * personalCrossReferences fourth, before the maps, which is not the order the fields are
     * declared in.
     */
    private static final class Entries {
        final List<Note> notes;
        final List<VerseAnnotation> annotations;
        final List<BookmarkCategory> categories;
        final Map<String, String> noteReferences;
        final List<PersonalCrossReference> personalCrossReferences;
        final Map<String, String> annotationReferences;
        final Map<String, String> categoryNames;
        final Map<String, String> personalReferenceLabels;
        final List<JSONObject> importedItems;
        final Map<Integer, String> bookNames;
        final List<ModuleDescriptor> modules;

        Entries(List<Note> notes, List<VerseAnnotation> annotations,
                List<BookmarkCategory> categories,
                List<PersonalCrossReference> personalCrossReferences,
                Map<String, String> noteReferences,
                Map<String, String> annotationReferences,
                Map<String, String> categoryNames,
                Map<String, String> personalReferenceLabels,
                List<JSONObject> importedItems,
                Map<Integer, String> bookNames,
                List<ModuleDescriptor> modules) {
            this.notes = notes;
            this.annotations = annotations;
            this.categories = categories;
            this.noteReferences = noteReferences;
            this.personalCrossReferences = personalCrossReferences;
            this.annotationReferences = annotationReferences;
            this.categoryNames = categoryNames;
            this.personalReferenceLabels = personalReferenceLabels;
            this.importedItems = importedItems;
            this.bookNames = bookNames;
            this.modules = modules;
        }
    }

    /**
     * Swatch i stands for VerseCollectionPicker.colorValues()[i]. If selected matches none of
     * those values, no swatch gets highlighted.
     */
    private final class ThemeColorPicker {
        private final ArrayList<TextView> swatches =
                new ArrayList<TextView>();
        private String selected;

        ThemeColorPicker(String selected) {
            this.selected = selected;
        }

        String selectedColor() {
            return selected;
        }

        /**
         * Makes one 44dp swatch per palette color in colorValues() order, which keeps the swatches
         * list in step with the array that refresh indexes.
         */
        LinearLayout createView() {
            LinearLayout column = BibleUi.column(activity);
            column.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_couleur_du_theme_55b6868)));
            WordFlowLayout palette =
                    new WordFlowLayout(activity);
            palette.setTag("theme-color-palette");
            for (final String color : VerseCollectionPicker.colorValues()) {
                TextView swatch = BibleUi.text(activity, "", 12,
                        0xFF111111);
                swatch.setContentDescription(AppText.get(R.string.ui_couleur_ade3323) + color);
                swatch.setWidth(BibleUi.dp(activity, 44));
                swatch.setHeight(BibleUi.dp(activity, 44));
                palette.addView(swatch);
                swatches.add(swatch);
                // Each listener captures its own color, stores it as the selection and repaints
                // all swatches, so the highlight moves from the old swatch to the new one.
                swatch.setOnClickListener(v -> {
                    selected = color;
                    refresh();
                });
            }
            column.addView(palette, new LinearLayout.LayoutParams(-1, -2));
            refresh();
            return column;
        }

        /**
         * Makes a new oval for every swatch on each call. The swatch whose color equals selected,
         * ignoring case, gets a 3dp accent stroke. All others get a 1dp stroke, darker in dark
         * mode and lighter otherwise.
         */
        private void refresh() {
            for (int i = 0; i < swatches.size(); i++) {
                String color = VerseCollectionPicker.colorValues()[i];
                GradientDrawable fill =
                        new GradientDrawable();
                fill.setShape(GradientDrawable.OVAL);
                // 0xFFE4DDFF is passed as the default here, the same color ThemeCard uses when
                // none is given.
                fill.setColor(parseColor(color,
                        0xFFE4DDFF));
                fill.setStroke(
                        BibleUi.dp(activity,
                                i < VerseCollectionPicker.colorValues().length
                                        && color.equalsIgnoreCase(selected)
                                                ? 3 : 1),
                        color.equalsIgnoreCase(selected)
                                ? BibleUi.accent(activity)
                                : BibleUi.dark(activity)
                                        ? 0xFF565866 : 0xFFDFE2EB);
                swatches.get(i).setBackground(fill);
            }
        }
    }

    /**
     * id and name are stored as given and can be null. The other text fields get defaults, and
     * colorLabel is worked out once from the resolved color.
     */
    private final class ThemeCard {
        final String id;
        final String name;
        final String color;
        final String colorLabel;
        final String group;
        final String source;
        final String style;
        final String icon;
        final List<Note> notes = new ArrayList<>();
        final List<VerseAnnotation> localBookmarks = new ArrayList<>();
        final List<JSONObject> importedBookmarks = new ArrayList<>();
        final JSONObject sourceSet;
        final JSONObject sourceCategory;
        final int categoryIndex;


        ThemeCard(String id, String name, String color, String group,
                  String source, String style, String icon,
                  JSONObject sourceSet, JSONObject sourceCategory,
                  int categoryIndex) {
            this.id = id;
            this.name = name;
            // A null color becomes #E4DDFF before colorName runs, so the label always describes a
            // real value.
            this.color = color == null ? "#E4DDFF" : color;
            this.colorLabel = colorName(this.color);
            this.group = group == null ? "" : group;
            this.source = source == null ? "" : source;
            this.style = style == null ? "TINTED" : style;
            this.icon = icon == null ? "LEAF" : icon;
            this.sourceSet = sourceSet;
            this.sourceCategory = sourceCategory;
            this.categoryIndex = categoryIndex;
        }

        /**
         * Short form for cards without an explicit look, filling in the TINTED style and LEAF
         * icon.
         */
        ThemeCard(String id, String name, String color, String group,
                  String source, JSONObject sourceSet, JSONObject sourceCategory,
                  int categoryIndex) {
            this(id, name, color, group, source, "TINTED", "LEAF", sourceSet, sourceCategory,
                    categoryIndex);
        }

        /**
         * Both source objects must be present. A card with only one of them counts as local.
         */
        boolean imported() {
            return sourceSet != null && sourceCategory != null;
        }

        /**
         * For example, 2 local and 1 imported bookmark give verseCount 3. With 4 notes, count()
         * gives 7.
         */
        int verseCount() {
            return localBookmarks.size() + importedBookmarks.size();
        }

        int count() {
            return verseCount() + notes.size();
        }
    }

    /**
     * One row marker: a vertical line through a dot. The first and last flags cut the line off
     * above or below the dot.
     */
    private static final class ReferenceTimelineMarker extends View {
        private final boolean first;
        private final boolean last;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ReferenceTimelineMarker(Context context, boolean first, boolean last) {
            super(context);
            this.first = first;
            this.last = last;
            setWillNotDraw(false);
            // The 82dp minimum height gives the line room above and below the centered dot.
            setMinimumHeight(BibleUi.dp(context, 82));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float d = getResources().getDisplayMetrics().density;
            float cx = getWidth() * .5f;
            float cy = getHeight() * .5f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * d);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFC5BAFF);
            if (!first) canvas.drawLine(cx, 0f, cx, cy, paint);
            if (!last) canvas.drawLine(cx, cy, cx, getHeight(), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF8067FF);
            canvas.drawCircle(cx, cy, 6f * d, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, 2.2f * d, paint);
        }
    }

}
