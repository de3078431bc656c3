/*
 * Checks FacebookImpl against a LocalServer: session sign-in, channel sign-in and account linking,
 * auto sign-in and sign-out, and profile lookups. Before each test the server is started and its
 * dynamic configuration written into the app's files directory. The log provider is registered and
 * MonsterActivity built, after which Unity's first message is Initialize. The Unity side is played
 * by calling onSignIn, onAutoSignIn and onSignOut with JSON replies. Results come back either on
 * listeners, recorded in heard as code/detail message text, or as Unity messages.
 */
package com.zalvovan.unity.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.impl.LogContentProvider;
import com.zalvovan.monster.MonsterActivity;
import com.zalvovan.server.LocalServer;
import com.zalvovan.storage.ChannelDataManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FacebookImplTest {

    /**
     * A successful Unity reply for channel account C1 with token T1. CANCELLED carries code 3.
     */
    private static final String SUCCESS = "{\"result\":{\"domain\":\"fb\",\"code\":0,\"message\":\"ok\"},\"userID\":\"C1\",\"token\":\"T1\"}";
    private static final String CANCELLED = "{\"result\":{\"domain\":\"fb\",\"code\":3,\"message\":\"cancelled\"}}";

    private LocalServer server;
    private Application app;
    private final FacebookImpl facebook = FacebookImpl.getInstance();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        app = RuntimeEnvironment.getApplication();
        server.writeDynamicConfiguration(app.getFilesDir(), "alpha");
        Robolectric.setupContentProvider(LogContentProvider.class, "com.zalvovan.monster.logcontentprovider");
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(MonsterActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Idles the main looper and sleeps 10 ms up to 500 times, about five seconds, then fails if
     * the condition still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Formats a result as code/detailCode message, for example 0/0 Success.
     */
    private static String describe(Result result) {
        return result.getCode() + "/" + result.getDetailCode() + " " + result.getMessage();
    }

    private void signInSession() throws Exception {
        List<Result> results = new ArrayList<>();
        Session.signIn(results::add);
        await(() -> !results.isEmpty());
        assertTrue(results.get(0).isSuccess());
    }

    private Session.ConnectToChannelListener connect() {
        // Records each answer as the described result followed by the player list, such as 0/0
        // Success [].
        return (result, players) -> heard.add(describe(result) + " " + players);
    }

    /**
     * Links channel account C1 to the signed-in player and returns the first answer. heard is
     * cleared first so that answer lands at index 0.
     */
    private String setChannel() throws Exception {
        heard.clear();
        SessionImpl session = SessionImpl.getInstance();
        facebook.setChannel(session.getPlayerID(), "player-key", "C1", connect());
        await(() -> !heard.isEmpty());
        return heard.get(0);
    }

    /**
     * Counts the server's logs whose I_LogData holds a version field.
     */
    private int versionLogs() {
        return (int) server.getLogs().stream().filter(log -> log.optJSONObject("I_LogData").has("version")).count();
    }

    @Test
    public void sessionSignInHoldsPlayerTokenAndAddresses() throws Exception {
        assertArrayEquals(new String[] { "NMFBGameObject", "Initialize", "" }, UnityPlayer.messages.get(0));
        signInSession();
        SessionImpl session = SessionImpl.getInstance();
        assertNotNull(session.getPlayerID());
        assertNotNull(session.getGameToken());
        // The session's auth address is the local server's own URL.
        assertEquals(server.getUrl(), session.getUrl("authUrl"));
    }

    @Test
    public void signInSavesTheAccountAndReportsItsPlayers() throws Exception {
        signInSession();
        facebook.signIn(connect());
        // signIn only asks Unity, and the answer comes back through onSignIn.
        assertArrayEquals(new String[] { "NMFBGameObject", "SignIn", "" }, UnityPlayer.messages.get(1));
        facebook.onSignIn(SUCCESS);
        await(() -> heard.size() == 1);
        // The empty list shows that no player is linked to C1 yet.
        assertEquals("0/0 Success []", heard.get(0));
        assertEquals("T1", ChannelDataManager.getChannelToken(app, "Facebook"));

        assertEquals("0/0 Success []", setChannel());
        facebook.signIn(connect());
        facebook.onSignIn(SUCCESS);
        await(() -> heard.size() == 2);
        // Once setChannel has linked C1, a second sign-in lists the session's player.
        assertEquals("0/0 Success [" + SessionImpl.getInstance().getPlayerID() + "]", heard.get(1));
        // Exactly one version log reaches the server by this point.
        await(() -> versionLogs() == 1);

        facebook.signIn(connect());
        facebook.onSignIn(CANCELLED);
        facebook.signIn(connect());
        facebook.onSignIn("not json");
        // These are checked without waiting, so both failures must reach the listener during the
        // onSignIn calls. The non-JSON reply gives code 196613, and neither failure adds a version
        // log.
        assertEquals("3/0 cancelled []", heard.get(2));
        assertTrue(heard.get(3).startsWith("196613/0 "));
        assertEquals(4, heard.size());
        assertEquals(1, versionLogs());
    }

    @Test
    public void autoSignInAndSignOutTellEachListenerOnce() {
        // Auto sign-in needs no session sign-in. Its result carries the reply's own message, ok,
        // and the channel name.
        facebook.autoSignIn((result, channel) -> heard.add(describe(result) + " " + channel));
        facebook.onAutoSignIn(SUCCESS);
        // The repeated reply must not reach the listener a second time.
        facebook.onAutoSignIn(SUCCESS);
        assertEquals(List.of("0/0 ok Facebook"), heard);
        assertEquals("T1", ChannelDataManager.getChannelToken(app, "Facebook"));

        facebook.signOut(result -> heard.add(describe(result)));
        facebook.onSignOut(CANCELLED);
        // A cancelled sign-out keeps the saved token.
        assertEquals("T1", ChannelDataManager.getChannelToken(app, "Facebook"));
        facebook.signOut(result -> heard.add(describe(result)));
        facebook.onSignOut(SUCCESS);
        // The repeated success is not reported again, and the first successful sign-out has
        // removed the saved token.
        facebook.onSignOut(SUCCESS);
        assertNull(ChannelDataManager.getChannelToken(app, "Facebook"));
        assertEquals(List.of("0/0 ok Facebook", "3/0 cancelled", "0/0 ok"), heard);
        assertEquals("AutoSignIn", UnityPlayer.messages.get(1)[1]);
        assertEquals("SignOut", UnityPlayer.messages.get(2)[1]);
    }

    @Test
    public void setChannelReportsServerAndTransportErrors() throws Exception {
        signInSession();
        String noToken = setChannel();
        // Before any Facebook sign-in has saved a token, the auth server refuses the link with
        // error code 4.
        assertTrue(noToken, noToken.startsWith("65538/4 Zalvovan Auth Server errorCode : 4"));
        facebook.onAutoSignIn(SUCCESS);
        assertEquals("0/0 Success []", setChannel());
        server.stop();
        String failed = setChannel();
        // With the server stopped, the transport failure is reported as 65537/0 and names the
        // request path.
        assertTrue(failed, failed.startsWith("65537/0 ") && failed.contains(" : 0 (mobileauth/v2/players/"));
    }

    /**
     * requestProfiles answers through a Unity message. This waits for the next message and checks
     * that it carries the same handlerNum.
     */
    private JSONObject profiles(String channelIds, int handlerNum) throws Exception {
        int before = UnityPlayer.messages.size();
        facebook.requestProfiles(channelIds, handlerNum);
        await(() -> UnityPlayer.messages.size() > before);
        JSONObject message = new JSONObject(UnityPlayer.messages.get(before)[2]);
        assertEquals(handlerNum, message.getInt("handlerNum"));
        return message;
    }

    @Test
    public void requestProfilesMapsChannelAccountsToPlayers() throws Exception {
        signInSession();
        facebook.onAutoSignIn(SUCCESS);
        setChannel();
        JSONObject found = profiles("[\"C1\",\"C9\"]", 5);
        assertEquals(0, found.getJSONObject("result").getInt("code"));
        // Only C1 is linked, so C9 is left out of the profiles map.
        assertEquals("{\"C1\":\"" + SessionImpl.getInstance().getPlayerID() + "\"}", found.getJSONObject("profiles").toString());

        facebook.requestProfiles("[\"C1\"]", 0);
        // Signs in again with the same device key straight against the server, outside the SDK.
        // After that, the SDK's next profile request is refused with 65538 and no profiles.
        HttpURLConnection otherSignIn = (HttpURLConnection) new URL(server.getUrl() + "/mobileauth/v2/players").openConnection();
        otherSignIn.setDoOutput(true);
        otherSignIn.getOutputStream().write(new JSONObject().put("deviceKey", SessionImpl.getInstance().getDeviceKey()).toString().getBytes());
        assertEquals(200, otherSignIn.getResponseCode());
        JSONObject refused = profiles("[\"C1\"]", 6);
        assertEquals(65538, refused.getJSONObject("result").getInt("code"));
        assertEquals(0, refused.getJSONObject("profiles").length());
    }
}
