/*
 * Thin wrappers that store and read one string in a named private preferences file. read returns
 * null for a missing key, and update writes in the background.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;

public class PreferencesManager {

    public static void update(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String read(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }
}
