package com.belnovio.spotify;

import java.util.List;

import kaaes.spotify.webapi.android.models.PlaylistSimple;

/**
 * Receives the user's playlists once SpotifyFetchAllUserPlaylists has loaded them, on the UI thread.
 */
public interface OnSpotifyPlaylistsLoaded
{
	void onPlaylistsLoaded(List<PlaylistSimple> playlists);
}
