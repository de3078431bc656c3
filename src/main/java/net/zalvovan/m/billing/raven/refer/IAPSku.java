package net.zalvovan.m.billing.raven.refer;

import org.json.JSONObject;

/**
 * An item of the billing server's SKU list.
 */
public class IAPSku {

    private final JSONObject json;

    public IAPSku(JSONObject json) {
        this.json = json;
    }

    public String getItemId() {
        return json.optString("itemId");
    }

    public String getDispAmount() {
        return json.optString("dispAmount");
    }
}
