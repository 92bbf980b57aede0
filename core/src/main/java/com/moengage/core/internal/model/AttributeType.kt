/*
 * Lists the four categories an Attribute's type can take.
 */
package com.moengage.core.internal.model

enum class AttributeType {
    GENERAL, TIMESTAMP, LOCATION, DEVICE
}
