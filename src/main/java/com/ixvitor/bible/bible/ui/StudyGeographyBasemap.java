/*
 * Loads land outline rings from a bundled JSON asset and keeps them in a static cache. load is
 * synchronized, so only one thread reads the asset. It swaps each point from [longitude, latitude]
 * to [latitude, longitude] and publishes an unmodifiable list through a volatile field. If loading
 * fails, an empty list is returned and nothing is cached, so the next call tries again.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** Offline Natural Earth land outlines. */
final class StudyGeographyBasemap {
    /**
     * Null until a load succeeds; after that, the same list is always returned.
     */
    private static volatile List<double[][]> land;

    private StudyGeographyBasemap() {}

    /** Immutable [latitude, longitude] rings, loaded once and then cached. */
    static synchronized List<double[][]> load(Context context) {
        if (land != null) return land;
        List<double[][]> rings = new ArrayList<>();
        try (InputStream input = context.getAssets().open("geography/natural-earth-land.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole asset into memory before parsing, since JSONArray needs the complete
            // text.
            for (int read; (read = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            // Expects an array of features, each an array of rings, each an array of points with
            // at least two numbers.
            JSONArray features = new JSONArray(bytes.toString("UTF-8"));
            // Source points are [longitude, latitude]; storage is [latitude, longitude].
            for (int featureIndex = 0; featureIndex < features.length(); featureIndex++) {
                JSONArray feature = features.getJSONArray(featureIndex);
                for (int ringIndex = 0; ringIndex < feature.length(); ringIndex++) {
                    JSONArray source = feature.getJSONArray(ringIndex);
                    double[][] ring = new double[source.length()][2];
                    for (int pointIndex = 0; pointIndex < source.length(); pointIndex++) {
                        JSONArray point = source.getJSONArray(pointIndex);
                        ring[pointIndex][0] = point.getDouble(1);
                        ring[pointIndex][1] = point.getDouble(0);
                    }
                    rings.add(ring);
                }
            }
            // The list is only published after every ring has parsed, so a malformed point never
            // leaves a partial cache.
            land = Collections.unmodifiableList(rings);
        } catch (Exception exception) {
            Log.w("StudyGeographyBasemap", "Could not load offline land outlines", exception);
            // A fresh empty list is returned and land stays null, so a later call retries the
            // asset.
            return Collections.emptyList();
        }
        return land;
    }
}
