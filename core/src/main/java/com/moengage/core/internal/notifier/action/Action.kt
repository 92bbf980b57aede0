package com.moengage.core.internal.notifier.action

/**
 * Actions which will be notified to the observers.
 */
enum class Action {
    /**
     * Raised by ActionNotifier.onEventTracked; its data uses the EVENT_EXTRA_EVENT_* keys.
     */
    EVENT_TRACKED,
    USER_ATTRIBUTE_TRACKED
}
