// Stand-in for the Spotify streaming player: the player's login state reports.
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {
    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(int errorCode);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
