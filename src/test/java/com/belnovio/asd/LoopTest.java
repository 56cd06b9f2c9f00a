/*
 * Robolectric tests of the loop controls. Some press MainActivity's buttons and tap its sliders on
 * a generated WAV, then read the times on screen; others call PlayerModel's loop actions directly
 * and compare start and end as fractions of the track. Playback tests start the player and poll
 * with waitUntil until the loop counter, the playing state or a dialog changes. Static settings on
 * AmazingApplication and PlayerModel are set before a track is launched. The @After hook stops any
 * playback a test left running.
 */
package com.belnovio.asd;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MySeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.belnovio.asd.PlaybackTest.icon;
import static com.belnovio.asd.PlaybackTest.launch;
import static com.belnovio.asd.PlaybackTest.press;
import static com.belnovio.asd.TestFiles.model;
import static com.belnovio.asd.TestFiles.text;
import static com.belnovio.asd.TestFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 13: loops from MainActivity's buttons and sliders, their repeats, and the loop rules. */
@RunWith(RobolectricTestRunner.class)
public class LoopTest {
    /**
     * Each test gets its own folder for the generated WAV files, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept as a field so stop() can reach the launched activity; it stays null in tests that use
     * PlayerModel without an activity.
     */
    private MainActivity main;

    @After
    public void stop() {
        // The click happens only while playing, because the same button would otherwise start
        // playback.
        if (main != null && model(main).IsPlaying())
            main.findViewById(R.id.buttonPlayStop).performClick();
    }

    /** A finger tapping a slider at a fraction of its track. */
    private static void tap(MainActivity a, int id, float fraction) {
        MySeekBar bar = a.findViewById(id);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        // Maps the fraction onto the track between the two thumb offsets: for a bar at screen x 0,
        // 200 px wide, with a thumb offset of 10, a fraction of 0.35 gives 10 + 0.35 × 180 = 73.
        float x = at[0] + bar.getThumbOffset() + fraction * (bar.getWidth() - 2 * bar.getThumbOffset());
        float y = at[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 40 ms later at one point make a tap without a drag; idling the main
        // looper then runs what the slider's listener posted.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(a.getMainLooper()).idle();
    }

    private static String loop(MainActivity a) {
        // Gives the loop as "start-end", for example "0:02-0:06".
        return text(a, R.id.textViewLoopStartTime) + "-" + text(a, R.id.textViewLoopEndTime);
    }

    /** Forward by whole seconds, then a press on a loop point button. */
    private static void forwardAndClick(MainActivity a, int seconds, int button) {
        // The forward step is a static setting, so it is set before each press; the loop points
        // then land at the position reached.
        AmazingApplication.forwRewInitialTouchValueSeconds = seconds;
        press(a, R.id.buttonForward);
        click(a, button);
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the UI updates posted by the click, so the text views show its result.
        shadowOf(a.getMainLooper()).idle();
    }

    /** Opens a 10 s track with the loop 2..3 s and the position 0.9 into it. */
    private void shortLoopNearItsEnd() throws Exception {
        // The track is 10 s long, so 1 s is 0.1 of the track.
        main = launch(TestFiles.wav(tmp.newFile("t.wav"), 2, 10));
        // Forward 2 s and set the start at 0:02, then forward 1 s and set the end at 0:03.
        forwardAndClick(main, 2, R.id.buttonStartPoint);
        forwardAndClick(main, 1, R.id.buttonEndPoint);
        assertEquals("0:02-0:03", loop(main));
        // The cue slider works within the loop, not the whole track: 0.9 of the 2..3 s loop is 2.9
        // s, which is 0.29 of the 10 s track.
        tap(main, R.id.cueSlider, 0.9f);
        assertEquals(0.29f, model(main).GetCurrentPosition(), 0.002f);
    }

    @Test
    public void loopButtonsAndSliders() throws Exception {
        main = launch(TestFiles.wav(tmp.newFile("t.wav"), 2, 10));
        assertEquals(R.drawable.noloop, icon(main, R.id.buttonLoop));
        // The end point button stays disabled until a loop exists.
        assertFalse(main.findViewById(R.id.buttonEndPoint).isEnabled());

        forwardAndClick(main, 2, R.id.buttonStartPoint);   // the start button turns the loop on
        assertEquals(R.drawable.loop, icon(main, R.id.buttonLoop));
        assertEquals("0:02-0:10", loop(main));
        // From 0:02, forward 4 s reaches 0:06, which becomes the end.
        forwardAndClick(main, 4, R.id.buttonEndPoint);
        assertEquals("0:02-0:06", loop(main));
        assertEquals("0:02", text(main, R.id.textViewCurrentPosition));   // back at the loop start

        // Halving the 4 s loop keeps the start and gives 2 s; doubling then brings back 4 s.
        click(main, R.id.buttonHalfLoop);
        assertEquals("0:02-0:04", loop(main));
        click(main, R.id.buttonDoubleLoop);
        assertEquals("0:02-0:06", loop(main));
        // A slide moves the loop by its own length, 4 s, so 2..6 becomes 6..10; that ends at the
        // track end, so the button disables because another slide would leave the track.
        click(main, R.id.buttonSlideLoopForward);
        assertEquals("0:06-0:10", loop(main));
        assertFalse(main.findViewById(R.id.buttonSlideLoopForward).isEnabled());
        click(main, R.id.buttonSlideLoopBackward);
        assertEquals("0:02-0:06", loop(main));

        click(main, R.id.buttonLoop);         // off: the whole track
        assertEquals(R.drawable.noloop, icon(main, R.id.buttonLoop));
        assertEquals("0:00-0:10", loop(main));
        // The loop sliders are disabled while the loop is off.
        assertFalse(main.findViewById(R.id.startSlider).isEnabled());
        click(main, R.id.buttonLoop);         // on: the loop from the sliders
        assertEquals("0:02-0:06", loop(main));

        // On the 10 s track, 0.35 is 3.5 s (shown as 0:03) and 0.85 is 8.5 s (shown as 0:08).
        tap(main, R.id.startSlider, 0.35f);
        tap(main, R.id.endSlider, 0.85f);
        assertEquals("0:03-0:08", loop(main));
    }

    @Test
    public void loopRepeatsAndStopsAfterTwoPasses() throws Exception {
        // A static on PlayerModel, set before the track is opened.
        PlayerModel.loopsToPlay = 2;                               // stopAfterLoopingPickerKey
        shortLoopNearItsEnd();
        PlayerModel pm = model(main);
        main.findViewById(R.id.buttonPlayStop).performClick();
        // The counter holds the full count right after play starts.
        assertEquals(2, pm.GetLoopsLeftToPlay());
        // Playback starts at 0.29 with only 0.1 s left before the loop end at 0.3, so the first
        // pass ends almost at once.
        waitUntil(() -> pm.GetLoopsLeftToPlay() == 1);
        assertTrue(pm.IsPlaying());
        assertTrue(pm.GetCurrentPosition() < 0.29f);               // wrapped to the loop start
        // Jumping near the loop end again makes the second pass short too; once it ends, the
        // player stops with the counter at 0 and the position back at the loop start.
        tap(main, R.id.cueSlider, 0.9f);
        waitUntil(() -> !pm.IsPlaying());
        assertEquals(0, pm.GetLoopsLeftToPlay());
        assertFalse(pm.IsPlaying());
        assertEquals(R.drawable.play, icon(main, R.id.buttonPlayStop));
        assertEquals(0.2f, pm.GetCurrentPosition(), 1e-6f);
    }

    @Test
    public void waitBetweenLoopsCountsDownThenPlaysAgain() throws Exception {
        // With a wait type of seconds, the player pauses between passes instead of wrapping at
        // once.
        AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS);
        AmazingApplication.waitBetweenLoopsSeconds = 1;         // the shortest wait
        shortLoopNearItsEnd();
        PlayerModel pm = model(main);
        main.findViewById(R.id.buttonPlayStop).performClick();
        // The countdown dialog appears once the first pass ends; the test polls because the pass
        // ends during playback.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wait Between Loops", shadowOf(countdown).getTitle());
        // During the countdown the player is stopped and already sits at the loop start, 0.2.
        assertFalse(pm.IsPlaying());
        assertEquals(0.2f, pm.GetCurrentPosition(), 1e-6f);
        waitUntil(pm::IsPlaying);                            // the countdown runs out
        assertTrue(pm.IsPlaying());
        // When the countdown ends, the dialog closes and the button shows pause again.
        assertFalse(countdown.isShowing());
        assertEquals(R.drawable.pause, icon(main, R.id.buttonPlayStop));
    }

    @Test
    public void speedAndPitchStepAtEachNewLoop() throws Exception {
        shortLoopNearItsEnd();
        PlayerModel pm = model(main);
        // The test writes the fields on the model's own ChangeAtNewLoopData, so the dialogs are
        // not needed.
        ChangeAtNewLoopData steps = pm.changeAtNewLoopData;      // the two settings dialogs
        steps.bChangeSpeedEnabled = true;
        steps.iChangeSpeedByPercentAtNewLoop = 50;
        steps.bChangePitchEnabled = true;
        steps.iChangePitchAtNewLoop = 1;
        assertEquals("100 %", text(main, R.id.textViewSpeedValue));
        main.findViewById(R.id.buttonPlayStop).performClick();
        // The speed text changes only when the first pass wraps into a new loop, so the test waits
        // for that.
        waitUntil(() -> !"100 %".equals(text(main, R.id.textViewSpeedValue)));
        // One step of 50 % takes 100 % to 150 %; the pitch shows 1.00 after one step of 1.
        assertEquals("150 %", text(main, R.id.textViewSpeedValue));
        assertEquals("1.00", text(main, R.id.textViewPitchValue));
        assertTrue(pm.IsPlaying());
    }

    private PlayerModel hundredSeconds() throws Exception {
        // Uses the application's model with no activity; on a 100 s track, 0.01 of the track is 1
        // s, which makes the 1-second rules easy to write as fractions.
        PlayerModel pm = ((AmazingApplication) RuntimeEnvironment.getApplication()).m_playerModel;
        assertTrue(pm.OpenFile(TestFiles.wav(tmp.newFile("100.wav"), 1, 100).getPath()));
        // The loop is switched on because these rules are checked on an active loop; the
        // start-button case turns it off itself.
        pm.SetLoopOn(true);
        return pm;
    }

    private static void assertLoop(PlayerModel pm, float start, float end) {
        // A tolerance of 1e-5 allows for float rounding in the fractions.
        assertEquals(start, pm.GetStartPosition(), 1e-5f);
        assertEquals(end, pm.GetEndPosition(), 1e-5f);
    }

    private static void setLoop(PlayerModel pm, float start, float end) {
        pm.SetStartPosition(start);
        pm.SetEndPosition(end);
    }

    /** Double and half keep the start; no loop gets shorter than 1 s or longer than the track. */
    @Test
    public void loopLengthRules() throws Exception {
        PlayerModel pm = hundredSeconds();
        // 0.2..0.5 is 30 s; doubling keeps the start and ends at 0.8.
        setLoop(pm, 0.2f, 0.5f);
        pm.DoubleLoopAction();
        assertLoop(pm, 0.2f, 0.8f);
        pm.DoubleLoopAction();                        // 1.4 would pass the track end
        assertLoop(pm, 0.2f, 0.8f);
        pm.SetCurrentPosition(0.7f);
        pm.HalfLoopAction();                          // the position past the new end goes to the start
        assertLoop(pm, 0.2f, 0.5f);
        // The position was 0.7, past the new end 0.5, so it goes to the start at 0.2.
        assertEquals(0.2f, pm.GetCurrentPosition(), 1e-6f);
        // 0.019 of the track is 1.9 s.
        setLoop(pm, 0.2f, 0.219f);
        pm.HalfLoopAction();                          // 1.9 s: half would be under 1 s
        assertLoop(pm, 0.2f, 0.219f);
        setLoop(pm, 0.2f, 0.22f);
        pm.HalfLoopAction();                          // 2 s halves to 1 s
        assertLoop(pm, 0.2f, 0.21f);

        setLoop(pm, 0.5f, 1f);
        // The position is 0.2 s after the start; an end there would make a 0.2 s loop, so the end
        // is put 1 s after the start, at 0.51, and the position goes back to the start.
        pm.SetCurrentPosition(0.502f);
        pm.SetEndButtonAction(0);                     // end at least 1 s after the start
        assertLoop(pm, 0.5f, 0.51f);
        assertEquals(0.5f, pm.GetCurrentPosition(), 1e-6f);
        // The start is 0.5 s before the track end; the end stays at 1, giving a 0.5 s loop, so the
        // track end wins over the 1 s minimum.
        setLoop(pm, 0.995f, 1f);
        pm.SetCurrentPosition(0.999f);
        pm.SetEndButtonAction(0);                     // but not past the track end
        assertLoop(pm, 0.995f, 1f);

        setLoop(pm, 0.4f, 0.8f);
        pm.SetCurrentPosition(0.7f);
        // The second argument marks a drag. The return value is the end actually used: 0.405 is
        // 0.5 s after the start 0.4, so it is raised to 0.41, but during the drag the loop is left
        // alone.
        assertEquals(0.41f, pm.SetEndSliderAction(0.405f, true), 1e-5f);
        assertLoop(pm, 0.4f, 0.8f);                   // while dragging nothing changes
        // Once the drag ends, 0.6 is applied, and the position, which was 0.7, ends at 0.6.
        assertEquals(0.6f, pm.SetEndSliderAction(0.6f, false), 1e-5f);
        assertLoop(pm, 0.4f, 0.6f);
        assertEquals(0.6f, pm.GetCurrentPosition(), 1e-6f);
    }

    /** Slides, the start button and the start slider keep the loop inside 0..1 of the track. */
    @Test
    public void loopPointsStayInsideTheTrack() throws Exception {
        PlayerModel pm = hundredSeconds();
        setLoop(pm, 0.2f, 0.5f);
        // The loop is 0.3 long, so a forward slide gives 0.5..0.8.
        pm.SlideLoopForwardAction();
        assertLoop(pm, 0.5f, 0.8f);
        pm.SlideLoopForwardAction();                  // would end at 1.1
        assertLoop(pm, 0.5f, 0.8f);
        // This loop is 0.250004 long, so a forward slide would end at 1.000008.
        setLoop(pm, 0.5f, 0.750004f);
        pm.SlideLoopForwardAction();                  // 1.000008 is taken as the track end
        assertLoop(pm, 0.750004f, 1f);
        // This loop is 0.250004 long too, so a backward slide would start at -0.000008.
        setLoop(pm, 0.249996f, 0.5f);
        pm.SlideLoopBackwardAction();                 // -0.000008 is taken as the track start
        assertLoop(pm, 0f, 0.249996f);
        setLoop(pm, 0.2f, 0.5f);
        pm.SlideLoopBackwardAction();                 // would start at -0.1
        assertLoop(pm, 0.2f, 0.5f);

        // With the loop off, the start button at 0.995 turns it on and pulls the start back to
        // 0.99, so a 1 s loop fits before the end at 1.
        pm.SetLoopOn(false);
        setLoop(pm, 0f, 0.5f);
        pm.SetCurrentPosition(0.995f);
        pm.SetStartButtonAction(0);                   // turns the loop on, 1 s before the track end
        assertTrue(pm.GetLoopOn());
        assertLoop(pm, 0.99f, 1f);

        setLoop(pm, 0.3f, 0.5f);
        // Released at 0.495 with the end at 0.5, the start is kept and the end moves to 0.505 to
        // keep 1 s between them.
        assertEquals(0.495f, pm.SetStartSliderAction(0.495f, false), 1e-5f);
        assertLoop(pm, 0.495f, 0.505f);               // the end is pushed 1 s ahead
        // 0.995 would need an end at 1.005; the end stops at 1 and the slider gets 0.99 back as
        // the start.
        assertEquals(0.99f, pm.SetStartSliderAction(0.995f, false), 1e-5f);
        assertLoop(pm, 0.99f, 1f);                    // capped at the track end, start pulled back
    }
}
