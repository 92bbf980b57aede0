/*
 * Runs the logout sequence for one SDK instance on a worker thread. It tells observers that logout
 * started, tracks the logout event and syncs pending reports, then clears each optional module's
 * data and the instance's files. After that it deletes the session and the cached data, registers
 * the device again and opens a new session if the app is in the foreground. The order matters: the
 * logout event has to be stored and synced before the data is cleared. Logout listeners are called
 * last, on the main thread.
 */
package com.moengage.core.internal

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.Properties
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.inbox.InboxManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.model.LogoutData

/**
 * Logs the current user out: the logout event and pending data are sent, the user's data is
 * cleared and the device is registered again for the next user.
 */
internal class LogoutHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_LogoutHandler"

    @WorkerThread
    fun handleLogout(context: Context, isForcedLogout: Boolean) {
        try {
            sdkInstance.logger.log { "$tag handleLogout() : Logout process started, forced: $isForcedLogout" }
            // When the SDK is disabled, every step is skipped, including the start and completion
            // notifications.
            if (!CoreUtils.isSdkEnabled(context, sdkInstance)) {
                sdkInstance.logger.log { "$tag handleLogout() : SDK disabled." }
                return
            }
            Notifier.onLogoutStarted(sdkInstance, isForcedLogout)
            // This is tracked before the batch-and-sync below, so the logout event goes out with
            // the user's other pending data.
            trackLogoutEvent(context, isForcedLogout)
            ReportsManager.batchAndSyncData(
                context,
                sdkInstance,
                if (isForcedLogout) ReportSyncTriggerPoint.FORCE_LOGOUT else ReportSyncTriggerPoint.USER_LOGOUT
            )
            CardManager.clearData(context, sdkInstance)
            InAppManager.clearData(context, sdkInstance)
            InboxManager.clearData(context, sdkInstance)
            PushAmpManager.clearData(context, sdkInstance)
            RttManager.clearData(context, sdkInstance)
            FileManager(context, sdkInstance).clearFiles()
            val analyticsHandler = CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance)
            // The old session is deleted here and a new one may be created further down, so the
            // next user never continues the previous user's session.
            analyticsHandler.deleteUserSession()
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.clearCachedData()
            // This runs after the cached data has been cleared, so the registration is done
            // without the previous user's cached state.
            CoreInstanceProvider.getControllerForInstance(sdkInstance).deviceAddHandler.registerDevice(context)
            if (MoEAppStateHelper.isAppForeground()) analyticsHandler.createNewSession()
            Notifier.onLogoutCompleted(sdkInstance, isForcedLogout)
            notifyLogoutCompleteListeners()
            sdkInstance.logger.log { "$tag handleLogout() : Logout process complete." }
        } catch (t: Throwable) {
            // A failure at any step skips all later steps, such as re-registration and the
            // completion notifications; the error is only logged.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag handleLogout() : " }
        }
    }

    private fun trackLogoutEvent(context: Context, isForcedLogout: Boolean) {
        val properties = Properties().setNonInteractive()
        if (isForcedLogout) {
            properties.addAttribute(
                CoreConstants.EVENT_ATTRIBUTE_NAME_LOGOUT_TYPE,
                CoreConstants.EVENT_ATTRIBUTE_VALUE_LOGOUT_TYPE_FORCED
            )
        }
        CoreInstanceProvider.getControllerForInstance(sdkInstance).dataHandler
            .trackEvent(context, CoreConstants.EVENT_LOGOUT, properties)
    }

    private fun notifyLogoutCompleteListeners() {
        // toSet makes a snapshot, so the loop on the main thread walks a fixed copy rather than
        // the live collection; any duplicate listeners are also merged.
        val listeners = CoreInstanceProvider.getCacheForInstance(sdkInstance).logoutListeners.toSet()
        if (listeners.isEmpty()) return
        val data = LogoutData(CoreUtils.accountMetaForInstance(sdkInstance))
        // Each listener's exception is caught separately, so one failing listener does not stop
        // the others from being called.
        CoreUtils.postOnMainThread {
            for (listener in listeners) {
                try {
                    listener.logoutComplete(data)
                } catch (t: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag notifyLogoutCompleteListeners() : " }
                }
            }
        }
    }
}
