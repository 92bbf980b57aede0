package com.moengage.core.internal.executor

/**
 * Selects which Executors factory method getExecutorService uses to build the pool.
 */
internal enum class ExecutorServiceType {
    /**
     * An ExecutorService with unlimited thread pool size.
     */
    UNRESTRICTED_POOL_SIZE,

    /**
     * An ExecutorService with limited thread pool size.
     */
    RESTRICTED_POOL_SIZE,

    /**
     * An ExecutorService with limited thread pool size and which supports scheduling functionality.
     */
    SCHEDULED_POOL,
}
