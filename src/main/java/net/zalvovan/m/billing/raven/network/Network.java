/*
 * Posts JSON bodies to the billing server and reduces each answer to one callback of (result,
 * message, body). post stamps the body with the game code and player ID, adds the game token
 * header and runs the request asynchronously. The two send methods only fill a body and forward
 * the triple to their own callback type.
 */
package net.zalvovan.m.billing.raven.network;

import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The billing server, at the gateway's "billingUrl", for the signed-in player. Each answer comes
 * as (result, message, body): the body's resultCode and resultMessage, -999 when the body is not
 * JSON, or the transport's failure code and message.
 */
public class Network {

    /**
     * Result passed when the transport succeeds but the body cannot be parsed or lacks an integer
     * resultCode.
     */
    public static final int PARSE_FAILURE = -999;

    public interface OnResponse {
        void onResponse(int result, String message, String responseString);
    }

    public void post(String path, JSONObject body, final OnResponse callback) {
        SessionImpl session = SessionImpl.getInstance();
        try {
            body.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            // These keys are written last, so they overwrite any gameCode or playerId the caller
            // already put in the body.
            body.put("playerId", session.getPlayerID());
        } catch (JSONException ignored) { }
        new HttpAsyncTask("POST", session.getUrl("billingUrl") + path,
                Collections.singletonMap("GameToken", String.valueOf(session.getGameToken())), body.toString(),
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        if (!result.isSuccess()) {
                            // For example, SDK message "Error" with HTTP status 500 gives "Error :
                            // 500"; the raw response is still passed along.
                            callback.onResponse(result.getCode(), result.getMessage() + " : " + result.getHttpStatusCode(), response);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A body like {"resultCode":0} yields result 0 with an empty message,
                            // since optString defaults to ""; a missing resultCode throws and
                            // falls to PARSE_FAILURE.
                            callback.onResponse(json.getInt("resultCode"), json.optString("resultMessage"), response);
                        } catch (JSONException e) {
                            callback.onResponse(PARSE_FAILURE, e.getMessage(), response);
                        }
                    }
                }).execute();
    }

    /** Which players own the store subscriptions of these purchase tokens, and their state. */
    public void sendSubscriptionVerify(JSONArray purchases, final OnSubscriptionVerifyCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("purchases", purchases);
        } catch (JSONException ignored) { }
        // Result, message and raw body are forwarded unchanged; reading the body is left to the
        // callback.
        post("/googleplay/verify", body, new OnResponse() {
            @Override
            public void onResponse(int result, String message, String responseString) {
                callback.onSubscriptionVerify(result, message, responseString);
            }
        });
    }

    /** The player's subscriptions; an empty store type asks for those of every store. */
    public void sendSubscriptionStatus(String storeType, final OnSubscriptionStatusCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // A null storeType removes the key rather than sending it, as JSONObject.put does with
            // null.
            body.put("storeType", storeType);
        } catch (JSONException ignored) { }
        post("/subscriptions/status", body, new OnResponse() {
            @Override
            public void onResponse(int result, String message, String responseString) {
                callback.onSubscriptionStatus(result, message, responseString);
            }
        });
    }
}
