/*
 * Raises a counter in private shared preferences by one, counting from 0 when nothing is stored
 * yet; for example, a stored 4 becomes 5. apply writes it to disk in the background.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the count of platform logs this install has made.
 */
public class LogDataManager {

    private static final String PREFERENCES = "NMLogData";
    private static final String KEY_PLATFORM_LOG_COUNT = "platformLogCount";

    public static void addPlatformLogCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putInt(KEY_PLATFORM_LOG_COUNT, preferences.getInt(KEY_PLATFORM_LOG_COUNT, 0) + 1).apply();
    }
}
