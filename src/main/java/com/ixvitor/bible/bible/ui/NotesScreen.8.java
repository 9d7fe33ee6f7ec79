/*
 * Handles the user's edits to imported bookmark collections that a profile stores as JSON rows,
 * plus sharing all verses of a theme. Each edit opens a dialog and then runs its work through
 * services.execute. That work re-reads the live row by id, checks it still matches what was shown,
 * changes the JSON in place and writes it back with updatePayload. On success the activity is
 * recreated, and on failure a feedback message is shown. Both callbacks first check generation
 * through activity.isCurrent, so a result that arrives after the screen has been replaced does
 * nothing to the UI.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import androidx.core.content.FileProvider;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotesScreen {
    /**
     * Callback shape for saving a theme edit: it receives the edited name, group and color and may
     * throw, so a failed save can be reported instead of crashing.
     */
    private interface ThemeMutation { void save(String name, String group, String color) throws Exception; }

    /**
     * Maps book numbers to display names for importedReference. When a book number has no entry, a
     * generic label followed by the number is used instead.
     */
    private final Map<Integer, String> importedBookNames = new HashMap<>();

    /**
     * Host activity, used for building dialogs, showing feedback, recreating the screen, reaching
     * the cache directory and launching the share chooser.
     */
    private BibleActivity activity;

    /**
     * Gives access to background execution, the profile store, the module catalog, chapter loading
     * and personal notes.
     */
    private BibleServices services;

    /**
     * Token compared through activity.isCurrent before any asynchronous result touches the UI, so
     * a late result cannot recreate a screen that has already been replaced.
     */
    private long generation;

    /**
     * Set while a theme share is being prepared, so a second tap is ignored. It is cleared in both
     * the success and the failure callback of shareTheme.
     */
    private boolean sharingTheme;

    /**
     * Renames a whole imported set. The new name is written to the payload and copied into every
     * bookmark it contains.
     */
    private void promptImportedSetRename(JSONObject set, JSONObject payload) {
        final String id = set.optString("id", "");
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(AppText.get(R.string.ui_nom_de_la_collection_0a0b556));
        input.setText(ThemeNamePresentation.collection(payload.optString("name", "")));
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_renommer_la_collection_b017f11))
                .setView(input)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (dialog, which) -> {
                    // The typed text is trimmed and passed through the same collection formatting
                    // used to prefill the field. An empty result is rejected before any background
                    // work starts.
                    final String value = ThemeNamePresentation.collection(input.getText() == null
                            ? "" : input.getText().toString().trim());
                    if (value.isEmpty()) {
                        activity.feedback(AppText.get(R.string.ui_donnez_un_nom_a_la_collection_4c47f9d));
                        return;
                    }
                    // If the name is unchanged, nothing is written and the screen is not
                    // recreated.
                    if (value.equals(payload.optString("name", ""))) return;
                    services.execute(() -> {
                        // The row is read again from the profile instead of reusing the payload
                        // passed in, so changes made since the dialog opened are kept.
                        // findImportedSetRow throws if the set is gone.
                        final JSONObject current = findImportedSetRow(id).optJSONObject("payload");
                        if (current == null) {
                            throw new IOException(AppText.get(R.string.ui_cette_collection_est_invalide_5ecb006));
                        }
                        // Each bookmark keeps its own setName copy, so the loop below updates
                        // every bookmark in every category to keep them in step with the set's
                        // name. Null categories and bookmark entries are skipped.
                        current.put("name", value);
                        final JSONArray categories = current.optJSONArray("categories");
                        if (categories != null) {
                            for (int c = 0; c < categories.length(); c++) {
                                final JSONObject category = categories.optJSONObject(c);
                                final JSONArray bookmarks = category == null ? null : category.optJSONArray("bookmarks");
                                if (bookmarks == null) continue;
                                for (int b = 0; b < bookmarks.length(); b++) {
                                    final JSONObject bookmark = bookmarks.optJSONObject(b);
                                    if (bookmark != null) bookmark.put("setName", value);
                                }
                            }
                        }
                        services.myBibleProfile().updatePayload(id, current);
                        return null;
                    }, ignored -> {
                        if (activity.isCurrent(generation)) activity.recreate();
                    }, error -> activity.feedback(AppText.get(R.string.ui_la_collection_na_pas_pu_etre_renommee_db218de)));
                })
                .show();
    }

    /**
     * Deletes an imported set only if it is unchanged since it was displayed. The check uses its
     * updatedAt value and the full payload text captured here.
     */
    private void confirmDeleteImportedSet(JSONObject set, JSONObject payload) {
        final String id = set.optString("id", "");
        // A value of -1 means the row had no timestamp, which turns off the timestamp part of the
        // check further down.
        final long updatedAt = set.optLong("updatedAt", -1L);
        final String snapshot = payload.toString();
        final int bookmarks = countImportedBookmarksInCategories(payload.optJSONArray("categories"));
        final int categories = payload.optJSONArray("categories") == null ? 0 : payload.optJSONArray("categories").length();
        // Builds the confirmation summary and adds a plural "s" when a count is not exactly 1. For
        // example, 3 bookmarks in 1 category gives "3", the passage label with "s", then "1" with
        // the category label and no "s".
        final String summary = bookmarks + AppText.get(R.string.ui_passage_697a0bf) + (bookmarks == 1 ? "" : "s")
                + AppText.get(R.string.ui_et_09ac970) + categories
                + AppText.get(R.string.ui_categorie_df24351) + (categories == 1 ? "" : "s")
                + AppText.get(R.string.ui_seront_supprimes_de_cette_collection_et_de_ses_prochaines__c43fc3f);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_supprimer_cette_collection_f868ace))
                .setMessage(summary)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (dialog, which) -> services.execute(() -> {
                    final JSONObject current = findImportedSetRow(id);
                    final JSONObject currentPayload = current.optJSONObject("payload");
                    // Because && binds tighter than ||, this throws in three cases: a known
                    // timestamp that no longer matches, a missing payload, or payload text that
                    // differs from the snapshot. For example, if 100 was shown and 120 is stored,
                    // the delete is refused.
                    if (updatedAt >= 0L && current.optLong("updatedAt", -1L) != updatedAt
                            || currentPayload == null || !snapshot.equals(currentPayload.toString())) {
                        throw new IOException(AppText.get(R.string.ui_cette_collection_a_change_depuis_laffichage_reessayez_apre_a0122da));
                    }
                    services.myBibleProfile().deleteItem(id);
                    return null;
                }, ignored -> {
                    if (activity.isCurrent(generation)) activity.recreate();
                }, error -> activity.feedback(AppText.get(R.string.ui_la_collection_na_pas_pu_etre_supprimee_8fdb7a5))))
                .show();
    }

    /**
     * Item 0 opens the theme editor, and any other choice asks to confirm deleting the category at
     * this index.
     */
    private void showImportedCategoryActions(String setId, int index, JSONObject category) {
        new BibleDialog.Builder(activity)
                .setTitle(ThemeNamePresentation.theme(category.optString("name", AppText.get(R.string.ui_theme_f366ea6))))
                .setItems(new String[]{
                        AppText.get(R.string.ui_modifier_le_theme_c90025b),
                        AppText.get(R.string.ui_supprimer_le_theme_d3a5c33)}, (dialog, which) -> {
                    if (which == 0) promptImportedCategoryRename(setId, index, category);
                    else confirmDeleteImportedCategory(setId, index, category);
                }).show();
    }

    private void promptImportedCategoryRename(String setId, int index, JSONObject category) {
        // The category's serialized text as displayed. matchingImportedCategory compares against
        // it later to detect a concurrent change.
        final String expected = category.toString();
        showThemeEditor(AppText.get(R.string.ui_personnaliser_le_theme_856672f),
                category.optString("name", ""), category.optString("group", ""),
                category.optString("color", VerseCollectionPicker.colorForIndex(index)),
                (name, group, color) -> {
                    // Inside the save callback the set is looked up again. A missing payload is
                    // passed on as a null array, so matchingImportedCategory reports the category
                    // as unavailable.
                    final JSONObject payload = findImportedSetRow(setId).optJSONObject("payload");
                    final JSONObject current = matchingImportedCategory(
                            payload == null ? null : payload.optJSONArray("categories"), index, expected);
                    current.put("name", name).put("group", group).put("color", color);
                    final JSONArray bookmarks = current.optJSONArray("bookmarks");
                    if (bookmarks != null) for (int b = 0; b < bookmarks.length(); b++) {
                        final JSONObject bookmark = bookmarks.optJSONObject(b);
                        // Bookmarks hold their own copies of the category name and color, so both
                        // are rewritten here. The group is stored only on the category.
                        if (bookmark != null) bookmark.put("category", name).put("color", color);
                    }
                    services.myBibleProfile().updatePayload(setId, payload);
                }, activity::recreate);
    }

    /**
     * Removes one category from an imported set after confirmation. It refuses when any personal
     * note still points at the theme derived from that category.
     */
    private void confirmDeleteImportedCategory(String setId, int index, JSONObject category) {
        final String expected = category.toString();
        final String theme = ThemeNamePresentation.theme(category.optString("name", AppText.get(R.string.ui_sans_nom_645da93)));
        final int bookmarks = countImportedBookmarks(category.optJSONArray("bookmarks"));
        final String message = bookmarks + AppText.get(R.string.ui_passage_697a0bf) + (bookmarks == 1 ? "" : "s")
                + AppText.get(R.string.ui_seront_retires_avec_bf9cc2c) + theme
                + AppText.get(R.string.ui_les_autres_categories_et_les_signets_natifs_du_carnet_rest_81669db);
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_supprimer_cette_categorie_5c3f6a5))
                .setMessage(message)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (dialog, which) -> services.execute(() -> {
                    final JSONObject payload = findImportedSetRow(setId).optJSONObject("payload");
                    final JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
                    final JSONObject current = matchingImportedCategory(categories, index, expected);
                    // The theme id comes from the set id, the category and its index. A note whose
                    // getThemeId equals this id blocks the deletion.
                    final String themeId = MyBibleThemeIds.of(setId, current, index);
                    for (Note note : services.personal().notes(null)) {
                        if (themeId.equals(note.getThemeId())) {
                            // This exact message is what the error handler compares against, so it
                            // shows this specific reason instead of the generic failure text.
                            throw new IOException(AppText.get(R.string.note_theme_in_use));
                        }
                    }
                    // Removing by index is valid only because matchingImportedCategory has just
                    // confirmed that the same category still sits at this position.
                    categories.remove(index);
                    // The stored count is recomputed from the remaining categories rather than
                    // decremented, so it matches what is left.
                    payload.put("bookmarkCount", countImportedBookmarksInCategories(categories));
                    services.myBibleProfile().updatePayload(setId, payload);
                    return null;
                }, ignored -> {
                    if (activity.isCurrent(generation)) activity.recreate();
                }, error -> activity.feedback(AppText.get(R.string.note_theme_in_use).equals(error.getMessage())
                        ? error.getMessage() : AppText.get(R.string.ui_la_categorie_na_pas_pu_etre_supprimee_0b4eb7c))))
                .show();
    }

    /**
     * Searches the profile's BOOKMARK_SET rows one by one for the given id. It throws IOException
     * instead of returning null, so callers can dereference the result directly.
     */
    private JSONObject findImportedSetRow(String setId) throws IOException {
        for (JSONObject item : services.myBibleProfile().items("BOOKMARK_SET")) {
            if (setId.equals(item.optString("id"))) return item;
        }
        throw new IOException(AppText.get(R.string.ui_cette_collection_nest_plus_disponible_95b796d));
    }

    /**
     * Fails when the array is missing, when the index is out of range, or when the entry at that
     * index no longer serializes to the expected text. Any difference in that text, including in
     * its bookmarks, counts as a change.
     */
    private JSONObject matchingImportedCategory(JSONArray categories, int index, String expected)
            throws IOException {
        if (categories == null || index < 0 || index >= categories.length()) {
            throw new IOException(AppText.get(R.string.ui_ce_theme_nest_plus_disponible_64cd490));
        }
        final JSONObject current = categories.optJSONObject(index);
        if (current == null || !expected.equals(current.toString())) {
            throw new IOException(AppText.get(R.string.ui_la_categorie_a_change_depuis_laffichage_reessayez_apres_ac_891a2fd));
        }
        return current;
    }

    /**
     * Counts only the entries that are JSON objects. For example, [{}, "x", null, {}] gives 2.
     */
    private int countImportedBookmarks(JSONArray bookmarks) {
        if (bookmarks == null) return 0;
        int count = 0;
        for (int index = 0; index < bookmarks.length(); index++) {
            if (bookmarks.optJSONObject(index) != null) count++;
        }
        return count;
    }

    /**
     * Adds up the bookmark counts of all object-valued categories. A missing array gives 0.
     */
    private int countImportedBookmarksInCategories(JSONArray categories) {
        if (categories == null) return 0;
        int count = 0;
        for (int index = 0; index < categories.length(); index++) {
            final JSONObject category = categories.optJSONObject(index);
            if (category != null) count += countImportedBookmarks(category.optJSONArray("bookmarks"));
        }
        return count;
    }

    /**
     * Item 0 edits the bookmark's comment, prefilled from its first non-empty text field. Any
     * other choice asks to confirm removing the bookmark from its category.
     */
    private void showImportedBookmarkActions(String setId, int index, JSONObject bookmark) {
        new BibleDialog.Builder(activity)
                .setTitle(importedReference(bookmark))
                .setItems(new String[]{
                        AppText.get(R.string.ui_modifier_le_commentaire_b2824ef),
                        AppText.get(R.string.ui_retirer_de_la_collection_de69163)}, (dialog, which) -> {
                    if (which == 0) {
                        final EditText input = new EditText(activity);
                        input.setHint(AppText.get(R.string.ui_commentaire_du_passage_66295dd));
                        input.setText(importedBookmarkSubtitle(bookmark));
                        new BibleDialog.Builder(activity)
                                .setTitle(AppText.get(R.string.ui_commentaire_bcb916a))
                                .setView(input)
                                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), (child, choice) ->
                                        updateImportedBookmark(setId, index, bookmark,
                                                input.getText() == null ? "" : input.getText().toString(), false))
                                .show();
                    } else new BibleDialog.Builder(activity)
                            .setTitle(AppText.get(R.string.ui_retirer_ce_passage_be202e2))
                            .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                            .setPositiveButton(AppText.get(R.string.ui_retirer_54ec24a), (child, choice) ->
                                    updateImportedBookmark(setId, index, bookmark, null, true))
                            .show();
                }).show();
    }

    /**
     * Finds the bookmark again in the live data and then either removes it or sets its comment.
     * Each break below leaves the loop over rows and falls through to the final throw.
     */
    private void updateImportedBookmark(String setId, int categoryIndex, JSONObject expectedBookmark,
                                        String comment, boolean remove) {
        services.execute(() -> {
            for (JSONObject item : services.myBibleProfile().items("BOOKMARK_SET")) {
                if (!setId.equals(item.optString("id"))) continue;
                final JSONObject payload = item.optJSONObject("payload");
                final JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
                // A missing set payload, a missing categories array or an out-of-range category
                // index all count as the bookmark being unavailable.
                if (categories == null || categoryIndex < 0 || categoryIndex >= categories.length()) break;
                final JSONObject category = categories.optJSONObject(categoryIndex);
                final JSONArray bookmarks = category == null ? null : category.optJSONArray("bookmarks");
                if (bookmarks == null) break;
                final String expectedId = expectedBookmark.optString("id", "");
                int found = -1;
                // Match by id when present, otherwise by the starting book, chapter and verse.
                for (int index = 0; index < bookmarks.length(); index++) {
                    final JSONObject bookmark = bookmarks.optJSONObject(index);
                    if (bookmark == null) continue;
                    // The test is an OR, so either a matching non-empty id or a matching start
                    // position selects the entry. Missing fields default to -1 on the stored side
                    // and -2 on the expected side, so two absent values never compare equal. The
                    // start position is read from startChapter or startVerse, falling back to
                    // startChapterNumber or startVerseNumber.
                    if (!expectedId.isEmpty() && expectedId.equals(bookmark.optString("id", "")) || (
                            bookmark.optInt("bookNumber", -1) == expectedBookmark.optInt("bookNumber", -2)
                                    && bookmark.optInt("startChapter",
                                    bookmark.optInt("startChapterNumber", -1))
                                    == expectedBookmark.optInt("startChapter",
                                    expectedBookmark.optInt("startChapterNumber", -2))
                                    && bookmark.optInt("startVerse",
                                    bookmark.optInt("startVerseNumber", -1))
                                    == expectedBookmark.optInt("startVerse",
                                    expectedBookmark.optInt("startVerseNumber", -2)))) {
                        found = index;
                        break;
                    }
                }
                if (found < 0) break;
                if (remove) {
                    // On removal the stored bookmarkCount is decremented but never below 0. For
                    // example, a count of 0 stays 0.
                    bookmarks.remove(found);
                    payload.put("bookmarkCount",
                            Math.max(0, payload.optInt("bookmarkCount", 0) - 1));
                } else {
                    final JSONObject bookmark = bookmarks.optJSONObject(found);
                    // The same text goes into both comment and description. dateModified records
                    // the edit time in epoch milliseconds.
                    bookmark.put("comment", comment).put("description", comment)
                            .put("dateModified", System.currentTimeMillis());
                }
                services.myBibleProfile().updatePayload(setId, payload);
                return null;
            }
            throw new IOException(AppText.get(R.string.ui_ce_passage_nest_plus_disponible_dans_la_collection_0ce13a5));
        }, ignored -> {
            if (activity.isCurrent(generation)) activity.recreate();
        }, error -> activity.feedback(AppText.get(R.string.ui_le_passage_na_pas_pu_etre_modifie_a1f4e1f)));
    }

    /**
     * Formats a reference such as "Book 3:16", or "Book 3:16–4:2" with an en dash when start and
     * end differ. The end's book is not shown. A null range produces the invalid-reference label.
     */
    private String importedReference(JSONObject bookmark) {
        final VerseRange range = importedRange(bookmark);
        if (range == null) return AppText.get(R.string.ui_reference_invalide_9240727);
        final VerseRef start = range.getStart();
        final VerseRef end = range.getEnd();
        final String book = importedBookNames.get(start.getBookNumber());
        return (book != null ? book : AppText.get(R.string.ui_livre_f3cec49) + start.getBookNumber()) + " "
                + start.getChapter() + ":" + start.getVerse()
                + (start.equals(end) ? "" : "\u2013" + end.getChapter() + ":" + end.getVerse());
    }

    /**
     * Returns the first non-blank value among comment, description, subtitle and note, checked in
     * that order, trimmed. If all are blank it returns an empty string.
     */
    private String importedBookmarkSubtitle(JSONObject bookmark) {
        if (bookmark == null) return "";
        for (String field : new String[]{"comment", "description", "subtitle", "note"}) {
            final String value = bookmark.optString(field, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Returns a bookmark's marked words. Stored selectedText is used first. Otherwise the first
     * active Bible module matching by id, or by abbreviation ignoring case, is used: its chapter
     * is loaded, the bookmarked verse is parsed with the module's metadata, and
     * ImportedWordMarkRenderer extracts the words.
     */
    private String readMarkedWords(JSONObject bookmark) throws IOException {
        final String stored = bookmark.optString("selectedText", "");
        if (!stored.isEmpty()) return stored;
        ModuleDescriptor module = null;
        for (ModuleDescriptor item : services.catalog().list()) {
            if (item.isActive() && item.getType() == ModuleType.BIBLE
                    && (item.getId().equals(bookmark.optString("moduleId"))
                    || item.getAbbreviation().equalsIgnoreCase(bookmark.optString("moduleAbbreviation")))) {
                module = item;
                break;
            }
        }
        // Without a matching active module the source text cannot be read, so the caller receives
        // an IOException.
        if (module == null) throw new IOException(AppText.get(R.string.ui_traduction_source_absente_ef08b30));
        for (Verse verse : services.modules().chapter(module.getId(),
                bookmark.optInt("bookNumber"), bookmark.optInt("chapter"))) {
            if (verse.getRef().getVerse() == bookmark.optInt("verse")) {
                return ImportedWordMarkRenderer.selectedText(VerseTextParser.parse(verse.getRawText(),
                        verse.getRef().getBookNumber(), module.getMetadata()).getVisibleText(), bookmark);
            }
        }
        // An empty string means the chapter loaded but contained no verse with the bookmark's
        // verse number.
        return "";
    }

    /**
     * Shares the text of every range in a theme. It is built from the theme's local bookmarks and
     * then its imported ones, and is sent either inline or as a cached file.
     */
    private void shareTheme(ThemeCard theme) {
        if (sharingTheme) return;
        if (theme.verseCount() == 0) {
            activity.feedback(AppText.get(R.string.ui_ce_theme_ne_contient_aucun_verset_99a2a1a));
            return;
        }
        sharingTheme = true;
        activity.feedback(AppText.get(R.string.ui_preparation_de_tous_les_versets_du_theme_f585f40));
        services.execute(() -> {
            final StringBuilder shared = new StringBuilder(theme.name + "\n\n");
            // The insertion-ordered set is passed to every appendFullThemeRange call. If it is
            // still empty after both loops, nothing could be prepared and the share fails with a
            // message.
            final Set<String> preparedRanges = new LinkedHashSet<>();
            for (VerseAnnotation bookmark : theme.localBookmarks) {
                appendFullThemeRange(shared, bookmark.getRange(), bookmark.getModuleId(), preparedRanges);
            }
            for (JSONObject bookmark : theme.importedBookmarks) {
                // Imported bookmarks are passed with a null module id, whereas local annotations
                // supply their own.
                appendFullThemeRange(shared, importedRange(bookmark), null, preparedRanges);
            }
            if (preparedRanges.isEmpty()) {
                throw new IOException(AppText.get(R.string.ui_aucun_texte_biblique_disponible_dans_ce_theme_4533fd0));
            }
            final String text = shared.toString();
            // Small themes are shared inline; larger ones go through a cached file.
            if (text.getBytes(StandardCharsets.UTF_8).length < 192 * 1024) {
                return new Object[]{text, null};
            }
            // The files live in a subfolder of the app cache directory. If the folder does not
            // exist and cannot be created, the share fails.
            final File directory = new File(activity.getCacheDir(), "shared-themes");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException(AppText.get(R.string.ui_le_fichier_du_theme_ne_peut_pas_etre_cree_4a13a6d));
            }
            // A random UUID in the name keeps repeated shares from overwriting each other's files.
            final File file = new File(directory, "theme-" + UUID.randomUUID() + ".txt");
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            // The result is a pair: slot 0 holds the text or slot 1 holds the file, and exactly
            // one of them is non-null.
            return new Object[]{null, file};
        }, prepared -> {
            // The flag is cleared before the generation check, so a stale result still allows
            // future shares.
            sharingTheme = false;
            if (!activity.isCurrent(generation)) return;
            final Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, theme.name);
            if (prepared[1] == null) intent.putExtra(Intent.EXTRA_TEXT, (String) prepared[0]);
            else {
                // The authority is the package name plus ".fileprovider", and it has to match a
                // FileProvider declared for this app or the lookup fails.
                final Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", (File) prepared[1]);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Setting ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the read
                // grant reach the app picked from the chooser, not only the chooser itself.
                intent.setClipData(ClipData.newRawUri(theme.name, uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                activity.startActivity(Intent.createChooser(intent,
                        AppText.get(R.string.ui_partager_tous_les_versets_du_theme_00d1c25)));
            } catch (ActivityNotFoundException exception) {
                activity.feedback(AppText.get(R.string.ui_aucune_application_de_partage_nest_disponible_970e3b3));
            }
        }, failure -> {
            // The failure text is the generic prefix followed by the error's message, or by a
            // fallback label when the error has no message.
            sharingTheme = false;
            if (activity.isCurrent(generation)) activity.feedback(
                    AppText.get(R.string.ui_le_theme_complet_na_pas_pu_etre_partage_64c7326)
                            + (failure.getMessage() == null ? AppText.get(R.string.ui_texte_indisponible_7330e06) : failure.getMessage()));
        });
    }
}
