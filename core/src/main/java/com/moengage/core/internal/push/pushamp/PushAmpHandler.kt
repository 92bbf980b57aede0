/*
 * Declares the calls core makes into the push amp module: setup with and without an SDK instance,
 * app open, background-mode setup and data clearing.
 */
package com.moengage.core.internal.push.pushamp

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.SdkInstance

/**
 * Implemented by the push amp module and loaded by name in PushAmpManager.
 */
internal interface PushAmpHandler : BaseModuleHandler {

    fun initialise(context: Context, sdkInstance: SdkInstance)

    fun initialiseModule(context: Context)

    fun onAppOpen(context: Context, sdkInstance: SdkInstance)

    fun setupPushAmpForBackgroundMode(context: Context, sdkInstance: SdkInstance)

    /**
     * Marked WorkerThread: call it only off the main thread.
     */
    @WorkerThread
    fun clearData(context: Context, sdkInstance: SdkInstance)
}
