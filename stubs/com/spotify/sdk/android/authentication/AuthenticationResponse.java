// Stand-in for the Spotify sign-in service: the answer of the stand-in login screen.
package com.spotify.sdk.android.authentication;

/**
 * Either an access token with its lifetime in seconds (TOKEN) or an error message (ERROR).
 */
public class AuthenticationResponse {
    public enum Type {
        TOKEN,
        ERROR
    }

    private final Type mType;
    private final String mAccessToken;
    private final int mExpiresIn;
    private final String mError;

    AuthenticationResponse(Type type, String accessToken, int expiresIn, String error) {
        mType = type;
        mAccessToken = accessToken;
        mExpiresIn = expiresIn;
        mError = error;
    }

    public Type getType() {
        return mType;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getError() {
        return mError;
    }
}
