/*
 * Stand-in for the sign-in service (Play services Identity authorization client). One local
 * account is always signed in and consents at once: authorize answers with its current access
 * token, clearToken and revokeAccess make the next authorize issue a new one. The tokens are
 * those the local Drive replacement (com.ixvitor.bible.stubs.LocalDrive) accepts.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.ixvitor.bible.stubs.LocalDrive;

import java.util.UUID;

public final class AuthorizationClient {
    static final AuthorizationClient INSTANCE = new AuthorizationClient();

    private String token;

    private AuthorizationClient() {}

    public synchronized Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (token == null) token = LocalDrive.ACCESS_TOKEN_PREFIX + UUID.randomUUID();
        return Tasks.forResult(new AuthorizationResult(token));
    }

    /** No consent screen is ever shown, so whatever comes back from one is a grant. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        return authorize(AuthorizationRequest.builder().build()).getResult();
    }

    public synchronized Task<Void> clearToken(ClearTokenRequest request) {
        if (request.getToken() != null && request.getToken().equals(token)) token = null;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> revokeAccess(RevokeAccessRequest request) {
        token = null;
        return Tasks.forResult(null);
    }
}
