/*
 * Names the SDK enable/disable and data-tracking opt-in/opt-out changes that tracking observers
 * receive.
 */
package com.moengage.core.internal.notifier.state

internal enum class SdkTrackingState {
    SDK_ENABLED,
    SDK_DISABLED,
    DATA_TRACKING_OPTED_OUT,
    DATA_TRACKING_OPTED_IN,
}
