package com.moengage.core.internal.cache

/**
 * The Instance Cache class caches the instance and return it if instance with the provided
 * id is already present.
 */
internal interface InstanceCache<T> {

    /**
     * Returns the instance stored under instanceId and calls creator only when nothing is stored
     * for that id yet.
     */
    fun getOrPut(instanceId: String, creator: () -> T): T

    fun removeInstance(instanceId: String)

    fun clear()

    fun instanceSize(): Int
}
