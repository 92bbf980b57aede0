package com.moengage.core.internal.model.database.entity

/**
 * The last tracked value of a user attribute, as cached in the ATTRIBUTE_CACHE table.
 */
internal data class AttributeEntity(
    val name: String,
    val value: String,
    val lastTrackedTime: Long,
    val dataType: String
)
