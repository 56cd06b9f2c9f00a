// Stand-in for the Spotify streaming player: whether the player may stream.
package com.spotify.sdk.android.player;

public enum Connectivity {
    OFFLINE,
    ONLINE;

    /** For a connected network of any ConnectivityManager.TYPE_*; the player streams alike over all. */
    public static Connectivity fromNetworkType(int androidNetworkType) {
        return ONLINE;
    }
}
