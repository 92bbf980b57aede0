package com.moengage.core.internal.notifier.state

import com.moengage.core.internal.notifier.BaseObserver

/**
 * Observer for the [SdkTrackingState] changes sent by [SdkTrackingStateNotifier].
 */
internal interface SdkTrackingStateObserver : BaseObserver {
    fun onStateChange(data: SdkTrackingStateData)
}
