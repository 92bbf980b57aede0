/*
 * Converts SQLite rows to entity objects and back. Each contentValuesFrom… method fills a
 * ContentValues for an insert or update. Each …FromCursor method rebuilds an entity from the
 * cursor's current row using fixed column indices, and never moves the cursor, so the caller must
 * position it on a row first. Only event details, batch payloads, cached attribute values,
 * key-value values and device attribute values pass through encrypt and decrypt. Names, keys,
 * times, crash rows and custom device attribute rows are stored as given. A row reads back
 * correctly only when the encryption setting at read time matches the one at write time.
 */
package com.moengage.core.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.model.DeviceAttribute
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.entity.AttributeEntity
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.DataPointEntity
import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity
import com.moengage.core.internal.model.database.entity.KeyValueEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity
import com.moengage.core.internal.security.SecurityManager
import com.moengage.core.internal.storage.KeyHandler
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_COLUMN_INDEX_DATATYPE
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_COLUMN_INDEX_LAST_TRACKED_TIME
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_COLUMN_INDEX_NAME
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_COLUMN_INDEX_VALUE
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_COLUMN_NAME_DATATYPE
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_COLUMN_NAME_LAST_TRACKED_TIME
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_COLUMN_NAME_NAME
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_COLUMN_NAME_VALUE
import com.moengage.core.internal.storage.database.contract.BATCH_DATA_COLUMN_INDEX_DATA
import com.moengage.core.internal.storage.database.contract.BATCH_DATA_COLUMN_INDEX_RETRY_COUNT
import com.moengage.core.internal.storage.database.contract.BATCH_DATA_COLUMN_INDEX_RETRY_REASON
import com.moengage.core.internal.storage.database.contract.BATCH_DATA_COLUMN_NAME_DATA
import com.moengage.core.internal.storage.database.contract.BATCH_DATA_COLUMN_NAME_RETRY_COUNT
import com.moengage.core.internal.storage.database.contract.BATCH_DATA_COLUMN_NAME_RETRY_REASON
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_COLUMN_INDEX_CRASH_ID
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_COLUMN_INDEX_CRASH_TIME
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_COLUMN_INDEX_TRACE
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_COLUMN_NAME_CRASH_ID
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_COLUMN_NAME_CRASH_TIME
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_COLUMN_NAME_TRACE
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_ATTRIBUTE_NAME
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_ATTRIBUTE_VALUE
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_DATATYPE
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_SYNC_STATUS
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_TRACKED_TIME
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_ATTRIBUTE_NAME
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_ATTRIBUTE_VALUE
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_DATATYPE
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_SYNC_STATUS
import com.moengage.core.internal.storage.database.contract.CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_TRACKED_TIME
import com.moengage.core.internal.storage.database.contract.DATA_POINT_COLUMN_INDEX_DETAILS
import com.moengage.core.internal.storage.database.contract.DATA_POINT_COLUMN_INDEX_GTIME
import com.moengage.core.internal.storage.database.contract.DATA_POINT_COLUMN_NAME_DETAILS
import com.moengage.core.internal.storage.database.contract.DATA_POINT_COLUMN_NAME_GTIME
import com.moengage.core.internal.storage.database.contract.DEVICE_ATTRIBUTE_COLUMN_INDEX_ATTRIBUTE_NAME
import com.moengage.core.internal.storage.database.contract.DEVICE_ATTRIBUTE_COLUMN_INDEX_ATTRIBUTE_VALUE
import com.moengage.core.internal.storage.database.contract.DEVICE_ATTRIBUTE_COLUMN_NAME_ATTRIBUTE_NAME
import com.moengage.core.internal.storage.database.contract.DEVICE_ATTRIBUTE_COLUMN_NAME_ATTRIBUTE_VALUE
import com.moengage.core.internal.storage.database.contract.KEY_VALUE_STORE_COLUMN_INDEX_KEY
import com.moengage.core.internal.storage.database.contract.KEY_VALUE_STORE_COLUMN_INDEX_TIMESTAMP
import com.moengage.core.internal.storage.database.contract.KEY_VALUE_STORE_COLUMN_INDEX_VALUE
import com.moengage.core.internal.storage.database.contract.KEY_VALUE_STORE_COLUMN_NAME_KEY
import com.moengage.core.internal.storage.database.contract.KEY_VALUE_STORE_COLUMN_NAME_TIMESTAMP
import com.moengage.core.internal.storage.database.contract.KEY_VALUE_STORE_COLUMN_NAME_VALUE
import com.moengage.core.internal.storage.database.contract.SYNCED_CRASH_COLUMN_NAME_SYNCED_TIME
import com.moengage.core.internal.storage.database.contract.SYNCED_CRASH_COLUMN_NAME_TRACE
import com.moengage.core.internal.storage.shouldEncryptSharedPreference
import org.json.JSONObject
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Column name for the row id, written only through putId.
 */
private const val COLUMN_NAME_ID = "_id"

/**
 * Every reader that takes an id reads it from position 0, so the query's projection must list _id
 * first; the table-specific indices likewise assume the contract's column order.
 */
private const val COLUMN_INDEX_ID = 0

/**
 * Maps entities to database rows and back. When storage encryption is enabled for the instance,
 * the stored event, batch, attribute and key-value contents are encrypted with the instance's
 * database key.
 */
internal class MarshallingHelper(private val context: Context, private val sdkInstance: SdkInstance) {

    /**
     * Read once when the helper is created, so a helper keeps encrypting or not for its whole life
     * even if the instance's setting changes afterwards.
     */
    private val isEncryptionEnabled = shouldEncryptSharedPreference(sdkInstance)

    /**
     * Built on first use, and only reached when encryption is enabled, because encrypt and decrypt
     * return early otherwise. The UTF-8 bytes of the key string are used directly as the AES key,
     * so the string's byte length sets the key size.
     */
    private val secretKey: SecretKey by lazy {
        SecretKeySpec(KeyHandler().getEncryptionKey(context, sdkInstance).toByteArray(Charsets.UTF_8), "AES")
    }

    /**
     * Details go through encrypt, so with encryption on the column holds ciphertext text, and a
     * failed encryption throws CryptographyFailedException before anything is written.
     */
    fun contentValuesFromDataPoint(dataPoint: DataPointEntity): ContentValues =
        ContentValues().apply {
            putId(dataPoint.id)
            put(DATA_POINT_COLUMN_NAME_GTIME, dataPoint.time)
            put(DATA_POINT_COLUMN_NAME_DETAILS, encrypt(dataPoint.details))
        }

    /**
     * Expects _id at index 0 and the contract's time and details indices; only the details pass
     * back through decrypt.
     */
    fun dataPointFromCursor(cursor: Cursor): DataPointEntity =
        DataPointEntity(
            cursor.getLong(COLUMN_INDEX_ID),
            cursor.getLong(DATA_POINT_COLUMN_INDEX_GTIME),
            decrypt(cursor.getString(DATA_POINT_COLUMN_INDEX_DETAILS))
        )

    /**
     * The JSON payload is flattened with toString and that text is encrypted; retry count and
     * retry reason are stored as given.
     */
    fun contentValuesFromBatchData(batch: BatchEntity): ContentValues =
        ContentValues().apply {
            putId(batch.id)
            put(BATCH_DATA_COLUMN_NAME_DATA, encrypt(batch.payload.toString()))
            put(BATCH_DATA_COLUMN_NAME_RETRY_COUNT, batch.retryCount)
            put(BATCH_DATA_COLUMN_NAME_RETRY_REASON, batch.retryReason)
        }

    /**
     * Reverses contentValuesFromBatchData: it decrypts the data column and parses it with
     * JSONObject, which throws JSONException if the text is not a JSON object. A null retry reason
     * becomes the empty string.
     */
    fun batchDataFromCursor(cursor: Cursor): BatchEntity =
        BatchEntity(
            cursor.getLong(COLUMN_INDEX_ID),
            JSONObject(decrypt(cursor.getString(BATCH_DATA_COLUMN_INDEX_DATA))),
            cursor.getInt(BATCH_DATA_COLUMN_INDEX_RETRY_COUNT),
            cursor.getString(BATCH_DATA_COLUMN_INDEX_RETRY_REASON) ?: ""
        )

    /**
     * No _id is written here. Only the value is encrypted, so the name, last tracked time and data
     * type are stored as given and can be matched directly in SQL.
     */
    fun contentValuesFromAttribute(attribute: AttributeEntity): ContentValues =
        ContentValues().apply {
            put(ATTRIBUTE_CACHE_COLUMN_NAME_NAME, attribute.name)
            put(ATTRIBUTE_CACHE_COLUMN_NAME_VALUE, encrypt(attribute.value))
            put(ATTRIBUTE_CACHE_COLUMN_NAME_LAST_TRACKED_TIME, attribute.lastTrackedTime)
            put(ATTRIBUTE_CACHE_COLUMN_NAME_DATATYPE, attribute.dataType)
        }

    /**
     * Reads no id, so for this table the projection need not start with _id; the name is used as
     * stored and the value is decrypted.
     */
    fun cachedAttributeFromCursor(cursor: Cursor): AttributeEntity =
        AttributeEntity(
            cursor.getString(ATTRIBUTE_CACHE_COLUMN_INDEX_NAME),
            decrypt(cursor.getString(ATTRIBUTE_CACHE_COLUMN_INDEX_VALUE)),
            cursor.getLong(ATTRIBUTE_CACHE_COLUMN_INDEX_LAST_TRACKED_TIME),
            cursor.getString(ATTRIBUTE_CACHE_COLUMN_INDEX_DATATYPE)
        )

    /**
     * The key is stored as given and only the value is encrypted, so queries by key compare plain
     * text.
     */
    fun contentValuesFromKeyValueEntity(entity: KeyValueEntity): ContentValues =
        ContentValues().apply {
            putId(entity.id)
            put(KEY_VALUE_STORE_COLUMN_NAME_KEY, entity.key)
            put(KEY_VALUE_STORE_COLUMN_NAME_VALUE, encrypt(entity.value))
            put(KEY_VALUE_STORE_COLUMN_NAME_TIMESTAMP, entity.timeStamp)
        }

    /**
     * Reads id, key, value and timestamp by index, decrypting only the value.
     */
    fun keyValueFromCursor(cursor: Cursor): KeyValueEntity =
        KeyValueEntity(
            cursor.getLong(COLUMN_INDEX_ID),
            cursor.getString(KEY_VALUE_STORE_COLUMN_INDEX_KEY),
            decrypt(cursor.getString(KEY_VALUE_STORE_COLUMN_INDEX_VALUE)),
            cursor.getLong(KEY_VALUE_STORE_COLUMN_INDEX_TIMESTAMP)
        )

    /**
     * Writes only the name and the encrypted value; there is no id or time column for this
     * mapping.
     */
    fun contentValuesFromDeviceAttribute(deviceAttribute: DeviceAttribute): ContentValues =
        ContentValues().apply {
            put(DEVICE_ATTRIBUTE_COLUMN_NAME_ATTRIBUTE_NAME, deviceAttribute.attrName)
            put(DEVICE_ATTRIBUTE_COLUMN_NAME_ATTRIBUTE_VALUE, encrypt(deviceAttribute.attrValue))
        }

    /**
     * The name is read as stored and the value is decrypted, mirroring the writer above.
     */
    fun deviceAttributeFromCursor(cursor: Cursor): DeviceAttribute =
        DeviceAttribute(
            cursor.getString(DEVICE_ATTRIBUTE_COLUMN_INDEX_ATTRIBUTE_NAME),
            decrypt(cursor.getString(DEVICE_ATTRIBUTE_COLUMN_INDEX_ATTRIBUTE_VALUE))
        )

    /**
     * Unlike the other attribute mappers, nothing here is encrypted; all five fields are written
     * as the entity holds them.
     */
    fun contentValuesFromDeviceAttributeEntity(entity: DeviceAttributeEntity): ContentValues =
        ContentValues().apply {
            put(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_ATTRIBUTE_NAME, entity.attributeName)
            put(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_ATTRIBUTE_VALUE, entity.attributeValue)
            put(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_TRACKED_TIME, entity.trackedTime)
            put(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_DATATYPE, entity.attributeDataType)
            put(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_NAME_SYNC_STATUS, entity.syncStatus)
        }

    /**
     * Reads all five columns with no decrypt step, matching
     * contentValuesFromDeviceAttributeEntity.
     */
    fun deviceAttributeEntityFromCursor(cursor: Cursor): DeviceAttributeEntity =
        DeviceAttributeEntity(
            cursor.getString(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_ATTRIBUTE_NAME),
            cursor.getString(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_ATTRIBUTE_VALUE),
            cursor.getString(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_DATATYPE),
            cursor.getLong(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_TRACKED_TIME),
            cursor.getInt(CUSTOM_DEVICE_ATTRIBUTES_COLUMN_INDEX_SYNC_STATUS)
        )

    /**
     * The Int crash id is widened to Long for putId, so an id of -1 is still dropped and left to
     * the database. Crash rows are never encrypted.
     */
    fun contentValuesFromCrashDataEntity(entity: CrashDataEntity): ContentValues =
        ContentValues().apply {
            putId(entity.id.toLong())
            put(CRASH_DATA_COLUMN_NAME_TRACE, entity.trace)
            put(CRASH_DATA_COLUMN_NAME_CRASH_TIME, entity.time)
            put(CRASH_DATA_COLUMN_NAME_CRASH_ID, entity.crashId)
        }

    /**
     * Reads the id back with getInt, the inverse of the widening in the writer.
     */
    fun crashDataEntityFromCursor(cursor: Cursor): CrashDataEntity =
        CrashDataEntity(
            cursor.getInt(COLUMN_INDEX_ID),
            cursor.getString(CRASH_DATA_COLUMN_INDEX_TRACE),
            cursor.getLong(CRASH_DATA_COLUMN_INDEX_CRASH_TIME),
            cursor.getString(CRASH_DATA_COLUMN_INDEX_CRASH_ID)
        )

    /**
     * The hashed trace goes into the trace column; this class has no reader for synced crash rows.
     */
    fun contentValuesFromSyncedCrashEntity(entity: SyncedCrashEntity): ContentValues =
        ContentValues().apply {
            putId(entity.id.toLong())
            put(SYNCED_CRASH_COLUMN_NAME_TRACE, entity.hashedTrace)
            put(SYNCED_CRASH_COLUMN_NAME_SYNCED_TIME, entity.syncedTime)
        }

    /**
     * A new entity carries the id -1; the database then assigns one.
     */
    private fun ContentValues.putId(id: Long) {
        // Every other value, including 0, is written as _id and so fixes that row's id.
        if (id != -1L) put(COLUMN_NAME_ID, id)
    }

    /**
     * With encryption off, the text is returned unchanged. Otherwise its UTF-8 bytes are encrypted
     * with the lazily built key, and a null result becomes CryptographyFailedException, so no
     * unencrypted fallback is ever stored.
     */
    private fun encrypt(text: String): String {
        if (!isEncryptionEnabled) return text
        return SecurityManager.encrypt(secretKey, text.toByteArray(Charsets.UTF_8))
            ?: throw CryptographyFailedException("Encryption failed")
    }

    /**
     * Mirror of encrypt: with encryption off, the stored text is returned as is; otherwise the
     * decrypted bytes are decoded as UTF-8.
     */
    private fun decrypt(text: String): String {
        if (!isEncryptionEnabled) return text
        return SecurityManager.decrypt(secretKey, text).toString(Charsets.UTF_8)
    }
}
