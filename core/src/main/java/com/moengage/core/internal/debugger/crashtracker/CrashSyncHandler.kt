/*
 * Uploads one SDK instance's stored crash traces in batches, and moves each sent batch from the
 * pending store to the synced record. syncPendingCrashLogsAsync only wraps syncPendingCrashLogs in
 * a Job for the instance's task handler. The worker holds the handler's lock, reads batches from
 * the repository, turns each crash into a RemoteLog that carries the JSON from getCrashLogData,
 * and sends them. The companion keeps one handler per instance id, so that lock puts all syncs for
 * an instance in a queue.
 */
package com.moengage.core.internal.debugger.crashtracker

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.LogData
import com.moengage.core.internal.model.logging.RemoteLog
import com.moengage.core.internal.model.logging.RemoteMessage
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.deviceManufacturer
import com.moengage.core.internal.utils.deviceModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * These are the keys of the JSON object that getCrashLogData places under the "meta" LogData
 * entry.
 */
const val PARAM_CRASH_LOG_META = "meta"
const val PARAM_CRASH_LOG_DATA_CRASH_ID = "crashId"
const val PARAM_CRASH_LOG_DATA_CRASH_TIME = "crashTime"
const val PARAM_CRASH_LOG_DATA_MANUFACTURER = "manufacturer"
const val PARAM_CRASH_LOG_DATA_MODEL = "model"

/**
 * The Crash Sync Handler manages the sync operation for the crash logs which are yet to be synced.
 */
internal class CrashSyncHandler private constructor(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    private val tag = "Core_CrashSyncHandler"

    internal fun syncPendingCrashLogsAsync() {
        try {
            sdkInstance.logger.log { "$tag syncPendingCrashLogsAsync(): " }
            sdkInstance.taskHandler.execute(
                Job("TAG_SYNC_CRASH_LOG", true) {
                    syncPendingCrashLogs()
                }
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncPendingCrashLogsAsync(): " }
        }
    }

    @WorkerThread
    internal fun syncPendingCrashLogs() {
        try {
            sdkInstance.logger.log { "$tag syncPendingCrashLogs(): " }
            // The lock is this handler object, and getInstance hands out one object per instance
            // id, so two queued jobs for the same instance run one after the other.
            synchronized(this@CrashSyncHandler) {
                // The check runs inside the lock on every run, so a config that was switched off
                // after the job was queued still stops the upload.
                if (!sdkInstance.remoteConfig.crashTrackerConfig.status) {
                    sdkInstance.logger.log { "$tag syncPendingCrashLogs(): Crash tracker not enabled" }
                    return
                }

                val repository =
                    CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)

                // Each pass reads a batch with limit 30 and sends it. On success it records and
                // deletes that batch, then reads again. The loop ends only on an empty read, a
                // failed send or an exception. For example, with 65 stored crashes and each sent
                // batch deleted, the sends go out as 30, 30 and 5, and the fourth read comes back
                // empty and returns.
                while (true) {
                    val crashLogs = repository.getCrashData(30)

                    if (crashLogs.isEmpty()) {
                        sdkInstance.logger.log { "$tag syncPendingCrashLogs(): no remaining crashes to sync" }
                        return
                    }

                    // The log time is the send time from currentMillis; the moment of the crash
                    // travels separately as crashTime in the meta data.
                    val remoteLogs = crashLogs.map {
                        RemoteLog(
                            type = "crash",
                            time = currentMillis().toString(),
                            RemoteMessage(
                                message = "",
                                data = getCrashLogData(it.crashId, it.time.toString()),
                                trace = it.trace
                            )
                        )
                    }

                    if (repository.syncLogs(remoteLogs)) {
                        repository.saveSyncedCrashData(crashLogs)
                        repository.deleteSyncedCrashes(crashLogs)
                    } else {
                        // A failed send leaves the batch stored and returns, so those crashes wait
                        // for a later sync instead of being retried in this loop.
                        sdkInstance.logger.log { "$tag syncPendingCrashLogs(): failed to sync log" }
                        return
                    }
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncPendingCrashLogs(): " }
        }
    }

    /**
     * Returns a one-element list. Its value is a JSON object rendered as a string, holding
     * crashId, crashTime, manufacturer, model and the app state under
     * CoreConstants.APPLICATION_STATE.
     */
    @VisibleForTesting
    internal fun getCrashLogData(crashId: String, crashTime: String): List<LogData> {
        return listOf(
            LogData(
                key = PARAM_CRASH_LOG_META,
                value = buildJsonObject {
                    put(PARAM_CRASH_LOG_DATA_CRASH_ID, crashId)
                    put(PARAM_CRASH_LOG_DATA_CRASH_TIME, crashTime)
                    put(PARAM_CRASH_LOG_DATA_MANUFACTURER, deviceManufacturer())
                    put(PARAM_CRASH_LOG_DATA_MODEL, deviceModel)
                    put(CoreConstants.APPLICATION_STATE, CoreUtils.getAppState())
                }.toString()
            )
        )
    }

    companion object {
        private val provider = CachedInstanceProvider<CrashSyncHandler>()

        /**
         * The first call for an instance id fixes the context and SdkInstance that the handler
         * keeps. Later calls with the same id return that same handler, whatever arguments they
         * pass.
         */
        internal fun getInstance(context: Context, sdkInstance: SdkInstance): CrashSyncHandler {
            return provider.getOrPut(sdkInstance.instanceMeta.instanceId) {
                CrashSyncHandler(context, sdkInstance)
            }
        }

        /**
         * After removal, the next getInstance call for that id builds a new handler with its own
         * lock.
         */
        internal fun removeInstance(instanceId: String) {
            provider.removeInstance(instanceId)
        }

        @VisibleForTesting
        internal fun clearCache() {
            provider.clear()
        }
    }
}
