package com.moengage.core.internal.repository.local.analytics

import com.moengage.core.internal.model.DeviceAttribute
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.database.entity.DataPointEntity
import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity
import com.moengage.core.internal.model.database.entity.analytics.UserSessionEntity

/**
 * Local storage for events, the batches sent from them, device attributes, the user session and
 * feature usage. A batchSize of -1 means no limit in getDataPoints and getBatchEntities.
 */
internal interface AnalyticsLocalRepository {
    /**
     * Add event to database.
     */
    fun addEvent(dataPoint: DataPointEntity): Long

    /**
     * Fetch the events from database (ascending order on timestamp) based
     * on the passed batch size.
     *
     * If passed @param batchSize is -1 then fetch all the events in the
     * database without batch size limit.
     */
    fun getDataPoints(batchSize: Int): List<DataPointEntity>

    /**
     * Delete the events related to the active user.
     *
     * @param dataPoints : A list of data points to be deleted from database.
     */
    fun deleteInteractionData(dataPoints: List<DataPointEntity>): Long

    /*@return TRUE if we have data points in the database*/
    fun hasDataPoints(): Boolean

    /*Batch related queries*/

    /**
     * Writes the batch data in db.
     * @return -1 on failure, row id on success.
     */
    fun writeBatch(batch: BatchEntity): Long

    /**
     * @param batchSize : provide -1 to get all the batches.
     */
    fun getBatchEntities(batchSize: Int): MutableList<BatchEntity>

    /**
     * @return number of updated rows in the db.
     */
    fun updateBatch(batchEntity: BatchEntity): Int

    /**
     * @param batchId : delete the batch from db for passed batch id.
     * @return the number of deleted rows.
     */
    fun deleteBatch(batchId: Long): Int

    /**
     * Fetch the count for pending batches.
     */
    fun getPendingBatchCount(): Long

    /**
     * Store the generated batch number.
     */
    fun storeBatchNumber(batchNumber: Long)

    /**
     * Fetch the last stored batch number from preference.
     */
    fun getStoredBatchNumber(): Long

    /**
     * Store the last event sync time to DB.
     */
    fun storeLastEventSyncTime(time: Long)

    /**
     * Get the last event sync time from DB.
     */
    fun getLastEventSyncTime(): Long

    /**
     * Stored as an opaque string. The getter below is nullable, so callers must handle there being
     * no stored value, including after deleteLastFailedBatchSyncData.
     */
    fun storeLastFailedBatchSyncData(data: String)

    /**
     * Null means no failed batch sync data is stored.
     */
    fun getLastFailedBatchSyncData(): String?

    fun deleteLastFailedBatchSyncData()

    /**
     * Delete all the data points in the database.
     *
     */
    fun deleteDataPoints()

    /**
     * Delete all the batches.
     */
    fun deleteDataBatches()

    /**
     * Delete user attributes.
     */
    fun deleteUserAttributes()

    /**
     * Add or update device attribute object
     */
    fun addOrUpdateDeviceAttribute(deviceAttribute: DeviceAttribute)

    /**
     * Fetch attribute configuration for an attribute
     */
    fun getDeviceAttributeByName(attributeName: String): DeviceAttribute?

    /**
     * delete all device attributes
     */
    fun deleteDeviceAttributes()

    /**
     * Save device attribute for sync.
     */
    fun saveDeviceAttribute(deviceAttribute: DeviceAttributeEntity)

    /**
     * Get device attribute entity for passed [attributeKey].
     */
    fun getDeviceAttribute(attributeKey: String): DeviceAttributeEntity?

    /**
     * Fetch the pending device attributes for sync.
     */
    fun getSyncPendingDeviceAttributes(batchSize: Int): MutableList<DeviceAttributeEntity>

    /**
     * Fetch if we have any custom device attributes pending for sync.
     */
    fun hasCustomSyncPendingDeviceAttributes(): Boolean

    /**
     * @param attributes: The attribute list that needs to be marked as synced.
     *
     * @return: The number of attributes that are marked as synced.
     */
    fun updateSyncedDeviceAttributes(attributes: MutableList<DeviceAttributeEntity>): Int

    /**
     * Delete All Device Attributes
     *
     * @return: The number of attributes deleted
     */
    fun deleteAllDeviceAttributes(): Int

    /**
     * Delete expired cached device attributes.
     * @return: The number of attributes deleted.
     */
    fun deleteExpiredCachedDeviceAttributes(currentTime: Long): Int

    /**
     * Update the session data in db
     */
    fun storeUserSession(session: UserSessionEntity)

    /**
     * Fetch the stored session.
     */
    fun getUserSessionEntity(): UserSessionEntity?

    /**
     * Delete the stored active session information in database.
     */
    fun deleteUserSession()

    /**
     * Store sent screen names
     */
    fun storeSentScreenNames(screenNames: Set<String>)

    /**
     * Fetch screen names.
     */
    fun getSentScreenNames(): MutableSet<String>?

    /**
     * Stores the usage metadata sync version which is synced with backend.
     */
    fun storeUsageMetaDataSyncVersion(version: Int)

    /**
     * Retrieve the usage metadata sync version which is synced with backend.
     */
    fun getUsageMetaDataSyncVersion(): Int

    /**
     * Fetch the usage status of features supported by SDK.
     */
    fun getFeatureUsageInfo(): Map<String, String>

    /**
     * Save the feature usage info to be synced or main in cache
     */
    fun saveFeatureUsageInfo(usageInfo: Map<String, String>)

    /**
     * Stores only the boolean flag. Whether it affects tracking is decided by the code that reads
     * it.
     */
    fun storeDataTrackingPreference(preference: Boolean)

    /**
     * Analytics-only expiry cleanup. LocalRepository.removeExpiredData is the repository-wide
     * cleanup.
     */
    fun removeAnalyticsExpiredData()
}
