/*
 * Main player screen: it binds the views from the layout, turns button, slider, broadcast,
 * phone-call and audio-focus events into calls on the shared PlayerModel held by the application
 * object, and redraws the views from that model's state. Positions pass between view and model as
 * ratios of the whole track in [0,1]. While looping is on, the cue slider and its labels show the
 * position inside the loop instead, and each handler converts between the two scales. Two
 * java.util.Timer instances post onto main-thread Handlers: one refreshes the cue slider every 100
 * ms while playing, the other repeats forward/backward steps every 50 ms while a button is held.
 * updateControls is the full redraw that most handlers end with, and updateRealTimeControls is the
 * cheaper position-only redraw. onCreate must bind the views before the receivers, listeners and
 * intent handling that use them, and it stops early on an unsupported processor.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.loops.ASDDefaultLoop;
import com.belnovio.myjavalibrary.AccessibilityUtils;
import com.belnovio.myjavalibrary.FileBrowserActivity;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MyAudioUriUtils;
import com.belnovio.myjavalibrary.MyFileUtils;
import com.belnovio.myjavalibrary.MyMediaUtils;
import com.belnovio.myjavalibrary.MySeekBar;
import com.belnovio.myjavalibrary.MySeekBarInterface;
import com.belnovio.myjavalibrary.MyStringUtils;
import com.belnovio.myjavalibrary.PopupWrapper;
import com.belnovio.spotify.SpotifyAuthentication;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each of the four interfaces sends its callbacks here: slider gestures, preference edits, audio
 * focus changes and count-down dialog clicks all end up acting on m_playerModel and redrawing the
 * views.
 */
public class MainActivity extends Activity implements MySeekBarInterface,
        SharedPreferences.OnSharedPreferenceChangeListener,
        AudioManager.OnAudioFocusChangeListener, CountDownAlertDialog.CountDownAlertDialogListener {
    /**
     * This one request code is used for the file browser, the music picker and every playlist
     * activity, so onActivityResult treats any result carrying it as a track choice. onNewIntent
     * also passes imported files through onActivityResult with this code, so they follow the same
     * path.
     */
    public static final int FILE_PICKER_RESULT_CODE = 1;

    /**
     * Static, so it outlives recreation of the activity; updateControls copies it into
     * textViewSongTitle on every redraw.
     */
    private static String mCurrentSongTitle = "No Song Loaded";
    /**
     * Playlist ID of the last track picked from a list, or null after a plain file pick or a
     * failed open. displayPlaylists checks whether it parses as an int to choose between the local
     * list chain and the Spotify list chain.
     */
    private static String mLastUsedPlaylistIDString = null;

    /**
     * How long PlayStop took to start playback, measured in handlePlayStop. The end-of-loop wait
     * subtracts it, so a wait of one loop length does not also include that start-up time.
     */
    private long m_timeToStartPlaybackMS;

    /**
     * Per instance: each onCreate registers the receivers, and onDestroy unregisters them.
     */
    private boolean mbIsBroadcastReceiverRegistered = false;

    /**
     * The cue slider refresh rate, so the position display moves ten times a second while playing.
     */
    private final static int CUE_SLIDER_TIMER_UPDATE_INTERVAL_MS = 100;
    /**
     * Tick length of the hold-to-scroll timer; the step rate in startScrollTimerTask counts these
     * ticks, e.g. 10 ticks = 500 ms.
     */
    private final static int SCROLL_TIMER_UPDATE_INTERVAL_MS = 50;

    /**
     * Static flag that makes the next displayPlaylists call open the whole chain of list
     * activities down to the last used list instead of just the top list. displayPlaylists clears
     * it, so it takes effect once.
     */
    public static boolean g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK;

    private static final String logtag = "ASD_app";

    private PlayerModel m_playerModel;

    private AmazingApplication m_amazingApplication;

    /**
     * PGetSystemTime value taken at ACTION_DOWN on any button with onTouchListener. anyListener
     * subtracts it to get how long the start or end point button was held, and passes that
     * duration to the model.
     */
    private long m_startEndTouchDownTimeMS;

    /**
     * buttonDSP exists only in layouts without the DSP sliders, so it can be null.
     */
    private Button buttonLists, buttonDSP;
    private ImageButton buttonPlayStop, buttonRewind, buttonForward, buttonBackward;
    private ImageButton buttonStartPoint, buttonEndPoint, buttonStoreLoop, buttonHalfLoop;
    private ImageButton buttonDoubleLoop, buttonLoop, buttonSlideLoopForward,
     buttonSlideLoopBackward;

    private TextView textViewCurrentPosition, textViewSongTitle, textViewTimeLeft;
    private TextView textViewLoopStartTime, textViewLoopEndTime;
    private TextView textViewLoopStartLabel, textViewLoopEndLabel;


    /**
     * All three position sliders work in slider units from 0 to getMax(), which the code converts
     * to and from the model's [0,1] ratios.
     */
    private MySeekBar cueSlider, startSlider, endSlider;

    /**
     * These DSP sliders and their texts can be missing from a layout; m_bHaveDSPControls records
     * whether all three sliders were found.
     */
    private MySeekBar speedSlider, pitchSlider, mixSlider;
    private TextView textViewMixLabel, textViewPitchLabel, textViewSpeedLabel;
    private TextView textViewMixValue, textViewPitchValue, textViewSpeedValue;

    /**
     * True only if all three DSP sliders were found. When false, the DSP code paths are skipped
     * and buttonDSP opens DSPOverlayActivity instead.
     */
    private boolean m_bHaveDSPControls = false;
    /**
     * Set by a double tap on a DSP slider, which resets it to the middle. onSeekBarActionUp then
     * applies the middle position instead of where the finger lifted, and onSeekBarActionDown
     * clears it again.
     */
    private boolean m_bDidDoubleTap = false;
    /**
     * Follows the pitch slider's precision mode. Pitch snaps to semitones only at regular
     * precision and only when the pitch range is not limited.
     */
    private boolean m_bSnapToSemitones = true;

    /**
     * Set from inside the first timer tick and cleared in stopMainTimerTask. It keeps
     * startMainTimerTask from scheduling a second task, and onResume checks it before restarting
     * the timer.
     */
    private boolean m_bMainTimerRunning = false;

    /**
     * While true, main timer ticks leave the cue slider alone, so a drag or a held
     * forward/backward step is not overwritten by the playback position. Slider down, repeat-down
     * and touch-down set it; slider up, slider cancel and touch-up clear it.
     */
    private boolean m_bSkipCueSliderUpdating = false;
    TimerTask mMainTimerTask = null;
    /**
     * Created when the activity is constructed on the main thread, so Runnables posted from the
     * timer thread run where views may be touched.
     */
    final Handler mainHandler = new Handler();
    Timer mainGuiTimer = new Timer();

    // Preferences
    public static String mFileBrowserDefaultMusicPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC).getAbsolutePath();

    /**
     * Makes the licensing start and the button height matching in onWindowFocusChanged run only on
     * the first focus change after this instance is created.
     */
    private boolean m_bFirst = true;

    /**
     * For one second forward and rewind
     */
    private boolean mbOneSecBackwardButtonHeldDown = false, mbOneSecForwardButtonHeldDown = false;
    /**
     * Number of scroll timer ticks since the last touch down; it sets the acceleration steps in
     * startScrollTimerTask and is reset to 0 on each touch down.
     */
    private int mForwardBackwardTimerCounter = 0;

    TimerTask mScrollTimerTask = null;
    final Handler ScrollHandler = new Handler();
    Timer ScrollGuiTimer = new Timer();
    /**
     * Set in the first scroll tick and cleared in stopScrollTimerTask; startScrollTimerTask
     * refuses to schedule while it is true.
     */
    private boolean m_bScrollTimerRunning = false;
    /**
     * Working position in seconds while forward/backward is held. It is seeded from the player at
     * touch down and stepped and clamped by oneSecForwardOrBackward, and it is written back to the
     * player only at touch up, so playback is not re-seeked on every step.
     */
    private float m_fScrollTimerValueSeconds = 0.0f;

    // phone calls
    private TelephonyManager telephonyManager;
    /**
     * Lets the listener tell an IDLE that follows RINGING (a call that was never answered) from
     * one that follows OFFHOOK.
     */
    private int m_telephonePreviousCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Whether playback was running when the phone started ringing, so that only a pause caused by
     * the ringing is undone at IDLE.
     */
    private boolean m_bWasPlayingWhenRinging = false;
    /**
     * Set on every call-state change. onAudioFocusChange clears it on a transient loss and resumes
     * on focus gain only if it is still false, which leaves resuming after a call to the phone
     * listener.
     */
    private boolean m_bDidCallStateChangeAfterLoosingAudioFocus = false;
    /**
     * Set when a transient focus loss paused playback, so that only then does the focus gain
     * resume it.
     */
    private boolean m_bPausedByFocusLoss = false;

    /**
     * Set in onCreate, so it stays null on an unsupported processor, where requestAudioFocus is
     * not reached.
     */
    AudioManager mAudioManager = null;

    final int m_sdkVersionInt = Build.VERSION.SDK_INT;

    /**
     * Stays null below Lollipop or if startService threw; onDestroy stops the service only when
     * this is set.
     */
    private Intent m_mssIntent = null;

    /**
     * The popup is shown, updated and cancelled only when TalkBack is off. With TalkBack on, the
     * slider callbacks depend on the accessibility announcements they send.
     */
    private void cancelToastForSeekBar() {
        if (!AccessibilityUtils.isTalkBackEnabled(this))
            PopupWrapper.cancelPopup();
    }

    /**
     * Reads the state before the toggle, so it must run before handlePlayStopButton. If nothing is
     * playing, the toggle is about to start playback and focus is requested; otherwise focus is
     * given up.
     */
    private void configureAudioFocusBasedOnNextPlaybackState() {
        if (!m_playerModel.IsPlaying())// about to start playback
            requestAudioFocus(true);
        else
            requestAudioFocus(false);
    }

    /**
     * Reached only through buttonDSP, which exists in layouts without inline DSP sliders.
     */
    private void displayDSPDialogWrapper()
    {
        Intent intent = new Intent(this,DSPOverlayActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the library file browser at the saved music folder, with hidden files off and only
     * supported extensions listed. The chosen file comes back through onActivityResult under
     * FILE_PICKER_RESULT_CODE.
     */
    private void displayFileBrowser() {
        Intent intent = new Intent("com.belnovio.myjavalibrary.androidfilebrowser.SELECT_FILE_ACTION", null,
                this, FileBrowserActivity.class);
        intent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.startDirectoryPath",
                mFileBrowserDefaultMusicPath);
        intent.putExtra(
                "com.belnovio.myjavalibrary.androidfilebrowser.showHiddenFilesAndDirs",
                false);
        intent
                .putExtra(
                        "com.belnovio.myjavalibrary.androidfilebrowser.filefilterExtensions",
                        AmazingApplication.getSupportedFileExtensions());

        startActivityForResult(intent, FILE_PICKER_RESULT_CODE);
    }

    private void displayManageLoopsActivityWrapper()
    {
        Intent intent = new Intent(this,ManageLoopsActivity.class);
        startActivity(intent);
    }

    /**
     * Alternative to the file browser, chosen by bUseMusicPicker in pickListener. A failure to
     * start is only logged, so the tap does nothing.
     */
    private void displayMusicPicker() {

        final Intent intent = new Intent(this, PickitActivity.class);
        try {
            startActivityForResult(intent, MainActivity.FILE_PICKER_RESULT_CODE);
        } catch (Exception e) {
            Log.e("ASD_app", "startActivityForResult(intent, FILE_PICKER_RESULT_CODE) Exception "
                    + e.toString());
        }
    }

    /**
     * Starting several activities for a result one after another stacks them, so the user lands on
     * the last used list and going back walks up through the parent lists. Numeric IDs take the
     * local chain (all lists, then one list), other IDs take the Spotify chain (all lists, Spotify
     * lists, tracks). Without the flag, only the top list opens.
     */
    private void displayPlaylists() {
        // Stays true for a null ID or one that parses as an int. For example, "12" gives the local
        // chain, while an ID containing letters throws in parseInt and selects the Spotify chain.
        boolean bKnowSmallInteger = true;
        if (mLastUsedPlaylistIDString != null)
            try {
                Integer.parseInt(mLastUsedPlaylistIDString);
            } catch (Exception e) {
                bKnowSmallInteger = false;
            }

        if (bKnowSmallInteger) {
            if (mLastUsedPlaylistIDString == null || g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK == false) {
                Intent intent = new Intent(this, AllPlaylistsActivity.class);

                startActivityForResult(intent, MainActivity.FILE_PICKER_RESULT_CODE);
            } else {
                // Start an activity for the last used list
                Intent intent = new Intent(this, AllPlaylistsActivity.class);

                // The intermediate activities in the chain are started without animation; only the
                // topmost one is started with normal flags.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivityForResult(intent, MainActivity.FILE_PICKER_RESULT_CODE);

                intent = new Intent(this, OnePlaylistActivity.class);
                intent.putExtra("PlaylistID_String", mLastUsedPlaylistIDString);

                startActivityForResult(intent, MainActivity.FILE_PICKER_RESULT_CODE);
            }
        } else {
            if (g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK == false) {
                Intent intent = new Intent(this, AllPlaylistsActivity.class);

                startActivityForResult(intent, MainActivity.FILE_PICKER_RESULT_CODE);
            } else {
                // Start the Spotify activities for the last used list
                Intent intent = new Intent(this, AllPlaylistsActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivityForResult(intent, MainActivity.FILE_PICKER_RESULT_CODE);
                intent = new Intent(this, SpotifyPlaylistsActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivityForResult(intent, MainActivity.FILE_PICKER_RESULT_CODE);
                intent = new Intent(this, SpotifyTracksActivity.class);
                intent.putExtra("PlaylistID_String", mLastUsedPlaylistIDString);

                startActivityForResult(intent, MainActivity.FILE_PICKER_RESULT_CODE);
            }
        }
        // Cleared on every path, so later presses of the lists button open only the top list until
        // the flag is set again.
        g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = false;
    }

    /**
     * The dialog has no buttons and cannot be cancelled, so it stays until the activity goes away;
     * it does not quit anything itself.
     */
    private void displayQuitDialog(String strHeader) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setTitle(strHeader);
        dialog.setMessage("Will quit in 5 seconds!");
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * gravity, xPosition and yPosition are computed in onSeekBarActionDown and passed through to
     * PopupWrapper unchanged.
     */
    private void displayToastForSeekBar(String strMessage, int gravity, int xPosition, int yPosition) {
        if (!AccessibilityUtils.isTalkBackEnabled(this))
            PopupWrapper.displayPopup(this, strMessage, gravity, xPosition, yPosition);
    }

    /**
     * bTrimStartPoint goes in the extra "TrimLoops_IsStartPoint", so TrimLoopsActivity knows
     * whether the start or the end point is being trimmed.
     */
    private void displayTrimDialogWrapper(boolean bTrimStartPoint)
    {
        Intent intent = new Intent(this,TrimLoopsActivity.class);
        intent.putExtra("TrimLoops_IsStartPoint",bTrimStartPoint);

        startActivity(intent);
    }

    /**
     * Runs on the ReachedEOF broadcast while playing, and from onResume when that broadcast came
     * while the activity was away. It leaves the player stopped at the loop start or the track
     * start, with the timer stopped and the views redrawn.
     */
    private void doStuffForEOF() // stop
    {
        handleStop();

        if (m_playerModel.GetLoopOn())
            m_playerModel.Rewind(m_playerModel.GetStartPosition());
        else
            m_playerModel.Rewind(0.0f);
        // Zero is right in both cases, because with looping on the cue slider measures from the
        // loop start, which is where the player was just rewound.
        cueSlider.setProgress(0);

        updateControls();
        updateRealTimeControls(m_playerModel.GetCurrentPosition());
    }

    // GUI
    private String formatMixString() {
        // Mix 0.3 gives iMix 30 and the text "70/30". The cast truncates, so 0.299 gives "71/29".
        int iMix = (int) (m_playerModel.GetMix() * 100.0f);
        return String.format(Locale.getDefault(), "%d/%d", 100 - iMix, iMix);
    }

    private String formatMixStringForAnnouncement() {
        int iMix = (int) (m_playerModel.GetMix() * 100.0f);
        return String.format(Locale.getDefault(), "Left %d Right %d", 100 - iMix, iMix);
    }

    private String formatPitchString() {
        float fPitch = m_playerModel.GetPitch();
        // Values within 0.01 of zero are forced to exactly 0, so a tiny negative value such as
        // -0.004 prints "0.00" instead of "-0.00". Locale.US always uses a dot as the decimal
        // separator.
        if (Math.abs(fPitch) < 0.01)
            fPitch = 0.0f;
        return String.format(Locale.US, "%.2f", fPitch);
    }

    private String formatSpeedString() {
        // The time stretch is inverted into a speed percentage: stretch 2.0 gives "50 %", and 0.8
        // gives "125 %".
        float fSpeed = 100.0f / m_playerModel.GetTimeStretch();
        return String.format(Locale.getDefault(), "%.0f %%", fSpeed);
    }

    /**
     * fRatio is a position ratio. bLoop makes it relative to the loop when looping is on, bLeft
     * returns the remaining time instead of the elapsed time, and bMillis adds milliseconds. With
     * no file open the total is 0, so every form shows zero.
     */
    private String formatTimeString(float fRatio, boolean bLoop, boolean bLeft, boolean bMillis) {
        float fSeconds = 0, fMaxSeconds = 0;

        if (m_playerModel.IsOpen())
            fMaxSeconds = m_playerModel.GetTotalPlayingTime();

        // Whole-track case: elapsed time is total × ratio and remaining time is measured to the
        // track end; the loop branch below replaces both.
        fSeconds = fMaxSeconds * fRatio;
        float fSecondsLeft = fMaxSeconds - fSeconds;

        if (bLoop && m_playerModel.GetLoopOn()) {
            float fStartRatio = m_playerModel.GetStartPosition();
            float fEndRatio = m_playerModel.GetEndPosition();

            // Maps a loop-relative ratio back to the track. For example, a loop from 0.2 to 0.6 on
            // a 100 s track with fRatio 0.5 gives 0.4, so 40 s elapsed and 60 − 40 = 20 s left to
            // the loop end.
            fRatio = fStartRatio + (fEndRatio - fStartRatio) * fRatio;
            fSeconds = fMaxSeconds * fRatio;
            fSecondsLeft = fMaxSeconds * fEndRatio - fSeconds;
        }

        if (!bLeft) {
            int nSeconds = (int) fSeconds;
            int nMinutes = nSeconds / 60;
            int nSmallSeconds = nSeconds % 60;
            int nMilliseconds = (int) ((fSeconds - nSeconds) * 1000.0f);
            int nHours = nMinutes / 60;

            if (!bMillis) {
                // From one hour up, the format changes to hours.minutes and drops the seconds:
                // 3725 s gives 62 minutes, 1 hour, 2 minutes, so "1.02".
                if (nHours >= 1) {
                    nMinutes %= 60;
                    return String.format(Locale.getDefault(), "%d.%02d", nHours, nMinutes);
                } else {
                    // Under one hour it is minutes:seconds, e.g. 125 s gives "2:05".
                    return String.format(Locale.getDefault(), "%d:%02d", nMinutes, nSmallSeconds);
                }
            } else {
                if (nHours >= 1) {
                    nMinutes %= 60;
                    // Milliseconds come from the fraction after truncation: 65.5 s gives
                    // "1:05:500", and 3725.25 s gives "1.2:05:250".
                    return String.format(Locale.getDefault(), "%d.%d:%02d:%03d", nHours,
                            nMinutes, nSmallSeconds, nMilliseconds);
                } else {
                    return String.format(Locale.getDefault(), "%d:%02d:%03d", nMinutes,
                            nSmallSeconds,
                            nMilliseconds);
                }
            }
        } else {
            int nSeconds = (int) fSecondsLeft;
            int nMinutes = nSeconds / 60;
            int nSmallSeconds = nSeconds % 60;
            int nHours = nMinutes / 60;

            // Zero remaining is printed with a leading space instead of a minus sign, " 0:00", so
            // the text keeps the width of the negative forms.
            if (nHours == 0 && nMinutes == 0 && nSmallSeconds == 0)
                return String.format(Locale.getDefault(), " %d:%02d", nMinutes,
                        nSmallSeconds);
            else
            if (nHours >= 1) {
                nMinutes %= 60;
                // Remaining time is shown with a minus sign: 3725 s left gives "-1.02", and 75 s
                // left gives "-1:15".
                return String.format(Locale.getDefault(), "-%d.%02d", nHours, nMinutes);
            } else {
                return String.format(Locale.getDefault(), "-%d:%02d", nMinutes, nSmallSeconds);
            }
        }
    }

    /**
     * Toggles the player through PlayStop. Starting records the start-up time and starts the GUI
     * timer. Stopping stops the timer and, when bRewind is set and a rewind amount is configured,
     * steps back that many seconds, never before the start position.
     */
    private void handlePlayStop(boolean bRewind, boolean bCallValidButtonAction) {
        long startTimeMs = System.currentTimeMillis();

        // Read before the toggle, because after PlayStop IsPlaying has already changed.
        boolean bWasPlaying = m_playerModel.IsPlaying();

        m_playerModel.PlayStop(false, bCallValidButtonAction);

        if (!bWasPlaying) {
            // This is the elapsed time of the PlayStop call only, kept for the wait-between-loops
            // calculation.
            m_timeToStartPlaybackMS = System.currentTimeMillis() - startTimeMs;

            startMainTimerTask();
        } else {
            stopMainTimerTask();

            float fRatio = m_playerModel.GetCurrentPosition();

            // rewind now a bit
            if (bRewind && AmazingApplication.rewindOnStopSec > 0) {
                // Seconds are turned into a ratio: on a 200 s track, rewinding 2 s from 0.5 gives
                // 0.5 − 2/200 = 0.49.
                fRatio = fRatio - 1.0f / m_playerModel.GetTotalPlayingTime()
                        * AmazingApplication.rewindOnStopSec;
                if (fRatio < m_playerModel.GetStartPosition())
                    fRatio = m_playerModel.GetStartPosition();
                m_playerModel.SetCurrentPosition(fRatio);

                // reset the display
                updateRealTimeControls(m_playerModel.GetCurrentPosition());
            }
        }
    }

    /**
     * Stopping, or starting with no delay configured, toggles at once. Otherwise a count-down
     * dialog runs first, and its click callback does the toggle with rewind off.
     */
    private void handlePlayStopButton()
    {
        if(AmazingApplication.delayBeforePlaybackSeconds == 0 || m_playerModel.IsPlaying())
            handlePlayStop(true, true);
        else
            m_amazingApplication.countDownAlertDialog.showIt(this, CountDownAlertDialog.CountDownType.DelayPlayback,"Delay Playback",AmazingApplication.delayBeforePlaybackSeconds);
    }

    /**
     * Stops only if playing, but always cancels the GUI timer; stopMainTimerTask redraws the
     * controls when a timer task existed.
     */
    private void handleStop() {
        if (m_playerModel.IsPlaying()) {
            m_playerModel.StopPlayback();
        }

        stopMainTimerTask();
    }

    /**
     * setContentView creates new views, so this must run after every setContentView (onCreate and
     * onConfigurationChanged) to replace the stale references and reattach listeners. Views
     * missing from a layout are null-checked only where that layout variation is expected.
     */
    private void loadAllControls()
    {
        //
        // PUSH BUTTONS
        //
        Button pickButton = (Button) findViewById(R.id.buttonPick);
        pickButton.setOnClickListener(pickListener);

        buttonDSP = (Button)findViewById(R.id.buttonDSP);
        if(buttonDSP != null)
            buttonDSP.setOnClickListener(anyListener);
        buttonLists = (Button) findViewById(R.id.buttonLists);
        buttonLists.setOnClickListener(anyListener);

        buttonPlayStop = (ImageButton) findViewById(R.id.buttonPlayStop);
        buttonPlayStop.setOnClickListener(anyListener);

        buttonRewind = (ImageButton) findViewById(R.id.buttonRewind);
        buttonRewind.setOnClickListener(anyListener);

        // long button
        buttonForward = (ImageButton) findViewById(R.id.buttonForward);
        // Forward and backward get both listeners: the touch listener handles press and hold, and
        // the click listener handles the single step used with TalkBack.
        buttonForward.setOnTouchListener(onTouchListener);
        buttonForward.setOnClickListener(anyListener);

        buttonBackward = (ImageButton) findViewById(R.id.buttonBackward);
        buttonBackward.setOnTouchListener(onTouchListener);
        buttonBackward.setOnClickListener(anyListener);

        // long button
        buttonStartPoint = (ImageButton) findViewById(R.id.buttonStartPoint);
        buttonStartPoint.setOnClickListener(anyListener);
        // Start and end point use all three listeners: touch records the press time, click sets
        // the point using the held duration, and long click opens the trim screen.
        buttonStartPoint.setOnLongClickListener(anyLongListener);
        buttonStartPoint.setOnTouchListener(onTouchListener);

        // long button
        buttonEndPoint = (ImageButton) findViewById(R.id.buttonEndPoint);
        buttonEndPoint.setOnClickListener(anyListener);
        buttonEndPoint.setOnLongClickListener(anyLongListener);
        buttonEndPoint.setOnTouchListener(onTouchListener);

        buttonLoop = (ImageButton) findViewById(R.id.buttonLoop);
        buttonLoop.setOnClickListener(anyListener);

        buttonStoreLoop = (ImageButton) findViewById(R.id.buttonStoreLoop);
        buttonStoreLoop.setOnClickListener(anyListener);

        buttonHalfLoop = (ImageButton) findViewById(R.id.buttonHalfLoop);
        buttonHalfLoop.setOnClickListener(anyListener);

        buttonDoubleLoop = (ImageButton) findViewById(R.id.buttonDoubleLoop);
        buttonDoubleLoop.setOnClickListener(anyListener);

        buttonSlideLoopForward = (ImageButton) findViewById(R.id.buttonSlideLoopForward);
        buttonSlideLoopForward.setOnClickListener(anyListener);

        buttonSlideLoopBackward = (ImageButton) findViewById(R.id.buttonSlideLoopBackward);
        buttonSlideLoopBackward.setOnClickListener(anyListener);

        //
        // TEXT VIEWS - READ ONLY
        //
        textViewCurrentPosition = (TextView) findViewById(R.id.textViewCurrentPosition);
        textViewSongTitle = (TextView) findViewById(R.id.textViewSongTitle);
        textViewTimeLeft = (TextView) findViewById(R.id.textViewTimeLeft);

        textViewLoopStartTime = (TextView) findViewById(R.id.textViewLoopStartTime);
        textViewLoopEndTime = (TextView) findViewById(R.id.textViewLoopEndTime);

        textViewLoopStartLabel = (TextView) findViewById(R.id.textViewLoopStartLabel);
        textViewLoopEndLabel = (TextView) findViewById(R.id.textViewLoopEndLabel);

        //
        // SLIDERS
        //
        cueSlider = (MySeekBar) findViewById(R.id.cueSlider);
        setMySeekBarDefault(cueSlider);
        startSlider = (MySeekBar) findViewById(R.id.startSlider);
        setMySeekBarDefault(startSlider);
        endSlider = (MySeekBar) findViewById(R.id.endSlider);
        setMySeekBarDefault(endSlider);
        // The end slider starts at its maximum, so before a file or loop is applied the loop
        // covers the whole track.
        endSlider.setProgress(endSlider.getMax());

        speedSlider = (MySeekBar) findViewById(R.id.speedSlider);
        if(speedSlider != null)
            setMySeekBarDefault(speedSlider);

        pitchSlider = (MySeekBar) findViewById(R.id.pitchSlider);
        if(pitchSlider != null)
            setMySeekBarDefault(pitchSlider);

        mixSlider = (MySeekBar) findViewById(R.id.mixSlider);
        if(mixSlider != null)
            setMySeekBarDefault(mixSlider);

        // Only all three sliders together count as inline DSP controls; a layout with one or two
        // of them falls back to the buttonDSP path.
        if(speedSlider != null && pitchSlider != null && mixSlider != null)
            m_bHaveDSPControls = true;
        else
            m_bHaveDSPControls = false;

        textViewSpeedValue = (TextView) findViewById(R.id.textViewSpeedValue);
        textViewPitchValue = (TextView) findViewById(R.id.textViewPitchValue);
        textViewMixValue = (TextView) findViewById(R.id.textViewMixValue);

        textViewMixLabel = (TextView) findViewById(R.id.textViewMixLabel);
        textViewPitchLabel = (TextView) findViewById(R.id.textViewPitchLabel);
        textViewSpeedLabel = (TextView) findViewById(R.id.textViewSpeedLabel);
    }

    /**
     * setAlpha takes a value from 0 to 255, so disabled buttons are drawn at about a fifth of full
     * opacity.
     */
    private void myImageButtonSetEnabled(ImageButton thebutton, boolean enabled) {
        thebutton.setEnabled(enabled);
        thebutton.setAlpha(enabled ? 255 : 50);
    }

    /**
     * Seeds the seconds counter from the player and takes one initial step of
     * forwRewInitialTouchValueSeconds. While one button is held, a touch on the other is ignored,
     * except on the TalkBack click path. Only real touches start the repeating timer; the click
     * path takes a single step.
     */
    private void oneSecForwardBackwardTouchDownAction(View view, boolean bCallValidButtonAction) {
        m_bSkipCueSliderUpdating = true;

        m_fScrollTimerValueSeconds = m_playerModel.GetCurrentPosition()
                * m_playerModel.GetTotalPlayingTime();
        if (view == buttonForward) {
            if (!mbOneSecBackwardButtonHeldDown || bCallValidButtonAction) {
                mbOneSecForwardButtonHeldDown = true;
                oneSecForwardOrBackward(true, AmazingApplication.forwRewInitialTouchValueSeconds);
            }
        } else if (view == buttonBackward)
            if (!mbOneSecForwardButtonHeldDown || bCallValidButtonAction) {
                mbOneSecBackwardButtonHeldDown = true;
                oneSecForwardOrBackward(false, AmazingApplication.forwRewInitialTouchValueSeconds);
            }
        mForwardBackwardTimerCounter = 0;

        // don't add the repeated action when tocuhing the fast forward rewind
        // screen buttons
        if (!bCallValidButtonAction)
            startScrollTimerTask();
    }

    /**
     * Touch path: clears the flag of the lifted button and stops the scroll timer. Click path:
     * clears both flags. Either way, the accumulated seconds become the player position, e.g. 90 s
     * on a 180 s track gives 0.5.
     */
    private void oneSecForwardBackwardTouchUpAction(View view, boolean bCallValidButtonAction) {
        if (!bCallValidButtonAction) {
            if (view == buttonForward) {
                mbOneSecForwardButtonHeldDown = false;
            } else if (view == buttonBackward)
                mbOneSecBackwardButtonHeldDown = false;
            stopScrollTimerTask();
        } else
            mbOneSecForwardButtonHeldDown = mbOneSecBackwardButtonHeldDown = false;

        float fCurrentPositionRatio = m_fScrollTimerValueSeconds
                / m_playerModel.GetTotalPlayingTime();
        m_playerModel.SetCurrentPosition(fCurrentPositionRatio);
        updateRealTimeControls(fCurrentPositionRatio);

        m_bSkipCueSliderUpdating = false;
    }

    /**
     * Steps the working seconds by fAmount and clamps them to the loop, or to the track when
     * looping is off. With forwardRewindMayExtendLoop set, a step across a loop edge moves that
     * edge to one step past its old place instead, within the track. The slider, model, label and
     * nudge value are kept in step with the moved edge.
     */
    private void oneSecForwardOrBackward(boolean bForward, float fAmount) {
        float fMaxSeconds = m_playerModel.GetTotalPlayingTime();

        m_fScrollTimerValueSeconds += bForward ? fAmount : -fAmount;

        float fInnerMin, fInnerMax;

        float fStartRatio, fEndRatio;
        fInnerMin = 0.0f;
        fInnerMax = fMaxSeconds;

        if (m_playerModel.GetLoopOn()) {
            fStartRatio = m_playerModel.GetStartPosition();
            fEndRatio = m_playerModel.GetEndPosition();

            fInnerMin = fStartRatio * fMaxSeconds;
            fInnerMax = fEndRatio * fMaxSeconds;

            if (AmazingApplication.forwardRewindMayExtendLoop) {
                if (bForward && m_fScrollTimerValueSeconds > fInnerMax) {
                    // Example: loop end at 60 s, working value 59.5 s, step 1 s. The value becomes
                    // 60.5 > 60, so the new end is 60 + 1 = 61 s, capped at the track length.
                    m_fScrollTimerValueSeconds = fInnerMax + fAmount;
                    if (m_fScrollTimerValueSeconds > fMaxSeconds)
                        m_fScrollTimerValueSeconds = fMaxSeconds;

                    fEndRatio = m_fScrollTimerValueSeconds / fMaxSeconds;

                    endSlider.setProgress((int) (startSlider.getMax() * fEndRatio));
                    m_playerModel.SetEndPosition(fEndRatio);
                    // update the loop end time
                    updateStartOrEndSliderLabels(textViewLoopEndTime, m_playerModel.GetEndPosition(), textViewLoopEndLabel);

                    // The clamp below uses the moved edge, so after the extension the position
                    // sits exactly on the new loop end.
                    fInnerMax = fEndRatio * fMaxSeconds; // since we might have capped

                    // if we changed anything -
                    updateCueSliderNudgeValue();
                } else if (!bForward && m_fScrollTimerValueSeconds < fInnerMin) {
                    // Mirror case: a loop start at 10 s and a step back from 10.5 s to 9.5 s move
                    // the start to 9 s, with a floor of 0.
                    m_fScrollTimerValueSeconds = fInnerMin - fAmount;
                    if (m_fScrollTimerValueSeconds < 0.0f)
                        m_fScrollTimerValueSeconds = 0.0f;

                    fStartRatio = m_fScrollTimerValueSeconds / fMaxSeconds;
                    startSlider.setProgress((int) (startSlider.getMax() * fStartRatio));
                    m_playerModel.SetStartPosition(fStartRatio);

                    // update the loop start time
                    updateStartOrEndSliderLabels(textViewLoopStartTime, m_playerModel.GetStartPosition(), textViewLoopStartLabel);

                    fInnerMin = fStartRatio * fMaxSeconds; // since we might
                    // have capped

                    // if we changed anything -
                    updateCueSliderNudgeValue();
                }
            }
        }
        // cap everything
        if (m_fScrollTimerValueSeconds < fInnerMin)
            m_fScrollTimerValueSeconds = fInnerMin;
        else if (m_fScrollTimerValueSeconds > fInnerMax)
            m_fScrollTimerValueSeconds = fInnerMax;

        // Only the display follows each step; the player itself is repositioned in
        // oneSecForwardBackwardTouchUpAction.
        updateRealTimeControls(m_fScrollTimerValueSeconds / fMaxSeconds);
    }

    private void registerBroadcastReceivers() {
        // All actions go to the single mMessageReceiver, which dispatches on the action string.
        // onDestroy removes every registration with one unregisterReceiver call.
        if (mbIsBroadcastReceiverRegistered)
            return;
        mbIsBroadcastReceiverRegistered = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("ReachedEOF"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Update_CueSlider"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Update_StartSlider"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Update_EndSlider"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Update_Controls"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Update_LoopButtons"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(AmazingApplication.app_not_licensed_Intent_String));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(AmazingApplication.unsupported_processor_Intent_String));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("SpotifyTrackSelected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Stop_Playback_Intent_String"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Play_Stop_Playback_Intent_String"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Player_Initialized_Failed_Intent_String"));

    }

    // AudioManager or focus
    private void requestAudioFocus(boolean bRequest) {
        // When mixing with other audio is enabled, focus is given up whatever bRequest asks, and
        // the result is not checked.
        if (AmazingApplication.bMixWithOtherAudio) {
            mAudioManager.abandonAudioFocus(this);
            return;
        } else {
            int r = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
            if (bRequest)
                r = mAudioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            else
                r = mAudioManager.abandonAudioFocus(this);

            // A refused request or abandon is only logged; playback goes on either way.
            if (r != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                Log.e(logtag, "AUDIOFOCUS_REQUEST_GRANTED FAILED!!!!!");
        }
    }

    /**
     * Produces "Start position 1:05 End position 2:10", or with only appendEnd " End position
     * 2:10" with a leading space. The times ignore the loop mapping and have no milliseconds.
     */
    private void sendStartEndPositionAccessibilityAnnouncement(boolean appendStart, boolean appendEnd) {
        String strStartPosition = formatTimeString(m_playerModel.GetStartPosition(), false, false, false);
        String strEndPosition = formatTimeString(m_playerModel.GetEndPosition(), false, false, false);

        String strToSend = "";

        if (appendStart)
            strToSend = "Start position " + strStartPosition;
        if (appendEnd) {
            strToSend += " End position ";
            strToSend += strEndPosition;
        }
        AccessibilityUtils.sendAccessibilityTextHandler(getApplicationContext(), strToSend);
    }

    /**
     * Enables the slide, double and half buttons from the loop geometry. Slide forward needs a
     * whole further loop length before 1.0, slide backward a whole loop length after 0, double
     * needs the doubled loop to fit, and half needs the halved loop to last at least 0.999 s.
     * Looping off disables all four, whatever the geometry.
     */
    private void setLoopButtonsState() {
        if (!m_playerModel.IsOpen())
            return;
        boolean bLoop = m_playerModel.GetLoopOn();

        float fStartPosition, fLoopSize;
        fStartPosition = m_playerModel.GetStartPosition();
        fLoopSize = m_playerModel.GetEndPosition() - fStartPosition;

        // The 1e-5 tolerance lets a loop that ends exactly at 1.0 after rounding still slide. For
        // example, start 0.4 with size 0.3 gives 1.0 ≤ 1.00001, so slide is enabled; start 0.5
        // gives 1.1, so slide is disabled.
        myImageButtonSetEnabled(buttonSlideLoopForward, !(fStartPosition + 2.0f * fLoopSize > 1.0f + 1e-5f));
        myImageButtonSetEnabled(buttonSlideLoopBackward, !(fStartPosition - fLoopSize < 0.0f - 1e-5f));

        if (!bLoop) {
            myImageButtonSetEnabled(buttonSlideLoopForward, false);
            myImageButtonSetEnabled(buttonSlideLoopBackward, false);
        }

        // The double check has no tolerance, so a doubled loop that overshoots 1.0 by any rounding
        // error disables the button.
        myImageButtonSetEnabled(buttonDoubleLoop, !(fStartPosition + 2.0f * fLoopSize > 1.0f));

        double fInSeconds = fLoopSize * m_playerModel.GetTotalPlayingTime();
        // A loop of 1.8 s halves to 0.9 s < 0.999, so half is disabled; 2.0 s halves to 1.0 and
        // stays enabled.
        myImageButtonSetEnabled(buttonHalfLoop, !((float) (fInSeconds / 2.0) < 0.999f));
        if (!bLoop) {
            myImageButtonSetEnabled(buttonHalfLoop, false);
            myImageButtonSetEnabled(buttonDoubleLoop, false);
        }
    }

    /**
     * yes or no to m_bAcceptDoubleTaps
     */
    private void setMySeekBarDefault(MySeekBar seekbar) {
        // Every slider reports to this activity. The position sliders start with a nudge of 100
        // and no double tap; updateCueSliderNudgeValue later replaces their nudge per track. Each
        // DSP slider accepts a double tap, which resets it to the middle, and gets its own nudge
        // and keyboard step.
        seekbar.setDelegate(this);
        seekbar.m_bSmartSlider = true;
        seekbar.m_bTapAywhere = AmazingApplication.bSliderTapAnywhere;
        seekbar.m_bAcceptDoubleTaps = false;
        seekbar.m_bUseMostProbableValue = true;
        seekbar.m_bNudgeValue = AmazingApplication.bSliderEnableNudgeValue;

        seekbar.m_TheNudgeValue = 100.0f;

        if (seekbar == mixSlider) {
            seekbar.m_bAcceptDoubleTaps = true;
            // For a max of 1000: the mix nudge is 100 with a key step of 10, pitch uses 1000/24 =
            // 41 for both, and speed nudges by 20 with a key step of 1000/175 = 5.
            seekbar.m_TheNudgeValue = seekbar.getMax() / 10;
            seekbar.setKeyProgressIncrement(seekbar.getMax() / 100);
        } else if (seekbar == pitchSlider) {
            seekbar.m_bAcceptDoubleTaps = true;
            seekbar.m_TheNudgeValue = seekbar.getMax() / 24;
            seekbar.setKeyProgressIncrement(seekbar.getMax() / 24);
        } else if (seekbar == speedSlider) {
            seekbar.m_bAcceptDoubleTaps = true;
            seekbar.m_TheNudgeValue = seekbar.getMax() * 0.02f; // 2%
            seekbar.setKeyProgressIncrement(seekbar.getMax() / 175);
        }
    }

    /**
     * Uses the ID3 info from the media store when the path maps to a media URI and the info is
     * non-empty; otherwise it uses the last path component, e.g. "/Music/a.mp3" gives "a.mp3".
     */
    private void setSongTitle(String strTrackFile) {
        mCurrentSongTitle = "";
        Uri uri = MyMediaUtils.getAudioUriFromFilePath(strTrackFile, getContentResolver());
        if (uri != null)
            mCurrentSongTitle =  MyMediaUtils.getID3Info(uri,getContentResolver());
        if (mCurrentSongTitle.isEmpty())
            mCurrentSongTitle = MyStringUtils.lastPathComponent(strTrackFile);
    }

    /**
     * Schedules a fixed-rate task with no initial delay. Each tick only posts to the main thread,
     * where the cue slider is refreshed while playing and not blocked by a drag or a held step. If
     * the timer has already been cancelled, schedule throws and the exception is printed.
     */
    private void startMainTimerTask() {
        if (m_bMainTimerRunning) // can be for crazy fast 2 finger clicks
        {
            Log.e("ASD_app",
                    "MainActivity startMainTimerTask(): trying to start but already running - it's OK");
            return;
        }

        mMainTimerTask = new TimerTask() {
            @Override
            public void run() {
                m_bMainTimerRunning = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_playerModel.IsPlaying())
                            if (!m_bSkipCueSliderUpdating)
                                updateRealTimeControls(m_playerModel.GetCurrentPosition());
                    }
                });
            }
        };
        try {
            mainGuiTimer.schedule(mMainTimerTask, 0,
                    CUE_SLIDER_TIMER_UPDATE_INTERVAL_MS);
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    /**
     * Each 50 ms tick counts up, and a one-second step is taken every nTicksPerStep ticks, so
     * holding speeds up the scroll. Ticks 1–9 step every 10 ticks (one second per 500 ms), then
     * every 5, 4, 3 and 2 ticks, and from tick 48 every tick (one second per 50 ms).
     */
    private void startScrollTimerTask() {
        if (m_bScrollTimerRunning) // can be for crazy fast 2 finger clicks
        {
            Log.e("ASD_app",
                    "startScrollTimerTask() m_bScrollTimerRunning == true - this is a bug!");
            return;
        }

        mScrollTimerTask = new TimerTask() {
            @Override
            public void run() {
                m_bScrollTimerRunning = true;
                ScrollHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int nTicksPerStep = 0;

                        mForwardBackwardTimerCounter++;

                        // the longer the button is held, the more often we step
                        if (mForwardBackwardTimerCounter < 10)
                            nTicksPerStep = 10;
                        else if (mForwardBackwardTimerCounter < 18)
                            nTicksPerStep = 5;
                        else if (mForwardBackwardTimerCounter < 24)
                            nTicksPerStep = 4;
                        else if (mForwardBackwardTimerCounter < 36)
                            nTicksPerStep = 3;
                        else if (mForwardBackwardTimerCounter < 48)
                            nTicksPerStep = 2;
                        else
                            nTicksPerStep = 1;

                        // At tick 20, nTicksPerStep is 4 and 20 % 4 == 0, so a step is taken; at
                        // tick 21 there is none. A step needs one of the held flags, so a lift
                        // already handled on the main thread stops further steps.
                        if (mForwardBackwardTimerCounter % nTicksPerStep == 0) {
                            // use seconds and float
                            if (mbOneSecForwardButtonHeldDown)
                                oneSecForwardOrBackward(true, 1.0f);
                            else if (mbOneSecBackwardButtonHeldDown)
                                oneSecForwardOrBackward(false, 1.0f);
                        }
                    }
                });
            }
        };
        // This schedule call has no try, so it throws if ScrollGuiTimer was already cancelled in
        // onDestroy.
        ScrollGuiTimer.schedule(mScrollTimerTask, 0, SCROLL_TIMER_UPDATE_INTERVAL_MS);
    }

    /**
     * The flag is cleared first. The redraw happens only if a task existed, so the play/pause icon
     * is updated once when playback stops.
     */
    private void stopMainTimerTask() {
        m_bMainTimerRunning = false;

        if (mMainTimerTask != null) {
            mMainTimerTask.cancel();
            mMainTimerTask = null;

            updateControls();
        }
    }

    /**
     * The last redraw shows the player's own position, since the working seconds may already have
     * been written back.
     */
    private void stopScrollTimerTask() {
        m_bScrollTimerRunning = false;

        if (mScrollTimerTask != null) {
            mScrollTimerTask.cancel();
            mScrollTimerTask = null;

            // also one last update after a scroll
            updateRealTimeControls(m_playerModel.GetCurrentPosition());
        }
    }

    /**
     * Full redraw from the model: enabling by open file, loop and bypass; DSP slider positions;
     * play/pause and loop icons looked up by drawable name; loop slider positions and key steps;
     * loop button state; DSP texts; loop time labels. Most handlers call it last.
     */
    private void updateControls() {
        textViewSongTitle.setText(mCurrentSongTitle);

        boolean bIsOpen = m_playerModel.IsOpen(), bLoop = m_playerModel.GetLoopOn();

        if(m_bHaveDSPControls)
        {
            // Speed and pitch are off while the model is bypassed; mix is off for mono files,
            // where there is no left/right balance to change.
            speedSlider.setEnabled(bIsOpen && !m_playerModel.GetBypass());
            textViewSpeedLabel.setEnabled(speedSlider.isEnabled());
            textViewSpeedValue.setEnabled(speedSlider.isEnabled());

            pitchSlider.setEnabled(bIsOpen && !m_playerModel.GetBypass());
            textViewPitchLabel.setEnabled(pitchSlider.isEnabled());
            textViewPitchValue.setEnabled(pitchSlider.isEnabled());

            mixSlider.setEnabled(bIsOpen && !m_playerModel.IsMonoFile());
            textViewMixValue.setEnabled(mixSlider.isEnabled());
            textViewMixLabel.setEnabled(mixSlider.isEnabled());

            speedSlider.setProgress(m_playerModel.GetSliderPositionFromTimeStretch(AmazingApplication.bLimitSpeedRange));
            pitchSlider.setProgress(m_playerModel.GetSliderPositionFromPitch(AmazingApplication.bLimitPitchRange));
            mixSlider.setProgress(m_playerModel.GetSliderPositionFromMix());
        }
        else
            buttonDSP.setEnabled(bIsOpen && !m_playerModel.GetBypass());

        cueSlider.setEnabled(bIsOpen);

        startSlider.setEnabled(bIsOpen);
        endSlider.setEnabled(bIsOpen);

        myImageButtonSetEnabled(buttonStartPoint, bIsOpen);
        myImageButtonSetEnabled(buttonEndPoint, bIsOpen && bLoop);

        myImageButtonSetEnabled(buttonLoop, bIsOpen);
        myImageButtonSetEnabled(buttonStoreLoop, bIsOpen && bLoop);
        myImageButtonSetEnabled(buttonHalfLoop, bIsOpen && bLoop);
        myImageButtonSetEnabled(buttonDoubleLoop, bIsOpen && bLoop);
        myImageButtonSetEnabled(buttonSlideLoopBackward, bIsOpen && bLoop);
        myImageButtonSetEnabled(buttonSlideLoopForward, bIsOpen && bLoop);
        myImageButtonSetEnabled(buttonRewind, bIsOpen);
        myImageButtonSetEnabled(buttonForward, bIsOpen);
        myImageButtonSetEnabled(buttonBackward, bIsOpen);
        myImageButtonSetEnabled(buttonPlayStop, bIsOpen);

        // update the play stop button
        boolean bPlaying = m_playerModel.IsPlaying();
        // The drawables are found by name at run time, so the resources "pause", "play", "loop"
        // and "noloop" must exist.
        int nIconNumber = getResources().getIdentifier(
                bPlaying ? "pause" : "play", "drawable",
                getPackageName());
        buttonPlayStop.setImageResource(nIconNumber);

        // update the loop button
        nIconNumber = getResources().getIdentifier(bLoop ? "loop" : "noloop",
                "drawable", getPackageName());
        buttonLoop.setImageResource(nIconNumber);

        if (bIsOpen) {
            if (bLoop) {
                startSlider.setProgress((int) (m_playerModel.GetStartPosition() * startSlider.getMax()));
                endSlider.setProgress((int) (m_playerModel.GetEndPosition() * endSlider.getMax()));

                // The key step is one second of track: max 1000 on a 250 s track gives 4 units.
                // Tracks under one second truncate to 0 and are skipped, which avoids a division
                // by zero.
                int nSeconds = (int) m_playerModel.GetTotalPlayingTime();
                if (nSeconds != 0) {
                    startSlider.setKeyProgressIncrement(startSlider.getMax() / nSeconds);
                    endSlider.setKeyProgressIncrement(endSlider.getMax() / nSeconds);
                }
            }
        }

        // This second pass overrides the earlier setEnabled(bIsOpen), so the start and end sliders
        // end up usable only while looping.
        startSlider.setEnabled(bIsOpen && bLoop);
        endSlider.setEnabled(bIsOpen && bLoop);

        myImageButtonSetEnabled(buttonStoreLoop, bIsOpen && bLoop);
        setLoopButtonsState();

        updateDSPTextViews();

        updateStartOrEndSliderLabels(textViewLoopStartTime, m_playerModel.GetStartPosition(), textViewLoopStartLabel);
        updateStartOrEndSliderLabels(textViewLoopEndTime, m_playerModel.GetEndPosition(), textViewLoopEndLabel);

    }

    /**
     * The remaining time view may be missing from a layout, so it is filled only when present.
     */
    private void updateCueSliderLabels(float fRatio, boolean bIsLoop) {
        textViewCurrentPosition.setText(formatTimeString(fRatio, bIsLoop, false, false));
        if (textViewTimeLeft != null)
            textViewTimeLeft.setText(formatTimeString(fRatio, bIsLoop, true, false));
    }

    /**
     * Sets each position slider's nudge to one second: max divided by track seconds, with tracks
     * under 1 s counted as 1 s. While looping, the cue slider spans only the loop, so its second
     * is measured on the loop length. A loop shorter than 1 s keeps the previous cue nudge.
     * Example: max 1000, loop spanning 250 units of a 40 s track gives a 10 s loop and a nudge of
     * 100.
     */
    private void updateCueSliderNudgeValue() {
        if (m_playerModel.IsOpen()) {
            float fTotalSeconds = m_playerModel.GetTotalPlayingTime();
            if (fTotalSeconds < 1.0)
                fTotalSeconds = 1.0f;

            startSlider.m_TheNudgeValue = (float) startSlider.getMax() / fTotalSeconds;
            endSlider.m_TheNudgeValue = (float) endSlider.getMax() / fTotalSeconds;

            if (!m_playerModel.GetLoopOn())
                cueSlider.m_TheNudgeValue = (float) cueSlider.getMax() / fTotalSeconds;
            else {
                // what we do here is to logically assume if the cueslider
                // snaps to us - it's
                // just as if we were setting a normal track - same as above
                float fLoopDurationSeconds = fTotalSeconds
                        * ((float) (endSlider.getProgress() - startSlider
                                .getProgress()) / cueSlider.getMax());

                if (fLoopDurationSeconds >= 1.0)
                    cueSlider.m_TheNudgeValue = (float) cueSlider.getMax()
                            / fLoopDurationSeconds;
            }
        }
    }

    private void updateDSPTextViews()
    {
        if(m_bHaveDSPControls)
        {
            textViewSpeedValue.setText(formatSpeedString());
            textViewPitchValue.setText(formatPitchString());
            textViewMixValue.setText(formatMixString());
        }
    }

    /**
     * Turns a track ratio into what the cue slider shows: while looping, the position relative to
     * the loop, e.g. 0.4 in a 0.2–0.6 loop gives 0.5. A zero-length loop leaves the ratio
     * unchanged. Exceptions are caught and printed, so a timer tick cannot throw out of here.
     */
    private void updateRealTimeControls(float fPosition) {
        try {
            if (m_playerModel.IsOpen()) {
                // update the current position slider
                if (m_playerModel.GetLoopOn()) {
                    float fStartPositionPercent = m_playerModel.GetStartPosition();
                    float fLoopSize = m_playerModel.GetEndPosition() - fStartPositionPercent;

                    if (fLoopSize != 0.0f) {
                        fPosition = (fPosition - fStartPositionPercent) / fLoopSize;
                    }
                }

                updateCueSliderLabels(fPosition, m_playerModel.GetLoopOn());
                cueSlider.setProgress((int) (fPosition * cueSlider.getMax()));
                // The keyboard step is one second of playback, recomputed on each refresh because
                // the slider range depends on the track and loop.
                cueSlider.setKeyProgressIncrement((int) (cueSlider.getMax() / m_playerModel.GetTotalPlayingTime()));
            } else {
                // With no file open, the labels show zero time and the slider goes back to its
                // start.
                updateCueSliderLabels(0.0f, false);
                cueSlider.setProgress(0);
            }
        } catch (Exception E)
        {
            E.printStackTrace();
        }
    }

    /**
     * @param fPosition
     *            - in [0,1]
     */
    private void updateStartOrEndSliderLabels(TextView theView, float fPosition, TextView theLabelView)
    {
        // The loop time and its label are enabled only while a file is open and looping is on.
        // "0:00" is shown when nothing is open.
        boolean bEnable = m_playerModel.IsOpen() && m_playerModel.GetLoopOn() ? true : false;

        if(theView != null)
        {
            if (m_playerModel.IsOpen())
                theView.setText(formatTimeString(fPosition, false, false, false));
            else
                theView.setText("0:00");

            theView.setEnabled(bEnable);
        }
        if(theLabelView != null)
            theLabelView.setEnabled(bEnable);
    }

    private void updateToastForSeekBar(String strMessage) {
        if (!AccessibilityUtils.isTalkBackEnabled(this))
            PopupWrapper.updatePopup(strMessage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with the picker code resolves the chosen item to a path, stores the current
        // loop, stops playback and opens either a Spotify track or a local file. Redrawing happens
        // even when the result is not RESULT_OK. The Spotify login code is handled separately, and
        // only a failure is reported.
        if (requestCode == FILE_PICKER_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                // Without file permission the result is dropped, and the controls are not redrawn.
                if (!MyAndroidUtils.doFilePermissionRequestTest(this))
                    return;
                // Cleared first; only a pick that comes from a list sets it again below or in
                // tryToOpenFile.
                mLastUsedPlaylistIDString = null;
                try {
                    String realPath;
                    if (data.getData() != null) {
                        // A data URI that already points at a real file is used directly.
                        // Otherwise the content resolver helper is tried, and the raw URI path is
                        // the last fallback.
                        if (new File(data.getData().getPath()).isFile())
                            realPath = data.getData().getPath();
                        else
                            realPath = MyAudioUriUtils.getRealFilePathFromUri(this, data.getData());
                        if (realPath == null)
                            realPath = data.getData().getPath();
                    } else {
                        // Picks from list activities carry the track in the extra "TrackID_String"
                        // instead of a data URI. When that extra is missing, the placeholder "??"
                        // is logged and passed on as the path.
                        realPath = data.getExtras().getString("TrackID_String");
                        if (realPath == null) {
                            String dataString = "??";
                            Log.e("ASD_app", "MainActivity onActivityResult() SpotifyTracksActivity.Track_ID_Intent_String failed: realPath " + dataString);
                            realPath = dataString;
                        } else
                            mLastUsedPlaylistIDString = data.getStringExtra("PlaylistID_String");
                    }

                    handleStop();
                    // Set runs here while the old track is still loaded; tryToOpenFile runs Get
                    // after the new track opens. onPause and onCreate use the same Set/Get pair.
                    new ASDDefaultLoop(this, m_playerModel).Set();

                    if(SpotifyPlayerModel.IsSpotifyTrack(realPath)) {
                        m_amazingApplication.m_spotifyPlayerModel.SelectTrack(realPath);
                    } else {
                        // Opening a local file first tears down the Spotify player; Spotify tracks
                        // instead go to SelectTrack, and the "SpotifyTrackSelected" broadcast
                        // later opens them through tryToOpenFile.
                        m_amazingApplication.m_spotifyPlayerModel.DestroyPlayerAndCloseFile();
                        tryToOpenFile(data, realPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            updateControls();
            updateRealTimeControls(m_playerModel.GetCurrentPosition());
        }
        else if(requestCode == SpotifyAuthentication.REQUEST_CODE) {
            // Spotify login
            StringBuilder messageStr = new StringBuilder();
            if(SpotifyAuthentication.HandleResponse(this,resultCode, data, messageStr) == false)
                MyAndroidUtils.showSimpleOKDialog(this, "Spotify Login Failed", messageStr.toString());
        }
    }

    // ///////////////////////////////////////////////////////////////
    // LISTENERS
    // ///////////////////////////////////////////////////////////////
    @Override
    public void onAudioFocusChange(int arg0) {
        // Transient loss pauses playback. Regaining focus resumes only what that loss paused, and
        // only if no phone call state change happened in between, because the phone listener
        // handles resuming after calls.
        // Permanent loss gives focus up and stops.
        if (arg0 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            m_bDidCallStateChangeAfterLoosingAudioFocus = false;
            // Recorded before the pause, so the later gain resumes only playback that this loss
            // stopped.
            m_bPausedByFocusLoss = m_playerModel.IsPlaying();

            if (m_playerModel.IsPlaying()) {
                // bRewind is false, so when focus comes back playback continues from the exact
                // point where it paused.
                handlePlayStop(false, true);
            }
        } else if (arg0 == AudioManager.AUDIOFOCUS_GAIN) {
            // check if it's because of phone call
            if (m_bPausedByFocusLoss && !m_playerModel.IsPlaying() && !m_bDidCallStateChangeAfterLoosingAudioFocus)
                handlePlayStop(false, true);
            // The flags are cleared on every gain, so the next loss starts a fresh check.
            m_bDidCallStateChangeAfterLoosingAudioFocus = m_bPausedByFocusLoss = false;
        } else if (arg0 == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss gives focus up here too, so it has to be requested again before the
            // next play.
            requestAudioFocus(false);

            if (m_playerModel.IsPlaying())
                handlePlayStop(false, true);
        }
        // Runs for every focus change, including those with no effect, so the play/pause icon
        // always matches the model.
        updateControls();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity rebuilds its own layout on a configuration change, so all view references
        // are replaced. m_bFirst is not reset, so the button heights are not matched again.
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.activity_main);
        loadAllControls();
        updateControls();
        updateRealTimeControls(m_playerModel.GetCurrentPosition());
    }

    @Override // CountDownAlertDialogListener
    public void onCountDownAlertDialogClick(AlertDialog alertDialog, CountDownAlertDialog.CountDownType countDownType)
    {
        // Both count-down types toggle playback without rewind; only a delayed start passes
        // bCallValidButtonAction as true, while wait-between-loops passes false.
        handlePlayStop(false, (countDownType == CountDownAlertDialog.CountDownType.DelayPlayback));
        updateControls();
    }

    // ///////////////////////////////////////////////////////////////
    // LIFE CYCLE
    // ///////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The player model lives on the application object, so playback and its state outlive this
        // activity being destroyed and recreated.
        m_amazingApplication = (AmazingApplication)getApplication();
        m_playerModel = m_amazingApplication.m_playerModel;

        // On an unsupported processor, setup stops here, leaving the audio manager, controls and
        // receivers unset. onResume, onWindowFocusChanged, onPrepareOptionsMenu and onDestroy check
        // the same condition before using them.
        if (PlayerModel.runningOnUnsupportedProcessor())
            return;
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if(MyAndroidUtils.isTablet(this))
            this.setTitle(AmazingApplication.getAppName());
        else
            this.setTitle(AmazingApplication.getShortAppName());

        // Views are bound before the receivers are registered and before the intent and restore
        // steps below, which redraw and update views.
        loadAllControls();

        registerBroadcastReceivers();

        SharedPreferences myPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Static flag, so the first-run page opens only once per process, even if the activity is
        // created again.
        if (AmazingApplication.bFirstTimeRunning) {
            AmazingApplication.bFirstTimeRunning = false;
            Intent in = new Intent(this, WebViewActivity.class);
            in.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_FirstTimeRunning_long_Value);

            startActivity(in);
        }

        myPrefs.registerOnSharedPreferenceChangeListener(this);
        // Restores the browser start folder saved by tryToOpenFile, with the public music folder
        // as the default.
        mFileBrowserDefaultMusicPath = myPrefs
                .getString(
                        "FileBrowserDefaultMusicPathKey",
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MUSIC).getAbsolutePath());

        // the first time we run we try to load the default song
        if (!m_playerModel.IsOpen()) {
            String strDefaultSong = myPrefs.getString("LastUsedMusicFilePathKey", "");

            if(!SpotifyPlayerModel.IsSpotifyTrack(strDefaultSong)) {
                if (m_playerModel.OpenFile(strDefaultSong)) {
                    setSongTitle(strDefaultSong);
                    new ASDDefaultLoop(this, m_playerModel).Get();
                }
            }
        }

        // this handles incoming file requests - e.g. from an email attachment
        Intent intent = getIntent();

        // A VIEW intent with data is handed to onNewIntent, which imports or opens the file. The
        // intent is then replaced, so recreating the activity does not open it again.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (Intent.ACTION_VIEW.equals(action)) {
                    if (intent.getData() != null) {
                        // FILE PICKING HAPPENS THERE
                        onNewIntent(intent);
                    }
                }
            }
        }
        // make use of the intent just once:
        setIntent(new Intent());

        // The call listener stays registered for this activity's lifetime; onDestroy sets it back
        // to LISTEN_NONE.
        telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        // The media session service is started only from Lollipop on; a failure to start is
        // printed and leaves m_mssIntent set.
        if (m_sdkVersionInt >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                m_mssIntent = new Intent(this, ASDMediaSessionService.class);
                this.startService(m_mssIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver, the timers and the export and count-down dialogs are released before the
        // unsupported-processor check. The telephony, focus and service steps after it depend on
        // objects that onCreate sets up only on supported devices.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        mainGuiTimer.cancel();
        ScrollGuiTimer.cancel();
        if (PlayerModel.runningOnUnsupportedProcessor())
            return;

        // Stops call callbacks, so the listener no longer reaches into this destroyed activity.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        requestAudioFocus(false);

        // A running export or count-down keeps running on the application object; it is only
        // detached from this activity.
        if(m_amazingApplication.exportFile.m_bIsThreadRunning)
            m_amazingApplication.exportFile.clearContext();
        if(m_amazingApplication.countDownAlertDialog.isAnyTimerRunning())
            m_amazingApplication.countDownAlertDialog.clearContext();

        if(m_mssIntent != null)
            this.stopService(m_mssIntent);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Below Jelly Bean MR2, a styled condensed title is swapped for its plain String form
        // before the default handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            if (item.getTitleCondensed() != null)
                item.setTitleCondensed(item.getTitleCondensed().toString());

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onNewIntent(Intent intent) {

        // The null check runs before super.onNewIntent, which is not called for a null intent.
        if (intent == null)
            return;
        super.onNewIntent(intent);

        String action = intent.getAction();

        if (action != null && Intent.ACTION_VIEW.equals(action))
            try {
                final Uri intentUri = intent.getData();
                // Content URIs cannot be opened as paths, so the audio is copied into a folder
                // under the public Downloads folder. The copy's file URI is then sent through
                // onActivityResult as if it had been picked.
                if (ContentResolver.SCHEME_CONTENT.equals(intentUri.getScheme())) {
                    // Importing a file that was opened inside our app using a 3rd party app
                    // like Google Drive.
                    final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File newFile = MyFileUtils.importAudioFileFromUri(this, intentUri, dir, "Amazing Slow Downer/Imported Files");
                    if (newFile != null) {
                        intent = new Intent();
                        intent.setData(Uri.fromFile(newFile));
                        onActivityResult(FILE_PICKER_RESULT_CODE, Activity.RESULT_OK, intent);
                    }
                } else { // Could be just a file with a file URI scheme
                    // Other schemes are treated as file paths, and only an existing regular file
                    // is opened. Any exception, such as missing data, is caught and logged.
                    File fileToPlay = new File(intent.getData().getPath());
                    if (fileToPlay.isFile()) {
                        intent = new Intent();
                        intent.setData(Uri.fromFile(fileToPlay));
                        onActivityResult(FILE_PICKER_RESULT_CODE, Activity.RESULT_OK, intent);
                    }
                }
            } catch (Exception e) {
                Log.e(logtag, "onNewIntent Exception " + e.toString());
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_export_file:
                // The second argument selects export only (false) or export followed by mail
                // (true); onPrepareOptionsMenu enables both only when exporting is possible.
                m_amazingApplication.exportFile.doIt(this, false);
                return true;

            case R.id.menu_export_and_mail_file:
                m_amazingApplication.exportFile.doIt(this, true);
                return true;

            case R.id.menu_eq:
            {
                Intent intent = new Intent(this, NewEQActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.menu_settings:
                Intent in = new Intent(this, PrefsActivity.class);
                startActivity(in);
                return true;

            case R.id.menu_privacy_policy:
                try {
                    // Without a browser, startActivity throws ActivityNotFoundException, which is
                    // shown as a toast.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.appmaker.example/asd_android_privacy_policy.htm")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Failed to open browser.", Toast.LENGTH_LONG)
                            .show();
                }
                return true;

            case R.id.menu_help:
                in = new Intent(this, WebViewActivity.class);
                in.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_Help_long_Value);
                startActivity(in);
                return true;

            case R.id.menu_talkback_help:
                in = new Intent(this, WebViewActivity.class);
                in.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_TalkBack_Help_long_Value);
                startActivity(in);
                return true;

            case R.id.menu_about:
                in = new Intent(this, WebViewActivity.class);
                in.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_About_long_Value);
                startActivity(in);
                return true;

            case R.id.menu_asd_at_some_app_store:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.belnovio.asd")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Failed to open browser.", Toast.LENGTH_LONG)
                            .show();
                }
                return true;

            case R.id.menu_send_mail:
                ASDSendEmail sendMail = new ASDSendEmail(this);
                sendMail.sendTo("developer@appmaker.example");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the current loop on each pause, so it survives the process ending while the app
        // is in the background.
        new ASDDefaultLoop(this, m_playerModel).Set();

        View view = findViewById(android.R.id.content);
        // The screen may sleep while the activity is hidden; onResume sets it again from the
        // bAllowSleep preference.
        if (view != null)
            view.setKeepScreenOn(false);

        // Only the GUI refresh stops; playback in the model keeps going, and onResume restarts the
        // timer if it is still playing.
        stopMainTimerTask();

        // Dialogs of a running export or count-down are dismissed so they do not outlive the
        // hidden window; onResume redisplays the export dialog.
        if(m_amazingApplication.exportFile.m_bIsThreadRunning)
            m_amazingApplication.exportFile.dismissDialog();
        if(m_amazingApplication.countDownAlertDialog.isAnyTimerRunning())
            m_amazingApplication.countDownAlertDialog.dismissDialog();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (PlayerModel.runningOnUnsupportedProcessor()) {
            return true;
        }

        // The store item is removed on every prepare, so it never appears in this menu.
        menu.removeItem(R.id.menu_asd_at_some_app_store);

        MenuItem eqItem = menu.findItem(R.id.menu_eq);
        if(eqItem != null)
        {
            if(m_playerModel.IsEQEnabled())
                eqItem.setIcon(R.drawable.eq_icon_enabled);
            else
                eqItem.setIcon(R.drawable.eq_icon);
        }

        // Export needs an open local track that is not playing; Spotify tracks cannot be exported.
        boolean enableMenuExport = m_playerModel.IsOpen() && !m_playerModel.IsPlaying() &&
                ! m_playerModel.IsSpotifyTrack();
        MenuItem ExportItem = menu.findItem(R.id.menu_export_file);
        ExportItem.setEnabled(enableMenuExport);

        ExportItem = menu.findItem(R.id.menu_export_and_mail_file);
        ExportItem.setEnabled(enableMenuExport);

        // Each title is rebuilt as a coloured span, white when enabled and grey when disabled.
        for(int i=0; i< menu.size();++i)
        {
            MenuItem item = menu.getItem(i);

            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            if(item.isEnabled())
                s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
            else
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
            item.setTitle(s);
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        View view = findViewById(android.R.id.content);
        // Keeps the screen awake while visible, unless the user allows sleep.
        if (view != null)
            view.setKeepScreenOn(!AmazingApplication.bAllowSleep);

        if (PlayerModel.runningOnUnsupportedProcessor()) {
            // On an unsupported processor the kill thread is started and nothing else runs, since
            // onCreate left the controls unset.
            m_amazingApplication.startKillThread(this);
            return;
        }

        if (m_playerModel.IsPlaying()) {
            // An EOF that came while the activity was away is handled now, and the static flag is
            // cleared so it is handled once. Otherwise the GUI timer and audio focus are restored.
            if (PlayerModel.bReached_EOF_BroadcastHaveBeenSent) {
                doStuffForEOF();
                PlayerModel.bReached_EOF_BroadcastHaveBeenSent = false;
            } else {
                if (!m_bMainTimerRunning)
                    startMainTimerTask();
                requestAudioFocus(true);
            }
        }

        updateControls();

        updateRealTimeControls(m_playerModel.GetCurrentPosition());

        if(m_amazingApplication.exportFile.m_bIsThreadRunning)
            m_amazingApplication.exportFile.redisplayDialog(this);
    }

    @Override
    public void onSeekBarActionCancel(MySeekBar seekBar) {
        // A cancelled gesture only removes the popup and frees the cue slider; no value is
        // applied.
        cancelToastForSeekBar();

        m_bSkipCueSliderUpdating = false;
    }

    // ///////////////////////////////////////////////////////////////
    // MySeekBarInterface
    // ///////////////////////////////////////////////////////////////
    @Override
    public void onSeekBarActionDown(MySeekBar seekBar) {
        // fRatio is the ratio under the finger, which for a tap outside the thumb is the target
        // position.
        float fRatio = (float) seekBar.getProgress() / (float) seekBar.getMax();

        // offsets for toasts
        int x = 0, y = 0, gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        int[] location = new int[2];

        seekBar.getLocationOnScreen(location);

        // With inline DSP sliders, the popup is centred over the thumb with CENTER gravity, so x
        // and y are offsets from the middle of the visible root. Otherwise it sits at the top
        // centre, three slider heights above the slider.
        if (m_bHaveDSPControls) {
            // place the toast above the thumb
            gravity = Gravity.CENTER;

            View rootView = seekBar.getRootView();
            Rect r = new Rect();
            if (rootView.getGlobalVisibleRect(r)) {
                // x = thumb travel × progress + slider left − half the root width + thumb offset.
                // For width 600, thumb offset 20, progress 0.5, left 60 and root width 720, that
                // is 279 + 60 − 360 + 20 = −1, so it is about centred.
                x = ((int) ((seekBar.getWidth() - 2 * seekBar.getThumbOffset()
                        - 1) * ((float) seekBar.getProgress() / (float) seekBar
                        .getMax())))
                        + location[0] - (r.right - r.left) / 2
                        + seekBar.getThumbOffset();
                // y puts the popup two slider heights above the slider, measured from the vertical
                // centre of the root.
                y = location[1] - 2 * seekBar.getHeight() - (r.bottom - r.top)
                        / 2;
            }
        } else {
            y = location[1] - 3 * seekBar.getHeight();
            gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        boolean bDidTapOutsideThumb = seekBar.didTapOutsideThumb();

        // The cue slider blocks timer updates for the whole gesture. A tap off the thumb previews
        // the target time; on the thumb it shows the current track time. The popup for off-thumb
        // taps appears only when nudging is off.
        if (seekBar == cueSlider) {
            m_bSkipCueSliderUpdating = true;
            if (bDidTapOutsideThumb) {
                updateCueSliderLabels(fRatio, m_playerModel.GetLoopOn());

                if (!seekBar.m_bNudgeValue)
                {
                    displayToastForSeekBar(
                            formatTimeString(fRatio, m_playerModel.GetLoopOn(), false, true),
                            gravity, x, y);
                }
            } else
            // on the thumb - show the current time!
                displayToastForSeekBar(formatTimeString(m_playerModel.GetCurrentPosition(), false, false, true),
                        gravity,
                        x, y);
        } else if (seekBar == startSlider) {
            // Start and end sliders show the tapped time, or the model's current point when the
            // thumb itself is grabbed.
            displayToastForSeekBar(
                    formatTimeString(bDidTapOutsideThumb ? fRatio : m_playerModel.GetStartPosition(), false, false, true),
                    gravity, x, y);
        } else if (seekBar == endSlider) {
            displayToastForSeekBar(
                    formatTimeString(bDidTapOutsideThumb ? fRatio : m_playerModel.GetEndPosition(),
                            false, false, true), gravity, x, y);
        }

        if (m_bHaveDSPControls) {
            // Each new touch clears the double-tap state. DSP values are applied on the touch
            // down, so a tap changes the sound at once.
            m_bDidDoubleTap = false;
            if (seekBar == speedSlider) {
                m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, seekBar.getProgress(),
                        seekBar.getMax());
                displayToastForSeekBar(formatSpeedString(), gravity, x, y);
            } else if (seekBar == pitchSlider) {
                // With a limited pitch range, snapping to semitones is always off.
                boolean snapToSemitones = AmazingApplication.bLimitPitchRange ? false : m_bSnapToSemitones;
                m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange,seekBar.getProgress(), seekBar.getMax(),snapToSemitones );
                displayToastForSeekBar(formatPitchString(), gravity, x, y);
            } else if (seekBar == mixSlider) {
                m_playerModel.SetMixFromSliderPosition(seekBar.getProgress(), seekBar.getMax());
                displayToastForSeekBar(formatMixString(), gravity, x, y);
            }

            updateDSPTextViews();
        }
    }

    @Override
    public void onSeekBarActionDownRepeat(MySeekBar seekBar) {
        // A double tap puts the DSP slider back to its middle and applies that to the model.
        // m_bDidDoubleTap makes onSeekBarActionUp keep the middle instead of the lift position.
        m_bSkipCueSliderUpdating = true;
        if (m_bHaveDSPControls) {
            m_bDidDoubleTap = true;

            int nMidTouchPosition = seekBar.getMax() / 2;
            if (seekBar == speedSlider) {
                m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, nMidTouchPosition,
                        seekBar.getMax());
            } else if (seekBar == pitchSlider) {
                m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, nMidTouchPosition, seekBar.getMax(), false);
            } else if (seekBar == mixSlider) {
                m_playerModel.SetMixFromSliderPosition(nMidTouchPosition, seekBar.getMax());
            }
            seekBar.setProgress(nMidTouchPosition);

            updateDSPTextViews();
        }
    }

    @Override
    public void onSeekBarActionGotFocus(MySeekBar seekBar) {
        try
        {
            // TalkBack hears the slider's description, a line break and then its current value, or
            // "disabled"; the times here have no milliseconds and no loop mapping.
            String strCombined = seekBar.getContentDescription().toString() + "\n";

            if (seekBar == mixSlider)
                strCombined += (seekBar.isEnabled() ? formatMixStringForAnnouncement() : "disabled");
            else if (seekBar == pitchSlider)
                strCombined += (seekBar.isEnabled() ? formatPitchString() : "disabled");
            else if (seekBar == speedSlider)
                strCombined += (seekBar.isEnabled() ? formatSpeedString() : "disabled");
            else if (seekBar == startSlider)
            {
                if(seekBar.isEnabled())
                    strCombined += formatTimeString(m_playerModel.GetStartPosition(), false, false, false);
                else
                    strCombined += "disabled";
            }
            else if (seekBar == endSlider)
            {
                if(seekBar.isEnabled())
                    strCombined += formatTimeString(m_playerModel.GetEndPosition(), false, false, false);
                else
                    strCombined += "disabled";
            }
            else if (seekBar == cueSlider)
            {
                if(seekBar.isEnabled())
                    strCombined += formatTimeString(m_playerModel.GetCurrentPosition(), false, false, false);
                else
                    strCombined += "disabled";
            }
            AccessibilityUtils.sendAccessibilityTextHandler(this, strCombined);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onSeekBarActionMove(MySeekBar seekBar, float fProgress) {
        // During a drag the cue slider only updates the popup, labels and announcement; the player
        // is moved on lift, in onSeekBarActionUp.
        float fRatio = fProgress / seekBar.getMax();

        if (seekBar == cueSlider) {
            updateToastForSeekBar(formatTimeString(fRatio, m_playerModel.GetLoopOn(), false, true));

            updateCueSliderLabels(fRatio, m_playerModel.GetLoopOn());
            String strToSend = formatTimeString(fRatio, m_playerModel.GetLoopOn(), false, false);
            AccessibilityUtils.sendAccessibilityTextHandler(this, strToSend);
        } else if (seekBar == startSlider) {
            // Start and end moves go through the model's slider actions, which return the ratio
            // they accepted. That ratio, not the raw finger position, is displayed and announced.
            fRatio = m_playerModel.SetStartSliderAction(fRatio, true);
            updateToastForSeekBar(formatTimeString(fRatio, false, false, true));

            // The loop start time text is refreshed during a drag only while playing.
            if (m_playerModel.IsPlaying())
                updateStartOrEndSliderLabels(textViewLoopStartTime, fRatio, textViewLoopEndLabel);

            String strToSend = formatTimeString(fRatio, false, false, false);
            AccessibilityUtils.sendAccessibilityTextHandler(this, strToSend);
        } else if (seekBar == endSlider) {
            fRatio = m_playerModel.SetEndSliderAction(fRatio, true);
            updateToastForSeekBar(formatTimeString(fRatio, false, false, true));

            if (m_playerModel.IsPlaying())
                updateStartOrEndSliderLabels(textViewLoopEndTime, fRatio,textViewLoopStartLabel);

            String strToSend = formatTimeString(fRatio, false, false, false);
            AccessibilityUtils.sendAccessibilityTextHandler(this, strToSend);
        }

        // DSP slider moves are applied to the model on every move event, so the sound follows the
        // finger.
        if (m_bHaveDSPControls) {
            if (seekBar == speedSlider) {
                m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange,
                        (int) fProgress, seekBar.getMax());
                updateToastForSeekBar(formatSpeedString());

                AccessibilityUtils.sendAccessibilityTextHandler(this, formatSpeedString());
            } else if (seekBar == pitchSlider) {
                // Same rule as on touch down: semitone snapping only at regular precision and
                // never with a limited pitch range.
                boolean snapToSemitones = m_bSnapToSemitones && !AmazingApplication.bLimitPitchRange ? true : false;
                m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange,(int) fProgress, seekBar.getMax(), snapToSemitones);

                updateToastForSeekBar(formatPitchString());

                AccessibilityUtils.sendAccessibilityTextHandler(this, formatPitchString());
            } else if (seekBar == mixSlider) {
                m_playerModel.SetMixFromSliderPosition((int) fProgress, seekBar
                        .getMax());
                updateToastForSeekBar(formatMixString());
                AccessibilityUtils.sendAccessibilityTextHandler(this, formatMixStringForAnnouncement());
            }

            updateDSPTextViews();
        }
    }

    @Override
    public void onSeekBarActionSetPrecision(MySeekBar seekBar,
            CURRENT_PRECISION precision) {
        if (seekBar == pitchSlider) {
            // Any precision other than regular turns semitone snapping off for the pitch slider.
            m_bSnapToSemitones = (precision == CURRENT_PRECISION.MSUIS_REGULAR_PRECISION);
        }
    }

    @Override
    public void onSeekBarActionUp(MySeekBar seekBar, float fProgress,
            boolean bUsedFling) {
        cancelToastForSeekBar();

        // Position sliders act on lift only when the slider reports it caught the gesture.
        if (seekBar.sliderCatched())
        {
            float fRatio;
            if (seekBar == cueSlider) {
                float fStartRatio = m_playerModel.GetStartPosition();
                float fEndRatio = m_playerModel.GetEndPosition();
                if (!m_playerModel.GetLoopOn()) {
                    fStartRatio = 0.0f;
                    fEndRatio = 1.0f;
                }
                fRatio = fProgress / seekBar.getMax();
                AccessibilityUtils.sendAccessibilityTextHandler(this,
                        formatTimeString(fRatio, m_playerModel.GetLoopOn(), false, false));

                // The lift ratio is loop-relative while looping, so it is mapped back to the
                // track: 0.25 in a loop from 0.2 to 0.6 gives 0.2 + 0.4 × 0.25 = 0.3.
                fRatio = fStartRatio + (fEndRatio - fStartRatio) * fRatio;
                m_playerModel.SetCurrentPosition(fRatio);
                updateRealTimeControls(m_playerModel.GetCurrentPosition());
            } else if (seekBar == startSlider) {
                // false marks the final action; the slider is then snapped to the ratio the model
                // accepted.
                fRatio = m_playerModel.SetStartSliderAction(
                        fProgress / seekBar.getMax(), false);
                seekBar.setProgress((int) (seekBar.getMax() * fRatio));

                String strToSend = formatTimeString(fRatio, false, false, false);
                AccessibilityUtils.sendAccessibilityTextHandler(this, strToSend);
            } else if (seekBar == endSlider) {
                fRatio = m_playerModel.SetEndSliderAction(
                        fProgress / seekBar.getMax(), false);
                seekBar.setProgress((int) (seekBar.getMax() * fRatio));

                String strToSend = formatTimeString(fRatio, false, false, false);
                AccessibilityUtils.sendAccessibilityTextHandler(this, strToSend);
            }
        }

        if (m_bHaveDSPControls) {
            // A double tap keeps the middle position. Otherwise the lift position is used.
            int nProgress = m_bDidDoubleTap ? (seekBar.getMax() / 2)
                    : (int) fProgress;

            boolean bTalkBack = AccessibilityUtils.isTalkBackEnabled(this);

            // DSP values are applied again on lift only after a double tap, a fling, or with
            // TalkBack. In the other cases the last move already applied the lift position.
            boolean bDoubleTapOrTalkBack = (m_bDidDoubleTap || bTalkBack || bUsedFling ? true : false);

            if (seekBar == speedSlider && bDoubleTapOrTalkBack) {
                m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, nProgress,
                        seekBar.getMax());
                seekBar.setProgress(nProgress);
                AccessibilityUtils.sendAccessibilityTextHandler(this, formatSpeedString());
            } else if (seekBar == pitchSlider && bDoubleTapOrTalkBack) {
                boolean snapToSemitones = AmazingApplication.bLimitPitchRange ? false : m_bSnapToSemitones;

                m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, nProgress, seekBar.getMax(), snapToSemitones);
                seekBar.setProgress(nProgress);
                AccessibilityUtils.sendAccessibilityTextHandler(this, formatPitchString());
            } else if (seekBar == mixSlider && bDoubleTapOrTalkBack) {
                m_playerModel.SetMixFromSliderPosition(nProgress, seekBar.getMax());
                seekBar.setProgress(nProgress);
                AccessibilityUtils.sendAccessibilityTextHandler(this, formatMixStringForAnnouncement());
            }
            updateDSPTextViews();
        }

        // Cleared on every lift, so the next main timer tick resumes updating the cue slider.
        m_bSkipCueSliderUpdating = false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        // EQ changes only invalidate the menu, so onPrepareOptionsMenu redraws the EQ icon.
        if (key.compareTo("EQEnabledKey") == 0)
        {
            invalidateOptionsMenu();
            return;
        }
        // Pushed to every slider that exists and to the static setting, which setMySeekBarDefault
        // reads when the sliders are rebuilt. A missing value counts as off.
        if (key.compareTo("nudgeValueKey") == 0) {
            boolean bNudgeValue = sharedPreferences.getBoolean(key, false);
            cueSlider.m_bNudgeValue = bNudgeValue;
            startSlider.m_bNudgeValue = bNudgeValue;
            endSlider.m_bNudgeValue = bNudgeValue;

            if(m_bHaveDSPControls) {
                speedSlider.m_bNudgeValue = bNudgeValue;
                pitchSlider.m_bNudgeValue = bNudgeValue;
                mixSlider.m_bNudgeValue = bNudgeValue;
            }
            AmazingApplication.bSliderEnableNudgeValue = bNudgeValue;
            return;
        }
        if (key.compareTo("tapAnywhereKey") == 0) {
            // Same pattern as nudging, but a missing value counts as on.
            boolean bTapAnywhere = sharedPreferences.getBoolean(key, true);
            cueSlider.m_bTapAywhere = bTapAnywhere;
            startSlider.m_bTapAywhere = bTapAnywhere;
            endSlider.m_bTapAywhere = bTapAnywhere;

            if(m_bHaveDSPControls) {
                speedSlider.m_bTapAywhere = bTapAnywhere;
                pitchSlider.m_bTapAywhere = bTapAnywhere;
                mixSlider.m_bTapAywhere = bTapAnywhere;
            }
            AmazingApplication.bSliderTapAnywhere = bTapAnywhere;

            return;
        }
        if(key.compareTo("audioProcessingEnabledKey") == 0) {
            if(m_bHaveDSPControls) {
                // Only the speed and pitch sliders follow this preference; mix is left as it is.
                boolean audioProcessingEnabled = sharedPreferences.getBoolean(key, true);
                speedSlider.setEnabled(audioProcessingEnabled);
                pitchSlider.setEnabled(audioProcessingEnabled);
            }
            return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The unsupported-processor case returns before any view is touched, since onCreate left
        // them unset.
        if (PlayerModel.runningOnUnsupportedProcessor())
            return;
        if (m_bFirst) {
            m_amazingApplication.startLicensingThread(this);

            m_bFirst = false;

            // Heights exist only after layout, so the first window focus copies the loop button
            // height to the other loop buttons and the play button height to the transport
            // buttons.
            int h1 = buttonLoop.getHeight();

            buttonStoreLoop.setMinimumHeight(h1);
            buttonHalfLoop.setMinimumHeight(h1);
            buttonDoubleLoop.setMinimumHeight(h1);

            buttonSlideLoopForward.setMinimumHeight(h1);
            buttonSlideLoopBackward.setMinimumHeight(h1);

            buttonStartPoint.setMinimumHeight(h1);
            buttonEndPoint.setMinimumHeight(h1);

            int h2 = buttonPlayStop.getHeight();

            buttonRewind.setMinimumHeight(h2);
            buttonForward.setMinimumHeight(h2);
            buttonBackward.setMinimumHeight(h2);
        }

        // Redraws on every focus change, e.g. after a dialog or overlay closes.
        updateControls();
        updateRealTimeControls(m_playerModel.GetCurrentPosition());
    }

    /**
     * Opens the file; if that fails, tries to copy the stream locally and open the copy.
     * @param intent
     * @param strPath
     */
    protected void tryToOpenFile(Intent intent, String strPath) {
        boolean bFileWasOpened = false;
        // A direct open is tried first. If it fails, ASDFileStreamCopy copies the intent's stream
        // and the copy is opened. A failure of both shows a dialog and sets the title and the
        // browser folder from the failed path.
        boolean bContinue = m_playerModel.OpenFile(strPath);
        if (!bContinue) {
            String strResPath = new ASDFileStreamCopy().doIt(this, intent);
            if(strResPath != null) {
                strPath = strResPath;
                bContinue = m_playerModel.OpenFile(strPath);
            }

            if (!bContinue) {
                mCurrentSongTitle = "Failed to open file";
                MyAndroidUtils.showSimpleOKDialog(this,
                        "Failed to open file", strPath);

                mFileBrowserDefaultMusicPath = MyStringUtils
                        .deleteLastPathComponent(strPath);
            }
            else
                bFileWasOpened = true;

        }
        else {
            // The playlist ID is taken from the intent only when the direct open succeeds; a null
            // intent, as from the Spotify broadcast, leaves it unchanged.
            if(intent != null)
                mLastUsedPlaylistIDString = intent.getStringExtra("PlaylistID_String");
            bFileWasOpened = true;
        }

        // MUST CALL ONLY IF THE FILE WAS LOADED
        if (bFileWasOpened) {

            // Spotify tracks take their title from the tracks activity's static selection, or a
            // generic title if none is set. Local files remember their folder for the browser and
            // read their title from the media store.
            if(SpotifyPlayerModel.IsSpotifyTrack(strPath)) {
                if(SpotifyTracksActivity.mSelectedSongTitle != null) {
                    mCurrentSongTitle = SpotifyTracksActivity.mSelectedSongTitle;
                } else {
                    mCurrentSongTitle = "A Spotify song";
                }
            } else {
                mFileBrowserDefaultMusicPath = MyStringUtils.deleteLastPathComponent(strPath);
                m_amazingApplication.storeStringForKeyInPrefs(mFileBrowserDefaultMusicPath,
                        "FileBrowserDefaultMusicPathKey");

                setSongTitle(strPath);
            }
            // Every opened track is added to recent files and saved as the last used path, which
            // onCreate reopens in a fresh process.
            OnePlaylistActivity.addToRecentFiles_STATIC(this, strPath,mCurrentSongTitle);
            m_amazingApplication.storeStringForKeyInPrefs(strPath,
                    "LastUsedMusicFilePathKey");

            // The nudge value is recomputed before the loop is set from the saved loop, so the
            // loop sliders start from the full track.
            updateCueSliderNudgeValue();

            startSlider.setProgress(0);
            endSlider.setProgress(endSlider.getMax());

            new ASDDefaultLoop(this, m_playerModel).Get();
        }

        // Redraws even after a failed open, so the views show the closed state.
        updateControls();
        updateRealTimeControls(m_playerModel.GetCurrentPosition());
    }

    private final PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing pauses playback through the same click path as the play button, so audio
            // focus is given up too. IDLE right after RINGING resumes if the ringing paused it. An
            // answered call goes RINGING, OFFHOOK, IDLE, so the previous state at IDLE is OFFHOOK
            // and playback stays paused.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (m_telephonePreviousCallState == TelephonyManager.CALL_STATE_RINGING) {
                        // resume playback if the ringing paused it
                        if (m_bWasPlayingWhenRinging) {
                            if (m_playerModel.IsOpen() && !m_playerModel.IsPlaying())
                                anyListener.onClick(buttonPlayStop);
                        }
                    }
                    // Cleared at every IDLE, so a later call starts with no leftover state.
                    m_bWasPlayingWhenRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING: {
                    m_bWasPlayingWhenRinging = m_playerModel.IsPlaying();
                    if (m_bWasPlayingWhenRinging)
                        anyListener.onClick(buttonPlayStop);
                    break;
                }
                default:
                    break;
            }
            m_telephonePreviousCallState = state;

            // Any call-state change marks that a call happened, which stops the next audio-focus
            // gain from resuming playback on its own.
            m_bDidCallStateChangeAfterLoosingAudioFocus = true;
        }
    };

    private View.OnClickListener pickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without file permission, neither picker opens.
            if (!MyAndroidUtils.doFilePermissionRequestTest(MainActivity.this))
                return;
            if (AmazingApplication.bUseMusicPicker)
                displayMusicPicker();
            else
                displayFileBrowser();
        }
    };

    private View.OnLongClickListener anyLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Start and end points always count as handled, even with looping off, which consumes
            // the long click, so the click listener does not also fire for that press.
            boolean bDidLongClick = true;
            if (v == buttonStartPoint) {
                if (m_playerModel.GetLoopOn())
                {
                    displayTrimDialogWrapper(true);
                }
            } else if (v == buttonEndPoint) {
                if (m_playerModel.GetLoopOn())
                {
                    displayTrimDialogWrapper(false);
                }
            } else
                bDidLongClick = false;
            return bDidLongClick;
        }
    };

    private View.OnClickListener anyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Time since the last touch down; only the start and end point actions use it.
            long duration = m_playerModel.PGetSystemTime() - m_startEndTouchDownTimeMS;
            boolean talkbackEnabled = AccessibilityUtils.isTalkBackEnabled(v.getContext());

            if (v == buttonLists) {
                displayPlaylists();
            } else if (v == buttonDSP) {
                displayDSPDialogWrapper();
            } else if (v == buttonPlayStop) {
                // Focus is set up from the state before the toggle, then the toggle itself runs,
                // possibly after a count-down.
                configureAudioFocusBasedOnNextPlaybackState();

                handlePlayStopButton();
            } else if (v == buttonRewind) {
                float fStartPositionPercent;

                // Rewind goes to the loop start while looping, otherwise to the track start.
                fStartPositionPercent = m_playerModel.GetLoopOn() ? m_playerModel.GetStartPosition() : 0.0f;
                m_playerModel.Rewind(fStartPositionPercent);
                updateRealTimeControls(m_playerModel.GetCurrentPosition());
            } else if (v == buttonLoop) {
                m_playerModel.SetLoopOn(!m_playerModel.GetLoopOn());

                // Turning the loop off widens it to the whole track. Turning it on takes the loop
                // from the slider positions and moves the play position to the loop start if it
                // lies outside the loop.
                if (!m_playerModel.GetLoopOn()) {
                    m_playerModel.SetStartPosition(0.0f);
                    m_playerModel.SetEndPosition(1.0f);
                } else {
                    float fStartPositionPercent = (float) startSlider
                            .getProgress() / startSlider.getMax();
                    float fEndPositionPercent = (float) endSlider.getProgress() / endSlider.getMax();
                    m_playerModel.SetStartPosition(fStartPositionPercent);
                    m_playerModel.SetEndPosition(fEndPositionPercent);
                    if(m_playerModel.GetCurrentPosition() >= m_playerModel.GetEndPosition() ||
                        m_playerModel.GetCurrentPosition() < m_playerModel.GetStartPosition()) {
                        // move the currentposition to the startposition of the loop
                        m_playerModel.SetCurrentPosition(m_playerModel.GetStartPosition());
                    }
                }
                // The content description tracks the loop state so TalkBack reads the new state.
                v.setContentDescription(m_playerModel.GetLoopOn() ? "Loop is on" : "Loop is off");
                updateRealTimeControls(m_playerModel.GetCurrentPosition());
            } else if (v == buttonStoreLoop) {
                displayManageLoopsActivityWrapper();
            } else if (v == buttonSlideLoopBackward) {
                m_playerModel.SlideLoopBackwardAction();
                sendStartEndPositionAccessibilityAnnouncement(true, true);
            } else if (v == buttonSlideLoopForward) {
                m_playerModel.SlideLoopForwardAction();
                sendStartEndPositionAccessibilityAnnouncement(true, true);
            } else if (v == buttonHalfLoop) {
                m_playerModel.HalfLoopAction();
                sendStartEndPositionAccessibilityAnnouncement(true, true);
            } else if (v == buttonDoubleLoop) {
                m_playerModel.DoubleLoopAction();
                sendStartEndPositionAccessibilityAnnouncement(true, true);
            }
            else if (v == buttonStartPoint) {
                // With TalkBack, the held time is meaningless, so 0 is passed.
                if (talkbackEnabled)
                    duration = 0;

                m_playerModel.SetStartButtonAction(duration);
                sendStartEndPositionAccessibilityAnnouncement(true, false);
            } else if (v == buttonEndPoint) {
                if (talkbackEnabled)
                    duration = 0;

                m_playerModel.SetEndButtonAction(duration);
                sendStartEndPositionAccessibilityAnnouncement(false, true);
            } else if (talkbackEnabled
                    && (v == buttonForward || v == buttonBackward)) {
                oneSecForwardBackwardTouchDownAction(v, true);
                oneSecForwardBackwardTouchUpAction(v, true);
            }

            // Every click ends with a full redraw, whichever button it came from.
            updateControls();
        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down, up and cancel return false, so the click and long-click listeners still work.
            // Every other action is consumed. A cancel ends a forward/backward hold as a lift does.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Recorded for every button with this listener; the start and end point clicks
                // read it as the press start.
                m_startEndTouchDownTimeMS = m_playerModel.PGetSystemTime();

                if (v == buttonBackward)
                    oneSecForwardBackwardTouchDownAction(buttonBackward, false);
                else if (v == buttonForward)
                    oneSecForwardBackwardTouchDownAction(buttonForward, false);

                return false;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (v == buttonBackward)
                    oneSecForwardBackwardTouchUpAction(buttonBackward, false);
                else if (v == buttonForward)
                    oneSecForwardBackwardTouchUpAction(buttonForward, false);

                return false;
            } else
                return true;
        }

    };


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strIntentString = intent.getAction();

            // An EOF is handled only while playing. It stops, rewinds and redraws, and then, if
            // looping with a wait mode set, may start a wait count-down before the next loop.
            if (strIntentString.compareTo("ReachedEOF") == 0) {
                if (m_playerModel.IsPlaying()) {
                    doStuffForEOF();

                    AmazingApplication.WaitBetweenLoopsType waitBetweenLoopsType = AmazingApplication.getWaitBetweenLoopsType();
                    if (m_playerModel.GetLoopOn() && waitBetweenLoopsType != AmazingApplication.WaitBetweenLoopsType.WBL_NEVER) {
                        m_playerModel.ClearStoppedForWaitBetweenLoops();
                        m_playerModel.DontResetChangeSpeedPitchAtStartInitialize();

                        float waitTime;
                        if (waitBetweenLoopsType == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS) {
                            // Fixed waits have a floor of one second.
                            waitTime = AmazingApplication.waitBetweenLoopsSeconds;
                            if (waitTime < 1.0f)
                                waitTime = 1.0f;
                        } else {
                            // The loop-length wait is the loop's play time at the current speed
                            // minus the measured start-up time. For example, a loop from 0.25 to
                            // 0.5 of 40 s is 10 s; at stretch 2.0 it plays for 20 s, and with 150
                            // ms start-up the wait is 19.85 s.
                            float totalTime = m_playerModel.GetTotalPlayingTime();
                            float loopStart = m_playerModel.GetStartPosition();
                            float loopEnd = m_playerModel.GetEndPosition();
                            float loopTime = (loopEnd - loopStart) * totalTime;
                            float loopTimeAdjustedForSpeed;

                            if(m_playerModel.GetBypass())
                                loopTimeAdjustedForSpeed = loopTime;
                            else
                                loopTimeAdjustedForSpeed = loopTime * m_playerModel.GetTimeStretch();
                            // Loops under 0.95 s of play time show a toast, and no wait is
                            // started.
                            if (loopTimeAdjustedForSpeed < 0.95) {
                                String message = "Loop is too short!. Can't wait before repeating it";
                                Toast.makeText(getApplicationContext(), message,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            waitTime = loopTimeAdjustedForSpeed - m_timeToStartPlaybackMS/1000.0f;
                        }
                        long loopsLeft = m_playerModel.GetLoopsLeftToPlay();
                        // The count-down is shown only while the model reports loops left to play.
                        if(loopsLeft > 0)
                            m_amazingApplication.countDownAlertDialog.showIt(MainActivity.this, CountDownAlertDialog.CountDownType.WaitBetweenLoops, "Wait Between Loops", waitTime);

                    }
                }
            }
            else if (strIntentString.compareTo("Update_CueSlider") == 0) {
                updateRealTimeControls(m_playerModel.GetCurrentPosition());
            } else if (strIntentString.compareTo("Update_StartSlider") == 0) {
                // The model moved the loop start elsewhere, so the slider, the cue nudge value and
                // the label are brought in line.
                startSlider.setProgress((int) (startSlider.getMax() * m_playerModel.GetStartPosition()));
                updateCueSliderNudgeValue();
                updateStartOrEndSliderLabels(textViewLoopStartTime, m_playerModel.GetStartPosition(), textViewLoopStartLabel);
            } else if (strIntentString.compareTo("Update_EndSlider") == 0) {
                endSlider.setProgress((int) (endSlider.getMax() * m_playerModel.GetEndPosition()));
                updateCueSliderNudgeValue();
                updateStartOrEndSliderLabels(textViewLoopEndTime, m_playerModel.GetEndPosition(), textViewLoopEndLabel);
            } else if (strIntentString.compareTo("Update_LoopButtons") == 0) {
                setLoopButtonsState();
                updateCueSliderNudgeValue();
                updateStartOrEndSliderLabels(textViewLoopStartTime, m_playerModel.GetStartPosition(), textViewLoopStartLabel);
                updateStartOrEndSliderLabels(textViewLoopEndTime, m_playerModel.GetEndPosition(), textViewLoopEndLabel);
            } else if (strIntentString.compareTo("Update_Controls") == 0) {
                updateControls();
            } else if (strIntentString.compareTo(AmazingApplication.app_not_licensed_Intent_String) == 0) {
                displayQuitDialog("Application not licensed.");
            } else if (strIntentString.compareTo(AmazingApplication.unsupported_processor_Intent_String) == 0) {
                displayQuitDialog("Sorry, this device has a too slow and old processor.");
            } else if (strIntentString.compareTo("SpotifyTrackSelected") == 0) {
                String strTrackName = intent.getStringExtra("SpotifyTrackName");
                if(strTrackName != null) {
                    // A Spotify track chosen in a list arrives here by name and opens through
                    // tryToOpenFile with no intent.
                    tryToOpenFile(null, strTrackName);
                }
                updateControls();
            }
            else if(strIntentString.compareTo("Stop_Playback_Intent_String") == 0) {
                // A stop request is ignored while the EOF flag is set, so the EOF handling does
                // the rewind and redraw.
                if(PlayerModel.bReached_EOF_BroadcastHaveBeenSent)
                    return;
                handleStop();
                updateControls();
            }
            else if(strIntentString.compareTo("Play_Stop_Playback_Intent_String") == 0) {
                // The same two steps as the play button: focus from the state before the toggle,
                // then the toggle.
                configureAudioFocusBasedOnNextPlaybackState();
                handlePlayStopButton();
                updateControls();
            }
            else if(strIntentString.compareTo("Player_Initialized_Failed_Intent_String") == 0) {

                String errorMessageStr = intent.getStringExtra("Player_Initialized_Error_Message_Intent_String");
                // Spotify player start-up failures are shown with the error text from the
                // broadcast.
                MyAndroidUtils.showSimpleOKDialog(MainActivity.this, "Could not initialize Spotify player", errorMessageStr);

                updateControls();
            }
        }
    };
}
