/*
 * Queues each accepted line as a remote log entry. When the queue reaches the batch size, a copy
 * is handed to the shared executor and sent through the instance repository. Lines logged on the
 * thread that is sending are turned away, so a send cannot feed more lines back into the queue.
 */
package com.moengage.core.internal.logger

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.LogData
import com.moengage.core.internal.model.logging.RemoteLog
import com.moengage.core.internal.model.logging.RemoteMessage
import com.moengage.core.internal.utils.currentMillis

/**
 * Collects log lines up to [logLevel] and sends them to the logging API in batches.
 */
internal class RemoteLogAdapter(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    @Volatile var logLevel: Int
) : LogAdapter {

    /**
     * Guarded by its own lock, since lines arrive from any thread.
     */
    private val logs = mutableListOf<RemoteLog>()

    /**
     * isSending is null on threads that never sent, which counts as not sending.
     */
    override fun isLoggable(logLevel: Int): Boolean =
        GlobalState.loggingEnabled && logLevel <= this.logLevel && isSending.get() != true

    override fun log(
        logLevel: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>?,
        throwable: Throwable?
    ) {
        // An unmatched level value is labelled verbose.
        val type = LogLevel.entries.firstOrNull { it.value == logLevel } ?: LogLevel.VERBOSE
        val remoteLog = RemoteLog(
            type.name.lowercase(),
            currentMillis().toString(),
            RemoteMessage(message, logData ?: emptyList(), throwable?.stackTraceToString())
        )
        // The return leaves log without sending; e.g. with 29 queued, the 30th line reaches 30, is
        // copied out and the queue is cleared.
        val batch = synchronized(logs) {
            logs.add(remoteLog)
            if (logs.size < BATCH_SIZE) return
            logs.toList().also { logs.clear() }
        }
        // The batch was copied under the lock, so lines added meanwhile go into the next batch.
        GlobalResources.executor.execute {
            // Lines logged while sending are not collected, so sending never feeds itself.
            isSending.set(true)
            try {
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).syncLogs(batch)
            } catch (_: Throwable) {
                // a failed batch is dropped
            } finally {
                isSending.set(false)
            }
        }
    }

    private companion object {
        private const val BATCH_SIZE = 30
        /**
         * The value is per thread and shared by all instances, so only the executor thread doing a
         * send is muted; other threads keep queuing.
         */
        private val isSending = ThreadLocal<Boolean>()
    }
}
