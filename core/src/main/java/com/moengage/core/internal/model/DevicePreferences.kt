package com.moengage.core.internal.model

/**
 * Preferences of the device user that the SDK honours.
 *
 * @property isDataTrackingOptedOut true when the user opted out of data tracking.
 */
data class DevicePreferences(val isDataTrackingOptedOut: Boolean)
