/*
 * Builds the profile look-up request. The channel code goes in the path under authUrl, the body
 * carries the game code, player ID and channel IDs, and the game token goes in a GameToken header.
 * The listener gets HttpAsyncTask's result unchanged.
 */
package com.zalvovan.network;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The auth server's profile look-up: which players the channel accounts are linked to.
 */
public class ChannelNetwork {

    public static void profiles(String authUrl, String playerId, String channelCode, String gameCode,
                                List<?> channelIds, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = Uri.parse(authUrl).buildUpon().appendEncodedPath("mobileauth/v2/channels")
                .appendPath(channelCode).appendPath("profiles").build().toString();
        JSONObject body = new JSONObject();
        try {
            body.put("gameCode", gameCode);
            body.put("playerId", playerId);
            // A null list is sent as an empty array.
            body.put("channelIds", new JSONArray(channelIds == null ? Collections.emptyList() : channelIds));
        } catch (JSONException ignored) { }
        // String.valueOf sends the text "null" when there is no game token yet.
        new HttpAsyncTask("POST", url, Collections.singletonMap("GameToken", String.valueOf(gameToken)), body.toString(), listener).execute();
    }
}
