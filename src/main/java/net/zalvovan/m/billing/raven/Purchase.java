package net.zalvovan.m.billing.raven;

/**
 * A store purchase under its billing-server transaction.
 */
public interface Purchase {
    long getTransactionId();

    String getProductId();

    /** The store's original purchase JSON. */
    String getPurchaseData();

    /** The store's purchase token. */
    String getToken();

    /** The store's item type ("inapp" or "subs"). */
    String getItemType();

    String toJSONString();
}
