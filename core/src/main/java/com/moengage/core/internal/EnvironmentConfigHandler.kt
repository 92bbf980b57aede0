/*
 * Maps configuration to network values: the host for a data center, and the app id for live or
 * test builds.
 */
package com.moengage.core.internal

import com.moengage.core.DataCenter

internal fun getAuthority(dataCenter: DataCenter, isTestEnvironment: Boolean): String {
    // The when is an expression with no else, so a new DataCenter constant will not compile until
    // it gets a branch here.
    return when (dataCenter) {
        DataCenter.DATA_CENTER_1 -> AUTHORITY_DATA_CENTER_01
        DataCenter.DATA_CENTER_2 -> AUTHORITY_DATA_CENTER_02
        DataCenter.DATA_CENTER_3 -> AUTHORITY_DATA_CENTER_03
        DataCenter.DATA_CENTER_4 -> AUTHORITY_DATA_CENTER_04
        DataCenter.DATA_CENTER_5 -> AUTHORITY_DATA_CENTER_05
        DataCenter.DATA_CENTER_100 -> AUTHORITY_DATA_CENTER_100
        DataCenter.DATA_CENTER_6 -> AUTHORITY_DATA_CENTER_06
    }
}

internal fun formatAppId(appId: String, isTestEnvironment: Boolean): String {
    // check throws IllegalStateException for a blank id, such as an all-space string.
    check(!appId.isBlank()) { "App-id cannot be blank." }
    return if (isTestEnvironment) "$appId${CoreConstants.DEBUG_BUILD_IDENTIFIER}" else appId
}
