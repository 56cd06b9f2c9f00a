// Stand-in for the Spotify Web API models: the signed-in user.
package kaaes.spotify.webapi.android.models;

public class UserPrivate {
    public String id;
    public String country;
}
