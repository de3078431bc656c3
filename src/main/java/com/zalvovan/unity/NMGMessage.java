package com.zalvovan.unity;

import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to Unity's SDK object, routed on the Unity side by its handler number: the result of
 * the call (when it has one) and the entries put on it.
 */
public class NMGMessage {

    private final JSONObject json = new JSONObject();

    public NMGMessage(int handlerNum) {
        this(handlerNum, null);
    }

    public NMGMessage(int handlerNum, Result result) {
        put("handlerNum", handlerNum);
        if (result != null) {
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("code", result.getCode());
                resultJson.put("detailCode", result.getDetailCode());
                resultJson.put("message", result.getMessage());
            } catch (JSONException ignored) { }
            put("result", resultJson);
        }
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) { }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
