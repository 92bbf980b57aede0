package com.moengage.core.internal.model

/**
 * A device attribute as last sent, kept to skip resending an unchanged value.
 */
internal data class DeviceAttribute(val attrName: String, val attrValue: String)
