/*
 * Creates and starts one SDK instance from a MoEngage builder. Under a lock it checks the app id,
 * builds an SdkInstance and registers it with SdkInstanceManager, returning null when registration
 * is refused. For an accepted instance it queues a background job that validates the config, may
 * de-initialise, sets up storage, logging, environment, encryption key and compliance state, loads
 * remote config from disk and starts the feature managers, then notifies the listener on the main
 * thread. Lifecycle callbacks go through a separate runnable, and observers are registered
 * synchronously. Most private helpers catch and log any Throwable, so one failing step does not
 * stop the later ones.
 */
package com.moengage.core.internal.initialisation

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.moengage.core.LogLevel
import com.moengage.core.MoEngage
import com.moengage.core.config.LogConfig
import com.moengage.core.exceptions.ModuleMissingError
import com.moengage.core.internal.ComplianceHelper
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.TAG_INITIALISATION
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.debugger.crashtracker.CrashTrackerManager
import com.moengage.core.internal.debugger.validate
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.formatAppId
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.logger.RemoteLogManager
import com.moengage.core.internal.logger.encodeSerializableData
import com.moengage.core.internal.logger.isDebuggerLoggingEnabled
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.DebuggerLogConfig
import com.moengage.core.internal.model.logging.RemoteLogSource
import com.moengage.core.internal.model.remoteconfig.RemoteLogConfig
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.remoteconfig.RemoteConfig
import com.moengage.core.internal.remoteconfig.RemoteConfigHandler
import com.moengage.core.internal.remoteconfig.defaultRemoteConfig
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.storage.EncryptionHandler
import com.moengage.core.internal.utils.CoreUtility
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.hasPartnerIntegration
import com.moengage.core.internal.security.SecurityManager
import com.moengage.core.model.IntegrationPartner
import com.moengage.core.model.SdkState

/**
 * Holds no per-instance state beyond the lock, so one handler can serve several initialiseSdk
 * calls, each producing its own SdkInstance.
 */
internal class InitialisationHandler {

    private val tag = "Core_InitialisationHandler"

    /**
     * Serialises the synchronous part of initialiseSdk, so instance creation and registration with
     * SdkInstanceManager cannot interleave between threads. The submitted job runs later, outside
     * this lock.
     */
    private val lock = Any()

    /**
     * Returns the new instance as soon as the work is queued, before the background job has
     * finished. When sdkState is non-null, the job applies it through ComplianceHelper once
     * storage and the encryption key are in place.
     */
    fun initialiseSdk(moEngage: MoEngage, isDefaultInstance: Boolean, sdkState: SdkState? = null): SdkInstance? {
        synchronized(lock) {
            val builder = moEngage.builder
            val context: Context = builder.application.applicationContext

            // This is set before any check, so even a call that later throws or is rejected
            // updates the global debug-build flag.
            GlobalState.isDebugBuild = CoreUtils.isDebugBuild(context)

            // isBlank rejects whitespace-only ids such as "  ", not just the empty string, and the
            // exception is thrown to the caller on the calling thread.
            if (builder.appId.isBlank()) {
                throw IllegalStateException("Workspace-Id is empty, MoEngage SDK cannot be initialised.")
            }

            // The same flag is used both to format the app id and to mark the instance as a test
            // one, which later picks the debug encryption key.
            val isTestEnvironment = CoreUtils.isTestEnvironment(builder.initConfig.environmentConfig.environment)

            // add the environment-formatted appId to the InitConfig
            builder.initConfig.appId = formatAppId(builder.appId, isTestEnvironment)

            // create sdk instance
            val sdkInstance = SdkInstance(
                InstanceMeta(
                    builder.appId, isDefaultInstance,
                    isTestEnvironment
                ),
                builder.initConfig, defaultRemoteConfig
            )

            // When this returns false, nothing is queued and no lifecycle callbacks or observers
            // are registered for the rejected instance.
            if (!SdkInstanceManager.addInstanceIfPossible(sdkInstance)) {
                Logger.print {
                    "$tag initialiseSdk() : " +
                        "Max instance count reached, rejecting instance. App-id: ${sdkInstance.instanceMeta.instanceId}"
                }

                return null
            }

            sdkInstance.taskHandler.submit(
                Job(TAG_INITIALISATION, true) {
                    // Start initialisation
                    sdkInstance.logger.log(LogLevel.INFO) { "$tag initialiseSdk() : initialisation started" }

                    // Runs first in the job, so a failed validation ends the job before any
                    // storage, logging or service setup happens.
                    validateInitialization(sdkInstance)

                    val deInitialisationHandler = DeInitialisationHandler(sdkInstance)
                    // De-initialising returns from the job, so the initialisation state is never
                    // set to true and none of the services below are started.
                    if (deInitialisationHandler.shouldDeInitializeSDK()) {
                        deInitialisationHandler.deInitialiseSDK(builder.application)
                        return@Job
                    }

                    // Storage is set up before the repository reads and writes that follow, such
                    // as the encryption key and the debugger log config.
                    EncryptionHandler(context.applicationContext, sdkInstance).setUpStorage()

                    // Logger set up with the debugger source. A second setup with the
                    // remote-config source can follow inside loadConfigurationFromDisk.
                    RemoteLogManager.setupLogger(context, sdkInstance, RemoteLogSource.SDK_DEBUGGER)

                    CrashTrackerManager.setup(context)

                    EnvironmentHandler().setupEnvironment(context, sdkInstance)

                    // Not wrapped in a try, so an exception here ends the job before the
                    // compliance state and initialisation flag are set.
                    saveEncryptionKeyToDisk(context, sdkInstance)

                    sdkState?.let {
                        ComplianceHelper(sdkInstance).updateSdkState(context, it)
                    }

                    // update initialisation state, it denotes the sdk can be used now
                    CoreInstanceProvider.getCacheForInstance(sdkInstance).instanceState.updateInitializationState(true)

                    // Loaded before the sync below, so the sync interval comes from the saved
                    // config rather than defaultRemoteConfig.
                    loadConfigurationFromDisk(context, sdkInstance)

                    updatePlatformInfoCache(context, sdkInstance)

                    // initialise various services
                    if (!sdkInstance.hasPartnerIntegration()) {
                        syncRemoteConfigIfRequired(context, sdkInstance)
                    }

                    RttManager.initialise(context, sdkInstance)

                    InAppManager.initialise(context, sdkInstance)

                    PushManager.initialise(context, sdkInstance)

                    PushAmpManager.initialise(context, sdkInstance)
                    CardManager.initialise(context, sdkInstance)
                    // Runs last, so the listener is notified only after every manager above has
                    // been initialised.
                    onSdkInitialised(context, sdkInstance)
                }
            )

            // track application lifecycle
            sdkInstance.taskHandler.executeRunnable {
                // Runs as its own task on the task handler, separate from the initialisation job.
                if (sdkInstance.hasPartnerIntegration().not()) {
                    CoreInstanceProvider.getControllerForInstance(sdkInstance).registerApplicationCallbacks(builder.application)
                }
            }

            // register lifecycle observers
            LifecycleManager.registerForObservers(builder.application)

            // Kept in a try so that a failure while serialising InitConfig for the log cannot stop
            // the instance from being returned.
            try {
                sdkInstance.logger.log(LogLevel.INFO) { "$tag initialiseSdk() : SDK version : ${CoreUtils.getSdkVersion()}" }
                sdkInstance.logger.log(LogLevel.INFO) { "$tag initialiseSdk() : InitConfig: ${encodeSerializableData(InitConfig.serializer(), sdkInstance.initConfig)}" }
                sdkInstance.logger.log(LogLevel.INFO) { "$tag initialiseSdk(): Is SDK initialised on main thread: ${CoreUtils.isMainThread()}" }
            } catch (e: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag initialiseSdk() : " }
            }
            return sdkInstance
        }
    }

    /**
     * Starts from the saved remote config. If debugger logging is active at the current time, it
     * overrides only the log level and turns logging on. Otherwise it writes back a debugger
     * config that mirrors the saved remote log settings, with nextVerificationTime -1. The result
     * replaces the instance's remote config.
     */
    private fun loadConfigurationFromDisk(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag loadConfigurationFromDisk(): " }
            val configurationHandler = RemoteConfigHandler()

            val savedConfig: RemoteConfig = configurationHandler.loadConfig(context, sdkInstance)
            var updatedConfig = savedConfig

            val debuggerConfig: DebuggerLogConfig =
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getDebuggerLogConfig()
            // For example, if the stored debugger config is active now with level 5, the updated
            // config gets logLevel 5 and logging enabled, whatever the saved remote value was.
            if (isDebuggerLoggingEnabled(debuggerConfig, currentMillis())) {
                sdkInstance.logger.log { "$tag loadConfigurationFromDisk(): debugger enabled" }
                // debugger is enabled, set the log configuration
                val logConfig = RemoteLogConfig(
                    logLevel = debuggerConfig.logLevel,
                    isLoggingEnabled = true
                )
                // set the log configuration in the config
                updatedConfig = updatedConfig.copy(logConfig = logConfig)
            } else {
                sdkInstance.logger.log { "$tag loadConfigurationFromDisk(): debugger disabled" }
                // debugger is disabled, reset the log configuration
                CoreInstanceProvider.getRepositoryForInstance(
                    context, sdkInstance
                ).storeDebuggerLogConfig(
                    DebuggerLogConfig(
                        logLevel = updatedConfig.logConfig.logLevel,
                        isLoggingEnabled = updatedConfig.logConfig.isLoggingEnabled,
                        nextVerificationTime = -1
                    )
                )
            }

            // The check below reads the updated config, so a debugger override alone is enough to
            // start remote logging.
            sdkInstance.updateRemoteConfig(updatedConfig)

            if (sdkInstance.remoteConfig.logConfig.isLoggingEnabled) {
                RemoteLogManager.setupLogger(context, sdkInstance, RemoteLogSource.REMOTE_CONFIG)
            }

            // The local debug-log flag forces the verbose level with logging enabled, whatever the
            // remote config says.
            if (CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isDebugLogEnabled()) {
                sdkInstance.initConfig.log = LogConfig(LogLevel.VERBOSE.value, true)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag loadConfigurationFromDisk(): " }
        }
    }

    /**
     * Returns early when network data encryption is off. Otherwise a test-environment instance
     * stores the debug key and any other instance stores the release key.
     */
    private fun saveEncryptionKeyToDisk(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.initConfig.networkRequestConfig.networkDataSecurityConfig.let {
            if (!it.isEncryptionEnabled) {
                return
            }

            val encryptionKey = if (sdkInstance.instanceMeta.isTestEnvironment) {
                it.encryptionEncodedDebugKey
            } else {
                it.encryptionEncodedReleaseKey
            }
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).storeNetworkDataEncryptionKey(encryptionKey)
        }
    }

    /**
     * Marks the instance as initialised and tells the device-id handler, then posts the listener
     * callback to the main thread. If no listener is registered for the instance id, nothing is
     * called.
     */
    private fun onSdkInitialised(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag onSdkInitialised(): will notify listeners" }

            val sdkCache = CoreInstanceProvider.getCacheForInstance(sdkInstance)
            sdkCache.instanceState.updateInitializationState(true)

            CoreInstanceProvider.getDeviceIdHandlerForInstance(context, sdkInstance).onInitialised()
            // The posted block runs after the outer try has returned, so it needs its own try to
            // keep a failing listener from escaping onto the main thread.
            GlobalResources.mainThread.post {
                try {
                    Logger.print { "$tag onSdkInitialised() : Notifying initialisation listeners" }
                    GlobalCache.getSdkInitialisedListener(sdkInstance.instanceMeta.instanceId)
                        ?.onInitialised(CoreUtils.accountMetaForInstance(sdkInstance))
                } catch (e: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onSdkInitialised() : " }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onSdkInitialised() : " }
        }
    }

    private fun syncRemoteConfigIfRequired(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag syncRemoteConfigIfRequired(): will try to sync config if required" }
            // The interval comes from the remote config loaded from disk just before this step in
            // the job.
            CoreInstanceProvider.getControllerForInstance(sdkInstance).syncConfig(context, sdkInstance.remoteConfig.syncInterval)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncRemoteConfigIfRequired(): " }
        }
    }

    private fun updatePlatformInfoCache(context: Context, sdkInstance: SdkInstance) {
        try {
            // platformInfo is a single global value, so every instance that initialises overwrites
            // it.
            GlobalCache.platformInfo = CoreUtils.getPlatformInfoMeta(context)
            sdkInstance.logger.log { "$tag updatePlatformInfoCache(): Platform Info Cache Updated, Value: ${GlobalCache.platformInfo}" }
        } catch (e: Throwable) {
            sdkInstance.logger.log(
                logLevel = LogLevel.ERROR,
                throwable = e,
                message = { "$tag updatePlatformInfoCache() : " }
            )
        }
    }

    /**
     * Each condition holds when the configuration is acceptable. For example, encryption off
     * passes, encryption on with both keys non-blank passes, and encryption on with a debug key of
     * "  " fails.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun validateInitialization(sdkInstance: SdkInstance) {
        sdkInstance.initConfig.run {
            validate(IllegalStateException("Encryption Key can't be empty when the API Encryption is enabled")) {
                !networkRequestConfig.networkDataSecurityConfig.isEncryptionEnabled ||
                    networkRequestConfig.networkDataSecurityConfig.isEncryptionEnabled &&
                    !networkRequestConfig.networkDataSecurityConfig.encryptionEncodedDebugKey.isBlank() &&
                    !networkRequestConfig.networkDataSecurityConfig.encryptionEncodedReleaseKey.isBlank()
            }

            // The three security checks follow the same pattern: a disabled feature always passes,
            // and an enabled one passes only when SecurityManager reports the module.
            validate(ModuleMissingError("API Encryption enabled but Security Module Missing")) {
                !networkRequestConfig.networkDataSecurityConfig.isEncryptionEnabled ||
                    networkRequestConfig.networkDataSecurityConfig.isEncryptionEnabled &&
                    SecurityManager.hasModule()
            }

            validate(ModuleMissingError("JWT Authorization enabled but Security Module Missing")) {
                !networkRequestConfig.networkAuthorizationConfig.isJwtEnabled ||
                    networkRequestConfig.networkAuthorizationConfig.isJwtEnabled &&
                    SecurityManager.hasModule()
            }

            validate(ModuleMissingError("Storage Encryption enabled but Security Module Missing")) {
                !storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled ||
                    storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled &&
                    SecurityManager.hasModule()
            }

            // Only the matching partner needs its kit class on the classpath. Any other partner
            // value, or none, passes with true.
            validate(ModuleMissingError("mParticle Partner Integration enabled but mParticle Kit Module Missing")) {
                if (integrationPartner == IntegrationPartner.M_PARTICLE) {
                    if (integrationPartner == IntegrationPartner.M_PARTICLE) {
                        CoreUtility().verifyClassOnPath(arrayOf(CoreConstants.M_PARTICLE_KIT_CLASS_PATH))
                    } else {
                        false
                    }
                } else {
                    true
                }
            }
            validate(ModuleMissingError("Segment Partner Integration enabled but Segment Module Missing")) {
                if (integrationPartner == IntegrationPartner.SEGMENT) {
                    if (integrationPartner == IntegrationPartner.SEGMENT) {
                        CoreUtility().verifyClassOnPath(arrayOf(CoreConstants.SEGMENT_DESTINATION_CLASS_PATH))
                    } else {
                        false
                    }
                } else {
                    true
                }
            }
        }
    }
}
