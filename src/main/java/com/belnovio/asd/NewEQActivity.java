/*
 * Shows an equalizer screen with seven band sliders and a master-volume slider, each bound to the
 * PlayerModel held by AmazingApplication. onCreate reads the model's current gains, turns each
 * linear gain into a slider position by way of decibels, and attaches one shared listener. Moving
 * a slider turns its position back into a linear gain, writes it to the model and refreshes that
 * slider's dB label. The toggle button switches the model's EQ on or off and enables the other
 * controls to match, and reset sets every gain back to 1.0. onDestroy saves the enabled flag and
 * all gains to preferences as strings.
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
import com.belnovio.myjavalibrary.MyVerticalSeekBar;

import java.util.Locale;

public class NewEQActivity extends Activity
{
	/**
	 * Positions run from kSliderMinValue to kSliderMaxValue, with 500 as the 0 dB midpoint.
	 * kDBRange is the dB reached at either end, so position 0 means -12 dB and position 1000 means
	 * +12 dB.
	 */
	private final float kSliderMaxValue = 1000.0f;
	private final float kSliderMinValue = 0.0f;
	private final float kDBRange = 12.0f;
	
	private AmazingApplication m_amazingApplication;
	/**
	 * Taken from the application object, so this activity shows and edits that existing model's
	 * state rather than holding its own copy.
	 */
	private PlayerModel m_playerModel;
	
	private MyVerticalSeekBar seekBarEQ1;
	private MyVerticalSeekBar seekBarEQ2;
	private MyVerticalSeekBar seekBarEQ3;
	private MyVerticalSeekBar seekBarEQ4;
	private MyVerticalSeekBar seekBarEQ5;
	private MyVerticalSeekBar seekBarEQ6;
	private MyVerticalSeekBar seekBarEQ7;
	private MyVerticalSeekBar seekBarVolume;
	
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
	
	private float ConvertdBToLinear(float db)
	{
		// Computes 10^(db/20) as e^(db*ln10/20): 6 dB gives about 1.995, -12 dB about 0.251, and 0
		// dB exactly 1.0.
		return ((float) Math.exp(db * 0.115129255f)); // 0.115129255f is shorthand for Math.log(10.0)/20.0
	}
	
	
	/**
	 * Maps gain to position through dB. Gain 1.0 gives 0 dB and position 500. Gain 2.0 gives about
	 * 6.02 dB, 6.02/12 ≈ 0.502, and (1.502)*500 ≈ 750.8. Gains beyond ±12 dB land outside 0..1000,
	 * and a gain at or below 1e-20 becomes -400 dB, giving a large negative position.
	 */
	private float LinearGainToSliderPosition(float linGain)
	{
		double value = convertLinearTodB(linGain) / kDBRange;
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
		
		// Example: position 750 gives (1500-1000)/1000 = 0.5, times 12 is 6 dB, gain about 1.995;
		// position 0 gives -12 dB, gain about 0.251.
		return ConvertdBToLinear((float) value);
	}

	
	private float convertLinearTodB(float value)
	{
		float ret = 0;
		
		// Gains at or below 1e-20, zero and negatives included, skip log10, which would yield
		// negative infinity or NaN, and get a floor of -400 dB instead.
		if (value <= (1.e-20))
		{
			ret = -400.0f;
		}
		else
		{
			// Example: gain 0.5 gives 20*log10(0.5) ≈ -6.02 dB.
			ret = (float)(20.0 * Math.log10(value));
		}
		return ret;
	}
	
		
	/**
	 * Switches the reset button and all eight sliders together. The EQ toggle button itself is not
	 * touched, so it stays usable to turn the EQ back on.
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
	 * Sets bands 0 to kNumEQ-1 and the master volume in the model to unity gain (0 dB), then reads
	 * each value back and moves the matching slider to 500 with label "0.0". Only bands 0 to 6
	 * have sliders here.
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
		
		// The (int) cast truncates: a stored gain of 2.0 (position 750.8) shows as 750, labelled
		// 6.0 rather than 6.02. setProgress also fires seekBarListener when the position changes;
		// at 500 that writes gain 1.0 back, the same value just set.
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
	
	
	/**
	 * Goes position to gain to dB, printed with one decimal and Locale.US so the separator is
	 * always '.': position 250 gives "-6.0" and 500 gives "0.0".
	 */
	private void setDBLabel(TextView textView, float sliderPosition)
	{
		float dBValue = convertLinearTodB(SliderPositionToLinearGain(sliderPosition));
		textView.setText(String.format(Locale.US, "%.1f", dBValue));
	}
	

	/**
	 * Fills the label from the slider's current progress, so the slider must already be positioned
	 * before this is called.
	 */
	private TextView setupDBLabel(MyVerticalSeekBar seekBar, int EQLabelResource)
	{
		TextView textView = (TextView) findViewById(EQLabelResource);

		setDBLabel(textView, (float) seekBar.getProgress());
		return textView;
	}

	
	/**
	 * Positions the slider from the model before attaching the listener, so this first setProgress
	 * does not write a truncated gain back to the model.
	 */
	private MyVerticalSeekBar setupEQSlider(int EQNo, int EQSliderResource)
	{
		MyVerticalSeekBar seekBar = (MyVerticalSeekBar) findViewById(EQSliderResource);
		
		seekBar.setProgress((int) LinearGainToSliderPosition(m_playerModel.GetEQGain(EQNo)));
		
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		return seekBar;
	}
	

	/**
	 * One listener serves all eight sliders and picks the target by reference comparison against
	 * the fields. fromUser is not checked, so programmatic setProgress calls update the label and
	 * model just like drags. A seek bar matching no field changes nothing.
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
		// The toggle and reset buttons share this handler and are told apart by view id; any other
		// id is ignored.
		if (view.getId() == R.id.buttonToggleEQ)
		{
			boolean bIsChecked = ((ToggleButton) view).isChecked();
			
			// Enable/disable rest of controls
			m_playerModel.EnableEQ(bIsChecked);
			// Controls follow the state read back from the model after EnableEQ, not the button's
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
		setContentView(R.layout.new_eq_activity);
		
		m_amazingApplication = (AmazingApplication) (this.getApplication());
		m_playerModel = m_amazingApplication.m_playerModel;
		
		seekBarVolume = (MyVerticalSeekBar) findViewById(R.id.seekBarEQVolume);
		// Progress is set before the listener is attached, as in setupEQSlider, so opening the
		// screen does not write to the model.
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

		// Syncs the toggle with the model and disables the other controls up front when the EQ
		// starts off.
		ToggleButton tb = (ToggleButton) findViewById(R.id.buttonToggleEQ);
		tb.setChecked(m_playerModel.IsEQEnabled());

		enableControls(m_playerModel.IsEQEnabled());
	}
	

	/**
	 * Saves the enabled flag as a boolean and each gain as a Float.toString string under its own
	 * key; unity gain is stored as "1.0".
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
        // bAllowSleep is read on every resume, so a change to it takes effect the next time this
        // screen comes back.
        if (thisView != null)
        {
            // Keep the screen on unless sleep is allowed
            thisView.setKeepScreenOn(!AmazingApplication.bAllowSleep);
        }
    }

    
    @Override
    protected void onPause()
    {
        // Clears the flag set in onResume whenever the activity leaves the foreground.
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
