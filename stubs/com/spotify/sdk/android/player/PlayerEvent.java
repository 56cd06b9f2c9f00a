// Stand-in for the Spotify streaming player: playback events sent to Player.NotificationCallback.
package com.spotify.sdk.android.player;

public enum PlayerEvent {
    kSpPlaybackNotifyTrackChanged,
    kSpPlaybackNotifyTrackDelivered,
    kSpPlaybackNotifyPause,
    kSpPlaybackNotifyLostPermission
}
