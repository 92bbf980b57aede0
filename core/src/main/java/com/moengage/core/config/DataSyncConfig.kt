/*
 * Holds the data sync settings as a serializable value: whether periodic and background sync are
 * on and the periodic interval, with a factory for the default settings.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
class DataSyncConfig(
    val isPeriodicSyncEnabled: Boolean,
    val periodicSyncInterval: Long,
    val isBackgroundSyncEnabled: Boolean,
) {
    // Builds the config with a periodic sync interval of -1.
    constructor(isPeriodicSyncEnabled: Boolean, isBackgroundSyncEnabled: Boolean) :
        this(isPeriodicSyncEnabled, DATA_SYNC_CONFIG_DEFAULT_PERIODIC_SYNC_INTERVAL, isBackgroundSyncEnabled)

    /**
     * Lists all three fields in declaration order, with no class name before the parentheses.
     */
    override fun toString(): String {
        return "(isPeriodicSyncEnabled=$isPeriodicSyncEnabled, periodicSyncInterval=$periodicSyncInterval, isBackgroundSyncEnabled=$isBackgroundSyncEnabled)"
    }

    companion object {
        @JvmStatic
        public fun defaultConfig() =
            DataSyncConfig(
                isPeriodicSyncEnabled = true,
                periodicSyncInterval = DATA_SYNC_CONFIG_DEFAULT_PERIODIC_SYNC_INTERVAL,
                isBackgroundSyncEnabled = true,
            )
    }
}
