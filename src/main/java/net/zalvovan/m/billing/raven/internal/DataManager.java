/*
 * Keeps billing JSON in one private preferences file, under the class lock. It holds three kinds
 * of entry: one array of purchases under "transactions", and two per player. Each player has a
 * status array under "subscriptionStatus." plus the player ID. Each player also has a
 * token-to-purchase object under "excludeSubscriptions." plus the player ID. Every update reads
 * the stored text, edits the parsed JSON and writes the whole value back with apply(). Because the
 * methods are synchronized, concurrent read-modify-write calls in this process do not lose each
 * other's changes. Stored text that fails to parse is treated as empty rather than thrown.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.googleplay.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the billing state on the device: the purchases not yet consumed at the billing server, and
 * each player's subscription status and excluded subscriptions.
 */
public class DataManager {

    private static final String PREFERENCES = "NMIAPData";
    private static final String TRANSACTIONS = "transactions";
    private static final String SUBSCRIPTION_STATUS = "subscriptionStatus.";
    private static final String EXCLUDE_SUBSCRIPTIONS = "excludeSubscriptions.";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", and a value that does not parse as an array also gives an empty
     * array, so the next write drops it.
     */
    private static JSONArray readArray(Context context, String key) {
        try {
            return new JSONArray(preferences(context).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Stores value.toString(), the compact JSON text, and writes it in the background.
     */
    private static void write(Context context, String key, Object value) {
        preferences(context).edit().putString(key, value.toString()).apply();
    }

    public static synchronized List<Purchase> loadTransactions(Context context) {
        List<Purchase> purchases = new ArrayList<>();
        JSONArray saved = readArray(context, TRANSACTIONS);
        for (int i = 0; i < saved.length(); i++) {
            purchases.add(PurchaseImpl.fromJSON(saved.optJSONObject(i)));
        }
        return purchases;
    }

    public static synchronized void saveTransaction(Context context, Purchase purchase) {
        // Appends without looking for an entry with the same transaction ID, so saving one
        // purchase twice stores it twice. removeTransactions later removes both copies.
        write(context, TRANSACTIONS, readArray(context, TRANSACTIONS).put(readObject(purchase.toJSONString())));
    }

    /** Removes the saved purchases of those transactions and gives them back. */
    public static synchronized List<Purchase> removeTransactions(Context context, List<String> transactionIds) {
        List<Purchase> removed = new ArrayList<>();
        JSONArray kept = new JSONArray();
        // Matches on the decimal text of each transaction ID, so callers must pass IDs in that
        // form: "123" matches 123, but "0123" does not.
        for (Purchase purchase : loadTransactions(context)) {
            if (transactionIds.contains(Long.toString(purchase.getTransactionId()))) {
                removed.add(purchase);
            } else {
                kept.put(readObject(purchase.toJSONString()));
            }
        }
        // The kept entries are written back even when nothing matched, each having gone through
        // fromJSON and toJSONString.
        write(context, TRANSACTIONS, kept);
        return removed;
    }

    /**
     * Malformed text gives an empty object instead of an exception.
     */
    private static JSONObject readObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The player's subscription status as last fetched, or null when it was never fetched or failed. */
    public static synchronized List<JSONObject> loadSubscriptionStatus(Context context, String playerId) {
        // Checking contains separates a status that was never fetched or was cleared (null) from a
        // stored empty list.
        if (!preferences(context).contains(SUBSCRIPTION_STATUS + playerId)) {
            return null;
        }
        List<JSONObject> status = new ArrayList<>();
        JSONArray saved = readArray(context, SUBSCRIPTION_STATUS + playerId);
        for (int i = 0; i < saved.length(); i++) {
            status.add(saved.optJSONObject(i));
        }
        return status;
    }

    public static synchronized void saveSubscriptionStatus(Context context, String playerId, List<Map<String, Object>> subscriptions) {
        // A null list removes the key, so the next load returns null. An empty list stores "[]"
        // and loads as an empty list.
        if (subscriptions == null) {
            preferences(context).edit().remove(SUBSCRIPTION_STATUS + playerId).apply();
            return;
        }
        JSONArray status = new JSONArray();
        for (Map<String, Object> subscription : subscriptions) {
            // Each map becomes one JSON object in the array, in list order.
            status.put(new JSONObject(subscription));
        }
        write(context, SUBSCRIPTION_STATUS + playerId, status);
    }

    /** The player's subscriptions left out of the remaining transactions, by purchase token. */
    public static synchronized Map<String, Purchase> loadExcludeSubscriptions(Context context, String playerId) {
        Map<String, Purchase> excludes = new HashMap<>();
        // Missing or malformed data gives an empty map.
        JSONObject saved = readObject(preferences(context).getString(EXCLUDE_SUBSCRIPTIONS + playerId, "{}"));
        for (Iterator<String> tokens = saved.keys(); tokens.hasNext(); ) {
            String token = tokens.next();
            excludes.put(token, PurchaseImpl.fromJSON(saved.optJSONObject(token)));
        }
        return excludes;
    }

    public static synchronized void saveExcludeSubscriptions(Context context, String playerId, Map<String, Purchase> excludes) {
        // Merges into what is stored: new tokens are added, an existing token is overwritten, and
        // stored tokens absent from the argument stay.
        JSONObject saved = readObject(preferences(context).getString(EXCLUDE_SUBSCRIPTIONS + playerId, "{}"));
        for (Map.Entry<String, Purchase> exclude : excludes.entrySet()) {
            try {
                // Each purchase is stored as the object parsed from its toJSONString, so
                // loadExcludeSubscriptions can rebuild it with fromJSON.
                saved.put(exclude.getKey(), readObject(exclude.getValue().toJSONString()));
            } catch (JSONException ignored) { }
        }
        write(context, EXCLUDE_SUBSCRIPTIONS + playerId, saved);
    }

    /**
     * Removes every excluded entry, across all tokens, whose stored productId equals the given
     * one.
     */
    public static synchronized void removeExcludeSubscription(Context context, String playerId, String productId) {
        JSONObject saved = readObject(preferences(context).getString(EXCLUDE_SUBSCRIPTIONS + playerId, "{}"));
        // Tokens are collected first and removed after the loop, so the keys iterator is never
        // walked while the object changes.
        List<String> tokens = new ArrayList<>();
        for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String token = keys.next();
            if (productId.equals(saved.optJSONObject(token).optString("productId"))) {
                tokens.add(token);
            }
        }
        for (String token : tokens) {
            saved.remove(token);
        }
        // Writes back even when nothing was removed.
        write(context, EXCLUDE_SUBSCRIPTIONS + playerId, saved);
    }
}
