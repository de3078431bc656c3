/*
 * Callback told the anti-fraud page's outcome once it closes or fails.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnFraudListener {
    void onFraud(IAPResult result);
}
