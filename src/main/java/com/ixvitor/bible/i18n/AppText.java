/*
 * Looks up localized strings through a configuration context built from AppLanguage's display
 * locale. get caches that context with double-checked locking on the class, and invalidate clears
 * it when the language or the bound application changes. Both lookups throw IllegalStateException
 * if AppLanguage holds no application context.
 */
package com.ixvitor.bible.i18n;

import android.content.Context;

public final class AppText {
    private static volatile Context localized;

    private AppText() {
    }

    public static synchronized void invalidate() {
        localized = null;
    }

    public static String quantity(int resource, int quantity) {
        Context context = AppLanguage.application();
        if (context == null) {
            throw new IllegalStateException("Application language has not been initialized");
        }
        // Builds a fresh localized context on every call, bypassing the cache. The count both
        // selects the plural form and serves as the only format argument.
        return AppLanguage.localizedContext(context).getResources()
                .getQuantityString(resource, quantity, quantity);
    }

    public static String get(int resource) {
        Context context = AppLanguage.application();
        if (context == null) {
            throw new IllegalStateException("Application language has not been initialized");
        }
        // The volatile read lets the common path skip the lock; the value is rechecked inside the
        // lock so only one thread builds the context.
        Context value = localized;
        if (value == null) {
            synchronized (AppText.class) {
                value = localized;
                if (value == null) {
                    value = AppLanguage.localizedContext(context);
                    localized = value;
                }
            }
        }
        return value.getString(resource);
    }
}
