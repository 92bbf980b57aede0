/*
 * Reaches the optional geofence module through a handler created once when the object is first
 * used. Every call goes through the nullable handler, so a null handler turns each call into a
 * no-op.
 */
package com.moengage.core.internal.location

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.createInstance

/**
 * Core-side gateway to the optional geofence module. When the module is absent, every call does
 * nothing.
 */
internal object GeofenceManager {

    /**
     * Built from the class name at first use and never retried, so a module that was absent then
     * stays absent for the process.
     */
    private val handler: GeofenceHandler? = createInstance("com.moengage.geofence.internal.GeofenceHandlerImpl")

    internal fun removeGeoFences(context: Context, sdkInstance: SdkInstance) {
        handler?.removeGeoFences(context, sdkInstance)
    }

    internal fun stopGeofenceMonitoring(context: Context, sdkInstance: SdkInstance) {
        handler?.stopGeofenceMonitoring(context, sdkInstance)
    }

    @WorkerThread
    internal fun clearData(context: Context, sdkInstance: SdkInstance) {
        // Marked worker-thread; the call runs on whatever thread the caller uses.
        handler?.clearData(context, sdkInstance)
    }

    /**
     * With no handler this is an empty list, so callers can always iterate it.
     */
    internal fun getModuleInfo(): List<ModuleInfo> = handler?.getModuleInfo() ?: emptyList()
}
