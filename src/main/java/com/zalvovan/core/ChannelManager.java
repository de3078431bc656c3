/*
 * Resolves a channel account to the player IDs linked to it. The channel's plug-in supplies the
 * channel code, the signed-in SessionImpl supplies the auth address, player ID and game token, and
 * ChannelNetwork.profiles sends the request. The answer comes back on the main thread, and each
 * path through it ends in exactly one listener call.
 */
package com.zalvovan.core;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.PluginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Asks the auth server which players a channel account is linked to.
 */
public class ChannelManager {

    private static final ChannelManager instance = new ChannelManager();

    public static ChannelManager getInstance() {
        return instance;
    }

    public void requestPlayerInfoByChannelID(String channel, String channelId, final Session.ConnectToChannelListener listener) {
        // An unregistered channel fails at once with code 196609 and an empty list, and no request
        // is sent.
        IChannel plugin = PluginManager.getInstance().getChannel(channel);
        if (plugin == null) {
            listener.onConnect(new Result(196609, "Unknown channel : " + channel), new ArrayList<String>());
            return;
        }
        SessionImpl session = SessionImpl.getInstance();
        // Needs a finished sign-in: before it the player ID and game token are null, and getUrl
        // gives an empty string.
        ChannelNetwork.profiles(session.getUrl("authUrl"), session.getPlayerID(), plugin.getCode(),
                ConfigurationImpl.getInstance().getGameCode(), Collections.singletonList(channelId), session.getGameToken(),
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        List<String> playerIds = new ArrayList<>();
                        // Transport failures pass through unchanged, either NETWORK_ERROR or
                        // SERVER_ERROR with the HTTP status as detail code.
                        if (!result.isSuccess()) {
                            listener.onConnect(result, playerIds);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A 2xx answer can still fail on the body's own code. For example,
                            // resultCode 401 becomes SERVER_ERROR with the message "Result code :
                            // 401" and detail code 0.
                            if (json.getInt("resultCode") != 200) {
                                listener.onConnect(new Result(HttpAsyncTask.SERVER_ERROR, "Result code : " + json.getInt("resultCode")), playerIds);
                                return;
                            }
                            JSONArray players = json.getJSONObject("resultData").getJSONArray("players");
                            for (int i = 0; i < players.length(); i++) {
                                playerIds.add(players.getJSONObject(i).getString("playerId"));
                            }
                        } catch (JSONException e) {
                            // A missing or mistyped field gives 196613, the same code sign-in uses
                            // for unreadable answers; the list may already hold IDs read before
                            // the bad entry.
                            listener.onConnect(new Result(196613, e.getMessage()), playerIds);
                            return;
                        }
                        // Success is also reported when the players array is empty.
                        listener.onConnect(new Result(Result.SUCCESS, "Success"), playerIds);
                    }
                });
    }
}
