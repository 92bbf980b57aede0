/*
 * Groups two Long settings: a sync interval and a payload cache duration.
 */
package com.moengage.core.internal.model.remoteconfig

data class PersonalizationConfig(
    val experienceMetaSyncInterval: Long,
    val experiencePayloadCacheDuration: Long
)
