package com.belnovio.asd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belnovio.jniglue.PlayerModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the host, creates AmazingApplication and MainActivity from the manifest.
 * Run with `mvn -q test -Dtest=StartApp [-Dtrack=PATH]`: a given file is handed to MainActivity the
 * way a picked file arrives, and what the screen shows is printed. The tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println(describe(launch(System.getProperty("track"))));
    }

    static MainActivity launch(String track) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (track != null && !track.isEmpty())
            main.onActivityResult(MainActivity.FILE_PICKER_RESULT_CODE, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(track))));
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the adapter's items say, in list order. */
    static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    /** MainActivity's options menu as it is about to be shown. */
    static Menu menu(MainActivity main) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    static PlayerModel model(Activity a) {
        return ((AmazingApplication) a.getApplication()).m_playerModel;
    }

    /** Lets real time pass and the main looper run until the condition holds (at most 5 s). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();   // what was posted just before done turned true
        assertTrue(done.getAsBoolean());
    }

    static String describe(Activity a) {
        StringBuilder s = new StringBuilder();
        for (String id : new String[] {"textViewSongTitle", "textViewCurrentPosition", "textViewTimeLeft",
                "textViewLoopStartTime", "textViewLoopEndTime"})
            s.append(id).append(": ").append(text(a, a.getResources().getIdentifier(id, "id", a.getPackageName())))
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
