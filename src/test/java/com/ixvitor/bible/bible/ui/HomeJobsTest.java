/*
 * Exercises the home dashboard, settings, first-run tour and info pages on a BibleActivity started
 * through AppDriver. Each action is checked by its effect on app services, the route, the
 * clipboard or the intent the activity starts. Cards are found by the text of their kicker label
 * and reached through parents. referenceOf reads the third child of the kicker's parent, so these
 * tests rest on that view nesting.
 */
package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The home dashboard, settings, the app tour and the info and FAQ pages. */
@RunWith(AppRunner.class)
public class HomeJobsTest {
    /** The daily verse comes from the bundled Bible; copy, share, memorize and open act on it. */
    @Test
    public void dailyVerseIsCopiedSharedMemorizedAndOpened() throws Exception {
        BibleActivity activity = AppDriver.start();
        View kicker = AppDriver.find(activity, R.string.ui_verset_du_jour_654ce39);
        // The kicker's grandparent is the whole card, which holds the copy, share and memorize
        // buttons searched below.
        ViewGroup card = (ViewGroup) kicker.getParent().getParent();
        // The reference is read only once it carries the " · LSG" suffix, meaning the bundled
        // Bible has filled the card.
        AppDriver.waitFor(() -> referenceOf(card).endsWith(" · LSG"));
        String reference = referenceOf(card);

        AppDriver.click(AppDriver.find(card, AppText.get(R.string.ui_copier_cdd28e1)));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text is the verse, a blank line, then the reference shown on the card.
        assertTrue(copied, copied.endsWith("\n\n" + reference));

        AppDriver.click(AppDriver.find(card, AppText.get(R.string.ui_partager_cbcb7f0)));
        // Sharing starts a chooser whose EXTRA_INTENT carries the same text that was copied.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(copied, shared.getStringExtra(Intent.EXTRA_TEXT));

        AppDriver.click(AppDriver.find(card, AppText.get(R.string.ui_memoriser_72c86d0)));
        AppDriver.waitFor(() -> "memorization".equals(activity.route()));
        // Memorizing opens the memorization route and stores exactly one card.
        assertEquals(1, activity.services().memorization().cards().size());

        activity.navigateTab("home");
        AppDriver.idle();
        // The card is looked up again after returning home and awaited until it shows the same
        // reference before it is clicked.
        ViewGroup verseCard = (ViewGroup) AppDriver.find(activity, R.string.ui_verset_du_jour_654ce39)
                .getParent().getParent();
        AppDriver.waitFor(() -> referenceOf(verseCard).equals(reference));
        AppDriver.click(verseCard);
        // The expected position comes from HomeReadingData instead of parsing the reference text.
        VerseRef verse = HomeReadingData.loadDailyVerse(activity.services()).ref;
        AppDriver.waitFor(() -> verse.equals(activity.readerPosition()));
    }

    /** The resume card continues at the last saved reading position. */
    @Test
    public void resumeCardContinuesTheLastReading() throws Exception {
        BibleActivity activity = AppDriver.start();
        BibleServices services = activity.services();
        String bible = services.findBible(Numbering.STANDARD);
        // Book 500, chapter 3, verse 16 under standard numbering, stored for the first standard
        // Bible the services find.
        VerseRef saved = new VerseRef(Numbering.STANDARD, 500, 3, 16);
        services.positions().save(bible, saved);
        services.appearance().setLastReadModule(bible);
        // The home widgets are refreshed only after both the position and the last-read module are
        // stored, so the resume card reflects them.
        activity.refreshHomeWidgets();
        AppDriver.tap(activity, R.string.ui_continuer_129ffff);
        AppDriver.waitFor(() -> saved.equals(activity.readerPosition()));
    }

    /** A card hidden from the home manager leaves the home screen. */
    @Test
    public void hiddenCardLeavesTheHomeScreen() throws Exception {
        BibleActivity activity = AppDriver.start();
        // The home manager button has no visible text and is found by its content description.
        AppDriver.click(AppDriver.described(activity.getWindow().getDecorView(),
                AppText.get(R.string.ui_gerer_les_raccourcis_et_les_cartes_de_laccueil_457e8dc)));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The toggle row is described by a label, the card name and a closing »; tapping it hides
        // the daily verse card before the sheet is closed.
        AppDriver.click(AppDriver.described(sheet, AppText.get(R.string.ui_afficher_la_carte_bc29c0a)
                + AppText.get(R.string.ui_verset_du_jour_41d952f) + " »"));
        AppDriver.click(AppDriver.find(sheet, AppText.get(R.string.ui_termine_3bc5972)));
        // The daily verse card is gone while the resume card stays.
        assertNull(AppDriver.find(activity, R.string.ui_verset_du_jour_654ce39));
        assertNotNull(AppDriver.find(activity, R.string.ui_reprendre_ma_lecture_f6bee60));
    }

    /** The sunset theme reopens settings with its status; the text grows by one step. */
    @Test
    public void settingsChangeThemeAndTextSize() throws Exception {
        BibleActivity activity = AppDriver.start();
        activity.openSettings();
        AppDriver.idle();
        BibleAppearance appearance = activity.services().appearance();
        AppDriver.tap(activity, R.string.ui_soleil_6d95262);
        assertEquals(BibleAppearance.Theme.SUNSET, appearance.getTheme());
        assertEquals("settings", activity.route());
        // The size before the click, compared after one click on the increase button.
        int size = appearance.getFontSizeSp();
        View root = activity.getWindow().getDecorView();
        // The increase button is clicked only once it reports enabled; the size must then be one
        // step larger.
        AppDriver.waitFor(() -> AppDriver.described(root,
                AppText.get(R.string.ui_augmenter_la_taille_du_texte_97cb11a)).isEnabled());
        AppDriver.click(AppDriver.described(root, AppText.get(R.string.ui_augmenter_la_taille_du_texte_97cb11a)));
        assertEquals(size + 1, appearance.getFontSizeSp());
    }

    /** The first-run tour walks its six pages and saves the typed name. */
    @Test
    public void firstRunTourSavesTheName() throws Exception {
        BibleActivity activity = AppDriver.start();
        Dialog tour = ShadowDialog.getLatestDialog();
        assertTrue(tour instanceof AppTourDialog && tour.isShowing());
        View root = tour.getWindow().getDecorView();
        // Five taps on next reach the name page, and the sixth tap below ends the tour.
        for (int page = 0; page < 5; page++) AppDriver.click(root.findViewWithTag("app-tour-next"));
        ((EditText) root.findViewWithTag("app-tour-name")).setText("  Marie ");
        AppDriver.click(root.findViewWithTag("app-tour-next"));
        AppDriver.waitFor(() -> !tour.isShowing());
        // The stored display name is the typed text with its surrounding spaces trimmed.
        assertEquals("Marie", activity.services().userProfile().load().displayName);
        assertEquals("bible", activity.route());
    }

    /** Release notes come from the assets, mail goes to support, the FAQ filters. */
    @Test
    public void infoShowsReleasesMailAndSearchableFaq() throws Exception {
        BibleActivity activity = AppDriver.start();
        activity.openBibleInfo();
        AppDriver.idle();
        View root = activity.getWindow().getDecorView();
        // Both release entries must appear on the info page.
        assertNotNull(AppDriver.find(root, "v2.3.202-beta"));
        assertNotNull(AppDriver.find(root, "v2.3.201"));
        AppDriver.tap(activity, R.string.ui_ecrire_un_message_944a9b5);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Writing a message starts an ACTION_SENDTO intent whose mailto data includes a subject.
        assertTrue(mail.getDataString().startsWith("mailto:support@example.com?subject="));

        activity.openBibleFaq();
        AppDriver.idle();
        // The FAQ search box is the first visible EditText under the window.
        EditText search = (EditText) AppDriver.first(root, view -> view instanceof EditText);
        search.setText("filtrer les categories");
        AppDriver.idle();
        // A matching query keeps one question and hides another; a query with no match shows the
        // empty-result text.
        assertNotNull(AppDriver.find(activity, R.string.ui_comment_filtrer_les_categories_de_modules_276fde6));
        assertNull(AppDriver.find(activity, R.string.ui_comment_rechercher_dans_les_modules_9b6e318));
        search.setText("zzzz");
        AppDriver.idle();
        assertNotNull(AppDriver.find(activity, R.string.ui_aucune_reponse_trouvee_c338e78));
    }

    /**
     * Reads the verse reference as the third child of the container that holds the kicker label.
     */
    private static String referenceOf(ViewGroup card) {
        ViewGroup content = (ViewGroup) AppDriver.find(card,
                AppText.get(R.string.ui_verset_du_jour_654ce39)).getParent();
        return ((TextView) content.getChildAt(2)).getText().toString();
    }
}
