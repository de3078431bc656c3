package net.zalvovan.m.billing.raven.refer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing server's answer on which transactions of a purchase to consume, and how each one
 * ended. getResult() is 0 for a usable answer; otherwise -9000 (no answer), -9999 (not JSON),
 * -7 (no consume list) or -8 (an empty one).
 */
public class ConsumeData {

    public static class Result {
        public final String transactionId;
        public final int result;

        Result(String transactionId, int result) {
            this.transactionId = transactionId;
            this.result = result;
        }
    }

    private final List<Result> results = new ArrayList<>();
    private int result;

    public ConsumeData(String serverResponse) {
        if (serverResponse == null) {
            result = -9000;
            return;
        }
        try {
            JSONArray consumes = new JSONObject(serverResponse).optJSONArray("consumes");
            if (consumes == null) {
                result = -7;
                return;
            }
            for (int i = 0; i < consumes.length(); i++) {
                JSONObject each = consumes.getJSONObject(i);
                results.add(new Result(each.getString("transactionId"), each.optInt("result")));
            }
            result = results.isEmpty() ? -8 : 0;
        } catch (JSONException e) {
            result = -9999;
        }
    }

    /** Consume data always answers a purchase. */
    public boolean isPurchase() {
        return true;
    }

    public int getResult() {
        return result;
    }

    public List<Result> getResults() {
        return results;
    }

    /** The transaction IDs to consume. */
    public List<String> getConsumeData() {
        List<String> transactionIds = new ArrayList<>();
        for (Result each : results) {
            transactionIds.add(each.transactionId);
        }
        return transactionIds;
    }
}
