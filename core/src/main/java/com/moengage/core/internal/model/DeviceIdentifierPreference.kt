package com.moengage.core.internal.model

/**
 * Which device identifiers may be tracked for an instance.
 */
internal data class DeviceIdentifierPreference(
    val isAndroidIdTrackingEnabled: Boolean,
    val isAdIdTrackingEnabled: Boolean,
    val isDeviceIdTrackingEnabled: Boolean
)
