// Stand-in for the Spotify Web API client: a failed request, with the server's status.
package kaaes.spotify.webapi.android;

import kaaes.spotify.webapi.android.models.ErrorDetails;

import retrofit.RetrofitError;

public class SpotifyError extends Exception {
    private final ErrorDetails mErrorDetails;

    SpotifyError(RetrofitError error) {
        super(error.getMessage(), error);
        if (error.getResponse() != null) {
            mErrorDetails = new ErrorDetails();
            mErrorDetails.status = error.getResponse().getStatus();
        } else {
            mErrorDetails = null;
        }
    }

    /** Null when no answer came from the server. */
    public ErrorDetails getErrorDetails() {
        return mErrorDetails;
    }
}
