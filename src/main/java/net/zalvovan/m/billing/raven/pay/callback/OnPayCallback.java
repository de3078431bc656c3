package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPayCallback {
    /**
     * @param purchaseContents the response code of the step the flow ended on
     * @param data             the billing server's last answer, when there is one
     */
    void onPay(IAPResult result, int purchaseContents, String data);
}
