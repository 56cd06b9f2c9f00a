/*
 * Bridges the Spotify Android SDK player to a native audio pipeline wrapped by PlayerModel. The
 * SDK pushes PCM chunks into MyAudioController, and a small state machine held in nextOperation
 * decides whether each chunk is dropped, replaced by silence or passed on through
 * DataDeliveredNative. Native code drives the player through the _JNI_Callback methods to start,
 * stop and seek. SDK playback, connection and network events set flags that mute audio around
 * track changes and seeks, or trigger a fatal stop that forces re-authentication. Stopping the
 * decoder blocks the caller for up to three seconds, until onAudioPaused signals closeCondition.
 */
package com.belnovio.spotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.belnovio.jniglue.PlayerModel;
import com.spotify.sdk.android.player.AudioController;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.PlaybackBitrate;
import com.spotify.sdk.android.player.PlaybackState;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// This class sits on top of PlayerModel. It encapsulates a bit more functionality to make Spotify Playback work properly within the framework of MyCueMusicPlayer.

public class SpotifyPlayerModel implements Player.NotificationCallback, ConnectionStateCallback
{
    /**
     * Subtracted in GetDuration_JNI_Callback, but only from tracks longer than 30 seconds.
     */
    private static final long m_subtractSongDurationMS = 500;

    /**
     * Assigned by CreatePlayerIfNeeded and set to null by DestroyPlayerAndCloseFile; some paths
     * check it for null, while StartDecoder, StopDecoder and SeekToPosition use it unchecked.
     */
    private com.spotify.sdk.android.player.SpotifyPlayer mSpotifyPlayer;

    private final Context m_context;
    private final PlayerModel m_playerModel;

    /**
     * Taken from the SDK metadata on the first TrackChanged event after a selection or
     * TrackDelivered event.
     */
    private long m_durationMS = 0;
    private String mCurrentTrack = null;
    /**
     * Set when native code seeks while PlayerModel is not playing; until a flush, pause or resume
     * callback clears it, each delivered chunk is replaced by silence.
     */
    private boolean m_bSkipDeliverAudioDuringSeek = false;

    static private final String logtag = "SpotifyPlayerModel";

    private PlaybackBitrate mPlaybackBitrate = PlaybackBitrate.BITRATE_NORMAL;

	/**
	 * Normal sequence: SelectTrack sets StopAndRestartSpotifyPlayback, the first chunk moves it to
	 * StartDecoding and pauses, StartDecoder resumes, and the next chunk moves it to
	 * NormalDecoding; StopDecoder sets QuitDecoding.
	 */
	private MySPTOperation nextOperation = MySPTOperation.StopAndRestartSpotifyPlayback;

    /**
     * Set by StartDecoder and by the pause that follows SelectTrack; it is required to move from
     * StartDecoding to NormalDecoding.
     */
    private boolean m_bDoDecoding = false;
    /**
     * Mirrors the SDK's onAudioResumed and onAudioPaused callbacks, so it is true only while the
     * SDK is actually producing audio.
     */
    private boolean mbIsDecoderRunning = false;
	/**
	 * Starts true so audio can flow; cleared after the seek issued on TrackChanged and set again
	 * by onAudioFlush, so audio arriving before that flush becomes silence.
	 */
	private boolean m_bFlushEventReceived = true;
	/**
	 * Set on lost permission and cleared by ResetFlags; with m_bReceivedPlaybackError it allows
	 * RestartDecoderIfNotRunning_JNI_Callback to restart decoding.
	 */
	private boolean m_bLostPermission = false;

	private enum MySPTOperation
	{
		StopAndRestartSpotifyPlayback,
		StartDecoding,
		NormalDecoding,
		QuitDecoding
	};

	/**
	 * Registered for connectivity broadcasts once the player has initialized.
	 */
	private class SpotifyNetworkUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(mSpotifyPlayer != null)
			{
				// Recomputed on every broadcast and pushed to the SDK; going offline takes the
				// fatal stop path.
				mSpotifyConnectivity = getNetworkConnectivity(m_context);
				mSpotifyPlayer.setConnectivityStatus(mDefaultOperationCallback, mSpotifyConnectivity);
				if(mSpotifyConnectivity == Connectivity.OFFLINE)
				{
					FatalErrorStop();
				}
			}
		}
	}

	private final SpotifyNetworkUpdateReceiver m_networkUpdateReceiver;
	/**
	 * Guards both unregister sites, because Android's unregisterReceiver throws for a receiver
	 * that is not registered.
	 */
	private boolean m_bNetworkReceiverRegistered = false;

	private Connectivity mSpotifyConnectivity = Connectivity.OFFLINE;
	/**
	 * Handshake flag: StopDecoderAndWaitForCloseEvent sets it false before waiting, and
	 * onAudioPaused sets it true while holding closeLock. It is volatile because the two sides run
	 * on different threads.
	 */
	private volatile boolean m_bCloseEventReceived = true;
	private final Lock closeLock = new ReentrantLock();
	private final Condition closeCondition = closeLock.newCondition();

	/**
	 * Action broadcast from onAudioPaused once a newly selected track has been paused, with
	 * mCurrentTrack as the URI_Intent_String extra.
	 */
	public static final String TrackChanged_Intent_String = "SpotifyTrackSelected";
	public static final String URI_Intent_String = "SpotifyTrackName";

	/**
	 * Broadcast when player initialization fails; the message extra falls back to "?" when the
	 * throwable has no message.
	 */
	public static final String Player_Initialized_Failed_Intent_String = "Player_Initialized_Failed_Intent_String";
	public static final String Player_Initialized_Error_Message_Intent_String = "Player_Initialized_Error_Message_Intent_String";

	/**
	 * Used for SDK calls whose result the class does not track; errors are only logged.
	 */
	private final Player.OperationCallback mDefaultOperationCallback = new Player.OperationCallback()
	{
		@Override
		public void onSuccess()
		{
		}

		@Override
		public void onError(com.spotify.sdk.android.player.Error error)
		{
			Log.d("SpotifyPlayerModel", "mDefaultOperationCallback ERROR: " + error);
		}
	};

	/**
	 * Counts seekToPosition calls still awaiting their callback. Success and error both decrement
	 * it, so it returns to zero either way; while it is above one, delivered audio is zeroed.
	 */
	private final AtomicInteger mCountSeeksNotFinished = new AtomicInteger();
	/**
	 * Clears the off-main-thread hold as soon as any seek completes, even if other seeks are still
	 * pending.
	 */
	private void ResetSeekFlags()
	{
		mbSeekStartedOnOtherThread_WaitingForCompletion = false;
	}
	private final Player.OperationCallback mSeekOperationCallback = new Player.OperationCallback()
	{
		@Override
		public void onSuccess()
		{
			mCountSeeksNotFinished.decrementAndGet();
			ResetSeekFlags();
		}

		@Override
		public void onError(com.spotify.sdk.android.player.Error error)
		{
			mCountSeeksNotFinished.decrementAndGet();
			ResetSeekFlags();
		}
	};

    /**
     * Zero-filled buffer sent to native code in place of real audio. It grows to the largest
     * sample count seen and never shrinks; a 4096-sample chunk would replace the initial
     * 2048-length array.
     */
    private short mSilenceBuffer[] = new short[2048];

	private boolean m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged = false;
	private boolean mbSeekStartedOnOtherThread_WaitingForCompletion = false;

	private class MyAudioController implements AudioController
	{
		/**
		 * Returning samples reports the chunk as consumed without passing it on, returning 0
		 * reports nothing consumed, and in normal delivery the native return value is passed back
		 * to the SDK.
		 */
		@Override
		public int onAudioDataDelivered(short[] audiodata, int samples, int channels, int sampleRate)
		{
			// After StopDecoder, every chunk is dropped but reported as consumed.
			if (nextOperation == MySPTOperation.QuitDecoding)
			{
				return samples;
			}
			// The first StartDecoding command will be directly after SelectTrack
			if (nextOperation == MySPTOperation.StopAndRestartSpotifyPlayback)
			{
				// The resulting onAudioPaused, seen in StartDecoding state, allows decoding and
				// broadcasts the track change.
				nextOperation = MySPTOperation.StartDecoding;
				mSpotifyPlayer.pause(mDefaultOperationCallback);
				return samples;
			}

			// Reached only after a StartDecoding transition with m_bDoDecoding set, which is the
			// point where real audio first reaches native code.
			if ((nextOperation == MySPTOperation.StartDecoding) && m_bDoDecoding)
			{
				nextOperation = MySPTOperation.NormalDecoding;
			}

			if (nextOperation != MySPTOperation.NormalDecoding)
			{
				return 0;
			}

			// Until the flush after a seek has arrived, deliver silence and report nothing consumed
			if(!m_bFlushEventReceived || m_bSkipDeliverAudioDuringSeek)
			{
				// The native buffer is flushed on every held-back chunk, and silence of the same
				// length is delivered in its place.
				FlushBufferNative();
				if (mSilenceBuffer.length < samples)
				{
					mSilenceBuffer = new short[samples];
				}

				DataDeliveredNative(mSilenceBuffer, samples, channels, sampleRate);
				return 0;
			}
			else
			{
				if (samples == 0)
				{
					Log.e(logtag, "SpotifyPlayerModel onAudioDataDelivered() numSamples == 0! why?");
					return samples;
				}

				// wait for seek operations to complete
				if(mbSeekStartedOnOtherThread_WaitingForCompletion)
				{
					return samples;
				}

				// silence audio that come between kSpPlaybackNotifyTrackDelivered/kSpPlaybackNotifyTrackChanged,
				// and while more than one seek is pending
				if(m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged || mCountSeeksNotFinished.get() > 1)
				{
					// Zeroing in place keeps the chunk length and timing while muting its content.
					Arrays.fill(audiodata, (short)0);
				}
				return DataDeliveredNative(audiodata, samples, channels, sampleRate);
			}
		}

		@Override
		public void onAudioFlush()
		{
			// This flush reopens delivery after the seek issued on TrackChanged or from native
			// code.
			m_bSkipDeliverAudioDuringSeek = false;
			m_bFlushEventReceived = true;
			FlushBufferNative();
		}

		@Override
		public void onAudioPaused()
		{
			m_bSkipDeliverAudioDuringSeek = false;
			mbIsDecoderRunning = false;

			// StartDecoding here means this pause answers the first chunk after SelectTrack.
			if (nextOperation == MySPTOperation.StartDecoding)
			{
				m_bDoDecoding = true;

				Intent intent = new Intent(TrackChanged_Intent_String);
				intent.putExtra(URI_Intent_String, mCurrentTrack);
				LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
			}

			if(!m_bCloseEventReceived)
			{
				// The flag is set under the lock, so a waiter that has not yet reached await sees
				// it and skips waiting.
				closeLock.lock();
				closeCondition.signal();
				m_bCloseEventReceived = true;
				closeLock.unlock();
			}
		}

		@Override
		public void onAudioResumed()
		{
			mbIsDecoderRunning = true;
			m_bSkipDeliverAudioDuringSeek = false;
		}

		@Override
		public void start()
		{
			Log.d("SpotifyPlayerModel", "MyAudioController start()");
		}

		@Override
		public void stop()
		{
			Log.d("SpotifyPlayerModel", "MyAudioController stop()");
		}
	}

	/**
	 * Called once from the constructor, before any other native method of this class.
	 */
	private native void SetGlobalRefNative();

	private native int DataDeliveredNative(short[] audiodata, int samples, int channels, int sampleRate);

	private native void SignalSpotifyLoopEventNative();

	private native void SignalEventsNative();

	private boolean m_bIsLogedIn = false;

	private boolean m_bFatalErrorOccured = false;
	private boolean m_bReceivedPlaybackError = false;
	private native void FlushBufferNative();
	private boolean m_bTrackUnavailableDisplayedRightNow = false;

	static private final boolean mbUseCache = true;

	public SpotifyPlayerModel(final Context context, final PlayerModel playerModel)
	{
		m_context = context;
		m_playerModel = playerModel;

		m_networkUpdateReceiver = new SpotifyNetworkUpdateReceiver();

		SetGlobalRefNative();
	}

	// Long tracks are reported slightly shorter than they are
	private int GetDuration_JNI_Callback()
	{
		// A 200000 ms track reports 199500 ms; a track of exactly 30000 ms reports 30000 ms,
		// because the test is strictly greater.
		if(m_durationMS > 30000)
			return (int)(m_durationMS - m_subtractSongDurationMS);
		else
			return (int)(m_durationMS);
	}

	private void FatalErrorStop()
	{
		// Marking the error makes the next CreatePlayerIfNeeded destroy and recreate the player.
		// PlayerModel is closed before the decoder wait, and the UI is told last.
		m_bFatalErrorOccured = true;
		SpotifyAuthentication.ForceReAuthentication();
		SignalEventsNative();

		if(m_playerModel.IsPlaying())
		{
			m_playerModel.StopPlayback();
		}
		m_playerModel.CloseFile();

		if (mbIsDecoderRunning)
		{
			StopDecoderAndWaitForCloseEvent();
		}

		SignalEventsNative();

		SendBroadcast("Stop_Playback_Intent_String");
		BroadcastUpdateGUI();
	}

	private void NonFatalErrorStop()
	{
		SignalEventsNative();
		SendBroadcast("Stop_Playback_Intent_String");
		BroadcastUpdateGUI();
	}

	private void SendBroadcast(final String action)
	{
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
	}

	private void BroadcastUpdateGUI()
	{
		SendBroadcast("Update_Controls");
		SendBroadcast("Update_CueSlider");
	}

	private Toast aToast;

	/**
	 * Cancels the previous toast so only one is shown at a time.
	 */
	private void DisplayToast(String str, int duration)
	{
		// only show 1 toast at the time
		if(aToast != null)
		{
			aToast.cancel();
		}

		aToast = Toast.makeText(m_context, str, duration);
		aToast.show();
	}

	/**
	 * Does not touch nextOperation, m_bFlushEventReceived or the seek counters; callers set those
	 * themselves.
	 */
	private void ResetFlags()
	{
		m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged = false;

		m_bDoDecoding = false;
		m_bLostPermission = false;
		mbIsDecoderRunning = false;
		m_bCloseEventReceived = true;
		m_bFatalErrorOccured = false;
		m_bTrackUnavailableDisplayedRightNow = false;
		m_bReceivedPlaybackError = false;
	}

	/**
	 * Limits TrackChanged handling to once per selection or TrackDelivered event; because repeat
	 * is on, TrackDelivered re-arms it for each replay.
	 */
	private boolean mbFirstTimeOrTrackEnded = true;

	@Override
	public void onPlaybackEvent(PlayerEvent event)
	{
		try
		{
			switch (event)
			{
				case kSpPlaybackNotifyTrackDelivered:
				{
					mbFirstTimeOrTrackEnded = true;
					// Mutes audio until the TrackChanged handling has issued its seek.
					m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged = true;
					break;
				}
				case kSpPlaybackNotifyTrackChanged:
				{
					if(mbFirstTimeOrTrackEnded)
					{
						if (mSpotifyPlayer != null)
						{
							mbFirstTimeOrTrackEnded = false;

							m_durationMS = mSpotifyPlayer.getMetadata().currentTrack.durationMs;

							if (m_playerModel.GetLoopOn())
							{
								// The start position is multiplied by the duration, so a value of
								// 0.25 on a 200000 ms track seeks to 50000 ms.
								SeekToPosition((int) (m_durationMS * m_playerModel.GetStartPosition()), false);
							} else
							{
								SeekToPosition(0, false);
							}

							m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged = false;
							// Audio stays silent until the flush caused by this seek arrives.
							m_bFlushEventReceived = false;
						}
					}
					break;
				}
				case kSpPlaybackNotifyPause:
				{
					// After a general playback error, any pause is answered by resuming, unless
					// the device is offline.
					if(m_bReceivedPlaybackError)
					{
						if(mSpotifyConnectivity != Connectivity.OFFLINE)
						{
							if(mSpotifyPlayer != null)
							{
								mSpotifyPlayer.resume(mDefaultOperationCallback);
							}
						}
					}
					break;
				}
				case kSpPlaybackNotifyLostPermission:
				{
					Log.e(logtag, "LOST_PERMISSION");
					m_bLostPermission = true;
					FatalErrorStop();
					DisplayToast("Spotify playback has been paused because your account is being used somewhere else.", Toast.LENGTH_LONG);
					break;
				}
				default:	break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean IsMainThread()
	{
		return (Thread.currentThread() == Looper.getMainLooper().getThread());
	}

	private Connectivity getNetworkConnectivity(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected())
		{
			// Maps the Android network type to the SDK's enum; no active or connected network
			// yields OFFLINE.
			return Connectivity.fromNetworkType(activeNetwork.getType());
		}
		return Connectivity.OFFLINE;
	}

	private native boolean InsideSpotifyLooppNative();
	private native boolean InsideReadLoopNative();

	private void StartDecoder()
	{
		// A no-op while already running; otherwise the native loop is signalled before resume.
		if(mbIsDecoderRunning)
			return;

		nextOperation = MySPTOperation.StartDecoding;

		SignalSpotifyLoopEventNative();
		m_bDoDecoding = true;
		mSpotifyPlayer.resume(mDefaultOperationCallback);
	}

	/**
	 * Entry points named _JNI_Callback have no Java callers in this class and are reached from
	 * native code.
	 */
	private void StartDecoder_JNI_Callback()
	{
		StartDecoder();
	}

	private void StopDecoder()
	{
		m_bDoDecoding = false;
		// QuitDecoding makes delivery drop chunks at once; pause is requested only while running,
		// so onAudioPaused, and with it the close signal, follows only in that case.
		nextOperation = MySPTOperation.QuitDecoding;

		if (mbIsDecoderRunning)
			mSpotifyPlayer.pause(mDefaultOperationCallback);

		SignalSpotifyLoopEventNative();
	}

	private void StopDecoderAndWaitForCloseEvent()
	{
		// Blocks for up to three seconds; if the decoder is not running, no pause callback comes
		// and the wait times out, which is why callers check mbIsDecoderRunning first.
		if(!IsMainThread())
		{
			Log.e(logtag, "StopDecoderAndWaitForCloseEvent() NOT ON MAIN THREAD, IT MUST BE");
		}

		m_bCloseEventReceived = false;
		StopDecoder();

		boolean bSignalled = true;
		closeLock.lock();
		// Checking under the lock keeps a signal sent between StopDecoder and this point from
		// being missed. An interrupt leaves bSignalled true, so it is not logged as a timeout.
		if (!m_bCloseEventReceived)
		{
			try
			{
				bSignalled = closeCondition.await(3, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		closeLock.unlock();
		if (!bSignalled)
		{
			Log.e(logtag, "StopDecoderAndWaitForCloseEvent timed out!!");
		}
	}

	private void StopDecoder_JNI_Callback()
	{
		if (mbIsDecoderRunning)
		{
			StopDecoderAndWaitForCloseEvent();
		}
	}

	private void RestartDecoderIfNotRunning_JNI_Callback()
	{
		// ResetFlags clears both error flags, so one error allows a single restart.
		if((m_bLostPermission || m_bReceivedPlaybackError) && !mbIsDecoderRunning)
		{
			Log.e(logtag, "RestartDecoderIfNotRunning_JNI_CallBack()");
			ResetFlags();
			StartDecoder();
		}
	}

	// A seek started off the main thread holds back audio delivery until the seek has completed
	private void SeekToPosition(int positionMS, boolean bFromUI)
	{
		mbSeekStartedOnOtherThread_WaitingForCompletion = !IsMainThread();

		// The native loop is signalled only while the decoder is running.
		if(mbIsDecoderRunning)
		{
			SignalSpotifyLoopEventNative();
		}

		mCountSeeksNotFinished.incrementAndGet();
		mSpotifyPlayer.seekToPosition(mSeekOperationCallback, positionMS);
	}

	private void SeekToPosition_JNI_Callback(int positionMS)
	{
		// A seek while PlayerModel is stopped delivers silence until the SDK flushes.
		m_bSkipDeliverAudioDuringSeek = !m_playerModel.IsPlaying();
		SeekToPosition(positionMS, true);
		BroadcastUpdateGUI();
	}

	public boolean IsLogedIn()
	{
		return m_bIsLogedIn;
	}

	public void Logout()
	{
		// Does nothing unless logged in and a player exists.
		if(m_bIsLogedIn && (mSpotifyPlayer != null))
		{
			SpotifyAuthentication.clearCookies(m_context);
			mSpotifyPlayer.logout();
		}
	}

	public static boolean IsSpotifyPodcast(final String uri)
	{
		try
		{
			// A null uri throws, and the exception turns into false.
			return uri.startsWith("spotify:episode:");
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static boolean IsSpotifyTrack(final String uri)
	{
		try
		{
			// Accepts both track and episode URIs.
			return uri.startsWith("spotify:track:") || uri.startsWith("spotify:episode:");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private boolean AwaitDestroyPlayerNoThrow()
	{
		// Stops the decoder and closes the file before asking the SDK to release this reference.
		// Returns false on a 10-second timeout or an interrupt.
		if(mbIsDecoderRunning)
		{
			StopDecoderAndWaitForCloseEvent();
		}

		if(m_playerModel.IsOpen())
		{
			m_playerModel.CloseFile();
		}

		boolean bDestroyedOK = false;
		boolean bWasInterrupted = false;
		try
		{
			bDestroyedOK = Spotify.awaitDestroyPlayer(this, 10000, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			bWasInterrupted = true;
			e.printStackTrace();
			Log.e(logtag, "Spotify.awaitDestroyPlayer() InterruptedException");
		}

		if(!bDestroyedOK)
		{
			Log.e(logtag, "Spotify.awaitDestroyPlayer() returned false Spotify.getReferenceCount() " + Spotify.getReferenceCount());
		}

		if(bWasInterrupted)
		{
			Log.e(logtag, "Spotify.awaitDestroyPlayer() bWasInterrupted Spotify.getReferenceCount() " + Spotify.getReferenceCount());
		}
		return bDestroyedOK;
	}

	public void CreatePlayerIfNeeded()
	{
		if(IsPlayerCreated())
		{
			// Recreation is triggered by an earlier fatal error, a lost login, or a positive
			// token-refresh hour count; it is deferred while PlayerModel is playing.
			if(m_bFatalErrorOccured || !mSpotifyPlayer.isLoggedIn() || 0 < SpotifyAuthentication.hoursSinceLastTokenRefresh)
			{
				Log.e(logtag, "CreatePlayerIfNeeded() we have decided we should destroy and recretae player");
                if(m_playerModel.IsPlaying())
                {
					// then we will have to TRY NEXT TIME!!!
					Log.e(logtag, "CreatePlayerIfNeeded() try next time to destroy and create again");
                	return;
                }
                
                boolean bDestroyedOK = AwaitDestroyPlayerNoThrow();
				if(!bDestroyedOK)
				{
					Log.e(logtag, "CreatePlayerIfNeeded() AwaitDestroyPlayerNoThrow() returned bDestroyedOK " + bDestroyedOK);
				}
				if(m_bNetworkReceiverRegistered)
				{
					m_context.unregisterReceiver(m_networkUpdateReceiver);
					m_bNetworkReceiverRegistered = false;
				}
				SpotifyAuthentication.hoursSinceLastTokenRefresh = 0;
			}
		}

		// Also reached when the existing player is healthy, or when destruction failed and a
		// reference remains.
		if (Spotify.getReferenceCount() > 0)
		{
			return;
		}

		Config playerConfig = new Config(m_context, SpotifyAuthentication.token, SpotifyAuthentication.GetClientID());
		playerConfig.useCache(mbUseCache);

		SpotifyPlayer.Builder builder = new SpotifyPlayer.Builder(playerConfig);
		builder.setAudioController(new MyAudioController());

		// onInitialized uses the field assigned from this call's return value, not the player
		// parameter passed to it.
		mSpotifyPlayer = Spotify.getPlayer(builder, this, new SpotifyPlayer.InitializationObserver()
		{
			@Override
			public void onInitialized(SpotifyPlayer player)
			{
				// The network receiver is registered only here, on successful initialization, and
				// unregistered when that player is destroyed.
				mSpotifyPlayer.setPlaybackBitrate(mDefaultOperationCallback, mPlaybackBitrate);
				mSpotifyPlayer.addConnectionStateCallback(SpotifyPlayerModel.this);
				mSpotifyPlayer.addNotificationCallback(SpotifyPlayerModel.this);

				IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				m_context.registerReceiver(m_networkUpdateReceiver, networkStateFilter);
				m_bNetworkReceiverRegistered = true;
			}

			@Override
			public void onError(Throwable throwable)
			{
				Log.e(logtag,"Could not initialize player: " + throwable.getMessage());

				Intent intent = new Intent(Player_Initialized_Failed_Intent_String);
				String errorMessage = throwable.getMessage();
				if(errorMessage == null)
				{
					errorMessage = "?";
				}
				intent.putExtra(Player_Initialized_Error_Message_Intent_String, errorMessage);

				LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
			}
		});
	}

	public void DestroyPlayerAndCloseFile()
    {
		// Re-authentication is forced and the player reference and login flag are cleared even
		// when no player existed.
		if(Spotify.getReferenceCount() > 0)
    	{
			boolean bDestroyedOK = AwaitDestroyPlayerNoThrow();
			if(!bDestroyedOK)
			{
				Log.e(logtag, "DestroyPlayerAndCloseFile() AwaitDestroyPlayerNoThrow() returned bDestroyedOK " + bDestroyedOK);
			}
			if(m_bNetworkReceiverRegistered)
			{
				m_context.unregisterReceiver(m_networkUpdateReceiver);
				m_bNetworkReceiverRegistered = false;
			}
    	}
		SpotifyAuthentication.ForceReAuthentication();
		mSpotifyPlayer = null;

		m_bIsLogedIn = false;
    }

	public boolean IsPlayerCreated()
    {
		return Spotify.getReferenceCount()!=0;
    }

	public void SelectTrack(String uriStr)
	{
		if(mSpotifyPlayer == null)
		{
			Log.e(logtag, "SelectTrack() mSpotifyPlayer == null");
			return;
		}

		// The decoder is stopped and the file closed before the new URI is played, so no old audio
		// reaches native code.
		if(mbIsDecoderRunning)
		{
			StopDecoderAndWaitForCloseEvent();
		}

		if(m_playerModel.IsPlaying())
		{
			// this is not allowed in the current structure
			Log.e(logtag, "SelectTrack() m_playerModel must not be playing!");
		}

		if(m_playerModel.IsOpen())
		{
			m_playerModel.CloseFile();
		}

		BroadcastUpdateGUI();

		ResetFlags();

		// Rewinding the state machine makes the first chunk of the new track pause the player.
		nextOperation = MySPTOperation.StopAndRestartSpotifyPlayback;
		mCurrentTrack = uriStr;
		mSpotifyPlayer.playUri(mDefaultOperationCallback, mCurrentTrack, 0, 0);
		// Repeat is on, so the end of a track produces new TrackDelivered and TrackChanged events
		// rather than a stop.
		mSpotifyPlayer.setRepeat(mDefaultOperationCallback, true);
		mbFirstTimeOrTrackEnded = true;
	}

    public void SetPlaybackBitrate(PlaybackBitrate bitrate)
    {
        // Stored so onInitialized can apply it to a player created later.
        mPlaybackBitrate = bitrate;
		if (mSpotifyPlayer != null)
			mSpotifyPlayer.setPlaybackBitrate(mDefaultOperationCallback, mPlaybackBitrate);
    }

    public PlaybackBitrate GetPlaybackBitrate() {
        return mPlaybackBitrate;
    }

    @Override
	public void onLoggedIn()
	{
		m_bIsLogedIn = true;
	}

	@Override
	public void onLoggedOut()
	{
		Log.e(logtag, "mSpotifyPlayer onLoggedOut()");

		FatalErrorStop();
		m_bIsLogedIn = false;
		DisplayToast("Player has been logged out from Spotify.", Toast.LENGTH_LONG);
	}

    @Override
	public void onLoginFailed(int errorCode)
	{
		Log.e(logtag, "mSpotifyPlayer onLoginFailed() error: " + errorCode);
	}

	@Override
	public void onTemporaryError()
	{
		Log.e(logtag, "mSpotifyPlayer onTemporaryError()");
	}

	@Override
	public void onConnectionMessage(String message)
	{
		Log.e(logtag, "mSpotifyPlayer onConnectionMessage(): " + message);
	}

	@Override
	public void onPlaybackError(final com.spotify.sdk.android.player.Error mPlaybackError) 
	{
		try
		{
			Log.e(logtag, "Playback error received: " + mPlaybackError.name());
			// Throws if no player exists; every exception in this handler is caught and printed.
			final PlaybackState mPlaybackState = mSpotifyPlayer.getPlaybackState();

			Log.e(logtag, "onPlaybackError: mPlaybackState.isPlaying " + mPlaybackState.isPlaying);
			Log.e(logtag, "onPlaybackError: mPlaybackState.positionMs " + mPlaybackState.positionMs);
			
			switch (mPlaybackError)
			{
				case kSpErrorFailed:
				{
					Log.e(logtag, "kSpErrorFailed: mPlaybackState.positionMs " + mPlaybackState.positionMs);
					break;
				}
				case UNKNOWN:
				{
					DisplayToast("An unknown error occured.", Toast.LENGTH_SHORT);
					break;
				}
				case kSpErrorGeneralPlaybackError:
				{
					// Marks the decoder for restart. The token check is skipped right after a
					// track-unavailable error, and that flag is cleared here so the next general
					// error does check.
					m_bReceivedPlaybackError = true;

					if(!m_bTrackUnavailableDisplayedRightNow)
					{
						if(!SpotifyAuthentication.IsTokenValid())
						{
							DisplayToast("Spotify session has expired.", Toast.LENGTH_SHORT);
							FatalErrorStop();
						}
					}
					m_bTrackUnavailableDisplayedRightNow = false;
					break;
				}
				case kSpErrorPrefetchItemUnavailable:
				{
					// The file is closed and the toast shown once until a general playback error
					// clears the flag.
					if(m_playerModel.IsOpen())
					{
						m_playerModel.CloseFile();
					}
					BroadcastUpdateGUI();
					
					if(!m_bTrackUnavailableDisplayedRightNow)
					{
						DisplayToast("Track not available.", Toast.LENGTH_SHORT);
					}
					m_bTrackUnavailableDisplayedRightNow = true;
					break;
				}
				default:
				{
					Log.e("SpotifyPlayerModel", "Unhandled default error: " + mPlaybackError.name());
					break;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }
}
