/*
 * Drives an equalizer screen whose seven band sliders and master-volume slider are plain SeekBars
 * bound to the PlayerModel held by AmazingApplication. At creation each slider is positioned from
 * the model's linear gain, converted through decibels to 0..1000, and then given one shared
 * listener. Each slider change is converted back to gain, stored in the model and shown as a dB
 * label. The toggle button turns the model's EQ on or off and enables the other controls to match,
 * reset restores unity gain, and onDestroy writes the enabled flag and every gain to preferences.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnovio.jniglue.PlayerModel;

import java.util.Locale;

public class NewerEQActivity extends Activity
{
	/**
	 * The slider spans 0..1000 with 500 meaning 0 dB. kDBRange sets the dB at each end, so the
	 * ends are -12 dB and +12 dB.
	 */
	private final float kSliderMaxValue = 1000.0f;
	private final float kSliderMinValue = 0.0f;
	private final float kDBRange = 12.0f;
	
	private AmazingApplication m_amazingApplication;
	/**
	 * Comes from the application object, so reads and writes here act on that existing model.
	 */
	private PlayerModel m_playerModel;
	
	private SeekBar seekBarEQ1;
	private SeekBar seekBarEQ2;
	private SeekBar seekBarEQ3;
	private SeekBar seekBarEQ4;
	private SeekBar seekBarEQ5;
	private SeekBar seekBarEQ6;
	private SeekBar seekBarEQ7;
	private SeekBar seekBarVolume;
	
	private TextView textViewEQ1;
	private TextView textViewEQ2;
	private TextView textViewEQ3;
	private TextView textViewEQ4;
	private TextView textViewEQ5;
	private TextView textViewEQ6;
	private TextView textViewEQ7;
	private TextView textViewVolDB;
	
	
	//------------------------
	//	private methods:
	//------------------------
	
	private float ConvertLinearTodB(float value)
	{
		// Floors gains at or below 1e-20, zero and negatives included, to -400 dB, avoiding
		// log10's negative infinity or NaN. Otherwise, gain 0.5 gives about -6.02 dB.
		return (value <= (1.e-20) ? -400.0f : ((float)(20.0 * Math.log10((double)value))));
	}
	
	
	private float ConvertdBToLinear(float db)
	{
		// e^(db*ln10/20) equals 10^(db/20): +12 dB gives about 3.98, -6 dB about 0.501.
		return ((float) Math.exp(db * 0.115129255f)); // 0.115129255f is shorthand for Math.log(10.0)/20.0
	}
	
	
	/**
	 * Example: gain 1.0 gives 0 dB and position 500. Gain 0.5 gives -6.02/12 ≈ -0.502, and
	 * (0.498)*500 ≈ 249.2. Gains past ±12 dB fall outside 0..1000.
	 */
	private float LinearGainToSliderPosition(float linGain)
	{
		double value = ConvertLinearTodB(linGain) / kDBRange;
		return (float)(value + 1.0) * 500.0f;
	}
	
	
	// <NOTE> So:
	// SliderPosition = 500.0f * (1.0f + decibelVolumeValue / kDBRange);
	// Therefore:
	// decibelVolumeValue = ((SliderPosition / 500.0f) - 1.0f) * kDBRange
	private float SliderPositionToLinearGain(float sliderPosition)
	{
		// Convert progress value (integer values in range [kSliderMinValue, kSliderMaxValue])
		//  to float value in range [-1.0, 1.0]
		double value = (sliderPosition * 2.0f - kSliderMaxValue) / kSliderMaxValue;
		// Convert value in range [-1.0, 1.0] to dB value (in range [-kDBRange, +kDBRange])
		value *= kDBRange;
		
		// Example: position 250 gives (500-1000)/1000 = -0.5, times 12 is -6 dB, gain about 0.501.
		return ConvertdBToLinear((float) value);
	}
	
	
	/**
	 * Covers the reset button and all eight sliders, but not the toggle button, which must stay
	 * usable to re-enable the EQ.
	 */
	private void enableControls(boolean bEnable)
	{
		// Enable/disable rest of controls
		Button resetButton = (Button)findViewById(R.id.buttonEQReset);
		resetButton.setEnabled(bEnable);
		
		seekBarVolume.setEnabled(bEnable);
		seekBarEQ1.setEnabled(bEnable);
		seekBarEQ2.setEnabled(bEnable);
		seekBarEQ3.setEnabled(bEnable);
		seekBarEQ4.setEnabled(bEnable);
		seekBarEQ5.setEnabled(bEnable);
		seekBarEQ6.setEnabled(bEnable);
		seekBarEQ7.setEnabled(bEnable);
	}

	
	/**
	 * Writes unity gain to every band up to kNumEQ and to the master volume, then positions each
	 * of the seven band sliders and the volume slider from the model, which puts them at 500 and
	 * labels them "0.0".
	 */
	private void resetControls()
	{
		int loopCount = 0;
		while (loopCount < PlayerModel.kNumEQ)
		{
			m_playerModel.SetEQGain(loopCount, 1.0f);
			loopCount++;
		}

		m_playerModel.SetEQMasterVolume(1.0f);
		
		// The (int) cast truncates, so gain 0.5 (249.2) lands on 249. setProgress also triggers
		// seekBarListener on a change, which at 500 writes the same gain 1.0 back.
		seekBarVolume.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQMasterVolume()));
		setDBLabel(textViewVolDB, (float) seekBarVolume.getProgress());
		
		seekBarEQ1.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(0)));
		setDBLabel(textViewEQ1, (float) seekBarEQ1.getProgress());
		
		seekBarEQ2.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(1)));
		setDBLabel(textViewEQ2, (float) seekBarEQ2.getProgress());
		
		seekBarEQ3.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(2)));
		setDBLabel(textViewEQ3, (float) seekBarEQ3.getProgress());
		
		seekBarEQ4.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(3)));
		setDBLabel(textViewEQ4, (float) seekBarEQ4.getProgress());
		
		seekBarEQ5.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(4)));
		setDBLabel(textViewEQ5, (float) seekBarEQ5.getProgress());

		seekBarEQ6.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(5)));
		setDBLabel(textViewEQ6, (float) seekBarEQ6.getProgress());
		
		seekBarEQ7.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(6)));
		setDBLabel(textViewEQ7, (float) seekBarEQ7.getProgress());
}
	
	
	private void setDBLabel(TextView textView, float sliderPosition)
	{
		// The argument is a slider position: 750 is labelled "6.0". Locale.US fixes '.' as the
		// decimal separator.
		float dBValue = ConvertLinearTodB(SliderPositionToLinearGain(sliderPosition));
		textView.setText(String.format(Locale.US, "%.1f", dBValue));
	}
	

	/**
	 * Reads the slider's current progress, so it must run after the slider has been positioned.
	 */
	private TextView setupDBLabel(SeekBar seekBar, int EQLabelResource)
	{
		TextView textView = (TextView) findViewById(EQLabelResource);

		setDBLabel(textView, (float) seekBar.getProgress());
		return textView;
	}

	
	/**
	 * The listener is attached only after the initial setProgress, so loading the screen leaves
	 * the model's stored gains untouched.
	 */
	private SeekBar setupEQSlider(int EQNo, int EQSliderResource)
	{
		SeekBar seekBar = (SeekBar) findViewById(EQSliderResource);
		
		seekBar.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(EQNo)));
		
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		return seekBar;
	}
	

	/**
	 * Shared by all eight sliders and dispatched by comparing the seek bar reference with each
	 * field. It does not check fromUser, so programmatic setProgress calls update the model too. A
	 * seek bar matching none of the fields changes nothing.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			float linearGainValue = SliderPositionToLinearGain((float)progress);
			
			if (seekBar == seekBarVolume)
			{
				setDBLabel(textViewVolDB, (float) progress);
				m_playerModel.SetEQMasterVolume(linearGainValue);
			}
			else if (seekBar == seekBarEQ1)
			{
				setDBLabel(textViewEQ1, (float) progress);
				m_playerModel.SetEQGain(0, linearGainValue);
			}
			else if (seekBar == seekBarEQ2)
			{
				setDBLabel(textViewEQ2, (float) progress);
				m_playerModel.SetEQGain(1, linearGainValue);
			}
			else if (seekBar == seekBarEQ3)
			{
				setDBLabel(textViewEQ3, (float) progress);
				m_playerModel.SetEQGain(2, linearGainValue);
			}
			else if (seekBar == seekBarEQ4)
			{
				setDBLabel(textViewEQ4, (float) progress);
				m_playerModel.SetEQGain(3, linearGainValue);
			}
			else if (seekBar == seekBarEQ5)
			{
				setDBLabel(textViewEQ5, (float) progress);
				m_playerModel.SetEQGain(4, linearGainValue);
			}
			else if (seekBar == seekBarEQ6)
			{
				setDBLabel(textViewEQ6, (float) progress);
				m_playerModel.SetEQGain(5, linearGainValue);
			}
			else if (seekBar == seekBarEQ7)
			{
				setDBLabel(textViewEQ7, (float) progress);
				m_playerModel.SetEQGain(6, linearGainValue);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};


	//------------------------
	//	public methods:
	//------------------------
	
	public void onButtonClicked(View view)
	{
		// Handles both the toggle and the reset button by view id; other ids fall through with no
		// effect.
		if (view.getId() == R.id.buttonToggleEQ)
		{
			boolean bIsChecked = ((ToggleButton) view).isChecked();
			
			// Enable/disable rest of controls
			m_playerModel.EnableEQ(bIsChecked);
			// Enables the controls from the model's state after EnableEQ rather than trusting the
			// checked value.
			enableControls(m_playerModel.IsEQEnabled());
		}
		else if (view.getId() == R.id.buttonEQReset)
		{
			resetControls();
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newer_eq_activity);
		
		m_amazingApplication = (AmazingApplication) (this.getApplication());
		m_playerModel = m_amazingApplication.m_playerModel;
	
		seekBarVolume = (SeekBar) findViewById(R.id.seekBarEQVolume);
		// Set before attaching the listener, so this first positioning is not written back to the
		// model.
		seekBarVolume.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQMasterVolume()));
		seekBarVolume.setOnSeekBarChangeListener(seekBarListener);
		textViewVolDB = setupDBLabel(seekBarVolume, R.id.textViewVolDB);

		seekBarEQ1 = setupEQSlider(0, R.id.seekBarEQ1);
		textViewEQ1 = setupDBLabel(seekBarEQ1, R.id.textViewEQ1DB);

		seekBarEQ2 = setupEQSlider(1, R.id.seekBarEQ2);
		textViewEQ2 = setupDBLabel(seekBarEQ2, R.id.textViewEQ2DB);
		
		seekBarEQ3 = setupEQSlider(2, R.id.seekBarEQ3);
		textViewEQ3 = setupDBLabel(seekBarEQ3, R.id.textViewEQ3DB);
		
		seekBarEQ4 = setupEQSlider(3, R.id.seekBarEQ4);
		textViewEQ4 = setupDBLabel(seekBarEQ4, R.id.textViewEQ4DB);

		seekBarEQ5 = setupEQSlider(4, R.id.seekBarEQ5);
		textViewEQ5 = setupDBLabel(seekBarEQ5, R.id.textViewEQ5DB);

		seekBarEQ6 = setupEQSlider(5, R.id.seekBarEQ6);
		textViewEQ6 = setupDBLabel(seekBarEQ6, R.id.textViewEQ6DB);

		seekBarEQ7 = setupEQSlider(6, R.id.seekBarEQ7);
		textViewEQ7 = setupDBLabel(seekBarEQ7, R.id.textViewEQ7DB);

		// Brings the toggle in line with the model and disables the other controls at once when
		// the EQ is off.
		ToggleButton tb = (ToggleButton) findViewById(R.id.buttonToggleEQ);
		tb.setChecked(m_playerModel.IsEQEnabled());

		enableControls(m_playerModel.IsEQEnabled());
	}
	

	/**
	 * Persists state through the application's preference helpers: the enabled flag as a boolean
	 * and each gain as Float.toString text under keys EQVolumeKey and EQ1Key to EQ7Key.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
	    
		m_amazingApplication.storeBooleanForKeyInPrefs(m_playerModel.IsEQEnabled(), "EQEnabledKey");
	    
		String cur_volume = Float.toString(m_playerModel.GetEQMasterVolume());
	    m_amazingApplication.storeStringForKeyInPrefs(cur_volume, "EQVolumeKey");
		
	    String cur_eq1 = Float.toString(m_playerModel.GetEQGain(0));
	    m_amazingApplication.storeStringForKeyInPrefs(cur_eq1, "EQ1Key");
		
	    String cur_eq2 = Float.toString(m_playerModel.GetEQGain(1));
	    m_amazingApplication.storeStringForKeyInPrefs(cur_eq2, "EQ2Key");
		
	    String cur_eq3 = Float.toString(m_playerModel.GetEQGain(2));
	    m_amazingApplication.storeStringForKeyInPrefs(cur_eq3, "EQ3Key");
		
	    String cur_eq4 = Float.toString(m_playerModel.GetEQGain(3));
	    m_amazingApplication.storeStringForKeyInPrefs(cur_eq4, "EQ4Key");
		
	    String cur_eq5 = Float.toString(m_playerModel.GetEQGain(4));
	    m_amazingApplication.storeStringForKeyInPrefs(cur_eq5, "EQ5Key");
		
	    String cur_eq6 = Float.toString(m_playerModel.GetEQGain(5));
	    m_amazingApplication.storeStringForKeyInPrefs(cur_eq6, "EQ6Key");
		
	    String cur_eq7 = Float.toString(m_playerModel.GetEQGain(6));
	    m_amazingApplication.storeStringForKeyInPrefs(cur_eq7, "EQ7Key");
	    
		return;
	}
	
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Get the app's root view
        View thisView = findViewById(android.R.id.content);
        // bAllowSleep is re-read on each resume, so the keep-on choice follows its current value.
        if (thisView != null)
        {
            // Keep the screen on unless sleep is allowed
            thisView.setKeepScreenOn(!AmazingApplication.bAllowSleep);
        }
    }

    
    @Override
    protected void onPause()
    {
        // Undoes onResume's keep-screen-on setting each time the activity goes to the background.
        super.onPause();
        // Get the app's root view
        View thisView = findViewById(android.R.id.content);
        if (thisView != null)
        {
            // Let the screen turn off again
            thisView.setKeepScreenOn(false);
        }
    }
}
