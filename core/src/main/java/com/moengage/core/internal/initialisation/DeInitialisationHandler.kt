/*
 * Decides whether an SDK instance's init config is unusable and, if it is, tears that instance
 * down. shouldDeInitializeSDK runs three config checks in a chain, each reporting failure through
 * validate, and returns true when any check fails. deInitialiseSDK, under a class-wide lock,
 * detaches lifecycle observers and controller callbacks. It then hands the rest of the teardown to
 * the task handler's cancelAllJobs callback: module de-initialisation first, then removal of
 * per-instance caches, then removal from SdkInstanceManager.
 */
package com.moengage.core.internal.initialisation

import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.exceptions.ModuleMissingError
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.debugger.validate
import com.moengage.core.internal.debugger.crashtracker.CrashSyncHandler
import com.moengage.core.internal.featureusage.FeaturesUsageTracker
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.security.SecurityManager
import com.moengage.core.internal.state.SdkOperationBlockerManager
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.utils.CoreUtility
import com.moengage.core.model.IntegrationPartner

/**
 * Wraps one SdkInstance; every check and teardown step reads its config, logger, task handler or
 * instance id.
 */
internal class DeInitialisationHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_DeInitialisationHandler"

    @WorkerThread
    fun shouldDeInitializeSDK(): Boolean {
        sdkInstance.logger.log {
            "$tag shouldDeInitializeSDK(): "
        }
        // The && chain short-circuits, so if the network check fails, the storage and partner
        // checks and their validate calls are skipped. Example: storage encryption on without the
        // security module makes the storage check false, so the negation returns true.
        return !(isValidNetworkConfiguration(sdkInstance.initConfig.networkRequestConfig) &&
            isValidStorageConfiguration(sdkInstance.initConfig.storageSecurityConfig) &&
            isValidIntegrationPartnerConfiguration(sdkInstance.initConfig.integrationPartner))
    }

    @Suppress("LongMethod")
    @WorkerThread
    fun deInitialiseSDK(application: Application) {
        try {
            // Locks on the class object, so teardowns of different instances in the process do not
            // overlap while this block runs.
            synchronized(DeInitialisationHandler::class) {
                sdkInstance.logger.log { "$tag deInitialiseSDK() : DeInitialisation started" }
                LifecycleManager.deInitialiseObservers(application)
                CoreInstanceProvider.getControllerForInstance(sdkInstance)
                    .removeObserverCallbacks(application)
                // The remaining steps run in the callback handed to cancelAllJobs. Their order
                // matters: both deInitialiseModulesIfRequired and removeCache test whether this is
                // the last registered instance, which only holds before removeInstance drops it.
                sdkInstance.taskHandler.cancelAllJobs {
                    sdkInstance.logger.log { "$tag executorShutdown(): " }
                    deInitialiseModulesIfRequired(application)
                    removeCache()
                    SdkInstanceManager.removeInstance(sdkInstance)
                }
                sdkInstance.logger.log(LogLevel.INFO) { "$tag deInitialiseSDK(): DeInitialisation completed" }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                "$tag deInitialiseSDK() : "
            }
        }
    }

    private fun removeCache() {
        try {
            sdkInstance.logger.log { "$tag removeCache() : " }
            val instanceId = sdkInstance.instanceMeta.instanceId
            CoreInstanceProvider.removeInstance(instanceId)
            FeaturesUsageTracker.removeInstance(instanceId)
            AuthenticationHandler.removeInstance(instanceId)
            CrashSyncHandler.removeInstance(instanceId)
            StorageProvider.removeDataAccessorForInstance(instanceId)
            SdkOperationBlockerManager.removeInstance(instanceId)
            // The size check still counts this instance, because it leaves SdkInstanceManager only
            // after this method returns, so a count of 1 means it is the last one.
            Notifier.clearInstance(instanceId, SdkInstanceManager.getAllInstances().size == 1)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                "$tag removeCache() : "
            }
        }
    }

    private fun deInitialiseModulesIfRequired(application: Application) {
        try {
            sdkInstance.logger.log { "$tag deInitialiseModulesIfRequired() : " }
            // With one instance left (this one), global reporting state is torn down too; with two
            // or more, only this instance is notified.
            val shouldDeInitialiseGlobalInstance = SdkInstanceManager.getAllInstances().size == 1
            if (shouldDeInitialiseGlobalInstance) {
                ReportsManager.deInitialise(application.applicationContext)
            }
            Notifier.notifySdkDeInitialised(sdkInstance, shouldDeInitialiseGlobalInstance)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                "$tag deInitialiseModulesIfRequired(): "
            }
        }
    }

    @VisibleForTesting
    internal fun isValidNetworkConfiguration(networkConfig: NetworkRequestConfig): Boolean {
        val networkDataSecurityConfig = networkConfig.networkDataSecurityConfig
        // Is true at once when payload encryption is off; otherwise the key for the current
        // environment (debug in test, release otherwise) must be non-blank and the security module
        // present.
        val isPayloadEncryptionEnabled = !networkDataSecurityConfig.isEncryptionEnabled ||
            run {
                val encryptionKey = if (sdkInstance.instanceMeta.isTestEnvironment) {
                    networkDataSecurityConfig.encryptionEncodedDebugKey
                } else {
                    networkDataSecurityConfig.encryptionEncodedReleaseKey
                }
                val hasValidKeys = encryptionKey.isNotBlank()
                // Both validate calls run before the result is combined, so a blank key and a
                // missing module are each reported.
                IllegalStateException("Encryption Key can't be empty when the API Encryption is enabled")
                    .validate { hasValidKeys }
                ModuleMissingError("API Encryption enabled but Security Module Missing")
                    .validate { SecurityManager.hasModule() }
                hasValidKeys && SecurityManager.hasModule()
            }

        val networkAuthorizationConfig = networkConfig.networkAuthorizationConfig
        // Branch order matters: shouldEnableForAllUsers without isJwtEnabled is caught first, so
        // the module check applies only when JWT is on. Example: shouldEnableForAllUsers true and
        // isJwtEnabled false give false whatever the module state.
        val isAuthorizationConfigValid = when {
            networkAuthorizationConfig.shouldEnableForAllUsers &&
                !networkAuthorizationConfig.isJwtEnabled -> {
                IllegalStateException(
                    "To enable JWT Authorization for all users, " +
                        "isJwtEnabled should be true in NetworkAuthorizationConfig",
                ).validate()
                false
            }

            networkAuthorizationConfig.isJwtEnabled &&
                !SecurityManager.hasModule() -> {
                ModuleMissingError("JWT Authorization enabled but Security Module Missing").validate()
                false
            }

            else -> {
                true
            }
        }
        return isPayloadEncryptionEnabled && isAuthorizationConfigValid
    }

    @VisibleForTesting
    internal fun isValidStorageConfiguration(storageSecurityConfig: StorageSecurityConfig): Boolean {
        val storageEncryptionConfig = storageSecurityConfig.storageEncryptionConfig
        // Valid when storage encryption is off, or when it is on and the security module is
        // present.
        val isValidStorageSecurityConfig =
            !storageEncryptionConfig.isEncryptionEnabled || SecurityManager.hasModule()
        ModuleMissingError(
            "Security Module is missing. Cannot enable Storage Encryption.",
        ).validate { isValidStorageSecurityConfig }
        return isValidStorageSecurityConfig
    }

    @VisibleForTesting
    internal fun isValidIntegrationPartnerConfiguration(integrationPartner: IntegrationPartner?): Boolean {
        // Only the two named partners need a class on the classpath; null, meaning no partner is
        // configured, counts as valid.
        val isValidIntegrationPartnerConfig = when (integrationPartner) {
            IntegrationPartner.M_PARTICLE -> CoreUtility().verifyClassOnPath(
                arrayOf(CoreConstants.M_PARTICLE_KIT_CLASS_PATH),
            )
            IntegrationPartner.SEGMENT -> CoreUtility().verifyClassOnPath(
                arrayOf(CoreConstants.SEGMENT_DESTINATION_CLASS_PATH),
            )
            else -> true
        }
        ModuleMissingError(
            "Integration artifact is missing for: $integrationPartner",
        ).validate { isValidIntegrationPartnerConfig }
        return isValidIntegrationPartnerConfig
    }
}
