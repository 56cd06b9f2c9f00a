// Stand-in for the Spotify streaming player: what a player is created with.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final Context context;
    final String accessToken;
    final String clientId;
    boolean useCache;

    public Config(Context context, String accessToken, String clientId) {
        this.context = context;
        this.accessToken = accessToken;
        this.clientId = clientId;
    }

    public Config useCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }
}
