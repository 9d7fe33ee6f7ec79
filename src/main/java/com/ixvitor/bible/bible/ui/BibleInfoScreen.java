/*
 * Builds the app's information page, or a FAQ-only variant, as a header over a scrolling column.
 * The full page holds an update card, a support contact card, a release history list and a
 * searchable FAQ directory. The FAQ keeps its state in three fields: the search text, the open
 * group id and the expand-all flag. Every change to them rebuilds the FAQ container from scratch
 * through renderFaqContent. The update card checks a version manifest on a background thread and
 * posts the result to the UI thread, and a later press of the same button starts the download once
 * a newer version was found.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.ixvitor.bible.BuildConfig;
import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;
import com.ixvitor.bible.update.AppUpdateInstaller;
import com.ixvitor.bible.update.AppUpdateWorker;
import com.ixvitor.bible.update.PlayUpdateCheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds references to the views it builds, so each instance should build one page: a second create
 * or createFaq call replaces faqSearch, faqContent, updateButton and updateStatus with the new
 * views.
 */
final class BibleInfoScreen {
    /**
     * One worker shared by all instances: with a single thread, repeated update checks run one
     * after another rather than in parallel. The daemon flag lets the process end without waiting
     * for a pending check.
     */
    private static final ExecutorService UPDATE_CHECKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bible-update-check");
        t.setDaemon(true);
        return t;
    });

    private final Activity activity;
    /**
     * When true, the open group's entries are built with their answers visible; it is reset to
     * false whenever a group is opened or closed.
     */
    private boolean expandFaqGroup;
    private EditText faqSearch;
    /**
     * Null until addFaqDirectory runs, which renderFaqContent checks before touching it.
     */
    private LinearLayout faqContent;
    /**
     * Raw text of the search box; it is normalized on each render rather than stored in normalized
     * form.
     */
    private String faqQuery = "";
    /**
     * Id of the group shown in detail, or null for the directory or search results; an id that no
     * longer matches a group is reset to null on the next render.
     */
    private String activeFaqGroupId;
    private final List<FaqGroup> faqGroups;
    private Button updateButton;
    private TextView updateStatus;
    /**
     * Set only by a completed manifest check; when true, the next press of updateButton downloads
     * instead of checking again.
     */
    private boolean updateAvailable;
    /**
     * Version name from the last manifest read, shown in the download status text; null after a
     * failed check.
     */
    private String availableVersion;
    /**
     * Grid holding the group cards on wide screens; it is cleared at the start of each render so
     * the first card creates a fresh grid inside the new content.
     */
    private AdaptiveCardGrid faqGroupGrid;

    /**
     * Groups and their localized strings are resolved once here, so their texts follow the
     * language active when the screen object is created.
     */
    BibleInfoScreen(Activity a) { activity = a; faqGroups = createFaqGroups(); }

    /**
     * Both entry points share one builder: create gives the full page and createFaq only the FAQ
     * directory.
     */
    View create() { return create(false); }
    View createFaq() { return create(true); }

    private View create(boolean faqOnly) {
        LinearLayout root = BibleUi.column(activity); BibleUi.pad(activity, root);
        // The title is a fixed word for the full page and a localized string for the FAQ variant.
        // The back action casts the activity to BibleActivity, so hosting this screen in another
        // activity throws a ClassCastException when back is pressed.
        root.addView(BibleUi.pageHeader(activity, faqOnly ? AppText.get(R.string.ui_aide_40a1dd8) : "Bible", AppText.get(R.string.ui_retour_a_laccueil_ff2427a), () -> ((BibleActivity) activity).navigateBack(), null, null, null));
        NestedScrollView scroll = new NestedScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setNestedScrollingEnabled(true);
        scroll.addView(content(faqOnly));
        // A zero height with weight 1 gives the scroll view all the space left below the header,
        // and fillViewport stretches short content to that height.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        return root;
    }

    private LinearLayout content(boolean faqOnly) {
        LinearLayout c = BibleUi.column(activity);
        c.setPadding(0, BibleUi.dp(activity, 8), 0, BibleUi.dp(activity, 16));
        // The FAQ-only variant skips the hero text, update, contact and release sections and holds
        // only the directory.
        if (faqOnly) {
            addFaqDirectory(c);
            return c;
        }

        c.addView(BibleUi.heroTitle(activity, AppText.get(R.string.ui_bible_a_jour_avec_vous_649dea4)));
        c.addView(BibleUi.text(activity, activity.getString(R.string.app_brand_name), 13, 0xFF70758D));
        c.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_les_nouveautes_de_bible_des_reponses_pour_utiliser_ses_fon_91d7dc5)));
        // Adding this card is what creates updateButton and updateStatus, which both update paths
        // later write to.
        addUpdateCard(c);
        addContactCard(c);

        addSectionHeading(c, AppText.get(R.string.ui_journal_des_changements_4d7890e));
        c.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_la_version_la_plus_recente_apparait_en_premier_faites_defi_84803bf)));
        // The release list sits in its own scroll box with a bounded height, so a long history
        // scrolls inside the box instead of pushing the FAQ far down the page.
        NestedScrollView releasesScroll = new NestedScrollView(activity);
        releasesScroll.setFillViewport(false);
        releasesScroll.setClipToPadding(false);
        releasesScroll.setNestedScrollingEnabled(true);
        LinearLayout releaseList = BibleUi.column(activity);
        addReleaseHistory(releaseList);
        releasesScroll.addView(releaseList, new FrameLayout.LayoutParams(-1, -2));
        // Release history box takes 42% of the screen height in dp, kept between 260 and 480 dp.
        int visibleHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Example: a 2400 px display at density 3 is 800 dp tall, and 42% gives 336 dp, which lies
        // inside the range. A 1000 px display at density 2.5 is 400 dp tall and gives 168 dp,
        // which is raised to 260.
        int compactHeight = Math.round(visibleHeight / activity.getResources().getDisplayMetrics().density);
        int scrollDp = Math.max(260, Math.min(480, Math.round(compactHeight * .42f)));
        c.addView(releasesScroll, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, scrollDp)));

        addFaqDirectory(c);
        return c;
    }

    /**
     * Builds the search row and an empty faqContent container, then wires the text watcher. The
     * final renderFaqContent call fills the container with group cards, since the query starts
     * empty.
     */
    private void addFaqDirectory(LinearLayout c) {
        addSectionHeading(c, AppText.get(R.string.ui_questions_frequentes_1666468));
        TextView hint = BibleUi.subtitle(activity, AppText.get(R.string.ui_recherchez_une_reponse_ou_ouvrez_une_rubrique_pour_parcour_27bfb47));
        hint.setPadding(0, 0, 0, BibleUi.dp(activity, 10));
        c.addView(hint);
        LinearLayout search = BibleUi.row(activity); search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(BibleUi.dp(activity, 13), 0, BibleUi.dp(activity, 8), 0);
        search.setBackground(BibleUi.rounded(activity, BibleUi.themedSurface(activity, 0xFFFFFFFF), 22));
        search.addView(new BibleIconView(activity, "search", BibleUi.textColor(activity, 0xFF70758D)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 22), BibleUi.dp(activity, 22)));
        // Single-line field with the search IME action; results follow every text change, so the
        // list updates while the user types rather than on the search key.
        faqSearch = new EditText(activity); faqSearch.setSingleLine(true); faqSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        faqSearch.setTextSize(14); faqSearch.setTypeface(BibleUi.sans(activity, 400));
        faqSearch.setTextColor(BibleUi.textColor(activity, 0xFF111111));
        faqSearch.setHintTextColor(BibleUi.textColor(activity, 0xFF70758D)); faqSearch.setHint(AppText.get(R.string.ui_rechercher_dans_les_questions_et_reglages_ffbe2c6));
        faqSearch.setBackground(null); faqSearch.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 5), 0);
        search.addView(faqSearch, new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 52), 1));
        // The clear button only empties the field. The resulting text change goes through the
        // watcher below, which hides the button and re-renders.
        FrameLayout clear = BibleUi.iconButton(activity, "close", AppText.get(R.string.ui_effacer_la_recherche_faq_950cae9), () -> faqSearch.setText(""));
        // Starts hidden because the query starts empty.
        clear.setVisibility(View.GONE); search.addView(clear, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.bottomMargin = BibleUi.dp(activity, 12);
        c.addView(search, sp);

        // faqContent is the only container the FAQ render methods rewrite. The search row above is
        // built once and kept across renders, so the field keeps its text and focus while results
        // change.
        faqContent = BibleUi.column(activity); c.addView(faqContent);
        faqSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text made only of spaces counts as empty for the clear button. This matches
                // normalizeFaqText, which trims, so "  " both hides the button and shows the plain
                // directory.
                faqQuery = s == null ? "" : s.toString(); clear.setVisibility(faqQuery.trim().isEmpty() ? View.GONE : View.VISIBLE);
                renderFaqContent();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        renderFaqContent();
    }

    /**
     * Picks one of three modes in order: the detail view of an open group; the plain directory of
     * group cards when the normalized query is empty; otherwise search results across all groups.
     */
    private void renderFaqContent() {
        if (faqContent == null) return;
        // Every render starts from an empty container, so no view from an earlier mode survives.
        // faqGroupGrid is cleared too, because the old grid was just removed with the other views.
        faqContent.removeAllViews(); faqGroupGrid = null;
        String query = normalizeFaqText(faqQuery);
        if (activeFaqGroupId != null) {
            FaqGroup group = findFaqGroup(activeFaqGroupId);
            // If the stored id no longer matches any group, the id is dropped and the same call
            // falls through to the directory or to search results.
            if (group != null) { renderFaqGroup(group, query); } else { activeFaqGroupId = null; }
            if (activeFaqGroupId != null) return;
        }
        if (query.isEmpty()) {
            // Cards appear in the order createFaqGroups added them.
            for (FaqGroup group : faqGroups) addFaqGroupCard(group);
            return;
        }

        boolean hasMatch = false;
        for (FaqGroup group : faqGroups) {
            List<FaqEntry> matches = matchingFaqEntries(group, query);
            boolean groupMatches = normalizeFaqText(group.title + " " + group.description).contains(query);
            // A group whose title or description contains the query, but none of whose entries do,
            // is listed with all its entries. When some entries match, only those are shown, even
            // if the title matches as well.
            if (groupMatches && matches.isEmpty()) matches = group.entries;
            if (matches.isEmpty()) continue;

            hasMatch = true; addFaqSearchHeading(group, matches.size());
            // Search results always show answers expanded, whatever expandFaqGroup holds.
            for (FaqEntry entry : matches) addFaq(faqContent, entry, true);
        }
        // The empty state appears only when no group added a heading.
        if (!hasMatch) addFaqEmptyState(AppText.get(R.string.ui_aucune_reponse_trouvee_c338e78), AppText.get(R.string.ui_essayez_un_autre_mot_ou_cherchez_le_nom_dun_reglage_dun_mo_a983af8));
    }

    /**
     * Detail view of one group: a back row, a header card, an optional action button, a count row
     * with an expand-all toggle, then the entries filtered by the current query.
     */
    private void renderFaqGroup(FaqGroup group, String query) {
        LinearLayout top = BibleUi.row(activity); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 12), 0);
        top.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, BibleUi.themedSurface(activity, 0xFFE4DDFF), 18), 0x227052FF)); top.setMinimumHeight(BibleUi.dp(activity, 48));
        top.addView(new BibleIconView(activity, "back", BibleUi.textColor(activity, 0xFF493BD5)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20)));
        TextView back = BibleUi.text(activity, AppText.get(R.string.ui_toutes_les_rubriques_7d79ece), 13, 0xFF493BD5); back.setTypeface(BibleUi.sans(activity, 500)); back.setPadding(BibleUi.dp(activity, 7), 0, 0, 0); top.addView(back, new LinearLayout.LayoutParams(0, -2, 1));
        top.setContentDescription(AppText.get(R.string.ui_retour_aux_rubriques_faq_0658646));
        // Closing the group also resets expand-all, so the next group opens with collapsed
        // answers.
        top.setOnClickListener(v -> { activeFaqGroupId = null; expandFaqGroup = false; renderFaqContent(); });
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.bottomMargin = BibleUi.dp(activity, 10); faqContent.addView(top, tp);

        LinearLayout header = BibleUi.card(activity, 0xFFFFFFFF); LinearLayout headerRow = BibleUi.row(activity); headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.addView(faqIconBadge(group, 54), new LinearLayout.LayoutParams(BibleUi.dp(activity, 54), BibleUi.dp(activity, 54)));
        LinearLayout text = BibleUi.column(activity); text.setPadding(BibleUi.dp(activity, 12), 0, 0, 0);
        TextView title = BibleUi.text(activity, group.title, 18, 0xFF111111); title.setTypeface(BibleUi.serif(activity, 600)); text.addView(title);
        TextView description = BibleUi.subtitle(activity, group.description); description.setLineSpacing(BibleUi.dp(activity, 2), 1); text.addView(description);
        headerRow.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(headerRow); LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.bottomMargin = BibleUi.dp(activity, 10); faqContent.addView(header, hp);

        // The action button is added only when the group has a label; every group built in
        // createFaqGroups passes one.
        if (group.actionLabel != null) { Button open = BibleUi.quietButton(activity, group.actionLabel, () -> openFaqGroupAction(group)); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.bottomMargin = BibleUi.dp(activity, 10); faqContent.addView(open, bp); }

        List<FaqEntry> rows = matchingFaqEntries(group, query);
        // Same fallback as in search mode: the whole group is listed when only its title or
        // description matches. With an empty query, matchingFaqEntries already returns every
        // entry.
        if (!query.isEmpty() && normalizeFaqText(group.title + " " + group.description).contains(query) && rows.isEmpty()) rows = group.entries;
        if (rows.isEmpty()) { addFaqEmptyState(AppText.get(R.string.ui_aucun_resultat_dans_cette_rubrique_54459f8), AppText.get(R.string.ui_modifiez_votre_recherche_ou_effacez_la_pour_tout_afficher_dbb2f77)); return; }
        LinearLayout summary = BibleUi.row(activity); summary.setGravity(Gravity.CENTER_VERTICAL);
        // The count is the number of rows actually listed, with the singular string for exactly
        // one. Zero never reaches here, because the empty state returned above.
        TextView count = BibleUi.text(activity, rows.size() + AppText.get(rows.size() == 1 ? R.string.ui_reglage_ou_reponse_b4992b5 : R.string.ui_reglages_et_reponses_ef7cce4), 13, 0xFF70758D);
        count.setMinimumHeight(BibleUi.dp(activity, 42));
        summary.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        // Toggling expand-all re-renders the whole container instead of updating the existing
        // cards, so answers opened or closed by hand return to the flag's state.
        summary.addView(BibleUi.quietButton(activity, AppText.get(expandFaqGroup ? R.string.ui_tout_reduire_2854232 : R.string.ui_tout_afficher_a3b5b59), () -> { expandFaqGroup = !expandFaqGroup; renderFaqContent(); }), new LinearLayout.LayoutParams(-2, -2));
        faqContent.addView(summary);
        // Each entry starts open or closed according to expandFaqGroup; taps afterwards toggle
        // single cards without changing the flag.
        for (FaqEntry entry : rows) addFaq(faqContent, entry, expandFaqGroup);
    }

    /**
     * Builds one directory card. Tapping it stores the group id and re-renders, which switches to
     * the detail view.
     */
    private void addFaqGroupCard(FaqGroup group) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF); LinearLayout row = BibleUi.row(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(faqIconBadge(group, 50), new LinearLayout.LayoutParams(BibleUi.dp(activity, 50), BibleUi.dp(activity, 50)));
        LinearLayout text = BibleUi.column(activity); text.setPadding(BibleUi.dp(activity, 12), 0, BibleUi.dp(activity, 4), 0);
        TextView title = BibleUi.text(activity, group.title, 16, 0xFF111111); title.setTypeface(BibleUi.sans(activity, 600)); text.addView(title);
        TextView desc = BibleUi.subtitle(activity, group.description); desc.setLineSpacing(BibleUi.dp(activity, 2), 1); text.addView(desc);
        // Shows the group's full entry count, not a filtered one, because cards appear only when
        // the query is empty.
        TextView count = BibleUi.text(activity, group.entries.size() + AppText.get(R.string.ui_sujets_5d5815f), 11, 0xFF7052FF); count.setPadding(0, BibleUi.dp(activity, 4), 0, 0); text.addView(count);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xFF70758D)), new LinearLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20)));
        card.addView(row); card.setContentDescription(group.title + ". " + group.description + ". " + group.entries.size() + AppText.get(R.string.ui_sujets_238fed1));
        // Opening a group always starts with expand-all off.
        card.setOnClickListener(v -> { activeFaqGroupId = group.id; expandFaqGroup = false; renderFaqContent(); }); BibleUi.pressAnimation(card);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = BibleUi.dp(activity, 9);
        // On content widths of 600 dp or more, cards go into one grid that is created on the first
        // card of this render and reused for the rest. Narrower widths stack the cards in the
        // column with a bottom margin; that margin is not used in grid mode.
        if (((BibleActivity) activity).contentWidthDp() >= 600) {
            if (faqGroupGrid == null) { faqGroupGrid = new AdaptiveCardGrid(activity, 300, 3); faqContent.addView(faqGroupGrid); }
            faqGroupGrid.addCard(card, 1);
        } else faqContent.addView(card, params);
    }

    /**
     * Heading above a group's results in search mode, showing its badge, its title and the match
     * count passed in, with the singular string for exactly one.
     */
    private void addFaqSearchHeading(FaqGroup group, int count) {
        LinearLayout row = BibleUi.row(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(BibleUi.dp(activity, 3), BibleUi.dp(activity, 9), 0, BibleUi.dp(activity, 5));
        row.addView(faqIconBadge(group, 34), new LinearLayout.LayoutParams(BibleUi.dp(activity, 34), BibleUi.dp(activity, 34)));
        TextView title = BibleUi.text(activity, group.title, 15, 0xFF111111); title.setTypeface(BibleUi.sans(activity, 600)); title.setPadding(BibleUi.dp(activity, 9), 0, 0, 0); row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(BibleUi.text(activity, count + AppText.get(count == 1 ? R.string.ui_resultat_594fb9b : R.string.ui_resultats_726d201), 11, 0xFF70758D)); faqContent.addView(row);
    }

    /**
     * Corner radius is a third of the size but at least 12 dp: 54 gives 18, while 34 gives 11 by
     * integer division and is raised to 12. The icon takes 54% of the side, so a 54 dp badge holds
     * an icon of about 29 dp.
     */
    private FrameLayout faqIconBadge(FaqGroup group, int sizeDp) {
        FrameLayout badge = new FrameLayout(activity); badge.setBackground(BibleUi.rounded(activity, BibleUi.themedSurface(activity, group.color), Math.max(12, sizeDp / 3)));
        BibleIconView icon = new BibleIconView(activity, group.icon, BibleUi.textColor(activity, group.tint));
        badge.addView(icon, new FrameLayout.LayoutParams(BibleUi.dp(activity, sizeDp * .54f), BibleUi.dp(activity, sizeDp * .54f), Gravity.CENTER));
        return badge;
    }

    /**
     * Appends directly to faqContent, so it is called only after a render has cleared the
     * container.
     */
    private void addFaqEmptyState(String title, String message) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF); TextView main = BibleUi.text(activity, title, 15, 0xFF111111); main.setTypeface(BibleUi.sans(activity, 600)); card.addView(main); TextView hint = BibleUi.subtitle(activity, message); hint.setPadding(0, BibleUi.dp(activity, 4), 0, 0); card.addView(hint); faqContent.addView(card);
    }

    /**
     * A null or empty query returns the group's own list, not a new one, so callers must not
     * modify the result. Otherwise an entry matches when its normalized question and answer,
     * joined by a space, contain the query, which callers pass already normalized.
     */
    private List<FaqEntry> matchingFaqEntries(FaqGroup group, String query) {
        if (query == null || query.isEmpty()) return group.entries;
        ArrayList<FaqEntry> out = new ArrayList<>();
        for (FaqEntry entry : group.entries)
            if (normalizeFaqText(entry.question + " " + entry.answer).contains(query)) out.add(entry);
        return out;
    }

    /**
     * Linear scan by id; returns null when no group has that id, which renderFaqContent treats as
     * closing the group. Ids must stay unique, since only the first match is returned.
     */
    private FaqGroup findFaqGroup(String id) {
        for (FaqGroup group : faqGroups) if (group.id.equals(id)) return group;
        return null;
    }

    /**
     * Decomposes to NFD, removes every combining mark, lowercases with the root locale and trims,
     * so accents and case are ignored on both sides of a match. For example, "  Étude " becomes
     * "etude" and matches a query typed as "ETUDE". Null gives the empty string, which callers
     * treat as no query.
     */
    private static String normalizeFaqText(String value) {
        if (value == null) return "";
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Maps a group's action key to a call on the host activity, and several keys share a target. A
     * key not listed falls through the switch and does nothing. Switching on a null key would
     * throw, so every group needs a non-null action.
     */
    private void openFaqGroupAction(FaqGroup group) {
        BibleActivity host = (BibleActivity) activity;
        switch (group.action) {
            case "home": host.navigateTab("home"); break;
            case "reading": case "parallel": host.navigateTab("bible"); break;
            case "focus": host.navigateTab("bible"); break;
            case "study": host.navigateTab("study"); break;
            case "notes": host.openCarnetSection("NOTES"); break;
            case "themes": host.openCarnetSection("THEMES"); break;
            case "search": host.openBibleSearchTab(); break;
            case "tabs": case "windows": host.openWorkspacePicker(); break;
            case "modules": host.openModules(); break;
            case "sync": host.openSync(); break;
            case "memorization": host.openMemorization(null); break;
            case "references": host.openCarnetSection("CROSS_REFERENCES"); break;
            case "settings": host.openSettings(); break;
        }
    }

    /**
     * Builds the fixed list of groups in display order. Constructor arguments run: id, title,
     * description, icon name, badge color, icon tint, action label, action key, then the entries.
     * The action key differs from the id for some groups, so opening a group's action depends on
     * the key, not on the id.
     */
    private static List<FaqGroup> createFaqGroups() {
        ArrayList<FaqGroup> g = new ArrayList<>();
        g.add(new FaqGroup("search", AppText.get(R.string.ui_recherche_787b549), AppText.get(R.string.ui_cherchez_dans_le_texte_biblique_ou_dans_vos_modules_indexe_d747aeb), "search", 0xFFCCF3F2, 0xFF11A5A6, AppText.get(R.string.ui_lancer_la_recherche_biblique_606591e), "search",
                entry(AppText.get(R.string.ui_comment_rechercher_dans_les_modules_9b6e318), AppText.get(R.string.ui_depuis_rechercher_choisissez_tout_le_contenu_pour_chercher_cb247f4)),
                entry(AppText.get(R.string.ui_quels_filtres_et_options_propose_la_recherche_biblique_3017fba), AppText.get(R.string.ui_dans_rechercher_passez_a_bible_ou_dans_bible_ouvrez_recher_b998ac8)),
                entry(AppText.get(R.string.ui_que_puis_je_faire_avec_un_resultat_biblique_9df3878), AppText.get(R.string.ui_copiez_ou_partagez_le_passage_depuis_sa_fiche_ou_ouvrez_le_8f117b9))));
        g.add(new FaqGroup("modules", AppText.get(R.string.ui_modules_04e9462), AppText.get(R.string.ui_installez_et_gerez_les_bibles_commentaires_lexiques_et_car_76c16f4), "download", 0xFFE4DDFF, 0xFF493BD5, AppText.get(R.string.ui_ouvrir_modules_ee32a9b), "modules",
                entry(AppText.get(R.string.ui_comment_filtrer_les_categories_de_modules_276fde6), AppText.get(R.string.ui_dans_modules_chaque_categorie_disponible_possede_un_carre__f965db3)),
                entry(AppText.get(R.string.ui_comment_installer_partager_ou_desinstaller_un_module_30e1ef9), AppText.get(R.string.ui_dans_modules_recherchez_un_element_du_catalogue_et_touchez_6e5156a)),
                entry(AppText.get(R.string.ui_comment_parcourir_les_modules_sur_telephone_d15d273), AppText.get(R.string.ui_dans_modules_choisissez_grille_ou_liste_au_dessus_des_filt_29c7943))));
        g.add(new FaqGroup("windows", AppText.get(R.string.ui_fenetres_bible_d0e9ea9), AppText.get(R.string.ui_separez_vos_espaces_de_lecture_et_reperez_les_par_leur_cou_ee2fd31), "menu", 0xFFFFDFD2, 0xFFE9886B, AppText.get(R.string.ui_ouvrir_fenetres_bible_fe0d3fc), "windows",
                entry(AppText.get(R.string.ui_a_quoi_servent_les_fenetres_bible_5e80d8a), AppText.get(R.string.ui_chaque_fenetre_garde_son_propre_espace_de_lecture_et_ses_o_d0fa806)),
                entry(AppText.get(R.string.ui_comment_differencier_mes_fenetres_a788f74), AppText.get(R.string.ui_dans_le_selecteur_fenetres_bible_ouvrez_le_menu_dune_carte_2bc59e0))));
        g.add(new FaqGroup("themes", AppText.get(R.string.ui_themes_5dfcd42), AppText.get(R.string.ui_classez_les_passages_par_sujet_et_personnalisez_les_cartes_9e34dc8), "star", 0xFFCCF3F2, 0xFF11A5A6, AppText.get(R.string.ui_explorer_les_themes_2013ec5), "themes",
                entry(AppText.get(R.string.ui_comment_creer_ou_associer_un_theme_a_un_passage_5fe7e30), AppText.get(R.string.ui_selectionnez_un_verset_ou_un_passage_dans_bible_et_choisis_f381f5f)),
                entry(AppText.get(R.string.ui_puis_je_personnaliser_une_carte_de_theme_aefe82c), AppText.get(R.string.ui_dans_carnet_themes_ouvrez_les_options_dun_theme_ou_modifie_5578ed6)),
                entry(AppText.get(R.string.ui_comment_retrouver_les_passages_dun_theme_a8ef9d2), AppText.get(R.string.ui_ouvrez_carnet_themes_puis_recherchez_un_mot_ou_filtrez_les_e75215d)),
                entry(AppText.get(R.string.ui_pourquoi_golden_verses_peut_il_disparaitre_des_themes_295d5a6), AppText.get(R.string.ui_cette_collection_saffiche_uniquement_si_le_module_golden_v_7819004))));
        // The devotions group reuses the "modules" action, so its button opens the modules screen.
        g.add(new FaqGroup("devotions", AppText.get(R.string.ui_devotionnels_d567249), AppText.get(R.string.ui_une_meditation_quotidienne_ses_passages_et_votre_reflexion_98f3ea6), "calendar", 0xFFCCF3F2, 0xFF11A5A6, AppText.get(R.string.ui_ouvrir_les_devotionnels_b0c4eb5), "modules",
                entry(AppText.get(R.string.ui_comment_utiliser_le_widget_devotion_du_jour_70c9e97), AppText.get(R.string.ui_installez_une_collection_dans_modules_devotionnels_laccuei_2fe77f4)),
                entry(AppText.get(R.string.ui_que_conserve_longlet_devotion_82a152c), AppText.get(R.string.ui_chaque_collection_conserve_sa_date_consultee_sa_position_d_fe6ad9d)),
                entry(AppText.get(R.string.ui_quest_ce_quobx_compact_ea0bf37), AppText.get(R.string.ui_obx_compact_est_la_selection_legere_des_references_croisee_a735f98)),
                entry(AppText.get(R.string.ui_comment_afficher_les_sous_titres_dun_module_b95b1b3), AppText.get(R.string.ui_installez_un_module_dans_modules_sous_titres_puis_ouvrez_s_425f700))));
        g.add(new FaqGroup("parallel", AppText.get(R.string.ui_lecture_parallele_0037d4e), AppText.get(R.string.ui_comparez_plusieurs_traductions_et_reglez_leur_disposition__d6f9802), "compare", 0xFFE4DDFF, 0xFF493BD5, AppText.get(R.string.ui_ouvrir_la_lecture_0416998), "parallel",
                entry(AppText.get(R.string.ui_comment_lire_deux_bibles_en_parallele_157eca9), AppText.get(R.string.ui_dans_le_lecteur_ouvrez_comparer_les_traductions_choisissez_bd3b6fc)),
                entry(AppText.get(R.string.ui_comment_synchroniser_les_passages_compares_c27e097), AppText.get(R.string.ui_dans_les_options_de_synchronisation_de_la_lecture_parallel_40196de))));
        g.add(new FaqGroup("tabs", AppText.get(R.string.ui_onglets_6d8254f), AppText.get(R.string.ui_gardez_plusieurs_lectures_et_outils_ouverts_dans_une_meme__f0d8d6e), "bookmark", 0xFFFFDFD2, 0xFFE9886B, AppText.get(R.string.ui_ouvrir_mes_onglets_72cc30c), "tabs",
                entry(AppText.get(R.string.ui_quels_contenus_puis_je_ouvrir_dans_les_onglets_f72d8a3), AppText.get(R.string.ui_une_fenetre_peut_contenir_plusieurs_onglets_bible_recherch_ac5cdc8)),
                entry(AppText.get(R.string.ui_pourquoi_un_point_dinterrogation_apparait_il_sur_licone_de_9fea0c9), AppText.get(R.string.ui_le_badge_indique_une_lecture_hors_fenetre_personnelle_le_b_eb24c82)),
                entry(AppText.get(R.string.ui_quelle_est_la_difference_entre_une_fenetre_et_un_onglet_1a3cf90), AppText.get(R.string.ui_une_fenetre_garde_un_espace_de_travail_separe_ses_onglets__4a494d8))));
        g.add(new FaqGroup("reading", AppText.get(R.string.ui_lecture_et_selection_56fe9f9), AppText.get(R.string.ui_choisissez_un_livre_un_chapitre_et_les_actions_disponibles_6463da6), "book", 0xFFCCF3F2, 0xFF11A5A6, AppText.get(R.string.ui_ouvrir_la_bible_6b340e9), "reading",
                entry(AppText.get(R.string.ui_comment_commencer_ou_reprendre_une_lecture_611612b), AppText.get(R.string.ui_installez_une_traduction_dans_modules_puis_touchez_lire_su_05302c5)),
                entry(AppText.get(R.string.ui_comment_changer_la_disposition_et_saisir_une_reference_rap_ca48620), AppText.get(R.string.ui_dans_le_choix_du_livre_du_chapitre_ou_des_traductions_touc_819b48b)),
                entry(AppText.get(R.string.ui_peut_on_lire_les_versets_dans_un_meme_paragraphe_84ef81d), AppText.get(R.string.ui_oui_dans_parametres_lecture_disposition_des_versets_choisi_4562fd7)),
                entry(AppText.get(R.string.ui_comment_personnaliser_la_barre_de_lecture_b731ccb), AppText.get(R.string.ui_dans_bible_ouvrez_puis_touchez_parametres_en_haut_a_droite_43f05d3)),
                entry(AppText.get(R.string.ui_quelles_actions_sont_disponibles_apres_avoir_selectionne_u_befdc0b), AppText.get(R.string.ui_le_panneau_de_selection_donne_acces_aux_actions_comme_surl_55e6e0a))));
        g.add(new FaqGroup("focus", AppText.get(R.string.ui_mode_focus_053e4d5), AppText.get(R.string.ui_lisez_sans_commandes_autour_du_texte_et_renforcez_la_conce_48271b8), "focus", 0xFFE4DDFF, 0xFF7052FF, AppText.get(R.string.ui_ouvrir_la_bible_6b340e9), "focus",
                entry(AppText.get(R.string.ui_comment_activer_et_quitter_le_mode_focus_8e8718f), AppText.get(R.string.ui_dans_bible_touchez_entrer_en_mode_focus_vous_pouvez_aussi__1e3d196)),
                entry(AppText.get(R.string.ui_quelles_restrictions_conserve_le_mode_focus_1542fdc), AppText.get(R.string.ui_les_commandes_et_les_barres_autour_du_texte_sont_masquees__fc01aeb)),
                entry(AppText.get(R.string.ui_pourquoi_le_mode_focus_nempeche_t_il_pas_toute_sortie_du_t_6bb26cf), AppText.get(R.string.ui_le_focus_simplifie_la_lecture_sans_epingler_le_telephone_b_6f055f1)),
                entry(AppText.get(R.string.ui_peut_on_utiliser_le_focus_sans_animation_e6936e9), AppText.get(R.string.ui_oui_si_les_animations_sont_desactivees_dans_android_le_pas_54432bb))));
        g.add(new FaqGroup("study", AppText.get(R.string.ui_etude_1e08311), AppText.get(R.string.ui_consultez_les_outils_et_ressources_associes_au_passage_sel_c069bd8), "study", 0xFFE4DDFF, 0xFF493BD5, AppText.get(R.string.ui_ouvrir_etude_72fbe60), "study",
                entry(AppText.get(R.string.ui_que_trouve_t_on_dans_etude_5206760), AppText.get(R.string.ui_selectionnez_un_verset_ou_un_passage_puis_ouvrez_etude_la__a4cb7a1)),
                entry(AppText.get(R.string.ui_comment_comparer_plusieurs_versions_sans_montrer_les_diffe_84f1dad), AppText.get(R.string.ui_dans_etude_comparer_selectionnez_plusieurs_bibles_installe_68814c9)),
                entry(AppText.get(R.string.ui_comment_voir_les_mots_grecs_ou_hebreux_de_tout_le_passage_78beee4), AppText.get(R.string.ui_dans_etude_lexique_choisissez_une_bible_strong_et_un_modul_47c9c89)),
                entry(AppText.get(R.string.ui_comment_ecrire_mon_propre_commentaire_sur_un_passage_cecf737), AppText.get(R.string.ui_dans_etude_commentaires_touchez_la_boite_mon_commentaire_a_38e9225)),
                entry(AppText.get(R.string.ui_comment_choisir_une_autre_carte_ou_chercher_un_lieu_c4151a4), AppText.get(R.string.ui_dans_etude_carte_geographique_openbible_info_est_choisi_pa_6e7baa5)),
                entry(AppText.get(R.string.ui_que_signifie_licone_de_deux_fleches_croisees_a_cote_dun_ve_8633fb0), AppText.get(R.string.ui_elle_apparait_lorsquun_module_actif_ou_une_reference_perso_7336e75)),
                entry(AppText.get(R.string.ui_puis_je_garder_les_outils_detude_dans_le_meme_ecran_72d4084), AppText.get(R.string.ui_dans_etude_ouvrez_puis_tous_les_outils_a_la_suite_faites_d_d9a3e02))));
        g.add(new FaqGroup("notes", AppText.get(R.string.ui_notes_et_surlignages_80584f0), AppText.get(R.string.ui_retrouvez_les_remarques_et_les_passages_annotes_dans_carne_4bb9d0d), "note", 0xFFFFDFD2, 0xFFE9886B, AppText.get(R.string.ui_ouvrir_mes_notes_4f7226b), "notes",
                entry(AppText.get(R.string.ui_comment_ajouter_une_note_ou_un_surlignage_d10c2a6), AppText.get(R.string.ui_selectionnez_un_verset_ou_un_passage_dans_bible_puis_chois_9cd3f9b)),
                entry(AppText.get(R.string.ui_comment_personnaliser_une_carte_de_note_8783f68), AppText.get(R.string.ui_dans_carnet_ouvrez_une_note_puis_ses_options_dapparence_vo_184a7e1)),
                entry(AppText.get(R.string.ui_comment_rechercher_et_organiser_mes_notes_287b7aa), AppText.get(R.string.ui_dans_carnet_notes_utilisez_la_recherche_et_les_filtres_le__860bdb9))));
        g.add(new FaqGroup("references", AppText.get(R.string.ui_references_croisees_1845859), AppText.get(R.string.ui_reliez_vous_meme_des_passages_et_retrouvez_vos_liens_dans__083ab9d), "link", 0xFFCCF3F2, 0xFF11A5A6, AppText.get(R.string.ui_ouvrir_les_references_croisees_decf265), "references",
                entry(AppText.get(R.string.ui_comment_creer_mes_propres_references_croisees_e3ffc95), AppText.get(R.string.ui_selectionnez_un_passage_dans_bible_ouvrez_plus_puis_refere_344085b)),
                entry(AppText.get(R.string.ui_ou_retrouver_mes_references_personnelles_a6966ee), AppText.get(R.string.ui_ouvrez_carnet_references_croisees_pour_parcourir_les_liens_6bc2cc6)),
                entry(AppText.get(R.string.ui_les_references_sont_elles_disponibles_dans_etude_04cf495), AppText.get(R.string.ui_oui_etude_references_croisees_affiche_directement_les_pass_8b1c32b))));
        // The group id is "progress" while its action key is "memorization", which opens
        // memorization with a null argument.
        g.add(new FaqGroup("progress", AppText.get(R.string.ui_plans_et_memorisation_fafeee8), AppText.get(R.string.ui_suivez_votre_progression_vos_rappels_et_vos_versets_a_appr_036894c), "bell", 0xFFE4DDFF, 0xFF493BD5, AppText.get(R.string.ui_ouvrir_la_memorisation_a37422e), "memorization",
                entry(AppText.get(R.string.ui_comment_suivre_un_plan_de_lecture_0c44128), AppText.get(R.string.ui_choisissez_un_plan_depuis_sa_carte_sur_laccueil_ouvrez_une_0567027)),
                entry(AppText.get(R.string.ui_comment_memoriser_un_verset_796ff6c), AppText.get(R.string.ui_touchez_memoriser_sur_le_verset_du_jour_ou_ouvrez_plus_apr_83a2b2c))));
        g.add(new FaqGroup("home", AppText.get(R.string.ui_accueil_et_widgets_c96ef22), AppText.get(R.string.ui_choisissez_les_cartes_utiles_dans_bible_et_ajoutez_les_a_a_927be11), "home", 0xFFFFDFD2, 0xFFE9886B, AppText.get(R.string.ui_ouvrir_laccueil_2aef3a9), "home",
                entry(AppText.get(R.string.ui_comment_modifier_mes_raccourcis_daccueil_158e7ba), AppText.get(R.string.ui_touchez_gerer_a_cote_de_votre_accueil_la_grille_de_choix_c_0a12267)),
                entry(AppText.get(R.string.ui_puis_je_masquer_entierement_la_section_raccourcis_1efa5e6), AppText.get(R.string.ui_oui_desactivez_tous_les_raccourcis_dans_gerer_laccueil_leu_4b972c2)),
                entry(AppText.get(R.string.ui_quelles_cartes_puis_je_afficher_sur_laccueil_5978922), AppText.get(R.string.ui_dans_accueil_gerer_affichez_masquez_ou_reorganisez_les_car_95b190d)),
                entry(AppText.get(R.string.ui_comment_disposer_les_widgets_sur_tablette_c76779f), AppText.get(R.string.ui_ouvrez_accueil_gerer_choisissez_auto_ou_une_deux_ou_trois__c7c5859)),
                entry(AppText.get(R.string.ui_comment_personnaliser_mon_salut_dba9a04), AppText.get(R.string.ui_dans_mon_compte_enregistrez_votre_nom_et_choisissez_une_ph_10ec2f8)),
                entry(AppText.get(R.string.ui_comment_ajouter_une_carte_bible_a_lecran_android_0add99f), AppText.get(R.string.ui_dans_accueil_gerer_touchez_le_bouton_telephone_a_cote_dune_ac0762d))));
        g.add(new FaqGroup("appearance", AppText.get(R.string.ui_apparence_et_lecture_7a6a1ab), AppText.get(R.string.ui_reglez_le_theme_de_lapp_la_police_et_la_taille_du_texte_38c875a), "Aa", 0xFFE4DDFF, 0xFF493BD5, AppText.get(R.string.ui_ouvrir_les_parametres_57d49ed), "settings",
                entry(AppText.get(R.string.ui_comment_personnaliser_lapparence_de_la_lecture_ba9d4fc), AppText.get(R.string.ui_dans_parametres_choisissez_le_theme_clair_sombre_ou_system_5e2db14))));
        g.add(new FaqGroup("account", AppText.get(R.string.ui_compte_et_synchronisation_32ffd7a), AppText.get(R.string.ui_importez_vos_donnees_et_gerez_la_synchronisation_et_les_mi_16b636c), "sync", 0xFFCCF3F2, 0xFF11A5A6, AppText.get(R.string.ui_ouvrir_la_synchronisation_5cca573), "sync",
                entry(AppText.get(R.string.ui_ou_modifier_mon_nom_et_ma_photo_b1c103f), AppText.get(R.string.ui_le_bouton_de_compte_sur_laccueil_ouvre_mon_compte_modifiez_d4b742e)),
                entry(AppText.get(R.string.ui_comment_importer_mes_donnees_personnelles_mybible_c38fe6b), AppText.get(R.string.ui_ouvrez_mon_compte_importer_depuis_mybible_ou_carnet_import_3b4729f)),
                entry(AppText.get(R.string.ui_comment_synchroniser_mes_donnees_bible_d828676), AppText.get(R.string.ui_ouvrez_synchronisation_et_connectez_le_meme_compte_google__b049908)),
                entry(AppText.get(R.string.ui_comment_installer_une_mise_a_jour_ba8dce9), AppText.get(R.string.ui_touchez_verifier_les_mises_a_jour_sur_cette_page_bible_ver_a374cb7)),
                entry(AppText.get(R.string.ui_quel_appareil_met_drive_a_jour_9367f2a), AppText.get(R.string.ui_la_derniere_interaction_reelle_ou_sauvegarde_donne_la_prio_ce75dc9)),
                entry(AppText.get(R.string.ui_que_recoit_un_nouvel_appareil_5a7f0a8), AppText.get(R.string.ui_il_recupere_dabord_letat_de_drive_notamment_le_carnet_la_p_96b5c36)),
                entry(AppText.get(R.string.ui_que_se_passe_t_il_si_la_restauration_est_interrompue_e82507e), AppText.get(R.string.ui_bible_conserve_un_etat_de_recuperation_avant_remplacement__a1d369c)),
                entry(AppText.get(R.string.ui_ou_retrouver_mon_compte_et_mes_reglages_7953e5b), AppText.get(R.string.ui_le_bouton_de_compte_sur_laccueil_ouvre_mon_compte_pour_goo_1d2e3ff))));
        return g;
    }

    /**
     * Shorthand that keeps the group definitions compact.
     */
    private static FaqEntry entry(String q, String a) { return new FaqEntry(q, a); }

    /**
     * Both buttons call contactSupport: true builds a bug report with a prefilled template, false
     * a plain message with an empty body.
     */
    private void addContactCard(LinearLayout c) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF);
        TextView t = BibleUi.text(activity, AppText.get(R.string.ui_contacter_lassistance_4dcfc03), 16, 0xFF111111);
        t.setTypeface(BibleUi.sans(activity, 600)); card.addView(t);
        TextView d = BibleUi.subtitle(activity, AppText.get(R.string.ui_un_probleme_ou_une_suggestion_preparez_un_e_mail_puis_comp_207ed84));
        d.setPadding(0, BibleUi.dp(activity, 6), 0, BibleUi.dp(activity, 12)); card.addView(d);
        card.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_signaler_un_bug_8ca8449),
                () -> contactSupport(true)), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams msg = new LinearLayout.LayoutParams(-1, -2);
        msg.topMargin = BibleUi.dp(activity, 8);
        card.addView(BibleUi.quietButton(activity, AppText.get(R.string.ui_ecrire_un_message_944a9b5),
                () -> contactSupport(false)), msg);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = BibleUi.dp(activity, 10);
        c.addView(card, cp);
    }

    private void contactSupport(boolean bugReport) {
        // The address comes from a string resource rather than AppText, and it is reused in the
        // fallback dialog and the clipboard copy.
        String email = activity.getString(R.string.support_email);
        // The bug subject places the installed version name between two localized fragments.
        String subject = bugReport
                ? AppText.get(R.string.ui_bible_3ba887e) + BuildConfig.VERSION_NAME + AppText.get(R.string.ui_signalement_de_bug_dee4295)
                : AppText.get(R.string.ui_bible_message_6af24e8);
        String body = bugReport
                ? AppText.get(R.string.ui_decrivez_le_probleme_etapes_pour_le_reproduire_1_83fbde3)
                : "";
        // Only bug reports get the technical footer: the Android release and API level from
        // Build.VERSION, then the manufacturer and model, each line ending in a newline, so
        // support receives them without asking.
        if (bugReport) {
            body += AppText.get(R.string.ui_resultat_attendu_resultat_obtenu_93165a5)
                    + AppText.get(R.string.ui_bible_3ba887e) + BuildConfig.VERSION_NAME + " (code " + BuildConfig.VERSION_CODE + ")\n"
                    + AppText.get(R.string.ui_android_765731d) + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                    + AppText.get(R.string.ui_appareil_94339b3) + Build.MANUFACTURER + " " + Build.MODEL + "\n";
        }
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps. Subject and body pass
        // through Uri.encode so spaces, newlines and ampersands cannot break the query string.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email
                + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        // The same values are also set as extras, for mail apps that read extras rather than the
        // URI.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ex) {
            new BibleDialog.Builder(activity).setTitle(AppText.get(R.string.ui_contacter_lassistance_4dcfc03))
                    .setMessage(AppText.get(R.string.ui_aucune_application_e_mail_disponible_vous_pouvez_ecrire_a_4bd5e08)
                            + email + ".")
                    .setPositiveButton(AppText.get(R.string.ui_copier_ladresse_10dfe70), (d, w) -> {
                        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                        // The confirmation toast appears only when the clipboard service was
                        // obtained and the copy was made.
                        if (cb != null) {
                            cb.setPrimaryClip(ClipData.newPlainText(AppText.get(R.string.ui_e_mail_ixvitor_ecd87fa), email));
                            Toast.makeText(activity, AppText.get(R.string.ui_adresse_copiee_a402ef6), Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton(AppText.get(R.string.ui_fermer_5ab4ec6), null).show();
        }
    }

    /**
     * Card whose button opens a web page with ACTION_VIEW. If no app can open it, the link is put
     * on the clipboard and a long toast is shown.
     */
    @SuppressWarnings("unused")
    private void addPrivacyCard(LinearLayout c) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF);
        card.addView(BibleUi.text(activity, AppText.get(R.string.ui_confidentialite_8931467), 16, 0xFF111111));
        card.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_comprendre_les_donnees_locales_la_synchronisation_drive_et_4d28635)));
        card.addView(BibleUi.button(activity, AppText.get(R.string.ui_consulter_la_politique_daa9ea5), () -> {
            String url = "https://docs-portal.example/privacy.html";
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException | SecurityException ex) {
                ClipboardManager cb = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                if (cb != null) cb.setPrimaryClip(ClipData.newPlainText(AppText.get(R.string.ui_confidentialite_bible_58ab516), url));
                Toast.makeText(activity, AppText.get(R.string.ui_lien_de_confidentialite_copie_86e9ab5), Toast.LENGTH_LONG).show();
            }
        }), new LinearLayout.LayoutParams(-1, -2));
        c.addView(card);
    }

    /**
     * Builds the update card and stores updateStatus and updateButton in fields. The status starts
     * with the installed version name, and no check runs until the button is pressed.
     */
    private void addUpdateCard(LinearLayout c) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF);
        LinearLayout row = BibleUi.row(activity);
        FrameLayout icon = new FrameLayout(activity); icon.setBackground(BibleUi.rounded(activity, 0xFFE4DDFF, 17));
        icon.addView(new BibleIconView(activity, "download", BibleUi.textColor(activity, 0xFF493BD5)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 25), BibleUi.dp(activity, 25), Gravity.CENTER));
        row.addView(icon, new LinearLayout.LayoutParams(BibleUi.dp(activity, 52), BibleUi.dp(activity, 52)));
        LinearLayout text = BibleUi.column(activity); text.setPadding(BibleUi.dp(activity, 12), 0, 0, 0);
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_rechercher_une_mise_a_jour_e2c97b6), 16, 0xFF111111);
        title.setTypeface(BibleUi.sans(activity, 600)); text.addView(title);
        updateStatus = BibleUi.text(activity, AppText.get(R.string.ui_version_installee_ed38b51) + BuildConfig.VERSION_NAME, 13, 0xFF70758D); text.addView(updateStatus);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(row);
        TextView hint = BibleUi.subtitle(activity, AppText.get(R.string.ui_la_recherche_se_lance_uniquement_quand_vous_le_demandez_db1c79c));
        hint.setPadding(0, BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 12)); card.addView(hint);
        updateButton = BibleUi.button(activity, AppText.get(R.string.ui_verifier_les_mises_a_jour_7a411b3), this::onUpdateButton);
        // The string tag lets other code find this button in the view tree with findViewWithTag.
        updateButton.setTag("bible-app-update"); card.addView(updateButton, new LinearLayout.LayoutParams(-1, -2));
        c.addView(card);
    }

    /**
     * Check through PlayUpdateCheck: the button is disabled while waiting; a result sets the flag
     * and texts, and a failure clears the flag and offers to retry. Both callbacks return early
     * once the activity is finishing or destroyed, so views of a dead screen are not updated.
     */
    @SuppressWarnings("unused")
    private void checkPlayUpdate() {
        updateButton.setEnabled(false);
        updateButton.setText(AppText.get(R.string.ui_recherche_en_cours_a16747f));
        PlayUpdateCheck.check(activity, available -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            updateAvailable = available;
            updateStatus.setText(AppText.get(available ? R.string.play_update_available_message : R.string.update_latest_version));
            updateButton.setText(AppText.get(available ? R.string.update_on_google_play : R.string.update_latest_version));
            updateButton.setEnabled(true);
        }, () -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            updateAvailable = false;
            updateStatus.setText(AppText.get(R.string.ui_verification_impossible_verifiez_votre_connexion_puis_rees_a35e3d4));
            updateButton.setText(AppText.get(R.string.ui_verifier_a_nouveau_2528fbb));
            updateButton.setEnabled(true);
        });
    }

    /**
     * Chooses its role by updateAvailable. After a check found a newer build, a press starts
     * AppUpdateInstaller; otherwise it starts a new manifest check.
     */
    private void onUpdateButton() {
        if (updateAvailable) {
            updateButton.setEnabled(false);
            updateStatus.setText(AppText.get(R.string.ui_telechargement_et_verification_de_bible_1a9d5a5) + availableVersion + "…");
            // The button stays disabled after the install starts, so a second press cannot start a
            // second download from this screen.
            AppUpdateInstaller.downloadAndInstall(activity);
            return;
        }
        // The busy state is set on the main thread before the work is queued, so taps during the
        // check land on a disabled button.
        updateButton.setEnabled(false);
        updateButton.setText(AppText.get(R.string.ui_recherche_en_cours_a16747f));
        updateStatus.setText(AppText.get(R.string.ui_connexion_au_catalogue_des_versions_b1a8753));
        UPDATE_CHECKER.execute(() -> {
            boolean available = false; String remote = null; String message;
            try {
                // Runs on the worker thread because the read may block. Any exception from it, or
                // from the checks below, lands in the catch and becomes the generic failure
                // message.
                JSONObject manifest = AppUpdateWorker.readManifest();
                String appId = manifest.optString("applicationId", "");
                String apkUrl = manifest.optString("apkUrl", "");
                String sha256 = manifest.optString("sha256", "");
                int versionCode = manifest.optInt("versionCode", 0);
                remote = manifest.optString("versionName", "").trim();
                // The manifest is accepted only if the application id and APK path equal fixed
                // values, the version code is at least 1, the version name is not blank and sha256
                // is exactly 64 hexadecimal characters in either case. Any mismatch throws, and
                // the thrown text is never shown because the catch replaces the message.
                if (!BuildConfig.APPLICATION_ID.equals(appId) || !BuildConfig.UPDATE_APK_PATH.equals(apkUrl)
                        || versionCode < 1 || remote.isEmpty() || !sha256.matches("(?i)[a-f0-9]{64}")) {
                    throw new IllegalStateException(AppText.get(R.string.ui_le_catalogue_na_pas_renvoye_une_fiche_de_version_valide_3913d77));
                }
                // Compared with the installed version code that the bug report template also
                // writes: a manifest code of 466 reports an update, while 465 or lower reports the
                // latest version.
                available = versionCode > BuildConfig.VERSION_CODE;
                message = available
                        ? AppText.get(R.string.ui_la_version_8f440bd) + remote + AppText.get(R.string.ui_est_disponible_d56fbee)
                        : AppText.get(R.string.update_latest_version);
            } catch (Exception e) {
                message = AppText.get(R.string.ui_verification_impossible_verifiez_votre_connexion_puis_rees_a35e3d4);
                remote = null;
            }
            // Effectively final copies, so the UI lambda can capture values that the try block
            // assigned.
            boolean updateIsAvailable = available; String availableRemote = remote; String statusMessage = message;
            // Views are touched only on the UI thread, so the results are posted there.
            activity.runOnUiThread(() -> {
                // Skips the update when the activity is finishing or the card's views were never
                // created.
                if (activity.isFinishing() || updateStatus == null || updateButton == null) return;
                updateAvailable = updateIsAvailable; availableVersion = availableRemote;
                updateStatus.setText(statusMessage);
                updateButton.setText(updateIsAvailable ? AppText.get(R.string.ui_telecharger_bible_c276bfa) + availableRemote : AppText.get(R.string.ui_verifier_a_nouveau_2528fbb));
                updateButton.setEnabled(true);
                // Listener set again to onUpdateButton, so the next press reaches the download
                // branch now that updateAvailable is true.
                if (updateIsAvailable) { updateButton.setOnClickListener(v -> onUpdateButton()); BibleUi.animateChange(updateButton); }
            });
        });
    }

    /**
     * All section titles share this padding so headings line up across the page.
     */
    private void addSectionHeading(LinearLayout c, String title) {
        TextView section = BibleUi.sectionTitle(activity, title);
        section.setPadding(0, BibleUi.dp(activity, 7), 0, BibleUi.dp(activity, 10));
        c.addView(section);
    }

    /**
     * Reads the localized release notes as a JSON array of objects with version, title and
     * description fields. One card is added per entry, in array order; the tag marks the list
     * container.
     */
    private void addReleaseHistory(LinearLayout c) {
        c.setTag("bible-release-history");
        try (InputStream stream = AppLanguage.openReleaseNotes(activity);
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            // Reads the whole stream in 4096-character chunks, decoded as UTF-8, because JSONArray
            // parses complete text; try-with-resources closes both the reader and the stream.
            StringBuilder json = new StringBuilder(); char[] buffer = new char[4096]; int read;
            while ((read = reader.read(buffer)) != -1) json.append(buffer, 0, read);
            JSONArray releases = new JSONArray(json.toString());
            // Removing the suffix lets an entry written either as "2.3.202" or as "2.3.202-beta"
            // match the installed base.
            String currentBase = BuildConfig.VERSION_NAME.replace("-beta", "");
            for (int i = 0; i < releases.length(); i++) {
                JSONObject release = releases.getJSONObject(i);
                String version = release.getString("version");
                // The entry for the installed release shows the installed version name.
                if (version.replace("-beta", "").equals(currentBase)) {
                    version = BuildConfig.VERSION_NAME;
                }
                // getString throws JSONException when an entry lacks a key, which stops the loop
                // and goes to the catch.
                c.addView(releaseCard(version,
                        release.getString("title"), release.getString("description")));
            }
        } catch (IOException | JSONException ex) {
            // Any read or parse failure, including a missing key in a late entry, removes the
            // cards already added so the list never shows a partial history, and then a single
            // message is shown.
            c.removeAllViews();
            c.addView(BibleUi.subtitle(activity, AppText.get(R.string.ui_lhistorique_des_versions_na_pas_pu_etre_charge_fe1e4b5)));
        }
    }

    /**
     * The badge shows "v" followed by the version in a rounded pill. The title gets a distinct
     * color only when it equals one specific localized string.
     */
    private LinearLayout releaseCard(String version, String title, String description) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF); LinearLayout row = BibleUi.row(activity);
        TextView versionBadge = BibleUi.text(activity, "v" + version, 13, 0xFF7052FF); versionBadge.setGravity(Gravity.CENTER); versionBadge.setTypeface(BibleUi.sans(activity, 600)); versionBadge.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 6), BibleUi.dp(activity, 12), BibleUi.dp(activity, 6));
        GradientDrawable pill = new GradientDrawable(); pill.setColor(BibleUi.themedSurface(activity, 0xFFE4DDFF)); pill.setCornerRadius(BibleUi.dp(activity, 20)); versionBadge.setBackground(pill); row.addView(versionBadge, new LinearLayout.LayoutParams(-2, -2));
        TextView titleView = BibleUi.text(activity, title, 13, AppText.get(R.string.ui_version_actuelle_454caad).equals(title) ? 0xFF11A5A6 : 0xFF70758D);
        titleView.setPadding(BibleUi.dp(activity, 10), 0, 0, 0); row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(row);
        TextView body = BibleUi.text(activity, description, 14, 0xFF111111); body.setGravity(Gravity.TOP); body.setLineSpacing(BibleUi.dp(activity, 3), 1); body.setPadding(0, BibleUi.dp(activity, 11), 0, 0); card.addView(body);
        return card;
    }

    /**
     * Builds one collapsible entry. initiallyExpanded sets the first state of the answer and
     * chevron; after that, each tap reads the answer's current visibility, so the card keeps no
     * state of its own.
     */
    private void addFaq(LinearLayout c, FaqEntry entry, boolean initiallyExpanded) {
        LinearLayout card = BibleUi.card(activity, 0xFFFFFFFF); card.setPadding(BibleUi.dp(activity, 16), BibleUi.dp(activity, 13), BibleUi.dp(activity, 16), BibleUi.dp(activity, 13));
        LinearLayout row = BibleUi.row(activity); TextView q = BibleUi.text(activity, entry.question, 15, 0xFF111111); q.setTypeface(BibleUi.sans(activity, 500)); row.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
        TextView chevron = BibleUi.text(activity, "⌄", 22, BibleUi.accent(activity)); chevron.setGravity(Gravity.CENTER); row.addView(chevron, new LinearLayout.LayoutParams(BibleUi.dp(activity, 28), BibleUi.dp(activity, 30))); card.addView(row);
        TextView answer = BibleUi.text(activity, entry.answer, 14, 0xFF70758D); answer.setGravity(Gravity.TOP); answer.setLineSpacing(BibleUi.dp(activity, 3), 1); answer.setPadding(0, BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 2)); answer.setVisibility(initiallyExpanded ? View.VISIBLE : View.GONE); card.addView(answer);
        // Rotating by 180 degrees turns the downward chevron upward to mark an open answer.
        if (initiallyExpanded) chevron.setRotation(180f);
        // Focusable and clickable with the question as content description, so screen readers
        // announce the question and can toggle the card.
        card.setFocusable(true); card.setClickable(true); card.setContentDescription(entry.question); card.setOnClickListener(v -> { boolean expand = answer.getVisibility() != View.VISIBLE;
            answer.setVisibility(expand ? View.VISIBLE : View.GONE); chevron.setRotation(expand ? 180f : 0f);
            // The change animation runs only when an answer opens, not when it closes.
            if (expand) BibleUi.animateChange(answer); }); BibleUi.pressAnimation(card); c.addView(card);
    }

    /**
     * Immutable description of one group. The constructor takes actionLabel before action, unlike
     * the field list, so callers must follow the constructor order.
     */
    private static final class FaqGroup {
        final String id, title, description, icon, action, actionLabel; final int color, tint; final List<FaqEntry> entries;
        FaqGroup(String id, String title, String description, String icon, int color, int tint,
                 String actionLabel, String action, FaqEntry... entries) {
            this.id = id; this.title = title; this.description = description; this.icon = icon;
            this.color = color; this.tint = tint; this.actionLabel = actionLabel; this.action = action;
            ArrayList<FaqEntry> list = new ArrayList<>();
            // Null entries, and a null varargs array, are skipped, so entries is never null and
            // holds no nulls: passing a, null, b stores a and b.
            if (entries != null) for (FaqEntry entry : entries) if (entry != null) list.add(entry);
            this.entries = list;
        }
    }
    /**
     * Question and answer texts are already localized when created; search matches against both,
     * joined by a space.
     */
    private static final class FaqEntry { final String question, answer; FaqEntry(String q, String a) { question = q; answer = a; } }
}
