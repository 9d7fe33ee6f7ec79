/*
 * Builds and arranges the tablet reader's panel area: the primary reader stage plus any parallel
 * panes. The panes can sit side by side, be stacked, form a two-row grid, or have one pane float
 * in a corner. rebuildTabletPanelGrid destroys and recreates the panes and their cells, then
 * arrangeTabletPanelGrid chooses a layout from the mode and the number of visible cells and passes
 * the cells to the add helpers. Those helpers insert draggable dividers whose ratios are saved
 * through the activity, under keys built from the identities of the two neighbouring cells. The
 * corner layout keeps its own width and height ratios, which a touch handle changes and which are
 * saved when the drag ends.
 */
package com.ixvitor.bible.bible.ui;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.layout.AdaptiveLayoutPolicy;
import com.ixvitor.bible.bible.model.Book;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppText;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ReaderScreen {
    private BibleActivity activity;
    private BibleServices services;
    private Book book;
    private VerseRef position;
    private long generation;
    private LinearLayout readerStage;
    private LinearLayout tabletPanelGrid;
    /**
     * -1 until the first arrange; after that it holds the effective mode that was actually laid
     * out, which can differ from tabletPanelLayoutMode.
     */
    private int renderedTabletLayoutMode = -1;
    /**
     * Index 0 is always the frame that holds readerStage, and index i + 1 is the cell of
     * tabletParallelPanes index i; rebuildTabletPanelGrid keeps both lists in step, and focus mode
     * and tabletPanelIdentity rely on that offset.
     */
    private final ArrayList<View> tabletPanelCells = new ArrayList<>();
    private final ArrayList<TabletParallelPane> tabletParallelPanes = new ArrayList<>();
    private float tabletColumnRatio = 0.50f;
    private float tabletRowRatio = 0.50f;
    private float cornerWidthRatio = 0.42f;
    private float cornerHeightRatio = 0.46f;
    /**
     * True from ACTION_DOWN on the corner handle until UP or CANCEL; while it is set,
     * resizeCornerPane uses the in-memory ratios instead of reloading the stored ones, so a layout
     * pass during a drag does not snap the pane back.
     */
    private boolean cornerPaneResizing;
    private View cornerResizeHandle;
    private int cornerResizeStartHeight;
    private int cornerResizeStartWidth;
    private float cornerResizeStartX;
    private float cornerResizeStartY;
    /**
     * In focus mode only one cell is shown; a null or unmatched focusedTabletPaneId falls back to
     * the reader cell.
     */
    private boolean focusMode;
    private String focusedTabletPaneId;
    private VerseRef lastReaderContextSyncReference;
    private boolean tabletStrongAvailable;
    /**
     * Holds one Bundle per pane id plus an "active" string; each pane's entry is removed once it
     * has been applied, so a later rebuild does not restore it again.
     */
    private Bundle themePaneViewports;

    private boolean tabletLayout;
    /**
     * Values handled in arrangeTabletPanelGrid: 3 gives the corner layout with exactly two cells,
     * 2 gives the grid with three or more, 1 gives stacked, and anything else gives side by side;
     * effectiveTabletLayout may override only 0.
     */
    private int tabletPanelLayoutMode;

    private void rebuildTabletPanelGrid() {
        if (!tabletLayout || tabletPanelGrid == null) return;
        // Panes are destroyed before the lists are cleared, so every old pane receives destroy
        // exactly once before new ones replace it.
        for (TabletParallelPane pane : tabletParallelPanes) pane.destroy();
        tabletParallelPanes.clear();
        tabletPanelCells.clear();
        tabletPanelGrid.removeAllViews();
        // readerStage is reused across rebuilds; it has to leave its old primary frame before it
        // can be added to the new one, because a view can have only one parent.
        detachFromParent(readerStage);
        // Strong availability is reset here and later reported again by the panes through the
        // updateTabletStrongAvailability callback.
        tabletStrongAvailable = false;
        updateStrongButton();
        FrameLayout primary = new FrameLayout(activity);
        primary.setBackground(BibleUi.rounded(activity, -131585, 24f));
        primary.setClipToOutline(true);
        primary.addView(readerStage, new FrameLayout.LayoutParams(-1, -1));
        tabletPanelCells.add(primary);
        // Each stored pane state becomes one pane and one cell, in the same order, and the cell is
        // appended after the reader cell.
        for (ReaderState.TabletPaneState state : activity.tabletParallelPanes()) {
            TabletParallelPane pane = new TabletParallelPane(activity, services, this, generation, state, position, book,
                    updated -> saveTabletPaneState(updated), this::closeTabletPane,
                    (anchor, paneBook) -> onTabletPaneVerseChanged(state.getId(), anchor, paneBook),
                    (view, ref, paneBook, z) -> selectVerseAtView(view, ref, z), this::updateTabletStrongAvailability,
                    this::activateTabletParallelHeader);
            // A saved return position is applied to the matching pane, and that pane is marked
            // active when its id equals the bundle's "active" value.
            if (themePaneViewports != null) {
                pane.setThemeReturnPosition(ReaderStudyReturnPosition.restore(
                        themePaneViewports.getBundle(state.getId())), state.getId().equals(themePaneViewports.getString("active")));
                themePaneViewports.remove(state.getId());
            }
            tabletParallelPanes.add(pane);
            tabletPanelCells.add(pane.create());
        }
        arrangeTabletPanelGrid();
        // The scroll driver and the last synced reference are cleared because the old panes are
        // gone; a sync is then scheduled for whatever the reader currently shows, if anything.
        claimScrollDriver(null);
        lastReaderContextSyncReference = null;
        VerseRef visible = currentVisibleReference();
        if (visible != null) scheduleReaderContextSync(visible);
    }

    private void arrangeTabletPanelGrid() {
        if (tabletPanelGrid == null || tabletPanelCells.isEmpty()) return;
        tabletPanelGrid.removeAllViews();
        ArrayList<View> visible = new ArrayList<>();
        if (focusMode) {
            // Cell index is the pane index plus one, since cell 0 is the reader; for example, a
            // focused id that matches the second pane (i = 1) selects cell 2.
            int focusedCellIndex = 0;
            if (focusedTabletPaneId != null) {
                for (int i = 0; i < tabletParallelPanes.size(); i++) {
                    if (focusedTabletPaneId.equals(tabletParallelPanes.get(i).getId())) {
                        focusedCellIndex = i + 1;
                        break;
                    }
                }
            }
            // The Math.min clamp keeps the index inside tabletPanelCells even if the two lists
            // differ in length.
            visible.add(tabletPanelCells.get(Math.min(focusedCellIndex, tabletPanelCells.size() - 1)));
        } else {
            visible.addAll(tabletPanelCells);
        }
        int count = visible.size();
        int mode = effectiveTabletLayout(count);
        renderedTabletLayoutMode = mode;
        // The corner layout needs exactly two visible cells; with any other count mode 3 falls
        // through to the side-by-side branch.
        if (mode == 3 && count == 2) {
            addPanelsInCorner(visible.get(0), visible.get(1));
        } else if (mode == 2 && count >= 3) {
            tabletPanelGrid.setOrientation(LinearLayout.VERTICAL);
            // The row split is loaded from its own fixed key and falls back to tabletRowRatio; the
            // first row gets yRatio of the height and the second row gets the rest.
            float yRatio = activity.tabletPanelSplitRatio("tablet-split:y:grid-rows", tabletRowRatio);
            addGridRow(tabletPanelGrid, visible.subList(0, 2), yRatio);
            View rowDivider = createSplitDivider(false);
            tabletPanelGrid.addView(rowDivider, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 24f)));
            // The second row holds the third cell alone when there are three cells, and the third
            // and fourth otherwise.
            addGridRow(tabletPanelGrid, count == 3 ? visible.subList(2, 3) : visible.subList(2, 4), 1f - yRatio);
            // Children at this point are the first row, the divider and the second row, so child 2
            // is the second row and the divider's first view is the child just before it.
            wireTabletDivider(tabletPanelGrid, rowDivider, tabletPanelGrid.getChildAt(2), false,
                    "tablet-split:y:grid-rows", yRatio);
        } else if (mode == 1) {
            tabletPanelGrid.setOrientation(LinearLayout.VERTICAL);
            addPanelsStacked(tabletPanelGrid, visible);
        } else {
            tabletPanelGrid.setOrientation(LinearLayout.VERTICAL);
            addPanelsSideBySide(tabletPanelGrid, visible);
        }
    }

    private int effectiveTabletLayout(int count) {
        // Only mode 0 with at least two cells is reconsidered; every other case returns the
        // configured mode unchanged.
        if (tabletPanelLayoutMode != 0 || count < 2) return tabletPanelLayoutMode;
        // The grid's measured width is converted from pixels to dp; before the first layout it is
        // still 0, so the activity's content width is used instead.
        int gridWidth = tabletPanelGrid != null && tabletPanelGrid.getWidth() > 0
                ? Math.round(tabletPanelGrid.getWidth() / activity.getResources().getDisplayMetrics().density)
                : activity.contentWidthDp();
        // 12 dp per gap between cells is subtracted before asking the policy how many 300 dp
        // columns fit, at most 4, with the current font scale taken into account.
        int columns = AdaptiveLayoutPolicy.columns(gridWidth - ((count - 1) * 12),
                300,
                4,
                activity.getResources().getConfiguration().fontScale, 0);
        if (columns >= count) return tabletPanelLayoutMode;
        // If fewer columns fit than there are cells, three or more cells fall back to the grid (2)
        // and two cells to stacked (1); for example, three cells and a two-column answer give mode
        // 2.
        return count >= 3 ? 2 : 1;
    }

    private void addPanelsInCorner(View main, View floating) {
        // The handle and drag state from an earlier corner layout are reset, and the saved ratios
        // are reloaded so the pane reopens at its last size.
        cornerResizeHandle = null;
        cornerPaneResizing = false;
        cornerWidthRatio = activity.tabletPanelSplitRatio("tablet-split:corner-width", 0.42f);
        cornerHeightRatio = activity.tabletPanelSplitRatio("tablet-split:corner-height", 0.46f);
        FrameLayout stage = new FrameLayout(activity);
        // Children are not clipped to the stage, so the raised floating pane and its handle can
        // draw beyond their bounds.
        stage.setClipChildren(false);
        detachFromParent(main);
        stage.addView(main, new FrameLayout.LayoutParams(-1, -1));
        detachFromParent(floating);
        floating.setElevation(BibleUi.dp(activity, 14f));
        floating.setClipToOutline(true);
        // 320 by 360 dp is only the starting size; resizeCornerPane replaces it once the stage has
        // a measured size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(BibleUi.dp(activity, 320f),
                BibleUi.dp(activity, 360f), Gravity.TOP | Gravity.RIGHT);
        params.topMargin = BibleUi.dp(activity, 14f);
        params.rightMargin = BibleUi.dp(activity, 14f);
        stage.addView(floating, params);
        FrameLayout handle = new FrameLayout(activity);
        handle.setBackground(BibleUi.ripple(activity, BibleUi.rounded(activity, -1778177, 14f), 577786623));
        handle.setElevation(BibleUi.dp(activity, 18f));
        handle.setClickable(true);
        handle.setContentDescription(AppText.get(R.string.ui_faire_glisser_pour_redimensionner_le_panneau_flottant_en_l_725cf55));
        handle.addView(new BibleIconView(activity, "tune", BibleUi.textColor(activity, -11977771)),
                new FrameLayout.LayoutParams(BibleUi.dp(activity, 20f), BibleUi.dp(activity, 20f), Gravity.CENTER));
        cornerResizeHandle = handle;
        stage.addView(handle, new FrameLayout.LayoutParams(BibleUi.dp(activity, 48f), BibleUi.dp(activity, 48f)));
        handle.setOnTouchListener((touched, event) -> resizeCornerPaneByTouch(stage, floating, event));
        // The pane is fitted again on every stage layout, so rotation or window resizing keeps it
        // inside the 80% limits.
        stage.addOnLayoutChangeListener((changed, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> resizeCornerPane(stage, floating));
        tabletPanelGrid.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1f));
        // This immediate call returns early while the stage is still unmeasured; the layout
        // listener covers that case.
        resizeCornerPane(stage, floating);
    }

    private void resizeCornerPane(FrameLayout stage, View floating) {
        int width = stage.getWidth();
        int height = stage.getHeight();
        if (width <= 0 || height <= 0 || !(floating.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        int margin = BibleUi.dp(activity, 14f);
        // The size is capped at 80% of the stage and at the stage minus both margins, with a floor
        // of 1 px; the minimum is 300 dp unless that exceeds the cap. For example, a 1000 px stage
        // at density 2 gives max = min(944, 800) = 800 and min = 600, so a 0.42 ratio (420 px) is
        // raised to 600.
        int maxWidth = Math.max(1, Math.min(width - margin * 2, Math.round(width * 0.8f)));
        int maxHeight = Math.max(1, Math.min(height - margin * 2, Math.round(height * 0.8f)));
        if (!cornerPaneResizing) {
            cornerWidthRatio = activity.tabletPanelSplitRatio("tablet-split:corner-width", 0.42f);
            cornerHeightRatio = activity.tabletPanelSplitRatio("tablet-split:corner-height", 0.46f);
        }
        int minWidth = Math.min(BibleUi.dp(activity, 300f), maxWidth);
        int minHeight = Math.min(BibleUi.dp(activity, 300f), maxHeight);
        int paneWidth = Math.max(minWidth, Math.min(maxWidth, Math.round(width * cornerWidthRatio)));
        int paneHeight = Math.max(minHeight, Math.min(maxHeight, Math.round(height * cornerHeightRatio)));
        if (paneWidth <= 0 || paneHeight <= 0) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floating.getLayoutParams();
        // Skip the relayout when nothing changed; the handle still follows the pane.
        if (params.width == paneWidth && params.height == paneHeight && params.gravity == (Gravity.TOP | Gravity.RIGHT)
                && params.topMargin == margin && params.rightMargin == margin) {
            positionCornerResizeHandle(stage, floating, margin);
            return;
        }
        params.width = paneWidth;
        params.height = paneHeight;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = margin;
        params.rightMargin = margin;
        floating.setLayoutParams(params);
        positionCornerResizeHandle(stage, floating, margin);
    }

    /**
     * Does nothing until the floating pane has been measured, since its bounds decide where the
     * handle goes.
     */
    private void positionCornerResizeHandle(FrameLayout stage, View floating, int margin) {
        if (cornerResizeHandle == null || floating.getWidth() <= 0 || floating.getHeight() <= 0) return;
        int size = BibleUi.dp(activity, 48f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cornerResizeHandle.getLayoutParams();
        // The handle sits on the bottom-left corner of the floating pane.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The handle's left edge sits 4 dp inside the pane's left edge, and its bottom sits 4 dp
        // above the pane's bottom; both margins are floored at 0.
        params.leftMargin = Math.max(0, floating.getLeft() + BibleUi.dp(activity, 4f));
        params.topMargin = Math.max(0, floating.getTop() + floating.getHeight() - size - BibleUi.dp(activity, 4f));
        // Layout params are reapplied only when the size or position actually differs, which keeps
        // this call from causing a layout loop.
        if (params.width != size || params.height != size
                || cornerResizeHandle.getLeft() != params.leftMargin
                || cornerResizeHandle.getTop() != params.topMargin) {
            cornerResizeHandle.setLayoutParams(params);
        }
        // bringToFront keeps the handle drawn above the floating pane, which is added to the stage
        // before it.
        cornerResizeHandle.bringToFront();
    }

    private boolean resizeCornerPaneByTouch(FrameLayout stage, View floating, MotionEvent event) {
        int action = event.getActionMasked();
        // The start position and size are recorded on DOWN, and the parent is told not to
        // intercept, so a scrolling container cannot take over the drag.
        if (action == MotionEvent.ACTION_DOWN) {
            cornerPaneResizing = true;
            cornerResizeStartX = event.getRawX();
            cornerResizeStartY = event.getRawY();
            cornerResizeStartWidth = floating.getWidth();
            cornerResizeStartHeight = floating.getHeight();
            ViewParent parent = stage.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && cornerPaneResizing) {
            int margin = BibleUi.dp(activity, 14f);
            int maxWidth = Math.max(1, Math.min(stage.getWidth() - margin * 2, Math.round(stage.getWidth() * 0.8f)));
            int maxHeight = Math.max(1, Math.min(stage.getHeight() - margin * 2, Math.round(stage.getHeight() * 0.8f)));
            int minWidth = Math.min(BibleUi.dp(activity, 300f), maxWidth);
            int minHeight = Math.min(BibleUi.dp(activity, 300f), maxHeight);
            // The pane is anchored top-right, so dragging left widens it and dragging down makes it taller.
            int paneWidth = Math.max(minWidth,
                    Math.min(maxWidth, Math.round(cornerResizeStartWidth + cornerResizeStartX - event.getRawX())));
            int paneHeight = Math.max(minHeight,
                    Math.min(maxHeight, Math.round(cornerResizeStartHeight + event.getRawY() - cornerResizeStartY)));
            // Ratios are stored from the clamped size, so the saved values always describe a size
            // that fits the current stage.
            cornerWidthRatio = (float) paneWidth / Math.max(1, stage.getWidth());
            cornerHeightRatio = (float) paneHeight / Math.max(1, stage.getHeight());
            resizeCornerPane(stage, floating);
            return true;
        }
        // Other actions, and UP or CANCEL without an active drag, return whether a drag is in
        // progress and change nothing.
        if ((action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) || !cornerPaneResizing) {
            return cornerPaneResizing;
        }
        // A cancelled drag restores the ratios of the starting size, so the value saved below is
        // the size the pane had before the gesture.
        if (action == MotionEvent.ACTION_CANCEL) {
            cornerWidthRatio = (float) cornerResizeStartWidth / Math.max(1, stage.getWidth());
            cornerHeightRatio = (float) cornerResizeStartHeight / Math.max(1, stage.getHeight());
            resizeCornerPane(stage, floating);
        }
        // The flag is cleared before saving, so the next resizeCornerPane reloads exactly the
        // ratios that were just stored.
        cornerPaneResizing = false;
        activity.setTabletPanelSplitRatio("tablet-split:corner-width", cornerWidthRatio);
        activity.setTabletPanelSplitRatio("tablet-split:corner-height", cornerHeightRatio);
        ViewParent parent = stage.getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
        return true;
    }

    private void addPanelsSideBySide(LinearLayout parent, List<View> cells) {
        LinearLayout row = BibleUi.row(activity);
        // The row takes the whole remaining height through weight 1, and the cells share its
        // width.
        parent.addView(row, new LinearLayout.LayoutParams(-1, 0, 1f));
        addTabletPanelSequence(row, cells, true);
    }

    private void addPanelsStacked(LinearLayout parent, List<View> cells) {
        LinearLayout column = BibleUi.column(activity);
        parent.addView(column, new LinearLayout.LayoutParams(-1, 0, 1f));
        addTabletPanelSequence(column, cells, false);
    }

    /**
     * Each row's height share comes from its weight; the grid passes yRatio and 1 - yRatio, which
     * add up to 1.
     */
    private LinearLayout addGridRow(LinearLayout parent, List<View> cells, float weight) {
        LinearLayout row = BibleUi.row(activity);
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, weight);
        params.topMargin = BibleUi.dp(activity, 3f);
        params.bottomMargin = BibleUi.dp(activity, 3f);
        parent.addView(row, params);
        addTabletPanelSequence(row, cells, true);
        return row;
    }

    /**
     * A divider goes between each pair of neighbouring cells, and each divider saves its ratio
     * under a key for that pair. With exactly two cells the shared column or row ratio is the
     * default; with more, 0.5 is.
     */
    private void addTabletPanelSequence(LinearLayout parent, List<View> cells, boolean horizontal) {
        if (cells.isEmpty()) return;
        float[] resolvedWeights = tabletPanelWeights(cells, horizontal);
        for (int i = 0; i < cells.size(); i++) {
            final View cell = cells.get(i);
            if (horizontal) addCellToRow(parent, cell, resolvedWeights[i]);
            else addCellToColumn(parent, cell, resolvedWeights[i]);
            if (i < cells.size() - 1) {
                View divider = createSplitDivider(horizontal);
                if (horizontal) parent.addView(divider, new LinearLayout.LayoutParams(BibleUi.dp(activity, 24f), -1));
                else parent.addView(divider, new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 24f)));
                String splitKey = tabletSplitRatioKey(horizontal, cell, cells.get(i + 1));
                float defaultRatio = cells.size() == 2 ? (horizontal ? tabletColumnRatio : tabletRowRatio) : .5f;
                wireTabletDivider(parent, divider, cells.get(i + 1), horizontal, splitKey, defaultRatio);
            }
        }
    }

    /**
     * A pair ratio r is the first cell's share of the pair, so the next weight is the previous
     * weight times (1 - r) / r. For example, ratios 0.5 and 0.6 give 1, 1, 0.667, which normalise
     * to 0.375, 0.375, 0.25.
     */
    private float[] tabletPanelWeights(List<View> cells, boolean horizontal) {
        float[] result = new float[cells.size()];
        if (cells.isEmpty()) return result;
        result[0] = 1f;
        for (int i = 0; i < cells.size() - 1; i++) {
            String splitKey = tabletSplitRatioKey(horizontal, cells.get(i), cells.get(i + 1));
            float defaultRatio = cells.size() == 2 ? (horizontal ? tabletColumnRatio : tabletRowRatio) : .5f;
            float ratio = activity.tabletPanelSplitRatio(splitKey, defaultRatio);
            result[i + 1] = result[i] * (1f - ratio) / ratio;
        }
        float total = 0f;
        for (float value : result) total += value;
        // Normalising is skipped when the total is not positive, so the raw weights are returned
        // unchanged in that case.
        if (total <= 0f) return result;
        for (int i = 0; i < result.length; i++) result[i] /= total;
        return result;
    }

    private String tabletSplitRatioKey(boolean horizontal, View first, View second) {
        // For example, the reader beside a pane with id p1, split horizontally, gives the key
        // tablet-split:x:reader>pane-p1.
        return "tablet-split:" + (horizontal ? "x:" : "y:")
                + tabletPanelIdentity(first) + ">" + tabletPanelIdentity(second);
    }

    private String tabletPanelIdentity(View cell) {
        // Both the reader cell (index 0) and a view that is not in the list (index -1) are named
        // "reader"; a cell with no matching stored state falls back to a name based on its
        // position.
        int index = tabletPanelCells.indexOf(cell);
        if (index <= 0) return "reader";
        List<ReaderState.TabletPaneState> panes = activity.tabletParallelPanes();
        index--;
        return index < panes.size() ? "pane-" + panes.get(index).getId() : "pane-" + index;
    }

    private void wireTabletDivider(LinearLayout parent, View divider, View second, boolean horizontal,
                                   String key, float defaultRatio) {
        // The first view is the child just before the divider, so this method must run after the
        // divider has been added to the parent.
        View first = parent.getChildAt(parent.indexOfChild(divider) - 1);
        divider.setOnTouchListener(new SplitTouchListener(parent, divider, first, second, horizontal,
                defaultRatio, ratio -> activity.setTabletPanelSplitRatio(key, ratio), key, false));
    }

    private LinearLayout addCellToColumn(LinearLayout parent, View cell, float weight) {
        // The cell is detached first because it may still be inside a row or column from an
        // earlier arrange.
        detachFromParent(cell);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, weight);
        params.topMargin = BibleUi.dp(activity, 3f);
        params.bottomMargin = BibleUi.dp(activity, 3f);
        parent.addView(cell, params);
        return parent;
    }

    private LinearLayout addCellToRow(LinearLayout parent, View cell, float weight) {
        // Turning off baseline alignment stops the row from aligning its cells by text baseline,
        // so the cells keep their weighted widths and full height.
        parent.setBaselineAligned(false);
        detachFromParent(cell);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, weight);
        params.leftMargin = BibleUi.dp(activity, 3f);
        params.rightMargin = BibleUi.dp(activity, 3f);
        parent.addView(cell, params);
        return parent;
    }

    /**
     * vertical means the divider sits between cells placed side by side, so it draws a thin
     * upright line; otherwise it draws a flat horizontal line.
     */
    private View createSplitDivider(boolean vertical) {
        FrameLayout divider = new FrameLayout(activity);
        View line = new View(activity);
        line.setBackground(BibleUi.rounded(activity, BibleUi.textColor(activity, -1778177), 4f));
        divider.addView(line, vertical
                ? new FrameLayout.LayoutParams(BibleUi.dp(activity, 3f), BibleUi.dp(activity, 42f), Gravity.CENTER)
                : new FrameLayout.LayoutParams(BibleUi.dp(activity, 42f), BibleUi.dp(activity, 3f), Gravity.CENTER));
        divider.setContentDescription(AppText.get(vertical
                ? R.string.ui_faire_glisser_pour_ajuster_la_largeur_6fcc579
                : R.string.ui_faire_glisser_pour_ajuster_la_hauteur_3e66af4));
        return divider;
    }

    /**
     * Works like wireTabletDivider, but the default is the shared column or row ratio and the
     * caller's consumer decides where the value is saved.
     */
    private void wireDividerSecond(LinearLayout parent, View divider, View second, boolean vertical,
                                   Consumer<Float> save) {
        View first = parent.getChildAt(parent.indexOfChild(divider) - 1);
        divider.setOnTouchListener(new SplitTouchListener(parent, divider, first, second, vertical,
                vertical ? tabletColumnRatio : tabletRowRatio, save));
    }

    /**
     * Only one of the two ratios changes, but both are passed to the activity together, so the
     * stored pair always matches these fields.
     */
    private void updateTabletRatio(boolean vertical, float ratio) {
        if (vertical) tabletColumnRatio = ratio;
        else tabletRowRatio = ratio;
        activity.setTabletSplitRatios(tabletColumnRatio, tabletRowRatio);
    }

    /**
     * The size along the split axis is set to zero so the weight alone decides it; views without
     * LinearLayout params are left as they are.
     */
    private void applySplitWeight(View view, float weight, boolean width) {
        if (view == null || !(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (width) params.width = 0;
        else params.height = 0;
        params.weight = weight;
        view.setLayoutParams(params);
    }
}
