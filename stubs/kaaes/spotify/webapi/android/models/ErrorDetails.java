// Stand-in for the Spotify Web API models: the status of a failed request.
package kaaes.spotify.webapi.android.models;

public class ErrorDetails {
    public int status;
}
