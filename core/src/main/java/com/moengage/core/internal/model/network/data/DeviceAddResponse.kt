package com.moengage.core.internal.model.network.data

import com.moengage.core.internal.model.TokenState

/**
 * This represents device add success message received from the server.
 */
data class DeviceAddResponse(

    val isSuccess: Boolean,

    val tokenState: TokenState? = null
)
