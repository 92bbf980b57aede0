/*
 * Hands the current device id to a caller's listener once the SDK instance is ready. The public
 * getDeviceId stores the listener, then starts a fetch only if the instance's core cache reports
 * it is initialised. Otherwise it only logs, and a later call to onInitialised starts the fetch.
 * The fetch runs as a job on the instance's task handler. It reads the current user id from the
 * repository and delivers it, with the account meta, on the main thread.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.exceptions.SdkNotInitializedException
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.listeners.OnDeviceIdAvailableListener
import com.moengage.core.model.user.registration.UserInformation

class DeviceIdHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {

    private val tag = "Core_MoEngageDeviceIdHandler"

    /**
     * Holds only the latest listener, so a second call to getDeviceId(listener) replaces it before
     * any pending job reads it.
     */
    private lateinit var onDeviceIdAvailableListener: OnDeviceIdAvailableListener

    @Throws(SdkNotInitializedException::class)
    fun getDeviceId(listener: OnDeviceIdAvailableListener) {
        Logger.print { "$tag getDeviceId(): will get device Id" }
        val coreCache = CoreInstanceProvider.getCacheForInstance(sdkInstance)
        this.onDeviceIdAvailableListener = listener
        if (!coreCache.instanceState.isInitialized())
            Logger.print {
                "$tag getDeviceId(): SDK instance for " +
                        "appId: ${sdkInstance.instanceMeta.instanceId} " +
                        "is not completed yet. Will try to fetch the device " +
                        "id after the instance initialisation is complete."
            }
        else getDeviceId()
        Logger.print { "$tag getDeviceId(): completed" }
    }

    fun onInitialised() {
        getDeviceId()
    }

    private fun getDeviceId() {
        sdkInstance.logger.log { "$tag getDeviceId(): will get the device id." }
        try {
            sdkInstance.taskHandler.submit(Job(TAG_GET_DEVICE_ID, false) {
                try {

                    // Covers onInitialised running before any listener was registered; the job
                    // then ends without reading the repository.
                    if (!::onDeviceIdAvailableListener.isInitialized) return@Job

                    val deviceId = CoreInstanceProvider.getRepositoryForInstance(
                        context,
                        sdkInstance
                    ).getCurrentUserId()

                    CoreUtils.postOnMainThread {
                        onDeviceIdAvailableListener.onAvailable(
                            UserInformation(
                                CoreUtils.accountMetaForInstance(sdkInstance),
                                deviceId
                            )
                        )
                    }
                } catch (t: Throwable) {
                    // Any failure inside the job is logged and the listener is not called.
                    sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getCurrentUserId(): " }
                }
            })
        } catch (t: Throwable) {
            // Failures while submitting the job are logged here instead of reaching the caller.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getCurrentUserId(): " }
        }
    }
}
