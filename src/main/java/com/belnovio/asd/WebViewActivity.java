/*
 * Shows one of several HTML pages bundled in the app's assets inside a WebView, picked by a long
 * code passed in the launching intent, and sets the window title to match that page.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewActivity extends Activity
{
	/**
	 * Intent extra key whose long value selects the page; the constants below are the values this
	 * activity recognises.
	 */
	public static final String      Is_Web_View_Intent_String               		= "Is_Web_View_Intent_String";
	public static final long        Web_View_Help_long_Value						= 0L;
	public static final long        Web_View_About_long_Value						= 1L;
	public static final long        Web_View_FirstTimeRunning_long_Value			= 2L;
	public static final long        Web_View_All_Playlists_long_Value				= 3L;
	public static final long        Web_View_One_Playlist_long_Value				= 4L;
	public static final long        Web_View_Spotify_Help_long_Value				= 5L;
	public static final long        Web_View_TalkBack_Help_long_Value				= 6L;
	public static final long        Web_View_Spotify_FirstTime_long_Value			= 7L;


	// -----------------------------------------------------------------------------------------------------------------
	// On create method.
	// -----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view_layout);

		WebView wv;
		wv = findViewById(R.id.web_view);

		// A missing extra reads as 0, which selects the Help page; a value matching none of the
		// constants leaves the WebView blank and the title unchanged.
		long pageValue = getIntent().getLongExtra(Is_Web_View_Intent_String, 0);
		if (pageValue == Web_View_Help_long_Value)
		{
			setTitle("Help");
			wv.loadUrl("file:///android_asset/AudioPlayerHelp.htm");
		}
		// Starts a chain separate from the Help test above; each code matches at most one branch,
		// so only one page loads.
		if (pageValue == Web_View_TalkBack_Help_long_Value)
		{
			setTitle("TalkBack Help");
			wv.loadUrl("file:///android_asset/TalkBackHelp.htm");
		}
		else if (pageValue == Web_View_About_long_Value)
		{
			setTitle("About");
			wv.loadUrl("file:///android_asset/About.htm");
		}
		else if (pageValue == Web_View_Spotify_FirstTime_long_Value)
		{
			setTitle("Important");
			wv.loadUrl("file:///android_asset/FirstTimeSpotifyMessage.htm");
		}
		else if (pageValue == Web_View_FirstTimeRunning_long_Value)
		{
			setTitle("Important");
			wv.loadUrl("file:///android_asset/FirstTime.htm");
		}
		else if (pageValue == Web_View_All_Playlists_long_Value)
		{
			setTitle("Help");
			wv.loadUrl("file:///android_asset/AllPlaylistsHelp.htm");
		}
		else if (pageValue == Web_View_One_Playlist_long_Value)
		{
			setTitle("Help");
			wv.loadUrl("file:///android_asset/OnePlaylistHelp.htm");
		}
		else if (pageValue == Web_View_Spotify_Help_long_Value)
		{
			setTitle("Help");
			wv.loadUrl("file:///android_asset/SpotifyHelp.htm");
		}
	}
}
