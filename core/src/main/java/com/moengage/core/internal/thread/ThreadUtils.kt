package com.moengage.core.internal.thread

/**
 * Constant used to identify MoEngage threads.
 * All MoEngage-managed threads are prefixed with this identifier for easy identification.
 */
internal const val threadIdentifier = "MoEngage"

/**
 * Constant used to identify instance-level threads.
 * Instance-level threads are scoped to a specific SDK instance and include the instance key in their name.
 */
internal const val instanceIdentifier = "Instance"

/**
 * Constructs a thread pool tag.
 * The tag format depends on whether an [instanceKey] is provided:
 *
 * - Without [instanceKey]: `"MoEngage-$tag"` or `"MoEngage"` if tag is null
 * - With [instanceKey]: `"MoEngage-Instance-$instanceKey-$tag"` or `"MoEngage-Instance-$instanceKey"`
 *
 * @param tag The tag to identify the thread pool type (null for a generic pool).
 * @param instanceKey Optional instance identifier for SDK instance-level thread pools.
 * @return The formatted thread pool tag string.
 */
internal fun getThreadPoolTag(tag: String?, instanceKey: String? = null): String {
    // Example: tag "Tag" with no key gives "MoEngage-Tag"; with key "k1" it gives
    // "MoEngage-Instance-k1-Tag"; a null tag just drops the trailing "-Tag".
    return if (instanceKey == null) {
        // Global level thread pool
        if (tag != null) {
            "$threadIdentifier-$tag"
        } else {
            threadIdentifier
        }
    } else {
        // Instance level thread pool
        if (tag != null) {
            "$threadIdentifier-$instanceIdentifier-$instanceKey-$tag"
        } else {
            "$threadIdentifier-$instanceIdentifier-$instanceKey"
        }
    }
}

/**
 * Constructs a thread name from the given [tag] and [threadNumber].
 * Format: `"$tag-$threadNumber"`
 *
 * @param tag The tag to identify the thread pool.
 * @param threadNumber The incrementing thread number within the pool.
 * @return The formatted thread name string.
 */
internal fun getThreadName(tag: String, threadNumber: Int): String {
    return "$tag-$threadNumber"
}

/**
 * Checks if this thread name belongs to a MoEngage-managed thread.
 * A thread is considered a MoEngage thread if its name starts with the MoEngage identifier.
 *
 * @return `true` if the thread name starts with "MoEngage", `false` otherwise.
 */
internal fun String.isMoEngageThread(): Boolean {
    // A prefix match, so any thread named through getThreadPoolTag passes, whatever its tag or
    // instance key.
    return startsWith(threadIdentifier)
}

/**
 * Checks if the given [threadName] belongs to an instance-level thread.
 * Instance-level threads are MoEngage threads that contain the instance identifier in their name.
 *
 * @param threadName The name of the thread to check.
 * @return `true` if the thread name contains "Instance", `false` otherwise.
 */
internal fun isInstanceLevelThread(threadName: String): Boolean {
    return threadName.contains(instanceIdentifier)
}

/**
 * Extracts the SDK instance key from an instance-level thread name.
 *
 * For instance-level threads, the thread name format is:
 * `"MoEngage-Instance-{instanceKey}-{tag}-{number}"`
 *
 * This function splits the name by "-" and returns the third element (index 2),
 * which is the instance key.
 *
 * @return The instance key if this is an instance-level thread name, `null` otherwise.
 */
internal fun String.getThreadInstanceKey(): String? {
    return if (isInstanceLevelThread(this)) {
        // Example: "MoEngage-Instance-k1-Tag-2" splits into [MoEngage, Instance, k1, Tag, 2], and
        // index 2 is "k1".
        split("-")[2]
    } else {
        null
    }
}
