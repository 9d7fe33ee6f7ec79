/*
 * Builds a single scrolling study page whose sections (compare, lexicon, commentary, references,
 * maps) are kept in a keyed map, with a row of tab chips that scroll the page to a section. Every
 * section render starts with beginSection, which points the shared results container and grid
 * cursor at that section and bumps its generation token. Background work goes through
 * services.execute, and its UI callback first checks sectionIsCurrent so stale results are
 * dropped. The maps section is left as a placeholder until it is scrolled near or its tab is
 * chosen. The comparison section restores saved version ids from preferences, filters the catalog
 * off the UI thread, then lays out per-verse cards and a list of differences.
 */
package com.ixvitor.bible.bible.ui;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class StudyPanel {
    private BibleActivity activity;
    private BibleServices services;
    private LinearLayout results;
    private LinearLayout modeTabs;
    private HorizontalScrollView modeTabsScroll;
    private ScrollView pageScroll;
    /**
     * Insertion order matches registration order; sectionIsCurrent also compares instances here,
     * so replacing an entry invalidates pending callbacks for the old section.
     */
    private final Map<String, StudySection> sections = new LinkedHashMap<>();
    /**
     * Id of the highlighted tab; the default "overview" matches none of the five chip ids, so no
     * chip is shown selected until a tab is picked.
     */
    private String mode = "overview";
    private boolean allTools;
    private String activeModuleId;
    /**
     * Page-level token handed to activity.isCurrent; a result is applied only while the activity
     * still reports this value as current.
     */
    private long generation;
    private VerseRef position;
    private VerseRange passageRange;
    /**
     * Stays null until the first comparison render loads it from preferences; the first id is the
     * reference version that the other versions are compared against.
     */
    private List<String> comparisonIds;
    private List<ModuleDescriptor> comparisonModules = new ArrayList<>();
    private boolean showComparisonDifferences;
    /**
     * Grid cursor shared by whichever section results currently points at; activate restores it
     * and rememberSectionLayout saves it back per section.
     */
    private AdaptiveCardGrid resultGridRow;
    private int resultGridColumn;

    /**
     * The chip is tagged with its id so renderModeTabs can find the active chip with
     * findViewWithTag and scroll it into view.
     */
    private void addMode(LinearLayout row, String id, String label) {
        TextView chip = BibleUi.chip(activity, label, mode.equals(id), () -> selectMode(id));
        chip.setTag(id);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 6);
        row.addView(chip, params);
    }

    /**
     * Picking the current tab again only scrolls to it; otherwise the activity panel is set to
     * "all" when allTools is on, or to the chosen id, before the chips are rebuilt.
     */
    private void selectMode(String chosen) {
        if (chosen.equals(mode)) {
            pageScrollTo(chosen, true);
            return;
        }
        mode = chosen;
        activity.setPanel(allTools ? "all" : chosen);
        renderModeTabs();
        pageScrollTo(chosen, true);
    }

    /**
     * Renders every section in page order; maps only gets a title and a scroll hint, and started
     * is reset so pageScrollTo or maybeRenderMaps loads it later.
     */
    private void renderAllSections() {
        if (sections.isEmpty()) {
            return;
        }
        renderModeTabs();
        renderComparison(sections.get("compare"));
        renderLexicon(sections.get("lexicon"));
        renderCommentaries(sections.get("commentary"));
        renderReferences(sections.get("references"));
        StudySection maps = sections.get("maps");
        activate(maps);
        results.removeAllViews();
        results.addView(BibleUi.sectionTitle(activity, AppText.get(position == null
                ? R.string.ui_explorer_les_cartes_bibliques_66ea7eb
                : R.string.ui_lieux_du_passage_dans_les_cartes_2acb0df)));
        results.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_faites_defiler_jusqua_cette_section_pour_lancer_la_recherc_d7e4631)));
        maps.started = false;
    }

    /**
     * A null section is ignored, which leaves results and the grid cursor on the previously active
     * section.
     */
    private void activate(StudySection section) {
        if (section == null) {
            return;
        }
        results = section.content;
        resultGridRow = section.row;
        resultGridColumn = section.column;
    }

    /**
     * Called after a section finishes appending, so a later activate resumes in the same grid row
     * and column.
     */
    private void rememberSectionLayout(StudySection section) {
        section.row = resultGridRow;
        section.column = resultGridColumn;
    }

    /**
     * Clears the section, resets its grid cursor and returns the incremented generation; a
     * callback holding an older token then fails sectionIsCurrent. Example: token 3 is in flight,
     * a re-render returns 4, so the late result for 3 is discarded.
     */
    private int beginSection(StudySection section) {
        activate(section);
        results.removeAllViews();
        section.row = null;
        section.column = 0;
        resultGridRow = null;
        resultGridColumn = 0;
        section.started = true;
        return ++section.generation;
    }

    /**
     * Needs all four: the page generation is still current, the section exists, it is still the
     * registered instance for its key, and no newer render has started.
     */
    private boolean sectionIsCurrent(StudySection section, int token) {
        return activity.isCurrent(generation)
                && section != null
                && sections.get(section.key) == section
                && token == section.generation;
    }

    /**
     * Maps is rendered before scrolling so the target holds content; the offset is measured inside
     * post so layout has run first.
     */
    private void pageScrollTo(String key, boolean animated) {
        StudySection section = sections.get(key);
        if (section == null || pageScroll == null) {
            return;
        }
        if ("maps".equals(key) && !section.started) {
            renderMaps(section);
        }
        pageScroll.post(() -> {
            int[] sectionLocation = new int[2];
            int[] scrollLocation = new int[2];
            section.anchor.getLocationInWindow(sectionLocation);
            pageScroll.getLocationInWindow(scrollLocation);
            // Window coordinates give the section's offset from the scroll view's top. Example:
            // scrollY 400, section at 900, scroll view at 200 gives 400 + 900 - 200 = 1100,
            // clamped at 0 for sections above the top.
            int target = Math.max(0, pageScroll.getScrollY() + sectionLocation[1] - scrollLocation[1]);
            if (animated) {
                pageScroll.smoothScrollTo(0, target);
            } else {
                pageScroll.scrollTo(0, target);
            }
        });
    }

    /**
     * Loads maps once its anchor comes within 120dp below the visible bottom; already started maps
     * or a missing scroll view do nothing.
     */
    private void maybeRenderMaps() {
        StudySection maps = sections.get("maps");
        if (maps == null || maps.started || pageScroll == null) {
            return;
        }
        int[] mapLocation = new int[2];
        int[] scrollLocation = new int[2];
        maps.anchor.getLocationInWindow(mapLocation);
        pageScroll.getLocationInWindow(scrollLocation);
        // Example: scroll view top 100 and height 1500 give visibleBottom 1600; at 3 pixels per dp
        // the margin is 360, so an anchor at 1900 triggers rendering.
        int visibleBottom = scrollLocation[1] + pageScroll.getHeight();
        if (mapLocation[1] <= visibleBottom + BibleUi.dp(activity, 120)) {
            renderMaps(maps);
        }
    }

    /**
     * Rebuilds all chips so the selected state follows mode, then after layout scrolls the tab
     * strip so the active chip's left edge is visible.
     */
    private void renderModeTabs() {
        if (modeTabs == null) {
            return;
        }
        modeTabs.removeAllViews();
        addMode(modeTabs, "compare", AppText.get(R.string.ui_comparer_8fc94e4));
        addMode(modeTabs, "lexicon", AppText.get(R.string.ui_lexique_95a57ca));
        addMode(modeTabs, "commentary", AppText.get(R.string.ui_commentaires_dbdecca));
        addMode(modeTabs, "references", AppText.get(R.string.ui_references_b5b97dc));
        addMode(modeTabs, "maps", AppText.get(R.string.ui_cartes_c54bb31));
        if (modeTabsScroll != null) {
            modeTabsScroll.post(() -> {
                View active = modeTabs.findViewWithTag(mode);
                if (active != null) {
                    modeTabsScroll.smoothScrollTo(Math.max(0, active.getLeft()), 0);
                }
            });
        }
    }

    /**
     * Carries the background result to the UI thread: modules holds every eligible candidate,
     * selected is in display order, and verses is parallel to selected (empty when there is no
     * passage).
     */
    private static final class StudyComparisonData {
        final List<ModuleDescriptor> modules, selected;
        final List<List<Verse>> verses;
        final String referenceLabel;
        StudyComparisonData(List<ModuleDescriptor> modules, List<ModuleDescriptor> selected, List<List<Verse>> verses, String referenceLabel) {
            this.modules = modules;
            this.selected = selected;
            this.verses = verses;
            this.referenceLabel = referenceLabel;
        }
    }

    private void renderComparison(StudySection section) {
        int token = beginSection(section);
        pageTitle(results, AppText.get(R.string.ui_comparer_les_traductions_b0c116a), "compare", 0xffccf3f2);
        // Local copy so the background task and UI callback use the same range even if the field
        // changes while loading.
        VerseRange passageRange = this.passageRange;
        // A passage counts only with an active module and known numbering, since candidates are
        // later filtered by that numbering.
        boolean hasPassage = passageRange != null && activeModuleId != null
                && passageRange.getStart().getNumbering() != Numbering.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences("bible-study-design", Context.MODE_PRIVATE);
        // Preferences are read only on the first render; later renders reuse comparisonIds from
        // memory.
        if (comparisonIds == null) {
            comparisonIds = new ArrayList<>();
            String savedVersions = prefs.getString("compare_versions", "");
            if (!savedVersions.isEmpty()) {
                try {
                    // On malformed JSON the ids parsed before the error stay in the list and the
                    // rest are skipped.
                    JSONArray array = new JSONArray(savedVersions);
                    for (int index = 0; index < array.length(); index++) {
                        comparisonIds.add(array.getString(index));
                    }
                } catch (JSONException ignored) {
                }
            }
            // Falls back to the older left/right keys; the left one defaults to the active module
            // when it was never saved.
            if (comparisonIds.isEmpty()) {
                String savedLeft = prefs.getString("compare_left", activeModuleId);
                if (savedLeft != null && !savedLeft.isEmpty()) {
                    comparisonIds.add(savedLeft);
                }
                String savedRight = prefs.getString("compare_right", "");
                if (!savedRight.isEmpty()) {
                    comparisonIds.add(savedRight);
                }
            }
            showComparisonDifferences = prefs.getBoolean("compare_differences", true);
        }
        // Snapshot for the background thread, because the UI callback and the reference dialog
        // replace or mutate comparisonIds.
        final List<String> knownIds = new ArrayList<>(comparisonIds);
        TextView loading = BibleUi.subtitle(activity, AppText.get(R.string.ui_chargement_des_traductions_b2ded4c));
        results.addView(loading);
        services.execute(() -> {
            List<ModuleDescriptor> candidates = new ArrayList<>();
            // Only active Bible modules with known numbering qualify, and with a passage only
            // those matching its numbering, so verse refs line up across versions.
            for (ModuleDescriptor module : services.catalog().list()) {
                if (!module.isActive() || module.getType() != ModuleType.BIBLE
                        || SqliteColumns.numbering(module) == Numbering.UNKNOWN) {
                    continue;
                }
                if (hasPassage && SqliteColumns.numbering(module) != passageRange.getStart().getNumbering()) {
                    continue;
                }
                candidates.add(module);
            }
            // false sorts before true, so the active module comes first, then the rest by
            // abbreviation ignoring case.
            candidates.sort(Comparator.comparing((ModuleDescriptor module) -> !module.getId().equals(activeModuleId))
                    .thenComparing(ModuleDescriptor::getAbbreviation, String.CASE_INSENSITIVE_ORDER));
            List<ModuleDescriptor> selected = new ArrayList<>();
            // Selection follows the saved id order; ids not among the candidates are dropped and
            // duplicates are skipped.
            for (String id : knownIds) {
                for (ModuleDescriptor module : candidates) {
                    if (module.getId().equals(id) && !selected.contains(module)) {
                        selected.add(module);
                    }
                }
            }
            // With nothing saved matching, the first candidate is used, which is the active module
            // when it is eligible.
            if (selected.isEmpty() && !candidates.isEmpty()) {
                selected.add(candidates.get(0));
            }
            // Only when no version list was ever saved, a single selection is paired with the next
            // candidate so the first visit compares two versions.
            if (!prefs.contains("compare_versions") && selected.size() == 1) {
                for (ModuleDescriptor module : candidates) {
                    if (!selected.contains(module)) {
                        selected.add(module);
                        break;
                    }
                }
            }
            List<List<Verse>> verses = new ArrayList<>();
            if (hasPassage) {
                for (ModuleDescriptor module : selected) {
                    verses.add(readRange(module.getId(), passageRange));
                }
            }
            return new StudyComparisonData(candidates, selected, verses,
                    hasPassage ? rangeLabel(activeModuleId, passageRange) : "");
        }, data -> {
            // Drops stale results, then re-activates the section because results may point at
            // another section by now.
            if (!sectionIsCurrent(section, token)) return;
            activate(section);
            results.removeView(loading);
            comparisonModules = data.modules;
            // Rebuilt from the resolved selection, so unavailable ids are removed and the cleaned
            // list is saved by rememberComparison.
            comparisonIds = new ArrayList<>();
            for (ModuleDescriptor module : data.selected) {
                comparisonIds.add(module.getId());
            }
            rememberComparison();

            LinearLayout controls = BibleUi.card(activity, 0xfffdfdff);
            controls.addView(BibleUi.text(activity, AppText.get(R.string.ui_passage_a_comparer_aa549d2), 13, 0xff111111));
            controls.addView(choice(hasPassage ? data.referenceLabel : AppText.get(R.string.ui_choisir_un_passage_c3f4c92),
                    0xffccf3f2, () -> chooseComparisonPassage(section)));
            BibleUi.gap(activity, controls, 12);
            controls.addView(BibleUi.text(activity, AppText.get(R.string.ui_choisir_les_versions_a_comparer_48f3b1d), 13, 0xff111111));
            StringBuilder selectedNames = new StringBuilder();
            for (ModuleDescriptor module : data.selected) {
                if (selectedNames.length() > 0) {
                    selectedNames.append(" · ");
                }
                selectedNames.append(module.getAbbreviation());
            }
            controls.addView(choice(selectedNames.length() == 0
                            ? AppText.get(R.string.ui_selectionner_les_versions_f4856c3)
                            : selectedNames.toString(),
                    0xffe4ddff, () -> chooseComparison(section)));
            Switch differencesSwitch = new Switch(activity);
            differencesSwitch.setText(AppText.get(R.string.ui_afficher_les_differences_35e866d));
            differencesSwitch.setTextSize(13);
            differencesSwitch.setTypeface(BibleUi.sans(activity, 500));
            differencesSwitch.setTextColor(BibleUi.textColor(activity, 0xff111111));
            differencesSwitch.setPadding(0, dp(12), 0, dp(10));
            differencesSwitch.setChecked(showComparisonDifferences);
            // Toggling stores the choice and re-renders the whole section, which takes a new
            // token.
            differencesSwitch.setOnCheckedChangeListener((button, checked) -> {
                showComparisonDifferences = checked;
                rememberComparison();
                renderComparison(section);
            });
            controls.addView(differencesSwitch);
            if (!data.selected.isEmpty() && showComparisonDifferences) {
                ModuleDescriptor reference = data.selected.get(0);
                controls.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_version_de_reference_c2d2220) + reference.getAbbreviation()));
                controls.addView(choice(AppText.get(R.string.ui_changer_la_version_de_reference_b19f46c),
                        0xffccf3f2, () -> {
                            String[] names = new String[data.selected.size()];
                            for (int index = 0; index < names.length; index++) {
                                names[index] = data.selected.get(index).getAbbreviation();
                            }
                            // The dialog index maps into comparisonIds because that list was just
                            // rebuilt in data.selected order; the token check blocks a dialog left
                            // open across a re-render.
                            BibleChoiceSheet.show(activity,
                                    AppText.get(R.string.ui_version_de_reference_3486586), names, 0, which -> {
                                        if (!sectionIsCurrent(section, token)) {
                                            return;
                                        }
                                        // Moving the chosen id to the front makes it the reference
                                        // version on the next render.
                                        String chosenId = comparisonIds.remove(which);
                                        comparisonIds.add(0, chosenId);
                                        rememberComparison();
                                        renderComparison(section);
                                    });
                        }));
            }
            if (hasPassage) {
                controls.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_touchez_le_texte_dune_version_pour_ouvrir_le_passage_dans__faae282)));
            }
            results.addView(controls);

            // Fewer than two versions gets a hint; the install button appears only when the
            // catalog itself offers fewer than two candidates.
            if (data.selected.size() < 2) {
                results.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_selectionnez_plusieurs_versions_pour_les_lire_ensemble_28f6ca2)));
                if (data.modules.size() < 2) {
                    results.addView(BibleUi.quietButton(activity,
                            AppText.get(R.string.ui_installer_une_traduction_6c3e7f5), activity::openModules));
                }
            }
            // Without a passage only the controls are shown, and the grid cursor is saved before
            // returning.
            if (!hasPassage) {
                results.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_choisissez_vos_traductions_puis_saisissez_une_reference_ou_57f70ba)));
                rememberSectionLayout(section);
                BibleUi.appearChildren(results);
                return;
            }

            // One slot per selected version for every verse reference found.
            LinkedHashMap<VerseRef, Verse[]> byRef = new LinkedHashMap<>();
            for (int sourceIndex = 0; sourceIndex < data.verses.size(); sourceIndex++) {
                for (Verse verse : data.verses.get(sourceIndex)) {
                    // The array index is the version's position in selected, and missing verses
                    // stay null. Example: with two versions where the second lacks verse 3, that
                    // ref maps to [verse, null].
                    byRef.computeIfAbsent(verse.getRef(), ignored -> new Verse[data.selected.size()])[sourceIndex] = verse;
                }
            }
            ArrayList<Map.Entry<VerseRef, Verse[]>> entries = new ArrayList<>(byRef.entrySet());
            // Sorted by book, chapter and verse, because map order follows whichever version first
            // supplied each ref.
            entries.sort((left, right) -> compare(left.getKey(), right.getKey()));
            ArrayList<String> changedTerms = new ArrayList<>();
            boolean canCompare = false;
            // Picked by index modulo 4, so a fifth version reuses the first color.
            int[] colors = {0xffe4ddff, 0xffccf3f2, 0xffffdfd2, 0xffd9eaff};
            for (Map.Entry<VerseRef, Verse[]> entry : entries) {
                VerseRef ref = entry.getKey();
                Verse[] verses = entry.getValue();
                String base = visibleVerse(verses[0], data.selected.get(0));
                LinearLayout referenceCard = BibleUi.card(activity, 0xfffdfdff);
                referenceCard.addView(BibleUi.text(activity, safeReference(ref), 14, 0xff111111));
                // Wide layouts show the versions side by side in a grid under the reference card.
                AdaptiveCardGrid referenceGrid = availableContentWidthDp() >= 600 ? new AdaptiveCardGrid(activity, 300, 3) : null;
                if (referenceGrid != null) {
                    results.addView(referenceCard);
                    results.addView(referenceGrid);
                }

                for (int index = 0; index < data.selected.size(); index++) {
                    ModuleDescriptor module = data.selected.get(index);
                    String text = visibleVerse(verses[index], module);
                    // In narrow layouts the first version's text shares the reference card instead
                    // of getting its own card.
                    LinearLayout card = index == 0 && referenceGrid == null
                            ? referenceCard : BibleUi.card(activity, 0xfffdfdff);
                    // For the reference version the change baseline is the first other version
                    // that has this verse; other versions use the reference version, index 0.
                    int firstSource = index == 0 ? firstPresentComparison(verses) : 0;
                    String changeBase = firstSource < 0 ? ""
                            : visibleVerse(verses[firstSource], data.selected.get(firstSource));
                    addComparedVerse(card, module, ref, text, changeBase, colors[index % colors.length],
                            verses[index] != null, firstSource >= 0 && verses[firstSource] != null,
                            showComparisonDifferences);
                    if (referenceGrid == null) {
                        results.addView(card);
                    } else {
                        referenceGrid.addCard(card, 1);
                    }
                    // Differences are collected only when both the reference version and this
                    // version contain the verse.
                    if (showComparisonDifferences && index > 0 && verses[0] != null && verses[index] != null) {
                        canCompare = true;
                        // Phrases from the reference side are labelled with both abbreviations,
                        // those from this version's side only with its own.
                        for (String word : changedPhrases(base, text)) {
                            changedTerms.add(safeReference(ref) + " · "
                                    + data.selected.get(0).getAbbreviation()
                                    + " / " + module.getAbbreviation() + " : « " + word + " »");
                        }
                        for (String word : changedPhrases(text, base)) {
                            changedTerms.add(safeReference(ref)
                                    + " · " + module.getAbbreviation() + " : « " + word + " »");
                        }
                    }
                }
            }
            // An empty map means no selected version held any verse in the range.
            if (byRef.isEmpty()) {
                results.addView(BibleUi.subtitle(activity,
                        AppText.get(R.string.ui_cette_plage_nest_pas_presente_dans_les_traductions_selecti_5a3acb0)));
            }

            if (showComparisonDifferences) {
                LinearLayout differences = BibleUi.card(activity, 0xfffdfdff);
                differences.addView(BibleUi.text(activity, AppText.get(R.string.ui_differences_principales_3a567f3),
                        14, 0xff111111));
                // canCompare stays false when no verse pair existed, which is reported apart from
                // the case of pairs with no differing words.
                if (!canCompare) {
                    differences.addView(BibleUi.subtitle(activity,
                            AppText.get(R.string.ui_choisissez_des_versions_contenant_les_memes_versets_pour_r_e8200eb)));
                } else if (changedTerms.isEmpty()) {
                    differences.addView(BibleUi.subtitle(activity,
                            AppText.get(R.string.ui_aucune_difference_de_mots_dans_les_versets_disponibles_e9d647e)));
                } else {
                    // LinkedHashSet removes repeated lines while keeping first-seen order.
                    for (String word : new LinkedHashSet<>(changedTerms)) {
                        TextView item = BibleUi.text(activity, "•  " + word, 15, 0xff70758d);
                        item.setTypeface(BibleUi.serif(activity, 400));
                        item.setPadding(0, dp(8), 0, 0);
                        differences.addView(item);
                    }
                }
                results.addView(differences);
            }
            rememberSectionLayout(section);
            BibleUi.appearChildren(results);
        }, error -> {
            // Failures are also ignored when stale; the retry button re-runs the whole section
            // render.
            if (!sectionIsCurrent(section, token)) return;
            activate(section);
            results.removeView(loading);
            showEmpty(AppText.get(R.string.ui_les_traductions_nont_pas_pu_etre_lues_1d7c03b),
                    AppText.get(R.string.ui_reessayer_895d416), () -> renderComparison(section));
        });
    }

    /**
     * Starts at 1 to skip the reference slot and returns -1 when no other version has the verse.
     * Example: [a, null, c] returns 2.
     */
    private static int firstPresentComparison(Verse[] verses) {
        for (int index = 1; index < verses.length; index++) {
            if (verses[index] != null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Ascending by book, then chapter, then verse, each compared only when the previous fields are
     * equal.
     */
    private static int compare(VerseRef left, VerseRef right) {
        int order = Integer.compare(left.getBookNumber(), right.getBookNumber());
        if (order == 0) {
            order = Integer.compare(left.getChapter(), right.getChapter());
        }
        return order == 0 ? Integer.compare(left.getVerse(), right.getVerse()) : order;
    }

    /**
     * Per-section state: anchor is measured for scrolling, content receives the views, row and
     * column hold the saved grid cursor, generation is the render token and started marks a
     * section that has begun rendering.
     */
    static final class StudySection {
        final String key;
        final View anchor;
        final LinearLayout content;
        AdaptiveCardGrid row;
        int column;
        int generation;
        boolean started;
        StudySection(String key, View anchor, LinearLayout content) {
            this.key = key;
            this.anchor = anchor;
            this.content = content;
        }
    }
}
