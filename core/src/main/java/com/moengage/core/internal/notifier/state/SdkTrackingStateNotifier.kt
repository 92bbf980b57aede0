/*
 * Keeps a thread-safe set of tracking-state observers and sends each SDK enable, disable, opt-in
 * or opt-out change to all of them. Each public on... method builds a SdkTrackingStateData with
 * its state, false as the second argument and an empty extras map, then passes it to
 * notifyObservers.
 */
package com.moengage.core.internal.notifier.state

import com.moengage.core.LogLevel
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import java.util.Collections

internal class SdkTrackingStateNotifier(private val sdkInstance: SdkInstance) {

    private val tag = "Core_SdkTrackingStateNotifier"

    /**
     * Adding an observer equal to one already held registers it only once. The synchronized
     * wrapper guards single add and remove calls, but not iteration.
     */
    private val observers = Collections.synchronizedSet(
        mutableSetOf<SdkTrackingStateObserver>(),
    )

    fun addObserver(observer: SdkTrackingStateObserver) {
        try {
            observers.add(observer)
        } catch (ex: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, ex) {
                "$tag addObserver() : "
            }
        }
    }

    fun removeObserver(observer: SdkTrackingStateObserver) {
        try {
            observers.remove(observer)
        } catch (ex: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, ex) {
                "$tag removeObserver() : "
            }
        }
    }

    private fun notifyObservers(data: SdkTrackingStateData) {
        sdkInstance.logger.log {
            "$tag notifyObservers() : Notifying observers - $data"
        }

        try {
            // The set's own monitor is held while iterating, so add and remove calls from other
            // threads wait rather than change the set mid-loop.
            synchronized(observers) {
                observers.forEach { observer ->
                    try {
                        observer.onStateChange(data)
                    } catch (ex: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, ex) {
                            "$tag notifyObservers() : "
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, ex) {
                "$tag notifyObservers() : "
            }
        }
    }

    fun onSdkDisable() {
        notifyObservers(SdkTrackingStateData(SdkTrackingState.SDK_DISABLED, false, emptyDataMap()))
    }

    fun onSdkEnable() {
        notifyObservers(SdkTrackingStateData(SdkTrackingState.SDK_ENABLED, false, emptyDataMap()))
    }

    fun onDataTrackingOptIn() {
        notifyObservers(SdkTrackingStateData(SdkTrackingState.DATA_TRACKING_OPTED_IN, false, emptyDataMap()))
    }

    fun onDataTrackingOptOut() {
        notifyObservers(SdkTrackingStateData(SdkTrackingState.DATA_TRACKING_OPTED_OUT, false, emptyDataMap()))
    }
}
