/*
 * Catches uncaught exceptions for the whole process, works out which SDK instances a crash belongs
 * to, stores the trace for those that have crash tracking enabled, and then starts an upload.
 * Control passes from uncaughtException to the name-based processException, which picks instances
 * from the thread name. It then goes to the instance-level processException, which checks remote
 * config, calls saveCrashLogs and asks that instance's CrashSyncHandler to sync. Each stage
 * catches its own Throwable, so one failing instance does not stop the rest.
 */
package com.moengage.core.internal.debugger.crashtracker

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.thread.isMoEngageThread
import com.moengage.core.internal.thread.getThreadInstanceKey
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.filterFirst

/**
 * The Crash Exception Handler class handles the captured crashes and further stores them
 * and uploads to the backend using the provided APIs.
 */
internal class CrashExceptionHandler(
    private val context: Context,
    private val originalThreadExceptionHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    private val tag = "Core_CrashExceptionHandler"

    /**
     * Crashes are recorded only for threads whose name passes isMoEngageThread(); other threads
     * skip straight to the finally block.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            Logger.print { "$tag uncaughtException(): ${thread.name}" }
            if (thread.name.isMoEngageThread()) {
                Logger.print { "$tag uncaughtException(): processing crash" }
                processException(thread.name, throwable)
            }
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag uncaughtException(): " }
        } finally {
            // This runs even when processing throws, so the previously installed default handler,
            // if there was one, still receives the crash and keeps its usual behaviour.
            originalThreadExceptionHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun processException(threadName: String, throwable: Throwable) {
        try {
            Logger.print { "$tag processException(): $threadName" }
            // A null key makes the crash count for every registered instance. Otherwise only the
            // first instance whose instanceKey equals the key is used, and nothing happens when
            // none matches.
            val instanceKey = threadName.getThreadInstanceKey()
            if (instanceKey == null) {
                SdkInstanceManager.getAllInstances().forEach { entry ->
                    processException(entry.value, throwable)
                }
            } else {
                SdkInstanceManager.getAllInstances().filterFirst {
                    it.value.instanceKey == instanceKey
                }?.value?.let { sdkInstance ->
                    processException(sdkInstance, throwable)
                }
            }
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag processException(): " }
        }
    }

    private fun processException(sdkInstance: SdkInstance, throwable: Throwable) {
        try {
            sdkInstance.logger.log { "$tag processException(): " }
            // Remote config gates each instance on its own, so with the tracker off nothing is
            // stored or synced for that instance.
            if (!sdkInstance.remoteConfig.crashTrackerConfig.status) {
                sdkInstance.logger.log { "$tag processException(): crash tracker not enabled for instance" }
                return
            }
            saveCrashLogs(sdkInstance, throwable)
            // This is reached even when saveCrashLogs skipped a duplicate or failed internally, so
            // earlier unsent crashes still get a sync attempt.
            CrashSyncHandler.getInstance(context, sdkInstance).syncPendingCrashLogsAsync()
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag processException(): " }
        }
    }

    private fun saveCrashLogs(sdkInstance: SdkInstance, throwable: Throwable) {
        try {
            sdkInstance.logger.log { "$tag saveCrashLogs(): " }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // The crash is skipped if the raw trace is already stored or the SHA-256 of its stack
            // trace was already synced, so the same trace isn't saved twice. A sync records the
            // hash before it deletes the stored trace, so checking in this order can't miss both.
            if (repository.isCrashDataSaved(throwable.stackTraceToString()) ||
                repository.isCrashSynced(CoreUtils.getSha256ForString(throwable.stackTraceToString()))
            ) {
                sdkInstance.logger.log { "$tag saveCrashLogs(): logs already synced or processed" }
                return
            }
            // Reached only when both checks are false, so each new trace is stored once per
            // instance repository.
            repository.saveCrashTrace(throwable)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag saveCrashLogs(): " }
        }
    }
}
