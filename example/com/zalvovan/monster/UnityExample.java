/*
 * The README's start: Android's part played by Robolectric, Unity's part by this example. It starts
 * the local server stand-in, creates the start-up provider as Android does at process start,
 * launches MonsterActivity with a deep link, signs the game's session in, makes a few NativePlugin calls as Unity's C# does, and
 * prints what Unity received and what the log server got.
 */
package com.zalvovan.monster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.impl.LogContentProvider;
import com.zalvovan.server.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Runs the test class through JUnit's runner, prints each failure's trace, and exits with 0
     * only when every test passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(UnityExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Fifty rounds of draining the main looper with 10 ms sleeps give HttpAsyncTask's worker
     * threads about half a second. Their callbacks, posted to the main looper, run during these
     * idles.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        LocalServer server = new LocalServer();
        Application app = RuntimeEnvironment.getApplication();
        // Comes before the provider and the activity launch, so anything it writes to the files
        // directory already exists when start-up code reads it.
        server.writeDynamicConfiguration(app.getFilesDir(), "alpha");
        Robolectric.setupContentProvider(LogContentProvider.class, "com.zalvovan.monster.logcontentprovider");

        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("monster://event/open"));
        // setup drives the activity through create, start and resume with the deep-link intent.
        ActivityController<MonsterActivity> controller = Robolectric.buildActivity(MonsterActivity.class, launch).setup();
        idle();

        // The callback can read the player ID from SessionImpl because sign-in stores it before
        // calling the listener.
        Session.signIn(result -> System.out.println("Session.signIn: " + result + ", player " + SessionImpl.getInstance().getPlayerID()));
        // Covers both chained sign-in requests, the gateway and then the players call; each needs
        // its posted callback run before the next starts.
        idle();
        System.out.println("Unity: GetOpenURL() = " + NativePlugin.GetOpenURL());
        System.out.println("Unity: checkPermissionGranted(CAMERA) = " + NativePlugin.checkPermissionGranted("android.permission.CAMERA"));
        NativePlugin.CopyClipboard("monster");
        System.out.println("Unity: GetClipboard() = " + NativePlugin.GetClipboard());
        System.out.println("Unity: GetAvailableInternalStorageSize() = " + NativePlugin.GetAvailableInternalStorageSize());
        System.out.println("Unity: isGoogleSignInAccount() = " + NativePlugin.isGoogleSignInAccount());
        // A copy of the current configuration with only the orientation changed.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Delivers an intent carrying a "pushlink" extra to the already running activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("pushlink", "monster://push/1"));
        idle();

        System.out.println("Unity received:");
        // Each recorded entry holds three strings, printed as first.second(third).
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        System.out.println("Log server received:");
        server.getLogs().forEach(log -> System.out.println("  " + log));
        // Tears the activity down in lifecycle order before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }
}
