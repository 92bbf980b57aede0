/*
 * Keeps an ordered, lock-guarded queue of state events so that an observer added late can be
 * replayed what already happened. reset and add append under the lock, trim drops one activity's
 * entries, and get copies the queue. flush walks such a copy, so callbacks never run while the
 * lock is held.
 */
package com.moengage.core.internal.notifier.appstate

import android.app.Activity

/**
 * Utility for storing app-state events in the order of delivery.
 *
 * The cache stores two kinds of entry:
 *  1. A foreground or background event, which is stored by itself and evicts all other entries,
 *     as it indicates that the app is now in a completely new state.
 *  2. Activity state changes, which can be stored for many activities across the app's life.
 *     The events of an activity can be trimmed once they are no longer needed.
 *
 * The order in which these events arrive in the cache is chronological.
 */
internal class AppStateCache {

    /**
     * Insertion order is delivery order, and new entries only ever go on the end.
     */
    private val cache = ArrayDeque<AppStateData>()
    /**
     * Every change to and copy of cache synchronizes on this one monitor.
     */
    private val lock = Any()

    /**
     * Clears the cache, resetting it to this new state. For use in response to
     * foreground or background events, as these are slightly special and void all
     * other activity states in their entirety.
     */
    internal fun reset(data: AppStateData) {
        synchronized(lock) {
            cache.clear()
            cache.addLast(data)
        }
    }

    /**
     * Adds a new piece of activity state data to the cache.
     */
    internal fun add(data: AppStateData) {
        synchronized(lock) {
            cache.addLast(data)
        }
    }

    /**
     * Removes all app state data belonging to [activity]. To be used when the activity is
     * no longer needed.
     */
    internal fun trim(activity: Activity) {
        synchronized(lock) {
            // An entry is dropped only if its value under the activity-instance key equals
            // activity. The foreground and background events built by the notifiers carry an empty
            // data map and are not matched by it.
            cache.removeAll { it.data.getObject(ACTIVITY_STATE_EXTRA_ACTIVITY_INSTANCE) == activity }
        }
    }

    /**
     * Returns a snapshot of the current cache contents.
     */
    internal fun get(): List<AppStateData> {
        synchronized(lock) {
            // Returns a copy, so callers may iterate it while other threads change the queue.
            return cache.toList()
        }
    }

    /**
     * Invokes [onEach] for every item in cache. Errors thrown inside this method will be caught
     * internally and [onError] will be notified.
     */
    internal fun flush(
        onEach: (AppStateData) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        get().forEach {
            // Each entry gets its own try, so one failing callback is reported and the rest are
            // still replayed.
            try {
                onEach(it)
            } catch (throwable: Throwable) {
                onError(throwable)
            }
        }
    }

    /**
     * Removes all cache items.
     */
    internal fun clear() {
        synchronized(lock) {
            cache.clear()
        }
    }
}
