/*
 * Shows a settings screen whose widgets mirror live app state, and pushes every edit back into
 * that state. onCreate loads the preference layout, then reads the shared PlayerModel and static
 * AmazingApplication fields to set checkbox states, enabled flags and summaries. It then listens
 * on the default SharedPreferences. onSharedPreferenceChanged dispatches on the changed key,
 * writing the new value into an AmazingApplication static or the model's changeAtNewLoopData and
 * refreshing the matching summary. Audio-processing keys rebuild the player instead. The listener
 * is registered in onCreate and onResume and removed in onPause, so edits apply only while the
 * screen is in front.
 */
package com.belnovio.asd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.belnovio.jniglue.PlayerModel;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Taken from the application object, so changes made here act on the player that is currently
     * in use.
     */
    private PlayerModel m_playerModel;
    private SharedPreferences m_prefs;


    /**
     * The summary comes from AmazingApplication.bSpotifyEnabled, not from the preference; this
     * class never writes that flag, so the summary shows whatever value it holds when
     * spotifySupportKey changes.
     */
    private void updateSpotifySummary()
    {
        DialogPreference p1 = (DialogPreference)findPreference("SpotifyDialogPreferenceDialogPreferenceKey");
        p1.setSummary( AmazingApplication.bSpotifyEnabled ? "On" : "Off");
    }


    /**
     * Maps each of the three wait types to text; for WBL_SECONDS with waitBetweenLoopsSeconds 5 it
     * reads "Wait 5 second(s)". Any other type leaves the summary untouched.
     */
    private void updateWaitBetweenLoopsSummary()
    {
        DialogPreference p1 = (DialogPreference)findPreference("waitBetweenLoopsDialogPreferenceKey");

        if (AmazingApplication.getWaitBetweenLoopsType() == AmazingApplication.WaitBetweenLoopsType.WBL_NEVER)
            p1.setSummary("Never");
        else if (AmazingApplication.getWaitBetweenLoopsType() == AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN)
            p1.setSummary("Same as loop length");
        else if (AmazingApplication.getWaitBetweenLoopsType() ==AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS)
            p1.setSummary(String.format("Wait %d second(s)", AmazingApplication.waitBetweenLoopsSeconds ));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call below, since those look up entries inflated from
        // this resource.
        addPreferencesFromResource(R.xml.prefs);

        m_playerModel = ((AmazingApplication)getApplication()).m_playerModel;
        // While a Spotify track plays, the category title gains a note, and the end of onCreate
        // disables the matching controls.
        if (m_playerModel.IsSpotifyTrack() && m_playerModel.IsPlaying())
        {
            PreferenceCategory fifthCategory = (PreferenceCategory) findPreference("MyPrefsAudioProcessingTitle");
            fifthCategory.setTitle("Audio Processing (Stop playback to edit)");
        }

        m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        m_prefs.registerOnSharedPreferenceChangeListener(this);
        CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("audioProcessingEnabledKey");
        // The checkbox is the inverse of the model's bypass flag: ticked means processing is
        // active.
        checkBox.setChecked(!m_playerModel.GetBypass());

        CheckBoxPreference stereoCheckBox = (CheckBoxPreference) findPreference("stereoProcessingEnabledKey");
        stereoCheckBox.setChecked(m_playerModel.IsStereoProcessing());
        // Stereo, quality and the two change-at-new-loop dialogs are editable only while
        // processing is not bypassed.
        stereoCheckBox.setEnabled(!m_playerModel.GetBypass());

        ListPreference listPref = (ListPreference)   findPreference("audioProcessingQualityKey");
        // getEntry returns the display label of the stored value, which becomes the summary; it is
        // null when the stored value matches no entry.
        CharSequence selectedText = listPref.getEntry();
        listPref.setSummary(selectedText);
        listPref.setEnabled(!m_playerModel.GetBypass());

        // File picker
        listPref = (ListPreference)   findPreference("filePickerKey");
        selectedText = listPref.getEntry();
        listPref.setSummary(selectedText);

        // Delay playback
        listPref = (ListPreference)   findPreference("delayPlaybackPickerKey");
        listPref.setSummary( listPref.getEntry());

        // Stop after looping
        listPref = (ListPreference)   findPreference("stopAfterLoopingPickerKey");
        listPref.setSummary(listPref.getEntry());

        // Rewind on stop
        listPref = (ListPreference)   findPreference("rewindOnStopPickerKey");
        listPref.setSummary(listPref.getEntry());

        // Initial forward/rewind step
        listPref = (ListPreference)   findPreference("rewindInitialTouchValuePickerKey");
        listPref.setSummary(listPref.getEntry());

        CheckBoxPreference sliderTapAnywhereCheckBox = (CheckBoxPreference) findPreference("tapAnywhereKey");
        // These states come from AmazingApplication statics rather than stored preferences, so the
        // screen shows the values the app is using now.
        sliderTapAnywhereCheckBox.setChecked(AmazingApplication.bSliderTapAnywhere);

        CheckBoxPreference sliderNudgeCheckBox = (CheckBoxPreference) findPreference("nudgeValueKey");
        sliderNudgeCheckBox.setChecked(AmazingApplication.bSliderEnableNudgeValue);
        // Nudge is editable only while tap-anywhere is on; the tapAnywhereKey branch of the
        // listener keeps this rule after edits.
        sliderNudgeCheckBox.setEnabled(AmazingApplication.bSliderTapAnywhere);

        CheckBoxPreference limitSpeedRangeCheckBox = (CheckBoxPreference) findPreference("limitSpeedRangeKey");
        limitSpeedRangeCheckBox.setChecked(AmazingApplication.bLimitSpeedRange);

        CheckBoxPreference limitPitchRangeCheckBox = (CheckBoxPreference) findPreference("limitPitchRangeKey");
        limitPitchRangeCheckBox.setChecked(AmazingApplication.bLimitPitchRange);

        // Allow sleep
        {
            CheckBoxPreference allowSleepCB = (CheckBoxPreference) findPreference("allowSleepKey");
            allowSleepCB.setChecked(AmazingApplication.bAllowSleep);
        }

        // Mix with other audio
        {
            CheckBoxPreference mixWithOtherAudio = (CheckBoxPreference) findPreference("mixWithOtherAudioKey");
            mixWithOtherAudio.setChecked(AmazingApplication.bMixWithOtherAudio);
        }

        // Forward/rewind may extend loop range
        {
            CheckBoxPreference forwardRewMayExtend = (CheckBoxPreference) findPreference("forwardRewindMayExtendLoopKey");
            forwardRewMayExtend.setChecked(AmazingApplication.forwardRewindMayExtendLoop);
        }

        DialogPreference p1 = (DialogPreference)findPreference("changeSpeedAtNewLoopDialogPreferenceKey");
        // The dialog's On/Off summary reads the model flag, which the listener updates through the
        // separate changeSpeedAtNewLoopEnabledKey.
        p1.setSummary(m_playerModel.changeAtNewLoopData.bChangeSpeedEnabled ? "On" : "Off");
        p1.setEnabled(!m_playerModel.GetBypass());

        DialogPreference p2 = (DialogPreference)findPreference("changePitchAtNewLoopDialogPreferenceKey");
        p2.setSummary(m_playerModel.changeAtNewLoopData.bChangePitchEnabled ? "On" : "Off");
        p2.setEnabled(!m_playerModel.GetBypass());

        updateWaitBetweenLoopsSummary();
        // Both summary helpers run after all lookups, so every summary is set before the screen is
        // shown.
        updateSpotifySummary();

        // Audio processing options can't be changed while a Spotify track is playing.
        // Pitch/speed options stay enabled.
        if (m_playerModel.IsPlaying() && m_playerModel.IsSpotifyTrack())
        {
            // Runs last so it overrides the bypass-based enabled flags set above; the
            // change-at-new-loop dialogs keep their state.
            checkBox.setEnabled(false);
            stereoCheckBox.setEnabled(false);
            ((ListPreference) findPreference("audioProcessingQualityKey")).setEnabled(false);
        }

    }   // onCreate()


    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused, so changes made elsewhere do not update this screen's widgets
        // or the app state through this listener; onResume registers it again.
        m_prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        if ( key.equals("spotifySupportKey"))
        {
            updateSpotifySummary();
        }
        else if ( key.equals("waitBetweenLoopsMode"))
        {
            // The stored int is compared with enum ordinals; an index that matches none leaves the
            // type unchanged, though the summary is still refreshed.
            int modeIndex = prefs.getInt(key,0);
            if ( modeIndex == AmazingApplication.WaitBetweenLoopsType.WBL_NEVER.ordinal())
                AmazingApplication.setWaitBetweenLoopsType( AmazingApplication.WaitBetweenLoopsType.WBL_NEVER);
            else if (modeIndex == AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN.ordinal())
                AmazingApplication.setWaitBetweenLoopsType( AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN);
            else if (modeIndex == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS.ordinal())
                AmazingApplication.setWaitBetweenLoopsType( AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS);

            updateWaitBetweenLoopsSummary();
        }
        else if ( key.equals("waitBetweenLoopsSeconds"))
        {
            // Defaults to 1 second when the key is absent.
            AmazingApplication.waitBetweenLoopsSeconds = prefs.getInt(key,1);
            updateWaitBetweenLoopsSummary();
        }
        else if ( key.equals("delayPlaybackPickerKey"))
        {
            // List values are stored as strings and parsed, so "5" becomes a 5-second delay; the
            // default is "0".
            String sDelayXSeconds = prefs.getString(key, "0");
            AmazingApplication.delayBeforePlaybackSeconds = Integer.parseInt(sDelayXSeconds);

            ListPreference listPref = (ListPreference)   findPreference(key);
            listPref.setSummary(listPref.getEntry());
        }
        else if ( key.equals("changePitchAtNewLoopEnabledKey"))
        {
            // The flag uses its own key, but the On/Off summary shown belongs to the dialog entry.
            m_playerModel.changeAtNewLoopData.bChangePitchEnabled = prefs.getBoolean(key, false);
            DialogPreference p2 = (DialogPreference)findPreference("changePitchAtNewLoopDialogPreferenceKey");
            p2.setSummary(m_playerModel.changeAtNewLoopData.bChangePitchEnabled ? "On" : "Off");
        }
        else if ( key.equals("changePitchAfterXLoopsKey"))
        {
            // This and the following count and step keys update only model fields, with no summary
            // to refresh.
            m_playerModel.changeAtNewLoopData.iNumberOfLoopsBeforeNewPitch = prefs.getInt(key,1);
        }
        else if ( key.equals("changeSemitonesKey"))
        {
            m_playerModel.changeAtNewLoopData.iChangePitchAtNewLoop = prefs.getInt(key,0);
        }
        else if ( key.equals("incrementPitchXTimesKey"))
        {
            m_playerModel.changeAtNewLoopData.iChangePitchNumberIncrements = prefs.getInt(key,1);
        }
        else if ( key.equals("changeSpeedAtNewLoopEnabledKey"))
        {
            m_playerModel.changeAtNewLoopData.bChangeSpeedEnabled = prefs.getBoolean(key, false);
            DialogPreference p1 = (DialogPreference)findPreference("changeSpeedAtNewLoopDialogPreferenceKey");
            p1.setSummary(m_playerModel.changeAtNewLoopData.bChangeSpeedEnabled ? "On" : "Off");
        }
        else if ( key.equals("changeSpeedAfterXLoopsKey"))
        {
            m_playerModel.changeAtNewLoopData.iNumberOfLoopsBeforeNewSpeed = prefs.getInt(key,1);
        }
        else if ( key.equals("increaseSpeedPercentKey"))
        {
            m_playerModel.changeAtNewLoopData.iChangeSpeedByPercentAtNewLoop = prefs.getInt(key,0);
        }
        else if ( key.equals("incrementSpeedXTimesKey"))
        {
            m_playerModel.changeAtNewLoopData.iChangeSpeedNumberIncrements = prefs.getInt(key,1);
        }
        else if (key.equals("audioProcessingEnabledKey") ||
                 key.equals("audioProcessingQualityKey") ||
                 key.equals("stereoProcessingEnabledKey"))
        {
            // The change-at-new-loop dialogs and processing options are only usable with audio processing enabled.
            boolean bAudioProcessingEnabled = prefs.getBoolean("audioProcessingEnabledKey", true);
            {
                // The two change-at-new-loop dialogs follow the processing flag, which defaults to
                // true when unset.
                DialogPreference p = (DialogPreference) findPreference("changeSpeedAtNewLoopDialogPreferenceKey");
                p.setEnabled(bAudioProcessingEnabled);
                p = (DialogPreference) findPreference("changePitchAtNewLoopDialogPreferenceKey");
                p.setEnabled(bAudioProcessingEnabled);
            }

            // Stereo defaults to true when unset; it is read here because any of the three keys
            // triggers a rebuild that needs all current values.
            boolean bStereoProcessing = prefs.getBoolean("stereoProcessingEnabledKey", true);
            CheckBoxPreference stereoCheckBox = (CheckBoxPreference) findPreference("stereoProcessingEnabledKey");
            stereoCheckBox.setEnabled(bAudioProcessingEnabled);

            // Defaults to "3" and is clamped to the range 0 to 3, so "7" becomes 3 and "-1"
            // becomes 0.
            int iAudioQuality = Integer.parseInt(prefs.getString("audioProcessingQualityKey", "3"));
            iAudioQuality = Math.max(0, Math.min(iAudioQuality, 3));
            ListPreference listPref = (ListPreference)  findPreference("audioProcessingQualityKey");
            CharSequence selectedText = listPref.getEntry();
            listPref.setSummary(selectedText);
            listPref.setEnabled(bAudioProcessingEnabled);

            boolean bAudioProcessingBypass = !bAudioProcessingEnabled;
            // One rebuild takes all three current settings, whichever key changed; bypass is the
            // inverse of the enabled flag.
            m_playerModel.ReCreatePlayer(iAudioQuality, bStereoProcessing, bAudioProcessingBypass);
        }
        else if ( key.equals("filePickerKey") )
        {
            // Only the value "1" selects the music picker, and it is the default; any other value
            // sets the flag false.
            int iUseSystem = Integer.parseInt(prefs.getString(key, "1"));
            AmazingApplication.bUseMusicPicker = (iUseSystem == 1);
            ListPreference listPref = (ListPreference)   findPreference(key);
            listPref.setSummary(listPref.getEntry());
        }
        else if ( key.equals( "stopAfterLoopingPickerKey"))
        {
            // When the key is absent, the default string parses to Integer.MAX_VALUE.
            String sLoopingTimes = prefs.getString(key, "" + Integer.MAX_VALUE);
            // loopsToPlay is static on PlayerModel, so it applies to every instance rather than
            // only m_playerModel.
            PlayerModel.loopsToPlay = Integer.parseInt(sLoopingTimes);

            ListPreference listPref = (ListPreference)   findPreference(key);
            listPref.setSummary(listPref.getEntry());
        }
        else if ( key.equals("rewindOnStopPickerKey"))
        {
            String sRewindXSeconds = prefs.getString(key, "0");
            AmazingApplication.rewindOnStopSec = Integer.parseInt(sRewindXSeconds);

            ListPreference listPref = (ListPreference)   findPreference(key);
            listPref.setSummary(listPref.getEntry());
        }
        else if ( key.equals("rewindInitialTouchValuePickerKey"))
        {
            // Defaults to a 1-second initial step.
            String sForwardXSeconds = prefs.getString(key, "1");
            AmazingApplication.forwRewInitialTouchValueSeconds = Integer.parseInt(sForwardXSeconds);

            ListPreference listPref = (ListPreference) findPreference(key);
            listPref.setSummary(listPref.getEntry());
        }
        else if ( key.equals("forwardRewindMayExtendLoopKey"))
        {
            // Defaults to true when the key is absent.
            AmazingApplication.forwardRewindMayExtendLoop = prefs.getBoolean(key, true);
        }
        else if ( key.equals("tapAnywhereKey"))
        {
            AmazingApplication.bSliderTapAnywhere = prefs.getBoolean(key, true);
            CheckBoxPreference nudgeValueCheckBoxPref = (CheckBoxPreference) findPreference("nudgeValueKey");
            // Reads the checkbox's checked state, which matches the value just stored, to enable
            // or disable nudge.
            nudgeValueCheckBoxPref.setEnabled( ((CheckBoxPreference) findPreference("tapAnywhereKey")).isChecked());
        }
        else if ( key.equals("nudgeValueKey"))
        {
            AmazingApplication.bSliderEnableNudgeValue = prefs.getBoolean(key, false);
        }
        else if ( key.equals("allowSleepKey"))
        {
            // Defaults to true when the key is absent.
            AmazingApplication.bAllowSleep = prefs.getBoolean(key, true);
        }
        else if ( key.equals("mixWithOtherAudioKey"))
        {
            // This and the two range-limit keys below default to false and only copy the value
            // into the static field.
            AmazingApplication.bMixWithOtherAudio = prefs.getBoolean(key, false);
        }
        else if ( key.equals("limitSpeedRangeKey"))
        {
            AmazingApplication.bLimitSpeedRange = prefs.getBoolean(key, false);
        }
        else if ( key.equals("limitPitchRangeKey"))
        {
            AmazingApplication.bLimitPitchRange = prefs.getBoolean(key, false);
        }


    }   // onSharedPreferenceChanged()

}
