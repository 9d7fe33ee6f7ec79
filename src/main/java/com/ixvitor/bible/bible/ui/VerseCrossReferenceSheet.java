/*
 * Builds and runs a bottom-sheet dialog that lists the passages cross-referenced from one verse.
 * show checks the current gate, the constructor builds the view tree, and open shows the dialog
 * and calls loadLinks. loadLinks gathers links on a background task from every matching module and
 * from personal links, merges them by range and sorts them by score. onLinksLoaded then hands off
 * to loadPage, which renders up to 30 previews per page. Both loaders bump the shared request
 * counter so results from superseded tasks are dropped, and every action that leaves the sheet
 * goes through afterDismiss.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.CrossReference;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.PersonalCrossReference;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Instances are created only through show, and each one serves a single dialog.
 */
final class VerseCrossReferenceSheet {

    private final BibleActivity activity;
    private final Dialog dialog;
    private final BibleServices services;
    private final String bibleId;
    private final VerseRef source;
    /**
     * Gate checked by show, alive and afterDismiss; when it returns false, the sheet does not
     * open, renders nothing and runs no post-dismiss action.
     */
    private final BooleanSupplier current;
    /**
     * Run after an empty result is shown, and passed on to the personal-link editor.
     */
    private final Runnable changed;
    private final LinearLayout rows;
    private final ScrollView scroll;
    private final TextView status;
    /**
     * Merged, score-sorted list from the last successful loadLinks; loadPage reads it from its
     * background task by index starting at offset.
     */
    private List<Target> targets = Collections.emptyList();
    /**
     * Index of the first target on the current page; the pager buttons move it in steps of 30 and
     * clamp it at 0.
     */
    private int offset;
    /**
     * Generation counter. Each load increments it and captures the new value, and any callback
     * whose captured value no longer matches returns at once, so a late result never replaces a
     * newer one.
     */
    private int request;

    private VerseCrossReferenceSheet(
            BibleActivity activity,
            BibleServices services,
            String bibleId,
            VerseRef source,
            BooleanSupplier current,
            Runnable changed) {
        this.activity = activity;
        this.services = services;
        this.bibleId = bibleId;
        this.source = source;
        this.current = current;
        this.changed = changed;
        // The dialog has no title and closes when the user touches outside it; the header row
        // provides the title and close button instead.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        BibleSheetLayout root = new BibleSheetLayout(activity);
        root.setPadding(dp(18), dp(8), dp(18), dp(16));
        root.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 28));
        FrameLayout handleBar = new FrameLayout(activity);
        View handle = new View(activity);
        handle.setBackground(BibleUi.rounded(activity, 0xff70758d, 3));
        handleBar.addView(handle, new FrameLayout.LayoutParams(
                dp(38), dp(4), Gravity.CENTER));
        root.addView(handleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(22)));
        // Lets the user drag the handle bar to dismiss the dialog.
        BibleSheetDragDismiss.attach(activity, dialog, root, handleBar);

        LinearLayout header = BibleUi.row(activity);
        header.addView(new BibleIconView(activity, "cross_references", BibleUi.accent(activity)),
                new LinearLayout.LayoutParams(dp(27), dp(27)));
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_references_croisees_1845859), 19, 0xff111111);
        title.setTypeface(BibleUi.serif(activity, 600));
        title.setPadding(dp(10), 0, dp(5), 0);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(
                BibleUi.iconButton(
                        activity,
                        "close",
                        AppText.get(R.string.ui_fermer_les_references_72e82ae),
                        () -> dialog.dismiss()),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(header);

        status = BibleUi.text(activity, AppText.get(R.string.ui_chargement_des_passages_lies_99f31a7), 12, 0xff70758d);
        status.setPadding(0, dp(8), 0, dp(10));
        root.addView(status);
        rows = BibleUi.column(activity);
        scroll = BibleUi.scroll(activity, rows);
        // Fixes the list height at 52% of the screen height, for example 1040 px on a 2000 px tall
        // display.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.52f)));
        root.constrainScroll(scroll);

        LinearLayout actions = BibleUi.row(activity);
        // Study first dismisses the sheet, then opens study references for the single-verse range
        // source..source.
        actions.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_etudier_8458c37),
                        () -> afterDismiss(() -> activity.showStudyReferences(
                                bibleId, new VerseRange(source, source)))),
                new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams linkButton = new LinearLayout.LayoutParams(0, -2, 1);
        linkButton.leftMargin = dp(8);
        // Opens the editor for a new personal link from this verse; it receives changed so it can
        // report the new link.
        actions.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_creer_un_lien_b014271),
                        () -> afterDismiss(() -> PersonalCrossReferenceEditor.show(
                                activity, services, new VerseRange(source, source), null, changed))),
                linkButton);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = dp(10);
        root.addView(actions, actionsParams);
        dialog.setContentView(root);
        // getWindow can return null, so all window styling is skipped in that case. The
        // transparent background lets the rounded root show, and bottom gravity places the sheet
        // like a bottom sheet.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setWindowAnimations(R.style.BibleChoiceSheetAnimation);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.dimAmount = 0.28f;
            window.setAttributes(params);
            window.setNavigationBarColor(BibleUi.surface(activity));
        }
    }

    /**
     * Returns without building anything if the gate is already false.
     */
    static void show(BibleActivity activity, BibleServices services, String bibleId,
                     VerseRef source, BooleanSupplier current, Runnable changed) {
        if (!current.getAsBoolean()) return;
        new VerseCrossReferenceSheet(
                activity, services, bibleId, source, current, changed).open();
    }

    private int dp(int value) { return BibleUi.dp(activity, value); }

    /**
     * True only while the gate holds and the dialog is still on screen; every asynchronous
     * callback checks it before touching views.
     */
    private boolean alive() { return current.getAsBoolean() && dialog.isShowing(); }

    /**
     * Replaces any earlier dismiss listener, so only the most recent action runs. It runs after
     * the dialog has closed, and only if the gate still holds.
     */
    private void afterDismiss(Runnable action) {
        dialog.setOnDismissListener(done -> {
            if (current.getAsBoolean()) action.run();
        });
        dialog.dismiss();
    }

    /**
     * The window width is set after show, and loading starts only once the dialog is visible,
     * because loadLinks returns early unless alive is true.
     */
    private void open() {
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    BibleUi.sheetWidth(activity, 620, 920),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        loadLinks();
    }

    private void loadLinks() {
        if (!alive()) return;
        // Increments the counter and captures the value; the background task's callbacks compare
        // against it.
        int request = ++this.request;
        rows.removeAllViews();
        status.setText(AppText.get(R.string.ui_chargement_des_passages_lies_99f31a7));
        services.execute(() -> {
            List<ModuleDescriptor> modules = services.catalog().list();
            Map<String, Target> merged = new LinkedHashMap<>();
            int failures = 0;
            // Only active modules of the cross-reference type whose numbering matches the source
            // verse are queried; all others are skipped.
            for (ModuleDescriptor module : modules) {
                if (!module.isActive()
                        || module.getType() != ModuleType.CROSS_REFERENCES
                        || SqliteColumns.numbering(module) != source.getNumbering()) {
                    continue;
                }
                try {
                    for (CrossReference reference
                            : services.modules().crossReferences(module.getId(), source)) {
                        merge(merged, reference.getTarget(), module.getAbbreviation(),
                                "", reference.getRelevance());
                    }
                } catch (IOException ignored) {
                    failures++;
                }
            }
            // Personal links are merged after the module links, with relevance 0, and carry their
            // note.
            for (PersonalCrossReference reference
                    : services.personal().personalCrossReferencesForSource(
                            new VerseRange(source, source))) {
                merge(merged, reference.getTarget(),
                        AppText.get(R.string.ui_reference_personnelle_38f77b6),
                        reference.getNote(), 0);
            }
            List<Target> result = new ArrayList<>(merged.values());
            // Sorts by descending score. List.sort is stable, so ties keep merge order. Example:
            // scores 3, 7, 7 become 7, 7, 3, and the two 7s stay in the order they were first
            // merged.
            result.sort((left, right) -> Integer.compare(right.score, left.score));
            return new Links(result, failures);
        }, links -> onLinksLoaded(request, links), error -> onLinksFailed(request, error));
    }

    /**
     * An empty list shows the verse number and a message. That message is the read-error text and
     * comes with a retry button if any module failed; otherwise it is the no-references text. A
     * non-empty list reports partial failures as feedback and then loads the first page.
     */
    private void onLinksLoaded(int request, Links links) {
        if (!alive() || request != this.request) return;
        targets = links.targets;
        if (targets.isEmpty()) {
            status.setText(AppText.get(R.string.ui_references_croisees_6aa240f)
                    + source.getChapter() + ":" + source.getVerse());
            rows.addView(BibleUi.subtitle(activity, AppText.get(links.failures > 0
                    ? R.string.ui_les_modules_de_references_nont_pas_pu_etre_lus_1b011d2
                    : R.string.ui_aucune_reference_croisee_disponible_pour_ce_verset_dans_le_c07ec36)));
            if (links.failures > 0) {
                rows.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416),
                        this::loadLinks));
            }
            changed.run();
            return;
        }
        if (links.failures > 0) {
            activity.feedback(
                    AppText.get(R.string.ui_certains_modules_de_references_nont_pas_pu_etre_lus_ca8329a));
        }
        loadPage();
    }

    /**
     * Reached when the whole task throws something other than a per-module IOException; shows the
     * error and a retry button that runs loadLinks again.
     */
    private void onLinksFailed(int request, Throwable ignored) {
        if (!alive() || request != this.request) return;
        status.setText(AppText.get(R.string.ui_les_references_nont_pas_pu_etre_chargees_f847d7a));
        rows.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416),
                this::loadLinks));
    }

    /**
     * Merges links by range: the key joins the start and end with an en dash, so the same range
     * from several sources becomes one Target. Origins and notes are sets, so repeats appear once.
     * Blank notes are dropped, and the score keeps the highest relevance. Example: module X gives
     * range A relevance 5, then a personal link gives A relevance 0, which yields one target with
     * origins X plus the personal label and score 5.
     */
    private static void merge(
            Map<String, Target> targets, VerseRange range, String origin, String note, int relevance) {
        String key = range.getStart() + "\u2013" + range.getEnd();
        Target target = targets.get(key);
        if (target == null) {
            target = new Target(range);
            targets.put(key, target);
        }
        target.origins.add(origin);
        if (note != null && !note.trim().isEmpty()) target.notes.add(note.trim());
        target.score = Math.max(target.score, relevance);
    }

    private void loadPage() {
        if (!alive()) return;
        int request = ++this.request;
        // Offset is captured locally so the background task and the pager lambdas use this page's
        // value, even if the field changes before they run.
        int offset = this.offset;
        rows.removeAllViews();
        status.setText(AppText.get(R.string.ui_chargement_des_passages_057a796));
        services.execute(() -> {
            List<Preview> previews = new ArrayList<>();
            CrossReferenceText.Reader reader = new CrossReferenceText.Reader(services, bibleId);
            // Caps the page at 30 targets. Example: with 75 targets and offset 60, indexes 60 to
            // 74 produce 15 previews.
            int limit = Math.min(offset + 30, targets.size());
            for (int index = offset; index < limit; index++) {
                Target target = targets.get(index);
                previews.add(new Preview(target, reader.read(target.range)));
            }
            String sourceLabel;
            try {
                // If the label lookup fails, the status falls back to chapter:verse.
                sourceLabel = services.referenceLabel(bibleId, source);
            } catch (IOException ignored) {
                sourceLabel = source.getChapter() + ":" + source.getVerse();
            }
            return new Page(sourceLabel, previews);
        }, page -> {
            // Drops the result if the sheet has closed or a newer load has started.
            if (!alive() || request != this.request) return;
            // Shows the source label, then the total target count, with an "s" appended unless the
            // count is exactly 1.
            status.setText(page.source + " \u00b7 " + targets.size()
                    + AppText.get(R.string.ui_reference_f480557) + (targets.size() == 1 ? "" : "s"));
            // This list is empty only when offset is at or past the end of targets.
            if (page.previews.isEmpty()) {
                rows.addView(BibleUi.subtitle(
                        activity, AppText.get(R.string.ui_aucun_passage_lie_disponible_pour_ce_verset_27ada70)));
            }
            for (Preview item : page.previews) {
                LinearLayout card = BibleUi.card(activity, 0xffe4ddff);
                LinearLayout header = BibleUi.row(activity);
                TextView label = BibleUi.text(activity, item.passage.label, 16, 0xff493bd5);
                label.setTypeface(BibleUi.serif(activity, 600));
                header.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                header.addView(new BibleIconView(activity, "chevron",
                                BibleUi.textColor(activity, 0xff493bd5)),
                        new LinearLayout.LayoutParams(dp(20), dp(20)));
                card.addView(header);
                // An empty passage text shows the unavailable-text message instead; longer texts
                // are cut to 5 lines with an ellipsis.
                TextView text = BibleUi.text(activity, item.passage.text.isEmpty()
                        ? AppText.get(R.string.ui_texte_indisponible_dans_les_bibles_installees_20417e6)
                        : item.passage.text, 15, 0xff111111);
                text.setTypeface(BibleUi.serif(activity, 400));
                text.setMaxLines(5);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setPadding(0, dp(7), 0, dp(6));
                card.addView(text);
                // Meta line: the version, if any, then every origin, all separated by middle dots.
                card.addView(BibleUi.text(activity, (item.passage.version.isEmpty()
                        ? "" : item.passage.version + " \u00b7 ")
                        + String.join(" \u00b7 ", item.target.origins), 11, 0xff70758d));
                for (String note : item.target.notes) {
                    card.addView(BibleUi.text(activity, note, 12, 0xff70758d));
                }
                Runnable open = () -> afterDismiss(
                        () -> activity.openCrossReferenceTarget(item.target.range));
                card.setContentDescription(AppText.get(R.string.ui_ouvrir_84b3abe) + item.passage.label);
                // Rechecks alive at click time, because the card can outlive the sheet's usable
                // state.
                card.setOnClickListener(view -> {
                    if (alive()) open.run();
                });
                CrossReferenceActions.add(card, activity, item.passage, this::alive, open);
                rows.addView(card);
            }
            // Adds a pager only when a previous or next page exists. Example: with 75 targets at
            // offset 30, both buttons appear.
            if (offset > 0 || offset + 30 < targets.size()) {
                LinearLayout pager = BibleUi.row(activity);
                if (offset > 0) {
                    pager.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_precedent_a527f17), () -> {
                        this.offset = Math.max(0, offset - 30);
                        loadPage();
                    }), new LinearLayout.LayoutParams(0, -2, 1));
                }
                if (offset + 30 < targets.size()) {
                    pager.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_suivant_596d29a), () -> {
                        this.offset = offset + 30;
                        loadPage();
                    }), new LinearLayout.LayoutParams(0, -2, 1));
                }
                rows.addView(pager);
            }
            // Resets the scroll position so each new page starts at its top.
            scroll.scrollTo(0, 0);
        }, error -> onPageFailed(request, error));
    }

    /**
     * Retry reruns loadPage with the same offset.
     */
    private void onPageFailed(int request, Throwable ignored) {
        if (!alive() || request != this.request) return;
        status.setText(AppText.get(R.string.ui_les_apercus_nont_pas_pu_etre_charges_994ad89));
        rows.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_reessayer_895d416),
                this::loadPage));
    }

    /**
     * Result of the loadLinks task; failures counts the modules that threw an IOException.
     */
    private static final class Links {
        final List<Target> targets;
        final int failures;
        Links(List<Target> targets, int failures) { this.targets = targets; this.failures = failures; }
    }

    private static final class Page {
        final String source;
        final List<Preview> previews;
        Page(String source, List<Preview> previews) { this.source = source; this.previews = previews; }
    }

    /**
     * One merged destination range. origins keeps insertion order without duplicates, and score is
     * the highest relevance seen for the range.
     */
    private static final class Target {
        final VerseRange range;
        final Set<String> origins = new LinkedHashSet<>();
        final Set<String> notes = new LinkedHashSet<>();
        int score;
        Target(VerseRange range) { this.range = range; }
    }

    private static final class Preview {
        final Target target;
        final CrossReferenceText passage;
        Preview(Target target, CrossReferenceText passage) {
            this.target = target; this.passage = passage;
        }
    }
}
