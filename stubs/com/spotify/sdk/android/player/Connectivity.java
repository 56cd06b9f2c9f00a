// Stand-in for the Spotify streaming player: the kind of network the player may stream over.
package com.spotify.sdk.android.player;

import android.net.ConnectivityManager;

public enum Connectivity {
    OFFLINE,
    MOBILE,
    WIRELESS,
    WIRED;

    /** From a ConnectivityManager.TYPE_* value of a connected network. */
    public static Connectivity fromNetworkType(int androidNetworkType) {
        switch (androidNetworkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return WIRELESS;
            default:
                return WIRED;
        }
    }
}
