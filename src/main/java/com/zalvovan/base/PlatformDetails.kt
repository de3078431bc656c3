package com.zalvovan.base

import com.zalvovan.core.ConfigurationImpl

/**
 * Where the maker's platform is: the gateway address from the configuration.
 */
object PlatformDetails {
    fun getGateWayUrl(): String? = ConfigurationImpl.getInstance().gatewayUrl
}
