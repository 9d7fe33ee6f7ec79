/*
 * Drives the Bible reader's selection actions and in-chapter navigation: saving selected verses or
 * words as annotations, bookmarks in an imported collection or memorization entries, and copying
 * or sharing the passage. Each persistence action captures the selection into locals, runs its
 * work as the first lambda of services.execute, and applies the outcome in the success or failure
 * lambda. Those lambdas first check activity.isCurrent(generation), so results that arrive after
 * the screen has moved to another generation are dropped. Navigation reuses an already rendered
 * ChapterPage when the book, numbering and layout still match, and otherwise reports that nothing
 * was reused.
 */
package com.ixvitor.bible.bible.ui;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ExactVerseSelection;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the reader's per-screen state. The loaded chapters, verseRows and the selection fields are
 * read together by the navigation and selection methods below.
 */
public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Compared through activity.isCurrent in every async callback, so results started under an
     * older value are ignored.
     */
    private long generation;
    private String moduleId;
    private ModuleDescriptor currentDescriptor;
    private Book book;
    private VerseRef position;
    private WordSelection wordSelection;
    private SelectionSurface selectionSurface;
    private List<ModuleDescriptor> bibleModules = Collections.emptyList();
    private List<Book> books = Collections.emptyList();
    private List<Verse> verses = Collections.emptyList();
    private List<ChapterHeading> headings = Collections.emptyList();
    private List<VerseAnnotation> annotations = Collections.emptyList();
    private final ArrayList<ChapterPage> loadedChapters = new ArrayList<>();
    /**
     * -1 means no chapter has been made visible yet; reuseLoadedChapter sets both numbers to the
     * target it jumps to.
     */
    private int visibleBookNumber = -1;
    private int visibleChapterNumber = -1;
    /**
     * Verses toggled one by one. When it holds more than one verse, memorizeSelection creates one
     * memorization entry per verse instead of a single range entry.
     */
    private final ExactVerseSelection individuallySelectedVerses = new ExactVerseSelection();
    /**
     * Maps each rendered verse to its row. reuseLoadedChapter only jumps to a target that has an
     * entry here.
     */
    private final Map<VerseRef, LinearLayout> verseRows = new HashMap<>();

    /**
     * One rendered chapter. The verse and heading lists are never null after construction; markups
     * is stored exactly as passed.
     */
    private static final class ChapterPage {
        final VerseRef ref;
        final List<Verse> verses;
        final List<ChapterHeading> headings;
        final List<VerseMarkup> markups;
        List<VerseAnnotation> annotations = Collections.emptyList();
        List<JSONObject> wordMarks = Collections.emptyList();
        Map<String, String> originalForms = Collections.emptyMap();
        boolean hasStrongNumbers;
        LinearLayout view;
        ChapterPage(VerseRef ref, List<Verse> verses, List<ChapterHeading> headings,
                    List<VerseMarkup> markups) {
            this.ref = ref;
            this.verses = verses == null ? Collections.emptyList() : verses;
            this.headings = headings == null ? Collections.emptyList() : headings;
            this.markups = markups;
        }
    }

    /**
     * Adds each selected range as a bookmark inside one category of an imported bookmark set,
     * identified by desiredTarget. A range already present only gets the note appended, so
     * repeating the action does not create duplicates.
     */
    private void saveBookmarkToImportedCollection(VerseRange selected, String desiredTarget,
                                                  String note) {
        MyBibleThemeIds.Parsed parsed = MyBibleThemeIds.parse(desiredTarget);
        // selected serves only as a presence check. The saved ranges come from selectedRanges(),
        // which is read on the next line before the task is queued.
        if (selected == null || parsed == null) {
            activity.feedback(AppText.get(R.string.ui_cette_collection_nest_plus_disponible_95b796d)); return;
        }
        List<VerseRange> ranges = selectedRanges();
        services.execute(() -> {
            for (JSONObject set : services.myBibleProfile().items("BOOKMARK_SET")) {
                // Sets are matched by their id string. If no set matches, the loop ends and the
                // IOException at the bottom reports the collection as unavailable.
                if (!parsed.setId.equals(set.optString("id"))) continue;
                JSONObject payload = set.optJSONObject("payload");
                JSONArray categories = payload == null ? null : payload.optJSONArray("categories");
                JSONObject category = null;
                if (categories != null) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject c = categories.optJSONObject(i);
                        if (c != null && parsed.categoryKey.equals(MyBibleThemeIds.categoryKey(c, i))) {
                            category = c; break;
                        }
                    }
                }
                // This break leaves the set loop, so a missing category (or a missing payload or
                // categories array) also ends in the IOException. It also means payload is
                // non-null whenever the code below runs.
                if (category == null) break;
                JSONArray bookmarks = category.optJSONArray("bookmarks");
                if (bookmarks == null) { bookmarks = new JSONArray(); category.put("bookmarks", bookmarks); }
                int imported = 0;
                for (VerseRange item : ranges) {
                    boolean exists = false;
                    for (int i = 0; i < bookmarks.length(); i++) {
                        JSONObject b = bookmarks.optJSONObject(i);
                        // A bookmark counts as the same passage when the book, the start and end
                        // chapter and verse, and the numbering flag all match. Each field is read
                        // under its newer key and falls back to the older key, so entries written
                        // with either spelling are recognised. Only the start book number is
                        // compared.
                        if (b != null
                                && b.optInt("bookNumber", -1) == item.getStart().getBookNumber()
                                && b.optInt("startChapterNumber",
                                b.optInt("startChapter", -1)) == item.getStart().getChapter()
                                && b.optInt("startVerseNumber",
                                b.optInt("startVerse", -1)) == item.getStart().getVerse()
                                && b.optInt("endChapterNumber",
                                b.optInt("endChapter", -1)) == item.getEnd().getChapter()
                                && b.optInt("endVerseNumber",
                                b.optInt("endVerse", -1)) == item.getEnd().getVerse()
                                && b.optBoolean("russianNumbering",
                                b.optBoolean("isForRussianNumbering", false))
                                == (item.getStart().getNumbering() == Numbering.RUSSIAN)) {
                            // The existing bookmark is kept and only receives the note; it is not
                            // counted in imported.
                            exists = true; VerseCollectionPicker.appendImportedNote(b, note); break;
                        }
                    }
                    if (exists) continue;
                    // New bookmarks write both key spellings and the numbering flag, so the match
                    // above finds them later whichever spelling is read. Creation and modification
                    // share one timestamp.
                    JSONObject b = new JSONObject(); long now = System.currentTimeMillis();
                    b.put("id", UUID.randomUUID().toString()); b.put("bookNumber", item.getStart().getBookNumber());
                    b.put("startChapterNumber", item.getStart().getChapter());
                    b.put("startVerseNumber", item.getStart().getVerse());
                    b.put("endChapterNumber", item.getEnd().getChapter());
                    b.put("endVerseNumber", item.getEnd().getVerse());
                    b.put("startChapter", item.getStart().getChapter());
                    b.put("startVerse", item.getStart().getVerse());
                    b.put("endChapter", item.getEnd().getChapter());
                    b.put("endVerse", item.getEnd().getVerse());
                    b.put("isForRussianNumbering", item.getStart().getNumbering() == Numbering.RUSSIAN);
                    b.put("description", note); b.put("comment", note);
                    b.put("isCommentPreceding", false); b.put("dateCreated", now);
                    b.put("dateModified", now);
                    // The bookmark inherits the category's color and name, falling back to
                    // "#D5CCFF" and a localized default name.
                    b.put("color", category.optString("color", "#D5CCFF"));
                    b.put("category", category.optString("name",
                            AppText.get(R.string.ui_sans_theme_09272a1)));
                    b.put("setName", payload.optString("name",
                            AppText.get(R.string.ui_collection_de_versets_f527457)));
                    bookmarks.put(b); imported++;
                }
                // bookmarkCount grows only by newly added bookmarks. For example, three ranges
                // with one already present add 2.
                payload.put("bookmarkCount", payload.optInt("bookmarkCount", 0) + imported);
                // Returning here skips the IOException. The count feeds the success lambda.
                services.myBibleProfile().updatePayload(parsed.setId, payload); return imported;
            }
            throw new IOException(AppText.get(R.string.ui_cette_collection_nest_plus_disponible_95b796d));
        }, imported -> {
            if (!activity.isCurrent(generation)) return;
            clearVerseSelection(); refreshSyncedData();
            // When nothing new was added, the message depends on whether a note was given, because
            // the note may still have been appended to an existing bookmark.
            activity.feedback(imported == 0 ? AppText.get(empty(note)
                    ? R.string.ui_ce_passage_est_deja_dans_le_theme_ea8106b
                    : R.string.ui_note_enregistree_dans_le_theme_531fe5a)
                    : AppText.get(R.string.ui_verset_ajoute_au_theme_1d73110));
        }, e -> { if (activity.isCurrent(generation))
            activity.feedback(AppText.get(R.string.ui_impossible_dajouter_ce_passage_a_la_collection_b779825)); });
    }

    /**
     * Opens the annotation picker for the current selection. With a word selection it shows the
     * chosen substring; otherwise it shows the reference label. Both paths save through the
     * three-argument saveAnnotation.
     */
    private void showAnnotationStyleChooser() {
        VerseRange range = selectedRange();
        String selectedModuleId = selectionModuleId();
        if (range == null || selectedModuleId == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_un_verset_164d313));
            return;
        }
        // Read into a local so the substring bounds come from one consistent snapshot of the
        // selection.
        WordSelection marking = wordSelection;
        if (marking != null) {
            VerseAnnotationPicker.showWords(activity,
                    marking.sourceText.substring(marking.start, marking.end),
                    selectionReferenceLabel(),
                    (type, color, css) -> saveAnnotation(type, color, css));
        } else {
            VerseAnnotationPicker.show(activity,
                    selectionReferenceLabel(),
                    (type, color, css) -> saveAnnotation(type, color, css));
        }
    }

    /**
     * Shorthand that saves with no comment and no linked category.
     */
    private void saveAnnotation(VerseAnnotation.Type type, String color, String css) {
        saveAnnotation(type, color, css, null);
    }

    private void saveAnnotation(VerseAnnotation.Type type, String color, String css,
                                String comment) {
        saveAnnotation(type, color, css, comment, null);
    }

    /**
     * Saves an annotation for the current selection. Visual styles on a word selection go to
     * saveWordAnnotation; everything else goes through ReaderSelectionWrites for every selected
     * range.
     */
    private void saveAnnotation(VerseAnnotation.Type type, String color, String css,
                                String comment, String linkedCategory) {
        VerseRange range = selectedRange();
        String selectedModuleId = selectionModuleId();
        // Captured before the async work so the success lambda updates the surface that was active
        // when the save began.
        SelectionSurface surface = selectionSurface;
        if (range == null || selectedModuleId == null) {
            activity.feedback(AppText.get(R.string.ui_choisissez_dabord_un_verset_164d313)); return;
        }
        // Visual styles on a partial word selection are stored as word annotations.
        boolean partialVisual = wordSelection != null && VerseAnnotation.isVisualStyle(type);
        if (partialVisual) {
            saveWordAnnotation(selectedModuleId, type, color, css); return;
        }
        List<VerseRange> ranges = selectedRanges();
        services.execute(() -> ReaderSelectionWrites.save(services.personal(), ranges,
                        selectedModuleId, comment, color, linkedCategory, type, css),
                saved -> {
            if (!activity.isCurrent(generation)) return;
            // Saved annotations are merged into the main reader list only when the selection
            // belongs to the reader's current module. They are merged into the selection surface
            // separately when its module matches, and each of its rows is restyled.
            if (selectedModuleId.equals(moduleId)) {
                ArrayList<VerseAnnotation> next = new ArrayList<>(annotations);
                next.addAll(saved);
                replaceAnnotations(next);
            }
            if (surface != null && selectedModuleId.equals(surface.moduleId)) {
                ArrayList<VerseAnnotation> next = new ArrayList<>(surface.annotations);
                next.addAll(saved);
                surface.annotations = next;
                for (SelectionRow row : surface.rows.values()) applySelectionRowAnnotations(surface, row);
            }
            clearVerseSelection();
            // Only bookmarks trigger refreshSyncedData. The feedback message is picked by
            // annotation type, and types other than bookmark, underline and circle share one
            // message.
            if (type==VerseAnnotation.Type.BOOKMARK) refreshSyncedData();
            String message= type==VerseAnnotation.Type.BOOKMARK
                    ? AppText.get(R.string.ui_passage_ajoute_a_la_collection_50dc7e4)
                    : type==VerseAnnotation.Type.UNDERLINE
                    ? AppText.get(R.string.ui_soulignement_enregistre_pour_le_passage_0e26b77)
                    : type==VerseAnnotation.Type.CIRCLE
                    ? AppText.get(R.string.ui_verset_encercle_enregistre_5b78f01)
                    : AppText.get(R.string.ui_repere_enregistre_pour_le_passage_35194da);
            activity.feedback(message);
        }, e -> { if (activity.isCurrent(generation))
            activity.feedback(AppText.get(R.string.ui_impossible_denregistrer_cette_annotation_2d25746)); });
    }

    /**
     * Stores a style on a character span of one verse as a WORD_ANNOTATION item imported into the
     * profile, rather than as a verse annotation.
     */
    private void saveWordAnnotation(String selectedModuleId, VerseAnnotation.Type type,
                                    String color, String css) {
        WordSelection marking = wordSelection;
        // Offsets must describe a non-empty span inside sourceText; otherwise nothing is saved and
        // no feedback is shown. For example, "In the beginning" with start 3 and end 6 selects
        // "the", but end 17 would be rejected because the text has length 16.
        if (marking == null || marking.start < 0 || marking.end <= marking.start
                || marking.end > marking.sourceText.length()) return;
        // The id is created before the task runs, so the stored item always carries this value.
        String id = UUID.randomUUID().toString();
        services.execute(() -> {
            ModuleDescriptor source = services.catalog().get(selectedModuleId);
            // The save fails, going to the failure lambda, when the module is no longer in the
            // catalog or is inactive.
            if (source == null || !source.isActive())
                throw new IOException(
                        AppText.get(R.string.ui_cette_bible_nest_plus_disponible_0897f13));
            JSONObject style;
            // A null or unparsable css string is stored as an empty style object instead of
            // failing the save.
            try { style = css == null ? new JSONObject()
                    : new JSONObject(css);
            } catch (JSONException invalid) { style = new JSONObject(); }
            // The offsets index into sourceText. Both the selected substring and the full verse
            // text are stored alongside them.
            JSONObject payload = new JSONObject()
                    .put("moduleId", selectedModuleId)
                    .put("moduleAbbreviation", source.getAbbreviation())
                    .put("bookNumber", marking.reference.getBookNumber())
                    .put("chapter", marking.reference.getChapter())
                    .put("verse", marking.reference.getVerse())
                    .put("numbering", marking.reference.getNumbering().name())
                    .put("russianNumbering",
                            marking.reference.getNumbering()==Numbering.RUSSIAN)
                    .put("startOffset", marking.start).put("endOffset", marking.end)
                    .put("selectedText",
                            marking.sourceText.substring(marking.start, marking.end))
                    .put("sourceText", marking.sourceText)
                    .put("annotationType", type.name()).put("color", color)
                    .put("style", style);
            services.myBibleProfile().importItems(new JSONArray()
                    .put(new JSONObject().put("id", id)
                            .put("kind", "WORD_ANNOTATION").put("payload", payload)
                            .put("updatedAt", System.currentTimeMillis())));
            return null;
        }, ignored -> {
            if (!activity.isCurrent(generation)) return;
            clearVerseSelection(); refreshSyncedData();
            activity.feedback(AppText.get(R.string.ui_annotation_des_mots_enregistree_10789c6));
        }, e -> { if (activity.isCurrent(generation))
            activity.feedback(AppText.get(R.string.ui_les_mots_nont_pas_pu_etre_annotes_reessayez_55a7fb8)); });
    }

    /**
     * Copies "label (abbreviation)" on the first line and the selected text below it. The clip's
     * label is a localized prefix followed by the reference label.
     */
    private void copySelection() {
        VerseRange range = selectedRange();
        if (range == null) return;
        String text = selectionReferenceLabel()
                + " (" + currentAbbreviation() + ")\n"
                + selectedTextForSharing(range);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText(
                        AppText.get(R.string.ui_bible_d5d3215) + selectionReferenceLabel(),
                        text));
        activity.feedback(AppText.get(R.string.ui_passage_copie_a0edddb));
    }

    /**
     * Adds the selection to memorization and then opens it. Several individually chosen verses
     * become separate entries; otherwise the whole range becomes one entry.
     */
    private void memorizeSelection() {
        VerseRange range = selectedRange();
        SelectionSurface surface = selectionSurface;
        if (range == null || surface == null) return;
        if (individuallySelectedVerses.size() > 1) {
            // Only verses that have a row on the surface and are in individuallySelectedVerses are
            // kept, sorted by reference. The text comes from each row's sourceText.
            ArrayList<SelectionRow> selectedRows = new ArrayList<>(surface.rows.values());
            selectedRows.removeIf(row -> !individuallySelectedVerses.contains(row.reference));
            selectedRows.sort((a, b) -> compare(a.reference, b.reference));
            String selectedModuleId = selectionModuleId();
            String abbreviation = currentAbbreviation();
            services.execute(() -> {
                int count = 0;
                // Entries are added one at a time, so those added before a failure remain even
                // though the failure message is shown.
                for (SelectionRow row : selectedRows) {
                    services.memorization().add(selectedModuleId, abbreviation,
                            row.reference, row.sourceText,
                            formatReference(row.reference));
                    count++;
                }
                return count;
            }, count -> {
                if (!activity.isCurrent(generation)) return;
                clearVerseSelection();
                // With several entries there is no single id, so memorization opens with null and
                // the count is shown in the feedback.
                activity.openMemorization(null);
                activity.feedback(count + AppText.get(
                        R.string.ui_versets_ajoutes_a_la_memorisation_54288c6));
            }, e -> { if (activity.isCurrent(generation))
                activity.feedback(AppText.get(
                        R.string.ui_les_versets_nont_pas_tous_pu_etre_ajoutes_5f12936)); });
            return;
        }
        String text;
        // A word selection contributes only its selected text. Otherwise the source texts of rows
        // inside the selected range are joined in reference order, one per line.
        if (wordSelection != null) {
            text = selectedText(range);
        } else {
            ArrayList<SelectionRow> selectedRows = new ArrayList<>(surface.rows.values());
            selectedRows.sort((a, b) -> compare(a.reference, b.reference));
            StringBuilder builder = new StringBuilder();
            for (SelectionRow entry : selectedRows) {
                if (isInSelectedRange(entry.reference)) {
                    if (builder.length() > 0) builder.append('\n');
                    builder.append(entry.sourceText);
                }
            }
            text = builder.toString();
        }
        String selectedModuleId = selectionModuleId();
        String abbreviation = currentAbbreviation();
        String reference = formatRange(range);
        services.execute(() -> services.memorization()
                .add(selectedModuleId, abbreviation, range, text, reference), id -> {
            if (!activity.isCurrent(generation)) return;
            clearVerseSelection();
            activity.openMemorization(id);
        }, e -> { if (activity.isCurrent(generation))
            activity.feedback(AppText.get(
                    R.string.ui_ce_passage_na_pas_pu_etre_ajoute_a_la_memorisation_63dfea4)); });
    }

    /**
     * Sends the same text as copySelection through the system share chooser.
     */
    private void shareSelection() {
        VerseRange range = selectedRange();
        if (range == null) return;
        String text = selectionReferenceLabel()
                + " (" + currentAbbreviation() + ")\n"
                + selectedTextForSharing(range);
        activity.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text),
                AppText.get(R.string.ui_partager_le_passage_b6f7dc0)));
    }

    /**
     * The selection surface's module wins. Otherwise the descriptor whose id equals moduleId is
     * used, and if none matches the literal "Bible" is returned.
     */
    private String currentAbbreviation() {
        SelectionSurface surface = selectionSurface;
        if (surface != null && surface.descriptor != null) return surface.descriptor.getAbbreviation();
        for (ModuleDescriptor descriptor : bibleModules) {
            if (descriptor.getId().equals(moduleId)) {
                return descriptor.getAbbreviation();
            }
        }
        return "Bible";
    }

    private String formatReference(VerseRef ref) {
        return formatBookName(ref) + " "
                + ref.getChapter() + ":" + ref.getVerse();
    }

    /**
     * The surface's book is used only when its number equals the reference's book; otherwise the
     * book is looked up in books. With no match, the result is a localized label followed directly
     * by the number, for example label + "43".
     */
    private String formatBookName(VerseRef ref) {
        SelectionSurface surface=selectionSurface;
        Book match=surface != null && surface.book != null
                && surface.book.getBookNumber()==ref.getBookNumber()
                ? surface.book : findBook(books, ref.getBookNumber());
        return match == null
                ? AppText.get(R.string.ui_livre_f3cec49) + ref.getBookNumber()
                : match.getLongName();
    }

    /**
     * The reader context and the last-read module are updated at once, while the stored position
     * is written by the async task. moduleId is copied to a local so the task saves under the
     * module that was current at call time.
     */
    private void savePosition(VerseRef position) {
        if (moduleId == null || position == null) return; String selectedModuleId=moduleId;
        activity.setReaderContext(selectedModuleId, position);
        services.appearance().setLastReadModule(selectedModuleId);
        services.execute(() -> { services.positions().save(selectedModuleId, position); return null; },
                ignored -> {}, e -> activity.feedback(
            AppText.get(R.string.ui_la_position_na_pas_pu_etre_enregistree_3fe2df2)));
    }

    /**
     * Defaults to moving the saved position (preservePosition false).
     */
    private void navigate(VerseRef target) { navigate(target, false); }

    // Jumps within an already rendered chapter instead of reloading it.
    private boolean reuseLoadedChapter(VerseRef target, boolean preservePosition) {
        // Reuse requires the same book, the numbering of the current module, and an unchanged
        // primary layout per ReaderLayoutMemory. Any mismatch returns false, and nothing is
        // changed.
        if (target==null || currentDescriptor==null || book==null
                || target.getBookNumber()!=book.getBookNumber()
                || target.getNumbering()!=SqliteColumns.numbering(currentDescriptor)
                || ReaderLayoutMemory.changed(activity,
                        ReaderLayoutMemory.key(activity, moduleId, "primary"), services.appearance()))
            return false;
        for (ChapterPage page:loadedChapters) {
            // The chapter must be rendered and the target verse must already have a row in
            // verseRows.
            if (page.ref.getChapter()==target.getChapter()
                    && page.ref.getBookNumber()==target.getBookNumber()
                    && page.view!=null && verseRows.containsKey(target)) {
                // With preservePosition the direct-navigation bookkeeping and the completion
                // callback are skipped; only the view is re-centered.
                if (!preservePosition) activity.rememberDirectReaderNavigation(moduleId, target);
                // verses and headings are switched to the reused page before the label, exposure
                // and position updates that follow.
                position=target; verses=page.verses; headings=page.headings;
                visibleBookNumber=target.getBookNumber(); visibleChapterNumber=target.getChapter();
                activity.setReaderContext(moduleId, target);
                activity.updateActiveWorkspaceTabTitle(currentDescriptor.getAbbreviation(),
                        book.getShortName(), target.getChapter(), target.getVerse());
                updateChapterSelectorLabel(); scheduleReadingExposure(page); savePosition(target);
                centerPrimary(target, preservePosition
                        ? null : () -> activity.completeDirectReaderJump(target));
                return true;
            }
        }
        return false;
    }

    /**
     * Both overloads pass false or null for the remaining arguments.
     */
    private void navigate(VerseRef target, boolean preservePosition) {
        navigate(target, preservePosition, false);
    }

    private void navigate(VerseRef target, boolean preservePosition, boolean forceReload) {
        navigate(target, preservePosition, forceReload, null);
    }

    /**
     * State of the scrollable area the current selection lives on. rows keeps insertion order, but
     * callers sort the rows by reference before using their text.
     */
    private static final class SelectionSurface {
        final BibleReaderScrollView scroll;
        final ReaderSelectionHost host;
        final LinkedHashMap<VerseRef, SelectionRow> rows = new LinkedHashMap<>();
        ModuleDescriptor descriptor; Book book; String moduleId;
        /**
         * volatile, so writes are visible to threads other than the writer.
         */
        volatile int annotationRequest; boolean annotationsLoaded, loadingAnnotations;
        List<VerseAnnotation> annotations=Collections.emptyList();
        Runnable pendingRender;
        SelectionSurface(BibleReaderScrollView scroll, ReaderSelectionHost host) {
            this.scroll=scroll; this.host=host;
        }
    }

    /**
     * A character span inside one verse. anchorStart and anchorEnd keep the initial bounds, while
     * start and end can change later.
     */
    private static final class WordSelection {
        final VerseRef reference; TextView view; final int anchorStart, anchorEnd;
        final ArrayList<Object> highlightSpans=new ArrayList<>();
        int start, end; String sourceText; int[] displayToSource;
        WordSelection(VerseRef reference, TextView view, String sourceText,
                      int[] displayToSource, int start, int end) {
            this.reference=reference; this.view=view; this.sourceText=sourceText == null
                    ? "" : sourceText; this.displayToSource=displayToSource;
            anchorStart=this.start=start; anchorEnd=this.end=end;
        }
        /**
         * Rebinds the view and text while keeping the reference, the anchors and the current
         * offsets; a null text becomes "".
         */
        void attach(TextView view, String sourceText, int[] displayToSource) {
            this.view=view; this.sourceText=sourceText == null ? "" : sourceText;
            this.displayToSource=displayToSource;
        }
    }
}
