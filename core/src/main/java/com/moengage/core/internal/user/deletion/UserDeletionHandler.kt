/*
 * Deletes the current user for one SDK instance. It checks that the SDK is enabled and the user
 * registered, flushes pending data and resets modules, then calls the delete API through the
 * repository. Only on success does it wipe local data, register for push and register the device
 * again, and start a new session. The result always reaches the listener on the main thread,
 * except on the two early returns. The deletionInProgress flag is set for the whole run and
 * cleared on both the success and exception paths.
 */
package com.moengage.core.internal.user.deletion

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.listeners.UserDeletionListener
import com.moengage.core.model.user.deletion.UserDeletionData

internal class UserDeletionHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_UserDeletionHandler"

    /**
     * Only this class writes the flag; other code can read it to see whether a deletion is
     * running.
     */
    internal var deletionInProgress: Boolean = false
        private set

    @WorkerThread
    @Synchronized
    fun deleteUser(context: Context, listener: UserDeletionListener) {
        try {
            sdkInstance.logger.log(
                message = {
                    "$tag deleteUser(): User Deletion process started"
                }
            )
            // Returns without calling the listener, so the caller gets no result in this case.
            if (!CoreUtils.isSdkEnabled(context, sdkInstance)
                || !CoreUtils.isUserRegistered(context, sdkInstance)
            ) {
                sdkInstance.logger.log(
                    message = { "$tag deleteUser(): SDK is disabled / User Not Registered" }
                )
                return
            }

            // A request discarded here also gets no listener callback.
            if (deletionInProgress) {
                sdkInstance.logger.log(
                    message = {
                        "$tag deleteUser(): User deletion is already in progress, discarding this request"
                    }
                )
                return
            }

            // Set before any flush or network work, so readers see the deletion as running from
            // its first side effect.
            updateUserDeletionInProgressState(true)
            // Runs before the API call. flushAndResetData catches its own errors, so a failed
            // flush does not stop the deletion.
            flushAndResetData(context)
            val userDeletionData = deleteUser(context)
            // Local data is cleared only after the server reports success. On failure, only what
            // flushAndResetData already reset is gone.
            if (userDeletionData.isSuccess) {
                sdkInstance.logger.log(
                    message = { "deleteUser(): reconfigure the SDK to initialize the user for new user" }
                )
                clearData(context)
                // Push registration, device registration and the new session run after clearData,
                // so they start from the cleared local state.
                PushManager.registerFcmForPush(context)
                CoreInstanceProvider.getControllerForInstance(sdkInstance).deviceAddHandler
                    .registerDevice(context)
                CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance)
                    .createNewSession()
            } else {
                sdkInstance.logger.log(
                    logLevel = LogLevel.ERROR,
                    message = { "deleteUser(): User deletion request failed, discard clear data" }
                )
            }
            // Cleared before the result is posted, so the listener already sees the flag as false.
            updateUserDeletionInProgressState(false)
            GlobalResources.mainThread.post {
                listener.onResult(userDeletionData)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                logLevel = LogLevel.ERROR,
                throwable = t,
                message = { "$tag deleteUser(): " }
            )
            updateUserDeletionInProgressState(false)
            val userDeletionData = UserDeletionData(
                accountMeta = CoreUtils.accountMetaForInstance(sdkInstance),
                isSuccess = false
            )
            GlobalResources.mainThread.post {
                listener.onResult(userDeletionData)
            }
        }
    }

    /**
     * Sends batched reports with the DELETE_USER trigger point and syncs and resets cards and
     * in-app data. It also clears push and push amp data and deletes the user session. Any
     * throwable is logged and swallowed.
     */
    private fun flushAndResetData(context: Context) {
        try {
            sdkInstance.logger.log(
                message = { "$tag flushAndResetData(): Flushing and Resetting User Data" }
            )
            ReportsManager.batchAndSyncData(
                context,
                sdkInstance,
                ReportSyncTriggerPoint.DELETE_USER
            )
            CardManager.syncAndResetData(context, sdkInstance)
            InAppManager.syncAndResetData(context, sdkInstance)
            PushManager.clearData(context, sdkInstance)
            PushAmpManager.clearData(context, sdkInstance)
            CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance)
                .deleteUserSession()
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                logLevel = LogLevel.ERROR,
                throwable = t,
                message = { "$tag flushAndResetData(): " }
            )
        }
    }

    /**
     * Exceptions from the repository are not caught here; they reach the catch block of the public
     * deleteUser.
     */
    private fun deleteUser(context: Context): UserDeletionData {
        sdkInstance.logger.log(
            message = { "$tag deleteUser(): Calling Delete User API" }
        )
        return CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).deleteUser()
    }

    /**
     * Wipes repository storage, files and module data, then notifies listeners of the deletion.
     * Errors are logged and swallowed, so the caller still reports success after a partial wipe.
     */
    @WorkerThread
    private fun clearData(context: Context) {
        try {
            sdkInstance.logger.log(
                message = { "$tag clearData(): Clearing User Data" }
            )
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearData()
            FileManager(context, sdkInstance).clearFiles()

            CardManager.clearData(context, sdkInstance)
            InAppManager.clearData(context, sdkInstance)
            PushManager.clearData(context, sdkInstance)
            PushAmpManager.clearData(context, sdkInstance)
            Notifier.onUserDeleted(sdkInstance)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                logLevel = LogLevel.ERROR,
                throwable = t,
                message = { "$tag clearData(): " }
            )
        }
    }

    /**
     * Every change to the flag goes through here, so each one is logged.
     */
    private fun updateUserDeletionInProgressState(isDeletionInProgress: Boolean) {
        sdkInstance.logger.log(
            message = {
                "updateUserDeletionInProgressState(): Set isDeleteUserInProgress: $isDeletionInProgress"
            }
        )
        deletionInProgress = isDeletionInProgress
    }
}
