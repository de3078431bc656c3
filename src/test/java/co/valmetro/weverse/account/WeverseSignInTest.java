/*
 * Drives the account sign-in from the Unity entry point to the JSON result under Robolectric. A
 * plain host activity starts the login activity for a result, the test builds that activity from
 * the started intent, acts on its page or its navigation, and feeds the finished activity's result
 * back through Weverse.onActivityResult. Each test then reads the JSON strings the callback
 * collected.
 */
package co.valmetro.weverse.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.valmetro.weverse.account.unity.WeverseUnity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeverseSignInTest {

    /**
     * JUnit makes a new test object for each test, so every test starts with an empty list; the
     * callback appends one JSON string per delivered result.
     */
    private final List<String> results = new ArrayList<>();

    private WeverseLoginActivity openSignIn(Activity host) {
        // Sign-in starts from UnityPlayer.currentActivity, so it has to point at the host before
        // signIn is called.
        UnityPlayer.currentActivity = host;
        WeverseUnity.signIn(results::add);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Weverse.REQUEST_CODE, started.requestCode);
        // setup() takes the login activity through create, start and resume with the intent the
        // host sent, so its web view and action bar exist.
        return Robolectric.buildActivity(WeverseLoginActivity.class, started.intent).setup().get();
    }

    private void deliver(WeverseLoginActivity login) {
        // Hands back the result code and intent the finished activity set, as the host's own
        // onActivityResult would receive them.
        Weverse.onActivityResult(Weverse.REQUEST_CODE, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    public void signInReturnsTheAccountOfThePage() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WeverseUnity.setClientID("monster");
        WeverseUnity.setIsDevelopment(false);
        WeverseUnity.setConnected(true);
        WeverseLoginActivity login = openSignIn(host);

        WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // With the client ID set and development off, the page loads the production login URL with
        // the client ID as its query parameter.
        assertEquals("https://account.weverse.io/login/webview?client_id=monster", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Weverse", login.getSupportActionBar().getTitle());

        Object page = shadowOf(webView).getJavascriptInterface("weverseWebkit");
        // The bridge is looked up by the name the web view registered it under; setAccessible lets
        // invoke reach the method even when the bridge's class is not public.
        Method result = page.getClass().getMethod("weverseAccountResult", int.class, String.class, String.class, String.class);
        result.setAccessible(true);
        // A 500 from the page leaves the activity open, while a 200 finishes it.
        result.invoke(page, 500, "user-1", "access", "refresh");
        assertFalse(login.isFinishing());
        result.invoke(page, 200, "user-1", "access", "refresh");
        assertTrue(login.isFinishing());

        deliver(login);
        // The 200 result arrives as a JSON object carrying the code, the user ID and both tokens
        // that were passed to the bridge.
        JSONObject json = new JSONObject(results.get(0));
        assertEquals(200, json.getInt("code"));
        assertEquals("user-1", json.getString("userID"));
        assertEquals("access", json.getString("accessToken"));
        assertEquals("refresh", json.getString("refreshToken"));
    }

    @Test
    public void backAndUpCloseWithMinusOne() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WeverseUnity.setIsDevelopment(true);
        WeverseLoginActivity back = openSignIn(host);
        // Back and the action bar's home item both finish the activity without any page result,
        // and each delivered result must read RESULT_CODE_CLOSED.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        deliver(back);

        WeverseLoginActivity up = openSignIn(host);
        assertTrue(up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(up.isFinishing());
        deliver(up);

        // Two closes give exactly two results, one for each delivered activity.
        assertEquals(2, results.size());
        for (String each : results) {
            assertEquals(Weverse.RESULT_CODE_CLOSED, new JSONObject(each).getInt("code"));
        }
    }
}
