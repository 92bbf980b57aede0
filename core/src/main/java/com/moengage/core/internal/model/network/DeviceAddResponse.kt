/*
 * Result of adding a device; tokenState is null unless a caller supplies it.
 */
package com.moengage.core.internal.model.network

import com.moengage.core.internal.model.TokenState

internal class DeviceAddResponse(
    val isSuccess: Boolean,
    val tokenState: TokenState? = null
) {
    /**
     * This is a plain class with no generated toString, so it is written out here.
     */
    override fun toString(): String {
        return "DeviceAddResponse(isSuccess=$isSuccess, tokenState=$tokenState)"
    }
}
