/*
 * Wraps a server item description as JSON, with getters that fall back to defaults for missing
 * fields: empty strings, kind type "D" and group level 0.
 */
package net.zalvovan.m.billing.raven.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item as the billing server describes it; kind type "P" is a subscription.
 */
public class ItemInformation {

    private final JSONObject json;

    public ItemInformation(String itemInfo) throws JSONException {
        json = new JSONObject(itemInfo);
        // Only productId is mandatory: getString throws JSONException when it is absent, so
        // construction fails.
        json.getString("productId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getItemId() {
        return json.optString("itemId");
    }

    public String getKindType() {
        return json.optString("kindType", "D");
    }

    public String getGroupId() {
        return json.optString("groupId");
    }

    public int getGroupLevel() {
        return json.optInt("groupLevel");
    }
}
