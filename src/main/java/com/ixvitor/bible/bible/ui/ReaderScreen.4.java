/*
 * Builds the reader's top header and loads the first chapter to show. The header is a toolbar
 * holding the workspace counter, a scrollable action area (passage selector, translation chip,
 * Strong button, pinned shortcut buttons) and an overflow button. Tablet and phone layouts, and
 * the direct-reader mode, place the workspace tabs and the Strong button differently. Initial
 * loading runs in the background: it picks an active Bible module and validates or replaces the
 * reading position. It then gathers everything the chapter needs into a LoadResult. A result is
 * shown only while the activity generation, and for the initial load the navigation request, are
 * still current.
 */
package com.ixvitor.bible.bible.ui;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.SqliteColumns;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.BookmarkCategory;
import com.ixvitor.bible.bible.model.ChapterHeading;
import com.ixvitor.bible.bible.model.ModuleDescriptor;
import com.ixvitor.bible.bible.model.ModuleType;
import com.ixvitor.bible.bible.model.Verse;
import com.ixvitor.bible.bible.model.VerseAnnotation;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    /**
     * Snapshot of the activity generation this screen belongs to; every background load checks
     * activity.isCurrent(generation), so work started for an older generation is dropped.
     */
    private long generation;

    private Book book;
    private String moduleId;
    private VerseRef position;
    private boolean parallelEnabled;

    private LinearLayout readerToolbar;
    private LinearLayout tabletReaderActions;
    private WorkspaceTabStrip phoneWorkspaceTabsScroller;
    private WorkspaceTabStrip tabletWorkspaceTabs;
    private LinearLayout chapterSelector;
    private TextView chapterSelectorLabel;
    private LinearLayout translationSelector;
    private StrongDisplayButton strongDisplayButton;
    private LinearLayout readerShortcutActionRow;
    private LinearLayout readerShortcutButtons;
    /**
     * Starts empty and is re-read from ReaderToolbarShortcuts each time the header or the shortcut
     * row is rebuilt, so it always matches the row last built.
     */
    private List<ReaderToolbarShortcuts.Shortcut> pinnedReaderShortcuts = Collections.emptyList();

    private boolean tabletLayout;

    /**
     * Counter bumped by each initial load; a load compares its captured value against this, so
     * only the newest request runs its work. Volatile because that check can run on another
     * thread.
     */
    private volatile int navigationRequest;

    /**
     * Rebuilds the whole header and reassigns the toolbar fields, so callers must attach the
     * returned frame in place of any earlier header. -1 and -2 in the layout params are
     * MATCH_PARENT and WRAP_CONTENT.
     */
    private FrameLayout buildReaderHeader() {
        pinnedReaderShortcuts = ReaderToolbarShortcuts.selected(activity);
        FrameLayout frame = new FrameLayout(activity);
        LinearLayout toolbarWrap = BibleUi.column(activity);
        frame.addView(toolbarWrap, new FrameLayout.LayoutParams(-1, -2));

        readerToolbar = BibleUi.row(activity);
        readerToolbar.setGravity(Gravity.CENTER_VERTICAL);
        readerToolbar.setPadding(BibleUi.dp(activity, 3), 0, BibleUi.dp(activity, 3), 0);
        toolbarWrap.addView(readerToolbar, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 56)));

        LinearLayout actionArea = BibleUi.row(activity);
        // On tablets the actions are pushed to the right edge; on phones they start at the left.
        actionArea.setGravity(Gravity.CENTER_VERTICAL | (tabletLayout ? Gravity.END : Gravity.NO_GRAVITY));
        HorizontalScrollView actionScroll = new HorizontalScrollView(activity);
        actionScroll.setHorizontalScrollBarEnabled(false);
        actionScroll.addView(actionArea, new FrameLayout.LayoutParams(-2, -1));
        actionScroll.setTag("reader-actions-scroll");
        // Filling the viewport only on tablets stretches the action row to the scroll width, which
        // is what lets the END gravity above take effect when the actions are narrower than the
        // space.
        actionScroll.setFillViewport(tabletLayout);
        if (tabletLayout) tabletReaderActions = actionArea;

        View workspaceCounter = activity.workspaceCounterButton();
        LinearLayout.LayoutParams counterParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 40), BibleUi.dp(activity, 40));
        counterParams.rightMargin = BibleUi.dp(activity, 5);
        readerToolbar.addView(workspaceCounter, counterParams);
        // Tablets outside direct-reader mode put the tab strip inline in the toolbar, taking 0.4
        // of the leftover width; the action scroll below takes the other 0.6.
        if (tabletLayout && !activity.isDirectReader()) {
            tabletWorkspaceTabs = new WorkspaceTabStrip(activity);
            LinearLayout.LayoutParams tabletTabsParams = new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 46), 0.4f);
            tabletTabsParams.rightMargin = BibleUi.dp(activity, 3);
            readerToolbar.addView(tabletWorkspaceTabs, tabletTabsParams);
        }
        // In direct-reader mode there is no tab strip, so tablets get a new-tab button instead.
        if (tabletLayout && activity.isDirectReader()) {
            LinearLayout.LayoutParams newWorkspaceParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44));
            newWorkspaceParams.leftMargin = BibleUi.dp(activity, 3);
            readerToolbar.addView(activity.newWorkspaceTabButton(), newWorkspaceParams);
        }

        chapterSelector = BibleUi.row(activity);
        chapterSelector.setGravity(Gravity.CENTER);
        chapterSelector.setPadding(BibleUi.dp(activity, 6), 0, BibleUi.dp(activity, 4), 0);
        chapterSelectorLabel = BibleUi.text(activity, AppText.get(R.string.ui_choisir_un_passage_c3f4c92), 14, 0xff111111);
        chapterSelectorLabel.setTypeface(BibleUi.sans(activity, 500));
        chapterSelectorLabel.setSingleLine(true);
        chapterSelectorLabel.setEllipsize(TextUtils.TruncateAt.END);
        chapterSelector.addView(chapterSelectorLabel);
        BibleIconView chevronIcon = new BibleIconView(activity, "chevron", BibleUi.textColor(activity, 0xff111111));
        chevronIcon.setRotation(90f);
        LinearLayout.LayoutParams chevronIconParams = new LinearLayout.LayoutParams(BibleUi.dp(activity, 14), BibleUi.dp(activity, 14));
        chevronIconParams.leftMargin = BibleUi.dp(activity, 4);
        chapterSelector.addView(chevronIcon, chevronIconParams);
        chapterSelector.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 24));
        chapterSelector.setMinimumHeight(BibleUi.dp(activity, 48));
        chapterSelector.setElevation(BibleUi.dp(activity, 0.8f));
        chapterSelector.setOnClickListener(v -> choosePassage());
        BibleUi.pressAnimation(chapterSelector);

        actionScroll.setHorizontalFadingEdgeEnabled(true);
        actionScroll.setFadingEdgeLength(BibleUi.dp(activity, 12));
        // The scroll gets all remaining width (weight 1) unless the tablet tab strip shares the
        // row, in which case it gets 0.6 against the strip's 0.4.
        readerToolbar.addView(actionScroll, new LinearLayout.LayoutParams(0, BibleUi.dp(activity, 48),
                tabletLayout && !activity.isDirectReader() ? 0.6f : 1f));
        // Long passage names are cut with an ellipsis at 110dp on tablets and 130dp on phones,
        // leaving room for the other actions.
        chapterSelectorLabel.setMaxWidth(BibleUi.dp(activity, tabletLayout ? 110 : 130));

        actionArea.addView(chapterSelector, new LinearLayout.LayoutParams(-2, -2));

        translationSelector = translationChip("Bible", true);
        LinearLayout.LayoutParams tr = new LinearLayout.LayoutParams(-2, -2);
        tr.leftMargin = BibleUi.dp(activity, 4);
        actionArea.addView(translationSelector, tr);

        strongDisplayButton = new StrongDisplayButton(activity);
        strongDisplayButton.setText("S");
        strongDisplayButton.setTypeface(BibleUi.sans(activity, 600));
        strongDisplayButton.setGravity(Gravity.CENTER);
        strongDisplayButton.setMinimumWidth(BibleUi.dp(activity, 34));
        // The background reflects whether Strong display was enabled when the header was built.
        strongDisplayButton.setBackground(BibleUi.rounded(activity, services.appearance().isStrongDisplayEnabled() ? 0xffe4ddff : 0xfffdfdff, 20));
        strongDisplayButton.setOnClickListener(v -> toggleStrongDisplay());
        strongDisplayButton.setTag("reader-strong-button");
        // The button starts hidden; it stays hidden unless a later update shows it.
        strongDisplayButton.setVisibility(View.GONE);
        BibleUi.pressAnimation(strongDisplayButton);
        (tabletLayout ? actionArea : readerToolbar).addView(strongDisplayButton, new LinearLayout.LayoutParams(BibleUi.dp(activity, 48), BibleUi.dp(activity, 48)));
        // Appends the pinned shortcuts after everything already in the action area.
        addReaderToolbarShortcuts(actionArea);

        View moreBtn = BibleUi.iconButton(activity, "more", AppText.get(R.string.ui_options_de_lecture_729bd06), this::showReadingMenu);
        LinearLayout.LayoutParams more = new LinearLayout.LayoutParams(BibleUi.dp(activity, 40), BibleUi.dp(activity, 40));
        more.leftMargin = BibleUi.dp(activity, 3);
        readerToolbar.addView(moreBtn, more);

        // Phones outside direct-reader mode get a full-width tab row under the toolbar instead of
        // inline tabs.
        if (!tabletLayout && !activity.isDirectReader()) {
            phoneWorkspaceTabsScroller = new WorkspaceTabStrip(activity);
            phoneWorkspaceTabsScroller.setPadding(BibleUi.dp(activity, 2), 0, BibleUi.dp(activity, 2), 0);
            LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 48));
            tabsParams.topMargin = BibleUi.dp(activity, 1);
            toolbarWrap.addView(phoneWorkspaceTabsScroller, tabsParams);
        }
        // Sets the tab strips' initial visibility from the current tab count.
        refreshWorkspaceTabs();
        return frame;
    }

    /**
     * Inserts the shortcut row at the end of the action area.
     */
    private void addReaderToolbarShortcuts(LinearLayout actionArea) {
        addReaderToolbarShortcuts(actionArea, actionArea.getChildCount());
    }

    /**
     * Builds a new shortcut container every call and remembers it and its parent, so
     * refreshReaderToolbarShortcuts can later remove and rebuild it at the same spot.
     */
    private void addReaderToolbarShortcuts(LinearLayout actionArea, int index) {
        readerShortcutActionRow = actionArea;
        readerShortcutButtons = BibleUi.row(activity);
        readerShortcutButtons.setGravity(Gravity.CENTER_VERTICAL);
        for (ReaderToolbarShortcuts.Shortcut shortcut : pinnedReaderShortcuts) {
            View button;
            // The Strong shortcut reuses the existing Strong button rather than creating a second
            // one.
            if ("strong".equals(shortcut.id)) {
                button = strongDisplayButton;
            } else {
                button = createReaderShortcutButton(shortcut);
                // Only the parallel shortcut has a long-press action, which opens the parallel
                // sync options with haptic feedback.
                if ("parallel".equals(shortcut.id)) {
                    button.setOnLongClickListener(v -> {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        showParallelSyncOptions();
                        return true;
                    });
                }
            }
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(activity, "parallel".equals(shortcut.id) ? 42 : 34), BibleUi.dp(activity, 38));
            buttonParams.leftMargin = BibleUi.dp(activity, 2);
            readerShortcutButtons.addView(button, buttonParams);
        }
        // An empty selection still adds the container but hides it, so a later refresh finds a
        // slot to rebuild at.
        readerShortcutButtons.setVisibility(pinnedReaderShortcuts.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-2, -2);
        wrapParams.gravity = Gravity.CENTER_VERTICAL;
        // The index is clamped to 0..child count; for example index 5 in a row of 3 children
        // inserts at position 3, the end.
        actionArea.addView(readerShortcutButtons, Math.max(0, Math.min(index, actionArea.getChildCount())), wrapParams);
    }

    /**
     * The pinned list is updated even before the header exists; the early return only skips
     * rebuilding views that are not there yet.
     */
    private void refreshReaderToolbarShortcuts() {
        pinnedReaderShortcuts = ReaderToolbarShortcuts.selected(activity);
        if (readerShortcutActionRow == null || readerShortcutButtons == null) return;
        // indexOfChild gives -1 if the row was already detached; the max(0, …) below then
        // reinserts it at the front.
        int index = readerShortcutActionRow.indexOfChild(readerShortcutButtons);
        // Children are cleared first so a reused view such as the Strong button has no parent when
        // the new row is built.
        readerShortcutButtons.removeAllViews();
        readerShortcutActionRow.removeView(readerShortcutButtons);
        addReaderToolbarShortcuts(readerShortcutActionRow, Math.max(0, index));
        // Re-syncs the Strong button after the row has been rebuilt.
        updateStrongButton();
    }

    /**
     * Builds one rounded, ripple-backed shortcut button whose click runs performReaderShortcut
     * with the shortcut id.
     */
    private FrameLayout createReaderShortcutButton(ReaderToolbarShortcuts.Shortcut shortcut) {
        FrameLayout button = new FrameLayout(activity);
        // Only the parallel shortcut has an active state, shown while parallel reading is on: a
        // solid accent fill and a white icon.
        boolean active = "parallel".equals(shortcut.id) && parallelEnabled;
        button.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity,
                BibleUi.themedSurface(activity, active ? 0xff7052ff : shortcut.color), 20), 0x227052ff));
        button.setElevation(BibleUi.dp(activity, 0.8f));
        // An icon named "S" is drawn as a bold letter rather than through BibleIconView.
        if ("S".equals(shortcut.icon)) {
            TextView label = BibleUi.text(activity, "S", 15, BibleUi.accentStrong(activity));
            label.setTypeface(BibleUi.sans(activity, 700));
            label.setGravity(Gravity.CENTER);
            button.addView(label, new FrameLayout.LayoutParams(-1, -1));
        } else {
            button.addView(new BibleIconView(activity, shortcut.icon,
                    active ? 0xffffffff : BibleUi.textColor(activity, BibleUi.accentStrong(activity))),
                    new FrameLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), Gravity.CENTER));
        }
        // While active, an extra suffix is added to the title so accessibility services report the
        // state.
        button.setContentDescription(shortcut.title + (active ? AppText.get(R.string.ui_active_bcee79f) : ""));
        button.setFocusable(true);
        button.setOnClickListener(v -> performReaderShortcut(shortcut.id));
        BibleUi.pressAnimation(button);
        return button;
    }

    private boolean isReaderShortcutPinned(String id) {
        return ReaderToolbarShortcuts.isSelected(pinnedReaderShortcuts, id);
    }

    /**
     * Routes a shortcut id to its action; ids not listed fall through to runSelectionShortcut.
     */
    private void performReaderShortcut(String id) {
        switch (id) {
            case "search": activity.openBibleSearchTab(); return;
            case "appearance": openAppearance(); return;
            case "introduction": showIntroduction(); return;
            case "compare":
                // Compare and maps use the selected verses when there is a selection and fall back
                // to the current position or the whole module. Both actions with a selection go
                // through openContiguousSelection.
                if (selectedRange() != null)
                    openContiguousSelection(AppText.get(R.string.ui_comparer_les_traductions_d71aea9), () -> activity.showComparison(selectionModuleId(), selectedRange()));
                else activity.showComparison(position);
                return;
            case "strong": toggleStrongDisplay(); return;
            case "focus": activity.enterFocusMode(); return;
            case "maps":
                if (selectedRange() != null)
                    openContiguousSelection(AppText.get(R.string.ui_afficher_les_lieux_du_passage_fb51115), () -> activity.showStudyMaps(selectionModuleId(), selectedRange()));
                else activity.showStudyMaps(moduleId, null);
                return;
            case "parallel":
                // On tablets the first tap adds a parallel pane; once panes exist it opens the
                // pane layout options instead.
                if (tabletLayout) {
                    if (activity.tabletParallelPanes().isEmpty()) addTabletPane();
                    else showTabletPanelLayoutOptions();
                } else {
                    showParallelOptions();
                }
                return;
            case "new_tab":
                activity.showNewWorkspaceTabChooser();
                return;
            default:
                runSelectionShortcut(id);
        }
    }

    /**
     * The tablet strip shows whenever at least one tab exists; the phone strip only with two or
     * more. For example, with one tab the tablet still shows its strip but the phone hides its
     * row.
     */
    public void refreshWorkspaceTabs() {
        boolean multipleTabs = activity.workspaceTabs().size() > 1;
        if (tabletWorkspaceTabs != null) {
            tabletWorkspaceTabs.refresh();
            updateWorkspaceTabsVisibility(tabletWorkspaceTabs, !activity.workspaceTabs().isEmpty());
        }
        if (phoneWorkspaceTabsScroller != null) {
            phoneWorkspaceTabsScroller.refresh();
            updateWorkspaceTabsVisibility(phoneWorkspaceTabsScroller, multipleTabs);
        }
    }

    /**
     * Hiding is immediate, while showing fades and slides in.
     */
    private void updateWorkspaceTabsVisibility(View view, boolean visible) {
        if (!visible) {
            // A running fade-in is cancelled, and alpha and offset are reset, so the next show
            // starts from a known state.
            view.animate().cancel();
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        // An already visible view is left alone so repeated refreshes do not restart the
        // animation.
        if (view.getVisibility() == View.VISIBLE) return;
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        // The view starts 7dp above its place and fully transparent, then settles over 300ms.
        view.setTranslationY(-BibleUi.dp(activity, 7));
        view.animate().alpha(1f).translationY(0f)
                .setDuration(300L)
                .setInterpolator(new DecelerateInterpolator(1.5f))
                .start();
    }

    /**
     * Loads the first chapter to show. Chooses the module from the active Bible modules using the
     * current module, the last-read module and the default translation, then resolves a valid
     * position in it.
     */
    private void loadInitial() {
        // Captured so the current-check can tell whether a newer initial load has started since.
        int request = ++navigationRequest;
        String lastModule = services.appearance().getLastReadModule();
        // Stale requests are dropped once a newer navigation has started.
        services.executeIfCurrent(() -> activity.isCurrent(generation) && request == navigationRequest, () -> {
            List<ModuleDescriptor> modules = services.catalog().list();
            ArrayList<ModuleDescriptor> loadedModules = new ArrayList<>();
            for (ModuleDescriptor descriptor : modules) {
                if (descriptor.isActive() && descriptor.getType() == ModuleType.BIBLE) {
                    loadedModules.add(descriptor);
                }
            }
            ModuleDescriptor loadedModuleDescriptor = ReaderModuleChoice.choose(
                    loadedModules,
                    moduleId,
                    lastModule,
                    services.appearance().getDefaultTranslation()
            );
            // With no usable Bible module the result carries no module and the "empty" state.
            if (loadedModuleDescriptor == null) {
                return new LoadResult(loadedModules, null,
                        Collections.<Book>emptyList(),
                        Collections.<Integer>emptyList(),
                        Collections.<Verse>emptyList(),
                        Collections.<ChapterHeading>emptyList(),
                        null, "empty");
            }
            String loadedModuleId = loadedModuleDescriptor.getId();
            List<Book> books = services.modules().books(loadedModuleId);
            VerseRef ref = position;
            // A saved position is restored only when the chosen module is the last-read one;
            // otherwise the reader starts from the fallback below.
            if (ref == null && loadedModuleId.equals(lastModule)) {
                ref = services.positions().load(loadedModuleId);
            }
            if (ref != null) {
                int expectedNumbering = SqliteColumns.numbering(loadedModuleDescriptor);
                // A reference is dropped if its verse numbering differs from the module's or if
                // its book or chapter is missing in this module. For example, a position in a book
                // the module does not contain falls back to the start.
                if (ref.getNumbering() != expectedNumbering
                        || findBook(books, ref.getBookNumber()) == null
                        || !services.modules().chapters(loadedModuleId, ref.getBookNumber()).contains(ref.getChapter())) {
                    ref = null;
                }
            }
            // The fallback is verse 1 of the first chapter of the first present book. If there are
            // no present books or no chapters, ref stays null and loadAt reports "empty-module".
            if (ref == null) {
                Book firstBook = firstPresent(books);
                if (firstBook != null) {
                    List<Integer> chapters = services.modules().chapters(loadedModuleId, firstBook.getBookNumber());
                    if (!chapters.isEmpty()) {
                        ref = new VerseRef(SqliteColumns.numbering(loadedModuleDescriptor),
                                firstBook.getBookNumber(), chapters.get(0), 1);
                    }
                }
            }
            return loadAt(loadedModules, loadedModuleDescriptor, books, ref);
        }, result -> {
            // The UI callbacks re-check only the generation, since the result is delivered after
            // the background check already passed.
            if (!activity.isCurrent(generation)) return;
            display(result);
        }, throwable -> {
            if (!activity.isCurrent(generation)) return;
            showError(throwable);
        });
    }

    /**
     * General background loader; unlike loadInitial it checks only the generation, not the
     * navigation request.
     */
    private <T> void load(Callable<T> work, Consumer<T> success, Consumer<Throwable> failure) {
        services.executeIfCurrent(() -> activity.isCurrent(generation), work, success, failure);
    }

    /**
     * Collects everything needed to render one chapter into a LoadResult, or returns an empty
     * state when there is no target or its numbering does not fit the module. Runs in the
     * background and lets IOException reach the failure callback.
     */
    private LoadResult loadAt(List<ModuleDescriptor> modules, ModuleDescriptor active,
                              List<Book> books, VerseRef target) throws IOException {
        if (target == null) {
            return new LoadResult(modules,
                    active.getId(),
                    books,
                    Collections.<Integer>emptyList(),
                    Collections.<Verse>emptyList(),
                    Collections.<ChapterHeading>emptyList(),
                    active,
                    "empty-module");
        }
        // loadInitial only passes targets that match the module's numbering, so this state comes
        // from other callers.
        if (target.getNumbering() != SqliteColumns.numbering(active)) {
            return new LoadResult(modules,
                    active.getId(),
                    books,
                    Collections.<Integer>emptyList(),
                    Collections.<Verse>emptyList(),
                    Collections.<ChapterHeading>emptyList(),
                    active,
                    "numbering-mismatch");
        }
        // Chapter list, verses, headings, annotations, bookmark categories, bookmark sets,
        // imported style and word marks are all read here, so the UI step only has to display
        // them.
        List<Integer> chapters = services.modules().chapters(active.getId(), target.getBookNumber());
        List<Verse> verses = services.modules().chapter(active.getId(), target.getBookNumber(), target.getChapter());
        List<ChapterHeading> headings = services.readerHeadings(
                active.getId(), target.getBookNumber(), target.getChapter());
        List<VerseAnnotation> annotations = services.personal().annotationsForChapter(target, active.getId());
        List<BookmarkCategory> categories = services.personal().categories();
        List<JSONObject> bookmarks = services.myBibleProfile().items("BOOKMARK_SET");
        ImportedReaderStyle readerStyle = ImportedReaderStyle.load(services);
        List<JSONObject> wordMarks = services.myBibleProfile().wordMarksForChapter(
                target.getBookNumber(), target.getChapter());
        LoadResult result = new LoadResult(modules, active.getId(), books, chapters, verses, headings,
                active, target, annotations, wordMarks, readerStyle, categories, bookmarks, null);
        if (services.appearance().getStrongDisplayMode().showsOriginalLanguage()) {
            // Original-language Strong forms are prepared in the same background load, only when shown.
            result.originalForms = prepareOriginalStrongForms(result.markups, Collections.emptySet());
        }
        return result;
    }

    /**
     * Returns the first book marked present, or null for an empty list or when none are present.
     */
    private static Book firstPresent(List<Book> books) {
        for (Book b : books) {
            if (b.isPresent()) return b;
        }
        return null;
    }

    /**
     * Displays a result with no extra argument for the second display overload.
     */
    private void display(LoadResult result) {
        display(result, null);
    }

}
