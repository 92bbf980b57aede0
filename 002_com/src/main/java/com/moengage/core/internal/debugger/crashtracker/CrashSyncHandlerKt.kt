@file:JvmName("CrashSyncHandlerKt")

package com.moengage.core.internal.debugger.crashtracker

/**
 * These are the JSON keys of the meta entry sent with each crash log.
 */
const val PARAM_CRASH_LOG_META = "meta"
const val PARAM_CRASH_LOG_DATA_CRASH_ID = "crashId"
const val PARAM_CRASH_LOG_DATA_CRASH_TIME = "crashTime"
const val PARAM_CRASH_LOG_DATA_MANUFACTURER = "manufacturer"
const val PARAM_CRASH_LOG_DATA_MODEL = "model"
