/*
 * Lets the user drag a Bible sheet downward to dismiss its dialog, or animates the sheet back to
 * rest if the release is too short or too slow. attach puts one DragListener on the draggable
 * handle, but that listener moves the content view, so touches on the handle translate the whole
 * content. The active pointer, start position, velocity tracker and dragging flag live in the
 * listener between events and are reset on every down, up and cancel. A release calls either
 * animateDismiss, which closes the dialog only when its animation ends, or animateBack.
 */
package com.ixvitor.bible.bible.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

/** Applies touch-drag dismissal to Bible sheets. */
final class BibleSheetDragDismiss {
    private BibleSheetDragDismiss() {}

    /**
     * Does nothing if any argument is null. contentView, not draggableSheet, becomes the
     * listener's sheet, so it is the view that moves.
     */
    static void attach(Activity activity, Dialog dialog, View contentView, View draggableSheet) {
        if (activity == null || dialog == null || contentView == null || draggableSheet == null) return;
        draggableSheet.setContentDescription(AppText.get(R.string.ui_faire_glisser_vers_le_bas_pour_fermer_151dae8));
        draggableSheet.setOnTouchListener(new DragListener(activity, dialog, contentView));
    }

    private static final class DragListener implements View.OnTouchListener {
        /**
         * Thresholds are in dp and scaled by density when compared. With density 2, a release
         * dismisses at 192 px, or at 56 px when moving down at 1700 px/s or more.
         */
        private static final float DISMISS_DISTANCE_DP = 96f;
        private static final float DISMISS_VELOCITY_DP_PER_SECOND = 850f;
        private static final float FLING_DISTANCE_DP = 28f;
        private static final long ANIMATION_MS = 190L;

        private final Activity activity;
        private final Dialog dialog;
        private final View sheet;
        private final float density;
        private final int touchSlop;
        private VelocityTracker velocityTracker;
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private float downRawY;
        private float startTranslationY;
        private boolean dragging;

        DragListener(Activity activity, Dialog dialog, View sheet) {
            this.activity = activity;
            this.dialog = dialog;
            this.sheet = sheet;
            density = activity.getResources().getDisplayMetrics().density;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops any running dismiss or return animation so a new drag picks up from
                    // wherever the sheet is. Clamping the start translation at zero keeps the drag
                    // from starting above rest.
                    sheet.animate().cancel();
                    sheet.setAlpha(1f);
                    recycleVelocityTracker();
                    velocityTracker = VelocityTracker.obtain();
                    activePointerId = event.getPointerId(event.getActionIndex());
                    downRawY = event.getRawY();
                    startTranslationY = Math.max(0f, sheet.getTranslationY());
                    dragging = false;
                    velocityTracker.addMovement(event);
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // When the tracked finger lifts, another finger takes over: index 0, or index
                    // 1 if index 0 was the one lifting. Rebasing the start positions on the
                    // remaining finger keeps the sheet from jumping.
                    if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                        int replacement = event.getActionIndex() == 0 ? 1 : 0;
                        if (replacement < event.getPointerCount()) {
                            activePointerId = event.getPointerId(replacement);
                            downRawY = rawYForIndex(event, replacement);
                            startTranslationY = Math.max(0f, sheet.getTranslationY());
                        }
                    }
                    if (velocityTracker != null) velocityTracker.addMovement(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (velocityTracker != null) velocityTracker.addMovement(event);
                    int index = event.findPointerIndex(activePointerId);
                    if (index < 0) return true;
                    float deltaY = rawYForIndex(event, index) - downRawY;
                    // Dragging begins only once the finger is more than the touch slop below where
                    // it went down. Upward motion never starts a drag, and the clamp keeps the
                    // sheet from rising above rest.
                    if (deltaY > touchSlop) dragging = true;
                    if (dragging) sheet.setTranslationY(Math.max(0f, startTranslationY + deltaY));
                    return true;
                case MotionEvent.ACTION_UP:
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // Units of 1000 give the velocity in pixels per second, matching the
                        // density-scaled threshold below.
                        velocityTracker.computeCurrentVelocity(1000);
                    }
                    int upIndex = event.findPointerIndex(activePointerId);
                    // Displacement counts only the finger's movement since the last rebase, not
                    // the sheet's earlier translation. A release above the start counts as zero.
                    float displacement = Math.max(0f, (upIndex < 0 ? event.getRawY() : rawYForIndex(event, upIndex)) - downRawY);
                    float yVelocity = velocityTracker == null ? 0f : velocityTracker.getYVelocity(activePointerId);
                    if (displacement >= dp(DISMISS_DISTANCE_DP)
                            || (displacement >= dp(FLING_DISTANCE_DP)
                                && yVelocity >= DISMISS_VELOCITY_DP_PER_SECOND * density)) {
                        animateDismiss();
                    } else {
                        animateBack();
                    }
                    recycleVelocityTracker();
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture always returns the sheet to rest and never dismisses.
                    animateBack();
                    recycleVelocityTracker();
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    dragging = false;
                    return true;
                default:
                    if (velocityTracker != null) velocityTracker.addMovement(event);
                    return true;
            }
        }

        private void animateDismiss() {
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            // Moves the sheet by the larger of its own height and the screen height, plus 24 dp,
            // so it ends fully off screen before the dialog closes.
            float sheetHeight = Math.max(sheet.getHeight(), height) + dp(24f);
            sheet.animate().cancel();
            sheet.animate()
                    .translationY(sheetHeight)
                    .setDuration(ANIMATION_MS)
                    .setInterpolator(new DecelerateInterpolator(1.4f))
                    .withEndAction(dialog::dismiss)
                    .start();
        }

        private void animateBack() {
            sheet.animate().cancel();
            sheet.animate()
                    .translationY(0f)
                    .setDuration(ANIMATION_MS)
                    .setInterpolator(new DecelerateInterpolator(1.4f))
                    .start();
        }

        private float dp(float value) { return value * density; }

        private static float rawYForIndex(MotionEvent event, int index) {
            // getRawY gives only the first pointer's screen position, so this adds the other
            // pointer's offset from it in view coordinates to get that pointer's screen Y.
            return event.getRawY() + event.getY(index) - event.getY(0);
        }

        private void recycleVelocityTracker() {
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }
    }
}
