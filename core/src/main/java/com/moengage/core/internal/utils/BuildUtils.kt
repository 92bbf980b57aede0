package com.moengage.core.internal.utils

import android.os.Build

/**
 * Returns the manufacturer of the device.
 * This value comes from the build system and identifies the device's manufacturer.
 *
 * Examples: "samsung", "google", "xiaomi"
 *
 * @return The device manufacturer string.
 */
internal fun deviceManufacturer(): String {
    // Build fields are read fresh on every call and are fixed for the device, so callers may cache
    // the results.
    return Build.MANUFACTURER
}

/**
 * Returns the model of the device.
 * This value comes from the build system and identifies the specific model of the device.
 *
 * Examples: "SM-G960F", "Pixel 4a"
 *
 * @return The device model string.
 */
internal fun getDeviceModel(): String {
    return Build.MODEL
}

/**
 * Returns the Android version string of the device.
 * This value comes from the build system and identifies the operating system version.
 *
 * Examples: "4.3", "5.0.1", "6.0"
 *
 * @return The OS version string (e.g., "4.3", "5.0.1", "6.0").
 */
internal fun getDeviceOsVersion(): String {
    return Build.VERSION.RELEASE
}

/**
 * Returns the Android API level of the device.
 * This value comes from the build system and identifies the SDK level of the operating system.
 *
 * @return The OS API level integer.
 */
internal fun getDeviceOsApiLevel(): Int {
    // The integer API level, the value to compare against Build.VERSION_CODES; RELEASE above is
    // only a display string.
    return Build.VERSION.SDK_INT
}

/**
 * Returns the industrial design name of the device.
 * This value comes from the build system.
 *
 * @return The device name.
 */
internal fun getDeviceName(): String {
    return Build.DEVICE
}

/**
 * Returns the name of the overall product.
 * This value comes from the build system.
 *
 * @return The product name.
 */
internal fun getDeviceProduct(): String {
    return Build.PRODUCT
}

/**
 * The device model, same as [getDeviceModel].
 */
@get:JvmName("deviceModel")
internal val deviceModel: String
    get() = getDeviceModel()

/**
 * The device API level, same as [getDeviceOsApiLevel].
 */
@get:JvmName("deviceOsApiLevel")
internal val deviceOsApiLevel: Int
    get() = getDeviceOsApiLevel()
