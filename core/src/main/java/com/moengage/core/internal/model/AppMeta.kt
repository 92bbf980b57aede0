package com.moengage.core.internal.model

/**
 * Version name and code of the host application.
 */
internal data class AppMeta(val versionName: String, val versionCode: Int)
