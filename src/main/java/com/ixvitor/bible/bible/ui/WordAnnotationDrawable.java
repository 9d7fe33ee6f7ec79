/*
 * Draws underlines or rounded boxes over char ranges of a TextView as a Drawable, so the marks
 * take no touches and leave text selection alone. Positions come from the view's current Layout at
 * draw time, and each mark is split into one segment per layout line. A single Paint is reused and
 * reconfigured for every mark. Because the list is read on every draw, changes to it appear at the
 * next redraw.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.widget.TextView;

import java.util.List;

/** Paints non-interactive annotations without intercepting text selection. */
final class WordAnnotationDrawable extends Drawable {
    /**
     * One annotation over the half-open range [start, end); a type of "UNDERLINE" draws a line and
     * any other type draws a box, thickness is in dp, and a pattern of "DOTTED" or "DASHED"
     * selects a dash effect, with anything else drawn solid.
     */
    static final class Mark {
        final int start;
        final int end;
        final int color;
        final String type;
        final float thickness;
        final String pattern;

        Mark(int start, int end, int color, String type, float thickness, String pattern) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.type = type;
            this.thickness = thickness;
            this.pattern = pattern;
        }
    }

    private final TextView text;
    private final List<Mark> marks;
    /**
     * Each mark resets the color, style, width, cap and path effect, so stroke settings from one
     * mark do not carry over to the next.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Alpha set on the drawable, applied on top of each mark's own color alpha. */
    private int drawableAlpha = 255;

    WordAnnotationDrawable(TextView text, List<Mark> marks) {
        this.text = text;
        this.marks = marks;
    }

    @Override
    public void draw(Canvas canvas) {
        Layout layout = text.getLayout();
        // Nothing can be placed before the view has a Layout.
        if (layout == null) return;
        for (Mark mark : marks) {
            // Marks whose range is empty, negative or past the current text length are skipped.
            if (mark.start < 0 || mark.end <= mark.start || mark.end > text.length()) continue;
            float stroke = BibleUi.dp(text.getContext(), mark.thickness);
            paint.setColor(mark.color);
            paint.setAlpha((mark.color >>> 24) * drawableAlpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap("DOTTED".equals(mark.pattern) ? Paint.Cap.ROUND : Paint.Cap.BUTT);
            if ("DOTTED".equals(mark.pattern)) {
                // A dot is one stroke long with round caps and a gap of two strokes, so a 2 px
                // stroke draws 2 on and 4 off.
                paint.setPathEffect(new DashPathEffect(new float[]{stroke, stroke * 2f}, 0));
            } else if ("DASHED".equals(mark.pattern)) {
                paint.setPathEffect(new DashPathEffect(new float[]{stroke * 4f, stroke * 2.5f}, 0));
            } else {
                paint.setPathEffect(null);
            }
            int firstLine = layout.getLineForOffset(mark.start);
            // The end is exclusive, so the last covered char is end - 1; using end would pick the
            // next line when a mark ends at a wrap.
            int lastLine = layout.getLineForOffset(mark.end - 1);
            for (int line = firstLine; line <= lastLine; line++) {
                int spanStart = Math.max(mark.start, layout.getLineStart(line));
                // The visible end leaves out trailing whitespace at a wrap, so a mark does not
                // extend over spaces at the end of a line.
                int spanEnd = Math.min(mark.end, layout.getLineVisibleEnd(line));
                if (spanEnd <= spanStart) continue;
                float startX = layout.getPrimaryHorizontal(spanStart);
                float endX = layout.getPrimaryHorizontal(spanEnd);
                // The X values are sorted so right-to-left runs still give a positive width, and
                // the padding converts layout coordinates into view coordinates.
                float left = Math.min(startX, endX) + text.getTotalPaddingLeft();
                float right = Math.max(startX, endX) + text.getTotalPaddingLeft();
                if ("UNDERLINE".equals(mark.type)) {
                    // The underline sits one stroke width below the baseline.
                    float baseline = layout.getLineBaseline(line) + text.getTotalPaddingTop() + stroke;
                    canvas.drawLine(left, baseline, right, baseline, paint);
                } else {
                    float pad = BibleUi.dp(text.getContext(), 2);
                    // The box is inset vertically by half a stroke so the outline stays inside the
                    // line and is widened by 2 dp on each side; a corner radius of half the height
                    // gives pill-shaped ends.
                    RectF box = new RectF(left - pad, layout.getLineTop(line)
                            + text.getTotalPaddingTop() + stroke / 2f,
                            right + pad, layout.getLineBottom(line)
                            + text.getTotalPaddingTop() - stroke / 2f);
                    canvas.drawRoundRect(box, box.height() / 2f, box.height() / 2f, paint);
                }
            }
        }
    }

    @Override public void setAlpha(int alpha) {
        drawableAlpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        // Reported as translucent because the marks cover only parts of the bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
