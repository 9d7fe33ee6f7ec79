/*
 * Builds the theme (collection) part of a notes screen by adding views to the vertical layout
 * `list` of the owning activity. renderThemeCards filters the theme cards built by
 * buildThemeCards, sorts them and lays them out by `collectionGrouping`, unless a theme detail or
 * group detail is selected. The detail case is handed to renderThemeDetail. Both paths gather
 * ThemeVersePreview entries that pair a verse range with a placeholder TextView, and pass them to
 * loadThemeVersePreviews once every card is in place. The reference label maps are read by id, and
 * a missing entry becomes an empty string or a fallback label.
 */
package com.ixvitor.bible.bible.ui;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public final class NotesScreen {
    /**
     * Context for every view factory and dp conversion; its `contentWidthDp` picks the narrow or
     * wide layout for group cards.
     */
    private BibleActivity activity;
    private LinearLayout list;
    /**
     * Handled values are "NONE", "GROUP" and "COLOR". Any other value takes the default layout,
     * still with subheaders, because it is not "NONE".
     */
    private String collectionGrouping = "NONE";
    private View themePageHeader;
    private View themeActionsButton;
    /**
     * When non-null, renderThemeCards skips the list and shows only the theme whose id matches.
     */
    private String themeDetailId;

    /**
     * When non-null, only themes whose normalised group key equals this one's are listed, as a
     * plain grid with no sections.
     */
    private String themeGroupDetail;
    /**
     * When non-null, only the theme whose id equals this value passes the filter.
     */
    private String collectionFilterCategoryId;

    /**
     * Reference label per note id, shown on note cards in the theme detail.
     */
    private Map<String, String> noteReferences = new HashMap<>();

    /**
     * Reference label per annotation id, used both for search text and for the verse rows.
     */
    private Map<String, String> annotationReferences = new HashMap<>();

    /**
     * Label per personal cross-reference id, stored as "source → target".
     */
    private Map<String, String> personalReferenceLabels = new HashMap<>();

    /**
     * Pairs the verse range to load with the TextView that shows it; `moduleId` is null for
     * imported bookmarks and personal cross-references.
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
     * Themes that share one group, labelled from the first theme's group text. The constructor
     * reads element 0, so the list must not be empty.
     */
    private final class ThemeGroup {
        final String label;
        final List<ThemeCard> themes;

        ThemeGroup(List<ThemeCard> sourceThemes) {
            themes = new ArrayList<>(sourceThemes);
            // Trims the text and collapses runs of whitespace, e.g. "  Peace   and  joy " becomes
            // "Peace and joy". A blank result falls back to the localised no-group label.
            String candidate = sourceThemes.get(0).group.trim().replaceAll("\\s+", " ");
            label = candidate.isEmpty() ? AppText.get(R.string.ui_sans_groupe_317b40f) : candidate;
        }

        /**
         * Total of the member themes' counts, used by themeGroups to rank groups in descending
         * order.
         */
        int count() {
            int total = 0;
            for (ThemeCard theme : themes) total += theme.count();
            return total;
        }

        /**
         * Passages come from each theme's verseCount and notes from its note list size, joined as
         * "<passages> · <notes>".
         */
        String summary() {
            int passages = 0;
            int notes = 0;
            for (ThemeCard theme : themes) {
                passages += theme.verseCount();
                notes += theme.notes.size();
            }
            return AppText.quantity(R.plurals.note_theme_passages, passages)
                + " · "
                + AppText.quantity(R.plurals.note_theme_notes, notes);
        }
    }

    /**
     * Adds one timeline row for a personal cross-reference: a 30dp marker that receives `first`
     * and `last`, then a card with the target label, relation tag, chevron, verse placeholder and
     * optional note. A tap opens the target and a long press opens the reference actions.
     */
    private void addPersonalCrossReferenceTarget(LinearLayout target,
        PersonalCrossReference reference,
        List<ThemeVersePreview> previews,
        boolean first, boolean last) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.TOP);
        row.addView(new ReferenceTimelineMarker(activity, first, last), new LinearLayout.LayoutParams(
            BibleUi.dp(activity, 30), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout card = BibleUi.column(activity);
        card.setPadding(BibleUi.dp(activity, 15), BibleUi.dp(activity, 12),
            BibleUi.dp(activity, 10), BibleUi.dp(activity, 12));
        card.setBackground(CarnetAppearanceSheet.cardBackground(activity, "CLASSIC", "NEUTRAL"));
        LinearLayout header = BibleUi.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView ref = BibleUi.text(activity, personalRangeLabelFromStored(reference), 17, 0xff111111);
        ref.setTypeface(BibleUi.serif(activity, 600));
        header.addView(ref, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(tag(relationLabel(reference.getRelationType()),
            relationColor(reference.getRelationType()), 0xff493bd5));
        BibleIconView arrow = new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff111111));
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
            BibleUi.dp(activity, 18), BibleUi.dp(activity, 18));
        arrowParams.leftMargin = BibleUi.dp(activity, 8);
        header.addView(arrow, arrowParams);
        card.addView(header);
        TextView verse = BibleUi.text(activity,
            AppText.get(R.string.ui_chargement_du_passage_6849b41), 14, 0xff111111);
        verse.setTypeface(BibleUi.serif(activity, 400));
        verse.setMaxLines(4);
        verse.setEllipsize(TextUtils.TruncateAt.END);
        verse.setLineSpacing(BibleUi.dp(activity, 2), 1f);
        verse.setPadding(0, BibleUi.dp(activity, 5), 0, 0);
        card.addView(verse);
        // The card shows loading text until the caller runs the preview load on `previews`. A null
        // module is passed for the target range.
        previews.add(new ThemeVersePreview(reference.getTarget(), null, verse));
        // The comment line is added only when the note is non-empty, so cards without notes stay
        // shorter.
        if (!empty(reference.getNote())) {
            TextView comment = BibleUi.text(activity, reference.getNote(), 12, 0xff70758d);
            comment.setMaxLines(2);
            comment.setEllipsize(TextUtils.TruncateAt.END);
            comment.setPadding(0, BibleUi.dp(activity, 5), 0, 0);
            card.addView(comment);
        }
        card.setContentDescription(AppText.get(R.string.ui_passage_en_lien_5d406ba)
            + personalRangeLabelFromStored(reference) + ", "
            + relationLabel(reference.getRelationType()));
        card.setOnClickListener(v -> activity.openCrossReferenceTarget(reference.getTarget()));
        card.setOnLongClickListener(v -> {
            showPersonalCrossReferenceActions(reference);
            return true;
        });
        BibleUi.pressAnimation(card);
        row.addView(card, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = BibleUi.dp(activity, 8);
        target.addView(row, params);
    }

    // Stored labels read "source → target"; only the target part is shown here.
    private String personalRangeLabelFromStored(PersonalCrossReference reference) {
        String label = personalReferenceLabels.get(reference.getId());
        if (label != null) {
            int separator = label.indexOf(" → ");
            // The separator " → " is three characters long, so +3 starts right after it. "Jn 3:16
            // → Rom 5:8" yields "Rom 5:8", and only the first arrow splits. A missing label or one
            // with no arrow uses the fallback built from the target range.
            if (separator >= 0) return label.substring(separator + 3);
        }
        return personalRangeLabelFallback(reference.getTarget());
    }

    /**
     * Maps each known relation type to its localised label; any other type, including null, gets
     * the "other" label.
     */
    private static String relationLabel(PersonalCrossReference.RelationType type) {
        if (type == PersonalCrossReference.RelationType.SAME_THEME) return AppText.get(R.string.ui_meme_theme_75386e1);
        if (type == PersonalCrossReference.RelationType.PROMISE) return AppText.get(R.string.ui_promesse_26a8de3);
        if (type == PersonalCrossReference.RelationType.ECHO) return AppText.get(R.string.ui_echo_cdd2b11);
        return AppText.get(R.string.ui_autre_43dacf9);
    }

    /**
     * Each known relation type has a fixed tag colour; any other type uses the activity's inactive
     * surface colour.
     */
    private int relationColor(PersonalCrossReference.RelationType type) {
        if (type == PersonalCrossReference.RelationType.PROMISE) return 0xffe4ddff;
        if (type == PersonalCrossReference.RelationType.ECHO) return 0xffccf3f2;
        if (type == PersonalCrossReference.RelationType.SAME_THEME) return 0xffffdfd2;
        return BibleUi.inactiveSurface(activity);
    }

    /**
     * Returns the number of themes that pass the filters, or 1 from the detail view. `query` must
     * be non-null and already lowercase, since it is matched against lowercased text.
     */
    private int renderThemeCards(String query) {
        if (themeDetailId != null) return renderThemeDetail();
        ArrayList<ThemeCard> themes = buildThemeCards();
        ArrayList<ThemeCard> visible = new ArrayList<>();
        for (ThemeCard theme : themes) {
            if (themeGroupDetail != null
                && !ThemeCatalogPolicy.groupKey(theme.group)
                    .equals(ThemeCatalogPolicy.groupKey(themeGroupDetail))) {
                continue;
            }
            if (collectionFilterCategoryId != null
                && !collectionFilterCategoryId.equals(theme.id)) continue;
            if (!matchesCollectionFilter(theme)) continue;
            // The search text covers the theme name, group, source and colour label, plus every
            // bookmark reference and comment, every imported reference and subtitle, and every
            // note title and body. A match in any of them keeps the theme.
            StringBuilder searchable = new StringBuilder(theme.name)
                .append(' ').append(theme.group).append(' ')
                .append(theme.source).append(' ').append(theme.colorLabel);
            for (VerseAnnotation bookmark : theme.localBookmarks) {
                searchable.append(' ')
                    .append(safe(annotationReferences.get(bookmark.getId()), ""))
                    .append(' ').append(safe(bookmark.getComment(), ""));
            }
            for (JSONObject bookmark : theme.importedBookmarks) {
                searchable.append(' ').append(importedReference(bookmark))
                    .append(' ').append(importedBookmarkSubtitle(bookmark));
            }
            for (Note note : theme.notes) {
                searchable.append(' ').append(note.getTitle()).append(' ')
                    .append(note.getRawContent());
            }
            if (!query.isEmpty()
                && !searchable.toString().toLowerCase(Locale.ROOT).contains(query)) continue;
            visible.add(theme);
        }
        // Outside "NONE", themes sort first by normalised group key so each group's cards stay
        // together under one subheader. Ties go to higher count first (5 before 3), then to the
        // grouping key, then to the name, both ignoring case.
        visible.sort((left, right) -> {
            if (!"NONE".equals(collectionGrouping)) {
                int byGroup = ThemeCatalogPolicy
                    .groupKey(themeGroupingKey(left))
                    .compareTo(ThemeCatalogPolicy
                        .groupKey(themeGroupingKey(right)));
                if (byGroup != 0) return byGroup;
            }
            int byCount = Integer.compare(right.count(), left.count());
            if (byCount != 0) return byCount;
            int byGroup = themeGroupingKey(left)
                .compareToIgnoreCase(themeGroupingKey(right));
            if (byGroup != 0) return byGroup;
            return left.name.compareToIgnoreCase(right.name);
        });
        // Captured before `visible.remove(0)` below, so the featured card still counts in the
        // returned total.
        int visibleCount = visible.size();
        ArrayList<ThemeVersePreview> previews = new ArrayList<>();
        // Group detail: every matching theme as a plain card, with no featured card or section
        // headers.
        if (themeGroupDetail != null) {
            for (ThemeCard theme : visible) appendThemeCard(theme, previews);
            loadThemeVersePreviews(previews);
            return visibleCount;
        }
        // Group cards carry no verse placeholders, so this branch has no previews to load.
        if ("GROUP".equals(collectionGrouping)) {
            addThemeSectionHeader(AppText.get(R.string.ui_pour_votre_meditation_ad2dce4), true);
            for (ThemeGroup group : themeGroups(visible)) appendThemeGroupCard(group);
            return visibleCount;
        }
        // The grid row is closed before each colour header so the header starts on its own line.
        // Each bucket is titled with its first theme's colour label.
        if ("COLOR".equals(collectionGrouping)) {
            addThemeSectionHeader(AppText.get(R.string.ui_themes_par_couleur_9679f4b), true);
            for (List<ThemeCard> colorGroup : ThemeCatalogPolicy.groups(visible,
                    theme -> theme.colorLabel).values()) {
                finishGridRow();
                addThemeSectionHeader(colorGroup.get(0).colorLabel, false);
                for (ThemeCard theme : colorGroup) appendThemeCard(theme, previews);
            }
            loadThemeVersePreviews(previews);
            return visibleCount;
        }
        // Groups are built before the featured theme is removed below, so that theme still counts
        // in its group card.
        ArrayList<ThemeGroup> groupedThemes = themeGroups(visible);
        boolean hasGroups = false;
        // The "for your meditation" section shows group cards only when at least one theme has a
        // non-blank group.
        for (ThemeCard theme : visible) {
            if (!theme.group.trim().isEmpty()) {
                hasGroups = true;
                break;
            }
        }
        // The highest-ranked theme becomes the featured card and leaves `visible`, so the indices
        // below start at the second theme.
        if (!visible.isEmpty()) {
            addFeaturedThemeCard(visible.remove(0), previews);
            if (!visible.isEmpty()) addThemeSectionHeader(AppText.get(R.string.ui_themes_populaires_3cdeaf7), true);
        }
        // Up to six "popular" cards follow. With 10 visible themes, one is featured and 9 remain;
        // indices 0–5 are popular. Without groups, index 6 becomes a second featured card
        // (featuredCount 7), and indices 7–8 go under "all themes".
        int featuredCount = Math.min(6, visible.size());
        String currentGroup = null;
        for (int i = 0; i < featuredCount; i++) {
            ThemeCard theme = visible.get(i);
            String key = themeGroupingKey(theme);
            // A subheader is added only when the key changes, which works because the sort kept
            // each group together.
            if (!"NONE".equals(collectionGrouping) && !key.equals(currentGroup)) {
                currentGroup = key;
                finishGridRow();
                TextView header = BibleUi.text(activity, key, 16, 0xff111111);
                header.setTypeface(BibleUi.sans(activity, 600));
                header.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 15), 0, BibleUi.dp(activity, 4));
                list.addView(header);
            }
            appendThemeCard(theme, previews);
        }
        // Group cards are preferred here; without groups, the next theme becomes a second featured
        // card and `featuredCount` moves past it.
        if (hasGroups) {
            finishGridRow();
            addThemeSectionHeader(AppText.get(R.string.ui_pour_votre_meditation_ad2dce4), false);
            for (ThemeGroup group : groupedThemes) appendThemeGroupCard(group);
        } else if (visible.size() > featuredCount) {
            finishGridRow();
            addThemeSectionHeader(AppText.get(R.string.ui_pour_votre_meditation_ad2dce4), false);
            addFeaturedThemeCard(visible.get(featuredCount), previews);
            featuredCount++;
        }
        // Themes past `featuredCount` get their own section, and `currentGroup` is reset so the
        // first one gets a subheader again.
        if (featuredCount < visible.size()) {
            finishGridRow();
            addThemeSectionHeader(AppText.get(R.string.ui_tous_les_themes_ca772c5), true);
            currentGroup = null;
            for (int i = featuredCount; i < visible.size(); i++) {
                ThemeCard theme = visible.get(i);
                String key = themeGroupingKey(theme);
                if (!"NONE".equals(collectionGrouping) && !key.equals(currentGroup)) {
                    currentGroup = key;
                    finishGridRow();
                    TextView header = BibleUi.text(activity, key, 15, 0xff111111);
                    header.setTypeface(BibleUi.sans(activity, 600));
                    header.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 3));
                    list.addView(header);
                }
                appendThemeCard(theme, previews);
            }
        }
        // Previews are loaded once, after every placeholder TextView has been added.
        loadThemeVersePreviews(previews);
        return visibleCount;
    }

    /**
     * Buckets themes by their raw group with ThemeCatalogPolicy.groups, wraps each bucket as a
     * ThemeGroup, and sorts by total count (descending) and then label, ignoring case.
     */
    private ArrayList<ThemeGroup> themeGroups(List<ThemeCard> source) {
        ArrayList<ThemeGroup> groups = new ArrayList<>();
        for (List<ThemeCard> sameGroup : ThemeCatalogPolicy
                .groups(source, theme -> theme.group).values()) {
            groups.add(new ThemeGroup(sameGroup));
        }
        groups.sort((left, right) -> {
            int byCount = Integer.compare(right.count(), left.count());
            if (byCount != 0) return byCount;
            return left.label.compareToIgnoreCase(right.label);
        });
        return groups;
    }

    /**
     * Styles the card from the group's first theme. A tap opens the group by that theme's
     * normalised group text rather than `label`, which may be the localised no-group fallback.
     */
    private void appendThemeGroupCard(ThemeGroup group) {
        ThemeCard representative = group.themes.get(0);
        LinearLayout preview = BibleUi.card(activity, parseColor(representative.color, 0xffccf3f2));
        preview.setBackground(CarnetAppearanceSheet.cardBackground(
            activity, representative.style, representative.color));
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 18));
        icon.addView(CarnetAppearanceSheet.icon(activity, representative.icon,
            CarnetAppearanceSheet.iconColor(activity, representative.color)),
            new FrameLayout.LayoutParams(BibleUi.dp(activity, 30), BibleUi.dp(activity, 30), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(
            BibleUi.dp(activity, 58), BibleUi.dp(activity, 58)));
        LinearLayout text = BibleUi.column(activity);
        text.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 6), 0);
        TextView name = BibleUi.text(activity, group.label, 21, 0xff111111);
        name.setTypeface(BibleUi.serif(activity, 600));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        text.addView(BibleUi.text(activity, group.themes.size()
                + AppText.get(R.string.ui_themes_98cf165)
                + group.summary(),
            12, 0xff70758d));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff111111)),
            new LinearLayout.LayoutParams(BibleUi.dp(activity, 23), BibleUi.dp(activity, 23)));
        preview.addView(row, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The tag names the card by group label so it can be found in the view tree.
        preview.setTag("theme-group:" + group.label);
        preview.setContentDescription(AppText.get(R.string.ui_ouvrir_le_groupe_aae77a7)
            + group.label + ", " + group.summary());
        preview.setOnClickListener(v -> openThemeGroup(
            representative.group.trim().replaceAll("\\s+", " ")));
        // Below 600dp the card goes straight into `list` after the pending grid row is closed;
        // wider layouts use appendFullCard.
        int contentWidth = activity.contentWidthDp();
        if (contentWidth < 600) {
            finishGridRow();
            list.addView(preview);
        } else {
            appendFullCard(preview);
        }
        BibleUi.pressAnimation(preview);
    }

    /**
     * Rebuilds all theme cards and searches them for `themeDetailId`. It always returns 1, even
     * when the theme is missing, because the missing case still renders a message and a back
     * button.
     */
    private int renderThemeDetail() {
        ThemeCard theme = null;
        for (ThemeCard candidate : buildThemeCards()) {
            if (candidate.id.equals(themeDetailId)) {
                theme = candidate;
                break;
            }
        }
        // Theme actions are disabled when no theme matched or when the theme is the
        // "__uncategorized__" pseudo-theme.
        if (themeActionsButton != null) {
            themeActionsButton.setEnabled(theme != null
                && !"__uncategorized__".equals(theme.id));
        }
        if (theme == null) {
            addEmptyState(AppText.get(R.string.ui_theme_indisponible_8d91c56),
                AppText.get(R.string.ui_ce_theme_a_ete_supprime_ou_son_module_nest_pas_installe_c8f8dae));
            list.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_retour_aux_themes_7e6a345), this::returnThemeParent));
            return 1;
        }
        // Effectively final copy of `theme`, so the click and share lambdas below can capture it.
        ThemeCard current = theme;
        BibleUi.setPageHeaderTitle(themePageHeader, current.name);
        LinearLayout header = BibleUi.card(activity, parseColor(current.color, 0xffccf3f2));
        header.setBackground(CarnetAppearanceSheet.cardBackground(
            activity, current.style, current.color));
        TextView name = BibleUi.text(activity, current.name, 29, 0xff111111);
        name.setTypeface(BibleUi.serif(activity, 600));
        header.addView(name);
        header.addView(BibleUi.subtitle(activity, themeSummary(current)));
        header.setOnLongClickListener(v -> {
            showThemeActions(current);
            return true;
        });
        // The link to the parent group appears only for themes with a non-blank group.
        if (!current.group.trim().isEmpty()) {
            TextView parent = themeGroupLink(current.group, 0xffe4ddff);
            parent.setTag("theme-detail-group");
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parentParams.topMargin = BibleUi.dp(activity, 8);
            header.addView(parent, parentParams);
        }
        Button shareTheme = BibleUi.quietButton(activity,
            AppText.get(R.string.ui_partager_tous_les_versets_64e207a),
            () -> shareTheme(current));
        shareTheme.setTag("theme-share-verses");
        shareTheme.setSingleLine(false);
        shareTheme.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 10),
            BibleUi.dp(activity, 14), BibleUi.dp(activity, 10));
        // Sharing is offered only when the theme has at least one verse.
        shareTheme.setEnabled(current.verseCount() > 0);
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shareParams.topMargin = BibleUi.dp(activity, 12);
        header.addView(shareTheme, shareParams);
        list.addView(header);
        // Notes come first, each with its reference label from `noteReferences`, or an empty label
        // when it has none.
        if (!current.notes.isEmpty()) {
            list.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.note_theme_notes_title)));
            for (Note note : current.notes) {
                addNoteCard(note, safe(noteReferences.get(note.getId()), ""));
            }
        }
        if (current.verseCount() > 0) {
            list.addView(BibleUi.sectionTitle(activity, AppText.get(R.string.ui_passages_du_theme_25085d5)));
        }
        ArrayList<ThemeVersePreview> previews = new ArrayList<>();
        // Local bookmarks keep their own module id for the preview. A tap opens the annotation and
        // a long press opens its actions.
        for (VerseAnnotation annotation : current.localBookmarks) {
            LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
            appendFullCard(card);
            String reference = safe(annotationReferences.get(annotation.getId()), "");
            View row = appendThemeVerseRow(card, reference,
                safe(annotation.getComment(), ""), annotation.getRange(),
                annotation.getModuleId(), previews, () -> openAnnotation(annotation));
            row.setOnLongClickListener(v -> {
                showAnnotationActions(annotation);
                return true;
            });
        }
        // Imported bookmarks load their preview with a null module. Their actions need the source
        // set id and this theme's category index to find the bookmark.
        for (JSONObject bookmark : current.importedBookmarks) {
            LinearLayout card = BibleUi.card(activity, 0xfffdfdff);
            appendFullCard(card);
            View row = appendThemeVerseRow(card, importedReference(bookmark),
                importedBookmarkSubtitle(bookmark), importedRange(bookmark), null,
                previews, () -> openImportedBookmark(current, bookmark));
            row.setOnLongClickListener(v -> {
                showImportedBookmarkActions(current.sourceSet.optString("id"),
                    current.categoryIndex, bookmark);
                return true;
            });
        }
        // A theme with neither verses nor notes shows an explicit empty message instead of a blank
        // page.
        if (current.count() == 0) {
            list.addView(BibleUi.subtitle(activity,
                AppText.get(R.string.ui_aucun_verset_dans_ce_theme_pour_linstant_f2db37c)));
        }
        loadThemeVersePreviews(previews);
        return 1;
    }

    /**
     * Adds a full-width title row; when `showActions` is true, a 42dp "tune" button opens the
     * theme organizer.
     */
    private void addThemeSectionHeader(String title, boolean showActions) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView section = BibleUi.text(activity, title, 18, 0xff111111);
        section.setTypeface(BibleUi.serif(activity, 600));
        row.addView(section, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (showActions) {
            row.addView(BibleUi.iconButton(activity, "tune",
                    AppText.get(R.string.ui_filtrer_et_organiser_les_themes_5d6473e),
                    this::showThemeOrganizer),
                new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, 42), BibleUi.dp(activity, 42)));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = BibleUi.dp(activity, 12);
        params.bottomMargin = BibleUi.dp(activity, 3);
        list.addView(row, params);
    }

}
