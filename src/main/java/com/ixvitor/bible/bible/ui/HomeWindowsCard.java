/*
 * Builds a home-screen card listing the user's Bible workspaces, ranked by how often each was
 * opened according to a usage summary. The constructors create the outer card and an inner column
 * once. render() clears and rebuilds that column whenever the summary or the expanded state
 * changes: a header with the workspace count, then either an empty-state message or up to three
 * preview tiles, then a list of the remaining workspaces, then a footer with an expand toggle and
 * a create button. Each tile and row takes its tap Action from openWindow, keyed by the workspace
 * id. The expanded flag is a field, so the toggle state survives each re-render triggered by
 * update.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.data.BibleUsageStore;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Carte d'accueil des fenêtres Bible : compacte par défaut, complète sur demande. */
public final class HomeWindowsCard {
  /**
   * Tile backgrounds are picked by position modulo the array length, so with at most three tiles
   * each tile gets a different entry.
   */
  private static final int[] PREVIEW_COLORS = {-1778177, -3345422, -8238};

  private final Context activity;
  private final List<WorkspaceStore.Workspace> workspaces;
  private final Function<String, HomeCardViews.Action> openWindow;
  private final HomeCardViews.Action newWindow;

  private final HomeCardViews.Action otherWindows;

  private final LinearLayout card;
  private final LinearLayout content;

  private BibleUsageStore.Summary summary;
  private boolean expanded;

  HomeWindowsCard(BibleActivity activity, List<WorkspaceStore.Workspace> workspaces) {
    // Wires the actions to the activity's own methods. It passes a null summary, so every open
    // count is zero until update supplies one. It also passes a null otherWindows, so the expand
    // toggle only shows and hides the list in place.
    this(activity, workspaces, null, workspaceId -> new HomeCardViews.Action(() -> activity.openWorkspaceFromHome(workspaceId)), new HomeCardViews.Action(activity::createWorkspaceFromHome), null);
  }

  /**
   * Renders at once, so create() returns an already populated card.
   */
  public HomeWindowsCard(Context activity,
                   List<WorkspaceStore.Workspace> workspaces,
                   BibleUsageStore.Summary summary,
                   Function<String, HomeCardViews.Action> openWindow,
                   HomeCardViews.Action newWindow,
                   HomeCardViews.Action otherWindows) {
    this.activity = activity;
    this.workspaces = workspaces;
    this.summary = summary;
    this.openWindow = openWindow;
    this.newWindow = newWindow;
    this.otherWindows = otherWindows;
    // render only ever clears content, never card, so the View handed out by create() stays valid
    // across re-renders.
    card = BibleUi.card(activity, -131585);
    content = BibleUi.column(activity);
    card.addView(content);
    render();
  }

  /**
   * Returns the same card instance without re-rendering.
   */
  public View create() {
    return card;
  }

  /**
   * expanded must be set before render, because addOtherWindows reads it to choose the initial
   * visibility of the extra list.
   */
  public View create(boolean expanded) {
    this.expanded = expanded;
    render();
    return card;
  }

  /**
   * Replaces the usage data, rebuilds the ranking and views, then plays the entry animation on the
   * whole card.
   */
  void update(BibleUsageStore.Summary summary) {
    this.summary = summary;
    render();
    BibleUi.enter(card);
  }

  private void render() {
    // Clearing first keeps repeated renders from stacking duplicate headers and lists; the
    // previous toggle and its listener are discarded with them.
    content.removeAllViews();

    // Computed once and reused for the tiles, the extra list and the footer, so all three agree on
    // the order.
    List<WindowItem> ranked = orderedWindows();

    LinearLayout header = BibleUi.row(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);

    LinearLayout titles = BibleUi.column(activity);
    TextView title = BibleUi.text(activity, AppText.get(R.string.ui_fenetres_bible_d0e9ea9), 18, -15658735);
    title.setTypeface(BibleUi.sans(activity, 600));
    titles.addView(title);
    TextView subtitle = BibleUi.text(activity, AppText.get(R.string.ui_vos_espaces_de_lecture_8616c2b), 12, -9407091);
    subtitle.setPadding(0, BibleUi.dp(activity, 2), 0, 0);
    titles.addView(subtitle);
    header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));

    // Equals ranked.size(), because orderedWindows adds exactly one item per workspace.
    TextView count = BibleUi.text(activity, Integer.toString(workspaces.size()), 13, -9415937);
    count.setTypeface(BibleUi.sans(activity, 600));
    count.setGravity(Gravity.CENTER);
    count.setBackground(BibleUi.rounded(activity, -1778177, 18f));
    header.addView(count, new LinearLayout.LayoutParams(BibleUi.dp(activity, 38), BibleUi.dp(activity, 34)));
    content.addView(header);

    if (ranked.isEmpty()) {
      TextView empty = BibleUi.text(activity, AppText.get(R.string.ui_creez_une_fenetre_bible_pour_garder_vos_lectures_separees__674df58), 13, -9407091);
      empty.setGravity(Gravity.CENTER_VERTICAL);
      empty.setPadding(BibleUi.dp(activity, 14), BibleUi.dp(activity, 15),
          BibleUi.dp(activity, 14), BibleUi.dp(activity, 15));
      empty.setBackground(BibleUi.rounded(activity, -788740, 19f));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = BibleUi.dp(activity, 12);
      content.addView(empty, params);
    } else {
      FrameLayout previewPanel = new FrameLayout(activity);
      previewPanel.setPadding(BibleUi.dp(activity, 9), BibleUi.dp(activity, 9),
          BibleUi.dp(activity, 9), BibleUi.dp(activity, 9));
      previewPanel.setBackground(BibleUi.rounded(activity, -788740, 22f));

      // Screens whose smallest width is at least 600dp get an AdaptiveCardGrid; smaller ones get a
      // plain row where the tiles share the width.
      ViewGroup previewRow = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600
          ? new AdaptiveCardGrid(activity, 160, 3)
          : BibleUi.row(activity);
      if (previewRow instanceof LinearLayout) {
        ((LinearLayout) previewRow).setGravity(Gravity.TOP);
      }
      // Never more than three tiles. For example, five workspaces give three tiles here and two
      // rows in the extra list.
      int previewCount = Math.min(3, ranked.size());
      for (int index = 0; index < previewCount; index++) {
        LinearLayout tile = previewTile(ranked.get(index).workspace, index);
        // Zero width with weight 1 splits the row evenly between tiles. These params are only used
        // on the row path; the grid path sets a minimum height instead.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
            BibleUi.dp(activity, 94), 1);
        // The margin goes only between tiles, never before the first one.
        if (index > 0) {
          params.leftMargin = BibleUi.dp(activity, 7);
        }
        if (previewRow instanceof AdaptiveCardGrid) {
          tile.setMinimumHeight(BibleUi.dp(activity, 94));
          ((AdaptiveCardGrid) previewRow).addCard(tile, 1);
        } else {
          previewRow.addView(tile, params);
        }
      }
      previewPanel.addView(previewRow, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
      LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, -2);
      previewParams.topMargin = BibleUi.dp(activity, 12);
      content.addView(previewPanel, previewParams);
      BibleUi.enter(previewRow);
      // The threshold of 3 matches previewCount, and addOtherWindows starts at index 3, so every
      // workspace appears exactly once.
      if (ranked.size() > 3) addOtherWindows(ranked);
    }

    LinearLayout footer = BibleUi.row(activity);
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.setPadding(0, BibleUi.dp(activity, 9), 0, 0);

    if (ranked.size() > 3) {
      // Passes the number of workspaces not shown as tiles; seven workspaces give 4.
      addExpandAction(footer, ranked.size() - 3);
    } else {
      // A weighted spacer takes the place of the toggle, keeping the create button pushed to the
      // end of the footer.
      View spacer = new View(activity);
      footer.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
    }

    TextView create = BibleUi.text(activity, AppText.get(R.string.ui_nouvelle_96fc1c5), 13, -15658735);
    create.setTypeface(BibleUi.sans(activity, 600));
    create.setGravity(Gravity.CENTER);
    create.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 9),
        BibleUi.dp(activity, 12), BibleUi.dp(activity, 9));
    create.setBackground(BibleUi.rounded(activity, -1778177, 18f));
    HomeCardViews.bind(create, newWindow);
    footer.addView(create);
    content.addView(footer);
  }

  /**
   * Maps each workspace id to its open count from the summary; ids absent from the summary count
   * as 0, and if an id appears twice the later entry overwrites the earlier one. The sort compares
   * right before left, so the order is descending: counts 2, 5, 0 become 5, 2, 0. List.sort is
   * stable, so ties keep the order of the workspaces list.
   */
  private List<WindowItem> orderedWindows() {
    Map<String, Integer> opens = new HashMap<>();
    if (summary != null) {
      for (BibleUsageStore.WindowUsage usage : summary.windows) {
        opens.put(usage.workspaceId, usage.openCount);
      }
    }
    ArrayList<WindowItem> ranked = new ArrayList<>();
    for (WorkspaceStore.Workspace workspace : workspaces) {
      ranked.add(new WindowItem(workspace,
          opens.getOrDefault(workspace.id, 0)));
    }
    ranked.sort((left, right) -> Integer.compare(right.openCount, left.openCount));
    return ranked;
  }

  /**
   * position selects the background color. The name has height 0 with weight 1, so it fills the
   * space between the icon and the reference line, which keeps the reference at the bottom of the
   * fixed-height tile.
   */
  private LinearLayout previewTile(WorkspaceStore.Workspace workspace, int position) {
    LinearLayout tile = BibleUi.column(activity);
    tile.setGravity(Gravity.TOP);
    tile.setPadding(BibleUi.dp(activity, 9), BibleUi.dp(activity, 9),
        BibleUi.dp(activity, 8), BibleUi.dp(activity, 8));
    tile.setBackground(BibleUi.rounded(activity,
        PREVIEW_COLORS[position % PREVIEW_COLORS.length], 17f));
    tile.setElevation(BibleUi.dp(activity, 1));

    FrameLayout iconFrame = new FrameLayout(activity);
    iconFrame.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 13f));
    iconFrame.addView(new BibleIconView(activity, "book",
        BibleUi.textColor(activity, -9415937)),
        new FrameLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), Gravity.CENTER));
    tile.addView(iconFrame, new LinearLayout.LayoutParams(BibleUi.dp(activity, 30),
        BibleUi.dp(activity, 30)));

    TextView name = BibleUi.text(activity, workspace.name, 11, -15658735);
    name.setTypeface(BibleUi.sans(activity, 600));
    name.setMaxLines(2);
    name.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams nameLayout = new LinearLayout.LayoutParams(-1, 0, 1);
    nameLayout.topMargin = BibleUi.dp(activity, 5);
    tile.addView(name, nameLayout);

    // With no matching active tab, the tile shows the literal "Bible" and the content description
    // leaves out the tab label.
    WorkspaceStore.Tab activeTab = workspace.findTab(workspace.activeTabId);
    TextView reference = BibleUi.text(activity, activeTab == null ? "Bible" : activeTab.label,
        9, -9407091);
    reference.setSingleLine(true);
    reference.setEllipsize(TextUtils.TruncateAt.END);
    tile.addView(reference, new LinearLayout.LayoutParams(-1, -2));

    tile.setContentDescription(AppText.get(R.string.ui_ouvrir_la_fenetre_2dd8591) + workspace.name
        + (activeTab == null ? "" : ", " + activeTab.label));
    // The Action is produced now, once per tile, from the workspace id.
    HomeCardViews.bind(tile, openWindow.apply(workspace.id));
    BibleUi.pressAnimation(tile);
    return tile;
  }

  /**
   * The tag lets the toggle's click handler find this list again with findViewWithTag. Visibility
   * comes from expanded, so a re-render keeps whatever state the user last chose.
   */
  private void addOtherWindows(List<WindowItem> ranked) {
    LinearLayout otherList = BibleUi.column(activity);
    otherList.setTag("other-bible-windows");
    for (int index = 3; index < ranked.size(); index++) {
      addOtherWindowRow(otherList, ranked.get(index).workspace);
    }
    otherList.setVisibility(expanded ? View.VISIBLE : View.GONE);
    LinearLayout.LayoutParams otherListLayout = new LinearLayout.LayoutParams(-1, -2);
    otherListLayout.topMargin = BibleUi.dp(activity, 6);
    content.addView(otherList, otherListLayout);
  }

  /**
   * Builds a one-line counterpart of previewTile for workspaces ranked fourth or lower, with the
   * same tap binding and fallback label.
   */
  private void addOtherWindowRow(LinearLayout container,
                                 WorkspaceStore.Workspace workspace) {
    LinearLayout row = BibleUi.row(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(BibleUi.dp(activity, 12), BibleUi.dp(activity, 9),
        BibleUi.dp(activity, 11), BibleUi.dp(activity, 9));
    row.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 17f));

    FrameLayout iconFrame = new FrameLayout(activity);
    iconFrame.setBackground(BibleUi.rounded(activity, -1778177, 16f));
    iconFrame.addView(new BibleIconView(activity, "book",
        BibleUi.textColor(activity, -9415937)),
        new FrameLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20), Gravity.CENTER));
    row.addView(iconFrame, new LinearLayout.LayoutParams(BibleUi.dp(activity, 36),
        BibleUi.dp(activity, 36)));

    LinearLayout labels = BibleUi.column(activity);
    labels.setPadding(BibleUi.dp(activity, 10), 0, BibleUi.dp(activity, 7), 0);
    TextView name = BibleUi.text(activity, workspace.name, 13, -15658735);
    name.setTypeface(BibleUi.sans(activity, 600));
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    labels.addView(name);
    WorkspaceStore.Tab activeTab = workspace.findTab(workspace.activeTabId);
    TextView reference = BibleUi.text(activity, activeTab == null ? "Bible" : activeTab.label,
        11, -9407091);
    reference.setSingleLine(true);
    reference.setEllipsize(TextUtils.TruncateAt.END);
    labels.addView(reference);
    row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

    row.addView(new BibleIconView(activity, "chevron", BibleUi.textColor(activity, -9407091)),
        new LinearLayout.LayoutParams(BibleUi.dp(activity, 20), BibleUi.dp(activity, 20)));

    row.setContentDescription(AppText.get(R.string.ui_ouvrir_la_fenetre_2dd8591) + workspace.name);
    HomeCardViews.bind(row, openWindow.apply(workspace.id));
    BibleUi.pressAnimation(row);
    LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
    rowLayout.topMargin = BibleUi.dp(activity, 7);
    container.addView(row, rowLayout);
  }

  /**
   * hiddenCount is captured by updateLabel, so the label keeps the count from the render that
   * built it. updateLabel derives the text, the content description and the chevron angle from
   * expanded: 270 degrees when expanded, 90 when collapsed. It runs once right away, so the
   * initial state matches expanded.
   */
  private void addExpandAction(LinearLayout parent, int hiddenCount) {
    LinearLayout expand = BibleUi.row(activity);
    expand.setGravity(Gravity.CENTER_VERTICAL);
    TextView text = BibleUi.text(activity, "", 13, -9415937);
    text.setTypeface(BibleUi.sans(activity, 600));
    text.setPadding(BibleUi.dp(activity, 4), BibleUi.dp(activity, 9),
        BibleUi.dp(activity, 6), BibleUi.dp(activity, 9));
    expand.addView(text);
    BibleIconView chevron = new BibleIconView(activity, "chevron",
        BibleUi.textColor(activity, -9415937));
    expand.addView(chevron, new LinearLayout.LayoutParams(BibleUi.dp(activity, 16),
        BibleUi.dp(activity, 16)));
    Runnable updateLabel = () -> {
      text.setText(expanded ? AppText.get(R.string.ui_reduire_86a5250)
          : AppText.get(R.string.ui_voir_les_05d5d43) + hiddenCount + AppText.get(R.string.ui_autres_fenetres_7045341));
      expand.setContentDescription(AppText.get(expanded ? R.string.ui_reduire_la_liste_des_fenetres_d1979a5
          : R.string.ui_afficher_les_autres_fenetres_e19b398));
      chevron.animate().rotation(expanded ? 270f : 90f).setDuration(200L)
          .start();
    };
    updateLabel.run();
    expand.setOnClickListener(view -> {
      // The transition has to start before the visibility change so that the change animates over
      // 220 ms.
      TransitionManager.beginDelayedTransition(content,
          new AutoTransition().setDuration(220));
      expanded = !expanded;
      // The list is looked up by its tag rather than captured. The null check skips the visibility
      // change if no view carries the tag.
      View otherList = content.findViewWithTag("other-bible-windows");
      if (otherList != null) {
        otherList.setVisibility(expanded ? View.VISIBLE : View.GONE);
      }
      updateLabel.run();
    });
    if (otherWindows != null) {
      HomeCardViews.bind(expand, otherWindows);
    }
    BibleUi.pressAnimation(expand);
    parent.addView(expand, new LinearLayout.LayoutParams(0, -2, 1));
  }

  /**
   * Pairs a workspace with its open count so that sorting needs no further map lookups.
   */
  private static final class WindowItem {
    final WorkspaceStore.Workspace workspace;
    final int openCount;

    WindowItem(WorkspaceStore.Workspace workspace, int openCount) {
      this.workspace = workspace;
      this.openCount = openCount;
    }
  }
}
