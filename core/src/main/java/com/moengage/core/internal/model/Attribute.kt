/*
 * Pairs a name with a non-null value of any type, tagged by AttributeType; equality compares all
 * three fields.
 */
package com.moengage.core.internal.model

data class Attribute(val name: String, val value: Any, val attributeType: AttributeType)
