/*
 * Static helpers that query the system accessibility service and speak text through it; below API
 * 16 each one reports false or does nothing. sendAccessibilityText sends an announcement at once
 * when any service is enabled. sendAccessibilityTextHandler is the debounced path: it runs only
 * when touch exploration is on, drops any pending post, and makes that call 500 ms later.
 */
package com.belnovio.myjavalibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtils {
	/**
	 * Read once at class load and compared against JELLY_BEAN in each method.
	 */
	final static int m_sdkVersionInt=Build.VERSION.SDK_INT;
	// minSdkVersionInt is set to 16 for full accessibility support.
	private final static int m_minSdkVersionInt=Build.VERSION_CODES.JELLY_BEAN;

	public static boolean isAccessibilityEnabled(Context activity) {
		if (m_sdkVersionInt<m_minSdkVersionInt) return false;
	    AccessibilityManager am = (AccessibilityManager)
	            activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
	    return am.isEnabled();
	}
	
	public static boolean isTalkBackEnabled(Context activity) {
		if (m_sdkVersionInt<m_minSdkVersionInt) return false;
	    AccessibilityManager am = (AccessibilityManager)
	            activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
	    // Reports touch exploration, the mode a screen reader turns on, rather than whether any
	    // service is enabled.
	    return  am.isTouchExplorationEnabled();
	}

	@SuppressLint("NewApi")
	public static void sendAccessibilityText(Context activity, String text) {
		if (m_sdkVersionInt<m_minSdkVersionInt) return; // accessibility is only used from JELLY BEAN on
		AccessibilityManager accessibilityManager =
		    (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (accessibilityManager.isEnabled()) {
		    AccessibilityEvent e;
		    e = AccessibilityEvent.obtain();
		    // An announcement event asks the running screen reader to read the text attached
		    // below.
		    e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
		    e.setClassName(activity.getClass().getName());
		    e.setPackageName(activity.getPackageName());
		    e.getText().add(text);
		    accessibilityManager.sendAccessibilityEvent(e);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, so
	 * that thread must have a looper.
	 */
	static final Handler AccessibilityTextHandler = new Handler();

	@SuppressLint("NewApi")
	public static void sendAccessibilityTextHandler(final Context ctxt, final String txt) {
		if (m_sdkVersionInt<m_minSdkVersionInt) return; // accessibility is only used from JELLY BEAN on
		if (!isTalkBackEnabled(ctxt)) return; // no point to continue if TalkBack is not active
		// Dropping pending posts means that for calls 200 ms apart with texts A then B, only B is
		// spoken, 500 ms after the second call.
		AccessibilityTextHandler.removeCallbacksAndMessages(null);
		AccessibilityTextHandler.postDelayed(new Runnable() {
			public void run() {
				AccessibilityTextHandler.removeCallbacksAndMessages(null);
				sendAccessibilityText(ctxt, txt);
			}
		}, 500);
	}

}
