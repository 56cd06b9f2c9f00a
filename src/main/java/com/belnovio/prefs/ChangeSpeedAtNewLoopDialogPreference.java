/*
 * Edits the settings for changing speed at a new loop in a dialog, storing them in the default
 * shared preferences rather than under this preference's own key. onBindDialogView fills a
 * checkbox and three number fields from stored values. Clicking the checkbox saves it immediately
 * and enables or disables the fields. A focus-loss listener puts defaults back into emptied
 * fields. onDialogClosed parses and bounds the numbers and saves them, and the dialog has no
 * negative button.
 */
package com.belnovio.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belnovio.asd.R;

public class ChangeSpeedAtNewLoopDialogPreference extends DialogPreference
{
	public static final String	changeSpeedAtNewLoopDialogPreference_KEY = "changeSpeedAtNewLoopDialogPreferenceKey";
	public static final String	changeSpeedAtNewLoopEnabled_Settings_KEY = "changeSpeedAtNewLoopEnabledKey";
	public static final String	changeSpeedAfterXLoops_Settings_KEY = "changeSpeedAfterXLoopsKey";
	public static final String	increaseSpeedPercent_Settings_KEY = "increaseSpeedPercentKey";
	public static final String	incrementSpeedXTimes_Settings_KEY = "incrementSpeedXTimesKey";

	private final SharedPreferences m_prefs;

	/**
	 * These views are assigned in onBindDialogView; the listeners, enableTextViews and
	 * onDialogClosed need that to have happened first.
	 */
	CheckBox checkboxEnable;
	EditText editTextNumberLoops;
	EditText editTextIncreasePercent;
	EditText editTextIncrement;

	public ChangeSpeedAtNewLoopDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The values are kept in m_prefs under the *_Settings_KEY constants instead of this
		// preference's key.
		setPersistent(false);

		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void enableTextViews(boolean bEnable)
	{
		editTextNumberLoops.setEnabled(bEnable);
		editTextIncreasePercent.setEnabled(bEnable);
		editTextIncrement.setEnabled(bEnable);
	}

	/**
	 * The enable flag is written on each click, independent of how the dialog closes; the numbers
	 * are written only in onDialogClosed.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v == checkboxEnable)
			{
				boolean checked = ((CheckBox)v).isChecked();
				enableTextViews(checked);
				SharedPreferences.Editor editor = m_prefs.edit();
				editor.putBoolean(changeSpeedAtNewLoopEnabled_Settings_KEY, checked);
				editor.apply();
			}
		}
	};

	/**
	 * Only restores defaults in emptied fields when focus leaves them; unlike the pitch dialog, no
	 * range is enforced here and nothing is saved.
	 */
	private View.OnFocusChangeListener myEditTextOnFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				EditText editText = (EditText) v;
				String s = editText.getText().toString();
				if ((editText == editTextNumberLoops) || (editText == editTextIncrement))
				{
					if (s.isEmpty())
					{
						// An empty loop count or increment shows 1, and an empty percent shows 0.
						editText.setText("1");
					}
				}
				else if (editText == editTextIncreasePercent)
				{
					if (s.isEmpty())
					{
						editText.setText("0");
					}
				}
			}
		}
	};

	@Override
	protected void onBindDialogView(View dialogView)
	{
		super.onBindDialogView(dialogView);

		checkboxEnable = (CheckBox) dialogView.findViewById(R.id.checkboxEnable);
		checkboxEnable.setOnClickListener(myOnClickListener);
		boolean bEnabled = (m_prefs.getBoolean(changeSpeedAtNewLoopEnabled_Settings_KEY, false));
		checkboxEnable.setChecked(bEnabled);

		editTextNumberLoops = (EditText) dialogView.findViewById(R.id.editTextNumberLoops);
		int numberLoops = m_prefs.getInt(changeSpeedAfterXLoops_Settings_KEY, 1);
		editTextNumberLoops.setText(Integer.toString(numberLoops));
		// Places the cursor after the last digit.
		editTextNumberLoops.setSelection(editTextNumberLoops.getText().length());
		editTextNumberLoops.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		editTextIncreasePercent = (EditText) dialogView.findViewById(R.id.editTextIncreasePercent);
		int percent = m_prefs.getInt(increaseSpeedPercent_Settings_KEY, 0);
		editTextIncreasePercent.setText(Integer.toString(percent));
		editTextIncreasePercent.setSelection(editTextIncreasePercent.getText().length());
		editTextIncreasePercent.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		editTextIncrement = (EditText) dialogView.findViewById(R.id.editTextIncrement);
		int incrementSpeedXTimes = m_prefs.getInt(incrementSpeedXTimes_Settings_KEY, 1);
		editTextIncrement.setText(Integer.toString(incrementSpeedXTimes));
		editTextIncrement.setSelection(editTextIncrement.getText().length());
		editTextIncrement.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		// The fields start enabled only if the stored flag is set, matching the checkbox.
		enableTextViews(bEnabled);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		persistBoolean(positiveResult);

		// A single editor collects all three values and applies them once, whichever button closed
		// the dialog.
		SharedPreferences.Editor editor = m_prefs.edit();

		String s = editTextNumberLoops.getText().toString();
		if (s.isEmpty())
		{
			s = "1";
		}
		int numberLoops;
		try
		{
			numberLoops = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			// A number too large for an int, or a lone sign, keeps the value saved before.
			numberLoops = m_prefs.getInt(changeSpeedAfterXLoops_Settings_KEY, 1);
		}
		// Values below 1 are raised to 1, so "0" saves 1.
		if (numberLoops < 1)
		{
			numberLoops = 1;
		}
		editor.putInt(changeSpeedAfterXLoops_Settings_KEY, numberLoops);

		s = editTextIncreasePercent.getText().toString();
		if (s.isEmpty())
		{
			s = "0";
		}
		int percent;
		try
		{
			percent = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			// An unparsable percent keeps the value saved before.
			percent = m_prefs.getInt(increaseSpeedPercent_Settings_KEY, 0);
		}
		// Only a lower bound applies: "-5" saves 0, while "250" is saved as 250.
		if (percent < 0)
		{
			percent = 0;
		}
		editor.putInt(increaseSpeedPercent_Settings_KEY, percent);

		s = editTextIncrement.getText().toString();
		if (s.isEmpty())
		{
			s = "1";
		}
		int increment;
		try
		{
			increment = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			// A failed parse keeps the previous increment, and the check below keeps it at least
			// 1.
			increment = m_prefs.getInt(incrementSpeedXTimes_Settings_KEY, 1);
		}
		if (increment < 1)
		{
			increment = 1;
		}
		editor.putInt(incrementSpeedXTimes_Settings_KEY, increment);

		editor.apply();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		// disable (hide) negative button (cancel)
		builder.setNegativeButton(null, null);
	}
}
