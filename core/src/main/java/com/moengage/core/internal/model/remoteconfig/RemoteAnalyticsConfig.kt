/*
 * Immutable holder for a session inactivity duration and a set of source identifiers.
 */
package com.moengage.core.internal.model.remoteconfig

class RemoteAnalyticsConfig(
    val sessionInActiveDuration: Long,
    val sourceIdentifiers: Set<String>
)
