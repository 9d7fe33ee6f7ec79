/*
 * Marks intents the app sends to itself with a random per-install token and later checks incoming
 * intents for it. sign creates the token lazily and stores it in private SharedPreferences. The
 * checking method only reads that value and never creates it, so every intent is rejected until
 * sign has run once.
 */
package com.ixvitor.bible.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixvitor.bible.R;
import com.ixvitor.bible.i18n.AppText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

public final class InternalIntentToken {
    /**
     * The extra name under which the token travels on a signed intent.
     */
    public static final String EXTRA_TOKEN =
            "com.ixvitor.bible.extra.INTERNAL_TOKEN";
    private static final String PREFS = "bible-internal-intents-v1";
    private static final String KEY = "token";
    private static final Object LOCK = new Object();

    private InternalIntentToken() {
    }

    public static Intent sign(Context context, Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("intent");
        }
        return intent.putExtra(EXTRA_TOKEN, token(context));
    }

    public static boolean isTrusted(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        // An intent whose extra is missing or empty is rejected before preferences are read.
        String actual = intent.getStringExtra(EXTRA_TOKEN);
        if (actual == null || actual.isEmpty()) {
            return false;
        }
        Context app = context.getApplicationContext();
        String expected = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null);
        // MessageDigest.isEqual compares the UTF-8 bytes in time that does not depend on where
        // they first differ.
        return expected != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    private static String token(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences preferences =
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = preferences.getString(KEY, null);
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        // The lock together with the second read inside it ensures that concurrent first callers
        // in this process share one token instead of each writing their own.
        synchronized (LOCK) {
            existing = preferences.getString(KEY, null);
            if (existing != null && !existing.isEmpty()) {
                return existing;
            }
            // 32 random bytes encoded as URL-safe Base64 on a single line, giving a 44-character
            // string that ends in "=".
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            String created = Base64.encodeToString(bytes,
                    Base64.URL_SAFE | Base64.NO_WRAP);
            // The token is returned only after commit() succeeds; a failed write throws a
            // localized IllegalStateException, so no caller receives a token that verification
            // cannot find.
            if (!preferences.edit().putString(KEY, created).commit()) {
                throw new IllegalStateException(AppText.get(R.string.ui_impossible_de_securiser_la_commande_interne_bible_b01a7bf));
            }
            return created;
        }
    }
}
