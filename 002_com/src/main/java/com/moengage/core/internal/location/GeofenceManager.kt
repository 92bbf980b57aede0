package com.moengage.core.internal.location

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance

/**
 * Core-side gateway to the optional geofence module. When the module is absent, every call does
 * nothing.
 */
internal object GeofenceManager {

    private const val TAG = "Core_GeofenceManager"

    private var handler: GeofenceHandler? = null

    init {
        loadHandler()
    }

    private fun loadHandler() {
        try {
            handler = Class.forName("com.moengage.geofence.internal.GeofenceHandlerImpl")
                .newInstance() as GeofenceHandler
        } catch (t: Throwable) {
            Logger.print(3) { "$TAG loadHandler() : Geofence module not found." }
        }
    }

    internal fun removeGeoFences(context: Context, sdkInstance: SdkInstance) {
        handler?.removeGeoFences(context, sdkInstance)
    }

    internal fun stopGeofenceMonitoring(context: Context, sdkInstance: SdkInstance) {
        handler?.stopGeofenceMonitoring(context, sdkInstance)
    }

    @WorkerThread
    internal fun clearData(context: Context, sdkInstance: SdkInstance) {
        handler?.clearData(context, sdkInstance)
    }

    internal fun getModuleInfo(): List<ModuleInfo> = handler?.getModuleInfo() ?: emptyList()
}
