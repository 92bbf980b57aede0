/*
 * Holds a numeric log level and a release-build logging flag, which default to INFO's value and
 * false.
 */
package com.moengage.core.config

import com.moengage.core.LogLevel
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic

/**
 * Configurations for logs.
 *
 */
@Serializable
class LogConfig(val level: Int = LogLevel.INFO.value, val isEnabledForReleaseBuild: Boolean = false) {

   /**
    * Gives Java a one-argument constructor, because the primary constructor's defaults carry no
    * JvmOverloads.
    */
   constructor(level: Int) : this(level, false)

   companion object {
      @JvmStatic
      fun defaultConfig() = LogConfig()
   }

   override fun toString(): String {
      return "LogConfig(level=$level, isEnabledForReleaseBuild=$isEnabledForReleaseBuild)"
   }

}
