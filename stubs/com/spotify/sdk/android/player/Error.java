// Stand-in for the Spotify streaming player: errors an operation or playback can report.
package com.spotify.sdk.android.player;

public enum Error {
    UNKNOWN,
    kSpErrorFailed,
    kSpErrorGeneralPlaybackError,
    kSpErrorPrefetchItemUnavailable
}
