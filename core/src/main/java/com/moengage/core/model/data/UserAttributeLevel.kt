package com.moengage.core.model.data

import kotlinx.serialization.Serializable

/**
 * Defines the level for storing the attribute information.
 */
@Serializable
enum class UserAttributeLevel {
  /**
   * Attribute information stored at project level.
   */
  PROJECT,

  /**
   * Attribute information stored at portfolio level.
   */
  PORTFOLIO
}
