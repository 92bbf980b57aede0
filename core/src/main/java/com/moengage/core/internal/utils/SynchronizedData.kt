package com.moengage.core.internal.utils

import com.moengage.core.internal.global.GlobalResources

/**
 * Holds a value that is read and written under one lock.
 */
internal class SynchronizedData<T>(initialValue: T) {

    private var value: T = initialValue

    fun get(): T = synchronized(this) { value }

    fun set(value: T) {
        synchronized(this) { this.value = value }
    }

    /**
     * Writes the value later on a background thread.
     */
    fun setAsync(value: T) {
        GlobalResources.executor.execute { set(value) }
    }
}
