package com.moengage.core.internal.data.device

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.TAG_DEVICE_ADD
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils

/**
 * Registers the device (device add) with the backend once per registration state: a device that
 * is registered is not added again until the state is reset, except to send a changed data
 * tracking preference. One request runs at a time.
 */
internal class DeviceAddHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_DeviceAddHandler"

    private val lock = Any()

    private var isDeviceAddInProgress = false

    private var isDeviceAddPending = false

    private var isRegistrationPending = false

    /**
     * Queues a device add unless the device is registered; a failed one is tried again on the
     * next call.
     */
    fun registerDevice(context: Context) {
        if (CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isDeviceRegistered()) {
            sdkInstance.logger.log { "$tag registerDevice() : Device already registered." }
            return
        }
        initiateDeviceAdd(context, isForced = false)
    }

    /**
     * Sends the changed data tracking preference; the device add payload carries it.
     */
    fun registerGdprOptOut(context: Context) {
        sdkInstance.logger.log { "$tag registerGdprOptOut() : " }
        initiateDeviceAdd(context, isForced = true)
    }

    /**
     * The registration of the user also registers the device.
     */
    fun updateDeviceRegistrationState(context: Context, isRegistered: Boolean) {
        sdkInstance.logger.log { "$tag updateDeviceRegistrationState() : $isRegistered" }
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .storeDeviceRegistrationState(isRegistered)
    }

    /**
     * Dropped when the instance may not send data; one asked for while another is in progress is
     * sent when that one ends, unless it only registers the device id that one sent.
     */
    private fun initiateDeviceAdd(context: Context, isForced: Boolean) {
        try {
            sdkInstance.logger.log { "$tag initiateDeviceAdd() : " }
            if (!canRegisterDevice(context)) return
            synchronized(lock) {
                if (isDeviceAddInProgress) {
                    sdkInstance.logger.log { "$tag initiateDeviceAdd() : Device add in progress." }
                    if (isForced) isDeviceAddPending = true else isRegistrationPending = true
                    return
                }
                isDeviceAddInProgress = true
            }
            val isQueued = sdkInstance.taskHandler.execute(Job(TAG_DEVICE_ADD, false) {
                deviceAdd(context)
            })
            if (!isQueued) synchronized(lock) { isDeviceAddInProgress = false }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag initiateDeviceAdd() : " }
        }
    }

    private fun canRegisterDevice(context: Context): Boolean {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        return sdkInstance.remoteConfig.isAppEnabled && repository.isSdkEnabled() &&
            CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance) &&
            CoreUtils.isUserRegistered(context, sdkInstance)
    }

    private fun deviceAdd(context: Context) {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        do {
            val deviceId = repository.getCurrentUserId()
            try {
                val isRegistered = repository.deviceAdd()
                sdkInstance.logger.log { "$tag deviceAdd() : Device registered: $isRegistered" }
                repository.storeDeviceRegistrationState(isRegistered)
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deviceAdd() : " }
            }
            // A device add asked for meanwhile (e.g. the new device id after logout) goes out now.
            val isPending = synchronized(lock) {
                (isDeviceAddPending || isRegistrationPending && deviceId != repository.getCurrentUserId()).also {
                    isDeviceAddPending = false
                    isRegistrationPending = false
                    isDeviceAddInProgress = it
                }
            }
        } while (isPending)
    }
}
