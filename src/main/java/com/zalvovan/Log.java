/*
 * Wraps android.util.Log so every SDK line gets the tag prefix. String.valueOf turns a null
 * message into the text "null" before it is passed on.
 */
package com.zalvovan;

/**
 * The SDK's log: every line goes to Android's log under the SDK's tag prefix.
 */
public class Log {

    private static final String PREFIX = "NMG_";

    public static void d(String tag, String message) {
        android.util.Log.d(PREFIX + tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(PREFIX + tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(PREFIX + tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(PREFIX + tag, String.valueOf(message));
    }

    public static void v(String tag, String message) {
        android.util.Log.v(PREFIX + tag, String.valueOf(message));
    }

    /**
     * API calls and their callbacks share the info level and the tag "API". They are told apart by
     * the "Called" or "Callback" word, with the parameters or result on the next line.
     */
    public static void APICalled(String api, String parameters) {
        i("API", "Called : " + api + "\n" + parameters);
    }

    public static void APICallback(String api, String result) {
        i("API", "Callback : " + api + "\n" + result);
    }
}
