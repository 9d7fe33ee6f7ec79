/*
 * Computes approximate UTC sunrise and sunset from a date and coordinates, then uses them to
 * decide whether an instant falls at night. isNight works out the local solar date for the instant
 * and asks day for that date's times.
 */
package com.ixvitor.bible.bible.ui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

final class SolarThemeSchedule {
    /**
     * The sun's zenith angle used as the threshold for sunrise and sunset.
     */
    static final double SUNRISE_HORIZON_DEGREES = 90.833d;

    static final class Day {
        final Instant sunrise;
        final Instant sunset;
        /**
         * Meaningful only when both times are null: true means the sun never sets that day, false
         * that it never rises.
         */
        final boolean polarDay;

        Day(Instant sunrise, Instant sunset, boolean polarDay) {
            this.sunrise = sunrise;
            this.sunset = sunset;
            this.polarDay = polarDay;
        }
    }

    static Day day(LocalDate date, double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90d || Math.abs(longitude) > 180d) {
            throw new IllegalArgumentException("Invalid solar coordinates");
        }
        // The fractional year in radians, zero on January 1.
        double angle = 2d * Math.PI / date.lengthOfYear() * (date.getDayOfYear() - 1);
        double equation = 0.000075d + 0.001868d * Math.cos(angle) - 0.032077d * Math.sin(angle)
                - 0.014615d * Math.cos(2d * angle) - 0.040849d * Math.sin(2d * angle);
        double equationOfTime = 229.18d * equation;
        double declination = 0.006918d - 0.399912d * Math.cos(angle) + 0.070257d * Math.sin(angle)
                - 0.006758d * Math.cos(2d * angle) + 0.000907d * Math.sin(2d * angle)
                - 0.002697d * Math.cos(3d * angle) + 0.00148d * Math.sin(3d * angle);
        double latitudeRadians = Math.toRadians(latitude);
        double riseCosine = (Math.cos(Math.toRadians(SUNRISE_HORIZON_DEGREES)) - Math.sin(latitudeRadians) * Math.sin(declination))
                / (Math.cos(latitudeRadians) * Math.cos(declination));
        // With riseCosine outside [-1, 1] there is no horizon crossing: at or above 1 the sun
        // stays down, at or below -1 it stays up.
        if (riseCosine >= 1d) return new Day(null, null, false);
        if (riseCosine <= -1d) return new Day(null, null, true);
        double halfDayMinutes = 4d * Math.toDegrees(Math.acos(riseCosine));
        // Four minutes per degree. For example, at longitude 0 with no equation-of-time offset,
        // noon is 720 min (12:00 UTC); riseCosine 0 gives a 360-minute half day, so sunrise is at
        // 06:00 and sunset at 18:00.
        double noonMinutes = 720d - 4d * longitude - equationOfTime;
        Instant startOfDay = date.atStartOfDay(ZoneOffset.UTC).toInstant();
        return new Day(startOfDay.plusMillis(Math.round((noonMinutes - halfDayMinutes) * 60_000d)),
                startOfDay.plusMillis(Math.round((noonMinutes + halfDayMinutes) * 60_000d)), false);
    }

    static boolean isNight(Instant instant, double latitude, double longitude) {
        // Shifting by 240 s per degree picks the local solar date; at longitude 150 the shift is
        // +10 h.
        LocalDate solarDate = instant.plusSeconds(Math.round(240d * longitude))
                .atOffset(ZoneOffset.UTC).toLocalDate();
        Day day = day(solarDate, latitude, longitude);
        if (day.sunrise == null) return !day.polarDay;
        // Night is before sunrise or at or after sunset; with no crossing, it is night unless it
        // is polar day.
        return instant.isBefore(day.sunrise) || !instant.isBefore(day.sunset);
    }
}
