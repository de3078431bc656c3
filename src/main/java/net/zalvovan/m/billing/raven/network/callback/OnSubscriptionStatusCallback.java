package net.zalvovan.m.billing.raven.network.callback;

public interface OnSubscriptionStatusCallback {
    void onSubscriptionStatus(int result, String message, String responseString);
}
