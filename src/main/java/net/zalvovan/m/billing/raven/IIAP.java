/*
 * Declares what a store implementation provides: setup, fetching unfinished transactions, buying
 * and consuming items, and replacing, restoring and checking subscriptions. It also covers
 * registering a promotion listener and reporting the store's SDK version and type. Each
 * asynchronous call takes its own listener type for its answer.
 */
package net.zalvovan.m.billing.raven;

import android.app.Activity;
import android.content.Context;

import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;

/**
 * A store behind IAP; each call answers through IAP's static on* methods.
 */
public interface IIAP {
    void createIAP();

    void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener);

    /**
     * transactionId ties the store purchase to the billing-server transaction it was started
     * under.
     */
    void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener);

    void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener);

    /**
     * Takes the same item info and transaction ID as purchase, with a subscription-replacement
     * listener.
     */
    void replaceSubscriptions(Activity activity, String itemInfo, long transactionId, OnReplaceSubscriptionsListener listener);

    void restoreSubscriptions(OnRestoreSubscriptionsListener listener);

    void getSubscriptionStatus(OnGetSubscriptionStatusListener listener);

    boolean registerGooglePromoListener(OnIabBroadcastListener listener);

    boolean unregisterGooglePromoListener();

    String getIapSdkVersion();

    String getStoreType();
}
