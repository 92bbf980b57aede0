package com.moengage.core.config

import com.moengage.core.model.environment.MoEngageEnvironment
import kotlinx.serialization.Serializable

/**
 * Configuration for the MoEngage environment.
 */
@Serializable
class MoEngageEnvironmentConfig(val environment: MoEngageEnvironment) {
   companion object {
      /**
       * Provides default instance of the MoEngageEnvironmentConfig class.
       */
      fun defaultConfig() = MoEngageEnvironmentConfig(MoEngageEnvironment.DEFAULT)
   }

   override fun toString(): String {
      return "MoEngageEnvironmentConfig(environment=$environment)"
   }
}
