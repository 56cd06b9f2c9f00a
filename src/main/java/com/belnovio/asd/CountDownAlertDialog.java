/*
 * Shows a countdown dialog and reports to the host activity when the countdown ends or the user
 * closes it. showIt builds and shows the dialog, then starts two java.util.Timer tasks: a one-shot
 * that fires when the time is up, and a 100 ms progress tick that rewrites the message with the
 * seconds left. Both tasks post their work through Handlers created in the constructor, so the UI
 * changes run on that constructing thread. The dismiss listener calls the listener when
 * mbNotifyListenerFromDismiss is set, and it always stops both timers, whichever path closed the
 * dialog.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CountDownAlertDialog {
    private static String logtag = "ASD_app";
    private final Handler ProgressHandler;
    /**
     * Seconds still to count down. showIt sets it, and each progress tick lowers it by
     * mfProgressTimerPeriodSeconds.
     */
    private float mfProgressTimerSecondsLeft;
    private boolean mbListenerCalled;
    /**
     * Set by the Play button and by cancel, so the dismiss listener reports those closes. The
     * one-shot path clears it before dismissing, so the listener is not called a second time.
     */
    private boolean mbNotifyListenerFromDismiss;
    private AlertDialog mAlertDialog;
    private long mOneShotTimerDelayMS;
    private CountDownAlertDialogListener mListener;
    private Activity m_activity;
    private final Handler OneShotHandler;
    CountDownType mCountDownType;
    private final float mfProgressTimerPeriodSeconds = 0.1f;
    private TimerTask mProgressTimerTask = null;
    private Timer ProgressGuiTimer = new Timer();
    private boolean m_bIsProgressTimmerRunning = false;
    private TimerTask mOneShotTimerTask = null;
    private Timer OneShotGuiTimer = new Timer();
    private boolean m_bIsOneShotTimmerRunning = false;
    private String mAlertTitle = null;

    public interface CountDownAlertDialogListener {
        void onCountDownAlertDialogClick(AlertDialog alertDialog, CountDownType countDownType);
    }

    public enum CountDownType {
        NotSpecified,
        WaitBetweenLoops,
        DelayPlayback
    }

    /**
     * Resets both flags for the new dialog. Returns false if show() throws, and showIt then tears
     * the dialog down.
     */
    private boolean displayProgressDialog() {
        this.mbListenerCalled = false;
        this.mbNotifyListenerFromDismiss = false;
        AlertDialog.Builder alertadd = new AlertDialog.Builder(this.m_activity);
        // The builder's title and message are replaced: setTitle uses mAlertTitle, and the first
        // progress tick rewrites the message.
        alertadd.setTitle("Title").setMessage("Some message...")
                .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        CountDownAlertDialog.this.mbNotifyListenerFromDismiss = true;
                        dlg.dismiss();
                    }
                });
        this.mAlertDialog = alertadd.create();
        this.mAlertDialog.setTitle(this.mAlertTitle);
        this.mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                CountDownAlertDialog.this.mbNotifyListenerFromDismiss = true;
            }
        });
        this.mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                try {
                    if (CountDownAlertDialog.this.mbNotifyListenerFromDismiss) {
                        CountDownAlertDialog.this.mListener.onCountDownAlertDialogClick(CountDownAlertDialog.this.mAlertDialog, CountDownAlertDialog.this.mCountDownType);
                    }
                    CountDownAlertDialog.this.stopProgressTimer();
                    CountDownAlertDialog.this.stopOneShotTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            this.mAlertDialog.show();
            return true;
        } catch (Exception e) {
            Log.e(logtag, "showSimpleOKDialog throwed an exception");
            return false;
        }
    }

    private void setActivityAndListener(Activity activity) {
        this.m_activity = activity;
        // The activity must implement CountDownAlertDialogListener, or this cast throws
        // ClassCastException. A null activity passes the cast and clears both fields.
        this.mListener = (CountDownAlertDialogListener) activity;
    }

    public CountDownAlertDialog() {
        m_activity = null;
        mOneShotTimerDelayMS = 0;
        mfProgressTimerSecondsLeft = 0;
        mAlertDialog = null;
        mbListenerCalled = false;
        mbNotifyListenerFromDismiss = false;
        // new Handler() binds to the calling thread's Looper, so the object must be built on a
        // thread that has one, usually the main thread.
        ProgressHandler = new Handler();
        OneShotHandler = new Handler();
    }

    private void startOneShotTimer() {
        this.m_bIsOneShotTimmerRunning = true;
        this.mOneShotTimerTask = new TimerTask() {
            public void run() {
                CountDownAlertDialog.this.OneShotHandler.post(new Runnable() {
                    public void run() {
                        // Skips the work if dismissDialog already cleared mAlertDialog, or if this
                        // dialog has already notified the listener.
                        if (CountDownAlertDialog.this.mAlertDialog != null && !CountDownAlertDialog.this.mbListenerCalled) {
                            try {
                                CountDownAlertDialog.this.mbListenerCalled = true;
                                CountDownAlertDialog.this.mListener.onCountDownAlertDialogClick(CountDownAlertDialog.this.mAlertDialog, CountDownAlertDialog.this.mCountDownType);
                                // Clearing the flag keeps the dismiss listener from notifying
                                // again for this automatic close.
                                CountDownAlertDialog.this.mbNotifyListenerFromDismiss = false;
                                CountDownAlertDialog.this.mAlertDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        this.OneShotGuiTimer.schedule(this.mOneShotTimerTask, this.mOneShotTimerDelayMS);
    }

    private void startProgressTimer() {
        this.m_bIsProgressTimmerRunning = true;
        this.mProgressTimerTask = new TimerTask() {
            public void run() {
                CountDownAlertDialog.this.ProgressHandler.post(new Runnable() {
                    public void run() {
                        // The first tick runs at once (delay 0), so a 5.0 s start shows about 4.9,
                        // which ceil turns into "5 seconds left...".
                        CountDownAlertDialog.this.mfProgressTimerSecondsLeft -= CountDownAlertDialog.this.mfProgressTimerPeriodSeconds;
                        if (CountDownAlertDialog.this.mAlertDialog != null) {
                            try {
                                int time = (int) Math.ceil(CountDownAlertDialog.this.mfProgressTimerSecondsLeft);
                                String timeStr = String.valueOf(time);
                                // Singular text only when the rounded-up value is exactly 1, for
                                // example a value of about 0.95 or 1.0.
                                if (time == 1) {
                                    timeStr = timeStr + " second left...";
                                } else {
                                    timeStr = timeStr + " seconds left...";
                                }
                                CountDownAlertDialog.this.mAlertDialog.setMessage(timeStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CountDownAlertDialog.this.mAlertDialog.setMessage("unknown number of seconds left...");
                            }
                        }
                    }
                });
            }
        };
        try {
            // Period 100 ms matches mfProgressTimerPeriodSeconds of 0.1, so the decrement tracks
            // wall time only roughly, because the ticks can drift.
            this.ProgressGuiTimer.schedule(this.mProgressTimerTask, 0, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopOneShotTimer() {
        // Cancels only the task; the Timer is reused for the next showIt. The null check makes
        // repeated stops harmless.
        if (this.mOneShotTimerTask != null) {
            this.mOneShotTimerTask.cancel();
            this.mOneShotTimerTask = null;
            this.m_bIsOneShotTimmerRunning = false;
        }
    }

    private void stopProgressTimer() {
        if (this.mProgressTimerTask != null) {
            this.mProgressTimerTask.cancel();
            this.mProgressTimerTask = null;
            this.m_bIsProgressTimmerRunning = false;
        }
    }

    public void clearContext() {
        setActivityAndListener(null);
    }

    /**
     * A dismiss here runs the dismiss listener, which stops both timers. Nulling the field makes
     * any tick already posted skip the dialog update.
     */
    public void dismissDialog() {
        if (this.mAlertDialog != null && this.mAlertDialog.isShowing()) {
            this.mAlertDialog.dismiss();
        }
        this.mAlertDialog = null;
    }

    /**
     * The flags are cleared only by the stop methods, which the dismiss listener runs.
     */
    public boolean isAnyTimerRunning() {
        return this.m_bIsOneShotTimmerRunning || this.m_bIsProgressTimmerRunning;
    }

    public void showIt(Activity activity, CountDownType countDownType, String titleStr, float secondsLeft) {
        this.mCountDownType = countDownType;
        this.mfProgressTimerSecondsLeft = secondsLeft;
        this.mAlertTitle = titleStr;
        long startTimeMS = System.currentTimeMillis();
        setActivityAndListener(activity);
        if (displayProgressDialog()) {
            // Subtracts the time spent building and showing the dialog. Example: 5 s requested and
            // a show taking 200 ms leave 4.8 s, so the one-shot delay is 4800 ms.
            this.mfProgressTimerSecondsLeft -= ((float) (System.currentTimeMillis() - startTimeMS)) / 1000.0f;
            this.mOneShotTimerDelayMS = (long) (this.mfProgressTimerSecondsLeft * 1000.0f);
            // A negative remainder, when showing took longer than the countdown, is clamped so
            // schedule() gets a delay of 0.
            this.mOneShotTimerDelayMS = Math.max(this.mOneShotTimerDelayMS,0);
            startOneShotTimer();
            startProgressTimer();
            return;
        }
        // On a failed show, releases the dialog and the activity reference, and no timers are
        // started.
        dismissDialog();
        setActivityAndListener(null);
    }
}
