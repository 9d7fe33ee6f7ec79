/*
 * An activity that tracks which main tab is selected and which route is shown, along with reader,
 * parallel, tablet-layout, article and editor state. It turns that state into ReaderState
 * snapshots (currentState) and rebuilds it from them (restore). Snapshots are saved through
 * saveActiveWorkspaceSnapshot into a WorkspaceStore of workspaces and tabs. Back presses go to
 * unwindBibleRoute, which tries nested screens first and then a fixed order of route-specific
 * returns. updateRouteBackCallback keeps the back callback enabled only while that unwinding has
 * somewhere to go. onDestroy closes dialogs, leaves focus mode, saves and flushes the workspace,
 * and stops the account executor.
 */
package com.ixvitor.bible.bible.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import com.ixvitor.bible.bible.model.CommentaryEntry;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BibleActivity extends AppCompatActivity
{
    /**
     * The four main tab ids; isMainTab accepts only these, so every other id is a secondary route
     * shown on top of selectedTab.
     */
    private static final String TAB_HOME = "home";
    private static final String TAB_BIBLE = "bible";
    private static final String TAB_STUDY = "study";
    private static final String TAB_NOTES = "notes";
    /**
     * Secondary route ids; while route holds one of these, selectedTab still names the main tab
     * that the final fallback in unwindBibleRoute returns to.
     */
    private static final String ROUTE_ARTICLE = "article";
    private static final String ROUTE_LEXICON = "lexicon";
    private static final String ROUTE_MAPS = "maps";
    private static final String ROUTE_COMMENTARY = "commentary";
    private static final String ROUTE_SEARCH = "search";
    private static final String ROUTE_BIBLE_SEARCH = "bible_search";
    private static final String ROUTE_READING_PLAN = "reading_plan";
    private static final String ROUTE_READING_REMINDER = "reading_reminder";
    private static final String ROUTE_EDITOR = "editor";
    private static final String ROUTE_MEMORIZATION = "memorization";
    private static final String ROUTE_MYBIBLE_IMPORT = "mybible_import";
    private static final String ROUTE_ACCOUNT = "account";
    private static final String ROUTE_DEVOTIONAL = "devotions";
    /**
     * selectedTab only ever holds a main tab id (restore rejects others), while route may hold any
     * tab or route id; both start at home.
     */
    private String selectedTab = TAB_HOME;
    private String route = TAB_HOME;
    private String activePanel;
    private String activeImportSession;
    private String activeDraftId;
    private ReaderState.DraftMetadata activeDraftMetadata;
    private ReaderState.ArticleIdentity articleIdentity;
    private String readerModuleId;
    private VerseRef readerPosition;
    private String parallelModuleId;
    private int parallelOrientation;
    private int readerScrollY;
    private int parallelScrollY;
    private boolean parallelEnabled;
    private boolean parallelSyncEnabled;
    /**
     * Both tablet split ratios start at an even 0.5 split; restore replaces them with the saved
     * values.
     */
    private float tabletColumnRatio = 0.5f;
    private float tabletRowRatio = 0.5f;
    /**
     * restore replaces this map and the pane list with fresh copies of the snapshot's collections,
     * so later edits here do not reach the restored ReaderState.
     */
    private HashMap<String, Float> tabletSplitRatios = new HashMap<>();
    private int tabletPanelLayoutMode;
    private ArrayList<ReaderState.TabletPaneState> tabletParallelPanes = new ArrayList<>();
    private String articleModuleId;
    private String articleSourceModuleId;
    private VerseRef articlePosition;
    private String articleTopic;
    private String articleRawHtml;
    private SearchHit articleHit;
    private FirstPreparationScreen firstPreparationScreen;
    private AppTourDialog appTourDialog;
    private FocusTransition focusTransition;
    private BibleSyncProgressDialog syncProgressDialog;
    private SearchScreen activeSearchScreen;
    private BibleSearchTabScreen activeBibleSearchScreen;
    private NotesScreen activeNotesScreen;
    private MemorizationScreen activeMemorizationScreen;
    private DevotionalTabScreen activeDevotionalScreen;
    private StudyPanel activeStudyPanel;
    private String activeReadingPlanAbbreviation;
    private String activeMemorizationCardId;
    private Uri myBibleImportUri;
    private String editorNoteId;
    private VerseRange editorRange;
    private String editorModuleId;
    private VerseRef editorPosition;
    private ReaderStudyReturnPosition editorReaderReturnPosition;
    private ReaderStudyReturnPosition pendingStudyReaderReturnPosition;
    private String routeBeforeMyBibleImport;
    private String routeBeforeAccount;
    private boolean accountOpenedFromSync;
    private ReaderStudyReturnPosition studyReaderReturnPosition;
    private boolean directReaderSession;
    private ReaderState directReaderReturnState;
    private WorkspaceStore workspaceStore;
    private boolean focusMode;
    /**
     * Reset to this value when focus mode is torn down in onDestroy.
     */
    private int focusPinnedNightMode = -100;
    private OnBackPressedCallback routeBackCallback;
    /**
     * Main-looper handler; onDestroy removes any pending delayedWorkspaceSnapshot from it before
     * saving directly, so a queued save cannot run after the activity is gone.
     */
    private final Handler workspaceStateHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedWorkspaceSnapshot = this::saveActiveWorkspaceSnapshot;
    /**
     * Single named worker thread for account work; onDestroy calls shutdownNow, which interrupts a
     * running task and drops queued ones.
     */
    private final ExecutorService accountExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable,
            "bible-account"));

    /**
     * Back handling in strict priority order, where the first matching branch wins; nested screens
     * get first refusal through handleBack or handleSelectionBack returning true when they
     * consumed the press. When nothing applies (home tab, home route, no focus mode), the back
     * callback is disabled so the system back behaviour takes over.
     */
    private void unwindBibleRoute()
    {
        if (ROUTE_SEARCH.equals(route) && activeSearchScreen != null && activeSearchScreen.handleSelectionBack())
        {
            return;
        }
        // In focus mode the editor goes straight back to the reader, carrying the editor's own
        // return position if one was recorded and otherwise the study return position; the pending
        // value is set before showRoute is called.
        if (focusMode && ROUTE_EDITOR.equals(route))
        {
            pendingStudyReaderReturnPosition = editorReaderReturnPosition != null ? editorReaderReturnPosition : studyReaderReturnPosition;
            showRoute(TAB_BIBLE, false);
            return;
        }
        if (ROUTE_MEMORIZATION.equals(route))
        {
            // A memorization screen that is missing or did not consume the press drops the open
            // card id and falls back to the notes tab.
            if (activeMemorizationScreen == null || !activeMemorizationScreen.handleBack())
            {
                activeMemorizationCardId = null;
                showRoute(TAB_NOTES, false);
            }
            return;
        }
        if (ROUTE_BIBLE_SEARCH.equals(route))
        {
            if (activeBibleSearchScreen != null && activeBibleSearchScreen.handleBack())
            {
                return;
            }
            returnFromBibleSearchTab();
            return;
        }
        // A direct reader session first tries to step back through earlier direct readings, and
        // only leaves the reader when there are none.
        if (directReaderSession && TAB_BIBLE.equals(route))
        {
            if (returnToPreviousDirectReading())
            {
                return;
            }
            // Go back to the route that was shown before the direct reader opened.
            String target = directReaderReturnState == null ? TAB_HOME : directReaderReturnState.getRoute();
            // The return route is read from directReaderReturnState before the direct reader
            // context is released.
            releaseDirectReaderContext();
            // A null target or a target of the Bible tab becomes home, so leaving a direct reader
            // opened from the reader does not reopen the reader; the second showRoute argument is
            // true only for secondary routes.
            if (target == null || TAB_BIBLE.equals(target)) target = TAB_HOME;
            showRoute(target, !isMainTab(target));
            return;
        }
        if (directReaderSession && (ROUTE_ARTICLE.equals(route) || ROUTE_LEXICON.equals(route)
                || ROUTE_MAPS.equals(route)))
        {
            // Resources opened from a direct reader return to that reader.
            showRoute(TAB_BIBLE, false);
            return;
        }
        // A reminder always returns to its reading plan, which is itself a secondary route, hence
        // true.
        if (ROUTE_READING_REMINDER.equals(route))
        {
            showRoute(ROUTE_READING_PLAN, true);
            return;
        }
        if (ROUTE_READING_PLAN.equals(route))
        {
            activeReadingPlanAbbreviation = null;
            showRoute(TAB_HOME, false);
            return;
        }
        if (ROUTE_MYBIBLE_IMPORT.equals(route))
        {
            // The target is captured before the import fields are cleared; an empty target or the
            // import route itself falls back to selectedTab, which prevents returning into the
            // import again.
            String target = routeBeforeMyBibleImport;
            myBibleImportUri = null;
            routeBeforeMyBibleImport = null;
            if (target == null || target.isEmpty() || ROUTE_MYBIBLE_IMPORT.equals(target))
            {
                target = selectedTab;
            }
            showRoute(target, !isMainTab(target));
            return;
        }
        if (ROUTE_ACCOUNT.equals(route))
        {
            // When the account screen was opened for sync, back finishes the whole activity
            // instead of returning to a route.
            if (accountOpenedFromSync)
            {
                accountOpenedFromSync = false;
                finish();
                return;
            }
            String target = routeBeforeAccount;
            // Without a recorded previous route this branch falls through, and since the account
            // route is not a main tab, the later isMainTab check sends back to selectedTab.
            if (target != null && !target.isEmpty())
            {
                routeBeforeAccount = null;
                showRoute(target, true);
                return;
            }
        }
        if (ROUTE_DEVOTIONAL.equals(route))
        {
            leaveDevotional();
            return;
        }
        if (TAB_STUDY.equals(route))
        {
            if (activeStudyPanel != null && activeStudyPanel.handleBack()) return;
            leaveStudy();
            return;
        }
        if (TAB_NOTES.equals(route) && activeNotesScreen != null && activeNotesScreen.handleBack())
        {
            return;
        }
        // Outside the study tab, an article returns according to the kind of the active workspace
        // tab; other kinds fall through to the generic handling below.
        if (ROUTE_ARTICLE.equals(route) && !TAB_STUDY.equals(selectedTab))
        {
            // Articles opened from a resource tab return to that tab's own screen.
            WorkspaceStore.Tab activeTab = workspaceStore.activeTab();
            if (activeTab != null && ROUTE_LEXICON.equals(activeTab.kind))
            {
                showRoute(ROUTE_LEXICON, true);
                return;
            }
            if (activeTab != null && ROUTE_MAPS.equals(activeTab.kind))
            {
                showRoute(ROUTE_MAPS, true);
                return;
            }
            if (activeTab != null && ROUTE_COMMENTARY.equals(activeTab.kind))
            {
                WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
                if (workspace == null)
                {
                    showRoute(TAB_HOME, false);
                    return;
                }
                // The reader tab is looked up by the commentary tab's returnTabId (for example a
                // commentary tab opened from a specific Bible tab returns to it), but only when
                // the workspace has an active tab id.
                WorkspaceStore.Tab readerTab = workspace.activeTabId == null ? null
                        : workspace.findTab(activeTab.returnTabId);
                if (readerTab == null)
                {
                    for (WorkspaceStore.Tab tab : workspace.tabs)
                    {
                        if (TAB_BIBLE.equals(tab.kind))
                        {
                            readerTab = tab;
                            break;
                        }
                    }
                }
                // If no Bible tab exists at all, a new one is created at the current reader module
                // and position.
                if (readerTab == null)
                {
                    ReaderState readerState = workspaceState(TAB_BIBLE, TAB_BIBLE, readerModuleId,
                            readerPosition, null, null);
                    readerTab = workspaceStore.addTab(TAB_BIBLE, nextTabLabel(TAB_BIBLE), readerState, true);
                }
                displayWorkspaceTab(readerTab);
                return;
            }
        }
        // Lexicon and maps return to the first Bible tab in the active workspace; with none,
        // control falls through to the non-main-route fallback.
        if (ROUTE_LEXICON.equals(route) || ROUTE_MAPS.equals(route))
        {
            WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
            WorkspaceStore.Tab readerTab = null;
            if (workspace != null)
            {
                for (WorkspaceStore.Tab tab : workspace.tabs)
                {
                    if (TAB_BIBLE.equals(tab.kind))
                    {
                        readerTab = tab;
                        break;
                    }
                }
            }
            if (readerTab != null)
            {
                displayWorkspaceTab(readerTab);
                return;
            }
        }
        // Any remaining secondary route returns to the main tab underneath it.
        if (!isMainTab(route))
        {
            showRoute(selectedTab, false);
            return;
        }
        // In focus mode the main-tab level sends back to the reader rather than walking towards
        // home.
        if (focusMode)
        {
            showRoute(TAB_BIBLE, false);
            return;
        }
        if (!TAB_HOME.equals(selectedTab))
        {
            selectTab(TAB_HOME);
            return;
        }
        // Reached only on the home tab with the home route and focus mode off, the same case
        // updateRouteBackCallback disables.
        routeBackCallback.setEnabled(false);
    }

    /**
     * Leaves the Bible search tab for a reader tab, saving the current workspace snapshot first so
     * the search tab's state is stored before the switch. The return tab is preferred as follows:
     * the active tab's returnTabId if it is a Bible tab, then the first Bible tab, then a new tab
     * named "Bible" at the current reader position.
     */
    private void returnFromBibleSearchTab()
    {
        saveActiveWorkspaceSnapshot();
        // Unlike the article path in unwindBibleRoute, a null workspaceStore is tolerated here and
        // leads home.
        WorkspaceStore.Workspace workspace = workspaceStore == null ? null : workspaceStore.activeWorkspace();
        WorkspaceStore.Tab returnTab = null;
        if (workspace == null)
        {
            showRoute(TAB_HOME, false);
            return;
        }
        WorkspaceStore.Tab activeTab = workspaceStore.activeTab();
        if (activeTab != null) returnTab = workspace.findTab(activeTab.returnTabId);
        if (returnTab == null || !TAB_BIBLE.equals(returnTab.kind))
        {
            returnTab = null;
            for (WorkspaceStore.Tab tab : workspace.tabs)
            {
                if (TAB_BIBLE.equals(tab.kind))
                {
                    returnTab = tab;
                    break;
                }
            }
        }
        if (returnTab == null)
        {
            ReaderState readerState = workspaceState(TAB_BIBLE, TAB_BIBLE, readerModuleId,
                    readerPosition, null, null);
            returnTab = workspaceStore.addTab(TAB_BIBLE, "Bible", readerState, true);
        }
        // The else branch is reached only if addTab returns null.
        if (returnTab != null) displayWorkspaceTab(returnTab);
        else showRoute(TAB_HOME, false);
    }

    private void updateRouteBackCallback()
    {
        if (routeBackCallback != null)
        {
            // Enabled exactly when unwindBibleRoute has a step to take; for example home tab with
            // home route and focus mode off gives false, while the notes tab on its own route
            // gives true because it can step back to home.
            routeBackCallback.setEnabled(focusMode || !isMainTab(route)
                    || !TAB_HOME.equals(selectedTab));
        }
    }

    /**
     * A devotional route on screen hands over its own snapshot. Otherwise a null reader position
     * is written as null numbering and zero book, chapter and verse, which restore treats as no
     * position. The reader scroll comes from currentReaderScrollOffset, not the readerScrollY
     * field.
     */
    private ReaderState currentState()
    {
        if (activeDevotionalScreen != null && ROUTE_DEVOTIONAL.equals(route))
        {
            return activeDevotionalScreen.snapshot();
        }
        return new ReaderState(
                selectedTab,
                route,
                readerModuleId,
                readerPosition == null ? null : readerPosition.getNumbering(),
                readerPosition == null ? 0 : readerPosition.getBookNumber(),
                readerPosition == null ? 0 : readerPosition.getChapter(),
                readerPosition == null ? 0 : readerPosition.getVerse(),
                activePanel,
                activeImportSession,
                activeDraftId,
                activeDraftMetadata,
                articleIdentity,
                parallelEnabled,
                parallelModuleId,
                parallelOrientation,
                currentReaderScrollOffset(),
                parallelScrollY,
                tabletParallelPanes,
                parallelSyncEnabled,
                tabletColumnRatio,
                tabletRowRatio,
                tabletPanelLayoutMode,
                null,
                tabletSplitRatios);
    }

    /**
     * Kept as a named entry point that only delegates to the workspace snapshot save.
     */
    private void updateSavedState()
    {
        saveActiveWorkspaceSnapshot();
    }

    /**
     * Null is ignored. A saved selected tab that is not a main tab is dropped and the current one
     * kept, and a null route defaults to selectedTab.
     */
    private void restore(ReaderState state)
    {
        if (state == null) return;
        if (isMainTab(state.getSelectedTab())) selectedTab = state.getSelectedTab();
        route = state.getRoute() == null ? selectedTab : state.getRoute();
        readerModuleId = state.getModuleId();
        activePanel = state.getPanel();
        activeImportSession = state.getImportSessionId();
        activeDraftId = state.getDraftId();
        activeDraftMetadata = state.getDraftMetadata();
        articleIdentity = state.getArticleIdentity();
        parallelEnabled = state.isParallelEnabled();
        parallelModuleId = state.getParallelModuleId();
        parallelOrientation = state.getParallelOrientation();
        parallelSyncEnabled = state.isParallelSyncEnabled();
        tabletColumnRatio = state.getTabletColumnRatio();
        tabletRowRatio = state.getTabletRowRatio();
        tabletSplitRatios = new HashMap<>(state.getTabletSplitRatios());
        tabletPanelLayoutMode = state.getTabletPanelLayoutMode();
        tabletParallelPanes = new ArrayList<>(state.getTabletPanes());
        readerScrollY = state.getReaderScrollY();
        parallelScrollY = state.getParallelScrollY();
        // Article fields are rebuilt only when an identity was saved; otherwise they keep their
        // previous values. The raw HTML is not part of the identity and is cleared.
        if (articleIdentity != null)
        {
            articleModuleId = articleIdentity.getModuleId();
            articlePosition = articleIdentity.getPosition();
            articleTopic = articleIdentity.getTopic();
            articleSourceModuleId = articleIdentity.getSourceModuleId();
            articleRawHtml = null;
            articleHit = articleIdentity.toSearchHit();
        }
        // Editor fields are restored from draft metadata only when the editor route is being
        // restored; editorPosition is the start of the saved range, or null without one.
        if (ROUTE_EDITOR.equals(route) && activeDraftMetadata != null)
        {
            editorNoteId = activeDraftMetadata.getNoteId();
            editorModuleId = activeDraftMetadata.getModuleId();
            editorRange = activeDraftMetadata.getRange();
            editorPosition = editorRange == null ? null : editorRange.getStart();
        }
        // The reader position changes only if numbering is present and book, chapter and verse are
        // all positive; a snapshot written with the zero placeholders leaves the previous
        // readerPosition untouched.
        if (state.getNumbering() != null && state.getBookNumber() > 0
                && state.getChapter() > 0 && state.getVerse() > 0)
        {
            readerPosition = new VerseRef(
                    state.getNumbering(), state.getBookNumber(), state.getChapter(), state.getVerse());
        }
    }

    private static boolean isMainTab(String tab)
    {
        return TAB_HOME.equals(tab) || TAB_BIBLE.equals(tab)
                || TAB_STUDY.equals(tab) || TAB_NOTES.equals(tab);
    }

    /**
     * Uses the fallback when the throwable has no message; the throwable itself must be non-null.
     */
    private String message(Throwable throwable, String fallback)
    {
        return throwable.getMessage() == null ? fallback : throwable.getMessage();
    }

    private interface WorkspaceNameAction
    {
        void apply(String name);
    }

    /**
     * Teardown order: close the preparation screen, tour and focus animation first; then leave
     * focus mode, but not during a configuration change; then cancel the delayed snapshot, save
     * synchronously and start an asynchronous flush; and shut down the account executor only after
     * super.onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        if (firstPreparationScreen != null)
        {
            firstPreparationScreen.close();
            firstPreparationScreen = null;
        }
        if (appTourDialog != null)
        {
            appTourDialog.dismiss();
            appTourDialog = null;
        }
        if (focusTransition != null)
        {
            focusTransition.cancel();
            focusTransition = null;
        }
        if (focusMode && !isChangingConfigurations())
        {
            focusMode = false;
            restoreFocusSilence();
            focusPinnedNightMode = -100;
            getDelegate().setLocalNightMode(configuredNightMode());
            applyFocusSystemUi(false);
        }
        workspaceStateHandler.removeCallbacks(delayedWorkspaceSnapshot);
        saveActiveWorkspaceSnapshot();
        if (workspaceStore != null) workspaceStore.flushAsync();
        if (syncProgressDialog != null)
        {
            syncProgressDialog.dismiss();
            syncProgressDialog = null;
        }
        super.onDestroy();
        accountExecutor.shutdownNow();
    }

    /**
     * Holds a commentary entry together with the module it came from.
     */
    private static final class CommentaryChoice
    {
        final ModuleDescriptor module;
        final CommentaryEntry entry;

        CommentaryChoice(ModuleDescriptor module, CommentaryEntry entry)
        {
            this.module = module;
            this.entry = entry;
        }
    }

    /**
     * Holds a commentary entry together with the article identity used to reopen it.
     */
    private static final class SearchArticle
    {
        final CommentaryEntry entry;
        final ReaderState.ArticleIdentity identity;

        SearchArticle(CommentaryEntry entry, ReaderState.ArticleIdentity identity)
        {
            this.entry = entry;
            this.identity = identity;
        }
    }
}
