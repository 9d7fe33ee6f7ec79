/*
 * Draws the underline for a verse. For a continuous-text TextView it draws one line under each
 * laid-out line of text; otherwise it draws a single line near the bottom of its bounds. Style
 * "DOTTED" gives round-capped dots, "DASHED" gives dashes, and any other value gives a solid line.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.widget.TextView;

final class VerseUnderlineDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView text;
    /**
     * Horizontal inset on each side, and offset from the bottom edge, both used only when drawing
     * along the bounds.
     */
    private final float inset;
    private final float bottomInset;

    VerseUnderlineDrawable(
            Context context, int color, float width, String style, TextView text) {
        this.text = text;
        inset = BibleUi.dp(context, 5f);
        bottomInset = BibleUi.dp(context, 3f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Widths below 1 are raised to 1 dp before conversion.
        paint.setStrokeWidth(BibleUi.dp(context, Math.max(1f, width)));
        paint.setStrokeCap("DOTTED".equals(style) ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        // Dot and dash lengths scale with the stroke width. Example: for a 2 px stroke, dotted
        // uses 2 on and 4 off, and round caps turn each 2 px dash into a dot; dashed uses 8 on and
        // 5 off.
        paint.setPathEffect(
                "DOTTED".equals(style)
                        ? new DashPathEffect(
                                new float[] {paint.getStrokeWidth(), paint.getStrokeWidth() * 2f},
                                0)
                        : "DASHED".equals(style)
                                ? new DashPathEffect(
                                        new float[] {
                                                paint.getStrokeWidth() * 4f,
                                                paint.getStrokeWidth() * 2.5f
                                        },
                                        0)
                                : null);
    }

    /**
     * Without a TextView, the drawable always uses the bounds-based line.
     */
    VerseUnderlineDrawable(Context context, int color, float width, String style) {
        this(context, color, width, style, null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Continuous text: underline each visual line of the laid-out text,
        // ignoring trailing line breaks.
        if (text != null
                && ContinuousVerseLayout.isContinuousText(text)
                && text.getLayout() != null) {
            Layout layout = text.getLayout();
            for (int line = 0; line < layout.getLineCount(); line++) {
                int start = layout.getLineStart(line);
                int end = layout.getLineEnd(line);
                while (end > start && text.getText().charAt(end - 1) == '\n') end--;
                // min and max keep the segment ordered when a right-to-left line gives a right
                // edge smaller than its left.
                float left = layout.getPrimaryHorizontal(start);
                float right = layout.getPrimaryHorizontal(end);
                // Layout coordinates exclude padding, so the top and left padding are added. Each
                // line sits one stroke width below its baseline.
                float y = layout.getLineBaseline(line)
                        + paint.getStrokeWidth() + text.getTotalPaddingTop();
                canvas.drawLine(
                        Math.min(left, right) + text.getTotalPaddingLeft(),
                        y,
                        Math.max(left, right) + text.getTotalPaddingLeft(),
                        y,
                        paint);
            }
            return;
        }
        Rect bounds = getBounds();
        // Normally the line sits bottomInset above the bottom edge, but never higher than one
        // stroke width below the top.
        float y = Math.max(bounds.top + paint.getStrokeWidth(), bounds.bottom - bottomInset);
        Path path = new Path();
        path.moveTo(bounds.left + inset, y);
        // The end point never falls left of the start, so bounds narrower than two insets give a
        // zero-length path.
        path.lineTo(Math.max(bounds.left + inset, bounds.right - inset), y);
        canvas.drawPath(path, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Always reports translucent, since strokes cover only part of the bounds and alpha can
     * change.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
