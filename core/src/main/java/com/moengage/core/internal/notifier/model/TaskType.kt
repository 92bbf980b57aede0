package com.moengage.core.internal.notifier.model

/**
 * How an observer task is handed to the task handler when it is handled asynchronously.
 */
internal enum class TaskType {
    SUBMIT_JOB,
    SUBMIT_RUNNABLE,
    EXECUTE_JOB,
    EXECUTE_RUNNABLE
}
