package com.moengage.core.model

/**
 * Additional platform specific information.
 *
 * This data bundle indicates a sub-platform of operation for the SDK.
 *
 * For example: "REACT_NATIVE" platform has sub-platforms "android" and "ios"
 */
data class PlatformInfo(

    /**
     * The operation platform type.
     */
    val platformType: String,

    /**
     * The sub operation platform of the current operation platform.
     *
     * This parameter is optional.
     */
    val osType: String? = null
)
