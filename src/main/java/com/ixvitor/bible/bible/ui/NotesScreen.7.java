/*
 * Builds the notes list, including imported MyBible notes and imported bookmark collections,
 * inside the vertical layout `list`, and handles their reading, editing, appearance, export,
 * sharing and deletion. Imported records are kept raw in `importedItems` and filtered by kind on
 * demand. Bookmark collections are also filtered by the installed Bible modules. Storage and
 * lookup work goes through `services.execute(task, onSuccess, onError)`. After a change, the
 * activity is recreated only while `activity.isCurrent(generation)` still holds. Collection
 * expansion and the search text live in fields, so `render(searchQuery)` and
 * `loadEntries(searchQuery)` can rebuild the screen with the same filter.
 */
package com.ixvitor.bible.bible.ui;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.RevisionConflictException;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotesScreen {
    private BibleActivity activity;
    private BibleServices services;
    private LinearLayout list;
    /**
     * Raw imported records, each read through "kind", "id", "payload" and "updatedAt". They are
     * never pre-filtered, so every view of them goes through itemsOfKind.
     */
    private List<JSONObject> importedItems = new ArrayList<>();
    /**
     * Id of the one bookmark collection currently shown expanded. Null means every collection is
     * collapsed, and because it holds a single id, expanding one collection collapses the others.
     */
    private String expandedImportedSetId;
    /**
     * Passed to ThemeCatalogPolicy.visibleCollection to decide which bookmark collections are
     * shown and counted at all.
     */
    private List<ModuleDescriptor> installedModules = new ArrayList<>();
    /**
     * Compared through activity.isCurrent before a background callback recreates the activity, so
     * a result arriving for an older screen does not recreate it.
     */
    private long generation;
    /**
     * The empty string means no filter. It is reused when a card click or an appearance change
     * rebuilds the list.
     */
    private String searchQuery = "";

    /**
     * Opens the start verse of an imported bookmark's range in a Bible whose verse numbering
     * matches. Three outcomes give three messages: no matching Bible, a lookup failure, or an
     * unreadable reference.
     */
    private void openImportedBookmark(ThemeCard theme, JSONObject bookmark) {
        try {
            VerseRange range = importedRange(bookmark);
            // A missing range is turned into an exception so it reaches the same invalid-reference
            // message as a malformed bookmark.
            if (range == null) throw new JSONException("Invalid reference");
            VerseRef open = range.getStart();
            Numbering numbering = open.getNumbering();
            // findBible runs as the background task, and the module it returns is handled in the
            // success callback. A null module means no installed Bible uses that numbering.
            services.execute(
                    () -> services.findBible(numbering),
                    module -> {
                        if (module == null) {
                            activity.feedback(AppText.get(R.string.ui_aucune_bible_installee_ne_peut_ouvrir_cette_reference_01a04bc));
                        } else {
                            activity.openDirectReader(module, open);
                        }
                    },
                    error -> activity.feedback(AppText.get(R.string.ui_cette_reference_nest_pas_disponible_3fb6740))
            );
        } catch (RuntimeException | JSONException error) {
            // Catches only failures raised before or while the lookup is scheduled. Failures
            // inside findBible arrive through the error callback instead.
            activity.feedback(AppText.get(R.string.ui_cette_reference_est_invalide_5ce6b6a));
        }
    }

    /**
     * Finds the category of a visible bookmark collection that a parsed theme id points to. The
     * set is matched on "id", and each category on the key MyBibleThemeIds.categoryKey computes
     * from the category and its position. It returns null when the collection is hidden by
     * itemsOfKind's filter or when no key matches.
     */
    private JSONObject findImportedCategory(MyBibleThemeIds.Parsed theme) {
        for (JSONObject item : itemsOfKind("BOOKMARK_SET")) {
            if (!theme.setId.equals(item.optString("id", ""))) continue;
            JSONObject payload = item.optJSONObject("payload");
            JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
            // The first collection with the right id but no categories ends the search, even if a
            // later record shares that id.
            if (categories == null) return null;
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.optJSONObject(index);
                if (category != null && theme.categoryKey.equals(MyBibleThemeIds.categoryKey(category, index))) return category;
            }
        }
        return null;
    }

    /**
     * Builds a white card with a 48dp rounded icon box beside a title and body column. Unlike note
     * and collection cards, it is added straight to `list`.
     */
    private void addEmptyState(String title, String body) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF);
        LinearLayout row = BibleUi.row(activity);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(BibleUi.rounded(activity, 0xFFE4DDFF, 18));
        iconBox.addView(new BibleIconView(activity, "note", BibleUi.accent(activity)), new FrameLayout.LayoutParams(BibleUi.dp(activity, 25), BibleUi.dp(activity, 25), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        LinearLayout text = BibleUi.column(activity);
        text.setPadding(BibleUi.dp(activity, 13), 0, 0, 0);
        TextView titleView = BibleUi.text(activity, title, 16, 0xFF111111);
        titleView.setTypeface(BibleUi.sans(activity, 600));
        text.addView(titleView);
        TextView message = BibleUi.text(activity, body, 13, 0xFF70758D);
        message.setGravity(Gravity.TOP);
        message.setLineSpacing(BibleUi.dp(activity, 2), 1.0f);
        message.setPadding(0, BibleUi.dp(activity, 3), 0, 0);
        text.addView(message);
        // Zero width with weight 1 lets the text column take all the width left beside the icon
        // box.
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(row);
        list.addView(card);
    }

    /**
     * Returns the matching records in their stored order, building a new list on every call.
     * Records without a "kind" never match, because optString then returns an empty string.
     * Bookmark sets must also pass the installed-module visibility check.
     */
    private List<JSONObject> itemsOfKind(String kind) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : importedItems) {
            if (!kind.equals(item.optString("kind"))) continue;
            if ("BOOKMARK_SET".equals(kind) && !ThemeCatalogPolicy.visibleCollection(item.optJSONObject("payload"), installedModules)) continue;
            result.add(item);
        }
        return result;
    }

    /**
     * Recomputes the filter on each call, so hidden collections are never counted.
     */
    private int importedCount(String kind) {
        return itemsOfKind(kind).size();
    }

    /**
     * An empty query matches everything. Otherwise the check tries the label, then each category
     * name, then each bookmark's reference, subtitle and category name. For example, query
     * "psaume" matches a category named "Psaumes" before any bookmark is scanned. Candidate text
     * is lower-cased with Locale.ROOT but the query is not, so the query needs to be lower-case
     * already.
     */
    private boolean matchesImportedSet(JSONObject item, String query) {
        if (query.isEmpty() || matchesImportedSetLabel(item, query)) return true;
        // Categories are read from the argument itself, so it must be the object that directly
        // holds "categories" and "name", the way addImportedSetCard passes the payload.
        JSONArray categories = item.optJSONArray("categories");
        if (categories == null) return false;
        for (int category = 0; category < categories.length(); category++) {
            JSONObject categoryObject = categories.optJSONObject(category);
            if (categoryObject == null) continue;
            String categoryName = categoryObject.optString("name", "");
            if (categoryName.toLowerCase(Locale.ROOT).contains(query)) return true;
            JSONArray bookmarks = categoryObject.optJSONArray("bookmarks");
            if (bookmarks == null) continue;
            for (int bookmark = 0; bookmark < bookmarks.length(); bookmark++) {
                JSONObject bookmarkObject = bookmarks.optJSONObject(bookmark);
                if (bookmarkObject == null) continue;
                // Joining the fields with spaces lets one contains test cover all three fields at
                // once.
                String text = importedReference(bookmarkObject)
                        + " " + importedBookmarkSubtitle(bookmarkObject)
                        + " " + categoryName;
                if (text.toLowerCase(Locale.ROOT).contains(query)) return true;
            }
        }
        return false;
    }

    /**
     * An unnamed collection falls back to the generic collection label, so searching for that
     * label also finds unnamed collections. The "default" and "recovered" flags match through
     * their localized labels, and those labels are not lower-cased before the test.
     */
    private boolean matchesImportedSetLabel(JSONObject item, String query) {
        if (item.optString("name", AppText.get(R.string.ui_collection_de_versets_f527457)).toLowerCase(Locale.ROOT).contains(query)) return true;
        if (item.optBoolean("default", false) && AppText.get(R.string.ui_par_defaut_feee766).contains(query)) return true;
        return item.optBoolean("recovered", false) && AppText.get(R.string.ui_copie_recuperee_45fd639).contains(query);
    }

    /**
     * Appearance is looked up by the import id, so color, background style and icon survive a
     * reload of the imported data. Tapping the card shows the full selectable text. A long press
     * and the "more" button both open the same actions menu.
     */
    private void addImportedNoteCard(JSONObject item, JSONObject payload) {
        CarnetAppearanceSheet.Appearance appearance =
                CarnetAppearanceStore.getImportedNote(activity, item.optString("id", ""));
        LinearLayout card = BibleUi.card(activity,
                CarnetAppearanceSheet.colorForCard(activity, appearance.color));
        card.setBackground(CarnetAppearanceSheet.cardBackground(
                activity, appearance.style, appearance.color));
        LinearLayout header = BibleUi.row(activity);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(BibleUi.rounded(activity,
                CarnetAppearanceSheet.colorForCard(activity, appearance.color), 15));
        iconBox.addView(CarnetAppearanceSheet.icon(activity,
                        appearance.icon, CarnetAppearanceSheet.iconColor(activity, appearance.color)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 24), BibleUi.dp(activity, 24), Gravity.CENTER));
        header.addView(iconBox, new LinearLayout.LayoutParams(
                BibleUi.dp(activity, 44), BibleUi.dp(activity, 44)));
        View spacer = new View(activity);
        // Zero width with weight 1 makes this spacer push the actions button to the end of the
        // header.
        header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        header.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_la_note_a3a0416),
                        () -> showImportedNoteActions(item, payload)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44)));
        card.addView(header);

        String title = importedNoteTitle(payload);
        TextView titleView = BibleUi.text(activity, title, 18, 0xFF111111);
        titleView.setTypeface(BibleUi.serif(activity, 600));
        titleView.setPadding(0, BibleUi.dp(activity, 7), 0, BibleUi.dp(activity, 4));
        card.addView(titleView);

        String text = payload.optString("text", "");
        TextView body = BibleUi.text(activity, text, 15, 0xFF70758D);
        body.setGravity(Gravity.TOP);
        // The card previews at most four lines ending in an ellipsis. The full text is only in the
        // tap dialog.
        body.setMaxLines(4);
        body.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(body);
        // A missing or zero "updatedAt" adds no date line.
        if (item.optLong("updatedAt", 0L) > 0L) {
            TextView date = BibleUi.text(activity, formatDate(item.optLong("updatedAt", 0L)), 12, 0xFF70758D);
            card.addView(date);
        }
        // Title and text are captured when the card is built, so the dialog shows that snapshot
        // until the list is rebuilt.
        card.setOnClickListener(view -> {
            TextView content = BibleUi.text(activity, text, 15, 0xFF111111);
            content.setGravity(Gravity.TOP);
            content.setTextIsSelectable(true);
            ScrollView scroll = BibleUi.scroll(activity, content);
            new BibleDialog.Builder(activity)
                    .setTitle(title)
                    .setView(scroll)
                    .setPositiveButton(AppText.get(R.string.ui_fermer_5ab4ec6), null)
                    .show();
        });
        card.setOnLongClickListener(view -> {
            showImportedNoteActions(item, payload);
            return true;
        });
        appendFullCard(card);
    }

    /**
     * The title is trimmed. If it is empty, or equals the generic MyBible note label ignoring
     * case, the plain generic note label is used instead; for example, a title of "   " becomes
     * the generic label.
     */
    private String importedNoteTitle(JSONObject payload) {
        String title = payload.optString("title", "").trim();
        return title.isEmpty() || AppText.get(R.string.ui_note_mybible_0407438).equalsIgnoreCase(title)
                ? AppText.get(R.string.ui_note_2c924e3)
                : title;
    }

    /**
     * The handler relies on the fixed item order: 0 customize, 1 edit, 2 export, 3 share, and any
     * other index delete. Reordering the array means updating these branches. Delete asks for
     * confirmation, then removes the record by id in the background.
     */
    private void showImportedNoteActions(JSONObject item, JSONObject payload) {
        new BibleDialog.Builder(activity)
                .setTitle(importedNoteTitle(payload))
                .setItems(new String[]{
                        AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                        AppText.get(R.string.ui_modifier_la_note_d8d17e4),
                        AppText.get(R.string.ui_exporter_0cd84bd),
                        AppText.get(R.string.ui_partager_cbcb7f0),
                        AppText.get(R.string.ui_supprimer_la_note_5d7bc64)
                }, (dialog, which) -> {
                    if (which == 0) {
                        customizeImportedNote(item, payload);
                    } else if (which == 1) {
                        editImportedNote(item, payload);
                    } else if (which == 2 || which == 3) {
                        // This Note exists only to hand the imported title and text to the share
                        // or export path. Its other fields are empty, null or zero, and it is not
                        // saved.
                        Note note = new Note(item.optString("id"), "", importedNoteTitle(payload),
                                payload.optString("text", ""), Note.ContentFormat.TEXT, null, null, 0, 0);
                        if (which == 3) activity.shareNoteText(note);
                        else activity.offerNoteDocument(note);
                    } else {
                        new BibleDialog.Builder(activity)
                                .setTitle(AppText.get(R.string.ui_supprimer_cette_note_8ee812e)).setMessage(AppText.get(R.string.ui_la_note_sera_retiree_de_bible_et_de_ses_prochaines_synchro_b31aba1))
                                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (confirm, value) ->
                                        services.execute(() -> {
                                            services.myBibleProfile().deleteItem(item.optString("id"));
                                            return null;
                                        }, ignored -> {
                                            // After a successful delete, the activity is recreated
                                            // only if this screen's generation is still current.
                                            if (activity.isCurrent(generation)) activity.recreate();
                                        }, error -> activity.feedback(AppText.get(R.string.ui_la_note_na_pas_pu_etre_supprimee_970b94d))))
                                .show();
                    }
                })
                .show();
    }

    /**
     * The chosen appearance is stored locally under the import id, separately from the imported
     * payload. The list is then rebuilt with the current search.
     */
    private void customizeImportedNote(JSONObject item, JSONObject payload) {
        String importId = item.optString("id", "");
        CarnetAppearanceSheet.Appearance current =
                CarnetAppearanceStore.getImportedNote(activity, importId);
        CarnetAppearanceSheet.show(activity, current.style, current.color, current.icon, chosen -> {
            CarnetAppearanceStore.saveImportedNote(activity, importId, chosen);
            loadEntries(searchQuery);
        });
    }

    /**
     * Snapshots the payload JSON and "updatedAt" when the dialog opens. Both are later passed to
     * updatePayloadIfUnchanged as the state the edit started from. A RevisionConflictException is
     * shown with its own message, and any other failure shows a generic message.
     */
    private void editImportedNote(JSONObject item, JSONObject payload) {
        String original = payload.toString();
        long expectedUpdatedAt = item.optLong("updatedAt");
        LinearLayout content = BibleUi.column(activity);
        EditText title = new EditText(activity);
        title.setSingleLine(true);
        title.setHint(AppText.get(R.string.ui_titre_eb97899));
        title.setText(importedNoteTitle(payload));
        content.addView(title);
        EditText text = new EditText(activity);
        text.setHint(AppText.get(R.string.ui_texte_de_la_note_ed0024e));
        text.setGravity(Gravity.TOP);
        text.setMinLines(5);
        text.setText(payload.optString("text", ""));
        content.addView(text);
        TextView error = BibleUi.text(activity, "", 13, 0xFF70758D);
        content.addView(error);
        BibleDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_modifier_la_note_d8d17e4))
                .setView(content)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), null)
                .show();
        // The save button is fetched after show() and given its own listener, so the dialog closes
        // only in the success callback. On a preparation or save failure it stays open and keeps
        // the typed text.
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        save.setOnClickListener(view -> {
            JSONObject updated;
            try {
                // The payload is rebuilt from the snapshot on every click, so other payload fields
                // carry over unchanged and only the title (trimmed) and the text (as typed) are
                // replaced.
                updated = new JSONObject(original);
                updated.put("title", title.getText().toString().trim());
                updated.put("text", text.getText().toString());
            } catch (JSONException bad) {
                error.setText(AppText.get(R.string.ui_la_note_na_pas_pu_etre_preparee_293aac7));
                return;
            }
            // Saving is disabled while the save runs, which prevents a second submission, and is
            // enabled again on failure.
            save.setEnabled(false);
            services.execute(() -> {
                services.myBibleProfile().updatePayloadIfUnchanged(
                        item.optString("id"), updated, original, expectedUpdatedAt);
                return null;
            }, value -> {
                dialog.dismiss();
                if (activity.isCurrent(generation)) activity.recreate();
            }, failure -> {
                save.setEnabled(true);
                error.setText(failure instanceof RevisionConflictException
                        ? failure.getMessage()
                        : AppText.get(R.string.ui_la_note_na_pas_pu_etre_enregistree_votre_texte_est_conserv_b1e275b));
            });
        });
    }

    /**
     * Returns 0 when the payload has no categories, in which case no card is added. It returns 1
     * for a collapsed card. For an expanded card it returns the declared "bookmarkCount" clamped
     * to the range 1 to 60, so 250 gives 60 and 0 or a missing count gives 1. This result is based
     * on the declared count, not on how many rows are actually shown.
     */
    private int addImportedSetCard(
            JSONObject item,
            JSONObject payload,
            String query) {
        String setId = item.optString("id", "");
        boolean expanded = setId.equals(expandedImportedSetId);
        // When the collection's own label matches the query, its bookmarks are listed unfiltered.
        boolean metadataMatches = !query.isEmpty() && matchesImportedSetLabel(payload, query);
        JSONArray categories = payload.optJSONArray("categories");
        if (categories == null) return 0;
        LinearLayout card = BibleUi.card(activity, 0xFFFDFDFF);
        LinearLayout header = BibleUi.row(activity);
        String title = ThemeNamePresentation.collection(payload.optString("name", AppText.get(R.string.ui_collection_de_versets_f527457)));
        TextView label = BibleUi.text(activity, title, 16, 0xFF111111);
        label.setTypeface(BibleUi.sans(activity, 600));
        header.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (payload.optBoolean("default", false)) {
            header.addView(tag(AppText.get(R.string.ui_par_defaut_4550c68), 0xFFCCF3F2, 0xFF493BD5));
        }
        header.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_de_la_collection_95ad2d0) + title,
                        () -> showImportedSetActions(item, payload)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        card.addView(header);
        card.addView(BibleUi.subtitle(activity,
                payload.optInt("bookmarkCount", 0) + AppText.get(R.string.ui_passages_695a287) + categories.length() + AppText.get(R.string.ui_categories_6c0c9dd)));
        if (payload.optBoolean("recovered", false)) {
            card.addView(tag(AppText.get(R.string.ui_copie_recuperee_f7dc426), 0xFFFFDFD2, 0xFF493BD5));
        }
        int visibleBookmarks = 0;
        if (expanded) {
            // visibleBookmarks counts every match, while displayed stops adding rows at 60. With
            // 75 matches, 60 rows are shown and the overflow notice appears.
            int displayed = 0;
            for (int categoryIndex = 0; categoryIndex < categories.length(); categoryIndex++) {
                JSONObject category = categories.optJSONObject(categoryIndex);
                if (category == null) continue;
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                LinearLayout theme = BibleUi.row(activity);
                String themeName = ThemeNamePresentation.theme(category.optString("name", AppText.get(R.string.ui_sans_nom_645da93)));
                TextView themeLabel = tag(themeName, 0xFFCCF3F2, 0xFF493BD5);
                themeLabel.setMinHeight(BibleUi.dp(activity, 48));
                theme.addView(themeLabel,
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // Effectively-final copies let the actions lambda capture this category's index
                // and object.
                int categorySource = categoryIndex;
                JSONObject readableCategory = category;
                theme.addView(BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_actions_du_theme_f3884de) + themeName,
                                () -> showImportedCategoryActions(setId, categorySource, readableCategory)),
                        new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
                card.addView(theme);
                if (bookmarks == null || bookmarks.length() == 0) {
                    card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_aucun_passage_dans_cette_categorie_3ffd63c)));
                    continue;
                }
                for (int bookmarkIndex = 0; bookmarkIndex < bookmarks.length(); bookmarkIndex++) {
                    JSONObject bookmark = bookmarks.optJSONObject(bookmarkIndex);
                    if (bookmark == null) continue;
                    String reference = importedReference(bookmark);
                    String description = importedBookmarkSubtitle(bookmark);
                    // Each bookmark is filtered only when there is a query and the label did not
                    // match. The category name is part of the searchable text, so a matching
                    // category shows all of its bookmarks.
                    if (!query.isEmpty() && !metadataMatches) {
                        String searchable = (reference
                                + " " + description
                                + " " + category.optString("name", "")).toLowerCase(Locale.ROOT);
                        if (!searchable.contains(query)) continue;
                    }
                    visibleBookmarks++;
                    if (displayed >= 60) continue;
                    LinearLayout row = BibleUi.column(activity);
                    TextView ref = BibleUi.text(activity, reference, 14, 0xFF493BD5);
                    ref.setTypeface(BibleUi.sans(activity, 600));
                    row.addView(ref);
                    if (!description.trim().isEmpty()) {
                        TextView subtitle = BibleUi.text(activity, description, 13, 0xFF70758D);
                        subtitle.setMaxLines(2);
                        subtitle.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(subtitle);
                    }
                    row.setMinimumHeight(BibleUi.dp(activity, 48));
                    row.setPadding(BibleUi.dp(activity, 8), BibleUi.dp(activity, 7),
                            BibleUi.dp(activity, 4), BibleUi.dp(activity, 7));
                    row.setOnClickListener(view -> {
                        try {
                            // The bookmark is parsed when tapped. A missing number makes getInt
                            // throw, which the catch below turns into the invalid-reference
                            // message. Only the start chapter and start verse are opened.
                            Numbering numbering = bookmark.optBoolean("russianNumbering", false)
                                    ? Numbering.RUSSIAN : Numbering.STANDARD;
                            VerseRef verse = new VerseRef(numbering, bookmark.getInt("bookNumber"),
                                    bookmark.getInt("startChapter"), bookmark.getInt("startVerse"));
                            services.execute(() -> services.findBible(numbering),
                                    module -> {
                                        if (module == null) activity.feedback(AppText.get(R.string.ui_aucune_bible_installee_ne_peut_ouvrir_cette_reference_01a04bc));
                                        else activity.openDirectReader(module, verse);
                                    }, error -> activity.feedback(AppText.get(R.string.ui_cette_reference_nest_pas_disponible_3fb6740)));
                        } catch (Exception error) {
                            activity.feedback(AppText.get(R.string.ui_cette_reference_est_invalide_5ce6b6a));
                        }
                    });
                    row.setOnLongClickListener(view -> {
                        // Bookmark actions locate the category by collection id and index, not by
                        // name.
                        showImportedBookmarkActions(item.optString("id"), categorySource, bookmark);
                        return true;
                    });
                    card.addView(row);
                    BibleUi.rule(activity, card);
                    displayed++;
                }
            }
            if (visibleBookmarks > 60) {
                card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_affichage_des_0c7f3c1) + 60 + AppText.get(R.string.ui_premiers_resultats_recherchez_un_passage_ou_un_commentaire_0513d2b)));
            }
            if (visibleBookmarks == 0 && !query.isEmpty()) {
                card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_aucun_passage_ne_correspond_a_cette_recherche_3808263)));
            }
        }
        // `expanded` is captured at build time, so a tap collapses this card or makes it the only
        // expanded one. The list is then rebuilt with the current search.
        card.setOnClickListener(view -> {
            expandedImportedSetId = expanded ? null : setId;
            render(searchQuery);
        });
        // The accessibility label names the action a tap will perform, either collapse or show,
        // followed by the collection title.
        card.setContentDescription((expanded ? AppText.get(R.string.ui_reduire_86a5250) : AppText.get(R.string.ui_afficher_5e80204)) + AppText.get(R.string.ui_la_collection_a932f34) + title);
        appendGridCard(card);
        if (!expanded) return 1;
        int totalBookmarks = payload.optInt("bookmarkCount", 1);
        return Math.max(1, Math.min(totalBookmarks, 60));
    }

    /**
     * Index 0 renames the collection, and any other index goes to the delete confirmation.
     */
    private void showImportedSetActions(JSONObject item, JSONObject payload) {
        new BibleDialog.Builder(activity)
                .setTitle(ThemeNamePresentation.collection(payload.optString("name", AppText.get(R.string.ui_collection_de_versets_f527457))))
                .setItems(new String[]{AppText.get(R.string.ui_renommer_la_collection_b017f11), AppText.get(R.string.ui_supprimer_la_collection_f8c7f2d)}, (dialog, which) -> {
                    if (which == 0) promptImportedSetRename(item, payload);
                    else confirmDeleteImportedSet(item, payload);
                })
                .show();
    }
}
