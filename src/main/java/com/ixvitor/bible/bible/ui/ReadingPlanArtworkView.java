/*
 * Renders the plan screens' decorative artwork on one shared Paint, choosing one of eight drawings
 * by the kind fixed at construction. Scenic kinds (corner, cover, leaf, book) are drawn in a
 * 160-by-160 unit space stretched to the view's bounds, with plant and leaf building the sprout
 * shape. Kinds from CALENDAR upward go through drawIcon instead, which uses a 24-unit square
 * centred in the view. Every helper changes the same Paint, so each gradient fill clears its
 * shader afterwards and each stroke section puts the style back to FILL for the next fill.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Draws local vector covers and small action-icon artwork for the Bible-plan screens. */
public final class ReadingPlanArtworkView extends View {

    /**
     * Kinds below CALENDAR are scenic artwork in the 160-unit space; onDraw sends CALENDAR and
     * every higher value to drawIcon.
     */
    public static final int CORNER = 0;
    public static final int COVER = 1;
    public static final int LEAF = 2;
    public static final int BOOK = 3;
    static final int CALENDAR = 4;
    static final int CLOCK = 5;
    static final int CATCH_UP = 6;
    static final int FLAME = 7;

    private final int kind;
    /**
     * Shared by every draw step, so a shader, style or stroke width set by one step carries into
     * the next unless it is reset.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ReadingPlanArtworkView(Context context, int kind) {
        super(context);
        this.kind = kind;
        // The artwork is decorative only, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // A view that has not been laid out yet has zero size, and drawing then would scale by
        // zero.
        if (width <= 0f || height <= 0f) return;
        int clip = canvas.save();
        // Maps 160 units onto each axis separately, so a non-square view stretches the art: at 320
        // by 160 pixels one unit is 2 px wide and 1 px tall.
        canvas.scale(width / 160f, height / 160f);
        if (kind >= CALENDAR) {
            // Icons must not inherit that stretch, so the scale is undone before drawIcon applies
            // its own uniform one.
            canvas.restoreToCount(clip);
            drawIcon(canvas, width, height);
            return;
        }
        boolean dark = BibleUi.dark(getContext());
        if (kind == BOOK) {
            drawBook(canvas, dark);
            canvas.restoreToCount(clip);
            return;
        }
        if (kind == CORNER) {
            Path sky = new Path();
            sky.moveTo(160, 0);
            sky.cubicTo(99, -4, 100, 73, 56, 104);
            sky.cubicTo(40, 119, 19, 145, 0, 150);
            sky.cubicTo(66, 158, 75, 125, 115, 126);
            sky.lineTo(160, 146);
            sky.close();
            // The gradient runs corner to corner of the 160-unit box and is cleared right after,
            // because a set shader overrides the colours of the later fills.
            paint.setShader(new LinearGradient(0f, 0f, 160f, 160f,
                    dark ? 0xff223C40 : 0xffE6F8FA,
                    dark ? 0xff32595B : 0xffC1E8EB,
                    Shader.TileMode.CLAMP));
            canvas.drawPath(sky, paint);
            paint.setShader(null);
            Path terrain = new Path();
            terrain.moveTo(44, 140);
            terrain.cubicTo(91, 67, 130, 92, 160, 59);
            terrain.lineTo(160, 130);
            terrain.cubicTo(109, 97, 103, 133, 44, 140);
            terrain.close();
            paint.setColor(dark ? 0xff386260 : 0xffB8E4E6);
            canvas.drawPath(terrain, paint);
            paint.setColor(dark ? 0xffE4D9A0 : 0xffFFF9D8);
            canvas.drawCircle(112, 45, 14, paint);
            // The 0.9 scale keeps the sprout inside the box: its highest leaf tip, 128 units above
            // the base, lands at 140 - 0.9 × 128 ≈ 25.
            plant(canvas, 110, 140, 0.9f, dark);
        } else {
            // Cover and leaf kinds fill the whole square with the gradient, where the corner kind
            // fills only its open-edged sky shape.
            paint.setShader(new LinearGradient(0f, 0f, 160f, 160f,
                    dark ? 0xff223C40 : 0xffD9F0F1,
                    dark ? 0xff345F60 : 0xffA9DFE1,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 160, 160, paint);
            paint.setShader(null);
            if (kind == COVER) {
                Path island = new Path();
                island.moveTo(0, 111);
                island.cubicTo(41, 87, 60, 146, 106, 107);
                island.cubicTo(126, 84, 149, 85, 160, 76);
                island.lineTo(160, 160);
                island.lineTo(0, 160);
                island.close();
                paint.setColor(dark ? 0xff3A6363 : 0xffB4E3E5);
                canvas.drawPath(island, paint);
                Path water = new Path();
                water.moveTo(0, 156);
                water.cubicTo(44, 132, 101, 162, 160, 118);
                water.lineTo(160, 160);
                water.close();
                paint.setColor(dark ? 0xff477572 : 0xffA2DCE0);
                canvas.drawPath(water, paint);
                paint.setColor(dark ? 0xffE4D9A0 : 0xffFFF9D8);
                canvas.drawCircle(114, 44, 18, paint);
                // At 1.14 the sprout's top reaches 158 - 1.14 × 128 ≈ 12 units below the top edge.
                plant(canvas, 28, 158, 1.14f, dark);
            } else {
                // Any other kind below CALENDAR, LEAF included, gets only the gradient and a
                // centred sprout whose top reaches 144 - 1.08 × 128 ≈ 6.
                plant(canvas, 59, 144, 1.08f, dark);
            }
        }
        // Returns the canvas to its state before the 160-unit scale, so drawing done after this
        // view is not affected.
        canvas.restoreToCount(clip);
    }

    /**
     * Draws the sprout with its base at (x, y) in the caller's units; its own coordinates grow
     * upward through negative y, from the stem foot at 0 to the highest leaf tip at -128.
     */
    private void plant(Canvas canvas, float x, float y, float scale, boolean dark) {
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        // The stem is a 1.8-unit stroke, and it scales together with the sprout.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setColor(dark ? 0xff93DACE : 0xff216F70);
        Path stem = new Path();
        stem.moveTo(0, 0);
        stem.cubicTo(7, -28, 29, -64, 30, -104);
        canvas.drawPath(stem, paint);
        // Leaves are fills, and this also leaves the shared Paint on FILL for whatever onDraw
        // fills next.
        paint.setStyle(Paint.Style.FILL);
        // Each call passes a base on the stem, a bend control point and a tip; the bases climb the
        // stem from y -21 to -88.
        leaf(canvas, 8, -21, -14, -42, -16, -55, dark);
        leaf(canvas, 13, -32, 34, -41, 50, -62, dark);
        leaf(canvas, 20, -46, -3, -57, 0, -78, dark);
        leaf(canvas, 23, -59, 48, -73, 54, -94, dark);
        leaf(canvas, 28, -75, 12, -87, 20, -113, dark);
        leaf(canvas, 29, -88, 38, -107, 31, -128, dark);
        // Undoes the translate and scale so the caller's coordinate space is back.
        canvas.restoreToCount(save);
    }

    /**
     * Builds a closed outline from two cubics: the first runs from base to tip past the control
     * point, the second comes back with 12-unit offsets that give the blade its width.
     */
    private void leaf(Canvas canvas, float x, float y, float cx, float cy,
                      float tx, float ty, boolean dark) {
        Path leaf = new Path();
        leaf.moveTo(x, y);
        leaf.cubicTo(cx, y - 3, cx - 8, cy, tx, ty);
        leaf.cubicTo(cx + 12, cy + 5, x + 12, y - 1, x, y);
        leaf.close();
        // The gradient runs along the blade from base to tip, so the shading follows each leaf's
        // direction.
        paint.setShader(new LinearGradient(x, y, tx, ty,
                dark ? 0xff4DABA0 : 0xff4AABA9,
                dark ? 0xff90D4BD : 0xff166F6B,
                Shader.TileMode.CLAMP));
        canvas.drawPath(leaf, paint);
        paint.setShader(null);
        // The vein is a translucent line from base to tip, and it leaves the stroke width at 0.7.
        paint.setColor(dark ? 0x779EE5D7 : 0x88569F9A);
        paint.setStrokeWidth(0.7f);
        canvas.drawLine(x, y, tx, ty, paint);
    }

    /**
     * Draws the book tile: a rounded-square backdrop, then a cover and a page tilted together.
     */
    private void drawBook(Canvas canvas, boolean dark) {
        paint.setColor(dark ? 0xff382F55 : 0xffE9E3FF);
        canvas.drawRoundRect(new RectF(0, 0, 160, 160), 26, 26, paint);
        int save = canvas.save();
        // Tilts the cover and page 8 degrees about the centre of the 160-unit box; the backdrop,
        // drawn before this, stays upright.
        canvas.rotate(8, 80, 80);
        paint.setColor(dark ? 0xff7763BB : 0xff7960DD);
        canvas.drawRoundRect(new RectF(49, 37, 112, 121), 9, 9, paint);
        // The page gradient is the same in both themes; only the backdrop and cover colours
        // switch.
        paint.setShader(new LinearGradient(44, 42, 96, 100,
                0xffC4B6FF, 0xff8F73FA, Shader.TileMode.CLAMP));
        Path page = new Path();
        page.moveTo(49, 38);
        page.lineTo(98, 38);
        page.quadTo(104, 40, 99, 50);
        page.lineTo(89, 107);
        page.quadTo(85, 116, 76, 114);
        page.lineTo(43, 114);
        page.quadTo(50, 105, 52, 96);
        page.lineTo(60, 49);
        page.quadTo(60, 39, 49, 38);
        canvas.drawPath(page, paint);
        paint.setShader(null);
        paint.setColor(0xffD3C7FF);
        paint.setStrokeWidth(3f);
        canvas.drawLine(45, 116, 100, 116, paint);
        // Removes the tilt; onDraw then restores the scale.
        canvas.restoreToCount(save);
    }

    private void drawIcon(Canvas canvas, float w, float h) {
        int clip = canvas.save();
        float side = Math.min(w, h);
        // Centres the largest square that fits: a 48 by 32 pixel view gets side 32, offset (8, 0)
        // and a scale of 32/24 ≈ 1.33 pixels per unit.
        canvas.translate((w - side) / 2f, (h - side) / 2f);
        float scale = side / 24f;
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f);
        // Round caps and joins stay set on the Paint; this is harmless because a view only ever
        // draws its one kind.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(BibleUi.dark(getContext()) ? 0xffCCC3EB : 0xff494975);
        if (kind == CALENDAR) {
            canvas.drawRoundRect(new RectF(4, 6, 20, 21), 2, 2, paint);
            canvas.drawLine(4, 10, 20, 10, paint);
            canvas.drawLine(8, 3, 8, 8, paint);
            canvas.drawLine(16, 3, 16, 8, paint);
            canvas.drawLine(10, 14, 10, 17, paint);
            canvas.drawLine(14, 14, 14, 17, paint);
        } else if (kind == CLOCK) {
            canvas.drawCircle(12, 12, 9, paint);
            canvas.drawLine(12, 6, 12, 12, paint);
            canvas.drawLine(12, 12, 16, 14, paint);
        } else if (kind == CATCH_UP) {
            // Starting at -75 degrees and sweeping 326 leaves a 34-degree gap around the top,
            // where the arrowhead through (9,2), (13,5) and (10,8) sits.
            canvas.drawArc(new RectF(4, 4, 21, 21), -75, 326, false, paint);
            Path arrow = new Path();
            arrow.moveTo(9, 2);
            arrow.lineTo(13, 5);
            arrow.lineTo(10, 8);
            canvas.drawPath(arrow, paint);
        } else {
            // Every remaining kind, FLAME included, is a filled flame whose orange gradient and
            // yellow core keep the same colours in both themes.
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(12, 2, 12, 23,
                    0xffFF994A, 0xffFF6B26, Shader.TileMode.CLAMP));
            Path flame = new Path();
            flame.moveTo(13, 1);
            flame.cubicTo(17, 7, 13, 9, 17, 10);
            flame.lineTo(19, 7);
            flame.cubicTo(24, 15, 20, 23, 12, 23);
            flame.cubicTo(3, 23, 0, 17, 6, 9);
            flame.lineTo(6, 14);
            flame.cubicTo(10, 11, 11, 7, 13, 1);
            canvas.drawPath(flame, paint);
            paint.setShader(null);
            paint.setColor(0xffFFCF60);
            Path core = new Path();
            core.moveTo(13, 13);
            core.cubicTo(18, 19, 15, 23, 11, 22);
            core.cubicTo(7, 21, 9, 17, 13, 13);
            canvas.drawPath(core, paint);
        }
        // Puts the shared Paint back on FILL, which the outlined icons had switched away from.
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(clip);
    }
}
