/*
 * Robolectric tests drive the app's Spotify settings, playlist and track screens against a JSON
 * library that each test writes into a temporary folder and points the "spotify.library" system
 * property at. setUp writes the base library and resets static flags, and tearDown destroys the
 * Spotify player, drops the cached all-songs list and restores the property, so static state does
 * not pass from one test to the next. The helpers chain the screens: playlists() builds the
 * playlists activity and answers its login request with a token, open() taps a row and builds the
 * tracks activity from the intent that row started, and pick() hands a tapped track's result back
 * through the playlists screen to MainActivity. Rows and playback show up only after the tap, so
 * tests poll with waitUntil, and idle() runs the work queued on the main looper.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belnovio.spotify.SpotifyAuthentication;
import com.spotify.sdk.android.authentication.LoginActivity;
import com.spotify.sdk.android.player.PlaybackBitrate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kaaes.spotify.webapi.android.models.Track;

import static com.belnovio.asd.TestFiles.rows;
import static com.belnovio.asd.TestFiles.text;
import static com.belnovio.asd.TestFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: Spotify settings, login, lists, search, refresh and picking a track, on a library the test writes. */
@RunWith(RobolectricTestRunner.class)
public class SpotifyTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * from a fresh library.json.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AmazingApplication app;
    /**
     * Holds the property's value from before the test, so tearDown can restore it, or clear it
     * when it was unset (null).
     */
    private String oldLibrary;
    /**
     * writeLibrary overwrites this file, and allSongsEndWithoutPlaylistsOrProfile rewrites and
     * then deletes it partway through the test.
     */
    private File library;
    /**
     * Set only by launchMain, so any test that calls pick must call launchMain first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestFiles.forgetEarlierActivities();
        app = (AmazingApplication) RuntimeEnvironment.getApplication();
        oldLibrary = System.getProperty("spotify.library");
        library = new File(tmp.getRoot(), "library.json");
        // The property must be set before any activity is built, because the screens read the
        // library from this path.
        System.setProperty("spotify.library", library.getPath());
        // The base library, without the extra playlist p4 and without t4 in p2.
        writeLibrary(false);
        // This flag is static, so it is reset here and again in playlists() before each playlists
        // screen is built.
        MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = false;
        SpotifyTracksActivity.mSelectedSongTitle = null;
    }

    @After
    public void tearDown() throws Exception {
        // The player is destroyed before the static caches below are cleared.
        app.m_spotifyPlayerModel.DestroyPlayerAndCloseFile();
        TestFiles.forgetEarlierActivities();
        // The all-songs list is cached app-wide, as
        // allSongsAreSortedWithoutDuplicatesAndIncludeSavedOnes shows, so clearing it makes the
        // next test load from its own library.
        AmazingApplication.allSpotifyTracks = null;
        if (oldLibrary == null)
            System.clearProperty("spotify.library");
        else
            System.setProperty("spotify.library", oldLibrary);
    }

    @Test
    public void settingsDialogStoresEnableQualitySearchFieldsAndLogsOut() throws Exception {
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        DialogPreference pref = (DialogPreference) prefs.findPreference("SpotifyDialogPreferenceDialogPreferenceKey");
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);

        // A fresh install: the app has Spotify off, and so does the dialog.
        Dialog dialog = openDialog(prefs, pref);
        // Summary, checkbox and quality radio are read before any click, so they show the
        // defaults.
        assertFalse(AmazingApplication.bSpotifyEnabled);
        assertEquals("Off", pref.getSummary().toString());
        assertFalse(box(dialog, R.id.checkboxEnableSpotify).isChecked());
        assertTrue(box(dialog, R.id.radio_spt_quality_medium).isChecked());

        // Each click is stored at once, without an OK press; the asserts below read the
        // preferences while the dialog is still open.
        box(dialog, R.id.checkboxEnableSpotify).performClick();
        box(dialog, R.id.radio_spt_quality_high).performClick();
        // Album starts checked, so this click clears its bit and leaves TITLE | ARTIST as the
        // stored search mask.
        box(dialog, R.id.checkboxAlbum).performClick();
        assertTrue(AmazingApplication.bSpotifyEnabled);
        assertEquals("On", pref.getSummary().toString());
        assertTrue(stored.getBoolean("spotifySupportKey", false));
        assertEquals(PlaybackBitrate.BITRATE_HIGH, app.m_spotifyPlayerModel.GetPlaybackBitrate());
        // The bitrate is stored as the enum's ordinal, not its name.
        assertEquals(PlaybackBitrate.BITRATE_HIGH.ordinal(), stored.getInt("spotifyBitrate", -1));
        assertEquals(SpotifyTracksActivity.SearchType.TITLE.value | SpotifyTracksActivity.SearchType.ARTIST.value,
                SpotifyTracksActivity.searchType);
        assertEquals(SpotifyTracksActivity.searchType, stored.getInt("spotifySearchSetting", -1));
        dialog.dismiss();

        // Logged in, the dialog shows the stored choices again and logs out.
        playlists();
        dialog = openDialog(prefs, pref);
        assertTrue(box(dialog, R.id.checkboxEnableSpotify).isChecked());
        assertTrue(box(dialog, R.id.radio_spt_quality_high).isChecked());
        assertFalse(box(dialog, R.id.checkboxAlbum).isChecked());
        assertTrue(box(dialog, R.id.checkboxTitle).isChecked());
        assertTrue(dialog.findViewById(R.id.buttonLogout).isEnabled());
        dialog.findViewById(R.id.buttonLogout).performClick();
        // Runs the logout work posted to the main looper before the logged-out state is checked.
        idle();
        assertFalse(app.m_spotifyPlayerModel.IsLogedIn());
        assertFalse(SpotifyAuthentication.IsTokenValid());
        assertEquals("Player has been logged out from Spotify.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginListsBuiltInRowsThenLibraryPlaylists() throws Exception {
        SpotifyPlaylistsActivity lists = Robolectric.buildActivity(SpotifyPlaylistsActivity.class).setup().get();

        // A cancelled login says why and lists nothing; Refresh logs in again.
        answerLogin(lists, Activity.RESULT_CANCELED, null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Spotify Login Failed", shadowOf(failed).getTitle().toString());
        assertEquals("Login cancelled", shadowOf(failed).getMessage().toString());
        assertFalse(app.m_spotifyPlayerModel.IsPlayerCreated());
        // Nothing is listed after a failed login.
        assertEquals(0, lists.getListAdapter().getCount());

        // buttonRight is the Refresh button; its click starts the login activity again, and
        // answerLogin answers it.
        lists.findViewById(R.id.buttonRight).performClick();
        answerLogin(lists, Activity.RESULT_OK, token());
        waitUntil(() -> lists.getListAdapter().getCount() > 0);
        // The two quoted built-in rows come first, then the saved-songs row, then the library's
        // playlists in file order.
        assertEquals(Arrays.asList("\"My Recent Spotify Songs\"", "\"All My Spotify Playlist Files\"",
                "Songs (Your Music)", "Road Songs", "Friends Mix", "Long One"), rows(lists.getListAdapter()));
        assertTrue(app.m_spotifyPlayerModel.IsPlayerCreated());
        assertTrue(app.m_spotifyPlayerModel.IsLogedIn());
        // Drains every started activity and keeps the last WebViewActivity intent, whose extra is
        // then checked.
        Intent next, web = null;
        while ((next = shadowOf(lists).getNextStartedActivity()) != null)
            if (next.getComponent().getClassName().equals(WebViewActivity.class.getName()))
                web = next;
        assertEquals(7L, web.getLongExtra("Is_Web_View_Intent_String", 0));
    }

    @Test
    public void playlistLongerThanOnePageListsEveryPlayableTrack() throws Exception {
        SpotifyTracksActivity tracks = open(playlists(), "Long One");
        List<String> names = names(tracks);
        // 120 tracks over two pages of 100; the unplayable one in the first page is left out
        // without shifting the second page.
        assertEquals(119, names.size());
        // Every name is distinct, so the second page did not repeat or overwrite rows from the
        // first.
        assertEquals(119, names.stream().distinct().count());
        assertFalse(names.contains(etude(3)));
        // With Étude 003 skipped, études 0 to 2 sit at indexes 0 to 2 and études 4 to 99 at
        // indexes 3 to 98; Étude 100, the first track of page two, lands at index 99.
        assertEquals(etude(99), names.get(98));
        assertEquals(etude(100), names.get(99));
        assertEquals(etude(119), names.get(118));
        assertEquals("Long One", tracks.getTitle().toString());
    }

    @Test
    public void savedSongsAreListedInTheirOrder() throws Exception {
        // Follows saved_tracks order ["t4", "t1"], not the order of the tracks array.
        assertEquals(Arrays.asList("Late Bus", "Harbour Lights"), names(open(playlists(), "Songs (Your Music)")));
    }

    @Test
    public void allSongsAreSortedWithoutDuplicatesAndIncludeSavedOnes() throws Exception {
        SpotifyTracksActivity all = open(playlists(), "\"All My Spotify Playlist Files\"");
        List<String> names = names(all);
        // 124 distinct tracks: t1, t2, t3, e1 and t4 from p1, p2 and the saved songs, plus the 119
        // playable études of p3.
        assertEquals(124, names.size());
        assertEquals(Arrays.asList("Copper Sky", "Harbour Lights", "How to Practise Slowly", "Late Bus",
                "Slow River", etude(0)), names.subList(0, 6));
        // The études sort after the other five names, so the last étude closes the list.
        assertEquals(etude(119), names.get(123));
        assertTrue(all.getListView().isFastScrollEnabled());
        // No name starts with M: the fast scroller goes to the last L row.
        assertEquals(3, ((SectionIndexer) all.getListAdapter()).getPositionForSection(12));
        // Opened again, the list comes from the app-wide cache.
        assertEquals(names, names(open(playlists(), "\"All My Spotify Playlist Files\"")));
    }

    @Test
    public void allSongsEndWithoutPlaylistsOrProfile() throws Exception {
        // Built while the full library still exists, so it can be tapped after the file is
        // deleted.
        SpotifyPlaylistsActivity full = playlists();
        // With no playlist of the user's, the saved songs are listed.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(library), "UTF-8")) {
            // One saved track and no playlists key.
            w.write("{\"user\": {\"id\": \"me\"}, \"saved_tracks\": [\"t1\"], \"tracks\": ["
                    + track("t1", "Harbour Lights", "Coastline", "The Quiet Ferries", 214000) + "]}");
        }
        assertEquals(Arrays.asList("Harbour Lights"), names(open(playlists(), "\"All My Spotify Playlist Files\"")));

        // When the profile can't be read, the wait ends with nothing listed.
        assertTrue(library.delete());
        AmazingApplication.allSpotifyTracks = null;
        int row = rows(full.getListAdapter()).indexOf("\"All My Spotify Playlist Files\"");
        // Uses the screen built earlier, because playlists() would try to log in and wait for rows
        // from a library that no longer exists.
        full.getListView().performItemClick(null, row, row);
        SpotifyTracksActivity all = Robolectric.buildActivity(SpotifyTracksActivity.class,
                shadowOf(full).getNextStartedActivityForResult().intent).setup().get();
        // Waits for the loading dialog to close rather than for rows, since none will arrive.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, all.getListAdapter().getCount());
    }

    @Test
    public void playerDestroyedBeforeItsStartEnds() throws Exception {
        // Destroyed right after login, before the player's start has run on the main thread.
        SpotifyPlaylistsActivity lists = Robolectric.buildActivity(SpotifyPlaylistsActivity.class).setup().get();
        // No idle() after the result, so the player's start posted to the main thread has not run
        // yet.
        shadowOf(lists).receiveResult(shadowOf(lists).getNextStartedActivityForResult().intent, Activity.RESULT_OK, token());
        assertTrue(app.m_spotifyPlayerModel.IsPlayerCreated());
        // Destroying must still clear the player in this half-started state.
        app.m_spotifyPlayerModel.DestroyPlayerAndCloseFile();
        assertFalse(app.m_spotifyPlayerModel.IsPlayerCreated());
    }

    @Test
    public void searchFiltersByTheChosenFieldsIgnoringCase() throws Exception {
        // Friends Mix holds t2 Slow River, t3 Copper Sky and the episode e1.
        SpotifyTracksActivity tracks = open(playlists(), "Friends Mix");
        TextView field = (TextView) tracks.findViewById(R.id.mySearchEditTextView);
        TextView search = (TextView) tracks.findViewById(R.id.buttonLeft);

        search.performClick();
        assertEquals("Done", search.getText().toString());
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText("SLOW");
        // "SLOW" matches two titles ("Slow River", "Slowly") regardless of case.
        assertEquals(Arrays.asList("Slow River", "How to Practise Slowly"), names(tracks));
        field.setText("choir");
        // "choir" matches only the artist Lowland Choir, so it needs the ARTIST bit in the mask.
        assertEquals(Arrays.asList("Copper Sky"), names(tracks));
        // searchType is static; with TITLE alone, "choir" matches no title.
        SpotifyTracksActivity.searchType = SpotifyTracksActivity.SearchType.TITLE.value;
        field.setText("choir");
        assertEquals(0, names(tracks).size());
        // An empty query lists nothing while search is open.
        field.setText("");
        assertEquals(0, names(tracks).size());

        search.performClick();
        assertEquals("Search", search.getText().toString());
        assertEquals(View.INVISIBLE, field.getVisibility());
        // Pressing Done restores all three tracks.
        assertEquals(3, names(tracks).size());

        // A tap in the results picks the result's track.
        search.performClick();
        field.setText("sky");
        // Row 0 of the filtered list is Copper Sky, t3, while row 0 of the full list would be Slow
        // River, t2.
        tracks.getListView().performItemClick(null, 0, 0);
        assertEquals("spotify:track:t3", shadowOf(tracks).getResultIntent().getStringExtra("TrackID_String"));
    }

    @Test
    public void refreshLogsInAgainAndReloadsEveryRealPlaylist() throws Exception {
        SpotifyPlaylistsActivity lists = playlists();
        SpotifyTracksActivity tracks = open(lists, "Friends Mix");
        // Adds playlist p4 and appends t4 to p2, read on the next login.
        writeLibrary(true);

        lists.findViewById(R.id.buttonRight).performClick();
        answerLogin(lists, Activity.RESULT_OK, token());
        waitUntil(() -> lists.getListAdapter().getCount() > 0);
        // 7 rows: two built-in rows, the saved-songs row and four playlists.
        assertEquals(7, lists.getListAdapter().getCount());
        assertEquals("New Finds", lists.getListAdapter().getItem(6));
        lists.getListView().performItemClick(null, 1, 1);
        Intent all = shadowOf(lists).getNextStartedActivityForResult().intent;
        // The all-songs row passes owner/id for every real playlist, including p2, which belongs
        // to another owner.
        assertEquals(Arrays.asList("me/p1", "pal/p2", "me/p3", "me/p4"),
                all.getBundleExtra("extra").getSerializable("objects"));

        tracks.findViewById(R.id.buttonRight).performClick();
        answerLogin(tracks, Activity.RESULT_OK, token());
        waitUntil(() -> tracks.getListAdapter().getCount() > 0);
        // The open tracks screen reloads p2 on its own Refresh and now shows t4, Late Bus.
        assertEquals(Arrays.asList("Slow River", "Copper Sky", "How to Practise Slowly", "Late Bus"), names(tracks));
    }

    @Test
    public void pickedTrackOpensInMainActivityWithTitleAndLengthAndPlays() throws Exception {
        launchMain();
        pick(playlists(), "Road Songs", 0);

        assertEquals("Harbour Lights - Coastline - The Quiet Ferries", text(main, R.id.textViewSongTitle));
        assertEquals(213.5f, app.m_playerModel.GetTotalPlayingTime(), 0.01f);
        // 213.5 seconds is 3 minutes 33 seconds, with the half second dropped.
        assertEquals("3:33", text(main, R.id.textViewLoopEndTime));
        assertTrue(main.findViewById(R.id.buttonPlayStop).isEnabled());

        // The player's thread and the engine move in real time.
        main.findViewById(R.id.buttonPlayStop).performClick();
        // The position is a fraction of the track, so multiplying by 213.5 gives seconds; the wait
        // ends once more than 0.2 seconds have played.
        waitUntil(() -> app.m_playerModel.GetCurrentPosition() * 213.5f > 0.2f);
        assertTrue(app.m_playerModel.IsPlaying());
        assertTrue(app.m_playerModel.GetCurrentPosition() * 213.5f > 0.2f);
        main.findViewById(R.id.buttonPlayStop).performClick();
        idle();
        assertFalse(app.m_playerModel.IsPlaying());
    }

    @Test
    public void recentSongsListOpenedTracksNewestFirst() throws Exception {
        launchMain();
        pick(playlists(), "Road Songs", 0);
        // Row 2 of Friends Mix is the episode e1, so it is the second track opened.
        pick(playlists(), "Friends Mix", 2);

        OnePlaylistSQLiteHelper helper = new OnePlaylistSQLiteHelper(app);
        // The query has no ORDER BY; rows come back t1 then e1, while the recent-songs screen
        // lists e1 first.
        Cursor c = helper.getReadableDatabase().query("playlists", new String[] {"path"},
                "internal_ID_string=?", new String[] {AllPlaylistsActivity.mSpotifyRecetTracksIDString},
                null, null, null);
        List<String> ids = new ArrayList<>();
        while (c.moveToNext())
            ids.add(c.getString(0));
        c.close();
        helper.close();
        assertEquals(Arrays.asList("t1", "e1"), ids);

        assertEquals(Arrays.asList("How to Practise Slowly", "Harbour Lights"),
                names(open(playlists(), "\"My Recent Spotify Songs\"")));
    }

    // ---- helpers ----

    private void launchMain() {
        // Sets the field that pick() later uses to deliver the chosen track.
        main = StartApp.launch(null);
        // Whatever MainActivity itself started is not what the Spotify screens start.
        while (shadowOf(main).getNextStartedActivityForResult() != null)
            ;
    }

    /** A Spotify screen as the Lists button leaves it; logs in if asked and waits for the rows. */
    private SpotifyPlaylistsActivity playlists() throws InterruptedException {
        MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = false;
        SpotifyPlaylistsActivity lists = Robolectric.buildActivity(SpotifyPlaylistsActivity.class).setup().get();
        // Logs in only when the token or the player is missing, so a test can call this several
        // times and log in once.
        if (!SpotifyAuthentication.IsTokenValid() || !app.m_spotifyPlayerModel.IsPlayerCreated())
            answerLogin(lists, Activity.RESULT_OK, token());
        waitUntil(() -> lists.getListAdapter().getCount() > 0);
        return lists;
    }

    private static Intent token() {
        // A login result with an access token that expires in 3600 seconds.
        return new Intent().putExtra("access_token", "t").putExtra("expires_in", 3600);
    }

    private void answerLogin(Activity a, int result, Intent data) throws InterruptedException {
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        // Fails when the next started activity is not the login screen or uses any request code
        // other than 1337.
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1337, login.requestCode);
        shadowOf(a).receiveResult(login.intent, result, data);
        // Runs the work the result posted, such as creating the player, before the caller checks
        // it.
        idle();
    }

    /** Taps the playlist row and waits for the tracks screen it opens. */
    private SpotifyTracksActivity open(SpotifyPlaylistsActivity lists, String name) throws InterruptedException {
        int row = rows(lists.getListAdapter()).indexOf(name);
        lists.getListView().performItemClick(null, row, row);
        ShadowActivity.IntentForResult next = shadowOf(lists).getNextStartedActivityForResult();
        // Request code 1 is the one pick() passes back to the playlists screen's onActivityResult.
        assertEquals(1, next.requestCode);
        SpotifyTracksActivity tracks = Robolectric.buildActivity(SpotifyTracksActivity.class, next.intent).setup().get();
        waitUntil(() -> tracks.getListAdapter().getCount() > 0);
        return tracks;
    }

    /** Taps a track; its result goes back through the playlists screen to MainActivity, which opens it. */
    private void pick(SpotifyPlaylistsActivity lists, String playlist, int row) throws InterruptedException {
        SpotifyTracksActivity tracks = open(lists, playlist);
        // The URI is built before the tap so it can be compared with the path MainActivity stores
        // for the opened track.
        String uri = "spotify:" + ((Track) tracks.getListAdapter().getItem(row)).type + ":"
                + ((Track) tracks.getListAdapter().getItem(row)).id;
        tracks.getListView().performItemClick(null, row, row);
        assertTrue(tracks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tracks).getResultCode());
        // Robolectric does not deliver results between activities, so each hop is made by hand
        // with the request code the sender used.
        lists.onActivityResult(1, Activity.RESULT_OK, shadowOf(tracks).getResultIntent());
        assertTrue(lists.isFinishing());
        main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK, shadowOf(lists).getResultIntent());
        // Opening the track finishes after the call returns, so the test waits for IsOpen.
        waitUntil(() -> app.m_playerModel.IsOpen());
        assertTrue(app.m_playerModel.IsSpotifyTrack());
        assertEquals(uri, PreferenceManager.getDefaultSharedPreferences(app).getString("LastUsedMusicFilePathKey", null));
    }

    private Dialog openDialog(PrefsActivity prefs, DialogPreference pref) {
        // Lets the preference list fill in before it is scanned.
        idle();
        ListView list = prefs.getListView();
        // Rows are compared by identity with the preference, and every matching row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref)
                list.performItemClick(null, i, i);
        // Fails the test if the click did not open the preference's dialog.
        assertNotNull(pref.getDialog());
        return pref.getDialog();
    }

    private static CompoundButton box(Dialog dialog, int id) {
        return (CompoundButton) dialog.findViewById(id);
    }

    private static List<String> names(SpotifyTracksActivity tracks) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tracks.getListAdapter().getCount(); i++)
            names.add(((Track) tracks.getListAdapter().getItem(i)).name);
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String etude(int n) {
        // Zero padding makes text order follow number order: 7 becomes "007", which sorts before
        // "100".
        return String.format("\u00c9tude %03d", n);
    }

    /** The library: playlists p1 (own), p2 (another owner's) and p3 (120 tracks, one unplayable); more adds p4 and a track to p2. */
    private void writeLibrary(boolean more) throws IOException {
        StringBuilder longOne = new StringBuilder(), etudes = new StringBuilder();
        for (int i = 0; i < 120; i++) {
            longOne.append(i > 0 ? "," : "").append("\"n").append(i).append('"');
            String t = track("n" + i, etude(i), "Studies", "Ana Lind", 60000);
            // Track 3 gets "is_playable": false, inserted right after the artists array, the only
            // place "}]" appears in a track string; each étude is preceded by a comma because it
            // follows t4.
            etudes.append(',').append(i == 3 ? t.replace("}]", "}], \"is_playable\": false") : t);
        }
        // t4 appears only in saved_tracks unless more is set, and the episode e1 lives in a
        // separate episodes array.
        String json = "{\"user\": {\"id\": \"me\", \"country\": \"SE\"},\n\"playlists\": ["
                + "{\"id\": \"p1\", \"name\": \"Road Songs\", \"tracks\": [\"t1\", \"t2\"]},"
                + "{\"id\": \"p2\", \"name\": \"Friends Mix\", \"owner\": \"pal\", \"tracks\": [\"t2\", \"t3\", \"e1\""
                + (more ? ", \"t4\"" : "") + "]},"
                + "{\"id\": \"p3\", \"name\": \"Long One\", \"tracks\": [" + longOne + "]}"
                + (more ? ",{\"id\": \"p4\", \"name\": \"New Finds\", \"tracks\": [\"t4\"]}" : "") + "],\n"
                + "\"saved_tracks\": [\"t4\", \"t1\"],\n\"tracks\": ["
                + track("t1", "Harbour Lights", "Coastline", "The Quiet Ferries", 214000) + ","
                + track("t2", "Slow River", "Coastline", "The Quiet Ferries", 187500) + ","
                + track("t3", "Copper Sky", "Embers", "Lowland Choir", 298000) + ","
                + track("t4", "Late Bus", "Embers", "Lowland Choir", 152000) + etudes + "],\n"
                + "\"episodes\": [" + track("e1", "How to Practise Slowly", "Practice Room Talks", "Practice Room Talks", 1260000) + "]}";
        // UTF-8 is needed so that É in the étude names reaches the reader intact.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(library), "UTF-8")) {
            w.write(json);
        }
    }

    private static String track(String id, String name, String album, String artist, int ms) {
        // Values are inserted unescaped, so names must not contain quotes or backslashes.
        return String.format("{\"id\": \"%s\", \"name\": \"%s\", \"album\": {\"name\": \"%s\"}, "
                + "\"artists\": [{\"name\": \"%s\"}], \"duration_ms\": %d}", id, name, album, artist, ms);
    }
}
