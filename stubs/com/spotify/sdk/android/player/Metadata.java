// Stand-in for the Spotify streaming player: what the player knows about the current track.
package com.spotify.sdk.android.player;

public class Metadata {
    public final Track currentTrack;

    Metadata(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final long durationMs;

        Track(long durationMs) {
            this.durationMs = durationMs;
        }
    }
}
