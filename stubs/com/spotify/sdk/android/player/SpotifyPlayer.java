// Stand-in for the Spotify streaming player: plays a track of the Web API stand-in's library as
// silence, offering 44100 Hz stereo buffers to the AudioController from its own thread at the real
// rate. Events, login reports and operation answers arrive on the main thread.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Track;

import retrofit.RetrofitError;

public class SpotifyPlayer implements Player {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int FRAMES_PER_BUFFER = 4096;
    /** How long to wait before offering data again that the controller did not take. */
    private static final long RETRY_MS = 10;

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable throwable);
    }

    public static class Builder {
        final Config mConfig;
        AudioController mAudioController;

        public Builder(Config config) {
            mConfig = config;
        }

        public Builder setAudioController(AudioController audioController) {
            mAudioController = audioController;
            return this;
        }
    }

    private final Config mConfig;
    private final AudioController mAudioController;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionStateCallback> mConnectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<NotificationCallback> mNotificationCallbacks = new CopyOnWriteArrayList<>();
    private final Thread mAudioThread;

    // The fields below are guarded by this.
    private boolean mDestroyed = false;
    private boolean mLoggedIn = false;
    private Metadata mMetadata = new Metadata(null);
    private long mPositionFrames = 0;
    private boolean mPlaying = false;
    private boolean mRepeat = false;
    /** Track changes whose events have not reached the callbacks yet; no audio goes out meanwhile. */
    private int mPendingTrackEvents = 0;
    /** Counts position jumps, so data read before a jump is dropped. */
    private int mJumps = 0;

    SpotifyPlayer(Builder builder) {
        mConfig = builder.mConfig;
        mAudioController = builder.mAudioController;
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                deliverAudio();
            }
        }, "SpotifyPlayer audio");
        mAudioThread.setDaemon(true);
    }

    void initialize(final InitializationObserver observer) {
        mAudioThread.start();
        post(new Runnable() {
            @Override
            public void run() {
                observer.onInitialized(SpotifyPlayer.this);
                // Login always succeeds here, so onLoginFailed and onTemporaryError are never
                // called; the SDK's player can report either for a bad token or a lost network.
                post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SpotifyPlayer.this) {
                            mLoggedIn = true;
                        }
                        for (ConnectionStateCallback callback : mConnectionCallbacks)
                            callback.onLoggedIn();
                    }
                });
            }
        });
    }

    /** Ends the audio thread; true when it ended within the timeout. */
    boolean destroy(long timeoutMs) throws InterruptedException {
        synchronized (this) {
            mDestroyed = true;
            notifyAll();
        }
        mAudioThread.join(timeoutMs);
        return !mAudioThread.isAlive();
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        mConnectionCallbacks.add(callback);
    }

    public void addNotificationCallback(NotificationCallback callback) {
        mNotificationCallbacks.add(callback);
    }

    public synchronized boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void logout() {
        synchronized (this) {
            mLoggedIn = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionStateCallback callback : mConnectionCallbacks)
                    callback.onLoggedOut();
            }
        });
    }

    /** Plays "spotify:track:<id>" or "spotify:episode:<id>" from positionMs. */
    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        // index is ignored and only single track or episode URIs have a duration, so a playlist or
        // album URI fails with kSpErrorPrefetchItemUnavailable. The SDK's player instead plays the
        // track at index within such a context.
        long durationMs = durationOf(uri);
        if (durationMs < 0) {
            fail(callback, Error.kSpErrorPrefetchItemUnavailable);
            post(new Runnable() {
                @Override
                public void run() {
                    for (NotificationCallback notificationCallback : mNotificationCallbacks)
                        notificationCallback.onPlaybackError(Error.kSpErrorPrefetchItemUnavailable);
                }
            });
            return;
        }
        boolean resumed;
        synchronized (this) {
            mMetadata = new Metadata(new Metadata.Track(durationMs));
            mPositionFrames = Math.min((long) positionMs * SAMPLE_RATE / 1000, durationFrames());
            mJumps++;
            resumed = !mPlaying;
            mPlaying = true;
            mPendingTrackEvents++;
            notifyAll();
        }
        if (resumed)
            mAudioController.onAudioResumed();
        succeed(callback);
        postTrackEvents(PlayerEvent.kSpPlaybackNotifyTrackChanged);
    }

    public void pause(OperationCallback callback) {
        boolean paused;
        synchronized (this) {
            paused = mPlaying;
            mPlaying = false;
            notifyAll();
        }
        if (paused) {
            mAudioController.onAudioPaused();
            postEvent(PlayerEvent.kSpPlaybackNotifyPause);
        }
        succeed(callback);
    }

    public void resume(OperationCallback callback) {
        boolean resumed;
        synchronized (this) {
            if (mMetadata.currentTrack == null) {
                fail(callback, Error.kSpErrorFailed);
                return;
            }
            resumed = !mPlaying;
            mPlaying = true;
            notifyAll();
        }
        if (resumed)
            mAudioController.onAudioResumed();
        succeed(callback);
    }

    /** Answers the callback, then tells the AudioController to flush, both later on the main thread. */
    public void seekToPosition(OperationCallback callback, int positionMs) {
        synchronized (this) {
            if (mMetadata.currentTrack == null) {
                fail(callback, Error.kSpErrorFailed);
                return;
            }
            mPositionFrames = Math.min((long) positionMs * SAMPLE_RATE / 1000, durationFrames());
            mJumps++;
        }
        succeed(callback);
        post(new Runnable() {
            @Override
            public void run() {
                mAudioController.onAudioFlush();
            }
        });
    }

    /** With repeat on, the track starts again at its end. */
    public void setRepeat(OperationCallback callback, boolean enabled) {
        synchronized (this) {
            mRepeat = enabled;
        }
        succeed(callback);
    }

    /** Silence sounds the same at every bitrate. */
    public void setPlaybackBitrate(OperationCallback callback, PlaybackBitrate bitrate) {
        succeed(callback);
    }

    /** The library file is read whatever the network. */
    public void setConnectivityStatus(OperationCallback callback, Connectivity connectivity) {
        succeed(callback);
    }

    public synchronized Metadata getMetadata() {
        return mMetadata;
    }

    public synchronized PlaybackState getPlaybackState() {
        return new PlaybackState(mPlaying, mPositionFrames * 1000 / SAMPLE_RATE);
    }

    /** The current track's length; guarded by this. */
    private long durationFrames() {
        return mMetadata.currentTrack.durationMs * SAMPLE_RATE / 1000;
    }

    /** The item's duration in the Web API stand-in's library, or -1 when it has none. */
    private long durationOf(String uri) {
        SpotifyService service = new SpotifyApi().setAccessToken(mConfig.accessToken).getService();
        try {
            if (uri.startsWith("spotify:track:")) {
                Track track = service.getTracks(uri.substring("spotify:track:".length())).tracks.get(0);
                return track != null ? track.duration_ms : -1;
            }
            if (uri.startsWith("spotify:episode:"))
                return service.getEpisode(uri.substring("spotify:episode:".length())).duration_ms;
        } catch (RetrofitError e) {
            // Not in the library, or the library can't be read.
        }
        return -1;
    }

    /** The audio thread: offers silent buffers of the current track while playing. */
    private void deliverAudio() {
        mAudioController.start();
        short[] buffer = new short[FRAMES_PER_BUFFER * CHANNELS];
        int offered = 0;            // shorts at the start of buffer not taken yet
        int offeredJump = -1;       // mJumps when they were read
        long dueNs = 0;             // when the next offer is due
        try {
            while (true) {
                int count;
                boolean stoppedAtEnd = false;
                synchronized (this) {
                    boolean waited = false;
                    while (!mDestroyed && (!mPlaying || mPendingTrackEvents > 0)) {
                        wait();
                        waited = true;
                    }
                    if (mDestroyed)
                        break;
                    if (waited)
                        dueNs = System.nanoTime();
                    if (offered == 0 || offeredJump != mJumps) {
                        offered = 0;
                        if (mPositionFrames >= durationFrames()) {
                            if (mRepeat) {
                                mPositionFrames = 0;
                                mJumps++;
                                mPendingTrackEvents++;
                                postTrackEvents(PlayerEvent.kSpPlaybackNotifyTrackDelivered,
                                        PlayerEvent.kSpPlaybackNotifyTrackChanged);
                            } else {
                                mPlaying = false;
                                stoppedAtEnd = true;
                            }
                        } else {
                            offered = (int) Math.min(FRAMES_PER_BUFFER, durationFrames() - mPositionFrames) * CHANNELS;
                            offeredJump = mJumps;
                        }
                    }
                    count = offered;
                }
                if (stoppedAtEnd) {
                    mAudioController.onAudioPaused();
                    postEvent(PlayerEvent.kSpPlaybackNotifyTrackDelivered);
                }
                if (count == 0)
                    continue;

                int taken = mAudioController.onAudioDataDelivered(buffer, count, CHANNELS, SAMPLE_RATE);
                synchronized (this) {
                    if (offeredJump != mJumps) {
                        offered = 0;
                    } else if (taken > 0) {
                        mPositionFrames += taken / CHANNELS;
                        offered -= taken;
                        System.arraycopy(buffer, taken, buffer, 0, offered);
                    }
                }
                if (taken > 0)
                    dueNs += (long) (taken / CHANNELS) * 1000000000L / SAMPLE_RATE;
                else
                    dueNs = System.nanoTime() + RETRY_MS * 1000000L;
                synchronized (this) {
                    long left;
                    while (!mDestroyed && (left = dueNs - System.nanoTime()) > 0)
                        TimeUnit.NANOSECONDS.timedWait(this, left);
                }
            }
        } catch (InterruptedException e) {
            // Ends the thread.
        }
        mAudioController.stop();
    }

    /** Fires the events in order; the audio thread waits until they are delivered. */
    private void postTrackEvents(final PlayerEvent... events) {
        post(new Runnable() {
            @Override
            public void run() {
                for (PlayerEvent event : events)
                    fire(event);
                synchronized (SpotifyPlayer.this) {
                    mPendingTrackEvents--;
                    SpotifyPlayer.this.notifyAll();
                }
            }
        });
    }

    private void postEvent(final PlayerEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                fire(event);
            }
        });
    }

    private void fire(PlayerEvent event) {
        for (NotificationCallback callback : mNotificationCallbacks)
            callback.onPlaybackEvent(event);
    }

    private void succeed(final OperationCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private void fail(final OperationCallback callback, final Error error) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    /** Runs on the main thread unless the player is destroyed by then. */
    private void post(final Runnable runnable) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SpotifyPlayer.this) {
                    if (mDestroyed)
                        return;
                }
                runnable.run();
            }
        });
    }
}
