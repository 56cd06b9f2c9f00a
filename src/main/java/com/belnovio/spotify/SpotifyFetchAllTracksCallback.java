/*
 * Builds one list of every playable track in the user's Spotify playlists and saved tracks, then
 * passes it to a callback. The list is the same object as AmazingApplication.allSpotifyTracks, so
 * it also serves as a cache. If the cache exists and no refresh is forced, the constructor returns
 * it at once. Otherwise an AsyncTask fetches the user's id and country and then requests page one
 * of each playlist. Callbacks request further pages, and mNumListsHandled counts finished
 * playlists; when it reaches the playlist count, saved tracks are fetched and onTracksLoaded
 * appends them and calls the caller's callback. Cancelling the progress dialog sets a flag that
 * stops paging and clears the cache at the end.
 */
package com.belnovio.spotify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovio.asd.AmazingApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;

import retrofit.client.Response;

public class SpotifyFetchAllTracksCallback extends SpotifyFetchBase implements DialogInterface.OnCancelListener {
    String mToken;
    /**
     * Each entry is either a bare playlist ID or "userID/playlistID"; the index into this list
     * identifies a playlist during paging.
     */
    ArrayList<String> mAllUserPlaylistsID;
    private String mGetMeIDString;
    private OnSpotifyTracksLoaded mCallBack;
    /**
     * Aliases AmazingApplication.allSpotifyTracks, so adding to it fills the global cache in
     * place.
     */
    private List<Track> mAllTracks = null;
    Activity m_presentingActivity;
    ProgressDialog mProgressDialog = null;

    private SpotifyService mSpotifyService;
    private String mUserCountry = null;
    private static final String logtag = "SPTFetchAllTracksCB";

    /**
     * Set when the task starts and not read in this class.
     */
    long mStartTimeMS = 0;

    /**
     * getMe() runs on the background thread. Page requests finish in callbacks, so completion is
     * found by counting handled playlists. onPostExecute finishes only when no request was sent.
     */
    private class MyTask extends AsyncTask<String, Integer, List<Track>> implements OnSpotifyTracksLoaded{
        int mCountCollectedSongs = 0;
        /**
         * Raised once per playlist, either on its final page or on any failure. Completion is
         * detected only when it equals the playlist count, so each playlist must reach one of
         * these ends.
         */
        int mNumListsHandled = 0;
        /**
         * Makes sure the non-cancelable cleanup dialog is created only once after a cancel.
         */
        boolean mbQuitDialogShown = false;


        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(logtag, "SpotifyFetchAllTracksCallback onPreExecute() Exception " + ex.getMessage());
            }
        }

        @Override
        protected List<Track> doInBackground(String... strings) {
            mNumListsHandled = 0;
            try{
                // getMe() is called twice here, so there are two network requests, one for the id
                // and one for the country.
                mGetMeIDString = mSpotifyService.getMe().id;
                mUserCountry = mSpotifyService.getMe().country;

                for(int i = 0; i < mAllUserPlaylistsID.size(); i++) {
                    // Each call only starts page one asynchronously, so this loop finishes before
                    // any tracks arrive, and the returned list is usually still empty.
                    recursivelyCollectPartialPlaylistTracks(i, 0);
                }
            }catch(Exception ex) {
                Log.e(logtag, "SpotifyFetchAllTracksCallback doInBackground Exception " + ex.getMessage());
                // A null result makes onPostExecute skip to the saved-tracks fetch, because no
                // playlist request was sent.
                return null;
            }
            return mAllTracks;
        }

        /**
         * Called by SpotifyFetchSavedTracks once the saved tracks are loaded.
         * @param savedTracks the saved tracks
         */
        @Override
        public void onTracksLoaded(List<Track> savedTracks) {
            try {
                if (mCallBack != null) {
                    // Saved tracks are appended after all playlist tracks, and the combined shared
                    // list is passed on.
                    mAllTracks.addAll(savedTracks);
                    mCallBack.onTracksLoaded(mAllTracks);
                }
            } catch (Exception ex) {
                Log.e(logtag, "SpotifyFetchAllTracksCallback() onTracksLoaded Exception " + ex.getMessage());
            }
        }

        @Override
        protected void onPostExecute(List<Track> result) {
            // With no playlist, or when getMe() failed, no request was sent, so no callback runs
            // the finishing step: it runs here.
            if (result == null || mAllUserPlaylistsID.isEmpty()) {
                mProgressDialog.dismiss();
                new SpotifyFetchSavedTracks(m_presentingActivity, mToken, MyTask.this);
            }
        }

        /////////////////////////////////
        void recursivelyCollectPartialPlaylistTracks(int playlistIndex, int offset)
        {
            try {
                Map<String, Object> options = new HashMap<>();
                // Asks for up to 100 tracks per page, starting at the given offset.
                options.put("limit", "100");
                options.put("offset", Integer.toString(offset));
                // Passing the user's country as the market lets Spotify report whether each track
                // is playable there.
                if (mUserCountry != null)
                    options.put("market", mUserCountry);
                String playlistUserID = mGetMeIDString;
                String playlistPartID = mAllUserPlaylistsID.get(playlistIndex); //either a playlist ID or "userID/playlistID"
                String playlistFullID = mAllUserPlaylistsID.get(playlistIndex);
                int nPosOfSlash = playlistFullID.indexOf("/");
                // A "userID/playlistID" entry overrides the owner; for example "bob/abc" requests
                // playlist "abc" of user "bob" instead of the current user.
                if( -1 != nPosOfSlash) {
                    playlistUserID = playlistFullID.substring(0, nPosOfSlash);
                    playlistPartID = playlistFullID.substring(nPosOfSlash + 1);
                }
                mSpotifyService.getPlaylistTracks(playlistUserID, playlistPartID, options, new SpotifyCallback<Pager<PlaylistTrack>>() {
                    @Override
                    public void failure(SpotifyError error) {
                        // A failure on any page, not only the first, ends that playlist, and the
                        // tracks already gathered from it are kept.
                        mNumListsHandled++;
                        try {
                            //404 errors are not logged
                            if( error.getErrorDetails().status != 404)
                                Log.e(logtag, "getPlaylistTracks failure " + error.getMessage());
                        } catch (Exception ex) {
                            Log.e(logtag, "getPlaylistTracks failure Exception " + ex.getMessage());
                        }
                        // When a failure is the last playlist to finish, it runs the same
                        // finishing steps as the success path below.
                        if( mNumListsHandled == mAllUserPlaylistsID.size() ) {
                            // On cancel, clean up as the success path does.
                            if( m_bWillCancel) {
                                mProgressDialog.dismiss();
                                mAllTracks = null;
                                AmazingApplication.allSpotifyTracks = null;
                                m_presentingActivity.finish();
                                return;
                            }
                            if (null == mCallBack)
                                return;

                            //Close progress dialog
                            mProgressDialog.dismiss();
                            //At the very end: Collect my Saved Tracks
                            new SpotifyFetchSavedTracks(m_presentingActivity, mToken, MyTask.this);
                        }
                    }

                    @Override
                    public void success(Pager<PlaylistTrack> playlistTrackPager, Response response) {
                        try {
                            int countCollectedSongsForThisList = 0;
                            for (Iterator<PlaylistTrack> iterator = playlistTrackPager.items.iterator(); iterator.hasNext(); ) {
                                PlaylistTrack playlistTrack = iterator.next();
                                // Every item is counted, including filtered ones, so the next
                                // offset moves past the whole page.
                                countCollectedSongsForThisList++;

                                //Do not add local files or non-playable tracks.
                                //Episodes are not filtered by their playable flag.
                                boolean isPlayable = true;
                                if(playlistTrack.track != null ) {
                                    // A missing is_playable flag counts as playable.
                                    boolean trackPlayable = playlistTrack.track.is_playable == null? true : playlistTrack.track.is_playable.booleanValue();
                                    boolean isEpisode = playlistTrack.track.type != null && playlistTrack.track.type.equals("episode");
                                    if (!isEpisode)
                                        isPlayable = trackPlayable;
                                }

                                // Local files, unplayable tracks and items with no track object
                                // are skipped.
                                if (!playlistTrack.is_local && isPlayable && playlistTrack.track != null)
                                        mAllTracks.add(playlistTrack.track);
                            }
                            mCountCollectedSongs += countCollectedSongsForThisList;
                            //Fetch the next page if the playlist has more tracks
                            if (!m_bWillCancel && countCollectedSongsForThisList > 0 && (offset + countCollectedSongsForThisList) < playlistTrackPager.total) {
                                //infinite loop potential
                                recursivelyCollectPartialPlaylistTracks(playlistIndex, offset + countCollectedSongsForThisList);
                            } else {
                                // Reached once per playlist, after its last page.
                                mNumListsHandled++; //which playlist(s) we've finished asking for so far
                                //Display our progress:
                                int nListsLeft = mAllUserPlaylistsID.size() - mNumListsHandled;
                                if( !m_bWillCancel) {
                                    String strDisplay = String.format(Locale.getDefault(),
                                            "Collected %d songs.\n%d playlists left to download.\nPlease wait...",
                                            mCountCollectedSongs, nListsLeft);
                                    mProgressDialog.setMessage(strDisplay);
                                }
                                else
                                {
                                    if( !mbQuitDialogShown) {
                                        mbQuitDialogShown = true;
                                        // The cancelable dialog is replaced by one that cannot be
                                        // cancelled, so the cleanup message stays until the
                                        // remaining requests have finished.
                                        mProgressDialog = new ProgressDialog(m_presentingActivity);
                                        mProgressDialog.setCancelable(false);
                                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        mProgressDialog.show();
                                    }
                                    String strDisplay = String.format(Locale.getDefault(),
                                            "Cleaning up %d files.\nPlease wait...", nListsLeft);
                                    mProgressDialog.setMessage(strDisplay);
                                }

                                //If this was the last time, execute callback:
                                if( mNumListsHandled == mAllUserPlaylistsID.size() ) {
                                    // After a cancel, the partial list and the global cache are
                                    // dropped, and the presenting activity is closed instead of
                                    // calling back.
                                    if( m_bWillCancel)
                                    {
                                        mProgressDialog.dismiss();
                                        mAllTracks = null;
                                        AmazingApplication.allSpotifyTracks = null;
                                        m_presentingActivity.finish();
                                    }
                                    else {

                                        if (null == mCallBack)
                                            return;

                                        //Close progress dialog
                                        mProgressDialog.dismiss();
                                        //At the very end: Collect my Saved Tracks
                                        new SpotifyFetchSavedTracks(m_presentingActivity, mToken, MyTask.this);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e(logtag, "mSpotifyService.getPlaylistTracks Exception " + ex.getMessage());
                        }
                    }
                });
            }catch(Exception ex){
                Log.e(logtag, "recursivelyCollectPartialPlaylistTracks Exception " + ex.getMessage());
            }
        }
    }

    /**
     * The playlist list and callback are held by reference. Without forceRefresh and with a cache
     * present, the callback runs at once with the cached list; no dialog is shown and no task is
     * started.
     */
    public SpotifyFetchAllTracksCallback(Activity activity, String token, ArrayList<String> allUserPlaylistsID,
                                         OnSpotifyTracksLoaded callback, boolean forceRefresh) {
        m_presentingActivity = activity;
        mAllUserPlaylistsID = allUserPlaylistsID;
        mCallBack = callback;
        mToken = token;
        //See if we've pre-loaded the Spotify tracks; if so, use them as a local cache.
        if (AmazingApplication.allSpotifyTracks == null) {
            AmazingApplication.allSpotifyTracks = new ArrayList<>();
            mAllTracks = AmazingApplication.allSpotifyTracks;
        }
        else
        {
            mAllTracks = AmazingApplication.allSpotifyTracks;
            if( !forceRefresh) {
                mCallBack.onTracksLoaded(mAllTracks);
                return;
            }
        }
        // The list is cleared in place, which also empties the global cache before fetching again.
        mAllTracks.clear();

        //Initialize dialog screen
        mProgressDialog = new ProgressDialog(m_presentingActivity);
        // A user cancel reaches onCancel, which sets only the cancel flag; requests already sent
        // still finish.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(this);

        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(mToken);
        mSpotifyService = api.getService();
        mStartTimeMS = System.currentTimeMillis();
        // The access token must already be set on the service before the task runs, because
        // doInBackground calls it straight away.
        new MyTask().execute("");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        //Cancel!
        m_bWillCancel = true;
    }

}
