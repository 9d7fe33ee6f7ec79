/*
 * Turns the stored "theme" name into an AppCompat night mode and applies it to activities, with
 * LIGHT when nothing is stored. configuredMode reads the stored choice and hands the sunset theme
 * to SunsetTheme with the current time. resolvedMode narrows follow-system and any other mode to a
 * plain yes or no.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.time.Instant;

public final class AppearanceTheme {
    private AppearanceTheme() {}

    public static boolean isSolar(Context context) {
        return BibleAppearance.Theme.SUNSET.name().equals(context.getSharedPreferences("bible-appearance-v1", Context.MODE_PRIVATE)
                .getString("theme", BibleAppearance.Theme.LIGHT.name()));
    }

    public static int configuredMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bible-appearance-v1", Context.MODE_PRIVATE);
        String theme = preferences.getString("theme", BibleAppearance.Theme.LIGHT.name());
        // A stored SYSTEM choice is kept only when the device flag says it was chosen here.
        // Otherwise it is rewritten to LIGHT and persisted, so later reads see LIGHT.
        if (BibleAppearance.Theme.SYSTEM.name().equals(theme)
                && !context.getSharedPreferences("bible-device-appearance", Context.MODE_PRIVATE).getBoolean("theme_chosen_here", false)) {
            theme = BibleAppearance.Theme.LIGHT.name();
            preferences.edit().putString("theme", theme).apply();
        }
        if (BibleAppearance.Theme.SUNSET.name().equals(theme)) return SunsetTheme.mode(context, Instant.now());
        if (BibleAppearance.Theme.DARK.name().equals(theme)) return AppCompatDelegate.MODE_NIGHT_YES;
        if (BibleAppearance.Theme.SYSTEM.name().equals(theme)) return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        // Any other or unrecognised theme name falls back to not-night.
        return AppCompatDelegate.MODE_NIGHT_NO;
    }

    public static int resolvedMode(Context context, int configuredMode) {
        if (configuredMode == AppCompatDelegate.MODE_NIGHT_YES || configuredMode == AppCompatDelegate.MODE_NIGHT_NO) {
            return configuredMode;
        }
        // Reads the device-wide configuration from Resources.getSystem, so an activity's local
        // night override does not affect the result.
        int system = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return system == Configuration.UI_MODE_NIGHT_YES
                ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO;
    }

    /** Applies the configured night mode as the activity's local override. */
    public static void apply(AppCompatActivity activity) {
        int target = configuredMode(activity);
        // Sets the mode only when it differs, since changing the local night mode can make
        // AppCompat recreate the activity.
        if (activity.getDelegate().getLocalNightMode() != target) {
            activity.getDelegate().setLocalNightMode(target);
        }
    }

    /** Refreshes the known position used by the sunset theme when that theme is selected. */
    public static void refreshSolarPosition(Context context) {
        if (isSolar(context)) SunsetTheme.refreshKnownPosition(context);
    }
}
