package com.moengage.core.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.config.TrackingOptOutConfig
import com.moengage.core.internal.location.GeofenceManager
import com.moengage.core.internal.model.ComplianceType
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.state.evaluateSdkStatus
import com.moengage.core.model.SdkState

internal class ComplianceHelper(private val sdkInstance: SdkInstance) {

    /**
     * Clears the instance's cached data and removes geofences in the background. Unless the
     * compliance type is GDPR, the analytics handler is also told that the SDK was disabled.
     */
    fun clearData(context: Context, complianceType: ComplianceType) {
        sdkInstance.taskHandler.submitRunnable {
            try {
                sdkInstance.logger.log {
                    "$tag clearData() : "
                }
                val coreRepository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                coreRepository.clearCachedData()
                if (complianceType != ComplianceType.GDPR) {
                    CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance).onSdkDisabled()
                }
                GeofenceManager.removeGeoFences(context, sdkInstance)
            } catch (e: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, e) {
                    "$tag clearData() : "
                }
            }
        }
    }

    fun updateFeatureStatus(context: Context, sdkStatus: SdkStatus) {
        sdkInstance.taskHandler.submitRunnable {
            // Unlike clearData(), this task catches nothing. The status is persisted before the
            // authorization handler is told of the change.
            val coreRepository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            coreRepository.storeSdkStatus(sdkStatus)
            sdkInstance.evaluateSdkStatus(context)
            CoreInstanceProvider.getAuthorizationHandlerInstance(context, sdkInstance)
                .onSdkStateChanged(sdkStatus)
        }
    }

    fun enableSdk(context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag enableSdk() : "
            }
            // The stored status is read before the enabled status is queued, so onSdkEnabled()
            // fires only when the SDK was disabled before this call.
            val isCurrentlyDisabled = !CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getSdkStatus().isEnabled
            if (isCurrentlyDisabled) CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance).onSdkEnabled()
            updateFeatureStatus(context, SdkStatus(isEnabled = true))
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag enableSdk() : "
            }
        }
    }

    /**
     * Disables the SDK for this instance and clears its cached data.
     */
    fun disableSdk(context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag disableSdk() : "
            }
            // The disabled status and the data clearing are queued as two separate background
            // tasks, in this order.
            updateFeatureStatus(context, SdkStatus(isEnabled = false))
            clearData(context, ComplianceType.OTHER)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag disableSdk() : "
            }
        }
    }

    /**
     * Applies the [sdkState] passed at initialisation when it differs from the stored status.
     */
    fun updateSdkState(context: Context, sdkState: SdkState) {
        val isEnabled = sdkState == SdkState.ENABLED
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        if (repository.getSdkStatus().isEnabled == isEnabled) {
            return
        }
        if (isEnabled) {
            enableSdk(context)
        } else {
            // Stored at once: what initialisation starts next (the config sync) must see it.
            repository.storeSdkStatus(SdkStatus(isEnabled = false))
            disableSdk(context)
        }
    }

    /**
     * Enables data tracking for the instance and clears its cached data. If the instance was
     * opted out of data tracking before, the preference change is registered.
     */
    fun enableDataTracking(context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag enableDataTracking() : "
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val wasDataTrackingOptedOut = repository.getDevicePreferences().isDataTrackingOptedOut
            // The opt-out state is read before this write so that the change is registered only
            // when tracking was actually opted out before. If storage and API calls are disabled,
            // the write is skipped but the old value still decides the notification.
            updateDataTrackingState(context, false)
            // GDPR is passed so that clearData() skips the analytics handler's onSdkDisabled().
            // Only the SDK-wide disable path reports that.
            clearData(context, ComplianceType.GDPR)
            if (wasDataTrackingOptedOut) {
                // Queued behind the clearing, so that the device add carries the new device id.
                sdkInstance.taskHandler.submitRunnable { notifyDataTrackingPreferenceChange(context, sdkInstance) }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag enableDataTracking() : "
            }
        }
    }

    /**
     * Disables data tracking for the instance. If the instance was not opted out of data
     * tracking before, the preference change is registered.
     */
    fun disableDataTracking(context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag disableDataTracking() : "
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // This is read before the opt-out is stored, so the change is registered only on a
            // switch from opted-in to opted-out.
            val wasDataTrackingOptedOut = repository.getDevicePreferences().isDataTrackingOptedOut
            updateDataTrackingState(context, true)
            updateInstanceConfig(context)
            if (!wasDataTrackingOptedOut) {
                notifyDataTrackingPreferenceChange(context, sdkInstance)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag disableDataTracking() : "
            }
        }
    }

    /**
     * Registers the GDPR opt-out change through the device add handler.
     */
    private fun notifyDataTrackingPreferenceChange(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "$tag notifyDataTrackingPreferenceChange() : "
        }
        CoreInstanceProvider.getControllerForInstance(sdkInstance).deviceAddHandler.registerGdprOptOut(context)
    }

    /**
     * Updates the instance's data tracking state
     */
    private fun updateDataTrackingState(context: Context, isDataTrackingOptedOut: Boolean) {
        // When storage and API calls are not allowed, this returns quietly and nothing is stored.
        if (!CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)) {
            return
        }
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        repository.storeDataTrackingPreference(isDataTrackingOptedOut)
    }

    /**
     * This method updates instance config for current session to reflect
     * current state.
     */
    fun updateInstanceConfig(context: Context) {
        sdkInstance.logger.log {
            "$tag updateInstanceConfig() : "
        }
        GeofenceManager.stopGeofenceMonitoring(context, sdkInstance)
        // This rebuilds the config for the current session only. It keeps the carrier flag and the
        // opt-out activities and forces the middle argument to false.
        sdkInstance.initConfig.trackingOptOut = TrackingOptOutConfig(
            sdkInstance.initConfig.trackingOptOut.isCarrierTrackingEnabled,
            false, sdkInstance.initConfig.trackingOptOut.optOutActivities
        )
        // Android Id tracking is also switched off as part of the opted-out state.
        disableAndroidIdTracking(context)
    }

    /**
     * This method enables Android Id tracking for the specified instance
     */
    fun enableAndroidIdTracking(context: Context) {
        sdkInstance.taskHandler.submitRunnable {
            // This gate runs inside the background task, so it is checked when the task runs, not
            // when it is submitted. The same holds for the other Id tracking methods.
            if (!CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)) {
                return@submitRunnable
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.storeAndroidIdTrackingState(true)
        }
    }

    /**
     * This method disables Android Id tracking for the specified instance
     */
    fun disableAndroidIdTracking(context: Context) {
        sdkInstance.taskHandler.submitRunnable {
            if (!CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)) {
                return@submitRunnable
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.storeAndroidIdTrackingState(false)
        }
    }

    /**
     * This method enables Ad Id tracking for the specified instance
     */
    fun enableAdIdTracking(context: Context) {
        sdkInstance.taskHandler.submitRunnable {
            if (!CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)) {
                return@submitRunnable
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.storeAdIdTrackingState(true)
        }
    }

    /**
     * This method disables Ad Id tracking for the specified instance
     */
    fun disableAdIdTracking(context: Context) {
        sdkInstance.taskHandler.submitRunnable {
            if (!CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)) {
                return@submitRunnable
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.storeAdIdTrackingState(false)
        }
    }

    /**
     * This prefix starts every log message from this class.
     */
    private val tag = "Core_ComplianceHelper"
}
