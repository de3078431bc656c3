/*
 * Gives Unity a static entry point that posts the show work to the UI thread of Unity's current
 * activity. The work is a WebViewShowTask built from the config JSON, the URL wrapped in Contents,
 * and the handler number.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.Log;
import com.zalvovan.uiview.contents.Contents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity's entry to the SDK web view.
 */
public class NMGWebViewUnity {

    private static final String TAG = "NMGWebViewUnity";

    public static void show(String configJson, String url, int handlerNum) {
        Log.d(TAG, "show : " + url + ", " + configJson + ", " + handlerNum);
        UnityPlayer.currentActivity.runOnUiThread(new WebViewShowTask(configJson, new Contents(url), handlerNum));
    }

    /**
     * Empty, null or malformed input gives an empty object, so callers never get null.
     */
    static JSONObject toJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.w(TAG, "toJson : " + e);
            return new JSONObject();
        }
    }
}
