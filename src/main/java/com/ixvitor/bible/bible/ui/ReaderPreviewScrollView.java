/*
 * Horizontal scroller that decides, per gesture, whether it or its parent owns the touch. On
 * ACTION_DOWN it stops the parent from intercepting. Once the finger moves past the touch slop on
 * either axis, it keeps a mostly horizontal gesture and hands a mostly vertical one back to the
 * parent.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

final class ReaderPreviewScrollView extends HorizontalScrollView {
    private final int slop;
    private float downX;
    private float downY;
    /**
     * 0 until the gesture's direction is known, then 1 for horizontal or 2 for vertical; reset on
     * each ACTION_DOWN.
     */
    private int axis;

    ReaderPreviewScrollView(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            axis = 0;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE && axis == 0) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            if (Math.max(dx, dy) > slop) {
                // Equal movement counts as horizontal.
                axis = dx >= dy ? 1 : 2;
                if (axis == 2 && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A vertical gesture is never intercepted here, which leaves it to the parent.
        return axis != 2 && super.onInterceptTouchEvent(event);
    }
}
