/*
 * Implements TaskHandler with two executors per handler. A restricted pool given size 1 runs
 * submit work in order, and an UNRESTRICTED_POOL_SIZE pool runs execute work; thread names include
 * the instance key. Synchronous jobs are deduplicated by tag: the tag enters runningJobs before
 * the job is queued and leaves it when the job ends or cannot be queued. cancelAllJobs shuts both
 * pools down at once, then waits for them on the global executor before it clears the tags and
 * calls back. After that, no job can be queued any more.
 */
package com.moengage.core.internal.executor

import com.moengage.core.LogLevel
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

internal class TaskHandlerImpl(
    private val logger: Logger,
    instanceKey: String? = null
) : TaskHandler {

    private val tag = "Core_TaskHandlerImpl"

    /**
     * Holds the tags of synchronous jobs that are queued or running; every access synchronizes on
     * the set itself.
     */
    private val runningJobs = mutableSetOf<String>()

    private val serialExecutor: ExecutorService = getExecutorService(
        ExecutorServiceType.RESTRICTED_POOL_SIZE,
        getThreadFactory("Serial", instanceKey),
        1
    )

    private val parallelExecutor: ExecutorService = getExecutorService(
        ExecutorServiceType.UNRESTRICTED_POOL_SIZE,
        getThreadFactory("Parallel", instanceKey)
    )

    override fun submit(job: Job): Boolean = enqueue(serialExecutor, job)

    override fun execute(job: Job): Boolean = enqueue(parallelExecutor, job)

    override fun submitRunnable(runnable: Runnable) {
        runOn(serialExecutor, runnable)
    }

    override fun executeRunnable(runnable: Runnable) {
        runOn(parallelExecutor, runnable)
    }

    override fun cancelAllJobs(onComplete: () -> Unit) {
        logger.log { "$tag cancelAllJobs() : " }
        // shutdownNow interrupts running tasks and discards queued ones; after it, execute rejects
        // new work, so submit and execute return false.
        serialExecutor.shutdownNow()
        parallelExecutor.shutdownNow()
        // The wait runs on the global executor so the caller is not blocked for up to twice
        // SHUTDOWN_WAIT_SECONDS.
        GlobalResources.executor.execute {
            try {
                serialExecutor.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)
                parallelExecutor.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)
                // Queued jobs discarded by shutdownNow never reach their finally block, so their
                // tags are removed only here.
                synchronized(runningJobs) { runningJobs.clear() }
                // Runs after both waits, whether or not the pools stopped within the timeout.
                onComplete()
            } catch (t: Throwable) {
                logger.log(LogLevel.ERROR, t) { "$tag cancelAllJobs() : " }
            }
        }
    }

    private fun enqueue(executor: ExecutorService, job: Job): Boolean {
        if (job.isSynchronous) {
            synchronized(runningJobs) {
                // add returns false when the tag is already present, so a second synchronous job
                // with that tag is dropped.
                if (!runningJobs.add(job.tag)) {
                    logger.log(LogLevel.VERBOSE) { "$tag enqueue() : Job with tag ${job.tag} already queued, dropping" }
                    return false
                }
            }
        }
        logger.log(LogLevel.VERBOSE) { "$tag enqueue() : Job with tag ${job.tag} added to queue" }
        val isQueued = runOn(executor) {
            try {
                job.runnable.run()
            } finally {
                if (job.isSynchronous) synchronized(runningJobs) { runningJobs.remove(job.tag) }
            }
        }
        // When the executor rejects the wrapper, its finally never runs, so the tag is released
        // here.
        if (!isQueued && job.isSynchronous) synchronized(runningJobs) { runningJobs.remove(job.tag) }
        return isQueued
    }

    /**
     * Errors thrown by the task are not caught here: they reach the thread's uncaught exception
     * handler, where crash tracking records them.
     */
    private fun runOn(executor: ExecutorService, runnable: Runnable): Boolean {
        return try {
            executor.execute(runnable)
            true
        } catch (t: Throwable) {
            logger.log(LogLevel.ERROR, t) { "$tag runOn() : " }
            false
        }
    }

    private companion object {
        private const val SHUTDOWN_WAIT_SECONDS = 10L
    }
}
