// Stand-in for the Spotify Web API models: a playlist as listed for a user.
package kaaes.spotify.webapi.android.models;

public class PlaylistSimple {
    public String href;
    public String id;
    public String name;
}
