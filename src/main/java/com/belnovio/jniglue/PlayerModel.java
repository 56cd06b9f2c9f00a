/*
 * Wraps a native audio player from the "asdjni" library and gives Java access to playback, loop
 * points, time stretch, pitch, mix and EQ. Loop start, loop end and current position are kept
 * natively as fractions of the total playing time. The loop-editing actions convert them to
 * seconds with GetTotalPlayingTime, enforce MIN_LOOP_LEN_SEC, write the new fractions back, then
 * notify listeners through app-local intents. EQ settings are mirrored in Java fields so that
 * ReCreatePlayer can replay them, together with loop state, speed, pitch, mix and positions, onto
 * a newly created native player.
 */
package com.belnovio.jniglue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belnovio.asd.ChangeAtNewLoopData;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static fields such as loopsToPlay, bWaitBetweenLoops and bReached_EOF_BroadcastHaveBeenSent are
 * shared by every instance, while the path, EQ copies and EOF timer belong to each instance.
 */
public class PlayerModel 
{
	/**
	 * Offline decoding entry points, reached only through the public InitOffline, DecodeOffline
	 * and DeinitOffline wrappers, which pass their buffers straight through.
	 */
	private native boolean 	InitOfflineNative(byte[] encodedOrMediaCodecDataBuf);
	private native boolean 	DecodeOfflineNative(float[] decodedChunkLRBuf);
	private native void 	DeinitOfflineNative();
	
	private native void 	SetStartPositionNative(float startPosition);
	private native void 	SetEndPositionNative(float endPosition);
	private native float 	GetEndPositionNative();
	private native void 	SetCurrentPositionNative(float currentPosition);
	private native float 	GetStartPositionNative();
	private native float 	GetCurrentPositionNative();
	private native void 	SetLoopOnNative(boolean loopOn);
	private native boolean 	GetLoopOnNative();
	private native void 	SetWaitBetweenLoopsNative(boolean waitBetweenLoops);
	private native boolean	GetWaitBetweenLoopsNative();
	private native long 	GetLoopsLeftToPlayNative();
	private native void 	ClearStoppedForWaitBetweenLoopsNative();
	private native boolean 	GetStoppedForWaitBetweenLoopsNative();
	private native void 	SetChangeAtNewLoopDataNative(ChangeAtNewLoopData changeAtNewLoopData);
	
	private native long 	PGetSystemTimeNative();
	private native void 	SetJavaAppNameEndingWithSlashNative(byte[] buf);
	private native void 	DontResetChangeSpeedPitchAtStartInitializeNative();
	private native void 	SetTimeStretchNative(float stretch);
	private native void 	SetPitchNative(float pitch);
	private native float 	GetTimeStretchNative();
	private native float 	GetPitchNative();

	private native int 		GetSliderPositionFromTimeStretchNative(boolean RadioBtnLogariphmicSelected);
	private native int 		GetSliderPositionFromPitchNative(boolean RadioBtnLogariphmicSelected);
	private native void 	SetTimeStretchFromSliderPositionNative(boolean RadioBtnLogariphmicSelected, int Time_Stretch_Sli, int RMBal);
	private native void 	SetPitchFromSliderPositionNative(boolean RadioBtnLogariphmicSelected, int Pitch_Sli, int RMBal, boolean bLargeStep);
	
	private native boolean 	IsPlayingNative();
	private native void 	StopPlaybackNative();
	private native float 	GetTotalPlayingTimeNative();

	private native void 	SetMixNative(float mix);
	private native void 	SetMixFromSliderPositionNative(int sliderVal, int RMBal);
	private native int 		GetSliderPositionFromMixNative();
	private native float 	GetMixNative();

	private native boolean 	GetBypassNative();
	
	private native void 	SetRMEQGainNative(int eqNumber, float gain);
	private native void 	EnableRMEQNative(boolean on);
	private native void 	SetRMMasterVolumeNative(float mv);
	
	private static native int 	GetNumPhysicalProcessorCoresNative();

	private native int 		GetProcessingQualityNative();
	private native boolean 	IsStereoProcessingNative();
	
	private native int 		GetAverageProcessingTimeNative();

	private native boolean 	IsMonoFileNative();
	
	/**
	 * Called by both the constructor and ReCreatePlayer, each passing the stored audio manager
	 * rate and buffer size and true for the last argument.
	 */
	private native boolean 	CreatePlayerNative(int manager_default_sample_rate, 
							                  int manager_default_frames_per_buffer, 
							                  int nProcessingQuality,
							                  boolean bIsDoublePrecision,
							                  boolean bDecodeOffLine,
							                  boolean setThreadPriorityTo10);
	
	private native boolean 	OpenFileNative(byte[] pathByteBuffer);
	private native void 	CloseFileNative();
	private native boolean 	IsOpenNative();
	private native boolean 	PlayStopNative(boolean fromStart, int loopsToPlay);
	
	/**
	 * Passed to PlayStopNative as the loop count whenever PlayStop is asked to loop; a non-looping
	 * start passes -1 instead.
	 */
	public static int loopsToPlay = Integer.MAX_VALUE;
	
	private boolean m_bEQEnabled = false;
	private float m_EQMasterVolume = 1.0f;
	/**
	 * Replaced in initEQStuff by an array of kNumEQ entries, each 1.0; an index outside
	 * 0..kNumEQ-1 makes SetEQGain and GetEQGain throw ArrayIndexOutOfBoundsException before any
	 * native call.
	 */
	private float m_eqValues[] = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
	
	/**
	 * Sizes the EQ array in initEQStuff and bounds the gain replay loop in ReCreatePlayer, so both
	 * depend on it staying equal to the array length.
	 */
	public static int kNumEQ = 7;
	
    /**
     * UTF-8 bytes of the path last given to OpenFile; ReCreatePlayer reopens from these bytes and
     * GetPathAsString decodes them.
     */
    private byte[] m_pathByteBuffer;
	
    private Context m_context; //LocalBroadcastManager needs it for broadcasting messages

	private static boolean mbRunningOn_ARMEABI_OrWithoutNEONSupport_AndMustDie;
	
	private static final String logtag = "ASD_app";
	
	public static int        GetNumPhysicalProcessorCores()
	{
		return GetNumPhysicalProcessorCoresNative();
	}	
	

	 /**
	  * Runs once when the class is first initialized, so the native library is loaded before any
	  * native method can be invoked; if loading fails, System.loadLibrary throws
	  * UnsatisfiedLinkError.
	  */
	 static 
	 {
		  System.loadLibrary("asdjni");
	 }
	 
    /**
     * Intent actions sent through LocalBroadcastManager; apart from the EOF intent, these
     * broadcasts carry only the action and no extras.
     */
    public static final String Current_Position_Changed_Intent_String = "Update_CueSlider";
    public static final String Start_Position_Changed_Intent_String = "Update_StartSlider";
    public static final String End_Position_Changed_Intent_String = "Update_EndSlider";
    public static final String Something_Else_Changed_Intent_String = "Update_Controls";
    public static final String Loop_Points_Changed_Intent_String = "Update_LoopButtons";
    public static final String Stop_Playback_Intent_String = "Stop_Playback_Intent_String";
    public static final String Play_Stop_Playback_Intent_String = "Play_Stop_Playback_Intent_String";
    public static final String ASD_Reached_EOF_Intent_String = "ReachedEOF";
    
    /**
     * Values for the nProcessingQuality argument of the constructor and ReCreatePlayer;
     * kNumberAudioProcessingQuality is the count of levels, not a level.
     */
    public static final int kLowAudioProcessingQuality = 0;
    public static final int kMediumAudioProcessingQuality = 1;
    public static final int kHighAudioProcessingQuality = 2;
    public static final int kVeryHighAudioProcessingQuality = 3;
    public static final int kNumberAudioProcessingQuality = 4;
    
    /**
     * Tolerance, as a fraction of the total time, for snapping a slid loop onto the file's start
     * or end.
     */
    public static final float kSlideLoopRoundOfErrorSec = 1.0f / 100000; //Let it be e.g. 0.000010
    
    public static final float kMaxSliderValue = 1.0f;
    public static final float kMinSliderValue = 0.0f;
    /**
     * Every loop-editing action keeps the loop end at least this far after the start, measured in
     * seconds.
     */
    public static final int MIN_LOOP_LEN_MS = 1000; //1.0f secs
    public static final float MIN_LOOP_LEN_SEC = ((float)MIN_LOOP_LEN_MS) / 1000.0f; //1.0f secs
    /**
     * Lets HalfLoopAction accept a half as short as 0.999 s, so a 2 s loop that float rounding
     * makes slightly short can still be halved.
     */
    public static final float HALF_LOOP_ROUND_OF_ERR_SEC = 1.0f / 1000.0f; //e.g. 0.001
    
	final int        m_sdkVersionInt = Build.VERSION.SDK_INT;
    /**
     * Fallbacks used below API 17 or when the audio manager properties cannot be read or parsed.
     */
    private int      m_audioManagerDefaultSampleRate = 44100;
    private int      m_audioManagerDefaultFramesPerBuffer = 512;

    public static boolean  runningOnUnsupportedProcessor()
    {
    	return mbRunningOn_ARMEABI_OrWithoutNEONSupport_AndMustDie;
    }
    
    private boolean m_bIsSpotifyTrack = false;
    
	/**
	 * Sends the package path to native code, reads the device's preferred output rate and buffer
	 * size, creates the native player, then resets the Java EQ copies and the loop-change data.
	 */
	public PlayerModel(Context context, int nProcessingQuality, boolean bIsDoublePrecision, boolean bDecodeOffLine)
	{
		m_context = context;

		SetJavaAppNameEndingWithSlash();
		
		m_pathByteBuffer = new byte[2]; //Just to ensure it isn't null.
		
		// getProperty with these keys needs API 17. A null or non-numeric result makes parseInt
		// throw NumberFormatException, which is caught here. If the rate parses but the buffer
		// size does not, the new rate is kept with the default buffer size.
		if (m_sdkVersionInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) //Various audio processing optimizations available since JellyBean MR1
		{
			try
			{
				//Get the default values for optimal audio processing
				AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
			    String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			    m_audioManagerDefaultSampleRate = Integer.parseInt(sampleRateStr);
			    String framesPerBufStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			    m_audioManagerDefaultFramesPerBuffer = Integer.parseInt(framesPerBufStr);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	    // A failed creation is only logged, and construction continues.
	    if (CreatePlayerNative(m_audioManagerDefaultSampleRate, m_audioManagerDefaultFramesPerBuffer, nProcessingQuality, 
	    		bIsDoublePrecision, bDecodeOffLine, true) == false)
	    	Log.d(logtag, "PlayerModel cstr - CreatePlayerNative() failed! App will crash!");

	    // Resets only the Java copies; no native EQ call is made here, so native EQ state is
	    // whatever CreatePlayerNative set up.
	    initEQStuff();
	    
	    // Handed to native code by PlayStop each time playback starts and by ReCreatePlayer.
	    changeAtNewLoopData = new ChangeAtNewLoopData();
	}
	
	private void initEQStuff()
	{
	        m_eqValues = new float[kNumEQ];
	        
	        for (int i = 0; i < kNumEQ; i++)
	        	m_eqValues[i] = 1.0f;
	        
	        m_EQMasterVolume = 1.0f;
	        m_bEQEnabled = false;
	        
	}
	
	/**
	 * The stored master volume is sent only while EQ is enabled, and 1.0 is sent otherwise, so
	 * switching EQ back on restores the last value set through SetEQMasterVolume.
	 */
	public void EnableEQ(boolean enable)
	{
		m_bEQEnabled = enable;
		
		EnableRMEQNative(m_bEQEnabled);
		SetRMMasterVolumeNative(m_bEQEnabled ? m_EQMasterVolume : 1.0f);
	}
	
	/**
	 * The Java copy is updated first so that ReCreatePlayer can replay this gain onto a new native
	 * player.
	 */
	public void SetEQGain(int gainIndex, float gainValue)
	{
	        m_eqValues[gainIndex] = gainValue;
	        SetRMEQGainNative(gainIndex, gainValue);
	}
	
	public float GetEQGain(int gainIndex)
	{
	        return m_eqValues[gainIndex];
	}
	
	public void SetEQMasterVolume(float mastervol)
	{       
	        m_EQMasterVolume = mastervol;
	        
	        //When EQ is not enabled, the master volume stays at 1.0
	        SetRMMasterVolumeNative(m_bEQEnabled ? m_EQMasterVolume : 1.0f);
	}
	
	public float GetEQMasterVolume()
	{
	         return m_EQMasterVolume;
	}
	
	public boolean IsEQEnabled()
	{
	        return m_bEQEnabled;
	}

 
	
	/**
	 * Returns the reaction delay as a fraction of the total time: 50 ms fixed, plus the native
	 * average processing time when not bypassed, plus myDelay ms. For example, with 20 ms
	 * processing, myDelay 100 and a 170 s file, (0.05+0.02+0.1)/170 = 0.001. When playback is
	 * stopped the delay is 0.
	 */
	private float GetButtonDelay(long myDelay)
	{
        if(IsPlaying() == false)
        	return 0.0f;      

        float delay = 0.05f; //Java delays & stuff
        
        if(!GetBypassNative())
        {
                delay += GetAverageProcessingTimeNative() / 1000.0f;
        }

        delay += myDelay / 1000.0f;

        return delay / GetTotalPlayingTime();
}

	/**
	 * Sets the loop start to the current position moved back by the button delay, clamped at 0. If
	 * looping is off, the end is first set to the file end and looping is switched on after the
	 * start is set. The start is kept at least MIN_LOOP_LEN_SEC before the end. For example, with
	 * a 200 s file, end 0.5 and wanted start 0.6: myEnd is 100-1 = 99 s, 120 s > 99 s, so the
	 * start becomes 99/200 = 0.495.
	 */
	public void SetStartButtonAction(long delay)
	{
	        float currentPos = GetCurrentPosition();
	        float myTotalPlayingTime = GetTotalPlayingTime();
	        float timeStart = currentPos - GetButtonDelay(delay);
	
	        if (timeStart < 0.0f)
	        	timeStart = 0.0f;
	        
	        boolean bWasNoLoop = false;
	        
	        if(GetLoopOn() == false)//if no loop at state
	        {               
	            bWasNoLoop = true;
	            
	            SetEndPosition(kMaxSliderValue);
	            SendBroadcast(End_Position_Changed_Intent_String);
	        }
	
	        float myStart = 0.0f;
	        float myEnd = GetEndPosition();

	        myEnd *= myTotalPlayingTime;
	        myEnd -= MIN_LOOP_LEN_SEC;
	
	        if(timeStart * myTotalPlayingTime > myEnd)//if loop end is behind start
	        {
	 
	        	myStart = myEnd / myTotalPlayingTime;
	        	
	        	// A loop end of less than MIN_LOOP_LEN_SEC into the file gives a negative start,
	        	// which is clamped to 0.
	        	if (myStart < 0.0f) //Well, anyway the loop would be less than MIN_LOOP_LEN_SEC.
	        		myStart = 0.0f;
	        }
	        else
	        {
	            myStart = timeStart;
	        }
	
	        SetStartPosition(myStart);
	        
	        if(bWasNoLoop)
	        {
	            SetLoopOn(true);
	            SendBroadcast(Something_Else_Changed_Intent_String);
	        }
	        
	        SendBroadcast(Loop_Points_Changed_Intent_String);
	        SendBroadcast(Start_Position_Changed_Intent_String);
	        SendBroadcast(Current_Position_Changed_Intent_String);

	}
	
	/**
	 * Sets the loop end at the delayed current position, pushed to at least MIN_LOOP_LEN_SEC after
	 * the start and capped at the file end. For example, with a 100 s file, start 0.25 and wanted
	 * end 0.255: 0.255 <= 0.25+0.01, so the end becomes (25+1)/100 = 0.26. Playback is then
	 * restarted from the loop start.
	 */
	public void SetEndButtonAction(long delay)
	{
        float currentPos = GetCurrentPosition();
        float myTotalPlayingTime = GetTotalPlayingTime();
        float timeEnd = currentPos - GetButtonDelay(delay);

        if (timeEnd <= GetStartPosition() + MIN_LOOP_LEN_SEC / myTotalPlayingTime)//if loop end is behind start
        {
        	timeEnd = GetStartPosition() * myTotalPlayingTime;

            timeEnd += MIN_LOOP_LEN_SEC;
            
            if(timeEnd > myTotalPlayingTime)
                timeEnd = myTotalPlayingTime;
            
            timeEnd /= myTotalPlayingTime;
        }

        // Playback is stopped around the position change and restarted through PlayStop; because
        // the player is stopped at that point, PlayStop first pushes the wait flag and loop-change
        // data again.
        boolean bIsPlaying = IsPlaying();
        
        if(bIsPlaying == true)
            StopPlayback();
        
        SetEndPosition(timeEnd);
        SetCurrentPosition(GetStartPosition());
        
        if(bIsPlaying)
            PlayStop(false, true);
        
        SendBroadcast(End_Position_Changed_Intent_String);
        SendBroadcast(Current_Position_Changed_Intent_String);
        SendBroadcast(Loop_Points_Changed_Intent_String);
	}
	
	/**
	 * Action-only intent, delivered only to receivers registered with this app's
	 * LocalBroadcastManager.
	 */
	private void SendBroadcast(String intentString)
	{
        Intent intent = new Intent(intentString);
        
        LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
	}
	
	/**
	 * Works purely in fractions: the end moves so the loop length doubles. For example, start 0.2
	 * and end 0.5 give end 0.8, while start 0.2 and end 0.7 would need 1.2 and do nothing. The
	 * current position is not moved, although its broadcast is still sent.
	 */
	public void DoubleLoopAction()
	{
		 float timeStart = GetStartPosition();
		 float timeEnd = GetEndPosition() ;
		 
		 float timeDiff = (timeEnd - timeStart) * 2.0f;
		 timeEnd = timeStart + timeDiff;
		 
		 if (timeEnd > kMaxSliderValue)//over end slide
		 {
		         return; //Do nothing
		 }     
		
		 SetEndPosition(timeEnd);
		 SendBroadcast(End_Position_Changed_Intent_String);

		 SendBroadcast(Current_Position_Changed_Intent_String);
		 SendBroadcast(Loop_Points_Changed_Intent_String);
	}

	/**
	 * Halves the loop by moving its end, unless the half would be shorter than MIN_LOOP_LEN_SEC
	 * minus the tolerance. For example, with a 100 s file and start 0.1: end 0.12 (2 s) becomes
	 * 0.11, while end 0.115 (half 0.75 s) is left unchanged.
	 */
	public void HalfLoopAction()
	{
		 float timeStart = GetStartPosition();
		 float timeEnd = GetEndPosition() ;
		 
		 float timeDiff = timeEnd - timeStart;
		 
		 float myTotalPlayingTime = GetTotalPlayingTime();
		 
		 float myDiffSeconds = timeDiff * myTotalPlayingTime;
		 float halfDiffSeconds = myDiffSeconds / 2.0f;
		 
		 if (halfDiffSeconds < MIN_LOOP_LEN_SEC - HALF_LOOP_ROUND_OF_ERR_SEC)
		 {
		         return; //Do nothing
		 }     

		 timeDiff /= 2.0f;
		 
		 timeEnd = timeStart + timeDiff;
		 
		 SetEndPosition(timeEnd);
		 
		 float myCurrentPos = GetCurrentPosition();
		 
		 // If the current position now lies past the new end, it is moved to the loop start, with
		 // playback stopped and restarted around the move when it was running.
		 if (timeEnd < myCurrentPos) //muuttuu ennen nykyistä kohtaa
		 {
		         boolean oldPlayingStatus = IsPlaying();
		         
		         if (oldPlayingStatus == true)
		                 StopPlayback();
		
		         SetCurrentPosition(GetStartPosition());
		         
		         if (oldPlayingStatus == true)
		         {
		                 PlayStop(false, true);
		         }
		 }
		
		 SendBroadcast(End_Position_Changed_Intent_String);
		 SendBroadcast(Current_Position_Changed_Intent_String);
		 SendBroadcast(Loop_Points_Changed_Intent_String);
	}
	
	/**Note the loop length might change by kSlideLoopRoundOfErrorSec.*/
	public void SlideLoopForwardAction()
	{
		 // Shifts the loop forward by its own length: the new start is the old end. For example,
		 // start 0.4 and end 0.7 become 0.7 and 1.0, while start 0.5 and end 0.8 would need 1.1
		 // and do nothing.
		 float timeStart = GetStartPosition();
		 float timeEnd = GetEndPosition() ;
		 
		 float timeDiff = timeEnd - timeStart;
		 float startStart = timeStart + timeDiff;                       //Same as GetEndPosition();
		 float endStart = timeEnd + timeDiff; //uusi alku + pituus	
		
		 //Snap small rounding errors past the end back to the end
		 if (endStart > kMaxSliderValue &&	endStart < (kMaxSliderValue + kSlideLoopRoundOfErrorSec) )
		 {
		         endStart = kMaxSliderValue;
		 }
		 
		 if (endStart > kMaxSliderValue)
		 {
		         return; //Do nothing
		 }     
		
		 SetEndPosition(endStart);		
		 SetStartPosition(startStart);  
		 // The current position jumps to the new loop start.
		 SetCurrentPosition(startStart);
		
		 SendBroadcast(Start_Position_Changed_Intent_String);
		 SendBroadcast(End_Position_Changed_Intent_String);
		 SendBroadcast(Current_Position_Changed_Intent_String);
		 SendBroadcast(Loop_Points_Changed_Intent_String);
	}
	
	/**Note the loop length might change by kSlideLoopRoundOfErrorSec.*/
	public void SlideLoopBackwardAction()
	{
		 // Shifts the loop backward by its own length: the new end is the old start. For example,
		 // start 0.3 and end 0.5 become 0.1 and 0.3, while start 0.1 and end 0.5 would need -0.3
		 // and do nothing.
		 float timeStart = GetStartPosition();
		 float timeEnd = GetEndPosition() ;
		 
		 float timeDiff = timeEnd - timeStart;
		
		 timeStart -= timeDiff;
		 
		 // A start just below 0 from rounding is snapped to 0 so the slide to the file's beginning
		 // is not refused.
		 if (timeStart < 0 && timeStart > -kSlideLoopRoundOfErrorSec)
		 {
		         timeStart = 0;
		 }
		 
		 timeEnd -= timeDiff;
		
		 if (timeStart < 0)
		 {
		         return; //Do nothing
		 }     
		
		 SetStartPosition(timeStart);
		 SetCurrentPosition(timeStart);
		 SetEndPosition(timeEnd);
		
		 SendBroadcast(Start_Position_Changed_Intent_String);
		 SendBroadcast(End_Position_Changed_Intent_String);		
		 SendBroadcast(Current_Position_Changed_Intent_String);
		 SendBroadcast(Loop_Points_Changed_Intent_String);
	}

	public void ClearStoppedForWaitBetweenLoops()
	{
		ClearStoppedForWaitBetweenLoopsNative();
	}
	
	public long GetLoopsLeftToPlay()
	{
		return GetLoopsLeftToPlayNative();
	}
	
	/**
	 * Passed to native code when PlayStop starts playback and in ReCreatePlayer, so replacing the
	 * object takes effect at the next start or recreation.
	 */
	public ChangeAtNewLoopData changeAtNewLoopData;
	/**
	 * Static flag shared by all instances; pushed to native code when PlayStop starts playback and
	 * in ReCreatePlayer.
	 */
	public static boolean bWaitBetweenLoops = false; //A "global" variable
	/**
	 * Set to true by the EOF timer task on the timer thread and reset to false by PlayStop each
	 * time playback starts.
	 */
	public static boolean bReached_EOF_BroadcastHaveBeenSent = false;
	/** One daemon thread serves every EOF broadcast. */
	private final Timer m_eofTimer = new Timer(true);

	
	/**Called from native code; broadcasts the EOF notification after the given delay*/
	private void SendBroadcast_StopNotification_JNI_Callback(float lengthSecs)
    {
		// Local task that sends the EOF intent, with a fixed double extra under "someDouble", from
		// the timer's background thread.
		class MyNoneGUITimerTask extends TimerTask 
		{
			@Override
		    public void run() 
		    {
		        Intent intent;
		        intent = new Intent(ASD_Reached_EOF_Intent_String);
		        
		        intent.putExtra("someDouble", 150.9);
		        
		        // The flag is set before the broadcast, so a receiver that reads it already sees
		        // true.
		        bReached_EOF_BroadcastHaveBeenSent = true;
		        
		        LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
			}
		};
		
		MyNoneGUITimerTask nonguiTaskObject = new MyNoneGUITimerTask();
		// Seconds are truncated to whole milliseconds, so 2.3456 s becomes 2345 ms; a negative
		// delay makes Timer.schedule throw IllegalArgumentException.
		int timerduration = (int) (lengthSecs * 1000); //Must be in ms
		
		// Each call schedules a new task and earlier ones are not cancelled, so two calls within
		// the delay produce two EOF broadcasts.
		m_eofTimer.schedule(nonguiTaskObject,timerduration);
    }
	
	/**
	 * The stop intent is sent only while the native player reports playing; otherwise nothing is
	 * sent.
	 */
	private void SendBroadcast_ErrorNotification_JNI_Callback()
	{
		if (IsPlaying())
		{
			Intent intent = new Intent(Stop_Playback_Intent_String);
			
			LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
		}
	}
	
	/**
	 * Raises the priority of the thread that calls this method to Thread.MAX_PRIORITY.
	 */
	private void ChangeFeederThreadPriority_JNI_Callback()
	{
		// Applies to whichever thread native code calls this on.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}
	
	public static void test_static_method_JNI_Callback()
	{
		//Does nothing...
	}
	
	private void SendBroadcast_UpdateControls_JNI_Callback()
    {
        SendBroadcast(Something_Else_Changed_Intent_String);
	}
	
	
	 
	/**
	 * Returns the end fraction after enforcing an end of at least start plus MIN_LOOP_LEN_SEC. For
	 * example, with a 60 s file and start 0.5, the minimum is 31 s, so a request of 0.51 (30.6 s)
	 * returns 31/60, about 0.5167. When bOnlyUpdateGUISlider is true, only the value is computed
	 * and the player is not changed.
	 */
	public float SetEndSliderAction(float endpoint_in_given_units, boolean bOnlyUpdateGUISlider)
	{
	        float timeEnd = endpoint_in_given_units;
	
	        float myTotalPlayingTime = GetTotalPlayingTime();
	        
	        float minEndSec = GetStartPosition() * myTotalPlayingTime + MIN_LOOP_LEN_SEC;
	        
	        float timeEndSec = (endpoint_in_given_units * myTotalPlayingTime);
	        
	        
	        if (timeEndSec < minEndSec)
	        {
	                timeEnd = minEndSec;
	                
	                timeEnd /= myTotalPlayingTime;
	        }
	        
	        if (bOnlyUpdateGUISlider == false)
	        {
	                SetEndPosition(timeEnd);
	                
	                float myCurrentPos = GetCurrentPosition();
	                
	                // A current position left past the new end is pulled back onto the end.
	                if(timeEnd < myCurrentPos)//if play time is outside of loop
	                {
		                SetCurrentPosition(timeEnd);
	                }
	
	                SendBroadcast(Loop_Points_Changed_Intent_String);
	
	                SendBroadcast(Current_Position_Changed_Intent_String);
	        }
	
	        return timeEnd;
	}
	
	

	/**
	 * Returns the start fraction. If the start comes within MIN_LOOP_LEN_SEC of the end, the end
	 * is pushed out, capped at the file end. For example, with a 100 s file and end 0.5, a request
	 * of 0.6 moves the end to 0.61 and keeps 0.6, while 0.995 caps the end at 100 s and reduces
	 * the start to 0.99. In GUI-only mode the end is not written, but the returned start is still
	 * computed as if it had moved.
	 */
	public float SetStartSliderAction(float startpoint_in_given_units, boolean bOnlyUpdateGUISlider)
	{
	        float timeStart = startpoint_in_given_units;
	        float myTotalPlayingTime = GetTotalPlayingTime();
	        float myTimeStartSec = startpoint_in_given_units * myTotalPlayingTime;
	        float myTimeEnd = (GetEndPosition() * myTotalPlayingTime) - MIN_LOOP_LEN_SEC;
	        boolean bEndMovedTooMuch = false;
	        
	        //if loopmarker drags too near loop end point
	        if(myTimeStartSec > myTimeEnd) //myTimeStartSec is larger than the endpoint
	        {
	                bEndMovedTooMuch = true;
	                
	                float newEndPosSec = myTimeStartSec + MIN_LOOP_LEN_SEC;	
	
	                if(newEndPosSec > myTotalPlayingTime)
	                {
	                        newEndPosSec = myTotalPlayingTime;
	                }
	                
	                if(bOnlyUpdateGUISlider == false)
	                {
	                        SetEndPosition(newEndPosSec/myTotalPlayingTime);
	                }
	                
	                //make sure max possible value cannot be overrun
	                myTimeEnd = newEndPosSec - MIN_LOOP_LEN_SEC;
	                
	                // This case happens only when the cap at the file end left less than
	                // MIN_LOOP_LEN_SEC after the requested start.
	                if(myTimeStartSec > myTimeEnd)
	                {
	                        timeStart = myTimeEnd;
	                        
	                        if (timeStart < 0.0f)
	                                timeStart = 0.0f;
	                        
	                        timeStart /= myTotalPlayingTime;
	                                
	                }
	                else
	                        timeStart = myTimeStartSec/myTotalPlayingTime;
	        }
	
	        // Committing the start always moves the current position onto it as well.
	        if(bOnlyUpdateGUISlider == false)
	        {
	                SetStartPosition(timeStart);
	              
	                SetCurrentPosition(timeStart);
	                
	                if (bEndMovedTooMuch == true)
	                {
	                	SendBroadcast(End_Position_Changed_Intent_String);
	                }
	
	                SendBroadcast(Current_Position_Changed_Intent_String);
	
	                SendBroadcast(Loop_Points_Changed_Intent_String);
	        }
	        
	        return timeStart;

	}
	
	
	
	/**
	 * Positions passed to and returned by these pass-throughs are fractions of the total playing
	 * time, 0 to 1, as the loop actions treat them.
	 */
	public void SetCurrentPosition(float currentPos)
	{
		SetCurrentPositionNative(currentPos);
	}
	
	public void SetStartPosition(float startPos_in_units)
	{
		 SetStartPositionNative(startPos_in_units);
	}
	
	public float GetStartPosition()
	{
		return GetStartPositionNative();
	}
	
	public float GetCurrentPosition()
	{
		return GetCurrentPositionNative();
	}
	
	public void SetEndPosition(float endPos_in_units)
	{
		SetEndPositionNative(endPos_in_units);
	}
	
	public float GetEndPosition()
	{
		return GetEndPositionNative();
	}
	
	public void SetLoopOn(boolean loopOn)
	{
		SetLoopOnNative(loopOn);
	}
	
	public boolean GetLoopOn()
	{
		return GetLoopOnNative();
	}

    /**
     * Decodes with the platform default charset, which on Android is UTF-8, the encoding OpenFile
     * used. Before any OpenFile call, this decodes the two-byte buffer set in the constructor.
     */
    public String GetPathAsString()
   	{	
   		return new String(m_pathByteBuffer);
   	}
	

	/**
	 * The track-type flag is cleared first, so a null path leaves it false. The stored path bytes
	 * are replaced before the native open, so a failed open still changes the path that
	 * ReCreatePlayer will reopen.
	 */
	public boolean OpenFile(final String filePath)
	{
		m_bIsSpotifyTrack = false;
		
		
		if (filePath == null)
			return false;
		
		boolean bSuccessfullyOpened = false;
		
    	 try 
    	 {
    		 //Convert string to byte array	    		
	         int pathLen = filePath.getBytes("UTF-8").length;
	         m_pathByteBuffer = new byte[pathLen];
	         System.arraycopy(filePath.getBytes("UTF-8"), 0, m_pathByteBuffer, 0, pathLen);
        	 
	     
	         // The track-type flag is derived from the path string alone, before the native open
	         // runs.
	         m_bIsSpotifyTrack = SpotifyPlayerModel.IsSpotifyTrack(filePath);
	        
	         bSuccessfullyOpened = OpenFileNative(m_pathByteBuffer);
	      
	         return bSuccessfullyOpened;
    	 }
    	 catch(UnsupportedEncodingException e)
    	 {
    		 e.printStackTrace();
    		 
    		 return false;
    	 }
	}
	
	public void CloseFile()
	{
		CloseFileNative();
	}
	
	public boolean IsOpen()
	{
        return IsOpenNative();
	}
	
	/**
	 * Whether playing or not, moves both the loop start and the current position to the given
	 * fraction; returns false without changes when no file is open.
	 */
	public boolean Rewind(float position)
	{
        if (IsOpen() == false)
        	return false;
        
        if (IsPlaying() == false)
        {
            SetStartPosition(position);
            SetCurrentPosition(position);
        }
        else
        {
            SetStartPosition(position);
            SetCurrentPosition(position);
        }
        
        return true;
	}
	
	public boolean IsSpotifyTrack() 
	{
		return m_bIsSpotifyTrack;
	}
	
	public boolean InitOffline(byte[] encodedOrMediaCodecDataBuf)
	{
		return InitOfflineNative(encodedOrMediaCodecDataBuf);
	}
	
	public boolean DecodeOffline(float[] decodedChunkLRBuf)
	{
		return DecodeOfflineNative(decodedChunkLRBuf);
	}
	
	public void DeinitOffline()
	{
		DeinitOfflineNative();
	}
	
	
	public long PGetSystemTime()
	{
		return PGetSystemTimeNative();		
	}
	
	 /**
	  * Sends the UTF-8 bytes of a fixed slash-terminated package path to native code; the
	  * constructor calls this before CreatePlayerNative.
	  */
	 private void SetJavaAppNameEndingWithSlash()
	 {
		String javaAppNameWithSlash = "com/belnovio/asd/";
		
		try
		{		
			int len = javaAppNameWithSlash.getBytes("UTF-8").length;
			byte[] myarr = new byte[len];
			
			System.arraycopy(javaAppNameWithSlash.getBytes("UTF-8"), 0, myarr, 0, len);
		    SetJavaAppNameEndingWithSlashNative(myarr);
		}
		catch(UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
	 }
		
	public void SetPitch(float pitch)
	{
		SetPitchNative(pitch);
	}
	
	public int GetSliderPositionFromPitch(boolean RadioBtnLogariphmicSelected)
	{
		return GetSliderPositionFromPitchNative(RadioBtnLogariphmicSelected);
	}
	
	public void SetPitchFromSliderPosition(boolean RadioBtnLogariphmicSelected, int Pitch_Sli, int RMBal, boolean bLargeStep)
	{
		SetPitchFromSliderPositionNative(RadioBtnLogariphmicSelected, Pitch_Sli, RMBal, bLargeStep);
	}
	
	public void SetTimeStretch(float time_stretch)
	{
		SetTimeStretchNative(time_stretch);
	}
	
	public int GetSliderPositionFromTimeStretch(boolean RadioBtnLogariphmicSelected)
	{
		return GetSliderPositionFromTimeStretchNative(RadioBtnLogariphmicSelected);
	}
	
	public void SetTimeStretchFromSliderPosition(boolean RadioBtnLogariphmicSelected, int Time_Stretch_Sli, int RMBal)
	{
		SetTimeStretchFromSliderPositionNative(RadioBtnLogariphmicSelected, Time_Stretch_Sli, RMBal);
	}
	
	public float GetPitch()
	{
		return GetPitchNative();
	}
	
	public float GetTimeStretch()
	{
		return GetTimeStretchNative();
	}
		
	public void DontResetChangeSpeedPitchAtStartInitialize()
	{
		DontResetChangeSpeedPitchAtStartInitializeNative();
	}
	
	public boolean IsPlaying()
	{
		return IsPlayingNative();
	}
	
	public void StopPlayback()
	{
		StopPlaybackNative();
	}
	
	public boolean IsMonoFile()
	{
		return IsMonoFileNative();
	}
	
	public float GetTotalPlayingTime()
	{
		return GetTotalPlayingTimeNative();
	}

    public void SetMix(float mix)
    {
    	 SetMixNative(mix);    
    }

    public void SetMixFromSliderPosition(int sliderVal, int RMBal)
    {
    	SetMixFromSliderPositionNative(sliderVal, RMBal);
    }
    
    public int GetSliderPositionFromMix()
    {
    	return GetSliderPositionFromMixNative();
    }

    public float GetMix()
    {
    	return GetMixNative();
    }

    public boolean GetBypass()
    {
    	return GetBypassNative();
    }
    
    public int GetProcessingQuality()
    {
    	return GetProcessingQualityNative();
    }
    
    public boolean IsStereoProcessing()
    {
        return IsStereoProcessingNative();
    }

	/**
	 * When the player is stopped, this first resets the EOF flag and pushes the static wait flag
	 * and the loop-change data, then calls the native start or stop. When the player is already
	 * playing, only the native call runs. Requesting a loop with the default loopsToPlay passes
	 * Integer.MAX_VALUE; not requesting one passes -1.
	 */
	public boolean PlayStop(boolean forceFromStart, boolean _loopOn)
	{
        if (IsPlaying() == false)
        {
        	bReached_EOF_BroadcastHaveBeenSent = false;
        	
        	SetWaitBetweenLoopsNative(bWaitBetweenLoops);
        	SetChangeAtNewLoopDataNative(changeAtNewLoopData);
        }
        
		return PlayStopNative(forceFromStart, _loopOn == true ? loopsToPlay : -1);
	}
	
	/**
	 * Rebuilds the native player with new processing settings: it stops playback, captures loop
	 * state, speed, pitch, mix and positions, closes the file, creates the player, reopens the
	 * stored path, replays the captured settings, then resumes playback if it was running and the
	 * reopen succeeded.
	 */
	public void ReCreatePlayer(int nProcessingQuality, boolean bIsDoublePrecision, boolean bDecodeOffLine)
	{
		boolean bWasPlaying = IsPlaying();
		
		if (bWasPlaying)
		{
			StopPlayback();
		}
		
		boolean bLoopOn = GetLoopOn();
		
        // Speed, pitch and mix are read from the old native player before it is replaced, whether
        // or not a file is open.
        float oldTimeStretch = GetTimeStretch();
        float oldPitch = GetPitch();
        
	    float oldMix = GetMix();
		
		boolean bWasOpen = IsOpen();
		
		// Defaults describing a full-file loop from the start, used when no file was open.
		float oldCurrentPos = 0.0f;
		float oldStartPos = 0.0f;
		float oldEndPos = 1.0f;
		
		if (bWasOpen)
		{
			oldCurrentPos = GetCurrentPosition();
			oldStartPos = GetStartPosition();
			oldEndPos = GetEndPosition();

		    CloseFile();
		}

	    // As in the constructor, a failed creation is only logged, and the settings below are
	    // still replayed.
	    if (CreatePlayerNative(m_audioManagerDefaultSampleRate, m_audioManagerDefaultFramesPerBuffer, nProcessingQuality, 
	    		bIsDoublePrecision, bDecodeOffLine, true) == false)
	    	Log.d(logtag, "PlayerModel ReCreatePlayer() - CreatePlayerNative() failed! App will crash!");


	    //Set stuff again from old
	    boolean bReopened = OpenFileNative(m_pathByteBuffer);

	    // The settings are replayed even when no file is reopened, since the new native player
	    // starts from its defaults.
	    SetLoopOn(bLoopOn);

	    SetTimeStretch(oldTimeStretch);
	    SetPitch(oldPitch);
	    SetMix(oldMix);

	    // The replayed EQ settings come from the Java copies kept by the EQ setters.
	    SetRMMasterVolumeNative(m_bEQEnabled ? m_EQMasterVolume : 1.0f);
	    EnableRMEQNative(m_bEQEnabled);
	    for (int i = 0; i < kNumEQ; i++)
	    	SetRMEQGainNative(i, m_eqValues[i]);

	    // Positions are restored only when a file was open and is reopened; otherwise the
	    // reopened file keeps the native defaults.
	    if (bWasOpen && bReopened)
	    {
	    	// Start and end are written before the current position, so the position is set
	    	// against the restored loop bounds.
	    	SetStartPosition(oldStartPos);
	    	SetEndPosition(oldEndPos);
	    	SetCurrentPosition(oldCurrentPos);
	    }

	    // Pushed here as well because a restart through PlayStop happens only when playback was
	    // running.
	    SetWaitBetweenLoopsNative(bWaitBetweenLoops);
	    SetChangeAtNewLoopDataNative(changeAtNewLoopData);

	    // PlayStop runs on a stopped player here, so it also resets the EOF flag before restarting
	    // with looping requested.
	    if (bWasPlaying && bReopened)
	    {
	    	PlayStop(false, true);
	    }
	}
}
