package com.moengage.core.internal.cache

import android.annotation.SuppressLint
import android.os.Build
import androidx.annotation.VisibleForTesting
import com.moengage.core.internal.utils.deviceOsApiLevel

/**
 * The Cache provider class provides a generic way to cache an instance and return the cached copy
 * whenever required.
 */
internal class CachedInstanceProvider<T> {

    /**
     * ConcurrentHashMap.computeIfAbsent needs API 24, so older devices use the locked map instead.
     * The lint check is suppressed because this branch guards the call.
     */
    @SuppressLint("NewApi")
    private val cache: InstanceCache<T> = if (deviceOsApiLevel >= Build.VERSION_CODES.N) {
        InstanceCacheApi24()
    } else {
        InstanceCacheApi23()
    }

    fun getOrPut(instanceId: String, creator: () -> T): T {
        return cache.getOrPut(instanceId, creator)
    }

    fun removeInstance(instanceId: String) {
        cache.removeInstance(instanceId)
    }

    fun clear() {
        cache.clear()
    }

    @VisibleForTesting
    internal fun instanceSize(): Int {
        return cache.instanceSize()
    }
}
