/*
 * Starts the Spotify login flow and tracks the resulting access token with its expiry time in
 * static fields shared across the app. AuthenticateAndLogin opens the Spotify login activity with
 * REQUEST_CODE, and HandleResponse turns the returned result into a stored token, an expiry time
 * and a player creation. IsTokenValid compares the expiry time with the clock, and
 * ForceReAuthentication moves the expiry into the past so that the next check fails. The getters
 * always return the full-variant constants.
 */
package com.belnovio.spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnovio.asd.AmazingApplication;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.util.Locale;

public class SpotifyAuthentication {
    private static final String logtag = "SpotifyAuthentication";
    private static final String CLIENT_ID_FULL = "YOUR_SPOTIFY_CLIENT_ID_FULL";
    private static final String REDIRECT_URI_FULL = "asd-android-spotify://callback";
    private static final String CLIENT_SECRET_FULL = "YOUR_SPOTIFY_CLIENT_SECRET_FULL";

    private static final String CLIENT_ID_LITE = "YOUR_SPOTIFY_CLIENT_ID_LITE";
    private static final String REDIRECT_URI_LITE = "asdlite-android-spotify://callback";
    private static final String CLIENT_SECRET_LITE = "YOUR_SPOTIFY_CLIENT_SECRET_LITE";

    public static final int REQUEST_CODE = 1337;
    public static String token = "";
    /**
     * Starts large, so code reading it before any login sees a long gap since the last refresh.
     */
    public static int hoursSinceLastTokenRefresh = 10000;
    /**
     * Set to the class load time, so IsTokenValid reports false until a token response sets a real
     * expiry.
     */
    private static long m_sessionExpirationTimeMS = System.currentTimeMillis();

    /**
     * Triggers authenticating and logging in to Spotify.
     */
    public static void AuthenticateAndLogin(Activity activity) {
        Log.d(logtag, "AuthenticateAndLogin()");
        // Requests an access token directly, with AuthenticationResponse.Type.TOKEN, rather than a
        // code to exchange.
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(GetClientID(),
                AuthenticationResponse.Type.TOKEN,
                GetRedirectUri());

        builder.setScopes(new String[]{"user-library-read", "playlist-read-private", "playlist-read-collaborative",
                "streaming", "user-read-private"});
        // The result reaches the activity under REQUEST_CODE and is meant to be passed on to
        // HandleResponse.
        AuthenticationClient.openLoginActivity(activity, REQUEST_CODE, builder.build());
    }

    public static void ForceReAuthentication()
    {
        Log.d(logtag, "ForceReAuthentication()");
        // One second in the past gives -1000 ms remaining, which is -1 s, and that is not greater
        // than 0.
        m_sessionExpirationTimeMS = System.currentTimeMillis() - 1000; //to make IsTokenValid() return false
        hoursSinceLastTokenRefresh = 10000;
        // Dropping the shared track cache makes the next fetch load tracks from Spotify again.
        AmazingApplication.allSpotifyTracks = null;
    }

    public static String GetClientID()
    {
        return CLIENT_ID_FULL;
    }

    public static String GetClientSecret()
    {
        return CLIENT_SECRET_FULL;
    }

    public static String GetRedirectUri()
    {
        return REDIRECT_URI_FULL;
    }

    /**
     * Handles Spotify Authentication response
     * @param errorMessageBuilder - used for putting error messages
     * @return true if we authenticated successfully, false if there's an error
     */
    public static boolean HandleResponse(Activity activity, int resultCode, Intent data, StringBuilder errorMessageBuilder)
    {
        AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
        if (response.getType() == AuthenticationResponse.Type.TOKEN)
        {
            // Counts whole hours since the previous expiry time, truncated: an expiry 3.5 hours
            // ago gives 3, and an expiry still in the future gives 0 or a negative value.
            hoursSinceLastTokenRefresh = (int)((System.currentTimeMillis() - m_sessionExpirationTimeMS) / (1000 * 60 * 60));
            Log.d(logtag, "HandleResponse() hoursSinceLastTokenRefresh "+hoursSinceLastTokenRefresh);
            token = response.getAccessToken();
            long lExpSec = response.getExpiresIn();
            long lExpMS = lExpSec * 1000;
            // getExpiresIn is in seconds; a value of 3600 makes the token expire one hour from
            // now.
            m_sessionExpirationTimeMS = System.currentTimeMillis() + lExpMS;
            ((AmazingApplication)activity.getApplication()).m_spotifyPlayerModel.CreatePlayerIfNeeded();
            return true;
        }
        else if (response.getType() == AuthenticationResponse.Type.ERROR)
        {
            // With no connection, a connectivity message replaces Spotify's own error text.
            if( ! MyAndroidUtils.isConnectedToInternet(activity))
                errorMessageBuilder.append("Device doesn't seem to be connected to internet.");
            else
                errorMessageBuilder.append(response.getError());
        }
        // Error responses and every other response type return false; only the error type adds a
        // message.
        return false;
    }

    public static void clearCookies(Context context)
    {
        AuthenticationClient.clearCookies(context);
    }

    public static boolean IsTokenValid()
    {
        long lSessionRemainingTimeMS = m_sessionExpirationTimeMS - System.currentTimeMillis();
        // Integer division truncates toward zero, so 999 ms remaining gives 0 seconds, and the
        // token counts as invalid.
        long lSessionRemainingTimeSec = lSessionRemainingTimeMS / 1000;
        Log.d(logtag, "IsTokenValid() secondsLeft "+lSessionRemainingTimeSec);
        boolean bIsValid = lSessionRemainingTimeSec > 0;
        Log.d(logtag, "IsTokenValid() bIsValid "+bIsValid);
        if( bIsValid)
        {
            // Prints minutes and zero-padded seconds: 125 seconds left prints " 2:05".
            Log.d(logtag, "Time left: "+String.format(Locale.getDefault(), " %d:%02d",
                    lSessionRemainingTimeSec / 60,
                    lSessionRemainingTimeSec % 60
            ));
        }
        return bIsValid;
    }
}
