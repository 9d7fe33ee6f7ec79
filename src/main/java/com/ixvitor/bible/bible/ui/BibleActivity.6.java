/*
 * Records the reader, parallel and tablet layout state of the Bible screen and saves it into the
 * active workspace tab. It also builds the workspace toolbar controls (window counter with badge,
 * new-tab button, tab strip) and handles opening a module in a new tab. Opening a tab runs in this
 * order: the chooser leads to chooseWorkspaceModule, which lists modules in the background, then
 * to createWorkspaceContentTab. That method turns a direct reading session into a workspace, saves
 * the current tab, resolves a start position in the background and adds the tab, showing it only
 * if its workspace is still active. The fields below are shared mutable state read by every
 * snapshot.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.format.ModuleName;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Numbering;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class BibleActivity extends AppCompatActivity {
    /**
     * selectedTab and route are plain string keys compared against literals such as "study",
     * "bible", "bible_search", "article", "lexicon", "maps" and "devotions". Which snapshot kind
     * gets saved depends on route.
     */
    private String selectedTab = "home";
    private String route = "home";
    /**
     * A null readerPosition is stored in ReaderState as a null numbering with book, chapter and
     * verse all set to 0.
     */
    private VerseRef readerPosition;
    private String readerModuleId;
    private ReaderState.ArticleIdentity articleIdentity;
    private String activePanel;
    private boolean parallelEnabled;
    private boolean parallelSyncEnabled;
    private String parallelModuleId;
    private int parallelOrientation;
    private int readerScrollY;
    private int parallelScrollY;
    /**
     * Both ratios start at an even half split and are copied unchanged into every ReaderState
     * built here.
     */
    private float tabletColumnRatio = 0.50f;
    private float tabletRowRatio = 0.50f;
    private HashMap<String, Float> tabletSplitRatios = new HashMap<>();
    private int tabletPanelLayoutMode = 0;
    /**
     * Tablet parallel panes are saved only for bible states; every other kind gets an empty list.
     */
    private java.util.ArrayList<ReaderState.TabletPaneState> tabletParallelPanes = new java.util.ArrayList<>();

    /**
     * When true, saveActiveWorkspaceSnapshot goes to saveStandaloneReading instead of the store,
     * and the counter badge shows "?" instead of a count. ensureWorkspaceForNewTab turns such a
     * session into a real workspace.
     */
    private boolean directReaderSession;
    /**
     * While this is non-null, currentReaderScrollOffset returns the stored readerScrollY instead
     * of asking the live reader screen.
     */
    private VerseRef directReaderJumpTarget;

    private BibleServices services;
    private WorkspaceStore workspaceStore;
    private DevotionalTabScreen activeDevotionalScreen;
    private ReaderScreen activeReaderScreen;
    private BibleSearchTabScreen activeBibleSearchScreen;
    /**
     * If either flag is set, saveActiveWorkspaceSnapshot returns without writing to the store.
     */
    private boolean suppressWorkspaceSnapshot;
    private boolean applyingRemoteSync;

    /**
     * Builds a ReaderState from the given tab values but always takes the parallel, scroll and
     * tablet fields from this activity's current state.
     */
    private ReaderState workspaceState(
            String tabSelectedTab,
            String tabRoute,
            String tabReaderModuleId,
            VerseRef tabPosition,
            String tabPanel,
            ReaderState.ArticleIdentity tabArticle
    ) {
        // Any value other than "study" is stored as "bible", for example "home" becomes "bible".
        // Tablet panes are kept only when the result is "bible".
        String safeTab = "study".equals(tabSelectedTab) ? "study" : "bible";
        return new ReaderState(
                safeTab,
                tabRoute,
                tabReaderModuleId,
                tabPosition == null ? null : tabPosition.getNumbering(),
                tabPosition == null ? 0 : tabPosition.getBookNumber(),
                tabPosition == null ? 0 : tabPosition.getChapter(),
                tabPosition == null ? 0 : tabPosition.getVerse(),
                tabPanel,
                null,
                null,
                null,
                tabArticle,
                parallelEnabled,
                parallelModuleId,
                parallelOrientation,
                currentReaderScrollOffset(),
                parallelScrollY,
                "bible".equals(safeTab) ? tabletParallelPanes : Collections.<ReaderState.TabletPaneState>emptyList(),
                parallelSyncEnabled,
                tabletColumnRatio,
                tabletRowRatio,
                tabletPanelLayoutMode,
                null,
                tabletSplitRatios
        );
    }

    /**
     * Saves the visible screen into the tab it belongs to, and only when the route matches that
     * tab's kind.
     */
    private void saveActiveWorkspaceSnapshot() {
        // Direct sessions are handled before the null-store check, so they are saved even when
        // workspaceStore is null.
        if (directReaderSession) {
            saveStandaloneReading();
            return;
        }
        if (workspaceStore == null || suppressWorkspaceSnapshot || applyingRemoteSync) {
            return;
        }
        // Devotionals are saved under the tab id the devotional screen reports as its owner, not
        // under workspaceStore.activeTab().
        if ("devotions".equals(route) && activeDevotionalScreen != null) {
            workspaceStore.updateDevotionalSnapshot(activeDevotionalScreen.ownerTabId(), activeDevotionalScreen.snapshot());
            return;
        }
        WorkspaceStore.Tab activeTab = workspaceStore.activeTab();
        if (activeTab == null) {
            return;
        }
        // Works out the tab kind from route plus the active tab's kind. For example, route
        // "article" with a "commentary" tab gives "commentary", "article" with a "maps" tab gives
        // "maps", and "article" with a "search" tab gives null, so nothing is saved.
        String kind = null;
        if ("bible".equals(route)) {
            kind = "bible";
        } else if ("bible_search".equals(route) && "search".equals(activeTab.kind)) {
            kind = "search";
        } else if ("article".equals(route) && "commentary".equals(activeTab.kind)) {
            kind = "commentary";
        } else if (("lexicon".equals(route) && "lexicon".equals(activeTab.kind))
                || ("article".equals(route) && "lexicon".equals(activeTab.kind))) {
            kind = "lexicon";
        } else if (("maps".equals(route) || "article".equals(route)) && "maps".equals(activeTab.kind)) {
            kind = "maps";
        }
        // Only the "bible" branch does not check activeTab.kind, so this test is what keeps bible
        // reader state out of non-bible tabs.
        if (kind == null || !kind.equals(activeTab.kind)) {
            return;
        }
        // A bible tab is always saved as "bible". Other kinds keep the tab's earlier selected tab
        // if isMainTab accepts it; otherwise they fall back to "study" or "bible" based on
        // selectedTab.
        String storedTab = "study".equals(selectedTab) ? "study" : "bible";
        String safeTab = "bible".equals(kind)
                ? "bible"
                : (activeTab.state != null && isMainTab(activeTab.state.getSelectedTab())
                ? activeTab.state.getSelectedTab()
                : storedTab);
        // An article identity is kept only for commentary tabs, or for lexicon and maps tabs while
        // on the "article" route. All other states store null.
        ReaderState state = new ReaderState(
                safeTab,
                route,
                readerModuleId,
                readerPosition == null ? null : readerPosition.getNumbering(),
                readerPosition == null ? 0 : readerPosition.getBookNumber(),
                readerPosition == null ? 0 : readerPosition.getChapter(),
                readerPosition == null ? 0 : readerPosition.getVerse(),
                activePanel,
                null,
                null,
                null,
                "commentary".equals(kind) || (("lexicon".equals(kind) || "maps".equals(kind))
                && "article".equals(route))
                ? articleIdentity : null,
                parallelEnabled,
                parallelModuleId,
                parallelOrientation,
                currentReaderScrollOffset(),
                parallelScrollY,
                "bible".equals(kind) ? tabletParallelPanes : Collections.<ReaderState.TabletPaneState>emptyList(),
                parallelSyncEnabled,
                tabletColumnRatio,
                tabletRowRatio,
                tabletPanelLayoutMode,
                null,
                tabletSplitRatios
        );
        // Search state is taken in this order: the live search screen, then the state already
        // stored in the tab, then BibleSearchState.defaults for the current reader module.
        if ("search".equals(kind)) {
            BibleSearchState searchState = activeBibleSearchScreen == null
                    ? (activeTab.state == null ? null : activeTab.state.getBibleSearchState())
                    : activeBibleSearchScreen.searchState();
            state = state.withBibleSearchState(searchState == null
                    ? BibleSearchState.defaults(readerModuleId)
                    : searchState);
        }
        // The tab keeps its id and label; only its kind and state are replaced.
        workspaceStore.updateTab(activeTab.id, kind, activeTab.label, state);
    }

    /**
     * Returns the live chapter offset only on the bible route with a reader screen attached and no
     * jump pending; otherwise it returns the last stored readerScrollY.
     */
    private int currentReaderScrollOffset() {
        if ("bible".equals(route) && activeReaderScreen != null && directReaderJumpTarget == null) {
            return activeReaderScreen.currentChapterScrollOffset();
        }
        return readerScrollY;
    }

    private WorkspaceTabStrip activeWorkspaceTabStrip;

    public View workspaceCounterButton() {
        // The count is 0 when no store exists yet.
        int count = workspaceStore == null ? 0 : workspaceStore.workspaces().size();
        // Outside a direct session, the description is a prefix, the count, then a singular string
        // when count is exactly 1 and a plural string otherwise.
        String description = directReaderSession
                ? AppText.get(R.string.ui_lecture_hors_fenetre_choisir_une_fenetre_bible_2c56fd0)
                : AppText.get(R.string.ui_afficher_f9a2618) + count + AppText.get(
                count == 1 ? R.string.ui_fenetre_bible_e70d002 : R.string.ui_fenetres_bible_30fc8c8
        );
        FrameLayout button = BibleUi.iconButton(this, "windows", description, this::showWorkspacePicker);
        button.setTag("workspace-selector");
        button.setTooltipText(directReaderSession
                ? AppText.get(R.string.ui_lecture_hors_fenetre_ouvrir_mes_fenetres_d96372d)
                : description);
        // The badge text repeats the count, or "?" in a direct session. It is hidden from
        // accessibility because the button's description already states it.
        TextView badge = BibleUi.text(
                this,
                directReaderSession ? "?" : String.valueOf(count),
                11,
                0xFF7052FF
        );
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(BibleUi.sans(this, 600));
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The cast on the next line requires BibleUi.rounded to return a GradientDrawable; any
        // other drawable would throw ClassCastException.
        badge.setBackground(BibleUi.rounded(this, BibleUi.surface(this), 9));
        ((GradientDrawable) badge.getBackground())
                .setStroke(BibleUi.dp(this, 1), BibleUi.accent(this));
        // An 18dp square pinned to the bottom-end corner of the icon button.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                BibleUi.dp(this, 18), BibleUi.dp(this, 18), Gravity.BOTTOM | Gravity.END);
        button.addView(badge, badgeParams);
        return button;
    }

    /**
     * Builds a round button at least 44dp in each direction that opens showNewWorkspaceTabChooser.
     */
    public View newWorkspaceTabButton() {
        FrameLayout button = new FrameLayout(this);
        button.setMinimumWidth(BibleUi.dp(this, 44));
        button.setMinimumHeight(BibleUi.dp(this, 44));
        button.setBackground(BibleUi.ripple(
                this,
                BibleUi.rounded(this, 0xFFFDFDFF, 22),
                0x227052FF
        ));
        button.setContentDescription(AppText.get(R.string.ui_nouvel_onglet_bible_600a15e));
        button.setOnClickListener(view -> showNewWorkspaceTabChooser());
        BibleIconView icon = new BibleIconView(this, "plus", BibleUi.textColor(this, 0xFF7052FF));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                BibleUi.dp(this, 20), BibleUi.dp(this, 20), Gravity.CENTER);
        button.addView(icon, iconParams);
        BibleUi.pressAnimation(button);
        return button;
    }

    public WorkspaceTabStrip newWorkspaceTabStrip() {
        // Each call replaces activeWorkspaceTabStrip, so only the most recently created strip is
        // kept.
        WorkspaceTabStrip strip = new WorkspaceTabStrip(this);
        activeWorkspaceTabStrip = strip;
        strip.setVisibility(View.VISIBLE);
        return strip;
    }

    public void showNewWorkspaceTabChooser() {
        if (workspaceStore == null) {
            return;
        }
        // The index order is relied on by the listener: 0 is a bible tab, 1 a lexicon, 2 maps, and
        // any other index opens search.
        final String[] items = new String[]{
                "Bible",
                AppText.get(R.string.ui_lexique_95a57ca),
                AppText.get(R.string.ui_cartes_geographiques_722d385),
                AppText.get(R.string.ui_recherche_787b549)
        };
        BibleChoiceSheet.show(
                this,
                AppText.get(R.string.ui_nouvel_onglet_9e3971a),
                items,
                -1,
                which -> {
                    if (which == 0) {
                        chooseWorkspaceModule(
                                ModuleType.BIBLE,
                                AppText.get(R.string.ui_choisir_une_bible_548227c),
                                "bible"
                        );
                    } else if (which == 1) {
                        chooseWorkspaceModule(
                                ModuleType.DICTIONARY,
                                AppText.get(R.string.ui_choisir_un_lexique_fbf4dbe),
                                "lexicon"
                        );
                    } else if (which == 2) {
                        openBibleMapsTab();
                    } else {
                        // Only the search path converts a direct session here; the module paths
                        // convert it later in createWorkspaceContentTab, after a module is picked.
                        ensureWorkspaceForNewTab();
                        openBibleSearchTab();
                    }
                }
        );
    }

    /** Lets the user pick an installed atlas and opens it in a new maps tab. */
    public void openBibleMapsTab() {
        chooseWorkspaceModule(
                ModuleType.DICTIONARY,
                AppText.get(R.string.ui_choisir_un_atlas_biblique_81dc98e),
                "maps"
        );
    }

    /**
     * Builds the module list on the services executor and then shows the picker in the result
     * callback. A failure only shows a feedback message.
     */
    private void chooseWorkspaceModule(final ModuleType type, final String title, final String tabKind) {
        services.execute(
                () -> {
                    ArrayList<ModuleDescriptor> installed = new ArrayList<>();
                    for (ModuleDescriptor module : services.catalog().list()) {
                        // A module must be active, of the requested type, and an atlas exactly
                        // when tabKind is "maps". So the lexicon picker leaves atlases out and the
                        // maps picker lists only atlases. Bible modules are never dictionaries, so
                        // they always pass the atlas test.
                        if (module.isActive() && module.getType() == type
                                && "maps".equals(tabKind) == isBibleAtlas(module)) {
                            installed.add(module);
                        }
                    }
                    // Sorted by abbreviation, ignoring case.
                    installed.sort((left, right) ->
                            left.getAbbreviation().compareToIgnoreCase(right.getAbbreviation()));
                    return installed;
                },
                installed -> {
                    // With no matches, maps offers a dialog whose positive button opens the
                    // modules screen; the other kinds show a short feedback message and no picker.
                    if (installed.isEmpty()) {
                        if ("maps".equals(tabKind)) {
                            new BibleDialog.Builder(this)
                                    .setTitle(AppText.get(R.string.ui_aucun_atlas_installe_8c87ed1))
                                    .setMessage(AppText.get(R.string.ui_installez_un_atlas_biblique_depuis_modules_puis_choisissez_a95e2f7))
                                    .setNegativeButton(AppText.get(R.string.ui_plus_tard_1f42ab3), null)
                                    .setPositiveButton(AppText.get(R.string.ui_ouvrir_modules_ee32a9b), (dialog, which) -> openModules())
                                    .show();
                        } else {
                            feedback(type == ModuleType.DICTIONARY
                                    ? AppText.get(R.string.ui_aucun_lexique_installe_importez_en_un_depuis_modules_05ecec6)
                                    : AppText.get(R.string.ui_aucune_bible_installee_importez_en_une_depuis_modules_adc3f12));
                        }
                        return;
                    }
                    String[] labels = new String[installed.size()];
                    int currentIndex = -1;
                    for (int index = 0; index < installed.size(); index++) {
                        ModuleDescriptor module = installed.get(index);
                        String name = ModuleName.displayName(module.getOriginalFilename());
                        String abbreviation = module.getAbbreviation();
                        // The label is just the abbreviation when the display name is empty or
                        // equals it ignoring case. For example "KJV" with name "kjv" gives "KJV",
                        // while name "King James" gives "KJV — King James".
                        labels[index] = name.isEmpty() || abbreviation.equalsIgnoreCase(name)
                                ? abbreviation : abbreviation + " — " + name;
                        // currentIndex points at the module the reader is using and stays -1 when
                        // none of the listed modules matches.
                        if (module.getId().equals(readerModuleId)) {
                            currentIndex = index;
                        }
                    }
                    BibleChoiceSheet.OnChoiceSelected listener =
                            which -> createWorkspaceContentTab(installed.get(which), tabKind);
                    BibleChoiceSheet.showModules(
                            this, title, labels, installed, currentIndex, type == ModuleType.BIBLE, listener);
                },
                failure -> feedback(AppText.get(R.string.ui_la_liste_des_modules_na_pas_pu_etre_chargee_311ca7f))
        );
    }

    /** A dictionary module whose metadata marks it as an atlas. */
    private static boolean isBibleAtlas(ModuleDescriptor descriptor) {
        // Null descriptors and non-dictionary modules are never atlases.
        if (descriptor == null || descriptor.getType() != ModuleType.DICTIONARY) {
            return false;
        }
        // True when any metadata key equals "type" ignoring case and its trimmed value equals
        // "atlas" ignoring case.
        for (Map.Entry<String, String> entry : descriptor.getMetadata().entrySet()) {
            if ("type".equalsIgnoreCase(entry.getKey())
                    && "atlas".equalsIgnoreCase(entry.getValue().trim())) {
                return true;
            }
        }
        return false;
    }

    /** Turns a direct reading session into a regular workspace before a new tab is added. */
    private void ensureWorkspaceForNewTab() {
        // Does nothing outside a direct session or when there is no store.
        if (!directReaderSession || workspaceStore == null) {
            return;
        }
        // The bible state is captured before the direct context is released, then readerPosition
        // is cleared and restore reapplies the captured state.
        ReaderState state = bibleStateFrom(currentState());
        releaseDirectReaderContext();
        readerPosition = null;
        restore(state);
        // The new workspace's active tab is rewritten as a "bible" tab labelled with the module's
        // abbreviation.
        WorkspaceStore.Workspace workspace = workspaceStore.createWorkspace("Bible", state);
        WorkspaceStore.Tab tab = workspace.findTab(workspace.activeTabId);
        workspaceStore.updateTab(tab.id, "bible", moduleAbbreviation(state.getModuleId()), state);
    }

    private void createWorkspaceContentTab(final ModuleDescriptor module, final String tabKind) {
        if (module == null || workspaceStore == null) {
            return;
        }
        // The order matters: convert a direct session first, then save the current tab so its
        // state is not lost, and only then read the active workspace.
        ensureWorkspaceForNewTab();
        saveActiveWorkspaceSnapshot();
        final WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        if (workspace == null) {
            return;
        }
        // The workspace id, module id and position are captured now so later changes made while
        // the background task runs do not affect it.
        final String workspaceId = workspace.id;
        final String activeModuleId = readerModuleId;
        final VerseRef activePosition = readerPosition;
        services.execute(
                () -> {
                    VerseRef position = activePosition;
                    // A bible keeps the current position only if it is the same module with the
                    // same numbering; otherwise the module's saved position is loaded. Non-bible
                    // modules get a null position.
                    if (module.getType() == ModuleType.BIBLE) {
                        Numbering numbering = SqliteColumns.numbering(module);
                        if (!module.getId().equals(activeModuleId)
                                || position == null
                                || position.getNumbering() != numbering) {
                            position = null;
                        }
                        if (position == null) {
                            position = services.positions().load(module.getId());
                        }
                        return position;
                    }
                    return null;
                },
                position -> {
                    String contentTab;
                    String label;
                    // Lexicon and maps labels add a localized suffix to the compact abbreviation;
                    // bible tabs use the compact abbreviation alone.
                    if ("lexicon".equals(tabKind)) {
                        contentTab = "lexicon";
                        label = compactVersionLabel(module.getAbbreviation())
                                + AppText.get(R.string.ui_lexique_05e5456);
                    } else if ("maps".equals(tabKind)) {
                        contentTab = "maps";
                        label = compactVersionLabel(module.getAbbreviation())
                                + AppText.get(R.string.ui_cartes_300136e);
                    } else {
                        contentTab = "bible";
                        label = compactVersionLabel(module.getAbbreviation());
                    }
                    ReaderState state = workspaceTabState(contentTab, module.getId(), position);
                    WorkspaceStore.Workspace current = workspaceStore.activeWorkspace();
                    // The tab is visible only if no direct session began meanwhile and the same
                    // workspace is still active. Otherwise it is added in the background without
                    // being shown.
                    boolean visible = !directReaderSession
                            && current != null
                            && workspaceId.equals(current.id);
                    WorkspaceStore.Tab tab = workspaceStore.addTab(
                            workspaceId, tabKind, label, state, visible);
                    // Shown only when addTab returned a tab and it was added as visible.
                    if (tab != null && visible) {
                        displayWorkspaceTab(tab);
                    }
                },
                failure -> feedback(AppText.get(R.string.ui_ce_module_ne_peut_pas_etre_ouvert_3cc7edb))
        );
    }

}
