/*
 * Exercises MonsterActivity's links to Unity and to the native plugin under Robolectric. Each test
 * launches the activity from a deep link and clears the messages Unity has recorded. It then
 * triggers lifecycle changes, activity results, new intents or capture callbacks, and checks which
 * messages reached the MyApplication object and in which order.
 */
package com.zalvovan.monster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import co.valmetro.weverse.account.Weverse;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ActivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonsterActivityTest {

    private ActivityController<MonsterActivity> controller;
    private MonsterActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MonsterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("monster://event/launch"))).setup();
        activity = controller.get();
        // Cleared after setup, so messages sent during launch do not shift the indexes the tests
        // check.
        UnityPlayer.messages.clear();
    }

    private void assertSent(int index, String method, String message) {
        // Each recorded message is a target object, a method name and an argument, and the target
        // checked here is MyApplication.
        assertArrayEquals(new String[] { "MyApplication", method, message }, UnityPlayer.messages.get(index));
    }

    private void result(int requestCode, int resultCode) {
        // Starts an activity for a result with the given code and feeds the result straight back,
        // so the activity's onActivityResult sees that requestCode and resultCode with no data.
        Intent intent = new Intent("request " + requestCode);
        activity.startActivityForResult(intent, requestCode);
        shadowOf(activity).receiveResult(intent, resultCode, null);
    }

    /**
     * Reads a private field by reflection from the declaring type passed in, which can be a
     * superclass of the owner's runtime class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void launchAndLifecycleReachUnityAndNativePlugin() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, ActivityManager.getInstance().getActivity());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration change sends OnConfigurationChanged with an argument of two
        // parts separated by a bar.
        controller.configurationChange(landscape);
        assertEquals("OnConfigurationChanged", UnityPlayer.messages.get(0)[1]);
        assertEquals(2, UnityPlayer.messages.get(0)[2].split("\\|").length);

        List<Integer> signIn = new ArrayList<>();
        // The sign-in result passes through the activity to the listener, which receives the code
        // 200 taken from the extra.
        Weverse.signIn(activity, (code, userId, accessToken, refreshToken) -> signIn.add(code));
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, 200, new Intent().putExtra(Weverse.KEY_CODE, 200));
        // Of these four results only 9003 and 9004 with result code 10001 send OnChannelLogout;
        // 9004 with 0 and the unrelated code 1234 send nothing, which the total of three messages
        // below confirms.
        result(9003, 10001);
        result(9004, 10001);
        result(9004, 0);
        result(1234, 10001);

        assertEquals(List.of(200), signIn);
        assertEquals(3, UnityPlayer.messages.size());
        assertSent(1, "OnChannelLogout", "");
        assertSent(2, "OnChannelLogout", "");

        // Destroying the activity clears ActivityManager's current activity.
        controller.pause().stop().destroy();
        assertNull(ActivityManager.getInstance().getActivity());
    }

    @Test
    public void deepLinksAndPushesReachUnity() {
        // The launch URL is handed out once, and the next read is empty.
        assertEquals("monster://event/launch", NativePlugin.GetOpenURL());
        assertEquals("", NativePlugin.GetOpenURL());

        // A pushlink extra becomes OnPushClicked, a VIEW intent with data becomes
        // OnApplicationOpenURL, and an intent with data but no action sends nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("pushlink", "monster://push/7"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("monster://event/9")));
        controller.newIntent(new Intent().setData(Uri.parse("monster://ignored")));

        assertEquals(2, UnityPlayer.messages.size());
        assertSent(0, "OnPushClicked", "monster://push/7");
        assertSent(1, "OnApplicationOpenURL", "monster://event/9");
        // URLs from new intents go to Unity as messages and are not stored for GetOpenURL.
        assertEquals("", NativePlugin.GetOpenURL());
    }

    @Test
    public void certificationStaysBehindTheRefusedLicence() throws Exception {
        // The certification calls run with this key and with error detection on, and the test
        // expects no message to reach Unity from any of them.
        NativePlugin.Nmss_Initialize("any-licence-key");
        NativePlugin.Nmss_DetectCertificationError(true, true);
        NativePlugin.Nmss_GetCertification("data to sign");
        // The sleep gives background work time to finish, and idling then runs anything it posted
        // to the main thread, so the empty message list is checked after both.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void screenCapturesReachUnity() throws Exception {
        NativePlugin.registerScreenCaptureCallback();
        // The capture handler is a private field of Activity and its observer a private field of
        // the handler, so both are read by reflection and onScreenCaptured is called directly.
        Object handler = field(activity, Activity.class, "mScreenCaptureCallbackHandler");
        Object observer = field(handler, handler.getClass(), "mObserver");
        Method captured = observer.getClass().getMethod("onScreenCaptured");
        captured.setAccessible(true);
        captured.invoke(observer);
        captured.invoke(observer);
        shadowOf(Looper.getMainLooper()).idle();
        // Two captures give two messages once the main looper runs, and the second is
        // OnScreenCaptured with an empty argument.
        assertEquals(2, UnityPlayer.messages.size());
        assertSent(1, "OnScreenCaptured", "");
    }
}
