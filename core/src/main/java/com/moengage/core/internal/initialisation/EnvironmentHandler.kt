package com.moengage.core.internal.initialisation

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.inbox.InboxManager
import com.moengage.core.internal.location.GeofenceManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.utils.isDebugBuild
import com.moengage.core.model.environment.MoEngageEnvironment

/**
 * The class contains rules for switching environments.
 */
internal class EnvironmentHandler {
    private val tag = "Core_${EnvironmentHandler::class.java.simpleName}"

    /**
     * All failures are caught and logged, so setup never aborts the caller.
     */
    fun setupEnvironment(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag setupEnvironment() : Current Environment: ${sdkInstance.initConfig.environmentConfig.environment}" }

            val coreRepository = CoreInstanceProvider.getRepositoryForInstance(
                context,
                sdkInstance
            )
            // Read before the current environment is stored. Otherwise the comparison would always
            // see the current value.
            val savedEnvironment = coreRepository.getMoEngageEnvironment()
            sdkInstance.logger.log { "$tag setupEnvironment() : Saved Environment: $savedEnvironment" }

            // Save current environment. This environment will be stored forcefully irrespective of switch criteria.
            coreRepository.storeMoEngageEnvironment(sdkInstance.initConfig.environmentConfig.environment)

            // Null means no environment was stored before, so there is no previous data to
            // discard.
            if (savedEnvironment == null) {
                sdkInstance.logger.log { "$tag setupEnvironment() : No environment saved, will not switch" }
                return
            }

            // Whether a change counts as a switch depends on the build type, not on the values
            // alone.
            if (!hasEnvironmentSwitched(
                    savedEnvironment = savedEnvironment,
                    currentEnvironment = sdkInstance.initConfig.environmentConfig.environment,
                    isDebugBuild = isDebugBuild(context)
                )
            ) {
                sdkInstance.logger.log { "$tag setupEnvironment() : environment has not switched." }
                return
            }

            sdkInstance.logger.log { "$tag setupEnvironment() : Environment switched, clearing data." }

            // if environment has switched, clear configurations from all modules.
            CardManager.clearData(context, sdkInstance)
            GeofenceManager.clearData(context, sdkInstance)
            InAppManager.clearData(context, sdkInstance)
            InboxManager.clearData(context, sdkInstance)
            PushManager.clearData(context, sdkInstance)
            PushAmpManager.clearData(context, sdkInstance)
            RttManager.clearData(context, sdkInstance)

            // clear cached configurations. This includes network sync, stored attribute etc.
            clearCachedData(context, sdkInstance)
            sdkInstance.logger.log { "$tag setupEnvironment() : data cleared." }

        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag setupEnvironment() : " }
        }
    }

    /**
     * Sync time and batch number go back to 0 and registration state to false, since none of these
     * happened in the new environment.
     */
    private fun clearCachedData(context: Context, instance: SdkInstance) {
        instance.logger.log { "$tag clearCachedData() : " }

        val repository = CoreInstanceProvider.getRepositoryForInstance(context, instance)
        repository.deleteDataPoints()
        repository.deleteDataBatches()
        repository.deleteUserAttributes()
        repository.deleteDeviceAttributes()
        repository.deleteUserSession()

        repository.storeConfigSyncTime(0L)
        repository.deleteRemoteConfig()
        repository.storeDeviceRegistrationState(false)
        repository.deleteLastFailedBatchSyncData()
        repository.storeBatchNumber(0L)
    }

    /**
     * DEFAULT is equivalent to LIVE in release builds and to TEST in debug builds. For example,
     * saved DEFAULT with current TEST gives false in debug and true in release. LIVE against TEST
     * is always a switch.
     */
    fun hasEnvironmentSwitched(
        savedEnvironment: MoEngageEnvironment,
        currentEnvironment: MoEngageEnvironment,
        isDebugBuild: Boolean
    ): Boolean {
        // Identity comparison is sufficient because MoEngageEnvironment values are enum constants.
        return when {
            //  case #1 Environments are same, environment has not switched
            savedEnvironment === currentEnvironment -> false
            // case #2 if saved environment is auto and new environment is LIVE, then in release build, it has not switched.
            savedEnvironment === MoEngageEnvironment.DEFAULT
                    && currentEnvironment === MoEngageEnvironment.LIVE
                    && !isDebugBuild -> false
            // case #3 if saved environment is LIVE and new environment is AUTO, then in release build, it has not switched.
            savedEnvironment === MoEngageEnvironment.LIVE
                    && currentEnvironment === MoEngageEnvironment.DEFAULT
                    && !isDebugBuild -> false
            // case #4 if saved environment is auto and new environment is TEST, then in debug build, it has not switched.
            savedEnvironment === MoEngageEnvironment.DEFAULT
                    && currentEnvironment === MoEngageEnvironment.TEST
                    && isDebugBuild -> false
            // case #5 if saved environment is TEST and new environment is AUTO, then in debug build, it has not switched.
            savedEnvironment === MoEngageEnvironment.TEST
                    && currentEnvironment === MoEngageEnvironment.DEFAULT
                    && isDebugBuild -> false
            // Miscellaneous case whenever environment has definitely switched.
            else -> true
        }
    }
}
