/*
 * Bridges runtime permission requests to per-request callbacks. Each request code keeps one
 * pending callback. requestPermission fails and replaces any earlier callback for that code, then
 * posts the check to the main looper. There a granted permission resolves at once; otherwise the
 * system dialog is shown, and its answer must be fed back through onRequestPermissionsResult.
 * Before Android M, or when the check throws, the callback gets RESULT_NOT_NEED_PERMISSION.
 */
package com.zalvovan.monster;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class NativePermission {
    /**
     * Entries are removed when delivered, so each callback fires at most once.
     */
    private static Map<Integer, OnRequestPermissionCallback> s_Callbacks = new HashMap<Integer, OnRequestPermissionCallback>();
    /**
     * Built lazily from the first caller's main looper and reused afterwards.
     */
    private static Handler s_Handler = null;

    private static Handler getHandler(ContextWrapper context) {
        if (s_Handler == null)
            s_Handler = new Handler(context.getMainLooper());

        return s_Handler;
    }

    private static OnRequestPermissionCallback getCallback(int requestCode) {
        if (s_Callbacks.containsKey(requestCode))
            return s_Callbacks.remove(requestCode);
        return null;
    }

    public static final int RESULT_EXCEPTION = -2;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_SUCCESS = 0;

    /**
     * Shares the value -2 with RESULT_EXCEPTION, so a callback cannot tell these two outcomes
     * apart.
     */
    public static final int RESULT_NOT_NEED_PERMISSION = RESULT_EXCEPTION;

    public interface OnRequestPermissionCallback{
        void onResult(String permission, int errorCode);
    }

    public static boolean checkPermissionGranted(Context context, String name)
    {
        return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(final Activity activity, final String permission, final int requestCode,OnRequestPermissionCallback callback)
    {
        // Fail any callback still pending for the same request code before replacing it
        sendCallback(requestCode, permission, RESULT_FAILED);
        s_Callbacks.put(requestCode, callback);
        // The check runs later on the main thread, so the callback never fires inside this call
        // except for the replaced one above.
        getHandler(activity).post(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (checkPermissionGranted(activity, permission))
                            sendCallback(requestCode, permission, RESULT_SUCCESS);
                        else
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    } catch (Exception e) {
                        sendCallback(requestCode, permission, RESULT_NOT_NEED_PERMISSION);
                    }
                } else {
                    sendCallback(requestCode ,permission, RESULT_NOT_NEED_PERMISSION);
                }
            }
        });
    }


    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // The callback is removed on the first delivery, so with permissions [A, B] under code 5
        // only A's result reaches it and B finds no callback.
        for(int i = 0; i < permissions.length; ++i) {
            sendCallback(requestCode, permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? RESULT_SUCCESS : RESULT_FAILED);
        }
    }

    private static boolean sendCallback(int requestCode, String permission, int resultCode)
    {
         OnRequestPermissionCallback callback = getCallback(requestCode);
        // Reports whether a callback was pending; the shown callers ignore it.
        boolean sended = callback != null;
        if (sended)
            callback.onResult(permission,resultCode);
        return sended;
    }
}
