/*
 * Builds the notebook screen's cards for verse annotations, personal cross references and a
 * highlights summary, and runs the action menus that edit, restyle, favorite or delete notes,
 * cross references and themes. Every card goes through appendFullCard, which either feeds the
 * shared AdaptiveCardGrid or adds the card full width to list, so gridLayout, section and gridRow
 * together decide the layout. Writes run through services.execute with the revision the item was
 * loaded with. On success, loadEntries is called with the current searchQuery to rebuild the list.
 * If a RevisionConflictException is anywhere in a failure's cause chain, the user gets a
 * reload-first message; any other failure gets a generic one.
 */
package com.ixvitor.bible.bible.ui;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.repository.RevisionConflictException;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NotesScreen {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Active filter key, "ALL" by default; the highlights summary switches it to "HIGHLIGHTS"
     * before calling refreshFilters and render.
     */
    private String filter = "ALL";
    /**
     * Last search text, passed again to loadEntries and render so a reload after any edit keeps
     * the user's query.
     */
    private String searchQuery = "";
    /**
     * Loaded annotations; buildHighlightsSummary scans these for highlight colors.
     */
    private List<VerseAnnotation> annotations = new ArrayList<>();
    /**
     * Loaded categories, searched by id when a non-imported theme is restyled.
     */
    private List<BookmarkCategory> categories = new ArrayList<>();
    /**
     * Display labels of personal cross references keyed by reference id, used as the message of
     * the delete confirmation.
     */
    private Map<String, String> personalReferenceLabels = new HashMap<>();
    private LinearLayout list;
    private boolean gridLayout;
    /**
     * Grid that grid-mode cards are added to; null means the next grid card creates a new grid at
     * the end of list.
     */
    private AdaptiveCardGrid gridRow;
    private int gridColumn;
    /**
     * Current section, "HOME" by default; the value "CROSS_REFERENCES" forces full-width cards
     * even in grid mode.
     */
    private String section = "HOME";

    /**
     * Pairs a card's placeholder TextView with the range and module it should show, so the passage
     * text can be filled in after the cards are built.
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
     * Builds one annotation card: an actions button, a tinted verse preview, an optional comment,
     * a tag/dot/date meta row and a "view in Bible" row. The preview starts with a loading string
     * and is only registered in previews; something else must fill it. Both the action row and the
     * whole card open the annotation.
     */
    private void addAnnotationCard(VerseAnnotation annotation, String folder, String modules, List<ThemeVersePreview> previews) {
        boolean bookmark = annotation.getType() == VerseAnnotation.Type.BOOKMARK;
        String kind = annotationStyleLabel(annotation);
        // Bookmarks always use the fixed lavender; other annotations use their own color, or the
        // peach fallback when it cannot be parsed.
        int color = bookmark ? 0xffe4ddff : parseColor(annotation.getColor(), 0xffffdfd2);
        LinearLayout card = BibleUi.card(activity, BibleUi.surface(activity));

        LinearLayout head = BibleUi.row(activity);
        // Zero-width spacer with weight 1 pushes the more button to the right edge.
        head.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        head.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_lannotation_6bb3ea7), () -> showAnnotationActions(annotation)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        card.addView(head);

        LinearLayout preview = BibleUi.column(activity);
        preview.setPadding(BibleUi.dp(activity, 13), BibleUi.dp(activity, 11), BibleUi.dp(activity, 13), BibleUi.dp(activity, 11));
        preview.setBackground(CarnetAppearanceSheet.cardBackground(activity, "TINTED", bookmark ? "#E4DDFF" : annotation.getColor()));
        TextView text = BibleUi.text(activity, AppText.get(R.string.ui_chargement_du_passage_6849b41), 15, 0xff111111);
        text.setTypeface(BibleUi.serif(activity, 400));
        text.setMaxLines(5);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setLineSpacing(BibleUi.dp(activity, 2), 1);
        preview.addView(text);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
        previewParams.topMargin = BibleUi.dp(activity, 2);
        card.addView(preview, previewParams);
        // The TextView is recorded with the annotation's range and module so the caller can later
        // replace the loading text with the passage.
        previews.add(new ThemeVersePreview(annotation.getRange(), annotation.getModuleId(), text));

        if (!empty(annotation.getComment())) {
            TextView comment = BibleUi.text(activity, annotation.getComment(), 13, 0xff70758d);
            comment.setGravity(Gravity.TOP);
            comment.setMaxLines(2);
            comment.setEllipsize(TextUtils.TruncateAt.END);
            comment.setPadding(0, BibleUi.dp(activity, 7), 0, BibleUi.dp(activity, 2));
            card.addView(comment);
        }
        LinearLayout meta = BibleUi.row(activity);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        // A non-empty folder is shown as the tag, in teal for bookmarks; otherwise the tag shows
        // the annotation's style label.
        if (!empty(folder)) meta.addView(tag(folder, bookmark ? 0xffccf3f2 : color, bookmark ? 0xff087d7d : 0xff493bd5));
        else meta.addView(tag(kind, color, 0xff493bd5));
        View flexible = new View(activity);
        meta.addView(flexible, new LinearLayout.LayoutParams(0, 1, 1));
        View dot = new View(activity);
        GradientDrawable dotPaint = new GradientDrawable();
        dotPaint.setShape(GradientDrawable.OVAL);
        dotPaint.setColor(color);
        dot.setBackground(dotPaint);
        meta.addView(dot, new LinearLayout.LayoutParams(BibleUi.dp(activity, 12), BibleUi.dp(activity, 12)));
        // A zero or negative timestamp is treated as unknown, so no date is shown.
        if (annotation.getUpdatedAt() > 0) {
            TextView date = BibleUi.text(activity, formatDate(annotation.getUpdatedAt()), 11, 0xff70758d);
            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-2, -2);
            dateParams.leftMargin = BibleUi.dp(activity, 6);
            meta.addView(date, dateParams);
        }
        // Narrow grid cells stack the tag above the date instead of a single row.
        if (compactGridCards()) {
            // The tag is always child 0 because it is added first. Once the spacer and dot are
            // removed, only the tag and an optional date remain, and the tag is stretched to the
            // full cell width.
            meta.setOrientation(LinearLayout.VERTICAL);
            meta.removeView(flexible);
            meta.removeView(dot);
            meta.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
        metaParams.topMargin = BibleUi.dp(activity, 7);
        card.addView(meta, metaParams);

        LinearLayout bibleAction = BibleUi.row(activity);
        bibleAction.setGravity(Gravity.CENTER_VERTICAL);
        bibleAction.setMinimumHeight(BibleUi.dp(activity, 42));
        bibleAction.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 10), 0);
        bibleAction.setBackground(BibleUi.rounded(activity, BibleUi.inactiveSurface(activity), 20));
        bibleAction.addView(new BibleIconView(activity, "book", BibleUi.textColor(activity, 0xff111111)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        TextView actionText = BibleUi.text(activity, AppText.get(R.string.ui_voir_dans_la_bible_b4b34ee), 13, 0xff111111);
        actionText.setTypeface(BibleUi.sans(activity, 500));
        actionText.setPadding(BibleUi.dp(activity, 9), 0, 0, 0);
        bibleAction.addView(actionText, new LinearLayout.LayoutParams(0, -2, 1));
        bibleAction.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff111111)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
        // The folder is appended to the accessibility label so screen readers can tell cards
        // apart.
        bibleAction.setContentDescription(AppText.get(R.string.ui_voir_dans_la_bible_3e65f0b) + safe(folder, ""));
        bibleAction.setOnClickListener(view -> openAnnotation(annotation));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = BibleUi.dp(activity, 6);
        card.addView(bibleAction, actionParams);

        card.setOnClickListener(view -> openAnnotation(annotation));
        BibleUi.pressAnimation(card);
        // Placement depends on grid mode and section; see appendFullCard.
        appendFullCard(card);
    }

    /**
     * Builds a card for a personal cross reference. The label comes from the caller, and a
     * fallback string is used when it is missing. A tap opens the reference target directly, and
     * the more button opens the action sheet.
     */
    private void addPersonalCrossReferenceCard(PersonalCrossReference reference, String label) {
        LinearLayout card = BibleUi.card(activity, -1);
        LinearLayout accent = BibleUi.row(activity);
        accent.setGravity(Gravity.CENTER_VERTICAL);
        accent.addView(tag(AppText.get(R.string.ui_reference_personnelle_38f77b6), 0xffe4ddff, 0xff493bd5));
        accent.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        accent.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_la_reference_croisee_5f6709e), () -> showPersonalCrossReferenceActions(reference)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        card.addView(accent);
        TextView title = BibleUi.text(activity, safe(label, AppText.get(R.string.ui_reference_indisponible_7bc53a2)), 17, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        title.setGravity(Gravity.TOP);
        title.setPadding(0, BibleUi.dp(activity, 5), 0, BibleUi.dp(activity, 4));
        card.addView(title);
        // The note is optional; when present it is capped at four lines so long notes do not
        // stretch the card.
        if (!empty(reference.getNote())) {
            TextView note = BibleUi.text(activity, reference.getNote(), 14, 0xff70758d);
            note.setGravity(Gravity.TOP);
            note.setMaxLines(4);
            note.setEllipsize(TextUtils.TruncateAt.END);
            note.setLineSpacing(BibleUi.dp(activity, 2), 1);
            note.setPadding(0, BibleUi.dp(activity, 4), 0, BibleUi.dp(activity, 8));
            card.addView(note);
        }
        card.setContentDescription(AppText.get(R.string.ui_reference_croisee_personnelle_7f65d4a) + safe(label, ""));
        card.setOnClickListener(view -> activity.openCrossReferenceTarget(reference.getTarget()));
        BibleUi.pressAnimation(card);
        appendFullCard(card);
    }

    /**
     * Shows the open/edit/delete sheet. Index 0 opens the target, 1 opens the editor with a reload
     * callback, and any other index goes to the delete confirmation.
     */
    private void showPersonalCrossReferenceActions(PersonalCrossReference reference) {
        BibleChoiceSheet.show(activity, AppText.get(R.string.ui_reference_croisee_personnelle_64672db), new String[]{
                AppText.get(R.string.ui_ouvrir_la_cible_d580e06), AppText.get(R.string.ui_modifier_f260e75), AppText.get(R.string.ui_supprimer_1acfc1c)
        }, -1, selected -> {
            if (selected == 0) {
                activity.openCrossReferenceTarget(reference.getTarget());
            } else if (selected == 1) {
                PersonalCrossReferenceEditor.show(activity, services, reference.getSource(), reference,
                        () -> loadEntries(searchQuery));
            } else {
                // Deletion needs confirmation; the message reuses the label cached for this
                // reference id, or shows nothing if none is cached.
                new BibleDialog.Builder(activity)
                        .setTitle(AppText.get(R.string.ui_supprimer_cette_reference_croisee_409d12b))
                        .setMessage(safe(personalReferenceLabels.get(reference.getId()), ""))
                        .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                        .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (ignoredDialog, ignoredWhich) -> services.execute(() -> {
                            // The loaded revision is passed with the id; a mismatch comes back as
                            // the RevisionConflictException handled below.
                            services.personal().deletePersonalCrossReference(reference.getId(), reference.getRevision());
                            // The task has no result, but execute needs a value to hand to the
                            // success callback, so null is returned.
                            return null;
                        }, value -> loadEntries(searchQuery), error -> {
                            // Failures may arrive wrapped, so the cause chain is walked until a
                            // RevisionConflictException is found or the chain ends.
                            Throwable cause = error;
                            while (cause != null && !(cause instanceof RevisionConflictException)) cause = cause.getCause();
                            activity.feedback(cause instanceof RevisionConflictException
                                    ? AppText.get(R.string.ui_cette_reference_a_change_ailleurs_rechargez_carnet_avant_d_1bbb9a5)
                                    : AppText.get(R.string.ui_la_reference_croisee_na_pas_pu_etre_supprimee_e4e1e50));
                        }))
                        .show();
            }
        });
    }

    /**
     * Compact cards are used only in grid mode below 600 dp of content width; addAnnotationCard
     * then stacks its meta row vertically.
     */
    private boolean compactGridCards() {
        return gridLayout && activity.contentWidthDp() < 600;
    }

    /**
     * Adds the card to the current grid and creates that grid lazily. Content 600 dp or wider
     * passes 260 and 3 to AdaptiveCardGrid; narrower content passes 140 and 2. Width is read only
     * at creation, so a grid keeps its settings until finishGridRow drops it.
     */
    private void appendGridCard(View card) {
        if (gridRow == null) {
            gridRow = new AdaptiveCardGrid(activity,
                    activity.contentWidthDp() >= 600 ? 260 : 140,
                    activity.contentWidthDp() >= 600 ? 3 : 2);
            gridRow.setPreferredColumns(gridLayout ? 0 : 1);
            gridRow.setTag("carnet-cards-grid");
            list.addView(gridRow, new LinearLayout.LayoutParams(-1, -2));
        }
        gridRow.addCard(card, 1);
    }

    /**
     * In grid mode every section except CROSS_REFERENCES puts cards into the shared grid.
     * Otherwise the current grid is closed first, so a later grid card starts a new grid below
     * this full-width card and list order matches the order of calls.
     */
    private void appendFullCard(View card) {
        if (gridLayout && !"CROSS_REFERENCES".equals(section)) {
            appendGridCard(card);
            return;
        }
        finishGridRow();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 9));
        list.addView(card, params);
    }

    private void finishGridRow() {
        gridRow = null;
        gridColumn = 0;
    }

    /**
     * Summarizes highlights with up to four distinct colors and a passage count. Tapping the card
     * or its chevron switches the filter to HIGHLIGHTS and re-renders with the current query.
     */
    private LinearLayout buildHighlightsSummary() {
        LinearLayout card = BibleUi.card(activity, 0xffffdfd2);
        LinearLayout row = BibleUi.row(activity);
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_mes_surlignages_787348f), 16, 0xff111111);
        title.setTypeface(BibleUi.sans(activity, 600));
        row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout colors = BibleUi.row(activity);
        ArrayList<Integer> uniqueColors = new ArrayList<>();
        // Keeps the first-seen order of distinct colors from visual-style annotations. For
        // example, red, blue, red, green, yellow, purple gives red, blue, green and yellow
        // swatches; purple is dropped by the limit of four.
        for (VerseAnnotation annotation : annotations) {
            if (VerseAnnotation.isVisualStyle(annotation.getType())) {
                int color = parseColor(annotation.getColor(), 0);
                // Colors that fail to parse fall back to 0 and are skipped, so 0 never becomes a
                // swatch.
                if (color != 0 && !uniqueColors.contains(color)) uniqueColors.add(color);
            }
        }
        for (int index = 0; index < Math.min(4, uniqueColors.size()); index++) {
            TextView swatch = BibleUi.text(activity, "", 12, 0xff111111);
            GradientDrawable paint = new GradientDrawable();
            paint.setColor(uniqueColors.get(index));
            paint.setShape(GradientDrawable.OVAL);
            paint.setStroke(BibleUi.dp(activity, 1), 0x55ffffff);
            swatch.setBackground(paint);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BibleUi.dp(activity, 28), BibleUi.dp(activity, 28));
            params.rightMargin = BibleUi.dp(activity, 7);
            colors.addView(swatch, params);
        }
        // With no usable colors, a "none" label takes the swatches' place so the row is never
        // blank.
        if (uniqueColors.isEmpty()) colors.addView(BibleUi.text(activity, AppText.get(R.string.ui_aucun_b2ed82f), 12, 0xff70758d));
        row.addView(colors);
        row.addView(BibleUi.iconButton(activity, "chevron", AppText.get(R.string.ui_afficher_les_surlignages_0da1b7d), () -> {
            filter = "HIGHLIGHTS";
            refreshFilters();
            render(searchQuery);
        }), new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        // Singular text only when the count is exactly 1; a count of 0 gets the plural form.
        TextView count = BibleUi.text(activity, filterCount("HIGHLIGHTS") + AppText.get(filterCount("HIGHLIGHTS") == 1 ? R.string.ui_passage_697a0bf : R.string.ui_passages_68a1bd5), 12, 0xff70758d);
        count.setPadding(0, BibleUi.dp(activity, 2), 0, 0);
        LinearLayout stack = BibleUi.column(activity);
        stack.addView(row);
        stack.addView(count);
        card.addView(stack);
        card.setOnClickListener(view -> {
            filter = "HIGHLIGHTS";
            refreshFilters();
            render(searchQuery);
        });
        BibleUi.pressAnimation(card);
        return card;
    }

    /**
     * Reuses the tag pill but allows up to three lines and a 40 dp minimum height, so long theme
     * names wrap instead of being cut off. Tapping opens that theme group.
     */
    private TextView themeGroupLink(String category, int tint) {
        TextView link = tag(category, tint, 0xff493bd5);
        link.setSingleLine(false);
        link.setMaxLines(3);
        link.setMinHeight(BibleUi.dp(activity, 40));
        link.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 4), BibleUi.dp(activity, 12), BibleUi.dp(activity, 4));
        link.setOnClickListener(view -> openThemeGroup(category));
        return link;
    }

    /**
     * Single-line pill capped at 240 dp wide and ellipsized at the end. Callers can undo the
     * single-line rule, as themeGroupLink does.
     */
    private TextView tag(String text, int background, int foreground) {
        TextView tag = BibleUi.text(activity, text, 12, foreground);
        tag.setTypeface(BibleUi.sans(activity, 500));
        tag.setGravity(Gravity.CENTER);
        tag.setSingleLine(true);
        tag.setEllipsize(TextUtils.TruncateAt.END);
        tag.setMaxWidth(BibleUi.dp(activity, 240));
        tag.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 12), 0);
        tag.setBackground(BibleUi.rounded(activity, background, 18));
        return tag;
    }

    private void showNoteActions(Note note) {
        // getTitle must not be null here because isEmpty is called on it. An empty title falls
        // back to the generic note label.
        new BibleDialog.Builder(activity).setTitle(note.getTitle().isEmpty() ? AppText.get(R.string.ui_note_2c924e3) : note.getTitle()).setItems(new String[]{
                AppText.get(R.string.ui_modifier_f260e75), AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                AppText.get(R.string.ui_exporter_0cd84bd), AppText.get(R.string.ui_partager_cbcb7f0), AppText.get(R.string.ui_supprimer_1acfc1c)}, (dialog, which) -> {
            // Indexes follow the item array: 0 edit, 1 appearance, 2 export, 3 share, and anything
            // else deletes.
            if (which == 0) activity.openNote(note.getId());
            else if (which == 1) customizeNote(note);
            else if (which == 2) activity.exportNote(note.getId());
            else if (which == 3) activity.shareNote(note.getId());
            else deleteNote(note);
        }).show();
    }

    /**
     * Rebuilds the note with every field copied and only the favorite flag inverted. A null range
     * becomes null start and end. The constructor does not take the theme, so withTheme puts it
     * back.
     */
    private void toggleNoteFavorite(Note note) {
        Note updated = new Note(note.getId(), note.getFolder(), note.getTitle(), note.getRawContent(),
                note.getContentFormat(), note.getModuleId(), note.getRange() == null ? null : note.getRange().getStart(),
                note.getRange() == null ? null : note.getRange().getEnd(), !note.isFavorite(),
                note.getCardStyle(), note.getCardColor(), note.getCardIcon(), note.getRevision(), note.getUpdatedAt())
                .withTheme(note.getThemeId(), note.getThemeName());
        // Saved with the revision the note was loaded with. On success the list reloads with the
        // current query; failures are checked for a revision conflict along the cause chain.
        services.execute(() -> services.personal().saveNote(updated, note.getRevision()), ignoredSaved -> loadEntries(searchQuery), error -> {
            Throwable cause = error;
            while (cause != null && !(cause instanceof RevisionConflictException)) cause = cause.getCause();
            activity.feedback(cause instanceof RevisionConflictException
                    ? AppText.get(R.string.ui_cette_note_a_change_ailleurs_rechargez_la_avant_de_modifie_e332b96)
                    : AppText.get(R.string.ui_le_favori_na_pas_pu_etre_enregistre_86c3945));
        });
    }

    /**
     * Opens the appearance sheet. The chosen style, color and icon replace only the card fields;
     * the favorite flag, content, range and revision are carried over unchanged.
     */
    private void customizeNote(Note note) {
        CarnetAppearanceSheet.show(activity, note.getCardStyle(), note.getCardColor(), note.getCardIcon(), appearance -> {
            Note styled = new Note(note.getId(), note.getFolder(), note.getTitle(), note.getRawContent(),
                    note.getContentFormat(), note.getModuleId(), note.getRange() == null ? null : note.getRange().getStart(),
                    note.getRange() == null ? null : note.getRange().getEnd(), note.isFavorite(), appearance.style,
                    appearance.color, appearance.icon, note.getRevision(), note.getUpdatedAt());
            // The theme id and name are re-applied here because the constructor does not carry
            // them.
            styled = styled.withTheme(note.getThemeId(), note.getThemeName());
            // A separate variable is needed because the lambda below can only capture an
            // effectively final local, and styled is reassigned above.
            Note updated = styled;
            services.execute(() -> services.personal().saveNote(updated, note.getRevision()), ignoredSaved -> loadEntries(searchQuery), error -> {
                Throwable cause = error;
                while (cause != null && !(cause instanceof RevisionConflictException)) cause = cause.getCause();
                activity.feedback(cause instanceof RevisionConflictException
                        ? AppText.get(R.string.ui_cette_note_a_change_ailleurs_rechargez_la_avant_de_modifie_bfe6781)
                        : AppText.get(R.string.ui_lapparence_de_la_note_na_pas_pu_etre_enregistree_29313c5));
            });
        });
    }

    /**
     * Restyles a theme card. Imported themes are stored through CarnetAppearanceStore and the list
     * reloads at once. Other themes update the category whose id matches theme.id; if no category
     * matches, nothing is saved.
     */
    private void customizeImportedTheme(ThemeCard theme) {
        CarnetAppearanceSheet.show(activity, theme.style, theme.color, theme.icon, appearance -> {
            if (theme.imported()) {
                CarnetAppearanceStore.saveImportedTheme(activity, theme.id, appearance);
                loadEntries(searchQuery);
                return;
            }
            for (BookmarkCategory category : categories) {
                if (category.getId().equals(theme.id)) {
                    // The name, group and revision are kept. The sheet's color goes through
                    // themeColorValue before it is stored on the category.
                    BookmarkCategory updated = new BookmarkCategory(category.getId(), category.getName(),
                            CarnetAppearanceSheet.themeColorValue(appearance.color), category.getGroupName(),
                            appearance.style, appearance.icon, category.getRevision());
                    services.execute(() -> services.personal().saveCategory(updated, category.getRevision()),
                            ignored -> loadEntries(searchQuery), error -> {
                                Throwable cause = error;
                                while (cause != null && !(cause instanceof RevisionConflictException)) cause = cause.getCause();
                                activity.feedback(cause instanceof RevisionConflictException
                                        ? AppText.get(R.string.ui_ce_theme_a_change_ailleurs_rechargez_le_avant_de_modifier__90e3e5a)
                                        : AppText.get(R.string.ui_lapparence_du_theme_na_pas_pu_etre_enregistree_f61709a));
                            });
                    // Ids are treated as unique, so the search stops at the first match and saves
                    // only once.
                    break;
                }
            }
        });
    }
}
