// Stand-in for the Spotify Web API client: hands out a service that answers from the local
// library file (see SpotifyService).
package kaaes.spotify.webapi.android;

public class SpotifyApi {
    private String mAccessToken;

    public SpotifyApi setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    public SpotifyService getService() {
        return new SpotifyService(mAccessToken);
    }
}
