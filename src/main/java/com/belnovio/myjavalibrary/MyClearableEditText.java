package com.belnovio.myjavalibrary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear "x" at its right end, shown only while there is text. Touching the "x"
 * empties the field. Every text change, clearing and setText included, calls
 * onTextChanged(EditText, String); subclasses override it and call super first.
 */
public class MyClearableEditText extends EditText
{

	private Drawable mClearDrawable;

	public MyClearableEditText(Context context)
	{
		super(context);
		initialize();
	}

	public MyClearableEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public MyClearableEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize()
	{
		mClearDrawable = getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());

		// A separate watcher: TextView already has a protected onTextChanged(CharSequence,int,int,int)
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				MyClearableEditText.this.onTextChanged(MyClearableEditText.this, s.toString());
			}
		});
		showClearButton(getText().length() > 0);
	}

	public void onTextChanged(EditText view, String text)
	{
		showClearButton(text.length() > 0);
	}

	private void showClearButton(boolean bShow)
	{
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], bShow ? mClearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bHandled = super.onTouchEvent(event);
		// A touch that ends on the "x" (the right padding area holding it) clears the text
		if (event.getAction() == MotionEvent.ACTION_UP
				&& getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getTotalPaddingRight())
		{
			setText("");
		}
		return bHandled;
	}
}
