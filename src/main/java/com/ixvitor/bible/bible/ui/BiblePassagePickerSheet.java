/*
 * Shows a bottom-sheet dialog for picking a Bible book or a chapter, plus a small standalone verse
 * grid, and turns typed text into a direct book, chapter and verse reference. The static `show…`
 * entry points filter their input, build one instance and call `show()`, which builds the header,
 * search row and scrolling list once. After that, every keystroke and every layout change calls
 * `render()`, which rebuilds the list from scratch out of the parsed query. Parsing is pure and
 * static: text is normalized, matched against each book's aliases by prefix, and the remainder is
 * read as chapter and verse. Every selection goes through `dismissThen`, so the listener runs only
 * after the dialog has closed.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Feuille unique et réactive : sélection éclair d'un livre ou d'un chapitre, avec références directes. */
public final class BiblePassagePickerSheet {
    /**
     * Receives the single outcome of the sheet. Each callback is invoked from the dialog's dismiss
     * listener, and only while the activity is still neither finishing nor destroyed.
     */
    public interface Listener {
        void onBookSelected(Book book);
        void onChapterSelected(int chapter);
        void onReferenceSelected(Book book, int chapter, int verse);
    }

    /**
     * BOOKS and CHAPTERS share one sheet, but they differ in layout count, hint text, filtering
     * and what Enter does.
     */
    private enum Kind { BOOKS, CHAPTERS }
    /**
     * Shared-preferences file holding the chosen layout index under the key "books" or "chapters",
     * so each kind remembers its own layout separately.
     */
    private static final String PREFERENCES = "bible-selector-layout-v1";
    /**
     * Layout indices for the book sheet. The layout button cycles through them in numeric order, 0
     * to 3.
     */
    private static final int BOOK_CANONICAL = 0, BOOK_TESTAMENT_GRID = 1;
    private static final int BOOK_ALPHABETICAL = 2, BOOK_ALL = 3;
    /**
     * Layout indices for the chapter sheet. They cycle 0 to 2.
     */
    private static final int CHAPTER_COMPACT = 0, CHAPTER_SPACIOUS = 1, CHAPTER_LIST = 2;
    /**
     * Matches the part after the book name, applied to normalized text: an optional "chapitre",
     * then a one- to three-digit chapter, then either ":" and a verse or whitespace and a verse,
     * each with an optional "verset". "3", "3:16", "3 16" and "chapitre 3 verset 16" all match,
     * and group 1 holds the chapter. Group 2 holds the verse after a colon and group 3 the verse
     * after a space.
     */
    private static final Pattern CURRENT_BOOK_REFERENCE =
            Pattern.compile("^(?:chapitre\\s+)?(\\d{1,3})(?:\\s*:\\s*(?:verset\\s*)?(\\d{1,3})|\\s+(?:verset\\s*)?(\\d{1,3}))?$");

    private final Activity activity;
    private final Kind kind;
    private final String title;
    /**
     * Defensive copies taken in the constructor, so later changes to the caller's lists do not
     * affect the sheet. For chapters, `books` is still needed to parse references to other books.
     */
    private final List<Book> books;
    private final List<Integer> chapters;
    /**
     * -1 for chapters is never passed here. For books, `selectedChapter` is -1, so no chapter is
     * ever highlighted.
     */
    private final int selectedBookNumber;
    private final int selectedChapter;
    private final Listener listener;
    /**
     * When non-null, the top-right button becomes "back" and runs this after dismissal instead of
     * just closing.
     */
    private final Runnable onBack;
    private final Dialog dialog;
    /**
     * Container for the result rows and grids. `render()` empties and refills it on every query or
     * layout change.
     */
    private final LinearLayout items;
    private final ScrollView scroll;
    private final TextView empty;
    private final FrameLayout layoutButton;
    private final TextView layoutCaption;
    private final EditText entry;
    /**
     * Current layout index, read from preferences at construction and rewritten each time the
     * layout button is pressed.
     */
    private int layout;

    private BiblePassagePickerSheet(Activity activity, Kind kind, String title, List<Book> books,
            List<Integer> chapters, int selectedBookNumber, int selectedChapter, Listener listener, Runnable onBack) {
        this.activity = activity;
        this.kind = kind;
        this.title = title;
        // A null list becomes an immutable empty list, so the rest of the code can iterate without
        // null checks.
        this.books = books == null ? Collections.emptyList() : new ArrayList<>(books);
        this.chapters = chapters == null ? Collections.emptyList() : new ArrayList<>(chapters);
        this.selectedBookNumber = selectedBookNumber;
        this.selectedChapter = selectedChapter;
        this.listener = listener;
        this.onBack = onBack;
        // The default is the first layout of each kind when nothing has been saved yet.
        int saved = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE)
                .getInt(kind == Kind.BOOKS ? "books" : "chapters", kind == Kind.BOOKS ? BOOK_CANONICAL : CHAPTER_COMPACT);
        // Clamps a stored value into the valid range for this kind. A stored 7 for chapters
        // becomes 2, and -1 becomes 0.
        this.layout = Math.max(0, Math.min(kind == Kind.BOOKS ? BOOK_ALL : CHAPTER_LIST, saved));
        this.dialog = new Dialog(activity);
        this.items = BibleUi.column(activity);
        this.scroll = new ScrollView(activity);
        this.empty = BibleUi.text(activity, AppText.get(R.string.ui_aucun_resultat_9e524fe), 14, 0xFF70758D);
        this.layoutButton = new FrameLayout(activity);
        this.layoutCaption = BibleUi.text(activity, "", 11, 0xFF70758D);
        this.entry = new EditText(activity);
    }

    public static void showBooks(Activity activity, List<Book> books, int selectedBookNumber, Listener listener) {
        showBooks(activity, books, selectedBookNumber, listener, null);
    }

    public static void showBooks(Activity activity, List<Book> books, int selectedBookNumber, Listener listener, Runnable onBack) {
        // Missing activity, list or listener makes the call a silent no-op rather than an error.
        if (!canShow(activity) || books == null || listener == null) return;
        ArrayList<Book> present = new ArrayList<Book>();
        // Only books reporting `isPresent()` are offered. If none remain, no sheet appears at all.
        for (Book book : books) if (book != null && book.isPresent()) present.add(book);
        if (present.isEmpty()) return;
        // The chapter argument is -1 because a book sheet has no current chapter to highlight.
        new BiblePassagePickerSheet(activity, Kind.BOOKS, AppText.get(R.string.ui_livre_5c0c4cd), present,
                Collections.<Integer>emptyList(), selectedBookNumber, -1, listener, onBack).show();
    }

    public static void showVerses(Activity activity, String title, List<Integer> verses, IntConsumer onVerseSelected) {
        showVerses(activity, title, verses, onVerseSelected, null);
    }

    public static void showVerses(Activity activity, String title, List<Integer> verses,
            IntConsumer onVerseSelected, Runnable onBack) {
        // Builds a plain five-column verse grid without search or layout switching. It is
        // independent of the instance-based book and chapter sheet.
        if (!canShow(activity) || verses.isEmpty()) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout content = BibleUi.column(activity);
        BibleUi.pad(activity, content);
        content.setBackground(BibleUi.rounded(activity, 0xFFFDFDFF, 24));
        content.addView(BibleUi.pageHeader(activity, title + AppText.get(R.string.ui_verset_1544cbf),
                AppText.get(R.string.ui_retour_e5befb1), () -> {
                    if (onBack == null) dialog.dismiss();
                    else { dialog.setOnDismissListener(_ignored -> { if (canShow(activity)) onBack.run(); }); dialog.dismiss(); }
                }, null, null, null));
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(5);
        for (Integer verse : verses) {
            TextView chip = BibleUi.chip(activity, Integer.toString(verse), false, () -> {
                // Dismisses first and then reports the verse, re-checking the activity because the
                // callback may be delivered after it started finishing.
                dialog.dismiss();
                if (canShow(activity)) onVerseSelected.accept(verse);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Width 0 with column weight 1 makes all five chips share the row width equally.
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.width = 0;
            params.height = BibleUi.dp(activity, 48);
            params.setMargins(BibleUi.dp(activity, 3), BibleUi.dp(activity, 3), BibleUi.dp(activity, 3), BibleUi.dp(activity, 3));
            grid.addView(chip, params);
        }
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The grid area is capped at the smaller of 400dp and 55% of the screen height. For
        // example, a 2000px-tall screen gives 1100px unless 400dp is smaller on that density.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1,
                Math.min(BibleUi.dp(activity, 400), Math.round(screenHeight * 0.55f)));
        content.addView(BibleUi.scroll(activity, grid), scrollParams);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
        // The width is applied after `show()`, once the window has been laid out with its content.
        if (window != null) window.setLayout(BibleUi.sheetWidth(activity, 560, 840), -2);
    }

    public static void showChapters(Activity activity, String title, List<Book> books, List<Integer> chapters,
            int selectedBookNumber, int selectedChapter, Listener listener) {
        showChapters(activity, title, books, chapters, selectedBookNumber, selectedChapter, listener, null);
    }

    public static void showChapters(Activity activity, String title, List<Book> books, List<Integer> chapters,
            int selectedBookNumber, int selectedChapter, Listener listener, Runnable onBack) {
        // A chapter sheet needs a non-empty chapter list. Unlike `showBooks`, it still opens when
        // no present book remains, because chapter choice does not depend on books.
        if (!canShow(activity) || books == null || chapters == null || listener == null || chapters.isEmpty()) return;
        ArrayList<Book> present = new ArrayList<Book>();
        for (Book book : books) if (book != null && book.isPresent()) present.add(book);
        // A null or blank title falls back to the localized default chapter heading.
        new BiblePassagePickerSheet(activity, Kind.CHAPTERS, title == null || title.trim().isEmpty() ? AppText.get(R.string.ui_chapitre_b5cfb45) : title,
                present, chapters, selectedBookNumber, selectedChapter, listener, onBack).show();
    }

    /**
     * Checked before showing and again before every deferred callback, since dismiss listeners can
     * fire while the activity is being torn down.
     */
    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void show() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        BibleSheetLayout content = new BibleSheetLayout(activity);
        // The 18dp left and right padding here is the 36dp subtracted from the sheet width when
        // grid columns are computed.
        content.setPadding(BibleUi.dp(activity, 18), BibleUi.dp(activity, 10), BibleUi.dp(activity, 18), BibleUi.dp(activity, 16));
        GradientDrawable background = BibleUi.rounded(activity, 0xFFFDFDFF, 28);
        background.setStroke(BibleUi.dp(activity, 1), BibleUi.dark(activity) ? 0xFF393A47 : 0xFFEDF0F8);
        content.setBackground(background);
        content.setElevation(BibleUi.dp(activity, 12));

        // Poignée de glissement pour fermer la feuille.
        FrameLayout dragTrack = new FrameLayout(activity);
        // An 18dp tall strip that holds the 38×4dp handle. The whole strip, not just the handle,
        // is passed to `BibleSheetDragDismiss` as the drag target.
        content.addView(dragTrack, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 18)));
        View handle = new View(activity);
        GradientDrawable handleBackground = new GradientDrawable();
        handleBackground.setColor(BibleUi.dark(activity) ? 0xFF565866 : 0xFFDFE2EB);
        handleBackground.setCornerRadius(BibleUi.dp(activity, 4));
        handle.setBackground(handleBackground);
        dragTrack.addView(handle, new FrameLayout.LayoutParams(BibleUi.dp(activity, 38), BibleUi.dp(activity, 4), Gravity.CENTER));
        BibleSheetDragDismiss.attach(activity, dialog, content, dragTrack);

        LinearLayout header = BibleUi.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
        headerParams.topMargin = BibleUi.dp(activity, 3);
        headerParams.bottomMargin = BibleUi.dp(activity, 8);
        content.addView(header, headerParams);
        TextView heading = BibleUi.text(activity, title, 20, 0xFF111111);
        heading.setTypeface(BibleUi.sans(activity, 600));
        heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout titleStack = BibleUi.column(activity);
        titleStack.addView(heading);
        layoutCaption.setSingleLine(true);
        layoutCaption.setEllipsize(TextUtils.TruncateAt.END);
        titleStack.addView(layoutCaption);
        header.addView(titleStack, new LinearLayout.LayoutParams(0, -2, 1));
        // Must run before the button is added so its icons and caption reflect the layout loaded
        // from preferences.
        configureLayoutButton();
        layoutButton.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, BibleUi.background(activity), 19),
                0x227052FF));
        layoutButton.setFocusable(true);
        // Advances to the next layout and wraps. For books, (3 + 1) % 4 = 0 returns to the
        // canonical list. The new index is persisted, then the icon and the list are rebuilt.
        layoutButton.setOnClickListener(_ignored -> {
            int count = kind == Kind.BOOKS ? 4 : 3;
            layout = (layout + 1) % count;
            activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE).edit()
                    .putInt(kind == Kind.BOOKS ? "books" : "chapters", layout).apply();
            configureLayoutButton();
            render();
        });
        BibleUi.pressAnimation(layoutButton);
        header.addView(layoutButton, new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44)));
        String actionIcon = onBack == null ? "close" : "back";
        String actionDescription = AppText.get(onBack == null ? R.string.ui_fermer_5ab4ec6 : R.string.ui_retour_e5befb1);
        // The no-op click handler passed here is replaced a few lines below, once `onBack` decides
        // between closing and going back.
        FrameLayout closeOrBack = BibleUi.iconButton(activity, actionIcon, actionDescription, () -> {});
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48));
        closeParams.leftMargin = BibleUi.dp(activity, 6);
        header.addView(closeOrBack, closeParams);
        closeOrBack.setOnClickListener(_ignored -> {
            if (onBack == null) {
                dialog.dismiss();
            } else {
                // Going back dismisses first and then runs `onBack`, so the previous sheet is not
                // opened on top of this one.
                dismissThen(onBack);
            }
        });

        LinearLayout searchRow = BibleUi.row(activity);
        searchRow.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
        searchRow.setBackground(BibleUi.rounded(activity, BibleUi.background(activity), 22));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 48));
        searchParams.bottomMargin = BibleUi.dp(activity, 4);
        content.addView(searchRow, searchParams);
        searchRow.addView(new BibleIconView(activity, "search", BibleUi.textColor(activity, 0xFF70758D)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20)));
        entry.setSingleLine(true);
        entry.setTextSize(14);
        entry.setTextColor(BibleUi.textColor(activity, 0xFF111111));
        entry.setHintTextColor(BibleUi.textColor(activity, 0xFF70758D));
        entry.setHint(AppText.get(kind == Kind.CHAPTERS ? R.string.ui_livre_ou_chapitre_verset_c98e934 : R.string.ui_livre_ou_reference_88768ab));
        // With suggestions turned off, keyboard autocorrect does not rewrite abbreviations such as
        // book codes before they are parsed.
        entry.setImeOptions(EditorInfo.IME_ACTION_GO); entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        entry.setBackgroundColor(Color.TRANSPARENT);
        entry.setPadding(BibleUi.dp(activity, 8), 0, 0, 0);
        entry.setTypeface(BibleUi.sans(activity, 400));
        searchRow.addView(entry, new LinearLayout.LayoutParams(0, -2, 1));
        // Search history is bound under the key "books" for book sheets. Chapter sheets use a key
        // that includes the selected book number, so each book has its own key.
        SearchHistoryUi.bind(activity, searchRow, entry, kind == Kind.BOOKS ? "books"
                : "chapters:" + selectedBookNumber, () -> canShow(activity));
        TextView help = BibleUi.text(activity, kind == Kind.CHAPTERS
                ? AppText.get(R.string.ui_saisissez_un_livre_et_une_reference_ou_3_16_dans_le_livre__79e0d85)
                : AppText.get(R.string.ui_saisissez_un_nom_une_abreviation_ou_une_reference_comme_je_ebf8721), 11, 0xFF70758D);
        help.setPadding(BibleUi.dp(activity, 3), BibleUi.dp(activity, 1), 0, BibleUi.dp(activity, 8));
        content.addView(help);

        // La liste défile dans une hauteur bornée par 58 % de l'écran.
        scroll.setFillViewport(false); scroll.setClipToPadding(false);
        // The list height is max(80dp, min(520dp, 58% of the screen)). `render()` recomputes it,
        // because the show-all book layout switches to a match-parent height.
        scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(items, new FrameLayout.LayoutParams(-1, -2));
        int listHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.58f);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(BibleUi.dp(activity, 80), Math.min(BibleUi.dp(activity, 520), listHeight))));
        content.addView(scroll);
        // Must follow `addView(scroll)`: `render()` later casts the scroll's parent to
        // `BibleSheetLayout`, and that cast only holds once the scroll sits inside `content`.
        content.constrainScroll(scroll);
        empty.setGravity(Gravity.CENTER); empty.setVisibility(View.GONE);
        // The empty-state label keeps a fixed 62dp height and is shown in place of the scroll
        // whenever `render()` produces zero entries.
        content.addView(empty, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 62)));

        entry.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every edit rebuilds the list and returns to the top, so the best match for the new
            // text is visible.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { render(); scroll.scrollTo(0, 0); }
            @Override public void afterTextChanged(Editable s) {}
        });
        entry.setOnEditorActionListener((view, actionId, event) -> {
            // A hardware Enter counts only on key-down, so one physical press triggers a single
            // submission.
            boolean keyboardDone = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || keyboardDone) {
                submitEntry(); return true;
            }
            return false;
        });
        // The first render happens before `show()`, so the dialog opens already filled. At that
        // point `render()` skips the window resize because the dialog is not yet showing.
        render();
        dialog.setContentView(content.scrollContainer());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setWindowAnimations(R.style.BibleChoiceSheetAnimation);
            // The keyboard stays hidden when the sheet opens, and the window resizes instead of
            // being covered when the user taps the search field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            attributes.dimAmount = 0.28f; window.setAttributes(attributes);
            // La barre de navigation prend la couleur de surface de la feuille.
            window.setNavigationBarColor(BibleUi.surface(activity));
            int flags = window.getDecorView().getSystemUiVisibility();
            // The light-navigation-bar flag is cleared in dark mode and set otherwise, so the
            // bar's icons stay readable against the sheet colour.
            flags = BibleUi.dark(activity) ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
        dialog.show();
        if (window != null) {
            // The show-all book layout asks for a wider sheet, 1120 instead of 920, to fit more
            // tiles per row. `render()` uses the same two values when the layout changes.
            int desiredWidth = kind == Kind.BOOKS && layout == BOOK_ALL ? 1120 : 920;
            window.setLayout(BibleUi.sheetWidth(activity, 600, desiredWidth), -2);
        }
    }

    /**
     * Rebuilds the button from scratch on every call: a grid or list icon according to the current
     * layout, plus a small "sync" badge in the bottom-end corner. It also updates the caption and
     * the spoken description to name the current mode.
     */
    private void configureLayoutButton() {
        boolean grid;
        String value;
        if (kind == Kind.BOOKS) {
            if (layout == BOOK_TESTAMENT_GRID) value = AppText.get(R.string.ui_grille_par_testament_85699d9);
            else if (layout == BOOK_ALL) value = AppText.get(R.string.ui_tout_afficher_a3b5b59);
            else value = AppText.get(layout == BOOK_ALPHABETICAL ? R.string.ui_liste_alphabetique_69c1ae4
                    : R.string.ui_liste_canonique_c7c3083);
            // Only the testament grid and show-all layouts count as grids for books. For chapters,
            // every layout except the list is a grid.
            grid = layout == BOOK_TESTAMENT_GRID || layout == BOOK_ALL;
        } else {
            value = layout == CHAPTER_SPACIOUS ? AppText.get(R.string.ui_grille_aeree_b70abe7)
                    : AppText.get(layout == CHAPTER_LIST ? R.string.ui_liste_4231be1 : R.string.ui_grille_compacte_674b750);
            grid = layout != CHAPTER_LIST;
        }
        layoutCaption.setText(value);
        layoutButton.setContentDescription(AppText.get(R.string.ui_changer_la_disposition_mode_actuel_028c0bd) + value);
        layoutButton.removeAllViews();
        layoutButton.addView(new BibleIconView(activity, grid ? "grid" : "list", BibleUi.accent(activity)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22), Gravity.CENTER));
        BibleIconView cycle = new BibleIconView(activity, "sync", BibleUi.accent(activity));
        cycle.setBackground(BibleUi.rounded(activity, 0xFFFDFDFF, 9));
        // The badge is decorative, and the button's content description already names the mode.
        cycle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(BibleUi.dp(activity, 17), BibleUi.dp(activity, 17),
                Gravity.BOTTOM | Gravity.END);
        layoutButton.addView(cycle, badge);
    }

    /**
     * Rebuilds the whole result list from the current query. First it adds an "open passage" row
     * when the text is an explicit reference. Books then get tiles or rows. Chapters get matching
     * book rows when the query has letters, otherwise the filtered chapter numbers. It finally
     * toggles between the scroll and the empty-state label.
     */
    private void render() {
        boolean wideBooks = kind == Kind.BOOKS && layout == BOOK_ALL;
        int listHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.58f);
        // The show-all book layout lets the scroll take the full available height (-1). Every
        // other layout uses the bounded height computed when the sheet was built.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, wideBooks ? -1
                : Math.max(BibleUi.dp(activity, 80), Math.min(BibleUi.dp(activity, 520), listHeight))));
        ((BibleSheetLayout) scroll.getParent()).constrainScroll(scroll);
        // The window can only be resized once showing. Before the first `show()`, `show()` itself
        // sets the width.
        if (dialog.isShowing()) {
            dialog.getWindow().setLayout(BibleUi.sheetWidth(activity, 600, wideBooks ? 1120 : 920), -2);
        }
        String query = entry.getText() == null ? "" : entry.getText().toString().trim();
        items.removeAllViews();
        int entries = 0;
        ParsedInput direct = parseReference(query, books);
        // In a chapter sheet, text without a book prefix such as "3:16" is read as a reference
        // into the current book. This applies only when no book name matched.
        if (direct == null && kind == Kind.CHAPTERS) direct = parseCurrentBookReference(query);
        // A bare number in a chapter sheet, such as "3", parses as chapter 3 but has no verse and
        // no letters, so it filters the grid instead of producing a reference row. "3:16" or "jean
        // 3" does produce the row.
        boolean explicitChapterReference = direct != null && direct.chapter > 0
                && (direct.verse > 0 || containsLetters(query));
        if (explicitChapterReference) { addReferenceAction(direct); entries++; }

        List<Book> bookMatches = query.isEmpty() ? Collections.<Book>emptyList() : findBookSuggestions(query, books);
        // Book rows replace the chapter grid in a chapter sheet only when the query has letters.
        // Digit-only queries always filter chapters.
        boolean showBookMatches = containsLetters(query) && !bookMatches.isEmpty();
        if (kind == Kind.BOOKS) {
            // An empty query lists every present book in the current layout.
            if (query.isEmpty()) bookMatches = books;
            if (bookMatches.isEmpty() && !query.isEmpty()) bookMatches = findBookSuggestions(query, books);
            entries += addBookChoices(bookMatches);
        } else {
            // Each book row carries a reference parsed against that specific book, so tapping it
            // can jump straight to a chapter.
            entries += showBookMatches ? addBookRows(bookMatches, query) : addChapterChoices(query);
        }
        // The empty text distinguishes "nothing to show" (empty query) from "nothing matches"
        // (non-empty query).
        empty.setText(AppText.get(query.isEmpty() ? R.string.ui_aucun_element_disponible_56c1ada
                : R.string.ui_aucun_livre_ou_chapitre_correspondant_7794321));
        empty.setVisibility(entries == 0 ? View.VISIBLE : View.GONE);
        scroll.setVisibility(entries == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the highlighted row that opens the parsed passage. The label shows ":verse" only when a
     * verse was typed, while selecting it still goes through `selectReference`, which defaults the
     * verse to 1.
     */
    private void addReferenceAction(ParsedInput reference) {
        LinearLayout row = BibleUi.row(activity); row.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 8), BibleUi.dp(activity, 12), BibleUi.dp(activity, 8));
        row.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, 0xFFE4DDFF, 18), 0x227052FF));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = BibleUi.dp(activity, 8);
        items.addView(row, params);
        LinearLayout labels = BibleUi.column(activity); row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        String verse = reference.verse > 0 ? ":" + reference.verse : "";
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_ouvrir_84b3abe) + reference.book.getLongName()
                        + " " + reference.chapter + verse, 14,
                0xFF7052FF);
        title.setTypeface(BibleUi.sans(activity, 600)); labels.addView(title);
        labels.addView(BibleUi.text(activity, AppText.get(R.string.ui_aller_directement_a_ce_passage_da6b275), 11, 0xFF70758D));
        TextView arrow = BibleUi.text(activity, "›", 24, 0xFF7052FF); arrow.setGravity(Gravity.CENTER);
        row.addView(arrow, new LinearLayout.LayoutParams(BibleUi.dp(activity, 28), -1));
        row.setOnClickListener(_ignored -> selectReference(reference)); BibleUi.pressAnimation(row);
    }

    private int addBookChoices(List<Book> matches) {
        if (matches == null || matches.isEmpty()) return 0;
        // The show-all layout packs every book into one grid of short-name tiles tinted by book
        // group.
        if (layout == BOOK_ALL) {
            int sheetWidth = BibleUi.sheetWidth(activity, 600, 1120);
            // The sheet width in pixels divided by density gives dp. Subtracting 36 removes the
            // 18dp side paddings set in `show()`.
            int contentWidth = Math.round(sheetWidth / activity.getResources().getDisplayMetrics().density) - 36;
            // Colonnes d'au moins cinquante dp, élargies selon le grossissement des polices.
            int columns = Math.max(1, contentWidth / Math.round(50 * Math.max(1f, activity.getResources().getConfiguration().fontScale)));
            // Each tile must be at least 50dp, scaled up with the font size. For example, 564dp of
            // content at font scale 1.3 gives 564 / 65 = 8 columns.
            addGrid(matches.size(), columns, (index, grid) -> {
                Book book = matches.get(index);
                String short_ = safe(book.getShortName(), book.getLongName());
                TextView tile = gridTile(short_, book.getLongName(), book.getBookNumber() == selectedBookNumber,
                        BibleBookGroupStyle.backgroundColor(activity, book.getBookNumber()));
                tile.setMinHeight(BibleUi.dp(activity, 44)); tile.setTextSize(12);
                tile.setTooltipText(book.getLongName());
                addGridCell(grid, tile, index, columns);
                // The reference is parsed from the entry text at tap time, so a typed "3:16"
                // combined with a tapped tile opens that passage in the tapped book.
                tile.setOnClickListener(_ignored -> selectBook(book, queryParse(book)));
            });
            return matches.size();
        }
        if (layout == BOOK_TESTAMENT_GRID) {
            // Splits the matches into three groups. Books that are neither Old nor New Testament
            // go into a third section, so none are dropped.
            ArrayList<Book> old = new ArrayList<>(); ArrayList<Book> news = new ArrayList<>(); ArrayList<Book> other = new ArrayList<>();
            for (Book book : matches) {
                int testament = testament(book); if (testament == 0) old.add(book); else if (testament == 1) news.add(book); else other.add(book);
            }
            // The returned count is the sum over the three sections. Empty sections add no label
            // and count 0.
            return addBookGridSection(AppText.get(R.string.ui_ancien_testament_5b72b8a), old) + addBookGridSection(AppText.get(R.string.ui_nouveau_testament_03f3979), news)
                    + addBookGridSection(AppText.get(R.string.ui_autres_livres_33b5761), other);
        }
        ArrayList<Book> ordered = new ArrayList<>(matches);
        // Sorting uses accent-stripped lowercase long names, so accented and unaccented names sort
        // together.
        if (layout == BOOK_ALPHABETICAL) ordered.sort(Comparator.comparing(book -> normalize(book.getLongName())));
        if (layout == BOOK_ALPHABETICAL) {
            // 0 means no letter header has been written yet, so the first book always gets one.
            char separator = 0;
            for (Book book : ordered) {
                String name = safe(book.getLongName(), book.getShortName());
                // A new letter header is added each time the first normalized character changes. A
                // name that normalizes to empty is grouped under "#".
                char first = normalize(name).isEmpty() ? '#' : Character.toUpperCase(normalize(name).charAt(0));
                if (first != separator) { addSectionLabel(String.valueOf(first)); separator = first; }
                addBookRow(book, queryParse(book));
            }
        } else {
            for (Book book : ordered) addBookRow(book, queryParse(book));
        }
        return ordered.size();
    }

    /**
     * Parses the live entry text against one book. It returns null when the text does not start
     * with one of the book's aliases or has no valid chapter/verse tail.
     */
    private ParsedInput queryParse(Book book) {
        return parseReferenceForBook(entry.getText() == null ? "" : entry.getText().toString(), book);
    }

    /**
     * Adds one labelled testament section. The column count is recomputed per cell with the same
     * inputs, so all cells agree with the grid's column count.
     */
    private int addBookGridSection(String label, List<Book> books) {
        if (books.isEmpty()) return 0;
        addSectionLabel(label);
        addGrid(books.size(), responsiveBookColumns(), (index, grid) -> {
            Book book = books.get(index);
            TextView tile = gridTile(safe(book.getLongName(), book.getShortName()), book.getLongName(),
                    book.getBookNumber() == selectedBookNumber);
            addGridCell(grid, tile, index, responsiveBookColumns());
            tile.setOnClickListener(_ignored -> selectBook(book, queryParse(book)));
        });
        return books.size();
    }

    private int addBookRows(List<Book> matches, String query) {
        if (matches == null || matches.isEmpty()) return 0;
        // Unlike the book-sheet path, the already-trimmed render query is parsed here. The
        // normalization inside parsing makes the two equivalent.
        for (Book book : matches) addBookRow(book, parseReferenceForBook(query, book));
        return matches.size();
    }

    private void addBookRow(Book book, ParsedInput reference) {
        boolean selected = book.getBookNumber() == selectedBookNumber;
        // The short name is shown as a subtitle. `addChoiceRow` hides it when it is blank or equal
        // to the long name.
        String subtitle = safe(book.getShortName(), "");
        addChoiceRow(book.getLongName(), subtitle, selected, () -> selectBook(book, reference));
    }

    /**
     * Decides what a tap on a book does. Text that has a letter followed later by a digit but did
     * not parse for this book is treated as a mistyped reference and only shows a hint. A parsed
     * chapter opens that passage. Anything else simply selects the book.
     */
    private void selectBook(Book book, ParsedInput reference) {
        if (reference == null && entry.getText().toString().matches(".*\\p{L}.*\\d.*")) { showInvalidReference(); return; }
        if (reference != null && reference.chapter > 0) { selectReference(reference); return; }
        dismissThen(() -> listener.onBookSelected(book));
    }

    private void showInvalidReference() {
        Toast.makeText(activity, AppText.get(R.string.ui_verifiez_la_reference_par_exemple_jean_3_16_ou_3_16_dans_l_a38bf23), Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps chapters whose decimal string contains the digit-only query, so "1" keeps 1, 10–19, 21
     * and so on. An empty query keeps all chapters, and a query with letters keeps none.
     */
    private int addChapterChoices(String query) {
        ArrayList<Integer> matches = new ArrayList<>();
        // Spaces are dropped after normalization. "3:16" keeps its colon, so it matches no chapter
        // number and the reference row alone is shown.
        String clean = normalize(query).replace(" ", "");
        for (Integer chapter : chapters) {
            // Une requête contenant des lettres ne sert pas de filtre sur les numéros de chapitre.
            if (chapter != null && (clean.isEmpty() || !containsLetters(query) && Integer.toString(chapter).contains(clean))) matches.add(chapter);
        }
        if (matches.isEmpty()) return 0;
        if (layout == CHAPTER_LIST) {
            for (Integer chapter : matches) addChoiceRow(AppText.get(R.string.ui_chapitre_b7d2035) + chapter, "", chapter == selectedChapter,
                    () -> dismissThen(() -> listener.onChapterSelected(chapter)));
        } else {
            // The compact grid has tiles of at least 56dp and up to 8 columns. The spacious grid
            // has tiles of at least 72dp and up to 6 columns.
            int columns = chapterColumns(availableGridWidthDp(), layout == CHAPTER_SPACIOUS);
            addGrid(matches.size(), columns, (index, grid) -> {
                int chapter = matches.get(index);
                TextView tile = gridTile(Integer.toString(chapter), AppText.get(R.string.ui_chapitre_b7d2035) + chapter,
                        chapter == selectedChapter);
                addGridCell(grid, tile, index, columns);
                tile.setOnClickListener(_ignored -> dismissThen(() -> listener.onChapterSelected(chapter)));
            });
        }
        return matches.size();
    }

    /** Ajoute une grille dont chaque cellule est créée par la fabrique selon son index. */
    private void addGrid(int size, int columns, GridItemFactory factory) {
        // Default margins are turned off because every cell sets its own 3dp margins in
        // `addGridCell`.
        GridLayout grid = new GridLayout(activity); grid.setColumnCount(columns); grid.setUseDefaultMargins(false);
        items.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        for (int index = 0; index < size; index++) factory.add(index, grid);
    }

    private void addGridCell(GridLayout grid, View view, int index, int columns) {
        // Places the view explicitly by index. With 8 columns, index 9 goes to row 1, column 1.
        // Width 0 with weight 1 makes the columns share the width equally.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0; params.height = -2;
        params.columnSpec = GridLayout.spec(index % columns, 1f);
        params.rowSpec = GridLayout.spec(index / columns);
        params.setMargins(BibleUi.dp(activity, 3), BibleUi.dp(activity, 3), BibleUi.dp(activity, 3), BibleUi.dp(activity, 3));
        grid.addView(view, params);
    }

    private TextView gridTile(String label, String accessibleLabel, boolean selected) {
        // Passing 0 means no imposed colour, so the tile uses the normal or selected fill.
        return gridTile(label, accessibleLabel, selected, 0);
    }

    /** Vignette de grille ; une couleur de fond imposée reçoit un contour lorsqu'elle est sélectionnée. */
    private TextView gridTile(String label, String accessibleLabel, boolean selected, int selectedBackground) {
        // Les numéros de chapitre seuls s'affichent plus grands.
        boolean textualChapter = kind == Kind.CHAPTERS && label.matches("\\d+");
        // In a chapter sheet, purely numeric labels are chapter tiles and get 16sp text. Book
        // names stay at 13sp.
        TextView tile = BibleUi.text(activity, label, textualChapter ? 16 : 13, selected ? 0xFF7052FF : 0xFF111111);
        tile.setGravity(Gravity.CENTER); tile.setTypeface(BibleUi.sans(activity, selected ? 600 : 500));
        tile.setMinHeight(BibleUi.dp(activity, 50));
        tile.setMaxLines(2); tile.setEllipsize(TextUtils.TruncateAt.END); tile.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 5), BibleUi.dp(activity, 4), BibleUi.dp(activity, 5));
        tile.setContentDescription(accessibleLabel + (selected ? AppText.get(R.string.ui_selectionne_2b39bf9) : ""));
        // An imposed colour always wins. Otherwise the selected fill or the theme background is
        // used.
        int fill = selectedBackground != 0 ? selectedBackground : selected ? 0xFFE4DDFF : BibleUi.background(activity);
        GradientDrawable background = BibleUi.rounded(activity, fill, 16);
        // When an imposed colour hides the selected fill, a 2dp accent outline marks the selection
        // instead.
        if (selectedBackground != 0 && selected) {
            background.setStroke(BibleUi.dp(activity, 2), BibleUi.accent(activity));
        }
        tile.setBackground(BibleUi.ripple(activity, background, 0x227052FF));
        BibleUi.pressAnimation(tile); return tile;
    }

    /**
     * Builds one tappable list row with a title, an optional subtitle and a check mark when
     * selected. The row is appended to `items` in call order.
     */
    private void addChoiceRow(String title, String subtitle, boolean selected, Runnable action) {
        LinearLayout row = BibleUi.row(activity); row.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 8), BibleUi.dp(activity, 12), BibleUi.dp(activity, 8));
        row.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, selected ? 0xFFE4DDFF : BibleUi.background(activity), 17),
                0x227052FF));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = BibleUi.dp(activity, 6);
        items.addView(row, params);
        LinearLayout column = BibleUi.column(activity); row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        TextView heading = BibleUi.text(activity, title, 14, selected ? 0xFF7052FF : 0xFF111111); heading.setTypeface(BibleUi.sans(activity, selected ? 600 : 400));
        heading.setMaxLines(1); heading.setEllipsize(TextUtils.TruncateAt.END); column.addView(heading);
        // The subtitle is skipped when blank or identical to the title, so a book whose short and
        // long names are equal shows one line.
        if (subtitle != null && !subtitle.trim().isEmpty() && !subtitle.equals(title)) {
            TextView detail = BibleUi.text(activity, subtitle, 11, 0xFF70758D); detail.setMaxLines(1); detail.setEllipsize(TextUtils.TruncateAt.END);
            column.addView(detail);
        }
        if (selected) {
            TextView check = BibleUi.text(activity, "✓", 15, 0xFF7052FF); check.setGravity(Gravity.CENTER);
            row.addView(check, new LinearLayout.LayoutParams(BibleUi.dp(activity, 26), -1));
        }
        row.setContentDescription(title + (selected ? AppText.get(R.string.ui_selectionne_2b39bf9) : ""));
        row.setOnClickListener(_ignored -> action.run()); BibleUi.pressAnimation(row);
    }

    private void addSectionLabel(String label) {
        TextView section = BibleUi.text(activity, label, 12, 0xFF70758D); section.setTypeface(BibleUi.sans(activity, 600));
        section.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 8), 0, BibleUi.dp(activity, 4));
        items.addView(section, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Book grid columns must be at least 132dp, scaled by font size, and are capped at 6 on sheets
     * at least 600dp wide, otherwise 3. For example, 564dp at scale 1.3 gives min(3, 564 / 172) =
     * 3.
     */
    private int responsiveBookColumns() {
        int width = availableGridWidthDp();
        // Colonnes d'au moins cent trente-deux dp, élargies selon le grossissement des polices.
        int minimum = Math.round(132 * Math.max(1f, activity.getResources().getConfiguration().fontScale));
        return Math.max(1, Math.min(width >= 600 ? 6 : 3, width / minimum));
    }

    private int availableGridWidthDp() {
        // Always measured against the 920 width, even in the show-all layout, which computes its
        // own width separately.
        int sheetWidth = BibleUi.sheetWidth(activity, 600, 920);
        int contentWidth = Math.round(sheetWidth / activity.getResources().getDisplayMetrics().density) - 36;
        return Math.max(1, contentWidth);
    }

    /**
     * Package-visible and static, so the column rule can be used without a sheet instance.
     */
    static int chapterColumns(int availableWidthDp, boolean spacious) {
        // Huit colonnes au plus pour la grille compacte, six pour la grille aérée.
        int minimum = spacious ? 72 : 56;
        int maximum = spacious ? 6 : 8;
        // For example, 500dp gives 8 compact columns (500 / 56 = 8) or 6 spacious ones (500 / 72 =
        // 6). At least one column is always returned.
        return Math.max(1, Math.min(maximum, availableWidthDp / minimum));
    }

    /**
     * 0 means Old Testament, 1 means New Testament and 2 means neither. The order of the checks
     * decides a book that both parsers would accept.
     */
    private static int testament(Book book) {
        int number = book.getBookNumber();
        if (VerseTextParser.isOldTestamentBook(number)) return 0;
        if (VerseTextParser.isNewTestamentBook(number)) return 1;
        return 2;
    }

    /**
     * Handles Enter and Go. A chapter with a verse opens the passage. A chapter of the current
     * book in a chapter sheet reports just the chapter. A chapter of any other book opens it at
     * verse 1. A bare book name selects the book.
     */
    private void submitEntry() {
        String query = entry.getText() == null ? "" : entry.getText().toString().trim();
        ParsedInput reference = parseReference(query, books);
        if (reference == null && kind == Kind.CHAPTERS) {
            reference = parseCurrentBookReference(query);
        }
        if (reference != null) {
            // "jean 3:16" lands here and opens with verse 16.
            if (reference.chapter > 0 && reference.verse > 0) {
                selectReference(reference); return;
            }
            // In a chapter sheet, "3" or "jean 3" for the book already open reports only a chapter
            // change instead of a full reference.
            if (reference.chapter > 0 && kind == Kind.CHAPTERS
                    && reference.book.getBookNumber() == selectedBookNumber) {
                int chapter = reference.chapter;
                dismissThen(() -> listener.onChapterSelected(chapter)); return;
            }
            if (reference.chapter > 0) { selectReference(reference); return; }
            Book book = reference.book;
            dismissThen(() -> listener.onBookSelected(book)); return;
        }
        // Une saisie qui ressemble à une référence mais n'est pas reconnue est signalée.
        if (query.matches(".*\\p{L}.*\\d.*") || kind == Kind.CHAPTERS && query.matches(".*[\\d:.,].*")) {
            showInvalidReference();
        } else {
            List<Book> matches = findBookSuggestions(query, books);
            if (matches.size() == 1) selectBook(matches.get(0), parseReferenceForBook(query, matches.get(0)));
        }
    }

    /** Dans un chapitre déjà ouvert, le préfixe de livre est facultatif : « 3:16 » reste complet. */
    private ParsedInput parseCurrentBookReference(String query) {
        // Uses the sheet's own books, chapters and selected book number.
        return parseCurrentBookReference(query, books, chapters, selectedBookNumber);
    }

    private static ParsedInput parseCurrentBookReference(String query, List<Book> books, List<Integer> chapters,
                                                 int selectedBookNumber) {
        // A negative selected book number means no current book, so a bare chapter cannot be
        // resolved.
        if (query == null || selectedBookNumber < 0) return null;
        Book currentBook = null;
        for (Book book : books) {
            if (book.getBookNumber() == selectedBookNumber) {
                currentBook = book;
                break;
            }
        }
        // The selected book must be among the present books. Otherwise there is nothing to attach
        // the chapter to.
        if (currentBook == null) return null;
        Matcher matcher = CURRENT_BOOK_REFERENCE.matcher(normalize(query));
        if (!matcher.matches()) return null;
        try {
            int chapter = Integer.parseInt(matcher.group(1));
            // The chapter must be one the sheet actually lists, so "99" in a 50-chapter book
            // yields null rather than a reference.
            if (chapter < 1 || !chapters.contains(chapter)) return null;
            String rawVerse = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            int verse = rawVerse == null ? 0 : Integer.parseInt(rawVerse);
            // A verse group that parses to 0, as in "3:0", rejects the whole input. No verse at
            // all is stored as 0.
            if (rawVerse != null && verse < 1) return null;
            return new ParsedInput(currentBook, chapter, verse);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * A reference without a verse opens at verse 1, so "jean 3" reports chapter 3, verse 1.
     */
    private void selectReference(ParsedInput reference) {
        int chapter = reference.chapter;
        int verse = reference.verse > 0 ? reference.verse : 1;
        dismissThen(() -> listener.onReferenceSelected(reference.book, chapter, verse));
    }

    /**
     * The dismiss listener is set before dismissing so the action runs only after the dialog has
     * closed. It is skipped if the activity is finishing or destroyed in the meantime.
     */
    private void dismissThen(Runnable action) {
        // L'action s'exécute une fois la feuille fermée.
        dialog.setOnDismissListener(_ignored -> {
            if (canShow(activity)) action.run();
        });
        dialog.dismiss();
    }

    /**
     * Tries every book's best prefix match and keeps the one whose remainder parses. A higher
     * quality wins, then a longer alias. Package-visible so the parsing rules can be used without
     * a sheet.
     */
    static ParsedInput parseReference(String raw, List<Book> books) {
        if (raw == null || raw.trim().isEmpty()) return null;
        // Each book contributes at most one candidate, its own best alias match.
        List<BookMatch> matches = matchingBookPrefixes(raw, books);
        if (matches.isEmpty()) return null;
        ParsedInput best = null;
        BookMatch bestBook = null;
        boolean ambiguous = false;
        for (BookMatch match : matches) {
            ParsedInput parsed = parseRemainder(match);
            // A book whose alias matched but whose tail is not a valid reference does not compete.
            if (parsed == null) continue;
            // Le meilleur alias l'emporte ; une égalité entre deux livres rend la saisie ambiguë.
            boolean betterAlias = bestBook == null || match.quality > bestBook.quality
                    || (match.quality == bestBook.quality && match.aliasLength > bestBook.aliasLength);
            // A strictly better candidate replaces the leader and clears any tie recorded against
            // the previous leader.
            if (betterAlias) { best = parsed; bestBook = match; ambiguous = false; continue; }
            // Two different books tied on both quality and alias length make the input ambiguous,
            // so null is returned rather than guessing.
            if (match.quality == bestBook.quality && match.aliasLength == bestBook.aliasLength
                    && bestBook.book.getBookNumber() != match.book.getBookNumber()) ambiguous = true;
        }
        return ambiguous ? null : best;
    }

    /**
     * Parses the text only against one given book's aliases. Used when the user has already picked
     * the book by tapping it.
     */
    private static ParsedInput parseReferenceForBook(String raw, Book book) {
        if (raw == null || raw.trim().isEmpty() || book == null) return null;
        BookMatch match = bestMatchForBook(raw, book);
        return match == null ? null : parseRemainder(match);
    }

    /**
     * Reads chapter and verse from the text left after the book alias. An empty tail gives chapter
     * 0 and verse 0, meaning just the book. A tail that does not fit the pattern gives null.
     */
    private static ParsedInput parseRemainder(BookMatch match) {
        String rest = match.remainder.trim();
        while (rest.startsWith(":") || rest.startsWith(".")) rest = rest.substring(1);
        // Leading ":" or "." left after a compact prefix, as in "jn.3", are dropped before
        // matching.
        rest = rest.trim();
        if (rest.isEmpty()) return new ParsedInput(match.book, 0, 0);
        Matcher matcher = CURRENT_BOOK_REFERENCE.matcher(rest);
        if (!matcher.matches()) return null;
        try {
            // Simple Chapter N and compact N:M both start with the chapter.
            int chapter = Integer.parseInt(matcher.group(1));
            // The verse comes from whichever alternative matched, ":16" or " 16". Unlike
            // `parseCurrentBookReference`, the chapter is not checked against any chapter list
            // here.
            String rawVerse = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            int verse = rawVerse == null ? 0 : Integer.parseInt(rawVerse);
            if (rawVerse != null && verse < 1) return null;
            if (chapter <= 0) return null;
            return new ParsedInput(match.book, chapter, verse);
        } catch (NumberFormatException e) { return null; }
    }

    /**
     * Ranks books for display. Prefix matches come first, in book order. Books whose alias merely
     * contains the query follow, with or without spaces. An empty normalized query returns every
     * book.
     */
    private static List<Book> findBookSuggestions(String raw, List<Book> books) {
        if (books == null || books.isEmpty()) return Collections.<Book>emptyList();
        String query = normalize(raw);
        if (query.isEmpty()) return new ArrayList<>(books);
        List<BookMatch> ranked = matchingBookPrefixes(raw, books);
        ArrayList<Book> values = new ArrayList<Book>();
        // `containsBook` compares book numbers, so a book appears once even if several aliases
        // match.
        for (BookMatch match : ranked) if (!containsBook(values, match.book)) values.add(match.book);
        String compact = query.replace(" ", "");
        for (Book book : books) {
            if (containsBook(values, book)) continue;
            // Recherche libre dans les alias des livres restants.
            for (String alias : aliases(book)) {
                String normalizedAlias = normalize(alias);
                // Substring search in both spaced and unspaced forms, so "jean" also finds a book
                // whose alias is "1 jean".
                if (normalizedAlias.contains(query) || normalizedAlias.replace(" ", "").contains(compact)) {
                    values.add(book);
                    break;
                }
            }
        }
        return values;
    }

    /** Meilleure correspondance de préfixe pour chaque livre. */
    private static List<BookMatch> matchingBookPrefixes(String raw, List<Book> books) {
        // Results follow the order of `books`. Books with no acceptable alias are left out.
        ArrayList<BookMatch> values = new ArrayList<BookMatch>();
        if (books == null) return values;
        for (Book book : books) {
            BookMatch match = bestMatchForBook(raw, book);
            if (match != null) values.add(match);
        }
        return values;
    }

    /**
     * Scores every alias of one book against the query and keeps the best. An exact match, or the
     * alias followed by a space, scores 5. A prefix of the unspaced text scores 4. Each adds the
     * `aliasQuality` bonus. A consonant-skeleton prefix scores 1.
     */
    private static BookMatch bestMatchForBook(String raw, Book book) {
        String query = normalize(raw);
        String compact = query.replace(" ", "");
        // A query that normalizes to nothing, such as only punctuation, matches no book.
        if (query.isEmpty() || compact.isEmpty()) return null;
        BookMatch best = null;
        for (String alias : aliases(book)) {
            String normalized = normalize(alias);
            if (normalized.isEmpty()) continue;
            String compactAlias = normalized.replace(" ", "");
            String remainder = null;
            int quality = 0;
            if (query.equals(normalized)) {
                remainder = ""; quality = aliasQuality(book, alias, 5);
            } else if (query.startsWith(normalized + " ")) {
                remainder = query.substring(normalized.length()).trim();
                quality = aliasQuality(book, alias, 5);
            } else if (compact.startsWith(compactAlias)) {
                remainder = suffixAfterCompactPrefix(query, compactAlias.length());
                quality = aliasQuality(book, alias, 4);
            }
            // The tail must be empty or start like a reference, which stops "jeanne" from matching
            // the alias "jean" with tail "ne".
            if (remainder != null && plausibleReferenceSuffix(remainder)) {
                BookMatch candidate = new BookMatch(book, remainder, quality, compactAlias.length());
                if (best == null || candidate.quality > best.quality
                        || (candidate.quality == best.quality && candidate.aliasLength > best.aliasLength)) best = candidate;
            }
            String consonants = consonants(compactAlias);
            // Lets abbreviations without vowels match. The alias "jean" has skeleton "jn", so "jn
            // 3" matches with tail "3". At least two consonants are required, so one-letter
            // skeletons never match.
            if (consonants.length() >= 2 && compact.startsWith(consonants)) {
                remainder = suffixAfterCompactPrefix(query, consonants.length());
                if (plausibleReferenceSuffix(remainder)) {
                    BookMatch candidate = new BookMatch(book, remainder, 1, consonants.length());
                    // Only a strictly higher quality replaces the best match here, so an
                    // alias-based match is never displaced by a skeleton one.
                    if (best == null || candidate.quality > best.quality) best = candidate;
                }
            }
        }
        return best;
    }

    private static boolean plausibleReferenceSuffix(String rest) {
        // Accepts an empty tail, or one starting with a digit, a colon or the word "chapitre".
        return rest.isEmpty() || rest.matches("(?:chapitre\\s*)?[\\d:].*");
    }

    /**
     * Skips as many non-space characters as the compact prefix holds, then returns the rest
     * trimmed. For "1 jean 3:16" and length 5, it consumes "1 jean" and returns "3:16".
     */
    private static String suffixAfterCompactPrefix(String normalizedQuery, int compactLength) {
        int consumed = 0;
        int index = 0;
        while (index < normalizedQuery.length() && consumed < compactLength) {
            if (normalizedQuery.charAt(index) != ' ') consumed++;
            index++;
        }
        return normalizedQuery.substring(index).trim();
    }

    private static int aliasQuality(Book book, String alias, int prefixQuality) {
        int quality = prefixQuality;
        // Le nom court exact prime sur le nom long, qui prime sur les alias dérivés.
        if (alias.equals(book.getShortName())) quality += 2;
        else if (alias.equals(book.getLongName())) quality += 1;
        // With a base of 5, the exact short name scores 7, the long name 6 and any other alias 5,
        // so two books sharing a derived alias rank by which one it really names.
        return quality;
    }

    private static boolean containsBook(List<Book> books, Book candidate) {
        // Books are compared by number rather than by reference, since the same book can arrive as
        // different objects.
        for (Book book : books) if (book.getBookNumber() == candidate.getBookNumber()) return true;
        return false;
    }

    /**
     * One book's best alias match: the text after the alias, its score, and the alias length
     * without spaces, which breaks ties between equal scores.
     */
    private static final class BookMatch {
        final Book book;
        final String remainder;
        final int quality;
        final int aliasLength;
        BookMatch(Book book, String remainder, int quality, int aliasLength) {
            // A null remainder is stored as empty, which `parseRemainder` treats as "book only".
            this.book = book; this.remainder = remainder == null ? "" : remainder;
            this.quality = quality; this.aliasLength = aliasLength;
        }
    }

    /**
     * Builds the list of names a book can be typed as: its short name, long name and title,
     * trimmed and deduplicated. Each may also yield a normalized form with a leading "evangile
     * selon/de (saint)" removed.
     */
    private static String[] aliases(Book book) {
        ArrayList<String> values = new ArrayList<String>();
        for (String value : new String[]{safe(book.getShortName(), ""), safe(book.getLongName(), ""), safe(book.getTitle(), "")}) {
            if (value.isEmpty()) continue;
            if (!values.contains(value)) values.add(value);
            String normalized = normalize(value);
            // "Évangile selon saint X" normalizes to "evangile selon saint x" and yields the extra
            // alias "x".
            String withoutGospel = normalized.replaceFirst("^evangile\\s+(?:selon|de)\\s+(?:saint\\s+)?", "");
            if (!withoutGospel.equals(normalized) && !withoutGospel.isEmpty() && !values.contains(withoutGospel)) {
                values.add(withoutGospel);
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * True when the text holds any Unicode letter. Used to tell name searches apart from numeric
     * chapter filters.
     */
    private static boolean containsLetters(String value) { return value != null && value.matches(".*\\p{L}.*"); }

    private static String normalize(String value) {
        if (value == null) return "";
        // Produces the canonical form all matching uses. Accents are removed through NFD and the
        // text is lowercased. A dot or comma between digits becomes ":", and every other run of
        // non-letter, non-digit characters becomes one space. For example, "Évangile 3, 16"
        // becomes "evangile 3:16".
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT)
                .replaceAll("(?<=\\d)\\s*[.,]\\s*(?=\\d)", ":").replaceAll("[^\\p{L}\\p{N}:]+", " ").trim().replaceAll("\\s+", " ");
    }

    /**
     * Removes a, e, i, o, u and y, then any non-alphanumeric character. Digits survive, so "1jean"
     * gives "1jn".
     */
    private static String consonants(String compact) { return compact.toLowerCase(Locale.ROOT).replaceAll("[aeiouy]", "").replaceAll("[^\\p{L}\\p{N}]", ""); }

    private static String safe(String value, String fallback) {
        // Returns the trimmed value, or the fallback when the value is null or blank. A null
        // fallback becomes "".
        return value == null || value.trim().isEmpty() ? fallback == null ? "" : fallback : value.trim();
    }

    /**
     * Builds and adds the cell for one index into the grid being filled by `addGrid`.
     */
    private interface GridItemFactory { void add(int index, GridLayout grid); }

    /**
     * A parsed target. Chapter 0 means only the book was named, and verse 0 means no verse was
     * given.
     */
    static final class ParsedInput {
        final Book book; final int chapter; final int verse;
        ParsedInput(Book book, int chapter, int verse) { this.book = book; this.chapter = chapter; this.verse = verse; }
    }
}
