/*
 * Fetches all tracks of one Spotify playlist on a background task, in pages of 100, and drops
 * local files and unplayable tracks. The constructor splits the combined ID, builds the dialog and
 * the service, and starts the task. doInBackground first reads the user's country, then pages
 * recursively, publishing the running count so that onProgressUpdate can rewrite the dialog text.
 * m_numTracksCollected counts every item seen, kept or not, and serves both as the next offset and
 * as the base for the tracks-left figure. Cancelling sets a flag that is checked after each page,
 * and a cancelled task finishes the presenting activity instead of calling back.
 */
package com.belnovio.spotify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;

public class SpotifyFetchPlaylistTracks extends SpotifyFetchBase 
implements DialogInterface.OnCancelListener
{
	private static final String		logtag					= "SPTFetchPlaylistTracks";

	Activity					m_presentingActivity;
	
	private SpotifyService		mSpotifyService;
	private OnSpotifyTracksLoaded		mCallBack				= null;		
	/**
	 * Stays null until doInBackground reads it. While it is null, no market option is sent.
	 */
	private String				mUserCountry			= null;
	private List<Track>			mAllTracks 				= null;
	/**
	 * Counts raw items, not kept tracks. This keeps the offsets aligned with positions in the
	 * playlist even when items are filtered out.
	 */
	private int					m_numTracksCollected	= 0;
	private String				m_userID;
	private String				m_playlistID;

	
	ProgressDialog 				mProgressDialog			= null;
	
	public SpotifyFetchPlaylistTracks( Activity activity, String accessToken, String userAndPlaylistIDs, OnSpotifyTracksLoaded cb )
	{
		m_presentingActivity = activity;
		mCallBack = cb;
		
		// ID string has the form <userID>/<playlistID>
		int indexOfSlash = userAndPlaylistIDs.indexOf("/");
		m_userID = userAndPlaylistIDs.substring( 0, indexOfSlash );
		m_playlistID = userAndPlaylistIDs.substring( indexOfSlash+1 );
		
				
		
		mAllTracks = new ArrayList<>();

		mProgressDialog = new ProgressDialog( m_presentingActivity );
		mProgressDialog.setCancelable( true );
		mProgressDialog.setMessage( "Please wait..." );
		mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProgressDialog.setOnCancelListener( this );
		
		SpotifyApi api = new SpotifyApi();
		api.setAccessToken( accessToken );
		mSpotifyService = api.getService();

		new MyTask().execute("");
	}
	
	@Override
	public void onCancel( DialogInterface dialog )
	{
		// Only raises the flag and does not interrupt the request in flight. The task cancels
		// itself after that page.
		m_bWillCancel = true;
	}
	
	private class MyTask extends AsyncTask<String, Integer, List<Track>>
	{
		private List<Track> RecursivelyGetPlaylistTracks( List<Track> tracksAlreadyInList, int nTracksCollected )
		{
			List<Track> retList = tracksAlreadyInList;

			Map<String, Object> options = new HashMap<String, Object>();
			options.put( "limit", "100" );
			options.put( "offset", Integer.toString(nTracksCollected) );
			// The country is read before the first page, so every page is requested with the same
			// market.
			if( mUserCountry != null )
				options.put( "market", mUserCountry );

			Pager<PlaylistTrack> partialTrackList = mSpotifyService.getPlaylistTracks( 
											m_userID,
											m_playlistID,
											options );
			
			Log.d(logtag, "partialTrackList.total " + partialTrackList.total );
			Log.d(logtag, "partialTrackList.limit " + partialTrackList.limit );
			Log.d(logtag, "partialTrackList.offset " + partialTrackList.offset );
			Log.d(logtag, "partialTrackList.previous " + partialTrackList.previous );
			
			List<PlaylistTrack> items = partialTrackList.items;
			
			Log.d(logtag, "items.size() " + items.size() );

			for( PlaylistTrack item : partialTrackList.items )
			{
				// Incremented before filtering, so skipped items still advance the offset.
				m_numTracksCollected++;
				
				// A missing is_playable keeps the default of playable, and episodes are kept
				// whatever is_playable says. A missing track is not added.
				boolean bIsPlayable = true;
				if( item.track != null )
				{
					if( item.track.is_playable != null )
						bIsPlayable = item.track.is_playable;
					
					if( item.track.type != null )
					{
						if( item.track.type.equals( "episode") )
							bIsPlayable = true;	// episodes are kept regardless of is_playable
					}
				}
				
				// Local files are dropped even when they are playable.
				if( !item.is_local && bIsPlayable && item.track != null )
				{
					retList.add( item.track );
				}				
			}
			
			if( m_bWillCancel )
				cancel( false );
				
			// For a total of 250, pages are fetched at 0, 100 and 200. Progress shows 100
			// collected with 150 left, then 200 with 50 left, and paging stops at 0 left.
			int tracksLeft = partialTrackList.total - m_numTracksCollected;
			Log.d(logtag, "tracksLeft " + tracksLeft );
			// A list that shrank while paging can leave tracksLeft below 0 or pages empty.
			if( tracksLeft > 0 && !items.isEmpty() && !isCancelled() )
			{
				int nTotalTracksCollected = m_numTracksCollected;
				// Called on the background thread. AsyncTask delivers these values to
				// onProgressUpdate on the UI thread.
				publishProgress( nTotalTracksCollected, tracksLeft );
				
				retList = RecursivelyGetPlaylistTracks( retList, nTotalTracksCollected );
			}
			
			return retList;
		}
		
		@Override
		protected List<Track> doInBackground( String... params )
		{
			try
			{
				// If this request throws, the catch skips paging entirely and an empty list is
				// returned.
				mUserCountry = mSpotifyService.getMe().country;
				mAllTracks = RecursivelyGetPlaylistTracks( mAllTracks, 0 );
			} catch (Exception e) {
				e.printStackTrace();
			}

			
			return mAllTracks;
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			try {
				mProgressDialog.dismiss();
				m_presentingActivity.finish();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e( logtag, "SpotifyFetchPlaylistTracks onCancelled() Exception " + e.getMessage() );
			}
		}
		
		@Override
		protected void onPostExecute( List<Track> result )
		{
			try
			{
				mProgressDialog.dismiss();
				
				if( mCallBack != null )
					mCallBack.onTracksLoaded( result );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				Log.e( logtag, "SpotifyFetchPlaylistTracks onPostExecute() Exception " + e.getMessage() );
			}
		}

		@Override
		protected void onPreExecute()
		{
			try {
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e( logtag, "SpotifyFetchPlaylistTracks onPreExecute() Exception " + e.getMessage() );
			}
		}

		@Override
		protected void onProgressUpdate( Integer... values )
		{
			int nTracksAlreadyCollected = values[0];
			// values[0] is the count so far and values[1] the count left, in the order
			// publishProgress passes them.
			int nTracksLeftToDownload = values[1];
			
			String message = String.format( Locale.getDefault(), "Collected %d songs.\n%d Songs left to download.\nPlease wait...", nTracksAlreadyCollected, nTracksLeftToDownload );
			mProgressDialog.setMessage( message );
		}
		
	}
}
