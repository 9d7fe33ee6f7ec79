/*
 * Keeps a coarse, rounded device position in private preferences and uses it to choose between
 * light and dark themes by the sun. refreshKnownPosition reads the network provider's last fix and
 * passes recent ones to remember, which validates and stores them. mode and summary read the
 * stored coordinates back and fall back when permission or a stored position is missing. The solar
 * calculations themselves come from SolarThemeSchedule.
 */
package com.ixvitor.bible.bible.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

final class SunsetTheme {
    /**
     * Every method here reads or writes the same two keys, latitude and longitude, in this private
     * preferences file.
     */
    private static final String PREFS = "bible-device-solar-theme";

    static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A stored position counts only while coarse location permission is still granted, so revoking
     * it makes mode and summary fall back even though the coordinates stay in preferences.
     */
    static boolean hasPosition(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return hasPermission(context)
                && preferences.contains("latitude")
                && preferences.contains("longitude");
    }

    static void remember(Context context, Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Non-finite or out-of-range coordinates are dropped without touching storage, so any
        // earlier position remains in use.
        if (!Double.isFinite(latitude)
                || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90
                || Math.abs(longitude) > 180) {
            return;
        }
        // Rounds to one decimal before storing as float: 48.8566 gives Math.round(488.566) = 489,
        // stored as 48.9; -2.35 gives Math.round(-23.5) = -23, stored as -2.3, because Math.round
        // rounds halves upward.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putFloat("latitude", Math.round(latitude * 10) / 10f)
                .putFloat("longitude", Math.round(longitude * 10) / 10f)
                .apply();
    }

    static void refreshKnownPosition(Context context) {
        if (!hasPermission(context)) return;
        LocationManager manager =
                (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        try {
            // Both caught exceptions are swallowed, so a failed read leaves the stored position
            // unchanged.
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A missing fix gets age Long.MAX_VALUE so it always fails the freshness test below.
            long age = location == null
                    ? Long.MAX_VALUE
                    : System.currentTimeMillis() - location.getTime();
            // Accepts only fixes under 86,400,000 ms (24 hours) old; a negative age, where the fix
            // time is ahead of the clock, is rejected too.
            if (age >= 0 && age < 24L * 60L * 60L * 1000L) {
                remember(context, location);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Returns -1 when no position is usable, so callers must handle a value outside the two
     * AppCompat night modes; the 0 defaults below are never reached because hasPosition checked
     * both keys.
     */
    static int mode(Context context, Instant now) {
        if (!hasPosition(context)) return -1;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return SolarThemeSchedule.isNight(
                now,
                preferences.getFloat("latitude", 0),
                preferences.getFloat("longitude", 0))
                ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO;
    }

    static String summary(Context context, Instant now) {
        if (!hasPosition(context)) {
            return AppText.get(R.string.ui_clair_au_lever_sombre_au_coucher_du_soleil_autorisez_la_po_96da1e5);
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        double latitude = preferences.getFloat("latitude", 0);
        double longitude = preferences.getFloat("longitude", 0);
        // The sun moves one degree of longitude in 240 s (360 × 240 = 86,400), so this shifts now
        // to approximate local solar time before taking the date; at longitude 150 that is +36,000
        // s, and 20:00 UTC maps to the next calendar day.
        SolarThemeSchedule.Day day = SolarThemeSchedule.day(
                now.plusSeconds(Math.round(longitude * 240L))
                        .atZone(ZoneOffset.UTC)
                        .toLocalDate(),
                latitude,
                longitude);
        // A day without a sunrise is treated as polar, and polarDay picks which of the two fixed
        // texts to show.
        if (day.sunrise == null) {
            return AppText.get(
                    day.polarDay ? R.string.ui_soleil_present_toute_la_journee_theme_clair_b304b14 : R.string.ui_nuit_polaire_theme_sombre_a3993af)
                    + AppText.get(R.string.ui_position_approximative_enregistree_sur_cet_appareil_2b34549);
        }
        // Times are shown in the device's own time zone, not the zone of the stored position.
        DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
        return AppText.get(R.string.ui_lever_31ffe68)
                + formatter.format(day.sunrise) + AppText.get(R.string.sunset_time_label)
                + formatter.format(day.sunset)
                + AppText.get(R.string.ui_horaires_estimes_pour_votre_derniere_position_approximativ_b9697dc);
    }
}
