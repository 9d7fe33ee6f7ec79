/*
 * Shows a small card at the bottom of the host to confirm reading focus, built once in the
 * constructor. show attaches it with a short fade-and-rise, then schedules hide after 3.2 seconds;
 * hide fades it upward and ends in dismiss. dismiss is final: it marks the notice dismissed,
 * cancels pending callbacks and animation, and detaches the card, so a dismissed notice never
 * shows again.
 */
package com.ixvitor.bible.bible.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

/** A short-lived confirmation card shown when reading focus becomes active. */
final class FocusActivationNotice {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout host;
    private final LinearLayout card;
    private boolean dismissed;

    FocusActivationNotice(Activity activity, FrameLayout host) {
        this.host = host;
        card = BibleUi.row(activity);
        card.setTag("focus-activation-notice");
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(BibleUi.dp(activity, 20), BibleUi.dp(activity, 14), BibleUi.dp(activity, 24), BibleUi.dp(activity, 14));
        card.setBackground(BibleUi.rounded(activity, BibleUi.surface(activity), 24));
        card.setElevation(BibleUi.dp(activity, 8));
        card.setContentDescription(AppText.get(R.string.ui_mode_focus_active_53ade83));
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        card.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        FrameLayout badge = new FrameLayout(activity);
        int accent = BibleUi.accent(activity);
        // Keeps the accent's RGB and replaces its alpha with 0x22 for a faint tint, e.g. accent
        // 0xFF7052FF gives 0x227052FF.
        badge.setBackground(BibleUi.rounded(activity, (accent & 0x00FFFFFF) | 0x22000000, 24));
        badge.addView(new BibleIconView(activity, "check", accent), new FrameLayout.LayoutParams(
                BibleUi.dp(activity, 24), BibleUi.dp(activity, 24), Gravity.CENTER));
        card.addView(badge, new LinearLayout.LayoutParams(BibleUi.dp(activity, 44), BibleUi.dp(activity, 44)));

        LinearLayout labels = BibleUi.column(activity);
        TextView eyebrow = BibleUi.text(activity, AppText.get(R.string.ui_mode_focus_5d3ccfa), 10, 0xFF7052FF);
        eyebrow.setTypeface(BibleUi.sans(activity, 600));
        eyebrow.setLetterSpacing(.14f);
        TextView title = BibleUi.text(activity, AppText.get(R.string.ui_active_42ce0b2), 23, 0xFF111111);
        title.setTypeface(BibleUi.serif(activity, 500));
        // The card carries the content description, so the labels are hidden
        // from accessibility to keep a single announcement.
        eyebrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        labels.addView(eyebrow);
        labels.addView(title);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.leftMargin = BibleUi.dp(activity, 14);
        card.addView(labels, labelParams);
    }

    void show() {
        // Skips a second show while the card is attached or after dismissal, so it is never added
        // to the host twice.
        if (dismissed || card.getParent() != null) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = BibleUi.dp(host.getContext(), 24);
        params.leftMargin = params.rightMargin = BibleUi.dp(host.getContext(), 12);
        host.addView(card, params);
        // With system animations off the card appears fully visible without the fade-in.
        if (ValueAnimator.areAnimatorsEnabled()) {
            card.setAlpha(0f);
            card.setTranslationY(BibleUi.dp(host.getContext(), 12));
            card.animate().alpha(1f).translationY(0f).setDuration(260)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        // The delayed hide lives on this handler, so dismiss can cancel it by clearing the
        // handler's queue.
        handler.postDelayed(this::hide, 3_200L);
    }

    /**
     * The end action calls dismiss, so the card is removed only after the fade-out; with
     * animations off it is removed at once.
     */
    private void hide() {
        if (dismissed) return;
        if (ValueAnimator.areAnimatorsEnabled()) {
            card.animate().alpha(0f).translationY(-BibleUi.dp(host.getContext(), 6))
                    .setDuration(220).withEndAction(this::dismiss).start();
        } else {
            dismiss();
        }
    }

    void dismiss() {
        if (dismissed) return;
        dismissed = true;
        // Clearing the handler stops a pending hide from running after an early dismiss.
        handler.removeCallbacksAndMessages(null);
        card.animate().cancel();
        host.removeView(card);
    }
}
