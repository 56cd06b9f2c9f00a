// Stand-in for the Spotify Web API models: an artist as named on a track.
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    public String name;
}
