/*
 * Reads and writes one string under a fixed key in its own private preferences file. Until
 * setVersion stores a value, reads return the empty string.
 */
package com.zalvovan.unity.facebook;

import android.content.Context;

/**
 * Keeps the Facebook plug-in's last seen version ("" before the first).
 */
public class FacebookDataManager {

    private static final String PREFERENCES = "NMFacebookData";
    private static final String KEY_VERSION = "version";

    public static String getVersion(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_VERSION, "");
    }

    /**
     * Written in the background with apply().
     */
    public static void setVersion(Context context, String version) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_VERSION, version).apply();
    }
}
