package com.belnovio.asd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.support.v4.content.LocalBroadcastManager;

/** Test input: small 16-bit PCM WAV files; and the statics a new process starts without. */
public class TestFiles {

    /**
     * An earlier test's MainActivity keeps the local receivers (the static flag stops a new one from
     * registering) and the song title: set both back as a new process has them.
     */
    public static void forgetEarlierActivities() throws ReflectiveOperationException {
        set(MainActivity.class, "mbIsBroadcastReceiverRegistered", false);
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
}
