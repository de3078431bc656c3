/*
 * Stores each channel's values in one private preferences file, under the channel name plus ".id"
 * or ".token". Writes go through put, which removes the key when the value is null; only the token
 * has a reader here.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each channel's connected account ID and token; null clears them.
 */
public class ChannelDataManager {

    private static final String PREFERENCES = "NMChannelData";

    /**
     * apply() writes to disk in the background, but a read right after already sees the new value.
     */
    private static void put(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        (value == null ? editor.remove(key) : editor.putString(key, value)).apply();
    }

    public static void setConnectedChannelID(Context context, String channel, String channelId) {
        put(context, channel + ".id", channelId);
    }

    public static void setChannelToken(Context context, String channel, String token) {
        put(context, channel + ".token", token);
    }

    public static String getChannelToken(Context context, String channel) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(channel + ".token", null);
    }
}
