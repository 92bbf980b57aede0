/*
 * Reads display metrics of the window manager's default display, or returns null when the context
 * yields no window service.
 */
package com.moengage.core.internal.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

internal fun getDisplayMetrics(context: Context): DisplayMetrics? {
    val windowManager = context.getSystemService(
        Context.WINDOW_SERVICE
    ) as WindowManager?

    return if (windowManager != null) {
        // getMetrics fills the new object in place, and apply then returns it.
        DisplayMetrics().apply { windowManager.defaultDisplay.getMetrics(this) }
    } else {
        null
    }
}
