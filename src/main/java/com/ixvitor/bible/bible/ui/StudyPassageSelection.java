/*
 * Lets the user choose a passage in a module and hands the module id and a VerseRange to a
 * Listener. The passage can be typed as a reference or picked through book and chapter sheets.
 * show loads the book list in the background, then opens a dialog. Its Open button runs parse off
 * the main thread, and parse checks both endpoints against the module's verses. Its Browse button
 * switches to browse, which chains the picker sheets and builds the range in open. Every
 * asynchronous callback first compares the activity's navigation generation with the one captured
 * at the start. Results arriving after the user has navigated away are dropped.
 */
package com.ixvitor.bible.bible.ui;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.List;

final class StudyPassageSelection {
    /**
     * Called at most once per selection, from the result callback of services.execute.
     */
    interface Listener { void selected(String moduleId, VerseRange range); }

    static void show(BibleActivity activity, BibleServices services,
            String preferredModule, VerseRange current, Listener listener) {
        // With no module there is nothing to pick from, so the modules screen opens instead.
        if (preferredModule == null) {
            activity.openModules();
            return;
        }
        // Captured before any background work; every callback below returns early once it no
        // longer matches.
        long generation = activity.navigationGeneration();
        // The book list is loaded once and reused for both parsing and browsing.
        services.execute(() -> services.modules().books(preferredModule), loadedBooks -> {
            if (!activity.isCurrent(generation)) return;
            LinearLayout content = BibleUi.column(activity);
            BibleUi.pad(activity, content);
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint(AppText.get(R.string.ui_jean_4_510_jn4_5_psaume_23_7324f42));
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            content.addView(input);
            content.addView(BibleUi.subtitle(
                    activity,
                    AppText.get(R.string.ui_un_verset_ou_une_plage_du_meme_livre_exemple_jean_4_510_0c7dbea)));
            AlertDialog dialog = new BibleDialog.Builder(activity)
                    .setTitle(AppText.get(R.string.ui_choisir_le_passage_4f9ca01))
                    .setView(content)
                    .setNegativeButton(AppText.get(R.string.ui_annuler_49ba329), null)
                    .setNeutralButton(AppText.get(R.string.ui_parcourir_les_livres_35f195b), null)
                    .setPositiveButton(AppText.get(R.string.ui_ouvrir_42c0774), null)
                    .create();
            // The buttons are wired after the dialog shows, replacing their handlers; tapping Open
            // therefore does not dismiss the dialog, which stays up to show parse errors.
            dialog.setOnShowListener(ignored -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    // The text is read on the UI thread before the background task starts.
                    String value = input.getText().toString();
                    services.execute(
                            () -> parse(
                                    services,
                                    preferredModule,
                                    value,
                                    loadedBooks),
                            range -> {
                                // isShowing drops a late result if the user cancelled while
                                // parsing ran.
                                if (!activity.isCurrent(generation)
                                        || !dialog.isShowing()) return;
                                dialog.dismiss();
                                listener.selected(preferredModule, range);
                            },
                            exception -> {
                                if (activity.isCurrent(generation)
                                        && dialog.isShowing()) {
                                    // The IOException message from parse becomes the field's
                                    // error; a generic message is used when none is present.
                                    input.setError(exception.getMessage() != null
                                            ? exception.getMessage()
                                            : AppText.get(R.string.ui_reference_invalide_9240727));
                                }
                            });
                });
                // Browse closes this dialog first, because the picker sheets replace it.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                    dialog.dismiss();
                    browse(
                            activity,
                            services,
                            preferredModule,
                            current,
                            loadedBooks,
                            listener);
                });
            });
            dialog.show();
        }, exception -> activity.feedback(AppText.get(R.string.ui_les_livres_ne_sont_pas_disponibles_1a70d5d)));
    }

    static VerseRange parse(
            BibleServices services,
            String moduleId,
            String value,
            List<Book> books)
            throws IOException {
        // Splits at the first en dash, em dash or hyphen, with optional spaces around it. "Jean
        // 4:5-10" gives ["Jean 4:5", "10"]. The limit of 2 leaves any later dash in the end part,
        // where parseInt then rejects it.
        String[] endpoints = value.trim().split("\\s*[\u2013\u2014-]\\s*", 2);
        BiblePassagePickerSheet.ParsedInput start =
                BiblePassagePickerSheet.parseReference(endpoints[0], books);
        // A reference without a recognised book is rejected before the module is even consulted.
        if (start == null || start.book == null) {
            throw new IOException(AppText.get(R.string.ui_saisissez_le_livre_le_chapitre_et_le_verset_1712397));
        }
        ModuleDescriptor descriptor = services.catalog().get(moduleId);
        // The module may have been removed or deactivated since the books were loaded.
        if (descriptor == null || !descriptor.isActive()) {
            throw new IOException(AppText.get(R.string.ui_cette_traduction_nest_plus_disponible_fe9b923));
        }
        // A missing chapter or verse (0) is raised to 1; a verse of 0 also triggers the
        // whole-chapter case below.
        int chapter = Math.max(1, start.chapter);
        int verse = Math.max(1, start.verse);
        VerseRef startReference = new VerseRef(
                SqliteColumns.numbering(descriptor),
                start.book.getBookNumber(),
                chapter,
                verse);
        VerseRef endReference = startReference;
        if (endpoints.length == 2) {
            try {
                String rawEnd = endpoints[1];
                int endChapter = chapter;
                // An end such as "5:3" or "5.3" changes the chapter, so "Jean 4:5-5:3" ends at
                // 5:3. A bare "10" keeps chapter 4 and ends at 4:10.
                if (rawEnd.matches("\\d+\\s*[:.]\\s*\\d+")) {
                    String[] pieces = rawEnd.split("\\s*[:.]\\s*");
                    endChapter = Integer.parseInt(pieces[0]);
                    rawEnd = pieces[1];
                }
                int endVerse = Integer.parseInt(rawEnd);
                // parseInt accepts "0" and signed values, so this rejects those explicitly.
                if (endChapter < 1 || endVerse < 1) {
                    throw new IOException(AppText.get(R.string.ui_le_chapitre_et_le_verset_doivent_etre_positifs_d327058));
                }
                endReference = new VerseRef(
                        startReference.getNumbering(),
                        startReference.getBookNumber(),
                        endChapter,
                        endVerse);
            } catch (NumberFormatException exception) {
                throw new IOException(AppText.get(R.string.ui_fin_de_passage_invalide_exemple_jean_4_510_7d4e1c7));
            }
        } else if (start.verse == 0) {
            List<Verse> verses = services.modules()
                    .chapter(moduleId, startReference.getBookNumber(), chapter);
            if (!verses.isEmpty()) {
                endReference = verses.get(verses.size() - 1).getRef();
            }
        }
        try {
            // An IllegalArgumentException from the VerseRange constructor is reported as the end
            // coming before the start.
            VerseRange range = new VerseRange(startReference, endReference);
            // Only the two endpoints are checked, each by loading its chapter; verses in between
            // are not checked.
            if (!exists(services, moduleId, startReference)
                    || !exists(services, moduleId, endReference)) {
                throw new IOException(
                        AppText.get(R.string.ui_le_passage_nexiste_pas_dans_cette_traduction_7892e81));
            }
            return range;
        } catch (IllegalArgumentException exception) {
            throw new IOException(AppText.get(R.string.ui_la_fin_doit_suivre_le_debut_du_passage_cda9689));
        }
    }

    private static boolean exists(BibleServices services, String moduleId, VerseRef reference)
            throws IOException {
        // Loads the whole chapter and scans it, so each call costs one chapter read.
        for (Verse verse : services.modules()
                .chapter(moduleId, reference.getBookNumber(), reference.getChapter())) {
            if (verse.getRef().equals(reference)) return true;
        }
        return false;
    }

    /**
     * Opens the book sheet, then the chapter sheet, and finally builds the range from the chosen
     * chapter or verse.
     */
    private static void browse(
            BibleActivity activity,
            BibleServices services,
            String moduleId,
            VerseRange current,
            List<Book> loadedBooks,
            Listener listener) {
        // A new generation is captured here, because the dialog that led here has already been
        // dismissed.
        long generation = activity.navigationGeneration();
        BiblePassagePickerSheet.showBooks(
                activity,
                loadedBooks,
                current == null ? 0 : current.getStart().getBookNumber(),
                new BiblePassagePickerSheet.Listener() {
                    // Picking a book loads its chapters in the background and only then shows the
                    // chapter sheet.
                    @Override public void onBookSelected(Book book) {
                        if (!activity.isCurrent(generation)) return;
                        services.execute(
                                () -> services.modules()
                                        .chapters(moduleId, book.getBookNumber()),
                                chapters -> {
                                    if (!activity.isCurrent(generation)) return;
                                    BiblePassagePickerSheet.showChapters(
                                            activity,
                                            book.getLongName(),
                                            loadedBooks,
                                            chapters,
                                            book.getBookNumber(),
                                            1,
                                            new BiblePassagePickerSheet.Listener() {
                                                @Override
                                                public void onChapterSelected(int chapter) {
                                                    // Choosing a whole chapter passes verse 0, which
                                                    // open turns into a range from verse 1 to the last
                                                    // verse.
                                                    open(book, chapter, 0);
                                                }

                                                @Override
                                                public void onBookSelected(Book nestedBook) {}

                                                @Override
                                                public void onReferenceSelected(
                                                        Book nestedBook,
                                                        int chapter,
                                                        int verse) {
                                                    open(nestedBook, chapter, verse);
                                                }
                                            });
                                },
                                exception -> activity.feedback(
                                        AppText.get(R.string.ui_les_chapitres_sont_indisponibles_921c456)));
                    }

                    // The book sheet never produces a bare chapter choice here, so this is left
                    // empty.
                    @Override
                    public void onChapterSelected(int chapter) {
                    }

                    @Override
                    public void onReferenceSelected(Book book, int chapter, int verse) {
                        open(book, chapter, verse);
                    }

                    // Builds and checks the range off the main thread; it is shared by both
                    // sheets.
                    private void open(Book book, int chapter, int verse) {
                        if (!activity.isCurrent(generation)) return;
                        services.execute(
                                () -> {
                                    ModuleDescriptor descriptor = services.catalog().get(moduleId);
                                    VerseRef start = new VerseRef(
                                            SqliteColumns.numbering(descriptor),
                                            book.getBookNumber(),
                                            chapter,
                                            Math.max(1, verse));
                                    List<Verse> verses = services.modules()
                                            .chapter(moduleId, book.getBookNumber(), chapter);
                                    // Verse 0 ends at the chapter's last verse; a specific verse
                                    // gives a one-verse range.
                                    VerseRef end = verse == 0 && !verses.isEmpty()
                                            ? verses.get(verses.size() - 1).getRef()
                                            : start;
                                    // Only the start is checked; the end either equals it or comes
                                    // from the module's own chapter.
                                    if (!StudyPassageSelection.exists(services, moduleId, start)) {
                                        throw new IOException(AppText.get(R.string.ui_verset_indisponible_a84af2d));
                                    }
                                    return new VerseRange(start, end);
                                },
                                range -> {
                                    if (activity.isCurrent(generation)) {
                                        listener.selected(moduleId, range);
                                    }
                                },
                                exception -> activity.feedback(
                                        AppText.get(R.string.ui_le_verset_nexiste_pas_dans_cette_traduction_8f796c1)));
                    }
                });
    }
}
