package com.moengage.core.internal.location

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.SdkInstance

/**
 * Implemented by the geofence module and loaded by name in GeofenceManager.
 */
internal interface GeofenceHandler : BaseModuleHandler {

    fun removeGeoFences(context: Context, sdkInstance: SdkInstance)

    fun stopGeofenceMonitoring(context: Context, sdkInstance: SdkInstance)

    @WorkerThread
    fun clearData(context: Context, sdkInstance: SdkInstance)
}
