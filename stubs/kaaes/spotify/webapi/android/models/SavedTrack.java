// Stand-in for the Spotify Web API models: one track of the user's saved songs.
package kaaes.spotify.webapi.android.models;

public class SavedTrack {
    public Track track;
}
