package com.moengage.core.internal.model.database.entity

/**
 * Entity class implementation for crashes stored in the database.
 */
internal data class CrashDataEntity(
    val id: Int,
    val trace: String,
    val time: Long,
    val crashId: String
)
