package com.moengage.core.listeners

import android.content.Context
import com.moengage.core.model.AppBackgroundData

/**
 * Listener to get a callback when app is send to background
 */
interface AppBackgroundListener {

    /**
     * Callback, when app is send to background
     *
     * @param context application context
     * @param data [AppBackgroundData]
     */
    fun onAppBackground(context: Context, data: AppBackgroundData)
}
