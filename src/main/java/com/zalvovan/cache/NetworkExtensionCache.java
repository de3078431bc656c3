package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that the maker's servers attach to the session (such as NMCharacterID), by key.
 */
public class NetworkExtensionCache {

    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    private final Map<String, String> values = new HashMap<>();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    public synchronized String get(String key) {
        return values.get(key);
    }
}
