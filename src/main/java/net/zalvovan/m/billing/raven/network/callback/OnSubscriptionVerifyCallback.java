package net.zalvovan.m.billing.raven.network.callback;

public interface OnSubscriptionVerifyCallback {
    void onSubscriptionVerify(int result, String message, String responseString);
}
