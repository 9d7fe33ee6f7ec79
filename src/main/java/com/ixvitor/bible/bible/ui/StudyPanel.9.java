/*
 * Builds the cross-reference and map sections of a study view inside a shared results column.
 * Cross references are gathered on a background task through services.execute, from every active
 * cross-reference module and from personal references for the current passage. The results are
 * then turned into cards on the main thread. Each section render takes a token from beginSection,
 * and every callback and click checks it with sectionIsCurrent, so output from an outdated render
 * is dropped. The map section keeps its query, source and paging state in fields, so they survive
 * re-renders, and it debounces searches through a main-thread Handler.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.CrossReference;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class StudyPanel {

    /**
     * Per-section render state; a section's int generation is compared by sectionIsCurrent against
     * the token that beginSection returned for the render that started the work.
     */
    static final class StudySection {
        final String key;
        final View anchor;
        final LinearLayout content;
        boolean started;
        int generation;
        AdaptiveCardGrid row;
        int column;

        StudySection(String key, View anchor, LinearLayout content) {
            this.key = key;
            this.anchor = anchor;
            this.content = content;
        }
    }

    private BibleActivity activity;
    private BibleServices services;
    private LinearLayout results;
    private String activeModuleId;
    /**
     * Passed to activity.isCurrent by the map search-history binding, separately from the
     * per-section tokens.
     */
    private long generation;
    private VerseRange passageRange;
    private VerseRef position;
    /**
     * Bound to the main looper, so debounced map searches run on the UI thread where the views
     * they touch belong.
     */
    private final Handler mapHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingMapSearch;
    /**
     * Incremented on every keystroke in the map field.
     */
    private int mapRequest;
    private int mapOffset;
    private boolean mapExpanded;
    private String mapQuery = "";
    /**
     * An empty string selects the built-in OpenBible.info source, which is entry 0 in the source
     * picker; otherwise it holds an atlas module id.
     */
    private String mapSourceId;
    private List<ModuleDescriptor> mapAtlases = new ArrayList<>();

    /**
     * Passage verses, cross references and each target's text are read off the main thread, and
     * the cards are built in the success callback. Any exception in the background step goes to
     * the error callback, which offers a retry through this same method.
     */
    private void renderReferences(StudySection section) {
        int generation = beginSection(section);
        pageTitle(results, AppText.get(R.string.ui_references_croisees_1845859), null, 0xffe4ddff);
        // Without a position or an active Bible there is nothing to look up, so the section offers
        // navigation to the Bible tab instead.
        if (position == null || activeModuleId == null) {
            showEmpty(AppText.get(R.string.ui_choisissez_un_passage_pour_consulter_les_references_croise_6565583),
                    AppText.get(R.string.ui_ouvrir_la_bible_6b340e9), () -> activity.navigateTab("bible"));
            return;
        }
        TextView loading = BibleUi.subtitle(activity, AppText.get(R.string.ui_recherche_des_passages_lies_7f18638));
        results.addView(loading);
        services.execute(() -> {
            List<VerseRef> sourceRefs = new ArrayList<>();
            // Every verse of the displayed range is a lookup source, so a multi-verse passage
            // collects the references of all its verses.
            for (Verse source : readRange(activeModuleId, passageRange)) sourceRefs.add(source.getRef());
            // If the range yields no verses, the single current position is still used as the
            // source.
            if (sourceRefs.isEmpty()) sourceRefs.add(position);
            ReferenceData data = readCrossReferences(passageRange, sourceRefs);
            CrossReferenceText.Reader textReader = new CrossReferenceText.Reader(services, activeModuleId);
            List<PreparedReference> prepared = new ArrayList<>();
            for (ReferenceCard card : data.references) {
                // The target text is read here, in the background, so the UI callback only has to
                // lay out views.
                prepared.add(new PreparedReference(card, textReader.read(card.target)));
            }
            // The second argument is the count of active modules, so moduleCount below means
            // active cross-reference modules.
            return new PreparedReferenceData(prepared, data.activeModules, data.failedModules);
        }, data -> {
            // A newer render of this section may have started while the task ran; its stale result
            // is discarded.
            if (!sectionIsCurrent(section, generation)) return;
            activate(section);
            results.removeView(loading);
            // The plural "s" is added whenever the count is not 1: 0 and 3 results get it, and 1
            // does not.
            results.addView(BibleUi.subtitle(activity, safeReference(position) + " · " + data.items.size()
                    + AppText.get(R.string.ui_reference_f480557) + (data.items.size() == 1 ? "" : "s")));
            for (PreparedReference item : data.items) addPreparedReference(item, section, generation);
            // Some modules failed while others may have succeeded, so the cards that were loaded
            // stay, and a retry button is added below them.
            if (data.failedModules > 0) {
                results.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_certains_modules_de_references_nont_pas_pu_etre_lus_ca8329a)));
                results.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416),
                        () -> renderReferences(section)));
            }
            // Empty results pick a message in order: read failures first, then no active module,
            // then simply no references for this passage.
            if (data.items.isEmpty()) {
                results.addView(BibleUi.subtitle(activity, data.failedModules > 0
                        ? AppText.get(R.string.ui_les_references_disponibles_nont_pas_toutes_pu_etre_chargee_e0f160b)
                        : data.moduleCount == 0
                                ? AppText.get(R.string.ui_aucun_module_de_references_croisees_nest_actif_3c06e28)
                                : AppText.get(R.string.ui_aucune_reference_croisee_disponible_pour_ce_passage_dans_l_0271059)));
            }
            // Saving from the editor re-renders the section, so a new personal reference appears
            // in the list.
            results.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_creer_une_reference_croisee_6b24f35),
                    () -> PersonalCrossReferenceEditor.show(activity, services, passageRange, null,
                            () -> renderReferences(section))));
            if (data.moduleCount == 0) results.addView(BibleUi.quietButton(activity,
                    AppText.get(R.string.ui_gerer_les_modules_8505acc), activity::openModules));
            rememberSectionLayout(section);
        }, error -> {
            if (!sectionIsCurrent(section, generation)) return;
            activate(section);
            results.removeView(loading);
            showEmpty(AppText.get(R.string.ui_les_references_croisees_nont_pas_pu_etre_lues_37cf824),
                    AppText.get(R.string.ui_reessayer_895d416), () -> renderReferences(section));
        });
    }

    /**
     * UI-ready result of the background step; items keep the sorted order of
     * ReferenceData.references.
     */
    private static final class PreparedReferenceData {
        final List<PreparedReference> items;
        final int moduleCount;
        final int failedModules;

        PreparedReferenceData(List<PreparedReference> items, int moduleCount, int failedModules) {
            this.items = items;
            this.moduleCount = moduleCount;
            this.failedModules = failedModules;
        }
    }

    /**
     * Pairs a card with its resolved target text, label and version.
     */
    private static final class PreparedReference {
        final ReferenceCard card;
        final CrossReferenceText passage;

        PreparedReference(ReferenceCard card, CrossReferenceText passage) {
            this.card = card;
            this.passage = passage;
        }
    }

    /**
     * The text is capped at five lines with an ellipsis. Tap, the extra actions and long-press all
     * check the section token, so a card from an outdated render opens nothing.
     */
    private void addPreparedReference(PreparedReference item, StudySection section, int generation) {
        LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
        LinearLayout heading = BibleUi.row(activity);
        heading.addView(new BibleIconView(activity, "cross_references", BibleUi.accent(activity)),
                new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView label = serif(item.passage.label, 19);
        label.setPadding(dp(10), 0, 0, 0);
        heading.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(heading);
        TextView passage = BibleUi.text(activity, item.passage.text.isEmpty()
                ? AppText.get(R.string.ui_texte_indisponible_dans_les_bibles_installees_20417e6) : item.passage.text,
                15, 0xff111111);
        passage.setTypeface(BibleUi.serif(activity, 400));
        passage.setMaxLines(5); passage.setEllipsize(TextUtils.TruncateAt.END);
        passage.setLineSpacing(dp(2), 1.0F); passage.setPadding(0, dp(8), 0, dp(8));
        card.addView(passage);
        // Module cards name their module abbreviation, and personal cards use a fixed "personal
        // reference" label instead.
        String source = item.card.personal == null ? item.card.module.getAbbreviation()
                : AppText.get(R.string.ui_reference_personnelle_38f77b6);
        // With an empty version, only the source is shown; otherwise the line reads "version ·
        // source".
        card.addView(BibleUi.text(activity, item.passage.version.isEmpty() ? source : item.passage.version
                + " · " + source, 11, 0xff70758d));
        if (item.card.personal != null && !empty(item.card.personal.getNote())) {
            card.addView(BibleUi.text(activity, item.card.personal.getNote(), 12, 0xff70758d));
        }
        Runnable open = () -> activity.openCrossReferenceTarget(item.card.target);
        card.setOnClickListener(ignored -> { if (sectionIsCurrent(section, generation)) open.run(); });
        CrossReferenceActions.add(card, activity, item.passage, () -> sectionIsCurrent(section, generation), open);
        // Only personal references can be edited; returning true consumes the long press so it is
        // not also treated as a tap.
        if (item.card.personal != null) card.setOnLongClickListener(ignored -> {
            PersonalCrossReferenceEditor.show(activity, services, passageRange, item.card.personal,
                    () -> renderReferences(section)); return true;
        });
        appendAdaptiveCard(results, card);
    }

    /**
     * Every cross-reference module counts toward knownModules, but only active ones are queried.
     * Results from all of them are merged, then personal references for the range are appended,
     * and the whole list is sorted by relevance, highest first.
     */
    private ReferenceData readCrossReferences(VerseRange range, List<VerseRef> sourceRefs) throws IOException {
        List<ModuleDescriptor> modules = new ArrayList<>();
        List<ModuleDescriptor> active = new ArrayList<>();
        for (ModuleDescriptor item : services.catalog().list()) {
            if (item.getType() == ModuleType.CROSS_REFERENCES) {
                modules.add(item);
                if (item.isActive()) active.add(item);
            }
        }
        // Keeps the most relevant card per module and target range.
        LinkedHashMap<String, ReferenceCard> merged = new LinkedHashMap<>();
        int failedModules = 0;
        for (ModuleDescriptor module : active) {
            try {
                for (VerseRef source : sourceRefs) {
                    // A module is queried only with source verses whose numbering matches its own;
                    // the others are skipped for that module.
                    if (SqliteColumns.numbering(module) != source.getNumbering()) continue;
                    for (CrossReference reference : services.modules().crossReferences(module.getId(), source)) {
                        VerseRange target = reference.getTarget();
                        // For module M and a target from book b, 3:16 to 3:18, the key is
                        // "M:b:3:16:3:18". A repeat of that target from another source verse
                        // replaces the stored card only when its relevance is strictly higher, so
                        // on a tie the first card seen stays.
                        String key = module.getId() + ":" + target.getStart().getBookNumber() + ":"
                                + target.getStart().getChapter() + ":" + target.getStart().getVerse() + ":"
                                + target.getEnd().getChapter() + ":" + target.getEnd().getVerse();
                        // Label lookups can throw IOException; inside this try block that counts
                        // the whole module as failed.
                        String label = referenceLabel(target);
                        ReferenceCard current = merged.get(key);
                        if (current == null || reference.getRelevance() > current.relevance) {
                            merged.put(key, new ReferenceCard(module, null, target,
                                    reference.getRelevance(), label));
                        }
                    }
                }
            } catch (IOException error) {
                failedModules++;
                Log.w("StudyPanel", "Unable to read references from " + module.getAbbreviation(), error);
            }
        }
        List<ReferenceCard> references = new ArrayList<>(merged.values());
        // Personal references get relevance 0 and no module. An IOException here is not caught and
        // fails the whole background task.
        for (PersonalCrossReference personal : services.personal().personalCrossReferencesForSource(range)) {
            references.add(new ReferenceCard(null, personal, personal.getTarget(), 0,
                    referenceLabel(personal.getTarget())));
        }
        // Collections.sort is stable, so equal relevances keep their merge order, and personal
        // cards stay after module cards that also have relevance 0.
        Collections.sort(references, (left, right) -> Integer.compare(right.relevance, left.relevance));
        return new ReferenceData(modules.size(), active.size(), failedModules, references);
    }

    /**
     * The label comes from a Bible whose versification matches the target: the active Bible if it
     * qualifies, otherwise the first qualifying active Bible in catalog order. If none matches, a
     * numeric label is used.
     */
    private String referenceLabel(VerseRange range) throws IOException {
        VerseRef start = range.getStart();
        ModuleDescriptor preferred = null;
        // Prefers the active Bible, otherwise the first active Bible with the same numbering.
        for (ModuleDescriptor module : services.catalog().list()) {
            if (!module.isActive() || module.getType() != ModuleType.BIBLE
                    || SqliteColumns.numbering(module) != start.getNumbering()) continue;
            // An exact match with the active Bible wins immediately and ends the search.
            if (module.getId().equals(activeModuleId)) { preferred = module; break; }
            if (preferred == null) preferred = module;
        }
        if (preferred == null) {
            return numericReferenceLabel(range);
        }
        String label = services.referenceLabel(preferred.getId(), start);
        // A single-verse range gets one label; otherwise the end label is joined with an en dash.
        if (!range.getEnd().equals(start)) {
            label += "–" + services.referenceLabel(preferred.getId(), range.getEnd());
        }
        return label;
    }

    /**
     * Builds a label from raw numbers: a range from book 1, 2:3 to 2:5 gives "1 2:3–2:5". The
     * end's book number is not shown.
     */
    private static String numericReferenceLabel(VerseRange range) {
        VerseRef start = range.getStart();
        VerseRef end = range.getEnd();
        String label = start.getBookNumber() + " " + start.getChapter() + ":" + start.getVerse();
        if (!start.equals(end)) {
            label += "–" + end.getChapter() + ":" + end.getVerse();
        }
        return label;
    }

    /**
     * knownModules counts installed cross-reference modules, and activeModules the active ones
     * among them. The two separate the "not installed" and "not active" cases.
     */
    private static final class ReferenceData {
        final int knownModules;
        final int activeModules;
        final int failedModules;
        final List<ReferenceCard> references;

        ReferenceData(int knownModules, int activeModules, int failedModules,
                      List<ReferenceCard> references) {
            this.knownModules = knownModules;
            this.activeModules = activeModules;
            this.failedModules = failedModules;
            this.references = references;
        }
    }

    /**
     * Exactly one of module and personal is set: module cards leave personal null, and personal
     * cards leave module null with relevance 0.
     */
    private static final class ReferenceCard {
        final ModuleDescriptor module;
        final PersonalCrossReference personal;
        final VerseRange target;
        final int relevance;
        final String label;

        ReferenceCard(ModuleDescriptor module, PersonalCrossReference personal,
                      VerseRange target, int relevance, String label) {
            this.module = module;
            this.personal = personal;
            this.target = target;
            this.relevance = relevance;
            this.label = label;
        }
    }

    /**
     * Renders cards from ReferenceData directly, without target text; a card's title is its label,
     * and tapping it opens the target.
     */
    private void addReferenceData(ReferenceData data) {
        if (data.references.isEmpty()) {
            // With no cards, the message distinguishes no module installed, modules installed but
            // none active, and active modules with no match for this passage.
            addStatusCard(data.activeModules == 0
                    ? (data.knownModules == 0
                            ? AppText.get(R.string.ui_aucun_module_de_references_croisees_nest_installe_323e3f6)
                            : AppText.get(R.string.ui_aucun_module_de_references_croisees_nest_actif_3c06e28))
                    : AppText.get(R.string.ui_aucun_renvoi_croise_trouve_pour_ce_passage_da5d166), 0xffe4ddff);
            // The modules button is offered only when no module is active, and its label says
            // whether to open or to activate.
            if (data.activeModules == 0) {
                results.addView(BibleUi.quietButton(activity,
                        data.knownModules == 0 ? AppText.get(R.string.ui_ouvrir_modules_ee32a9b)
                                : AppText.get(R.string.ui_activer_un_module_cabc545),
                        activity::openModules));
            }
            return;
        }
        for (ReferenceCard reference : data.references) {
            LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
            LinearLayout row = BibleUi.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout copy = BibleUi.column(activity);
            TextView title = BibleUi.text(activity, reference.label, 16, 0xff493bd5);
            title.setTypeface(BibleUi.sans(activity, 550));
            copy.addView(title);
            String source = reference.personal == null
                    ? reference.module.getAbbreviation()
                    : AppText.get(R.string.ui_reference_personnelle_38f77b6);
            // The relevance suffix appears only on module cards with a positive relevance.
            if (reference.personal == null && reference.relevance > 0) source += AppText.get(R.string.dictionary_relevance) + reference.relevance;
            copy.addView(BibleUi.subtitle(activity, source));
            if (reference.personal != null && reference.personal.getNote() != null
                    && !reference.personal.getNote().trim().isEmpty()) copy.addView(BibleUi.subtitle(activity, reference.personal.getNote()));
            row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff70758d)),
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
            card.addView(row);
            // The content description names the target, so accessibility services announce what a
            // tap opens.
            card.setContentDescription(AppText.get(R.string.ui_ouvrir_84b3abe) + reference.label
                    + AppText.get(R.string.ui_dans_la_bible_bd8e971));
            card.setOnClickListener(value -> activity.openCrossReferenceTarget(reference.target));
            BibleUi.pressAnimation(card);
            appendAdaptiveCard(results, card);
        }
        addStatus(AppText.get(R.string.ui_touchez_une_reference_pour_ouvrir_directement_le_passage_d_3338d02));
    }

    /**
     * Builds the source chip, the search field and an empty body column, then loads map data.
     * Changing the source or typing resets paging and expansion before loading again.
     */
    private void renderMaps(StudySection section) {
        int token = beginSection(section);
        pageTitle(results, AppText.get(R.string.ui_carte_geographique_a617125), null, 0xffccf3f2);
        // A null source is normalized to "", the OpenBible.info entry, so comparisons below never
        // meet null.
        if (mapSourceId == null) mapSourceId = "";
        // Created with a no-op action; the real source picker is attached further down, once the
        // body column it reloads exists.
        TextView source = choice(AppText.get(R.string.ui_carte_openbible_info_357cb5d), 0xffccf3f2, () -> {});
        results.addView(source);
        LinearLayout search = BibleUi.row(activity);
        search.setPadding(dp(16), 0, dp(12), 0);
        search.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 24));
        search.addView(new BibleIconView(activity, "search", BibleUi.textColor(activity, 0xff70758d)),
                new LinearLayout.LayoutParams(dp(21), dp(21)));
        EditText field = new EditText(activity);
        field.setSingleLine(true); field.setTextSize(14F);
        field.setTypeface(BibleUi.sans(activity, 400));
        field.setTextColor(BibleUi.textColor(activity, 0xff111111));
        field.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
        field.setHint(AppText.get(R.string.ui_rechercher_un_lieu_ou_une_carte_4bea601));
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setPadding(dp(10), 0, 0, 0); field.setText(mapQuery);
        search.addView(field, new LinearLayout.LayoutParams(0, dp(50), 1));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchParams.topMargin = dp(10);
        searchParams.bottomMargin = dp(12);
        results.addView(search, searchParams);
        // History is active only while activity.isCurrent(generation) holds; the last flag passes
        // whether no passage range is set.
        SearchHistoryUi.bind(activity, results, field, "maps",
                () -> activity.isCurrent(generation), passageRange == null);
        // The query is read back after history binding, so mapQuery matches whatever the field now
        // shows.
        mapQuery = field.getText().toString();
        LinearLayout body = BibleUi.column(activity);
        results.addView(body);
        source.setOnClickListener(ignored -> {
            // The atlas list is copied at click time, so the picker's indices still match the
            // labels if mapAtlases is replaced while the sheet is open.
            List<ModuleDescriptor> atlases = new ArrayList<>(mapAtlases);
            String[] labels = new String[atlases.size() + 1];
            labels[0] = AppText.get(R.string.ui_openbible_info_lieux_hors_ligne_b19c59c);
            int selected = 0;
            for (int index = 0; index < atlases.size(); index++) {
                labels[index + 1] = atlases.get(index).getAbbreviation() + " · "
                        + safe((String) atlases.get(index).getMetadata().get("description"),
                        AppText.get(R.string.ui_atlas_installe_27a987f));
                // If the stored source id matches no atlas, the selection stays on entry 0.
                if (atlases.get(index).getId().equals(mapSourceId)) selected = index + 1;
            }
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_choisir_la_carte_263f2d3), labels, selected, which -> {
                if (!sectionIsCurrent(section, token)) return;
                // Choice 0 maps back to "", and choice n to atlas n−1. The offset is reset to 0 so
                // a new source starts from its first page.
                mapSourceId = which == 0 ? "" : atlases.get(which - 1).getId(); mapOffset = 0; mapExpanded = false;
                loadMapData(section, token, source, body);
            });
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Each edit resets paging and expansion and bumps the request counter, before any
                // search is scheduled.
                mapQuery = value.toString(); mapOffset = 0; mapExpanded = false;
                mapRequest++;
                // Debounces map searches while the user is typing.
                if (pendingMapSearch != null) mapHandler.removeCallbacks(pendingMapSearch);
                // Only the last edit within 220 ms triggers a load; removing the previous callback
                // cancels the one already queued. The token check skips the load if the section
                // was re-rendered in the meantime.
                pendingMapSearch = () -> { if (sectionIsCurrent(section, token)) loadMapData(section, token, source, body); };
                mapHandler.postDelayed(pendingMapSearch, 220);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        // The first load runs right away, with the restored query and source.
        loadMapData(section, token, source, body);
    }

}
