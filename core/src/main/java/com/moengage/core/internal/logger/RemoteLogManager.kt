/*
 * Picks a remote log level from either the debugger config in the repository or the instance's
 * remote config, and leaves everything as it is when that source has logging off. It then adds a
 * remote adapter to the instance logger or updates the level of the existing one, so a logger
 * holds at most one remote adapter.
 */
package com.moengage.core.internal.logger

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.RemoteLogSource
import com.moengage.core.internal.utils.currentMillis

/**
 * Turns on remote logging for an instance, from an SDK debugger session or from remote config.
 */
internal object RemoteLogManager {

    private const val tag = "Core_RemoteLogManager"

    fun setupLogger(context: Context, sdkInstance: SdkInstance, source: RemoteLogSource) {
        try {
            sdkInstance.logger.log { "$tag setupLogger() : source: $source" }
            val logLevel = when (source) {
                RemoteLogSource.SDK_DEBUGGER -> {
                    val config = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                        .getDebuggerLogConfig()
                    // An expired or disabled debugger session returns before any adapter is
                    // touched, so an existing adapter keeps its level.
                    if (!isDebuggerLoggingEnabled(config, currentMillis())) return
                    config.logLevel
                }

                RemoteLogSource.REMOTE_CONFIG -> {
                    val config = sdkInstance.remoteConfig.logConfig
                    // Remote config with logging off also returns early and does not lower an
                    // existing adapter.
                    if (!config.isLoggingEnabled) return
                    config.logLevel
                }
            }
            val adapter = sdkInstance.logger.getAdapters().filterIsInstance<RemoteLogAdapter>().firstOrNull()
            if (adapter != null) {
                // The field is volatile, so the new level applies to the next line on any thread.
                adapter.logLevel = logLevel
            } else {
                sdkInstance.logger.addAdapter(
                    RemoteLogAdapter(context.applicationContext, sdkInstance, logLevel)
                )
            }
            sdkInstance.logger.log { "$tag setupLogger() : remote logging enabled, level: $logLevel" }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag setupLogger() : " }
        }
    }
}
