/*
 * Pairs an Action with the async flag and Data payload passed to BaseData, giving observers one
 * object per notification.
 */
package com.moengage.core.internal.notifier.action

import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.BaseData

class ActionData(

    val action: Action,

    shouldHandleAsync: Boolean,

    data: Data
) : BaseData(shouldHandleAsync, data) {

    override fun toString(): String {
        return "ActionData(action=$action, shouldHandleSync=$shouldHandleAsync, data=$data)"
    }
}
