package com.zalvovan.monster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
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

    /** Android's media store, answering each item's type and display name. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) {
            switch (uri.getLastPathSegment()) {
                case "1": return "image/png";
                case "2": return "video/mp4";
                default: return "text/plain";
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "Screen_" + uri.getLastPathSegment() });
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void change(Activity activity, Uri uri) {
        activity.getContentResolver().notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newImagesAndVideosReachUnity() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        ScreenRecordCheckerUnity checker = new ScreenRecordCheckerUnity();
        checker.setListener("SomeObject");
        checker.startCheck();

        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        change(activity, image);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        change(activity, Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "2"));
        change(activity, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"));
        checker.stopCheck();
        change(activity, image);

        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[] { "SomeObject", "OnScreenRecordScreenshot", image.toString() }, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] { "SomeObject", "OnScreenRecordMovie", "Screen_2" }, UnityPlayer.messages.get(1));
    }
}
