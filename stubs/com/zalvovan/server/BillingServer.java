/*
 * Stand-in for the maker's billing server (a billing service, so a plain one), part of LocalServer:
 * the game's SKU list, transactions for its items, verification of the store's receipts with the
 * consumption it answers, the subscriptions those receipts bought, and the anti-fraud page. Every
 * call but the anti-fraud page needs the signed-in player's game token; that page is one fixed page
 * served to anyone.
 */
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class BillingServer {

    private static final String APPLICATION_ID = "com.zalvovan.monster";
    /** Item ID, product ID, kind type ("D" consumable, "P" subscription), group, group level, shown price. */
    private static final Object[][] ITEMS = {
            { "gem_100", "gem_100", "D", "", 0, "\u20a91,100" },
            { "gem_500", "gem_500", "D", "", 0, "\u20a95,500" },
            { "vip_month", "vip_month", "P", "vip", 1, "\u20a99,900" },
            { "vip_year", "vip_year", "P", "vip", 2, "\u20a999,000" },
    };

    private final Map<Long, JSONObject> transactions = new HashMap<>();
    private final List<JSONObject> subscriptions = new ArrayList<>();
    private long nextTransactionId = 100000001L;

    BillingServer(LocalServer server) {
        server.handle("/billing/skulist", signedIn(server, this::skuList));
        server.handle("/billing/transaction", signedIn(server, this::transaction));
        server.handle("/billing/googleplay/receipt", signedIn(server, this::receipt));
        server.handle("/billing/googleplay/verify", signedIn(server, this::verify));
        server.handle("/billing/subscriptions/status", signedIn(server, this::status));
        server.createContext("/billing/antifraud", exchange -> {
            byte[] page = "<html><body><h1>Anti-fraud check</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
    }

    private static LocalServer.Handler signedIn(LocalServer server, LocalServer.Handler handler) {
        return (exchange, body) -> server.isSignedIn(exchange, body) ? handler.answer(exchange, body)
                : new JSONObject().put("resultCode", 401).put("resultMessage", "Not signed in");
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("resultCode", 0).put("resultMessage", "Success");
    }

    private static Object[] item(String itemId) {
        for (Object[] item : ITEMS) {
            if (item[0].equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    private JSONObject skuList(HttpExchange exchange, JSONObject body) throws JSONException {
        String kindType = body.optString("kindType", "ALL");
        JSONArray skus = new JSONArray();
        for (Object[] item : ITEMS) {
            if (kindType.equals("ALL") || kindType.equals(item[2])) {
                skus.put(new JSONObject().put("itemId", item[0]).put("productId", item[1]).put("kindType", item[2])
                        .put("dispAmount", item[5]));
            }
        }
        return ok().put("resultData", new JSONObject().put("skus", skus));
    }

    private JSONObject transaction(HttpExchange exchange, JSONObject body) throws JSONException {
        Object[] item = item(body.optString("itemId"));
        if (item == null) {
            return ok().put("resCode", 1001).put("resMessage", "Unknown item");
        }
        JSONObject transaction = new JSONObject().put("transactionId", nextTransactionId++)
                .put("applicationId", APPLICATION_ID).put("playerId", body.getString("playerId"))
                .put("itemId", item[0]).put("productId", item[1]).put("kindType", item[2])
                .put("groupId", item[3]).put("groupLevel", item[4]);
        transactions.put(transaction.getLong("transactionId"), transaction);
        return new JSONObject(transaction.toString()).put("resultCode", 0).put("resCode", 0).put("resMessage", "Success");
    }

    /** Checks each receipt against its transaction; 0 is a good one, 4 a bad one. */
    private JSONObject receipt(HttpExchange exchange, JSONObject body) throws JSONException {
        JSONArray receipts = body.getJSONArray("purchases");
        JSONArray consumes = new JSONArray();
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            JSONObject transaction = transactions.get(receipt.optLong("transactionId"));
            JSONObject store = new JSONObject(receipt.optString("purchaseData", "{}"));
            boolean good = transaction != null && transaction.getString("productId").equals(store.optString("productId"))
                    && store.optString("purchaseToken").equals(receipt.optString("token"))
                    && transaction.getString("playerId").equals(body.getString("playerId"));
            if (good && transaction.getString("kindType").equals("P")) {
                long now = System.currentTimeMillis();
                subscriptions.add(new JSONObject().put("itemId", transaction.get("itemId")).put("productId", transaction.get("productId"))
                        .put("groupId", transaction.get("groupId")).put("groupLevel", transaction.get("groupLevel"))
                        .put("storeType", "googleplay").put("originalPurchaseToken", receipt.getString("token"))
                        .put("purchaseToken", receipt.getString("token"))
                        .put("gameCode", body.getString("gameCode")).put("playerId", body.getString("playerId"))
                        .put("subscriptionState", "active").put("autoRenew", true)
                        .put("startDate", now).put("expiresDate", now + TimeUnit.DAYS.toMillis(30)));
            }
            consumes.put(new JSONObject().put("transactionId", receipt.optString("transactionId")).put("result", good ? 0 : 4));
        }
        return ok().put("consumes", consumes);
    }

    private JSONObject verify(HttpExchange exchange, JSONObject body) throws JSONException {
        JSONArray purchases = body.getJSONArray("purchases");
        JSONArray found = new JSONArray();
        for (int i = 0; i < purchases.length(); i++) {
            for (JSONObject subscription : subscriptions) {
                if (subscription.getString("originalPurchaseToken").equals(purchases.getJSONObject(i).optString("purchaseToken"))) {
                    found.put(subscription);
                }
            }
        }
        return ok().put("resultData", new JSONObject().put("subscriptions", found));
    }

    private JSONObject status(HttpExchange exchange, JSONObject body) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject subscription : subscriptions) {
            if (subscription.getString("playerId").equals(body.getString("playerId"))
                    && (body.optString("storeType").isEmpty() || subscription.getString("storeType").equals(body.optString("storeType")))) {
                found.put(subscription);
            }
        }
        return ok().put("resultData", new JSONObject().put("subscriptions", found));
    }
}
