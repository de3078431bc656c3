package com.zalvovan.log.impl;

import android.os.Build;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's log records and posts them to the log server.
 */
public class LogManager {

    private static final String TAG = "LogManager";
    private static final LogManager instance = new LogManager();

    public static LogManager getInstance() {
        return instance;
    }

    /**
     * The payload with the header the log server files it under.
     */
    public JSONObject makeOriginLog(int logType, JSONObject logData) {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        JSONObject log = new JSONObject();
        try {
            log.put("I_LogType", logType);
            log.put("I_GameCode", configuration.getGameCode());
            log.put("I_Zone", configuration.getZone());
            log.put("I_Market", configuration.getMarket());
            log.put("I_SDKType", configuration.getSDKType());
            log.put("I_OS", "Android");
            log.put("I_OSVersion", Build.VERSION.RELEASE);
            log.put("I_DeviceModel", Build.MODEL);
            log.put("I_Time", System.currentTimeMillis());
            log.put("I_LogData", logData);
        } catch (JSONException e) {
            Log.e(TAG, "makeOriginLog : " + e);
        }
        return log;
    }

    /**
     * Posts the list; a log server address set by the dynamic configuration takes the place of
     * the given one. Nothing is sent when the configuration does not use logs.
     */
    public void sendLogListToServer(String type, JSONArray logList, String url) {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        if (!configuration.isUseLog()) {
            Log.d(TAG, "sendLogListToServer : useLog is false");
            return;
        }
        String target = configuration.isDynamic("logUrl") ? configuration.getLogUrl() : url;
        JSONObject body = new JSONObject();
        try {
            body.put("type", type);
            body.put("logs", logList);
        } catch (JSONException e) {
            Log.e(TAG, "sendLogListToServer : " + e);
        }
        new HttpAsyncTask("POST", target, null, body.toString(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.d(TAG, "sendLogListToServer " + type + " : " + result);
            }
        }).execute();
    }
}
