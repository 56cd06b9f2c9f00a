/*
 * Landscape overlay that edits the shared PlayerModel's speed (time stretch), pitch and stereo mix
 * through three MySeekBar sliders, and shows the current values as text. Slider callbacks turn
 * positions into model values and refresh the labels. A double tap resets a slider to its middle
 * position. While the activity is resumed, an "Update_Controls" local broadcast resyncs the
 * sliders and labels with the model, for changes made elsewhere.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MySeekBar;
import com.belnovio.myjavalibrary.MySeekBarInterface;

import java.util.Locale;

public class DSPOverlayActivity extends Activity implements MySeekBarInterface {
    private PlayerModel m_playerModel;

    /**
     * Set by a double tap (onSeekBarActionDownRepeat) and cleared by any plain down or move.
     * onSeekBarActionUp reads it to decide whether to re-apply the middle position.
     */
    boolean m_bDidDoubleTap = false;
    private MySeekBar speedSlider;
    private MySeekBar pitchSlider;
    private MySeekBar mixSlider;
    private TextView textViewSpeed;
    private TextView textViewPitch;
    private TextView textViewMix;
    /**
     * Follows the pitch slider's precision: true at regular precision. It takes effect only when
     * AmazingApplication.bLimitPitchRange is false.
     */
    boolean m_bSnapToSemitones = true;

    /**
     * The slider is matched by identity, so the slider fields must be assigned before this is
     * called. Example with max 240: mix nudge 24, pitch nudge 10, speed nudge 4.8.
     */
    private void setMySeekBarDefault(MySeekBar seekBar) {
        seekBar.setDelegate(this);
        seekBar.m_bSmartSlider = true;
        seekBar.m_bTapAywhere = AmazingApplication.bSliderTapAnywhere;
        seekBar.m_bAcceptDoubleTaps = true;
        seekBar.m_bUseMostProbableValue = true;
        seekBar.m_bNudgeValue = AmazingApplication.bSliderEnableNudgeValue;
        if (seekBar == mixSlider) {
            seekBar.m_TheNudgeValue = seekBar.getMax() / 10;
        } else if (seekBar == pitchSlider) {
            seekBar.m_TheNudgeValue = seekBar.getMax() / 24;
        } else if (seekBar == speedSlider) {
            seekBar.m_TheNudgeValue = seekBar.getMax() * 0.02f;
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo("Update_Controls") == 0) {
                DSPOverlayActivity.this.updateSliders();
                DSPOverlayActivity.this.updateDSPTextViews();
                return;
            }
        }
    };

    private void updateDSPTextViews() {
        float timeStretch = this.m_playerModel.GetTimeStretch();
        // Speed percentage is 100 / timeStretch, so a stretch of 2.0 shows "50 % of full speed"
        // and 0.8 shows "125 %".
        this.textViewSpeed.setText(String.format(Locale.getDefault(), "%.0f %% of full speed", 100.0f / timeStretch));
        float pitch = this.m_playerModel.GetPitch();
        // Values this close to zero would format as "-0.00" when slightly negative, so they are
        // forced to 0.
        if (Math.abs(pitch) < 0.01d) {
            pitch = 0.0f;
        }
        // Locale.US keeps a dot as the decimal separator, whatever the device locale.
        this.textViewPitch.setText(String.format(Locale.US, "Pitch: %.2f semitones", pitch));
        // Truncates to a whole percent: a mix of 0.257 gives 25, shown as "Left 75 Right 25".
        int intMix = (int) (this.m_playerModel.GetMix() * 100.0f);
        this.textViewMix.setText(String.format(Locale.getDefault(), "Mix: Left %d Right %d", 100 - intMix, intMix));
    }

    private void updateSliders() {
        this.speedSlider.setProgress(this.m_playerModel.GetSliderPositionFromTimeStretch(AmazingApplication.bLimitSpeedRange));
        this.pitchSlider.setProgress(this.m_playerModel.GetSliderPositionFromPitch(AmazingApplication.bLimitPitchRange));
        this.mixSlider.setProgress(this.m_playerModel.GetSliderPositionFromMix());
    }

    public void onButtonClicked(View view) {
        if (view.getId() == R.id.buttonDSPReset) {
            // Neutral settings: normal speed, no pitch shift, centred mix. The sliders are then
            // moved to match the model.
            this.m_playerModel.SetTimeStretch(1.0f);
            this.m_playerModel.SetPitch(0.0f);
            this.m_playerModel.SetMix(0.5f);
            updateSliders();
            updateDSPTextViews();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dsp_overlay);
        if (MyAndroidUtils.orientationIsPortrait(this)) {
            // finish() does not return early, so the rest of onCreate still runs and sets up the
            // views.
            finish();
        }

        this.m_playerModel = ((AmazingApplication) getApplication()).m_playerModel;
        // SeekBar stuff
        this.speedSlider = (MySeekBar) findViewById(R.id.speedSlider);
        this.pitchSlider = (MySeekBar) findViewById(R.id.pitchSlider);
        this.mixSlider = (MySeekBar) findViewById(R.id.mixSlider);
        setMySeekBarDefault(this.speedSlider);
        setMySeekBarDefault(this.pitchSlider);
        setMySeekBarDefault(this.mixSlider);
        // disable mix controls if mono file
        this.mixSlider.setEnabled(!m_playerModel.IsMonoFile());

        this.textViewSpeed = (TextView) findViewById(R.id.textViewSpeed);
        this.textViewPitch = (TextView) findViewById(R.id.textViewPitch);

        this.textViewMix = (TextView) findViewById(R.id.textViewMix);
        // The label is disabled along with the mix slider, which matters only for stereo sources.
        this.textViewMix.setEnabled(!m_playerModel.IsMonoFile());

        updateSliders();
        updateDSPTextViews();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        View v = findViewById(android.R.id.content);
        if (v != null) {
            v.setKeepScreenOn(false);
        }
        // Paired with the registration in onResume, so broadcasts reach the sliders only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mMessageReceiver);
    }

    protected void onResume() {
        super.onResume();
        boolean bKeepScreenOn = true;
        View v = findViewById(android.R.id.content);
        if (v != null) {
            // The screen stays on unless the app setting allows sleep.
            if (AmazingApplication.bAllowSleep) {
                bKeepScreenOn = false;
            }
            v.setKeepScreenOn(bKeepScreenOn);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mMessageReceiver, new IntentFilter("Update_Controls"));
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * A touch applies the slider's current position to the model immediately, and clears any
     * pending double tap.
     */
    public void onSeekBarActionDown(MySeekBar seekbar) {
        this.m_bDidDoubleTap = false;
        if (seekbar == this.speedSlider) {
            this.m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, seekbar.getProgress(), seekbar.getMax());
        } else if (seekbar == this.pitchSlider) {
            boolean bSnapToSemitones;
            boolean bLimitPitchRange = AmazingApplication.bLimitPitchRange;
            int progress = seekbar.getProgress();
            int max = seekbar.getMax();
            // With the limited pitch range, snapping is always off; otherwise the precision
            // callback decides.
            if (AmazingApplication.bLimitPitchRange) {
                bSnapToSemitones = false;
            } else {
                bSnapToSemitones = this.m_bSnapToSemitones;
            }
            this.m_playerModel.SetPitchFromSliderPosition(bLimitPitchRange, progress, max, bSnapToSemitones);
        } else if (seekbar == this.mixSlider) {
            this.m_playerModel.SetMixFromSliderPosition(seekbar.getProgress(), seekbar.getMax());
        }
        updateDSPTextViews();
    }

    public void onSeekBarActionSetPrecision(MySeekBar seekbar, CURRENT_PRECISION prec) {
        if (seekbar == this.pitchSlider) {
            // Regular precision snaps pitch to whole semitones; any other precision gives
            // continuous pitch.
            this.m_bSnapToSemitones = prec == CURRENT_PRECISION.MSUIS_REGULAR_PRECISION;
        }
    }

    public void onSeekBarActionMove(MySeekBar seekbar, float progress) {
        this.m_bDidDoubleTap = false;
        if (seekbar == this.speedSlider) {
            this.m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, (int) progress, seekbar.getMax());
        } else if (seekbar == this.pitchSlider) {
            boolean bSnapToSemitones;
            boolean bLimitPitchRange = AmazingApplication.bLimitPitchRange;
            int iProgress = (int) progress;
            int max = seekbar.getMax();
            if (AmazingApplication.bLimitPitchRange) {
                bSnapToSemitones = false;
            } else {
                bSnapToSemitones = this.m_bSnapToSemitones;
            }
            this.m_playerModel.SetPitchFromSliderPosition(bLimitPitchRange, iProgress, max, bSnapToSemitones);
        } else if (seekbar == this.mixSlider) {
            this.m_playerModel.SetMixFromSliderPosition((int) progress, seekbar.getMax());
        }
        updateDSPTextViews();
    }

    /**
     * Only a double tap since the last down or move changes anything here: the model and slider go
     * back to max / 2 (max 200 gives 100). Otherwise only the labels are refreshed.
     */
    public void onSeekBarActionUp(MySeekBar seekbar, float progress, boolean bValueSetByDoubleTapMostProbable) {
        int value = seekbar.getMax() / 2;
        if (seekbar == this.speedSlider && this.m_bDidDoubleTap) {
            this.m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, value, seekbar.getMax());
            seekbar.setProgress(value);
        } else if (seekbar == this.pitchSlider && this.m_bDidDoubleTap) {
            boolean bSnapToSemitones;
            boolean bLimitPitchRange = AmazingApplication.bLimitPitchRange;
            int max = seekbar.getMax();
            if (AmazingApplication.bLimitPitchRange) {
                bSnapToSemitones = false;
            } else {
                bSnapToSemitones = this.m_bSnapToSemitones;
            }
            // Unlike the double-tap handler, which always passes false, this applies the current
            // snapping choice.
            this.m_playerModel.SetPitchFromSliderPosition(bLimitPitchRange, value, max, bSnapToSemitones);
            seekbar.setProgress(value);
        } else if (seekbar == this.mixSlider && this.m_bDidDoubleTap) {
            this.m_playerModel.SetMixFromSliderPosition(value, seekbar.getMax());
            seekbar.setProgress(value);
        }
        updateDSPTextViews();
    }

    /**
     * Resets straight to the middle position on the repeated tap, and sets the flag so the
     * following up event keeps that value.
     */
    public void onSeekBarActionDownRepeat(MySeekBar seekbar) {
        this.m_bDidDoubleTap = true;
        int value = seekbar.getMax() / 2;
        if (seekbar == this.speedSlider) {
            this.m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, value, seekbar.getMax());
        } else if (seekbar == this.pitchSlider) {
            this.m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, value, seekbar.getMax(), false);
        } else if (seekbar == this.mixSlider) {
            this.m_playerModel.SetMixFromSliderPosition(value, seekbar.getMax());
        }
        seekbar.setProgress(value);
        updateDSPTextViews();
    }

    public void onSeekBarActionCancel(MySeekBar seekbar) {
    }

    public void onSeekBarActionGotFocus(MySeekBar seekbar) {
    }
}
