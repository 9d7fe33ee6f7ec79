/*
 * Shows one chip per workspace tab in a horizontally scrolling row, followed by the activity's
 * "new tab" button. refresh() reads the tab list and active id from BibleActivity. It rebuilds the
 * chips only when the tab ids or their order no longer match the chip tags; otherwise it updates
 * each chip in place and cross-fades the background when the active state changes. Chips forward
 * open, close and long-press drag events back to the activity, and a drop calls moveWorkspaceTab
 * with the dragged id, the target id and which half of the target was hit.
 */
package com.ixvitor.bible.bible.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.List;
import java.util.Objects;

public final class WorkspaceTabStrip extends LinearLayout {
    private final BibleActivity activity;
    private final HorizontalScrollView scroller;
    private final LinearLayout row;
    private final View addButton;
    /**
     * Read once from screenWidthDp at construction; 600dp or wider selects the larger chip sizes
     * for the life of this view.
     */
    private final boolean tabletSizing;
    /**
     * Remembers the active id from the previous refresh, so scrolling happens only when the active
     * tab actually changes.
     */
    private String lastActiveId;

    public WorkspaceTabStrip(BibleActivity activity) {
        super(activity);
        this.activity = activity;
        tabletSizing = activity.getResources().getConfiguration().screenWidthDp >= 600;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);

        scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setFillViewport(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        row = BibleUi.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        scroller.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Width 0 with weight 1 lets the scroller take all horizontal space in this strip.
        addView(scroller, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // The button is created once and reused. removeAllViews detaches it on a rebuild and it is
        // added back at the end, so it is always the last child of row.
        addButton = activity.newWorkspaceTabButton();
        refresh();
    }

    public void refresh() {
        List<WorkspaceStore.Tab> tabs = activity.workspaceTabs();
        String activeId = activity.activeWorkspaceTabId();
        // Chips are rebuilt only when the tab count or order changed; otherwise they are updated in place
        boolean rebuild = row.getChildCount() != tabs.size() + 1;
        // The count test allows for the trailing add button. Example: tabs [a, b] with row [a, b,
        // +] passes the count test, and reordering to [b, a] fails the tag test at index 0,
        // forcing a rebuild.
        if (!rebuild) {
            for (int index = 0; index < tabs.size(); index++) {
                if (!tabs.get(index).id.equals(row.getChildAt(index).getTag())) {
                    rebuild = true;
                    break;
                }
            }
        }
        // A rebuild recreates every chip and plays the enter animation on each one. Changes that
        // keep the same ids in the same order only restyle chips.
        if (rebuild) row.removeAllViews();
        for (int index = 0; index < tabs.size(); index++) {
            WorkspaceStore.Tab tab = tabs.get(index);
            boolean active = tab.id.equals(activeId);
            if (rebuild) {
                LinearLayout chip = createChip(tab, active);
                LayoutParams params = new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        BibleUi.dp(activity, tabletSizing ? 44 : 42));
                params.rightMargin = BibleUi.dp(activity, 7);
                row.addView(chip, params);
                BibleUi.enter(chip);
            } else {
                // Safe only because the check above proved that position index holds the chip
                // tagged with this tab's id.
                updateChip((LinearLayout) row.getChildAt(index), tab, active);
            }
        }
        if (rebuild) {
            LayoutParams addParams = new LayoutParams(
                    BibleUi.dp(activity, tabletSizing ? 44 : 40),
                    BibleUi.dp(activity, tabletSizing ? 44 : 40));
            addParams.leftMargin = BibleUi.dp(activity, 1);
            row.addView(addButton, addParams);
        }

        // Updates that only change a label or style keep the current scroll position.
        boolean scrollToActive = rebuild || !Objects.equals(lastActiveId, activeId);
        lastActiveId = activeId;
        if (activeId != null && scrollToActive) {
            // Posted so the scroll runs after layout, when getLeft() of newly added chips is
            // valid. It scrolls so the active chip starts 8dp from the left edge, clamped at 0;
            // for a chip at 5px the target is 0.
            post(() -> {
                for (int index = 0; index < row.getChildCount(); index++) {
                    View child = row.getChildAt(index);
                    if (activeId.equals(child.getTag())) {
                        scroller.smoothScrollTo(
                                Math.max(0, child.getLeft() - BibleUi.dp(activity, 8)), 0);
                        return;
                    }
                }
            });
        }
    }

    /**
     * Child order is fixed: label at 0, close button at 1 holding its icon at 0. updateChip reads
     * them by position. The tag is the tab id, which refresh and the scroll-to-active lookup
     * depend on.
     */
    private LinearLayout createChip(WorkspaceStore.Tab tab, boolean active) {
        LinearLayout chip = BibleUi.row(activity);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(
                BibleUi.dp(activity, tabletSizing ? 15 : 13), 0,
                BibleUi.dp(activity, 3), 0);
        chip.setMinimumWidth(BibleUi.dp(activity, tabletSizing ? 136 : 112));
        chip.setBackground(BibleUi.rounded(
                activity, active ? 0xffe4ddff : 0xfffdfdff, 23));
        chip.setTag(tab.id);
        chip.setSelected(active);
        String text = tab.label == null ? "Bible" : tab.label;
        chip.setContentDescription(AppText.get(R.string.ui_onglet_2a3aa80) + text
                + AppText.get(active ? R.string.ui_actif_82fd2d3 : R.string.ui_maintenir_pour_deplacer_032707a));

        TextView label = BibleUi.text(activity, text, 14,
                active ? 0xff7052ff : 0xff111111);
        label.setTypeface(BibleUi.sans(activity, active ? 600 : 500));
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxWidth(BibleUi.dp(activity, tabletSizing ? 220 : 184));
        chip.addView(label, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The close button is clickable on its own, so a tap there closes the tab through
        // closeWorkspaceTab instead of reaching the chip's open listener.
        FrameLayout close = new FrameLayout(activity);
        close.setContentDescription(AppText.get(R.string.ui_fermer_longlet_21a4bb9) + text);
        close.setFocusable(true);
        close.setClickable(true);
        close.setBackground(BibleUi.ripple(
                activity,
                BibleUi.rounded(activity,
                        active ? 0xfffdfdff : BibleUi.background(activity), 18),
                0x227052ff));
        close.addView(new BibleIconView(
                        activity, "close",
                        BibleUi.textColor(activity,
                                active ? 0xff7052ff : 0xff70758d)),
                new FrameLayout.LayoutParams(
                        BibleUi.dp(activity, tabletSizing ? 15 : 13),
                        BibleUi.dp(activity, tabletSizing ? 15 : 13),
                        Gravity.CENTER));
        LayoutParams closeParams = new LayoutParams(
                BibleUi.dp(activity, tabletSizing ? 40 : 36),
                BibleUi.dp(activity, tabletSizing ? 40 : 36));
        closeParams.leftMargin = BibleUi.dp(activity, 2);
        chip.addView(close, closeParams);
        close.setOnClickListener(view -> activity.closeWorkspaceTab(tab.id));
        BibleUi.pressAnimation(close);

        chip.setOnClickListener(view -> activity.openWorkspaceTab(tab.id));
        // Every chip is both a drag source through the long press and a drop target through its
        // drag listener.
        chip.setOnLongClickListener(view -> beginDrag(chip, tab.id));
        chip.setOnDragListener((view, event) -> handleDrop(chip, tab.id, event));
        BibleUi.pressAnimation(chip);
        return chip;
    }

    /**
     * A null label is shown as "Bible". When both the text and the selected state are unchanged it
     * returns early, skipping all restyling.
     */
    private void updateChip(LinearLayout chip, WorkspaceStore.Tab tab, boolean active) {
        TextView label = (TextView) chip.getChildAt(0);
        FrameLayout close = (FrameLayout) chip.getChildAt(1);
        BibleIconView closeIcon = (BibleIconView) close.getChildAt(0);
        String text = tab.label == null ? "Bible" : tab.label;
        if (text.contentEquals(label.getText()) && chip.isSelected() == active) return;

        if (!text.equals(label.getText().toString())) label.setText(text);
        label.setTextColor(BibleUi.textColor(activity, active ? 0xff7052ff : 0xff111111));
        label.setTypeface(BibleUi.sans(activity, active ? 600 : 500));
        closeIcon.setColor(BibleUi.textColor(activity, active ? 0xff7052ff : 0xff70758d));
        // The old background cross-fades into the new one over 220 ms instead of switching at
        // once. setSelected runs after this block so the comparison above sees the previous state.
        if (chip.isSelected() != active) {
            Drawable oldBackground = chip.getBackground();
            GradientDrawable newBackground = BibleUi.rounded(
                    activity,
                    active ? 0xffe4ddff : 0xfffdfdff, 23);
            if (oldBackground != null) {
                TransitionDrawable transition = new TransitionDrawable(
                        new Drawable[]{oldBackground, newBackground});
                transition.setCrossFadeEnabled(true);
                chip.setBackground(transition);
                transition.startTransition(220);
            } else {
                chip.setBackground(newBackground);
            }
            chip.setSelected(active);
        }
        chip.setContentDescription(AppText.get(R.string.ui_onglet_2a3aa80) + text
                + AppText.get(active ? R.string.ui_actif_82fd2d3 : R.string.ui_maintenir_pour_deplacer_032707a));
        close.setContentDescription(AppText.get(R.string.ui_fermer_longlet_21a4bb9) + text);
    }

    /**
     * The tab id travels both as local state and as plain-text clip data; handleDrop prefers the
     * local state. The boolean result becomes the long-click listener's return value.
     */
    private boolean beginDrag(View chip, String tabId) {
        chip.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return chip.startDragAndDrop(
                ClipData.newPlainText("bible-workspace-tab", tabId),
                new View.DragShadowBuilder(chip), tabId, 0);
    }

    private boolean handleDrop(View chip, String targetId, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Chips only accept drags carrying plain text. Returning false here means this
                // chip gets no further events for that drag.
                return event.getClipDescription() != null
                        && event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
            case DragEvent.ACTION_DRAG_ENTERED:
                chip.animate().scaleX(1.035f).scaleY(1.035f).setDuration(120).start();
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                chip.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                return true;
            case DragEvent.ACTION_DROP:
                // Local state exists only for drags started in this app. Otherwise the id is read
                // from the first clip item, and it stays null when there is none.
                Object localState = event.getLocalState();
                String sourceId = localState instanceof String
                        ? (String) localState
                        : event.getClipData() == null || event.getClipData().getItemCount() == 0
                        ? null : event.getClipData().getItemAt(0).coerceToText(activity).toString();
                // Dropping on the right half places the dragged tab after the target
                boolean after = event.getX() >= chip.getWidth() / 2f;
                // For a chip 120px wide, a drop at x = 60 counts as after and x = 59 as before.
                // sourceId may be null here.
                activity.moveWorkspaceTab(sourceId, targetId, after);
                return true;
            // Other actions, such as location updates, are simply acknowledged.
            default:
                return true;
        }
    }
}
