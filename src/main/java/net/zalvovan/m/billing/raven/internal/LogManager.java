/*
 * Turns billing events into log records and hands them to the SDK log manager for upload to the
 * configured log URL. Each public method passes an event type and alternating key/value pairs to
 * send. send adds the player ID and advertising ID, wraps the record as a billing-type origin log
 * and sends it as a one-element list.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The billing logs, sent to the log server through the SDK's log sending.
 */
public class LogManager {

    /**
     * Type code passed to makeOriginLog for every record built here.
     */
    private static final int LOG_TYPE_BILLING = 2;

    private static void send(String type, Object... entries) {
        JSONObject logData = new JSONObject();
        try {
            logData.put("playerId", SessionImpl.getInstance().getPlayerID());
            logData.put("adid", Utility.getADID());
            // entries must alternate key and value: an odd count overruns the array on the last
            // key, and every key must be a String.
            for (int i = 0; i < entries.length; i += 2) {
                // put with a null value removes the key, so a null purchaseData simply leaves that
                // field out of the record.
                logData.put((String) entries[i], entries[i + 1]);
            }
        } catch (JSONException ignored) { }
        // A JSONException above is swallowed, so the record still goes out with the fields added
        // before it.
        JSONArray logs = new JSONArray();
        logs.put(com.zalvovan.log.impl.LogManager.getInstance().makeOriginLog(LOG_TYPE_BILLING, logData));
        com.zalvovan.log.impl.LogManager.getInstance().sendLogListToServer(type, logs, ConfigurationImpl.getInstance().getLogUrl());
    }

    /**
     * Each purchase is stored as its JSON text, so the array holds strings, not nested objects; a
     * null list gives an empty array.
     */
    private static JSONArray toJSON(List<Purchase> purchases) {
        JSONArray array = new JSONArray();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                array.put(purchase.toJSONString());
            }
        }
        return array;
    }

    public static void sendVersionLog(Context context, String name, String version, String gameCode) {
        send("version", "name", name, "version", version, "gameCode", gameCode);
    }

    public static void sendPurchaseRequestLog(Context context, PurchaseData data, String requestType) {
        send("purchaseRequest", "requestType", requestType, "purchaseData", data.toJSONString());
    }

    public static void sendPurchaseResponseLog(Context context, IAPResult result, Purchase purchase, PurchaseData data) {
        send("purchaseResponse", "result", String.valueOf(result), "purchase", purchase.toJSONString(),
                "purchaseData", data == null ? null : data.toJSONString());
    }

    public static void sendConsumeLog(Context context, IAPResult result, List<Purchase> purchases, ConsumeData consumeData) {
        // consumeData must not be null; its transaction IDs become a JSON array of strings.
        send("consume", "result", String.valueOf(result), "purchases", toJSON(purchases),
                "transactionIds", new JSONArray(consumeData.getConsumeData()));
    }

    public static void sendGetRemainLog(Context context, IAPResult result, List<Purchase> purchases) {
        send("remain", "result", String.valueOf(result), "purchases", toJSON(purchases));
    }

    public static void sendReplaceSubscriptionsRequestLog(Context context, String transactionId, String oldProductId, String newProductId) {
        send("replaceRequest", "transactionId", transactionId, "oldProductId", oldProductId, "newProductId", newProductId);
    }

    public static void sendCrashreportPlatformLog(String category, int code, String message) {
        send("crashReport", "category", category, "code", code, "message", message);
    }
}
