// Stand-in for the Spotify Web API models: a track or an episode.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track {
    public String id;
    public String name;
    /** "track" or "episode". */
    public String type;
    public Boolean is_playable;
    public AlbumSimple album;
    public List<ArtistSimple> artists;
    public long duration_ms;
}
