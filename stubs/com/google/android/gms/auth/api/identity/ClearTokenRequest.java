/*
 * Stand-in for the sign-in service (Play services Identity authorization): asks the service to
 * forget one cached access token.
 */
package com.google.android.gms.auth.api.identity;

public final class ClearTokenRequest {
    private final String token;

    private ClearTokenRequest(String token) {
        this.token = token;
    }

    public static Builder builder() { return new Builder(); }

    public String getToken() { return token; }

    public static final class Builder {
        private String token;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public ClearTokenRequest build() { return new ClearTokenRequest(token); }
    }
}
