/*
 * Process-wide holder of the application context and the game's activity. Each setter replaces the
 * earlier value, and each getter returns null until its setter has run.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the application context, set at process start, and the game's current activity.
 */
public class ActivityManager {

    private static final ActivityManager instance = new ActivityManager();

    private Context applicationContext;
    private Activity activity;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Util and ConfigurationImpl read their context from here, so this must run before either is
     * used.
     */
    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
