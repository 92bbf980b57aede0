package com.moengage.core.internal.model.analytics

/**
 * Where a session came from: the UTM values of the opening intent, the URI they were read from,
 * and the values of the remote source identifiers in [extras].
 */
internal data class TrafficSource(
    val source: String?,
    val medium: String?,
    val campaignName: String?,
    val campaignId: String?,
    val sourceUrl: String?,
    val content: String?,
    val term: String?,
    val extras: Map<String, String>
)
