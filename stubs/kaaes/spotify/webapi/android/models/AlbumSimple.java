// Stand-in for the Spotify Web API models: an album as named on a track.
package kaaes.spotify.webapi.android.models;

public class AlbumSimple {
    public String name;
}
