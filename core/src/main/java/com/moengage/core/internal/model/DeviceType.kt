package com.moengage.core.internal.model

/**
 * Represents supported devices
 */
internal enum class DeviceType {

    /**
     * Mobile Devices
     */
    MOBILE,

    /**
     * Devices with tablet dimensions and capabilities
     */
    TABLET,

    /**
     * TVs
     */
    TV
}
