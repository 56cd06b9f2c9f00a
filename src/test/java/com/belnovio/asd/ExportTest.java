/*
 * Tests exporting the open track and exporting it by mail from MainActivity's menu. The export
 * runs on ExportFile's own thread; the tests click a menu item and wait until m_bIsThreadRunning
 * goes false. Output goes to the app's folder inside the public Music directory. The file name
 * carries the speed, and a number is added so an earlier export is not overwritten. Cancelling the
 * progress dialog deletes the file. Both menu items are disabled when no track is open and while
 * it plays.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;

import com.belnovio.myjavalibrary.MySeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import static com.belnovio.asd.PlaybackTest.launch;
import static com.belnovio.asd.TestFiles.model;
import static com.belnovio.asd.TestFiles.text;
import static com.belnovio.asd.TestFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: export and export and mail from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder for exported files: the app's name, then "Exported Files", inside the public
     * Music directory.
     */
    private static File exported(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                AmazingApplication.getAppName() + "/Exported Files/" + name);
    }

    /**
     * Returns the application's single ExportFile once the export thread has finished, so the
     * caller can inspect the result.
     */
    private static ExportFile export(MainActivity main, int menuItem) throws Exception {
        ExportFile export = ((AmazingApplication) main.getApplication()).exportFile;
        assertTrue(shadowOf(main).clickMenuItem(menuItem));
        waitUntil(() -> !export.m_bIsThreadRunning);
        return export;
    }

    @Test
    public void exportWritesTheStretchedTrackWithItsTempoInTheName() throws Exception {
        MainActivity main = launch(TestFiles.wav(tmp.newFile("song.wav"), 2, 2));
        MySeekBar speed = main.findViewById(R.id.speedSlider);
        // A new track starts with the speed slider at its centre, which is 100 %.
        assertEquals(speed.getMax() / 2, speed.getProgress());
        assertEquals("100 %", text(main, R.id.textViewSpeedValue));
        speed.setProgress(speed.getMax() / 4);
        // The delegate call is made directly, as a drag would, so the screen takes up the new
        // value.
        main.onSeekBarActionMove(speed, speed.getMax() / 4);
        assertEquals("50 %", text(main, R.id.textViewSpeedValue));

        export(main, R.id.menu_export_file);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // When the export finishes, the progress dialog has reached 1000 and has been dismissed.
        assertEquals(1000, progress.getProgress());
        assertFalse(progress.isShowing());
        // The name is built from the source file's name plus the speed shown at export time.
        File out = exported("song 50%.mp3");
        assertTrue(out.isFile());

        export(main, R.id.menu_export_file);                  // never over an earlier export
        assertTrue(exported("song 50% copy 2.mp3").isFile());
    }

    @Test
    public void cancellingTheProgressDialogDeletesTheFile() throws Exception {
        MainActivity main = launch(TestFiles.wav(tmp.newFile("song.wav"), 1, 2));
        ExportFile export = ((AmazingApplication) main.getApplication()).exportFile;
        // Reflection reaches the private lock so the test can hold it and stop the export thread
        // partway through.
        Field lock = ExportFile.class.getDeclaredField("m_lock");
        lock.setAccessible(true);
        File out = exported("song 100%.mp3");
        synchronized (lock.get(export)) {      // holds the export thread after its first chunk
            assertTrue(shadowOf(main).clickMenuItem(R.id.menu_export_file));
            assertTrue(out.isFile());
            ShadowDialog.getLatestDialog().cancel();
            // Idling the main looper runs the cancel handling while the export thread is still
            // blocked on the lock.
            shadowOf(main.getMainLooper()).idle();
        }
        // Once the lock is released, the thread sees the cancel and stops, and the partly written
        // file is removed.
        waitUntil(() -> !export.m_bIsThreadRunning);
        assertFalse(out.exists());
    }

    @Test
    public void exportAndMailSendsTheFile() throws Exception {
        MainActivity main = launch(TestFiles.wav(tmp.newFile("song.wav"), 2, 1));
        // Drains the activities started at launch so the next one read is the mail chooser.
        while (shadowOf(main).getNextStartedActivity() != null)
            ;                                                 // the first-run help page
        // Robolectric keeps the public folders apart from the storage root; on a device they lie in it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile().toPath());
        export(main, R.id.menu_export_and_mail_file);
        // Mailing goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", file.getScheme());
        // The file is shared as a content Uri from the app's file provider, not as a file path.
        assertEquals(main.getPackageName() + ".fileprovider", file.getAuthority());
        assertEquals("song 100%.mp3", file.getLastPathSegment());
        assertTrue(exported("song 100%.mp3").isFile());
    }

    /** Nothing to export with no track open, nor while it plays. */
    @Test
    public void exportIsDisabledWithNoTrackOrWhilePlaying() throws Exception {
        // Launched with no track, so export is disabled.
        MainActivity main = launch(null);
        assertFalse(exportEnabled(main));
        // Hands a picked file to the activity as the file picker's result would, which opens it as
        // the current track.
        main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(TestFiles.wav(tmp.newFile("song.wav"), 1, 2))));
        assertTrue(exportEnabled(main));
        // Starting playback disables both export items.
        main.findViewById(R.id.buttonPlayStop).performClick();
        assertFalse(exportEnabled(main));
        // The second click stops playback again, and the test checks that the model is left
        // stopped.
        main.findViewById(R.id.buttonPlayStop).performClick();
        assertFalse(model(main).IsPlaying());
    }

    /**
     * Also asserts that both export items are enabled or disabled together, then returns that
     * shared state.
     */
    private static boolean exportEnabled(MainActivity main) {
        Menu menu = TestFiles.menu(main);
        boolean enabled = menu.findItem(R.id.menu_export_file).isEnabled();
        assertEquals(enabled, menu.findItem(R.id.menu_export_and_mail_file).isEnabled());
        return enabled;
    }
}
