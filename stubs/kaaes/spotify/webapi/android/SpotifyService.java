// Stand-in for the Spotify Web API server: answers one user's library from a JSON file, named by
// the system property "spotify.library" (default stubs/spotify-library.json, relative to the
// working directory) and read again on every request. Shape:
// { "user": {"id", "country"},
//   "playlists": [{"id", "name", "owner" (user id; the user's own if absent), "tracks": [track or episode ids]}],
//   "saved_tracks": [track ids],
//   "tracks": [{"id", "name", "album": {"name"}, "artists": [{"name"}], "duration_ms", "is_playable" (optional)}],
//   "episodes": [same shape as tracks] }
package kaaes.spotify.webapi.android;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.Tracks;
import kaaes.spotify.webapi.android.models.UserPrivate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class SpotifyService {
    private static final String BASE_URL = "https://api.spotify.com/v1";

    private final String mAccessToken;

    /** The library file as written. */
    private static class Library {
        UserPrivate user;
        List<LibraryPlaylist> playlists;
        List<String> saved_tracks;
        List<Track> tracks;
        List<Track> episodes;
    }

    private static class LibraryPlaylist {
        String id;
        String name;
        String owner;
        List<String> tracks;
    }

    SpotifyService(String accessToken) {
        mAccessToken = accessToken;
    }

    public UserPrivate getMe() {
        return load(BASE_URL + "/me").user;
    }

    /** All playlists of the library (the app asks only for the signed-in user's). */
    public Pager<PlaylistSimple> getPlaylists(String userId, Map<String, Object> options) {
        String url = BASE_URL + "/users/" + userId + "/playlists";
        Library library = load(url);
        List<PlaylistSimple> playlists = new ArrayList<>();
        for (LibraryPlaylist p : library.playlists) {
            PlaylistSimple playlist = new PlaylistSimple();
            playlist.id = p.id;
            playlist.name = p.name;
            playlist.href = BASE_URL + "/users/" + (p.owner != null ? p.owner : library.user.id) + "/playlists/" + p.id;
            playlists.add(playlist);
        }
        return page(playlists, options);
    }

    public Pager<PlaylistTrack> getPlaylistTracks(String userId, String playlistId, Map<String, Object> options) {
        String url = playlistTracksUrl(userId, playlistId);
        Library library = load(url);
        for (LibraryPlaylist p : library.playlists) {
            if (p.id.equals(playlistId)) {
                List<PlaylistTrack> items = new ArrayList<>();
                for (String id : p.tracks) {
                    Track track = find(library.tracks, id);
                    if (track == null)
                        track = find(library.episodes, id);
                    if (track != null) {
                        PlaylistTrack item = new PlaylistTrack();
                        item.track = track;
                        // Every entry is reported as not local, whereas the Web API sets is_local
                        // to true for a local file added to a playlist.
                        item.is_local = false;
                        items.add(item);
                    }
                }
                return page(items, options);
            }
        }
        throw httpError(url, 404, "Not Found");
    }

    /** The synchronous form's answer, delivered later on the main thread. */
    public void getPlaylistTracks(String userId, String playlistId, Map<String, Object> options,
                                  final Callback<Pager<PlaylistTrack>> callback) {
        final String url = playlistTracksUrl(userId, playlistId);
        Runnable answer;
        try {
            final Pager<PlaylistTrack> pager = getPlaylistTracks(userId, playlistId, options);
            answer = new Runnable() {
                @Override
                public void run() {
                    // The success response carries no headers and no body, unlike a real Retrofit
                    // response from the server.
                    callback.success(pager, new Response(url, 200, "OK", Collections.<Header>emptyList(), null));
                }
            };
        } catch (final RetrofitError error) {
            answer = new Runnable() {
                @Override
                public void run() {
                    callback.failure(error);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public Pager<SavedTrack> getMySavedTracks(Map<String, Object> options) {
        String url = BASE_URL + "/me/tracks";
        Library library = load(url);
        List<SavedTrack> items = new ArrayList<>();
        for (String id : library.saved_tracks) {
            Track track = find(library.tracks, id);
            if (track != null) {
                SavedTrack item = new SavedTrack();
                item.track = track;
                items.add(item);
            }
        }
        return page(items, options);
    }

    /** The tracks in the order of the comma-separated IDs, null for an ID that is no track. */
    public Tracks getTracks(String trackIds) {
        Library library = load(BASE_URL + "/tracks?ids=" + trackIds);
        Tracks tracks = new Tracks();
        tracks.tracks = new ArrayList<>();
        for (String id : trackIds.split(",")) {
            tracks.tracks.add(find(library.tracks, id));
        }
        return tracks;
    }

    public Track getEpisode(String episodeId) {
        String url = BASE_URL + "/episodes/" + episodeId;
        Track episode = find(load(url).episodes, episodeId);
        if (episode == null)
            throw httpError(url, 404, "Not Found");
        return episode;
    }

    private Library load(String url) {
        // Any non-empty token is accepted; the Spotify Web API also answers 401 for a token it
        // does not recognise or that has expired.
        if (mAccessToken == null || mAccessToken.isEmpty())
            throw httpError(url, 401, "Unauthorized");
        File file = new File(System.getProperty("spotify.library", "stubs/spotify-library.json"));
        Library library;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            library = new Gson().fromJson(reader, Library.class);
        } catch (IOException | JsonParseException e) {
            throw RetrofitError.unexpectedError(url, e);
        }
        if (library.playlists == null)
            library.playlists = new ArrayList<>();
        if (library.saved_tracks == null)
            library.saved_tracks = new ArrayList<>();
        if (library.tracks == null)
            library.tracks = new ArrayList<>();
        if (library.episodes == null)
            library.episodes = new ArrayList<>();
        for (Track track : library.tracks)
            track.type = "track";
        for (Track episode : library.episodes)
            episode.type = "episode";
        return library;
    }

    private static String playlistTracksUrl(String userId, String playlistId) {
        return BASE_URL + "/users/" + userId + "/playlists/" + playlistId + "/tracks";
    }

    private static Track find(List<Track> tracks, String id) {
        for (Track track : tracks) {
            if (track.id.equals(id))
                return track;
        }
        return null;
    }

    /** One page of the list by the "limit" (default 20) and "offset" (default 0) options. */
    private static <T> Pager<T> page(List<T> all, Map<String, Object> options) {
        int limit = intOption(options, "limit", 20);
        int offset = intOption(options, "offset", 0);
        Pager<T> pager = new Pager<>();
        // Any limit is honoured and the previous link stays null, whereas the Web API caps limit
        // at 50 and fills in page URLs. For example, offset 40 and limit 20 on 45 items give items
        // 40 to 44.
        pager.items = new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
        pager.total = all.size();
        pager.limit = limit;
        pager.offset = offset;
        return pager;
    }

    private static int intOption(Map<String, Object> options, String key, int defaultValue) {
        Object value = options.get(key);
        return value != null ? Integer.parseInt(value.toString()) : defaultValue;
    }

    private static RetrofitError httpError(String url, int status, String reason) {
        Response response = new Response(url, status, reason, Collections.<Header>emptyList(), null);
        return RetrofitError.httpError(url, response, null, null);
    }
}
