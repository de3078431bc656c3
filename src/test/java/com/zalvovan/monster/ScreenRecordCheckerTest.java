/*
 * Drives the screen-record checker through media-store change notifications and checks which of
 * them reach Unity. Changes arrive before and after the storage permission is granted, and again
 * after the check stops. The messages UnityPlayer records are then compared in order.
 */
package com.zalvovan.monster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordCheckerTest {

    /**
     * Posts a content change for the URI and runs the main looper, so the checker's observer has
     * handled it before the test goes on.
     */
    private void change(Activity activity, Uri uri) {
        activity.getContentResolver().notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newImagesAndVideosReachUnity() {
        MediaStoreProvider.setUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer's state is static, so the current activity is set and earlier messages are
        // cleared before the check starts.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        ScreenRecordCheckerUnity checker = new ScreenRecordCheckerUnity();
        checker.setListener("SomeObject");
        checker.startCheck();

        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Sent before READ_EXTERNAL_STORAGE is granted. The first expected message carries this
        // whole URI, while later ones carry a name such as Screen_2.
        change(activity, image);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        change(activity, Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "2"));
        change(activity, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"));
        change(activity, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "4"));
        change(activity, image);
        checker.stopCheck();
        // After stopCheck this change must add no message, which the count of three confirms.
        // Images 3 and 4 add none either.
        change(activity, image);

        assertEquals(3, UnityPlayer.messages.size());
        assertArrayEquals(new String[] { "SomeObject", "OnScreenRecordScreenshot", image.toString() }, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] { "SomeObject", "OnScreenRecordMovie", "Screen_2" }, UnityPlayer.messages.get(1));
        assertArrayEquals(new String[] { "SomeObject", "OnScreenRecordScreenshot", "Screenshot_1.png" }, UnityPlayer.messages.get(2));
    }
}
