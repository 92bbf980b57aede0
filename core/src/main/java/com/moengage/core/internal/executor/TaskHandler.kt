package com.moengage.core.internal.executor

/**
 * Runs the SDK's background work. submit* work runs one task at a time in order; execute* work
 * runs in parallel.
 */
interface TaskHandler {

    /**
     * Queues [job] for in-order execution; returns false when the job was dropped.
     */
    fun submit(job: Job): Boolean

    /**
     * Runs [job] in parallel with other work; returns false when the job was dropped.
     */
    fun execute(job: Job): Boolean

    fun submitRunnable(runnable: Runnable)

    fun executeRunnable(runnable: Runnable)

    /**
     * Cancels pending work, and calls [onComplete] once the running work has stopped.
     */
    fun cancelAllJobs(onComplete: () -> Unit)
}
