/*
 * Tests the stored-loops screen opened by the store-loop button, and the settings each track keeps
 * when files are picked. Each test opens a ten-second stereo WAV through StartApp.launch and sets
 * loop points and speed directly on the application's PlayerModel. It then drives
 * ManageLoopsActivity's buttons, list rows, rename dialog and the drag and swipe gestures. Rows
 * are read from the list's child views after idling the main looper. Destroying the loops screen
 * is the step after which its changes must reappear when the screen is reopened.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.jniglue.PlayerModel;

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
import java.io.IOException;

import static com.belnovio.asd.TestFiles.model;
import static com.belnovio.asd.TestFiles.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: stored loops of a track, and each track's own default loop and settings. */
@RunWith(RobolectricTestRunner.class)
public class StoredLoopsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;
    private PlayerModel pm;

    private File open() throws IOException {
        // 10 s at 8000 frames per second, so a position fraction of 0.1 is one second; 0.2 reads
        // as 0:02.
        File f = TestFiles.wav(tmp.newFile("a.wav"), 2, 10);
        main = StartApp.launch(f.getPath());
        pm = model(main);
        // Drops activities started during launch, such as the first-run page, so manage reads the
        // loops screen's intent.
        shadowOf(main).clearNextStartedActivities();
        return f;
    }

    private void setLoop(float start, float end, float stretch) {
        pm.SetLoopOn(true);
        pm.SetStartPosition(start);
        pm.SetEndPosition(end);
        // A stretch of 2 shows as 50 % speed on both screens, as the stored row and the speed
        // label confirm.
        pm.SetTimeStretch(stretch);
    }

    /** The store-loop button and the loops screen it opens. */
    private ActivityController<ManageLoopsActivity> manage() {
        main.findViewById(R.id.buttonStoreLoop).performClick();
        // The activity is built from the same intent MainActivity started, so it gets whatever
        // extras were put on it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageLoopsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ManageLoopsActivity.class, intent).setup();
    }

    private static String rows(ListView lv) {
        // List rows are laid out on the main looper, so it is idled first; only rows that exist as
        // child views are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++)
            s.append(((TextView) lv.getChildAt(i).findViewById(android.R.id.text1)).getText()).append(';');
        return s.toString();
    }

    @Test
    public void storeLoopAddsItAndATapRecallsIt() throws IOException {
        open();
        // The loop button turns looping on first; setLoop then overrides the points and speed.
        main.findViewById(R.id.buttonLoop).performClick();
        setLoop(0.2f, 0.4f, 2f);
        ActivityController<ManageLoopsActivity> c = manage();
        c.get().findViewById(R.id.buttonLeft).performClick();  // Add
        ListView lv = c.get().getListView();
        assertEquals("Loop 1;", rows(lv));
        // 0.2 and 0.4 of 10 s give 0:02 and 0:04, and stretch 2 gives 50 %; pitch and mix are
        // still at their starting values.
        assertEquals("Start: 0:02   End: 0:04 \nSpeed: 50 %   Pitch: 0.00   Mix: Left 50 Right 50",
                ((TextView) lv.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        c.pause().stop().destroy();  // written to the loops table

        // Moves the live loop away from the stored one, so the recall below shows up as a return
        // to the stored values.
        setLoop(0f, 1f, 1f);
        c = manage();
        lv = c.get().getListView();
        assertEquals("Loop 1;", rows(lv));
        // Tapping a stored row applies it to the player and finishes the loops screen.
        shadowOf(lv).performItemClick(0);
        assertTrue(c.get().isFinishing());
        assertEquals(0.2f, pm.GetStartPosition(), 1e-5f);
        assertEquals(0.4f, pm.GetEndPosition(), 1e-5f);
        assertEquals(2f, pm.GetTimeStretch(), 1e-5f);
        // MainActivity is not resumed automatically after the loops screen closes; calling
        // onResume by hand makes the labels show the recalled loop.
        main.onResume();
        assertEquals("0:02", text(main, R.id.textViewLoopStartTime));
        assertEquals("0:04", text(main, R.id.textViewLoopEndTime));
        assertEquals("50 %", text(main, R.id.textViewSpeedValue));
    }

    @Test
    public void renameReorderAndRemoveStoredLoops() throws IOException {
        open();
        main.findViewById(R.id.buttonLoop).performClick();
        ActivityController<ManageLoopsActivity> c = manage();
        ManageLoopsActivity m = c.get();
        // Three adds give Loop 1 to Loop 3, with the newest listed first.
        for (int i = 0; i < 3; i++)
            m.findViewById(R.id.buttonLeft).performClick();
        ListView lv = m.getListView();
        assertEquals("Loop 3;Loop 2;Loop 1;", rows(lv));

        m.findViewById(R.id.buttonRight).performClick();  // Edit
        assertEquals("Done", text(m, R.id.buttonRight));
        rename(lv, 0, "Verse");
        // An empty name brings up the toast, and the row shows placeholder text instead of staying
        // blank.
        rename(lv, 1, "");  // an empty name
        assertEquals("It's much better to give the loop a name ;-)", ShadowToast.getTextOfLatestToast());
        assertEquals("Verse;\"Name is missing;Loop 1;", rows(lv));

        // drag the first row by its handle down onto the third
        PlaylistsTest.drag(lv, 0, 2);
        // Moving row 0 onto row 2 sends Verse to the end and shifts the other two rows up.
        assertEquals("\"Name is missing;Loop 1;Verse;", rows(lv));

        // swipe the second row away
        PlaylistsTest.swipe(lv, 1);
        // Swiping row 1 removes Loop 1.
        assertEquals("\"Name is missing;Verse;", rows(lv));

        c.pause().stop().destroy();  // written to the loops table
        // A fresh loops screen shows the renamed, reordered and shortened list, so all three edits
        // were stored.
        assertEquals("\"Name is missing;Verse;", rows(manage().get().getListView()));
    }

    private static void rename(ListView lv, int row, String name) {
        // In edit mode a row tap opens a rename dialog whose view is the text field.
        shadowOf(lv).performItemClick(row);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(d).getView();
        field.setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's update to the list reaches the views only after the main looper
        // runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTrackKeepsItsOwnLoopAndSettings() throws IOException {
        // b is 20 s, so its loop end reads 0:20, while a's positions stay on the 10 s scale.
        File a = open(), b = TestFiles.wav(tmp.newFile("b.wav"), 2, 20);
        setLoop(0.2f, 0.4f, 2f);
        pm.SetPitch(3f);

        pick(b);
        assertEquals("b.wav", text(main, R.id.textViewSongTitle));
        // A track picked for the first time starts with looping off rather than taking a's loop.
        assertFalse(pm.GetLoopOn());
        pm.SetTimeStretch(0.5f);
        pm.SetMix(0.25f);

        pick(a);
        assertTrue(pm.GetLoopOn());
        assertEquals(0.2f, pm.GetStartPosition(), 1e-5f);
        assertEquals(0.4f, pm.GetEndPosition(), 1e-5f);
        // Stretch 2 shows as 50 % and pitch 3 as 3.00, both restored with a's loop.
        assertEquals("50 %", text(main, R.id.textViewSpeedValue));
        assertEquals("3.00", text(main, R.id.textViewPitchValue));
        assertEquals("0:02", text(main, R.id.textViewLoopStartTime));

        pick(b);
        assertFalse(pm.GetLoopOn());
        assertEquals("200 %", text(main, R.id.textViewSpeedValue));
        // b keeps its own stretch of 0.5, shown as 200 %, and its mix of 0.25, shown as 75/25.
        assertEquals("75/25", text(main, R.id.textViewMixValue));
        assertEquals("0:20", text(main, R.id.textViewLoopEndTime));
    }

    private void pick(File f) {
        main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
    }
}
