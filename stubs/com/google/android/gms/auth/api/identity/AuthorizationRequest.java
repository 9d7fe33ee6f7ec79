/*
 * Stand-in for the sign-in service (Play services Identity authorization): a request for the
 * listed OAuth scopes, with only the builder members DriveAuth calls.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthorizationRequest {
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public static Builder builder() { return new Builder(); }

    public List<Scope> getRequestedScopes() { return requestedScopes; }

    public static final class Builder {
        private List<Scope> scopes = Collections.emptyList();

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            scopes = Collections.unmodifiableList(new ArrayList<>(requestedScopes));
            return this;
        }

        public AuthorizationRequest build() { return new AuthorizationRequest(scopes); }
    }
}
