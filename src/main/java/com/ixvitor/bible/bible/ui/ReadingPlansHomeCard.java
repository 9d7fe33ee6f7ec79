/*
 * Builds the reading-plan screens: a compact card for the home screen (create), a full plan page
 * with a day calendar (createPlanPage) and a reminder settings page (createReminderPage). All
 * three share one content column that render() rebuilds from scratch from the fields, whichever
 * surface is active. reload() loads a Snapshot on a background thread through services.execute,
 * merging the profile's plan records with the installed modules, then stores it in plans and
 * renders again. User actions such as ticking a reading or saving a reminder write the progress
 * payload through services.myBibleProfile() and then call reload(). Missing plan modules are
 * looked up in the MyBible catalogue, queued as downloads through WorkManager and polled until
 * installed, with downloadAttempts, planErrors and planActivity feeding the status text.
 */
package com.ixvitor.bible.bible.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.MyBibleCatalogEntry;
import com.ixvitor.bible.bible.data.ReadingPlanRepository;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.plan.ReadingPlanProgress;
import com.ixvitor.bible.bible.plan.ReadingPlanReminderScheduler;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one plan screen: the loaded plans, download bookkeeping and reminder edits.
 * The single content view can have only one parent, so each instance should serve just one of
 * create, createPlanPage or createReminderPage.
 */
final class ReadingPlansHomeCard {
  /**
   * Values for surface; render() picks the home card, the plan page or the reminder page from it.
   */
  private static final int HOME = 0;
  private static final int DETAILS = 1;
  private static final int REMINDER = 2;

  private final BibleActivity activity;
  private final BibleServices services;
  /**
   * Token passed to activity.isCurrent; every asynchronous callback checks it first and drops its
   * result once the activity has moved on to a newer generation.
   */
  private final long generation;
  private final LinearLayout card;
  private final LinearLayout content;
  /**
   * Lower-cased abbreviations with a catalogue lookup or download in flight. resolveAndDownload
   * uses add() as a guard against starting the same download twice, and every failure path removes
   * the key so a retry can start again.
   */
  private final Set<String> downloadAttempts = new HashSet<>();
  /**
   * WorkManager ids already being observed, so observeDownload attaches only one observer per
   * download.
   */
  private final Set<UUID> observedDownloads = new HashSet<>();
  /**
   * Last error text per lower-cased abbreviation. Shown in place of the plan's status, and a
   * non-empty map makes the empty home card's action browse the catalogue instead of the installed
   * list.
   */
  private final Map<String, String> planErrors = new HashMap<>();
  /**
   * Latest progress text per lower-cased abbreviation, shown by renderPlan while that plan's
   * download is in flight.
   */
  private final Map<String, String> planActivity = new HashMap<>();
  /**
   * Sorted newest progress first by loadSnapshot, so plans.get(0) is the plan shown on the home
   * card and the default for requestedPlan().
   */
  @NonNull private List<PlanState> plans = Collections.emptyList();
  @NonNull private List<ModuleDescriptor> installedPlans = Collections.emptyList();
  /**
   * True while a snapshot load is running. reload() returns at once when it is set, so only one
   * load runs at a time.
   */
  private boolean loading;
  private String loadingMessage;
  private String errorMessage;
  private int surface = HOME;
  private String requestedAbbreviation;
  /**
   * Calendar day shown in the reading panel of the plan page. Zero means not chosen yet;
   * renderPlanPage then sets it to the current day and keeps it across re-renders.
   */
  private int selectedDay;
  private FrameLayout dayReadingHost;
  /**
   * Set once the reminder fields below have been copied from the saved payload, so re-renders
   * after a reload keep the user's unsaved edits. createReminderPage clears it.
   */
  private boolean reminderValuesLoaded;
  /**
   * One bit per weekday in the order of the reminder page's labels: bit 0 is the first day
   * (Monday) and bit 6 the last (Sunday). 0x7f sets all seven bits, meaning every day.
   */
  private int reminderDaysMask = 0x7f;
  /**
   * Reminder time as "HH:mm" in 24-hour form, as written by pickPageReminderTime.
   */
  private String reminderTime = "20:30";
  private String reminderMessage = AppText.get(R.string.ui_un_petit_moment_pour_votre_lecture_et_pour_avancer_avec_di_a8ecde7);
  private boolean reminderEnabled = true;
  private EditText reminderMessageEditor;
  private TextView reminderDaysSummary;
  /**
   * Calendar tiles by day number, rebuilt by renderPlanPage so updateDayPresentation can restyle
   * them without a full render.
   */
  private final Map<Integer, TextView> dayTiles = new HashMap<>();
  /**
   * Reminder day buttons by bit index (0 to 6), read by updateReminderDays to restyle them after
   * each toggle.
   */
  private final Map<Integer, TextView> reminderDayButtons = new HashMap<>();

  /**
   * Strips the card's padding, background and elevation so only the views added to content give it
   * a look. content is created here but not attached; the create methods decide where it goes.
   */
  ReadingPlansHomeCard(BibleActivity activity, BibleServices services, long generation) {
    this.activity = activity;
    this.services = services;
    this.generation = generation;
    card = BibleUi.card(activity, 0xFFE4DDFF);
    card.setPadding(0, 0, 0, 0);
    card.setBackgroundColor(Color.TRANSPARENT);
    card.setElevation(0f);
    content = BibleUi.column(activity);
  }

  /**
   * Home-screen entry point. The first render() runs with loading still false and plans empty, so
   * it draws the empty card. reload() then sets loading and renders again with the loading text
   * until the snapshot arrives.
   */
  View create() {
    surface = HOME;
    card.addView(content);
    render();
    reload();
    return card;
  }

  /**
   * Plan detail page for one abbreviation; requestedPlan() matches it case-insensitively once the
   * snapshot has loaded.
   */
  View createPlanPage(@NonNull String abbreviation) {
    surface = DETAILS;
    requestedAbbreviation = abbreviation;
    return createPage(
        AppText.get(R.string.ui_plan_de_lecture_79ba054),
        "more",
        AppText.get(R.string.ui_options_du_plan_b9a7bd1),
        this::showPlanOptions);
  }

  /**
   * Reminder page for one abbreviation. Clearing reminderValuesLoaded makes the next render copy
   * the reminder fields from that plan's saved payload.
   */
  View createReminderPage(@NonNull String abbreviation) {
    surface = REMINDER;
    requestedAbbreviation = abbreviation;
    reminderValuesLoaded = false;
    return createPage(
        AppText.get(R.string.ui_rappel_de_lecture_176e2aa),
        "more",
        AppText.get(R.string.ui_options_du_rappel_3d9f41d),
        this::showReminderOptions);
  }

  /**
   * Shared frame for the detail and reminder pages: a header with a back action and an options
   * menu, then content in a scroll view filling the rest. It renders at once and starts a load,
   * like create().
   */
  private View createPage(
      @NonNull String title,
      @NonNull String action,
      @NonNull String menuDescription,
      @NonNull Runnable menuAction) {
    LinearLayout page = BibleUi.column(activity);
    page.setBackground(BibleUi.pageBackground(activity));
    page.addView(BibleUi.pageHeader(
        activity,
        title,
        AppText.get(R.string.ui_retour_e5befb1),
        activity::navigateBack,
        action,
        menuDescription,
        menuAction));
    // The page pads content itself; the home card leaves it unpadded.
    content.setPadding(
        BibleUi.dp(activity, 18),
        BibleUi.dp(activity, 8),
        BibleUi.dp(activity, 18),
        BibleUi.dp(activity, 18));
    page.addView(BibleUi.scroll(activity, content), new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    render();
    reload();
    return page;
  }

  /**
   * Starts a background snapshot load unless one is running or the activity generation is stale.
   * The loading text is drawn only when nothing has loaded yet, so a refresh keeps the current
   * plans on screen.
   */
  private void reload() {
    if (loading || !activity.isCurrent(generation)) return;
    loading = true;
    if (plans.isEmpty()) render();
    services.execute(this::loadSnapshot, snapshot -> {
      if (!activity.isCurrent(generation)) return;
      loading = false;
      plans = snapshot.plans;
      installedPlans = snapshot.installed;
      errorMessage = null;
      // On the home surface, a change to the reading-plan workspaces hands the refresh to the
      // activity and skips this card's own render.
      if (snapshot.workspacesChanged && surface == HOME) {
        activity.refreshHomeAfterPlanReconciliation();
        return;
      }
      render();
      // The detail and reminder pages animate their children in after the new views have been laid
      // out.
      if (surface != HOME) {
        content.post(() -> {
          if (activity.isCurrent(generation)) BibleUi.appearChildren(content);
        });
      }
      // Starts automatic catalogue lookups for followed plans that have no local definition, no
      // installed module and no download suppression. userInitiated is false here, and
      // resolveAndDownload skips any plan whose key is already in downloadAttempts.
      for (PlanState plan : plans) {
        if (plan.definition == null
            && !plan.moduleInstalled
            && !plan.downloadSuppressed) {
          resolveAndDownload(plan.abbreviation, false);
        }
      }
    }, e -> {
      if (!activity.isCurrent(generation)) return;
      loading = false;
      errorMessage = AppText.get(R.string.ui_les_plans_de_lecture_ne_sont_pas_disponibles_pour_le_momen_bd32d24);
      render();
    });
  }

  /**
   * Runs on the background thread. It groups profile records by lower-cased module abbreviation,
   * keeps the newest progress record for each, loads each plan definition and book names, sorts
   * the result and lists the installed plans. Only a JSON write failure is thrown as IOException;
   * a plan whose definition can't be read keeps a null definition with an error text.
   */
  @NonNull
  private Snapshot loadSnapshot() throws IOException {
    List<JSONObject> records = services.myBibleProfile().items(null);
    List<ModuleDescriptor> modules = services.catalog().list();
    Map<String, JSONObject> byModule = new HashMap<>();
    for (JSONObject item : records) {
      // Only the two reading-plan record kinds count; records without a payload or with a blank
      // moduleAbbreviation are skipped.
      String kind = item.optString("kind", "");
      if (!"SELECTED_READING_PLAN".equals(kind)
          && !"READING_PLAN_PROGRESS".equals(kind)) continue;
      JSONObject payload = item.optJSONObject("payload");
      if (payload == null) continue;
      String abbreviation = payload.optString("moduleAbbreviation", "").trim();
      if (abbreviation.isEmpty()) continue;
      String key = abbreviation.toLowerCase(Locale.ROOT);
      JSONObject entry = byModule.get(key);
      // The first record for an abbreviation creates the entry with an empty completedItemIds
      // list. A SELECTED_READING_PLAN record alone still yields a plan with no progress.
      if (entry == null) {
        entry = new JSONObject();
        try {
          entry.put("moduleAbbreviation", abbreviation);
          entry.put("completedItemIds", new JSONArray());
        } catch (JSONException e) {
          throw new IOException(AppText.get(R.string.ui_impossible_de_lire_le_nom_dun_plan_mybible_a82be35), e);
        }
        byModule.put(key, entry);
      }
      // Of several progress records the one with the highest updatedAt wins, and on equal values
      // the later record in the list. The -1 default lets even a record with updatedAt 0 take the
      // empty slot. Example: records updated at 200 then 100 keep 200, in either order.
      if ("READING_PLAN_PROGRESS".equals(kind)) {
        long updatedAt = item.optLong("updatedAt", 0L);
        if (updatedAt >= entry.optLong("progressUpdatedAt", -1L)) {
          try {
            entry.put("progressId", item.optString("id"));
            entry.put("progress", payload);
            entry.put("progressUpdatedAt", updatedAt);
          } catch (JSONException e) {
            throw new IOException(AppText.get(R.string.ui_impossible_de_lire_la_progression_dun_plan_mybible_b4fc995), e);
          }
        }
      }
    }

    ArrayList<PlanState> states = new ArrayList<>();
    for (JSONObject entry : byModule.values()) {
      String abbreviation = entry.optString("moduleAbbreviation");
      JSONObject progress = entry.optJSONObject("progress");
      ModuleDescriptor module = findPlan(modules, abbreviation);
      ReadingPlanRepository.Definition definition = null;
      String error = null;
      if (module != null) {
        try {
          definition = new ReadingPlanRepository(services.catalog(), services.files()).load(module.getId());
        } catch (IOException e) {
          error = AppText.get(R.string.ui_la_definition_locale_de_ce_plan_est_illisible_a5bf2cd);
        }
      }
      // Book names come from a Bible matching the plan's numbering, or else the first active
      // Bible. If none can be read the map stays empty and referenceLabel falls back to numbered
      // labels.
      Map<Integer, String> bookNames = new HashMap<>();
      if (definition != null) {
        try {
          String bibleAbbreviation = findBibleForLabels(definition.numbering, modules);
          if (bibleAbbreviation != null) {
            for (Book book : services.modules().books(bibleAbbreviation)) {
              bookNames.put(book.getBookNumber(), book.getLongName());
            }
          }
        } catch (IOException ignored) {
          // Book numbers remain explicit fallback labels.
        }
      }
      states.add(new PlanState(
          abbreviation,
          entry.optString("progressId", null),
          progress,
          module,
          definition,
          error,
          bookNames,
          entry.optLong("progressUpdatedAt", 0L),
          services.isReadingPlanDownloadSuppressed(abbreviation)));
    }
    // Newest progress first, then abbreviation ignoring case. Plans with no progress record have
    // updatedAt 0 and sort last, so the home card shows the most recently updated plan.
    states.sort((left, right) -> {
      int time = Long.compare(right.updatedAt, left.updatedAt);
      if (time != 0) return time;
      return left.abbreviation.compareToIgnoreCase(right.abbreviation);
    });
    // Called after the plans are built. A true result makes the home surface ask the activity to
    // refresh instead of rendering.
    boolean workspacesChanged = services.reconcileReadingPlanWorkspaces();
    ArrayList<ModuleDescriptor> installed = new ArrayList<>();
    for (ModuleDescriptor module : modules) {
      if (module.isActive() && module.getType() == ModuleType.READING_PLAN) {
        installed.add(module);
      }
    }
    return new Snapshot(states, installed, workspacesChanged);
  }

  /**
   * Rebuilds content from scratch. The checks run in order: the loading text and the error text
   * (only while no plans are loaded), then the reminder page, the detail page, the empty home
   * card, and finally the home card for the first plan.
   */
  private void render() {
    if (content == null) return;
    content.removeAllViews();
    if (loading && plans.isEmpty()) {
      content.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_chargement_de_vos_plans_ab4c2fe)));
      return;
    }
    if (errorMessage != null && plans.isEmpty()) {
      content.addView(BibleUi.subtitle(activity, errorMessage));
      content.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416), this::reload));
      return;
    }
    if (surface == REMINDER) {
      PlanState plan = requestedPlan();
      if (plan == null) {
        content.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_ce_plan_nest_plus_disponible_e822cce)));
        return;
      }
      renderReminderPage(plan);
      return;
    }
    if (surface == DETAILS) {
      PlanState plan = requestedPlan();
      if (plan == null) {
        content.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_aucun_plan_de_lecture_nest_associe_a_cette_page_dd82910)));
        content.addView(BibleUi.button(activity, AppText.get(R.string.ui_choisir_un_plan_acd43dd), this::choosePlan));
        return;
      }
      renderPlanPage(plan);
      return;
    }
    if (plans.isEmpty()) {
      renderEmptyHomeCard();
      return;
    }
    PlanState plan = plans.get(0);
    renderHomeCard(plan);
  }

  /**
   * Home card used when no plan is followed. A running download adds the current loadingMessage,
   * or a general install text when it is null, and every stored plan error is added on its own
   * line.
   */
  private void renderEmptyHomeCard() {
    HomeCardViews.Plan state = new HomeCardViews.Plan();
    state.empty = true;
    state.title = AppText.get(R.string.ui_un_plan_pour_votre_lecture_4cc3580);
    String message = AppText.get(R.string.ui_choisissez_un_parcours_et_retrouvez_votre_prochaine_lectur_27d6469);
    if (!downloadAttempts.isEmpty()) {
      message += "\n" + (loadingMessage == null
          ? AppText.get(R.string.ui_telechargement_et_installation_du_plan_en_arriere_plan_5ebb929)
          : loadingMessage);
    }
    for (String error : planErrors.values()) message += "\n" + error;
    state.missingMessage = message;
    content.addView(HomeCardViews.plan(
        activity,
        state,
        null,
        null,
        new HomeCardViews.Action(
            planErrors.isEmpty() ? this::choosePlan : this::browseCatalog)));
  }

  /**
   * Returns the plan named by requestedAbbreviation, matched ignoring case. With no abbreviation
   * it returns the first plan, and null when plans is empty or nothing matches.
   */
  @Nullable
  private PlanState requestedPlan() {
    if (requestedAbbreviation == null) return plans.isEmpty() ? null : plans.get(0);
    for (PlanState plan : plans) {
      if (plan.abbreviation.equalsIgnoreCase(requestedAbbreviation)) return plan;
    }
    return null;
  }

  /**
   * Ink and muted colours for plan text, chosen by whether the activity's theme is dark.
   */
  private int planInk() {
    return BibleUi.dark(activity) ? 0xFFF0EEFA : 0xFF101032;
  }

  private int planMuted() {
    return BibleUi.dark(activity) ? 0xFFC2BFD0 : 0xFF62698A;
  }

  /**
   * Rounded white panel with equal padding on all sides, full width and a bottom margin, as a row
   * or a column. All sizes are in dp.
   */
  private LinearLayout planCard(boolean row, int paddingDp, int bottomDp) {
    LinearLayout layout = row ? BibleUi.row(activity) : BibleUi.column(activity);
    layout.setPadding(
        BibleUi.dp(activity, paddingDp),
        BibleUi.dp(activity, paddingDp),
        BibleUi.dp(activity, paddingDp),
        BibleUi.dp(activity, paddingDp));
    layout.setBackground(BibleUi.rounded(activity, 0xFFFDFDFF, 24));
    layout.setClipToOutline(true);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = BibleUi.dp(activity, bottomDp);
    layout.setLayoutParams(params);
    return layout;
  }

  private TextView planText(
      @NonNull String value, float sizeSp, boolean serif, int weight, boolean muted) {
    TextView label = BibleUi.text(activity, value, sizeSp, muted ? planMuted() : planInk());
    label.setTypeface(serif ? BibleUi.serif(activity, weight) : BibleUi.sans(activity, weight));
    label.setIncludeFontPadding(false);
    label.setLineSpacing(BibleUi.dp(activity, serif ? 2 : 3), 1f);
    return label;
  }

  /**
   * Artwork tile of the given ReadingPlanArtworkView type; type 3 gets a different backdrop colour
   * from the others.
   */
  private View planArt(int type, int widthDp, int heightDp, int radiusDp) {
    FrameLayout art = new FrameLayout(activity);
    art.setBackground(BibleUi.rounded(
        activity, type == 3 ? 0xFFE4DDFF : 0xFFCCF3F2, radiusDp));
    art.setClipToOutline(true);
    art.addView(new ReadingPlanArtworkView(activity, type), new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    art.setLayoutParams(new LinearLayout.LayoutParams(
        BibleUi.dp(activity, widthDp), BibleUi.dp(activity, heightDp)));
    return art;
  }

  /**
   * Pill button with a diagonal gradient over a ripple: accent colours when accent is true, dark
   * ones otherwise. Minimum height is 48dp.
   */
  private Button planButton(
      @NonNull String text, @NonNull Runnable action, boolean accent) {
    Button button = BibleUi.button(activity, text, action);
    button.setIncludeFontPadding(false);
    button.setTextSize(15f);
    button.setTypeface(BibleUi.sans(activity, 500));
    button.setElevation(0f);
    button.setMinHeight(BibleUi.dp(activity, 48));
    button.setMinimumHeight(BibleUi.dp(activity, 48));
    button.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 12), 0);
    GradientDrawable gradient = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        accent
            ? new int[] {0xFFA28AFF, BibleUi.accentStrong(activity)}
            : new int[] {0xFF1D1D21, 0xFF050505});
    gradient.setCornerRadius(BibleUi.dp(activity, 28));
    button.setBackground(BibleUi.ripple(activity, gradient, 0x33FFFFFF));
    button.setTextColor(0xFFFFFFFF);
    return button;
  }

  /**
   * Home card for a followed plan. Without a definition it shows a status chosen in order:
   * unreadable installed module, then uninstalled on this device, then the stored error or the
   * catalogue-search text. With a definition it fills days done, total, current day, streak and
   * the next unread reading.
   */
  private void renderHomeCard(@NonNull PlanState plan) {
    HomeCardViews.Plan state = new HomeCardViews.Plan();
    state.title = plan.definition == null ? plan.abbreviation : plan.definition.title;
    ReadingPlanRepository.Reading next = null;
    if (plan.definition == null) {
      state.missingMessage = plan.moduleInstalled
          ? AppText.get(R.string.ui_la_definition_de_ce_plan_est_illisible_33853bf)
          : plan.downloadSuppressed
              ? AppText.get(R.string.ui_ce_plan_a_ete_desinstalle_sur_cet_appareil_touchez_pour_le_1111906)
              : planErrors.getOrDefault(plan.key(), AppText.get(R.string.ui_recherche_du_plan_dans_le_catalogue_mybible_975df8f));
    } else {
      JSONObject progress = ensureProgressPayload(plan);
      state.done = completedDays(plan, progress);
      // total is at least 1 so the card's ratio never divides by zero, and current is capped at
      // total. Example: a 30-day plan whose computed current day is 34 shows day 30 of 30.
      state.total = Math.max(1, plan.definition.maxDay);
      state.current = Math.min(currentDay(plan, progress), state.total);
      state.streak = planStreak(plan, progress);
      next = nextReading(plan, progress, state.current);
      if (next != null) state.reference = referenceLabel(plan, next);
    }
    ReadingPlanRepository.Reading finalNext = next;
    // The first action opens the details. The second opens the next unread reading, or the details
    // when every reading from the current day on is done. The download action exists only while
    // the plan module is not installed, and it counts as user-initiated.
    content.addView(HomeCardViews.plan(
        activity,
        state,
        new HomeCardViews.Action(() -> activity.openReadingPlanDetails(plan.abbreviation)),
        finalNext == null
            ? new HomeCardViews.Action(() -> activity.openReadingPlanDetails(plan.abbreviation))
            : new HomeCardViews.Action(() -> openReading(plan, finalNext)),
        plan.moduleInstalled
            ? null
            : new HomeCardViews.Action(() -> resolveAndDownload(plan.abbreviation, true))));
  }

  /**
   * The fill ratio is done over total, with total raised to at least 1: 12 of 30 gives 0.4.
   */
  private View makeProgressBar(int done, int total, int heightDp) {
    return new PlanProgressBar(activity, done / (float) Math.max(1, total));
  }

  /**
   * Counts the days from 1 to maxDay that ReadingPlanProgress reports as complete for the stored
   * item ids.
   */
  private int completedDays(@NonNull PlanState plan, @NonNull JSONObject progress) {
    JSONArray ids = progress.optJSONArray("completedItemIds");
    int days = 0;
    for (int day = 1; day <= plan.definition.maxDay; day++) {
      if (ReadingPlanProgress.isDayComplete(plan.definition, ids, day)) days++;
    }
    return days;
  }

  private int planStreak(@NonNull PlanState plan, @NonNull JSONObject progress) {
    return ReadingPlanProgress.streak(plan.definition, progress, LocalDate.now());
  }

  /**
   * Scans from startDay (raised to 1) up to maxDay and returns the first reading whose progressId
   * is not in completedItemIds. Returns null when every reading from there on is done, which
   * includes a startDay past maxDay.
   */
  @Nullable
  private ReadingPlanRepository.Reading nextReading(
      @NonNull PlanState plan, @NonNull JSONObject progress, int startDay) {
    for (int day = Math.max(1, startDay); day <= plan.definition.maxDay; day++) {
      for (ReadingPlanRepository.Reading reading : plan.definition.readingsForDay(day)) {
        if (!isComplete(progress, reading.progressId())) return reading;
      }
    }
    return null;
  }

  /**
   * Full plan page: hero, progress card, a seven-column day calendar with the selected day's
   * readings, the reminder row and the catch-up row. Without a definition it shows only the title,
   * a status and, when the module is missing, a download button.
   */
  private void renderPlanPage(@NonNull PlanState plan) {
    dayTiles.clear();
    if (plan.definition == null) {
      content.addView(planText(plan.abbreviation, 28f, true, 600, false));
      content.addView(BibleUi.subtitle(
          activity,
          plan.moduleInstalled
              ? AppText.get(R.string.ui_la_definition_de_ce_plan_ne_peut_pas_etre_lue_399f2a9)
              : plan.downloadSuppressed
                  ? AppText.get(R.string.ui_ce_plan_a_ete_desinstalle_sur_cet_appareil_vous_pouvez_le__1f20319)
                  : planErrors.getOrDefault(plan.key(), AppText.get(R.string.ui_recherche_du_plan_dans_le_catalogue_mybible_975df8f))));
      if (!plan.moduleInstalled) {
        content.addView(BibleUi.button(
            activity,
            AppText.get(R.string.ui_telecharger_le_plan_c660052),
            () -> resolveAndDownload(plan.abbreviation, true)));
      }
      return;
    }

    // The progress used here is a copy with startDate and completedItemIds filled in. Every click
    // handler below captures it, so taps use the state from this render until reload() renders
    // again.
    JSONObject progress = ensureProgressPayload(plan);
    // The current day is clamped to 1..maxDay. selectedDay keeps the user's choice across renders
    // and is only capped when the plan has fewer days.
    int currentDay = Math.max(1, Math.min(currentDay(plan, progress), plan.definition.maxDay));
    if (selectedDay <= 0) selectedDay = currentDay;
    selectedDay = Math.min(selectedDay, plan.definition.maxDay);

    LinearLayout hero = BibleUi.row(activity);
    hero.setGravity(Gravity.CENTER_VERTICAL);
    hero.addView(planArt(1, 98, 110, 14));
    LinearLayout heroText = BibleUi.column(activity);
    heroText.setPadding(BibleUi.dp(activity, 16), 0, 0, 0);
    TextView title = planText(plan.definition.title, 27f, true, 600, false);
    title.setLineSpacing(0f, 1f);
    title.setMaxLines(3);
    title.setEllipsize(TextUtils.TruncateAt.END);
    heroText.addView(title);
    String description = plan.definition.description;
    // A missing or blank description, or one identical to the title, is replaced by the day count
    // followed by a fixed sentence.
    if (description == null || description.trim().isEmpty() || description.equals(plan.definition.title)) {
      description = plan.definition.maxDay
          + AppText.get(R.string.ui_jours_pour_avancer_au_rythme_de_la_parole_a051cb6);
    }
    TextView summary = planText(description, 16f, true, 400, true);
    summary.setMaxLines(3);
    summary.setEllipsize(TextUtils.TruncateAt.END);
    summary.setPadding(0, BibleUi.dp(activity, 7), 0, 0);
    heroText.addView(summary);
    hero.addView(heroText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    heroParams.bottomMargin = BibleUi.dp(activity, 18);
    content.addView(hero, heroParams);

    int total = Math.max(1, plan.definition.maxDay);
    int done = completedDays(plan, progress);
    LinearLayout streakCard = planCard(true, 15, 18);
    ProgressRing ring = new ProgressRing(activity, ReadingPlanProgress.percentage(done, total));
    streakCard.addView(ring, new LinearLayout.LayoutParams(
        BibleUi.dp(activity, 82), BibleUi.dp(activity, 82)));
    LinearLayout streakText = BibleUi.column(activity);
    streakText.setPadding(BibleUi.dp(activity, 16), 0, 0, 0);
    streakText.addView(planText(done + AppText.get(R.string.ui_lectures_terminees_sur_8a3bba7) + total, 14f, false, 400, false));
    LinearLayout.LayoutParams planBarParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 14));
    planBarParams.topMargin = BibleUi.dp(activity, 11);
    streakText.addView(makeProgressBar(done, total, 14), planBarParams);
    streakCard.addView(streakText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    content.addView(streakCard);

    LinearLayout legendRow = BibleUi.row(activity);
    legendRow.addView(
        planText(AppText.get(R.string.ui_mon_parcours_a963144), 16f, false, 500, false),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    LinearLayout legend = BibleUi.row(activity);
    addLegendItem(legend, AppText.get(R.string.ui_termine_3bc5972), 0xFF11A5A6);
    View spacer = new View(activity);
    legend.addView(spacer, new LinearLayout.LayoutParams(BibleUi.dp(activity, 10), 1));
    addLegendItem(legend, AppText.get(R.string.ui_jour_actuel_97dd977), 0xFF7052FF);
    legendRow.addView(legend);
    LinearLayout.LayoutParams legendParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    legendParams.bottomMargin = BibleUi.dp(activity, 12);
    content.addView(legendRow, legendParams);

    LinearLayout calendarCard = planCard(false, 7, 10);
    GridLayout calendar = new GridLayout(activity);
    calendar.setColumnCount(7);
    calendar.setUseDefaultMargins(false);
    // Tiles fill a seven-column grid row by row: day d goes to column (d-1) % 7 and row (d-1) / 7,
    // so day 9 sits in column 1 of row 1. A tap selects the day; a long press also opens the
    // completion actions for it.
    for (int day = 1; day <= total; day++) {
      TextView tile = BibleUi.text(activity, Integer.toString(day), 13f, planMuted());
      tile.setIncludeFontPadding(false);
      tile.setGravity(Gravity.CENTER);
      final JSONObject finalProgress = progress;
      final int finalCurrentDay = currentDay;
      final int finalDay = day;
      tile.setOnClickListener(value -> {
        selectedDay = finalDay;
        updateDayPresentation(plan, finalProgress, finalCurrentDay);
      });
      tile.setOnLongClickListener(value -> {
        selectedDay = finalDay;
        updateDayPresentation(plan, finalProgress, finalCurrentDay);
        showDayActions(plan, finalDay, finalProgress);
        return true;
      });
      BibleUi.pressAnimation(tile);
      GridLayout.LayoutParams tileParams = new GridLayout.LayoutParams();
      tileParams.width = 0;
      tileParams.height = BibleUi.dp(activity, 34);
      tileParams.columnSpec = GridLayout.spec((day - 1) % 7, 1f);
      tileParams.rowSpec = GridLayout.spec((day - 1) / 7);
      tileParams.setMargins(
          BibleUi.dp(activity, 4), BibleUi.dp(activity, 4),
          BibleUi.dp(activity, 4), BibleUi.dp(activity, 4));
      calendar.addView(tile, tileParams);
      dayTiles.put(day, tile);
    }
    calendarCard.addView(calendar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The reading panel is kept in a field so updateDayPresentation can replace its contents when
    // another day is selected, without rebuilding the page.
    dayReadingHost = new FrameLayout(activity);
    LinearLayout.LayoutParams selectedParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    selectedParams.topMargin = BibleUi.dp(activity, 10);
    calendarCard.addView(dayReadingHost, selectedParams);
    content.addView(calendarCard);
    updateDayPresentation(plan, progress, currentDay);

    LinearLayout reminderRow = planCard(true, 15, 10);
    FrameLayout bellBackground = new FrameLayout(activity);
    bellBackground.setBackground(BibleUi.rounded(activity, 0xFFE4DDFF, 13));
    bellBackground.addView(
        new BibleIconView(activity, "bell", BibleUi.accent(activity)),
        new FrameLayout.LayoutParams(
            BibleUi.dp(activity, 23), BibleUi.dp(activity, 23), Gravity.CENTER));
    reminderRow.addView(
        bellBackground,
        new LinearLayout.LayoutParams(BibleUi.dp(activity, 40), BibleUi.dp(activity, 40)));
    LinearLayout reminderText = BibleUi.column(activity);
    reminderText.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 6), 0);
    reminderText.addView(planText(AppText.get(R.string.ui_rappel_quotidien_1e1afe1), 14f, false, 500, false));
    // Subtitle built from the saved reminder days and time, defaulting to every day at 20:30.
    TextView reminderSubtitle = planText(
        selectedDaysLabel(savedDaysMask(progress)) + " · " + progress.optString("reminderTime", "20:30"),
        12f, false, 400, true);
    reminderSubtitle.setPadding(0, BibleUi.dp(activity, 4), 0, 0);
    reminderText.addView(reminderSubtitle);
    reminderRow.addView(
        reminderText,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    final JSONObject finalProgress = progress;
    final int finalCurrentDay = currentDay;
    SwitchPill homeSwitch = new SwitchPill(activity, progress.optBoolean("reminderEnabled", false));
    // The switch flips its look right away and then persists the new state through
    // setReminderEnabled, which reloads on success. A failed save leaves the switch flipped until
    // the next render.
    homeSwitch.setOnClickListener(value -> {
      boolean enabled = !homeSwitch.isChecked();
      homeSwitch.setChecked(enabled);
      setReminderEnabled(plan, enabled);
    });
    reminderRow.addView(
        homeSwitch,
        new LinearLayout.LayoutParams(BibleUi.dp(activity, 52), BibleUi.dp(activity, 30)));
    addChevron(reminderRow);
    reminderRow.setOnClickListener(value -> activity.openReadingPlanReminder(plan.abbreviation));
    BibleUi.pressAnimation(reminderRow);
    content.addView(reminderRow);

    LinearLayout tipRow = planCard(true, 15, 0);
    FrameLayout tipIcon = new FrameLayout(activity);
    tipIcon.setBackground(BibleUi.rounded(activity, 0xFFF3F6FC, 20));
    tipIcon.addView(
        new ReadingPlanArtworkView(activity, 6),
        new FrameLayout.LayoutParams(BibleUi.dp(activity, 24), BibleUi.dp(activity, 24), Gravity.CENTER));
    tipRow.addView(tipIcon, new LinearLayout.LayoutParams(BibleUi.dp(activity, 40), BibleUi.dp(activity, 40)));
    LinearLayout catchUpText = BibleUi.column(activity);
    catchUpText.setPadding(BibleUi.dp(activity, 12), 0, 0, 0);
    catchUpText.addView(planText(AppText.get(R.string.ui_rattraper_une_journee_bab9eb0), 14f, false, 500, false));
    TextView catchUpHint = planText(AppText.get(R.string.ui_une_lecture_manquee_234b9f2), 12f, false, 400, true);
    catchUpHint.setPadding(0, BibleUi.dp(activity, 4), 0, 0);
    catchUpText.addView(catchUpHint);
    tipRow.addView(catchUpText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    addChevron(tipRow);
    // Catch-up uses the current day and progress captured by this render.
    tipRow.setOnClickListener(value -> catchUpDay(plan, finalCurrentDay, finalProgress));
    BibleUi.pressAnimation(tipRow);
    content.addView(tipRow);
  }

  /**
   * Adds a 19x22dp chevron icon at the end of a row, with small margins on both sides.
   */
  private void addChevron(@NonNull LinearLayout row) {
    BibleIconView chevron = new BibleIconView(activity, "chevron", planInk());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        BibleUi.dp(activity, 19), BibleUi.dp(activity, 22));
    params.leftMargin = BibleUi.dp(activity, 8);
    params.rightMargin = BibleUi.dp(activity, 4);
    row.addView(chevron, params);
  }

  /**
   * Restyles every calendar tile, then rebuilds the panel for selectedDay. Tile colours follow
   * this precedence: selected, then current day, then days not complete and not before today
   * (muted), and finally the remaining days, which are the complete ones and earlier days.
   * Complete days show a check mark instead of their number.
   */
  private void updateDayPresentation(
      @NonNull PlanState plan,
      @NonNull JSONObject progress,
      int currentDay) {
    for (Map.Entry<Integer, TextView> entry : dayTiles.entrySet()) {
      int day = entry.getKey();
      TextView tile = entry.getValue();
      boolean complete = ReadingPlanProgress.isDayComplete(
          plan.definition, progress.optJSONArray("completedItemIds"), day);
      boolean selected = day == selectedDay;
      boolean today = day == currentDay;
      tile.setText(complete ? "✓" : Integer.toString(day));
      tile.setTextColor(selected
          ? 0xFFFFFFFF
          : today
              ? BibleUi.accent(activity)
              : !complete && day >= currentDay
                  ? planMuted()
                  : BibleUi.textColor(activity, 0xFF11A5A6));
      if (selected) {
        GradientDrawable background = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, new int[] {0xFFB9A7FF, BibleUi.accentStrong(activity)});
        background.setCornerRadius(BibleUi.dp(activity, 12));
        background.setStroke(BibleUi.dp(activity, 3), BibleUi.themedSurface(activity, 0xFFE4DDFF));
        tile.setBackground(background);
      } else {
        tile.setBackground(BibleUi.rounded(
            activity, today ? 0xFFE4DDFF : !complete && day >= currentDay ? 0xFFF3F6FC : 0xFFCCF3F2, 11));
      }
      tile.setContentDescription(AppText.get(R.string.ui_jour_3c52b10) + day
          + (complete ? AppText.get(R.string.ui_termine_35ebdb5) : "") + (today ? AppText.get(R.string.ui_jour_actuel_4849b3e) : "")
          + (selected ? AppText.get(R.string.ui_selectionne_2b39bf9) : "") + AppText.get(R.string.ui_maintenir_pour_modifier_la_progression_ca39b94));
    }

    // Does nothing more until renderPlanPage has created the panel host.
    if (dayReadingHost == null) return;
    dayReadingHost.removeAllViews();
    LinearLayout selectedCard = BibleUi.column(activity);
    selectedCard.setPadding(
        BibleUi.dp(activity, 7), BibleUi.dp(activity, 3),
        BibleUi.dp(activity, 7), BibleUi.dp(activity, 1));
    List<ReadingPlanRepository.Reading> readings = plan.definition.readingsForDay(selectedDay);
    // Tracks the first reading of the day still unread; the button below opens it.
    @Nullable ReadingPlanRepository.Reading firstUnread = null;
    for (ReadingPlanRepository.Reading reading : readings) {
      if (firstUnread == null && !isComplete(progress, reading.progressId())) firstUnread = reading;
      LinearLayout row = BibleUi.row(activity);
      row.addView(planArt(3, 52, 52, 13));
      LinearLayout text = BibleUi.column(activity);
      text.setPadding(BibleUi.dp(activity, 14), 0, 0, 0);
      text.addView(planText(
          selectedDay == currentDay
              ? AppText.get(R.string.ui_prochaine_lecture_d1e48fe)
              : AppText.get(R.string.ui_lecture_du_jour_316397a),
          12f, false, 400, true));
      TextView reference = planText(
          AppText.get(R.string.ui_jour_3c52b10) + selectedDay
              + " · " + referenceLabel(plan, reading), 17f, true, 600, false);
      reference.setMaxLines(2);
      reference.setPadding(0, BibleUi.dp(activity, 4), 0, 0);
      text.addView(reference);
      row.addView(text, new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      addChevron(row);
      final ReadingPlanRepository.Reading finalReading = reading;
      row.setOnClickListener(value -> openReading(plan, finalReading));
      // A long press on any reading opens the completion actions for the whole selected day.
      row.setOnLongClickListener(value -> {
        showDayActions(plan, selectedDay, progress);
        return true;
      });
      BibleUi.pressAnimation(row);
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rowParams.bottomMargin = BibleUi.dp(activity, 8);
      selectedCard.addView(row, rowParams);
    }
    // When every reading of the day is done the button re-opens the first one under the re-read
    // label; otherwise it opens the first unread reading.
    if (readings.isEmpty()) {
      selectedCard.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_aucune_lecture_nest_prevue_pour_ce_jour_f43bb3e)));
    } else {
      final ReadingPlanRepository.Reading finalFirstUnread = firstUnread;
      ReadingPlanRepository.Reading next = finalFirstUnread == null
          ? readings.get(0)
          : finalFirstUnread;
      selectedCard.addView(planButton(AppText.get(
              finalFirstUnread == null ? R.string.ui_relire_cette_journee_395d70c : R.string.ui_lire_la_prochaine_lecture_60095ab),
          () -> openReading(plan, next), false), new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    dayReadingHost.addView(selectedCard, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    BibleUi.enter(selectedCard);
  }

  /**
   * Action sheet with one toggle per reading of the day, labelled by whether the reading is done
   * now; each toggle saves the opposite state. Days with no readings show nothing.
   */
  private void showDayActions(
      @NonNull PlanState plan, int day, @NonNull JSONObject progress) {
    List<ReadingPlanRepository.Reading> readings = plan.definition.readingsForDay(day);
    if (readings.isEmpty()) return;
    ArrayList<BibleActionSheet.Action> actions = new ArrayList<>();
    for (ReadingPlanRepository.Reading reading : readings) {
      boolean complete = isComplete(progress, reading.progressId());
      actions.add(new BibleActionSheet.Action(
          "check",
          AppText.get(complete ? R.string.ui_remettre_a_lire_13329f7 : R.string.ui_marquer_comme_terminee_9cb51be),
          referenceLabel(plan, reading),
          0xFFCCF3F2,
          () -> setReadingComplete(plan, reading, !complete)));
    }
    BibleActionSheet.show(
        activity,
        AppText.get(R.string.ui_jour_3c52b10) + day,
        AppText.get(R.string.ui_progression_de_lecture_a7e8142),
        actions.toArray(new BibleActionSheet.Action[0]));
  }

  /**
   * Picks the earliest missed day and selects it on the calendar. The target day is days since
   * startDate plus one, capped at maxDay, then raised to the highest day with a completed item.
   * Every earlier day with readings that isn't complete qualifies. Example: startDate ten days ago
   * gives day 11; a completed id 14002 raises it to 14, and the scan checks days 1 to 13.
   */
  private void catchUpDay(
      @NonNull PlanState plan,
      int currentDay,
      @NonNull JSONObject progress) {
    int scheduledDay = currentDay;
    try {
      // An empty or malformed startDate makes LocalDate.parse throw, and the catch keeps
      // currentDay as the target.
      long elapsed = Math.max(0L, ChronoUnit.DAYS.between(
          LocalDate.parse(progress.optString("startDate", "")), LocalDate.now()));
      scheduledDay = (int) Math.min(plan.definition.maxDay, elapsed + 1L);
    } catch (RuntimeException ignored) {
      // Keep the existing current day.
    }
    JSONArray ids = progress.optJSONArray("completedItemIds");
    if (ids != null) {
      for (int index = 0; index < ids.length(); index++) {
        // ReadingPlanProgress.dayOf reads the day of a completed id, evening ids included: 14002
        // gives day 14.
        int completedDay = ReadingPlanProgress.dayOf(ids.optInt(index, 0));
        scheduledDay = Math.min(plan.definition.maxDay, Math.max(scheduledDay, completedDay));
      }
    }
    for (int day = 1; day < scheduledDay; day++) {
      if (!plan.definition.readingsForDay(day).isEmpty()
          && !ReadingPlanProgress.isDayComplete(plan.definition, ids, day)) {
        selectedDay = day;
        updateDayPresentation(plan, progress, currentDay);
        return;
      }
    }
    activity.feedback(AppText.get(R.string.ui_aucune_journee_precedente_ne_reste_a_rattraper_215b6af));
  }

  /**
   * Options for the plan page. The progress and reminder entries appear only for a requested plan
   * with a definition; choosing another plan and refreshing are always offered.
   */
  private void showPlanOptions() {
    PlanState plan = requestedPlan();
    ArrayList<BibleActionSheet.Action> actions = new ArrayList<>();
    if (plan != null && plan.definition != null) {
      actions.add(new BibleActionSheet.Action(
          "check",
          AppText.get(R.string.ui_progression_de_la_journee_03ab220),
          AppText.get(R.string.ui_marquer_les_lectures_comme_terminees_ou_a_lire_b151add),
          0xFFCCF3F2,
          () -> showDayActions(plan, Math.max(1, selectedDay), ensureProgressPayload(plan))));
      actions.add(new BibleActionSheet.Action(
          "bell",
          AppText.get(R.string.ui_rappel_de_lecture_176e2aa),
          AppText.get(R.string.ui_choisir_les_jours_lheure_et_le_message_8725ee4),
          0xFFE4DDFF,
          () -> activity.openReadingPlanReminder(plan.abbreviation)));
    }
    actions.add(new BibleActionSheet.Action(
        "book",
        AppText.get(R.string.ui_choisir_un_autre_plan_522b957),
        AppText.get(R.string.ui_decouvrir_les_parcours_disponibles_a7845bb),
        0xFFFFDFD2,
        this::choosePlan));
    actions.add(new BibleActionSheet.Action(
        "sync",
        AppText.get(R.string.ui_actualiser_9d3b2a7),
        AppText.get(R.string.ui_retrouver_la_progression_enregistree_c749df2),
        0xFFCCF3F2,
        this::reload));
    BibleActionSheet.show(
        activity,
        AppText.get(R.string.ui_plan_de_lecture_79ba054),
        plan == null ? AppText.get(R.string.ui_vos_parcours_d9aefaa) : plan.abbreviation,
        actions.toArray(new BibleActionSheet.Action[0]));
  }

  /**
   * Reminder settings page. Saved values are copied into the fields only once per page, so
   * toggles, day changes, the chosen time and the message survive re-renders until
   * savePageReminder writes them.
   */
  private void renderReminderPage(@NonNull PlanState plan) {
    if (plan.definition == null) {
      content.addView(BibleUi.subtitle(
          activity, AppText.get(R.string.ui_installez_la_definition_du_plan_pour_configurer_son_rappel_f5b4ba7)));
      return;
    }
    JSONObject progress = ensureProgressPayload(plan);
    if (!reminderValuesLoaded) {
      reminderEnabled = progress.optBoolean("reminderEnabled", false);
      reminderTime = progress.optString("reminderTime", "20:30");
      reminderMessage = progress.optString("reminderMessage",
          AppText.get(R.string.ui_un_petit_moment_pour_votre_lecture_et_pour_avancer_avec_di_a8ecde7));
      reminderDaysMask = savedDaysMask(progress);
      reminderValuesLoaded = true;
    }

    LinearLayout header = planCard(true, 18, 14);
    FrameLayout iconBox = new FrameLayout(activity);
    iconBox.setBackground(BibleUi.rounded(activity, 0xFFE4DDFF, 14));
    iconBox.addView(
        new BibleIconView(activity, "bell", BibleUi.textColor(activity, 0xFF493BD5)),
        new FrameLayout.LayoutParams(
            BibleUi.dp(activity, 29), BibleUi.dp(activity, 29), Gravity.CENTER));
    header.addView(iconBox, new LinearLayout.LayoutParams(
        BibleUi.dp(activity, 58), BibleUi.dp(activity, 64)));
    LinearLayout headerText = BibleUi.column(activity);
    headerText.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 8), 0);
    headerText.addView(planText(AppText.get(R.string.ui_rappel_de_lecture_176e2aa), 16f, false, 500, false));
    TextView headerHint = planText(AppText.get(R.string.ui_recevez_un_rappel_chaque_jour_pour_votre_plan_de_lecture_79ced13), 12f, false, 400, true);
    headerHint.setPadding(0, BibleUi.dp(activity, 7), 0, 0);
    headerText.addView(headerHint);
    header.addView(headerText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    SwitchPill reminderSwitch = new SwitchPill(activity, reminderEnabled);
    // The header switch flips reminderEnabled only in memory; nothing is stored until Save.
    reminderSwitch.setOnClickListener(value -> reminderSwitch.setChecked(reminderEnabled = !reminderEnabled));
    header.addView(reminderSwitch, new LinearLayout.LayoutParams(
        BibleUi.dp(activity, 52), BibleUi.dp(activity, 30)));
    content.addView(header);

    LinearLayout daysCard = planCard(false, 18, 14);
    daysCard.addView(settingHeading(4, AppText.get(R.string.ui_jours_de_la_semaine_8cf350a)));
    LinearLayout dayRow = BibleUi.row(activity);
    String[] labels = new String[] {"L", "M", "M", "J", "V", "S", "D"};
    String[] names = new String[] {
        AppText.get(R.string.ui_lundi_d257826), AppText.get(R.string.ui_mardi_1e9d6d0), AppText.get(R.string.ui_mercredi_382dd2f), AppText.get(R.string.ui_jeudi_e9ddb15), AppText.get(R.string.ui_vendredi_cb289d8), AppText.get(R.string.ui_samedi_a9b2783),
        AppText.get(R.string.ui_dimanche_5017632)
    };
    reminderDayButtons.clear();
    // Each weekday button toggles its bit with XOR. A change that would clear the last day is
    // refused with a message, so the mask is never zero. Example: mask 0b0000001 with bit 0 tapped
    // would give 0 and is rejected.
    for (int day = 0; day < labels.length; day++) {
      TextView dayButton = BibleUi.text(activity, labels[day], 15f, 0xFF7052FF);
      dayButton.setIncludeFontPadding(false);
      dayButton.setTypeface(BibleUi.sans(activity, 500));
      dayButton.setGravity(Gravity.CENTER);
      dayButton.setMinimumHeight(BibleUi.dp(activity, 48));
      // The full day name is kept in the tag and read back by updateReminderDays for the content
      // description.
      dayButton.setTag(names[day]);
      final int bit = day;
      dayButton.setOnClickListener(value -> {
        int next = reminderDaysMask ^ (1 << bit);
        if (next == 0) {
          activity.feedback(AppText.get(R.string.ui_choisissez_au_moins_un_jour_pour_le_rappel_060eda2));
          return;
        }
        reminderDaysMask = next;
        updateReminderDays();
      });
      BibleUi.pressAnimation(dayButton);
      LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      if (day > 0) dayParams.leftMargin = BibleUi.dp(activity, 6);
      dayRow.addView(dayButton, dayParams);
      reminderDayButtons.put(day, dayButton);
    }
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.topMargin = BibleUi.dp(activity, 7);
    daysCard.addView(dayRow, rowParams);
    reminderDaysSummary = planText("", 12f, false, 400, true);
    reminderDaysSummary.setPadding(0, BibleUi.dp(activity, 11), 0, 0);
    daysCard.addView(reminderDaysSummary);
    updateReminderDays();
    content.addView(daysCard);

    LinearLayout timeCard = planCard(false, 18, 14);
    timeCard.addView(settingHeading(5, AppText.get(R.string.ui_heure_du_rappel_0ac55c3)));
    LinearLayout timeRow = BibleUi.row(activity);
    timeRow.setPadding(BibleUi.dp(activity, 18), 0, BibleUi.dp(activity, 18), 0);
    timeRow.setBackground(BibleUi.rounded(activity, 0xFFF3F6FC, 16));
    // Shows the time spaced around the colon. Tapping opens the time sheet, which updates this
    // same text view.
    TextView timeText = planText(displayReminderTime(), 25f, true, 600, false);
    timeRow.addView(timeText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    BibleIconView timeChevron = new BibleIconView(activity, "chevron", planInk());
    timeChevron.setRotation(90f);
    timeRow.addView(timeChevron, new LinearLayout.LayoutParams(
        BibleUi.dp(activity, 20), BibleUi.dp(activity, 20)));
    timeRow.setOnClickListener(value -> pickPageReminderTime(timeText));
    timeRow.setContentDescription(AppText.get(R.string.ui_heure_du_rappel_7e3f839) + reminderTime + AppText.get(R.string.ui_modifier_ad9ee1f));
    BibleUi.pressAnimation(timeRow);
    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 54));
    timeParams.topMargin = BibleUi.dp(activity, 8);
    timeCard.addView(timeRow, timeParams);
    content.addView(timeCard);

    LinearLayout messageCard = planCard(false, 18, 14);
    messageCard.addView(settingHeading("note", AppText.get(R.string.ui_message_68f4145)));
    reminderMessageEditor = new EditText(activity);
    reminderMessageEditor.setText(reminderMessage);
    reminderMessageEditor.setTextSize(17f);
    reminderMessageEditor.setTextColor(planMuted());
    reminderMessageEditor.setTypeface(BibleUi.serif(activity, 400));
    reminderMessageEditor.setIncludeFontPadding(false);
    reminderMessageEditor.setMinLines(2);
    reminderMessageEditor.setMaxLines(5);
    reminderMessageEditor.setGravity(Gravity.TOP | Gravity.START);
    reminderMessageEditor.setPadding(
        BibleUi.dp(activity, 17), BibleUi.dp(activity, 10),
        BibleUi.dp(activity, 17), BibleUi.dp(activity, 10));
    reminderMessageEditor.setBackground(BibleUi.rounded(activity, 0xFFF3F6FC, 16));
    reminderMessageEditor.setContentDescription(AppText.get(R.string.ui_message_du_rappel_de_lecture_e61f975));
    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    messageParams.topMargin = BibleUi.dp(activity, 8);
    messageCard.addView(reminderMessageEditor, messageParams);
    content.addView(messageCard);

    LinearLayout tipCard = planCard(true, 16, 12);
    tipCard.addView(planArt(2, 70, 70, 35));
    LinearLayout tipText = BibleUi.column(activity);
    tipText.setPadding(BibleUi.dp(activity, 14), 0, 0, 0);
    tipText.addView(planText(AppText.get(R.string.ui_un_cur_attentif_chaque_jour_2cad77e), 12f, false, 500, false));
    TextView tipHint = planText(AppText.get(R.string.ui_ce_rappel_vous_aide_a_garder_une_trace_et_a_faire_de_la_pa_77d70ab), 12f, false, 400, true);
    tipHint.setPadding(0, BibleUi.dp(activity, 7), 0, 0);
    tipText.addView(tipHint);
    tipCard.addView(tipText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    content.addView(tipCard);

    Button save = planButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), () -> savePageReminder(plan), true);
    save.setTextSize(17f);
    content.addView(save, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 54)));
  }

  /**
   * Restyles the day buttons from reminderDaysMask and refreshes the summary under them. When the
   * summary is the all-days label it is replaced by a longer every-day sentence.
   */
  private void updateReminderDays() {
    for (Map.Entry<Integer, TextView> entry : reminderDayButtons.entrySet()) {
      boolean selected = (reminderDaysMask & (1 << entry.getKey())) != 0;
      TextView button = entry.getValue();
      button.setTextColor(selected ? BibleUi.accent(activity) : planMuted());
      button.setBackground(BibleUi.rounded(
          activity, selected ? 0xFFE4DDFF : 0xFFF3F6FC, 24));
      button.setSelected(selected);
      button.setContentDescription(button.getTag() + (selected ? AppText.get(R.string.ui_selectionne_2b39bf9) : AppText.get(R.string.ui_non_selectionne_9caa0d4)));
    }
    String summary = selectedDaysLabel(reminderDaysMask);
    if (reminderDaysSummary != null) {
      reminderDaysSummary.setText(
          AppText.get(R.string.ui_tous_les_jours_558ae87).equals(summary)
              ? AppText.get(R.string.ui_un_rappel_tous_les_jours_1d464db)
              : summary);
    }
  }

  /**
   * Adds spaces around the colon for the large time display: "20:30" becomes "20 : 30".
   */
  @NonNull
  private String displayReminderTime() {
    return reminderTime.replace(":", " : ");
  }

  /**
   * Setting headings come in two forms: with plan artwork of a given type or with a named icon.
   * Both end up in settingHeadingView.
   */
  @NonNull
  private View settingHeading(int illustrationType, @NonNull String title) {
    return settingHeadingView(
        new ReadingPlanArtworkView(activity, illustrationType), title);
  }

  @NonNull
  private View settingHeading(@NonNull String icon, @NonNull String title) {
    return settingHeadingView(new BibleIconView(activity, icon, planMuted()), title);
  }

  @NonNull
  private View settingHeadingView(@NonNull View art, @NonNull String title) {
    LinearLayout row = BibleUi.row(activity);
    row.addView(art, new LinearLayout.LayoutParams(
        BibleUi.dp(activity, 22), BibleUi.dp(activity, 24)));
    TextView label = planText(title, 15f, false, 500, false);
    label.setPadding(BibleUi.dp(activity, 12), 0, 0, 0);
    row.addView(label, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    return row;
  }

  /**
   * Legend entry. The colour argument only chooses between two styles: the completed colour gets a
   * check mark on a light swatch, and any other colour gets an empty swatch.
   */
  private void addLegendItem(
      @NonNull LinearLayout row, @NonNull String label, int color) {
    LinearLayout item = BibleUi.row(activity);
    TextView mark = BibleUi.text(
        activity, color == 0xFF11A5A6 ? "✓" : "", 8f, 0xFF11A5A6);
    mark.setIncludeFontPadding(false);
    mark.setGravity(Gravity.CENTER);
    mark.setBackground(BibleUi.rounded(
        activity, color == 0xFF11A5A6 ? 0xFFCCF3F2 : 0xFFB9A7FF, 8));
    item.addView(mark, new LinearLayout.LayoutParams(
        BibleUi.dp(activity, 13), BibleUi.dp(activity, 13)));
    TextView text = planText(label, 10f, false, 400, true);
    text.setPadding(BibleUi.dp(activity, 6), 0, 0, 0);
    item.addView(text);
    row.addView(item);
  }

  /**
   * Opens the time sheet at the stored time. An unparsable value falls back to 20:30, and
   * out-of-range parts are clamped to 0..23 and 0..59. The result is stored zero-padded, so 7 and
   * 5 become "07:05".
   */
  private void pickPageReminderTime(@NonNull TextView target) {
    String[] parts = reminderTime.split(":");
    int hour = parts.length == 2 ? parseBounded(parts[0], 20, 0, 23) : 20;
    int minute = parts.length == 2 ? parseBounded(parts[1], 30, 0, 59) : 30;
    BibleDateTimeSheet.showTime(activity, hour, minute, (view, selectedHour, selectedMinute) -> {
      reminderTime = String.format(Locale.ROOT, "%02d:%02d", selectedHour, selectedMinute);
      target.setText(displayReminderTime());
      BibleUi.animateChange(target);
    });
  }

  /**
   * Saves the reminder page in two background steps: first make sure a progress record exists for
   * the plan, then write the changed payload. Only after the write is the reminder scheduled or
   * cancelled, and then the plan details open.
   */
  private void savePageReminder(@NonNull PlanState plan) {
    if (reminderMessageEditor != null) {
      reminderMessage = reminderMessageEditor.getText().toString().trim();
    }
    services.execute(() -> services.myBibleProfile()
        .ensureReadingPlanProgress(plan.abbreviation), record -> {
      if (!activity.isCurrent(generation)) return;
      JSONObject payload = record.optJSONObject("payload");
      if (payload == null) payload = new JSONObject();
      try {
        payload.put("moduleAbbreviation", plan.abbreviation);
        payload.put("planTitle", plan.definition.title);
        payload.put("reminderEnabled", reminderEnabled);
        payload.put("reminderDaysMask", reminderDaysMask);
        payload.put("reminderTime", reminderTime);
        payload.put("reminderMessage", reminderMessage);
        // DAILY only when all seven bits are set. reminderDayOfWeek is the lowest selected day
        // plus one, so a mask with bits 2 and 4 set (Wednesday and Friday) stores 3.
        payload.put("reminderFrequency", reminderDaysMask == 0x7f ? "DAILY" : "CUSTOM");
        payload.put("reminderDayOfWeek", Integer.numberOfTrailingZeros(reminderDaysMask) + 1);
      } catch (JSONException e) {
        activity.feedback(AppText.get(R.string.ui_le_rappel_na_pas_pu_etre_enregistre_aab33f0));
        return;
      }
      JSONObject finalPayload = payload;
      services.execute(() -> {
        services.myBibleProfile().updatePayload(record.optString("id"), finalPayload);
        return null;
      }, ignored -> {
        if (!activity.isCurrent(generation)) return;
        if (reminderEnabled) {
          ReadingPlanReminderScheduler.schedule(
              activity, record.optString("id"), plan.definition.title, finalPayload);
        } else {
          ReadingPlanReminderScheduler.cancel(activity, record.optString("id"));
        }
        activity.feedback(AppText.get(R.string.ui_rappel_enregistre_b1c994f));
        activity.openReadingPlanDetails(plan.abbreviation);
      }, e -> activity.feedback(AppText.get(R.string.ui_le_rappel_na_pas_pu_etre_enregistre_aab33f0)));
    }, e -> activity.feedback(
        AppText.get(R.string.ui_les_rappels_ne_sont_pas_disponibles_10d4895)));
  }

  /**
   * Persists the home switch. Existing time and day settings are kept, and missing ones default to
   * 20:30 every day so the scheduler gets a complete payload. After the write the reminder is
   * scheduled or cancelled and the card reloads.
   */
  private void setReminderEnabled(@NonNull PlanState plan, boolean enabled) {
    services.execute(() -> services.myBibleProfile()
        .ensureReadingPlanProgress(plan.abbreviation), record -> {
      if (!activity.isCurrent(generation)) return;
      JSONObject payload = record.optJSONObject("payload");
      if (payload == null) payload = new JSONObject();
      try {
        payload.put("reminderEnabled", enabled);
        payload.put("planTitle", plan.definition.title);
        if (!payload.has("reminderTime")) payload.put("reminderTime", "20:30");
        if (!payload.has("reminderDaysMask")) payload.put("reminderDaysMask", savedDaysMask(payload));
      } catch (JSONException e) {
        activity.feedback(AppText.get(R.string.ui_le_rappel_na_pas_pu_etre_modifie_6227c6f));
        return;
      }
      JSONObject finalPayload = payload;
      services.execute(() -> {
        services.myBibleProfile().updatePayload(record.optString("id"), finalPayload);
        return null;
      }, ignored -> {
        if (!activity.isCurrent(generation)) return;
        if (enabled) {
          ReadingPlanReminderScheduler.schedule(
              activity, record.optString("id"), plan.definition.title, finalPayload);
        } else {
          ReadingPlanReminderScheduler.cancel(activity, record.optString("id"));
        }
        reload();
      }, e -> activity.feedback(AppText.get(R.string.ui_le_rappel_na_pas_pu_etre_modifie_6227c6f)));
    }, e -> activity.feedback(AppText.get(R.string.ui_le_rappel_na_pas_pu_etre_modifie_6227c6f)));
  }

  /**
   * Option 0 disables the reminder and saves the page straight away; the other option just closes
   * the sheet.
   */
  private void showReminderOptions() {
    String[] options = new String[] {
        AppText.get(R.string.ui_desactiver_le_rappel_9c8f5f3), AppText.get(R.string.ui_fermer_5ab4ec6)
    };
    BibleChoiceSheet.show(
        activity,
        AppText.get(R.string.ui_options_du_rappel_3d9f41d),
        options,
        -1,
        which -> {
          if (which == 0) {
            reminderEnabled = false;
            PlanState plan = requestedPlan();
            if (plan != null) savePageReminder(plan);
          }
        });
  }

  /**
   * Reads the saved days as a seven-bit mask. An explicit reminderDaysMask is cut to seven bits,
   * and zero turns into every day. Without it the older frequency value decides: WEEKDAYS is the
   * first five bits and WEEKLY is the single bit for reminderDayOfWeek clamped to 1..7 (3 gives
   * bit 2, value 4). Anything else means every day.
   */
  private static int savedDaysMask(@NonNull JSONObject payload) {
    if (payload.has("reminderDaysMask")) {
      int mask = payload.optInt("reminderDaysMask", 0x7f) & 0x7f;
      return mask == 0 ? 0x7f : mask;
    }
    String frequency = payload.optString("reminderFrequency", "DAILY");
    if ("WEEKDAYS".equals(frequency)) return 0x1f;
    if ("WEEKLY".equals(frequency)) {
      // Shift binds more loosely than subtraction, so this is 1 << (day - 1).
      return 1 << Math.max(1, Math.min(7, payload.optInt("reminderDayOfWeek", 1))) - 1;
    }
    return 0x7f;
  }

  /**
   * Turns a mask into text. All seven days give the every-day label. Exactly the first five bits
   * give the weekday-range label. Otherwise the short names of the set days are joined with " · ",
   * so 0b0010101 lists the first, third and fifth days.
   */
  @NonNull
  private static String selectedDaysLabel(int mask) {
    int normalized = mask & 0x7f;
    if (normalized == 0x7f) return AppText.get(R.string.ui_tous_les_jours_558ae87);
    if ((normalized & 0x1f) == 0x1f && (normalized & 0x60) == 0) {
      return AppText.get(R.string.ui_du_lundi_au_vendredi_0d95b32);
    }
    String[] shortNames = new String[] {
        AppText.get(R.string.ui_lun_a42c066), AppText.get(R.string.ui_mar_c4ba082), AppText.get(R.string.ui_mer_5157aef), AppText.get(R.string.ui_jeu_1fc920a), AppText.get(R.string.ui_ven_f72f53c), AppText.get(R.string.ui_sam_265dc29), AppText.get(R.string.ui_dim_04d6677)
    };
    ArrayList<String> days = new ArrayList<>();
    for (int index = 0; index < shortNames.length; index++) {
      if ((normalized & (1 << index)) != 0) days.add(shortNames[index]);
    }
    return TextUtils.join(" · ", days);
  }

  /**
   * Compact row for one plan. With a definition it shows the day summary, a completed-reading bar,
   * today's readings (or the next day's once today is done) and a reminder link. Without one it
   * shows a status and, where a retry makes sense, a download button.
   */
  private void renderPlan(@NonNull PlanState plan) {
    LinearLayout row = BibleUi.column(activity);
    row.setPadding(BibleUi.dp(activity, 13), BibleUi.dp(activity, 12), BibleUi.dp(activity, 13), BibleUi.dp(activity, 10));
    row.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 19));
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.bottomMargin = BibleUi.dp(activity, 9);
    row.setLayoutParams(rowParams);

    String title = plan.definition == null ? plan.abbreviation : plan.definition.title;
    TextView name = BibleUi.text(activity, title, 17f, 0xFF111111);
    name.setTypeface(BibleUi.sans(activity, 600));
    row.addView(name);

    if (plan.definition == null) {
      // Status precedence: installed but unreadable (stored error or generic text), then
      // uninstalled on this device, then a stored error, then the running download's progress
      // text, and finally the catalogue-search text.
      String status = plan.moduleInstalled
          ? (plan.error == null
              ? AppText.get(R.string.ui_le_module_du_plan_ne_contient_aucune_lecture_exploitable_429fd8f)
              : plan.error)
          : (plan.downloadSuppressed
              ? AppText.get(R.string.ui_ce_plan_a_ete_desinstalle_sur_cet_appareil_vous_pouvez_le__1f20319)
              : (planErrors.containsKey(plan.key())
              ? planErrors.get(plan.key())
              : downloadAttempts.contains(plan.key())
              ? planActivity.getOrDefault(plan.key(), loadingMessage(plan.abbreviation))
              : AppText.get(R.string.ui_recherche_de_la_definition_dans_le_catalogue_mybible_deb384c)));
      row.addView(BibleUi.subtitle(activity, status));
      if (!plan.moduleInstalled && (plan.downloadSuppressed || planErrors.containsKey(plan.key()))) {
        row.addView(BibleUi.quietButton(
            activity,
            AppText.get(plan.downloadSuppressed
                ? R.string.ui_telecharger_a_nouveau_3f2fef3
                : R.string.ui_reessayer_895d416),
            () -> resolveAndDownload(plan.abbreviation, true)));
      }
      content.addView(row);
      return;
    }

    JSONObject progress = ensureProgressPayload(plan);
    // The bar counts completed ids against the plan's readings, capped at the reading count. Days
    // on the summary line are separate and capped at maxDay.
    int completed = completedCount(progress);
    int total = plan.definition.readings.size();
    TextView summary = BibleUi.subtitle(
        activity,
        AppText.get(R.string.ui_jour_3c52b10) + Math.min(currentDay(plan, progress), plan.definition.maxDay)
            + AppText.get(R.string.ui_sur_1a7d12f) + plan.definition.maxDay + " · " + completed
            + AppText.get(R.string.ui_lecture_e215c50) + (completed == 1 ? "" : "s")
            + AppText.get(R.string.ui_terminee_3abc7f2) + (completed == 1 ? "" : "s"));
    summary.setPadding(0, BibleUi.dp(activity, 2), 0, BibleUi.dp(activity, 6));
    row.addView(summary);

    ProgressBar progressBar = new ProgressBar(
        activity, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(Math.max(1, total));
    progressBar.setProgress(Math.min(total, completed));
    progressBar.setProgressTintList(ColorStateList.valueOf(BibleUi.accent(activity)));
    progressBar.setProgressBackgroundTintList(
        ColorStateList.valueOf(BibleUi.dark(activity) ? 0xFF383947 : 0xFFECEEF7));
    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(activity, 5));
    barParams.bottomMargin = BibleUi.dp(activity, 8);
    row.addView(progressBar, barParams);

    int currentDay = currentDay(plan, progress);
    List<ReadingPlanRepository.Reading> readings =
        plan.definition.readingsForDay(currentDay);
    if (readings.isEmpty()) {
      row.addView(BibleUi.subtitle(
          activity, AppText.get(R.string.ui_aucune_lecture_nest_prevue_pour_le_jour_76f5f03) + currentDay + "."));
    } else {
      boolean currentComplete = true;
      for (ReadingPlanRepository.Reading reading : readings) {
        currentComplete &= isComplete(progress, reading.progressId());
      }
      // Once every reading of the current day is done, the row moves on to the next day unless
      // this is the last day. The label then compares against a freshly computed current day to
      // tell today's readings from the next ones.
      if (currentComplete && currentDay < plan.definition.maxDay) {
        currentDay++;
        readings = plan.definition.readingsForDay(currentDay);
      }
      TextView dayLabel = BibleUi.text(
          activity,
          currentDay == currentDay(plan, progress) ? AppText.get(R.string.ui_a_lire_aujourdhui_556958e) : AppText.get(R.string.ui_prochaine_lecture_d1e48fe),
          13f, 0xFF7052FF);
      dayLabel.setTypeface(BibleUi.sans(activity, 600));
      dayLabel.setPadding(0, 0, 0, BibleUi.dp(activity, 3));
      row.addView(dayLabel);
      // No readings on the chosen day shows the finished message in place of reading rows.
      if (readings.isEmpty()) {
        row.addView(BibleUi.subtitle(
            activity, AppText.get(R.string.ui_plan_termine_bravo_pour_votre_regularite_691bc62)));
      } else {
        for (ReadingPlanRepository.Reading reading : readings) {
          row.addView(readingRow(plan, reading, progress));
        }
      }
    }

    String autoLabel = progress.optBoolean("reminderEnabled", false)
        ? AppText.get(R.string.ui_rappel_749dae5) + progress.optString("reminderTime", "09:00")
            + " · " + frequencyLabel(progress)
        : AppText.get(R.string.ui_ajouter_un_rappel_24639ce);
    TextView auto = BibleUi.text(
        activity, autoLabel, 13f,
        progress.optBoolean("reminderEnabled", false)
            ? 0xFF7052FF : 0xFF70758D);
    auto.setGravity(Gravity.CENTER_VERTICAL);
    auto.setPadding(
        BibleUi.dp(activity, 2), BibleUi.dp(activity, 9),
        BibleUi.dp(activity, 2), BibleUi.dp(activity, 2));
    auto.setOnClickListener(value -> configureReminder(plan));
    BibleUi.pressAnimation(auto);
    row.addView(auto);
    content.addView(row);
  }

  /**
   * One reading line: tapping the row opens the reading, and the 48dp mark toggles completion.
   * Both states are spelled out in the content descriptions.
   */
  @NonNull
  private View readingRow(
      @NonNull PlanState plan,
      @NonNull ReadingPlanRepository.Reading reading,
      @NonNull JSONObject progress) {
    LinearLayout row = BibleUi.row(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3));
    LinearLayout texts = BibleUi.column(activity);
    TextView title = BibleUi.text(
        activity, referenceLabel(plan, reading), 14f, 0xFF111111);
    title.setMaxLines(2);
    texts.addView(title);
    TextView subtitle = BibleUi.subtitle(
        activity,
        reading.evening ? AppText.get(R.string.ui_lecture_du_soir_745f7e6) : AppText.get(R.string.ui_lecture_du_jour_316397a));
    texts.addView(subtitle);
    row.addView(texts, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    boolean complete = isComplete(progress, reading.progressId());
    // The row opens the reading; the mark toggles completion.
    TextView done = BibleUi.text(
        activity, complete ? "✓" : "○", complete ? 18f : 20f,
        complete ? BibleUi.accent(activity) : 0xFF7052FF);
    done.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, complete ? 18f : 20f);
    done.setGravity(Gravity.CENTER);
    done.setBackground(BibleUi.rounded(activity,
        complete ? 0xFFE4DDFF : BibleUi.background(activity), 18));
    row.addView(done, new LinearLayout.LayoutParams(
        BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
    row.setOnClickListener(value -> openReading(plan, reading));
    done.setContentDescription(AppText.get(
        complete ? R.string.ui_marquer_comme_a_lire_68872c2
                 : R.string.ui_marquer_comme_terminee_9cb51be));
    done.setOnClickListener(value ->
        setReadingComplete(plan, reading, !complete));
    BibleUi.pressAnimation(done);
    row.setContentDescription((complete
        ? AppText.get(R.string.ui_lecture_terminee_3ff2d57)
        : AppText.get(R.string.ui_ouvrir_cf40ae3)) + title.getText());
    BibleUi.pressAnimation(row);
    return row;
  }

  /**
   * Resolves which Bible module and reference to open on the background thread, then asks the
   * activity to open it. A MissingBibleException gets a dialog that can jump to the module list;
   * any other failure shows its message, or a generic one when the message is blank.
   */
  private void openReading(
      @NonNull PlanState plan, @NonNull ReadingPlanRepository.Reading reading) {
    services.execute(
        () -> ReadingPlanTarget.resolve(services, plan.definition, reading),
        target -> activity.openReadingPlan(
            plan.abbreviation, plan.definition.title, target.moduleId, target.reference),
        e -> {
          if (e instanceof ReadingPlanTarget.MissingBibleException) {
            new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_ouvrir_cette_lecture_272ddc2))
                .setMessage(e.getMessage())
                .setNegativeButton(AppText.get(R.string.ui_plus_tard_1f42ab3), null)
                .setPositiveButton(AppText.get(R.string.ui_ouvrir_modules_ee32a9b),
                    (dialog, which) -> activity.openModules())
                .show();
            return;
          }
          activity.feedback(message(e,
              AppText.get(R.string.ui_cette_lecture_na_pas_pu_etre_ouverte_664e9e1)));
        });
  }

  /**
   * Bible used only to label book numbers: the one services.findBible picks for the numbering,
   * otherwise the first active Bible module in list order, and null when there is none.
   */
  @Nullable
  private String findBibleForLabels(
      @NonNull Numbering numbering,
      @NonNull List<ModuleDescriptor> modules) throws IOException {
    String selected = services.findBible(numbering);
    if (selected != null) return selected;
    for (ModuleDescriptor module : modules) {
      if (module.isActive() && module.getType() == ModuleType.BIBLE) {
        return module.getId();
      }
    }
    return null;
  }

  /**
   * Builds a reference such as a book name and chapter range. A missing or blank book name becomes
   * a fixed prefix followed by the book number.
   */
  private String referenceLabel(
      @NonNull PlanState plan, @NonNull ReadingPlanRepository.Reading reading) {
    String book = plan.bookNames.get(reading.bookNumber);
    String label = book == null || book.trim().isEmpty()
        ? AppText.get(R.string.ui_livre_f3cec49) + reading.bookNumber : book;
    return label + " " + chapterRange(reading);
  }

  /**
   * Formats the range; a verse of 0 means the whole chapter. Examples: chapter 3 alone gives "3";
   * 3:1 to 3:16 gives "3:1–16"; chapters 3 to 5 give "3–5"; 3:5 to 4:2 gives "3:5–4:2".
   */
  private static String chapterRange(@NonNull ReadingPlanRepository.Reading reading) {
    String start = Integer.toString(reading.startChapter);
    if (reading.startVerse > 0) start += ":" + reading.startVerse;
    String end = Integer.toString(reading.endChapter);
    if (reading.endVerse > 0) end += ":" + reading.endVerse;
    if (reading.startChapter == reading.endChapter
        && reading.startVerse > 0 && reading.endVerse > 0) {
      return start + "–" + reading.endVerse;
    }
    return start.equals(end) ? start : start + "–" + end;
  }

  /**
   * Changes one reading's completion in a single background job. It makes sure a progress record
   * exists, normalizes the payload, rebuilds completedItemIds, updates completionDates and
   * startDate, and writes the payload back. On success the screen reloads.
   */
  private void setReadingComplete(
      @NonNull PlanState plan,
      @NonNull ReadingPlanRepository.Reading reading,
      boolean complete) {
    services.execute(() -> {
      JSONObject record = services.myBibleProfile()
          .ensureReadingPlanProgress(plan.abbreviation);
      JSONObject payload = record.optJSONObject("payload");
      if (payload == null) payload = new JSONObject();
      ReadingPlanProgress.normalize(plan.definition, payload);
      JSONArray old = payload.optJSONArray("completedItemIds");
      if (old == null) old = new JSONArray();
      JSONArray next = new JSONArray();
      boolean found = false;
      // Copies the old ids into a new array. Unmarking drops every copy of this reading's id;
      // marking keeps the ids as they are and appends the id only when it was absent.
      for (int index = 0; index < old.length(); index++) {
        int id = old.optInt(index, -1);
        if (id == reading.progressId()) {
          found = true;
          if (complete) next.put(id);
        } else {
          next.put(id);
        }
      }
      if (complete && !found) next.put(reading.progressId());
      payload.put("completedItemIds", next);
      JSONObject dates = payload.optJSONObject("completionDates");
      if (dates == null) dates = new JSONObject();
      String key = Integer.toString(reading.progressId());
      // A date is stamped only on a new completion, so marking an already done reading again keeps
      // its first date. Unmarking removes the date.
      if (complete && !found) dates.put(key, LocalDate.now().toString());
      else if (!complete) dates.remove(key);
      payload.put("completionDates", dates);
      ensureStartDate(payload, next);
      services.myBibleProfile().updatePayload(record.optString("id"), payload);
      return null;
    }, ignored -> reload(),
        e -> activity.feedback(
            AppText.get(R.string.ui_la_progression_de_lecture_na_pas_pu_etre_enregistree_a3ad6a5)));
  }

  /**
   * Reminder flow for the compact row. It makes sure a progress record exists; an active reminder
   * gets a dialog to disable it, change it or close, and an inactive one goes straight to the time
   * picker.
   */
  private void configureReminder(@NonNull PlanState plan) {
    services.execute(() -> services.myBibleProfile()
        .ensureReadingPlanProgress(plan.abbreviation), record -> {
      if (!activity.isCurrent(generation)) return;
      JSONObject payload = record.optJSONObject("payload");
      if (payload == null) payload = new JSONObject();
      try { payload.put("planTitle", plan.definition.title); }
      catch (JSONException ignored) { }
      if (payload.optBoolean("reminderEnabled", false)) {
        JSONObject finalPayload = payload;
        new BibleDialog.Builder(activity)
            .setTitle(AppText.get(R.string.ui_rappel_de_lecture_176e2aa))
            .setMessage(AppText.get(R.string.ui_actuellement_768b11d)
                + payload.optString("reminderTime", "09:00") + " · "
                + frequencyLabel(payload))
            .setNegativeButton(AppText.get(R.string.ui_desactiver_d283974),
                (dialog, which) -> saveReminder(record, finalPayload, false))
            .setNeutralButton(AppText.get(R.string.ui_modifier_f260e75),
                (dialog, which) -> pickReminderTime(record, finalPayload))
            .setPositiveButton(AppText.get(R.string.ui_fermer_5ab4ec6), null)
            .show();
      } else {
        pickReminderTime(record, payload);
      }
    }, e -> activity.feedback(AppText.get(R.string.ui_les_rappels_ne_sont_pas_disponibles_10d4895)));
  }

  /**
   * Time-then-frequency flow. This path falls back to 09:00, unlike the page's 20:30. The
   * frequency sheet starts on the saved choice. Weekly continues to the weekday sheet, while daily
   * and weekdays save with day 1.
   */
  private void pickReminderTime(
      @NonNull JSONObject record, @NonNull JSONObject payload) {
    String current = payload.optString("reminderTime", "09:00");
    String[] parts = current.split(":");
    int hour = parts.length == 2 ? parseBounded(parts[0], 9, 0, 23) : 9;
    int minute = parts.length == 2 ? parseBounded(parts[1], 0, 0, 59) : 0;
    BibleDateTimeSheet.showTime(activity, hour, minute, (view, hourOfDay, newMinute) -> {
      String value = String.format(Locale.ROOT, "%02d:%02d", hourOfDay, newMinute);
      String[] choices = new String[] {
          AppText.get(R.string.ui_chaque_jour_962349d),
          AppText.get(R.string.ui_jours_ouvres_657b1a0),
          AppText.get(R.string.ui_chaque_semaine_8dae769)
      };
      int selected = "WEEKDAYS".equals(payload.optString("reminderFrequency"))
          ? 1 : "WEEKLY".equals(payload.optString("reminderFrequency")) ? 2 : 0;
      BibleChoiceSheet.show(activity, AppText.get(R.string.ui_frequence_du_rappel_33798a7), choices, selected, freq -> {
        String frequency = freq == 1 ? "WEEKDAYS" : freq == 2 ? "WEEKLY" : "DAILY";
        if ("WEEKLY".equals(frequency)) chooseWeekday(record, payload, value);
        else saveReminder(record, payload, true, value, frequency, 1);
      });
    });
  }

  /**
   * Weekday sheet that starts on the saved day, or on today's ISO weekday (Monday is 1), clamped
   * into the seven entries. The chosen index is saved as day index + 1.
   */
  private void chooseWeekday(
      @NonNull JSONObject record, @NonNull JSONObject payload, @NonNull String time) {
    String[] days = new String[] {
        AppText.get(R.string.ui_lundi_d257826), AppText.get(R.string.ui_mardi_1e9d6d0), AppText.get(R.string.ui_mercredi_382dd2f), AppText.get(R.string.ui_jeudi_e9ddb15), AppText.get(R.string.ui_vendredi_cb289d8), AppText.get(R.string.ui_samedi_a9b2783), AppText.get(R.string.ui_dimanche_5017632)
    };
    int selected = payload.optInt("reminderDayOfWeek", LocalDate.now().getDayOfWeek().getValue());
    BibleChoiceSheet.show(activity, AppText.get(R.string.ui_jour_du_rappel_1b6b316), days,
        Math.max(0, Math.min(6, selected - 1)),
        index -> saveReminder(record, payload, true, time, "WEEKLY", index + 1));
  }

  /**
   * Toggles the reminder while keeping the stored time, frequency and weekday, with defaults
   * 09:00, DAILY and 1.
   */
  private void saveReminder(
      @NonNull JSONObject record,
      @NonNull JSONObject payload,
      boolean enabled) {
    saveReminder(record, payload, enabled,
        payload.optString("reminderTime", "09:00"),
        payload.optString("reminderFrequency", "DAILY"),
        payload.optInt("reminderDayOfWeek", 1));
  }

  /**
   * Writes the reminder fields into the payload and saves it in the background. Scheduling or
   * cancelling happens only after the write succeeds, and then the card reloads. The payload is
   * changed in place before the write, even if the write later fails.
   */
  private void saveReminder(
      @NonNull JSONObject record,
      @NonNull JSONObject payload,
      boolean enabled,
      @NonNull String time,
      @NonNull String frequency,
      int dayOfWeek) {
    try {
      payload.put("reminderEnabled", enabled);
      payload.put("reminderTime", time);
      payload.put("reminderFrequency", frequency);
      payload.put("reminderDayOfWeek", dayOfWeek);
    } catch (JSONException e) {
      activity.feedback(AppText.get(R.string.ui_le_rappel_na_pas_pu_etre_enregistre_aab33f0));
      return;
    }
    services.execute(() -> {
      services.myBibleProfile().updatePayload(record.optString("id"), payload);
      return null;
    }, ignored -> {
      if (enabled) {
        ReadingPlanReminderScheduler.schedule(
            activity, record.optString("id"), planTitle(payload), payload);
      } else {
        ReadingPlanReminderScheduler.cancel(activity, record.optString("id"));
      }
      reload();
    }, e -> activity.feedback(AppText.get(R.string.ui_le_rappel_na_pas_pu_etre_enregistre_aab33f0)));
  }

  /**
   * Lists the installed active plans by abbreviation. The sheet also offers the catalogue and an
   * empty-state text for when none are installed. Picking one follows it.
   */
  private void choosePlan() {
    services.execute(() -> services.catalog().list(), modules -> {
      ArrayList<ModuleDescriptor> active = new ArrayList<>();
      for (ModuleDescriptor module : modules) {
        if (module.isActive() && module.getType() == ModuleType.READING_PLAN) {
          active.add(module);
        }
      }
      installedPlans = active;
      String[] labels = new String[active.size()];
      for (int index = 0; index < active.size(); index++) {
        labels[index] = active.get(index).getAbbreviation();
      }
      BibleChoiceSheet.show(activity,
          AppText.get(R.string.ui_choisir_un_plan_acd43dd), labels, -1,
          AppText.get(R.string.mybible_catalogue),
          AppText.get(R.string.ui_aucun_plan_installe_parcourez_le_catalogue_mybible_c2cdcfc),
          this::browseCatalog,
          chosen -> followInstalled(active.get(chosen)));
    }, e -> activity.feedback(
        AppText.get(R.string.ui_la_bibliotheque_des_plans_na_pas_pu_etre_lue_5818de6)));
  }

  /**
   * Following a plan creates its progress record and lifts download suppression before the details
   * page opens, so the next snapshot includes it and automatic downloads can resume.
   */
  private void followInstalled(@NonNull ModuleDescriptor module) {
    services.execute(() -> {
      services.myBibleProfile().ensureReadingPlanProgress(module.getAbbreviation());
      services.clearReadingPlanDownloadSuppression(module.getAbbreviation());
      return null;
    }, ignored -> activity.openReadingPlanDetails(module.getAbbreviation()),
        e -> activity.feedback(
            AppText.get(R.string.ui_ce_plan_na_pas_pu_etre_ajoute_4bf3c9e)));
  }

  /**
   * Loads the MyBible catalogue and offers its reading plans by title. A choice downloads with
   * openAfterInstall and manual both true, so the plan is followed as soon as it is installed.
   */
  private void browseCatalog() {
    loadingMessage = AppText.get(R.string.ui_recherche_dans_le_catalogue_mybible_02b529f);
    render();
    services.execute(() -> services.myBibleCatalog().load(false), catalog -> {
      ArrayList<MyBibleCatalogEntry> plans = new ArrayList<>();
      for (MyBibleCatalogEntry entry : catalog.getEntries()) {
        if (entry.getType() == ModuleType.READING_PLAN) plans.add(entry);
      }
      if (plans.isEmpty()) {
        activity.feedback(
            AppText.get(R.string.ui_aucun_plan_de_lecture_nest_actuellement_disponible_dans_le_569a5cc));
        render();
        return;
      }
      String[] labels = new String[plans.size()];
      for (int index = 0; index < plans.size(); index++) {
        labels[index] = plans.get(index).getTitle();
      }
      BibleChoiceSheet.show(activity,
          AppText.get(R.string.ui_plans_mybible_33cdac5), labels, -1,
          chosen -> startCatalogDownload(
              plans.get(chosen), true, true));
    }, e -> activity.feedback(
        AppText.get(R.string.ui_le_catalogue_des_plans_mybible_est_momentanement_inaccessi_468377b)));
  }

  /**
   * Looks up a plan in the MyBible catalogue by abbreviation, ignoring case, and starts its
   * download. A key already in downloadAttempts returns at once. When the plan is not found or the
   * catalogue fails, the key is released and an error recorded, so the next call may try again.
   */
  private void resolveAndDownload(
      @NonNull String abbreviation, boolean userInitiated) {
    String key = abbreviation.toLowerCase(Locale.ROOT);
    if (!downloadAttempts.add(key)) return;
    planErrors.remove(key);
    planActivity.put(key, AppText.get(R.string.ui_recherche_du_plan_dans_le_catalogue_mybible_975df8f));
    loadingMessage = AppText.get(R.string.ui_telechargement_et_installation_en_arriere_plan_3db0513);
    render();
    services.execute(() -> services.myBibleCatalog().load(false), catalog -> {
      MyBibleCatalogEntry found = null;
      for (MyBibleCatalogEntry entry : catalog.getEntries()) {
        if (entry.getType() == ModuleType.READING_PLAN
            && entry.getAbbreviation().equalsIgnoreCase(abbreviation)) {
          found = entry;
          break;
        }
      }
      if (found == null) {
        planErrors.put(key, AppText.get(R.string.ui_ce_plan_nest_pas_present_dans_le_catalogue_mybible_il_na_p_8781b93));
        downloadAttempts.remove(key);
        render();
        return;
      }
      // userInitiated is passed on as manual, and openAfterInstall is false: the card reloads
      // after install instead of opening the plan.
      startCatalogDownload(found, false, userInitiated);
    }, e -> {
      downloadAttempts.remove(key);
      planErrors.put(key, AppText.get(R.string.ui_le_catalogue_mybible_est_inaccessible_votre_progression_es_1aa813a));
      loadingMessage = null;
      render();
    });
  }

  /**
   * Marks the plan as downloading, shows the title in the progress text and enqueues the download
   * in the background. The returned work id is observed. An enqueue failure releases the key and
   * stores the error message.
   */
  private void startCatalogDownload(
      @NonNull MyBibleCatalogEntry entry,
      boolean openAfterInstall,
      boolean manual) {
    String key = entry.getAbbreviation().toLowerCase(Locale.ROOT);
    downloadAttempts.add(key);
    planErrors.remove(key);
    planActivity.put(key, AppText.get(R.string.ui_telechargement_et_installation_de_c28a0d2) + entry.getTitle() + " »…");
    loadingMessage = AppText.get(R.string.ui_telechargement_et_installation_de_c28a0d2)
        + entry.getTitle() + " »…";
    render();
    services.execute(() -> services.myBibleDownloads().enqueue(entry), id -> {
      if (!activity.isCurrent(generation)) return;
      observeDownload(id, entry, openAfterInstall, manual);
    }, e -> {
      downloadAttempts.remove(key);
      planErrors.put(key, message(e, AppText.get(R.string.ui_le_telechargement_du_plan_a_echoue_9ead895)));
      loadingMessage = null;
      render();
    });
  }

  /**
   * Watches the download's WorkInfo on the activity's lifecycle. While running it turns the "done"
   * and "total" progress values into a percentage: 150 of 600 gives 25 %. Once finished it removes
   * itself, then either waits for the module to appear or records the worker's "error" output, or
   * a generic failure text.
   */
  private void observeDownload(
      @NonNull UUID id,
      @NonNull MyBibleCatalogEntry entry,
      boolean openAfterInstall,
      boolean manual) {
    if (!observedDownloads.add(id)) return;
    LiveData<WorkInfo> live = WorkManager.getInstance(activity).getWorkInfoByIdLiveData(id);
    Observer<WorkInfo> observer = new Observer<WorkInfo>() {
      @Override public void onChanged(WorkInfo info) {
        if (info == null || !activity.isCurrent(generation)) return;
        if (!info.getState().isFinished()) {
          long done = info.getProgress().getLong("done", 0L);
          long total = info.getProgress().getLong("total", 0L);
          if (total > 0) {
            loadingMessage = AppText.get(R.string.ui_telechargement_de_f118454)
                + entry.getTitle() + " » · " + Math.min(100, done * 100 / total) + " %";
          }
          if (total > 0) {
            planActivity.put(entry.getAbbreviation().toLowerCase(Locale.ROOT),
                loadingMessage);
          }
          render();
          return;
        }
        live.removeObserver(this);
        observedDownloads.remove(id);
        if (info.getState() == WorkInfo.State.SUCCEEDED) {
          loadingMessage = AppText.get(R.string.installing_named_plan)
              + entry.getTitle() + " »…";
          waitForInstalledModule(entry, openAfterInstall, manual, 0);
        } else {
          downloadAttempts.remove(entry.getAbbreviation().toLowerCase(Locale.ROOT));
          String error = info.getOutputData().getString("error");
          planErrors.put(entry.getAbbreviation().toLowerCase(Locale.ROOT),
              error == null ? AppText.get(R.string.ui_le_module_du_plan_na_pas_pu_etre_telecharge_f66834f) : error);
          loadingMessage = null;
          render();
        }
      }
    };
    live.observe(activity, observer);
  }

  /**
   * Polls the module catalogue after a download succeeds, because the installed module can appear
   * later. Each retry waits 750 ms, up to 24 retries, so checking stops about 18 seconds after the
   * first try. A found module is followed or the card reloads; otherwise an error is recorded and
   * the key released.
   */
  private void waitForInstalledModule(
      @NonNull MyBibleCatalogEntry entry, boolean openAfterInstall,
      boolean manual, int attempt) {
    services.execute(() -> {
      ModuleDescriptor module = findPlan(
          services.catalog().list(), entry.getAbbreviation());
      // Manual downloads that won't be opened lift download suppression here; followInstalled does
      // the same for the others.
      if (module != null && manual && !openAfterInstall) {
        services.clearReadingPlanDownloadSuppression(entry.getAbbreviation());
      }
      return module;
    }, module -> {
      if (module == null && attempt < 24) {
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> waitForInstalledModule(entry, openAfterInstall, manual, attempt + 1),
            750L);
        return;
      }
      if (module != null) {
        if (openAfterInstall) followInstalled(module);
        else reload();
        return;
      }
      downloadAttempts.remove(entry.getAbbreviation().toLowerCase(Locale.ROOT));
      planErrors.put(entry.getAbbreviation().toLowerCase(Locale.ROOT),
          AppText.get(R.string.ui_le_module_a_ete_recu_mais_son_installation_nest_pas_termin_8f47fb9));
      loadingMessage = null;
      render();
    }, e -> {
      downloadAttempts.remove(entry.getAbbreviation().toLowerCase(Locale.ROOT));
      planErrors.put(entry.getAbbreviation().toLowerCase(Locale.ROOT),
          AppText.get(R.string.ui_linstallation_du_plan_na_pas_pu_etre_verifiee_ae2620b));
      loadingMessage = null;
      render();
    });
  }

  /**
   * Returns a working copy of the plan's progress, made by re-parsing the JSON text, so later puts
   * never change PlanState.progress. The copy always has moduleAbbreviation, a completedItemIds
   * array and a valid startDate.
   */
  @NonNull
  private JSONObject ensureProgressPayload(@NonNull PlanState plan) {
    JSONObject payload;
    try {
      payload = plan.progress == null ? new JSONObject()
          : new JSONObject(plan.progress.toString());
    } catch (JSONException e) {
      payload = new JSONObject();
    }
    try {
      payload.put("moduleAbbreviation", plan.abbreviation);
      if (payload.optJSONArray("completedItemIds") == null) {
        payload.put("completedItemIds", new JSONArray());
      }
      ensureStartDate(payload, payload.optJSONArray("completedItemIds"));
    } catch (JSONException ignored) {
      // Non-null keys and plain values do not make these puts fail.
    }
    return payload;
  }

  /**
   * Keeps a startDate that parses as an ISO date. Otherwise it sets startDate to today minus one
   * day less than the highest completed day. Example: a latest day of 5 gives a date four days
   * ago; no completed items give today.
   */
  private void ensureStartDate(
      @NonNull JSONObject payload, @Nullable JSONArray completed)
      throws JSONException {
    String value = payload.optString("startDate", "").trim();
    if (!value.isEmpty()) {
      try {
        LocalDate.parse(value);
        return;
      } catch (RuntimeException ignored) {
        // Replace a malformed start date with a derived date below.
      }
    }
    int latestDay = 1;
    if (completed != null) {
      for (int index = 0; index < completed.length(); index++) {
        latestDay = Math.max(latestDay,
            ReadingPlanProgress.dayOf(completed.optInt(index, 0)));
      }
    }
    payload.put("startDate", LocalDate.now()
        .minusDays(Math.max(0, latestDay - 1)).toString());
  }

  private int currentDay(
      @NonNull PlanState plan, @NonNull JSONObject progress) {
    return ReadingPlanProgress.currentDay(
        plan.definition, progress, LocalDate.now());
  }

  /**
   * Counts entries in completedItemIds, duplicates included.
   */
  private static int completedCount(@NonNull JSONObject progress) {
    JSONArray ids = progress.optJSONArray("completedItemIds");
    return ids == null ? 0 : ids.length();
  }

  private static boolean isComplete(@NonNull JSONObject progress, int readingId) {
    JSONArray ids = progress.optJSONArray("completedItemIds");
    if (ids == null) return false;
    for (int index = 0; index < ids.length(); index++) {
      if (ids.optInt(index, -1) == readingId) return true;
    }
    return false;
  }

  /**
   * First active reading-plan module whose abbreviation matches ignoring case, or null when the
   * list is null or nothing matches.
   */
  @Nullable
  private static ModuleDescriptor findPlan(
      @Nullable List<ModuleDescriptor> modules, @NonNull String abbreviation) {
    if (modules == null) return null;
    for (ModuleDescriptor module : modules) {
      if (module.isActive()
          && module.getType() == ModuleType.READING_PLAN
          && module.getAbbreviation().equalsIgnoreCase(abbreviation)) {
        return module;
      }
    }
    return null;
  }

  /**
   * Fallback progress text naming the plan, used by renderPlan when no per-plan activity text is
   * stored.
   */
  @NonNull
  private static String loadingMessage(@NonNull String abbreviation) {
    return AppText.get(R.string.ui_le_plan_f28aea7) + abbreviation
        + AppText.get(R.string.ui_est_en_cours_de_recherche_ou_dinstallation_b7d9168);
  }

  private static String frequencyLabel(@NonNull JSONObject payload) {
    return selectedDaysLabel(savedDaysMask(payload));
  }

  /**
   * Title for scheduled notifications: planTitle, then moduleAbbreviation, then the generic plan
   * label.
   */
  private static String planTitle(@NonNull JSONObject payload) {
    return payload.optString("planTitle", payload.optString(
        "moduleAbbreviation", AppText.get(R.string.ui_plan_de_lecture_79ba054)));
  }

  /**
   * Parses an integer and clamps it into [minimum, maximum]; any parse failure returns fallback.
   * "25" for hours gives 23; "x" gives the fallback.
   */
  private static int parseBounded(
      String value, int fallback, int minimum, int maximum) {
    try {
      return Math.max(minimum, Math.min(maximum, Integer.parseInt(value)));
    } catch (RuntimeException e) {
      return fallback;
    }
  }

  /**
   * Uses the throwable's message unless the throwable or its message is null or blank.
   */
  @NonNull
  private static String message(Throwable error, @NonNull String fallback) {
    return error == null
        || error.getMessage() == null
        || error.getMessage().trim().isEmpty() ? fallback : error.getMessage();
  }

  /**
   * Result of one background load, handed to the main thread: the sorted plans, the installed plan
   * modules and whether reconciling the workspaces changed anything.
   */
  private static final class Snapshot {
    final List<PlanState> plans;
    final List<ModuleDescriptor> installed;
    final boolean workspacesChanged;

    Snapshot(
        List<PlanState> plans, List<ModuleDescriptor> installed,
        boolean workspacesChanged) {
      this.plans = plans;
      this.installed = installed;
      this.workspacesChanged = workspacesChanged;
    }
  }

  /**
   * Everything rendering needs for one followed plan. definition is null when the module is not
   * installed or could not be read; moduleInstalled says which of the two applies.
   */
  private static final class PlanState {
    final String abbreviation;
    final String progressId;
    final JSONObject progress;
    final ModuleDescriptor module;
    final ReadingPlanRepository.Definition definition;
    final String error;
    final boolean moduleInstalled;
    final boolean downloadSuppressed;
    final Map<Integer, String> bookNames;
    final long updatedAt;

    PlanState(
        String abbreviation,
        String progressId,
        JSONObject progress,
        ModuleDescriptor module,
        ReadingPlanRepository.Definition definition,
        String error,
        Map<Integer, String> bookNames,
        long updatedAt,
        boolean downloadSuppressed) {
      this.abbreviation = abbreviation;
      this.progressId = progressId;
      this.progress = progress;
      // Normalizes the progress object it was given, before storing the definition. That object
      // belongs to the snapshot entry, so the change stays with this state.
      ReadingPlanProgress.normalize(definition, progress);
      this.module = module;
      this.definition = definition;
      this.error = error;
      moduleInstalled = module != null;
      this.downloadSuppressed = downloadSuppressed;
      this.bookNames = bookNames == null
          ? Collections.emptyMap() : bookNames;
      this.updatedAt = updatedAt;
    }

    @NonNull
    String key() {
      return abbreviation.toLowerCase(Locale.ROOT);
    }
  }

  /**
   * Pill-shaped progress bar with a gradient fill. visibleProgress starts at the final value, so
   * with animations off the bar is drawn full size at once. When animations are on, attaching
   * animates it up from zero.
   */
  private static final class PlanProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float progress;
    private float visibleProgress;
    private ValueAnimator animator;

    PlanProgressBar(@NonNull Context context, float value) {
      super(context);
      progress = Math.max(0f, Math.min(1f, value));
      visibleProgress = progress;
      setContentDescription(Math.round(progress * 100f) + AppText.get(R.string.ui_pour_cent_termine_0b4e391));
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (!ValueAnimator.areAnimatorsEnabled()) return;
      animator = ValueAnimator.ofFloat(0f, progress);
      animator.setDuration(480L);
      animator.setInterpolator(new DecelerateInterpolator());
      animator.addUpdateListener(value -> {
        visibleProgress = (float) value.getAnimatedValue();
        invalidate();
      });
      animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
      // Cancelling on detach stops update callbacks from invalidating a view that is no longer
      // shown.
      if (animator != null) animator.cancel();
      super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // A radius of half the height gives round ends. The gradient is created over the full width,
      // so the visible part shows only its left side.
      float radius = getHeight() / 2f;
      paint.setColor(BibleUi.dark(getContext()) ? 0xFF353644 : 0xFFE9EDF6);
      canvas.drawRoundRect(
          new RectF(0f, 0f, getWidth(), getHeight()), radius, radius, paint);
      if (progress <= 0f) return;
      paint.setShader(new LinearGradient(
          0f, 0f, getWidth(), 0f, new int[] {0xFF927BFF, 0xFFB6A5FF},
          null, Shader.TileMode.CLAMP));
      canvas.drawRoundRect(
          new RectF(0f, 0f, getWidth() * visibleProgress, getHeight()),
          radius, radius, paint);
      paint.setShader(null);
    }
  }

  /**
   * Circular progress ring with the percentage in the middle. The arc animates from 0 on attach;
   * the label always shows the final percent.
   */
  private static final class ProgressRing extends View {
    private final int percent;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float visiblePercent;
    private ValueAnimator animator;

    ProgressRing(@NonNull Context context, int percent) {
      super(context);
      this.percent = Math.max(0, Math.min(100, percent));
      visiblePercent = this.percent;
      setContentDescription(this.percent + AppText.get(R.string.ui_pour_cent_termine_0b4e391));
    }

    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (!ValueAnimator.areAnimatorsEnabled()) return;
      animator = ValueAnimator.ofFloat(0f, percent);
      animator.setDuration(560L);
      animator.setInterpolator(new DecelerateInterpolator());
      animator.addUpdateListener(value -> {
        visiblePercent = (float) value.getAnimatedValue();
        invalidate();
      });
      animator.start();
    }

    @Override protected void onDetachedFromWindow() {
      if (animator != null) animator.cancel();
      super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
      float centerX = getWidth() / 2f;
      float centerY = getHeight() / 2f;
      float stroke = BibleUi.dp(getContext(), 8);
      // The radius keeps the whole stroke and a 2dp margin inside the view's shorter side.
      float radius = Math.min(getWidth(), getHeight()) / 2f
          - stroke / 2f - BibleUi.dp(getContext(), 2);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(stroke);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(BibleUi.dark(getContext()) ? 0xFF353644 : 0xFFEDF0F7);
      canvas.drawCircle(centerX, centerY, radius, paint);
      if (percent > 0) {
        paint.setShader(new LinearGradient(
            0f, 0f, getWidth(), getHeight(), 0xFFB49FFF,
            BibleUi.accentStrong(getContext()), Shader.TileMode.CLAMP));
        // Starts at -90 degrees, which is the top, and sweeps clockwise 3.6 degrees per percent:
        // 25% draws a quarter ring.
        canvas.drawArc(
            new RectF(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius),
            -90f, visiblePercent * 360f / 100f, false, paint);
        paint.setShader(null);
      }
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(BibleUi.dark(getContext()) ? 0xFFF0EEFA : 0xFF101032);
      paint.setTypeface(BibleUi.sans(getContext(), 500));
      paint.setTextSize(17f * getResources().getDisplayMetrics().scaledDensity);
      String label = percent + "%";
      Paint.FontMetrics metrics = paint.getFontMetrics();
      // Centres the text vertically by moving the baseline half of ascent plus descent, since
      // ascent is negative.
      canvas.drawText(label, centerX - paint.measureText(label) / 2f,
              centerY - (metrics.ascent + metrics.descent) / 2f, paint);
    }
  }

  /**
   * Custom switch drawn as a track with a sliding thumb. Clicks are wired by the caller, which
   * calls setChecked; accessibility reports it as a checkable Switch.
   */
  private static final class SwitchPill extends FrameLayout {
    private final View thumb;
    private boolean checked;

    SwitchPill(BibleActivity activity, boolean checked) {
      super(activity);
      thumb = new View(activity);
      LayoutParams thumbParams = new LayoutParams(
          BibleUi.dp(activity, 26), BibleUi.dp(activity, 26),
          Gravity.START | Gravity.CENTER_VERTICAL);
      thumbParams.leftMargin = BibleUi.dp(activity, 2);
      addView(thumb, thumbParams);
      thumb.setBackground(BibleUi.rounded(activity, 0xFFFFFFFF, 20));
      setChecked(checked);
    }

    boolean isChecked() { return checked; }

    /**
     * Updates the track, the description and the selected state. The thumb animates only once the
     * view has a width; before layout, onSizeChanged places it without animation.
     */
    void setChecked(boolean value) {
      checked = value;
      if (value) {
        GradientDrawable track = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {BibleUi.accentStrong(getContext()), 0xFFA38AFF});
        track.setCornerRadius(BibleUi.dp(getContext(), 20));
        setBackground(track);
      } else {
        setBackground(BibleUi.rounded(
            getContext(), BibleUi.inactiveSurface(getContext()), 20));
      }
      setContentDescription(AppText.get(R.string.ui_rappel_20486a5) + (checked ? AppText.get(R.string.ui_active_c138e04) : AppText.get(R.string.ui_desactive_1313ee6)));
      setSelected(checked);
      if (getWidth() > 0) {
        thumb.animate().translationX(thumbOffset()).setDuration(180L).start();
      }
    }

    /**
     * The right-hand position leaves 30dp: the 26dp thumb, its 2dp start margin and 2dp at the
     * end. On a 52dp track that is 22dp; it never goes below zero.
     */
    private float thumbOffset() {
      return checked ? Math.max(0, getWidth() - BibleUi.dp(getContext(), 30)) : 0f;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      thumb.animate().cancel();
      thumb.setTranslationX(thumbOffset());
    }

    /**
     * Reports the class name, checkability and checked state so accessibility services announce
     * this view as a switch.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      info.setClassName(Switch.class.getName());
      info.setCheckable(true);
      info.setChecked(checked);
    }
  }
}
