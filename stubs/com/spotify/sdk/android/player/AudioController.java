// Stand-in for the Spotify streaming player: receives the player's audio and its pause/resume/flush notices.
package com.spotify.sdk.android.player;

public interface AudioController {
    /**
     * Offers interleaved 16-bit samples; sampleCount is the number of shorts offered. Returns how
     * many were taken; the rest (all of them when 0) is offered again.
     */
    int onAudioDataDelivered(short[] samples, int sampleCount, int channels, int sampleRate);

    void onAudioFlush();

    void onAudioPaused();

    void onAudioResumed();

    void start();

    void stop();
}
