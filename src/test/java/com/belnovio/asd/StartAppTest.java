/*
 * Checks MainActivity's start-up against WAV files written to a temporary folder. The first test
 * launches with no track, then with a picked three-second stereo WAV, and compares the labels and
 * the play button. The second test acts out two processes. It sets a loop, speed, pitch and mix on
 * the application's PlayerModel and destroys the activity. It then reruns the application's
 * onCreate and builds a new MainActivity, which must reopen the same track with those settings.
 * Before each test, static state left by earlier tests is reset.
 */
package com.belnovio.asd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belnovio.jniglue.PlayerModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.belnovio.asd.TestFiles.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, the start: an empty first start, a picked WAV, and a second start that reopens it. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AmazingApplication app = (AmazingApplication) RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        // Without this reset, a MainActivity from an earlier test could still react to broadcasts,
        // and its song title would carry over into this test.
        TestFiles.forgetEarlierActivities();
    }

    @Test
    public void startsEmptyThenShowsAPickedWav() throws Exception {
        MainActivity main = StartApp.launch(null);
        assertEquals("No Song Loaded", text(main, R.id.textViewSongTitle));
        assertFalse(main.findViewById(R.id.buttonPlayStop).isEnabled());
        assertEquals("0:00", text(main, R.id.textViewCurrentPosition));

        // 8000 frames per second for 3.0 s gives 24000 stereo frames, shown as time left -0:03 and
        // loop end 0:03.
        File wav = TestFiles.wav(new File(tmp.getRoot(), "Take Five.wav"), 2, 3.0);
        main = StartApp.launch(wav.getPath());
        assertEquals("Take Five.wav", text(main, R.id.textViewSongTitle));
        assertEquals("0:00", text(main, R.id.textViewCurrentPosition));
        assertEquals("-0:03", text(main, R.id.textViewTimeLeft));
        assertEquals("0:03", text(main, R.id.textViewLoopEndTime));
        assertTrue(main.findViewById(R.id.buttonPlayStop).isEnabled());
    }

    @Test
    public void secondStartReopensLastTrackWithItsDefaultLoopAndSettings() throws Exception {
        // Granted on the application here because this test builds MainActivity itself instead of
        // going through StartApp.controller.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        File wav = TestFiles.wav(new File(tmp.getRoot(), "Etude.wav"), 2, 4.0);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        // the first start opens the first-run page
        Intent firstRun = shadowOf(main).getNextStartedActivity();
        // The second start below checks that no activity is started, so this page appears only
        // when there is no earlier track.
        assertEquals(WebViewActivity.class.getName(), firstRun.getComponent().getClassName());
        assertEquals(2L, firstRun.getLongExtra("Is_Web_View_Intent_String", -1));

        main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(wav)));
        // the loop from the start and end buttons, speed, pitch and mix
        PlayerModel player = app.m_playerModel;
        // Positions are fractions of the track: 0.25 and 0.75 of the 4.0 s file are 1 s and 3 s,
        // which the labels show as 0:01 and 0:03 at the end.
        player.SetCurrentPosition(0.25f);
        main.findViewById(R.id.buttonStartPoint).performClick();
        player.SetCurrentPosition(0.75f);
        main.findViewById(R.id.buttonEndPoint).performClick();
        // Setting both points with the buttons turns looping on, and the reopened track must keep
        // it on.
        assertTrue(player.GetLoopOn());
        player.SetTimeStretch(1.5f);
        player.SetPitch(2f);
        player.SetMix(0.25f);
        // The loop and settings must survive this teardown and the application restart for the
        // later assertions to hold.
        first.pause().stop().destroy();

        // a new process: the application starts again, then MainActivity
        app.onCreate();
        PlayerModel old = player;
        player = app.m_playerModel;
        // A different model object shows that onCreate replaced the player, so anything found
        // later must be restored rather than left over.
        assertNotSame(old, player);
        assertFalse(player.IsOpen());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());

        assertTrue(player.IsOpen());
        assertEquals("Etude.wav", text(main, R.id.textViewSongTitle));
        assertTrue(player.GetLoopOn());
        assertEquals(0.25f, player.GetStartPosition(), 1e-6);
        assertEquals(0.75f, player.GetEndPosition(), 1e-6);
        // The current position comes back as the loop start, 0.25, not the 0.75 set last.
        assertEquals(0.25f, player.GetCurrentPosition(), 1e-6);
        assertEquals(1.5f, player.GetTimeStretch(), 1e-6);
        assertEquals(2f, player.GetPitch(), 1e-6);
        assertEquals(0.25f, player.GetMix(), 1e-6);
        assertTrue(main.findViewById(R.id.buttonEndPoint).isEnabled());
        assertEquals("0:01", text(main, R.id.textViewLoopStartTime));
        assertEquals("0:03", text(main, R.id.textViewLoopEndTime));
    }
}
