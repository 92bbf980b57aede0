/*
 * Builds thread pools and the thread factories they run on. Callers first get a ThreadFactory,
 * optionally tagged with an SDK instance key, then pass it with a pool type to getExecutorService,
 * which picks the matching java.util.concurrent factory method.
 */
package com.moengage.core.internal.executor

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.thread.MoEngageDefaultThreadFactory
import com.moengage.core.internal.thread.getThreadPoolTag
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * T must match what the chosen pool type yields, such as ScheduledExecutorService for
 * SCHEDULED_POOL, or the cast at the end throws ClassCastException; maxThreadPoolSize is ignored
 * for UNRESTRICTED_POOL_SIZE.
 */
internal inline fun <reified T : ExecutorService> getExecutorService(
    executorServiceType: ExecutorServiceType,
    threadFactory: ThreadFactory,
    maxThreadPoolSize: Int = Int.MAX_VALUE,
): T {
    return when (executorServiceType) {
        ExecutorServiceType.UNRESTRICTED_POOL_SIZE -> Executors.newCachedThreadPool(threadFactory)
        ExecutorServiceType.RESTRICTED_POOL_SIZE ->
            Executors.newFixedThreadPool(maxThreadPoolSize, threadFactory)

        ExecutorServiceType.SCHEDULED_POOL ->
            Executors.newScheduledThreadPool(maxThreadPoolSize, threadFactory)
    } as T
}

/**
 * Returns a new thread factory instance.
 */
internal fun getThreadFactory(
    threadPoolTag: String?,
    instanceKey: String? = null,
): ThreadFactory {
    return MoEngageDefaultThreadFactory.getDefaultThreadFactory(
        getThreadPoolTag(threadPoolTag, instanceKey)
    )
}

/**
 * Returns a new thread factory instance which creates threads with a tag specific to the provided
 * SDK instance.
 */
internal fun getThreadFactoryForInstance(
    threadPoolTag: String?,
    sdkInstance: SdkInstance,
): ThreadFactory {
    return getThreadFactory(threadPoolTag, sdkInstance.instanceKey)
}
