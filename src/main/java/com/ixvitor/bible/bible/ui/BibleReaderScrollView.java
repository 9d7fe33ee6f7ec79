/*
 * Scroll container for the reader that centers or restores a chosen row, pads the content so edge
 * rows can reach the center, and lets the user's touch cancel that positioning. Setting following
 * freezes scroll animation. When rebased fling is enabled, inertia comes from an OverScroller
 * owned by this view rather than ScrollView's. A pre-draw listener installed on attach samples
 * that fling and applies padding and centering before each frame. A content rebase is bracketed by
 * stopFlingBeforeRebase and finishContentRebase. Drag and fling progress made meanwhile is
 * reapplied onto the new scroll position.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.ixvitor.bible.bible.model.VerseCenterPosition;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * ScrollView owned by the reader. The user's touch stops programmatic centering;
 * following temporarily pauses scrolling. With rebased fling enabled, inertia is
 * driven by a reader-owned scroller so content can be rebased while it moves.
 */
class BibleReaderScrollView extends ScrollView {
    private Runnable onUserTouch;
    private boolean following;
    private boolean bibleEdges;
    /**
     * Content paddings captured when a new content view is first enabled. The edge padding is
     * added to them, and disableBibleEdges restores them.
     */
    private View centeredContent; private int baseTop; private int baseBottom;
    /**
     * The row is fetched again on each frame. The validity check runs first and cancels centering
     * once it turns false.
     */
    private Supplier<View> centeredRow; private BooleanSupplier centerValid;
    private Runnable centerComplete;
    /**
     * Null means center the row. Otherwise the row's top is placed this many pixels below the
     * viewport top.
     */
    private Integer restoredViewportTop;
    /**
     * True only during the centering scrollTo, exposed through isCentering so scroll callbacks
     * fired inside it can tell it from user scrolling.
     */
    private boolean positioningCenter;
    private OverScroller readerMotion;
    /**
     * Difference added to the scroller's Y to get the real scroll Y. It is set after a rebase and
     * adjusted whenever computeScroll clamps.
     */
    private int motionOffsetY;
    /**
     * True only while dispatching an ACTION_DOWN that stopped a running reader fling.
     */
    private boolean interruptedFlingOnDown;
    private boolean rebasedFlingEnabled;
    /**
     * rebaseMotionY is the scroller's Y when the rebase began. rebaseTouchDelta totals the scroll
     * caused by drags during the rebase.
     */
    private boolean rebasingContent; private int rebaseMotionY; private int rebaseTouchDelta;
    private String diagnosticLabel = "lecteur";
    private long lastDiagnosticScroll;
    private long lastDiagnosticMove;

    BibleReaderScrollView(Context context) { super(context); }

    /** Sets the label prefixed to diagnostic events. */
    void setDiagnosticLabel(String label) { diagnosticLabel = label; }

    private void diagnosticState(String reason) {
        if (!ReaderPerformanceDiagnostics.active()) return;
        ReaderPerformanceDiagnostics.event(diagnosticLabel + " " + reason
                + " y=" + getScrollY()
                + " range=" + contentScrollRange()
                + " following=" + following
                + " centered=" + hasCenterTarget()
                + " rebase=" + rebasingContent
                + " fling=" + (readerMotion != null && !readerMotion.isFinished())
                + " engine=" + rebasedFlingEnabled
                + " viewport=" + getWidth() + "x" + getHeight());
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Diagnostics are throttled to one scroll event per 100 ms.
        if (!ReaderPerformanceDiagnostics.active()
                || SystemClockUptime() - lastDiagnosticScroll < 100L) return;
        lastDiagnosticScroll = SystemClockUptime();
        diagnosticState("scroll delta=" + (top - oldTop));
    }

    private static long SystemClockUptime() { return SystemClock.uptimeMillis(); }

    /** Enables the reader-owned rebased motion path. */
    void enableRebasedFling() {
        rebasedFlingEnabled = true;
        readerMotion = new OverScroller(getContext());
    }

    private void cancelReaderMotion() {
        if (readerMotion != null) readerMotion.forceFinished(true);
        motionOffsetY = 0;
    }

    /** Cancels all reader-owned inertia and any pending rebase. */
    void resetContentMotion() {
        cancelReaderMotion();
        rebasingContent = false;
        rebaseTouchDelta = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Measures how far a drag moved the view, counted only while a rebase is pending.
        int before = getScrollY();
        boolean handled = super.onTouchEvent(event);
        if (rebasingContent && event.getActionMasked() == MotionEvent.ACTION_MOVE)
            rebaseTouchDelta += getScrollY() - before;
        return handled;
    }

    /**
     * The result is child height plus vertical margins minus the padded viewport height, floored
     * at 0. Example: a 3000 px child in a 1000 px viewport with no padding or margins gives 2000.
     */
    private int contentScrollRange() {
        if (getChildCount() == 0) return 0;
        View child = getChildAt(0);
        int childMargins = child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin
                + ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin : 0;
        return Math.max(0, child.getHeight() + childMargins - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void fling(int velocityY) {
        if (!rebasedFlingEnabled) { super.fling(velocityY); return; }
        cancelReaderMotion();
        // After cancelling, following or a zero velocity leaves no inertia.
        if (following || velocityY == 0) return;
        // Bounds are effectively unlimited because content may be rebased mid-fling. Clamping
        // happens per frame in computeScroll against the current range.
        readerMotion.fling(0, getScrollY(), 0, velocityY, 0, 0, -1_000_000_000, 1_000_000_000);
        // A fling starting mid-rebase resets the baseline, so only motion from now on is carried
        // over.
        if (rebasingContent) rebaseMotionY = readerMotion.getCurrY();
        postInvalidateOnAnimation();
    }

    /**
     * adjacentScrollY is the position in the rebased content matching the old view. Drag and fling
     * progress since the rebase began are added, then clamped. Example: 500 + 40 drag + 120 fling
     * gives 660 if within range. motionOffsetY is then rebased so the running fling continues from
     * 660 without a jump.
     */
    void finishContentRebase(int adjacentScrollY) {
        boolean moving = rebasedFlingEnabled && readerMotion != null && !readerMotion.isFinished();
        int continuingMotion = 0;
        if (moving) {
            readerMotion.computeScrollOffset();
            if (rebasingContent) continuingMotion = readerMotion.getCurrY() - rebaseMotionY;
        }
        int adjusted = Math.max(0, Math.min(contentScrollRange(),
                adjacentScrollY + rebaseTouchDelta + continuingMotion));
        rebaseTouchDelta = 0;
        if (moving) motionOffsetY = adjusted - readerMotion.getCurrY();
        scrollTo(0, adjusted);
        rebasingContent = false;
        diagnosticState("rebase-finish target=" + adjacentScrollY + " motion=" + continuingMotion);
        // computeScroll was frozen during the rebase, so animation frames must be requested again
        // for a fling still running.
        if (readerMotion != null && !readerMotion.isFinished()) postInvalidateOnAnimation();
    }

    /** Runs the action at the first pre-draw with no pending layout. */
    void afterContentLayout(Runnable action) {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Returning true lets the frame draw while the listener keeps waiting for layout
                // to settle.
                if (isLayoutRequested() || getChildCount() > 0
                        && getChildAt(0).isLayoutRequested()) return true;
                // Removed before running, so the action runs once.
                if (getViewTreeObserver().isAlive())
                    getViewTreeObserver().removeOnPreDrawListener(this);
                action.run();
                return true;
            }
        });
        invalidate();
    }

    /** Enables symmetric edge padding on the centered content. */
    void enableBibleEdges(View content) {
        // Base paddings are captured only for new content, so repeat calls never record already
        // padded values.
        if (centeredContent != content) {
            centeredContent = content;
            baseTop = content.getPaddingTop(); baseBottom = content.getPaddingBottom();
        }
        bibleEdges = true; requestLayout();
    }

    /** Restores the content's base paddings. */
    void disableBibleEdges() {
        cancelCenter(); bibleEdges = false;
        if (centeredContent != null) centeredContent.setPadding(centeredContent.getPaddingLeft(),
                baseTop, centeredContent.getPaddingRight(), baseBottom);
        centeredContent = null;
    }

    /** Centers a row once the content is laid out. */
    void centerOn(View content, Supplier<View> row, BooleanSupplier stillValid, Runnable complete) {
        restoredViewportTop = null;
        // All inertia is cancelled, and super.fling(0) stops the platform fling on the default
        // path. invalidate then triggers the pre-draw that performs the centering.
        resetContentMotion();
        if (!rebasedFlingEnabled) super.fling(0);
        enableBibleEdges(content); centeredRow = row; centerValid = stillValid;
        centerComplete = complete; invalidate();
    }

    /** Like centerOn, but places the row at the given offset from the viewport top. */
    void restoreRowAt(View content, Supplier<View> row, BooleanSupplier stillValid,
                      int viewportTop, Runnable complete) {
        // Set after centerOn because centerOn clears it.
        centerOn(content, row, stillValid, complete); restoredViewportTop = viewportTop;
    }

    void cancelCenter() { centeredRow = null; centerValid = null; centerComplete = null; restoredViewportTop = null; }

    boolean isRebasingContent() { return rebasingContent; }

    boolean isCentering() { return positioningCenter; }

    boolean hasCenterTarget() { return centeredRow != null; }

    /** Applies the edge padding and the pending center scroll before each draw. */
    private void positionCenteredVerse() {
        // If the padding must change, it is set and this frame stops there. The scroll waits for a
        // later pre-draw once the resulting layout is done.
        if (bibleEdges && centeredContent != null && getHeight() > 0) {
            int edge = VerseCenterPosition.edgePadding(getHeight() - getPaddingTop() - getPaddingBottom());
            if (centeredContent.getPaddingTop() != baseTop + edge
                    || centeredContent.getPaddingBottom() != baseBottom + edge) {
                centeredContent.setPadding(centeredContent.getPaddingLeft(), baseTop + edge,
                        centeredContent.getPaddingRight(), baseBottom + edge);
                return;
            }
        }
        if (centeredRow == null) return;
        if (centerValid != null && !centerValid.getAsBoolean()) { cancelCenter(); return; }
        View row = centeredRow.get();
        // Centering waits until the row and every layout in between are measured.
        if (row == null || row.getHeight() <= 0 || getHeight() <= 0 || row.isLayoutRequested()
                || centeredContent.isLayoutRequested() || isLayoutRequested()) return;
        int rowTop = row.getTop();
        ViewParent parent = row.getParent();
        // Sums the tops of each ancestor to get the row's top in content coordinates. Rows outside
        // this view are skipped.
        while (parent instanceof View && parent != this) { rowTop += ((View) parent).getTop(); parent = parent.getParent(); }
        if (parent != this) return;
        // Example of the restore case: rowTop 1200 with offset 300 scrolls to 900.
        int target = restoredViewportTop == null
                ? VerseCenterPosition.scrollY(rowTop, row.getHeight(), getHeight(),
                getPaddingTop(), getPaddingBottom())
                : Math.max(0, rowTop - restoredViewportTop);
        positioningCenter = true; scrollTo(0, target); positioningCenter = false;
        // The callback is cleared before running, so it fires once. The row target stays set, and
        // later frames keep re-pinning it until cancelled.
        if (centerComplete != null) { Runnable done = centerComplete; centerComplete = null; done.run(); }
    }

    void setOnUserTouch(Runnable callback) { onUserTouch = callback; }

    void setFollowing(boolean value) {
        // Any change of mode also stops fling motion.
        if (following == value) return;
        cancelReaderMotion();
        if (!rebasedFlingEnabled) super.fling(0);
        following = value;
    }

    void stopFlingBeforeRebase() {
        diagnosticState("rebase-start");
        // The reader fling is not stopped. computeScroll freezes while rebasing, and the baseline
        // is recorded only on the first call, so repeated calls keep the original start.
        if (rebasedFlingEnabled) {
            if (!rebasingContent) {
                rebaseTouchDelta = 0;
                rebaseMotionY = readerMotion != null ? readerMotion.getCurrY() : 0;
            }
            rebasingContent = true;
            return;
        }
        if (!following) super.fling(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (ReaderPerformanceDiagnostics.active()) {
            int action = event.getActionMasked();
            long now = SystemClockUptime();
            if (action != MotionEvent.ACTION_MOVE || now - lastDiagnosticMove >= 100L) {
                lastDiagnosticMove = now;
                diagnosticState("touch action=" + action + " pointerY=" + Math.round(event.getY()));
            }
        }
        // A new touch ends fling, centering and following before the event is dispatched, then
        // notifies the listener.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            interruptedFlingOnDown = readerMotion != null && !readerMotion.isFinished();
            cancelReaderMotion();
            if (!rebasedFlingEnabled) super.fling(0);
            cancelCenter(); setFollowing(false);
            if (onUserTouch != null) onUserTouch.run();
        }
        try { return super.dispatchTouchEvent(event); }
        finally { interruptedFlingOnDown = false; }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A DOWN that stopped a running reader fling is kept by this ScrollView
        // instead of being handed to a child.
        return super.onInterceptTouchEvent(event)
                || event.getActionMasked() == MotionEvent.ACTION_DOWN && interruptedFlingOnDown;
    }

    @Override
    public void computeScroll() {
        // Following and rebasing freeze any scroll animation.
        if (following || rebasingContent) return;
        if (rebasedFlingEnabled && readerMotion != null && !readerMotion.isFinished()) {
            if (readerMotion.computeScrollOffset()) {
                int desired = readerMotion.getCurrY() + motionOffsetY;
                // The overshoot is folded into motionOffsetY, so a fling continues from the edge
                // position instead of jumping. Example: desired 2100 with range 2000 scrolls to
                // 2000, and the offset drops by 100.
                int clamped = Math.max(0, Math.min(contentScrollRange(), desired));
                motionOffsetY += clamped - desired;
                scrollTo(0, clamped);
                postInvalidateOnAnimation();
            }
            // Returning here keeps ScrollView's own scroller from also moving the view.
            return;
        }
        super.computeScroll();
    }

    private final ViewTreeObserver.OnPreDrawListener sampleDriverBeforeDraw = () -> {
        // Fling sampling is skipped while a center target is set, so it cannot override the pinned
        // row.
        if (centeredRow == null) computeScroll();
        positionCenteredVerse();
        return true;
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(sampleDriverBeforeDraw);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaves no running motion or pending centering behind and drops the pre-draw listener
        // added on attach.
        resetContentMotion(); cancelCenter();
        if (getViewTreeObserver().isAlive())
            getViewTreeObserver().removeOnPreDrawListener(sampleDriverBeforeDraw);
        super.onDetachedFromWindow();
    }
}
