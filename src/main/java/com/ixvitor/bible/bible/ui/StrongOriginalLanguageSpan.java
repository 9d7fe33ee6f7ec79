/*
 * Draws a word with an original-language term stacked beneath it, in a smaller serif face and its
 * own colour, as a single replacement span. getSize makes the span as wide as the wider of the two
 * runs plus an inset on each side. It also deepens the line's descent so the second run has room.
 * draw works out the same width again and centres both runs inside it. The term is measured and
 * drawn as a directional run, so right-to-left scripts keep their order.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

final class StrongOriginalLanguageSpan extends ReplacementSpan {
    private final String originalTerm;
    private final boolean rightToLeft;
    private final int originalColor;

    StrongOriginalLanguageSpan(String originalTerm, boolean rightToLeft, int originalColor) {
        // A null term becomes empty, so textRunWidth returns 0 and drawTextRun gets a valid
        // zero-length range.
        this.originalTerm = originalTerm == null ? "" : originalTerm;
        this.rightToLeft = rightToLeft;
        this.originalColor = originalColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        TextPaint original = originalPaint(paint);
        float englishWidth = paint.measureText(text, start, end);
        float originalWidth = textRunWidth(original, originalTerm, rightToLeft);
        // The inset applies on each side and is 12% of the text size; for 20 px text that is 2.4
        // px per side.
        float horizontalInset = paint.getTextSize() * 0.12f;
        if (fm != null) {
            Paint.FontMetricsInt originalMetrics = original.getFontMetricsInt();
            int englishDescent = fm.descent;
            int outerSpacing = Math.max(1, Math.round(paint.getTextSize() * 0.06f));
            // Reserves the word's own descent, a gap of at least 1 px, and the term's full height
            // (its descent minus its negative ascent). Max only ever grows the metrics, so a
            // taller span elsewhere on the line keeps its space.
            fm.descent = Math.max(fm.descent,
                    englishDescent + outerSpacing
                            + originalMetrics.descent - originalMetrics.ascent);
            fm.bottom = Math.max(fm.bottom, fm.descent);
        }
        // Example: a 40 px word and a 55 px term at 20 px text give ceil(55 + 4.8) = 60.
        return (int) Math.ceil(Math.max(englishWidth, originalWidth) + horizontalInset * 2f);
    }

    @Override
    public void draw(
            Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            Paint paint) {
        TextPaint original = originalPaint(paint);
        // Passing null metrics reuses the width calculation without touching line metrics while
        // drawing.
        float totalWidth = getSize(paint, text, start, end, null);
        float englishWidth = paint.measureText(text, start, end);
        float originalWidth = textRunWidth(original, originalTerm, rightToLeft);
        canvas.drawText(text, start, end, x + (totalWidth - englishWidth) / 2f, y, paint);

        Paint.FontMetricsInt englishMetrics = paint.getFontMetricsInt();
        Paint.FontMetricsInt originalMetrics = original.getFontMetricsInt();
        // Mirrors the outerSpacing reserved in getSize, rounded the same way, so the term lands
        // inside the extra descent.
        float gap = Math.max(1, Math.round(paint.getTextSize() * 0.06f));
        // The term's baseline sits below the word's descent plus the gap; subtracting the negative
        // ascent moves it down by the term's height above its baseline.
        float originalY = y + englishMetrics.descent + gap - originalMetrics.ascent;
        canvas.drawTextRun(
                originalTerm,
                0,
                originalTerm.length(),
                0,
                originalTerm.length(),
                x + (totalWidth - originalWidth) / 2f,
                originalY,
                rightToLeft,
                original);
    }

    private TextPaint originalPaint(Paint source) {
        // A copy, so restyling the term never alters the paint used for the word itself.
        TextPaint paint = new TextPaint(source);
        paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        paint.setTextSize(source.getTextSize() * 0.82f);
        paint.setTextScaleX(source.getTextScaleX() * 1.06f);
        paint.setColor(originalColor);
        paint.setUnderlineText(false);
        paint.setStrikeThruText(false);
        return paint;
    }

    private static float textRunWidth(TextPaint paint, String text, boolean rightToLeft) {
        if (text == null || text.isEmpty()) {
            return 0f;
        }
        // The advance measured at the run's end offset is the run's total width, honouring the
        // given direction.
        return paint.getRunAdvance(
                text,
                0,
                text.length(),
                0,
                text.length(),
                rightToLeft,
                text.length());
    }
}
