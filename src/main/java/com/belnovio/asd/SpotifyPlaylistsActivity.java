package com.belnovio.asd;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.belnovio.myjavalibrary.AccessibilityUtils;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.spotify.OnSpotifyPlaylistsLoaded;
import com.belnovio.spotify.SpotifyAuthentication;
import com.belnovio.spotify.SpotifyFetchAllUserPlaylists;
import com.belnovio.spotify.SpotifyFetchBase;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.models.PlaylistSimple;

public class SpotifyPlaylistsActivity extends ListActivity implements OnSpotifyPlaylistsLoaded {
	private ArrayList<String> mDisplayName;
	private ArrayList<String> mPlaylistID;
	private Button  m_buttonHelp                = null;
	private Button  m_buttonRefresh             = null;

	SpotifyFetchBase mSpotifyFetchBase = null;
	// Number of pseudo-playlists placed before the real Spotify playlists
	private int mNumNoneSpotifyLists = 0;

	private void displayHelp() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_Spotify_Help_long_Value);
		startActivity(intent);
	}

	// Announce the list to accessibility services when it gains focus
	private void listViewSetOnFocusChangeListener() {
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if( hasFocus ) {
					ListView lv = (ListView)v;
					int nSelectedIndex = lv.getSelectedItemPosition();						
					// The event is sent from the selected row, and only when some item is selected
					// (the position is not -1) and its row is on screen.
					View selectedView = lv.getChildAt(nSelectedIndex - lv.getFirstVisiblePosition());
					if( selectedView != null && nSelectedIndex != AdapterView.INVALID_POSITION ) {
						selectedView.sendAccessibilityEvent( 
								AccessibilityEvent.TYPE_VIEW_FOCUSED );
					}
				}

			}
		};

		getListView().setOnFocusChangeListener(onFocusChangeListener);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 1) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// A result from the tracks activity started with request code 1 is passed back to
				// this activity's caller, and then this screen closes.
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (requestCode == SpotifyAuthentication.REQUEST_CODE) {
			StringBuilder errorMessage = new StringBuilder();

			// On success, both lists are emptied before refetching so the new playlists do not
			// pile up after the old ones.
			if (!SpotifyAuthentication.HandleResponse( SpotifyPlaylistsActivity.this, resultCode, data, errorMessage ))
				MyAndroidUtils.showSimpleOKDialog(SpotifyPlaylistsActivity.this, "Spotify Login Failed", errorMessage.toString());
			else {
				// Clear our array list+adapter in case we re-authenticate from this same activity
				mDisplayName.clear();
				mPlaylistID.clear();
				mNumNoneSpotifyLists = 0;
				((DragNDropAdapter)getListAdapter()).notifyDataSetChanged();

				mSpotifyFetchBase = new SpotifyFetchAllUserPlaylists(this, SpotifyAuthentication.token, this);
			}
		}
	}

	
	public void onClick(View v) {
		if (v == m_buttonRefresh) {
			SpotifyAuthentication.AuthenticateAndLogin(this);
		} else if (v == m_buttonHelp) {
			displayHelp();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call up to the super
		super.onCreate(savedInstanceState);

		// Setup the title we're going to use
		setTitle("Spotify");

		// Set our activity to use the appropriate layout
		setContentView(R.layout.three_buttons_listview_layout);

		View view = null;

		// Store our help/refresh buttons
		m_buttonHelp = (Button)findViewById(R.id.buttonLeft);
		m_buttonHelp.setText("Help");
		if (AccessibilityUtils.isTalkBackEnabled(this))
			m_buttonHelp.requestFocus();
		view = (Button)findViewById(R.id.buttonMiddle);
		// INVISIBLE keeps the middle button's space in the layout.
		view.setVisibility(View.INVISIBLE);

		m_buttonRefresh = (Button)findViewById(R.id.buttonRight);
		m_buttonRefresh.setText("Refresh");

		// Create some empty arrays we can use
		mDisplayName = new ArrayList<String>(100);
		mPlaylistID = new ArrayList<String>(100);

		setListAdapter(new DragNDropAdapter(this,
				new int[] { R.layout.dragitem_text_only },
				new int[] { R.id.DnDTextView01 },
				mDisplayName));

		listViewSetOnFocusChangeListener();

		SpotifyPlayerModel spotifyPlayerModel = ((AmazingApplication)this.getApplication()).m_spotifyPlayerModel;

		// Start the fetch process if we're already authenticated, otherwise start authentication
		if( MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK ) {
			// When MainActivity's flag is set, the activity closes without authenticating or
			// fetching.
			finish();
		} else 
		if( !SpotifyAuthentication.IsTokenValid() || !spotifyPlayerModel.IsPlayerCreated() ) {
			SpotifyAuthentication.ForceReAuthentication();
			SpotifyAuthentication.AuthenticateAndLogin( SpotifyPlaylistsActivity.this );
		} else
			mSpotifyFetchBase = new SpotifyFetchAllUserPlaylists(this, SpotifyAuthentication.token, this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!AccessibilityUtils.isTalkBackEnabled(this))
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.playlists_menu, menu);
		// With TalkBack enabled nothing is inflated, so this loop does nothing. Otherwise enabled
		// titles turn white and disabled ones gray.
		for (int i = 0; i < menu.size(); i++) { 
			MenuItem mi = menu.getItem(i); 
			SpannableString newTitle = new SpannableString(menu.getItem(i).getTitle().toString()); 
			if (mi.isEnabled()) 
				newTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, newTitle.length(), 0); // regular text is white ...
			else 
				newTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, newTitle.length(), 0); // disabled text is gray
			mi.setTitle(newTitle); 
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This is still null if authentication was started instead of a fetch.
		if (mSpotifyFetchBase != null)
			mSpotifyFetchBase.SetCancelFlag();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			Intent intent = new Intent(this, SpotifyTracksActivity.class);
			// Both lists are filled in step with each other, so a row position indexes the same
			// playlist in each.
			intent.putExtra("PlaylistID_String", mPlaylistID.get(position));
			intent.putExtra("Playlist_Name_String", mDisplayName.get(position));

			// For the "All Spotify Tracks" pseudo-playlist, pass along the IDs of all real Spotify playlists
			if (mPlaylistID.get(position).compareTo("All_Spotify_Tracks_Fake_Identifier") == 0) {
				// The first mNumNoneSpotifyLists entries are pseudo-playlists, so this sublist
				// holds only the IDs of the real Spotify playlists.
				ArrayList<String> spotifyPlaylistIDs = new ArrayList<String>(mPlaylistID.subList(mNumNoneSpotifyLists, mPlaylistID.size()));
				Bundle extras = new Bundle();
				extras.putSerializable("objects", spotifyPlaylistIDs);
				intent.putExtra("extra", extras );
			}

			startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_help) {
			displayHelp();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPlaylistsLoaded( List<PlaylistSimple> list) {
		// These three entries always come first, and each one increments mNumNoneSpotifyLists.
		// onListItemClick relies on that count to tell them apart from real playlists.
		String displayName = "\"My Recent Spotify Songs\"";
		mDisplayName.add(displayName);
		mPlaylistID.add("Recent_Tracks_Fake_Identifier");
		++mNumNoneSpotifyLists;

		displayName = "\"All My Spotify Playlist Files\"";
		mDisplayName.add(displayName);
		mPlaylistID.add("All_Spotify_Tracks_Fake_Identifier");
		++mNumNoneSpotifyLists;

		displayName = "Songs (Your Music)";
		mDisplayName.add(displayName);
		mPlaylistID.add("Saved_Tracks_Fake_Identifier");
		++mNumNoneSpotifyLists;

		String playlistID = null;		
		int indexUser;
		int userIDStartIndex;
		int userIDEndIndex;
		for( PlaylistSimple entity: list ) {		
			// The path segment just before "/playlists/" in the href is the owner's user ID
			indexUser = entity.href.indexOf("/playlists/");
			// An href without "/playlists/" (-1), or one starting with it (0), has no owner
			// segment. That playlist is skipped so both lists stay the same length.
			if( indexUser > 0 ) {
				// The owner ID is the path segment ending just before "/playlists/". For
				// "/v1/users/u1/playlists/p9", indexUser is 12, the backward scan stops at the
				// slash at 9, and substring(10, 12) gives "u1".
				userIDEndIndex = indexUser - 1;
				for( userIDStartIndex = userIDEndIndex; userIDStartIndex >= 0; --userIDStartIndex ) {
					if( entity.href.charAt(userIDStartIndex) == '/' )
						break;
				}
				// The scan stops on the slash, or at -1 if none, so this steps past it. The next
				// increment makes the end index exclusive, equal to indexUser.
				++userIDStartIndex;
				++userIDEndIndex;
				playlistID = entity.href.substring(userIDStartIndex, userIDEndIndex);
			}
			else
				playlistID = null;

			if( playlistID != null ) {
				// Playlist ID is stored as "userID/playlistID"
				playlistID = playlistID + "/" + entity.id;
				mPlaylistID.add(playlistID);
				mDisplayName.add(entity.name);
			}
		}	
	
		// Inform the array adapter that our data changed
		((DragNDropAdapter)getListAdapter()).notifyDataSetChanged();
	}

}
