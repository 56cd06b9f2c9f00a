package com.belnovio.asd;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started and resumed activities. Nothing reads the counts; it has no other effect.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private int m_startedCount = 0;
    private int m_resumedCount = 0;

    public MyLifecycleHandler(AmazingApplication application) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        m_startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        m_resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        m_resumedCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        m_startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
