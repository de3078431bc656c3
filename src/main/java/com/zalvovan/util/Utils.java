/*
 * Static helpers. They cover an asynchronous advertising-ID lookup that answers on the main
 * thread, a string-resource ID lookup by name, and conversions from Map to JSONObject and from
 * JSONArray to List.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Utils {

    private static final String TAG = "Utils";

    public interface OnAdvertisingIdListener {
        void onAdvertisingId(String advertisingId);
    }

    /**
     * Reads the advertising ID off the main thread and hands it to the listener on the main
     * thread; without Google Play services the listener gets null.
     */
    public static void getAdvertisingId(final Context context, final OnAdvertisingIdListener listener) {
        // Each call starts a new thread because the Play services lookup blocks. The result is
        // posted to the main looper whether or not the lookup failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Log.w(TAG, "getAdvertisingId : " + e);
                }
                final String advertisingId = id;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdvertisingId(advertisingId);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns 0 when no string resource has that name.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static JSONObject toJSON(Map<?, ?> map) {
        return new JSONObject(map);
    }

    /**
     * The copy is shallow: nested arrays and objects stay as JSON values in the list.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }
}
