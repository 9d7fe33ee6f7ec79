/*
 * Stand-in for the sign-in service (Play services Identity authorization): the answer to an
 * authorization request. The stand-in always grants at once, so it carries an access token and
 * never a consent PendingIntent.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    private final String accessToken;

    AuthorizationResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() { return accessToken; }

    public PendingIntent getPendingIntent() { return null; }
}
