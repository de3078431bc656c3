/*
 * Bridges screen-record detection to Unity: the base class watches media inserts through
 * UnityPlayer.currentActivity, and this subclass is its own listener, forwarding each path as a
 * message to a named game object.
 */
package com.zalvovan.monster;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ScreenRecordCheckerUnity
        extends ScreenRecordChecker
        implements ScreenRecordChecker.ScreenshotDetectionListener {

    public static final String TAG = "ScreenRecordChecker";
    private String callbackGameObjectName = null;

    @Override
    Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Stores the target name and installs this object as the base listener; a null name keeps
     * events flowing but drops every message.
     */
    public void setListener(String callbackGameObjectName) {
        Log.v(TAG, "setListener : " + callbackGameObjectName);
        this.callbackGameObjectName = callbackGameObjectName;
        super.setListener(this);
    }

    @Override
    public void onScreenRecordScreenshot(String path) {
        Log.v(TAG, "onScreenRecordScreenshot : " + path);
        if (this.callbackGameObjectName != null) {
            // The path may be a display name, a content URI string, or null, depending on what the
            // base class could read.
            UnityPlayer.UnitySendMessage(this.callbackGameObjectName, "OnScreenRecordScreenshot", path);
        }
    }

    @Override
    public void onScreenRecordMovie(String path) {
        Log.v(TAG, "onScreenRecordMovie");
        if (this.callbackGameObjectName != null) {
            UnityPlayer.UnitySendMessage(this.callbackGameObjectName, "OnScreenRecordMovie", path);
        }
    }
}
