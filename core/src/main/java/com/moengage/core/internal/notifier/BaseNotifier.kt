package com.moengage.core.internal.notifier

import androidx.annotation.VisibleForTesting
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import java.util.Collections

/**
 * Base class for a notifier that maintains a set of [observers] and notifies about any
 * state changes.
 */
abstract class BaseNotifier<R : BaseData, T : BaseObserver>(
    private val sdkInstance: SdkInstance,
    val tag: String
) {
    /**
     * A set to maintain observers.
     */
    private val observers = Collections.synchronizedSet(LinkedHashSet<T>())

    /**
     * Adds a new observer to this notifier. Typically, any state updates
     * occurring before the addition of observer is not propagated.
     * Subclasses may replay cached updates to the new observer in [flushCache].
     */
    fun addObserver(observer: T) {
        try {
            sdkInstance.logger.log { "$tag addObserver(): " }
            // The set ignores duplicate adds and notifies in insertion order.
            observers.add(observer)
            // Replay runs after the add; replay errors go to the callback.
            flushCache(observer) { throwable: Throwable ->
                sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                    "$tag addObserver() : replay failed for $observer"
                }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                "$tag addObserver() : "
            }
        }
    }

    /**
     * Removes [observer] from this notifier.
     */
    fun removeObserver(observer: T) {
        try {
            sdkInstance.logger.log { "$tag removeObserver(): " }
            observers.remove(observer)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag removeObserver() : " }
        }
    }

    /**
     * Updates all observers about a state change.
     */
    fun notifyObservers(data: R) {
        try {
            sdkInstance.logger.log { "$tag notifyObservers() : Notifying observers - $data" }
            // Iterating a synchronizedSet requires holding its lock. Updating the cache under the
            // same lock means a later-added observer finds this data in the cache.
            synchronized(observers) {
                updateCache(data)
                observers.forEach {
                    // Failures are caught per observer, so one throwing observer does not stop the
                    // others.
                    try {
                        notifyStateChange(it, data)
                    } catch (throwable: Throwable) {
                        sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag notifyObservers() : " }
                    }
                }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag notifyObservers() : " }
        }
    }

    /**
     * Notifies an observer for a particular [data] update.
     */
    abstract fun notifyStateChange(observer: T, data: R)

    /**
     * Update cache in case new observers need to be notified for missed updates.
     */
    protected open fun updateCache(data: R) {
        // default do nothing
        // override in subclass if update is necessary
    }

    /**
     * flush cache for new observers
     */
    protected open fun flushCache(observer: T, onError: (Throwable) -> Unit) {
        // default do nothing
        // override in subclass if missed updates to new observers are necessary
    }

    /**
     * Returns the live synchronized set; iterating it requires synchronizing on it.
     */
    @VisibleForTesting
    fun getObservers() = observers
}
