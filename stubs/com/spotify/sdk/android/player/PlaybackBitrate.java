// Stand-in for the Spotify streaming player: streaming quality (the ordinal is stored in settings).
package com.spotify.sdk.android.player;

public enum PlaybackBitrate {
    BITRATE_LOW,
    BITRATE_NORMAL,
    BITRATE_HIGH
}
