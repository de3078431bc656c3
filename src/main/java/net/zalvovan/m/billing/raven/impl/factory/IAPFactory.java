package net.zalvovan.m.billing.raven.impl.factory;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;

public class IAPFactory {

    /** The store of that type, or null for a store this build does not have. */
    public static IIAP create(String storeType) {
        if (GooglePlayIAP.TAG.equals(storeType)) {
            return new GooglePlayIAP();
        }
        return null;
    }
}
