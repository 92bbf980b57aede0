package com.moengage.core.config

import kotlinx.serialization.Serializable

/**
 * Config class used for configuring encryption behaviour of network requests used by MoEngage SDK.
 *
 */
@Serializable
class NetworkRequestConfig @JvmOverloads constructor(
    var networkDataSecurityConfig: NetworkDataSecurityConfig,
    var networkAuthorizationConfig: NetworkAuthorizationConfig,
    val shouldCacheConnection: Boolean = NETWORK_REQUEST_DEFAULT_CONNECTION_CACHE_CONFIG,
    val domainConfig: DomainConfig = DomainConfig.defaultConfig()
) {

    /**
     * Constructs a NetworkRequestConfig instance with the specified [NetworkDataSecurityConfig].
     *
     * @param networkDataSecurityConfig The network data security configuration to be set.
     */
    constructor(networkDataSecurityConfig: NetworkDataSecurityConfig) : this(
        networkDataSecurityConfig,
        NetworkAuthorizationConfig.defaultConfig()
    )

    /**
     * Mirrors the constructor above. Data security falls back to its default (encryption off)
     * while authorization takes the caller's value.
     */
    constructor(networkAuthorizationConfig: NetworkAuthorizationConfig) : this(
        NetworkDataSecurityConfig.defaultConfig(),
        networkAuthorizationConfig
    )

    /**
     * Delegates to each nested config's toString, so the output format follows those classes.
     */
    override fun toString(): String {
        return "NetworkRequestConfig(networkDataSecurityConfig=$networkDataSecurityConfig, networkAuthorizationConfig=$networkAuthorizationConfig, " +
            "shouldCacheConnection=$shouldCacheConnection, domainConfig=$domainConfig)"
    }

    companion object {
        /**
         * Returns the instance of [NetworkRequestConfig] with default params
         * @return Default config object
         */
        @JvmStatic
        fun defaultConfig(): NetworkRequestConfig {
            // Each call builds fresh nested configs and both fields are vars, so changing one
            // default instance never affects another.
            return NetworkRequestConfig(
                NetworkDataSecurityConfig.defaultConfig(),
                NetworkAuthorizationConfig.defaultConfig()
            )
        }
    }
}
