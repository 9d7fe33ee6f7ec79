/*
 * Builds and runs the module library page. It has three tabs (downloadable catalogue, installed
 * modules, fonts) that share one search field, one scroll view and one pair of category and
 * language filters. Each tab has a render method that rebuilds its list from in-memory fields, and
 * background loads fill those fields through services callbacks. Download and import progress
 * arrives through WorkManager LiveData observers. These write per-entry state maps and restyle
 * cards that are already shown, through view holders keyed by catalogue key or font id. create()
 * must run first. Every later callback checks activity.isCurrent(generation) before touching
 * views.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.FontCatalog;
import com.ixvitor.bible.bible.catalog.FontDownloadController;
import com.ixvitor.bible.bible.catalog.MyBibleCatalogEntry;
import com.ixvitor.bible.bible.catalog.MyBibleCatalogRepository;
import com.ixvitor.bible.bible.catalog.MyBibleModuleDownloadController;
import com.ixvitor.bible.bible.data.ModuleShareFile;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.importer.CollisionPolicy;
import com.ixvitor.bible.bible.importer.ImportReport;
import com.ixvitor.bible.bible.importer.ImportSession;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * All page state lives in instance fields. LiveData observers (delivered on the main thread) and
 * services callbacks change those fields. Because a single instance serves one create() call, the
 * generation captured there is the token that separates live callbacks from ones left over from a
 * replaced page.
 */
public final class LibraryScreen {
    /**
     * Private preference file that keeps the grid-versus-list choice across visits. create reads
     * it with a default of grid, and setModuleGridPresentation writes it.
     */
    private static final String MODULE_PRESENTATION_PREFS = "bible-module-presentation-v1";
    private static final String MODULE_GRID_KEY = "grid";

    /**
     * Immutable bundle of everything loadInventory gathers off the UI path. Carrying it as one
     * object lets the success callback replace the module list, sizes and disk figures together,
     * so no render ever sees a mix of old and new values.
     */
    private static final class Inventory {
        final List<ModuleDescriptor> modules;
        final Map<String, Long> moduleSizes;
        final long usedBytes;
        final long totalBytes;
        final long usableBytes;
        Inventory(List<ModuleDescriptor> modules, Map<String, Long> moduleSizes, long usedBytes, long totalBytes, long usableBytes) {
            this.modules = modules;
            this.moduleSizes = moduleSizes;
            this.usedBytes = usedBytes;
            this.totalBytes = totalBytes;
            this.usableBytes = usableBytes;
        }
    }
    /**
     * Cached display strings for one installed module. renderModules keeps these in installedRows,
     * keyed by module id, so filtering on each keystroke does not rebuild labels; loadInventory
     * clears that map whenever the module list is replaced.
     */
    private static final class InstalledRow {
        final ModuleDescriptor module;
        final String title;
        final String language;
        final String size;
        final String search;
        InstalledRow(ModuleDescriptor module, String title, String language, String size,
                String category) {
            this.module = module;
            this.title = title;
            this.language = language;
            this.size = size;
            // The haystack joins title, abbreviation, original filename, language label and
            // category name, lowercased with Locale.ROOT. renderModules lowercases the query the
            // same way, so a plain contains() matches without depending on the device locale.
            search = (title + " " + module.getAbbreviation() + " " + module.getOriginalFilename()
                    + " " + language + " " + category).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One font row read from the profile store. rowId is what removeFont deletes, sha256 decides
     * whether the cached font file can be purged, and name is compared with the reader's selected
     * font name.
     */
    private static final class InstalledFont {
        final String rowId;
        final String name;
        final String sha256;
        InstalledFont(String rowId, String name, String sha256) {
            this.rowId = rowId;
            this.name = name;
            this.sha256 = sha256;
        }
    }

    /**
     * Latest known download status for one catalogue font, keyed by font id in fontDownloads.
     * requestedAt comes from the work tag's timestamp suffix, and applyFontWork uses it to keep
     * only the newest work for that font.
     */
    private static final class FontDownloadState {
        WorkInfo.State state;
        int percent;
        UUID workId;
        String error;
        long requestedAt;
    }

    /**
     * References to the views of one rendered font card. updateFontCard uses them to restyle a
     * card in place when work progress changes instead of rebuilding the whole list.
     * renderFontCatalog clears and refills the map on every render.
     */
    private static final class FontCardViews {
        final FontCatalog.Font font;
        final LinearLayout card;
        final TextView action;
        final ProgressBar progress;
        final TextView status;

        FontCardViews(FontCatalog.Font font, LinearLayout card, TextView action,
                ProgressBar progress, TextView status) {
            this.font = font;
            this.card = card;
            this.action = action;
            this.progress = progress;
            this.status = status;
        }
    }

    /**
     * Frame that keeps a handle on its inner label so updateFilterLabels can change the shown
     * language without rebuilding the button.
     */
    private static final class FilterButton extends FrameLayout {
        TextView label;
        FilterButton(BibleActivity activity) {
            super(activity);
        }
    }

    private BibleActivity activity;
    private BibleServices services;
    /**
     * Token received in create. Every asynchronous callback passes it to activity.isCurrent and
     * returns early when false, so results that arrive after the page was rebuilt are dropped.
     */
    private long generation;
    private LinearLayout root;
    private TextView storageSummary;
    private ProgressBar storageProgress;
    private LinearLayout catalogList;
    private LinearLayout categoryTiles;
    private FilterButton languageFilter;
    private TextView catalogTab;
    private TextView installedTab;
    private TextView fontTab;
    private TextView catalogStatus;
    private View catalogRefresh;
    private View catalogMessage;
    /**
     * Last successfully loaded installed modules. The list is replaced as a whole by loadInventory
     * and never changed in place; a failed reload leaves the previous list visible.
     */
    private List<ModuleDescriptor> modules = new ArrayList<>();
    /**
     * Current catalogue snapshot, replaced by displayCatalog. Category tiles, the language picker,
     * version bookkeeping and catalogWorkIdentity all read it, so download work is only recognised
     * for entries listed here.
     */
    private List<MyBibleCatalogEntry> catalogEntries = new ArrayList<>();
    /**
     * Uppercased abbreviations of installed modules that installedCategory classifies as atlases.
     * catalogCategory reads it so a catalogue dictionary with the same abbreviation is shown under
     * the atlas category too.
     */
    private final Set<String> installedAtlasAbbreviations = new HashSet<>();
    private Map<String, Long> moduleSizes = new HashMap<>();
    /**
     * Number of the latest catalogue request. loadCatalog increments it and captures the new
     * value, so the callbacks of an earlier request stop matching once a newer one starts.
     */
    private long catalogRequest;
    private boolean catalogLoading;
    private String catalogLoadError;
    private EditText search;
    /**
     * Either "ALL" or a category name such as "BIBLE" or "ATLAS". create can preset it from a
     * one-shot preference, and tapping a tile or choosing a language resets paging.
     */
    private String filterCategory = "ALL";
    /**
     * Either "ALL" or a language code compared case-insensitively by languageMatches. It starts at
     * "fr" rather than "ALL".
     */
    private String filterLanguage = "fr";
    /**
     * Display locale fixed on the first languageLabel call. Together with the cache below, each
     * code is converted to a label only once per page instance.
     */
    private Locale languageLabelLocale;
    private final Map<String, String> languageLabelCache = new HashMap<>();
    /**
     * With fontCatalogSelected this encodes the active tab: catalogue when true, fonts when
     * fontCatalogSelected is true, installed when both are false. selectTab is the only place that
     * changes both.
     */
    private boolean catalogSelected = true;
    /**
     * inventoryLoaded becomes true after the first successful load. renderModules combines it with
     * inventoryLoadFailed to tell "never loaded" (error only) from "refresh failed" (warning above
     * the old list).
     */
    private boolean inventoryLoaded;
    private boolean inventoryLoadFailed;
    private View filterControls;
    private LinearLayout storageCard;
    private long usedBytes;
    private long totalStorageBytes;
    private long usableSpaceBytes;
    private TextView pageTitle;
    private String sessionId;
    private LinearLayout gridPresentationButton;
    private LinearLayout listPresentationButton;
    private View presentationControls;
    private boolean moduleGridPresentation = true;
    /**
     * Per catalogue key state of the latest download and its follow-up import. It outlives
     * renders, so a card rebuilt by renderCatalog picks up running progress straight away.
     */
    private final Map<String, CatalogDownloadState> catalogDownloads =
            new HashMap<>();
    /**
     * View holders for the catalogue cards in the current render only. updateCatalogCard does
     * nothing for keys missing here, for example entries hidden by filters or paging.
     */
    private final Map<String, CatalogCardViews> catalogCardViews = new HashMap<>();
    private boolean fontCatalogSelected;
    private LinearLayout fontList;
    private final Map<String, FontDownloadState> fontDownloads = new HashMap<>();
    private final Map<String, InstalledFont> installedFonts = new HashMap<>();
    private final Map<String, FontCardViews> fontCardViews = new HashMap<>();
    /**
     * LiveData objects kept next to their observers, both keyed by font id, so
     * stopObservingFontDownloads can remove each observer from the exact object it was added to.
     */
    private final Map<String, LiveData<List<WorkInfo>>> fontDownloadLiveData =
            new HashMap<>();
    private final Map<String, Observer<List<WorkInfo>>> fontDownloadObservers =
            new HashMap<>();
    /**
     * Observers on manual import work, keyed by the work id string. The key check in observeWork
     * stops one work item from being observed twice when a session is shown again.
     */
    private final Map<String, Observer<WorkInfo>> importWorkObservers =
            new HashMap<>();
    /**
     * Observers on preparation or commit work for catalogue-started imports, keyed by work id.
     * observeCatalogImportWork uses the key to skip duplicates, and each observer removes its own
     * entry once it stops.
     */
    private final Map<String, Observer<WorkInfo>> catalogImportWorkObservers =
            new HashMap<>();
    /**
     * LiveData objects kept next to the import observers above, keyed by the same work id, so
     * each observer can be removed from and added again to the exact object it was added to.
     */
    private final Map<String, LiveData<WorkInfo>> importWorkLiveData = new HashMap<>();
    private final Map<String, LiveData<WorkInfo>> catalogImportWorkLiveData = new HashMap<>();
    /**
     * Single tag observer that covers every catalogue download. A non-null value means it is
     * registered, which is how observeCatalogDownloads avoids registering twice.
     */
    private Observer<List<WorkInfo>> catalogWorkObserver;
    private LiveData<List<WorkInfo>> catalogWorkLiveData;

    /**
     * Merged state for one catalogue entry. state, percent, workId and error come from the
     * download work; importSessionId, importPhase and importError come from the import session the
     * download produced. awaitingInventory stays true from a PARTIAL or COMPLETED import until
     * loadInventory finishes. inventoryRefreshFailed marks a reload that failed in that window,
     * and requestedAt is the tag timestamp used to ignore older work.
     */
    private static final class CatalogDownloadState {
        WorkInfo.State state;
        int percent;
        ImportSession.Phase importPhase;
        UUID workId;
        String importSessionId;
        long requestedAt;
        String importError;
        boolean awaitingInventory;
        String error;
        boolean inventoryRefreshFailed;
    }

    /**
     * Views of one rendered catalogue card. updateCatalogCard restyles the action, progress bar
     * and status line through these without rebuilding the list.
     */
    private static final class CatalogCardViews {
        final MyBibleCatalogEntry entry;
        final LinearLayout card;
        final TextView action;
        final ProgressBar progress;
        final TextView progressLabel;

        CatalogCardViews(MyBibleCatalogEntry entry, LinearLayout card, TextView action,
                ProgressBar progress, TextView progressLabel) {
            this.entry = entry;
            this.card = card;
            this.action = action;
            this.progress = progress;
            this.progressLabel = progressLabel;
        }
    }

    private LinearLayout installedList;
    private final Map<String, InstalledRow> installedRows = new HashMap<>();
    /**
     * Composite "query|category|language" string of the last installed render. renderModules
     * compares against it to tell a real filter change (reset paging and scroll) from a plain
     * refresh (keep both).
     */
    private String installedFilter = "";

    /**
     * Returns 0 while the scroll view does not exist yet, so renders that run before create
     * finishes just start at the top.
     */
    private int preserveScrollY() {
        ScrollView scroll = pageScroll;
        return scroll == null ? 0 : scroll.getScrollY();
    }

    /**
     * The scroll is posted so it runs after the rebuilt children have been laid out. Scrolling at
     * once would be clamped to the height of the just-emptied list and land near the top.
     */
    private void restoreScrollY(int scrollY) {
        final ScrollView scroll = pageScroll;
        if (scroll != null) scroll.post(() -> scroll.scrollTo(0, Math.max(0, scrollY)));
    }

    /**
     * Builds the page from top to bottom, wires the search and attach listeners, starts the
     * observers and the three background loads, and returns the scroll view the caller shows. It
     * must run before any other method because they all read the views and services stored here.
     */
    public View create(BibleActivity activity, BibleServices services, long generation) {
        this.activity = activity;
        SharedPreferences libraryUi =
                activity.getSharedPreferences("bible-library-ui", Activity.MODE_PRIVATE);
        // The requested category is a one-shot hand-off from another screen. It is applied once
        // and removed at once so the next visit starts from "ALL" again.
        String requestedCategory = libraryUi.getString("requested_category", null);
        if (requestedCategory != null) {
            filterCategory = requestedCategory;
            libraryUi.edit().remove("requested_category").apply();
        }
        this.services = services;
        this.generation = generation;
        moduleGridPresentation = activity.getSharedPreferences(MODULE_PRESENTATION_PREFS,
                Activity.MODE_PRIVATE).getBoolean(MODULE_GRID_KEY, true);
        root = BibleUi.column(activity);
        BibleUi.pad(activity, root);
        root.addView(BibleUi.pageHeader(activity, AppText.get(
                R.string.ui_modules_04e9462), AppText.get(R.string.ui_retour_e5befb1),
                activity::navigateBack, "download", AppText.get(
                        R.string.ui_importer_un_module_dbe1bf1), activity::openModulePicker));
        // The catalogue panel is also kept as catalogMessage so selectTab can hide the whole
        // status and refresh strip on the other tabs.
        android.view.View catalogPanel = catalogPanel();
        catalogMessage = catalogPanel;
        // The received-files button is added only when documents are waiting at build time, and
        // its count is fixed into the label then.
        if (activity.pendingSharedDocumentCount() > 0) {
            root.addView(BibleUi.button(activity, AppText.get(
                    R.string.ui_fichiers_recus_c947083)
                            + activity.pendingSharedDocumentCount(),
                    activity::showPendingSharedDocuments));
        }
        root.addView(catalogPanel);
        pageTitle = BibleUi.heroTitle(activity, AppText.get(
                R.string.ui_votre_bibliotheque_partout_5569695));
        root.addView(pageTitle);
        root.addView(searchField());
        root.addView(tabSelector());
        presentationControls = presentationSelector();
        root.addView(presentationControls);
        filterControls = filterSelector();
        root.addView(filterControls);
        // All three lists sit inside contentArea, and only catalogList starts visible to match
        // catalogSelected being true. displaySession later inserts the import card at index 0 of
        // the same container.
        contentArea = BibleUi.column(activity);
        catalogList = BibleUi.column(activity);
        contentArea.addView(catalogList);
        installedList = BibleUi.column(activity);
        // After each layout of the installed list, extendInstalledViewport runs again. If a batch
        // still leaves the content short of the viewport, another batch is appended without
        // waiting for the user to scroll.
        installedList.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> extendInstalledViewport());
        installedList.setVisibility(View.GONE);
        contentArea.addView(installedList);
        fontList = BibleUi.column(activity);
        fontList.setVisibility(View.GONE);
        contentArea.addView(fontList);
        root.addView(contentArea);
        root.addView(storageCard());
        root.addView(offlineNote());
        pageScroll = BibleUi.scroll(activity, centeredContent(root, 1160));
        // Scrolling near the bottom of the installed tab appends the next batch of cards.
        // extendInstalledViewport returns at once on the other tabs.
        pageScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
                extendInstalledViewport());
        // Observers only live while the page is attached. Detaching removes every LiveData
        // observer so no update reaches views that are off screen; attaching again registers the
        // catalogue, font and import-work observers.
        pageScroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                observeCatalogDownloads();
                observeFontDownloads();
                resumeImportWork();
            }
            @Override
            public void onViewDetachedFromWindow(View view) {
                stopObservingCatalogDownloads();
                stopObservingImportWork();
                stopObservingFontDownloads();
            }
        });
        // Every change to the search text re-renders the active tab straight away. selectTab also
        // clears this field, which fires the watcher for the tab just chosen.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (fontCatalogSelected) {
                    renderFontCatalog();
                } else if (catalogSelected) {
                    String currentCatalogQuery = s == null ? "" : s.toString();
                    // onTextChanged can fire with unchanged text, so the catalogue page size is
                    // reset to 40 only when the query string really differs from the last one
                    // seen.
                    if (!currentCatalogQuery.equals(previousCatalogQuery)) {
                        catalogShownCount = 40;
                        previousCatalogQuery = currentCatalogQuery;
                    }
                    renderCatalog();
                } else {
                    renderModules();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Start-up order matters. observeImportSession can show the pending import card, the
        // catalogue observer registers now, and observeFontDownloads returns at once because the
        // scroll view is not attached yet, so the attach listener does the real font registration.
        // The three loads then run concurrently and each re-renders on arrival.
        observeImportSession();
        observeCatalogDownloads();
        observeFontDownloads();
        loadInventory();
        loadFontInventory();
        loadCatalog(false);
        return pageScroll;
    }

    private android.view.View searchField() {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
        row.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 25));
        row.setElevation(BibleUi.dp(activity, 1));
        row.addView(new BibleIconView(activity, "search", BibleUi.textColor(activity,
                0xff111111)), new LinearLayout.LayoutParams(
                        BibleUi.dp(activity, 23), BibleUi.dp(activity, 23)));
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTypeface(BibleUi.sans(activity, 400));
        search.setTextColor(BibleUi.textColor(activity, 0xff111111));
        search.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
        search.setHint(AppText.get(R.string.ui_rechercher_un_module_b827bf5));
        search.setBackgroundColor(0);
        search.setPadding(BibleUi.dp(activity, 11), 0, 0, 0);
        row.addView(search, new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 48), 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                BibleUi.dp(activity, 50));
        params.bottomMargin = BibleUi.dp(activity, 12);
        // The history binding gets a liveness check built from the page generation, so its
        // behaviour is tied to this page instance.
        SearchHistoryUi.bind(activity, row, search, "modules",
                () -> activity.isCurrent(generation));
        row.setLayoutParams(params);
        return row;
    }

    private android.view.View tabSelector() {
        LinearLayout row = BibleUi.row(activity);
        row.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 4),
                BibleUi.dp(activity, 4), BibleUi.dp(activity, 4));
        row.setBackground(BibleUi.rounded(activity, 0xffe4ddff, 26));
        // Chip order maps to selectTab indices: 0 catalogue, 1 installed, 2 fonts.
        catalogTab = BibleUi.chip(
                activity, AppText.get(R.string.ui_catalogue_5a24102), true, () -> selectTab(0));
        installedTab = BibleUi.chip(
                activity, AppText.get(R.string.ui_installes_0_d40c463), false, () -> selectTab(1));
        fontTab = BibleUi.chip(
                activity, AppText.get(R.string.ui_polices_8f960ea), false, () -> selectTab(2));
        row.addView(catalogTab, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(installedTab, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(fontTab, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(activity, 11);
        row.setLayoutParams(params);
        return row;
    }

    private android.view.View filterSelector() {
        LinearLayout column = BibleUi.column(activity);
        languageFilter = filterButton(AppText.get(R.string.ui_toutes_les_langues_18c8847),
                this::showLanguagePicker);
        LinearLayout.LayoutParams lang = new LinearLayout.LayoutParams(-1, -2);
        lang.bottomMargin = BibleUi.dp(activity, 12);
        column.addView(languageFilter, lang);
        column.addView(categoryTiles = BibleUi.column(activity));
        refreshCategoryTiles();
        return column;
    }

    /**
     * Rebuilds the category tile grid from scratch. Categories come from the catalogue and the
     * installed modules, ordered as "ALL", then a fixed known list, then any remaining names
     * sorted alphabetically. The column count follows screen width: 6 from 840dp, 5 from 600dp, 4
     * from 360dp when font scale is at most 1.15, otherwise 3. For example, 10 tiles in 4 columns
     * give rows of 4, 4 and 2, and the last row gets two spacer cells.
     */
    private void refreshCategoryTiles() {
        if (categoryTiles == null) return;
        categoryTiles.removeAllViews();
        java.util.Set<String> categories = new java.util.HashSet<>();
        for (MyBibleCatalogEntry entry : catalogEntries) categories.add(catalogCategory(entry));
        for (ModuleDescriptor module : modules) categories.add(installedCategory(module));
        // With no catalogue and no modules loaded yet, every type except UNKNOWN is offered so the
        // grid is not empty during start-up.
        if (categories.isEmpty()) {
            for (ModuleType type : ModuleType.values())
                if (type != ModuleType.UNKNOWN) categories.add(type.name());
        }
        // The selected category always keeps a tile, even when no loaded data contains it (for
        // example one preset from the one-shot preference), so the user can still see and clear
        // it.
        if (!"ALL".equals(filterCategory)) categories.add(filterCategory);
        List<String> ordered = new ArrayList<>();
        ordered.add("ALL");
        // Each known name is removed from the set as it is placed, so the sorted tail below only
        // holds names outside the fixed list.
        for (String known : new String[] {"BIBLE", "COMMENTARY", "DICTIONARY", "ATLAS",
                "CROSS_REFERENCES", "DEVOTIONS", "SUBHEADINGS", "READING_PLAN", "UNKNOWN"})
            if (categories.remove(known)) ordered.add(known);
        List<String> rest = new ArrayList<>(categories);
        java.util.Collections.sort(rest);
        ordered.addAll(rest);
        int screenWidthDp = activity.getResources().getConfiguration().screenWidthDp;
        float fontScale = activity.getResources().getConfiguration().fontScale;
        int columns = 3;
        if (screenWidthDp >= 840) {
            columns = 6;
        } else if (screenWidthDp >= 600) {
            columns = 5;
        } else if (screenWidthDp >= 360 && fontScale <= 1.15f) {
            columns = 4;
        }
        LinearLayout row = null;
        for (int index = 0; index < ordered.size(); index++) {
            // A new row starts every `columns` tiles. row is therefore never null when a tile is
            // added, because index 0 always opens one.
            if (index % columns == 0) {
                row = BibleUi.row(activity);
                row.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.bottomMargin = BibleUi.dp(activity, 8);
                categoryTiles.addView(row, rowParams);
            }
            String category = ordered.get(index);
            final boolean selected = filterCategory.equals(category);
            int accent = categoryTint(category);
            LinearLayout tile = BibleUi.column(activity);
            tile.setGravity(Gravity.CENTER);
            tile.setMinimumHeight(BibleUi.dp(activity, 86));
            tile.setPadding(BibleUi.dp(activity, 6), BibleUi.dp(activity, 9),
                    BibleUi.dp(activity, 6), BibleUi.dp(activity, 9));
            GradientDrawable tileBackground = BibleUi.rounded(activity, accent, 17);
            if (selected) {
                tileBackground.setStroke(BibleUi.dp(activity, 2), BibleUi.accent(activity));
            }
            tile.setBackground(BibleUi.ripple(activity, tileBackground, 0x227052ff));
            // The icon colour depends only on which tint the category got from categoryTint, so
            // tiles that share a tint also share an icon colour.
            tile.addView(new BibleIconView(activity, categoryIcon(category),
                    BibleUi.textColor(activity, accent == 0xffccf3f2 ? 0xff11a5a6
                            : 0xff493bd5)), new LinearLayout.LayoutParams(
                            BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
            TextView label = BibleUi.text(activity, "ALL".equals(category)
                    ? AppText.get(R.string.ui_tout_6b0b09b) : categoryName(category),
                    11, 0xff111111);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(BibleUi.sans(activity, selected ? 600 : 400));
            label.setPadding(0, BibleUi.dp(activity, 6), 0, 0);
            tile.addView(label);
            tile.setSelected(selected);
            tile.setFocusable(true);
            tile.setContentDescription((
                    "ALL".equals(category) ? AppText.get(R.string.ui_toutes_les_categories_ac8ab26)
                            : categoryName(category)) + (selected
                                    ? AppText.get(R.string.ui_selectionne_2b39bf9)
                                    : ""));
            // Tapping the selected tile toggles back to "ALL". Catalogue paging restarts at 40,
            // and updateFilterLabels rebuilds the grid so the new selection stroke appears.
            tile.setOnClickListener(ignored -> {
                filterCategory = category.equals(filterCategory) ? "ALL" : category;
                catalogShownCount = 40;
                updateFilterLabels();
                renderActiveList();
            });
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -2, 1);
            // Every cell except the last column gets a right gap, so there is no trailing margin
            // at the row edge.
            if (index % columns < columns - 1)
                cell.rightMargin = BibleUi.dp(activity, 7);
            row.addView(tile, cell);
            BibleUi.pressAnimation(tile);
        }
        // A short last row is padded with invisible weighted views so its tiles keep the same
        // width as tiles in full rows. For example, 7 tiles in 3 columns leave 7 % 3 = 1, so cells
        // 1 and 2 become spacers.
        if (row != null && ordered.size() % columns != 0) {
            for (int index = ordered.size() % columns; index < columns; index++) {
                LinearLayout.LayoutParams emptyCell =
                        new LinearLayout.LayoutParams(0, 1, 1);
                if (index < columns - 1) {
                    emptyCell.rightMargin = BibleUi.dp(activity, 7);
                }
                row.addView(new android.view.View(activity), emptyCell);
            }
        }
    }

    /**
     * Maps a category name to an icon name for BibleIconView. Any name not listed, including
     * "UNKNOWN" and "OTHER", gets the generic "more" icon.
     */
    private static String categoryIcon(String category) {
        switch (category) {
            case "BIBLE": return "book";
            case "COMMENTARY": return "note";
            case "DICTIONARY": return "search";
            case "ATLAS": return "globe";
            case "CROSS_REFERENCES": return "link";
            case "DEVOTIONS": return "calendar";
            case "SUBHEADINGS": return "list";
            case "READING_PLAN": return "progress";
            case "ALL": return "grid";
            default: return "more";
        }
    }

    /**
     * Background tint for category tiles. Categories are paired onto three shared tints, and
     * everything else, including "ALL", uses the default one.
     */
    private static int categoryTint(String category) {
        switch (category) {
            case "COMMENTARY":
            case "SUBHEADINGS": return 0xffffdfd2;
            case "ATLAS":
            case "READING_PLAN": return 0xffdceafa;
            case "BIBLE":
            case "CROSS_REFERENCES": return 0xffccf3f2;
            default: return 0xffe4ddff;
        }
    }

    /**
     * Only dictionaries can change category here. A dictionary becomes "ATLAS" when its uppercased
     * abbreviation matches an installed atlas, starts with "LDS-" or equals "BMAPS". Every other
     * entry keeps its type name.
     */
    private String catalogCategory(MyBibleCatalogEntry entry) {
        if (entry.getType() != ModuleType.DICTIONARY) return entry.getType().name();
        String abbreviation = entry.getAbbreviation().toUpperCase(Locale.ROOT);
        if (installedAtlasAbbreviations.contains(abbreviation) || abbreviation.startsWith("LDS-")
                || abbreviation.equals("BMAPS")) return "ATLAS";
        return entry.getType().name();
    }

    /**
     * Installed modules are classed as atlases by metadata instead: a dictionary whose "type"
     * metadata equals "atlas", ignoring case. Everything else is its type name.
     */
    private static String installedCategory(ModuleDescriptor module) {
        if (module.getType() != ModuleType.DICTIONARY
                || !ModuleArticleView.hasAtlasType(module))
            return module.getType().name();
        return "ATLAS";
    }

    /**
     * Module ids being reindexed. index adds to it and confirmUninstall removes the id of a module
     * being uninstalled.
     */
    private final Set<String> indexingModules = new HashSet<>();
    /**
     * Catalogue page size. It starts at 40, grows by 40 with each "show more" tap, and drops back
     * to 40 whenever the query, category or language changes.
     */
    private int catalogShownCount = 40;
    private String previousCatalogQuery = "";

    /**
     * Label plus a two-button segmented control. updatePresentationSelector gives both buttons
     * their selected styling as soon as they exist.
     */
    private android.view.View presentationSelector() {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView label = BibleUi.text(
                activity, AppText.get(R.string.ui_presentation_aa245f5), 13, 0xff70758d);
        label.setTypeface(BibleUi.sans(activity, 500));
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout segmented = BibleUi.row(activity);
        segmented.setPadding(BibleUi.dp(activity, 3), BibleUi.dp(activity, 3),
                BibleUi.dp(activity, 3), BibleUi.dp(activity, 3));
        segmented.setBackground(BibleUi.rounded(activity, 0xffe4ddff, 22));
        gridPresentationButton = presentationChoice(
                AppText.get(R.string.ui_grille_25ee2ce), "grid",
                () -> setModuleGridPresentation(true));
        listPresentationButton = presentationChoice(
                AppText.get(R.string.ui_liste_4231be1), "list",
                () -> setModuleGridPresentation(false));
        segmented.addView(gridPresentationButton, new LinearLayout.LayoutParams(-2,
                BibleUi.dp(activity, 48)));
        segmented.addView(listPresentationButton, new LinearLayout.LayoutParams(-2,
                BibleUi.dp(activity, 48)));
        row.addView(segmented, new LinearLayout.LayoutParams(-2, -2));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(activity, 10);
        row.setLayoutParams(params);
        updatePresentationSelector();
        return row;
    }

    /**
     * The icon is child 0 and the text child 1. updatePresentationButton relies on this order when
     * it casts getChildAt results.
     */
    private LinearLayout presentationChoice(String label, String icon, Runnable action) {
        LinearLayout view = BibleUi.row(activity);
        view.setGravity(android.view.Gravity.CENTER);
        view.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 10), 0);
        view.setMinimumWidth(BibleUi.dp(activity, 72));
        view.addView(new BibleIconView(activity, icon, BibleUi.textColor(activity,
                0xff111111)), new LinearLayout.LayoutParams(
                        BibleUi.dp(activity, 17), BibleUi.dp(activity, 17)));
        TextView text = BibleUi.text(activity, label, 12, 0xff111111);
        text.setPadding(BibleUi.dp(activity, 5), 0, 0, 0);
        view.addView(text);
        view.setContentDescription(label);
        view.setOnClickListener(ignored -> action.run());
        BibleUi.pressAnimation(view);
        return view;
    }

    /**
     * Returns early when nothing changes, so repeated taps neither rewrite the preference nor
     * re-render. Otherwise the choice is saved and the active list rebuilt, because card layout
     * depends on usesPhoneGrid and usesTwoColumnGrid.
     */
    private void setModuleGridPresentation(boolean grid) {
        if (moduleGridPresentation == grid) return;
        moduleGridPresentation = grid;
        activity.getSharedPreferences(MODULE_PRESENTATION_PREFS, Activity.MODE_PRIVATE)
                .edit().putBoolean(MODULE_GRID_KEY, grid).apply();
        updatePresentationSelector();
        renderActiveList();
    }

    private void updatePresentationSelector() {
        updatePresentationButton(gridPresentationButton,
                AppText.get(R.string.ui_grille_25ee2ce), moduleGridPresentation);
        updatePresentationButton(listPresentationButton,
                AppText.get(R.string.ui_liste_4231be1), !moduleGridPresentation);
    }

    /**
     * Null check covers calls made before presentationSelector has created the buttons.
     */
    private void updatePresentationButton(LinearLayout button, String label, boolean selected) {
        if (button == null) return;
        button.setSelected(selected);
        button.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity,
                selected ? 0xff111111 : BibleUi.themedSurface(activity, 0xffe4ddff),
                19), 0x227052ff));
        button.setContentDescription(label + (selected
                ? AppText.get(R.string.ui_presentation_selectionnee_b4465df)
                : AppText.get(R.string.ui_choisir_cette_presentation_20d2a69)));
        ((BibleIconView) button.getChildAt(0)).setColor(BibleUi.textColor(activity,
                selected ? 0xffffffff : 0xff111111));
        ((TextView) button.getChildAt(1)).setTextColor(BibleUi.textColor(activity,
                selected ? 0xffffffff : 0xff111111));
    }

    /**
     * Full-width button whose label is ellipsized to one line with a trailing chevron. The label
     * TextView is kept on the FilterButton so updateFilterLabels can change it.
     */
    private FilterButton filterButton(String label, Runnable action) {
        FilterButton button = new FilterButton(activity);
        button.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 11), 0);
        button.setMinimumHeight(BibleUi.dp(activity, 48));
        button.setBackground(BibleUi.ripple(activity,
                BibleUi.rounded(activity, BibleUi.surface(activity), 23), 0x227052ff));
        LinearLayout row = BibleUi.row(activity);
        TextView text = BibleUi.text(activity, label, 14, 0xff111111);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity,
                0xff111111)), new LinearLayout.LayoutParams(
                        BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
        button.addView(row, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
        button.label = text;
        button.setContentDescription(label);
        button.setOnClickListener(ignored -> action.run());
        BibleUi.pressAnimation(button);
        return button;
    }

    /**
     * Status strip shown above the catalogue list. catalogStatus receives the entry count and
     * refresh time, and the sync button forces a network reload.
     */
    private android.view.View catalogPanel() {
        LinearLayout panel = BibleUi.card(activity, 0xffccf3f2);
        panel.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 9),
                BibleUi.dp(activity, 9), BibleUi.dp(activity, 9));
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.addView(new BibleIconView(activity, "download", BibleUi.accent(activity)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 24), BibleUi.dp(activity, 24)));
        LinearLayout text = BibleUi.column(activity);
        text.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 6), 0);
        TextView title = BibleUi.text(activity,
                AppText.get(R.string.mybible_catalogue), 14, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 500));
        text.addView(title);
        catalogStatus = BibleUi.text(activity,
                AppText.get(R.string.ui_chargement_du_registre_officiel_35535ea),
                11, 0xff70758d);
        catalogStatus.setMaxLines(2);
        catalogStatus.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(catalogStatus);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        catalogRefresh = BibleUi.iconButton(activity, "sync",
                AppText.get(R.string.ui_actualiser_le_catalogue_mybible_3ef810d),
                () -> loadCatalog(true));
        row.addView(catalogRefresh, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48),
                BibleUi.dp(activity, 48)));
        panel.addView(row);
        return panel;
    }

    /**
     * Two-stage load. The cached snapshot is read first and shown if present. When force is false
     * and that snapshot is not stale, loading ends there; otherwise refreshCatalog fetches a new
     * copy. A failure reading the cache also falls through to the refresh. For example, force
     * false with a stale snapshot shows the old entries marked offline, then replaces them when
     * the network copy arrives.
     */
    private void loadCatalog(boolean force) {
        final long request = ++catalogRequest;
        catalogLoading = true;
        catalogLoadError = null;
        if (catalogStatus != null) catalogStatus.setText(
                AppText.get(R.string.ui_chargement_du_registre_officiel_35535ea));
        // The first argument ties this work to both the page generation and the request number
        // captured above, so a load superseded by a newer call has no effect.
        services.executeIfCurrent(() -> activity.isCurrent(generation)
                        && request == catalogRequest,
                () -> services.myBibleCatalog().cachedSnapshot(),
                snapshot -> {
                    if (snapshot != null) displayCatalog(snapshot);
                    // catalogLoading stays true while a refresh follows, which lets renderCatalog
                    // show the "refreshing" text instead of "no results".
                    if (!force && snapshot != null && !snapshot.isStale()) {
                        catalogLoading = false;
                    } else {
                        refreshCatalog(request);
                    }
                }, ignored -> refreshCatalog(request));
    }

    /**
     * Network reload that passes the same request check as loadCatalog. Success clears the loading
     * flags and shows the new snapshot. Failure keeps whatever entries are already shown, records
     * the message and re-renders so the retry button appears.
     */
    private void refreshCatalog(long request) {
        services.executeCatalog(() -> activity.isCurrent(generation)
                        && request == catalogRequest,
                () -> services.myBibleCatalog().load(true),
                snapshot -> {
                    catalogLoading = false;
                    catalogLoadError = null;
                    displayCatalog(snapshot);
                }, error -> {
                    catalogLoading = false;
                    catalogLoadError = safeMessage(error);
                    catalogStatus.setText(
                            AppText.get(R.string
                            .ui_catalogue_indisponible_verifie_la_connexion_puis_actualise_3703f6e));
                    renderCatalog();
                });
    }

    /**
     * Replaces the catalogue entries, then restarts the download observer. catalogWorkIdentity can
     * only match work against entries that are now known, and registering again delivers the
     * current work list once more so states for newly listed entries get rebuilt.
     */
    private void displayCatalog(MyBibleCatalogRepository.CatalogSnapshot snapshot) {
        catalogEntries = snapshot.getEntries();
        refreshCatalogDownloadObservation();
        // The refresh time is formatted with the app's display locale rather than the device
        // default.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                AppLanguage.displayLocale()).format(new Date(snapshot.getRefreshedAt()));
        String status = catalogEntries.size() + AppText.get(
                R.string.ui_modules_compatibles_mis_a_jour_eae885c) + date;
        // A stale snapshot reports offline use even if it also came from cache, so the cached-copy
        // suffix only appears for fresh cached data.
        if (snapshot.isStale()) {
            status += AppText.get(R.string.ui_hors_ligne_copie_locale_d1c393f);
        } else if (snapshot.isFromCache()) {
            status += AppText.get(R.string.library_cached_copy);
        }
        catalogStatus.setText(status);
        // updateFilterLabels rebuilds the category tiles, which may gain categories from the new
        // entries, before the list itself is re-rendered.
        updateFilterLabels();
        renderCatalog();
    }

    /**
     * Full rebuild of the catalogue list. When there are no entries it shows one of three messages
     * (load error, loading, or empty registry). Otherwise it filters by category, language and
     * search query and shows the first catalogShownCount matches. For example, 95 matches with a
     * count of 40 show 40 cards and a "show more 40 of 95" button. After two taps the count
     * reaches 120, all 95 cards show, and a summary replaces the button.
     */
    private void renderCatalog() {
        if (catalogList == null) return;
        int savedScrollY = preserveScrollY();
        catalogList.removeAllViews();
        // Grid row pointers and view holders are reset before rebuilding, so updateCatalogCard
        // only reaches cards in this render.
        catalogGridRow = null;
        catalogGridColumn = 0;
        catalogCardViews.clear();
        if (catalogEntries.isEmpty()) {
            if (catalogLoadError != null) {
                catalogList.addView(BibleUi.subtitle(activity, AppText.get(
                        R.string.ui_le_catalogue_mybible_na_pas_pu_etre_charge_verifie_la_conn_98c0e7c)));
                catalogList.addView(BibleUi.button(activity,
                        AppText.get(R.string.ui_reessayer_895d416), () -> loadCatalog(true)));
            } else if (catalogLoading) {
                catalogList.addView(BibleUi.subtitle(activity, AppText.get(
                        R.string.ui_chargement_du_catalogue_mybible_5e16bd7)));
            } else {
                catalogList.addView(BibleUi.subtitle(activity, AppText.get(
                        R.string.ui_aucun_module_mybible_nest_disponible_e119721)));
            }
            restoreScrollY(savedScrollY);
            return;
        }
        String query = search == null || search.getText() == null ? "" :
                search.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<MyBibleCatalogEntry> matches = new ArrayList<>();
        for (MyBibleCatalogEntry entry : catalogEntries) {
            String category = catalogCategory(entry);
            if (!categoryMatches(category, entry.getType(), filterCategory)) continue;
            // Entries with a blank, "ANY" or "ALL" language pass every language filter through
            // languageMatches.
            if (!"ALL".equals(filterLanguage) && !languageMatches(entry.getLanguage())) continue;
            if (!query.isEmpty()) {
                // Catalogue search is broader than installed search: it also covers filename,
                // description and rights text.
                String haystack = (entry.getTitle() + " " + entry.getAbbreviation() + " " + entry.getFilename()
                        + " " + entry.getLanguage() + " " + entry.getDescription() + " "
                        + entry.getRights()).toLowerCase(Locale.ROOT);
                if (!haystack.contains(query)) continue;
            }
            matches.add(entry);
        }
        if (matches.isEmpty()) {
            if (catalogLoadError != null) {
                catalogList.addView(BibleUi.subtitle(activity, AppText.get(
                        R.string.ui_le_catalogue_na_pas_pu_etre_actualise_et_aucun_resultat_ne_bc3d7a5)));
                catalogList.addView(BibleUi.button(activity, AppText.get(R.string.ui_reessayer_895d416),
                        () -> loadCatalog(true)));
            } else if (catalogLoading) {
                catalogList.addView(BibleUi.subtitle(activity, AppText.get(
                        R.string.ui_actualisation_du_catalogue_les_resultats_ne_sont_pas_dispo_0552262)));
            } else {
                catalogList.addView(BibleUi.subtitle(activity, AppText.get(
                        R.string.ui_aucun_module_mybible_ne_correspond_a_ces_filtres_b2341fa)));
            }
            return;
        }
        int visible = Math.min(catalogShownCount, matches.size());
        for (int i = 0; i < visible; i++) {
            android.view.View card = catalogCard(matches.get(i));
            appendAdaptiveCard(catalogList, card, true);
        }
        // Clears the catalogue grid pointer so the next render starts a fresh grid container
        // instead of appending to one that has just been removed.
        finishAdaptiveCardRow(catalogList, true);
        if (visible < matches.size()) {
            // The button label counts the next batch only, min(40, remaining). With 95 matches and
            // 80 shown it reads 15 of 95.
            Button more = BibleUi.quietButton(activity,
                    AppText.get(R.string.ui_afficher_plus_105d724)
                            + Math.min(40, matches.size() - visible)
                            + AppText.get(R.string.ui_sur_1a7d12f) + matches.size(), () -> {
                        catalogShownCount += 40;
                        renderCatalog();
                    });
            catalogList.addView(more);
        } else {
            TextView all = BibleUi.subtitle(activity,
                    matches.size() + AppText.get(R.string.ui_modules_affiches_75b7dcb));
            all.setGravity(Gravity.CENTER);
            catalogList.addView(all);
        }
        restoreScrollY(savedScrollY);
    }

    /**
     * Builds one catalogue card. On phone grids the artwork, text and full-width action are
     * stacked; otherwise they sit in one row with a chevron. The card is registered in
     * catalogCardViews and styled once by updateCatalogCard so running downloads show their
     * progress at once.
     */
    private android.view.View catalogCard(MyBibleCatalogEntry entry) {
        boolean compact = usesPhoneGrid();
        LinearLayout card = BibleUi.card(activity, BibleUi.surface(activity));
        if (compact)
            card.setPadding(BibleUi.dp(activity, 11), BibleUi.dp(activity, 12),
                    BibleUi.dp(activity, 11), BibleUi.dp(activity, 12));
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        BibleArtworkView artwork = new BibleArtworkView(activity, 4, typeColor(entry.getType()));
        if (compact) {
            FrameLayout artworkFrame = new FrameLayout(activity);
            artworkFrame.addView(artwork, new FrameLayout.LayoutParams(
                    BibleUi.dp(activity, 48), BibleUi.dp(activity, 48), Gravity.CENTER));
            LinearLayout.LayoutParams artworkParams =
                    new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 52));
            artworkParams.bottomMargin = BibleUi.dp(activity, 7);
            card.addView(artworkFrame, artworkParams);
        } else {
            row.addView(artwork, new LinearLayout.LayoutParams(BibleUi.dp(activity, 60), BibleUi.dp(activity, 60)));
        }
        LinearLayout text = BibleUi.column(activity);
        if (!compact)
            text.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 6), 0);
        TextView title = BibleUi.text(activity, entry.getTitle(),
                compact ? 14 : 16, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 500));
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        String subtitle = languageLabel(entry.getLanguage()) + " · " + categoryName(catalogCategory(entry));
        if (entry.getSizeLabel() != null && !entry.getSizeLabel().isEmpty())
            subtitle += " · " + formatCatalogSize(entry.getSizeLabel());
        TextView info = BibleUi.text(activity, subtitle,
                compact ? 11 : 12, 0xff70758d);
        if (compact) {
            info.setMaxLines(2);
        } else {
            info.setSingleLine(true);
        }
        info.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(info);
        if (compact) {
            card.addView(text);
        } else {
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The catalogue key, shared with the download controller's tags, is the join between this
        // card, catalogDownloads and the work observed in observeCatalogDownloads.
        String entryKey = catalogKey(entry);
        final CatalogDownloadState state = catalogDownloads.get(entryKey);
        String actionText = catalogActionLabel(entry, state);
        boolean inert = catalogActionInactive(entry, state);
        TextView action = catalogAction(actionText, inert);
        if (compact) {
            LinearLayout.LayoutParams actionParams =
                    new LinearLayout.LayoutParams(-1, -2);
            actionParams.topMargin = BibleUi.dp(activity, 8);
            card.addView(action, actionParams);
        } else {
            row.addView(action);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 19), BibleUi.dp(activity, 19));
            chevronParams.leftMargin = BibleUi.dp(activity, 6);
            row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(
                    activity, 0xff111111)), chevronParams);
            card.addView(row);
        }
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(BibleUi.accent(activity)));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(BibleUi.inactiveSurface(activity)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                -1, BibleUi.dp(activity, 5));
        progressParams.topMargin = BibleUi.dp(activity, 8);
        card.addView(progress, progressParams);
        TextView statusText = BibleUi.subtitle(activity, "");
        card.addView(statusText);
        catalogCardViews.put(entryKey, new CatalogCardViews(entry, card, action,
                progress, statusText));
        card.setContentDescription(entry.getTitle() + ", " + subtitle + ", " + actionText);
        card.setOnClickListener(ignored -> showCatalogDetails(entry));
        // The listener looks up the state at tap time instead of using the captured one, because
        // the observer may have replaced or created the map entry since the card was built.
        action.setOnClickListener(ignored -> performCatalogAction(entry,
                catalogDownloads.get(entryKey)));
        BibleUi.pressAnimation(card);
        updateCatalogCard(entryKey);
        return card;
    }

    /**
     * Shared action chip for catalogue and font cards. An inert chip uses the light style, an
     * actionable one the dark style.
     */
    private TextView catalogAction(String text, boolean inert) {
        TextView action = BibleUi.text(activity, text, 12, inert ? 0xff087f80 : 0xffffffff);
        action.setGravity(android.view.Gravity.CENTER);
        action.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 10), 0);
        action.setMinHeight(BibleUi.dp(activity, 48));
        action.setBackground(BibleUi.rounded(activity, inert ? 0xffccf3f2 : 0xff111111, 20));
        action.setContentDescription(text);
        return action;
    }

    /**
     * Restyles one rendered card from its current state. The progress bar is shown while the
     * download runs or while an import runs without a failed inventory refresh. It is
     * indeterminate during import, or during a download that has not reported a percentage yet.
     * The status line goes in order: download progress, import progress, nothing when installed
     * and current, then download error, then post-download import outcome.
     */
    private void updateCatalogCard(String key) {
        CatalogCardViews views = catalogCardViews.get(key);
        if (views == null) return;
        CatalogDownloadState state = catalogDownloads.get(key);
        String label = catalogActionLabel(views.entry, state);
        boolean inert = catalogActionInactive(views.entry, state);
        views.action.setText(label);
        views.action.setTextColor(BibleUi.textColor(activity,
                inert ? 0xff087f80 : 0xffffffff));
        views.action.setBackground(BibleUi.rounded(activity,
                inert ? 0xffccf3f2 : 0xff111111, 20));
        // Inert actions are disabled except the "installed" one. It stays tappable so
        // performCatalogAction can open the installed module's details.
        views.action.setEnabled(!inert || AppText.get(R.string
                        .ui_installe_a1103c1).equals(label));
        views.action.setContentDescription(AppText.get(R.string
                        .ui_installe_a1103c1).equals(label)
                ? AppText.get(R.string.ui_gerer_le_module_installe_5948501) : label);
        views.card.setContentDescription(views.entry.getTitle() + ", " + label);
        boolean running = catalogWorkRunning(state);
        boolean importing = catalogImportRunning(state);
        // Covers an import that finished while the inventory reload failed. The bar is hidden and
        // the status asks for a manual refresh, which performCatalogAction starts on the next tap.
        boolean inventoryFailure = state != null && state.awaitingInventory
                && state.inventoryRefreshFailed;
        views.progress.setVisibility(running || (importing && !inventoryFailure)
                ? View.VISIBLE : View.GONE);
        views.progress.setIndeterminate((importing && !inventoryFailure)
                || (running && state.percent <= 0));
        String progressText;
        if (running) {
            views.progress.setProgress(state.percent);
            // ENQUEUED and BLOCKED work show a waiting message instead of a percentage; RUNNING
            // work shows its percentage once it is above zero.
            progressText = state.state == WorkInfo.State.ENQUEUED
                    || state.state == WorkInfo.State.BLOCKED
                    ? AppText.get(R.string.ui_en_attente_du_reseau_e1476ce)
                    : state.percent > 0 ? AppText.get(R.string.ui_telechargement_f1b905b)
                            + state.percent + "%"
                            : AppText.get(R.string.ui_telechargement_en_cours_97b05d0);
        } else if (importing) {
            // Three import messages: refresh failed, waiting for the inventory reload after
            // installation, or still installing.
            progressText = inventoryFailure
                    ? AppText.get(R.string.ui_installation_terminee_bibliotheque_non_actualisee_appuyez__ab8238a)
                    : state.awaitingInventory
                    ? AppText.get(R.string.ui_installation_terminee_actualisation_de_la_bibliotheque_8e91052)
                    : AppText.get(R.string.ui_installation_en_cours_5f20cc1);
        } else if (hasInstalledCatalogFilename(views.entry)
                && !catalogUpdateAvailable(views.entry)) {
            // An installed entry with no newer catalogue date shows no status line, even if an old
            // error is still in its state.
            progressText = "";
        } else if (state != null && state.error != null) {
            progressText = AppText.get(R.string.ui_telechargement_impossible_appuyez_sur_reessayer_af25db6);
        } else if (state != null && state.state == WorkInfo.State.SUCCEEDED) {
            // After a successful download, the status depends on the import outcome. Failed or
            // cancelled imports ask for a retry, and a completed one confirms only when the
            // installed file is really present.
            progressText = state.importPhase == ImportSession.Phase.FAILED
                    || state.importPhase == ImportSession.Phase.CANCELLED
                    ? AppText.get(R.string.ui_installation_impossible_appuyez_sur_reessayer_fca9d22)
                    : state.importPhase == ImportSession.Phase.COMPLETED
                    && hasInstalledCatalogFilename(views.entry)
                    ? AppText.get(R.string.ui_installation_terminee_5b8b84c)
                    : "";
        } else {
            progressText = "";
        }
        views.progressLabel.setText(progressText);
        views.progressLabel.setVisibility(progressText.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean catalogActionInactive(MyBibleCatalogEntry entry,
            CatalogDownloadState state) {
        // Inert means nothing useful happens on tap: a download running, an import running, or the
        // entry installed with no update. A finished import whose inventory refresh failed is
        // never inert, so the user can start the refresh again.
        return !(state != null && state.awaitingInventory
                && state.inventoryRefreshFailed)
                && (catalogWorkRunning(state)
                        || catalogImportRunning(state) && (state == null
                                || !state.awaitingInventory
                                || !state.inventoryRefreshFailed)
                || hasInstalledCatalogFilename(entry)
                && !catalogUpdateAvailable(entry));
    }

    /**
     * Tap handler that picks one path in priority order. A running download ignores the tap. A
     * failed inventory refresh retries the refresh. An installed, up-to-date entry opens its
     * details. A successful download with a resumable session retries only the import. Everything
     * else starts a new download.
     */
    private void performCatalogAction(MyBibleCatalogEntry entry,
            CatalogDownloadState state) {
        if (catalogWorkRunning(state)) return;
        // The flag is cleared before reloading so the card leaves its refresh-failed look while
        // loadInventory runs. Success then clears awaitingInventory through
        // finishCatalogInventoryRefresh.
        if (state != null && state.awaitingInventory
                && state.inventoryRefreshFailed) {
            state.inventoryRefreshFailed = false;
            updateCatalogCard(catalogKey(entry));
            loadInventory();
            return;
        }
        if (hasInstalledCatalogFilename(entry) && !catalogUpdateAvailable(entry)
                && !catalogImportRunning(state)) {
            showCatalogDetails(entry);
            return;
        }
        // An import still running after a successful download blocks the tap. Resumable phases
        // (PREPARED, FAILED, CANCELLED, PARTIAL) retry the import without downloading the file
        // again.
        if (state != null && state.state == WorkInfo.State.SUCCEEDED) {
            if (catalogImportRunning(state)) return;
            if (state.importSessionId != null
                    && (state.importPhase == ImportSession.Phase.PREPARED
                            || state.importPhase == ImportSession.Phase.FAILED
                            || state.importPhase == ImportSession.Phase.CANCELLED
                            || state.importPhase == ImportSession.Phase.PARTIAL)) {
                retryCatalogImport(entry, state);
                return;
            }
            // A session that already COMPLETED means the file was installed earlier, so this tap
            // downloads again, for example to get an update.
            if (state.importSessionId != null
                    && state.importPhase == ImportSession.Phase.COMPLETED) {
                startCatalogDownload(entry);
                return;
            }
        }
        startCatalogDownload(entry);
    }

    /**
     * Installed entries open the module action sheet, with the catalogue entry passed along so it
     * can offer update and catalogue-information actions. Entries that are not installed get the
     * catalogue information dialog.
     */
    private void showCatalogDetails(MyBibleCatalogEntry entry) {
        ModuleDescriptor installed = installedCatalogModule(entry);
        if (installed != null) {
            showModuleDetails(installed, moduleTitle(installed),
                    languageLabel(languageOf(installed)),
                    formatBytes(moduleSizes.getOrDefault(installed.getId(), 0L)), entry);
            return;
        }
        showCatalogInformation(entry);
    }

    private void showCatalogInformation(MyBibleCatalogEntry entry) {
        final CatalogDownloadState state = catalogDownloads.get(catalogKey(entry));
        // The message joins language, category, optional size, description, rights or a no-licence
        // note, and the update field.
        String message = languageLabel(entry.getLanguage()) + " · " + categoryName(catalogCategory(entry))
                + (entry.getSizeLabel().isEmpty() ? "" : " · " + entry.getSizeLabel());
        if (!entry.getDescription().isEmpty()) message += "\n\n" + entry.getDescription();
        if (!entry.getRights().isEmpty()) message += AppText.get(
                R.string.ui_licence_indiquee_par_mybible_49388b1) + entry.getRights();
        else message += AppText.get(R.string.ui_aucun_champ_de_licence_distinct_nest_fourni_dans_le_regist_c26643d);
        if (!entry.getUpdatedAt().isEmpty()) message += AppText.get(
                R.string.ui_mise_a_jour_mybible_1ad7a61) + entry.getUpdatedAt();
        BibleDialog.Builder dialog = new BibleDialog.Builder(activity)
                .setTitle(entry.getTitle())
                .setMessage(message)
                .setNegativeButton(AppText.get(R.string.ui_fermer_5ab4ec6), null);
        // The positive button says what is happening while work runs and does nothing. It only
        // triggers performCatalogAction when the entry is actionable.
        if (catalogWorkRunning(state)) {
            dialog.setPositiveButton(AppText.get(
                    R.string.ui_telechargement_en_cours_ab9414c), null);
        } else if (catalogImportRunning(state)) {
            dialog.setPositiveButton(AppText.get(
                    R.string.ui_installation_en_cours_8094f84), null);
        } else if (!catalogActionInactive(entry, state)) {
            dialog.setPositiveButton(catalogActionLabel(entry, state),
                    (ignored, which) -> performCatalogAction(entry,
                            catalogDownloads.get(catalogKey(entry))));
        }
        dialog.show();
    }

    /**
     * Starts a fresh download. The catalogue's update field is kept as the pending version so
     * finishCatalogInventoryRefresh can promote it once the module is installed. An ENQUEUED state
     * is stored at once so the card reacts before the work is enqueued. A failure to enqueue marks
     * the state failed and drops the pending version.
     */
    private void startCatalogDownload(MyBibleCatalogEntry entry) {
        final String key = catalogKey(entry);
        if (entry.getUpdatedAt() != null && !entry.getUpdatedAt().trim().isEmpty()) {
            catalogVersionPreferences().edit()
                    .putString(PENDING_CATALOG_VERSION_PREFIX + key,
                            entry.getUpdatedAt().trim()).apply();
        }
        CatalogDownloadState pending = new CatalogDownloadState();
        pending.state = WorkInfo.State.ENQUEUED;
        catalogDownloads.put(key, pending);
        updateCatalogCard(key);
        services.execute(() -> services.myBibleDownloads().enqueue(entry),
                workId -> {
                    // Only the work id is stored here. State changes arrive through the tag
                    // observer, which is registered again in case a detach had removed it.
                    if (!activity.isCurrent(generation)) return;
                    CatalogDownloadState current = catalogDownloads.get(key);
                    if (current == null) return;
                    current.workId = workId;
                    observeCatalogDownloads();
                }, error -> {
                    // The captured pending object is updated directly. The card shows the retry
                    // label because the state is now FAILED with an error.
                    if (!activity.isCurrent(generation)) return;
                    pending.state = WorkInfo.State.FAILED;
                    pending.error = safeMessage(error);
                    clearPendingCatalogVersion(key);
                    updateCatalogCard(key);
                });
    }

    private void observeCatalogDownloads() {
        // At most one tag observer is registered. Later calls return at once while it exists, and
        // an inactive page registers nothing.
        if (!activity.isCurrent(generation) || pageScroll == null
                || catalogWorkObserver != null) return;
        catalogWorkLiveData = WorkManager.getInstance(activity)
                .getWorkInfosByTagLiveData("mybible-catalog-download");
        catalogWorkObserver = new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> infos) {
                // The observer removes itself the first time it fires on a page that is no longer
                // current or not attached. The attach listener registers it again later.
                if (!activity.isCurrent(generation) || pageScroll == null
                        || !pageScroll.isAttachedToWindow()) {
                    stopObservingCatalogDownloads();
                    return;
                }
                // Each delivery carries every work item with the shared catalogue tag. Changes are
                // merged into catalogDownloads, and cards and import sessions are refreshed
                // afterwards in one pass.
                if (infos == null) return;
                Set<String> changedKeys = new HashSet<>();
                Map<String, String> refreshSessions = new HashMap<>();
                for (WorkInfo info : infos) {
                    CatalogWorkIdentity workIdentity = catalogWorkIdentity(info);
                    if (workIdentity == null) continue;
                    String key = workIdentity.entryKey;
                    long requestedAt = workIdentity.requestedAt;
                    CatalogDownloadState state = catalogDownloads.get(key);
                    // Work older than the state's recorded request is skipped, so a finished
                    // earlier download cannot overwrite the status of a newer one for the same
                    // entry.
                    if (state != null && requestedAt < state.requestedAt) continue;
                    boolean wasRunning = state != null
                            && catalogWorkRunning(state);
                    boolean previousMissing = state == null;
                    WorkInfo.State previousState = state == null ? null : state.state;
                    int previousPercent = state == null ? 0 : state.percent;
                    String previousError = state == null ? null : state.error;
                    String previousSession = state == null ? null : state.importSessionId;
                    UUID previousWorkId = state == null ? null : state.workId;
                    long previousRequestedAt = state == null ? 0L : state.requestedAt;
                    // && binds tighter than ||, so this reads: no state, or no work id, or a
                    // different work id with a newer timestamp. Any of these marks a new download
                    // whose import session should replace the one stored.
                    boolean replacedWork = state == null || state.workId == null
                            || !state.workId.equals(info.getId())
                            && requestedAt > state.requestedAt;
                    if (state == null) state = new CatalogDownloadState();
                    state.workId = info.getId();
                    state.requestedAt = requestedAt;
                    state.state = info.getState();
                    // The "percent" progress key falls back to the previous value when absent, so
                    // a progress update without it keeps what was last shown.
                    state.percent = info.getProgress().getInt("percent", state.percent);
                    long done = info.getProgress().getLong("done", 0L);
                    long total = info.getProgress().getLong("total", 0L);
                    // Byte counts win when the total is known. The multiplication is done in long
                    // and capped at 100; for example 3,000,000 of 12,000,000 bytes gives 25.
                    if (total > 0) state.percent = (int) Math.min(100,
                            done * 100L / total);
                    if (info.getState() == WorkInfo.State.FAILED) {
                        state.error = info.getOutputData().getString("error");
                        // A failure with no error message in its output still gets a text, so the
                        // card never shows an empty error.
                        if (state.error == null) state.error =
                                AppText.get(R.string.ui_verification_du_module_impossible_95f2a46);
                    } else if (info.getState() == WorkInfo.State.SUCCEEDED) {
                        state.error = null;
                        // The import session is taken up only on a fresh transition to success,
                        // whether seen live, on first sight, or for replaced work. Later
                        // deliveries of the same finished work do not start another session
                        // refresh.
                        if (previousMissing || wasRunning || replacedWork) {
                            String sessionId = info.getOutputData().getString("import_session");
                            // An existing session id is kept unless the work was replaced. A retry
                            // session set by retryCatalogImport is therefore not overwritten by
                            // the original download's output.
                            if (sessionId != null && (state.importSessionId == null
                                    || replacedWork)) state.importSessionId = sessionId;
                            if (state.importSessionId != null) {
                                refreshSessions.put(key, state.importSessionId);
                            }
                        }
                    } else if (!info.getState().isFinished()) {
                        state.error = null;
                    } else if (info.getState() == WorkInfo.State.CANCELLED) {
                        state.error = AppText.get(R.string.ui_telechargement_annule_b67f096);
                    }
                    catalogDownloads.put(key, state);
                    // Failed or cancelled downloads drop the pending version so it can never be
                    // promoted to the installed version.
                    if (state.state == WorkInfo.State.FAILED
                            || state.state == WorkInfo.State.CANCELLED) {
                        clearPendingCatalogVersion(key);
                    }
                    // A card is marked changed only when one of the merged fields really differs,
                    // which avoids restyling every card on every delivery.
                    if (previousMissing || previousState != state.state
                            || previousPercent != state.percent
                            || !java.util.Objects.equals(
                                    previousError, state.error)
                            || !java.util.Objects.equals(
                                    previousSession, state.importSessionId)
                            || !java.util.Objects.equals(
                                    previousWorkId, state.workId)
                            || previousRequestedAt != state.requestedAt) {
                        changedKeys.add(key);
                    }
                }
                // Cards are only restyled while the catalogue tab is shown; selectTab re-renders
                // the catalogue when it is shown again. Session refreshes below run on every tab.
                if (catalogSelected) {
                    for (String key : changedKeys)
                        updateCatalogCard(key);
                }
                for (Map.Entry<String, String> entry : refreshSessions.entrySet()) {
                    refreshCatalogImportSession(entry.getKey(), entry.getValue());
                }
            }
        };
        // The activity is the lifecycle owner, so LiveData also pauses delivery while the activity
        // is stopped.
        catalogWorkLiveData.observe(activity, catalogWorkObserver);
    }

    /**
     * Reloads an import session in the background and moves catalogue installation forward.
     * Despite its name, the workId parameter holds the session id. Results are ignored when the
     * entry's session changed meanwhile. A missing session counts as failed. Otherwise the phase
     * decides the next step: watch preparation, commit automatically, watch the commit, or reload
     * the inventory once the import is done.
     */
    private void refreshCatalogImportSession(final String key,
            final String workId) {
        services.execute(() -> services.importer().loadSession(workId), session -> {
                    if (!activity.isCurrent(generation)) return;
                    CatalogDownloadState current = catalogDownloads.get(key);
                    // The session id is checked again on the callback, because a retry or a newer
                    // download may have swapped the entry's session while the load ran.
                    if (current == null || !workId.equals(current.importSessionId))
                        return;
                    if (session == null) {
                        current.importPhase = ImportSession.Phase.FAILED;
                        current.importError = AppText.get(
                                R.string.ui_la_session_dinstallation_est_introuvable_1377aad);
                        clearPendingCatalogVersion(key);
                        updateCatalogCard(key);
                        return;
                    }
                    current.importPhase = session.getPhase();
                    current.importError = session.getFailure();
                    // Unsuccessful outcomes and PARTIAL installs drop the pending version, so only
                    // a COMPLETED import can record a new installed version.
                    if (session.getPhase() == ImportSession.Phase.FAILED
                            || session.getPhase() == ImportSession.Phase.CANCELLED
                            || session.getPhase() == ImportSession.Phase.PARTIAL) {
                        clearPendingCatalogVersion(key);
                    }
                    updateCatalogCard(key);
                    switch (session.getPhase()) {
                        // Preparation work uses the session id as its work id, so the same value
                        // is passed as both session and work id.
                        case QUEUED:
                        case PREPARING:
                            observeCatalogImportWork(key, workId, workId);
                            break;
                        case PREPARED:
                            // Catalogue installs commit on their own with the KEEP_BOTH policy.
                            // Manual imports ask the user through chooseCollision instead.
                            services.execute(() -> services.importJobs().commit(
                                            workId,
                                            CollisionPolicy.KEEP_BOTH),
                                    commitId -> {
                                        if (!activity.isCurrent(generation)) {
                                            return;
                                        }
                                        current.importPhase =
                                                ImportSession.Phase.COMMITTING;
                                        current.importError = null;
                                        updateCatalogCard(key);
                                        observeCatalogImportWork(key, workId,
                                                commitId.toString());
                                    }, error -> {
                                        if (activity.isCurrent(generation)) {
                                            current.importPhase =
                                                    ImportSession.Phase.FAILED;
                                            current.importError = safeMessage(error);
                                            clearPendingCatalogVersion(key);
                                            updateCatalogCard(key);
                                        }
                                    });
                            break;
                        case COMMITTING:
                            // The stored commit work id is watched if present. Without it the card
                            // keeps its COMMITTING look until some other event refreshes the
                            // session.
                            if (session.getCommitWorkId() != null) {
                                observeCatalogImportWork(key, workId,
                                        session.getCommitWorkId());
                            }
                            break;
                        case PARTIAL:
                        case COMPLETED:
                            // The import is done, but the installed list is not yet reloaded.
                            // awaitingInventory keeps the card in its installing state until
                            // loadInventory reports back.
                            current.awaitingInventory = true;
                            updateCatalogCard(key);
                            loadInventory();
                            break;
                        default:
                            break;
                    }
                }, error -> {
            // A failed session load is treated like a failed import, with the same stale-session
            // check as the success path.
            if (!activity.isCurrent(generation)) return;
            CatalogDownloadState current = catalogDownloads.get(key);
            if (current == null || !workId.equals(current.importSessionId)) return;
            current.importPhase = ImportSession.Phase.FAILED;
            current.importError = safeMessage(error);
            clearPendingCatalogVersion(key);
            updateCatalogCard(key);
        });
    }

    /**
     * Watches one preparation or commit work item for a catalogue import. Duplicate work ids are
     * ignored. While the work runs, the card phase is worked out from the work state. When the
     * work finishes, the observer removes itself and refreshes the session, which moves on to the
     * next step.
     */
    private void observeCatalogImportWork(final String key,
            final String importSessionId, final String importWorkId) {
        if (importWorkId == null || catalogImportWorkObservers.containsKey(importWorkId)) return;
        try {
            // A malformed id throws here and falls into the empty catch, so nothing is observed
            // for it.
            final UUID uuid = UUID.fromString(importWorkId);
            final LiveData<WorkInfo> liveData = WorkManager.getInstance(activity)
                    .getWorkInfoByIdLiveData(uuid);
            final Observer<WorkInfo> observer = new Observer<WorkInfo>() {
                @Override
                public void onChanged(WorkInfo info) {
                    if (info == null || !activity.isCurrent(generation)) return;
                    CatalogDownloadState current = catalogDownloads.get(key);
                    // An entry whose state disappeared or moved to another session no longer needs
                    // this work, so the observer stops.
                    if (current == null
                            || !importSessionId.equals(current.importSessionId)) {
                        liveData.removeObserver(this);
                        catalogImportWorkObservers.remove(importWorkId);
                        catalogImportWorkLiveData.remove(importWorkId);
                        return;
                    }
                    if (info.getState().isFinished()) {
                        liveData.removeObserver(this);
                        catalogImportWorkObservers.remove(importWorkId);
                        catalogImportWorkLiveData.remove(importWorkId);
                        refreshCatalogImportSession(key, importSessionId);
                    } else {
                        // When the work id equals the session id the work is preparation: ENQUEUED
                        // shows QUEUED and any other running state shows PREPARING. Any other work
                        // id is the commit, shown as COMMITTING.
                        current.importPhase = importWorkId.equals(importSessionId)
                                ? info.getState() == WorkInfo.State.ENQUEUED
                                ? ImportSession.Phase.QUEUED
                                : ImportSession.Phase.PREPARING
                                : ImportSession.Phase.COMMITTING;
                        updateCatalogCard(key);
                    }
                }
            };
            catalogImportWorkObservers.put(importWorkId, observer);
            catalogImportWorkLiveData.put(importWorkId, liveData);
            liveData.observe(activity, observer);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Catalogue key and tag timestamp recovered from one work item's tags.
     */
    private static final class CatalogWorkIdentity {
        final String entryKey;
        final long requestedAt;

        CatalogWorkIdentity(String entryKey, long requestedAt) {
            this.entryKey = entryKey;
            this.requestedAt = requestedAt;
        }
    }

    /**
     * Finds which catalogue entry a work item belongs to. Its tags must include the entry tag
     * itself, or the entry tag followed by "-" and a number; the largest such number becomes
     * requestedAt. For example, the tags entryTag and entryTag-42 give requestedAt 42. The first
     * matching entry wins, and work for entries missing from the current catalogue returns null
     * and is skipped.
     */
    private CatalogWorkIdentity catalogWorkIdentity(WorkInfo info) {
        for (MyBibleCatalogEntry entry : catalogEntries) {
            String key = catalogKey(entry);
            String entryTag = MyBibleModuleDownloadController.entryTag(key);
            boolean matches = false;
            long requestedAt = 0L;
            // Runs over every catalogue entry for each work item, so the cost grows with catalogue
            // size times the number of tracked downloads.
            for (String tag : info.getTags()) {
                if (tag.equals(entryTag)) {
                    matches = true;
                } else if (tag.startsWith(entryTag + "-")) {
                    try {
                        requestedAt = Math.max(requestedAt,
                                Long.parseLong(tag.substring(entryTag.length() + 1)));
                        matches = true;
                    } catch (NumberFormatException ignored) {
                        // A tag with a malformed timestamp suffix does not identify the entry.
                    }
                }
            }
            if (matches) return new CatalogWorkIdentity(key, requestedAt);
        }
        return null;
    }

    /**
     * Clears both fields even when removal was skipped, so observeCatalogDownloads is allowed to
     * register again.
     */
    private void stopObservingCatalogDownloads() {
        if (catalogWorkLiveData != null && catalogWorkObserver != null) {
            catalogWorkLiveData.removeObserver(catalogWorkObserver);
        }
        catalogWorkObserver = null;
        catalogWorkLiveData = null;
    }

    /**
     * Removes the manual and catalogue import observers from the LiveData each was added to. Both
     * maps are kept so resumeImportWork can register the same observers again.
     */
    private void stopObservingImportWork() {
        for (Map.Entry<String, Observer<WorkInfo>> entry : importWorkObservers.entrySet()) {
            LiveData<WorkInfo> liveData = importWorkLiveData.get(entry.getKey());
            if (liveData != null) liveData.removeObserver(entry.getValue());
        }
        for (Map.Entry<String, Observer<WorkInfo>> entry : catalogImportWorkObservers.entrySet()) {
            LiveData<WorkInfo> liveData = catalogImportWorkLiveData.get(entry.getKey());
            if (liveData != null) liveData.removeObserver(entry.getValue());
        }
    }

    private void resumeImportWork() {
        if (!activity.isCurrent(generation)) return;
        for (Map.Entry<String, Observer<WorkInfo>> entry
                : new ArrayList<>(importWorkObservers.entrySet())) {
            LiveData<WorkInfo> liveData = importWorkLiveData.get(entry.getKey());
            if (liveData != null) liveData.observe(activity, entry.getValue());
        }
        for (Map.Entry<String, Observer<WorkInfo>> entry
                : new ArrayList<>(catalogImportWorkObservers.entrySet())) {
            LiveData<WorkInfo> liveData = catalogImportWorkLiveData.get(entry.getKey());
            if (liveData != null) liveData.observe(activity, entry.getValue());
        }
    }

    /**
     * Forces a new registration so the first delivery is processed against the entries just
     * loaded.
     */
    private void refreshCatalogDownloadObservation() {
        stopObservingCatalogDownloads();
        observeCatalogDownloads();
    }

    /**
     * An entry counts as installed when a module of the same type has the original filename equal
     * to the catalogue filename plus ".SQLite3", ignoring case. For example, a BIBLE entry named
     * KJV matches a BIBLE module imported as "kjv.sqlite3".
     */
    private ModuleDescriptor installedCatalogModule(MyBibleCatalogEntry entry) {
        String installedName = (entry.getFilename() + ".SQLite3").toLowerCase(Locale.ROOT);
        for (ModuleDescriptor module : modules) {
            String original = module.getOriginalFilename();
            if (module.getType() == entry.getType()
                    && original != null && installedName.equals(
                            original.toLowerCase(Locale.ROOT))) {
                return module;
            }
        }
        return null;
    }

    private boolean hasInstalledCatalogFilename(MyBibleCatalogEntry entry) {
        return installedCatalogModule(entry) != null;
    }

    /**
     * An update exists only when both dates parse and the catalogue date is strictly later. The
     * installed date comes first from the version recorded after a catalogue install, then from
     * the module's own metadata. A missing or unparseable date on either side means no update.
     */
    private boolean catalogUpdateAvailable(MyBibleCatalogEntry entry) {
        String available = entry.getUpdatedAt();
        if (available == null || available.trim().isEmpty()) return false;
        String key = catalogKey(entry);
        SharedPreferences preferences = catalogVersionPreferences();
        String installed = preferences.getString(
                INSTALLED_CATALOG_VERSION_PREFIX + key, null);
        if (installed == null || installed.trim().isEmpty()) {
            ModuleDescriptor module = installedCatalogModule(entry);
            installed = module == null ? null : metadataUpdateDate(module);
        }
        return isNewerCatalogDate(available, installed);
    }

    /**
     * The candidate keys are tried in the listed order, and each one scans all metadata keys
     * ignoring case. The earliest listed key with a non-blank value wins, whatever the map's own
     * order.
     */
    private static String metadataUpdateDate(ModuleDescriptor module) {
        for (String wanted : new String[] {
                "updated", "update", "updated_at", "updated_on", "last_updated",
                "last_update", "date_updated", "version_date" }) {
            for (Map.Entry<String, String> entry : module.getMetadata().entrySet()) {
                if (wanted.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null
                        && !entry.getValue().trim().isEmpty()) return entry.getValue().trim();
            }
        }
        return null;
    }

    /**
     * Both dates must parse, otherwise the comparison reports no update instead of guessing.
     */
    private static boolean isNewerCatalogDate(String available, String installed) {
        LocalDate availableDate = parseCatalogDate(available);
        LocalDate installedDate = parseCatalogDate(installed);
        return availableDate != null && installedDate != null
                && availableDate.isAfter(installedDate);
    }

    /**
     * Accepts ISO dates, day-first dates separated by dots, slashes or dashes, and compact
     * eight-digit year-month-day values. Each format is tried in turn and the first that parses is
     * returned. Anything else gives null.
     */
    private static LocalDate parseCatalogDate(String value) {
        if (value == null) return null;
        String normalized = value.trim();
        // Timestamps that start with an ISO date are cut to their first ten characters so time
        // parts and zones do not break the parse.
        if (normalized.length() > 10 && normalized.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            normalized = normalized.substring(0, 10);
        }
        DateTimeFormatter[] formats = new DateTimeFormatter[] {
                DateTimeFormatter.ISO_LOCAL_DATE,
                DateTimeFormatter.ofPattern("d.M.uuuu", Locale.ROOT),
                DateTimeFormatter.ofPattern("d/M/uuuu", Locale.ROOT),
                DateTimeFormatter.ofPattern("d-M-uuuu", Locale.ROOT),
                DateTimeFormatter.ofPattern("uuuuMMdd", Locale.ROOT) };
        for (DateTimeFormatter format : formats) {
            try {
                return LocalDate.parse(normalized, format);
            } catch (DateTimeParseException ignored) {
                // Try the next supported catalogue date syntax.
            }
        }
        return null;
    }

    /**
     * The version preferences hold two values per catalogue key. "installed:" is the catalogue
     * update field of the version on the device; "pending:" is the one being downloaded, promoted
     * to installed only after a completed import.
     */
    private static final String INSTALLED_CATALOG_VERSION_PREFIX = "installed:";
    private static final String PENDING_CATALOG_VERSION_PREFIX = "pending:";
    private static final String CATALOG_VERSION_PREFS = "mybible-catalog-installed-version-v1";

    private SharedPreferences catalogVersionPreferences() {
        return activity.getSharedPreferences(CATALOG_VERSION_PREFS, Activity.MODE_PRIVATE);
    }

    /**
     * Called whenever a download or import fails or stops, so an unfinished install never marks a
     * version as installed.
     */
    private void clearPendingCatalogVersion(String key) {
        catalogVersionPreferences().edit().remove(PENDING_CATALOG_VERSION_PREFIX + key)
                .apply();
    }

    /**
     * After an uninstall, removes both version records for every catalogue entry that matches the
     * module's type and filename, so a later reinstall does not inherit the old version. Only
     * entries in the loaded catalogue are matched.
     */
    private void clearCatalogVersionFor(ModuleDescriptor module) {
        String installedName = module.getOriginalFilename();
        if (installedName == null) return;
        SharedPreferences.Editor editor = catalogVersionPreferences().edit();
        for (MyBibleCatalogEntry entry : catalogEntries) {
            if (entry.getType() == module.getType() && (entry.getFilename() + ".SQLite3")
                    .equalsIgnoreCase(installedName)) {
                String key = catalogKey(entry);
                editor.remove(INSTALLED_CATALOG_VERSION_PREFIX + key)
                        .remove(PENDING_CATALOG_VERSION_PREFIX + key);
            }
        }
        editor.apply();
    }

    /**
     * Delegates to the download controller so keys here match the ones encoded in its work tags.
     */
    private static String catalogKey(MyBibleCatalogEntry entry) {
        return MyBibleModuleDownloadController.entryKey(entry);
    }

    /**
     * Treats queued, running and blocked work as active. Null state means no download was ever
     * seen.
     */
    private static boolean catalogWorkRunning(CatalogDownloadState state) {
        return state != null
                && (state.state == WorkInfo.State.ENQUEUED
                        || state.state == WorkInfo.State.RUNNING
                        || state.state == WorkInfo.State.BLOCKED);
    }

    /**
     * An entry waiting for the inventory reload counts as importing. After a successful download
     * with a session, a null phase also counts, because the session has not been loaded yet.
     */
    private static boolean catalogImportRunning(CatalogDownloadState state) {
        if (state != null && state.awaitingInventory) return true;
        if (state == null || state.state != WorkInfo.State.SUCCEEDED
                || state.importSessionId == null) return false;
        return state.importPhase == null
                || state.importPhase == ImportSession.Phase.QUEUED
                || state.importPhase == ImportSession.Phase.PREPARING
                || state.importPhase == ImportSession.Phase.PREPARED
                || state.importPhase == ImportSession.Phase.COMMITTING;
    }

    /**
     * Picks the action label in priority order: download percentage or "in progress", refresh
     * after failed inventory, installing, installed, retry after any error or unsuccessful import,
     * update, then download or retry from the work state. For example, running work at 37 percent
     * shows "37%".
     */
    private String catalogActionLabel(MyBibleCatalogEntry entry,
            CatalogDownloadState state) {
        if (state != null && catalogWorkRunning(state)) {
            return state.percent > 0 ? state.percent + "%" :
                    AppText.get(R.string.ui_en_cours_bc9b533);
        }
        if (state != null && state.awaitingInventory
                && state.inventoryRefreshFailed) {
            return AppText.get(R.string.ui_actualiser_9d3b2a7);
        }
        if (state != null && catalogImportRunning(state)) {
            return AppText.get(R.string.ui_installation_9f9421b);
        }
        if (hasInstalledCatalogFilename(entry) && !catalogUpdateAvailable(entry)) {
            return AppText.get(R.string.ui_installe_a1103c1);
        }
        if (state != null && (state.error != null
                || state.importPhase == ImportSession.Phase.FAILED
                || state.importPhase == ImportSession.Phase.CANCELLED
                || state.importPhase == ImportSession.Phase.PARTIAL)) {
            return AppText.get(R.string.ui_reessayer_895d416);
        }
        // Reaching this point means the entry is installed and the check above found an update, so
        // this returns the update label.
        if (hasInstalledCatalogFilename(entry)) {
            return catalogUpdateAvailable(entry)
                    ? AppText.get(R.string.ui_mettre_a_jour_e97e6c6)
                    : AppText.get(R.string.ui_installe_a1103c1);
        }
        if (state == null) return AppText.get(R.string.ui_telecharger_b332d06);
        // A successful download with no session id cannot be imported, so retry is offered. One
        // whose import completed offers a fresh download.
        if (state.state == WorkInfo.State.SUCCEEDED) {
            if (state.importSessionId == null)
                return AppText.get(R.string.ui_reessayer_895d416);
            if (state.importPhase == ImportSession.Phase.COMPLETED)
                return AppText.get(R.string.ui_telecharger_b332d06);
        }
        return state.state == WorkInfo.State.FAILED
                || state.state == WorkInfo.State.CANCELLED
                ? AppText.get(R.string.ui_reessayer_895d416)
                : AppText.get(R.string.ui_telecharger_b332d06);
    }

    /**
     * Falls back to a generic text when the throwable or its message is null or blank, so error
     * labels are never empty.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        return message == null || message.trim().isEmpty()
                ? AppText.get(R.string.ui_erreur_inattendue_f815b77) : message;
    }

    /**
     * Retries only the import of a downloaded file. A session that is prepared, partial or already
     * committing is committed again with KEEP_BOTH. Otherwise, if its source is a local file that
     * still exists, preparation runs again under a new work id, which also becomes the new session
     * id. In every other case, and when there is no session, a full download starts instead.
     */
    private void retryCatalogImport(final MyBibleCatalogEntry entry,
            final CatalogDownloadState state) {
        final String key = catalogKey(entry);
        if (entry.getUpdatedAt() != null && !entry.getUpdatedAt().trim().isEmpty()) {
            catalogVersionPreferences().edit()
                    .putString(PENDING_CATALOG_VERSION_PREFIX + key,
                            entry.getUpdatedAt().trim()).apply();
        }
        final String sessionId = state.importSessionId;
        if (sessionId == null) {
            startCatalogDownload(entry);
            return;
        }
        services.execute(() -> {
            ImportSession session = services.importer().loadSession(sessionId);
            if (session == null) return null;
            if (session.getPhase() == ImportSession.Phase.PREPARED
                    || session.getPhase() == ImportSession.Phase.PARTIAL
                    || session.isCommitStarted()) {
                UUID workId = services.importJobs().commit(
                        session.getSessionId(), CollisionPolicy.KEEP_BOTH);
                return new CatalogRetry(session.getSessionId(), workId.toString(),
                        ImportSession.Phase.COMMITTING);
            }
            // Only a "file" source whose file still exists can be prepared again. A missing file
            // returns null, which leads to a full download.
            if (session.getSourceUri() == null) return null;
            Uri source = Uri.parse(session.getSourceUri());
            String path = source.getPath();
            if (!"file".equalsIgnoreCase(source.getScheme()) || path == null
                    || !new File(path).isFile()) return null;
            UUID workId = UUID.randomUUID();
            services.importJobs().prepareCatalogDownload(source, workId);
            return new CatalogRetry(workId.toString(), workId.toString(),
                    ImportSession.Phase.QUEUED);
        }, retry -> {
            if (!activity.isCurrent(generation)) return;
            if (retry == null) {
                startCatalogDownload(entry);
                return;
            }
            // The retry's session id replaces the old one, so callbacks still tied to the previous
            // session fail their id checks and are ignored.
            state.importSessionId = retry.sessionId;
            state.importPhase = retry.phase;
            state.importError = null;
            state.error = null;
            updateCatalogCard(key);
            observeCatalogImportWork(key, retry.sessionId, retry.workId);
        }, error -> {
            if (!activity.isCurrent(generation)) return;
            state.importPhase = ImportSession.Phase.FAILED;
            state.importError = safeMessage(error);
            clearPendingCatalogVersion(key);
            updateCatalogCard(key);
        });
    }

    private static final class CatalogRetry {
        final String sessionId;
        final String workId;
        final ImportSession.Phase phase;

        CatalogRetry(String sessionId, String workId, ImportSession.Phase phase) {
            this.sessionId = sessionId;
            this.workId = workId;
            this.phase = phase;
        }
    }

    /**
     * Storage summary card. Text and bar start with placeholder values, and updateStorage fills
     * them after each inventory load.
     */
    private android.view.View storageCard() {
        storageCard = BibleUi.card(activity, 0xffe4ddff);
        LinearLayout row = BibleUi.row(activity);
        FrameLayout glyph = new FrameLayout(activity);
        glyph.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 32));
        glyph.addView(new StorageGlyph(activity, BibleUi.accent(activity)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 27),
                        BibleUi.dp(activity, 27), Gravity.CENTER));
        row.addView(glyph, new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 56), BibleUi.dp(activity, 56)));
        LinearLayout text = BibleUi.column(activity);
        text.setPadding(BibleUi.dp(activity, 13), 0, 0, 0);
        text.addView(BibleUi.text(activity, AppText.get(
                R.string.ui_stockage_des_modules_437cf50), 15, 0xff111111));
        storageSummary = BibleUi.text(activity,
                AppText.get(R.string.ui_calcul_du_stockage_0f35498), 13, 0xff7052ff);
        text.addView(storageSummary);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        storageCard.addView(row);
        storageProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 10,000 gives the bar hundredth-of-a-percent resolution, so small module
        // folders on large disks still move it.
        storageProgress.setMax(10_000);
        storageProgress.setProgress(0);
        storageProgress.setProgressTintList(
                ColorStateList.valueOf(BibleUi.accent(activity)));
        storageProgress.setProgressBackgroundTintList(
                ColorStateList.valueOf(BibleUi.inactiveSurface(activity)));
        storageProgress.setIndeterminate(false);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                -1, BibleUi.dp(activity, 7));
        progressParams.leftMargin = BibleUi.dp(activity, 69);
        progressParams.topMargin = BibleUi.dp(activity, 4);
        storageCard.addView(storageProgress, progressParams);
        TextView manage = BibleUi.text(activity, AppText.get(R.string.ui_gerer_le_stockage_7697096), 14, 0xff7052ff);
        manage.setPadding(BibleUi.dp(activity, 69), BibleUi.dp(activity, 7), 0, 0);
        manage.setOnClickListener(ignored -> showInstalledStorage());
        BibleUi.pressAnimation(manage);
        storageCard.addView(manage);
        return storageCard;
    }

    private android.view.View offlineNote() {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.addView(new BibleIconView(activity, "help", BibleUi.textColor(
                activity, 0xff70758d)), new LinearLayout.LayoutParams(
                        BibleUi.dp(activity, 21), BibleUi.dp(activity, 21)));
        TextView text = BibleUi.text(activity, AppText.get(
                R.string.ui_les_modules_installes_sont_disponibles_hors_ligne_02482f9),
                12, 0xff70758d);
        text.setPadding(BibleUi.dp(activity, 8), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = BibleUi.dp(activity, 5);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Switches the visible tab. Both flags are set before the search field is cleared, so the text
     * watcher that clearing fires already renders the new tab. The font tab also reloads its
     * inventory and makes sure observers exist, because it has no other refresh trigger when
     * shown.
     */
    private void selectTab(int index) {
        boolean fonts = index == 2;
        boolean catalog = index == 0;
        // Choosing the tab that is already active does nothing, so the current query and scroll
        // position stay as they are.
        if (catalogSelected == catalog && fontCatalogSelected == fonts) return;
        catalogSelected = catalog;
        fontCatalogSelected = fonts;
        updateTabs();
        catalogMessage.setVisibility(catalog ? View.VISIBLE : View.GONE);
        catalogList.setVisibility(catalog ? View.VISIBLE : View.GONE);
        presentationControls.setVisibility(fonts ? View.GONE : View.VISIBLE);
        filterControls.setVisibility(fonts ? View.GONE : View.VISIBLE);
        installedList.setVisibility(catalog || fonts ? View.GONE : View.VISIBLE);
        fontList.setVisibility(fonts ? View.VISIBLE : View.GONE);
        search.setHint(fonts
                ? AppText.get(R.string.ui_rechercher_une_police_dd02cf8)
                : AppText.get(R.string.ui_rechercher_un_module_b827bf5));
        pageTitle.setText(fonts
                ? AppText.get(R.string.ui_choisir_une_police_de_lecture_54ddb73)
                : AppText.get(R.string.ui_votre_bibliotheque_partout_5569695));
        search.getText().clear();
        if (!fonts) updateFilterLabels();
        if (catalog) {
            renderCatalog();
        } else if (fonts) {
            loadFontInventory();
            observeFontDownloads();
            renderFontCatalog();
        } else {
            renderModules();
        }
    }

    /**
     * Shared by filter, presentation and language changes, which must rebuild whichever list is
     * visible.
     */
    private void renderActiveList() {
        if (fontCatalogSelected) renderFontCatalog();
        else if (catalogSelected) renderCatalog();
        else renderModules();
    }

    /**
     * Exactly one of the three chips is styled active, following the two tab flags.
     */
    private void updateTabs() {
        if (catalogTab == null || installedTab == null || fontTab == null) return;
        styleTab(catalogTab, catalogSelected);
        styleTab(installedTab, !catalogSelected && !fontCatalogSelected);
        styleTab(fontTab, fontCatalogSelected);
    }

    private void styleTab(TextView tab, boolean active) {
        tab.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity,
                active ? 0xff111111 : BibleUi.themedSurface(activity, 0xfff0f1f8),
                23), 0x227052ff));
        tab.setTextColor(active ? 0xffffffff : BibleUi.textColor(activity, 0xff111111));
        BibleUi.pressAnimation(tab);
    }

    /**
     * Background step: reconcile devotional workspaces, list modules, read each module file's
     * length (0 when it cannot be read), and read app storage use and disk figures. UI step:
     * replace the state, drop cached rows and cards, rebuild the atlas set, update labels and the
     * storage card, close pending catalogue installs, and re-render both lists. On failure the
     * previous modules stay, and imports waiting for this reload are marked as refresh failures.
     */
    private void loadInventory() {
        services.execute(() -> {
            services.reconcileDevotionalWorkspaces();
            List<ModuleDescriptor> loaded = services.catalog().list();
            Map<String, Long> sizes = new HashMap<>();
            for (ModuleDescriptor module : loaded) {
                try {
                    sizes.put(module.getId(), services.files().file(module.getId()).length());
                } catch (IOException error) {
                    sizes.put(module.getId(), 0L);
                }
            }
            long used = services.storageBytes();
            File filesDir = activity.getFilesDir();
            return new Inventory(loaded, sizes, used,
                    filesDir.getTotalSpace(), filesDir.getUsableSpace());
        }, inventory -> {
            if (!activity.isCurrent(generation)) return;
            inventoryLoaded = true;
            inventoryLoadFailed = false;
            modules = inventory.modules;
            // Titles, sizes and active state may have changed, and the caches are keyed only by
            // module id, so both are emptied to avoid showing stale cards.
            installedRows.clear(); installedCards.evictAll();
            services.ensureInstalledSearchIndexes(null);
            // The atlas set is rebuilt before renderCatalog runs, so catalogue entries matching a
            // newly installed atlas move to that category in the same pass.
            installedAtlasAbbreviations.clear();
            for (ModuleDescriptor module : modules)
                if ("ATLAS".equals(installedCategory(module)))
                    installedAtlasAbbreviations.add(module.getAbbreviation().toUpperCase(Locale.ROOT));
            moduleSizes = inventory.moduleSizes;
            usedBytes = inventory.usedBytes;
            totalStorageBytes = inventory.totalBytes;
            usableSpaceBytes = inventory.usableBytes;
            installedTab.setText(AppText.get(
                    R.string.ui_installes_559650c) + modules.size());
            updateFilterLabels();
            updateStorage();
            // Pending catalogue installs are closed before the catalogue renders, so their cards
            // show the installed state instead of a spinner.
            finishCatalogInventoryRefresh();
            renderModules();
            renderCatalog();
        }, error -> {
            if (!activity.isCurrent(generation)) return;
            inventoryLoadFailed = true;
            // The failure label replaces the count only when no load has ever succeeded; otherwise
            // the last count stays.
            if (!inventoryLoaded) {
                installedTab.setText(AppText.get(
                        R.string.ui_installes_2ab7c5e));
            }
            markCatalogInventoryRefreshFailed();
            renderModules();
            storageSummary.setText(AppText.get(
                    R.string.ui_stockage_indisponible_ffbbdb1));
        });
    }

    /**
     * Reads font rows from the profile store, keyed by the payload's sourceId, which the font tab
     * compares with catalogue font ids. Rows with no payload or a blank sourceId are skipped, and
     * the first row per sourceId wins. The error message is only shown while the font tab is
     * visible.
     */
    private void loadFontInventory() {
        services.execute(() -> {
            Map<String, InstalledFont> loaded = new HashMap<>();
            for (org.json.JSONObject item : services.myBibleProfile().items("FONT")) {
                org.json.JSONObject payload = item.optJSONObject("payload");
                if (payload == null) continue;
                String sourceId = payload.optString("sourceId", "");
                if (sourceId.isEmpty() || loaded.containsKey(sourceId)) continue;
                loaded.put(sourceId, new InstalledFont(item.optString("id"),
                        payload.optString("name", AppText.get(R.string.ui_police_a5dfc15)),
                        payload.optString("sha256", "")));
            }
            return loaded;
        }, loaded -> {
            if (!activity.isCurrent(generation)) return;
            installedFonts.clear();
            installedFonts.putAll(loaded);
            if (fontCatalogSelected) renderFontCatalog();
        }, error -> {
            if (!activity.isCurrent(generation) || !fontCatalogSelected) return;
            fontList.removeAllViews();
            fontList.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_les_polices_installees_ne_sont_pas_disponibles_3e1ce7c)));
            fontList.addView(BibleUi.button(activity, AppText.get(
                    R.string.ui_reessayer_895d416), this::loadFontInventory));
        });
    }

    /**
     * Rebuilds the font tab: an intro line, one card per font whose name, description or designer
     * contains the query, and a message when none match.
     */
    private void renderFontCatalog() {
        if (fontList == null) return;
        int savedScrollY = preserveScrollY();
        fontList.removeAllViews();
        fontCardViews.clear();
        TextView intro = BibleUi.subtitle(activity, AppText.get(
                R.string.ui_telechargez_une_police_pour_la_retrouver_dans_reglages_app_692f5f3));
        intro.setPadding(BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3),
                BibleUi.dp(activity, 8));
        fontList.addView(intro);
        String query = search == null || search.getText() == null ? "" :
                search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (FontCatalog.Font font : FontCatalog.fonts()) {
            if (!query.isEmpty() && !(font.getName() + " " + font.getDescription() + " "
                    + font.getDesigner()).toLowerCase(Locale.ROOT).contains(query))
                continue;
            fontList.addView(fontCard(font));
            shown++;
        }
        if (shown == 0) {
            fontList.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_aucune_police_ne_correspond_a_cette_recherche_b2e4bd3)));
        }
        restoreScrollY(savedScrollY);
    }

    private LinearLayout fontCard(FontCatalog.Font font) {
        LinearLayout card = BibleUi.card(activity, BibleUi.surface(activity));
        LinearLayout header = BibleUi.row(activity);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // The "Aa" sample uses the system serif or sans-serif face depending on the font's flag,
        // not the downloadable font itself.
        TextView sample = BibleUi.text(activity, "Aa", 23, 0xff493bd5);
        sample.setGravity(android.view.Gravity.CENTER);
        sample.setTypeface(android.graphics.Typeface.create(font.isSerif()
                ? android.graphics.Typeface.SERIF : android.graphics.Typeface.SANS_SERIF,
                android.graphics.Typeface.NORMAL));
        sample.setBackground(BibleUi.rounded(activity,
                font.isSerif() ? 0xffffdfd2 : 0xffccf3f2, 17));
        header.addView(sample, new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 54), BibleUi.dp(activity, 54)));
        LinearLayout text = BibleUi.column(activity);
        text.setPadding(BibleUi.dp(activity, 11), 0, BibleUi.dp(activity, 5), 0);
        TextView name = BibleUi.text(activity, font.getName(), 15, 0xff111111);
        name.setTypeface(BibleUi.sans(activity, 600));
        text.addView(name);
        TextView description = BibleUi.text(activity, font.getDescription(), 12,
                0xff70758d);
        description.setMaxLines(2);
        description.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(description);
        TextView designer = BibleUi.text(activity,
                font.getDesigner() + AppText.get(
                        R.string.ui_licence_sil_ofl_1_1_bdb0bd6), 10, 0xff70758d);
        designer.setMaxLines(1);
        designer.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(designer);
        header.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(header);
        TextView action = catalogAction(fontActionLabel(font), isFontDownloadRunning(font));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = BibleUi.dp(activity, 9);
        card.addView(action, actionParams);
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(BibleUi.accent(activity)));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(
                BibleUi.inactiveSurface(activity)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                -1, BibleUi.dp(activity, 4));
        progressParams.topMargin = BibleUi.dp(activity, 8);
        card.addView(progress, progressParams);
        TextView status = BibleUi.subtitle(activity, "");
        card.addView(status);
        fontCardViews.put(font.getId(), new FontCardViews(font, card, action, progress, status));
        card.setContentDescription(font.getName() + ", " + font.getDescription() + ", "
                + fontActionLabel(font));
        card.setOnClickListener(ignored -> showFontDetails(font));
        // Installed fonts are removed through a confirmation. Others download unless a download is
        // already running, so repeated taps enqueue nothing more.
        action.setOnClickListener(ignored -> {
            if (installedFonts.containsKey(font.getId())) removeFont(font);
            else if (!isFontDownloadRunning(font)) startFontDownload(font);
        });
        BibleUi.pressAnimation(card);
        updateFontCard(font.getId());
        return card;
    }

    /**
     * Label priority: installed (remove), running (downloading), failed (retry), otherwise
     * download.
     */
    private String fontActionLabel(FontCatalog.Font font) {
        if (installedFonts.containsKey(font.getId())) return
                AppText.get(R.string.ui_supprimer_1acfc1c);
        FontDownloadState state = fontDownloads.get(font.getId());
        if (state != null && (state.state == WorkInfo.State.ENQUEUED
                || state.state == WorkInfo.State.RUNNING
                || state.state == WorkInfo.State.BLOCKED)) return
                        AppText.get(R.string.ui_telechargement_91c7a21);
        if (state != null && state.state == WorkInfo.State.FAILED)
            return AppText.get(R.string.ui_reessayer_895d416);
        return AppText.get(R.string.ui_telecharger_b332d06);
    }

    private boolean isFontDownloadRunning(FontCatalog.Font font) {
        FontDownloadState state = fontDownloads.get(font.getId());
        return state != null && (state.state == WorkInfo.State.ENQUEUED
                || state.state == WorkInfo.State.RUNNING
                || state.state == WorkInfo.State.BLOCKED);
    }

    /**
     * Restyles a font card in place. The action is disabled while work runs, the bar is
     * indeterminate until a percentage arrives, and the status shows installed, the percentage, or
     * the stored error with a generic fallback.
     */
    private void updateFontCard(String fontId) {
        FontCardViews views = fontCardViews.get(fontId);
        if (views == null) return;
        FontDownloadState state = fontDownloads.get(fontId);
        String label = fontActionLabel(views.font);
        boolean running = isFontDownloadRunning(views.font);
        views.action.setText(label);
        views.action.setEnabled(!running);
        views.action.setTextColor(BibleUi.textColor(activity,
                installedFonts.containsKey(fontId) ? 0xff087f80 : 0xffffffff));
        views.action.setBackground(BibleUi.rounded(activity,
                installedFonts.containsKey(fontId) ? 0xffccf3f2 : 0xff111111, 20));
        views.card.setContentDescription(views.font.getName() + ", " + label);
        views.progress.setVisibility(running ? View.VISIBLE : View.GONE);
        views.progress.setIndeterminate(running && (state == null || state.percent <= 0));
        // Progress is only written once a positive percentage exists; before that the bar stays
        // indeterminate.
        if (state != null && state.percent > 0) views.progress.setProgress(state.percent);
        String status = installedFonts.containsKey(fontId)
                ? AppText.get(R.string.ui_installee_disponible_hors_ligne_0499e31)
                : running && state != null && state.percent > 0
                        ? AppText.get(R.string.ui_telechargement_f1b905b) + state.percent + "%"
                        : state != null && state.state == WorkInfo.State.FAILED
                                ? (state.error == null
                                        ? AppText.get(
                                                R.string.ui_le_telechargement_a_echoue_touchez_reessayer_6a5121d)
                                        : state.error) : "";
        views.status.setText(status);
    }

    private void showFontDetails(FontCatalog.Font font) {
        FontDownloadState state = fontDownloads.get(font.getId());
        String message = font.getDescription() + AppText.get(
                R.string.ui_creation_726766f) + font.getDesigner() + AppText.get(
                        R.string.ui_licence_sil_open_font_license_1_1_source_depot_officiel_go_9284904);
        BibleDialog.Builder builder = new BibleDialog.Builder(activity)
                .setTitle(font.getName())
                .setMessage(message)
                .setNegativeButton(AppText.get(R.string.ui_fermer_5ab4ec6), null);
        // The positive button removes the font when installed, does nothing while a download runs,
        // and otherwise starts or retries the download. The licence button is always present.
        if (installedFonts.containsKey(font.getId())) {
            builder.setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c),
                    (ignored, which) -> removeFont(font));
        } else if (isFontDownloadRunning(font)) {
            builder.setPositiveButton(AppText.get(
                    R.string.ui_telechargement_en_cours_ab9414c), null);
        } else {
            builder.setPositiveButton(fontActionLabel(font),
                    (ignored, which) -> startFontDownload(font));
        }
        builder.setNeutralButton(AppText.get(R.string.ui_licence_fef8e88),
                (ignored, which) -> openFontLicense(font));
        builder.show();
    }

    /**
     * Opens the font's licence URL in another app. When no app can handle the link, a feedback
     * message is shown instead of letting the exception escape.
     */
    private void openFontLicense(FontCatalog.Font font) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(font.getLicenseUrl())));
        } catch (ActivityNotFoundException ignored) {
            activity.feedback(AppText.get(
                    R.string.ui_aucune_application_ne_peut_ouvrir_la_licence_a26fb0d));
        }
    }

    /**
     * Stores an ENQUEUED state stamped with the current time so the card reacts at once, then
     * enqueues the work. Observer deliveries later replace this state with the real work info.
     */
    private void startFontDownload(FontCatalog.Font font) {
        FontDownloadState pending = new FontDownloadState();
        pending.state = WorkInfo.State.ENQUEUED;
        pending.requestedAt = System.currentTimeMillis();
        fontDownloads.put(font.getId(), pending);
        updateFontCard(font.getId());
        services.execute(() -> services.fontDownloads().enqueue(font), workId -> {
            if (!activity.isCurrent(generation)) return;
            FontDownloadState current = fontDownloads.get(font.getId());
            if (current != null) current.workId = workId;
            observeFontDownloads();
        }, error -> {
            if (!activity.isCurrent(generation)) return;
            FontDownloadState current = fontDownloads.get(font.getId());
            // A state is created if none exists, for example when an observer delivery removed it
            // meanwhile, so the failure still reaches the card.
            if (current == null) current = new FontDownloadState();
            current.state = WorkInfo.State.FAILED;
            current.error = safeMessage(error);
            fontDownloads.put(font.getId(), current);
            updateFontCard(font.getId());
        });
    }

    /**
     * Asks for confirmation, then deletes the font row in the background. If the deleted font was
     * the reader's selected font and no other row shares that name, the selection is cleared. The
     * cached font file is deleted only when no other row has the same hash. For example, a font
     * imported twice under two rows keeps its cached file when one row is removed.
     */
    private void removeFont(FontCatalog.Font font) {
        if (!installedFonts.containsKey(font.getId())) return;
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_supprimer_52af4f5) + font.getName() + " ?")
                .setMessage(AppText.get(
                        R.string.ui_la_police_sera_retiree_de_mes_polices_sur_cet_appareil_et__8d44f67))
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (ignored, which) -> {
                        InstalledFont installed = installedFonts.get(font.getId());
                        services.execute(() -> {
                            if (installed == null) return null;
                            // The row list is copied before deleteItem runs, so the scan below
                            // sees the rows from before the deletion and skips the deleted one by
                            // id.
                            List<org.json.JSONObject> remaining = new ArrayList<>(
                                    services.myBibleProfile().items("FONT"));
                            String selected = ImportedReaderStyle.selectedFontName(
                                    ImportedReaderStyle.firstPayload(services.myBibleProfile()
                                            .items("READING_PREFERENCES")));
                            services.myBibleProfile().deleteItem(installed.rowId);
                            boolean sameHashStillInstalled = false;
                            boolean selectedNameStillInstalled = false;
                            for (org.json.JSONObject item : remaining) {
                                if (installed.rowId.equals(item.optString("id"))) continue;
                                org.json.JSONObject payload = item.optJSONObject("payload");
                                if (payload == null) continue;
                                if (installed.sha256.equalsIgnoreCase(
                                        payload.optString("sha256", ""))) {
                                    sameHashStillInstalled = true;
                                }
                                if (selected.equalsIgnoreCase(
                                        payload.optString("name", ""))) {
                                    selectedNameStillInstalled = true;
                                }
                            }
                            // The name comparison ignores case, matching how rows are compared
                            // with the selected name above.
                            if (font.getName().equalsIgnoreCase(selected)
                                    && !selectedNameStillInstalled) {
                                services.myBibleProfile().updateReadingPreference(
                                        "selectedBibleFontName", "");
                            }
                            if (!sameHashStillInstalled) {
                                ImportedReaderStyle.removeCachedFont(
                                        services.context(), installed.sha256);
                            }
                            return null;
                        }, ignoredResult -> {
                            if (!activity.isCurrent(generation)) return;
                            loadFontInventory();
                            activity.feedback(AppText.get(
                                    R.string.ui_police_supprimee_5a17aa8));
                        }, error -> activity.feedback(AppText.get(
                                R.string.ui_la_police_na_pas_pu_etre_supprimee_5aa73fb)));
                })
                .show();
    }

    /**
     * Registers one tag observer per catalogue font, skipping fonts already observed. It needs an
     * attached page, so calls made before attachment do nothing and the attach listener registers
     * later.
     */
    private void observeFontDownloads() {
        if (!activity.isCurrent(generation) || pageScroll == null
                || !pageScroll.isAttachedToWindow()) return;
        for (FontCatalog.Font font : FontCatalog.fonts()) {
            String fontId = font.getId();
            if (fontDownloadObservers.containsKey(fontId)) continue;
            LiveData<List<WorkInfo>> liveData = WorkManager.getInstance(activity)
                    .getWorkInfosByTagLiveData(FontDownloadController.fontTag(fontId));
            Observer<List<WorkInfo>> observer = infos -> applyFontWork(fontId, infos);
            fontDownloadLiveData.put(fontId, liveData);
            fontDownloadObservers.put(fontId, observer);
            liveData.observe(activity, observer);
        }
    }

    /**
     * Keeps only the newest work for a font, the one with the largest tag timestamp; a tie keeps
     * the earlier item in the list. An empty list removes the font's state. When the chosen work
     * newly reaches SUCCEEDED (a new work id or a new state), the font inventory is reloaded so
     * the card switches to installed.
     */
    private void applyFontWork(String fontId, List<WorkInfo> infos) {
        if (!activity.isCurrent(generation) || pageScroll == null
                || !pageScroll.isAttachedToWindow() || infos == null) return;
        WorkInfo selected = null;
        long selectedRequestedAt = Long.MIN_VALUE;
        for (WorkInfo candidate : infos) {
            long requestedAt = fontRequestedAt(candidate, fontId);
            if (selected == null || requestedAt > selectedRequestedAt) {
                selected = candidate;
                selectedRequestedAt = requestedAt;
            }
        }
        if (selected == null) {
            fontDownloads.remove(fontId);
            updateFontCard(fontId);
            return;
        }
        FontDownloadState previous = fontDownloads.get(fontId);
        boolean installedChanged = selected.getState() == WorkInfo.State.SUCCEEDED
                && (previous == null || !selected.getId().equals(previous.workId)
                || previous.state != WorkInfo.State.SUCCEEDED);
        if (previous == null) previous = new FontDownloadState();
        previous.workId = selected.getId();
        previous.requestedAt = selectedRequestedAt;
        previous.state = selected.getState();
        previous.percent = selected.getProgress().getInt("percent", previous.percent);
        // The error is read from each delivery's output, so it goes back to null whenever the
        // newest work has no error.
        previous.error = selected.getOutputData().getString("error");
        fontDownloads.put(fontId, previous);
        updateFontCard(fontId);
        if (installedChanged) loadFontInventory();
    }

    /**
     * Reads the timestamp from the first tag with the font tag plus "-" prefix. A missing or
     * unparseable suffix gives 0, which ranks as oldest.
     */
    private long fontRequestedAt(WorkInfo workInfo, String fontId) {
        String prefix = FontDownloadController.fontTag(fontId) + "-";
        for (String tag : workInfo.getTags()) {
            if (!tag.startsWith(prefix)) continue;
            try {
                return Long.parseLong(tag.substring(prefix.length()));
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        return 0L;
    }

    private void stopObservingFontDownloads() {
        for (Map.Entry<String, Observer<List<WorkInfo>>> entry
                : fontDownloadObservers.entrySet()) {
            LiveData<List<WorkInfo>> liveData = fontDownloadLiveData.get(entry.getKey());
            if (liveData != null) liveData.removeObserver(entry.getValue());
        }
        fontDownloadObservers.clear();
        fontDownloadLiveData.clear();
    }

    /**
     * Flags only entries that are waiting for the inventory, so their cards offer a manual
     * refresh.
     */
    private void markCatalogInventoryRefreshFailed() {
        for (Map.Entry<String, CatalogDownloadState> entry : catalogDownloads.entrySet()) {
            CatalogDownloadState state = entry.getValue();
            if (!state.awaitingInventory) continue;
            state.inventoryRefreshFailed = true;
            updateCatalogCard(entry.getKey());
        }
    }

    /**
     * Called after a successful inventory reload. Every waiting entry stops waiting. For COMPLETED
     * imports whose file now appears installed, the pending catalogue version becomes the
     * installed version, which is what catalogUpdateAvailable reads next.
     */
    private void finishCatalogInventoryRefresh() {
        for (Map.Entry<String, CatalogDownloadState> entry
                : catalogDownloads.entrySet()) {
            CatalogDownloadState state = entry.getValue();
            if (!state.awaitingInventory) continue;
            state.awaitingInventory = false;
            state.inventoryRefreshFailed = false;
            if (state.importPhase == ImportSession.Phase.COMPLETED) {
                MyBibleCatalogEntry catalogEntry = catalogEntry(entry.getKey());
                String pending = catalogVersionPreferences().getString(
                        PENDING_CATALOG_VERSION_PREFIX + entry.getKey(), null);
                if (catalogEntry != null && hasInstalledCatalogFilename(catalogEntry)
                        && pending != null) {
                    catalogVersionPreferences().edit()
                            .putString(INSTALLED_CATALOG_VERSION_PREFIX + entry.getKey(),
                                    pending)
                            .remove(PENDING_CATALOG_VERSION_PREFIX + entry.getKey())
                            .apply();
                }
            }
            updateCatalogCard(entry.getKey());
        }
    }

    private MyBibleCatalogEntry catalogEntry(String key) {
        for (MyBibleCatalogEntry entry : catalogEntries) {
            if (catalogKey(entry).equals(key)) return entry;
        }
        return null;
    }

    /**
     * Shows used bytes and sets the bar in hundredths of a percent of the total disk size. For
     * example, 2 GiB used on a 64 GiB disk gives 2 × 10,000 / 64 = 312, about 3.1 percent. A total
     * of 0 is raised to 1 to avoid dividing by zero, and the result is clamped to 0 to 10,000.
     */
    private void updateStorage() {
        storageSummary.setText(formatBytes(usedBytes) + AppText.get(
                R.string.ui_utilises_21f9baf));
        long total = Math.max(1L, totalStorageBytes);
        int progress = (int) Math.min(10_000L,
                Math.max(0L, usedBytes * 10_000L / total));
        storageProgress.setProgress(progress, true);
        storageProgress.setContentDescription(formatBytes(usedBytes)
                + AppText.get(R.string.ui_utilises_sur_aaf5371)
                + formatBytes(total) + AppText.get(R.string.ui_de_stockage_interne_total_b6b00f8)
                + formatBytes(usableSpaceBytes) + AppText.get(R.string.ui_disponibles_57f95ca));
        BibleUi.animateChange(storageSummary);
    }

    /**
     * Draws a 24-unit square icon, scaled to fit the smaller side of the view and centred. For
     * example, a 54 by 81 pixel view gives a scale of 2.25 with a vertical offset of 13.5 pixels.
     */
    private static final class StorageGlyph extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        StorageGlyph(BibleActivity activity, int color) {
            super(activity);
            this.color = color;
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            canvas.translate((getWidth() - 24f * scale) / 2f,
                    (getHeight() - 24f * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawRoundRect(new RectF(3.5f, 3f, 20.5f, 21f), 2.5f, 2.5f, paint);
            canvas.drawLine(4f, 8f, 20f, 8f, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(12f, 14.5f, 1.2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.restore();
        }
    }

    /**
     * Rebuilds the installed list. It remembers how many rows were showing, detaches cached cards,
     * then shows error or empty states or the filtered rows. The first batch is at least
     * INSTALLED_INITIAL_ROWS, or as many rows as were showing when the filter is unchanged.
     */
    private void renderModules() {
        if (installedList == null) return;
        int savedScrollY = preserveScrollY();
        int previousRows = installedBound; installedBound = 0; installedMatches.clear();
        // Cached cards sit inside grid containers rather than directly in installedList, so
        // removeAllViews would leave them attached. They are taken off their old parents first so
        // they can be added again.
        for (LinearLayout recycled : installedCards.snapshot().values())
            if (recycled.getParent() instanceof android.view.ViewGroup)
                ((android.view.ViewGroup) recycled.getParent()).removeView(recycled);
        installedList.removeAllViews();
        installedGridRow = null;
        installedGridColumn = 0;
        // Before any successful load, a failure shows only the error and a retry button.
        if (inventoryLoadFailed && !inventoryLoaded) {
            installedList.addView(BibleUi.subtitle(activity,
                    AppText.get(R.string.ui_la_bibliotheque_locale_nest_pas_disponible_2981416)));
            installedList.addView(BibleUi.button(activity,
                    AppText.get(R.string.ui_reessayer_895d416), this::loadInventory));
            restoreScrollY(savedScrollY);
            return;
        }
        // A failed refresh after an earlier success shows a warning and retry above the last known
        // modules.
        if (inventoryLoadFailed) {
            installedList.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_impossible_dactualiser_la_bibliotheque_les_derniers_module_a7b2291)));
            installedList.addView(BibleUi.button(activity,
                    AppText.get(R.string.ui_reessayer_895d416), this::loadInventory));
        }
        if (modules.isEmpty()) {
            installedList.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_aucun_module_installe_importez_un_fichier_mybible_pour_com_583f6d5)));
            installedList.addView(BibleUi.button(activity, AppText.get(
                    R.string.ui_importer_un_module_baf5027), activity::openModulePicker));
            restoreScrollY(savedScrollY);
            return;
        }
        TextView toolHint = BibleUi.subtitle(activity, AppText.get(
                R.string.ui_touchez_un_module_installe_pour_ouvrir_sa_fiche_et_acceder_9de89f4));
        toolHint.setPadding(0, 0, 0, BibleUi.dp(activity, 6));
        installedList.addView(toolHint);
        String query = search == null || search.getText() == null ? "" :
                search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // When query, category or language changed, paging goes back to the initial size and
        // scroll to the top. A plain refresh keeps both; for example, 56 rows shown before an
        // inventory reload are shown again.
        String nextFilter = query + "|" + filterCategory + "|" + filterLanguage;
        if (!nextFilter.equals(installedFilter)) previousRows = INSTALLED_INITIAL_ROWS;
        if (!nextFilter.equals(installedFilter)) savedScrollY = 0;
        installedFilter = nextFilter;
        installedMatches.clear(); installedBound = 0;
        for (ModuleDescriptor module : modules) {
            if (!categoryMatches(installedCategory(module), module.getType(), filterCategory))
                continue;
            if (!"ALL".equals(filterLanguage)
                    && !languageMatches(languageOf(module))) continue;
            InstalledRow row = installedRows.get(module.getId());
            if (row == null) {
                row = new InstalledRow(module, moduleTitle(module),
                        languageLabel(languageOf(module)),
                        formatBytes(moduleSizes.getOrDefault(module.getId(), 0L)),
                        categoryName(installedCategory(module)));
                installedRows.put(module.getId(), row);
            }
            // Rows are cached before the query test, so the next keystroke reuses them even when
            // they do not match now.
            if (query.isEmpty() || row.search.contains(query)) installedMatches.add(row);
        }
        appendInstalledBatch(Math.max(INSTALLED_INITIAL_ROWS, previousRows));
        if (installedMatches.size() == 0) {
            String empty = AppText.get(modules.isEmpty()
                    ? R.string.ui_aucun_module_installe_8271fd0
                    : R.string.ui_aucun_module_ne_correspond_a_ces_filtres_d233436);
            installedList.addView(BibleUi.subtitle(activity, empty));
        }
        restoreScrollY(savedScrollY);
    }

    /**
     * The initial page size and the step size for later batches. The card cache keeps up to 64
     * built cards across renders and evicts the least recently used.
     */
    private static final int INSTALLED_INITIAL_ROWS = 24;
    private static final int INSTALLED_BATCH_ROWS = 16;
    private final List<InstalledRow> installedMatches = new ArrayList<>();
    private int installedBound;
    private final LruCache<String, LinearLayout> installedCards = new LruCache<>(64);

    /**
     * On the installed tab only, appends another batch when less than 600dp of content remains
     * below the viewport. For example, content 5,000px tall, scrolled to 3,500 with a 1,000px
     * viewport, leaves 500px, which is under 600dp on any density, so 16 more rows are added.
     */
    private void extendInstalledViewport() {
        if (catalogSelected || fontCatalogSelected || pageScroll == null
                || pageScroll.getChildCount() == 0 || installedBound >= installedMatches.size())
            return;
        View content = pageScroll.getChildAt(0);
        int distance = content.getHeight() - pageScroll.getScrollY() - pageScroll.getHeight();
        if (distance < BibleUi.dp(activity, 600))
            appendInstalledBatch(INSTALLED_BATCH_ROWS);
    }

    /**
     * Adds the next count rows from installedMatches, moving installedBound forward. Each card is
     * reused from the cache when its key matches. The key includes the module id, the grid mode,
     * dark theme and font scale, so a card built for another layout or theme is never reused.
     */
    private void appendInstalledBatch(int count) {
        int end = Math.min(installedMatches.size(), installedBound + count);
        for (; installedBound < end; installedBound++) {
            InstalledRow module = installedMatches.get(installedBound);
            String key = module.module.getId() + "|" + usesPhoneGrid() + "|"
                    + BibleUi.dark(activity) + "|"
                    + activity.getResources().getConfiguration().fontScale;
            LinearLayout card = installedCards.get(key);
            if (card == null) {
                card = moduleCard(module.module, module.title, module.language, module.size);
                card.setTag("installed-module:" + module.module.getId());
                installedCards.put(key, card);
            }
            // A cached card can still be attached to an earlier parent, and adding a view that
            // already has a parent throws, so it is detached first.
            if (card.getParent() instanceof android.view.ViewGroup)
                ((android.view.ViewGroup) card.getParent()).removeView(card);
            appendAdaptiveCard(installedList, card, false);
        }
    }

    /**
     * Builds one installed-module card. Inactive modules get the inactive background and an
     * "inactive" pill instead of the installed pill. The compact layout stacks artwork, text and
     * pill, and the regular layout adds a chevron on the right of one row.
     */
    private LinearLayout moduleCard(ModuleDescriptor module, String title, String language, String size) {
        boolean compact = usesPhoneGrid();
        LinearLayout card = BibleUi.card(activity, module.isActive() ? 0xffffffff
                : BibleUi.inactiveSurface(activity));
        if (compact)
            card.setPadding(BibleUi.dp(activity, 11), BibleUi.dp(activity, 12),
                    BibleUi.dp(activity, 11), BibleUi.dp(activity, 12));
        LinearLayout row = BibleUi.row(activity);
        BibleArtworkView artwork = new BibleArtworkView(activity, 4,
                                typeColor(module.getType()));
        if (compact) {
            FrameLayout artworkFrame = new FrameLayout(activity);
            artworkFrame.addView(artwork, new FrameLayout.LayoutParams(
                    BibleUi.dp(activity, 48), BibleUi.dp(activity, 48), Gravity.CENTER));
            LinearLayout.LayoutParams artworkParams =
                    new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 52));
            artworkParams.bottomMargin = BibleUi.dp(activity, 7);
            card.addView(artworkFrame, artworkParams);
        } else {
            row.addView(artwork, new LinearLayout.LayoutParams(BibleUi.dp(activity, 62), BibleUi.dp(activity, 62)));
        }
        LinearLayout text = BibleUi.column(activity);
        if (!compact)
            text.setPadding(BibleUi.dp(activity, 13), 0, BibleUi.dp(activity, 5), 0);
        TextView titleText = BibleUi.text(activity, title, compact ? 14 : 16, 0xff111111);
        titleText.setTypeface(BibleUi.sans(activity, 500));
        if (compact) {
            titleText.setMaxLines(2);
        } else {
            titleText.setSingleLine(true);
        }
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(titleText);
        TextView info = BibleUi.text(activity, language + " · "
                + categoryName(installedCategory(module)) + " · " + size,
                compact ? 11 : 13, 0xff70758d);
        if (compact) {
            info.setMaxLines(2);
        } else {
            info.setSingleLine(true);
        }
        info.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(info);
        if (compact) {
            card.addView(text);
            FrameLayout pillFrame = new FrameLayout(activity);
            android.view.View pill = module.isActive()
                    ? installedPill()
                    : statePill(AppText.get(R.string.ui_inactif_d2e0338), false);
            pillFrame.addView(pill, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(-1, -2);
            pillParams.topMargin = BibleUi.dp(activity, 8);
            card.addView(pillFrame, pillParams);
        } else {
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            if (module.isActive()) {
                row.addView(installedPill());
            } else {
                row.addView(statePill(AppText.get(R.string.ui_inactif_d2e0338), false));
            }
            BibleIconView chevron = new BibleIconView(activity, "chevron",
                    BibleUi.textColor(activity, 0xff111111));
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 20), BibleUi.dp(activity, 20));
            chevronParams.leftMargin = BibleUi.dp(activity, 8);
            row.addView(chevron, chevronParams);
            card.addView(row);
        }
        card.setContentDescription(title + ", " + info.getText()
                + (module.isActive()
                        ? AppText.get(R.string.ui_installe_09e2ad0)
                        : AppText.get(R.string.ui_inactif_09beb34)));
        // The tap handler captures the display strings used to build the card, so the action sheet
        // shows the same title, language and size.
        card.setOnClickListener(ignored -> showModuleDetails(module, title, language, size));
        BibleUi.pressAnimation(card);
        return card;
    }

    private AdaptiveCardGrid catalogGridRow;
    private int catalogGridColumn;
    private AdaptiveCardGrid installedGridRow;
    private int installedGridColumn;

    /**
     * In list mode cards go straight into the parent. In grid mode every card of one render goes
     * into a single grid container per list, created on the first card and given different width
     * and column settings for phones and wider screens.
     */
    private void appendAdaptiveCard(LinearLayout parent, android.view.View card, boolean isCatalog) {
        if (!usesTwoColumnGrid()) {
            parent.addView(card);
            return;
        }
        AdaptiveCardGrid row = isCatalog ? catalogGridRow : installedGridRow;
        if (row == null) {
            row = new AdaptiveCardGrid(activity, usesPhoneGrid() ? 135 : 280,
                    usesPhoneGrid() ? 2 : 4);
            parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
            if (isCatalog) catalogGridRow = row;
            else installedGridRow = row;
        }
        row.addCard(card, 1);
    }

    /**
     * Ends the current grid container for that list, so the next render or append opens a new one.
     */
    private void finishAdaptiveCardRow(LinearLayout parent, boolean isCatalog) {
        if (isCatalog) {
            catalogGridRow = null;
            catalogGridColumn = 0;
        } else {
            installedGridRow = null;
            installedGridColumn = 0;
        }
    }

    /**
     * Content width minus 32dp, never below 1.
     */
    private int availableContentWidthDp() {
        return Math.max(1, activity.contentWidthDp() - 32);
    }

    /**
     * Phone grid means grid mode on a device whose smallest width is under 600dp, regardless of
     * orientation.
     */
    private boolean usesPhoneGrid() {
        return moduleGridPresentation
                && activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * The grid container is used in grid mode either on phones or when the content area is at
     * least 600dp wide. Otherwise cards are stacked as a plain list.
     */
    private boolean usesTwoColumnGrid() {
        return moduleGridPresentation
                && (usesPhoneGrid() || availableContentWidthDp() >= 600);
    }

    private android.view.View installedPill() {
        LinearLayout pill = BibleUi.row(activity);
        pill.setGravity(android.view.Gravity.CENTER);
        pill.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 10), 0);
        pill.setMinimumHeight(BibleUi.dp(activity, 34));
        pill.setBackground(BibleUi.rounded(activity, 0xffccf3f2, 19));
        pill.addView(new BibleIconView(activity, "check", BibleUi.textColor(activity,
                0xff087f80)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 17), BibleUi.dp(activity, 17)));
        TextView label = BibleUi.text(activity, AppText.get(
                R.string.ui_installe_a1103c1), 12, 0xff087f80);
        label.setPadding(BibleUi.dp(activity, 5), 0, 0, 0);
        pill.addView(label);
        return pill;
    }

    private android.view.View statePill(String text, boolean active) {
        TextView pill = BibleUi.text(activity, text, 12,
                active ? 0xff087f80 : 0xff70758d);
        pill.setGravity(android.view.Gravity.CENTER);
        pill.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 10), 0);
        pill.setBackground(BibleUi.rounded(activity,
                active ? 0xffccf3f2 : 0xfff0f1f6, 19));
        return pill;
    }

    private void showModuleDetails(ModuleDescriptor module, String title, String language, String size) {
        showModuleDetails(module, title, language, size, null);
    }

    /**
     * Builds the module action sheet. Devotional and heading modules get their own first action,
     * then share, uninstall and activate or deactivate follow for every module. A catalogue match
     * adds an update action, but only when a newer version exists and the entry is actionable, and
     * always adds a catalogue-information action.
     */
    private void showModuleDetails(ModuleDescriptor module, String title, String language, String size,
            MyBibleCatalogEntry catalogEntry) {
        List<BibleActionSheet.Action> actions = new ArrayList<>();
        if (module.getType() == ModuleType.DEVOTIONS) actions.add(new BibleActionSheet.Action(
                "calendar", AppText.get(R.string.ui_ouvrir_le_devotionnel_ac769b1),
                AppText.get(R.string.ui_retrouver_sa_fenetre_et_sa_lecture_a47ce16),
                0xffe4ddff, () -> activity.openDevotional(module.getId(), false)));
        if (module.getType() == ModuleType.SUBHEADINGS) actions.add(new BibleActionSheet.Action(
                "book", AppText.get(R.string.ui_utiliser_ces_sous_titres_11334b7),
                AppText.get(R.string.ui_afficher_les_titres_avant_les_passages_84d7679),
                0xffffdfd2, () -> {
                    services.setHeadingModule(module.getId());
                    activity.feedback(AppText.get(R.string.ui_sous_titres_selectionnes_pour_la_lecture_9f8a205));
                }));
        actions.add(new BibleActionSheet.Action("share",
                AppText.get(R.string.ui_partager_le_module_b491cc4),
                AppText.get(R.string.ui_envoyer_le_fichier_dorigine_a_un_autre_appareil_90ed9d7),
                0xffccf3f2, () -> activity.shareModule(module)));
        actions.add(new BibleActionSheet.Action("close",
                AppText.get(R.string.ui_desinstaller_le_module_046a1c1),
                AppText.get(R.string.ui_liberer_son_espace_sur_cet_appareil_aa38f2a),
                0xffffdfd2, () -> confirmUninstall(module, title)));
        actions.add(new BibleActionSheet.Action("check",
                AppText.get(module.isActive() ? R.string.ui_desactiver_ce_module_15b2a5b
                        : R.string.ui_activer_ce_module_97f5618),
                AppText.get(R.string.ui_choisir_sa_disponibilite_dans_les_lecteurs_dae9fc9),
                0xffe4ddff, () -> setActive(module)));
        if (catalogEntry != null) {
            final CatalogDownloadState catalogState =
                    catalogDownloads.get(catalogKey(catalogEntry));
            if (catalogUpdateAvailable(catalogEntry)
                    && !catalogActionInactive(catalogEntry, catalogState)) {
                actions.add(new BibleActionSheet.Action("download",
                        AppText.get(R.string
                                .ui_mettre_a_jour_le_module_70585a0),
                        AppText.get(R.string
                                .ui_installer_la_version_disponible_1833c55),
                        0xffccf3f2,
                        () -> performCatalogAction(catalogEntry,
                                catalogDownloads.get(catalogKey(catalogEntry)))));
            }
            actions.add(new BibleActionSheet.Action("help",
                    AppText.get(R.string.ui_informations_du_catalogue_1a9437c),
                    AppText.get(R.string.ui_description_licence_et_version_6762e47),
                    0xffe4ddff, () -> showCatalogInformation(catalogEntry)));
        }
        BibleActionSheet.show(activity, title,
                language + " · " + categoryName(installedCategory(module)) + " · " + size + " · "
                        + (module.isActive() ? AppText.get(
                                R.string.ui_actif_2eb75f8) : AppText.get(R.string.ui_inactif_d2e0338)),
                actions.toArray(new BibleActionSheet.Action[0]));
    }

    /**
     * Confirms, then uninstalls through services. On success it clears the module's catalogue
     * version records and share file, then reloads the inventory. An error is only reported and
     * the list stays unchanged.
     */
    private void confirmUninstall(ModuleDescriptor module, String title) {
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_desinstaller_edd3c38) + title + " » ?")
                .setMessage(AppText.get(
                        R.string.ui_le_fichier_sera_retire_de_cet_appareil_et_lespace_sera_lib_d95aa65))
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_desinstaller_5286546), (i, w) -> {
                    indexingModules.remove(module.getId());
                    activity.feedback(AppText.get(
                            R.string.ui_desinstallation_de_4158d43) + title + " »…");
                    services.uninstallModule(module.getId(), error -> {
                        if (!activity.isCurrent(generation)) return;
                        if (error != null) {
                            activity.feedback(AppText.get(
                                    R.string.ui_impossible_de_desinstaller_le_module_df9be91)
                                    + safeMessage(error));
                            return;
                        }
                        clearCatalogVersionFor(module);
                        ModuleShareFile.remove(activity, module.getId());
                        activity.feedback("« " + title + AppText.get(
                                R.string.ui_a_ete_desinstalle_8778485));
                        loadInventory();
                    });
                })
                .show();
    }

    /**
     * Rebuilds the category tiles and updates the language button text and its accessibility
     * description.
     */
    private void updateFilterLabels() {
        refreshCategoryTiles();
        if (languageFilter != null) {
            final String languageText = filterLanguage.equals("ALL")
                    ? AppText.get(R.string.ui_toutes_les_langues_18c8847)
                    : languageLabel(filterLanguage);
            languageFilter.label.setText(languageText);
            languageFilter.setContentDescription(
                    AppText.get(R.string.ui_langue_472016b) + languageText);
        }
    }

    /**
     * Lists the languages of the active tab's data, sorted by code ignoring case. Codes that
     * differ only in case merge into the first one seen. "ALL" is added first. When the current
     * filter is not in the list, the first choice is preselected. Picking a language resets
     * catalogue paging and re-renders.
     */
    private void showLanguagePicker() {
        final TreeMap<String, String> languages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (catalogSelected) {
            for (MyBibleCatalogEntry module : catalogEntries) {
                final String key = module.getLanguage();
                if (key != null && !key.trim().isEmpty()) languages.computeIfAbsent(key, this::languageLabel);
            }
        } else {
            for (ModuleDescriptor module : modules) {
                final String key = languageOf(module);
                if (key != null && !key.trim().isEmpty()) languages.computeIfAbsent(key, this::languageLabel);
            }
        }
        final List<String> keys = new ArrayList<>(); final List<String> labels = new ArrayList<>();
        keys.add("ALL"); labels.add(AppText.get(R.string.ui_toutes_les_langues_18c8847));
        for (java.util.Map.Entry<String, String> language : languages.entrySet()) {
            keys.add(language.getKey()); labels.add(language.getValue());
        }
        final int selected = keys.indexOf(filterLanguage);
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_langue_6619264),
                labels.toArray(new String[0]), Math.max(0, selected), choice -> {
            filterLanguage = keys.get(choice); catalogShownCount = 40; updateFilterLabels(); renderActiveList();
        });
    }

    private ScrollView pageScroll;

    /**
     * Switches to the installed tab, then scrolls after layout so the positions are final. The
     * target is the list's offset inside contentArea plus contentArea's offset inside the page.
     */
    private void showInstalledStorage() {
        selectTab(1);
        if (pageScroll != null && installedList != null) {
            pageScroll.post(() -> pageScroll.smoothScrollTo(0,
                    Math.round(installedList.getY() + contentArea.getY())));
        }
    }

    private LinearLayout contentArea;

    /**
     * Finds the manual import to show. The activity's saved session comes first unless it is a
     * catalogue import; otherwise the first recent session that is neither completed nor a
     * catalogue import. With none, the saved id and the import card are cleared. Errors are
     * ignored.
     */
    private void observeImportSession() {
        sessionId = activity.activeImportSession();
        services.execute(() -> {
            List<ImportSession> recent = services.importer().recentSessions();
            if (sessionId != null) {
                ImportSession saved = services.importer().loadSession(sessionId);
                if (saved != null && !isCatalogImportSession(saved)) return saved;
            }
            for (ImportSession session : recent)
                if (session.getPhase() != ImportSession.Phase.COMPLETED
                        && !isCatalogImportSession(session)) return session;
            return null;
        }, session -> {
            if (!activity.isCurrent(generation)) return;
            if (session == null) {
                sessionId = null;
                if (activity.activeImportSession() != null) activity.setActiveImportSession(null);
                if (importCard != null) contentArea.removeView(importCard);
                importCard = null;
                return;
            }
            reflectCatalogSession(session);
            displaySession(session);
        }, error -> {});
    }

    /**
     * A session counts as a catalogue import when its source is a file under the app's
     * bible/downloads folder. Canonical paths resolve links and "..", and Path.startsWith compares
     * whole path components, so a sibling such as downloads2 does not match.
     */
    private boolean isCatalogImportSession(ImportSession session) {
        if (session == null || session.getSourceUri() == null) return false;
        Uri sourceUri = Uri.parse(session.getSourceUri());
        if (!"file".equalsIgnoreCase(sourceUri.getScheme()) || sourceUri.getPath() == null)
            return false;
        try {
            File catalogRoot = new File(new File(activity.getFilesDir(), "bible"),
                    "downloads").getCanonicalFile();
            return new File(sourceUri.getPath()).getCanonicalFile().toPath()
                    .startsWith(catalogRoot.toPath());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Copies the session's phase and failure into every catalogue state that points at the same
     * session id.
     */
    private void reflectCatalogSession(ImportSession session) {
        for (Map.Entry<String, CatalogDownloadState> entry : catalogDownloads.entrySet()) {
            CatalogDownloadState state = entry.getValue();
            if (!session.getSessionId().equals(state.importSessionId)) continue;
            state.importPhase = session.getPhase();
            state.importError = session.getFailure();
            if (catalogSelected) updateCatalogCard(entry.getKey());
        }
    }

    private LinearLayout importCard;

    /**
     * Replaces the import card and records the session as active. The content depends on the
     * phase: prepared or partial sessions list items and offer install, running sessions offer
     * cancel, and others offer another preparation when a source exists. Finished sessions also
     * load their report. The card goes at the top of contentArea, and its progress line is fed by
     * observeWork.
     */
    private void displaySession(ImportSession session) {
        sessionId = session.getSessionId();
        activity.setActiveImportSession(sessionId);
        if (importCard != null) contentArea.removeView(importCard);
        importCard = BibleUi.card(activity, 0xffccf3f2);
        importCard.addView(BibleUi.text(activity, AppText.get(
                R.string.ui_installation_du_module_e354a22), 17, 0xff111111));
        importCard.addView(BibleUi.subtitle(activity, session.getPhase().name() + (
                session.getFailure() == null ? "" : " · " + session.getFailure())));
        // Items are listed with type and size, and unsupported ones add their original path and
        // reason. The install button appears only when at least one item is supported.
        if (session.getPhase() == ImportSession.Phase.PREPARED
                || session.getPhase() == ImportSession.Phase.PARTIAL || session.isCommitStarted()) {
            for (ImportSession.Item item : session.getItems()) {
                String line = ModuleName.displayName(item.getDisplayName()) + " · "
                        + (item.getType() == null ? AppText.get(R.string
                                .ui_type_inconnu_ca2aa33) : typeLabel(item.getType())) + " · " + formatBytes(item.getBytes());
                if (!item.isSupported()) line += AppText.get(R.string.ui_element_35ece4e) + ModuleName.displayName(
                        item.getOriginalPath() != null ? item.getOriginalPath() : item.getDisplayName()) + "\n" + item.getReason();
                importCard.addView(BibleUi.subtitle(activity, line));
            }
            boolean hasImportable = false;
            for (ImportSession.Item item : session.getItems()) hasImportable |= item.isSupported();
            if (hasImportable) {
                importCard.addView(BibleUi.button(activity, AppText.get(
                        session.isCommitStarted() ? R.string
                                .ui_reessayer_linstallation_c8c0165 : R.string
                                .ui_installer_le_module_81be9a3),
                        () -> chooseCollision(session)));
            } else {
                importCard.addView(BibleUi.subtitle(activity, AppText.get(
                        R.string.ui_aucun_element_de_cette_archive_nest_compatible_consultez_l_2b1ecdd)));
            }
        } else if (session.getPhase() == ImportSession.Phase.QUEUED
                || session.getPhase() == ImportSession.Phase.PREPARING
                || session.getPhase() == ImportSession.Phase.COMMITTING) {
            importCard.addView(BibleUi.subtitle(activity, AppText.get(
                    R.string.ui_preparation_et_verification_du_fichier_en_arriere_plan_9d18924)));
            importCard.addView(BibleUi.quietButton(activity, AppText.get(
                    R.string.ui_annuler_49ba329), () -> cancelSession(session)));
        } else if (session.getSourceUri() != null) {
            importCard.addView(BibleUi.button(activity, AppText.get(R.string
                    .ui_reessayer_la_preparation_a182192),
                    () -> activity.startImport(Uri.parse(session.getSourceUri()))));
        }
        if (session.getPhase() == ImportSession.Phase.COMPLETED
                || session.getPhase() == ImportSession.Phase.PARTIAL) {
            final LinearLayout reportCard = importCard;
            // The report callback writes into the card captured here, so a later card replacement
            // does not receive an old report.
            services.execute(() -> services.importer().loadReport(session.getSessionId()), report -> {
                if (report != null) showReport(reportCard, report);
                else loadInventory();
            }, error -> loadInventory());
            importCard.addView(BibleUi.quietButton(activity, AppText.get(R.string
                    .ui_actualiser_9d3b2a7), this::loadInventory));
        }
        contentArea.addView(importCard, 0); BibleUi.enter(importCard);
        TextView progress = BibleUi.subtitle(activity, ""); importCard.addView(progress);
        observeWork(session, progress);
    }

    private void showReport(LinearLayout card, ImportReport report) {
        if (report == null) return;
        card.addView(BibleUi.subtitle(activity, report.getMessage()));
        for (ImportReport.EntryResult entry : report.getEntries()) {
            String line = ModuleName.displayName(entry.getName()) + " · " + entry.getStatus();
            if (entry.getReason() != null)
                line += "\n" + (entry.getOriginalPath() == null ? ""
                        : ModuleName.displayName(entry.getOriginalPath()) + " · ") + entry.getReason();
            card.addView(BibleUi.subtitle(activity, line));
        }
        loadInventory();
    }

    /**
     * Lets the user choose the collision policy for a manual import: keep both versions, or
     * replace the active ones after verification.
     */
    private void chooseCollision(ImportSession session) {
        new BibleDialog.Builder(activity).setTitle(
                AppText.get(R.string.ui_conflits_de_module_0e8fa0c))
                .setMessage(AppText.get(
                        R.string.ui_conserver_les_versions_existantes_ou_desactiver_toutes_les_9655d44))
                .setPositiveButton(AppText.get(R.string
                        .ui_conserver_les_versions_ca5f067),
                        (i, w) -> activity.commitImport(session.getSessionId(), CollisionPolicy.KEEP_BOTH))
                .setNegativeButton(AppText.get(R.string
                        .ui_remplacer_les_versions_actives_ceba60f),
                        (i, w) -> activity.commitImport(session.getSessionId(),
                                CollisionPolicy.REPLACE_AFTER_VERIFY)).show();
    }

    private void cancelSession(ImportSession session) {
        // Once a commit has started its work is cancelled; otherwise the preparation work, whose
        // id is the session id, is cancelled. The session is then reloaded to refresh the card.
        String workId = session.getCommitWorkId() == null ? session.getSessionId() : session.getCommitWorkId();
        services.execute(() -> {
            services.importJobs().cancel(UUID.fromString(workId));
            return null;
        }, result -> observeImportSession(), error -> activity.feedback(AppText.get(R.string
                .ui_limport_na_pas_pu_etre_annule_37bd697)));
    }

    /**
     * Watches the work behind a running manual import and writes byte progress into the card's
     * line. Terminal phases and unknown phases are not observed. When the work finishes, the
     * observer removes itself and observeImportSession runs again so the card shows the new phase.
     */
    private void observeWork(ImportSession session, TextView progress) {
        if (session.getPhase() == ImportSession.Phase.COMPLETED
                || session.getPhase() == ImportSession.Phase.PARTIAL
                || session.getPhase() == ImportSession.Phase.FAILED
                || session.getPhase() == ImportSession.Phase.CANCELLED) return;
        final String workId;
        if (session.getPhase() == ImportSession.Phase.QUEUED
                || session.getPhase() == ImportSession.Phase.PREPARING) {
            workId = session.getSessionId();
        } else if (session.getPhase() == ImportSession.Phase.COMMITTING
                || session.isCommitWorkActive()) {
            workId = session.getCommitWorkId();
        } else {
            return;
        }
        if (workId == null || importWorkObservers.containsKey(workId)) return;
        try {
            final UUID uuid = UUID.fromString(workId);
            final LiveData<WorkInfo> liveData = WorkManager.getInstance(activity)
                    .getWorkInfoByIdLiveData(uuid);
            final Observer<WorkInfo> observer = new Observer<WorkInfo>() {
                @Override
                public void onChanged(WorkInfo info) {
                    if (info == null || !activity.isCurrent(generation)) return;
                    Data data = info.getProgress();
                    String phase = data.getString("phase");
                    String name = data.getString("item_name");
                    long done = data.getLong("completed_bytes", 0L);
                    long total = data.getLong("total_bytes", 0L);
                    // Byte counts give "phase · item · done / total". Without a total, running
                    // work shows a generic checking message, and other states leave the line as it
                    // is.
                    if (total > 0) {
                        progress.setText((phase == null ? AppText.get(
                                R.string.ui_import_d6fbc9d) : phase) + " · "
                                        + (name == null ? "" : name + " · ") + formatBytes(done)
                                + " / " + formatBytes(total));
                    } else if (info.getState() == WorkInfo.State.RUNNING) {
                        progress.setText(AppText.get(
                                R.string.ui_verification_en_arriere_plan_86cbb8d));
                    }
                    if (info.getState().isFinished()) {
                        liveData.removeObserver(this);
                        importWorkObservers.remove(workId);
                        importWorkLiveData.remove(workId);
                        observeImportSession();
                    }
                }
            };
            importWorkObservers.put(workId, observer);
            importWorkLiveData.put(workId, liveData);
            liveData.observe(activity, observer);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Flips the active flag based on the descriptor as it was when the sheet opened, then reloads
     * the inventory to show the result.
     */
    private void setActive(ModuleDescriptor module) {
        services.execute(() -> {
            services.catalog().setActive(module.getId(), !module.isActive());
            return null;
        }, result -> loadInventory(), error -> activity.feedback(
                AppText.get(R.string.ui_impossible_de_modifier_letat_du_module_ba94d72)));
    }

    /**
     * Marks the module as indexing, re-renders, and starts a reindex. The completion callback
     * clears the mark and reports success or failure unless the activity is finishing.
     */
    private void index(ModuleDescriptor module) {
        indexingModules.add(module.getId());
        renderModules();
        activity.feedback(AppText.get(R.string.ui_indexation_en_cours_pour_bfc515f)
                + moduleTitle(module) + ".");
        services.reindex(module.getId(), success -> {
            indexingModules.remove(module.getId()); renderModules();
            if (!activity.isFinishing()) activity.feedback(success
                    ? AppText.get(R.string.ui_indexation_terminee_2afbdb1)
                    : AppText.get(R.string
                            .ui_indexation_interrompue_ou_impossible_7ed4803));
        });
    }

    private void cancelIndex(ModuleDescriptor module) {
        services.cancelIndex(module.getId());
        activity.feedback(AppText.get(
                R.string.ui_annulation_de_lindexation_demandee_b4e7150));
    }

    /**
     * Passes when the filter is "ALL", when the module has no language or a blank one, when it
     * declares "ANY" or "ALL", or when it equals the filter ignoring case. For example, with
     * filter "fr": "FR" and "" pass, "en" does not.
     */
    private boolean languageMatches(String language) {
        return "ALL".equals(filterLanguage) || language == null || language.trim().isEmpty()
                || "ANY".equalsIgnoreCase(language) || "ALL".equalsIgnoreCase(language)
                || filterLanguage.equalsIgnoreCase(language);
    }

    /**
     * "OTHER" groups several module types by ModuleType rather than category string. Otherwise
     * categories must match exactly, so a dictionary classed as "ATLAS" does not appear under
     * "DICTIONARY".
     */
    private boolean categoryMatches(String category, ModuleType type, String filter) {
        if ("ALL".equals(filter)) return true;
        if ("OTHER".equals(filter)) {
            return type == ModuleType.CROSS_REFERENCES || type == ModuleType.SUBHEADINGS
                    || type == ModuleType.READING_PLAN || type == ModuleType.DEVOTIONS
                    || type == ModuleType.UNKNOWN;
        }
        return category.equals(filter);
    }

    /**
     * Artwork tint by module type. Types not listed share the default tint.
     */
    private static int typeColor(ModuleType type) {
        switch (type) {
            case DICTIONARY:
                return 0xffccf3f2;
            case COMMENTARY:
                return 0xffffdfd2;
            case CROSS_REFERENCES:
            case READING_PLAN:
                return 0xffe8efff;
            default:
                return 0xffe4ddff;
        }
    }

    /**
     * The title comes from metadata "title", then "name", then "description". Only the part before
     * the first " — " is kept when it does not start the text, so "Title — details" becomes
     * "Title". Without metadata it falls back to the original filename, then the abbreviation.
     */
    private static String moduleTitle(ModuleDescriptor module) {
        Map<String, String> metadata = module.getMetadata();
        String title = metadata.get("title");
        if (title == null || title.trim().isEmpty()) title = metadata.get("name");
        if (title == null || title.trim().isEmpty()) title = metadata.get("description");
        if (title != null && !title.trim().isEmpty()) {
            String detail = title.trim();
            int separator = detail.indexOf(" — ");
            return ModuleName.displayName(separator > 0 ? detail.substring(0, separator).trim() : detail);
        }
        String filename = module.getOriginalFilename();
        if (filename != null && !filename.trim().isEmpty()) return ModuleName.displayName(filename);
        return module.getAbbreviation();
    }

    private static String languageOf(ModuleDescriptor module) {
        return module.getMetadata() == null ? null : module.getMetadata().get("language");
    }

    /**
     * Codes shaped like language tags (2–3 letters plus optional subtags, with "_" or "-") become
     * display-language names in the app locale, and anything else is shown as given, with the
     * first letter capitalised. For example, "pt_BR" is read as "pt-BR". Blank codes return the
     * "all languages" text, and results are cached per code.
     */
    private String languageLabel(String code) {
        if (code == null || code.trim().isEmpty())
            return AppText.get(R.string.ui_toutes_les_langues_18c8847);
        if (languageLabelLocale == null) languageLabelLocale = AppLanguage.displayLocale();
        return languageLabelCache.computeIfAbsent(code, key -> {
            String value = key.trim();
            if (value.matches("(?i)[a-z]{2,3}([-_][a-z0-9]{2,8})*")) {
                value = Locale.forLanguageTag(value.replace('_', '-')).getDisplayLanguage(languageLabelLocale);
            }
            if (value.isEmpty()) return key;
            return value.substring(0, 1).toUpperCase(languageLabelLocale) + value.substring(1);
        });
    }

    private static String typeLabel(ModuleType type) {
        switch (type) {
            case DICTIONARY:
                return AppText.get(R.string.ui_lexique_95a57ca);
            case COMMENTARY:
                return AppText.get(R.string.ui_commentaire_bcb916a);
            case CROSS_REFERENCES:
                return AppText.get(R.string.ui_references_croisees_1845859);
            case READING_PLAN:
                return AppText.get(R.string.ui_plan_de_lecture_79ba054);
            case BIBLE:
                return "Bible";
            case SUBHEADINGS:
                return AppText.get(R.string.ui_sous_titres_40f55fc);
            case DEVOTIONS:
                return AppText.get(R.string.ui_devotionnels_d567249);
            default:
                return AppText.get(R.string.ui_autre_43dacf9);
        }
    }

    /**
     * "ALL", "OTHER"/"UNKNOWN" and "ATLAS" have fixed labels. Other names go through
     * ModuleType.valueOf, and an unknown name falls back to "others" instead of throwing.
     */
    private static String categoryName(String category) {
        if ("ALL".equals(category)) return AppText.get(R.string.ui_toutes_les_categories_ac8ab26);
        if ("OTHER".equals(category) || "UNKNOWN".equals(category))
            return AppText.get(R.string.ui_autres_2f0dd04);
        if ("ATLAS".equals(category)) return AppText.get(R.string.ui_cartes_c54bb31);
        try {
            return typeLabel(ModuleType.valueOf(category));
        } catch (RuntimeException ignored) {
            return AppText.get(R.string.ui_autres_2f0dd04);
        }
    }

    private android.view.View centeredContent(android.view.View child, int maxWidthDp) {
        return child;
    }

    /**
     * Uses binary steps of 1,024 with one decimal, formatted by DecimalFormat in the default
     * locale. For example, 1,536 bytes gives 1.5 with the kilobyte label, using a comma in locales
     * that write decimals that way.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " o";
        if (bytes < 1024L * 1024L) return new DecimalFormat("0.0").format(bytes / 1024d) + AppText.get(R.string.ui_ko_36d0922);
        if (bytes < 1024L * 1024L * 1024L) return new DecimalFormat("0.0").format(bytes / (1024d * 1024d)) + AppText.get(R.string.ui_mo_aff9698);
        return new DecimalFormat("0.0").format(bytes / (1024d * 1024d * 1024d)) + AppText.get(R.string.ui_go_4f4817f);
    }

    /**
     * Reformats catalogue size labels such as "3.4M" or "12,5 k": a number with an optional
     * decimal part and one unit letter K, M or G, ignoring case. The output uses a decimal comma
     * and the matching unit label, so "3.4M" becomes "3,4" plus the megabyte label. Anything that
     * does not match is returned unchanged.
     */
    private static String formatCatalogSize(String sizeLabel) {
        if (sizeLabel == null) return "";
        String value = sizeLabel.trim().replace(',', '.');
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("^([0-9]+(?:\\.[0-9]+)?)\\s*([KMG])$", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(value);
        if (!matcher.matches()) return sizeLabel;
        String unit;
        switch (matcher.group(2).toUpperCase(Locale.ROOT)) {
            case "K": unit = AppText.get(R.string.ui_ko_d7f41e2); break;
            case "G": unit = AppText.get(R.string.ui_go_2e0b45f); break;
            default: unit = AppText.get(R.string.ui_mo_91e885d); break;
        }
        return matcher.group(1).replace('.', ',') + " " + unit;
    }

}
