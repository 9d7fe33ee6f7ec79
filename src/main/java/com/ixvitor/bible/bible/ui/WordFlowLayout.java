/*
 * Places child views in wrapping rows, left to right or right to left, with a 7 dp gap between
 * items and between rows, and never splits a child. onMeasure and onLayout apply the same wrapping
 * rule, so the placed rows match the measured size, and both skip GONE children.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Simple word-level flow: each token remains a complete linguistic unit. */
final class WordFlowLayout extends ViewGroup {
    private final int gap;

    WordFlowLayout(Context context) {
        super(context);
        gap = BibleUi.dp(context, 7);
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The width is kept at least 1 so the AT_MOST spec stays positive even when the padding
        // exceeds the width.
        int available = Math.max(1, MeasureSpec.getSize(widthSpec)
                - getPaddingLeft() - getPaddingRight());
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int used = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            // A child may use at most one full row of width, and its height is unconstrained.
            child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Wrap when the child plus one gap does not fit, but never for the first child in a
            // row, so an over-wide child gets a row of its own; with 100 available, x at 60 and
            // width 40, the sum 107 exceeds 100 and the child wraps.
            if (x > 0 && x + gap + width > available) {
                used = Math.max(used, x);
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += (x == 0 ? 0 : gap) + width;
            rowHeight = Math.max(rowHeight, height);
        }
        // The reported width is that of the widest row, so a short flow hugs its content.
        used = Math.max(used, x);
        setMeasuredDimension(
                resolveSize(Math.max(getSuggestedMinimumWidth(),
                        used + getPaddingLeft() + getPaddingRight()), widthSpec),
                resolveSize(Math.max(getSuggestedMinimumHeight(),
                        y + rowHeight + getPaddingTop() + getPaddingBottom()), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        boolean rightToLeft = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Here x already includes the gap after the previous child, so x + width equals the
            // measure pass's x + gap + width.
            if (x > 0 && x + width > available) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            // In right-to-left layout, x is measured from the right padding edge.
            int childLeft = rightToLeft
                    ? getWidth() - getPaddingRight() - x - width
                    : getPaddingLeft() + x;
            child.layout(childLeft, y, childLeft + width, y + height);
            x += width + gap;
            rowHeight = Math.max(rowHeight, height);
        }
    }
}
