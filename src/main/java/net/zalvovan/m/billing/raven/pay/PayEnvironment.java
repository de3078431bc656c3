package net.zalvovan.m.billing.raven.pay;

import android.content.Context;

import net.zalvovan.m.billing.raven.refer.IAP;

/**
 * Where a pay flow runs: the store that IAP was created for.
 */
public class PayEnvironment {

    private final String storeType;

    private PayEnvironment(String storeType) {
        this.storeType = storeType;
    }

    String getStoreType() {
        return storeType;
    }

    public static class Builder {
        public PayEnvironment build(Context context) {
            return new PayEnvironment(IAP.getStoreType());
        }
    }
}
