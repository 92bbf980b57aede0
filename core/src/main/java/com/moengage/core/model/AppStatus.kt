package com.moengage.core.model

/**
 * Represents the application status using a codified approach.
 */
enum class AppStatus {

    /**
     * Application was freshly installed.
     */
    INSTALL,

    /**
     * Application was updated from a previous version.
     */
    UPDATE
}
