/*
 * Builds the activity's whole screen and routes taps on its navigation tabs. The shell has one of
 * two layouts: on phones, a content frame sits above a floating bottom bar; on wide screens, a
 * side rail sits beside the content. Every tab tap goes through selectTab. selectTab resets
 * notebook, theme and study state as needed, then hands off to showRoute or to the standalone
 * Bible reader. The fields route, selectedTab and the study-related fields are shared between tab
 * selection and leaveStudy. leaveStudy uses them to decide where to return and which reader
 * position to restore.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.i18n.AppText;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BibleActivity extends AppCompatActivity {
    private LinearLayout shell;
    private FrameLayout content;
    private LinearLayout bottomNav;
    private FrameLayout bottomNavHost;
    private FrameLayout collapsedNavButton;
    private LinearLayout tabletNavigation;
    private LinearLayout tabletNavigationItemsHost;
    /**
     * Holds rail items keyed by tab key, and is filled only in the tablet layout. refreshTabColors
     * reads it because rail items live in the scroll host, not in bottomNav.
     */
    private final Map<String, View> tabletNavigationItems = new HashMap<>();
    /**
     * selectedTab decides which navigation item looks selected, while route is the screen
     * currently checked by the long press handlers and by leaveStudy. Both start at "home".
     */
    private String selectedTab = "home";
    private String route = "home";
    private boolean focusMode;
    private boolean tabletLayout;
    private String activePanel;
    /**
     * Records the route that was active when study was entered from somewhere else; leaveStudy
     * reads it once and then clears it.
     */
    private String studyReturnRoute;
    private VerseRange studyRange;
    private String studyModuleId;
    private List<VerseRange> studyNoteRanges;
    private String studyNoteSourceLinks;
    private String studyNoteId;
    private String studyWordQuery;
    private Bundle themeReaderReturn;
    private Bundle pendingCarnetPageState;
    private String pendingCarnetSection;
    private String pendingCarnetThemeId;
    private boolean directReaderSession;
    private ReaderStudyReturnPosition studyReaderReturnPosition;
    private ReaderStudyReturnPosition pendingStudyReaderReturnPosition;
    /**
     * Set when a long press on the Bible tab happens while another route is active, just before
     * selectTab("bible") is called.
     */
    private boolean focusRequestedAfterBibleRoute;

    /**
     * tabletLayout must be computed before any addTab call, because addTab checks it to decide
     * whether to also build rail items. For example, screenWidthDp 600 gives the rail layout and
     * 599 gives the bottom bar. The bottom bar is built in both layouts and is only hidden on
     * tablets.
     */
    private void buildShell() {
        // Wide screens get a side navigation rail instead of the floating bottom bar.
        tabletLayout = getResources().getConfiguration().screenWidthDp >= 600;
        shell = BibleUi.column(this);
        shell.setBackground(BibleUi.pageBackground(this));
        if (tabletLayout) {
            shell.setOrientation(LinearLayout.HORIZONTAL);
            shell.setBaselineAligned(false);
            tabletNavigation = BibleUi.column(this);
            tabletNavigation.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            tabletNavigation.setPadding(BibleUi.dp(this, 5.0F), BibleUi.dp(this, 15.0F), BibleUi.dp(this, 5.0F),
                    BibleUi.dp(this, 10.0F));
            GradientDrawable railBackground = new GradientDrawable();
            railBackground.setColor(BibleUi.themedSurface(this, -131585));
            railBackground.setStroke(BibleUi.dp(this, 1.0F), BibleUi.themedSurface(this, -1512460));
            tabletNavigation.setBackground(railBackground);
            tabletNavigation.setElevation(BibleUi.dp(this, 1.0F));

            FrameLayout logo = new FrameLayout(this);
            logo.setBackground(BibleUi.rounded(this, -1778177, 16.0F));
            logo.addView(new BibleIconView(this, "book", BibleUi.accent(this)),
                    new FrameLayout.LayoutParams(BibleUi.dp(this, 25.0F), BibleUi.dp(this, 25.0F), Gravity.CENTER));
            tabletNavigation.addView(logo,
                    new LinearLayout.LayoutParams(BibleUi.dp(this, 44.0F), BibleUi.dp(this, 44.0F)));

            TextView title = BibleUi.text(this, "Bible", 13.0F, -15658735);
            title.setTypeface(BibleUi.sans(this, 600));
            title.setGravity(Gravity.CENTER);
            tabletNavigation.addView(title,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(this, 30.0F)));

            View spacer = new View(this);
            tabletNavigation.addView(spacer, new LinearLayout.LayoutParams(1, BibleUi.dp(this, 12.0F)));

            // The rail items scroll so that every tab stays reachable on short screens. A weight
            // of 1 with a height of 0 makes the scroll view take all the height left below the
            // logo, title and spacer.
            ScrollView itemsScroll = new ScrollView(this);
            itemsScroll.setFillViewport(true);
            itemsScroll.setVerticalScrollBarEnabled(false);
            itemsScroll.setClipToPadding(false);
            tabletNavigationItemsHost = BibleUi.column(this);
            tabletNavigationItemsHost.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            itemsScroll.addView(tabletNavigationItemsHost);
            tabletNavigation.addView(itemsScroll,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        }
        // Pads the whole shell by the system bars and the display cutout. The bottom padding uses
        // whichever is larger, the bar inset or the keyboard inset: a 48px navigation bar with a
        // 900px keyboard gives 900px of bottom padding, so content stays above the keyboard. The
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(shell, (insetsView, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            insetsView.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return windowInsets;
        });
        content = new FrameLayout(this);
        bottomNav = BibleUi.row(this);
        bottomNav.setPadding(BibleUi.dp(this, 8.0F), BibleUi.dp(this, 4.0F), BibleUi.dp(this, 8.0F),
                BibleUi.dp(this, 4.0F));
        boolean dark = BibleUi.dark(this);
        int startColor = dark ? -14079436 : -134217729;
        int endColor = dark ? -14539987 : -184812289;
        int strokeColor = dark ? -12960952 : -460290;
        GradientDrawable navBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor});
        navBackground.setCornerRadius(BibleUi.dp(this, 26.0F));
        navBackground.setStroke(BibleUi.dp(this, 1.0F), strokeColor);
        bottomNav.setBackground(navBackground);
        bottomNav.setElevation(BibleUi.dp(this, 4.0F));
        // The order of these calls sets the tab order, left to right in the bar and top to bottom
        // in the rail. They need bottomNav and, on tablets, tabletNavigationItemsHost to already
        // exist.
        addTab("home", AppText.get(com.ixvitor.bible.R.string.ui_accueil_a8ff8fd));
        addTab("bible", "Bible");
        addTab("study", AppText.get(com.ixvitor.bible.R.string.ui_etude_1e08311));
        addTab("notes", AppText.get(com.ixvitor.bible.R.string.ui_carnet_5e843af));

        // Turning off clipping on the host lets children draw outside its bounds, such as the
        // bar's elevation shadow.
        bottomNavHost = new FrameLayout(this);
        bottomNavHost.setClipChildren(false);
        bottomNavHost.setClipToPadding(false);
        // The 70dp bar plus its 6dp bottom margin sits inside the 82dp host set further down,
        // leaving about 6dp above it.
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BibleUi.dp(this, 70.0F), Gravity.BOTTOM);
        navParams.leftMargin = BibleUi.dp(this, 12.0F);
        navParams.rightMargin = BibleUi.dp(this, 12.0F);
        navParams.bottomMargin = BibleUi.dp(this, 6.0F);
        bottomNavHost.addView(bottomNav, navParams);

        // Starts hidden; tapping it calls setBottomNavCollapsed(false, true).
        collapsedNavButton = BibleUi.iconButton(this, "menu",
                AppText.get(com.ixvitor.bible.R.string.ui_afficher_le_menu_principal_9e10bbb),
                () -> setBottomNavCollapsed(false, true));
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(BibleUi.dp(this, 48.0F),
                BibleUi.dp(this, 48.0F), Gravity.BOTTOM | Gravity.END);
        buttonParams.rightMargin = BibleUi.dp(this, 14.0F);
        buttonParams.bottomMargin = BibleUi.dp(this, 12.0F);
        bottomNavHost.addView(collapsedNavButton, buttonParams);
        collapsedNavButton.setVisibility(View.GONE);

        if (tabletLayout) {
            shell.addView(tabletNavigation,
                    new LinearLayout.LayoutParams(BibleUi.dp(this, 78.0F), ViewGroup.LayoutParams.MATCH_PARENT));
            shell.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
            // On tablets the bottom bar still exists and still receives tabs; only its host is
            // hidden, so refreshTabColors keeps updating it as well.
            bottomNavHost.setVisibility(View.GONE);
        } else {
            shell.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
            LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, BibleUi.dp(this, 82.0F));
            shell.addView(bottomNavHost, hostParams);
        }
        setContentView(shell);
        // Asks for a fresh insets pass so the listener runs for the newly attached shell.
        ViewCompat.requestApplyInsets(shell);
    }

    /**
     * Builds one bottom bar item and, on tablets, a second, separate rail item for the same tab;
     * both call selectTab with the same key. The bottom item gets its Bible long press set up
     * inline, while the rail item gets it through configureBibleNavigationItem.
     */
    private void addTab(String tabKey, String label) {
        View item = BibleUi.navigationItem(this, tabKey, label, tabKey.equals(selectedTab), () -> selectTab(tabKey));
        if ("bible".equals(tabKey)) {
            item.setContentDescription(AppText.get(
                    com.ixvitor.bible.R.string.ui_bible_maintenez_pour_activer_le_mode_focus_797f6a3));
            // Long press on the Bible tab enters focus mode, switching to the reader first if needed.
            item.setOnLongClickListener(pressed -> {
                if ("bible".equals(route)) {
                    enterFocusMode();
                } else {
                    // The flag is set before selectTab so that it is already in place while the
                    // Bible route opens.
                    focusRequestedAfterBibleRoute = true;
                    selectTab("bible");
                }
                return true;
            });
        }
        bottomNav.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        if (tabletLayout && tabletNavigation != null) {
            View railItem = BibleUi.navigationItem(this, tabKey, label, tabKey.equals(selectedTab),
                    () -> selectTab(tabKey));
            configureBibleNavigationItem(tabKey, railItem);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    BibleUi.dp(this, 68.0F));
            params.leftMargin = BibleUi.dp(this, 1.0F);
            params.rightMargin = BibleUi.dp(this, 1.0F);
            params.bottomMargin = BibleUi.dp(this, 5.0F);
            tabletNavigationItemsHost.addView(railItem, params);
            // Registers the rail item so that refreshTabColors can update its selected state.
            tabletNavigationItems.put(tabKey, railItem);
        }
    }

    /**
     * Gives the rail's Bible item the same content description and long press behavior as the
     * bottom bar's Bible item; any other tab key returns without changes.
     */
    private void configureBibleNavigationItem(String tabKey, View item) {
        if (!"bible".equals(tabKey)) {
            return;
        }
        item.setContentDescription(AppText.get(
                com.ixvitor.bible.R.string.ui_bible_maintenez_pour_activer_le_mode_focus_797f6a3));
        item.setOnLongClickListener(pressed -> {
            if ("bible".equals(route)) {
                enterFocusMode();
            } else {
                focusRequestedAfterBibleRoute = true;
                selectTab("bible");
            }
            return true;
        });
    }

    /**
     * Bottom bar items are matched by their view tag, which is cast to String and compared with
     * selectedTab; an item with a null tag is never shown as selected. Rail items are matched by
     * their map key instead.
     */
    private void refreshTabColors() {
        for (int index = 0; index < bottomNav.getChildCount(); index++) {
            View child = bottomNav.getChildAt(index);
            String tag = (String) child.getTag();
            BibleUi.setNavigationSelected(this, child, tag != null && tag.equals(selectedTab));
        }
        for (Map.Entry<String, View> entry : tabletNavigationItems.entrySet()) {
            BibleUi.setNavigationSelected(this, entry.getValue(), entry.getKey().equals(selectedTab));
        }
    }

    /**
     * Opening notes with no pending section and no pending page state defaults to the HOME section
     * and clears the theme id. Any tab other than notes drops themeReaderReturn, so it survives
     * only a move to notes. A direct reader session is released for home and notes but not for
     * study. The Bible tab bypasses showRoute entirely.
     */
    private void selectTab(String tabKey) {
        if ("notes".equals(tabKey) && pendingCarnetSection == null && pendingCarnetPageState == null) {
            pendingCarnetSection = "HOME";
            pendingCarnetThemeId = null;
            themeReaderReturn = null;
        }
        if (!"notes".equals(tabKey)) {
            themeReaderReturn = null;
        }
        if (directReaderSession && ("home".equals(tabKey) || "notes".equals(tabKey))) {
            releaseDirectReaderContext();
        }
        if ("bible".equals(tabKey)) {
            openStandaloneBible();
            return;
        }
        // Re-selecting study while already on study keeps the current range, module, notes and
        // panel.
        if ("study".equals(tabKey) && !"study".equals(route)) {
            // Entering study from another route starts a fresh study context.
            studyReturnRoute = route;
            studyRange = null;
            studyModuleId = null;
            studyNoteRanges = null;
            studyNoteSourceLinks = null;
            studyNoteId = null;
            studyWordQuery = null;
            activePanel = "overview";
        }
        showRoute(tabKey, false);
    }

    /**
     * Works out where to leave study for. Focus mode forces a return to the Bible. Because &&
     * binds tighter than ||, the route falls back to "home" either when it is none of a main tab,
     * "search" or "bible_search", or when it is "study". For example, "study" becomes "home",
     * while "search" is kept.
     */
    public void leaveStudy() {
        String returnRoute = studyReturnRoute;
        studyReturnRoute = null;
        studyWordQuery = null;
        if (focusMode) {
            returnRoute = "bible";
        }
        if (!isMainTab(returnRoute) && !"search".equals(returnRoute)
                && !"bible_search".equals(returnRoute) || "study".equals(returnRoute)) {
            returnRoute = "home";
        }
        // The saved reader position is passed on only when returning to the Bible and is cleared
        // in every case, so it is restored at most once.
        pendingStudyReaderReturnPosition = "bible".equals(returnRoute) ? studyReaderReturnPosition : null;
        studyReaderReturnPosition = null;
        // A direct reader session goes straight back to the bible route; otherwise
        // selectBibleSurface chooses the Bible surface to show.
        if ("bible".equals(returnRoute) && directReaderSession) {
            showRoute("bible", false);
            return;
        }
        if ("bible".equals(returnRoute)) {
            selectBibleSurface();
            return;
        }
        // Routes that are not main tabs, such as "search", are shown with the second flag set to
        // true, while main tabs get false as in selectTab.
        showRoute(returnRoute, !isMainTab(returnRoute));
    }
}
