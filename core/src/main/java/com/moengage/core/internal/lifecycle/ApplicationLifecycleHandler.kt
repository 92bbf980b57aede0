package com.moengage.core.internal.lifecycle

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.data.ScreenNameTrackingHelper
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.permissions.trackNotificationPermissionState
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.model.AppBackgroundData

/**
 * App open and app close work of one SDK instance, run as jobs by CoreController.
 */
internal class ApplicationLifecycleHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_ApplicationLifecycleHandler"

    /**
     * Syncs the config, then, for an enabled SDK and a registered user, starts the session,
     * registers the device, tracks the notification permission and the screen names, and tells
     * the modules.
     */
    fun onAppOpen(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onAppOpen() : " }
            val controller = CoreInstanceProvider.getControllerForInstance(sdkInstance)
            controller.syncConfig(context)
            if (!isTrackingAllowed(context)) {
                sdkInstance.logger.log { "$tag onAppOpen() : SDK disabled or user not registered" }
                return
            }
            CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance).onAppOpen()
            controller.deviceAddHandler.registerDevice(context)
            trackNotificationPermissionState(context, sdkInstance)
            ScreenNameTrackingHelper(sdkInstance).trackScreenNames(context)
            PushManager.onAppOpen(context)
            PushAmpManager.onAppOpen(context, sdkInstance)
            RttManager.onAppOpen(context, sdkInstance)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAppOpen() : " }
        }
    }

    /**
     * Tells the background listeners and lets the registration retry scheduler end once its
     * waiting retries have run, then, for an enabled SDK, closes the session, tracks the app exit,
     * ends the first visit and syncs the data.
     */
    fun onAppClose(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onAppClose() : " }
            notifyBackgroundListeners(context)
            CoreInstanceProvider.getUserRegistrationHandlerForInstance(context, sdkInstance).onAppClose()
            if (!isTrackingAllowed(context)) {
                sdkInstance.logger.log { "$tag onAppClose() : SDK disabled or user not registered" }
                return
            }
            CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance).onAppClose()
            CoreInstanceProvider.getControllerForInstance(sdkInstance)
                .trackEvent(context, CoreConstants.MOE_APP_EXIT_EVENT, Properties())
            StorageProvider.getCommonStorageHelper().storeIsFirstAppOpen(context, false)
            ReportsManager.onAppClose(context, sdkInstance)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAppClose() : " }
        }
    }

    private fun isTrackingAllowed(context: Context): Boolean =
        CoreUtils.isSdkEnabled(context, sdkInstance) && sdkInstance.remoteConfig.isAppEnabled &&
            CoreUtils.isUserRegistered(context, sdkInstance)

    private fun notifyBackgroundListeners(context: Context) {
        val data = AppBackgroundData(CoreUtils.accountMetaForInstance(sdkInstance))
        CoreInstanceProvider.getCacheForInstance(sdkInstance).appBackgroundListeners.toList().forEach {
            try {
                it.onAppBackground(context, data)
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag notifyBackgroundListeners() : " }
            }
        }
    }
}
