/*
 * Stores crash-tracking data and debugger settings for the SDK. Crash stack traces go into the
 * crash table through MarshallingHelper, and getCrashData reads them back oldest first in batches.
 * Once crashes are synced, saveSyncedCrashData(list) records a SHA-256 hash of each trace with a
 * time in seconds, and deleteSyncedCrashes removes them from the crash table by row id; expired
 * synced records are later pruned using the remote cache duration. The debugger session id, the
 * log switch and the JSON-encoded log config live in preferences, while the database methods catch
 * any Throwable, log it and return false, an empty list or a partial count.
 */
package com.moengage.core.internal.repository.local.debug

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
import com.moengage.core.internal.model.logging.DebuggerLogConfig
import com.moengage.core.internal.repository.local.MarshallingHelper
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.CRASH_DATA_PROJECTION
import com.moengage.core.internal.storage.database.contract.SYNCED_CRASHES_PROJECTION
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_CRASH_DATA
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_SYNCED_CRASHES
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.currentSeconds
import kotlinx.serialization.json.Json
import java.util.UUID

internal class DebugDataLocalRepositoryImpl(
    context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : DebugDataLocalRepository {

    private val tag = "Core_DebugDataLocalRepositoryImpl"

    /**
     * Converts between entities and the ContentValues or Cursor rows that the tables use.
     */
    private val marshallingHelper: MarshallingHelper = MarshallingHelper(context, sdkInstance)

    private val dbAdapter: DbAdapter = dataAccessor.dbAdapter

    override fun saveCrashData(crashDataEntity: CrashDataEntity): Boolean {
        return try {
            sdkInstance.logger.log { "$tag saveCrashData(): " }
            val insert = dbAdapter.insert(
                TABLE_NAME_CRASH_DATA,
                marshallingHelper.contentValuesFromCrashDataEntity(crashDataEntity)
            )
            // The insert call returns -1 on failure, so any other row id counts as saved.
            insert != -1L
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag saveCrashData(): " }
            false
        }
    }

    /**
     * Used as a duplicate check: the match is exact string equality on the full trace, so traces
     * that differ at all count as distinct.
     */
    override fun isCrashDataSaved(crashStackTrace: String): Boolean {
        var cursor: Cursor? = null
        return try {
            sdkInstance.logger.log { "$tag isCrashDataSaved() : " }
            cursor = dbAdapter.query(
                TABLE_NAME_CRASH_DATA,
                QueryParams(
                    CRASH_DATA_PROJECTION,
                    whereClause = WhereClause(
                        "trace = ?",
                        arrayOf(crashStackTrace)
                    )
                )
            )
            // Only the row count matters here; the cursor is closed in finally on every path,
            // including when an exception is thrown.
            cursor != null && cursor.count != 0
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag isCrashDataSaved(): " }
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns at most batchSize rows, oldest crash_time first, so repeated fetch-then-delete
     * rounds drain the table in the order the crashes happened.
     */
    override fun getCrashData(batchSize: Int): List<CrashData> {
        var cursor: Cursor? = null
        try {
            sdkInstance.logger.log { "$tag getCrashData(): " }
            cursor = dbAdapter.query(
                TABLE_NAME_CRASH_DATA,
                QueryParams(
                    CRASH_DATA_PROJECTION,
                    whereClause = null,
                    orderBy = "crash_time ASC",
                    limit = batchSize
                )
            )

            // moveToFirst is false for an empty result, which is checked before the do-while so
            // that the loop body never reads from an empty cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                sdkInstance.logger.log { "$tag getCrashData(): Empty Cursor" }
                return listOf()
            }

            val crashData = mutableListOf<CrashDataEntity>()

            do {
                crashData.add(marshallingHelper.crashDataEntityFromCursor(cursor))
            } while (cursor.moveToNext())
            // The entities are mapped one-to-one into CrashData, keeping the row id so that
            // deleteSyncedCrashes can later delete these exact rows.
            return crashData.map {
                CrashData(
                    it.id,
                    it.trace,
                    it.time,
                    it.crashId
                )
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getDataPoints(): " }
            return listOf()
        } finally {
            cursor?.close()
        }
    }

    /**
     * Deletes one row per entity by _id and sums the results. For example, three entities whose
     * deletes return 1, 0 and 1 give 2. If an exception is thrown, the loop stops and the rows
     * counted so far are returned.
     */
    override fun deleteCrashData(crashDataEntities: List<CrashDataEntity>): Int {
        var deletedEntries = 0
        try {
            sdkInstance.logger.log { "$tag deleteCrashData(): " }
            crashDataEntities.forEach { crashDataEntity ->
                val result = dbAdapter.delete(
                    TABLE_NAME_CRASH_DATA,
                    WhereClause(
                        "_id = ?",
                        arrayOf(crashDataEntity.id.toString())
                    )
                )
                // A result of -1 is skipped, so it does not lower the running count.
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
            dbAdapter.deleteAll(TABLE_NAME_CRASH_DATA) != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteAllCrashData(): " }
            false
        }
    }

    override fun saveSyncedCrashData(syncedCrashEntity: SyncedCrashEntity): Boolean {
        return try {
            sdkInstance.logger.log { "$tag storeSyncedCrashData(): " }
            val insert = dbAdapter.insert(
                TABLE_NAME_SYNCED_CRASHES,
                marshallingHelper.contentValuesFromSyncedCrashEntity(syncedCrashEntity)
            )
            insert != -1L
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag storeSyncedCrashData(): " }
            false
        }
    }

    /**
     * The argument is compared with the trace column by exact equality, so callers must pass the
     * same form that was stored; saveSyncedCrashData(list) stores the SHA-256 of each trace.
     */
    override fun isCrashSynced(crashHash: String): Boolean {
        var cursor: Cursor? = null
        return try {
            sdkInstance.logger.log { "$tag isCrashSynced() : " }
            cursor = dbAdapter.query(
                TABLE_NAME_SYNCED_CRASHES,
                QueryParams(
                    SYNCED_CRASHES_PROJECTION,
                    whereClause = WhereClause(
                        "trace = ?",
                        arrayOf(crashHash)
                    )
                )
            )
            cursor != null && cursor.count != 0
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag isCrashSynced(): " }
            false
        } finally {
            cursor?.close()
        }
    }

    override fun deleteExpiredSyncedCrashes(currentTime: Long): Boolean {
        return try {
            sdkInstance.logger.log { "$tag deleteExpiredSyncedCrashes(): " }
            // The cache duration is subtracted from currentTime as it is, so both must use the
            // same unit; removeDebugExpiredData passes seconds. For example, currentTime 1000 with
            // cacheDuration 300 deletes every row whose synced_time is at or below 700.
            val deletionTime =
                currentTime - sdkInstance.remoteConfig.crashTrackerConfig.cacheDuration
            val result = dataAccessor.dbAdapter.delete(
                TABLE_NAME_SYNCED_CRASHES,
                WhereClause("synced_time <= ? ", arrayOf("$deletionTime"))
            )
            result != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteExpiredSyncedCrashes(): " }
            false
        }
    }

    override fun deleteAllSyncedCrashes(): Boolean {
        return try {
            sdkInstance.logger.log { "$tag deleteAllSyncedCrashes(): " }
            val result = dbAdapter.deleteAll(TABLE_NAME_SYNCED_CRASHES)
            result != -1
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deleteAllSyncedCrashes(): " }
            false
        }
    }

    /**
     * The crash time is taken in milliseconds, and a fresh random UUID is used as the crash id.
     * The -1 id is passed to the entity, and the insert path decides how it is used.
     */
    override fun saveCrashTrace(throwable: Throwable): Boolean {
        return saveCrashData(
            CrashDataEntity(-1, throwable.stackTraceToString(), currentMillis(), UUID.randomUUID().toString())
        )
    }

    /**
     * Each trace is hashed with SHA-256 and stamped with the current time in seconds, matching the
     * unit that removeDebugExpiredData uses for expiry. Failures are only logged inside the
     * single-entity overload and are not reported back to the caller.
     */
    override fun saveSyncedCrashData(crashData: List<CrashData>) {
        crashData.forEach {
            saveSyncedCrashData(SyncedCrashEntity(-1, CoreUtils.getSha256ForString(it.trace), currentSeconds()))
        }
    }

    /**
     * Rebuilds entities from the synced CrashData and deletes those rows from the crash table by
     * id, returning how many rows were removed.
     */
    override fun deleteSyncedCrashes(crashData: List<CrashData>): Int {
        return deleteCrashData(crashData.map { CrashDataEntity(it.id, it.trace, it.time, it.crashId) })
    }

    override fun storeDebuggerSessionId(sessionId: String) {
        dataAccessor.preference.putString("sdk_debugger_session_id", sessionId)
    }

    override fun removeDebuggerSessionId() {
        dataAccessor.preference.removeKey("sdk_debugger_session_id")
    }

    /**
     * Returns null when no session id has been stored, or after removeDebuggerSessionId has run.
     */
    override fun getDebuggerSessionId(): String? {
        return dataAccessor.preference.getString("sdk_debugger_session_id", null)
    }

    override fun storeDebugLogStatus(state: Boolean) {
        dataAccessor.preference.putBoolean("enable_logs", state)
    }

    override fun isDebugLogEnabled(): Boolean {
        // Logging is off by default until storeDebugLogStatus(true) is called.
        return dataAccessor.preference.getBoolean("enable_logs", false)
    }

    override fun storeDebuggerLogConfig(debuggerConfig: DebuggerLogConfig) {
        val json = Json.encodeToString(DebuggerLogConfig.serializer(), debuggerConfig)
        dataAccessor.preference.putString("core_debugger_log_config", json)
    }

    /**
     * Falls back to DebuggerLogConfig.defaultConfig() when nothing is stored. A stored value is
     * decoded with the same serializer that storeDebuggerLogConfig uses to encode it.
     */
    override fun getDebuggerLogConfig(): DebuggerLogConfig {
        val configJson = dataAccessor.preference.getString("core_debugger_log_config", null)
        if (configJson != null) {
            return Json.decodeFromString(DebuggerLogConfig.serializer(), configJson)
        }
        return DebuggerLogConfig.defaultConfig()
    }

    override fun deleteDebuggerLogConfig() {
        dataAccessor.preference.removeKey("core_debugger_log_config")
    }

    /**
     * Only synced-crash records expire here, and their cutoff is computed from the current time in
     * seconds; rows still in the crash table are left alone.
     */
    override fun removeDebugExpiredData() {
        deleteExpiredSyncedCrashes(currentSeconds())
    }
}
