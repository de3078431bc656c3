/*
 * Holds one purchase: transaction ID, product ID, the store's JSON and token, item type, and the
 * store's currency code and amount in micros. It can be built from raw values, from a
 * billing-library Purchase, or from the JSON that toJSONString writes. toJSONString and fromJSON
 * use the same seven keys, so a purchase survives a round trip through DataManager's preferences
 * storage. String fields other than productId start as "".
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import net.zalvovan.m.billing.raven.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase under its billing-server transaction.
 */
public class PurchaseImpl implements Purchase {

    private long transactionId;
    private final String productId;
    private String purchaseData = "";
    private String token = "";
    private String itemType = "";
    private String currencyCodeOnMarket = "";
    /**
     * Amount in millionths of the currency unit; 0 until set.
     */
    private long amountMicrosOnMarket;

    public PurchaseImpl(long transactionId, String productId) {
        this.transactionId = transactionId;
        this.productId = productId;
    }

    /**
     * Converts the string through JSON's number coercion. "123" gives 123 and "12.7" gives 12,
     * while an unparsable string or null gives 0.
     */
    public PurchaseImpl(String transactionId, String productId) throws JSONException {
        this(new JSONObject().put("transactionId", transactionId).optLong("transactionId"), productId);
    }

    /**
     * The transaction ID is read from a "transactionId" field of the store's purchase JSON and is
     * 0 when that field is absent. Malformed store JSON throws JSONException. Item type and price
     * are left for the setters.
     */
    public PurchaseImpl(com.android.billingclient.api.Purchase purchase) throws JSONException {
        this(new JSONObject(purchase.getOriginalJson()).optLong("transactionId"), purchase.getSku());
        this.purchaseData = purchase.getOriginalJson();
        this.token = purchase.getPurchaseToken();
    }

    /** A purchase as toJSONString wrote it. */
    public static PurchaseImpl fromJSON(JSONObject json) {
        // Missing keys fall back to 0 or "" through the opt defaults, so a partial object still
        // yields a purchase.
        PurchaseImpl purchase = new PurchaseImpl(json.optLong("transactionId"), json.optString("productId"));
        purchase.purchaseData = json.optString("purchaseData");
        purchase.token = json.optString("token");
        purchase.itemType = json.optString("itemType");
        purchase.currencyCodeOnMarket = json.optString("currencyCodeOnMarket");
        purchase.amountMicrosOnMarket = json.optLong("amountMicrosOnMarket");
        return purchase;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setCurrencyCodeOnMarket(String currencyCodeOnMarket) {
        this.currencyCodeOnMarket = currencyCodeOnMarket;
    }

    public void setAmountMicrosOnMarket(long amountMicrosOnMarket) {
        this.amountMicrosOnMarket = amountMicrosOnMarket;
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getPurchaseData() {
        return purchaseData;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    @Override
    public String toJSONString() {
        try {
            // Returning "{}" on failure keeps callers from getting null; fromJSON reads it as an
            // empty purchase with ID 0.
            return new JSONObject()
                    .put("transactionId", transactionId)
                    .put("productId", productId)
                    .put("purchaseData", purchaseData)
                    .put("token", token)
                    .put("itemType", itemType)
                    .put("currencyCodeOnMarket", currencyCodeOnMarket)
                    .put("amountMicrosOnMarket", amountMicrosOnMarket)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
