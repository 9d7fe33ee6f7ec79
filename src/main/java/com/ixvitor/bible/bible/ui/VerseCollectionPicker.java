/*
 * Lets the user choose or create a theme for verses, drawing on two sources: the user's own
 * bookmark categories and the categories inside imported MyBible bookmark sets. show() loads both
 * lists through services.execute, flattens them into one label array with a "no theme" entry
 * first, and maps the tapped index back to a category id, an imported stable id or null.
 * showForAddition chains that choice into a note prompt, and promptCreate saves a new category and
 * reports its id. The note helpers merge text into existing notes without repeating an identical
 * addition.
 */
package com.ixvitor.bible.bible.ui;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VerseCollectionPicker {
    /**
     * New categories take their colour from this rotation, indexed by how many categories already
     * exist.
     */
    private static final String[] COLORS = {
            "#E4DDFF", "#CCF3F2", "#FFDFD2", "#FFF1BD", "#DDE7FF", "#D8F0DC"
    };

    private VerseCollectionPicker() {}

    /**
     * floorMod keeps the index inside the array for any int: index 7 gives entry 1, and -1 gives
     * the last entry.
     */
    static String colorForIndex(int index) {
        return COLORS[Math.floorMod(index, COLORS.length)];
    }

    /**
     * Returns a copy, so callers cannot change the rotation used by colorForIndex.
     */
    static String[] colorValues() {
        return COLORS.clone();
    }

    /**
     * Runs the theme picker first, then asks for an optional note; done receives the chosen id
     * (null for "no theme") and the trimmed note, which may be empty. Cancelling the note dialog
     * calls nothing.
     */
    static void showForAddition(BibleActivity activity, BibleServices services,
            String reference, BiConsumer<String, String> done) {
        show(activity, services, null, categoryId -> {
            EditText note = new EditText(activity);
            note.setHint(AppText.get(
                    R.string.ui_petite_note_facultative_ffe0eb0));
            note.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            note.setMinLines(2);
            note.setMaxLines(5);
            note.setGravity(Gravity.TOP | Gravity.START);
            new BibleDialog.Builder(activity)
                    .setTitle(AppText.get(R.string.ui_ajouter_au_theme_e44aeb1))
                    .setMessage(reference)
                    .setView(note)
                    .setPositiveButton(AppText.get(R.string.ui_ajouter_87c57ed),
                            (dialog, which) -> done.accept(categoryId,
                                    note.getText().toString().trim()))
                    .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                    .show();
        });
    }

    /**
     * Null inputs count as empty and both sides are trimmed. Examples: ("a", "a") gives "a"; ("",
     * " b ") gives "b"; ("a", "b") gives "a\nb". Only an addition equal to the whole existing text
     * is dropped, not one that matches a single line.
     */
    static String appendNote(String existing, String addition) {
        String base = existing == null ? "" : existing.trim();
        String added = addition == null ? "" : addition.trim();
        if (added.isEmpty() || added.equals(base)) return base;
        if (base.isEmpty()) return added;
        return base + "\n" + added;
    }

    /**
     * Blank additions leave the payload untouched. Otherwise the merged text is written to both
     * comment and description, and dateModified is set to the current time in milliseconds.
     */
    static void appendImportedNote(JSONObject payload, String addition) throws JSONException {
        if (addition == null || addition.trim().isEmpty()) return;
        String existing = "";
        // Takes the first non-empty value in this key order; if all are empty the merge starts
        // from an empty string.
        for (String key : new String[]{"comment", "description", "subtitle", "note"}) {
            existing = payload.optString(key, "").trim();
            if (!existing.isEmpty()) break;
        }
        String merged = appendNote(existing, addition);
        payload.put("comment", merged).put("description", merged)
                .put("dateModified", System.currentTimeMillis());
    }

    static void show(BibleActivity activity, BibleServices services, String currentId,
            Consumer<String> selected) {
        // Returns silently on missing arguments or an activity that is closing, so no picker and
        // no feedback appear.
        if (activity == null || services == null || selected == null
                || activity.isFinishing() || activity.isDestroyed()) return;
        // The first callback gathers categories and only those imported sets that
        // ThemeCatalogPolicy.visibleCollection accepts against the installed catalog; the second
        // builds the sheet, and the third reports a load failure.
        services.execute(() -> {
            List<BookmarkCategory> categories =
                    services.personal().categories();
            List<JSONObject> collections = new ArrayList<>();
            List<ModuleDescriptor> installedThemes = services.catalog().list();
            for (JSONObject item : services.myBibleProfile()
                    .items("BOOKMARK_SET")) {
                if (ThemeCatalogPolicy.visibleCollection(
                        item.optJSONObject("payload"), installedThemes))
                    collections.add(item);
            }
            return new Choices(categories, collections);
        }, data -> {
            // Checked again because the loaded data arrives after the activity may have started
            // finishing.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            List<BookmarkCategory> categories = data.categories;
            ArrayList<ImportedChoice> imported =
                    importedChoices(data.sets);
            // Label layout: index 0 is "no theme", 1..n are the user categories, and n+1 onward
            // are the imported choices.
            String[] labels = new String[categories.size()
                    + imported.size() + 1];
            labels[0] = AppText.get(R.string.ui_sans_theme_09272a1);
            // A null currentId preselects "no theme"; a non-null id that matches nothing leaves
            // -1, so no row is checked.
            int checked = currentId == null ? 0 : -1;
            for (int i = 0; i < categories.size(); i++) {
                BookmarkCategory category = categories.get(i);
                labels[i + 1] = ThemeNamePresentation.theme(category.getName());
                if (category.getId().equals(currentId)) checked = i + 1;
            }
            for (int i = 0; i < imported.size(); i++) {
                ImportedChoice choice = imported.get(i);
                labels[categories.size() + 1 + i] = choice.label;
                if (choice.id.equals(currentId))
                    checked = categories.size() + 1 + i;
            }
            BibleChoiceSheet.show(activity,
                    AppText.get(R.string.ui_theme_du_verset_ff3d79f), labels, checked,
                    AppText.get(R.string.ui_creer_un_theme_d63ab9d),
                    AppText.get(R.string.ui_aucun_theme_cree_pour_linstant_162b76d),
                    () -> promptCreate(activity, services, categories.size(), selected),
                    which -> selected.accept(
                            which == 0 ? null
                                    : which <= categories.size()
                                    ? categories.get(which - 1).getId()
                                    : imported.get(which - categories.size() - 1).id));
        }, e -> {
            if (!activity.isFinishing() && !activity.isDestroyed())
                activity.feedback(AppText.get(
                        R.string.ui_les_collections_de_versets_ne_sont_pas_disponibles_b7d7c52));
        });
    }

    /**
     * Carries both loaded lists from the work callback to the result callback.
     */
    private static final class Choices {
        final List<BookmarkCategory> categories;
        final List<JSONObject> sets;
        Choices(List<BookmarkCategory> categories, List<JSONObject> sets) {
            this.categories = categories;
            this.sets = sets;
        }
    }

    /**
     * One selectable category from an imported set: id is the stable id used for selection, setId
     * is the set event's id, categoryKey and categoryIndex locate the category inside that set,
     * and label reads "collection · theme".
     */
    static final class ImportedChoice {
        final String id;
        final String setId;
        final String categoryKey;
        final int categoryIndex;
        final String label;

        ImportedChoice(String id, String setId, String categoryKey,
                int categoryIndex, String label) {
            this.id = id;
            this.setId = setId;
            this.categoryKey = categoryKey;
            this.categoryIndex = categoryIndex;
            this.label = label;
        }
    }

    /**
     * Skips events with no payload or no categories array, and categories that are not objects or
     * lack a bookmarks array. index is the position in the original array, skipped entries
     * included, so the ids and keys built from it follow the stored order.
     */
    private static ArrayList<ImportedChoice> importedChoices(List<JSONObject> sets) {
        ArrayList<ImportedChoice> result = new ArrayList<>();
        for (JSONObject event : sets) {
            JSONObject payload = event.optJSONObject("payload");
            JSONArray categories = payload == null ? null
                    : payload.optJSONArray("categories");
            if (categories == null) continue;
            String setId = event.optString("id", "");
            String collectionName = ThemeNamePresentation.collection(
                    payload.optString("name", "MyBible"));
            for (int index = 0; index < categories.length(); index++) {
                JSONObject category = categories.optJSONObject(index);
                if (category == null || category.optJSONArray("bookmarks") == null)
                    continue;
                String stableId = MyBibleThemeIds.of(setId, category, index);
                String label = collectionName + " \u00b7 "
                        + ThemeNamePresentation.theme(category.optString("name",
                        AppText.get(R.string.ui_sans_theme_09272a1)));
                result.add(new ImportedChoice(stableId, setId,
                        MyBibleThemeIds.categoryKey(category, index), index, label));
            }
        }
        return result;
    }

    /**
     * Null is never imported; otherwise only the prefix is checked.
     */
    static boolean isImportedChoice(String id) {
        return id != null && id.startsWith("MYBIBLE:");
    }

    /**
     * Asks for a name, saves a new category through services, and hands its saved id to selected;
     * failures show feedback, and both results are ignored once the activity is closing.
     */
    private static void promptCreate(BibleActivity activity, BibleServices services,
            int index, Consumer<String> selected) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(AppText.get(
                R.string.ui_ex_priere_esperance_sermons_e0f26e5));
        new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_nouveau_theme_9528ddd))
                .setMessage(AppText.get(R.string.ui_donnez_un_theme_a_ces_versets_399224c))
                .setView(input)
                .setPositiveButton(AppText.get(R.string.ui_creer_1a68617), (dialog, which) -> {
                    String name = ThemeNamePresentation.theme(input.getText() == null ? ""
                            : input.getText().toString().trim());
                    // Each new category gets a random UUID id, the rotation colour for index, and
                    // 0L in its last field.
                    BookmarkCategory category = new BookmarkCategory(UUID.randomUUID().toString(),
                            name, colorForIndex(index), 0L);
                    // The id passed on comes from the category that saveCategory returns.
                    services.execute(() -> services.personal().saveCategory(category, 0L),
                            saved -> {
                                if (!activity.isFinishing() && !activity.isDestroyed())
                                    selected.accept(saved.getId());
                            }, e -> {
                                if (!activity.isFinishing() && !activity.isDestroyed())
                                    activity.feedback(AppText.get(
                                            R.string.ui_la_collection_na_pas_pu_etre_creee_a5443d5));
                            });
                })
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                .show();
    }
}
