package com.belnovio.spotify;

import java.util.List;

import kaaes.spotify.webapi.android.models.Track;

/**
 * Receives the tracks a Spotify fetcher has loaded, on the UI thread.
 */
public interface OnSpotifyTracksLoaded
{
	void onTracksLoaded(List<Track> tracks);
}
