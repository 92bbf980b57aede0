/*
 * Schedules and runs the SDK's report data syncs across all SDK instances. On app close it either
 * sends the given instance's data at once on its task handler or schedules a delayed work, then
 * adds a fallback work and a periodic work when the remote flags allow them. Every delayed sync
 * goes through scheduleSync, which enqueues a one-time DataSyncWorker whose unique name is the
 * sync type, so a new schedule replaces the pending work of that type. The work's input data
 * carries the sync type, the trigger point name and any extras such as the retry attempt count,
 * and cancelScheduledSyncs drops all of this work through the shared tag.
 */
package com.moengage.core.internal.data.reports

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.data.getAppCloseSyncInterval
import com.moengage.core.internal.data.getBackgroundSyncInterval
import com.moengage.core.internal.data.getPeriodicSyncInterval
import com.moengage.core.internal.data.isBackgroundDataSyncEnabled
import com.moengage.core.internal.data.isInstantAppCloseSyncEnabled
import com.moengage.core.internal.data.isPeriodicSyncEnabled
import com.moengage.core.internal.data.reports.work.DataSyncWorker
import com.moengage.core.internal.data.shouldAuthenticateRequestForBackgroundSync
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.reports.ReportAddMeta
import com.moengage.core.internal.model.reports.SyncMeta
import java.util.concurrent.TimeUnit

/**
 * Input data key for the sync type string; the same string is also used as the unique work name.
 */
internal const val EXTRA_SYNC_TYPE = "sync_type"

/**
 * Input data key for the trigger point, stored as the enum constant's name.
 */
internal const val EXTRA_TRIGGER_POINT = "trigger_point"
/**
 * Tag of the Job that runs the instant app-close sync on the instance's task handler.
 */
private const val TAG_APP_CLOSE_SYNC = "TAG_APP_CLOSE_SYNC"
/**
 * Evaluates to 1200 (20 * 60).
 */
private const val APP_CLOSE_FALLBACK_SYNC_INTERVAL = 20L * 60L

/**
 * Tag of every sync work scheduled by the SDK.
 */
private const val TAG_DATA_SYNC_WORK = "TAG_MOE_DATA_SYNC"

/**
 * Schedules the background syncs through WorkManager and runs them for every instance. Each sync
 * type has one pending work at a time; scheduling it again replaces it.
 */
internal class SyncHandler {

    private val tag = "Core_SyncHandler"

    /**
     * On app close the instance's data is sent at once or after the remote delay, with a later
     * fallback sync and the periodic sync behind it.
     */
    fun onAppClose(context: Context, sdkInstance: SdkInstance) {
        Logger.print { "$tag onAppClose() : " }
        // Flags and intervals are read over the map of all instances, while the instant sync below
        // only sends the data of sdkInstance.
        val instances = SdkInstanceManager.getAllInstances()
        // The instant and delayed app-close syncs exclude each other; a delayed work is scheduled
        // only when the instant sync is off.
        if (isInstantAppCloseSyncEnabled(instances)) {
            sdkInstance.taskHandler.execute(Job(TAG_APP_CLOSE_SYNC, true) {
                CoreInstanceProvider.getReportsHandlerForInstance(sdkInstance).batchAndSyncData(
                    context,
                    ReportSyncTriggerPoint.APP_BACKGROUND,
                    ReportAddMeta(shouldCloseConnectionAfterRequest = true, shouldAuthenticateRequest = true)
                )
            })
        } else if (isBackgroundDataSyncEnabled(instances)) {
            scheduleSync(
                context,
                SyncMeta(
                    getAppCloseSyncInterval(instances),
                    SYNC_TYPE_APP_BACKGROUND_SYNC,
                    ReportSyncTriggerPoint.APP_BACKGROUND
                )
            )
        }
        // The fallback is scheduled whichever branch ran above; because it replaces any pending
        // fallback, each app close restarts its 1200-second delay.
        if (isBackgroundDataSyncEnabled(instances)) {
            scheduleSync(
                context,
                SyncMeta(
                    APP_CLOSE_FALLBACK_SYNC_INTERVAL,
                    SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC,
                    ReportSyncTriggerPoint.APP_BACKGROUND_FALLBACK
                )
            )
        }
        // Returns without scheduling when background or periodic sync is disabled.
        scheduleBackgroundSyncIfRequired(context, SYNC_TYPE_PERIODIC_BACKGROUND_SYNC)
    }

    /**
     * Batches and sends the data of every instance; requests authenticate only for the app
     * background sync.
     *
     * @return true when every instance sent all its data.
     */
    fun backgroundSync(context: Context, syncType: String, triggerPoint: ReportSyncTriggerPoint): Boolean {
        Logger.print { "$tag backgroundSync() : $syncType, $triggerPoint" }
        // One ReportAddMeta is shared by every instance in the loop.
        val reportAddMeta = ReportAddMeta(
            shouldCloseConnectionAfterRequest = true,
            shouldAuthenticateRequest = shouldAuthenticateRequestForBackgroundSync(syncType)
        )
        var isSuccess = true
        // toList copies the values, so the loop works on a snapshot of the instances.
        for (instance in SdkInstanceManager.getAllInstances().values.toList()) {
            // The sync call comes before `&& isSuccess` so it still runs for later instances after
            // a failure; with A failing and B succeeding, B is sent and the result is false.
            isSuccess = CoreInstanceProvider.getReportsHandlerForInstance(instance)
                .batchAndSyncData(context, triggerPoint, reportAddMeta) && isSuccess
        }
        return isSuccess
    }

    /**
     * A failed background sync is tried again after the remote retry interval, up to
     * [MAX_SYNC_RETRY_COUNT] times; [attemptCount] is the retry that failed (-1 for the first run).
     */
    fun scheduleRetry(context: Context, attemptCount: Int) {
        // The new work carries maxOf(attemptCount, 0) + 1, so -1 and 0 both lead to attempt 1 and
        // attempt 1 leads to 2; once a failed attempt reaches MAX_SYNC_RETRY_COUNT, nothing more
        // is scheduled.
        if (attemptCount >= MAX_SYNC_RETRY_COUNT) {
            Logger.print { "$tag scheduleRetry() : Retries exhausted." }
            return
        }
        val instances = SdkInstanceManager.getAllInstances()
        if (!isBackgroundDataSyncEnabled(instances)) return
        // The retry interval is in milliseconds and is converted to whole seconds for
        // scheduleSync, truncating, e.g. 1500 ms becomes 1 s.
        scheduleSync(
            context,
            SyncMeta(
                TimeUnit.MILLISECONDS.toSeconds(getBackgroundSyncInterval(instances, SYNC_TYPE_BACKGROUND_SYNC_RETRY)),
                SYNC_TYPE_BACKGROUND_SYNC_RETRY,
                ReportSyncTriggerPoint.BACKGROUND_SYNC_RETRY,
                mapOf(EXTRAS_ATTEMPT_COUNT to maxOf(attemptCount, 0) + 1)
            )
        )
    }

    /**
     * Schedules the periodic or background-mode work named by syncType; any other sync type
     * schedules nothing.
     */
    fun scheduleBackgroundSyncIfRequired(context: Context, syncType: String) {
        Logger.print { "$tag scheduleBackgroundSyncIfRequired() : $syncType" }
        val instances = SdkInstanceManager.getAllInstances()
        if (!isBackgroundDataSyncEnabled(instances)) return
        when (syncType) {
            SYNC_TYPE_PERIODIC_BACKGROUND_SYNC -> {
                if (!isPeriodicSyncEnabled(instances)) return
                // The periodic interval is passed as it is, unlike the retry and background-mode
                // intervals, which are converted from milliseconds.
                scheduleSync(
                    context,
                    SyncMeta(
                        getPeriodicSyncInterval(instances),
                        SYNC_TYPE_PERIODIC_BACKGROUND_SYNC,
                        ReportSyncTriggerPoint.APP_BACKGROUND_PERIODIC_FLUSH
                    )
                )
            }
            // The delegate checks the background sync flag again before scheduling.
            SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC -> scheduleEventSyncForBackgroundMode(context)
        }
    }

    fun scheduleEventSyncForBackgroundMode(context: Context) {
        val instances = SdkInstanceManager.getAllInstances()
        if (!isBackgroundDataSyncEnabled(instances)) return
        scheduleSync(
            context,
            SyncMeta(
                TimeUnit.MILLISECONDS.toSeconds(
                    getBackgroundSyncInterval(instances, SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC)
                ),
                SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC,
                ReportSyncTriggerPoint.APP_BACKGROUND_PERIODIC_FLUSH
            )
        )
    }

    /**
     * Every work from scheduleSync carries this tag, so all pending sync types, retries included,
     * are cancelled; the instant app-close Job is not WorkManager work and is left running.
     */
    fun cancelScheduledSyncs(context: Context) {
        Logger.print { "$tag cancelScheduledSyncs() : " }
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG_DATA_SYNC_WORK)
    }

    /**
     * Runs [DataSyncWorker] once after [SyncMeta.syncInterval] seconds, when a network is available.
     */
    private fun scheduleSync(context: Context, syncMeta: SyncMeta) {
        Logger.print { "$tag scheduleSync() : $syncMeta" }
        // Extras are copied into the input data beside the sync type and trigger point.
        val inputData = Data.Builder()
            .putString(EXTRA_SYNC_TYPE, syncMeta.syncType)
            .putString(EXTRA_TRIGGER_POINT, syncMeta.triggerPoint.name)
            .putAll(syncMeta.extras)
            .build()
        // The delay counts from enqueueing, and the work then waits for a connected network.
        val request = OneTimeWorkRequest.Builder(DataSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(syncMeta.syncInterval, TimeUnit.SECONDS)
            .setInputData(inputData)
            .addTag(TAG_DATA_SYNC_WORK)
            .build()
        // REPLACE cancels any pending work with the same sync type, so each type has at most one
        // pending work while different types run independently.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(syncMeta.syncType, ExistingWorkPolicy.REPLACE, request)
    }
}
