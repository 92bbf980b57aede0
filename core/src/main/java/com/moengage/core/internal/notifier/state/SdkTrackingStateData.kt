/*
 * Carries a new SdkTrackingState to observers, along with the async-handling flag and Data given
 * to BaseData; toString prints all three for logs.
 */
package com.moengage.core.internal.notifier.state

import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.notifier.BaseData

internal class SdkTrackingStateData(
    val state: SdkTrackingState,
    shouldHandleAsync: Boolean,
    data: Data
) : BaseData(shouldHandleAsync, data) {
    override fun toString(): String {
        return "SdkTrackingStateData(state=$state, shouldHandleAsync=$shouldHandleAsync, data=$data)"
    }
}
