/*
 * Exercises the notebook screens of a freshly started activity the way a user would. Data is
 * either created through taps and dialog fields or seeded straight into the personal, profile and
 * module services, and each step is then checked both in the view tree and by reading the services
 * back. Views are found by text, hint or content description through AppDriver, and a confirmation
 * that repeats a label is tapped twice. The private helpers turn checked service exceptions into
 * AssertionError so they can be called inside waitFor conditions. near() walks up from a shown
 * text to find the action button that belongs to that row.
 */
package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Notes, highlights, themes, personal cross-references and reading statistics, driven from the notebook screens as a user would. */
@RunWith(AppRunner.class)
public class NotebookJobsTest {

    /** A new note is drafted while typed, saved, favorited, filtered, searched and deleted. */
    @Test
    public void noteIsWrittenFavoritedSearchedAndDeleted() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        activity.openNotes();
        AppDriver.tap(activity, R.string.ui_nouvelle_note_47327c4);
        // Typing waits until the body field is enabled, so no text is set before the editor is
        // ready.
        AppDriver.waitFor(() -> input(activity, R.string.ui_ce_que_ce_passage_minspire_2ceda2e).isEnabled());
        input(activity, R.string.ui_donnez_un_titre_a_votre_note_00b0f2b).setText("Psaume du matin");
        input(activity, R.string.ui_ce_que_ce_passage_minspire_2ceda2e).setText("Une lampe à mes pieds");
        // The draft id is read once both fields are filled, then the draft store is polled until
        // it holds the typed body, which shows the note was drafted before any save.
        String draftId = activity.activeDraftId();
        AppDriver.waitFor(() -> "Une lampe à mes pieds".equals(draft(services, draftId)));

        AppDriver.tap(activity, R.string.ui_enregistrer_la_note_f03300f);
        // Saving returns to the notes route; the wait also needs the new title on screen, so the
        // list has been rendered before it is read.
        AppDriver.waitFor(() -> "notes".equals(activity.route())
                && AppDriver.find(activity.getWindow().getDecorView(), "Psaume du matin") != null);
        List<Note> notes = services.personal().notes(null);
        assertEquals(1, notes.size());
        assertEquals("Une lampe à mes pieds", notes.get(0).getRawContent());
        // Once the note is saved, its draft must be gone from the store.
        AppDriver.waitFor(() -> draft(services, draftId) == null);

        // The favorites filter hides the note while it is not a favorite; the all filter brings it
        // back so its toggle can be clicked.
        AppDriver.tap(activity, R.string.ui_favoris_1020d90);
        assertNull(AppDriver.find(activity.getWindow().getDecorView(), "Psaume du matin"));
        AppDriver.tap(activity, R.string.ui_toutes_c5f641e);
        View favorite = AppDriver.described(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_ajouter_aux_favoris_7215549));
        // The assertion message is the expected description, so a failure names the view that was
        // not found.
        assertNotNull(AppText.get(R.string.ui_ajouter_aux_favoris_7215549), favorite);
        AppDriver.click(favorite);
        // Once the note is a favorite, the toggle's content description switches to the
        // remove-from-favorites text, and that change is what the wait watches for.
        AppDriver.waitFor(() -> AppDriver.described(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_retirer_des_favoris_dcaac84)) != null);
        assertTrue(notes(services).get(0).isFavorite());
        // Now that the note is a favorite, the same filter that hid it shows it.
        AppDriver.tap(activity, R.string.ui_favoris_1020d90);
        assertNotNull(AppDriver.find(activity.getWindow().getDecorView(), "Psaume du matin"));

        EditText search = input(activity, R.string.ui_rechercher_dans_mes_notes_d598129);
        // Search looks at the body: lampe appears only in the content, yet the row is found by its
        // title.
        search.setText("lampe");
        AppDriver.idle();
        assertNotNull(AppDriver.find(activity.getWindow().getDecorView(), "Psaume du matin"));
        search.setText("absent");
        AppDriver.idle();
        assertNull(AppDriver.find(activity.getWindow().getDecorView(), "Psaume du matin"));
        // The search is cleared so the note row is listed again for the actions button below.
        search.setText("");
        AppDriver.idle();

        View actions = AppDriver.described(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_actions_de_la_note_a3a0416));
        assertNotNull(AppText.get(R.string.ui_actions_de_la_note_a3a0416), actions);
        AppDriver.click(actions);
        // The same label is tapped twice: once in the actions menu and once in the confirmation
        // dialog.
        AppDriver.tapExactInDialog(R.string.ui_supprimer_1acfc1c);
        AppDriver.tapExactInDialog(R.string.ui_supprimer_1acfc1c);
        AppDriver.waitFor(() -> notes(services).isEmpty());
    }

    /** Highlights and an imported word mark are listed, filtered by colour, opened and deleted. */
    @Test
    public void highlightsAreFilteredByColourOpenedAndDeleted() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        // Chapter 3 of book 500 in the LSG module; the list is indexed from zero, so entries 15
        // and 16 are its sixteenth and seventeenth verses.
        List<Verse> john3 = services.modules().chapter(lsg(services), 500, 3);
        VerseRef first = john3.get(15).getRef(), second = john3.get(16).getRef();
        services.personal().saveAnnotation(new VerseAnnotation(UUID.randomUUID().toString(),
                new VerseRange(first, first), lsg(services), null, "#FFE89A", "Lampe jaune",
                VerseAnnotation.Type.HIGHLIGHT, 0), 0);
        services.personal().saveAnnotation(new VerseAnnotation(UUID.randomUUID().toString(),
                new VerseRange(second, second), lsg(services), null, "#C7D6FF", "Trait bleu",
                VerseAnnotation.Type.UNDERLINE, 0), 0);
        // The imported word mark has the same colour as the underline, so the blue filter below
        // keeps it and Trait bleu while hiding the yellow Lampe jaune.
        services.myBibleProfile().importItems(new JSONArray("[{\"id\":\"mark-1\",\"kind\":\"WORD_ANNOTATION\","
                + "\"payload\":{\"bookNumber\":500,\"chapter\":3,\"verse\":16,\"color\":\"#C7D6FF\","
                + "\"moduleAbbreviation\":\"LSG\",\"selectedText\":\"monde\",\"comment\":\"Mot importé\"}}]"));

        activity.openCarnetSection(NotesScreen.SECTION_HIGHLIGHTS);
        AppDriver.waitFor(() -> shown(activity, "Mot importé") && shown(activity, "Lampe jaune"));
        AppDriver.tap(activity, R.string.ui_bleu_5f31f55);
        assertFalse(shown(activity, "Lampe jaune"));
        assertTrue(shown(activity, "Trait bleu") && shown(activity, "Mot importé"));

        // near() picks the actions button inside the row that shows Trait bleu, not just the first
        // such button on screen.
        AppDriver.click(near(activity, "Trait bleu", AppText.get(R.string.ui_actions_de_lannotation_6bb3ea7)));
        AppDriver.tapExactInDialog(R.string.ui_supprimer_1acfc1c);
        AppDriver.tapExactInDialog(R.string.ui_supprimer_1acfc1c);
        AppDriver.waitFor(() -> annotations(services) == 1);

        // The view-in-Bible action must switch the activity to the bible route.
        AppDriver.tap(activity, R.string.ui_voir_dans_la_bible_b4b34ee);
        AppDriver.waitFor(() -> "bible".equals(activity.route()));
    }

    /** A theme is created (an empty name refused), shared, its passage moved, and deleted. */
    @Test
    public void themeIsCreatedSharedEmptiedAndDeleted() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        activity.openCarnetSection(NotesScreen.SECTION_THEMES);
        AppDriver.tap(activity, R.string.ui_creer_un_theme_d63ab9d);
        // Saving with an empty name is refused: the dialog stays open and its name field carries
        // an error.
        AppDriver.tapExactInDialog(R.string.ui_enregistrer_f7c8bcd);
        EditText name = dialogInput(R.string.ui_ex_priere_esperance_sermons_e0f26e5);
        assertNotNull(name.getError());
        name.setText("Espérance");
        AppDriver.tapExactInDialog(R.string.ui_enregistrer_f7c8bcd);
        AppDriver.waitFor(() -> categories(services).size() == 1);
        BookmarkCategory theme = categories(services).get(0);
        assertEquals("Espérance", theme.getName());

        Verse verse = services.modules().chapter(lsg(services), 500, 3).get(15);
        // A bookmark on that verse is filed under the new theme through its category id, with no
        // colour or comment.
        services.personal().saveAnnotation(new VerseAnnotation(UUID.randomUUID().toString(),
                new VerseRange(verse.getRef(), verse.getRef()), lsg(services), theme.getId(), null, null,
                VerseAnnotation.Type.BOOKMARK, 0), 0);
        activity.openCarnetTheme(theme.getId());
        AppDriver.waitFor(() -> themeCard(activity) != null);
        AppDriver.tap(activity, R.string.ui_partager_tous_les_versets_64e207a);
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must start with the theme name and carry verse text, checked through the
        // phrase vie et paix.
        assertTrue(text, text.startsWith("Espérance") && text.contains("vie et paix"));

        // A theme still holding passages is kept; once its passage is moved to another theme it goes.
        longClick(themeCard(activity));
        AppDriver.tapExactInDialog(R.string.ui_supprimer_le_theme_d3a5c33);
        AppDriver.waitFor(() -> AppText.get(R.string.ui_deplacez_dabord_les_passages_de_cette_collection_f65ce3b)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, categories(services).size());
        // A second theme is saved through the services, not the screen, so the passage has
        // somewhere to go.
        BookmarkCategory other = services.personal().saveCategory(
                new BookmarkCategory(UUID.randomUUID().toString(), "Foi", "#CCF3F2", 0), 0);
        // The theme page is left and then reopened, so it is built again after Foi exists.
        activity.openCarnetSection(NotesScreen.SECTION_HOME);
        activity.openCarnetTheme(theme.getId());
        AppDriver.waitFor(() -> passageRow(activity) != null);
        longClick(passageRow(activity));
        AppDriver.tapExactInDialog(R.string.ui_changer_de_collection_ee0f3e4);
        AppDriver.tapExactInDialog("Foi");
        // The bookmark is the only stored annotation, so get(0) is the one that was moved.
        AppDriver.waitFor(() -> other.getId().equals(bookmarks(services).get(0).getCategoryId()));
        longClick(themeCard(activity));
        AppDriver.tapExactInDialog(R.string.ui_supprimer_le_theme_d3a5c33);
        // With no passage left, the deletion goes through and the one theme left is Foi.
        AppDriver.waitFor(() -> categories(services).size() == 1);
        assertEquals("Foi", categories(services).get(0).getName());
    }

    /** Personal cross-references are filtered by relation, edited and deleted. */
    @Test
    public void personalCrossReferencesAreFilteredEditedAndDeleted() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        List<Verse> john3 = services.modules().chapter(lsg(services), 500, 3);
        VerseRange source = new VerseRange(john3.get(15).getRef(), john3.get(15).getRef());
        VerseRange target = new VerseRange(john3.get(0).getRef(), john3.get(0).getRef());
        // Both references share the same source and target verses and differ only in relation type
        // and note, so only the relation filter tells them apart.
        services.personal().savePersonalCrossReference(new PersonalCrossReference(UUID.randomUUID().toString(),
                source, target, "Promesse tenue", PersonalCrossReference.RelationType.PROMISE, 0, 0), 0);
        services.personal().savePersonalCrossReference(new PersonalCrossReference(UUID.randomUUID().toString(),
                source, target, "Echo lointain", PersonalCrossReference.RelationType.ECHO, 0, 0), 0);

        activity.openCarnetSection(NotesScreen.SECTION_CROSS_REFERENCES);
        AppDriver.waitFor(() -> shown(activity, "Promesse tenue") && shown(activity, "Echo lointain"));
        AppDriver.tap(activity, R.string.ui_promesse_26a8de3);
        assertFalse(shown(activity, "Echo lointain"));
        // A relation that no reference has keeps the filters, so "all" brings both back.
        AppDriver.tap(activity, R.string.ui_meme_theme_75386e1);
        AppDriver.tap(activity, R.string.ui_tous_b97ae3b);
        AppDriver.waitFor(() -> shown(activity, "Echo lointain"));

        // The edit menu opens from a long press on the linked-passage element inside the row that
        // shows the note.
        longClick(near(activity, "Promesse tenue", AppText.get(R.string.ui_passage_en_lien_5d406ba)));
        AppDriver.tapExactInDialog(R.string.ui_modifier_f260e75);
        // The edit dialog is used only once it is showing and holds an EditText.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        view -> view instanceof EditText) != null);
        dialogInput(R.string.ui_note_facultatif_b79356d).setText("Promesse gardée");
        AppDriver.tapExactInDialog(R.string.ui_enregistrer_f7c8bcd);
        AppDriver.waitFor(() -> shown(activity, "Promesse gardée"));

        longClick(near(activity, "Promesse gardée", AppText.get(R.string.ui_passage_en_lien_5d406ba)));
        AppDriver.tapExactInDialog(R.string.ui_supprimer_1acfc1c);
        // Deletion is confirmed as for notes: first the menu entry, then the dialog button.
        AppDriver.tapExactInDialog(R.string.ui_supprimer_1acfc1c);
        AppDriver.waitFor(() -> crossReferences(services).size() == 1);
        // Only the edited reference is removed; the other keeps its own note.
        assertEquals("Echo lointain", crossReferences(services).get(0).getNote());
    }

    /** A chapter read for a while shows on the statistics page's reading map. */
    @Test
    public void readChapterShowsOnTheStatisticsPage() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        // Opens the reader at the first verse of chapter 3 of book 500 in the LSG module.
        activity.openDirectReader(lsg(services), services.modules().chapter(lsg(services), 500, 3).get(0).getRef());
        AppDriver.waitFor(() -> "bible".equals(activity.route()));
        AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("vie et paix"));
        // The reader records a chapter once it has stayed in view for 15 seconds.
        AppDriver.waitFor(() -> {
            // Each poll advances the main looper by 16 seconds, one more than the reading
            // threshold, then checks whether book 500 has any chapter recorded.
            ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
            return coverage(services).containsKey(500);
        });

        activity.openCarnetSection(NotesScreen.SECTION_STATISTICS);
        // The statistics page must show the text 1 / 7 in some TextView once the chapter has been
        // counted.
        AppDriver.waitFor(() -> AppDriver.first(activity.getWindow().getDecorView(), view -> view instanceof TextView
                && ((TextView) view).getText().toString().contains("1 / 7")) != null);
    }

    private static String lsg(BibleServices services) throws Exception {
        // Unlike the helper of the same name in the module-management test, this returns the
        // module's id, and it fails the test when no LSG module is installed.
        for (ModuleDescriptor module : services.catalog().list()) {
            if ("LSG".equals(module.getAbbreviation())) return module.getId();
        }
        throw new AssertionError("no LSG");
    }

    private static boolean shown(BibleActivity activity, String text) {
        return AppDriver.find(activity.getWindow().getDecorView(), text) != null;
    }

    private static int annotations(BibleServices services) {
        try {
            // Counts every stored annotation, with both arguments passed as null.
            return services.personal().annotations(null, null).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<BookmarkCategory> categories(BibleServices services) {
        try {
            return services.personal().categories();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<PersonalCrossReference> crossReferences(BibleServices services) {
        try {
            return services.personal().personalCrossReferences();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Map<Integer, Set<Integer>> coverage(BibleServices services) {
        try {
            return services.usage().chapterCoverage();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static EditText dialogInput(int hintId) {
        // Looks only in the most recent dialog and finds the field by its hint; the hint text
        // becomes the failure message.
        EditText found = AppDriver.field(ShadowDialog.getLatestDialog().getWindow().getDecorView(), hintId);
        assertNotNull(AppText.get(hintId), found);
        return found;
    }

    private static List<Note> notes(BibleServices services) {
        try {
            return services.personal().notes(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String draft(BibleServices services, String id) {
        // Returns what the draft store holds for the id; the note test expects the body while
        // typing and null once the note is saved.
        try {
            return services.drafts().load(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static EditText input(BibleActivity activity, int hintId) {
        EditText found = AppDriver.field(activity.getWindow().getDecorView(), hintId);
        assertNotNull(AppText.get(hintId), found);
        return found;
    }

    /** The view described by a text starting with description, nearest to the text shown. */
    private static View near(BibleActivity activity, String text, String description) {
        // Starting from the view that shows text, each step moves up one ancestor and searches
        // that ancestor's whole subtree, so the first hit shares the smallest enclosing group with
        // the text. The climb stops at the first parent that is not a View, and the test fails if
        // nothing was found by then.
        View view = AppDriver.find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        View found = null;
        while (found == null && view.getParent() instanceof View) {
            view = (View) view.getParent();
            found = AppDriver.first(view,
                    candidate -> String.valueOf(candidate.getContentDescription()).startsWith(description));
        }
        assertNotNull(description, found);
        return found;
    }

    private static View passageRow(BibleActivity activity) {
        // The first long-clickable view whose subtree shows Jean 3:16; themeCard applies the same
        // rule to the theme name.
        return AppDriver.first(activity.getWindow().getDecorView(),
                view -> view.isLongClickable() && AppDriver.find(view, "Jean 3:16") != null);
    }

    private static List<VerseAnnotation> bookmarks(BibleServices services) {
        try {
            return services.personal().annotations(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View themeCard(BibleActivity activity) {
        return AppDriver.first(activity.getWindow().getDecorView(),
                view -> view.isLongClickable() && AppDriver.find(view, "Espérance") != null);
    }

    private static void longClick(View view) throws InterruptedException {
        // Idling after the long press lets the menu it opens show before the next tap.
        view.performLongClick();
        AppDriver.idle();
    }
}
