/*
 * Tests NewEQActivity, opened from MainActivity's menu. The EQ starts off, with its controls
 * disabled. Once it is turned on, each band and the volume map slider progress to decibels and
 * then to linear gains in PlayerModel. Reset returns everything to 0 dB. The menu icon follows the
 * on/off state. A second test builds a new PlayerModel by running the application's onCreate again
 * and checks that the settings survive.
 */
package com.belnovio.asd;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.belnovio.jniglue.PlayerModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import static com.belnovio.asd.TestFiles.model;
import static com.belnovio.asd.TestFiles.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the EQ screen, its seven bands and volume, reset, kept across starts, and the menu icon. */
@RunWith(RobolectricTestRunner.class)
public class EqTest {
    /**
     * The seven bands, in the same order as their labels and as the gain index passed to
     * GetEQGain.
     */
    private static final int[] BANDS = {R.id.seekBarEQ1, R.id.seekBarEQ2, R.id.seekBarEQ3, R.id.seekBarEQ4,
            R.id.seekBarEQ5, R.id.seekBarEQ6, R.id.seekBarEQ7};
    private static final int[] LABELS = {R.id.textViewEQ1DB, R.id.textViewEQ2DB, R.id.textViewEQ3DB,
            R.id.textViewEQ4DB, R.id.textViewEQ5DB, R.id.textViewEQ6DB, R.id.textViewEQ7DB};
    /**
     * The decibel text expected for band i set to progress 200 + 100 * i: 500 is 0.0, and each
     * step of 100 is 2.4 dB.
     */
    private static final String[] DB = {"-7.2", "-4.8", "-2.4", "0.0", "2.4", "4.8", "7.2"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The resource of the EQ item's icon as MainActivity prepares its menu. */
    private static int menuIcon(MainActivity main) {
        // Reads which drawable resource the icon was created from, so the tests can tell the plain
        // icon from the enabled one.
        return shadowOf(TestFiles.menu(main).findItem(R.id.menu_eq).getIcon()).getCreatedFromResId();
    }

    private static ActivityController<NewEQActivity> openEq(MainActivity main) {
        // Clearing first ensures the intent read next is the one the menu click started.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.menu_eq);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewEQActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewEQActivity.class, intent).setup();
    }

    /** A finger put on a vertical slider at the given fraction of its track, from the bottom. */
    private static void touch(SeekBar bar, float fraction) {
        // Works out the y position from the fraction: the track starts getPaddingLeft() above the
        // bottom edge and ends getPaddingRight() below the top, so a fraction of 0.75 lands three
        // quarters of the way up.
        float y = bar.getHeight() - bar.getPaddingLeft()
                - fraction * (bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, y, 0));
    }

    private MainActivity start() throws IOException {
        return StartApp.launch(TestFiles.wav(tmp.newFile("t.wav"), 2, 5).getPath());
    }

    @Test
    public void eqScreenSetsBandsAndVolumeAndResets() throws IOException {
        MainActivity main = start();
        PlayerModel pm = model(main);
        // While the EQ is off, the menu shows the plain icon.
        assertEquals(R.drawable.eq_icon, menuIcon(main));
        NewEQActivity eq = openEq(main).get();
        SeekBar volume = eq.findViewById(R.id.seekBarEQVolume);

        // off at first: the sliders and reset do nothing
        assertFalse(volume.isEnabled() || eq.findViewById(R.id.buttonEQReset).isEnabled());
        // A touch at the top of the disabled volume slider leaves it at 0.0 dB.
        touch(volume, 1f);
        assertEquals("0.0", text(eq, R.id.textViewVolDB));

        eq.findViewById(R.id.buttonToggleEQ).performClick();
        assertTrue(pm.IsEQEnabled());
        touch(volume, 0.75f);
        // Three quarters up the track gives +6 dB, and the model stores the linear gain 10^(6/20),
        // about 1.995.
        assertEquals("6.0", text(eq, R.id.textViewVolDB));
        assertEquals(1.995f, pm.GetEQMasterVolume(), 1e-3f);
        for (int i = 0; i < 7; i++) {
            ((SeekBar) eq.findViewById(BANDS[i])).setProgress(200 + 100 * i);
            assertEquals(DB[i], text(eq, LABELS[i]));
        }
        for (int i = 0; i < 7; i++)
            assertEquals((float) Math.pow(10, Double.parseDouble(DB[i]) / 20), pm.GetEQGain(i), 1e-4f);
        // Once the EQ is on, the menu switches to the enabled icon.
        assertEquals(R.drawable.eq_icon_enabled, menuIcon(main));

        // Reset sets all seven bands and the volume back to 0 dB, which is a gain of exactly 1.
        eq.findViewById(R.id.buttonEQReset).performClick();
        for (int i = 0; i < 7; i++) {
            assertEquals("0.0", text(eq, LABELS[i]));
            assertEquals(1f, pm.GetEQGain(i), 1e-6f);
        }
        assertEquals("0.0", text(eq, R.id.textViewVolDB));
        assertEquals(1f, pm.GetEQMasterVolume(), 1e-6f);
    }

    @Test
    public void eqIsKeptAcrossStarts() throws IOException {
        MainActivity main = start();
        ActivityController<NewEQActivity> c = openEq(main);
        NewEQActivity eq = c.get();
        eq.findViewById(R.id.buttonToggleEQ).performClick();
        ((SeekBar) eq.findViewById(R.id.seekBarEQVolume)).setProgress(250);
        for (int i = 0; i < 7; i++)
            ((SeekBar) eq.findViewById(BANDS[i])).setProgress(200 + 100 * i);
        // Takes the EQ screen through its full shutdown before the simulated restart.
        c.pause().stop().destroy();

        // the next start of the app
        AmazingApplication app = (AmazingApplication) main.getApplication();
        PlayerModel before = app.m_playerModel;
        // Running onCreate again stands in for a new start of the app, and assertNotSame confirms
        // that a fresh PlayerModel replaced the old one.
        app.onCreate();
        assertNotSame(before, app.m_playerModel);
        assertTrue(app.m_playerModel.IsEQEnabled());
        // Volume progress 250 is -6 dB, which is a gain of 10^(-6/20), about 0.501.
        assertEquals(0.501f, app.m_playerModel.GetEQMasterVolume(), 1e-3f);
        // Starts again without a file, so the EQ state can only come from what was saved.
        main = StartApp.launch(null);
        assertEquals(R.drawable.eq_icon_enabled, menuIcon(main));
        eq = openEq(main).get();
        assertTrue(eq.findViewById(R.id.seekBarEQ1).isEnabled());
        assertEquals("-6.0", text(eq, R.id.textViewVolDB));
        for (int i = 0; i < 7; i++) {
            // A tolerance of 1 allows for rounding when the progress is rebuilt from the stored
            // gain.
            assertEquals(200 + 100 * i, ((SeekBar) eq.findViewById(BANDS[i])).getProgress(), 1);
            assertEquals(DB[i], text(eq, LABELS[i]));
        }
    }
}
