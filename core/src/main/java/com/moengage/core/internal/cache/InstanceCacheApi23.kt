package com.moengage.core.internal.cache

import androidx.annotation.VisibleForTesting

/**
 * The Instance Cache class caches the instance and return it if instance with the provided
 * id is already present.
 */
internal class InstanceCacheApi23<T> : InstanceCache<T> {

    /**
     * Initial capacity 2 with load factor 1.0 lets two entries fit before the table grows.
     */
    private val instancesAPI23 = LinkedHashMap<String, T>(2, 1.0F)

    @Suppress("UNCHECKED_CAST")
    override fun getOrPut(instanceId: String, creator: () -> T): T {
        // The map is not thread-safe, so even the first read takes the lock.
        var instance = synchronized(this) { instancesAPI23[instanceId] }
        if (instance == null) {
            // The lookup is repeated under the lock. Otherwise two threads that both missed could
            // each call creator and store different instances.
            synchronized(this) {
                instance = instancesAPI23[instanceId]
                if (instance == null) {
                    instance = creator()
                    instancesAPI23[instanceId] = instance as T
                }
            }
        }
        return instance as T
    }

    override fun removeInstance(instanceId: String) {
        synchronized(this) {
            instancesAPI23.remove(instanceId)
        }
    }

    override fun clear() {
        synchronized(this) {
            instancesAPI23.clear()
        }
    }

    @VisibleForTesting
    override fun instanceSize(): Int {
        return instancesAPI23.size
    }
}
