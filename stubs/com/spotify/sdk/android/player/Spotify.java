// Stand-in for the Spotify streaming player: creates players and destroys them again, one per
// owning object.
package com.spotify.sdk.android.player;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Spotify {
    private static final Map<Object, SpotifyPlayer> sPlayers = new HashMap<>();

    /**
     * Returns the new player; observer.onInitialized follows on the main thread after this
     * returns, and the player then logs in.
     */
    public static synchronized SpotifyPlayer getPlayer(SpotifyPlayer.Builder builder, Object referent,
                                                       SpotifyPlayer.InitializationObserver observer) {
        SpotifyPlayer player = new SpotifyPlayer(builder);
        sPlayers.put(referent, player);
        player.initialize(observer);
        return player;
    }

    /** Destroys the referent's player; true once its audio thread has ended within the timeout. */
    public static boolean awaitDestroyPlayer(Object referent, long timeout, TimeUnit unit) throws InterruptedException {
        SpotifyPlayer player;
        synchronized (Spotify.class) {
            player = sPlayers.remove(referent);
        }
        return player == null || player.destroy(unit.toMillis(timeout));
    }

    public static synchronized int getReferenceCount() {
        return sPlayers.size();
    }
}
