/*
 * Exercises the playlist screens reached from MainActivity's Lists button. It covers creating,
 * renaming, reordering and deleting playlists, adding and removing songs, playing a song picked
 * from a playlist, filling the recent-files list and the help menus. Screens are built with
 * Robolectric controllers from the intents the previous screen started, and results are passed
 * back by hand with receiveResult or onActivityResult. The static helpers simulate touches on
 * ListView rows (taps, drags by the handle and sideways swipes) and read row texts;
 * PlaylistTablesTest reuses several of them. Stored changes are checked by pausing or destroying a
 * screen and building it again.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the playlists, from MainActivity's Lists button. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * The built-in recent-files row as the list shows it, quotes included.
     */
    static final String RECENT = "\"My Recent Files\"";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void reset() {
        // A static flag of MainActivity, cleared so that one test's value cannot carry into the
        // next.
        MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = false;
    }

    @Test
    public void newRenameReorderDeletePlaylistsAreStored() {
        MainActivity main = StartApp.launch(null);
        ActivityController<AllPlaylistsActivity> c = openLists(main);
        AllPlaylistsActivity all = c.get();
        assertEquals(Arrays.asList(RECENT), rows(all));

        // Makes three new playlists, all named New playlist. ids copies mInternalName before any
        // edit, so the later reorder can be traced by id.
        for (int i = 0; i < 3; i++)
            all.m_buttonNew.performClick();
        idle(all);
        assertEquals(Arrays.asList(RECENT, "New playlist", "New playlist", "New playlist"), rows(all));
        List<String> ids = new ArrayList<>(all.mInternalName);

        all.m_buttonEdit.performClick();
        idle(all);
        assertEquals("Done", all.m_buttonEdit.getText().toString());
        // the built-in list can not be renamed
        tap(all, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // an empty name gets the placeholder and a hint
        rename(all, 1, "");
        assertEquals("\"Name is missing", rows(all).get(1));
        assertEquals("It's much better to give the playlist a name ;-)", ShadowToast.getTextOfLatestToast());
        rename(all, 1, "Rock");
        rename(all, 2, "Jazz");

        // drop Rock (1) on the last row, then swipe Jazz away and confirm
        drag(all.getListView(), 1, 3);
        idle(all);
        // After the renames the rows are [RECENT, Rock, Jazz, New playlist]. Moving Rock from 1 to
        // 3 gives [RECENT, Jazz, New playlist, Rock], and the ids move with their rows in the
        // order 0, 2, 3, 1.
        assertEquals(Arrays.asList(RECENT, "Jazz", "New playlist", "Rock"), rows(all));
        assertEquals(Arrays.asList(ids.get(0), ids.get(2), ids.get(3), ids.get(1)), all.mInternalName);
        // A swipe asks for confirmation before deleting; confirming removes Jazz, whose id is
        // ids.get(2).
        swipe(all.getListView(), 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this playlist?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(all);
        List<String> expected = Arrays.asList(RECENT, "New playlist", "Rock");
        assertEquals(expected, rows(all));

        // written on pause, read back on resume with the same ids
        c.pause().resume();
        idle(all);
        assertEquals(expected, rows(all));
        assertEquals(Arrays.asList(ids.get(0), ids.get(3), ids.get(1)), all.mInternalName);
    }

    @Test
    public void songsAreAddedReorderedRemovedAndTappedToPlay() throws Exception {
        MainActivity main = StartApp.launch(null);
        ActivityController<AllPlaylistsActivity> c = openLists(main);
        AllPlaylistsActivity all = c.get();
        all.m_buttonNew.performClick();
        idle(all);
        String id = all.mInternalName.get(1);

        // A tap on a playlist row starts OnePlaylistActivity with that playlist's id in the
        // PlaylistID_String extra.
        Intent toOne = clickRow(all, 1);
        assertEquals(OnePlaylistActivity.class.getName(), toOne.getComponent().getClassName());
        assertEquals(id, toOne.getStringExtra("PlaylistID_String"));
        c.pause();
        ActivityController<OnePlaylistActivity> oc = Robolectric.buildActivity(OnePlaylistActivity.class, toOne).setup();
        OnePlaylistActivity one = oc.get();
        assertEquals("New playlist", one.getTitle().toString());
        for (String name : new String[] {"a.wav", "b.wav", "c.wav"}) {
            // Each Add starts PickitActivity, and the test answers with a fresh WAV as the picked
            // Uri.
            one.m_buttonAdd.performClick();
            Intent pick = shadowOf(one).getNextStartedActivity();
            assertEquals(PickitActivity.class.getName(), pick.getComponent().getClassName());
            shadowOf(one).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(TestFiles.wav(tmp.newFile(name), 1, 0.5))));
        }
        idle(one);
        assertEquals(Arrays.asList("a.wav", "b.wav", "c.wav"), rows(one));

        one.m_buttonEdit.performClick();
        idle(one);
        // Moving c from 2 to 0 gives [c, a, b]; the swipe on row 1 then removes a.
        drag(one.getListView(), 2, 0);
        idle(one);
        swipe(one.getListView(), 1);
        idle(one);
        assertEquals(Arrays.asList("c.wav", "b.wav"), rows(one));
        assertEquals(Arrays.asList(path("c.wav"), path("b.wav")), one.mPaths);
        oc.pause().stop().destroy();

        // Rebuilt from the same intent, the screen reads the stored order back.
        oc = Robolectric.buildActivity(OnePlaylistActivity.class, toOne).setup();
        one = oc.get();
        assertEquals(Arrays.asList("c.wav", "b.wav"), rows(one));
        // Tapping a song outside edit mode finishes the screen with RESULT_OK and the song's file
        // Uri.
        clickRow(one, 1);
        assertTrue(one.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
        Intent picked = shadowOf(one).getResultIntent();
        assertEquals(Uri.fromFile(new File(path("b.wav"))), picked.getData());

        // passed up through the list of playlists to MainActivity, which opens it
        shadowOf(all).receiveResult(toOne, Activity.RESULT_OK, picked);
        // The list of playlists finishes with the same result, which MainActivity then opens as
        // the current song.
        assertTrue(all.isFinishing());
        shadowOf(main).receiveResult(all.getIntent(), Activity.RESULT_OK, shadowOf(all).getResultIntent());
        idle(main);
        assertEquals("b.wav", TestFiles.text(main, R.id.textViewSongTitle));

        // the next Lists tap lands in that playlist again, then only in the list of playlists
        main.findViewById(R.id.buttonLists).performClick();
        // getNextStartedActivity returns the latest start first. One Lists tap therefore started
        // the list of playlists without animation, then the last used playlist above it.
        Intent top = shadowOf(main).getNextStartedActivity(); // the last one started
        Intent below = shadowOf(main).getNextStartedActivity();
        assertEquals(OnePlaylistActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(id, top.getStringExtra("PlaylistID_String"));
        assertEquals(AllPlaylistsActivity.class.getName(), below.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, below.getFlags());
        // A second tap starts only the list of playlists.
        main.findViewById(R.id.buttonLists).performClick();
        assertEquals(AllPlaylistsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void songsAreKeptWhenNoRecentFilesListIsStored() throws Exception {
        StartApp.launch(null);
        // the list of playlists has never stored its "My Recent Files"
        Intent toOne = new Intent().putExtra("PlaylistID_String", "42");
        ActivityController<OnePlaylistActivity> oc = Robolectric.buildActivity(OnePlaylistActivity.class, toOne).setup();
        OnePlaylistActivity one = oc.get();
        one.m_buttonAdd.performClick();
        shadowOf(one).receiveResult(shadowOf(one).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(TestFiles.wav(tmp.newFile("a.wav"), 1, 0.5))));
        oc.pause().stop().destroy();
        assertEquals(Arrays.asList("a.wav"), rows(Robolectric.buildActivity(OnePlaylistActivity.class, toOne).setup().get()));
    }

    @Test
    public void openedTracksFillRecentFilesNewestFirst() throws Exception {
        MainActivity main = StartApp.launch(null);
        // Opening and closing the list of playlists once creates the recent-files playlist that
        // opened tracks go into.
        openLists(main).pause().stop().destroy();
        for (String name : new String[] {"x.wav", "y.wav", "z.wav"})
            open(main, name);

        ActivityController<AllPlaylistsActivity> c = openLists(main);
        AllPlaylistsActivity all = c.get();
        Intent toRecent = clickRow(all, 0);
        c.pause();
        ActivityController<OnePlaylistActivity> oc = Robolectric.buildActivity(OnePlaylistActivity.class, toRecent).setup();
        OnePlaylistActivity one = oc.get();
        assertEquals(RECENT, one.getTitle().toString());
        // Shown newest first although stored oldest first; the swipe on row 2 then removes x.
        assertEquals(Arrays.asList("z.wav", "y.wav", "x.wav"), rows(one));
        one.m_buttonEdit.performClick();
        idle(one);
        swipe(one.getListView(), 2);
        oc.pause().stop().destroy();

        // stored oldest first again: the next opened track comes on top of the kept order
        open(main, "w.wav");
        one = Robolectric.buildActivity(OnePlaylistActivity.class, toRecent).setup().get();
        assertEquals(Arrays.asList("w.wav", "z.wav", "y.wav"), rows(one));
    }

    @Test
    public void helpFromTheMenus() {
        MainActivity main = StartApp.launch(null);
        AllPlaylistsActivity all = openLists(main).get();
        shadowOf(all).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(all).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // Each screen sends its own Is_Web_View_Intent_String value to WebViewActivity: 3 from the
        // list of playlists and 4 from one playlist.
        assertEquals(3L, help.getLongExtra("Is_Web_View_Intent_String", 0));

        OnePlaylistActivity one = Robolectric.buildActivity(OnePlaylistActivity.class, clickRow(all, 0)).setup().get();
        shadowOf(one).clickMenuItem(R.id.menu_help);
        help = shadowOf(one).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(4L, help.getLongExtra("Is_Web_View_Intent_String", 0));
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private void open(MainActivity main, String name) throws Exception {
        // Reuses the file if it exists, so a track can be opened again under the same name.
        File f = new File(tmp.getRoot(), name);
        if (!f.exists())
            TestFiles.wav(f, 1, 0.5);
        // Calls MainActivity's result handler directly, as if the file picker had returned this
        // file.
        main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        idle(main);
    }

    static ActivityController<AllPlaylistsActivity> openLists(MainActivity main) {
        main.findViewById(R.id.buttonLists).performClick();
        // Built from the intent the button started, then idled so its rows are laid out.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AllPlaylistsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<AllPlaylistsActivity> c = Robolectric.buildActivity(AllPlaylistsActivity.class, started).setup();
        idle(c.get());
        return c;
    }

    static void idle(Activity a) {
        shadowOf(a.getMainLooper()).idle();
    }

    /** The texts of the rows the list shows. */
    static List<String> rows(Activity a) {
        idle(a);
        // Reads only the rows the ListView has laid out as children, so rows beyond the visible
        // area would be missed.
        ListView list = ((android.app.ListActivity) a).getListView();
        List<String> s = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            s.add(((TextView) list.getChildAt(i).findViewById(R.id.DnDTextView01)).getText().toString());
        return s;
    }

    /** A tap on a row's text; returns the activity the tap started, if any. */
    static Intent clickRow(Activity a, int position) {
        tap(a, position);
        return shadowOf(a).getNextStartedActivity();
    }

    static void tap(Activity a, int position) {
        ListView list = ((android.app.ListActivity) a).getListView();
        // The child index is the position minus the first visible position, since ListView
        // children cover only the visible rows.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        // Advances the looper's clock by 500 ms, so callbacks the list posts with a delay after
        // the touch also run.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void rename(AllPlaylistsActivity all, int position, String name) {
        tap(all, position);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rename", shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(all);
    }

    /** Presses the row's drag handle, moves to the middle of row `to` and lets go. */
    static void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        View handle = row.findViewById(R.id.drag_handle);
        // Coordinates are list-relative: the row offset plus the handle offset plus half the
        // handle's size gives the handle's centre.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        float ty = (target.getTop() + target.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // A halfway move before the target lets the drag logic see motion in between; callers idle
        // afterwards.
        touch(list, MotionEvent.ACTION_MOVE, x, (y + ty) / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, ty);
        touch(list, MotionEvent.ACTION_UP, x, ty);
    }

    /** A sideways swipe over most of the row's width. */
    static void swipe(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = (row.getTop() + row.getBottom()) / 2f, w = list.getWidth();
        // Moves from 30 % to 95 % of the width with a step at 60 %, covering 65 % of the row.
        touch(list, MotionEvent.ACTION_DOWN, w * 0.3f, y);
        touch(list, MotionEvent.ACTION_MOVE, w * 0.6f, y);
        touch(list, MotionEvent.ACTION_UP, w * 0.95f, y);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same. The event is recycled after dispatch because
        // obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
