/*
 * Builds the home-screen card for today's devotional and keeps it current. create lays out the
 * views and calls load, which reads the catalog and progress off the main thread, then fills the
 * views from a Data snapshot. load needs create to have run first, because it writes into actions.
 * Every callback checks the generation captured at construction, so results that arrive after
 * navigation are dropped. While the card is attached, dayRefresh checks once a minute and reloads
 * when the date has changed; a favorite toggle or source change also ends in load.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.catalog.LanguageModuleDefaults;
import com.ixvitor.bible.bible.data.DevotionalRepository;
import com.ixvitor.bible.bible.data.DevotionalStore;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class DevotionalHomeCard {
    private final BibleActivity activity;
    private final BibleServices services;
    /**
     * This is the navigation generation the card belongs to; once isCurrent fails for it, the card
     * stops updating.
     */
    private final long generation;
    private final LinearLayout copy;
    private final TextView eyebrow;
    private final TextView date;
    private final TextView title;
    private final TextView source;
    private final TextView preview;
    /**
     * Assigned in create, so load's result callback depends on create having run.
     */
    private LinearLayout actions;
    private List<ModuleDescriptor> choices = new ArrayList<>();
    private DevotionalRepository.Definition definition;
    private DevotionalRepository.Entry entry;
    /**
     * True while a favorite toggle is in flight, which blocks a second toggle.
     */
    private boolean changing;
    /**
     * Date of the last successful render; it stays null until then, so the first refresh tick
     * reloads.
     */
    private LocalDate renderedDate;
    private final Handler dayHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every 60 seconds and reloads only when the local date differs from
     * renderedDate, so a card left open overnight switches days within a minute. Once the
     * generation is stale, it returns before rescheduling and the chain stops.
     */
    private final Runnable dayRefresh = new Runnable() {
        @Override
        public void run() {
            if (!activity.isCurrent(generation)) return;
            if (renderedDate == null || !renderedDate.equals(LocalDate.now())) load();
            dayHandler.postDelayed(this, 60_000);
        }
    };

    /**
     * Creates the text views with placeholder captions; nothing is laid out or loaded until
     * create.
     */
    DevotionalHomeCard(BibleActivity activity, BibleServices services, long generation) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
        copy = BibleUi.column(activity);
        eyebrow = BibleUi.text(activity, AppText.get(R.string.ui_devotion_du_jour_c134701), 10, 0xff70758d);
        date = BibleUi.text(activity, "", 12, 0xff111111);
        title = BibleUi.text(activity, AppText.get(R.string.ui_votre_meditation_du_jour_5566756), 25, 0xff111111);
        source = BibleUi.text(activity, "", 11, 0xff70758d);
        preview = BibleUi.text(activity, AppText.get(R.string.ui_chargement_01cba1d), 16, 0xff111111);
    }

    View create() {
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(BibleUi.rounded(activity, DevotionalContent.cardTint(activity), 21));
        hero.setClipToOutline(true);
        hero.addView(new BibleArtworkView(activity, 6),
                new FrameLayout.LayoutParams(dp(154), dp(228), Gravity.BOTTOM | Gravity.END));
        copy.setPadding(dp(18), dp(16), dp(18), dp(16));
        eyebrow.setTypeface(BibleUi.sans(activity, 500));
        eyebrow.setLetterSpacing(0.10f);
        copy.addView(eyebrow);
        date.setPadding(0, dp(11), 0, dp(5));
        copy.addView(date);
        title.setTypeface(BibleUi.serif(activity, 600));
        title.setPadding(0, 0, dp(28), dp(6));
        copy.addView(title);
        copy.addView(source);
        preview.setTypeface(BibleUi.serif(activity, 400));
        preview.setMaxLines(3);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setPadding(0, dp(15), dp(36), dp(12));
        copy.addView(preview);
        actions = BibleUi.column(activity);
        copy.addView(actions);
        hero.addView(copy, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(16);
        hero.setLayoutParams(params);
        // The timer runs only while the card is attached. Removing callbacks before posting keeps
        // a reattach from starting a second timer chain.
        hero.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                dayHandler.removeCallbacks(dayRefresh);
                dayHandler.postDelayed(dayRefresh, 60_000);
            }

            @Override public void onViewDetachedFromWindow(View view) {
                dayHandler.removeCallbacks(dayRefresh);
            }
        });
        load();
        return hero;
    }

    private int dp(float value) { return BibleUi.dp(activity, value); }

    /**
     * The background step keeps active devotion modules, orders them by language defaults, and
     * picks the one whose abbreviation matches the saved widget source, ignoring case. The loop
     * does not stop at a match, so the last matching module wins; with no match the first ordered
     * module is used. With no module at all, Data carries a null definition and the empty state is
     * shown.
     */
    private void load() {
        services.execute(() -> {
            List<ModuleDescriptor> all = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.DEVOTIONS) all.add(module);
            }
            List<ModuleDescriptor> modules = services.orderDefaultModules(
                    all, LanguageModuleDefaults.Role.DEVOTIONAL);
            String preferred = activity.getSharedPreferences("bible-devotional-widget", Context.MODE_PRIVATE)
                    .getString("source", null);
            ModuleDescriptor module = null;
            for (ModuleDescriptor candidate : modules) {
                if (candidate.getAbbreviation().equalsIgnoreCase(preferred == null ? "" : preferred)) {
                    module = candidate;
                }
            }
            if (module == null && !modules.isEmpty()) module = modules.get(0);
            if (module == null) return new Data(modules, null, null, new JSONObject());
            DevotionalRepository.Definition selected = services.devotions().load(module.getId());
            JSONObject state = services.devotionalProgress().load(module.getAbbreviation());
            // The entry day comes from today's date and the reading start stored in this module's
            // progress state.
            int day = selected.key(LocalDate.now(), services.devotionalProgress().start(state));
            return new Data(modules, selected,
                    services.devotions().entry(module.getId(), day), state);
        }, data -> {
            // In the UI step, actions are rebuilt on every load, which also detaches any earlier
            // passage chip.
            if (!activity.isCurrent(generation)) return;
            renderedDate = LocalDate.now();
            choices = data.modules;
            definition = data.definition;
            entry = data.entry;
            date.setText(LocalDate.now().format(DateTimeFormatter.ofPattern(
                    "EEEE d MMMM", AppLanguage.displayLocale())));
            actions.removeAllViews();
            // With no devotional module installed, the card shows only a prompt and an add button.
            if (definition == null) {
                title.setText(AppText.get(R.string.ui_un_rendez_vous_avec_la_parole_9c50e0e));
                source.setText(AppText.get(R.string.ui_choisissez_un_devotionnel_6f6f121));
                preview.setText(AppText.get(R.string.ui_ajoutez_une_collection_pour_retrouver_ici_sa_meditation_qu_4f61cd8));
                actions.addView(BibleUi.button(activity,
                        AppText.get(R.string.ui_ajouter_un_devotionnel_2438bb3),
                        () -> activity.openDevotionalCatalog()));
                return;
            }
            // Without an entry for today, the card still shows the collection title, but omits the
            // reading minutes.
            source.setText(definition.title + (entry == null ? "" : " · " + entry.minutes() + " min"));
            title.setText(entry == null
                    ? AppText.get(R.string.ui_aucune_meditation_pour_ce_jour_82d8f6f) : entry.title);
            preview.setText(entry == null
                    ? AppText.get(R.string.ui_cette_collection_ne_contient_pas_darticle_a_la_date_du_jou_4a6cf03)
                    : DevotionalRepository.plain(entry.bodyHtml));
            if (entry != null) {
                // Only the first linked passage in the article gets a chip.
                List<DevotionalContent.Passage> passages = DevotionalContent.passages(
                        activity, definition.module.getId(), entry);
                if (!passages.isEmpty()) {
                    DevotionalContent.Passage passage = passages.get(0);
                    TextView verse = BibleUi.chip(activity,
                            AppText.get(R.string.ui_lire_le_passage_lie_6e4a1ac), false,
                            () -> DevotionalContent.open(
                                    activity, definition.module.getId(), passage));
                    actions.addView(verse);
                    // The chip starts with a generic caption. Its reference label is built in the
                    // background using the Bible returned for the passage's verse numbering. The
                    // label is applied only if the card is still current and the chip is still in
                    // the layout; failures are ignored, leaving the generic caption.
                    services.execute(() -> DevotionalContent.label(
                            services, services.findBible(
                                    passage.getVerseRef().getNumbering()), passage),
                            label -> {
                                if (activity.isCurrent(generation)
                                        && verse.getParent() != null) verse.setText(label);
                            }, ignored -> { });
                }
            }
            LinearLayout primary = BibleUi.row(activity);
            TextView read = BibleUi.text(activity, AppText.get(
                    entry == null ? R.string.ui_ouvrir_le_devotionnel_1d49bb4
                            : R.string.ui_lire_la_meditation_c1247cb), 12, Color.WHITE);
            read.setGravity(Gravity.CENTER);
            read.setPadding(dp(12), 0, dp(12), 0);
            read.setBackground(BibleUi.rounded(
                    activity, BibleUi.accentStrong(activity), 16));
            // Opens the module's devotional even when today has no entry.
            read.setOnClickListener(view -> activity.openDevotional(
                    definition.module.getId(), true));
            primary.addView(read, new LinearLayout.LayoutParams(0, dp(44), 1));
            // The icon is a star when today's day is in the favorites list of the loaded progress
            // state, and a bookmark otherwise; it is disabled when there is no entry.
            FrameLayout favorite = BibleUi.iconButton(activity, entry != null && DevotionalStore.contains(
                    data.state, "favorites", entry.day)
                    ? "star" : "bookmark", AppText.get(R.string.ui_favori_de_la_devotion_du_jour_9d91b80),
                    this::toggleFavorite);
            LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            saveParams.leftMargin = dp(7);
            saveParams.rightMargin = dp(7);
            favorite.setEnabled(entry != null);
            primary.addView(favorite, saveParams);
            TextView change = BibleUi.text(activity, definition.module.getAbbreviation() + "  ⌄",
                    11, 0xff111111);
            change.setGravity(Gravity.CENTER);
            change.setPadding(dp(10), 0, dp(10), 0);
            change.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 15));
            change.setOnClickListener(view -> chooseSource());
            primary.addView(change, new LinearLayout.LayoutParams(-2, dp(40)));
            LinearLayout.LayoutParams complete = new LinearLayout.LayoutParams(-1, -2);
            complete.topMargin = dp(12);
            actions.addView(primary, complete);
        }, error -> {
            if (!activity.isCurrent(generation)) return;
            title.setText(AppText.get(R.string.ui_devotion_du_jour_indisponible_50e5c74));
            preview.setText(AppText.get(R.string.ui_choisissez_une_collection_active_pour_retrouver_vos_lectur_ac3844e));
            actions.removeAllViews();
            actions.addView(BibleUi.quietButton(activity,
                    AppText.get(R.string.ui_choisir_un_devotionnel_0af10a2),
                    () -> activity.openDevotionalCatalog()));
        });
    }

    /**
     * After a choice, this instance reloads itself.
     */
    void chooseSource() { chooseSource(activity, this::load); }

    /**
     * Lists active devotion modules in catalog order, each labelled as abbreviation, a dot, then
     * the description, or the abbreviation again when no description is set. The generation is
     * captured at call time, so the sheet is not shown if the user navigated away meanwhile. A
     * choice stores the abbreviation under "source" in the same preferences that load reads, then
     * runs afterChoice.
     */
    static void chooseSource(BibleActivity activity, Runnable afterChoice) {
        BibleServices services = activity.services();
        long chooserGeneration = activity.navigationGeneration();
        services.execute(() -> {
            List<ModuleDescriptor> modules = new ArrayList<>();
            for (ModuleDescriptor candidate : services.catalog().list()) {
                if (candidate.isActive() && candidate.getType() == ModuleType.DEVOTIONS) {
                    modules.add(candidate);
                }
            }
            return modules;
        }, modules -> {
            if (!activity.isCurrent(chooserGeneration)) return;
            String[] labels = new String[modules.size()];
            for (int index = 0; index < labels.length; index++) {
                labels[index] = modules.get(index).getAbbreviation() + " · " +
                        modules.get(index).getMetadata().getOrDefault(
                                "description", modules.get(index).getAbbreviation());
            }
            BibleChoiceSheet.show(activity,
                    AppText.get(R.string.ui_devotionnel_du_widget_6147f3f), labels, -1,
                    AppText.get(R.string.ui_ajouter_un_devotionnel_2438bb3),
                    AppText.get(R.string.ui_aucun_devotionnel_installe_41a5c1c),
                    activity::openDevotionalCatalog, index -> {
                        activity.getSharedPreferences("bible-devotional-widget", Context.MODE_PRIVATE)
                                .edit()
                                .putString("source", modules.get(index).getAbbreviation())
                                .apply();
                        afterChoice.run();
                    });
        }, error -> activity.feedback(AppText.get(R.string.ui_les_devotionnels_sont_indisponibles_14464b2)));
    }

    /**
     * Taps are ignored while a toggle runs or when nothing is loaded. The flag is cleared in both
     * callbacks before the generation check, so it cannot stay set. On success the card reloads,
     * so the icon reflects the stored state.
     */
    private void toggleFavorite() {
        if (entry == null || definition == null || changing) return;
        changing = true;
        String abbreviation = definition.module.getAbbreviation();
        int day = entry.day;
        services.execute(
                () -> services.devotionalProgress().toggle(abbreviation, "favorites", day),
                result -> {
                    changing = false;
                    if (activity.isCurrent(generation)) load();
                }, error -> {
                    changing = false;
                    if (activity.isCurrent(generation)) {
                        activity.feedback(AppText.get(R.string.ui_le_favori_na_pas_pu_etre_enregistre_86c3945));
                    }
                });
    }

    /**
     * Carries the result of load's background step to its UI step.
     */
    private static final class Data {
        final List<ModuleDescriptor> modules;
        final DevotionalRepository.Definition definition;
        final DevotionalRepository.Entry entry;
        final JSONObject state;

        Data(List<ModuleDescriptor> modules, DevotionalRepository.Definition definition,
             DevotionalRepository.Entry entry, JSONObject state) {
            this.modules = modules;
            this.definition = definition;
            this.entry = entry;
            this.state = state;
        }
    }
}
