/*
 * Builds a browsing page for installed dictionary and commentary modules: a category switch, a
 * module picker, a debounced search box, book and chapter filters for commentaries, and a paged
 * list of entries that open as articles. Each category keeps its own module, query, offset, book
 * and chapter in private shared preferences, restored in create and written back by save before
 * each load. Module lists and pages are fetched through services.execute and applied only while
 * the activity still reports this generation as current and, for pages, the request counter still
 * matches. Commentary entries are addressed by study-commentary topic strings that
 * readCommentaryArticle turns back into a repository lookup.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.data.SqliteModuleRepository;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StudyResourceBrowser {
  private static final String PREFS = "bible-study-resources";
  /**
   * Prefix checked by isCommentaryTopic; it matches the scheme written by commentaryTopic followed
   * by the colon that Uri.toString puts after a scheme.
   */
  private static final String COMMENTARY_TOPIC = "study-commentary:";
  /**
   * Entries shown per page, and the step used by the previous and next buttons and by the
   * dictionary next-page probe.
   */
  private static final int PAGE_SIZE = 50;

  private final BibleActivity activity;
  private final BibleServices services;
  private final SharedPreferences prefs;
  /**
   * Compared through activity.isCurrent so that callbacks arriving after this browser's page was
   * replaced do nothing.
   */
  private final long generation;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<ModuleDescriptor> modules = new ArrayList<>();
  /**
   * Book number to long name, taken from a Bible matching the commentary's numbering; bookLabel
   * falls back to a generic label when a number is missing here.
   */
  private final Map<Integer, String> bookNames = new HashMap<>();

  /**
   * Selects the category and, through key, which set of saved preference keys every read and write
   * uses.
   */
  private boolean commentary;
  private String moduleId;
  private String query;
  private int offset;
  private Integer book;
  private Integer chapter;
  /**
   * Incremented for every new load or keystroke; a page result is applied only if this still
   * equals the value captured when its load began, so older responses are discarded.
   */
  private int request;
  /**
   * The delayed search load currently queued on handler, kept so a newer keystroke or a direct
   * loadPage can cancel it.
   */
  private Runnable pending;

  private LinearLayout root;
  private TextView moduleChoice;
  private LinearLayout filters;
  private TextView status;
  private LinearLayout entries;
  /**
   * Book and chapter numbers offered by the commentary filters, replaced from each applied page
   * result.
   */
  private List<Integer> books = new ArrayList<>();
  private List<Integer> chapters = new ArrayList<>();

  StudyResourceBrowser(BibleActivity activity, BibleServices services, long generation) {
    this.activity = activity;
    this.services = services;
    this.generation = generation;
    prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Stores only the category flag; a later create with a null category reads it back, which is how
   * changeCategory and chooseModule make the reopened page show the intended category.
   */
  static void selectCategory(Context context, boolean commentary) {
    context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean("commentary", commentary)
        .apply();
  }

  View create(Boolean requestedCommentary) {
    return create(requestedCommentary, null);
  }

  /**
   * Builds the whole view tree and then starts loadModules. A null category means the saved one is
   * used and the tab switch is shown; a given category is forced, persisted and shown without
   * tabs. A non-null query replaces the saved one after trimming.
   */
  View create(Boolean requestedCommentary, String requestedQuery) {
    root = BibleUi.column(activity);
    root.setPadding(
        BibleUi.dp(activity, 2),
        BibleUi.dp(activity, 4),
        BibleUi.dp(activity, 2),
        BibleUi.dp(activity, 8));
    // Must run before the key calls below, because key picks the commentary_ or dictionary_ prefix
    // from this flag.
    commentary = requestedCommentary == null ? prefs.getBoolean("commentary", false) : requestedCommentary;
    if (requestedCommentary != null) selectCategory(activity, commentary);
    if (requestedCommentary == null) {
      LinearLayout tabs = BibleUi.card(activity, 0xfffdfdff);
      tabs.setPadding(
          BibleUi.dp(activity, 6),
          BibleUi.dp(activity, 6),
          BibleUi.dp(activity, 6),
          BibleUi.dp(activity, 6));
      tabs.addView(
          categoryTab(
              AppText.get(R.string.ui_dictionnaires_lexiques_8904887),
              !commentary,
              () -> changeCategory(false)),
          spacedWeight(1, 0, 0, 4));
      tabs.addView(
          categoryTab(
              AppText.get(R.string.ui_commentaires_dbdecca), commentary, () -> changeCategory(true)),
          spacedWeight(1, 4, 0, 0));
      // In spaced, -1 and -2 are the LayoutParams constants MATCH_PARENT and WRAP_CONTENT; the
      // remaining four values are dp margins.
      root.addView(tabs, spaced(-1, -2, 0, 4, 0, 12));
    }
    moduleId = prefs.getString(key("module"), null);
    query = requestedQuery == null ? prefs.getString(key("query"), "") : requestedQuery.trim();
    // Clamped so a negative stored offset can never produce a negative page start.
    offset = Math.max(0, prefs.getInt(key("offset"), 0));
    // A stored -1 stands for no filter and comes back as null.
    book = savedCoordinate("book");
    chapter = savedCoordinate("chapter");

    TextView intro =
        BibleUi.subtitle(activity, AppText.get(R.string.ui_parcourez_les_ressources_installees_avec_ou_sans_passage_s_dbb7c8e));
    intro.setPadding(BibleUi.dp(activity, 2), 0, BibleUi.dp(activity, 2), BibleUi.dp(activity, 8));
    root.addView(intro, spaced(-1, -2, 0, 0, 0, 6));

    LinearLayout moduleRow = BibleUi.row(activity);
    moduleRow.setGravity(Gravity.CENTER_VERTICAL);
    moduleRow.setPadding(
        BibleUi.dp(activity, 14),
        BibleUi.dp(activity, 10),
        BibleUi.dp(activity, 12),
        BibleUi.dp(activity, 10));
    moduleRow.setMinimumHeight(BibleUi.dp(activity, 62));
    moduleRow.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, 0xffe4ddff, 20), 0x227052ff));
    moduleRow.addView(
        new BibleIconView(activity, "book", BibleUi.textColor(activity, 0xff493bd5)),
        new LinearLayout.LayoutParams(BibleUi.dp(activity, 25), BibleUi.dp(activity, 25)));
    LinearLayout moduleText = BibleUi.column(activity);
    TextView moduleLabel = BibleUi.text(activity, AppText.get(R.string.ui_ressource_0bd5c65), 10, 0xff70758d);
    moduleLabel.setTypeface(BibleUi.sans(activity, 600));
    moduleText.addView(moduleLabel);
    moduleChoice = BibleUi.text(activity, AppText.get(R.string.ui_choisir_une_ressource_529b137), 15, 0xff493bd5);
    moduleChoice.setTypeface(BibleUi.sans(activity, 600));
    moduleText.addView(moduleChoice);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
    textParams.leftMargin = BibleUi.dp(activity, 12);
    moduleRow.addView(moduleText, textParams);
    moduleRow.addView(
        new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff493bd5)),
        new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
    moduleRow.setFocusable(true);
    moduleRow.setContentDescription(AppText.get(R.string.ui_choisir_une_ressource_529b137));
    moduleRow.setOnClickListener(view -> chooseModule());
    BibleUi.pressAnimation(moduleRow);
    root.addView(moduleRow, spaced(-1, -2, 0, 0, 0, 10));

    FrameLayout searchFrame = new FrameLayout(activity);
    GradientDrawable searchBackground = BibleUi.rounded(activity, 0xfffdfdff, 18);
    searchBackground.setStroke(BibleUi.dp(activity, 1), BibleUi.dark(activity) ? 0xff3a3b49 : 0xffe8ebf4);
    searchFrame.setBackground(searchBackground);
    BibleIconView searchIcon = new BibleIconView(activity, "search", BibleUi.textColor(activity, 0xff70758d));
    FrameLayout.LayoutParams searchIconParams =
        new FrameLayout.LayoutParams(BibleUi.dp(activity, 21), BibleUi.dp(activity, 21), Gravity.CENTER_VERTICAL | Gravity.START);
    searchIconParams.leftMargin = BibleUi.dp(activity, 15);
    searchFrame.addView(searchIcon, searchIconParams);
    EditText search = new EditText(activity);
    search.setSingleLine(true);
    search.setTextSize(15);
    search.setTextColor(BibleUi.textColor(activity, 0xff111111));
    search.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
    search.setHint(
        AppText.get(commentary ? R.string.ui_rechercher_dans_les_commentaires_6661b1c : R.string.ui_rechercher_un_mot_ou_un_strong_658d835));
    // Set before the text watcher is attached at the end of create, so restoring the saved query
    // does not trigger the watcher and reset the restored offset to zero.
    search.setText(query);
    search.setBackgroundColor(Color.TRANSPARENT);
    search.setPadding(BibleUi.dp(activity, 46), 0, BibleUi.dp(activity, 14), 0);
    searchFrame.addView(search, new FrameLayout.LayoutParams(-1, BibleUi.dp(activity, 54)));
    root.addView(searchFrame, spaced(-1, -2, 0, 0, 0, 8));

    filters = BibleUi.column(activity);
    root.addView(filters, spaced(-1, -2, 0, 0, 0, 2));
    status = BibleUi.subtitle(activity, AppText.get(R.string.ui_chargement_des_ressources_67d0397));
    status.setTextSize(13);
    status.setPadding(
        BibleUi.dp(activity, 4),
        BibleUi.dp(activity, 7),
        BibleUi.dp(activity, 4),
        BibleUi.dp(activity, 8));
    root.addView(status, spaced(-1, -2, 0, 0, 0, 2));
    entries = BibleUi.column(activity);
    root.addView(entries);
    root.addView(
        BibleUi.quietButton(activity, AppText.get(R.string.ui_installer_une_ressource_c891dcc), activity::openModules),
        spaced(-1, -2, 0, 8, 0, 0));

    search.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          @Override public void afterTextChanged(Editable s) {}
          // Each keystroke saves the new query with offset zero, bumps request so any in-flight
          // page result is ignored, clears the list and schedules a load 220 ms later, cancelling
          // the previous schedule. Typing "agape" quickly therefore leads to one load.
          @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            query = s.toString();
            offset = 0;
            save();
            request++;
            entries.removeAllViews();
            status.setText(AppText.get(R.string.ui_recherche_af77627));
            if (pending != null) handler.removeCallbacks(pending);
            // Debounce typing before querying the module.
            pending =
                () -> {
                  // Rechecks the generation because the delayed runnable may fire after this
                  // browser's page has been replaced.
                  if (activity.isCurrent(generation)) loadPage();
                };
            handler.postDelayed(pending, 220);
          }
        });
    loadModules();
    return root;
  }

  /**
   * Prefixes a preference name with the current category, for example "commentary_offset" or
   * "dictionary_offset", so the two categories never share saved state.
   */
  private String key(String suffix) {
    return (commentary ? "commentary_" : "dictionary_") + suffix;
  }

  private Integer savedCoordinate(String suffix) {
    int value = prefs.getInt(key(suffix), -1);
    return value < 0 ? null : value;
  }

  /**
   * Writes the whole browsing state at once, storing null book or chapter as -1 to match
   * savedCoordinate.
   */
  private void save() {
    prefs
        .edit()
        .putString(key("module"), moduleId)
        .putString(key("query"), query)
        .putInt(key("offset"), offset)
        .putInt(key("book"), book == null ? -1 : book)
        .putInt(key("chapter"), chapter == null ? -1 : chapter)
        .apply();
  }

  /**
   * Does nothing when the tab for the current category is tapped; otherwise it persists the choice
   * and reopens the resources page rather than rebuilding this one in place.
   */
  private void changeCategory(boolean requestedCommentary) {
    if (requestedCommentary != commentary) {
      selectCategory(activity, requestedCommentary);
      activity.openStudyPage("resources", null);
    }
  }

  private boolean current(int observedRequest) {
    return activity.isCurrent(generation) && observedRequest == request;
  }

  /**
   * Lists catalog modules in the background, keeping active modules of the current category whose
   * bible.content_state is not dependency_only and which carry no metadata key "type" whose
   * trimmed value is "atlas", ignoring case on both; the survivors are then ordered by
   * services.orderDefaultModules for the category's role.
   */
  private void loadModules() {
    services.execute(
        () -> {
          List<ModuleDescriptor> result = new ArrayList<>();
          for (ModuleDescriptor module : services.catalog().list()) {
            if (module.isActive()
                && module.getType() == (commentary ? ModuleType.COMMENTARY : ModuleType.DICTIONARY)
                && !"dependency_only".equals(module.getMetadata().get("bible.content_state"))) {
              boolean atlas = false;
              for (Map.Entry<String, String> metadata : module.getMetadata().entrySet()) {
                atlas |=
                    "type".equalsIgnoreCase(metadata.getKey())
                        && "atlas".equalsIgnoreCase(metadata.getValue().trim());
              }
              if (!atlas) result.add(module);
            }
          }
          return services.orderDefaultModules(
              result,
              commentary
                  ? LanguageModuleDefaults.Role.COMMENTARY
                  : LanguageModuleDefaults.Role.DICTIONARY);
        },
        result -> {
          if (!activity.isCurrent(generation)) return;
          modules.clear();
          modules.addAll(result);
          ModuleDescriptor selected = null;
          // Keeps the saved module only if it is still among the filtered modules; with duplicates
          // the last match wins.
          for (ModuleDescriptor module : modules) {
            if (module.getId().equals(moduleId)) selected = module;
          }
          // When the saved module has disappeared, the first listed module becomes the choice and
          // offset, book and chapter are reset, since they belonged to the old module.
          if (selected == null && !modules.isEmpty()) {
            selected = modules.get(0);
            moduleId = selected.getId();
            offset = 0;
            book = null;
            chapter = null;
            save();
          }
          // With no usable module the empty message stays and loadPage is never reached, so
          // entries and filters remain empty.
          if (selected == null) {
            status.setText(
                AppText.get(
                    commentary
                        ? R.string.ui_aucun_commentaire_installe_9e3e571
                        : R.string.ui_aucun_dictionnaire_ou_lexique_installe_88c72f4));
            return;
          }
          moduleChoice.setText(selected.getAbbreviation());
          loadPage();
        },
        error -> {
          // The retry button reruns the whole module listing, not just the page load.
          if (activity.isCurrent(generation)) showError(this::loadModules);
        });
  }

  /**
   * Shows abbreviations in list order with the saved module preselected, or -1 when it is absent.
   * Picking one clears query, offset, book and chapter and reopens the page so all views start
   * from that module's state.
   */
  private void chooseModule() {
    String[] labels = new String[modules.size()];
    int selected = -1;
    for (int i = 0; i < labels.length; i++) {
      labels[i] = modules.get(i).getAbbreviation();
      if (modules.get(i).getId().equals(moduleId)) selected = i;
    }
    BibleChoiceSheet.show(
        activity,
        AppText.get(R.string.ui_choisir_une_ressource_529b137),
        labels,
        selected,
        AppText.get(R.string.ui_installer_une_ressource_36792e2),
        AppText.get(R.string.ui_aucune_ressource_installee_295309d),
        activity::openModules,
        index -> {
          moduleId = modules.get(index).getId();
          query = "";
          offset = 0;
          book = null;
          chapter = null;
          save();
          selectCategory(activity, commentary);
          activity.openStudyPage("resources", null);
        });
  }

  /**
   * Cancels any queued search load, snapshots the browsing state, bumps request and persists the
   * state before the background work starts. The snapshot keeps the worker and the pager buttons
   * consistent even if fields change while the load runs.
   */
  private void loadPage() {
    if (pending != null) {
      handler.removeCallbacks(pending);
      pending = null;
    }
    // Returns early when loadModules has not finished or found nothing, so no query runs without a
    // module.
    if (modules.isEmpty() || moduleId == null) return;
    String requestedModule = moduleId;
    int observedRequest = ++request;
    int requestedOffset = offset;
    String requestedQuery = query;
    Integer requestedBook = book;
    Integer requestedChapter = chapter;
    entries.removeAllViews();
    filters.removeAllViews();
    status.setText(AppText.get(R.string.ui_chargement_des_entrees_9abc2ae));
    save();
    services.execute(
        () -> {
          Page result = new Page();
          if (commentary) {
            result.books = services.modules().commentaryBooks(requestedModule);
            // Chapters are fetched only when a book is chosen, since the chapter chip exists only
            // in that case.
            result.chapters = requestedBook == null ? new ArrayList<>() : services.modules().commentaryChapters(requestedModule, requestedBook);
            result.comments =
                services.modules().commentaryTopics(requestedModule, requestedBook, requestedChapter, requestedQuery, requestedOffset);
            // More is true when the topics call returned more than PAGE_SIZE entries; only the
            // first PAGE_SIZE are rendered.
            result.more = result.comments.size() > PAGE_SIZE;
            ModuleDescriptor module = services.catalog().get(requestedModule);
            // Book names come from a Bible with the same numbering as the commentary; if none is
            // found or reading its books fails, labels fall back to generic book numbers.
            String bible = services.findBible(SqliteColumns.numbering(module));
            if (bible != null) {
              try {
                for (Book entry : services.modules().books(bible)) {
                  result.names.put(entry.getBookNumber(), entry.getLongName());
                }
              } catch (IOException ignored) {
              }
            }
          } else {
            result.topics =
                services.modules().dictionaryTopics(requestedModule, requestedQuery, requestedOffset);
            // Probe the next page to know whether a "next" button is needed.
            result.more =
                !services.modules().dictionaryTopics(requestedModule, requestedQuery, requestedOffset + PAGE_SIZE).isEmpty();
          }
          return result;
        },
        result -> {
          // A newer load or keystroke has changed request, or the page was replaced, so this
          // result is stale and dropped.
          if (!current(observedRequest)) return;
          if (commentary) {
            books = result.books;
            chapters = result.chapters;
            bookNames.clear();
            bookNames.putAll(result.names);
            renderFilters();
          }
          // Caps rendering at PAGE_SIZE; for offset 50 with 20 results the status reads the
          // entries label plus "51–70".
          int count = Math.min(PAGE_SIZE, commentary ? result.comments.size() : result.topics.size());
          status.setText(
              count == 0
                  ? AppText.get(R.string.ui_aucune_entree_trouvee_9875335)
                  : AppText.get(R.string.ui_entrees_033b461) + (requestedOffset + 1) + "–" + (requestedOffset + count));
          for (int i = 0; i < count; i++) {
            // Commentary rows open a topic address encoding the filters, query and absolute index,
            // for example offset 50 plus i 3 gives 53, which readCommentaryArticle resolves later.
            String topic =
                commentary
                    ? commentaryTopic(requestedBook, requestedChapter, requestedQuery, requestedOffset + i)
                    : result.topics.get(i);
            String label = commentary ? commentaryLabel(result.comments.get(i)) : topic;
            entries.addView(resourceEntry(label, () -> activity.openArticle(requestedModule, null, topic, null)), spaced(-1, -2, 0, 0, 0, 8));
          }
          LinearLayout navigation = BibleUi.row(activity);
          if (requestedOffset > 0) {
            navigation.addView(
                BibleUi.quietButton(
                    activity,
                    AppText.get(R.string.ui_precedent_a527f17),
                    () -> {
                      // Steps back one page but never below zero, then reloads with the other
                      // saved filters unchanged.
                      offset = Math.max(0, requestedOffset - PAGE_SIZE);
                      loadPage();
                    }),
                spacedWeight(1, 0, 4, 0));
          }
          if (result.more) {
            navigation.addView(
                BibleUi.quietButton(
                    activity,
                    AppText.get(R.string.ui_suivant_596d29a),
                    () -> {
                      // Steps forward from the offset this page was loaded with, not from the
                      // current field, so a repeated tap cannot skip a page.
                      offset = requestedOffset + PAGE_SIZE;
                      loadPage();
                    }),
                spacedWeight(1, 4, 0, 0));
          }
          if (navigation.getChildCount() > 0) {
            entries.addView(navigation, spaced(-1, -2, 0, 6, 0, 4));
          }
        },
        error -> {
          if (current(observedRequest)) showError(this::loadPage);
        });
  }

  /**
   * Rebuilt on each commentary page load after loadPage cleared the filters. Choosing a book
   * clears the chapter and returns to the first page; the chapter chip appears only once a book is
   * chosen.
   */
  private void renderFilters() {
    filters.addView(
        filterChip(
            (book == null ? AppText.get(R.string.ui_tous_les_livres_e056e84) : bookLabel(book))
                + "  ⌄",
            () -> {
              String[] labels = new String[books.size() + 1];
              labels[0] = AppText.get(R.string.ui_tous_les_livres_e056e84);
              // Index 0 is the all-books entry, so list positions shift by one; a book missing
              // from books gives indexOf -1 plus 1, which preselects all books.
              int selected = book == null ? 0 : books.indexOf(book) + 1;
              for (int i = 0; i < books.size(); i++) labels[i + 1] = bookLabel(books.get(i));
              BibleChoiceSheet.show(
                  activity,
                  AppText.get(R.string.ui_choisir_un_livre_990c0f2),
                  labels,
                  selected,
                  null,
                  null,
                  null,
                  index -> {
                    book = index == 0 ? null : books.get(index - 1);
                    chapter = null;
                    offset = 0;
                    loadPage();
                  });
            }),
        spaced(-1, -2, 0, 0, 0, 7));
    if (book != null) {
      filters.addView(
          filterChip(
              (chapter == null ? AppText.get(R.string.ui_tous_les_chapitres_e7605e8) : chapterLabel(chapter))
                  + "  ⌄",
              () -> {
                String[] labels = new String[chapters.size() + 1];
                labels[0] = AppText.get(R.string.ui_tous_les_chapitres_e7605e8);
                int selected = chapter == null ? 0 : chapters.indexOf(chapter) + 1;
                for (int i = 0; i < chapters.size(); i++) labels[i + 1] = chapterLabel(chapters.get(i));
                BibleChoiceSheet.show(
                    activity,
                    AppText.get(R.string.ui_choisir_un_chapitre_ba50e29),
                    labels,
                    selected,
                    null,
                    null,
                    null,
                    index -> {
                      chapter = index == 0 ? null : chapters.get(index - 1);
                      offset = 0;
                      loadPage();
                    });
              }),
          spaced(-1, -2, 0, 0, 0, 7));
    }
  }

  /**
   * Book 0 is labelled as the general introduction; other numbers use the loaded long name or the
   * generic book label followed by the number.
   */
  private String bookLabel(int number) {
    if (number == 0) return AppText.get(R.string.ui_introduction_generale_4760e23);
    return bookNames.getOrDefault(number, AppText.get(R.string.ui_livre_f3cec49) + number);
  }
  /**
   * Chapter 0 is labelled as the book introduction.
   */
  private String chapterLabel(int number) {
    if (number == 0) return AppText.get(R.string.ui_introduction_du_livre_85932da);
    return AppText.get(R.string.ui_chapitre_b7d2035) + number;
  }

  /**
   * Builds the row label from the book, start chapter and optional verse, a range end and an
   * optional marker. For book name "Jean", from chapter 3 verse 16, no end chapter and end verse
   * 18, the result is "Jean 3:16–18"; an end with no verse appends "fin".
   */
  private String commentaryLabel(CommentaryEntry entry) {
    String label = bookLabel(entry.getBookNumber());
    if (entry.getBookNumber() != 0) {
      label += entry.getFromChapter() == 0
          ? AppText.get(R.string.ui_introduction_27858b4)
          : " " + entry.getFromChapter() + (entry.getFromVerse() == null ? "" : ":" + entry.getFromVerse());
    }
    if (entry.getToChapter() != null || entry.getToVerse() != null) {
      label += "–"
          + (entry.getToChapter() == null || entry.getToChapter() == entry.getFromChapter() ? "" : entry.getToChapter() + ":")
          + (entry.getToVerse() == null ? "fin" : entry.getToVerse());
    }
    if (entry.getMarker() != null && !entry.getMarker().trim().isEmpty()) label += " · " + entry.getMarker();
    return label;
  }

  /**
   * Replaces the list with a single retry button that reruns whichever load failed.
   */
  private void showError(Runnable retry) {
    entries.removeAllViews();
    status.setText(AppText.get(R.string.ui_les_ressources_nont_pas_pu_etre_chargees_38c6455));
    entries.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416), retry), spaced(-1, -2, 0, 0, 0, 8));
  }

  private TextView categoryTab(String label, boolean selected, Runnable action) {
    TextView view = BibleUi.chip(activity, label, selected, action);
    view.setSingleLine(false);
    view.setMinHeight(BibleUi.dp(activity, 48));
    view.setTextSize(13);
    view.setPadding(BibleUi.dp(activity, 8), BibleUi.dp(activity, 5), BibleUi.dp(activity, 8), BibleUi.dp(activity, 5));
    return view;
  }

  private TextView filterChip(String label, Runnable action) {
    TextView view = BibleUi.chip(activity, label, false, action);
    view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    view.setMinHeight(BibleUi.dp(activity, 46));
    view.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
    return view;
  }

  private LinearLayout resourceEntry(String label, Runnable action) {
    LinearLayout row = BibleUi.row(activity);
    row.setPadding(
        BibleUi.dp(activity, 15),
        BibleUi.dp(activity, 10),
        BibleUi.dp(activity, 14),
        BibleUi.dp(activity, 10));
    row.setMinimumHeight(BibleUi.dp(activity, 58));
    row.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, 0xfffdfdff, 18), 0x227052ff));
    TextView text = BibleUi.text(activity, label, 14, 0xff111111);
    text.setTypeface(BibleUi.sans(activity, 500));
    text.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    row.addView(
        new BibleIconView(activity, "chevron", BibleUi.textColor(activity, BibleUi.accent(activity))),
        new LinearLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20)));
    row.setFocusable(true);
    row.setOnClickListener(view -> action.run());
    BibleUi.pressAnimation(row);
    return row;
  }

  private LinearLayout.LayoutParams spaced(
      int width, int height, int left, int top, int right, int bottom) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.leftMargin = BibleUi.dp(activity, left);
    params.topMargin = BibleUi.dp(activity, top);
    params.rightMargin = BibleUi.dp(activity, right);
    params.bottomMargin = BibleUi.dp(activity, bottom);
    return params;
  }

  private LinearLayout.LayoutParams spacedWeight(float weight, int left, int right, int bottom) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, weight);
    params.leftMargin = BibleUi.dp(activity, left);
    params.rightMargin = BibleUi.dp(activity, right);
    params.bottomMargin = BibleUi.dp(activity, bottom);
    return params;
  }

  private static String commentaryTopic(Integer book, Integer chapter, String query, int offset) {
    Uri.Builder builder =
        new Uri.Builder()
            .scheme("study-commentary")
            .appendQueryParameter("offset", Integer.toString(offset))
            .appendQueryParameter("query", query);
    if (book != null) builder.appendQueryParameter("book", book.toString());
    if (chapter != null) builder.appendQueryParameter("chapter", chapter.toString());
    return builder.authority("article").build().toString();
  }

  static boolean isCommentaryTopic(String topic) {
    return topic != null && topic.startsWith(COMMENTARY_TOPIC);
  }

  /**
   * Parses a topic built by commentaryTopic and asks the repository for that single entry.
   * IllegalArgumentException also covers NumberFormatException, including a missing offset
   * parameter, so any malformed address is rethrown as an IOException.
   */
  static CommentaryEntry readCommentaryArticle(
      SqliteModuleRepository repository, String moduleId, String topic) throws IOException {
    try {
      Uri uri = Uri.parse(topic);
      String bookParameter = uri.getQueryParameter("book");
      String chapterParameter = uri.getQueryParameter("chapter");
      return repository.commentaryArticle(
          moduleId,
          bookParameter == null ? null : Integer.valueOf(bookParameter),
          chapterParameter == null ? null : Integer.valueOf(chapterParameter),
          uri.getQueryParameter("query"),
          Integer.parseInt(uri.getQueryParameter("offset")));
    } catch (IllegalArgumentException exception) {
      throw new IOException("Invalid commentary article address", exception);
    }
  }

  /**
   * Carries a background load's results to the main thread; unused lists keep their empty defaults
   * so rendering never meets null.
   */
  private static final class Page {
    List<String> topics = new ArrayList<>();
    List<CommentaryEntry> comments = new ArrayList<>();
    List<Integer> books = new ArrayList<>();
    List<Integer> chapters = new ArrayList<>();
    Map<Integer, String> names = new HashMap<>();
    boolean more;
  }
}
