/*
 * Hostnames of the SDK's data-center endpoints, kept as internal constants so the module shares
 * one spelling; getAuthority in the same package picks one of them from a DataCenter value.
 */
package com.moengage.core.internal

internal const val AUTHORITY_DATA_CENTER_01 = "sdk-01.moengage.com"

internal const val AUTHORITY_DATA_CENTER_02 = "sdk-02.moengage.com"

internal const val AUTHORITY_DATA_CENTER_03 = "sdk-03.moengage.com"

internal const val AUTHORITY_DATA_CENTER_04 = "sdk-04.moengage.com"

internal const val AUTHORITY_DATA_CENTER_05 = "sdk-05.moengage.com"

internal const val AUTHORITY_DATA_CENTER_100 = "sdk-100.moengage.com"

internal const val AUTHORITY_DATA_CENTER_06 = "sdk-06.moengage.com"

internal const val AUTHORITY_DATA_CENTER_05_SG_LIVE = "sdk-05-sg.moengage.com"

internal const val AUTHORITY_DATA_CENTER_05_SG_TEST = "sdk-05-sg-test.moengage.com"
