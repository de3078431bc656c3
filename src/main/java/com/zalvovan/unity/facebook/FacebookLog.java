/*
 * Sends one log entry holding the channel name, version and game code. LogManager's makeOriginLog
 * wraps it with the number 1, and it goes as a one-element list under the name "version" to the
 * configured log URL.
 */
package com.zalvovan.unity.facebook;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.log.impl.LogManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook plug-in's logs to the log server.
 */
public class FacebookLog {

    public static void sendNewVersion(String channelName, String version, String gameCode) {
        JSONObject logData = new JSONObject();
        try {
            logData.put("channelName", channelName);
            logData.put("version", version);
            logData.put("gameCode", gameCode);
        } catch (JSONException ignored) { }
        JSONArray logs = new JSONArray();
        logs.put(LogManager.getInstance().makeOriginLog(1, logData));
        LogManager.getInstance().sendLogListToServer("version", logs, ConfigurationImpl.getInstance().getLogUrl());
    }
}
