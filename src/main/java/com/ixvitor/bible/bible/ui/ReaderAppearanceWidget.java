/*
 * Shows a small popup with three buttons: text size up, text size down, and a serif toggle. Each
 * change updates the shared BibleAppearance and runs the preview callback. A 3-second idle
 * countdown, drawn by Border as a shrinking outline, dismisses the popup. A touch pauses the
 * countdown and release restarts it, and holding a size button repeats its step. The main-looper
 * handler owns both the hide and repeat runnables, and the dismiss listener cancels them.
 */
package com.ixvitor.bible.bible.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

/** Temporary automatic reading-control dock with a depleting rounded-rectangle timer. */
final class ReaderAppearanceWidget {
    private final Activity activity;
    private final BibleAppearance appearance;
    private final Runnable preview;
    private final PopupWindow window;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field so removeCallbacks can cancel exactly the runnable that was posted.
     */
    private final Runnable hideAfterIdle = this::dismiss;
    private Border border;
    private ValueAnimator countdown;
    private TextView font;
    /**
     * Replaced on every ACTION_DOWN; cleared from the handler on release, cancel and dismiss.
     */
    private Runnable repeat;
    /**
     * True from ACTION_DOWN until after performClick on release, so the chip's click callback
     * skips an action the touch already ran.
     */
    private boolean touching;

    ReaderAppearanceWidget(Activity activity, BibleAppearance appearance, View anchor, Runnable preview) {
        this.activity = activity;
        this.appearance = appearance;
        this.preview = preview;
        FrameLayout root = new FrameLayout(activity);
        root.setBackground(BibleUi.rounded(activity, 0xfffdfdff, 24));
        root.setElevation(BibleUi.dp(activity, 8));
        LinearLayout column = BibleUi.column(activity);
        column.setPadding(BibleUi.dp(activity, 8), BibleUi.dp(activity, 8), BibleUi.dp(activity, 8), BibleUi.dp(activity, 8));
        // A width of -1 is MATCH_PARENT. Three 48dp rows, two 4dp margins and 16dp of padding add
        // up to the 168dp popup height.
        column.addView(action("A+", AppText.get(R.string.ui_augmenter_la_taille_du_texte_97cb11a), () -> resize(1)), new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 48)));
        LinearLayout.LayoutParams decrease = new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 48));
        decrease.topMargin = BibleUi.dp(activity, 4);
        column.addView(action("A\u2212", AppText.get(R.string.ui_reduire_la_taille_du_texte_14c7136), () -> resize(-1)), decrease);
        font = action("Aa", AppText.get(R.string.ui_changer_la_police_269fd02), () -> {
            appearance.setSerif(!appearance.isSerif());
            preview.run();
            updateFontLabel();
        });
        LinearLayout.LayoutParams fontParams = new LinearLayout.LayoutParams(-1, BibleUi.dp(activity, 48));
        fontParams.topMargin = BibleUi.dp(activity, 4);
        column.addView(font, fontParams);
        root.addView(column);
        border = new Border(activity);
        root.addView(border, new FrameLayout.LayoutParams(-1, -1));
        // A non-focusable popup leaves input with the reader underneath.
        window = new PopupWindow(root, BibleUi.dp(activity, 88), BibleUi.dp(activity, 168), false);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        window.setElevation(BibleUi.dp(activity, 8));
        // Any dismissal, whether by timeout, outside touch or dismiss(), stops the animation, the
        // pending hide and any held repeat.
        window.setOnDismissListener(() -> {
            stopCountdown();
            if (repeat != null) handler.removeCallbacks(repeat);
        });
        int[] point = placement(activity, anchor, window.getWidth(), window.getHeight());
        // The countdown is started after showing, because restartCountdown does nothing while the
        // window is hidden.
        window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, point[0], point[1]);
        updateFontLabel();
        restartCountdown();
    }

    /** Places the widget above the anchor's right edge, kept inside the visible window frame. */
    static int[] placement(Activity activity, View anchor, int width, int height) {
        View decor = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        // Falls back to the full display size when the visible frame is empty.
        if (visible.isEmpty()) visible.set(0, 0, activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        int[] decorScreen = new int[2], decorWindow = new int[2], anchorScreen = new int[2];
        decor.getLocationOnScreen(decorScreen);
        decor.getLocationInWindow(decorWindow);
        anchor.getLocationOnScreen(anchorScreen);
        int margin = BibleUi.dp(activity, 8);
        // If the anchor is hidden or not laid out yet, the popup goes near the bottom-right of the
        // visible frame, 14dp from the right edge and 60dp above the bottom.
        int right = anchor.isShown() && anchor.getWidth() > 0
                ? anchorScreen[0] + anchor.getWidth() : visible.right - BibleUi.dp(activity, 14);
        int bottom = anchor.isShown() && anchor.getHeight() > 0
                ? anchorScreen[1] : visible.bottom - BibleUi.dp(activity, 60);
        // Right-aligns with the anchor but keeps a margin inside the frame. For example, with a
        // frame of 0..1080, width 264, margin 24 and anchor right at 1070: min(806, 792) = 792,
        // and max(24, 792) = 792.
        int screenX = Math.max(visible.left + margin, Math.min(right - width, visible.right - width - margin));
        // Sits one margin above the anchor's top, clamped between the frame's top and bottom
        // margins.
        int screenY = Math.max(visible.top + margin, Math.min(bottom - height - margin, visible.bottom - height - margin));
        // showAtLocation takes window coordinates, so the screen position is shifted by the
        // decor's screen origin and its offset in the window.
        return new int[] {screenX - decorScreen[0] + decorWindow[0], screenY - decorScreen[1] + decorWindow[1]};
    }

    private TextView action(String label, String description, Runnable action) {
        TextView view = BibleUi.chip(activity, label, false, () -> {
            // Runs only for clicks that did not come through the touch listener below; touch
            // presses already ran the action on ACTION_DOWN.
            if (!touching) {
                action.run();
                restartCountdown();
            }
        });
        view.setPadding(0, 0, 0, 0);
        view.setTextSize(17);
        view.setContentDescription(description);
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touching = true;
                stopCountdown();
                // The outline stays full while a finger is down, showing that the timer is paused.
                border.fraction = 1f;
                border.invalidate();
                action.run();
                repeat = new Runnable() {
                    @Override public void run() {
                        if (touching && window.isShowing()) {
                            action.run();
                            // Reposts itself every 120ms while the finger stays down and the
                            // window is showing.
                            handler.postDelayed(this, 120L);
                        }
                    }
                };
                // Only the size buttons repeat. Held for one second, a button steps once on press
                // and again at 350, 470, 590, 710, 830 and 950ms, seven steps in all.
                if (!"Aa".equals(label)) handler.postDelayed(repeat, 350L);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (repeat != null) handler.removeCallbacks(repeat);
                // Calling performClick keeps accessibility click handling intact. touching is
                // still true here, so the chip callback does not run the action a second time.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) v.performClick();
                touching = false;
                restartCountdown();
                return true;
            }
            // Consumes move and other events so the chip's own press handling never fires the
            // action.
            return true;
        });
        return view;
    }

    private void resize(int delta) {
        // Each step changes the size by exactly one sp, up or down.
        appearance.setFontSizeSp(appearance.getFontSizeSp() + delta);
        preview.run();
        updateFontLabel();
    }

    private void updateFontLabel() {
        if (font != null) {
            // Two lines: the font family label, then the current size number.
            font.setText(AppText.get(appearance.isSerif() ? R.string.ui_serif_b493f71 : R.string.ui_sans_c1ccf83)
                    + "\n" + appearance.getFontSizeSp());
            font.setTextSize(12);
        }
    }

    private void stopCountdown() {
        handler.removeCallbacks(hideAfterIdle);
        if (countdown != null) {
            countdown.removeAllListeners();
            countdown.cancel();
            countdown = null;
        }
    }

    private void restartCountdown() {
        stopCountdown();
        // Never starts a countdown or posts a hide once the popup has closed.
        if (!window.isShowing()) return;
        // Animates from 1 to 0 over 3000ms at a constant rate. The hide is posted separately with
        // the same delay instead of waiting for the animation to end.
        countdown = ValueAnimator.ofFloat(1f, 0f);
        countdown.setDuration(3000L);
        countdown.setInterpolator(new LinearInterpolator());
        countdown.addUpdateListener(a -> {
            border.fraction = (Float) a.getAnimatedValue();
            border.invalidate();
        });
        countdown.start();
        handler.postDelayed(hideAfterIdle, 3000L);
    }

    void dismiss() { window.dismiss(); }

    private static final class Border extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path full = new Path();
        private final Path visible = new Path();
        private final PathMeasure measure = new PathMeasure();
        /**
         * The share of the outline's perimeter to draw, from 0 to 1.
         */
        float fraction = 1f;

        Border(Activity activity) {
            super(activity);
            paint.setColor(BibleUi.accent(activity));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(BibleUi.dp(activity, 2));
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // The 2dp inset keeps the 2dp stroke inside the view, and the 22dp radius sits within
            // the root's 24dp corners.
            float inset = BibleUi.dp(getContext(), 2);
            full.reset();
            visible.reset();
            full.addRoundRect(new RectF(inset, inset, getWidth() - inset, getHeight() - inset),
                    BibleUi.dp(getContext(), 22), BibleUi.dp(getContext(), 22), Path.Direction.CW);
            measure.setPath(full, true);
            // Draws from the path's start clockwise for fraction of the length, so at 0.5 half the
            // outline remains.
            measure.getSegment(0f, measure.getLength() * fraction, visible, true);
            canvas.drawPath(visible, paint);
        }
    }
}
