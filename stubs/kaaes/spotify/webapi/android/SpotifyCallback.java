// Stand-in for the Spotify Web API client: a request callback that reports failures as SpotifyError.
package kaaes.spotify.webapi.android;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class SpotifyCallback<T> implements Callback<T> {
    public abstract void failure(SpotifyError error);

    @Override
    public void failure(RetrofitError error) {
        failure(new SpotifyError(error));
    }
}
