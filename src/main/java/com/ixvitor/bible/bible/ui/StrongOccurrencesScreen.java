/*
 * Opens a full-screen dialog that lists every verse of one Bible module that contains a given
 * Strong number, with the matching words highlighted. show validates its input, builds the header,
 * the status line, the scrolling results and a hidden pager, and shows a spinner. It then runs
 * findOccurrences through services.executeIfCurrent. findOccurrences scans every verse, parses the
 * verses that match, and returns them in book, chapter and verse order. render reports the count
 * and hands off to showPage, which shows 20 cards at a time and rebuilds the pager controls. An
 * AtomicBoolean set on dismissal stops the scan, and isShowing checks make late results do
 * nothing.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.bible.text.StrongLexiconKey;
import com.ixvitor.bible.bible.text.StrongNumberCandidate;
import com.ixvitor.bible.bible.text.VerseMarkup;
import com.ixvitor.bible.bible.text.VerseTextParser;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class StrongOccurrencesScreen {
    /**
     * Number of verse cards shown on one page; the page count and the pager visibility both derive
     * from it.
     */
    private static final int PAGE_SIZE = 20;

    private StrongOccurrencesScreen() {
    }

    /**
     * One matching verse: its reference, a display label, the trimmed verse text, the module
     * abbreviation and character ranges within that text to highlight.
     */
    private static final class Occurrence {
        final VerseRef reference;
        final String label;
        final String text;
        final String version;
        final List<int[]> highlights = new ArrayList<>();
        Occurrence(VerseRef reference, String label, String text, String version) {
            this.reference = reference; this.label = label; this.text = text;
            // A null version becomes empty, so the card text built from it never holds null.
            this.version = version == null ? "" : version;
        }
        /**
         * Ranges must fall within text, with start before end. A repeated range or an invalid one
         * is ignored: with a text of length 10, the range 8 to 12 is dropped.
         */
        void addHighlight(int start, int end) {
            for (int[] existing : highlights) if (existing[0] == start && existing[1] == end) return;
            if (start < 0 || end <= start || end > text.length()) return;
            highlights.add(new int[]{start, end});
        }
    }

    /**
     * Occurrences can be opened only with a non-blank source module id and a Strong number that
     * has a canonical form.
     */
    static boolean canOpen(String sourceModuleId, String strongNumber) {
        return sourceModuleId != null && !sourceModuleId.trim().isEmpty()
                && !StrongLexiconKey.canonical(strongNumber).isEmpty();
    }

    static void show(BibleActivity activity,
                     BibleServices services,
                     String sourceModuleId,
                     String strongNumber,
                     String selectedWord,
                     Consumer<VerseRef> onOpenReference) {
        // Nothing is shown for an activity that is finishing or already destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (!canOpen(sourceModuleId, strongNumber)) {
            activity.feedback(AppText.get(R.string.ui_la_bible_source_de_ce_strong_est_indisponible_006b965));
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The back key closes the screen, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout page = BibleUi.column(activity);
        BibleUi.pad(activity, page);
        // The header's back action only dismisses the dialog, which also sets the closed flag
        // through the dismiss listener.
        page.addView(BibleUi.pageHeader(activity, AppText.get(R.string.ui_occurrences_e7a663a) + strongNumber, AppText.get(R.string.ui_retour_a_la_definition_484168f), dialog::dismiss, null, null, null));
        TextView status = BibleUi.text(activity, AppText.get(R.string.ui_recherche_dans_la_bible_source_4705f5e), 13, -9407091);
        status.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 4), BibleUi.dp(activity, 4), BibleUi.dp(activity, 10));
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout results = BibleUi.column(activity);
        ScrollView resultsScroll = BibleUi.scroll(activity, results);
        // A zero height with weight 1 lets the results scroll take the remaining space and keeps
        // the pager visible at the bottom.
        page.addView(resultsScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout pager = BibleUi.row(activity);
        pager.setGravity(Gravity.CENTER_VERTICAL);
        // The pager stays hidden until render finds more than one page of results.
        pager.setVisibility(View.GONE);
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(-1, -2);
        pagerParams.topMargin = BibleUi.dp(activity, 8);
        page.addView(pager, pagerParams);
        dialog.setContentView(page);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(BibleUi.background(activity)));
            // The window is stretched to the full screen, and the window background and the status
            // and navigation bar colours are set to the page background.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(BibleUi.background(activity));
            window.setNavigationBarColor(BibleUi.background(activity));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        String selected = selectedWord == null ? "" : selectedWord.trim();
        // A non-blank selected word replaces the default searching message in the status line.
        if (!selected.isEmpty()) status.setText(AppText.get(R.string.ui_mot_selectionne_890ba9d) + selected + AppText.get(R.string.ui_bible_source_7f56836));
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(BibleUi.accentStrong(activity)));
        LinearLayout loading = BibleUi.row(activity);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(0, BibleUi.dp(activity, 36), 0, BibleUi.dp(activity, 24));
        loading.addView(progress, new LinearLayout.LayoutParams(BibleUi.dp(activity, 28), BibleUi.dp(activity, 28)));
        // The spinner is the only child of results until render or the error branch clears it with
        // removeAllViews.
        results.addView(loading);
        AtomicBoolean closed = new AtomicBoolean();
        // Any dismissal, including back or opening a verse, marks the screen as closed.
        dialog.setOnDismissListener(current -> closed.set(true));
        // Reports true only while the dialog has not been dismissed.
        BooleanSupplier current = () -> !closed.get();
        services.executeIfCurrent(
                current,
                () -> findOccurrences(services, sourceModuleId, strongNumber, () -> closed.get()),
                matches -> {
                    // A result that arrives after the dialog was closed is dropped.
                    if (!dialog.isShowing()) return;
                    render(activity, dialog, strongNumber, matches, onOpenReference,
                            status, results, pager, resultsScroll);
                },
                error -> {
                    // Failures, including a missing or inactive module, replace the spinner with
                    // one message instead of a partial list.
                    if (!dialog.isShowing()) return;
                    results.removeAllViews();
                    TextView empty = BibleUi.subtitle(activity, AppText.get(R.string.ui_les_occurrences_nont_pas_pu_etre_chargees_verifiez_que_la__6035aec));
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(BibleUi.dp(activity, 24), BibleUi.dp(activity, 40), BibleUi.dp(activity, 24), BibleUi.dp(activity, 24));
                    results.addView(empty, new LinearLayout.LayoutParams(-1, -2));
                    status.setText(strongNumber + AppText.get(R.string.ui_bible_source_055ccb9));
                }
        );
    }

    private static List<Occurrence> findOccurrences(BibleServices services,
                                                    String sourceModuleId,
                                                    String strongNumber,
                                                    BooleanSupplier current) throws IOException {
        // The same canonical form is compared against every parsed Strong number below, so
        // differently written forms of one number all match.
        String normalized = StrongLexiconKey.canonical(strongNumber);
        StrongNumberCandidate matcher = new StrongNumberCandidate(normalized);
        ModuleDescriptor module = services.catalog().get(sourceModuleId);
        // The source must still exist, be active and be a Bible; otherwise the IOException goes to
        // the error callback in show.
        if (module == null || !module.isActive() || module.getType() != ModuleType.BIBLE) {
            throw new IOException(AppText.get(R.string.ui_la_bible_source_nest_plus_disponible_9aa46a9));
        }
        // Verses are keyed by reference so that several matching words in one verse add highlights
        // to a single occurrence.
        LinkedHashMap<VerseRef, Occurrence> byReference = new LinkedHashMap<>();
        List<Book> books = services.modules().books(sourceModuleId);
        Map<Integer, String> bookLabels = new LinkedHashMap<>();
        Map<Integer, Integer> bookOrder = new LinkedHashMap<>();
        Set<Integer> presentBooks = new HashSet<>();
        for (Book info : books) {
            // A missing or blank long name falls back to the short name.
            String label = info.getLongName() == null || info.getLongName().trim().isEmpty()
                    ? info.getShortName()
                    : info.getLongName();
            bookLabels.put(info.getBookNumber(), label);
            // Each book's position in the module's list becomes its sort rank: the first book gets
            // 0, the next 1.
            bookOrder.put(info.getBookNumber(), bookOrder.size());
            // Books the module lists but does not mark present are skipped during the scan.
            if (info.isPresent()) presentBooks.add(info.getBookNumber());
        }
        // Throwing stops the verse scan once the screen is dismissed.
        services.modules().forEachVerse(sourceModuleId, verse -> {
            // Here the supplier is true once the dialog is dismissed; the exception leaves
            // forEachVerse partway through.
            if (current.getAsBoolean()) throw new CancellationException();
            VerseRef reference = verse.getRef();
            // The cheap candidate check on the raw text runs before any parsing, so only likely
            // verses are parsed.
            if (!presentBooks.contains(reference.getBookNumber()) || !matcher.matches(verse.getRawText())) return;
            VerseMarkup markup = VerseTextParser.parse(verse.getRawText(), reference.getBookNumber(), module.getMetadata());
            String visible = markup.getVisibleText();
            int start = 0;
            // Leading and trailing whitespace is trimmed from the snippet; start also serves as
            // the offset to shift highlight positions by.
            int end = visible.length();
            while (start < end && Character.isWhitespace(visible.charAt(start))) start++;
            while (end > start && Character.isWhitespace(visible.charAt(end - 1))) end--;
            String snippet = visible.substring(start, end);
            Occurrence occurrence = null;
            for (VerseMarkup.StrongNumber number : markup.getStrongNumbers()) {
                String found = StrongLexiconKey.canonical(number.getPrefix() + number.getNumber());
                // A verse that passed the candidate check but has no parsed Strong number equal to
                // the target produces no occurrence.
                if (!normalized.equals(found)) continue;
                if (occurrence == null) {
                    // A book with no label uses its number, so book 1, chapter 3, verse 16 without
                    // a name gives "1 3:16".
                    String label = bookLabels.getOrDefault(reference.getBookNumber(), Integer.toString(reference.getBookNumber()))
                            + " " + reference.getChapter() + ":" + reference.getVerse();
                    occurrence = new Occurrence(reference, label, snippet, module.getAbbreviation());
                    byReference.put(reference, occurrence);
                }
                int[] bounds = StrongWordProjection.wordBoundsAt(visible, number.getVisibleOffset());
                int highlightStart = bounds[0];
                // Word bounds are found in the untrimmed visible text and then shifted by the
                // trimmed prefix: with two leading spaces, bounds 5 to 8 become 3 to 6. A negative
                // start adds no highlight.
                if (highlightStart >= 0) occurrence.addHighlight(highlightStart - start, bounds[1] - start);
            }
        });
        ArrayList<Occurrence> result = new ArrayList<>(byReference.values());
        // Occurrences sort by the book's rank in the module list, with unranked books last, then
        // by chapter and verse.
        Collections.sort(result, Comparator
                .comparingInt((Occurrence occurrence) ->
                        bookOrder.getOrDefault(occurrence.reference.getBookNumber(), Integer.MAX_VALUE))
                .thenComparingInt(occurrence -> occurrence.reference.getChapter())
                .thenComparingInt(occurrence -> occurrence.reference.getVerse()));
        return result;
    }

    private static void render(Activity activity,
                               Dialog dialog,
                               String strongNumber,
                               List<Occurrence> occurrences,
                               Consumer<VerseRef> onOpenReference,
                               TextView status,
                               LinearLayout results,
                               LinearLayout pager,
                               ScrollView resultsScroll) {
        results.removeAllViews();
        // The count uses a singular label for exactly one verse and a plural label otherwise,
        // including zero.
        status.setText(occurrences.size() + AppText.get(occurrences.size() == 1 ? R.string.ui_verset_trouve_23c0993 : R.string.ui_versets_trouves_59b27b6) + AppText.get(R.string.ui_bible_source_055ccb9));
        // With no results, the pager is hidden and only a message naming the Strong number is
        // shown.
        if (occurrences.isEmpty()) {
            TextView empty = BibleUi.subtitle(activity, AppText.get(R.string.ui_aucun_verset_de_cette_bible_nest_associe_au_strong_850c7c1) + strongNumber + ".");
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(BibleUi.dp(activity, 24), BibleUi.dp(activity, 44), BibleUi.dp(activity, 24), BibleUi.dp(activity, 24));
            results.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            pager.setVisibility(View.GONE);
            return;
        }
        // The pager appears only above 20 results: 20 fit on one page, 21 need two.
        pager.setVisibility(occurrences.size() > PAGE_SIZE ? View.VISIBLE : View.GONE);
        // Rendering always starts on the first page.
        showPage(activity, dialog, occurrences, onOpenReference, results, pager, resultsScroll, 0);
    }

    private static void showPage(Activity activity, Dialog dialog,
                                 List<Occurrence> occurrences, Consumer<VerseRef> onOpenReference,
                                 LinearLayout results, LinearLayout pager, ScrollView resultsScroll, int page) {
        results.removeAllViews();
        // With 45 results, page 2 covers indexes 40 up to but not including 45.
        int start = page * PAGE_SIZE;
        int end = Math.min(occurrences.size(), start + PAGE_SIZE);
        AdaptiveCardGrid grid = new AdaptiveCardGrid(activity, 120, 1);
        grid.setTag("strong-occurrence-verses");
        results.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // Each card holds the label, the verse text with its highlights and the reference actions;
        // the cards are added to a single-column grid.
        for (int index = start; index < end; index++) {
            Occurrence occurrence = occurrences.get(index);
            LinearLayout card = BibleUi.column(activity); card.setPadding(BibleUi.dp(activity, 10), BibleUi.dp(activity, 10), BibleUi.dp(activity, 10), BibleUi.dp(activity, 10)); card.setBackground(BibleUi.rounded(activity, 0xFFFDFDFF, 20));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2); cardParams.bottomMargin = BibleUi.dp(activity, 9); card.setLayoutParams(cardParams);
            TextView label = BibleUi.text(activity, occurrence.label, 13, BibleUi.accentStrong(activity)); label.setTypeface(BibleUi.sans(activity, 600)); card.addView(label);
            SpannableString text = new SpannableString(occurrence.text);
            for (int[] mark : occurrence.highlights) {
                // Every range gets both a background and a text colour, over the same start and
                // end.
                text.setSpan(new BackgroundColorSpan(BibleUi.themedSurface(activity, -2494480)), mark[0], mark[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(BibleUi.textColor(activity, -11977771)), mark[0], mark[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TextView body = BibleUi.text(activity, "", 16, -15658735);
            body.setText(text); body.setTypeface(BibleUi.serif(activity, 400)); body.setGravity(Gravity.TOP | Gravity.START); body.setLineSpacing(BibleUi.dp(activity, 4), 1); body.setTextIsSelectable(true);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2); bodyParams.topMargin = BibleUi.dp(activity, 5); card.addView(body, bodyParams);
            VerseRef target = occurrence.reference;
            // Opening a verse closes this screen first and then passes the reference to the
            // callback, when one is given.
            Runnable open = () -> { dialog.dismiss(); if (onOpenReference != null) onOpenReference.accept(target); };
            // The cast holds because show accepts only a BibleActivity and passes it on through
            // render.
            CrossReferenceActions.add(card, (BibleActivity) activity,
                    new CrossReferenceText(occurrence.label, occurrence.text, occurrence.version),
                    dialog::isShowing, open, true);
            grid.addCard(card, 1);
        }
        // The pager is rebuilt on each page so that the page number and the enabled state of its
        // buttons match the page being shown.
        pager.removeAllViews();
        if (occurrences.size() > PAGE_SIZE) {
            // Previous never goes below page 0 and is disabled on the first page.
            TextView previous = BibleUi.quietButton(activity, AppText.get(R.string.ui_precedent_a527f17), () -> showPage(activity, dialog, occurrences, onOpenReference, results, pager, resultsScroll, Math.max(0, page - 1))); previous.setEnabled(page > 0); pager.addView(previous, new LinearLayout.LayoutParams(0, -2, 1));
            // The page total rounds up: 45 results give (45 + 19) / 20 = 3, shown as "3 / 3" on
            // the last page.
            TextView info = BibleUi.text(activity, (page + 1) + " / " + ((occurrences.size() + PAGE_SIZE - 1) / PAGE_SIZE), 12, -9407091); info.setGravity(Gravity.CENTER); pager.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            // Next is capped at the last page index, (45 − 1) / 20 = 2 for 45 results, and is
            // disabled once end reaches the size.
            TextView next = BibleUi.quietButton(activity, AppText.get(R.string.ui_suivant_596d29a), () -> showPage(activity, dialog, occurrences, onOpenReference, results, pager, resultsScroll, Math.min((occurrences.size() - 1) / PAGE_SIZE, page + 1))); next.setEnabled(end < occurrences.size()); pager.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The scroll is posted so that it runs after the new cards are added, so each page opens
        // at its top.
        resultsScroll.post(() -> resultsScroll.scrollTo(0, 0));
    }
}
