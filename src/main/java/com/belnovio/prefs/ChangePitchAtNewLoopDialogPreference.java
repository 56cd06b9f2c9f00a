/*
 * Edits the settings for changing pitch at a new loop in a dialog, writing them to the default
 * shared preferences rather than under this preference's own key. onBindDialogView loads the
 * stored values into a checkbox and three text fields. Clicking the checkbox saves its state at
 * once and enables or disables the fields. A focus-loss listener fills empty fields and clamps
 * semitones to -7..7. onDialogClosed parses, bounds and saves the three numbers, and the dialog
 * has no negative button.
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

public class ChangePitchAtNewLoopDialogPreference extends DialogPreference
{
	public static final String	changePitchAtNewLoopDialogPreference_KEY = "changePitchAtNewLoopDialogPreferenceKey";
	public static final String	changePitchAtNewLoopEnabled_Settings_KEY = "changePitchAtNewLoopEnabledKey";
	public static final String	changePitchAfterXLoops_Settings_KEY = "changePitchAfterXLoopsKey";
	public static final String changeSemitones_Settings_KEY = "changeSemitonesKey";
	public static final String incrementPitchXTimes_Settings_KEY = "incrementPitchXTimesKey";

	private final SharedPreferences m_prefs;

	/**
	 * These views are assigned in onBindDialogView; enableTextViews, both listeners and
	 * onDialogClosed rely on it having run first.
	 */
	CheckBox checkboxEnable;
	EditText editTextNumberLoops;
	EditText editTextChangeSemitones;
	EditText editTextIncrement;

	public ChangePitchAtNewLoopDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The values live in m_prefs under the *_Settings_KEY constants, not under this
		// preference's own key.
		setPersistent(false);

		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void enableTextViews(boolean bEnable)
	{
		editTextNumberLoops.setEnabled(bEnable);
		editTextChangeSemitones.setEnabled(bEnable);
		editTextIncrement.setEnabled(bEnable);
	}

	/**
	 * The enable flag is saved on every click, so it is kept even without pressing the positive
	 * button; the numeric fields are saved only in onDialogClosed.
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
				editor.putBoolean(changePitchAtNewLoopEnabled_Settings_KEY, checked);
				editor.apply();
			}
		}
	};

	/**
	 * Only tidies the visible text when a field loses focus; nothing is saved here.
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
						// An empty loop count or increment is shown as 1, the same default
						// onDialogClosed uses.
						editText.setText("1");
					}
				}
				else if (editText == editTextChangeSemitones)
				{
					if (s.isEmpty())
					{
						editText.setText("0");
					}
					else
					{
						int i = 0;
						try
						{
							i = Integer.parseInt(s);
						}
						catch (NumberFormatException e)
						{
							// An unparsable text is reset to 0 while i stays 0, so the range
							// checks below leave it alone.
							editText.setText(Integer.toString(0));
						}

						// Clamps the shown value to -7..7, so 12 becomes 7 and -9 becomes -7.
						if (i < -7)
						{
							editText.setText(Integer.toString(-7));
						}
						else if (i > 7)
						{
							editText.setText(Integer.toString(7));
						}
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
		boolean bEnabled = (m_prefs.getBoolean(changePitchAtNewLoopEnabled_Settings_KEY, false));
		checkboxEnable.setChecked(bEnabled);

		editTextNumberLoops = (EditText) dialogView.findViewById(R.id.editTextNumberLoops);
		int numberLoops = m_prefs.getInt(changePitchAfterXLoops_Settings_KEY, 1);
		editTextNumberLoops.setText(Integer.toString(numberLoops));
		// Puts the cursor after the last digit.
		editTextNumberLoops.setSelection(editTextNumberLoops.getText().length());
		editTextNumberLoops.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		editTextChangeSemitones = (EditText) dialogView.findViewById(R.id.editTextChangeSemitones);
		int semitones = m_prefs.getInt(changeSemitones_Settings_KEY, 0);
		editTextChangeSemitones.setText(Integer.toString(semitones));
		editTextChangeSemitones.setSelection(editTextChangeSemitones.getText().length());
		editTextChangeSemitones.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		editTextIncrement = (EditText) dialogView.findViewById(R.id.editTextIncrement);
		int incrementPitchXTimes = m_prefs.getInt(incrementPitchXTimes_Settings_KEY, 1);
		editTextIncrement.setText(Integer.toString(incrementPitchXTimes));
		editTextIncrement.setSelection(editTextIncrement.getText().length());
		editTextIncrement.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		// Field enabling follows the stored flag, matching the checkbox state set above.
		enableTextViews(bEnabled);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		persistBoolean(positiveResult);

		// All three values go through one editor that is applied once at the end, whether or not
		// positiveResult is true.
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
			numberLoops = m_prefs.getInt(changePitchAfterXLoops_Settings_KEY, 1);
		}
		// Zero and negatives are raised to 1, so "-3" saves 1 and a stored loop count is never
		// below 1.
		if (numberLoops < 1)
		{
			numberLoops = 1;
		}
		editor.putInt(changePitchAfterXLoops_Settings_KEY, numberLoops);

		String semitones = editTextChangeSemitones.getText().toString();
		if (semitones.isEmpty())
		{
			semitones = "0";
		}
		int semitone = 0;
		try
		{
			semitone = Integer.parseInt(semitones);
		}
		catch (NumberFormatException e)
		{
			// Unlike the other two fields, an unparsable semitone text saves 0 instead of the
			// earlier value.
			semitone = 0;
		}
		// The same -7..7 clamp as the focus listener is repeated so the saved value stays in range
		// even if that listener never ran for this field.
		if (semitone < -7)
		{
			semitone = -7;
		}
		else if (semitone > 7)
		{
			semitone = 7;
		}
		editor.putInt(changeSemitones_Settings_KEY, semitone);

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
			// A failed parse keeps the previously saved increment, as with the loop count.
			increment = m_prefs.getInt(incrementPitchXTimes_Settings_KEY, 1);
		}
		// The stored increment is at least 1.
		if (increment < 1)
		{
			increment = 1;
		}
		editor.putInt(incrementPitchXTimes_Settings_KEY, increment);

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
