/*
 * Drives the filter chips, section headings, back navigation, sort and search dialogs and saved UI
 * state of a screen listing notes, verse annotations, personal cross references and theme
 * collections. All state lives in the fields: section picks which chip row refreshFilters builds,
 * while filter and the collection* fields narrow the bookmark and theme views. Every chip or
 * dialog action follows the same order: change a field, rebuild the affected chip row, then call
 * render(searchQuery). Counts come from the in-memory lists plus the imported items returned by
 * itemsOfKind and importedCount. saveUiState snapshots the fields into a Bundle, and the theme
 * grouping choice is written to shared preferences instead.
 */
package com.ixvitor.bible.bible.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public final class NotesScreen {
    /**
     * The view fields may be null; every method that touches filtersView, collectionFiltersView,
     * collectionFilterScroller, sectionSummary or carnetScroll checks first and skips that work
     * when a view is missing.
     */
    private BibleActivity activity;
    private LinearLayout list;
    private LinearLayout filtersView;
    private LinearLayout collectionFiltersView;
    private HorizontalScrollView collectionFilterScroller;
    private TextView sectionSummary;
    private ScrollView carnetScroll;

    /**
     * Top-level chip code: one of ALL, NOTES, BOOKMARKS, HIGHLIGHTS or CROSS_REFERENCES, as
     * compared in addFilter and filterCount.
     */
    private String filter = "ALL";
    /**
     * The bookmark collection narrowing is a category id, a group name (or the "__ungrouped__"
     * marker) or a normalized "#RRGGBB" color; the chip handlers clear whichever of these the new
     * choice does not use.
     */
    private String collectionFilterCategoryId;
    private String collectionFilterGroup;
    private String collectionFilterColor;
    private String collectionGrouping = "NONE";
    private boolean collectionFiltersVisible;
    private String expandedImportedSetId;
    private String expandedThemeId;
    private String themeDetailId;
    private String themeGroupDetail;
    private Bundle themeReturnState;

    /**
     * Shared by every section: each render call passes it, and showCrossReferenceSearch is the
     * only method here that changes it.
     */
    private String searchQuery = "";

    private List<Note> notes = new ArrayList<Note>();
    private List<VerseAnnotation> annotations = new ArrayList<VerseAnnotation>();
    private List<PersonalCrossReference> personalCrossReferences = new ArrayList<PersonalCrossReference>();

    /**
     * Drives the chip row, summary, heading, back target and sort sheet. The values used are HOME,
     * NOTES, HIGHLIGHTS, CROSS_REFERENCES and THEMES.
     */
    private String section = "HOME";
    private String notesFilter = "ALL";
    private String highlightColorFilter = "ALL";
    private String referenceFilter = "ALL";
    private boolean notesNewestFirst = true;
    private boolean highlightsNewestFirst = true;
    private boolean crossReferencesNewestFirst = true;


    /**
     * One entry of the collection color chip row, keyed by normalized color. Each card with the
     * same key replaces the entry, so the last card supplies color and label while count keeps
     * accumulating.
     */
    private static final class ColorFilter {
        final String color;
        final String label;
        final int count;

        ColorFilter(String color, String label, int count) {
            this.color = color;
            this.label = label;
            this.count = count;
        }
    }

    /**
     * The THEMES section has no count line, so it is left untouched. Any other section that is not
     * NOTES or HIGHLIGHTS falls into the last branch. The singular string is used only when count
     * is exactly 1, so 0 takes the plural form.
     */
    private void refreshSectionSummary(int count) {
        if (sectionSummary == null || "THEMES".equals(section)) {
            return;
        }
        if ("NOTES".equals(section)) {
            sectionSummary.setText(count + AppText.get(count == 1 ? R.string.ui_note_b0893d0 : R.string.ui_notes_90ee538));
        } else if ("HIGHLIGHTS".equals(section)) {
            sectionSummary.setText(count + AppText.get(count == 1 ? R.string.ui_passage_697a0bf : R.string.ui_passages_68a1bd5));
        } else {
            sectionSummary.setText(count + AppText.get(count == 1 ? R.string.ui_reference_personnelle_fcf1d6d : R.string.ui_references_personnelles_a8b8f91));
        }
    }

    /**
     * NOTES and any unmatched section, HOME included, share the final heading.
     */
    private String sectionHero() {
        if ("THEMES".equals(section)) {
            return AppText.get(R.string.ui_explorer_les_themes_2013ec5);
        }
        if ("HIGHLIGHTS".equals(section)) {
            return AppText.get(R.string.ui_mes_surlignages_787348f);
        }
        if ("CROSS_REFERENCES".equals(section)) {
            return AppText.get(R.string.ui_references_croisees_1845859);
        }
        return AppText.get(R.string.ui_mes_notes_fae8ec6);
    }

    /**
     * Returns true when the press was consumed, and false at HOME so the caller can apply default
     * back handling. The order matters: returning to the reader wins, then leaving a theme or
     * group detail, and only then section navigation. HIGHLIGHTS and CROSS_REFERENCES step back to
     * NOTES, while NOTES, THEMES and other sections go to HOME.
     */
    public boolean handleBack() {
        if (activity.returnFromThemeToReader()) {
            return true;
        }
        if (themeDetailId != null || themeGroupDetail != null) {
            returnThemeParent();
            return true;
        }
        if (!"HOME".equals(section)) {
            activity.openCarnetSection("HIGHLIGHTS".equals(section) || "CROSS_REFERENCES".equals(section)
                    ? "NOTES" : "HOME");
            return true;
        }
        return false;
    }

    /**
     * Stores every filter, sort and expansion field under fixed keys so a later restore can
     * rebuild the same view. collectionGrouping is not included because showThemeOrganizer
     * persists it in shared preferences.
     */
    public Bundle saveUiState() {
        Bundle state = new Bundle();
        state.putString("section", section);
        state.putString("filter", filter);
        state.putString("query", searchQuery);
        state.putString("notes_filter", notesFilter);
        state.putString("highlight_color", highlightColorFilter);
        state.putString("reference_filter", referenceFilter);
        state.putBoolean("theme_filters_visible", collectionFiltersVisible);
        state.putBoolean("notes_newest_first", notesNewestFirst);
        state.putBoolean("highlights_newest_first", highlightsNewestFirst);
        state.putBoolean("references_newest_first", crossReferencesNewestFirst);
        state.putString("category", collectionFilterCategoryId);
        state.putString("group", collectionFilterGroup);
        state.putString("color", collectionFilterColor);
        state.putString("expanded_set", expandedImportedSetId);
        state.putString("expanded_theme", expandedThemeId);
        state.putString("detail_theme", themeDetailId);
        state.putString("detail_group", themeGroupDetail);
        // The nested bundle is written only when present, so a restore has to tolerate its
        // absence.
        if (themeReturnState != null) {
            state.putBundle("theme_return", themeReturnState);
        }
        // Without a scroll view the stored offset is 0, which restores to the top.
        state.putInt("scroll", carnetScroll == null ? 0 : carnetScroll.getScrollY());
        return state;
    }

    /**
     * The label is the title followed by two spaces and the live count from filterCount. Tapping a
     * chip clears the category, group and color narrowing, except when BOOKMARKS is tapped while
     * already on BOOKMARKS. It then stores the code, rebuilds both chip rows and re-renders.
     */
    private void addFilter(LinearLayout row, String code, String title) {
        String label = title + "  " + filterCount(code);
        TextView chip = BibleUi.chip(activity, label, code.equals(filter), () -> {
            if ("BOOKMARKS".equals(code) && !"BOOKMARKS".equals(filter)) {
                collectionFilterCategoryId = null;
                collectionFilterGroup = null;
                collectionFilterColor = null;
            } else if (!"BOOKMARKS".equals(code)) {
                collectionFilterCategoryId = null;
                collectionFilterGroup = null;
                collectionFilterColor = null;
            }
            filter = code;
            refreshFilters();
            render(searchQuery);
        });
        chip.setMinHeight(BibleUi.dp(activity, 48));
        // Only unselected chips get a per-code background and text color. The selected chip keeps
        // the styling BibleUi.chip gives it.
        if (!code.equals(filter)) {
            int background;
            if ("NOTES".equals(code)) background = 0xFFE4DDFF;
            else if ("BOOKMARKS".equals(code)) background = 0xFFCCF3F2;
            else if ("HIGHLIGHTS".equals(code)) background = 0xFFFFDFD2;
            else if ("CROSS_REFERENCES".equals(code)) background = 0xFFE4DDFF;
            else background = 0xFFF0F1F8;
            chip.setBackground(BibleUi.rounded(activity, background, 24));
            chip.setTextColor(BibleUi.textColor(activity,
                    "BOOKMARKS".equals(code) ? 0xFF087D7D : 0xFF493BD5));
        }
        // The tag carries the chip's filter code so the view itself identifies which filter it
        // stands for.
        chip.setTag(code);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 8);
        row.addView(chip, params);
    }

    /**
     * NOTES counts local notes plus imported NOTE items, and CROSS_REFERENCES counts the personal
     * list. BOOKMARKS returns early, from theme cards only: the selected category's card count,
     * else the sum over cards that pass the group or color filter, else all cards. HIGHLIGHTS
     * counts visual-style annotations plus imported WORD_ANNOTATION items.
     */
    private int filterCount(String code) {
        if ("NOTES".equals(code)) {
            return notes.size() + importedCount("NOTE");
        }
        if ("CROSS_REFERENCES".equals(code)) {
            return personalCrossReferences.size();
        }
        if ("BOOKMARKS".equals(code)) {
            if (collectionFilterCategoryId != null) return collectionCount(collectionFilterCategoryId);
            if (collectionFilterGroup != null || collectionFilterColor != null) {
                int total = 0;
                for (ThemeCard card : buildThemeCards()) if (matchesCollectionFilter(card)) total += card.count();
                return total;
            }
            return collectionCount(null);
        }
        int count = 0;
        for (VerseAnnotation a : annotations) {
            if (("BOOKMARKS".equals(code) && a.getType() == VerseAnnotation.Type.BOOKMARK)
                    || ("HIGHLIGHTS".equals(code) && VerseAnnotation.isVisualStyle(a.getType()))
                    || ("ALL".equals(code) && a.getType() == VerseAnnotation.Type.BOOKMARK)) {
                count++;
            }
        }
        if ("HIGHLIGHTS".equals(code)) count += importedCount("WORD_ANNOTATION");
        // ALL adds the bookmarkCount stored in each imported BOOKMARK_SET payload, treating a
        // missing payload or field as 0. Example: 2 bookmark annotations, one set with
        // bookmarkCount 5, 3 notes, 1 imported note and 4 cross references gives 2+5+3+1+4 = 15.
        if ("ALL".equals(code)) {
            for (JSONObject selectedSet : itemsOfKind("BOOKMARK_SET")) {
                JSONObject payload = selectedSet.optJSONObject("payload");
                if (payload != null) count += payload.optInt("bookmarkCount", 0);
            }
        }
        return "ALL".equals(code) ? count + notes.size() + importedCount("NOTE")
                + personalCrossReferences.size() : count;
    }

    /**
     * Rebuilds the section chip row from scratch. NOTES offers ALL, FAVORITES and RECENT, and
     * HIGHLIGHTS offers ALL plus one chip per distinct color. Other sections leave the row empty.
     * refreshCollectionFilters always runs, even when filtersView is null.
     */
    private void refreshFilters() {
        if (filtersView != null) {
            filtersView.removeAllViews();
            if ("NOTES".equals(section)) {
                addSectionChip(filtersView, AppText.get(R.string.ui_toutes_c5f641e), "ALL".equals(notesFilter),
                        0xFFFFDFD2, () -> { notesFilter = "ALL"; refreshFilters(); render(searchQuery); });
                addSectionChip(filtersView, AppText.get(R.string.ui_favoris_1020d90), "FAVORITES".equals(notesFilter),
                        0xFFE4DDFF, () -> { notesFilter = "FAVORITES"; refreshFilters(); render(searchQuery); });
                addSectionChip(filtersView, AppText.get(R.string.ui_recentes_006adad), "RECENT".equals(notesFilter),
                        0xFFCCF3F2, () -> { notesFilter = "RECENT"; refreshFilters(); render(searchQuery); });
            } else if ("HIGHLIGHTS".equals(section)) {
                addSectionChip(filtersView, AppText.get(R.string.ui_tous_b97ae3b), "ALL".equals(highlightColorFilter),
                        0xFFFFDFD2, () -> { highlightColorFilter = "ALL"; refreshFilters(); render(searchQuery); });
                // The set merges colors after normalization and keeps first-seen order, so
                // annotations come before imported words. Two spellings that parse to the same RGB
                // value give a single chip.
                LinkedHashSet<String> colors = new LinkedHashSet<String>();
                for (VerseAnnotation a : annotations) {
                    if (VerseAnnotation.isVisualStyle(a.getType()) && !empty(a.getColor())) {
                        colors.add(normalizedColor(a.getColor()));
                    }
                }
                for (JSONObject selectedWord : itemsOfKind("WORD_ANNOTATION")) {
                    JSONObject payload = selectedWord.optJSONObject("payload");
                    // An imported word's "color" takes priority and "backgroundColor" is the
                    // fallback. A missing payload or empty value adds no chip.
                    String color = payload == null ? "" : payload.optString("color",
                            payload.optString("backgroundColor", ""));
                    if (!empty(color)) colors.add(normalizedColor(color));
                }
                for (String color : colors) {
                    // The chip is selected when highlightColorFilter equals the normalized key,
                    // which is also the value the tap stores.
                    addSectionChip(filtersView, colorName(color), color.equals(highlightColorFilter),
                            parseColor(color, 0xFFCCF3F2), () -> {
                                highlightColorFilter = color;
                                refreshFilters();
                                render(searchQuery);
                            });
                }
            }
        }
        refreshCollectionFilters();
    }

    /**
     * The count covers either all references or those whose relation type enum name equals
     * relationType. It appears only in the content description, not in the visible label. Tapping
     * sets referenceFilter and re-renders without calling refreshFilters.
     */
    private void addReferenceFilter(LinearLayout row, String relationType, String title) {
        int count = 0;
        for (PersonalCrossReference reference : personalCrossReferences) {
            if ("ALL".equals(relationType)
                    || relationType.equals(reference.getRelationType().name())) count++;
        }
        int color = "PROMISE".equals(relationType) ? 0xFFE4DDFF
                : "ECHO".equals(relationType) ? 0xFFCCF3F2
                : "SAME_THEME".equals(relationType) ? 0xFFFFDFD2 : 0xFFDFF4F1;
        TextView chip = carnetChip(title, relationType.equals(referenceFilter), color,
                () -> { referenceFilter = relationType; render(searchQuery); });
        chip.setContentDescription(title + ", " + count + AppText.get(R.string.ui_references_456bcc2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 7);
        row.addView(chip, params);
    }

    private void addSectionChip(LinearLayout row, String title, boolean selected, int color, Runnable action) {
        TextView chip = carnetChip(title, selected, color, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 7);
        row.addView(chip, params);
    }

    /**
     * Shared chip look for the section and reference rows. A selected chip uses the fixed dark
     * fill with white text and ignores color; an unselected one uses color. A null action makes
     * the chip a no-op.
     */
    private TextView carnetChip(String title, boolean selected, int color, Runnable action) {
        TextView chip = BibleUi.text(activity, title, 12.0f, selected ? 0xFFFFFFFF : 0xFF493BD5);
        chip.setTypeface(BibleUi.sans(activity, 500));
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setPadding(BibleUi.dp(activity, 15), 0, BibleUi.dp(activity, 15), 0);
        chip.setMinHeight(BibleUi.dp(activity, 36));
        chip.setBackground(BibleUi.rounded(activity, selected ? 0xFF111111 : color, 19));
        chip.setOnClickListener(v -> {
            if (action != null) action.run();
        });
        BibleUi.pressAnimation(chip);
        return chip;
    }

    /**
     * The scroller is shown only in THEMES with filters toggled on, but the chips are built only
     * while filter is BOOKMARKS. A different filter empties the row and stops. If any card has a
     * non-blank group, the row shows group chips and color chips are never built. Otherwise it
     * shows color chips.
     */
    private void refreshCollectionFilters() {
        if (collectionFiltersView == null || collectionFilterScroller == null) return;
        collectionFiltersView.removeAllViews();
        collectionFilterScroller.setVisibility("THEMES".equals(section)
                && collectionFiltersVisible ? View.VISIBLE : View.GONE);
        if (!"BOOKMARKS".equals(filter)) return;
        List<ThemeCard> cards = buildThemeCards();
        LinkedHashMap<String, Integer> groupCounts = new LinkedHashMap<String, Integer>();
        LinkedHashMap<String, ColorFilter> colors = new LinkedHashMap<String, ColorFilter>();
        boolean hasGroups = false;
        int ungroupedCount = 0;
        // Groups are counted by ThemeCatalogPolicy.groupKey, so names with the same key merge into
        // one chip. Blank groups add to ungroupedCount instead.
        for (ThemeCard card : cards) {
            String group = card.group.trim();
            if (group.isEmpty()) {
                ungroupedCount += card.count();
                continue;
            }
            hasGroups = true;
            String key = ThemeCatalogPolicy.groupKey(group);
            groupCounts.put(key, (groupCounts.containsKey(key) ? groupCounts.get(key) : 0) + card.count());
        }
        // With groups present, the color filter is dropped. A stored group that no longer matches
        // any key, or an "__ungrouped__" choice with no ungrouped cards left, is cleared. That
        // keeps one chip selected instead of none.
        if (hasGroups) {
            collectionFilterColor = null;
            boolean stillExists = "__ungrouped__".equals(collectionFilterGroup)
                    && ungroupedCount > 0;
            if (collectionFilterGroup != null && !stillExists) {
                for (String key : groupCounts.keySet()) {
                    if (key.equals(ThemeCatalogPolicy.groupKey(collectionFilterGroup))) {
                        stillExists = true;
                        break;
                    }
                }
            }
            if (collectionFilterGroup != null && !stillExists) collectionFilterGroup = null;
        } else {
            collectionFilterGroup = null;
        }
        if (hasGroups) {
            // The leading all-groups chip passes a null color and shows the total of every card,
            // and it is selected when no group is stored.
            addCollectionFilter(AppText.get(R.string.ui_tous_les_groupes_f6e8238), null, collectionCount(null),
                    0xFFE4DDFF, collectionFilterGroup == null);
            for (Map.Entry<String, Integer> group : groupCounts.entrySet()) {
                String groupName = groupName(cards, group.getKey());
                addCollectionFilter(groupName, null, group.getValue(), 0xFFCCF3F2,
                        collectionFilterGroup != null && ThemeCatalogPolicy.groupKey(collectionFilterGroup)
                                .equals(ThemeCatalogPolicy.groupKey(groupName)));
            }
            if (ungroupedCount > 0) {
                addCollectionFilter(AppText.get(R.string.ui_sans_groupe_317b40f), null, ungroupedCount,
                        0xFFF0F1F8, "__ungrouped__".equals(collectionFilterGroup));
            }
            return;
        }
        // Without groups, cards are bucketed by normalized color so differently written equal
        // colors share one chip and one summed count.
        for (ThemeCard card : cards) {
            String key = normalizedColor(card.color);
            ColorFilter existing = colors.get(key);
            colors.put(key, new ColorFilter(card.color, card.colorLabel,
                    (existing == null ? 0 : existing.count) + card.count()));
        }
        addCollectionFilter(AppText.get(R.string.ui_toutes_les_couleurs_882c4f2), null, collectionCount(null),
                0xFFE4DDFF, collectionFilterColor == null);
        for (Map.Entry<String, ColorFilter> color : colors.entrySet()) {
            addCollectionFilter(color.getValue().label, color.getKey(), color.getValue().count,
                    parseColor(color.getValue().color, 0xFFE4DDFF), color.getKey().equals(collectionFilterColor));
        }
    }

    /**
     * The tap handler tells chips apart by comparing label with localized strings. The all-colors
     * label clears both filters, and a non-null color selects that color. Otherwise the label
     * picks a group: the all-groups label clears it, the ungrouped label stores "__ungrouped__",
     * and any other label is stored as the group name. Every tap also clears the category and the
     * expanded theme.
     */
    private void addCollectionFilter(String label, String color, int count, int selectedColor,
            boolean selected) {
        TextView chip = BibleUi.chip(activity, label + "  " + count, selected,
                () -> {
                    if (AppText.get(R.string.ui_toutes_les_couleurs_882c4f2).equals(label)) {
                        collectionFilterGroup = null;
                        collectionFilterColor = null;
                    } else if (color != null) {
                        collectionFilterGroup = null;
                        collectionFilterColor = color;
                    } else {
                        collectionFilterGroup = AppText.get(R.string.ui_tous_les_groupes_f6e8238).equals(label)
                                ? null
                                : AppText.get(R.string.ui_sans_groupe_317b40f).equals(label)
                                ? "__ungrouped__" : label;
                        collectionFilterColor = null;
                    }
                    collectionFilterCategoryId = null;
                    expandedThemeId = null;
                    refreshCollectionFilters();
                    render(searchQuery);
                });
        chip.setMinHeight(BibleUi.dp(activity, 48));
        // Unselected chips are recolored with selectedColor, which for color chips is the color
        // the chip filters by.
        if (!selected) {
            chip.setBackground(BibleUi.rounded(activity, selectedColor, 22));
            chip.setTextColor(BibleUi.textColor(activity, 0xFF493BD5));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = BibleUi.dp(activity, 7);
        collectionFiltersView.addView(chip, params);
    }

    /**
     * Maps a group key back to a display name taken from the first card with that key, trimmed and
     * with inner whitespace runs collapsed. For example "  Prayer   life " becomes "Prayer life".
     * If no card matches, the key itself is returned.
     */
    private static String groupName(List<ThemeCard> cards, String groupKey) {
        for (ThemeCard card : cards) {
            if (ThemeCatalogPolicy.groupKey(card.group).equals(groupKey)) {
                return card.group.trim().replaceAll("\\s+", " ");
            }
        }
        return groupKey;
    }

    /**
     * Drops the alpha byte and prints six upper-case hex digits. For example, if parseColor
     * returns 0x80112233, the result is "#112233". This lets colors with different alpha or
     * spelling compare equal as map and set keys.
     */
    private static String normalizedColor(String color) {
        return String.format(Locale.ROOT, "#%06X", parseColor(color, 0xFFE4DDFF) & 0x00FFFFFF);
    }

    /**
     * Sums card counts, over all cards when categoryId is null or only the card whose id matches.
     * buildThemeCards is called on every use, so each count reflects the current data.
     */
    private int collectionCount(String categoryId) {
        int total = 0;
        for (ThemeCard card : buildThemeCards()) {
            if (categoryId == null || categoryId.equals(card.id)) total += card.count();
        }
        return total;
    }

    /**
     * The first item's label reflects whether the collection filters are currently shown. Picking
     * it only toggles that flag and redraws the chip row, with no render and nothing persisted.
     */
    private void showThemeOrganizer() {
        String grouped = AppText.get(collectionFiltersVisible ? R.string.ui_masquer_les_filtres_d8aa6c9 : R.string.ui_filtrer_par_groupe_ou_couleur_029e455);
        String plain = AppText.get(R.string.ui_sans_regroupement_2b71cbe);
        String group = AppText.get(R.string.ui_regrouper_par_groupe_c906957);
        String color = AppText.get(R.string.ui_regrouper_par_couleur_1c47bda);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_organiser_les_themes_d39d1e4))
                .setItems(new String[]{grouped, plain, group, color}, (dialog, which) -> {
                    if (which == 0) {
                        collectionFiltersVisible = !collectionFiltersVisible;
                        refreshCollectionFilters();
                        return;
                    }
                    // Item 2 selects GROUP, item 3 COLOR, and item 1 NONE. The choice is written
                    // to the "bible_carnet" preferences under "theme_grouping" with an
                    // asynchronous apply, then the list is re-rendered.
                    collectionGrouping = which == 2 ? "GROUP"
                            : which == 3 ? "COLOR" : "NONE";
                    activity.getSharedPreferences("bible_carnet", android.content.Context.MODE_PRIVATE)
                            .edit()
                            .putString("theme_grouping", collectionGrouping)
                            .apply();
                    render(searchQuery);
                })
                .show();
    }

    /**
     * Only NOTES sorts notes; any other section edits the highlight order. In both sheets index 0
     * means newest first, and the preselected index mirrors the current flag.
     */
    private void showSectionSortOptions() {
        if ("NOTES".equals(section)) {
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_trier_les_notes_5cec629),
                    new String[]{AppText.get(R.string.ui_plus_recentes_dabord_f976c91), AppText.get(R.string.ui_plus_anciennes_dabord_bdd31f4)},
                    notesNewestFirst ? 0 : 1, which -> { notesNewestFirst = which == 0; render(searchQuery); });
        } else {
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_trier_les_surlignages_78cf896),
                    new String[]{AppText.get(R.string.ui_plus_recents_dabord_ffe7f9f), AppText.get(R.string.ui_plus_anciens_dabord_e1870cb)},
                    highlightsNewestFirst ? 0 : 1, which -> { highlightsNewestFirst = which == 0; render(searchQuery); });
        }
    }

    /**
     * Item 0 opens the search dialog. Otherwise item 1 sets newest first and item 2 sets oldest
     * first, since only which == 1 yields true.
     */
    private void showCrossReferenceOptions() {
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_references_croisees_1845859))
                .setItems(new String[]{
                        AppText.get(R.string.ui_rechercher_91f7d3e),
                        AppText.get(R.string.ui_trier_du_plus_recent_au_plus_ancien_aadfac9),
                        AppText.get(R.string.ui_trier_du_plus_ancien_au_plus_recent_18f11fd)
                }, (dialog, which) -> {
                    if (which == 0) showCrossReferenceSearch();
                    else {
                        crossReferencesNewestFirst = which == 1;
                        render(searchQuery);
                    }
                }).show();
    }

    /**
     * The input starts with the current query. Cancel leaves searchQuery unchanged, and confirming
     * stores the text, or "" when getText is null, before re-rendering. The stored query applies
     * to every section, not just cross references.
     */
    private void showCrossReferenceSearch() {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(AppText.get(R.string.ui_reference_theme_ou_note_70bcd6d));
        input.setText(searchQuery);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_rechercher_dans_mes_references_db0f47d))
                .setView(input)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_rechercher_91f7d3e), (dialog, which) -> {
                    searchQuery = input.getText() == null ? "" : input.getText().toString();
                    render(searchQuery);
                }).show();
    }

}
