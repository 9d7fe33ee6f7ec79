/*
 * Draws one of six fixed vector scenes, chosen by the kind given at construction, entirely with
 * Canvas shapes and paths in onDraw. onDraw sends control to one scene method, and the scenes
 * reuse the helpers drawPlant, leaf, drawOpenBook and drawPhone. Every method draws through one
 * shared Paint, and its color, style, shader, stroke and text settings carry from one step to the
 * next, so each step sets what it needs and clears shaders and path effects after use. Shapes
 * scale with the current width and height, and fixed margins go through dp. For SYNC views,
 * setSyncDevices supplies the list that both the accessibility text and the device grid are built
 * from.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BibleArtworkView extends View {
    /**
     * Kind codes accepted by the constructors; onDraw leaves the view blank for any other value.
     */
    public static final int HOME_VERSE = 1;
    public static final int SYNC = 2;
    public static final int STUDY_LEAVES = 3;
    public static final int MODULE_COVER = 4;
    public static final int PLAN_CARD = 5;
    public static final int CARNET_BOTANICAL = 6;

    /**
     * Fixed at construction, so a view never switches scene.
     */
    private final int kind;
    /**
     * Shared by every draw method; a setting made by one step (style, stroke, shader, text size,
     * alignment) persists into the next unless that step resets it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read only by the MODULE_COVER scene; the three-argument constructor replaces this default.
     */
    private int tint = 0xFF7052FF;
    /**
     * Stays null for kinds other than SYNC; drawSync reads it with no null check, but it is only
     * reached for SYNC views, whose constructor always fills it.
     */
    private List<SyncDeviceArtwork.Kind> syncDevices;

    public BibleArtworkView(Context context, int kind) {
        super(context);
        this.kind = kind;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Starting with a one-item list means drawSync always has data and the content description
        // exists even if setSyncDevices is never called.
        if (kind == SYNC) setSyncDevices(Collections.singletonList(SyncDeviceArtwork.current(context)));
    }

    public BibleArtworkView(Context context, int kind, int tint) {
        this(context, kind);
        // The tint is read only at draw time, so setting it after the delegated constructor still
        // affects the first draw.
        this.tint = tint;
    }

    /**
     * Stores a read-only copy, so later changes to the caller's list never reach drawing, then
     * rebuilds the accessibility text and asks for a redraw; the list must not be null.
     */
    public void setSyncDevices(List<SyncDeviceArtwork.Kind> devices) {
        syncDevices = Collections.unmodifiableList(new ArrayList<>(devices));
        // The counts feed only the content description; kinds other than PHONE and TABLET count
        // toward neither, e.g. [PHONE, PHONE, UNKNOWN] gives phones 2, tablets 0 and one
        // unspecified device.
        int phones = 0, tablets = 0;
        for (SyncDeviceArtwork.Kind device : devices) {
            if (device == SyncDeviceArtwork.Kind.PHONE) phones++;
            if (device == SyncDeviceArtwork.Kind.TABLET) tablets++;
        }
        // Joins localized fragments with the counts; the clause for unspecified devices is added
        // only when some devices are neither phones nor tablets, e.g. size 3 with phones 2 and
        // tablets 0 appends ", 1" and its label.
        setContentDescription(AppText.get(R.string.ui_synchronisation_de_742b202) + devices.size() + AppText.get(R.string.ui_appareils_c6f2a73) + phones + AppText.get(R.string.ui_telephones_e135f44) + tablets + AppText.get(R.string.ui_tablettes_da3133b)
                + (devices.size() > phones + tablets ? ", " + (devices.size() - phones - tablets) + AppText.get(R.string.ui_appareils_de_type_non_precise_0b1896a) : ""));
        // onDraw reads syncDevices, so without this the old grid would stay on screen until
        // something else forced a redraw.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Width and height are zero before layout, and every scene sizes its shapes from them, so
        // nothing is drawn until the view has a real size.
        if (w <= 0 || h <= 0) return;
        switch (kind) {
            case HOME_VERSE: drawHome(canvas, w, h); break;
            case SYNC: drawSync(canvas, w, h); break;
            case STUDY_LEAVES: drawStudyLeaves(canvas, w, h); break;
            case MODULE_COVER: drawModuleCover(canvas, w, h); break;
            case PLAN_CARD: drawPlanCard(canvas, w, h); break;
            case CARNET_BOTANICAL: drawCarnetBotanical(canvas, w, h); break;
            default: break;
        }
    }

    /** Cartouche botanique du carnet. */
    private void drawCarnetBotanical(Canvas c, float w, float h) {
        boolean dark = BibleUi.dark(getContext());
        paint.setColor(dark ? 0x3324AAA2 : 0x286BD4D0);
        // Circle sizes come from the shorter side, so the backdrop keeps its proportions in any
        // aspect ratio.
        c.drawCircle(w * .68f, h * .40f, Math.min(w, h) * .46f, paint);
        paint.setColor(dark ? 0x2257C7BD : 0x1B80DDD6);
        c.drawCircle(w * .82f, h * .56f, Math.min(w, h) * .54f, paint);
        paint.setColor(dark ? 0x44ECD384 : 0x55FFF0AE);
        c.drawCircle(w * .60f, h * .22f, Math.min(w, h) * .13f, paint);
        // The plant is drawn last so it covers the circles; e.g. a 100 px shorter side gives a
        // scale of 93 / 120 × 0.98 ≈ 0.76.
        drawPlant(c, w * .94f, h * .98f, Math.min(w, h) * .93f, dark ? 0xFF75C9BB : 0xFF16877E, .98f);
    }

    /**
     * Paints back to front: gradient card, far hill, near hill, sun, plant, open book; each later
     * shape covers the earlier ones, so this order gives the depth.
     */
    private void drawHome(Canvas c, float w, float h) {
        boolean dark = BibleUi.dark(getContext());
        RectF full = new RectF(0, 0, w, h);
        int top = dark ? 0xFF263B41 : 0xFFD2F5F1;
        int bottom = dark ? 0xFF1C2D33 : 0xFFBDEBE9;
        // Diagonal gradient from top-left to bottom-right; the shader is cleared right after the
        // card, otherwise every later fill would use the gradient instead of its own color.
        paint.setShader(new LinearGradient(0, 0, w, h, top, bottom, Shader.TileMode.CLAMP));
        c.drawRoundRect(full, dp(22), dp(22), paint);
        paint.setShader(null);

        // Each hill edge runs left to right, then closes along the bottom edge so its fill reaches
        // the bottom of the view.
        Path backHill = new Path();
        backHill.moveTo(0, h * .78f);
        backHill.cubicTo(w * .18f, h * .58f, w * .34f, h * .72f, w * .52f, h * .74f);
        backHill.cubicTo(w * .71f, h * .77f, w * .81f, h * .57f, w, h * .64f);
        backHill.lineTo(w, h); backHill.lineTo(0, h); backHill.close();
        paint.setColor(dark ? 0xFF31504F : 0xFFA7E1DF);
        c.drawPath(backHill, paint);
        Path frontHill = new Path();
        frontHill.moveTo(0, h * .86f);
        frontHill.cubicTo(w * .22f, h * .68f, w * .39f, h * .84f, w * .57f, h * .82f);
        frontHill.cubicTo(w * .78f, h * .79f, w * .82f, h * .67f, w, h * .72f);
        frontHill.lineTo(w, h); frontHill.lineTo(0, h); frontHill.close();
        paint.setColor(dark ? 0xFF3C6260 : 0xFF8FD5D1);
        c.drawPath(frontHill, paint);

        paint.setColor(dark ? 0xFFD9D1A0 : 0xFFFFF7C8);
        c.drawCircle(w * .70f, h * .69f, Math.min(w, h) * .07f, paint);
        drawPlant(c, w * .88f, h * .95f, Math.min(w, h) * .42f, dark ? 0xFF62B8AD : 0xFF15877F, 1f);
        // Centred at 48% across and 91% down, with a box of 66% of the width by 30% of the height
        // that drawOpenBook maps its design units onto.
        drawOpenBook(c, w * .48f, h * .91f, w * .66f, h * .30f, dark);
    }

    /**
     * A cloud sits at top centre with up to eight device icons below it, each joined by a dashed
     * curve; the cloud is drawn after the curves so it covers their upper ends.
     */
    private void drawSync(Canvas c, float w, float h) {
        RectF full = new RectF(0, 0, w, h);
        paint.setShader(new LinearGradient(0, 0, w, h, 0xFFC9F3F0, 0xFFDFF8F5, Shader.TileMode.CLAMP));
        c.drawRoundRect(full, dp(22), dp(22), paint);
        paint.setShader(null);

        // The artwork uses all but the bottom 80dp, never less than 24dp; e.g. a 200dp-tall view
        // gives a 120dp scene.
        float scene = Math.max(dp(24), h - dp(80));
        float cx = w * 0.50f;
        float cloudTop = dp(5) + scene * .14f;
        // A plant at each edge, capped at 42dp tall or half the scene.
        drawPlant(c, dp(18), scene * .90f, Math.min(dp(42), scene * .5f), 0xFF168B8A, .75f);
        drawPlant(c, w - dp(18), scene * .90f, Math.min(dp(42), scene * .5f), 0xFF218D89, .88f);

        // Grille d'au plus 8 appareils, 4 par ligne au maximum.
        int drawn = Math.min(8, syncDevices.size());
        // Counts the 50dp columns that fit after a 24dp margin, clamped to 1..4 and to the number
        // drawn; e.g. 260dp fits 4 (236 / 50 = 4.72, truncated), and three devices then give 3; an
        // empty list still gives 1.
        int perRow = Math.min(Math.max(1, drawn), Math.max(1, Math.min(4, (int) ((w - dp(24)) / dp(50)))));
        // Ceiling division, e.g. 6 devices at 4 per row give 2 rows; never below 1, so the next
        // line cannot divide by zero.
        int rows = Math.max(1, (drawn + perRow - 1) / perRow);
        float rowH = (scene * .62f) / rows;
        // Device height is capped at 58dp and at 94% of the row, which leaves a gap between rows.
        float deviceH = Math.min(dp(58), rowH * .94f);
        // Column width is capped at 76dp and kept at least 1 pixel.
        float colW = Math.min(dp(76f), Math.max(1f, (w - dp(24)) / perRow));
        for (int i = 0; i < drawn; i++) {
            int row = i / perRow;
            int col = i % perRow;
            // The last row may hold fewer items; centring each row by its own count keeps a
            // partial row centred, e.g. 6 devices at 4 per row put 2 centred on the second row.
            int itemsInRow = Math.min(perRow, drawn - row * perRow);
            float rowStart = (w - itemsInRow * colW) / 2f;
            float x = rowStart + colW * (col + .5f);
            // Top edge of the device; the dashed curve ends here.
            float y = dp(4) + scene * .34f + row * rowH;
            SyncDeviceArtwork.Kind k = syncDevices.get(i);
            // Only the width differs between kinds; every device uses the same drawPhone outline.
            float pw = deviceH * (k == SyncDeviceArtwork.Kind.TABLET ? .72f
                    : k == SyncDeviceArtwork.Kind.PHONE ? .50f : .62f);

            paint.setColor(0x99595DF6);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.4f));
            // 2dp dashes with 4dp gaps.
            paint.setPathEffect(new DashPathEffect(new float[]{dp(2), dp(4)}, 0));
            Path line = new Path();
            line.moveTo(cx, cloudTop + dp(8));
            // Both control points sit 5dp above the device top, so the curve leaves the cloud
            // vertically and enters the device vertically.
            line.cubicTo(cx, y - dp(5), x, y - dp(5), x, y);
            c.drawPath(line, paint);
            // Cleared before drawPhone so its shapes are filled solid rather than dashed outlines.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);

            drawPhone(c, x - pw / 2f, y, pw, deviceH, 0xFF4339D8);
            if (k == SyncDeviceArtwork.Kind.UNKNOWN) {
                paint.setColor(0xFF6F5DF4);
                paint.setTextSize(Math.min(dp(12), deviceH * .30f));
                paint.setTextAlign(Paint.Align.CENTER);
                c.drawText("?", x, y + deviceH * .58f, paint);
                // Alignment goes back to LEFT because the "+N" label below is placed by its left
                // edge.
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }

        // Cloud radius is at most 15dp or 18% of the scene, whichever is smaller.
        float cloud = Math.min(dp(15), scene * .18f);
        paint.setColor(0xFFFFFFFF);
        c.drawCircle(cx, cloudTop, cloud, paint);
        c.drawCircle(cx - cloud * .85f, cloudTop + cloud * .35f, cloud * .72f, paint);
        c.drawCircle(cx + cloud * .85f, cloudTop + cloud * .35f, cloud * .72f, paint);
        c.drawRoundRect(new RectF(cx - cloud * 1.5f, cloudTop + cloud * .20f,
                        cx + cloud * 1.5f, cloudTop + cloud), cloud * .4f, cloud * .4f, paint);
        paint.setColor(0xFF704DFF);
        // Badge over the cloud's centre that the check mark is drawn on.
        c.drawCircle(cx, cloudTop + cloud * .10f, cloud * .58f, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.6f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path check = new Path();
        check.moveTo(cx - cloud * .28f, cloudTop + cloud * .08f);
        check.lineTo(cx - cloud * .03f, cloudTop + cloud * .30f);
        check.lineTo(cx + cloud * .33f, cloudTop - cloud * .14f);
        c.drawPath(check, paint);
        paint.setStyle(Paint.Style.FILL);

        // Devices past the eighth are not drawn; their count appears right of the cloud, e.g. 11
        // devices draw 8 and show "+3".
        if (syncDevices.size() > drawn) {
            paint.setColor(0xFF4339D8);
            paint.setTextSize(dp(12));
            c.drawText("+" + (syncDevices.size() - drawn),
                    cx + cloud * 2f, cloudTop + dp(5), paint);
        }
    }

    /**
     * Translating to the bottom-right corner and rotating half a turn maps a point (px, py) to (w
     * − px, h − py), so the plant appears upside down with its base at (0.65w, 0.06h) and its stem
     * running downward from there.
     */
    private void drawStudyLeaves(Canvas c, float w, float h) {
        c.save();
        c.translate(w, h);
        c.rotate(180f);
        drawPlant(c, w * .35f, h * .94f, h * .85f, 0xFF16877E, .65f);
        c.restore();
    }

    /**
     * Same layering as drawHome, but over a plain rectangle with no rounded corners and with the
     * sun placed higher.
     */
    private void drawPlanCard(Canvas c, float w, float h) {
        boolean dark = BibleUi.dark(getContext());
        paint.setShader(new LinearGradient(0, 0, w, h,
                dark ? 0xFF233A3C : 0xFFDDF7F4, dark ? 0xFF294949 : 0xFFBDE9E6,
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        Path mountain = new Path();
        mountain.moveTo(0, h*.78f); mountain.cubicTo(w*.17f,h*.62f,w*.31f,h*.72f,w*.49f,h*.70f);
        mountain.cubicTo(w*.71f,h*.68f,w*.77f,h*.50f,w,h*.57f); mountain.lineTo(w,h); mountain.lineTo(0,h); mountain.close();
        paint.setColor(dark ? 0xFF315759 : 0xFFA6DFDC); c.drawPath(mountain, paint);
        Path front = new Path();
        front.moveTo(0,h*.87f); front.cubicTo(w*.20f,h*.74f,w*.36f,h*.86f,w*.57f,h*.80f);
        front.cubicTo(w*.79f,h*.75f,w*.85f,h*.61f,w,h*.66f); front.lineTo(w,h); front.lineTo(0,h); front.close();
        paint.setColor(dark ? 0xFF3B6865 : 0xFF83D0CA); c.drawPath(front, paint);
        paint.setColor(dark ? 0xFFE2DFA9 : 0xFFFFF4BF);
        c.drawCircle(w*.68f,h*.34f,Math.min(w,h)*.095f,paint);
        drawPlant(c,w*.91f,h*.89f,Math.min(w,h)*.48f,dark?0xFF70C5B6:0xFF187C73,1.1f);
    }

    /**
     * Fills the card with tint, then draws a group rotated 7 degrees about a point just below the
     * centre: a backing rectangle, the feather path and a narrow strip along its left side.
     */
    private void drawModuleCover(Canvas c, float w, float h) {
        paint.setColor(tint);
        c.drawRoundRect(new RectF(0, 0, w, h), dp(15), dp(15), paint);
        // save and restore bracket the rotation so nothing drawn after this scene is affected.
        c.save();
        c.translate(w * .5f, h * .51f);
        c.rotate(7f);
        paint.setColor(0x243E30C8);
        c.drawRoundRect(new RectF(-w * .25f, -h * .29f, w * .25f, h * .29f), dp(5), dp(5), paint);
        paint.setColor(0xFF7758EC);
        Path feather = new Path();
        feather.moveTo(-w * .18f, -h * .30f); feather.quadTo(-w * .19f, -h * .33f, -w * .13f, -h * .33f);
        feather.lineTo(w * .16f, -h * .33f); feather.quadTo(w*.21f,-h*.32f,w*.19f,-h*.27f); feather.lineTo(w*.13f,h*.26f);
        feather.quadTo(w*.12f,h*.31f,w*.06f,h*.31f); feather.lineTo(-w*.16f,h*.31f);
        feather.quadTo(-w*.21f,h*.30f,-w*.20f,h*.25f); feather.close(); c.drawPath(feather,paint);
        paint.setColor(0xFF917CF6);
        c.drawRoundRect(new RectF(-w*.14f,-h*.28f,-w*.085f,h*.28f),dp(3),dp(3),paint);
        c.restore();
    }


    /**
     * The book is drawn in design units centred on (cx, cy), scaled so 240 units span bw and 100
     * span bh; the scale is not uniform, so the book stretches to the given box, and it sits
     * mostly above cy with only the shadow below.
     */
    private void drawOpenBook(Canvas c, float cx, float cy, float bw, float bh, boolean dark) {
        c.save(); c.translate(cx, cy); c.scale(bw / 240f, bh / 100f);
        Path shadow = new Path();
        shadow.moveTo(-124, 0); shadow.quadTo(0, 15, 124, 0); shadow.lineTo(116, 9);
        shadow.quadTo(0, 22, -116, 9); shadow.close();
        paint.setColor(dark ? 0x554E47A2 : 0x665A48D9); c.drawPath(shadow, paint);
        Path left = new Path();
        left.moveTo(-118, -53); left.cubicTo(-82, -66, -43, -55, -3, -30); left.lineTo(-3, -4);
        left.cubicTo(-43, -25, -83, -26, -118, -15); left.close();
        paint.setShader(new LinearGradient(-118, -52, 0, 0, dark ? 0xFF43545D : 0xFFFFFFFF,
                        dark ? 0xFF30434E : 0xFFE6E2FF, Shader.TileMode.CLAMP));
        c.drawPath(left, paint); paint.setShader(null);
        Path right = new Path();
        right.moveTo(3, -30); right.cubicTo(45, -57, 84, -65, 118, -53); right.lineTo(118, -15);
        right.cubicTo(82, -27, 41, -25, 3, -4); right.close();
        paint.setShader(new LinearGradient(0, -50, 118, 0, dark ? 0xFF465963 : 0xFFFEFEFF,
                        dark ? 0xFF2E414B : 0xFFDDD8FF, Shader.TileMode.CLAMP));
        c.drawPath(right, paint); paint.setShader(null);
        paint.setColor(dark ? 0xFFA99AFC : 0xFF6249E6);
        // Stroke width is in design units and scales with the canvas; drawLine always strokes,
        // whatever the paint's style.
        paint.setStrokeWidth(5f); paint.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(-119, -15, -111, -7, paint); c.drawLine(-111, -7, -5, -1, paint);
        c.drawLine(5, -1, 111, -7, paint); c.drawLine(111, -7, 119, -15, paint);
        paint.setColor(dark ? 0xFF8C91BF : 0xFFCAC3FB); paint.setStrokeWidth(2.1f);
        // Four lines per page, 7 units apart, each sloping 4 units toward the spine, e.g. the
        // first runs from y −47 at the outer edge to −43 at the inner end.
        for (int i = 0; i < 4; i++) {
            float y = -43 + i * 7;
            c.drawLine(-98, y - 4, -20, y, paint);
            c.drawLine(20, y, 98, y - 4, paint);
        }
        c.restore();
    }

    /**
     * The plant is designed about 120 units tall, rooted at the origin and growing toward negative
     * y; it is scaled uniformly by h / 120 × sway, so sway only changes size, e.g. h 120 with sway
     * 0.75 gives scale 0.75.
     */
    private void drawPlant(Canvas c, float x, float y, float h, int color, float sway) {
        c.save(); c.translate(x, y); float s = h / 120f * sway; c.scale(s, s);
        paint.setColor(color); paint.setStrokeWidth(3.3f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStyle(Paint.Style.STROKE);
        // Switching to FILL before the leaves both fills them and leaves the shared paint filling,
        // which callers such as drawHome rely on for their next shapes.
        Path stem = new Path(); stem.moveTo(0,0); stem.cubicTo(-4,-38,5,-71,4,-112); c.drawPath(stem,paint); paint.setStyle(Paint.Style.FILL);
        leaf(c,-2,-24,-38,-49,-48,-42); leaf(c,0,-39,31,-65,42,-57); leaf(c,-1,-55,-33,-79,-42,-74);
        leaf(c,3,-74,34,-94,39,-84); leaf(c,2,-95,-14,-116,-22,-108); leaf(c,1,-12,23,-33,34,-25);
        c.restore();
    }
    /**
     * Closed leaf from (sx, sy) to the tip (ex, ey): the outgoing curve bends toward (mx, my), and
     * the return curve uses control points placed differently (48%/30% back from the middle point,
     * then 18%/75% out from the start), so the two edges differ and the leaf has width.
     */
    private void leaf(Canvas c,float sx,float sy,float mx,float my,float ex,float ey){
        Path p=new Path(); p.moveTo(sx,sy); p.cubicTo(sx+(mx-sx)*.35f,sy+(my-sy)*.35f,mx,my,ex,ey);
        p.cubicTo(mx+(sx-mx)*.48f,my+(sy-my)*.30f,sx+(mx-sx)*.18f,sy+(my-sy)*.75f,sx,sy); p.close(); c.drawPath(p,paint);
    }
    /**
     * Frame with a screen inset 12% on each side, 10% at the top and 12% at the bottom, plus a
     * small dot centred 94% down in the bottom margin.
     */
    private void drawPhone(Canvas c,float x,float y,float w,float h,int frame){
        RectF outer=new RectF(x,y,x+w,y+h); paint.setColor(frame); c.drawRoundRect(outer,dp(5),dp(5),paint);
        RectF screen=new RectF(x+w*.12f,y+h*.10f,x+w*.88f,y+h*.88f); paint.setColor(0xFFF4F5FF); c.drawRoundRect(screen,dp(2),dp(2),paint);
        paint.setColor(0xFF6F5DF4); c.drawCircle(x+w*.5f,y+h*.94f,dp(1.2f),paint);
    }
    /**
     * Converts density-independent units to pixels, e.g. at density 2 dp(22) returns 44.
     */
    private float dp(float v){return v * getResources().getDisplayMetrics().density;}
}
