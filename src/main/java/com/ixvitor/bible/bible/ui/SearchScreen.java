/*
 * Builds a search screen with two modes: a global search over indexed modules plus a place
 * catalog, and an embedded Bible search tab that is created on first use and shown in place of the
 * global view. Typing in the field schedules a delayed search. The search cancels the previous
 * cancellation signal, bumps requestGeneration, and runs its query work through services; the
 * result and error handlers ignore anything whose request id or activity generation is no longer
 * current. Results come in pages at offsets 0, 50, 100 and so on, with a button that appends the
 * next page. Verse hits are filled in later under verseResultEpoch, and module indexing runs one
 * module at a time under indexGeneration. create must run first, because every other method uses
 * the activity, services and views it stores.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BibleSearchHit;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.SearchPage;
import com.ixvitor.bible.bible.model.SearchRequest;
import com.ixvitor.bible.bible.model.SearchScope;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

public final class SearchScreen {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Activity generation captured in create. Each async callback checks
     * activity.isCurrent(generation), so work started for a replaced screen changes nothing.
     */
    private long generation;
    private EditText query;
    private LinearLayout results;
    private AdaptiveCardGrid resultRow;
    private int resultColumn;
    private TextView status;
    private TextView retryIndex;
    /**
     * Set when a reindex fails. retryFailedIndex reindexes this module again and then resumes from
     * pendingIndexPosition + 1 in pendingIndexModules.
     */
    private ModuleDescriptor failedModule;
    private List<ModuleDescriptor> pendingIndexModules = Collections.emptyList();
    private int pendingIndexPosition;
    private View moreButton;
    /**
     * Maps module id to abbreviation for label(). It is refilled from the catalog on every
     * successful page, so a removed module's label falls back to the default.
     */
    private final Map<String, String> moduleLabels = new HashMap<String, String>();
    /**
     * Offset the next appended page will ask for. It is always the last offset plus 50, whatever
     * the number of hits returned.
     */
    private int nextOffset;
    private boolean hasMore;
    private LinearLayout categoryButtons;
    private LinearLayout modeButtons;
    private FrameLayout modeContent;
    private View globalSearchView;
    private View bibleSearchView;
    private BibleSearchTabScreen embeddedBibleSearch;
    private CancellationSignal globalCancellation;
    /**
     * True while a page request is in flight. The more button ignores clicks while it is set, so
     * two appends cannot request the same offset.
     */
    private boolean searching;
    /**
     * Running total across appended pages. Only a fresh, non-append search resets it to zero.
     */
    private int displayedCount;
    private boolean bibleMode;
    /**
     * True only during create. It stops setBibleMode from copying the restored global history text
     * into the Bible search state on startup.
     */
    private boolean initializingMode = true;
    private String category = "ALL";
    /**
     * Main-looper handler used only to delay and replace pending searches.
     */
    private final Handler queryHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingQuery;
    /**
     * Bumped by every scheduled or started global search. Handlers compare their captured id with
     * it, so only the newest request may touch the UI.
     */
    private final AtomicLong requestGeneration = new AtomicLong();
    /**
     * Same idea for indexing runs. A new indexAll or a retry makes callbacks from the older run
     * return early.
     */
    private final AtomicLong indexGeneration = new AtomicLong();
    private SearchVerseActions verseActions;
    /**
     * Bumped on each fresh search, but not on appends. Verse cards compare their captured epoch
     * with it before and after loading full verse text.
     */
    private long verseResultEpoch;

    public View create(final BibleActivity activity, final BibleServices services, final long generation) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
        verseActions = new SearchVerseActions(activity);
        final LinearLayout root = BibleUi.column(activity);
        BibleUi.pad(activity, root);
        // Detaching the root cancels the running search and drops any pending delayed query, so no
        // search starts after the screen leaves the window.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
            }

            @Override public void onViewDetachedFromWindow(View view) {
                cancelGlobalSearch();
                if (pendingQuery != null) queryHandler.removeCallbacks(pendingQuery);
            }
        });
        root.addView(BibleUi.pageHeader(activity, AppText.get(R.string.ui_rechercher_91f7d3e), AppText.get(R.string.ui_retour_e5befb1), this::handleBack, null, null, null));
        modeButtons = BibleUi.row(activity);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The mode content below gets height 0 with
        // weight 1, so it fills whatever space the header and chips leave.
        final LinearLayout.LayoutParams modeRow = new LinearLayout.LayoutParams(-1, -2);
        modeRow.bottomMargin = BibleUi.dp(activity, 7); root.addView(modeButtons, modeRow);
        modeContent = new FrameLayout(activity); root.addView(modeContent, new LinearLayout.LayoutParams(-1, 0, 1));
        final LinearLayout searchPage = BibleUi.column(activity);
        query = new EditText(activity);
        query.setSingleLine(true);
        query.setHint(AppText.get(R.string.ui_mot_expression_ou_reference_25200d0));
        query.setMinHeight(BibleUi.dp(activity, 48));
        final GradientDrawable queryBackground = new GradientDrawable();
        queryBackground.setColor(BibleUi.surface(activity));
        queryBackground.setCornerRadius(BibleUi.dp(activity, 24));
        query.setBackground(queryBackground);
        query.setPadding(BibleUi.dp(activity, 16), 0, BibleUi.dp(activity, 16), 0);
        searchPage.addView(query);
        // The same preferences file and key are written by the category click handler, so the
        // chosen category survives recreation of the screen.
        final SharedPreferences globalSearchPrefs = activity.getSharedPreferences("bible-search-history-v1", Context.MODE_PRIVATE);
        category = globalSearchPrefs.getString("global_category", "ALL");
        categoryButtons = BibleUi.column(activity);
        final LinearLayout.LayoutParams categoryButtonsParams = new LinearLayout.LayoutParams(-1, -2);
        categoryButtonsParams.topMargin = BibleUi.dp(activity, 5);
        categoryButtonsParams.bottomMargin = BibleUi.dp(activity, 3);
        searchPage.addView(categoryButtons, categoryButtonsParams);
        rebuildCategoryButtons();
        // The last global query is restored before the TextWatcher is added further down, so
        // restoring it does not schedule a search; the explicit check after the mode is set starts
        // it instead.
        query.setText(SearchHistoryUi.store(activity).last("global"));
        final LinearLayout history = BibleUi.row(activity);
        SearchHistoryUi.bind(activity, history, query, "global", () -> activity.isCurrent(generation));
        searchPage.addView(history);
        status = BibleUi.subtitle(activity, AppText.get(R.string.ui_saisissez_un_terme_pour_rechercher_df2a2fd));
        searchPage.addView(status);
        retryIndex = BibleUi.button(activity, AppText.get(R.string.ui_reessayer_cette_indexation_0acc895), this::retryFailedIndex);
        retryIndex.setVisibility(View.GONE); searchPage.addView(retryIndex);
        results = BibleUi.column(activity);
        searchPage.addView(results);
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                scheduleSearch(text.toString());
            }

            public void afterTextChanged(Editable text) {}
        });
        final LinearLayout globalPage = BibleUi.column(activity); globalPage.addView(verseActions.controls());
        globalPage.addView(BibleUi.scroll(activity, centeredContent(searchPage, 960)), new LinearLayout.LayoutParams(-1, 0, 1));
        globalSearchView = globalPage; modeContent.addView(globalPage, new FrameLayout.LayoutParams(-1, -1));
        updateModeButtons();
        // bibleMode starts false, so a restored false value only re-saves the flag, while true
        // builds and shows the embedded Bible tab.
        setBibleMode(activity.isGeneralSearchBibleMode());
        initializingMode = false;
        if (!bibleMode && query.length() > 0) scheduleSearch(query.getText().toString());
        // The callback re-checks generation, mode and text because any of them may have changed by
        // the time it runs.
        services.ensureInstalledSearchIndexes(() -> { if (activity.isCurrent(generation) && !bibleMode && query.length() > 0) scheduleSearch(query.getText().toString()); });
        return root;
    }

    /**
     * Rebuilds both chips from scratch so that the selected state follows bibleMode. Equal weights
     * split the row in half.
     */
    private void updateModeButtons() {
        if (modeButtons == null) return; modeButtons.removeAllViews();
        final TextView global = BibleUi.chip(activity, AppText.get(R.string.ui_tout_le_contenu_e0c0d66), !bibleMode, () -> setBibleMode(false));
        global.setMinHeight(BibleUi.dp(activity, 48)); global.setContentDescription(AppText.get(R.string.ui_rechercher_dans_la_bible_les_commentaires_les_dictionnaire_40be054));
        final TextView bible = BibleUi.chip(activity, "Bible", bibleMode, () -> setBibleMode(true));
        bible.setMinHeight(BibleUi.dp(activity, 48)); bible.setContentDescription(AppText.get(R.string.ui_rechercher_dans_les_traductions_bibliques_avec_les_filtres_4dfaff5));
        final LinearLayout.LayoutParams globalP = new LinearLayout.LayoutParams(0, -2, 1); globalP.setMargins(BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3), 0);
        modeButtons.addView(global, globalP);
        final LinearLayout.LayoutParams bibleP = new LinearLayout.LayoutParams(0, -2, 1); bibleP.setMargins(BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3), 0);
        modeButtons.addView(bible, bibleP);
    }

    private void setBibleMode(boolean enabled) {
        // A call with the current mode still writes the flag to the activity and then returns.
        // This is the path create takes when the restored mode is global.
        if (activity == null || modeContent == null) return; if (bibleMode == enabled) { activity.setGeneralSearchBibleMode(enabled); return; }
        bibleMode = enabled; activity.setGeneralSearchBibleMode(enabled); updateModeButtons();
        if (enabled) {
            // Leaving global mode cancels its running search so it cannot finish behind the hidden
            // view.
            cancelGlobalSearch();
            if (embeddedBibleSearch == null) {
                // The embedded tab is built once. Its state comes from the activity or, failing
                // that, defaults for the reader's current module.
                BibleSearchState state = activity.generalBibleSearchState(); if (state == null) state = BibleSearchState.defaults(activity.readerModuleId());
                final String typed = query != null ? query.getText().toString() : "";
                if (!initializingMode && !typed.trim().isEmpty()) state = state.withQuery(typed);
                activity.updateGeneralBibleSearchState(state);
                // Passing updateGeneralBibleSearchState keeps the activity's copy of the Bible
                // state in step with the embedded tab.
                embeddedBibleSearch = new BibleSearchTabScreen(activity, services, generation, state, activity::updateGeneralBibleSearchState);
                bibleSearchView = embeddedBibleSearch.createEmbedded(); modeContent.addView(bibleSearchView, new FrameLayout.LayoutParams(-1, -1));
            } else {
                final String typed = query != null ? query.getText().toString() : "";
                // On later switches, non-empty global text that differs from the Bible query is
                // pushed across. Empty text leaves the Bible query as it was.
                if (!typed.trim().isEmpty() && !typed.equals(embeddedBibleSearch.searchState().getQuery())) embeddedBibleSearch.setQuery(typed);
            }
            globalSearchView.setVisibility(View.GONE); bibleSearchView.setVisibility(View.VISIBLE);
        } else {
            if (embeddedBibleSearch != null && query != null) {
                // Copies the Bible tab's query back into the global field. setText fires the
                // TextWatcher, so a differing query also schedules a global search.
                final String south = embeddedBibleSearch.searchState().getQuery();
                if (!south.equals(query.getText().toString())) query.setText(south);
            }
            // The global view is shown in every case; hiding the Bible view is skipped only when
            // it was never built.
            if (bibleSearchView != null) bibleSearchView.setVisibility(View.GONE); globalSearchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the embedded Bible tab or the verse selection consumed the back press.
     * Each mode asks only its own component.
     */
    boolean handleSelectionBack() {
        if (bibleMode) return embeddedBibleSearch != null && embeddedBibleSearch.handleBack();
        return verseActions.handleBack();
    }

    private void handleBack() {
        if (handleSelectionBack()) return;
        activity.navigateBack();
    }

    /**
     * keys, labels and descriptions are parallel arrays read by the same index. Columns depend on
     * content width: 6 at 840 dp or more, 4 at 600 dp or more, and 3 otherwise.
     */
    private void rebuildCategoryButtons() {
        categoryButtons.removeAllViews();
        final String[] keys = {"ALL","BIBLE","MAPS","COMMENTARY","LEXICON","NOTES"};
        final String[] labels = {AppText.get(R.string.ui_tout_6b0b09b), AppText.get(R.string.ui_bibles_2ec30f1), AppText.get(R.string.ui_cartes_c54bb31), AppText.get(R.string.ui_comment_99879d4), AppText.get(R.string.ui_lexiques_6fbb6bd), AppText.get(R.string.ui_notes_7044004)};
        final String[] descriptions = {AppText.get(R.string.ui_toutes_les_categories_ac8ab26), AppText.get(R.string.ui_bibles_2ec30f1), AppText.get(R.string.ui_cartes_c54bb31), AppText.get(R.string.ui_commentaires_dbdecca), AppText.get(R.string.ui_lexiques_6fbb6bd), AppText.get(R.string.ui_notes_7044004)};
        final int columns = activity.contentWidthDp() >= 840 ? 6 : activity.contentWidthDp() >= 600 ? 4 : 3;
        LinearLayout row = null;
        for (int index = 0; index < keys.length; index++) {
            // A new row starts every columns items. For example, with 4 columns, items 0 and 4
            // start rows, giving rows of 4 and 2.
            if (index % columns == 0) {
                row = BibleUi.row(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.bottomMargin = BibleUi.dp(activity, 5);
                categoryButtons.addView(row, rowParams);
            }
            final String appliedCategory = keys[index];
            final boolean selected = appliedCategory.equals(category);
            final int tint = globalCategoryTint(appliedCategory);
            final LinearLayout categoryButton = BibleUi.row(activity);
            categoryButton.setGravity(Gravity.CENTER);
            categoryButton.setMinimumHeight(BibleUi.dp(activity, 48));
            categoryButton.setPadding(BibleUi.dp(activity, 5), 0, BibleUi.dp(activity, 5), 0);
            final GradientDrawable background = BibleUi.rounded(activity, tint, 15);
            if (selected) background.setStroke(BibleUi.dp(activity, 2), BibleUi.accent(activity));
            categoryButton.setBackground(BibleUi.ripple(activity, background, 0x227052FF));
            // Only the BIBLE tint gets the teal icon colour; every other tint gets the violet one.
            final int iconColor = BibleUi.textColor(activity, tint == 0xFFCCF3F2 ? 0xFF11A5A6 : 0xFF493BD5);
            categoryButton.addView(new BibleIconView(activity, globalCategoryIcon(appliedCategory), iconColor), new LinearLayout.LayoutParams(BibleUi.dp(activity, 15), BibleUi.dp(activity, 15)));
            final TextView categoryLabel = BibleUi.text(activity, labels[index], 10, 0xFF111111);
            categoryLabel.setSingleLine(true);
            categoryLabel.setEllipsize(TextUtils.TruncateAt.END);
            categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
            final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
            labelParams.leftMargin = BibleUi.dp(activity, 4);
            categoryButton.addView(categoryLabel, labelParams);
            categoryButton.setContentDescription(descriptions[index] + (selected ? AppText.get(R.string.ui_selectionne_2b39bf9) : ""));
            categoryButton.setSelected(selected);
            categoryButton.setFocusable(true);
            // A click saves the category, rebuilds the buttons so the selection stroke moves, and
            // reschedules a search for the current text under the new category.
            categoryButton.setOnClickListener(view -> {
                category = appliedCategory;
                activity.getSharedPreferences("bible-search-history-v1", Context.MODE_PRIVATE)
                        .edit().putString("global_category",appliedCategory).apply();
                rebuildCategoryButtons();
                scheduleSearch(query.getText().toString());
            });
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3), 0);
            row.addView(categoryButton, params);
            BibleUi.pressAnimation(categoryButton);
        }
        if (row != null) {
            // Pads a short last row with empty weighted views so its buttons keep the same width
            // as full rows. With 4 columns, 6 % 4 = 2 adds fillers at 2 and 3. With 3 or 6 columns
            // the remainder is 0, so the loop adds nothing.
            for (int filler = keys.length % columns; filler != 0 && filler < columns; filler++) {
                final View fillerView = new View(activity);
                row.addView(fillerView, new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 40), 1));
            }
        }
    }

    /**
     * Unknown categories get the "more" icon. LEXICON reuses the search icon.
     */
    private static String globalCategoryIcon(String category) {
        switch (category) {
            case "BIBLE":
                return "book";
            case "MAPS":
                return "globe";
            case "COMMENTARY":
                return "note";
            case "NOTES":
                return "pencil";
            case "LEXICON":
                return "search";
            case "ALL":
                return "grid";
            default:
                return "more";
        }
    }

    /**
     * COMMENTARY and NOTES share a tint, and LEXICON falls to the default together with ALL.
     */
    private static int globalCategoryTint(String category) {
        switch (category) {
            case "BIBLE":
                return 0xFFCCF3F2;
            case "MAPS":
                return 0xFFDCEAFA;
            case "COMMENTARY":
            case "NOTES":
                return 0xFFFFDFD2;
            case "ALL":
            default:
                return 0xFFE4DDFF;
        }
    }

    /**
     * Signals the token that was passed to services.search. The field keeps the old signal until
     * runSearch replaces it.
     */
    private void cancelGlobalSearch() {
        if (globalCancellation != null) globalCancellation.cancel();
    }

    /**
     * Delays the search by 260 ms and replaces any earlier pending one, so fast typing runs only
     * the last text. Bumping requestGeneration and verseResultEpoch at once makes results still in
     * flight from older text be dropped before the new search even starts.
     */
    private void scheduleSearch(final String text) {
        cancelGlobalSearch();
        verseResultEpoch++;
        if (verseActions != null) verseActions.clear();
        requestGeneration.incrementAndGet();
        if (pendingQuery != null) queryHandler.removeCallbacks(pendingQuery);
        // The delayed runnable checks that the screen generation is still current before
        // searching.
        pendingQuery = () -> { if (activity.isCurrent(generation)) runSearch(text, false); };
        queryHandler.postDelayed(pendingQuery, 260);
    }

    /**
     * append false starts a fresh result list at offset 0; append true adds the page at nextOffset
     * below the existing cards.
     */
    private void runSearch(final String text, final boolean append) {
        cancelGlobalSearch();
        final CancellationSignal signal = globalCancellation = new CancellationSignal();
        final String trimmed = text.trim();
        // Appends keep the epoch, so verse cards from earlier pages go on filling in.
        if (!append) { verseResultEpoch++; verseActions.clear(); }
        final long requestId = requestGeneration.incrementAndGet();
        // Blank or whitespace-only text resets the list, paging and status and returns before any
        // service call.
        if (trimmed.isEmpty()) {
            searching = false; removeMoreButton(); results.removeAllViews(); resultRow = null; resultColumn = 0;
            status.setText(AppText.get(R.string.ui_saisissez_un_terme_pour_rechercher_df2a2fd)); nextOffset = 0; hasMore = false; return;
        }
        // Example: the first search uses offset 0 and sets nextOffset to 50, so the next append
        // asks for offset 50. The more button is removed here and added back by the handlers.
        final int offset = append ? nextOffset : 0; removeMoreButton();
        if (!append) { results.removeAllViews(); resultRow = null; resultColumn = 0; nextOffset = 0; displayedCount = 0; }
        // The category is copied into a local so that a category click during the request does not
        // change what this request filters on.
        status.setText(AppText.get(R.string.ui_recherche_en_cours_a16747f)); searching = true; final String category = this.category;
        SearchHistoryUi.store(activity).remember("global",trimmed);
        // executeIfCurrent gets a currency check that must match this request's id. The work
        // lambda checks again before the index query and throws CancellationException if it became
        // stale.
        services.executeIfCurrent(() -> activity.isCurrent(generation) && requestId == requestGeneration.get(), () -> {
            final Map<String, String> labels = new HashMap<String, String>();
            for (final ModuleDescriptor descriptor : services.catalog().list()) labels.put(descriptor.getId(), descriptor.getAbbreviation());
            // Places are searched only for ALL and MAPS. placesForCategory returns an empty list
            // for every other category.
            final List<StudyPlaceCatalog.Place> places = placesForCategory(activity, category, trimmed);
            EnumSet<SearchScope> scopes = EnumSet.allOf(SearchScope.class);
            ArrayList<String> moduleIds = new ArrayList<String>(); boolean skipIndexed = false;
            if (!"ALL".equals(category)) {
                // MAPS and LEXICON both map to the DICTIONARY scope; the atlas test below tells
                // them apart. ALL keeps every scope and no module filter.
                SearchScope scope = "BIBLE".equals(category) ? SearchScope.BIBLE : "COMMENTARY".equals(category) ? SearchScope.COMMENTARY : "NOTES".equals(category) ? SearchScope.NOTES : SearchScope.DICTIONARY;
                scopes = EnumSet.of(scope);
                if (scope != SearchScope.NOTES) {
                    for (final ModuleDescriptor descriptor : services.catalog().list()) {
                        final boolean maps = ModuleArticleView.hasAtlasType(descriptor);
                        // For the DICTIONARY scope, MAPS keeps only dictionaries whose metadata
                        // type is "atlas", and LEXICON keeps only the others. Inactive modules are
                        // never added.
                        final boolean match = "BIBLE".equals(category) ? descriptor.getType() == ModuleType.BIBLE
                                : "COMMENTARY".equals(category) ? descriptor.getType() == ModuleType.COMMENTARY
                                : descriptor.getType() == ModuleType.DICTIONARY && "MAPS".equals(category) == maps;
                        if (descriptor.isActive() && match) moduleIds.add(descriptor.getId());
                    }
                    // skipIndexed is set only for filtered categories other than NOTES, when no
                    // module matched. ALL and NOTES pass an empty module list and still call
                    // search.
                    skipIndexed = moduleIds.isEmpty();
                }
            }
            if (!activity.isCurrent(generation) || requestId != requestGeneration.get()) throw new CancellationException();
            // A skipped index query yields an empty page with no more results at the same offset,
            // so places alone can still fill the page.
            final SearchPage indexed = skipIndexed ? new SearchPage(Collections.<SearchHit>emptyList(), false, offset)
                    : services.search().search(new SearchRequest(trimmed, moduleIds, scopes, offset), signal);
            // Places are paged with the same offset and a page size of 50. Example: with 120
            // places, offset 0 takes 0 to 50 with morePlaces true, and offset 100 takes 100 to 120
            // with morePlaces false. Math.min turns an offset past the end into an empty slice.
            final int from = offset, total = 50;
            return new GlobalPage(indexed, new ArrayList<StudyPlaceCatalog.Place>(places.subList(Math.min(from, places.size()), Math.min(from + total, places.size()))), places.size() > from + total, labels);
        }, page -> {
            if (!activity.isCurrent(generation) || requestId != requestGeneration.get()) return;
            // hasMore is true when either the index or the places have another page. The module
            // labels are refreshed before cards are built because label() reads them.
            moduleLabels.clear(); moduleLabels.putAll(page.labels); searching = false; nextOffset = offset + 50; hasMore = page.indexed.hasMore() || page.morePlaces;
            displayedCount += page.indexed.getHits().size() + page.places.size();
            status.setText(displayedCount == 0 ? AppText.get(R.string.ui_aucun_resultat_dans_le_contenu_disponible_e3dc39f) : (displayedCount + AppText.get(R.string.ui_resultats_affiches_44b1cad) + (hasMore ? AppText.get(R.string.ui_dautres_resultats_existent_677022b) : "")));
            // Places come before index hits within a page. finishResultRow makes the next page
            // start a new grid instead of filling the old one.
            for (final StudyPlaceCatalog.Place place : page.places) addPlace(place);
            for (final SearchHit hit : page.indexed.getHits()) addHit(hit); finishResultRow(); addMoreButton();
        }, ignored -> {
            if (!activity.isCurrent(generation) || requestId != requestGeneration.get()) return;
            // A failed append puts the more button back, since runSearch removed it, so the user
            // can retry. A failed fresh search shows only the message.
            searching = false; status.setText(AppText.get(R.string.ui_la_recherche_na_pas_pu_aboutir_indexez_les_modules_install_0ccf52e)); if (append) addMoreButton();
        });
    }

    /**
     * Throws IOException from loading the catalog, which ends in runSearch's error handler. The
     * catalog is loaded with the application context on every call that reaches it.
     */
    static List<StudyPlaceCatalog.Place> placesForCategory(Context context, String category, String query) throws IOException {
        if (!"ALL".equals(category) && !"MAPS".equals(category)) return Collections.emptyList();
        StudyPlaceCatalog.loadOpenBible(context.getApplicationContext()); return StudyPlaceCatalog.search(query);
    }

    /**
     * Carries index hits, the sliced places, the place paging flag and the label map from the work
     * lambda to the result handler in one object.
     */
    private static final class GlobalPage {
        final SearchPage indexed; final List<StudyPlaceCatalog.Place> places; final boolean morePlaces; final Map<String, String> labels;
        GlobalPage(SearchPage indexed, List<StudyPlaceCatalog.Place> places, boolean morePlaces, Map<String, String> labels) { this.indexed = indexed; this.places = places; this.morePlaces = morePlaces; this.labels = labels; }
    }

    private void addPlace(final StudyPlaceCatalog.Place place) {
        final LinearLayout card = BibleUi.card(activity, 0xFFFDFDFF); card.addView(BibleUi.text(activity, AppText.get(R.string.ui_carte_geo_b93183a) + place.name, 16, 0xFF111111));
        card.addView(BibleUi.subtitle(activity, place.subtitle)); card.addView(BibleUi.quietButton(activity,AppText.get(R.string.ui_ouvrir_la_carte_ee76b8b),() -> openPlace(place))); appendResultCard(card);
    }

    /**
     * The dialog window is sized after show(): its width comes from sheetWidth, and its height is
     * 85% of the screen height with a 200 dp floor. For example, a 2000 px tall screen gives 1700
     * px.
     */
    private void openPlace(StudyPlaceCatalog.Place place) {
        final Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout panel = BibleUi.column(activity); BibleUi.pad(activity, panel); panel.setBackground(BibleUi.rounded(activity,0xFFFDFDFF,26));
        panel.addView(BibleUi.pageHeader(activity,place.name,AppText.get(R.string.ui_fermer_la_carte_348225f),dialog::dismiss,null,null,null));
        final StudyGeographyView map = new StudyGeographyView(activity, Collections.singletonList(place)); map.setInteractive(true);
        panel.addView(map, new LinearLayout.LayoutParams(-1,0,1));
        panel.addView(BibleUi.text(activity,StudyPlaceCatalog.attribution()+AppText.get(R.string.ui_fond_schematique_c787a1d),11,0xFF70758D)); dialog.setContentView(panel); dialog.show();
        if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); dialog.getWindow().setLayout(BibleUi.sheetWidth(activity, 600, 1100), Math.max(BibleUi.dp(activity,200), (int)(activity.getResources().getDisplayMetrics().heightPixels * .85f))); }
    }

    /**
     * Bible hits that have a reference become verse cards. Other hits get a text card whose title
     * gains the reference label when it loads; if that lookup fails, the title stays as it was.
     */
    private void addHit(final SearchHit hit) {
        if (hit.getScope() == SearchScope.BIBLE && hit.getRef() != null) { addVerseHit(hit); return; }
        final LinearLayout card = BibleUi.card(activity, 0xffffffff);
        final TextView title = BibleUi.text(activity, label(hit), 16, 0xFF111111);
        card.addView(title);
        if (hit.getRef() != null) services.execute(() -> services.referenceLabel(hit.getModuleId(), hit.getRef()), value -> { if (activity.isCurrent(generation)) title.setText(label(hit) + " · " + value); }, ignored -> {});
        card.addView(BibleUi.subtitle(activity, hit.getExcerpt()));
        card.addView(BibleUi.quietButton(activity,AppText.get(R.string.ui_ouvrir_42c0774),() -> openHit(hit))); appendResultCard(card);
    }

    /**
     * Shows the chapter:verse and excerpt at once, then loads the whole chapter, finds the verse
     * with the same reference and parses its raw text using the module metadata. The work returns
     * [hit, reference label, abbreviation, parsed text], and the success handler casts the array
     * in that same order.
     */
    private void addVerseHit(final SearchHit hit) {
        final FrameLayout card = new FrameLayout(activity);
        final TextView preview = BibleUi.text(activity, hit.getRef().getChapter() + ":" + hit.getRef().getVerse() + " · " + hit.getExcerpt(), 15, 0xFF111111);
        preview.setPadding(BibleUi.dp(activity,14), BibleUi.dp(activity,12), BibleUi.dp(activity,14), BibleUi.dp(activity,12));
        card.setBackground(BibleUi.rounded(activity,0xFFFDFDFF,22)); card.addView(preview); appendResultCard(card); card.setOnClickListener(view -> openHit(hit));
        // A captured epoch that no longer matches verseResultEpoch means a newer search has
        // started. The lookup is then skipped, or its result is discarded.
        final long epoch = verseResultEpoch;
        services.executeIfCurrent(() -> activity.isCurrent(generation) && epoch == verseResultEpoch, () -> {
            final ModuleDescriptor descriptor = services.catalog().get(hit.getModuleId());
            for (final Verse verse : services.modules().chapter(hit.getModuleId(), hit.getRef().getBookNumber(), hit.getRef().getChapter()))
                if (verse.getRef().equals(hit.getRef())) {
                    final String parsed = VerseTextParser.parse(verse.getRawText(), hit.getRef().getBookNumber(), descriptor == null ? Collections.emptyMap() : descriptor.getMetadata()).getVisibleText();
                    final VerseRange range = new VerseRange(hit.getRef(), hit.getRef());
                    return new Object[]{new BibleSearchHit(hit.getModuleId(), Collections.singletonList(hit.getModuleId()), range, Collections.singletonList(verse), parsed),
                            services.referenceLabel(hit.getModuleId(), hit.getRef()), descriptor == null ? "Bible" : descriptor.getAbbreviation(), parsed};
                }
            // No matching verse in the chapter is reported as an IOException. The card then keeps
            // its preview and click action and gains only a long-press message.
            throw new IOException(AppText.get(R.string.ui_verset_indisponible_a84af2d));
        }, value -> {
            if (!activity.isCurrent(generation) || epoch != verseResultEpoch) return;
            card.removeAllViews(); card.addView(verseActions.card((BibleSearchHit) value[0],(String) value[1],(String) value[2],(String) value[3]));
        }, ignored -> {
            if (!activity.isCurrent(generation) || epoch != verseResultEpoch) return;
            card.setOnLongClickListener(view -> { activity.feedback(AppText.get(R.string.ui_le_verset_complet_est_indisponible_ouvrez_la_traduction_po_47dd0b4)); return true; });
        });
    }

    /**
     * Ids missing from moduleLabels get a fallback label. Checks run in order BIBLE, COMMENTARY
     * (with an introduction suffix when there is no reference), DICTIONARY (uses the topic), and
     * then notes, where the MYBIBLE_NOTE topic picks the imported-note label over the note id.
     */
    private String label(final SearchHit hit) {
        final String module = moduleLabels.getOrDefault(hit.getModuleId(),AppText.get(R.string.ui_carnet_5e843af));
        if (hit.getScope() == SearchScope.BIBLE) return AppText.get(R.string.ui_bible_d5d3215) + module; if (hit.getScope() == SearchScope.COMMENTARY) return AppText.get(R.string.ui_commentaire_6c9617a) + module + (hit.getRef() == null ? AppText.get(R.string.ui_introduction_27858b4) : ""); if (hit.getScope() == SearchScope.DICTIONARY) return AppText.get(R.string.ui_dictionnaire_4b29d63) + hit.getTopic(); if ("MYBIBLE_NOTE".equals(hit.getTopic())) return AppText.get(R.string.ui_note_mybible_0407438); return AppText.get(R.string.ui_note_623ce94) + hit.getNoteId();
    }

    /**
     * Routes by scope. For NOTES, the MYBIBLE_NOTE topic sends the id to the imported-note opener
     * rather than the regular note opener.
     */
    private void openHit(final SearchHit hit) {
        switch (hit.getScope()) {
            case BIBLE:
                if (hit.getRef() != null) activity.showReader(hit.getModuleId(), hit.getRef(), true); else activity.feedback(AppText.get(R.string.ui_cette_reference_est_indisponible_c00b4de)); break;
            case COMMENTARY: activity.openSearchHit(hit); break;
            case DICTIONARY: activity.openDictionarySearchHit(hit); break;
            case NOTES:
                if ("MYBIBLE_NOTE".equals(hit.getTopic())) activity.openImportedNote(hit.getNoteId());
                else activity.openNote(hit.getNoteId());
                break;
        }
    }

    private void removeMoreButton() { if (moreButton != null) results.removeView(moreButton); moreButton = null; }

    private void addMoreButton() {
        // The button re-reads the field text when clicked and runs an append; clicks while
        // searching is true do nothing.
        removeMoreButton(); if (!hasMore) return; moreButton = BibleUi.button(activity,AppText.get(R.string.ui_resultats_suivants_f963362),() -> { if (!searching) runSearch(query.getText().toString(), true); }); results.addView(moreButton);
    }

    /**
     * Below 600 dp of available width the cards are stacked; otherwise they go into the current
     * AdaptiveCardGrid, which is created on demand. Example: a content width of 640 gives 608, so
     * cards go into a grid.
     */
    private void appendResultCard(View card) {
        if (availableContentWidthDp() < 600) { results.addView(card); return; }
        if (resultRow == null) { resultRow = new AdaptiveCardGrid(activity, 300, 3); results.addView(resultRow, new LinearLayout.LayoutParams(-1, -2)); }
        resultRow.addCard(card, 1);
    }

    private void finishResultRow() { resultRow = null; resultColumn = 0; }

    private int availableContentWidthDp() {
        // Subtracts 32 from the content width, with a floor of 1 so the result is never zero or
        // negative.
        return Math.max(1, activity.contentWidthDp() - 32);
    }

    /**
     * Collects active Bible, commentary and dictionary modules, then indexes them in order. The
     * new indexGeneration makes callbacks from any earlier run return early.
     */
    private void indexAll() {
        final long requestId = indexGeneration.incrementAndGet(); failedModule = null; retryIndex.setVisibility(View.GONE); status.setText(AppText.get(R.string.ui_preparation_de_lindexation_e587c4f));
        services.execute(() -> { final List<ModuleDescriptor> modules = new ArrayList<ModuleDescriptor>(); for (final ModuleDescriptor descriptor : services.catalog().list()) if (descriptor.isActive() && (descriptor.getType() == ModuleType.BIBLE || descriptor.getType() == ModuleType.COMMENTARY || descriptor.getType() == ModuleType.DICTIONARY)) modules.add(descriptor); return modules; }, modules -> {
            if (!activity.isCurrent(generation) || requestId != indexGeneration.get()) return;
            if (modules.isEmpty()) { status.setText(AppText.get(R.string.ui_aucun_module_indexable_nest_installe_a924174)); return; }
            status.setText(AppText.get(R.string.ui_indexation_de_43e885a) + modules.size() + AppText.get(R.string.ui_modules_518c4fa)); indexSequential(modules,0,requestId);
        }, ignored -> { if (activity.isCurrent(generation) && requestId == indexGeneration.get()) status.setText(AppText.get(R.string.ui_impossible_de_lire_la_liste_des_modules_18a3332)); });
    }

    /**
     * Indexes one module per call and starts the next only from the success callback, so modules
     * never run concurrently. It saves a copy of the list and the position so a retry can resume,
     * and when all modules are done it reruns the current query if there is one.
     */
    private void indexSequential(final List<ModuleDescriptor> modules, final int index, final long requestId) {
        if (!activity.isCurrent(generation) || requestId != indexGeneration.get()) return;
        if (index >= modules.size()) {
            pendingIndexModules = Collections.emptyList(); retryIndex.setVisibility(View.GONE); status.setText(AppText.get(R.string.ui_indexation_terminee_relancez_la_recherche_e9ddbbb)); if (query.getText().length() > 0) runSearch(query.getText().toString(),false); return;
        }
        pendingIndexModules = new ArrayList<ModuleDescriptor>(modules); pendingIndexPosition = index;
        final ModuleDescriptor descriptor = modules.get(index); services.reindex(descriptor.getId(), success -> {
            if (!activity.isCurrent(generation) || requestId != indexGeneration.get()) return;
            if (!success) {
                // A failure stops the chain at this module and shows the retry button; later
                // modules are not attempted.
                failedModule = descriptor; status.setText(AppText.get(R.string.ui_indexation_impossible_pour_1bb0f2d) + descriptor.getAbbreviation() + AppText.get(R.string.ui_reessayez_cette_indexation_9c44a08)); retryIndex.setVisibility(View.VISIBLE); return;
            }
            status.setText(AppText.get(R.string.ui_indexation_982c58e) + (index + 1) + " / " + modules.size()); indexSequential(modules,index+1,requestId);
        });
    }

    /**
     * Reindexes only the failed module under a new indexGeneration, then continues with the saved
     * list. Example: with 5 modules and a failure at index 2, a successful retry resumes with
     * index 3.
     */
    private void retryFailedIndex() {
        final ModuleDescriptor descriptor = failedModule; if (descriptor == null || !activity.isCurrent(generation)) return; failedModule = null; retryIndex.setVisibility(View.GONE); final long requestId = indexGeneration.incrementAndGet(); status.setText(AppText.get(R.string.ui_reindexation_de_5256f40) + descriptor.getAbbreviation() + "…");
        services.reindex(descriptor.getId(), success -> { if (!activity.isCurrent(generation) || requestId != indexGeneration.get()) return; if (!success) { failedModule = descriptor; status.setText(AppText.get(R.string.ui_indexation_impossible_pour_1bb0f2d) + descriptor.getAbbreviation() + AppText.get(R.string.ui_reessayez_cette_indexation_9c44a08)); retryIndex.setVisibility(View.VISIBLE); return; } indexSequential(pendingIndexModules,pendingIndexPosition+1,requestId); });
    }

    /**
     * Returns the child itself; maxDp has no effect on the result.
     */
    private View centeredContent(final View child, final int maxDp) {
        return child;
    }
}
