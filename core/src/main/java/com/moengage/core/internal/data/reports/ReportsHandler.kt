/*
 * Turns stored data points into batches and sends them to the backend one batch per request, with
 * retry details kept on each batch. batchData and syncData each hold their own lock, so batching
 * and sending can overlap, but two batchings or two syncs of one instance cannot. syncData checks
 * that sending is allowed and asks DeviceAddHandler to register the device. It then reads batches
 * in pages and passes each one to syncBatch until none are left or one fails. syncBatch adds
 * request metadata, then deletes the batch on success or raises its retry count and records the
 * failure on error.
 */
package com.moengage.core.internal.data.reports

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.reports.ReportAddMeta
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import org.json.JSONObject

/**
 * Keys inside the SDK meta object of each request, filled in by syncBatch.
 */
private const val REQUEST_ATTR_TRIGGER_POINT = "t_p"
private const val REQUEST_ATTR_RETRY_COUNT = "r_c"
private const val REQUEST_ATTR_RETRY_REASON = "r_r"
private const val REQUEST_ATTR_LAST_FAILED_BATCH = "l_b"

/**
 * Batches the stored data points of an instance and sends the batches to the backend. A batch is
 * deleted once sent; a failed batch stays stored and is sent again by the next sync.
 */
internal class ReportsHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_ReportsHandler"

    private val batchHelper = BatchHelper(sdkInstance)

    /**
     * Separate locks keep creating batches and sending them from blocking each other; a second
     * batchData, or a second syncData, on the same instance waits for the first to finish.
     */
    private val batchLock = Any()

    private val syncLock = Any()

    @WorkerThread
    fun batchData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag batchData() : " }
            // The current session from the analytics handler is passed to the helper that builds
            // and stores the batches.
            synchronized(batchLock) {
                batchHelper.createAndSaveBatches(
                    context,
                    CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance).getSession()
                )
            }
        } catch (t: Throwable) {
            // The error is only logged, so a caller cannot tell whether batching succeeded;
            // syncData then sends whatever batches exist.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag batchData() : " }
        }
    }

    /**
     * Sends the stored batches oldest first and stops at the first failure.
     *
     * @return true when no batch is left.
     */
    @WorkerThread
    fun syncData(context: Context, triggerPoint: ReportSyncTriggerPoint, reportAddMeta: ReportAddMeta): Boolean {
        // The lock is held across all network calls, so a sync triggered meanwhile waits and then
        // finds only the batches still left.
        synchronized(syncLock) {
            try {
                sdkInstance.logger.log { "$tag syncData() : Trigger point: $triggerPoint" }
                // Returns false, leaving every batch stored, when the app or SDK is disabled,
                // storage and API calls are off, or the user is not registered.
                if (!canSyncData(context)) {
                    sdkInstance.logger.log { "$tag syncData() : Sync not allowed." }
                    return false
                }
                // A device add that failed earlier is tried again before the reports are sent.
                CoreInstanceProvider.getControllerForInstance(sdkInstance).deviceAddHandler
                    .registerDevice(context)
                val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                // The repository is read again after each page because syncBatch deletes each sent
                // batch; if REPORTS_BATCH_SIZE were 2 with three batches stored, it reads 2, then
                // 1, then an empty list, and returns true.
                while (true) {
                    val batches = repository.getBatchEntities(CoreConstants.REPORTS_BATCH_SIZE)
                    if (batches.isEmpty()) return true
                    for (batch in batches) {
                        // One failure ends the whole sync, so the later batches keep their order
                        // and wait for the next sync.
                        if (!syncBatch(context, batch, triggerPoint, reportAddMeta)) return false
                    }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncData() : " }
                // Any exception, from JSON handling or the repository, ends the sync as not done.
                return false
            }
        }
    }

    /**
     * Batching first puts the data points tracked just now into this send; the result is the one
     * from syncData.
     */
    @WorkerThread
    fun batchAndSyncData(context: Context, triggerPoint: ReportSyncTriggerPoint, reportAddMeta: ReportAddMeta): Boolean {
        batchData(context)
        return syncData(context, triggerPoint, reportAddMeta)
    }

    private fun canSyncData(context: Context): Boolean =
        sdkInstance.remoteConfig.isAppEnabled && CoreUtils.isSdkEnabled(context, sdkInstance) &&
            CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance) &&
            CoreUtils.isUserRegistered(context, sdkInstance)

    private fun syncBatch(
        context: Context,
        batch: BatchEntity,
        triggerPoint: ReportSyncTriggerPoint,
        reportAddMeta: ReportAddMeta
    ): Boolean {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // The payload is parsed again from its string form, so the metadata added below goes only
        // into this request and not into the stored batch.
        val batchData = JSONObject(batch.payload.toString())
        val meta = batchData.optJSONObject(CoreConstants.ATTR_SDK_META) ?: JSONObject()
        // App state and trigger point describe this attempt, so they are set again on every send.
        meta.put(CoreConstants.APPLICATION_STATE, CoreUtils.getAppState())
            .put(REQUEST_ATTR_TRIGGER_POINT, triggerPoint.type)
        // Retry fields are sent only after an earlier failure; e.g. a batch that failed once with
        // code 500 is sent with retry count 1 and reason "500".
        if (batch.retryCount > 0) {
            meta.put(REQUEST_ATTR_RETRY_COUNT, batch.retryCount)
                .put(REQUEST_ATTR_RETRY_REASON, batch.retryReason)
        }
        // The last failure, whichever batch it came from, goes with every request until a
        // successful send clears it.
        repository.getLastFailedBatchSyncData()?.let { meta.put(REQUEST_ATTR_LAST_FAILED_BATCH, JSONObject(it)) }
        batchData.put(CoreConstants.ATTR_SDK_META, meta)
        // The request id is read from the stored payload, so every retry of one batch sends the
        // same id.
        val requestId = batchData.optString(CoreConstants.REQUEST_HEADER_REQUEST_ID)
        val response = repository.syncReports(requestId, batchData, reportAddMeta)
        if (!response.isSuccess) {
            sdkInstance.logger.log { "$tag syncBatch() : Batch ${batch.id} failed: ${response.errorCode}" }
            // The entity's retry count and reason are updated, and its stored payload is left
            // unchanged.
            repository.updateBatch(
                batch.copy(retryCount = batch.retryCount + 1, retryReason = response.errorCode.toString())
            )
            // The batch id comes from the SDK meta object in the payload, not from the database id
            // of the entity.
            repository.storeLastFailedBatchSyncData(
                JSONObject()
                    .put(CoreConstants.ATTR_BATCH_ID, meta.optString(CoreConstants.ATTR_BATCH_ID))
                    .put(REQUEST_ATTR_RETRY_REASON, response.errorCode.toString())
                    .toString()
            )
            return false
        }
        // Only after success is the batch deleted, the last failure cleared and the sync time
        // stored.
        repository.deleteBatch(batch.id)
        repository.deleteLastFailedBatchSyncData()
        repository.storeLastEventSyncTime(currentMillis())
        return true
    }
}
