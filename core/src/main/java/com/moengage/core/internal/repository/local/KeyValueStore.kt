/*
 * Stores values by key in a single database table as strings, each stamped with the current time
 * when written. put() first looks the key up through get() and then either updates the found row
 * in place, keeping its id, or inserts a new row. get() and the write paths catch and log their
 * errors, while delete() and deleteAll() call the adapter directly.
 */
package com.moengage.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.KeyValueEntity
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.PROJECTION_KEY_VALUE_STORE
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_KEY_VALUE_STORE
import com.moengage.core.internal.utils.currentMillis

internal class KeyValueStore(
    private val context: Context,
    private val dbAdapter: DbAdapter,
    private val sdkInstance: SdkInstance
) {

    private val tag = "Core_KeyValueStore"
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    /**
     * Any value is stored as value.toString(), so put("count", 5) writes "5"; because get() also
     * returns null when its query throws, a failed lookup leads to the insert path.
     */
    fun put(key: String, value: Any) {
        try {
            val keyValueEntity = get(key)
            if (keyValueEntity != null) {
                // Keeps the stored row id and refreshes the timestamp with the new value.
                update(KeyValueEntity(keyValueEntity.id, key, value.toString(), currentMillis()))
                return
            }
            insert(key, value)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag put() : " }
        }
    }

    /**
     * Unlike put() and get(), this and deleteAll() have no try/catch, so adapter exceptions reach
     * the caller.
     */
    fun delete(key: String) {
        dbAdapter.delete(TABLE_NAME_KEY_VALUE_STORE, WhereClause("key = ?", arrayOf(key)))
    }

    fun get(key: String): KeyValueEntity? {
        var cursor: Cursor? = null
        try {
            cursor = dbAdapter.query(
                TABLE_NAME_KEY_VALUE_STORE,
                QueryParams(PROJECTION_KEY_VALUE_STORE, WhereClause("key = ? ", arrayOf(key)))
            )
            // Only the first matching row is read; the finally block still closes the cursor after
            // this return.
            if (cursor != null && cursor.moveToFirst()) {
                return marshallingHelper.keyValueFromCursor(cursor)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag get() : " }
        } finally {
            cursor?.close()
        }
        return null
    }

    fun deleteAll() {
        dbAdapter.deleteAll(TABLE_NAME_KEY_VALUE_STORE)
    }

    @Suppress("Detekt.TooGenericExceptionCaught")
    private fun insert(key: String, value: Any) {
        try {
            val contentValue = marshallingHelper
                .contentValuesFromKeyValueEntity(KeyValueEntity(-1, key, value.toString(), currentMillis()))
            dbAdapter.insert(TABLE_NAME_KEY_VALUE_STORE, contentValue)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag insert() : " }
        }
    }

    private fun update(data: KeyValueEntity) {
        try {
            val contentValue = marshallingHelper.contentValuesFromKeyValueEntity(data)
            // The row to change is matched by key, not by the entity's id.
            dbAdapter.update(TABLE_NAME_KEY_VALUE_STORE, contentValue, WhereClause("key = ? ", arrayOf(data.key)))
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag update() : " }
        }
    }
}
