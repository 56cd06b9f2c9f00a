// Stand-in for the Spotify sign-in service: opens the stand-in login screen and reads its answer.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AuthenticationClient {
    /**
     * Starts LoginActivity for requestCode; its result comes back to the activity's
     * onActivityResult and is read with getResponse().
     */
    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_CLIENT_ID, request.clientId);
        intent.putExtra(LoginActivity.EXTRA_RESPONSE_TYPE, request.responseType.name());
        intent.putExtra(LoginActivity.EXTRA_REDIRECT_URI, request.redirectUri);
        intent.putExtra(LoginActivity.EXTRA_SCOPES, request.scopes);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * RESULT_OK with a token gives TOKEN; a cancelled result gives ERROR "Login cancelled"; any
     * other result gives ERROR with the result's own error message, or "Login failed".
     */
    public static AuthenticationResponse getResponse(int resultCode, Intent data) {
        String token = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.TOKEN, token,
                    data.getIntExtra(LoginActivity.EXTRA_EXPIRES_IN, 0), null);
        }
        String error = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_ERROR);
        if (error == null) {
            error = resultCode == Activity.RESULT_CANCELED ? "Login cancelled" : "Login failed";
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, 0, error);
    }

    /**
     * The stand-in login keeps no cookies, so there is nothing to clear.
     */
    public static void clearCookies(Context context) {
    }
}
