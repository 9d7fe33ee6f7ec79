/*
 * Builds the atlas tab: a header, the workspace tab strip, a search field and a scrolling list of
 * map topics from the reader's current module, loaded page by page. Typing is debounced into
 * loadTopics. loadTopics checks the module and fetches a DictionaryTopicPage through
 * services.executeIfCurrent, then hands the result to renderTopics or to the error branch. A
 * shared requestId counter ties each load to the screen state. Every new search or load bumps it,
 * and any callback or more button whose captured id no longer matches does nothing. Topic cards go
 * into a single column or, on wide content, into a card grid for each page.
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
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.List;

public final class AtlasTabScreen {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every async callback, retry listener and the search history binding check
     * activity.isCurrent(generation) before acting on views.
     */
    private final BibleActivity activity; private final BibleServices services; private final long generation;
    private String moduleId; private EditText search; private TextView status; private LinearLayout results;
    /**
     * The next-results button at the end of the list, or null when the last page had no more. Each
     * new load disables it, so it cannot start a second load while one is running.
     */
    private TextView topicMore;
    /**
     * Grid that receives cards in wide layouts. It is reset to null after every page, so each page
     * starts a new grid.
     */
    private AdaptiveCardGrid resultGridRow; private int resultGridColumn;
    /**
     * pendingSearch is the debounced search still waiting on handler. requestId only grows, and
     * the newest load holds its current value.
     */
    private Runnable pendingSearch; private long requestId;

    public AtlasTabScreen(BibleActivity activity, BibleServices services, long generation) {
        this.activity = activity; this.services = services; this.generation = generation;
    }

    public View create() {
        // moduleId is read once here. Every later load and map opening uses this value.
        moduleId = activity.readerModuleId();
        LinearLayout root = BibleUi.column(activity); BibleUi.pad(activity, root);
        root.addView(BibleUi.pageHeader(activity, AppText.get(R.string.ui_cartes_bibliques_0909d36), AppText.get(R.string.ui_retour_e5befb1),
                activity::navigateBack, null, null, null));
        root.addView(activity.newWorkspaceTabStrip(), new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 46)));
        root.addView(BibleUi.heroTitle(activity, AppText.get(R.string.ui_explorer_les_lieux_bibliques_19b1939)));
        LinearLayout searchBox = BibleUi.row(activity); searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(BibleUi.dp(activity, 14), 0, BibleUi.dp(activity, 14), 0);
        searchBox.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 24));
        searchBox.addView(new BibleIconView(activity, "search", BibleUi.textColor(activity, 0xff70758d)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        search = new EditText(activity); search.setSingleLine(true); search.setTextSize(15); search.setTypeface(BibleUi.sans(activity, 400));
        search.setTextColor(BibleUi.textColor(activity, 0xff111111)); search.setHintTextColor(BibleUi.textColor(activity, 0xff70758d));
        search.setHint(AppText.get(R.string.ui_rechercher_une_carte_ou_un_lieu_052bdad)); search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(BibleUi.dp(activity, 10), 0, 0, 0); searchBox.addView(search, new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 52), 1));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 54));
        searchParams.bottomMargin = BibleUi.dp(activity, 13); root.addView(searchBox, searchParams);
        SearchHistoryUi.bind(activity, root, search, "maps", () -> activity.isCurrent(generation));
        status = BibleUi.text(activity, AppText.get(R.string.ui_chargement_de_latlas_aa2646a), 14, 0xff70758d); status.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(status, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 40)));
        results = BibleUi.column(activity); root.addView(BibleUi.scroll(activity, results), new LinearLayout.LayoutParams(-1, 0, 1));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit, including clearing the field, goes through the debounce with the trimmed
            // text.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { scheduleSearch(s == null ? "" : s.toString().trim()); }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Without an atlas module no load starts, so results stays empty and the status line shows
        // the prompt.
        if (moduleId == null) status.setText(AppText.get(R.string.ui_choisissez_un_atlas_installe_depuis_modules_bce7bbc)); else loadTopics(search.getText().toString().trim());
        return root;
    }

    /**
     * Bumping requestId here makes any load already in flight stale at once, before the debounced
     * call runs. An empty query is posted with no delay, so clearing the field brings back the
     * full list right away. Other queries wait 220 ms, and each keystroke cancels the previous
     * pending call, so quickly typing "jer" runs only one load for "jer".
     */
    private void scheduleSearch(String query) { requestId++; if (topicMore != null) topicMore.setEnabled(false); if (pendingSearch != null) handler.removeCallbacks(pendingSearch); pendingSearch = () -> loadTopics(query); handler.postDelayed(pendingSearch, query.isEmpty() ? 0 : 220); }
    private void loadTopics(String query) { loadTopics(query, 0); }

    private void loadTopics(String query, int offset) {
        // This captured id is compared with the field in both callbacks. Any later search or page
        // load changes the field and silences this request.
        final long request = ++requestId;
        if (topicMore != null) topicMore.setEnabled(false);
        status.setVisibility(View.VISIBLE); status.setText(query.isEmpty() ? AppText.get(R.string.ui_cartes_de_cet_atlas_82d36f5) : AppText.get(R.string.ui_recherche_af77627));
        services.executeIfCurrent(() -> activity.isCurrent(generation) && request == requestId, () -> {
            ModuleDescriptor descriptor = services.catalog().get(moduleId);
            // Fails with an IOException unless the module exists, is active and has metadata type
            // "atlas" in any letter case. For a first page, the error callback then shows the
            // unavailable message.
            if (descriptor == null || !descriptor.isActive() || !ModuleArticleView.hasAtlasType(descriptor)) throw new IOException(AppText.get(R.string.ui_atlas_indisponible_361acb3));
            return DictionaryTopicPage.load(services.modules(), moduleId, query, offset);
        }, page -> {
            if (!activity.isCurrent(generation) || request != requestId) return;
            renderTopics(page, query);
        }, error -> {
            if (!activity.isCurrent(generation) || request != requestId) return;
            // A failed follow-up page keeps the cards already shown and re-enables the more button
            // with a listener that retries the same offset, as long as no newer request has
            // started. A failed first page instead clears the list and grid state and shows the
            // unavailable message.
            if (offset > 0) { if (topicMore != null) { topicMore.setEnabled(true); topicMore.setOnClickListener(v -> { if (activity.isCurrent(generation) && request == requestId) loadTopics(query, offset); }); } activity.feedback(AppText.get(R.string.ui_reessayer_895d416)); }
            else { results.removeAllViews(); topicMore = null; resultGridRow = null; resultGridColumn = 0; status.setVisibility(View.VISIBLE); status.setText(AppText.get(R.string.ui_les_cartes_de_cet_atlas_ne_sont_pas_disponibles_de1a72e)); } });
    }

    private void renderTopics(DictionaryTopicPage page, String query) {
        List<String> topics = page.topics;
        // Offset 0 replaces the whole list. Later pages keep the existing cards and only remove
        // the old more button, so the new cards are appended after them.
        if (page.offset == 0) results.removeAllViews();
        else if (topicMore != null) results.removeView(topicMore);
        topicMore = null; resultGridRow = null; resultGridColumn = 0;
        // The count is cumulative: offset 20 with 20 topics and more available shows "40+" before
        // the label. An empty page shows the no-maps text for a blank query and the not-found text
        // otherwise.
        status.setVisibility(View.VISIBLE); status.setText(topics == null || topics.isEmpty() ? (query.isEmpty() ? AppText.get(R.string.ui_cet_atlas_ne_contient_aucune_carte_e6c2a70) : AppText.get(R.string.ui_aucun_lieu_ou_carte_trouve_09a5039)) : (page.offset + topics.size()) + (page.hasMore ? "+" : "") + AppText.get(R.string.ui_cartes_379c138));
        if (topics == null) return;
        for (String topic : topics) {
            // Blank entries are skipped here but still counted in topics.size(), which sets the
            // next-page offset.
            if (topic == null || topic.trim().isEmpty()) continue;
            LinearLayout row = BibleUi.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(BibleUi.dp(activity, 16), BibleUi.dp(activity, 8), BibleUi.dp(activity, 15), BibleUi.dp(activity, 8));
            row.setMinimumHeight(BibleUi.dp(activity, 76)); row.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, 0xfffdfdff, 20), 0x227052ff));
            LinearLayout icon = BibleUi.column(activity); icon.setGravity(Gravity.CENTER); icon.setBackground(BibleUi.rounded(activity, 0xffccf3f2, 15));
            icon.addView(new BibleIconView(activity, "globe", BibleUi.textColor(activity, 0xff11a5a6)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 23), BibleUi.dp(activity, 23)));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 46), BibleUi.dp(activity, 46)); iconParams.rightMargin = BibleUi.dp(activity, 12); row.addView(icon, iconParams);
            LinearLayout text = BibleUi.column(activity); text.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = BibleUi.text(activity, cleanTitle(topic), 16, 0xff111111); title.setTypeface(BibleUi.sans(activity, 550)); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
            // Topics starting with "#00" get the atlas-overview subtitle; all others get the
            // open-map subtitle.
            text.addView(BibleUi.text(activity, AppText.get(topic.startsWith("#00") ? R.string.ui_vue_densemble_de_latlas_905d082 : R.string.ui_ouvrir_la_carte_et_ses_lieux_b57b88e), 12, 0xff70758d)); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff70758d)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 18), BibleUi.dp(activity, 18)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = BibleUi.dp(activity, 9); row.setLayoutParams(p);
            // The click passes the raw topic to openAtlasMap, not the cleaned title.
            appendTopic(row); row.setOnClickListener(v -> activity.openAtlasMap(moduleId, topic)); BibleUi.pressAnimation(row); BibleUi.enter(row);
        }
        // Closing the grid here makes the next page's cards start in a fresh grid after this
        // page's cards.
        finishTopicRow();
        // The button captures requestId as it stands after this render. The next offset is
        // page.offset plus the raw topic count, so a first page of 20 entries requests offset 20.
        if (page.hasMore) { final long requestId = this.requestId; topicMore = BibleUi.quietButton(activity, AppText.get(R.string.ui_resultats_suivants_f963362), () -> { if (activity.isCurrent(generation) && requestId == this.requestId) loadTopics(query, page.offset + topics.size()); }); topicMore.setTag("dictionary-topics-more"); results.addView(topicMore, new LinearLayout.LayoutParams(-1, -2)); }
    }

    private void appendTopic(View topic) {
        // Below 600 dp of usable width, cards stack directly in results. At 600 dp or more they go
        // into a grid that is created when the first card of a page arrives.
        if (availableContentWidthDp() < 600) { results.addView(topic); return; }
        if (resultGridRow == null) { resultGridRow = new AdaptiveCardGrid(activity, 300, 3); results.addView(resultGridRow, new LinearLayout.LayoutParams(-1, -2)); }
        resultGridRow.addCard(topic, 1);
    }
    private void finishTopicRow() { resultGridRow = null; resultGridColumn = 0; }
    /**
     * Subtracts 32 dp from the activity's content width and never returns less than 1. For
     * example, 640 dp gives 608, which selects the grid layout.
     */
    private int availableContentWidthDp() { return Math.max(1, activity.contentWidthDp() - 32); }

    private static String cleanTitle(String value) {
        // Removes control, format, private-use and unassigned characters, plus the replacement
        // character, before trimming.
        String clean = value.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "").replace("\uFFFD", "").trim();
        int apostrophe = clean.indexOf('.');
        // Drops a short numeric prefix that ends at the first dot. "#03. Canaan" becomes "Canaan"
        // and "12.Jerusalem" becomes "Jerusalem". "Mt. Sinai" is kept because "Mt" is not digits,
        // and a first dot at index 6 or later is never treated as a prefix.
        if (apostrophe >= 0 && apostrophe < 6 && clean.substring(0, apostrophe).matches("#?\\d+")) clean = clean.substring(apostrophe + 1).trim();
        // A title left empty by cleaning falls back to the untitled-map string.
        return clean.isEmpty() ? AppText.get(R.string.ui_carte_sans_titre_3e08204) : clean;
    }
}
