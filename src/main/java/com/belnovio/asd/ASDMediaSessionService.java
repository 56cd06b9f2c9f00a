/*
 * Keeps a MediaSession that receives media-button and transport-control events and turns play,
 * pause and stop into app-local broadcasts. The session is set up in onCreate and held in a static
 * field, so it outlives a single service instance, and each new creation replaces it.
 * onHandleIntent does nothing, so all the work happens at creation. mContext is assigned in
 * configureMediaSession before any callback can use it.
 */
package com.belnovio.asd;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

public final class ASDMediaSessionService extends IntentService {
    private Context mContext;
    private static MediaSession s_mediaSession;

    private static final String logtag = "ASD_app";

    public ASDMediaSessionService() {
        super("ASDMediaSessionService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
    }

    /**
     * Sends an action-only Intent through LocalBroadcastManager, so only receivers registered in
     * this process get it.
     */
    private void SendBroadcast(String s) {
        Intent intent = new Intent(s);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Declares which transport actions the session accepts. A position of -1 is
     * PlaybackState.PLAYBACK_POSITION_UNKNOWN, and the speed is 0.
     */
    private void setPlaybackState(int state) {
        long actions =
                PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE;

        PlaybackState ps = new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, -1, 0)
                .build();
        s_mediaSession.setPlaybackState(ps);
    }

    private void configureMediaSession() {
        mContext = getApplicationContext();
        // The session outlives the stopped service; the one from an earlier creation is released.
        if (s_mediaSession != null)
            s_mediaSession.release();
        s_mediaSession = new MediaSession(this, "MyMediaSession");
        s_mediaSession
                .setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                        KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event != null) {
                            int action = event.getAction();
                        }
                        return super.onMediaButtonEvent(mediaButtonIntent);
                    }

                    @Override
                    public void onPause() {
                        // Pause and stop send the same broadcast, while play sends a different
                        // one.
                        SendBroadcast("Stop_Playback_Intent_String");
                        super.onPause();
                    }

                    @Override
                    public void onPlay() {
                        SendBroadcast("Play_Stop_Playback_Intent_String");
                        super.onPlay();
                    }

                    @Override
                    public void onStop() {
                        SendBroadcast("Stop_Playback_Intent_String");
                        super.onStop();
                    }
                });
        // Asks for both media-button and transport-control events; setActive(true) makes the
        // session eligible to receive them.
        s_mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        s_mediaSession.setActive(true);
        // Publishes an initial paused state, and nothing in this class changes it later.
        setPlaybackState(PlaybackState.STATE_PAUSED);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        configureMediaSession();
    }
}
