/*
 * An editable search field that, after the parent's own text-change handling, forwards each new
 * text to a registered OnSearchTextChanged callback; with no callback set, only the parent's
 * handling runs.
 */
package com.belnovio.myjavalibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MySearchEditTextView extends MyClearableEditText 
{

	public MySearchEditTextView(Context context) 				{ super(context); }
	public MySearchEditTextView(Context context, AttributeSet attrs) 	{ super(context, attrs); }
	public MySearchEditTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	private  OnSearchTextChanged					mCallBack;
	
	/**
	 * Replaces any earlier callback; passing null turns forwarding off.
	 */
	public void SetOnSearchTextChangeCallBack(OnSearchTextChanged callback) {mCallBack = callback; }

	@Override
	public void onTextChanged(EditText view, String text)
	{
		super.onTextChanged(view,text);
		if (mCallBack != null)
			mCallBack.onSearchTextChanged(text);
	}

}
