package com.moengage.core.internal.model.database.entity

/**
 * A row of the KEY_VALUE_STORE table.
 */
internal data class KeyValueEntity(
    val id: Long,
    val key: String,
    val value: String,
    val timeStamp: Long
)
