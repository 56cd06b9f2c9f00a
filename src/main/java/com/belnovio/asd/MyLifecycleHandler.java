/*
 * Receives activity lifecycle events for the application without acting on any of them: every
 * callback body is empty and the constructor keeps no reference, so registering it changes no
 * behaviour.
 */
package com.belnovio.asd;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The lifecycle callbacks AmazingApplication registers. Nothing in the app asks them anything, so
 * they do nothing.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * The application argument is accepted but not stored, since there is no field to hold it.
     */
    public MyLifecycleHandler(AmazingApplication application) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
