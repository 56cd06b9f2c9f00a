/*
 * Drives MainActivity under Robolectric through playback: play and stop, the position labels and
 * cue slider, the forward, back and rewind buttons, the delayed-start countdown and stopping at
 * the track end. Each test launches the screen on a generated WAV in a temporary folder and
 * reaches its PlayerModel through TestFiles.model. It reads labels and button icons only after
 * idling the main looper, so posted work has run. Static settings in AmazingApplication are set
 * directly before the action they govern. show() fakes a position update by setting the model and
 * sending the same local broadcast the screen listens for.
 */
package com.belnovio.asd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.belnovio.jniglue.PlayerModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;

import static com.belnovio.asd.TestFiles.model;
import static com.belnovio.asd.TestFiles.text;
import static com.belnovio.asd.TestFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: play and stop, the moving position, rewind, seconds forward and back, delayed start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;

    @After
    public void stop() {
        // main is null when a test fails before its screen exists; stopping through the button
        // keeps the icon and the model in step.
        if (main != null && model(main).IsPlaying())
            main.findViewById(R.id.buttonPlayStop).performClick();
    }

    /** StartApp.launch, with the receivers an earlier test's MainActivity left registered dropped. */
    static MainActivity launch(File wav) throws Exception {
        TestFiles.forgetEarlierActivities();
        return StartApp.launch(wav == null ? null : wav.getPath());
    }

    /**
     * Gives the resource id the button's current drawable was created from, so tests can compare
     * it with R.drawable.play or R.drawable.pause.
     */
    static int icon(MainActivity a, int id) {
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger down and up on a button, as on the screen. */
    static void press(MainActivity a, int id) {
        View v = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Dispatching real down and up events instead of calling performClick runs any touch
        // listener the button has; the up comes 50 ms after the down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs what the touch posted to the main looper before the caller reads labels.
        shadowOf(a.getMainLooper()).idle();
    }

    @Test
    public void playStopRewindAndSecondSteps() throws Exception {
        // Two channels and ten seconds, so the time left starts at -0:10.
        main = launch(TestFiles.wav(tmp.newFile("t.wav"), 2, 10));
        PlayerModel pm = model(main);
        View play = main.findViewById(R.id.buttonPlayStop);
        SeekBar cue = main.findViewById(R.id.cueSlider);
        assertEquals("-0:10", text(main, R.id.textViewTimeLeft));

        AmazingApplication.forwRewInitialTouchValueSeconds = 5;    // rewindInitialTouchValuePickerKey
        press(main, R.id.buttonForward);
        // Forward steps by forwRewInitialTouchValueSeconds, so 0 + 5 shows 0:05; stepping back by
        // 1 then gives 0:04 with 10 - 4 = 6 s left.
        assertEquals("0:05", text(main, R.id.textViewCurrentPosition));
        AmazingApplication.forwRewInitialTouchValueSeconds = 1;
        press(main, R.id.buttonBackward);
        assertEquals("0:04", text(main, R.id.textViewCurrentPosition));
        assertEquals("-0:06", text(main, R.id.textViewTimeLeft));

        AmazingApplication.rewindOnStopSec = 2;                     // rewindOnStopPickerKey
        play.performClick();
        assertEquals(R.drawable.pause, icon(main, R.id.buttonPlayStop));
        int progress = cue.getProgress();
        // Real time passes for the player. About 0.3 s played from 4 s leaves 5.7 s, which shows
        // in whole seconds as -0:05.
        Thread.sleep(300);
        shadowOf(main.getMainLooper()).idle();                      // the screen's 100 ms update timer
        assertTrue(cue.getProgress() > progress);
        assertEquals("-0:05", text(main, R.id.textViewTimeLeft));

        play.performClick();
        assertFalse(pm.IsPlaying());
        assertEquals(R.drawable.play, icon(main, R.id.buttonPlayStop));
        assertEquals("0:02", text(main, R.id.textViewCurrentPosition));   // 4.3 s less 2 s

        // Rewind goes to the start, and the cue slider follows to progress 0.
        main.findViewById(R.id.buttonRewind).performClick();
        assertEquals("0:00", text(main, R.id.textViewCurrentPosition));
        assertEquals(0, cue.getProgress());

        AmazingApplication.delayBeforePlaybackSeconds = 5;          // delayPlaybackPickerKey
        play.performClick();
        // With a delay set, play opens a countdown dialog instead of starting at once.
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delay Playback", shadowOf(countdown).getTitle());
        assertFalse(pm.IsPlaying());
        // After 150 ms the countdown message shows between 1 and 5 whole seconds left, and the
        // model is still not playing.
        Thread.sleep(150);
        shadowOf(main.getMainLooper()).idle();
        assertTrue(shadowOf(countdown).getMessage().toString().matches("[1-5] seconds? left\\.\\.\\."));
        assertFalse(pm.IsPlaying());
        // The positive button cuts the wait short and starts playback.
        countdown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertFalse(countdown.isShowing());
        assertTrue(pm.IsPlaying());
        assertEquals(R.drawable.pause, icon(main, R.id.buttonPlayStop));
    }

    @Test
    public void playingToTheTrackEndStopsAndRewinds() throws Exception {
        // A 0.3 s mono track ends quickly, so waitUntil polls until the model reports that it has
        // stopped.
        main = launch(TestFiles.wav(tmp.newFile("short.wav"), 1, 0.3));
        PlayerModel pm = model(main);
        main.findViewById(R.id.buttonPlayStop).performClick();
        assertTrue(pm.IsPlaying());
        waitUntil(() -> !pm.IsPlaying());
        assertFalse(pm.IsPlaying());
        assertEquals(R.drawable.play, icon(main, R.id.buttonPlayStop));
        // At the track end both the model and the slider are back at position 0.
        assertEquals(0f, pm.GetCurrentPosition(), 0f);
        assertEquals(0, ((SeekBar) main.findViewById(R.id.cueSlider)).getProgress());
        // Focus is still held: a short loss and its return do not start playback again.
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(pm.IsPlaying());
    }

    /** The position as PlayerModel's actions put it on the screen. */
    private static void show(MainActivity a, float position) {
        // Positions are fractions of the track length: 0.5 of a 10 s track is 0:05.
        model(a).SetCurrentPosition(position);
        // Sends the broadcast that the model's actions send, so the screen refreshes its labels;
        // idle delivers it.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(PlayerModel.Current_Position_Changed_Intent_String));
        shadowOf(a.getMainLooper()).idle();
    }

    /** A screen finished and started again in the same process shows the position; the old one not. */
    @Test
    public void screenStartedAgainShowsThePosition() throws Exception {
        // Called by hand here because the first screen is built through StartApp.controller, not
        // through launch.
        TestFiles.forgetEarlierActivities();
        File wav = TestFiles.wav(tmp.newFile("t.wav"), 1, 10);
        ActivityController<MainActivity> first = StartApp.controller(wav.getPath());
        first.pause().stop().destroy();
        // The new screen gets a default intent, yet 0.5 maps to 0:05, so the labels still use the
        // 10 s track the first screen loaded.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(main, 0.5f);
        assertEquals("0:05", text(main, R.id.textViewCurrentPosition));
        // The destroyed screen keeps its old label, so it no longer reacts to the broadcast.
        assertEquals("0:00", text(first.get(), R.id.textViewCurrentPosition));
    }

    /** The time labels: whole seconds, hours as h.mm, time left with "-" and " 0:00" at the end. */
    @Test
    public void timeLabelFormats() throws Exception {
        File f = TestFiles.wav(tmp.newFile("long.wav"), 1, 0.5);   // 4000 frames
        // Rewriting header bytes in place stretches the same 4000 frames to 4000 s, so hour-long
        // labels can be checked without a large file.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.seek(24);
            r.write(new byte[] {1, 0, 0, 0, 2, 0, 0, 0});         // one frame a second: 4000 s
        }
        main = launch(f);
        PlayerModel pm = model(main);
        // Each case gives the seconds, the current-position label and the time-left label. 59.9 s
        // shows 0:59, and the 3940.1 s left is 1 h 5 min, so -1.05. 3725.5 s is 1 h 2 min, so
        // 1.02, with 274.5 s left as -4:34. At 4000 s the time left is " 0:00".
        String[][] cases = {
                {"59.9", "0:59", "-1.05"},
                {"3725.5", "1.02", "-4:34"},
                {"4000", "1.06", " 0:00"}};
        for (String[] c : cases) {
            // Each seconds value is divided by the 4000 s length to get the fraction show()
            // expects.
            show(main, Float.parseFloat(c[0]) / 4000f);
            // The seconds string is the failure message, so a failed assert names its case.
            assertEquals(c[0], c[1], text(main, R.id.textViewCurrentPosition));
            assertEquals(c[0], c[2], text(main, R.id.textViewTimeLeft));
        }
        pm.SetLoopOn(true);                     // with a loop the time left runs to the loop end
        pm.SetStartPosition(0.25f);
        pm.SetEndPosition(0.75f);
        // A loop from 0.25 to 0.75 runs from 1000 s to 3000 s. At 0.5 the position is 2000 s,
        // shown as 33:20, and 1000 s remain to the loop end, shown as -16:40.
        show(main, 0.5f);
        assertEquals("33:20", text(main, R.id.textViewCurrentPosition));
        assertEquals("-16:40", text(main, R.id.textViewTimeLeft));
    }
}
