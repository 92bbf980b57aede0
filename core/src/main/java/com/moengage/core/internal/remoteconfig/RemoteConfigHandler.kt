/*
 * Loads the remote configuration saved on disk and refreshes it from the server. syncConfig asks
 * the instance's repository to sync. On success it reloads the saved copy through loadConfig, sets
 * it on the SdkInstance, evaluates account suspension, then runs card campaign sync and the data
 * handler's config-update callback. loadConfig falls back to defaultRemoteConfig when nothing is
 * saved or reading fails. Both methods catch every Throwable and only log it.
 */
package com.moengage.core.internal.remoteconfig

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.state.evaluateAccountSuspension
import com.moengage.core.internal.utils.formattedString
import org.json.JSONObject

/**
 * Handler class for all Remote Configuration related tasks
 */
internal class RemoteConfigHandler {

    private val tag = "Core_RemoteConfigHandler"

    /**
     * Returns defaultRemoteConfig for null or empty saved text and for any exception, so callers
     * always receive a config.
     */
    internal fun loadConfig(context: Context, sdkInstance: SdkInstance): RemoteConfig {
        return try {
            sdkInstance.logger.log { "$tag loadConfig() : Loading config from Disk." }
            val storedConfig = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                .getRemoteConfiguration()

            if (storedConfig.isNullOrEmpty()) {
                return defaultRemoteConfig
            }

            val configParser = ConfigParser()
            // This object is only used for the log line, but building it throws on malformed text,
            // which sends control to the catch and the default config.
            val json = JSONObject(storedConfig)

            sdkInstance.logger.log { "$tag loadConfig() : Stored Config: ${json.formattedString()}" }
            configParser.mapPayloadToConfig(configParser.fromJson(storedConfig))
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag loadConfig() : " }
            defaultRemoteConfig
        }
    }

    internal fun syncConfig(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag syncConfig() :" }
            // A blank app id, such as one of only spaces, ends the sync before any repository
            // call.
            if (sdkInstance.initConfig.appId.isBlank()) {
                sdkInstance.logger.log { "$tag syncConfig() : App id missing cannot make config api call." }
                return
            }
            sdkInstance.logger.log { "$tag syncConfig() : Will try to Syncing config" }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // Only a true result changes anything here; false returns without logging.
            val isSuccess = repository.syncConfig()
            if (isSuccess) {
                sdkInstance.updateRemoteConfig(loadConfig(context, sdkInstance))
                sdkInstance.evaluateAccountSuspension(context)
                onConfigSyncSuccess(context, sdkInstance)
            }
        } catch (e: Throwable) {
            // A disabled network request is logged without its stack trace, while every other
            // failure logs the exception.
            if (e is NetworkRequestDisabledException) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag syncConfig() : SDK Disabled." }
            } else {
                sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncConfig() : " }
            }
        }
    }

    private fun onConfigSyncSuccess(context: Context, sdkInstance: SdkInstance) {
        CardManager.syncCampaignsIfRequired(context, sdkInstance)

        CoreInstanceProvider.getControllerForInstance(sdkInstance)
            .dataHandler.onRemoteConfigUpdate(context)
    }
}
