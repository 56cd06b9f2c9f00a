// Stand-in for the Spotify streaming player: what a player is created with.
package com.spotify.sdk.android.player;

import android.content.Context;

/** The player looks tracks up with the access token; it needs nothing else from here. */
public class Config {
    final String accessToken;

    public Config(Context context, String accessToken, String clientId) {
        this.accessToken = accessToken;
    }

    /** The stand-in streams nothing, so there is nothing to cache. */
    public void useCache(boolean useCache) {
    }
}
