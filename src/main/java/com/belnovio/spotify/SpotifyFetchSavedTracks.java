/*
 * Fetches the user's saved tracks from the Spotify Web API on a background task, in pages of 50,
 * behind a cancelable spinner dialog that shows progress. The constructor builds the dialog and
 * the service and starts the task at once. The recursion appends every item of each page. It uses
 * m_numTracksCollected as the next offset and as the base for the tracks-left count passed to
 * onProgressUpdate. Cancelling raises a flag checked after each page, and a cancelled task
 * dismisses the dialog and finishes the presenting activity instead of calling back.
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
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.Track;

public class SpotifyFetchSavedTracks extends SpotifyFetchBase 
implements DialogInterface.OnCancelListener
{
	private static final String		logtag					= "SPTFetchSavedTracks";

	Activity					m_presentingActivity;
	
	private SpotifyService		mSpotifyService;
	private OnSpotifyTracksLoaded		mCallBack				= null;		
	private List<Track>			mAllTracks 				= null;
	/**
	 * Only the recursion updates this count. It grows by one for each item of each page, so it
	 * matches the list size and the next offset points past what is already collected.
	 */
	private int					m_numTracksCollected	= 0;

	
	ProgressDialog 				mProgressDialog			= null;
	
	public SpotifyFetchSavedTracks( Activity activity, String accessToken, OnSpotifyTracksLoaded cb )
	{
		m_presentingActivity = activity;
		mCallBack = cb;
		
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
		// Only raises the flag. The page being requested still completes before the task cancels
		// itself.
		Log.e( logtag, "onCancel" );
		m_bWillCancel = true;
	}
	
	private class MyTask extends AsyncTask<String, Integer, List<Track>>
	{
		/**
		 * Appends one page, then recurses with the running count as the offset until the count
		 * reaches the total or a page comes back empty. For example, a total of 130 gives pages at
		 * 0, 50 and 100. Progress shows 50 collected with 80 left, then 100 with 30 left, and
		 * paging stops at 0 left.
		 */
		private List<Track> RecursivelyGetSavedTracks( List<Track> tracksAlreadyInList, int nTracksCollected )
		{
			List<Track> retList = tracksAlreadyInList;

			Map<String, Object> options = new HashMap<String, Object>();
			options.put( "limit", "50" );
			options.put( "offset", Integer.toString(nTracksCollected) );
			
			Pager<SavedTrack> partialTrackList = mSpotifyService.getMySavedTracks( options );

			for( SavedTrack item : partialTrackList.items )
			{
				m_numTracksCollected++;
				// Every item is appended as it comes, with no filtering.
				retList.add( item.track );
			}
			
			// cancel(false) leaves the thread running but makes isCancelled() true. That ends the
			// recursion and sends the end of the task to onCancelled.
			if( m_bWillCancel )
				cancel( false );
				
			int tracksLeft = partialTrackList.total - m_numTracksCollected;
			if( tracksLeft > 0 && !partialTrackList.items.isEmpty() && !isCancelled() )
			{
				int nTotalTracksCollected = m_numTracksCollected;
				publishProgress( nTotalTracksCollected, tracksLeft );

				retList = RecursivelyGetSavedTracks( retList, nTotalTracksCollected );
			}
			
			return retList;
		}
		
		

		
		@Override
		protected List<Track> doInBackground( String... params )
		{
			try
			{
				// An exception on any page is caught here, so the callback gets whatever pages
				// arrived before it.
				mAllTracks = RecursivelyGetSavedTracks( mAllTracks, 0 );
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
				Log.e( logtag, "SpotifyFetchSavedTracks onCancelled() Exception " + e.getMessage() );
			}
		}
		
		@Override
		protected void onPostExecute( List<Track> result )
		{
			try
			{
				mProgressDialog.dismiss();
				
				// Not reached after a cancel, because AsyncTask calls onCancelled instead.
				if( mCallBack != null )
					mCallBack.onTracksLoaded( result );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				Log.e( logtag, "SpotifyFetchSavedTracks onPostExecute() Exception " + e.getMessage() );
			}
		}

		@Override
		protected void onPreExecute()
		{
			try {
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e( logtag, "SpotifyFetchSavedTracks onPreExecute() Exception " + e.getMessage() );
			}
		}

		@Override
		protected void onProgressUpdate( Integer... values )
		{
			int nTracksAlreadyCollected = values[0];
			int nTracksLeftToDownload = values[1];
			
			String message = String.format( Locale.getDefault(), "Collected %d songs.\n%d Songs left to download.\nPlease wait...", nTracksAlreadyCollected, nTracksLeftToDownload );
			// Runs on the UI thread, so the dialog text can be changed here directly.
			mProgressDialog.setMessage( message );
		}
		
	}
}
