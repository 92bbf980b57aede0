/*
 * Serializable screen-name tracking settings: a package-filtering flag and a package set. The
 * default disables filtering, and toString joins the set comma-separated.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
public class ScreenNameTrackingConfig internal constructor(
    /**
     * Flag for enabling whitelist.
     */
    public val isPackageFilteringEnabled: Boolean,

    /**
     * List of whitelisted packages.
     */
    public val whitelistedPackages: Set<String>,
) {
    internal companion object {
        /**
         * JvmStatic lets Java callers invoke defaultConfig directly on the class.
         */
        @JvmStatic
        fun defaultConfig(): ScreenNameTrackingConfig {
            return ScreenNameTrackingConfig(false, TRACKING_CONFIG_WHITE_LISTED_PACKAGES)
        }
    }

    override fun toString(): String {
        return "(isPackageFilteringEnabled=$isPackageFilteringEnabled," +
                " whitelistedPackages=${whitelistedPackages.joinToString()})"
    }
}
