// Stand-in for the Spotify sign-in service: what the app asks the stand-in login screen for.
package com.spotify.sdk.android.authentication;

/**
 * The app's sign-in request: its client id and the permissions asked for, which the login screen
 * shows. The stand-in answers only with a token, in the activity result, so the answer type and
 * the redirect address the app passes go unused.
 */
public class AuthenticationRequest {
    final String clientId;
    final String[] scopes;

    private AuthenticationRequest(Builder builder) {
        clientId = builder.clientId;
        scopes = builder.scopes;
    }

    public static class Builder {
        private final String clientId;
        private String[] scopes;

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.clientId = clientId;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
