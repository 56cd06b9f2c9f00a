// Stand-in for the Spotify Web API models: the status and message of a failed request.
package kaaes.spotify.webapi.android.models;

public class ErrorDetails {
    public int status;
    public String message;
}
