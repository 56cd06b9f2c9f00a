// Stand-in for the Spotify Web API models: one page of a longer list.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> {
    public List<T> items;
    public int total;
    public int limit;
    public int offset;
    public String previous;
}
