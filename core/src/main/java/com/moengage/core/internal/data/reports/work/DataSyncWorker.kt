/*
 * Runs one background report sync as a WorkManager job, driven by a sync type and a trigger point
 * read from the job's input data. A failed sync is handed to ReportsManager to schedule a retry.
 * For the two periodic sync types, the next background sync is scheduled after every run. Each
 * path returns success, including missing input and thrown errors, so WorkManager itself never
 * retries this job.
 */
package com.moengage.core.internal.data.reports.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.moengage.core.LogLevel
import com.moengage.core.internal.data.reports.EXTRAS_ATTEMPT_COUNT
import com.moengage.core.internal.data.reports.EXTRA_SYNC_TYPE
import com.moengage.core.internal.data.reports.EXTRA_TRIGGER_POINT
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.data.reports.SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC
import com.moengage.core.internal.data.reports.SYNC_TYPE_PERIODIC_BACKGROUND_SYNC
import com.moengage.core.internal.logger.Logger

/**
 * Worker to handle all the syncs.
 */
internal class DataSyncWorker(
    private val context: Context,
    private val parameters: WorkerParameters
) : Worker(context, parameters) {

    private val tag = "Core_DataSyncWorker"

    override fun doWork(): Result {
        try {
            Logger.print { "$tag doWork(): Data sync worker triggered." }

            val syncType = parameters.inputData.getString(EXTRA_SYNC_TYPE)
            // A missing sync type ends the job as success rather than failure, so WorkManager does
            // not retry it.
            if (syncType == null) {
                Logger.print { "$tag doWork(): Data sync aborted, sync type missing." }
                return Result.success()
            }

            // enumValueOf throws on a name that matches no ReportSyncTriggerPoint constant; the
            // catch below logs that and the job still reports success.
            val triggerPoint = parameters.inputData.getString(EXTRA_TRIGGER_POINT)?.let {
                enumValueOf<ReportSyncTriggerPoint>(it)
            }
            if (triggerPoint == null) {
                Logger.print { "$tag doWork(): Data sync aborted, trigger point missing." }
                return Result.success()
            }

            Logger.print { "$tag doWork() : Sync Type: $syncType, Trigger Point: $triggerPoint" }
            val isSuccess = ReportsManager.backgroundSync(applicationContext, syncType, triggerPoint)
            if (!isSuccess) {
                // A missing attempt count yields -1, which is passed to scheduleRetry unchanged.
                val attemptCount = parameters.inputData.getInt(EXTRAS_ATTEMPT_COUNT, -1)
                ReportsManager.scheduleRetry(context, attemptCount)
            }
            // The periodic types reschedule whether or not this sync succeeded, which keeps the
            // periodic chain going.
            if (
                syncType == SYNC_TYPE_PERIODIC_BACKGROUND_SYNC ||
                syncType == SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC

            ) {
                Logger.print { "$tag doWork() : Scheduling background sync if required." }
                ReportsManager.scheduleBackgroundSyncIfRequired(context, syncType)
            }
        } catch (throwable: Throwable) {
            Logger.print(LogLevel.ERROR, throwable) { "$tag doWork(): " }
        }
        Logger.print { "$tag doWork(): Data sync worker completed." }
        return Result.success()
    }
}
