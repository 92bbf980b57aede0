/*
 * Immutable holder for a single RTT sync interval, stored as a Long.
 */
package com.moengage.core.internal.model.remoteconfig

class RemoteRttConfig(
    val syncInterval: Long
)
