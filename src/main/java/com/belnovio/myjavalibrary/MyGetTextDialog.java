/*
 * Builds and immediately shows a rename dialog from the constructor, seeded with a default value
 * and with the cursor at the end of the text. Tapping OK stores the typed text in mFinalText and
 * then calls the subclass's tappedOK. Cancel, or any other way of closing the dialog, reaches
 * tappedCancel. Two flags record which button fired, because the dismiss listener also runs after
 * either button, and the flags keep tappedCancel from being called a second time.
 */
package com.belnovio.myjavalibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

public abstract class MyGetTextDialog
{
	private 	Context 		m_context 				= null;
	private 	AlertDialog 	mAlert 					= null;
	protected 	String 			mFinalText 				= null;
	/**
	 * Set inside the button handler, before the dismiss listener runs, so the listener can tell a
	 * button press from a plain dismissal.
	 */
	private boolean           bDidTapOK               = false;
	private boolean           bDidTapCancel           = false;
	
	/**
	 * Returns null once the dialog has been dismissed, because the dismiss listener clears mAlert.
	 */
	public AlertDialog getDialogHandle() {return mAlert;}
	public MyGetTextDialog(Context context,String defaultValue)
	{
		m_context = context;
		renameSomething(defaultValue);
	}

	public void tappedCancel() {}
	public abstract void tappedOK();
	
	private void renameSomething(String curName)
	{
		AlertDialog.Builder 			builder 			= new AlertDialog.Builder(m_context);
		builder.setTitle("Rename");
		final MyClearableEditText clearableEditText = new MyClearableEditText(m_context);
		clearableEditText.setText(curName);
		clearableEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		builder.setView(clearableEditText);
		clearableEditText.setSelection(clearableEditText.getText().length());	// have cursor be at end of text
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which)
			{
		    	bDidTapOK = true;
		    	// Stored before tappedOK is called so that an override can read the entered text
		    	// from mFinalText.
		    	mFinalText = clearableEditText.getText().toString();
		    	tappedOK();
		    }
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which)
			{
		    	bDidTapCancel = true;
		        tappedCancel();
		    }
		});
		
		mAlert = builder.create();
		
		/**
		 * If the user dismisses the dialog without tapping a button
		 * (e.g. via the back button), neither onClick gets called,
		 * so treat such a dismiss as a cancel.
		 */
		mAlert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{	
			@Override   
			public void onDismiss(DialogInterface dialog) 
			{
	    		InputMethodManager 	mgr 	= (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		
	    		// Runs on every dismissal, whichever way the dialog was closed.
	    		mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		    	if (bDidTapOK == false && bDidTapCancel == false)
		    		tappedCancel();
		    	mAlert = null;
			}
		});
		mAlert.show();
	}
}
