/*
 * Builds and runs the window picker, a dialog that lists every stored workspace as a card together
 * with its tabs, filtered live by a search field. The workspace store supplies the data, and each
 * redraw goes through one refresh runnable that rebuilds the card list from scratch. Cards and
 * their action menu open, close, rename, restyle or extend workspaces through the store. Before
 * the visible workspace changes, the current reader state is saved first, and then the chosen tab
 * is displayed. Tablet layouts place the cards in an adaptive grid, and phones stack them in a
 * single column.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class BibleActivity extends AppCompatActivity {
    /**
     * Default verse position used when a new Bible tab has no source tab to copy from.
     */
    private VerseRef readerPosition;
    /**
     * Module id paired with readerPosition as the default for a fresh Bible tab.
     */
    private String readerModuleId;
    /**
     * While true, no card is drawn as selected, even if the store reports an active workspace.
     */
    private boolean directReaderSession;
    private WorkspaceStore workspaceStore;
    private WorkspacePresentationStore workspacePresentationStore;
    /**
     * Chooses between the grid layout and the stacked column layout when cards are rendered.
     */
    private boolean tabletLayout;
    /**
     * Split ratios attached to every ReaderState built by workspaceTabState, so new tab states
     * carry the current tablet split settings.
     */
    private HashMap<String, Float> tabletSplitRatios = new HashMap<>();

    private void showWorkspacePicker() {
        // Without a store there is nothing to list, and renderWorkspaceCards would dereference it,
        // so the picker is never shown in that case.
        if (workspaceStore == null) {
            return;
        }
        // The dialog is created before its content so the header buttons and cards can capture it
        // and dismiss it from their callbacks.
        AlertDialog dialog = new BibleDialog.Builder(this).create();
        LinearLayout root = BibleUi.column(this);
        root.setPadding(BibleUi.dp(this, 18), BibleUi.dp(this, 16),
                BibleUi.dp(this, 18), BibleUi.dp(this, 12));
        GradientDrawable background = BibleUi.rounded(this, 0xFFF3F6FC, 26);
        // The stroke colour follows the dark-mode check, while the fill colour passed to rounded
        // stays the same in both modes.
        background.setStroke(BibleUi.dp(this, 1), BibleUi.dark(this) ? 0xFF393A47 : 0xFFEDF0F8);
        root.setBackground(background);

        LinearLayout header = BibleUi.row(this);
        TextView heading = BibleUi.text(this, AppText.get(com.ixvitor.bible.R.string.ui_fenetres_bible_d0e9ea9), 21,
                0xFF111111);
        heading.setTypeface(BibleUi.sans(this, 600));
        header.addView(heading, new LinearLayout.LayoutParams(0, BibleUi.dp(this, 44), 1));
        header.addView(BibleUi.iconButton(this, "plus",
                AppText.get(com.ixvitor.bible.R.string.ui_creer_une_fenetre_15421a6), () -> {
            // The picker is dismissed before the new-workspace prompt opens, so the two dialogs
            // never overlap.
            dialog.dismiss();
            promptNewWorkspace();
        }), new LinearLayout.LayoutParams(BibleUi.dp(this, 42), BibleUi.dp(this, 42)) {{
            rightMargin = BibleUi.dp(BibleActivity.this, 6);
        }});
        header.addView(BibleUi.iconButton(this, "close", AppText.get(com.ixvitor.bible.R.string.ui_fermer_5ab4ec6),
                dialog::dismiss), new LinearLayout.LayoutParams(BibleUi.dp(this, 48), BibleUi.dp(this, 48)));
        root.addView(header);

        LinearLayout searchRow = BibleUi.row(this);
        searchRow.setPadding(BibleUi.dp(this, 12), 0, BibleUi.dp(this, 12), 0);
        searchRow.setBackground(BibleUi.rounded(this, 0xFFFDFDFF, 22));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1,
                BibleUi.dp(this, 46));
        searchParams.topMargin = BibleUi.dp(this, 10);
        searchParams.bottomMargin = BibleUi.dp(this, 10);
        root.addView(searchRow, searchParams);
        searchRow.addView(new BibleIconView(this, "search", BibleUi.textColor(this, 0xFF111111)),
                new LinearLayout.LayoutParams(BibleUi.dp(this, 20), BibleUi.dp(this, 20)));
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(BibleUi.textColor(this, 0xFF111111));
        search.setHintTextColor(BibleUi.textColor(this, 0xFF70758D));
        search.setHint(AppText.get(com.ixvitor.bible.R.string.ui_rechercher_une_fenetre_ou_un_onglet_6b6cc2e));
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(BibleUi.dp(this, 10), 0, 0, 0);
        search.setTypeface(BibleUi.sans(this, 400));
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -1, 1));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = BibleUi.column(this);
        list.setPadding(0, BibleUi.dp(this, 2), 0, BibleUi.dp(this, 4));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // A height of zero with weight 1 lets the scroll area take whatever height is left between
        // the header and search row above and the hint below.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView hint = BibleUi.text(this,
                AppText.get(com.ixvitor.bible.R.string.ui_touchez_une_fenetre_ou_un_onglet_pour_le_reprendre_316d016),
                11, 0xFF70758D);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, BibleUi.dp(this, 7), 0, 0);
        root.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        // An anonymous class is used instead of a lambda so that "this" inside run() is the
        // runnable itself. It is passed down to the cards, which call it again after closing a tab
        // or editing a workspace.
        final Runnable refresh = new Runnable() {
            @Override public void run() {
                renderWorkspaceCards(list, search.getText().toString(), dialog, this);
            }
        };
        // The first render uses the current search text, which is still empty at this point, so
        // every workspace is listed.
        refresh.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Every edit to the search text rebuilds the whole list with the new filter.
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                refresh.run();
            }
            @Override public void afterTextChanged(Editable value) {}
        });

        dialog.setView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Sizing is applied after show(), once the dialog window exists with its own layout, so
        // the values set below are not overridden.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int maxWidth = BibleUi.sheetWidth(this, 560, 1120);
            // Converts the screen height to dp and keeps a 72 dp margin. For example, an 800 dp
            // tall screen gives 728, which the min below caps at 680 dp before it is converted
            // back to pixels.
            int maxHeight = Math.round(getResources().getDisplayMetrics().heightPixels
                    / getResources().getDisplayMetrics().density) - 72;
            window.setLayout(maxWidth, BibleUi.dp(this, Math.min(maxHeight, 680)));
            // Resizing for the soft keyboard keeps the search field and list visible while typing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        BibleUi.enter(root);
    }

    /**
     * Rebuilds the card list for one filter value. It is called on the first render, on each
     * search edit, and through refresh after actions change the store.
     */
    private void renderWorkspaceCards(LinearLayout container, String filter,
                                      AlertDialog dialog, Runnable refresh) {
        // All old views are removed first, so repeated refreshes never pile up duplicate cards.
        container.removeAllViews();
        // A null filter counts as empty. Otherwise it is trimmed and lower-cased with Locale.ROOT,
        // so "  Psa " matches a name containing "psa".
        String query = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        // Iteration runs over a copy of the store's list.
        List<WorkspaceStore.Workspace> workspaces = new ArrayList<>(workspaceStore.workspaces());
        AdaptiveCardGrid grid = tabletLayout ? new AdaptiveCardGrid(this, 300, 3) : null;
        if (grid != null) {
            // The grid is added before any filtering, so it stays in the container even when no
            // card matches.
            container.addView(grid);
        }
        int visible = 0;
        for (WorkspaceStore.Workspace workspace : workspaces) {
            // An empty query matches every workspace. Otherwise the workspace name is checked
            // first, and its tab labels are checked only if the name fails.
            boolean matches = query.isEmpty()
                    || workspace.name.toLowerCase(Locale.ROOT).contains(query);
            if (!matches) {
                for (WorkspaceStore.Tab tab : workspace.tabs) {
                    if (tab.label.toLowerCase(Locale.ROOT).contains(query)) {
                        matches = true;
                        break;
                    }
                }
            }
            if (!matches) {
                continue;
            }
            visible++;
            if (grid == null) {
                container.addView(workspaceCard(workspace, dialog, refresh));
            } else {
                // On tablets each card is handed to the grid with the value 1 instead of being
                // appended to the column.
                grid.addCard(workspaceCard(workspace, dialog, refresh), 1);
            }
        }
        // When nothing is shown, one centred message is added. It uses one string when the query
        // is empty, meaning there are no workspaces at all, and another when the search found
        // nothing.
        if (visible == 0) {
            TextView empty = BibleUi.subtitle(this,
                    AppText.get(query.isEmpty() ? com.ixvitor.bible.R.string.ui_aucune_fenetre_nest_ouverte_7e2f3de
                            : com.ixvitor.bible.R.string.ui_aucune_fenetre_ne_correspond_a_cette_recherche_dd10954));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(BibleUi.dp(this, 18), BibleUi.dp(this, 24),
                    BibleUi.dp(this, 18), BibleUi.dp(this, 24));
            container.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Builds one workspace card. It has a header row (optional icon chip, name, tab count, options
     * button), the active tab's label, and a horizontally scrolling strip with one chip per tab.
     */
    private View workspaceCard(WorkspaceStore.Workspace workspace, AlertDialog dialog, Runnable refresh) {
        WorkspaceStore.Workspace active = workspaceStore.activeWorkspace();
        // A card is marked selected only outside a direct reader session and only when its id
        // equals the store's active workspace id.
        boolean selected = !directReaderSession && active != null
                && active.id.equals(workspace.id);
        WorkspacePresentationStore.Presentation presentation = workspacePresentationStore.get(workspace.id);
        // Color.parseColor throws IllegalArgumentException on a malformed hex string, so the
        // presentation store must always return a parseable colorHex.
        int customColor = Color.parseColor(presentation.colorHex);
        // A customised colour wins over the selected and unselected fills, but a selected card
        // still gets the accent stroke below whenever its background is a GradientDrawable.
        LinearLayout card = BibleUi.card(this,
                presentation.customized ? customColor
                        : (selected ? 0xFFE4DDFF : 0xFFFDFDFF));
        if (selected && card.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) card.getBackground()).setStroke(BibleUi.dp(this, 2),
                    BibleUi.accent(this));
        }
        card.setPadding(BibleUi.dp(this, 14), BibleUi.dp(this, 12),
                BibleUi.dp(this, 14), BibleUi.dp(this, 12));
        // The accessibility description joins the name, the tab count with a singular or plural
        // word (singular only when the count is exactly 1), and, for customised cards only, the
        // colour and icon labels looked up by index.
        card.setContentDescription(workspace.name + ", " + workspace.tabs.size()
                + AppText.get(workspace.tabs.size() == 1 ? com.ixvitor.bible.R.string.ui_onglet_ae78343
                        : com.ixvitor.bible.R.string.ui_onglets_b09dec4)
                + (presentation.customized
                ? AppText.get(com.ixvitor.bible.R.string.ui_couleur_d99bd15) + WorkspacePresentationStore.colorLabel(
                WorkspacePresentationStore.colorIndex(presentation.colorHex))
                + AppText.get(com.ixvitor.bible.R.string.ui_icone_5478a6d) + WorkspacePresentationStore.iconLabel(
                WorkspacePresentationStore.iconIndex(presentation.icon))
                : ""));

        LinearLayout headerRow = BibleUi.row(this);
        if (presentation.customized) {
            FrameLayout iconChip = new FrameLayout(this);
            iconChip.setBackground(BibleUi.rounded(this,
                    BibleUi.surface(this), 13));
            iconChip.addView(new BibleIconView(this, presentation.icon, BibleUi.accent(this)),
                    new FrameLayout.LayoutParams(BibleUi.dp(this, 21), BibleUi.dp(this, 21), Gravity.CENTER));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    BibleUi.dp(this, 38), BibleUi.dp(this, 38));
            iconParams.rightMargin = BibleUi.dp(this, 9);
            headerRow.addView(iconChip, iconParams);
        }
        TextView name = BibleUi.text(this, workspace.name, 15, 0xFF111111);
        name.setTypeface(BibleUi.sans(this, 600));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        headerRow.addView(name, new LinearLayout.LayoutParams(0, BibleUi.dp(this, 28), 1));
        TextView count = BibleUi.text(this, String.valueOf(workspace.tabs.size()), 12, 0xFF70758D);
        count.setGravity(Gravity.CENTER);
        count.setBackground(BibleUi.rounded(this, 0xFFF3F6FC, 14));
        headerRow.addView(count, new LinearLayout.LayoutParams(BibleUi.dp(this, 30), BibleUi.dp(this, 26)));
        TextView actions = BibleUi.text(this, "⋯", 22, 0xFF70758D);
        actions.setGravity(Gravity.CENTER);
        actions.setContentDescription(AppText.get(com.ixvitor.bible.R.string.ui_options_pour_7f5afcc) + workspace.name);
        // The options button opens the action menu for this workspace id and forwards the picker
        // dialog and refresh, so the menu's actions can close or redraw the picker.
        actions.setOnClickListener(view -> showWorkspaceActions(workspace.id, dialog, refresh));
        BibleUi.pressAnimation(actions);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                BibleUi.dp(this, 44), BibleUi.dp(this, 44));
        actionsParams.leftMargin = BibleUi.dp(this, 4);
        headerRow.addView(actions, actionsParams);
        card.addView(headerRow);

        // If activeTabId names no tab, selectedTab is null. The card then shows a placeholder
        // label and no chip is highlighted.
        WorkspaceStore.Tab selectedTab = workspace.findTab(workspace.activeTabId);
        TextView current = BibleUi.text(this, selectedTab == null
                ? AppText.get(com.ixvitor.bible.R.string.ui_nouvel_onglet_bible_600a15e) : selectedTab.label,
                13, 0xFF70758D);
        current.setSingleLine(true);
        current.setEllipsize(TextUtils.TruncateAt.END);
        current.setPadding(BibleUi.dp(this, 11), 0, BibleUi.dp(this, 11), 0);
        current.setBackground(BibleUi.rounded(this,
                presentation.customized ? BibleUi.surface(this) : 0xFFF3F6FC, 14));
        LinearLayout.LayoutParams currentParams =
                new LinearLayout.LayoutParams(-1, BibleUi.dp(this, 38));
        currentParams.topMargin = BibleUi.dp(this, 7);
        card.addView(current, currentParams);

        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        strip.setClipToPadding(false);
        LinearLayout tabs = BibleUi.row(this);
        tabs.setPadding(0, BibleUi.dp(this, 8), 0, 0);
        for (WorkspaceStore.Tab tab : workspace.tabs) {
            // Tabs are compared by id, so exactly one chip at most is highlighted as the active
            // one.
            boolean activeTab = selectedTab != null && tab.id.equals(selectedTab.id);
            LinearLayout tabShell = BibleUi.row(this);
            tabShell.setPadding(BibleUi.dp(this, 9), 0, BibleUi.dp(this, 3), 0);
            tabShell.setGravity(Gravity.CENTER_VERTICAL);
            tabShell.setBackground(BibleUi.rounded(this,
                    activeTab ? 0xFFE4DDFF : 0xFFF3F6FC, 16));
            TextView label = BibleUi.text(this, tab.label, 11,
                    activeTab ? 0xFF7052FF : 0xFF111111);
            label.setTypeface(BibleUi.sans(this, 500));
            label.setSingleLine(true);
            label.setMaxWidth(BibleUi.dp(this, 154));
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setContentDescription(AppText.get(com.ixvitor.bible.R.string.ui_ouvrir_84b3abe) + tab.label);
            // Tapping a chip's label opens that specific tab, while the close button beside it
            // only removes the tab and redraws the picker.
            label.setOnClickListener(view -> openWorkspaceFromPicker(
                    workspace.id, tab.id, dialog));
            tabShell.addView(label, new LinearLayout.LayoutParams(-2, -1));
            tabShell.setContentDescription(AppText.get(com.ixvitor.bible.R.string.ui_ouvrir_84b3abe) + tab.label);
            tabShell.addView(BibleUi.iconButton(this, "close",
                    AppText.get(com.ixvitor.bible.R.string.ui_fermer_longlet_21a4bb9) + tab.label, () ->
                    closeWorkspaceTabFromPicker(workspace.id, tab.id, refresh)),
                    new LinearLayout.LayoutParams(BibleUi.dp(this, 48), -1));
            BibleUi.pressAnimation(tabShell);
            LinearLayout.LayoutParams tabParams =
                    new LinearLayout.LayoutParams(-2, BibleUi.dp(this, 48));
            tabParams.rightMargin = BibleUi.dp(this, 6);
            tabs.addView(tabShell, tabParams);
        }
        strip.addView(tabs, new FrameLayout.LayoutParams(-2, -2));
        card.addView(strip);
        // Tapping elsewhere on the card opens the workspace on its active tab. When there is none,
        // null is passed and openWorkspaceFromPicker falls back to the store's active tab.
        card.setOnClickListener(view -> openWorkspaceFromPicker(
                workspace.id, selectedTab == null ? null : selectedTab.id, dialog));
        BibleUi.pressAnimation(card);
        return card;
    }

    /**
     * Switches the visible workspace to workspaceId and shows tabId, falling back to the store's
     * active tab when tabId does not resolve.
     */
    private void openWorkspaceFromPicker(String workspaceId, String tabId, AlertDialog dialog) {
        // The current reader state is saved before the selection changes, so it is stored against
        // the workspace being left and not the one being opened.
        saveActiveWorkspaceSnapshot();
        recordWorkspaceOpen(workspaceId);
        workspaceStore.selectWorkspace(workspaceId);
        WorkspaceStore.Workspace workspace = workspaceStore.activeWorkspace();
        WorkspaceStore.Tab tab = workspace == null ? null : workspace.findTab(tabId);
        if (tab == null) {
            tab = workspaceStore.activeTab();
        }
        // If no tab can be found at all, the workspace stays selected but the picker remains open
        // and nothing new is displayed.
        if (tab != null) {
            dialog.dismiss();
            displayWorkspaceTab(tab);
        }
    }

    /**
     * Removes one tab from any workspace. The reader view is touched only when that workspace is
     * the one currently shown.
     */
    private void closeWorkspaceTabFromPicker(String workspaceId, String tabId, Runnable refresh) {
        WorkspaceStore.Workspace active = workspaceStore.activeWorkspace();
        boolean affectsVisibleWorkspace = active != null && active.id.equals(workspaceId);
        // The snapshot is saved before removal so the live reader state is written back before the
        // store changes its tab list.
        if (affectsVisibleWorkspace) {
            saveActiveWorkspaceSnapshot();
        }
        workspaceStore.removeTab(workspaceId, tabId);
        if (affectsVisibleWorkspace) {
            // After removal, the store's active tab for the visible workspace is displayed, since
            // the closed tab may have been the one on screen.
            displayWorkspaceTab(workspaceStore.activeTab());
        }
        // The picker is always redrawn so the removed chip disappears and the tab counts update.
        refresh.run();
    }

    private void showWorkspaceActions(String workspaceId, AlertDialog pickerDialog,
                                      Runnable refreshPicker) {
        WorkspaceStore.Workspace target = null;
        // The workspace is looked up again by id because the store may have changed since the card
        // was built. If it is gone, the menu silently does nothing.
        for (WorkspaceStore.Workspace workspace : workspaceStore.workspaces()) {
            if (workspace.id.equals(workspaceId)) {
                target = workspace;
                break;
            }
        }
        if (target == null) {
            return;
        }
        final WorkspaceStore.Workspace selectedWorkspace = target;
        String[] choices = new String[]{
                AppText.get(com.ixvitor.bible.R.string.ui_nouvel_onglet_bible_600a15e),
                AppText.get(com.ixvitor.bible.R.string.ui_renommer_8e8a86e),
                AppText.get(com.ixvitor.bible.R.string.ui_personnaliser_lapparence_8c8af94),
                AppText.get(com.ixvitor.bible.R.string.ui_fermer_cette_fenetre_83c4c4b)
        };
        new BibleDialog.Builder(this)
                .setTitle(selectedWorkspace.name)
                .setItems(choices, (dialog, which) -> {
                    // The "which" indices follow the order of the choices array: 0 adds a Bible
                    // tab, 1 renames, 2 customises appearance, and any other index, which here can
                    // only be 3, confirms closing the workspace.
                    if (which == 0) {
                        WorkspaceStore.Tab activeTab = selectedWorkspace.findTab(selectedWorkspace.activeTabId);
                        // The new tab is seeded from the workspace's currently active tab when
                        // there is one. Otherwise null is passed and the reader defaults are used.
                        createBibleTabFromPicker(selectedWorkspace.id,
                                activeTab == null ? null : activeTab.id, pickerDialog);
                    } else if (which == 1) {
                        promptWorkspaceName(AppText.get(com.ixvitor.bible.R.string.ui_renommer_la_fenetre_3279c80),
                                selectedWorkspace.name, value -> {
                            // After a rename, the picker is redrawn so the card title and filter
                            // results reflect the new name.
                            workspaceStore.renameWorkspace(selectedWorkspace.id, value);
                            refreshPicker.run();
                        });
                    } else if (which == 2) {
                        WorkspacePresentationPicker.show(this, selectedWorkspace.id,
                                selectedWorkspace.name, workspacePresentationStore, refreshPicker);
                    } else {
                        confirmCloseWorkspace(selectedWorkspace.id, refreshPicker);
                    }
                }).show();
    }

    /**
     * Adds a Bible tab to workspaceId, makes that workspace active, and displays the new tab,
     * closing the picker on success.
     */
    private void createBibleTabFromPicker(String workspaceId, String sourceTabId, AlertDialog pickerDialog) {
        saveActiveWorkspaceSnapshot();
        WorkspaceStore.Workspace target = null;
        for (WorkspaceStore.Workspace workspace : workspaceStore.workspaces()) {
            if (workspace.id.equals(workspaceId)) {
                target = workspace;
                break;
            }
        }
        if (target == null) {
            return;
        }
        recordWorkspaceOpen(target.id);
        workspaceStore.selectWorkspace(target.id);
        WorkspaceStore.Tab source = target.findTab(sourceTabId);
        // A source tab without a state is treated the same as no source tab at all.
        ReaderState sourceState = source == null ? null : source.state;
        // With no source state, the tab starts from the reader's current module and position.
        // Otherwise bibleStateFrom derives a Bible state from the source tab's state.
        ReaderState state = sourceState == null
                ? workspaceState("bible", "bible", readerModuleId, readerPosition, null, null)
                : bibleStateFrom(sourceState);
        String label = bibleTabLabel(source, state);
        // If addTab returns null, the workspace has still been selected and snapshotted, but the
        // picker stays open and the display is unchanged.
        WorkspaceStore.Tab created = workspaceStore.addTab("bible", label, state, true);
        if (created != null) {
            if (pickerDialog != null) {
                pickerDialog.dismiss();
            }
            displayWorkspaceTab(created);
        }
    }

    /**
     * Public entry for the reader. Instead of adding a tab directly, it opens the tab chooser.
     */
    public void createBibleTabFromReader() {
        showNewWorkspaceTabChooser();
    }

    /**
     * Builds a fresh Bible ReaderState at ref. A null ref gives a null numbering and zero book,
     * chapter and verse, and every other field is left null, false or zero before the tablet split
     * ratios are attached.
     */
    private ReaderState workspaceTabState(String moduleId, String moduleName, VerseRef ref) {
        return new ReaderState(
                "bible",
                moduleId,
                moduleName,
                ref == null ? null : ref.getNumbering(),
                ref == null ? 0 : ref.getBookNumber(),
                ref == null ? 0 : ref.getChapter(),
                ref == null ? 0 : ref.getVerse(),
                null,
                null,
                null,
                null,
                null,
                false,
                null,
                0,
                0,
                0
        ).withTabletSplitRatios(tabletSplitRatios);
    }

}
