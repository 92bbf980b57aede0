package com.moengage.core.internal.utils

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

/**
 * A thread-safe queue that collects tasks until a specific initialization condition
 * is met, then executes them all at once via [flush].
 *
 * ## Purpose
 *
 * Some calls may arrive before the system is ready. Instead of silently dropping these calls,
 * [PendingTaskQueue] saves them and replays them once the system is initialized.
 *
 * ## How it works
 *
 * 1. Tasks enter through [executeOrQueue].
 * 2. If the initialization check passes, the task executes immediately on the calling thread.
 * 3. Otherwise, the task is queued internally.
 * 4. Once initialization completes, the owner calls [flush] to drain and execute all queued tasks.
 *
 * ## Thread safety
 *
 * All operations run under a single lock:
 * - [executeOrQueue] checks the initialization state and executes or queues atomically.
 * - [flush] snapshots and clears the task list, then executes the snapshot while still holding the lock.
 *
 * @param tag Log tag for debugging.
 * @param isReadyProvider Returns `true` when the system is initialized.
 */
internal class PendingTaskQueue(
    private val tag: String,
    private val isReadyProvider: () -> Boolean,
) {

    private val lock = Any()
    private val tasks = mutableListOf<() -> Unit>()

    /**
     * Atomically checks the initialization state and either executes or enqueues the task — all under
     * a single lock acquisition.
     *
     * The lock covers both the readiness check and the execute/queue decision to guarantee that [flush]
     * cannot run between the check and the add, preventing a task from being stranded in the queue.
     *
     * Exceptions thrown by [task] are caught and logged to prevent crashing the caller's thread.
     *
     * @param task The task to execute immediately or queue for later.
     */
    fun executeOrQueue(task: () -> Unit) {
        synchronized(lock) {
            // Readiness is checked under the same lock as flush, so flush cannot drain the list
            // between this check and the add below.
            if (isReadyProvider()) {
                Logger.print {
                    "$tag executeOrQueue() : ready, executing task"
                }
                // A ready task runs on the caller's thread while the lock is held, so other
                // executeOrQueue, flush and clear calls wait until it ends.
                executeSafely(task)
            } else {
                Logger.print {
                    "$tag executeOrQueue() : not ready, queuing task"
                }
                tasks.add(task)
            }
        }
    }

    /**
     * Drains all pending tasks and executes them in FIFO order.
     *
     * Under the lock, the current task list is snapshotted and cleared, then each task of the
     * snapshot is executed.
     */
    fun flush() {
        synchronized(lock) {
            Logger.print {
                "$tag flush() : executing ${tasks.size} pending tasks"
            }
            // Copying and clearing before running lets a task call executeOrQueue again (the lock
            // is reentrant). If still not ready, that task goes into the new list and waits for
            // the next flush.
            val snapshot = tasks.toList()
            tasks.clear()

            // Each task is guarded on its own, so one that throws does not stop the rest; order is
            // the order of queuing.
            snapshot.forEach { executeSafely(it) }
            Logger.print {
                "$tag flush() : completed"
            }
        }
    }

    /**
     * Discards all pending tasks without executing them.
     */
    fun clear() {
        synchronized(lock) {
            Logger.print {
                "$tag clear() : discarding ${tasks.size} pending tasks"
            }
            // Dropped tasks never run. Later calls still queue while the readiness check returns
            // false.
            tasks.clear()
        }
    }

    /**
     * Executes a [task] safely, catching and logging any exception to prevent crashing the caller's thread.
     *
     * @param task The task to execute.
     */
    private fun executeSafely(task: () -> Unit) {
        try {
            task.invoke()
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) {
                "$tag executeSafely() : "
            }
        }
    }
}
