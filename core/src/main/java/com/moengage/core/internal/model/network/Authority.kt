package com.moengage.core.internal.model.network

import kotlinx.serialization.Serializable

/**
 * @suppress
 * Object representing single authority value and its status.
 */
@Serializable
data class Authority(val url: String, var isBlocked: Boolean)
