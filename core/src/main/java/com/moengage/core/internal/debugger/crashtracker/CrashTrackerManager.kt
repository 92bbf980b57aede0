/*
 * Installs CrashExceptionHandler as the process-wide default uncaught-exception handler, chaining
 * it to whichever handler was installed before.
 */
package com.moengage.core.internal.debugger.crashtracker

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

object CrashTrackerManager {

    private const val TAG = "Core_CrashTrackerManager"
    private var isUnCaughtExceptionHandlerRegistered = false

    /**
     * Returns true only on the call that installs the handler; later calls and failures return
     * false. The check and the flag are handled under the object's lock.
     */
    @WorkerThread
    internal fun setup(context: Context): Boolean {
        return try {
            Logger.print { "$TAG register(): " }
            synchronized(this) {
                if (isUnCaughtExceptionHandlerRegistered)
                    return false
                registerUnCaughtExceptionHandler(context)
                isUnCaughtExceptionHandlerRegistered = true
                return true
            }
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG register(): " }
            false
        }
    }

    private fun registerUnCaughtExceptionHandler(context: Context) {
        Logger.print { "$TAG registerUnCaughtExceptionHandler(): " }
        // Read before replacing so the new handler can pass every crash on.
        val originalThreadExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(
            CrashExceptionHandler(
                context,
                originalThreadExceptionHandler
            )
        )
    }

    @VisibleForTesting
    internal fun clearCache() {
        // Resets only the flag; the installed handler stays, so a later setup wraps it again.
        isUnCaughtExceptionHandlerRegistered = false
    }
}
