package com.moengage.core.model

/**
 * A Enum State for the current SDK Status.
 *
 * [ENABLED] = When SDK is functioning normally.
 * [DISABLED] = When SDK is neither going to work, nor do we throw exceptions.
 */
enum class SdkState {
    /* SDK is functioning normally */
    ENABLED,

    /* SDK is neither going to work, nor do we throw exception */
    DISABLED
}
