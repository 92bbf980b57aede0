package com.moengage.core.internal.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * [ThreadFactory] implementation that creates threads using a tag-based naming convention.
 *
 * Thread names are generated using the provided [tag] and an incrementing [threadNumber].
 * This helps in identifying and debugging threads created by a specific thread pool.
 *
 * @param tag The tag used for thread naming (e.g., "MoEngage").
 * @see getThreadName
 */
internal class MoEngageDefaultThreadFactory private constructor(
    private val tag: String
) : ThreadFactory {

    /**
     * Numbering starts at 1 and is shared by all threads this factory makes, so names in one pool
     * never repeat: tag "MoEngage-Tag" gives "MoEngage-Tag-1", "MoEngage-Tag-2", and so on.
     */
    private val threadNumber = AtomicInteger(1)

    override fun newThread(runnable: Runnable): Thread {
        return Thread(
            runnable,
            getThreadName(tag, threadNumber.getAndIncrement())
        )
    }

    companion object {
        internal fun getDefaultThreadFactory(tag: String): MoEngageDefaultThreadFactory =
            MoEngageDefaultThreadFactory(tag)
    }
}
