/*
 * Checks NativePermission's request and result path against Robolectric's permission state.
 * Requests run when the main looper is idled, results are fed in through
 * onRequestPermissionsResult, and the callback records the permission name and the error code as
 * one string.
 */
package com.zalvovan.monster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativePermissionTest {

    private final List<String> results = new ArrayList<>();

    private void request(Activity activity, String permission, int code) {
        NativePermission.requestPermission(activity, permission, code, (name, error) -> results.add(name + " " + error));
        // The request is posted, so the main looper is idled before its effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedGivesZeroDeniedMinusOneEachOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String camera = Manifest.permission.CAMERA;
        assertFalse(NativePermission.checkPermissionGranted(activity, camera));

        request(activity, camera, 1);
        // The first request reaches the system as a request for the camera alone.
        assertEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        request(activity, camera, 1);
        // Across these two results for code 1, the two requests end with exactly two -1 entries in
        // all.
        NativePermission.onRequestPermissionsResult(1, new String[] { camera }, new int[] { PackageManager.PERMISSION_DENIED });
        NativePermission.onRequestPermissionsResult(1, new String[] { camera }, new int[] { PackageManager.PERMISSION_GRANTED });

        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(NativePermission.checkPermissionGranted(activity, camera));
        // Once the permission is granted, a request records 0 without any result being fed in.
        request(activity, camera, 2);

        assertEquals(List.of(camera + " -1", camera + " -1", camera + " 0"), results);
    }
}
