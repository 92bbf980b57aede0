/*
 * Immutable flags for in-app, geofence, push amp, RTT and cards modules, plus a separate
 * KmmModuleStatus value.
 */
package com.moengage.core.internal.model.remoteconfig

import com.moengage.core.internal.remoteconfig.KmmModuleStatus

class RemoteModuleStatus(
    val isInAppEnabled: Boolean,
    val isGeofenceEnabled: Boolean,
    val isPushAmpEnabled: Boolean,
    val isRttEnabled: Boolean,
    val isCardsEnabled: Boolean,
    val kmmModuleStatus: KmmModuleStatus
)
