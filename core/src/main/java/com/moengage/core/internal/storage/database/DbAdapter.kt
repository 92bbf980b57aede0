package com.moengage.core.internal.storage.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.storage.getDefaultDatabaseName
import com.moengage.core.internal.storage.getEncryptedDatabaseName
import com.moengage.core.internal.storage.shouldEncryptSharedPreference

/**
 * Access to the SQLite database of an SDK instance: the encrypted one when storage encryption is
 * enabled for the instance, the plain one otherwise. Failures are logged; inserts, updates and
 * deletes then return -1 and queries null.
 */
class DbAdapter(context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_DbAdapter"

    private val databaseHelper = DatabaseHelper(
        context,
        if (shouldEncryptSharedPreference(sdkInstance)) {
            getEncryptedDatabaseName(sdkInstance.instanceMeta)
        } else {
            getDefaultDatabaseName(sdkInstance.instanceMeta)
        },
        sdkInstance
    )

    /**
     * @return row id of the new row, -1 on failure.
     */
    fun insert(tableName: String, contentValues: ContentValues): Long {
        return try {
            databaseHelper.writableDatabase.insert(tableName, null, contentValues)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag insert() : table: $tableName" }
            -1
        }
    }

    fun query(tableName: String, queryParams: QueryParams): Cursor? {
        return try {
            databaseHelper.readableDatabase.query(
                tableName,
                queryParams.projection,
                queryParams.whereClause?.selection,
                queryParams.whereClause?.selectionArgs,
                queryParams.groupBy,
                queryParams.having,
                queryParams.orderBy,
                if (queryParams.limit != -1) queryParams.limit.toString() else null
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag query() : table: $tableName" }
            null
        }
    }

    /**
     * @return the number of rows updated, -1 on failure.
     */
    fun update(tableName: String, contentValues: ContentValues, whereClause: WhereClause?): Int {
        return try {
            databaseHelper.writableDatabase.update(
                tableName,
                contentValues,
                whereClause?.selection,
                whereClause?.selectionArgs
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag update() : table: $tableName" }
            -1
        }
    }

    /**
     * A null [whereClause] deletes every row.
     *
     * @return the number of rows deleted, -1 on failure.
     */
    fun delete(tableName: String, whereClause: WhereClause?): Int {
        return try {
            databaseHelper.writableDatabase.delete(
                tableName,
                // "1" makes SQLite report the number of rows removed when all are deleted.
                whereClause?.selection ?: "1",
                whereClause?.selectionArgs
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag delete() : table: $tableName" }
            -1
        }
    }

    fun deleteAll(tableName: String): Int = delete(tableName, null)

    fun close() {
        databaseHelper.close()
    }
}
