/*
 * Holds the reader and floats one selection-action panel over it, placed beside an anchor view
 * that must stay inside the reader. showActions wraps the caller's content in a scrollable panel.
 * While the host is attached, any layout pass or scroll in the window queues at most one placement
 * per animation frame. positionActions sizes the panel, takes a side from
 * ReaderSelectionPlacement, and drops the panel once the anchor leaves the reader.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

final class ReaderSelectionHost extends FrameLayout {
    private final BibleReaderScrollView reader;
    /**
     * Buffers reused on every placement for the anchor's visible rectangle and the host's
     * on-screen position.
     */
    private final Rect visible = new Rect();
    private final int[] location = new int[2];
    private final Runnable placement = () -> {
        placementQueued = false;
        positionActions();
    };
    private final ViewTreeObserver.OnGlobalLayoutListener layoutPlacement = this::requestPlacement;
    private final ViewTreeObserver.OnScrollChangedListener scrollPlacement = this::requestPlacement;
    private FrameLayout floatingPanel;
    private ScrollView actionScroll;
    private View actionContent;
    private View anchor;
    private boolean placementQueued;
    /**
     * Last side from ReaderSelectionPlacement (-1 above, 1 below), fed back in so the panel does
     * not flip sides. It is 0 after hideActions, meaning no side yet.
     */
    private int placementSide;

    ReaderSelectionHost(Context context, BibleReaderScrollView reader) {
        super(context);
        this.reader = reader;
        setClipChildren(false);
        addView(reader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void requestPlacement() {
        // Nothing is queued without a panel, and a second request before the frame runs is
        // dropped.
        if (floatingPanel == null || placementQueued) return;
        placementQueued = true;
        // Position the panel on the next animation frame, once per frame at most.
        postOnAnimation(placement);
    }

    /**
     * Returns false and leaves any current panel in place when localAnchor is not inside the
     * reader; otherwise it replaces the panel. content must have no parent yet, since addView
     * rejects a view that already has one.
     */
    boolean showActions(View localAnchor, View content) {
        if (!containsVerse(localAnchor)) return false;
        hideActions();
        anchor = localAnchor;
        floatingPanel = new FrameLayout(getContext());
        floatingPanel.setClipChildren(false);
        floatingPanel.setElevation(BibleUi.dp(getContext(), 8));
        actionContent = content;
        actionScroll = new ScrollView(getContext());
        actionScroll.setFillViewport(false);
        actionScroll.setVerticalScrollBarEnabled(false);
        actionScroll.addView(content, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        floatingPanel.addView(actionScroll, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        params.leftMargin = BibleUi.dp(getContext(), 8);
        params.rightMargin = BibleUi.dp(getContext(), 8);
        addView(floatingPanel, params);
        bringChildToFront(floatingPanel);
        requestLayout();
        requestPlacement();
        return true;
    }

    void hideActions() {
        // Dropping the queued frame and resetting the flag together lets the next requestPlacement
        // post again.
        removeCallbacks(placement);
        placementQueued = false;
        placementSide = 0;
        if (floatingPanel != null) removeView(floatingPanel);
        floatingPanel = null;
        anchor = null;
        actionContent = null;
        actionScroll = null;
    }

    boolean hasActions(View content) {
        return floatingPanel != null && content != null && content == actionContent
                && content.getParent() == actionScroll;
    }

    void positionActions() {
        if (floatingPanel == null) return;
        if (!containsVerse(anchor)) {
            hideActions();
            return;
        }
        int margin = BibleUi.dp(getContext(), 2);
        // Panel width is the host width less the 8dp side margins set in showActions.
        int hostWidth = getWidth() - BibleUi.dp(getContext(), 16);
        int original = actionContent.getMeasuredHeight();
        // Content that has not been measured yet is measured at that exact width with free height,
        // to learn its natural height.
        if (original <= 0 && hostWidth > 0) {
            actionContent.measure(
                    MeasureSpec.makeMeasureSpec(hostWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            original = actionContent.getMeasuredHeight();
        }
        if (getHeight() <= 0 || original <= 0) return;
        // Caps the panel at the host height less both margins: content 900px tall in a 600px host
        // with a 5px margin gets 590px and scrolls.
        int actionHeight = Math.min(original, Math.max(1, getHeight() - margin * 2));
        FrameLayout.LayoutParams scrollParams =
                (FrameLayout.LayoutParams) actionScroll.getLayoutParams();
        if (scrollParams.height != actionHeight) {
            scrollParams.height = actionHeight;
            actionScroll.setLayoutParams(scrollParams);
        }
        LayoutParams fixed = (LayoutParams) floatingPanel.getLayoutParams();
        if (fixed.height != actionHeight) {
            fixed.height = actionHeight;
            floatingPanel.setLayoutParams(fixed);
        }
        // Lowest allowed top edge; it never goes above margin, even when the panel fills the host.
        int below = Math.max(margin, getHeight() - actionHeight - margin);
        int position;
        if (anchor.getGlobalVisibleRect(visible)) {
            // The visible rectangle is relative to the window, so the host's offset must be too.
            getLocationInWindow(location);
            ReaderSelectionPlacement next =
                    ReaderSelectionPlacement.choose(getHeight(), actionHeight, margin,
                            visible.top - location[1], visible.bottom - location[1],
                            placementSide, BibleUi.dp(getContext(), 16));
            placementSide = next.side;
            position = next.y;
        } else {
            int[] started = new int[2];
            anchor.getLocationOnScreen(started);
            getLocationOnScreen(location);
            // The anchor is off screen. If its bottom is at or above the host's top, it has
            // scrolled off upward, so the panel goes to the top margin; otherwise it goes to the
            // bottom.
            position = started[1] + anchor.getHeight() <= location[1] ? margin : below;
        }
        floatingPanel.setTranslationY(Math.max(margin, Math.min(below, position)));
    }

    /**
     * True when some ancestor of view is the reader; false for null or for a view outside the
     * reader.
     */
    private boolean containsVerse(View view) {
        for (ViewParent parent = view == null ? null : view.getParent();
             parent != null; parent = parent.getParent()) {
            if (parent == reader) return true;
        }
        return false;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutPlacement);
        getViewTreeObserver().addOnScrollChangedListener(scrollPlacement);
        requestPlacement();
    }

    @Override protected void onDetachedFromWindow() {
        hideActions();
        // Removing listeners from a dead observer throws, hence the isAlive check.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutPlacement);
            getViewTreeObserver().removeOnScrollChangedListener(scrollPlacement);
        }
        super.onDetachedFromWindow();
    }
}
