/*
 * Stand-in for the sign-in service (Play services Identity authorization): asks the service to
 * revoke the app's access to the listed scopes.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RevokeAccessRequest {
    private final List<Scope> scopes;

    private RevokeAccessRequest(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() { return new Builder(); }

    public List<Scope> getScopes() { return scopes; }

    public static final class Builder {
        private List<Scope> scopes = Collections.emptyList();

        public Builder setScopes(List<Scope> scopes) {
            this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
            return this;
        }

        public RevokeAccessRequest build() { return new RevokeAccessRequest(scopes); }
    }
}
