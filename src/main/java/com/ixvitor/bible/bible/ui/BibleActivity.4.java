/*
 * Swaps the single `content` frame between route pages and keeps the navigation chrome in step
 * with the current route. `showRoute` is the one path for every page change. It saves state from
 * the screens being left, drops their references and bumps `renderGeneration`. It then builds the
 * new page and sets nav visibility for the route, tablet layout and focus mode. The Bible surface
 * is reached either through workspace tabs kept in `workspaceStore` or through a direct reader
 * session that saves and restores its own position. `setBottomNavCollapsed` animates the phone
 * bottom bar in and out of a small floating button.
 */
package com.ixvitor.bible.bible.ui;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.ixvitor.bible.bible.model.BibleSearchState;
import com.ixvitor.bible.bible.model.SearchHit;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class BibleActivity extends AppCompatActivity {
    private FrameLayout content; private LinearLayout tabletNavigation, bottomNav; private FrameLayout bottomNavHost, collapsedNavButton; private BibleLinkRouter linkRouter;
    private ReaderScreen activeReaderScreen; private BibleSearchTabScreen activeBibleSearchScreen; private SearchScreen activeSearchScreen; private NotesScreen activeNotesScreen;
    private StudyPanel activeStudyPanel; private String studyModuleId, studyNoteSourceLinks; private VerseRange studyRange; private List<VerseRange> studyNoteRanges; private VerseRef readerPosition;
    private String readerModuleId, activePanel, pendingCarnetSection; private ReaderState.ArticleIdentity articleIdentity; private String articleRawHtml, articleModuleId, articleTopic, articleSourceModuleId; private SearchHit articleHit; private VerseRef articlePosition;
    /**
     * `selectedTab` is the highlighted main tab and `route` is the page on screen; they differ
     * when a non-main page is shown or a caller preserves the tab.
     */
    private String selectedTab = "home", route = "home";
    private AccountScreen accountScreen; private ReaderStudyReturnPosition studyReaderReturnPosition;
    private FirstPreparationScreen firstPreparationScreen;
    private WorkspaceStore workspaceStore;
    private WorkspaceTabStrip activeWorkspaceTabStrip;
    private String editorModuleId; private VerseRange editorRange; private ReaderStudyReturnPosition editorReaderReturnPosition;
    private BibleServices services;
    /**
     * `suppressWorkspaceSnapshot` lets callers rebuild pages without writing a workspace snapshot
     * at each of the three save points in `showRoute`.
     */
    private boolean tabletLayout, suppressWorkspaceSnapshot, focusMode, bottomNavCollapsed;
    private DevotionalTabScreen activeDevotionalScreen; private MemorizationScreen activeMemorizationScreen; private String activeMemorizationCardId, activeReadingPlanAbbreviation, homeWidgetFocus;
    /**
     * `directReaderReturnState` holds the state to go back to after a direct reader session;
     * `directReaderJumpTarget` marks a pending jump that must not be saved as the reading
     * position.
     */
    private boolean devotionalOpenToday, directReaderSession, focusRequestedAfterBibleRoute; private VerseRef directReaderJumpTarget; private ReaderState directReaderReturnState; private FocusTransition focusTransition;
    private BibleSearchState generalBibleSearchState; private Bundle memorySessionBundle, notesUiState, pendingCarnetPageState; private Uri myBibleImportUri; private int readerScrollY;
    private final ArrayList<ReaderState> directReaderHistory = new ArrayList<>();
    /**
     * Passed to every screen built by `showRoute`; the value from the latest render is the only
     * one treated as current.
     */
    private final AtomicLong renderGeneration = new AtomicLong();

    /**
     * Ordering matters here: state is captured from the outgoing screens while `route` still holds
     * the old value, and only then is `route` replaced and the new page built.
     */
    private void showRoute(String target, boolean preserveActiveTab) {
        if (firstPreparationScreen != null) { firstPreparationScreen.close(); firstPreparationScreen = null; }
        // A return position for the editor is captured only on entry from the Bible route with a
        // live reader, and it is cleared once the editor is left.
        if ("editor".equals(target) && !"editor".equals(route)) editorReaderReturnPosition = "bible".equals(route) && activeReaderScreen != null ? activeReaderScreen.captureStudyReturnPosition(editorModuleId, editorRange()) : null;
        else if ("editor".equals(route) && !"editor".equals(target)) editorReaderReturnPosition = null;
        // Same rule for study: entering from the Bible route records where the reader was, and
        // leaving study drops it.
        if ("bible".equals(route) && "study".equals(target) && activeReaderScreen != null) studyReaderReturnPosition = activeReaderScreen.captureStudyReturnPosition(studyModuleId, studyRange);
        else if ("study".equals(route) && !"study".equals(target)) studyReaderReturnPosition = null;
        // Entering notes from another tab opens the HOME section unless a section or page state is
        // already pending.
        if ("notes".equals(target) && !"notes".equals(selectedTab) && pendingCarnetSection == null && pendingCarnetPageState == null) pendingCarnetSection = "HOME";
        // Temporary searches survive only while the target is the Bible search page.
        if (!"bible_search".equals(target) && workspaceStore != null) workspaceStore.discardTemporarySearches();
        // The devotional screen is paused, and the workspace saved, before its reference is
        // dropped so the snapshot still sees it.
        if (activeDevotionalScreen != null) { activeDevotionalScreen.onHostPause(); if (!suppressWorkspaceSnapshot) saveActiveWorkspaceSnapshot(); }
        activeDevotionalScreen = null;
        // The null assignment sits outside the `if`, so the study panel reference is always
        // cleared even when there was none to pause.
        if (activeStudyPanel != null) activeStudyPanel.onHostPause(); activeStudyPanel = null;
        if ("study".equals(route) && !"study".equals(target)) { studyNoteSourceLinks = null; studyNoteRanges = null; }
        // Notes UI state is saved only when leaving the notes route, yet the notes screen
        // reference is always dropped.
        if (activeNotesScreen != null && "notes".equals(route)) notesUiState = activeNotesScreen.saveUiState(); activeNotesScreen = null;
        // A running focus transition is cancelled when focus mode is on and the target is not the
        // Bible route.
        if (focusMode && !"bible".equals(target) && focusTransition != null) { focusTransition.cancel(); focusTransition = null; }
        // In a direct reader session the scroll offset is remembered on leaving the Bible route,
        // unless a jump is pending.
        if (directReaderSession && "bible".equals(route) && activeReaderScreen != null && directReaderJumpTarget == null) readerScrollY = currentReaderScrollOffset();
        moveCollapsedButtonToNavHost();
        // This snapshot runs before `onRouteExit`, while the old reader is still referenced.
        if (!suppressWorkspaceSnapshot) saveActiveWorkspaceSnapshot();
        ReaderScreen exitingReader = activeReaderScreen;
        if (exitingReader != null) exitingReader.onRouteExit();
        route = target;
        // Marked once with the requested route and again after the switch, because the default
        // case can rewrite `route` to home.
        NavigationDiagnostics.markScreen(AppText.get(com.ixvitor.bible.R.string.ui_bible_d5d3215) + route);
        // Article fields survive only for the article route, so any other page starts without a
        // stale article.
        if (!"article".equals(target)) {
            articleIdentity = null; articleRawHtml = null; articleHit = null; articleModuleId = null; articlePosition = null; articleTopic = null; articleSourceModuleId = null;
        }
        // Only main tabs can become the selected tab, and only when the caller does not ask to
        // keep the current one.
        if (!preserveActiveTab && isMainTab(target)) selectedTab = target;
        updateRouteBackCallback();
        refreshTabColors();
        content.removeAllViews();
        // Each render gets a new generation so stale async callbacks can detect they are outdated.
        long generation = renderGeneration.incrementAndGet();
        // All screen references are cleared so that after the switch only the screen for the new
        // page is set.
        activeReaderScreen = null; activeBibleSearchScreen = null; activeSearchScreen = null; activeWorkspaceTabStrip = null;
        activeMemorizationScreen = null;
        View page;
        switch (route) {
            case "modules" -> page = new LibraryScreen().create(this, services, generation);
            case "search" -> page = (activeSearchScreen = new SearchScreen()).create(this, services, generation);
            case "bible_search" -> {
                // A Bible search page needs a search tab. If the active tab is not one, a new
                // search tab is opened, seeded from the general search state.
                WorkspaceStore.Tab selected = workspaceStore == null ? null : workspaceStore.activeTab();
                if (workspaceStore != null && (selected == null || !"search".equals(selected.kind))) {
                    ReaderState searchState = workspaceState("search", "bible_search", readerModuleId, readerPosition, null, null)
                            .withBibleSearchState(generalBibleSearchState());
                    selected = workspaceStore.openSearch(searchState);
                }
                BibleSearchState state = selected == null || selected.state == null ? null : selected.state.getBibleSearchState();
                // Without a workspace, or with a tab lacking state, the search falls back to
                // defaults for the current reader module.
                if (state == null) state = BibleSearchState.defaults(readerModuleId);
                page = (activeBibleSearchScreen = new BibleSearchTabScreen(this, services, generation, state)).create();
            }
            case "notes", "editor" -> page = (activeNotesScreen = new NotesScreen()).create(this, services, generation);
            // The memorization session bundle is handed over once and then cleared, so later
            // visits start fresh.
            case "memorization" -> { MemorizationScreen screen; activeMemorizationScreen = screen = new MemorizationScreen(this, services, generation, activeMemorizationCardId, memorySessionBundle); memorySessionBundle = null; page = screen.create(); }
            case "account" -> page = (accountScreen = new AccountScreen()).create(this, services, generation);
            // `homeWidgetFocus` is one-shot in the same way.
            case "home" -> { page = new HomeScreen().create(this, services, generation, homeWidgetFocus); homeWidgetFocus = null; }
            case "study" -> page = (activeStudyPanel = new StudyPanel()).create(this, services, generation);
            case "maps" -> page = new AtlasTabScreen(this, services, generation).create();
            case "lexicon" -> page = new LexiconTabScreen(this, services, generation).create();
            // `devotionalOpenToday` is consumed here, so only the next devotional page opens on
            // today.
            case "devotions" -> { DevotionalTabScreen screen; activeDevotionalScreen = screen = new DevotionalTabScreen(this, services, generation, readerModuleId, devotionalOpenToday); devotionalOpenToday = false; page = screen.create(); }
            case "reading_plan" -> page = new ReadingPlansHomeCard(this, services, generation).createPlanPage(activeReadingPlanAbbreviation);
            case "reading_reminder" -> page = new ReadingPlansHomeCard(this, services, generation).createReminderPage(activeReadingPlanAbbreviation);
            case "mybible_import" -> page = new MyBibleImportScreen(this, services, generation, myBibleImportUri).create();
            case "bible_faq" -> page = new BibleInfoScreen(this).createFaq();
            case "bible_info" -> page = new BibleInfoScreen(this).create();
            case "article" -> page = new ModuleArticleView(this, services, linkRouter, generation).create();
            case "settings" -> page = new SettingsScreen().create(this, services, generation);
            case "bible" -> {
                    // While first preparation blocks, a preparation screen is shown instead of the
                    // reader, and `break` skips reader creation. Its completion callback re-enters
                    // the Bible route only if this render is still current and the route is still
                    // bible.
                    if (services.firstPreparation().blocking()) { page = (firstPreparationScreen = new FirstPreparationScreen()).create(this, services.firstPreparation(), services::retryFirstPreparation, () -> { if (isCurrent(generation) && "bible".equals(route)) showRoute("bible", false); }); break; }
                    page = (activeReaderScreen = new ReaderScreen()).create(this, services, generation);
            }
            // Unknown routes fall back to home and rewrite `route`, so later checks see home.
            default -> { page = new HomeScreen().create(this, services, generation); route = "home"; }
        }
        NavigationDiagnostics.markScreen(AppText.get(com.ixvitor.bible.R.string.ui_bible_d5d3215) + route);
        content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        // The enter animation is skipped only for the Bible page on screens at least 600dp wide.
        if (!"bible".equals(route) || getResources().getConfiguration().screenWidthDp < 600) BibleUi.enter(page);
        WorkspaceStore.Tab activeTab = workspaceStore.activeTab();
        // The bottom bar is shown on main tabs and also when the active workspace tab is one of
        // the listed kinds.
        boolean showNav = isMainTab(target) || (activeTab != null && ("commentary".equals(activeTab.kind)
                || "lexicon".equals(activeTab.kind) || "maps".equals(activeTab.kind)
                || "search".equals(activeTab.kind) || "devotions".equals(activeTab.kind)));
        // Tablets use the side navigation, hidden only in focus mode. Its alpha and offset are
        // reset in case an animation left it moved, and the bottom bar is never used there.
        if (tabletLayout) {
            tabletNavigation.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            tabletNavigation.setAlpha(1f); tabletNavigation.setTranslationX(0f);
            bottomNavHost.setVisibility(View.GONE);
            bottomNavCollapsed = false;
        } else bottomNavHost.setVisibility(showNav && !focusMode ? View.VISIBLE : View.GONE);
        // Reaching the Bible route outside focus mode expands a collapsed bar. Any other target
        // always expands it with animation.
        if ("bible".equals(target) && !focusMode) {
            if (bottomNavCollapsed) setBottomNavCollapsed(false, true);
        } else if (!"bible".equals(target)) setBottomNavCollapsed(false, true);
        // A newly built reader is put into focus mode without animation, and the system UI is
        // reapplied because the page was replaced.
        if (focusMode) {
            if ("bible".equals(target) && activeReaderScreen != null) activeReaderScreen.setFocusMode(true, false);
            applyFocusSystemUi(true);
        }
        // A second snapshot records the workspace as it is after the new page exists.
        if (!suppressWorkspaceSnapshot) saveActiveWorkspaceSnapshot();
        // A focus request made before the route switch runs once, posted so it happens after the
        // new page is attached.
        if (focusRequestedAfterBibleRoute && "bible".equals(route)) {
            focusRequestedAfterBibleRoute = false;
            content.post(this::enterFocusMode);
        }
    }

    /**
     * Entering a direct session first saves the workspace and remembers the current state to
     * return to. It then clears the session history and loads the saved standalone state, or an
     * empty one.
     */
    private void openStandaloneBible() {
        boolean wasDirectReaderSession = directReaderSession;
        if (!directReaderSession) {
            saveActiveWorkspaceSnapshot();
            directReaderReturnState = currentState();
            directReaderHistory.clear();
            if (activeReaderScreen != null) { activeReaderScreen.onRouteExit(); activeReaderScreen = null; }
            directReaderSession = true;
            StandaloneReaderStore store = new StandaloneReaderStore(this);
            ReaderState saved = store.load();
            readerPosition = null; restore(bibleStateFrom(saved == null ? ReaderState.empty() : saved)); directReaderJumpTarget = null;
        }
        // The route is rebuilt only when a new session started or the Bible page is not already
        // shown.
        if (!wasDirectReaderSession || !"bible".equals(route)) showRoute("bible", false);
    }

    /**
     * The position is saved only inside a direct session and only when no jump is pending.
     */
    private void saveStandaloneReading() {
        if (directReaderSession && directReaderJumpTarget == null)
            new StandaloneReaderStore(this).save(bibleStateFrom(currentState()));
    }

    /**
     * Outside a direct session this shows a Bible-like tab of the active workspace. It prefers the
     * active tab if it is a Bible or devotions tab, else the first Bible tab, else a new Bible tab
     * at `readerPosition`.
     */
    private void selectBibleSurface() {
        if (directReaderSession) {
            if (!"bible".equals(route)) showRoute("bible", false);
            return;
        }
        saveActiveWorkspaceSnapshot();
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        // With no active workspace, a default workspace is opened at the reader position.
        if (workspace == null) { openDefaultWorkspace(readerPosition); return; }
        WorkspaceStore.Tab tab = workspace.findTab(workspace.activeTabId);
        if (tab != null && "devotions".equals(tab.kind)) { displayWorkspaceTab(tab); return; }
        if (tab == null || !"bible".equals(tab.kind)) { tab = null; for (WorkspaceStore.Tab candidate : workspace.tabs) { if ("bible".equals(candidate.kind)) { tab = candidate; break; } } }
        if (tab == null) tab = workspaceStore.addTab("bible", nextTabLabel("bible"),
                workspaceState("bible", "bible", readerModuleId, readerPosition, null, null), true);
        displayWorkspaceTab(tab);
    }

    /**
     * Study bypasses the workspace and just moves the reader to `target`. Other kinds reuse or
     * create a tab of that kind and display it.
     */
    private void openWorkspaceTab(String kind, VerseRef target, boolean forceNew) {
        if ("study".equals(kind)) {
            if (target != null) readerPosition = target;
            activePanel = studyPanel(activePanel); showRoute("study", false); return;
        }
        saveActiveWorkspaceSnapshot();
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        if (workspace == null) { openDefaultWorkspace(target); return; }
        // `forceNew` skips all reuse, so a new tab is always added.
        WorkspaceStore.Tab current = forceNew ? null : workspace.findTab(workspace.activeTabId);
        // The active tab is reused only if it has the requested kind; otherwise the first tab of
        // that kind is taken.
        if (current != null && !kind.equals(current.kind)) current = null;
        if (current == null && !forceNew) for (WorkspaceStore.Tab tab : workspace.tabs) if (kind.equals(tab.kind)) { current = tab; break; }
        String panel = "study".equals(kind) ? studyPanel(activePanel) : null;
        // Without a target, the tab opens at the current reader position.
        VerseRef verse = target != null ? target : readerPosition;
        if (current == null) current = workspaceStore.addTab(kind, nextTabLabel(kind), workspaceState(kind, "study".equals(kind) ? "study" : "bible",
                readerModuleId, verse, panel, null), true);
        else if (target != null) {
            ReaderState state = workspaceState(kind, "study".equals(kind) ? "study" : "bible", readerModuleId, verse, panel, null);
            // The in-memory tab state is set as well, so `displayWorkspaceTab` shows the new state
            // right away.
            workspaceStore.updateTab(current.id, kind, current.label, state); current.state = state; workspaceStore.selectTab(current.id);
        }
        displayWorkspaceTab(current);
    }

    /**
     * Focus mode hides every nav view and stops their animations. Tablets never collapse and only
     * hide the bottom host.
     */
    private void setBottomNavCollapsed(boolean collapsed, boolean animate) {
        if (focusMode) {
            for (View view : new View[]{bottomNavHost, bottomNav, collapsedNavButton, tabletNavigation}) if (view != null) { view.animate().cancel(); view.setVisibility(View.GONE); }
            return;
        }
        if (tabletLayout) {
            bottomNavCollapsed = false;
            if (bottomNavHost != null) bottomNavHost.setVisibility(View.GONE);
            return;
        }
        // Without both views there is nothing to animate, and the collapsed flag is left as it
        // was.
        if (bottomNav == null || collapsedNavButton == null) return;
        bottomNavCollapsed = collapsed;
        // Running animations are cancelled and offsets reset, so a new change starts from rest
        // even mid-animation.
        bottomNav.animate().cancel();
        collapsedNavButton.animate().cancel();
        bottomNav.setTranslationX(0f);
        collapsedNavButton.setTranslationY(0f);
        if (collapsed) {
            // During the collapse the button stays in the nav host while the bar fades and slides
            // 34dp right over 250ms.
            moveCollapsedButtonToNavHost();
            bottomNav.setVisibility(View.VISIBLE);
            if (animate) {
                collapsedNavButton.setVisibility(View.VISIBLE);
                collapsedNavButton.setAlpha(0f); collapsedNavButton.setScaleX(.55f); collapsedNavButton.setScaleY(.55f);
                collapsedNavButton.setRotation(-150f); collapsedNavButton.setTranslationX(-BibleUi.dp(this, 26f));
                bottomNav.animate().alpha(0f).translationX(BibleUi.dp(this, 34f)).setDuration(250)
                        .setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
                            // The flag is checked again because an expand may have run during the
                            // 250ms slide; in that case the button is not moved into the content.
                            if (bottomNavCollapsed) {
                                bottomNav.setVisibility(View.GONE);
                                bottomNavHost.setVisibility(View.GONE);
                                // The button is then moved into the content frame and pops in over
                                // 390ms with a slight overshoot. It grows from scale 0.55 and
                                // turns from -150 degrees back to 0.
                                moveCollapsedButtonToContent();
                                collapsedNavButton.setVisibility(focusMode ? View.GONE : View.VISIBLE);
                                collapsedNavButton.setAlpha(focusMode ? 0f : 1f);
                                collapsedNavButton.setScaleX(focusMode ? .65f : .55f);
                                collapsedNavButton.setScaleY(focusMode ? .65f : .55f);
                                collapsedNavButton.setRotation(-150f);
                                collapsedNavButton.setTranslationX(-BibleUi.dp(this, 26f));
                                if (!focusMode) collapsedNavButton.animate().alpha(1f).scaleX(1f).scaleY(1f)
                                .rotation(0f).translationX(0f).setDuration(390)
                                .setInterpolator(new OvershootInterpolator(1.05f)).start();
                            }
                            // The bar's offset is reset whether or not the collapse still holds,
                            // so a later expand starts from 0.
                            bottomNav.setTranslationX(0f);
                        }).start();
            } else {
                // Without animation the bar and host are hidden at once and the button is shown at
                // full size.
                bottomNav.setVisibility(View.GONE);
                bottomNavHost.setVisibility(View.GONE);
                moveCollapsedButtonToContent();
                collapsedNavButton.setAlpha(1f); collapsedNavButton.setScaleX(1f); collapsedNavButton.setScaleY(1f);
                collapsedNavButton.setRotation(0f); collapsedNavButton.setTranslationX(0f);
                collapsedNavButton.setVisibility(focusMode ? View.GONE : View.VISIBLE);
            }
            return;
        }
        bottomNav.setVisibility(View.VISIBLE);
        // The host is shown only if the button had been moved into the content and the route is a
        // main tab.
        if (collapsedNavButton.getParent() == content && isMainTab(route)) bottomNavHost.setVisibility(View.VISIBLE);
        moveCollapsedButtonToNavHost();
        // When animated, the button stays visible long enough to play its exit.
        collapsedNavButton.setVisibility(animate ? View.VISIBLE : View.GONE);
        bottomNav.setAlpha(animate ? 0f : 1f);
        bottomNav.setTranslationX(animate ? BibleUi.dp(this, 30f) : 0f);
        if (animate) {
            // The bar slides 30dp back in while the button spins 150 degrees, shrinks and fades
            // over 210ms.
            bottomNav.animate().alpha(1f).translationX(0f).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator(1.45f)).start();
            collapsedNavButton.setAlpha(1f); collapsedNavButton.setScaleX(1f); collapsedNavButton.setScaleY(1f);
            collapsedNavButton.setRotation(0f); collapsedNavButton.setTranslationX(0f);
            collapsedNavButton.animate().alpha(0f).scaleX(.55f).scaleY(.55f).rotation(150f)
                    .translationX(BibleUi.dp(this, 26f)).setDuration(210).withEndAction(() -> {
                        // The button is hidden only if the bar is still expanded when its exit
                        // ends; its rotation and offset are always reset.
                        if (!bottomNavCollapsed) collapsedNavButton.setVisibility(View.GONE);
                        collapsedNavButton.setRotation(0f); collapsedNavButton.setTranslationX(0f);
                    }).start();
        } else {
            bottomNav.setAlpha(1f); bottomNav.setTranslationX(0f);
            collapsedNavButton.setAlpha(0f); collapsedNavButton.setVisibility(View.GONE);
        }
    }

}
