package com.moengage.core.internal.model.database.entity

/**
 * Entity class implementation for crashes that are already synced.
 */
internal data class SyncedCrashEntity(
    val id: Int,
    val hashedTrace: String,
    val syncedTime: Long
)
