/*
 * Collects the fields of a transaction request in one JSON object: the constructor records the
 * store type, the typed setters add item, mode flag and world, and addParam takes any other key;
 * toJSONString returns the text of what has been set so far.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the billing server for a new transaction, or for its anti-fraud page.
 */
public class TransactionData {

    private final JSONObject json = new JSONObject();

    public TransactionData(String storeType) {
        addParam("storeType", storeType);
    }

    public void setItemId(String itemId) {
        addParam("itemId", itemId);
    }

    public void setModeFlag(String modeFlag) {
        addParam("modeFlag", modeFlag);
    }

    public void setWorldId(String worldId) {
        addParam("worldId", worldId);
    }

    /**
     * Public so callers can add keys that have no setter; a later value for the same key replaces
     * the earlier one, and a JSONException from put is dropped, leaving the object as it was.
     */
    public void addParam(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) { }
    }

    public String toJSONString() {
        return json.toString();
    }
}
