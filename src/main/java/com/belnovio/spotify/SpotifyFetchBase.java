package com.belnovio.spotify;

/**
 * Common base of the Spotify fetchers. The flag is set on the UI thread and read by the
 * fetchers' background tasks, which then stop and cancel themselves.
 */
public abstract class SpotifyFetchBase
{

	protected volatile boolean m_bWillCancel = false;

	// Use this function to cancel the fetch, for example when the Activity is destroyed
	public void SetCancelFlag()
	{
		m_bWillCancel = true;
	}
}
