/*
 * Builds the lexicon tab as a header, tab strip, search box, status line and scrolling results
 * list, then fills the list with topic pages from the reader's module. Typing goes through
 * scheduleSearch, which waits briefly before calling loadTopics. loadTopics runs
 * DictionaryTopicPage.load through BibleServices and hands the page to renderTopics, or handles
 * the failure itself. renderTopics appends topic rows and a button that loads the next page. The
 * shared requestId counter and the screen generation are checked before any result is applied, so
 * output from an outdated search or screen is dropped.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.List;

/**
 * Lexicon browser shown as a tab of the Bible workspace.
 * Topic entries are searched and loaded one page at a time.
 */
public final class LexiconTabScreen {
    private final BibleActivity activity;
    private final BibleServices services;
    /**
     * Screen instance this view belongs to; every callback checks activity.isCurrent(generation)
     * so work started for a replaced screen never touches its views.
     */
    private final long generation;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String moduleId;
    private EditText search;
    private TextView status;
    private LinearLayout results;
    private TextView topicMore;
    private AdaptiveCardGrid resultGridRow;
    private int resultGridColumn;

    private Runnable pendingSearch;
    /**
     * Increased on every scheduled or started load; a load, its failure handler and its "more"
     * button act only while their captured id still equals this value.
     */
    private long requestId;

    public LexiconTabScreen(BibleActivity activity, BibleServices services, long generation) {
        this.activity = activity;
        this.services = services;
        this.generation = generation;
    }

    public View create() {
        moduleId = activity.readerModuleId();

        LinearLayout column = BibleUi.column(activity);
        BibleUi.pad(activity, column);

        column.addView(BibleUi.pageHeader(activity, AppText.get(R.string.ui_lexique_95a57ca), AppText.get(R.string.ui_retour_e5befb1),
                activity::navigateBack, null, null, null));
        column.addView(activity.newWorkspaceTabStrip(), new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 46)));
        column.addView(BibleUi.heroTitle(activity, AppText.get(R.string.ui_parcourir_le_lexique_7b45eb2)));

        LinearLayout searchRow = BibleUi.row(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
        searchRow.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 24));

        searchRow.addView(new BibleIconView(activity, "search", BibleUi.textColor(activity, 0xff70758d)),
                new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTypeface(BibleUi.sans(activity, 400));
        search.setTextColor(BibleUi.textColor(activity, 0xff111111));
        search.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
        search.setHint(AppText.get(R.string.ui_rechercher_un_mot_ou_strong_3c08297));
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(BibleUi.dp(activity, 10), 0, 0, 0);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 52), 1));
        LinearLayout.LayoutParams searchRowParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 54));
        searchRowParams.bottomMargin = BibleUi.dp(activity, 13);
        column.addView(searchRow, searchRowParams);
        // The history helper gets a liveness check so it can tell when this screen is no longer
        // the current one.
        SearchHistoryUi.bind(activity, column, search, "lexicon", () -> activity.isCurrent(generation));

        status = BibleUi.text(activity, AppText.get(R.string.ui_chargement_des_entrees_9abc2ae), 14, 0xff70758d);
        status.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(status, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 40)));

        results = BibleUi.column(activity);
        column.addView(BibleUi.scroll(activity, results), new LinearLayout.LayoutParams(-1, 0, 1f));

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null sequence becomes the empty string, and surrounding spaces are trimmed, so
                // "  " counts as an empty query.
                scheduleSearch(s == null ? "" : s.toString().trim());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Without a module nothing is loaded; only the status line explains that a lexicon must be
        // installed.
        if (moduleId == null) {
            status.setText(AppText.get(R.string.ui_choisissez_un_lexique_installe_depuis_modules_ade5352));
        } else {
            loadTopics(search.getText().toString().trim());
        }
        return column;
    }

    private void scheduleSearch(String query) {
        // Bumping the id here invalidates any load already in flight, even before the delayed
        // search runs.
        requestId++;
        if (topicMore != null) topicMore.setEnabled(false);
        // Each keystroke cancels the previous delayed search, so only the last text typed within
        // 220 ms is searched.
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        pendingSearch = () -> loadTopics(query);
        // An empty query runs on the next main-loop pass with no delay, so clearing the box
        // restores the full list at once.
        handler.postDelayed(pendingSearch, query.isEmpty() ? 0 : 220);
    }

    private void loadTopics(String query) { loadTopics(query, 0); }

    private void loadTopics(String query, int offset) {
        // Incremented again so the id captured below matches only this request; a later keystroke
        // or page load makes it stale.
        long id = ++requestId;
        if (topicMore != null) topicMore.setEnabled(false);
        status.setVisibility(View.VISIBLE);
        status.setText(query.isEmpty() ? AppText.get(R.string.ui_entrees_du_lexique_bf7c00e) : AppText.get(R.string.ui_recherche_af77627));

        services.executeIfCurrent(
                () -> activity.isCurrent(generation) && id == requestId,
                () -> {
                    // A module missing from the catalog is raised as an IOException, so it takes
                    // the same failure path as a load error.
                    if (services.catalog().get(moduleId) == null) {
                        throw new IOException(AppText.get(R.string.ui_lexique_indisponible_1e2f2ac));
                    }
                    return DictionaryTopicPage.load(
                            services.modules(), moduleId, query, offset);
                },
                page -> {
                    if (activity.isCurrent(generation) && id == requestId) renderTopics(page, query);
                },
                failure -> {
                    if (!activity.isCurrent(generation) || id != requestId) return;
                    // A failure on a later page keeps the entries already shown and rewires the
                    // "more" button to retry the same offset.
                    if (offset > 0) {
                        if (topicMore != null) {
                            topicMore.setEnabled(true);
                            topicMore.setOnClickListener(v -> {
                                if (activity.isCurrent(generation) && id == requestId) loadTopics(query, offset);
                            });
                        }
                        activity.feedback(AppText.get(R.string.ui_reessayer_895d416));
                    } else {
                        // A failure on the first page clears the list and the grid state and shows
                        // only the unavailable message.
                        results.removeAllViews();
                        topicMore = null;
                        resultGridRow = null;
                        resultGridColumn = 0;
                        status.setVisibility(View.VISIBLE);
                        status.setText(AppText.get(R.string.ui_les_entrees_de_ce_lexique_ne_sont_pas_disponibles_8a78e37));
                    }
                });
    }

    private void renderTopics(DictionaryTopicPage page, String query) {
        List<String> topics = page.topics;
        // Offset 0 replaces the whole list; a later page removes only the old "more" button so new
        // rows follow the existing ones.
        if (page.offset == 0) results.removeAllViews();
        else if (topicMore != null) results.removeView(topicMore);
        topicMore = null;
        resultGridRow = null;
        resultGridColumn = 0;
        status.setVisibility(View.VISIBLE);
        // The count is the entries shown so far, with "+" when more exist: offset 50 and 25 topics
        // with hasMore gives "75+" before the label.
        status.setText(topics == null || topics.isEmpty()
                ? AppText.get(query.isEmpty() ? R.string.ui_ce_lexique_ne_contient_aucune_entree_3f2da98
                        : R.string.ui_aucun_terme_trouve_acdb724)
                : (page.offset + topics.size()) + (page.hasMore ? "+" : "")
                        + AppText.get(R.string.ui_entrees_59d2cd9));
        // A null list stops after the status update; an empty list falls through and adds no rows.
        if (topics == null) return;

        for (String topic : topics) {
            // Blank topics get no row but still count toward the status total and the next page's
            // offset.
            if (topic == null || topic.trim().isEmpty()) continue;
            LinearLayout row = BibleUi.row(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(BibleUi.dp(activity, 15), 0, BibleUi.dp(activity, 13), 0);
            row.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, 0xfffdfdff, 19), 0x227052ff));

            TextView title = BibleUi.text(activity, topic, 16, 0xff111111);
            title.setTypeface(BibleUi.sans(activity, 500));
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(title, new LinearLayout.LayoutParams(
                    0, -1, 1));

            row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff70758d)),
                    new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    -1, BibleUi.dp(activity, 56));
            rowParams.bottomMargin = BibleUi.dp(activity, 8);
            row.setLayoutParams(rowParams);
            appendTopic(row);
            row.setOnClickListener(v -> activity.openLexiconArticle(moduleId, topic));
            BibleUi.pressAnimation(row);
            BibleUi.enter(row);
        }
        // Drops the current grid so the next page's rows start in a new grid instead of joining
        // this one.
        finishTopicRow();

        if (page.hasMore) {
            // Captures the current id so the button does nothing once another search or page load
            // has started.
            long id = requestId;
            topicMore = BibleUi.quietButton(activity, AppText.get(R.string.ui_resultats_suivants_f963362), () -> {
                if (activity.isCurrent(generation) && id == requestId) {
                    // The next page starts after every topic of this page: offset 0 with 50 topics
                    // requests offset 50.
                    loadTopics(query, page.offset + topics.size());
                }
            });
            topicMore.setTag("dictionary-topics-more");
            results.addView(topicMore, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Places a row either directly in the results column or in a shared card grid, depending on
     * the width available.
     */
    private void appendTopic(android.view.View row) {
        // Below 600 dp rows are stacked one per line; otherwise one AdaptiveCardGrid is created
        // and reused for the rest of the page.
        if (availableContentWidthDp() < 600) {
            results.addView(row);
            return;
        }
        if (resultGridRow == null) {
            resultGridRow = new AdaptiveCardGrid(activity, 300, 3);
            results.addView(resultGridRow,
                    new LinearLayout.LayoutParams(-1, -2));
        }
        resultGridRow.addCard(row, 1);
    }

    private void finishTopicRow() {
        resultGridRow = null;
        resultGridColumn = 0;
    }

    private int availableContentWidthDp() {
        // Subtracts 32 dp from the content width and never returns less than 1; a 632 dp content
        // width gives 600, which selects the grid.
        return Math.max(1, activity.contentWidthDp() - 32);
    }
}
