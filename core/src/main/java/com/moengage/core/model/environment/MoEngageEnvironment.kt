package com.moengage.core.model.environment

/**
 * Environment in which the MoEngage SDK works: Live, Test or the default one.
 */
enum class MoEngageEnvironment {
    /**
     * Ordinals follow declaration order, so inserting or reordering entries shifts every later
     * ordinal.
     */
    LIVE,
    TEST,
    DEFAULT
}
