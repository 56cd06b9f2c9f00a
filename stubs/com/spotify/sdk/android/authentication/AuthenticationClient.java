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
        intent.putExtra(LoginActivity.EXTRA_SCOPES, request.scopes);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * RESULT_OK carries the token and gives TOKEN; the login screen's only other answer is a
     * cancel, which gives ERROR "Login cancelled".
     */
    public static AuthenticationResponse getResponse(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            return new AuthenticationResponse(AuthenticationResponse.Type.TOKEN,
                    data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN),
                    data.getIntExtra(LoginActivity.EXTRA_EXPIRES_IN, 0), null);
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, 0, "Login cancelled");
    }

    /**
     * The stand-in login keeps no cookies, so there is nothing to clear.
     */
    public static void clearCookies(Context context) {
    }
}
