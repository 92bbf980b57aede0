package com.moengage.core.internal.executor

/**
 * A unit of work for [TaskHandler]. While a job with [isSynchronous] set is queued or running,
 * further jobs with the same [tag] are dropped.
 */
data class Job(
    val tag: String,
    val isSynchronous: Boolean,
    val runnable: Runnable
)
