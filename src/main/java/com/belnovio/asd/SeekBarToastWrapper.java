package com.belnovio.asd;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/** Shows a toast for the seekbar. On API 19 and later the toast is re-shown
 * every 2 seconds so that it stays visible until cancelToast() is called.
*/

public class SeekBarToastWrapper
{
    private static final String logtag = "ASD_app";
    /**
     * All state is static, so there is one shared toast for all callers. theHandler binds to the
     * looper of the thread that first loads this class, and timer re-shows run on that thread.
     */
    static private Context m_context;
    static private String m_string;
    static private Toast m_seekBarToast = null;
    static private int m_gravity, m_xOffset, m_yOffset;
    static private boolean m_bToastIsDisplayed;

    static private boolean m_bTimerRunning;


    static private final Handler theHandler = new Handler();
    static private Timer theTimer = new Timer();
    static private TimerTask mTimerTask;

    static private final int m_sdkVersionInt = Build.VERSION.SDK_INT;
    static private final int m_minSdkVersionInt = Build.VERSION_CODES.KITKAT;

    // Cancel the previous toast before re-showing it.
    static private final boolean keepToastVisible = true;

    /**
     * Cancels only a toast that is shown, but always clears the displayed flag.
     */
    private static void privateCancelToast()
    {
        if (m_bToastIsDisplayed && null != m_seekBarToast)
            m_seekBarToast.cancel();
        m_bToastIsDisplayed = false;
    }

    private static void privateDisplayToast()
    {
        m_seekBarToast = Toast.makeText(m_context, m_string, Toast.LENGTH_SHORT);
        m_seekBarToast.setGravity(m_gravity, m_xOffset,m_yOffset);
        m_seekBarToast.show();
        m_bToastIsDisplayed = true;
    }

    /**
     * Hides the toast, stops the re-show task on API 19 and later, and drops the stored context
     * and text.
     */
    public static void cancelToast()
    {
        privateCancelToast();
        if (m_sdkVersionInt >= m_minSdkVersionInt)
            stopTimerTask();

        m_context = null;
        m_string = null;
    }


    /**
     * Every call makes and shows a new toast. On API 19 and later it also starts the re-show task,
     * unless one is already running.
     */
    public static void displayToast(Context context, String s, int iGravity, int iXOffset, int iYOffset)
    {
        m_context = context;
        m_string = s;
        m_gravity = iGravity;
        m_xOffset = iXOffset;
        m_yOffset = iYOffset;

        privateDisplayToast();

        if (m_sdkVersionInt >= m_minSdkVersionInt)
        {
            startTimerTask();
        }
    }   // displayToast()


    /**
     * Changes nothing unless a toast is shown. The stored text is also updated, so the next
     * re-show uses it.
     */
    public static void updateToast(String s)
    {
        if (m_bToastIsDisplayed && m_seekBarToast != null)
        {
            m_string = s;
            m_seekBarToast.setText(s);
        }
    }


    static private void startTimerTask()
    {
        if (m_bTimerRunning)
        {
            Log.e(logtag, "SeekBarToastWrapper startTimerTask(): trying to start but already running - it's OK");
            return;
        }

        // Set on the caller's thread, so a call before the first run starts no second task.
        m_bTimerRunning = true;

        //initialize the TimerTask's job
        mTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                theHandler.post(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Each run cancels the toast and shows a fresh LENGTH_SHORT one every
                            // 2000 ms, so it never times out while the task runs.
                            if (keepToastVisible)
                            {
                                privateCancelToast();
                            }

                            // display a little toast
                            privateDisplayToast();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }   // public void run()
        };

        //schedule the timer: run at once, then every 2000ms
        try { theTimer.schedule(mTimerTask, 0, 2000); }
        catch (Exception e) { e.printStackTrace(); }

    }

    /**
     * Cancels only the task. theTimer stays alive so startTimerTask can schedule a new task on it.
     */
    static private void stopTimerTask()
    {
        try
        {
            m_bTimerRunning = false;

            //cancel the timer task, if there is one
            if (mTimerTask != null)
            {
                mTimerTask.cancel();
                mTimerTask = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


}
