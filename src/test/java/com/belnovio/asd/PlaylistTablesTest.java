/*
 * Checks the stored playlist rows behind the playlist screens by reading and writing the
 * OnePlaylistSQLiteHelper table directly. Tests seed rows with insert(), drive
 * AllPlaylistsActivity and OnePlaylistActivity through Robolectric controllers, and then compare
 * what the screens show or what the table holds through paths() and rowCount(). Each helper opens
 * its own OnePlaylistSQLiteHelper and closes it before returning. The Spotify switch is a static
 * in AmazingApplication, so it is turned off again after every test.
 */
package com.belnovio.asd;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.belnovio.asd.PlaylistsTest.RECENT;
import static com.belnovio.asd.PlaylistsTest.rows;
import static org.junit.Assert.assertEquals;

/** The rules of the playlist tables behind job 15. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTablesTest {
    /**
     * Playlist id strings for the Spotify row and for its recent-tracks list, compared with stored
     * ids and with mInternalName.
     */
    static final String SPOTIFY_ID = "2147483647", SPOTIFY_RECENTS_ID = "2147483646";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application context every helper opens the database with.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void spotifyOff() {
        AmazingApplication.bSpotifyEnabled = false;
    }

    @Test
    public void recentFilesKeepEachPathOnceNewestLastSpotifyApart() {
        // no recent-files playlist yet: nothing is recorded
        OnePlaylistActivity.addToRecentFiles_STATIC(ctx, "/m/a.wav", "a.wav");
        assertEquals(0, rowCount());

        // Setting up and pausing the list of playlists once creates the recent-files playlist;
        // only after that are additions recorded.
        Robolectric.buildActivity(AllPlaylistsActivity.class).setup().pause();
        String recents = AllPlaylistsActivity.getRecentFilesIDString_STATIC(ctx);
        assertEquals(RECENT, AllPlaylistsActivity.getNameForIDString_STATIC(ctx, recents));
        // Adding a, then b, then a again leaves one row per path, with the latest addition last:
        // [b, a].
        OnePlaylistActivity.addToRecentFiles_STATIC(ctx, "/m/a.wav", "a.wav");
        OnePlaylistActivity.addToRecentFiles_STATIC(ctx, "/m/b.wav", "b.wav");
        OnePlaylistActivity.addToRecentFiles_STATIC(ctx, "/m/a.wav", "a.wav");
        assertEquals(Arrays.asList("/m/b.wav", "/m/a.wav"), paths(recents));

        // Spotify URIs go to the Spotify recents list instead, stored as the part after the last
        // colon. Adding T1 again moves it after E1, and the file recents stay unchanged.
        OnePlaylistActivity.addToRecentFiles_STATIC(ctx, "spotify:track:T1", "Song");
        OnePlaylistActivity.addToRecentFiles_STATIC(ctx, "spotify:episode:E1", "Show");
        OnePlaylistActivity.addToRecentFiles_STATIC(ctx, "spotify:track:T1", "Song");
        assertEquals(Arrays.asList("E1", "T1"), paths(SPOTIFY_RECENTS_ID));
        assertEquals(Arrays.asList("/m/b.wav", "/m/a.wav"), paths(recents));
    }

    @Test
    public void aPlaylistShowsExistingFilesAndRewritesOnlyItselfWhenChanged() throws Exception {
        String a = TestFiles.wav(tmp.newFile("a.wav"), 1, 0.2).getPath();
        String b = TestFiles.wav(tmp.newFile("b.wav"), 1, 0.2).getPath();
        // Never created, so it is a playlist entry whose file does not exist.
        String gone = tmp.getRoot() + "/gone.wav";
        // a negative id, as the random ids of new playlists can be
        insert("-7", a, gone, b);
        insert("8", a);
        // the list of playlists has been shown once, as before any playlist is opened
        Robolectric.buildActivity(AllPlaylistsActivity.class).setup().pause();

        Intent intent = new Intent(ctx, OnePlaylistActivity.class).putExtra("PlaylistID_String", "-7");
        // Opening playlist -7 lists only files that exist, so gone.wav is hidden although its row
        // stays.
        ActivityController<OnePlaylistActivity> c = Robolectric.buildActivity(OnePlaylistActivity.class, intent).setup();
        assertEquals(Arrays.asList("a.wav", "b.wav"), rows(c.get()));
        c.pause().stop().destroy();
        // nothing changed, nothing rewritten
        assertEquals(Arrays.asList(a, gone, b), paths("-7"));

        c = Robolectric.buildActivity(OnePlaylistActivity.class, intent).setup();
        OnePlaylistActivity one = c.get();
        // Edit mode and a drag of b above a change the order. Once the screen closes, playlist -7
        // is stored as [b, a] without the missing file, while playlist 8 keeps its single row.
        one.m_buttonEdit.performClick();
        PlaylistsTest.idle(one);
        PlaylistsTest.drag(one.getListView(), 1, 0);
        PlaylistsTest.idle(one);
        c.pause().stop().destroy();
        assertEquals(Arrays.asList(b, a), paths("-7"));
        assertEquals(Collections.singletonList(a), paths("8"));
    }

    @Test
    public void spotifyRowOnlyWhileEnabledAboveRecentFiles() {
        AmazingApplication.bSpotifyEnabled = true;
        ActivityController<AllPlaylistsActivity> c = Robolectric.buildActivity(AllPlaylistsActivity.class).setup();
        AllPlaylistsActivity all = c.get();
        // While enabled, the Spotify row sits above recent files and carries SPOTIFY_ID, and a tap
        // on it opens SpotifyPlaylistsActivity.
        assertEquals(Arrays.asList("\"My Spotify Playlists\"", RECENT), rows(all));
        assertEquals(SPOTIFY_ID, all.mInternalName.get(0));
        assertEquals(SpotifyPlaylistsActivity.class.getName(),
                PlaylistsTest.clickRow(all, 0).getComponent().getClassName());
        c.pause().stop().destroy();

        AmazingApplication.bSpotifyEnabled = false;
        c = Robolectric.buildActivity(AllPlaylistsActivity.class).setup();
        all = c.get();
        assertEquals(Collections.singletonList(RECENT), rows(all));
        // A playlist made while Spotify is off is stored after recent files; turning Spotify on
        // again only adds its row on top.
        all.m_buttonNew.performClick();
        c.pause().stop().destroy();

        AmazingApplication.bSpotifyEnabled = true;
        all = Robolectric.buildActivity(AllPlaylistsActivity.class).setup().get();
        assertEquals(Arrays.asList("\"My Spotify Playlists\"", RECENT, "New playlist"), rows(all));
    }

    private void insert(String id, String... paths) {
        // Rows go straight into the table the activities read, one per path. The display name is
        // the text after the last '/', so a path ending in /gone.wav gives gone.wav.
        OnePlaylistSQLiteHelper h = new OnePlaylistSQLiteHelper(ctx);
        for (String p : paths) {
            ContentValues v = new ContentValues();
            v.put(OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST, id);
            v.put(OnePlaylistSQLiteHelper.COLUMN_PATH, p);
            v.put(OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME, p.substring(p.lastIndexOf('/') + 1));
            h.getWritableDatabase().insert(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, null, v);
        }
        h.close();
    }

    /** The stored paths of one playlist in stored order. */
    private List<String> paths(String id) {
        OnePlaylistSQLiteHelper h = new OnePlaylistSQLiteHelper(ctx);
        // Rows are filtered by playlist id and sorted by COLUMN_ID, so the list follows row-id
        // order.
        Cursor cur = h.getReadableDatabase().query(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS,
                new String[] {OnePlaylistSQLiteHelper.COLUMN_PATH},
                OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST + " = ?", new String[] {id},
                null, null, OnePlaylistSQLiteHelper.COLUMN_ID);
        List<String> s = new ArrayList<>();
        while (cur.moveToNext())
            s.add(cur.getString(0));
        cur.close();
        h.close();
        return s;
    }

    /**
     * Counts the rows of every playlist, which proves that nothing at all was written.
     */
    private int rowCount() {
        OnePlaylistSQLiteHelper h = new OnePlaylistSQLiteHelper(ctx);
        SQLiteDatabase db = h.getReadableDatabase();
        Cursor cur = db.query(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, null, null, null, null, null, null);
        int n = cur.getCount();
        cur.close();
        h.close();
        return n;
    }
}
