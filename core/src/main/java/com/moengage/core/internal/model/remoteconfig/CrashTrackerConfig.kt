/*
 * Remote config pair: an on/off status and a Long cache duration.
 */
package com.moengage.core.internal.model.remoteconfig

data class CrashTrackerConfig(val status: Boolean, val cacheDuration: Long)
