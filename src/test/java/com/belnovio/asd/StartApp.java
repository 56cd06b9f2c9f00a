/*
 * Builds MainActivity under Robolectric as a first start and reports what it shows. Storage
 * permissions are granted, the activity goes through its full setup, an optional file is delivered
 * through onActivityResult, and pending main-looper work is run. The test then gives the window
 * focus and waits for a dialog. It prints the labels, the app's clickable views split into enabled
 * and disabled, and the dialog text. The launch and controller helpers are shared with other
 * tests.
 */
package com.belnovio.asd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the host, creates AmazingApplication and MainActivity from the manifest.
 * Run with `mvn -q test -Dtest=StartApp [-Dtrack=PATH]`: a given file is handed to MainActivity the
 * way a picked file arrives, the window gets its first focus, which starts the licence check, and
 * what the screen shows is printed, then the refusal dialog's title and message.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        // A null or empty track property skips the simulated pick, so the screen shows its empty
        // start.
        ActivityController<MainActivity> c = controller(System.getProperty("track"));
        c.windowFocusChanged(true);
        // The dialog does not exist right after the focus call. The wait sleeps in real time while
        // idling the looper, and fails the test if no dialog ever appears.
        TestFiles.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(describe(c.get()) + "\ndialog: " + shadowOf(refusal).getTitle() + "\n"
                + shadowOf(refusal).getMessage());
    }

    static MainActivity launch(String track) {
        return controller(track).get();
    }

    static ActivityController<MainActivity> controller(String track) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // Uses the request code MainActivity expects from its file picker, with a file Uri, so the
        // track loads the same way a real pick would.
        if (track != null && !track.isEmpty())
            main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(track))));
        // Runs what setup and the pick posted to the main looper, so the labels are current before
        // callers read them.
        shadowOf(main.getMainLooper()).idle();
        return c;
    }

    static String describe(Activity a) {
        StringBuilder s = new StringBuilder();
        for (String id : new String[] {"textViewSongTitle", "textViewCurrentPosition", "textViewTimeLeft",
                "textViewLoopStartTime", "textViewLoopEndTime"})
            s.append(id).append(": ").append(TestFiles.text(a, a.getResources().getIdentifier(id, "id", a.getPackageName())))
                    .append('\n');
        s.append("enabled:");
        appendEnabled(a.getWindow().getDecorView(), s, true);
        s.append("\ndisabled:");
        appendEnabled(a.getWindow().getDecorView(), s, false);
        return s.toString();
    }

    private static void appendEnabled(View v, StringBuilder s, boolean enabled) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                appendEnabled(((ViewGroup) v).getChildAt(i), s, enabled);
        } else if (v.isClickable() && v.getId() > 0 && v.isEnabled() == enabled && v.getId() >>> 24 == 0x7f)
            s.append(' ').append(v.getResources().getResourceEntryName(v.getId()));
    }
}
