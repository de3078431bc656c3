/*
 * Stand-in for the Google Play Billing Library 1.x client (not served here; the store is a billing
 * service, so a plain one). It connects at once, offers the game's products from CATALOGUE, keeps
 * what this device's store account owns, and answers every purchase unpaid: the store refuses it
 * with BILLING_UNAVAILABLE. Only a test may install a Checkout that pays.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public static final class ProrationMode {
        public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;
        public static final int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;
        public static final int IMMEDIATE_WITHOUT_PRORATION = 3;
        public static final int DEFERRED = 4;
    }

    /** Takes the payment for a product; the store's own answer is always "unpaid". */
    public interface Checkout {
        boolean pay(Activity activity, SkuDetails skuDetails);
    }

    public static Checkout checkout = (activity, skuDetails) -> false;

    /** The game's products in the store: product ID, type, currency, price in micros. */
    static final Object[][] CATALOGUE = {
            { "gem_100", SkuType.INAPP, "KRW", 1100000000L },
            { "gem_500", SkuType.INAPP, "KRW", 5500000000L },
            { "vip_month", SkuType.SUBS, "KRW", 9900000000L },
            { "vip_year", SkuType.SUBS, "KRW", 99000000000L },
    };

    /** What this device's store account owns. */
    static final List<Purchase> owned = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        // Unlike the library, which binds to the Play Store service, may report a setup failure
        // and later calls onBillingServiceDisconnected, this stub is ready at once and always
        // reports OK.
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The feature argument is ignored here: every feature answers OK once connected, whereas the
     * library answers by the feature asked and the Play Store on the device.
     */
    public int isFeatureSupported(String feature) {
        return ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (Object[] product : CATALOGUE) {
            if (product[1].equals(params.getSkuType()) && params.getSkusList().contains(product[0])) {
                try {
                    details.add(new SkuDetails(new JSONObject().put("productId", product[0]).put("type", product[1])
                            .put("price_currency_code", product[2]).put("price_amount_micros", product[3]).toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.getSkuDetails();
        // The Play Store's purchase screen is never shown; the static checkout alone decides, and
        // by default it declines, so the listener gets BILLING_UNAVAILABLE.
        if (!checkout.pay(activity, sku)) {
            handler.post(() -> listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null));
            return BillingResponse.OK;
        }
        final List<Purchase> bought = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getSku().equals(sku.getSku())) {
                    handler.post(() -> listener.onPurchasesUpdated(BillingResponse.ITEM_ALREADY_OWNED, null));
                    return BillingResponse.ITEM_ALREADY_OWNED;
                }
            }
            owned.removeIf(purchase -> purchase.getSku().equals(params.getOldSku()));
            try {
                // Each purchase here carries an empty signature, whereas the Play Store signs each
                // purchase's JSON so that the app can check it with its public key.
                bought.add(new Purchase(new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", context.getPackageName())
                        .put("productId", sku.getSku())
                        .put("type", sku.getType())
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString()).toString(), ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.addAll(bought);
        }
        handler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, bought));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getType().equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean consumed;
        synchronized (owned) {
            consumed = owned.removeIf(purchase -> purchase.getType().equals(SkuType.INAPP)
                    && purchase.getPurchaseToken().equals(purchaseToken));
        }
        final int response = consumed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        handler.post(() -> consumeListener.onConsumeResponse(response, purchaseToken));
    }
}
