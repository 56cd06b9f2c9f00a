// Stand-in for the Spotify Web API models: the answer to a several-tracks request.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Tracks {
    public List<Track> tracks;
}
