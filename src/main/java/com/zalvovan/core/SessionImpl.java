/*
 * Signs in with two chained requests. A GET to the gateway fetches the table of service addresses,
 * then a POST to the players endpoint at that table's authUrl fetches the player ID, game token
 * and world. Each answer arrives on the main thread through a SignInStep, which either ends the
 * sign-in with a failure result or hands the parsed JSON to the next step. The listener hears
 * success only after the fields are stored, and IRequest plug-ins are told after the listener.
 */
package com.zalvovan.core;

import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IPlugin;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.PluginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in session: the gateway's address table, and the player ID, game token and world that
 * the auth server gave this device key. A sign-in is told to the plug-ins that follow the session.
 */
public class SessionImpl {

    private static final String TAG = "SessionImpl";
    private static final SessionImpl instance = new SessionImpl();

    /**
     * Starts as an empty object, so getUrl returns an empty string before sign-in instead of
     * failing.
     */
    private JSONObject urls = new JSONObject();
    private String playerID;
    private String gameToken;
    private String world;

    public static SessionImpl getInstance() {
        return instance;
    }

    public String getDeviceKey() {
        return Util.getNMDeviceKey();
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getWorld() {
        return world;
    }

    public String getUrl(String key) {
        return urls.optString(key);
    }

    public void signIn(final Session.SignInListener listener) {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        // Appends a "gateway" segment and encoded query parameters; for example, game code g1 and
        // zone alpha give <gateway>/gateway?gameCode=g1&zone=alpha.
        String gateway = Uri.parse(PlatformDetails.INSTANCE.getGateWayUrl()).buildUpon().appendPath("gateway")
                .appendQueryParameter("gameCode", configuration.getGameCode())
                .appendQueryParameter("zone", configuration.getZone()).build().toString();
        new HttpAsyncTask("GET", gateway, null, null, new SignInStep(listener) {
            @Override
            void onAnswer(JSONObject answer) throws JSONException {
                // Replaces the whole table. An answer without "urls" throws here, and the sign-in
                // ends with 196613.
                urls = answer.getJSONObject("urls");
                // Must follow the stored table, since the players request takes its address from
                // authUrl in that table.
                requestPlayer(listener);
            }
        }).execute();
    }

    /**
     * A step of the sign-in: a failed call or an answer it cannot read ends the sign-in with its
     * result; a read answer goes on to the next step.
     */
    private abstract static class SignInStep implements HttpAsyncTask.HttpAsyncTaskListener {
        final Session.SignInListener listener;

        SignInStep(Session.SignInListener listener) {
            this.listener = listener;
        }

        abstract void onAnswer(JSONObject answer) throws JSONException;

        @Override
        public void onReceive(Result result, String response) {
            if (!result.isSuccess()) {
                listener.onSignIn(result);
                return;
            }
            try {
                onAnswer(new JSONObject(response));
            } catch (JSONException e) {
                listener.onSignIn(new Result(196613, e.getMessage()));
            }
        }
    }

    private void requestPlayer(final Session.SignInListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            body.put("deviceKey", getDeviceKey());
        } catch (JSONException ignored) { }
        // The path is joined by plain concatenation. An empty authUrl leaves a relative address
        // that URL rejects, and that comes back as NETWORK_ERROR.
        new HttpAsyncTask("POST", getUrl("authUrl") + "/mobileauth/v2/players", null, body.toString(), new SignInStep(listener) {
            @Override
            void onAnswer(JSONObject answer) throws JSONException {
                // playerId and gameToken are required, and a missing one ends the sign-in with
                // 196613. world is optional and becomes an empty string when absent.
                playerID = answer.getString("playerId");
                gameToken = answer.getString("gameToken");
                world = answer.optString("world");
                Log.i(TAG, "signIn : " + playerID);
                // The listener runs before the plug-ins, and both run on the main thread after all
                // three fields are set.
                listener.onSignIn(new Result(Result.SUCCESS, "Success"));
                for (IPlugin plugin : PluginManager.getInstance().getPlugins()) {
                    if (plugin instanceof IRequest) {
                        ((IRequest) plugin).onSignedSession();
                    }
                }
            }
        }).execute();
    }
}
