package com.moengage.core.internal.model

/**
 * Holds various push token type to uniquely identify a push token.
 */
enum class PushTokenType {
    /**
     * Tells the FCM token apart from the OEM push service token.
     */
    FCM,
    OEM_TOKEN
}
