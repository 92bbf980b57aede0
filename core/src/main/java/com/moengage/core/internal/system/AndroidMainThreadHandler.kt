package com.moengage.core.internal.system

import android.os.Handler
import android.os.Looper
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

// A handler that posts runnables to the Android main thread
// Wraps each task in a try/catch and logs the class name for debugging
internal class AndroidMainThreadHandler : MainThreadHandler {
    /**
     * Errors from tasks are caught inside the posted block, so a failing task is logged and never
     * reaches the main looper.
     */
    private val tag = "Core_AndroidMainThreadHandler"
    private val handler = Handler(Looper.getMainLooper())

    override fun handle(message: () -> Unit) {
        // post() returns at once; the task runs later on the main looper, never on the calling
        // thread.
        handler.post {
            try {
                // Logs the class generated for the lambda, which tells callers apart in the logs.
                Logger.print { tag + " handle() : " + "executing: ${message::class.java}" }
                message.invoke()
            } catch (t: Throwable) {
                Logger.print(LogLevel.ERROR, t) { tag + " handle() : " }
            }
        }
    }
}
