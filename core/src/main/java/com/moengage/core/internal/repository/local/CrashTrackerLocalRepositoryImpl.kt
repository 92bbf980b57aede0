/*
 * Stores crash tracking data in two database tables through one database adapter, and uses a
 * marshalling helper to turn entities into table rows and back. Crash rows are saved, looked up by
 * exact stack trace, read oldest first in limited batches and deleted by row id. Synced crash rows
 * are saved, looked up by hash, and purged once they are older than the remote config cache
 * duration. Every method catches any Throwable and logs it rather than throwing. After a failure,
 * the delete-by-entity method returns the count reached so far, and the others return false or an
 * empty list.
 */
package com.moengage.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.crashtracker.CrashData
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_PROJECTION
import com.moengage.core.internal.storage.database.contract.SYNCED_CRASHES_PROJECTION
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_CRASH_DATA
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_SYNCED_CRASHES

internal class CrashTrackerLocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : CrashTrackerLocalRepository {
    private val tag = "Core_CrashTrackerLocalRepositoryImpl"
    /**
     * Builds ContentValues from entities for inserts, and rebuilds crash entities from cursor rows
     * when reading.
     */
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)
    /**
     * Read once when the object is built and reused by the methods below.
     */
    private val dbAdapter = dataAccessor.dbAdapter

    override fun saveCrashData(crashDataEntity: CrashDataEntity): Boolean {
        return try {
            sdkInstance.logger.log { "$tag saveCrashData(): " }
            val value = marshallingHelper.contentValuesFromCrashDataEntity(crashDataEntity)
            // Insert reports failure as -1, so any other row id counts as saved.
            dbAdapter.insert(TABLE_NAME_CRASH_DATA, value) != -1L
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag saveCrashData(): " }
            false
        }
    }

    override fun isCrashDataSaved(crashStackTrace: String): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag isCrashDataSaved() : " }

            // Exact match on the full trace text. The finally block closes the cursor even after
            // the early return.
            cursor = dbAdapter.query(
                TABLE_NAME_CRASH_DATA,
                QueryParams(
                    projection = CRASH_DATA_PROJECTION,
                    whereClause = WhereClause("trace = ?", arrayOf(crashStackTrace))
                )
            )
            // A null cursor and zero matching rows both mean the trace is not saved.
            return cursor != null && cursor.count != 0
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag isCrashDataSaved(): " }
        } finally {
            cursor?.close()
        }
        return false
    }

    override fun getCrashData(batchSize: Int): List<CrashData> {
        var cursor: Cursor? = null
        return try {
            sdkInstance.logger.log { "$tag getCrashData(): " }
            // Oldest crashes come first, up to batchSize rows, so each batch holds the earliest
            // stored crashes.
            cursor = dbAdapter.query(
                TABLE_NAME_CRASH_DATA,
                QueryParams(
                    projection = CRASH_DATA_PROJECTION,
                    orderBy = "crash_time ASC",
                    limit = batchSize
                )
            )
            // moveToFirst is false for an empty result, which leads to the empty-list branch. The
            // do-while reads the current row before it advances, so the first row is not skipped.
            return if (cursor != null && cursor.moveToFirst()) {
                val list = mutableListOf<CrashDataEntity>()
                do {
                    val crashDataEntity = marshallingHelper.crashDataEntityFromCursor(cursor)
                    list.add(crashDataEntity)
                } while (cursor.moveToNext())
                // Each entity is mapped to CrashData with its id, trace, time and crash id.
                return list.map { CrashData(it.id, it.trace, it.time, it.crashId) }
            } else {
                sdkInstance.logger.log { "$tag getCrashData(): Empty Cursor" }
                emptyList()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getDataPoints(): " }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    override fun deleteCrashData(crashDataEntities: List<CrashDataEntity>): Int {
        var deletedEntries = 0
        try {
            sdkInstance.logger.log { "$tag deleteCrashData(): " }
            // Deletes one row per entity by _id and adds up only results that are not -1. For
            // example, results 1, -1 and 1 give 2. If a delete throws, the loop stops and the
            // count so far is returned.
            crashDataEntities.forEach { crashDataEntity ->
                val result = dbAdapter.delete(
                    TABLE_NAME_CRASH_DATA,
                    WhereClause("_id = ?", arrayOf("${crashDataEntity.id}"))
                )
                if (result != -1) {
                    deletedEntries += result
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteCrashData(): " }
        }
        return deletedEntries
    }

    override fun deleteAllCrashData(): Boolean {
        return try {
            sdkInstance.logger.log { "$tag deleteAllCrashData(): " }
            // Only -1 counts as failure; any other row count returns true.
            val result = dbAdapter.deleteAll(TABLE_NAME_CRASH_DATA)
            result != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteAllCrashData(): " }
            false
        }
    }

    override fun saveSyncedCrashData(syncedCrashEntity: SyncedCrashEntity): Boolean {
        return try {
            sdkInstance.logger.log { "$tag storeSyncedCrashData(): " }
            val contentValues = marshallingHelper.contentValuesFromSyncedCrashEntity(syncedCrashEntity)
            // As with crash rows, only an insert result of -1 is treated as failure.
            dbAdapter.insert(TABLE_NAME_SYNCED_CRASHES, contentValues) != -1L
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag storeSyncedCrashData(): " }
            false
        }
    }

    override fun isCrashSynced(crashHash: String): Boolean {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag isCrashSynced() : " }

            // Matches the given hash against the trace column of the synced table.
            cursor = dbAdapter.query(
                TABLE_NAME_SYNCED_CRASHES,
                QueryParams(
                    projection = SYNCED_CRASHES_PROJECTION,
                    whereClause = WhereClause("trace = ?", arrayOf(crashHash))
                )
            )
            return cursor != null && cursor.count != 0
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag isCrashSynced(): " }
        } finally {
            cursor?.close()
        }
        return false
    }

    override fun deleteExpiredSyncedCrashes(currentTime: Long): Boolean {
        return try {
            sdkInstance.logger.log { "$tag deleteExpiredSyncedCrashes(): " }
            // The cutoff is currentTime minus the configured cache duration, so both must use the
            // time unit stored in synced_time. For example, 10000 - 3000 = 7000: rows synced at
            // 7000 or earlier are deleted, and a row at 7001 is kept.
            val cacheExpiryTime = currentTime - sdkInstance.remoteConfig.crashTrackerConfig.cacheDuration
            val result = dataAccessor.dbAdapter.delete(
                TABLE_NAME_SYNCED_CRASHES,
                WhereClause("synced_time <= ? ", arrayOf("$cacheExpiryTime"))
            )
            // True whenever the delete did not report -1, even if no row was removed.
            result != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteExpiredSyncedCrashes(): " }
            false
        }
    }

    override fun deleteAllSyncedCrashes(): Boolean {
        return try {
            sdkInstance.logger.log { "$tag deleteAllSyncedCrashes(): " }
            // Clears the whole synced table; only a -1 result gives false.
            dbAdapter.deleteAll(TABLE_NAME_SYNCED_CRASHES) != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteAllSyncedCrashes(): " }
            false
        }
    }
}
