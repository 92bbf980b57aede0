package com.moengage.core.internal.push.pushkit

import android.content.Context
import com.moengage.core.internal.BaseModuleHandler

/**
 * Implemented by the PushKit module and loaded by name in PushManager.
 */
internal interface PushKitHandler : BaseModuleHandler {

    fun onAppOpen(context: Context)
}
