/*
 * Loads every playlist of the signed-in user from the Spotify Web API on a background task, in
 * pages of 50, behind a spinner dialog the user can cancel. The constructor builds the dialog and
 * the service and starts the task at once, so creating the object is enough to begin the fetch.
 * Cancelling the dialog only raises a flag. The task checks that flag after each page, and a
 * cancelled task dismisses the dialog and finishes the presenting activity. On success the list
 * goes to the callback, and then WebViewActivity is started.
 */
package com.belnovio.spotify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.belnovio.asd.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;

public class SpotifyFetchAllUserPlaylists extends SpotifyFetchBase 
implements DialogInterface.OnCancelListener
{
	/**
	 * Hosts the dialog. It is finished on cancel and used to start the next activity on success.
	 */
	Activity					m_presentingActivity;
	
	private SpotifyService		mSpotifyService;
	private OnSpotifyPlaylistsLoaded		mCallBack				= null;		
	/**
	 * The recursion fills this list in place. doInBackground returns it even when a request
	 * throws, so the callback can receive a partial or empty list.
	 */
	private List<PlaylistSimple>	mAllLists 					= null;

	ProgressDialog 				mProgressDialog		= null;
	
	public SpotifyFetchAllUserPlaylists( Activity activity, String accessToken, OnSpotifyPlaylistsLoaded cb )
	{
		m_presentingActivity = activity;
		mCallBack = cb;

		mAllLists = new ArrayList<>();
		
		mProgressDialog = new ProgressDialog( m_presentingActivity );
		mProgressDialog.setCancelable( true );
		mProgressDialog.setMessage( "Please wait..." );
		mProgressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mProgressDialog.setOnCancelListener( this );

		SpotifyApi api = new SpotifyApi();
		api.setAccessToken( accessToken );
		mSpotifyService = api.getService();

		// Runs immediately. The dialog must already exist because onPreExecute shows it.
		new MyTask().execute("");
	}
	
	@Override
	public void onCancel( DialogInterface dialog )
	{
		// Only sets the flag and does not stop the request in flight. The task cancels itself once
		// the current page returns.
		m_bWillCancel = true;
	}
	
	private class MyTask extends AsyncTask<String, Integer, List<PlaylistSimple>>
	{
		/**
		 * Requests one page of up to 50 playlists at the given offset and appends it to the list.
		 * It recurses until the list size reaches the reported total or a page comes back empty.
		 * For example, a total of 120 gives offsets 0, 50 and 100.
		 */
		private List<PlaylistSimple> RecursivelyGetPlaylists( List<PlaylistSimple> playlistsAlreadyInList, int nPlaylistsCollected )
		{
			List<PlaylistSimple> retList = playlistsAlreadyInList;

			Map<String, Object> options = new HashMap<String, Object>();
			options.put( "limit", "50" );
			options.put( "offset", Integer.toString(nPlaylistsCollected) );
			
			// getMe() is requested again on every page to get the user ID, so each page costs two
			// requests.
			Pager<PlaylistSimple> partialPlaylistList = mSpotifyService.getPlaylists( 
											mSpotifyService.getMe().id,
											options );

			for( PlaylistSimple item : partialPlaylistList.items )
			{
				retList.add( item );
			}
			
			// cancel(false) does not interrupt the thread. It makes isCancelled() true, which ends
			// the recursion below and makes AsyncTask call onCancelled instead of onPostExecute.
			if( m_bWillCancel )
				cancel( false );
				
			int playlistsLeft = partialPlaylistList.total - retList.size();
			if( playlistsLeft > 0 && !partialPlaylistList.items.isEmpty() && !isCancelled() )
			{
				retList = RecursivelyGetPlaylists( retList, retList.size() );
			}
			
			return retList;
		}
			
		
		@Override
		protected List<PlaylistSimple> doInBackground( String... params )
		{
			try
			{
				mAllLists = RecursivelyGetPlaylists( mAllLists, 0 );
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mAllLists;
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
			}
		}
		
		@Override
		protected void onPostExecute( List<PlaylistSimple> result )
		{
			try
			{
				mProgressDialog.dismiss();
				
				// Reached only when the task was not cancelled. The callback gets the list before
				// the next activity is launched.
				if( mCallBack != null )
					mCallBack.onPlaylistsLoaded( result );
			
				// Now launch the activity to browse those playlists
				Intent intent = new Intent( m_presentingActivity, WebViewActivity.class );
				intent.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_Spotify_FirstTime_long_Value);
				m_presentingActivity.startActivity(intent);
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute()
		{
			try {
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}
}
