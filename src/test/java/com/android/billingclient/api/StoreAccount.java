package com.android.billingclient.api;

/**
 * The tests' part of the store: each test starts with a store account that owns nothing.
 */
public class StoreAccount {

    public static void reset() {
        synchronized (BillingClient.owned) {
            BillingClient.owned.clear();
        }
    }
}
