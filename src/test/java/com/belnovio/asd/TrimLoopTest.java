package com.belnovio.asd;

import android.content.Intent;
import android.view.KeyEvent;

import com.belnovio.jniglue.PlayerModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import kankan.wheel.widget.WheelView;

import static com.belnovio.asd.TestFiles.model;
import static com.belnovio.asd.TestFiles.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: trimming a loop point with the wheels (seconds, 100 ms, 10 ms), apply and regret. */
@RunWith(RobolectricTestRunner.class)
public class TrimLoopTest {
    private static final int NUMPAD_MINUS = 156, NUMPAD_PLUS = 157;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;
    private PlayerModel pm;

    private void open() throws IOException {
        main = StartApp.launch(TestFiles.wav(tmp.newFile("t.wav"), 2, 10).getPath());
        pm = model(main);
        shadowOf(main).clearNextStartedActivities();  // the first-run help page
    }

    /** Long press on the start or end button; returns the trim screen it starts. */
    private TrimLoopsActivity trim(boolean startPoint) {
        main.findViewById(startPoint ? R.id.buttonStartPoint : R.id.buttonEndPoint).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TrimLoopsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(startPoint, intent.getBooleanExtra("TrimLoops_IsStartPoint", !startPoint));
        return Robolectric.buildActivity(TrimLoopsActivity.class, intent).setup().get();
    }

    private static WheelView wheel(TrimLoopsActivity t, int id) {
        return t.findViewById(id);
    }

    /** Presses numpad plus (n > 0) or minus n times on a wheel. */
    private static void keys(WheelView w, int n) {
        for (int i = 0; i < Math.abs(n); i++)
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, n > 0 ? NUMPAD_PLUS : NUMPAD_MINUS));
    }

    private static void click(TrimLoopsActivity t, int id) {
        assertTrue(t.findViewById(id).isEnabled());
        t.findViewById(id).performClick();
    }

    private void loop(float start, float end) {
        pm.SetLoopOn(true);
        pm.SetStartPosition(start);
        pm.SetEndPosition(end);
    }

    @Test
    public void longPressTrimsStartByTheWheelStepsApplyAndRegret() throws IOException {
        open();
        main.findViewById(R.id.buttonStartPoint).performLongClick();  // no loop yet: nothing opens
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.buttonLoop).performClick();  // loop on: whole track
        TrimLoopsActivity t = trim(true);
        assertEquals("Start point 0:00:000", t.getTitle().toString());
        assertFalse(t.findViewById(R.id.buttonApply).isEnabled());

        keys(wheel(t, R.id.sec), 1);  // +1 s
        keys(wheel(t, R.id.ms100), 2);  // +200 ms
        keys(wheel(t, R.id.ms10), 3);  // +30 ms
        click(t, R.id.buttonApply);
        assertEquals(1.23f, pm.GetStartPosition() * 10, 0.002f);
        assertEquals("Trim Loop    0:01:230", t.getTitle().toString());
        assertFalse(t.findViewById(R.id.buttonApply).isEnabled());

        click(t, R.id.buttonRegret);
        assertEquals(0f, pm.GetStartPosition(), 1e-4f);
        assertFalse(t.findViewById(R.id.buttonRegret).isEnabled());

        // the regretted offset is back on the wheels; stepping the 10 ms wheel past +90 ms carries
        WheelView ms10 = wheel(t, R.id.ms10);
        ms10.setCurrentItem(ms10.getCurrentItem() + 6);  // 1:290
        keys(ms10, 1);  // 1:300 = 1 s, 300 ms, 0 ms
        assertEquals(90, ms10.getCurrentItem());
        assertEquals(93, wheel(t, R.id.ms100).getCurrentItem());
        click(t, R.id.buttonApply);
        assertEquals(1.3f, pm.GetStartPosition() * 10, 0.002f);

        // back on the main screen the loop starts there
        main.onResume();
        assertEquals("0:01", text(main, R.id.textViewLoopStartTime));
    }

    @Test
    public void trimmedPointsStayInsideTheTrackAndOneSecondApart() throws IOException {
        open();
        // start never before 0
        loop(0.15f, 0.35f);
        TrimLoopsActivity t = trim(true);
        keys(wheel(t, R.id.sec), -2);
        assertEquals(1, wheel(t, R.id.sec).getCurrentItem());  // the wheels show -1 s -500 ms
        assertEquals(85, wheel(t, R.id.ms100).getCurrentItem());
        click(t, R.id.buttonApply);
        assertEquals(0f, pm.GetStartPosition(), 1e-4f);

        // start at most one second before the end
        loop(0.15f, 0.35f);
        t = trim(true);
        keys(wheel(t, R.id.sec), 2);
        click(t, R.id.buttonApply);
        assertEquals(2.5f, pm.GetStartPosition() * 10, 0.002f);

        // end at least one second after the start
        loop(0.15f, 0.35f);
        t = trim(false);
        keys(wheel(t, R.id.sec), -2);
        click(t, R.id.buttonApply);
        assertEquals(2.5f, pm.GetEndPosition() * 10, 0.002f);

        // end never past the track
        loop(0.15f, 0.85f);
        t = trim(false);
        keys(wheel(t, R.id.sec), 2);
        click(t, R.id.buttonApply);
        assertEquals(1f, pm.GetEndPosition(), 1e-4f);
    }
}
