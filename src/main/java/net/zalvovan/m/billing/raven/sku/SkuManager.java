/*
 * Queries the billing server for its SKU list and hands the outcome to an OnSkuListener.
 * querySkuList parses the query text, posts it to /skulist, and turns the reply's resultData.skus
 * array into IAPSku objects. Every failure after the post goes through fail, which logs it and,
 * when alerts are on and an activity is current, shows the result's message and code before
 * calling the listener.
 */
package net.zalvovan.m.billing.raven.sku;

import android.app.Activity;
import android.app.AlertDialog;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;

import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing server's SKU list. A failed query, with the server's or the transport's code, shows an
 * alert over the current activity when the game asked for one.
 */
public class SkuManager {

    private static final String TAG = "SkuManager";
    /**
     * Static, so it is shared by every SkuManager; one setUseAlert call switches alerts for all of
     * them at once.
     */
    private static boolean useAlert = false;

    public static void setUseAlert(boolean isUseAlert) {
        useAlert = isUseAlert;
    }

    public void querySkuList(String skuData, final OnSkuListener listener) {
        JSONObject body;
        try {
            body = new JSONObject(skuData);
        } catch (JSONException e) {
            // Malformed query text ends the call here: no request is sent, no alert is shown, and
            // the listener gets PARAMETER_INVALIDATE with a null list.
            listener.onSkuList(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
            return;
        }
        new Network().post("/skulist", body, new Network.OnResponse() {
            @Override
            public void onResponse(int result, String message, String responseString) {
                // Any nonzero result is a server or transport failure; its code and message pass
                // to the listener inside the IAPResult.
                if (result != 0) {
                    fail(listener, new IAPResult(result, message));
                    return;
                }
                List<IAPSku> skuList = new ArrayList<>();
                try {
                    // A missing resultData or skus key, a wrong type, or a JSONException from an
                    // IAPSku constructor lands in the catch below, so no partial list is ever
                    // delivered.
                    JSONArray skus = new JSONObject(responseString).getJSONObject("resultData").getJSONArray("skus");
                    for (int i = 0; i < skus.length(); i++) {
                        skuList.add(new IAPSku(skus.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    // Parse failures report BILL_SERVER_ERROR, with Network.PARSE_FAILURE as the
                    // detail code and the parser's message.
                    fail(listener, new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), Network.PARSE_FAILURE, e.getMessage()));
                    return;
                }
                // An empty skus array still counts as success and delivers an empty list, not
                // null.
                listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), skuList);
            }
        });
    }

    private void fail(OnSkuListener listener, IAPResult result) {
        Log.w(TAG, "querySkuList : " + result);
        Activity activity = ActivityManager.getInstance().getActivity();
        // show() returns without waiting for the button, so the listener below is called while the
        // dialog is still up; a result with message "busy" and response 5 reads "busy (5)".
        if (useAlert && activity != null) {
            new AlertDialog.Builder(activity).setMessage(result.getMessage() + " (" + result.getResponse() + ")")
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        listener.onSkuList(result, null);
    }
}
