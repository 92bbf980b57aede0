/*
 * Holds one stored device attribute as text, with its type, tracked time and sync status.
 */
package com.moengage.core.internal.model.database.entity

internal data class DeviceAttributeEntity(
    val attributeName: String,
    val attributeValue: String,
    val attributeDataType: String,
    val trackedTime: Long,
    val syncStatus: Int
)
