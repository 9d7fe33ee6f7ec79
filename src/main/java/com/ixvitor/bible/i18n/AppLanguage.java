/*
 * Stores and applies the interface language the user picks from seven bare language codes, where
 * an empty tag means "follow the system". On API 33 and above the choice lives in the platform
 * LocaleManager; below that it is kept in private SharedPreferences and handed to
 * AppCompatDelegate. displayLocale resolves the choice against the system locales and falls back
 * to French, and localizedContext, AppText and the release notes all derive from it. initialize or
 * bind must run before AppText or the no-argument displayLocale can use an application context.
 */
package com.ixvitor.bible.i18n;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.ixvitor.bible.bible.ui.BibleServices;
import com.ixvitor.bible.bible.widget.BibleAndroidWidgets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class AppLanguage {
    /**
     * Used only below API 33; it holds one language tag or an empty string.
     */
    private static final String PREFS = "bible-device-language-v1";
    private static final String KEY = "language";
    /**
     * Bare codes only, so choose rejects a regional tag such as "fr-CA", and supportedLocale
     * compares each locale's getLanguage() against these entries.
     */
    private static final List<String> SUPPORTED = Collections.unmodifiableList(
            Arrays.asList("fr", "en", "de", "es", "it", "pt", "nl"));
    /**
     * Shared with AppText through application(); volatile so a context set on one thread is seen
     * by readers on others.
     */
    private static volatile Context application;

    public static List<String> supportedTags() {
        return SUPPORTED;
    }

    /**
     * Names the language in its own language, with the first letter capitalized under that
     * locale's rules; for example "fr" gives "français", which becomes "Français". An empty
     * display name returns the tag unchanged.
     */
    public static String nativeName(String tag) {
        Locale locale = Locale.forLanguageTag(tag);
        String name = locale.getDisplayLanguage(locale);
        if (name.isEmpty()) {
            return tag;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    private AppLanguage() {
    }

    /**
     * Drops any cached localized context before the locale is reapplied, so the next AppText.get
     * rebuilds it.
     */
    public static void initialize(Context context) {
        application = context.getApplicationContext();
        AppText.invalidate();
        // Below API 33 the saved tag is reapplied at start-up; an empty saved tag yields an empty
        // list, which leaves the system default in force.
        if (Build.VERSION.SDK_INT < 33) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(
                    application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getString(KEY, "")));
        }
    }

    /**
     * Reassigns the context only when it differs from the stored one, so repeated calls with the
     * same application keep AppText's cache.
     */
    public static void bind(Context context) {
        Context bound = context.getApplicationContext();
        if (application != bound) {
            application = bound;
            AppText.invalidate();
        }
    }

    static Context application() {
        return application;
    }

    /**
     * On API 33 and above a missing LocaleManager falls through to the preference value, which is
     * empty until choose has stored one.
     */
    public static String choice(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) {
                return manager.getApplicationLocales().toLanguageTags();
            }
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "");
    }

    /**
     * An empty tag clears the choice; any other tag must be one of the supported codes.
     */
    public static void choose(Context context, String tag) {
        if (!tag.isEmpty() && !SUPPORTED.contains(tag)) {
            throw new IllegalArgumentException("Unsupported interface language");
        }
        // An unchanged choice returns early, skipping invalidation and the widget and service
        // notifications.
        if (choice(context).equals(tag)) {
            return;
        }
        // commit() writes synchronously, so choice() returns the new value as soon as this method
        // continues.
        if (Build.VERSION.SDK_INT < 33) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY, tag).commit();
        }
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) {
                manager.setApplicationLocales(LocaleList.forLanguageTags(tag));
            }
        } else {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
        }
        // Runs after the locale is applied so the rebuilt text uses the new language; widgets and
        // services are notified afterwards.
        AppText.invalidate();
        BibleAndroidWidgets.requestRefresh(context);
        BibleServices.onInterfaceLanguageChanged();
    }

    /**
     * French uses the unsuffixed asset; any other language first tries a suffixed file such as
     * "release-notes-de.json" and falls back to the unsuffixed one if that open fails.
     */
    public static InputStream openReleaseNotes(Context context) throws IOException {
        String language = displayLocale(context).getLanguage();
        if (!language.equals("fr")) {
            try {
                return context.getAssets().open("release-notes-" + language + ".json");
            } catch (IOException ignored) {
            }
        }
        return context.getAssets().open("release-notes.json");
    }

    /**
     * An explicit app choice replaces the system list entirely. The first entry with a supported
     * code wins, with its region dropped; for example a system list [ja, es-MX] yields "es". When
     * nothing matches, the result is French.
     */
    public static Locale supportedLocale(LocaleList availableList,
            LocaleList systemList) {
        LocaleList available = availableList.isEmpty() ? systemList : availableList;
        for (int i = 0; i < available.size(); i++) {
            String language = available.get(i).getLanguage();
            if (SUPPORTED.contains(language)) {
                return Locale.forLanguageTag(language);
            }
        }
        return Locale.FRENCH;
    }

    /**
     * On API 33 and above the LocaleManager's system locales are used, because the global
     * Resources configuration can already reflect the per-app locale.
     */
    public static Locale displayLocale(Context context) {
        LocaleList systemList;
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            systemList = manager == null
                    ? Resources.getSystem().getConfiguration().getLocales()
                    : manager.getSystemLocales();
        } else {
            systemList = Resources.getSystem().getConfiguration().getLocales();
        }
        return supportedLocale(LocaleList.forLanguageTags(choice(context)), systemList);
    }

    /**
     * Copies the current configuration so other settings are kept, overrides only the locale and
     * layout direction, and returns a new context on every call.
     */
    public static Context localizedContext(Context context) {
        Configuration configuration = new Configuration(context.getResources()
                .getConfiguration());
        Locale locale = displayLocale(context);
        configuration.setLocales(new LocaleList(locale));
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Before initialize or bind has run, only the JVM default locale is considered, and no stored
     * choice is read.
     */
    public static Locale displayLocale() {
        Context context = application;
        return context == null
                ? supportedLocale(new LocaleList(), new LocaleList(Locale.getDefault()))
                : displayLocale(context);
    }
}
