package com.moengage.core.internal.repository.local

import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity

/**
 * The interface for data local repository.
 */
internal interface DataLocalRepository {

    fun storeUsageMetaDataSyncVersion(version: Int)

    fun getUsageMetaDataSyncVersion(): Int

    fun getFeatureUsageInfo(): Map<String, String>

    fun saveFeatureUsageInfo(usageInfo: Map<String, String>)

    fun saveDeviceAttribute(deviceAttribute: DeviceAttributeEntity)

    fun getSyncPendingDeviceAttributes(batchSize: Int): List<DeviceAttributeEntity>

    /**
     * The nullable return lets callers tell a key with no stored attribute apart from a stored
     * one.
     */
    fun getDeviceAttribute(attributeKey: String): DeviceAttributeEntity?

    fun updateSyncedDeviceAttributes(attributes: List<DeviceAttributeEntity>): Int

    /**
     * Deletes all device attributes from the database.
     */
    fun deleteAllDeviceAttributes(): Int

    /**
     * Deletes cached device attributes that have expired as of [currentTime].
     *
     * @param currentTime Current timestamp.
     *
     * @return  Number of rows deleted.
     */
    fun deleteExpiredCachedDeviceAttributes(currentTime: Long): Int

    fun hasCustomSyncPendingDeviceAttributes(): Boolean
}
