/*
 * Static entry points that hand the game ConfigurationImpl's zone, SDK type and game code, each
 * read at call time from the singleton's current values.
 */
package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * The SDK's configuration as the game reads it.
 */
public class Configuration {

    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    public static String getSDKType() {
        return ConfigurationImpl.getInstance().getSDKType();
    }

    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }
}
