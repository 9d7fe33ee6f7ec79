/*
 * Shows one devotional module inside a workspace tab. It loads the module definition and saved
 * progress in the background, picks a date, loads that date's entry and renders it as a title, an
 * optional verse card, the body, passage links, a note button and favorite, copy, share and read
 * actions. Every load takes a new request token, and callbacks compare it, together with the
 * activity generation, so that stale results are dropped. The scroll position is saved 700 ms
 * after scrolling stops, on pause, and before the date changes, while restoreY carries the offset
 * to apply once the next render has laid out. Toggles and synced refreshes are serialized through
 * toggling and refreshPending.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.DevotionalRepository;
import com.ixvitor.bible.bible.data.DevotionalStore;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** In-workspace devotional reader bound to one tab; it keeps module content, date, panel and delayed scroll restoration together. */
public final class DevotionalTabScreen {
    /**
     * The generation is checked through activity.isCurrent before async results touch the UI. When
     * today is true, the saved date and scroll are ignored at start. ownerTabId records the
     * workspace tab that was active at construction.
     */
    private final BibleActivity activity; private final BibleServices services; private final long generation; private final String moduleId; private final boolean today; private final String ownerTabId;
    /**
     * These views are built in create() and stay null until then, which is why the
     * scroll-dependent methods test scroll for null.
     */
    private ScrollView scroll; private LinearLayout article; private TextView heading; private TextView dateButton;
    /**
     * definition stays null until the initial load succeeds, and most actions return early while
     * it is. progress is the JSON state that DevotionalStore.contains reads for "favorites" and
     * "read". currentDay is the key that definition.key derives from the date and the progress
     * start.
     */
    private DevotionalRepository.Definition definition; private LocalDate selectedDate; private JSONObject progress; private DevotionalRepository.Entry entry; private int currentDay;
    /**
     * Every load increments request, and only the newest value is honoured. loading is true while
     * a load is in flight, and loaded becomes true only after an entry load succeeds, so position
     * saving is blocked in between. toggling blocks a second toggle and defers refreshes.
     */
    private final String initialPanel; private final int initialScroll; private int restoreY; private int request; private boolean loading; private boolean loaded; private boolean toggling; private boolean refreshPending;
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel a pending save, which
     * debounces scroll persistence.
     */
    private final Handler positionHandler = new Handler(Looper.getMainLooper()); private final Runnable delayedPosition = this::persistPosition;

    /**
     * The panel and scroll captured here are the activity's values at construction time.
     * loadInitial and snapshot use them as the starting date and offset.
     */
    DevotionalTabScreen(BibleActivity activity, BibleServices services, long generation, String moduleId, boolean today) { this.activity = activity; this.services = services; this.generation = generation; this.moduleId = moduleId; this.today = today; ownerTabId = activity.activeWorkspaceTabId(); initialPanel = activity.activePanel(); initialScroll = activity.readerScrollY(); }

    /**
     * create() must run before any load, because loadInitial and loadDate write into heading,
     * dateButton, article and scroll.
     */
    public View create() { LinearLayout root = BibleUi.column(activity); root.setBackground(BibleUi.pageBackground(activity)); LinearLayout content = BibleUi.column(activity); BibleUi.pad(activity, content);
        LinearLayout top = BibleUi.row(activity); top.addView(BibleUi.iconButton(activity, "back", AppText.get(R.string.ui_retour_e5befb1), activity::leaveDevotional), new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The heading starts as a placeholder and is replaced by the definition title once the
        // module loads.
        heading = BibleUi.text(activity, AppText.get(R.string.ui_devotion_70c1f79), 15, 0xFF111111); heading.setTypeface(BibleUi.sans(activity, 500)); heading.setGravity(Gravity.CENTER); heading.setMaxLines(2); top.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); top.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_options_du_devotionnel_7ea61fb), this::options), new LinearLayout.LayoutParams(dp(44), dp(44))); content.addView(top);
        content.addView(activity.newWorkspaceTabStrip(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        // The previous and next buttons step one day through move(-1) and move(1).
        LinearLayout days = BibleUi.row(activity); days.setGravity(Gravity.CENTER); days.addView(BibleUi.iconButton(activity, "back", AppText.get(R.string.ui_jour_precedent_f9fa33a), () -> move(-1)), new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Tapping the date opens the calendar. loadDate replaces the placeholder text with the
        // date formatted as "d MMMM" in the display locale.
        dateButton = BibleUi.text(activity, AppText.get(R.string.ui_choisir_une_date_2550642), 13, 0xFF111111); dateButton.setGravity(Gravity.CENTER); dateButton.setMinimumHeight(dp(48)); dateButton.setPadding(dp(18), dp(9), dp(18), dp(9)); dateButton.setBackground(BibleUi.rounded(activity, 0xFFE4DDFF, 24)); dateButton.setOnClickListener(v -> calendar()); LinearLayout.LayoutParams dateParameters = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); dateParameters.leftMargin = dp(12); dateParameters.rightMargin = dp(12); days.addView(dateButton, dateParameters); days.addView(BibleUi.iconButton(activity, "chevron", AppText.get(R.string.ui_jour_suivant_6c0d8d6), () -> move(1)), new LinearLayout.LayoutParams(dp(48), dp(48))); LinearLayout.LayoutParams daysParameters = new LinearLayout.LayoutParams(-1, -2); daysParameters.topMargin = dp(12); daysParameters.bottomMargin = dp(17); content.addView(days, daysParameters);
        // The scroll view gets height 0 and weight 1, so it fills the space under the root
        // column's other children.
        article = BibleUi.column(activity); content.addView(article); scroll = BibleUi.scroll(activity, content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Scrolls are recorded only when an entry is shown and no load is running, so the
        // programmatic scrollTo(0, 0) made while loading is never saved. The activity's reader
        // offset updates at once, but the store write waits until 700 ms pass without a further
        // scroll event.
        ViewTreeObserver.OnScrollChangedListener scrollListener = () -> { if (loaded && !loading && activity.isCurrent(generation)) { activity.setReaderScrollY(scroll.getScrollY()); positionHandler.removeCallbacks(delayedPosition); positionHandler.postDelayed(delayedPosition, 700L); } };
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { @Override public void onViewAttachedToWindow(View v) { v.getViewTreeObserver().addOnScrollChangedListener(scrollListener); } @Override public void onViewDetachedFromWindow(View v) { v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener); } });
        // The load starts only after every view exists.
        loadInitial(); return root; }

    private int dp(float value) { return BibleUi.dp(activity, value); }
    /**
     * A callback is current only if the activity generation still matches and its token is the
     * latest one. For example, if load A takes request 1 and load B takes request 2, A's result
     * compares 1 to 2 and is discarded.
     */
    private boolean current(int value) { return activity.isCurrent(generation) && value == request; }

    /**
     * The module definition and then its progress are read off the main thread. Unless today is
     * set, the date comes from the initial panel, or from the saved "date" when the panel is null,
     * and a parse failure keeps today's date. restoreY takes the initial scroll when it is
     * positive and the saved "scroll" otherwise. loadDate is called with scrollTop false so that
     * this offset survives, and its persistPosition call does nothing because loaded is still
     * false.
     */
    private void loadInitial() { loading = true; article.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_chargement_de_votre_devotionnel_4889ebf))); int value = ++request; String panel = initialPanel; int startingY = initialScroll; services.execute(() -> { DevotionalRepository.Definition loadedModule = services.devotions().load(moduleId); JSONObject loadedProgress = services.devotionalProgress().load(loadedModule.module.getAbbreviation()); return new Initial(loadedModule, loadedProgress); }, initial -> { if (!current(value)) return; definition = initial.definition; progress = initial.state; heading.setText(definition.title); selectedDate = LocalDate.now(); if (!today) { try { selectedDate = LocalDate.parse(panel == null ? progress.optString("date") : panel); } catch (RuntimeException ignored) { } restoreY = startingY > 0 ? startingY : progress.optInt("scroll", 0); } loadDate(selectedDate, false); }, error -> { if (current(value)) { loading = false; unavailable(error.getMessage()); } }); }

    /**
     * By default, the position reached on the old date is saved before switching.
     */
    private void loadDate(LocalDate date, boolean scrollTop) { loadDate(date, scrollTop, true); }
    /**
     * persistPosition runs before selectedDate changes, so the saved offset belongs to the date
     * being left. Clearing entry and loaded, and taking a new token, stops the scroll listener and
     * any older callbacks from writing while the new entry loads. scrollTop also zeroes restoreY
     * so that the post-render scroll goes to the top.
     */
    private void loadDate(LocalDate date, boolean scrollTop, boolean persistCurrent) { if (definition == null) return; if (persistCurrent) persistPosition(); selectedDate = date; dateButton.setText(date.format(DateTimeFormatter.ofPattern("d MMMM", AppLanguage.displayLocale()))); currentDay = definition.key(date, services.devotionalProgress().start(progress)); loading = true; entry = null; loaded = false; int value = ++request; article.removeAllViews(); article.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_chargement_de_la_meditation_eed4adb))); if (scrollTop) { restoreY = 0; scroll.scrollTo(0, 0); }
        // The day is copied into a local so the background task uses the value current at call
        // time. progress is replaced with the freshly read state. The scroll is restored inside
        // scroll.post so it runs after the new views are laid out, and then the resulting position
        // is stored.
        int day = currentDay; services.execute(() -> loadArticle(day), data -> { if (!current(value)) return; loading = false; entry = data.entry; progress = data.state; loaded = true; render(data.quote, data.label); scroll.post(() -> { if (current(value)) { scroll.scrollTo(0, restoreY); persistPosition(); } }); }, error -> { if (current(value)) { loading = false; unavailable(error.getMessage()); } }); }

    /**
     * This runs on the background executor. The entry can be null, and the quote comes only from
     * the first linked passage, staying EMPTY when there is no entry or no passage. Progress is
     * re-read so the action icons reflect the latest favorites and read state.
     */
    ArticleData loadArticle(int day) throws java.io.IOException { DevotionalRepository.Entry loaded = services.devotions().entry(moduleId, day); DevotionalContent.Excerpt excerpt = DevotionalContent.Excerpt.EMPTY; if (loaded != null) { List<DevotionalContent.Passage> links = DevotionalContent.passages(activity, moduleId, loaded); if (!links.isEmpty()) excerpt = DevotionalContent.excerpt(services, links.get(0)); } return new ArticleData(loaded, excerpt.text, excerpt.label, services.devotionalProgress().load(definition.module.getAbbreviation())); }

    /**
     * With no entry for the day, an empty state is shown whose button lists the available days.
     */
    private void render(String quote, String translation) { article.removeAllViews(); if (entry == null) { TextView empty = serif(AppText.get(R.string.ui_aucune_lecture_pour_ce_jour_b5d0043), 28); article.addView(empty); article.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_cette_collection_na_pas_darticle_a_cette_date_choisissez_u_54bd87e))); article.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_lectures_disponibles_0d2b723), this::availableDays)); return; }
        // The subtitle joins the entry's reading minutes, a label and the module abbreviation.
        TextView title = serif(entry.title, 31); title.setPadding(0, 0, 0, dp(9)); article.addView(title); article.addView(BibleUi.text(activity, entry.minutes() + AppText.get(R.string.ui_min_de_lecture_efd4561) + definition.module.getAbbreviation(), 12, 0xFF70758D));
        // The verse card appears only when a quote was found. Its chip opens the first passage,
        // and the artwork sits at the bottom-right corner behind the verse column.
        if (!quote.isEmpty()) { FrameLayout card = new FrameLayout(activity); card.setBackground(BibleUi.rounded(activity, DevotionalContent.cardTint(activity), 20)); card.setClipToOutline(true); card.addView(new BibleArtworkView(activity, 6), new FrameLayout.LayoutParams(dp(112), dp(126), Gravity.END | Gravity.BOTTOM)); LinearLayout verse = BibleUi.column(activity); verse.setPadding(dp(18), dp(17), dp(34), dp(18)); verse.addView(BibleUi.chip(activity, translation, false, this::openFirstPassage)); TextView text = serif(quote, 22); text.setTypeface(BibleUi.serif(activity, 400)); text.setLineSpacing(dp(3), 1); text.setPadding(0, dp(10), 0, 0); verse.addView(text); card.addView(verse, new FrameLayout.LayoutParams(-1, -2)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(18); p.bottomMargin = dp(17); article.addView(card, p); }
        // The body size never drops below 17 sp: an appearance size of 14 gives 17, and 20 stays
        // 20. LinkMovementMethod makes the links in the formatted HTML clickable.
        TextView body = BibleUi.text(activity, "", Math.max(17, services.appearance().getFontSizeSp()), 0xFF111111); body.setTypeface(BibleUi.serif(activity, 400)); body.setLineSpacing(dp(4), 1); body.setGravity(Gravity.TOP); body.setText(DevotionalContent.formatted(activity, moduleId, entry.bodyHtml, entry.images)); body.setMovementMethod(LinkMovementMethod.getInstance()); body.setPadding(0, dp(12), 0, dp(16)); article.addView(body);
        // Each passage gets a button with a generic label first, and the real label is resolved in
        // the background. When no Bible matches the passage numbering, a fallback text is used.
        // The label is applied only while the button is still attached, because a later render
        // removes the old views, and errors leave the generic label.
        for (DevotionalContent.Passage passage : DevotionalContent.passages(activity, moduleId, entry)) { TextView link = BibleUi.quietButton(activity, AppText.get(R.string.ui_lire_le_passage_lie_dans_la_bible_28afdf7), () -> DevotionalContent.open(activity, moduleId, passage)); article.addView(link); services.execute(() -> { String bibleId = services.findBible(passage.getVerseRef().getNumbering()); if (bibleId == null) return AppText.get(R.string.ui_lire_dans_la_bible_aab4bab); return DevotionalContent.label(services, bibleId, passage); }, label -> { if (activity.isCurrent(generation) && link.getParent() != null) link.setText(AppText.get(R.string.ui_lire_caa3834) + label + AppText.get(R.string.ui_dans_la_bible_6cfe902)); }, error -> { }); }
        // The save icon shows "star" when the day is among the favorites and "bookmark" otherwise.
        // The completion button's text reflects the read state, and both controls call toggle with
        // their field name.
        TextView reflection = BibleUi.quietButton(activity, AppText.get(R.string.ui_ma_reflexion_ecrire_une_note_5d29bb8), this::reflection); reflection.setBackground(BibleUi.rounded(activity, 0xFFE4DDFF, 18)); reflection.setMinimumHeight(dp(64)); LinearLayout.LayoutParams reflectionParameters = new LinearLayout.LayoutParams(-1, -2); reflectionParameters.topMargin = dp(10); reflectionParameters.bottomMargin = dp(17); article.addView(reflection, reflectionParameters); LinearLayout actions = BibleUi.row(activity); actions.setGravity(Gravity.CENTER); addAction(actions, DevotionalStore.contains(progress, "favorites", entry.day) ? "star" : "bookmark", AppText.get(R.string.ui_enregistrer_f7c8bcd), () -> toggle("favorites")); addAction(actions, "copy", AppText.get(R.string.ui_copier_cdd28e1), () -> copy(false)); addAction(actions, "share", AppText.get(R.string.ui_partager_cbcb7f0), () -> copy(true)); boolean read = DevotionalStore.contains(progress, "read", entry.day); TextView complete = BibleUi.text(activity, AppText.get(read ? R.string.devotion_completed : R.string.ui_marquer_comme_lu_43d20ee), 12, 0xFFFFFFFF); complete.setGravity(Gravity.CENTER); complete.setBackground(BibleUi.rounded(activity, BibleUi.accentStrong(activity), 17)); complete.setMinimumHeight(dp(48)); complete.setPadding(dp(8), dp(8), dp(8), dp(8)); complete.setOnClickListener(v -> toggle("read")); actions.addView(complete, new LinearLayout.LayoutParams(0, -2, 1)); article.addView(actions); BibleUi.gap(activity, article, 22); }

    /**
     * This creates the semibold (600) serif text used for titles and empty-state headings.
     */
    private TextView serif(String value, float size) { TextView text = BibleUi.text(activity, value, size, 0xFF111111); text.setTypeface(BibleUi.serif(activity, 600)); return text; }
    /**
     * Each action is a 48 dp wide column holding a 38 dp icon above a 9 sp caption.
     */
    private void addAction(LinearLayout parent, String icon, String label, Runnable action) { LinearLayout column = BibleUi.column(activity); column.setGravity(Gravity.CENTER); column.addView(BibleUi.iconButton(activity, icon, label, action), new LinearLayout.LayoutParams(dp(38), dp(38))); TextView text = BibleUi.text(activity, label, 9, 0xFF70758D); text.setGravity(Gravity.CENTER); column.addView(text); parent.addView(column, new LinearLayout.LayoutParams(dp(48), -2)); }

    /**
     * Steps are ignored while loading or before the module loads. adjacentDate returns null at the
     * edge of the available readings, which shows feedback instead of loading.
     */
    private void move(int step) { if (loading || definition == null) return; LocalDate next = definition.adjacentDate(selectedDate, services.devotionalProgress().start(progress), step); if (next == null) activity.feedback(AppText.get(R.string.ui_vous_etes_a_la_limite_des_lectures_disponibles_172ee2d)); else loadDate(next, true); }

    public void refreshSyncedData() {
        // A screen whose generation is no longer current ignores the refresh.
        if (!activity.isCurrent(generation)) return;
        // During a toggle, the refresh is only flagged, and toggle's completion callbacks run it
        // afterwards.
        if (toggling) { refreshPending = true; return; }
        refreshPending = false;
        if (definition == null || selectedDate == null) return;
        // The pending debounced save is cancelled so it cannot fire in the middle of the reload.
        positionHandler.removeCallbacks(delayedPosition);
        // The current offset is kept so that the reloaded entry returns to the same spot.
        restoreY = scroll == null ? restoreY : scroll.getScrollY();
        // persistCurrent is false, so a sync-driven reload writes no position of its own before
        // loading.
        loadDate(selectedDate, false, false);
    }

    /**
     * The sheet uses 0-based months, so a March date is passed as 2, and the chosen month is
     * shifted back by adding 1.
     */
    private void calendar() { if (definition != null && selectedDate != null) BibleDateTimeSheet.showDate(activity, selectedDate.getYear(), selectedDate.getMonthValue() - 1, selectedDate.getDayOfMonth(), (view, year, month, day) -> { if (activity.isCurrent(generation)) loadDate(LocalDate.of(year, month + 1, day), true); }); }
    /**
     * Every day is labelled using the selected year. Where definition.date returns null for that
     * year, the label shows the raw day number, and picking it shows feedback rather than loading.
     */
    private void availableDays() { if (definition == null) return; String[] labels = new String[definition.days.size()]; for (int i = 0; i < labels.length; i++) { LocalDate date = definition.date(definition.days.get(i), selectedDate.getYear(), services.devotionalProgress().start(progress)); labels[i] = date == null ? AppText.get(R.string.ui_jour_3c52b10) + definition.days.get(i) : date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", AppLanguage.displayLocale())); } BibleChoiceSheet.show(activity, AppText.get(R.string.ui_lectures_disponibles_0d2b723), labels, -1, index -> { LocalDate date = definition.date(definition.days.get(index), selectedDate.getYear(), services.devotionalProgress().start(progress)); if (date != null) loadDate(date, true); else activity.feedback(AppText.get(R.string.ui_choisissez_une_annee_bissextile_pour_cette_lecture_77f7256)); }); }

    /**
     * The day and abbreviation are captured before the background toggle, which also re-reads
     * progress. On success, a pending refresh takes priority, because it reloads the page anyway.
     * Otherwise the result is applied only if the same entry is still shown, and the page reloads
     * at its current offset. Failure always clears toggling and runs any deferred refresh.
     */
    private void toggle(String field) { if (entry == null || toggling || loading) return; toggling = true; int day = entry.day; String moduleAbbreviation = definition.module.getAbbreviation(); services.execute(() -> { services.devotionalProgress().toggle(moduleAbbreviation, field, day); return services.devotionalProgress().load(moduleAbbreviation); }, loadedProgress -> { toggling = false; if (refreshPending) { refreshSyncedData(); return; } if (activity.isCurrent(generation) && entry != null && entry.day == day) { progress = loadedProgress; restoreY = scroll.getScrollY(); loadDate(selectedDate, false); } }, error -> { toggling = false; if (refreshPending) refreshSyncedData(); if (activity.isCurrent(generation)) activity.feedback(AppText.get(R.string.ui_letat_de_lecture_na_pas_pu_etre_enregistre_8afd2a8)); }); }

    /**
     * The text is the entry title, then the module title, a dot and the ISO date, then a blank
     * line and the entry text. Sharing goes through a chooser, while copying confirms with
     * feedback even when no clipboard service is returned.
     */
    private void copy(boolean share) { if (entry == null) return; String value = entry.title + "\n" + definition.title + " · " + selectedDate + "\n\n" + entry.text; if (share) try { activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value), AppText.get(R.string.ui_partager_la_meditation_f23a2c1))); } catch (ActivityNotFoundException ignored) { activity.feedback(AppText.get(R.string.ui_aucune_application_de_partage_disponible_3aecb77)); } else { ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); if (manager != null) manager.setPrimaryClip(ClipData.newPlainText(entry.title, value)); activity.feedback(AppText.get(R.string.ui_meditation_copiee_1b0a290)); } }
    /**
     * Only the first linked passage is opened, matching the verse card's chip.
     */
    private void openFirstPassage() { if (entry == null) return; List<DevotionalContent.Passage> passages = DevotionalContent.passages(activity, moduleId, entry); if (!passages.isEmpty()) DevotionalContent.open(activity, moduleId, passages.get(0)); }
    /**
     * With no passage, an unanchored note editor opens. Otherwise the Bible for the first passage
     * is found in the background, and a note is opened on its range.
     */
    private void reflection() { if (entry == null) return; List<DevotionalContent.Passage> passages = DevotionalContent.passages(activity, moduleId, entry); if (passages.isEmpty()) activity.editNote(null, null, null); else { DevotionalContent.Passage passage = passages.get(0); services.execute(() -> services.findBible(passage.getVerseRef().getNumbering()), bibleId -> { if (activity.isCurrent(generation)) activity.editNoteRange(null, bibleId, passage.range); }, error -> activity.feedback(AppText.get(R.string.ui_le_passage_lie_nest_pas_disponible_be788d3))); } }
    /**
     * Menu indexes map in order to today, available days, favorites, completed readings, the
     * catalog, widget source and Bible windows. The widget source is written only after the module
     * has loaded.
     */
    private void options() { String[] labels = new String[] { AppText.get(R.string.ui_aujourdhui_ba0603b), AppText.get(R.string.ui_lectures_disponibles_0d2b723), AppText.get(R.string.ui_favoris_1020d90), AppText.get(R.string.ui_lectures_terminees_9817ed2), AppText.get(R.string.ui_choisir_un_devotionnel_0af10a2), AppText.get(R.string.ui_source_du_widget_23b042f), AppText.get(R.string.ui_fenetres_bible_d0e9ea9) }; new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_devotion_70c1f79)).setItems(labels, (dialog, which) -> { if (which == 0) loadDate(LocalDate.now(), true); else if (which == 1) availableDays(); else if (which == 2 || which == 3) filteredDays(which == 2 ? "favorites" : "read"); else if (which == 4) activity.openDevotionalCatalog(); else if (which == 5 && definition != null) { activity.getSharedPreferences("bible-devotional-widget", Context.MODE_PRIVATE).edit().putString("source", definition.module.getAbbreviation()).apply(); activity.feedback(AppText.get(R.string.ui_devotionnel_choisi_pour_le_widget_239d029)); } else if (which == 6) activity.openBibleWindows(); }).show(); }
    /**
     * Only days whose id appears in the given progress field are listed. Labels omit the year, an
     * empty list shows the empty-selection text, and a pick whose date does not exist that year
     * does nothing.
     */
    private void filteredDays(String field) { if (definition == null) return; List<Integer> visible = new ArrayList<>(); for (int day : definition.days) if (DevotionalStore.contains(progress, field, day)) visible.add(day); String[] labels = new String[visible.size()]; for (int i = 0; i < labels.length; i++) { LocalDate date = definition.date(visible.get(i), selectedDate.getYear(), services.devotionalProgress().start(progress)); labels[i] = date == null ? AppText.get(R.string.ui_jour_3c52b10) + visible.get(i) : date.format(DateTimeFormatter.ofPattern("d MMMM", AppLanguage.displayLocale())); } BibleChoiceSheet.show(activity, AppText.get("favorites".equals(field) ? R.string.ui_mes_favoris_8dd695c : R.string.ui_lectures_terminees_9817ed2), labels, -1, null, AppText.get(R.string.ui_aucune_lecture_dans_cette_selection_75d8d03), null, index -> { LocalDate date = definition.date(visible.get(index), selectedDate.getYear(), services.devotionalProgress().start(progress)); if (date != null) loadDate(date, true); }); }
    /**
     * With a null error message, the fallback says the module is absent or disabled.
     */
    private void unavailable(String message) { article.removeAllViews(); article.addView(serif(AppText.get(R.string.ui_devotionnel_indisponible_a1e6dff), 27)); article.addView(BibleUi.subtitle(activity, message == null ? AppText.get(R.string.ui_le_module_est_absent_ou_desactive_b9d0134) : message)); article.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_ouvrir_les_devotionnels_b0c4eb5), activity::openDevotionalCatalog)); }
    /**
     * The debounced save is cancelled and replaced by an immediate one, so the latest offset is
     * written when the host pauses.
     */
    public void onHostPause() { positionHandler.removeCallbacks(delayedPosition); persistPosition(); }
    /**
     * The module, day key, ISO date and offset are read on the main thread before the background
     * write. Writing is skipped unless an entry is fully loaded. Success is ignored, and a failure
     * shows feedback only while the screen is current.
     */
    private void persistPosition() { if (!loaded || loading || definition == null || selectedDate == null || scroll == null) return; String moduleAbbreviation = definition.module.getAbbreviation(); int dayKey = currentDay; int scrollY = scroll.getScrollY(); String panel = selectedDate.toString(); services.execute(() -> { services.devotionalProgress().position(moduleAbbreviation, dayKey, panel, scrollY); return null; }, ignored -> { }, error -> { if (activity.isCurrent(generation)) activity.feedback(AppText.get(R.string.ui_la_position_de_lecture_na_pas_pu_etre_enregistree_2b1d02d)); }); }
    /**
     * Returns the tab that was active when this screen was constructed.
     */
    public String ownerTabId() { return ownerTabId; }
    /**
     * Before the module loads, the snapshot repeats the initial panel and scroll so that a saved
     * tab keeps them. Afterwards, it reports the selected ISO date and the live offset.
     */
    public ReaderState snapshot() { if (definition == null) return new ReaderState("bible", "devotions", moduleId, null, 0, 0, 0, initialPanel, null, null, null, null, false, null, 0, initialScroll, 0); return new ReaderState("bible", "devotions", moduleId, null, 0, 0, 0, selectedDate == null ? null : selectedDate.toString(), null, null, null, null, false, null, 0, scroll == null ? 0 : scroll.getScrollY(), 0); }
    /**
     * Carries the definition and progress from the initial background load to its main-thread
     * callback.
     */
    private static final class Initial { final DevotionalRepository.Definition definition; final JSONObject state; Initial(DevotionalRepository.Definition definition, JSONObject state) { this.definition = definition; this.state = state; } }
    /**
     * Carries loadArticle's result, where entry may be null and quote and label come from the
     * excerpt.
     */
    static final class ArticleData { final DevotionalRepository.Entry entry; final String quote; final String label; final JSONObject state; ArticleData(DevotionalRepository.Entry entry, String quote, String label, JSONObject state) { this.entry = entry; this.quote = quote; this.label = label; this.state = state; } }

}
