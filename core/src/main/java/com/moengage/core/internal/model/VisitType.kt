/*
 * Serializable visit kind, new or returning.
 */
package com.moengage.core.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VisitType {
    /**
     * Serialized as the text New, not NEW.
     */
    @SerialName(value = "New")
    NEW,

    @SerialName(value = "Returning")
    RETURNING
}
