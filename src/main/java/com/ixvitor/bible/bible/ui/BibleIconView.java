/*
 * Draws one of a fixed set of line icons on a 24 by 24 design grid, chosen by a string key given
 * at construction. onDraw fits the largest centred square into the view and scales the canvas so
 * each grid unit maps to one 24th of that square. It then resets the shared Paint to a
 * round-capped stroke in the current colour and dispatches on the key to a draw helper or an
 * inline case. Helpers may switch the Paint to FILL or change its text settings, and the reset at
 * the start of every onDraw keeps those changes from leaking into the next frame.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Bible 제품 UI 전용 SVG 계열 셰이프 아이콘.
 */
public final class BibleIconView extends View {
  /**
   * Keys accepted by onDraw; a key with no matching case, including any other string, draws the
   * book shape.
   */
  public static final String BOOK = "book";
  public static final String STUDY = "study";
  public static final String NOTE = "note";
  public static final String SEARCH = "search";
  public static final String ACCOUNT = "account";
  public static final String BACK = "back";
  public static final String MORE = "more";
  public static final String MENU = "menu";
  public static final String PLUS = "plus";
  public static final String HELP = "help";
  public static final String DOWNLOAD = "download";
  public static final String BOOKMARK = "bookmark";
  public static final String SYNC = "sync";
  public static final String CHECK = "check";
  public static final String PAUSE = "pause";
  public static final String CLOSE = "close";
  public static final String DRAG = "drag";
  public static final String CLOUD = "cloud";
  public static final String WIFI = "wifi";
  public static final String PROGRESS = "progress";
  public static final String TABLET = "tablet";
  public static final String PHONE = "phone";
  public static final String PENCIL = "pencil";
  public static final String CALENDAR = "calendar";
  public static final String WINDOWS = "windows";
  public static final String PARALLEL = "parallel";
  public static final String MAP_PIN = "map_pin";
  public static final String SPEAKER = "speaker";
  public static final String FOCUS = "focus";
  public static final String CHEVRON = "chevron";
  public static final String GLOBE = "globe";
  public static final String COPY = "copy";
  public static final String SHARE = "share";
  public static final String GRID = "grid";
  public static final String LIST = "list";
  public static final String TUNE = "tune";
  public static final String HEART = "heart";
  public static final String STAR = "star";
  public static final String BELL = "bell";
  public static final String COMPARE = "compare";
  public static final String LINK = "link";
  public static final String HOME = "home";
  public static final String CROSS_REFERENCES = "cross_references";

  /**
   * Fixed for the life of the view, so the shape cannot be changed after construction; only the
   * colour can. A null value makes the switch in onDraw throw NullPointerException, so callers
   * must pass a non-null key.
   */
  private final String name;
  /**
   * One Paint is reused by every draw helper. Its style, text size and typeface are shared state,
   * so each helper that needs FILL or text sets them itself.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Applied to the Paint at the start of each onDraw, not when it is set.
   */
  private int color;

  public BibleIconView(Context context, String name, int color) {
    super(context);
    this.name = name;
    this.color = color;
    // Accessibility services skip this view.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  /**
   * Only stores the value and requests a redraw through invalidate; the new colour reaches the
   * Paint on the next onDraw.
   */
  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The icon is square, so the shorter side sets its size. A zero-sized view, for example before
    // layout, draws nothing.
    float s = Math.min(getWidth(), getHeight());
    if (s <= 0) return;
    // The save count is kept so restoreToCount can undo the centring, scaling and any mirroring in
    // one step, whichever case ran.
    int save = canvas.save();
    // For a 48 by 32 view, s is 32 and the square is shifted right by (48 - 32) / 2 = 8 pixels
    // with no vertical shift.
    canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
    // Continuing the 48 by 32 example, unit is 32 / 24 ≈ 1.33, so the 1.8 stroke below is about
    // 2.4 pixels wide and every coordinate in the helpers is in grid units.
    float unit = s / 24f;
    canvas.scale(unit, unit);
    // Only the back arrow is mirrored in right-to-left layouts. Translating by 24 and then scaling
    // x by -1 maps each grid x to 24 - x, so the arrow tip at x 6 lands at x 18 and points right.
    if (getLayoutDirection() == android.util.LayoutDirection.RTL && BACK.equals(name)) {
      canvas.translate(24f, 0f);
      canvas.scale(-1f, 1f);
    }
    // These settings are restored on every frame because drawMore, drawDrag, drawHelp and drawText
    // leave the Paint in FILL style.
    paint.setColor(color);
    paint.setStrokeWidth(1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.STROKE);

    // Most keys call a helper; a few simple shapes are drawn inline in their case.
    switch (name) {
      case BOOK: drawBook(canvas); break;
      case STUDY: drawLeaf(canvas); break;
      case NOTE: drawNote(canvas); break;
      case SEARCH: drawSearch(canvas); break;
      case ACCOUNT: drawAccount(canvas); break;
      case BACK: drawBack(canvas); break;
      case MORE: drawMore(canvas); break;
      case MENU: drawMenu(canvas); break;
      case PLUS: drawPlus(canvas); break;
      case HELP: drawHelp(canvas); break;
      case DOWNLOAD: drawDownload(canvas); break;
      case BOOKMARK: drawBookmark(canvas); break;
      case SYNC: drawSync(canvas); break;
      case CHECK: drawCheck(canvas); break;
      case PAUSE: drawPause(canvas); break;
      case CLOSE: drawClose(canvas); break;
      case DRAG: drawDrag(canvas); break;
      case CLOUD: drawCloud(canvas); break;
      case WIFI: drawWifi(canvas); break;
      case PROGRESS: drawProgress(canvas); break;
      case TABLET: drawDevice(canvas, true); break;
      case PHONE: drawDevice(canvas, false); break;
      case PENCIL: drawPencil(canvas); break;
      case CALENDAR:
        canvas.drawRoundRect(3f, 5f, 21f, 22f, 3f, 3f, paint);
        canvas.drawLine(3f, 10f, 21f, 10f, paint);
        canvas.drawLine(8f, 2f, 8f, 7f, paint);
        canvas.drawLine(16f, 2f, 16f, 7f, paint);
        canvas.drawLine(8f, 14f, 9f, 14f, paint);
        canvas.drawLine(15f, 14f, 16f, 14f, paint);
        canvas.drawLine(8f, 18f, 9f, 18f, paint);
        canvas.drawLine(15f, 18f, 16f, 18f, paint);
        break;
      case WINDOWS:
        // Front window: a rounded square with a title-bar line at y 11.
        canvas.drawRoundRect(new RectF(3f, 7f, 17f, 21f), 2f, 2f, paint);
        canvas.drawLine(3f, 11f, 17f, 11f, paint);
        Path win = new Path();
        // Open path tracing the top and right edges of a second window offset up and to the right,
        // so it reads as lying behind the first.
        win.moveTo(7f, 4f); win.lineTo(7f, 3f); win.lineTo(21f, 3f); win.lineTo(21f, 17f); win.lineTo(20f, 17f);
        canvas.drawPath(win, paint);
        break;
      case PARALLEL: drawParallel(canvas); break;
      case MAP_PIN:
        Path pin = new Path();
        pin.moveTo(12f, 22f);
        // The two halves of the pin meet at the point (12, 22). The top curve runs from (4, 9) to
        // (20, 9) with both control points at y -1. At its middle (t = 0.5) the y value is (9 - 3
        // - 3 + 9) / 8 = 1.5, so the head stays inside the grid.
        pin.cubicTo(10f, 18f, 4f, 13f, 4f, 9f);
        pin.cubicTo(4f, -1f, 20f, -1f, 20f, 9f);
        pin.cubicTo(20f, 13f, 14f, 18f, 12f, 22f);
        canvas.drawPath(pin, paint); canvas.drawCircle(12f, 8f, 3f, paint); break;
      case SPEAKER:
        Path speaker = new Path();
        speaker.moveTo(4f, 9f); speaker.lineTo(8f, 9f); speaker.lineTo(13f, 5f);
        speaker.lineTo(13f, 19f); speaker.lineTo(8f, 15f); speaker.lineTo(4f, 15f); speaker.close();
        canvas.drawPath(speaker, paint);
        // drawArc angles run clockwise from the right-hand side, so a start of -60 with a sweep of
        // 120 gives an arc centred on the right. The second, larger oval draws the outer sound
        // wave.
        canvas.drawArc(12f, 7f, 20f, 17f, -60f, 120f, false, paint);
        canvas.drawArc(12f, 3f, 24f, 21f, -55f, 110f, false, paint);
        break;
      case FOCUS:
        // Corner brackets are drawn as pairs of lines, leaving the middle of each side open, with
        // a circle in the centre.
        canvas.drawLine(4f, 9f, 4f, 4f, paint); canvas.drawLine(4f, 4f, 9f, 4f, paint);
        canvas.drawLine(15f, 4f, 20f, 4f, paint); canvas.drawLine(20f, 4f, 20f, 9f, paint);
        canvas.drawLine(20f, 15f, 20f, 20f, paint); canvas.drawLine(20f, 20f, 15f, 20f, paint);
        canvas.drawLine(9f, 20f, 4f, 20f, paint); canvas.drawLine(4f, 20f, 4f, 15f, paint);
        canvas.drawCircle(12f, 12f, 3f, paint); break;
      case CHEVRON: drawChevron(canvas); break;
      case GLOBE: drawGlobe(canvas); break;
      case COPY: drawCopy(canvas); break;
      case SHARE: drawShare(canvas); break;
      case GRID: drawGrid(canvas); break;
      case LIST: drawList(canvas); break;
      case TUNE: drawTune(canvas); break;
      case HEART: drawHeart(canvas); break;
      case STAR: drawStar(canvas); break;
      case BELL: drawBell(canvas); break;
      // Keys with no public constant: "Aa" draws text and the Unicode minus sign draws a
      // horizontal bar.
      case "Aa": drawText(canvas); break;
      case COMPARE: drawCompare(canvas); break;
      case "\u2212": drawMinus(canvas); break;
      case LINK: drawLink(canvas); break;
      case HOME: drawHome(canvas); break;
      case CROSS_REFERENCES: drawCrossReferences(canvas); break;
      // Unknown keys fall back to the book icon rather than leaving the view blank.
      default: drawBook(canvas); break;
    }
    // Undoes the transforms, so later drawing on the same canvas uses the view's own coordinates
    // again.
    canvas.restoreToCount(save);
  }

  private void drawHome(Canvas c) {
    Path path = new Path();
    // Three subpaths in one Path: the roof, the walls left open at the top, and the door. Each
    // moveTo starts a new subpath, so the pieces are not joined.
    path.moveTo(3f, 10f); path.lineTo(12f, 3f); path.lineTo(21f, 10f);
    path.moveTo(5f, 9f); path.lineTo(5f, 20f); path.lineTo(19f, 20f); path.lineTo(19f, 9f);
    path.moveTo(10f, 20f); path.lineTo(10f, 14f); path.lineTo(14f, 14f); path.lineTo(14f, 20f);
    c.drawPath(path, paint);
  }

  private void drawBook(Canvas c) {
    Path path = new Path();
    // Two closed page shapes that share the spine from (12, 7) to (12, 20). The right page mirrors
    // the left around x 12.
    path.moveTo(3f, 5f);
    path.cubicTo(7f, 4f, 10f, 5f, 12f, 7f);
    path.lineTo(12f, 20f);
    path.cubicTo(9f, 18f, 6f, 18f, 3f, 19f);
    path.close();
    path.moveTo(21f, 5f);
    path.cubicTo(17f, 4f, 14f, 5f, 12f, 7f);
    path.lineTo(12f, 20f);
    path.cubicTo(15f, 18f, 18f, 18f, 21f, 19f);
    path.close();
    c.drawPath(path, paint);
  }

  /**
   * Used for the STUDY key. A curved stem is drawn with three leaves. One Path object is reset and
   * reused for each leaf, and every leaf is drawn before the next reset.
   */
  private void drawLeaf(Canvas c) {
    Path stem = new Path();
    stem.moveTo(6f, 21f); stem.cubicTo(12f, 17f, 13f, 10f, 19f, 4f);
    c.drawPath(stem, paint);
    Path leaf = new Path();
    leaf.moveTo(8f, 16f); leaf.cubicTo(3f, 16f, 3f, 12f, 4f, 10f); leaf.cubicTo(8f, 10f, 10f, 12f, 8f, 16f);
    c.drawPath(leaf, paint);
    leaf.reset(); leaf.moveTo(12f, 11f); leaf.cubicTo(9f, 7f, 12f, 4f, 15f, 3f); leaf.cubicTo(17f, 7f, 16f, 10f, 12f, 11f);
    c.drawPath(leaf, paint);
    leaf.reset(); leaf.moveTo(15f, 8f); leaf.cubicTo(16f, 4f, 20f, 4f, 22f, 5f); leaf.cubicTo(21f, 9f, 18f, 10f, 15f, 8f);
    c.drawPath(leaf, paint);
  }

  private void drawNote(Canvas c) {
    c.drawRoundRect(new RectF(4f, 3f, 20f, 21f), 2f, 2f, paint);
    c.drawLine(8f, 8f, 16f, 8f, paint);
    c.drawLine(8f, 12f, 16f, 12f, paint);
    c.drawLine(8f, 16f, 14f, 16f, paint);
  }

  private void drawSearch(Canvas c) {
    c.drawCircle(10.5f, 10.5f, 6.5f, paint);
    c.drawLine(15.5f, 15.5f, 21f, 21f, paint);
  }

  private void drawAccount(Canvas c) {
    c.drawCircle(12f, 8f, 4f, paint);
    Path p = new Path();
    // Shoulders drawn as a closed outline, flat along the bottom edge at y 21, under a head circle
    // of radius 4.
    p.moveTo(4f, 21f); p.lineTo(4f, 19f); p.cubicTo(4f, 15f, 8f, 14f, 12f, 14f);
    p.cubicTo(16f, 14f, 20f, 15f, 20f, 19f); p.lineTo(20f, 21f); p.close();
    c.drawPath(p, paint);
  }

  private void drawBack(Canvas c) {
    Path p = new Path();
    p.moveTo(14f, 4f); p.lineTo(6f, 12f); p.lineTo(14f, 20f);
    c.drawPath(p, paint);
  }

  private void drawMore(Canvas c) {
    // Leaves the Paint in FILL. onDraw resets the style before the next frame.
    paint.setStyle(Paint.Style.FILL);
    c.drawCircle(5f, 12f, 1.7f, paint);
    c.drawCircle(12f, 12f, 1.7f, paint);
    c.drawCircle(19f, 12f, 1.7f, paint);
  }

  private void drawMenu(Canvas c) {
    c.drawLine(4f, 6f, 20f, 6f, paint);
    c.drawLine(4f, 12f, 20f, 12f, paint);
    c.drawLine(4f, 18f, 20f, 18f, paint);
  }

  private void drawPlus(Canvas c) {
    c.drawLine(12f, 4f, 12f, 20f, paint);
    c.drawLine(4f, 12f, 20f, 12f, paint);
  }

  private void drawHelp(Canvas c) {
    // Text size 19 is in grid units because the canvas is already scaled. The circle is stroked
    // first, and then the style is switched to FILL for the question mark, placed by hand at
    // baseline (8.8, 18.1).
    paint.setTextSize(19f);
    paint.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
    paint.setStyle(Paint.Style.STROKE);
    c.drawCircle(12f, 12f, 9f, paint);
    paint.setStyle(Paint.Style.FILL);
    c.drawText("?", 8.8f, 18.1f, paint);
  }

  private void drawDownload(Canvas c) {
    Path p = new Path();
    // Shaft from the top down to the arrow tip at y 15, with the two arrowhead strokes meeting
    // there. The lines below draw a tray.
    p.moveTo(12f, 3f); p.lineTo(12f, 15f); p.moveTo(7f, 10f); p.lineTo(12f, 15f); p.lineTo(17f, 10f);
    c.drawPath(p, paint);
    c.drawLine(4f, 20f, 20f, 20f, paint);
    c.drawLine(5f, 17f, 5f, 20f, paint); c.drawLine(19f, 17f, 19f, 20f, paint);
  }

  private void drawBookmark(Canvas c) {
    Path p = new Path();
    p.moveTo(6f, 3f); p.lineTo(18f, 3f); p.lineTo(18f, 21f); p.lineTo(12f, 16f); p.lineTo(6f, 21f); p.close();
    c.drawPath(p, paint);
  }

  private void drawSync(Canvas c) {
    Path p = new Path();
    // Two arcs, each with an L-shaped arrowhead, are joined in one Path through moveTo. The upper
    // arc ends at (5, 11), where its head turns the corner; the lower arc ends at (19, 13).
    p.moveTo(20f, 8f); p.cubicTo(18f, 4f, 14f, 3f, 10f, 4f); p.cubicTo(7f, 5f, 5f, 8f, 5f, 11f);
    p.moveTo(5f, 5f); p.lineTo(5f, 11f); p.lineTo(11f, 11f);
    p.moveTo(4f, 16f); p.cubicTo(6f, 20f, 10f, 21f, 14f, 20f); p.cubicTo(17f, 19f, 19f, 16f, 19f, 13f);
    p.moveTo(19f, 19f); p.lineTo(19f, 13f); p.lineTo(13f, 13f);
    c.drawPath(p, paint);
  }

  private void drawCheck(Canvas c) {
    Path p = new Path();
    p.moveTo(4f, 12f); p.lineTo(9f, 17f); p.lineTo(20f, 6f);
    c.drawPath(p, paint);
  }

  private void drawPause(Canvas c) {
    c.drawRoundRect(new RectF(6f, 4f, 10f, 20f), 1f, 1f, paint);
    c.drawRoundRect(new RectF(14f, 4f, 18f, 20f), 1f, 1f, paint);
  }

  private void drawClose(Canvas c) {
    c.drawLine(5f, 5f, 19f, 19f, paint);
    c.drawLine(19f, 5f, 5f, 19f, paint);
  }

  private void drawDrag(Canvas c) {
    paint.setStyle(Paint.Style.FILL);
    // Two columns of three filled dots, at x 8 and 16 and y 6, 12 and 18.
    for (int y : new int[]{6, 12, 18}) { c.drawCircle(8f, y, 1.5f, paint); c.drawCircle(16f, y, 1.5f, paint); }
  }

  private void drawCloud(Canvas c) {
    Path p = new Path();
    // Closed outline made of three bumps; close draws the flat base back to (5, 18).
    p.moveTo(5f, 18f); p.cubicTo(1f, 18f, 2f, 12f, 6f, 11f); p.cubicTo(6f, 5f, 13f, 3f, 17f, 7f);
    p.cubicTo(23f, 6f, 24f, 15f, 19f, 17f); p.close();
    c.drawPath(p, paint);
  }

  private void drawWifi(Canvas c) {
    Path p = new Path();
    p.moveTo(3f, 9f); p.cubicTo(8f, 4f, 16f, 4f, 21f, 9f); p.moveTo(6f, 13f); p.cubicTo(9f, 10f, 15f, 10f, 18f, 13f);
    p.moveTo(9f, 17f); p.cubicTo(11f, 15f, 13f, 15f, 15f, 17f); c.drawPath(p, paint);
    // The filled dot is drawn after the arcs, and the style is set back to STROKE so it matches
    // the state onDraw set up.
    paint.setStyle(Paint.Style.FILL); c.drawCircle(12f, 21f, 1.2f, paint); paint.setStyle(Paint.Style.STROKE);
  }

  private void drawProgress(Canvas c) {
    // Three filled bars of rising height share the baseline y 21; the style is restored to STROKE
    // afterwards.
    paint.setStyle(Paint.Style.FILL);
    c.drawRoundRect(new RectF(3f, 14f, 7f, 21f), 1f, 1f, paint);
    c.drawRoundRect(new RectF(10f, 9f, 14f, 21f), 1f, 1f, paint);
    c.drawRoundRect(new RectF(17f, 4f, 21f, 21f), 1f, 1f, paint);
    paint.setStyle(Paint.Style.STROKE);
  }

  private void drawDevice(Canvas c, boolean tablet) {
    // The tablet frame spans x 3 to 21, which is 18 units wide with radius 1.6. The phone spans x
    // 6 to 18, which is 12 units wide with radius 3. Both use a top line inset 2 units, and only
    // the phone gets a filled dot near the bottom.
    float l = tablet ? 3f : 6f;
    float r = tablet ? 21f : 18f;
    c.drawRoundRect(new RectF(l, 2f, r, 22f), tablet ? 1.6f : 3f, tablet ? 1.6f : 3f, paint);
    c.drawLine(l + 2f, 5f, r - 2f, 5f, paint);
    if (!tablet) { paint.setStyle(Paint.Style.FILL); c.drawCircle(12f, 19.4f, .7f, paint); paint.setStyle(Paint.Style.STROKE); }
  }

  private void drawPencil(Canvas c) {
    Path p = new Path();
    // Pencil body from the tip at (3, 21) to a rounded end near (18, 8). The separate line drawn
    // next marks the ferrule.
    p.moveTo(4f, 17f); p.lineTo(15.5f, 5.5f); p.cubicTo(17.4f, 3.6f, 19.8f, 6f, 18f, 8f); p.lineTo(6.5f, 19.5f); p.lineTo(3f, 21f); p.close();
    c.drawPath(p, paint); c.drawLine(13.5f, 7.5f, 16.5f, 10.5f, paint);
  }

  private void drawChevron(Canvas c) {
    Path p = new Path(); p.moveTo(9f, 5f); p.lineTo(16f, 12f); p.lineTo(9f, 19f); c.drawPath(p, paint);
  }

  private void drawGlobe(Canvas c) {
    // Outer circle, an inner oval for the meridian and two latitude lines inset to x 3.5 and 20.5,
    // which keeps them inside the circle.
    c.drawCircle(12f, 12f, 9f, paint); c.drawOval(new RectF(8f, 3f, 16f, 21f), paint);
    c.drawLine(3.5f, 9f, 20.5f, 9f, paint); c.drawLine(3.5f, 15f, 20.5f, 15f, paint);
  }

  private void drawCopy(Canvas c) {
    // The back sheet is drawn first and the front sheet, offset up and left, second. Both are
    // outlines, so the shapes overlap rather than hide each other.
    c.drawRoundRect(new RectF(8f, 5f, 20f, 21f), 2f, 2f, paint);
    c.drawRoundRect(new RectF(4f, 3f, 16f, 18f), 2f, 2f, paint);
    c.drawLine(7f, 7f, 12f, 7f, paint); c.drawLine(7f, 10f, 12f, 10f, paint);
  }

  private void drawShare(Canvas c) {
    // The two connecting lines start at x 7, just right of the left circle's centre.
    c.drawLine(7f, 12f, 17f, 6f, paint); c.drawLine(7f, 12f, 17f, 18f, paint);
    c.drawCircle(5f, 12f, 2.7f, paint); c.drawCircle(19f, 5f, 2.7f, paint); c.drawCircle(19f, 19f, 2.7f, paint);
  }

  private void drawCompare(Canvas c) {
    // Top arrow points right to (19, 7) and bottom arrow points left to (5, 17), each with two
    // short head strokes.
    c.drawLine(4f, 7f, 19f, 7f, paint);
    c.drawLine(16f, 4f, 19f, 7f, paint);
    c.drawLine(16f, 10f, 19f, 7f, paint);
    c.drawLine(20f, 17f, 5f, 17f, paint);
    c.drawLine(8f, 14f, 5f, 17f, paint);
    c.drawLine(8f, 20f, 5f, 17f, paint);
  }

  private void drawMinus(Canvas c) {
    c.drawLine(5f, 12f, 19f, 12f, paint);
  }

  private void drawParallel(Canvas c) {
    // Two-column panel split at x 12. The last line in each column is one unit shorter, like a
    // paragraph end.
    c.drawRoundRect(2f, 4f, 22f, 20f, 2.5f, 2.5f, paint);
    c.drawLine(12f, 4f, 12f, 20f, paint);
    c.drawLine(5f, 8f, 9f, 8f, paint);
    c.drawLine(5f, 11.5f, 9f, 11.5f, paint);
    c.drawLine(5f, 15f, 8f, 15f, paint);
    c.drawLine(15f, 8f, 19f, 8f, paint);
    c.drawLine(15f, 11.5f, 19f, 11.5f, paint);
    c.drawLine(15f, 15f, 18f, 15f, paint);
  }

  private void drawCrossReferences(Canvas c) {
    Path forward = new Path();
    // Two mirrored S-curves cross near the centre. Each ends in a straight run to x 21, where two
    // strokes form an arrowhead: the first at y 18 and the second at y 6.
    forward.moveTo(3f, 6f); forward.lineTo(7f, 6f); forward.cubicTo(10f, 6f, 14f, 18f, 17f, 18f); forward.lineTo(21f, 18f);
    c.drawPath(forward, paint);
    c.drawLine(17f, 14f, 21f, 18f, paint); c.drawLine(17f, 22f, 21f, 18f, paint);
    Path reverse = new Path();
    reverse.moveTo(3f, 18f); reverse.lineTo(7f, 18f); reverse.cubicTo(10f, 18f, 14f, 6f, 17f, 6f); reverse.lineTo(21f, 6f);
    c.drawPath(reverse, paint);
    c.drawLine(17f, 2f, 21f, 6f, paint); c.drawLine(17f, 10f, 21f, 6f, paint);
  }

  private void drawLink(Canvas c) {
    // Two rounded rectangles overlap between x 11 and 13, and a bar from 8.5 to 15.5 joins them
    // across the middle.
    c.drawRoundRect(new RectF(2.5f, 8, 13, 16), 4, 4, paint);
    c.drawRoundRect(new RectF(11, 8, 21.5f, 16), 4, 4, paint);
    c.drawLine(8.5f, 12f, 15.5f, 12f, paint);
  }

  private void drawBell(Canvas c) {
    Path bell = new Path();
    // Bell body closed along its base at y 17. The arc from 0 to 180 degrees sweeps clockwise
    // through the bottom of the small oval, forming the clapper below the rim line. The short line
    // at x 12 draws the top knob.
    bell.moveTo(6,17); bell.cubicTo(7,15,7,13,7,10); bell.cubicTo(7,6,9,4,12,4); bell.cubicTo(15,4,17,6,17,10); bell.cubicTo(17,13,17,15,18,17); bell.lineTo(6,17);
    c.drawPath(bell, paint); c.drawLine(4,19,20,19,paint); c.drawArc(new RectF(10,19,14,22),0,180,false,paint); c.drawLine(12,2,12,4,paint);
  }

  private void drawGrid(Canvas c) {
    c.drawRoundRect(new RectF(3,3,10,10),1,1,paint); c.drawRoundRect(new RectF(14,3,21,10),1,1,paint);
    c.drawRoundRect(new RectF(3,14,10,21),1,1,paint); c.drawRoundRect(new RectF(14,14,21,21),1,1,paint);
  }

  private void drawList(Canvas c) {
    c.drawCircle(4.5f,6,1.2f,paint); c.drawCircle(4.5f,12,1.2f,paint); c.drawCircle(4.5f,18,1.2f,paint);
    c.drawLine(9,6,21,6,paint); c.drawLine(9,12,21,12,paint); c.drawLine(9,18,21,18,paint);
  }

  private void drawTune(Canvas c) {
    c.drawLine(3,6,21,6,paint); c.drawLine(3,12,21,12,paint); c.drawLine(3,18,21,18,paint);
    // Slider knobs are filled at different positions on the three tracks, and the style then goes
    // back to STROKE.
    paint.setStyle(Paint.Style.FILL); c.drawCircle(8,6,2.2f,paint); c.drawCircle(15,12,2.2f,paint); c.drawCircle(10,18,2.2f,paint); paint.setStyle(Paint.Style.STROKE);
  }

  private void drawHeart(Canvas c) {
    // Starts and ends at the bottom point (12, 20); the two top lobes meet in a dip at (12, 7).
    Path p = new Path(); p.moveTo(12,20); p.cubicTo(10,18,3,13,3,8); p.cubicTo(3,3,9,2,12,7); p.cubicTo(15,2,21,3,21,8); p.cubicTo(21,13,14,18,12,20);
    c.drawPath(p, paint);
  }

  private void drawStar(Canvas c) {
    // Ten vertices alternate between outer radius 9 and inner radius 4, stepping 36 degrees
    // clockwise from straight up. For example, i = 0 gives (12, 3), and i = 1 at -54 degrees gives
    // about (14.35, 8.76).
    Path p = new Path(); float cx = 12, cy = 12, outer = 9, inner = 4;
    for (int i=0;i<10;i++) {
      double a = -Math.PI/2 + i*Math.PI/5; float r = i%2==0?outer:inner;
      float x = cx + (float)Math.cos(a)*r, y = cy + (float)Math.sin(a)*r;
      if (i==0) p.moveTo(x,y); else p.lineTo(x,y);
    }
    p.close(); c.drawPath(p,paint);
  }

  /**
   * Leaves the Paint in FILL with bold text at size 10 in grid units; the baseline y of 16 places
   * the letters near the vertical centre.
   */
  private void drawText(Canvas c) { paint.setStyle(Paint.Style.FILL); paint.setTextSize(10f); paint.setTypeface(android.graphics.Typeface.create("sans-serif",android.graphics.Typeface.BOLD)); c.drawText("Aa",3f,16f,paint); }
}
