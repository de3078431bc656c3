package net.zalvovan.m.billing.raven.refer;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the billing server opened: its transaction answer. getResult() is 0 for a usable
 * answer; otherwise -9000 (no answer), -9001 (no resCode), the server's own resCode, -9003 (another
 * app's transaction), -9005 (no product ID), -9006 (a subscription without its group) or -9999
 * (not JSON).
 */
public class PurchaseData {

    private JSONObject json = new JSONObject();
    private int result;

    public PurchaseData(String serverResponse) {
        if (serverResponse == null) {
            result = -9000;
            return;
        }
        try {
            json = new JSONObject(serverResponse);
        } catch (JSONException e) {
            result = -9999;
            return;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (!json.has("resCode")) {
            result = -9001;
        } else if (json.optInt("resCode") != 0) {
            result = json.optInt("resCode");
        } else if (context == null || !context.getPackageName().equals(json.optString("applicationId"))) {
            result = -9003;
        } else if (TextUtils.isEmpty(json.optString("productId"))) {
            result = -9005;
        } else if ("P".equals(json.optString("kindType")) && TextUtils.isEmpty(json.optString("groupId"))) {
            result = -9006;
        }
    }

    public int getResult() {
        return result;
    }

    public long getTransactionId() {
        return json.optLong("transactionId");
    }

    /** The item as the store is handed it. */
    public String toJSONString() {
        JSONObject item = new JSONObject();
        try {
            for (String key : new String[] { "transactionId", "productId", "itemId", "kindType", "groupId", "groupLevel" }) {
                item.putOpt(key, json.opt(key));
            }
        } catch (JSONException ignored) { }
        return item.toString();
    }
}
