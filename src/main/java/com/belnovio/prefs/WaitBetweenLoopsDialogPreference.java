/*
 * Stores how long playback waits between loops, as one of three modes plus a number of seconds,
 * using a dialog of three radio buttons and a number field. onBindDialogView reads both values
 * from the default SharedPreferences and sets up the views. Each radio click saves the chosen mode
 * at once and enables the seconds field only for the seconds mode. onDialogClosed saves the
 * seconds value, forcing it to at least 1. The mode is also passed to AmazingApplication, so the
 * two copies are kept in step only through the click listener.
 */
package com.belnovio.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.belnovio.asd.AmazingApplication;
import com.belnovio.asd.R;

public class WaitBetweenLoopsDialogPreference extends DialogPreference {
    public static final String waitBetweenLoopsDialogPreference_KEY = "waitBetweenLoopsDialogPreferenceKey";
    private RadioButton radioButtonOff, radioButtonSeconds, radioButtonLoopLength;
    private EditText editTextNumberSeconds;
    private final SharedPreferences m_prefs;
    
    public WaitBetweenLoopsDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The preference does not persist a value under its own key; both settings are written
        // directly into the default SharedPreferences as "waitBetweenLoopsMode" and
        // "waitBetweenLoopsSeconds".
        setPersistent(false);
        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Handles clicks on any of the three radio buttons, so it only works after onBindDialogView
     * has assigned the fields it compares against.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(v == radioButtonOff )
            {
                editTextNumberSeconds.setEnabled(false);
                editTextNumberSeconds.setFocusableInTouchMode(false);
                AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_NEVER);
            }
            else if( v == radioButtonSeconds)
            {
                editTextNumberSeconds.setEnabled(true);
                editTextNumberSeconds.setFocusableInTouchMode(true);
                AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS);
            }
            else if( v == radioButtonLoopLength )
            {
                editTextNumberSeconds.setEnabled(false);
                editTextNumberSeconds.setFocusableInTouchMode(false);
                AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN);
            }
            // Saved on every click, not on close, so a mode change stays stored even if the dialog
            // is dismissed without the positive button.
            SharedPreferences.Editor editor = m_prefs.edit();
            // The mode is stored as the enum ordinal and read back by comparing ordinals, so
            // reordering the WaitBetweenLoopsType constants would change what already-saved values
            // mean.
            editor.putInt("waitBetweenLoopsMode", AmazingApplication.getWaitBetweenLoopsType().ordinal());
            editor.apply();
        }
    };

    private View.OnFocusChangeListener myEditTextOnFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            // A field left empty when it loses focus is refilled with "1", the same fallback
            // onDialogClosed uses.
            if( !hasFocus) {
                EditText editText = (EditText) v;
                String val = editText.getText().toString();
                if(editText == editTextNumberSeconds && val.isEmpty()) {
                    editText.setText("1");
                }
            }
        }
    };

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // With nothing saved yet, 0 selects whichever WaitBetweenLoopsType constant has ordinal 0.
        int curWaitBetweenLoopsMode = m_prefs.getInt("waitBetweenLoopsMode", 0);

        radioButtonOff = (RadioButton)v.findViewById(R.id.radio_wbl_off);
        radioButtonOff.setOnClickListener(myOnClickListener);
        radioButtonOff.setChecked(curWaitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_NEVER.ordinal());

        radioButtonSeconds = (RadioButton)v.findViewById(R.id.radio_wbl_seconds);
        radioButtonSeconds.setOnClickListener(myOnClickListener);
        radioButtonSeconds.setChecked(curWaitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS.ordinal());

        radioButtonLoopLength = (RadioButton)v.findViewById(R.id.radio_wbl_loop_length);
        radioButtonLoopLength.setOnClickListener(myOnClickListener);
        radioButtonLoopLength.setChecked(curWaitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN.ordinal());

        editTextNumberSeconds = (EditText)v.findViewById(R.id.editTextNumberSeconds);
        // Defaults to 1 second when no value has been saved.
        int nSeconds = m_prefs.getInt("waitBetweenLoopsSeconds", 1);
        editTextNumberSeconds.setText(Integer.toString(nSeconds));
        //Put cursor at end of text
        editTextNumberSeconds.setSelection(editTextNumberSeconds.getText().length());

        editTextNumberSeconds.setOnFocusChangeListener(myEditTextOnFocusChangeListener);
        // The field is editable only when the saved mode is seconds, matching what the click
        // listener does on later clicks.
        editTextNumberSeconds.setEnabled(curWaitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS.ordinal());
        editTextNumberSeconds.setFocusableInTouchMode(curWaitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS.ordinal());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The seconds value below is saved whatever positiveResult is, so closing the dialog in
        // any way keeps the typed number.
        persistBoolean(positiveResult);

        SharedPreferences.Editor editor = m_prefs.edit();

        //Because hitting the Done button on the keyboard is the same as clicking the positive dialog button,
        //we have to handle the blank editText here, or our app will crash.
        String sVal = editTextNumberSeconds.getText().toString();
        if( sVal.isEmpty())
            sVal = "1";
        int nValue = Integer.parseInt(sVal);
        // Empty text becomes 1 above, and any value below 1 is raised here: "0" gives 1, while
        // "15" stays 15.
        if( nValue < 1)
            nValue = 1;
        editor.putInt("waitBetweenLoopsSeconds", nValue);

        editor.apply();
    }

    @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // With no negative button, the positive button is the only button left to close the
        // dialog.
        builder.setNegativeButton(null, null);
    }
}
