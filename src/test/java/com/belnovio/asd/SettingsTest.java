/*
 * Tests the settings screen opened from MainActivity's menu and how each preference reaches the
 * app. The targets are static fields in AmazingApplication and PlayerModel, MainActivity's
 * sliders, the three dialog preferences and the audio-processing switches that recreate the
 * player. Before each test a 10 s stereo WAV is opened, the settings menu item is clicked, and
 * PrefsActivity is built from the intent it started. Preferences are operated as a user would: by
 * clicking their row in the root adapter, picking list entries by value, or typing into dialog
 * fields and pressing OK. The main looper is idled after each step so listeners have run.
 */
package com.belnovio.asd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.FileBrowserActivity;
import com.belnovio.myjavalibrary.MySeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.belnovio.asd.TestFiles.model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the settings screen, its three dialogs and the audio-processing settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;
    private PlayerModel pm;
    private PrefsActivity prefs;

    @Before
    public void openSettingsFromTheMenu() throws Exception {
        main = StartApp.launch(TestFiles.wav(tmp.newFile("t.wav"), 2, 10).getPath());
        pm = model(main);
        // Drops the intents started during launch, so the next one read is the settings screen.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), in.getComponent().getClassName());
        prefs = Robolectric.buildActivity(PrefsActivity.class, in).setup().get();
    }

    @After
    public void stop() {
        // Stops playback that some tests start, so it does not outlive the test.
        if (pm.IsPlaying())
            pm.StopPlayback();
    }

    private void idle() {
        shadowOf(main.getMainLooper()).idle();
    }

    private Preference pref(String key) {
        return prefs.findPreference(key);
    }

    /** A tap on the preference's row in the settings list. */
    private void tap(String key) {
        PreferenceScreen screen = prefs.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Compares by identity to find the preference's position among the adapter items; a key
        // that is not found clicks nothing.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == pref(key))
                screen.onItemClick(null, null, i, 0);
        idle();
    }

    /** Taps a list preference and picks the entry with this value. */
    private void pick(String key, String value) {
        tap(key);
        // The entry index comes from the value, so the test does not depend on entry order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(((ListPreference) pref(key)).findIndexOfValue(value));
        idle();
    }

    private Dialog dialog(String key) {
        tap(key);
        // The dialog exists only after the tap has shown it.
        return ((DialogPreference) pref(key)).getDialog();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eachPreferenceChangesWhatTheAppDoes() {
        pick("stopAfterLoopingPickerKey", "3");
        // Each list value lands in a static field, and the summary repeats it as text, such as 3
        // loops.
        assertEquals(3, PlayerModel.loopsToPlay);
        assertEquals("3 loops", pref("stopAfterLoopingPickerKey").getSummary());
        pick("delayPlaybackPickerKey", "2");
        assertEquals(2, AmazingApplication.delayBeforePlaybackSeconds);
        pick("rewindOnStopPickerKey", "5");
        assertEquals(5, AmazingApplication.rewindOnStopSec);
        pick("rewindInitialTouchValuePickerKey", "3");
        assertEquals(3, AmazingApplication.forwRewInitialTouchValueSeconds);

        // The built-in file browser instead of the system picker.
        pick("filePickerKey", "0");
        assertEquals("Built-in file browser", pref("filePickerKey").getSummary());
        shadowOf(main).clearNextStartedActivities();
        // With value 0, the pick button starts FileBrowserActivity.
        main.findViewById(R.id.buttonPick).performClick();
        assertEquals(FileBrowserActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The sliders: nudge on, then tap-anywhere off, which also locks the nudge setting.
        tap("nudgeValueKey");
        assertTrue(((MySeekBar) main.findViewById(R.id.cueSlider)).m_bNudgeValue);
        // Turning tap-anywhere off also disables the nudge preference.
        tap("tapAnywhereKey");
        assertFalse(((MySeekBar) main.findViewById(R.id.cueSlider)).m_bTapAywhere);
        assertFalse(AmazingApplication.bSliderTapAnywhere);
        assertFalse(pref("nudgeValueKey").isEnabled());

        // Each tap flips a check box, so every value asserted below is the opposite of that box's
        // state before the tap.
        tap("allowSleepKey");
        tap("mixWithOtherAudioKey");
        tap("limitSpeedRangeKey");
        tap("limitPitchRangeKey");
        tap("forwardRewindMayExtendLoopKey");
        assertFalse(AmazingApplication.bAllowSleep);
        assertTrue(AmazingApplication.bMixWithOtherAudio);
        assertTrue(AmazingApplication.bLimitSpeedRange);
        assertTrue(AmazingApplication.bLimitPitchRange);
        assertTrue(AmazingApplication.forwardRewindMayExtendLoop);
    }

    @Test
    public void sliderSettingsReachTheAppWithoutThePlayerScreen() {
        // The player screen behind the settings is gone (destroyed and collected), and its
        // listener with it; the next player screen builds its sliders from the app's values.
        PreferenceManager.getDefaultSharedPreferences(main).unregisterOnSharedPreferenceChangeListener(main);
        tap("nudgeValueKey");
        assertTrue(AmazingApplication.bSliderEnableNudgeValue);
        tap("tapAnywhereKey");
        assertFalse(AmazingApplication.bSliderTapAnywhere);
    }

    @Test
    public void dialogsSetTheChangesAtEachNewLoopAndTheWait() {
        Dialog d = dialog("changeSpeedAtNewLoopDialogPreferenceKey");
        // The fields stay disabled until the enable box is checked.
        assertFalse(d.findViewById(R.id.editTextNumberLoops).isEnabled());
        d.findViewById(R.id.checkboxEnable).performClick();
        assertTrue(d.findViewById(R.id.editTextNumberLoops).isEnabled());
        type(d, R.id.editTextNumberLoops, "2");
        type(d, R.id.editTextIncreasePercent, "5");
        type(d, R.id.editTextIncrement, "3");
        ok(d);
        // The model's ChangeAtNewLoopData holds what OK saved.
        ChangeAtNewLoopData c = pm.changeAtNewLoopData;
        assertTrue(c.bChangeSpeedEnabled);
        assertEquals(2, c.iNumberOfLoopsBeforeNewSpeed);
        assertEquals(5, c.iChangeSpeedByPercentAtNewLoop);
        assertEquals(3, c.iChangeSpeedNumberIncrements);
        assertEquals("On", pref("changeSpeedAtNewLoopDialogPreferenceKey").getSummary());

        // Semitones beyond 7 are cut to 7; zero loops (a slip) is stored as 1.
        d = dialog("changePitchAtNewLoopDialogPreferenceKey");
        d.findViewById(R.id.checkboxEnable).performClick();
        type(d, R.id.editTextNumberLoops, "0");
        type(d, R.id.editTextChangeSemitones, "-9");
        type(d, R.id.editTextIncrement, "4");
        ok(d);
        assertTrue(c.bChangePitchEnabled);
        assertEquals(-7, c.iChangePitchAtNewLoop);
        assertEquals(4, c.iChangePitchNumberIncrements);
        // The zero typed for loops is stored as 1 under changePitchAfterXLoopsKey.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("changePitchAfterXLoopsKey", 0));
        assertEquals("On", pref("changePitchAtNewLoopDialogPreferenceKey").getSummary());

        d = dialog("waitBetweenLoopsDialogPreferenceKey");
        // Seconds mode enables the seconds field and turns waiting on in PlayerModel.
        d.findViewById(R.id.radio_wbl_seconds).performClick();
        type(d, R.id.editTextNumberSeconds, "5");
        ok(d);
        assertEquals(AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS, AmazingApplication.getWaitBetweenLoopsType());
        assertEquals(5, AmazingApplication.waitBetweenLoopsSeconds);
        assertTrue(PlayerModel.bWaitBetweenLoops);
        assertEquals("Wait 5 second(s)", pref("waitBetweenLoopsDialogPreferenceKey").getSummary());

        d = dialog("waitBetweenLoopsDialogPreferenceKey");
        assertTrue(d.findViewById(R.id.editTextNumberSeconds).isEnabled());
        // Loop-length mode disables the seconds field but still waits; the off mode below clears
        // bWaitBetweenLoops.
        d.findViewById(R.id.radio_wbl_loop_length).performClick();
        assertFalse(d.findViewById(R.id.editTextNumberSeconds).isEnabled());
        ok(d);
        assertEquals("Same as loop length", pref("waitBetweenLoopsDialogPreferenceKey").getSummary());
        assertTrue(PlayerModel.bWaitBetweenLoops);

        d = dialog("waitBetweenLoopsDialogPreferenceKey");
        d.findViewById(R.id.radio_wbl_off).performClick();
        ok(d);
        assertEquals("Never", pref("waitBetweenLoopsDialogPreferenceKey").getSummary());
        assertFalse(PlayerModel.bWaitBetweenLoops);
    }

    @Test
    public void audioProcessingSettingsRecreateThePlayer() {
        String path = pm.GetPathAsString();
        // Pitch is set and playback started first, so the test can check that both survive the
        // switch.
        pm.SetPitch(3);
        main.findViewById(R.id.buttonPlayStop).performClick();
        idle();

        // Turning processing off sets bypass and disables the dependent preferences and the speed
        // slider.
        tap("audioProcessingEnabledKey");
        assertTrue(pm.GetBypass());
        assertFalse(pref("stereoProcessingEnabledKey").isEnabled());
        assertFalse(pref("audioProcessingQualityKey").isEnabled());
        assertFalse(pref("changeSpeedAtNewLoopDialogPreferenceKey").isEnabled());
        assertFalse(main.findViewById(R.id.speedSlider).isEnabled());
        // The open track stays open and playing, with its settings.
        assertTrue(pm.IsOpen());
        assertEquals(path, pm.GetPathAsString());
        assertTrue(pm.IsPlaying());
        assertEquals(3, pm.GetPitch(), 0.01);

        tap("audioProcessingEnabledKey");
        assertFalse(pm.GetBypass());
        assertTrue(pref("stereoProcessingEnabledKey").isEnabled());
        assertTrue(main.findViewById(R.id.speedSlider).isEnabled());
        // Turning stereo processing off and setting quality to Medium each reach the model while
        // the track keeps playing.
        tap("stereoProcessingEnabledKey");
        assertFalse(pm.IsStereoProcessing());
        pick("audioProcessingQualityKey", "1");
        assertEquals(1, pm.GetProcessingQuality());
        assertEquals("Medium", pref("audioProcessingQualityKey").getSummary());
        assertTrue(pm.IsOpen());
        assertTrue(pm.IsPlaying());
    }

    @Test
    public void aNumberTooLargeKeepsTheSavedValueAndTheOtherFieldsAreSaved() {
        Dialog d = dialog("changeSpeedAtNewLoopDialogPreferenceKey");
        type(d, R.id.editTextNumberLoops, "2");
        ok(d);
        d = dialog("changeSpeedAtNewLoopDialogPreferenceKey");
        // 99999999999 is beyond int range, so that field is not saved and 2 stays, while the
        // percent field typed in the same dialog is saved.
        type(d, R.id.editTextNumberLoops, "99999999999");
        type(d, R.id.editTextIncreasePercent, "5");
        ok(d);
        ChangeAtNewLoopData c = pm.changeAtNewLoopData;
        assertEquals(2, c.iNumberOfLoopsBeforeNewSpeed);
        assertEquals(5, c.iChangeSpeedByPercentAtNewLoop);

        d = dialog("changePitchAtNewLoopDialogPreferenceKey");
        type(d, R.id.editTextChangeSemitones, "3");
        // The same happens for the increment: the value 1 already held stays, and the semitones
        // are saved.
        type(d, R.id.editTextIncrement, "99999999999");
        ok(d);
        assertEquals(3, c.iChangePitchAtNewLoop);
        assertEquals(1, c.iChangePitchNumberIncrements);
    }

    @Test
    public void aRecreatedPlayerKeepsTheSettingsWhenTheTrackCannotBeReopened() {
        pm.SetPitch(3);
        // With the file deleted, the recreated player cannot reopen the track but must still keep
        // the pitch.
        assertTrue(new File(pm.GetPathAsString()).delete());
        pick("audioProcessingQualityKey", "1");
        assertFalse(pm.IsOpen());
        assertEquals(3, pm.GetPitch(), 0.01);
    }
}
