/*
 * Pairs one UserState with the async flag and Data payload kept by BaseData, forming the single
 * argument every UserStateObserver receives.
 */
package com.moengage.core.internal.notifier.userstate

import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.BaseData

internal class UserStateData(
    val state: UserState,
    shouldHandleAsync: Boolean,
    data: Data
) : BaseData(shouldHandleAsync, data) {
    override fun toString(): String {
        return "UserStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
    }
}
