/*
 * Covers the host with a full-size view that traces the focus title's outline over 920 ms, fills
 * it, fades it out, then removes it and runs a completion callback. The constructor attaches the
 * view; play starts the trace once; finish shows the full title; dispose detaches everything and
 * runs the callback at most once. cancel tears down the same way but drops the callback first.
 * With system animations off, play goes straight to removal.
 */
package com.ixvitor.bible.bible.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;

/** Draws the focus title stroke by stroke over the host, then fades it out. */
final class FocusTransition {
    private final FrameLayout host;
    private final HandDrawnTitle scene;
    private ValueAnimator animator;
    private Runnable complete;
    private boolean started;
    private boolean disposed;
    private boolean finished;

    FocusTransition(Activity activity, FrameLayout host) {
        this.host = host;
        scene = new HandDrawnTitle(activity);
        scene.setBackgroundColor(BibleUi.background(activity));
        scene.setContentDescription(AppText.get(R.string.ui_mode_focus_053e4d5));
        scene.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        scene.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        scene.setClickable(true); // swallow touches so they do not reach the views beneath
        host.addView(scene, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        scene.bringToFront();
    }

    void play(Runnable complete) {
        // play works once per instance; a transition that was cancelled or already started ignores
        // later calls.
        if (started || disposed) return;
        started = true;
        this.complete = complete;
        // With animations off, finish(false) removes the scene at once and still runs the
        // completion callback.
        if (!ValueAnimator.areAnimatorsEnabled()) { finish(false); return; }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(920);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> scene.setProgress((Float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { finish(true); }
        });
        animator.start();
    }

    /** Shows the full title, then removes the scene, fading it out when animating. */
    private void finish(boolean animate) {
        // Both the animator end and any other caller can reach finish; the flag keeps the fade
        // from starting twice.
        if (finished || disposed) return;
        finished = true;
        scene.setProgress(1f);
        scene.setComplete(true);
        if (!animate || !ValueAnimator.areAnimatorsEnabled()) { dispose(); return; }
        scene.animate().alpha(0f).setDuration(150).withEndAction(this::dispose).start();
    }

    private void dispose() {
        if (disposed) return;
        disposed = true;
        scene.animate().cancel();
        if (scene.getParent() == host) host.removeView(scene);
        if (animator != null) { animator.removeAllUpdateListeners(); animator.removeAllListeners(); animator = null; }
        // The callback is cleared before running so a re-entrant call cannot fire it again.
        Runnable callback = complete;
        complete = null;
        if (callback != null) callback.run();
    }

    /** Removes the scene without running the completion callback. */
    void cancel() {
        // Clearing complete before dispose means cancel never runs the callback, and
        // animator.cancel, which also triggers onAnimationEnd, is stopped by the finished flag.
        if (disposed) return;
        finished = true;
        complete = null;
        if (animator != null) animator.cancel();
        scene.animate().cancel();
        dispose();
    }

    private static final class HandDrawnTitle extends View {
        private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path titlePath = new Path();
        private final Path segmentPath = new Path();
        private final PathMeasure contourMeasure = new PathMeasure();
        private final ArrayList<Path> contours = new ArrayList<>();
        private final ArrayList<Float> contourLengths = new ArrayList<>();
        private float totalLength;
        private float progress;
        private boolean complete;

        private static String title() {
            return AppText.get(R.string.ui_focus_fe7f55b);
        }

        HandDrawnTitle(Activity activity) {
            super(activity);
            titlePaint.setTypeface(BibleUi.serif(activity, 500));
            titlePaint.setTextSize(BibleUi.dp(activity, 56));
            titlePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(BibleUi.accent(activity));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeWidth(BibleUi.dp(activity, 1.8f));
            fillPaint.setColor(BibleUi.textColor(activity, 0xFF111111));
        }

        void setProgress(float value) {
            progress = Math.max(0f, Math.min(1f, value));
            invalidate();
        }

        void setComplete(boolean value) { complete = value; invalidate(); }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            int width = w, height = h;
            titlePath.reset();
            contours.clear();
            contourLengths.clear();
            totalLength = 0f;
            // A zero-sized view keeps an empty outline, so onDraw draws nothing.
            if (width <= 0 || height <= 0) return;
            float available = Math.max(1f, width - BibleUi.dp(getContext(), 40));
            // Shrink the title so it fits the available width.
            float maximumFontSize = BibleUi.dp(getContext(), 56);
            titlePaint.setTextSize(maximumFontSize);
            float measured = titlePaint.measureText(title());
            // The title shrinks proportionally to fit 40 dp inside the width, e.g. measuring 400
            // px at full size with 300 px available gives 0.75 of the 56 dp size.
            float fontSize = measured > available ? maximumFontSize * (available / measured) : maximumFontSize;
            titlePaint.setTextSize(fontSize);
            String title = title();
            titlePaint.getTextPath(title, 0, title.length(), 0f, 0f, titlePath);
            RectF bounds = new RectF(); titlePath.computeBounds(bounds, true);
            if (bounds.isEmpty()) return;
            // Centres the title horizontally and puts its vertical centre at 48 % of the height.
            titlePath.offset((width - bounds.width()) * .5f - bounds.left, height * .48f - bounds.centerY());
            PathMeasure measurer = new PathMeasure(titlePath, false);
            // Each glyph contour is copied with its length so onDraw can trace them one after
            // another; in a do-while, continue still runs nextContour, so zero-length contours are
            // skipped without ending the loop.
            do {
                float length = measurer.getLength();
                if (length <= 0f) continue;
                Path contour = new Path();
                measurer.getSegment(0f, length, contour, true);
                contours.add(contour);
                contourLengths.add(length);
                totalLength += length;
            } while (measurer.nextContour());
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Progress maps onto the summed length of all contours, drawn in order: lengths 100
            // and 200 at progress 0.5 give 150, drawing the first fully and 50 of the second.
            float length = totalLength * progress;
            for (int index = 0; index < contours.size() && length > 0f; index++) {
                float contourLength = contourLengths.get(index);
                float drawn = Math.min(contourLength, length);
                if (drawn > 0f) {
                    contourMeasure.setPath(contours.get(index), false);
                    segmentPath.reset();
                    contourMeasure.getSegment(0f, drawn, segmentPath, true);
                    canvas.drawPath(segmentPath, strokePaint);
                }
                length -= drawn;
                // A partly drawn contour is the current pen position, so later contours stay
                // hidden.
                if (drawn < contourLength) break;
            }
            // The solid fill appears only after setComplete, over the traced strokes.
            if (complete) canvas.drawPath(titlePath, fillPaint);
        }
    }
}
