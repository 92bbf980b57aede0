/*
 * Keeps SDK usage metadata in key-value preferences and custom device attributes in a database
 * table, and hands those attributes to a sync process. Feature usage is stored as one JSON-encoded
 * string map. Device attributes are upserted by name and read back oldest first while their
 * sync_status is 0. They are deleted once synced and older than a cache time taken from remote
 * config. Table access goes through the accessor's dbAdapter, and MarshallingHelper converts rows
 * to and from entities; several read and save methods catch Throwable, log it and return an empty
 * or neutral value.
 */
package com.moengage.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_PROJECTION
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_CUSTOM_DEVICE_ATTRIBUTES
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class DataLocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    sdkInstance: SdkInstance
) : DataLocalRepository {

    private val tag = "Core_DataLocalRepositoryImpl"
    private val dbAdapter = dataAccessor.dbAdapter
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)
    private val sdkInstance = sdkInstance

    override fun storeUsageMetaDataSyncVersion(version: Int) {
        sdkInstance.logger.log { "$tag storeUsageMetaDataSyncVersion(): $version" }
        dataAccessor.preference.putInt("core_usage_meta_data_sync_version", version)
    }

    override fun getUsageMetaDataSyncVersion(): Int {
        sdkInstance.logger.log { "$tag getUsageMetaDataSyncVersion(): " }
        // Returns -1 when no version has been stored yet, so callers can tell "never synced" from
        // any real version.
        return dataAccessor.preference.getInt("core_usage_meta_data_sync_version", -1)
    }

    override fun getFeatureUsageInfo(): Map<String, String> {
        sdkInstance.logger.log { "$tag getFeatureUsageInfo(): " }
        // A missing key and a failed decode both give an empty map, and a decode failure is not
        // logged.
        return runCatching {
            dataAccessor.preference.getString("core_feature_usage", null)?.let {
                Json.decodeFromString<Map<String, String>>(it)
            } ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    override fun saveFeatureUsageInfo(usageInfo: Map<String, String>) {
        try {
            sdkInstance.logger.log { "$tag saveFeatureUsageInfo(): " }
            // The encoded map replaces the whole stored string, so callers must pass the complete
            // map and not only the changed entries.
            val storableMap: String = Json.encodeToString(usageInfo)
            dataAccessor.preference.putString("core_feature_usage", storableMap)
        } catch (t: Throwable) {
            sdkInstance.logger.log(logLevel = LogLevel.ERROR, throwable = t) { "$tag saveFeatureUsageInfo(): " }
        }
    }

    override fun saveDeviceAttribute(deviceAttribute: DeviceAttributeEntity) {
        try {
            sdkInstance.logger.log { "$tag saveDeviceAttribute(): " }
            // The name lookup decides between insert and update. getDeviceAttribute returns null
            // on its own failures as well, so a failed lookup leads to an insert attempt.
            val savedAttribute = getDeviceAttribute(deviceAttribute.attributeName)

            if (savedAttribute == null) {
                sdkInstance.logger.log { "$tag saveDeviceAttribute(): adding entry" }
                dbAdapter.insert(
                    TABLE_NAME_CUSTOM_DEVICE_ATTRIBUTES,
                    marshallingHelper.contentValuesFromDeviceAttributeEntity(deviceAttribute)
                )
            } else {
                sdkInstance.logger.log { "$tag saveDeviceAttribute(): updating entry" }
                // Rewrites every column from the entity on rows with this name; the returned
                // status is ignored here.
                updateSyncedDeviceAttributes(listOf(deviceAttribute))
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(logLevel = LogLevel.ERROR, throwable = t) { "$tag saveDeviceAttribute(): " }
        }
    }

    override fun getSyncPendingDeviceAttributes(batchSize: Int): List<DeviceAttributeEntity> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes(): " }
            // Pending rows are those with sync_status 0, ordered by tracked_time so the oldest go
            // first, capped at batchSize rows.
            cursor = dbAdapter.query(
                TABLE_NAME_CUSTOM_DEVICE_ATTRIBUTES, QueryParams(
                    projection = CUSTOM_DEVICE_ATTRIBUTES_PROJECTION,
                    whereClause = WhereClause(
                        "sync_status= ? ", arrayOf(
                            "0"
                        )
                    ),
                    orderBy = "tracked_time ASC",
                    limit = batchSize
                )
            )
            // A null or empty cursor gives an empty list, and the finally block still runs to
            // close the cursor.
            if (cursor == null || cursor.count == 0) {
                sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes() : Empty Cursor" }
                return emptyList()
            }
            val deviceAttributes: MutableList<DeviceAttributeEntity> =
                mutableListOf<DeviceAttributeEntity>()
            while (cursor.moveToNext()) {
                deviceAttributes.add(marshallingHelper.deviceAttributeEntityFromCursor(cursor))
            }
            return deviceAttributes
        } catch (t: Throwable) {
            sdkInstance.logger.log(logLevel = LogLevel.ERROR, throwable = t) { "$tag getSyncPendingDeviceAttributes(): " }
        } finally {
            cursor?.close()
        }
        // Reached only when the query or row conversion threw.
        return emptyList()
    }

    override fun getDeviceAttribute(attributeKey: String): DeviceAttributeEntity? {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getSyncPendingDeviceAttributes(): " }
            cursor = dbAdapter.query(
                TABLE_NAME_CUSTOM_DEVICE_ATTRIBUTES, QueryParams(
                    projection = CUSTOM_DEVICE_ATTRIBUTES_PROJECTION,
                    whereClause = WhereClause(
                        "name= ? ", arrayOf(
                            attributeKey
                        )
                    ),
                    limit = 1
                )
            )
            // moveToFirst is false when no row has this name, and the null-safe comparison also
            // covers a null cursor.
            if (cursor?.moveToFirst() != true) {
                return null
            }
            return marshallingHelper.deviceAttributeEntityFromCursor(cursor)
        } catch (t: Throwable) {
            sdkInstance.logger.log(logLevel = LogLevel.ERROR, throwable = t) { "$tag getSyncPendingDeviceAttributes(): " }
        } finally {
            cursor?.close()
        }
        return null
    }

    override fun updateSyncedDeviceAttributes(attributes: List<DeviceAttributeEntity>): Int {
        sdkInstance.logger.log { "$tag updateSyncedDeviceAttributes(): " }
        // Holds only the last update result. The loop stops at the first -1 and returns it;
        // otherwise the method returns 0 whatever row counts were reported. Exceptions are not
        // caught here.
        var status = 0
        for (attribute in attributes) {
            status = dbAdapter.update(
                TABLE_NAME_CUSTOM_DEVICE_ATTRIBUTES,
                marshallingHelper.contentValuesFromDeviceAttributeEntity(attribute),
                WhereClause("name = ?", arrayOf(attribute.attributeName))
            )
            if (status == -1) return status
        }
        return 0
    }

    override fun deleteAllDeviceAttributes(): Int {
        sdkInstance.logger.log { "$tag deleteAllDeviceAttributes(): " }
        // A null where clause removes every row in the table, synced or pending.
        return dbAdapter.delete(TABLE_NAME_CUSTOM_DEVICE_ATTRIBUTES, null)
    }

    override fun deleteExpiredCachedDeviceAttributes(currentTime: Long): Int {
        sdkInstance.logger.log { "$tag deleteExpiredCachedDeviceAttributes(): " }
        // The cache time is multiplied by 1000 to bring it to currentTime's unit. For example,
        // currentTime 1,000,000 and a cache time of 600 give an expiry of 400,000, so synced rows
        // tracked before 400,000 are deleted.
        val expiry =
            currentTime - sdkInstance.remoteConfig.dataTrackingConfig.userAttributeCacheTime * 1000
        return dbAdapter.delete(
            TABLE_NAME_CUSTOM_DEVICE_ATTRIBUTES,
            WhereClause(
                "tracked_time < ? AND sync_status = ?",
                arrayOf(expiry.toString(), "1")
            )
        )
    }

    override fun hasCustomSyncPendingDeviceAttributes(): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag hasCustomSyncPendingDeviceAttributes(): " }
            // Projects only _id with limit 1, because the query only needs to know whether any
            // pending row exists.
            cursor = dbAdapter.query(
                TABLE_NAME_CUSTOM_DEVICE_ATTRIBUTES, QueryParams(
                    projection = arrayOf("_id"),
                    whereClause = WhereClause(
                        "sync_status= ? ", arrayOf(
                            "0"
                        )
                    ),
                    limit = 1
                )
            )
            // Any non-empty cursor means at least one attribute still awaits sync; a failed query
            // falls through to false.
            return !(cursor == null || cursor.count == 0)
        } catch (t: Throwable) {
            sdkInstance.logger.log(logLevel = LogLevel.ERROR, throwable = t) { "$tag hasCustomSyncPendingDeviceAttributes(): " }
        } finally {
            cursor?.close()
        }
        return false
    }
}
