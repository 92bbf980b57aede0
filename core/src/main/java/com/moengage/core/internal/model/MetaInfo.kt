package com.moengage.core.internal.model

/**
 * Base model which holds GAID of the user along with it's push tokens.
 */
class MetaInfo(
    val gaid: String,
    val host: String,
    val sdkVersion: Int,
    val uniqueId: String,
    val pushTokens: PushTokens
)
