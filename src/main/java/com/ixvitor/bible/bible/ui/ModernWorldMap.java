/*
 * Reads two bundled JSON assets, one of country outlines and one of cities, into lists of Country
 * and City objects. Each list is parsed on its first request and then kept in a static field, so
 * later calls return the same unmodifiable list. A read or parse error is logged, and the entries
 * parsed before it, possibly none, are kept and never loaded again. The load methods are static
 * synchronized, so concurrent callers parse each file at most once.
 */
package com.ixvitor.bible.bible.ui;

import android.graphics.Path;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads the bundled Natural Earth country outlines and cities from the app assets. */
final class ModernWorldMap {
    /**
     * One country's outline as a single Path, with its localized names and a lat/lon point.
     */
    static final class Country {
        final Path shape = new Path();
        final JSONObject names;
        final double lat, lon;

        Country(JSONObject source) throws JSONException {
            names = source.getJSONObject("names");
            lat = source.getDouble("lat");
            lon = source.getDouble("lon");
            // Even-odd filling makes a ring drawn inside another ring a hole rather than a filled
            // area.
            shape.setFillType(Path.FillType.EVEN_ODD);
            JSONArray polygons = source.getJSONArray("polygons");
            // The outline data nests polygons, then rings, then vertices, each vertex an array
            // whose first two numbers are read as x and y.
            for (int p = 0; p < polygons.length(); p++) {
                JSONArray polygon = polygons.getJSONArray(p);
                for (int ring = 0; ring < polygon.length(); ring++) {
                    JSONArray vertices = polygon.getJSONArray(ring);
                    for (int v = 0; v < vertices.length(); v++) {
                        JSONArray c = vertices.getJSONArray(v);
                        float x = (float) c.getDouble(0);
                        // The second coordinate is negated, so larger values are drawn higher on a
                        // canvas whose y grows downward.
                        float y = (float) -c.getDouble(1);
                        // The first vertex of each ring starts a new subpath; the ring is then
                        // closed back to it.
                        if (v == 0) shape.moveTo(x, y);
                        else shape.lineTo(x, y);
                    }
                    shape.close();
                }
            }
        }

        String name(android.content.Context context) {
            String language = context.getResources().getConfiguration().getLocales()
                    .get(0).getLanguage();
            // Uses the language of the first configured locale, falls back to "en", and yields the
            // empty string when neither name is present.
            return names.optString(language, names.optString("en"));
        }
    }

    static final class City {
        final JSONObject names;
        final double lat, lon;
        final boolean capital;
        /**
         * Pixels per degree at the city's minimum zoom, computed once at construction.
         */
        private final double minimumScale;

        City(JSONObject source) throws JSONException {
            names = source.getJSONObject("names");
            lat = source.getDouble("lat");
            lon = source.getDouble("lon");
            capital = source.optBoolean("capital");
            // Treats the world as 256 px across 360 degrees at zoom 0, doubled per zoom level:
            // minZoom 2 gives 4 × 256 / 360 ≈ 2.84.
            minimumScale = Math.pow(2, source.getDouble("minZoom")) * (256d / 360d);
        }

        double minimumPixelsPerDegree() { return minimumScale; }

        String name(android.content.Context context) {
            String language = context.getResources().getConfiguration()
                    .getLocales().get(0).getLanguage();
            return names.optString(language, names.optString("en"));
        }
    }

    private static List<Country> countries;
    private static List<City> cities;

    static synchronized List<Country> load(android.content.Context context) {
        if (countries != null) return countries;
        List<Country> loaded = new ArrayList<>();
        try (InputStream input = context.getAssets()
                .open("geography/natural-earth-countries.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;)
                bytes.write(buffer, 0, read);
            JSONArray source = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < source.length(); i++)
                loaded.add(new Country(source.getJSONObject(i)));
        } catch (Exception e) {
            android.util.Log.w("ModernWorldMap", "Country outlines unavailable", e);
        }
        // Assigned even after a failure, so a missing or broken asset is not read again.
        countries = Collections.unmodifiableList(loaded);
        return countries;
    }

    static synchronized List<City> loadCities(android.content.Context context) {
        if (cities != null) return cities;
        List<City> loaded = new ArrayList<>();
        try (InputStream input = context.getAssets()
                .open("geography/natural-earth-cities.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;)
                bytes.write(buffer, 0, read);
            JSONArray source = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < source.length(); i++)
                loaded.add(new City(source.getJSONObject(i)));
        } catch (Exception e) {
            android.util.Log.w("ModernWorldMap", "City catalogue unavailable", e);
        }
        cities = Collections.unmodifiableList(loaded);
        return cities;
    }

    private ModernWorldMap() {}
}
