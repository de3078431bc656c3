/*
 * Static fan-out from the host activity to registered classes. onCreate first loads the plug-in
 * classes named in PLUGINS, so their self-registration runs before the first dispatch. Every entry
 * point passes its event name and arguments to dispatch, which matches methods by name through
 * reflection. A registered class stays registered for the rest of the process, and all share one
 * main-thread Handler.
 */
package com.zalvovan.monster;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the host activity's lifecycle to the registered classes: each event calls the same-named
 * static method of every class that declares one, with as many of the event's arguments as that
 * method takes. The plug-in classes register themselves when they are loaded, which onCreate does.
 */
public class Common {

    private static final String TAG = "Common";
    private static final String[] PLUGINS = { "com.zalvovan.monster.NativePlugin", "com.zalvovan.monster.WeversePlugin" };
    /**
     * A copy-on-write list lets a class register during a dispatch; the running loop keeps
     * iterating its own snapshot.
     */
    private static final List<Class<?>> handlers = new CopyOnWriteArrayList<>();
    private static Handler handler = null;

    public static void addActivityHandler(Class<?> handlerClass) {
        // A repeat registration is ignored, so each matching method gets an event once.
        if (!handlers.contains(handlerClass)) {
            handlers.add(handlerClass);
        }
    }

    public static Handler getHandler() {
        if (handler == null) {
            // Made on the first call and bound to the main looper, so work posted to it runs on
            // the main thread.
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static void dispatch(String name, Object... args) {
        for (Class<?> handlerClass : handlers) {
            for (Method method : handlerClass.getDeclaredMethods()) {
                // getDeclaredMethods includes private methods but not inherited ones. Every
                // same-named static overload that takes no more parameters than the event supplies
                // is tried.
                if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                        || method.getParameterCount() > args.length) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    // Passes only the first N arguments. For example, onActivityResult(1, -1,
                    // data) reaches a one-parameter method as (1).
                    method.invoke(null, Arrays.copyOf(args, method.getParameterCount()));
                } catch (IllegalArgumentException e) {
                    // A parameter type that does not match, such as an Intent parameter given the
                    // Integer request code, shows up here and is logged at verbose level.
                    Log.v(TAG, name + " : " + method + " takes other parameters");
                } catch (Exception e) {
                    // An exception thrown inside a handler arrives wrapped in
                    // InvocationTargetException. It is logged, and the remaining handlers still
                    // run.
                    Log.e(TAG, name + " : " + method + " : " + e);
                }
            }
        }
    }

    public static void onCreate() {
        for (String plugin : PLUGINS) {
            try {
                // forName initializes the class, running its static initializer. A missing plug-in
                // is only logged.
                Class.forName(plugin);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "onCreate : " + e);
            }
        }
        dispatch("onCreate");
    }

    public static void onStart() {
        dispatch("onStart");
    }

    public static void onResume() {
        dispatch("onResume");
    }

    public static void onPause() {
        dispatch("onPause");
    }

    public static void onStop() {
        dispatch("onStop");
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        dispatch("onConfigurationChanged", newConfig);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatch("onActivityResult", requestCode, resultCode, data);
    }

    public static void onNewIntent(Intent intent) {
        dispatch("onNewIntent", intent);
    }

    public static void onSaveInstanceState(Bundle outState) {
        dispatch("onSaveInstanceState", outState);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatch("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

    public static void onLowMemory() {
        dispatch("onLowMemory");
    }
}
