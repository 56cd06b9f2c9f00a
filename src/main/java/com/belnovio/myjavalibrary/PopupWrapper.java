/*
 * Shows one text popup at a time using static state. displayPopup inflates the popup layout, sets
 * the message and shows it at the given gravity and offset. updatePopup rewrites that text while a
 * popup is held, and cancelPopup dismisses the popup and clears both references.
 */
package com.belnovio.myjavalibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupWrapper
{
	private static TextView mTextView = null;
	private static PopupWindow mPopupWindow = null;

	public PopupWrapper()
	{
		 
	}
	
	public static void cancelPopup()
	{
		if (mPopupWindow !=null)
		{
			mPopupWindow.dismiss();
			// Clearing both references turns later updatePopup calls into no-ops until
			// displayPopup runs again.
			mPopupWindow = null;
			mTextView = null;
		}
	}
	
	public static void displayPopup(Context context, String message, int gravity, int pos_x, int pos_y)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup, null);
		mTextView = (TextView) layout.findViewById(R.id.tvmessagedialogtitle);
		mTextView.setText(message);
		// Creating the PopupWindow
		mPopupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.showAtLocation(layout, gravity, pos_x, pos_y);
	}
	
	public static void updatePopup(String message)
	{
		if ((mPopupWindow != null) && (mTextView!=null))
		{
			mTextView.setText(message);
		}
	}
}
