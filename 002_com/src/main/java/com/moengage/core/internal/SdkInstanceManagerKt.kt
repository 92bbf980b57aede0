package com.moengage.core.internal

/**
 * Upper bound on instances held by SdkInstanceManager; the default instance counts toward it.
 */
internal const val MAX_NUMBER_INSTANCES = 5
