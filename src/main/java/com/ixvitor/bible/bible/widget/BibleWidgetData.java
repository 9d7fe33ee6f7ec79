/*
 * Builds the content of Bible widget cards from the app's services. load picks a builder by card
 * kind; each builder fills a mutable Card with text, list rows and Target objects that say what a
 * tap should open. Reading plans are merged from profile items and matched to installed plan
 * modules by plans(); the windows and stats cards share a usage summary taken over a day range.
 * Any IOException or RuntimeException thrown by a builder is caught in load and turned into an
 * unavailable card, so callers always get a Card back.
 */
package com.ixvitor.bible.bible.widget;

import android.util.Log;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.bible.data.ReadingPlanRepository;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.plan.ReadingPlanProgress;
import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.ui.HomeReadingData;
import com.ixvitor.bible.bible.ui.HomeReadingStatsCard;
import com.ixvitor.bible.bible.ui.ReaderState;
import com.ixvitor.bible.bible.ui.WorkspaceStore;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BibleWidgetData {
    public static final String PLAN = "reading_plan";
    public static final String DAILY = "daily_verse";
    public static final String RESUME = "resume_reading";
    public static final String WINDOWS = "windows";
    public static final String STATS = "reading_stats";
    public static final String PLACES = "mybible_data";
    /**
     * Only five kinds are listed here; PLACES is still handled by load and label when it is passed
     * in directly.
     */
    public static final List<String> KINDS = Arrays.asList(PLAN, DAILY, RESUME, WINDOWS, STATS);

    private BibleWidgetData() {}

    /**
     * Describes a tap destination as an action plus a key. moduleId and ref are filled only for
     * targets that point at a verse, as built by passage() and by the resume branch.
     */
    public static final class Target {
        public final String action;
        public final String key;
        public String moduleId;
        public VerseRef ref;

        public Target(String action, String key) {
            this.action = action;
            this.key = key;
        }
    }

    /**
     * Merged view of one reading plan, keyed by its module abbreviation. progressUpdatedAt starts
     * at -1 so that the first progress item passes the >= check in plans(), even when its
     * updatedAt is missing and reads as 0. The title falls back to the key until a payload or the
     * loaded definition supplies one.
     */
    public static final class Plan {
        public final String key;
        public String title;
        public long updatedAt;
        public long progressUpdatedAt = -1L;
        public JSONObject progress = new JSONObject();
        public ReadingPlanRepository.Definition definition;

        Plan(String key) {
            this.key = key;
            this.title = key;
        }

        /** Returns the first reading whose progress id is not yet marked as completed. */
        public ReadingPlanRepository.Reading next() {
            if (definition == null) return null;
            ReadingPlanProgress.normalize(definition, progress);
            Set<Integer> completed = new HashSet<>();
            JSONArray saved = progress.optJSONArray("completedItemIds");
            if (saved != null) {
                for (int i = 0; i < saved.length(); i++) {
                    completed.add(saved.optInt(i, -1));
                }
            }
            for (ReadingPlanRepository.Reading reading : definition.readings) {
                if (!completed.contains(reading.progressId())) return reading;
            }
            return null;
        }
    }

    /**
     * One line of a list card: a title, a detail line and the target opened when that line is
     * tapped.
     */
    public static final class Row {
        public final String title;
        public final String detail;
        public final Target target;

        Row(String title, String detail, Target target) {
            this.title = title;
            this.detail = detail;
            this.target = target;
        }
    }

    /**
     * Mutable result that the builders overwrite field by field. progress, oldCount and newCount
     * use -1 to mean "not set". rows is filled by the windows builder, capped at three, and by the
     * places builder, capped at eight.
     */
    public static final class Card {
        public final String kind;
        public final String label;
        public String title;
        public String body;
        public String detail;
        public String button;
        public String secondaryButton = "";
        public int progress = -1;
        public Target primary;
        public Target open;
        public Target secondary;
        public Plan plan;
        public HomeReadingData.DailyVerse daily;
        public HomeReadingData.Resume resume;
        public BibleUsageStore.Summary summary;
        public int oldCount = -1;
        public int newCount = -1;
        public List<WorkspaceStore.Workspace> windows = new ArrayList<>();
        public String mostReadBook = "";
        public int dayRange = 30;
        public final List<Row> rows = new ArrayList<>();
        public int done;
        public int total;
        public int current;
        public int streak;
        public String reference;
        public int referenceCount;
        public boolean unavailable;

        /**
         * Defaults make the card usable even when a builder returns early: title and button get
         * generic texts, and both open and primary point to this kind's own section.
         */
        Card(String kind) {
            this.kind = kind;
            label = BibleWidgetData.label(kind);
            title = AppText.get(R.string.ui_un_moment_pour_la_parole_1fdf498);
            body = "";
            detail = "";
            button = AppText.get(R.string.ui_ouvrir_bible_38a1778);
            open = new Target("section", kind);
            primary = open;
        }
    }

    /**
     * Dispatches on kind to one builder. An unknown kind throws an IOException that the catch
     * below handles, so the caller gets an unavailable card instead of an exception.
     */
    public static Card load(BibleServices services, String kind, String selectedPlanKey) {
        Card card = new Card(kind);
        try {
            switch (kind) {
                case DAILY:
                    daily(services, card);
                    break;
                case RESUME:
                    resume(services, card);
                    break;
                case PLAN:
                    plan(services, card, selectedPlanKey);
                    break;
                case WINDOWS:
                    windows(services, card);
                    break;
                case STATS:
                    stats(services, card);
                    break;
                case PLACES:
                    places(services, card);
                    break;
                default:
                    throw new IOException("Widget inconnu");
            }
        } catch (IOException | RuntimeException e) {
            Log.w("BibleWidgets", AppText.get(R.string.ui_widget_data_unavailable_5f9a956) + kind, e);
            card.unavailable = true;
            card.title = AppText.get(R.string.ui_vos_donnees_sont_momentanement_indisponibles_ade2d4c);
            card.body = AppText.get(R.string.ui_touchez_actualiser_pour_reessayer_641964e);
            card.detail = AppText.get(R.string.ui_vos_lectures_restent_conservees_dans_bible_5bb5fbe);
            card.button = AppText.get(R.string.ui_ouvrir_bible_38a1778);
            card.rows.clear();
            card.progress = -1;
            card.daily = null;
            card.oldCount = -1;
            card.newCount = -1;
            card.secondary = null;
            card.open = new Target("section", kind);
            card.primary = card.open;
        }
        return card;
    }

    /**
     * With no daily verse, the card asks the user to pick a Bible and taps open the modules
     * screen. Otherwise the verse text becomes the title, the body is "reference · abbreviation",
     * and the detail is today's date in the display locale, for example "5 March" in English.
     */
    private static void daily(BibleServices services, Card card) throws IOException {
        HomeReadingData.DailyVerse verse = HomeReadingData.loadDailyVerse(services);
        if (verse == null) {
            card.title = AppText.get(R.string.ui_un_moment_pour_la_parole_1fdf498);
            card.body = AppText.get(R.string.ui_installez_une_bible_pour_afficher_le_verset_du_jour_d68646a);
            card.primary = new Target("modules", "");
            card.button = AppText.get(R.string.ui_choisir_une_bible_548227c);
            return;
        }
        card.title = verse.text;
        card.body = verse.reference + " · " + verse.abbreviation;
        card.detail = LocalDate.now().format(DateTimeFormatter.ofPattern(
                "d MMMM", AppLanguage.displayLocale()));
        card.daily = verse;
        card.primary = passage(verse.moduleId, verse.ref);
        card.open = card.primary;
        card.button = AppText.get(R.string.ui_lire_8af9af7);
    }

    /**
     * Falls back to a start-reading prompt that opens the modules screen when no module was
     * recorded or the recorded one is flagged missing. The body text tells those two cases apart.
     */
    private static void resume(BibleServices services, Card card) throws IOException {
        HomeReadingData.Resume resume = HomeReadingData.loadResume(services);
        card.resume = resume;
        if (resume.moduleId == null || resume.missing) {
            card.title = AppText.get(R.string.ui_commencer_une_lecture_1b571d4);
            card.body = AppText.get(resume.missing
                    ? R.string.ui_la_traduction_precedente_nest_plus_active_6ee1875
                    : R.string.ui_votre_derniere_lecture_apparaitra_ici_dfb63c1);
            card.primary = new Target("modules", "");
            card.button = AppText.get(R.string.ui_choisir_une_bible_548227c);
            return;
        }
        // The book title is preferred; the Bible's abbreviation stands in when no title was
        // resolved.
        card.title = resume.bookTitle == null ? resume.abbreviation : resume.bookTitle;
        card.body = resume.position == null
                ? AppText.get(R.string.ui_aucune_position_enregistree_928a491)
                : services.referenceLabel(resume.moduleId, resume.position)
                        + " · " + resume.abbreviation;
        card.detail = AppText.get(R.string.ui_retrouvez_votre_passage_et_continuez_a_votre_rythme_6e593ce);
        card.progress = resume.progressPercent;
        // The primary target ends up as a plain bible target when there is no position. With a
        // position, it ends up as a resume target that carries the module and the reference.
        card.primary = resume.position == null
                ? new Target("bible", "") : passage(resume.moduleId, resume.position);
        if (resume.position != null) {
            card.primary = new Target("resume", "");
            card.primary.moduleId = resume.moduleId;
            card.primary.ref = resume.position;
        }
        card.open = card.primary;
        card.button = AppText.get(R.string.ui_continuer_129ffff);
    }

    /**
     * A non-empty selectedPlanKey is matched case-insensitively against the merged plans. If that
     * key is no longer among them, the card sends the user to configure the widget. Without a key,
     * the first plan is used; it is the most recently updated one because plans() sorts that way.
     */
    private static void plan(BibleServices services, Card card, String selectedPlanKey) throws IOException {
        List<Plan> plans = plans(services);
        Plan plan = null;
        if (selectedPlanKey != null && !selectedPlanKey.isEmpty()) {
            for (Plan candidate : plans) {
                if (candidate.key.equalsIgnoreCase(selectedPlanKey)) {
                    plan = candidate;
                    break;
                }
            }
            if (plan == null) {
                card.title = AppText.get(R.string.ui_choisissez_un_autre_plan_69dafca);
                card.body = AppText.get(R.string.ui_le_plan_de_ce_widget_nest_plus_suivi_e9b0f0f);
                card.button = AppText.get(R.string.ui_choisir_un_plan_acd43dd);
                card.primary = new Target("configure", "");
                return;
            }
        } else if (!plans.isEmpty()) {
            plan = plans.get(0);
        }
        // No plans at all: the card keeps its default section target and only changes its texts.
        if (plan == null) {
            card.title = AppText.get(R.string.ui_un_plan_pour_votre_lecture_4cc3580);
            card.body = AppText.get(R.string.ui_suivez_un_plan_dans_bible_pour_retrouver_votre_parcours_ic_3f2241e);
            card.button = AppText.get(R.string.ui_choisir_un_plan_acd43dd);
            return;
        }
        card.plan = plan;
        card.title = plan.title;
        card.open = new Target("plan", plan.key);
        card.primary = new Target("plan_continue", plan.key);
        card.button = AppText.get(R.string.ui_continuer_129ffff);
        // The plan is tracked but its module is not installed or failed to load, so there are no
        // readings to count. Both taps open the plan.
        if (plan.definition == null) {
            card.body = AppText.get(R.string.ui_le_module_de_ce_plan_doit_etre_installe_f0463a3);
            card.detail = AppText.get(R.string.ui_ouvrez_le_plan_pour_retrouver_ses_lectures_d4d50ad);
            card.button = AppText.get(R.string.ui_ouvrir_le_plan_7049415);
            card.primary = card.open;
            return;
        }
        JSONArray completed = plan.progress.optJSONArray("completedItemIds");
        int done = 0;
        // Counts the finished days from 1 to maxDay, each checked by
        // ReadingPlanProgress.isDayComplete. For example, a 30-day plan with 12 complete days
        // gives done = 12 and total = 30. completed may be null when the progress has no
        // completedItemIds array.
        for (int day = 1; day <= plan.definition.maxDay; day++) {
            if (ReadingPlanProgress.isDayComplete(plan.definition, completed, day)) {
                done++;
            }
        }
        card.done = done;
        card.total = plan.definition.maxDay;
        card.progress = ReadingPlanProgress.percentage(done, plan.definition.maxDay);
        // next() normalizes the progress again and returns the first unfinished reading. That
        // reading drives both the reference field and the "day N · label" detail line.
        ReadingPlanRepository.Reading next = plan.next();
        card.body = done + AppText.get(R.string.ui_jours_termines_sur_ae3ea47) + plan.definition.maxDay
            + " · " + card.progress + " %";
        card.current = ReadingPlanProgress.currentDay(plan.definition, plan.progress, LocalDate.now());
        card.reference = next == null ? null
            : readingLabel(services, plan.definition, next);
        card.detail = next == null ? AppText.get(R.string.ui_votre_parcours_est_termine_43b3b39)
                : AppText.get(R.string.ui_jour_3c52b10) + next.day + " · "
                        + readingLabel(services, plan.definition, next);
        // A streak above zero adds a second detail line. The plural suffix is added unless the
        // streak is exactly 1, so a streak of 3 gets "s".
        int streak = ReadingPlanProgress.streak(plan.definition, plan.progress, LocalDate.now());
        card.streak = streak;
        if (streak > 0) {
            card.detail += "\n" + streak + AppText.get(R.string.ui_jour_f005a46)
                    + (streak == 1 ? "" : "s") + AppText.get(R.string.ui_daffilee_4abdfa1);
        }
        // Once every reading is done, the primary button opens the plan overview instead of
        // continuing it.
        if (next == null) {
            card.primary = card.open;
            card.button = AppText.get(R.string.ui_voir_mon_parcours_1707739);
        }
    }

    /**
     * Scans profile items whose kind is SELECTED_READING_PLAN or READING_PLAN_PROGRESS. Keys are
     * lowercased with Locale.ROOT so that "ABC" and "abc" merge into one Plan, which keeps the
     * casing seen first. updatedAt keeps the largest value across a plan's items. progress is the
     * newest progress payload, and a later item wins a tie because the check uses >=.
     */
    public static List<Plan> plans(BibleServices services) throws IOException {
        Map<String, Plan> map = new HashMap<>();
        List<ModuleDescriptor> modules = services.catalog().list();
        for (JSONObject item : services.myBibleProfile().items(null)) {
            String kind = item.optString("kind", "");
            if (!"SELECTED_READING_PLAN".equals(kind) && !"READING_PLAN_PROGRESS".equals(kind)) continue;
            JSONObject payload = item.optJSONObject("payload");
            if (payload == null) continue;
            String key = payload.optString("moduleAbbreviation", "").trim();
            if (key.isEmpty()) continue;
            Plan plan = map.get(key.toLowerCase(Locale.ROOT));
            if (plan == null) {
                plan = new Plan(key);
                map.put(key.toLowerCase(Locale.ROOT), plan);
            }
            long updated = item.optLong("updatedAt", 0L);
            plan.updatedAt = Math.max(plan.updatedAt, updated);
            if ("READING_PLAN_PROGRESS".equals(kind) && updated >= plan.progressUpdatedAt) {
                plan.progress = payload;
                plan.progressUpdatedAt = updated;
            }
            // Any item that has a non-blank planTitle sets the title, so the last such item in
            // profile order wins until a loaded definition replaces it.
            String title = payload.optString("planTitle", "").trim();
            if (!title.isEmpty()) plan.title = title;
        }
        // Each plan is matched to the first active reading-plan module whose abbreviation equals
        // the key, ignoring case. A failed load is logged and leaves definition null. The loop
        // stops after that first match whether or not the load worked.
        for (Plan plan : map.values()) {
            for (ModuleDescriptor module : modules) {
                if (!module.isActive() || module.getType() != ModuleType.READING_PLAN
                        || !module.getAbbreviation().equalsIgnoreCase(plan.key)) continue;
                try {
                    plan.definition = new ReadingPlanRepository(services.catalog(), services.files())
                            .load(module.getId());
                    ReadingPlanProgress.normalize(plan.definition, plan.progress);
                    plan.title = plan.definition.title;
                } catch (IOException e) {
                    Log.w("BibleWidgets", AppText.get(R.string.ui_plan_unavailable_c643bea), e);
                }
                break;
            }
        }
        // Sorts the newest updatedAt first, then by key ignoring case. For example, plans updated
        // at 200 and 100 come in that order, and two plans updated at the same time come as
        // "alpha" before "Beta".
        List<Plan> plans = new ArrayList<>(map.values());
        plans.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt) != 0
            ? Long.compare(b.updatedAt, a.updatedAt)
            : a.key.compareToIgnoreCase(b.key));
        return plans;
    }

    /**
     * Finds a Bible for the plan's numbering, falling back to the first active Bible in the
     * catalog. The book name comes from that Bible's book list, or a generic label plus the book
     * number when no Bible or no match exists. Book 43, chapter 3, verse 16 gives "<name> 3:16"; a
     * startVerse of 0 drops the verse and gives "<name> 3".
     */
    private static String readingLabel(
        BibleServices services,
        ReadingPlanRepository.Definition definition,
        ReadingPlanRepository.Reading reading
    ) throws IOException {
        String bibleId = services.findBible(definition.numbering);
        if (bibleId == null) {
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.BIBLE) {
                    bibleId = module.getId();
                    break;
                }
            }
        }
        String book = AppText.get(R.string.ui_livre_f3cec49) + reading.bookNumber;
        if (bibleId != null) {
            for (Book descriptor : services.modules().books(bibleId)) {
                if (descriptor.getBookNumber() == reading.bookNumber) {
                    book = descriptor.getLongName();
                    break;
                }
            }
        }
        return book + " " + reading.startChapter + (reading.startVerse > 0 ? ":" + reading.startVerse : "");
    }

    /**
     * Default 30-day range, used by the windows card.
     */
    private static BibleUsageStore.Summary summary(BibleServices services) throws IOException {
        return summary(services, 30);
    }

    /**
     * The range includes today, so it starts days - 1 back: 30 days runs from today minus 29 to
     * today. Usage is limited to the ids of the current workspaces.
     */
    private static BibleUsageStore.Summary summary(BibleServices services, int days) throws IOException {
        Set<String> profileIds = new HashSet<>();
        for (WorkspaceStore.Workspace workspace : services.workspaces().workspaces()) {
            profileIds.add(workspace.id);
        }
        return services.usage().summary(LocalDate.now().minusDays(days - 1L), LocalDate.now(), profileIds);
    }

    /**
     * Windows are ordered by their open counts from the usage summary; a window with no usage
     * entry counts as 0. List.sort is stable, so windows with equal counts keep the order returned
     * by workspaces().
     */
    private static void windows(BibleServices services, Card card) throws IOException {
        ArrayList<WorkspaceStore.Workspace> windows = new ArrayList<>(services.workspaces().workspaces());
        Map<String, Integer> opens = new HashMap<>();
        card.summary = summary(services);
        card.windows = windows;
        for (BibleUsageStore.WindowUsage usage : card.summary.windows) {
            opens.put(usage.workspaceId, usage.openCount);
        }
        // Most frequently opened windows first.
        windows.sort((a, b) -> Integer.compare(opens.getOrDefault(b.id, 0), opens.getOrDefault(a.id, 0)));
        card.title = AppText.get(R.string.ui_vos_espaces_de_lecture_8616c2b);
        card.body = windows.isEmpty()
                ? AppText.get(R.string.ui_creez_une_fenetre_pour_garder_vos_lectures_2c434df)
                : windows.size() + AppText.get(R.string.ui_fenetre_d8a1955)
                        + (windows.size() == 1 ? "" : "s")
                        + AppText.get(R.string.ui_a_retrouver_b4378c0);
        card.primary = new Target("windows", "");
        card.button = AppText.get(R.string.ui_toutes_les_fenetres_3de795b);
        card.secondary = new Target("new_window", "");
        card.secondaryButton = AppText.get(R.string.ui_nouvelle_96fc1c5);
        // At most three rows are built. Each detail starts as the tab count, with a plural suffix
        // unless there is exactly one tab.
        for (WorkspaceStore.Workspace workspace : windows) {
            if (card.rows.size() == 3) break;
            WorkspaceStore.Tab tab = workspace.findTab(workspace.activeTabId);
            String detail = workspace.tabs.size() + AppText.get(R.string.ui_onglet_ae78343)
                    + (workspace.tabs.size() == 1 ? "" : "s");
            ReaderState state = tab == null ? null : tab.state;
            // When the active tab has a reader state with a module and a book, the detail becomes
            // "abbreviation · reference". Chapter and verse are raised to at least 1. Any failure
            // here keeps the tab-count detail.
            if (state != null && state.getModuleId() != null && state.getBookNumber() > 0) {
                try {
                    ModuleDescriptor module = services.catalog().get(state.getModuleId());
                    VerseRef ref = new VerseRef(state.getNumbering(), state.getBookNumber(),
                            Math.max(1, state.getChapter()), Math.max(1, state.getVerse()));
                    detail = (module == null ? "" : module.getAbbreviation() + " · ")
                            + services.referenceLabel(state.getModuleId(), ref);
                } catch (IOException | RuntimeException ignored) {}
            }
            card.rows.add(new Row(workspace.name, detail, new Target("window", workspace.id)));
        }
    }

    /**
     * The day range comes from the stats card's saved preference and is passed to summary(). The
     * title shows chapters per active day, with the plural suffix only when the average is 2 or
     * more, so 1.5 stays singular.
     */
    private static void stats(BibleServices services, Card card) throws IOException {
        card.dayRange = HomeReadingStatsCard.preferredDayRange(services.context());
        BibleUsageStore.Summary summary = summary(services, card.dayRange);
        card.summary = summary;
        card.title = summary.activeDays == 0 ? AppText.get(R.string.ui_votre_lecture_commence_ici_2cda6d7)
            : String.format(AppLanguage.displayLocale(),
                AppText.get(R.string.ui_1f_chapitre_s_jour_6f9a5bb),
                summary.chaptersPerActiveDay, summary.chaptersPerActiveDay >= 2 ? "s" : "");
        card.body = summary.activeDays == 0
                ? AppText.get(R.string.ui_lisez_dans_bible_pour_retrouver_vos_statistiques_b94e2f9)
                : summary.totalChapters + AppText.get(R.string.ui_chapitres_f049311)
                        + summary.activeDays + AppText.get(R.string.ui_jours_actifs_7ade706);
        card.detail = AppText.get(R.string.ui_sur_les_ea5477a)
                + card.dayRange
                + AppText.get(R.string.ui_derniers_jours_002e254);
        card.button = AppText.get(R.string.ui_voir_mes_statistiques_781b749);
        card.oldCount = summary.oldTestamentCount;
        card.newCount = summary.newTestamentCount;
        // The most-read book and the best day are appended only when a most-read book number is
        // present. Note that the best-day line is nested inside that check.
        if (summary.mostReadBookNumber > 0) {
            card.mostReadBook = optionalBookName(services, summary.mostReadBookNumber);
            if (!card.mostReadBook.isEmpty()) {
                card.detail += AppText.get(R.string.ui_livre_le_plus_lu_26ab551) + card.mostReadBook;
            }
            if (summary.bestDay != null) {
                card.detail += AppText.get(R.string.ui_meilleure_journee_09d16be)
                        + summary.bestDayChapterCount + AppText.get(R.string.ui_chapitres_4a8861b);
            }
        }
    }

    /**
     * Returns the first non-blank long name for the book number found among active Bibles, in
     * catalog order. A failure in one module is logged and that module is skipped; a failure
     * listing the catalog yields "". It never lets an IOException or RuntimeException escape.
     */
    private static String optionalBookName(BibleServices services, int bookNumber) {
        try {
            for (ModuleDescriptor module : services.catalog().list()) {
                if (!module.isActive() || module.getType() != ModuleType.BIBLE) continue;
                try {
                    for (Book book : services.modules().books(module.getId())) {
                        if (book.getBookNumber() == bookNumber && !book.getLongName().trim().isEmpty()) {
                            return book.getLongName();
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    Log.w("BibleWidgets", "Skipping book labels from " + module.getId(), e);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w("BibleWidgets", "Book labels unavailable", e);
        }
        return "";
    }

    /**
     * Builds a "passage" target carrying the module and verse reference.
     */
    public static Target passage(String moduleId, VerseRef ref) {
        Target target = new Target("passage", "");
        target.moduleId = moduleId;
        target.ref = ref;
        return target;
    }

    /**
     * Every READING_PLACE item that has a payload is counted, but only the first eight become
     * rows; the continue keeps counting past that cap. The module is the active Bible whose
     * abbreviation matches the payload, else whatever findBible returns for its numbering.
     */
    private static void places(BibleServices services, Card card) throws IOException {
        int count = 0;
        for (JSONObject item : services.myBibleProfile().items(null)) {
            if (!"READING_PLACE".equals(item.optString("kind"))) continue;
            JSONObject payload = item.optJSONObject("payload");
            if (payload == null) continue;
            count++;
            if (card.rows.size() == 8) continue;
            int book = payload.optInt("bookNumber", 0);
            Numbering numbering = payload.optBoolean("russianNumbering", false)
                ? Numbering.RUSSIAN : Numbering.STANDARD;
            String abbreviation = payload.optString("moduleAbbreviation", "");
            String moduleId = null;
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.BIBLE
                        && module.getAbbreviation().equalsIgnoreCase(abbreviation)) {
                    moduleId = module.getId();
                    break;
                }
            }
            if (moduleId == null) moduleId = services.findBible(numbering);
            String detail = AppText.get(R.string.ui_selection_de_livres_conservee_2b836f9);
            Target target = new Target("section", PLACES);
            // A verse target is built only when there is a positive book, a resolved module, and
            // hasReference is not false. Chapter and verse are raised to at least 1. If
            // referenceLabel fails, the row keeps a fallback detail and the section target.
            if (book > 0 && moduleId != null && payload.optBoolean("hasReference", true)) {
                VerseRef ref = new VerseRef(numbering, book,
                    Math.max(1, payload.optInt("chapter", 1)),
                    Math.max(1, payload.optInt("verse", 1)));
                try {
                    detail = services.referenceLabel(moduleId, ref);
                    target = passage(moduleId, ref);
                } catch (IOException e) {
                    detail = AppText.get(R.string.ui_reference_a_associer_dans_bible_aa68509);
                }
            }
            card.rows.add(new Row(payload.optString("name",
                AppText.get(R.string.ui_emplacement_de_lecture_41cceb1)), detail, target));
        }
        // The count drives the title, the body and the primary target. With zero places the tap
        // opens the account screen. For other counts both plural suffixes follow the count, so 1
        // stays singular and 2 gets both "s".
        card.referenceCount = count;
        card.title = AppText.get(count == 0 ? R.string.ui_vos_reperes_de_lecture_dc24546
                : R.string.ui_retrouvez_vos_passages_23ccca5);
        card.body = count == 0
                ? AppText.get(R.string.ui_vos_references_nommees_apparaitront_ici_apres_leur_import_22dfc2d)
                : count + AppText.get(R.string.ui_repere_01c099f) + (count == 1 ? "" : "s")
                        + AppText.get(R.string.ui_enregistre_1cbb291) + (count == 1 ? "" : "s");
        card.primary = count == 0 ? new Target("account", "") : new Target("section", PLACES);
        card.button = AppText.get(count == 0
                ? R.string.ui_ouvrir_mon_compte_828c541
                : R.string.ui_tous_mes_reperes_84b1fbe);
    }

    /**
     * Display label for a card kind, also used by the Card constructor. Unknown kinds get "Bible".
     */
    public static String label(String kind) {
        switch (kind) {
            case PLAN: return AppText.get(R.string.ui_plan_de_lecture_79ba054);
            case DAILY: return AppText.get(R.string.ui_verset_du_jour_41d952f);
            case RESUME: return AppText.get(R.string.ui_reprendre_ma_lecture_f6bee60);
            case WINDOWS: return AppText.get(R.string.ui_fenetres_bible_d0e9ea9);
            case STATS: return AppText.get(R.string.ui_mes_statistiques_24e3c85);
            case PLACES: return AppText.get(R.string.ui_reperes_importes_b31eef5);
            default: return "Bible";
        }
    }
}
