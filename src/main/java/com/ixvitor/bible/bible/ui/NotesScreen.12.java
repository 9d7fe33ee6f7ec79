/*
 * Runs the note editor's verse-linking flow, saving and deleting of notes and annotations, and the
 * management of verse themes, here called categories. Every store access goes through
 * services.execute with a task, a result callback and an error callback. Most callbacks first
 * check activity.isCurrent(generation), so results that arrive after the screen has moved on are
 * dropped. Picking a reference chains chooseNoteReference, chooseNoteBook, chooseNoteChapter and
 * chooseNoteVerse: each loads its list, then shows a BibleChoiceSheet whose selection calls the
 * next step. The editorLoading and editorSaving flags block picking or saving while another editor
 * operation is in flight, and manageCategories refreshes categories and importedItems before theme
 * cards are built.
 */
package com.ixvitor.bible.bible.ui;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.RevisionConflictException;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONObject;

public final class NotesScreen {
    /**
     * Host activity; it supplies the generation checks, feedback messages, editor reference state
     * and draft state used throughout.
     */
    private BibleActivity activity;
    /**
     * While true, chooseNoteReference and saveNote return without doing anything.
     */
    private boolean editorLoading;
    private Button editorSaveButton;
    /**
     * Set at the start of saveNote and reset only in its error callback; a successful save clears
     * the editor instead.
     */
    private boolean editorSaving;
    /**
     * Run after a failed save to re-enable the editor controls that saveNote disabled.
     */
    private Runnable enableEditor;
    /**
     * Token compared through activity.isCurrent; callbacks that finish after it stops being
     * current have no effect.
     */
    private long generation;
    private LinearLayout list;
    /**
     * May be null; draftMetadata then records a null theme id.
     */
    private EditText noteThemeField;
    private BibleServices services;
    /**
     * Compared in saveCategory's completion: a theme whose id matches it is reloaded in place
     * rather than having its page opened.
     */
    private String themeDetailId;
    /**
     * Default group offered when creating a new theme; null becomes an empty string.
     */
    private String themeGroupDetail;
    /**
     * The categories and importedItems lists are replaced as a whole by manageCategories rather
     * than changed in place.
     */
    private List<Note> notes = new ArrayList<>();
    private List<BookmarkCategory> categories = new ArrayList<>();
    private List<JSONObject> importedItems = new ArrayList<>();

    /**
     * Subtracts 32 from the activity's content width and clamps the result to at least 1, so
     * callers never get zero or a negative width; e.g. 300 gives 268, and 20 gives 1.
     */
    private int availableContentWidthDp() {
        return Math.max(1, activity.contentWidthDp() - 32);
    }

    private void chooseNoteReference(TextView label, EditText bookField,
                                     EditText chapterField) {
        // Refusing while loading or saving keeps a picker from changing the editor's reference in
        // the middle of a save.
        if (editorLoading || editorSaving || !activity.isCurrent(generation)) return;
        // Only Bible modules that are active are offered as the translation for the linked verse.
        services.execute(() -> {
            ArrayList<ModuleDescriptor> modules = new ArrayList<>();
            for (ModuleDescriptor module : services.catalog().list()) {
                if (module.isActive() && module.getType() == ModuleType.BIBLE)
                    modules.add(module);
            }
            return modules;
        }, modules -> {
            // An empty module list stops the flow with a message instead of opening an empty
            // chooser.
            if (!activity.isCurrent(generation)) return;
            if (modules.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_installez_une_bible_pour_lier_un_verset_a_cette_note_e64c57f));
                return;
            }
            // If the editor's current module is among the active Bibles, the translation choice is
            // skipped and that module is used directly; a single Bible is also used without
            // asking.
            String preferredId = activity.editorModuleId();
            for (ModuleDescriptor module : modules) {
                if (module.getId().equals(preferredId)) {
                    chooseNoteBook(module, label, bookField, chapterField);
                    return;
                }
            }
            if (modules.size() == 1) {
                chooseNoteBook(modules.get(0), label, bookField, chapterField);
                return;
            }
            // Labels are built in the same order as modules, so the selected index maps straight
            // back to a module.
            String[] labels = new String[modules.size()];
            for (int index = 0; index < labels.length; index++)
                labels[index] = modules.get(index).getAbbreviation();
            BibleChoiceSheet.show(activity,
                    AppText.get(R.string.ui_traduction_du_verset_4f90c0b), labels, -1,
                    selected -> chooseNoteBook(modules.get(selected), label, bookField,
                            chapterField));
        }, error -> {
            if (activity.isCurrent(generation))
                activity.feedback(AppText.get(R.string.ui_les_traductions_ne_sont_pas_disponibles_e8507ca));
        });
    }

    private void chooseNoteBook(ModuleDescriptor module, TextView label,
                                EditText bookField, EditText chapterField) {
        // Only books for which isPresent is true are listed; readableBooks and labels share
        // indices, so the selection picks the right Book.
        services.execute(() -> services.modules().books(module.getId()), books -> {
            if (!activity.isCurrent(generation)) return;
            ArrayList<Book> readableBooks = new ArrayList<>();
            for (Book book : books) if (book.isPresent()) readableBooks.add(book);
            if (readableBooks.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_cette_bible_ne_contient_pas_de_livre_lisible_4fb4959));
                return;
            }
            String[] labels = new String[readableBooks.size()];
            for (int index = 0; index < labels.length; index++)
                labels[index] = readableBooks.get(index).getLongName();
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_livre_5c0c4cd),
                    labels, -1,
                    selected -> chooseNoteChapter(module, readableBooks.get(selected),
                            label, bookField, chapterField));
        }, error -> {
            if (activity.isCurrent(generation))
                activity.feedback(AppText.get(R.string.ui_les_livres_ne_sont_pas_disponibles_1a70d5d));
        });
    }

    private void chooseNoteChapter(ModuleDescriptor module, Book book, TextView label,
                                   EditText bookField, EditText chapterField) {
        // Each label is the chapter prefix followed by the chapter number taken from the loaded
        // list, e.g. prefix plus 3; the selected number is passed on as the chapter.
        services.execute(() -> services.modules().chapters(module.getId(), book.getBookNumber()), chapters -> {
            if (!activity.isCurrent(generation)) return;
            if (chapters.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_ce_livre_ne_contient_pas_de_chapitre_daf674f));
                return;
            }
            String[] labels = new String[chapters.size()];
            for (int index = 0; index < labels.length; index++)
                labels[index] = AppText.get(R.string.ui_chapitre_b7d2035) + chapters.get(index);
            BibleChoiceSheet.show(activity, book.getLongName(), labels, -1,
                    selected -> chooseNoteVerse(module, book, chapters.get(selected), label,
                            bookField, chapterField));
        }, error -> {
            if (activity.isCurrent(generation))
                activity.feedback(AppText.get(R.string.ui_les_chapitres_ne_sont_pas_disponibles_cada0be));
        });
    }

    private void chooseNoteVerse(ModuleDescriptor module, Book book, int chapter,
                                 TextView label, EditText bookField, EditText chapterField) {
        // Labels show each verse's number from its reference, and the selected verse's own
        // VerseRef is used, not a rebuilt one.
        services.execute(() -> services.modules().chapter(
                module.getId(), book.getBookNumber(), chapter), verses -> {
            if (!activity.isCurrent(generation)) return;
            if (verses.isEmpty()) {
                activity.feedback(AppText.get(R.string.ui_ce_chapitre_ne_contient_pas_de_verset_8301324));
                return;
            }
            String[] labels = new String[verses.size()];
            for (int index = 0; index < labels.length; index++)
                labels[index] = AppText.get(R.string.ui_verset_2569102) + verses.get(index).getRef().getVerse();
            BibleChoiceSheet.show(activity,
                    book.getLongName() + " " + chapter, labels, -1, selected -> {
                        // Checked again because the sheet's selection can come long after the
                        // verses were loaded.
                        if (!activity.isCurrent(generation)) return;
                        VerseRef verse = verses.get(selected).getRef();
                        // The editor reference becomes a single verse, and the save button text
                        // changes to reflect the linked passage.
                        activity.setEditorReference(module.getId(), verse);
                        editorSaveButton.setText(AppText.get(R.string.ui_enregistrer_et_revenir_au_texte_0361a13));
                        // The existing draft's revision is carried over, or 0 when no draft
                        // exists, so linking a verse does not reset the revision used for the next
                        // save.
                        ReaderState.DraftMetadata current = activity.activeDraftMetadata();
                        // The texts of bookField and chapterField are stored as the draft's
                        // collection name and theme, and the range starts and ends on the chosen
                        // verse.
                        activity.setDraft(activity.activeDraftId(), draftMetadata(
                                activity.editorNoteId(), bookField.getText().toString(),
                                chapterField.getText().toString(), module.getId(),
                                new VerseRange(verse, verse), current == null ? 0 : current.getRevision()));
                        // The label shows the long book name, then chapter:verse, e.g. the name
                        // followed by 3:16, inside the reference format string.
                        label.setText(activity.getString(R.string.bible_note_reference_format,
                                book.getLongName() + " " + chapter + ":" + verse.getVerse()));
                    });
        }, error -> {
            if (activity.isCurrent(generation))
                activity.feedback(AppText.get(R.string.ui_les_versets_ne_sont_pas_disponibles_439d4e5));
        });
    }

    /**
     * Flattens the range into a numbering and start and end book, chapter and verse numbers. A
     * null range or endpoint yields a null numbering and zeros, and the numbering is taken from
     * the start only. The theme id comes from noteThemeField when it exists.
     */
    private ReaderState.DraftMetadata draftMetadata(String editingId, String collectionName, String theme,
                                                    String moduleId, VerseRange range, long revision) {
        VerseRef start = range == null ? null : range.getStart();
        VerseRef end = range == null ? null : range.getEnd();
        return new ReaderState.DraftMetadata(editingId, collectionName, theme, moduleId,
                start == null ? null : start.getNumbering(), start == null ? 0 : start.getBookNumber(),
                start == null ? 0 : start.getChapter(), start == null ? 0 : start.getVerse(),
                end == null ? 0 : end.getBookNumber(), end == null ? 0 : end.getChapter(),
                end == null ? 0 : end.getVerse(), revision).withNoteThemeId(noteThemeField == null ? null : NoteThemePicker.selectedId(noteThemeField));
    }

    /**
     * The note's module and range come from the activity's current editor state, not from the
     * folder and range parameters.
     */
    private void saveNote(String id, String folder, VerseRange range,
                          String draftId, long baseRevision,
                          EditText collectionInput, EditText themeInput,
                          EditText body,
                          Note[] originalHolder,
                          CarnetAppearanceSheet.Appearance[] appearanceHolder) {
        // Besides the flag and generation checks, a theme input that fails
        // NoteThemePicker.validate stops the save before any control is disabled.
        if (editorLoading || editorSaving || !activity.isCurrent(generation)
                || !NoteThemePicker.validate(themeInput)) return;
        editorSaving = true;
        editorSaveButton.setEnabled(false);
        collectionInput.setEnabled(false);themeInput.setEnabled(false);
        body.setEnabled(false);
        ReaderState.DraftMetadata current = activity.activeDraftMetadata();
        // The active draft's revision takes precedence over baseRevision; it is the expected
        // revision passed to saveNoteWithTheme.
        long revision = current == null ? baseRevision : current.getRevision();
        String moduleId = activity.editorModuleId();
        VerseRange targetRange = activity.editorRange();
        // A null id means a new note, which gets a random UUID.
        String targetId = id == null ? UUID.randomUUID().toString() : id;
        String bodyText = body.getText().toString();
        String nameText = collectionInput.getText().toString();
        String themeNameText = themeInput.getText().toString();
        String theme = NoteThemePicker.selectedId(themeInput);
        long expectedRevision = revision;
        // Input texts are read before execute, so the task works on a snapshot of the form.
        services.execute(() -> {
            // The body is written to the draft first, so the text is kept even if saving the note
            // fails.
            services.drafts().save(draftId, bodyText);
            VerseRef start = targetRange == null ? null : targetRange.getStart();
            VerseRef end = targetRange == null ? null : targetRange.getEnd();
            // The holders are one-element arrays read when the task runs, so the values they hold
            // at that moment are used.
            Note original = originalHolder[0];
            CarnetAppearanceSheet.Appearance appearance = appearanceHolder[0];
            // A new note gets an empty folder, the TEXT format and is not a favorite; an existing
            // note keeps its folder, format and favorite flag. The note itself is built with
            // baseRevision, while expectedRevision is what the store checks.
            Note updated = new Note(targetId, original == null ? "" : original.getFolder(), nameText,
                    bodyText,
                    original == null ? Note.ContentFormat.TEXT
                            : original.getContentFormat(),
                    moduleId, start, end,
                    original != null && original.isFavorite(),
                    appearance.style, appearance.color, appearance.icon, baseRevision, 0)
                    .withTheme(theme, themeNameText);
            return services.personal().saveNoteWithTheme(updated, expectedRevision);
        }, saved -> {
            if (!activity.isCurrent(generation)) return;
            // On success the editor is cleared, then a note without a module or reference is shown
            // in the carnet, and otherwise in the text.
            activity.clearEditor();
            if (saved.getModuleId() == null || saved.getRef() == null)
                activity.showSavedNoteInCarnet();
            else activity.showSavedNoteText(saved);
            // The draft is cleared only after the note is stored. The navigation token captured
            // here limits the failure message to the same navigation, and on failure the draft
            // stays.
            long navigation = activity.navigationGeneration();
            services.execute(() -> {
                services.drafts().clear(draftId); return null;
            }, ignored -> {}, error -> {
                if (activity.isCurrent(navigation)) activity.feedback(
                        AppText.get(R.string.ui_la_note_est_enregistree_mais_le_brouillon_reste_conserve_6063537));
            });
        }, error -> {
            if (!activity.isCurrent(generation)) return;
            // Resetting the flag and running enableEditor lets the user retry with the same
            // inputs.
            editorSaving = false;
            enableEditor.run();
            // A revision conflict gets a dialog whose only button keeps the draft. Other errors
            // show their message, or a generic one when the message is null.
            if (error instanceof RevisionConflictException) {
                new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_la_note_a_change_3ea64e2))
                        .setMessage(AppText.get(R.string.ui_une_version_plus_recente_existe_votre_texte_reste_dans_le__e32aadc))
                        .setPositiveButton(AppText.get(R.string.ui_garder_le_brouillon_ef5262a), null).show();
            } else activity.feedback(error.getMessage() == null
                    ? AppText.get(R.string.ui_la_note_na_pas_pu_etre_enregistree_f3fa33f) : error.getMessage());
        });
    }

    /**
     * Asks for confirmation, then deletes the note at its known revision and after it its
     * study-note links. If the link deletion fails, the note is already gone but the error message
     * is still shown. Success reloads the entries with an empty string.
     */
    private void deleteNote(Note note) {
        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_supprimer_cette_note_8ee812e))
                .setMessage(note.getTitle())
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (dialog, which) -> services.execute(() -> {
                    services.personal().deleteNote(note.getId(), note.getRevision());
                    services.myBibleProfile().deleteStudyNoteLinks(note.getId());
                    return null;
                }, ignored -> loadEntries(""), error -> activity.feedback(AppText.get(R.string.ui_la_note_na_pas_pu_etre_supprimee_970b94d))))
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null).show();
    }

    /**
     * Confirms, then deletes the annotation at its known revision and reloads the entries with an
     * empty string on success.
     */
    private void deleteAnnotation(VerseAnnotation annotation) {
        new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_supprimer_cette_annotation_4a33f0a))
                .setPositiveButton(AppText.get(R.string.ui_supprimer_1acfc1c), (dialog, which) -> services.execute(() -> {
                    services.personal().deleteAnnotation(annotation.getId(), annotation.getRevision());
                    return null;
                }, ignored -> loadEntries(""), error -> activity.feedback(AppText.get(R.string.ui_lannotation_na_pas_pu_etre_supprimee_1c11521))))
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null).show();
    }

    /**
     * Loads the categories and the imported items in one task so both fields are updated together.
     * Each sheet label reads name, a middle dot, then the count, e.g. a theme with 4 verses ends
     * in · 4. The sheet's extra action creates a theme through saveCategory(null).
     */
    private void manageCategories() {
        services.execute(() -> new ThemeInventory(
                services.personal().categories(),
                services.myBibleProfile().items(null)), inventory -> {
            categories = inventory.categories;
            importedItems = inventory.importedItems;
            ArrayList<ThemeCard> themes = buildThemeCards();
            String[] themeLabels = new String[themes.size()];
            for (int index = 0; index < themeLabels.length; index++)
                themeLabels[index] = themes.get(index).name
                        + " \u00b7 " + themes.get(index).count();
            BibleChoiceSheet.show(activity,
                    AppText.get(R.string.ui_themes_de_versets_10af49d), themeLabels, -1,
                    AppText.get(R.string.ui_nouveau_theme_9528ddd),
                    AppText.get(R.string.ui_aucun_theme_enregistre_97d83a4),
                    () -> saveCategory(null),
                    index -> showThemeActions(themes.get(index)));
        }, error -> activity.feedback(
                AppText.get(R.string.ui_les_themes_de_versets_ne_sont_pas_disponibles_743f905)));
    }

    /**
     * Item positions decide the action: 0 edits, 1 customizes the matching theme card, and any
     * other deletes. Customizing does nothing if no card has the category's id.
     */
    private void editCategory(BookmarkCategory category) {
        new BibleDialog.Builder(activity).setTitle(ThemeNamePresentation.theme(category.getName()))
                .setItems(new String[]{AppText.get(R.string.ui_modifier_f260e75),
                        AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                        AppText.get(R.string.ui_supprimer_1acfc1c)}, (dialog, which) -> {
                    if (which == 0) {
                        saveCategory(category);
                    } else if (which == 1) {
                        for (ThemeCard card : buildThemeCards())
                            if (card.id.equals(category.getId())) {
                                customizeImportedTheme(card); break;
                            }
                    } else {
                        // Deletion passes the category's revision, and success reopens the theme
                        // list. Any failure shows the same message, whatever the error.
                        services.execute(() -> {
                            services.personal().deleteCategory(category.getId(),
                                    category.getRevision()); return null;
                        }, ignored -> manageCategories(), error ->
                                activity.feedback(AppText.get(R.string.ui_deplacez_dabord_les_passages_de_cette_collection_f65ce3b)));
                    }
        }).show();
    }

    /**
     * Builds the name, group and color form for a theme. The saver runs inside services.execute,
     * and onSaved runs only after a successful save on the current generation.
     */
    private void showThemeEditor(String title, String initialName,
                                 String initialGroup, String initialColor,
                                 ThemeMutation saver, Runnable onSaved) {
        LinearLayout content = BibleUi.column(activity);
        EditText nameInput = new EditText(activity);
        nameInput.setSingleLine(true);
        nameInput.setHint(AppText.get(R.string.ui_ex_priere_esperance_sermons_e0f26e5));
        nameInput.setText(initialName);content.addView(nameInput);
        EditText groupInput = new EditText(activity);
        groupInput.setSingleLine(true);
        groupInput.setHint(AppText.get(R.string.ui_groupe_facultatif_f54bd23));
        groupInput.setText(initialGroup);content.addView(groupInput);
        ThemeColorPicker colorPicker = new ThemeColorPicker(initialColor);
        content.addView(colorPicker.createView());
        androidx.appcompat.app.AlertDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(title).setView(content)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), null)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null).create();
        dialog.show();
        // The positive listener is installed after show(), replacing the dialog's default handler,
        // so an empty name or a failed save leaves the dialog open.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = nameInput.getText().toString().trim();
            String group = groupInput.getText().toString().trim();
            String selectedColor = colorPicker.selectedColor();
            // Names are trimmed first, so a name of only spaces counts as empty.
            if (name.isEmpty()) { nameInput.setError(AppText.get(R.string.ui_donnez_un_nom_a_la_categorie_23bbf49)); return; }
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // The name and group inputs are disabled while saving, and the color picker stays
            // active.
            nameInput.setEnabled(false); groupInput.setEnabled(false);
            services.execute(() -> { saver.save(name, group, selectedColor); return null; },
                    ignored -> { if (!activity.isCurrent(generation)) return; dialog.dismiss(); onSaved.run(); },
                    error -> { if (activity.isCurrent(generation) && dialog.isShowing()) {
                        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        nameInput.setEnabled(true); groupInput.setEnabled(true);
                        nameInput.setError(AppText.get(R.string.ui_le_theme_na_pas_pu_etre_enregistre_cbb8188));
                    } });
        });
    }

    /**
     * A new theme gets a random UUID, an empty name, the detail page's group and the color at
     * index categories.size(); e.g. with 3 themes it takes colorForIndex(3). New themes use TINTED
     * and LEAF with revision 0, while existing ones keep their style, icon and revision, which is
     * also the expected revision.
     */
    private void saveCategory(BookmarkCategory existing) {
        String id = existing == null ? UUID.randomUUID().toString() : existing.getId();
        String title = AppText.get(existing == null ? R.string.ui_nouveau_theme_9528ddd
                : R.string.ui_personnaliser_le_theme_856672f);
        String initialName = existing == null ? "" : existing.getName();
        String initialGroup = existing != null ? existing.getGroupName()
                : (themeGroupDetail == null ? "" : themeGroupDetail);
        String color = existing == null
                ? VerseCollectionPicker.colorForIndex(categories.size())
                : existing.getColor();
        showThemeEditor(title, initialName, initialGroup, color,
                (name, group, selectedColor) -> services.personal().saveCategory(
                new BookmarkCategory(id, name, selectedColor, group,
                        existing == null ? "TINTED" : existing.getCardStyle(),
                        existing == null ? "LEAF" : existing.getCardIcon(),
                        existing == null ? 0 : existing.getRevision()),
                existing == null ? 0 : existing.getRevision()),
                () -> { if (id.equals(themeDetailId)) loadEntries(""); else openThemePage(id); });
    }

    private void showThemeActions(ThemeCard theme) {
        // Imported themes are renamed or deleted through their source set's id ("" when it has
        // none), their category index and their source category, not through BookmarkCategory.
        if (theme.imported()) {
            new BibleDialog.Builder(activity)
                    .setTitle(theme.name)
                    .setItems(new String[]{
                            AppText.get(R.string.ui_partager_tous_les_versets_64e207a),
                            AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                            AppText.get(R.string.ui_modifier_le_theme_c90025b),
                            AppText.get(R.string.ui_supprimer_le_theme_d3a5c33)}, (dialog, which) -> {
                        if (which == 0) shareTheme(theme);
                        else if (which == 1) customizeImportedTheme(theme);
                        else if (which == 2)
                            promptImportedCategoryRename(theme.sourceSet.optString("id", ""),
                                    theme.categoryIndex, theme.sourceCategory);
                        else confirmDeleteImportedCategory(theme.sourceSet.optString("id", ""),
                                theme.categoryIndex, theme.sourceCategory);
                    })
                    .show();
            return;
        }
        // The uncategorized pseudo-theme has no actions, only an explanatory message.
        if ("__uncategorized__".equals(theme.id)) {
            activity.feedback(AppText.get(R.string.ui_les_versets_sans_theme_peuvent_etre_deplaces_depuis_leurs__9a6a832));
            return;
        }
        // Only a stored category with the same id gets the action menu; if none matches, nothing
        // happens.
        for (BookmarkCategory category : categories)
            if (category.getId().equals(theme.id)) {
                new BibleDialog.Builder(activity)
                        .setTitle(theme.name)
                        .setItems(new String[]{
                                AppText.get(R.string.ui_partager_tous_les_versets_64e207a),
                                AppText.get(R.string.ui_personnaliser_lapparence_8c8af94),
                                AppText.get(R.string.ui_modifier_le_theme_c90025b),
                                AppText.get(R.string.ui_supprimer_le_theme_d3a5c33)}, (dialog, which) -> {
                            if (which == 0) shareTheme(theme);
                            else if (which == 1) customizeImportedTheme(theme);
                            else if (which == 2) saveCategory(category);
                            else services.execute(() -> {
                                services.personal().deleteCategory(category.getId(), category.getRevision());
                                return null;
                            }, ignored -> {
                                // After deletion the THEMES section of the carnet is opened, and
                                // only if the generation is still current.
                                if (activity.isCurrent(generation))
                                    activity.openCarnetSection("THEMES");
                            }, error -> activity.feedback(AppText.get(R.string.ui_deplacez_dabord_les_passages_de_cette_collection_f65ce3b)));
                        })
                        .show();
                return;
            }
    }

    private View centeredContent(View child, int width) {
        return child;
    }

    private View centeredFillContent(View child, int width) {
        return child;
    }

    /**
     * Only null is replaced; an empty string is returned as it is.
     */
    private static String safe(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Pairs a verse range and its module id with the TextView that displays that passage.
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
     * The save step of showThemeEditor; anything it throws goes to the editor's error callback,
     * which re-enables the inputs.
     */
    private interface ThemeMutation {
        void save(String displayName, String groupName, String color) throws Exception;
    }

    /**
     * Lets a single task return both the stored categories and the imported items, so
     * manageCategories can assign them together.
     */
    private static final class ThemeInventory {
        final List<BookmarkCategory> categories;
        final List<JSONObject> importedItems;

        ThemeInventory(List<BookmarkCategory> categories,
                       List<JSONObject> importedItems) {
            this.categories = categories;
            this.importedItems = importedItems;
        }
    }
}
