/*
 * Update check with a fixed outcome: it never reports an available update and always hands control
 * straight to the caller's fallback runnable.
 */
package com.ixvitor.bible.update;

import android.app.Activity;

import java.util.function.Consumer;

/** Variante sans Google Play : aucune API AppUpdateManager. */
public final class PlayUpdateCheck {
    private PlayUpdateCheck() {}

    public static void check(Activity activity, Consumer<Boolean> onAvailable, Runnable onFallback) {
        // Cette variante ne contacte pas Google Play et n'appelle jamais
        // onAvailable : elle exécute directement le repli.
        onFallback.run();
    }
}
