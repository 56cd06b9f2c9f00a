/*
 * Loads up to 50 Spotify tracks in one batch request on a background task. Their IDs are stored as
 * rows of the local playlists table under the recent-tracks ID. The constructor reads and reverses
 * the stored IDs synchronously, then builds the dialog and the service and starts the task.
 * doInBackground joins the IDs into one comma-separated string, keeps each non-null track, and
 * fetches each null entry separately as an episode. Cancelling only sets a flag, checked once all
 * fetching is done; a cancelled task finishes the presenting activity, otherwise the list goes to
 * the callback.
 */
package com.belnovio.spotify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovio.asd.AllPlaylistsActivity;
import com.belnovio.asd.OnePlaylistActivity;
import com.belnovio.asd.OnePlaylistSQLiteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.Tracks;

public class SpotifyFetchRecentTracks extends SpotifyFetchBase 
implements DialogInterface.OnCancelListener
{
	private static final String		logtag					= "SPTFetchRecentTracks";

	Activity					m_presentingActivity;
	
	private SpotifyService		mSpotifyService;
	private OnSpotifyTracksLoaded		mCallBack				= null;		
	private List<Track>			mAllTracks 				= null;
	
	ProgressDialog 				mProgressDialog			= null;
	
    private SQLiteDatabase 		mDatabase;
    private OnePlaylistSQLiteHelper mDBHelper;

    
	public SpotifyFetchRecentTracks( Activity activity, String accessToken, OnSpotifyTracksLoaded cb )
	{
		mCallBack = cb;
		m_presentingActivity = activity;
	
		mAllTracks = new ArrayList<>();

		// Get our track IDs
        try
        {
        	// Failures here are only logged. If mTrackID stays null, the size() call in
        	// doInBackground throws inside its try, and the callback gets an empty list.
        	getDataBaseStuff();
        }
        catch( Exception  e )
        {
        	e.printStackTrace();
        }

		// Make progress dialog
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
	
	private void getDataBaseStuff()
	{
		mDBHelper = new OnePlaylistSQLiteHelper( m_presentingActivity );
		mDatabase = mDBHelper.getWritableDatabase();
		
		// Selects the rows of the stored playlist whose ID string AllPlaylistsActivity holds. Each
		// row's path column carries one Spotify ID.
		String whereClause = "internal_ID_string=" + AllPlaylistsActivity.mSpotifyRecetTracksIDString;

		Cursor cursor = mDatabase.query( "playlists", 
				OnePlaylistActivity.ALL_COLUMS, 
				whereClause, 
				null, 
				null, 
				null, 
				null );

		mTrackID = new ArrayList<>( cursor.getCount() );

		// On an empty result the cursor is already after the last row, so the loop is skipped and
		// mTrackID stays empty.
		cursor.moveToFirst();
		while( !cursor.isAfterLast() )
		{
			// Get the key
			String trackIDforPath = cursor.getString( cursor.getColumnIndex( "path" ));
			mTrackID.add( trackIDforPath );
			cursor.moveToNext();
		}
		
		cursor.close();
        mDBHelper.close();
    
        // Reversed so that the rows the query returned last come first and are the ones kept by
        // the 50-item cap.
        Collections.reverse( mTrackID );


	}
	
	
    /**
     * Set by getDataBaseStuff before the task starts. The task reads it but never changes it.
     */
    ArrayList<String> mTrackID;
    /**
     * Caps how many IDs are joined into the single getTracks request.
     */
    private static final int MAX_RECENT_ITEMS = 50;

	@Override
	public void onCancel( DialogInterface dialog )
	{
		m_bWillCancel = true;
	}
	
	private class MyTask extends AsyncTask<String, Integer, List<Track>>
	{
		@Override
		protected List<Track> doInBackground( String... params )
		{
			try
			{
				int nItemsToGet = Math.min( MAX_RECENT_ITEMS, mTrackID.size() );
				
				String bigEntityIdString = "";
				// IDs a, b and c give "a,b,c". Only the first nItemsToGet IDs are used.
				for( int i=0; i<nItemsToGet; i++ )
				{
					if( i > 0 )
						bigEntityIdString = bigEntityIdString + ",";
				
					bigEntityIdString = bigEntityIdString + mTrackID.get(i);
				}
			
				// With no stored IDs, no request is made and the empty list is returned.
				if( nItemsToGet > 0 )
				{	
					Tracks tracks = mSpotifyService.getTracks( bigEntityIdString );
	
					int nItems = tracks.tracks.size();
					
					// A null item may be an episode; fetch it separately.
					for( int i=0; i<nItems; i++ )
					{
						Track currentTrack = tracks.tracks.get( i );
						if(currentTrack != null )
							mAllTracks.add( currentTrack );
						else
						{
							// Matches index i in the response with mTrackID.get(i), which relies
							// on the response keeping the order of the IDs sent.
							Track episode = mSpotifyService.getEpisode( mTrackID.get( i ) );
							if( episode != null )
								mAllTracks.add( episode );
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Checked only once, after every request has finished.
			if( m_bWillCancel )
				cancel( false );
				
			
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
				Log.e( logtag, "SpotifyFetchRecentTracks onCancelled() Exception " + e.getMessage() );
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
				Log.e( logtag, "SpotifyFetchRecentTracks onPostExecute() Exception " + e.getMessage() );
			}
		}

		@Override
		protected void onPreExecute()
		{
			try {
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e( logtag, "SpotifyFetchRecentTracks onPreExecute() Exception " + e.getMessage() );
			}
		}

		
	}
}
