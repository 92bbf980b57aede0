/*
 * Declares local storage for crash tracking over two record sets: saved crash entries, checked by
 * stack trace, read in batches and deleted by entity or all at once, and synced crash records,
 * checked by hash and purged by time cutoff or all at once.
 */
package com.moengage.core.internal.repository.local

import com.moengage.core.internal.model.crashtracker.CrashData
import com.moengage.core.internal.model.database.entity.CrashDataEntity
import com.moengage.core.internal.model.database.entity.SyncedCrashEntity

internal interface CrashTrackerLocalRepository {
    fun saveCrashData(crashDataEntity: CrashDataEntity): Boolean

    fun isCrashDataSaved(crashStackTrace: String): Boolean

    fun getCrashData(batchSize: Int): List<CrashData>

    fun deleteCrashData(crashDataEntities: List<CrashDataEntity>): Int

    fun deleteAllCrashData(): Boolean

    fun saveSyncedCrashData(syncedCrashEntity: SyncedCrashEntity): Boolean

    fun isCrashSynced(crashHash: String): Boolean

    fun deleteExpiredSyncedCrashes(currentTime: Long): Boolean

    fun deleteAllSyncedCrashes(): Boolean
}
