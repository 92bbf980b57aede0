/*
 * Maps the process moving to the foreground or background onto the SDK instance's app open and
 * close. Each callback first notifies the instance's listeners through Notifier, then hands the
 * context held since construction to the controller. A failure in either step is logged and never
 * propagates to the lifecycle owner.
 */
package com.moengage.core.internal.lifecycle

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier

/**
 * Observes the app process for one SDK instance: the app coming to the foreground opens the app
 * and going to the background closes it.
 */
internal class ApplicationLifecycleObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : DefaultLifecycleObserver {

    private val tag = "Core_ApplicationLifecycleObserver"

    override fun onStart(owner: LifecycleOwner) {
        sdkInstance.logger.log { "$tag onStart() : " }
        try {
            // Foreground listeners are told before the app open work is started.
            Notifier.notifyAppForeground(sdkInstance)
            CoreInstanceProvider.getControllerForInstance(sdkInstance).onAppOpen(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStart() : " }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        sdkInstance.logger.log { "$tag onStop() : " }
        try {
            // Background listeners are told before the app close work is started.
            Notifier.notifyAppBackground(sdkInstance)
            CoreInstanceProvider.getControllerForInstance(sdkInstance).onAppClose(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStop() : " }
        }
    }
}
