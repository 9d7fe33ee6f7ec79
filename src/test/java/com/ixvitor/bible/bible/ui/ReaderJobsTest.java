package com.ixvitor.bible.bible.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvitor.bible.AppRunner;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.format.ModuleId;
import com.ixvitor.bible.i18n.AppText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/** Reading, passages, parallel reading, Strong's numbers, selection, cross-references, settings. */
@RunWith(AppRunner.class)
public class ReaderJobsTest {
    private static VerseRef ref(int book, int chapter, int verse) {
        return new VerseRef(Numbering.STANDARD, book, chapter, verse);
    }

    /**
     * The Bible tab opens the last-read module at its saved position, with the neighbouring chapters;
     * a restart from the launcher reopens the reader at the verse read last.
     */
    @Test
    public void readerOpensSavedPositionWithNeighbouringChapters() throws Exception {
        BibleActivity activity = AppDriver.start();
        String lsg = bible(activity);
        activity.services().positions().save(lsg, ref(230, 23, 3));
        activity.services().appearance().setLastReadModule(lsg);

        activity.navigateTab("bible");
        AppDriver.waitForText(activity, "Texte d'exemple de Psaumes 23:1 ");
        assertEquals(ref(230, 23, 3), activity.readerPosition());
        // Psalm 23 is short, so the chapters before (Psalm 1) and after (John 1) are streamed in.
        AppDriver.waitForText(activity, "Texte d'exemple de Psaumes 1:6 ");
        AppDriver.waitForText(activity, "Texte d'exemple de Jean 1:1 ");

        // A restart from the launcher reopens the reader's tab at that chapter, and the position stays.
        AppDriver.finishActivities();
        BibleActivity restarted = AppDriver.start();
        restarted.navigateTab("bible");
        AppDriver.waitForText(restarted, "Texte d'exemple de Psaumes 23:1 ");
        for (int i = 0; i < 20; i++) AppDriver.idle();
        assertEquals(23, topRow(restarted).getChapter());
        assertEquals(ref(230, 23, 3), savedPosition(restarted, lsg));
    }

    /** A typed reference and the chapter/verse picker open the passage and save the position. */
    @Test
    public void passagePickerAndTypedReferenceOpenThePassage() throws Exception {
        BibleActivity activity = AppDriver.start();
        String lsg = bible(activity);
        // A Bible with no readable passage leaves the reader without a position: the chapter list
        // then reports that no book is available.
        AppDriver.importModule(activity, "EMP.SQLite3",
                "CREATE TABLE books (book_number INTEGER, short_name TEXT, long_name TEXT)",
                "INSERT INTO books VALUES (10,'Gn','Genèse')",
                "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)");
        for (ModuleDescriptor module : activity.services().catalog().list()) {
            if ("EMP".equals(module.getAbbreviation())) activity.services().appearance().setLastReadModule(module.getId());
        }
        activity.navigateTab("bible");
        AppDriver.waitForText(activity, AppText.get(R.string.ui_cette_bible_ne_contient_pas_de_passage_lisible_3d151b1));
        tapPassageSelector(activity);
        tapAny(AppText.get(R.string.ui_choisir_un_chapitre_ba50e29));
        assertEquals(AppText.get(R.string.ui_aucun_livre_disponible_dans_cette_bible_012bcf9),
                ShadowToast.getTextOfLatestToast());

        activity.showReader(lsg, ref(10, 1, 1), true);
        AppDriver.waitForText(activity, "Texte d'exemple de Genèse 1:1 ");

        tapPassageSelector(activity);
        tapAny(AppText.get(R.string.ui_choisir_un_livre_990c0f2));
        AppDriver.waitFor(() -> findAny(v -> v instanceof EditText) != null);
        EditText entry = (EditText) findAny(v -> v instanceof EditText);
        // A reference to no known book is refused with a hint, and the sheet stays open.
        entry.setText("zzz 3:16");
        entry.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppDriver.idle();
        assertEquals(AppText.get(R.string.ui_verifiez_la_reference_par_exemple_jean_3_16_ou_3_16_dans_l_a38bf23),
                ShadowToast.getTextOfLatestToast());
        entry.setText("jean 3:16");
        entry.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppDriver.waitFor(() -> ref(500, 3, 16).equals(savedPosition(activity, lsg)));
        AppDriver.waitForText(activity, "Texte d'exemple de Jean 3:16 ");

        tapPassageSelector(activity);
        tapAny(AppText.get(R.string.ui_choisir_un_chapitre_ba50e29));
        // The chapter and verse sheets open after a background load, over a reader that also
        // shows verse numbers, so each tap waits for its sheet.
        String chapterOneLabel = AppText.get(R.string.ui_chapitre_b7d2035) + 1;
        Predicate<View> chapterOne = v -> chapterOneLabel.contentEquals(String.valueOf(v.getContentDescription()));
        AppDriver.waitFor(() -> findAny(chapterOne) != null);
        AppDriver.click(findAny(chapterOne));
        AppDriver.waitFor(() -> findAny(text("Jean 1" + AppText.get(R.string.ui_verset_1544cbf))) != null);
        tapAny("5");
        AppDriver.waitFor(() -> ref(500, 1, 5).equals(savedPosition(activity, lsg)));
    }

    /** The reading options open a second Bible beside the first, at the same passage. */
    @Test
    public void parallelReadingShowsTheSecondBible() throws Exception {
        BibleActivity activity = AppDriver.start();
        String str = install(activity, "STR", ModuleType.BIBLE, STRONG_BIBLE);
        activity.showReader(bible(activity), ref(500, 3, 16), true);
        AppDriver.waitForText(activity, "Texte d'exemple de Jean 3:16 ");

        openReadingOption(activity, AppText.get(R.string.ui_lire_en_parallele_ba3de84));
        tapAny("STR");
        tapAny(AppText.get(R.string.ui_cote_a_cote_3df26d4));
        AppDriver.waitForText(activity, "Version STR de Jean 3:16");
        assertTrue(activity.parallelReadingEnabled());
        assertEquals(str, activity.parallelModuleId());
    }

    /** On a tablet, the toolbar's parallel shortcut adds a lexicon pane beside the Bible. */
    @Test
    @Config(qualifiers = "w960dp-h640dp")
    public void tabletAddsALexiconPane() throws Exception {
        BibleActivity activity = AppDriver.start();
        String lexicon = install(activity, "STRD", ModuleType.DICTIONARY, STRONG_DICTIONARY);
        activity.showReader(bible(activity), ref(500, 3, 16), true);
        AppDriver.waitForText(activity, "Texte d'exemple de Jean 3:16 ");

        String parallel = AppText.get(R.string.ui_lire_en_parallele_ba3de84);
        findAny(v -> parallel.contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        AppDriver.idle();
        tapAny(AppText.get(R.string.ui_lexique_95a57ca));
        tapAny("STRD");
        AppDriver.waitFor(() -> activity.tabletParallelPanes().size() == 1);
        ReaderState.TabletPaneState pane = activity.tabletParallelPanes().get(0);
        assertEquals("lexicon", pane.getKind());
        assertEquals(lexicon, pane.getModuleId());
        AppDriver.waitFor(() -> findAny(text("G2316")) != null);
    }

    /** A Strong's number tapped in the text opens its definition, whose occurrences open the verse. */
    @Test
    public void strongNumberOpensDefinitionAndOccurrences() throws Exception {
        BibleActivity activity = AppDriver.start();
        String str = install(activity, "STR", ModuleType.BIBLE, STRONG_BIBLE);
        install(activity, "STRD", ModuleType.DICTIONARY, STRONG_DICTIONARY);
        activity.services().appearance().setStrongDisplayMode(BibleAppearance.StrongDisplayMode.NUMBERS);
        VerseRef verse = ref(500, 3, 16);
        activity.showReader(str, verse, true);
        AppDriver.waitForText(activity, "Version STR de Jean 3:16");

        TextView body = (TextView) findAny(v -> v instanceof TextView && verse.equals(v.getTag()));
        // The touch lands on the badge, where the text's own layout places it.
        int offset = body.getText().toString().indexOf("2316");
        android.text.Layout layout = body.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = body.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        float y = body.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.waitFor(() -> findAny(text("Définition d'exemple de G2316")) != null);

        // The occurrences list both verses carrying G2316; the second one opens in the reader.
        tapAny(AppText.get(R.string.ui_afficher_les_versets_associes_a2d673b));
        AppDriver.waitFor(() -> findAny(text(AppText.get(R.string.ui_ouvrir_42c0774))) != null);
        View card = (View) findAny(text("Version STR de Jean 3:17")).getParent();
        AppDriver.first(card, text(AppText.get(R.string.ui_ouvrir_42c0774))).performClick();
        AppDriver.waitFor(() -> ref(500, 3, 17).equals(savedPosition(activity, str)) && findAny(text("Définition d'exemple")) == null);
    }

    /** A selected verse is underlined through the annotation picker and copied. */
    @Test
    public void selectedVerseIsUnderlinedAndCopied() throws Exception {
        BibleActivity activity = AppDriver.start();
        String lsg = bible(activity);
        VerseRef verse = ref(500, 3, 16);
        activity.showReader(lsg, verse, true);
        AppDriver.waitForText(activity, "Texte d'exemple de Jean 3:16 ");

        selectVerse(activity, verse);
        tapAny(AppText.get(R.string.ui_surligner_b48e1e0));
        tapAny(AppText.get(R.string.ui_souligner_bb50234));
        tapAny(AppText.get(R.string.ui_enregistrer_f7c8bcd));
        AppDriver.waitFor(() -> {
            try {
                for (VerseAnnotation a : activity.services().personal().annotationsForChapter(verse, lsg)) {
                    if (a.getType() == VerseAnnotation.Type.UNDERLINE && a.getRange().getStart().equals(verse)) return true;
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        selectVerse(activity, verse);
        tapAny(AppText.get(R.string.ui_copier_cdd28e1));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("Texte d'exemple de Jean 3:16"));
    }

    /** John 3:16 shows its cross-reference mark; the sheet lists Romans 8:12 and opens it. */
    @Test
    public void crossReferenceSheetOpensTheTarget() throws Exception {
        BibleActivity activity = AppDriver.start();
        String lsg = bible(activity);
        activity.showReader(lsg, ref(500, 3, 16), true);
        String mark = AppText.get(R.string.ui_references_croisees_du_verset_52b62ad) + "3:16";
        AppDriver.waitFor(() -> findAny(v -> v.isShown() && mark.contentEquals(String.valueOf(v.getContentDescription()))) != null);
        findAny(v -> mark.contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        AppDriver.idle();
        AppDriver.waitFor(() -> findAny(text("Texte d'exemple de Romains 8:12")) != null);

        tapAny(AppText.get(R.string.ui_ouvrir_42c0774));
        AppDriver.waitFor(() -> ref(520, 8, 12).equals(activity.readerPosition()));
    }

    /** The reading options open the appearance widget, whose A+ enlarges the text. */
    @Test
    public void readingOptionsChangeTheTextSize() throws Exception {
        BibleActivity activity = AppDriver.start();
        activity.showReader(bible(activity), ref(500, 3, 16), true);
        AppDriver.waitForText(activity, "Texte d'exemple de Jean 3:16 ");
        int size = activity.services().appearance().getFontSizeSp();

        openReadingOption(activity, null);
        // The widget hides itself after three idle seconds, which an idle pass of the looper plays through
        // at once; so the sheet's tap runs task by task until the widget stands, then A+ is tapped.
        AppDriver.waitFor(() -> findAny(text(AppText.get(R.string.ui_modifier_lapparence_d51a163))) != null);
        View entry = findAny(text(AppText.get(R.string.ui_modifier_lapparence_d51a163)));
        while (!entry.isClickable()) entry = (View) entry.getParent();
        entry.performClick();
        Object screen = field(activity, "activeReaderScreen");
        for (int i = 0; i < 50 && field(screen, "appearanceWidget") == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        PopupWindow popup = (PopupWindow) field(screen, "appearanceWidget", "window");
        assertTrue(popup.isShowing());
        AppDriver.first(popup.getContentView(), text("A+")).performClick();
        assertEquals(size + 1, activity.services().appearance().getFontSizeSp());
    }

    // --- helpers ---

    /** A Bible of two verses whose last word carries Strong's G2316, and its Strong's dictionary. */
    private static final String[] STRONG_BIBLE = {
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('description', 'STR'), ('strong_numbers', 'true'), ('russian_numbering', 'false')",
            "CREATE TABLE books (book_color TEXT, book_number NUMERIC, short_name TEXT, long_name TEXT)",
            "INSERT INTO books VALUES ('#ff9fb4', 500, 'Jn', 'Jean')",
            "CREATE TABLE verses (book_number NUMERIC, chapter NUMERIC, verse NUMERIC, text TEXT)",
            "INSERT INTO verses VALUES (500, 3, 16, 'Version STR de Jean 3:16 : Dieu<S>2316</S>'),"
                    + " (500, 3, 17, 'Version STR de Jean 3:17 : Dieu<S>2316</S>')"};
    private static final String[] STRONG_DICTIONARY = {
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('description', 'STRD'), ('is_strong', 'true')",
            "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
            "INSERT INTO dictionary VALUES ('G2316', 'Définition d''exemple de G2316')"};

    /** Writes a module made of the statements and registers it, active, as the bundled Bible is. */
    private static String install(BibleActivity activity, String abbreviation, ModuleType type, String[] sql) throws Exception {
        BibleServices services = activity.services();
        File made = new File(activity.getCacheDir(), abbreviation + ".SQLite3");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(made, null)) {
            for (String statement : sql) db.execSQL(statement);
        }
        byte[] bytes = Files.readAllBytes(made.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        String id = ModuleId.of(abbreviation, type, sha.toString());
        Files.write(services.files().file(id).toPath(), bytes);
        Map<String, String> metadata = new TreeMap<>();
        metadata.put("description", abbreviation);
        if (type == ModuleType.BIBLE) metadata.put("strong_numbers", "true");
        services.catalog().register(new ModuleDescriptor(id, abbreviation, type,
                abbreviation + (type == ModuleType.BIBLE ? ".SQLite3" : ".dictionary.SQLite3"), sha.toString(), metadata, true));
        return id;
    }

    /** Opens the reader's options sheet and, when entry is given, taps it there. */
    private static void openReadingOption(BibleActivity activity, String entry) throws InterruptedException {
        String options = AppText.get(R.string.ui_options_de_lecture_729bd06);
        findAny(v -> options.contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        AppDriver.idle();
        if (entry != null) tapAny(entry);
    }

    private static Object field(Object owner, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            owner = f.get(owner);
        }
        return owner;
    }

    private static String bible(BibleActivity activity) throws Exception {
        for (ModuleDescriptor module : activity.services().catalog().list()) {
            if (module.getType() == ModuleType.BIBLE && "LSG".equals(module.getAbbreviation())) return module.getId();
        }
        throw new AssertionError("no LSG");
    }

    private static VerseRef savedPosition(BibleActivity activity, String moduleId) {
        try {
            return activity.services().positions().load(moduleId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The verse of the first row that reaches below the top of the reader's viewport. */
    private static VerseRef topRow(BibleActivity activity) {
        View scroll = findAny(v -> v instanceof BibleReaderScrollView);
        int[] at = new int[2];
        scroll.getLocationInWindow(at);
        int top = at[1];
        return (VerseRef) AppDriver.first(scroll, v -> {
            if (!(v.getTag() instanceof VerseRef)) return false;
            int[] row = new int[2];
            v.getLocationInWindow(row);
            return row[1] + v.getHeight() > top;
        }).getTag();
    }

    private static void tapPassageSelector(BibleActivity activity) throws InterruptedException {
        String prompt = AppText.get(R.string.ui_options_de_lecture_729bd06);
        View more = findAny(v -> prompt.contentEquals(String.valueOf(v.getContentDescription())));
        // The passage selector is the first entry of the toolbar's action row, before the translation chip.
        View row = more.getParent() instanceof ViewGroup ? (View) more.getParent() : null;
        View selector = AppDriver.first(row, v -> v.isClickable() && v instanceof ViewGroup
                && ((ViewGroup) v).getChildCount() == 2
                && ((ViewGroup) v).getChildAt(0) instanceof TextView && v.hasOnClickListeners());
        selector.performClick();
        AppDriver.idle();
    }

    private static void selectVerse(BibleActivity activity, VerseRef verse) throws InterruptedException {
        View row = activity.getWindow().getDecorView().findViewWithTag(verse);
        row.performClick();
        AppDriver.idle();
    }

    private static Predicate<View> text(String prefix) {
        return v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix);
    }

    /** Waits for a shown text starting with prefix in any window (activity, dialogs, popups) and taps it. */
    private static void tapAny(String prefix) throws InterruptedException {
        AppDriver.waitFor(() -> findAny(text(prefix)) != null);
        AppDriver.click(findAny(text(prefix)));
    }

    /** The first shown view matching the test, searching the newest window first. */
    private static View findAny(Predicate<View> test) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = AppDriver.first(roots.get(i), test);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
