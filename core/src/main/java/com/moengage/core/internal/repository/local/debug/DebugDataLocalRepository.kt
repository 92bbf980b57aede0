package com.moengage.core.internal.repository.local.debug

import com.moengage.core.internal.model.crashtracker.CrashData
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity
import com.moengage.core.internal.model.logging.DebuggerLogConfig

/**
 * Holds crash records waiting to be sent, the hashes of crashes already reported (used for dedup),
 * and the debugger session and log settings.
 */
internal interface DebugDataLocalRepository {

    /**
     * Save the crash data in db.
     */
    fun saveCrashData(crashDataEntity: CrashDataEntity): Boolean

    /**
     * Looks up by the stack trace text itself, whereas isCrashSynced looks up by hash.
     */
    fun isCrashDataSaved(crashStackTrace: String): Boolean

    /**
     * Get the passed number of crash data to be sent to server.
     */
    fun getCrashData(batchSize: Int): List<CrashData>

    /**
     * Delete the data which is synced with backend.
     */
    fun deleteCrashData(crashDataEntities: List<CrashDataEntity>): Int

    /**
     * Delete all the crash data.
     */
    fun deleteAllCrashData(): Boolean

    /**
     * Save the crash hash of crashes which were synced with backend.
     */
    fun saveSyncedCrashData(syncedCrashEntity: SyncedCrashEntity): Boolean

    /**
     * Check if the passed crash hash exists in DB which implies that the
     * crash was already reported.
     */
    fun isCrashSynced(crashHash: String): Boolean

    /**
     * Expiry is judged against the currentTime the caller passes in.
     */
    fun deleteExpiredSyncedCrashes(currentTime: Long): Boolean

    /**
     * Removes every synced hash regardless of expiry.
     */
    fun deleteAllSyncedCrashes(): Boolean

    /**
     * Saves the stack trace of [throwable] as a new crash to be sent.
     */
    fun saveCrashTrace(throwable: Throwable): Boolean

    /**
     * Records the passed crashes as synced, by the hash of their trace.
     */
    fun saveSyncedCrashData(crashData: List<CrashData>)

    /**
     * Deletes the passed crashes, already synced, from the crashes waiting to be sent.
     */
    fun deleteSyncedCrashes(crashData: List<CrashData>): Int

    /*Debug mode related fields*/
    fun storeDebuggerSessionId(sessionId: String)

    fun removeDebuggerSessionId()

    /**
     * Returns null when no session id is stored or after removeDebuggerSessionId.
     */
    fun getDebuggerSessionId(): String?

    fun storeDebugLogStatus(state: Boolean)

    fun isDebugLogEnabled(): Boolean

    fun storeDebuggerLogConfig(debuggerConfig: DebuggerLogConfig)

    /**
     * The return type is non-null, so implementations must supply a value even when none was
     * stored.
     */
    fun getDebuggerLogConfig(): DebuggerLogConfig

    fun deleteDebuggerLogConfig()

    fun removeDebugExpiredData()
}
