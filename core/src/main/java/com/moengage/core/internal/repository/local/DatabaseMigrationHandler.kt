/*
 * Copies every row of five SDK tables from an unencrypted database into an encrypted one, one
 * table at a time. migrate() runs one private method per table in a fixed order. Each method
 * queries the whole table through the unencrypted adapter and turns each row into an entity with a
 * helper built for the unencrypted SdkInstance. It then rebuilds ContentValues with a helper built
 * for the encrypted SdkInstance and inserts them through the encrypted adapter. Each table catches
 * and logs its own errors, and nothing here deletes or changes the unencrypted data.
 */
package com.moengage.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_PROJECTION
import com.moengage.core.internal.storage.database.contract.PROJECTION_BATCH_DATA
import com.moengage.core.internal.storage.database.contract.PROJECTION_DATA_POINTS
import com.moengage.core.internal.storage.database.contract.PROJECTION_DEVICE_ATTRIBUTE
import com.moengage.core.internal.storage.database.contract.PROJECTION_KEY_VALUE_STORE
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_ATTRIBUTE_CACHE
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_BATCH_DATA
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_DATA_POINTS
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_DEVICE_ATTRIBUTES
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_KEY_VALUE_STORE

/**
 * The handler never opens or closes either adapter; it only queries one and inserts into the
 * other, so both must be usable before migrate() runs.
 */
internal class DatabaseMigrationHandler(
    context: Context,
    unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    // Unencrypted database adapter
    private val unencryptedDbAdapter: DbAdapter,
    // Encrypted database adapter
    private val encryptedDbAdapter: DbAdapter
) {

    private val tag = "Core_DatabaseMigrationHelper"

    /**
     * Built from the unencrypted SdkInstance and used only on the read side, to turn cursor rows
     * into entities.
     */
    private val unEncryptedMarshallingHelper = MarshallingHelper(context, unencryptedSdkInstance)

    /**
     * Built from the encrypted SdkInstance and used only on the write side, to turn entities back
     * into ContentValues.
     */
    private val encryptedMarshallingHelper = MarshallingHelper(context, encryptedSdkInstance)

    /**
     * Runs the five table copies one after another; each step catches its own Throwable, so a
     * failure in one table, such as the key-value store, still lets the later tables be copied.
     */
    internal fun migrate() {
        migrateAttributeCacheTable()
        migrateKeyValueStoreTable()
        migrateDataPointsTable()
        migrateBatchDataTable()
        migrateDeviceAttributesTable()
    }

    private fun migrateAttributeCacheTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateAttributeCacheTable() : will migrate data" }
            // A QueryParams with a null where clause selects every row of the table, limited to
            // the attribute-cache projection.
            cursor = unencryptedDbAdapter.query(
                TABLE_NAME_ATTRIBUTE_CACHE, QueryParams(ATTRIBUTE_CACHE_PROJECTION, null)
            )
            // A null cursor or an empty table skips the loop, and the method still logs completion
            // with nothing inserted.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val attributeEntity = unEncryptedMarshallingHelper.cachedAttributeFromCursor(cursor)
                    // Each row is rebuilt by the encrypted helper rather than copied column by
                    // column, so the written ContentValues come from the encrypted instance's
                    // helper.
                    val contentValues = encryptedMarshallingHelper.contentValuesFromAttribute(attributeEntity)
                    // Rows are inserted one call at a time with no enclosing transaction here; if
                    // a later row throws, the remaining rows of this table are skipped and nothing
                    // here removes the rows already inserted.
                    encryptedDbAdapter.insert(TABLE_NAME_ATTRIBUTE_CACHE, contentValues)
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateAttributeCacheTable() : migration completed" }
        } catch (e: Throwable) {
            // The Throwable is logged at ERROR with its cause and not rethrown, which is what lets
            // migrate() move on to the next table.
            encryptedSdkInstance.logger.log(LogLevel.ERROR, e) { "$tag migrateAttributeCacheTable() : " }
        } finally {
            encryptedSdkInstance.logger.log { "$tag migrateAttributeCacheTable() : Closing cursor" }
            // Runs on success and on failure, so the cursor is released even when marshalling or
            // inserting throws.
            cursor?.close()
        }
    }

    /**
     * Same read, rebuild and insert loop as the attribute cache, applied to the data points table.
     */
    private fun migrateDataPointsTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateDataPointsTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                TABLE_NAME_DATA_POINTS, QueryParams(PROJECTION_DATA_POINTS, null)
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val dataPointEntity = unEncryptedMarshallingHelper.dataPointFromCursor(cursor)
                    val contentValues = encryptedMarshallingHelper.contentValuesFromDataPoint(dataPointEntity)
                    encryptedDbAdapter.insert(TABLE_NAME_DATA_POINTS, contentValues)
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateDataPointsTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(LogLevel.ERROR, e) { "$tag migrateDataPointsTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Same loop for batch data, using batchDataFromCursor on the read side and
     * contentValuesFromBatchData on the write side.
     */
    private fun migrateBatchDataTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateBatchDataTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                TABLE_NAME_BATCH_DATA, QueryParams(PROJECTION_BATCH_DATA, null)
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val batchEntity = unEncryptedMarshallingHelper.batchDataFromCursor(cursor)
                    val contentValues = encryptedMarshallingHelper.contentValuesFromBatchData(batchEntity)
                    encryptedDbAdapter.insert(TABLE_NAME_BATCH_DATA, contentValues)
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateBatchDataTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(LogLevel.ERROR, e) { "$tag migrateBatchDataTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Same loop for the key-value store, which migrate() runs second.
     */
    private fun migrateKeyValueStoreTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateKeyStoreTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                TABLE_NAME_KEY_VALUE_STORE, QueryParams(PROJECTION_KEY_VALUE_STORE, null)
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val keyValueEntity = unEncryptedMarshallingHelper.keyValueFromCursor(cursor)
                    val contentValues = encryptedMarshallingHelper.contentValuesFromKeyValueEntity(keyValueEntity)
                    encryptedDbAdapter.insert(TABLE_NAME_KEY_VALUE_STORE, contentValues)
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateKeyStoreTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(LogLevel.ERROR, e) { "$tag migrateKeyStoreTable() : " }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Same loop for device attributes, the last table migrated.
     */
    private fun migrateDeviceAttributesTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateDeviceAttributesTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                TABLE_NAME_DEVICE_ATTRIBUTES, QueryParams(PROJECTION_DEVICE_ATTRIBUTE, null)
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val deviceAttributeEntity = unEncryptedMarshallingHelper.deviceAttributeFromCursor(cursor)
                    val contentValues = encryptedMarshallingHelper.contentValuesFromDeviceAttribute(
                        deviceAttributeEntity
                    )
                    encryptedDbAdapter.insert(TABLE_NAME_DEVICE_ATTRIBUTES, contentValues)
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateDeviceAttributesTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(LogLevel.ERROR, e) { "$tag migrateDeviceAttributesTable() : " }
        } finally {
            cursor?.close()
        }
    }
}
