/*
 * Keeps one SkuManager per key in a static map: getInstance makes it on first use and returns the
 * same one until release drops the key, after which the next call makes a fresh one. newInstance
 * makes a manager outside the map.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * SkuManagers kept under a key until they are released, or made for one use.
 */
public class SkuManagerFactory {

    private static final Map<String, SkuManager> managers = new HashMap<>();

    /**
     * Synchronized on the class together with release, so two threads asking for the same new key
     * get the same manager.
     */
    public static synchronized SkuManager getInstance(Context context, String key) {
        SkuManager manager = managers.get(key);
        if (manager == null) {
            manager = new SkuManager();
            managers.put(key, manager);
        }
        return manager;
    }

    public static synchronized void release(String key) {
        managers.remove(key);
    }

    public static SkuManager newInstance(Context context) {
        return new SkuManager();
    }
}
