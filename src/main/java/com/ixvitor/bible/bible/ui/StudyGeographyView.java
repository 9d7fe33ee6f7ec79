/*
 * Draws an offline map of a passage's places on a Canvas, with pinch-zoom, panning and tap
 * selection. It has three backgrounds: a modern country map, an illustrated regional relief with
 * seas and river, or a wide land-and-water basemap. The constructor builds the basemap path in
 * degree units, orders the marker candidates, picks a first selection and fits the view bounds
 * through fitRegion. Every onDraw recomputes pixelsPerDegree, and all geometry goes through
 * point() or applyProjection, which share centerLat, centerLon, zoom and pan. Drawing fills
 * visiblePlaces, and selectAt reads it on a tap, so a tap can only hit a marker drawn in the last
 * frame.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.graphics.ColorUtils;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Focused, offline geography view for a study passage. */
public final class StudyGeographyView extends View {
    /**
     * One Paint is shared by every drawing step, so each step first resets it through fill, stroke
     * or textPaint.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the basemap in raw degrees, with x as longitude and y as negated latitude. It is drawn
     * only under applyProjection.
     */
    private final Path landShape = new Path();
    /**
     * An unmodifiable copy of the passage's places, so later changes to the caller's list have no
     * effect.
     */
    private final List<StudyPlaceCatalog.Place> focused;
    /**
     * Focused places first, then every catalog place, with duplicates removed. Sorted once in the
     * constructor.
     */
    private final List<StudyPlaceCatalog.Place> markerCandidates;
    /**
     * Rebuilt on every draw by drawCities and drawSelected. selectAt hit-tests only these places.
     */
    private final List<StudyPlaceCatalog.Place> visiblePlaces = new ArrayList<>();
    /**
     * Cleared at the start of each onDraw and filled by drawModernCities, together with each
     * city's label rectangle.
     */
    private final List<ModernWorldMap.City> visibleModernCities = new ArrayList<>();
    private final List<RectF> modernCityLabelBounds = new ArrayList<>();
    private final java.util.List<ModernWorldMap.Country> countries;
    private final ScaleGestureDetector scales;
    /**
     * True when every focused place lies inside the fixed regional box in fitRegion. It chooses
     * between the relief artwork and the wide basemap.
     */
    private boolean regionalTerrain = true;
    private StudyPlaceCatalog.Place selected;
    /**
     * The palette fields are reassigned at the top of every onDraw, so a light/dark change is
     * picked up on the next frame.
     */
    private int ink;
    private int land;
    private int water;
    private int waterInk;
    private int contour;
    /**
     * User zoom on top of the fitted scale, kept between 0.005 and 6 by the pinch handler.
     */
    private float zoom = 1f;
    /**
     * Pan offsets are in screen pixels from the view centre and are limited by clampPan.
     */
    private float panX;
    private float panY;
    private boolean interactive;
    private boolean thumbnail;
    private boolean schematicJourney;
    private boolean modernWorld;
    /**
     * Set once a gesture has gone past the touch slop or used a second finger. While it is set,
     * ACTION_UP does not count as a tap.
     */
    private boolean moved;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private final int touchSlop;
    /**
     * Screen pixels per degree of latitude at zoom 1, recomputed in each onDraw from the view size
     * and fitted span.
     */
    private float pixelsPerDegree;
    /**
     * Default centre and latitude span, used as they are when there are no focused places, because
     * fitRegion then returns early.
     */
    private double centerLat = 32.19;
    private double centerLon = 35.12;
    private double spanLat = 1.98;
    /**
     * Shrinks longitude degrees to match latitude degrees at the centre latitude. At 32.19° the
     * cosine is about 0.847.
     */
    private double longitudeFactor = Math.cos(Math.toRadians(centerLat));

    /**
     * Simplified offline outlines of the coast and inland water, as
     * {lat, lon} pairs. They are not a cartographic or topographic source.
     */
    private static final double[][] COAST = {
        {34.0, 35.65}, {33.80, 35.48}, {33.56, 35.36}, {33.28, 35.19},
        {33.08, 35.10}, {32.94, 35.07}, {32.84, 35.00}, {32.81, 34.96},
        {32.70, 34.93}, {32.50, 34.89}, {32.30, 34.84}, {32.05, 34.75},
        {31.80, 34.63}, {31.55, 34.46}, {31.30, 34.26}, {31.00, 34.10}
    };

    /**
     * A closed ring: the last point repeats the first.
     */
    private static final double[][] GALILEE = {
        {32.894, 35.572}, {32.880, 35.610}, {32.840, 35.650}, {32.790, 35.640},
        {32.750, 35.601}, {32.700, 35.571}, {32.720, 35.553}, {32.760, 35.538},
        {32.810, 35.523}, {32.860, 35.541}, {32.894, 35.572}
    };

    /**
     * Also a closed ring, starting and ending at {31.760, 35.510}.
     */
    private static final double[][] DEAD_SEA = {
        {31.760, 35.510}, {31.730, 35.560}, {31.650, 35.560}, {31.560, 35.530},
        {31.470, 35.500}, {31.380, 35.480}, {31.290, 35.430}, {31.180, 35.420},
        {31.100, 35.390}, {31.090, 35.350}, {31.200, 35.350}, {31.280, 35.360},
        {31.400, 35.410}, {31.510, 35.440}, {31.620, 35.440}, {31.700, 35.460},
        {31.760, 35.510}
    };

    /**
     * An open polyline. Its last point is the first point of DEAD_SEA, so the drawn line ends at
     * that outline.
     */
    private static final double[][] JORDAN = {
        {33.150, 35.620}, {33.000, 35.630}, {32.910, 35.610}, {32.890, 35.580},
        {32.700, 35.570}, {32.620, 35.560}, {32.550, 35.570}, {32.460, 35.560},
        {32.380, 35.560}, {32.300, 35.550}, {32.220, 35.570}, {32.150, 35.560},
        {32.060, 35.550}, {31.970, 35.540}, {31.900, 35.540}, {31.830, 35.550},
        {31.760, 35.510}
    };

    /** Small decorative landscape illustration for a location. */
    public static View locationArtwork(android.content.Context context) {
        // A separate small View that draws only in its own fractions of width and height. It has
        // no map state.
        return new View(context) {
            private final Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                // The theme is read on every draw, so a theme change shows on the next invalidate.
                boolean dark = BibleUi.dark(context);
                Path clip = new Path();
                clip.addRoundRect(new RectF(0, 0, w, h), BibleUi.dp(context, 12), BibleUi.dp(context, 12), Path.Direction.CW);
                // Everything after the save is clipped to a rounded rectangle with a 12dp corner,
                // until the restore at the end.
                canvas.save(); canvas.clipPath(clip);
                // The vertical gradient is set as a shader and cleared right after the fill, so
                // the later solid-colour shapes are not tinted by it.
                artPaint.setShader(new LinearGradient(0, 0, 0, h,
                        dark ? 0xFF5D6056 : 0xFFD7DCC6,
                        dark ? 0xFF524731 : 0xFFB9A17A, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, artPaint); artPaint.setShader(null);
                artPaint.setColor(dark ? 0xFF646049 : 0xFFB0B08F);
                Path land = new Path();
                // One cubic curve runs from 45% of the height on the left to 30% on the right. The
                // shape is then closed along the bottom edge.
                land.moveTo(0, h * 0.45f); land.cubicTo(w * 0.26f, h * 0.22f, w * 0.48f, h * 0.56f, w, h * 0.30f);
                land.lineTo(w, h); land.lineTo(0, h); land.close(); canvas.drawPath(land, artPaint);
                artPaint.setColor(dark ? 0xFF817359 : 0xFFCFC1A0);
                canvas.drawRoundRect(w * 0.18f, h * 0.60f, w * 0.80f, h * 0.93f, w * 0.08f, w * 0.08f, artPaint);
                canvas.drawOval(new RectF(w * 0.18f, h * 0.45f, w * 0.80f, h * 0.77f), artPaint);
                artPaint.setColor(dark ? 0xFF373127 : 0xFF655A42); canvas.drawOval(new RectF(w * 0.26f, h * 0.51f, w * 0.72f, h * 0.71f), artPaint);
                // The paint switches to stroke mode for the arc and two lines. The stroke width
                // grows with the view width but never drops below 1px. The style goes back to fill
                // before the restore.
                artPaint.setColor(dark ? 0xFFB4A383 : 0xFFE0D3B8); artPaint.setStyle(Paint.Style.STROKE); artPaint.setStrokeWidth(Math.max(1f, w * 0.017f));
                canvas.drawArc(new RectF(w * 0.17f, h * 0.54f, w * 0.81f, h * 0.98f), 5, 170, false, artPaint);
                canvas.drawLine(w * 0.36f, h * 0.70f, w * 0.36f, h * 0.90f, artPaint);
                canvas.drawLine(w * 0.62f, h * 0.71f, w * 0.62f, h * 0.88f, artPaint); artPaint.setStyle(Paint.Style.FILL);
                canvas.restore();
            }
        };
    }

    public StudyGeographyView(Context context, List<StudyPlaceCatalog.Place> places) {
        super(context);
        // Country outlines are loaded once here and reused on every modern-map draw.
        countries = ModernWorldMap.load(context);
        // With even-odd fill, any area covered by two basemap rings is left unfilled. This lets an
        // inner ring cut a hole in an outer one.
        landShape.setFillType(Path.FillType.EVEN_ODD);
        for (double[][] poly : StudyGeographyBasemap.load(context)) {
            for (int i = 0; i < poly.length; i++) {
                // Latitude is negated so that north points up once the canvas is scaled in
                // applyProjection.
                double[] p = poly[i]; float x = (float) p[1], y = (float) -p[0];
                if (i == 0) landShape.moveTo(x, y); else landShape.lineTo(x, y);
            } landShape.close();
        }
        // A null list is treated as an empty passage, so the view can still draw a default region.
        focused = places == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(places));
        // A LinkedHashSet keeps the focused places first and drops catalog entries that equal a
        // focused place.
        Set<StudyPlaceCatalog.Place> unique = new LinkedHashSet<>(focused);
        unique.addAll(StudyPlaceCatalog.all());
        markerCandidates = new ArrayList<>(unique);
        // Sorts focused places first, because false sorts before true. The rest are ordered by
        // squared distance to the nearest focused place, with longitude scaled by the cosine of
        // that place's latitude. For example, a place 0.1° due north of a focused place scores
        // 0.01. With no focused places, every score is 0 and the order is left as it was.
        markerCandidates.sort(Comparator.comparing((StudyPlaceCatalog.Place p) -> !focused.contains(p))
                .thenComparingDouble(p -> focused.stream().mapToDouble(f ->
                        sq(p.lat - f.lat) + sq((p.lon - f.lon)
                                * Math.cos(Math.toRadians(f.lat)))).min().orElse(0)));
        // Picks the first focused place, but moves on to the first non-region place if the current
        // pick is a region. For [region A, city B, city C] the result is B.
        for (StudyPlaceCatalog.Place place : focused) {
            if (selected == null || selected.region && !place.region) selected = place;
        }
        // Must run after focused is set, because it reads only that list.
        fitRegion();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scales = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        float before = zoom;
                        // The scale factor is multiplied in and then clamped, so repeated pinches
                        // cannot push zoom outside 0.005 to 6.
                        zoom = Math.max(0.005f, Math.min(6f, zoom * detector.getScaleFactor()));
                        // Keeps the pinch focus point fixed on screen by scaling its offset from
                        // the panned centre by the zoom ratio. For example, with a focus 100px
                        // right of centre, panX 0 and ratio 2, panX becomes 100 − 200 = −100.
                        float ratio = zoom / before;
                        panX = detector.getFocusX() - getWidth() / 2f
                                - (detector.getFocusX() - getWidth() / 2f - panX) * ratio;
                        panY = detector.getFocusY() - getHeight() / 2f
                                - (detector.getFocusY() - getHeight() / 2f - panY) * ratio;
                        // Setting moved here means a pinch can never end as a tap selection.
                        clampPan(); moved = true; invalidate(); return true;
                    }
                });
        // A clickable, focusable view with a content description makes the map reachable by
        // accessibility services.
        setMinimumHeight(dp(450)); setClickable(true); setFocusable(true); updateDescription();
    }

    public void setInteractive(boolean value) {
        interactive = value;
        // Leaving interactive mode throws away the user's zoom and pan, so the static map always
        // shows the fitted view.
        if (!value) { zoom = 1f; panX = 0; panY = 0; }
        updateDescription(); invalidate();
    }

    /** Renders a compact preview showing only the focused markers. */
    public void setThumbnail(boolean value) {
        thumbnail = value;
        // The minimum height drops to 80dp for thumbnails. onMeasure still asks for 450dp unless
        // the parent's spec limits it.
        setMinimumHeight(dp(value ? 80 : 450));
        invalidate();
    }

    public boolean isModernWorld() {
        return modernWorld;
    }

    /** Switches between the biblical map and the modern country map. */
    public void setModernWorld(boolean value) {
        modernWorld = value;
        updateDescription();
        invalidate();
    }

    public StudyPlaceCatalog.Place selectedPlace() { return selected; }

    /** Selects one of the candidate markers. */
    public void selectPlace(StudyPlaceCatalog.Place place) {
        // Null places, and places that are not among the marker candidates, are ignored without
        // changing anything.
        if (place != null && markerCandidates.contains(place)) {
            selected = place; updateDescription(); invalidate();
        }
    }

    /** Toggles the dashed schematic route. */
    public void setSchematicJourney(boolean value) {
        schematicJourney = value; invalidate();
    }

    private void fitRegion() {
        // With no focused places, the default centre and span from the field initialisers stay in
        // use.
        if (focused.isEmpty()) return;
        regionalTerrain = true;
        for (StudyPlaceCatalog.Place place : focused) {
            // A place outside the latitude 30.5–34.3, longitude 33.8–36.7 box turns off the
            // regional relief for the whole passage.
            if (place.lat < 30.5 || place.lat > 34.3 || place.lon < 33.8 || place.lon > 36.7) {
                regionalTerrain = false;
            }
        }
        // The regional mode starts from a fixed box. Otherwise the box starts at the first place,
        // ±0.65° latitude and ±1.0° longitude.
        double south = regionalTerrain ? 31.20 : focused.get(0).lat - 0.65;
        double north = regionalTerrain ? 33.18 : focused.get(0).lat + 0.65;
        double west = regionalTerrain ? 34.35 : focused.get(0).lon - 1.0;
        double east = regionalTerrain ? 35.90 : focused.get(0).lon + 1.0;
        // Each place then widens the box so it has 0.2° of latitude and 0.25° of longitude around
        // it. In the regional box, a place at 33.3° raises north from 33.18 to 33.5, which makes
        // spanLat 2.3.
        for (StudyPlaceCatalog.Place place : focused) {
            south = Math.min(south, place.lat - 0.2); north = Math.max(north, place.lat + 0.2);
            west = Math.min(west, place.lon - 0.25); east = Math.max(east, place.lon + 0.25);
        }
        centerLat = (south + north) / 2; centerLon = (west + east) / 2;
        // Only the latitude span is stored. The horizontal fit is worked out again in onDraw from
        // the focused longitudes.
        spanLat = north - south; longitudeFactor = Math.cos(Math.toRadians(centerLat));
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Asks for 320×450dp. resolveSize lets an exact or at-most spec from the parent override
        // this.
        setMeasuredDimension(resolveSize(dp(320), widthSpec),
                resolveSize(dp(450), heightSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared before drawing because the drawing steps below add to them again.
        visibleModernCities.clear(); modernCityLabelBounds.clear();
        boolean dark = BibleUi.dark(getContext());
        land = dark ? 0xFF38362F : 0xFFEBE7D8;
        ink = dark ? 0xFFE5DCC6 : 0xFF706755;
        contour = dark ? 0x385E5947 : 0x38B8B094;
        water = dark ? 0xFF345B68 : 0xFFC3DFDF;
        waterInk = dark ? 0xFFA0C1C9 : 0xFF77979C;

        // The horizontal span needed is at least 1.55°, and otherwise twice the farthest focused
        // longitude offset from the centre plus 0.5°. A place 1.0° east of the centre needs 2.5°.
        double fittedLongitudeSpan = 1.55;
        for (StudyPlaceCatalog.Place place : focused) {
            fittedLongitudeSpan = Math.max(fittedLongitudeSpan,
                    Math.abs(place.lon - centerLon) * 2 + 0.5);
        }
        // Thumbnails use small even margins. The full map keeps 70dp at the top and bottom free
        // for the furniture and the selected-place label.
        int marginX = dp(thumbnail ? 8 : 24); int marginY = dp(thumbnail ? 8 : 70);
        // Fit the latitude span vertically and every focused marker horizontally.
        pixelsPerDegree = (float) Math.min(
                Math.max(1, getHeight() - marginY * 2) / spanLat,
                Math.max(1, getWidth() - marginX * 2)
                        / (fittedLongitudeSpan * longitudeFactor));
        // Every map layer is clipped to a rounded rectangle with an 18dp corner. The clip ends at
        // the final restore.
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                dp(18), dp(18), Path.Direction.CW);
        canvas.save(); canvas.clipPath(clip);
        // fill resets the paint first, and the diagonal gradient is then laid over the whole view
        // as the base layer.
        fill(land); paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(),
                dark ? new int[]{0xFF454135, land, 0xFF302F2A}
                        : new int[]{0xFFF1EEDE, land, 0xFFE2DDCA},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint); paint.setShader(null);
        // In the biblical map, zooming out below 0.5 swaps the regional relief for the wide
        // basemap, because the relief artwork only covers the local area.
        if (modernWorld) {
            drawModernWorld(canvas);
        } else if (regionalTerrain && zoom >= 0.50f) {
            drawTerrain(canvas); drawWater(canvas);
        } else {
            drawWideGeography(canvas);
        }
        // A thumbnail skips the labels, route and furniture, and draws only dots for the focused
        // places.
        if (!thumbnail) {
            if (!modernWorld) {
                if (regionalTerrain && zoom >= 0.50f) drawRegionalLabels(canvas);
                if (schematicJourney) drawJourney(canvas);
                drawCities(canvas);
            } else {
                // No biblical markers are drawn in modern mode. Clearing the list leaves only the
                // selected marker, added by drawSelected, open to taps.
                visiblePlaces.clear();
            }
            // drawSelected runs after the markers so its pin and label sit on top. The north arrow
            // and scale bar are drawn last.
            drawSelected(canvas); drawFurniture(canvas);
        } else {
            for (StudyPlaceCatalog.Place place : focused) {
                PointF point = point(place.lat, place.lon);
                // The selected place gets a larger accent dot and an 8dp ring, and the other
                // focused places get small ink dots.
                fill(place == selected ? BibleUi.accent(getContext()) : ink);
                canvas.drawCircle(point.x, point.y,
                        dp(place == selected ? 4 : 2), paint);
                if (place == selected) {
                    stroke(BibleUi.accent(getContext()), 1f);
                    canvas.drawCircle(point.x, point.y, dp(8), paint);
                }
            }
        }
        canvas.restore();
    }

    private void applyProjection(Canvas canvas) {
        // Applies the same mapping as point() to the canvas. A vertex (lon, −lat) lands where
        // point(lat, lon) would put it. Stroke widths drawn in this space must be divided by
        // pixelsPerDegree × zoom to stay a fixed size on screen.
        canvas.translate(getWidth() / 2f + panX, getHeight() / 2f + panY);
        canvas.scale((float) longitudeFactor * pixelsPerDegree * zoom,
                pixelsPerDegree * zoom);
        canvas.translate((float) -centerLon, (float) centerLat);
    }

    private void drawModernWorld(Canvas canvas) {
        // Water covers the whole view first, so anything not covered by a country shows as sea.
        fill(water);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        canvas.save();
        applyProjection(canvas);
        int index = 0;
        for (ModernWorldMap.Country country : countries) {
            // Countries alternate between the land colour and a 4% blend toward ink, so
            // neighbouring shapes can be told apart without borders.
            fill(index++ % 2 == 0 ? land : ColorUtils.blendARGB(land, ink, 0.04f));
            canvas.drawPath(country.shape, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(waterInk);
            // Dividing by the projected scale keeps the border about 0.65dp wide on screen
            // whatever the zoom.
            paint.setStrokeWidth(dp(0.65f) / (pixelsPerDegree * zoom));
            canvas.drawPath(country.shape, paint);
        }
        canvas.restore();

        // City labels go first, then country names only where they don't
        // overlap an already placed label.
        List<RectF> occupied = new ArrayList<>();
        // The selected place's label box is reserved first, so no city or country label covers it.
        if (selected != null) occupied.add(selectedLabelBounds());
        drawModernCities(canvas, occupied);
        // Country names go last, and a name that overlaps any earlier label is dropped rather than
        // moved.
        for (ModernWorldMap.Country country : countries) {
            PointF point = point(country.lat, country.lon);
            String name = country.name(getContext());
            textPaint(10f, ink, true);
            float width = paint.measureText(name);
            RectF bounds = new RectF(point.x - width / 2 - dp(4),
                    point.y - dp(12), point.x + width / 2 + dp(4),
                    point.y + dp(4));
            // A label is skipped if it would go inside the 60dp top band, the 55dp bottom band or
            // the 10dp side edges.
            if (bounds.left < dp(10) || bounds.right > getWidth() - dp(10)
                    || bounds.top < dp(60) || bounds.bottom > getHeight() - dp(55)) {
                continue;
            }
            boolean collision = false;
            for (RectF other : occupied) if (RectF.intersects(other, bounds)) {
                collision = true; break;
            }
            if (collision) continue;
            occupied.add(bounds);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(name, point.x, point.y, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawModernCities(Canvas canvas, List<RectF> occupied) {
        float displayDensity = getResources().getDisplayMetrics().density;
        // Converts the current scale to dp per degree, so city thresholds work the same on any
        // screen density.
        double effectiveDpPerDegree = pixelsPerDegree * zoom / displayDensity;
        for (ModernWorldMap.City city : ModernWorldMap.loadCities(getContext())) {
            // The loop stops at the first city whose threshold is above the current scale. Cities
            // after it are not tried in this frame.
            if (city.minimumPixelsPerDegree() > effectiveDpPerDegree) break;
            PointF point = point(city.lat, city.lon);
            // A city dot outside the usable area is skipped before any label is measured.
            if (point.x < dp(10) || point.x > getWidth() - dp(10)
                    || point.y < dp(65) || point.y > getHeight() - dp(55)) {
                continue;
            }
            String name = city.name(getContext());
            textPaint(11f, ink, true);
            float width = paint.measureText(name);
            float labelX = 0, labelY = 0;
            RectF labelBounds = null;
            // The label positions are tried in order: right of the dot, left of it, centred above,
            // centred below. The first one that stays in bounds and does not collide is used.
            float[][] candidates = new float[][]{
                    {point.x + dp(7), point.y + dp(4)},
                    {point.x - width - dp(7), point.y + dp(4)},
                    {point.x - width / 2, point.y - dp(9)},
                    {point.x - width / 2, point.y + dp(20)}
            };
            for (float[] candidate : candidates) {
                RectF bounds = new RectF(
                        candidate[0] - dp(4), candidate[1] - dp(13),
                        candidate[0] + width + dp(4), candidate[1] + dp(5));
                // The box is widened to cover the dot as well, so later labels cannot cover
                // another city's marker.
                bounds.union(point.x - dp(5), point.y - dp(5),
                        point.x + dp(5), point.y + dp(5));
                if (bounds.left < dp(10) || bounds.right > getWidth() - dp(10)
                        || bounds.top < dp(60) || bounds.bottom > getHeight() - dp(50)) {
                    continue;
                }
                boolean collision = false;
                for (RectF other : occupied) if (RectF.intersects(bounds, other)) {
                    collision = true; break;
                }
                if (!collision) {
                    labelX = candidate[0]; labelY = candidate[1];
                    labelBounds = bounds;
                    break;
                }
            }
            // A city with no free label position is left out entirely, dot included.
            if (labelBounds == null) continue;

            occupied.add(labelBounds);
            modernCityLabelBounds.add(labelBounds);
            visibleModernCities.add(city);
            // A land-coloured disc under a smaller ink disc gives the dot a halo. Capitals get
            // larger discs.
            fill(land);
            canvas.drawCircle(point.x, point.y, dp(city.capital ? 4f : 3f), paint);
            fill(ink);
            canvas.drawCircle(point.x, point.y, dp(city.capital ? 2.5f : 1.8f), paint);
            textPaint(11f, ink, true);
            // The name is drawn first as a thick land-coloured stroke and then filled in ink,
            // which gives a halo that keeps it readable over borders.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3f));
            paint.setColor(land);
            canvas.drawText(name, labelX, labelY, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ink);
            canvas.drawText(name, labelX, labelY, paint);
            // No more than 64 cities are drawn in one frame.
            if (visibleModernCities.size() >= 64) break;
        }
    }

    private void drawWideGeography(Canvas canvas) {
        // With no basemap rings, nothing is drawn and the gradient background stays.
        if (landShape.isEmpty()) return;
        fill(water); canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        canvas.save(); applyProjection(canvas);
        fill(land); canvas.drawPath(landShape, paint);
        // A width of density/(pixelsPerDegree × zoom) in degree units gives about a 1dp
        // coastline after projection.
        stroke(BibleUi.dark(getContext()) ? 0xFF72908C : 0xFF9BBDB6, 1f);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density / (pixelsPerDegree * zoom));
        canvas.drawPath(landShape, paint); canvas.restore();
        if (!thumbnail) {
            // The water names are placed at fixed coordinates. waterLabel hides a name that would
            // fall outside the usable area.
            waterLabel(canvas, AppText.get(R.string.ui_mer_mediterranee_1c58b93), 32.75, 32.5);
            waterLabel(canvas, AppText.get(R.string.ui_mer_rouge_e471d8f), 27.4, 34.4);
        }
    }

    private void waterLabel(Canvas canvas, String label, double lat, double lon) {
        PointF point = point(lat, lon);
        textPaint(11f, waterInk, true);
        float halfWidth = paint.measureText(label) / 2f;
        // The check uses the measured text width around the centre point, plus 12dp side and 60dp
        // top/bottom margins, before drawing.
        if (point.x - halfWidth < dp(12) || point.x + halfWidth > getWidth() - dp(12)
                || point.y < dp(60) || point.y > getHeight() - dp(60)) return;
        label(canvas, label, lat, lon, 11f, waterInk, true);
    }

    private void drawTerrain(Canvas canvas) {
        // Wobbly contour rings and a shaded depression suggest relief
        // without elevation data.
        hill(canvas, 32.81, 35.27, 0.22, 0.18, 1.8);
        hill(canvas, 32.32, 35.20, 0.32, 0.19, 0.6);
        hill(canvas, 31.86, 35.16, 0.30, 0.18, 2.6);
        hill(canvas, 31.43, 35.08, 0.27, 0.18, 4.1);
        hill(canvas, 32.32, 35.87, 0.63, 0.17, 1.1);
        hill(canvas, 33.05, 35.86, 0.35, 0.23, 2.2);
        PointF deepestDepression = point(32.34, 35.22);
        // The depression radius is 0.45 degrees converted to pixels at the current scale.
        float depressionRadius = pixelsPerDegree * 0.45f * zoom;
        fill(Color.TRANSPARENT);
        // The radial gradient fades from a faint tint at the centre to transparent at the radius,
        // so the disc has no hard edge.
        paint.setShader(new RadialGradient(deepestDepression.x, deepestDepression.y,
                Math.max(1f, depressionRadius), BibleUi.dark(getContext())
                ? 0x15575237 : 0x25B7AB86, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawCircle(deepestDepression.x, deepestDepression.y, depressionRadius, paint);
        paint.setShader(null);
    }

    private void hill(Canvas canvas, double lat, double lon,
            double radiusLat, double radiusLon, double phase) {
        // There are nine rings, scaled from 0.28 up to 0.28 + 8 × 0.105 = 1.12 of the given radii.
        for (int layer = 0; layer < 9; layer++) {
            double scale = 0.28 + layer * 0.105;
            Path ridge = new Path();
            // Point 96 is at angle 2π, which is the same as point 0, so each ring closes without
            // calling close().
            for (int i = 0; i <= 96; i++) {
                double angle = (Math.PI * 2 * i) / 96;
                // The wobble mixes a 3-lobe and a 7-lobe sine and stays between 0.80 and 1.20 of
                // the base radius.
                double wobble = 1 + Math.sin(angle * 3 + phase) * 0.13
                        + Math.sin(angle * 7 - phase + layer * 0.18) * 0.07;
                PointF point = point(
                        lat + Math.sin(angle) * radiusLat * scale * wobble,
                        lon + Math.cos(angle) * radiusLon * scale * wobble);
                if (i == 0) ridge.moveTo(point.x, point.y); else ridge.lineTo(point.x, point.y);
            }
            // The contour stroke is a fixed 0.65dp on screen, whatever the zoom.
            stroke(contour, 0.65f); canvas.drawPath(ridge, paint);
        }
    }

    private void drawWater(Canvas canvas) {
        // The coastline runs from north to south. The two added points far to the west close the
        // sea polygon on the seaward side.
        Path sea = geographic(COAST, false);
        // Close the coastline outside the view so it cannot show a straight seam.
        PointF southwest = point(30.5, 25.0), southeast = point(35.0, 25.0);
        // After the southern end of the coast, the path goes to {30.5, 25.0}, then {35.0, 25.0},
        // then closes back to the northern start.
        sea.lineTo(southwest.x, southwest.y); sea.lineTo(southeast.x, southeast.y);
        sea.close(); fill(water); canvas.drawPath(sea, paint);
        stroke(BibleUi.dark(getContext()) ? 0xFF54747A : 0xFFAFCCCA, 1f);
        // The coastline is stroked as a fresh open path, so the added western edges get no
        // outline.
        canvas.drawPath(geographic(COAST, false), paint);

        fill(water); canvas.drawPath(geographic(GALILEE, true), paint);
        canvas.drawPath(geographic(DEAD_SEA, true), paint);
        stroke(BibleUi.dark(getContext()) ? 0xFF537C8B : 0xFFA7C9CD, 1.4f);
        // The river is stroked after the lakes are filled, so it draws over the Dead Sea outline
        // where it ends.
        canvas.drawPath(geographic(JORDAN, false), paint);

        // Faint diagonal hatching over the sea.
        canvas.save(); canvas.clipPath(sea);
        stroke(BibleUi.dark(getContext()) ? 0x22557C88 : 0x35FFFFFF, 0.65f);
        for (int y = 0; y < getHeight(); y += dp(17))
            canvas.drawLine(0, y, getWidth(), y - dp(15), paint);
        canvas.restore();

        label(canvas, AppText.get(R.string.geography_mediterranean), 32.45, 34.54, 12f, waterInk, true);
        label(canvas, AppText.get(R.string.geography_galilee_lake), 32.83, 35.81, 9f, waterInk, true);
        label(canvas, AppText.get(R.string.geography_dead_sea), 31.52, 35.71, 10f, waterInk, true);
        label(canvas, AppText.get(R.string.ui_jourdain_0502dfd), 32.03, 35.68, 9f, waterInk, true);
    }

    private void drawRegionalLabels(Canvas canvas) {
        label(canvas, AppText.get(R.string.ui_galilee_0d3de0a), 32.99, 35.29, 15f, ink, true);
        // Only this region name is upper-cased, using the app's display locale.
        label(canvas, AppText.get(R.string.ui_samarie_1516943).toUpperCase(AppLanguage.displayLocale()),
                32.42, 35.19, 15f, ink, true);
        label(canvas, AppText.get(R.string.ui_judee_fed4ffd), 31.59, 35.13, 14f, ink, true);
    }

    private void drawJourney(Canvas canvas) {
        // A fixed five-point route in {lat, lon} pairs. It does not depend on the focused places.
        Path route = geographic(new double[][]{
            {31.780000, 35.235000},
            {32.020000, 35.255000},
            {32.203077, 35.311921},
            {32.470000, 35.300000},
            {32.706745, 35.301528}
        }, false);
        stroke(BibleUi.dark(getContext()) ? 0xFFAFA0C4 : 0xFFA398AB, 1.5f);
        // Dashes are 2dp on and 5dp off, with round caps. stroke and fill reset the path effect
        // but not the cap, so the cap is put back to BUTT by hand below.
        paint.setPathEffect(new DashPathEffect(
                new float[]{dp(2), dp(5)}, 0)); paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(route, paint); paint.setPathEffect(null);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private void drawCities(Canvas canvas) {
        visiblePlaces.clear();
        List<RectF> labels = new ArrayList<>();
        // The selected label box is reserved first, so marker labels avoid it.
        if (selected != null) labels.add(selectedLabelBounds());
        for (StudyPlaceCatalog.Place place : markerCandidates) {
            boolean highlighted = focused.contains(place);
            // Regions that are not in the passage get no marker. The selected place is skipped
            // because drawSelected draws it.
            if ((place.region && !highlighted) || place == selected) continue;
            PointF point = point(place.lat, place.lon);
            if (point.x < dp(12) || point.x > getWidth() - dp(12)
                    || point.y < dp(65) || point.y > getHeight() - dp(55)) continue;
            // Once 24 places are visible, only focused places are still added. The count includes
            // the focused ones.
            if (!highlighted && visiblePlaces.size() >= 24) continue;
            // The dot and the visiblePlaces entry are added before a label spot is searched for,
            // so a place whose label fails still shows a dot and can still be tapped.
            fill(highlighted ? BibleUi.accent(getContext()) : ink);
            canvas.drawCircle(point.x, point.y,
                    dp(highlighted ? 4 : 2.3f), paint);
            visiblePlaces.add(place);
            textPaint(highlighted ? 11f : 10f, ink, true);
            float width = paint.measureText(place.name);
            float labelX = point.x + dp(7), labelY = point.y + dp(3);
            // The first choice is to the right of the dot, flipped to the left when it would cross
            // the right margin.
            if (labelX + width > getWidth() - dp(10)) labelX = point.x - width - dp(7);
            float[][] candidates = new float[][]{
                    {labelX, labelY},
                    {point.x - width - dp(7), point.y + dp(3)},
                    {point.x - width / 2, point.y - dp(10)},
                    {point.x - width / 2, point.y + dp(19)}
            };
            RectF labelBounds = null;
            for (float[] candidate : candidates) {
                labelX = candidate[0]; labelY = candidate[1];
                labelBounds = new RectF(labelX - dp(2), labelY - dp(12),
                        labelX + width + dp(2), labelY + dp(3));
                // Only the horizontal edges are checked here. The dot's own vertical check already
                // keeps labels away from the top and bottom bands.
                if (labelBounds.left < dp(8) || labelBounds.right > getWidth() - dp(8)) {
                    labelBounds = null; continue;
                }
                boolean collision = false;
                for (RectF used : labels) {
                    if (RectF.intersects(labelBounds, used)) {
                        collision = true; break;
                    }
                }
                if (!collision) break;
                // Clearing after a collision means a null labelBounds after the loop tells the
                // caller that every position failed.
                labelBounds = null;
            }
            if (labelBounds == null) continue;
            labels.add(labelBounds);
            // Focused labels get a rounded backing box and accent text. Other labels get a
            // land-coloured halo like the modern city names.
            if (highlighted) {
                RectF highlight = new RectF(labelBounds);
                highlight.inset(-dp(3), -dp(3));
                fill(BibleUi.dark(getContext()) ? 0xFF292F2D : 0xFFF9FFFC);
                canvas.drawRoundRect(highlight, dp(6), dp(6), paint);
                textPaint(11f, BibleUi.accent(getContext()), true);
                canvas.drawText(place.name, labelX, labelY, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(3f));
                paint.setColor(land);
                canvas.drawText(place.name, labelX, labelY, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ink);
                canvas.drawText(place.name, labelX, labelY, paint);
            }
        }
    }

    private String selectedCaption() {
        return selected == null ? "" : selected.name;
    }

    /**
     * Needs a non-null selection. The box sits 18dp right of and 45dp above the point and is
     * clamped into the view. Its width is the caption width plus 24dp, never more than the view
     * width minus 24dp. Reserving and drawing both call this in the same frame, so they get the
     * same box.
     */
    private RectF selectedLabelBounds() {
        PointF point = point(selected.lat, selected.lon);
        textPaint(12f, ink, true);
        float width = Math.min(getWidth() - dp(24),
                paint.measureText(selectedCaption()) + dp(24));
        float x = Math.max(dp(12), Math.min(getWidth() - dp(12) - width,
                point.x + dp(18)));
        float y = Math.max(dp(55), Math.min(getHeight() - dp(75), point.y - dp(45)));
        return new RectF(x, y, x + width, y + dp(32));
    }

    private void drawSelected(Canvas canvas) {
        if (selected == null) return;
        PointF point = point(selected.lat, selected.lon);
        // A selected place outside the view draws nothing and is not added to visiblePlaces, so it
        // cannot be tapped.
        if (point.x < 0 || point.x > getWidth() || point.y < 0 || point.y > getHeight()) return;
        // Adding the selection here lets a tap pick it up, even in modern mode where drawCities
        // does not run.
        visiblePlaces.add(selected);
        int stem = BibleUi.dark(getContext()) ? 0xFFAC95E2 : 0xFF9471CD;
        fill(BibleUi.dark(getContext()) ? 0x337F65AC : 0x258D6CBA);
        canvas.drawCircle(point.x, point.y, dp(19), paint);
        // A region gets a ring. Other places get a pin with its tip on the point, drawn from three
        // cubic curves and rising 38dp, with a white dot at 23dp.
        if (selected.region) {
            stroke(stem, 1.5f); canvas.drawCircle(point.x, point.y, dp(14), paint);
        } else {
            Path stamp = new Path();
            stamp.moveTo(point.x, point.y); stamp.cubicTo(point.x - dp(3), point.y - dp(7),
                    point.x - dp(12), point.y - dp(15), point.x - dp(12), point.y - dp(22));
            stamp.cubicTo(point.x - dp(12), point.y - dp(38),
                    point.x + dp(12), point.y - dp(38), point.x + dp(12), point.y - dp(22));
            stamp.cubicTo(point.x + dp(12), point.y - dp(15),
                    point.x + dp(3), point.y - dp(7), point.x, point.y); stamp.close();
            fill(stem); canvas.drawPath(stamp, paint); fill(Color.WHITE);
            canvas.drawCircle(point.x, point.y - dp(23), dp(4.5f), paint);
        }

        RectF labelBounds = selectedLabelBounds();
        fill(BibleUi.dark(getContext()) ? 0xFF29272C : 0xFFFEFDFB);
        canvas.drawRoundRect(labelBounds, dp(8), dp(8), paint);
        textPaint(12f, BibleUi.dark(getContext()) ? 0xFFF0E7F7 : 0xFF756281, true);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(selectedCaption(), labelBounds.centerX(),
                labelBounds.centerY() + dp(4), paint);
        paint.setTextAlign(Paint.Align.LEFT);

        // When the selected name matches this one resource string, the name is also drawn below
        // and to the left of the point.
        if (selected.name.equals(AppText.get(R.string.ui_sychar_fe07b05))) {
            textPaint(11f, ink, true);
            canvas.drawText(AppText.get(R.string.ui_sychar_fe07b05),
                    point.x - dp(38), point.y + dp(17), paint);
        }
    }

    private void drawFurniture(Canvas canvas) {
        // The north arrow sits in the top-left corner, inside the band the marker code keeps
        // clear.
        float northX = dp(26), northY = dp(25);
        textPaint(11f, ink, false); paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("N", northX, northY, paint); paint.setTextAlign(Paint.Align.LEFT);
        Path arrow = new Path(); arrow.moveTo(northX, northY + dp(7));
        arrow.lineTo(northX - dp(4), northY + dp(21));
        arrow.lineTo(northX, northY + dp(18));
        arrow.lineTo(northX + dp(4), northY + dp(21)); arrow.close();
        fill(ink); canvas.drawPath(arrow, paint);
        float targetPixels = dp(52);
        // 111.32 km per degree of latitude, divided by the projected pixels per degree. The scale
        // bar is therefore measured along latitude.
        float kmPerPixel = 111.32f / (pixelsPerDegree * zoom);
        double targetKm = targetPixels * kmPerPixel;
        // The 52dp target distance is rounded down to 1, 2 or 5 times a power of ten. For example,
        // at 0.278 km per pixel and 156px, the target is 43.4 km. With magnitude 10 the normalised
        // value is 4.34, which picks 2, so the bar shows 20 km at about 72px. The 0.01 floor keeps
        // log10 defined.
        double magnitude = Math.pow(10,
                Math.floor(Math.log10(Math.max(0.01, targetKm))));
        double normalized = targetKm / magnitude;
        double scale = normalized >= 5 ? 5 : normalized >= 2 ? 2 : 1;
        double chosenKm = scale * magnitude;
        float scalePixels = (float) (chosenKm / kmPerPixel); float scaleY = getHeight() - dp(33);
        stroke(ink, 1f); canvas.drawLine(dp(20), scaleY, dp(20) + scalePixels, scaleY, paint);
        canvas.drawLine(dp(20), scaleY - dp(3), dp(20), scaleY + dp(3), paint);
        canvas.drawLine(dp(20) + scalePixels, scaleY - dp(3),
                dp(20) + scalePixels, scaleY + dp(3), paint);
        textPaint(8f, ink, false);
        // Lengths under 1 km are shown in whole metres.
        canvas.drawText(chosenKm >= 1 ? Math.round(chosenKm) + " km"
                        : Math.round(chosenKm * 1000) + " m",
                dp(20), scaleY + dp(14), paint);
        textPaint(7.5f, ink, false); paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(AppText.get(R.string.openbible_indicative_positions),
                getWidth() - dp(12), getHeight() - dp(22), paint);
        // The attribution line changes with the mode: modern map, route shown, regional relief, or
        // wide basemap.
        canvas.drawText(modernWorld
                        ? "Natural Earth · " + AppText.get(R.string.map_today)
                        : AppText.get(schematicJourney
                                ? R.string.ui_trajet_schematique_relief_illustratif_9cf8305
                                : regionalTerrain
                                ? R.string.ui_relief_illustratif_37f27bc
                                : R.string.ui_fond_natural_earth_reperes_indicatifs_f72d3cf),
                getWidth() - dp(12), getHeight() - dp(11), paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private PointF point(double lat, double lon) {
        // An equirectangular projection around the centre, plus pan. Latitude is subtracted so
        // north is up. With pixelsPerDegree 400 and zoom 1, a point 0.5° north of the centre lands
        // 200px above the panned centre.
        return new PointF(getWidth() / 2f + panX
                        + (float) ((lon - centerLon) * longitudeFactor * pixelsPerDegree * zoom),
                getHeight() / 2f + panY
                        - (float) ((lat - centerLat) * pixelsPerDegree * zoom));
    }

    /**
     * Points are projected to screen pixels, so these paths hold only for the current scale and
     * pan. They are rebuilt on every draw.
     */
    private Path geographic(double[][] points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.length; i++) {
            PointF point = point(points[i][0], points[i][1]);
            if (i == 0) path.moveTo(point.x, point.y); else path.lineTo(point.x, point.y);
        }
        if (close) path.close(); return path;
    }

    private void textPaint(float sp, int color, boolean serif) {
        // Goes through fill, so any shader or dash from an earlier step is cleared. The size value
        // is passed through dp.
        fill(color); paint.setTextSize(dp(sp));
        paint.setTypeface(serif ? BibleUi.serif(getContext(), 400)
                : BibleUi.sans(getContext(), 400));
    }

    private void label(Canvas canvas, String text, double lat, double lon,
            float sp, int color, boolean serif) {
        PointF point = point(lat, lon); textPaint(sp, color, serif);
        paint.setTextAlign(Paint.Align.CENTER);
        float y = point.y;
        // Multi-line strings are split on newlines. The first baseline is at the point, and each
        // next line moves down by the font spacing.
        for (String line : text.split("\\n")) {
            canvas.drawText(line, point.x, y, paint);
            y += paint.getFontSpacing();
        }
        // The alignment goes back to LEFT because other drawing steps expect it by default.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void fill(int color) {
        // Resets every paint property that another step may have changed, except stroke cap and
        // text settings.
        paint.setShader(null); paint.setPathEffect(null); paint.setColor(color);
        paint.setStyle(Paint.Style.FILL); paint.setStrokeWidth(0f);
    }

    private void stroke(int color, float width) {
        paint.setShader(null); paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE); paint.setColor(color);
        // Widths are given in dp and turned into pixels here.
        paint.setStrokeWidth(dp(width));
    }

    private static double sq(double value) { return value * value; }

    private int dp(float value) { return BibleUi.dp(getContext(), value); }

    private void updateDescription() {
        // Builds the accessibility description from the mode, the focused place names, the
        // selection and a hint that depends on interactive. It is called again whenever one of
        // these changes.
        StringBuilder names = new StringBuilder();
        for (StudyPlaceCatalog.Place place : focused) {
            if (names.length() > 0) names.append(", "); names.append(place.name);
        }
        setContentDescription((modernWorld
                ? AppText.get(R.string.map_today) + ". "
                : AppText.get(R.string.ui_carte_biblique_hors_ligne_3b869be))
                + (focused.isEmpty() ? "" : focused.size()
                + AppText.get(R.string.ui_lieux_afbd202) + names + ". ")
                + (selected == null
                        ? AppText.get(R.string.ui_reperes_de_la_region_90f6afc)
                        : selected.name + ". " + selected.subtitle + ".")
                + AppText.get(R.string.ui_coordonnees_openbible_info_identifications_indicatives_dfaaeeb)
                + AppText.get(interactive
                        ? R.string.ui_agrandissez_avec_deux_doigts_deplacez_la_carte_et_touchez__14edd26
                        : R.string.ui_ouvrir_la_carte_4db6ce2));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // When not interactive, touches get the default View handling, which lets the view act as
        // a plain clickable area.
        if (!interactive) return super.onTouchEvent(event);
        // Every event goes to the pinch detector first, so a scale can start on any pointer
        // change.
        scales.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX(); downY = lastY = event.getY();
                moved = false;
                // Stops scrolling parents from taking over the drag. The request is released on up
                // or cancel.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger marks the gesture as moved, so lifting the fingers never counts
                // as a tap.
                moved = true; return true;
            case MotionEvent.ACTION_MOVE:
                // One-finger panning starts only after the finger has moved more than the touch
                // slop from where it went down. dx and dy are taken from the last event, so the
                // slop distance itself is not added to the pan.
                if (event.getPointerCount() == 1 && !scales.isInProgress()) {
                    float dx = event.getX() - lastX, dy = event.getY() - lastY;
                    if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) moved = true;
                    if (moved) {
                        panX += dx; panY += dy; clampPan(); invalidate();
                    }
                }
                lastX = event.getX(); lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Takes the position from the pointer that stays down, index 1 if index 0 lifted
                // and 0 otherwise, so the next move does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining); lastY = event.getY(remaining);
                return true;
            case MotionEvent.ACTION_UP:
                // A gesture that never moved counts as a tap: it selects the nearest marker and
                // then reports a click.
                if (!moved) { selectAt(event.getX(), event.getY()); performClick(); }
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    private void selectAt(float x, float y) {
        StudyPlaceCatalog.Place best = null;
        // The nearest marker drawn in the last frame within 28dp wins. On a tie, the earlier entry
        // stays. If nothing is in range, the selection is unchanged.
        double bestDistance = dp(28);
        for (StudyPlaceCatalog.Place place : visiblePlaces) {
            PointF point = point(place.lat, place.lon);
            double distance = Math.hypot(x - point.x, y - point.y);
            if (distance < bestDistance) { best = place; bestDistance = distance; }
        }
        if (best != null) { selected = best; updateDescription(); invalidate(); }
    }

    private void clampPan() {
        // The pan limit on each side is half the view size times max(0.25, zoom − 1). At zoom 1
        // that is 12.5% of the width. At zoom 3 on a 1000px-wide view it is ±1000px.
        float allowanceX = getWidth() * Math.max(0.25f, zoom - 1f) / 2f;
        float allowanceY = getHeight() * Math.max(0.25f, zoom - 1f) / 2f;
        panX = Math.max(-allowanceX, Math.min(allowanceX, panX));
        panY = Math.max(-allowanceY, Math.min(allowanceY, panY));
    }
}
