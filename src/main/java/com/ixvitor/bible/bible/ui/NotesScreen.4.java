/*
 * Builds the personal notebook screen of a Bible reader: it loads the user's notes, highlights,
 * themes, personal cross-references and imported profile items through BibleServices, then shows
 * the selected section in one list. loadEntries gathers everything and works out readable
 * reference labels in a single worker step. Its result step then swaps all cached lists and maps
 * together and calls render. render clears the list and dispatches on section to renderNotes,
 * renderThemeCards, renderHighlights or renderCrossReferences. Each of these filters by the search
 * text and the section's own filter, sorts by update time and adds cards; cards that need passage
 * text register ThemeVersePreview entries, which loadThemeVersePreviews fills afterwards.
 */
package com.ixvitor.bible.bible.ui;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public final class NotesScreen {
    private BibleActivity activity;
    private BibleServices services;
    private List<ModuleDescriptor> installedModules = new ArrayList<>();
    private String searchQuery = "";
    private ScrollView carnetScroll;

    private LinearLayout list;
    private AdaptiveCardGrid gridRow;
    private int gridColumn;
    private FrameLayout highlightsHolder;
    /**
     * Compared with activity.isCurrent in every deferred callback, so results that arrive after
     * the activity has moved on are dropped instead of touching stale views.
     */
    private long generation;
    private List<Note> notes = new ArrayList<>();
    private List<VerseAnnotation> annotations = new ArrayList<>();
    private List<PersonalCrossReference> personalCrossReferences = new ArrayList<>();
    private List<BookmarkCategory> categories = new ArrayList<>();
    /**
     * Keyed by note id and filled only in loadEntries; a note without a range has no entry, so
     * lookups can return null, and safe() absorbs that during searching.
     */
    private Map<String, String> noteReferences = new HashMap<>();
    private Map<String, String> annotationReferences = new HashMap<>();
    private Map<String, String> categoryNames = new HashMap<>();
    private Map<String, String> personalReferenceLabels = new HashMap<>();
    private List<org.json.JSONObject> importedItems = new ArrayList<>();
    private final Map<Integer, String> importedBookNames = new HashMap<>();
    /**
     * -1 means no pending scroll restore; loadEntries consumes a non-negative value once and then
     * resets it.
     */
    private int restoreScrollY = -1;
    /**
     * Selects which render method runs; any value other than NOTES, THEMES or HIGHLIGHTS,
     * including the initial HOME, is rendered by renderCrossReferences.
     */
    private String section = "HOME";
    private String notesFilter = "ALL";
    private String highlightColorFilter = "ALL";
    private String referenceFilter = "ALL";
    private boolean notesNewestFirst = true;
    private boolean highlightsNewestFirst = true;
    private boolean crossReferencesNewestFirst = true;
    /**
     * Menu labels whose text refreshMenuCounts updates; on a load error every one of them is set
     * to the unavailable text instead.
     */
    private final Map<String, TextView> menuCounts = new HashMap<>();
    private LinearLayout crossReferenceFiltersView;
    /**
     * Reset at the start of each cross-reference render so that the relation filter rail is
     * inserted exactly once per render, right after the first group's card.
     */
    private boolean crossReferenceFiltersAdded;

    /**
     * Joins a local Note or an imported JSON item (exactly one is non-null) with a shared
     * updatedAt, so both kinds can be sorted in one list.
     */
    private static final class NoteListItem {
        final Note note; final org.json.JSONObject imported; final long updatedAt;
        NoteListItem(Note note, org.json.JSONObject imported, long updatedAt) { this.note = note; this.imported = imported; this.updatedAt = updatedAt; }
    }
    private static final class HighlightListItem {
        final VerseAnnotation annotation; final org.json.JSONObject imported; final long updatedAt;
        HighlightListItem(VerseAnnotation annotation, org.json.JSONObject imported, long updatedAt) { this.annotation = annotation; this.imported = imported; this.updatedAt = updatedAt; }
    }
    /**
     * A preview TextView that shows a loading placeholder until loadThemeVersePreviews fetches the
     * passage for range; moduleId may be null, as cross-reference cards pass it.
     */
    private static final class ThemeVersePreview {
        final VerseRange range; final String moduleId; final TextView view;
        ThemeVersePreview(VerseRange range, String moduleId, TextView view) { this.range = range; this.moduleId = moduleId; this.view = view; }
    }

    private void loadEntries(String query) {
        // The first lambda builds an Entries snapshot without touching any field, the second
        // applies it to the screen, and the third shows the unavailable state when loading fails.
        services.execute(() -> {
            List<Note> value = services.personal().notes(null);
            List<VerseAnnotation> personalAnnotations = services.personal().annotations(null, null);
            List<PersonalCrossReference> personalReferences = services.personal().personalCrossReferences();
            List<BookmarkCategory> loadedCategories = services.personal().categories();
            List<org.json.JSONObject> imported = services.myBibleProfile().items(null);
            Map<String, String> refs = new HashMap<>();
            Map<String, String> annotRefs = new HashMap<>();
            Map<String, String> catNames = new HashMap<>();
            Map<String, String> personalLabels = new HashMap<>();
            // Labels are built as "start – end" only when the range spans more than one verse; for
            // a single verse the end label is left out.
            for (Note note : value) if (note.getRange() != null) {
                VerseRange range = note.getRange(); String label = referenceLabel(note.getModuleId(), range.getStart());
                if (!range.getStart().equals(range.getEnd())) label = label + " – " + referenceLabel(note.getModuleId(), range.getEnd());
                refs.put(note.getId(), label);
            }
            for (VerseAnnotation annotation : personalAnnotations) {
                VerseRef start = annotation.getRange().getStart(), end = annotation.getRange().getEnd();
                String label = referenceLabel(annotation.getModuleId(), start);
                if (!start.equals(end)) label = label + " – " + referenceLabel(annotation.getModuleId(), end);
                annotRefs.put(annotation.getId(), label);
            }
            // Stored as "source → target"; addPersonalCrossReferenceGroup later splits on " → " to
            // recover the source part as a card title.
            for (PersonalCrossReference reference : personalReferences) personalLabels.put(reference.getId(),
                    personalRangeLabel(reference.getSource()) + " → " + personalRangeLabel(reference.getTarget()));
            for (BookmarkCategory category : loadedCategories) catNames.put(category.getId(), ThemeNamePresentation.theme(category.getName()));
            Map<Integer, String> bookShortNames = new HashMap<>();
            // Short book names come from whichever Bible uses standard numbering; if there is
            // none, or reading its books throws IOException, the map stays empty or partial and
            // loading still succeeds.
            String standardBibleId = services.findBible(Numbering.STANDARD);
            if (standardBibleId != null) try { for (Book book : services.modules().books(standardBibleId)) bookShortNames.put(book.getBookNumber(), book.getShortName()); }
                catch (IOException ignored) { }
            return new Entries(value, personalAnnotations, loadedCategories, personalReferences, refs, annotRefs, catNames,
                    personalLabels, imported, bookShortNames, services.catalog().list());
        }, value -> {
            if (!activity.isCurrent(generation)) return;
            // Every cached collection is replaced in one step on the result callback, so render
            // never sees lists from one load mixed with label maps from another.
            notes = value.notes; annotations = value.annotations; categories = value.categories;
            personalCrossReferences = value.personalCrossReferences;
            noteReferences = value.noteReferences; annotationReferences = value.annotationReferences;
            categoryNames = value.categoryNames; personalReferenceLabels = value.personalReferenceLabels;
            importedItems = value.importedItems; installedModules = value.modules;
            // importedBookNames is final, so it is refilled in place rather than reassigned.
            importedBookNames.clear(); importedBookNames.putAll(value.bookNames);
            // The highlights summary is rebuilt from the new annotations, but only once its holder
            // exists.
            if (highlightsHolder != null) { highlightsHolder.removeAllViews(); highlightsHolder.addView(buildHighlightsSummary(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
            refreshMenuCounts();
            refreshFilters(); render(searchQuery);
            // post delays the scroll until the rebuilt list has been queued for layout; the
            // generation check is repeated because the activity may change before the posted
            // runnable runs.
            if (carnetScroll != null && restoreScrollY >= 0) {
                int target = restoreScrollY; restoreScrollY = -1;
                carnetScroll.post(() -> { if (activity.isCurrent(generation)) carnetScroll.scrollTo(0, target); });
            }
        }, error -> { if (!activity.isCurrent(generation)) return; if (list != null) { list.removeAllViews();
                list.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_le_carnet_nest_pas_disponible_205a36c))); } for (TextView count : menuCounts.values()) count.setText(
                AppText.get(R.string.ui_indisponible_c049803)); });
    }

    private String personalRangeLabel(VerseRange range) {
        // When no Bible matches the start's numbering, or the lookup throws, the label falls back
        // to raw numbers; for example book 43 from 3:16 to 3:18 gives "43 3:16 – 43 3:18".
        String back = null; try { back = services.findBible(range.getStart().getNumbering()); } catch (IOException ignored) { }
        String label = back == null ? range.getStart().getBookNumber() + " " + range.getStart().getChapter() + ":"
                + range.getStart().getVerse() : referenceLabel(back, range.getStart());
        if (!range.getStart().equals(range.getEnd())) label += " – " + (back == null ? range.getEnd().getBookNumber()
                + " " + range.getEnd().getChapter() + ":" + range.getEnd().getVerse()
                : referenceLabel(back, range.getEnd()));
        return label;
    }

    private void render(String query) {
        // gridRow and gridColumn are reset so the card grid starts a fresh row; the query is
        // trimmed and lowercased once, and every haystack is lowercased the same way before
        // contains.
        if (list == null) return; list.removeAllViews(); gridRow = null; gridColumn = 0; String normalized
                = query == null ? "" : query.trim().toLowerCase(Locale.ROOT); int count;
        if ("NOTES".equals(section)) count = renderNotes(normalized); else if (
                "THEMES".equals(section)) count = renderThemeCards(normalized); else if ("HIGHLIGHTS".equals(section)) count = renderHighlights(normalized);
        else count = renderCrossReferences(normalized); finishGridRow();
        // The empty-state text depends on context: the favorites filter takes priority, then a
        // blank query means nothing exists yet, and otherwise the search simply found nothing.
        if (count == 0) {
            if ("NOTES".equals(section)) addEmptyState(AppText.get("FAVORITES".equals(notesFilter)
                            ? R.string.ui_aucun_favori_pour_linstant_44cb41a
                            : normalized.isEmpty() ? R.string.ui_pas_encore_de_notes_d507b2b
                            : R.string.ui_aucune_note_trouvee_7e24a22),
                    AppText.get(R.string.ui_ajoutez_une_reflexion_personnelle_pour_la_retrouver_ici_4358e6e));
            else if ("THEMES".equals(section)) {
                addEmptyState(AppText.get(normalized.isEmpty() ? R.string.ui_aucun_theme_45727af : R.string.ui_aucun_theme_trouve_c001cf0),
                        AppText.get(R.string.ui_creez_un_theme_ou_classez_un_passage_depuis_la_bible_pour__b5997f8));
                // The THEMES empty state also offers a create button; passing null to saveCategory
                // is how a new theme is requested here.
                Button create = BibleUi.quietButton(activity, AppText.get(R.string.ui_creer_un_theme_d63ab9d), () -> saveCategory(null)); list.addView(create);
            } else if ("HIGHLIGHTS".equals(section))  addEmptyState(AppText.get(normalized.isEmpty() ? R.string.ui_aucun_surlignage_052c874 : R.string.ui_aucun_surlignage_trouve_80be6a0),
                        AppText.get(R.string.ui_marquez_un_passage_dans_la_bible_pour_le_retrouver_ici_61c237c));
                else
                addEmptyState(AppText.get(normalized.isEmpty() ? R.string.ui_aucune_reference_personnelle_086e831 : R.string.ui_aucune_reference_trouvee_230a1fa),
                        AppText.get(R.string.ui_depuis_un_passage_ouvrez_plus_puis_creez_une_reference_cro_30109e4));
        }
        // The summary receives the filtered count, not the total stored count.
        refreshSectionSummary(count); BibleUi.appearChildren(list);
    }

    private int renderNotes(String query) {
        List<NoteListItem> items = new ArrayList<>();
        for (Note note : notes) {
            // Under FAVORITES only local favorite notes pass, and imported notes are skipped
            // completely below, because they carry no favorite flag.
            if ("FAVORITES".equals(notesFilter) && !note.isFavorite()) continue;
            String reference = noteReferences.get(note.getId());
            // Search covers the title, theme label, raw content and verse reference, so a query
            // such as "3:16" matches a note by its passage.
            String haystack = (note.getTitle() + " " + noteThemeLabel(note) + " " + note.getRawContent() + " " + safe(reference, "")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !haystack.contains(query)) continue;
            items.add(new NoteListItem(note, null, note.getUpdatedAt()));
        }
        if (!"FAVORITES".equals(notesFilter)) for (org.json.JSONObject imported : itemsOfKind("NOTE")) {
            // Imported items lacking a payload object are skipped rather than shown empty.
            org.json.JSONObject value = imported.optJSONObject("payload"); if (value == null) continue;
            String haystack = (value.optString("title", "") + " " + value.optString("text", "")).toLowerCase(Locale.ROOT);
            if (query.isEmpty() || haystack.contains(query)) items.add(new NoteListItem(null, imported, imported.optLong("updatedAt", 0)));
        }
        // The sort runs before the RECENT cut, so the ten items kept are the first ten in the
        // current order; with 14 items, subList(10, 14).clear() removes four and the method
        // returns 10.
        items.sort((first, second) -> notesNewestFirst ? Long.compare(second.updatedAt, first.updatedAt)
                : Long.compare(first.updatedAt, second.updatedAt));
        // The recent filter keeps only the ten latest notes.
        if ("RECENT".equals(notesFilter) && items.size() > 10)
            items.subList(10, items.size()).clear();
        for (NoteListItem item : items) if (item.note != null) addNoteCard(item.note, noteReferences.get(item.note.getId()));
        else addImportedNoteCard(item.imported, item.imported.optJSONObject("payload"));
        return items.size();
    }

    private int renderHighlights(String query) {
        List<ThemeVersePreview> previews = new ArrayList<>(); List<HighlightListItem> items = new ArrayList<>();
        for (VerseAnnotation annotation : annotations) {
            // Only visual-style annotations count as highlights; other annotation types never
            // appear in this section, whatever the query.
            if (!VerseAnnotation.isVisualStyle(annotation.getType()) || !matchesHighlightColor(annotation.getColor())) continue;
            String reference = annotationReferences.get(annotation.getId());
            String category = categoryNames.get(annotation.getCategoryId());
            String haystack = (annotationStyleLabel(annotation) + " " + safe(reference, "") + " "
                    + safe(category, "") + " " + safe(annotation.getComment(), "")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !haystack.contains(query)) continue;
            items.add(new HighlightListItem(annotation, null, annotation.getUpdatedAt()));
        }
        for (org.json.JSONObject imported : itemsOfKind("WORD_ANNOTATION")) {
            org.json.JSONObject value = imported.optJSONObject("payload"); if (value == null) continue;
            // Imported marks use "color", falling back to "backgroundColor"; if both are missing
            // the empty string passes only the ALL filter.
            if (!matchesHighlightColor(value.optString("color", value.optString("backgroundColor", "")))) continue;
            String comment = value.optString("comment", "");
            // The imported haystack is made of the module abbreviation, the numeric book and
            // chapter:verse, and the comment, so book names cannot match imported marks, while a
            // query like "3:16" can.
            String haystack = value.optString("moduleAbbreviation", "") + " " + value.optString("bookNumber", "")
                    + " " + value.optString("chapter", "") + ":" + value.optString("verse", "") + " " + comment;
            if (!query.isEmpty() && !haystack.toLowerCase(Locale.ROOT).contains(query)) continue;
            items.add(new HighlightListItem(null, imported, imported.optLong("updatedAt", 0)));
        }
        items.sort((first, second) -> highlightsNewestFirst ? Long.compare(second.updatedAt, first.updatedAt)
                : Long.compare(first.updatedAt, second.updatedAt));
        for (HighlightListItem item : items) {
            if (item.annotation != null) addAnnotationCard(item.annotation, annotationReferences.get(item.annotation.getId()),
                    categoryNames.get(item.annotation.getCategoryId()), previews);
            else addImportedWordMarkCard(item.imported, item.imported.optJSONObject("payload"));
        }
        // Previews are loaded only after all cards exist, so every ThemeVersePreview registered by
        // addAnnotationCard is fetched in one pass.
        loadThemeVersePreviews(previews); return items.size();
    }

    private boolean matchesHighlightColor(String color) {
        // ALL accepts everything, including blank colors; otherwise the color must be non-empty
        // and its normalized form must equal the filter value exactly.
        return "ALL".equals(highlightColorFilter)
                || !empty(color) && normalizedColor(color).equals(highlightColorFilter);
    }

    private int renderCrossReferences(String query) {
        // A LinkedHashMap keeps groups in the order of each source's first reference in the sorted
        // list, so the newest or oldest source leads.
        LinkedHashMap<String, ArrayList<PersonalCrossReference>> groups = new LinkedHashMap<>();
        ArrayList<PersonalCrossReference> ordered = new ArrayList<>(personalCrossReferences);
        ordered.sort((first, second) -> crossReferencesNewestFirst
                ? Long.compare(second.getUpdatedAt(), first.getUpdatedAt())
                : Long.compare(first.getUpdatedAt(), second.getUpdatedAt()));
        for (PersonalCrossReference reference : ordered) {
            // referenceFilter holds a relation type enum name such as PROMISE, compared with
            // name(), or ALL.
            if (!"ALL".equals(referenceFilter)
                    && !referenceFilter.equals(reference.getRelationType().name())) continue;
            String haystack = (safe(personalReferenceLabels.get(reference.getId()), "") + " "
                    + relationLabel(reference.getRelationType()) + " " + safe(reference.getNote(), "")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !haystack.contains(query)) continue;
            // References that share a source range fall into one group; for instance source 43
            // 3:16–3:18 and its numbering form a key like "<numbering>:43:3:16:3:18".
            String sourceKey = rangeKey(reference.getSource()); ArrayList<PersonalCrossReference> group = groups.get(sourceKey);
            if (group == null) { group = new ArrayList<>(); groups.put(sourceKey, group); } group.add(reference);
        }
        crossReferenceFiltersAdded = false;
        List<ThemeVersePreview> previews = new ArrayList<>();
        for (Map.Entry<String, ArrayList<PersonalCrossReference>> entry : groups.entrySet())
            addPersonalCrossReferenceGroup(entry.getValue(), previews);
        loadThemeVersePreviews(previews);
        // Returns how many references passed the filters, not how many groups there are, so three
        // targets under one source count as 3.
        return personalReferenceCount(groups);
    }

    private int personalReferenceCount(Map<String, ArrayList<PersonalCrossReference>> groups) {
        int total = 0; for (List<PersonalCrossReference> group : groups.values()) total += group.size();
        return total;
    }

    private static String rangeKey(VerseRange range) {
        VerseRef start = range.getStart(), end = range.getEnd();
        return start.getNumbering() + ":" + start.getBookNumber() + ":" + start.getChapter()
                + ":" + start.getVerse() + ":" + end.getChapter() + ":" + end.getVerse();
    }

    private void addPersonalCrossReferenceGroup(List<PersonalCrossReference> group, List<ThemeVersePreview> previews) {
        // Empty groups are ignored, although renderCrossReferences only creates a group together
        // with its first reference.
        if (group.isEmpty()) return;
        PersonalCrossReference first = group.get(0);
        String sourceLabel = personalReferenceLabels.get(first.getId());
        int separator = sourceLabel == null ? -1 : sourceLabel.indexOf(" → ");
        // The title is the source half of the precomputed label; without a label, or without the
        // arrow, personalRangeLabelFallback builds digits such as "43 3:16–3:18".
        String title = separator < 0 ? personalRangeLabelFallback(first.getSource()) : sourceLabel.substring(0, separator);
        LinearLayout card = BibleUi.card(activity, 0xffccf3f2);
        card.setBackground(CarnetAppearanceSheet.cardBackground(
                activity, "TINTED", "#DDF5F4"));
        TextView titleView = BibleUi.text(activity, title, 19, 0xff111111); titleView.setTypeface(BibleUi.serif(activity, 600));
        card.addView(titleView);
        TextView preview = BibleUi.text(activity, AppText.get(R.string.ui_chargement_du_passage_6849b41), 15, 0xff111111); preview.setTypeface(BibleUi.serif(activity, 400));
        preview.setMaxLines(4); preview.setEllipsize(TextUtils.TruncateAt.END); preview.setLineSpacing(BibleUi.dp(activity, 2), 1f);
        LinearLayout.LayoutParams praw = new LinearLayout.LayoutParams(-1,-2); praw.topMargin = BibleUi.dp(activity, 5); card.addView(preview, praw);
        // The preview reads the source passage; moduleId is null here, unlike highlight previews.
        previews.add(new ThemeVersePreview(first.getSource(), null, preview));
        card.setOnClickListener(v -> activity.openCrossReferenceTarget(first.getSource())); appendFullCard(card);
        // The filter rail is added to the list itself, not the card, so it sits between the first
        // card and that card's targets and is never repeated for later groups.
        if (!crossReferenceFiltersAdded) {
            TextView targetsTitle = BibleUi.text(activity, AppText.get(R.string.ui_passages_en_lien_5a8632e), 16, 0xff111111);
            targetsTitle.setTypeface(BibleUi.sans(activity, 500));
            LinearLayout.LayoutParams trow = new LinearLayout.LayoutParams(-1,-2); trow.topMargin=BibleUi.dp(activity, 4); trow.bottomMargin=BibleUi.dp(activity, 4); list.addView(targetsTitle, trow);
            HorizontalScrollView filterRail = new HorizontalScrollView(activity); filterRail.setHorizontalScrollBarEnabled(false); filterRail.setClipToPadding(false);
            crossReferenceFiltersView = BibleUi.row(activity); filterRail.addView(crossReferenceFiltersView, new FrameLayout.LayoutParams(-2,-2));
            LinearLayout.LayoutParams frow = new LinearLayout.LayoutParams(-1,-2); frow.bottomMargin=BibleUi.dp(activity, 8); list.addView(filterRail, frow);
            addReferenceFilter(crossReferenceFiltersView, "ALL", AppText.get(R.string.ui_tous_b97ae3b)); addReferenceFilter(crossReferenceFiltersView, "SAME_THEME", AppText.get(R.string.ui_meme_theme_75386e1));
            addReferenceFilter(crossReferenceFiltersView, "PROMISE", AppText.get(R.string.ui_promesse_26a8de3)); addReferenceFilter(crossReferenceFiltersView, "ECHO", AppText.get(R.string.ui_echo_cdd2b11)); addReferenceFilter(crossReferenceFiltersView, "OTHER", AppText.get(R.string.ui_autre_43dacf9)); crossReferenceFiltersAdded = true;
        }
        // The first and last flags let each target row style the top and bottom of the
        // linked-passage block differently.
        for (int i = 0; i < group.size(); i++) addPersonalCrossReferenceTarget(list, group.get(i), previews, i == 0, i == group.size() - 1);
    }

    private String personalRangeLabelFallback(VerseRange range) {
        VerseRef start = range.getStart(), end = range.getEnd(); String label = start.getBookNumber() + " " + start.getChapter() + ":" + start.getVerse();
        // Unlike personalRangeLabel, the end of a multi-verse range omits the book number and the
        // dash has no spaces around it.
        return start.equals(end) ? label : label + "–" + end.getChapter() + ":" + end.getVerse();
    }

}
