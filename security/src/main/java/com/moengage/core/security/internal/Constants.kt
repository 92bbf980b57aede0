/*
 * Prefix for log tags in this module, as used by SecurityHandlerImpl.
 */
package com.moengage.core.security.internal

const val MODULE_TAG = "Security_4.4.0_"
