package com.moengage.core.internal.cache

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap

/**
 * The Instance Cache class caches the instance and return it if instance with the provided
 * id is already present.
 */
@RequiresApi(24)
internal class InstanceCacheApi24<T> : InstanceCache<T> {

    private val instances = ConcurrentHashMap<String, T>(2, 1.0F)

    override fun getOrPut(instanceId: String, creator: () -> T): T {
        // computeIfAbsent runs creator at most once for an absent key and stores the result
        // atomically. If creator returns null, nothing is stored and null is returned.
        return instances.computeIfAbsent(instanceId) {
            creator()
        }
    }

    override fun removeInstance(instanceId: String) {
        instances.remove(instanceId)
    }

    override fun clear() {
        instances.clear()
    }

    @VisibleForTesting
    override fun instanceSize(): Int {
        return instances.size
    }
}
