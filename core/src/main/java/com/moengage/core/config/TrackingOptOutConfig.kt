package com.moengage.core.config

import com.moengage.core.internal.serializers.TrackingOptOutConfigSerializer
import kotlinx.serialization.Serializable

/**
 * Holds a fully qualified class name as plain text; moving or renaming that activity class will
 * not update this entry.
 */
internal val defaultOptOutActivities = setOf("com.moengage.pushbase.internal.activity.PermissionActivity")

/**
 * Configuration for the tracking the app opts out of.
 *
 * @property isCarrierTrackingEnabled true to track the network carrier.
 * @property isDeviceAttributeTrackingEnabled true to track device attributes.
 * @property optOutActivities activities whose screen names are not tracked.
 * @property screenNameTrackingConfig configuration for screen name tracking.
 */
@Serializable(with = TrackingOptOutConfigSerializer::class)
class TrackingOptOutConfig @JvmOverloads constructor(
    val isCarrierTrackingEnabled: Boolean,
    val isDeviceAttributeTrackingEnabled: Boolean,
    val optOutActivities: Set<Class<*>>,
    val screenNameTrackingConfig: ScreenNameTrackingConfig = ScreenNameTrackingConfig.defaultConfig()
) {

    /**
     * Names of the activities whose screen names are not tracked, the SDK's own included.
     */
    internal val optedOutActivities: Set<String> =
        optOutActivities.map { it.name }.toSet() + defaultOptOutActivities

    override fun toString(): String {
        return "(isCarrierTrackingEnabled=$isCarrierTrackingEnabled, " +
            "isDeviceAttributeTrackingEnabled=$isDeviceAttributeTrackingEnabled, " +
            "optOutActivities=$optOutActivities, screenNameTrackingConfig=$screenNameTrackingConfig)"
    }

    companion object {
        @JvmStatic
        fun defaultConfig() = TrackingOptOutConfig(
            TRACKING_CONFIG_DEFAULT_CARRIER_TRACKING_STATE,
            TRACKING_CONFIG_DEFAULT_DEVICE_ATTRIBUTE_TRACKING_STATE,
            TRACKING_CONFIG_DEFAULT_OPTED_OUT_ACTIVITIES,
            ScreenNameTrackingConfig.defaultConfig()
        )
    }
}
