/*
 * Shows the tracks of one Spotify source and hands the picked track's URI back to the calling
 * activity. The source is either a playlist id, or one of three fake ids that select saved tracks,
 * recent tracks, or all tracks merged from a list of playlists. onCreate reads the source from the
 * intent and binds the adapter to mAllTracks. It then either fetches at once or starts
 * authentication, whose result arrives in onActivityResult and triggers a cleared refetch.
 * Fetchers report through onTracksLoaded, which appends tracks, and for the merged source also
 * sorts them and drops duplicates. Search mode points the adapter at mSearchedTracks, which
 * onSearchTextChanged rebuilds from mAllTracks on each edit.
 */
package com.belnovio.asd;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belnovio.myjavalibrary.AccessibilityUtils;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MySearchEditTextView;
import com.belnovio.myjavalibrary.OnSearchTextChanged;
import com.belnovio.spotify.OnSpotifyTracksLoaded;
import com.belnovio.spotify.SpotifyAuthentication;
import com.belnovio.spotify.SpotifyFetchAllTracksCallback;
import com.belnovio.spotify.SpotifyFetchBase;
import com.belnovio.spotify.SpotifyFetchPlaylistTracks;
import com.belnovio.spotify.SpotifyFetchRecentTracks;
import com.belnovio.spotify.SpotifyFetchSavedTracks;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kaaes.spotify.webapi.android.models.Track;

/**
 * The activity acts as the fetchers' track callback, the click listener for both buttons, and the
 * search field's text callback.
 */
public class SpotifyTracksActivity extends ListActivity implements
		OnSpotifyTracksLoaded, android.view.View.OnClickListener,
		OnSearchTextChanged {
	/**
	 * The three fake ids are compared against the PlaylistID_String extra in onCreate to pick a
	 * PlaylistType; any other string is treated as a real playlist id.
	 */
	public static final String Saved_Tracks_Fake_ID_String = "Saved_Tracks_Fake_Identifier";
	public static final String Recent_Tracks_Fake_ID_String = "Recent_Tracks_Fake_Identifier";
	public static final String All_Spotify_Tracks_Fake_ID_String = "All_Spotify_Tracks_Fake_Identifier";
	// needs to return Spotify track ID & and a Spotify playlist ID
	public static final String Track_ID_Intent_String = "TrackID_String";
	/**
	 * Optional extra; when it is absent, the title falls back to the last name stored in
	 * mLastUsedPlaylistName.
	 */
	public static final String Playlist_Name_Intent_String = "Playlist_Name_String";
	private SpotifyTracksAdapter mAdapter;
	/**
	 * Static, so the name outlives this instance and is reused by later launches that send no
	 * name.
	 */
	private static String mLastUsedPlaylistName;
	private String m_playlistIDString;
	/**
	 * mAllTracks holds every loaded track; mSearchedTracks holds the current filter result, and
	 * the adapter shows one of the two depending on mbSearchMode.
	 */
	private ArrayList<Track> mAllTracks = null;
	private ArrayList<Track> mSearchedTracks = null;
	private Button m_buttonSearch;
	private Button m_buttonRefresh;
	private MySearchEditTextView mySearchEditTextView;
	private boolean mbSearchMode = false;
	private static final String logtag = "ASD_app";
	private static enum PlaylistType { SPOTIFY_PLAYLIST, SAVED_TRACKS, RECENT_TRACKS, ALL_SPOTIFY_TRACKS }
	private PlaylistType mPlaylistType = PlaylistType.SPOTIFY_PLAYLIST;
	/**
	 * Static and public; set when a row is picked, just before the activity finishes.
	 */
	public static String mSelectedSongTitle;
	/**
	 * Filled only for ALL_SPOTIFY_TRACKS and passed to that fetcher.
	 */
	ArrayList<String> mAllPlaylists = null;
	/**
	 * Keeps the latest fetcher so onDestroy can set its cancel flag.
	 */
	SpotifyFetchBase mSpotifyFetchBase = null;

	/**
	 * Each value is a distinct bit, so several search fields can be combined in one int.
	 */
	public static enum SearchType {
		TITLE(1), ARTIST(2), ALBUM(4);
		public final int value;

		private SearchType(int value) {
			this.value = value;
		}
	}

	/**
	 * 1 | 4 | 2 gives 7, so by default title, artist and album are all searched.
	 */
	public static final int defaultSearchType = SearchType.TITLE.value
			| SearchType.ALBUM.value | SearchType.ARTIST.value;
	public static int searchType = defaultSearchType;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.two_button_search_field_listview_layout);
		m_buttonSearch = (Button) findViewById(R.id.buttonLeft);
		m_buttonSearch.setText("Search");
		// With TalkBack on, the Search button takes focus first.
		if (AccessibilityUtils.isTalkBackEnabled(this))
			m_buttonSearch.requestFocus();

		mySearchEditTextView = (MySearchEditTextView) findViewById(R.id.mySearchEditTextView);
		mySearchEditTextView.SetOnSearchTextChangeCallBack(this);
		// INVISIBLE keeps the field's space in the layout while search mode is off.
		mySearchEditTextView.setVisibility(View.INVISIBLE);

		m_buttonRefresh = (Button) findViewById(R.id.buttonRight);
		m_buttonRefresh.setText("Refresh");

		m_playlistIDString = getIntent().getExtras().getString(
				"PlaylistID_String");
		String playlistName = getIntent().getExtras().getString(
				Playlist_Name_Intent_String);
		
		// unless we have a name from the parent activity intent send the
		// playlist name in intent, use the last one the user picked
		if (playlistName != null) {
			mLastUsedPlaylistName = getIntent().getExtras().getString(
					Playlist_Name_Intent_String);
			setTitle(mLastUsedPlaylistName);
		} else if (mLastUsedPlaylistName != null)
			setTitle(mLastUsedPlaylistName);

		// compareTo returning 0 means the strings are exactly equal.
		if (m_playlistIDString.compareTo(Saved_Tracks_Fake_ID_String) == 0)
			mPlaylistType = PlaylistType.SAVED_TRACKS;
		else if (m_playlistIDString.compareTo(Recent_Tracks_Fake_ID_String) == 0)
			mPlaylistType = PlaylistType.RECENT_TRACKS;
		else if (m_playlistIDString.compareTo(All_Spotify_Tracks_Fake_ID_String) == 0) {
			mPlaylistType = PlaylistType.ALL_SPOTIFY_TRACKS;
			try {
				// If the bundle or its list cannot be read, the activity finishes and returns
				// before the adapter or a fetch is set up.
				Bundle bundle = getIntent().getBundleExtra("extra");
				mAllPlaylists = (ArrayList<String>) bundle.getSerializable("objects");
			} catch (Exception e) 
			{
				finish();
				return;
			}
		}
		else
			mPlaylistType = PlaylistType.SPOTIFY_PLAYLIST;

		mSearchedTracks = new ArrayList<Track>(100);
		mAllTracks = new ArrayList<Track>(100);
		// The adapter gets the same list object as mAllTracks, so tracks appended later appear
		// after notifyDataSetChanged.
		mAdapter = new SpotifyTracksAdapter(this, new int[] {
				R.layout.dragitem_text_only_two_lines, }, new int[] {
				R.id.DnDTextView02, }, mAllTracks);
		setListAdapter(mAdapter);
		
		listViewSetOnFocusChangeListener();
		
		// Fast scroll uses the adapter's SectionIndexer letters, which only line up with the
		// sorted merged list.
		if (mPlaylistType == PlaylistType.ALL_SPOTIFY_TRACKS)
			getListView().setFastScrollEnabled(true);

		SpotifyPlayerModel spotifyPlayerModel = ((AmazingApplication) this
				.getApplication()).m_spotifyPlayerModel;

		// Without a valid token and a created player, login is forced, and the fetch happens later
		// in onActivityResult on success.
		if (SpotifyAuthentication.IsTokenValid()
				&& spotifyPlayerModel.IsPlayerCreated()) {
			fetchTracks(false);
		} else {
			SpotifyAuthentication.ForceReAuthentication(); 
			SpotifyAuthentication.AuthenticateAndLogin(this);
		}
	}

	// sets a listener so when the list view gets focus can help TalkBack to
	// read the selected item...
	private void listViewSetOnFocusChangeListener()
	{
		ListView lv = getListView();
		View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ListView lv = (ListView) v;
					int position = lv.getSelectedItemPosition();
					// getChildAt counts only visible children, so the first visible position is
					// subtracted; with selection 12 and first visible 10, child 2 is used. The
					// result is null when the row is off screen.
					final View view = lv.getChildAt(position - lv.getFirstVisiblePosition());
					if (view != null && position != AdapterView.INVALID_POSITION) {
						view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					}
				}
			}
		};
		lv.setOnFocusChangeListener(ofcl);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With TalkBack on, nothing is inflated and the loop below runs zero times.
		if (AccessibilityUtils.isTalkBackEnabled(this) == false)
			getMenuInflater().inflate(R.menu.playlists_menu, menu);
		// Each title is recoloured: white if the item is enabled, grey if not.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			SpannableString s = new SpannableString(menu.getItem(i).getTitle()
					.toString());
			if (item.isEnabled())
				s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(),
						0);
			else
				s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
			item.setTitle(s);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_help) {
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_Spotify_Help_long_Value);
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the fetcher for the current source, passing this activity as both context and
	 * listener; forceRefresh reaches only the all-tracks fetcher.
	 */
	private void fetchTracks(boolean forceRefresh) {
		if (mPlaylistType == PlaylistType.SAVED_TRACKS)
			mSpotifyFetchBase = new SpotifyFetchSavedTracks(this,
					SpotifyAuthentication.token, this);
		else if (mPlaylistType == PlaylistType.RECENT_TRACKS)
			mSpotifyFetchBase = new SpotifyFetchRecentTracks(this,
					SpotifyAuthentication.token, this);
		else if (mPlaylistType == PlaylistType.ALL_SPOTIFY_TRACKS)
			mSpotifyFetchBase = new SpotifyFetchAllTracksCallback(this,
					SpotifyAuthentication.token, mAllPlaylists, this, forceRefresh);
		else
			mSpotifyFetchBase = new SpotifyFetchPlaylistTracks(this,
					SpotifyAuthentication.token, m_playlistIDString, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A RESULT_OK result for request code 1 is passed unchanged to this activity's caller, and
		// the activity closes.
		if (requestCode == 1) {
			// pass the result back to the parent (it takes care of it)
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (requestCode == SpotifyAuthentication.REQUEST_CODE) {
			// HandleResponse writes its failure reason here, and the reason is shown in the
			// dialog.
			StringBuilder errorDetails = new StringBuilder();
			if (!SpotifyAuthentication.HandleResponse(this, resultCode, intent,
					errorDetails))
				MyAndroidUtils.showSimpleOKDialog(this,
						"Spotify Login Failed", errorDetails.toString());
			else { // success
				// force a refresh since user might have got more songs...
				mAllTracks.clear();
				// The list is cleared and redrawn before refetching, because onTracksLoaded
				// appends, and the old rows would otherwise appear twice.
				mAdapter.notifyDataSetChanged();
				fetchTracks(true);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		hideKeyboard();
		returnFileFinishActivity(position);
	}

	@Override
	public void onClick(View view) {
		// Refresh goes through login, so its refetch comes from the success branch of
		// onActivityResult.
		if (view == m_buttonRefresh)
			SpotifyAuthentication.AuthenticateAndLogin(this);
		else if (view == m_buttonSearch)
			toggleSearch();
	}

	@Override
	public void onTracksLoaded(List<Track> tracks) {
		// Tracks are appended, never replaced; null entries are logged and skipped.
		for (Track tr : tracks) {
			if (tr != null)
				mAllTracks.add(tr);
			else
				Log.d(logtag, "onTracksLoaded() tr is null");
		}
		// Only the merged all-playlists source is sorted and deduplicated; other sources keep the
		// order they were fetched in.
		if (mPlaylistType == PlaylistType.ALL_SPOTIFY_TRACKS) {
			try {
				// Names starting with an ASCII letter sort before all others, and each group uses
				// case-sensitive String order, so "Zed" comes before "abc". A null or empty name,
				// or an equal name without album or artist, makes compare return 0 for that pair.
				Collections.sort(mAllTracks, new Comparator<Track>() {
					public int compare(Track arg0, Track arg1) {
						try {
							// Equal names are ordered by album, then artist, so that equal copies
							// lie together for the loop below.
							if (arg0.name.equals(arg1.name)) {
								// A null album or artist list throws here; the catch below then
								// treats the pair as equal.
								int order = arg0.album.name.compareTo(arg1.album.name);
								return order != 0 ? order : arg0.artists.get(0).name.compareTo(arg1.artists.get(0).name);
							}
							// An empty name makes charAt throw, which also ends in a return of 0.
							boolean arg0isAscii = MyAndroidUtils
									.isAsciiAlpha(arg0.name.charAt(0));
							boolean arg1isAscii = MyAndroidUtils
									.isAsciiAlpha(arg1.name.charAt(0));
							if (arg0isAscii && arg1isAscii)
								return arg0.name.compareTo(arg1.name);
							else if (arg0isAscii && !arg1isAscii)
								return -1;
							else if (!arg0isAscii && arg1isAscii)
								return 1;
							else
								return arg0.name.compareTo(arg1.name);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(logtag,
									"SpotifyTracksActivity onTracksLoaded compare exception "
											+ e.getMessage());
						}
						return 0;
					}
				});
			} catch (Exception e) {
				// A failed sort is only logged; the duplicate pass below still runs on whatever
				// order the list has.
				e.printStackTrace();
				Log.e(logtag,
						"SpotifyTracksActivity onTracksLoaded() Collections.sort exception "
								+ e.getMessage());
			}

			// remove adjacent tracks with the same title, album and artist
			for (int i = 0; i < mAllTracks.size(); ++i) {
				try {
					String name = mAllTracks.get(i).name;
					String albumName = mAllTracks.get(i).album.name;
					String artistName = mAllTracks.get(i).artists.get(0).name;
					if (i + 1 < mAllTracks.size()) {
						String nextName = mAllTracks.get(i + 1).name;
						String nextAlbumName = mAllTracks.get(i + 1).album.name;
						String nextArtistName = mAllTracks.get(i + 1).artists
								.get(0).name;
						if (name.equals(nextName) && albumName.equals(nextAlbumName) && artistName.equals(nextArtistName)) {
							mAllTracks.remove(i + 1);
							// compare the same track again with its new neighbour
							--i;
						}
					} else
						break;
				} catch (Exception e) {
					// A track with a missing album or artist is logged, and the loop moves on to
					// the next index.
					e.printStackTrace();
					Log.e(logtag,
							"SpotifyTracksActivity onTracksLoaded() Exception PlaylistType.ALL_SPOTIFY_TRACKS item "
									+ i);
					Log.e(logtag,
							"SpotifyTracksActivity onTracksLoaded() Exception PlaylistType.ALL_SPOTIFY_TRACKS item "
									+ e.getMessage());
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		// With no tracks, a toast tells apart a missing connection from an empty playlist.
		if (mAllTracks.isEmpty()) {
			if (!MyAndroidUtils.isConnectedToInternet(this))
				Toast.makeText(
						this,
						"Device doesn't seem to be connected to internet.",
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "This playlist is empty.",
						Toast.LENGTH_SHORT).show();
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The search field's window token is enough to close the keyboard for the whole window.
		imm.hideSoftInputFromWindow(mySearchEditTextView.getWindowToken(), 0);
	}

	private void requestFocusAndShowKeyboard(View v) {
		v.requestFocus();

		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard even if the focus change alone would not.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	private void returnFileFinishActivity(int position) {
		Intent intent = new Intent();
		// The click position refers to whichever list the adapter is showing, so the same list is
		// chosen here. Episodes get a "spotify:episode:" URI and everything else "spotify:track:".
		ArrayList<Track> tracks = mbSearchMode ? mSearchedTracks : mAllTracks;
		// insert song ID and the playlist it was selected from into the
		// return intent
		if (tracks.get(position).type != null && tracks.get(position).type.equals("episode"))
			intent.putExtra(Track_ID_Intent_String, "spotify:episode:" + tracks.get(position).id);
		else
			intent.putExtra(Track_ID_Intent_String, "spotify:track:" + tracks.get(position).id);
		// The source id, including a fake id, is returned so the caller knows where the track came
		// from.
		intent.putExtra("PlaylistID_String", m_playlistIDString);
		mSelectedSongTitle = tracks.get(position).name;
		
		// Album and artist are appended only when title, album and artist are all present, giving
		// for example "Song - Album - Artist"; otherwise the bare title is kept.
		String albumName = null;
		if (tracks.get(position).album != null && tracks.get(position).album.name != null)
			albumName = tracks.get(position).album.name;
		String artistName = null;
		if (tracks.get(position).artists != null && tracks.get(position).artists.get(0).name != null)
			artistName = tracks.get(position).artists.get(0).name;
		if (mSelectedSongTitle != null && albumName != null && artistName != null) {
			mSelectedSongTitle += " - ";
			mSelectedSongTitle += albumName;
			mSelectedSongTitle += " - ";
			mSelectedSongTitle += artistName;
		}
		// A static flag on MainActivity is set before the result is returned.
		MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = true;
		
		setResult(RESULT_OK, intent);

		finish();
	}

	private void toggleSearch() {
		mbSearchMode = !mbSearchMode;
		if (mbSearchMode) {
			m_buttonSearch.setText("Done");
			mySearchEditTextView.setVisibility(View.VISIBLE);
			// Entering search clears the text and the results, so the list is empty until
			// something is typed.
			mySearchEditTextView.setText("");
			requestFocusAndShowKeyboard(mySearchEditTextView);
			mSearchedTracks.clear();
			mAdapter.setDataSource(mSearchedTracks);
		} else {
			hideKeyboard();
			m_buttonSearch.setText("Search");
			mySearchEditTextView.setVisibility(View.INVISIBLE);
			mSearchedTracks.clear();
			// Leaving search points the adapter back at the full list.
			mAdapter.setDataSource(mAllTracks);
		}
		mAdapter.notifyDataSetChanged();
	}

	// result of searchResult
	@Override
	public void onSearchTextChanged(String searchText) {
		// Results are rebuilt from scratch on each edit; empty text leaves the list empty.
		mSearchedTracks.clear();
		if (searchText.compareTo("") == 0) {
			mAdapter.notifyDataSetChanged();
			return;
		}
		for (Track tr : mAllTracks) {
			try {
				// The flags come from the static searchType mask; with the default of 7 all three
				// are true.
				boolean isSearchingTitle = (searchType
						& SearchType.TITLE.value) != 0;
				boolean isSearchingArtist = (searchType
						& SearchType.ARTIST.value) != 0;
				boolean isSearchingAlbum = (searchType
						& SearchType.ALBUM.value) != 0;
				String name = tr.name;
				String albumName = "";
				if (tr.album != null && tr.album.name != null)
					albumName = tr.album.name;
				String artistName = "";
				if (tr.artists != null && tr.artists.get(0).name != null)
					artistName = tr.artists.get(0).name;

				// The else-if chain adds each track at most once, even when several fields match.
				// Matching is case-insensitive in the default locale, so "beat" matches "Beat It".
				if (isSearchingTitle
						&& name.toLowerCase(Locale.getDefault()).contains(
								searchText.toLowerCase(Locale
										.getDefault())))
					mSearchedTracks.add(tr);
				else if (isSearchingAlbum
						&& albumName.toLowerCase(Locale.getDefault()).contains(
								searchText.toLowerCase(Locale
										.getDefault())))
					mSearchedTracks.add(tr);
				else if (isSearchingArtist
						&& artistName.toLowerCase(Locale.getDefault())
								.contains(
										searchText
												.toLowerCase(Locale
														.getDefault())))
					mSearchedTracks.add(tr);
			} catch (Exception e) {
				// A track that throws, for example one with a null name, is left out of the
				// results.
				Log.e(logtag,
						"Exception SpotifyTracksActivity onSearchTextChanged()");
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The fetcher is only flagged to cancel here; the activity does not wait for it to stop.
		hideKeyboard();
		// don't leave it running in weird way in the background - quit it by
		// force
		if (mSpotifyFetchBase != null)
			mSpotifyFetchBase.SetCancelFlag();
	}
}
