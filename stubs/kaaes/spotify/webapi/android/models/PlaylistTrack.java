// Stand-in for the Spotify Web API models: one entry of a playlist.
package kaaes.spotify.webapi.android.models;

public class PlaylistTrack {
    public Track track;
    public Boolean is_local;
}
