/*
 * Stand-in for the sign-in service (Play services Identity): hands out the authorization client of
 * the one local account. An Activity is a Context, so one entry serves both of DriveAuth's calls.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return AuthorizationClient.INSTANCE;
    }
}
