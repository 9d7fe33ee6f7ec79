/*
 * Widens the clickable area of each child in a row so that it covers the row's full height, both
 * for touches and for accessibility services. On a down event, it picks the first visible,
 * enabled, clickable child whose stretched bounds contain the touch. It then forwards that
 * gesture's events to a standard TouchDelegate for that child until the finger lifts or the
 * gesture is cancelled. Bounds are recomputed from the current layout on each down event and on
 * each accessibility query.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extends the touch area of every interactive child in a row to the row's full height,
 * for touch input and accessibility alike.
 */
final class CompactTouchTargets extends TouchDelegate {
    private final ViewGroup row;
    /**
     * The delegate chosen on the last down event. It is reused for the rest of that gesture and
     * cleared at its end.
     */
    private TouchDelegate active;

    static void attach(ViewGroup row) {
        row.setTouchDelegate(new CompactTouchTargets(row));
    }

    private CompactTouchTargets(ViewGroup row) {
        // The base bounds are an empty Rect because this class chooses the target itself on every
        // gesture instead of using one fixed area.
        super(new Rect(), row);
        this.row = row;
    }

    private Rect bounds(View child) {
        Rect target = new Rect();
        child.getHitRect(target);
        // Stretch the hit area vertically over the whole row.
        target.top = 0;
        target.bottom = row.getHeight();
        return target;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // The target is chosen only on down events. Later move and up events keep going to the
        // same child even if the finger leaves its area.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            active = null;
            for (int index = 0; index < row.getChildCount(); index++) {
                View child = row.getChildAt(index);
                // Hidden, disabled or non-clickable children are skipped, so they never take
                // touches from their neighbors.
                if (child.getVisibility() != View.VISIBLE || !child.isEnabled() || !child.isClickable()) continue;
                Rect target = bounds(child);
                if (target.contains((int) event.getX(), (int) event.getY())) {
                    // When stretched areas overlap, the child that comes first in the row wins.
                    active = new TouchDelegate(target, child);
                    break;
                }
            }
        }
        TouchDelegate delegate = active;
        // When no child was hit, handled stays false and the row processes the event normally.
        if (delegate != null) handled = delegate.onTouchEvent(event);
        // Clearing after forwarding lets the child still receive its up or cancel event before the
        // delegate is dropped.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            active = null;
        }
        return handled;
    }

    /**
     * Exposes the same stretched areas to accessibility services, one region per eligible child,
     * in child order.
     */
    @Override public AccessibilityNodeInfo.TouchDelegateInfo getTouchDelegateInfo() {
        Map<Region, View> regions = new LinkedHashMap<>();
        for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            if (child.getVisibility() != View.VISIBLE || !child.isEnabled() || !child.isClickable()) continue;
            Rect target = bounds(child);
            // Empty rectangles, such as children not laid out yet, are left out of the map.
            if (!target.isEmpty()) regions.put(new Region(target), child);
        }
        // With no regions, the base class answers instead of an empty map.
        return regions.isEmpty() ? super.getTouchDelegateInfo()
                : new AccessibilityNodeInfo.TouchDelegateInfo(regions);
    }
}
