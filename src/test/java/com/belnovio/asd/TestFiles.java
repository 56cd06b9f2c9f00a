package com.belnovio.asd;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belnovio.jniglue.PlayerModel;

import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: small 16-bit PCM WAV files, the statics a new process starts without, and
 * what a screen shows.
 */
public class TestFiles {

    /**
     * An earlier test's MainActivity, never destroyed, keeps its local receivers and the song title:
     * set both back as a new process has them.
     */
    public static void forgetEarlierActivities() throws ReflectiveOperationException {
        set(LocalBroadcastManager.class, "mInstance", null);
        set(MainActivity.class, "mCurrentSongTitle", "No Song Loaded");
    }

    private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static File wav(File file, int channels, double seconds) throws IOException {
        int rate = 8000, frames = (int) (rate * seconds), data = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data);
        for (int i = 0; i < frames * channels; i++)
            b.putShort((short) (1000 * Math.sin(i * 0.05)));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the adapter's items say, in list order. */
    public static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    /** MainActivity's options menu as it is about to be shown. */
    public static Menu menu(MainActivity main) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static PlayerModel model(Activity a) {
        return ((AmazingApplication) a.getApplication()).m_playerModel;
    }

    /** Lets real time pass and the main looper run until the condition holds (at most 5 s). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();   // what was posted just before done turned true
        assertTrue(done.getAsBoolean());
    }
}
