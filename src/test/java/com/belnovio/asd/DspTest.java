/*
 * Checks the speed, pitch and mix sliders in two places: the portrait MainActivity and the
 * landscape DSPOverlayActivity. Each test opens a generated WAV through StartApp. Sliders are
 * moved by calling the screen's MySeekBarInterface methods the way a drag would, or by sending
 * real touch events for double taps. Each step then asserts both the label text and the matching
 * PlayerModel value.
 */
package com.belnovio.asd;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MySeekBar;
import com.belnovio.myjavalibrary.MySeekBarInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static com.belnovio.asd.TestFiles.model;
import static com.belnovio.asd.TestFiles.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: speed, pitch and mix on the portrait screen and in the landscape DSP overlay. */
@RunWith(RobolectricTestRunner.class)
public class DspTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The channel count chooses a stereo or a mono test track; mono is what disables the mix
     * controls.
     */
    private MainActivity open(int channels) throws IOException {
        return StartApp.launch(TestFiles.wav(tmp.newFile("t.wav"), channels, 10).getPath());
    }

    /** What MySeekBar tells its delegate when a finger goes down, drags the thumb to p and lifts. */
    private static void drag(MySeekBarInterface screen, MySeekBar bar, int p) {
        screen.onSeekBarActionDown(bar);
        bar.setProgress(p);
        screen.onSeekBarActionMove(bar, p);
        screen.onSeekBarActionUp(bar, p, false);
    }

    /** Two real taps on the slider, 100 ms apart. */
    private static void doubleTap(MySeekBar bar) {
        // Both taps use the same x and y, and their times are built from one base, so they arrive
        // as one gesture 100 ms apart.
        long t = SystemClock.uptimeMillis() + 10000;
        float x = bar.getWidth() / 5f, y = bar.getHeight() / 2f;
        for (long down : new long[] {t, t + 100}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void portraitSlidersSetSpeedPitchMixAndDoubleTapCentres() throws IOException {
        MainActivity main = open(2);
        PlayerModel pm = model(main);
        MySeekBar speed = main.findViewById(R.id.speedSlider), pitch = main.findViewById(R.id.pitchSlider),
                mix = main.findViewById(R.id.mixSlider);
        assertTrue(speed.isEnabled() && pitch.isEnabled() && mix.isEnabled());

        drag(main, speed, 750);  // full range: stretch 0.5^0.5
        // 141 % is 100 divided by the stretch 0.7071, rounded, so the label shows speed rather
        // than stretch.
        assertEquals("141 %", text(main, R.id.textViewSpeedValue));
        assertEquals(0.7071f, pm.GetTimeStretch(), 1e-3f);
        drag(main, pitch, 750);
        // Progress 750 gives +6 semitones, and the landscape test shows 250 giving -6, so the
        // centre 500 means no shift.
        assertEquals("6.00", text(main, R.id.textViewPitchValue));
        assertEquals(6f, pm.GetPitch(), 1e-4f);
        drag(main, mix, 300);
        // Progress 300 shows as left 70, right 30 and sets the model mix to 0.3.
        assertEquals("70/30", text(main, R.id.textViewMixValue));
        assertEquals(0.3f, pm.GetMix(), 1e-4f);

        // A double tap puts the slider back at the centre 500, which is stretch 1 and 100 %.
        doubleTap(speed);
        assertEquals("100 %", text(main, R.id.textViewSpeedValue));
        assertEquals(500, speed.getProgress());
        assertEquals(1f, pm.GetTimeStretch(), 1e-4f);
        doubleTap(mix);
        assertEquals("50/50", text(main, R.id.textViewMixValue));
    }

    @Test
    public void finePrecisionPitchIsNotSnappedAndAMonoTrackHasNoMix() throws IOException {
        MainActivity main = open(1);
        MySeekBar pitch = main.findViewById(R.id.pitchSlider);
        main.onSeekBarActionSetPrecision(pitch, MySeekBarInterface.CURRENT_PRECISION.MSUIS_BETTER_PRECISION);
        drag(main, pitch, 760);
        // In fine mode the value is not rounded: 260 steps past the centre give 6.24, where 250
        // steps give 6.00.
        assertEquals("6.24", text(main, R.id.textViewPitchValue));
        main.onSeekBarActionSetPrecision(pitch, MySeekBarInterface.CURRENT_PRECISION.MSUIS_REGULAR_PRECISION);
        drag(main, pitch, 760);
        // In regular mode the same progress 760 snaps to the whole semitone 6.00.
        assertEquals("6.00", text(main, R.id.textViewPitchValue));

        // With a one-channel track both the mix slider and its label are disabled.
        assertFalse(main.findViewById(R.id.mixSlider).isEnabled());
        assertFalse(main.findViewById(R.id.textViewMixValue).isEnabled());
        RuntimeEnvironment.setQualifiers("+land");
        // The overlay is built here without an intent, yet it still disables mix for the mono
        // track and keeps speed enabled.
        DSPOverlayActivity dsp = Robolectric.buildActivity(DSPOverlayActivity.class).setup().get();
        assertFalse(dsp.findViewById(R.id.mixSlider).isEnabled());
        assertTrue(dsp.findViewById(R.id.speedSlider).isEnabled());
    }

    @Test
    public void landscapeOverlaySetsAndResets() throws IOException {
        MainActivity main = open(2);
        PlayerModel pm = model(main);
        RuntimeEnvironment.setQualifiers("+land");
        // After the configuration change the landscape layout is in place, and it has no speed
        // slider of its own.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        assertNull(main.findViewById(R.id.speedSlider));

        // In landscape the DSP button starts the overlay activity, which is then built from the
        // very intent that was sent.
        main.findViewById(R.id.buttonDSP).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DSPOverlayActivity.class.getName(), started.getComponent().getClassName());
        DSPOverlayActivity dsp = Robolectric.buildActivity(DSPOverlayActivity.class, started).setup().get();
        // With a track loaded the overlay stays open.
        assertFalse(dsp.isFinishing());
        MySeekBar speed = dsp.findViewById(R.id.speedSlider), pitch = dsp.findViewById(R.id.pitchSlider),
                mix = dsp.findViewById(R.id.mixSlider);
        assertEquals("100 % of full speed", text(dsp, R.id.textViewSpeed));

        drag(dsp, speed, 250);  // stretch 4^0.5 = 2
        // A stretch of 2 is half speed, so the label shows 50 %.
        assertEquals("50 % of full speed", text(dsp, R.id.textViewSpeed));
        assertEquals(2f, pm.GetTimeStretch(), 1e-3f);
        drag(dsp, pitch, 250);
        assertEquals("Pitch: -6.00 semitones", text(dsp, R.id.textViewPitch));
        drag(dsp, mix, 800);
        assertEquals("Mix: Left 20 Right 80", text(dsp, R.id.textViewMix));

        doubleTap(pitch);
        assertEquals("Pitch: 0.00 semitones", text(dsp, R.id.textViewPitch));
        assertEquals(500, pitch.getProgress());

        // Reset puts speed and mix back to their centres: stretch 1 and an even 50/50 mix.
        dsp.findViewById(R.id.buttonDSPReset).performClick();
        assertEquals("100 % of full speed", text(dsp, R.id.textViewSpeed));
        assertEquals("Mix: Left 50 Right 50", text(dsp, R.id.textViewMix));
        assertEquals(500, speed.getProgress());
        assertEquals(500, mix.getProgress());
        assertEquals(1f, pm.GetTimeStretch(), 1e-4f);
        assertEquals(0.5f, pm.GetMix(), 1e-4f);
    }

    @Test
    public void slidersInflateInAThemeWrappedContext() {
        // Inflating through a theme wrapper around the application context checks that the sliders
        // can be built outside an activity.
        View overlay = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.AppTheme)).inflate(R.layout.activity_dsp_overlay, null);
        assertTrue(overlay.findViewById(R.id.speedSlider) instanceof MySeekBar);
    }
}
