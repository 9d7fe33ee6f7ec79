/*
 * Provides a Bible search screen that keeps a text field, scope, translation, book and option
 * filters in sync with an immutable BibleSearchState and reports every change through
 * updateSavedState. Typing or changing a filter calls scheduleSearch, which debounces and then
 * calls runSearch. runSearch first makes sure every chosen translation has a search index,
 * building missing ones one at a time. It then hands a SearchTask to executeSearch, which renders
 * the hits as cards and offers paging. Every asynchronous callback checks
 * activity.isCurrent(generation), and search callbacks also check requestToken, so replies from a
 * replaced screen or an outdated query are dropped.
 */
package com.ixvitor.bible.bible.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.LibraryDatabase;
import com.ixvitor.bible.bible.data.SearchIndexer;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.model.BibleSearchHit;
import com.ixvitor.bible.bible.model.BibleSearchOptions;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.BibleSearchTextMatcher;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.i18n.SearchFilterLabels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** In-workspace search leaf with cancellable paging and canonical filters. */
public final class BibleSearchTabScreen {
    private final BibleActivity activity;
    private final BibleServices services;
    /**
     * Screen generation given by the activity; every background callback compares it through
     * activity.isCurrent and does nothing once this screen is no longer current.
     */
    private final long generation;
    /**
     * Main-looper handler used only to debounce searches through pendingQuery.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Translations known to have a search index. It is filled inside the work function given to
     * services.execute and read from the result callbacks, so a concurrent key set keeps these
     * accesses consistent whichever thread runs them.
     */
    private final Set<String> indexedModules = ConcurrentHashMap.newKeySet();
    private final Map<String, ModuleDescriptor> descriptorById = new HashMap<>();
    /**
     * Book number to display name for the primary translation, used in result references and book
     * labels.
     */
    private final Map<Integer, String> bookNames = new HashMap<>();
    private BibleSearchState state;
    private EditText queryField;
    private TextView scopeButton;
    private TextView moduleButton;
    private TextView booksButton;
    private TextView optionsButton;
    private LinearLayout resultList;
    private TextView status;
    private TextView moreButton;
    private Runnable pendingQuery;
    private List<ModuleDescriptor> availableModules = Collections.emptyList();
    private List<BookmarkCategory> annotationCategories = Collections.emptyList();
    private final Set<Integer> availableBookNumbers = new LinkedHashSet<>();
    private final Consumer<BibleSearchState> stateListener;
    /**
     * Increases on every scheduled, started or cleared search; a SearchTask keeps the value it was
     * created with and its results are shown only while the two still match. It is volatile
     * because the cancel predicates passed to the search service read it.
     */
    private volatile long requestToken;
    /**
     * Offset to request for the next page, taken from the last page's getNextOffset; it also
     * serves as the count of results loaded so far.
     */
    private int nextOffset;
    private boolean hasMore;
    /**
     * False until the installed translations have loaded; runSearch only shows a loading message
     * before then.
     */
    private boolean libraryReady;
    /**
     * Either flag set means an index check or an indexing chain is running; runSearch then only
     * replaces queuedTask, and the running chain picks that task up when it ends.
     */
    private boolean checkingIndexes;
    private boolean indexing;
    private boolean initializing;
    /**
     * Increases with each loadBookNames call so that only the reply for the latest primary
     * translation fills bookNames.
     */
    private long bookLoadToken;
    /**
     * Translations whose indexing failed; they are skipped by later checks until the retry button
     * removes them.
     */
    private final Set<String> unavailableIndexes = ConcurrentHashMap.newKeySet();
    /**
     * Latest search waiting for index checks or results; scheduleSearch and an empty query set it
     * to null, and executeSearch clears it once its page arrives.
     */
    private SearchTask queuedTask;
    private SearchVerseActions verseActions;
    /**
     * Grid that the current page's cards go into on wide screens; finishResultRow resets it so
     * each page starts a new grid.
     */
    private AdaptiveCardGrid resultGridRow;
    private int resultGridColumn;

    /**
     * Builds the screen with no state listener, so updateSavedState reports changes to the
     * activity instead.
     */
    public BibleSearchTabScreen(
            BibleActivity activity,
            BibleServices services,
            long generation,
            BibleSearchState initialState) {
        this(activity, services, generation, initialState, null);
    }

    public BibleSearchTabScreen(
            BibleActivity activity,
            BibleServices services,
            long generation,
            BibleSearchState initialState,
            Consumer<BibleSearchState> stateListener) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
        // A null initial state becomes the defaults for the reader's current module, so state is
        // never null after construction.
        this.state = initialState == null
                ? BibleSearchState.defaults(activity.readerModuleId())
                : initialState;
        this.stateListener = stateListener;
    }

    public BibleSearchState searchState() { return state; }

    /**
     * Before create has run there is no field, so only state changes and no search starts.
     * Afterwards, setting the field text fires the text watcher, which updates state and schedules
     * a search; text equal to the field's content is skipped so no search is repeated.
     */
    public void setQuery(String query) {
        String safeQuery = query == null ? "" : query;
        if (queryField == null) {
            state = state.withQuery(safeQuery);
        } else if (!safeQuery.equals(queryField.getText().toString())) {
            queryField.setText(safeQuery);
        }
    }

    public View create() { return create(true); }
    public View createEmbedded() { return create(false); }

    /**
     * Builds the header (optional), the search line, the filter row, the status line, the verse
     * action controls and the scrolling result list, then starts loading the translation list.
     * initializing stays true while the views are set up and the watcher is attached, and the
     * watcher ignores changes during that time.
     */
    private View create(boolean includeHeader) {
        initializing = true;
        LinearLayout page = BibleUi.column(activity);
        BibleUi.pad(activity, page);
        if (includeHeader) {
            page.addView(BibleUi.pageHeader(activity,
                AppText.get(R.string.ui_recherche_787b549), AppText.get(R.string.ui_retour_e5befb1),
                activity::navigateBack, null, null, null));
            page.addView(activity.newWorkspaceTabStrip(),
                new LinearLayout.LayoutParams(
                    MATCH_PARENT, BibleUi.dp(activity, 46)));
        }

        LinearLayout searchLine = BibleUi.row(activity);
        searchLine.setGravity(Gravity.CENTER_VERTICAL);
        searchLine.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
        searchLine.setBackground(BibleUi.rounded(
            activity, -131585, 24f));
        searchLine.addView(new BibleIconView(activity, "search", BibleUi.textColor(
                activity, -9407091)),
            new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        queryField = new EditText(activity);
        queryField.setSingleLine(true);
        queryField.setTextSize(15f);
        queryField.setTypeface(BibleUi.sans(activity, 400));
        queryField.setTextColor(BibleUi.textColor(activity, -15658735));
        queryField.setHintTextColor(BibleUi.textColor(activity, -9407091));
        queryField.setHint(AppText.get(R.string.ui_mot_expression_ou_verset_08de685));
        queryField.setBackgroundColor(Color.TRANSPARENT);
        queryField.setPadding(BibleUi.dp(activity, 10), 0, 0, 0);
        // Restores the saved query before the watcher is attached, so this does not schedule a
        // search.
        queryField.setText(state.getQuery());
        searchLine.addView(queryField,
            new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 54), 1f));
        searchLine.addView(BibleUi.iconButton(activity,
            "close", AppText.get(R.string.ui_effacer_la_recherche_189351c),
            () -> queryField.setText("")),
            new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 48),
                BibleUi.dp(activity, 48)));
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(
            MATCH_PARENT, BibleUi.dp(activity, 56));
        queryParams.setMargins(0, 0, 0, BibleUi.dp(activity, 10));
        page.addView(searchLine, queryParams);

        LinearLayout recentSearches = BibleUi.row(activity);
        // The history row is bound to the query field, and its callback lets it stop acting once
        // this screen generation is replaced.
        SearchHistoryUi.bind(activity, recentSearches, queryField, "bible",
                () -> activity.isCurrent(generation));
        // If binding the history row changed the field's text, state is brought in line here,
        // before the watcher exists, so no search runs yet.
        if (!queryField.getText().toString().equals(state.getQuery())) {
            state = state.withQuery(queryField.getText().toString());
        }
        scopeButton = controlButton(activity,
                AppText.get(R.string.ui_groupes_ceb6173), "list");
        scopeButton.setOnClickListener(view -> chooseBookGroup());
        moduleButton = controlButton(activity,
                AppText.get(R.string.ui_version_2da600b), "book");
        moduleButton.setOnClickListener(view -> chooseModules());
        LinearLayout controlsRow = BibleUi.row(activity);
        controlsRow.setGravity(Gravity.CENTER_VERTICAL);
        CompactTouchTargets.attach(controlsRow);
        addFilterButton(controlsRow, scopeButton);
        addFilterButton(controlsRow, moduleButton);
        booksButton = controlButton(activity,
                AppText.get(R.string.ui_livres_612cda9), "book");
        booksButton.setOnClickListener(view -> chooseBooks());
        addFilterButton(controlsRow, booksButton);
        optionsButton = controlButton(activity,
                AppText.get(R.string.ui_options_6bf5da9), "more");
        optionsButton.setOnClickListener(view -> openOptions());
        addFilterButton(controlsRow, optionsButton);
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(
            MATCH_PARENT, BibleUi.dp(activity, 48));
        controlParams.setMargins(0, 0, 0, BibleUi.dp(activity, 3));
        page.addView(controlsRow, controlParams);
        // Labels the filter buttons from the restored state at once; book counts follow when
        // loadBookNames finishes.
        rebuildScopeButtons();
        updateModuleButton();

        status = BibleUi.text(activity, AppText.get(R.string.ui_chargement_des_traductions_installees_c725378),
            13f, -9407091);
        status.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(status,
            new LinearLayout.LayoutParams(MATCH_PARENT, BibleUi.dp(activity, 38)));
        verseActions = new SearchVerseActions(activity);
        page.addView(verseActions.controls());
        resultList = BibleUi.column(activity);
        page.addView(BibleUi.scroll(activity, resultList),
            new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Each edit copies the text into state, saves it, and schedules a debounced new search
        // that clears earlier results.
        queryField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(
                    CharSequence source, int start, int count, int after) { }

            @Override public void onTextChanged(
                    CharSequence source, int start, int before, int count) {
                if (initializing) return;
                state = state.withQuery(source == null ? "" : source.toString());
                updateSavedState();
                scheduleSearch(false);
            }

            @Override public void afterTextChanged(Editable editable) { }
        });
        initializing = false;
        // Started last so that status and the buttons exist before the result callback writes to
        // them.
        loadLibraryChoices();
        return centered(page);
    }

    /**
     * Work step: gathers active modules of type BIBLE, sorted by abbreviation ignoring case, and
     * the personal bookmark categories; a failure to read categories gives an empty list instead
     * of failing the whole load. Result step: indexes descriptors by id, drops selected module ids
     * that are no longer installed and, if none remain, picks the reader's module when installed
     * or else the first in sorted order.
     */
    private void loadLibraryChoices() {
        services.execute(() -> {
            ArrayList<ModuleDescriptor> modules = new ArrayList<>();
            for (ModuleDescriptor descriptor : services.catalog().list()) {
                if (descriptor.isActive()
                        && descriptor.getType() == ModuleType.BIBLE) {
                    modules.add(descriptor);
                }
            }
            modules.sort(Comparator.comparing(
                    ModuleDescriptor::getAbbreviation,
                    String.CASE_INSENSITIVE_ORDER));
            List<BookmarkCategory> categories;
            try {
                categories = services.personal().categories();
            } catch (IOException error) {
                categories = Collections.emptyList();
            }
            return new LibraryChoices(modules, categories);
        }, choices -> {
            if (!activity.isCurrent(generation)) return;
            availableModules = choices.modules;
            annotationCategories = choices.categories;
            descriptorById.clear();
            for (ModuleDescriptor descriptor : availableModules) {
                descriptorById.put(descriptor.getId(), descriptor);
            }
            ArrayList<String> validSelection = new ArrayList<>();
            for (String moduleId : state.getModuleIds()) {
                if (descriptorById.containsKey(moduleId)) {
                    validSelection.add(moduleId);
                }
            }
            if (validSelection.isEmpty() && !availableModules.isEmpty()) {
                String activeReader = activity.readerModuleId();
                validSelection.add(containsModule(activeReader)
                        ? activeReader : availableModules.get(0).getId());
            }
            // State is saved only when the cleaned selection differs, so an unchanged selection
            // causes no extra state report.
            if (!validSelection.equals(state.getModuleIds())) {
                state = state.withModuleIds(validSelection);
                updateSavedState();
            }
            updateModuleButton();
            // Set before the search below, because runSearch returns early until libraryReady is
            // true.
            libraryReady = true;
            status.setText(availableModules.isEmpty()
                    ? AppText.get(R.string.ui_aucune_traduction_biblique_active_nest_installee_081f34b)
                    : AppText.get(state.getQuery().trim().isEmpty()
                    ? R.string.ui_saisissez_un_terme_pour_rechercher_df2a2fd
                    : R.string.ui_recherche_prete_8db4be6));
            loadBookNames();
            // Any search that ran before the library was ready stopped early, so a saved non-blank
            // query is searched again here.
            if (!state.getQuery().trim().isEmpty()) scheduleSearch(false);
        }, error -> {
            if (activity.isCurrent(generation)) {
                status.setText(AppText.get(R.string.ui_les_traductions_installees_ne_sont_pas_disponibles_7066b93));
            }
        });
    }

    /**
     * Loads books of the primary (first selected) translation. Present books fill
     * availableBookNumbers, used for the book count, and every book gets a name: its long name, or
     * its short name when the long one is null or blank. A reply older than the latest call is
     * dropped through bookLoadToken; a failure leaves the previous names and numbers in place.
     */
    private void loadBookNames() {
        String moduleId = primaryModuleId();
        if (moduleId == null) return;
        long expectedToken = ++bookLoadToken;
        services.execute(() -> services.modules().books(moduleId), books -> {
            if (!activity.isCurrent(generation) || expectedToken != bookLoadToken) return;
            bookNames.clear();
            availableBookNumbers.clear();
            for (Book book : books) {
                if (book.isPresent()) availableBookNumbers.add(book.getBookNumber());
                String longName = book.getLongName();
                bookNames.put(book.getBookNumber(),
                    longName == null || longName.trim().isEmpty()
                        ? book.getShortName() : longName);
            }
            rebuildScopeButtons();
        }, error -> {
        });
    }

    /**
     * For a SELECTED_BOOKS scope the button keeps its generic group label, because the books
     * button shows that choice; otherwise it shows the group name. It is marked selected whenever
     * the scope is not ALL, and the books button is refreshed too since its count depends on the
     * scope.
     */
    private void rebuildScopeButtons() {
        if (scopeButton == null || state == null) {
            return;
        }
        scopeButton.setText(state.getTestamentFilter()
                == BibleSearchState.TestamentFilter.SELECTED_BOOKS
                ? AppText.get(R.string.ui_groupes_ceb6173)
                : scopeLabel());
        scopeButton.setContentDescription(AppText.get(R.string.ui_groupes_de_livres_dc112e9)
                + scopeLabel());
        boolean active = state.getTestamentFilter()
                != BibleSearchState.TestamentFilter.ALL;
        scopeButton.setSelected(active);
        scopeButton.setBackground(BibleUi.ripple(activity,
                BibleUi.rounded(activity, active ? -1778177 : -131585,
                        16f), 577786623));
        updateBooksButton();
    }

    /**
     * SELECTED_BOOKS is left out of the list because it comes only from chooseBooks. When it is
     * the current scope, nothing matches and the sheet opens with index -1.
     */
    private void chooseBookGroup() {
        ArrayList<BibleSearchState.TestamentFilter> groups = new ArrayList<>();
        for (BibleSearchState.TestamentFilter candidate
                : BibleSearchState.TestamentFilter.values()) {
            if (candidate != BibleSearchState.TestamentFilter.SELECTED_BOOKS) {
                groups.add(candidate);
            }
        }
        String[] labels = new String[groups.size()];
        int selected = -1;
        for (int index = 0; index < labels.length; index++) {
            labels[index] = groups.get(index)
                    == BibleSearchState.TestamentFilter.ALL
                    ? AppText.get(R.string.ui_toute_la_bible_731b5eb)
                    : SearchFilterLabels.label(groups.get(index));
            if (groups.get(index) == state.getTestamentFilter()) selected = index;
        }
        BibleChoiceSheet.showWithLayouts(activity,
            AppText.get(R.string.ui_groupes_de_livres_3667b03), labels, selected,
            "bible_search_groups", choice -> {
            // The chosen group keeps the current book numbers in state; the group, not the
            // numbers, then decides the scope.
            state = state.withScope(groups.get(choice), state.getBookNumbers());
            updateSavedState();
            rebuildVisibleScopeRow();
            scheduleSearch(false);
        });
    }

    /**
     * Asks for the books of the primary translation again rather than using cached data, and lists
     * only books marked present. Labels come from bookNames, or the book's long name when absent.
     */
    private void chooseBooks() {
        String moduleId = primaryModuleId();
        if (moduleId == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_une_traduction_bible_installee_82b8beb));
            return;
        }
        status.setText(AppText.get(R.string.ui_chargement_des_livres_a76fe43));
        services.execute(() -> services.modules().books(moduleId), books -> {
            if (!activity.isCurrent(generation)) return;
            ArrayList<Book> presentBooks = new ArrayList<>();
            for (Book book : books) {
                if (book.isPresent()) presentBooks.add(book);
            }
            if (presentBooks.isEmpty()) {
                status.setText(AppText.get(R.string.ui_aucun_livre_nest_disponible_dans_cette_traduction_f1d89f3));
                return;
            }
            String[] labels = new String[presentBooks.size()];
            boolean[] selected = new boolean[presentBooks.size()];
            int[] bookNumbers = new int[presentBooks.size()];
            for (int index = 0; index < presentBooks.size(); index++) {
                Book book = presentBooks.get(index);
                bookNumbers[index] = book.getBookNumber();
                String label = bookNames.get(book.getBookNumber());
                labels[index] = label == null ? book.getLongName() : label;
                // Initial ticks follow the scope. With SELECTED_BOOKS the saved numbers are
                // ticked; with ALL nothing is ticked; with a group, the books the group contains
                // are ticked, so the user starts from that group and can adjust it.
                selected[index] = state.getTestamentFilter()
                        == BibleSearchState.TestamentFilter.SELECTED_BOOKS
                        ? state.getBookNumbers().contains(book.getBookNumber())
                        : state.getTestamentFilter()
                        != BibleSearchState.TestamentFilter.ALL
                        && state.getTestamentFilter().containsBook(book.getBookNumber());
            }
            BibleChoiceSheet.showMultipleBooksWithLayouts(activity,
                AppText.get(R.string.ui_choisir_les_livres_3ed9cf7), labels, selected,
                "bible_search_books", bookNumbers, selections -> {
                    if (!activity.isCurrent(generation)) return;
                    ArrayList<Integer> selectedBooks = new ArrayList<>();
                    for (int index = 0; index < selections.length; index++) {
                        if (selections[index]) {
                            selectedBooks.add(presentBooks.get(index).getBookNumber());
                        }
                    }
                    // An empty choice is refused with a message rather than saved, since a
                    // SELECTED_BOOKS scope needs at least one book.
                    if (selectedBooks.isEmpty()) {
                        activity.feedback(AppText.get(R.string.ui_selectionnez_au_moins_un_livre_ou_choisissez_toute_pour_re_a35920d));
                        return;
                    }
                    state = state.withScope(
                        BibleSearchState.TestamentFilter.SELECTED_BOOKS,
                        selectedBooks);
                    updateSavedState();
                    rebuildVisibleScopeRow();
                    scheduleSearch(false);
                });
            // Written when the sheet opens, showing the scope in force at that moment.
            status.setText(AppText.get(R.string.ui_perimetre_27627a0) + scopeLabel());
        }, error -> status.setText(AppText.get(R.string.ui_les_livres_de_cette_traduction_ne_sont_pas_disponibles_36fe4dd)));
    }

    /**
     * Each label is the abbreviation followed by the display name of the module's file, unless
     * that name is empty or equals the abbreviation ignoring case.
     */
    private void chooseModules() {
        if (availableModules.isEmpty()) {
            activity.feedback(AppText.get(R.string.ui_aucune_traduction_biblique_active_nest_installee_081f34b));
            return;
        }
        String[] labels = new String[availableModules.size()];
        boolean[] selected = new boolean[labels.length];
        for (int index = 0; index < availableModules.size(); index++) {
            ModuleDescriptor descriptor = availableModules.get(index);
            String source = ModuleName.displayName(descriptor.getOriginalFilename());
            labels[index] = descriptor.getAbbreviation()
                    + (source.isEmpty() || source.equalsIgnoreCase(
                            descriptor.getAbbreviation()) ? "" : " · " + source);
            selected[index] = state.getModuleIds().contains(descriptor.getId());
        }
        BibleChoiceSheet.showMultipleModuleTranslations(activity,
            AppText.get(R.string.ui_traductions_a_rechercher_007392f), labels,
            availableModules, selected, selections -> {
            if (!activity.isCurrent(generation)) return;
            // Builds the new order in three passes: modules already selected that stay ticked keep
            // their order, newly ticked ones follow in list order, then the reader's active module
            // moves to the front if chosen. Example: state [B, A], ticks A, B and C, reader module
            // C gives [B, A, C] and then [C, B, A]. The first entry is the primary translation
            // used for book names.
            ArrayList<String> chosen = new ArrayList<>();
            for (String moduleId : state.getModuleIds()) {
                int index = moduleIndex(moduleId);
                if (index >= 0 && selections[index] && !chosen.contains(moduleId)) {
                    chosen.add(moduleId);
                }
            }
            for (int index = 0; index < selections.length; index++) {
                if (selections[index] && !chosen.contains(
                        availableModules.get(index).getId())) {
                    chosen.add(availableModules.get(index).getId());
                }
            }
            if (chosen.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_selectionnez_au_moins_une_traduction_d426621));
                return;
            }
            String active = activity.readerModuleId();
            if (active != null && chosen.remove(active)) {
                chosen.add(0, active);
            }
            state = state.withModuleIds(chosen);
            updateSavedState();
            updateModuleButton();
            // The primary translation may have changed, so book names and counts are reloaded.
            loadBookNames();
            scheduleSearch(false);
        });
    }

    /**
     * Categories are fetched again only when the cached list is empty; the sheet opens even if
     * that fetch fails, with the empty list.
     */
    private void openOptions() {
        if (annotationCategories.isEmpty()) {
            services.execute(() -> services.personal().categories(), categories -> {
                if (!activity.isCurrent(generation)) return;
                annotationCategories = categories;
                showOptions();
            }, error -> showOptions());
        } else {
            showOptions();
        }
    }

    private void showOptions() {
        BibleSearchOptionsSheet.show(activity, services,
            state.getOptions(), annotationCategories, options -> {
            state = state.withOptions(options);
            updateOptionsButton();
            updateSavedState();
            scheduleSearch(false);
        });
    }

    public boolean handleBack() {
        return verseActions != null && verseActions.handleBack();
    }

    /**
     * Cancels any earlier search by raising requestToken, dropping queuedTask and removing the
     * pending runnable, then posts a new one. Typing waits 260 ms so that quick keystrokes lead to
     * a single search. Paging and a blank query run at the next main-loop turn. A non-append
     * search also clears the verse selection.
     */
    private void scheduleSearch(boolean append) {
        if (!append && verseActions != null) verseActions.clear();
        requestToken++;
        queuedTask = null;
        if (pendingQuery != null) handler.removeCallbacks(pendingQuery);
        pendingQuery = () -> runSearch(append);
        handler.postDelayed(pendingQuery,
            append || state.getQuery().trim().isEmpty() ? 0 : 260);
    }

    /**
     * Guards are checked in order: stale screen, library not loaded, blank query, then no
     * translation chosen. A blank query clears results and paging and raises the token, so any
     * in-flight page is ignored.
     */
    private void runSearch(boolean append) {
        if (!activity.isCurrent(generation)) {
            return;
        }
        if (!libraryReady) {
            status.setText(AppText.get(R.string.ui_chargement_des_traductions_installees_c725378));
            return;
        }
        if (state.getQuery().trim().isEmpty()) {
            requestToken++;
            queuedTask = null;
            verseActions.clear();
            resultList.removeAllViews();
            resultGridRow = null;
            resultGridColumn = 0;
            removeMoreButton();
            nextOffset = 0;
            hasMore = false;
            status.setText(AppText.get(R.string.ui_saisissez_un_terme_pour_rechercher_df2a2fd));
            return;
        }
        if (state.getModuleIds().isEmpty()) {
            status.setText(AppText.get(R.string.ui_choisissez_au_moins_une_traduction_biblique_5846208));
            return;
        }
        // Only a query that passes these guards is stored in the search history.
        SearchHistoryUi.store(activity).remember("bible", state.getQuery());
        // Token example: scheduleSearch raises the counter to 5 and this line makes it 6 for this
        // task; a keystroke before the page returns makes it 7, so the page for 6 is ignored.
        long token = ++requestToken;
        // A fresh search resumes at the saved offset, so a restored screen can reopen in the
        // middle of the results; paging continues from nextOffset.
        int resumeOffset = append ? nextOffset : state.getOffset();
        if (!append) {
            verseActions.clear();
            resultList.removeAllViews();
            resultGridRow = null;
            resultGridColumn = 0;
            nextOffset = 0;
            hasMore = false;
        }
        removeMoreButton();
        SearchTask task = new SearchTask(
            state.withOffset(resumeOffset), append, token);
        queuedTask = task;
        updateSavedState();
        // While a check or indexing chain runs, the task is only queued; the chain reads
        // queuedTask when it finishes, so only the latest request is served.
        if (checkingIndexes || indexing) {
            return;
        }

        checkingIndexes = true;
        status.setText(AppText.get(R.string.ui_preparation_de_la_recherche_4d7b0c5));
        // Checks each chosen translation not yet known as indexed or failed, remembers newly
        // confirmed ones, and returns the ids that still need an index.
        services.execute(() -> {
            ArrayList<String> missing = new ArrayList<>();
            for (String moduleId : task.state.getModuleIds()) {
                if (indexedModules.contains(moduleId)
                        || unavailableIndexes.contains(moduleId)) {
                    continue;
                }
                SearchIndexer indexer = new SearchIndexer(
                    new LibraryDatabase(services.context()), services.modules(),
                    services.catalog());
                if (indexer.isIndexed(moduleId)) {
                    indexedModules.add(moduleId);
                } else {
                    missing.add(moduleId);
                }
            }
            return missing;
        }, missing -> {
            checkingIndexes = false;
            if (!activity.isCurrent(generation) || queuedTask == null) return;
            // If the queued task now targets a different set of translations than the one checked,
            // the check is redone for it instead of searching with an unchecked module.
            if (!queuedTask.state.getModuleIds().equals(task.state.getModuleIds())) {
                runSearch(queuedTask.append);
                return;
            }
            if (!missing.isEmpty()) {
                status.setText(missing.size() == 1
                    ? AppText.get(R.string.ui_indexation_de_la_traduction_bible_8714a47)
                    : AppText.get(R.string.ui_indexation_de_43e885a) + missing.size()
                    + AppText.get(R.string.ui_traductions_bible_f81a102));
                indexing = true;
                // Indexing runs for the missing modules one after another; the search continues
                // when the chain reaches its end.
                indexSequential(missing, 0, queuedTask.token);
                return;
            }
            executeSearch(queuedTask);
        }, error -> {
            checkingIndexes = false;
            if (activity.isCurrent(generation)) {
                status.setText(AppText.get(R.string.ui_lindex_bible_ne_peut_pas_etre_verifie_29a4ad0));
            }
        });
    }

    /**
     * Each reindex callback starts the next module, so only one module is indexed at a time. A
     * failure marks the module as unavailable, shows a retry button and moves on, so one broken
     * translation does not block the others. When the list is used up, any translation of the
     * queued task still neither indexed nor failed (for example one added meanwhile) sends it back
     * through runSearch; otherwise the queued task is searched.
     */
    private void indexSequential(List<String> moduleIds, int index, long token) {
        if (!activity.isCurrent(generation)) {
            indexing = false;
            return;
        }
        if (index >= moduleIds.size()) {
            indexing = false;
            if (queuedTask != null) {
                for (String moduleId : queuedTask.state.getModuleIds()) {
                    if (!indexedModules.contains(moduleId)
                            && !unavailableIndexes.contains(moduleId)) {
                        runSearch(queuedTask.append);
                        return;
                    }
                }
                executeSearch(queuedTask);
            }
            return;
        }
        String moduleId = moduleIds.get(index);
        services.reindex(moduleId, complete -> {
            if (!activity.isCurrent(generation)) {
                indexing = false;
                return;
            }
            if (!complete) {
                unavailableIndexes.add(moduleId);
                status.setText(AppText.get(R.string.ui_indexation_impossible_reessayez_apres_avoir_verifie_la_tra_d610fca));
                Button retry = BibleUi.quietButton(activity,
                    AppText.get(R.string.ui_reessayer_lindexation_b002b66),
                    () -> {
                        // Retry removes the module from the failed set so the next index check
                        // treats it as missing again and tries to index it.
                        unavailableIndexes.remove(moduleId);
                        runSearch(false);
                    });
                resultList.addView(retry);
                indexSequential(moduleIds, index + 1, token);
                return;
            }
            unavailableIndexes.remove(moduleId);
            indexedModules.add(moduleId);
            indexSequential(moduleIds, index + 1, token);
        });
    }

    /**
     * Runs the search through executeIfCurrent, passing a predicate that turns false once the
     * screen or token is replaced, so a superseded search can be skipped or stopped. The page
     * callback checks the same conditions again before touching the UI.
     */
    private void executeSearch(SearchTask task) {
        if (!activity.isCurrent(generation) || task.token != requestToken) return;
        status.setText(AppText.get(task.append
                ? R.string.ui_chargement_des_resultats_suivants_8ea787d
                : R.string.ui_recherche_en_cours_a16747f));
        services.executeIfCurrent(
            () -> activity.isCurrent(generation) && task.token == requestToken,
            () -> services.bibleSearch().search(task.state,
                () -> activity.isCurrent(generation) && task.token == requestToken),
            page -> {
            if (!activity.isCurrent(generation) || task.token != requestToken) return;
            queuedTask = null;
            // An empty page at a non-zero offset means the restored offset is past the last
            // result, so the offset is reset to 0 and the search runs from the start.
            if (page.getHits().isEmpty() && task.state.getOffset() > 0) {
                state = state.withOffset(0);
                updateSavedState();
                runSearch(false);
                return;
            }
            nextOffset = page.getNextOffset();
            hasMore = page.hasMore();
            // The saved offset records where the page just loaded starts, so restoring the screen
            // reopens at the latest page rather than at the first.
            state = state.withOffset(task.state.getOffset());
            updateSavedState();
            int loadedResults = nextOffset;
            // A fresh search that resumed mid-list shows the range loaded. Example: offset 40 and
            // nextOffset 60 give results 41–60, and a button to return to the first results is
            // placed at the top.
            if (!task.append && task.state.getOffset() > 0) {
                status.setText(AppText.get(R.string.ui_resultats_11053d0)
                        + (task.state.getOffset() + 1) + "–"
                        + loadedResults + (hasMore
                                ? AppText.get(R.string.ui_suite_disponible_2d7d902) : "")
                        + " · " + scopeLabel());
                addRestartSearchButton();
            } else {
                status.setText(page.getHits().isEmpty() && loadedResults == 0
                    ? AppText.get(R.string.ui_aucun_verset_ne_correspond_a_ces_criteres_4e81e39)
                    : loadedResults + (AppText.get(hasMore
                            ? R.string.ui_versets_affiches_47dfcb0
                            : R.string.ui_versets_trouves_59b27b6))
                            + " · " + scopeLabel());
            }
            // This message replaces the count whenever any translation lacked an index, whether it
            // failed locally or the service reports it as unavailable.
            if (!unavailableIndexes.isEmpty() || !page.getUnavailableModuleIds().isEmpty()) {
                status.setText(AppText.get(R.string.ui_recherche_incomplete_une_ou_plusieurs_traductions_sont_ind_b82f768));
            }
            for (BibleSearchHit hit : page.getHits()) {
                appendResult(createResultCard(hit));
            }
            // Closes the grid after each page so the next page's cards start a new grid below the
            // more button.
            finishResultRow();
            addMoreButton();
        }, error -> {
            if (activity.isCurrent(generation) && task.token == requestToken) {
                queuedTask = null;
                status.setText(AppText.get(R.string.ui_la_recherche_na_pas_pu_aboutir_verifiez_les_traductions_se_350faae));
            }
        });
    }

    /**
     * The card's reference uses the hit's range and the first matching translation's metadata is
     * used to parse the text; the card also lists all matching translations.
     */
    private LinearLayout createResultCard(BibleSearchHit hit) {
        if (verseActions == null) verseActions = new SearchVerseActions(activity);
        ModuleDescriptor descriptor = descriptorById.get(hit.getPrimaryModuleId());
        RenderedText rendered = renderVerses(hit, descriptor);
        return (LinearLayout) verseActions.card(hit, referenceLabel(hit.getRange()),
            versionLabels(hit.getMatchingModuleIds()), rendered.text);
    }

    /**
     * Joins the verses of a hit, one per line. Multi-verse hits prefix each line with a small grey
     * chapter:verse label. Bold and italic spans are placed by adding up segment text lengths from
     * the body start, which relies on the visible text being the segments in order. Strong numbers
     * are appended after each verse as smaller labels and collected once each into the returned
     * list. Query highlighting runs last over the whole built string.
     */
    private RenderedText renderVerses(BibleSearchHit hit, ModuleDescriptor descriptor) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        ArrayList<String> strongNumbers = new ArrayList<>();
        for (Verse verse : hit.getVerses()) {
            VerseRef ref = verse.getRef();
            VerseMarkup markup = VerseTextParser.parse(verse.getRawText(), ref.getBookNumber(),
                descriptor == null ? Collections.emptyMap() : descriptor.getMetadata());
            if (text.length() > 0) text.append('\n');
            int labelStart = text.length();
            if (hit.getVerses().size() > 1) {
                text.append(Integer.toString(ref.getChapter())).append(":")
                    .append(Integer.toString(ref.getVerse())).append("  ");
                text.setSpan(new ForegroundColorSpan(BibleUi.textColor(activity, -9407091)),
                    labelStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new RelativeSizeSpan(0.78f), labelStart, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int bodyStart = text.length();
            text.append(markup.getVisibleText());
            if (state.getOptions().isEmphasizeJesusAndInsertions()) {
                int offset = 0;
                for (VerseMarkup.Segment segment : markup.getSegments()) {
                    int start = bodyStart + offset;
                    int end = start + segment.getText().length();
                    if (segment.getStyles().contains(VerseMarkup.Style.JESUS_WORDS)) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (segment.getStyles().contains(VerseMarkup.Style.INSERTED)) {
                        text.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    offset += segment.getText().length();
                }
            }
            if (state.getOptions().isShowStrongNumbers()) {
                for (VerseMarkup.StrongNumber strongNumber : markup.getStrongNumbers()) {
                    String prefix = strongNumber.getPrefix() == null ? "" : strongNumber.getPrefix();
                    String label = prefix + strongNumber.getNumber();
                    if (!strongNumbers.contains(label)) strongNumbers.add(label);
                    int start = text.length();
                    text.append(" ").append(label);
                    text.setSpan(new RelativeSizeSpan(0.75f), start, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        highlightQuery(text, state.getQuery());
        return new RenderedText(text, strongNumbers);
    }

    private void highlightQuery(SpannableStringBuilder text, String query) {
        for (int[] range : BibleSearchTextMatcher.highlightRanges(
                query, text.toString(), state.getOptions())) {
            // The highlight colour depends on whether the dark theme is active.
            text.setSpan(new BackgroundColorSpan(BibleUi.dark(activity)
                            ? 0x665E4B9E : 0x66FFE08A),
                range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Produces a plain-text form: a header of reference and primary translation abbreviation (or
     * the word Bible when the descriptor is unknown), a line of all matching translations when
     * there are several, then one chapter:verse line per verse. trim removes the final newline.
     */
    private String resultShareText(BibleSearchHit hit) {
        ModuleDescriptor descriptor = descriptorById.get(hit.getPrimaryModuleId());
        String translation = descriptor == null ? "Bible" : descriptor.getAbbreviation();
        StringBuilder text = new StringBuilder(referenceLabel(hit.getRange()))
                .append(" · ").append(translation).append('\n');
        if (hit.getMatchingModuleIds().size() > 1) {
            text.append(AppText.get(R.string.ui_traductions_530cef2))
                    .append(versionLabels(hit.getMatchingModuleIds())).append('\n');
        }
        for (Verse verse : hit.getVerses()) {
            VerseRef ref = verse.getRef();
            String body = VerseTextParser.parse(verse.getRawText(), ref.getBookNumber(),
                    descriptor == null ? Collections.emptyMap()
                            : descriptor.getMetadata()).getVisibleText();
            text.append(ref.getChapter()).append(':').append(ref.getVerse())
                    .append(' ').append(body).append('\n');
        }
        return text.toString().trim();
    }

    private void copyResult(BibleSearchHit hit) {
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying is skipped when no clipboard service is returned, but the confirmation message
        // is shown either way.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    AppText.get(R.string.ui_passage_biblique_8d374f5),
                    resultShareText(hit)));
        }
        activity.feedback(AppText.get(R.string.ui_passage_copie_a0edddb));
    }

    private void shareResult(BibleSearchHit hit) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, resultShareText(hit));
        activity.startActivity(Intent.createChooser(intent,
                AppText.get(R.string.ui_partager_le_passage_b6f7dc0)));
    }

    /**
     * Below 600 dp of content width cards are stacked in the list; otherwise they go into the
     * page's grid, which is created on the first card.
     */
    private void appendResult(View card) {
        if (availableContentWidthDp() < 600) {
            resultList.addView(card);
            return;
        }
        if (resultGridRow == null) {
            resultGridRow = new AdaptiveCardGrid(activity, 300, 3);
            resultList.addView(resultGridRow,
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        resultGridRow.addCard(card, 1);
    }

    private void finishResultRow() {
        resultGridRow = null;
        resultGridColumn = 0;
    }

    /**
     * Any old more button is removed first, so at most one is shown, always at the end of the
     * list; it asks for the next page through scheduleSearch(true).
     */
    private void addMoreButton() {
        removeMoreButton();
        if (!hasMore) return;
        moreButton = BibleUi.quietButton(activity,
            AppText.get(R.string.ui_versets_suivants_0fda368),
            () -> scheduleSearch(true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            MATCH_PARENT, BibleUi.dp(activity, 48));
        params.setMargins(BibleUi.dp(activity, 4), BibleUi.dp(activity, 2),
            BibleUi.dp(activity, 4), BibleUi.dp(activity, 16));
        resultList.addView(moreButton, params);
    }

    /**
     * Inserted at index 0 so it appears above the results; it resets the saved offset and starts a
     * fresh search from the first result.
     */
    private void addRestartSearchButton() {
        Button restart = BibleUi.quietButton(activity,
            AppText.get(R.string.ui_revenir_aux_premiers_resultats_adf2812),
            () -> {
                state = state.withOffset(0);
                updateSavedState();
                scheduleSearch(false);
            });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(BibleUi.dp(activity, 4), BibleUi.dp(activity, 2),
            BibleUi.dp(activity, 4), BibleUi.dp(activity, 7));
        resultList.addView(restart, 0, params);
    }

    private void removeMoreButton() {
        // The parent check avoids removing a button that the list no longer holds after
        // removeAllViews.
        if (moreButton != null && moreButton.getParent() == resultList) {
            resultList.removeView(moreButton);
        }
        moreButton = null;
    }

    /**
     * A supplied listener takes precedence; otherwise the state goes to the activity's active
     * search state. Only one of the two is told.
     */
    private void updateSavedState() {
        if (stateListener != null) {
            stateListener.accept(state);
            return;
        }
        activity.updateActiveBibleSearchState(state);
    }

    /**
     * One translation shows its abbreviation; several show their count followed by a suffix. The
     * books and options buttons are refreshed because they depend on the selection and state.
     */
    private void updateModuleButton() {
        if (moduleButton == null) return;
        String label = versionLabels(state.getModuleIds());
        moduleButton.setText(state.getModuleIds().size() == 1
            ? label : state.getModuleIds().size() + AppText.get(R.string.ui_trad_8afe611));
        moduleButton.setContentDescription(AppText.get(R.string.ui_version_choisir_les_traductions_13f8d1a) + label);
        updateBooksButton();
        updateOptionsButton();
    }

    /**
     * Counts five flags: whole words, Jesus words only, insertions only, highlighted or underlined
     * only, and Strong numbers. The emphasis option is not counted. Example: whole words plus
     * Strong numbers gives 2, so the button is marked selected and its description reports 2.
     */
    private void updateOptionsButton() {
        if (optionsButton == null) {
            return;
        }
        BibleSearchOptions options = state.getOptions();
        int activeFilters = (options.isWholeWords() ? 1 : 0)
                + (options.isJesusWordsOnly() ? 1 : 0)
                + (options.isTranslatorInsertionsOnly() ? 1 : 0)
                + (options.isHighlightedOrUnderlinedOnly() ? 1 : 0)
                + (options.isShowStrongNumbers() ? 1 : 0);
        optionsButton.setText(AppText.get(R.string.ui_options_6bf5da9));
        optionsButton.setSelected(activeFilters > 0);
        optionsButton.setContentDescription(activeFilters == 0
                ? AppText.get(R.string.ui_options_6bf5da9)
                : AppText.get(R.string.ui_options_e57e67c) + activeFilters
                        + AppText.get(R.string.ui_filtres_actives_ceff182));
        optionsButton.setBackground(BibleUi.ripple(activity,
                BibleUi.rounded(activity, activeFilters > 0 ? -1778177
                        : -131585, 16f), 577786623));
    }

    /**
     * Used after a scope change: it updates the buttons and writes the new scope into the status
     * line until the search replaces it.
     */
    private void rebuildVisibleScopeRow() {
        rebuildScopeButtons();
        updateOptionsButton();
        if (status != null) {
            status.setText(AppText.get(R.string.ui_perimetre_27627a0)
                    + scopeLabel());
        }
    }

    /**
     * Turns the current filter into text: a book count for SELECTED_BOOKS, the whole-Bible label
     * for ALL, and the group label otherwise.
     */
    private String scopeLabel() {
        if (state.getTestamentFilter()
                == BibleSearchState.TestamentFilter.SELECTED_BOOKS) {
            return selectedBooksLabel();
        }
        return state.getTestamentFilter()
                == BibleSearchState.TestamentFilter.ALL
                ? AppText.get(R.string.ui_toute_la_bible_731b5eb)
                : SearchFilterLabels.label(state.getTestamentFilter());
    }

    /**
     * With chosen books, the count is the number of saved book numbers; otherwise it is the number
     * of present books of the primary translation that the current filter contains. Until book
     * numbers load (and with no chosen books) the generic label is shown instead of a count.
     */
    private void updateBooksButton() {
        if (booksButton == null) {
            return;
        }
        boolean selectedBooks = state.getTestamentFilter()
                == BibleSearchState.TestamentFilter.SELECTED_BOOKS;
        int count = selectedBooks ? state.getBookNumbers().size()
                : (int) availableBookNumbers.stream()
                        .filter(book ->
                                state.getTestamentFilter().containsBook(book))
                        .count();
        booksButton.setText(selectedBooks || !availableBookNumbers.isEmpty()
                ? activity.getResources().getQuantityString(
                        R.plurals.search_selected_books, count, count)
                : AppText.get(R.string.ui_livres_612cda9));
        booksButton.setSelected(selectedBooks);
        booksButton.setBackground(BibleUi.ripple(activity,
                BibleUi.rounded(activity, selectedBooks ? -1778177
                        : -131585, 16f),
                577786623));
        booksButton.setContentDescription(
                AppText.get(R.string.ui_choisir_les_livres_2c9d456)
                + (selectedBooks ? selectedBooksLabel() : scopeLabel()));
    }

    /**
     * Adds a plain s for any count other than 1; 0 books also takes the s.
     */
    private String selectedBooksLabel() {
        int count = state.getBookNumbers().size();
        return count + AppText.get(R.string.ui_livre_7b09453) + (count == 1 ? "" : "s");
    }

    /**
     * Builds the reference from the start verse, with the book number when no name is known.
     * Example: 3:16 to 3:18 gives Name 3:16–18, while 3:36 to 4:2 gives Name 3:36–4:2; a single
     * verse has no range part.
     */
    private String referenceLabel(VerseRange range) {
        VerseRef start = range.getStart();
        VerseRef end = range.getEnd();
        String bookName = bookNames.get(start.getBookNumber());
        String label = (bookName == null || bookName.trim().isEmpty()
                ? Integer.toString(start.getBookNumber()) : bookName)
                + " " + start.getChapter() + ":" + start.getVerse();
        if (start.equals(end)) return label;
        return label + "–" + (start.getChapter() == end.getChapter()
                ? Integer.toString(end.getVerse())
                : end.getChapter() + ":" + end.getVerse());
    }

    /**
     * Known modules show their abbreviation and unknown ids show at most their first 8 characters.
     * Labels are kept once each in first-seen order and joined with commas.
     */
    private String versionLabels(List<String> moduleIds) {
        ArrayList<String> labels = new ArrayList<>();
        for (String moduleId : moduleIds) {
            ModuleDescriptor descriptor = descriptorById.get(moduleId);
            String label = descriptor == null
                    ? moduleId.substring(0, Math.min(8, moduleId.length()))
                    : descriptor.getAbbreviation();
            if (!labels.contains(label)) labels.add(label);
        }
        return String.join(", ", labels);
    }

    /**
     * The first selected translation is the primary one; null when none is chosen, which callers
     * treat as nothing to load.
     */
    private String primaryModuleId() {
        return state.getModuleIds().isEmpty() ? null : state.getModuleIds().get(0);
    }

    private boolean containsModule(String moduleId) {
        return moduleId != null && descriptorById.containsKey(moduleId);
    }

    /**
     * Position in availableModules, which matches the order of the choice sheet's selections
     * array; -1 when absent.
     */
    private int moduleIndex(String moduleId) {
        for (int index = 0; index < availableModules.size(); index++) {
            if (availableModules.get(index).getId().equals(moduleId)) return index;
        }
        return -1;
    }

    private TextView controlButton(
            BibleActivity activity, String label, String iconName) {
        TextView button = BibleUi.text(
            activity, label, 12f, -15658735);
        button.setGravity(Gravity.CENTER);
        // Only the button created with the list icon may wrap to two lines; the rest stay on one
        // line and are cut with an ellipsis.
        button.setSingleLine(!"list".equals(iconName));
        if ("list".equals(iconName)) {
            button.setMaxLines(2);
        }
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTypeface(BibleUi.sans(activity, 500));
        button.setPadding(BibleUi.dp(activity, 5), 0, BibleUi.dp(activity, 5), 0);
        button.setBackground(BibleUi.ripple(activity,
            BibleUi.rounded(activity, -131585, 16f), 577786623));
        return button;
    }

    private void addFilterButton(LinearLayout row, TextView button) {
        // Buttons share the row by weight, the scope button getting 1.7 shares to the others' 1;
        // every button after the first is spaced 4 dp from its neighbour.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, BibleUi.dp(activity, 48),
                button == scopeButton ? 1.7f : 1f);
        if (row.getChildCount() > 0) {
            params.leftMargin = BibleUi.dp(activity, 4);
        }
        row.addView(button, params);
    }

    private void compactResultAction(TextView action) {
        action.setTextSize(12f);
        action.setSingleLine(true);
        action.setEllipsize(TextUtils.TruncateAt.END);
        // A 48 dp minimum height keeps the shrunken text action at a usable touch size.
        action.setMinHeight(BibleUi.dp(activity, 48));
        action.setPadding(BibleUi.dp(activity, 7), 0,
                BibleUi.dp(activity, 7), 0);
    }

    private int availableContentWidthDp() {
        // Takes 32 dp off the activity's content width and never returns less than 1.
        return Math.max(1, activity.contentWidthDp() - 32);
    }

    private View centered(View child) { return child; }

    /**
     * Pairs the styled text of a hit with the distinct Strong labels found while building it.
     */
    private static final class RenderedText {
        final SpannableStringBuilder text;
        final List<String> strongNumbers;

        RenderedText(SpannableStringBuilder text, List<String> strongNumbers) {
            this.text = text;
            this.strongNumbers = strongNumbers;
        }
    }

    /**
     * Snapshot of one search request: the state with the offset to load, whether the page is
     * appended, and the requestToken value used to tell whether it is still current.
     */
    private static final class SearchTask {
        final BibleSearchState state;
        final boolean append;
        final long token;

        SearchTask(BibleSearchState state, boolean append, long token) {
            this.state = state;
            this.append = append;
            this.token = token;
        }
    }

    /**
     * Carries the sorted Bible modules and the bookmark categories from the loading work to its
     * result callback.
     */
    private static final class LibraryChoices {
        final List<ModuleDescriptor> modules;
        final List<BookmarkCategory> categories;

        LibraryChoices(List<ModuleDescriptor> modules,
                List<BookmarkCategory> categories) {
            this.modules = modules;
            this.categories = categories;
        }
    }

}
