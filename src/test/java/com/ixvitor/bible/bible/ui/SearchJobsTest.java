/*
 * Robolectric tests that drive the search screen through AppDriver, first for global search and
 * then for Bible search. Each test starts the activity and adds any content it needs before
 * opening search. It then types a query into the field, found by its hint, and waits for the
 * expected result text. The type helper advances the main looper's clock after each edit so that
 * the screen's pause-triggered search actually runs.
 */
package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Note;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.UUID;

/** Global search and Bible search. */
@RunWith(AppRunner.class)
public class SearchJobsTest {
    /** One query finds Bible verses, a commentary, a dictionary article and a note; a place by name. */
    @Test
    public void globalSearchFindsEveryKindOfContent() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        // The commentary covers chapter 8, verse 1 of book 520, which the bundled Bible names
        // Romains, and its text contains "Romains", so the one query should match it.
        AppDriver.importModule(activity, "TCM.commentaries.SQLite3",
                "CREATE TABLE commentaries (book_number INTEGER, chapter_number_from INTEGER,"
                        + " verse_number_from INTEGER, chapter_number_to INTEGER,"
                        + " verse_number_to INTEGER, text TEXT)",
                "INSERT INTO commentaries VALUES (520,8,1,8,1,'Paul écrit aux Romains')");
        AppDriver.importModule(activity, "TDC.dictionary.SQLite3",
                "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
                "INSERT INTO dictionary VALUES ('Épître','Lettre, ainsi celle aux Romains')");
        // The note's body contains "Romains", so the same query also finds this note among the
        // results.
        services.personal().saveNote(new Note(UUID.randomUUID().toString(), "", "Lecture",
                "Relire Romains", Note.ContentFormat.TEXT, null, null, 0, 0), 0);

        activity.openSearch();
        // This switches the scope to all content; the field's hint differs from the Bible-only
        // scope, so the field is looked up by this scope's hint.
        AppDriver.tap(activity, R.string.ui_tout_le_contenu_e0c0d66);
        EditText query = AppDriver.field(activity.getWindow().getDecorView(),
                R.string.ui_mot_expression_ou_reference_25200d0);
        type(query, "Romains");
        // The dictionary result is awaited first; the screen text is then read once and checked
        // for the verse, commentary and note results.
        AppDriver.waitForText(activity, AppText.get(R.string.ui_dictionnaire_4b29d63) + "Épître");
        String screen = AppDriver.screenText(activity);
        assertTrue(screen, screen.contains("Texte d'exemple de Romains 8:1"));
        assertTrue(screen, screen.contains(AppText.get(R.string.ui_commentaire_6c9617a) + "TCM"));
        assertTrue(screen, screen.contains(AppText.get(R.string.ui_note_623ce94)));

        // None of the content added in this test mentions Eden, so this result is expected under
        // the map label.
        type(query, "Eden");
        AppDriver.waitForText(activity, AppText.get(R.string.ui_carte_geo_b93183a) + "Eden");
    }

    /** A Bible search copies a selected result, narrows with a case-sensitive filter and is kept in the history. */
    @Test
    public void bibleSearchAppliesItsFiltersAndRemembersTheQuery() throws Exception {
        BibleActivity activity = AppDriver.start();
        activity.openSearch();
        AppDriver.idle();
        EditText query = AppDriver.field(activity.getWindow().getDecorView(),
                R.string.ui_mot_expression_ou_verset_08de685);
        type(query, "texte");
        AppDriver.waitForText(activity, AppText.get(R.string.ui_versets_affiches_47dfcb0));
        // A long press selects a result; copy puts its reference and text on the clipboard.
        AppDriver.waitFor(() -> AppDriver.find(activity.getWindow().getDecorView(), "Genèse 1:1 (LSG)") != null);
        View card = AppDriver.find(activity.getWindow().getDecorView(), "Genèse 1:1 (LSG)");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        AppDriver.tap(activity, R.string.ui_copier_cdd28e1);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("Texte d'exemple de Genèse 1:1"));

        AppDriver.tap(activity, R.string.ui_options_6bf5da9);
        AppDriver.tapInDialog(R.string.ui_respecter_la_casse_55e079d);
        AppDriver.tapInDialog(R.string.ui_appliquer_a4d6613);
        // Advancing the looper clock lets the search run again under the new filter. Since the
        // sample verses begin with a capital "Texte", a case-sensitive "texte" should match none
        // of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppDriver.waitForText(activity, AppText.get(R.string.ui_aucun_verset_ne_correspond_a_ces_criteres_4e81e39));
        // The history is kept per scope under the key "bible", and the query just run is expected
        // first in the list.
        assertEquals("texte", SearchHistoryUi.store(activity).recent("bible").get(0));
    }

    /** Types the text; the screen searches once typing has paused (260 ms of the looper's clock). */
    static void type(EditText field, String text) {
        field.setText(text);
        // The 300 ms clock advance exceeds the 260 ms pause, so exactly one search is triggered
        // after each setText.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
