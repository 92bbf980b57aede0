package com.moengage.core.internal.data.reports

// Max size of a single batch, in bytes.
internal const val MAX_SINGLE_BATCH_SIZE = 195 * 1024

/**
 * Keyed by module identifier; an identifier not listed here has no mapping.
 */
internal val customIntegratedModuleMapper = mapOf("moe-android-sdk" to "moeSdk")

private const val REQUEST_ATTR_SOURCE = "source"
private const val REQUEST_ATTR_SESSION = "session"
private const val INTEGRATED_MODULES_META_KEY = "integratedModules"
private const val INTEGRATED_MODULE_APP_VERSION_KEY = "app"
