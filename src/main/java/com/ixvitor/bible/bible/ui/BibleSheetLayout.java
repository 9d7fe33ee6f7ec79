/*
 * Lays out a vertical sheet so its other parts always fit and one chosen child gets only the
 * height left over. constrainScroll picks that child and keeps its original height, because
 * onMeasure rewrites the child's layout height on every pass. scrollContainer wraps the layout in
 * a ScrollView that records its own available height in containerMaximum before measuring this
 * layout. The layout then caps itself by that value, by the visible window frame and by any parent
 * limit.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixvitor.bible.bible.sync.BibleSyncActivitySignals;

/** Keeps the other children visible while limiting the scrolling child to the remaining height. */
final class BibleSheetLayout extends LinearLayout {
    private final Activity activity;
    private final Rect visible = new Rect();
    private View scrolling;
    private int requestedHeight;
    private int containerMaximum = Integer.MAX_VALUE;

    BibleSheetLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Reports each new touch to BibleSyncActivitySignals before normal dispatch, whichever
        // child ends up handling it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) BibleSyncActivitySignals.interaction(getContext());
        return super.dispatchTouchEvent(event);
    }

    void constrainScroll(View child) {
        scrolling = child;
        requestedHeight = child.getLayoutParams().height;
    }

    View scrollContainer() {
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // An unspecified height means no limit; otherwise padding is removed and at least
                // 1 px is kept. This must run before super.onMeasure, which measures this layout.
                containerMaximum = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                        ? Integer.MAX_VALUE
                        : Math.max(1, MeasureSpec.getSize(heightSpec)
                        - getPaddingTop() - getPaddingBottom());
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(this);
        scroll.setFillViewport(false);
        return scroll;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        // Fall back to the screen height when the visible frame is empty.
        int availableHeight = visible.height() > 0 ? visible.height()
                : getResources().getDisplayMetrics().heightPixels;
        // Starts from the visible frame height less the BibleUi.dp offset, never below 1, then
        // takes the smallest of that, containerMaximum and any parent limit. For example, 1968,
        // 1800 and 2400 give 1800.
        int maximum = Math.max(1, availableHeight - BibleUi.dp(getContext(), 16f));
        maximum = Math.min(maximum, containerMaximum);
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            int parentMaximum = MeasureSpec.getSize(heightSpec);
            maximum = Math.min(maximum, parentMaximum);
        }
        if (scrolling == null || scrolling.getVisibility() == GONE) {
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maximum,
                    MeasureSpec.AT_MOST));
            return;
        }
        int usedHeight = getPaddingTop() + getPaddingBottom();
        // Other children are measured first: a fixed height stays exact, while wrap or match
        // height may use up to the full maximum. Their heights and margins, plus padding, give the
        // space already used.
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child == scrolling || child.getVisibility() == GONE) continue;
            LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) child.getLayoutParams();
            int childWidth = getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight()
                            + margins.leftMargin + margins.rightMargin, margins.width);
            int childHeight = margins.height >= 0 ? MeasureSpec.makeMeasureSpec(margins.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST);
            child.measure(childWidth, childHeight);
            usedHeight += child.getMeasuredHeight() + margins.topMargin + margins.bottomMargin;
        }
        LinearLayout.LayoutParams sheetMargins = (LinearLayout.LayoutParams) scrolling.getLayoutParams();
        // For example, with a maximum of 1800 and 600 px used, a scrolling child with no margins
        // gets at most 1200 px.
        int scrollMaximum = Math.max(0, maximum - usedHeight
                - sheetMargins.topMargin - sheetMargins.bottomMargin);
        // With no room left inside an enclosing ScrollView, drop the height limit and let that view scroll.
        if (scrollMaximum <= 0 && getParent() instanceof ScrollView) {
            // MATCH_PARENT has nothing to fill under an unspecified spec, so it becomes
            // WRAP_CONTENT. Any other requested height is restored as given.
            sheetMargins.height = requestedHeight != ViewGroup.LayoutParams.MATCH_PARENT
                    ? requestedHeight
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return;
        }
        // A wrap-content child is measured against the remaining space and its height is pinned to
        // the result. A MATCH_PARENT request fills all of scrollMaximum, and a fixed height is cut
        // down to it.
        if (requestedHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int childWidth = getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight()
                            + sheetMargins.leftMargin + sheetMargins.rightMargin, sheetMargins.width);
            scrolling.measure(childWidth, MeasureSpec.makeMeasureSpec(scrollMaximum, MeasureSpec.AT_MOST));
            sheetMargins.height = Math.min(scrolling.getMeasuredHeight(), scrollMaximum);
        } else sheetMargins.height = Math.min(requestedHeight < 0 ? scrollMaximum : requestedHeight, scrollMaximum);
        // LinearLayout then measures the scrolling child using the rewritten layout height.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST));
    }
}
