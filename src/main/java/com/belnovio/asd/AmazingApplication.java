/*
 * Holds the app-wide setup and settings for the player, created once per process. onCreate reads
 * stored preferences into static fields and into a new PlayerModel and SpotifyPlayerModel, so
 * other code reads settings from static members here and playback objects from instance fields.
 * The same startup registers a Bluetooth receiver that stops playback when a connection drops. Two
 * worker runnables broadcast a local intent, wait five seconds and then kill this process: one
 * always, the other only when the licence check fails.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.spotify.SpotifyPlayerModel;
import com.spotify.sdk.android.player.PlaybackBitrate;

import java.util.List;

import kaaes.spotify.webapi.android.models.Track;

public class AmazingApplication extends Application {

    /**
     * Created at the end of onCreate, so it is still null if startup returned early on an
     * unsupported processor.
     */
    public CountDownAlertDialog countDownAlertDialog;

    /**
     * The ordinal of each constant is what gets stored under waitBetweenLoops_Mode_Settings_KEY,
     * so reordering the constants would change which mode a stored value selects.
     */
    public enum WaitBetweenLoopsType {
        WBL_NEVER, // no wait
        WBL_SECONDS, // wait for x seconds
        WBL_LOOP_LEN, // wait as long as the loop
    }

    final static public boolean bGooglePlayVersion = true;

    final static public boolean bIsLiteVersion = false;

    final static public boolean bIsBelnoVioTestVersion = false;

    /**
     * Overwritten in onCreate from spotifySupport_Settings_KEY, whose default there is false.
     */
    public static boolean bSpotifyEnabled = true;

    public static boolean bUseMusicPicker = true;
    public static int delayBeforePlaybackSeconds = 0;

    /**
     * Set in onCreate, so getContext returns null if called before the Application object is
     * created.
     */
    static private Context mContext;

    public static int waitBetweenLoopsSeconds = 1;
    private static WaitBetweenLoopsType waitBetweenLoopsType = WaitBetweenLoopsType.WBL_NEVER;

    public static WaitBetweenLoopsType getWaitBetweenLoopsType() {
        return waitBetweenLoopsType;
    }

    /**
     * Use this setter rather than assigning the field, because it also keeps
     * PlayerModel.bWaitBetweenLoops in step with the chosen mode.
     */
    public static void setWaitBetweenLoopsType( WaitBetweenLoopsType waitBetweenLoopsType ) {
        AmazingApplication.waitBetweenLoopsType = waitBetweenLoopsType;

        // Any mode other than WBL_NEVER, including WBL_SECONDS and WBL_LOOP_LEN, turns the
        // PlayerModel flag on.
        PlayerModel.bWaitBetweenLoops = ( getWaitBetweenLoopsType() != WaitBetweenLoopsType.WBL_NEVER );
    }

    public static int rewindOnStopSec;
    final public static String last_used_music_file_path_Settings_KEY = "LastUsedMusicFilePathKey";
    final public static String file_browser_default_music_path_Settings_KEY = "FileBrowserDefaultMusicPathKey";
    final static public String first_time_running_Settings_KEY = "firstTimeRunningKey_Spotify";
    final static public String audioProcessingEnabled_Settings_KEY = "audioProcessingEnabledKey";
    final static public String stereoProcessing_Settings_KEY = "stereoProcessingEnabledKey";
    final static public String quality_Settings_KEY = "audioProcessingQualityKey";
    final static public String filePicker_Settings_KEY = "filePickerKey";
    final static public String delayBeforePlaybackPicker_Settings_KEY = "delayPlaybackPickerKey";
    final static public String stopAfterLoopingPicker_Settings_KEY = "stopAfterLoopingPickerKey";
    final static public String waitBetweenLoops_Seconds_Settings_KEY = "waitBetweenLoopsSeconds";
    final static public String waitBetweenLoops_Mode_Settings_KEY = "waitBetweenLoopsMode";
    final static public String rewindOnStopPicker_Settings_KEY = "rewindOnStopPickerKey";
    final static public String rewindInitialTouchValuePicker_Settings_KEY = "rewindInitialTouchValuePickerKey";
    final static public String forwardRewindMayExtendLoopKey_Settings_KEY = "forwardRewindMayExtendLoopKey";

    final static public String nudgeValue_Settings_KEY = "nudgeValueKey";

    final static public String tapAnywhere_Settings_KEY = "tapAnywhereKey";
    final static public String limitSpeedRange_Settings_KEY = "limitSpeedRangeKey";
    final static public String limitPitchRange_Settings_KEY = "limitPitchRangeKey";
    final static public String allowSleep_Settings_KEY = "allowSleepKey";
    final static public String spotifySupport_Settings_KEY = "spotifySupportKey";
    final static public String spotify_bitrate_Settings_KEY = "spotifyBitrate";
    final static public String spotify_search_Settings_KEY = "spotifySearchSetting";
    final static public String mixWithOtherAudio_Settings_KEY = "mixWithOtherAudioKey";
    final static public String eq_enabled_Settings_KEY = "EQEnabledKey";
    final static public String eq_volume_Settings_KEY = "EQVolumeKey";

    final static public String eq_1_Settings_KEY = "EQ1Key";
    final static public String eq_2_Settings_KEY = "EQ2Key";
    final static public String eq_3_Settings_KEY = "EQ3Key";
    final static public String eq_4_Settings_KEY = "EQ4Key";
    final static public String eq_5_Settings_KEY = "EQ5Key";
    final static public String eq_6_Settings_KEY = "EQ6Key";
    final static public String eq_7_Settings_KEY = "EQ7Key";

    public static int forwRewInitialTouchValueSeconds = 1;
    public static boolean forwardRewindMayExtendLoop = true;
    public static boolean bSliderEnableNudgeValue = false;
    public static boolean bSliderTapAnywhere = true;
    public static boolean bLimitSpeedRange = true;
    public static boolean bLimitPitchRange = true;
    public static boolean bAllowSleep = true;
    public static boolean bMixWithOtherAudio = false;
    public static boolean bFirstTimeRunning;

    final private static String logtag = "ASD_app";

    /**
     * Read once when the class loads; the device SDK level does not change while the process runs.
     */
    static final int m_sdkVersionInt = Build.VERSION.SDK_INT;

    static public String getAppName() {

        return "Amazing Slow Downer";
    }

    static public String getShortAppName() {

        return "ASD";
    }

    public final static String myAndroidDevEmailAddress = "androiddev@developer.example";

    // returns a space separated list of file extensions we can open by our app
    static public String getSupportedFileExtensions() {

        // On SDK levels from M upward, the list also offers mid and kar, so the result gains two
        // extensions there.
        if( m_sdkVersionInt < Build.VERSION_CODES.M ) {

            return "mp4 m4a aac mp3 wav flac ogg wma 3gpp 3gp 3ga amr webm mov";
        }
        else {

            return "mp4 m4a aac mp3 wav flac ogg wma 3gpp 3gp 3ga amr webm mov" + " mid kar";
        }
    }

    static public Context getContext() {
        return mContext;
    }

    /**
     * Starts null; nothing in this class fills it.
     */
    static public List<Track> allSpotifyTracks = null;

    /**
     * These three fields are set only by onCreate and stay null when the processor check makes it
     * return early.
     */
    public PlayerModel m_playerModel;
    public SpotifyPlayerModel m_spotifyPlayerModel;
    public ExportFile exportFile;

    /**
     * The process id of this app, used by both kill runnables as the target of the kill signal.
     */
    private int m_pid;

    @Override
    public void onCreate() {

        Log.d( logtag, "Name: " + getAppName() );

        super.onCreate();

        mContext = this;

        m_pid = android.os.Process.myPid();

        // Returns before any player, receiver or settings are set up, so code that runs after this
        // early return must cope with null player fields.
        if( PlayerModel.runningOnUnsupportedProcessor() ) {

            return;
        }

        registerReceiver( mBluetoothConnectionStateBroadcastReceiver, new IntentFilter( BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED ) );

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
        // The default true applies only when the key was never written; the write just below makes
        // every later launch read false.
        bFirstTimeRunning = preferences.getBoolean( first_time_running_Settings_KEY, true );

        // now change value to false as we're no longer running for the first time
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean( first_time_running_Settings_KEY, false );
        // apply writes in the background, but the in-memory preferences already hold false, so
        // later reads in this process see the new value.
        editor.apply();

        boolean bAudioProcessingEnabled = preferences.getBoolean( audioProcessingEnabled_Settings_KEY, true );

        boolean bStereo = preferences.getBoolean( stereoProcessing_Settings_KEY, true );

        String qualityName = preferences.getString( quality_Settings_KEY, "3" );

        // The stored string is clamped to the range 0 to 3, e.g. "5" gives 3 and "-1" gives 0; a
        // non-numeric string makes parseInt throw NumberFormatException.
        int iQuality = Math.min( Integer.parseInt( qualityName ), 3 );
        iQuality = Math.max( iQuality, 0 );

        int numPhysicalCores = PlayerModel.GetNumPhysicalProcessorCores();

        // if first time started with a single core machine, set highest allowed quality to 2
        if( bFirstTimeRunning && numPhysicalCores < 2 ) {

            iQuality = 2;
        }

        // The fourth argument is the inverse of the stored flag, so processing enabled passes
        // false.
        m_playerModel = new PlayerModel( this, iQuality, bStereo, !bAudioProcessingEnabled );

        m_spotifyPlayerModel = new SpotifyPlayerModel( this, m_playerModel );

        // These three loaders need m_playerModel and m_spotifyPlayerModel, so they must run after
        // both are constructed.
        getAndSetSpotifySettings();

        getAndSetChangeAtNewLoopSettings();

        getAndSetEQSettings();

        String filePicker = preferences.getString( filePicker_Settings_KEY, "1" );
        // Only the stored value "1" selects the music picker; any other number sets the flag to
        // false.
        bUseMusicPicker = ( Integer.parseInt( filePicker ) == 1 );

        String delayPlaybackPicker = preferences.getString( delayBeforePlaybackPicker_Settings_KEY, "0" );
        delayBeforePlaybackSeconds = Integer.parseInt( delayPlaybackPicker );

        // The default is Integer.MAX_VALUE, the largest count the int field can hold.
        String stopAfterLoopingPicker = preferences.getString( stopAfterLoopingPicker_Settings_KEY, Integer.toString( Integer.MAX_VALUE ) );
        PlayerModel.loopsToPlay = Integer.parseInt( stopAfterLoopingPicker );

        waitBetweenLoopsSeconds = preferences.getInt( waitBetweenLoops_Seconds_Settings_KEY, 1 ); // 1 sec

        // The mode is stored as a WaitBetweenLoopsType ordinal; a value matching no constant skips
        // all three branches and leaves the current type unchanged.
        int waitBetweenLoopsMode = preferences.getInt( waitBetweenLoops_Mode_Settings_KEY, WaitBetweenLoopsType.WBL_NEVER.ordinal() );
        if( waitBetweenLoopsMode == WaitBetweenLoopsType.WBL_NEVER.ordinal() ) {

            setWaitBetweenLoopsType( WaitBetweenLoopsType.WBL_NEVER );
        }
        else if (waitBetweenLoopsMode == WaitBetweenLoopsType.WBL_LOOP_LEN.ordinal() ) {

            setWaitBetweenLoopsType( WaitBetweenLoopsType.WBL_LOOP_LEN );
        }
        else if( waitBetweenLoopsMode == WaitBetweenLoopsType.WBL_SECONDS.ordinal() ) {

            setWaitBetweenLoopsType( WaitBetweenLoopsType.WBL_SECONDS );
        }

        // These pickers store numbers as strings, so each one is parsed; a non-numeric string
        // would throw during startup.
        String rewindOnStopPicker = preferences.getString( rewindOnStopPicker_Settings_KEY, "0" );
        rewindOnStopSec = Integer.parseInt( rewindOnStopPicker );

        String initialTouchRewindPicker = preferences.getString( rewindInitialTouchValuePicker_Settings_KEY, "1" );
        forwRewInitialTouchValueSeconds = Integer.parseInt( initialTouchRewindPicker );

        forwardRewindMayExtendLoop = preferences.getBoolean( forwardRewindMayExtendLoopKey_Settings_KEY, false );

        bSliderEnableNudgeValue = preferences.getBoolean( nudgeValue_Settings_KEY, false );

        bSliderTapAnywhere = preferences.getBoolean( tapAnywhere_Settings_KEY, true );

        bLimitSpeedRange = preferences.getBoolean( limitSpeedRange_Settings_KEY, false );

        bLimitPitchRange = preferences.getBoolean( limitPitchRange_Settings_KEY, false );

        bAllowSleep = preferences.getBoolean( allowSleep_Settings_KEY, true );

        bSpotifyEnabled = preferences.getBoolean( spotifySupport_Settings_KEY, false );

        bMixWithOtherAudio = preferences.getBoolean( mixWithOtherAudio_Settings_KEY, false );

        // The handler is given this Application instance.
        registerActivityLifecycleCallbacks( new MyLifecycleHandler( this ) );

        exportFile = new ExportFile( m_playerModel );

        countDownAlertDialog = new CountDownAlertDialog();
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }

    /**
     * Reads the Spotify bitrate and search type from preferences into the Spotify player and
     * SpotifyTracksActivity.
     */
    private void getAndSetSpotifySettings() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );

        // The bitrate is stored as a PlaybackBitrate ordinal with BITRATE_NORMAL as default; an
        // ordinal matching none of the three branches leaves the player's bitrate as it was.
        int iBitrate = preferences.getInt( AmazingApplication.spotify_bitrate_Settings_KEY, PlaybackBitrate.BITRATE_NORMAL.ordinal() );

        if( iBitrate == PlaybackBitrate.BITRATE_HIGH.ordinal() ) {

            m_spotifyPlayerModel.SetPlaybackBitrate( PlaybackBitrate.BITRATE_HIGH );
        }
        else if( iBitrate == PlaybackBitrate.BITRATE_NORMAL.ordinal() ) {

            m_spotifyPlayerModel.SetPlaybackBitrate( PlaybackBitrate.BITRATE_NORMAL );
        }
        else if( iBitrate == PlaybackBitrate.BITRATE_LOW.ordinal() ) {

            m_spotifyPlayerModel.SetPlaybackBitrate( PlaybackBitrate.BITRATE_LOW );
        }

        SpotifyTracksActivity.searchType = preferences.getInt( AmazingApplication.spotify_search_Settings_KEY, SpotifyTracksActivity.defaultSearchType );
    }

    /**
     * Copies the speed and pitch change-at-new-loop settings from preferences into the player's
     * changeAtNewLoopData. These keys are written as literals here, so they must match the strings
     * used wherever they are saved.
     */
    private void getAndSetChangeAtNewLoopSettings() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

        m_playerModel.changeAtNewLoopData.bChangeSpeedEnabled = prefs.getBoolean( "changeSpeedAtNewLoopEnabledKey", false );

        m_playerModel.changeAtNewLoopData.iNumberOfLoopsBeforeNewSpeed = prefs.getInt( "changeSpeedAfterXLoopsKey", 1 );
        m_playerModel.changeAtNewLoopData.iChangeSpeedByPercentAtNewLoop = prefs.getInt( "increaseSpeedPercentKey", 0 );
        m_playerModel.changeAtNewLoopData.iChangeSpeedNumberIncrements = prefs.getInt( "incrementSpeedXTimesKey", 1 );

        m_playerModel.changeAtNewLoopData.bChangePitchEnabled = prefs.getBoolean( "changePitchAtNewLoopEnabledKey", false );

        m_playerModel.changeAtNewLoopData.iNumberOfLoopsBeforeNewPitch = prefs.getInt( "changePitchAfterXLoopsKey", 1 );
        m_playerModel.changeAtNewLoopData.iChangePitchAtNewLoop = prefs.getInt( "changeSemitonesKey", 0 );
        m_playerModel.changeAtNewLoopData.iChangePitchNumberIncrements = prefs.getInt( "incrementPitchXTimesKey", 1 );

    }

    /**
     * Turns the equaliser on or off, then sets the master volume and seven band gains from string
     * preferences, each defaulting to "1".
     */
    private void getAndSetEQSettings() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

        boolean bEnable = prefs.getBoolean( eq_enabled_Settings_KEY, false );
        m_playerModel.EnableEQ( bEnable );

        String eqVolume = prefs.getString( eq_volume_Settings_KEY, "1" );
        float eqVolumeF = Float.parseFloat( eqVolume );
        m_playerModel.SetEQMasterVolume( eqVolumeF );

        // Keys eq_1 to eq_7 map to band indices 0 to 6 in order; a value that is not a float makes
        // parseFloat throw NumberFormatException.
        String eq1Val = prefs.getString( eq_1_Settings_KEY, "1" );
        float eq1ValF = Float.parseFloat( eq1Val );
        m_playerModel.SetEQGain( 0, eq1ValF );

        String eq2Val = prefs.getString( eq_2_Settings_KEY, "1" );
        float eq2ValF = Float.parseFloat( eq2Val );
        m_playerModel.SetEQGain( 1, eq2ValF );

        String eq3Val = prefs.getString( eq_3_Settings_KEY, "1" );
        float eq3ValF = Float.parseFloat( eq3Val );
        m_playerModel.SetEQGain( 2, eq3ValF );

        String eq4Val = prefs.getString( eq_4_Settings_KEY, "1" );
        float eq4ValF = Float.parseFloat( eq4Val );
        m_playerModel.SetEQGain( 3, eq4ValF );

        String eq5Val = prefs.getString( eq_5_Settings_KEY, "1" );
        float eq5ValF = Float.parseFloat( eq5Val );
        m_playerModel.SetEQGain( 4, eq5ValF );

        String eq6Val = prefs.getString( eq_6_Settings_KEY, "1" );
        float eq6ValF = Float.parseFloat( eq6Val );
        m_playerModel.SetEQGain( 5, eq6ValF );

        String eq7Val = prefs.getString( eq_7_Settings_KEY, "1" );
        float eq7ValF = Float.parseFloat( eq7Val );
        m_playerModel.SetEQGain( 6, eq7ValF );

    }

    /**
     * Saves the activity in the field shared with the licensing runnable, then runs myKillRunnable
     * on a new thread, which ends the process about five seconds later.
     */
    public void startKillThread( Activity activityToKill ) {

        mActivityToKillIfNeeded = activityToKill;

        Thread newThread = new Thread( myKillRunnable );

        // Thread.MIN_PRIORITY is 1, so the worker runs at priority 2.
        newThread.setPriority( Thread.MIN_PRIORITY+1 );

        newThread.start();
    }

    /**
     * Skips the check once a previous run has set mbLicenseIsCheckedAndOK. Otherwise each call
     * starts a new thread, and each call overwrites mActivityToKillIfNeeded.
     */
    public void startLicensingThread( Activity activityToKill ) {

        if( mbLicenseIsCheckedAndOK ) {

            return;
        }

        mActivityToKillIfNeeded = activityToKill;

        Thread newThread = new Thread( myLicensingRunnable );

        newThread.setPriority( Thread.MIN_PRIORITY+1 );

        newThread.start();
    }

    /**
     * Written by both start methods and read by both runnables for the licence check and the
     * broadcast manager, so the most recent start call decides which activity they use.
     */
    private Activity mActivityToKillIfNeeded;
    /**
     * Set only by myLicensingRunnable from the result of the licence check.
     */
    private boolean mbLicenseIsCheckedAndOK = false;

    static public String app_not_licensed_Intent_String = "app_not_licensed";
    static public String unsupported_processor_Intent_String = "unsupported_processor";

    public Runnable myLicensingRunnable = new Runnable() {

        @Override
        public void run() {

            // Gives the worker thread its own Looper. Each run uses a fresh thread, because
            // Looper.prepare throws if a thread already has one.
            Looper.prepare();// initialize the thread

            // note licensing check needs to not be done in the UI thread
            ASDLicensing asdLicensing = new ASDLicensing( mActivityToKillIfNeeded );
            mbLicenseIsCheckedAndOK = asdLicensing.check();

            if( !mbLicenseIsCheckedAndOK ) {

                // Local listeners get the app_not_licensed intent first, and the five-second sleep
                // gives them time to react before the process is killed.
                Intent brint = new Intent( app_not_licensed_Intent_String );
                LocalBroadcastManager.getInstance( mActivityToKillIfNeeded ).sendBroadcast( brint );

                // delay 5 seconds, before terminating process
                try {
                    Thread.sleep( 5000 );
                } catch( InterruptedException e ) {
                    e.printStackTrace();
                }

                // signal 9 = SIGKILL
                android.os.Process.sendSignal( m_pid, 9 );
            }
        }

    };

    /**
     * Runs unconditionally once started: it broadcasts unsupported_processor, waits five seconds
     * and then kills this process with SIGNAL_KILL, which is signal 9.
     */
    public Runnable myKillRunnable = new Runnable() {

        @Override
        public void run() {

            Looper.prepare();// initialize the thread
            
            Intent brint = new Intent( unsupported_processor_Intent_String );
            LocalBroadcastManager.getInstance( mActivityToKillIfNeeded ).sendBroadcast( brint );

            // delay 5 seconds, before terminating process
            try {
                Thread.sleep( 5000 );
            } catch( InterruptedException e ) {
                // An interrupted sleep is only logged, and the kill below still follows straight
                // away.
                e.printStackTrace();
            }

            android.os.Process.sendSignal( m_pid, android.os.Process.SIGNAL_KILL );
        }
    };

    /**
     * Stops local playback when any Bluetooth connection reports disconnected, then tells local
     * listeners with a Stop_Playback_Intent_String broadcast.
     */
    private BroadcastReceiver mBluetoothConnectionStateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if( action == null ) {

                return;
            }

            if( action.equals( BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED ) ) {

                // NOTE: this code assumes Bluetooth headset disconnection
                int iStatus = intent.getIntExtra( BluetoothAdapter.EXTRA_CONNECTION_STATE, 0 );

                if( iStatus == BluetoothProfile.STATE_DISCONNECTED ) {

                    // now stop audio playback
                    if( m_playerModel.IsPlaying() ) {

                        m_playerModel.StopPlayback();

                        // notify listeners that playback was stopped
                        Intent myIntent = new Intent( "Stop_Playback_Intent_String" );
                        LocalBroadcastManager.getInstance( context ).sendBroadcast( myIntent );
                    }
                }

            }
        }
    };

    /**
     * Writes one boolean under the given key; apply updates memory at once and saves to disk in
     * the background.
     */
    public void storeBooleanForKeyInPrefs( boolean bValue, String key ) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean( key, bValue );
        editor.apply();
    }

    /**
     * Writes one string the same way, e.g. for the string-valued picker keys that onCreate later
     * parses.
     */
    public void storeStringForKeyInPrefs( String newString, String key ) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString( key, newString );
        editor.apply();
    }

}
