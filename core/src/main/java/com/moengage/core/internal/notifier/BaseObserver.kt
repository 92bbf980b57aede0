package com.moengage.core.internal.notifier

/**
 * Marker for every observer a notifier holds.
 */
interface BaseObserver
