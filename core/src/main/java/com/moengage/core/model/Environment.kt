/*
 * Two-value enum that selects the live or test environment.
 */
package com.moengage.core.model

/**
 * Defines constants for the Environment.
 */
enum class Environment {
    LIVE, TEST
}
