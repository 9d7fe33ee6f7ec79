/*
 * Builds a dialog that creates or edits a personal cross-reference from a fixed source verse range
 * to a target range. First it finds a Bible module with the source's numbering, preferring the
 * study module, and loads that module's books. Then it shows a form with buttons for the relation
 * type, the target start and an optional target end, plus a note field. The target verses are
 * picked through a chain of sheets: book, then chapter, then verse. On save, both ranges are
 * checked against their modules before the reference is written. A revision conflict offers to
 * reload the latest stored version into a fresh form.
 */
package com.ixvitor.bible.bible.ui;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.repository.RevisionConflictException;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/** Dialog for creating or editing a personal cross-reference from a source range to a target range. */
public final class PersonalCrossReferenceEditor {
    private PersonalCrossReferenceEditor() {}

    /**
     * Uses the activity's current study module as the source module; a null activity passes null
     * here, and the other overload then returns at once.
     */
    public static void show(BibleActivity activity, BibleServices services, VerseRange source,
                            @Nullable PersonalCrossReference existing, @Nullable Runnable onChanged) {
        show(activity, services, activity == null ? null : activity.studyModuleId(), source,
                existing, onChanged);
    }
    /**
     * Callers that know which module the source passage came from pass it as sourceModuleId; null
     * means the module chosen for the target is also used to check the source.
     */
    public static void show(BibleActivity activity, BibleServices services, @Nullable String sourceModuleId,
                            VerseRange source, @Nullable PersonalCrossReference existing, @Nullable Runnable onChanged) {
        if (activity == null || services == null || source == null) return;
        // Every later async step compares this snapshot with the activity's current generation, so
        // results that arrive after the user has navigated elsewhere are dropped.
        long generation = activity.navigationGeneration();
        // Target verses can only be picked from a module with the source's numbering, so an
        // existing reference whose target uses another numbering cannot be edited from this
        // passage.
        if (existing != null && existing.getTarget().getStart().getNumbering() != source.getStart().getNumbering()) {
            activity.feedback(AppText.get(R.string.ui_changez_de_bible_pour_modifier_une_reference_creee_avec_un_77de571));
            return;
        }
        // The study module id is read here, before the work is handed to executeIfCurrent, so the
        // loader works from the value that was current when the dialog was requested.
        String studyModuleIdSnapshot = activity.studyModuleId();
        // The three lambdas are, in order, the loader, the result handler and the error handler;
        // an IOException from findContext ends up in the error handler.
        services.executeIfCurrent(() -> activity.isCurrent(generation), () -> {
                    EditorContext context = findContext(services, studyModuleIdSnapshot, source.getStart().getNumbering());
                    if (context != null) {
                        // When no source module was given, the source range is later verified
                        // against the same module chosen for the target.
                        context.sourceModuleId = sourceModuleId == null ? context.moduleId : sourceModuleId;
                        context.generation = generation;
                    }
                    return context;
                }, context -> {
                    if (context == null) {
                        activity.feedback(AppText.get(R.string.ui_installez_une_bible_utilisant_la_numerotation_de_ce_passag_f8fac37));
                        return;
                    }
                    // An empty book list can come from a null result in findContext; the form
                    // would have no books to pick from, so it is never shown.
                    if (context.books.isEmpty()) {
                        activity.feedback(AppText.get(R.string.ui_aucun_livre_de_cette_bible_nest_disponible_pour_choisir_la_86b15e8));
                        return;
                    }
                    showForm(activity, services, context, source, existing, onChanged);
                }, error -> activity.feedback(AppText.get(R.string.ui_les_livres_disponibles_nont_pas_pu_etre_charges_3a7cf33)));
    }

    /**
     * Returns the study module when it is an active Bible with the given numbering; otherwise it
     * returns the first such module in catalog order, or null when none exists. Example: catalog
     * [A, B(study)] with matching numbering picks A first, then replaces it with B and stops.
     */
    @Nullable private static EditorContext findContext(BibleServices services, @Nullable String studyModuleId,
                                                       Numbering source) throws IOException {
        ModuleDescriptor chosen = null;
        for (ModuleDescriptor module : services.catalog().list()) {
            if (!module.isActive() || module.getType() != ModuleType.BIBLE ||
                    SqliteColumns.numbering(module) != source) continue;
            // Checking for the study module before the first-match fallback lets a later study
            // module override an earlier match.
            if (module.getId().equals(studyModuleId)) {
                chosen = module;
                break;
            }
            if (chosen == null) chosen = module;
        }
        if (chosen == null) return null;
        List<Book> books = services.modules().books(chosen.getId());
        // The context records the source's numbering, so every VerseRef built by the pickers
        // shares the source's numbering.
        return new EditorContext(chosen.getId(), source,
                books == null ? Collections.emptyList() : books);
    }

    /**
     * Builds and shows the form, and is called again with the reloaded reference after a revision
     * conflict. All mutable form state lives in one-element arrays so the click lambdas can update
     * it.
     */
    private static void showForm(BibleActivity activity, BibleServices services, EditorContext context,
                                 VerseRange source, @Nullable PersonalCrossReference existing,
                                 @Nullable Runnable onChanged) {
        // This check matters when showForm is re-entered from the reload path: a cancelled dialog
        // or a stale navigation generation stops a new form from appearing.
        if (!context.active || !activity.isCurrent(context.generation)) return;
        LinearLayout root = BibleUi.column(activity);
        // Making the root focusable and focused keeps the note field from taking focus, and the
        // keyboard, when the dialog opens.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setPadding(BibleUi.dp(activity, 18), BibleUi.dp(activity, 4),
                BibleUi.dp(activity, 18), BibleUi.dp(activity, 8));
        TextView sourceText = BibleUi.text(activity, AppText.get(R.string.ui_source_c0e86fe) + rangeLabel(source, context.books),
                14, 0xFF70758D);
        sourceText.setPadding(0, 0, 0, BibleUi.dp(activity, 8));
        root.addView(sourceText);

        PersonalCrossReference.RelationType[] relationTypes = PersonalCrossReference.RelationType.values();
        // New references default to OTHER; the one-element array lets the choice-sheet callback
        // replace the value.
        PersonalCrossReference.RelationType[] relation = new PersonalCrossReference.RelationType[]{
                existing == null ? PersonalCrossReference.RelationType.OTHER : existing.getRelationType()};
        TextView relationButton = BibleUi.quietButton(activity, relationLabel(relation[0]), () -> {});
        relationButton.setContentDescription(AppText.get(R.string.ui_type_de_relation_entre_les_passages_2b52aef));
        root.addView(relationButton, new LinearLayout.LayoutParams(-1, -2));
        relationButton.setOnClickListener(v -> {
            String[] labels = new String[relationTypes.length];
            // If the current relation is somehow not among values(), the sheet falls back to
            // checking the first entry.
            int checked = 0;
            for (int i = 0; i < labels.length; i++) {
                labels[i] = relationLabel(relationTypes[i]);
                if (relationTypes[i] == relation[0]) checked = i;
            }
            BibleChoiceSheet.show(activity, AppText.get(R.string.ui_type_de_lien_67afcf4), labels, checked, relationIndex -> {
                relation[0] = relationTypes[relationIndex];
                relationButton.setText(relationLabel(relation[0]));
            });
        });

        // target holds the range start and targetEnd the optional end; a null end means a
        // single-verse target, so an existing single-verse range leaves targetEnd null.
        VerseRef[] target = new VerseRef[]{existing == null ? null : existing.getTarget().getStart()};
        VerseRef[] targetEnd = new VerseRef[]{existing != null &&
                !existing.getTarget().getStart().equals(existing.getTarget().getEnd())
                ? existing.getTarget().getEnd() : null};

        TextView targetButton = BibleUi.quietButton(activity, AppText.get(R.string.ui_choisir_la_reference_cible_c93ab62), () -> {});
        LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams(-1, -2);
        targetParams.topMargin = BibleUi.dp(activity, 12);
        root.addView(targetButton, targetParams);

        LinearLayout endRow = BibleUi.row(activity);
        endRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView endButton = BibleUi.quietButton(activity, AppText.get(R.string.ui_ajouter_une_fin_de_plage_facultatif_0a5fc12), () -> {});
        endRow.addView(endButton, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout clearEndButton = BibleUi.iconButton(activity, "close", AppText.get(R.string.ui_retirer_la_fin_de_la_plage_616df8a), () -> {});
        LinearLayout.LayoutParams clearEndParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48));
        clearEndParams.leftMargin = BibleUi.dp(activity, 12);
        endRow.addView(clearEndButton, clearEndParams);
        LinearLayout.LayoutParams endRowParams = new LinearLayout.LayoutParams(-1, -2);
        endRowParams.topMargin = BibleUi.dp(activity, 12);
        root.addView(endRow, endRowParams);
        // Gives the three text buttons the same 48dp minimum height and padding so they have
        // matching touch targets.
        for (View child : new View[]{relationButton, targetButton, endButton}) {
            TextView button = (TextView) child;
            button.setMinHeight(BibleUi.dp(activity, 48));
            button.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 12),
                    BibleUi.dp(activity, 14), BibleUi.dp(activity, 12));
        }

        EditText note = new EditText(activity);
        note.setHint(AppText.get(R.string.ui_note_facultatif_b79356d));
        note.setTextSize(14);
        note.setMinLines(2);
        note.setMaxLines(4);
        note.setGravity(Gravity.TOP | Gravity.START);
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 12), BibleUi.dp(activity, 14), BibleUi.dp(activity, 12));
        note.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 18));
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteParams.topMargin = BibleUi.dp(activity, 16);
        root.addView(note, noteParams);
        // A null note on the existing reference leaves the hint visible.
        if (existing != null && existing.getNote() != null) note.setText(existing.getNote());

        AlertDialog dialog = new BibleDialog.Builder(activity)
                .setTitle(AppText.get(R.string.ui_reference_croisee_9ee1981)).setInlineButtons(true).setView(root)
                .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), (d, w) -> context.active = false)
                .setPositiveButton(AppText.get(R.string.ui_enregistrer_f7c8bcd), null)
                .create();
        // Clearing active on cancel or Cancel makes every pending executeIfCurrent condition and
        // result check drop its work for this form.
        dialog.setOnCancelListener(d -> context.active = false);
        // Redraws every label from the current state. The Save button is only enabled once a
        // target start exists.
        Runnable refreshEditor = () -> {
            targetButton.setText(target[0] == null ? AppText.get(R.string.ui_choisir_la_reference_cible_c93ab62) :
                    AppText.get(R.string.ui_cible_e7cccc0) + referenceLabel(target[0], context.books));
            endButton.setText(targetEnd[0] == null ? AppText.get(R.string.ui_ajouter_une_fin_de_plage_facultatif_0a5fc12) :
                    AppText.get(R.string.ui_jusqua_ca75b14) + referenceLabel(targetEnd[0], context.books));
            clearEndButton.setVisibility(targetEnd[0] == null ? View.GONE : View.VISIBLE);
            endButton.setEnabled(target[0] != null);
            // Before the dialog is shown, getButton returns null, so the first run skips the Save
            // button; the run after dialog.show() sets its state.
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(target[0] != null);
            }
        };
        refreshEditor.run();
        targetButton.setOnClickListener(v -> choosePoint(activity, services, context, target[0], value -> {
            target[0] = value;
            // A new start that breaks the range clears the end. Example: end John 3:18 with a new
            // start of John 4:1 is invalid, so the end is dropped.
            if (targetEnd[0] != null && !validRange(value, targetEnd[0])) targetEnd[0] = null;
            refreshEditor.run();
        }));
        endButton.setOnClickListener(v -> {
            if (target[0] == null) {
                activity.feedback(AppText.get(R.string.ui_choisissez_dabord_la_reference_cible_c370eca));
                return;
            }
            // The picker opens at the current end, or at the start when no end exists yet, so the
            // same book is preselected.
            choosePoint(activity, services, context, targetEnd[0] == null ? target[0] : targetEnd[0], value -> {
                if (!validRange(target[0], value)) {
                    activity.feedback(AppText.get(R.string.ui_la_fin_doit_rester_apres_le_debut_dans_le_meme_livre_et_la_b83cf5d));
                    return;
                }
                // Picking the start verse again as the end stores null, which keeps the target a
                // single verse.
                targetEnd[0] = value.equals(target[0]) ? null : value;
                refreshEditor.run();
            });
        });
        clearEndButton.setOnClickListener(v -> {
            targetEnd[0] = null;
            refreshEditor.run();
        });

        // The click handler is attached in onShow because getButton only returns the real button
        // after the dialog has been shown.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (target[0] == null) {
                activity.feedback(AppText.get(R.string.ui_choisissez_une_reference_cible_avant_denregistrer_a451ae9));
                return;
            }
            final VerseRange targetRange;
            try {
                // VerseRange may still reject the pair with IllegalArgumentException, which is
                // reported instead of crashing the click handler.
                targetRange = new VerseRange(target[0], targetEnd[0] == null ? target[0] : targetEnd[0]);
            } catch (IllegalArgumentException invalid) {
                activity.feedback(AppText.get(R.string.ui_la_plage_cible_doit_rester_ordonnee_dans_un_seul_livre_3406500));
                return;
            }
            // A new reference gets a random UUID and expected revision 0; an edit keeps its id and
            // sends its stored revision so the save can detect conflicting changes.
            String id = existing == null ? UUID.randomUUID().toString() : existing.getId();
            long expectedRevision = existing == null ? 0 : existing.getRevision();
            String noteText = note.getText() == null ? "" : note.getText().toString().trim();
            PersonalCrossReference reference = new PersonalCrossReference(id, source, targetRange,
                    noteText.isEmpty() ? null : noteText, relation[0], expectedRevision,
                    existing == null ? 0 : existing.getUpdatedAt());
            // Disabling Save blocks a second save while this one is running; the error handler
            // turns it back on.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            services.executeIfCurrent(() -> context.active && activity.isCurrent(context.generation),
                    () -> {
                        // Both ranges are checked against their modules before anything is
                        // written; a missing chapter or verse throws IOException, which shows the
                        // generic save-failure message.
                        verifyRange(services, context.sourceModuleId, source);
                        verifyRange(services, context.moduleId, targetRange);
                        return services.personal().savePersonalCrossReference(reference, expectedRevision);
                    }, saved -> {
                // onChanged runs before the dismiss so callers can refresh while the dialog still
                // exists; both are skipped once the activity is finishing.
                if (!activity.isFinishing() && onChanged != null) onChanged.run();
                if (!activity.isFinishing()) dialog.dismiss();
            }, error -> {
                if (activity.isFinishing()) return;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                Throwable conflict = error;
                // Walks the cause chain because the conflict may arrive wrapped in another
                // exception; a chain without one leaves conflict null.
                while (conflict != null && !(conflict instanceof RevisionConflictException)) {
                    conflict = conflict.getCause();
                }
                if (conflict instanceof RevisionConflictException) {
                    new BibleDialog.Builder(activity)
                            .setTitle(AppText.get(R.string.ui_reference_modifiee_ailleurs_5215b24))
                            .setMessage(AppText.get(R.string.ui_recharger_la_derniere_version_remplacera_les_changements_s_3801494))
                            .setNegativeButton(AppText.get(R.string.ui_continuer_la_saisie_c2b2fe3), null)
                            .setPositiveButton(AppText.get(R.string.ui_recharger_b10ee51), (reloadDialog, reloadWhich) -> {
                                // A reference that was never saved has no stored version to
                                // reload, so the user is told to close the form instead.
                                if (existing == null) {
                                    activity.feedback(AppText.get(R.string.ui_cette_reference_a_change_ailleurs_fermez_le_formulaire_pui_27493e7));
                                    return;
                                }
                                services.executeIfCurrent(() -> context.active && activity.isCurrent(context.generation),
                                        () -> {
                                            // Looks up the latest stored copy by id with a linear
                                            // scan of all personal cross-references; no match
                                            // returns null.
                                            for (PersonalCrossReference item : services.personal().personalCrossReferences()) {
                                                if (existing.getId().equals(item.getId())) return item;
                                            }
                                            return null;
                                        }, latest -> {
                                            // A missing id means the reference was deleted
                                            // elsewhere, so the form closes and callers are still
                                            // told about the change.
                                            if (latest == null) {
                                                dialog.dismiss();
                                                if (onChanged != null) onChanged.run();
                                                activity.feedback(AppText.get(R.string.ui_cette_reference_a_ete_supprimee_ailleurs_267de8b));
                                                return;
                                            }
                                            // dismiss does not fire the cancel listener, so
                                            // context.active stays true and the new showForm call
                                            // passes its guard.
                                            dialog.dismiss();
                                            showForm(activity, services, context, source, latest, onChanged);
                                        }, loadError -> activity.feedback(AppText.get(R.string.ui_la_derniere_version_na_pas_pu_etre_rechargee_46b0846)));
                            })
                            .show();
                } else {
                    activity.feedback(AppText.get(R.string.ui_la_reference_na_pas_pu_etre_enregistree_dans_ce_module_527150a));
                }
            });
        }));
        dialog.show();
        refreshEditor.run();
    }

    /**
     * Shows the book sheet, then routes to chapters or verses. The finished VerseRef goes to
     * result. A null current passes book 0, which preselects no book.
     */
    private static void choosePoint(BibleActivity activity, BibleServices services, EditorContext context,
                                    @Nullable VerseRef current, Consumer<VerseRef> result) {
        int currentBook = current == null ? 0 : current.getBookNumber();
        BiblePassagePickerSheet.showBooks(activity, context.books, currentBook,
                new BiblePassagePickerSheet.Listener() {
                    @Override public void onBookSelected(Book book) {
                        showChapters(activity, services, context, book, current, result);
                    }
                    // The book sheet's chapter events carry no book, so they are ignored; chapter
                    // choices come through onReferenceSelected.
                    @Override public void onChapterSelected(int chapter) { }
                    @Override public void onReferenceSelected(Book book, int chapter, int verse) {
                        // A positive verse is a complete reference; a verse of 0 or less means
                        // only book and chapter were chosen, so the verse list is shown next.
                        if (verse > 0) {
                            result.accept(new VerseRef(context.numbering, book.getBookNumber(), chapter, verse));
                        } else {
                            showVerses(activity, services, context, book, chapter, current, result);
                        }
                    }
                });
    }

    /**
     * Loads the chapter numbers for the book from the context's module. The current chapter is
     * highlighted only when current is in this same book, otherwise -1 is passed. The last
     * argument returns to the book sheet.
     */
    private static void showChapters(BibleActivity activity, BibleServices services, EditorContext context,
                                     Book book, @Nullable VerseRef current, Consumer<VerseRef> result) {
        services.executeIfCurrent(() -> context.active && activity.isCurrent(context.generation), () ->
                services.modules().chapters(context.moduleId, book.getBookNumber()), chapters -> {
                    // Checked again after loading, because the dialog may have been cancelled
                    // while the chapters were fetched.
                    if (!context.active || !activity.isCurrent(context.generation)) return;
                    if (chapters == null || chapters.isEmpty()) {
                        activity.feedback(AppText.get(R.string.ui_ce_livre_ne_contient_aucun_chapitre_disponible_6a8a258));
                        return;
                    }
                    BiblePassagePickerSheet.showChapters(activity, book.getLongName(), context.books, chapters, book.getBookNumber(),
                            current != null && current.getBookNumber() == book.getBookNumber() ? current.getChapter() : -1,
                            new BiblePassagePickerSheet.Listener() {
                                @Override public void onBookSelected(Book selected) {
                                    // The chapter sheet can switch books; this reloads chapters
                                    // for the newly selected book while keeping the original
                                    // current point.
                                    showChapters(activity, services, context, selected, current, result);
                                }
                                @Override public void onChapterSelected(int chapter) {
                                    showVerses(activity, services, context, book, chapter, current, result);
                                }
                                @Override public void onReferenceSelected(Book selected, int chapter, int verse) {
                                    if (verse > 0) result.accept(new VerseRef(context.numbering,
                                            selected.getBookNumber(), chapter, verse));
                                    else showVerses(activity, services, context, selected, chapter, current, result);
                                }
                            }, () -> choosePoint(activity, services, context, current, result));
                }, error -> activity.feedback(AppText.get(R.string.ui_les_chapitres_de_ce_livre_nont_pas_pu_etre_charges_bd435d8)));
    }

    /**
     * Builds the list of verse numbers that actually exist in the chapter, which may not be a
     * contiguous 1..n run. Its back action returns to the chapter sheet for the same book.
     */
    private static void showVerses(BibleActivity activity, BibleServices services, EditorContext context,
                                   Book book, int chapter, @Nullable VerseRef current, Consumer<VerseRef> result) {
        services.executeIfCurrent(() -> context.active && activity.isCurrent(context.generation), () -> {
            List<Verse> verses = services.modules().chapter(context.moduleId, book.getBookNumber(), chapter);
            // An empty chapter is raised as an IOException so it reaches the error handler and its
            // feedback message.
            if (verses == null || verses.isEmpty()) throw new IOException(AppText.get(R.string.ui_le_chapitre_ne_contient_aucun_verset_ad7ee47));
            ArrayList<Integer> numbers = new ArrayList<>();
            for (Verse verse : verses) numbers.add(verse.getRef().getVerse());
            return numbers;
        }, numbers -> {
            if (context.active && activity.isCurrent(context.generation)) {
                BiblePassagePickerSheet.showVerses(activity, book.getLongName() + " " + chapter, numbers,
                        verse -> result.accept(new VerseRef(context.numbering, book.getBookNumber(), chapter, verse)),
                        () -> showChapters(activity, services, context, book, current, result));
            }
        }, error -> activity.feedback(AppText.get(R.string.ui_les_versets_de_ce_chapitre_nont_pas_pu_etre_charges_6b12c0d)));
    }

    /**
     * A single-verse range is looked up only once.
     */
    private static void verifyRange(BibleServices services, String moduleId, VerseRange range) throws IOException {
        verifyReference(services, moduleId, range.getStart());
        if (!range.getStart().equals(range.getEnd())) verifyReference(services, moduleId, range.getEnd());
    }

    /**
     * Throws IOException when the module has no such chapter in that book, or when none of the
     * chapter's verses equals ref.
     */
    private static void verifyReference(BibleServices services, String moduleId, VerseRef ref) throws IOException {
        List<Integer> chapters = services.modules().chapters(moduleId, ref.getBookNumber());
        if (chapters == null || !chapters.contains(ref.getChapter())) {
            throw new IOException(AppText.get(R.string.ui_chapitre_absent_5817ac6));
        }
        for (Verse verse : services.modules().chapter(moduleId, ref.getBookNumber(), ref.getChapter())) {
            if (ref.equals(verse.getRef())) return;
        }
        throw new IOException(AppText.get(R.string.ui_verset_absent_f10565d));
    }

    /**
     * True only for two non-null refs in the same book and numbering where end is not before
     * start. Examples: 3:16 to 3:18 is true; 3:16 to 3:16 is true; 4:1 to 3:18 is false because
     * the chapter is lower.
     */
    private static boolean validRange(@Nullable VerseRef start, @Nullable VerseRef end) {
        if (start == null || end == null || start.getBookNumber() != end.getBookNumber() ||
                start.getNumbering() != end.getNumbering()) return false;
        if (start.getChapter() != end.getChapter()) return start.getChapter() < end.getChapter();
        return start.getVerse() <= end.getVerse();
    }
    private static String rangeLabel(VerseRange range, List<Book> books) {
        String start = referenceLabel(range.getStart(), books);
        // A single-verse range shows one label; otherwise both ends are joined with an en dash,
        // e.g. "John 3:16–3:18" style labels built from two full references.
        return range.getStart().equals(range.getEnd()) ? start : start + "–" + referenceLabel(range.getEnd(), books);
    }

    private static String referenceLabel(VerseRef ref, List<Book> books) {
        // Falls back to the bare book number when the book is not in the module's list, giving
        // labels like "43 3:16".
        String book = Integer.toString(ref.getBookNumber());
        for (Book candidate : books) if (candidate.getBookNumber() == ref.getBookNumber()) {
            // A blank long name falls back to the short name.
            book = candidate.getLongName() == null || candidate.getLongName().trim().isEmpty()
                    ? candidate.getShortName() : candidate.getLongName();
            break;
        }
        return book + " " + ref.getChapter() + ":" + ref.getVerse();
    }

    private static String relationLabel(PersonalCrossReference.RelationType relation) {
        if (relation == PersonalCrossReference.RelationType.SAME_THEME) return AppText.get(R.string.ui_meme_theme_75386e1);
        if (relation == PersonalCrossReference.RelationType.PROMISE) return AppText.get(R.string.ui_promesse_26a8de3);
        if (relation == PersonalCrossReference.RelationType.ECHO) return AppText.get(R.string.ui_echo_cdd2b11);
        // OTHER and any type not matched above share this label.
        return AppText.get(R.string.ui_autre_43dacf9);
    }

    /**
     * Holds state shared by the form and every picker step: the chosen module, its numbering and
     * books, the navigation generation, and whether the dialog is still open.
     */
    private static final class EditorContext {
        final String moduleId;
        final Numbering numbering;
        final List<Book> books;
        long generation;
        /**
         * Volatile because the condition lambdas given to executeIfCurrent read it, while the
         * dialog's cancel paths write it.
         */
        volatile boolean active = true;
        String sourceModuleId;

        EditorContext(String moduleId, Numbering numbering, List<Book> books) {
            this.moduleId = moduleId;
            this.numbering = numbering;
            // The books are copied into a new list, so later changes to the list returned by the
            // module service do not affect the pickers.
            this.books = new ArrayList<>(books);
        }
    }
}
