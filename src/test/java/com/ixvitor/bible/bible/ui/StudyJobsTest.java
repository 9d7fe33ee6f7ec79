/*
 * Drives the study screens end to end. Each test starts the app, imports small SQLite modules
 * built from SQL statements, looks up module ids by abbreviation, then opens a screen through the
 * activity and acts on it with AppDriver. Results are checked by polling, either for text on
 * screen or for data in the personal store, because saving and loading run after the tap returns.
 * ROMANS_8_1 ties the bundled LSG Bible to the imported modules, which insert rows for the same
 * book, chapter and verse.
 */
package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** The study panel, the lexicon and atlas tabs, and module articles with links. */
@RunWith(AppRunner.class)
public class StudyJobsTest {
    /**
     * Book 520 matches the books rows that the test modules insert for Romains, so one reference
     * addresses both LSG and those modules.
     */
    private static final VerseRef ROMANS_8_1 = new VerseRef(Numbering.STANDARD, 520, 8, 1);

    /** The study panel compares two translations and saves a study note on the passage. */
    @Test
    public void studyPanelComparesTranslationsAndSavesANote() throws Exception {
        BibleActivity activity = AppDriver.start();
        // This module holds only Romans 8:1, so the comparison can show just this text beside
        // LSG's.
        AppDriver.importModule(activity, "TST.SQLite3",
                "CREATE TABLE books (book_number INTEGER, short_name TEXT, long_name TEXT)",
                "INSERT INTO books VALUES (520,'Rm','Romains')",
                "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)",
                "INSERT INTO verses VALUES (520,8,1,'Autre traduction de Romains')");
        String lsg = moduleId(activity, "LSG");

        // The range starts and ends on the same verse, so the panel covers exactly Romans 8:1.
        activity.showStudy(lsg, new VerseRange(ROMANS_8_1, ROMANS_8_1));
        AppDriver.tap(activity, R.string.ui_comparer_8fc94e4);
        AppDriver.waitForText(activity, "Autre traduction de Romains");

        activity.showStudy(lsg, new VerseRange(ROMANS_8_1, ROMANS_8_1));
        AppDriver.tap(activity, R.string.ui_prendre_une_note_290ec79);
        // The editor enables saving once its draft and note are loaded.
        AppDriver.waitFor(() -> AppDriver.find(activity, R.string.ui_enregistrer_et_revenir_au_texte_0361a13) != null
                && AppDriver.find(activity, R.string.ui_enregistrer_et_revenir_au_texte_0361a13).isEnabled());
        AppDriver.field(activity.getWindow().getDecorView(), R.string.ui_ce_que_ce_passage_minspire_2ceda2e)
                .setText("Aucune condamnation");
        AppDriver.tap(activity, R.string.ui_enregistrer_et_revenir_au_texte_0361a13);
        // notes throws the checked IOException, which the lambda cannot throw, so it is rethrown
        // as an AssertionError and fails the test instead of being hidden while polling.
        AppDriver.waitFor(() -> {
            try {
                return !activity.services().personal().notes(null).isEmpty();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // get(0) relies on the note saved above being the first one the store returns.
        Note note = activity.services().personal().notes(null).get(0);
        assertEquals("Aucune condamnation", note.getRawContent());
        assertEquals(lsg, note.getModuleId());
        assertEquals(ROMANS_8_1, note.getRange().getStart());

        // The header's bookmark adds the passage to a theme, here none.
        activity.showStudy(lsg, new VerseRange(ROMANS_8_1, ROMANS_8_1));
        AppDriver.idle();
        // The bookmark is found by its content description rather than by visible text.
        AppDriver.described(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_ajouter_le_passage_a_un_theme_fc7c540)).performClick();
        // Polls until the theme picker exists and lists the no-theme entry, since the dialog opens
        // after the click returns.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && AppDriver.find(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), AppText.get(R.string.ui_sans_theme_09272a1)) != null);
        AppDriver.tapInDialog(R.string.ui_sans_theme_09272a1);
        // The theme list may still be the latest dialog, so this waits for the type and the
        // showing state to change before pressing the positive button.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A non-empty annotation list for the verse in LSG shows that the passage was stored.
        AppDriver.waitFor(() -> {
            try {
                return !activity.services().personal().annotations(ROMANS_8_1, lsg).isEmpty();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A word of the passage lexicon is spoken in its original form by the device's engine. */
    @Test
    public void passageLexiconSpeaksTheOriginalWord() throws Exception {
        BibleActivity activity = AppDriver.start();
        // The strong_numbers flag and the S tag around 2316 mark Dieu as a tagged word.
        AppDriver.importModule(activity, "STR.SQLite3",
                "INSERT INTO info VALUES ('strong_numbers','true')",
                "CREATE TABLE books (book_number INTEGER, short_name TEXT, long_name TEXT)",
                "INSERT INTO books VALUES (500,'Jn','Jean')",
                "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)",
                "INSERT INTO verses VALUES (500,3,16,'Car Dieu<S>2316</S> a aimé')");
        // The topic G2316 is the verse's tag 2316 with a G prefix, and its lexeme column carries
        // the original form to be spoken.
        AppDriver.importModule(activity, "STD.dictionary.SQLite3",
                "INSERT INTO info VALUES ('is_strong','true')",
                "CREATE TABLE dictionary (topic TEXT, definition TEXT, lexeme TEXT)",
                "INSERT INTO dictionary VALUES ('G2316','Dieu','θεός')");
        // The shadow engine must report Greek as available, or the language asserted at the end
        // could not be set.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("el"));
        VerseRef john = new VerseRef(Numbering.STANDARD, 500, 3, 16);

        activity.showStudy(moduleId(activity, "STR"), new VerseRange(john, john));
        AppDriver.tap(activity, R.string.ui_lexique_95a57ca);
        AppDriver.tap(activity, "Dieu");
        AppDriver.waitFor(() -> AppDriver.described(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_ecouter_le_mot_original_601df1d)) != null);
        AppDriver.described(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_ecouter_le_mot_original_601df1d)).performClick();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine never initialises on its own, so reporting SUCCESS here lets the
        // queued word be spoken before the checks.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("θεός", engine.getLastSpokenText());
        assertEquals("el", engine.getCurrentLanguage().getLanguage());
    }

    /** A lexicon tab lists a dictionary's topics and opens one; an atlas tab opens a map. */
    @Test
    public void lexiconAndAtlasTabsOpenTheirTopics() throws Exception {
        BibleActivity activity = AppDriver.start();
        AppDriver.importModule(activity, "TDC.dictionary.SQLite3",
                "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
                "INSERT INTO dictionary VALUES ('paix','La paix de Dieu'),('grâce','Faveur')");
        // It differs from a plain dictionary only by the info row whose type is atlas.
        AppDriver.importModule(activity, "TAT.dictionary.SQLite3",
                "INSERT INTO info VALUES ('type','atlas')",
                "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
                "INSERT INTO dictionary VALUES ('Rome','Capitale de l''empire')");
        activity.showReader(moduleId(activity, "LSG"), ROMANS_8_1, true);
        AppDriver.idle();

        activity.showNewWorkspaceTabChooser();
        AppDriver.idle();
        AppDriver.tapInDialog(R.string.ui_lexique_95a57ca);
        AppDriver.idle();
        // The lexicon choice is followed by a second prompt that picks the dictionary module.
        AppDriver.tapInDialog("TDC");
        AppDriver.tap(activity, "paix");
        AppDriver.waitForText(activity, "La paix de Dieu");

        activity.openBibleMapsTab();
        AppDriver.idle();
        // Opening the maps tab prompts for an atlas module, and TAT is chosen here.
        AppDriver.tapInDialog("TAT");
        AppDriver.tap(activity, "Rome");
        // The doubled quote in the SQL literal is stored as one apostrophe, which is why the
        // expected text has a single one.
        AppDriver.waitForText(activity, "Capitale de l'empire");
    }

    /** Links in dictionary and commentary articles open a topic and a Bible passage. */
    @Test
    public void articleLinksOpenTheirTargets() throws Exception {
        BibleActivity activity = AppDriver.start();
        // The paix article links to the topic grâce in the same dictionary.
        AppDriver.importModule(activity, "TDC.dictionary.SQLite3",
                "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
                "INSERT INTO dictionary VALUES ('paix','Voir <a href=\"S:grâce\">grâce</a>'),"
                        + "('grâce','Faveur imméritée')");
        // The commentary covers Romans 8:1 to 8:1, so it is found from ROMANS_8_1, and its link
        // points to the passage labelled Jn 1:1.
        AppDriver.importModule(activity, "TCM.commentaries.SQLite3",
                "CREATE TABLE commentaries (book_number INTEGER, chapter_number_from INTEGER,"
                        + " verse_number_from INTEGER, chapter_number_to INTEGER,"
                        + " verse_number_to INTEGER, text TEXT)",
                "INSERT INTO commentaries VALUES (520,8,1,8,1,'Comparer <a href=\"B:500 1:1\">Jn 1:1</a>')");
        String lsg = moduleId(activity, "LSG");

        activity.showArticle(moduleId(activity, "TDC"), null, "paix", null);
        clickLink(activity, "Voir", "grâce");
        AppDriver.waitForText(activity, "Faveur imméritée");

        activity.showArticle(moduleId(activity, "TCM"), ROMANS_8_1, null, lsg);
        clickLink(activity, "Comparer", "Jn 1:1");
        // The expected text is the bundled Bible's sample verse for John 1:1, which shows the link
        // left the commentary for the reader.
        AppDriver.waitForText(activity, "Texte d'exemple de Jean 1:1");
    }

    /**
     * A linear scan returns the first module whose abbreviation matches; if none matches it throws
     * an AssertionError naming the abbreviation, so a failed import shows up at once.
     */
    private static String moduleId(BibleActivity activity, String abbreviation) throws Exception {
        for (ModuleDescriptor module : activity.services().catalog().list()) {
            if (abbreviation.equals(module.getAbbreviation())) return module.getId();
        }
        throw new AssertionError("no module " + abbreviation);
    }

    /** Clicks the link labelled label in the text that starts with prefix. */
    private static void clickLink(BibleActivity activity, String prefix, String label) throws InterruptedException {
        AppDriver.waitForText(activity, prefix);
        // The view whose text starts with the prefix holds the link; the cast to Spanned assumes
        // the article was rendered with spans.
        TextView view = (TextView) AppDriver.find(activity.getWindow().getDecorView(), prefix);
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(label);
        // Only spans covering the label's first character are taken; for "Voir grâce" the label
        // starts at index 5, so the query runs over 5 to 6.
        ClickableSpan[] links = text.getSpans(at, at + 1, ClickableSpan.class);
        assertTrue(view.getText().toString(), links.length > 0);
        // The span's onClick is invoked directly rather than through a simulated touch, and idling
        // afterwards lets the navigation it queues run.
        links[0].onClick(view);
        AppDriver.idle();
    }
}
