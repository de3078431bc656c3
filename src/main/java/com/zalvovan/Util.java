/*
 * Gives each install one random key, kept in private shared preferences under its own file name;
 * the first request makes and stores it, and later requests read it back.
 */
package com.zalvovan;

import android.content.SharedPreferences;

import com.zalvovan.core.ActivityManager;

import java.util.UUID;

public class Util {

    private static final String PREFERENCES = "NMDevice";
    private static final String KEY_DEVICE_KEY = "deviceKey";

    /**
     * This install's device key: made once, then kept.
     */
    public static synchronized String getNMDeviceKey() {
        // Needs ActivityManager's application context to have been set; until then it is null.
        SharedPreferences preferences = ActivityManager.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE);
        String deviceKey = preferences.getString(KEY_DEVICE_KEY, null);
        if (deviceKey == null) {
            deviceKey = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once, and the method is synchronized, so
            // a second caller reads the stored key instead of making another.
            preferences.edit().putString(KEY_DEVICE_KEY, deviceKey).apply();
        }
        return deviceKey;
    }
}
