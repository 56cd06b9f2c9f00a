/*
 * Checks how playback reacts to events from outside the app, using PlaybackTest.launch on a
 * 20-second mono WAV and the application's PlayerModel. Media buttons and transport controls are
 * fed through the session that ASDMediaSessionService keeps in a static field, reached by
 * reflection. Call states, audio-focus changes and Bluetooth connection broadcasts are raised
 * through Robolectric shadows. After each step the main looper runs for a second, then both the
 * model and the play button's icon are checked. The last test waits for the licence refusal dialog
 * and then ends the thread running AmazingApplication's nested-class code.
 */
package com.belnovio.asd;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.belnovio.jniglue.PlayerModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.belnovio.asd.TestFiles.model;
import static com.belnovio.asd.TestFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17, 18, 19: media buttons, interruptions that stop playback, the refused licence. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;
    private PlayerModel pm;

    @After
    public void stop() {
        // Stops any playback a test left running, so it cannot carry over into the next test.
        if (pm != null && pm.IsPlaying())
            pm.StopPlayback();
    }

    private void open() throws Exception {
        main = PlaybackTest.launch(TestFiles.wav(tmp.newFile("t.wav"), 1, 20));
        pm = model(main);
    }

    private void idle() {
        // Advances the looper clock by one second, so work posted with a delay inside that window
        // runs too.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tapPlayStop() {
        main.findViewById(R.id.buttonPlayStop).performClick();
        idle();
    }

    private void assertPlaying(boolean playing) {
        assertEquals(playing, pm.IsPlaying());
        // The icon check confirms that the button follows the model state, not just that the
        // player changed.
        assertEquals(playing ? R.drawable.pause : R.drawable.play, PlaybackTest.icon(main, R.id.buttonPlayStop));
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        // Reads a declared field regardless of its access modifier; passing null as the object
        // reads a static field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void mediaButtonsTogglePlayAndStop() throws Exception {
        open();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(ASDMediaSessionService.class.getName(), started.getComponent().getClassName());
        // The service is created from the intent MainActivity started; after that its static
        // session is read.
        Robolectric.buildService(ASDMediaSessionService.class, started).create();
        MediaSession session = (MediaSession) field(ASDMediaSessionService.class, null, "s_mediaSession");
        assertTrue(session.isActive());
        // The system delivers media buttons and transport controls to the session through this.
        MediaSession.CallbackStub system = (MediaSession.CallbackStub) field(MediaSession.class, session, "mCbStub");

        // Each pair is a key code and whether playback should run afterwards. Play-pause toggles,
        // a repeated pause stays paused, play resumes, and stop stops.
        int[][] presses = {{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0},
                {KeyEvent.KEYCODE_MEDIA_PLAY, 1}, {KeyEvent.KEYCODE_MEDIA_PAUSE, 0},
                {KeyEvent.KEYCODE_MEDIA_PAUSE, 0}, {KeyEvent.KEYCODE_MEDIA_PLAY, 1}, {KeyEvent.KEYCODE_MEDIA_STOP, 0}};
        for (int[] p : presses) {
            // Each press is a single key-down event with no matching key-up.
            system.onMediaButton("com.example.headset", 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, p[0])), 0, null);
            idle();
            assertPlaying(p[1] == 1);
        }
        // Transport controls from another controller also start and stop playback, not only media
        // buttons.
        system.onPlay("com.example.watch", 0, 0);
        idle();
        assertPlaying(true);
        system.onStop("com.example.watch", 0, 0);
        idle();
        assertPlaying(false);
    }

    @Test
    public void ringingPhoneFocusLossAndBluetoothDisconnectStopPlayback() throws Exception {
        open();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        tapPlayStop();
        assertTrue(pm.IsPlaying());
        // A ringing phone stops playback.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(pm.IsPlaying());
        // A missed or rejected call: playback resumes.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(pm.IsPlaying());

        // Playback took audio focus; another app taking it for good stops playback and gives it up.
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The activity is the listener of the last focus request, so it both took focus and
        // receives its changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertSame(main, focus);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(pm.IsPlaying());
        // A permanent loss also gives focus up, using the same listener.
        assertSame(main, shadowOf(audio).getLastAbandonedAudioFocusListener());

        tapPlayStop();
        assertTrue(pm.IsPlaying());
        // A connection-change broadcast reporting a disconnected state stops playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED));
        idle();
        assertPlaying(false);
    }

    @Test
    public void answeredCallTransientFocusLossAndBluetoothConnect() throws Exception {
        open();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        tapPlayStop();
        // An answered call (ringing, off hook, idle) does not resume playback.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
                TelephonyManager.CALL_STATE_IDLE}) {
            phone.setCallState(state);
            idle();
            assertFalse(pm.IsPlaying());
        }
        // A short loss of focus pauses; getting it back resumes.
        tapPlayStop();
        // Called on the activity directly because the activity is the focus listener.
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertPlaying(false);
        // Regaining focus after a transient loss resumes playback.
        main.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertPlaying(true);
        // A device connecting does not stop playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTED));
        idle();
        assertTrue(pm.IsPlaying());
    }

    @Test
    public void refusedLicenceShowsTheQuitDialog() throws Exception {
        // Granted and reset here because this test builds MainActivity itself rather than using
        // StartApp.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TestFiles.forgetEarlierActivities();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.windowFocusChanged(true);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Application not licensed.", shadowOf(d).getTitle().toString());
        assertEquals("Will quit in 5 seconds!", shadowOf(d).getMessage().toString());
        // The dialog cannot be cancelled, so the back key or a tap outside does not dismiss the
        // refusal.
        assertFalse(shadowOf(d).isCancelable());
        // The kill follows (at once when the licensing thread's wait is interrupted). Under
        // Robolectric the signal is harmless: the thread ends and the run goes on.
        Thread licensing = null;
        // The licensing thread is found by its stack: any thread running code in a nested or
        // anonymous class of AmazingApplication. If several threads match, the last one seen is
        // kept.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith(AmazingApplication.class.getName() + "$"))
                    licensing = t;
        assertNotNull(licensing);
        licensing.interrupt();
        // join allows up to 2000 ms for the thread to end before the liveness check.
        licensing.join(2000);
        assertFalse(licensing.isAlive());
    }
}
