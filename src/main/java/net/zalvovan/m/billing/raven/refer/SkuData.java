/*
 * Builds the JSON body of a SKU list query: the constructor records the store type, the setters
 * add kind, world and character IDs, and toJSONString returns the text of whatever keys are set at
 * that moment.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query for the billing server's SKU list.
 */
public class SkuData {

    private final JSONObject json = new JSONObject();

    public SkuData(String storeType) {
        set("storeType", storeType);
    }

    private void set(String key, String value) {
        try {
            // Setting a key again replaces its value, and a null value leaves the key out; any
            // JSONException from put is dropped and the object keeps its earlier content.
            json.put(key, value);
        } catch (JSONException ignored) { }
    }

    public void setKindType(String kindType) {
        set("kindType", kindType);
    }

    public void setWorldId(String worldId) {
        set("worldId", worldId);
    }

    public void setCharacterId(String characterId) {
        set("characterId", characterId);
    }

    public String toJSONString() {
        return json.toString();
    }
}
