/*
 * Manages workspace tabs and windows for the reader activity: it opens lexicon and atlas topics in
 * the current tab, opens commentary in new tabs, closes, moves and renames tabs, and creates or
 * closes windows through name and confirm dialogs. Most tab changes follow one order: save a
 * snapshot of the active tab, change the store, set the route fields, then render with showRoute
 * or displayWorkspaceTab and refresh the tab strip. The article fields are filled in before the
 * "article" route is shown. When directReaderSession is set, the tab machinery is skipped and
 * articles open directly.
 */
package com.ixvitor.bible.bible.ui;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class BibleActivity extends AppCompatActivity {
    /**
     * A caller reads navigationGeneration() before async work and later passes that value to
     * isCurrent. Any change to this counter makes the older value stale.
     */
    private final AtomicLong renderGeneration = new AtomicLong();
    private BibleServices services;
    private WorkspaceStore workspaceStore;
    /**
     * Starts on "home". The title, commentary and home-refresh logic below reads this to decide
     * whether it may act.
     */
    private String route = "home";
    private String activePanel;
    private ReaderScreen activeReaderScreen;
    private WorkspaceTabStrip activeWorkspaceTabStrip;
    private FrameLayout content;
    private LinearLayout tabletNavigation;
    private String readerModuleId;
    private VerseRef readerPosition;
    /**
     * This id and titledModuleVersion are set as a pair by updateActiveWorkspaceTabTitle.
     * moduleAbbreviation returns the version only while this id still matches the module asked
     * about.
     */
    private String titledModuleId;
    private String titledModuleVersion;
    private String studyModuleId;
    private VerseRange studyRange;
    private String studyWordQuery;
    private String studyNoteId;
    private String studyReturnRoute;
    /**
     * The article fields are always assigned together before showRoute("article", ...). A field
     * left over from an earlier article would otherwise mix into the new one.
     */
    private String articleModuleId;
    private String articleTopic;
    private VerseRef articlePosition;
    private String articleSourceModuleId;
    private String articleRawHtml;
    private SearchHit articleHit;
    private ReaderState.ArticleIdentity articleIdentity;
    /**
     * When true, workspaceTabs and activeWorkspaceTabId report no tabs, and the lexicon and atlas
     * calls open the article directly.
     */
    private boolean directReaderSession;
    /**
     * Raised only for the length of a showRoute call, so rendering the route does not take its own
     * workspace snapshot.
     */
    private boolean suppressWorkspaceSnapshot;
    /**
     * Cleared when the workspace-name dialog is cancelled.
     */
    private boolean focusRequestedAfterBibleRoute;

    /**
     * Replaces the active lexicon tab's content in place rather than adding a tab. Calls with a
     * null argument, no store, or an active tab of another kind do nothing.
     */
    public void openLexiconArticle(String moduleId, String topic) {
        if (directReaderSession) {
            openArticle(moduleId, null, topic, readerModuleId);
            return;
        }
        if (moduleId == null || topic == null || workspaceStore == null) return;
        WorkspaceStore.Tab tab = workspaceStore.activeTab();
        if (tab == null || !"lexicon".equals(tab.kind)) return;
        ReaderState.ArticleIdentity identity = ReaderState.ArticleIdentity.topic(moduleId, topic, null, null);
        // Keeps only the part before " ·". For example, "LSG · Agape" becomes "LSG" and is then
        // suffixed with the new topic; a tab with no label uses the localized default.
        String current = tab.label == null
                ? AppText.get(com.ixvitor.bible.R.string.ui_lexique_95a57ca)
                : tab.label.split(" ·", 2)[0];
        String label = compactVersionLabel(current) + " · " + topic;
        // Book, chapter and verse are zero because a topic article has no verse position.
        ReaderState state = new ReaderState("bible", "article", moduleId, null, 0, 0, 0,
                null, null, null, null, identity, false, null, 0, 0, 0);
        // Taken before updateTab, so the snapshot still describes the tab's previous content.
        saveActiveWorkspaceSnapshot();
        workspaceStore.updateTab(tab.id, "lexicon", label, state);
        articleModuleId = moduleId;
        articleTopic = topic;
        articlePosition = null;
        articleSourceModuleId = null;
        articleRawHtml = null;
        articleHit = null;
        articleIdentity = identity;
        // Suppression stops showRoute from snapshotting mid-render. The explicit save afterwards
        // records the new article state once all fields are set.
        suppressWorkspaceSnapshot = true;
        showRoute("article", true);
        suppressWorkspaceSnapshot = false;
        saveActiveWorkspaceSnapshot();
    }

    /**
     * Same flow as openLexiconArticle, but it applies only to a tab of kind "maps" and uses the
     * atlas default label.
     */
    public void openAtlasMap(String moduleId, String topic) {
        if (directReaderSession) {
            openArticle(moduleId, null, topic, readerModuleId);
            return;
        }
        if (moduleId == null || topic == null || workspaceStore == null) return;
        WorkspaceStore.Tab tab = workspaceStore.activeTab();
        if (tab == null || !"maps".equals(tab.kind)) return;
        ReaderState.ArticleIdentity identity = ReaderState.ArticleIdentity.topic(moduleId, topic, null, null);
        String current = tab.label == null
                ? AppText.get(com.ixvitor.bible.R.string.ui_atlas_8bd28d9)
                : tab.label.split(" ·", 2)[0];
        ReaderState state = new ReaderState("bible", "article", moduleId, null, 0, 0, 0,
                null, null, null, null, identity, false, null, 0, 0, 0);
        saveActiveWorkspaceSnapshot();
        workspaceStore.updateTab(tab.id, "maps", compactVersionLabel(current) + " · " + topic, state);
        articleModuleId = moduleId;
        articleTopic = topic;
        articlePosition = null;
        articleSourceModuleId = null;
        articleRawHtml = null;
        articleHit = null;
        articleIdentity = identity;
        suppressWorkspaceSnapshot = true;
        showRoute("article", true);
        suppressWorkspaceSnapshot = false;
        saveActiveWorkspaceSnapshot();
    }

    /**
     * Unknown ids and a missing store or workspace are ignored. The snapshot and re-display happen
     * only when the closed tab was the active one, and the display then shows whichever tab the
     * store made active after removal.
     */
    public void closeWorkspaceTab(String tabId) {
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        if (workspace == null || workspace.findTab(tabId) == null) return;
        boolean active = tabId.equals(workspace.activeTabId);
        if (active) saveActiveWorkspaceSnapshot();
        workspaceStore.removeTab(workspace.id, tabId);
        if (active) displayWorkspaceTab(workspaceStore.activeTab());
        refreshWorkspaceTabStrip();
    }

    public void moveWorkspaceTab(String tabId, String targetTabId) {
        moveWorkspaceTab(tabId, targetTabId, false);
    }

    /**
     * The two-argument overload passes false for placeAfter. The strip is refreshed even if the
     * store made no change.
     */
    public void moveWorkspaceTab(String tabId, String targetTabId, boolean placeAfter) {
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        if (workspace == null) return;
        workspaceStore.moveTab(workspace.id, tabId, targetTabId, placeAfter);
        refreshWorkspaceTabStrip();
    }

    /**
     * Returns the workspace's own tabs list; no copy is made here.
     */
    public List<WorkspaceStore.Tab> workspaceTabs() {
        if (directReaderSession) return Collections.emptyList();
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        return workspace == null ? Collections.emptyList() : workspace.tabs;
    }

    public String activeWorkspaceTabId() {
        if (directReaderSession) return null;
        WorkspaceStore.Tab tab = workspaceStore == null ? null : workspaceStore.activeTab();
        return tab == null ? null : tab.id;
    }

    /**
     * An id not found in the active workspace does nothing, not even a snapshot.
     */
    public void openWorkspaceTab(String tabId) {
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        WorkspaceStore.Tab tab = workspace == null ? null : workspace.findTab(tabId);
        if (tab != null) saveActiveWorkspaceSnapshot();
        if (tab != null) displayWorkspaceTab(tab);
    }

    /**
     * Both tab UIs may exist, so each is refreshed if present.
     */
    public void refreshWorkspaceTabStrip() {
        if (activeReaderScreen != null) activeReaderScreen.refreshWorkspaceTabs();
        if (activeWorkspaceTabStrip != null) activeWorkspaceTabStrip.refresh();
    }

    /**
     * Copies a state onto the plain bible route. Panel and article fields become null, while the
     * module, position, parallel view, scroll offsets and tablet layout are kept.
     */
    private ReaderState bibleStateFrom(ReaderState state) {
        return new ReaderState("bible", "bible", state.getModuleId(), state.getNumbering(),
                state.getBookNumber(), state.getChapter(), state.getVerse(), null, null, null, null, null,
                state.isParallelEnabled(), state.getParallelModuleId(), state.getParallelOrientation(),
                state.getReaderScrollY(), state.getParallelScrollY(), state.getTabletPanes(),
                state.isParallelSyncEnabled(), state.getTabletColumnRatio(), state.getTabletRowRatio(),
                state.getTabletPanelLayoutMode(), null, state.getTabletSplitRatios());
    }

    /**
     * A missing state or a chapter of 0 or less falls back to nextTabLabel("bible"). For example,
     * label "LSG · Jean 3:16" with state chapter 4, verse 0 gives "LSG · Jean 4:1".
     */
    private String bibleTabLabel(WorkspaceStore.Tab currentTab, ReaderState state) {
        if (state == null || state.getChapter() <= 0) return nextTabLabel("bible");
        String version = compactVersionLabel(moduleAbbreviation(state.getModuleId()));
        String book = bookNameFromTabLabel(currentTab == null ? null : currentTab.label);
        // The reader screen's short name is used only when the reader is on the same book as the
        // state. Otherwise it would name the wrong book.
        if (book == null && readerPosition != null && readerPosition.getBookNumber() == state.getBookNumber()
                && activeReaderScreen != null) {
            book = activeReaderScreen.shortBookName(state.getBookNumber());
        }
        return bibleTabTitle(version, book, state.getChapter(), Math.max(1, state.getVerse()));
    }

    /**
     * Takes the text after the first '·' and strips a trailing chapter or chapter:verse. For
     * example, "LSG · 1 Jean 3:16" gives "1 Jean".
     */
    private String bookNameFromTabLabel(String label) {
        if (label == null) return null;
        int separator = label.indexOf('·');
        if (separator < 0) return null;
        String reference = label.substring(separator + 1).trim();
        reference = reference.replaceFirst("\\s+\\d+(?::\\d+)?$", "").trim();
        // An empty result is rejected, and so is text that is the literal "chapitre" or starts
        // with the localized chapter word. A chapter-only label therefore yields no book.
        if (reference.isEmpty() || "chapitre".equalsIgnoreCase(reference)
                || reference.toLowerCase(Locale.ROOT)
                        .startsWith(AppText.get(com.ixvitor.bible.R.string.ui_chapitre_6e541f7))) return null;
        return reference;
    }

    /**
     * Null or blank input gives "Bible". Underscores and hyphens become spaces, and a trailing
     * year from 1600 to 2099 is dropped, so "LSG_1910" gives "LSG".
     */
    private String compactVersionLabel(String version) {
        if (version == null || version.trim().isEmpty()) return "Bible";
        String compact = version.trim().replace('_', ' ').replace('-', ' ');
        compact = compact.replaceFirst("(?i)\\s+(?:1[6-9]\\d{2}|20\\d{2})$", "").trim();
        // If stripping leaves nothing, as with "-1910" (which becomes " 1910" and then ""), the
        // trimmed original is returned.
        return compact.isEmpty() ? version.trim() : compact;
    }

    /**
     * The verse is clamped to at least 1. For example, ("LSG_1910", "Jean", 3, 0) gives "LSG ·
     * Jean 3:1", and with no book the reference is just "3:1".
     */
    private String bibleTabTitle(String versionLabel, String bookName, int chapter, int verse) {
        String reference = bookName == null || bookName.trim().isEmpty()
                ? chapter + ":" + Math.max(1, verse)
                : bookName.trim() + " " + chapter + ":" + Math.max(1, verse);
        return compactVersionLabel(versionLabel) + " · " + reference;
    }

    /**
     * The callback first snapshots the current tab. It then creates a window whose first tab opens
     * the current reader module at the current position, records the open, and shows the new
     * active tab.
     */
    private void promptNewWorkspace() {
        promptWorkspaceName(AppText.get(com.ixvitor.bible.R.string.ui_nommer_la_nouvelle_fenetre_161fbfa), "",
                name -> {
                    saveActiveWorkspaceSnapshot();
                    WorkspaceStore.Workspace workspace = workspaceStore.createWorkspace(name, "bible",
                            workspaceState("bible", "bible", readerModuleId,
                                    readerPosition, null, null));
                    recordWorkspaceOpen(workspace.id);
                    displayWorkspaceTab(workspaceStore.activeTab());
                });
    }

    /**
     * Builds a bible-route state at the given position and lets the store create the default
     * window around it.
     */
    private WorkspaceStore.Workspace createDefaultWorkspace(VerseRef position) {
        ReaderState state = workspaceState("bible", "bible",
                readerModuleId, position, null, null);
        return workspaceStore.createDefaultWorkspace(state);
    }

    /**
     * Shows the tab the new window marks as active.
     */
    private void openDefaultWorkspace(VerseRef position) {
        WorkspaceStore.Workspace workspace = createDefaultWorkspace(position);
        WorkspaceStore.Tab tab = workspace.findTab(workspace.activeTabId);
        displayWorkspaceTab(tab);
    }

    private interface WorkspaceNameAction {
        void apply(String name);
    }

    /**
     * Builds a single-line field. The hint appears only when there is no initial name, and the
     * whole text is selected on focus so it can be typed over.
     */
    private void promptWorkspaceName(String title, String initialName, WorkspaceNameAction action) {
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setText(initialName);
        if (initialName == null || initialName.isEmpty()) {
            name.setHint(AppText.get(com.ixvitor.bible.R.string.ui_ex_meditation_1183249));
        }
        name.setSelectAllOnFocus(true);
        name.setPadding(BibleUi.dp(this, 16), BibleUi.dp(this, 12), BibleUi.dp(this, 16), BibleUi.dp(this, 12));
        new BibleDialog.Builder(this)
                .setTitle(title)
                .setView(name)
                .setNegativeButton(AppText.get(com.ixvitor.bible.R.string.ui_annuler_49ba329), (dialog, which) ->
                        focusRequestedAfterBibleRoute = false)
                .setPositiveButton(AppText.get(com.ixvitor.bible.R.string.ui_enregistrer_f7c8bcd), (dialog, which) -> {
                    String value = name.getText().toString().trim();
                    // A blank name shows feedback and returns without calling the action, so no
                    // window is created or renamed.
                    if (value.isEmpty()) {
                        feedback(AppText.get(com.ixvitor.bible.R.string.ui_ajoutez_un_nom_a_la_fenetre_41321e2));
                        return;
                    }
                    action.apply(value);
                })
                .show();
    }

    /**
     * A linear search finds the window by id. An unknown id returns without showing a dialog.
     */
    private void confirmCloseWorkspace(String workspaceId, Runnable onClosed) {
        WorkspaceStore.Workspace target = null;
        for (WorkspaceStore.Workspace candidate : workspaceStore.workspaces()) {
            if (candidate.id.equals(workspaceId)) {
                target = candidate;
                break;
            }
        }
        if (target == null) return;
        WorkspaceStore.Workspace activeWorkspace = workspaceStore.activeWorkspace();
        // Computed before the dialog opens, so the choice reflects which window was active when
        // the close was asked for.
        boolean closesActiveWorkspace = activeWorkspace != null && activeWorkspace.id.equals(target.id);
        // target is reassigned in the loop and cannot be captured by the lambda, so this
        // single-assignment copy is captured instead.
        WorkspaceStore.Workspace closing = target;
        new BibleDialog.Builder(this)
                .setTitle(AppText.get(com.ixvitor.bible.R.string.ui_fermer_5f8ad2c) + target.name + " » ?")
                .setMessage(AppText.get(com.ixvitor.bible.R.string.ui_cette_fenetre_et_tous_ses_onglets_seront_supprimes_de_lapp_87fbc46))
                .setNegativeButton(AppText.get(com.ixvitor.bible.R.string.ui_annuler_49ba329), null)
                .setPositiveButton(AppText.get(com.ixvitor.bible.R.string.ui_fermer_5ab4ec6), (dialog, which) -> {
                    // Only the active window's current tab needs a snapshot. Afterwards the
                    // store's new active tab is shown, or home if no tab remains.
                    if (closesActiveWorkspace) saveActiveWorkspaceSnapshot();
                    workspaceStore.removeWorkspace(closing.id);
                    if (closesActiveWorkspace) {
                        WorkspaceStore.Tab tab = workspaceStore.activeTab();
                        if (tab == null) showRoute("home", false);
                        else displayWorkspaceTab(tab);
                    }
                    // Runs after every confirmed close, whether or not the closed window was
                    // active.
                    onClosed.run();
                })
                .show();
    }

    /**
     * Builds " · Book chapter:verse" from readerPosition, leaving out the book when the reader
     * screen has no name. For example, chapter 3, verse 0 in "Jean" gives " · Jean 3:1".
     */
    private String nextTabLabel(String route) {
        String moduleLabel = moduleAbbreviation(readerModuleId);
        String position = "";
        if (readerPosition != null) {
            position = readerPosition.getChapter() + ":" + Math.max(1, readerPosition.getVerse());
            String book = activeReaderScreen == null ? null
                    : activeReaderScreen.shortBookName(readerPosition.getBookNumber());
            if (book != null && !book.trim().isEmpty()) position = book.trim() + " " + position;
            position = " · " + position;
        }
        if ("study".equals(route)) {
            return AppText.get(com.ixvitor.bible.R.string.ui_etude_512dd1f) + moduleLabel + position;
        }
        if ("commentary".equals(route)) {
            return AppText.get(com.ixvitor.bible.R.string.ui_commentaire_6c9617a) + moduleLabel + position;
        }
        // Study and commentary labels keep the raw module label, while a bible label is compacted.
        return compactVersionLabel(moduleLabel) + position;
    }

    /**
     * Only the version cached for the last titled module is returned; every other id gives
     * "Bible".
     */
    private String moduleAbbreviation(String moduleId) {
        if (moduleId != null && moduleId.equals(titledModuleId) && titledModuleVersion != null) {
            return titledModuleVersion;
        }
        return "Bible";
    }

    /**
     * Reuses readerPosition's verse only when it is in the same chapter; otherwise verse 1.
     */
    public void updateActiveWorkspaceTabTitle(String displayVersion, String bookName, int chapter) {
        int fallbackVerse = readerPosition != null && readerPosition.getChapter() == chapter
                ? readerPosition.getVerse() : 1;
        updateActiveWorkspaceTabTitle(displayVersion, bookName, chapter, fallbackVerse);
    }

    public void updateActiveWorkspaceTabTitle(String displayVersion, String bookName, int chapter, int verse) {
        if (!"bible".equals(route)) return;
        // The version cache is set before the direct-session check, so moduleAbbreviation benefits
        // from it even in a direct session.
        titledModuleId = readerModuleId;
        titledModuleVersion = displayVersion;
        if (directReaderSession) return;
        WorkspaceStore.Tab active = workspaceStore.activeTab();
        if (active == null || !"bible".equals(active.kind)) return;
        // A blank version or a chapter of 0 or less leaves the label as it is. A blank bookName
        // falls back to the book already in the label.
        if (displayVersion == null || displayVersion.trim().isEmpty() || chapter <= 0) return;
        String book = bookName == null || bookName.trim().isEmpty()
                ? bookNameFromTabLabel(active.label) : bookName;
        String title = bibleTabTitle(displayVersion, book, chapter, verse);
        // An unchanged title skips the store write and the strip refresh.
        if (title.equals(active.label)) return;
        workspaceStore.updateTab(active.id, active.kind, title, active.state);
        refreshWorkspaceTabStrip();
    }

    public void openCommentaryForVerse(VerseRef verse) {
        openCommentaryForVerse(readerModuleId, verse);
    }

    /**
     * A null verse gives feedback only. Otherwise a one-verse range is set up, the commentary
     * panel is chosen, and "bible" becomes the return route.
     */
    public void openCommentaryForVerse(String commentaryModuleId, VerseRef verse) {
        if (verse == null) {
            feedback(AppText.get(com.ixvitor.bible.R.string.ui_choisissez_un_verset_avant_douvrir_un_commentaire_ce5c638));
            return;
        }
        studyModuleId = commentaryModuleId == null ? readerModuleId : commentaryModuleId;
        studyRange = new VerseRange(verse, verse);
        studyWordQuery = null;
        readerPosition = verse;
        activePanel = "commentary";
        studyNoteId = null;
        studyReturnRoute = "bible";
        showRoute("study", false);
    }

    /**
     * The article fields are set on both paths, since the article route reads them either way.
     */
    private void openCommentaryTab(String moduleId, String displayVersion, VerseRef position,
            ReaderState.ArticleIdentity identity, String title, String sourceModuleId,
            String rawHtml, SearchHit hit) {
        // Without an active workspace tab context the article is shown directly instead of in a new tab.
        boolean showDirectly = directReaderSession
                || "study".equals(route) || workspaceStore.activeWorkspace() == null;
        if (!showDirectly) saveActiveWorkspaceSnapshot();
        articleModuleId = moduleId;
        articlePosition = position;
        articleTopic = title;
        articleSourceModuleId = sourceModuleId;
        articleRawHtml = rawHtml;
        articleHit = hit;
        articleIdentity = identity;
        if (showDirectly) {
            showRoute("article", true);
            return;
        }
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        WorkspaceStore.Tab sourceTab = workspaceStore.activeTab();
        WorkspaceStore.Tab returnTab = sourceTab;
        // When opened from a commentary tab, the new tab returns to that tab's own return target.
        // A chain of commentaries therefore leads back to the original tab rather than the
        // previous commentary.
        if ("commentary".equals(sourceTab.kind) && sourceTab.returnTabId != null) {
            WorkspaceStore.Tab explicitReference = workspace.findTab(sourceTab.returnTabId);
            if (explicitReference != null) returnTab = explicitReference;
        }
        // readerPosition is preferred; the article's position is used only when the reader has
        // none.
        VerseRef statePosition = readerPosition == null ? position : readerPosition;
        ReaderState state = new ReaderState("bible", "article",
                readerModuleId, statePosition == null ? null : statePosition.getNumbering(),
                statePosition == null ? 0 : statePosition.getBookNumber(),
                statePosition == null ? 0 : statePosition.getChapter(),
                statePosition == null ? 0 : statePosition.getVerse(), activePanel, null, null, null, identity);
        String label = moduleAbbreviation(readerModuleId)
                + (position == null ? ""
                        : AppText.get(com.ixvitor.bible.R.string.ui_chapitre_16001f3) + position.getChapter())
                + (displayVersion == null || displayVersion.trim().isEmpty() ? "" : " · " + displayVersion.trim());
        WorkspaceStore.Tab created = workspaceStore.addTab("commentary",
                AppText.get(com.ixvitor.bible.R.string.ui_commentaire_6c9617a) + label, state, true);
        // Links the new tab back to returnTab before it is displayed.
        workspaceStore.setReturnTab(created.id, returnTab.id);
        displayWorkspaceTab(created);
    }

    /**
     * Whitelists panel names. Any other value, including null, becomes "overview".
     */
    private String studyPanel(String panel) {
        return "lexicon".equals(panel) || "commentary".equals(panel) || "references".equals(panel)
                || "maps".equals(panel) || "note".equals(panel)
                || "compare".equals(panel)
                || "all".equals(panel)
                || "resources".equals(panel) ? panel : "overview";
    }

    public long navigationGeneration() {
        return renderGeneration.get();
    }

    /**
     * Converts the measured width from pixels to dp. For example, 1080 px at density 2.625 gives
     * 411.
     */
    int contentWidthDp() {
        // Before the content is laid out, fall back to the screen width minus the visible tablet rail.
        if (content != null && content.getWidth() > 0)
            return Math.max(1, Math.round(content.getWidth() / getResources().getDisplayMetrics().density));
        // Until layout has run, 78 dp is subtracted from the screen width while the tablet rail is
        // visible. Both results are at least 1.
        int railWidth = tabletNavigation != null
                && tabletNavigation.getVisibility() == View.VISIBLE ? 78 : 0;
        return Math.max(1, getResources().getConfiguration().screenWidthDp - railWidth);
    }

    /**
     * A matching generation still counts as stale once the activity is finishing or destroyed.
     */
    public boolean isCurrent(long generation) {
        return generation == renderGeneration.get() && !isFinishing() && !isDestroyed();
    }

    /**
     * Re-renders home only when it is the current route; other routes are left alone.
     */
    public void refreshHomeAfterPlanReconciliation() {
        if ("home".equals(route)) {
            showRoute("home", false);
        }
    }

    /**
     * Same home-only re-render as refreshHomeAfterPlanReconciliation.
     */
    public void refreshHomeWidgets() {
        if ("home".equals(route)) {
            showRoute("home", false);
        }
    }

    public BibleServices services() {
        return services;
    }

    public List<WorkspaceStore.Workspace> workspaceWindows() {
        return workspaceStore.workspaces();
    }

    /**
     * The current tab is snapshotted before switching windows. If the selected window has no
     * active tab, the user is asked to name a new window instead.
     */
    public void openWorkspaceFromHome(String workspaceId) {
        saveActiveWorkspaceSnapshot();
        recordWorkspaceOpen(workspaceId);
        workspaceStore.selectWorkspace(workspaceId);
        WorkspaceStore.Tab active = workspaceStore.activeTab();
        if (active == null) promptNewWorkspace();
        else displayWorkspaceTab(active);
    }

    public void createWorkspaceFromHome() {
        promptNewWorkspace();
    }

    /**
     * Delegates to showWorkspacePicker.
     */
    public void openWorkspacePicker() {
        showWorkspacePicker();
    }

}
