package com.moengage.core.internal.notifier.action

import com.moengage.core.internal.notifier.BaseObserver

/**
 * Observer for the [Action]s notified by [ActionNotifier].
 */
interface ActionObserver : BaseObserver {
    fun onAction(data: ActionData)
}
