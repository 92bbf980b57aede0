package com.moengage.core.internal.push.fcm

import android.content.Context
import com.moengage.core.internal.BaseModuleHandler

/**
 * Implemented by the FCM module and loaded by name in PushManager.
 */
internal interface FcmHandler : BaseModuleHandler {

    fun initialiseModule(context: Context)

    fun registerForPushToken(context: Context)
}
