/*
 * Shows a percentage label and a translucent bar that grows across the button while something
 * loads. showProgress animates a shared progress value toward a target percent. On each frame it
 * rewrites the label and the content description and requests a redraw. onDraw reads the same
 * progress and loading fields to paint the bar under the text. finishLoading stops the animation
 * and hides the bar.
 */
package com.ixvitor.bible.bible.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

/**
 * Button-like TextView that can show a progress bar behind its content during loading.
 */
final class StrongDisplayButton extends AppCompatTextView {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private ValueAnimator animator;
    /**
     * Percent in the range 0 to 100 that onDraw uses; it is kept between calls so that a second
     * showProgress during loading continues from the current bar position.
     */
    private float progress;
    private boolean loading;

    StrongDisplayButton(Context context) {
        super(context);
        setTextSize(14f);
        setIncludeFontPadding(false);
    }

    void showProgress(int totalSteps, Runnable onComplete) {
        // Listeners are removed before cancel because cancelling still delivers onAnimationEnd,
        // which would otherwise post the previous onComplete.
        if (animator != null) { animator.removeAllListeners(); animator.cancel(); }
        // Progress restarts from zero only when no loading is in progress.
        if (!loading) progress = 0f;
        loading = true;
        // The end value is never below the start, so the bar never moves backwards: at 40 with
        // totalSteps 30 it animates 40 to 40 and still ends normally.
        animator = ValueAnimator.ofFloat(progress, Math.max(progress, totalSteps));
        animator.setDuration(totalSteps == 100 ? 240L : 160L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(value -> {
            progress = (float) value.getAnimatedValue();
            SpannableStringBuilder label = new SpannableStringBuilder("S\u00b9\n" + Math.round(progress) + "%");
            // The span starts at index 3, after "S", the superscript one and the line break, so
            // only the percentage line is drawn at 65% size.
            label.setSpan(new RelativeSizeSpan(0.65f), 3, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(label);
            setContentDescription(AppText.get(R.string.ui_chargement_des_formes_originales_58c5522) + Math.round(progress) + " %");
            invalidate();
        });
        if (onComplete != null) animator.addListener(new AnimatorListenerAdapter() {
            // onComplete is posted to the next animation frame instead of running inside the end
            // callback.
            @Override public void onAnimationEnd(Animator completed) { postOnAnimation(onComplete); }
        });
        animator.start();
    }

    void finishLoading() {
        // The label is left as the last update set it; only the animation and the bar are stopped
        // here.
        if (animator != null) { animator.removeAllListeners(); animator.cancel(); animator = null; }
        loading = false;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (loading) {
            int saved = canvas.save();
            clip.reset();
            float radius = BibleUi.dp(getContext(), 20);
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            fill.setColor(BibleUi.textColor(getContext(), 0xFF7052FF));
            // setAlpha after setColor replaces the colour's alpha with 48 of 255, so the bar is a
            // faint tint.
            fill.setAlpha(48);
            // The width scales with progress: at 50 on a 200 px wide button the bar covers 0 to
            // 100 px, inside the rounded clip.
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), fill);
            canvas.restoreToCount(saved);
        }
        // The text is drawn after the bar so it stays on top.
        super.onDraw(canvas);
    }
}
