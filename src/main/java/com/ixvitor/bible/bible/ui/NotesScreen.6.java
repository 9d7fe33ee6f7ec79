/*
 * Builds the theme views of the notes screen by merging local bookmark categories, bookmark
 * annotations, imported bookmark sets and themed notes into ThemeCard objects, then drawing them
 * as a featured hero card or as grid cards. While drawing, the card and row builders add
 * ThemeVersePreview entries, each pairing a verse range with the TextView that shows a
 * placeholder. loadThemeVersePreviews then hands the passage reads to services.execute and writes
 * the text back only while both the activity generation and the preview generation are still
 * current. The notes, annotations, categories and annotationReferences fields must be filled
 * before buildThemeCards or the card builders run.
 */
package com.ixvitor.bible.bible.ui;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SearchTextProjection;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotesScreen {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Passed to activity.isCurrent so that results from background work started for an earlier
     * screen state are dropped.
     */
    private long generation;
    private LinearLayout list;
    /**
     * Read by themeGroupingKey: "GROUP" and "COLOR" select a grouping, and every other value,
     * including the default "NONE", gives an empty key.
     */
    private String collectionGrouping = "NONE";
    /**
     * Null means no filter. This filter is ignored whenever collectionFilterGroup is set, because
     * matchesCollectionFilter checks the group first.
     */
    private String collectionFilterColor;
    private String collectionFilterGroup;
    private List<Note> notes = new ArrayList<>();
    private List<VerseAnnotation> annotations = new ArrayList<>();
    private List<BookmarkCategory> categories = new ArrayList<>();
    /**
     * Keyed by annotation id. addFeaturedThemeCard uses it for the reference chip, and a missing
     * entry becomes an empty string, so no chip is drawn.
     */
    private Map<String, String> annotationReferences = new HashMap<>();
    /**
     * Raised on every preview load. Callbacks compare it with the value they captured, so only the
     * newest load may write into views.
     */
    private long themePreviewGeneration;

    /**
     * The range and moduleId decide what text to read, and view is the placeholder that receives
     * it. moduleId may be null, and readThemeVersePreview then picks a Bible on its own.
     */
    private static final class ThemeVersePreview {
        final VerseRange range;
        final String moduleId;
        final TextView view;

        ThemeVersePreview(VerseRange range, String moduleId, TextView view) {
            this.range = range;
            this.moduleId = moduleId;
            this.view = view;
        }
    }

    /**
     * The preview source is chosen in priority order: the first local bookmark, else the first
     * imported bookmark, else the first note. Only the first two give a verse range, and imported
     * bookmarks carry no module, so their text comes from whatever Bible matches the numbering.
     */
    private void addFeaturedThemeCard(ThemeCard card, List<ThemeVersePreview> previews) {
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(CarnetAppearanceSheet.cardBackground(activity, card.style, card.color));
        hero.setPadding(BibleUi.dp(activity, 18.0F), BibleUi.dp(activity, 16.0F),
                BibleUi.dp(activity, 18.0F), BibleUi.dp(activity, 16.0F));
        hero.setClipToOutline(true);
        hero.setElevation(BibleUi.dp(activity, 1.0F));
        hero.addView(new BibleArtworkView(activity, 6),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 126.0F), BibleUi.dp(activity, 124.0F),
                        Gravity.END | Gravity.BOTTOM));
        LinearLayout copy = BibleUi.column(activity);
        copy.setPadding(0, 0, BibleUi.dp(activity, 28.0F), 0);
        TextView title = BibleUi.text(activity, card.name, 23, 0xFF111111);
        title.setTypeface(BibleUi.serif(activity, 600));
        copy.addView(title);
        TextView summary = BibleUi.subtitle(activity, themeSummary(card));
        summary.setPadding(0, BibleUi.dp(activity, 1.0F), 0, 0);
        copy.addView(summary);
        // These defaults let each later section be skipped: a null range means no verse preview,
        // and an empty reference or note means no chip or note line.
        VerseRange previewRange = null;
        String previewModule = null;
        String verseReference = "";
        String note = "";
        if (!card.localBookmarks.isEmpty()) {
            VerseAnnotation first = card.localBookmarks.get(0);
            previewRange = first.getRange();
            previewModule = first.getModuleId();
            verseReference = safe(annotationReferences.get(first.getId()), "");
            note = safe(first.getComment(), "");
        } else if (!card.importedBookmarks.isEmpty()) {
            JSONObject first = card.importedBookmarks.get(0);
            previewRange = importedRange(first);
            verseReference = importedReference(first);
            note = importedBookmarkSubtitle(first);
        } else if (!card.notes.isEmpty()) {
            Note first = card.notes.get(0);
            // A note-only theme shows the note title joined to the visible text of its HTML
            // content. There is no verse preview in that case.
            note = first.getTitle() + " · "
                    + SearchTextProjection.htmlVisibleText(first.getRawContent());
        }
        if (!verseReference.isEmpty()) {
            TextView referenceChip = tag(verseReference, 0xffe4ddff, 0xFF493BD5);
            LinearLayout.LayoutParams referenceParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            referenceParams.topMargin = BibleUi.dp(activity, 7.0F);
            copy.addView(referenceChip, referenceParams);
        }
        // The placeholder text stays until the caller passes the same previews list to
        // loadThemeVersePreviews.
        if (previewRange != null) {
            TextView verseText = BibleUi.text(activity,
                    AppText.get(R.string.ui_chargement_du_passage_6849b41),
                    15,
                    0xFF111111);
            verseText.setTypeface(BibleUi.serif(activity, 400));
            verseText.setMaxLines(3);
            verseText.setEllipsize(TextUtils.TruncateAt.END);
            verseText.setPadding(0, BibleUi.dp(activity, 7.0F), 0, 0);
            copy.addView(verseText);
            previews.add(new ThemeVersePreview(previewRange, previewModule, verseText));
        }
        // Trimmed before the check, so a comment made only of spaces adds no line.
        if (!note.trim().isEmpty()) {
            TextView noteText = BibleUi.text(activity, note, 13, 0xFF70758D);
            noteText.setMaxLines(2);
            noteText.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(noteText);
        }
        hero.addView(copy, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        FrameLayout arrow = new FrameLayout(activity);
        arrow.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 22));
        arrow.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF111111)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 20.0F), BibleUi.dp(activity, 20.0F),
                        Gravity.CENTER));
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(BibleUi.dp(activity, 42.0F),
                BibleUi.dp(activity, 42.0F), Gravity.TOP | Gravity.END);
        arrowParams.topMargin = BibleUi.dp(activity, 10.0F);
        arrowParams.rightMargin = BibleUi.dp(activity, 10.0F);
        hero.addView(arrow, arrowParams);
        arrow.setContentDescription(AppText.get(R.string.ui_ouvrir_le_theme_103fde6) + card.name);
        // The arrow and the whole hero both open the theme page, and a long press opens the theme
        // actions instead.
        arrow.setOnClickListener(clicked -> openThemePage(card.id));
        hero.setOnClickListener(clicked -> openThemePage(card.id));
        hero.setOnLongClickListener(clicked -> {
            showThemeActions(card);
            return true;
        });
        appendFullCard(hero);
        BibleUi.pressAnimation(hero);
    }

    /**
     * The group filter wins over the colour filter. "__ungrouped__" matches cards whose group is
     * blank after trimming. Any other group is compared through ThemeCatalogPolicy.groupKey on
     * both sides, so spellings that share a key match. The colour test normalizes only the card's
     * colour, so collectionFilterColor must already be stored in normalized form.
     */
    private boolean matchesCollectionFilter(ThemeCard card) {
        if (collectionFilterGroup != null) {
            if ("__ungrouped__".equals(collectionFilterGroup)) {
                return card.group.trim().isEmpty();
            }
            return ThemeCatalogPolicy.groupKey(card.group).equals(
                    ThemeCatalogPolicy.groupKey(collectionFilterGroup));
        }
        if (collectionFilterColor != null) {
            return normalizedColor(card.color).equals(collectionFilterColor);
        }
        return true;
    }

    /**
     * Blank groups share the localized no-group label, and other groups are trimmed, so "  Psalms
     * " and "Psalms" fall under one key.
     */
    private String themeGroupingKey(ThemeCard card) {
        if ("GROUP".equals(collectionGrouping)) {
            return card.group.trim().isEmpty()
                    ? AppText.get(R.string.ui_sans_groupe_317b40f)
                    : card.group.trim();
        }
        if ("COLOR".equals(collectionGrouping)) return card.colorLabel;
        return "";
    }

    /**
     * The LinkedHashMap keeps the first-insertion order: local categories, then the uncategorized
     * bucket when first needed, then imported categories, then themes that only notes mention. A
     * later put with an existing id replaces the card but keeps its original position, so an
     * imported category whose id equals a local one takes over that slot and drops the local
     * bookmarks already added.
     */
    private ArrayList<ThemeCard> buildThemeCards() {
        LinkedHashMap<String, ThemeCard> values = new LinkedHashMap<>();
        for (BookmarkCategory category : categories) {
            ThemeCard card = new ThemeCard(category.getId(),
                    ThemeNamePresentation.theme(category.getName()), category.getColor(), category.getGroupName(),
                    "Bible", category.getCardStyle(), category.getCardIcon(), null, null, -1);
            values.put(card.id, card);
        }
        ThemeCard unclassified = null;
        for (VerseAnnotation annotation : annotations) {
            // Only BOOKMARK annotations become passages. Those whose category id matches no card
            // all go into one "__uncategorized__" card, which is created on first need.
            if (annotation.getType() != VerseAnnotation.Type.BOOKMARK) continue;
            ThemeCard card = values.get(annotation.getCategoryId());
            if (card == null) {
                if (unclassified == null) {
                    unclassified = new ThemeCard("__uncategorized__",
                            AppText.get(R.string.ui_sans_theme_09272a1), "#DDE2EE", "", "Bible",
                            null, null, -1);
                    values.put("__uncategorized__", unclassified);
                }
                card = unclassified;
            }
            card.localBookmarks.add(annotation);
        }
        // Collections without a payload or a categories array are skipped, as are null category
        // entries. Because of this, payload is never null at the later payload.optString call.
        for (JSONObject collection : itemsOfKind("BOOKMARK_SET")) {
            JSONObject payload = collection.optJSONObject("payload");
            JSONArray importedCategories = payload == null
                    ? null : payload.optJSONArray("categories");
            if (importedCategories == null) continue;
            for (int i = 0; i < importedCategories.length(); i++) {
                JSONObject category = importedCategories.optJSONObject(i);
                if (category == null) continue;
                // The id comes from the collection id, the category and its index, and
                // noteThemeLabel computes it the same way, so both lookups agree.
                String id = MyBibleThemeIds.of(collection.optString("id", ""), category, i);
                // A stored appearance for the imported theme overrides the default. The default
                // colour is the category's own colour, else the palette colour for index i.
                CarnetAppearanceSheet.Appearance appearance =
                        CarnetAppearanceStore.getImportedTheme(activity, id,
                                category.optString("color", VerseCollectionPicker.colorForIndex(i)));
                ThemeCard card = new ThemeCard(id,
                        ThemeNamePresentation.theme(category.optString("name",
                                AppText.get(R.string.ui_sans_nom_645da93))),
                        CarnetAppearanceSheet.themeColorValue(appearance.color),
                        category.optString("group", ""),
                        ThemeNamePresentation.collection(payload.optString("name",
                                AppText.get(R.string.ui_collection_de_versets_f527457))),
                        appearance.style, appearance.icon, collection, category, i);
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                if (bookmarks != null) {
                    for (int j = 0; j < bookmarks.length(); j++) {
                        JSONObject bookmark = bookmarks.optJSONObject(j);
                        if (bookmark != null) card.importedBookmarks.add(bookmark);
                    }
                }
                values.put(id, card);
            }
        }
        // Notes with a null or empty theme id are left out. An id that matches no card creates a
        // placeholder card named from the theme name stored on the note.
        for (Note note : notes) {
            String themeId = note.getThemeId();
            if (themeId == null || themeId.isEmpty()) continue;
            ThemeCard card = values.get(themeId);
            if (card == null) {
                card = new ThemeCard(themeId, note.getThemeName(),
                        "#E4DDFF", "", "Bible", null, null, -1);
                values.put(themeId, card);
            }
            card.notes.add(note);
        }
        return new ArrayList<>(values.values());
    }

    /**
     * Joins two plural strings with a middle dot: the first counts card.verseCount(), the second
     * card.notes.size().
     */
    private String themeSummary(ThemeCard card) {
        return AppText.quantity(R.plurals.note_theme_passages, card.verseCount())
                + " · "
                + AppText.quantity(R.plurals.note_theme_notes, card.notes.size());
    }

    /**
     * Prefers the live name: first a local category with the same id, then an imported category
     * whose computed id matches. Only if neither is found does it return the name saved on the
     * note. An empty or null id gives an empty label.
     */
    private String noteThemeLabel(Note note) {
        String themeId = note.getThemeId();
        if (themeId == null || themeId.isEmpty()) return "";
        for (BookmarkCategory category : categories) {
            if (category.getId().equals(themeId)) {
                return ThemeNamePresentation.theme(category.getName());
            }
        }
        for (JSONObject collection : itemsOfKind("BOOKMARK_SET")) {
            JSONObject payload = collection.optJSONObject("payload");
            JSONArray importedCategories = payload == null
                    ? null : payload.optJSONArray("categories");
            if (importedCategories == null) continue;
            for (int i = 0; i < importedCategories.length(); i++) {
                JSONObject category = importedCategories.optJSONObject(i);
                if (category != null
                        && MyBibleThemeIds.of(collection.optString("id"), category, i).equals(themeId)) {
                    return ThemeNamePresentation.theme(category.optString("name", note.getThemeName()));
                }
            }
        }
        return note.getThemeName();
    }

    /**
     * Draws the grid form of a theme card. In compact mode the header stacks vertically and the
     * chevron is hidden.
     */
    private void appendThemeCard(ThemeCard card, List<ThemeVersePreview> previews) {
        LinearLayout row = BibleUi.card(activity, 0xFFFDFDFF);
        row.setBackground(CarnetAppearanceSheet.cardBackground(
                activity, card.style, card.color));
        row.setPadding(BibleUi.dp(activity, 12.0F), BibleUi.dp(activity, 11.0F),
                BibleUi.dp(activity, 10.0F), BibleUi.dp(activity, 10.0F));
        LinearLayout getTheme = BibleUi.row(activity);
        getTheme.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(BibleUi.rounded(activity,
                CarnetAppearanceSheet.colorForCard(activity, card.color), BibleUi.dp(activity, 13.0F)));
        icon.addView(CarnetAppearanceSheet.icon(activity, card.icon,
                        CarnetAppearanceSheet.iconColor(activity, card.color)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 27.0F), BibleUi.dp(activity, 27.0F),
                        Gravity.CENTER));
        getTheme.addView(icon, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48.0F),
                BibleUi.dp(activity, 48.0F)));
        LinearLayout copy = BibleUi.column(activity);
        copy.setPadding(BibleUi.dp(activity, 9.0F), 0, BibleUi.dp(activity, 3.0F), 0);
        TextView name = BibleUi.text(activity, card.name, 15, 0xFF111111);
        name.setTypeface(BibleUi.serif(activity, 600));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(name);
        copy.addView(BibleUi.text(activity, themeSummary(card), 11, 0xFF70758D));
        getTheme.addView(copy, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        getTheme.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF111111)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 20.0F), BibleUi.dp(activity, 20.0F)));
        // The chevron is found as the last child of getTheme, so it must stay the last view added
        // above.
        if (compactGridCards()) {
            getTheme.setOrientation(LinearLayout.VERTICAL);
            getTheme.setGravity(Gravity.START);
            copy.setPadding(0, BibleUi.dp(activity, 7.0F), 0, 0);
            copy.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            View chevron = getTheme.getChildAt(getTheme.getChildCount() - 1);
            chevron.setVisibility(View.GONE);
        }
        row.addView(getTheme);
        if (!card.group.trim().isEmpty()) {
            // parseColor falls back to the fixed tint when the card colour cannot be parsed.
            row.addView(themeGroupLink(card.group,
                    parseColor(card.color, 0xffe4ddff)));
        }
        getTheme.setOnClickListener(clicked -> openThemePage(card.id));
        row.setOnClickListener(clicked -> openThemePage(card.id));
        row.setContentDescription(AppText.get(R.string.ui_ouvrir_le_theme_103fde6)
                + card.name + AppText.get(R.string.ui_dans_une_nouvelle_page_du_carnet_8eca544));
        row.setOnLongClickListener(clicked -> {
            showThemeActions(card);
            return true;
        });
        appendGridCard(row);
        BibleUi.pressAnimation(row);
    }

    /**
     * The placeholder reads as unavailable when the range is null and as loading otherwise. Only
     * rows with a range are added to previews, so only they are ever filled in. A divider follows
     * each row, and the row is returned so the caller can adjust it.
     */
    private LinearLayout appendThemeVerseRow(LinearLayout container, String title,
                                           String subtitle, VerseRange range, String moduleId,
                                           List<ThemeVersePreview> previews, Runnable click) {
        LinearLayout row = BibleUi.column(activity);
        row.setMinimumHeight(BibleUi.dp(activity, 45.0F));
        row.setPadding(BibleUi.dp(activity, 8.0F), BibleUi.dp(activity, 8.0F), BibleUi.dp(activity, 6.0F),
                BibleUi.dp(activity, 8.0F));
        TextView titleView = BibleUi.text(activity, title, 14, 0xFF493BD5);
        titleView.setTypeface(BibleUi.sans(activity, 600));
        row.addView(titleView);
        TextView verseView = BibleUi.text(activity,
                AppText.get(range == null
                        ? R.string.ui_texte_biblique_indisponible_1102dc6
                        : R.string.ui_chargement_du_verset_6fba167),
                14, 0xFF111111);
        verseView.setMaxLines(4);
        verseView.setEllipsize(TextUtils.TruncateAt.END);
        verseView.setLineSpacing(BibleUi.dp(activity, 2.0F), 1);
        row.addView(verseView);
        if (range != null) previews.add(new ThemeVersePreview(range, moduleId, verseView));
        if (!subtitle.trim().isEmpty()) {
            TextView note = BibleUi.text(activity, subtitle, 13, 0xFF70758D);
            note.setMaxLines(2);
            note.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(note);
        }
        row.setOnClickListener(clicked -> click.run());
        container.addView(row);
        BibleUi.rule(activity, container);
        return row;
    }

    /**
     * The counter is raised before the empty check, so even an empty load makes any earlier
     * pending load stale.
     */
    private void loadThemeVersePreviews(List<ThemeVersePreview> previews) {
        long identity = ++themePreviewGeneration;
        if (previews.isEmpty()) return;
        services.execute(() -> {
            // Each preview is read on its own. A failure becomes the unavailable message for that
            // view only and does not stop the other reads. Keys are compared by view identity.
            IdentityHashMap<TextView, String> values = new IdentityHashMap<>();
            for (ThemeVersePreview preview : previews) {
                try {
                    values.put(preview.view, readThemeVersePreview(preview));
                } catch (Exception ignored) {
                    values.put(preview.view,
                            AppText.get(R.string.ui_texte_biblique_indisponible_pour_cette_reference_cb9557f));
                }
            }
            return values;
        }, values -> {
            // Results are dropped if the screen generation changed or a newer load has started.
            // Views with no parent have been removed from the layout and are skipped.
            if (!activity.isCurrent(generation) || identity != themePreviewGeneration) return;
            for (Map.Entry<TextView, String> entry : values.entrySet()) {
                if (entry.getKey().getParent() != null) entry.getKey().setText(entry.getValue());
            }
        }, error -> {
            // If the whole task fails, every still-attached preview shows the unavailable message.
            if (!activity.isCurrent(generation) || identity != themePreviewGeneration) return;
            for (ThemeVersePreview preview : previews) {
                if (preview.view.getParent() != null) {
                    preview.view.setText(AppText.get(R.string.ui_texte_biblique_indisponible_pour_cette_reference_cb9557f));
                }
            }
        });
    }

    // Reads at most eight chapters and eight verses of the passage.
    private String readThemeVersePreview(ThemeVersePreview preview) throws IOException {
        VerseRange range = preview.range;
        Numbering numbering = range.getStart().getNumbering();
        String moduleId = preview.moduleId;
        // The stored module is reused only if it exists, is active, is a BIBLE, and has the same
        // numbering as the range. For example, a RUSSIAN range with a module whose metadata lacks
        // russian_numbering (read as STANDARD) goes to services.findBible instead.
        ModuleDescriptor stored = moduleId == null ? null : services.catalog().get(moduleId);
        if (stored == null || !stored.isActive() || stored.getType() != ModuleType.BIBLE
                || moduleNumbering(stored) != numbering) {
            moduleId = services.findBible(numbering);
        }
        if (moduleId == null) {
            return AppText.get(R.string.ui_aucun_module_bible_installe_pour_cette_reference_cdd8ba1);
        }
        // The descriptor is looked up again because moduleId may now be the replacement from
        // findBible.
        ModuleDescriptor descriptor = services.catalog().get(moduleId);
        if (descriptor == null) {
            return AppText.get(R.string.ui_aucun_module_bible_installe_pour_cette_reference_cdd8ba1);
        }
        StringBuilder builder = new StringBuilder();
        int maximumChapters = 8;
        int maximumVerses = 8;
        // Chapters run from start to end and stop after eight chapters or once eight verses are
        // collected. For a range 3:5–5:2, chapter 3 keeps verses from 5 on, chapter 4 keeps all,
        // and chapter 5 keeps verses up to 2.
        int finalChapter = range.getEnd().getChapter();
        int chaptersRead = 0;
        int versesRead = 0;
        for (int chapter = range.getStart().getChapter(); chapter <= finalChapter
                && chaptersRead < maximumChapters && versesRead < maximumVerses; chapter++, chaptersRead++) {
            // Every chapter is read from the start book, so the range is treated as lying within
            // that one book.
            List<Verse> verses = services.modules().chapter(moduleId,
                    range.getStart().getBookNumber(), chapter);
            for (Verse verse : verses) {
                int number = verse.getRef().getVerse();
                if (chapter == range.getStart().getChapter()
                        && number < range.getStart().getVerse()) continue;
                if (chapter == range.getEnd().getChapter()
                        && number > range.getEnd().getVerse()) continue;
                // Verse markup is parsed with the module metadata, and runs of whitespace collapse
                // to single spaces. Verses left empty are skipped and do not count toward the cap.
                String text = VerseTextParser.parse(verse.getRawText(), verse.getRef().getBookNumber(),
                        descriptor.getMetadata()).getVisibleText().trim().replaceAll("\\s+", " ");
                if (text.isEmpty()) continue;
                if (builder.length() > 0) builder.append(' ');
                builder.append(text);
                versesRead++;
                if (versesRead >= maximumVerses) break;
            }
        }
        // When no verse text is collected, this message is returned instead of an empty string.
        if (versesRead == 0) {
            return AppText.get(R.string.ui_le_texte_de_ce_passage_nest_pas_disponible_dans_le_module__770cca3);
        }
        // The ellipsis is added when the range spans eight or more chapters or the verse cap was
        // reached. A range of exactly eight verses therefore also ends with " …".
        if (finalChapter - range.getStart().getChapter() >= maximumChapters
                || versesRead >= maximumVerses) {
            builder.append(" …");
        }
        return builder.toString();
    }

    /**
     * "true" in any case gives RUSSIAN, an absent value or "false" gives STANDARD, and any other
     * value gives UNKNOWN, which never equals RUSSIAN or STANDARD.
     */
    private static Numbering moduleNumbering(ModuleDescriptor descriptor) {
        String value = descriptor.getMetadata().get("russian_numbering");
        if ("true".equalsIgnoreCase(value)) return Numbering.RUSSIAN;
        if (value == null || "false".equalsIgnoreCase(value)) return Numbering.STANDARD;
        return Numbering.UNKNOWN;
    }

    /**
     * Each field accepts two key spellings. bookNumber is required: getInt throws when it is
     * missing, and that exception is caught, so null is returned. Start parts default to 0, and
     * the end defaults to the start, so a bookmark with only a start is a single verse. Any
     * RuntimeException raised while building the refs also gives null.
     */
    private VerseRange importedRange(JSONObject object) {
        try {
            Numbering numbering = object.optBoolean("russianNumbering",
                    object.optBoolean("isForRussianNumbering", false))
                    ? Numbering.RUSSIAN : Numbering.STANDARD;
            VerseRef start = new VerseRef(numbering, object.getInt("bookNumber"),
                    object.optInt("startChapter", object.optInt("startChapterNumber", 0)),
                    object.optInt("startVerse", object.optInt("startVerseNumber", 0)));
            VerseRef end = new VerseRef(numbering, start.getBookNumber(),
                    object.optInt("endChapter", object.optInt("endChapterNumber", start.getChapter())),
                    object.optInt("endVerse", object.optInt("endVerseNumber", start.getVerse())));
            return new VerseRange(start, end);
        } catch (RuntimeException | JSONException ignored) {
            return null;
        }
    }
}
