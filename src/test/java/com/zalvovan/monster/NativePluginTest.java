/*
 * Tests NativePlugin's static calls against a launched MonsterActivity under Robolectric:
 * permissions, ARCore availability, screen size and storage, the clipboard, opening apps, links
 * and shares, copying into the media store, and the Google Play games screens. The tests set
 * device state through Robolectric shadows, call the plugin directly or by reflection when a
 * method is not public, idle the main looper for work the plugin posts, and then read started
 * intents, window attributes or the messages recorded for Unity.
 */
package com.zalvovan.monster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.ar.core.ArCoreApk;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {

    private MonsterActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MonsterActivity.class).setup().get();
        // Messages from launch are cleared so that index 0 is the first message a test causes.
        UnityPlayer.messages.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod with setAccessible reaches non-public methods, and the null receiver
        // works because the methods called this way are static.
        Method method = NativePlugin.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // Makes the package manager report the package as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        // Lets the package manager resolve the intent to a handler activity; without one, OpenURL
        // below returns false.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void permissionResultsReachUnityAsJson() throws Exception {
        List<Integer> results = new ArrayList<>();
        assertFalse(NativePlugin.checkPermissionGranted(Manifest.permission.CAMERA));
        NativePlugin.requestPermission(Manifest.permission.CAMERA, 5, (permission, error) -> results.add(error));
        idle();
        // The result goes through the activity's onRequestPermissionsResult, which reaches both
        // the listener and Unity.
        activity.onRequestPermissionsResult(5, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });

        assertEquals(List.of(-1), results);
        // Unity gets the same outcome as JSON with the permission name and the error, here -1 for
        // a denial.
        JSONObject sent = new JSONObject(UnityPlayer.messages.get(0)[2]);
        assertEquals("OnRequestPermission", UnityPlayer.messages.get(0)[1]);
        assertEquals(Manifest.permission.CAMERA, sent.getString("permission"));
        assertEquals(-1, sent.getInt("error"));
    }

    @Test
    public void arAvailabilityAndInstallFollowTheDevice() throws Exception {
        // The listener interface is not public, so it is loaded by name and implemented with a
        // proxy that records the first argument of each call.
        Class<?> listenerType = Class.forName("com.zalvovan.monster.NativePlugin$OnResultAvailabilityAR");
        List<Object> results = new ArrayList<>();
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType },
                (proxy, method, args) -> results.add(args[0]));

        // Without the ARCore package installed, availability is -1.
        assertEquals(-1, call("checkAvailabilityAR", new Class<?>[0]));
        call("installAR", new Class<?>[] { listenerType }, listener);
        // installAR marks an install as running, and its result comes on the next resume.
        assertTrue(NativePlugin.installingARCoreService);
        installPackage(ArCoreApk.PACKAGE);
        // Resuming with the package present reports 0 to the listener, and availability then reads
        // 0.
        NativePlugin.onResume();
        assertEquals(0, call("checkAvailabilityAR", new Class<?>[0]));
        shadowOf(activity.getPackageManager()).removePackage(ArCoreApk.PACKAGE);

        call("installAR", new Class<?>[] { listenerType }, listener);
        // The second install resumes through the activity with the package removed, which reports
        // -1 and clears the running flag, so the listener saw 0 and then -1.
        activity.onResume();
        assertFalse(NativePlugin.installingARCoreService);
        assertEquals(List.of(0, -1), results);
    }

    @Test
    public void deviceResolutionStorageAndNotch() throws Exception {
        // The resolution reads as two integers joined by a bar.
        assertTrue(((String) call("getDeviceResolution", new Class<?>[0])).matches("\\d+\\|\\d+"));

        // Robolectric's StatFs uses 4096-byte blocks, so 10 available blocks under the data
        // directory give 40960 bytes and 20 under external storage give 81920; the path decides
        // which volume is measured.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 20);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(10L * 4096, NativePlugin.GetAvailableStorageSize(Environment.getDataDirectory() + "/monster"));
        assertEquals(20L * 4096, NativePlugin.GetAvailableStorageSize("/sdcard/monster"));
        // With external storage unmounted its size is 0, whatever StatFs holds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(0, NativePlugin.GetAvailableExternalStorageSize());

        // The cutout mode is applied by a posted task, so it is checked only after idling.
        assertTrue(NativePlugin.setNotch());
        idle();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void clipboardReadsBackPlainTextOnly() {
        // An empty clipboard reads as an empty string.
        assertEquals("", NativePlugin.GetClipboard());
        NativePlugin.CopyClipboard("monster code 42");
        assertEquals("monster code 42", NativePlugin.GetClipboard());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip holding only a URI also reads as empty, because only text is read back.
        clipboard.setPrimaryClip(ClipData.newRawUri(null, Uri.parse("content://monster/1")));
        assertEquals("", NativePlugin.GetClipboard());
    }

    @Test
    public void appsAndLinksGoToTheAppsThatTakeThem() throws Exception {
        assertFalse(NativePlugin.isPackageInstalled("com.example.maps"));
        installPackage("com.example.maps");
        assertTrue(NativePlugin.isPackageInstalled("com.example.maps"));

        // With no activity for the link OpenURL returns false; once a handler is registered it
        // starts the view intent and returns true.
        assertFalse(NativePlugin.OpenURL("https://example.com/event"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/event"));
        handle(view);
        assertTrue(NativePlugin.OpenURL("https://example.com/event"));
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Idling starts the map intent, with the geo URI as its data.
        NativePlugin.OpenGoogleMap("geo:37.5,127.0");
        idle();
        assertEquals("geo:37.5,127.0", shadowOf(activity).getNextStartedActivity().getDataString());

        handle(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // Sharing starts a chooser whose EXTRA_INTENT is the send intent carrying the text.
        NativePlugin.ShareText("Share", "monster text");
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("monster text", text.getStringExtra(Intent.EXTRA_TEXT));

        File video = new File(activity.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[] { 1, 2, 3 });
        handle(new Intent(Intent.ACTION_SEND).setType("video/*"));
        NativePlugin.ShareImage("Share", "monster clip", video.getPath());
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", shared.getType());
        assertEquals("content://com.zalvovan.monster.fileprovider/files/clip.mp4",
                shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A file that does not exist starts nothing.
        NativePlugin.ShareImage("Share", "none", new File(activity.getFilesDir(), "missing.png").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void copyImagePublishesJpegsAndVideosInTheMediaStore() throws Exception {
        // Registering the provider makes media store inserts land in MediaStoreProvider, so the
        // inserted values and written bytes can be read back.
        MediaStoreProvider mediaStore = MediaStoreProvider.setUp();
        File source = new File(activity.getFilesDir(), "shot.jpg");
        Files.write(source.toPath(), "jpeg bytes".getBytes());

        assertTrue(NativePlugin.CopyImage("Shot", "A shot", source.getPath(), "monster.jpg", "image/jpeg"));
        // The same JPEG source under an image/png request returns false, and the item count below
        // shows it inserted nothing.
        assertFalse(NativePlugin.CopyImage("Shot", "A shot", source.getPath(), "monster.png", "image/png"));

        assertEquals(1, MediaStoreProvider.items.size());
        ContentValues item = MediaStoreProvider.items.get(0);
        assertEquals("monster.jpg", item.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        // The single item has the given display name and is no longer pending, and its file,
        // media-0 after the first insert, holds the source bytes.
        assertEquals(0, (int) item.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("jpeg bytes", new String(Files.readAllBytes(mediaStore.file("0").toPath())));
    }

    @Test
    public void googlePlayServicesErrorShowsTheLibraryDialog() {
        // No Google account is signed in, yet the error dialog is still shown and the call returns
        // true.
        assertFalse(NativePlugin.isGoogleSignInAccount());
        assertTrue(NativePlugin.showGooglePlayServiceError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void achievementsAndLeaderboardsNeedAGoogleAccount() {
        // Without a signed-in account none of these calls starts a screen, even after idling.
        NativePlugin.achievement_show();
        NativePlugin.leaderboard_show("any");
        NativePlugin.achievement_unlock("first");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Google's sign-in service keeps the account it signed in, as its sign-in screen does.
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.createDefault());
        assertTrue(NativePlugin.isGoogleSignInAccount());
        NativePlugin.achievement_unlock("first");
        NativePlugin.achievement_increment("steps", 2);
        NativePlugin.leaderbard_submitScore("board", 100);
        NativePlugin.achievement_show();
        NativePlugin.leaderboard_show("any");
        idle();
        // With an account the two screens start with request code 9004 for leaderboards and 9003
        // for achievements, the codes MonsterActivity turns into OnChannelLogout when their result
        // is 10001.
        ShadowActivity.IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, leaderboards.intent.getAction());
        assertEquals(9004, leaderboards.requestCode);
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, achievements.intent.getAction());
        assertEquals(9003, achievements.requestCode);
    }
}
