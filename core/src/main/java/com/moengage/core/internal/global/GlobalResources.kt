package com.moengage.core.internal.global

import android.os.Handler
import android.os.Looper
import com.moengage.core.internal.executor.ExecutorServiceType
import com.moengage.core.internal.executor.getExecutorService
import com.moengage.core.internal.executor.getThreadFactory
import java.util.concurrent.ExecutorService

/**
 * Process wide resources shared by all SDK instances.
 */
internal object GlobalResources {

    /**
     * Posts to the application's main thread.
     */
    val mainThread: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Executor for work that belongs to no SDK instance.
     */
    val executor: ExecutorService by lazy {
        getExecutorService(ExecutorServiceType.UNRESTRICTED_POOL_SIZE, getThreadFactory("Global"))
    }
}
