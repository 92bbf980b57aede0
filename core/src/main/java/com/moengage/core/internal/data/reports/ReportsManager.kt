/*
 * A single process-wide object that sends report work to each instance's ReportsHandler, and
 * scheduling work to one shared SyncHandler. Batching runs on the calling thread. Sending runs as
 * non-synchronous jobs on the instance's TaskHandler parallel pool, so it is not deduplicated; the
 * ReportsHandler locks keep syncs in order. Calls that take an SdkInstance log to that instance's
 * logger. The scheduling calls take only a Context and log through the static Logger. All errors
 * are logged, never thrown to the caller.
 */
package com.moengage.core.internal.data.reports

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.reports.ReportAddMeta

/**
 * Entry point for batching the tracked data and sending it to the backend, now or through the
 * scheduled background syncs.
 */
internal object ReportsManager {

    private const val TAG = "Core_ReportsManager"

    /**
     * Because the object is a singleton, this one SyncHandler serves every instance.
     */
    private val syncHandler = SyncHandler()

    /**
     * Moves the stored data points into batches on the calling thread.
     */
    @WorkerThread
    fun batchData(context: Context, sdkInstance: SdkInstance) {
        CoreInstanceProvider.getReportsHandlerForInstance(sdkInstance).batchData(context)
    }

    /**
     * Batches on the calling thread and sends the batches in the background.
     */
    fun createBatchAndAsyncServerSync(
        context: Context,
        sdkInstance: SdkInstance,
        triggerPoint: ReportSyncTriggerPoint,
        shouldAuthenticateRequest: Boolean
    ) {
        // Batching runs before the job is queued, so the job sends the batches built from the
        // newest data.
        batchData(context, sdkInstance)
        syncDataAsync(context, sdkInstance, triggerPoint, shouldAuthenticateRequest)
    }

    fun batchAndSyncDataAsync(context: Context, sdkInstance: SdkInstance, triggerPoint: ReportSyncTriggerPoint) {
        try {
            // The result of execute is not checked, so a dropped job goes unreported; the job is
            // not synchronous, so repeated calls can each queue one.
            sdkInstance.taskHandler.execute(Job("BATCH_AND_SYNC_DATA", false) {
                batchAndSyncData(context, sdkInstance, triggerPoint)
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG batchAndSyncDataAsync() : " }
        }
    }

    /**
     * @return true when all the data was sent.
     */
    @WorkerThread
    fun batchAndSyncData(context: Context, sdkInstance: SdkInstance, triggerPoint: ReportSyncTriggerPoint): Boolean =
        CoreInstanceProvider.getReportsHandlerForInstance(sdkInstance).batchAndSyncData(
            context,
            triggerPoint,
            ReportAddMeta(shouldCloseConnectionAfterRequest = false, shouldAuthenticateRequest = true)
        )

    /**
     * Sends the app's data on app close and schedules the background syncs.
     */
    fun onAppClose(context: Context, sdkInstance: SdkInstance) {
        try {
            syncHandler.onAppClose(context, sdkInstance)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG onAppClose() : " }
        }
    }

    /**
     * Errors are printed through the static Logger because no instance is known here.
     */
    fun scheduleEventSyncForBackgroundMode(context: Context) {
        try {
            syncHandler.scheduleEventSyncForBackgroundMode(context)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG scheduleEventSyncForBackgroundMode() : " }
        }
    }

    /**
     * DataSyncWorker calls scheduleRetry when this returns false.
     */
    @WorkerThread
    fun backgroundSync(context: Context, syncType: String, triggerPoint: ReportSyncTriggerPoint): Boolean =
        syncHandler.backgroundSync(context, syncType, triggerPoint)

    /**
     * attemptCount is -1 when the worker input held no attempt count.
     */
    fun scheduleRetry(context: Context, attemptCount: Int) {
        try {
            syncHandler.scheduleRetry(context, attemptCount)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG scheduleRetry() : " }
        }
    }

    /**
     * DataSyncWorker calls this after each periodic sync, whether that sync succeeded or not.
     */
    fun scheduleBackgroundSyncIfRequired(context: Context, syncType: String) {
        try {
            syncHandler.scheduleBackgroundSyncIfRequired(context, syncType)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG scheduleBackgroundSyncIfRequired() : " }
        }
    }

    /**
     * Called when the last instance is de-initialised: no background sync is left scheduled.
     */
    fun deInitialise(context: Context) {
        try {
            syncHandler.cancelScheduledSyncs(context)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG deInitialise() : " }
        }
    }

    /**
     * Sends the batches that already exist, without batching first, and keeps the connection open
     * after each request.
     */
    private fun syncDataAsync(
        context: Context,
        sdkInstance: SdkInstance,
        triggerPoint: ReportSyncTriggerPoint,
        shouldAuthenticateRequest: Boolean
    ) {
        try {
            sdkInstance.taskHandler.execute(Job("SYNC_DATA", false) {
                CoreInstanceProvider.getReportsHandlerForInstance(sdkInstance).syncData(
                    context,
                    triggerPoint,
                    ReportAddMeta(shouldCloseConnectionAfterRequest = false, shouldAuthenticateRequest)
                )
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG syncDataAsync() : " }
        }
    }
}
